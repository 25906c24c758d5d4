package com.t4l.doc.swing;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.Paintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.Print;
import com.t4l.print.PrintPageDialog;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An application frame with several documents open at once, each in its own tab, up to a
 * document limit. Opening a file its subclass turns into a document (loadDocument); this class
 * finds, parses, saves, closes and prints them, and keeps the tabs, title and menus in step.
 */
public abstract class MDIApplicationFrame extends ApplicationFrame {

	/** How many documents may be open at once. */
	public static final int DEFAULT_DOCUMENT_LIMIT = 10;

	SimpleDocumentManager docManager;
	JTabbedPane tabs = new JTabbedPane();
	CardLayout cards = new CardLayout();
	JPanel tabbedDocumentPanel = new JPanel(cards);
	/** The documents of the tabs, in tab order. */
	Vector tabEditors = new Vector();
	/**
	 * Set while documentsChanged edits the tabs, so the tab listener does not feed those changes
	 * back to the manager as selections.
	 */
	boolean adjustingTabs = false;
	DocumentEditor lastSelected = null;
	boolean rulersVisible = false;

	public MDIApplicationFrame(String title) {
		super(title);
		docManager = new SimpleDocumentManager(this, DEFAULT_DOCUMENT_LIMIT);
		tabbedDocumentPanel.add(new JPanel(), "empty");
		tabbedDocumentPanel.add(tabs, "tabs");
		cards.show(tabbedDocumentPanel, "empty");
		tabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjustingTabs)
					return;
				int i = tabs.getSelectedIndex();
				if (i >= 0 && i < tabEditors.size())
					docManager.setSelectedDocumentEditor((DocumentEditor) tabEditors.get(i));
			}
		});
		docManager.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				documentsChanged();
			}
		});
		docManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshLater();
			}
		});
		getSelectionModelDelegate().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				refreshLater();
			}
		});
	}

	public DocumentManager getDocumentManager() {
		return docManager;
	}

	public SimpleDocumentManager getSimpleDocumentManager() {
		return docManager;
	}

	/** The panel that shows the open documents as tabs. */
	public JPanel getTabbedDocumentPanel() {
		return tabbedDocumentPanel;
	}

	/** Title and menus follow the documents' changes; actions may end off the event thread. */
	private void refreshLater() {
		Runnable r = new Runnable() {
			public void run() {
				updateFrameTitle();
				updateMenus();
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/** Brings the tabs in line with the open documents and the selected one. */
	void documentsChanged() {
		adjustingTabs = true;
		try {
			// Runs backwards so removing a tab does not shift indexes still to be checked. tabs
			// and tabEditors stay parallel, with index i in each meaning the same document.
			for (int i = tabEditors.size() - 1; i >= 0; i--) {
				// Matches by identity, not equals().
				if (indexOf(tabEditors.get(i)) == -1) {
					tabs.removeTabAt(i);
					tabEditors.remove(i);
				}
			}
			for (int i = 0; i < docManager.getDocumentEditorCount(); i++) {
				DocumentEditor d = docManager.getDocumentEditor(i);
				if (tabEditors.contains(d))
					continue;
				Component c = null;
				if (d instanceof VisualDocumentEditor) {
					VisualCanvasPanel vcp = ((VisualDocumentEditor) d).getVisualCanvasPanel();
					if (vcp != null) {
						vcp.setRulersVisible(rulersVisible);
						c = vcp;
					}
				}
				// A document without a panel still gets a tab, so tab indexes stay aligned with
				// tabEditors.
				if (c == null)
					c = new JPanel();
				tabs.addTab(d.getName(), c);
				tabEditors.add(d);
				// The contains check above makes this run once per document.
				getSelectionModelDelegate().addSelectionModel(d.getSelectionModel());
			}
			// Names may have changed since the tabs were made, e.g. after a save under a new name.
			for (int i = 0; i < tabEditors.size(); i++) {
				tabs.setTitleAt(i, ((DocumentEditor) tabEditors.get(i)).getName());
			}
			int selected = tabEditors.indexOf(docManager.getSelectedDocumentEditor());
			if (selected != -1 && tabs.getSelectedIndex() != selected)
				tabs.setSelectedIndex(selected);
			cards.show(tabbedDocumentPanel, tabEditors.size() == 0 ? "empty" : "tabs");
		} finally {
			adjustingTabs = false;
		}
		// Runs after adjustingTabs is cleared. Selection listeners are told only when a different
		// document is now selected.
		DocumentEditor d = docManager.getSelectedDocumentEditor();
		if (d != lastSelected) {
			lastSelected = d;
			getSelectionModelDelegate().fireListeners();
		}
		refreshLater();
	}

	private int indexOf(Object docEditor) {
		for (int i = 0; i < docManager.getDocumentEditorCount(); i++) {
			if (docManager.getDocumentEditor(i) == docEditor)
				return i;
		}
		return -1;
	}

	public void updateFrameTitle() {
		super.updateFrameTitle();
		int i = tabEditors.indexOf(getDocumentEditor());
		if (i != -1)
			tabs.setTitleAt(i, getDocumentEditor().getName());
	}

	/** A document's panel now shows this page: that document is selected and the title follows. */
	public void setSelectedCanvas(VisualCanvas canvas) {
		for (int i = 0; i < docManager.getDocumentEditorCount(); i++) {
			DocumentEditor d = docManager.getDocumentEditor(i);
			if (d instanceof VisualDocumentEditor && ((VisualDocumentEditor) d).getVisualCanvasPanel() != null
					&& ((VisualDocumentEditor) d).getVisualCanvasPanel().getCanvas() == canvas) {
				docManager.setSelectedDocumentEditor(d);
				break;
			}
		}
		updateFrameTitle();
	}

	public boolean areRulersVisible() {
		return rulersVisible;
	}

	/** Shows or hides the rulers of every open document. */
	public void setRulersVisible(boolean b) {
		rulersVisible = b;
		for (int i = 0; i < docManager.getDocumentEditorCount(); i++) {
			DocumentEditor d = docManager.getDocumentEditor(i);
			if (d instanceof VisualDocumentEditor && ((VisualDocumentEditor) d).getVisualCanvasPanel() != null)
				((VisualDocumentEditor) d).getVisualCanvasPanel().setRulersVisible(b);
		}
	}

	/**
	 * Makes a document of what parse() read from a file, or, when reverting, puts it into the
	 * selected document. creator names the program that wrote the file.
	 */
	public abstract void loadDocument(Object obj, File file, boolean resultOfRevert, String creator);

	/** Whether a file that was opened goes on the recent documents menu. */
	public boolean isFileAddedToRecentDocuments(Object obj, File file) {
		return true;
	}

	/** Asks for a file and opens it; throws UserCancelledException if none is chosen. */
	public void open() {
		// The limit is checked before the file dialog, so the user is never asked for a file that
		// could not be opened.
		if (docManager.getDocumentEditorCount() >= docManager.getDocumentLimit()) {
			docManager.documentLimitExceeded();
			return;
		}
		File file = MiscIO.openFileDialog(null, this, Tech4Learning.getGraphicImageFileFilter(), Tech4Learning.getSupportedFilesText());
		// openDocument swallows this exception; a direct caller of open() must handle it.
		if (file == null)
			throw new UserCancelledException();
		open(file);
	}

	public void open(File file) {
		load(file, false);
	}

	/** Opens a file; a file that cannot be read is reported, not thrown. */
	public void openDocument(File file) {
		try {
			open(file);
		} catch (UserCancelledException e) {
		} catch (RuntimeException e) {
			ErrorManager.println(e);
		}
	}

	/** The open document saved as this file, or null. */
	private DocumentEditor findDocumentEditor(File file) {
		for (int i = 0; i < docManager.getDocumentEditorCount(); i++) {
			DocumentEditor d = docManager.getDocumentEditor(i);
			if (d instanceof FileDocumentEditor) {
				File f = ((FileDocumentEditor) d).getSavedFile();
				// Compares absolute path strings, so two File objects with the same path find the
				// same document.
				if (f != null && f.getAbsolutePath().equals(file.getAbsolutePath()))
					return d;
			}
		}
		return null;
	}

	/**
	 * Reads a file into a document. A file already open is only selected, unless reverting. A
	 * file that cannot be read is reported to the user and a RuntimeException is thrown.
	 */
	public void load(File f, boolean isReverting) {
		// When reverting, the open document is read again instead of just being selected.
		if (!isReverting) {
			DocumentEditor open = findDocumentEditor(f);
			if (open != null) {
				docManager.setSelectedDocumentEditor(open);
				return;
			}
		}
		VectorSelectableNode obj;
		try {
			obj = parse(f, null, isReverting);
		} catch (UserCancelledException e) {
			// Cancelling passes through unreported. Every other failure is logged and shown, then
			// rethrown with only its message.
			throw e;
		} catch (Exception e) {
			ErrorManager.println(e);
			MessageDialog.showErrorDialog(this, strings.get("MDIApplicationFrame.OpenError", f.getName()));
			throw new RuntimeException(e.getMessage());
		}
		// Used when the file stores no creator string.
		String creator = "Unknown";
		if (obj.getValue("creator") instanceof String)
			creator = (String) obj.getValue("creator");
		loadDocument(obj, f, isReverting, creator);
		if (!isReverting && isFileAddedToRecentDocuments(obj, f))
			RecentDocumentMenu.documentOpened(f, System.currentTimeMillis());
	}

	/** Reads a document file as its pages, and any other file as the first object made of it. */
	public VectorSelectableNode parse(File file, FeedbackMonitor monitor, boolean revert) throws Exception {
		String name = file.getName();
		File dir = file.getParentFile();
		if (Tech4Learning.getPixieFileFilter().accept(dir, name) || Tech4Learning.getIBFileFilter().accept(dir, name)
				|| Tech4Learning.getTwistFileFilter().accept(dir, name)) {
			return VisualCanvasGroup.newVisualCanvasGroup(file, monitor, !revert);
		}
		VisualMember[] m = VisualMember.createVisualMember(file, monitor);
		// Only the first member made from the file is used.
		return m[0];
	}

	/** Closes the selected document, offering to save its changes first. */
	public void close() {
		DocumentEditor d = getDocumentEditor();
		if (d != null)
			WindowManager.tryToClose(d, true);
	}

	private static boolean isTemplateSuffix(String ext) {
		return ext.equalsIgnoreCase(Tech4Learning.PIXIE_TEMPLATE) || ext.equalsIgnoreCase(Tech4Learning.IMAGEBLENDER_TEMPLATE)
				|| ext.equalsIgnoreCase(Tech4Learning.TWIST_TEMPLATE) || ext.equalsIgnoreCase(Tech4Learning.WEBBLENDER_TEMPLATE);
	}

	/**
	 * Saves a document to its file. A document whose file is of another kind than ext (e.g. an
	 * opened picture) is saved as a new file instead.
	 */
	public boolean saveDocument(DocumentEditor d, String ext) {
		if (d instanceof FileDocumentEditor) {
			File saved = ((FileDocumentEditor) d).getSavedFile();
			// An opened file of another kind is not overwritten in this format; the user picks a
			// new file.
			if (saved != null && !MiscIO.getSuffix(saved).equalsIgnoreCase(ext))
				return saveDocumentAs(d, ext);
		}
		try {
			return d != null && d.save();
		} catch (UserCancelledException e) {
			return false;
		} catch (Exception e) {
			ErrorManager.println(e);
			return false;
		}
	}

	/**
	 * Saves a document under a new file the user chooses. A template (e.g. a .pxt) is written
	 * with a large preview and does not become the document's file. If no new file is chosen
	 * the document keeps its old one.
	 */
	public boolean saveDocumentAs(DocumentEditor d, String ext) {
		// Other editors cannot pick a file, so they save in place. saveDocument only turns to
		// saveDocumentAs for a FileDocumentEditor, so the two calls cannot loop.
		if (!(d instanceof FileDocumentEditor))
			return saveDocument(d, ext);
		FileDocumentEditor f = (FileDocumentEditor) d;
		File prevSavedFile = f.getSavedFile();
		boolean template = isTemplateSuffix(ext);
		VisualCanvas canvas = getCanvas();
		boolean ok = false;
		// Clearing the file makes save() ask for a new one. It is restored below if the save set
		// none, e.g. on cancel.
		f.setSavedFile(null);
		try {
			if (template) {
				f.setTemplate(true);
				if (canvas != null)
					canvas.setTransientValue("export.large.preview", Boolean.TRUE);
				ok = f.saveFile(ext);
			} else {
				ok = f.save();
			}
		} catch (UserCancelledException e) {
		} catch (Exception e) {
			ErrorManager.println(e);
		} finally {
			if (template)
				f.setTemplate(false);
			if (template && canvas != null)
				canvas.setTransientValue("export.large.preview", null);
		}
		if (f.getSavedFile() == null)
			f.setSavedFile(prevSavedFile);
		return ok;
	}

	/** The page formats the printing preferences keep: orientation and margins. */
	public void pageSetup() {
		PrinterJob job = PrinterJob.getPrinterJob();
		PageFormat format = job.defaultPage();
		PreferenceManager prefs = PreferenceManager.roaming;
		// Landscape is used when no orientation is stored.
		format.setOrientation(prefs.getInt(Print.ORIENTATION, PageFormat.LANDSCAPE));
		PageFormat chosen = job.pageDialog(format);
		// pageDialog returns the same object when the user cancels, so nothing is stored.
		if (chosen == format)
			return;
		Paper paper = chosen.getPaper();
		prefs.setInt(Print.ORIENTATION, chosen.getOrientation());
		prefs.setFloat(Print.MARGIN_LEFT, (float) paper.getImageableX());
		prefs.setFloat(Print.MARGIN_TOP, (float) paper.getImageableY());
		// The right margin is the paper width minus the imageable width and the left margin.
		// Example: 612 wide, x 72 and width 468 gives 72.
		prefs.setFloat(Print.MARGIN_RIGHT, (float) (paper.getWidth() - paper.getImageableWidth() - paper.getImageableX()));
		prefs.setFloat(Print.MARGIN_BOTTOM, (float) (paper.getHeight() - paper.getImageableHeight() - paper.getImageableY()));
	}

	/** Prints the selected page. */
	public void print() {
		VisualCanvas c = getCanvas();
		if (c == null)
			return;
		new PrintPageDialog(this, new Paintable[] { c }, true).setVisible(true);
	}

	/** Prints the pages of every open document. */
	public void printAll() {
		Vector v = new Vector();
		for (int i = 0; i < docManager.getDocumentEditorCount(); i++) {
			DocumentEditor d = docManager.getDocumentEditor(i);
			if (d instanceof VisualDocumentEditor && ((VisualDocumentEditor) d).getVisualCanvasPanel() != null)
				v.add(((VisualDocumentEditor) d).getVisualCanvasPanel().getCanvas());
		}
		// With no page to print, no dialog is shown.
		if (v.size() == 0)
			return;
		new PrintPageDialog(this, (Paintable[]) v.toArray(new Paintable[v.size()]), false).setVisible(true);
	}
}
