/*
 * GUI tests that drive the ImageBlender frame shared with ImageBlenderFrameTest. Before each test,
 * a new 100x80 picture gets one layer loaded from a PNG that is red on its left half and blue on
 * its right, and that layer is selected; after each test, every picture is closed. Swing work goes
 * through onEdt, frame actions through perform, and steps that finish on another thread are
 * awaited with waitFor. Most waits poll the action manager's count of performed actions, or a file
 * or window condition. The helpers read the layer's own pixels, or paint the whole canvas to see
 * what the picture shows.
 */
package com.t4l.ib;

import static com.t4l.ib.AppsTestSupport.answerFileDialog;
import static com.t4l.ib.AppsTestSupport.onEdt;
import static com.t4l.ib.AppsTestSupport.waitFor;
import static com.t4l.ib.ImageBlenderFrameTest.frame;
import static com.t4l.ib.ImageBlenderFrameTest.perform;
import static com.t4l.ib.ImageBlenderFrameTest.performLater;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.editor.Editor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.HandleEditor;
import com.t4l.editor.gui.BasicColorFillableEditor;
import com.t4l.ib.editors.IBEraserPainterEditor;
import com.t4l.ib.editors.IBGradientPainterEditor;
import com.t4l.ib.painttools.Lines;
import com.t4l.io.export.ExportDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilterUtilities;
import com.t4l.raster.paint.Selection;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.ColorWell;
import com.t4l.swing.FloatSlider;
import com.t4l.util.ColorObservable;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasSlideShow;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** ImageBlender's jobs that reach past one picture: effects, export, open, copy and paste, the show, flips; the gradient and line tools. */
public class ImageBlenderJobsTest {
	/**
	 * A temporary folder shared by every test in the class, for the source PNG and for the files
	 * that are saved or exported.
	 */
	static File dir;

	@BeforeClass
	public static void buildFrame() throws Exception {
		// Builds the one static frame that every test here uses.
		ImageBlenderFrameTest.buildFrame();
		dir = Files.createTempDirectory("ib-jobs").toFile();
	}

	/** Each test works on a new 100x80 picture with one layer, red on its left half and blue on its right. */
	@Before
	public void newPicture() throws Exception {
		// The same file is written again before each test, so each test starts from fresh halves.
		final File png = new File(dir, "halves.png");
		BufferedImage bi = new BufferedImage(100, 80, BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = bi.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 50, 80);
		g.setColor(Color.blue);
		g.fillRect(50, 0, 50, 80);
		ImageIO.write(bi, "png", png);
		// The picture and the layer are created on the event thread, because they change Swing
		// state.
		onEdt(new Runnable() {
			public void run() {
				frame.addCanvas(new VisualCanvas(Color.white, 100, 80), null, "Unknown");
				// The PNG becomes the new canvas's only layer, child 0, which layer() reads.
				frame.addClipart(png);
				// Effects, copy and flips work on the selection, so the layer is selected up
				// front.
				frame.getSelectionModel().setSelection(new Object[] { frame.getCanvas().getChildAt(0) });
			}
		});
	}

