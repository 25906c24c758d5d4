/*
 * Changes one text property of the channels behind VisualNetcast's as an undoable action, with a
 * TYPE_ constant choosing the property. The constructor keeps only the VisualNetcast's from the
 * given objects or the editor selection, rejects the action if none remain, and leaves the
 * selection unchanged afterwards. doWork resolves each changed object to its channel, records that
 * property's old value once per index, then writes the new value, and undoWork writes the recorded
 * values back by the same index. For the netcast image the value is a file path, and paths are
 * turned back into images when set.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;

import java.awt.image.BufferedImage;
import java.io.File;

/** <i>Concatenatable with any earlier SetNetcastChannelAction of the same type.</i>
    <p>
	This class changes properties of the channels of VisualNetcast's.
	<p>
	To change a VisualNetcast's name, the VisualNetcast channel's name would be changed.
	
*/

public class SetNetcastChannelAction extends Action
{
	// Which method we'll be calling..
	
		private static int ctr = 0;
		/**
		 * ctr starts at 0 and each initializer takes the next value in declaration order, so
		 * TYPE_NAME is 0, TYPE_AUTHOR 1 and so on up to TYPE_PUBDATE at 7; reordering these lines
		 * renumbers them.
		 */
		public static int TYPE_NAME = 		ctr++;
		public static int TYPE_AUTHOR = 	ctr++;
		public static int TYPE_COPYRIGHT = 	ctr++;
		public static int TYPE_DESCRIPTION = ctr++;
		public static int TYPE_EMAIL = 		ctr++;
		public static int TYPE_NETCASTIMAGE = ctr++;
		public static int TYPE_NETCASTLINK = ctr++;
		public static int TYPE_PUBDATE		= ctr++;
	
	/**
	 * One of the TYPE_ values; a value matching none of them makes doWork and undoWork change
	 * nothing.
	 */
	int type;
	
	Object eventKey;
	String newValue;
	/**
	 * Index i holds the prior value for the i-th entry of getChangedObjects(); for
	 * TYPE_NETCASTIMAGE it is the absolute path of a cached image file, or null when there was no
	 * image.
	 */
	String[]	oldValues;
	
	public SetNetcastChannelAction(DocumentEditor editor, int type, String newValue) throws LockedException
	{
		this(editor,type,newValue,null);
	}
	
	public SetNetcastChannelAction(DocumentEditor editor, Object[] objects, int type, String newValue) throws LockedException
	{
		this(editor,objects,type,newValue,null);
	}
	
	public boolean isVisual(){return false;}
	
	public SetNetcastChannelAction(DocumentEditor editor, int type, String newValue, Object eventKey) throws LockedException
	{
		this(editor,editor.getSelectionModel().getSelection(),type,newValue,eventKey);
	}
	
	public SetNetcastChannelAction(DocumentEditor editor, Object[] objects, int type, String newValue, Object eventKey) throws LockedException
	{
		// Non-netcast objects are filtered out before the base class sees them, so a mixed
		// selection works as long as it holds at least one VisualNetcast.
		super(editor,isolateNetcast(objects));
		
		this.type = type;
		this.newValue = newValue;
		this.eventKey = eventKey;

		if (getChangedObjects().length == 0)
			throw new IllegalArgumentException("Illegal attempt to set the name when there were no supported objects provided.");
			
		// The selection stays the same after this action.
		setSelectionAfterAction(getSelectionBeforeAction());
	}
	
	/**
	 * Like isolateNetcast, but yields channels: a VisualNetcastChannel is kept as is and a
	 * VisualNetcast is replaced by getChannel(); both passes test the same cases so the count
	 * matches the fill.
	 */
	public static VisualNetcastChannel[] isolateNetcastChannel(Object[] objs)
	{
		int count = 0;
		
		for(int i = 0; i < objs.length; i++)
			if (objs[i] instanceof VisualNetcastChannel)
				count++;
			else
			if (objs[i] instanceof VisualNetcast)
				count++;
			
		VisualNetcastChannel[] channels = new VisualNetcastChannel[count];
		
		count = 0;
		
		for(int i = 0; i < objs.length; i++)
			if (objs[i] instanceof VisualNetcastChannel)
				channels[count++] = (VisualNetcastChannel) objs[i];
			else
			if (objs[i] instanceof VisualNetcast)
				channels[count++] = ((VisualNetcast) objs[i]).getChannel();
		
		return channels;
	}

	public static VisualNetcast[] isolateNetcast(Object[] objs)
	{
		int count = 0;
		
		for(int i = 0; i < objs.length; i++)
			if (objs[i] instanceof VisualNetcast)
				count++;
				
		VisualNetcast[] netcasts = new VisualNetcast[count];
		
		count = 0;
		
		for(int i = 0; i < objs.length; i++)
			if (objs[i] instanceof VisualNetcast)
				netcasts[count++] = (VisualNetcast) objs[i];
				
		return netcasts;
	}
	
	protected boolean	isConsideringTree(){return false;}
               
