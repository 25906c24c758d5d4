/*
 * Implements a liquify brush that smears a raster image along mouse drags. mousePressed takes the
 * target image, borrows an int buffer from Closet and opens a ChangeImageAction. Each mouseDragged
 * passes the segment from the last to the current mouse position to putFigure, which rewrites
 * circular dabs by sampling pixels from offset positions. mouseReleased returns the buffers and
 * performs the action so the stroke is recorded. putFigure runs under a private lock and is
 * flagged through isBusy; the cursor outline is the default brush scaled to the liquify_size
 * preference.
 */
package com.t4l.ib.painttools;

import com.t4l.Closet;
import com.t4l.action.LockedException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.Tablet;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.AbstractBrush;
import com.t4l.raster.paint.Brushes;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ChangeImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;

public class Liquify extends Brush {
	/**
	 * Preference key read by initPainter for the brush diameter, defaulting to 50.
	 */
	public static String liquify_size = "liquify_size";

	ApplicationFrame frame;

	/**
	 * Image edited by the current stroke; set on press and read by drag, release and putFigure.
	 */
	VisualImage vi;

	private boolean active;

	/**
	 * True from a successful press until release; a second press while it is true is ignored, and
	 * drags are ignored while it is false.
	 */
	private boolean dragging;

	/**
	 * Count of one-unit steps walked by putFigure over all strokes; only the constructor zeroes
	 * it, so the dab spacing carries over from stroke to stroke.
	 */
	float totalDistance;

	/**
	 * Amount of movement between Liquify operation and formation of the gooey
	 * pixel.
	 */
	float gooHeight;

	/**
	 * Rate of formation of goo.
	 */
	float gooeyness;

	/**
	 * Last mouse position in component coordinates; the next drag segment starts here.
	 */
	private int prevX;

	private int prevY;

	private int startX;

	private int startY;

	/**
	 * Brush size in pixels wide. Brush height is same as width.
	 */
	float strokeWidth = 20.0f;

	/**
	 * True while putFigure is rewriting the image; reported by isBusy.
	 */
	boolean status = false;

	/**
	 * Serialises putFigure so two segments never rewrite savePixels and pixels at once.
	 */
	private final Object synchronizationLock = new Object();

	/**
	 * Opened on press and performed on release, so the whole stroke becomes one image change.
	 */
	ChangeImageAction changeImageAction;

	public Liquify(ApplicationFrame frame) {
		super(frame, BRUSH_MODE);
		this.frame = frame;
		totalDistance = 0.0f;
		gooeyness = 1.0f;
	}

	public void mousePressed(MouseEvent e) {
		VisualMember m = getTargetMember();

		if (m instanceof VisualImage) {
			if (dragging) {
				return;
			}
			vi = (VisualImage) m;
			BufferedImage img = vi.getBufferedImage();
			WritableRaster raster = img.getRaster();
			int arraySize = img.getWidth() * img.getHeight()
					* raster.getNumDataElements();
			// The buffer is sized for the whole image times the data elements per pixel. It is
			// returned to Closet on release.
			pixels = Closet.getIntArray(arraySize);

			// If the document is locked, the borrowed buffer goes back to Closet and dragging
			// stays false, so the whole stroke is ignored.
			try {
				changeImageAction = new ChangeImageAction(
						frame.getDocumentEditor(), vi, null);
			} catch (LockedException ex) {
				changeImageAction = null;
				ex.printStackTrace();
				Closet.putIntArray(pixels);
				pixels = null;
				return;
			}
			prevX = startX = e.getX();
			prevY = startY = e.getY();
			// Reloads the size preference so a change made between strokes takes effect.
			initPainter();
			dragging = true;
		} else {
			System.out.println("getSelectedMember isnt a VisualImage");
		}
	}

	public void mouseReleased(MouseEvent e) {
		super.mouseReleased(e);
		dragging = false;
		// savePixels is only filled once putFigure has run, so no action is performed for a press
		// without a drag.
		if (savePixels != null) {
			Closet.putIntArray(savePixels);
			Closet.putIntArray(pixels);
			savePixels = null;
			pixels = null;
			frame.getDocumentEditor().getActionManager().perform(
					changeImageAction);
			vi.resampleCachedPreview(false);
		}
	}

