/*
 * A paint tool that stamps brush images loaded from a user-chosen file onto the target
 * VisualImage. The mode, brush size and source file are read from roaming preferences. initPainter
 * loads the file into the members list (snippet archive, animated frames, or a single member) and
 * picks the current stamp. The mouse handlers then draw into the image's BufferedImage through g2,
 * cycling through members from one brush placement to the next. Splatter mode repeats dabs on a
 * timer while the button is held, roller mode lays rotated copies along the drag, and stamp mode
 * shows the current member under the pointer and paints it once per press.
 */
package com.t4l.ib.painttools;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.gif.Gif;
import com.t4l.image.ImageUtilities;
import com.t4l.io.Tablet;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.PathPainter;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ChangeImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;

import java.awt.AlphaComposite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Blender extends Painter {
	/**
	 * Mode values are compared against the integer stored under the blender_type preference;
	 * initPainter copies that value into mode.
	 */
	public static int MODE_SPLATTER = 0;
	public static int MODE_STAMP = 1;
	public static int MODE_STETCH = 2;
	public static int MODE_ROLLER = 3;
	int mode = MODE_SPLATTER;

	/**
	 * Keys into PreferenceManager.roaming: the mode, the brush size (default 20, in document
	 * units) and the path of the brush source file.
	 */
	public static String blender_type = "blender_type";
	public static String blender_size = "blender_size";
	public static String blender_file = "blender_file";

	ApplicationFrame frame;
	VisualImage vi;
	BufferedImage bi;

	/**
	 * members holds the brush sources in cycle order, either VisualMembers or BufferedImages.
	 * memberImages caches the rendered brush bitmap for each member during a stroke, and
	 * cleanupPaint empties it. stamp is the member shown under the pointer in stamp mode; it is
	 * temporarily added as a child of the target member.
	 */
	Vector members = new Vector();
	Hashtable memberImages = new Hashtable();
	VisualMember stamp;

	Thread paintingThread;
	/**
	 * Interval in milliseconds between repeated splatter dabs; it is shortened to 20 on Mac.
	 */
	int threadPause = 50;

	private int prevX;
	private int prevY;
	private int startX;
	private int startY;
	private boolean active;

	private boolean dragging;
	static float strokeWidth = 20;
	private final Object synchronizationLock = new Object();
	ChangeImageAction changeImageAction;

	public Blender(ApplicationFrame frame) {
		super(frame);
		this.frame = frame;
		if (OSTricks.usingMac)
			threadPause = 20;
	}

	Cursor splatterCursor = Tech4Learning.createCursor("ib/resources/cursors/cursorBlenderSpray.gif", new Point(1, 2), "Splatter");

	Cursor rollerCursor = Tech4Learning.createCursor("ib/resources/cursors/cursorBlenderRoller.gif", new Point(7, 0), "Roller");

	private void setCursor() {
		VisualCanvasPanel vcp = getVCP();
		if (vcp == null)
			return;

		if (mode == MODE_SPLATTER)
			vcp.setContentCursor(splatterCursor);
		else if (mode == MODE_ROLLER)
			vcp.setContentCursor(rollerCursor);
		else if (mode == MODE_STAMP) {
			// In stamp mode the stamp member itself follows the pointer, so the system cursor is
			// hidden.
			vcp.setContentCursor(transparentCursor);
		}
		else {
			vcp.setContentCursor(null);
		}
	}

	/**
	 * While Shift is held this is false, so getCurrentBrush keeps reusing the same member instead
	 * of advancing. g2 draws into the target bitmap and is created on each new stroke in
	 * mousePressed.
	 */
	boolean okToIncrement = true;
	Graphics2D g2;

	public void keyPressed(KeyEvent e) {
		super.keyPressed(e);
		int key = e.getKeyCode();
		if (key == KeyEvent.VK_SHIFT)
			okToIncrement = false;
	}

	public void keyReleased(KeyEvent e) {
		super.keyReleased(e);
		int key = e.getKeyCode();

		if (key == KeyEvent.VK_SHIFT)
			okToIncrement = true;

		// Space advances the cycle by hand, wrapping past the last member back to 0. In stamp mode
		// the displayed stamp is replaced, and the old stamp's transform is applied to the new
		// one. The member is unlocked only for the transform call, and its lock state is then
		// restored.
		if (key == KeyEvent.VK_SPACE) {
			currentCycle++;
			if (currentCycle >= members.size()) {
				currentCycle = 0;
			}
			if (mode == MODE_STAMP && stamp != null) {
				if (getTargetMember() == null)
					return;
				VisualCanvasPanel vcp = getVCP();
				AffineTransform t = stamp.getTransform();
				getTargetMember().remove(stamp);
				stamp = (VisualMember) members.get(currentCycle);
				getTargetMember().add(stamp);
				boolean locked = stamp.isLocked();
				stamp.setLocked(false);
				stamp.transform(t);
				stamp.setLocked(locked);
				vcp.repaint(stamp.getBounds(true, true), false);
			}
		}
	}

	public void mouseEntered(MouseEvent arg0) {
		// Preferences are re-read whenever the pointer enters, so a changed mode, size or file
		// takes effect before the next stroke.
		initPainter();
		setCursor();
		if (mode == MODE_STAMP && getTargetMember() != null && stamp != null) {
			getTargetMember().add(stamp);
		}
	}

	public void mouseExited(MouseEvent arg0) {
		// The preview stamp is removed on exit so it does not remain in the target member.
		if (mode == MODE_STAMP && getTargetMember() != null && stamp != null) {
			getTargetMember().remove(stamp);
			getVCP().repaint();
		}
	}

	public void mouseMoved(MouseEvent e) {
		setCursor();
		if (mode == MODE_STAMP && getVCP() != null && stamp != null) {
			Point2D mloc = getVCP().transformToAbstract(e.getPoint());
			moveStamp(mloc);
		}
	}

	/**
	 * Scales the stamp so its longer side equals the brush size and centres it on the pointer. For
	 * example, bounds of 40x20 with size 20 give ratio 0.5 and a 20x10 box; at pointer (100,100)
	 * that box is (90,95,20,10). Both the old and new bounds are repainted so no trail is left.
	 */
	private void moveStamp(Point2D mloc) {
		if (stamp == null)
			return;
		float z = PreferenceManager.roaming.getFloat(blender_size, 20f);
		Rectangle2D r2 = stamp.getBounds(true, true);
		double ratio = z / (Math.max(r2.getWidth(), r2.getHeight()));
		double nwidth = r2.getWidth() * ratio;
		double nheight = r2.getHeight() * ratio;
		double nx = mloc.getX() - nwidth / 2;
		double ny = mloc.getY() - nheight / 2;
		Rectangle2D nr = new Rectangle2D.Double(nx, ny, nwidth, nheight);
		AffineTransform t = AffineTransformUtils.createTransform(r2, nr);

		boolean locked = stamp.isLocked();
		stamp.setLocked(false);
		stamp.transform(t);
		stamp.setLocked(locked);

		VisualCanvasPanel vcp = getVCP();
		vcp.repaint(r2, false);
		vcp.repaint(stamp.getBounds(true, true), false);
	}

	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);

		// Resetting lx and ly to -1 makes drawRoller draw its first stamp of this stroke
		// unconditionally.
		lx = ly = -1;
		active = false;

		// Stops any splatter timer still running from an earlier press before a new stroke starts.
		ActionManager.stopRunnable(tpRunnable);

		VisualCanvasPanel vcp = getVCP();
		vcp.getCanvas();

		VisualMember m = getTargetMember();

		if (m instanceof VisualImage) {
			// If a stroke is still marked as dragging (no release since the last press), the
			// existing vi, bi and g2 are kept.
			if (dragging)
				return;
			vi = (VisualImage) m;
			bi = vi.getBufferedImage();
			if (OSTricks.usingTiger)
				ImageUtilities.prepImageForTiger(bi);
			g2 = bi.createGraphics();
			setQuality(g2, 1);
			// Coordinates given to g2 are mapped through the inverse of the image's transform; a
			// non-invertible transform leaves g2 untransformed.
			if (vi.getTransform() != null) {
				try {
					g2.setTransform(vi.getTransform().createInverse());
				}
				catch (NoninvertibleTransformException e1) {
				}
			}
		}
		else {
			System.out.println("getSelectedMember isnt a VisualImage");
			changeImageAction = null;
			vi = null;
			return;
		}

		if (mode == MODE_STAMP && stamp != null) {
			try {
				// The action is built before the bitmap is modified and is performed only after
				// the stamp has been painted into it.
				ChangeImageAction action = new ChangeImageAction(frame.getDocumentEditor(), vi, null);

				Graphics2D g = bi.createGraphics();
				setQuality(g, 1);
				// A negative pressure applies no composite, so full opacity is kept. Readings
				// below 0.95 are scaled by 0.75, for example 0.8 becomes alpha 0.6, while 0.95 and
				// above are used unchanged.
				float pressure = Tablet.getTabletPressure();
				if (pressure >= 0) {
					if (pressure < 0.95)
						pressure *= 0.75;
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, pressure));
				}

				Rectangle2D vib = vi.getBounds();
				// The stamp is laid out in document coordinates, so shifting by the image's origin
				// places it in bitmap pixels.
				g.translate(-vib.getX(), -vib.getY());

				stamp.paint(g, false);
				g.dispose();

				vi.setBufferedImage(bi);

				frame.getDocumentEditor().getActionManager().perform(action);
			}
			catch (Exception e2) {
				e2.printStackTrace();
			}
			// After each stamp the next member replaces the preview unless Shift is held.
			// moveStamp then sizes the new preview and centres it on the pointer.
			if (okToIncrement) {
				currentCycle++;
				if (currentCycle >= members.size()) {
					currentCycle = 0;
				}
				getTargetMember().remove(stamp);
				stamp = (VisualMember) members.get(currentCycle);
				getTargetMember().add(stamp);
			}
			Point2D mloc = vcp.transformToAbstract(e.getPoint());
			moveStamp(mloc);
			return;
		}
		// Non-stamp modes collect a whole stroke into one ChangeImageAction, which mouseReleased
		// performs.
		changeImageAction = null;

		if (dragging)
			return;

		try {
			changeImageAction = new ChangeImageAction(frame.getDocumentEditor(), vi, null);
		}
		catch (LockedException e2) {
			e2.printStackTrace();
		}

		startX = e.getX();
		startY = e.getY();
		prevX = startX;
		prevY = startY;

		initPainter();

		// The first dab is drawn at the press point, converted from screen to document coordinates
		// and then made relative to the image's origin.
		Rectangle2D vib = vi.getBounds();
		Point2D p2 = vcp.transformToAbstract(new Point2D.Double(prevX, prevY));

		double p2x = p2.getX() - vib.getX();
		double p2y = p2.getY() - vib.getY();
		putFigure(p2x, p2y, p2x, p2y, vi.getTransform());
		paintSegment(prevX, prevY, prevX, prevY);

		active = true;
		// Only splatter paints on a timer. In that mode mouseDragged just updates prevX and prevY,
		// and the runnable reads them.
		if (mode == MODE_SPLATTER)
			ActionManager.scheduleTimedRunnable(tpRunnable, threadPause, true);
		dragging = true;
	}

	public void mouseReleased(MouseEvent e) {
		super.mouseReleased(e);
		offsetTracker = 0d;
		ActionManager.stopRunnable(tpRunnable);
		active = false;

		// Stamp mode has already performed its own action in mousePressed, so it has nothing to
		// clean up or commit here.
		if (mode != MODE_STAMP) {
			cleanupPaint();
			if (changeImageAction != null) {
				frame.getDocumentEditor().getActionManager().perform(changeImageAction);
			}
		}

	}

	public void mouseDragged(MouseEvent e) {
		super.mouseDragged(e);
		setCursor();
		VisualCanvasPanel vcp = getVCP();

		if (vi == null)
			return;
		if (!dragging)
			return;

		int x = e.getX();
		int y = e.getY();

		// paint the image to screen
		if (mode != MODE_SPLATTER) {
			// Both the previous and the current pointer positions are converted to image-relative
			// document coordinates; putFigure draws from the previous point to the current one.
			Rectangle2D vib = vi.getBounds();
			Point2D p2 = vcp.transformToAbstract(new Point2D.Double(prevX, prevY));
			Point2D p1 = vcp.transformToAbstract(new Point2D.Double(x, y));

			double p1x = p1.getX() - vib.getX();
			double p1y = p1.getY() - vib.getY();
			double p2x = p2.getX() - vib.getX();
			double p2y = p2.getY() - vib.getY();

			putFigure(p1x, p1y, p2x, p2y, vi.getTransform());
			paintSegment(x, y, prevX, prevY);
		}

		// reset the previous x,y values
		prevX = x;
		prevY = y;
	}

	/**
	 * When putFigure reports an affected rectangle, exactly that area is repainted after
	 * conversion to screen space. Otherwise a band around the segment is used: in splatter mode
	 * with width 20, marea is 30 and the band is 80; in other modes the band is 30.
	 */
	protected void paintSegment(int x1, int y1, int x2, int y2) {
		if (effectedRect != null) {
			VisualCanvasPanel vcp = getVCP();
			Rectangle2D r = vcp.transformToScreen(effectedRect);
			super.paintSegment(r.getBounds(), true);
		}
		else {
			if (mode == MODE_SPLATTER) {
				float marea = (float) Math.sqrt(Math.pow((strokeWidth + 10), 2));
				super.paintSegment((marea + 10) * 2, x1, y1, x2, y2, false);
			}
			else {
				super.paintSegment((strokeWidth + 10), x1, y1, x2, y2, false);
			}
		}
	}

	double offsetTracker = 0d;
	long start = System.currentTimeMillis();
	Rectangle2D effectedRect = null;

	/**
	 * In roller mode the brush fetched here must not advance the cycle, because drawRoller
	 * advances it itself after each placement. If there are no members, no brush is returned and
	 * nothing is drawn. Note that the segment is passed as (x2,y2) to (x1,y1), that is, from
	 * previous to current.
	 */
	protected void putFigure(double x1, double y1, double x2, double y2, AffineTransform transform) {
		effectedRect = null;
		double spacing = 1d;

		boolean bo = okToIncrement;
		if (mode == MODE_ROLLER)
			okToIncrement = false;
		BufferedImage b = getCurrentBrush();
		okToIncrement = bo;
		if (b == null)
			return;

		float pressure = Tablet.getTabletPressure();
		if (pressure >= 0) {
			if (pressure < 0.95)
				pressure *= 0.75;
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, pressure));
		}

		if (mode == MODE_SPLATTER) {
			effectedRect = PathPainter.drawSegment(g2, b, x2, y2, x1, y1, null, spacing, allowRotation, true);
		}
		else if (mode == MODE_ROLLER) {
			effectedRect = drawRoller(g2, b, x2, y2, x1, y1);
		}

		// The bitmap was drawn into directly, so changeBufferedImage is called to notify the image
		// of the new content.
		vi.changeBufferedImage(bi);
	}

	int prevCycle = -1;
	boolean allowRotation = true;

	/**
	 * Advances the cycle (unless suppressed), syncs strokeWidth with the size preference and
	 * returns the brush for the current member. Locked members turn off rotation for splatter.
	 * Bitmaps are cached per member object, so a size change during a stroke only shows after
	 * cleanupPaint clears the cache.
	 */
	private BufferedImage getCurrentBrush() {

		if (okToIncrement) {
			currentCycle++;
			if (currentCycle >= members.size()) {
				currentCycle = 0;
			}
		}

		float pwidht = PreferenceManager.roaming.getFloat(blender_size, 20f);
		if (strokeWidth != pwidht)
			strokeWidth = pwidht;

		// With no members, the wrap above leaves currentCycle at 0 and no brush is produced.
		if (members.size() == 0) {
			return null;
		}
		Object obj = members.get(currentCycle);
		prevCycle = currentCycle;
		if (obj instanceof VisualMember) {
			allowRotation = !((VisualMember) obj).isLocked();
		}
		if (memberImages.get(obj) != null)
			return (BufferedImage) memberImages.get(obj);

		// The bitmap is two pixels larger than strokeWidth, but content is fitted into the
		// strokeWidth square.
		BufferedImage brushImage = ImageUtilities.checkoutImage((int) strokeWidth + 2, (int) strokeWidth + 2, BufferedImage.TYPE_INT_ARGB, true);

		Graphics2D g = brushImage.createGraphics();
		g.setRenderingHints(VisualComponent.qualityHints);

		if (obj instanceof BufferedImage) {
			g.drawImage((BufferedImage) obj, 0, 0, (int) strokeWidth, (int) strokeWidth, null);
		}
		else {
			VisualMember member = (VisualMember) obj;

			// scale the member to fit centered inside the brush square
			Rectangle2D brushRect = member.getBounds(true, true);
			// Example: a member of 50x25 with width 20 gives ratio 0.4, a 20x8 box and an offset
			// of (0,6), centring it vertically.
			double ratio = strokeWidth / Math.max(brushRect.getWidth(), brushRect.getHeight());
			double nw = brushRect.getWidth() * ratio;
			double nh = brushRect.getHeight() * ratio;
			double nx = (strokeWidth - nw) * 0.5;
			double ny = (strokeWidth - nh) * 0.5;
			Rectangle2D nr = new Rectangle2D.Double(nx, ny, nw, nh);
			AffineTransform t = AffineTransformUtils.createTransform(brushRect, nr);

			g.setTransform(t);
			g.setRenderingHints(VisualComponent.qualityHints);
			member.paint(g, false, true, false);
		}
		g.dispose();
		memberImages.put(obj, brushImage);
		return brushImage;
	}

	/**
	 * Returns every cached brush bitmap to the ImageUtilities pool so the next stroke renders at
	 * the current size. Clearing dragging lets the next press start a fresh stroke.
	 */
	private void cleanupPaint() {
		if (vi != null)
			vi.changeBufferedImage(bi);

		// cleanup the images
		for (int i = 0; i < members.size(); i++) {
			Object obj = members.get(i);
			if (memberImages.get(obj) != null) {
				ImageUtilities.checkinImage((BufferedImage) memberImages.get(obj));
			}
		}
		memberImages.clear();
		paintingThread = null;
		dragging = false;
		ActionManager.stopRunnable(tpRunnable);
	}

	String currentFile = "";
	int currentCycle = 0;

	/**
	 * Rebuilds members only when the mode preference changed or the file path differs from
	 * currentFile. If no path is set, or the file cannot be read, the existing members and stamp
	 * are kept.
	 */
	public void initPainter() {
		boolean needToRebuild = false;
		int nmode = PreferenceManager.roaming.getInt(blender_type, MODE_SPLATTER);
		if (mode != nmode) {
			mode = nmode;
			needToRebuild = true;
		}

		String s = PreferenceManager.roaming.getString(blender_file, null);
		if (s == null)
			return;

		if (!currentFile.equals(s) || needToRebuild) {
			File f = new File(s);
			if (!f.canRead())
				return;
			members.clear();
			currentCycle = 0;
			currentFile = s;

			// Snippet archives are read as zipped XML. A group is split into its children, and
			// each child receives the group's lock state, which later controls brush rotation.
			if (currentFile.indexOf(".snippets") > 0) {
				try {
					XMLZipReader reader = new XMLZipReader(f, null, new String[] { "large_preview.png", "preview.png" }, true, null);
					reader.read();

					XMLTag tag = reader.getMainTag();
					XMLTag document = tag.getTag("document");
					XMLTag type = document.getTag("type");
					if (VisualMember.supportsXMLType(type.getValue())) {
						VisualMember m = VisualMember.createVisualMember(document, reader.resourceMap, null);
						if (m instanceof VisualGroup) {
							boolean isLocked = ((VisualGroup) m).isLocked();
							((VisualGroup) m).setLocked(false);
							VisualMember[] ms = ((VisualGroup) m).ungroup();
							for (int i = 0; i < ms.length; i++) {
								ms[i].setLocked(isLocked);
								members.add(ms[i]);
							}
						}
						else {
							members.add(m);
						}
					}
				}
				catch (IOException e) {
					ErrorManager.println(e);
					ErrorManager.showErrorDialog(new StringBuffer("An error occurred while reading the data from ")//
							.append("\"").append(f.getName()).append("\"")//
							.append(".  ")//
							.append("The file type may not be supported, or the file may be corrupted.  See the session log for details.")//
							.toString());
				}
			}
			else {
				VisualMember[] mems = null;

				try {
					// Animated files contribute one member per frame; any other file, or an
					// animation that yields no frames, contributes only the first member created
					// from it.
					if (VisualAnimation.isSupportedAnimation(f)) {
						mems = extractGIF(f);
						if (mems != null) {
							for (int i = 0; i < mems.length; i++) {
								members.add(mems[i]);
							}
						}
					}
					if (mems == null) {
						mems = VisualMember.createVisualMember(f, null);
						if (mems != null && mems.length > 0) {
							members.add(mems[0]);
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (members.size() == 0) {
			ErrorManager.printOnce(new StringBuffer("Unable to load members: ").append(s).toString());
		}
		else {
			// Selects the stamp at the current cycle position, which is 0 after a rebuild.
			stamp = (VisualMember) members.get(currentCycle);
		}
	}

	TimedPaintingRunnable tpRunnable = new TimedPaintingRunnable();
	Object lock = new Object();

	/**
	 * Each tick draws one dab at the last known pointer position, with identical start and end
	 * points, and only while that point is inside the canvas. The timer stops itself once the
	 * stroke is inactive or the canvas is gone.
	 */
	private class TimedPaintingRunnable implements Runnable {
		public void run() {
			VisualCanvasPanel vcp = getVCP();

			if (vcp == null || !active) {
				ActionManager.stopRunnable(tpRunnable);
				return;
			}
			if (vcp.contains(prevX, prevY)) {
				Rectangle2D vib = vi.getBounds();
				Point2D p2 = vcp.transformToAbstract(new Point2D.Double(prevX, prevY));
				double p2x = p2.getX() - vib.getX();
				double p2y = p2.getY() - vib.getY();
				putFigure(p2x, p2y, p2x, p2y, vi.getTransform());
				paintSegment(prevX, prevY, prevX, prevY);
			}
		}
	}

	double lx, ly;

	private double getDistance(double x1, double y1, double x2, double y2) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Walks the segment one unit at a time and places a brush only when it is more than
	 * strokeWidth from the previous placement. lx and ly persist across drag events, so spacing
	 * stays even between segments. Example: from (0,0) to (50,0) with width 20, stamps fall at
	 * i=0, 21 and 42.
	 */
	private Rectangle2D drawRoller(Graphics2D g, BufferedImage image, double x1, double y1, double x2, double y2) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		double distance = Math.sqrt(dx * dx + dy * dy);
		// Adding a quarter turn to the segment's direction sets the rotation applied to each
		// brush.
		double angle = Math.atan2(dy, dx) + Math.PI / 2.0;
		// A zero-length segment gives zero slopes; the loop still runs once at i = 0 and the first
		// stamp of a stroke draws at the point.
		double slopex = distance == 0 ? 0 : (dx / distance);
		double slopey = distance == 0 ? 0 : (dy / distance);
		int brushWidth = image.getWidth();
		int brushHeight = image.getHeight();
		double brushWidthRadius = (strokeWidth * 0.5f);
		double brushHeightRadius = (strokeWidth * 0.5f);
		double stepSize = strokeWidth;
		Rectangle2D effected = null;

		for (double i = 0; i <= distance; i++) {
			int dx1 = (int) ((x1 + i * slopex) - brushWidthRadius + 0.5d);
			int dy1 = (int) ((y1 + i * slopey) - brushHeightRadius + 0.5d);
			// only stamp once the brush has moved more than one step from the last stamp
			if ((lx == -1 && ly == -1) || (getDistance(lx, ly, dx1, dy1) > stepSize)) {
				AffineTransform t = new AffineTransform();
				t.rotate(angle, x1 + i * slopex, y1 + i * slopey);

				int dx2 = dx1 + brushWidth;
				int dy2 = dy1 + brushHeight;
				// setTransform replaces g's whole transform with the rotation about the brush
				// centre.
				g.setTransform(t);
				g.drawImage(image, dx1, dy1, dx2, dy2, 0, 0, brushWidth, brushHeight, null);
				Rectangle2D r = new Rectangle2D.Double(dx1, dy1, (dx2 - dx1), (dy2 - dy1));

				if (effected == null) {
					effected = AffineTransformUtils.transform(t, r);
				}
				else {
					effected.add(AffineTransformUtils.transform(t, r));
				}

				t.rotate(-angle, x1 + i * slopex, y1 + i * slopey);
				g.setTransform(t);
				// The next brush is fetched after each placement, so consecutive stamps cycle
				// through members unless Shift is held.
				image = getCurrentBrush();
				lx = dx1;
				ly = dy1;

			}
		}
		return effected;
	}

	/**
	 * Adds this segment's length to offsetTracker and returns null until the total reaches
	 * strokeWidth. It then places brushes every 1.25 strokeWidth and keeps the remainder of the
	 * total with respect to strokeWidth in offsetTracker.
	 */
	private Rectangle2D drawRoller_org(Graphics2D g, BufferedImage image, double x1, double y1, double x2, double y2) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		double distance = offsetTracker += Math.sqrt(dx * dx + dy * dy);
		if (distance < strokeWidth)
			return null;
		double angle = Math.atan2(dy, dx) + Math.PI / 2.0;
		double slopex = (dx / distance);
		double slopey = (dy / distance);
		int brushWidth = image.getWidth();
		int brushHeight = image.getHeight();
		double brushWidthRadius = (strokeWidth * 0.5f);
		double brushHeightRadius = (strokeWidth * 0.5f);
		double stepSize = strokeWidth + (strokeWidth * 0.25);
		Rectangle2D effected = null;

		for (double i = offsetTracker; i <= distance; i += stepSize) {
			System.out.println(i);
			AffineTransform t = new AffineTransform();
			int dx1 = (int) ((x1 + i * slopex) - brushWidthRadius + 0.5d);
			int dy1 = (int) ((y1 + i * slopey) - brushHeightRadius + 0.5d);
			t.rotate(angle, x1 + i * slopex, y1 + i * slopey);

			int dx2 = dx1 + brushWidth;
			int dy2 = dy1 + brushHeight;
			g.setTransform(t);
			g.drawImage(image, dx1, dy1, dx2, dy2, 0, 0, brushWidth, brushHeight, null);
			Rectangle2D r = new Rectangle2D.Double(dx1, dy1, (dx2 - dx1), (dy2 - dy1));

			if (effected == null) {
				effected = AffineTransformUtils.transform(t, r);
			}
			else {
				effected.add(AffineTransformUtils.transform(t, r));
			}

			t.rotate(-angle, x1 + i * slopex, y1 + i * slopey);
			g.setTransform(t);
			image = getCurrentBrush();
		}
		offsetTracker = Math.abs(Math.IEEEremainder(distance, strokeWidth));
		return effected;
	}

	/**
	 * Decodes frames in order, rendering each one over the previous frame, and wraps each in a
	 * VisualImage. The method also replaces members with an empty Vector. If decoding fails
	 * partway, the frames decoded so far are returned; if there are none, null is returned so the
	 * caller falls back.
	 */
	public VisualImage[] extractGIF(File f) {
		Vector list = new Vector();
		int lastDisposalMode = -100;

		InputStream in;
		try {
			in = new FileInputStream(f);
			Gif gif = new Gif(in);
			gif.getGifColorTable();
			gif.getSize();
			int count = gif.getFrameCount();

			members = new Vector();

			BufferedImage lastFrame = null;

			for (int i = 0; i < count; i++) {
				BufferedImage bi = gif.renderFrame(i, lastFrame, false);
				list.add(new VisualImage(bi));
				lastFrame = bi;
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (list.size() > 0)
			return (VisualImage[]) list.toArray(new VisualImage[list.size()]);
		return null;
	}
}
