package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.html.Links;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Paint;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/** <i>Concatenatable with sequential SetLinkAction's with the same key.</i>

	This class is intended for components that are selected. When you create an object of this class
	without passing the objects, it will automatically grab the list of selected objects.
*/

public class SetLinkAction extends Action
{
	/**
		Given an array that may or may not contain VisualComponent's, return only the VisualComponent's
	*/
	
	public static VisualComponent[]	isolateVisualComponents(Object[] objects)
	{
		// Counts first so the result array is sized exactly; an empty or all-non-visual input
		// gives a zero-length array.
		int		count = 0;
		
		for(int i = 0; i < objects.length; i++)
			if (objects[i] instanceof VisualComponent)
				count++;
				
		VisualComponent[]	result = new VisualComponent[count];
		
		count = 0;
		
		for(int i = 0; i < objects.length; i++)
			if (objects[i] instanceof VisualComponent)
				result[count++] = (VisualComponent) objects[i];
		
		return result;
	}
	
	/**
	 * Two actions merge only when both keys are non-null and equal; a null key never merges.
	 */
	Object eventKey;
	
	Hashtable		originals;			// Old links by ID, or a File with the saved state for text boxes
	HashMap			originalSelections; // Selections (int[]) of text boxes by ID
	/**
	 * Kept as passed; null means remove the link.
	 */
	Object 			newLink;
	/**
	 * Null leaves the link color as the text box chooses.
	 */
	Paint			linkColor = null;
	/**
	 * Null counts as true when the underline is worked out in commitLink.
	 */
	Boolean			linkUnderline = null;
	
	/**
		@param 	link 	This will be either a VisualComponent or a Number or a String or a URL or a File. 
						Or LINK_BACK, LINK_FORWARD, LINK_NEXT, LINK_PREVIOUS, LINK_FIRST, or LINK_LAST.
	*/
	
	public SetLinkAction(DocumentEditor editor, Object link, Object eventKey) throws LockedException
	{
		this(editor,link,eventKey,null,null);
	}
	
	public SetLinkAction(DocumentEditor editor, Object link, Object eventKey, Paint linkColor, Boolean linkUnderline) throws LockedException
	{
		// Takes only the VisualComponents among the selected leaf objects.
		this(editor,isolateVisualComponents(editor.getSelectionModel().getLeafObjects()),link,eventKey,linkColor,linkUnderline);
	}
	
	public SetLinkAction(DocumentEditor editor, Object[] objects, Object link, Object eventKey, Paint linkColor, Boolean linkUnderline) throws LockedException
	{
		super(editor,objects);
		
		// The generic type constants are refused because setLink works out the type from the class
		// of the object, so a bare constant would be stored as a URL.
		if (link != null)
		{
			if (link.equals(Links.LINK_ANOTHERPAGE))
				throw new IllegalArgumentException(
					"Instead of passing the LINK_ANOTHERPAGE constant, simply pass the object that should be linked to.");
			
			if (link.equals(Links.LINK_FILE))
				throw new IllegalArgumentException(
					"Instead of passing the LINK_FILE constant, simply pass the file that should be linked to.");
			
			if (link.equals(Links.LINK_URL))
				throw new IllegalArgumentException(
					"Instead of passing the LINK_URL constant, simply pass the url (as a URL or as a String) that should be linked to.");
			
			if (link.equals(Links.LINK_MAILTO))
				throw new IllegalArgumentException(
					"Instead of passing the LINK_MAILTO constant, simply pass the email address (as a URL or as a String) that should be linked to.");
		}
		
		this.newLink = link;
		this.eventKey = eventKey;
		
		if (linkColor != null)
			this.linkColor = linkColor;
		
		if (linkUnderline != null)
			this.linkUnderline = linkUnderline;
	}
	
