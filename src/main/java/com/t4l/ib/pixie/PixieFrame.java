/*
 * Builds the main editing window: a multi-document frame where each open page is a VisualCanvas
 * with its own file document editor, action manager, selection model and PixiePreview panel.
 * addCanvas wires those per-page objects together, and guaranteeMainImage makes sure each canvas
 * carries a painting layer flagged "main image"; selection, select-all, delete and clear all treat
 * that layer and the background layer specially. Menu items, toolbar buttons and the picture
 * browser report to one ActionListener that dispatches by event source, while a property listener
 * and a change listener keep the selected tool button and the enabled menus in step with the panel
 * mode and the selected document. Saving goes through PixieFileDocumentEditor, which writes the
 * canvas as a zipped XML file. Sharing runs on its own thread, writes a list of file paths and
 * launches an external application with it.
 */
package com.t4l.ib.pixie;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.about.AboutDialogManager;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.Guides;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.ba.SimpleBatchConverter;
import com.t4l.border.RoundedBorder;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.DebugMenu;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.HasDocumentManager;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.doc.swing.MDIApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.exit.ExitManager;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.pixie.editors.PxSoundEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceMenuItem;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.UnsupportedFileException;
import com.t4l.io.export.ExportDialog;
import com.t4l.plaf.OptionsTabbedPaneUI;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Negative;
import com.t4l.swing.BetterCheckBoxMenuItem;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FilePanel;
import com.t4l.swing.ImageButton;
import com.t4l.swing.JIdler;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.P4LBrowser;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.text.BasicElement;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.util.ColorObservable;
import com.t4l.util.jni.WinJNI;
import com.t4l.util.win32.registry.Registry;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeImageAction;
import com.t4l.visual.action.SetAudio;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasSlideShow;
import com.t4l.window.WindowManager;
import com.t4l.window.WindowMenu;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultTreeModel;

/**
 * Panels, toolbars and menus are built once for the whole frame, while page-specific work goes
 * through getCanvas, getDocumentEditor and getVisualCanvasPanel, which follow whichever document
 * the document manager has selected.
 */
public class PixieFrame extends MDIApplicationFrame implements HasDocumentManager {
	
	/**
	 * Created by SimpleBatchConverter.makeDialog on the first batch-converter menu choice; later
	 * choices only make the same dialog visible again.
	 */
	JDialog batchConverterDialog;
	
	/** The key under which a document editor keeps its PixiePreview. */
	public static final String KEY_PREVIEW = "PixiePreview";
	private static final String KEY_DOCUMENT_EDITOR = "DocumentEditor";
	private static final String KEY_REPAINTABLE = "Repaintable";
	private static final String HAS_BEEN_ADJUSTED_YET_KEY = "adjusted yet"; 
	
	/** The text in a new empty VisualTextBox. */
	public static final String ORIGINAL_TEXT_BOX_TEXT = "Double-click to add text";
	
	public String getObjectMenuName() { return "Options"; }
	
	public boolean canCopyCanvases() { return false; }
	
	public EditingPanel getEditingPanel() { return editingPanel; }
	
	/**
	 * No tree view of the document is offered, so callers get a null model.
	 */
	public DefaultTreeModel getTreeModel() { return null; }
	
	/**
	 * Opens a dropped AWT image as a new document sized to the image; dropped objects of any other
	 * type are ignored.
	 */
	public void drop(Object obj) {
		if (obj instanceof Image) {
			BufferedImage bi = ImageUtilities.createBufferedImage((Image)obj);
			// When createBufferedImage returns the dropped object itself, the dropped image
			// already was a BufferedImage; its pixels are then drawn into a fresh ARGB buffer and
			// the dropped image is flushed, so the new page works on its own copy.
			if (bi == obj) {
				BufferedImage bi2 = ImageUtilities.createBufferedImage(bi.getWidth(), bi.getHeight(),
													BufferedImage.TYPE_INT_ARGB, true);
				Graphics2D g = bi2.createGraphics();
				g.drawImage(bi, 0, 0, null);
				g.dispose();
				bi.flush();
				bi = bi2;
			}
			
			// The page takes the image's pixel size on a white background, and addCanvas receives
			// no file, so the new document has no saved file until the user saves it.
			VisualCanvas vc = new VisualCanvas(Color.white, bi.getWidth(), bi.getHeight());
			vc.add(new VisualImage(bi));
			addCanvas(vc, null);
		}
	}

	/**
	 * Transient-value key set to TRUE on the blank page the constructor creates when it gets no
	 * canvas; loadDocument reads it to decide whether that page is still untouched and may be
	 * reused instead of opening another tab.
	 */
	private static String DEFAULT_EMPTY_DOC = "default empty doc";
	
	JTabbedPane optionsTabs;
	public PixieActions actions;
	HorizontalToolbar horizontalToolbar;
	VerticalToolbar verticalToolbar;
    public PixieEditingPanel editingPanel;
	/**
	 * Holds two cards: "stickers" shows the tabbed stickers and effects panels, "nostickers" shows
	 * effectsPanel2 alone; checkLibraryPanel picks the card.
	 */
	JPanel cardPanel;
	CardLayout cards;
    /**
     * Two effects panels are built because a Swing component can sit in only one parent:
     * effectsPanel is a tab in optionsTabs and effectsPanel2 is the lone content of the
     * "nostickers" card.
     */
    PixieEffectsPanel effectsPanel;
    PixieEffectsPanel effectsPanel2;
    PixieLibraryPanel libraryPanel;
    int canvasPtr=0;

	/**
	 * Built on the first call to showP4LBrowser and reused afterwards.
	 */
	JDialog pics4learningBrowser;
	
	TemplateChooserDialog templateChooserDialog;
	
	/**
	 * Folder listed by the template chooser; the openTemplate command checks it for null before
	 * the chooser is made.
	 */
	File templateFolder = Tech4Learning.findSharedDirectory("Pixie Activities");

	BigColorWell colorWell;
	BigColorWheel bigColorWheel;
	
	/**
	 * Editor for one page that saves the canvas as a zipped XML file through XMLZipWriter. It
	 * remembers in lastSavedFile a file that save dialogs start from, and it reads the canvas to
	 * save from the frame's getCanvas, so the page being saved must be the selected document.
	 */
	static class PixieFileDocumentEditor extends com.t4l.doc.FileDocumentEditor {
		File lastSavedFile;
		final PixieFrame pixieFrame;

		public PixieFileDocumentEditor(PixieFrame frame, SelectionModel selectionModel, ActionManager actionManager, File file, VisualCanvasPanel vcp) {
			super(frame.getSimpleDocumentManager(), selectionModel, actionManager, null, file, vcp);
			pixieFrame = frame;
			lastSavedFile = null;
		}
		public boolean save() {
			pixieFrame.unselectMarqueeSelection();
			return super.save();
		}
		/**
		 * Reloads the page from its saved file after the user confirms; load is called with
		 * isReverting true, which skips the open-document limit check that ordinary loads apply.
		 */
		public void revertFile() {
			File f = getSavedFile();
			if (f == null) {
				MessageDialog.showErrorDialog(pixieFrame, "You cannot revert this document to saved file, because this file has never been saved.");
				return;
			}
			// A false result, meaning the warning was dismissed without OK, leaves the page as it
			// is.
			boolean b = MessageDialog.showWarningDialog(pixieFrame, "Click the \"OK\" button to revert to the last saved version. This cannot be undone.", true);
			if(!b) return;
			if (f != null) pixieFrame.load(f,true);
		}

		public File getLastSavedFile() { return lastSavedFile; }
		public void setLastSavedFile(File file) { this.lastSavedFile = file; }
		public boolean saveFile() { return saveFile(Tech4Learning.PIXIE_FILE); }
		/**
		 * Picks the target file, writes the canvas and then records the result on the editor. An
		 * existing saved file is reused only when its suffix equals ext and it is writable;
		 * otherwise the user is asked for a destination. On success the method returns true;
		 * cancelling or any failure returns false.
		 */
		public boolean saveFile(String ext) {
			File save = null;
			FeedbackMonitor feedbackMonitor = null;
			VisualCanvas canvas = pixieFrame.getCanvas();

			try {
				save = getSavedFile();
				
				// A saved file of another type is dropped so that, for example, saving with
				// PIXIE_TEMPLATE from a page whose saved file has the PIXIE_FILE suffix asks for a
				// new name instead of overwriting that file.
				if (save != null && !MiscIO.getSuffix(save).equals(ext)) {
					//the saved file is a different type than the type we are currently trying to save!
					save = null;
				}
				
				// Before a save dialog is shown, a valid lock the editor holds on its current file
				// is released and its channel closed; an IOException there is logged and the save
				// carries on.
				if (save == null || !save.canWrite()) {
					FileLock fl = getFileLock();
					if (fl != null) {
						if (fl.isValid()) {
							try {
								fl.release();
								fl.channel().close();
							} catch (IOException e) {
								ErrorManager.println(e);
							} finally {
								fl = null;
							}
						}
					}

					File destination = getLastSavedFile();
					String name = MiscIO.getFileNameWithoutSuffix(canvas.getName());
					String title = "Save Image As";
					if (ext.equals(Tech4Learning.PIXIE_TEMPLATE))
						title = "Save As Activity";
					
					// MiscIO keeps remembered directories keyed by dialog title, so a first "Save
					// As Activity" dialog starts in the directory the general save dialog used
					// last.
					if (MiscIO.getDefaultDirectory(title) == null) MiscIO.setDefaultDirectory(title, MiscIO.getDefaultDirectory(MiscIO.saveDialogTitle));
					destination = MiscIO.saveFileDialog(destination, pixieFrame, title, name, ext);
					// Cancelling the dialog throws UserCancelledException, which the handler below
					// turns into a false result without any message.
					if (destination == null) throw new UserCancelledException();
			
					save = destination;
				}
				// The suffix is forced to ext in the same folder: a name typed as "picture.png" is
				// saved as "picture." followed by ext.
				if (!MiscIO.getSuffix(save).equals(ext)) {
					save = new File(save.getParent(), "" + MiscIO.getFileNameWithoutSuffix(save.getName()) + "." + ext);
				}
				
				
				// The progress monitor is indeterminate because the writer reports no measurable
				// progress here; it is finished on every exit path below.
				feedbackMonitor = pixieFrame.showFeedbackMonitor("Writing File...", "Saving Document");
				feedbackMonitor.setIndeterminate(true);
				
				// The document wrapper carries the canvas, the file's name and full path, an
				// application version string and the build number.
				XMLZipWriter writer = new XMLZipWriter(save, new XMLDocumentWrapper(canvas, save.getName(), 
											save.getPath(), "Pixie "+Pixie.APPLICATION_VERSION, BuildInfo.buildNumber), true);
				writer.setFeedbackMonitor(feedbackMonitor);
				writer.run();
				
				// A template save ends right after writing: the saved file, the action manager and
				// the recent-documents list are not updated, and the template flag is cleared so
				// later saves are handled as normal saves.
				if (isTemplate()) {
				    feedbackMonitor.finish();
				    setTemplate(false);
				    return true;
				}
				
				// writer.file, not save, becomes the saved file; the action manager is told a save
				// happened, the file enters the recent-documents list with the current time, the
				// title is refreshed and the canvas is renamed to the file's base name.
				setSavedFile(writer.file);
				pixieFrame.getDocumentEditor().getActionManager().savePerformed();
				RecentDocumentMenu.documentOpened(getSavedFile(), System.currentTimeMillis());
				pixieFrame.updateFrameTitle();
				feedbackMonitor.finish();
				String fileName = MiscIO.getFileNameWithoutSuffix(writer.file.getName());
				canvas.setName(fileName);
				
			} catch (UserCancelledException cancelled) {
				if (feedbackMonitor != null) {
					feedbackMonitor.finish();
				}
				setSavedFile(save);
				return false;
			} catch (Exception e) {
				if (feedbackMonitor != null) {
					feedbackMonitor.finish();
				}
				setSavedFile(save);
				ErrorManager.showErrorDialog(
					"An error occurred while saving: "+e.getLocalizedMessage()
				);
				ErrorManager.println(e);
				return false;
			}
			return true;
		
		}
	}
	
