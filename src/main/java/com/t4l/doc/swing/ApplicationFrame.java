package com.t4l.doc.swing;

import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.Repaintable;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.HasDocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.image.ImageToolkit;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.tree.DefaultTreeModel;

/**
 * The main window of a program that edits visual documents. It reaches the selected document
 * through its DocumentManager; its selection model follows whichever document is selected.
 */
public abstract class ApplicationFrame extends JFrame implements HasDocumentManager {

	private static final String BUNDLE_NAME = "com.t4l.doc.swing.resources.messages"; //$NON-NLS-1$
	public static Strings strings = Strings.getStrings(BUNDLE_NAME);

	private SelectionModelDelegate selectionModelDelegate;
	private JMenu objectMenu;
	private Dimension savedSize;

	public ApplicationFrame(String title) {
		super(title);
	}

	public abstract DocumentManager getDocumentManager();
	public abstract String getApplicationName();
	/** The name of the menu the editing panel fills with the selected object's commands. */
	public abstract String getObjectMenuName();
	public abstract EditingPanel getEditingPanel();
	/** The tree model that adding and removing objects report to, or null. */
	public abstract DefaultTreeModel getTreeModel();
	/** Whether a media library (one of getMediaLibraryKeys()) is shown when no preference says. */
	public abstract boolean getMediaLibraryDefaultState(String key);
	public abstract String[] getMediaLibraryKeys();
	public abstract void updateMenus();
	public abstract void openDocument(java.io.File file);
	/** Adds objects taken from the clipboard to the selected document. */
	public abstract void pasteObjects(Object[] obj);
	/** Whether whole pages may be copied to the clipboard. */
	public abstract boolean canCopyCanvases();

	public DocumentEditor getDocumentEditor() {
		DocumentManager m = getDocumentManager();
		if (m == null)
			return null;
		return m.getSelectedDocumentEditor();
	}

	/** The selection of whichever document is selected at the time of each call. */
	public SelectionModel getSelectionModel() {
		return getSelectionModelDelegate();
	}

	public synchronized SelectionModelDelegate getSelectionModelDelegate() {
		if (selectionModelDelegate == null)
			selectionModelDelegate = new SelectionModelDelegate(this);
		return selectionModelDelegate;
	}

	public ActionManager getActionManager() {
		DocumentEditor d = getDocumentEditor();
		if (d == null)
			return null;
		return d.getActionManager();
	}

	public VisualCanvasPanel getVisualCanvasPanel() {
		DocumentEditor d = getDocumentEditor();
		if (d instanceof VisualDocumentEditor)
			return ((VisualDocumentEditor) d).getVisualCanvasPanel();
		return null;
	}

