/*
 * Offers Clip and Unclip items in the object menu for visual members. Clip needs exactly two
 * selected objects, which it sorts through their canvas so that the lower one becomes the clipped
 * member and the upper one, a shape, becomes the clip. Both operations go through SetClipAction on
 * the selected document editor. updatePanel enables each item from the current selection and lock
 * states, and getPanel returns null.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.MessageDialog;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.SetClipAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.tree.TreeNode;

public class ClippingEditor extends Editor
{
	/**
	 * The labels come from strings keys, and updateEditorLocale refreshes them.
	 */
	LocalizedMenuItem clipItem = (LocalizedMenuItem)makeMenuItem(strings.get("ClippingEditor.Clip"), null, strings, "ClippingEditor.Clip");
	LocalizedMenuItem unclipItem = (LocalizedMenuItem)makeMenuItem(strings.get("ClippingEditor.Unclip"), null, strings, "ClippingEditor.Unclip");
	SelectionModel model;
	DocumentManager docManager;


	public ClippingEditor(SelectionModel model, DocumentManager docManager)
	{
		super(model);
		this.model = model;
		this.docManager = docManager;
		ActionListener menuListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Object src = e.getSource();
				if (src == clipItem)
					ClippingEditor.this.clip();
				else if (src == unclipItem)
					ClippingEditor.this.unclip();
			}
		};
		clipItem.addActionListener(menuListener);
		unclipItem.addActionListener(menuListener);
	}

	public void clip()
	{
		Object[] s = model.getSelection();
		VisualCanvas canvas = getCanvas(s);
		// The canvas comes from the first VisualComponent in the selection, and its sortChildren
		// order decides which object is the member at index 0 and which is the clip at index 1.
		TreeNode[] n = canvas.sortChildren(s);
		if (n.length != 2)
		{
			JFrame frame = docManager.getRootFrame();
			MessageDialog.showErrorDialog(frame, "One object and one shape must be selected to make a clipping.");
		}
		else if (!(n[1] instanceof VisualShape))
		{
			JFrame frame = docManager.getRootFrame();
			MessageDialog.showErrorDialog(frame, "The topmost selected object must be a shape to make a clipping.");
		}
		else
		{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			try
			{
				// A LockedException from the action is printed and never shown to the user.
				SetClipAction action = new SetClipAction(docEditor, (VisualMember)n[0], (VisualShape)n[1]);
				docEditor.getActionManager().perform(action);
			}
			catch (LockedException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public static VisualCanvas getCanvas(Object[] obj)
	{
		// Assumes all objects are in the same canvas
		for (int i=0; i<obj.length; i++)
		{
			Object item = obj[i];
			if (item instanceof VisualComponent)
				return ((VisualComponent)item).getCanvas();
		}
		// Returns null when no element is a VisualComponent.
		return null;
	}

	public void unclip()
	{
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		try
		{
			// Unclip passes the document editor's whole selection rather than this editor's model.
			SetClipAction action = new SetClipAction(docEditor, docEditor.getSelectionModel().getSelection(), true);
			docEditor.getActionManager().perform(action);
		}
		catch (LockedException ex)
		{
			ex.printStackTrace();
		}
	}

	public boolean shouldShow()
	{
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	public boolean acceptsObject(Object obj)
	{
		return obj instanceof VisualMember;
	}

	public JPanel getPanel()
	{
		return null;
	}

	private VisualCanvas getCanvas()
	{
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof VisualComponent)
			return ((VisualComponent)obj).getCanvas();
		return null;
	}

	public void updatePanel()
	{
		Object[] selection = selectionModel.getSelection();
		VisualCanvas vc = getCanvas();
		if (vc == null)
			return;
		// This uses the same bottom-to-top order as clip, so index 1 is the upper object.
		selection = vc.sortChildren(selection);
		boolean canClip = false;
		if (selection.length == 2)
		{
			VisualCanvas canvas = getCanvas(selection);
			if (canvas != null)
			{
				canvas.sortChildren(selection);
				canClip = true;
				// check if there's a shape on top
				if (!(selection[1] instanceof VisualShape))
					canClip = false;
				else
					canClip = !((VisualShape)selection[1]).isLocked();

				// see if the bottom object is locked or already clipped
				if (!(selection[0] instanceof VisualMember))
					canClip = false;
				else if (((VisualMember)selection[0]).getClipping() != null)
					canClip = false;
				else
					canClip = canClip && !((VisualMember)selection[0]).isLocked();
			}
		}
		// For example, an unlocked member without a clip under an unlocked shape enables Clip,
		// while a locked shape, a non-shape on top, or a member that already has a clip disables
		// it.
		this.clipItem.setEnabled(canClip);
		boolean canUnclip = false;
		// The last clipped member in sorted order decides: with a clipped unlocked member followed
		// by a clipped locked one, Unclip ends up disabled.
		for (int i=0; i<selection.length; i++)
		{
			if (selection[i] instanceof VisualMember && ((VisualMember)selection[i]).getClipping() != null)
				canUnclip = !((VisualMember)selection[i]).isLocked();
		}
		this.unclipItem.setEnabled(canUnclip);
	}

	public void updateObjectMenu(JMenu menu)
	{
		// Both items are added whenever this runs, regardless of shouldShow, and updatePanel sets
		// whether they are enabled.
		if (menu.getItemCount() > 0)
			menu.addSeparator();
		menu.add(clipItem);
		menu.add(unclipItem);
	}

	public void updateEditorLocale(Locale locale)
	{
		clipItem.updateLocale(locale);
		unclipItem.updateLocale(locale);
	}
}
