package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetImageFilterAction;
import com.t4l.visual.action.SetTransparencyAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * This is an extended <code>Editor</code> class that provides functionality
 * for members capable of changing image modes.
 */
public abstract class ImageModeEditor extends Editor
{
	/**
	 * Stores the <code>DocumentManager</code> for the <code>ImageModeEditor</code>.
	 */
	public DocumentManager docManager;
	
	/**
	 * Passed unchanged into every SetImageFilterAction this editor creates.
	 */
	boolean runInAWT = true;

	/**
	 * Creates a new <code>ImageModeEditor</code>.
	 * 
	 * @param model The <code>SelectionModel</code> for the editor.
	 * @param docManager The <code>DocumentManager</code> for the editor.
	 * @param runInAWT A value passed on to the image filter actions.
	 */
	public ImageModeEditor(SelectionModel model, DocumentManager docManager, boolean runInAWT) {
		super(model);
		
		this.docManager = docManager;
		this.runInAWT = runInAWT;

		// Update the panel after transparency or image filter changes.
		docManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();

				// Refreshes the panel after transparency or filter actions, including undo or redo
				// that sends the action again.
				if ((src instanceof SetTransparencyAction) || (src instanceof SetImageFilterAction))
					updatePanel();
			}
		});
	}

	/**
	 * Determines if the editor panel should be shown. The
	 * <code>ImageModeEditor</code> is only active if each item selected is
	 * a <code>VisualMember</code> and at least one item is selected.
	 * 
	 * @return <code>true</code> if each selection is a
	 *         <code>VisualMember</code> and there is at least one such
	 *         selection. <code>false</code> otherwise.
	 */
	public boolean shouldShow() {
		// An empty selection passes the loop and is rejected by the length check below.
		Object[] obj = getSelectionModel().getSelection();

		for (int a = 0; a < obj.length; a++) {		
			if (!acceptsObject(obj[a]))
				return false;
		}

		if (obj.length > 0)
			return true;

		return false;
	}

	/**
	 * The <code>ImageModeEditor</code> accepts all objects that are of class
	 * <code>VisualMember</code>.
	 * 
	 * @param obj
	 *            The object being tested. Any <code>Object</code> instance may
	 *            be passed.
	 * @return <code>true</code> if this is an instance of
	 *         <code>VisualMember</code>, <code>false</code> otherwise.
	 */
	public boolean acceptsObject(Object obj) {
		return obj instanceof VisualMember;
	}

	/**
	 * Gets the members that are being modified.
	 * 
	 * @return An array of members that this action should be applied to.
	 */
	protected VisualMember[] getMembers() {
		// Writes into the array from getSelection, so it relies on getting a copy each call.
		Object[] obj = getSelectionModel().getSelection();

		int ctr = 0;

		for (int a = 0; a < obj.length; a++) {
			if (obj[a] instanceof VisualMember) {
				// Text boxes and scroll panes are swapped for their button group, or dropped to
				// null when they are not inside one.
				obj[a] = getButtonGroup((VisualMember) obj[a]);

				if (obj[a] != null)
					ctr++;
			}
		}

		Vector v = new Vector();

		for (int a = 0; a < obj.length; a++) {
			// Several selected parts of one button group map to the same group, so duplicates are
			// dropped and the group is changed once.
			if ((obj[a] != null) && (obj[a] instanceof VisualMember) && (!v.contains(obj[a])))
				v.add(obj[a]);
		}

		return (VisualMember[]) v.toArray(new VisualMember[v.size()]);
	}

	/**
	 * If the VisualMember being affected by this action is a button group, then
	 * that group must be returned. This is a utility routine for getMembers.
	 * 
	 * @param m The member modified by this action.
	 */
	protected VisualMember getButtonGroup(VisualMember m) {
		// Returns null for text boxes and scroll panes that are not inside a button group.
		if (acceptsObject(m)) {
			if (!((m instanceof VisualTextBox) || (m instanceof VisualScrollPane)))
				return m;

			VisualGroup g = m.getParentGroup(m);

			if ((g != null) && (g.isButton()))
				return g;
		}

		return null;
	}

	/**
	 * Sets the <code>ImageMode</code> for the selected objects.
	 * 
	 * @param normal
	 *            The <code>ImageFilter</code> for the the
	 *            <code>MODE_NORMAL</code> selection.
	 */
	public void setImageFilter(
			DocumentEditor docEditor, 
			ImageFilter[] normal,
			ImageFilter[] rolled,
			ImageFilter[] pressed,
			Object eventKey) {
		try {
			SetImageFilterAction action =
				new SetImageFilterAction(
					docEditor,
					getMembers(),
					normal,
					rolled,
					pressed,
					eventKey,
					runInAWT);

			docEditor.getActionManager().perform(action);
		} catch (LockedException le) {
			le.printStackTrace();
		}
	}

	/**
	 * Gets the one member that is to be manipulated as the leading member.
	 * 
	 * @return The <code>VisualMember</code> that is to be used as the
	 *         benchmark member.
	 */
	protected VisualMember getLeadingMember() {
		// Prefers the leading selection and falls back to the first VisualMember in the selection.
		Object leading = getSelectionModel().getLeadingSelection();

		if (leading instanceof VisualMember)
			return (VisualMember) leading;

		Object[] obj = getSelectionModel().getSelection();

		for (int a = 0; a < obj.length; a++) {
			if (obj[a] instanceof VisualMember)
				return (VisualMember) obj[a];
		}

		return null;
	}

	/**
	 * Sets the <code>ImageMode</code> for the selected objects.
	 * 
	 * @param mode
	 *            The mode to be set. This can take any of the enumerated
	 *            values: <code>MODE_NORMAL</code>, <code>MODE_ROLLOVER</code>,
	 *            or <code>MODE_PRESSED</code>.
	 * @param filter
	 *            The image filter array to be applied to the image.
	 */
	public void setImageFilter(DocumentEditor docEditor, int mode, ImageFilter[] filter) {
		setImageFilter(docEditor, mode, filter, null);
	}

	/**
	 * Sets the <code>ImageMode</code> for the selected objects.
	 * 
	 * @param mode
	 *            The mode to be set. This can take any of the enumerated
	 *            values: <code>MODE_NORMAL</code>, <code>MODE_ROLLOVER</code>,
	 *            or <code>MODE_PRESSED</code>.
	 * @param filter
	 *            The image filter array to be applied to the image.
	 * @param eventKey The key describing the source of this event, used to 
	 * 					batch oversubscribed sources of events.
	 */
	public void setImageFilter(
		DocumentEditor docEditor,
		int mode,
		ImageFilter[] filter,
		Object eventKey) {
		// Only the filter for the given mode changes; the other two are read from the leading
		// member so the action keeps them. With mode 1, normal and pressed come from the member
		// and rollover is the new array.
		try {
			VisualMember m = getLeadingMember();

			// An empty selection fails here with an unchecked exception, not a LockedException.
			if (m == null)
				throw new RuntimeException("There were no members to modify.");

			ImageFilter[] normal = null;
			ImageFilter[] rollover = null;
			ImageFilter[] pressed = null;

			// MOUSE_NULL is the normal mode.
			if (mode == VisualMember.MOUSE_NULL)
				normal = filter;
			else if (mode == VisualMember.MOUSE_ROLLOVER)
				rollover = filter;
			else if (mode == VisualMember.MOUSE_PRESSED)
				pressed = filter;

			// The member's mode is switched to read each filter, so the old mode is restored
			// before the action is built.
			int oldMode = m.getMode();

			if (mode != VisualMember.MOUSE_NULL) {
				m.setMode(VisualMember.MOUSE_NULL);

				normal = m.getImageFilter();
			}

			if (mode != VisualMember.MOUSE_ROLLOVER) {
				m.setMode(VisualMember.MOUSE_ROLLOVER);

				rollover = m.getImageFilter();
			}

			if (mode != VisualMember.MOUSE_PRESSED) {
				m.setMode(VisualMember.MOUSE_PRESSED);

				pressed = m.getImageFilter();
			}

			m.setMode(oldMode);

			SetImageFilterAction action =
				new SetImageFilterAction(
					docEditor,
					getMembers(),
					normal,
					rollover,
					pressed,
					eventKey,
					runInAWT);

			docEditor.getActionManager().perform(action);
		} catch (LockedException le) {
			le.printStackTrace();
		}
	}

	/**
	 * Sets the transparency for the current image mode.
	 * 
	 * @param alpha
	 *            This is the alpha transparency setting. It ranges from 0.0f for
	 *            complete transparency to 1.0f for complete opacity.
	 * @param sliderMode
	 *            This is the mode of the transparency slider.
	 * @param eventKey The key describing the source of this event, used to 
	 * 					batch oversubscribed sources of events.
	 */
	public void setTransparency(DocumentEditor docEditor, Float alpha, int sliderMode, Object eventKey, boolean transparentAction) {
		try {
			SetTransparencyAction action =
				new SetTransparencyAction(
					docEditor,
					getMembers(),
					alpha,
					sliderMode,
					eventKey);
	
			// The flag is only set when true, so a false argument leaves the action's default in
			// place.
			if (transparentAction)
				action.setTransparent(transparentAction);
	
			docEditor.getActionManager().perform(action);
		} catch (LockedException le) {
			le.printStackTrace();
		}
	}
	
	/**
	 * Sets the transparency for the current image mode.
	 * 
	 * @param alpha
	 *            This is the alpha transparency setting. It ranges from 0.0f for
	 *            complete transparency to 1.0f for complete opacity.
	 * @param sliderMode
	 *            This is the mode of the transparency slider.
	 * @param eventKey The key describing the source of this event, used to 
	 * 					batch oversubscribed sources of events.
	 */
	public void setTransparency(DocumentEditor docEditor, float alpha, int sliderMode, Object eventKey, boolean transparentAction) {
		// Boxes the value and calls the Float overload.
		setTransparency(docEditor, new Float(alpha), sliderMode, eventKey, transparentAction);
	}

	/**
	 * Gets the value of the alpha level from the leading member in the
	 * selection model.
	 * 
	 * @param mode
	 *            The mode to be tested. This can take any one of the
	 *            enumerated values: <code>MODE_NORMAL</code>,
	 *            <code>MODE_ROLLOVER</code>, or <code>MODE_PRESSED</code>.
	 * @return A <code>float</code> value between 0.0f (totally transparent)
	 *         and 1.0f (totally opaque). If the selection doesn't contain a
	 *         <code>VisualMember</code> the alpha level returned must be
	 *         1.0f.
	 */
	public float getTransparency(int mode) {
		SelectionModel selectionModel = getSelectionModel();

		if (selectionModel == null)
			return 1.0f;

		Object obj = selectionModel.getLeadingSelection();

		if (obj instanceof VisualMember) {
			VisualMember m = (VisualMember) obj;

			// Reading the alpha of another mode means switching the member's mode, so it is put
			// back before returning.
			int oldMode = m.getMode();

			m.setMode(mode);

			float returnValue = m.getAlpha();

			m.setMode(oldMode);

			return returnValue;
		}

		// Returns full opacity when no selection model exists or the leading selection is not a
		// VisualMember.
		return 1.0f;
	}
	
	Object lock = new Object();
}
