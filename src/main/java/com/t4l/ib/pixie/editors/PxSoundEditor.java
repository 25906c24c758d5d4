/*
 * Attaches one sound to the current canvas and lets the user pick a file, record one through
 * QuickTime, play it back or clear it. Every change goes through a SetAudio action run by the
 * selected document editor's action manager, and a listener on the document manager refreshes the
 * panel whenever such an action is performed. Playback and recording each run on a new thread
 * started from the button handler. The shared flag stopSoundRunning ends the playback loop, and
 * adjustingControls mutes the button listener while the panel is being refreshed. A recording is
 * written to a temporary movie file, which becomes a low-quality audio entry once recording stops.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.UserFriendlyException;
import com.t4l.UserCancelledException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ShadowIcon;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.pixie.Pixie;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.qt.MiscQT;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetAudio;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.std.sg.SGDeviceList;
import quicktime.std.sg.SGSoundChannel;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTUtils;

/**
 * Editor for the sound of the selected image: it owns the panel, the two menu items and an
 * optional recorder, and it carries the playback and refresh flags that the panel's runnables
 * read.
 */
public class PxSoundEditor extends Editor {
	String SOUND      = "Sound:";
	String RECORDEDSOUND = "<- Recorded ->";
	String PREPARESTRING = "Preparing...";
	String RECORDSTRING  = "Recording...";
	String CLEANINGSTRING = "Cleaning up...";
	String PLAYSTRING     = "Playing...";
	String RECORDTOOLTIP = "Record a sound.";
	String STARTTOOLTIP  = "Play the sound.";
	String CLEARTOOLTIP  = "Clear the sound.";
	String REPLACE_TITLE = "Change Sound";
	String REPLACE_MSG   = "Do you want to change the current sound?";
	JMenuItem clearSoundItem  = new JMenuItem("Clear Sound");
	JMenuItem selectSoundItem = new JMenuItem("Choose Sound File...");

	ImageIcon stopPlaying;
	ImageIcon stopRecording;
	ImageIcon startRecording;
	ImageIcon startPlaying;
	ImageIcon clearSound;

