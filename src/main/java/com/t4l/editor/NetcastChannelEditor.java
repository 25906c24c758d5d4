/*
 * Edits a netcast channel's metadata: each setter becomes a SetNetcastChannelAction performed
 * through the selected document's action manager, and episodes are added or removed with AddAction
 * and RemoveAction. A listener on the DocumentManager watches for those three action kinds and
 * schedules updatePanel on the Swing event thread. acceptsObject walks up the tree looking for a
 * netcast, channel or episode, and shouldShow and getChannel build on it.
 */
package com.t4l.editor;

import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.action.SetNetcastChannelAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class NetcastChannelEditor extends Editor {

	//
	// Constructors
	//
	public DocumentManager docManager;

	public NetcastChannelEditor(SelectionModel model,
			DocumentManager docManager) {
		super(model);
		this.docManager = docManager;
		docManager.addActionListener(new ActionListener() {
			// One Runnable is built per listener and reused for every matching event, so repeated
			// actions queue the same updatePanel call.
			Runnable updateRunnable = new Runnable() {
				public void run() {
					updatePanel();
				}
			};

			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				// The event source is the action that was performed, so only adds, removes and
				// channel edits trigger a refresh, and that refresh is deferred with invokeLater.
				if ((src instanceof AddAction)
						|| (src instanceof SetNetcastChannelAction)
						|| (src instanceof RemoveAction)) {
					SwingUtilities.invokeLater(updateRunnable);
				}
			}
		});
	}

	//
	// Methods
	//

	public boolean acceptsObject(Object obj) {
		// Walks from obj up through getParent, so a node anywhere below a netcast, channel or
		// episode is accepted. obj and every ancestor reached must be a VectorSelectableNode for
		// the cast. A null start or a null parent gives false.
		while (obj != null) {
			if (obj instanceof VisualNetcast 
					|| obj instanceof VisualNetcastChannel 
					|| obj instanceof VisualNetcastEpisode)
				return true;
			obj = ((VectorSelectableNode) obj).getParent();
		}
		return false;
	}

	public JPanel getPanel() {
		return null;
	}

	public boolean shouldShow() {
		Object[] obj = getSelectionModel().getSelection();
		for (int i = 0; i < obj.length; i++) {
			// A scroll pane in the selection is replaced by its first child before the test,
			// written back into the array returned by getSelection.
			if (obj[i] instanceof VisualScrollPane)
				obj[i] = ((VisualScrollPane) obj[i]).getChildAt(0);
			if (!acceptsObject(obj[i]))
				return false;
		}
		// An empty selection gives false, so the editor shows only when at least one object is
		// selected and every one passes.
		if (obj.length > 0)
			return true;
		else
			return false;
	}

	public void updatePanel() {
	}

	public void setName(String value) {
		set(SetNetcastChannelAction.TYPE_NAME, value);
	}

	public void setAuthor(String value) {
		set(SetNetcastChannelAction.TYPE_AUTHOR, value);
	}

	public void setCopyright(String value) {
		set(SetNetcastChannelAction.TYPE_COPYRIGHT, value);
	}

	public void setDescription(String value) {
		set(SetNetcastChannelAction.TYPE_DESCRIPTION, value);
	}

	public void setNetcastImage(String value) {
		set(SetNetcastChannelAction.TYPE_NETCASTIMAGE, value);
	}

	public void setNetcastLink(String value) {
		set(SetNetcastChannelAction.TYPE_NETCASTLINK, value);
	}

	public void setEmail(String value) {
		set(SetNetcastChannelAction.TYPE_EMAIL, value);
	}

	public void setPubdate(String value) {
		set(SetNetcastChannelAction.TYPE_PUBDATE, value);
	}

	private void set(int type, String value) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		Object[] objs = selectionModel.getSelection();
		// Only the leading selection is tested with acceptsObject, yet the action receives every
		// selected object.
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
			SetNetcastChannelAction ta = new SetNetcastChannelAction(docEditor,
					objs, type, value, key);
			// add the action to the UndoManager
			docEditor.getActionManager().perform(ta);
		} catch (Exception e) {
		}
	}

	protected void addEpisode(VisualNetcastChannel channel,
			VisualNetcastEpisode episode) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

		try {
			AddAction action = new AddAction(docEditor, //
					channel, episode, 0, false, AddAction.TYPE_NORMAL);
			docEditor.getActionManager().perform(action);

		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	protected void removeEpisode(VisualNetcastEpisode episode) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

		try {
			RemoveAction action = new RemoveAction(docEditor,
					new SelectableTreeNode[] { episode });
			// The casts assume the chain episode, channel, scroll pane, netcast; any other shape
			// throws ClassCastException, which the LockedException handler does not catch. After
			// removal the selection becomes those three ancestors.
			VisualNetcastChannel channel = (VisualNetcastChannel) episode.getParent();
			VisualScrollPane scroll = (VisualScrollPane) channel.getParent();
			VisualNetcast netcast = (VisualNetcast) scroll.getParent();
			action.setSelectionAfterAction(new Object[] { channel, scroll,
					netcast });
			docEditor.getActionManager().perform(action);

		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	protected VisualNetcastChannel getChannel() {
		docManager.getSelectedDocumentEditor();
		Object[] objs = selectionModel.getSelection();
		if (objs.length < 1) {
			return null;
		}
		Object lead = selectionModel.getLeadingSelection();

		// check to see if its the right kind of object
		if (!acceptsObject(lead)) {
			return null;
		}

		// resolve the netcast or episode to its channel
		if (lead instanceof VisualNetcast)
			lead = ((VisualNetcast) lead).getChannel();
		if (lead instanceof VisualNetcastEpisode)
			lead = ((VisualNetcastEpisode) lead).getChannel();
		if (!(lead instanceof VisualNetcastChannel)) {
			System.err
					.println(new StringBuffer()
							.append("Expecting a VisualNetcastChannel, but I got a ")
							.append(lead).toString());
			return null;
		}

		return (VisualNetcastChannel) lead;
	}
}
