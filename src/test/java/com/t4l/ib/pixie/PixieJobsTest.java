/*
 * Drives one shared Pixie window through its toolbar actions, synthetic mouse events on the page
 * and its modal dialogs, then checks the painting layer's pixels, the page's members and the
 * menus' state. The frame is built once on the event thread before any test, and each test then
 * starts on a new page from the newImage action, so tests share the window but not the page.
 * Actions go through run(), which fires actionPerformed with the frame as source. perform passes
 * them to onEdt, while later hands them to AppsTestSupport.later for commands whose modal dialog
 * is then answered from the test thread with waitForDialog or answerFileDialog. pixel reads the
 * main image's BufferedImage directly.
 */
package com.t4l.ib.pixie;

import static com.t4l.ib.AppsTestSupport.answerFileDialog;
import static com.t4l.ib.AppsTestSupport.onEdt;
import static com.t4l.ib.AppsTestSupport.waitFor;
import static com.t4l.ib.AppsTestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.audio.AudioUtilities;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.ib.AppsTestSupport;
import com.t4l.ib.painttools.Shapes;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.util.ColorObservable;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Pixie's painting tools, files and page menu, as its toolbar actions and the page's mouse listener drive them. */
public class PixieJobsTest {
	/**
	 * The one window every test shares, assigned on the event thread in buildFrame and read by all
	 * the helpers below.
	 */
	static PixieFrame frame;

	@BeforeClass
	public static void buildFrame() throws Exception {
		AppsTestSupport.initialize("Pixie");
		// Swing components are built and shown on the event dispatch thread, as Swing requires.
		onEdt(new Runnable() {
			public void run() {
				frame = new PixieFrame(null);
				frame.setVisible(true);
			}
		});
	}

	/** Each test works on a new page of its own. */
	@Before
	public void newPage() throws Exception {
		// The new page becomes the frame's current document, so canvas, pixel and selection reads
		// in the test refer to it.
		perform(frame.actions.newImage);
	}

	/**
	 * The path for commands that open no modal dialog.
	 */
	static void perform(Action a) throws Exception {
		onEdt(run(a));
	}

	/** For commands that show a modal dialog on the event thread. */
	static void later(Action a) {
		AppsTestSupport.later(run(a));
	}

