/*
 * Enables a single object-menu item that merges the selected shapes through CombineShapesAction on
 * the selected document editor, and silently ignores a LockedException from it. The item is
 * enabled only when every selected object is a shape or a group made only of shapes and none is
 * locked. getPanel returns null and updateObjectMenu adds nothing.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.CombineShapesAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.tree.TreeNode;

public class CombineShapesEditor extends Editor
{
	LocalizedMenuItem menuItem;
	ActionListener actionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				// The selection is read when the item fires, not when updatePanel last ran.
				CombineShapesAction action = new CombineShapesAction(docManager.getSelectedDocumentEditor(), selectionModel.getSelection());
				docManager.getSelectedDocumentEditor().getActionManager().perform(action);
			}
			catch (LockedException ex)
			{
			}
		}
	};

	DocumentManager docManager;
	SelectionModel selectionModel;

	public CombineShapesEditor(SelectionModel model, DocumentManager docManager)
	{
		super(model);
		this.docManager = docManager;
		selectionModel = model;
		menuItem = (LocalizedMenuItem)makeMenuItem(strings.get("CombineShapesEditor.Convert"), null, false, strings, "CombineShapesEditor.Convert");
		menuItem.addActionListener(actionListener);
	}

	public boolean shouldShow()
	{
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	public boolean acceptsObject(Object obj)
	{
		// A group qualifies only when all its children are shapes, so an empty group is accepted;
		// any other object that is not a shape is rejected.
		if (obj instanceof VisualGroup)
		{
			VisualGroup vg = (VisualGroup)obj;
			TreeNode[] children = vg.getChildArray();
			boolean allshapes = true;
			for (int i=0; i<children.length; i++)
			{
				if (!(children[i] instanceof VisualShape))
				{
					allshapes = false;
					break;
				}
			}
			return allshapes;
		}
		else if (obj instanceof VisualShape)
			return true;
		return false;
	}

	public JPanel getPanel()
	{
		return null;
	}

	public void updatePanel()
	{
		Object[] obj = selectionModel.getSelection();
		int ctr = 0;
		boolean enable = true;
		boolean allshapes = false;
		boolean allshapesSelected = true;
		if (obj.length <= 0)
			enable = false;
		for (int a=0; a<obj.length; a++)
		{
			// The first locked component stops the scan and disables the item, even if that
			// component is a shape.
			if (obj[a] instanceof VisualComponent && ((VisualComponent)obj[a]).isLocked())
			{
				enable = false;
				break;
			}

			else if (obj[a] instanceof VisualGroup)
			{
				VisualGroup vg = (VisualGroup)obj[a];
				TreeNode[] children = vg.getChildArray();
				allshapes = true;
				for (int i=0; i<children.length; i++)
				{
					if (!(children[i] instanceof VisualShape))
					{
						allshapes = false;
						break;
					}
				}
				if (!allshapes)
				{
					enable = false;
					break;
				}
			}
			else if (!(obj[a] instanceof VisualShape))
				allshapesSelected = false;
		}

		// For example, a shape plus a group of shapes enables the item, a shape plus a non-shape
		// clears allshapesSelected, and an empty selection is disabled before the loop runs.
		menuItem.setEnabled(allshapesSelected && enable);
	}

	public void updateObjectMenu(JMenu objectMenu)
	{
		// do nothing; we don't have a panel
	}

	public void updateEditorLocale(Locale locale)
	{
		menuItem.updateLocale(locale);
	}
}
