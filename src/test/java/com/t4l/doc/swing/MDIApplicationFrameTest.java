/*
 * Drives a frame subclass whose parse() returns a blank canvas and whose loadDocument() logs each
 * call. For loads that are not reverts, loadDocument() also adds and selects a stub document whose
 * save can be made to throw a user cancel. The tests check that reopening an open file only
 * selects it while a revert loads it again, and how cancelled and template Save As treat the saved
 * file and dirty state. They also check that block() from another thread does not need the frame's
 * monitor, and that the frame's selection model follows the selected document. Every test needs a
 * display and is skipped when headless.
 */
package com.t4l.doc.swing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class MDIApplicationFrameTest {

	static class Doc extends FileDocumentEditor {
		boolean cancel = false;

		Doc(MDIApplicationFrame frame, File file) {
			super(frame.getSimpleDocumentManager(), new SimpleSelectionModel(), new ActionManager(), null, null, file, null);
		}

		public boolean saveFile() {
			// Throwing here makes a save look as though the user cancelled it.
			if (cancel)
				throw new UserCancelledException();
			return true;
		}

		public void revertFile() {
		}
	}

	/** Makes a document of every file it loads; records each load as {file, Boolean revert}. */
	static class Frame extends MDIApplicationFrame {
		Vector loads = new Vector();

		Frame() {
			super("Test");
		}

		public VectorSelectableNode parse(File file, FeedbackMonitor monitor, boolean revert) {
			// The file is never read, so the test files need not exist.
			return new VisualCanvas(Color.white, 10, 10);
		}

		public void loadDocument(Object obj, File file, boolean resultOfRevert, String creator) {
			loads.add(new Object[] { file, Boolean.valueOf(resultOfRevert) });
			// A revert is only logged, so the number of open editors stays the same.
			if (!resultOfRevert) {
				Doc d = new Doc(this, file);
				getSimpleDocumentManager().addDocumentEditor(d);
				getSimpleDocumentManager().setSelectedDocumentEditor(d);
			}
		}

		public String getApplicationName() {
			return "Test";
		}

		public String getObjectMenuName() {
			return "Object";
		}

		public EditingPanel getEditingPanel() {
			return null;
		}

		public DefaultTreeModel getTreeModel() {
			return null;
		}

		public boolean getMediaLibraryDefaultState(String key) {
			return false;
		}

		public String[] getMediaLibraryKeys() {
			return new String[0];
		}

		public void updateMenus() {
		}

		public void pasteObjects(Object[] obj) {
		}

		public boolean canCopyCanvases() {
			return false;
		}
	}

	Frame frame;
	/**
	 * Each test instance gets its own directory name; the directory is never created and only its
	 * paths are used.
	 */
	File dir = new File(System.getProperty("java.io.tmpdir"), "mdi-test-" + System.nanoTime());

	@Before
	public void makeFrame() {
		// A headless environment cannot create a frame, so each test is skipped there.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		frame = new Frame();
	}

	@After
	public void disposeFrame() {
		if (frame != null)
			frame.dispose();
	}

	@Test
	public void openingAnOpenFileSelectsItButRevertingReadsItAgain() {
		File a = new File(dir, "a.pxi"), b = new File(dir, "b.pxi");
		frame.load(a, false);
		DocumentEditor docA = frame.getDocumentEditor();
		frame.load(b, false);
		assertEquals(2, frame.getDocumentManager().getDocumentEditorCount());

		// Opening a file that is already open selects its editor again without calling
		// loadDocument().
		frame.load(a, false);
		assertSame(docA, frame.getDocumentEditor());
		assertEquals(2, frame.loads.size());

		// A revert goes through loadDocument() even though the file is open, logging TRUE as its
		// revert flag.
		frame.load(a, true);
		assertEquals(3, frame.loads.size());
		assertEquals(Boolean.TRUE, ((Object[]) frame.loads.get(2))[1]);
		assertEquals(2, frame.getDocumentManager().getDocumentEditorCount());
	}

	@Test
	public void saveAsKeepsTheOldFileWhenCancelledOrWritingATemplate() {
		File a = new File(dir, "a.pxi");
		frame.load(a, false);
		Doc d = (Doc) frame.getDocumentEditor();
		// Forcing the dirty state lets the last steps show which saves clear it.
		d.getActionManager().setForcedDirty(true);

		d.cancel = true;
		// A cancelled Save As returns false, keeps the saved file, and does not mark the document
		// as a template.
		assertFalse(frame.saveDocumentAs(d, Tech4Learning.PIXIE_FILE));
		assertSame(a, d.getSavedFile());
		assertFalse(frame.saveDocumentAs(d, Tech4Learning.PIXIE_TEMPLATE));
		assertFalse(d.isTemplate());
		assertSame(a, d.getSavedFile());

		d.cancel = false;
		// A successful template save still leaves the document's file unchanged and the document
		// dirty.
		assertTrue(frame.saveDocumentAs(d, Tech4Learning.PIXIE_TEMPLATE));
		assertSame(a, d.getSavedFile());
		assertTrue(d.isDirty());

		// A plain save is what clears the dirty state.
		assertTrue(frame.saveDocument(d, Tech4Learning.PIXIE_FILE));
		assertFalse(d.isDirty());
	}

	/** A save blocks the frame from its own thread, while AWT may hold the frame's lock. */
	@Test
	public void blockFromAnotherThreadDoesNotWaitForTheFrameLock() throws Exception {
		frame.setVisible(true);
		Thread saver = new Thread() {
			public void run() {
				frame.block();
				frame.unBlock();
			}
		};
		// The test thread holds the frame's monitor while the other thread blocks and unblocks the
		// frame, so the thread finishing within three seconds shows that block() and unBlock() did
		// not wait for that monitor.
		synchronized (frame) {
			saver.start();
			saver.join(3000);
		}
		assertFalse(saver.isAlive());
	}

	@Test
	public void selectionModelFollowsTheSelectedDocument() {
		frame.load(new File(dir, "a.pxi"), false);
		DocumentEditor docA = frame.getDocumentEditor();
		frame.load(new File(dir, "b.pxi"), false);
		DocumentEditor docB = frame.getDocumentEditor();
		final int[] heard = new int[1];
		frame.getSelectionModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				heard[0]++;
			}
		});

		Object x = new Object();
		// docB was loaded last and is selected, so a selection set through the frame lands in its
		// model and fires one change.
		frame.getSelectionModel().setSelection(new Object[] { x });
		assertArrayEquals(new Object[] { x }, docB.getSelectionModel().getSelection());
		assertEquals(1, heard[0]);

		// Selecting docA shows docA's empty selection and counts as a second change.
		frame.getDocumentManager().setSelectedDocumentEditor(docA);
		assertEquals(0, frame.getSelectionModel().getSelection().length);
		assertEquals(2, heard[0]);
	}
}
