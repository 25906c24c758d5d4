/*
 * Shows a dialog that exports an Animation. A CardLayout switches between a preset-driven basic
 * card, a tree-driven expert card and a progress card. The export button starts a background
 * thread that runs export(). That method asks for a destination, switches to the progress card,
 * hands the work to the active panel's export method and then offers to open the result. Both
 * panels share the dialog's PreferenceManager: they read remembered choices when built and write
 * new choices as the user acts, and export() pushes these to the backups at the end.
 * AnimationExporter instances are built once, lazily, and looked up by file type.
 */
package com.t4l.animation.export;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.ScaledAnimation;
import com.t4l.awt.EmptyIcon;
import com.t4l.awt.SimpleTextBox;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.FakeModalDialog;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.job.Job;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.JIdler;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class AnimationExportDialog extends FakeModalDialog {
	final static public Strings strings = Strings.getStrings("com/t4l/animation/export/Dialog");
	
	/**
	 * Three distinct mode constants. setMode accepts only these values and chooses a card from
	 * them.
	 */
	final public static int BASIC_MODE = 43;
	final public static int EXPERT_MODE = 44;
	final public static int PROGRESS_MODE = 49;

	final public static boolean usingMac = OSTricks.usingMac;
	
	protected final static float SMALL_FONT_SIZE = 11.0f;
	
	/**
	 * The last basic or expert mode chosen in any dialog. Because it is static, it carries over to
	 * the next dialog built in the same VM. PROGRESS_MODE is never stored here.
	 */
	private static int staticMode = BASIC_MODE;

	/**
	 * Per-dialog preference store. The constructor adds the roaming store as a backup, and
	 * export() calls saveToBackups after each export.
	 */
	PreferenceManager preferences = new PreferenceManager("Export Dialog Preferences", new Properties());
	
	CardLayout cardLayout = new CardLayout();
	JPanel cardPanel = new JPanel(cardLayout);
	JPanel buttonRow = new JPanel(new GridBagLayout());
	JButton toggleButton = new JButton();
	JButton exportButton = new JButton(strings.get("Export"));
	JButton cancelButton = new JButton(strings.get("Cancel"));
	
	BasicPanel basicPanel;
	ExpertPanel expertPanel;
	/**
	 * The card shown during an export. It only holds the dialog's own feedback monitor when the
	 * host isn't an ApplicationFrame.
	 */
	JPanel progressPanel = new JPanel(new GridBagLayout());
	
	Animation animation;
	JFrame host;
	/**
	 * Set only in the constructor, and only for hosts that aren't an ApplicationFrame. The cancel
	 * paths check it for null.
	 */
	FeedbackMonitor feedbackMonitor;
	
	public AnimationExportDialog(ApplicationFrame container, Animation animation) {
		super(container, strings.get("ExportAnimation"));
		
		host = container;
		
		// The animation must be set before ExpertPanel is built. Restoring the size combo's saved
		// index in that constructor reads the animation's width and height.
		setAnimation(animation);
		
		// The backup store is attached before the panels are built, because both panel
		// constructors read preferences.
		preferences.addBackup(PreferenceManager.roaming);
		
		// Each panel keeps a reference back to this dialog for its animation, preferences and
		// exporter lookup.
		basicPanel = new BasicPanel(this);
		expertPanel = new ExpertPanel(this);
		
		setResizable(false);

		getContentPane().setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		
		c.gridx = 0; c.gridy = 0; c.weightx = 1.0; c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 5, 5, 5);
		getContentPane().add(cardPanel, c);
		c.gridy++;
		
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		getContentPane().add(buttonRow, c);
		
		c.gridx = 0; c.gridy = 0; c.insets = new Insets(3, 3, 3, 3);
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 0.0; c.weighty = 0.0;
		
		// The basic/expert toggle is only offered when QTMiddleMan reports QTJavaWorking.
		// Otherwise an empty placeholder fills its cell, so cancel and export keep their columns.
		if (QTMiddleMan.isQTJavaWorking())
			buttonRow.add(toggleButton, c);
		else buttonRow.add(new JPanel(), c);
		c.gridx++;
		c.weightx = 1.0;
		// Weighted filler that pushes the cancel and export buttons to the right edge of the row.
		buttonRow.add(new JPanel(), c);
		c.gridx++; c.weightx = 0.0;
		buttonRow.add(cancelButton, c);
		c.gridx++;
		buttonRow.add(exportButton, c);
		
		// Without QTJavaWorking the dialog stays in expert mode, because the toggle that could
		// leave that mode isn't added to the row.
		if (QTMiddleMan.isQTJavaWorking())
			setMode(staticMode);
		else setMode(EXPERT_MODE);
		
		// The toggle does nothing in PROGRESS_MODE; setMode also disables the button in that mode.
		toggleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (getMode() == BASIC_MODE)
					setMode(EXPERT_MODE);
				else if (getMode() == EXPERT_MODE)
					setMode(BASIC_MODE);
			}
		});
		
		// export() runs on its own thread, so the event thread stays free to repaint progress and
		// handle cancel. exportInProgress stops a second click from starting another export while
		// one is running.
		exportButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!exportInProgress) {
					Thread t = new Thread(exportRunnable, "export-thread");
					t.start();
				}
			}
		});
		
		// Cancel and window-close both stop a running export through the dialog's own monitor and
		// then hide the dialog. For ApplicationFrame hosts the field is null, so only the hide
		// happens.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (feedbackMonitor != null)
					feedbackMonitor.cancel();
				setVisible(false);
			}
		});
		
		this.addWindowListener(new WindowAdapter() {
        	public void windowClosing(WindowEvent e) {
				if (feedbackMonitor != null)
					feedbackMonitor.cancel();
				setVisible(false);
        	}
        });
		
		// ApplicationFrame hosts get their monitor from the frame in export(). The in-dialog
		// monitor, ranging from 0 to 100, is only built for other hosts and placed centred on the
		// progress card.
		if (!(host instanceof ApplicationFrame)) {
			feedbackMonitor = new FeedbackMonitor(strings.get("Exporting"),
					0, 100);
			
			c.gridx = 0; c.gridy = 0; c.weightx = 1.0; c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.CENTER;
			progressPanel.add(feedbackMonitor, c);
		}
		
		pack();
		this.setLocationRelativeTo(null);
	}

	boolean exportInProgress = false;
	
	/**
	 * Wraps export() so the flag is cleared even when export throws. One example is the
	 * UserCancelledException raised when the save dialog returns no file.
	 */
	Runnable exportRunnable = new Runnable() {
		public void run() {
			exportInProgress = true;
			try {
				export();
			} finally {
				exportInProgress = false;
			}
		}
	};
	
	/**
	 * Built lazily by getAnimationExporters and reused after that.
	 */
	AnimationExporter exporters[];
	/**
	 * Holds 0 until the constructor's setMode call.
	 */
	int currentMode;
	
	static {
		// Runs once when the class loads. On the Mac, if the user's Movies folder exists, it
		// becomes the default directory for the SaveMovieAs dialog title.
		if (OSTricks.usingMac) {
			File movieDir = new File(System.getProperty("user.home") + "/Movies");
			if (movieDir.exists())
				MiscIO.setDefaultDirectory(strings.get("SaveMovieAs"), movieDir);
		}
	}
	
	/**
	 * Runs on the export thread in four steps: pick the file type and decide whether a movie is
	 * being saved, choose a destination, run the active panel's export against a monitor, then
	 * report. If the save dialog gives no file, it throws UserCancelledException before any mode
	 * change, and that exception leaves the thread through exportRunnable.
	 */
	public void export() {
		// The iDVD choice only counts in basic mode. It always writes MOV into the Movies folder
		// under the animation's name, with no save dialog.
		boolean iDVD = (getMode() == BASIC_MODE && basicPanel.isIDVDSelected());
		
		// Defaults to the dialog's own monitor. It is replaced by the frame's monitor for
		// ApplicationFrame hosts.
		FeedbackMonitor monitor = feedbackMonitor;
		boolean savingMovie = false;
		String fileType;
		if (iDVD)
			fileType = "MOV";
		else if (getMode() == BASIC_MODE) {
			fileType = basicPanel.getFileType();
			// In basic mode every choice except GIF counts as a movie. This only decides which
			// title the save dialog gets.
			savingMovie = fileType != "GIF";
		} else {
			fileType = expertPanel.getFileType();
			savingMovie = expertPanel.isMovieMode();
		}
		
		File dest;
		
		if (iDVD) {
			// Save to Movies.
			String userHome = System.getProperty("user.home");
			dest = MiscIO.getUniqueFile(new File(userHome +
					"/Movies/" + animation.getName() + ".MOV"));
		} else {
			String title = strings.get("SaveAs");
			if (savingMovie) title = strings.get("SaveMovieAs");
			
			dest = MiscIO.saveFileDialog(null, host, title,
					animation.getName(), fileType);
			
			if (dest == null) throw new UserCancelledException();
		}
		
		// With an ApplicationFrame host the dialog hides at once, and progress appears in a
		// monitor the frame shows, starting at 0.
		if (host instanceof ApplicationFrame) {
			setVisible(false);
			monitor = ((ApplicationFrame)host).showFeedbackMonitor(
					0.0f, strings.get("Exporting..."), strings.get("Exporting"));
		}

		File exportedFile = null;
		boolean launch = false;
		boolean showDialog = true;
		// Each branch first switches to the progress card, which disables toggle and export, and
		// hides the dialog once the panel returns. After an iDVD export neither the launch option
		// nor the finished message is offered. In expert mode, launch is only offered for movie
		// types, because frame exports return null.
		if (getMode() == BASIC_MODE) {
			setMode(PROGRESS_MODE);
			exportedFile = basicPanel.export(monitor, dest);
			setVisible(false);
			launch = !iDVD;
			showDialog = !iDVD;
		} else if (getMode() == EXPERT_MODE) {
			setMode(PROGRESS_MODE);
			exportedFile = expertPanel.export(monitor, dest);
			setVisible(false);
			launch = expertPanel.isMovieMode();
		}
		
		// Reached whether or not the export was cancelled; the cancel state is read only after
		// finish.
		monitor.finish();
		
		// Pushes the selection the panel recorded during this export to the backup stores.
		preferences.saveToBackups();
		
		// No message follows a cancelled export. When launch is set, the options are Launch then
		// OK, so a returned index of 0 means Launch.
		if (!monitor.isCancelled() && showDialog) {
			String options[];
			String text;
		
			if (launch) {
				options = new String[] {
					strings.get("Launch"),
					strings.get("OK")
				};
				text = strings.get("FinishedMessage");
			} else {
				options = new String[] { strings.get("OK") };
				text = strings.get("FinishedMessageNoLaunch");
			}
		
			int c = MessageDialog.showDialog(host,
					strings.get("FinishedExportingDialogTitle"),
					MessageDialog.INFORMATION_ICON, text,
					null, options, null, null, null, true);
		
			if (c == 0 && launch) {
				// If the platform can't open the exported file, the failure is only logged to
				// standard error.
				if (!OSTricks.openFile(exportedFile))
					System.err.println(strings.get("OpenError", exportedFile.getAbsolutePath()));
			}
		}
	}
	
	/**
	 * The QT exporter is tried first, and any Throwable while building it just leaves it out. The
	 * GIF exporter is always added, so the array holds one or two entries. Order matters because
	 * getAnimationExporter returns the first match.
	 */
	protected AnimationExporter[] getAnimationExporters() {
		if (exporters == null) {
			Vector<AnimationExporter> list = new Vector<AnimationExporter>();
			
			try {
				list.add(new QTAnimationExporter());
			} catch (Throwable e) {
			}
			
			list.add(new GifAnimationExporter());
			exporters = list.toArray(new AnimationExporter[list.size()]);
		}
		
		return exporters;
	}
	
	/**
	 * Case-insensitive search over each exporter's getMovieTypes, in array order. The first
	 * exporter that lists the type wins, and null is returned when none does.
	 */
	protected AnimationExporter getAnimationExporter(String fileType) {
		AnimationExporter candidates[] = getAnimationExporters();
		
		for (int i = 0; i < candidates.length; i++) {
			String types[] = candidates[i].getMovieTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(fileType))
					return candidates[i];
			}
		}
		
		return null;
	}
	
	public void setAnimation(Animation animation) {
		this.animation = animation;
	}
	
	public int getMode() {
		return currentMode;
	}
	
	/**
	 * Throws for any value other than the three mode constants. The three cards are added on the
	 * first call only, once the constructor has built both panels. Only basic and expert modes are
	 * copied into staticMode, so a new dialog never opens on the progress card.
	 */
	public void setMode(int mode) {
		if (mode != BASIC_MODE && mode != EXPERT_MODE &&
				mode != PROGRESS_MODE)
			throw new IllegalArgumentException("The mode must be either BASIC_MODE or EXPERT_MODE.");
		
		if (cardPanel.getComponentCount() == 0) {
			cardPanel.add(basicPanel, "basic");
			cardPanel.add(expertPanel, "expert");
			cardPanel.add(progressPanel, "progress");
		}
		
		currentMode = mode;
		if (mode == BASIC_MODE) {
			cardLayout.show(cardPanel, "basic");
			toggleButton.setText(strings.get("ExpertSettings"));
			toggleButton.setEnabled(true);
			exportButton.setEnabled(true);
			staticMode = currentMode;
		}
		else if (mode == EXPERT_MODE) {
			cardLayout.show(cardPanel, "expert");
			toggleButton.setText(strings.get("BasicSettings"));
			toggleButton.setEnabled(true);
			exportButton.setEnabled(true);
			staticMode = currentMode;
		} else if (mode == PROGRESS_MODE) {
			cardLayout.show(cardPanel, "progress");
			toggleButton.setEnabled(false);
			exportButton.setEnabled(false);
		}
	}
	
	/**
	 * Lists the preset export targets as one radio group, each with a small caption underneath.
	 * getFileType gives export() the extension for the save dialog. export runs the matching
	 * exporter and stores the choice as an index from 0 to 5 in preferences.
	 */
	static class BasicPanel extends JPanel {
		JRadioButton iDVDButton;
		JRadioButton podcastButton;
		JRadioButton webButton;
		JRadioButton presentationButton;
		JRadioButton fullButton;
		JRadioButton gifButton;
		
		JLabel podcastLabel;
		JLabel webLabel;
		JLabel presentationLabel;
		JLabel fullLabel;
		JLabel gifLabel;
		JLabel iDVDLabel;
		
		final AnimationExportDialog owner;
		
		/**
		 * Maps the selected preset to an extension. Off the Mac, podcast and web use MOV,
		 * presentation and full quality use AVI, and GIF stays GIF. iDVDButton isn't handled here,
		 * but export() only calls this method when iDVD isn't selected.
		 */
		public String getFileType() {
			if (webButton.isSelected()) return "MOV";
			else if (podcastButton.isSelected()) {
				if (usingMac) return "MP4";
				else return "MOV";
			}
			else if (presentationButton.isSelected() ||
					fullButton.isSelected()) {
				if (usingMac) return "MOV";
				else return "AVI";
			} else if (gifButton.isSelected())
				return "GIF";
			
			throw new RuntimeException("Unrecognized selection.");
		}
		
		public BasicPanel(AnimationExportDialog dialog) {
			super(new GridBagLayout());
			owner = dialog;
			
			iDVDButton = new JRadioButton(strings.get("iDVD"));
			
			podcastButton = new JRadioButton(strings.get("Podcast"));
			webButton = new JRadioButton(strings.get("Web"));
			presentationButton = new JRadioButton(strings.get("Presentation"));
			fullButton = new JRadioButton(strings.get("FullQuality"));
			gifButton = new JRadioButton(strings.get("AnimatedGIF"));
			
			podcastLabel = new JLabel(usingMac ?
					strings.get("320x240MP4") :
					strings.get("320x240MOV"));
			webLabel = new JLabel(strings.get("320x240MOV"));
			presentationLabel = new JLabel(usingMac ?
					strings.get("640x480MOV") :
					strings.get("640x480AVI"));
			fullLabel = new JLabel(usingMac ?
					strings.get("ActualMOV") :
					strings.get("ActualAVI"));
			gifLabel = new JLabel(strings.get("ActualGIF"));
			
			iDVDLabel = new JLabel(strings.get("iDVDLabel"));
			
			// One group makes all six buttons mutually exclusive. That includes iDVDButton even
			// when it isn't added to the panel.
			ButtonGroup g = new ButtonGroup();
			g.add(podcastButton);
			g.add(webButton);
			g.add(presentationButton);
			g.add(fullButton);
			g.add(gifButton);
			g.add(iDVDButton);
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0; c.gridy = 0; c.weightx = 1.0; c.weighty = 0.0;
			c.insets = new Insets(10, 0, 10, 10);
			c.anchor = GridBagConstraints.WEST;
			
			// Title
			add(new JLabel(strings.get("ExportFor")), c);
			
			// Buttons are indented 37 pixels and captions 61, so each caption sits under its
			// button's text. The 12 pixel bottom gap on captions separates one option from the
			// next.
			Insets buttonInsets = new Insets(2, 37, 2, 2);
			Insets labelInsets = new Insets(0, 61, 12, 2);
			
			// Add all of the options and explanatory text.
			c.gridy++;
			c.insets = buttonInsets;
			add(podcastButton, c);
			c.gridy++;
			c.insets = labelInsets;
			add(podcastLabel, c);
			
			c.gridy++;
			c.insets = buttonInsets;
			add(webButton, c);
			c.gridy++;
			c.insets = labelInsets;
			add(webLabel, c);
			
			c.gridy++;
			c.insets = buttonInsets;
			add(presentationButton, c);
			c.gridy++;
			c.insets = labelInsets;
			add(presentationLabel, c);
			
			c.gridy++;
			c.insets = buttonInsets;
			add(fullButton, c);
			c.gridy++;
			c.insets = labelInsets;
			add(fullLabel, c);
			
			c.gridy++;
			c.insets = buttonInsets;
			add(gifButton, c);
			c.gridy++;
			c.insets = labelInsets;
			add(gifLabel, c);
			
			// Pick the last option used.
			int i = dialog.preferences.getInt(
					"animation.export.dialog.basic.selected.button", 3);
			
			// isIDVDAvailable returns false, so this row is not added and a stored 5 falls back to
			// 3, full quality. A stored value outside 0 to 5 leaves no button selected.
			if (usingMac && isIDVDAvailable()) {
				c.gridy++;
				c.insets = buttonInsets;
				add(iDVDButton, c);
				c.gridy++;
				c.insets = labelInsets;
				add(iDVDLabel, c);
			} else if (i == 5) {
				i = 3;
			}

			if (i == 0) podcastButton.setSelected(true);
			if (i == 1) webButton.setSelected(true);
			if (i == 2) presentationButton.setSelected(true);
			if (i == 3) fullButton.setSelected(true);
			if (i == 4) gifButton.setSelected(true);
			if (i == 5) iDVDButton.setSelected(true);
			
			// All captions share one font at the 11 point SMALL_FONT_SIZE, derived from the
			// podcast label's font.
			Font labelFont = podcastLabel.getFont().deriveFont(SMALL_FONT_SIZE);
			gifLabel.setFont(labelFont);
			fullLabel.setFont(labelFont);
			presentationLabel.setFont(labelFont);
			webLabel.setFont(labelFont);
			podcastLabel.setFont(labelFont);
			iDVDLabel.setFont(labelFont);
		}
		
		public boolean isIDVDSelected() {
			return iDVDButton.isSelected();
		}
		
		public boolean isIDVDAvailable() {
			return false;
		}
		
		/**
		 * Builds an AppleScript as one string, prints it to standard error between marker lines,
		 * and runs it through OSTricks.runAppleScript. The script's own run handler prompts for
		 * the movie to use. The method always returns null.
		 */
		public String exportIDVD(File f) {
			String script =
			"on run" + '\n' +
			"	set these_items to (choose file with prompt \"Pick a Movie:\") as list" + '\n' +
			"	open these_items" + '\n' +
			"end run" + '\n' +
			'\n' +
			"on open these_items" + '\n' +
			"	try" + '\n' +
			"		if the (count of these_items) is greater than 1 then" + '\n' +
			"			quit" + '\n' +
			"		end if" + '\n' +
			'\n' +
			"		my make_project()" + '\n' +
			'\n' +
			"		set the item_info to (item 1 of these_items)" + '\n' +
			'\n' +
			"		set movie_file to item_info" + '\n' +
			"		set movie_info to get info for movie_file" + '\n' +
			"		set movie_name to the name of movie_info" + '\n' +
			"		tell application \"iDVD\"" + '\n' +
			"			activate" + '\n' +
			"			set quite mode to true" + '\n' +
			"			set motion mode to false" + '\n' +
			"			set the name of menu 1 to movie_name" + '\n' +
			"			set current_menu to movie_name" + '\n' +
			"		end tell" + '\n' +
			'\n' +
			"		tell application \"iDVD\"" + '\n' +
			"		set this_movie to make new movie at end of movies of the current menu with properties {name:movie_name, path:movie_file}" + '\n' +
			"		end tell" + '\n' +
			"		set the menu_title to (\"Movie\") as string" + '\n' +
			"		tell application \"iDVD\" to show object with name (get name of menu 1)" + '\n' +
			"	on error error_message number error_number" + '\n' +
			"	end try" + '\n' +
			"end open" + '\n' +
			'\n' +
			"on make_project()" + '\n' +
			"	tell application \"iDVD\"" + '\n' +
			"		activate" + '\n' +
			"		display dialog \"Save the current project before closing?\" buttons {\"Cancel\", \"No\", \"Yes\"} default button 3" + '\n' +
			"		if the button returned of the result is \"Yes\" then" + '\n' +
			"			save project" + '\n' +
			"		end if" + '\n' +
			"		repeat" + '\n' +
			"		display dialog \"Enter the name to use for the DVD disc created by the new project.\" & \u00c2" + '\n' +
			"				return & return & \"This name can be changed later in the Project Info panel accessed from the Project menu.\" default answer \"\"" + '\n' +
			"			set the disc_name to (the text returned of the result) as string" + '\n' +
			"			if the disc_name is \"\" then" + '\n' +
			"				beep" + '\n' +
			"				display dialog \"The DVD disc name cannot be an empty string.\" buttons {\"OK\"} default button 1" + '\n' +
			"			else" + '\n' +
			"				exit repeat" + '\n' +
			"			end if" + '\n' +
			"		end repeat" + '\n' +
			"		set the new_project to choose file name with prompt \"Name and location for the new project file:\"" + '\n' +
			"		set the project_path to (POSIX path of the new_project) as string" + '\n' +
			"		new project save current \"NO\" path project_path name disc_name" + '\n' +
			"	end tell" + '\n' +
			"end make_project";
			
			System.err.println("****\n" + script + "\n****");
			
			OSTricks.runAppleScript(script);
			
			return null;
		}
		
		/**
		 * Wraps the owner's animation in a ScaledAnimation for the fixed-size presets: 320 by 240
		 * for podcast and web, 640 by 480 for presentation. Full quality, GIF and iDVD export at
		 * the animation's own size. The string passed to exportMovie names the preset. The
		 * selection index is stored only after exportMovie returns, so an export that throws
		 * leaves the previous choice remembered.
		 */
		public File export(FeedbackMonitor monitor, File dest) {
			Animation toExport = owner.animation;
			File returnValue = null;

			if (podcastButton.isSelected()) {
				toExport = new ScaledAnimation(toExport, true, 320, 240);
				AnimationExporter exporter = owner.getAnimationExporter(
						usingMac ? "MP4" : "MOV");
				returnValue = exporter.exportMovie(toExport, "podcast", monitor, dest, owner.preferences);
				owner.preferences.setInt("animation.export.dialog.basic.selected.button", 0);
			} else if (webButton.isSelected()){
				toExport = new ScaledAnimation(toExport, true, 320, 240);
				AnimationExporter exporter = owner.getAnimationExporter(
						usingMac ? "MP4" : "MOV");
				returnValue = exporter.exportMovie(toExport, "web", monitor, dest, owner.preferences);
				owner.preferences.setInt("animation.export.dialog.basic.selected.button", 1);
			} else if (presentationButton.isSelected()) {
				toExport = new ScaledAnimation(toExport, true, 640, 480);
				AnimationExporter exporter = owner.getAnimationExporter(
						usingMac ? "MOV" : "AVI");
				returnValue = exporter.exportMovie(toExport, "presentation", monitor, dest, owner.preferences);
				owner.preferences.setInt("animation.export.dialog.basic.selected.button", 2);
			} else if (fullButton.isSelected()) {
				AnimationExporter exporter = owner.getAnimationExporter(
						usingMac ? "MOV" : "AVI");
				returnValue = exporter.exportMovie(toExport, "fullQuality", monitor, dest, owner.preferences);
				owner.preferences.setInt("animation.export.dialog.basic.selected.button", 3);
			} else if (gifButton.isSelected()) {
				AnimationExporter exporter = owner.getAnimationExporter("GIF");
				returnValue = exporter.exportMovie(toExport, "factory", monitor, dest, owner.preferences);
				owner.preferences.setInt("animation.export.dialog.basic.selected.button", 4);
			} else if (iDVDButton.isSelected()) {
				AnimationExporter exporter = owner.getAnimationExporter("MOV");
				returnValue = exporter.exportMovie(toExport, "fullQuality", monitor, dest, owner.preferences);
				// The monitor is finished before the script runs. export() then receives the file
				// returned by exportMovie.
				monitor.finish();
				System.out.println("DEST: " + dest);
				exportIDVD(dest);
				owner.preferences.setInt("animation.export.dialog.basic.selected.button", 5);
			} else throw new RuntimeException("Couldn't identify the selected export type.");
			
			return returnValue;
		}
	}

	/**
	 * Lets the user pick, from a tree, either a movie type offered by the exporters or an image
	 * type for a frame sequence. A size section and a settings summary sit beside the tree.
	 * Selecting a leaf starts a DescriptionJob on its own thread; the job fills in the video and
	 * audio summary and caches it in preferences by type. The width and height spinners, the
	 * preset combo and the constrain checkbox keep each other in step through the shared adjusting
	 * counter and ratio.
	 */
	static class ExpertPanel extends JPanel {
		JTree tree;
		JComboBox size;
		CardLayout cardLayout;
		JPanel sizePanel;
		JPanel resizePanel;
		JPanel fixedPanel;
		JLabel fixedWidth;
		JLabel fixedHeight;
		
		JSpinner width;
		JSpinner height;
		JScrollPane scrollPane;
		JCheckBox constrain;
		JLabel settingsLabel;
		JLabel settingDesc1;
		JLabel settingDesc2;
		JLabel settingInfo1;
		JLabel settingInfo2;
		SimpleTextBox stb;
		SimpleTextBoxComponent stbc;
		JButton saveSettings;
		
		JLabel sizeLabel;
		
		TreeSelectionListener treeListener;
		
		final AnimationExportDialog owner;
		
		/**
		 * Construction time of the newest DescriptionJob. Older jobs compare themselves against it
		 * and return without showing anything.
		 */
		long lastConstructedJob;
		/**
		 * Counts jobs started but not yet finished. It is changed only while holding the idler's
		 * lock, and the idler stops when it returns to zero.
		 */
		int jobCtr;
		
		class DescriptionJob implements Job {
			String fileType;
			long constructed;
			boolean finished = false;
			
			/**
			 * Marks this job as the newest and starts the idler. Each construction adds one to
			 * jobCtr, and only a finished job takes it back.
			 */
			public DescriptionJob(String s) {
				fileType = s;
				constructed = System.currentTimeMillis();
				lastConstructedJob = constructed;
				synchronized (idler) {
					jobCtr++;
					idler.start();
				}
			}
			
			/**
			 * Holds the stack trace from the first run() call. A second call prints both traces to
			 * standard error, so repeated runs of one job show up in the log.
			 */
			String firstRun = null;
			public void run() {
				if (firstRun == null) firstRun = ErrorManager.getStackTrace();
				else {
					System.err.println(firstRun);
					System.err.println(ErrorManager.getStackTrace());
				}
				
				run(true);
			}
			
			/**
			 * Returns true once a summary has been shown. Cached strings are used when the type's
			 * video key is non-empty. Otherwise, and only when willingToWait is true, the
			 * exporter's getMovieTypeDescription is asked; its third entry is a fixed size or
			 * null. A non-null size shows the fixed card and null shows the resize card. For
			 * fileType "MOV" the keys are animation.export.dialog.mov.video, .audio and .size.
			 */
			public boolean run(boolean willingToWait) {
				if (finished) return true;
				String type = fileType.toLowerCase();
				boolean returnValue = false;
				try {
					// Only the most recently requested description is still wanted.
					if (constructed != lastConstructedJob) return false;
					
					String settings[] = null;
					String key = "animation.export.dialog." + type + ".video";
					
					Dimension d = null;
					
					if (owner.preferences.getString(key, "").length() > 0) {
						settings = new String[2];
						settings[0] = owner.preferences.getString(
								"animation.export.dialog." + type + ".video", null);
						settings[1] = owner.preferences.getString(
								"animation.export.dialog." + type + ".audio", null);
						
						d = owner.preferences.getDimension(
								"animation.export.dialog." + type + ".size", null);
					} else if (willingToWait) {
						Object info[] = owner.getAnimationExporter(fileType).
								getMovieTypeDescription(fileType, owner.preferences);
						
						settings = new String[2];
						settings[0] = info[0].toString();
						settings[1] = info[1].toString();
						
						d = (Dimension)info[2];
					}
					
					if (d != null) showFixedSize(d);
					else cardLayout.show(sizePanel, "resize");
					
					if (settings != null) {
						returnValue = true;
						settingInfo1.setText(settings[0]);
						settingInfo2.setText(settings[1]);
						owner.preferences.setString("animation.export.dialog." + type + ".video", settings[0]);
						owner.preferences.setString("animation.export.dialog." + type + ".audio", settings[1]);
						owner.preferences.setDimension("animation.export.dialog." + type + ".size", d);
						finished = true;
					}
				} catch (Exception e) {
					ErrorManager.println(e);
					
					String UNKNOWN = strings.get("Unknown");
					settingInfo1.setText(UNKNOWN);
					settingInfo2.setText(UNKNOWN);
					
					finished = true;
					owner.preferences.setString("animation.export.dialog." + type + ".video", UNKNOWN);
					owner.preferences.setString("animation.export.dialog." + type + ".audio", UNKNOWN);
					returnValue = true;
				} finally {
					// The counter only goes down for finished jobs. The idler stops once no
					// started job is left.
					synchronized (idler) {
						if (finished) {
							jobCtr--;
							if (jobCtr == 0)
								idler.stop();
						}
					}
				}
				
				return returnValue;
			}
			
			public int getPriority() { return 100; }
		}
		
		/**
		 * Busy indicator shown at the right of the settings row. It also serves as the lock for
		 * jobCtr.
		 */
		JIdler idler = new JIdler();
		
		JButton changeButton = new JButton(strings.get("ChangeSettings"));
		
		/**
		 * Builds the components, lays them out, fills the tree and selects a default, then wires
		 * the listeners. The tree listener is added before selectDefault, so the default selection
		 * already starts a DescriptionJob. The size listener is added before the saved combo index
		 * is restored, so restoring it also sets the spinners.
		 */
		public ExpertPanel(AnimationExportDialog dialog) {
			super(new GridBagLayout());
			owner = dialog;
			
			tree = new JTree();
			size = new JComboBox();
			
			cardLayout = new CardLayout();
			sizePanel = new JPanel(cardLayout);
			resizePanel = new JPanel(new GridBagLayout());
			fixedPanel = new JPanel(new GridBagLayout());
			fixedWidth = new JLabel();
			fixedHeight = new JLabel();
			
			// Width runs from 1 to 1920 and height from 1 to 1080, starting at 640 by 480 until
			// the size combo is restored.
			width = new JSpinner(new SpinnerNumberModel(640, 1, 1920, 1));
			height = new JSpinner(new SpinnerNumberModel(480, 1, 1080, 1));
			scrollPane = new JScrollPane(tree);
			constrain = new JCheckBox(strings.get("ConstraintProportions"));
			settingsLabel = new JLabel();
			settingDesc1 = new JLabel();
			settingDesc2 = new JLabel();
			settingInfo1 = new JLabel();
			settingInfo2 = new JLabel();
			stb = new SimpleTextBox(settingInfo1.getFont(), " ", Color.black, true);
			stbc = new SimpleTextBoxComponent(stb);
			saveSettings = new JButton(strings.get("SaveSettings"));
			
			// Acts only on leaves: level 2, under the hidden root and a category node. It starts a
			// DescriptionJob on a separate thread, records whether the leaf sits under movieNode,
			// and saves the type under the matching key. The event argument is never read, which
			// is why changeSettings can call this with null.
			treeListener = new TreeSelectionListener() {
				public void valueChanged(TreeSelectionEvent e) {
					TreePath path = tree.getSelectionPath();
					if (path == null) return;
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
					
					if (node.getLevel() > 1) {
						String fileType = node.getUserObject().toString();
						final DescriptionJob desc = new DescriptionJob(fileType);
						// Looking up a description may take a while, so it runs off the event thread.
						new Thread(new Runnable() {
							public void run() {
								desc.run(true);
							}
						}, "description-thread").start();
						
						owner.preferences.setBoolean("animation.export.isMoviePreferred",
								movieNode == ((DefaultMutableTreeNode)path.getPathComponent(1)));

						if (movieNode == ((DefaultMutableTreeNode)
								path.getPathComponent(1))) {
							owner.preferences.setString("animation.export.movie.type",
									node.getUserObject().toString());
						} else {
							owner.preferences.setString("animation.export.frame.type",
									node.getUserObject().toString());
						}
					}
				}
			};
			
			// A ratio of -1 means no aspect ratio has been set yet; the size listener sets the
			// first one.
			lastConstructedJob = 0;
			jobCtr = 0;
			
			adjusting = 0;
			ratio = -1;
			
			movieNode = new DefaultMutableTreeNode(strings.get("Animation"));
			frameNode = new DefaultMutableTreeNode(strings.get("Frames"));
			
			JPanel options = new JPanel(new GridBagLayout());

			size.addItem(strings.get("ActualSize"));
			size.addItem(strings.get("WebOrPodcast"));
			size.addItem(strings.get("Phone"));
			size.addItem(strings.get("Presentation"));
			size.addItem(strings.get("CustomSize"));
			
			// GridBagConstraints starts gridx and gridy at RELATIVE, which is -1, so these
			// increments place the tree pane at cell 0,0.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx++;
			c.gridy++;
			c.weightx = 0; c.weighty = 1;
			c.fill = GridBagConstraints.VERTICAL;
			// The tree pane is fixed at 160 by 200 pixels, with a 20 pixel right margin before the
			// options column.
			scrollPane.setPreferredSize(new Dimension(160, 200));
			c.insets = new Insets(0, 0, 0, 20);
			this.add(scrollPane, c);
			
			c.gridx++; c.weightx = 1;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.NORTH;
			this.add(options, c);
			
			c.gridx = 0; c.gridy = 0; c.weightx = 1.0; c.weighty = 1.0;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(0, 0, 0, 0);
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.HORIZONTAL;
			options.add(sizePanel, c);
			
			// The size area is a card stack. "resize" holds the combo and spinners; "fixed" holds
			// read-only dimensions for types that report their own size.
			sizePanel.add(resizePanel, "resize");
			sizePanel.add(fixedPanel, "fixed");
			
			c.gridx = 0; c.gridwidth = 2; c.weightx = 0.0;
			c.gridy++;
			c.insets = new Insets(12, 3, 3, 3);
			JPanel settingsRow = new JPanel(new GridBagLayout());
			c.fill = GridBagConstraints.HORIZONTAL;
			options.add(settingsRow, c);
			
			c.insets = new Insets(3, 3, 3, 3);
			c.fill = GridBagConstraints.NONE;
			c.gridy++;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.EAST;
			c.weightx = 0.0;
			options.add(settingDesc1, c);

			c.gridy++;
			options.add(settingDesc2, c);
			
			// Steps back up one row so each info label sits beside its description label in the
			// second column. The change button goes below them.
			c.gridx++;
			c.gridy--;
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 1.0;
			options.add(settingInfo1, c);
			
			c.gridy++;
			options.add(settingInfo2, c);
			
			c.gridy++;
			options.add(changeButton, c);
			
			c.gridx = 0; c.gridy = 0; c.weightx = 1.0; c.weighty = 0.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(0, 0, 0, 0);
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			settingsRow.add(settingsLabel, c);
			
			c.gridx++; c.weightx = 0.0;
			c.anchor = GridBagConstraints.EAST;
			settingsRow.add(idler, c);
			
			c.fill = GridBagConstraints.NONE;
			c.gridx = 0; c.gridy = 0; c.weightx = 0.0; c.weighty = 1.0;
			c.anchor = GridBagConstraints.EAST;
			c.insets = new Insets(3, 3, 3, 3);
			sizeLabel = new JLabel(strings.get("MovieSize"));
			
			resizePanel.add(sizeLabel, c);
			c.gridy++;
			resizePanel.add(new JLabel(strings.get("Width")), c);
			c.gridy++;
			resizePanel.add(new JLabel(strings.get("Height")), c);
			
			c.gridy = 0;
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 1.0;
			resizePanel.add(size, c);
			c.gridy++;
			resizePanel.add(width, c);
			c.gridy++;
			resizePanel.add(height, c);
			c.gridy++;
			resizePanel.add(constrain, c);
			
			c.gridy = 0; c.weighty = 0.0;
			fixedPanel.add(new JLabel(strings.get("MovieSize")), c);
			c.gridy++;
			c.insets = new Insets(3, 23, 3, 3);
			fixedPanel.add(fixedWidth, c);
			c.gridy++;
			fixedPanel.add(fixedHeight, c);
			
			c.gridy++; c.weighty = 1.0;
			c.insets = new Insets(3, 3, 3, 3);
			c.weightx = 1; c.fill = GridBagConstraints.HORIZONTAL;
			stb.setHorizontalAlignment(0);
			fixedPanel.add(stbc, c);
			
			Font labelFont = settingInfo1.getFont().deriveFont(SMALL_FONT_SIZE);
			settingInfo1.setFont(labelFont);
			settingInfo2.setFont(labelFont);
			settingDesc1.setFont(labelFont);
			settingDesc2.setFont(labelFont);
			
			populateTree();
			tree.addTreeSelectionListener(treeListener);
			
			selectDefault();

			saveSettings.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					changeSettings();
				}
			});
			
			// Does nothing while another handler is adjusting. Index 1 gives 320 by 240, 2 gives
			// 176 by 144 and 3 gives 640 by 480; 0 and 4 both use the animation's own size. ratio
			// is cleared while both spinners are set and then taken from the result, for example
			// 320/240 = 1.333. The raised counter keeps the spinner listeners from reacting.
			ActionListener sizeListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (adjusting > 0) return;
					int index = size.getSelectedIndex();
					Dimension d=new Dimension(owner.animation.getWidth(), owner.animation.getHeight());
					if (index == 1) d = new Dimension(320, 240);
					else if (index == 2) d = new Dimension(176, 144);
					else if (index == 3) d = new Dimension(640, 480);
					
					adjusting++;
					ratio = -1;
					width.setValue(new Integer(d.width));
					height.setValue(new Integer(d.height));
					ratio = (d.width * 1.0f / d.height);
					adjusting--;
					
					// The chosen index is remembered for the next dialog.
					owner.preferences.setInt("animation.export.expert.size.comboBox", index);
				}
			};
			
			size.addActionListener(sizeListener);
			size.setSelectedIndex(dialog.preferences.getInt("animation.export.expert.size.comboBox", 0));
			
			// With constrain on, height follows width rounded to the nearest whole number: with
			// ratio 1.333, a width of 400 gives (int)(300.0 + 0.5) = 300. Because adjusting is
			// raised, neither the height listener nor the combo event fired by proofDimensions
			// acts on these changes. ratio is then recomputed from the spinners, so with constrain
			// off it tracks whatever the user typed.
			width.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (adjusting==0){
						adjusting++;
						if (constrain.isSelected() && height.getValue()!=null)
							height.setValue(new Integer((int)((((Number)width.getValue()).intValue() / ratio) + 0.5f)));
						proofDimensions();
						ratio = (((Number)width.getValue()).intValue()) * 1.0f / ((Number)height.getValue()).intValue();
						adjusting--;
					}
				}
			});
			
			// Mirrors the width listener: with ratio 1.333, a height of 480 gives width
			// (int)(640.0 + 0.5) = 640, and the combo then moves to the Presentation preset.
			height.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (adjusting==0){
						adjusting++;
						if (constrain.isSelected() && width.getValue()!= null)
							width.setValue(new Integer((int)((((Number)height.getValue()).intValue() * ratio) + 0.5f)));
						proofDimensions();
						ratio = (((Number)width.getValue()).intValue()) * 1.0f / ((Number)height.getValue()).intValue();
						adjusting--;
					}
				}
			});
			
			changeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					changeSettings();
				}
			});
			
			// Turning the constraint on takes the ratio from the current spinner values and
			// reapplies it to height, so the size stays the same apart from rounding. Turning it
			// off only saves the preference.
			constrain.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (constrain.isSelected() && adjusting==0) {
						adjusting++;
						ratio = ((Number)width.getValue()).intValue() * 1.0f / ((Number)height.getValue()).intValue();
						int w = ((Number)width.getValue()).intValue();
						int h = (int)((w / ratio) + .5f);
						height.setValue(new Integer(h));
						
						proofDimensions();
						adjusting--;
					}
					
					owner.preferences.setBoolean("animation.export.constrain", constrain.isSelected());
				}
			});
			
			// Set after the listener is added, so a stored true fires it and captures the ratio
			// from the restored spinner values.
			constrain.setSelected(dialog.preferences.getBoolean("animation.export.constrain", true));
			
			Dimension d = options.getPreferredSize();
			d.width += 70;
			options.setPreferredSize(d);
		}
		
		/**
		 * Requires a selected leaf, and only movie types can be edited; frame types are ignored.
		 * After the exporter's editMovieType returns, the type's cached video and audio strings
		 * are set to null. The tree listener then runs again and starts a new DescriptionJob for
		 * the type.
		 */
		public void changeSettings() {
			TreePath path = tree.getSelectionPath();
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
			String fileType = node.getUserObject().toString();
			
			if (node.getParent() == movieNode) {
				AnimationExporter exporter = owner.getAnimationExporter(fileType);
				exporter.editMovieType(fileType, owner.host, owner.animation, owner.preferences);
				String key = "animation.export.dialog." + fileType.toLowerCase() + ".video";
				owner.preferences.setString(key, null);
				owner.preferences.setString("animation.export.dialog." + fileType.toLowerCase() + ".audio", null);
				treeListener.valueChanged(null);
			}
		}
		
		/**
		 * Returns the selected leaf's label, which populateTree upper-cased, for example MOV or
		 * JPEG. export() passes it to the save dialog as the file type.
		 */
		public String getFileType() {
			TreePath path = tree.getSelectionPath();
			return ((DefaultMutableTreeNode)path.getLastPathComponent()).
				getUserObject().toString();
		}
		
		public boolean isMovieMode() {
			TreePath path = tree.getSelectionPath();
			TreeNode parent = ((DefaultMutableTreeNode)path.getLastPathComponent()).getParent();
			
			if (parent == movieNode) return true;
			else return false;
		}
		
		/**
		 * Every expert export goes through a ScaledAnimation at the spinner size. Movie types go
		 * straight to the matching exporter with no preset name. Frame types are painted one by
		 * one into a single pooled ARGB image and written as numbered files. The files go into a
		 * new folder, next to the destination, named after the destination without its extension.
		 * The method returns null for frames.
		 */
		public File export(FeedbackMonitor monitor, File dest) {
			Animation scaledAnimation = new ScaledAnimation(owner.animation, true,
					((Number)width.getValue()).intValue(), ((Number)height.getValue()).intValue());
			
			TreePath path = tree.getSelectionPath();
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
			String fileType = node.getUserObject().toString();
			
			if (node.getParent() == movieNode) {
				AnimationExporter exporter = owner.getAnimationExporter(fileType);
				return exporter.exportMovie(scaledAnimation, null, monitor, dest, owner.preferences);
			}
			
			BufferedImage bi = ImageUtilities.checkoutImage(
					scaledAnimation.getWidth(), scaledAnimation.getHeight(),
					BufferedImage.TYPE_INT_ARGB, false);
			
			// Splits the chosen name at its last dot: for "walk.png" the prefix is "walk" and the
			// suffix ".png".
			int dot = dest.getName().lastIndexOf('.');
			String prefix = dest.getName().substring(0, dot);
			String suffix = dest.getName().substring(dot);
			
			File parentFile = new File(dest.getParentFile(), prefix);
			parentFile.mkdir();
			// A space separates the prefix from the frame number, giving names such as "walk
			// 01.png" inside a folder named "walk".
			if (!prefix.endsWith(" ")) prefix += " ";
			
			try {
				// The number of digits in the frame count: 120 frames gives 3, so files are
				// numbered 001 to 120.
				int numDigits = new StringBuffer(String.valueOf(
						scaledAnimation.getFrameCount())).toString().length();
				
				monitor.setMaximum(scaledAnimation.getFrameCount());
				for (int frame = 0; frame < scaledAnimation.getFrameCount(); ++frame) {
					// Cancellation is checked before each frame. Progress reports the zero-based
					// frame index, while the note shows it one-based.
					if (monitor != null) {
						if (monitor.isCancelled()) throw new UserCancelledException();
						monitor.setNote(strings.get("WritingFrame", frame + 1));
						monitor.setProgress(frame);
					}
					
					// The Clear composite resets every pixel to transparent, so nothing from the
					// previous frame shows through the reused image. SrcOver is restored before
					// the frame is painted.
					Graphics2D graphics = bi.createGraphics();
					graphics.setComposite(AlphaComposite.Clear);
					graphics.fillRect(0, 0, bi.getWidth(), bi.getHeight());
					graphics.setComposite(AlphaComposite.SrcOver);
					scaledAnimation.paint(graphics, frame);
					graphics.dispose();
					
					// Zero-pad the frame number so the files sort in order.
					String number = new StringBuffer(String.valueOf(frame+1)).toString();
					while (number.length() < numDigits)
						number = new StringBuffer(String.valueOf(0)).append(number).toString();
					
					File frameFile = new File(parentFile, prefix + number + suffix);
					
					ImageUtilities.writeImage(bi, frameFile, fileType, null);
				}
			} catch (UserCancelledException e) {
				// Cancellation is reported to the caller through the monitor.
			} catch (RuntimeException e) {
				// Other runtime failures are printed and rethrown. The finally block still returns
				// the image to the pool on every path.
				e.printStackTrace();
				throw e;
			} finally {
				ImageUtilities.checkinImage(bi);
			}
			
			return null;
		}
		
		/**
		 * Shown when a type reports its own size. For "dvc" the note says the dimensions can't
		 * change; for any other type a different note is shown.
		 */
		public void showFixedSize(Dimension d) {
			if (getFileType().equalsIgnoreCase("dvc")) {
				stbc.setText(strings.get("CannotChangeDimensions"));
			} else {
				stbc.setText(strings.get("ChangeDimensions"));
			}
			fixedWidth.setText(strings.get("Width") + " " + d.width);
			fixedHeight.setText(strings.get("Height") + " " + d.height);
			cardLayout.show(sizePanel, "fixed");
		}
		
		/**
		 * A match with the animation's own size is checked first, so an animation of exactly 320
		 * by 240 shows index 0 rather than Web or Podcast. Any size that matches nothing selects
		 * index 4, the custom entry.
		 */
		protected void proofDimensions() {
			int w = ((Number)width.getValue()).intValue();
			int h = ((Number)height.getValue()).intValue();
			if (w == owner.animation.getWidth() && h == owner.animation.getHeight()) {
				size.setSelectedIndex(0);
			} else if (w == 320 && h == 240) {
				size.setSelectedIndex(1);
			} else if (w == 176 && h == 144) {
				size.setSelectedIndex(2);
			} else if (w == 640 && h == 480) {
				size.setSelectedIndex(3);
			} else size.setSelectedIndex(4);
		}
		
		/**
		 * Restores the last leaf chosen: the saved movie type (default MOV) under movieNode, or
		 * the saved frame type (default JPEG) under frameNode. The match is an exact string
		 * comparison with the upper-case labels the tree listener stores. When nothing matches,
		 * either branch selects movieNode's first child.
		 */
		private void selectDefault() {
			boolean moviePreferred = owner.preferences.getBoolean("animation.export.isMoviePreferred", true);
			Object root = ((DefaultTreeModel)tree.getModel()).getRoot();
			if (moviePreferred) {
				String type = owner.preferences.getString("animation.export.movie.type", "MOV");
				for (int i = 0; i < movieNode.getChildCount(); ++i) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)movieNode.getChildAt(i);
					if (node.getUserObject().equals(type)) {
						tree.setSelectionPath(new TreePath(
								new Object[] { root, movieNode, node }));
						return;
					}
				}
				
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)movieNode.getChildAt(0);
				tree.setSelectionPath(new TreePath(
						new Object[] { root, movieNode, node }));
			} else {
				String type = owner.preferences.getString("animation.export.frame.type", "JPEG");
				for (int i = 0; i < frameNode.getChildCount(); ++i) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)frameNode.getChildAt(i);
					if (node.getUserObject().equals(type)) {
						tree.setSelectionPath(new TreePath(
								new Object[] { root, frameNode, node }));
						return;
					}
				}
				
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)movieNode.getChildAt(0);
				tree.setSelectionPath(new TreePath(
						new Object[] { root, movieNode, node }));
			}
		}
		
		DefaultMutableTreeNode movieNode;
		DefaultMutableTreeNode frameNode;
		
		/**
		 * Movie leaves are the union of every exporter's types, upper-cased; the TreeSet sorts
		 * them and drops duplicates. Frame leaves are the writable image types, limited to JPEG,
		 * BMP, GIF and PNG. A hidden root holds the two category nodes, and the renderer's folder
		 * icons are replaced with an empty icon.
		 */
		private void populateTree() {
			AnimationExporter exporterList[] = owner.getAnimationExporters();
			
			TreeSet<String> list = new TreeSet<String>();
			
			for (int idx = 0; idx < exporterList.length; ++idx) {
				String types[] = exporterList[idx].getMovieTypes();
				for (int j = 0; j < types.length; ++j)
					list.add(types[j].toUpperCase());
			}
			
			Iterator i = list.iterator();
			while (i.hasNext()) {
				String type = (String)i.next();
				movieNode.add(new DefaultMutableTreeNode(type));
			}
			
			list.clear();
			
			String imageTypes[] = ImageUtilities.getWriteableFileTypes();
			for (int idx = 0; idx < imageTypes.length; ++idx)
				list.add(imageTypes[idx].toUpperCase());
			
			i = list.iterator();
			while (i.hasNext()) {
				String type = (String)i.next();
				
				if (type.equals("JPEG") || type.equals("BMP") ||
						type.equals("GIF") || type.equals("PNG"))
					frameNode.add(new DefaultMutableTreeNode(type));
			}
			
			tree.setRootVisible(false);
			DefaultMutableTreeNode root = new DefaultMutableTreeNode();
			
			((DefaultTreeModel)tree.getModel()).setRoot(root);
			((DefaultTreeModel)tree.getModel()).insertNodeInto(movieNode, root, 0);
			((DefaultTreeModel)tree.getModel()).insertNodeInto(frameNode, root, 1);
			tree.expandPath(new TreePath(new Object[] { root }));
			// Row 1 is expanded before row 0. With the root hidden and both categories collapsed,
			// row 0 is the movie node and row 1 the frame node. Expanding row 0 first would move
			// the frame node to a later row.
			tree.expandRow(1);
			tree.expandRow(0);
			tree.setShowsRootHandles(true);
			
			DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
			
			Icon emptyIcon = new EmptyIcon(0, 0);
			
			renderer.setOpenIcon(emptyIcon);
			renderer.setClosedIcon(emptyIcon);
			tree.setCellRenderer(renderer);
		}
		
		/**
		 * Reentrancy counter. While it is above zero, the size, width, height and constrain
		 * handlers ignore the events raised by their own setValue calls.
		 */
		int adjusting;
		/**
		 * Width divided by height, used while constrain is on; it is -1 until the first size
		 * choice sets it.
		 */
		float ratio;
	}
}
