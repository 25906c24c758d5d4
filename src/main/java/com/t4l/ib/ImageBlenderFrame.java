/*
 * Runs the main editing window: open pictures sit in tabs, and each is a canvas of layers with its
 * own selection model and undo history. Around the tabs are a tool bar of file commands, a column
 * of tools with six color wells, and a right column that holds the tool options above the layer
 * and effect tabs. Menu items and buttons report to one action listener, which calls back into the
 * public methods here for zooming, fills, flips, export, palettes and sharing. addCanvas builds a
 * file-backed editor and a preview panel for each picture. Each preview's "mode" changes then
 * select the matching tool button, expand the selected layer for painting tools and refresh the
 * menus through updateMenus. The selected color well and the shared ColorObservable follow each
 * other, and the well paints persist in roaming preferences under keys indexed 0 to 5.
 */
package com.t4l.ib;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.about.AboutDialogManager;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Guides;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetFillAction;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.DebugMenu;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.doc.swing.MDIApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.exit.ExitManager;
import com.t4l.ib.editors.IBCanvasDimensionEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceMenuItem;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.UnsupportedFileException;
import com.t4l.io.export.ExportDialog;
import com.t4l.prefs.FilePreferenceHandler;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.BetterCheckBoxMenuItem;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.P4LBrowser;
import com.t4l.swing.PaintWell;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.ColorObservable;
import com.t4l.util.jni.WinJNI;
import com.t4l.util.win32.registry.Registry;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeImageAction;
import com.t4l.visual.action.SetIdentityTransformAction;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import com.t4l.window.WindowMenu;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileLock;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;

/**
 * The window of ImageBlender: several pictures open at once in tabs, each a canvas of layers,
 * with the tools on the left, the tool options, layers and effects on the right, and six color
 * wells. Menu items and buttons report to an ImageBlenderFrameActionListener.
 */
public class ImageBlenderFrame extends MDIApplicationFrame {

	/** The currentSwatch of color wells loaded from a palette file (customSwatch). */
	public static final int COLOR_SWATCH_CUSTOM = 99;

	/**
	 * Built before the menus and toolbars, which take their items from it; updateMenus enables and
	 * disables these actions from the state of the selected document.
	 */
	public ImageBlenderActions actions;
	/**
	 * Shows the options of the current tool at the top of the right column, above the stopper;
	 * getEditingPanel hands it to the inherited frame code.
	 */
	public ImageBlenderEditingPanel editingPanel;
	/**
	 * Put in optionsTabs under the "Layers" title by the constructor.
	 */
	ImageBlenderLayersPanel layersPanel;
	ImageBlenderEffectsPanel effectsPanel;
	/**
	 * Hidden and shown by checkWindowHeight, which compares its minimum height with the room left
	 * under the editing panel.
	 */
	JTabbedPane optionsTabs;
	/** Separates the editing panel from the tabs below it in the right column. */
	JPanel stopper;
	/**
	 * Its labels are hidden and shown by checkToolbarWidth; its preferred width with labels is
	 * measured once into toolbarTextWidth.
	 */
	Toolbar horizontalToolbar;
	/**
	 * Holds the tool buttons in a two-column grid; vcpPropertyListener searches it through
	 * setToolSelected to mark the tool of the current mode.
	 */
	Toolbar verticalToolbar;
	/** The frame itself, as the owner of dialogs. */
	JFrame frame;
	/**
	 * Created before the actions and menus because ImageBlenderActions and the menu items are
	 * given it as their listener.
	 */
	final ImageBlenderFrameActionListener actionListener;

	JDialog batchConverterDialog;
	JDialog pics4learningBrowser;
	ImageBlenderLibraryDialog libraryDialog;
	IBCanvasDimensionEditor ibCanvasDimensionEditor;
	/**
	 * Made on the first showPreferences and reused after that; its values are reloaded each time
	 * the dialog opens.
	 */
	ImageBlenderPrefs myPrefs;

	/** True while the picture browser opens its pictures as new documents, false to add them. */
	boolean addPicsImageAsPage = false;
	/** Set for the next add(m, loc): the layer then goes just above the selected layer. */
	boolean addIndexSelected = false;
	/**
	 * True only while an export thread runs; exportPage will not start a second export while it is
	 * set.
	 */
	boolean exportInProgress = false;

	/**
	 * Filled by makeColorWells; getWells returns them in this order, and position i ties a well to
	 * the preference key PREF_KEY + "." + i.
	 */
	SelectablePaintWell colorWell1, colorWell2, colorWell3, colorWell4, colorWell5, colorWell6;
	/**
	 * The set last passed to updateColorWells, also when that call returns early because it has
	 * nothing to load.
	 */
	int currentSwatch = ColorSwatches.PRIMARY;
	/**
	 * Read by updateColorWells for COLOR_SWATCH_CUSTOM; while it is null, that call changes no
	 * well.
	 */
	File customSwatch;

	/**
	 * Filled by initializeMenuBar and installed on the frame at the end of that method.
	 */
	JMenuBar menuBar = new JMenuBar();
	JMenu fileMenu, editMenu, viewMenu, imageMenu, showMenu, shareMenu;
	/**
	 * Reports straight to actionListener instead of going through an action.
	 */
	JMenuItem batchConverterItem = new JMenuItem("Open Batch Converter...");
	/**
	 * These View and Image items are made in initializeMenuBar; updateMenus sets their checked and
	 * enabled states from the selected picture.
	 */
	JMenuItem zoomInItem, zoomOutItem, zoom100Item, zoomToFitItem;
	BetterCheckBoxMenuItem rulersItem, guidesItem, guidesLockItem, guidesSnapItem;
	JMenuItem guidesClearItem;
	JMenuItem imageSizeItem, imageColorChooseItem;
	BetterCheckBoxMenuItem imageColorOnItem, imageColorOffItem;
	JMenuItem horizontalItem, verticalItem, clockwiseItem, counterClockwiseItem;

	/** Width of the horizontal toolbar with its labels shown, measured once it is built. */
	int toolbarTextWidth = -1;
	/**
	 * Starts true because the horizontal toolbar is built with its labels shown; checkToolbarWidth
	 * compares it with each new width.
	 */
	boolean toolbarTextVisible = true;

