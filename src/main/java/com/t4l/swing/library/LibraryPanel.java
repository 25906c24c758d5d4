/*
 * A sidebar panel that browses media libraries and lets the user place their items into the
 * document. Its sources are standard media folders, directories listed in preferences, and the
 * Pics4Learning, media-server, iPhoto and iTunes sources. Every navigation goes through
 * populateList, which cancels the running UpdateListThread and starts a new one; that thread
 * clears the model on the event thread, lists or searches the chosen object, and passes each entry
 * to addToList, which batches labels and adds them to the model on the event thread. A separate
 * loop in updateIconRunnable loads label icons one at a time until both continuePopulation and
 * continueToUpdate are false. The population threads, the icon loop and the event thread share
 * currentDirectory, loadObject, specialFolders and those flags, and synchronizationLock lets only
 * one population run at a time.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.awt.EmptyIcon;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.datatransfer.FileTransferable;
import com.t4l.datatransfer.URLTransferable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MimeTypes;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.net.ExtendedURL;
import com.t4l.plaf.windows.RoundedXPButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.DragList;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FileLabel;
import com.t4l.swing.JIdler;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Subclasses supply getRegCode, which the constructor passes to MediaServer.initialize, and
 * getSupportedFilenameFilter, which restricts the browse dialog.
 */