	protected void doWork()	throws Exception
	{		
		Object[] obj = getChangedObjects();
		
		// Old values are captured only on the first run, so a redo reuses the values from before
		// the first change.
		if (oldValues == null)
		{
			oldValues = new String[obj.length];
			
			for(int i = 0; i < obj.length; i++)
			{
				VisualNetcastChannel	channel	= null;

				// An entry may be a channel itself or a netcast that owns one; if it is neither,
				// channel stays null and the property calls below throw NullPointerException.
				if (obj[i] instanceof VisualNetcastChannel)
					channel = (VisualNetcastChannel) obj[i];
					
				if (obj[i] instanceof VisualNetcast)
					channel = ((VisualNetcast) obj[i]).getChannel();
					
				if (type == TYPE_NAME)
					oldValues[i] = channel.getName();
				else
				if (type == TYPE_AUTHOR)
					oldValues[i] = channel.getAuthor();
				else
				if (type == TYPE_COPYRIGHT)
					oldValues[i] = channel.getCopyright();
				else
				if (type == TYPE_DESCRIPTION)
					oldValues[i] = channel.getDescription();
				else
				if (type == TYPE_EMAIL)
					oldValues[i] = channel.getEmail();
				else
				if (type == TYPE_NETCASTIMAGE)
				{
					// MiscAWT.cache returns a file for the image and only that file's absolute
					// path is stored, which lets the String array hold image values too.
					BufferedImage img = channel.getNetcastImage();
					
					if (img == null)
						oldValues[i] = null;
					else
						oldValues[i] = MiscAWT.cache(img).getAbsolutePath();					
				}
				else
				if (type == TYPE_NETCASTLINK)
					oldValues[i] = channel.getNetcastLink();
				else
				if (type == TYPE_PUBDATE)
					oldValues[i] = channel.getPubDate();
			}			
		}
			
		for(int i = 0; i < obj.length; i++)
		{
			VisualNetcastChannel	channel	= null;
			
			if (obj[i] instanceof VisualNetcastChannel)
				channel = (VisualNetcastChannel) obj[i];
				
			if (obj[i] instanceof VisualNetcast)
				channel = ((VisualNetcast) obj[i]).getChannel();
					
			if (type == TYPE_NAME)
				channel.setName(newValue);
			else
			if (type == TYPE_AUTHOR)
				channel.setAuthor(newValue);
			else
			if (type == TYPE_COPYRIGHT)
				channel.setCopyright(newValue);
			else
			if (type == TYPE_DESCRIPTION)
				channel.setDescription(newValue);
			else
			if (type == TYPE_EMAIL)
				channel.setEmail(newValue);
			else
			if (type == TYPE_NETCASTIMAGE)
			{
				// For this type newValue is a file path, not text: null clears the image,
				// otherwise MiscAWT.uncache loads the image from that file.
				if (newValue == null)
					channel.setNetcastImage(null);
				else
					channel.setNetcastImage(MiscAWT.uncache(null,new File(newValue),null));					
			}
			else
			if (type == TYPE_NETCASTLINK)
				channel.setNetcastLink(newValue);
			else
			if (type == TYPE_PUBDATE)
				channel.setPubDate(newValue);
		}
	}
	
	protected void undoWork() throws Exception
	{	
		Object[] obj = getChangedObjects();
		
		for(int i = 0; i < obj.length; i++)
		{
			VisualNetcastChannel	channel	= null;
			
			if (obj[i] instanceof VisualNetcastChannel)
				channel = (VisualNetcastChannel) obj[i];
				
			if (obj[i] instanceof VisualNetcast)
				channel = ((VisualNetcast) obj[i]).getChannel();
			
			if (type == TYPE_NAME)
				channel.setName(oldValues[i]);
			else
			if (type == TYPE_AUTHOR)
				channel.setAuthor(oldValues[i]);
			else
			if (type == TYPE_COPYRIGHT)
				channel.setCopyright(oldValues[i]);
			else
			if (type == TYPE_DESCRIPTION)
				channel.setDescription(oldValues[i]);
			else
			if (type == TYPE_EMAIL)
				channel.setEmail(oldValues[i]);
			else
			if (type == TYPE_NETCASTIMAGE)
			{
				if (oldValues[i] == null)
					channel.setNetcastImage(null);
				else
					channel.setNetcastImage(MiscAWT.uncache(null,new File(oldValues[i]),null));					
			}
			else
			if (type == TYPE_NETCASTLINK)
				channel.setNetcastLink(oldValues[i]);				
			else
			if (type == TYPE_PUBDATE)
				channel.setPubDate(oldValues[i]);
		}
	}
	
	protected boolean concatenateAfter(Action earlierAction)
	{
		SetNetcastChannelAction previous = (SetNetcastChannelAction) earlierAction;
		
		// A different type would pair the old values of one property with another, so only
		// same-type actions merge.
		if (previous.type != type)
			return false;
		
		// The key is not checked, so this merges with any earlier SetNetcastChannelAction of the
		// same type. The values from before the earliest action are kept; they line up
		// by index only when the objects are the same and in the same order.
		oldValues = previous.oldValues;
		
		return true;
	}
}
