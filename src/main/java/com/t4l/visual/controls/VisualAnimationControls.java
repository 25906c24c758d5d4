/*
 * Mouse handling for the playback controller on non-GIF animation members while the canvas panel
 * is in playback mode. processEvent maps the point into controller space, relative to the
 * animation's screen bounds, then either handles clicks on the animation body or hit-tests named
 * hotspots for play, rewind, fast forward, the scrubber and its thumb. Holding rewind or fast
 * forward schedules a timed runnable that steps the held animation until a release stops it.
 * lastclick and clickedAnimation carry the pressed button and animation from press to release.
 */
package com.t4l.visual.controls;

import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

public class VisualAnimationControls extends VisualComponentControls {
    VisualCanvasPanel   vcp;
    DocumentEditor      docEditor;
    private static final int NOT_CONSUMED = 0;
    private static final int CONTROLS_CONSUMING = 1;
    private static final int SCROLLBAR_CONSUMING = 2;
    private MouseEvent lastEvent;
    private Point2D lastPoint;
    private AffineTransform lastScreenTransform;
    private AffineTransform lastAbstractTransform;
    int                     mouseIsDown;
    /**
     * Animation a press landed on; the stepping runnables act on it and stop themselves once it is
     * null.
     */
    VisualAnimationMember clickedAnimation;

