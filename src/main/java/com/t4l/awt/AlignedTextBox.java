package com.t4l.awt;

import com.t4l.OSTricks;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.text.StyleConstants;

/** This is an aligned {@link TextBox}.  It uses a {@link CachedTextBox}
 * as a superclass.
 * It positions its text within its bounds using horizontal and vertical
 * alignment and justification. */
public abstract class AlignedTextBox extends CachedTextBox {
		public AlignedTextBox(){}
                public AlignedTextBox(AlignedTextBox t){
                  setHorizontalAlignment(t.getHorizontalAlignment());
                  setHorizontalJustification(t.getHorizontalJustification());
                  setVerticalAlignment(t.getVerticalAlignment());
                  setVerticalJustification(t.getVerticalJustification());
                }
		
    
/** The alignment along the X axis on the range X from 0 to 1.  X = 0 means
 * that the text will be left aligned, X = 1 means that the text will be
 * right aligned, and X = .5 means that the text is centered. */
		protected float hAlignment = 0.5f;
		/**
		 * Uses a fresh identity-transform, antialiased, fractional-metrics context rather than a
		 * graphics context, so positions may differ slightly from drawing.
		 */
		public float[][] getLayoutPositions(){
			   FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);     
			   return getLayoutPositions(getLayouts(frc, (float)bounds.getWidth(), (float)bounds.getHeight(), 0), 
			                            bounds, hAlignment, vAlignment, vJustification, null);
		}
		
    
    
    
 /** @return A shape which represents the outline of this text. */
		public Shape getShape(){
              // Each line is offset by its ascent, plus its leading for all but the first line, to
              // get from the top of the line to the baseline.
              DetailedTextLayout[] t = getLayouts(getFontRenderContext(),      getAttributedString(), 
                                       (float)bounds.getWidth(), 1);
						float[][] f = getLayoutPositions(t, bounds, getHorizontalAlignment(),
						                                 getVerticalAlignment(), getVerticalJustification(), null);
	                AffineTransform shift = new AffineTransform();
                    // Even-odd winding keeps glyph holes, such as the inside of an "o", empty in
                    // the combined outline.
                    GeneralPath g = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		            for(int i=0;i<t.length;i++){
		             	float leading = 0;
		             	if(i!=0)
		              	    leading = t[i].getLeading();
						shift.setToTranslation(f[i][0], f[i][1]+
								t[i].getAscent()+leading); 
						Shape line = t[i].getOutline(shift);
						g.append(line, false);
				    }
				    return g;
		}
 
 
		/** Sets the alignment of a paragraph.  0 (ALIGN_LEFT) is left aligned,
		 * 1 (ALIGN_CENTER) is centered, and 2 (ALIGN_RIGHT) is right aligned.
		 * (3) StyleConstants.ALIGN_JUSTIFIED is fully justified.
		 * @param alignment The new alignment of the paragraph -
		 * ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT or ALIGN_JUSTIFIED
		 * @return If the alignment changed; false if it was already set or this is locked.
		 */
 public boolean setAlignment(int alignment){
		 // Returns false when locked. The cache is cleared whenever this runs unlocked, even if
		 // nothing changes.
		 synchronized(lock){
		 if(locked)
		 	 return false;
		 if(justification != 0 || (alignment != 0 && alignment !=1 && 
		    alignment != 2))
		 	clearCache();
                 clearCache();
		 if(alignment == StyleConstants.ALIGN_CENTER){
         	// Comparisons use a small tolerance because alignment values are floats. For example,
         	// 0.5004 counts as centered.
         	if(Math.abs(hAlignment - .5f) < .001 && justification < .001)
         		return false;
		 	setHorizontalAlignment(.5f);
		 	setHorizontalJustification(0);
         	return true;
         }
         if(alignment == StyleConstants.ALIGN_LEFT){
         	if(hAlignment < .001 && justification < .001)
         		return false;
		 	setHorizontalAlignment(0f);
		 	setHorizontalJustification(0);
         	return true;
         }
		 if(alignment == StyleConstants.ALIGN_RIGHT){
         	if(hAlignment > .999 && justification < .001)
         		return false;
		 	setHorizontalAlignment(1f);
		 	setHorizontalJustification(0);
         	return true;
         }
		 if(alignment == StyleConstants.ALIGN_JUSTIFIED){
         	// Justified mode always sets horizontal alignment to 0 as well.
         	if(justification > .999)
         		return false;
		 	setHorizontalAlignment(0f);
		 	setHorizontalJustification(1);
			return true;
		 }
		 // Reached for any value other than the four StyleConstants alignments. The cache has
		 // already been cleared by then.
		 throw new IllegalArgumentException("Illegal attempt to set the alignment to "+
		 alignment+".  The alignment should be StyleContants.ALIGN_CENTER ("+StyleConstants.ALIGN_CENTER+
		 "), StyleConstants.ALIGN_LEFT ("+StyleConstants.ALIGN_LEFT+"), StyleConstants.ALIGN_RIGHT ("+StyleConstants.ALIGN_RIGHT+
		 "), or StyleConstants.ALIGN_JUSTIFIED ("+StyleConstants.ALIGN_JUSTIFIED+").");
     }
	}//AlignedTextBox.setAlignment()
 
 
 
        /** 
         * Returns the alignment of this text box in the StyleConstants format.
		 * <br>If `this' is fully justified then this will return
		 * StyleConstants.ALIGN_JUSTIFIED.
		 * <br>If `this' is partially justified then it throws an IllegalStateException.
		 * @return The paragraph's current alignment.  a in the range
		 *	StyleConstants.ALIGN_JUSTIFIED, StyleConstants.ALIGN_LEFT,
		 *	StyleConstants.ALIGN_RIGHT & StyleConstants.ALIGN_CENTER.
		 * @throws IllegalStateException if the justification is non-zero (partial justification) or 
		 * if the text is partially centered and partially left/right aligned.  */
        public int getAlignment() throws IllegalStateException{
         synchronized(lock){
		 // Any justification other than exactly 0 or 1 is partial and cannot be mapped.
		 if(justification == 1)
             return StyleConstants.ALIGN_JUSTIFIED;
		 if(justification != 0)
		 	throw new IllegalStateException("This text box's alignment cannot be expressed in terms of \"center\", \"left\", \"right\" or \"justified\".  It is only "+
		 	                                "partially justified.");
		 
         // This tolerance of 0.1 is wider than the one setAlignment uses. For example, 0.08 reads
         // as left but would not skip a setAlignment(ALIGN_LEFT).
         if(Math.abs(hAlignment - 0) < .1)
            return StyleConstants.ALIGN_LEFT;
         if(Math.abs(hAlignment - .5) < .1)
            return StyleConstants.ALIGN_CENTER;
         if(Math.abs(hAlignment - 1) < .1)
            return StyleConstants.ALIGN_RIGHT;
		 if(hAlignment < .5)
		 	throw new IllegalStateException("This text box's alignment cannot be expressed in terms of \"center\", \"left\", \"right\" or \"justified\".  It is between a left and center alignment.");
		 throw new IllegalStateException("This text box's alignment cannot be expressed in terms of \"center\", \"left\", \"right\" or \"justified\".  It is between a center and right alignment.");
         }
		}//AlignedTextBox.getAlignment()
		
		
		/** @return The horizontal alignment of the text box.
		 * This does not return the justification.
		 * It always returns a value from zero
		 * to 1 inclusive though, therefore
		 * it should not represent a 
		 * 'justified' box. */
		public float getHorizontalAlignment(){
			synchronized(lock){
			return hAlignment;
			}
		}
		
		public void setHorizontalAlignment(float f){
			 // The locked check happens before range validation, so out-of-range values are
			 // silently ignored while locked.
			 if(locked)
			 	 return;
         // Accepted range is 0 to 1 inclusive.
         if(f < 0 || f > 1)
     		throw new IllegalArgumentException("The horizontal alignment of a TextBox must be between 0"+
     		 " (left-aligned) and 1 (right-aligned).  Illegal call to setHorizontalAlignment("+f+")");
         synchronized(lock){
		   hAlignment = f;
         }
		}
		
		
		/** @return The justification of the text box.
		 * This does not return the horizontal alignment.
		 * It always returns a value from zero
		 * to 1 inclusive being that this represents
		 * justification. 1 is maximum justification
		 * meaning that each line is perfectly left and 
		 * right aligned. */
		public float getHorizontalJustification(){
			synchronized(lock){
			return getJustification();
			}
		}
		
		public void setHorizontalJustification(float f){
		  if(locked)
			 	 return;
		
         // Accepted range is 0 to 1 inclusive.
         if(f < 0 || f > 1)
     		throw new IllegalArgumentException("The horizontal justification of a TextBox must be between 0"+
     		 " (not-justified) and 1 (fully-justified).  Illegal call to setHorizontalJustification("+f+")");
         synchronized(lock){
			setJustification(f);
         }
		}
		
		
		/** The vertical justification along the Y axis on the range Y from 0 to 1.  Y = 0 means
		 * that the text will not be vertically justified, Y = 1 means that the text will be maximum justified
		 * meaning that the space between the bottom and top lines in each paragraph
		 * will constrained within the space limit (as well as the first and last line),
		 * and Y .5 means that the text is somewhere in between.
		 */
		protected float vJustification = 0;
		
		
		/** @return The vertical justification of the text box.
		 * It always returns a value from zero
		 * to 1 inclusive being that this represents
		 * vertical justification. 1 is maximum justification
		 * meaning that each line is aligned using the 
		 * space above and below it with no spacing -
		 * with the first and last lines positioned at
		 * the top and bottom respectively). */
		public float getVerticalJustification(){
			synchronized(lock){
			return vJustification;
                        }
		}
		
		public void setVerticalJustification(float f){
		  if(locked)
		    return;
         // Accepted range is 0 to 1 inclusive.
         if(f < 0 || f > 1)
     		throw new IllegalArgumentException("The vertical justification of a TextBox must be between 0"+
     		 " (no spacing) and 1 (maximum spacing).  Illegal call to setVerticalJustification("+f+")");
				synchronized(lock){
               vJustification = f;
		   	}
		 }
		 
		 
	
    /** The vertical alignment along the Y axis on the range Y from 0 to 1.  Y = 0 means
     * that the text will be aligned with the top, Y = 1 means that the text will be
     * in aligned with the bottom, and Y = .5 means that the text is centered. */
		protected float vAlignment = 0;
		
		
		
		public float getVerticalAlignment(){
			synchronized(lock){
		   return vAlignment;
         }
		}
		
		public void setVerticalAlignment(float f){
		  if(locked)
			 	 return;
         // Accepted range is 0 to 1 inclusive.
         if(f < 0 || f > 1)
     		throw new IllegalArgumentException("The vertical alignment of a TextBox must be between 0"+
     		 " (top) and 1 (bottom).  Illegal call to setVerticalAlignment("+f+")");
         synchronized(lock){
		   vAlignment = f;
         }
		}
        
        
