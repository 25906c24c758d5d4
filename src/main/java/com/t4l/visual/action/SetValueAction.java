/*
 * Stores one named value on each VisualComponent in a selection or array, and keeps the prior
 * values so the change can be undone. The constructors differ only in the value type (String,
 * Color or Number), which is kept as a plain Object and passed through to setValue. doWork reads
 * the old values under the key once, then writes the new value to every component; undoWork writes
 * the old values back by index. Actions sharing a non-null event key merge, so one undo restores
 * the values from before the first of them.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;

import java.awt.Color;

public class SetValueAction extends Action {
	Object eventKey;
    String key;
    Object newValue;
    /**
     * Values read from each component before the first write, indexed like getChangedObjects.
     */
    Object[] oldValues;

    public SetValueAction(DocumentEditor docEditor, String key, String value, Object eventKey)
    throws LockedException {
        this(docEditor, docEditor.getSelectionModel().getSelection(), key, value, eventKey);
    }

    public SetValueAction(DocumentEditor docEditor, Object[] obj, String key, String value, Object eventKey)
    throws LockedException {
        super(docEditor, isolateVisualComponentObjects(obj));

        this.key = key;
        this.newValue = value;
        this.eventKey = eventKey;
        
        if (getChangedObjects().length == 0)
            throw new IllegalArgumentException("No objects would be modified by this action.");        
        
    }

    public SetValueAction(DocumentEditor docEditor, Object[] obj, String key, Color value, Object eventKey)
    throws LockedException {
        super(docEditor, isolateVisualComponentObjects(obj));

        this.key = key;
        this.newValue = value;
        this.eventKey = eventKey;
        
        if (getChangedObjects().length == 0)
            throw new IllegalArgumentException("No objects would be modified by this action.");        
    }

    public SetValueAction(DocumentEditor docEditor, Object[] obj, String key, Number value, Object eventKey)
    throws LockedException {
        super(docEditor, isolateVisualComponentObjects(obj));

        this.key = key;
        this.newValue = value;
        this.eventKey = eventKey;
        
        if (getChangedObjects().length == 0)
            throw new IllegalArgumentException("No objects would be modified by this action.");        
    }

    /**
     * Keeps the VisualComponent elements in order using a counting pass and a filling pass; a
     * result of length zero makes each constructor throw.
     */
    public static VisualComponent[] isolateVisualComponentObjects(Object[] obj)
    {
        int count = 0;

        for (int i = 0; i < obj.length; i++)
            if (obj[i] instanceof VisualComponent)
                count++;

        VisualComponent[] filteredObj = new VisualComponent[count];
        count = 0;

        for (int i = 0; i < obj.length; i++)
            if (obj[i] instanceof VisualComponent)
                filteredObj[count++] = (VisualComponent)obj[i];

        return filteredObj;
    }

    protected void doWork() throws Exception
    {
        Object[] objects = getChangedObjects();

        // Filled only when null, so a redo or a merged action keeps the values seen before the
        // first change.
        if (oldValues == null) {
            oldValues = new Object[objects.length];
            for (int i = 0; i < objects.length; i++)
                oldValues[i] = ((VisualComponent)objects[i]).getValue(key);
        }

        for (int i = 0; i < objects.length; i++)
            ((VisualComponent)objects[i]).setValue(key, newValue);
    }

    protected void undoWork() throws Exception
    {
        Object[] objects = getChangedObjects();

        for (int i = 0; i < objects.length; i++)
            ((VisualComponent)objects[i]).setValue(key, oldValues[i]);

    }

    /**
     * Unlike transparency merging there is no mode to compare; only equal, non-null event keys
     * allow the merge.
     */
    protected boolean concatenateAfter(Action earlier)
    {
       SetValueAction transEarlier = (SetValueAction) earlier;

       if (transEarlier.eventKey == null || eventKey == null)
           return false;

       if (!transEarlier.eventKey.equals(eventKey))
           return false;

       oldValues = transEarlier.oldValues;

       return true;
    }

}
