/*
 * Lets the user set the name of the selected visual objects through an input dialog, offered from
 * the object menu and from the right-click menu. Both menu items lead to edit, which pre-fills the
 * dialog with the leading selection's name and records the new text as an undoable
 * SetAltTagAction. acceptsObject limits the feature to images, animations, animation members,
 * boxes, groups and shapes.
 */
package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.html.action.SetAltTagAction;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.CustomInputDialog;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class AltTagEditor extends Editor
{
	/**
	 * Read once when the editor is created; updateEditorLocale does not touch these two strings.
	 */
	String ALT_DIALOG_MSG = strings.getString("AltTagEditor.DialogMessage");
	String ALT_DIALOG_TITLE = strings.getString("AltTagEditor.Title");

	JMenuItem editTag;

	DocumentManager docManager;
	SelectionModel selectionModel;


	/**
	 * One listener serves both the object-menu item and the contextual item, so both run edit on
	 * the current selection.
	 */
	ActionListener actionListener =
		new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Object src = e.getSource();
				if(src == editTag || src == nameContextualItem)
					edit();
			}
		};


	public AltTagEditor(SelectionModel selectionModel, DocumentManager docManager)
	{
		super(selectionModel);
		this.docManager = docManager;
		this.selectionModel = selectionModel;

		editTag = makeMenuItem(Editor.strings.getString("AltTagEditor.Title"),  null, true, Editor.strings, "AltTagEditor.Title");

		editTag.addActionListener(actionListener);
	}

	/**
	 * The lead object only supplies the text that pre-fills the dialog; the new value is applied
	 * to every selected object. A null text returns quietly, while a dialog return value of -1 or
	 * 0 raises UserCancelledException to the caller.
	 */
	public void edit()
	{
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		Object[] objs = selectionModel.getSelection();

		if(objs.length < 1)
			return;
		Object lead = selectionModel.getLeadingSelection();
		if(!(lead instanceof VisualMember))
			return;
		String oldValue = ((VisualMember)lead).getName();

		String msg = ALT_DIALOG_MSG;
		String title = ALT_DIALOG_TITLE;

		//confirm with the user
		CustomInputDialog altTagEditorDialog = new CustomInputDialog(docEditor.getRootFrame(), title, msg, oldValue);
		Object newValue = altTagEditorDialog.getText();

		//if cancelled
		if(newValue == null)
			return;
		else if((altTagEditorDialog.getReturnVal() == -1) ||
			(altTagEditorDialog.getReturnVal() == 0))
		{
			throw new UserCancelledException();
		}

		//add an undoable action for the new text
		try
		{
			Long key = new Long(System.currentTimeMillis());
			SetAltTagAction action = new SetAltTagAction(docEditor, objs, newValue.toString(), key);
			docEditor.getActionManager().perform(action);
		}
		catch(Exception e)
		{
		}
	}


	public boolean shouldShow()
	{
		// An empty selection returns false, and a single rejected object hides the item.
		Object[] obj = this.getSelectionModel().getSelection();

		//every object in the selection must be accepted
		for(int i = 0; i < obj.length; i++)
		{
			if(!acceptsObject(obj[i]))
				return false;
		}

		if(obj.length > 0)
			return true;
		return false;
	}

	public boolean acceptsObject(Object obj)
	{
		// Netcast, channel and episode objects are tested first, so they are rejected even if they
		// would also match one of the accepted types below.
		if((obj instanceof VisualNetcast) || (obj instanceof VisualNetcastChannel) || (obj instanceof VisualNetcastEpisode))
			return false;
		else if(obj instanceof VisualImage)
			return true;
		else if(obj instanceof VisualAnimation)
			return true;
		else if(obj instanceof VisualAnimationMember)
			return true;
		else if(obj instanceof VisualBox)
			return true;
		else if(obj instanceof VisualGroup)
			return true;
		else if(obj instanceof VisualShape)
			return true;
		else
			return false;
	}
	public JPanel getPanel()
	{
		return null;
	}

	public void updatePanel()
	{
	}

	public void updateObjectMenu(JMenu objectMenu)
	{
		if(objectMenu.getItemCount() > 0)
     		objectMenu.addSeparator();


		objectMenu.add(editTag);
	}

	/**
	 * Set to the clicked object on each contextual-menu update.
	 */
	Object[] contextualArray = new Object[0];
	JMenuItem nameContextualItem;

	/**
	 * The contextual item is created on first use and then reused. It is added only for accepted
	 * objects, and it is disabled when the clicked component is locked.
	 */
	public void updateContextualMenu(JPopupMenu menu, Object clickedObject, Point2D p)
	{
		contextualArray = new Object[]{clickedObject};

		if(nameContextualItem == null)
		{
			nameContextualItem = makeMenuItem(Editor.strings.getString("AltTagEditor.Title"),  null, true, Editor.strings, "AltTagEditor.Title");
			nameContextualItem.addActionListener(actionListener);
		}

		if(acceptsObject(clickedObject))
		{
			boolean locked = ((VisualComponent)clickedObject).isLocked();
			nameContextualItem.setEnabled(!locked);

			if(menu.getComponentCount() > 0)
				menu.addSeparator();
			menu.add(nameContextualItem);
		}
	}

	public void updateEditorLocale(Locale l)
	{
		((LocalizedMenuItem)editTag).updateLocale(l);
		if(nameContextualItem != null)
			((LocalizedMenuItem)nameContextualItem).updateLocale(l);
	}
}
