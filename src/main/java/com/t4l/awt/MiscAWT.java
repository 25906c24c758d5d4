package com.t4l.awt;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.Cancellable;
import com.t4l.io.FileManager;
import com.t4l.visual.VisualMember;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.TexturePaint;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Static helpers for colours, shapes, paints, images and Swing components.
 */
public class MiscAWT {

	// ------------------------------------------------------------------ colours

	/** The colour as six upper-case hex digits, "RRGGBB", without a leading '#'. */
	public static String RGBtoHex(Color c) {
		// The mask drops the alpha byte, and short results are padded, so pure blue gives "0000FF"
		// rather than "FF".
		String s = Integer.toHexString(c.getRGB() & 0xffffff).toUpperCase();
		while (s.length() < 6)
			s = "0" + s;
		return s;
	}

	/** The colour f of the way from a to b (0 gives a, 1 gives b), alpha included. */
	public static Color blendColors(Color a, Color b, float f) {
		// Each channel is rounded by adding .5 before truncating: a 0, b 255, f .25 gives 63.75 +
		// .5, so 64. An f outside 0..1 can push a channel out of 0..255, which Color rejects.
		float g = 1 - f;
		return new Color((int) (a.getRed() * g + b.getRed() * f + .5f),
				(int) (a.getGreen() * g + b.getGreen() * f + .5f),
				(int) (a.getBlue() * g + b.getBlue() * f + .5f),
				(int) (a.getAlpha() * g + b.getAlpha() * f + .5f));
	}

	/** The system colour as a plain Color, or the fallback if the system gives none. */
	public static Color getColor(SystemColor c, Color fallback) {
		if (c == null)
			return fallback;
		// Copies the value, alpha included, into a plain Color.
		return new Color(c.getRGB(), true);
	}

	/** The panel background of the look and feel, a little darker. */
	public static Color getDarkenedBackgroundColor() {
		Color c = UIManager.getColor("Panel.background");
		if (c == null)
			c = Color.lightGray;
		// 90% of each channel with alpha dropped, so the result is opaque: 238 becomes 214.
		return new Color((int) (c.getRed() * .9f), (int) (c.getGreen() * .9f), (int) (c.getBlue() * .9f));
	}