	public void mouseDragged(MouseEvent e) {

		super.mouseDragged(e);

		if (vi == null) {
			return;
		}

		if (!dragging) {
			return;
		}
		active = true;
		int x = e.getX();
		int y = e.getY();

		putFigure(prevX, prevY, x, y);
		prevX = x;
		prevY = y;
		// Clears the component's queued drag positions, if any, once this segment has been
		// applied.
		JComponent jc = (JComponent) e.getComponent();
		Vector v = (Vector) jc.getClientProperty("mouse dragged list");
		if (v != null) {
			v.clear();
		}
		active = false;
	}

	// end liquify drag

	public void mouseEntered(MouseEvent e) {
		// The brush outline is shown as cursor only when the cursor preference is 2, which is also
		// its default.
		int c = PreferenceManager.roaming.getInt("cursors.key", 2);
		showingBrushShape = (c == 2);
		if (showingBrushShape) {
			initPainter();
			showAltCursor = true;
		}
		super.mouseEntered(e);

	}

	public void initPainter() {
		// If the preference read fails, strokeWidth keeps its previous value (20 at first).
		try {
			float f = PreferenceManager.roaming.getFloat(
					Liquify.liquify_size, 50f);
			strokeWidth = f;
		} catch (Exception e) {
		}

		needToRebuildBrush = true;
		getCurrentBrush();
	}

	// end init liquify

	AbstractBrush abrush = null;

	/**
	 * Loads the default brush into abrush when none is loaded or a rebuild is asked for, and
	 * updates the cursor; it always returns null, so callers use abrush.
	 */
	private BufferedImage getCurrentBrush() {
		if (abrush == null || needToRebuildBrush) {
			Hashtable brushes = Brushes.getBrushes();
			currentBrush = Brushes.DEFAULT_BRUSH;
			abrush = (AbstractBrush) brushes.get(currentBrush);
			setAltCursorShape(getBrushShape());
		}

		return null;
	}// end get current brush

	public Shape getBrushShape() {
		Shape s = abrush.getOutline();
		Rectangle2D b = s.getBounds2D();
		// Scales so the longer side equals strokeWidth, keeping the aspect ratio: bounds 10x5 with
		// strokeWidth 50 give ratio 5 and a 50x25 shape at the origin.
		double ratio = strokeWidth / Math.max(b.getWidth(), b.getHeight());
		double nw = b.getWidth() * ratio;
		double nh = b.getHeight() * ratio;
		Rectangle2D nr = new Rectangle2D.Double(0, 0, nw, nh);
		AffineTransform t = AffineTransformUtils.createTransform(b, nr);
		return abrush.getOutline(t);
	}// end getbush shape

	// *************************************************************************
	// Paint Routines
	// *************************************************************************

	int[] savePixels;

	/**
	 * savePixels holds the image as packed ints, read fresh per segment and written back; pixels
	 * is a copy taken before each dab, so samples read pre-dab values.
	 */
	int[] pixels;

