package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor for the selections made in marquee mode.  It registers itself in every document editor
 * of its frame under SELECTION_EDITOR_KEY, where the MarqueeListener tells it whether a selection
 * exists.
 */
public abstract class SelectionEditor extends Editor {

	public static final String SELECTION_EDITOR_KEY = "com.t4l.editor.SelectionEditor";

	ApplicationFrame frame;

	/**
	 * One listener serves both the document manager and the selection model, since either change
	 * can bring a new document editor.
	 */
	ChangeListener registrar = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			register();
		}
	};

	public SelectionEditor(ApplicationFrame frame) {
		super(frame.getSelectionModelDelegate());
		this.frame = frame;
		DocumentManager docManager = frame.getDocumentManager();
		if (docManager != null)
			docManager.addChangeListener(registrar);
		// The frame may make its document manager after its editors, so a change of the selection
		// registers this editor too.
		getSelectionModel().addChangeListener(registrar);
		// Registers at once with the document editor selected now.
		register();
	}

	/** Puts this editor in the selected document editor, if it is not there yet. */
	void register() {
		DocumentEditor docEditor = frame.getDocumentEditor();
		// Comparing first keeps repeated events from setting the key again once this editor is in
		// place.
		if (docEditor != null && docEditor.get(SELECTION_EDITOR_KEY, null) != this)
			docEditor.set(SELECTION_EDITOR_KEY, this);
	}

	/** Tells the editor whether there is a selection in marquee mode. */
	public abstract void setSelectionExists(boolean exists);
}