	/**
	 * Single dispatcher for the menus, both toolbars, the picture browser and the batch-converter
	 * item. It compares the event source by identity with the PixieActions members and a few menu
	 * items, runs the first match, and falls back to matching object-menu items by their labels.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
	        Object src = e.getSource();

			// menu items and toolbar buttons report the action they were built from
			if (src instanceof AbstractButton && ((AbstractButton)src).getAction() != null) {
				src = ((AbstractButton)src).getAction();
			}
			// Events that arrive before the constructor has created actions are dropped, since
			// every comparison below reads its members.
			if (actions == null) return;
			
			if (src instanceof ImageButton) {
				// A picture pressed in the picture browser is downloaded and opens as a new
				// document, forced dirty so that it counts as unsaved.
				try {
					// The button's "src" client property holds the picture's address; the download
					// goes to a temporary file, the page is named after the button text without
					// its suffix, and any failure is only printed.
					String address = (String)((ImageButton)src).getClientProperty("src");
					File temp = MiscIO.downloadURL(new URL(address), null, null);
					VisualImage vi = new VisualImage(temp, null);
					vi.setName(MiscIO.getFileNameWithoutSuffix(((ImageButton)src).getText()));
					loadDocument(vi, null, false, "Unknown");
					getDocumentManager().getSelectedDocumentEditor().getActionManager().setForcedDirty(true);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (src == batchConverterItem) {
				if (batchConverterDialog == null) {
					batchConverterDialog = SimpleBatchConverter.makeDialog(PixieFrame.this, "Batch Converter", "Welcome to the Pixie batch image converter...");
				} else {
					batchConverterDialog.setVisible(true);
				}
			} else if (src == actions.showDefault || src == actions.showSettings) {
				// The tool is left first, so no drawing tool stays armed while the slideshow runs.
				final boolean settings = src == actions.showSettings;
				if (getVisualCanvasPanel() != null) {
					getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
					unselectControls();
				}
				// The slideshow starts on a later turn of the event queue, after the mode change
				// above has been processed.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// a page waits for its sound to end before the next one shows
						if (settings) VisualCanvasSlideShow.showDialog(PixieFrame.this, getCanvases(), true);
						else VisualCanvasSlideShow.startSlideshow(PixieFrame.this, getCanvases(), true);
					}
				});
			} else if (src == actions.paste) {
				paste();
			} else if (src == actions.preferences) {
				stopSounds();
				showPreferences();
			} else if (src == actions.newImage) {
				// New pages are refused once the open-document count reaches the manager's limit:
				// with a limit of 5 and 5 pages open, documentLimitExceeded is called and nothing
				// is added.
				int c = getDocumentManager().getDocumentEditorCount();
				if (c >= getSimpleDocumentManager().getDocumentLimit()) {
					getSimpleDocumentManager().documentLimitExceeded();
					return;
				}
				addCanvas(null, null);
			} else if (src == actions.closeImage) {
				close();
			} else if (src == actions.openImage) {
				// open throws UserCancelledException when its file dialog is dismissed; that ends
				// quietly here, and any other failure is only logged.
				try {
					open();
					return;
				} catch (UserCancelledException e2) {
					return;
				} catch (Exception e2) {
					ErrorManager.println(e2);
					return;
				}
				
			} else if (src == actions.saveImage) {
				saveDocument(getDocumentEditor(), Tech4Learning.PIXIE_FILE);
			} else if (src == actions.saveImageAs) {
				saveDocumentAs(getDocumentEditor(), Tech4Learning.PIXIE_FILE);
			} else if (src == actions.openTemplate) {
				// The chooser lists the activities folder, so without one there is nothing to show.
				if (templateFolder == null) throw new IllegalArgumentException("Cannot find location for Pixie Template files.");
				// The chooser is made once and reused, so its file list and selection carry over
				// between openings.
				if (templateChooserDialog == null) templateChooserDialog = new TemplateChooserDialog(PixieFrame.this);
				templateChooserDialog.show();
			} else if (src == actions.saveImageAsTemplate) {
				saveDocumentAs(getDocumentEditor(), Tech4Learning.PIXIE_TEMPLATE);
			} else if (src == actions.addP4LImage) {
			    showP4LBrowser();
			} else if (src == actions.revert) {
				// Only file-backed editors can revert; an IOException from the revert is logged.
				DocumentEditor docEditor = getDocumentEditor();
				if (docEditor instanceof FileDocumentEditor) {
					try {
						((FileDocumentEditor)docEditor).revertFile();
					} catch (IOException ex) {
						ErrorManager.println(ex);
					}
				}
			} else if (src == actions.exportImage) {
				exportPage();
			} else if (src == actions.print) {
				print();
			} else if (src == actions.printAll) {
				printAll();
			} else if (src == actions.shareCurrentlyOpened) {
				launchShare(true);
			} else if (src == actions.shareFromFolder) {
				launchShare(false);
			} else if (src == actions.undo) {
				// After the undo, any marquee selection is dropped; if the editor then has objects
				// selected, the panel is put into NO_MODE, the arrow tool.
				DocumentEditor docEditor = getDocumentEditor();
				docEditor.undo();
				unselectMarqueeSelection();
				DocumentEditor tempDocEditor = getDocumentEditor();
				if(tempDocEditor != null && tempDocEditor.getSelectionModel().getSelectionSize() > 0) {
					getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
				}
			} else if (src == actions.redo) {
				// Redo follows the same steps as undo: drop the marquee selection, then switch to
				// NO_MODE if the redone action left a selection.
				DocumentEditor docEditor = getDocumentEditor();
				docEditor.redo();
				unselectMarqueeSelection();
				DocumentEditor tempDocEditor = getDocumentEditor();
				if (tempDocEditor != null && tempDocEditor.getSelectionModel().getSelectionSize() > 0) {
					getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
				}
			} else if (src == actions.cut) {
				cutSelection();
			} else if (src == actions.copy) {
				DocumentEditor docEditor = getDocumentEditor();
				if (docEditor != null) {
					copy();
				}
			} else if (src == actions.selectAll) {
				selectAll();
			} else if (src == actions.unselect) {
				unselect();
			} else if (src == actions.duplicate) {
				duplicateSelection();
			} else if (src == actions.delete) {
				deleteSelection(false);
			} else if (src == actions.clear) {
				clearSelectedImage();
			} else if (src == actions.arrowTool) {
				getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);				
			} else if (src == actions.handTool) {
				getVisualCanvasPanel().setMode(ImageBlenderPreview.MOVE_MODE);
			} else if (src == actions.selectionTool) {
				getVisualCanvasPanel().setMode(VisualCanvasPanel.MARQUEE_MODE);
			} else if (src == actions.magnifyTool) {
				getVisualCanvasPanel().setMode(ImageBlenderPreview.ZOOM_IN_MODE);
			} else if (src == actions.textTool) {	
				addText();
			} else if (src == actions.shapesTool) {
				getVisualCanvasPanel().setMode(ImageBlenderPreview.SHAPES_MODE);
			} else if (src == actions.airbrushTool) {
				getVisualCanvasPanel().setMode(ImageBlenderPreview.AIRBRUSH_MODE);
			} else if (src == actions.lineTool) {
				getVisualCanvasPanel().setMode(ImageBlenderPreview.LINE_MODE);
			} else if (src == actions.brushTool) {
				getVisualCanvasPanel().setMode(ImageBlenderPreview.BRUSH_MODE);
			} else if (src == actions.floodTool) {
				getVisualCanvasPanel().setMode(ImageBlenderPreview.FLOOD_MODE);
			} else if (src == actions.eraserTool) {
				getVisualCanvasPanel().setMode(ImageBlenderPreview.ERASER_MODE);
			} else if (src == actions.cloneTool) {
				getVisualCanvasPanel().setMode(ImageBlenderPreview.CLONE_MODE);
			} else if (src == actions.blenderTool) {
				getVisualCanvasPanel().setMode(ImageBlenderPreview.BLENDER_MODE);
			} else if (src == actions.effectsTool) {
				getVisualCanvasPanel().setMode(ImageBlenderPreview.EFFECTS_MODE);
			} else if (src == actions.eyedropperTool) {
				getVisualCanvasPanel().setMode(ImageBlenderPreview.EYEDROPPER_MODE);
			} else if (src == actions.gradientTool) {
				getVisualCanvasPanel().setMode(ImageBlenderPreview.GRADIENT_MODE);
			} else if (src == actions.gooTool) {
				getVisualCanvasPanel().setMode(ImageBlenderPreview.GOO_MODE);
				
			} else if (src == actions.pageOptions) {
				pageSetup();
			} else if (src == guidesClearItem) {
				VisualCanvas vc = getCanvas();
				if (vc != null) {
					vc.getGuides().reset();
					updateViewItems(true);
					getVisualCanvasPanel().repaint();
				}
			} else if (MiscAWT.checkMenuItemSelected(objectMenu, "Add Text")) {
				addText();
			} else if (MiscAWT.checkMenuItemSelected(objectMenu, "Add Sticker...")) {
				addClipart(null);
			} else if (MiscAWT.checkMenuItemSelected(objectMenu, "Negative")) {
			    setFilter();
			}
	    }
	};

	public float getApplicationVersion() {
		return Pixie.APPLICATION_VERSION;
	}

	/**
	 * A non-empty "font.default" preference wins. Otherwise the installed fonts are searched for a
	 * name equal to cs ignoring case, then for one starting with cs, and the result is stored as
	 * the preference and returned.
	 */
	public String getDefaultFont() {
		String pref = PreferenceManager.roaming.getString("font.default",null);
		if (pref != null && pref.length() > 0) return pref;
		
		// Try to use comic sans...first see if it's here as is
		String cs = "Comic Sans";
		String font = null;
		String s;
		boolean hit = false;
		String[] fonts = FontUtilities.getAllFonts();
		// The loop does not stop at a match, so when several fonts qualify the last one in the
		// list is kept.
		for (int i=0; i<fonts.length; i++) {
			s = fonts[i];
			if (s.equalsIgnoreCase(cs)) {
				hit = true;
				font = s;
			}
		}
		// If we didn't find it, look for a font whose name starts with it
		if (!hit) { 
			// This prefix test is case-sensitive, unlike the exact test above; a family named cs
			// followed by a suffix such as " Bold" is found here.
			for (int i=0; i<fonts.length; i++) {
				s = fonts[i];
				if (s.startsWith(cs)) {
					hit = true;
					font = s;
				}
			}
		}
		
		// Remember the result in the preferences.
		PreferenceManager.roaming.setString("font.default", font);
		
		return font;
	
	}
	
	/**
	 * Used by the exporter to disable file commands while an export runs; unlockButtons re-enables
	 * them afterwards.
	 */
	public void lockButtons () {
		setButtonsEnabled(false);
	}
	
	/**
	 * The toolbar part toggles new, open, save, print and print-all; the File-menu part also
	 * covers save-as, save as template, page options and export.
	 */
	public void setButtonsEnabled (boolean b) {
		horizontalToolbar.setEnabled(actions.newImage, b);
		horizontalToolbar.setEnabled(actions.openImage, b);
		horizontalToolbar.setEnabled(actions.saveImage, b);
		horizontalToolbar.setEnabled(actions.print, b);
		horizontalToolbar.setEnabled(actions.printAll, b);
		
		MiscAWT.setEnabled(fileMenu, actions.newImage, b);
		MiscAWT.setEnabled(fileMenu, actions.openImage, b);
		MiscAWT.setEnabled(fileMenu, actions.saveImage, b);
		MiscAWT.setEnabled(fileMenu, actions.saveImageAs, b);
		MiscAWT.setEnabled(fileMenu, actions.saveImageAsTemplate, b);
		MiscAWT.setEnabled(fileMenu, actions.pageOptions, b);
		MiscAWT.setEnabled(fileMenu, actions.print, b);

		MiscAWT.setEnabled(fileMenu, actions.printAll, b);
		
		MiscAWT.setEnabled(fileMenu, actions.exportImage, b);
	}
	
	public void unlockButtons() { 
		setButtonsEnabled(true);
	}

	/**
	 * Frame-wide settings table shared through get and set; a missing key reads as the caller's
	 * default.
	 */
	Hashtable currentSettings = new Hashtable();
	RecentDocumentMenu recentDocMenu;

	/**
	 * Hashtable rejects null values and set removes a key instead of storing null, so a null
	 * lookup here means the key is absent.
	 */
	public Object get(Object key, Object defaultValue) {
		Object obj = currentSettings.get(key);
		if (obj == null) obj = defaultValue;
		return obj;
	}
	
	/**
	 * Stores a setting; a null value removes it.
	 * Returns true if the stored value changed.
	 */
	public boolean set(Object key, Object newValue) {
		if (newValue == null) {
			if (currentSettings.containsKey(key)) {
				currentSettings.remove(key);
				return true;
			}
			return false;
		}

		// Adding a key that was not present counts as a change.
		if (!currentSettings.containsKey(key)) {
			currentSettings.put(key, newValue);
			return true;
		}
		
		// An existing value is replaced, and the change is reported unless the old value is the
		// same object or equal: replacing Integer 3 with another Integer 3 returns false, yet the
		// new object is still stored.
		Object oldValue = currentSettings.put(key, newValue);
		if (oldValue == newValue) return false;
		if (oldValue.equals(newValue)) return false;
		return true;
	}
	
