package com.t4l.editor;

import com.t4l.action.AddAction;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Provides an editor for the handles that control member transformations. This is a superclass that can be extended.
 */
public abstract class HandleEditor extends Editor
{
	/** This is the key entry under which the HandleEditor gets stored. */
	public final static String HANDLE_EDITOR_KEY = "handle editor ptr";

	/** This is the repaint handler for transform events. */
	Repaintable repaintable;

	/** This is the manager of the documents being edited. */
	DocumentManager docManager;

	/** This is the menu option for the editor. */
	LocalizedMenu menu = new LocalizedMenu(Editor.strings, "HandleEditor");

	/** This is the menu item for turning off handles. */
	JRadioButtonMenuItem offItem = new JRadioButtonMenuItem(Editor.strings.get("HandleEditor.Off"));

	/** This is the menu item for turning on scale handles. */
	JRadioButtonMenuItem scaleItem = new JRadioButtonMenuItem(Editor.strings.get("HandleEditor.Scale"));

	/** This is the menu item for turning on rotate handles. */
	JRadioButtonMenuItem rotateItem = new JRadioButtonMenuItem(Editor.strings.get("HandleEditor.Rotate"));

	/** This is the menu item for turning on skew handles. */
	JRadioButtonMenuItem skewItem = new JRadioButtonMenuItem(Editor.strings.get("HandleEditor.Skew"));

	/** This is the menu item for turning on perspective handles. */
	JRadioButtonMenuItem perspectiveItem =
		new JRadioButtonMenuItem(Editor.strings.get("HandleEditor.Perspective"));

	/** This is the menu item for turning on warp handles. */
	JRadioButtonMenuItem warpItem = new JRadioButtonMenuItem(Editor.strings.get("HandleEditor.Warp"));

	/** Stores a reference to the action listener for menu actions. */
	ActionListener menuActionListener = new ActionListener() {
		// Handles menu picks from the off, scale, rotate, skew, perspective and warp items.
		public void actionPerformed(ActionEvent e) {
			boolean repaint = false;

			Object src = e.getSource();

			// Turning handles off always repaints, since hiding the controls changes what is drawn
			// whatever the current mode.
			if (src == offItem) {
				getTransforms().setVisible(false);

				repaint = true;
			} else if (src == scaleItem) {
				getTransforms().setVisible(true);

				// setMode reports whether the mode changed, so choosing the mode already active
				// skips the repaint.
				repaint =
					getTransforms().setMode(VisualTransformControls.MODE_SCALING);
			} else if (src == rotateItem) {
				getTransforms().setVisible(true);

				repaint =
					getTransforms().setMode(VisualTransformControls.MODE_ROTATING);
			} else if (src == skewItem) {
				getTransforms().setVisible(true);

				repaint =
					getTransforms().setMode(VisualTransformControls.MODE_SHEARING);
			} else if (src == perspectiveItem) {
				getTransforms().setVisible(true);

				repaint =
					getTransforms().setMode(VisualTransformControls.MODE_PERSPECTIVE);
			} else if (src == warpItem) {
				getTransforms().setVisible(true);

				repaint =
					getTransforms().setMode(VisualTransformControls.MODE_WARPING);
			}

			// The cast assumes every source is a menu button, which holds because this listener is
			// only registered on the six radio items.
			AbstractButton b = (AbstractButton) src;

			// The items are not in a ButtonGroup, so exclusivity is kept by hand: every item
			// except the one just clicked is cleared.
			if (offItem != b)
				offItem.setSelected(false);

			if (scaleItem != b)
				scaleItem.setSelected(false);

			if (rotateItem != b)
				rotateItem.setSelected(false);

			if (skewItem != b)
				skewItem.setSelected(false);

			// Repaints only the current selection of the active document rather than the whole
			// window.
			if (repaint)
				repaintable.repaint(
					docManager
						.getSelectedDocumentEditor()
						.getSelectionModel()
						.getSelection());

			// Re-syncs the radio items with the controls' real state, which also restores the
			// right item if the chosen mode was not applied.
			updatePanel();
		}
	};

	/**
	 * Gets the menu for this editor.
	 * 
	 * @return A menu.
	 */
	public JMenu getMenu() {
		return menu;
	}

	/**
	 * Determines if perspective is supported by the handle editor.
	 * 
	 * @return True if it is supported, false if it is not.
	 */
	public abstract boolean isPerspectiveSupported();

	/**
	 * Determines if warp is supported by the handle editor.
	 * 
	 * @return True if it is supported, false otherwise.
	 */
	public abstract boolean isWarpSupported();

