/*
 * Provides four stacking-order commands (bring forward, send backward, bring to front, send to
 * back) as menu-bar items and as popup items that are built on first use. Each command wraps a
 * ChangeOrderAction for the application frame and performs it through the selected document's
 * action manager. updatePanel enables the items from canMoveUp and canMoveDown over the current
 * selection, and runs again whenever the DocumentManager reports a ChangeOrderAction. Popup items
 * first select the clicked object, and the popup path needs the applicationFrame set by the
 * OrderEditor(ApplicationFrame) constructor.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

/**
 * This class allows for editing of order related attributes.
 * It allows to change the order of an object within its parent.
 */
public class OrderEditor extends Editor {

	//
	// Constructors
	//
	LocalizedMenuItem moveUp, moveDown, toFront, toBack;
	DocumentManager docManager;
	/**
	 * Hides the inherited selectionModel field; the constructor assigns both to the same object.
	 */
	SelectionModel selectionModel;

	public void moveUp() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		try {
			// Only the order code differs between the four commands: 0 here, 1 in moveDown, 2 in
			// moveToFront and 3 in moveToBack. The action gets the root frame, not the selection,
			// and a LockedException ends the command without any report.
			ChangeOrderAction action = new ChangeOrderAction(
					(ApplicationFrame) docManager.getRootFrame(), 0);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
		}
	}

	public void moveDown() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		try {
			ChangeOrderAction action = new ChangeOrderAction(
					(ApplicationFrame) docManager.getRootFrame(), 1);
			docEditor.getActionManager().perform(action);

		} catch (LockedException e) {
		}

	}

	public void moveToFront() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		try {
			ChangeOrderAction action = new ChangeOrderAction(
					(ApplicationFrame) docManager.getRootFrame(), 2);
			docEditor.getActionManager().perform(action);

		} catch (LockedException e) {
		}
	}

	public void moveToBack() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		try {
			ChangeOrderAction action = new ChangeOrderAction(
					(ApplicationFrame) docManager.getRootFrame(), 3);
			docEditor.getActionManager().perform(action);

		} catch (LockedException e) {
		}
	}

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			// Dispatches on the identity of the chosen menu-bar item.
			if (src == moveUp)
				moveUp();
			else if (src == moveDown)
				moveDown();
			else if (src == toFront)
				moveToFront();
			else if (src == toBack)
				moveToBack();
		}
	};

	ApplicationFrame applicationFrame;
	/**
	 * Popup items stay null until updateContextualMenu first runs, and then all four are created
	 * together. They are separate from the menu-bar items and have no shortcuts.
	 */
	LocalizedMenuItem contextualToFront, contextualMoveUp, contextualToBack,
			contextualMoveDown;

	/**
	 * Ensures the popup listener is attached once; attaching it on every popup would run a command
	 * several times per click.
	 */
	boolean contextListenerAdded;

	public OrderEditor(ApplicationFrame frame) {
		this(frame.getSelectionModel(), frame.getDocumentManager());
		// Only this constructor sets applicationFrame, which updateContextualMenu dereferences.
		applicationFrame = frame;
	}

	/** The basic constructor.
	 * Throws a NullPointerException if either argument is null.
	 */
	private OrderEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		// The null check comes after super(selectionModel), so the superclass constructor has
		// already received a null model before the exception is thrown.
		if ((selectionModel == null) || (docManager == null))
			throw new NullPointerException();
		this.docManager = docManager;
		this.selectionModel = selectionModel;
		moveUp = (LocalizedMenuItem) makeMenuItem(strings
				.getString("OrderEditor.BringForwardMenu"), strings
				.getString("OrderEditor.BringForwardShortcut"), strings,
				"OrderEditor.BringForwardMenu");
		moveDown = (LocalizedMenuItem) makeMenuItem(strings
				.getString("OrderEditor.SendBackwardMenu"), strings
				.getString("OrderEditor.SendBackwardShortcut"), strings,
				"OrderEditor.SendBackwardMenu");
		toFront = (LocalizedMenuItem) makeMenuItem(strings
				.getString("OrderEditor.BringToFrontMenu"), strings
				.getString("OrderEditor.BringToFrontShortcut"), strings,
				"OrderEditor.BringToFrontMenu");
		toBack = (LocalizedMenuItem) makeMenuItem(strings
				.getString("OrderEditor.SendToBackMenu"), strings
				.getString("OrderEditor.SendToBackShortcut"), strings,
				"OrderEditor.SendToBackMenu");
		moveUp.addActionListener(actionListener);
		moveDown.addActionListener(actionListener);
		toFront.addActionListener(actionListener);
		toBack.addActionListener(actionListener);
		docManager.addActionListener(new ActionListener() {
			// to update the panel only when it's actually changed.
			public void actionPerformed(ActionEvent e) {
				// Unlike the netcast editors, the refresh runs directly in the listener rather
				// than through invokeLater.
				if (e.getSource() instanceof ChangeOrderAction) {
					// There is a chance the action occurred to some other
					// document.
					// It doesn't really matter.
					updatePanel();
				}
			}
		});
	}

	//
	// Methods
	//

	public boolean shouldShow() {
		if (docManager.getRootFrame() instanceof ApplicationFrame) {
			VisualCanvasPanel vcp = ((ApplicationFrame) docManager.getRootFrame())
					.getVisualCanvasPanel();
			if (vcp != null) {
				int mode = vcp.getMode();

				// Order commands are hidden while the canvas panel is in marquee mode.
				if (mode == VisualCanvasPanel.MARQUEE_MODE) {
					return false;
				}
			}
		}
		Object[] obj = getSelectionModel().getSelection();
		TreeNode parent = null;
		// Entries that are not a VectorSelectableNode are skipped, and an empty selection returns
		// true. Example: two nodes with parent P pass, but nodes with parents P and Q fail, as
		// does any selected VisualCanvas.
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VectorSelectableNode) {
				TreeNode n = ((VectorSelectableNode) obj[i]).getParent();
				if (obj[i] instanceof VisualCanvas)
					return false;
				// all selected objects must share the same parent
				if (parent != null && parent != n)
					return false;
				parent = n;
			}
		}
		return true;
	}

	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualCanvas)
			return false;
		return (obj instanceof VectorSelectableNode);
	}

	public JPanel getPanel() {
		return null;
	}

	/**
	 * returns true if an object can be moved up, false if it cannot
	 */
	public boolean canMoveUp(Object[] obj) {
		boolean canMoveUp = false;
		// The objects can move if at least one of their parents allows it, but any locked
		// VisualComponent among them vetoes the move. Example: two objects under a parent that
		// allows the move, one of them locked, give false.
		VectorSelectableNode[] parents = VectorSelectableNode
				.getParents(obj);
		if (parents.length == 0)
			return false; // can't move if you have no parent!
		for (int i = 0; i < parents.length; i++) {
			if (parents[i].canMoveUp(obj))
				canMoveUp = true;
		}
		// check for locked
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualComponent
					&& ((VisualComponent) obj[i]).isLocked())
				return false;
		}
		return canMoveUp;
	}

	public boolean canMoveDown(Object[] obj) {
		boolean canMoveDown = false;
		VectorSelectableNode[] parents = VectorSelectableNode
				.getParents(obj);
		if (parents.length == 0)
			return false; // can't move if you have no parent!
		for (int i = 0; i < parents.length; i++) {
			if (parents[i].canMoveDown(obj))
				canMoveDown = true;
		}
		// check for locked
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualComponent
					&& ((VisualComponent) obj[i]).isLocked())
				return false;
		}
		return canMoveDown;
	}

	public void updatePanel() {
		Object[] obj = selectionModel.getSelection();
		// Each flag drives a pair of items: the up flag enables forward and to-front, and the down
		// flag enables backward and to-back.
		setMoveUpEnabled(canMoveUp(obj));
		setMoveDownEnabled(canMoveDown(obj));
	}

	public void setMoveUpEnabled(boolean b) {
		moveUp.setEnabled(b);
		toFront.setEnabled(b);
	}

	public void setMoveDownEnabled(boolean b) {
		moveDown.setEnabled(b);
		toBack.setEnabled(b);
	}

	public void updateObjectMenu(JMenu objectMenu) {
		if (!shouldShow())
			return;
		// A separator is added only when earlier editors have already put items in the menu.
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		objectMenu.add(toFront);
		objectMenu.add(moveUp);
		objectMenu.add(toBack);
		objectMenu.add(moveDown);
	}

	public void updateEditorLocale(java.util.Locale l) {
		moveUp.updateLocale(l);
		moveDown.updateLocale(l);
		toFront.updateLocale(l);
		toBack.updateLocale(l);
		// Checking one popup item is enough because all four are created together.
		if (contextualToFront != null) {
			contextualToFront.updateLocale(l);
			contextualMoveUp.updateLocale(l);
			contextualToBack.updateLocale(l);
			contextualMoveDown.updateLocale(l);
		}
	}

	/**
	 * Holds the object from the most recent popup request; the shared listener reads it when an
	 * item is chosen, so it refers to the last clicked object.
	 */
	Object[] contextualObjectArray = new Object[0];

	public void updateContextualMenu(JPopupMenu menu, Object clickedObject,
			Point2D p) {
		// No order items are added while a text box is being edited.
		if (applicationFrame.isTextBoxInEditingMode())
			return;
		if (contextualToFront == null) {
			// create the menus for the first time
			contextualToFront = (LocalizedMenuItem) makeMenuItem(strings
					.getString("OrderEditor.BringToFrontMenu"), null, strings,
					"OrderEditor.BringToFrontMenu");
			contextualMoveUp = (LocalizedMenuItem) makeMenuItem(strings
					.getString("OrderEditor.BringForwardMenu"), null, strings,
					"OrderEditor.BringForwardMenu");
			contextualToBack = (LocalizedMenuItem) makeMenuItem(strings
					.getString("OrderEditor.SendToBackMenu"), null, strings,
					"OrderEditor.SendToBackMenu");
			contextualMoveDown = (LocalizedMenuItem) makeMenuItem(strings
					.getString("OrderEditor.SendBackwardMenu"), null, strings,
					"OrderEditor.SendBackwardMenu");
		}
		// Enablement is computed for the clicked object alone, not the whole selection.
		contextualObjectArray = new Object[] { clickedObject };
		boolean canMoveUp = canMoveUp(contextualObjectArray);
		boolean canMoveDown = canMoveDown(contextualObjectArray);
		contextualMoveUp.setEnabled(canMoveUp);
		contextualToFront.setEnabled(canMoveUp);
		contextualMoveDown.setEnabled(canMoveDown);
		contextualToBack.setEnabled(canMoveDown);
		if (!contextListenerAdded) {
			contextListenerAdded = true;

			ActionListener actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// here, we first select the object that was clicked,
					// so that the order change applies to it.
					select(contextualObjectArray, false);
					if (e.getSource() == contextualMoveUp)
						moveUp();
					else if (e.getSource() == contextualMoveDown)
						moveDown();
					else if (e.getSource() == contextualToBack)
						moveToBack();
					else if (e.getSource() == contextualToFront)
						moveToFront();
				}
			};
			contextualToFront.addActionListener(actionListener);
			contextualToBack.addActionListener(actionListener);
			contextualMoveUp.addActionListener(actionListener);
			contextualMoveDown.addActionListener(actionListener);
		}
		if (menu.getComponentCount() > 0)
			menu.addSeparator();
		menu.add(contextualToFront);
		menu.add(contextualMoveUp);
		menu.add(contextualToBack);
		menu.add(contextualMoveDown);
	}
}