	ApplicationFrame frame;
	/**
	 * Holds the time of the latest mouse or key press, as a Long, and is passed as the event key
	 * to every SetAudio this editor performs.
	 */
	Object eventKey;
	/**
	 * Object ids stored as Long values, looked up by index in setTTSEntry.
	 */
	Vector ttsIDs = new Vector();
	MouseListener eventKeyMouseListener = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			eventKey = new Long(e.getWhen());
		}
	};
	KeyListener eventKeyKeyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			eventKey = new Long(e.getWhen());
		}
	};
	SimplePanel simplePanel;
	SimpleAudioRecorder simpleAudioRecorder;
	DocumentManager docManager;
	SelectionModel selectionModel;
	Runnable updateRunnable = new Runnable() {
		public void run() {
			updatePanel();
		}
	};

	/**
	 * The panel must exist before the menu items can share its listener. The recorder is created
	 * only when QuickTime for Java works; with no recorder, the record button does nothing.
	 */
	public PxSoundEditor(ApplicationFrame frame) {
		super(frame.getSelectionModel());
		stopPlaying    = ImageUtilities.getIcon(Pixie.class.getResource("resources/pxSoundEditorStopPlaying.png"));
		stopRecording  = ImageUtilities.getIcon(Pixie.class.getResource("resources/pxSoundEditorStopRecording.png"));
		startRecording = ImageUtilities.getIcon(Pixie.class.getResource("resources/pxSoundEditorRecord.png"));
		startPlaying   = ImageUtilities.getIcon(Pixie.class.getResource("resources/pxSoundEditorPlay.png"));
		clearSound     = ImageUtilities.getIcon(Pixie.class.getResource("resources/pxSoundEditorDeleteSound.png"));
		this.frame = frame;
		this.selectionModel = frame.getSelectionModel();
		this.docManager = frame.getDocumentManager();
		// The event source is cast to Action before the check, so only SetAudio actions cause a
		// refresh.
		this.docManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Action action = (Action)e.getSource();
				if(action instanceof SetAudio) {
					updatePanel();
				}
			}
		});
		this.simplePanel = new SimplePanel(this);
		this.clearSoundItem.addActionListener(simplePanel.actionListener);
		this.selectSoundItem.addActionListener(simplePanel.actionListener);
		if(QTMiddleMan.isQTJavaWorking())
			simpleAudioRecorder = new SimpleAudioRecorder();
	}

	/**
	 * Reads the value stored under AudioUtilities.KEY_AUDIO; a component with no sound gives null.
	 */
	final AudioEntry getAudioEntry(VisualComponent c) {
		Object obj = c.getValue(AudioUtilities.KEY_AUDIO);
		if(obj != null) {
			return (AudioEntry)obj;
		} else {
			return null;
		}
	}
	/**
	 * Gives null when the frame has no canvas.
	 */
	public AudioEntry getAudioEntry() {
		VisualCanvas vc = frame.getCanvas();
		if(vc == null) return null;
		return getAudioEntry(vc);
	}
	/**
	 * Static nested panel that reaches the editor only through owner. Its runnables close over its
	 * buttons and labels, so these must be assigned before the runnables run.
	 */
	static class SimplePanel extends JPanel {
		JLabel  soundLabel;
		JPanel  soundPanel;
		JButton soundPlay;
		JButton soundRecord;
		JButton soundClear;
		JLabel  status;
		JLabel  currentSound;
		final PxSoundEditor owner;
		Runnable playSoundRunnable;
		ActionListener actionListener;
		Runnable stopRecordRunnable;
		Runnable startRecordRunnable;

		/**
		 * With no current sound, replacing needs no question. The options are "No" at index 0 and
		 * "Yes" at index 1, so only 1 counts as consent and any other return value declines.
		 */
		final boolean replaceSound() {
			if(owner.getAudioEntry() == null) return true;
			int ret = MessageDialog.showDialog(owner.frame, owner.REPLACE_TITLE, MessageDialog.QUESTION_ICON,
											   owner.REPLACE_MSG, null, new String[] { "No", "Yes" }, null, null, null, true); 
			if(ret == 1) return true;
			return false;
		}
		/**
		 * An index past the end of ttsIDs returns quietly. A scroll pane is unwrapped to its first
		 * child, and the result must be a text box or an IllegalArgumentException is thrown. A
		 * failure while performing the action is swallowed, which leaves the play button as it
		 * was.
		 */
		private void setTTSEntry(int i) {
			if(i >= owner.ttsIDs.size()) return;
			VisualCanvas vc  = owner.frame.getCanvas();
			long         ttsid = ((Long)owner.ttsIDs.get(i)).longValue();
			VectorSelectableNode node = vc.getObjectID(ttsid);
			if(node instanceof VisualScrollPane) {
				node = (VectorSelectableNode)((VisualScrollPane)node).getChildAt(0);
			}
			if(node instanceof VisualTextBox) {
				TTSEntry ttsent = new TTSEntry();
				ttsent.setTextBoxRoot(vc);
				ttsent.setLooping(false);
				ttsent.setTextBoxID(((VisualTextBox)node).getID());
				try {
					DocumentEditor  docEditor    = owner.docManager.getSelectedDocumentEditor();
					SetAudio action = new SetAudio(null, new Object[] { vc }, null, ttsent, owner.eventKey);
					docEditor.getActionManager().perform(action);
					soundPlay.setEnabled(true);
				} catch(Exception e) {}
			} else throw new IllegalArgumentException("Cannot find selected text object for TTS to " + node.getClass());
		}
		public SimplePanel(PxSoundEditor editor) {
			super(new GridBagLayout());
			owner        = editor;
			soundLabel   = new JLabel(owner.SOUND);
			status       = new JLabel(" ");
			currentSound = new JLabel();
			// Playback loop polled every 100 ms. Example: a non-TTS sound with a natural duration
			// of 2.5 gives duration 2500 and endtime start+2600; a non-looping sound stops once
			// that time passes, and a looping one replays and moves endtime forward by the same
			// amount. For TTS, duration stays -1 and the end is never checked, so only setting
			// stopSoundRunning elsewhere ends the loop.
			playSoundRunnable = new Runnable() {

				public void run() {
					AudioEntry ae = owner.getAudioEntry();
					if(ae != null) {
						boolean isTTS = ae instanceof TTSEntry ? true : false;
						long start = System.currentTimeMillis();
						double duration = -1;
						if(!isTTS) {
							duration = 1000 * AudioUtilities.getNaturalDuration(ae);
						}
						double endtime  = start + duration + 100;
						ae.play(true, System.currentTimeMillis());
						soundPlay.setIcon(owner.stopPlaying);
						status.setText(owner.PLAYSTRING);
						soundClear.setEnabled(false);
						soundRecord.setEnabled(false);
						owner.clearSoundItem.setEnabled(false);
						owner.selectSoundItem.setEnabled(false);
						// Cleared before the loop so that stopSound, which sets it, can end this
						// loop.
						owner.stopSoundRunning = false;
						while(!owner.stopSoundRunning) {
							if(!isTTS) {
								if(ae.isLooping()) {
									if(endtime < System.currentTimeMillis()) {
										start = System.currentTimeMillis();
										endtime = start + duration + 100;
										ae.play(false, System.currentTimeMillis());
									}
								} else {
									if(endtime < System.currentTimeMillis()) {
										owner.stopSoundRunning = true;
										break;
									}
								}
							}
							try { Thread.sleep(100); }
							catch (InterruptedException e) { Thread.yield(); }
						}
						// Set again on exit so the next click on play starts playback instead of
						// stopping it.
						owner.stopSoundRunning = true;
						ae.stopPlaying();
						soundPlay.setIcon(owner.startPlaying);
						soundClear.setEnabled(true);
						soundRecord.setEnabled(true);
						owner.clearSoundItem.setEnabled(true);
						owner.selectSoundItem.setEnabled(true);
						status.setText(" ");
						
					}
				}
			};
			// Shared by the three buttons and the two menu items, and ignored while controls are
			// being adjusted. Play toggles on stopSoundRunning; record toggles on the recorder's
			// state.
			actionListener = new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					if(owner.adjustingControls) return;
					Object source = e.getSource();
					if(source == soundPlay) {
						AudioEntry ae = owner.getAudioEntry(owner.frame.getCanvas());
						if(ae != null) {
							if(owner.stopSoundRunning) { owner.playSound(); }
							else { owner.stopSound(); }
						}
					} else if(source == soundRecord) {
						if(owner.simpleAudioRecorder == null) return;
						if(owner.simpleAudioRecorder.isRecording()) {
							// Recording is started and stopped on a new thread, away from the
							// event thread that delivered the click.
							Thread play = new Thread(stopRecordRunnable);
							play.start();
						} else {
							Thread play = new Thread(startRecordRunnable);
							play.start();
						}
					} else if((source == soundClear) || (source == owner.clearSoundItem)) {
						boolean b = MessageDialog.showWarningDialog(owner.frame, "Click the \"OK\" button to remove the sound from this image.", true);
						if(b == false)   return;
						try {
							DocumentEditor  docEditor    = owner.docManager.getSelectedDocumentEditor();
							// A SetAudio with a null entry removes the canvas sound.
							SetAudio action = new SetAudio(null, new Object[] { owner.frame.getCanvas() }, null, null, owner.eventKey);
							docEditor.getActionManager().perform(action);
						} catch(Exception ex) {}
					} else if(source == owner.selectSoundItem) {
						if(!replaceSound()) return;
						String suffixes[] = { "wav", "mp3", "mid" };
						File file = MiscIO.openFileDialog(null, owner.frame, new SuffixFileFilter(suffixes), "Audio Files");
						// Cancelling the file dialog is reported by throwing, not by a return.
						if(file == null) throw new UserCancelledException();
						try {
							AudioEntry r;
							// The constructor used depends on whether QuickTime for Java works.
							if(QTMiddleMan.isQTJavaWorking())
								r = new AudioEntry(0.0, file, file.getName());
							else
								r = new AudioEntry(0.0, file, file.getName(), 0.0);
							r.setLooping(false);
							DocumentEditor  docEditor    = owner.docManager.getSelectedDocumentEditor();
							SetAudio action = new SetAudio(null, new Object[] { owner.frame.getCanvas() }, null, r, owner.eventKey);
							docEditor.getActionManager().perform(action);
							currentSound.setText(file.getName());
							soundPlay.setEnabled(true);
						} catch(Exception ex) { ex.printStackTrace(); }
					}
				}
			};
			// Disables every control while the recorder stops. The recorded entry is renamed, made
			// non-looping, resampled to low quality and then set on the canvas. The controls are
			// re-enabled afterwards, even when stopping fails.
			stopRecordRunnable = new Runnable() {
				public void run() {
					soundPlay.setEnabled(false);
					soundClear.setEnabled(false);
					soundRecord.setEnabled(false);
					owner.clearSoundItem.setEnabled(false);
					owner.selectSoundItem.setEnabled(false);
					status.setText(owner.CLEANINGSTRING);
					try {
						owner.simpleAudioRecorder.stopRecording();
						Object objSource = owner.simpleAudioRecorder.getAudioEntry();
						if(objSource != null) {
							// Store the recording at low quality
							AudioEntry r = (AudioEntry)objSource;
							r.setName(owner.RECORDEDSOUND);
							r.setLooping(false);
							String q = AudioUtilities.VALUE_QUALITY_LOW;
							MiscQT.resampleAudioEntry(r, q);
							try {
								DocumentEditor  docEditor    = owner.docManager.getSelectedDocumentEditor();
								SetAudio action = new SetAudio(null, new Object[] { owner.frame.getCanvas() }, null, r, owner.eventKey);
								docEditor.getActionManager().perform(action);
							} catch(Exception e) {}
						}

					} catch(Exception e) {
						e.printStackTrace();
					}
					soundRecord.setIcon(owner.startRecording);
					soundRecord.setEnabled(true);
					soundPlay.setEnabled(true);
					soundClear.setEnabled(true);
					owner.clearSoundItem.setEnabled(true);
					owner.selectSoundItem.setEnabled(true);
					status.setText(" ");
				}
			};
			// Runs only after the user agrees to replace any existing sound. If starting fails,
			// the controls return to match whether the canvas still has a sound. A
			// UserFriendlyException is shown to the user; any other exception is only printed.
			startRecordRunnable = new Runnable() {
				public void run() {
					if(replaceSound()) {
						soundPlay.setEnabled(false);
						soundClear.setEnabled(false);
						soundRecord.setEnabled(false);
						owner.clearSoundItem.setEnabled(false);
						owner.selectSoundItem.setEnabled(false);
						status.setText(owner.PREPARESTRING);
						try { 
							owner.simpleAudioRecorder.startRecording();
							status.setText(owner.RECORDSTRING);
							soundRecord.setIcon(owner.stopRecording);
							soundRecord.setEnabled(true);
						} catch(Exception e) {
							soundRecord.setIcon(owner.startRecording);
							soundRecord.setEnabled(true);
							status.setText(" ");
							AudioEntry ae = owner.getAudioEntry();
							soundPlay.setEnabled(ae != null);
							soundClear.setEnabled(ae != null);
							owner.clearSoundItem.setEnabled(ae != null);
							owner.selectSoundItem.setEnabled(true);
							if(e instanceof UserFriendlyException) {
								ErrorManager.println(e);
								MessageDialog.showErrorDialog(owner.frame, e.getMessage());
							} else {
								e.printStackTrace();
							}
						}
					}
				}
			};
			soundRecord = new JButton(editor.startRecording);
			soundRecord.setToolTipText(editor.RECORDTOOLTIP);
			soundRecord.setRolloverEnabled(true);
			soundPlay   = new JButton(editor.startPlaying);
			soundPlay.setToolTipText(editor.STARTTOOLTIP);
			soundPlay.setRolloverEnabled(true);
			soundClear  = new JButton(editor.clearSound);
			soundClear.setToolTipText(editor.CLEARTOOLTIP);
			soundClear.setRolloverEnabled(true);
			soundRecord.addActionListener(actionListener);
			soundRecord.setOpaque(false);
			soundRecord.setBorderPainted(false);
			soundPlay.addActionListener(actionListener);
			soundPlay.setOpaque(false);
			soundPlay.setBorderPainted(false);
			soundClear.addActionListener(actionListener);
			soundClear.setOpaque(false);
			soundClear.setBorderPainted(false);

			// Sized to the clear icon so one icon-width of space separates play from clear.
			JPanel spacer = new JPanel();
			{
				Dimension d = new Dimension(editor.clearSound.getIconWidth(),
											editor.clearSound.getIconHeight());
				spacer.setPreferredSize(d);
				spacer.setMinimumSize(d);
				spacer.setMaximumSize(d);
				spacer.setOpaque(false);
			}
			
			// Rollover and pressed images are built from each button's own icon, with factors of
			// 0.3 and 0.6.
			soundClear.setRolloverIcon(new ShadowIcon(soundClear, 0.3f));
			soundClear.setPressedIcon(new ShadowIcon(soundClear, 0.6f));
			soundPlay.setRolloverIcon(new ShadowIcon(soundPlay, 0.3f));
			soundPlay.setPressedIcon(new ShadowIcon(soundPlay, 0.6f));
			soundRecord.setRolloverIcon(new ShadowIcon(soundRecord, 0.3f));
			soundRecord.setPressedIcon(new ShadowIcon(soundRecord, 0.6f));

			soundClear.setBorder(new EmptyBorder(0,0,0,0));
			soundPlay.setBorder(new EmptyBorder(0,0,0,0));
			soundRecord.setBorder(new EmptyBorder(0,0,0,0));

			JComponent jc;
			// Both branches hold the same four items in the same order; only the container
			// differs: a tinted flow panel or a fixed toolbar.
			if(usingMac) {
				JPanel weePanel = new JPanel(new FlowLayout());
				weePanel.add(soundRecord);
				weePanel.add(soundPlay);
				weePanel.add(spacer);
				weePanel.add(soundClear);
				MiscAWT.tintPanel(weePanel, ImageBlender.LIGHT_ORANGE);
				jc = weePanel;
			} else {
				JToolBar weeToolbar = new JToolBar();
				weeToolbar.setFloatable(false);
				weeToolbar.add(soundRecord);
				weeToolbar.add(soundPlay);
				weeToolbar.add(spacer);
				weeToolbar.add(soundClear);
				MiscAWT.tintPanel(weeToolbar, ImageBlender.LIGHT_ORANGE);
				jc = weeToolbar;
			}

			// Row 0 puts the label, anchored east, in column 0 and the controls in column 1, which
			// takes all spare width. Because gridx is not reset, the status line goes in row 1 of
			// column 1 and fills it horizontally.
			GridBagConstraints c = new GridBagConstraints();
			c.fill      = GridBagConstraints.NONE;
			c.gridx     = 0;
			c.gridy     = 0;
			c.weightx   = 0.0f;
			c.weighty   = 0.0f;
			c.gridwidth = 1;
			c.insets    = normalInsets;
			c.anchor    = GridBagConstraints.EAST;
			add(new JLabel(editor.SOUND), c);
			c.gridx++;
			c.weightx   = 1.0f;
			c.anchor    = GridBagConstraints.WEST;
			c.fill      = GridBagConstraints.NONE;
			add(jc, c);
			c.fill      = GridBagConstraints.HORIZONTAL;
			c.gridy++;
			c.anchor    = GridBagConstraints.CENTER;
			add(status, c);
		}

		/**
		 * Does nothing while no document is open. Otherwise it stops any sound playing on the
		 * canvas, resets both icons and enables play and clear only when the canvas has a sound.
		 */
		public void updatePanel() {
			if(owner.docManager.getDocumentEditorCount() == 0) return;
			owner.adjustingControls = true;
			currentSound.setText("");
			soundPlay.setIcon(owner.startPlaying);
			soundRecord.setIcon(owner.startRecording);
			Object obj = owner.frame.getCanvas();
			if(obj instanceof VisualCanvas) {
				AudioEntry ae = owner.getAudioEntry((VisualCanvas)obj);
				if(ae != null) {
					ae.stopPlaying();
				}
				soundPlay.setEnabled(ae != null); 
				soundClear.setEnabled(ae != null);
				owner.clearSoundItem.setEnabled(ae != null);
			}
			owner.adjustingControls = false;
		}
	}
	/**
	 * Each call starts a new thread running the shared playback runnable.
	 */
	public void playSound() {
		Thread play = new Thread(simplePanel.playSoundRunnable);
		play.start();
	}
	/**
	 * The flag is set first so the playback loop exits at its next 100 ms poll. The sound is also
	 * stopped directly, so it goes silent at once.
	 */
	public void stopSound() {
		stopSoundRunning = true;
		VisualCanvas vc = frame.getCanvas();
		if(vc == null) return;
		AudioEntry ae = getAudioEntry(vc);
		if(ae != null) {
			ae.stopPlaying();
		}
		simplePanel.soundPlay.setIcon(startPlaying);
		simplePanel.status.setText(" ");
	}
	/**
	 * Stops playback, and also stops recording when the recorder exists and is currently
	 * recording.
	 */
	public void stopAll() {
		stopSound();
		if(simpleAudioRecorder != null && simpleAudioRecorder.isRecording()) {
			Thread play = new Thread(simplePanel.stopRecordRunnable);
			play.start();
		}

	}
	/**
	 * True whenever no playback loop should be running; it starts true, so the first click on play
	 * starts playback.
	 */
	boolean stopSoundRunning = true;
	/**
	 * While true, the panel's action listener ignores events, so setting controls in code does not
	 * trigger actions.
	 */
	boolean adjustingControls = false;
	/**
	 * Besides answering, this stops playback and any recording. The editor shows only when the
	 * canvas panel is in NO_MODE and the selection is either a single main image or two objects
	 * that give both a main and a background image.
	 */
	public boolean shouldShow() {
		stopSoundRunning = true;
		if(simpleAudioRecorder != null) {
			if(simpleAudioRecorder.isRecording()) {
				Thread play = new Thread(simplePanel.stopRecordRunnable);
				play.start();
			}
		}
		if(frame.getVisualCanvasPanel().getMode() != VisualCanvasPanel.NO_MODE) return false;
		Object[] selection = getSelectionModel().getSelection();
		if(selection.length == 2) {
			if(( Pixie.getMainImage(selection) != null) && (Pixie.getBackgroundImage(selection) != null)) {
				return true;
			}
			return false;
		} else if(selection.length == 1) {
			if(( Pixie.getMainImage(selection) != null)) {
				return true;
			}
			return false;
		}
		return false;
	}
	/**
	 * Stops any recording in progress before checking the object.
	 */
	public boolean acceptsObject(Object obj) {
		if(simpleAudioRecorder != null) {
			if(simpleAudioRecorder.isRecording()) {
				Thread play = new Thread(simplePanel.stopRecordRunnable);
				play.start();
			}
		}
		return Pixie.isMainImage(obj);
	}
	public JPanel getPanel() { return simplePanel; }
	
	/**
	 * The inner updatePanel also sets and then clears the flag, so it is already false when this
	 * method clears it.
	 */
	public void updatePanel() {
		adjustingControls = true;
		if(simplePanel != null) {
			simplePanel.updatePanel();
		}
		adjustingControls = false;
	}

	public void updateObjectMenu(JMenu menu) {
		if(!shouldShow()) return;
		// A separator is added only when the menu already has items.
		if(menu.getItemCount() > 0) menu.addSeparator();
		menu.add(clearSoundItem);
		menu.add(selectSoundItem);
	}

	/**
	 * Inner class holding the temporary capture file and a QTRecorder. After each stop the
	 * recorder is replaced by a new one, because a stopped QTRecorder has released its grabber and
	 * its idle thread, as a Java thread, cannot be started twice.
	 */
	class SimpleAudioRecorder {
		File file;
		QTRecorder recorder;

		class QTRecorder {
			private SGSoundChannel mAudio;
			SequenceGrabber mGrabber;
			private Thread t;

			public QTRecorder()throws QTException {
				createSGObject();
			}

			boolean tStop= false;

			/**
			 * Each recording starts from a new temporary file, so nothing from a previous capture
			 * is reused. The grabber is prepared for recording rather than preview, and the idle
			 * thread starts only once recording has begun.
			 */
			public void startRecording() throws QTException, IOException {
				if(file != null) file.delete();
				file = null;
				QTFile f = getQTFile();

				System.out.println(mAudio.getUsage() + "--" + mAudio.getRecordChunkSize());
				mGrabber.setDataOutput(f, 521);

				mGrabber.prepare(false, true);
				mGrabber.startRecord();
				t.start();

			}

			/**
			 * Setting tStop ends the idle loop. The grabber is stopped only if it is still
			 * recording, its sound channel is disposed and it is released. Then mGrabber is set to
			 * null, so this recorder cannot record again.
			 */
			public void stopRecording() throws QTException {
				tStop = true;
				if(mGrabber != null) {
					if(mGrabber.isRecordMode())
						mGrabber.stop();

					if(mAudio!=null){
						mGrabber.disposeChannel(mAudio);
						mAudio = null;
						mGrabber.release();
					}
				}
				mGrabber = null;
			}
			/**
			 * Builds the grabber and its sound channel, then creates the idle thread without
			 * starting it. The thread calls idle every 20 ms until tStop is set, and any exception
			 * ends it after being printed once.
			 */
			void createSGObject() throws QTException {
				mGrabber = new SequenceGrabber();
				mAudio = new SGSoundChannel(mGrabber);
				SGDeviceList dl = mAudio.getDeviceList(0);
				dl.getDeviceName(0);
				// usage flag 1: record
				mAudio.setUsage(1);
				
				// keeps the grabber idling until recording stops
				t = new Thread() {
					public void run() {
						try {
							do {
								mGrabber.idle();
								Thread.sleep(20);
							}while(tStop==false);
						}catch(Exception e){
							ErrorManager.printOnce(e);
						}
					}
				};
			}
			/**
			 * Rebuilds the channel if it has been disposed, and opens the settings dialog only
			 * while the outer recorder is not recording.
			 */
			public void changeSettings() throws QTException {
				if(mAudio == null) createSGObject();
				if(recordingMode == false) mAudio.settingsDialog(); 
			}
		}
		boolean recordingMode = false;

		/**
		 * The temporary movie file is created on first use and kept until a new recording deletes
		 * it.
		 */
		protected QTFile getQTFile() throws QTException, IOException {
			if(file == null)  file = FileManager.createTempFile(null, "capture", ".mov", true);
			return MiscQT.getQTFile(file, true);
		}
		protected boolean isRecording() { return recordingMode; }
		/**
		 * Errors while stopping are swallowed, so a new recorder is always prepared for the next
		 * recording; the QuickTime memory reclaim runs last.
		 */
		protected void stopRecording() throws QTException, IOException {
			recordingMode = false;
			try {
				if(recorder != null) recorder.stopRecording();
			} catch(Exception e) { }
			initRecorder();
			QTUtils.reclaimMemory();
		}
		/**
		 * That one QuickTime error code while creating the recorder becomes a
		 * UserFriendlyException with advice for the user; any other QTException is rethrown
		 * unchanged.
		 */
		private void initRecorder() throws QTException {
			try {
				recorder = new QTRecorder();
			} catch(QTException e) {
				if(e.errorCode() == -9405) {
					ErrorManager.println(e);
					throw new UserFriendlyException("Unable to record sound. Please check the " +
						"audio settings for your computer and try again.");
				} else {
					throw e;
				}
			}
		}
		/**
		 * The recorder is created lazily on the first recording and replaced after each stop.
		 */
		protected void startRecording() throws QTException, IOException {
			if(file != null) file.delete();
			recordingMode = true;
			if(recorder == null) {
				initRecorder();
			}
	 		if(recorder != null) recorder.startRecording();
		}
		/**
		 * Gives null when nothing was captured or the file is gone. If the file cannot be read as
		 * audio, it is deleted and null is returned.
		 */
		protected AudioEntry getAudioEntry() throws UnsupportedOperationException, UnsupportedEncodingException {
			if((file != null) && file.exists()) {
				AudioEntry ae = null;
				try {
					 ae = new AudioEntry(0.0, file,"Recorded Audio");
				} catch(Exception e) {
					file.delete();
					ae = null;
				}
				return ae;
			}
			return null;
		}
	}
}
