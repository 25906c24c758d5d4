/*
 * Base for editors of the audio entries in the current selection. It finds the selected AudioEntry
 * objects and turns cut, crop, duration, looping and restore requests into ChangeAudioEntryAction
 * or ChangeFileAudioEntryAction objects, which it runs through the document's action manager. The
 * constructor records each instance for stopAll and refreshes the panel after audio-related
 * actions. It also stops playback on every selection change. The edit methods print exceptions
 * instead of rethrowing them.
 */
package com.t4l.editor;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.audio.action.ChangeFileAudioEntryAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AudioEntryEditor extends Editor
{
	protected ApplicationFrame frame;
	/**
	 * The constructor appends each editor it builds, and this class never removes one, so stopAll
	 * reaches every instance created so far.
	 */
	private static Vector editors = new Vector();

	public static void stopAll()
	{
		for (int i=0; i<editors.size(); i++)
		{
			((AudioEntryEditor)editors.get(i)).stopPlaying();
		}
	}

	public AudioEntryEditor(ApplicationFrame frame)
	{
		super(frame.getSelectionModel());
		editors.add(this);
		this.frame = frame;
		frame.getDocumentManager().addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// if this action can change our panels, update the panels when the action
				// is performed
				Object src = e.getSource();
				// The panel refreshes for the two audio action types and for any source whose
				// class name contains TranslateEntryAction; that last case is matched only by the
				// text of the class name.
				if (src instanceof ChangeAudioEntryAction)
					updatePanel();
				else if (src instanceof ChangeFileAudioEntryAction)
					updatePanel();
				else if (src != null &&
						 src.getClass().getName().indexOf("TranslateEntryAction") != -1)
				{
					updatePanel();
				}
			}
		});
		frame.getSelectionModel().addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				// Any selection change stops playback, whatever the new selection holds.
				stopPlaying();
			}
		});
	}

	public abstract void stopPlaying();

	public AudioEntry getAudioEntry()
	{
		// The leading selection wins if it is an AudioEntry; otherwise the first AudioEntry in
		// selection order is used, and the result is null when there is none.
		Object lead = selectionModel.getLeadingSelection();
		if (lead instanceof AudioEntry)
			return (AudioEntry)lead;
		Object[] obj = selectionModel.getSelection();
		for (int i=0; i<obj.length; i++)
		{
			if (obj[i] instanceof AudioEntry)
				return (AudioEntry)obj[i];
		}
		return null;
	}

	public float getDuration()
	{
		AudioEntry entry = getAudioEntry();
		if (entry == null)
			return 0f;
		return (float)entry.getDuration();
	}

	public float getNaturalDuration()
	{
		AudioEntry entry = getAudioEntry();
		if (entry == null)
			return 0f;
		return (float)entry.getNaturalDuration();
	}

	/**
	 * Returns a multiple selection of AudioEntries. Returns the AudioEntries in no
	 * guaranteed order.
	 */
	public AudioEntry[] getAudioEntries()
	{
		// The first pass counts matches so the array is sized exactly, and the second fills it in
		// selection order; a selection of entry, shape, entry gives length 2.
		Object[] s = selectionModel.getSelection();
		int ctr = 0;
		for (int i=0; i<s.length; i++)
		{
			if (s[i] instanceof AudioEntry)
				ctr++;
		}
		AudioEntry[] t = new AudioEntry[ctr];
		ctr = 0;
		for (int i=0; i<s.length; i++)
		{
			if (s[i] instanceof AudioEntry)
				t[ctr++] = (AudioEntry)s[i];
		}
		return t;
	}

	/**
	 * The start and end are seconds into the entry's sound, as for crop; the entry's own start
	 * time is not added.
	 */
	public void cut(double startTime, double endTime)
	{
		DocumentEditor docEditor = frame.getDocumentEditor();
		AudioEntry entry = getAudioEntry();
		try
		{
			ChangeFileAudioEntryAction action = new ChangeFileAudioEntryAction(docEditor, entry, ChangeFileAudioEntryAction.CUT, startTime, endTime);
			docEditor.getActionManager().perform(action);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void setDuration(float duration)
	{
		DocumentEditor docEditor = frame.getDocumentEditor();
		AudioEntry[] entries = getAudioEntries();
		try
		{
			// Only the first selected entry changes, and it keeps its start time and parent track;
			// with no AudioEntry selected, entries[0] throws and the catch prints the trace.
			ChangeAudioEntryAction action = new ChangeAudioEntryAction(docEditor, entries[0], entries[0].getStartTime(), (double)duration, (AudioTrack)entries[0].getParent());
			docEditor.getActionManager().perform(action);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void setLooping(boolean looping)
	{
		DocumentEditor docEditor = frame.getDocumentEditor();
		AudioEntry[] entries = getAudioEntries();
		try
		{
			// Unlike setDuration, this performs one action that sets the flag on every selected
			// entry.
			ChangeAudioEntryAction action = new ChangeAudioEntryAction(docEditor, entries, looping);
			docEditor.getActionManager().perform(action);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public boolean isLooping()
	{
		AudioEntry entry = getAudioEntry();
		// With no entry selected this reports true, while both duration getters report 0.
		if (entry == null)
			return true;
		return entry.isLooping();
	}

	public void crop(double startTime, double endTime)
	{
		DocumentEditor docEditor = frame.getDocumentEditor();
		AudioEntry entry = getAudioEntry();
		try
		{
			ChangeFileAudioEntryAction action = new ChangeFileAudioEntryAction(docEditor, entry, ChangeFileAudioEntryAction.CROP, startTime, endTime);
			docEditor.getActionManager().perform(action);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void restore()
	{
		stopPlaying();
		DocumentEditor docEditor = frame.getDocumentEditor();
		AudioEntry entry = getAudioEntry();
		try
		{
			boolean fileChanged = false;
			// The file is reset only when the current file object is not the original by
			// reference. The loop then polls every 10 ms until getState returns 1, so the next
			// step does not start early.
			if (entry.getFile() != entry.getOriginalFile())
			{
				ChangeFileAudioEntryAction fileAction = new ChangeFileAudioEntryAction(docEditor, entry);
				docEditor.getActionManager().perform(fileAction);
				fileChanged = true;
				// wait until the file action has completed
				while (fileAction.getState() != 1)
				{
					try
					{
						Thread.sleep(10);
					}
					catch (Exception ex) {Thread.yield();}
				}
			}
			ChangeAudioEntryAction volumeAction = new ChangeAudioEntryAction(docEditor, entry, entry.getOriginalVolume());
			// Of the actions this method performs, only the first is left without the transparent
			// flag: that is the volume action when no file action ran, and never the duration
			// action.
			if (!fileChanged)
				fileChanged = true;
			else
				volumeAction.setTransparent(true);
			docEditor.getActionManager().perform(volumeAction);
			// Duration goes back to the natural length at the entry's current start time and
			// track. It is performed only after polling sees the volume action's state reach 1.
			ChangeAudioEntryAction durationAction = new ChangeAudioEntryAction(docEditor, entry, entry.getStartTime(), entry.getNaturalDuration(), (AudioTrack)entry.getParent());
			durationAction.setTransparent(true);
			// wait until the volume action has completed
			while (volumeAction.getState() != 1)
			{
				try
				{
					Thread.sleep(10);
				}
				catch (Exception ex) {Thread.yield();}
			}
			docEditor.getActionManager().perform(durationAction);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public boolean acceptsObject(Object obj)
	{
		return obj instanceof AudioEntry;
	}

	public boolean shouldShow()
	{
		// An empty selection also returns true, since the loop then finds nothing to reject.
		Object[] obj = getSelectionModel().getSelection();
		for (int i=0; i<obj.length; i++)
		{
			if (!acceptsObject(obj[i]))
				return false;
		}
		return true;
	}
}
