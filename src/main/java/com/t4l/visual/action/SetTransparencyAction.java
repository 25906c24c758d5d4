/*
 * Builds an undoable change of alpha for the visual objects in a selection or a given array. Each
 * constructor chains into the last one, which keeps only the HasTransparency elements and hands
 * them to Action as the changed objects. doWork records each object's prior alpha on its first run
 * and then applies the new value, switching any VisualMember to the action's mode while it does
 * so. undoWork writes the recorded values back. concatenateAfter lets a run of actions sharing an
 * event key and mode undo as one step.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.HasTransparency;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualMember;

public class SetTransparencyAction extends Action {

    Float newTransparency;
    /**
     * Prior alpha for each changed object, matched by index to getChangedObjects; null until the
     * first doWork, or until it is taken from an earlier merged action.
     */
    Float[] oldTransparencies;
    /**
     * Mode each VisualMember is switched to while its alpha is written; it stays 0 unless a
     * mode-taking constructor sets it.
     */
    int mode;

    Object eventKey;

    public SetTransparencyAction(DocumentEditor docEditor, float newTransparency, Object eventKey)
    throws LockedException {
        this(docEditor, docEditor.getSelectionModel().getSelection(), new Float(newTransparency), eventKey);

    }
    public SetTransparencyAction(DocumentEditor docEditor, Float newTransparency, Object eventKey)
    throws LockedException {
        this(docEditor, docEditor.getSelectionModel().getSelection(), newTransparency, eventKey);

    }
    public SetTransparencyAction(DocumentEditor docEditor, Object[] obj, float newTransparency, Object eventKey)
    throws LockedException {
        this(docEditor, obj, new Float(newTransparency), 0, eventKey);

    }
    public SetTransparencyAction(DocumentEditor docEditor, Object[] obj, Float newTransparency, Object eventKey)
    throws LockedException {
        this(docEditor, obj, newTransparency, 0, eventKey);

    }

    public SetTransparencyAction(DocumentEditor docEditor, Object[] obj, float newTransparency, int mode, Object eventKey)
    throws LockedException {
        this(docEditor, obj, new Float(newTransparency), mode, eventKey);

    }
    public SetTransparencyAction(DocumentEditor docEditor, Object[] obj, Float newTransparency, int mode, Object eventKey)
    throws LockedException {
        super(docEditor, isolateTransparentObjects(obj));

        this.newTransparency = newTransparency;
        this.mode = mode;
        this.eventKey = eventKey;

        // The check runs on the filtered array, so an input with no HasTransparency element is
        // rejected because there would be nothing to change.
        if (getChangedObjects().length == 0)
            throw new IllegalArgumentException("Illegal attempt to change the transparency when there are no visual members provided.");

        setSelectionAfterAction(getSelectionBeforeAction()); // don't change selection
    }

    /**
     * Copies the HasTransparency elements in their original order, using a counting pass and then
     * a filling pass; for example [a, "x", b] with a and b transparent yields [a, b], and an input
     * with none yields an empty array.
     */
    public static HasTransparency[] isolateTransparentObjects(Object[] obj)
    {
        int count = 0;

        for (int i = 0; i < obj.length; i++)
            if (obj[i] instanceof HasTransparency)
                count++;

        HasTransparency[] transObj = new HasTransparency[count];
        count = 0;

        for (int i = 0; i < obj.length; i++)
            if (obj[i] instanceof HasTransparency)
                transObj[count++] = (HasTransparency)obj[i];

        return transObj;
    }

    /**
     * Merges only when both event keys are non-null and equal and the modes match. Taking the
     * earlier action's recorded alphas means undoing this one restores the values from before the
     * whole sequence. The arrays pair by index, so both actions need the same objects in the same
     * order.
     */
    public boolean concatenateAfter(Action earlier)
    {
        SetTransparencyAction transEarlier = (SetTransparencyAction) earlier;

        if (transEarlier.eventKey == null || eventKey == null)
            return false;

        if (!transEarlier.eventKey.equals(eventKey))
            return false;

        if (mode != transEarlier.mode)
            return false;

        oldTransparencies = transEarlier.oldTransparencies;

        return true;
    }

    public void doWork()
    {
        Object[] objects = getChangedObjects();
        // A null array means nothing has been recorded yet; a redo after undo, or a merged action,
        // keeps the existing values so the originals survive.
        boolean defineOldValue = oldTransparencies == null;

        if (defineOldValue)
            oldTransparencies = new Float[objects.length];

        int m_currMode = -1;

        for (int i = 0; i < objects.length; i++) {

            // The alpha is written while the member is in this action's mode, and its previous
            // mode is put back afterwards.
            if (objects[i] instanceof VisualMember) {
                m_currMode = ((VisualMember)objects[i]).getMode();
                ((VisualMember)objects[i]).setMode(mode);
            }

            if (defineOldValue)
                oldTransparencies[i] = new Float(((HasTransparency)objects[i]).getAlpha());

            ((HasTransparency)objects[i]).setAlpha(newTransparency);
            
            if (objects[i] instanceof VisualMember) 
                ((VisualMember)objects[i]).setMode(m_currMode);

        }
    }

    public void undoWork()
    {
        Object[] objects = getChangedObjects();

        int m_currMode = -1;
        
        for (int i = 0; i < objects.length; i++) {

            if (objects[i] instanceof VisualMember) {
                m_currMode = ((VisualMember)objects[i]).getMode();
                ((VisualMember)objects[i]).setMode(mode);
            }

            ((HasTransparency)objects[i]).setAlpha(oldTransparencies[i]);

            if (objects[i] instanceof VisualMember) 
                ((VisualMember)objects[i]).setMode(m_currMode);

        }
    }
}
