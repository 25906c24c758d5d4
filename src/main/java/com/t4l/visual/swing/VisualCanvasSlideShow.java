/*
 * Runs a full-screen slide show of canvases, reading its settings from the roaming preferences
 * that showDialog() edits. The constructor builds a SlideShowAnimation sized to the screen, turns
 * its frame lengths into start times in milliseconds and gathers every audio entry of every track.
 * start() shows the window and starts a Swing timer whose ticks call advance(). advance() maps the
 * elapsed time to a frame, starts the sounds whose time has come and repaints when the frame
 * changes. stop() runs on a mouse press, a key, a window close or the end of the show; it halts
 * the timer and every sound and disposes the dialog.
 */
package com.t4l.visual.swing;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.SlideShowAnimation;
import com.t4l.transition.TransitionManager;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;

/**
 * Shows canvases one after the other on the whole screen, with transitions, the sounds of the
 * canvases and background music.  A click or a key ends the show.  The settings (kept in the
 * roaming preferences) are chosen in showDialog().
 */
public class VisualCanvasSlideShow extends JDialog {

	/**
	 * Preference keys, read by startSlideshow() and getMusic() and written by showDialog().
	 */
	static final String KEY_DURATION = "slideshow.duration";
	static final String KEY_TRANSITION = "slideshow.transition";
	static final String KEY_TRANSITION_DURATION = "slideshow.transitionDuration";
	static final String KEY_LOOP = "slideshow.loop";
	static final String KEY_WAIT_FOR_AUDIO = "slideshow.waitForAudio";
	static final String KEY_MUSIC = "slideshow.music";

	SlideShowAnimation animation;
	/** The time (in milliseconds from the start) each frame begins. */
	long[] frameStarts;
	/**
	 * Total of all frame lengths in milliseconds, held at 1 or more so the division and modulo in
	 * advance() and getFrameAt() never divide by zero.
	 */
	long length;
	boolean looping;
	long startTime;
	/**
	 * Stays -1 until the first advance(), so paintComponent draws only black and the first real
	 * frame always differs and triggers a repaint.
	 */
	int frame = -1;
	/**
	 * Which repetition of the show is running, computed as elapsed / length; when it changes,
	 * played is cleared.
	 */
	long pass = 0;
	Timer timer;
	/**
	 * audio holds every entry of every track; played holds the entries already started in the
	 * current pass.
	 */
	Vector audio = new Vector();
	Vector played = new Vector();

	/** Starts a show of the canvases with the settings last chosen. */
	public static void startSlideshow(Frame owner, VisualCanvas[] canvases) {
		startSlideshow(owner, canvases, false);
	}

	/**
	 * Starts a show of the canvases with the settings last chosen.
	 * @param waitForAudio the default for a canvas with a sound to stay until the sound ends,
	 * until a choice is kept in the settings.
	 */
	public static void startSlideshow(Frame owner, VisualCanvas[] canvases, boolean waitForAudio) {
		// With no canvases nothing is built or shown.
		if (canvases == null || canvases.length == 0) return;
		PreferenceManager p = PreferenceManager.roaming;
		// A RuntimeException from building or starting the show goes to an error dialog instead of
		// reaching the caller.
		try {
			new VisualCanvasSlideShow(owner, canvases,
					p.getFloat(KEY_DURATION, 5),
					p.getString(KEY_TRANSITION, ""),
					p.getFloat(KEY_TRANSITION_DURATION, 1),
					p.getBoolean(KEY_LOOP, false),
					p.getBoolean(KEY_WAIT_FOR_AUDIO, waitForAudio),
					getMusic()).start();
		} catch (RuntimeException e) {
			ErrorManager.showErrorDialog(e, e.getLocalizedMessage(), false);
		}
	}

	/**
	 * Returns null when no music is stored or the stored file no longer exists, so a missing file
	 * falls back to no music.
	 */
	private static File getMusic() {
		String s = PreferenceManager.roaming.getString(KEY_MUSIC, "");
		if (s == null || s.length() == 0) return null;
		File f = new File(s);
		return f.exists() ? f : null;
	}

	/** Shows the settings of the show; OK keeps them and starts the show. */
	public static void showDialog(Frame owner, VisualCanvas[] canvases) {
		showDialog(owner, canvases, false);
	}