    public VisualAnimationControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
        this.vcp = vcp;
        this.docEditor = docEditor;
    }

    public boolean contains(VisualComponent c, Point2D p) {
        return false;
    }

    public void eventWasConsumed(AWTEvent e) {
    }

    public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform,
                         AffineTransform abstractTransform)
    {
        return false;
    }

    /**
     * Button code from the last press, or -1; a release acts only when it lands on the same
     * button.
     */
    transient int       lastclick = -1;

    public boolean processEvent(AWTEvent e, VisualMember m, Point2D p,
                                AffineTransform screenTransform,
                                AffineTransform abstractTransform)
    {
        VisualCanvas c = vcp.getCanvas();
        if (c == null)
            return false;
        if (!(e instanceof MouseEvent))
            return false;
        if (vcp.getMode() != VisualCanvasPanel.PLAYBACK_MODE)
            return false;
        if (p == null || m == null || !m.contains(p))
            return false;
        if (!(m instanceof VisualAnimationMember))
            return false;
        if (m instanceof VisualGIFAnimationMember)
            return false;
        VisualAnimationMember anim = (VisualAnimationMember) m;
        // Screen bounds of the animation, whose corner is the origin of controller space.
        Rectangle2D r2d = vcp.transformToScreen(anim.getBounds());
        Point2D rp = new Point2D.Float((float) p.getX(), (float) p.getY());
        // adjust the point to be in VisualComponent guts space instead of global space
        rp.setLocation(rp.getX() - anim.getBounds().getX(), rp.getY() - anim.getBounds().getY());
        Point2D arp = vcp.transformToScreen(p);
        // adjust the point to be in Animation control space instead of global
        // space
        arp.setLocation(arp.getX() - r2d.getX(), arp.getY() - r2d.getY());
        // Hotspot rectangles keyed by name, in the same space as arp; without them nothing is
        // handled.
        Hashtable controlsRects = anim.getControlHotspots();
        if (controlsRects == null)
            return false;
        Rectangle2D r = (Rectangle2D) controlsRects.get("controlsrect");
        // Saved drag state is cleared on each event that gets here and refilled only by a drag
        // over the controller.
        lastEvent = null;
        lastPoint = null;
        lastScreenTransform = null;
        lastAbstractTransform = null;
        // Outside the controller: a press pauses a running animation and consumes the event, a
        // release ends any held button, and a double click starts a paused or stopped animation.
        if (r == null || !r.contains(arp)) {
            MouseEvent mouse = (MouseEvent) e;
            if (mouse.getID() == MouseEvent.MOUSE_PRESSED) {
                clickedAnimation = anim;
                if (anim.isRunning()) {
                    anim.pause();
                    return true;
                }
            } else if (mouse.getID() == MouseEvent.MOUSE_RELEASED) {
                releaseHeldButton();
            } else if (mouse.getID() == MouseEvent.MOUSE_CLICKED) {
                if (mouse.getClickCount() == 2) {
                    if (anim.isPaused() || !anim.isRunning()) {
                        anim.start();
                        return true;
                    }
                }
            }
            return false;
        }
        // button codes: 0 play, 1 rewind, 2 fast forward, 3 jump on scrubber, 4 thumb
        int click = -1;
        // Tested in this order, so the first matching hotspot wins and the scrubber counts only
        // when the point misses the buttons and thumb; a point in none leaves click at -1.
        if (((Rectangle2D) controlsRects.get("playrect")).contains(arp)) {
            click = 0;
        } else if (((Rectangle2D) controlsRects.get("rewrect")).contains(arp)) {
            click = 1;
        } else if (((Rectangle2D) controlsRects.get("ffwrect")).contains(arp)) {
            click = 2;
        } else if (((Rectangle2D) controlsRects.get("thumbrect")).contains(arp)) {
            click = 4;
        } else {
            if (((Rectangle2D) controlsRects.get("scrubberrect")).contains(arp)) {
                click = 3;
            }
        }
        MouseEvent mouse = (MouseEvent) e;
        // A press shows the pressed state for play, rewind, fast forward and thumb; rewind and
        // fast forward also schedule their stepping runnable with a delay of 200.
        if (mouse.getID() == MouseEvent.MOUSE_PRESSED) {
            clickedAnimation = anim;
            lastclick = click;
            if (click == 0) {
                anim.setControllerButtonClick(click);
            } else if (click == 1) {
                anim.setControllerButtonClick(click);
                ActionManager.scheduleTimedRunnable(rewRunnable, 200);
            } else if (click == 2) {
                anim.setControllerButtonClick(click);
                ActionManager.scheduleTimedRunnable(ffwRunnable, 200);
            } else if (click == 4)
                anim.setControllerButtonClick(click);
        } else if (mouse.getID() == MouseEvent.MOUSE_RELEASED) {
            // A release on another button than the pressed one cancels the held state instead of
            // acting.
            if (lastclick == click) {
                if (click == 0) {
                    if (anim.isRunning() && !anim.isPaused())
                        anim.pause();
                    else
                        anim.start();
                    lastclick = -1;
                } else if (click == 1) {
                    // A running stepping runnable is stopped; otherwise the click jumps by 5 in
                    // one go.
                    if (ActionManager.isRunning(rewRunnable)) {
                        ActionManager.stopRunnable(rewRunnable);
                    } else {
                        anim.incrementTime(-5);
                    }
                } else if (click == 2) {
                    if (ActionManager.isRunning(ffwRunnable)) {
                        ActionManager.stopRunnable(ffwRunnable);
                    } else {
                        anim.incrementTime(5);
                    }
                } else if (click == 3) {
                    Rectangle2D sr = (Rectangle2D) controlsRects.get("scrubberrect");
                    // Fraction along the scrubber: with minX 40 and width 200, x 90 gives
                    // (90-40)/200 = 0.25 for setTime.
                    double per = (arp.getX() - sr.getMinX()) / sr.getWidth();
                    anim.setTime((float) per);
                }
                anim.setControllerButtonClick(-1);
                clickedAnimation = null;
            } else {
                releaseHeldButton();
            }
        } else if (((MouseEvent) e).getID() == MouseEvent.MOUSE_DRAGGED) {
            lastEvent = (MouseEvent) e;
            lastPoint = (Point2D) p.clone();
            lastScreenTransform = (AffineTransform) screenTransform.clone();
            lastAbstractTransform = (AffineTransform) abstractTransform.clone();
            // Dragging the thumb seeks continuously with the same fraction as a scrubber click and
            // consumes the event.
            if (lastclick == 4) {
                Rectangle2D sr = (Rectangle2D) controlsRects.get("scrubberrect");
                double per = (arp.getX() - sr.getMinX()) / sr.getWidth();
                anim.setTime((float) per);
                return true;
            }
        }
        return false;
    }

    /**
     * Stops both stepping runnables, clears the pressed look on the held animation and forgets the
     * press.
     */
    private void releaseHeldButton() {
        if (ActionManager.isRunning(rewRunnable))
            ActionManager.stopRunnable(rewRunnable);
        if (ActionManager.isRunning(ffwRunnable))
            ActionManager.stopRunnable(ffwRunnable);
        if (clickedAnimation != null)
            clickedAnimation.setControllerButtonClick(-1);
        clickedAnimation = null;
        lastclick = -1;
    }

    /**
     * Steps the held animation back by one per run while its time is above zero.
     */
    Runnable rewRunnable = new Runnable() {
        public void run() {
            if (clickedAnimation == null) {
                ActionManager.stopRunnable(rewRunnable);
            } else {
                if (clickedAnimation.getCurrentTime() > 0) {
                    clickedAnimation.incrementTime(-1);
                }
            }
        }
    };

    /**
     * Steps the held animation forward by one per run while its time is below its length.
     */
    Runnable ffwRunnable = new Runnable() {
        public void run() {
            if (clickedAnimation == null)
                ActionManager.stopRunnable(ffwRunnable);
            else if (clickedAnimation.getCurrentTime() < clickedAnimation.getLength()) {
                clickedAnimation.incrementTime(1);
            }
        }
    };
}
