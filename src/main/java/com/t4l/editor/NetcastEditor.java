/*
 * Decides whether netcast-level editing applies to the selection. For the selected document it
 * collects the netcasts that contain the selected nodes, or changes a netcast setting through a
 * SetNetcastAction performed by its action manager.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.action.SetNetcastAction;
import com.t4l.visual.netcast.VisualNetcast;

import javax.swing.JPanel;

public class NetcastEditor extends Editor {

	//
	// Constructors
	//
	DocumentManager docManager;

	public NetcastEditor(SelectionModel model, DocumentManager docManager) {
		super(model);
		this.docManager = docManager;
	}

	//
	// Methods
	//

	static Class visualNetcastClass;
	public boolean acceptsObject(Object obj) {
		{
			if (obj instanceof VisualNetcast)
				return true;
			// Anything that is not itself a VisualNetcast must be a VectorSelectableNode. The test
			// then defers to isChildOf with the VisualNetcast class, which is loaded by name once
			// and cached in a static field; a missing class is rethrown as NoClassDefFoundError.
			VectorSelectableNode v = (VectorSelectableNode)obj;
			Class c = visualNetcastClass;
			if (c == null) {
				try {
					c = Class.forName("com.t4l.visual.netcast.VisualNetcast");
				} catch (ClassNotFoundException e) {
					throw new java.lang.NoClassDefFoundError(e.getMessage());
				}
				visualNetcastClass = c;
			}
			if (v.isChildOf(c))
				return true;
		}
		return false;
	}

	public JPanel getPanel() {
		return null;
	}

	public boolean shouldShow() {
		// This tests the selection model's leaf objects rather than the raw selection; having none
		// gives false.
		Object[] obj = getSelectionModel().getLeafObjects();
		for (int i = 0; i < obj.length; i++) {
			if (!acceptsObject(obj[i]))
				return false;
		}
		if (obj.length > 0)
			return true;
		else
			return false;
	}

	public void updatePanel() {
	}

	public VisualNetcast[] getNetcasts() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		Object[] obj = docEditor.getSelectionModel().getSelection();
		int ctr = 0;
		// The first pass overwrites each entry with its nearest VisualNetcast ancestor (or itself)
		// or null and counts the hits; the second pass copies the hits into an array of exact
		// size. Example: [episode in N, channel in N, node outside any netcast] becomes [N, N,
		// null], so the result is [N, N], with duplicates kept.
		for (int i = 0; i < obj.length; i++) {
			VectorSelectableNode v = (VectorSelectableNode) obj[i];
			while ((v != null) && !(v instanceof VisualNetcast)) {
				v = (VectorSelectableNode) v.getParent();
			}
			if (v != null) {
				obj[i] = v;
				ctr++;
			} else
				obj[i] = null;
		}
		VisualNetcast[] t = new VisualNetcast[ctr];
		ctr = 0;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] != null)
				t[ctr++] = (VisualNetcast) obj[i];
		}

		return t;
	}

	protected void setSubscriptionLinksVisible(boolean value) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		// The selection comes from the selected document editor's model, while the leading object
		// below comes from this editor's own selectionModel.
		Object[] objs = docEditor.getSelectionModel().getSelection();
		if (objs.length < 1) {
			return;
		}
		Object lead = selectionModel.getLeadingSelection();

		// check to see if its the right kind of object
		if (!acceptsObject(lead)) {
			return;
		}

		try {
			Long key = new Long(System.currentTimeMillis());
			SetNetcastAction ta = new SetNetcastAction(docEditor, objs, value,
					key);
			// add the action to the UndoManager
			docEditor.getActionManager().perform(ta);
		} catch (Exception e) {
		}
	}
}