	/** A window that starts with canvas as its picture, or with none if canvas is null. */
	public ImageBlenderFrame(VisualCanvas canvas) {
		super("ImageBlender");
		frame = this;
		// The window cannot be made smaller than 760 by 560.
		lockInMinSize(760, 560);
		// The close box does nothing on its own here, so closing has to come from whatever listens
		// to the window.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		actionListener = new ImageBlenderFrameActionListener(this);

		// The menus come first: the preview of each document looks up the crop item in the
		// Image menu, and the editors read the actions.
		SplashScreen.setDisplayText("Building Menus");
		actions = new ImageBlenderActions(true, actionListener);
		initializeMenuBar();

		// the gradient editor reads the colors of the wells as it is built
		JPanel wells = makeColorWells();

		SplashScreen.setDisplayText("Building Editors");
		editingPanel = new ImageBlenderEditingPanel(this);
		layersPanel = new ImageBlenderLayersPanel(this);
		SplashScreen.setDisplayText("Building Effects");
		// Given the document manager and the selection model delegate, the effects panel can
		// follow whichever picture and layer are selected.
		effectsPanel = new ImageBlenderEffectsPanel(this, getDocumentManager(), getSelectionModelDelegate());

		SplashScreen.setDisplayText("Building Toolbars");
		horizontalToolbar = makeHorizontalToolbar();
		verticalToolbar = makeVerticalToolbar();

		// Each tab holds its own panel; the minimum height of 200 is the room checkWindowHeight
		// requires before it shows the tabs.
		optionsTabs = new JTabbedPane();
		optionsTabs.add(layersPanel, "Layers");
		optionsTabs.add(effectsPanel, "Effects");
		optionsTabs.setPreferredSize(new Dimension(230, 300));
		optionsTabs.setMinimumSize(new Dimension(230, 200));

		// Only a small transparent gap in the column; checkWindowHeight finds the column through
		// stopper.getParent().
		stopper = new JPanel();
		stopper.setOpaque(false);
		stopper.setPreferredSize(new Dimension(5, 5));
		// The editing panel, with weighty 1, takes all the spare height; the stopper and the tabs
		// below it, with weighty 0, keep their preferred heights.
		JPanel column = new JPanel(new GridBagLayout());
		column.setBackground(ImageBlender.LIGHT_BLUE);
		column.setBorder(new EmptyBorder(0, 5, 5, 5));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		column.add(editingPanel, c);
		c.gridy++;
		c.weighty = 0;
		column.add(stopper, c);
		c.gridy++;
		column.add(optionsTabs, c);

		// The toolbar and wells are anchored at the top, with 10 pixels between them.
		JPanel left = new JPanel(new GridBagLayout());
		left.setBackground(ImageBlender.LIGHT_BLUE);
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.NORTH;
		left.add(verticalToolbar, c);
		c.gridy++;
		c.insets = new Insets(10, 0, 0, 0);
		left.add(wells, c);
		c.gridy++;
		// The empty transparent panel takes all spare height, so the toolbar and wells stay at the
		// top as the window grows.
		c.weighty = 1;
		left.add(new JPanel() {
			{
				setOpaque(false);
			}
		}, c);

		Container contents = getContentPane();
		contents.setLayout(new BorderLayout());
		contents.setBackground(ImageBlender.LIGHT_BLUE);
		contents.add(horizontalToolbar, BorderLayout.NORTH);
		contents.add(left, BorderLayout.WEST);
		// The tabbed documents take the center, so they gain whatever room the toolbars and
		// columns leave.
		getTabbedDocumentPanel().setPreferredSize(new Dimension(640, 560));
		contents.add(getTabbedDocumentPanel(), BorderLayout.CENTER);
		contents.add(column, BorderLayout.EAST);

		// The selected well gives the paint of the tools; a color picked elsewhere (e.g. by the
		// eyedropper) goes into the selected well.
		ColorObservable.immediate.addObserver(new Observer() {
			// The observer tests the paint against the well's own paint, so a color that the well
			// itself just pushed (through wellListener) is not written to preferences a second
			// time.
			public void update(Observable o, Object arg) {
				SelectablePaintWell w = getSelectedWell();
				Paint p = ColorObservable.immediate.getColor();
				if (w != null && p != null && !p.equals(w.getPaint())) {
					w.setPaint(p);
					PreferenceManager.roaming.setPaint(ColorSwatches.PREF_KEY + "." + indexOf(w), p);
				}
			}
		});
		// The tools start with the first well's paint.
		colorWell1.setSelected(true);
		ColorObservable.immediate.setColor(colorWell1.getPaint());
		// A change of selected layer in any document may need that layer made to cover its page
		// when a painting tool is active.
		getSelectionModelDelegate().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				expandForPainting();
			}
		});
		// a picture chosen in the tabs takes the tool last chosen, the one the tool bar shows
		getDocumentManager().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// lastMode stays -1 until some preview reports a mode, so tabs chosen before then
				// keep their own modes.
				if (lastMode != -1 && getVisualCanvasPanel() != null)
					getVisualCanvasPanel().setMode(lastMode);
			}
		});

		// A given canvas becomes the first tab with no file behind it.
		if (canvas != null)
			addCanvas(canvas, null, "Unknown");

		pack();
		// room for the layers below the tool options, as far as the screen allows
		Dimension screen = getToolkit().getScreenSize();
		// The window is at least 1000 by 760, but no larger than the screen width and the screen
		// height less 40. With a 1280x800 screen and a packed size of 900x700, this gives
		// 1000x760; with a 1024x768 screen, it gives 1000x728.
		setSize(Math.min(screen.width, Math.max(getWidth(), 1000)), Math.min(screen.height - 40, Math.max(getHeight(), 760)));
		// Measured after pack, while the labels are still shown; until now the field is -1 and
		// checkToolbarWidth does nothing.
		toolbarTextWidth = horizontalToolbar.getPreferredSize().width;
		// Resizes are passed to a listener that is given this frame.
		addComponentListener(new FrameResizeListener(this));
		WindowManager.handleNewFrame(this, true, false, false);
		// Runs only now, because updateMenus returns early while actions or either toolbar is
		// still null.
		updateMenus();
	}

	// ******************************************************************************************
	// the documents
	// ******************************************************************************************

	/**
	 * A picture kept in a file of ImageBlender's own kind. Saving as another kind of file (such
	 * as a template) asks for a new file and leaves the document's file as it was.
	 */
	public static class ImageBlenderFileDocumentEditor extends FileDocumentEditor {
		/**
		 * Only setLastSavedFile changes it; saveFile uses it as the starting point of its save
		 * dialog.
		 */
		File lastSavedFile;
		/**
		 * Kept for the frame-wide calls made while saving and reverting: dialogs, the marquee, the
		 * feedback monitor, loading and the title.
		 */
		final ImageBlenderFrame ibFrame;

		/**
		 * The editor is registered with the frame's own document manager; file may be null for a
		 * picture not yet saved.
		 */
		public ImageBlenderFileDocumentEditor(ImageBlenderFrame frame, SelectionModel selectionModel, ActionManager actionManager, File file) {
			super(frame.getSimpleDocumentManager(), selectionModel, actionManager, null, file, null);
			ibFrame = frame;
		}

		/**
		 * unselectMarqueeSelection acts on the frame's selected document, so the marquee there is
		 * cleared before the inherited save runs.
		 */
		public boolean save() {
			ibFrame.unselectMarqueeSelection();
			return super.save();
		}

		/** A closed picture no longer answers the Crop item. */
		public void release() {
			// The marquee listener is looked up by its class-name key, the same key
			// unselectMarqueeSelection uses.
			super.release();
			((MarqueeListener) get("com.t4l.visual.controls.MarqueeListener", null)).setCropMenuItem(null);
		}

		/**
		 * A document with no saved file has nothing to revert to; otherwise the user must confirm,
		 * since the current changes are lost.
		 */
		public void revertFile() {
			File f = getSavedFile();
			if (f == null) {
				MessageDialog.showErrorDialog(ibFrame, "You cannot revert this document to saved file, because this file has never been saved.");
				return;
			}
			if (!MessageDialog.showWarningDialog(ibFrame, "Click the \"OK\" button to revert to the last saved version. This cannot be undone.", true))
				return;
			// Passing true makes the reload count as a revert of this document rather than a new
			// picture.
			ibFrame.load(f, true);
		}

		/** The file the next save dialog starts from. */
		public File getLastSavedFile() {
			return lastSavedFile;
		}

		public void setLastSavedFile(File file) {
			lastSavedFile = file;
		}

		/**
		 * The extension follows the template flag, so a document flagged as a template is written
		 * as a template file.
		 */
		public boolean saveFile() {
			return saveFile(isTemplate() ? Tech4Learning.IMAGEBLENDER_TEMPLATE : Tech4Learning.IMAGEBLENDER_FILE);
		}

		public boolean saveFile(String ext) {
			// The current file is the target unless one of the checks below rules it out.
			File save = getSavedFile();
			FeedbackMonitor feedbackMonitor = null;
			// The canvas written is the one shown in this editor's panel.
			VisualCanvas canvas = getVisualCanvasPanel().getCanvas();
			try {
				// a file of another kind (an opened picture, or the document's file when saving
				// a template) is not written over: a new file is asked for
				if (save != null && !MiscIO.getSuffix(save).equalsIgnoreCase(ext))
					save = null;
				// A new file is asked for when there is none or when the existing one cannot be
				// written.
				if (save == null || (save.exists() && !save.canWrite())) {
					// Any lock still held on the old file is released and its channel closed
					// before a new file is chosen; a failure there is only logged.
					FileLock fl = getFileLock();
					if (fl != null && fl.isValid()) {
						try {
							fl.release();
							fl.channel().close();
						} catch (IOException e) {
							ErrorManager.println(e);
						}
					}
					// The dialog title and the default name (the canvas name without its suffix)
					// follow the kind of file being written.
					String title = ext.equals(Tech4Learning.IMAGEBLENDER_TEMPLATE) ? "Save As Template" : "Save Image As";
					File dest = MiscIO.saveFileDialog(getLastSavedFile(), ibFrame, title, MiscIO.getFileNameWithoutSuffix(canvas.getName()), ext);
					// A cancelled dialog ends in the UserCancelledException handler, which closes
					// any monitor and returns false.
					if (dest == null)
						throw new UserCancelledException();
					save = dest;
				}
				// The right suffix is forced, in the same folder: with a template extension, a
				// chosen "beach.png" becomes "beach." plus that extension.
				if (!MiscIO.getSuffix(save).equalsIgnoreCase(ext))
					save = new File(save.getParent(), MiscIO.getFileNameWithoutSuffix(save.getName()) + "." + ext);

				// The monitor is indeterminate because the writer reports no fixed amount of work
				// up front.
				feedbackMonitor = ibFrame.showFeedbackMonitor("Writing File...", "Saving Document");
				feedbackMonitor.setIndeterminate(true);
				// The archive carries the canvas with the file name, the path, a version string
				// and the build number.
				XMLZipWriter writer = new XMLZipWriter(save, new XMLDocumentWrapper(canvas, save.getName(), save.getPath(),
						"ImageBlender " + ImageBlender.APPLICATION_VERSION, BuildInfo.buildNumber), true);
				writer.setFeedbackMonitor(feedbackMonitor);
				writer.run();
				feedbackMonitor.finish();

				// a template is written out, but does not become the document's file
				if (isTemplate()) {
					setTemplate(false);
					return true;
				}
				// writer.file, not save, becomes the document's file, together with the new canvas
				// name, a clean undo state, a recent-documents entry and a new title.
				setSavedFile(writer.file);
				// The tab name follows the file: "beach.X" gives "beach".
				canvas.setName(MiscIO.getFileNameWithoutSuffix(writer.file.getName()));
				// Tells the undo history that the current state is the saved one.
				getActionManager().savePerformed();
				// Adds the written file to the recent-documents menu, stamped with the current
				// time.
				RecentDocumentMenu.documentOpened(writer.file, System.currentTimeMillis());
				ibFrame.updateFrameTitle();
				return true;
			} catch (UserCancelledException e) {
				if (feedbackMonitor != null)
					feedbackMonitor.finish();
				return false;
			} catch (Exception e) {
				if (feedbackMonitor != null)
					feedbackMonitor.finish();
				ErrorManager.println(e);
				ErrorManager.showErrorDialog("An error occurred while saving: " + e.getLocalizedMessage());
				return false;
			}
		}
	}

	/** Asks for the size of a new picture when canvas is null; creator names the program that made it. */
	public void addCanvas(VisualCanvas canvas, File f, String creator) {
		// At the document limit, the manager handles the excess and nothing is added.
		if (getDocumentManager().getDocumentEditorCount() >= getSimpleDocumentManager().getDocumentLimit()) {
			getSimpleDocumentManager().documentLimitExceeded();
			return;
		}
		// With no canvas, the new-image dialog supplies one; cancelling that dialog adds nothing.
		if (canvas == null) {
			canvas = ImageBlenderNewDocumentDialog.getCanvas(this, "New Image");
			if (canvas == null)
				return;
			canvas.setName("Untitled");
		}
		// The mode of the picture now shown is kept, so the new tab opens with the same tool.
		int prevMode = -1;
		if (getVisualCanvasPanel() != null)
			prevMode = getVisualCanvasPanel().getMode();

		// Each document gets its own selection model and undo history, so undo in one tab never
		// reaches another.
		SelectionModel selectionModel = new SimpleSelectionModel();
		ActionManager actionManager = new ActionManager();
		// A null file leaves the document unsaved; its name then comes from the canvas.
		ImageBlenderFileDocumentEditor docEditor = new ImageBlenderFileDocumentEditor(this, selectionModel, actionManager, f);
		if (f == null)
			docEditor.setName(canvas.getName());
		// The creator string is kept on the editor under the "creator" key.
		docEditor.set("creator", creator);
		actionManager.setDocumentEditor(docEditor);

		// the page is in place before the document is added, for the panels that follow the documents
		ImageBlenderPreview preview = new ImageBlenderPreview(this, docEditor);
		preview.setCanvas(canvas);
		preview.setGuides(canvas.getGuides());
		docEditor.setRepaintable(preview.getRepaintable());
		// The frame's mode listener lets the tool buttons and menus follow this preview.
		preview.addPropertyChangeListener(vcpPropertyListener);
		// If the manager refuses the editor, it is neither selected nor shown.
		if (!getSimpleDocumentManager().addDocumentEditor(docEditor))
			return;
		getSimpleDocumentManager().setSelectedDocumentEditor(docEditor);
		// The default magnification is applied only once the preview is the selected document.
		preview.setMagnification(preview.getDefaultBehavior());
		// A mode of -1 means no picture was open, so the preview keeps its own starting mode.
		if (prevMode != -1)
			preview.setMode(prevMode);
		updateFrameTitle();
		updateMenus();
	}

	/**
	 * Makes a document of what was read from a file: a picture becomes the only layer of a page
	 * its size. When reverting, the selected document takes the contents instead.
	 */
	public void loadDocument(Object obj, File file, boolean resultOfRevert, String creator) {
		// A canvas is used as it is, and a canvas group gives only its first canvas.
		VisualCanvas newCanvas;
		if (obj instanceof VisualCanvas) {
			newCanvas = (VisualCanvas) obj;
		} else if (obj instanceof VisualCanvasGroup) {
			newCanvas = ((VisualCanvasGroup) obj).getCanvas(0);
		} else if (obj instanceof VisualMember) {
			// Any member that is not an image is drawn into one, so the new page always holds a
			// single image layer.
			VisualImage m;
			if (obj instanceof VisualImage)
				m = (VisualImage) obj;
			else
				m = new VisualImage(MiscAWT.paint(new Object[] { obj }, null, false, false, true));
			// The page is the size of the layer's bounds, truncated: bounds of 640.7 by 480.2 give
			// a 640 by 480 page.
			Rectangle2D b = m.getBounds();
			newCanvas = new VisualCanvas(Color.white, (int) b.getWidth(), (int) b.getHeight());
			// The transform maps the bounds onto the page's origin, so a picture whose bounds
			// start at (20, 30) is moved to (0, 0).
			m.setTransform(AffineTransformUtils.createTransform(b, new Rectangle2D.Double(0, 0, b.getWidth(), b.getHeight())));
			// A member read from a file is named after the file, suffix included; otherwise it
			// keeps the member's own name.
			newCanvas.setName(file != null ? file.getName() : m.getName());
			newCanvas.add(m, true);
		} else {
			throw new IllegalArgumentException("Unsupported document: " + obj);
		}
		// A canvas with no name of its own takes the file name without its suffix.
		if (newCanvas.getName() == null && file != null)
			newCanvas.setName(MiscIO.getFileNameWithoutSuffix(file.getName()));
		// a template opens as a new picture that has no file yet
		if (file != null && MiscIO.getSuffix(file).equalsIgnoreCase(Tech4Learning.IMAGEBLENDER_TEMPLATE))
			file = null;

		// A revert with no picture open falls through to adding a new document.
		if (resultOfRevert && getCanvas() != null) {
			VisualCanvas canvas = getCanvas();
			// The canvas object stays the same and takes the loaded contents, so the tab and its
			// editor keep pointing at it.
			Map oldTransients = canvas.getTransientValues();
			canvas.assign(newCanvas);
			// The canvas's earlier transient values are written back, so they outlive the revert.
			Iterator i = oldTransients.keySet().iterator();
			while (i.hasNext()) {
				Object key = i.next();
				canvas.setTransientValue((String) key, oldTransients.get(key));
			}
			// The preview is given the canvas again so that it shows the new contents; the old
			// selection no longer exists and is cleared.
			getVisualCanvasPanel().setCanvas(canvas);
			getSelectionModel().setSelection(null);
			// The undo history learns of the revert, and the document's file is set to file, which
			// is null when the file was a template.
			getActionManager().revertPerformed();
			((FileDocumentEditor) getDocumentEditor()).setSavedFile(file);
			getVisualCanvasPanel().setGuides(canvas.getGuides());
			updateFrameTitle();
		} else {
			// Any other load becomes a new tab.
			addCanvas(newCanvas, file, creator);
		}
	}

	/** Adds a layer; after addIndexSelected it goes just above the selected layer. */
	public void add(VisualMember m, Point2D loc) {
		// The insertion point is read from the selected document before anything changes.
		VisualCanvas canvas = getCanvas();
		DocumentEditor d = getDocumentEditor();
		Object sel = getSelectionModel().getLeadingSelection();
		// The flag covers only this one call and is cleared whether or not it is used.
		boolean above = addIndexSelected;
		addIndexSelected = false;
		// The new layer goes above the selection only when the selection is a layer of this
		// canvas; otherwise it is added the usual way.
		if (above && canvas != null && d != null && sel instanceof VisualMember && canvas.getIndex((VisualMember) sel) != -1) {
			try {
				// The new layer goes one index above the selected one: with the selection at index
				// 2, it lands at 3. The add is an undoable action.
				d.getActionManager().perform(new com.t4l.action.AddAction(d, canvas, m, canvas.getIndex((VisualMember) sel) + 1, false, com.t4l.action.AddAction.TYPE_NORMAL));
			} catch (LockedException e) {
			}
			return;
		}
		// The usual path adds the member at loc through the inherited add.
		add(new VisualMember[] { m }, loc, com.t4l.action.AddAction.TYPE_NORMAL);
	}

	public void pasteObjects(Object[] obj) {
		// Clipboard items are flattened into one list of members, and items of other kinds are
		// converted where possible.
		Vector v = new Vector();
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualMember) {
				v.add(obj[i]);
			} else if (obj[i] instanceof VisualMember[]) {
				VisualMember[] m = (VisualMember[]) obj[i];
				for (int j = 0; j < m.length; j++)
					v.add(m[j]);
			} else if (obj[i] != null && !(obj[i] instanceof VisualCanvas) && !(obj[i] instanceof VisualCanvasGroup)) {
				// Whole canvases and canvas groups are passed over; any item that fails to convert
				// is logged and skipped, and the rest are still pasted.
				try {
					VisualMember[] m = VisualMember.createVisualMember(obj[i], null);
					for (int j = 0; j < m.length; j++)
						v.add(m[j]);
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
		}
		// Nothing usable on the clipboard gives an error message and no change.
		if (v.size() == 0) {
			MessageDialog.showErrorDialog(this, "ImageBlender cannot paste the clipboard contents.");
			return;
		}
		// All pasted members go in one call.
		add((VisualMember[]) v.toArray(new VisualMember[v.size()]), null, 1, true, true);
	}

	/** A layer fitted on the page has its pixels redrawn at the page's scale, keeping no transform. */
	public void fitMemberOnCanvas(VisualCanvas c, VisualMember m) {
		// Only image layers are baked; other members keep the transform the inherited fit gives
		// them.
		super.fitMemberOnCanvas(c, m);
		if (m instanceof VisualImage)
			SetIdentityTransformAction.bake((VisualImage) m, m.getTransform());
	}

	/** Asks for picture files (when file is null) and adds them as layers. */
	public void addClipart(File file) {
		// With no file given, the user is asked for one; cancelling adds nothing.
		if (file == null) {
			file = MiscIO.openFileDialog(null, this, ImageUtilities.getFilenameFilter(), "Supported Images");
			if (file == null)
				return;
		}
		try {
			// A file can yield several members; when it yields none, no layer is added.
			VisualMember[] m = VisualMember.createVisualMember(file, null);
			if (m.length > 0) {
				add(m, null, com.t4l.action.AddAction.TYPE_NORMAL, true, true);
				// After an add, the arrow mode is chosen, and the listener on the preview then
				// selects the arrow tool.
				getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
			}
		} catch (Exception e) {
			ErrorManager.println(e);
			MessageDialog.showErrorDialog(this, "The file \"" + file.getName() + "\" could not be added.");
		}
	}

	public VisualCanvas[] getCanvases() {
		DocumentManager docManager = getDocumentManager();
		// The array follows the order of the document manager, with one canvas for each open
		// document.
		VisualCanvas[] array = new VisualCanvas[docManager.getDocumentEditorCount()];
		for (int i = 0; i < array.length; i++)
			array[i] = ((VisualDocumentEditor) docManager.getDocumentEditor(i)).getVisualCanvasPanel().getCanvas();
		return array;
	}

	// ******************************************************************************************
	// commands
	// ******************************************************************************************

	public void zoomIn() {
		// The magnification doubles each time (0.5, 1, 2, 4); with no picture open, nothing
		// happens.
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null)
			vcp.setMagnification(vcp.getMagnification() * 2);
	}

	public void zoomOut() {
		// The magnification halves each time: 2 gives 1, and 1 gives 0.5.
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null)
			vcp.setMagnification(vcp.getMagnification() / 2);
	}

	public void zoom100() {
		// 1 shows the picture at one screen pixel per picture pixel.
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null)
			vcp.setMagnification(1f);
	}

	public void zoomToFit() {
		// ZOOM_TO_FIT is passed as a magnification value for the panel to handle.
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null)
			vcp.setMagnification(VisualCanvasPanel.ZOOM_TO_FIT);
	}

	public String getDefaultFont() {
		// Read from roaming preferences each time, so a changed preference counts at once; without
		// one, it is "Arial".
		return PreferenceManager.roaming.getString(ImageBlender.FONT_DEFAULT, "Arial");
	}

	/** Ends text editing and the tools' own selections, such as a marquee. */
	public void unselectControls() {
		// Nothing to end without a picture.
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null)
			return;
		// The panel ends its own tool selections first.
		vcp.unselect();
		Object obj = getSelectionModel().getLeadingSelection();
		// A text box inside a scroll pane is reached through the pane's first child.
		if (obj instanceof VisualScrollPane)
			obj = ((VisualScrollPane) obj).getChildAt(0);
		// Only a text box that is being edited is switched out of editing.
		if (obj instanceof VisualTextBox && ((VisualTextBox) obj).isEditing())
			((VisualTextBox) obj).setEditing(false);
		// Repainted so the ended selections disappear at once.
		vcp.repaint();
	}

	public void unselectMarqueeSelection() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			return;
		// The lookup uses the class-name key that each document keeps its marquee listener under;
		// a missing listener is skipped.
		MarqueeListener ml = (MarqueeListener) docEditor.get("com.t4l.visual.controls.MarqueeListener", null);
		if (ml != null)
			ml.unselect();
	}

	/** The marquee takes everything when it can; else every layer is selected. */
	public void selectAll() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		VisualCanvas vc = getCanvas();
		if (vcp == null || vc == null)
			return;
		// When the panel's own selectAll handles the request (as a marquee would), the layers are
		// not selected.
		if (vcp.selectAll())
			return;
		// Every layer is selected, in page order.
		Object[] list = new Object[vc.getChildCount()];
		for (int i = 0; i < list.length; i++)
			list[i] = vc.getChildAt(i);
		getSelectionModel().setSelection(list);
		// Focus moves to the picture so that keys then act on the new selection.
		vcp.getContentPanel().requestFocus();
	}

	public void duplicateSelection() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		// The panel's own duplication comes first; only when it declines are the selected layers
		// duplicated through the editor.
		if (vcp == null || vcp.duplicateSelection())
			return;
		vcp.duplicateSelection(getDocumentEditor(), true);
	}

	/** Keeps the file commands from starting while one (such as a save) runs. */
	public void lockButtons() {
		// Only these file commands are disabled; the tools and editing commands stay as they were.
		AbstractAction[] a = { actions.newImage, actions.openImage, actions.saveImage, actions.saveImageAs,
				actions.saveImageAsTemplate, actions.exportImage, actions.print, actions.printAll };
		for (int i = 0; i < a.length; i++)
			a[i].setEnabled(false);
	}

	public void unlockButtons() {
		// New and Open are turned on directly; updateMenus then turns the other file commands back
		// on only if a document is open.
		actions.newImage.setEnabled(true);
		actions.openImage.setEnabled(true);
		updateMenus();
	}

	public void exportPage() {
		// A second request while an export runs is refused with a message on the error stream.
		if (exportInProgress) {
			System.err.println("Trying to start and export when one is already in process");
			return;
		}
		// The export runs off the event thread, so the window keeps responding.
		new Thread() {
			public void run() {
				// Set before anything can fail, and reset in finally, so it is true only while this
				// thread runs.
				exportInProgress = true;
				lockButtons();

				VisualCanvas canvas = getCanvas();
				try {
					// Thrown only to reach the shared catch, which just prints it.
					if (canvas == null) throw new RuntimeException("There is no image to export.");
					// The export acts on the canvas read when the thread began, even if the
					// selected tab changes in the meantime.
					ExportDialog.export(ImageBlenderFrame.this, canvas, 1);
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
				finally {
					exportInProgress = false;
					unlockButtons();
				}
			}
		}.start();
	}

	public void showP4LBrowser() {
		// The browser is made once and reused.
		if (pics4learningBrowser == null) {
			pics4learningBrowser = P4LBrowser.prepare(this, actionListener, addPicsImageAsPage ? "Open Image" : "Add Image");
			pics4learningBrowser.pack();
			// null places it at the center of the screen.
			pics4learningBrowser.setLocationRelativeTo(null);
		}
		// The title is set on every showing because addPicsImageAsPage may have changed since the
		// browser was made.
		pics4learningBrowser.setTitle(addPicsImageAsPage ? "Open Image" : "Add Image");
		pics4learningBrowser.setVisible(true);
		pics4learningBrowser.toFront();
	}

	public void showPreferences() {
		// The dialog is made once; load() refreshes its values from the preferences on every
		// opening.
		if (myPrefs == null)
			myPrefs = new ImageBlenderPrefs(this);
		myPrefs.load();
		myPrefs.showDialog(this, "Preferences");
	}

	/** Turns the fill of the selected picture's page on or off, as an undoable action. */
	public void setCanvasFillActive(boolean b) {
		VisualCanvas canvas = getCanvas();
		if (canvas == null)
			return;
		try {
			// As an undoable action, the change can be undone; when the document's actions are
			// locked, the fill is left as it was.
			getActionManager().perform(new SetFillAction(getDocumentEditor(), new Object[] { canvas }, SetFillAction.TYPE_ACTIVE, b));
		} catch (LockedException e) {
		}
	}

	/** Asks for the fill of the page and turns it on. */
	public void setCanvasFill() {
		VisualCanvas canvas = getCanvas();
		if (canvas == null)
			return;
		ColorPatternChooser chooser = new ColorPatternChooser(this, "Canvas Color", true);
		// The chooser starts from the current fill only when that fill is a plain color.
		if (canvas.getFill() instanceof Color)
			chooser.setColor((Color) canvas.getFill());
		chooser.show();
		if (chooser.getResults() != ColorPatternChooser.OK)
			return;
		try {
			// The color and the active flag are changed by two separate actions, and the second
			// runs only when the fill is off.
			getActionManager().perform(new SetFillAction(getDocumentEditor(), new Object[] { canvas }, chooser.getColor(), null));
			// Choosing a color turns the fill on, so it shows at once.
			if (!canvas.isFillActive())
				getActionManager().perform(new SetFillAction(getDocumentEditor(), new Object[] { canvas }, SetFillAction.TYPE_ACTIVE, true));
		} catch (LockedException e) {
		}
		// The On and Off items then follow the new fill state.
		updateMenus();
	}

	/** 0 flips the picture left to right, 1 top to bottom; 2 turns it counter-clockwise, 3 clockwise. */
	public void transformCanvas(int type) {
		VisualCanvas canvas = getCanvas();
		if (canvas == null)
			return;
		// Tool selections such as a marquee are ended first, as they would not match the flipped
		// or turned page.
		unselectControls();
		try {
			// A locked document skips the transform, but the preview below is still reset.
			getActionManager().perform(new TransformCanvasAction(getDocumentEditor(), canvas, type));
		} catch (LockedException e) {
		}
		// The canvas is set again and the default magnification reapplied, since a turn swaps the
		// page's width and height.
		ImageBlenderPreview preview = (ImageBlenderPreview) getVisualCanvasPanel();
		preview.setCanvas(canvas);
		// The magnification is recomputed for the page's new shape.
		preview.setMagnification(preview.getDefaultBehavior());
	}

	/** Flips or turns a whole page: every layer moves with it, and a turn swaps its width and height. */
	static class TransformCanvasAction extends com.t4l.action.Action {
		/**
		 * 0 and 1 are flips, 2 and 3 turns; any other value is handled as 3.
		 */
		final int type;

		TransformCanvasAction(DocumentEditor docEditor, VisualCanvas canvas, int type) throws LockedException {
			super(docEditor, new Object[] { canvas });
			this.type = type;
		}

		/**
		 * Never merged with an earlier action, so each flip or turn is its own undo step.
		 */
		protected boolean concatenateAfter(com.t4l.action.Action earlierAction) {
			return false;
		}

		/**
		 * Every layer moves, so the panel's cached drawing is always out of date after this
		 * action.
		 */
		public boolean isVCPCacheDirty() {
			return true;
		}

		protected void doWork() {
			// Redo uses the same path.
			apply(type);
		}

		/** A flip undoes itself; a turn is undone by the opposite turn. */
		protected void undoWork() {
			// A 400x300 page turned with 2 becomes 300x400; undoing applies 3 on 300x400, which
			// maps (0, 400) back to (0, 0).
			apply(type == 2 ? 3 : (type == 3 ? 2 : type));
		}

		void apply(int t) {
			// The size is read before any change, so the flips and turns use the old width and
			// height.
			VisualCanvas canvas = (VisualCanvas) getChangedObjects()[0];
			int w = canvas.getWidth(), h = canvas.getHeight();
			AffineTransform x;
			// 0 sends (x, y) to (w - x, y); 1 sends it to (x, h - y); 2 sends it to (y, w - x); 3
			// sends it to (h - y, x). For a 400x300 page, 2 moves (400, 0) to (0, 0), and 3 moves
			// (0, 0) to (300, 0).
			if (t == 0)
				x = new AffineTransform(-1, 0, 0, 1, w, 0);
			else if (t == 1)
				x = new AffineTransform(1, 0, 0, -1, 0, h);
			else if (t == 2)
				x = new AffineTransform(0, -1, 1, 0, 0, w);
			else
				x = new AffineTransform(0, 1, -1, 0, h, 0);
			// Each layer is changed in place, in page order.
			for (int i = 0; i < canvas.getChildCount(); i++)
				((VisualMember) canvas.getChildAt(i)).transform(x);
			// Only the turns (2 and 3) swap the sides; flips keep the size.
			if (t >= 2) {
				canvas.setWidth(h);
				canvas.setHeight(w);
			}
		}
	}

	/**
	 * Makes a picture cover its whole page with no transform, keeping how it looks, as an
	 * undoable action; a picture that already does is left alone.
	 */
	public void rasterizeAndExpand(DocumentEditor docEditor, VisualImage vi) {
		// A picture that is on no page is left alone.
		VisualCanvas canvas = vi.getCanvas();
		if (canvas == null)
			return;
		// The page rectangle starts at the origin and is the page's size.
		Rectangle2D page = new Rectangle2D.Double(0, 0, canvas.getWidth(), canvas.getHeight());
		// A picture that already covers exactly the page with no transform needs nothing, so no
		// undo step is recorded.
		if (vi.getTransform().isIdentity() && vi.getBounds().equals(page))
			return;
		try {
			// The action is built before the picture changes, and is performed after the merges.
			ChangeImageAction action = new ChangeImageAction(docEditor, vi, null);
			// A picture with a transform goes through a merge with no other members before it is
			// merged to the page rectangle.
			if (!vi.getTransform().isIdentity())
				vi.merge(new VisualMember[0], true);
			// The pixels are merged to the page rectangle, so the picture covers the whole page.
			vi.merge(new Rectangle2D[] { page });
			// Performing the action records the change as an undo step in docEditor's history.
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
		}
	}

	// ******************************************************************************************
	// the color wells
	// ******************************************************************************************

	SelectablePaintWell[] getWells() {
		// A new array is made on each call; its entries are null until makeColorWells has run.
		return new SelectablePaintWell[] { colorWell1, colorWell2, colorWell3, colorWell4, colorWell5, colorWell6 };
	}

	/**
	 * The wells are compared by identity.
	 */
	int indexOf(SelectablePaintWell w) {
		SelectablePaintWell[] wells = getWells();
		for (int i = 0; i < wells.length; i++) {
			// The position found here is the number at the end of the well's preference key.
			if (wells[i] == w)
				return i;
		}
		// -1 means w is none of the six wells.
		return -1;
	}

	SelectablePaintWell getSelectedWell() {
		SelectablePaintWell[] wells = getWells();
		for (int i = 0; i < wells.length; i++) {
			// The first selected well wins; a missing well is skipped.
			if (wells[i] != null && wells[i].isSelected())
				return wells[i];
		}
		return null;
	}

	/** The colors of the six wells, in order. */
	public Color[] getColors() {
		SelectablePaintWell[] wells = getWells();
		Color[] c = new Color[wells.length];
		// Patterns and gradients are reduced to single colors.
		for (int i = 0; i < wells.length; i++)
			c[i] = MiscAWT.paintToColor(wells[i].getPaint());
		return c;
	}

	/** Selecting a well makes its paint the current one; only one well is selected at a time. */
	ActionListener wellListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// The source of the event is the well that was clicked.
			SelectablePaintWell w = (SelectablePaintWell) e.getSource();
			SelectablePaintWell[] wells = getWells();
			// The other wells are cleared, so only the clicked one stays selected.
			for (int i = 0; i < wells.length; i++) {
				if (wells[i] != w && wells[i].isSelected())
					wells[i].setSelected(false);
			}
			// The clicked well's paint is stored under its own index.
			PreferenceManager.roaming.setPaint(ColorSwatches.PREF_KEY + "." + indexOf(w), w.getPaint());
			// The paint is pushed to the shared observer, which then finds it equal to the well's
			// paint and writes nothing more.
			ColorObservable.immediate.setColor(w.getPaint());
		}
	};

	JPanel makeColorWells() {
		// PRIMARY gives the starting colors for any well with no stored paint.
		Paint[] defaults = ColorSwatches.getColors(ColorSwatches.PRIMARY);
		SelectablePaintWell[] wells = new SelectablePaintWell[6];
		JPanel grid = new JPanel(new GridLayout(3, 2, 2, 2));
		grid.setOpaque(false);
		for (int i = 0; i < wells.length; i++) {
			// A stored paint for this index wins over the default.
			Paint p = PreferenceManager.roaming.getPaint(ColorSwatches.PREF_KEY + "." + i, defaults[i]);
			// Each well is an 18 by 18 swatch built with its default color, then given the stored
			// paint.
			wells[i] = new SelectablePaintWell(MiscAWT.paintToColor(defaults[i]), true, 18, 18);
			wells[i].setPaint(p);
			// Every well reports to wellListener, and the three-row, two-column grid puts wells 1
			// and 2 in the first row.
			wells[i].addActionListener(wellListener);
			grid.add(wells[i]);
		}
		colorWell1 = wells[0];
		colorWell2 = wells[1];
		colorWell3 = wells[2];
		colorWell4 = wells[3];
		colorWell5 = wells[4];
		colorWell6 = wells[5];

		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		p.add(grid, BorderLayout.CENTER);
		// Below the grid, a popup offers the swatch sets and the palette load and save actions.
		p.add(actions.makeToolbarPopup(actions.changeColorSwatches, new AbstractAction[] { actions.changeColorSwatchesPrimary,
				actions.changeColorSwatchesAutumn, actions.changeColorSwatchesPastels, actions.changeColorSwatchesGrass,
				actions.changeColorSwatchesDirt, actions.changeColorSwatchesWater, actions.changeColorSwatchesSky,
				actions.changeColorSwatchesFire, actions.changeColorSwatchesComplementaryCurrent,
				actions.changeColorSwatchesComplementaryImage, actions.changeColorLoadSwatches, actions.changeColorSaveSwatches },
				new boolean[] { false, false, false, false, false, false, false, false, false, false, true, true }, true), BorderLayout.SOUTH);
		return p;
	}

	/**
	 * Fills the wells with a set of ColorSwatches, with colors that go with the current paint
	 * (97) or the picture (98), or with the palette file customSwatch (COLOR_SWATCH_CUSTOM).
	 */
	public void updateColorWells(int swatch) {
		// The set is recorded first, so it changes even when the call returns early.
		currentSwatch = swatch;
		PaintWell[] colorWells = getWells();
		Paint[] c;
		FeedbackMonitor feedbackMonitor = null;
		if (swatch == COLOR_SWATCH_CUSTOM) {
			// With no palette file chosen, the wells keep their paints.
			if (customSwatch == null)
				return;
			feedbackMonitor = showFeedbackMonitor(
				"Loading Palette",
				"Loeading Palette"
			);
			feedbackMonitor.setIndeterminate(true);

			// The palette file is read through a file-backed preference store, using the same keys
			// as the roaming store.
			PreferenceManager pm = new PreferenceManager(new FilePreferenceHandler(customSwatch, false));
			// Keys missing from the file fall back to the PRIMARY set, so a partial palette still
			// fills all six wells.
			Paint[] defaults = ColorSwatches.getColors(ColorSwatches.PRIMARY);
			c = new Paint[colorWells.length];
			for (int i = 0; i < colorWells.length; i++)
				c[i] = pm.getPaint(ColorSwatches.PREF_KEY + "." + i, defaults[i]);
		} else if (swatch == 97) {
			// The set is derived from the paint currently in use.
			c = ComplementaryColors.get(ColorObservable.immediate.getColor());
		} else if (swatch == 98) {
			VisualCanvas canvas = getCanvas();
			if (canvas == null)
				return;
			// The picture is drawn at no more than 100 pixels on its longer side: 800x600 gives a
			// scale of 0.125, so 100x75, while 50x40 keeps a scale of 1.
			double scale = Math.min(1, 100.0 / Math.max(canvas.getWidth(), canvas.getHeight()));
			// The set comes from that small picture rather than from one paint.
			c = ComplementaryColors.get(canvas.paint(scale, scale, BufferedImage.TYPE_INT_ARGB, null, false));
		} else {
			// Any other number selects a named set from ColorSwatches.
			c = ColorSwatches.getColors(swatch);
		}

		// Every paint is set, then each is also written to roaming preferences under the same
		// index key.
		for (int i = 0; i < colorWells.length; i++) {
			// All six wells are assumed to get a paint, so c has at least six entries.
			colorWells[i].setPaint(c[i]);
			PreferenceManager.roaming.setPaint(ColorSwatches.PREF_KEY + "." + i, c[i]);
		}

		// Well 1 becomes the selected color and is pushed to the shared color observable.
		Paint cw = colorWell1.getPaint();
		// Well 1 is chosen whatever well was selected before.
		ColorObservable.immediate.setColor(cw);
		colorWell1.setSelected(true);

		if (feedbackMonitor != null)
			feedbackMonitor.finish();
	}

	/** Asks for a palette file to open; null if none is chosen. */
	public File selectSwatchesFile() {
		// Only files ending in pal are offered; the chosen file is returned, not stored.
		return MiscIO.openFileDialog(
			null,
			this,
			new SuffixFileFilter("pal"),
			"Open Palette"
		);
	}

	/** Asks for a file and writes the paints of the six wells to it as a palette. */
	public void saveSwatches() {
		// The dialog starts with the name "Palette" and the extension pal.
		File f = MiscIO.saveFileDialog(
			null,
			this,
			"Save Palette As",
			"Palette",
			"pal"
		);

		// Cancelling writes nothing and shows no monitor.
		if (f == null) return;

		FeedbackMonitor feedbackMonitor = showFeedbackMonitor(
			"Writing Palette",
			"Saving Palette"
		);
		feedbackMonitor.setIndeterminate(true);

		// Keys ".0" to ".5" match the indices the palette loader reads, one per well in order.
		PreferenceManager pm = new PreferenceManager(new FilePreferenceHandler(f, false));

		feedbackMonitor.setNote("Encoding Palette");

		// Each well goes under its index, in the same order makeColorWells and updateColorWells
		// use.
		pm.setPaint(ColorSwatches.PREF_KEY + ".0", colorWell1.getPaint());
		pm.setPaint(ColorSwatches.PREF_KEY + ".1", colorWell2.getPaint());
		pm.setPaint(ColorSwatches.PREF_KEY + ".2", colorWell3.getPaint());
		pm.setPaint(ColorSwatches.PREF_KEY + ".3", colorWell4.getPaint());
		pm.setPaint(ColorSwatches.PREF_KEY + ".4", colorWell5.getPaint());
		pm.setPaint(ColorSwatches.PREF_KEY + ".5", colorWell6.getPaint());

		feedbackMonitor.setNote("Writing File");
		// Nothing reaches the file until save; the paints above are only staged.
		pm.save();

		// An exception from save skips this, leaving the monitor open.
		feedbackMonitor.finish();
	}

	// ******************************************************************************************
	// share
	// ******************************************************************************************

	/** Hands the open pictures (saving them first) or the pictures of a folder to Share or WebBlender. */
	public void launchShare(final boolean currentFiles) {
		// The work runs off the event thread; only error messages are sent back to it.
		new Thread() {
			public void run() {
				try {
					launchShareNow(currentFiles);
				} catch (UserCancelledException e) {
				} catch (final Exception e) {
					// A cancel ends quietly, while any other failure is logged and shown.
					ErrorManager.println(e);
					// The dialog is opened on the event thread, as Swing requires.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							MessageDialog.showErrorDialog(ImageBlenderFrame.this, e.getMessage());
						}
					});
				}
			}
		}.start();
	}

	void launchShareNow(boolean currentFiles) throws Exception {
		// Without a stored choice, the application picked is the one for which usingWebBlender is
		// true.
		boolean usingWebBlender = PreferenceManager.roaming.getString(ImageBlender.SHARE_APPLICATION_KEY, ImageBlender.SHARE_APPLICATION_WEBBLENDER)
				.equals(ImageBlender.SHARE_APPLICATION_WEBBLENDER);
		// When this call finds no application, sharing stops with an error.
		String sap = getShareApplicationPath(usingWebBlender);
		// The message names the application that was looked for.
		if (sap == null) {
			String app = usingWebBlender ? "WebBlender" : "Share";
			throw new UnsupportedFileException("Unable to launch " + app + ". Make sure that " + app + " is properly installed.");
		}
		Vector files = new Vector();
		// Sharing the open pictures needs every one of them saved to a file.
		if (currentFiles) {
			DocumentManager docManager = getDocumentManager();
			// One question covers all the documents: it is asked when the first one that is dirty
			// or has no file is found.
			for (int i = 0; i < docManager.getDocumentEditorCount(); i++) {
				FileDocumentEditor de = (FileDocumentEditor) docManager.getDocumentEditor(i);
				if (de.isDirty() || de.getSavedFile() == null) {
					// Only the answer 1 goes on; any other answer cancels the share.
					if (MessageDialog.showQuestionDialog(this, "Save all opened documents and proceed?", MessageDialog.OK_CANCEL_OPTION) != 1)
						throw new UserCancelledException();
					// The question is asked only once.
					break;
				}
			}
			// Each document that needs it is saved, in tab order.
			for (int i = 0; i < docManager.getDocumentEditorCount(); i++) {
				FileDocumentEditor de = (FileDocumentEditor) docManager.getDocumentEditor(i);
				if (de.isDirty() || de.getSavedFile() == null) {
					// Each document is selected before it is saved, because the frame-wide calls
					// made during saving act on the selected document.
					docManager.setSelectedDocumentEditor(de);
					de.save();
				}
				// A save that was cancelled leaves no file, and the whole share is cancelled.
				if (de.getSavedFile() == null)
					throw new UserCancelledException();
				files.add(de.getSavedFile());
			}
		} else {
			// Cancelling the folder dialog cancels the share.
			File folder = MiscIO.openFolderDialog(null, this, null);
			if (folder == null)
				throw new UserCancelledException();
			// A chosen item that is not a folder is shared as a single file.
			File[] list = folder.isDirectory() ? folder.listFiles() : new File[] { folder };
			FilenameFilter imageFilter = Tech4Learning.getGraphicImageFileFilter();
			for (int i = 0; i < list.length; i++) {
				// Subfolders are skipped; only image files that pass the filter are kept.
				if (!list[i].isDirectory() && imageFilter.accept(list[i].getParentFile(), list[i].getName()))
					files.add(list[i]);
			}
		}
		// An empty list gives a message instead of starting the application.
		if (files.size() == 0) {
			MessageDialog.showMessageDialog(this, "There are no supported files to share.");
			return;
		}
		// The file paths go into a temporary list file, one absolute path per line, and that file
		// is what the application is given.
		File temp = File.createTempFile("files", ".list");
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp)));
		// Absolute paths keep the list valid whatever folder the other application starts in.
		for (int i = 0; i < files.size(); i++) {
			out.write(((File) files.get(i)).getAbsolutePath());
			out.newLine();
		}
		out.close();
		// Windows starts the program directly through JNI with the list file as its argument.
		if (OSTricks.usingWindows) {
			WinJNI.launchProcess(new File(sap), temp.getAbsolutePath());
		} else {
			// On the Mac, the open command starts the application bundle with the list file.
			Runtime.getRuntime().exec(new String[] { "open", "-a", sap, temp.getAbsolutePath() });
		}
	}

	/**
	 * Where Share (or WebBlender) is installed, or null. Only Macs and Windows have them; other
	 * systems throw. Finding one records it as the chosen application.
	 */
	public static String getShareApplicationPath(boolean usingWebBlender) {
		// Both choices resolve to a path that must exist and be readable.
		String ret = null;
		// On the Mac, the paths are fixed places under /Applications.
		if (OSTricks.usingMac) {
			ret = usingWebBlender ? "/Applications/WebBlender/WebBlender.app" : "/Applications/WebBlender Share/WebBlender Share.app";
		} else if (OSTricks.usingWindows) {
			String app = usingWebBlender ? "WebBlender" : "WebBlender Share";
			// On Windows, the install location comes from the registry, under the application's
			// name.
			ret = Registry.getAppValue(app, -1, Registry.VALUE_INSTALL_LOC);
			// A location that is only a folder gets the program name added: a location of
			// D:\Apps\X becomes D:\Apps\X\X.exe, where X is app.
			if (ret != null && !ret.endsWith(app + ".exe"))
				ret = ret + "\\" + app + ".exe";
		} else {
			throw new RuntimeException("Unsupported Operating System");
		}
		// A path is returned only if the file is there and can be read.
		if (ret != null) {
			File f = new File(ret);
			// Finding the application used when usingWebBlender is false always records it as the
			// choice; finding the other records it only when no choice is stored yet.
			if (f.exists() && f.canRead()) {
				if (!usingWebBlender)
					PreferenceManager.roaming.setString(ImageBlender.SHARE_APPLICATION_KEY, ImageBlender.SHARE_APPLICATION_SHARE);
				else if (PreferenceManager.roaming.getString(ImageBlender.SHARE_APPLICATION_KEY, null) == null)
					PreferenceManager.roaming.setString(ImageBlender.SHARE_APPLICATION_KEY, ImageBlender.SHARE_APPLICATION_WEBBLENDER);
				return ret;
			}
		}
		// without WebBlender, Share is tried
		if (usingWebBlender)
			return getShareApplicationPath(false);
		// Reached only when usingWebBlender is false, so the fallback above recurses at most once.
		return null;
	}

	// ******************************************************************************************
	// menus, toolbars and their state
	// ******************************************************************************************

	protected void initializeMenuBar() {
		fileMenu = new JMenu("File");
		// Each menu item is made from its action, so it shares that action's enabled state.
		fileMenu.add(actions.makeMenuItem(actions.newImage, true));
		fileMenu.add(actions.makeMenuItem(actions.openImage, true));
		fileMenu.add(actions.makeMenuItem(actions.openTemplate, true));
		fileMenu.add(actions.makeMenuItem(actions.openP4LImage, true));
		// The recent-documents submenu shows up to 10 files.
		fileMenu.add(new RecentDocumentMenu(this, this, 10));
		// Revert and Close sit after the recent files.
		fileMenu.add(actions.makeMenuItem(actions.revert, false));
		fileMenu.add(actions.makeMenuItem(actions.closeImage, false));
		fileMenu.addSeparator();
		fileMenu.add(actions.makeMenuItem(actions.saveImage, false));
		fileMenu.add(actions.makeMenuItem(actions.saveImageAs, true));
		fileMenu.add(actions.makeMenuItem(actions.saveImageAsTemplate, true));
		fileMenu.add(actions.makeMenuItem(actions.exportImage, true));
		fileMenu.add(actions.makeMenuItem(actions.saveAsHTML, true));
		fileMenu.add(batchConverterItem);
		// The batch converter item is the only File item not built from an action.
		batchConverterItem.addActionListener(actionListener);
		// The Show and Share submenus take their titles from their actions.
		showMenu = new JMenu(actions.show);
		showMenu.add(actions.makeMenuItem(actions.showDefault, false));
		showMenu.add(actions.makeMenuItem(actions.showSettings, true));
		fileMenu.add(showMenu);
		shareMenu = new JMenu(actions.share);
		shareMenu.add(actions.makeMenuItem(actions.shareCurrentlyOpened, false));
		shareMenu.add(actions.makeMenuItem(actions.shareFromFolder, true));
		fileMenu.add(shareMenu);
		fileMenu.addSeparator();
		fileMenu.add(actions.makeMenuItem(actions.print, true));
		fileMenu.add(actions.makeMenuItem(actions.printAll, true));
		// A separator and an exit item are added only when the exit manager supplies an action.
		javax.swing.Action exitAction = ExitManager.addExitHandler();
		if (exitAction != null) {
			fileMenu.addSeparator();
			fileMenu.add(new JMenuItem(exitAction));
		}
		// On the Mac, preferences are requested through a registered handler instead of an item in
		// these menus.
		if (WindowManager.usingMac) {
			PreferenceManager.addPreferenceHandler(new PreferenceHandler() {
				public void preferencesRequested() {
					showPreferences();
				}
			});
		}

		// The Edit menu comes ready-made from the actions.
		editMenu = actions.makeEditMenu();

		viewMenu = new JMenu("View");
		zoomInItem = new JMenuItem("Zoom In");
		zoomOutItem = new JMenuItem("Zoom Out");
		zoom100Item = new JMenuItem("Actual Size");
		zoomToFitItem = new JMenuItem("Zoom To Fit");
		rulersItem = new BetterCheckBoxMenuItem("Show Rulers");
		guidesItem = new BetterCheckBoxMenuItem("Show Guides");
		guidesSnapItem = new BetterCheckBoxMenuItem("Snap To Guides");
		guidesLockItem = new BetterCheckBoxMenuItem("Lock Guides");
		guidesClearItem = new JMenuItem("Clear Guides");
		viewMenu.add(zoomInItem);
		viewMenu.add(zoomOutItem);
		viewMenu.add(zoom100Item);
		viewMenu.add(zoomToFitItem);
		viewMenu.addSeparator();
		viewMenu.add(rulersItem);
		viewMenu.addSeparator();
		viewMenu.add(guidesItem);
		viewMenu.add(guidesSnapItem);
		viewMenu.add(guidesLockItem);
		viewMenu.add(guidesClearItem);
		// Plain View items report to the action listener; the check items go to viewItemListener,
		// which acts on the selected picture.
		zoomInItem.addActionListener(actionListener);
		zoomOutItem.addActionListener(actionListener);
		zoom100Item.addActionListener(actionListener);
		zoomToFitItem.addActionListener(actionListener);
		guidesClearItem.addActionListener(actionListener);
		// Each check item reports to viewItemListener, which ignores the changes updateMenus
		// itself makes.
		rulersItem.addItemListener(viewItemListener);
		guidesItem.addItemListener(viewItemListener);
		guidesSnapItem.addItemListener(viewItemListener);
		guidesLockItem.addItemListener(viewItemListener);

		imageMenu = new JMenu("Image");
		imageSizeItem = new JMenuItem("Image Size...");
		imageMenu.add(imageSizeItem);
		imageMenu.add(actions.makeMenuItem(actions.cropImage, false));
		imageMenu.addSeparator();
		JMenu colorMenu = new JMenu("Canvas Color");
		imageColorOnItem = new BetterCheckBoxMenuItem("On");
		imageColorOffItem = new BetterCheckBoxMenuItem("Off");
		imageColorChooseItem = new JMenuItem("Choose Color...");
		colorMenu.add(imageColorOnItem);
		colorMenu.add(imageColorOffItem);
		// The group keeps On and Off exclusive.
		ButtonGroup colorGroup = new ButtonGroup();
		colorGroup.add(imageColorOnItem);
		colorGroup.add(imageColorOffItem);
		colorMenu.add(imageColorChooseItem);
		imageMenu.add(colorMenu);
		imageMenu.addSeparator();
		horizontalItem = new JMenuItem("Flip Horizontal");
		verticalItem = new JMenuItem("Flip Vertical");
		clockwiseItem = new JMenuItem("Rotate Clockwise");
		counterClockwiseItem = new JMenuItem("Rotate Counter-Clockwise");
		imageMenu.add(horizontalItem);
		imageMenu.add(verticalItem);
		imageMenu.add(clockwiseItem);
		imageMenu.add(counterClockwiseItem);
		// Every Image item except Crop reports to the action listener.
		JMenuItem[] items = { imageSizeItem, imageColorOnItem, imageColorOffItem, imageColorChooseItem, horizontalItem, verticalItem,
				clockwiseItem, counterClockwiseItem };
		for (int i = 0; i < items.length; i++)
			items[i].addActionListener(actionListener);

		JMenu helpMenu = new JMenu("Help");
		helpMenu.add(new ResourceMenuItem("ImageBlender Help", "Help" + File.separator + "helpset.htm", null, false));
		// The about text joins the version and the build number with a dot.
		String aboutText = "Version: " + ImageBlender.APPLICATION_VERSION + "." + BuildInfo.buildNumber;
		// An about item is added only when the manager returns one.
		JMenuItem aboutItem = AboutDialogManager.createAboutMenuItem(this, Tech4Learning.getImage("ib/resources/ibSplash.png"),
				ImageBlenderRegistrar.global, "About ImageBlender...", "About ImageBlender", aboutText);
		if (aboutItem != null) {
			helpMenu.addSeparator();
			helpMenu.add(aboutItem);
		}

		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(viewMenu);
		menuBar.add(imageMenu);
		// The inherited object menu is titled by getObjectMenuName.
		menuBar.add(getObjectMenu());
		// The window menu is built for this frame.
		menuBar.add(WindowMenu.createJMenu(this));
		menuBar.add(helpMenu);
		// The debug menu is given the bar.
		new DebugMenu(menuBar);
		// Installed last, once every menu is in the bar.
		setJMenuBar(menuBar);
	}

	Toolbar makeHorizontalToolbar() {
		Toolbar t = new Toolbar();
		t.setBackground(ImageBlender.LIGHT_BLUE);
		// null entries mark separators in the toolbar.
		AbstractAction[] a = { actions.newImage, actions.openImage, actions.saveImage, actions.print, actions.exportImage, null,
				actions.cut, actions.copy, actions.paste, actions.undo, null, actions.revert, actions.size };
		for (int i = 0; i < a.length; i++) {
			// Each null makes a separator instead of a button.
			if (a[i] == null) {
				t.addSeparator();
			} else {
				t.add(actions.makeToolbarButton(a[i], false, false));
			}
			// Right after the fifth button (export), a separator and the Show and Share popups are
			// added.
			if (i == 4) {
				t.addSeparator();
				t.add(actions.makeToolbarPopup(actions.show, new AbstractAction[] { actions.showDefault, actions.showSettings },
						new boolean[] { false, true }, false));
				t.add(actions.makeToolbarPopup(actions.share, new AbstractAction[] { actions.shareCurrentlyOpened, actions.shareFromFolder },
						new boolean[] { false, true }, false));
			}
		}
		// Labels are drawn at 12 points.
		t.setFontSize(12.0f);
		return t;
	}

	Toolbar makeVerticalToolbar() {
		Toolbar t = new Toolbar();
		t.setOrientation(SwingConstants.VERTICAL);
		t.setBackground(ImageBlender.LIGHT_BLUE);
		// The group keeps one toggled tool selected at a time.
		ButtonGroup group = new ButtonGroup();
		AbstractAction[] tools = { actions.arrowTool, actions.selectionTool, actions.magnifyTool, actions.handTool, null,
				actions.textTool, actions.brushTool, actions.eraserTool, actions.lineTool, actions.shapesTool, actions.floodTool,
				actions.gradientTool, actions.cloneTool, actions.gooTool, actions.blenderTool, actions.effectsTool, actions.eyedropperTool };
		// The 16 tools fill eight rows of two.
		JPanel grid = new JPanel(new GridLayout(0, 2));
		grid.setOpaque(false);
		for (int i = 0; i < tools.length; i++) {
			// The null entry makes no gap in the grid.
			if (tools[i] == null)
				continue;
			// the text tool adds a text box and is no mode to stay in
			boolean toggle = tools[i] != actions.textTool;
			// Every tool is a toggle except the text tool.
			ToolbarButton b = actions.makeToolbarButton(tools[i], true, toggle);
			// Only toggles join the group, so clicking the text tool leaves the current tool
			// selected.
			if (toggle)
				group.add(b);
			// The arrow tool is selected at the start.
			if (tools[i] == actions.arrowTool)
				b.setSelected(true);
			grid.add(b);
		}
		t.add(grid);
		t.addSeparator();
		// Below the tools, a popup offers the three ways to add a picture.
		t.add(actions.makeToolbarPopup(actions.addImage, new AbstractAction[] { actions.addImageFile, actions.addImageLibrary, actions.addP4LImage },
				new boolean[] { true, true, true }, true));
		return t;
	}

	/**
	 * The last mode reported by any preview; the tab-change listener applies it to the picture
	 * that becomes selected.
	 */
	int lastMode = -1;

	/** Selects the tool button of the mode the picture's panel is now in. */
	PropertyChangeListener vcpPropertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			// Changes to other properties are ignored.
			if (!"mode".equals(e.getPropertyName()))
				return;
			// Recorded for whichever tab is chosen next.
			int mode = lastMode = ((Integer) e.getNewValue()).intValue();
			javax.swing.Action a = null;
			// The marquee and selection modes share one button; a mode not matched here leaves the
			// tool buttons as they are.
			if (mode == ImageBlenderPreview.NO_MODE) a = actions.arrowTool;
			else if (mode == ImageBlenderPreview.MARQUEE_MODE || mode == ImageBlenderPreview.SELECTION_MODE) a = actions.selectionTool;
			else if (mode == ImageBlenderPreview.ZOOM_IN_MODE) a = actions.magnifyTool;
			else if (mode == ImageBlenderPreview.MOVE_MODE) a = actions.handTool;
			else if (mode == ImageBlenderPreview.LINE_MODE) a = actions.lineTool;
			else if (mode == ImageBlenderPreview.BRUSH_MODE) a = actions.brushTool;
			else if (mode == ImageBlenderPreview.FLOOD_MODE) a = actions.floodTool;
			else if (mode == ImageBlenderPreview.GRADIENT_MODE) a = actions.gradientTool;
			else if (mode == ImageBlenderPreview.CLONE_MODE) a = actions.cloneTool;
			else if (mode == ImageBlenderPreview.GOO_MODE) a = actions.gooTool;
			else if (mode == ImageBlenderPreview.BLENDER_MODE) a = actions.blenderTool;
			else if (mode == ImageBlenderPreview.EFFECTS_MODE) a = actions.effectsTool;
			else if (mode == ImageBlenderPreview.ERASER_MODE) a = actions.eraserTool;
			else if (mode == ImageBlenderPreview.EYEDROPPER_MODE) a = actions.eyedropperTool;
			else if (mode == ImageBlenderPreview.SHAPES_MODE) a = actions.shapesTool;
			// The toolbar is checked for null since the listener can fire before it exists.
			if (a != null && verticalToolbar != null)
				setToolSelected(verticalToolbar, a);
			// Entering a painting mode may first have to make the selected layer cover the page.
			expandForPainting();
			// The menus are refreshed last, as mode and selection are now settled.
			updateMenus();
		}
	};

	/**
	 * The painting tools paint into the selected layer's pixels, so a layer that is smaller than
	 * the page (such as a new layer made in the arrow mode, which is 1x1) is first made to cover
	 * it.
	 */
	void expandForPainting() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null)
			return;
		// The mode is read from the panel rather than from lastMode.
		int mode = vcp.getMode();
		// Only these eight modes change pixels; the line, shapes, text and selection tools are not
		// among them.
		boolean painting = mode == ImageBlenderPreview.BRUSH_MODE || mode == ImageBlenderPreview.ERASER_MODE || mode == ImageBlenderPreview.FLOOD_MODE
				|| mode == ImageBlenderPreview.GRADIENT_MODE || mode == ImageBlenderPreview.CLONE_MODE || mode == ImageBlenderPreview.GOO_MODE
				|| mode == ImageBlenderPreview.BLENDER_MODE || mode == ImageBlenderPreview.EFFECTS_MODE;
		Object sel = getSelectionModel().getLeadingSelection();
		// Locked layers and layers that are not images are never expanded.
		if (painting && sel instanceof VisualImage && !((VisualImage) sel).isLocked())
			rasterizeAndExpand(getDocumentEditor(), (VisualImage) sel);
	}

	private static void setToolSelected(Container c, javax.swing.Action a) {
		// The search goes into nested containers, such as the grid that holds the tool buttons.
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component child = c.getComponent(i);
			// Selecting the button through its group clears the other tool buttons.
			if (child instanceof ToolbarButton && ((ToolbarButton) child).getAction() == a)
				((ToolbarButton) child).setSelected(true);
			else if (child instanceof Container)
				setToolSelected((Container) child, a);
		}
	}

	/**
	 * Raised while updateMenus sets the check items, so viewItemListener ignores those changes; a
	 * count, not a flag, allows nesting.
	 */
	int adjustingViewItems = 0;

	ItemListener viewItemListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			VisualCanvas vc = getCanvas();
			// Changes with no picture open, or made by updateMenus, are ignored.
			if (vc == null || adjustingViewItems > 0)
				return;
			// Guides belong to the picture, so each tab keeps its own.
			Guides guides = vc.getGuides();
			// Rulers are set on the frame, while guides are set on the selected picture.
			if (e.getSource() == rulersItem)
				setRulersVisible(rulersItem.isSelected());
			else if (e.getSource() == guidesItem)
				guides.setVisible(guidesItem.isSelected());
			else if (e.getSource() == guidesLockItem)
				guides.setLocked(guidesLockItem.isSelected());
			else if (e.getSource() == guidesSnapItem)
				guides.setGuideSnapOn(guidesSnapItem.isSelected());
			// The enabled states are then recomputed, since showing or locking guides changes
			// which guide items can be used.
			updateMenus();
			// Repainted so the new setting shows at once.
			getVisualCanvasPanel().repaint();
		}
	};

	public void updateMenus() {
		// Returns until the constructor has built the actions and both toolbars, since listeners
		// can fire sooner.
		if (actions == null || horizontalToolbar == null || verticalToolbar == null)
			return;
		DocumentEditor docEditor = getDocumentEditor();
		boolean open = docEditor != null;
		// A selection counts only if the document has at least one selected object.
		boolean selection = open && docEditor.getSelectionModel().getSelectionSize() > 0;
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		// In marquee mode, only a marquee selection counts as a selection.
		if (vcp != null && vcp.getMode() == VisualCanvasPanel.MARQUEE_MODE) {
			MarqueeListener ml = (MarqueeListener) docEditor.get("com.t4l.visual.controls.MarqueeListener", null);
			selection = ml != null && ml.hasSelection();
		}
		ActionManager am = getActionManager();
		// Undo and redo follow the counts of performed and undone actions.
		boolean canUndo = am != null && am.getPerformedActionCount() > 0;
		boolean canRedo = am != null && am.getUndoneActionCount() > 0;
		// Revert needs a saved file.
		boolean canRevert = open && ((FileDocumentEditor) docEditor).getSavedFile() != null;
		// The windowModified client property marks the window as unsaved where the platform shows
		// it.
		getRootPane().putClientProperty("windowModified", Boolean.valueOf(open && docEditor.isDirty()));

		// Every command in this list is enabled exactly when a document is open.
		AbstractAction[] needDocument = { actions.saveImage, actions.saveImageAs, actions.saveImageAsTemplate, actions.exportImage, actions.saveAsHTML,
				actions.print, actions.printAll, actions.closeImage, actions.shareCurrentlyOpened, actions.paste, actions.selectAll,
				actions.size, actions.addImageFile, actions.addImageLibrary, actions.addP4LImage, actions.arrowTool,
				actions.selectionTool, actions.magnifyTool, actions.handTool, actions.textTool, actions.brushTool, actions.eraserTool,
				actions.lineTool, actions.shapesTool, actions.floodTool, actions.gradientTool, actions.cloneTool, actions.gooTool,
				actions.blenderTool, actions.effectsTool, actions.eyedropperTool };
		// With no document, all of these are turned off.
		for (int i = 0; i < needDocument.length; i++)
			needDocument[i].setEnabled(open);
		// These commands need something selected.
		AbstractAction[] needSelection = { actions.cut, actions.copy, actions.delete, actions.duplicate, actions.unselect };
		for (int i = 0; i < needSelection.length; i++)
			needSelection[i].setEnabled(selection);
		// Each of these follows its own state.
		actions.undo.setEnabled(canUndo);
		actions.redo.setEnabled(canRedo);
		actions.revert.setEnabled(canRevert);
		// The Show menu, the Image menu and the effects panel all need a document.
		showMenu.setEnabled(open);
		imageMenu.setEnabled(open);
		effectsPanel.setEnabled(open);

		// The View menu needs a canvas.
		VisualCanvas vc = getCanvas();
		viewMenu.setEnabled(vc != null);
		if (vc != null) {
			Guides guides = vc.getGuides();
			boolean guidesExist = guides.getGuidesCount() > 0;
			// The counter is raised while the check items are set so that viewItemListener does
			// not act on them.
			adjustingViewItems++;
			rulersItem.setSelected(areRulersVisible());
			guidesItem.setSelected(guides.areVisible());
			guidesLockItem.setSelected(guides.areLocked());
			guidesSnapItem.setSelected(guides.isGuideSnapOn());
			imageColorOnItem.setSelected(vc.isFillActive());
			imageColorOffItem.setSelected(!vc.isFillActive());
			// Lowered again before the enabled states are set, since those raise no item events.
			adjustingViewItems--;
			// The guide items depend on one another: with two guides shown and locked, Lock and
			// Snap stay enabled, but Clear is disabled.
			guidesItem.setEnabled(guidesExist);
			guidesLockItem.setEnabled(guidesExist && guides.areVisible());
			guidesSnapItem.setEnabled(guidesExist && guides.areVisible());
			guidesClearItem.setEnabled(guidesExist && guides.areVisible() && !guides.areLocked());
		}
	}

	/** Shows the layer and effect tabs only while the window is tall enough for them; true if that changed. */
	boolean checkWindowHeight() {
		// The column is the stopper's parent.
		Container column = stopper.getParent();
		// The column needs room for the editing panel's preferred height plus the tabs' minimum of
		// 200: with an editing panel of 350, it needs 550, so a column of 520 hides the tabs.
		boolean fits = column.getHeight() >= editingPanel.getPreferredSize().height + optionsTabs.getMinimumSize().height;
		// Nothing changes when the tabs already match, and false is returned.
		if (fits == optionsTabs.isVisible())
			return false;
		// True is returned only when visibility flips.
		optionsTabs.setVisible(fits);
		return true;
	}

	/** Shows the labels of the toolbar only while the window is wide enough for them; true if that changed. */
	boolean checkToolbarWidth() {
		// The check is skipped until the constructor has measured the labelled width.
		if (toolbarTextWidth < 0)
			return false;
		// With a labelled width of 900, a content pane 850 wide hides the labels, and one 900 wide
		// shows them.
		boolean fits = getContentPane().getWidth() >= toolbarTextWidth;
		if (fits == toolbarTextVisible)
			return false;
		toolbarTextVisible = fits;
		// The new state is kept in toolbarTextVisible so the next call can tell whether anything
		// changed.
		horizontalToolbar.setTextVisible(fits);
		return true;
	}

	// ******************************************************************************************
	// ApplicationFrame
	// ******************************************************************************************

	public String getApplicationName() {
		return "ImageBlender";
	}

	public String getObjectMenuName() {
		return "Options";
	}

	public EditingPanel getEditingPanel() {
		return editingPanel;
	}

	public DefaultTreeModel getTreeModel() {
		// This frame provides no tree model.
		return null;
	}

	public boolean canCopyCanvases() {
		// Canvases cannot be copied in this frame.
		return false;
	}

	public boolean getMediaLibraryDefaultState(String key) {
		// Every library key is on by default.
		return true;
	}

	public String[] getMediaLibraryKeys() {
		// Four library sources are offered.
		return new String[] { LibraryPanel.KEY_MYDOCUMENTS, LibraryPanel.KEY_MYPICTURES, LibraryPanel.KEY_CLIPART, LibraryPanel.KEY_PHOTOS };
	}

	public JMenuItem[][] getRulerContextualMenuItems() {
		// The ruler popup reuses the View menu's own items: the rulers item in one group, the
		// guide items in the other.
		return new JMenuItem[][] { new JMenuItem[] { rulersItem }, new JMenuItem[] { guidesItem, guidesSnapItem, guidesLockItem, guidesClearItem } };
	}
}
