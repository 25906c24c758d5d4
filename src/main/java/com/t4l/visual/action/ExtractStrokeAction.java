/*
 * Keeps the selected shapes whose stroke is active. On the first run it builds, for each one, a
 * filled shape from the stroked outline, inserts it in the parent right after that shape, and
 * turns the original's stroke off. ChildRecords kept from that run let a redo reinsert the same
 * shapes and let undo remove them. Each run of doWork ends by selecting the new shapes.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualShape;

import java.awt.Shape;
import java.util.Vector;

/**
 * Undoable extraction of the strokes of the selected shapes: each stroke becomes a shape of its
 * own, filled with the stroke's paint, just above its shape, which loses its stroke.
 */
public class ExtractStrokeAction extends Action {

	/**
	 * One record per changed shape, in the same order. It is null until the first run, which is
	 * how doWork tells a first run from a redo.
	 */
	ChildRecord[] extracted;

	public ExtractStrokeAction(DocumentEditor docEditor) throws LockedException {
		super(docEditor, isolateStrokedShapes(docEditor.getSelectionModel().getSelection()));
		// A selection with no stroked shape is refused, so the action never holds an empty list.
		if (getChangedObjects().length == 0)
			throw new IllegalArgumentException("There are no stroked shapes selected.");
	}

	private static Object[] isolateStrokedShapes(Object[] obj) {
		Vector v = new Vector();
		for (int i = 0; i < obj.length; i++)
			if (obj[i] instanceof VisualShape && ((VisualShape)obj[i]).isStrokeActive()) v.add(obj[i]);
		return v.toArray();
	}

	protected boolean isConsideringTree() {
		return false;
	}

	protected void doWork() {
		Object[] obj = getChangedObjects();
		if (extracted != null) {
			// redo
			for (int i = 0; i < obj.length; i++)
				((VisualShape)obj[i]).setStrokeActive(false);
			for (int i = 0; i < extracted.length; i++)
				extracted[i].reinsert();
		} else {
			extracted = new ChildRecord[obj.length];
			for (int i = 0; i < obj.length; i++) {
				VisualShape shape = (VisualShape)obj[i];
				// The stroked outline is mapped through the shape's transform, so the new shape is
				// built from the outline as it is placed.
				Shape outline = shape.getTransform().createTransformedShape(shape.getStrokedShape());
				VisualShape stroke = new VisualShape(outline);
				stroke.setFill(shape.getStrokePaint());
				stroke.setFillActive(true);
				stroke.setStrokeActive(false);
				VectorSelectableNode parent = (VectorSelectableNode)shape.getParent();
				// Index plus one puts the stroke just above its shape; for example, a shape at
				// index 2 gets its stroke at index 3.
				ChildRecord.insert(parent, stroke, parent.getIndex(shape) + 1);
				extracted[i] = new ChildRecord(this, stroke);
				shape.setStrokeActive(false);
			}
		}
		Object[] newSelection = new Object[extracted.length];
		for (int i = 0; i < extracted.length; i++)
			newSelection[i] = getDocumentRoot().getObjectID(extracted[i].childID);
		setSelectionAfterAction(newSelection);
	}

	protected void undoWork() {
		// The new shapes are removed last first, the reverse of their creation, and only then are
		// the original strokes switched back on.
		for (int i = extracted.length - 1; i >= 0; i--)
			extracted[i].remove();
		Object[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++)
			((VisualShape)obj[i]).setStrokeActive(true);
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