public abstract class LibraryPanel
	extends JPanel
	implements Localizable {
	private static final String BUNDLE_NAME =
		"com.t4l.swing.resources.messages";

	/**
	 * Static, so the setLocale call in updateLocale changes the locale that every LibraryPanel
	 * reads from this bundle, not only the panel that was called.
	 */
	public static Strings strings =
		Strings.getStrings("com.t4l.swing.resources.messages");
	public static Strings libraryStrings =
		Strings.getStrings("com/t4l/swing/library/resources/Library");

	/**
	 * Roaming preference key that holds the view mode; the only values setViewMode accepts are
	 * ICON_MODE (0) and LIST_MODE (1).
	 */
	public static String MODE_KEY = "librarypanel.iconmode";
	public static int ICON_MODE = 0;
	public static int LIST_MODE = 1;
	Strings labelstrings;

	/**
	 * Cached localized texts; addSticker switches between OPEN_DIRECTORY and ADD_TO_PAGE by
	 * selection, and updateLocale recomputes all four.
	 */
	String OPEN_DIRECTORY =
		strings.getString("LibraryPanel.OpenLabel");
	String ADD_TO_PAGE = strings.getString("LibraryPanel.AddToPageLabel");
	/**
	 * Two paragraphs joined by a blank line; ConnectionPanel.setMsg turns each newline into a line
	 * break for the tooltip, and the connection test uses indexOf on this text to avoid appending
	 * it twice.
	 */
	String PICS_CONNECTION_ERROR =
		strings.getString("LibraryPanel.Pics4LearningConnectionErrorMessage1")
			+ "\n\n"
			+ strings.getString(
				"LibraryPanel.Pics4LearningConnectionErrorMessage2");
	String MEDIASERVER_CONNECTION_ERROR =
		strings.getString(
			"LibraryPanel.MediaServerConnectionErrorMessage1")
			+ "\n\n"
			+ strings.getString(
				"LibraryPanel.MediaServerConnectionErrorMessage2");
	/**
	 * Written by setEnabled and read by updateControls and buildFolders, so a refresh never
	 * re-enables controls while the panel is disabled.
	 */
	boolean controlsEnabled = true;
	protected ApplicationFrame frame;
	DocumentManager doc;
	SelectionModel selectionModel;
	protected abstract String getRegCode();
	protected abstract FilenameFilter getSupportedFilenameFilter();

	/**
	 * Refreshes cached texts and visible labels, then goes back to the home view so every label is
	 * recreated with the new locale. The view menu exists only after addViewControls has run,
	 * hence the null check.
	 */
	public void updateLocale(Locale l) {
		strings.setLocale(l);
		OPEN_DIRECTORY = strings.getString("LibraryPanel.OpenLabel");
		ADD_TO_PAGE = strings.getString("LibraryPanel.AddToPageLabel");

		PICS_CONNECTION_ERROR =
			strings.getString(
				"LibraryPanel.Pics4LearningConnectionErrorMessage1")
				+ "\n\n"
				+ strings.getString(
					"LibraryPanel.Pics4LearningConnectionErrorMessage2");
		MEDIASERVER_CONNECTION_ERROR =
			strings.getString(
				"LibraryPanel.MediaServerConnectionErrorMessage1")
				+ "\n\n"
				+ strings.getString(
					"LibraryPanel.MediaServerConnectionErrorMessage2");
		searchLabel.setText(strings.getString("LibraryPanel.SearchLabel")+":");
		searchButton.setToolTipText(strings.getString("LibraryPanel.SearchButtonTooltip"));
		homeButton.setToolTipText(strings.getString("LibraryPanel.HomeButtonTooltip"));
		backButton.setToolTipText(strings.getString("LibraryPanel.BackButtonTooltip"));
		browseButton.setToolTipText(strings.getString("LibraryPanel.BrowseButtonTooltip"));
		
		if (viewMenu != null) {
			viewMenu.setText(strings.getString("LibraryPanel.ViewMenu"));
			viewListItem.setText(strings.getString("LibraryPanel.ViewMenuItemListView"));
			viewIconsItem.setText(strings.getString("LibraryPanel.ViewMenuItemIconView"));
		}

		// Reloads from home, so the folder or search the user had open is dropped.
		populateList(null);
	}

	/**
	 * Sorted model that calls checkIn on each FileLabel as it leaves the list, whether cleared in
	 * bulk or removed one at a time.
	 */
	static class ImageySortedListModel extends SortedListModel {
		final LibraryPanel panel;
		ImageySortedListModel(LibraryPanel panel) {
			this.panel = panel;
		}
		/**
		 * Elements of any other type are removed without a check-in.
		 */
		private void checkIn(Object o) {
			if (o instanceof FileLabel) {((FileLabel) o).checkIn();}
		}
		public void removeAllElements() {
			// Reads panel.model, which the constructor sets to this same instance, so the loop
			// visits exactly the elements about to be cleared.
			int s=panel.model.getSize();
			for (int i=0;i<s;i++) {checkIn(panel.model.getElementAt(i));}
			super.removeAllElements();
		}
		public boolean removeElement(Object element) {
			checkIn(element);
			return super.removeElement(element);
		}
	}

	/**
	 * UpdateListThread compares loadObject with this by identity and treats a match the same as
	 * null, loading the home view.
	 */
	String HOME_KEY = "home";
	JButton homeButton, backButton, browseButton;
	JScrollPane scrollingList;
	DragListSticker list;
	ConnectionPanel conPanel;
	ImageySortedListModel model;
	Comparator defaultComparator;
	String[] groups;

	/**
	 * Null means the home view; otherwise it holds the LibraryObject or LibraryQuery last loaded.
	 * Back, search scope and the header text all read it.
	 */
	Object currentDirectory = null;
	Object lastDirectory = null;
	Object homeDirectory = null;
	JLabel searchLabel =
		new JLabel(strings.getString("LibraryPanel.SearchLabel")+":");
	JTextField searchField;
	JButton searchButton;
	ImageIcon searchIcon, cancelIcon;
	JLabel scrollHeader;

	/**
	 * specialFolders are the top-level entries of the home view; specialFoldersParents holds their
	 * parents, which stop Back from climbing above them; ignoredFolders holds standard folders
	 * turned off in preferences and is used only to hide media-server categories of the same name.
	 */
	protected Vector specialFolders = new Vector();
	protected Vector specialFoldersParents = new Vector();
	protected Vector ignoredFolders = new Vector();

	FilenameFilter combinedFilter =
		new CombinedFilenameFilter(
			new FilenameFilter[] {
				Tech4Learning.getGraphicFileFilter(),
				new SuffixFileFilter(new String[] { "txt", "rtf" })},
			strings.getString("LibraryPanel.SupportedTypesFilter"));

	/**
	 * True while an UpdateListThread is populating, which makes the search button act as a cancel
	 * button; cancelAction clears it.
	 */
	boolean continuePopulation = true;

	JButton addSticker;
	int DEFAULT_ICON_SIZE = 32;
	/**
	 * Held for the whole body of UpdateListThread.run, so a newly started thread waits until the
	 * cancelled previous one has finished.
	 */
	private final Object synchronizationLock = new Object();

	RoundedBorder roundedBorder;

	/**
	 * Single dispatcher for the add button, the list (double-click and Enter), labels, navigation,
	 * search, browse and the view menu items; each case is chosen by comparing the event source by
	 * identity.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == addSticker) {
				itemSelected(null);
			}
			else if (e.getSource() == list) {
				itemSelected(null);
			}
			else if (e.getSource() instanceof LibraryFileLabel) {
				String command = e.getActionCommand();
				LibraryFileLabel lfl = (LibraryFileLabel) e.getSource();
				// A label reports "play " followed by its own text to request an audio preview;
				// any other command opens or adds the item like a double-click.
				if (command.equals("play " + lfl.getText())) {
					playSelected();
				}
				else {
					itemSelected(null);
				}
			}

			else if (e.getSource() == backButton) {
				// getBackButtonObject returns null when there is no usable parent, and
				// populateList(null) then shows the home view.
				populateList(getBackButtonObject());
			}
			else if (e.getSource() == homeButton) {
				populateList(null);
			}
			else if (e.getSource() == searchButton) {
				// While a population is running, a click cancels it instead of searching; an empty
				// field starts nothing.
				if (continuePopulation) {cancelAction(currentUpdateThread);
				}
				else {
					String t = searchField.getText();
					if (t != null && t.length() > 0) {
						// The query records currentDirectory as its parent; UpdateListThread
						// searches every special folder and the media-server root.
						populateList(new LibraryQuery(t, currentDirectory));
					}
				}
			}
			else if (e.getSource() == browseButton) {
				// browseForFile throws UserCancelledException when the dialog is cancelled, and
				// that exception leaves this listener.
				File f = browseForFile();
				if (f != null) {
					fileSelected(f.getName(), f, null);
				}
			}
			else if (e.getSource() == viewListItem) {
				// Keeps the two check items exclusive; setViewMode stores the mode and rebuilds
				// the list only if the mode changed.
				viewListItem.setSelected(true);
				viewIconsItem.setSelected(false);
				setViewMode(LIST_MODE);
			}
			else if (e.getSource() == viewIconsItem) {
				viewListItem.setSelected(false);
				viewIconsItem.setSelected(true);
				setViewMode(ICON_MODE);
			}
		}
	};

	/**
	 * Opens a file dialog filtered by the subclass filter and signals cancellation by throwing
	 * UserCancelledException instead of returning null.
	 */
	protected File browseForFile() {
		File file =
			MiscIO.openFileDialog(
				null,
				frame,
				getSupportedFilenameFilter(),
				strings.getString("LibraryPanel.FileChooser"));
		if (file == null) {
			throw new UserCancelledException();
		}
		return file;
	}

	/**
	 * Finds where Back should go: the parent of the current LibraryObject, or null (home) when
	 * there is none. For example, in Clip Art/Animals the parent Clip Art is returned, but in Clip
	 * Art itself the parent is the folder holding the special folders, found in
	 * specialFoldersParents, so null is returned. A LibraryQuery as current directory always
	 * yields null.
	 */
	private Object getBackButtonObject() {
		if (currentDirectory != null) {
			LibraryObject parent = null;
			if (currentDirectory instanceof LibraryObject) {
				try {
					parent = ((LibraryObject) currentDirectory).getParent();
				}
				catch (Exception e) {
					// A failing getParent is logged and treated as having no parent, which sends
					// Back home.
					e.printStackTrace();
					parent = null;
				}
			}
			// Both the LibraryObject and its wrapped object are checked, because
			// buildSpecialFolders stores getParent results while addSpecialFolder stores plain
			// File parents.
			if ((parent != null && parent.getObject() != null)
				&& !(specialFoldersParents.contains(parent)
					|| specialFoldersParents.contains(parent.getObject()))) {
				return parent;
			}
			else {
				return null;
			}

		}
		else {
			return null;
		}
	}
	/**
	 * Enables Home and Back only when controls are enabled and a non-home directory is open.
	 * Search is enabled only when at least one special folder exists. The header shows the folder
	 * name or the search text.
	 */
	private void updateControls() {
		boolean directoryButtonsEnabled =
			(controlsEnabled
				&& currentDirectory != null
				&& !currentDirectory.equals(homeDirectory));
		// With a single special folder the home view opens that folder directly, so when Back has
		// nowhere to go both buttons are turned off.
		if (directoryButtonsEnabled
			&& specialFolders.size() == 1
			&& getBackButtonObject() == null) {
			directoryButtonsEnabled = false;
		}

		searchField.setEnabled(controlsEnabled && !specialFolders.isEmpty());
		searchButton.setEnabled(controlsEnabled && !specialFolders.isEmpty());
		// Restores the magnifier icon that UpdateListThread swaps for the cancel icon during
		// population.
		searchButton.setIcon(searchIcon);

		browseButton.setEnabled(controlsEnabled);
		homeButton.setEnabled(directoryButtonsEnabled);
		backButton.setEnabled(directoryButtonsEnabled);

		if (directoryButtonsEnabled) {
			String cdir = "";
			if (currentDirectory instanceof LibraryObject) {
				cdir = ((LibraryObject) currentDirectory).getName();
			}
			else if (currentDirectory instanceof LibraryQuery) {
				cdir =
					strings.getString("LibraryPanel.SearchResultLabel")
						+ " "
						+ ((LibraryQuery) currentDirectory).getQuery();
			}
			scrollHeader.setText(cdir);
		}
		else {
			// A single space rather than empty text keeps the header one text line high.
			scrollHeader.setText(" ");
		}

	}

	/**
	 * createLabel sizes labels from the viewport width, so the first population waits for a layout
	 * in which the viewport has a real width; update runs once, on the first such layout.
	 */
	boolean layedout = false;
	public void doLayout() {
		if (!layedout
			&& scrollingList.getViewport().getVisibleRect().getWidth() > 0) {
			update();
			layedout = true;
		}

		// Layout exceptions are swallowed so a bad child layout does not break the panel.
		try {
			super.doLayout();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Forces the view mode to be read again from preferences and rebuilds the folder sets; the
	 * list is reloaded only when the home view is showing, so an open folder stays open.
	 */
	public void update() {
		viewMode = -1;
		buildFolders();
		if (currentDirectory == null) {
			populateList(null);
		}
	}

	/**
	 * Icon mode wraps cells horizontally, filling rows across the width; list mode stacks them.
	 * The fixed height of -1 makes the list ask the renderer for each cell height, and updateUI
	 * drops cached sizes.
	 */
	final void updateListMode() {
		int mode = getViewMode();
		if (mode == ICON_MODE) {
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		}
		else {
			list.setLayoutOrientation(JList.VERTICAL);
		}
		list.setFixedCellHeight(-1);
		list.updateUI();
	}

	/**
	 * Clears and refills the three folder vectors. A failure in buildSpecialFolders is only
	 * logged, so the online and iPhoto/iTunes sources are still added. Search is enabled only when
	 * some folder exists.
	 */
	private void buildFolders() {
		specialFolders.clear();
		specialFoldersParents.clear();
		ignoredFolders.clear();

		try {
			buildSpecialFolders();
		}
		catch (Exception e) {
			ErrorManager.println(e);
		}

		// Pics4Learning is added only after its background test has reported a connection; the
		// first call starts the test and returns false.
		if (allowPics4Learning()) {
			specialFolders.add(new Pics4LearningLibraryObject(this));
		}
		// may start the media server connection test; its folders are added in buildSpecialFolders
		allowMediaServer();
		if (allowIPhoto()) {
			specialFolders.add(new IPhotoLibraryObject(this, "iPhoto"));
		}
		if (allowITunes()) {
			specialFolders.add(new ITunesLibraryObject(this, "iTunes"));
		}

		searchLabel.setEnabled(controlsEnabled && !specialFolders.isEmpty());
		searchField.setEnabled(controlsEnabled && !specialFolders.isEmpty());
		searchButton.setEnabled(controlsEnabled && !specialFolders.isEmpty());
	}

	boolean allowSearching = true;
	boolean shouldShowPics = true;
	boolean picsConnected = false;
	boolean picsConnectionTested = false;
	boolean shouldShowMediaServer = true;
	boolean mediaServerConnected = false;
	boolean mediaServerConnectionTested = false;

	/**
	 * Rebuilds the folder sets as a side effect and reports whether any top-level source is
	 * available.
	 */
	public boolean isAvailable() {
		update();
		if (specialFolders.size() > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * The first call starts a background connection test and returns the current result, false. On
	 * success the test posts update() to the event thread, which rebuilds the folders and now sees
	 * true; on failure the error text is appended once to the connection indicator's tooltip.
	 */
	private final boolean isShouldShowPics() {
		if (!picsConnectionTested) {
			Thread test = new Thread("Pics4Learning") {
				public void run() {
					picsConnected = Pics4Learning.isAvailable();
					picsConnectionTested = true;
					if (!picsConnected) {
						String cmsg = conPanel.getMsg();
						if (cmsg == null) {
							cmsg = "";
						}
						if (cmsg.indexOf(PICS_CONNECTION_ERROR) == -1) {
							cmsg = cmsg + PICS_CONNECTION_ERROR;
						}
						conPanel.setMsg(cmsg);
					}
					else {
						Runnable u = new Runnable() {
							public void run() {update();}
						};
						Thread.yield();
						SwingUtilities.invokeLater(u);
					}
				}
			};
			test.start();
		}
		return picsConnected;
	}

	/**
	 * Same pattern as the Pics4Learning test, except the tested flag is set before the check, so
	 * later calls made while the check runs start no second test.
	 */
	private final boolean isShouldShowMediaServer() {
		if (!mediaServerConnectionTested) {
			Thread test = new Thread("Tech4Learning Media Server") {
				public void run() {
					mediaServerConnectionTested = true;
					mediaServerConnected = MediaServer.isAvailable();
					if (!mediaServerConnected) {
						String cmsg = conPanel.getMsg();
						if (cmsg == null) {
							cmsg = "";
						}
						if (cmsg.indexOf(MEDIASERVER_CONNECTION_ERROR) == -1) {
							cmsg = cmsg + MEDIASERVER_CONNECTION_ERROR;
						}
						conPanel.setMsg(cmsg);
					}
					else {
						Runnable u = new Runnable() {
							public void run() {update();}
						};
						Thread.yield();
						SwingUtilities.invokeLater(u);
					}

				}
			};
			test.start();
		}
		return mediaServerConnected;
	}
	/**
	 * Hooks for subclasses: allowSearching decides whether the search row is laid out, and
	 * allowBrowsing whether the browse button is shown.
	 */
	protected boolean allowSearching() {
		return true;
	}
	protected boolean allowBrowsing() {
		return true;
	}
	/**
	 * Needs the key to be allowed by the frame and enabled in roaming preferences (default from
	 * the frame), and then a successful connection test.
	 */
	protected boolean allowPics4Learning() {
		if ((shouldAddKey(KEY_PICS4LEARNING)
			&& PreferenceManager.roaming
				.getBoolean(
					KEY_PICS4LEARNING,
					frame.getMediaLibraryDefaultState(KEY_PICS4LEARNING)))) {
			return isShouldShowPics();
		}
		else {
			return false;
		}
	}
	
	/**
	 * Same gate for the media server; buildFolders calls it only to start the connection test,
	 * since the server's categories are added by buildSpecialFolders.
	 */
	protected boolean allowMediaServer() {
		if ((shouldAddKey(KEY_MEDIASERVER)
			&& PreferenceManager.roaming
				.getBoolean(
					KEY_MEDIASERVER,
					frame.getMediaLibraryDefaultState(KEY_MEDIASERVER)))) {
			return isShouldShowMediaServer();
		}
		else {
			return false;
		}
	}

	/**
	 * iPhoto and iTunes are checked synchronously, with no background test.
	 */
	protected boolean allowIPhoto() {
		if ((shouldAddKey(KEY_IPHOTO)
			&& PreferenceManager.roaming
				.getBoolean(
					KEY_IPHOTO,
					frame.getMediaLibraryDefaultState(KEY_IPHOTO)))) {
			return IPhotoUtilities.isIPhotoAvailable();
		}
		else {
			return false;
		}
	}

	protected boolean allowITunes() {
		if ((shouldAddKey(KEY_ITUNES)
			&& PreferenceManager.roaming
				.getBoolean(
					KEY_ITUNES,
					frame.getMediaLibraryDefaultState(KEY_ITUNES)))) {
					   
			return ITunesUtilities.isITunesAvailable();
		}
		else {
			return false;
		}
	}

	private boolean urlIsQuery(URL url) {
		String s = url.toString();
		if (s.indexOf("?") != -1) {
			return true;
		}
		else {
			return false;
		}
	}

	
	/**
	 * Each key is both a roaming preference name, whose boolean enables that source, and an ID
	 * matched against the frame's allowed media-library keys.
	 */
	public static String KEY_MYDOCUMENTS = "library.mydocuments";
	public static String KEY_MYPICTURES = "library.mypictures";
	public static String KEY_MYVIDEOS = "library.myvideos";
	public static String KEY_ANIMATIONS = "library.animations";
	public static String KEY_BUTTONS = "library.buttons";
	public static String KEY_CLIPART = "library.clipart";
	public static String KEY_PHOTOS = "library.photo";
	public static String KEY_SOUNDS = "library.sounds";
	public static String KEY_IPHOTO = "library.iphoto";
	public static String KEY_ITUNES = "library.itunes";
	public static String KEY_PICS4LEARNING = "library.pics4learning";
	public static String KEY_MEDIASERVER = "library.mediaserver";
	public static String KEY_DIRECTORIES = "library.directories";
	public static String KEY_TUTORIAL="library.tutorial";

	/**
	 * Created once, on first need, and kept across rebuilds; queries also search it directly, even
	 * when none of its categories are listed as special folders.
	 */
	private LibraryObject mediaServerRoot;

	/**
	 * Fills specialFolders in order: the eight standard folders, then each existing readable
	 * directory from the KEY_DIRECTORIES preference family, then media-server categories, and
	 * finally the parent of every entry. Callers must clear the vectors first, as buildFolders
	 * does.
	 */
	public void buildSpecialFolders() throws Exception {
		addKey(KEY_MYDOCUMENTS);
		addKey(KEY_MYPICTURES);
		addKey(KEY_MYVIDEOS);
		addKey(KEY_ANIMATIONS);
		addKey(KEY_BUTTONS);
		addKey(KEY_CLIPART);
		addKey(KEY_PHOTOS);
		addKey(KEY_SOUNDS);

		Properties props = PreferenceManager.roaming.getFamily(KEY_DIRECTORIES);
		// Property keys are ignored and only the values are used as paths; display order comes
		// from the model's comparator, not from this loop.
		for (Enumeration e = props.keys(); e.hasMoreElements();) {
			String s = props.getProperty((String) e.nextElement());
			File f2 = new File(s);
			if (f2.exists() && f2.canRead()) {
				specialFolders.add(createLibraryObject(f2));
			}
		}
		
		// media server categories are skipped when a local folder of the same name is listed or ignored
		if (MediaServer.isTested() && MediaServer.isAvailable() && allowMediaServer()) {
			// Children are cast to MediaServerLibraryObject; a child of another type throws, which
			// buildFolders catches and logs.
			if (mediaServerRoot == null) {mediaServerRoot = new MediaServerLibraryObject(this);}
			LibraryObject[] children = mediaServerRoot.listChildren(null, null);
			for (int i=0;i<children.length;i++) {
				MediaServerLibraryObject c = (MediaServerLibraryObject)children[i];
				ExtendedURL eu = c.getURL();
				boolean add = true;
				// A child without a category_name is always added.
				if (eu.get("category_name") != null) {
					String cname = (String)eu.get("category_name");
					for (Iterator iter=specialFolders.iterator(); iter.hasNext();) {
						Object o = iter.next();
						if ((o instanceof LibraryObject)) {
							LibraryObject lo = (LibraryObject)o;
							if (lo instanceof FileLibraryObject) {
								FileLibraryObject flo = (FileLibraryObject)lo;
								// Names are compared without case, so a local folder named Clip
								// Art hides a server category named clip art.
								if (flo.getFile().getName().equalsIgnoreCase(cname)) {
									add = false;
									break;
								}
							}
						}
					}
				
					if (add) {
						for (Iterator iter=ignoredFolders.iterator(); iter.hasNext();) {
							Object o = iter.next();
							if ((o instanceof LibraryObject)) {	
								LibraryObject lo = (LibraryObject)o;
								if (lo instanceof FileLibraryObject) {
									FileLibraryObject flo = (FileLibraryObject)lo;
									if (flo.getFile().getName().equalsIgnoreCase(cname)) {									
										add = false;
										break;
									}
								}
							}
						}
					}	
				}	
				if (add) {specialFolders.add(c);}									
			}
		}

		
		// Parents are collected for every kind of entry, once each; a null parent is stored like
		// any other value.
		for (int i = 0; i < specialFolders.size(); i++) {
			Object p = ((LibraryObject) specialFolders.get(i)).getParent();
			if (!specialFoldersParents.contains(p)) {
				specialFoldersParents.add(p);
			}
		}

	}

	/**
	 * A standard folder that exists becomes a special folder when the frame allows its key and the
	 * preference is on; otherwise it goes to ignoredFolders. A folder that doesn't exist or can't
	 * be read goes to neither.
	 */
	private void addKey(String key) {
		try {
			File f = getMediaFile(key);		
			LibraryObject lo = createLibraryObject(f);
			if ((f!=null && lo!=null) && shouldAddKey(key)
				&& PreferenceManager.roaming.getBoolean(key, frame.getMediaLibraryDefaultState(key))) {
				specialFolders.add(lo);
			}
			else if (f!=null && lo!=null) {
				ignoredFolders.add(lo);
			}
		} catch (Exception e) {ErrorManager.println(e);}
	}

	/**
	 * Returns null for unknown keys, unset personal folders, or folders that are missing or
	 * unreadable. The three personal folders come from MiscIO fields, and the others from
	 * MiscIO.getMediaDirectory by name.
	 */
	public static File getMediaFile(String key) {
		if (key.equals(KEY_MYDOCUMENTS) && MiscIO.mydocuments != null) {
			File f = new File(MiscIO.mydocuments);
			if (f.exists() && f.canRead()) {
				return f;
			}
		}
		if (key.equals(KEY_MYPICTURES) && MiscIO.mypictures != null) {
			File f = new File(MiscIO.mypictures);
			if (f.exists() && f.canRead()) {
				return f;
			}
		}
		if (key.equals(KEY_MYVIDEOS) && MiscIO.myvideos != null) {
			File f = new File(MiscIO.myvideos);
			if (f.exists() && f.canRead()) {
				return f;
			}
		}
		if (key.equals(KEY_ANIMATIONS)) {
			File f = MiscIO.getMediaDirectory("Animations");
			if (f != null && f.exists() && f.canRead()) {
				return f;
			}
		}
		if (key.equals(KEY_BUTTONS)) {
			File f = MiscIO.getMediaDirectory("Buttons");
			if (f != null && f.exists() && f.canRead()) {
				return f;
			}
		}
		if (key.equals(KEY_CLIPART)) {
			File f = MiscIO.getMediaDirectory("Clip Art");
			if (f != null && f.exists() && f.canRead()) {
				return f;
			}
		}
		if (key.equals(KEY_PHOTOS)) {
			File f = MiscIO.getMediaDirectory("Photos");
			if (f != null && f.exists() && f.canRead()) {
				return f;
			}
		}
		if (key.equals(KEY_SOUNDS)) {
			File f = MiscIO.getMediaDirectory("Sounds");
			if (f != null && f.exists() && f.canRead()) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Ignores an object already present by equals. Only file-backed objects record a parent, as a
	 * File. The next buildFolders clears these additions.
	 */
	public void addSpecialFolder(LibraryObject o) {
		if (specialFolders.contains(o)) {
			return;
		}
		specialFolders.add(o);
		if (o instanceof FileLibraryObject) {
			File f = ((FileLibraryObject) o).getFile();
			File p = f.getParentFile();
			if (!specialFoldersParents.contains(p)) {
				specialFoldersParents.add(p);
			}
		}
	}

	/**
	 * A null key list from the frame allows every key; otherwise only exact matches are allowed.
	 */
	private boolean shouldAddKey(String key) {
		String[] a = frame.getMediaLibraryKeys();
		if (a != null) {
			for (int i = 0; i < a.length; i++) {
				if (a[i].equals(key)) {
					return true;
				}
			}
			return false;
		}
		else {
			return true;
		}
	}
	/**
	 * When a subclass returns false, only regular files can be dragged from the list.
	 */
	protected boolean allowDraggingFolders() {
		return true;
	}
	protected Color getBackgroundColor() {
		return UIManager.getColor("Panel.background");
	}

	protected Color getBorderColor() {
		return MiscAWT.getDarkenedBackgroundColor();
	}

	Color bkgnd;
	public LibraryPanel(ApplicationFrame frame) {
		this(frame, true, true);
	}
	
	/**
	 * Builds the controls, lays them out and ends with buildFolders, which needs conPanel for the
	 * connection tests and needs searchField and searchButton from makeSearchPanel. The two
	 * booleans let a caller skip initializing the media server or Pics4Learning.
	 */
	public LibraryPanel(
		ApplicationFrame frame,
		boolean initializeMediaServer,
		boolean initializePics) {
		this.frame = frame;
		doc = frame.getDocumentManager();
		selectionModel = frame.getSelectionModel();

		setBorder(roundedBorder);

		conPanel = new ConnectionPanel(this);
		if (initializeMediaServer) {
			MediaServer.initialize(frame, getRegCode());
		}
		if (initializePics) {
			Pics4Learning.initialize(frame);
		}

		bkgnd = getBorderColor();
		roundedBorder = new RoundedBorder(bkgnd);
		MiscAWT.tintPanel(this, bkgnd);
		setBackground(getBackgroundColor());
		setBorder(roundedBorder);

		// Only the width is fixed at 200; the height is left to the parent layout.
		Dimension d = getPreferredSize();
		d.width = 200;
		setPreferredSize(d);

		ImageIcon homeIcon =
			ImageUtilities.getIcon(
				LibraryPanel.class.getResource("resources/buttonHome.png"));
		ImageIcon backIcon =
			ImageUtilities.getIcon(
				LibraryPanel.class.getResource(
					"resources/buttonBackArrow.png"));
		ImageIcon browseIcon =
			ImageUtilities.getIcon(
				LibraryPanel.class.getResource(
					"resources/buttonBrowseFiles.png"));

		backButton = new ToolbarButton(backIcon, null, null);
		homeButton = new ToolbarButton(homeIcon, null, null);
		browseButton = new ToolbarButton(browseIcon, null, null);
		backButton.addActionListener(actionListener);
		homeButton.addActionListener(actionListener);
		browseButton.addActionListener(actionListener);

		
		homeButton.setToolTipText(strings.getString("LibraryPanel.HomeButtonTooltip"));
		backButton.setToolTipText(strings.getString("LibraryPanel.BackButtonTooltip"));
		browseButton.setToolTipText(strings.getString("LibraryPanel.BrowseButtonTooltip"));
		
		model = new ImageySortedListModel(this);
		model.addListDataListener(new ListDataListener() {
			private void update(int index0, int index1) {
			}
			public void contentsChanged(ListDataEvent e) {
				update(e.getIndex0(), e.getIndex1());
			}
			public void intervalAdded(ListDataEvent e) {


			}
			public void intervalRemoved(ListDataEvent e) {

			}});
		// Used for the home view; folders and queries install their own comparator while they are
		// shown.
		defaultComparator = new LibraryFileLabelComparator();
		model.setComparator(defaultComparator);
		list = new DragListSticker(this, model);
		list.setCellRenderer(new LibraryListCellRenderer(this));
		// With -1 and horizontal wrapping, the list places as many cells per row as fit the width.
		list.setVisibleRowCount(-1);
		list.setValueIsAdjusting(true);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Any selection change stops audio preview. The add button's text then offers to open
		// containers or to add other items to the page.
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int ind = list.getSelectedIndex();
				stopAudio();
				if (ind < 0) {
					addSticker.setEnabled(false);
					addSticker.setToolTipText(null);
				}
				else {
					addSticker.setEnabled(true);
					Object sel = list.getSelectedValue();
					if (sel instanceof LibraryFileLabel) {
						LibraryObject o =
							((LibraryFileLabel) sel).getLibraryObject();
						if (o.isContainer()) {
							addSticker.setText(OPEN_DIRECTORY);
							addSticker.setToolTipText(
								strings.getString("LibraryPanel.OpenDirectoryButtonTooltip"));
						}
						else {
							addSticker.setText(ADD_TO_PAGE);
							addSticker.setToolTipText(strings.getString("LibraryPanel.AddButtonTooltip"));
						}
					}
				}
			}
		});
		// List cells are painted by renderers, so single clicks and press, release, enter and exit
		// events are forwarded to the selected label. The point is shifted into cell coordinates
		// and shifted back so later listeners see the original point, and the cell is repainted to
		// show any state change.
		list.addMouseListener(new MouseAdapter() {
			private void delegateMouseEvent(MouseEvent me) {
				Object[] ob = list.getSelectedValues();
				if (ob.length != 1) {
					return;
				}
				if (me.getClickCount() == 1
					&& ob[0] instanceof LibraryFileLabel) {

					int s = list.getSelectedIndex();
					Rectangle r = list.getCellBounds(s, s);
					LibraryFileLabel l = (LibraryFileLabel) ob[0];

					// The selected label receives the event even when the pointer is over another
					// cell.
					me.translatePoint(-r.x, -r.y);
					l.dispatchEvent(me);
					me.translatePoint(r.x, r.y);
					list.repaint(r);
				}
			}

			public void mouseClicked(MouseEvent me) {
				super.mouseClicked(me);
				Object[] ob = list.getSelectedValues();
				if (ob.length != 1) {
					return;
				}
				// A double-click goes through actionListener with the list as source, which opens
				// or adds the selected item.
				if (me.getClickCount() == 2) {
					actionListener.actionPerformed(
						new ActionEvent(
							list,
							ActionEvent.ACTION_PERFORMED,
							ob[0].toString()));
					me.consume();
				}
				else {
					delegateMouseEvent(me);
				}
			}
			public void mousePressed(MouseEvent me) {
				super.mousePressed(me);
				delegateMouseEvent(me);

			}
			public void mouseReleased(MouseEvent me) {
				super.mouseReleased(me);
				delegateMouseEvent(me);
			}
			public void mouseEntered(MouseEvent me) {
				super.mouseEntered(me);
				delegateMouseEvent(me);
			}
			public void mouseExited(MouseEvent me) {
				super.mouseExited(me);
				delegateMouseEvent(me);
			}
		});
		// Forwards mouse moves to the selected label the same way and sets the list tooltip to
		// that of the hovered cell.
		list.addMouseMotionListener(new MouseMotionAdapter() {
			private void delegateMouseEvent(MouseEvent me) {
				Object[] ob = list.getSelectedValues();
				if (ob.length != 1) {
					return;
				}
				if (ob[0] instanceof LibraryFileLabel) {

					int s = list.getSelectedIndex();
					Rectangle r = list.getCellBounds(s, s);
					LibraryFileLabel l = (LibraryFileLabel) ob[0];

					me.translatePoint(-r.x, -r.y);
					l.dispatchEvent(me);
					me.translatePoint(r.x, r.y);
					list.repaint(r);
				}

			}
			public void mouseDragged(MouseEvent e) {
				super.mouseDragged(e);
			}
			public void mouseMoved(MouseEvent e) {
				super.mouseMoved(e);
				delegateMouseEvent(e);

				// locationToIndex returns the nearest cell, so -1 occurs only when the list is
				// empty.
				int i = list.locationToIndex(e.getPoint());
				if (i >= 0) {
					JLabel obj = (JLabel) model.getElementAt(i);
					list.setToolTipText(obj.getToolTipText());
				}
				else {
					list.setToolTipText(null);
				}
			}
		});
		// Enter acts like a double-click on the selection.
		list.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent ke) {
				Object[] ob = list.getSelectedValues();
				if (ob.length > 1) {
					return;
				}
				if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
					actionListener.actionPerformed(
						new ActionEvent(
							list,
							ActionEvent.ACTION_PERFORMED,
							ke.toString()));
					ke.consume();
				}
			}
		});

		// Horizontal scrolling is off because labels are sized to the viewport width and rows wrap
		// instead.
		scrollingList = new JScrollPane();
		scrollingList.setViewportView(list);
		scrollingList.setHorizontalScrollBarPolicy(
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollingList.setVerticalScrollBarPolicy(
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		scrollHeader = new JLabel();
		scrollHeader.setOpaque(true);

		Border b = (Border) UIManager.get("TableHeader.cellBorder");
		scrollHeader.setBorder(b);
		scrollHeader.setHorizontalAlignment(JLabel.CENTER);
		scrollHeader.setFont(scrollHeader.getFont().deriveFont(11f));

		// Disabled until the selection listener sees a selected item.
		addSticker = new JButton(OPEN_DIRECTORY);
		addSticker.setEnabled(false);
		addSticker.addActionListener(actionListener);
		addSticker.setToolTipText(null);

		// weeToolbar holds Home and Back; sweeToolbar holds Browse, added only when allowBrowsing
		// is true.
		JToolBar weeToolbar= new JToolBar();
		weeToolbar.setFloatable(false);
		weeToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
		weeToolbar.setBackground(getBackgroundColor());
		homeButton.setOpaque(false);
		backButton.setOpaque(false);
		weeToolbar.add(homeButton);
		weeToolbar.add(backButton);
		weeToolbar.setOpaque(false);

		JToolBar sweeToolbar= new JToolBar();
		sweeToolbar.setFloatable(false);
		sweeToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
		sweeToolbar.setBackground(getBackgroundColor());
		browseButton.setOpaque(false);
		if (allowBrowsing()) {sweeToolbar.add(browseButton);}
		sweeToolbar.setOpaque(false);

		if (!OSTricks.usingMac) {
			backButton.setUI(new RoundedXPButtonUI());
			homeButton.setUI(new RoundedXPButtonUI());
			browseButton.setUI(new RoundedXPButtonUI());
		}

		// Grid rows: navigation toolbar, connection indicator and browse toolbar; the header
		// across three columns; the list, which takes all extra space; and the search row when
		// allowSearching is true.
		GridBagLayout gbl = new GridBagLayout();
		JPanel innerPanel = new JPanel();
		innerPanel.setBackground(bkgnd);

		innerPanel.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();
		Insets ins = new Insets(5, 5, 3, 5);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = ins;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;


		innerPanel.add(weeToolbar, gbc);
		gbc.gridx++;
		gbc.weightx = 0.0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(5,5,3,0);
		innerPanel.add(conPanel, gbc);
		gbc.gridx++;
		gbc.weightx = 0.0;
		
		gbc.insets = ins;
		innerPanel.add(sweeToolbar, gbc);
	

		gbc.insets = new Insets(0, 5, 0, 5);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridwidth = 3;
		gbc.weightx = 1.0;
		gbc.gridx = 0;
		gbc.gridy++;
		innerPanel.add(scrollHeader, gbc);
		gbc.gridy++;
		gbc.insets = new Insets(0, 5, 3, 5);
		gbc.weighty = 1.0;
		gbc.weightx = 1.0;

		innerPanel.add(scrollingList, gbc);

		MiscAWT.tintPanel(innerPanel, bkgnd);
		MiscAWT.tintPanel(this, bkgnd);
		// Always built, because updateControls, buildFolders and cancelAction use searchField and
		// searchButton even when the search row is not shown.
		JPanel searchPanel = makeSearchPanel();

		if (allowSearching()) {
			gbc.insets = ins;
			gbc.gridy++;
			gbc.weighty = 0;
			gbc.weightx = 0;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			innerPanel.add(searchPanel, gbc);
		}
		setLayout(new GridBagLayout());

		gbc.weighty = 1.0;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(0, 0, 0, 0);
		add(innerPanel, gbc);

		// Runs last, since it depends on the search controls and conPanel created above.
		buildFolders();
	}

	/**
	 * Creates the searchField and searchButton fields and lays the label beside a white, etched
	 * box that holds them. Enter in the field starts a search even during population; populateList
	 * cancels the running one first.
	 */
	private JPanel makeSearchPanel() {
		JPanel panel = new JPanel(new GridBagLayout());

		searchField = new JTextField();
		searchField.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent arg0) {
			}
			public void keyPressed(KeyEvent arg0) {
			}
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					String t = searchField.getText();
					if (t != null && t.length() > 0) {
						populateList(new LibraryQuery(t, currentDirectory));
					}
				}
			}
		});
		searchField.setBorder(new EmptyBorder(0, 5, 0, 0));
		searchIcon =
			ImageUtilities.getIcon(
				LibraryPanel.class.getResource("resources/buttonSearch.png"));
		cancelIcon =
			ImageUtilities.getIcon(
				LibraryPanel.class.getResource(
					"resources/buttonSearchStop.png"));
		searchButton =
			new ToolbarButton(
				searchIcon,
				null,
				strings.getString("LibraryPanel.SearchButtonTooltip"),
				JButton.LEFT,
				false,
				false);
		searchButton.setToolTipText(strings.getString("LibraryPanel.SearchButtonTooltip"));
		searchButton.addActionListener(actionListener);
		searchButton.setOpaque(false);

		JToolBar searchPanel = new JToolBar();
		searchPanel.setFloatable(false);
		searchPanel.setLayout(new GridBagLayout());
		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridheight = 1;
		c2.gridwidth = 1;
		c2.gridx = 0;
		c2.gridy = 0;
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.weightx = 1.0;
		searchPanel.add(searchField, c2);
		c2.fill = GridBagConstraints.NONE;
		c2.weightx = 0.0;
		c2.gridx++;
		searchPanel.add(searchButton, c2);
		searchPanel.setBackground(Color.white);
		searchPanel.setOpaque(true);

		Insets ins = new Insets(5, 5, 3, 5);

		c2.anchor = GridBagConstraints.EAST;
		c2.fill = GridBagConstraints.NONE;
		c2.gridheight = 1;
		c2.gridwidth = 1;
		c2.gridx = 0;
		c2.gridy = 0;
		c2.insets = ins;
		c2.ipadx = 0;
		c2.ipady = 0;
		c2.weightx = 0.0;
		c2.weighty = 0.0;

		panel.add(searchLabel, c2);
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.weightx = 1.0;
		c2.gridx++;
		panel.add(searchPanel, c2);

		MiscAWT.tintPanel(panel, bkgnd);
		MiscAWT.tintPanel(searchPanel, Color.white);
		searchPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

		if (OSTricks.usingWindows) {
			searchButton.setUI(new RoundedXPButtonUI());
		}
		return panel;
	}
	JMenu viewMenu;
	JCheckBoxMenuItem viewListItem;
	JCheckBoxMenuItem viewIconsItem;
	
	/**
	 * The view submenu is created once and reused; later calls only add it to the given menu,
	 * after a separator when seperate is true.
	 */
	public void addViewControls(JMenu menu, boolean seperate) {
		
		if (viewMenu == null) {
			viewMenu=new LocalizedMenu(strings,"LibraryPanel.ViewMenu");
			viewListItem=new LocalizedCheckBoxMenuItem(strings,"LibraryPanel.ViewMenuItemListView");
			viewIconsItem=new LocalizedCheckBoxMenuItem(strings,"LibraryPanel.ViewMenuItemIconView");
			viewMenu.add(viewListItem);
			viewMenu.add(viewIconsItem);
			int mode = getViewMode();
			viewListItem.setSelected(mode == LIST_MODE);
			viewIconsItem.setSelected(mode == ICON_MODE);
			viewListItem.addActionListener(actionListener);
			viewIconsItem.addActionListener(actionListener);
		}
		
		if (seperate) {menu.addSeparator();}
		menu.add(viewMenu);
	}

	/**
	 * Cancels the running population, which also resets the flags and stops the spinner, stores
	 * the target in loadObject and starts a new thread. That thread waits on synchronizationLock
	 * and reads loadObject after it gets the lock. Always returns null.
	 */
	private String populateList(Object d) {
		cancelAction(currentUpdateThread);
		loadObject = d;
		if (currentUpdateThread != null) {
			currentUpdateThread.cancel();
		}
		currentUpdateThread = new UpdateListThread(this);
		currentUpdateThread.start();
		return null;
	}

	/**
	 * The newest population thread; only this thread calls cancelAction when it finishes, so a
	 * superseded thread doesn't reset the flags.
	 */
	UpdateListThread currentUpdateThread = null;
	Object loadObject = null;

	/**
	 * One population run: clear the list, resolve loadObject into entries (search results,
	 * children of a folder, or the home view), and queue each entry. Each run has its own
	 * cancellable, which stops listing and searching early.
	 */
	static class UpdateListThread extends Thread {
		Cancellable cancellable;
		final LibraryPanel panel;
		UpdateListThread(LibraryPanel panel) {this.panel=panel;}
		/**
		 * Until run has created the cancellable, cancel does nothing.
		 */
		public void cancel() {if (cancellable != null) {cancellable.cancel();}}
		public void run() {
			panel.conPanel.start();
			synchronized (panel.synchronizationLock) {
				panel.continuePopulation = true;
				try {
					// The model is cleared on the event thread, and the thread waits for that
					// before producing new entries, so stale labels can't mix with new ones.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							panel.list.setSelectedIndex(-1);
							panel.list.clearSelection();
							panel.model.removeAllElements();
							panel.updateListMode();
							panel.list.updateUI();
						}
					});
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// populateList's cancelAction clears continueToUpdate before this point, so a
				// fresh icon loop is normally started here; setting the flag keeps that loop alive
				// while entries arrive.
				boolean makeUpdateRunnable = !panel.continueToUpdate;
				panel.continueToUpdate = true;
				if (panel.searchField != null) {
					panel.searchField.setEnabled(false);
				}
				if (panel.searchField != null) {
					panel.searchButton.setIcon(panel.cancelIcon);
				}
				panel.browseButton.setEnabled(false);

				if (makeUpdateRunnable) {
					Thread ut = new Thread(panel.updateIconRunnable);
					ut.start();
				}
				cancellable = panel.new MyCancellable();

				// Compared by identity; reloading the same object leaves lastDirectory as it was.
				if (panel.loadObject != panel.currentDirectory) {
					panel.lastDirectory = panel.currentDirectory;
				}
				Object[] dlist = null;
				Strings directoryStrings = null;

				if ((panel.loadObject != null)
					&& (panel.loadObject != panel.HOME_KEY)) {
					// Searches each special folder in order with the lowercased text, then the
					// media-server root, collecting all results. Cancellation stops the folder
					// loop, and no results leaves dlist null.
					if (panel.loadObject instanceof LibraryQuery) {
						try {
							panel.currentDirectory = panel.loadObject;
							panel.model.setComparator(
								((LibraryQuery) panel.loadObject)
									.getPreferredComparator());
							String query =
								((LibraryQuery) panel.loadObject)
									.getQuery()
									.toLowerCase();
							Vector v = new Vector();
							Object queryParent = null;

							for (int i = 0; i < panel.specialFolders.size();
								i++) {
								LibraryObject lo =
									(LibraryObject) panel.specialFolders.get(i);
								LibraryObject[] result =
									lo.searchChildren(
										query,
										panel.model,
										true,
										cancellable);
								if (result != null && result.length > 0) {
									v.addAll(Arrays.asList(result));
								}
								if (cancellable.isCancelled()) {
									break;
								}
							}
							if (panel.mediaServerRoot != null) {
								LibraryObject[] result =
								panel.mediaServerRoot.searchChildren(
									query,
									panel.model,
									true,
									cancellable);
								if (result != null && result.length > 0) {
									v.addAll(Arrays.asList(result));
								}
							}							
							if (v.size() > 0) {
								dlist = v.toArray();
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					else if (panel.loadObject instanceof LibraryObject) {
						// A non-container object has nothing to list; the list stays cleared, the
						// controls are refreshed and the run ends.
						if (!((LibraryObject) panel.loadObject).isContainer()) {
							panel.updateControls();
							return;
						}

						panel.currentDirectory = panel.loadObject;
						panel.model.setComparator(
							((LibraryObject) panel.loadObject)
								.getPreferredComparator());
						dlist =
							((LibraryObject) panel.loadObject).listChildren(
								panel.model,
								cancellable);
					}
					else {
						// Other object types are only logged, leaving the list empty.
						if (panel.loadObject instanceof ExtendedURL) {
							ExtendedURL eu = (ExtendedURL) panel.loadObject;
							System.err.println(
								eu.getName()
									+ " "
									+ eu.getURL().toString());

						}
						System.err.println(
							"Unable to build library from object type "
								+ panel.loadObject.getClass());
					}

				}
				else {
					// Home view: the special folders themselves. When exactly one exists and it is
					// a container, its children are shown instead, while currentDirectory stays
					// null. For example, if only Clip Art is enabled, home shows the contents of
					// Clip Art.
					panel.model.setComparator(panel.defaultComparator);
					dlist = panel.specialFolders.toArray();

					panel.currentDirectory = null;
					panel.homeDirectory = null;

					if (dlist.length == 1) {
						if (!(dlist[0] instanceof LibraryObject)) {
							dlist[0] = panel.createLibraryObject(dlist[0]);
						}
						if ((dlist[0] instanceof LibraryObject)
							&& ((LibraryObject) dlist[0]).isContainer()) {
							panel.loadObject = dlist[0];
							panel.model.setComparator(
								((LibraryObject) panel.loadObject)
									.getPreferredComparator());
							dlist =
								((LibraryObject) panel.loadObject).listChildren(
									panel.model,
									cancellable);
						}
					}
				}
				// A cancelled run leaves the list partly filled and skips queuing.
				if (cancellable.isCancelled()) {
					panel.updateControls();
					return;
				}

				boolean update = true;
				if (dlist == null && panel.model.getSize() <= 0) {
					update = false;
				}

				// Entries may be Files, URLs, ExtendedURLs or LibraryObjects; createLibraryObject
				// turns each into a LibraryObject (or null, which addToList discards) before it is
				// queued.
				if (update && dlist != null && dlist.length > 0) {
					for (int i = 0; i < dlist.length; i++) {
						panel.addToList(
							panel.model,
							panel.createLibraryObject(dlist[i]),
							directoryStrings);
						if (cancellable.isCancelled()) {
							break;
						}
					}
				}
				if (panel.currentUpdateThread == this) {
					panel.cancelAction(this);
				}

			}
			panel.updateControls();

		}
	}

	/**
	 * Labels waiting to reach the model. addToList posts needToAddRunnable once per label, and
	 * each run drains the whole vector under its lock, so later posts often find it empty and do
	 * nothing.
	 */
	Vector needToAddVector = new Vector();
	Runnable needToAddRunnable = new Runnable() {
		public void run() {
			if (needToAddVector.size() > 0) {
				Object[] add = null;
				synchronized (needToAddVector) {
					add = needToAddVector.toArray();
					needToAddVector.clear();
				}
				model.addAll(add);
			}
		}
	};
	/**
	 * Accepts only this panel's model. An item is skipped when its label or library object is
	 * already waiting. Any exception, including from a null object, is swallowed so one bad entry
	 * doesn't stop population.
	 */
	public void addToList(SortedListModel lm, LibraryObject lo, Strings strings) {
		if (lm != model) {throw new IllegalArgumentException("Cannot add item to this list.");}
		try {
			FileLabel label = createLabel(lo, strings);
			if (needToAddVector.contains(label)) {return;}
			if (needToAddContians(lo)) {return;}
			needToAddVector.add(label);
			SwingUtilities.invokeLater(needToAddRunnable);
		}
		catch (Exception e) {}
	}
	/**
	 * Assumes every queued entry is a LibraryFileLabel, which createLabel returns; objects are
	 * compared by equals.
	 */
	private boolean needToAddContians(LibraryObject lo) {
		if (needToAddVector.size() == 0) {return false;}
		for (int i = 0; i < needToAddVector.size(); i++) {
			LibraryFileLabel l = (LibraryFileLabel) needToAddVector.get(i);
			if (l.getLibraryObject().equals(lo)) {return true;}
		}
		return false;
	}

	/**
	 * Ends a population: cancels the thread's listing, clears both flags so the icon loop exits
	 * once no icon is pending, shows the connection card again and restores the search controls.
	 * updateControls then applies controlsEnabled on top.
	 */
	public void cancelAction(UpdateListThread thread) {
		if (thread != null) {
			thread.cancel();
			thread = null;
		}
		continuePopulation = false;
		continueToUpdate = false;
		conPanel.stop();
		if (searchField != null) {
			searchField.setEnabled(!specialFolders.isEmpty());
			searchButton.setEnabled(!specialFolders.isEmpty());
		}
		if (searchField != null) {
			searchButton.setIcon(searchIcon);
		}
		updateControls();
	}



	/**
	 * Wraps a raw entry. LibraryObjects pass through, Files become file objects, and a URL whose
	 * host contains pics4learning (any case) becomes a Pics4Learning object; any other URL goes to
	 * the media server. Unknown types give null, and construction failures are logged and give
	 * null.
	 */
	protected LibraryObject createLibraryObject(Object o) {
		if (o == null) {return null;}
		try {
			if (o instanceof LibraryObject) {
				return (LibraryObject) o;
			}
			else if (o instanceof File) {
				return new FileLibraryObject(this, (File) o);
			}
			else if (o instanceof URL) {
				URL url = (URL) o;
				if (url.getHost().toLowerCase().indexOf("pics4learning") != -1) {
					return new Pics4LearningLibraryObject(this, (URL) o);
				}
				else {
					return new MediaServerLibraryObject(this, (URL) o);
				}
			}
			else if (o instanceof ExtendedURL) {
				URL url = ((ExtendedURL) o).getURL();
				if (url.getHost().toLowerCase().indexOf("pics4learning") != -1) {
					return new Pics4LearningLibraryObject(
						this,
						(ExtendedURL) o);
				}
				else {
					return new MediaServerLibraryObject(this, (ExtendedURL) o);
				}
			}
			else {
				return null;
			}
		}
		catch (Exception e) {
			ErrorManager.println(e);
			return null;
		}
	}

	/**
	 * -1 means the preference hasn't been read; update() resets it so the next getViewMode reads
	 * it again.
	 */
	int viewMode = -1;
	public int getViewMode() {
		if (viewMode == -1) {
			viewMode = PreferenceManager.roaming.getInt(MODE_KEY, ICON_MODE);
		}
		return viewMode;
	}

	/**
	 * Rejects modes other than the two constants, stores the mode, and rebuilds the current view
	 * only when it changed, because labels get their size and alignment when created. For example,
	 * switching from ICON_MODE (0) to LIST_MODE (1) repopulates; choosing ICON_MODE again does
	 * not.
	 */
	public void setViewMode(int i) {
		if (i != ICON_MODE && i != LIST_MODE) {
			throw new IllegalArgumentException(
				strings.getString("LibraryPanel.IllegalViewModeError")
					+ i);
		}
		else {
			boolean rebuild = false;
			if (getViewMode() != i) {
				rebuild = true;
			}
			viewMode = i;
			PreferenceManager.roaming.setInt(MODE_KEY, viewMode);
			if (rebuild) {populateList(currentDirectory);}
		}
	}
	/**
	 * Sizes and aligns the object's label for the current mode. In icon mode the static
	 * iconModeDimension, shared by all labels, is reset to half the viewport width minus 16 once
	 * the viewport is wider than 50. Each label's width is the viewport width, halved in icon
	 * mode, minus a pad of 2, and its heights grow by 5. For a viewport 300 wide, icon mode gives
	 * an icon width of 134 and a label width of 148; list mode gives 298.
	 */
	public FileLabel createLabel(LibraryObject obj, Strings strings) {
		int mode = getViewMode();
		int pad = 2;
		if (mode == ICON_MODE) {
			Dimension o = LibraryFileLabel.iconModeDimension;
			Rectangle vbounds = scrollingList.getViewport().getVisibleRect();
			if (vbounds.getWidth()>50) {
				o.setSize(
					vbounds.getWidth()/2 - 16,
					o.getHeight());
			}
			// fillColor is static, so the mode last used here applies to every label.
			LibraryFileLabel.fillColor = Color.white;
		}
		else {
			LibraryFileLabel.fillColor = null;
		}

		LibraryFileLabel fl = obj.getLibraryFileLabel();
		Rectangle vbounds = scrollingList.getViewport().getVisibleRect();
		if (mode == ICON_MODE) {
			fl.setVerticalAlignment(JLabel.CENTER);
			fl.setHorizontalAlignment(JLabel.CENTER);
			fl.setHorizontalTextPosition(JLabel.CENTER);
			fl.setVerticalTextPosition(JLabel.BOTTOM);
			vbounds = new Rectangle(vbounds);
			vbounds.setRect(
				vbounds.x,
				vbounds.y,
				(vbounds.getWidth() / 2),
				vbounds.getHeight());
		}
		else {
			fl.setVerticalAlignment(JLabel.CENTER);
			fl.setHorizontalAlignment(JLabel.LEADING);
			fl.setVerticalTextPosition(JLabel.CENTER);
			fl.setHorizontalTextPosition(JLabel.TRAILING);
		}
		Dimension p = new Dimension();
		p.setSize(
			vbounds.getWidth() - pad,
			fl.getPreferredSize().getHeight() + 5.0);
		fl.setPreferredSize(p);
		p.setSize(
			vbounds.getWidth() - pad,
			fl.getMaximumSize().getHeight() + 5.0);
		fl.setMaximumSize(p);
		p.setSize(
			vbounds.getWidth() - pad,
			fl.getMinimumSize().getHeight() + 5.0);
		fl.setMinimumSize(p);

		fl.addActionListener(actionListener);
		fl.addPropertyChangeListener(labelRepaintListener);
		return fl;
	}

	/**
	 * Repaints the cell of a label that reports "iconupdated"; when the label is no longer in the
	 * model, or its bounds fail, the whole list is repainted.
	 */
	PropertyChangeListener labelRepaintListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			if (e.getPropertyName().equals("iconupdated")) {
				Object o = e.getSource();
				SortedListModel m = (SortedListModel) list.getModel();
				int i = m.indexOf(o);
				if (i < 0) {
					list.repaint();
				}
				else {
					try {
						Rectangle r = list.getCellBounds(i, i);
						list.repaint(r);
					}
					catch (Exception e2) {
						list.repaint();
					}
				}
			}
		}
	};

	public void setListFontSize(float s) {list.setFont(list.getFont().deriveFont(s));}
	/**
	 * Disabling clears the selection and turns off Add, Home and Back; enabling recomputes the
	 * buttons through updateControls rather than enabling them all.
	 */
	public void setEnabled(boolean b) {
		controlsEnabled = b;

		scrollingList.setEnabled(controlsEnabled);
		list.setEnabled(controlsEnabled);

		browseButton.setEnabled(controlsEnabled);

		if (!controlsEnabled) {
			list.clearSelection();
			addSticker.setEnabled(controlsEnabled);
		}
		if (controlsEnabled) {
			updateControls();
		}
		else {
			homeButton.setEnabled(controlsEnabled);
			backButton.setEnabled(controlsEnabled);
		}
	}

	/**
	 * Runs later on the event thread, against whatever is selected then. Nothing happens with no
	 * selection or a disabled label; missing resources show an error; containers and query URLs
	 * are opened; other items go to fileSelected with the point p2, which every caller in this
	 * class passes as null.
	 */
	private void itemSelected(final Point2D p2) {
		Runnable r = new Runnable() {
			public void run() {
				if (list.getSelectedIndex() < 0) {return;}
	
				Object sel = list.getSelectedValue();
				if (!((JLabel) sel).isEnabled()) {return;}
	
				if (sel instanceof LibraryFileLabel) {
					LibraryObject lo =
						((LibraryFileLabel) sel).getLibraryObject();
					if (lo.isMissing()) {
						MessageDialog.showErrorDialog(
							frame,
							libraryStrings.get("MissingResource", lo.getName()));
					}
					else if (lo.isContainer()) {
						populateList(lo);
					}
					else {
						fileSelected(lo.getName(), lo.getObject(), p2);
					}
				}
				else if (sel instanceof FileLabel) {
					FileLabel label = (FileLabel) sel;
					File file = label.getFile();
					ExtendedURL url = label.getExtendedURL();
					if (file != null) {
						if (file.isDirectory()) {
							populateList(file);
						}
						else {
							fileSelected(label.getText(), file, p2);
						}
	
					}
					else if (url != null) {
						if (urlIsQuery(url.getURL())) {
							populateList(url);
						}
						else {
							fileSelected(label.getText(), url, p2);
						}
					}
				}
			}
		};
		SwingUtilities.invokeLater(r);
	}

	/**
	 * Stops and disposes the preview player, ignoring errors, so the next preview creates a new
	 * one.
	 */
	private void stopAudio() {
		if (audioPlayer != null) {
			try {
				audioPlayer.stop();
				audioPlayer.dispose();
			}
			catch (Exception ex) {
			}
			audioPlayer = null;
		}
	}

	LibraryFileLabel previewLabel = null;
	/**
	 * Clears the preview state of the label previewed before, so only one label shows it.
	 */
	private void setPreviewLabel(LibraryFileLabel preview) {
		if (previewLabel != null) {
			previewLabel.setPreviewing(false);
		}
		previewLabel = preview;

	}
	private LibraryFileLabel getPreviewLabel() {return previewLabel;}

	/**
	 * Called from the player's change listener after playSelected has set previewLabel.
	 */
	private void setPreviewing(boolean b) {
		previewLabel.setPreviewing(b);
		list.repaint();
	}

	SimpleAudioPlayer audioPlayer;
	/**
	 * Toggles playback when the selected file is already loaded; otherwise switches the file and
	 * starts it. The player is created when needed and reused until it is disposed.
	 */
	private void playSelected() {
		Runnable r = new Runnable() {
			public void run() {
	
				if (list.getSelectedIndex() < 0) {return;}
				Object sel = list.getSelectedValue();
				Object selected = null;
				if (sel instanceof LibraryFileLabel) {
					LibraryFileLabel sl = (LibraryFileLabel) sel;
					LibraryObject lo = sl.getLibraryObject();
					// Containers are not played; only File objects are played, so URL items do
					// nothing.
					if (lo.isContainer()) {return;}
					selected = lo.getObject();
					setPreviewLabel(sl);
				}
	
				if (selected != null && selected instanceof File) {
					try {
						if (audioPlayer == null) {
							audioPlayer =
								SimpleAudioPlayer.getAudioPlayer((File) selected);
							// The listener mirrors the player's playing state onto whichever label
							// is being previewed.
							audioPlayer.addChangeListener(new ChangeListener() {
								public void stateChanged(ChangeEvent e) {
									SimpleAudioPlayer obj = (SimpleAudioPlayer) e.getSource();
									try {
										if (obj.isPlaying()) {
											setPreviewing(true);
										}
										else {
											setPreviewing(false);
										}
									}
									catch (Exception e2) {}
								}});
							audioPlayer.start();
						}
						else {
							File af = audioPlayer.getFile();
							if (af != null && af.equals((File) selected)) {
								if (audioPlayer.isPlaying()) {
									audioPlayer.stop();
								}
								else {
									audioPlayer.start();
								}
							}
							else {
								audioPlayer.setFile((File) selected);
								audioPlayer.start();
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		SwingUtilities.invokeLater(r);
	}

	/**
	 * Runs on a new thread so creating or downloading doesn't block the event thread. A File is
	 * turned into visual members directly. An ExtendedURL is downloaded under a feedback monitor
	 * titled by the text after the last slash; for example, /media/dog.jpg gives dog.jpg.
	 * Cancellation or any error ends the monitor and is printed. When name is non-null, members
	 * are unlocked, renamed and tagged as library members before frame.add places them at p2.
	 */
	protected void fileSelected(final String name, final Object object, final Point2D p2) {
		Thread t = new Thread() {
			public void run() {
				FeedbackMonitor pm=null;
				try {
					VisualMember[] m = null;
					if (object instanceof File) {
						
						m = VisualMember.createVisualMember((File)object, null, frame);
					}
					else if (object instanceof ExtendedURL) {
						URL url = ((ExtendedURL) object).getURL();
						String fileName=url.getFile();
						if (fileName.indexOf("/") != -1) {fileName = fileName.substring(fileName.lastIndexOf("/")+1, fileName.length());}
						
						pm = frame.showFeedbackMonitor(fileName, "Downloading File");
						pm.setProgress(0);
						
						m = VisualMember.createVisualMember(url, pm, frame);
	
						
						if (pm.isCancelled()) {
							throw new UserCancelledException();
						}
						pm.setProgress(0);
						pm.finish();
					}
					if (m != null && m.length > 0) {
						if (name!=null) {
							for (int i=0; i<m.length; i++) {
								m[i].setLocked(false);
								m[i].setName(name);
								m[i].setValue("library member", "true", true);
							}
						}
						frame.add(m, p2, 0);
					}
	
				}
				catch (Exception e) {
					if (pm!=null) {pm.finish();}
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	/**
	 * Set by each population and cleared by cancelAction; together with continuePopulation it
	 * decides when the icon loop may exit.
	 */
	boolean continueToUpdate = true;
	// loads icons of the visible labels first, then of the rest, until population stops
	Runnable updateIconRunnable = new Runnable() {
		public void run() {
			// Each pass updates at most one label: the first visible one without an icon, or else
			// the first such anywhere in the model. Passes are 100 ms apart, so roughly ten icons
			// load per second. Throwables are ignored because the model can change during a pass.
			boolean updating = true;
			while (updating) {
				if (list != null) {
					try {
						int first = list.getFirstVisibleIndex();
						int last = list.getLastVisibleIndex();

						boolean updated = false;
						if (first >= 0) {
							for (int i = first; i <= last; i++) {
								FileLabel f =
									(FileLabel) model.getElementAt(i);
								if (f != null && !f.isUpdated()) {

									f.updateIcon();
									try {
										list.getCellBounds(i, i);
									}
									catch (Exception e) {
									}
									updated = true;
									// Setting i past last ends the loop after one update.
									i = last + 1;
								}
							}
						}

						if (!updated) {
							int size = model.getSize();
							for (int i = 0; i < size; i++) {
								FileLabel f =
									(FileLabel) model.getElementAt(i);
								if (f != null && !f.isUpdated()) {
									f.updateIcon();

									updated = true;
									i = size + 1;
								}
							}
						}

						if (!updated) {
							// The loop exits only after a pass with nothing to load while no
							// population is active.
							if (!continuePopulation && !continueToUpdate) {
								updating = false;
							}
						}
					}
					catch (Throwable e) {
					}
				}
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e) {
					Thread.yield();
				}
			}
		}};

	/**
	 * List that starts drags for its selected label. dragImage is a 182 by 128 transparent buffer,
	 * and the preview is drawn into its 128 by 128 left part at half opacity.
	 */
	static class DragListSticker extends DragList {
		BufferedImage dragImage;
		Cursor cursor;
		Point clickLoc;
		boolean vcpDropEnabled;
		final LibraryPanel panel;
		public DragListSticker(LibraryPanel panel, ListModel model) {
			super(model);
			this.panel=panel;
			dragImage = new BufferedImage(182, 128, BufferedImage.TYPE_INT_ARGB);
			vcpDropEnabled = true;
		}

		/**
		 * Non-query URLs transfer as URLs; Files transfer when folder dragging is allowed or the
		 * file is a regular file; anything else gives null.
		 */
		protected Transferable getTransferable() {
			Object selected = getSelectedValue();
			if (selected == null) {return null;}
			if (selected instanceof LibraryFileLabel) {
				LibraryFileLabel label = (LibraryFileLabel) selected;
				if (!label.isEnabled()) {return null;}

				LibraryObject lo = label.getLibraryObject();
				Object obj = lo.getObject();
				if (obj instanceof ExtendedURL) {
					URL url = ((ExtendedURL) obj).getURL();
					if (!panel.urlIsQuery(url)) {
						return new URLTransferable(url, null, false);
					}
				}
				if (obj instanceof File) {
					File file = (File) obj;
					if (panel.allowDraggingFolders() || file.isFile()) {
						return new FileTransferable(
							new LibraryFile(file),
							MimeTypes.getMimeType(file),
							false);
					}
				}
			}
			return null;
		}
		/**
		 * Builds the same kind of transferable as getTransferable, records the item's name and
		 * library flag in VisualMember.DRAG_HASHTABLE for the drop target, and starts the drag
		 * with a preview image when the platform supports one. It then turns on drop for a
		 * droppable canvas, saving the previous setting for dragDropEnd.
		 */
		public void dragGestureRecognized(DragGestureEvent e) {
			try {
				Object selected = getSelectedValue();
				if (selected == null) {return;}
				if (!(selected instanceof LibraryFileLabel)) {return;}
				LibraryFileLabel label = (LibraryFileLabel) selected;
				if (label.isEnabled()) {
					Transferable transferable = null;

					LibraryObject lo = label.getLibraryObject();
					Object obj = lo.getObject();
					String name = lo.getName();
					if (obj instanceof ExtendedURL) {
						URL url = ((ExtendedURL) obj).getURL();
						if (!panel.urlIsQuery(url)) {
							transferable = new URLTransferable(url, null, false);
						}
					}
					else if (obj instanceof File) {
						File file = (File) obj;
						if (panel.allowDraggingFolders() || file.isFile()) {
							transferable = new FileTransferable(
								new LibraryFile(file),
								MimeTypes.getMimeType(file),
								false);
						}
					}

					if (transferable != null) {
						VisualMember.DRAG_HASHTABLE.put("name", name);
						VisualMember.DRAG_HASHTABLE.put("library member", "true");
						if (isDragImageSupported()) {
							BufferedImage buff = label.getLargePreview();
							Graphics2D g = dragImage.createGraphics();

							g.setComposite(AlphaComposite.Clear);
							g.clearRect(0, 0, 128, 128);
							g.setComposite(
								AlphaComposite.getInstance(
									AlphaComposite.SRC,
									0.5f));
							g.drawImage(buff, 0, 0, 128, 128, null);
							g.dispose();
							// The offset of -64, -64 centers the 128-pixel preview under the
							// cursor.
							dragSource.startDrag(
								e,
								null,
								dragImage,
								new Point(-64, -64),
								transferable,
								this);
						}
						else {
							dragSource.startDrag(e, null, transferable, this);
						}

						VisualCanvasPanel vcp = panel.frame.getVisualCanvasPanel();
						if (vcp instanceof DroppableVisualCanvasPanel) {
							vcpDropEnabled =
							((DroppableVisualCanvasPanel) panel.frame.getVisualCanvasPanel())
								.isDropEnabled();
							((DroppableVisualCanvasPanel) panel.frame.getVisualCanvasPanel())
								.setDropEnabled(true);
						}
						else {vcpDropEnabled = false;}
					}
				}
			}
			catch (InvalidDnDOperationException e1) {
				System.err.println(e1.getLocalizedMessage());
			}
		}
		/**
		 * Restores the canvas drop setting saved when the drag began.
		 */
		public void dragDropEnd(DragSourceDropEvent e) {
			VisualCanvasPanel vcp = panel.frame.getVisualCanvasPanel();
			if (vcp instanceof DroppableVisualCanvasPanel) {
				((DroppableVisualCanvasPanel) panel.frame.getVisualCanvasPanel()).setDropEnabled(vcpDropEnabled);
			}
		}
		/**
		 * A missing or non-Boolean desktop property counts as unsupported.
		 */
		private boolean isDragImageSupported() {
			Object supported = Toolkit.getDefaultToolkit().getDesktopProperty("DnD.isDragImageSupported");
			if (supported instanceof Boolean) {return ((Boolean) supported).booleanValue();}
			else {return false;}
		}
	}

	/**
	 * Search request. When started from a result list, the parent becomes that list's parent, so
	 * the recorded scope stays the folder where the first search began. Its comparator is created
	 * on first request and reused.
	 */
	class LibraryQuery {
		String query;
		Object parent;
		Comparator defaultComparator;
		LibraryQuery(String query, Object parent) {
			this.query = query;
			if (parent instanceof LibraryQuery) {
				parent = ((LibraryQuery) parent).getParent();
			}
			this.parent = parent;
		}
		public String getQuery() {return query;}
		public Object getParent() {return parent;}
		public Comparator getPreferredComparator() {
			if (defaultComparator == null) {
				defaultComparator = new LibraryFileLabelComparator();
			}
			return defaultComparator;
		}

	}

	/**
	 * Status spot in the toolbar row. CardLayout shows the "idler" spinner during population and
	 * the "con" label otherwise; the label appears only while an error message is set.
	 */
	static class ConnectionPanel extends JPanel {
		String msg;
		JLabel con;
		ImageIcon conIcon;
		JIdler idler;
		final LibraryPanel panel;
		public ConnectionPanel(LibraryPanel panel) {
			super(new CardLayout());
			this.panel=panel;
			msg = null;
			con = new JLabel();
			idler = new JIdler();

			conIcon = new EmptyIcon(15, 15);
			add(con, "con");
			add(idler, "idler");
			con.setVisible(false);
		}
		public String getMsg() {return msg;}
		/**
		 * An empty or null message hides the label. Otherwise it becomes an HTML tooltip on a
		 * blank 15 by 15 icon, for example "A\n\nB" becomes <html>A<br><br>B</html>.
		 */
		public void setMsg(String msg) {
			this.msg = msg;
			if (msg != null && msg.length() > 0) {
				String html = "<html>" + msg + "</html>";
				html = MiscIO.replaceText(html, "\n", "<br>", true);
				con.setToolTipText(html);
				con.setIcon(conIcon);
				con.setVisible(true);
			}
			else {
				con.setToolTipText(null);
				con.setIcon(null);
				con.setVisible(false);
			}
		}

		/**
		 * Posted to the event thread because population threads call it.
		 */
		public void start() {

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					CardLayout cl = (CardLayout) getLayout();
					cl.show(ConnectionPanel.this, "idler");
					idler.start();
				}});

		}

		/**
		 * Runs on the caller's thread, with no posting to the event thread.
		 */
		public void stop() {
			CardLayout cl = (CardLayout) getLayout();
			cl.show(ConnectionPanel.this, "con");
			idler.stop();
		}
	}

	/**
	 * Cancellation flag shared between UpdateListThread and the LibraryObject listing and search
	 * calls; id is the creation time and appears only in toString.
	 */
	class MyCancellable implements Cancellable {
		boolean cancelled = false;
		long id = System.currentTimeMillis();

		public MyCancellable() {}

		public void reset() {
			cancelled = false;
		}
		public boolean isCancelled() {
			return cancelled;
		}
		public void cancel() {
			cancelled = true;
		}
		public String toString() {
			return "Cancellable: " + id;
		}

	};
}