	/** The opposite colour (255 minus each component), keeping the alpha. */
	public static Color invert(Color c) {
		return new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue(), c.getAlpha());
	}

	/** True if no component (alpha included) of a and b differs by more than tolerance. */
	public static boolean equals(Color a, Color b, int tolerance) {
		if (a == null || b == null)
			return a == b;
		return Math.abs(a.getRed() - b.getRed()) <= tolerance
				&& Math.abs(a.getGreen() - b.getGreen()) <= tolerance
				&& Math.abs(a.getBlue() - b.getBlue()) <= tolerance
				&& Math.abs(a.getAlpha() - b.getAlpha()) <= tolerance;
	}

	/**
	 * One colour that stands for the paint: the colour itself, the first colour of a gradient,
	 * or the average colour of a texture.
	 */
	public static Color paintToColor(Paint p) {
		if (p instanceof Color)
			return (Color) p;
		if (p instanceof GradientPaintExt)
			return ((GradientPaintExt) p).getColors()[0];
		if (p instanceof RadialGradientPaintExt)
			return ((RadialGradientPaintExt) p).getColors()[0];
		if (p instanceof AngularGradientPaint)
			return ((AngularGradientPaint) p).getColors()[0];
		if (p instanceof GradientPaint)
			return ((GradientPaint) p).getColor1();
		BufferedImage bi = null;
		if (p instanceof IsTexturePaint)
			bi = ((IsTexturePaint) p).getImage();
		else if (p instanceof TexturePaint)
			bi = ((TexturePaint) p).getImage();
		if (bi != null) {
			// Colour sums are weighted by alpha so transparent pixels do not drag the average
			// toward black. They are longs because each pixel can add 255 * 255, which passes the
			// int range after about 33,000 pixels.
			long r = 0, g = 0, b = 0, a = 0;
			int w = bi.getWidth(), h = bi.getHeight();
			int[] row = new int[w];
			for (int y = 0; y < h; y++) {
				bi.getRGB(0, y, w, 1, row, 0, w);
				for (int x = 0; x < w; x++) {
					int alpha = row[x] >>> 24;
					a += alpha;
					r += ((row[x] >> 16) & 0xff) * alpha;
					g += ((row[x] >> 8) & 0xff) * alpha;
					b += (row[x] & 0xff) * alpha;
				}
			}
			// A fully transparent texture gives transparent black instead of dividing by zero.
			if (a == 0)
				return new Color(0, 0, 0, 0);
			// Alpha is averaged over every pixel, colour only over covered ones: half clear and
			// half opaque red gives red at alpha 127.
			return new Color((int) (r / a), (int) (g / a), (int) (b / a), (int) (a / ((long) w * h)));
		}
		// Paints of any other kind give black.
		return Color.black;
	}

	// ------------------------------------------------------------------ shapes and rectangles

	/**
	 * The exact bounds of the shape after the transform t (null for none), curves measured at
	 * their true extremes rather than their control points. The result is stored in dest if it is
	 * not null. An empty shape gives an empty rectangle at (0,0).
	 */
	public static Rectangle2D getBounds(Shape s, AffineTransform t, Rectangle2D dest) {
		if (dest == null)
			dest = new Rectangle2D.Double();
		double[] c = new double[6];
		// Infinite starting values let the first point set both limits; if no point comes, min
		// stays above max and the result is the empty rectangle.
		double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
		// The end of the previous segment, which is also the first control value of a curve.
		double lastX = 0, lastY = 0;
		PathIterator i = s.getPathIterator(t);
		double[] xs = new double[4];
		double[] ys = new double[4];
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			int n = 0;
			switch (type) {
			case PathIterator.SEG_MOVETO:
			case PathIterator.SEG_LINETO:
				n = 1;
				break;
			case PathIterator.SEG_QUADTO:
				n = 2;
				break;
			case PathIterator.SEG_CUBICTO:
				n = 3;
				break;
			}
			// Control points can lie well outside a curve, so curves are measured at their turning
			// points instead.
			if (type == PathIterator.SEG_QUADTO || type == PathIterator.SEG_CUBICTO) {
				xs[0] = lastX;
				ys[0] = lastY;
				for (int k = 0; k < n; k++) {
					xs[k + 1] = c[2 * k];
					ys[k + 1] = c[2 * k + 1];
				}
				double[] ex = curveExtremes(xs, n);
				double[] ey = curveExtremes(ys, n);
				minX = Math.min(minX, ex[0]);
				maxX = Math.max(maxX, ex[1]);
				minY = Math.min(minY, ey[0]);
				maxY = Math.max(maxY, ey[1]);
			}
			if (n > 0) {
				// The segment's end point is always on the outline; SEG_CLOSE leaves n at 0 and
				// adds no point.
				lastX = c[2 * n - 2];
				lastY = c[2 * n - 1];
				minX = Math.min(minX, lastX);
				maxX = Math.max(maxX, lastX);
				minY = Math.min(minY, lastY);
				maxY = Math.max(maxY, lastY);
			}
			i.next();
		}
		if (minX > maxX)
			dest.setFrame(0, 0, 0, 0);
		else
			dest.setFrame(minX, minY, maxX - minX, maxY - minY);
		return dest;
	}

	/**
	 * The smallest and largest value a quadratic (degree 2) or cubic (degree 3) Bezier reaches
	 * in one coordinate, given its control values p[0..degree].
	 */
	private static double[] curveExtremes(double[] p, int degree) {
		// The ends always bound the curve; only turning points strictly between t = 0 and 1 can
		// widen this.
		double min = Math.min(p[0], p[degree]);
		double max = Math.max(p[0], p[degree]);
		double[] roots = new double[2];
		int count = 0;
		if (degree == 2) {
			// The quadratic's derivative is zero at t = (p0 - p1) / (p0 - 2p1 + p2): for 0, 10, 0
			// that is t = .5, where the curve reaches 5, not the control value 10.
			double d = p[0] - 2 * p[1] + p[2];
			if (d != 0)
				roots[count++] = (p[0] - p[1]) / d;
		} else {
			// derivative / 3: a t^2 + b t + c
			double a = -p[0] + 3 * p[1] - 3 * p[2] + p[3];
			double b = 2 * (p[0] - 2 * p[1] + p[2]);
			double c = p[1] - p[0];
			// With a near zero the derivative is linear; dividing by a would give huge,
			// meaningless roots.
			if (Math.abs(a) < 1e-12) {
				if (b != 0)
					roots[count++] = -c / b;
			} else {
				double disc = b * b - 4 * a * c;
				// A negative discriminant means the cubic never turns in this coordinate.
				if (disc >= 0) {
					double sq = Math.sqrt(disc);
					roots[count++] = (-b + sq) / (2 * a);
					roots[count++] = (-b - sq) / (2 * a);
				}
			}
		}
		for (int k = 0; k < count; k++) {
			double t = roots[k];
			// Roots at or past the ends are already covered by p[0] and p[degree].
			if (t > 0 && t < 1) {
				double v;
				double u = 1 - t;
				if (degree == 2)
					v = u * u * p[0] + 2 * u * t * p[1] + t * t * p[2];
				else
					v = u * u * u * p[0] + 3 * u * u * t * p[1] + 3 * u * t * t * p[2] + t * t * t * p[3];
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		return new double[] { min, max };
	}

	/** The bounds of the objects, drop shadows included. */
	public static Rectangle2D getBounds(Object[] objects) {
		return getBounds(objects, true);
	}

	/**
	 * The union of the bounds of the objects (visual members, HasBounds objects, shapes and pages), with
	 * their drop shadows if includeShadow is true. Null if none of them has bounds.
	 */
	public static Rectangle2D getBounds(Object[] objects, boolean includeShadow) {
		return getBounds(objects, null, includeShadow, false);
	}

	/**
	 * As getBounds(Object[], boolean), the result then passed through the transform t (null for
	 * none) and, if round is true, grown out to whole pixels.
	 */
	public static Rectangle2D getBounds(Object[] objects, AffineTransform t, boolean includeShadow, boolean round) {
		Rectangle2D result = null;
		for (int i = 0; i < objects.length; i++) {
			Rectangle2D r = boundsOf(objects[i], includeShadow);
			if (r == null)
				continue;
			// Cloned so adding to the result never changes the first object's own rectangle.
			if (result == null)
				result = (Rectangle2D) r.clone();
			else
				result.add(r);
		}
		if (result == null)
			return null;
		if (t != null)
			result = AffineTransformUtils.transform(t, result);
		if (round)
			result = round(result, true);
		return result;
	}

	private static Rectangle2D boundsOf(Object obj, boolean includeShadow) {
		// Visual members are tested first so their shadows count even if they also match a later
		// type.
		if (obj instanceof VisualMember) {
			VisualMember m = (VisualMember) obj;
			Rectangle2D r = m.getBounds(true, true);
			if (includeShadow && m.isShadowActive())
				r.add(getShadowBounds(r, m));
			return r;
		}
		if (obj instanceof HasBounds)
			return ((HasBounds) obj).getBounds();
		if (obj instanceof Shape)
			return getBounds((Shape) obj, null, null);
		if (obj instanceof Paintable) {
			// a page (such as a canvas) that starts at the origin
			Paintable p = (Paintable) obj;
			return new Rectangle2D.Double(0, 0, p.getWidth(), p.getHeight());
		}
		return null;
	}

	/**
	 * Where a member's drop shadow falls: its bounds moved by the shadow offset at the shadow
	 * angle, padded by 13 on each side for the blur.
	 */
	private static Rectangle2D getShadowBounds(Rectangle2D r, HasDropShadow h) {
		// Angle 0 points up: offset 10 and theta 0 give dx 0, dy -10; theta PI gives dy +10.
		double dx = h.getShadowOffset() * Math.cos(h.getShadowTheta() - Math.PI / 2);
		double dy = h.getShadowOffset() * Math.sin(h.getShadowTheta() - Math.PI / 2);
		// The 13 on each side (26 in all) leaves room for the blur.
		return new Rectangle2D.Double(r.getX() - 13 + dx, r.getY() - 13 + dy, r.getWidth() + 26, r.getHeight() + 26);
	}

	/** The rectangle with each value rounded to the nearest whole number. */
	public static Rectangle round(Rectangle2D r) {
		return new Rectangle((int) Math.round(r.getX()), (int) Math.round(r.getY()),
				(int) Math.round(r.getWidth()), (int) Math.round(r.getHeight()));
	}

	/**
	 * If outwards is true, the smallest whole-pixel rectangle that contains r; otherwise r
	 * rounded to the nearest whole numbers.
	 */
	public static Rectangle round(Rectangle2D r, boolean outwards) {
		if (!outwards)
			return round(r);
		// Floor of the left and top, ceiling of the right and bottom: x 1.2 and width 3.5 give x
		// 1, width 4.
		int x = (int) Math.floor(r.getX());
		int y = (int) Math.floor(r.getY());
		int x2 = (int) Math.ceil(r.getMaxX());
		int y2 = (int) Math.ceil(r.getMaxY());
		return new Rectangle(x, y, x2 - x, y2 - y);
	}

	/** True if inner lies inside outer grown by slack on every side. */
	public static boolean contains(Rectangle2D outer, Rectangle2D inner, float slack) {
		return inner.getMinX() >= outer.getMinX() - slack && inner.getMinY() >= outer.getMinY() - slack
				&& inner.getMaxX() <= outer.getMaxX() + slack && inner.getMaxY() <= outer.getMaxY() + slack;
	}

	/** A moved copy of the shape (a rectangle stays a rectangle, an area an area); null stays null. */
	public static Shape translate(Shape s, double dx, double dy) {
		if (s == null)
			return null;
		// A rectangle is rebuilt directly, keeping its type and skipping path arithmetic.
		if (s instanceof Rectangle2D) {
			Rectangle2D r = (Rectangle2D) s;
			return new Rectangle2D.Double(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
		}
		AffineTransform t = AffineTransform.getTranslateInstance(dx, dy);
		// Must come before the Area test, since Area.clone returns a plain Area and only
		// EfficientArea.clone keeps the subclass. The input shape is never changed.
		if (s instanceof EfficientArea) {
			EfficientArea a = (EfficientArea) ((EfficientArea) s).clone();
			a.transform(t);
			return a;
		}
		if (s instanceof Area) {
			Area a = (Area) ((Area) s).clone();
			a.transform(t);
			return a;
		}
		return t.createTransformedShape(s);
	}

	/** The point mirrored about the vertical centre line of r. */
	public static Point2D flipHorizontal(Point2D p, Rectangle2D r) {
		return new Point2D.Double(2 * r.getCenterX() - p.getX(), p.getY());
	}

	/** The point mirrored about the horizontal centre line of r. */
	public static Point2D flipVertical(Point2D p, Rectangle2D r) {
		return new Point2D.Double(p.getX(), 2 * r.getCenterY() - p.getY());
	}

	/** A left-to-right mirror image of bi. */
	public static BufferedImage flipHorizontal(BufferedImage bi) {
		// Scales x by -1 and then shifts by the width, so column x goes to width - x.
		return flip(bi, new AffineTransform(-1, 0, 0, 1, bi.getWidth(), 0));
	}

	/** A top-to-bottom mirror image of bi. */
	public static BufferedImage flipVertical(BufferedImage bi) {
		return flip(bi, new AffineTransform(1, 0, 0, -1, 0, bi.getHeight()));
	}

	private static BufferedImage flip(BufferedImage bi, AffineTransform t) {
		// A BufferedImage cannot be created with TYPE_CUSTOM, so such images become ARGB.
		int type = bi.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : bi.getType();
		BufferedImage out = new BufferedImage(bi.getWidth(), bi.getHeight(), type);
		Graphics2D g = out.createGraphics();
		// Src copies pixels, alpha included, instead of blending them over the blank image.
		g.setComposite(AlphaComposite.Src);
		g.drawImage(bi, t, null);
		g.dispose();
		return out;
	}

	/** See snapPoint(Point2D, Point2D, double, double); the allowed angles start at 0. */
	public static void snapPoint(Point2D anchor, Point2D p, double angleStep) {
		snapPoint(anchor, p, angleStep, 0);
	}

	/**
	 * Moves p so that the line from anchor to p lies at one of the angles offset + k * angleStep
	 * (radians): p is projected onto the nearest such ray. With a step of PI/2 and an offset of
	 * PI/4 this keeps a dragged rectangle square.
	 */
	public static void snapPoint(Point2D anchor, Point2D p, double angleStep, double offset) {
		double dx = p.getX() - anchor.getX();
		double dy = p.getY() - anchor.getY();
		// There is no direction when p sits on the anchor, so p is left alone.
		if (dx == 0 && dy == 0)
			return;
		double theta = Math.atan2(dy, dx);
		// k picks the allowed angle nearest to theta.
		double k = Math.round((theta - offset) / angleStep);
		double snapped = offset + k * angleStep;
		double cos = Math.cos(snapped);
		double sin = Math.sin(snapped);
		// Projection onto the ray: anchor (0,0), p (10,8), step PI/2 and offset PI/4 snap to 45
		// degrees, length 18 * .707 = 12.73, so p becomes (9,9).
		double length = dx * cos + dy * sin;
		p.setLocation(anchor.getX() + length * cos, anchor.getY() + length * sin);
	}

	/**
	 * Reads a shape written as SVG path data: the commands M, L, H, V, Q, C and Z (upper case
	 * for absolute coordinates, lower case for relative ones), numbers separated by spaces or
	 * commas.
	 */
	public static Shape inputShape(String s) {
		GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
		// Spaces around every command letter let "M10,20L30,40" split into separate tokens.
		StringTokenizer st = new StringTokenizer(s.replaceAll("([MmLlHhVvQqCcZz])", " $1 "), " ,\t\r\n");
		// Numbers before any command letter are read as a moveto.
		char command = 'M';
		double x = 0, y = 0, startX = 0, startY = 0;
		Vector tokens = new Vector();
		while (st.hasMoreTokens())
			tokens.add(st.nextToken());
		int i = 0;
		while (i < tokens.size()) {
			String token = (String) tokens.get(i);
			// Only single-letter tokens are commands; a number with an exponent starts with a
			// digit or sign and stays one token.
			if (Character.isLetter(token.charAt(0)) && token.length() == 1) {
				command = token.charAt(0);
				i++;
				// After Z the current point returns to the subpath start, which relative commands
				// then measure from.
				if (command == 'Z' || command == 'z') {
					path.closePath();
					x = startX;
					y = startY;
				}
				// The letter is only remembered; the numbers that follow, and any repeated groups
				// of them, use it.
				continue;
			}
			boolean relative = Character.isLowerCase(command);
			// Taken once per command, so every point of one relative curve is measured from the
			// same current point.
			double ox = relative ? x : 0, oy = relative ? y : 0;
			switch (Character.toUpperCase(command)) {
			case 'M':
				x = ox + num(tokens, i++);
				y = oy + num(tokens, i++);
				path.moveTo((float) x, (float) y);
				startX = x;
				startY = y;
				// further pairs after a moveto are linetos
				command = relative ? 'l' : 'L';
				break;
			case 'L':
				x = ox + num(tokens, i++);
				y = oy + num(tokens, i++);
				path.lineTo((float) x, (float) y);
				break;
			case 'H':
				x = ox + num(tokens, i++);
				path.lineTo((float) x, (float) y);
				break;
			case 'V':
				y = oy + num(tokens, i++);
				path.lineTo((float) x, (float) y);
				break;
			case 'Q': {
				double x1 = ox + num(tokens, i++), y1 = oy + num(tokens, i++);
				x = ox + num(tokens, i++);
				y = oy + num(tokens, i++);
				path.quadTo((float) x1, (float) y1, (float) x, (float) y);
				break;
			}
			case 'C': {
				double x1 = ox + num(tokens, i++), y1 = oy + num(tokens, i++);
				double x2 = ox + num(tokens, i++), y2 = oy + num(tokens, i++);
				x = ox + num(tokens, i++);
				y = oy + num(tokens, i++);
				path.curveTo((float) x1, (float) y1, (float) x2, (float) y2, (float) x, (float) y);
				break;
			}
			default:
				// Arcs and the smooth curve commands (A, S, T) end up here.
				throw new IllegalArgumentException("Unsupported path command '" + command + "'.");
			}
		}
		return path;
	}

	private static double num(Vector tokens, int i) {
		// A missing number gives IllegalArgumentException; a malformed one gives
		// NumberFormatException from parseDouble.
		if (i >= tokens.size())
			throw new IllegalArgumentException("The path data ends in the middle of a command.");
		return Double.parseDouble((String) tokens.get(i));
	}

	// ------------------------------------------------------------------ paints

	/** The paint moved by (dx, dy); a plain colour comes back as the same object. */
	public static Paint translate(Paint p, double dx, double dy) {
		return transform(p, AffineTransform.getTranslateInstance(dx, dy), null);
	}

	/**
	 * The paint with its geometry (gradient points, texture placement) passed through t. Paints
	 * without geometry, such as plain colours, come back as the same object. referenceBounds, the
	 * bounds the paint was laid out in, is where a java.awt.TexturePaint's anchor is kept when t
	 * only moves it; it may be null.
	 */
	public static Paint transform(Paint p, AffineTransform t, Rectangle2D referenceBounds) {
		// A null paint, a null transform or the identity returns the input untouched.
		if (p == null || t == null || t.isIdentity())
			return p;
		// Tested before GradientPaintExt; the order decides which branch a paint matching both
		// takes.
		if (p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt c = (CircularGradientPaintExt) p;
			return new CircularGradientPaintExt(t.transform(c.getStart(), null), c.getColor1(),
					t.transform(c.getEnd(), null), c.getColor2(), c.isCyclic());
		}
		if (p instanceof GradientPaintExt) {
			GradientPaintExt g = (GradientPaintExt) p;
			// Fractions and colours are passed on as they are; only the points move.
			return new GradientPaintExt(t.transform(g.getStart(), null), t.transform(g.getEnd(), null),
					g.getFractions(), g.getColors(), g.isCyclic());
		}
		if (p instanceof RadialGradientPaintExt) {
			RadialGradientPaintExt r = (RadialGradientPaintExt) p;
			return new RadialGradientPaintExt(t.transform(r.getCenter(), null), t.transform(r.getXRadius(), null),
					t.transform(r.getYRadius(), null), r.getFractions(), r.getColors());
		}
		if (p instanceof AngularGradientPaint) {
			AngularGradientPaint a = (AngularGradientPaint) p;
			return new AngularGradientPaint(t.transform(a.getCenter(), null), t.transform(a.getDirection(), null),
					a.getColors());
		}
		if (p instanceof BetterTexturePaint) {
			BetterTexturePaint b = (BetterTexturePaint) p;
			// t is applied after the paint's own placement: t times the paint's transform.
			AffineTransform bt = new AffineTransform(t);
			bt.concatenate(b.getTransform());
			// A CachingTexturePaint is cloned so it keeps its type; only its transform field is
			// replaced.
			if (p instanceof CachingTexturePaint) {
				CachingTexturePaint c = (CachingTexturePaint) ((CachingTexturePaint) p).clone();
				c.transform = bt;
				return c;
			}
			return new BetterTexturePaint(b.getImage(), bt);
		}
		if (p instanceof GradientPaint) {
			GradientPaint g = (GradientPaint) p;
			return new GradientPaint(t.transform(g.getPoint1(), null), g.getColor1(), t.transform(g.getPoint2(), null),
					g.getColor2(), g.isCyclic());
		}
		if (p instanceof TexturePaint) {
			TexturePaint tp = (TexturePaint) p;
			Rectangle2D anchor = tp.getAnchorRect();
			// For a plain move with non-empty reference bounds the anchor just shifts; every other
			// case goes through a BetterTexturePaint made from the same tile and anchor.
			if (AffineTransformUtils.isTranslation(t) && referenceBounds != null && !referenceBounds.isEmpty()) {
				// keep the tile where it sits against the (moved) reference bounds
				anchor = new Rectangle2D.Double(anchor.getX() + t.getTranslateX(), anchor.getY() + t.getTranslateY(),
						anchor.getWidth(), anchor.getHeight());
				return new TexturePaint(tp.getImage(), anchor);
			}
			// a turned tile can only be kept by a BetterTexturePaint
			AffineTransform bt = new AffineTransform(t);
			bt.concatenate(BetterTexturePaint.createTransform(tp.getImage().getWidth(), tp.getImage().getHeight(), anchor));
			return new BetterTexturePaint(tp.getImage(), bt);
		}
		// Paints of unknown types come back unchanged.
		return p;
	}

	// ------------------------------------------------------------------ rendering

	/** Paints a focus ring around the shape in the look and feel's focus colour. */
	public static void paintFocus(Graphics2D g, Shape shape) {
		Color c = UIManager.getColor("Focus.color");
		// Fallback when the look and feel defines no focus colour.
		if (c == null)
			c = new Color(100, 150, 220);
		paintFocus(g, shape, c);
	}

	/** Paints a soft focus ring around the shape: strokes of c growing wider and fainter. */
	public static void paintFocus(Graphics2D g, Shape shape, Color c) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int alpha = c.getAlpha();
		// Widths 5, 3, 1 at 2/6, 4/6 and 6/6 of c's alpha: with alpha 255 that is 85, 170, 255,
		// the faint wide stroke first and the solid thin one on top.
		for (int w = 5; w >= 1; w -= 2) {
			g2.setStroke(new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha * (7 - w) / 6));
			g2.draw(shape);
		}
		g2.dispose();
	}

	/** See paint(Object[], AffineTransform, boolean, boolean, boolean, boolean); hidden members are left out. */
	public static BufferedImage paint(Object[] objects, AffineTransform transform, boolean includeControls,
			boolean previewMode, boolean includeShadow) {
		return paint(objects, transform, includeControls, previewMode, includeShadow, false);
	}

	/**
	 * Renders the objects into a new transparent image the size of their bounds (after the
	 * transform, null for none), so that the top left of the bounds lands at (0,0).
	 *
	 * @param includeControls paints the members' on-screen controls too.
	 * @param previewMode paints the members the way previews do (VisualMember.paint's flag).
	 * @param includeShadow paints the drop shadows; otherwise they are left out.
	 * @param includeHidden paints members that are hidden as well.
	 */
	public static BufferedImage paint(Object[] objects, AffineTransform transform, boolean includeControls,
			boolean previewMode, boolean includeShadow, boolean includeHidden) {
		// Bounds are grown to whole pixels so edges at fractional positions are not cut off.
		Rectangle2D b = getBounds(objects, transform, includeShadow, true);
		// Nothing to paint still gives a 1 x 1 transparent image, never null.
		if (b == null || b.getWidth() < 1 || b.getHeight() < 1)
			return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Rectangle r = b.getBounds();
		BufferedImage bi = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// Tells the members whether to draw their on-screen controls.
		g.setRenderingHint(VisualMember.KEY_INCLUDE_CONTROLS,
				includeControls ? VisualMember.VALUE_INCLUDE_CONTROLS_TRUE : VisualMember.VALUE_INCLUDE_CONTROLS_FALSE);
		// The translate is set first, so points are transformed and then shifted, putting the
		// bounds' top left at (0,0).
		g.translate(-r.x, -r.y);
		if (transform != null)
			g.transform(transform);
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof VisualMember) {
				VisualMember m = (VisualMember) objects[i];
				boolean shadow = m.isShadowActive();
				boolean visible = m.isVisible();
				// Shadow and visibility are switched on the member itself for this one paint; the
				// finally block restores them even if painting throws.
				if (shadow && !includeShadow)
					m.setShadowActive(false);
				if (!visible && includeHidden)
					m.setVisible(true);
				try {
					m.paint(g, false, true, previewMode);
				} finally {
					if (shadow && !includeShadow)
						m.setShadowActive(true);
					if (!visible && includeHidden)
						m.setVisible(false);
				}
			} else if (objects[i] instanceof Paintable) {
				((Paintable) objects[i]).paint(g, false);
			}
		}
		g.dispose();
		return bi;
	}

	/** Writes the image's pixels to a new temporary file, which can be read back with uncache. */
	public static File cache(BufferedImage bi) throws IOException {
		// File layout: width and height as ints, then width * height ARGB ints row by row, all
		// deflated at the fastest level.
		File file = FileManager.createTempFile(null, "image", "cache", true);
		if (file == null)
			throw new IOException("No temporary file could be made for the image.");
		DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(new BufferedOutputStream(
				new FileOutputStream(file)), new Deflater(Deflater.BEST_SPEED)));
		try {
			int w = bi.getWidth(), h = bi.getHeight();
			out.writeInt(w);
			out.writeInt(h);
			int[] row = new int[w];
			for (int y = 0; y < h; y++) {
				bi.getRGB(0, y, w, 1, row, 0, w);
				for (int x = 0; x < w; x++)
					out.writeInt(row[x]);
			}
		} finally {
			// Closing the outer stream finishes the deflater and closes the file.
			out.close();
		}
		return file;
	}

	/**
	 * Reads an image written by cache. The pixels go into dest if it has the right size (it is
	 * then returned), otherwise into a new ARGB image. Returns null if cancellable reports that the
	 * user cancelled.
	 */
	public static BufferedImage uncache(BufferedImage dest, File file, Cancellable cancellable) throws IOException {
		DataInputStream in = new DataInputStream(new InflaterInputStream(new BufferedInputStream(
				new FileInputStream(file))));
		try {
			int w = in.readInt();
			int h = in.readInt();
			// dest is reused only when both sizes match; its image type is not checked.
			if (dest == null || dest.getWidth() != w || dest.getHeight() != h)
				dest = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			int[] row = new int[w];
			for (int y = 0; y < h; y++) {
				// Checked once per row; on cancel dest may already hold some rows, and the stream
				// is still closed.
				if (cancellable != null && cancellable.isCancelled())
					return null;
				for (int x = 0; x < w; x++)
					row[x] = in.readInt();
				dest.setRGB(0, y, w, 1, row, 0, w);
			}
			return dest;
		} finally {
			in.close();
		}
	}

	// ------------------------------------------------------------------ text

	/**
	 * The text of a String, attributed string or iterator (from its begin index to its end
	 * index); anything else as toString; null as "".
	 */
	public static String getString(Object obj) {
		if (obj == null)
			return "";
		if (obj instanceof AttributedString)
			obj = ((AttributedString) obj).getIterator();
		if (obj instanceof AttributedCharacterIterator) {
			AttributedCharacterIterator i = (AttributedCharacterIterator) obj;
			// The capacity is the iterator's length, which is exactly the range walked.
			StringBuffer sb = new StringBuffer(i.getEndIndex() - i.getBeginIndex());
			for (char c = i.first(); c != AttributedCharacterIterator.DONE; c = i.next())
				sb.append(c);
			return sb.toString();
		}
		return obj.toString();
	}

	/** a followed by b, each keeping its attributes. */
	public static AttributedString concatenate(AttributedString a, AttributedString b) {
		String sa = getString(a);
		String sb = getString(b);
		AttributedString out = new AttributedString(sa + sb);
		copyAttributes(a.getIterator(), out, 0);
		// b's attributes are shifted by the length of a's text.
		copyAttributes(b.getIterator(), out, sa.length());
		return out;
	}

	private static void copyAttributes(AttributedCharacterIterator i, AttributedString dest, int offset) {
		int index = i.getBeginIndex();
		while (index < i.getEndIndex()) {
			i.setIndex(index);
			// A run ends where any attribute changes, so each run has one set of attributes.
			int limit = i.getRunLimit();
			Map map = i.getAttributes();
			Iterator keys = map.keySet().iterator();
			while (keys.hasNext()) {
				AttributedCharacterIterator.Attribute key = (AttributedCharacterIterator.Attribute) keys.next();
				// Indices are made relative to the iterator's begin, then moved by offset.
				dest.addAttribute(key, map.get(key), offset + index - i.getBeginIndex(), offset + limit - i.getBeginIndex());
			}
			index = limit;
		}
	}

	private static RTFEditorKit rtfKit;
	private static HTMLEditorKit htmlKit;

	/** One shared RTF editor kit. */
	public static synchronized RTFEditorKit getRTFEditorKit() {
		// Made on first use; synchronized so two threads cannot create two kits.
		if (rtfKit == null)
			rtfKit = new RTFEditorKit();
		return rtfKit;
	}

	/** One shared HTML editor kit. */
	public static synchronized HTMLEditorKit getHTMLEditorKit() {
		if (htmlKit == null)
			htmlKit = new HTMLEditorKit();
		return htmlKit;
	}

	// ------------------------------------------------------------------ Swing

	public static boolean isEventDispatchThread() {
		return SwingUtilities.isEventDispatchThread();
	}

	/**
	 * Gives every button among the components (or inside them, for containers) the size of the
	 * largest one.
	 */
	public static void equalizeButtons(JComponent[] components) {
		Vector buttons = new Vector();
		for (int i = 0; i < components.length; i++)
			collectButtons(components[i], buttons);
		int w = 0, h = 0;
		for (int i = 0; i < buttons.size(); i++) {
			JComponent c = (JComponent) buttons.get(i);
			// Clears any earlier preferred size first, so sizes set by a previous call do not keep
			// buttons from shrinking.
			c.setPreferredSize(null);
			Dimension d = c.getPreferredSize();
			w = Math.max(w, d.width);
			h = Math.max(h, d.height);
		}
		Dimension d = new Dimension(w, h);
		for (int i = 0; i < buttons.size(); i++) {
			JComponent c = (JComponent) buttons.get(i);
			c.setPreferredSize(d);
			// Minimum and preferred sizes are set; the maximum size is left alone.
			c.setMinimumSize(d);
		}
	}

	private static void collectButtons(Component c, Vector buttons) {
		// Buttons are tested before Container, since every Swing button is a Container; their
		// insides are not searched.
		if (c instanceof AbstractButton) {
			buttons.add(c);
		} else if (c instanceof Container) {
			Component[] children = ((Container) c).getComponents();
			for (int i = 0; i < children.length; i++)
				collectButtons(children[i], buttons);
		}
	}

	/** Enables or disables c and everything inside it, except the listed components. */
	public static void setEnabled(Container c, boolean b, Component[] except) {
		for (int i = 0; i < except.length; i++) {
			// An excepted container is skipped with everything inside it.
			if (except[i] == c)
				return;
		}
		c.setEnabled(b);
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Container)
				setEnabled((Container) children[i], b, except);
			else {
				boolean skip = false;
				for (int j = 0; j < except.length; j++)
					skip = skip || except[j] == children[i];
				if (!skip)
					children[i].setEnabled(b);
			}
		}
	}

	/** Enables or disables the menu item (anywhere in the menu) that runs the action. */
	public static void setEnabled(JMenu menu, Action action, boolean b) {
		JMenuItem item = find(menu, action);
		if (item != null)
			item.setEnabled(b);
	}

	/** The menu item, anywhere in the menu and its submenus, that runs the action, or null. */
	public static JMenuItem find(JMenu menu, Action action) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			// getItem gives null for entries that are not menu items, such as separators.
			if (item == null)
				continue;
			// Actions are compared by identity, not by equals.
			if (item.getAction() == action)
				return item;
			if (item instanceof JMenu) {
				JMenuItem found = find((JMenu) item, action);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * True if the menu item with this text (anywhere in the menu) is the one being chosen right
	 * now, which is so while its action listeners run.
	 */
	public static boolean checkMenuItemSelected(JMenu menu, String text) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item == null)
				continue;
			if (item instanceof JMenu) {
				if (checkMenuItemSelected((JMenu) item, text))
					return true;
			} else if (text.equals(item.getText()) && (item.isArmed() || item.getModel().isPressed())) {
				return true;
			}
		}
		return false;
	}

	/** Adds the listener to every item in the menu and its submenus. */
	public static void addActionListener(JMenu menu, ActionListener l) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item == null)
				continue;
			if (item instanceof JMenu)
				addActionListener((JMenu) item, l);
			else
				item.addActionListener(l);
		}
	}

	/**
	 * Gives c and the panels, toolbars, check boxes, radio buttons and sliders inside it the
	 * background colour.
	 */
	public static void tintPanel(JComponent c, Color color) {
		c.setBackground(color);
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			Component child = children[i];
			// Only panels, toolbars and tabbed panes are searched further; other containers keep
			// their children's colours.
			if (child instanceof JPanel || child instanceof JToolBar || child instanceof JTabbedPane) {
				tintPanel((JComponent) child, color);
			} else if (child instanceof JCheckBox || child instanceof JRadioButton || child instanceof JSlider) {
				child.setBackground(color);
			}
		}
	}

	/** Tints the page of every tab with the darkened background colour. */
	public static void tintTabs(JTabbedPane tabs) {
		Color c = getDarkenedBackgroundColor();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			Component page = tabs.getComponentAt(i);
			if (page instanceof JComponent)
				tintPanel((JComponent) page, c);
			// Colours the tab itself as well as its page.
			tabs.setBackgroundAt(i, c);
		}
	}
}