	/** A window holds at most 10 pictures, so each test's pictures are closed after it. */
	@After
	public void closePictures() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				// The loop ends only if each close takes one picture away.
				while (frame.getDocumentManager().getDocumentEditorCount() > 0)
					WindowManager.tryToClose(frame.getDocumentEditor(), false);
			}
		});
	}

	static VisualImage layer() {
		// Always the first child of whichever canvas is current, so after a new picture is added
		// it refers to that picture's layer.
		return (VisualImage) frame.getCanvas().getChildAt(0);
	}

	/** The color shown a quarter of the way across the layer, as the picture paints it. */
	static int leftQuarter() {
		VisualCanvas c = frame.getCanvas();
		// Paints the whole canvas, fill included, instead of reading the layer's image, so flips
		// and pastes are seen as they are shown.
		BufferedImage bi = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		c.paint(bi.createGraphics(), true);
		Rectangle2D r = layer().getBounds();
		// Samples the layer's horizontal quarter point at its vertical centre, with alpha masked
		// off; that point is on the red half before a horizontal flip and on the blue half after
		// one.
		return bi.getRGB((int) (r.getX() + r.getWidth() / 4), (int) r.getCenterY()) & 0xffffff;
	}

	/** Presses Apply; the effect runs on its own thread, and is one step to undo once it is done. */
	static void apply(ImageBlenderEffectsPanel p) throws Exception {
		// The count is read before the click, so the wait below looks for exactly one new action.
		final int count = frame.getActionManager().getPerformedActionCount();
		click(p.applyEffect);
		// The test fails if the count does not reach count + 1 within waitFor's limit.
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				return frame.getActionManager().getPerformedActionCount() == count + 1;
			}
		}));
	}

	static void click(final JButton b) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	@Test
	public void anEffectChangesTheLayerAndUndoBringsItBack() throws Exception {
		final ImageBlenderEffectsPanel p = frame.effectsPanel;
		// The first JList inside the effects panel, which lists the folders and the effects.
		final JList list = (JList) AppsTestSupport.find(p, JList.class);
		onEdt(new Runnable() {
			public void run() {
				// A folder is selected and Apply is pressed to enter it, and only then is the
				// effect inside selected, as editAndApply does with Enhance.
				list.setSelectedValue(p.fxCategoryPhotographic, false);
				p.applyEffect.doClick();
				list.setSelectedValue(p.fxNegative, false);
			}
		});
		apply(p);
		// (0, 0) is on the red half; Negative turns 0xff0000 into 0x00ffff.
		assertEquals(0x00ffff, layer().getBufferedImage().getRGB(0, 0) & 0xffffff);
		perform(frame.actions.undo);
		// A single undo is enough, because the effect is recorded as one action.
		assertEquals(0xff0000, layer().getBufferedImage().getRGB(0, 0) & 0xffffff);
	}

	/** Brightness and Contrast, and Hue and Saturation, are set with the sliders of their Edit... dialogs, and OK applies them. */
	@Test
	public void brightnessAndHueAreSetInTheirEditDialogsAndApplied() throws Exception {
		try {
			// Brightness with its slider at 0.75 is expected to turn the red corner into 0xff8080.
			assertEquals(0xff8080, editAndApply(frame.effectsPanel.fxBrightness, 0.75f));
			// Hue with its slider at 0.5 is expected to turn red into 0x00ffff.
			assertEquals(0x00ffff, editAndApply(frame.effectsPanel.fxHue, 0.5f));
		} finally {
			// Resets the panel's label even when an assertion fails, so later tests find the panel
			// as editAndApply leaves it before choosing.
			onEdt(new Runnable() {
				public void run() {
					frame.effectsPanel.updateLabel(null);
				}
			});
		}
	}

	/**
	 * From the folders, chooses the effect in the Enhance folder, presses Edit..., sets the dialog's
	 * first slider to v and presses OK; returns the layer's top-left color once the effect is applied,
	 * and undoes it.
	 */
	static int editAndApply(final JLabel effect, final float v) throws Exception {
		final ImageBlenderEffectsPanel p = frame.effectsPanel;
		final JList list = (JList) AppsTestSupport.find(p, JList.class);
		onEdt(new Runnable() {
			public void run() {
				// Resets the panel first, so the selection below starts from the folder list.
				p.updateLabel(null);
				list.setSelectedValue(p.fxCategoryEnhance, false);
				p.applyEffect.doClick();
				list.setSelectedValue(effect, false);
			}
		});
		// Checks that Edit... is enabled before it is pressed; if it were not, the dialog below
		// would never open.
		assertTrue(p.editEffect.isEnabled());
		// Read before the dialog opens, so the wait below counts only the action made by OK.
		final int count = frame.getActionManager().getPerformedActionCount();
		// Queued instead of run through onEdt, so this thread is not held while the dialog is open
		// and can go on to find it.
		AppsTestSupport.later(new Runnable() {
			public void run() {
				p.editEffect.doClick();
			}
		});
		// The dialog is found by its title, which is the localized name of the effect.
		final JDialog d = (JDialog) AppsTestSupport.waitForDialog(ImageFilterUtilities.getLocalizedName(effect.getName()));
		onEdt(new Runnable() {
			public void run() {
				((FloatSlider) AppsTestSupport.find(d, FloatSlider.class)).setFloatValue(v);
				// The default button is OK, and pressing it applies the effect with the slider's
				// new value.
				d.getRootPane().getDefaultButton().doClick();
			}
		});
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				return frame.getActionManager().getPerformedActionCount() == count + 1;
			}
		}));
		// Read before the undo, which puts the red back.
		int rgb = layer().getBufferedImage().getRGB(0, 0) & 0xffffff;
		perform(frame.actions.undo);
		// Every call leaves the layer red again, so the calls in one test each start from the same
		// pixels.
		assertEquals(0xff0000, layer().getBufferedImage().getRGB(0, 0) & 0xffffff);
		return rgb;
	}

	/** Cancel in an Edit... dialog gives the effect back the settings last chosen with OK, and Apply applies those. */
	@Test
	public void cancelInAnEditDialogKeepsTheSettingsLastChosenWithOK() throws Exception {
		final ImageBlenderEffectsPanel p = frame.effectsPanel;
		try {
			// OK here stores the hue setting of 0.5, which Cancel must then keep.
			assertEquals(0x00ffff, editAndApply(p.fxHue, 0.5f));
			// Queued, for the same reason as in editAndApply.
			AppsTestSupport.later(new Runnable() {
				public void run() {
					p.editEffect.doClick();
				}
			});
			// The same dialog opens again, showing the stored settings.
			final JDialog d = (JDialog) AppsTestSupport.waitForDialog(ImageFilterUtilities.getLocalizedName(p.fxHue.getName()));
			onEdt(new Runnable() {
				public void run() {
					((FloatSlider) AppsTestSupport.find(d, FloatSlider.class)).setFloatValue(-0.25f);
					// Cancel is the button beside OK
					((JButton) d.getRootPane().getDefaultButton().getParent().getComponent(0)).doClick();
				}
			});
			// Apply with no dialog open uses the settings the effect now holds.
			apply(p);
			// Still 0x00ffff, so the -0.25 set before Cancel was thrown away.
			assertEquals(0x00ffff, layer().getBufferedImage().getRGB(0, 0) & 0xffffff);
		} finally {
			onEdt(new Runnable() {
				public void run() {
					p.updateLabel(null);
				}
			});
		}
	}

	@Test
	public void exportWritesThePictureToTheFileNamed() throws Exception {
		final File out = new File(dir, "exported.png");
		// Export opens ExportDialog first; the file dialog comes only after its default button is
		// pressed.
		perform(frame.actions.exportImage);
		// Waits for the export dialog by its localized title.
		final java.awt.Dialog d = AppsTestSupport.waitForDialog(ExportDialog.strings.getString("ExportDialog.ExportTitle"));
		onEdt(new Runnable() {
			public void run() {
				((javax.swing.JDialog) d).getRootPane().getDefaultButton().doClick();
			}
		});
		// Answers the file dialog that follows, naming the output file.
		answerFileDialog(out);
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				// The export must have cleared its in-progress flag and written some bytes before
				// the file is read.
				return !frame.exportInProgress && out.length() > 0;
			}
		}));
		BufferedImage read = ImageIO.read(out);
		// The image read back keeps the picture's 100x80 size.
		assertEquals(100, read.getWidth());
		assertEquals(80, read.getHeight());
	}

	@Test
	public void aSavedPictureOpensWithItsLayers() throws Exception {
		// Adds a second layer, so the file saved below holds two.
		perform(frame.actions.lpNew);
		final File ibf = new File(dir, "layers.ibf");
		perform(frame.actions.saveImageAs);
		// Gives the save dialog the file name; the save then runs without the test waiting on it.
		answerFileDialog(ibf);
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				// Waits until the file has content and Open is enabled again, which is the
				// condition taken here as the end of the save.
				return ibf.length() > 0 && frame.actions.openImage.isEnabled();
			}
		}));
		// Closes the picture that was saved, so the file is opened as a new document.
		perform(frame.actions.closeImage);
		// Read after the close, so the wait below looks for exactly one more document.
		final int docs = frame.getDocumentManager().getDocumentEditorCount();
		// Queued, so the file dialog that Open shows does not hold this thread.
		performLater(frame.actions.openImage);
		answerFileDialog(ibf);
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				return frame.getDocumentManager().getDocumentEditorCount() == docs + 1;
			}
		}));
		VisualCanvas c = frame.getCanvas();
		// Both layers come back, the second one still named Layer 2.
		assertEquals(2, c.getChildCount());
		assertEquals("Layer 2", ((VisualMember) c.getChildAt(1)).getName());
		// The first layer still has its red corner, so the pixels were saved as well as the
		// structure.
		assertEquals(0xff0000, ((VisualImage) c.getChildAt(0)).getBufferedImage().getRGB(0, 0) & 0xffffff);
	}

	@Test
	public void aLayerCopiedInOnePicturePastesIntoAnother() throws Exception {
		// Copies the selected red and blue layer.
		perform(frame.actions.copy);
		onEdt(new Runnable() {
			public void run() {
				// The new picture becomes the current canvas and has no layers yet.
				frame.addCanvas(new VisualCanvas(Color.white, 100, 80), null, "Unknown");
			}
		});
		assertEquals(0, frame.getCanvas().getChildCount());
		// Pastes into the new picture.
		perform(frame.actions.paste);
		assertEquals(1, frame.getCanvas().getChildCount());
		// Red at the quarter point shows the pasted layer is the red and blue one, unflipped.
		assertEquals(0xff0000, leftQuarter());
	}

	@Test
	public void theShowOpensAWindowAndAKeyEndsIt() throws Exception {
		perform(frame.actions.showDefault);
		// A one-element array, so the condition's inner class can hand back the window it finds.
		final VisualCanvasSlideShow[] show = new VisualCanvasSlideShow[1];
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				Window[] w = Window.getWindows();
				// Scans every window for a showing slide show; the show opens on its own time, so
				// the scan repeats until one turns up.
				for (int i = 0; i < w.length; i++)
					if (w[i] instanceof VisualCanvasSlideShow && w[i].isShowing())
						show[0] = (VisualCanvasSlideShow) w[i];
				return show[0] != null;
			}
		}));
		onEdt(new Runnable() {
			public void run() {
				// Sends Escape to the show window itself.
				show[0].dispatchEvent(new KeyEvent(show[0], KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
			}
		});
		// Checked at once, because dispatchEvent handles the key on the event thread before it
		// returns, so the show must be closed by then.
		assertTrue(!show[0].isShowing());
	}

	@Test
	public void flipHorizontalInTheObjectMenuFlipsTheLayerAndUndoFlipsItBack() throws Exception {
		// Before the flip, red is on the left.
		assertEquals(0xff0000, leftQuarter());
		final JMenuItem[] item = new JMenuItem[1];
		// The item is found by its text, and the search repeats until the Object menu holds an
		// item named Flip Horizontal.
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				javax.swing.JMenu m = frame.getObjectMenu();
				for (int i = 0; i < m.getItemCount(); i++)
					if (m.getItem(i) != null && "Flip Horizontal".equals(m.getItem(i).getText()))
						item[0] = m.getItem(i);
				return item[0] != null;
			}
		}));
		onEdt(new Runnable() {
			public void run() {
				// Runs the menu item on the event thread, as a user's click would.
				item[0].doClick();
			}
		});
		// After the horizontal flip, the blue half is on the left.
		assertEquals(0x0000ff, leftQuarter());
		perform(frame.actions.undo);
		// A single undo puts red back on the left.
		assertEquals(0xff0000, leftQuarter());
	}

	@Test
	public void theGradientToolShowsItsAngleDial() throws Exception {
		// Switching to the gradient tool puts its editor among the editing panel's object editors.
		perform(frame.actions.gradientTool);
		Editor[] e = frame.editingPanel.getObjectEditors();
		Editor g = null;
		// If more than one editor matches, the last one is kept; if none matches, g stays null and
		// the test fails on the next line.
		for (int i = 0; i < e.length; i++)
			if (e[i] instanceof IBGradientPainterEditor)
				g = e[i];
		// The first AnglePanel inside the gradient editor's panel.
		final Component dial = AppsTestSupport.find(g.getPanel(), AnglePanel.class);
		// the dial is laid out in a panel narrower than it asks for, and must keep a size to turn
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				return dial.isShowing() && dial.getWidth() >= 60;
			}
		}));
		// Switches back to the arrow tool, so later tests do not start in the gradient tool.
		perform(frame.actions.arrowTool);
	}

	/** A fill set outside the fill editors shows in them once they are updated for the picture. */
	@Test
	public void theFillEditorsShowAFillSetOutsideThem() throws Exception {
		// A one-element array, so the editor made on the event thread can be read after onEdt
		// returns.
		final Editor[] e = new Editor[1];
		onEdt(new Runnable() {
			public void run() {
				// Built before the fill is set, so green can reach it only through the update
				// below.
				e[0] = new BasicColorFillableEditor(frame);
				// Selects the canvas itself, so the fill being shown is the canvas's own.
				frame.getSelectionModel().setSelection(new Object[] { frame.getCanvas() });
				frame.getCanvas().setFill(Color.green);
				FillableEditor.update(frame.getDocumentEditor());
			}
		});
		// The editor's color well shows green after the update.
		assertEquals(Color.green, ((ColorWell) AppsTestSupport.find(e[0].getPanel(), ColorWell.class)).getColor());
	}

	@Test
	public void thePerspectiveHandlesChosenInTheHandlesMenuAreTheOnesShown() throws Exception {
		// The frame's handle editor, looked up by its key in the document manager.
		final HandleEditor h = (HandleEditor) frame.getDocumentManager().get(HandleEditor.HANDLE_EDITOR_KEY, null);
		onEdt(new Runnable() {
			public void run() {
				// Nothing is selected when the mode is changed.
				frame.getSelectionModel().setSelection(new Object[0]);
				// scale, rotate, skew, perspective, warp, a separator, off
				h.getMenu().getItem(3).doClick();
			}
		});
		// The handles' transforms are now in perspective mode.
		assertEquals(VisualTransformControls.MODE_PERSPECTIVE, h.getTransforms().getMode());
	}

	/** The eraser's panel, first asked for, fills its list of brushes on the event thread. */
	@Test
	public void theEraserPanelFillsItsBrushListOnTheEventThread() throws Exception {
		// One-element arrays, so the listener and the condition can write and read these values
		// from inner classes.
		final JList[] list = new JList[1];
		final boolean[] offEdt = new boolean[1];
		onEdt(new Runnable() {
			public void run() {
				// The panel is first asked for here; the listener is added in the same
				// event-thread step, so brushes added afterwards are seen.
				list[0] = (JList) AppsTestSupport.find(new IBEraserPainterEditor(frame).getPanel(), JList.class);
				list[0].getModel().addListDataListener(new ListDataListener() {
					public void intervalAdded(ListDataEvent e) {
						// ORed in, so one add from any other thread is enough to make the test
						// fail.
						offEdt[0] |= !SwingUtilities.isEventDispatchThread();
					}

					public void intervalRemoved(ListDataEvent e) {
					}

					public void contentsChanged(ListDataEvent e) {
					}
				});
			}
		});
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				// Waits until at least one brush is in the list.
				return list[0].getModel().getSize() > 0;
			}
		}));
		assertFalse(offEdt[0]);
	}

	@Test
	public void theLineToolDrawsAnArrowHeadWhenOneIsChosen() throws Exception {
		// Arrow head at the start of the line only, a width of 4, and black as the color.
		PreferenceManager.roaming.setBoolean(Lines.beginarrow, true);
		PreferenceManager.roaming.setBoolean(Lines.endarrow, false);
		PreferenceManager.roaming.setFloat(Lines.widthsetting, 4f);
		ColorObservable.immediate.setColor(Color.black);
		perform(frame.actions.lineTool);
		// Draws a horizontal line from left to right in the canvas panel.
		AppsTestSupport.drag(frame.getVisualCanvasPanel(), 52, 40, 68, 40);
		perform(frame.actions.arrowTool);
		// Turns the start arrow off again, so later tests draw plain lines.
		PreferenceManager.roaming.setBoolean(Lines.beginarrow, false);
		// the layer lies at (30, 24); a line 4 wide has a head 18 wide, reaching 3 below the line here
		assertEquals(0, layer().getBufferedImage().getRGB(32, 16) & 0xffffff);
		// Both points are expected to be black; they are covered by the start arrow's head.
		assertEquals(0, layer().getBufferedImage().getRGB(32, 19) & 0xffffff);
	}

	static int[] layerPixels() {
		BufferedImage bi = layer().getBufferedImage();
		// Every pixel of the layer's own image, as one row-major array, so that arrays taken
		// before and after can be compared exactly.
		return bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth());
	}

	/** Zoomed in, the selected areas have fractional edges; the pixels lifted are the pixels put back. With no layer chosen, a lasso selects nothing. */
	@Test
	public void selectNoneAndUndoOfADeleteGiveBackThePixelsASelectionTook() throws Exception {
		// Zooms in, so the drag positions below fall on fractional picture coordinates.
		perform(frame.actions.zoomInButton);
		int[] before = layerPixels();
		perform(frame.actions.selectionTool);
		// A rectangle selection whose far corner is at a fractional position.
		AppsTestSupport.drag(frame.getVisualCanvasPanel(), 37, 29, 61.4, 47.4);
		// Select None drops the lifted pixels back, and every pixel must match its value from
		// before.
		perform(frame.actions.unselect);
		assertArrayEquals(before, layerPixels());
		// The selection tool's shape comes from a preference; lasso mode is set here.
		PreferenceManager.roaming.setInt(Selection.TYPE_KEY, Selection.MODE_LASSO);
		// The lasso is drawn through several points with fractional positions.
		AppsTestSupport.drag(frame.getVisualCanvasPanel(), 59.4, 40, 56.4, 48, 48.6, 46, 40, 44.8, 37.2, 33.8, 48, 31, 54.9, 33.8);
		perform(frame.actions.unselect);
		assertArrayEquals(before, layerPixels());
		onEdt(new Runnable() {
			public void run() {
				frame.imageColorOffItem.doClick();
			}
		});
		// Per the comment above this test, this lasso is drawn with no layer chosen and must
		// select nothing.
		AppsTestSupport.drag(frame.getVisualCanvasPanel(), 59.4, 40, 56.4, 48, 48.6, 46);
		onEdt(new Runnable() {
			public void run() {
				// Selects the layer again before the oval selection.
				frame.getSelectionModel().setSelection(new Object[] { frame.getCanvas().getChildAt(0) });
			}
		});
		PreferenceManager.roaming.setInt(Selection.TYPE_KEY, Selection.MODE_OVAL);
		AppsTestSupport.drag(frame.getVisualCanvasPanel(), 37, 29, 61, 47);
		// Deletes the selected pixels, and undo puts them back.
		perform(frame.actions.delete);
		perform(frame.actions.undo);
		perform(frame.actions.unselect);
		// Puts rectangle mode back and returns to the arrow tool, so later tests start with the
		// defaults.
		PreferenceManager.roaming.setInt(Selection.TYPE_KEY, Selection.MODE_RECT);
		perform(frame.actions.arrowTool);
		// After the delete, the undo and Select None, the layer matches its starting pixels
		// exactly.
		assertArrayEquals(before, layerPixels());
	}
}
