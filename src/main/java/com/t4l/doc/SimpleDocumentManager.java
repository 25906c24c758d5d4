package com.t4l.doc;

import com.t4l.action.Action;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps the open documents of one window, at most a fixed number of them, and which one is
 * selected. The actions of every document are passed on to this manager's action listeners.
 */
public class SimpleDocumentManager implements DocumentManager {

	private static final String BUNDLE_NAME = "com.t4l.doc.resources.messages"; //$NON-NLS-1$
	static Strings strings = Strings.getStrings(BUNDLE_NAME);

	JFrame rootFrame;
	int documentLimit;
	Vector docEditors = new Vector();
	DocumentEditor selected = null;
	Hashtable properties = new Hashtable();
	Vector changeListeners = new Vector();
	Vector actionListeners = new Vector();

	/** Hands on the actions of the documents that are still open here, and those that name none. */
	ActionListener actionForwarder = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			// The forwarder stays on a document's action manager after removeDocumentEditor, so
			// actions of documents no longer here are dropped at this point.
			if (src instanceof Action && ((Action) src).getDocumentEditor() != null && !docEditors.contains(((Action) src).getDocumentEditor()))
				return;
			// The listeners are copied first so one may add listeners during the call. One that
			// throws is printed, and the rest still run.
			ActionListener[] l = (ActionListener[]) actionListeners.toArray(new ActionListener[actionListeners.size()]);
			for (int i = 0; i < l.length; i++) {
				try {
					l[i].actionPerformed(e);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	};

	public SimpleDocumentManager(JFrame rootFrame, int documentLimit) {
		this.rootFrame = rootFrame;
		this.documentLimit = documentLimit;
	}

	public JFrame getRootFrame() {
		return rootFrame;
	}

	public int getDocumentLimit() {
		return documentLimit;
	}

	/** Tells the user that no more documents can be opened. */
	public void documentLimitExceeded() {
		MessageDialog.showErrorDialog(rootFrame, strings.get("SimpleDocumentManager.DocumentLimitExceeded", Integer.toString(documentLimit)));
	}

	/**
	 * Adds an open document. At the limit the document is refused, the user is told, and false
	 * is returned; a document already here is refused too.
	 */
	public boolean addDocumentEditor(DocumentEditor docEditor) {
		// Null and duplicate documents are refused silently, without the limit message.
		if (docEditor == null || docEditors.contains(docEditor))
			return false;
		// With a limit of 0 or less, every document is refused.
		if (docEditors.size() >= documentLimit) {
			documentLimitExceeded();
			return false;
		}
		docEditors.add(docEditor);
		if (docEditor.getActionManager() != null)
			docEditor.getActionManager().addActionListener(actionForwarder);
		// The added document is not selected.
		fireChangeListeners();
		return true;
	}

	/**
	 * Removes a closed document. If it was selected, the document that took its place (or else
	 * the one before it) is selected.
	 */
	public boolean removeDocumentEditor(DocumentEditor docEditor) {
		int i = docEditors.indexOf(docEditor);
		if (i == -1)
			return false;
		docEditors.remove(i);
		// Removing a document that is not selected keeps the selection.
		if (selected == docEditor) {
			if (docEditors.size() == 0) {
				selected = null;
			} else {
				// For example, removing a selected c at index 2 of [a, b, c, d] selects d.
				// Removing a selected d at index 3 selects c.
				selected = (DocumentEditor) docEditors.get(Math.min(i, docEditors.size() - 1));
			}
		}
		fireChangeListeners();
		return true;
	}

	public int getDocumentEditorCount() {
		return docEditors.size();
	}

	public DocumentEditor getDocumentEditor(int index) {
		return (DocumentEditor) docEditors.get(index);
	}

	public DocumentEditor getSelectedDocumentEditor() {
		return selected;
	}

	public int getSelectedDocumentEditorIndex() {
		// Returns -1 when selected is null, since null is never stored in the list.
		return docEditors.indexOf(selected);
	}

	/** Only a document that is open here can be selected. */
	public boolean setSelectedDocumentEditor(DocumentEditor docEditor) {
		// Null is refused, so only removing documents clears the selection.
		if (docEditor == selected || !docEditors.contains(docEditor))
			return false;
		selected = docEditor;
		fireChangeListeners();
		return true;
	}

	public void addChangeListener(ChangeListener l) {
		if (!changeListeners.contains(l))
			changeListeners.add(l);
	}

	protected void fireChangeListeners() {
		ChangeListener[] l = (ChangeListener[]) changeListeners.toArray(new ChangeListener[changeListeners.size()]);
		for (int i = 0; i < l.length; i++) {
			try {
				l[i].stateChanged(new ChangeEvent(this));
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public void addActionListener(ActionListener l) {
		if (!actionListeners.contains(l))
			actionListeners.add(l);
	}

	public Object get(Object key, Object defaultVal) {
		Object obj = properties.get(key);
		if (obj == null)
			return defaultVal;
		return obj;
	}

	/** A null value removes the key; returns true if the stored value changed. */
	public boolean set(Object key, Object val) {
		Object old = (val == null) ? properties.remove(key) : properties.put(key, val);
		// The same object, or null for an absent key on removal, counts as no change. Equal but
		// distinct values count as unchanged too.
		if (old == val)
			return false;
		return old == null || !old.equals(val);
	}
}
