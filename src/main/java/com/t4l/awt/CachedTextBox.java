package com.t4l.awt;

import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.text.AttributedString;

/** A text box with a cache. If this is overriden, keep {@link #getLayouts}
 * in mind and
 * keep the cache up to date (using {@link #clearCache()} and
 * {@link #prepForDrawing(AttributedString)}).
 *
 */
public abstract class CachedTextBox extends TextBox {
    /** The lock used for creating and accessing layouts. */
    protected Object lock = new Object();
    
/** If this has a cache. Default is true. Set using 
* {@link #setCachingEnabled} and acquired using
* {@link #isCachingEnabled()}. */
    private boolean isCaching = true;

    /**
     * Rendering hints change glyph metrics, so cached layouts become stale.
     */
    public void setAntialias(boolean b){
        super.setAntialias(b);
        clearCache();
    }
    
    
    
    public void setFractionalMetrics(boolean b){
        super.setFractionalMetrics(b);
        clearCache();
    }
    
    
/** Sets whether this object can have a cache. */
    public void setCachingEnabled(boolean b){
     synchronized(lock){
                isCaching = b;
     }
    }
    
/** @return Whether this object can have a cache. 
 * By default this is on. */
    public boolean isCachingEnabled(){
        synchronized(lock){
                return isCaching;
        }
    }
   
    

    
    
    
/** The justification of this text box. */
    public void setJustification(float f){
        if(locked)
            return;
        // A change to zero or near-zero justification does not clear the cache. The cached layouts
        // are unjustified, and justification is applied to a copy on every read.
        if(f != justification && f > .0001)
            clearCache();
        super.setJustification(f);
    }
    
    
  /** This is the last-used text key. It is used to see if the cached DetailedTextLayout are up to date. */
    private TextKey lastKey = null;
  /** The cached layout. To determine whether this is up to date the {@link #lastKey} must be 
    examined. If it is <code>null</code> nothing is cached. */
    private DetailedTextLayout[] cachedLayouts = null;
    
/** Clears the cached layouts and the cached drawn string. */    
    protected void clearCache(){
     synchronized(lock){
                cachedLayouts = null;
                cachedDrawnString = null;
     }
    }
              
    /** The number of milliseconds to allot for finding the layouts. 
    * Default is 10 seconds. */
    long lifespan = 10000;
                  
  /** Return layouts based on the maximum width and height of a box. For more
  information see {@link #createLayouts}.*/
    public DetailedTextLayout[] getLayouts(FontRenderContext frc, AttributedString attrString, float width, int maxLineCount, 
    float maxHeight, int includeSelection){
        int s1 = selection1;
                int s2 = selection2;
    // Mode 1 or non-editing ignores the selection. Mode 0 lets a cached key match regardless of
    // selection.
    if(!editingMode || includeSelection == 1){
      /* The selection is left out of the layouts when not editing
       or when the selection isn't to be included. */
      s1 = -1;
      s2 = -1;
    }
     synchronized(lock){
        if(isCaching){
                // The key text is always empty, so a change in text is detected only through
                // clearCache, for example via prepForDrawing.
                String text = "";
			    FontRenderContext f = filterFRC(frc);	                    
                TextKey key = new TextKey(f, width, maxLineCount, maxHeight, s1, s2, text);
                // A cached result is reused when the new request has the same width, line limit,
                // render hints and maximum height.
                if(cachedLayouts != null && lastKey != null && lastKey.subsetOf(key, includeSelection==0)){
                  // The cached array is copied before justifying, so the cache keeps the
                  // unjustified layouts.
                  DetailedTextLayout[] t = copyLayouts(cachedLayouts);
                    if(justification > .0001){
                    	t = justify(t, justification, width);
                    	
                    }
                	return t;
                }
                
		DetailedTextLayout[] t = createLayouts(f, attrString, width, maxLineCount, maxHeight, s1, s2);
                cachedLayouts = t;
                lastKey = key;
                     t = copyLayouts(t);
			    if(justification > .0001){
					t = justify(t, justification, width);
			    }
		    return t;
	    }
        // With caching off, layouts are rebuilt on every call using the unfiltered render context.
        DetailedTextLayout[] t = createLayouts(frc, attrString, width, maxLineCount, maxHeight, s1, s2);
		if(justification > .0001)
			t = justify(t, justification, width);
		return t;
	 } // synchronized block
        } //getLayouts()
     	
AttributedString cachedDrawnString = null;
        
/** Clears the cache if <strong>string</strong> differs from the last drawn string.
 * @param string {@link TextBox#getAttributedString()}.
 */
        protected AttributedString prepForDrawing(AttributedString string){
            // An equal string keeps the cache. A different one clears it and stores a copy taken
            // from the string's iterator.
            if(cachedDrawnString != null && cachedDrawnString.equals(string)){
                    return cachedDrawnString;
            }
            clearCache();
            cachedDrawnString = new AttributedString(string.getIterator());
            AttributedString as = super.prepForDrawing(string);
            return as;
        }
        
/** Makes a shallow copy of <strong>t</strong>. */
        private DetailedTextLayout[] copyLayouts(DetailedTextLayout[] t){
            
            DetailedTextLayout[] t2 = new DetailedTextLayout[t.length];
            // The layouts themselves are shared; justify must return new elements rather than
            // modify these.
            System.arraycopy(t, 0, t2, 0, t.length);
            return t2;
        }
        