	/**
	 * Gives every selected VisualMember the same one-element Negative filter array and marks it
	 * dirty; the change is made directly on the members, not through the action manager.
	 */
	public void setFilter() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null) return;
		Object[] selection = docEditor.getSelectionModel().getSelection();
		ImageFilter[] filter = new ImageFilter[] {new Negative()};
		for (int i=0; i<selection.length; i++) {
			if (selection[i] instanceof VisualMember) {
				VisualMember vm = (VisualMember)selection[i];

				vm.setImageFilter(filter);
				vm.setDirty(true);
			}
		}	
	}

	
	/**
	 * Creates a text box holding ORIGINAL_TEXT_BOX_TEXT in the default font and the
	 * "textbox.fontsize.default" size (24 when unset), wraps it in a scroll pane, adds it and
	 * returns to the arrow tool. The leading selection is read before the add, so sel refers to
	 * what was selected earlier.
	 */
	public void addText() {
		Object sel = getSelectionModel().getLeadingSelection();
		
		VisualTextBox t = new VisualTextBox(ORIGINAL_TEXT_BOX_TEXT, true);
		String name = getDefaultFont();
		float size = PreferenceManager.roaming.getFloat("textbox.fontsize.default", 24);
		t.setFontName(name); 
		t.setFontSize(size);
		VisualMember m = VisualScrollPane.create(t, false, false, null);
		add(m, 0, true, true);
		getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
		
		// When the earlier selection is a text box, bare or in a scroll pane, that is still
		// flagged to delete its text when editing begins and has exactly the new box's bounds, the
		// new box is moved by 20,20 so the two do not lie exactly on top of each other.
		if (sel instanceof VisualTextBox || sel instanceof VisualScrollPane) {
			VisualMember v = (VisualMember)sel;
			boolean d = false;
			if (v instanceof VisualTextBox) {
				d = ((VisualTextBox)v).isDeleteTextWhenEditingBegins();
			} else {
				d = ((VisualTextBox)((VisualScrollPane)v).getChildAt(0)).isDeleteTextWhenEditingBegins();
			}
			
			boolean s = v.getBounds().equals(m.getBounds());
			if (d && s) m.translate(20,20);			
		}
	}


	/**
	 * With a null file, asks for one through a dialog accepting supported images plus the
	 * "points", "snippet" and "twi" suffixes, and throws UserCancelledException on cancel; the
	 * file is then placed with no location.
	 */
	public void addClipart(File file) {
		if (file == null) {
			FilenameFilter pathFilter = new SuffixFileFilter("points");
			FilenameFilter clipartFilter = new SuffixFileFilter("snippet");
			FilenameFilter twistFilter = new SuffixFileFilter("twi");
			FilenameFilter filter = new CombinedFilenameFilter(pathFilter, ImageUtilities.getFilenameFilter(), clipartFilter, twistFilter, "Supported Images");
			file = MiscIO.openFileDialog(null, this, filter, "Supported Images");
			if (file == null) throw new UserCancelledException();
		}
		
		addClipart(file, null);
		
	}
	
	/**
	 * Turns the file into one or more members, unlocks them, adds them at loc when one is given
	 * and returns to the arrow tool. The location is truncated to whole pixels, so 10.7,3.2
	 * becomes 10,3; any failure is only printed.
	 */
	public void addClipart(File file, Point2D loc) {
		Point p = null;
		if (loc != null) p = new Point((int)loc.getX(), (int)loc.getY());
		try {
			VisualMember[] m = VisualMember.createVisualMember(file, null);
			if (m.length > 0) {
				for (int i=0; i<m.length; i++) m[i].setLocked(false);
				add(m, p, 2, false, true);

				PixiePreview preview = (PixiePreview)getVisualCanvasPanel();
				preview.setMode(PixiePreview.NO_MODE);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** Marks a component and all of its descendants as not to be reassigned. */
	private void dontReassign(VisualComponent m) {
		m.setTransientValue("should not reassign", "true");
		for (int i=0; i<m.getChildCount(); i++) {
			dontReassign((VisualComponent)m.getChildAt(i));
		}
	}
	
	/**
	 * Files that ImageUtilities accepts become their first VisualMember; anything else, including
	 * a null file, goes to the inherited parser, which also receives revert.
	 */
	public VectorSelectableNode parse(File file, FeedbackMonitor monitor, boolean revert) throws Exception {
		if (file != null && ImageUtilities.accepts(file)) {
			VisualMember[] m = VisualMember.createVisualMember(file, monitor);
			return m[0];
		} else {
			return super.parse(file, monitor, revert);	
		}
	}
	
	/**
	 * Selects every canvas child except the main painting layer and the background layer, then
	 * gives the content panel keyboard focus.
	 */
	protected void selectAllObjects() {
		Vector v = new Vector();
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		VisualCanvas canvas = getCanvas();
		for (int i=0; i<canvas.getChildCount(); i++) {
			Object child = canvas.getChildAt(i);
			if (Pixie.isMainImage(child) || Pixie.isBackgroundImage(child)) continue;
			v.add(child);
		}
		getSelectionModel().setSelection(v.toArray());
		vcp.getContentPanel().requestFocus();
	}

	/**
	 * Prepares members before the inherited add: each is unlocked, bare text boxes are wrapped in
	 * scroll panes, nested groups are made non-ungroupable, and the "main image" flag is removed
	 * when the canvas already has a main image. The array is changed in place, so callers see the
	 * wrapped members.
	 */
	public void add(VisualMember[] m, Point2D loc, int type, boolean center, boolean resize) {
		VisualComponent c = Pixie.getMainImage(getCanvas());
		for (int i=0; i<m.length; i++) {
			m[i].setLocked(false);
			
			//wrap text boxes in a scroll pane
			if (m[i] instanceof VisualTextBox) {
				// The text box's bounds are read before wrapping and given to the scroll pane, so
				// the wrapped box stays where the text box was.
				Rectangle2D r = m[i].getBounds(false, false);
				VisualScrollPane vsp = VisualScrollPane.create(m[i], false, false, null);
				vsp.setBounds(r);
				m[i] = vsp;
			}
			
			makeGroupsNotUngroupable(m[i]);
			
			//the canvas already has a main image, so added members must not be marked as one
			if (c != null) m[i].setValue("main image", null);
		}
		
		// TYPE_PASTED is the paste path, which scales in pasteObjects only for converted objects.
		// Every other type gets the import scaling preference applied here.
		if (type != AddAction.TYPE_PASTED) setImportScale(m);
		getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
		
		super.add(m, loc, type, center, resize);
	}
	
	// makes groups (recursively) not ungroupable
	protected void makeGroupsNotUngroupable(VisualMember m) {
		if (m instanceof VisualGroup) {
			((VisualGroup)m).setUngroupable(false);
		}
		for (int i=0; i<m.getRealChildCount(); i++) makeGroupsNotUngroupable((VisualMember)m.getChildAt(i));
	}
	
	/**
	 * Scales each member except text boxes and scroll panes so its larger side equals a preset
	 * length taken from "image.scaling.saved": 0 means no scaling, 2 means 100, 3 means 50, any
	 * other value 200. With value 2, a 400x300 image gets ratio 100/400 = 0.25 and becomes 100x75,
	 * while a 50x40 sticker is enlarged to 100x80.
	 */
	public void setImportScale(Object[] members) {
		int skey = PreferenceManager.roaming.getInt("image.scaling.saved", 0);
		if (skey == 0) return;
		int max = 200;
		if (skey == 2) max = 100;
		if (skey == 3) max = 50;
		
		for (int i=0; i<members.length; i++) {
			if (members[i] instanceof VisualMember) {
				VisualMember m = (VisualMember)members[i];
				if (m instanceof VisualScrollPane || m instanceof VisualTextBox) continue;
				
				Rectangle2D mbounds = m.getBounds(true, true);
				double ratio = max / Math.max(mbounds.getWidth(), mbounds.getHeight());
				AffineTransform t = new AffineTransform();
				t.scale(ratio, ratio);
				m.transform(t);
			}
		}
	}

	public Repaintable getRepaintable() {
		return getVisualCanvasPanel().getRepaintable();
	}

	/**
	 * Fits each pasted member to the current canvas and then centers it; pasteObjects calls this
	 * before applying the import scaling.
	 */
	public void layoutPastedObjects(VisualMember[] m)
	{
	    VisualCanvas c = getCanvas();
	    
	    for (int i = 0; i < m.length; i++)
	    {
        	fitMemberOnCanvas(c, m[i]);
        	c.center(m[i]);
	    }
	}
	
	/**
	 * Sorts clipboard items into pages (VisualCanvas) and members (VisualMember or arrays of
	 * them), converting anything else into members. A canvas group, an item that cannot be
	 * converted, or a mix of pages and members is refused with a message; collected members are
	 * added at the end.
	 */
	public void pasteObjects(Object[] obj) {
		int canvasCtr = 0;
		int memberCtr = 0;
		Object oldObject;
		for (int i=0; i<obj.length; i++) {
		    // Null entries are skipped and count toward neither total.
		    if (obj[i] == null) continue;
		    else if (obj[i] instanceof VisualCanvasGroup) {
		        MessageDialog.showErrorDialog(PixieFrame.this, "Pixie cannot paste this object.");
		        return;
		    } else if (obj[i] instanceof VisualCanvas) {
		        canvasCtr++;
		    } else if (obj[i] instanceof VisualMember) {
		        memberCtr++;
		    } else if (obj[i] instanceof VisualMember[]) {
		        memberCtr += ((VisualMember[])obj[i]).length;
		    } else {
		        // An unknown item is converted with VisualMember.createVisualMember, laid out on
		        // the canvas and scaled by the import preference, and its array slot is replaced
		        // with the resulting members so the second pass picks them up. A failed conversion
		        // leaves the slot null, which ends the paste with an error message.
		        oldObject = obj[i];
		        obj[i] = null;
				try {
					VisualMember[] m = VisualMember.createVisualMember(oldObject, null);
					obj[i] = m;
					layoutPastedObjects(m);
					setImportScale(m);
			        memberCtr += m.length;
				} catch (Exception e) {
				    ErrorManager.println(e);
				}
				if (obj[i] == null) {
				    System.err.println("Unsupported object class: "+oldObject.getClass().getName());
				    MessageDialog.showErrorDialog(PixieFrame.this, "Pixie cannot read the clipboard contents.");
				    return;
				}
		    }	    
		}
		
		if (memberCtr == 0 && canvasCtr ==0) return;
		if (memberCtr != 0 && canvasCtr != 0) {
		    System.err.println("Cannot paste both page objects and pages at the same time (what goes where?  I'm not sure.)"
		    	+"\nmemberCtr = "+memberCtr+" canvasCtr = "+canvasCtr);
		    MessageDialog.showErrorDialog(PixieFrame.this, "Pixie cannot paste the clipboard contents.");
		    return;
		}
		if (memberCtr > 0) {
			// The second pass flattens single members and member arrays into one array sized by
			// memberCtr; one member plus a three-member array gives four entries.
			VisualMember[] m = new VisualMember[memberCtr];
			memberCtr = 0;
			for (int i=0; i<obj.length; i++) {
			    if (obj[i] instanceof VisualMember) m[memberCtr++] = (VisualMember)obj[i];
			    else if (obj[i] instanceof VisualMember[]) {
			        VisualMember[] array = (VisualMember[])obj[i];
			        for (int j=0; j<array.length; j++) m[memberCtr++] = array[j];
			    }
			}
			// TYPE_PASTED marks a paste, so add() skips the import scaling that was already applied to
			// converted objects.
			add(m, null, AddAction.TYPE_PASTED, false, false);
		}
			
	}
	
	/**
	 * Refuses when the document limit is reached; otherwise asks for a file accepted by the
	 * graphic-image filter and opens it, throwing UserCancelledException when the dialog is
	 * cancelled.
	 */
	public void open() {
		int c = getDocumentManager().getDocumentEditorCount();
		if (c >= getSimpleDocumentManager().getDocumentLimit()) {
			getSimpleDocumentManager().documentLimitExceeded();
			return;
		}

		FilenameFilter accepts = Tech4Learning.getGraphicImageFileFilter();
		File file = MiscIO.openFileDialog(null, this, accepts, "Pixie Files");
		if (file == null) throw new UserCancelledException();
		open(file);
	}
	
	/**
	 * A null file, or one the graphic-image filter rejects, is ignored without a message.
	 */
	public void openDocument(File file) {
		if (file != null && Tech4Learning.getGraphicImageFileFilter().accept(file.getParentFile(), file.getName())) {
			super.openDocument(file);
		}
	}
	
	/**
	 * Only Pixie files are added to the recent documents list.
	 */
	public boolean isFileAddedToRecentDocuments(Object obj, File file) {
		// The suffix comparison ignores case.
		String suffix = MiscIO.getSuffix(file);
		if (suffix.equalsIgnoreCase(Tech4Learning.PIXIE_FILE))
			return true;
		return false;
	}
	
	/**
	 * Loads that are not reverts check the document limit before the inherited load; a revert
	 * skips the check.
	 */
	public void load(File f, boolean isReverting) {
		if (!isReverting) {
			int c = getDocumentManager().getDocumentEditorCount();
			if (c >= getSimpleDocumentManager().getDocumentLimit()) {
				getSimpleDocumentManager().documentLimitExceeded();
				return;
			}
		}
	
		super.load(f, isReverting);
	}

	
	/**
	 * Create or revert the document! 
	 */
	public void loadDocument(Object obj, File file, boolean resultOfRevert, String creator) {
		// The loaded object is first turned into a canvas: a canvas is used as is, a canvas group
		// gives its first page, a VisualImage becomes the main image of a white canvas of its
		// size, and any other member is painted into an image that is handled the same way.
		// Another type is only reported on stderr, leaving newCanvas null.
		VisualCanvas newCanvas = null;	
		if (obj instanceof VisualCanvas) {
		    newCanvas = (VisualCanvas)obj;
		} else if (obj instanceof VisualCanvasGroup) {
		    newCanvas = ((VisualCanvasGroup)obj).getCanvas(0);
		} else if (obj instanceof VisualImage) {
		    VisualImage m = (VisualImage)obj;
		    Rectangle2D b = m.getBounds();
		    // The canvas size truncates fractional bounds, and the transform maps the image's
		    // bounds onto 0,0,width,height: an image at 30,40 sized 200x100 is moved by -30,-40
		    // onto a 200x100 canvas.
		    newCanvas = new VisualCanvas(Color.white, (int)b.getWidth(), (int)b.getHeight());
		    Rectangle2D d = new Rectangle2D.Double(0.0d, 0.0d, b.getWidth(), b.getHeight());
		    AffineTransform t = AffineTransformUtils.createTransform(b, d); 
		    m.setTransform(t);
		    if (file != null)
				newCanvas.setName(file.getName());
		    else 
		    	 newCanvas.setName(m.getName());
		    m.setValue("main image", Boolean.TRUE);
		    newCanvas.add(m, true);
		    m.resampleCachedPreview(true);
		} else if (obj instanceof VisualMember) { //other members are rendered into a plain image
			// Members other than images are flattened into one BufferedImage, so they arrive as a
			// single painting layer rather than as editable objects.
			BufferedImage bi = 
				MiscAWT.paint(new Object[] {obj}, null, false, false, true);
			VisualImage m = new VisualImage(bi);
		    Rectangle2D b = m.getBounds();
		    newCanvas = new VisualCanvas(Color.white, (int)b.getWidth(), (int)b.getHeight());
		    Rectangle2D d = new Rectangle2D.Double(0.0d, 0.0d, b.getWidth(), b.getHeight());
		    AffineTransform t = AffineTransformUtils.createTransform(b, d); 
		    m.setTransform(t);
		    if (file != null)
		    	newCanvas.setName(file.getName());
		    else 
		    	newCanvas.setName(m.getName());
		    m.setValue("main image", Boolean.TRUE);
		    newCanvas.add(m, true);
		    m.resampleCachedPreview(true);
		} else {
		    System.err.println("Trying to load object of type "+obj.getClass());
		}
		
		// The current page counts as untouched only when it carries the DEFAULT_EMPTY_DOC marker
		// as TRUE, its action manager is not dirty, and no action has been performed on it.
		VisualCanvas canvas = getCanvas();
		boolean documentUntouched = false;
		if (canvas != null) {
			Boolean b = (Boolean)canvas.getTransientValue(DEFAULT_EMPTY_DOC);
			if (b != null) {
				documentUntouched = b.booleanValue();
				ActionManager actionManager = getDocumentEditor().getActionManager();
				documentUntouched = (documentUntouched &&
									!actionManager.isDirty() && 
									actionManager.getPerformedActionCount() == 0);
			}
		}
	
		// For a revert or an untouched blank page, the existing canvas object keeps its editor and
		// tab and takes over newCanvas's content through assign; in every other case a new
		// document is added, subject to the document limit.
		if (resultOfRevert || documentUntouched) {
			// The blank-page marker is cleared first, so a reused page is not taken for an
			// untouched blank page again.
			canvas.setTransientValue(DEFAULT_EMPTY_DOC, null);
			canvas.cache();
			// Transient values are copied out before assign and written back afterwards, after the
			// main image has been ensured.
			Map oldTransients = canvas.getTransientValues();
			canvas.assign(newCanvas);
			canvas.uncache();
			
			//assure that the newCanvas has a main image
			guaranteeMainImage(canvas);
			
			//restore the removed things...
			Iterator i = oldTransients.keySet().iterator();
			while(i.hasNext()) {
				String key = (String)i.next();
				Object o = oldTransients.get(key);
				canvas.setTransientValue(key, o);
			}
			
			// The panel is given the canvas again and the selection reset, which
			// PixieSelectionModel turns into the main image.
			getVisualCanvasPanel().setCanvas(canvas);
			getSelectionModel().setSelection(null);
			
			getActionManager().revertPerformed();	
			if (file != null){
				String filename = file.getName().toLowerCase();
				// A template file is not kept as the saved file, so the first save of a page
				// opened from a template asks for a name; the test lowercases the name first.
				if (filename.endsWith(Tech4Learning.PIXIE_TEMPLATE)){
					file = null;
				}	
			}
			((FileDocumentEditor)getDocumentEditor()).setName(canvas.getName());
			((FileDocumentEditor)getDocumentEditor()).setSavedFile(file);
			// The panel is given the reused canvas's guides after its content changed.
			getVisualCanvasPanel().setGuides(canvas.getGuides());
			updateFrameTitle();
		} else {
			int c = getDocumentManager().getDocumentEditorCount();
			if (c >= getSimpleDocumentManager().getDocumentLimit()) {
				getSimpleDocumentManager().documentLimitExceeded();
				return;
			}
			addCanvas(newCanvas,file);
		}
		
		// Unless reverting, and when "image.soundplay" is on (default true), a sound stored on the
		// now-selected page under KEY_AUDIO is played on a later event-queue turn, after switching
		// to the arrow tool.
		boolean shouldPlay = PreferenceManager.roaming.getBoolean("image.soundplay", true);
		if (!resultOfRevert && shouldPlay) {
			//assume new canvas - play music
			canvas = getCanvas();
			Object tae = canvas.getValue(AudioUtilities.KEY_AUDIO); 
			if (tae != null) {
				final PixiePreview preview = (PixiePreview)getVisualCanvasPanel();
				if (preview == null) return;
				preview.setMode(PixiePreview.NO_MODE);
				Runnable r = new Runnable() { public void run() {
					PxSoundEditor px = editingPanel.getSoundEditor();
					if (px != null) px.playSound();
				} };
				SwingUtilities.invokeLater(r);
			}
		}
	}
	
    public String getApplicationName() { return "Pixie"; }
    
	/**
	 * Refreshes the selection-dependent commands without the group that depends only on whether a
	 * document is open.
	 */
	public void updateMenus() {
		updateMenus(false);
	}
	
	/**
	 * Recomputes which edit, file and toolbar commands are enabled from the selected document, its
	 * selection, its undo history and the panel mode; updateAll also refreshes commands that
	 * depend only on whether any document is open. Any exception in that work is swallowed, and
	 * the View items are refreshed afterwards in any case.
	 */
	public void updateMenus(boolean updateAll) {
	    boolean oneDocOpen = false;
	    boolean enableRemoveMenu = true;
		boolean objIsLocked = false;
		boolean isDirty = false;

        try 
        {
    		DocumentManager documentManager = getDocumentManager();
    		VisualCanvasPanel vcp; 
    		DocumentEditor docEditor;
    		
    		// An index of -1 means no document is selected, so oneDocOpen stays false.
    		if (documentManager.getSelectedDocumentEditorIndex() != -1)
    		{
    			oneDocOpen = true;
        		isDirty = documentManager.getSelectedDocumentEditor().isDirty();
        		// Check the Selection Model.  If objects are selected, allow "Remove" from the "Edit" Menu.
        		Object[] obj = documentManager.getSelectedDocumentEditor().getSelectionModel().getSelection();
        		// Outside SELECTION_MODE, removal is disabled when any selected object is the main
        		// or background layer or any selected member is locked; once one locked member is
        		// found, later ones are not checked.
        		if (getVisualCanvasPanel().getMode() != PixiePreview.SELECTION_MODE)
				{
        			for (int i=0; i<obj.length; i++) {
                        // Keep from removing the background layer or the main image.
        				if (Pixie.isMainImage(obj[i]) || Pixie.isBackgroundImage(obj[i]))  {
        					enableRemoveMenu = false;
                        }

        				if (!objIsLocked  && (obj[i] instanceof VisualMember)) {
        					objIsLocked = ((VisualMember)obj[i]).isLocked();
        				}
        			}
        		}
        		if (objIsLocked) {
        			enableRemoveMenu = false;
                }
    		}
    		// The root pane's "windowModified" client property carries the dirty flag; on macOS,
    		// Swing's look and feel reads it to mark the window as having unsaved changes.
    		getRootPane().putClientProperty("windowModified",new Boolean(isDirty));

            if (!oneDocOpen)
            {
                enableRemoveMenu = false;
            }
			
			// These values will normally be this way...
			boolean enableDuplicate = enableRemoveMenu;
			boolean canCopy = oneDocOpen;
			boolean canSelectAll = oneDocOpen;
			boolean canUnselect = oneDocOpen;
			
			vcp = getVisualCanvasPanel();

			/**
			 * In marquee mode, the "Edit" Menu will deactivate if there are no objects selected,
			 * and activate if objects are selected.
			 */
			if (vcp != null && vcp.getMode() == VisualCanvasPanel.MARQUEE_MODE) {
				docEditor = getDocumentEditor();
				// The marquee listener is stored on the document editor under its class name; its
				// hasSelection result decides copy, cut, delete, duplicate and unselect, and
				// updateAll is forced on.
				boolean hasSelection = ((MarqueeListener)docEditor.get("com.t4l.visual.controls.MarqueeListener", null)).hasSelection();
				
				enableRemoveMenu = hasSelection;
				enableDuplicate = hasSelection;
				canCopy = hasSelection;
				canUnselect = hasSelection;
				canSelectAll = true;
				updateAll = true;
			}
			MiscAWT.setEnabled(editMenu, actions.copy, canCopy);
			horizontalToolbar.setEnabled(actions.copy, canCopy);
			
			horizontalToolbar.setEnabled(actions.cut, enableRemoveMenu);
	        MiscAWT.setEnabled(editMenu, actions.cut, enableRemoveMenu);
	        MiscAWT.setEnabled(editMenu, actions.delete, enableRemoveMenu);
	        MiscAWT.setEnabled(editMenu, actions.duplicate, enableDuplicate);
			MiscAWT.setEnabled(editMenu, actions.selectAll, canSelectAll);
			MiscAWT.setEnabled(editMenu, actions.unselect, canUnselect);	        
			
            // With an action manager, undo follows the number of performed actions and redo the
            // number of undone ones: after two edits and one undo, both are enabled.
            if (getActionManager() != null && oneDocOpen) 
            {
                horizontalToolbar.setEnabled(actions.undo, getActionManager().getPerformedActionCount() > 0);
                MiscAWT.setEnabled(editMenu, actions.undo, getActionManager().getPerformedActionCount() > 0);	            
                MiscAWT.setEnabled(editMenu, actions.redo, getActionManager().getUndoneActionCount() > 0);
            } else {
    	        horizontalToolbar.setEnabled(actions.undo, oneDocOpen);
	            MiscAWT.setEnabled(editMenu, actions.undo, oneDocOpen);	            
	            MiscAWT.setEnabled(editMenu, actions.redo, oneDocOpen);
	        }
			
			boolean canRevert = false;
			if (oneDocOpen) {
				// Revert is enabled once the selected document has a saved file.
				canRevert = ((FileDocumentEditor)getDocumentEditor()).getSavedFile() != null;	
			}
			horizontalToolbar.setEnabled(actions.revert, canRevert);
			MiscAWT.setEnabled(fileMenu, actions.revert, canRevert);
			  

			if (updateAll) {

				MiscAWT.setEnabled(fileMenu, actions.saveImage, oneDocOpen);
				horizontalToolbar.setEnabled(actions.saveImage, oneDocOpen);
				MiscAWT.setEnabled(fileMenu, actions.saveImageAs, oneDocOpen);
				MiscAWT.setEnabled(fileMenu, actions.saveImageAsTemplate, oneDocOpen);
				
				MiscAWT.setEnabled(fileMenu, actions.exportImage, oneDocOpen);
				horizontalToolbar.setEnabled(actions.exportImage, oneDocOpen);
				
				MiscAWT.setEnabled(fileMenu, actions.print, oneDocOpen);
				horizontalToolbar.setEnabled(actions.print, oneDocOpen);
				MiscAWT.setEnabled(fileMenu, actions.printAll, oneDocOpen);
		        MiscAWT.setEnabled(fileMenu, actions.closeImage, oneDocOpen);            
	
				showMenu.setEnabled(oneDocOpen);
	            MiscAWT.setEnabled(shareMenu, actions.shareCurrentlyOpened, oneDocOpen);
				horizontalToolbar.setEnabled(actions.shareCurrentlyOpened, oneDocOpen);
				
				MiscAWT.setEnabled(editMenu, actions.paste, oneDocOpen);
				horizontalToolbar.setEnabled(actions.paste, oneDocOpen);
			 
                rulersItem.setEnabled(oneDocOpen);
                
                horizontalToolbar.setEnabled(actions.clear, oneDocOpen);
                
	            effectsPanel.setEnabled(oneDocOpen);
	            effectsPanel2.setEnabled(oneDocOpen);
	            libraryPanel.setEnabled(oneDocOpen);
				verticalToolbar.setEnabled(oneDocOpen);
			}
        } catch (Exception e) {}
        
        updateViewItems(true);
	}

	/**
	 * Raised while updateViewItems sets the check marks itself; itemListener passes
	 * adjustingControls == 0, so the item events fired by those setSelected calls refresh the
	 * enabled states without copying the check marks again.
	 */
	int adjustingControls = 0;
	/**
	 * Enables the View menu only while a canvas exists and enables each guide item from three
	 * facts: guides shown, guides locked and any guides defined. With guides shown, unlocked and
	 * two guides present, Clear, Lock and Snap are enabled; once locked, Clear is disabled. With
	 * changeStatesToo the guide check marks are also copied from the canvas's Guides.
	 */
	private void updateViewItems(boolean changeStatesToo) {
		// Calls made before initializeMenuBar has built the View menu return here.
		if (viewMenu == null) return;
		VisualCanvas vc = getCanvas();
		if (vc == null) {
			viewMenu.setEnabled(false);
		} else {
			Guides guides = vc.getGuides();
			viewMenu.setEnabled(true);
			
			boolean guidesActive = guidesItem.isSelected();
			boolean guidesLocked = guidesLockItem.isSelected();
			boolean guidesExist = guides.getGuidesCount() > 0;
			
			guidesClearItem.setEnabled(guidesActive && !guidesLocked && guidesExist);
			guidesLockItem.setEnabled(guidesActive && guidesExist);
			guidesSnapItem.setEnabled(guidesActive && guidesExist);
			guidesItem.setEnabled(guidesExist);

			rulersItem.setSelected(areRulersVisible());
			if (changeStatesToo) {
				adjustingControls++;
				guidesItem.setSelected(guides.areVisible());
				guidesLockItem.setSelected(guides.areLocked());
				guidesSnapItem.setSelected(guides.isGuideSnapOn());
				adjustingControls--;
			}
		}
	}

	public boolean usesMagnificationSlider() { return false; }	

	/**
	 * Asks the editing panel's sound editor, when one exists, to stop all sounds.
	 */
	public void stopSounds() {
		PxSoundEditor px = editingPanel.getSoundEditor();
		if (px != null) px.stopAll();
	}
	
	/**
	 * Stops sounds, clears the panel's own selection state, and ends editing on a leading text
	 * box, looking through a scroll pane to its first child.
	 */
	public void unselectControls() {
		stopSounds();

		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null) return;
		vcp.unselect();
		Object obj = getSelectionModel().getLeadingSelection();
		if (obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		if (obj instanceof VisualTextBox) {
			if (((VisualTextBox)obj).isEditing()) {
				VisualTextBox t = (VisualTextBox)obj;
				if (t.isEditing()) t.setEditing(false);
			}
		}
		vcp.repaint();
	}
	
	/**
	 * The panel gets the first chance, after any active tool other than the arrow is switched to
	 * marquee mode; when its selectAll returns true nothing more is done. Otherwise every object
	 * except the two image layers is selected and the arrow tool is restored.
	 */
	public void selectAll() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			if (vcp.getMode() != PixiePreview.NO_MODE) {
			    vcp.setMode(PixiePreview.MARQUEE_MODE);
			}
			if (vcp.selectAll()) return;
		}
		
		VisualCanvas vc = getCanvas();
		if (vc != null) {

			Vector v = new Vector();
			for (int i=0; i<vc.getChildCount(); i++) {
				Object child = vc.getChildAt(i);
				if (Pixie.isMainImage(child) || Pixie.isBackgroundImage(child)) continue;
				v.add(child);
			}
			DocumentEditor docEditor = getDocumentEditor();
			docEditor.getSelectionModel().setSelection(v.toArray());
			vcp.getContentPanel().requestFocus();
			vcp.setMode(PixiePreview.NO_MODE);
		}
    }

	/**
	 * Returns the canvas of every open document in the manager's order; the slideshow commands
	 * pass this array on.
	 */
	public VisualCanvas[] getCanvases() {
		DocumentManager docManager = getDocumentManager();
		VisualCanvas[] array = new VisualCanvas[docManager.getDocumentEditorCount()];
		
		for (int i=0; i<array.length; i++) {
			VisualDocumentEditor docEditor = (VisualDocumentEditor)docManager.getDocumentEditor(i);
			VisualCanvasPanel vcp = docEditor.getVisualCanvasPanel();
			array[i] = vcp.getCanvas();
		}
		
		return array;
	}
	
	/**
	 * The panel's own duplicateSelection gets the first chance; when it returns false, the
	 * editor's selection is duplicated through the panel.
	 */
	public void duplicateSelection() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			if (vcp.duplicateSelection()) return;
		}
		
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor != null) {
			vcp.duplicateSelection(docEditor, true);
		}
	}
	
	/**
	 * Set and cleared by exporter; exportPage checks it so a second export is not started while
	 * one runs.
	 */
	boolean exportInProgress = false;
	
	/**
	 * Runs on its own thread: disables the file commands, drops any marquee selection and opens
	 * the export dialog for the current page. A missing page is raised as a RuntimeException and
	 * printed like any other failure, and the finally block clears the flag and re-enables the
	 * commands in every case.
	 */
	Runnable exporter = new Runnable() {
		public void run() {
			exportInProgress = true;
			lockButtons();
			unselectMarqueeSelection();
			VisualCanvas canvas = getCanvas();
			try {
				if (canvas == null) {
					throw new RuntimeException("There is no image to export.");
				}
			    
			    ExportDialog.export(PixieFrame.this, canvas, 2);
			    
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				exportInProgress = false;
				unlockButtons();
			}
		}
	};
	
	/**
	 * A request made while an export is in progress is only logged.
	 */
	public void exportPage() {
		if (!exportInProgress) {
			Thread t = new Thread(exporter);
			t.start();
		} else System.err.println("Trying to start and export when one is already in process");
	}
	
	/**
	 * The marquee listener is found on the editor under its class name; with no editor or no
	 * listener this does nothing.
	 */
	public void unselectMarqueeSelection() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null) return;
		MarqueeListener ml = (MarqueeListener)docEditor.get("com.t4l.visual.controls.MarqueeListener", null); 
		if (ml != null) ml.unselect();
	}
	
	boolean addPicsImageAsPage = false;

	/**
	 * The browser is made once with actionListener, so its picture buttons arrive there as
	 * ImageButton sources, and is centered on screen by setLocationRelativeTo(null); later calls
	 * show and raise the same dialog.
	 */
	public void showP4LBrowser() {
		if (pics4learningBrowser == null) {
			pics4learningBrowser =  P4LBrowser.prepare(this, actionListener, "Open Image");
			pics4learningBrowser.pack();
		    pics4learningBrowser.setLocationRelativeTo(null);
		}
		
		pics4learningBrowser.show();
		pics4learningBrowser.toFront();
	}

	// used to make sure that each blank page has a different name
    static int emptyCanvasCounter = 0;
    
    /**
     * Set to this in the constructor; TemplateChooserDialog uses it as its owner window.
     */
    JFrame frame;
    /**
     * The size comes from "pixie.defaultWidth" and "pixie.defaultHeight", 800x600 when unset. The
     * static counter spans all frames: the first blank page is "Untitled", the second "Untitled
     * 2", the third "Untitled 3".
     */
    public VisualCanvas getNewCanvas() {
        
        
        VisualCanvas canvas = new VisualCanvas(Color.white, PreferenceManager.roaming.getInt("pixie.defaultWidth", 800), PreferenceManager.roaming.getInt("pixie.defaultHeight", 600));
        emptyCanvasCounter++;
        if (emptyCanvasCounter < 2)
            canvas.setName("Untitled");
        else 
            canvas.setName("Untitled "+emptyCanvasCounter);
        
        return canvas;
    }
    
	/**
	 * Selection model made for each page by addCanvas; it keeps the background layer out of the
	 * selection by putting the main image in its place. When Debugger's selection mask is set,
	 * each change prints the canvas tree and a stack trace to stderr.
	 */
	static class PixieSelectionModel extends SimpleSelectionModel {
		final PixieFrame pixieFrame;
		PixieSelectionModel(PixieFrame frame) {
			pixieFrame = frame;
		}
		/**
		 * If the background image or nothing is set as the selection,
		 * the main image is selected instead.
		 */
		public boolean setSelection(Object[] obj) {
			// A null or empty selection becomes the main image alone.
			if (obj == null || obj.length == 0) {
				obj = new Object[] {Pixie.getMainImage(pixieFrame.getCanvas())};
			}
			
			// Background entries are replaced inside the caller's own array before it reaches the
			// superclass.
			for (int i=0; i<obj.length; i++) {
				if (Pixie.isBackgroundImage(obj[i])) {
					obj[i] = Pixie.getMainImage(pixieFrame.getCanvas());
				}
			}
			
			boolean b = super.setSelection(obj);
			// The debug output appears only when the superclass reports that the selection
			// changed.
			if (b == true) {
				if (Debugger.getMask(Debugger.SELECTION_MASK)) {
					TreePosition.println(pixieFrame.getCanvas().getRoot(), System.err);
					Thread.dumpStack();
				}
			}				
			return b;
		}

		//super class documentation...
		public void addObjects(Object[] obj) {
			super.addObjects(obj);
			if (Debugger.getMask(Debugger.SELECTION_MASK)) {
				TreePosition.println(pixieFrame.getCanvas().getRoot(), System.err);
				Thread.dumpStack();
			}
		}

		//super class documentation...
		public void removeObjects(Object[] obj) {
			super.removeObjects(obj);
			if (Debugger.getMask(Debugger.SELECTION_MASK)) {
				TreePosition.println(pixieFrame.getCanvas().getRoot(), System.err);
				Thread.dumpStack();
			}
		}
	}
    
	/**
	 * Opens the frame on the given canvas, or on a new blank page when canvas is null, with no
	 * file.
	 */
	public PixieFrame(VisualCanvas canvas) {
		this(canvas, null);
	}
	

	
	/**
	 * Builds the frame in a fixed order: shared rendering settings, the first document, actions,
	 * panels, toolbars, layout, menus, then the initial menu state and listeners. The toolbars
	 * read actions and store buttons on this frame, and updateMenus reads the toolbars and menus,
	 * so these steps cannot be reordered freely.
	 */
	public PixieFrame(VisualCanvas canvas, File f) {
		super("Pixie");
		boolean isDebugging = Debugger.isDebugging();
		long start = System.currentTimeMillis();
		lockInMinSize(730,600);

        // These static settings apply to every VisualImage, VisualScrollPane, VisualMember and
        // BasicElement in the process, not only to this frame.
        VisualImage.MAX_DIMENSION = new Dimension(1024, 768);
        
        VisualScrollPane.SCROLL_LOCK = true;
        
        VisualMember.ALWAYS_ACCEPT_CHILDREN = true;
		BasicElement.TRANSFORM_FILLS = false;
		
		if (!WindowManager.usingMac) {
			Image appIcon = Tech4Learning.getImage("ib/pixie/resources/pixieFrame.jpg");
			Tech4Learning.frameIconImage = appIcon;
			setIconImage(Tech4Learning.frameIconImage);
		}
		
		
		if (isDebugging) start = System.currentTimeMillis();
		// The first document is added before actions and toolbars exist; with no canvas a blank
		// page is made and marked with DEFAULT_EMPTY_DOC, so a file opened next can replace it in
		// loadDocument.
		addCanvas(canvas, f);
		if (canvas == null) getCanvas().setTransientValue(DEFAULT_EMPTY_DOC, Boolean.TRUE);
		
		if (isDebugging) System.out.println("PixieFrame addCanvas: "+(System.currentTimeMillis()-start));
        
		frame = this;
		// A template file is not treated as the document's saved file.
		if (f != null) {
			String filename = f.getName().toLowerCase();
			if (filename.endsWith(Tech4Learning.PIXIE_TEMPLATE)) {
				f = null;
			}
		}

		// The window is not closed automatically when its close box is pressed.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		if (isDebugging) start = System.currentTimeMillis();
		// The actions report to actionListener, so menu items and buttons built from them are
		// dispatched there.
		actions = new PixieActions(true, actionListener);
		if (isDebugging) System.out.println("PixieFrame PixieActions: "+(System.currentTimeMillis()-start));

		if (isDebugging) start = System.currentTimeMillis();
		editingPanel = new PixieEditingPanel(this);
		if (isDebugging) System.out.println("PixieFrame Editing Panel: "+(System.currentTimeMillis()-start));
		
        if (isDebugging) start = System.currentTimeMillis();
		SplashScreen.setDisplayText("Building Effects");
        effectsPanel = new PixieEffectsPanel(this, getDocumentManager(), getSelectionModelDelegate());
        effectsPanel2 = new PixieEffectsPanel(this, getDocumentManager(), getSelectionModelDelegate());
        if (isDebugging) System.out.println("PixieFrame Effects Panel: "+(System.currentTimeMillis()-start));
		
        if (isDebugging) start = System.currentTimeMillis();
        SplashScreen.setDisplayText("Building Library");
        libraryPanel = new PixieLibraryPanel(this);
        if (isDebugging) System.out.println("PixieFrame Library Panel: "+(System.currentTimeMillis()-start));
        
        if (isDebugging) start = System.currentTimeMillis();
        SplashScreen.setDisplayText("Building Toolbars");
		horizontalToolbar = new HorizontalToolbar(this);	
		verticalToolbar = new VerticalToolbar(this);
		
		if (isDebugging) System.out.println("PixieFrame Toolbars: "+(System.currentTimeMillis()-start));
        
        if (isDebugging) start = System.currentTimeMillis();
		// The options tabs hold the stickers and effects panels with custom tab colors, at a fixed
		// width of 250 and a height between 300 and 900.
		optionsTabs = new JTabbedPane();
		OptionsTabbedPaneUI ui = new OptionsTabbedPaneUI(optionsTabs);
		ui.setSelectedColors(ImageBlender.MID_BLUE, ImageBlender.BLUE);
		ui.setUnSelectedColors(ImageBlender.LIGHT_ORANGE, ImageBlender.MID_ORANGE);
		ui.setBoldSelected(true);
		optionsTabs.setFont(optionsTabs.getFont().deriveFont(12.0f));
		optionsTabs.setUI(ui);
		optionsTabs.add(libraryPanel, "Stickers");
		optionsTabs.add(effectsPanel, "Effects");
		
		libraryPanel.setBackground(null);
		effectsPanel.setBackground(null);
		effectsPanel2.setBackground(null);
		
		Dimension d = new Dimension(250,300);
		optionsTabs.setPreferredSize(d);
		optionsTabs.setMinimumSize(d);
		optionsTabs.setMaximumSize(new Dimension(d.width, 900));

		optionsTabs.setBackground(null);
		if (isDebugging) System.out.println("PixieFrame Options: "+(System.currentTimeMillis()-start));
		

        if (isDebugging) start = System.currentTimeMillis();
        cards = new CardLayout();
        cardPanel = new JPanel(cards);
		cardPanel.add(optionsTabs,"stickers");       
		cardPanel.add(effectsPanel2,"nostickers");
		// The "stickers" card is shown first; checkLibraryPanel later switches it when the library
		// is unavailable.
		cards.show(cardPanel, "stickers");
		
		cardPanel.setBackground(ImageBlender.LIGHT_BLUE);
		optionsTabs.setBackground(ImageBlender.LIGHT_BLUE);
		effectsPanel2.setBackground(ImageBlender.LIGHT_BLUE);
        
        // The right-hand column stacks the card panel over the editing panel in two equal rows 10
        // pixels apart.
        JPanel editorandlayers = new JPanel();

        editorandlayers.setLayout(new GridLayout(2,1,0,10));
        editorandlayers.setBackground(ImageBlender.LIGHT_BLUE);
        editorandlayers.setBorder(new EmptyBorder(0,10,0,10));
		editorandlayers.add(cardPanel);
        editorandlayers.add(editingPanel);
        
        // Grid: row 0 holds the top toolbar across six columns; column 0 of rows 1 and 2 holds the
        // vertical toolbar; row 1, columns 1 to 4, holds the document tabs and takes the extra
        // space; column 5 of rows 1 and 2 holds the right-hand column; row 2 holds the color well
        // in column 1 and the color wheel in columns 2 to 4.
        Container contents = getContentPane();
        contents.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        
        // First Row
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = 6;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        
        contents.add(horizontalToolbar,gbc); // added toolbar

        
        // Second Row
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.gridheight = 2;
        gbc.gridwidth = 1; 
        gbc.gridy = 1;  
        gbc.weightx = 0;
        gbc.weighty = 1;
        JPanel p = new JPanel();
        p.setBorder(new EmptyBorder(0,0,0,0));
        p.add(verticalToolbar);
        p.setBackground(ImageBlender.LIGHT_BLUE);
		contents.add(p, gbc); // added verticalToolbar
							
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridx = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridwidth = 4;
		contents.add(getTabbedDocumentPanel(), gbc); // added main panel
		getTabbedDocumentPanel().setBackground(null);
		
        gbc.fill = GridBagConstraints.VERTICAL;
		gbc.gridheight = 2;
		gbc.gridx = 5;
		gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridwidth = 1; 
        // The same constraints object is reused, so this bottom inset of 5 also applies to the
        // color well and the color wheel added below.
        gbc.insets.bottom = 5;
        gbc.insets.right = 0;
		contents.add(editorandlayers, gbc);
						
        bigColorWheel = new BigColorWheel(this);
        bigColorWheel.setBackground(ImageBlender.LIGHT_BLUE);
        bigColorWheel.init();
        bigColorWheel.validate();
        // The color well starts with the "color.key" preference, black when unset.
        colorWell = new BigColorWell(this, PreferenceManager.roaming.getColor(
        	 "color.key", Color.black), "Color");
        colorWell.setBackground(ImageBlender.LIGHT_BLUE);
        
        JPanel cwPanel = new JPanel();
        cwPanel.setBackground(ImageBlender.LIGHT_BLUE);
        cwPanel.add(colorWell);
        
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.gridheight = 1;

        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.weightx = 0;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.EAST;
		gbc.gridx = 1;
        contents.add(cwPanel,gbc);
        
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 3;
        gbc.weightx = 1;
		gbc.gridx = 2;
		gbc.anchor = GridBagConstraints.CENTER;
        contents.add(bigColorWheel,gbc);

		if (isDebugging) System.out.println("PixieFrame Layout: "+(System.currentTimeMillis()-start));
		
		if (isDebugging) start = System.currentTimeMillis();
		checkLibraryPanel();
		if (isDebugging) System.out.println("PixieFrame CheckLibrary: "+(System.currentTimeMillis()-start));
		
		if (isDebugging) start = System.currentTimeMillis();
		long fs = System.currentTimeMillis();
		initializeMenuBar();
		System.out.println("Main Frame initializeMenuBar:"+(System.currentTimeMillis()-fs));
		fs = System.currentTimeMillis();
		
		// Large buttons default to on; setLargeButtons writes the value back to
		// "Pixie.largeButtons".
		setLargeButtons(PreferenceManager.roaming.getBoolean("Pixie.largeButtons", true));
		
		pack();

		WindowManager.handleNewFrame(this, true, false, false);
		
		if (isDebugging) System.out.println("PixieFrame Pack: "+(System.currentTimeMillis()-start));
		
		if (isDebugging) start = System.currentTimeMillis();
		// The first page's shape controls start inactive.
		getVisualShapeControls().setActive(false);
        optionsTabs.repaint();
        updateMenus();
        
        // Each delayed color change is stored under "color.key", which the color well reads at the
        // next start.
        ColorObservable.delayed.addObserver(new Observer() {
        	public void update(Observable observable, Object obj) {
        		Paint c = ((ColorObservable)observable).getColor();
        		PreferenceManager.roaming.setColor("color.key", (Color)c);
        	} 
        });
        
        getContentPane().setBackground(ImageBlender.LIGHT_BLUE);
        // The document-manager listener is registered last, once the first document, toolbars and
        // menus exist, since it restores modes and refreshes the menus.
        getDocumentManager().addChangeListener(docManagerChangeListener);
        if (isDebugging) System.out.println("PixieFrame Complete: "+(System.currentTimeMillis()-start));
    }
    
    /**
     * Calls made off the event-dispatch thread return without showing or hiding the frame; on that
     * thread the sticker card is rechecked before the inherited call.
     */
    public void setVisible(boolean b) {
        if (SwingUtilities.isEventDispatchThread()) {
	        checkLibraryPanel();
	        super.setVisible(b);   
        }
    }

    /**
     * Returns the canvas's main image, adopting or creating one when none is flagged. A first
     * child that is a VisualImage covering the canvas exactly (size and origin within 0.1,
     * identity transform) is adopted: an 800x600 image at 0.05,0 on an 800x600 canvas qualifies,
     * one at 2,0 does not. Otherwise a transparent ARGB image of the canvas size is inserted at
     * index 0. Either way it is renamed "Painting Canvas", flagged "main image" and its preview
     * resampled.
     */
    protected VisualImage guaranteeMainImage(VisualCanvas canvas) {
		VisualImage vi = Pixie.getMainImage(canvas);
		if (vi == null) {
			if (canvas.getChildCount() > 0) {
				VisualMember m = (VisualMember)canvas.getChildAt(0);
				if (m instanceof VisualImage) {
					vi = (VisualImage)m;
		
					if (Math.abs(vi.getWidth()-canvas.getWidth()) < 0.1 &&
						Math.abs(vi.getHeight()-canvas.getHeight()) < 0.1 &&
						Math.abs(vi.getBounds().getX()) < 0.1 &&
						Math.abs(vi.getBounds().getY()) < 0.1 &&
						vi.getTransform().isIdentity()) {
						// the first child covers the canvas exactly, so it becomes the main image
					} else {
						vi = null;
					}
				}
			}
			
			//create a new visual image to be the main visual image...
			if (vi == null) {
				BufferedImage bi = ImageUtilities.createBufferedImage(
					canvas.getWidth(), 
					canvas.getHeight(), 
					BufferedImage.TYPE_INT_ARGB, true);
			
				vi = new VisualImage(bi);
				canvas.insert(vi, 0, true);
			}
		}

		vi.setName("Painting Canvas");
		vi.setValue("main image", Boolean.TRUE);
		vi.resampleCachedPreview(true);
		
		return vi;
    }
	
	/**
	 * Creates and registers a document for canvas, or for a new blank page when canvas is null: a
	 * PixieSelectionModel, an ActionManager and a PixieFileDocumentEditor, a PixiePreview bound to
	 * the editor, and finally a selection of the main image. The tool mode of the previous panel
	 * is carried into the new one; when the manager refuses the editor, the method stops before
	 * the preview gets the canvas.
	 */
	public void addCanvas(VisualCanvas canvas, File f) {
		int prevMode = -1;
		if (getVisualCanvasPanel() != null) prevMode = getVisualCanvasPanel().getMode();
		
		SelectionModel selectionModel = new PixieSelectionModel(this);
		String name = null;
		if (canvas == null) {
			canvas = getNewCanvas();
		} 
		VisualImage vi = guaranteeMainImage(canvas);
		
		// The canvas name becomes the editor's name only when no file is given.
		if (f == null) name = canvas.getName();
		
		ActionManager actionManager = new ActionManager();
		PixieFileDocumentEditor fileDocumentEditor = new PixieFileDocumentEditor(
			this, selectionModel, actionManager, f, null);
		
		if (name != null) fileDocumentEditor.setName(name);
		actionManager.setDocumentEditor(fileDocumentEditor);
		
		// After an AddAction in state 1, the tool returns to the arrow unless the selection after
		// the action holds an ImageSelection; combined actions are unpacked one level so each part
		// is checked.
		actionManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src instanceof CombinedAction) {
					Action[] t = ((CombinedAction)src).getActions();
					for (int i=0; i<t.length; i++) process(t[i]);
				} else if (src instanceof Action) {
					process((Action)src);
				}
			}
			
			private void process(Action action) {
				if (action instanceof AddAction) {
					if (((AddAction)action).getState() == 1) {
						boolean marquee = false;
						Object[] t = ((AddAction)action).getSelectionAfterAction();
						for (int i=0; i<t.length; i++) {
							if (t[i] instanceof ImageSelection) {
								marquee = true;
							}
						}
						if (!marquee) {
							getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
						}
					}
				}
			}
		});
		PixiePreview preview = new PixiePreview(this, fileDocumentEditor);
		// When the manager does not accept the editor, nothing below runs and the new preview is
		// left unused.
		if (!getSimpleDocumentManager().addDocumentEditor(fileDocumentEditor)) return;
		
		getSimpleDocumentManager().setSelectedDocumentEditor(fileDocumentEditor);
		getSimpleDocumentManager().getRootFrame().requestFocus();
		
		VisualTransformControls vpc = (VisualTransformControls)fileDocumentEditor.get("visualTransformControls", null);
		if (vpc != null) {
			// Transform controls follow the "show.transform.controls" preference, shown by
			// default.
			boolean show = PreferenceManager.roaming.getBoolean("show.transform.controls", true);
			vpc.setVisible(show);
		}
		
		// Every preview reports to the shared vcpPropertyListener, which keeps lastMode and the
		// tool buttons in step.
		preview.addPropertyChangeListener(vcpPropertyListener);
		preview.setCanvas(canvas);
		preview.setTreatingCanvasAsObject(false);
		// The editor repaints through the preview's Repaintable.
		fileDocumentEditor.setRepaintable(preview.getRepaintable());
		
		selectionModel.setSelection(new Object[] {vi});
		
		actionManager.setDocumentEditor(fileDocumentEditor);
	
		// A prevMode of -1 means there was no panel before this document, so the new preview keeps
		// its own mode.
		if (prevMode != -1) {
			preview.setMode(prevMode);
		}
	}
	
	
	/**
	 * Records whether no panel existed at the last document change; the full menu refresh runs
	 * only when that flips, for example when the last document closes or the first one opens.
	 */
	boolean menuLastState = false;
	ChangeListener docManagerChangeListener = new ChangeListener() {
		
		// On each document change, the newly selected panel is put back into the last mode seen
		// and its transform controls follow the preference.
		public void stateChanged(ChangeEvent e) {
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			if (vcp != null) {
				if (lastMode != -1) vcp.setMode(lastMode);
			
				VisualTransformControls vpc = (VisualTransformControls)getDocumentManager()
					.getSelectedDocumentEditor().get("visualTransformControls", null);
				if (vpc != null) {
					boolean show = PreferenceManager.roaming.getBoolean("show.transform.controls", true);
					vpc.setVisible(show);
				}
			}
			if ((vcp == null) != menuLastState) {
				menuLastState = (vcp == null);
				updateMenus(true);
			}
		}
	};
	
	/**
	 * Last mode reported by any preview, shared across documents; -1 until the first mode change.
	 */
	int lastMode = -1;
	
	/**
	 * Handles "mode" changes from every preview: refreshes the menus, and when the mode differs
	 * from lastMode, records it and selects the matching vertical-toolbar button. SELECTION_MODE
	 * and MARQUEE_MODE both select the selection tool, and a mode with no match leaves the buttons
	 * as they are.
	 */
	PropertyChangeListener vcpPropertyListener = new PropertyChangeListener() {
		
		public void propertyChange(PropertyChangeEvent e) {
		
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			if (vcp == null) return;
			String name = e.getPropertyName();
			if (name.equals("mode")) {
				updateMenus();
				int mode = vcp.getMode();
				if (mode == lastMode) return;
				lastMode = mode;
								
				if (verticalToolbar == null) return;
				if (mode == ImageBlenderPreview.NO_MODE) {
					verticalToolbar.setSelected(actions.arrowTool, true);
				} else if (mode == ImageBlenderPreview.MOVE_MODE) {
					verticalToolbar.setSelected(actions.handTool, true);
				} else if (mode == ImageBlenderPreview.SELECTION_MODE) {
					verticalToolbar.setSelected(actions.selectionTool, true);
				} else if (mode == ImageBlenderPreview.ZOOM_IN_MODE) {
					verticalToolbar.setSelected(actions.magnifyTool, true);
				} else if (mode == ImageBlenderPreview.LINE_MODE) {
					verticalToolbar.setSelected(actions.lineTool, true);
				} else if (mode == ImageBlenderPreview.BRUSH_MODE) {
					verticalToolbar.setSelected(actions.brushTool, true);
				} else if (mode == ImageBlenderPreview.AIRBRUSH_MODE) {
					verticalToolbar.setSelected(actions.airbrushTool, true);
				} else if (mode == ImageBlenderPreview.FLOOD_MODE) {
					verticalToolbar.setSelected(actions.floodTool, true);
				} else if (mode == ImageBlenderPreview.GRADIENT_MODE) {
					verticalToolbar.setSelected(actions.gradientTool, true);
				} else if (mode == ImageBlenderPreview.CLONE_MODE) {
					verticalToolbar.setSelected(actions.cloneTool, true);
				} else if (mode == ImageBlenderPreview.GOO_MODE) {
					verticalToolbar.setSelected(actions.gooTool, true);
				} else if (mode == ImageBlenderPreview.BLENDER_MODE) {
                    verticalToolbar.setSelected(actions.blenderTool, true);
                } else if (mode == ImageBlenderPreview.EFFECTS_MODE) {
                    verticalToolbar.setSelected(actions.effectsTool, true);
                } else if (mode == ImageBlenderPreview.ERASER_MODE) {
					verticalToolbar.setSelected(actions.eraserTool, true);
				} else if (mode == ImageBlenderPreview.EYEDROPPER_MODE) {
					verticalToolbar.setSelected(actions.eyedropperTool, true);
				} else if (mode == ImageBlenderPreview.SHAPES_MODE) {
					verticalToolbar.setSelected(actions.shapesTool, true);
				} else if (mode == ImageBlenderPreview.EFFECTS_MODE) {
                    verticalToolbar.setSelected(actions.effectsTool, true);
                   
                } else if (mode == ImageBlenderPreview.MARQUEE_MODE) {
					verticalToolbar.setSelected(actions.selectionTool, true);
				} 
			}
		}
	};
	
    public PreferenceManager getPreferenceManager() {
        return PreferenceManager.roaming;
	}
    
    JMenuBar menuBar = new JMenuBar();
    JMenu editMenu ; 
    JMenu viewMenu;
    JCheckBoxMenuItem rulersItem;
    JCheckBoxMenuItem guidesItem;
    JCheckBoxMenuItem guidesLockItem;
    JCheckBoxMenuItem guidesSnapItem;
    
	/**
	 * Serves the View menu check boxes: rulers go to setRulersVisible, the guide items set
	 * visibility, lock and snap on the current canvas's Guides, then the View items are refreshed
	 * and the panel repainted. Without a canvas or panel the event is ignored.
	 */
	ItemListener itemListener = new ItemListener() {
		
		public void itemStateChanged(ItemEvent e) {
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			VisualCanvas vc = getCanvas();
			if (vc == null || vcp == null) return;
			
			if (e.getSource() == rulersItem) {
				setRulersVisible(rulersItem.isSelected());
			} else if (e.getSource() == guidesItem) {
				vc.getGuides().setVisible(guidesItem.isSelected());
			} else if (e.getSource() == guidesLockItem) {
				vc.getGuides().setLocked(guidesLockItem.isSelected());
			} else if (e.getSource() == guidesSnapItem) {
				vc.getGuides().setGuideSnapOn(guidesSnapItem.isSelected());
			}
			
			updateViewItems(adjustingControls == 0);
			vcp.repaint();
		}
	};
    JMenuItem guidesClearItem;
    JMenu pageMenu;
    JMenu fileMenu;
    JMenu showMenu;
    JMenu shareMenu;
	JMenuItem batchConverterItem = new JMenuItem("Open Batch Converter...");
    JMenu objectMenu;

	
	/**
	 * Returns the View menu's own item objects in two groups, the rulers item alone and then the
	 * four guide items.
	 */
	public JMenuItem[][] getRulerContextualMenuItems() {
		JMenuItem[][] array = new JMenuItem[][] {
			new JMenuItem[] { rulersItem },
			new JMenuItem[] { guidesItem, guidesSnapItem, guidesLockItem, guidesClearItem }
		};
		return array;
	}
    
    /**
     * Builds the File, Edit, View, object, window and Help menus plus the debug menu, sets the
     * View check marks and installs the bar; it reads actions, so it runs after PixieActions is
     * made.
     */
    protected void initializeMenuBar() {
		batchConverterItem.addActionListener(actionListener);
		
    	recentDocMenu = new RecentDocumentMenu(this, this, 10);
        pageMenu = new JMenu("Page");
        
        //---------- File Menu --------------------------------------------------
        fileMenu = new JMenu("File");
        menuBar.add(fileMenu);

		JMenuItem closeItem = actions.makeMenuItem(actions.closeImage, false);
        fileMenu.add(actions.makeMenuItem(actions.newImage,false));
        fileMenu.add(actions.makeMenuItem(actions.openImage,true));
        fileMenu.add(actions.makeMenuItem(actions.openTemplate,true));
        fileMenu.add(actions.makeMenuItem(actions.addP4LImage,true));        
        fileMenu.add(recentDocMenu);
		fileMenu.add(actions.makeMenuItem(actions.revert,false));
		
		// The recent-documents menu and, below, the batch-converter item borrow the close item's
		// icon.
		recentDocMenu.setIcon(closeItem.getIcon());
        fileMenu.add(closeItem);

        
        fileMenu.addSeparator();
        
        fileMenu.add(actions.makeMenuItem(actions.saveImage,false));
        fileMenu.add(actions.makeMenuItem(actions.saveImageAs,true));
		fileMenu.add(actions.makeMenuItem(actions.saveImageAsTemplate,true));
		
		fileMenu.add(actions.makeMenuItem(actions.exportImage,true));
		
        fileMenu.add(batchConverterItem);
        batchConverterItem.setIcon(closeItem.getIcon());
        
        showMenu = new JMenu (actions.show);
		if (actions.show.getValue("SmallIcon") != null) {
	    	showMenu.setIcon((ImageIcon)actions.show.getValue("SmallIcon"));
	    }
	    
        showMenu.add(actions.makeMenuItem(actions.showDefault,false));
        showMenu.add(actions.makeMenuItem(actions.showSettings,true));

        shareMenu = new JMenu (actions.share);
		if (actions.share.getValue("SmallIcon") != null) {
	    	shareMenu.setIcon((ImageIcon)actions.share.getValue("SmallIcon"));
	    }

        shareMenu.add(actions.makeMenuItem(actions.shareCurrentlyOpened, false));
        shareMenu.add(actions.makeMenuItem(actions.shareFromFolder, true));
	    
        fileMenu.add(showMenu);
        fileMenu.add(shareMenu);

		fileMenu.addSeparator();
		 
		fileMenu.add(actions.makeMenuItem(actions.pageOptions,true));
		fileMenu.add(actions.makeMenuItem(actions.print,true));
		fileMenu.add(actions.makeMenuItem(actions.printAll,true));
		
		// An exit item is added only when ExitManager supplies an action.
		javax.swing.Action exitAction = ExitManager.addExitHandler();
        
        if(exitAction != null)
        {
            fileMenu.addSeparator();
            JMenuItem exit = new JMenuItem(exitAction);
            exit.setIcon(Tech4Learning.getIcon("ib/pixie/resources/menuExit.png"));
            fileMenu.add(exit);
        }
        
        // On macOS the application menu's preferences command is routed to showPreferences.
        if (WindowManager.usingMac) {
			PreferenceManager.addPreferenceHandler(new PreferenceHandler() {
				public void preferencesRequested() {
					showPreferences();
				} 
			});
		}
        //------------- Edit Menu --------------------------
        editMenu = actions.makeEditMenu();
               
        //------------- View Menu --------------------------
        viewMenu = new JMenu("View");
        rulersItem = new BetterCheckBoxMenuItem("Show Rulers");
        guidesItem = new BetterCheckBoxMenuItem("Show Guides");
        guidesLockItem = new BetterCheckBoxMenuItem("Lock Guides");
        guidesSnapItem = new BetterCheckBoxMenuItem("Snap To Guides");
        guidesClearItem = new JMenuItem ("Clear Guides");
        
        rulersItem.addItemListener(itemListener);
        guidesItem.addItemListener(itemListener);
        guidesSnapItem.addItemListener(itemListener);
        guidesLockItem.addItemListener(itemListener);
        
        viewMenu.add(rulersItem);
        viewMenu.addSeparator();
        viewMenu.add(guidesItem);
        viewMenu.add(guidesSnapItem);
        viewMenu.add(guidesLockItem);
        viewMenu.add(guidesClearItem);
		
        // All View items first get actionListener; it is then removed from the four check boxes,
        // which itemListener serves, leaving Clear Guides as the only View item reporting to
        // actionListener.
        MiscAWT.addActionListener(viewMenu, actionListener);
        
        rulersItem.removeActionListener(actionListener);
        guidesItem.removeActionListener(actionListener);
        guidesSnapItem.removeActionListener(actionListener);
        guidesLockItem.removeActionListener(actionListener);
        
        
        //------------- Menu Bar --------------------------
        menuBar.add(editMenu);
		menuBar.add(viewMenu);
        objectMenu = getObjectMenu();
		menuBar.add(objectMenu); // --------- Objects Menu -----------------------------------------------------------------------
        menuBar.add(WindowMenu.createJMenu(this));
        
        JMenu helpMenu = new JMenu("Help");
        // The help item opens a local help file and has an online copy set as its backup; a
        // failure to build that backup address is only logged.
        ResourceMenuItem r = new ResourceMenuItem("Pixie Help", "Help"+
        	File.separator +"helpset.htm", null, false);
        try {
        	r.setBackupURL(new URL("http://help.pixie-app.example/pixie/en/helpset.htm"));
        } catch (Exception e) {
        	ErrorManager.println(e);
        }
		
        helpMenu.add(r);
        
        r = new ResourceMenuItem("Pixie Updates & News", "http://www.pixie-app.example/pixie/", null, false);
        helpMenu.add(r);
        
        helpMenu.addSeparator();
		
		String aboutText = new StringBuffer("Version: ").append(Pixie.APPLICATION_VERSION)
						.append(".").append(BuildInfo.buildNumber).append("\n")
						.append("Copyright 2007 Example Software, Inc.").toString(); 
		JMenuItem aboutItem = AboutDialogManager.createAboutMenuItem(this,
						Tech4Learning.getImage("ib/pixie/resources/pixieAbout.png"),
				PixieRegistrar.global, "About Pixie...", 
				"About Pixie", aboutText);
		
		if (aboutItem != null) {
			helpMenu.add(aboutItem);
			helpMenu.addSeparator();
		}
		r = new ResourceMenuItem("Recipes4Success", "http://www.recipes-site.example", null, false);
		helpMenu.add(r);
        
        menuBar.add(helpMenu);
		// Debugger changes are mirrored into Tech4Learning's debugging flag from DEBUG_MASK.
		Debugger.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Tech4Learning.setDebugging(Debugger.getMask(Debugger.DEBUG_MASK));
			}
		});
        
		
        //------------- Debug Menu --------------------------
		new DebugMenu(menuBar);   

 		//initialize the checkmarks
		updateViewItems(true);
      	setJMenuBar(menuBar);        
    }
	
	/**
	 * The frame itself reports no unsaved state; updateMenus and the share command read the dirty
	 * flag from each document editor.
	 */
	public boolean isDirty() { return false; }

	/**
	 * Made on the first showPreferences and reused.
	 */
	PixiePrefs myPrefs = null;

	/**
	 * Filled in by HorizontalToolbar.init and VerticalToolbar.init so that their
	 * setEditingButtonsEnabled methods can reach the buttons.
	 */
	ToolbarButton arrowButton;
	ToolbarButton selectionButton; 
	ToolbarButton handButton;
	ToolbarButton magnifyButton; 
	ToolbarButton lineButton;
	ToolbarButton brushButton; 
	ToolbarButton shapeButton;
	ToolbarButton floodButton;
	ToolbarButton cloneButton;
	ToolbarButton gooButton;
	ToolbarButton blenderButton;
	ToolbarButton effectsButton;
	ToolbarButton eraserButton;
	ToolbarButton eyeDropperButton;
	ToolbarButton textButton;
	ToolbarButton shapesButton;
	ToolbarButton gradientButton;
	ToolbarButton airBrushButton;
	ToolbarButton cutButton;
	ToolbarButton copyButton;
	ToolbarButton pasteButton;
	ToolbarButton undoButton;
	ToolbarButton addPageButton;
	
	/**
	 * Reloads the preference values into the dialog, shows it, and afterwards reruns
	 * checkLibraryPanel so the sticker card follows any change.
	 */
	public void showPreferences() {
		if(myPrefs == null) { 
			myPrefs = new PixiePrefs(this);
		}
		
		myPrefs.load();
		myPrefs.showDialog(this, "Preferences");	
		SimpleDocumentManager documentManager = getSimpleDocumentManager();
		for (int i=0; i<documentManager.getDocumentEditorCount(); i++) {
			DocumentEditor docEditor = documentManager.getDocumentEditor(i);
			PixiePreview preview = (PixiePreview)docEditor.get(KEY_PREVIEW, null);
		}
		checkLibraryPanel();
	}
	
	/** 
	 * Sets the card panel to show the library panel or not.  Makes sure to 
	 * do all of the component work on the EventQueue!
	 */
	private void checkLibraryPanel() {
		Runnable r = new Runnable() { public void run() {
			// When the library panel is one of the tabs, its isAvailable decides the card: the
			// tabs with stickers, or effectsPanel2 alone; otherwise the card is left as it is.
			int i = optionsTabs.indexOfComponent(libraryPanel);

			if (i >= 0) {
				boolean enable = libraryPanel.isAvailable();
				if (enable) {
					cards.show(cardPanel, "stickers");
				} else { 
					cards.show(cardPanel, "nostickers");
				}
			}
		} };

		// Runs at once on the event-dispatch thread and is queued from any other thread.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
	
	/**
	 * Large mode turns on menu icons, large toolbar icons and toolbar text, small mode turns all
	 * three off, and the choice is saved to "Pixie.largeButtons".
	 */
	public void setLargeButtons(boolean b) {
		if(!b) {
			actions.setUsingMenuIcons(false);
			horizontalToolbar.setLargeIcon(false);
			horizontalToolbar.setTextVisible(false);
		}else{
			actions.setUsingMenuIcons(true);
			horizontalToolbar.setLargeIcon(true);
			horizontalToolbar.setTextVisible(true);
		}
		PreferenceManager.roaming.setBoolean("Pixie.largeButtons", b);
	}
	
	/**
	 * The selected editor keeps its shape controls under "visual shape controls"; with no editor
	 * selected the result is null.
	 */
	public VisualShapeControls getVisualShapeControls() {
		DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
		if(docEditor != null) {
			VisualShapeControls vsc = (VisualShapeControls)docEditor.get("visual shape controls",
																		null);
			return vsc;
		}
		
		return null;
	}
	
	/**
	 * Top toolbar with file, show, share, edit and page commands. Its init reads the frame's
	 * actions, so the frame must build PixieActions first, and it stores the cut, copy, paste and
	 * undo buttons on the frame.
	 */
	static class HorizontalToolbar extends Toolbar {
		final PixieFrame pixieFrame;
		
		public HorizontalToolbar(PixieFrame frame) {
			pixieFrame = frame;
			setBackground(ImageBlender.LIGHT_BLUE);
			init();
		}
		
		public void init() {
			pixieFrame.cutButton = pixieFrame.actions.makeToolbarButton(pixieFrame.actions.cut, false, false);
			pixieFrame.copyButton = pixieFrame.actions.makeToolbarButton(pixieFrame.actions.copy, false, false);
			pixieFrame.pasteButton = pixieFrame.actions.makeToolbarButton(pixieFrame.actions.paste, false, false);
			pixieFrame.undoButton = pixieFrame.actions.makeToolbarButton(pixieFrame.actions.undo, false, false);

			add(pixieFrame.actions.makeToolbarButton(pixieFrame.actions.newImage,false,false));
			add(pixieFrame.actions.makeToolbarButton(pixieFrame.actions.openImage,false,false));
			add(pixieFrame.actions.makeToolbarButton(pixieFrame.actions.openTemplate,false,false));
			add(pixieFrame.actions.makeToolbarButton(pixieFrame.actions.saveImage,false,false));
			add(pixieFrame.actions.makeToolbarButton(pixieFrame.actions.print,false,false));
			add(pixieFrame.actions.makeToolbarButton(pixieFrame.actions.exportImage,false,false));
			addSeparator();
			
			// The show and share buttons are popups, each offering its two related actions.
			add(pixieFrame.actions.makeToolbarPopup(pixieFrame.actions.show, 
				new AbstractAction[] { pixieFrame.actions.showDefault, pixieFrame.actions.showSettings }, new boolean[] { true, true },false));
			add(pixieFrame.actions.makeToolbarPopup(pixieFrame.actions.share,
				new AbstractAction[] { pixieFrame.actions.shareCurrentlyOpened, pixieFrame.actions.shareFromFolder }, new boolean[] { true, true },false));
			
			addSeparator();
			
			add(pixieFrame.cutButton);
			add(pixieFrame.copyButton);
			add(pixieFrame.pasteButton);
			add(pixieFrame.undoButton);
			
			addSeparator();
		
			add(pixieFrame.actions.makeToolbarButton(pixieFrame.actions.revert,false,false));
			
			add(pixieFrame.actions.makeToolbarButton(pixieFrame.actions.clear,false,false));
		
			setFontSize(12.0f);
		}
		
		public void setEditingButtonsEnabled(boolean b) {
			pixieFrame.cutButton.setEnabled(b);
			pixieFrame.copyButton.setEnabled(b);
			pixieFrame.pasteButton.setEnabled(b);
			pixieFrame.undoButton.setEnabled(b);
			pixieFrame.addPageButton.setEnabled(b);
		}
		
	}
	
	/**
	 * Vertical tool palette; its tool buttons share a ButtonGroup so that one tool appears
	 * selected at a time, starting with the arrow. The eraser button has extra mouse handling for
	 * a double-click clear.
	 */
	static class VerticalToolbar extends Toolbar {
		ButtonGroup group;
		final PixieFrame pixieFrame;
		
		public VerticalToolbar(PixieFrame frame) {
			pixieFrame = frame;
			group = new ButtonGroup();
			setOrientation(SwingConstants.VERTICAL);

			setBackground(ImageBlender.LIGHT_BLUE);
			init();
		}
		
		public void init() {
			pixieFrame.arrowButton = pixieFrame.actions.makeToolbarButton(pixieFrame.actions.arrowTool, true, true);			
			pixieFrame.selectionButton = pixieFrame.actions.makeToolbarButton(pixieFrame.actions.selectionTool,true,true); 
			pixieFrame.textButton = pixieFrame.actions.makeToolbarButton(pixieFrame.actions.textTool,true,false);
			pixieFrame.lineButton = pixieFrame.actions.makeToolbarButton(pixieFrame.actions.lineTool,true,true);
			pixieFrame.brushButton = pixieFrame.actions.makeToolbarButton(pixieFrame.actions.brushTool,true,true);
			pixieFrame.shapeButton = pixieFrame.actions.makeToolbarButton(pixieFrame.actions.shapesTool,true,true);
			pixieFrame.floodButton = pixieFrame.actions.makeToolbarButton(pixieFrame.actions.floodTool,true,true);
            pixieFrame.gooButton = pixieFrame.actions.makeToolbarButton(pixieFrame.actions.gooTool, true, true);
			pixieFrame.blenderButton = pixieFrame.actions.makeToolbarButton(pixieFrame.actions.blenderTool, true, true);
			pixieFrame.eraserButton = pixieFrame.actions.makeToolbarButton(pixieFrame.actions.eraserTool, true, true);
			pixieFrame.eyeDropperButton = pixieFrame.actions.makeToolbarButton(pixieFrame.actions.eyedropperTool, true, true);

			add(pixieFrame.arrowButton);
			add(pixieFrame.selectionButton);
			addSeparator();
			add(pixieFrame.textButton);
			addSeparator();

			add(pixieFrame.brushButton);
			add(pixieFrame.eraserButton);
			add(pixieFrame.lineButton);
			add(pixieFrame.shapeButton);
			add(pixieFrame.floodButton);
			add(pixieFrame.blenderButton);
			add(pixieFrame.gooButton);
			addSeparator();
			add(pixieFrame.eyeDropperButton);
			

			// The arrow is selected first, matching the NO_MODE a new panel starts in.
			pixieFrame.arrowButton.setSelected(true);
	
			group.add(pixieFrame.arrowButton);
			group.add(pixieFrame.selectionButton);  
			group.add(pixieFrame.handButton);
			group.add(pixieFrame.magnifyButton);
			group.add(pixieFrame.lineButton);
			group.add(pixieFrame.brushButton);
			group.add(pixieFrame.floodButton);
			group.add(pixieFrame.cloneButton);
			group.add(pixieFrame.gooButton);
			group.add(pixieFrame.blenderButton);
			group.add(pixieFrame.shapeButton);
			group.add(pixieFrame.eraserButton);
			group.add(pixieFrame.eyeDropperButton);
		
			// Double-click events are let through to the eraser button so mouseClicked can see a
			// click count of 2.
			pixieFrame.eraserButton.setSuppressDoubleClickEvents(false);
			pixieFrame.eraserButton.addMouseListener(new MouseAdapter() {
				/**
				 * Pressing the eraser button selects it and turns on the eraser tool.
				 */
				public void mousePressed(MouseEvent e) {
					javax.swing.Action a = pixieFrame.actions.eraserTool;
					// The button is selected and the eraser action run on each press, so a double
					// click first arms the eraser and then offers to clear.
					pixieFrame.verticalToolbar.setSelected(a,true);	

					if(a != null) {
						a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
																			null));
					}
				}
				
				/**
				 * Double-clicking the eraser erases the whole painting layer, after a warning.
				 */
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() != 2 || pixieFrame.getVisualCanvasPanel() == null) return;
					int i = MessageDialog.showDialog(pixieFrame, "Warning", MessageDialog.WARNING_ICON,
						"Double-clicking the eraser tool will erase the entire painting layer.  Do you want to proceed?",
						null, new String[] {"Cancel", "OK"}, null, null, "doubleClickEraserWarning", true);
					// Only "OK" erases; "Cancel" or closing the warning keeps the painting.
					if (i != 1) return;
					// clearSelectedImage erases only the main painting layer, as one undoable
					// change.
					pixieFrame.clearSelectedImage();
				}
			});
			
			setFontSize(12.0f);
		}
		
		public void setEditingButtonsEnabled(boolean b) {
			// Disabling first selects the arrow button, which itself stays enabled, so no disabled
			// tool is left selected.
			if(!b) pixieFrame.arrowButton.setSelected(true);
			
			pixieFrame.selectionButton.setEnabled(b); 
			pixieFrame.textButton.setEnabled(b);
			pixieFrame.lineButton.setEnabled(b);
			pixieFrame.brushButton.setEnabled(b);
			pixieFrame.shapeButton.setEnabled(b);
			pixieFrame.floodButton.setEnabled(b);
			pixieFrame.gooButton.setEnabled(b);
			pixieFrame.blenderButton.setEnabled(b);
			pixieFrame.eraserButton.setEnabled(b);
			pixieFrame.eyeDropperButton.setEnabled(b);
		}
	}
	
	/**
	 * Modal chooser listing activity files from the frame's template folder, with a rendered
	 * preview of the selected file; Open loads the file as a new document and Browse adds an
	 * outside file to the list.
	 */
	static class TemplateChooserDialog extends JDialog {
		FilePanel filePanel;
		JButton ok;
		JButton cancel;
		JButton browse;
		File lastFile, browsedFile, currentFile;
		JIdler idler; 
		JPanel preview;
		final PixieFrame pixieFrame;
		
		/**
		 * The preview area is reset to 200x150 and the dialog packed and centered before each
		 * showing, since the same dialog is reused.
		 */
		public void show() {
			Dimension d = new Dimension(200,150);
			preview.setPreferredSize(d);
			preview.setSize(d);
			pack();
			WindowManager.centerWindow(this);
			super.show();	
		}
		
		public TemplateChooserDialog(PixieFrame frame) {
			super(frame.frame, "Choose Activity", true);
			pixieFrame = frame;
			ok = new JButton("Open");
			cancel = new JButton("Cancel");
			browse = new JButton("Browse...");
			idler = new JIdler();
			// Each repaint reads the selected file again and draws its first page scaled by the
			// height ratio: a 150-pixel-high area and a 600-pixel-high page give 0.25, so an
			// 800-pixel-wide page is drawn 200 pixels wide. A read failure is logged with the
			// file's path.
			preview = new JPanel() {
				public void paintComponent(Graphics g) {
					if (g == null || currentFile == null) return;
					
					try {
						VisualCanvasGroup vcg = VisualCanvasGroup.newVisualCanvasGroup(currentFile, null);
						VisualCanvas vc = vcg.getCanvas(0);
						Rectangle2D.Double rd = new Rectangle2D.Double(0, 0, getWidth(), getHeight());
						double factor = rd.getHeight() / vc.getHeight();
					
						Image image = vc.paint(factor, factor, 
										ImageUtilities.TYPE_INT_ARGB_PRE, this, true);
						g.setColor(Color.white);
						g.fillRect(0,0,getWidth(), getHeight());
						g.drawImage(image, 0, 0, null);
					} catch (Exception e) {
						ErrorManager.println(e);
						System.err.println("Error loading file: "+currentFile.getAbsolutePath());
					}
				}
			};
			
			
			FilenameFilter filter =  Tech4Learning.getPixieFileFilter();
			filePanel = new FilePanel(frame.templateFolder,false, filter);
			filePanel.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged (ListSelectionEvent e) {
					Object obj = filePanel.getSelectedValue();
					if (obj instanceof File) {
						File file = (File)obj;
						// Selecting the file already previewed, by equal path or by the same
						// object, does nothing, so the preview is not read again.
						if (currentFile != null && file.getAbsolutePath().equals(currentFile.getAbsolutePath())) return;
						if (file == currentFile) return;
						currentFile = (File)obj;
						idler.indeterminate(true);
						preview.repaint();
						idler.indeterminate(false);
						ok.setEnabled(true);
					} else {
						ok.setEnabled(false);
					}
				} 
			});
			setResizable(false);
			ok.setEnabled(false);
	
			preview.setOpaque(false);
			
			//something to nicely wrap the preview...
			JPanel shell = new JPanel();
			shell.setBorder(new RoundedBorder());
			shell.add(preview);


			filePanel.setPreferredSize(new Dimension(200,350));
			JPanel buttons = new JPanel(new GridBagLayout());
			JPanel rightPanel = new JPanel(new GridBagLayout());
									
			// Content pane: the file list on the left over two rows, the preview column on the
			// right, and the buttons under both, anchored to the lower right.
			GridBagConstraints c = new GridBagConstraints();
			
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.gridheight = 2;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(5,5,5,5);
			getContentPane().setLayout(new GridBagLayout());
			getContentPane().add(filePanel, c);
			c.gridx++;
			c.fill = GridBagConstraints.NONE;
			c.weighty = 1.0;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.CENTER;
			getContentPane().add(rightPanel, c);
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = 2;
			c.anchor = GridBagConstraints.SOUTHEAST;
			c.fill = GridBagConstraints.NONE;
			c.weighty = 0.0;
			getContentPane().add(buttons, c);
			
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 0.0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			rightPanel.add(new JLabel("Preview:"), c);
			c.anchor = GridBagConstraints.EAST;
			rightPanel.add(idler, c);
			c.gridy ++;
			c.weighty = 1.0;
			rightPanel.add(shell, c);
			c.gridy ++;
			c.weighty = 0.0;
			c.anchor = GridBagConstraints.CENTER;
			rightPanel.add(browse, c);
			
			
			
			c.gridx = 0;
			c.gridy = 0;
			c.anchor = GridBagConstraints.EAST;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.gridwidth = 2;
			c.gridy ++;
			
			c.gridwidth = 1;
			buttons.add(cancel, c);	
			c.gridx++;
			buttons.add(ok, c);	
			
			
			pack();
			WindowManager.centerWindow(this);
			
		
			// An action from the file list, such as a double click, acts as pressing Open.
			filePanel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ok.doClick();
				}
			});
			// This second selection listener keeps Open enabled exactly while an item is selected;
			// it runs alongside the preview listener above.
			filePanel.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					if (filePanel.getSelectedValue() == null) {
						ok.setEnabled(false);
					} else {
						ok.setEnabled(true);
					}
				}
			});
			
			ok.setDefaultCapable(true);
			getRootPane().setDefaultButton(ok);
			cancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});
			// The chosen file is added to the list and selected, which updates the preview through
			// the selection listener.
			browse.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					File file = MiscIO.openFileDialog(null, 
						pixieFrame, filePanel.getFilter(), MiscIO.openDialogTitle);
					if (file == null) return;
					filePanel.addFile(file, false);
					filePanel.setSelectedValue(file, true);
				} 
			});
			// The dialog is hidden before loading; load with false applies the open-document
			// limit.
			ok.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object obj = filePanel.getSelectedValue();
					if (obj == null) return;
					setVisible(false);
					File file = (File)obj;
					try {
						pixieFrame.load(file, false);
					} catch (Exception exception) {
						//forget a file that cannot be loaded
						filePanel.removeFile(file);
					}
				}
			});
		}
	}
	
	/**
	 * On macOS the file list goes to this fixed path in the user's application folder instead of a
	 * temporary file.
	 */
	static final String OSX_LAUNCH_FILELIST = Tech4Learning.getUserApplicationFolder(Pixie.APPLICATION_NAME)+File.separator+"sharefilelist.txt";

	/**
	 * Carries the mode chosen in launchShare to the thread running launchShareRunnable.
	 */
	boolean currentFiles = false;
    public void launchShare(boolean currentFiles) {
        this.currentFiles = currentFiles;
        
        Thread t = new Thread(launchShareRunnable);
        t.start();
    }
        
	/**
	 * Runs on its own thread: finds the sharing application, builds the list of files (all open
	 * documents, saved first if needed, or the supported images from a chosen folder), writes
	 * their absolute paths one per line to a list file and launches the application with it. A
	 * UserCancelledException thrown here ends the thread.
	 */
	Runnable launchShareRunnable = new Runnable() { public void run() {

		String sap = null;
		try {
			 sap = getShareApplicationPath();
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		// When the path lookup fails, its exception has already been printed and nothing is
		// launched.
		if (sap == null) return;
       
		File[] filelist = null;
		if (currentFiles) {
			DocumentManager docManager = getDocumentManager();
			int docs = docManager.getDocumentEditorCount();
			boolean needtosave = false;
			for (int i=0; i<docs; i++) {
				FileDocumentEditor de = (FileDocumentEditor)docManager.getDocumentEditor(i);
				File saved = de.getSavedFile();
				// A single dirty or never-saved document is enough to ask once for all of them; an
				// answer other than 1 cancels the share.
				if (de.isDirty() || saved == null) {
				    needtosave = true;
				    break;
				}
			}
			
			if (needtosave) {
				int res = MessageDialog.showQuestionDialog(PixieFrame.this, "Save all opened documents and proceed?", MessageDialog.OK_CANCEL_OPTION);
				if (res != 1) throw new UserCancelledException();
			}

			try { Thread.sleep(50); } catch (InterruptedException e) { Thread.yield(); }

			Vector v = new Vector();
			// Each document is selected before it is saved, because
			// PixieFileDocumentEditor.saveFile takes the canvas from the frame's getCanvas, which
			// follows the selected document.
			for (int i=0; i<docs; i++) {
				FileDocumentEditor de = (FileDocumentEditor)docManager.getDocumentEditor(i);
				docManager.setSelectedDocumentEditor(de);
				File saved = de.getSavedFile();
				if (de.isDirty() || saved == null) {
				    de.save();
				}
				// A document still without a saved file, for example after its save dialog was
				// cancelled, abandons the whole share.
				saved = de.getSavedFile();
				if (saved != null) {
					v.add(saved);
				} else {
					throw new UserCancelledException();
				}
				try { Thread.sleep(50); } catch (InterruptedException e) { Thread.yield(); }
			}
			filelist = (File[])v.toArray(new File[v.size()]);
		} else {
			//open dialog
			File file = MiscIO.openFolderDialog(null, PixieFrame.this, null);
            if (file == null) throw new UserCancelledException();
 
            // A chosen folder is listed without descending into subfolders, while a chosen plain
            // file stands alone; either way only files passing the graphic-image filter are kept.
            if (file.isDirectory()) {
                filelist = file.listFiles();
            } else {
                filelist = new File[] { file };
            }
		    
			Vector usableFiles = new Vector();
			FilenameFilter imageFilter = Tech4Learning.getGraphicImageFileFilter();
            for (int i=0; i<filelist.length; i++) {
                if (filelist[i] != null && !filelist[i].isDirectory() && imageFilter.accept(filelist[i], filelist[i].getName()))
					usableFiles.add(filelist[i]);
			}

            filelist = (File[])usableFiles.toArray(new File[usableFiles.size()]);
		}
		
		if (filelist == null || filelist.length == 0) {
			MessageDialog.showMessageDialog(PixieFrame.this, Pixie.strings.get("Share.NoSupportedFiles"));
			return;
		}

        File temp = null;
		try {
            // On macOS the fixed list file is deleted and recreated; elsewhere a temporary file
            // with prefix "files" and suffix ".list" is made.
            if (OSTricks.usingMac) {
                temp = new File(OSX_LAUNCH_FILELIST);
                if (temp.exists()) temp.delete();
                temp.createNewFile();
            } else {
                temp = File.createTempFile("files",".list");
            }
		    // One absolute path per line, each also echoed to stdout; a failure while writing is
		    // ignored.
		    FileOutputStream fout = new FileOutputStream(temp);
		    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fout));
		    for (int i=0; i<filelist.length; i++) {
		    	out.write(filelist[i].getAbsolutePath());
                out.newLine();
                System.out.println(filelist[i].getAbsolutePath());
            }
		    out.close();
			fout.close();
		} catch (Exception e) {
		}
		
		if (temp == null) {
			throw new RuntimeException("Something went wrong.");
		}
        String[] cmdline = new String[0];

        boolean usingShare = PreferenceManager.roaming.getString("share.application", "share.application.share").equals("share.application.share");
        // On OS X 10.2 the executable inside the application bundle is run directly; on other
        // macOS versions the bundle is opened with "open -a"; elsewhere one quoted string holding
        // the application path and the list file path is built.
        if (OSTricks.usingOSX102) {
			String tline = sap;
            usingShare = PreferenceManager.roaming.getString("share.application", "share.application.share").equals("share.application.share");
            if (usingShare) {
                tline += "/Contents/MacOS/Share";
            } else {
                tline += "/Contents/MacOS/WebBlender";
            }
			cmdline = new String[] { tline };
        } else {
            if (OSTricks.usingMac) {
				cmdline = new String[] { "open", "-a", sap };
            } else {
            	cmdline = new String[] { '\"'+sap+"\" \""+temp.getAbsolutePath()+'\"' };
            }
            usingShare = PreferenceManager.roaming.getString("share.application", "share.application.share").equals("share.application.share");
        }
        
		// Get everything ready and launch...
		try {
			// On Windows the process is started through WinJNI with the list file as its argument
			// and is not waited for; elsewhere the command runs and this thread waits for it to
			// exit.
			if (OSTricks.usingWindows) {
				WinJNI.launchProcess(new File(sap), temp.getAbsolutePath());
			} else {
	            Process p = Runtime.getRuntime().exec(cmdline);
	            InputStream in = p.getInputStream();
	
	            int i = p.waitFor();
	            // A nonzero exit logs the command and the process output, then shows an error
	            // naming the application selected by the "share.application" preference.
	            if (i != 0) {
	                //an error occurred!
	                String s = new String(MiscIO.readInputStream(in, null, -1));
	                String s2 = "[";
	                for (int j=0; j<cmdline.length; j++) {
	                    s2 += "\""+cmdline[j]+"\", ";
	                }
	                // Drops the trailing ", " so the logged command reads like ["open", "-a",
	                // "/path"].
	                if (cmdline.length > 0) s2 = s2.substring(0, s2.length() - 2);
	                s2 += "]";
	                System.err.println("After calling "+s2+" the following output from the terminal was received:\n"+s+"\n<end of terminal output>");
	                if (usingShare)
	                    MessageDialog.showErrorDialog(PixieFrame.this, "An error occurred while launching Share.");
	                else
	                    MessageDialog.showErrorDialog(PixieFrame.this, "An error occurred while launching WebBlender.");
	                return;
	            }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}};
	
	/**
	 * b is true when "share.application" is unset or holds the webblender value, and picks which
	 * application to look for first; when neither is found an UnsupportedFileException names the
	 * application sought.
	 */
	public String getShareApplicationPath() throws Exception{
		boolean b = PreferenceManager.roaming.getString("share.application", "share.application.webblender").equals("share.application.webblender");
		String path = getShareApplicationPath(b);
		if (path == null) {
			String app = "Share";
			if(b) app = "WebBlender";
			String msg = "Unable to launch "+app+". Make sure that "+app+" is properly installed.";
			throw new UnsupportedFileException(msg); 
		}
		return path;
	}
	/**
	 * On macOS the path is a fixed bundle under /Applications; on Windows it is the install
	 * location from the registry, with the executable name appended when missing; any other system
	 * throws. A path that exists and is readable is returned and also updates the preference: the
	 * share value is stored whenever the share application is found, the webblender value only
	 * when the preference is unset. A failed lookup with usingWebBlender true is retried once with
	 * false.
	 */
	public static String getShareApplicationPath(boolean usingWebBlender) {
		String ret = null;
		boolean supportedOS = false;
        if (OSTricks.usingMac) {
			supportedOS = true;
			if (usingWebBlender) {
        		ret = "/Applications/WebBlender/WebBlender.app";
 	        } else {
				ret = "/Applications/WebBlender Share/WebBlender Share.app";            
        	}
		} else if (OSTricks.usingWindows) {
			supportedOS = true;
			if (usingWebBlender) {
				ret = Registry.getAppValue("WebBlender", -1, 
						Registry.VALUE_INSTALL_LOC);
				if (ret != null && !ret.endsWith("WebBlender.exe")) {
					ret = ret+"\\WebBlender.exe";
				}
			} else {
				ret = Registry.getAppValue("WebBlender Share", -1, 
						Registry.VALUE_INSTALL_LOC);
				if (ret != null && !ret.endsWith("WebBlender Share.exe")) {
					ret = ret+"\\WebBlender Share.exe";
				}
			}
		}
        if (!supportedOS) throw new RuntimeException("Unsupported Operating System");
           
		if (ret != null) {
			File f = new File(ret);
			if (f.exists() && f.canRead()) {
				String sv = PreferenceManager.roaming.getString("share.application", null);
				if (usingWebBlender) {
					if (sv == null) {
						PreferenceManager.roaming.setString("share.application", "share.application.webblender");
					}
				} else {
					PreferenceManager.roaming.setString("share.application", "share.application.share");
				}
				return ret; 
			}
		}
		if (usingWebBlender) { 
			return getShareApplicationPath(false);
		}
		return null;
	}
    
    /**
     * Erases every pixel of the main painting layer to transparent as one ChangeImageAction,
     * leaving the background and other objects in place; the action is created before the pixels
     * are cleared, and a LockedException from it or from perform is ignored.
     */
    final void clearSelectedImage() {
    	VisualCanvas canvas = getCanvas();
		VisualImage vi = Pixie.getMainImage(canvas);
        DocumentEditor docEditor = getDocumentEditor();

        // Clear the current image, but do not clear the background image.
        try {        
            ChangeImageAction action = new ChangeImageAction(docEditor, vi, null);
            BufferedImage bi = vi.getBufferedImage();

                Graphics2D g = bi.createGraphics();
                g.setComposite(AlphaComposite.Clear);
                g.fillRect(0,0,vi.getWidth(), vi.getHeight());
                g.dispose();
        
            vi.changeBufferedImage(bi);
            docEditor.getActionManager().perform(action);
        } catch (LockedException le) {}
    }
    
	/**
	 * A selection containing the main or background layer deletes nothing; otherwise the inherited
	 * delete runs.
	 */
	public void deleteSelection(boolean fromKey) {
		Object[] obj = getDocumentEditor().getSelectionModel().getSelection();
		for (int i=0; i<obj.length; i++) {
			if (Pixie.isMainImage(obj[i]) || Pixie.isBackgroundImage(obj[i])) return;
		}
		super.deleteSelection(fromKey);
	}

	/**
	 * Resets the page in one CombinedAction: removes the background and every unlocked object
	 * other than the main image, clears the main image to transparent, removes an ImageSelection
	 * on the main image and clears the page sound. With nothing to remove, only the image change
	 * and the sound removal are performed.
	 */
	public void clearImage() {
		stopSounds();
   	
		VisualCanvas canvas = getCanvas();
        VisualComponent bg = Pixie.getBackgroundImage(canvas);
		VisualImage vi = Pixie.getMainImage(canvas);
		ImageSelection is = null;
		VisualComponent[] c;
		
		Vector vector = new Vector();
		if (bg != null) vector.add(bg);
		for (int i=0; i<canvas.getChildCount(); i++) {
			// Locked objects stay, but the background is added before this loop whether or not it
			// is locked, and the loop skips it so it is not listed twice.
			if (!canvas.getChildAt(i).equals(vi) && !canvas.getChildAt(i).equals(bg) && !((VisualComponent)canvas.getChildAt(i)).isLocked()) {
				vector.add(canvas.getChildAt(i));
			}
		}
		
		// An ImageSelection is looked for only as the main image's first child.
		if ((vi.getChildCount() > 0) && (vi.getChildAt(0) instanceof ImageSelection)) {
			is = (ImageSelection)vi.getChildAt(0);
		}
		
        c = null;
		if (vector.size() > 0) {
			c = (VisualComponent[])vector.toArray(new VisualComponent[vector.size()]);
		}

        DocumentEditor docEditor = getDocumentEditor();
		if (c != null) 
        // Also remove the other unlocked objects.
        {
			try {
                RemoveAction removeAction = new RemoveAction(docEditor, c);
                ChangeImageAction changeImageAction = new ChangeImageAction(docEditor, vi, null);
                BufferedImage bi = vi.getBufferedImage();
    
                    Graphics2D g = bi.createGraphics();
                    g.setComposite(AlphaComposite.Clear);
                    g.fillRect(0,0,vi.getWidth(), vi.getHeight());
                    g.dispose();

                vi.changeBufferedImage(bi);
                CombinedAction action;
				if (is == null) {
                    action = new CombinedAction(removeAction,
                                                changeImageAction);
				} else {
                    RemoveAction removeAction2 = new RemoveAction(docEditor, new Object[] {is});
                    // The ImageSelection removal is placed first in the combined action, before
                    // the other removals and the image change.
                    action = new CombinedAction(removeAction2, removeAction, changeImageAction);
				}

				// also remove the canvas sound
				Object obj = canvas.getValue(AudioUtilities.KEY_AUDIO);
				if(obj != null) {
					SetAudio setAudioAction = new SetAudio(docEditor, 
										new Object[] {canvas}, null, null);
					action = new CombinedAction(action, setAudioAction);
				}
                docEditor.getActionManager().perform(action);
			} catch (LockedException le) {}
        }
        else
        {
            try {        
                Action action = new ChangeImageAction(docEditor, vi, null);
                BufferedImage bi = vi.getBufferedImage();
    
                    Graphics2D g = bi.createGraphics();
                    g.setComposite(AlphaComposite.Clear);
                    g.fillRect(0,0,vi.getWidth(), vi.getHeight());
                    g.dispose();

				vi.changeBufferedImage(bi);
				
					// also remove the canvas sound
					Object obj = canvas.getValue(AudioUtilities.KEY_AUDIO);
					if(obj != null) {
						SetAudio setAudioAction = new SetAudio(docEditor, 
							new Object[] {canvas}, null, null);
						action = new CombinedAction(action, setAudioAction);
					}
						
                docEditor.getActionManager().perform(action);
            } catch (LockedException le) {}
        }
    }

    /**
     * Only the clipart library starts enabled.
     */
    public boolean getMediaLibraryDefaultState(String key){
    	if(key == LibraryPanel.KEY_CLIPART){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * The library keys in display order: documents, pictures, buttons, clipart, photos.
     */
    public String[] getMediaLibraryKeys() {
        Vector v = new Vector();
        v.add(LibraryPanel.KEY_MYDOCUMENTS);
        v.add(LibraryPanel.KEY_MYPICTURES);
        v.add(LibraryPanel.KEY_BUTTONS);
        v.add(LibraryPanel.KEY_CLIPART);
        v.add(LibraryPanel.KEY_PHOTOS);
        
        return (String[])v.toArray(new String[v.size()]);
    }

}
