package com.t4l.html.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualMember;

/**
 * Action that changes the alt tag (name) of visual members. Implements undo,
 * and can merge with previous actions.
 *
 */
public class SetAltTagAction extends Action {

    Object eventKey;
    String newValue; // value to set the tag to
    String[] oldValues; // saved for undo purposes

    /**
     * Sets the alt tag to newValue for the current selection.
     *
     * @param eventKey
     *              an optional key that can be used to merge this event with
     *              previous event, that share the same key
     */
    public SetAltTagAction(DocumentEditor docEditor,
            String newValue,
            Object eventKey) throws LockedException {
        this(docEditor,
                docEditor.getSelectionModel().getSelection(),
                newValue,
                eventKey);
    }

    /**
     * Sets the name for the tags in the selection defined by the object array.
     * Will only operate on those objects that can have names.
     *
     * @param eventKey
     *              an optional key that can be used to merge this event with
     *              previous event, that share the same key
     */
    public SetAltTagAction(DocumentEditor docEditor,
            Object[] obj,
            String newValue,
            Object eventKey) throws LockedException {

        // Only VisualMember objects are kept; anything else in the selection is silently dropped.
        super(docEditor, isolateVisualMemberObjects(obj));
        this.newValue = newValue;
        this.eventKey = eventKey;

        // Rejects a selection with no VisualMember, since there would be nothing to change or
        // undo.
        if (getChangedObjects().length == 0) {
            throw new IllegalArgumentException(
                    "Illegal attempt to change the alt tag when there supported members provided.");
        }
    }

    /**
     * Two passes, first counting and then copying, so the result array has exactly the matching
     * length and keeps the input order.
     */
    public static VisualMember[] isolateVisualMemberObjects(Object[] array) {
        int ctr = 0;
        for (int i = 0; i < array.length; i++)
            if (array[i] instanceof VisualMember)
                ctr++;
        VisualMember[] result = new VisualMember[ctr];
        ctr = 0;
        for (int i = 0; i < array.length; i++)
            if (array[i] instanceof VisualMember)
                result[ctr++] = (VisualMember) array[i];
        return result;
    }

    @Override
    protected void doWork() throws Exception {
        Object[] obj = getChangedObjects();
        // Old names are captured only on the first run, so redoing does not overwrite the undo
        // state with the new value.
        if (oldValues == null) {
            // save the old values
            oldValues = new String[obj.length];
            for (int i = 0; i < obj.length; i++)
                oldValues[i] = (
                        (VisualMember) obj[i]).getName();
        }

        // set the tags
        for (int i = 0; i < obj.length; i++)
            (
                    (VisualMember) obj[i]).setName(newValue);
    }

    @Override
    protected void undoWork() throws Exception {
        Object[] obj = getChangedObjects();
        for (int i = 0; i < obj.length; i++)
            (
                    (VisualMember) obj[i]).setName(oldValues[i]);
    }

    /**
     * Merges only when both actions carry equal non-null keys; either key being null stops
     * merging.
     */
    @Override
    protected boolean concatenateAfter(Action earlierAction) {
        SetAltTagAction other = (SetAltTagAction) earlierAction;
        if (other.eventKey != null &&
                eventKey != null) {
            if (!other.eventKey.equals(eventKey))
                return false;

            // Takes the earlier action's saved names, so one undo restores the values from before
            // the whole merged run.
            this.oldValues = other.oldValues;
            return true;
        }
        return false;
    }
}
