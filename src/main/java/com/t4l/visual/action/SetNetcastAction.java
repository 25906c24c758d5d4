/*
 * Turns the subscription-link visibility of the selected or given VisualNetcast's on or off as an
 * undoable action. The constructor stores the target value and rejects an action with no changed
 * objects. doWork records each object's prior visibility once, in the index order of
 * getChangedObjects(), then applies the new value, and undoWork puts the recorded values back by
 * the same index. Sequential actions with the same non-null event key merge, the later one taking
 * over the earlier one's recorded values so one undo returns to the state before the first.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.netcast.VisualNetcast;

/** <i>Concatenatable with sequential SetNetcastAction's with the same key.</i>
	<p>
	Sets whether the subscription links of VisualNetcast's are visible.
*/

public class SetNetcastAction extends Action
{
	Object eventKey;
	
	/**
	 * oldValues[i] belongs to the i-th entry of getChangedObjects(); entries that are not
	 * VisualNetcast's keep the default false and are skipped on undo.
	 */
	boolean	newValue, oldValues[];
	
	public SetNetcastAction(DocumentEditor editor, boolean newValue) throws LockedException
	{
		this(editor, newValue, null);
	}
	
	public SetNetcastAction(DocumentEditor editor, Object[] objects, boolean newValue) throws LockedException
	{
		this(editor, objects, newValue, null);
	}
	
	public boolean isVisual(){return false;}
	
	public SetNetcastAction(DocumentEditor editor, boolean newValue, Object eventKey) throws LockedException
	{
		this(editor, editor.getSelectionModel().getSelection(), newValue, eventKey);
	}
	
	public SetNetcastAction(DocumentEditor editor, Object[] objects, boolean newValue, Object eventKey) throws LockedException
	{
		super(editor,objects);
		
		this.newValue = newValue;
		this.eventKey = eventKey;
		
		if (getChangedObjects().length == 0)
			throw new IllegalArgumentException("Illegal attempt to set the name when there were no supported objects provided.");
	}
	
	/**
	 * Two passes: count the VisualNetcast's, then fill an array of exactly that size in input
	 * order; other entries are dropped, and an input with none gives an empty array.
	 */
	public static VisualNetcast[] isolateNetcasts(Object[] objs)
	{
		int count = 0;
		
		for(int i = 0; i < objs.length; i++)
			if (objs[i] instanceof VisualNetcast)
				count++;
				
		VisualNetcast[] netcasts = new VisualNetcast[count];
		
		count = 0;
		
		for(int i = 0; i < objs.length; i++)
			if (objs[i] instanceof VisualNetcast)
				netcasts[count++] = (VisualNetcast) objs[i];
				
		return netcasts;
	}
               
	protected void doWork()	throws Exception
	{		
		Object[] obj = getChangedObjects();
		
		// Old values are captured only on the first run, so a redo reuses the values from before
		// the first change.
		if (oldValues == null)
		{
			oldValues = new boolean[obj.length];
			
			for(int i = 0; i < obj.length; i++)
			{
				if (obj[i] instanceof VisualNetcast)
					oldValues[i] = ((VisualNetcast) obj[i]).isSubscriptionLinksVisible();
			}			
		}
			
		for(int i = 0; i < obj.length; i++)
			if (obj[i] instanceof VisualNetcast)
				((VisualNetcast) obj[i]).setSubscriptionLinksVisible(newValue);
	}
	
	protected void undoWork() throws Exception
	{	
		Object[] obj = getChangedObjects();
		
		for(int i = 0; i < obj.length; i++)
			if (obj[i] instanceof VisualNetcast)
				((VisualNetcast) obj[i]).setSubscriptionLinksVisible(oldValues[i]);
	}
	
	protected boolean concatenateAfter(Action earlierAction)
	{
		SetNetcastAction previous = (SetNetcastAction) earlierAction;
		
		if (previous.eventKey == null || eventKey == null)
			return false;
		
		if (!previous.eventKey.equals(eventKey))
			return false;
		
		oldValues = previous.oldValues;
		
		return true;
	}
}