	public VisualCanvas getCanvas() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null)
			return null;
		return vcp.getCanvas();
	}

	/** Repaints in whichever document is selected at the time of each call. */
	private Repaintable repaintableDelegate = new Repaintable() {
		Repaintable get() {
			DocumentEditor d = getDocumentEditor();
			if (d == null)
				return null;
			return d.getRepaintable();
		}

		public void repaintAll() {
			Repaintable r = get();
			if (r != null)
				r.repaintAll();
		}

		public Rectangle getBounds(Object[] obj) {
			Repaintable r = get();
			if (r == null)
				return new Rectangle(0, 0, 0, 0);
			return r.getBounds(obj);
		}

		public void repaint(Object[] obj) {
			Repaintable r = get();
			if (r != null)
				r.repaint(obj);
		}

		public void repaint(Object obj) {
			Repaintable r = get();
			if (r != null)
				r.repaint(obj);
		}

		public void repaint(Rectangle rect) {
			Repaintable r = get();
			if (r != null)
				r.repaint(rect);
		}
	};

	public Repaintable getRepaintableDelegate() {
		return repaintableDelegate;
	}

	public JMenu getObjectMenu() {
		if (objectMenu == null)
			objectMenu = new JMenu(getObjectMenuName());
		return objectMenu;
	}

	/** Groups of menu items for the rulers' contextual menu; none by default. */
	public JMenuItem[][] getRulerContextualMenuItems() {
		return new JMenuItem[0][0];
	}

	/** The image formats offered for export. */
	public ImageToolkit[] getExportImageToolkits() {
		return ImageUtilities.getEditableToolkits();
	}

	/** The clipboard types to read first when something is pasted or dropped; none by default. */
	public String[] getPreferredClipboardTypes() {
		return new String[0];
	}

	public boolean isTextBoxInEditingMode() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		return vcp != null && vcp.isTextBoxInEditingMode();
	}

	public void updateFrameTitle() {
		DocumentEditor d = getDocumentEditor();
		if (d == null)
			setTitle(getApplicationName());
		else
			setTitle(getApplicationName() + " - " + d.getName());
	}

	/** Keeps the frame at least this large. */
	public void lockInMinSize(int width, int height) {
		setMinimumSize(new Dimension(width, height));
	}

	/** Remembers the size, so that the next pack() makes the frame no smaller than it. */
	public void saveWindowSize() {
		savedSize = getSize();
	}

	public void pack() {
		super.pack();
		if (savedSize != null) {
			Dimension d = getSize();
			setSize(Math.max(d.width, savedSize.width), Math.max(d.height, savedSize.height));
			savedSize = null;
		}
	}

	public FeedbackMonitor showFeedbackMonitor(String note, String title) {
		return showFeedbackMonitor(1.0f, note, title);
	}

	/** A progress dialog that appears once the task has run for the given number of seconds. */
	public FeedbackMonitor showFeedbackMonitor(float seconds, String note, String title) {
		FeedbackMonitor monitor = new FeedbackMonitor(note, 0, 100);
		monitor.setTitle(title);
		monitor.createDialog(this, title, (long) (seconds * 1000));
		return monitor;
	}

	int blockCount = 0;
	JPanel blockingPane;
	/** Guards the block count. Not the frame itself: AWT locks the frame while the event thread
	 * holds the tree lock, and block() may be called from other threads. */
	final Object blockLock = new Object();

	/** Until as many unBlock() calls, the frame takes no mouse or key input. */
	public void block() {
		block(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void block(Cursor cursor) {
		synchronized (blockLock) {
			if (blockingPane == null) {
				blockingPane = new JPanel();
				blockingPane.setOpaque(false);
				blockingPane.addMouseListener(new MouseAdapter() {});
				blockingPane.addMouseMotionListener(new MouseMotionAdapter() {});
				blockingPane.addKeyListener(new KeyAdapter() {});
				setGlassPane(blockingPane);
			}
			blockCount++;
			blockingPane.setCursor(cursor);
			blockingPane.setVisible(true);
			blockingPane.requestFocusInWindow();
		}
	}

	public void unBlock() {
		synchronized (blockLock) {
			if (blockCount == 0)
				return;
			blockCount--;
			if (blockCount == 0)
				blockingPane.setVisible(false);
		}
	}

	/** The selected objects of the document, without those inside other selected objects. */
	private Object[] getRootSelection() {
		DocumentEditor d = getDocumentEditor();
		if (d == null)
			return new Object[0];
		return VectorSelectableNode.filterRootObjects(d.getSelectionModel().getSelection());
	}

	/** The canvas's controls copy first (e.g. selected text); else the selected objects are. */
	public void copy() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null && vcp.copySelection())
			return;
		copySelection();
	}

	public void cut() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null && vcp.cutSelection())
			return;
		cutSelection();
	}

	public void paste() {
		if (getDocumentEditor() == null)
			return;
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null && vcp.pasteFromClipboard())
			return;
		Object obj = ClipboardManager.getClipboardContents(getPreferredClipboardTypes());
		if (obj == null)
			return;
		Object[] array;
		if (obj instanceof Vector)
			array = ((Vector) obj).toArray();
		else if (obj instanceof Object[])
			array = (Object[]) ((Object[]) obj).clone();
		else
			array = new Object[] { obj };
		// the clipboard keeps its own copies, so the same contents can be pasted again
		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof VectorSelectableNode)
				array[i] = ((VectorSelectableNode) array[i]).clone();
		}
		pasteObjects(array);
	}

	/** Puts copies of the selected objects on the clipboard; pages only if canCopyCanvases(). */
	public void copySelection() {
		Object[] obj = getRootSelection();
		Vector v = new Vector();
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualCanvas && !canCopyCanvases())
				continue;
			if (obj[i] instanceof VectorSelectableNode)
				v.add(((VectorSelectableNode) obj[i]).clone());
		}
		if (v.size() > 0)
			ClipboardManager.postClipboardContents(v);
	}

	public void cutSelection() {
		DocumentEditor d = getDocumentEditor();
		Object[] obj = getRootSelection();
		if (d == null || obj.length == 0)
			return;
		copySelection();
		try {
			d.getActionManager().perform(new RemoveAction(d, obj, true));
		} catch (LockedException e) {
		}
	}

	/** The canvas's controls delete first (e.g. selected text); else the selected objects go. */
	public void delete(boolean fromKey) {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null && vcp.deleteSelection())
			return;
		deleteSelection(fromKey);
	}

	/** Removes the selected objects as one undoable action; fromKey tells the delete key asked. */
	public void deleteSelection(boolean fromKey) {
		DocumentEditor d = getDocumentEditor();
		if (d == null)
			return;
		SelectableTreeNode[] nodes = SelectableTreeNode.isolateSelectableTreeNodes(d.getSelectionModel().getSelection());
		if (nodes.length == 0)
			return;
		try {
			d.getActionManager().perform(new RemoveAction(d, nodes));
		} catch (LockedException e) {
		}
	}

	public void unselect() {
		DocumentEditor d = getDocumentEditor();
		if (d == null)
			return;
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null && vcp.unselect())
			return;
		d.getSelectionModel().setSelection(null);
	}

	public void add(VisualMember m, int type, boolean center, boolean resize) {
		add(new VisualMember[] { m }, null, type, center, resize);
	}

	/** Members dropped at loc are placed there; else they are centered. */
	public void add(VisualMember[] m, Point2D loc, int type) {
		add(m, loc, type, loc == null, true);
	}

	/**
	 * Adds members to the selected page as one undoable action (of an AddAction type) and
	 * selects them. With resize they are fitted on the page; a loc puts their middle there.
	 */
	public void add(VisualMember[] m, Point2D loc, int type, boolean center, boolean resize) {
		DocumentEditor d = getDocumentEditor();
		VisualCanvas canvas = getCanvas();
		if (d == null || canvas == null || m == null || m.length == 0)
			return;
		if (resize) {
			for (int i = 0; i < m.length; i++)
				fitMemberOnCanvas(canvas, m[i]);
		}
		if (loc != null) {
			Rectangle2D r = null;
			for (int i = 0; i < m.length; i++) {
				if (r == null)
					r = (Rectangle2D) m[i].getBounds().clone();
				else
					r.add(m[i].getBounds());
			}
			double dx = loc.getX() - r.getCenterX();
			double dy = loc.getY() - r.getCenterY();
			for (int i = 0; i < m.length; i++)
				m[i].translate(dx, dy);
			center = false;
		}
		try {
			d.getActionManager().perform(new AddAction(d, canvas, m, center, type));
		} catch (LockedException e) {
		}
	}

	/** Scales and moves a member so that it fits on the page. */
	public void fitMemberOnCanvas(VisualCanvas c, VisualMember m) {
		VisualCanvasPanel.fitMemberOnCanvas(c, m);
	}
}
