/*
 * Editor for selections made only of text boxes, including text boxes held in a scroll pane. It
 * adds one Object-menu item and has no panel. Choosing the item builds a ConvertTextToShapeAction
 * for the selected document editor and runs it through that editor's action manager.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ConvertTextToShapeAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class VisualTextBoxEditor extends Editor
{
	JMenuItem convertToShape = new JMenuItem();
	DocumentManager docManager;
	
	/**
	 * Returns false instead of throwing when any step fails, for example when no document editor
	 * is selected and the lookup yields null.
	 */
	public boolean convertToShape()
	{
		try
		{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			ConvertTextToShapeAction action = new ConvertTextToShapeAction(docEditor);
			docEditor.getActionManager().perform(action);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public boolean shouldShow()
	{
		Object[] obj = getSelectionModel().getSelection();
		// An empty selection passes, since the loop never reaches an element that could reject it.
		for (int i=0; i<obj.length; i++)
		{
			if (!acceptsObject(obj[i]))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Adds this editor's menu items to the Object menu.
	 * @param objectMenu
	 */
	public void updateObjectMenu(JMenu objectMenu)
	{
		objectMenu.add(convertToShape);
	}	

	public void updateEditorLocale(Locale l)
	{
		convertToShape.setText(strings.get("TextBoxEditorConvertToShapeMenu"));
	}
	
	/**
	 * only accept text boxes
	 */
	public boolean acceptsObject(Object obj)
	{
		// A scroll pane is judged by its first child, so a text box inside one is accepted.
		if (obj instanceof VisualScrollPane)
		{
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		
		return (obj instanceof VisualTextBox);
	}

	public VisualTextBoxEditor(ApplicationFrame f)
	{
		super(f.getSelectionModelDelegate());
		
		docManager = f.getDocumentManager();
		convertToShape.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				convertToShape();
			}
		});
		
		convertToShape.setText(strings.get("TextBoxEditorConvertToShapeMenu"));
	}

	public VisualTextBoxEditor(ApplicationFrame f, String menuItemName)
	{
		this(f);

		// Replaces the localized text set by the other constructor. A later updateEditorLocale
		// call sets it back to the localized string.
		convertToShape.setText(menuItemName);
	}
	/**
	 * this editor does not get its own panel.
	 */
	public JPanel getPanel()
	{
		return null;
	}
	public void updatePanel()
	{
	}
}