	/**
	 * The event carries the frame as source and a null command string.
	 */
	static Runnable run(final Action a) {
		return new Runnable() {
			public void run() {
				a.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, null));
			}
		};
	}

	/**
	 * Takes x,y pairs in the page's image coordinates, the same ones pixel reads; the fill tests
	 * pass a single pair to mark one point.
	 */
	static void drag(double... xy) throws Exception {
		AppsTestSupport.drag(frame.getVisualCanvasPanel(), xy);
	}

	/** Right-clicks the middle of the member and returns the page's menu that shows. */
	static JPopupMenu rightClick(final VisualMember m) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
				JComponent c = vcp.getContentPanel();
				// Converts the member's centre from page coordinates to the content panel's
				// coordinates so the press lands on the member.
				Point2D p = vcp.transformToScreen(new Point2D.Double(m.getBounds().getCenterX(), m.getBounds().getCenterY()));
				// Button 3 with the popup-trigger flag set, dispatched straight to the content
				// panel on the event thread.
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, (int) p.getX(), (int) p.getY(), 1, true, MouseEvent.BUTTON3));
			}
		});
		// Reads the menu from the contextualMenu field, so the canvas panel must be a
		// PixiePreview.
		return ((PixiePreview) frame.getVisualCanvasPanel()).contextualMenu;
	}

	/**
	 * Depth-first search of the container tree for the first AbstractButton whose text equals the
	 * given text exactly, or null if none does; menus and dialogs are both searched this way since
	 * both are Containers.
	 */
	static AbstractButton button(Container c, String text) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component x = c.getComponent(i);
			// A matching button ends the search; any other Container is searched recursively, and
			// a leaf that matches nothing gives null so the loop goes on.
			AbstractButton b = x instanceof AbstractButton && text.equals(((AbstractButton) x).getText()) ? (AbstractButton) x
					: x instanceof Container ? button((Container) x, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	static int pixel(int x, int y) {
		// Raw ARGB from the page's main image, so 0 means fully transparent, that is unpainted.
		return Pixie.getMainImage(frame.getCanvas()).getBufferedImage().getRGB(x, y);
	}

	@Test
	public void fillToolFillsTheClickedAreaAndUndoEmptiesIt() throws Exception {
		// ColorObservable.immediate holds the colour the painting tools use.
		ColorObservable.immediate.setColor(Color.red);
		perform(frame.actions.floodTool);
		drag(50, 50);
		// the empty painting layer is one area
		assertEquals(Color.red.getRGB(), pixel(50, 50));
		// A point far from (50,50) is red too, showing the fill spread over the whole empty layer.
		assertEquals(Color.red.getRGB(), pixel(700, 500));
		perform(frame.actions.undo);
		// Undo brings back the transparent layer, which reads as 0.
		assertEquals(0, pixel(50, 50));
	}

	@Test
	public void brushStrokeOnAShownPageKeepsItsColourToTheSoftEdge() throws Exception {
		// Paints the page once before the stroke so the brush works on a page that has been shown.
		onEdt(new Runnable() {
			public void run() {
				JComponent c = frame.getVisualCanvasPanel().getContentPanel();
				c.paintImmediately(c.getVisibleRect());
			}
		});
		ColorObservable.immediate.setColor(Color.red);
		perform(frame.actions.brushTool);
		// A horizontal stroke along y = 100 from x 100 to x 300.
		drag(100, 100, 200, 100, 300, 100);
		// Walks from 30 pixels above the stroke down to its centre line; any pixel with some alpha
		// must still be pure red (red above 250, green below 5), so the soft edge shows only in
		// alpha.
		for (int y = 70; y <= 100; y++) {
			int p = pixel(200, y);
			if (p >>> 24 > 0)
				assertTrue(Integer.toHexString(p), (p >> 16 & 0xff) > 250 && (p >> 8 & 0xff) < 5);
		}
		// The centre of the stroke is fully opaque.
		assertEquals(0xff, pixel(200, 100) >>> 24);
	}

	@Test
	public void shapeToolPaintsTheShapeDraggedAndUndoRemovesIt() throws Exception {
		ColorObservable.immediate.setColor(Color.blue);
		perform(frame.actions.shapesTool);
		// filled, as the shapes panel's Filled button sets it
		PreferenceManager.roaming.setBoolean(Shapes.fillsetting, true);
		// The drag spans (100,100) to (200,180), so (150,140) inside it turns blue and (300,300)
		// outside it stays clear.
		drag(100, 100, 150, 140, 200, 180);
		assertEquals(Color.blue.getRGB(), pixel(150, 140));
		assertEquals(0, pixel(300, 300));
		perform(frame.actions.undo);
		assertEquals(0, pixel(150, 140));
	}

	@Test
	public void eraserErasesItsStrokeAndADoubleClickClearsThePaintingLayer() throws Exception {
		ColorObservable.immediate.setColor(Color.red);
		perform(frame.actions.floodTool);
		drag(50, 50);
		perform(frame.actions.eraserTool);
		// An eraser stroke along y = 140 clears (150,140), while (150,300), away from the stroke,
		// stays red.
		drag(120, 140, 180, 140);
		assertEquals(0, pixel(150, 140));
		assertEquals(Color.red.getRGB(), pixel(150, 300));
		// Queued because the double click, clickCount 2 on the eraser button, opens a modal
		// Warning dialog.
		AppsTestSupport.later(new Runnable() {
			public void run() {
				JComponent b = frame.eraserButton;
				b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1));
			}
		});
		final Dialog d = waitForDialog("Warning");
		onEdt(new Runnable() {
			public void run() {
				// OK, the last button, is the default
				((JDialog) d).getRootPane().getDefaultButton().doClick();
			}
		});
		// Clearing may finish after the dialog closes, so the check waits until (150,300) is
		// transparent.
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				return pixel(150, 300) == 0;
			}
		}));
	}

	@Test
	public void soundFileChosenForThePageIsClearedFromTheOptionsMenu() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				// The page's main image is selected before the object menu is read, so the sound
				// items looked up below are present.
				frame.getSelectionModel().setSelection(new Object[] { Pixie.getMainImage(frame.getCanvas()) });
			}
		});
		final JPopupMenu options = frame.getObjectMenu().getPopupMenu();
		final AbstractButton choose = button(options, "Choose Sound File...");
		// Choose Sound File... opens a file dialog, so the click is queued and the dialog answered
		// from this thread.
		AppsTestSupport.later(new Runnable() {
			public void run() {
				choose.doClick();
			}
		});
		// The path is taken relative to the working directory.
		answerFileDialog(new File("Sounds/Silence.wav").getAbsoluteFile());
		// Waits for both the canvas's audio value and the Clear Sound item's enabled state, since
		// they change only after the file dialog returns.
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				return frame.getCanvas().getValue(AudioUtilities.KEY_AUDIO) != null && button(options, "Clear Sound").isEnabled();
			}
		}));
		final AbstractButton clear = button(options, "Clear Sound");
		AppsTestSupport.later(new Runnable() {
			public void run() {
				clear.doClick();
			}
		});
		// Clear Sound asks for confirmation in a Warning dialog, answered with its default button.
		final Dialog d = waitForDialog("Warning");
		onEdt(new Runnable() {
			public void run() {
				((JDialog) d).getRootPane().getDefaultButton().doClick();
			}
		});
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				return frame.getCanvas().getValue(AudioUtilities.KEY_AUDIO) == null;
			}
		}));
	}

	/** Fills the painting layer green and saves the page as a new file of this name. */
	static File paintGreenAndSaveAs(String name) throws Exception {
		ColorObservable.immediate.setColor(Color.green);
		perform(frame.actions.floodTool);
		drag(50, 50);
		// Each call saves into a fresh temporary folder, so file names never clash between tests.
		final File f = new File(Files.createTempDirectory("pixie-files").toFile(), name);
		// Save As shows a file dialog, so it is queued with later and answered with f.
		later(frame.actions.saveImageAs);
		answerFileDialog(f);
		// The save is done once the document editor names f as its saved file.
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				return f.equals(((FileDocumentEditor) frame.getDocumentEditor()).getSavedFile());
			}
		}));
		return f;
	}

	@Test
	public void savedPixieFileOpensWithItsPainting() throws Exception {
		final File f = paintGreenAndSaveAs("page.pxi");
		// With the page closed, the green checked next can only come from the file.
		perform(frame.actions.closeImage);
		later(frame.actions.openImage);
		answerFileDialog(f);
		// Waits for the opened document to name f and to have a main image before its pixel is
		// read.
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				return f.equals(((FileDocumentEditor) frame.getDocumentEditor()).getSavedFile()) && Pixie.getMainImage(frame.getCanvas()) != null;
			}
		}));
		assertEquals(Color.green.getRGB(), pixel(50, 50));
	}

	@Test
	public void revertOfASavedPageBringsBackItsSavedPainting() throws Exception {
		// The flood tool stays selected after saving, so the drag below repaints the green layer
		// red.
		paintGreenAndSaveAs("revert.pxi");
		ColorObservable.immediate.setColor(Color.red);
		drag(50, 50);
		later(frame.actions.revert);
		// The dialog's title comes from the swing resources' warning-title string, and its OK
		// button confirms the revert.
		final Dialog d = waitForDialog(com.t4l.swing.resources.Messages.getString("MessageDialog.WarningTitle"));
		onEdt(new Runnable() {
			public void run() {
				button(d, "OK").doClick();
			}
		});
		// the page is read again from the file that this document itself holds locked
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				return pixel(50, 50) == Color.green.getRGB();
			}
		}));
		// back to the arrow and one page fewer, as the next tests expect (a window holds at most 10 pages)
		perform(frame.actions.arrowTool);
		onEdt(new Runnable() {
			public void run() {
				com.t4l.window.WindowManager.tryToClose(frame.getDocumentEditor(), false);
			}
		});
	}

	@Test
	public void spellCheckFromTheTextBoxMenuChangesTheWordToTheSuggestionChosen() throws Exception {
		// Spell checking is initialized before the text box menu's Check Spelling... is used.
		SpellCheck.initialize(false);
		// The text tool adds a selected text box; the leading selection is a scroll pane whose
		// first child is the text box.
		perform(frame.actions.textTool);
		final VisualScrollPane box = (VisualScrollPane) frame.getSelectionModel().getLeadingSelection();
		final VisualTextBox text = (VisualTextBox) box.getChildAt(0);
		onEdt(new Runnable() {
			public void run() {
				// hous is the only misspelt word, so the dialog stops there and house can be
				// chosen.
				text.setText("The little hous is red");
			}
		});
		// The item comes from the menu that right-clicking the scroll pane opens.
		final AbstractButton check = button(rightClick(box), "Check Spelling...");
		AppsTestSupport.later(new Runnable() {
			public void run() {
				check.doClick();
			}
		});
		final Dialog d = waitForDialog("Check Spelling");
		onEdt(new Runnable() {
			public void run() {
				((JList) AppsTestSupport.find(d, JList.class)).setSelectedValue("house", false);
				button(d, "Change").doClick();
			}
		});
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				return text.getText().equals("The little house is red");
			}
		}));
	}

	@Test
	public void sendToBackPutsTheTextBoxClickedJustAboveThePaintingLayer() throws Exception {
		perform(frame.actions.textTool);
		// A second box gives the top one another member below it to move past.
		perform(frame.actions.textTool);
		final VisualCanvas page = frame.getCanvas();
		// The page's last child is the one drawn on top.
		final VisualMember top = (VisualMember) page.getChildAt(page.getChildCount() - 1);
		final AbstractButton toBack = button(rightClick(top), "Send to Back");
		onEdt(new Runnable() {
			public void run() {
				toBack.doClick();
			}
		});
		// After Send to Back the box sits at the index right after the main image, so it stops
		// above the painting layer rather than under it.
		assertEquals(page.getIndex(Pixie.getMainImage(page)) + 1, page.getIndex(top));
	}

	@Test
	public void guideDraggedFromTheRulerEnablesTheViewMenusGuideItems() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				// Showing the rulers puts a ruler in the NORTH slot of the BorderLayout that holds
				// the content panel.
				frame.rulersItem.setSelected(true);
				JComponent c = frame.getVisualCanvasPanel().getContentPanel();
				Component ruler = ((BorderLayout) c.getParent().getLayout()).getLayoutComponent(BorderLayout.NORTH);
				// Converts content point (40,40) into ruler coordinates; the press starts 5 pixels
				// down inside the ruler at that x and the release lands on the page, dragging a
				// guide out.
				Point p = SwingUtilities.convertPoint(c, 40, 40, ruler);
				ruler.dispatchEvent(new MouseEvent(ruler, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, p.x, 5, 1, false, MouseEvent.BUTTON1));
				ruler.dispatchEvent(new MouseEvent(ruler, MouseEvent.MOUSE_RELEASED, 0, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
			}
		});
		// The single drag makes exactly one guide, and with a guide present the clear-guides item
		// is enabled.
		assertEquals(1, frame.getCanvas().getGuides().getGuidesCount());
		assertTrue(frame.guidesClearItem.isEnabled());
	}
}
