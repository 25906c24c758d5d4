/*
 * Exercises ImageBlenderFrame through its actions, menu items and dialogs. One frame is built for
 * the whole class, and before each test a new 100x80 picture is added, so earlier pictures stay
 * open and each test works on the current one through getCanvas and editor. perform runs an action
 * on the event thread and waits, while performLater queues it for actions that open a modal
 * dialog. Results written in the background are polled with waitFor.
 */
package com.t4l.ib;

import static com.t4l.ib.AppsTestSupport.answerFileDialog;
import static com.t4l.ib.AppsTestSupport.later;
import static com.t4l.ib.AppsTestSupport.onEdt;
import static com.t4l.ib.AppsTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;

import javax.swing.Action;
import javax.swing.JMenuBar;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** ImageBlender's window as its menus, toolbars and listener drive it. */
public class ImageBlenderFrameTest {
	static ImageBlenderFrame frame;
	static File dir;

	@BeforeClass
	public static void buildFrame() throws Exception {
		AppsTestSupport.initialize("ImageBlender");
		// A temporary folder for the files the tests write and read back.
		dir = Files.createTempDirectory("ib-files").toFile();
		onEdt(new Runnable() {
			public void run() {
				frame = new ImageBlenderFrame(null);
				frame.setVisible(true);
			}
		});
	}

