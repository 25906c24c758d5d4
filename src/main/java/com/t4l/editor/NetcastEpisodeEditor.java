/*
 * Edits netcast episode metadata: each setter becomes a SetNetcastEpisodeAction over the current
 * selection, performed through the selected document's action manager. The constructor listens on
 * the DocumentManager for such actions, schedules updatePanel on the Swing event thread and
 * registers the editor under a shared key. acceptsObject maps a netcast or scroll pane down to the
 * channel or episode it holds before testing it.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.action.SetNetcastEpisodeAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class NetcastEpisodeEditor extends Editor {

	//
	// Constructors
	//
	DocumentManager docManager;

	/**
	 * Key under which the DocumentManager holds an episode editor; the constructor stores this
	 * instance only when get with a null default returns null, so the first editor built keeps the
	 * slot.
	 */
	public static final String NETCAST_EPISODE_EDITOR_KEY = "netcast episode editor pointer";

	public NetcastEpisodeEditor(SelectionModel model,
			DocumentManager docManager) {
		super(model);
		this.docManager = docManager;
		docManager.addActionListener(new ActionListener() {
			Runnable updateRunnable = new Runnable() {
				public void run() {
					updatePanel();
				}
			};

			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src instanceof SetNetcastEpisodeAction) {
					SwingUtilities.invokeLater(updateRunnable);
				}
			}
		});
		if (docManager.get(NETCAST_EPISODE_EDITOR_KEY, null) == null) {
			docManager.set(NETCAST_EPISODE_EDITOR_KEY, this);
		}
	}

	//
	// Methods
	//

	public boolean acceptsObject(Object obj) {
		// The conversions run in order: a netcast becomes its channel and a scroll pane its first
		// child, and a channel counts only while it has a selected episode. Example: a netcast
		// whose channel has no selected episode gives false.
		if (obj instanceof VisualNetcast)
			obj = ((VisualNetcast) obj).getChannel();
		if (obj instanceof VisualScrollPane)
			obj = ((VisualScrollPane) obj).getChildAt(0);
		if (obj instanceof VisualNetcastChannel)
			return ((VisualNetcastChannel) obj).getSelectedEpisode() != null;
		if (obj instanceof VisualNetcastEpisode)
			return true;
		return false;
	}

	public JPanel getPanel() {
		return null;
	}

	public boolean shouldShow() {
		// Every selected object must pass acceptsObject and the selection must not be empty.
		Object[] obj = getSelectionModel().getSelection();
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

	public void setName(String value) {
		set(SetNetcastEpisodeAction.TYPE_NAME, value);
	}

	public void setAuthro(String value) {
		set(SetNetcastEpisodeAction.TYPE_AUTHOR, value);
	}

	public void setCopyright(String value) {
		set(SetNetcastEpisodeAction.TYPE_COPYRIGHT, value);
	}

	public void setDescription(String value) {
		set(SetNetcastEpisodeAction.TYPE_DESCRIPTION, value);
	}

	public void setNetcastLink(String value) {
		set(SetNetcastEpisodeAction.TYPE_NETCASTLINK, value);
	}

	public void setPubdate(String value) {
		set(SetNetcastEpisodeAction.TYPE_PUBDATE, value);
	}

	private void set(int type, String value) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		Object[] objs = selectionModel.getSelection();
		// Only the leading selection is checked, but all selected objects go to the action.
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
			SetNetcastEpisodeAction ta = new SetNetcastEpisodeAction(docEditor,
					objs, type, value, key);
			// add the action to the UndoManager
			docEditor.getActionManager().perform(ta);
		} catch (Exception e) {
		}
	}
}