/** @return An equality comparison. */
        public boolean equals(Object obj){
            synchronized(lock){
            // The superclass comparison runs before the identity and type checks, so it decides
            // first.
            if(!super.equals(obj))
                return false;
            if(obj == this)
                return true;
            if(!(obj instanceof AlignedTextBox))
                return false;
            AlignedTextBox other = (AlignedTextBox)obj;
            if(other.hAlignment != hAlignment)
                return false;
            if(other.vAlignment != vAlignment)
                return false;
            if(other.vJustification != vJustification)
                return false;
            return true;
            }
        }
        
        
/** @return The smallest width necessary to include the entire text box's text. */
        public float getWidth(Graphics2D g){
                return getWidth(g.getFontRenderContext());
        }
        
	/**
	 * On Tiger or later, one extra unit of width is added to every getWidth(frc) result.
	 */
	float widthAdjustment = OSTricks.usingTigerOrLater ? 1f : 0f;
		public float getWidth(FontRenderContext frc){  
          // Float.MAX_VALUE lets each paragraph take its natural width.
          return getWidth(frc, Float.MAX_VALUE)+ widthAdjustment;  
     	}
		
/** @return The width of the largest contiguous paragraph if it were given
 * only as much width as it needed as determined by <strong>maxWidth</strong>. */
		public float getWidth(Graphics2D g, float maxWidth){
        synchronized(lock){  
          return getWidth(g.getFontRenderContext(),  maxWidth);
        }
     	}
		
 /** @return The width of the largest contiguous paragraph if it were given
 * only as much width as it needed. Assuming it were given as much width as was
 * determined by <strong>maxWidth</strong>. */
		public float getWidth(FontRenderContext frc, float maxWidth){
         synchronized(lock){ 
          return getWidth(getLayouts(frc, maxWidth, Float.MAX_VALUE, 0));  
         } 
     	}
		
    
         /**
         *@return The closest hit.
         */
        public LayoutHitInfo getLayoutHit(Point2D p){
         return getLayoutHit(p, hAlignment, vAlignment, vJustification); 
        }
 
 
     	/**
     	 * Passing Integer.MAX_VALUE means no line-count limit; only maxHeight restricts the
     	 * layout.
     	 */
     	protected DetailedTextLayout[] getLayouts(FontRenderContext frc, float maxWidth, float maxHeight, int includeSelection){
     		return getLayouts(frc, getAttributedString(), maxWidth, Integer.MAX_VALUE, maxHeight, includeSelection);
     	}
 
     		
		public float getHeight(FontRenderContext frc){  
         synchronized(lock){
          return getHeight(getLayouts(frc, Float.MAX_VALUE, Float.MAX_VALUE, 0));  
         } 
     	}
		
		
		public float getHeight(Graphics2D g){  
         synchronized(lock){
          return getHeight(getLayouts(g.getFontRenderContext(),  Float.MAX_VALUE, Float.MAX_VALUE, 0));  
         }
     	}
     	
     	
