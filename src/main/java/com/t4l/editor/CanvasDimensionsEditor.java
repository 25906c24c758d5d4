package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ResizeCanvasAction;
import com.t4l.visual.action.TranslateAction;

import java.util.Vector;

/**
 * Editor for the size, units and resolution of the canvases of a frame.  A new size either scales
 * the members with the canvas, or keeps their size and places them by an anchor (1 to 9, from the
 * top left to the bottom right, row by row).
 */
public abstract class CanvasDimensionsEditor extends Editor {

	ApplicationFrame frame;

	public CanvasDimensionsEditor(ApplicationFrame frame) {
		super(frame.getSelectionModelDelegate());
		this.frame = frame;
	}

	/** The canvases a new size applies to. */
	public abstract VisualCanvas[] getCanvases();

	/** Whether the selection stays as it is when the size changes. */
	public boolean isPreservingSelection() {
		return false;
	}

	public VisualCanvas getCanvas() {
		return frame.getCanvas();
	}

	public DocumentEditor getDocumentEditor() {
		return frame.getDocumentEditor();
	}

	/** The units the canvas's size is shown in. */
	public int getUnits() {
		VisualCanvas vc = getCanvas();
		if (vc == null) return MeasuredDimension2D.PIXELS;
		return vc.getUnits();
	}

	/** Sets the units the size is shown in (percent is not kept) and the resolution of the canvases. */
	public void setUnits(int units, float resolution) {
		VisualCanvas[] vc = getCanvases();
		for (int i = 0; i < vc.length; i++) {
			// A percent size is not kept as the canvas's units, but the resolution is still set.
			if (units != MeasuredDimension2D.PERCENT) vc[i].setUnits(units);
			vc[i].setResolution(resolution);
		}
	}

	/**
	 * Gives the canvases a new size, as one undoable step.
	 * @param d the size, in its units at the resolution given.
	 * @param scaleContents true to scale the members with the canvas, false to keep them and
	 * move them by the anchor.
	 * @param anchor where the members stay: 1 is the top left, 5 the center, 9 the bottom right.
	 */
	public void setDimensions(MeasuredDimension2D d, boolean scaleContents, int anchor, float resolution, Object eventKey) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null) return;
		MeasuredDimension2D pixels = (MeasuredDimension2D)d.clone();
		pixels.setUnits(MeasuredDimension2D.PIXELS, resolution);
		// Rounds to the nearest pixel, at least 1. Example: 2.5 inches at 100 per inch gives 250.
		int w = Math.max(1, (int)(pixels.getWidth() + 0.5));
		int h = Math.max(1, (int)(pixels.getHeight() + 0.5));
		// The column and row of the anchor, as fractions of the change in size.
		double ax = ((anchor - 1) % 3) / 2.0, ay = ((anchor - 1) / 3) / 2.0;

		Object[] selection = docEditor.getSelectionModel().getSelection();
		VisualCanvas[] vc = getCanvases();
		Vector actions = new Vector();
		// A canvas that throws LockedException adds no further actions; any actions already added
		// for it are kept.
		for (int i = 0; i < vc.length; i++) {
			try {
				int oldWidth = vc[i].getWidth(), oldHeight = vc[i].getHeight();
				actions.add(new ResizeCanvasAction(docEditor, vc[i], new MeasuredDimension2D(w, h, MeasuredDimension2D.PIXELS), scaleContents, eventKey));
				double dx = (w - oldWidth) * ax, dy = (h - oldHeight) * ay;
				if (!scaleContents && (dx != 0 || dy != 0)) {
					Vector members = new Vector();
					for (int j = 0; j < vc[i].getRealChildCount(); j++) {
						// Locked members keep their position.
						if (vc[i].getChildAt(j) instanceof VisualMember && !((VisualMember)vc[i].getChildAt(j)).isLocked())
							members.add(vc[i].getChildAt(j));
					}
					if (members.size() > 0)
						actions.add(new TranslateAction(docEditor, members.toArray(), dx, dy, null));
				}
			} catch (LockedException e) {
			}
		}
		if (actions.size() == 0) return;
		try {
			// A single action is performed as it is; several are combined into one undoable step.
			Action action = (actions.size() == 1) ? (Action)actions.get(0) : new CombinedAction(actions.toArray());
			// After the action the selection is either the one from before or empty.
			action.setSelectionAfterAction(isPreservingSelection() ? selection : new Object[0]);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
		}
	}
}