	/**
	 * Creates a new HandleEditor.
	 * 
	 * @param selectionModel
	 *            The selection to be active for this editor.
	 * @param docManager
	 *            The manager of the documents being edited.
	 * @param repaintable
	 *            The repaint callback for the window displaying the document.
	 */
	public HandleEditor(SelectionModel selectionModel, DocumentManager docManager, Repaintable repaintable) {
		// The menu is built in the constructor, so the abstract support checks run before any
		// subclass field initialisers; overrides must not depend on subclass fields.
		super(selectionModel);

		menu.add(scaleItem);
		menu.add(rotateItem);
		menu.add(skewItem);

		// Perspective and warp appear only when the subclass supports them, but their listeners
		// are added either way.
		if (isPerspectiveSupported())
			menu.add(perspectiveItem);

		if (isWarpSupported())
			menu.add(warpItem);

		menu.addSeparator();
		menu.add(offItem);

		this.docManager = docManager;
		this.repaintable = repaintable;

		// Adding an object through an AddAction tells the subclass to reset its handle state.
		docManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof AddAction)
					HandleEditor.this.resetForNewObject();
			}
		});

		// Registers this editor with the document manager so other code can look it up under
		// HANDLE_EDITOR_KEY.
		docManager.set(HandleEditor.HANDLE_EDITOR_KEY, this);

		offItem.addActionListener(menuActionListener);
		scaleItem.addActionListener(menuActionListener);
		rotateItem.addActionListener(menuActionListener);
		skewItem.addActionListener(menuActionListener);
		warpItem.addActionListener(menuActionListener);
		perspectiveItem.addActionListener(menuActionListener);

		// Sets the initial enabled state and checked item before the menu is first shown.
		updatePanel();
	}

	/**
	 * Called when a new object has been added to the document.
	 */
	public abstract void resetForNewObject();

	/**
	 * Updates the editor panel.
	 */
	public void updatePanel() {
		// May be null when no document editor is selected, in which case the menu is disabled
		// below.
		VisualTransformControls vtc = getTransforms();
		Object[] s = selectionModel.getSelection();

		boolean shouldShow = false;

		// One VisualMember anywhere in the selection is enough to enable the menu, unlike
		// shouldShow, which looks only at the leading selection.
		for (int a = 0; a < s.length; a++)
			if (s[a] instanceof VisualMember)
				shouldShow = true;

		if ((vtc != null) && (shouldShow)) {
			menu.setEnabled(true);

			// Inactive controls count as off whatever mode they last held.
			if (!vtc.isActive()) {
				offItem.setSelected(true);
				scaleItem.setSelected(false);
				rotateItem.setSelected(false);
				skewItem.setSelected(false);
				warpItem.setSelected(false);
				perspectiveItem.setSelected(false);
			} else if (vtc.getMode() == VisualTransformControls.MODE_SCALING) {
				offItem.setSelected(false);
				scaleItem.setSelected(true);
				rotateItem.setSelected(false);
				skewItem.setSelected(false);
				warpItem.setSelected(false);
				perspectiveItem.setSelected(false);
			} else if (vtc.getMode() == VisualTransformControls.MODE_ROTATING) {
				offItem.setSelected(false);
				scaleItem.setSelected(false);
				rotateItem.setSelected(true);
				skewItem.setSelected(false);
				warpItem.setSelected(false);
				perspectiveItem.setSelected(false);
			} else if (vtc.getMode() == VisualTransformControls.MODE_SHEARING) {
				offItem.setSelected(false);
				scaleItem.setSelected(false);
				rotateItem.setSelected(false);
				skewItem.setSelected(true);
				warpItem.setSelected(false);
				perspectiveItem.setSelected(false);
			} else if (vtc.getMode() == VisualTransformControls.MODE_PERSPECTIVE) {
				offItem.setSelected(false);
				scaleItem.setSelected(false);
				rotateItem.setSelected(false);
				skewItem.setSelected(false);
				warpItem.setSelected(false);
				perspectiveItem.setSelected(true);
			} else if (vtc.getMode() == VisualTransformControls.MODE_WARPING) {
				offItem.setSelected(false);
				scaleItem.setSelected(false);
				rotateItem.setSelected(false);
				skewItem.setSelected(false);
				warpItem.setSelected(true);
				perspectiveItem.setSelected(false);
			}
		} else {
			// If the mode matches none of the branches above the checked items are left unchanged.
			menu.setEnabled(false);
		}
	}

	public boolean shouldShow() {
		Object obj = getLeadingSelection();

		return acceptsObject(obj);
	}

	/**
	 * @see com.t4l.editor.Editor#acceptsObject(java.lang.Object)
	 */
	public boolean acceptsObject(Object obj) {
		return obj instanceof VisualMember;
	}

	/**
	 * The controls are kept per document under a fixed key, so switching documents switches the
	 * controls this editor drives.
	 */
	public VisualTransformControls getTransforms() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

		if (docEditor != null)
			return (VisualTransformControls) docEditor.get(
				"visualTransformControls",
				null);

		return null;
	}

	/**
	 * The item texts are set again from the shared string table so they follow a locale change.
	 */
	public void updateEditorLocale(Locale l) {
		menu.updateLocale(l);

		offItem.setText(Editor.strings.get("HandleEditor.Off"));
		scaleItem.setText(Editor.strings.get("HandleEditor.Scale"));
		rotateItem.setText(Editor.strings.get("HandleEditor.Rotate"));
		skewItem.setText(Editor.strings.get("HandleEditor.Skew"));
		perspectiveItem.setText(Editor.strings.get("HandleEditor.Perspective"));
		warpItem.setText(Editor.strings.get("HandleEditor.Warp"));
	}
}