/** @return The height of the text if it were given
 * <strong>maxWidth</strong> as its width. */
		public float getHeight(Graphics2D g, float maxWidth){  
         synchronized(lock){
          return getHeight(getLayouts(g.getFontRenderContext(), maxWidth, Float.MAX_VALUE, 0));  
         } 
     	}
     	
/** @return The height of the text if it were given
 * <strong>maxWidth</strong> as its width. */
		public synchronized float getHeight(FontRenderContext frc, float maxWidth){ 
         synchronized(lock){
          return getHeight(getLayouts(frc,  maxWidth, Float.MAX_VALUE, 0));  
         }
     	} 
     		
             
/** The size that the unspecified blinking cursor is. */
    float defaultCursorSize = -1;
    
    
/** Sets the {@link #defaultCursorSize}. */
    public void setDefaultCursorSize(float f){
        defaultCursorSize = f;
    }
    
    
/** Gets  the {@link #defaultCursorSize}. */
    public float getDefaultCursorSize(){
            return defaultCursorSize;
    }
			
/**		Draws the attributed string using the graphics object.
 *	@param drawCursor If the cursor should be drawn.
 *	@param includeSelection If the selection should be drawn.
 *	@return The bounds of the area that the text took up.
 */
   	public synchronized Rectangle2D draw(Graphics2D g, boolean drawCursor, 
           boolean includeSelection){
         synchronized(lock){
					g.getFontRenderContext();
                    // Selects the layout mode: 2 includes the selection, 1 leaves it out.
                    // getLayouts drops the selection when given 1.
                    int i = 2;
                    if(!includeSelection)
                        i = 1;
          return super.draw(g, getAttributedString(), hAlignment, vJustification, vAlignment, drawCursor,
           defaultCursorSize, i);
         }
        } // draw
			
			
    
    
/** @return The caret (aka cursor) shape at the given caret position. */
    public Shape getCaretShape(int caretPosition){
        Shape shape = TextBox.getCaretShape(getLayouts(0), (float)bounds.getX(), (float)bounds.getY(),
                                        (float)bounds.getWidth(), (float)bounds.getHeight(), hAlignment, vJustification, vAlignment,  
                                        caretPosition, getAttributedString(), defaultCursorSize);
        
        return shape;
    }
    
/**  @return The caret (aka cursor) shape at the current selection, or
 * <code>null</code> if there is no selection.
 */
    public Shape getCaretShape(){
        int i = selection1;
        // -1 means no selection. selection2, when set, is where the caret is drawn.
        if(selection1 == -1)
            return null;
        if(selection2 != -1)
            i = selection2;
        return getCaretShape(i);
    }
		

}
