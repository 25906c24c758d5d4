/*
 * Lets a selection of animation members be edited and applies animation settings (loop, controls,
 * autoplay) as a SetAnimationOptionsAction through the document's action manager. The editor
 * appears only when every selected leaf object is a non-GIF animation member, and getAnimation
 * picks the member to edit, trying the leading selection first. It listens to the document manager
 * so it can refresh after a SetAnimationOptionsAction.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.visual.action.SetAnimationOptionsAction;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class AnimationMemberEditor extends Editor
{
	DocumentManager docManager;

	/**
	 * Builds the action and runs it through the document's action manager; a LockedException is
	 * caught and the settings stay as they were.
	 */
	static public void setAnimationSettings(DocumentEditor docEditor, boolean newLoop, boolean newShowControls, boolean newAutoplay)
	{
		try
		{
			SetAnimationOptionsAction action = new SetAnimationOptionsAction(docEditor, newLoop, newShowControls, newAutoplay);
			docEditor.getActionManager().perform(action);
		}
		catch(LockedException e)
		{
		}
	}


	public DocumentManager getDocumentManager()
	{
		return docManager;
	}

	public AnimationMemberEditor(SelectionModel selectionModel,  DocumentManager docManager)
	{
		super(selectionModel);

		this.docManager = docManager;

		// Registering here works even though the listener field is declared lower in the class,
		// because field initializers run before the constructor body.
		docManager.addActionListener(actionListener);
	}

	ActionListener actionListener =
		new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(e.getSource() instanceof SetAnimationOptionsAction)
					updatePanel();
			}
		};



	public JPanel getPanel()
	{
		return null;
	}

	public void updatePanel()
	{
	}

	public boolean acceptsObject(Object obj)
	{
		if((obj instanceof VisualAnimationMember) && !(obj instanceof VisualGIFAnimationMember))
			return true;
		return false;
	}

	/**
	 * Checks leaf objects rather than the top-level selection, and needs at least one of them, all
	 * passing acceptsObject.
	 */
	public boolean shouldShow()
	{
		Object[] obj = this.getSelectionModel().getLeafObjects();

		//Don't accept if nothing is selected
		boolean accepts = (obj.length > 0);

		//every object in the selection must be accepted
		for(int i = 0; i < obj.length; i++)
		{
			if(!acceptsObject(obj[i]))
			{
				accepts = false;
				break;
			}
		}

		return accepts;
	}



	/**
	 * Returns the leading selection when it qualifies, otherwise the first qualifying object in
	 * the selection, or null when none does.
	 */
	public VisualAnimationMember getAnimation()
	{
		Object obj = selectionModel.getLeadingSelection();
		if((obj instanceof VisualAnimationMember) && !(obj instanceof VisualGIFAnimationMember))
			return (VisualAnimationMember)obj;

		Object[] objs = selectionModel.getSelection();
		for(int i = 0; i < objs.length; i++)
		{
			if((objs[i] instanceof VisualAnimationMember) && !(objs[i] instanceof VisualGIFAnimationMember))
				return (VisualAnimationMember)objs[i];
		}
		return null;
	}
}
