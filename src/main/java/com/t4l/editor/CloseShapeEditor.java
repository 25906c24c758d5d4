package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.CloseShapeAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Adds an item to the object menu that closes or opens the outline of the selected shape.  The
 * editor registers itself in the selected document editor under "close editor key", where the
 * polygon tool finds it to update it.
 */
public class CloseShapeEditor extends Editor {

	private static final String CLOSE_EDITOR_KEY = "close editor key";

	DocumentManager docManager;
	JCheckBoxMenuItem closedItem = new JCheckBoxMenuItem(strings.get("CloseShapeEditor.ClosedShape"));
	boolean adjusting = false;

	public CloseShapeEditor(SelectionModel model, DocumentManager docManager) {
		super(model);
		this.docManager = docManager;
		closedItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!adjusting) setClosed(closedItem.isSelected());
			}
		});
		docManager.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				register();
			}
		});
		docManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof CloseShapeAction) updatePanel();
			}
		});
		register();
	}

	void register() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor != null && docEditor.get(CLOSE_EDITOR_KEY, null) != this)
			docEditor.set(CLOSE_EDITOR_KEY, this);
	}

	private VisualShape getShape() {
		Object obj = getLeadingSelection();
		return (obj instanceof VisualShape) ? (VisualShape)obj : null;
	}

	/** Closes (or opens) the outline of the selected shape. */
	public void setClosed(boolean b) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		VisualShape shape = getShape();
		if (docEditor == null || shape == null) return;
		try {
			docEditor.getActionManager().perform(new CloseShapeAction(docEditor, shape, b));
		} catch (LockedException e) {
		}
	}

	public boolean acceptsObject(Object obj) {
		return obj instanceof VisualShape && ((VisualShape)obj).getPathCount() > 0;
	}

	public boolean shouldShow() {
		return acceptsObject(getLeadingSelection());
	}

	public JPanel getPanel() {
		return null;
	}

	public void updateObjectMenu(JMenu menu) {
		if (!shouldShow()) return;
		if (menu.getItemCount() > 0) menu.addSeparator();
		menu.add(closedItem);
	}

	public void updatePanel() {
		VisualShape shape = getShape();
		adjusting = true;
		closedItem.setEnabled(shape != null && !shape.isLocked() && !shape.isLine());
		closedItem.setSelected(shape != null && shape.getPathCount() > 0 && shape.isPathClosed(0));
		adjusting = false;
	}

	public void updateEditorLocale(Locale l) {
		closedItem.setText(strings.get("CloseShapeEditor.ClosedShape"));
	}
}