	public Object[]	getChangedObjects(boolean throwExceptionIfMissing)
	{
		// The return array is typed VisualComponent[], so every element of the set must be one;
		// callers cast them further to VisualMember.
		Object[]	changedObjects = super.getChangedObjects(throwExceptionIfMissing);
				
		// 	Whenever we're asked for changed objects, we want to change the object in the hierarchy that can have a link.
		//	We know a VisualMember can have a link, so if the VisualMember's parent is that of a button, we'll change that instead. 
		// 	Same with a textbox. If this VisualMember is a scrollpane that has only one visualTextBox in the scrollpane,
		//	we'll change the VisualTextBox instead.
		
		Set 	changedObjectSet = new HashSet(Arrays.asList(changedObjects));
		
		for(int i = 0; i < changedObjects.length; i++)
		{
			if (changedObjects[i] instanceof VisualMember)
			{
				VisualMember	vm = (VisualMember) changedObjects[i];
				
				VisualGroup		group = vm.getParentGroup(vm);
				
				// A member inside a button group has its link stored on the group, so the group
				// replaces it. Two members of the same button collapse to one entry through the
				// set.
				if (group != null && group.isButton())
				{
					changedObjectSet.remove(vm);
					changedObjectSet.add(group);
				}
				else if (vm instanceof VisualScrollPane && vm.getChildCount() == 1 && vm.getChildAt(0) instanceof VisualTextBox)
				{
					changedObjectSet.remove(vm);
					changedObjectSet.add(vm.getChildAt(0));
				}
			}
		}
		
		return changedObjectSet.toArray(new VisualComponent[changedObjectSet.size()]);
	}
	
	protected void doWork() throws Exception
	{
		// The selection is put back as it was, so setting a link never changes what is selected.
		setSelectionAfterAction(getSelectionBeforeAction());
		
		Object[] objects = getChangedObjects();
		
		// Originals are captured only on the first run. A redo, or a later action that took over
		// these maps in concatenateAfter, keeps the state from before the first change so undo can
		// return to it.
		if (originals == null)
		{
			originals = new Hashtable();	// Old links by ID, or a File with the saved state for text boxes
			originalSelections = new HashMap();  // Selection begin & end of text boxes by ID
			
			for(int i = 0; i < objects.length; i++)
			{
				VisualMember member = (VisualMember) objects[i];
				
				if (member instanceof VisualTextBox)
				{
					VisualTextBox vtb = (VisualTextBox) member;
					
					// textboxes save their whole state for undo, and remember their selection state.
					
					File file = writeObject(member);
					// A text box keeps its link on runs of text, so its whole state is written to
					// a file and undo puts it back from there.
					originals.put(new Long(member.getID()), file);
					originalSelections.put(new Long(member.getID()),((VisualTextBox) member).getSelection());
				}
				else
				{
					// Null type means no link; no entry is stored, so undo reads null and clears
					// the link.
					String type = member.getLinkType();
					
					Object oldLink;
					
					if (type == null)
						oldLink = null;
					else
					if ( 
						type.equals(Links.LINK_ANOTHERPAGE) 
						||
						type.equals(Links.LINK_FILE) 
						|| 
						type.equals(Links.LINK_MAILTO)
						||
						type.equals(Links.LINK_URL))
					{
						// Target links keep the linked object, and setLink works out the type
						// again from its class.
						oldLink = member.getLink();
					}
					else if (
						type.equals(Links.LINK_BACK) 
						||
						type.equals(Links.LINK_FIRST) 
						||
						type.equals(Links.LINK_FORWARD) 
						||
						type.equals(Links.LINK_LAST)
						||
						type.equals(Links.LINK_NEXT) 
						||
						type.equals(Links.LINK_PREVIOUS))
					{
						// Navigation links have no target, so the type constant itself is stored
						// and setLink sees it again as a navigation link.
						oldLink = type;
					}
					else
						throw new RuntimeException(new StringBuffer("Unsupported link type \"").append(type).append("\".").toString());
					
					if (oldLink != null)
						originals.put(new Long(member.getID()), oldLink);
				}
			}
		}
		
		for(int i = 0; i < objects.length; i++)
		{
			VisualMember member = (VisualMember) objects[i];
			if (member instanceof VisualTextBox)
			{
				VisualTextBox vtb = (VisualTextBox) member;
				
				// Restore the original selection before applying the link.
				
				int[] oldSelection = (int[]) originalSelections.get(new Long(member.getID()));
					
				// The link goes on the selected range of text, so the selection from the first run
				// is put back first; otherwise a redo would link whatever happens to be selected
				// at that moment.
				if (oldSelection != null)
				{
					vtb.setSelection(oldSelection[0],oldSelection[1]);
				}
			}
			
			setLink(member,newLink);
		}
	}
	
