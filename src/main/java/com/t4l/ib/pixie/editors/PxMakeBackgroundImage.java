/*
 * Flattens canvas members into one new background image, or else groups every canvas member under
 * a fresh painting canvas. makeIntoBackground paints the unlocked members into a canvas-sized
 * bitmap, removes them and any old background, and adds the bitmap at the bottom.
 * groupIntoBackground clears the main and background flags, groups all children and adds a blank
 * main image. Both gather their actions into one combined action and print a LockedException
 * without rethrowing it. The object menu gets an item that flattens every canvas child.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.action.Action;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.pixie.Pixie;
import com.t4l.image.ImageUtilities;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.GroupAction;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.tree.TreeNode;

public class PxMakeBackgroundImage extends Editor {
    JMenuItem moveItem;

    ApplicationFrame f;

    public PxMakeBackgroundImage(ApplicationFrame af, String menuItemName) {
	super(af.getSelectionModel());

	f = af;

	moveItem = new JMenuItem(menuItemName);
	moveItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// Flattens every child of the canvas, not only the selection.
		makeIntoBackground(f.getCanvas().getChildArray());
	    }
	});
    }

    public void makeIntoBackground(Object[] list) {
	try {
	    // If a background exists on canvas,
	    // then we're replacing it...

	    Vector vector = new Vector();

	    VisualCanvas canvas = f.getCanvas();
	    DocumentEditor docEditor = f.getDocumentEditor();
	    docEditor.getSelectionModel();
	    int paintIndex = -1;
	    boolean bgselected = false;

	    Vector members = new Vector();

	    for (int i = 0; i < list.length; i++) {
		Object obj = list[i];
		// Only an unlocked main image records its index, and a new blank main image is added later
		// only in that case.
		if (Pixie.isMainImage(obj) && !((VisualComponent) obj).isLocked()) {
		    paintIndex = canvas.getIndex((TreeNode) obj);
		}

		if (Pixie.isBackgroundImage(obj)) {
		    bgselected = true;
		}

		// Locked members are left out of both the removal and the painting, so they stay
		// unchanged.
		if (!((VisualComponent) obj).isLocked()) {
		    members.add(obj);
		}
	    }

	    list = members.toArray();

	    if (list != null && list.length > 0) {
		vector.add(new RemoveAction(docEditor, list));
	    }

	    // If a background exists on canvas, then we're replacing it...
	    if (!bgselected) {
		VisualComponent c = Pixie.getBackgroundImage(canvas);
		if (c != null) {
		    // Yes... we'll delete it...
		    vector.add(new RemoveAction(docEditor,
                                                new Object[]{c}));
		}
	    }

	    // Now we have the list of all the top-level items.
	    BufferedImage newc = MiscAWT.paint(list, null, false, false, true);
	    // The rendered members are drawn into a blank ARGB image the size of the canvas.
	    BufferedImage newb = ImageUtilities.checkoutImage(
                canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB,
                true);

	    // Draw the rendered items onto the new background at their
	    //position on the canvas.
	    Rectangle2D ccb = canvas.getChildrenBounds();
	    Graphics2D g = newb.createGraphics();
	    // The painted image is placed at the origin of the canvas children's bounding box,
	    // truncated to whole pixels; with no bounds it goes at (0, 0).
	    if (ccb != null) {
		g.drawImage(newc, (int) ccb.getX(), (int) ccb
			    .getY(), null);
	    } else {
		g.drawImage(newc, 0, 0, null);
	    }
	    g.dispose();

	    VisualImage bg = new VisualImage(newb);

	    // Fits the bitmap's bounds onto the canvas bounds before flagging it as the background.
	    bg.transform(AffineTransformUtils.createTransform(bg
                .getBounds(true, true), canvas.getBounds()));
	    bg.setValue("background image", Boolean.TRUE);
	    bg.resampleCachedPreview(true);

	    // Index 0 puts the new background beneath every other child.
	    AddAction abg = new AddAction(docEditor, canvas,
                                          new SelectableTreeNode[]{bg}, 0, false, AddAction.TYPE_NORMAL);
	    vector.add(abg);

	    // A blank canvas-sized main image goes at index 1, just above the new background.
	    if (paintIndex >= 0) {
		VisualImage vi = new VisualImage(ImageUtilities.checkoutImage(
                    canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB, true));
		vi.setName("Painting Canvas");
		vi.setValue("main image", Boolean.TRUE);

		vi.resampleCachedPreview(true);

		AddAction aa = new AddAction(docEditor, canvas, vi, 1, true, AddAction.TYPE_NORMAL);
		vector.add(aa);
	    }

	    CombinedAction action = new CombinedAction((Action[]) vector
						       .toArray(new Action[vector.size()]));
	    action.setSelectionAfterAction(new Object[]{Pixie
                .getMainImage(canvas)});

	    docEditor.getActionManager().perform(action);
	} catch (LockedException e) {
	    e.printStackTrace();
	}
    }

    public void groupIntoBackground() {
	try {
	    // Group every child of the canvas and add a new painting canvas.

	    Vector vector = new Vector();
	    // One key is shared by all the flag-clearing actions below.
	    Object eventKey = new Long(System.currentTimeMillis());

	    VisualCanvas canvas = f.getCanvas();
	    DocumentEditor docEditor = f.getDocumentEditor();
	    docEditor.getSelectionModel();

	    Object[] list = new Object[canvas.getRealChildCount()];

	    // Every child goes into the group, locked or not; children flagged as main or background
	    // image have that flag set to null first.
	    for (int i = 0; i < canvas.getChildCount(); i++) {
		Object obj = canvas.getChildAt(i);
		if (Pixie.isMainImage(obj)) {
		    SetValueAction sva = new SetValueAction(docEditor,
                        new Object[]{obj},
                        "main image", (String) null, eventKey);
		    vector.add(sva);

		} else if (Pixie.isBackgroundImage(obj)) {
		    SetValueAction sva = new SetValueAction(docEditor,
                        new Object[]{obj},
                        "background image", (String) null,
                        eventKey);
		    vector.add(sva);
		}

		list[i] = obj;
	    }

	    GroupAction ga = new GroupAction(docEditor, list);
	    vector.add(ga);

	    VisualImage vi = new VisualImage(ImageUtilities.checkoutImage(
                canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB,
                true));
	    vi.setName("Painting Canvas");
	    vi.setValue("main image", Boolean.TRUE);

	    vi.resampleCachedPreview(true);

	    AddAction aa = new AddAction(docEditor, canvas, vi, true, AddAction.TYPE_NORMAL);
	    vector.add(aa);

	    CombinedAction action = new CombinedAction((Action[]) vector
                .toArray(new Action[vector.size()]));
	    docEditor.getActionManager().perform(action);

	} catch (LockedException e) {
	    e.printStackTrace();
	}
    }

    public boolean shouldShow() {
	VisualCanvasPanel vcp = f.getVisualCanvasPanel();
	// With no canvas panel the mode check is skipped; marquee mode hides the editor.
	if (vcp != null) {
	    int mode = vcp.getMode();
	    if (mode == VisualCanvasPanel.MARQUEE_MODE) {
		return false;
	    }
	}

	Object obj = getLeadingSelection();
	// Shown only when the leading selection is a VisualMember.
	return (acceptsObject(obj));
    }

    public boolean acceptsObject(Object obj) {
	//Accept only VisualMembers...
	if (obj instanceof VisualMember) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * This editor has no panel in the toolbox.
     *
     * @return <code>null</code>.
     */
    public JPanel getPanel() {
	return null;
    }

    public void updatePanel() {
    }

    /** We intend to update the menus that the editor works with. */
    @Override
    public void updateObjectMenu(JMenu menu) {
	if (!shouldShow()) {
	    return;
	}

	// A separator is added only when the menu already holds items.
	if (menu.getItemCount() > 0) {
	    menu.addSeparator();
	}

	menu.add(moveItem);
    }

}