	/**
	 * Put a line between given two points
	 */
	private void putFigure(final int x1, final int y1, final int x2,
			final int y2) {
		long time = System.currentTimeMillis();

		synchronized (synchronizationLock) {

			BufferedImage img = vi.getBufferedImage();

			float diameter = strokeWidth;
			status = true;
			float pressure = Tablet.getTabletPressure();
			gooeyness = 1.0f;
			// A negative reading leaves the diameter as is; otherwise readings below 0.95 are
			// halved first, so strokeWidth 50 at pressure 0.6 gives 0.3 and diameter 15.
			if (pressure >= 0) {
				if (pressure < 0.95) {
					pressure *= .5f;
				}
				diameter *= pressure;
			}

			// gooeyness is 1, so diameter 50 gives gooHeight 12.5, used as dab spacing and as
			// sampling offset.
			gooHeight = diameter * gooeyness * .25f;

			// ----------------

			WritableRaster raster = img.getRaster();

			// Reuses savePixels when large enough; the cast needs an int transfer type, and the
			// later indexing py * width + px assumes one int per pixel.
			savePixels = (int[]) raster.getDataElements(0, 0, img.getWidth(),
					img.getHeight(), savePixels);

			int width = img.getWidth();
			int height = img.getHeight();

			VisualCanvasPanel vcp = getVCP();
			if (vcp == null) {// no canvas panel available
				return;// nothing left to do
			}
			// p2 is the previous and p1 the current position; both go from canvas to abstract
			// space, through the inverse image transform, then are offset by the image bounds into
			// pixel coordinates.
			Point2D p2 = vcp.transformToAbstract(new Point2D.Double(x1, y1));
			Point2D p1 = vcp.transformToAbstract(new Point2D.Double(x2, y2));
			try {
				vi.getTransform().createInverse().transform(p1, p1);
				vi.getTransform().createInverse().transform(p2, p2);
			} catch (Exception e) {
			}
			Rectangle2D vib = vi.getBounds(false, true);
			double p1x = p1.getX() - vib.getX();
			double p1y = p1.getY() - vib.getY();
			double p2x = p2.getX() - vib.getX();
			double p2y = p2.getY() - vib.getY();

			double dx = p2x - p1x;
			double dy = p2y - p1y;
			double distance = Math.sqrt(dx * dx + dy * dy);
			// Unit vector from the current point back toward the previous one.
			double slopex = dx / distance;
			double slopey = dy / distance;

			// Each pixel samples up to gooHeight pixels back toward the previous point, so content
			// is carried along the drag.
			double gooSlopex = gooHeight * slopex;
			double gooSlopey = gooHeight * slopey;

			float radius = diameter / 2;

			// so we have pt0 and pt1 which we walk between

			Vector pointsVector = new Vector();

			pointsVector = new Vector();

			// Walks from the end of the segment back toward p1x/p1y, one unit per step, plus one
			// step at i = 0. When both points coincide, distance is 0 and no step is taken.
			for (int i = (int) distance; i >= 0 && distance > 0; i--) {
				status = true;
				totalDistance += 1f;
				// Only steps where the remainder truncates to 0 get a dab: with gooHeight 12.5,
				// steps 13, 25 and 38 qualify but 14 does not; below 1 every step qualifies.
				int mod = (int) (totalDistance % gooHeight);
				if (mod != 0) {// goo rate
					continue;
				}
				// Fresh copy per dab so this dab reads what earlier dabs wrote.
				System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);

				int centerx = (int) (p1x + i * slopex);
				int centery = (int) (p1y + i * slopey);
				Point points = new Point(centerx, centery);

				// Centers repeated within this segment are drawn only once.
				if (pointsVector.contains(points)) {// skip it
				} else {// put a point
					pointsVector.add(points);

					int startx = (int) (centerx - radius);
					int starty = (int) (centery - radius);
					int endx = (int) (centerx + radius);
					int endy = (int) (centery + radius);
					// Visits the square around the center, end exclusive, then keeps pixels inside
					// the image and within radius.
					for (int py = starty; py < endy; py++) {
						for (int px = startx; px < endx; px++) {
							status = true;
							if (px < 0 || px >= width || py < 0 || py >= height) {
								continue;
							}

							double t = ((px - centerx) * (px - centerx))
									+ (((py - centery) * (py - centery)));
							float pdistance = (float) Math.sqrt(t);
							if (pdistance > radius) {
								continue;
							}
							// now we need to sample the appropriate pixel

							int nx = (int) (px + gooSlopex
									* (1.0f - (pdistance / radius)));
							int ny = (int) (py + gooSlopey
									* (1.0f - (pdistance / radius)));
							if (nx < 0 || nx >= width || ny < 0 || ny >= height) {
								continue;
							}
							// sample!!
							savePixels[py * width + px] = bilinearinterpolate(pixels,
									width, height, nx, ny);
						}
					}
				}
			}

			raster.setDataElements(0, 0, img.getWidth(), img.getHeight(),
					savePixels);
			vi.changeBufferedImage(img);

			// The screen feedback uses the full strokeWidth in component coordinates, not the
			// pressure-scaled diameter.
			paintSegment(strokeWidth, x1, y1, x2, y2, false);
			status = false;
		}
		// Time spent here and call count are summed in the static totals.
		time = (System.currentTimeMillis() - time);
		totalTime += time;
		totalCtr++;
	}

	static long totalTime = 0;

	static long totalCtr = 0;

	public boolean isBusy() {
		return status;
	}

	/**
	 * Cubic B-spline kernel, used to fill the lookup table for the cubic
	 * interpolation.
	 */
	private static double r(double x) {
		double temp;
		double sum;

		// Truncated-cube sum, so r(-1) = 1/6, r(0) = 2/3, r(1) = 1/6 and r(2) = 0.
		temp = x + 2.0;
		if (temp < 0.0) {
			temp = 0.0;
		}
		temp = temp * temp * temp;
		sum = temp;
		temp = x + 1.0;
		if (temp < 0.0) {
			temp = 0.0;
		}
		temp = -4.0 * temp * temp * temp;
		sum += temp;
		temp = x;
		if (temp < 0.0) {
			temp = 0.0;
		}
		temp = 6.0 * temp * temp * temp;
		sum += temp;
		temp = x - 1.0;
		if (temp < 0.0) {
			temp = 0.0;
		}
		temp = -4.0 * temp * temp * temp;
		sum += temp;

		return sum / 6.0;
	}

	/**
	 * Weights a 4x4 neighbourhood from x-1 to x+2 by the table kernel, with colour further
	 * weighted by alpha.
	 */
	private int interpolate(int[] pixels, int width, int height, int x, int y)// Cubic
	{
		int x4;
		int y4;
		double r = 0, g = 0, b = 0, a = 0;
		double totalWeight = 0;
		double alphaWeight;

		int p1;

		for (int m = -1; m <= 2; m++) {
			for (int n = -1; n <= 2; n++) {
				x4 = x + m;
				y4 = y + n;

				int srcA = -1;

				// Out-of-image samples are clamped to the edge pixel but given alpha 0, so they
				// add no colour weight.
				if (x4 < 0) // unnecessarily done each time around, make a LUT
				{
					srcA = 0;
					x4 = 0;
				} else if (x4 >= width) {
					srcA = 0;
					x4 = width - 1;
				}
				if (y4 < 0) {
					srcA = 0;
					y4 = 0;
				} else if (y4 >= height) {
					srcA = 0;
					y4 = height - 1;
				}

				p1 = (y4) * width + (x4);
				if (srcA == -1) {
					srcA = ((pixels[p1] >> 24) & 0xff);
				}
				int srcR = ((pixels[p1] >> 16) & 0xff);
				int srcG = ((pixels[p1] >> 8) & 0xff);
				int srcB = ((pixels[p1] >> 0) & 0xff);

				// fetch the pixel

				// handles boundaries ....
				double r1 = rLUT[(m + 3) * 32] * rLUT[(n + 3) * 32];
				// anti halo heuristic
				alphaWeight = srcA / 255.0;

				a += (r1 * srcA);
				r += r1 * srcR * alphaWeight;
				g += r1 * srcG * alphaWeight;
				b += r1 * srcB * alphaWeight;
				totalWeight += r1 * alphaWeight;
			}
		}

		// If every sample has alpha 0, totalWeight is 0, the divisions give NaN and the casts turn
		// each colour into 0.
		r /= totalWeight;
		g /= totalWeight;
		b /= totalWeight;

		if (a < 0) {
			a = 0;
		}
		return ((int) a) * 256 * 256 * 256 + ((int) r) * 256 * 256
				+ ((int) g) * 256 + ((int) b);
	}

	// end cubic interpolation

	Object lock = new Object();

	/**
	 * rLUT[i] holds r(i / 32 - 3), covering -3 up to just under 3 in steps of 1/32.
	 */
	private static double[] rLUT = new double[192];

	static {
		for (int i = 0; i < 192; i++) {
			rLUT[i] = r(((double) i / 32.0) - 3.0);
		}
	}

	/**
	 * Averages the 3x3 neighbourhood around (x, y), each sample weighing 1/9, and packs the
	 * truncated channels as ARGB.
	 */
	private int bilinearinterpolate(int[] pixels, int width, int height, int x,
			int y)
	{
		int x4;
		int y4;
		double r = 0, g = 0, b = 0, a = 0;

		int p1;

		for (int m = -1; m < 2; m++) {
			for (int n = -1; n < 2; n++) {
				x4 = x + m;
				y4 = y + n;

				// Out-of-image samples reuse the clamped edge pixel's colour but count alpha 0, so
				// at a corner five of nine samples add no alpha and the result is at most 4 * 255
				// / 9, about 113.
				int srcA = -1;

				if (x4 < 0) // unnecessarily done each time around, make a LUT
				{
					srcA = 0;
					x4 = 0;
				} else if (x4 >= width) {
					srcA = 0;
					x4 = width - 1;
				}
				if (y4 < 0) {
					srcA = 0;
					y4 = 0;
				} else if (y4 >= height) {
					srcA = 0;
					y4 = height - 1;
				}

				p1 = (y4) * width + (x4);
				if (srcA == -1) {
					srcA = ((pixels[p1] >> 24) & 0xff);
				}
				int srcR = ((pixels[p1] >> 16) & 0xff);
				int srcG = ((pixels[p1] >> 8) & 0xff);
				int srcB = ((pixels[p1] >> 0) & 0xff);

				// average over the 3x3 neighbourhood

				a += (srcA / (double) 9);
				r += srcR / (double) 9;
				g += srcG / (double) 9;
				b += srcB / (double) 9;

			}
		}

		if (a < 0) {
			a = 0;
		}
		return (((int) a) << 24) | (((int) r) << 16) | (((int) g) << 8)
				| (((int) b) << 0);
	}

	// end bilinear interpolation

	private int blend2(int[] pixels, int width, int height, int x, int y) {

		int b = 0;
		int g = 0;
		int r = 0;
		int a = 0;
		int c = 0;
		// Offsets pair up as left, up, right and down neighbours.
		int[] xOffsets = new int[4];
		xOffsets[0] = -1;
		xOffsets[1] = 0;
		xOffsets[2] = 1;
		xOffsets[3] = 0;
		int[] yOffsets = new int[4];
		yOffsets[0] = 0;
		yOffsets[1] = -1;
		yOffsets[2] = 0;
		yOffsets[3] = 1;
		for (int i = 0; i < 4; i++) {
			int nx = x + xOffsets[i];
			int ny = y + yOffsets[i];
			if (nx < 0 || nx >= width || ny < 0 || ny >= height) {
				continue;
			}

			int pixel = pixels[ny * width + nx];
			a += ((pixel >> 24) & 0xff);
			r += ((pixel >> 16) & 0xff);
			g += ((pixel >> 8) & 0xff);
			b += ((pixel >> 0) & 0xff);

			c++;
		}

		int pixel = pixels[y * width + x];
		int alpha = ((pixel >> 24) & 0xff);
		int red = ((pixel >> 16) & 0xff);
		int green = ((pixel >> 8) & 0xff);
		int blue = ((pixel >> 0) & 0xff);

		// Mixes the pixel 7:1 with its neighbours' mean: red 200 with mean 40 gives (1400 + 40) /
		// 8 = 180; with no neighbour in bounds c stays 0 and the division throws
		// ArithmeticException.
		alpha = (alpha * 7 + (a / c)) / 8;
		red = (red * 7 + (r / c)) / 8;
		green = (green * 7 + (g / c)) / 8;
		blue = (blue * 7 + (b / c)) / 8;

		return (alpha << 24) | (red << 16) | (green << 8) | (blue << 0);
	}

	/**
	 * Averages only the in-bounds diagonal neighbours of (x, y); the pixel itself and its edge
	 * neighbours are skipped.
	 */
	private int blend(int[] pixels, int width, int height, int x, int y) {

		int b = 0;
		int g = 0;
		int r = 0;
		int a = 0;
		int c = 0;
		for (int oy = -1; oy <= 1; oy++) {
			for (int ox = -1; ox <= 1; ox++) {
				if (ox == 0 || oy == 0) {
					continue;
				}
				int nx = x + ox;
				int ny = y + oy;
				if (nx < 0 || nx >= width || ny < 0 || ny >= height) {
					continue;
				}

				int pixel = pixels[ny * width + nx];
				a += ((pixel >> 24) & 0xff);
				r += ((pixel >> 16) & 0xff);
				g += ((pixel >> 8) & 0xff);
				b += ((pixel >> 0) & 0xff);

				c++;
			}
		}

		// Integer division truncates each channel; a corner pixel has one diagonal, whose value is
		// returned as is.
		return (a / c << 24) | (r / c << 16) | (g / c << 8) | (b / c << 0);
	}
}
