package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.FlattenToImageAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * This is an editor for converting objects to images.
 */
public class ImageConverterEditor extends Editor
{
	/** This is the <code>Object</code> menu item for image conversion. */
	LocalizedMenuItem menuItem;

	/**
	 * This stores the actual <code>ActionListener</code> for this editor.
	 */
	ActionListener actionListener = new ActionListener() {
		// The flatten action is built from the current selection at click time, not at
		// construction.
		public void actionPerformed(ActionEvent e) {
			try {
				FlattenToImageAction action =
					new FlattenToImageAction(
						docManager.getSelectedDocumentEditor(),
						selectionModel.getSelection());

				// A LockedException is swallowed so a locked document leaves the click with no
				// effect.
				docManager.getSelectedDocumentEditor().getActionManager().perform(action);
			} catch (LockedException le) {
			}
		}
	};

	/** This is the document manager associated with this editor. */
	DocumentManager docManager;

	/** This is the selection associated with this editor. */
	SelectionModel selectionModel;

	/**
	 * Creates a new <code>ImageConverterEditor</code>.
	 * 
	 * @param model
	 *            The selection model for the editor.
	 * @param docManager
	 *            The document manager for the editor.
	 */
	public ImageConverterEditor(SelectionModel model, DocumentManager docManager) {
		super(model);

		this.docManager = docManager;
		// Kept in a field so the listener and updatePanel can read the selection.
		selectionModel = model;

		menuItem = new LocalizedMenuItem(Editor.strings, "ImageConverterEditor.Menu");
		menuItem.addActionListener(actionListener);
	}

	/**
	 * This is the method that decides if the editor should be displayed .
	 * 
	 * @return <code>true</code> if this is a <code>VisualMember</code>.
	 */
	public boolean shouldShow() {
		Object obj = getLeadingSelection();

		return acceptsObject(obj);
	}

	/**
	 * @see com.t4l.editor.Editor#acceptsObject(java.lang.Object)
	 */
	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualMember)
			return true;

		return false;
	}

	/**
	 * Returns null - the image converter panel does not have a global panel.
	 * 
	 * @return null
	 */
	public JPanel getPanel() {
		return null;
	}

	/**
	 * Enables the menu item unless nothing convertible is selected, the
	 * selection is a single image, or any selected component is locked.
	 */
	public void updatePanel() {
		// Non-members are nulled in the array returned by getSelection, so this relies on that
		// array being a copy.
		Object[] obj = selectionModel.getSelection();

		int ctr = 0;
		boolean allImages = true;
		boolean anyLocked = false;

		for (int a = 0; a < obj.length; a++) {
			if ((obj[a] instanceof VisualComponent)
				&& ((VisualComponent) obj[a]).isLocked())
				anyLocked = true;

			if (obj[a] instanceof VisualMember) {
				ctr++;

				if (!(obj[a] instanceof VisualImage))
					allImages = false;
			} else
				obj[a] = null;
		}

		// Disabled for an empty selection or a locked component, and for a single image, which has
		// nothing to flatten. Two images, or one image plus a shape, stay enabled.
		if (((ctr == 1) && allImages) || (ctr == 0) || anyLocked)
			menuItem.setEnabled(false);
		else
			menuItem.setEnabled(true);
	}

	/**
	 * The <code>ImageConverterEditor</code> adds a menu item to the
	 * <code>Object</code> menu.
	 * 
	 * @param objectMenu
	 *            The menu to which the image conversion item should be
	 *            attached.
	 */
	public void updateObjectMenu(JMenu objectMenu) {
		// A separator goes in only when the Object menu already has items, so the menu never
		// starts with one.
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();

		objectMenu.add(menuItem);
	}

	/**
	 * Updates the editor's locale.
	 * 
	 * @param l the <code>Locale</code> to which the editor should switch.
	 */
	public void updateEditorLocale(Locale l) {
		menuItem.updateLocale(l);
	}
}