 /** Sets the editing mode for this box, clearing the cache if it changes.
  * @return If this changed - false
  * if already that way. */
  public boolean setEditing(boolean b){
    if(editingMode == b)
      return false;
    clearCache();
  	return super.setEditing(b);
  }
  
  
/** Sets the selection. The cache is cleared unless both the old and the
 * new selection are empty. */
  public boolean setSelection(int selection1, int selection2){
        boolean needsToCache = true;
	// The selection counts as empty when selection2 is -1 or both ends are equal. Moving an empty
	// caret keeps the cache.
	if((this.selection2 == -1 || this.selection1 == this.selection2) &&
	(selection2 == -1 || selection1 == selection2))
		needsToCache = false;
        if(needsToCache)
            clearCache();
        return super.setSelection(selection1, selection2);
  }
        
    
	/** The parameters a set of cached layouts was created with. */
	class TextKey {
	    public String toString(){
		return "key["+w+", "+l+", "+h+", "+s1+", "+s2+", \""+t+"\", "+f+"]";
	    }
	    
	    /** The Font Render Context. */
	    final FontRenderContext f;
	    /** The maximum width */
	    final float w;
	    /** The maximum number of lines. */
	    final int l;
	    /** The maximum height. */
	    final float h;
	    /** The selection start. */
	    final int s1;
	    /** The selection end. */
	    final int s2;
	    /** The text this is caching. */
	    final String t;

	    public TextKey(FontRenderContext frc, float width, int maxLineCount, float maxHeight, int selection1, int selection2, String text){
		f = frc;
		w = width;
		l = maxLineCount;
		h = maxHeight;
		s1 = selection1;
		t = text;
		s2 = selection2;
	    }
	    
	    /**
	     * Consistent with equals, since equal keys have equal width and height.
	     */
	    public int hashCode(){
		return (int)(w*h);
	    }

	    public boolean equals(Object obj){
		if(!(obj instanceof TextKey))
		    return false;
		if(obj == this)
		    return true;
		TextKey key = (TextKey)obj;
		if(!subsetOf(key, false))
		    return false;
		if(key.h != h)
		    return false;
		return true;
	    }//equals() 
	    
	    /** @param ignoreSelection If the selection should be ignored in the comparison. */
	    public boolean subsetOf(TextKey key, boolean ignoreSelection){
                boolean selectionUnimportant = ignoreSelection;
                // If neither key has a selection end, the selection is ignored.
                if(s2 == -1 && key.s2 == -1)
                    selectionUnimportant = true;
            if(!selectionUnimportant)
                if(s1 != key.s1 || s2 != key.s2)
                    return false;
		// The cached key must have the same maximum height.
		if(h != key.h)
		    return false;
		if(key.l != l || key.w != w)
		    return false;
		// Transforms are not compared; only antialiasing and fractional metrics must match.
		if(!CachedTextBox.equals(f, key.f, false))
		    return false;
		if(!key.t.equals(t))
		    return false;
		return true;
	    }
	}//CachedTextBox.TextKey
        
/** @return If the two are equal. That is - do they create the
 * same results for a layout. If the antialiasing or fractional metrics
 * differ then no.
 * <br>If the <strong>includeTransforms</strong>
 * is true, than this also compares the
 * transforms.
 */
    public static boolean equals(FontRenderContext first, FontRenderContext second, boolean includeTransforms){
        // Two identical references, including two nulls, are equal. Otherwise neither argument may
        // be null.
        if(first == second)
            return true;
        if(first.isAntiAliased() != second.isAntiAliased())
            return false;
        
        if(first.usesFractionalMetrics() != second.usesFractionalMetrics())
            return false;
        if(includeTransforms){
                AffineTransform firstTransform = first.getTransform();
                AffineTransform secondTransform = second.getTransform();
                // Transforms count as equal only if both are null or both are equal.
                if(firstTransform != null && secondTransform != null){
                    if(!firstTransform.equals(secondTransform))
                        return false;
                }else if(firstTransform != null || secondTransform != null)
                    return false;
        }
        return true;
    }
	
}