	public static void showDialog(Frame owner, VisualCanvas[] canvases, boolean waitForAudio) {
		PreferenceManager p = PreferenceManager.roaming;
		final Strings strings = ApplicationFrame.strings;
		// The show duration ranges from 0.5 to 600 in steps of 0.5; the transition duration ranges
		// from 0 to 10 in steps of 0.25.
		JSpinner duration = new JSpinner(new SpinnerNumberModel(p.getFloat(KEY_DURATION, 5), 0.5, 600, 0.5));
		JSpinner transitionDuration = new JSpinner(new SpinnerNumberModel(p.getFloat(KEY_TRANSITION_DURATION, 1), 0, 10, 0.25));
		// Entry i + 1 of the combo box stands for names[i], because entry 0 is the random choice.
		// A stored name that matches nothing leaves entry 0 selected.
		String[] names = TransitionManager.getNames(false);
		String[] shownNames = TransitionManager.getNames(true);
		JComboBox transition = new JComboBox();
		transition.addItem(strings.get("VisualCanvasSlideShow.RandomTransition"));
		for (int i = 0; i < shownNames.length; i++)
			transition.addItem(shownNames[i]);
		String current = p.getString(KEY_TRANSITION, "");
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(current)) transition.setSelectedIndex(i + 1);
		JCheckBox loop = new JCheckBox(strings.get("VisualCanvasSlideShow.Loop"), p.getBoolean(KEY_LOOP, false));
		JCheckBox wait = new JCheckBox(strings.get("VisualCanvasSlideShow.WaitForAudio"), p.getBoolean(KEY_WAIT_FOR_AUDIO, waitForAudio));
		final JLabel musicLabel = new JLabel();
		// A one-element array, so the final-captured listeners below can replace the chosen file.
		final File[] music = new File[] {getMusic()};
		musicLabel.setText(music[0] == null ? strings.get("VisualCanvasSlideShow.NoMusic") : music[0].getName());
		JButton chooseMusic = new JButton(strings.get("VisualCanvasSlideShow.ChooseMusic"));
		JButton clearMusic = new JButton(strings.get("VisualCanvasSlideShow.NoMusic"));
		chooseMusic.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				if (chooser.showOpenDialog((JComponent)e.getSource()) == JFileChooser.APPROVE_OPTION) {
					music[0] = chooser.getSelectedFile();
					musicLabel.setText(music[0].getName());
				}
			}
		});
		clearMusic.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				music[0] = null;
				musicLabel.setText(strings.get("VisualCanvasSlideShow.NoMusic"));
			}
		});

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		// Each row puts its label in column 0 and its control in column 1.
		Object[][] rows = {
			{strings.get("VisualCanvasSlideShow.Duration"), duration},
			{strings.get("VisualCanvasSlideShow.Transition"), transition},
			{strings.get("VisualCanvasSlideShow.TransitionDuration"), transitionDuration},
			{strings.get("VisualCanvasSlideShow.Music"), musicLabel}
		};
		for (int i = 0; i < rows.length; i++) {
			c.gridx = 0;
			c.gridy = i;
			c.gridwidth = 1;
			panel.add(new JLabel((String)rows[i][0]), c);
			c.gridx = 1;
			panel.add((JComponent)rows[i][1], c);
		}
		// gridy is still on the last row, the music row, so both music buttons sit beside the
		// music label.
		c.gridx = 2;
		panel.add(chooseMusic, c);
		c.gridx = 3;
		panel.add(clearMusic, c);
		// The two check boxes span all four columns below the rows.
		c.gridx = 0;
		c.gridwidth = 4;
		c.gridy = rows.length;
		panel.add(loop, c);
		c.gridy++;
		panel.add(wait, c);

		int choice = JOptionPane.showConfirmDialog(owner, panel, strings.get("VisualCanvasSlideShow.Title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Cancel or closing the dialog stores nothing and starts no show.
		if (choice != JOptionPane.OK_OPTION) return;
		p.setFloat(KEY_DURATION, ((Number)duration.getValue()).floatValue());
		p.setFloat(KEY_TRANSITION_DURATION, ((Number)transitionDuration.getValue()).floatValue());
		int t = transition.getSelectedIndex();
		// An index of 0 (the random entry) or -1 (no selection) is stored as an empty name.
		p.setString(KEY_TRANSITION, t <= 0 ? "" : names[t - 1]);
		p.setBoolean(KEY_LOOP, loop.isSelected());
		p.setBoolean(KEY_WAIT_FOR_AUDIO, wait.isSelected());
		p.setString(KEY_MUSIC, music[0] == null ? "" : music[0].getAbsolutePath());
		// The show rereads the values just stored; waitForAudio is used only if no choice was
		// kept.
		startSlideshow(owner, canvases, waitForAudio);
	}

	VisualCanvasSlideShow(Frame owner, VisualCanvas[] canvases, float duration, String transition,
			float transitionDuration, boolean loop, boolean waitForAudio, File music) {
		// Non-modal, so the caller returns while the show runs.
		super(owner, false);
		setUndecorated(true);
		// The dialog covers the whole screen of the owner, or its own screen when there is no
		// owner.
		GraphicsConfiguration gc = (owner != null) ? owner.getGraphicsConfiguration() : getGraphicsConfiguration();
		Rectangle screen = gc.getBounds();
		setBounds(screen);
		looping = loop;
		// Without a pad color the show ends where it began, so it can repeat; with one it fades
		// in from black and back out.
		animation = new SlideShowAnimation(new Dimension(screen.width, screen.height), canvases, waitForAudio,
				duration, transitionDuration, transition, "", loop ? null : Color.black, music);
		// For example, frame lengths of 3000, 1000 and 3000 give starts 0, 3000 and 4000 and a
		// length of 7000.
		int n = animation.getFrameCount();
		frameStarts = new long[n];
		long t = 0;
		for (int i = 0; i < n; i++) {
			frameStarts[i] = t;
			t += animation.getFrameLength(i, 1000);
		}
		length = Math.max(1, t);
		for (int i = 0; i < animation.getAudioTrackCount(); i++) {
			AudioTrack track = animation.getAudioTrack(i);
			for (int j = 0; j < track.getAudioEntryCount(); j++)
				audio.add(track.getAudioEntry(j));
		}

		JComponent content = new JComponent() {
			protected void paintComponent(Graphics g) {
				g.setColor(Color.black);
				g.fillRect(0, 0, getWidth(), getHeight());
				// The black fill shows around or behind the frame, and alone before the first
				// frame.
				if (frame >= 0) animation.paint((Graphics2D)g, frame);
			}
		};
		setContentPane(content);
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				stop();
			}
		};
		content.addMouseListener(mouse);
		// Keys reach the dialog because start() requests focus after showing it.
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				stop();
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				stop();
			}
		});
		// 1000 / 24 is 41 ms in integer division, about 24 ticks a second.
		timer = new Timer(1000 / 24, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				advance();
			}
		});
	}

	/** The frame shown at a time (in milliseconds from the start), or -1 once the show is over. */
	static int getFrameAt(long[] frameStarts, long length, long time, boolean looping) {
		// Past the end, a show that does not loop is over; a looping one wraps. With starts {0,
		// 3000, 4000} and length 7000, time 8500 wraps to 1500 and gives frame 0.
		if (time >= length) {
			if (!looping) return -1;
			time = time % length;
		}
		int i = 0;
		// Linear scan for the last frame whose start is at or before the time; time 3500 gives
		// frame 1.
		while (i + 1 < frameStarts.length && frameStarts[i + 1] <= time)
			i++;
		return i;
	}

	/**
	 * startTime is set after the window is shown, and advance() runs once before the timer starts,
	 * so the first frame appears without waiting a tick.
	 */
	void start() {
		setVisible(true);
		requestFocus();
		startTime = System.currentTimeMillis();
		advance();
		timer.start();
	}

	void advance() {
		long elapsed = System.currentTimeMillis() - startTime;
		int f = getFrameAt(frameStarts, length, elapsed, looping);
		if (f == -1) {
			stop();
			return;
		}
		// Sounds start with their slides; a repeated show plays them again.
		long inPass = elapsed % length;
		// With length 7000, elapsed 15000 gives pass 2 and inPass 1000. The start of a new pass
		// lets each sound play again.
		if (elapsed / length != pass) {
			pass = elapsed / length;
			played.clear();
		}
		for (int i = 0; i < audio.size(); i++) {
			AudioEntry entry = (AudioEntry)audio.get(i);
			// Start times are multiplied by 1000 to compare with milliseconds. Every entry whose
			// start has passed since the last tick starts on this tick, and each starts once per
			// pass.
			if (!played.contains(entry) && entry.getStartTime() * 1000 <= inPass) {
				played.add(entry);
				entry.play(true, System.currentTimeMillis());
			}
		}
		// Repaints only when the frame changes, not on every tick.
		if (f != frame) {
			frame = f;
			repaint();
		}
	}

	void stop() {
		timer.stop();
		// Stops every audio entry, including ones not yet played.
		for (int i = 0; i < audio.size(); i++)
			((AudioEntry)audio.get(i)).stop();
		setVisible(false);
		dispose();
	}
}