	/**
	 * The link type follows from the object. Navigation constants are kept as they are; a Number
	 * or VisualComponent means another page; a String with "@" means mailto; a File means a file;
	 * anything else, including any other String, means a URL.
	 */
	public void setLink(VisualComponent target, Object newLink)
	{
		if (newLink == null)
		{
			// Text boxes clear with empty strings, while other components take null.
			if (target instanceof VisualTextBox)
				commitLink(target,"","");
			else
				commitLink(target,null,null);
		}
		else
		if (newLink.equals(Links.LINK_BACK) ||
			newLink.equals(Links.LINK_FIRST) ||
			newLink.equals(Links.LINK_FORWARD) ||
			newLink.equals(Links.LINK_LAST) ||
			newLink.equals(Links.LINK_NEXT) ||
			newLink.equals(Links.LINK_PREVIOUS))
			commitLink(target,(String) newLink,null);
		else
		if (newLink instanceof Number || newLink instanceof VisualComponent)
			commitLink(target,Links.LINK_ANOTHERPAGE,newLink);
		else
		if (newLink instanceof String && ((String) newLink).indexOf("@") != -1)
			commitLink(target,Links.LINK_MAILTO,newLink);
		else
		if (newLink instanceof File)
			commitLink(target,Links.LINK_FILE,newLink);
		else
			commitLink(target,Links.LINK_URL,newLink);
	}
	
	private void commitLink(VisualComponent target, String linkType, Object newLink)
	{
		if (target == null)
			return;
		
		// Only the first child is checked here, unlike getChangedObjects, which also needs exactly
		// one child.
		if (target instanceof VisualScrollPane)
		{
			// a scrollpane whose first child is a VisualTextBox: change the VisualTextBox itself.
			
			if (((VisualScrollPane) target).getChildAt(0) instanceof VisualTextBox)
				target = (VisualComponent) ((VisualScrollPane) target).getChildAt(0);
		}
		
		boolean init = linkUnderline != null?linkUnderline.booleanValue():true;
		
		// Underline only when some link is being set. For example, a cleared text box passes ""
		// and "", so underline is false even when linkUnderline is true.
		boolean underline = init && ((newLink != null && !newLink.equals("")) || (linkType != null && !linkType.equals("")));
	
		// making textboxes all linked if required
		
		if (target instanceof VisualTextBox)
		{
			VisualTextBox vtb = (VisualTextBox) target;
			
			vtb.setLinkType(linkType,linkColor,Boolean.valueOf(underline));
			
			// Navigation links carry no target, so only the type is set on the text box.
			if (!Links.isNavigationLinkType(linkType))
			{
				vtb.setLink(newLink,linkColor,Boolean.valueOf(underline),true);
			}
		}
		else
		{
			target.setLinkType(linkType);
			target.setLink(newLink);
		}			
	}	
	
	protected void undoWork() throws Exception
	{
		Object[] objects = getChangedObjects();
		
		for(int i = 0; i < objects.length; i++)
		{
			VisualMember member = (VisualMember) objects[i];
			
			VisualGroup group = member.getParentGroup(member);
			
			// The group lookup is the same as in getChangedObjects, so the ID matches the key used
			// when originals were captured.
			if (group != null && group.isButton())
				member = group;
			
			Object old = originals.get(new Long(member.getID()));
		
			if (member instanceof VisualTextBox)
				member.assign(readObject((File) old));
			else
				setLink(member,old);
		}
	}
	
	protected boolean concatenateAfter(Action earlierAction)
	{
		SetLinkAction earlier = (SetLinkAction) earlierAction;
		
		if (eventKey == null || earlier.eventKey == null)
			return false;
		
		if (!eventKey.equals(earlier.eventKey))
			return false;
		
		// The later action takes over the earliest originals, so one undo goes back to the state
		// before the whole run. The files move with them, and the earlier action's reference is
		// cleared so the files have only one owner.
		originals 			= earlier.originals;
		originalSelections 	= earlier.originalSelections;
		filesICreated		= earlier.filesICreated;
		
		earlier.filesICreated = null;
		
		return true;
	} 
}
