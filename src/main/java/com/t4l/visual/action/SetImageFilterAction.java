/*
 * Holds one filter array per mouse mode. Each member gets them by being switched into each mode in
 * turn and given that mode's filters; its own mode is then put back. The first run saves each
 * member's filters for the three modes the same way, and undo writes them back by the same path.
 * Merging with an earlier action of the same key takes over that action's saved filters, so one
 * undo returns to the state before the first.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.visual.VisualMember;

/**
 * Undoable change of the image filters of members in their three mouse modes (normal, rollover,
 * pressed).  Changes sharing a non-null key merge into one step.
 */
public class SetImageFilterAction extends Action {

	/**
	 * Rows follow the order of MODES: normal, rollover, pressed.
	 */
	ImageFilter[][] filters;
	/**
	 * Per member, then per mode, the filters from before the first run.
	 */
	ImageFilter[][][] oldFilters;
	Object eventKey;
	/**
	 * This is returned as given by shouldRunInsideAWT.
	 */
	boolean runInAWT;

	public SetImageFilterAction(DocumentEditor docEditor, VisualMember[] members, ImageFilter[] normal,
			ImageFilter[] rolled, ImageFilter[] pressed, Object eventKey, boolean runInAWT) throws LockedException {
		super(docEditor, members);
		filters = new ImageFilter[][] {normal, rolled, pressed};
		this.eventKey = eventKey;
		this.runInAWT = runInAWT;
	}

	public boolean shouldRunInsideAWT() {
		return runInAWT;
	}

	public boolean isVCPCacheDirty() {
		return true;
	}

	protected boolean isConsideringTree() {
		return false;
	}

	/**
	 * This order fixes the row order in filters and oldFilters.
	 */
	private static final int[] MODES = {VisualMember.MOUSE_NULL, VisualMember.MOUSE_ROLLOVER, VisualMember.MOUSE_PRESSED};

	private static void setFilters(VisualMember m, ImageFilter[][] f) {
		// setImageFilter is called after each setMode, so the member's current mode is saved here
		// and restored once all three are set.
		int mode = m.getMode();
		for (int i = 0; i < MODES.length; i++) {
			m.setMode(MODES[i]);
			m.setImageFilter(copy(f[i]));
		}
		m.setMode(mode);
	}

	/** Each member gets its own copies of the filters. */
	private static ImageFilter[] copy(ImageFilter[] f) {
		if (f == null) return null;
		ImageFilter[] t = new ImageFilter[f.length];
		for (int i = 0; i < f.length; i++) {
			try {
				// Filters are cloned so members do not share filter objects. A filter whose clone
				// throws CloneNotSupportedException is shared as it is.
				t[i] = (f[i] == null) ? null : (ImageFilter)f[i].clone();
			} catch (CloneNotSupportedException e) {
				t[i] = f[i];
			}
		}
		return t;
	}

	protected void doWork() {
		Object[] obj = getChangedObjects();
		// The filters are saved only on the first run; a merge fills them from the earlier action
		// instead.
		if (oldFilters == null) {
			oldFilters = new ImageFilter[obj.length][][];
			for (int i = 0; i < obj.length; i++) {
				VisualMember m = (VisualMember)obj[i];
				int mode = m.getMode();
				oldFilters[i] = new ImageFilter[MODES.length][];
				for (int j = 0; j < MODES.length; j++) {
					m.setMode(MODES[j]);
					oldFilters[i][j] = m.copyImageFilter();
				}
				m.setMode(mode);
			}
		}
		for (int i = 0; i < obj.length; i++)
			setFilters((VisualMember)obj[i], filters);
	}

	protected void undoWork() {
		Object[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++)
			setFilters((VisualMember)obj[i], oldFilters[i]);
	}

	protected boolean concatenateAfter(Action earlierAction) {
		SetImageFilterAction other = (SetImageFilterAction)earlierAction;
		// Both keys must be non-null and equal; a null key on either side never merges.
		if (eventKey == null || other.eventKey == null || !eventKey.equals(other.eventKey))
			return false;
		oldFilters = other.oldFilters;
		return true;
	}
}
