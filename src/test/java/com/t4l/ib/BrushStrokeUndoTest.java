/*
 * Drives ImageBlenderFrame's paint tools with synthetic mouse events dispatched on the event
 * thread to the canvas panel's content component. The tests then check a layer's pixels and the
 * action manager's performed count. openWithALayer prepares the environment, opens a frame on a
 * blank 100x80 picture and adds one layer. The static frame and count are shared between the test
 * methods and the runnables that run on the event thread.
 */
package com.t4l.ib;

import static com.t4l.ib.AppsTestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.ib.painttools.Brush;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.ColorObservable;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Action;
import javax.swing.JComponent;

import org.junit.Test;

/** A stroke of the brush tool, as the picture's mouse events reach it, is one step to undo and redo. */
public class BrushStrokeUndoTest {
	static ImageBlenderFrame frame;
	static int count;

	/**
	 * Runs the action on the event thread and waits, so its effects can be read as soon as this
	 * returns.
	 */
	static void perform(final Action a) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				a.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, null));
			}
		});
	}

	/** Opens the editor on a 100x80 picture with one new layer. */
	static void openWithALayer() throws Exception {
		AppsTestSupport.initialize("ImageBlender");
		onEdt(new Runnable() {
			public void run() {
				frame = new ImageBlenderFrame(null);
				frame.setVisible(true);
				frame.addCanvas(new VisualCanvas(Color.white, 100, 80), null, "Unknown");
			}
		});
		// The new layer is added only after the picture exists, because the canvas is created in
		// the runnable above.
		perform(frame.actions.lpNew);
	}

	static int alphaOnStroke() {
		VisualImage layer = (VisualImage) frame.getCanvas().getChildAt(0);
		// The top byte of the ARGB pixel is its alpha, so 0 means the layer is fully transparent
		// at (40, 35).
		return layer.getBufferedImage().getRGB(40, 35) >>> 24;
	}

	@Test
	public void brushStrokeIsUndoneAndRedone() throws Exception {
		openWithALayer();
		perform(frame.actions.brushTool);
		onEdt(new Runnable() {
			public void run() {
				// The count is taken on the event thread just before the press, so the checks
				// below count only the stroke.
				count = frame.getActionManager().getPerformedActionCount();
				VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
				JComponent c = vcp.getContentPanel();
				// Page points are mapped to component coordinates, so the stroke lands at the same
				// pixels whatever the zoom.
				Point2D a = vcp.transformToScreen(new Point2D.Double(20, 20));
				Point2D m = vcp.transformToScreen(new Point2D.Double(30, 27));
				Point2D b = vcp.transformToScreen(new Point2D.Double(60, 50));
				// One timestamp serves every event, since only the order of dispatch matters here.
				long t = System.currentTimeMillis();
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, (int) a.getX(), (int) a.getY(), 1, false, MouseEvent.BUTTON1));
				// a small brush, so (40, 35) lies only on the last part of the stroke
				PreferenceManager.roaming.setFloat(Brush.brush_size, 8f);
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t, InputEvent.BUTTON1_DOWN_MASK, (int) m.getX(), (int) m.getY(), 1, false, MouseEvent.BUTTON1));
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t, InputEvent.BUTTON1_DOWN_MASK, (int) b.getX(), (int) b.getY(), 1, false, MouseEvent.BUTTON1));
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, (int) b.getX(), (int) b.getY(), 1, false, MouseEvent.BUTTON1));
			}
		});
		// The press, the two drags and the release add up to exactly one performed action.
		assertEquals(count + 1, frame.getActionManager().getPerformedActionCount());
		assertTrue(frame.actions.undo.isEnabled());
		assertTrue(alphaOnStroke() > 0);
		perform(frame.actions.undo);
		// Undo brings back the new layer's transparent pixel.
		assertEquals(0, alphaOnStroke());
		assertTrue(frame.actions.redo.isEnabled());
		perform(frame.actions.redo);
		assertTrue(alphaOnStroke() > 0);
		// Redo puts the stroke back without adding a second performed action.
		assertEquals(count + 1, frame.getActionManager().getPerformedActionCount());
		AppsTestSupport.close(frame);
	}

	@Test
	public void fillClickInALayerAwayFromTheOriginFills() throws Exception {
		openWithALayer();
		// The fill colour is chosen before the tool is picked.
		ColorObservable.immediate.setColor(Color.red);
		perform(frame.actions.floodTool);
		final VisualImage layer = (VisualImage) frame.getCanvas().getChildAt(0);
		onEdt(new Runnable() {
			public void run() {
				// picking the tool spread the layer over the page; move it to (30, 30), keeping its size
				layer.setBounds(new Rectangle2D.Double(30, 30, 100, 80));
				count = frame.getActionManager().getPerformedActionCount();
			}
		});
		// The pixel is read after the bounds change has finished on the event thread.
		int before = layer.getBufferedImage().getRGB(20, 15);
		// page (50, 45) is the layer's pixel (20, 15); drag waits for the fill queued on the event thread
		AppsTestSupport.drag(frame.getVisualCanvasPanel(), 50, 45);
		// The single click performs exactly one fill action.
		assertEquals(count + 1, frame.getActionManager().getPerformedActionCount());
		assertTrue(before != layer.getBufferedImage().getRGB(20, 15));
		AppsTestSupport.close(frame);
	}
}