	/** Each test works on a new 100x80 picture of its own. */
	@Before
	public void newPicture() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				frame.addCanvas(new VisualCanvas(Color.white, 100, 80), null, "Unknown");
			}
		});
	}

	static void perform(final Action a) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				a.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, null));
			}
		});
	}

	/** For commands that show a modal dialog on the event thread. */
	static void performLater(final Action a) {
		later(new Runnable() {
			public void run() {
				a.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, null));
			}
		});
	}

	static FileDocumentEditor editor() {
		return (FileDocumentEditor) frame.getDocumentEditor();
	}

	@Test
	public void frameBuildsWithItsMenusAndThePictureFindsTheCropItem() throws Exception {
		JMenuBar bar = frame.getJMenuBar();
		String names = "";
		for (int i = 0; i < bar.getMenuCount(); i++)
			names += bar.getMenu(i).getText() + ",";
		// Only the leading menus are checked, so menus after Help still pass.
		assertTrue(names, names.startsWith("File,Edit,View,Image,Options,Window,Help,"));
		// the menus are built before the first picture, whose marquee tool enables the crop item
		MarqueeListener ml = (MarqueeListener) frame.getDocumentEditor().get("com.t4l.visual.controls.MarqueeListener", null);
		assertNotNull(ml.getCropMenuItem());
		assertSame(MiscAWT.find(frame.imageMenu, frame.actions.cropImage), ml.getCropMenuItem());
	}

	@Test
	public void newLayerGoesAboveTheSelectedLayer() throws Exception {
		// Two new layers, then the first is selected, so the third must be inserted directly above
		// it.
		perform(frame.actions.lpNew);
		perform(frame.actions.lpNew);
		final VisualCanvas c = frame.getCanvas();
		onEdt(new Runnable() {
			public void run() {
				frame.getSelectionModel().setSelection(new Object[] { c.getChildAt(0) });
			}
		});
		perform(frame.actions.lpNew);
		String names = "";
		for (int i = 0; i < c.getChildCount(); i++)
			names += ((VisualMember) c.getChildAt(i)).getName() + ",";
		// Children are listed from index 0, so Layer 3 sits between Layer 1 and Layer 2.
		assertEquals("Layer 1,Layer 3,Layer 2,", names);
	}

	@Test
	public void imageMenuTurnsThePictureAndUndoTurnsItBack() throws Exception {
		perform(frame.actions.lpNew);
		VisualCanvas c = frame.getCanvas();
		final com.t4l.visual.VisualImage layer = (com.t4l.visual.VisualImage) c.getChildAt(0);
		onEdt(new Runnable() {
			public void run() {
				// A 10x20 layer at the origin with no transform, so its bounds after the turn are
				// easy to predict.
				layer.setBounds(new Rectangle2D.Double(0, 0, 10, 20));
				layer.setTransform(new java.awt.geom.AffineTransform());
				frame.clockwiseItem.doClick();
			}
		});
		assertEquals(80, c.getWidth());
		assertEquals(100, c.getHeight());
		// the top left corner of the picture turns to the top right
		assertEquals(new Rectangle2D.Double(60, 0, 20, 10), layer.getBounds());
		perform(frame.actions.undo);
		assertEquals(100, c.getWidth());
		assertEquals(new Rectangle2D.Double(0, 0, 10, 20), layer.getBounds());
	}

	/** A layer fitted on the page or scaled with it has its pixels at the page's scale, as the marquee takes them. */
	@Test
	public void imageSizeDialogScalesThePictureOnOk() throws Exception {
		final File png = new File(dir, "large.png");
		// A 300x200 image, larger than the 100x80 picture.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		onEdt(new Runnable() {
			public void run() {
				frame.addClipart(png);
			}
		});
		com.t4l.visual.VisualImage layer = (com.t4l.visual.VisualImage) frame.getCanvas().getChildAt(0);
		// The clipart is fitted by resizing its pixels to 40 wide rather than through a transform.
		assertTrue(layer.getTransform().isIdentity());
		assertEquals(40, layer.getBufferedImage().getWidth());
		// Queued because the Image Size dialog is modal. waitForDialog then finds it by its title.
		performLater(frame.actions.size);
		final java.awt.Dialog d = AppsTestSupport.waitForDialog("Image Size");
		// The first FloatPanel found in the dialog takes 200, and the root pane's default button
		// stands for OK.
		onEdt(new Runnable() {
			public void run() {
				((com.t4l.swing.FloatPanel) AppsTestSupport.find(d, com.t4l.swing.FloatPanel.class)).setFloat(200);
				((javax.swing.JDialog) d).getRootPane().getDefaultButton().doClick();
			}
		});
		// Width 100 becomes 200 and height 80 becomes 160, keeping the ratio. The layer's pixels
		// double from 40 to 80 wide while its transform stays identity.
		assertEquals(200, frame.getCanvas().getWidth());
		assertEquals(160, frame.getCanvas().getHeight());
		assertTrue(layer.getTransform().isIdentity());
		assertEquals(80, layer.getBufferedImage().getWidth());
	}

	@Test
	public void canvasColorOffAndOnSwitchThePageFillAndUndoTurnsItBack() throws Exception {
		final VisualCanvas c = frame.getCanvas();
		onEdt(new Runnable() {
			public void run() {
				// doClick runs inside the waiting runnable, so the state can be read once it
				// returns.
				frame.imageColorOffItem.doClick();
			}
		});
		assertFalse(c.isFillActive());
		assertFalse(frame.imageColorOnItem.isSelected());
		perform(frame.actions.undo);
		assertTrue(c.isFillActive());
		assertTrue(frame.imageColorOnItem.isSelected());
		assertFalse(frame.imageColorOffItem.isSelected());
		onEdt(new Runnable() {
			public void run() {
				// Off and then on, both in one runnable, must leave the fill on.
				frame.imageColorOffItem.doClick();
				frame.imageColorOnItem.doClick();
			}
		});
		assertTrue(c.isFillActive());
		assertTrue(frame.imageColorOnItem.isSelected());
	}

	/** Back on a picture through its tab, it works with the tool the tool bar shows. */
	@Test
	public void aPictureChosenInTheTabsTakesTheToolChosenLast() throws Exception {
		// The first picture is left with the arrow tool and the second with the selection tool.
		final FileDocumentEditor first = editor();
		perform(frame.actions.arrowTool);
		onEdt(new Runnable() {
			public void run() {
				frame.addCanvas(new VisualCanvas(Color.white, 100, 80), null, "Unknown");
			}
		});
		final FileDocumentEditor second = editor();
		perform(frame.actions.selectionTool);
		// Picks the tab before the last one, and the check below confirms that this brings back
		// the first picture.
		onEdt(new Runnable() {
			public void run() {
				((javax.swing.JTabbedPane) AppsTestSupport.find(frame.getTabbedDocumentPanel(), javax.swing.JTabbedPane.class)).setSelectedIndex(frame.getDocumentManager().getDocumentEditorCount() - 2);
			}
		});
		assertSame(first, editor());
		// The mode is checked only after both pictures are closed, so the cleanup runs whether the
		// check passes or fails.
		int mode = frame.getVisualCanvasPanel().getMode();
		perform(frame.actions.arrowTool);
		onEdt(new Runnable() {
			public void run() {
				WindowManager.tryToClose(second, false);
				WindowManager.tryToClose(first, false);
			}
		});
		assertEquals(ImageBlenderPreview.MARQUEE_MODE, mode);
	}

	@Test
	public void aClosedPictureNoLongerAnswersTheCropItem() throws Exception {
		final javax.swing.JMenuItem crop = MiscAWT.find(frame.imageMenu, frame.actions.cropImage);
		// The crop item's listener count before a picture is added and released.
		final int listeners = crop.getActionListeners().length;
		onEdt(new Runnable() {
			public void run() {
				frame.addCanvas(new VisualCanvas(Color.white, 50, 50), null, "Unknown");
				editor().release();
			}
		});
		// Releasing the editor must bring the crop item back to the same number of listeners.
		assertEquals(listeners, crop.getActionListeners().length);
	}

	@Test
	public void swatchesFillTheWellsAndAPaletteFileBringsThemBack() throws Exception {
		Color[] fire = toColors(ColorSwatches.getColors(ColorSwatches.FIRE));
		perform(frame.actions.changeColorSwatchesFire);
		assertArrayEquals(fire, frame.getColors());

		final File pal = new File(dir, "fire.pal");
		perform(frame.actions.changeColorSaveSwatches);
		// Waits for the save dialog and picks fire.pal.
		answerFileDialog(pal);
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				return pal.length() > 0;
			}
		}));
		// After the file has content, a further half-second pause comes before the palette is
		// changed.
		Thread.sleep(500);
		perform(frame.actions.changeColorSwatchesPrimary);
		assertArrayEquals(toColors(ColorSwatches.getColors(ColorSwatches.PRIMARY)), frame.getColors());

		perform(frame.actions.changeColorLoadSwatches);
		answerFileDialog(pal);
		final Color[] expected = fire;
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				// The loaded colours are compared by value with the fire swatches saved earlier.
				return java.util.Arrays.equals(expected, frame.getColors());
			}
		}));
		// A palette loaded from a file counts as a custom swatch set.
		assertEquals(ImageBlenderFrame.COLOR_SWATCH_CUSTOM, frame.currentSwatch);
	}

	static Color[] toColors(java.awt.Paint[] p) {
		Color[] c = new Color[p.length];
		for (int i = 0; i < p.length; i++)
			c[i] = MiscAWT.paintToColor(p[i]);
		return c;
	}

	@Test
	public void saveAsKeepsItsFileOnCancelAndATemplateOpensAsANewPicture() throws Exception {
		// a new picture, in no chapter yet, is saved as a web page into the folder chosen
		final File site = new File(dir, "site");
		// Saving as HTML is done once site/index.html exists and is not empty.
		perform(frame.actions.saveAsHTML);
		answerFileDialog(site);
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				return new File(site, "index.html").length() > 0;
			}
		}));

		final File ibf = new File(dir, "picture.ibf");
		final File ibx = new File(dir, "picture.ibx");
		final FileDocumentEditor d = editor();
		perform(frame.actions.saveImageAs);
		answerFileDialog(ibf);
		// The save counts as done only once the editor names picture.ibf and that file has
		// content.
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				return ibf.equals(d.getSavedFile()) && ibf.length() > 0;
			}
		}));

		perform(frame.actions.saveImageAs);
		// Cancelling the dialog must leave the saved file as picture.ibf.
		answerFileDialog(null);
		Thread.sleep(1000);
		assertEquals(ibf, d.getSavedFile());

		// Saving a template writes picture.ibx, but the picture's saved file stays picture.ibf.
		perform(frame.actions.saveImageAsTemplate);
		answerFileDialog(ibx);
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				return ibx.length() > 0;
			}
		}));
		Thread.sleep(500);
		assertEquals(ibf, d.getSavedFile());

		final int docs = frame.getDocumentManager().getDocumentEditorCount();
		// Queued because opening a template shows a modal chooser.
		performLater(frame.actions.openTemplate);
		// The chooser's file filter must accept the template that was just saved.
		assertTrue(answerFileDialog(ibx).getFileFilter().accept(ibx));
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				return frame.getDocumentManager().getDocumentEditorCount() == docs + 1;
			}
		}));
		// The picture opened from a template has no saved file of its own.
		assertNull(editor().getSavedFile());
	}
}
