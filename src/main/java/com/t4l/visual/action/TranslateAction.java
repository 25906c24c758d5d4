/*
 * Moves visual members by an offset as an undoable action, and optionally snaps the offset to
 * whole units when an image is among the objects. Consecutive actions with the same event key fold
 * their offsets into the latest one. doneDX and doneDY record the part that an already finished
 * earlier action has applied, so doWork moves only the remainder. Netcast episodes and channels
 * are left in place, including a channel reached through its scroll pane.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

public class TranslateAction extends Action {
	
	/**
	 * Global switch read by the constructor; when true, offsets for sets containing a VisualImage
	 * at any depth are rounded.
	 */
	public static boolean ROUND_IMAGE_TRANSLATIONS = false;
	
	double dx;
	double dy;
	/** The part of the offset that a merged, earlier action has already applied. */
	double doneDX, doneDY;
	Object eventKey;

	
	/**
	 * Searches depth first, descending into the child arrays of VectorSelectableNode elements, and
	 * stops at the first VisualImage found.
	 */
	protected static boolean containsVisualImage(Object[] objects) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof VisualImage)
				return true;
			if (objects[i] instanceof VectorSelectableNode)
			{
				VectorSelectableNode selectable = (VectorSelectableNode)objects[i];
				boolean contains =  containsVisualImage(selectable.getChildArray());
				if (contains)
					return contains;
			}
		}
		return false;
	}
	
    public TranslateAction(DocumentEditor docEditor, Object[] obj, double dx, double dy, Object eventKey)
    throws LockedException
    {	
        super(docEditor, obj);
        
        if (ROUND_IMAGE_TRANSLATIONS && containsVisualImage(obj)) {
        	// Casting to int truncates toward zero, so adding or subtracting 0.5 first rounds half
        	// away from zero: 2.5 becomes 3, -2.5 becomes -3 and 1.4 becomes 1.
        	if (dx >= 0)
        		dx = (int)(dx + 0.5);
        	else
        		dx = (int)(dx - 0.5);
        		
        	if (dy >= 0)
        		dy = (int)(dy + 0.5);
        	else
        		dy = (int)(dy - 0.5);
        }
        
        this.dx = dx;
        this.dy = dy;
        this.eventKey = eventKey;
        
        if (obj.length == 0)
            throw new IllegalArgumentException("Could not translate an empty set of objects.  obj.length = 0.");
    }

    protected boolean isConsideringTree() { return false; }
    
    public String toString()
    {
        return "TranslateAction[dx=" + dx + " dy=" + dy + " key=" + eventKey + "]";
    }
    
    protected boolean concatenateAfter(Action earlier)
    {
    	TranslateAction translateA = (TranslateAction)earlier;

		// Merging folds the earlier action's offset into this one, which replaces it, so one undo
		// reverses the whole sequence of moves sharing the event key. If the earlier action has
		// already moved the members, this one only adds its own step when it is done.
		if (eventKey != null && translateA.eventKey != null &&
				translateA.eventKey.equals(eventKey)) 
		{
			// Worked case: an earlier finished step with dx 5 merged with this dx 3 gives doneDX 5
			// and dx 8, so doWork moves only 3 more; an unfinished earlier step leaves doneDX at 0
			// and the full 8 is applied.
			if (translateA.getState() == STATE_FINISHED) {
				doneDX = translateA.dx;
				doneDY = translateA.dy;
			}
			this.dx += translateA.dx;
			this.dy += translateA.dy;
			
			return true;
		} 
		else 
			return false;
    }

    public void doWork()
    {
    	Object[] obj = VectorSelectableNode.filterRootObjects(getChangedObjects());
    	
    	for (int i = 0; i < obj.length; i++) {
    		Object t = obj[i];
    		
    		if (t instanceof VisualMember) {
    			VisualMember vt = (VisualMember)t;  // a scroll pane whose first child is a channel is treated as that channel
    			if (vt instanceof VisualScrollPane && ((VisualScrollPane)vt).getChildAt(0) instanceof VisualNetcastChannel)
    					vt = (VisualMember)((VisualScrollPane)vt).getChildAt(0);
    			
    				// A scroll pane whose first child is a channel was swapped for that channel
    				// above, so it is skipped here too and does not move.
    				if (!(vt instanceof VisualNetcastEpisode) && !(vt instanceof VisualNetcastChannel)) {
    						vt.translate(dx - doneDX, dy - doneDY);
    				}
    		}
    	}
    	// Cleared after the first run so that a redo after undo moves the full merged offset.
    	doneDX = 0;
    	doneDY = 0;
    }

    public void undoWork()
    {
    	Object[] obj = VectorSelectableNode.filterRootObjects(getChangedObjects());

    	for (int i = 0; i < obj.length; i++) {
    		Object t = obj[i];
    		
    		if (t instanceof VisualMember) {
    			VisualMember vt = (VisualMember)t;

    			if (vt instanceof VisualScrollPane && ((VisualScrollPane)vt).getChildAt(0) instanceof VisualNetcastChannel)
    					vt = (VisualMember)((VisualScrollPane)vt).getChildAt(0);
    			
    				if (!(vt instanceof VisualNetcastEpisode) && !(vt instanceof VisualNetcastChannel)) {
    						// Undo always reverses the whole merged offset, including any part
    						// applied by earlier finished actions.
    						vt.translate(-dx, -dy);
    				}
    		}
    	}

    }

}
