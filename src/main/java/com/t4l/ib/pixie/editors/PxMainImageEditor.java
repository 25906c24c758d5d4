/*
 * Lets the user turn the main image's canvas a quarter turn or flip it, optionally carrying every
 * other canvas member with it, and offers one toolbox checkbox for that option. The checkbox
 * writes a Boolean under APPLY_ROTATE_OR_FLIP_TO_EVERYTHING into the document editor, and the
 * static transform method reads it back, treating an unset value as true. transform builds one
 * affine map from three canvas corners. It then gathers per-member transform actions, a canvas
 * resize when needed and removal of members left off the new canvas, and performs them all as one
 * combined action. Each editor registers itself under a private key, which transform looks up
 * before building a new editor.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.pixie.Pixie;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ResizeCanvasAction;
import com.t4l.visual.action.SetIdentityTransformAction;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class PxMainImageEditor extends Editor {
    public static final String APPLY_ROTATE_OR_FLIP_TO_EVERYTHING = "apply_rotate_or_flip_to_everything";

    private static final String PX_MAIN_IMAGE_EDITOR_KEY = "PxMainImageEditor key";

    public static final int TRANSFORM_FLIP_HORIZONTAL = 0;
    public static final int TRANSFORM_FLIP_VERTICAL = 1;
    public static final int TRANSFORM_ROTATE_COUNTER_CLOCKWISE = 2;
    public static final int TRANSFORM_ROTATE_CLOCKWISE = 3;

    static class SimplePanel extends JPanel {
	/**
	 * Counts nested programmatic updates of the checkbox; while it is above zero the listener
	 * ignores events, so refreshing the box from the document never writes the value back.
	 */
	int adjusting;
	JCheckBox checkBox;
	ActionListener actionListener;
	final PxMainImageEditor editor;

	public SimplePanel(PxMainImageEditor editor) {
	    // All I need is one checkbox
            super(new GridBagLayout());
	    this.editor = editor;
	    adjusting = 0;

	    checkBox = new JCheckBox("Rotate/Flip all stickers", true);

            actionListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {
		    if (adjusting > 0) {
			return;
		    }

		    Object src = e.getSource();
		    if (src == checkBox) {
			// The new state is stored only when a document editor exists; with none, a click
			// changes only the box.
			DocumentEditor docEditor = editor.frame
			    .getDocumentEditor();
			if (docEditor != null) {
			    docEditor.set(
					  APPLY_ROTATE_OR_FLIP_TO_EVERYTHING,
					  new Boolean(checkBox.isSelected()));
			}
		    }
		}

	    };

            GridBagConstraints c = new GridBagConstraints();

            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.EAST;
            c.insets = normalInsets;

            c.anchor = GridBagConstraints.WEST;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.insets = indentInsets;
            add(checkBox, c);

            checkBox.addActionListener(actionListener);
	}

	public void updatePanel() {
	    DocumentEditor docEditor = editor.frame.getDocumentEditor();
	    if (docEditor == null || checkBox == null) {
		return;
	    }

	    adjusting++;
	    // An unset document value reads as TRUE, matching the checkbox's initial state and the
	    // default transform uses.
	    checkBox.setSelected(docEditor.get(
					       APPLY_ROTATE_OR_FLIP_TO_EVERYTHING,
					       Boolean.TRUE).equals(Boolean.TRUE));
	    adjusting--;
	}
    }

    ApplicationFrame frame;

    SimplePanel simplePanel;

    public PxMainImageEditor(ApplicationFrame f) {
	super(f.getSelectionModel());

	frame = f;
	// Registering under the key lets transform reuse this editor and its isTransformed and
	// deleteObjectsOffCanvas rules.
	frame.getDocumentManager().set(PX_MAIN_IMAGE_EDITOR_KEY,
				       this);

	simplePanel = new SimplePanel(this);
    }

    protected boolean isTransformed(Object obj) {
	// Text and text in scroll panes are the only things that do
	//not get rotated or flipped.
	//
	// Everything else does.
	if (obj instanceof VisualTextBox) {
	    return false;
	}

	if (obj instanceof VisualScrollPane) {
	    // Only the first child of a scroll pane is checked for text.
	    if (((VisualScrollPane) obj).getChildAt(0) instanceof VisualTextBox) {
		return false;
	    }

	}

	return true;
    }

    public boolean deleteObjectsOffCanvas() {
	// Returning true makes transform collect and remove members that land off the new canvas when
	// only the main and background images are turned; a subclass may override this.
	return true;
    }

    /**
     * Returns false without changing anything when the selection holds no main image, and
     * otherwise returns true, even when a locked document stops the action. A type outside the
     * four constants throws IllegalArgumentException.
     */
    public static boolean transform(int type, ApplicationFrame frame) {
	Object[] selection = frame.getSelectionModel().getLeafObjects();
	VisualImage mainImage = Pixie.getMainImage(selection);
	if (mainImage == null) {
	    return false;
	}

	Rectangle2D r = mainImage.getCanvas().getBounds();
	// Three corners (top-left, top-right, bottom-left) are enough to fix an affine map.
	Point2D.Double oldP1 = new Point2D.Double(r.getX(), r.getY());
	Point2D.Double oldP2 = new Point2D.Double(r.getX() + r.getWidth(), r.getY());
	Point2D.Double oldP3 = new Point2D.Double(r.getX(), r.getY() + r.getHeight());

	Point2D.Double newP1;
	Point2D.Double newP2;
	Point2D.Double newP3;

	// Each branch gives where those corners land on the new canvas, whose origin is zero. For a
	// 400 by 300 canvas turned clockwise, top-left goes to (300, 0), top-right to (300, 400) and
	// bottom-left to (0, 0), giving a 300 by 400 canvas.
	if (type == TRANSFORM_ROTATE_CLOCKWISE) {
	    newP1 = new Point2D.Double(r.getHeight(), 0);
	    newP2 = new Point2D.Double(r.getHeight(), r.getWidth());
	    newP3 = new Point2D.Double(0, 0);
	} else if (type == TRANSFORM_ROTATE_COUNTER_CLOCKWISE) {
	    newP1 = new Point2D.Double(0, r.getWidth());
	    newP2 = new Point2D.Double(0, 0);
	    newP3 = new Point2D.Double(r.getHeight(), r.getWidth());
	} else if (type == TRANSFORM_FLIP_HORIZONTAL) {
	    newP1 = new Point2D.Double(r.getWidth(), 0);
	    newP2 = new Point2D.Double(0, 0);
	    newP3 = new Point2D.Double(r.getWidth(), r.getHeight());
	} else if (type == TRANSFORM_FLIP_VERTICAL) {
	    newP1 = new Point2D.Double(0, r.getHeight());
	    newP2 = new Point2D.Double(r.getWidth(), r.getHeight());
	    newP3 = new Point2D.Double(0, 0);
	} else {
	    throw new IllegalArgumentException("Unrecognized transform type: "
					       + type
					       + ".  Use one of the constants in "
					       + "PxMainImageEditor.");
	}

	AffineTransform t = AffineTransformUtils.createTransform(oldP1,
								 oldP2, oldP3,
								 newP1,
								 newP2, newP3);

	Object[] obj = frame.getCanvas().getChildArray();

	try {
	    DocumentEditor docEditor = frame.getDocumentEditor();
	    PxMainImageEditor editor = (PxMainImageEditor) docEditor
		.get(PX_MAIN_IMAGE_EDITOR_KEY, null);
	    // A new editor is built and registered only when none is found under the key.
	    if (editor == null) {
		editor = new PxMainImageEditor(frame);
		frame.getDocumentManager().set(
					       PX_MAIN_IMAGE_EDITOR_KEY, editor);
	    }

	    Vector garbage = null;
	    if (editor.deleteObjectsOffCanvas()) {
		garbage = new Vector();
	    }

	    boolean includeChildren = ((Boolean) docEditor.get(APPLY_ROTATE_OR_FLIP_TO_EVERYTHING, Boolean.TRUE))
		.booleanValue();

	    Vector actions = new Vector();

	    Vector generalList = new Vector();
	    Vector identityList = new Vector();

	    if (includeChildren) {
		for (int i = 0; i < obj.length; i++) {
		    // Images share one identity-transform action and other turned members get the general
		    // transform; text is handled in the later loop.
		    if (editor.isTransformed(obj[i])) {
			VisualMember m = (VisualMember) obj[i];
			if (m instanceof VisualImage) {
			    // Apply all images at once.
			    identityList.add(m);
			} else {
			    generalList.add(m);
			}
		    }
		}

	    } else {

		VisualCanvas vc = mainImage.getCanvas();
		// We need to save the background image and the main
		//image.
		//
		// We need to delete the "off-canvas" objects.
		VisualComponent vi = Pixie.getBackgroundImage(vc);
		if (vi != null) {
		    identityList.add(mainImage);
		    identityList.add(vi);
		} else {
		    identityList.add(mainImage);
		}

		// In order to handle rotations and flips, we'll create a
		//rectangle for the new canvas size here.
		Rectangle2D.Double newCanvasSize = new Rectangle2D.Double(
		    newP1.getX(), newP1.getY(), 0, 0);
		// The box spans the three new corners, so the clockwise example gives (0, 0, 300, 400).
		newCanvasSize.add(newP2);
		newCanvasSize.add(newP3);

		for (int i = 0; i < obj.length; i++) {
		    if (garbage != null) {
			if (obj[i] instanceof VisualMember) {
			    Shape shape = ((VisualMember) obj[i])
				.getOutline(true);
			    // Each member's current outline is tested against the new canvas, so in the 400 by
			    // 300 example anything lying wholly right of x = 300 is removed.
			    if (!shape.intersects(newCanvasSize)) {
				garbage.add(obj[i]);
			    }
			}
		    }
		}
	    }

	    actions.add(new SetIdentityTransformAction(docEditor,
                                                       identityList.toArray(),
                                                       t));
	    if (generalList.size() > 0) {
                actions.add(new SetTransformAction(docEditor,
                                                   generalList.toArray(),
                                                   t, false, null));
	    }

	    if (type == TRANSFORM_ROTATE_CLOCKWISE
		|| type == TRANSFORM_ROTATE_COUNTER_CLOCKWISE) {
		// Will we need to change the size of the canvas?
		MeasuredDimension2D d = new MeasuredDimension2D(
		    r.getHeight(), r.getWidth(), 0);
		// A square canvas keeps its size under a quarter turn, so no resize action is added.
		if (d.getWidth() != d.getHeight()) {

		    ResizeCanvasAction action = new ResizeCanvasAction(
			docEditor, (VisualCanvas) mainImage.getParent(), d,
			false, null);

		    actions.add(action);
		}
	    }

	    // Text members are moved but kept upright. Their bounds go into canvas space through their
	    // own transform and then through t, and the axis-aligned box around the three results is
	    // the target. The new transform only moves and scales the current corners onto that box,
	    // so a 200 by 50 text box under a quarter turn is fitted to a 50 by 200 box. r and the
	    // corner points are reused as scratch here, so this loop must follow everything derived
	    // from them.
	    for (int i = 0; i < obj.length; i++) {
		if (includeChildren) {
		    if (!editor.isTransformed(obj[i])) {
			r = ((VisualMember) obj[i]).getBounds(false, true);
			oldP1.setLocation(r.getX(), r.getY());
			oldP2.setLocation(r.getX() + r.getWidth(), r.getY());
			oldP3.setLocation(r.getX(), r.getY() + r.getHeight());

			AffineTransform t2 = ((VisualMember) obj[i])
			    .getTransform();
			t2.transform(oldP1, oldP1);
			t2.transform(oldP2, oldP2);
			t2.transform(oldP3, oldP3);

			t.transform(oldP1, newP1);
			t.transform(oldP2, newP2);
			t.transform(oldP3, newP3);

			r.setFrame(newP1.getX(), newP1.getY(), 0, 0);
			r.add(newP2);
			r.add(newP3);

			newP1.setLocation(r.getX(), r.getY());
			newP2.setLocation(r.getX() + r.getWidth(), r.getY());
			newP3.setLocation(r.getX(), r.getY() + r
					  .getHeight());
			t2 = AffineTransformUtils.createTransform(oldP1,
			    oldP2, oldP3, newP1, newP2, newP3);

			actions.add(new SetTransformAction(docEditor,
			    new Object[] { obj[i] }, t2, false, null));
		    }
		}
	    }

	    if (garbage != null && garbage.size() > 0) {
		Object[] array = garbage.toArray();
		RemoveAction rm = new RemoveAction(docEditor, array);
		actions.add(rm);
	    }

	    CombinedAction action = new CombinedAction(actions.toArray());
	    // Before and after, the selection is set to the original selection.
	    action.setSelectionAfterAction(selection);
	    action.setSelectionBeforeAction(selection);
	    frame.getDocumentEditor().getActionManager().perform(
		action);

	} catch (LockedException ex) {
	    ex.printStackTrace();
	}

	return true;
    }

    @Override
    public boolean shouldShow() {
	// Hidden while the canvas panel is in any mode other than NO_MODE.
	if (frame.getVisualCanvasPanel().getMode() != VisualCanvasPanel.NO_MODE) {
	    return false;
	}

	Object[] selection = getSelectionModel().getSelection();
	// Shown for a lone main image, or for two objects when the main and background images are both
	// found among them; any other selection hides it.
	if (selection.length == 2) {
	    if (Pixie.getMainImage(selection) == null) {
		return false;
	    }

	    if (Pixie.getBackgroundImage(selection) == null) {
		return false;
	    }

	    return true;
	}

	if (selection.length == 1) {
	    if (Pixie.getMainImage(selection) == null) {
		return false;
	    }

	    return true;
	}

	return false;
    }

    @Override
    public boolean acceptsObject(Object obj) {
	return Pixie.isMainImage(obj);
    }

    /**
     * Returns the JPanel that is used in the toolbox.
     *
     * @return The panel that will exist in the Toolbox.
     */
    @Override
    public JPanel getPanel() {
	return simplePanel;
    }

    @Override
    public void updatePanel() {
	simplePanel.updatePanel();
    }

}
