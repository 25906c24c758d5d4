/*
 * Shows or hides the vertical or horizontal scroll bar of the selected scroll panes by performing
 * a ChangeScrollPaneAction through the document editor selected in the document manager, and
 * reports the leading selection's current bar state. A listener on the document manager refreshes
 * the panel after each such action; subclasses supply the panel and its update.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeScrollPaneAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * Modifies the scrollbar visibility for a scrollpane.
 */
public abstract class ScrollPaneEditor extends Editor {

	public ScrollPaneEditor(SelectionModel model, DocumentManager manager) {
		super(model);
		// Only scroll-pane actions trigger a refresh; other document actions are ignored.
		manager.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src instanceof ChangeScrollPaneAction) {
					updatePanel();
				}
			}
		});
		docManager = manager;
	}

	DocumentManager docManager;

	/**
	 * Passes the whole selection with selector 0 for the vertical bar; nothing happens without a
	 * selected document editor, and any exception is printed and swallowed.
	 */
	public void setVerticalScrollBarVisible(boolean visible) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null)
			return;
		try {
			ChangeScrollPaneAction action = new ChangeScrollPaneAction(docEditor, docEditor.getSelectionModel()
					.getSelection(), 0, visible);
			docEditor.getActionManager().perform(action);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as the vertical setter but with selector 1 for the horizontal bar.
	 */
	public void setHorizontalScrollBarVisible(boolean visible) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null)
			return;
		try {
			ChangeScrollPaneAction action = new ChangeScrollPaneAction(docEditor, docEditor.getSelectionModel()
					.getSelection(), 1, visible);
			docEditor.getActionManager().perform(action);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * False when no document editor is selected or when the leading selection, after the text-box
	 * substitution below, is not a scroll pane.
	 */
	public boolean isVerticalScrollBarVisible() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null)
			return false;
		SelectionModel m = docEditor.getSelectionModel();
		Object obj = m.getLeadingSelection();
		// A selected text box reports its parent scroll pane's vertical bar.
		if (obj instanceof VisualTextBox)
			obj = ((VisualTextBox) obj).getParent();
		if (obj instanceof VisualScrollPane)
			return ((VisualScrollPane) obj).isVerticalScrollBarVisible();
		return false;
	}

	public boolean isHorizontalScrollBarVisible() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null)
			return false;
		SelectionModel m = docEditor.getSelectionModel();
		Object obj = m.getLeadingSelection();
		// Same text-box substitution as the vertical query.
		if (obj instanceof VisualTextBox)
			obj = ((VisualTextBox) obj).getParent();
		if (obj instanceof VisualScrollPane)
			return ((VisualScrollPane) obj).isHorizontalScrollBarVisible();
		return false;
	}

	/**
	 * @see com.t4l.editor.Editor#shouldShow()
	 */
	public boolean shouldShow() {
		// Shown when every selected leaf is a scroll pane or has a scroll pane as its direct
		// parent; an empty selection also passes.
		Object[] obj = getSelectionModel().getLeafObjects();
		for (int i = 0; i < obj.length; i++) {
			VectorSelectableNode leaf = (VectorSelectableNode) obj[i];
			VectorSelectableNode parent = (VectorSelectableNode) leaf.getParent();
			if (acceptsObject(leaf) == false) {
				if ((parent == null) || (acceptsObject(parent) == false))
					return false;
			}
		}
		return true;
	}

	/**
	 * @see com.t4l.editor.Editor#acceptsObject(java.lang.Object)
	 */
	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualScrollPane) {
			VectorSelectableNode v = (VectorSelectableNode) obj;
			return true;
		}
		return false;
	}

	/**
	 * @see com.t4l.editor.Editor#getPanel()
	 */
	public abstract JPanel getPanel();

	/**
	 * @see com.t4l.editor.Editor#updatePanel()
	 */
	public abstract void updatePanel();

}
