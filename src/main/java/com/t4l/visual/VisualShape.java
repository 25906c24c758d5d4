package com.t4l.visual;

import com.t4l.awt.ArrowStroke;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.Vectorizer;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.xml.XMLTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A vector shape: one or more paths, each a list of points joined by
 * straight or curved segments, filled and outlined.  The paths are kept in
 * the member's own space; the member transform places them.
 * <br>
 * A shape being drawn with the pencil or polygon tool is not finished: it
 * holds the Vectorizer collecting the points, and shows what was drawn so far.
 */
public class VisualShape extends VisualMember implements Fillable, HasOptionalFill, HasStroke, Serializable {
	public static final String SHAPE_KEY = "shape";
	public static final String FILL_KEY = "fill";
	public static final String FILL_ACTIVE_KEY = "fill active";
	public static final String STROKE_KEY = "stroke";
	public static final String STROKE_PAINT_KEY = "stroke paint";
	public static final String STROKE_ACTIVE_KEY = "stroke active";

	private transient Vectorizer vectorizer;
	/**
	 * Not transient, unlike the vectorizer; a deserialized unfinished shape has no vectorizer, so
	 * it shows its path.
	 */
	private boolean finished = true;

	/** An empty shape. */
	public VisualShape() {
		// SHAPE_KEY always holds a GeneralPath from construction on.
		setValue(SHAPE_KEY, new GeneralPath());
	}

	public VisualShape(Shape s) {
		setValue(SHAPE_KEY, new GeneralPath(s));
	}

	/**
	 * A shape of the path given; see setShape(Shape,boolean) for keepTransform.
	 */
	public VisualShape(GeneralPath path, boolean keepTransform) {
		this();
		setShape(path, keepTransform);
	}

	/**
	 * An unfinished shape showing the points the vectorizer collects.
	 */
	public VisualShape(Vectorizer v) {
		// The shape starts as the points collected so far, before the shape is marked unfinished.
		this(v.getUnvectorizedShape());
		vectorizer = v;
		finished = false;
	}

	/** Reads a shape from XML. */
	public VisualShape(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		loadKeys(tag, resources);
		// The lock is lifted so the stored shape can be made a GeneralPath even in a locked file,
		// and then it is restored.
		boolean wasLocked = isLocked();
		setLocked(false);
		Object s = getValue(SHAPE_KEY);
		if (!(s instanceof GeneralPath)) {
			// Any other Shape is copied into a GeneralPath, and anything else becomes an empty
			// path.
			if (s instanceof Shape) setValue(SHAPE_KEY, new GeneralPath((Shape)s));
			else setValue(SHAPE_KEY, new GeneralPath());
		}
		setLocked(wasLocked);
	}

	/**
	 * Reads the old "box" type as the rectangle shape it is: its "bounds"
	 * become the path.
	 */
	public static VisualMember convertVisualBox(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		VisualShape s = new VisualShape(tag, resources, pm);
		boolean wasLocked = s.isLocked();
		s.setLocked(false);
		Object bounds = s.getValue("bounds");
		// The bounds become the path only if the shape has no path of its own.
		if (bounds instanceof Shape && s.getPathCount() == 0) {
			s.setValue(SHAPE_KEY, new GeneralPath((Shape)bounds));
			s.setPathClosed(0, true);
		}
		// "bounds" is always removed, so the box is saved as a plain shape.
		s.setValue("bounds", null);
		s.setLocked(wasLocked);
		return s;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// finished is written before the values and read back in the same order.
		out.writeBoolean(finished);
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		finished = in.readBoolean();
		readObjectData(in);
	}

	public String getXMLObjectType() {
		return "shape";
	}

	public Object clone() {
		VisualShape s = new VisualShape();
		s.assign(this);
		return s;
	}

	public void assign(Object obj) {
		if (!(obj instanceof VisualShape))
			throw new IllegalArgumentException("A VisualShape can only be assigned from another VisualShape, not from " + obj);
		// Children are cloned as well as values.
		assignMember((VisualMember)obj, true);
		GeneralPath p = getPath();
		boolean wasLocked = isLocked();
		setLocked(false);
		// The path taken over is cloned, so the two shapes never edit one GeneralPath object; the
		// lock is lifted so a locked shape still gets its copy.
		setValue(SHAPE_KEY, p.clone());
		setLocked(wasLocked);
		// The vectorizer is not taken over, only the finished flag.
		finished = ((VisualShape)obj).finished;
	}

	//DRAWING STATE

	/** The vectorizer collecting the points of a shape being drawn, or null. */
	public Vectorizer getVectorizer() {
		return vectorizer;
	}

	public boolean isFinished() {
		return finished;
	}

	/** Marks the shape finished (or not finished). */
	public void finish(boolean b) {
		finished = b;
		setDirty(true);
	}

	//PATHS

	/** The paths in the member's own space. */
	private GeneralPath getPath() {
		Object obj = getValue(SHAPE_KEY);
		if (obj instanceof GeneralPath) return (GeneralPath)obj;
		if (obj instanceof Shape) return new GeneralPath((Shape)obj);
		return new GeneralPath();
	}

	/** What is shown: the paths, or while drawing, the points drawn so far. */
	private Shape getShownShape() {
		// An unfinished shape shows its collected points only once there are some; before that, it
		// shows its path.
		if (!finished && vectorizer != null && vectorizer.size() > 0) return vectorizer.getUnvectorizedShape();
		return getPath();
	}

	/**
	 * Replaces the paths.  With keepTransform the shape is in the member's
	 * own space and the member transform stays; otherwise the shape is where
	 * it shows, and the member transform is reset.
	 */
	public void setShape(Shape s, boolean keepTransform) {
		// A locked shape ignores the change without error.
		if (isLocked()) return;
		GeneralPath p = (s == null) ? new GeneralPath() : new GeneralPath(s);
		// The transform is reset before the path is stored, so the shape shows where it was given.
		if (!keepTransform) setTransform(new AffineTransform());
		setValue(SHAPE_KEY, p);
		setDirty(true);
	}

	private Paths getPaths() {
		// The path is split again on every call; each point edit splits and rebuilds the whole
		// path.
		return new Paths(getPath());
	}

	private void setPaths(Paths paths) {
		// The rebuilt path keeps the old path's winding rule.
		setValue(SHAPE_KEY, paths.toPath(getPath().getWindingRule()));
		setDirty(true);
	}

	public int getPathCount() {
		return getPaths().size();
	}

	public int getPointCount(int path) {
		// An index out of range throws.
		return getPaths().get(path).points.size();
	}

	/** A point of a path, where it shows (in the parent's space). */
	public Point2D getPoint(int point, int path, Point2D dest) {
		Point2D p = getPaths().get(path).point(point);
		// dest may be null; the transform then makes a new point.
		return getTransform().transform(p, dest);
	}

	/** Moves a point to p, given in the parent's space. */
	public void setPoint(int point, int path, Point2D p) throws NoninvertibleTransformException {
		// A transform that cannot be inverted, such as a scale of 0, throws.
		Point2D local = getTransform().inverseTransform(p, null);
		setUntransformedPoint(point, path, local);
	}

	/** Moves a point to p, given in the member's own space; the control points next to it move along. */
	public void setUntransformedPoint(int point, int path, Point2D p) {
		if (isLocked()) return;
		Paths paths = getPaths();
		paths.get(path).move(point, p.getX(), p.getY());
		setPaths(paths);
	}

	/**
	 * Adds a point at the end of a path (a new path if there is none) and
	 * returns its index.  The point is in the parent's space.
	 */
	public int addPoint(int path, float x, float y) throws NoninvertibleTransformException {
		Paths paths = getPaths();
		// A path index past the end means a new path; for example, adding to a path of 3 points
		// returns 3.
		if (path >= paths.size()) path = paths.size();
		int count = (path < paths.size()) ? paths.get(path).points.size() : 0;
		addPoint(path, count, x, y, true);
		return count;
	}

	/**
	 * Inserts a point into a path before the point at the index given,
	 * splitting the segment there.  With transformed, (x,y) is in the parent's
	 * space; otherwise in the member's own space.
	 */
	public void addPoint(int path, int index, float x, float y, boolean transformed) throws NoninvertibleTransformException {
		if (isLocked()) return;
		Point2D p = new Point2D.Double(x, y);
		if (transformed) p = getTransform().inverseTransform(p, null);
		Paths paths = getPaths();
		// A path index past the end adds one new path; insert() clamps the point index.
		if (path >= paths.size()) {
			path = paths.size();
			paths.add(new PathData());
		}
		paths.get(path).insert(index, p.getX(), p.getY());
		setPaths(paths);
	}

	/** Removes a point; a path left with no points is removed. */
	public void deletePoint(int point, int path) {
		if (isLocked()) return;
		Paths paths = getPaths();
		PathData d = paths.get(path);
		d.remove(point);
		// Removing an emptied path shifts the index of every later path down by one.
		if (d.points.size() == 0) paths.remove(path);
		setPaths(paths);
	}

	public boolean isPathClosed(int path) {
		Paths paths = getPaths();
		// A path index past the end counts as open; a negative index throws.
		if (path >= paths.size()) return false;
		return paths.get(path).closed;
	}

	public void setPathClosed(int path, boolean b) {
		if (isLocked()) return;
		Paths paths = getPaths();
		if (path >= paths.size()) return;
		// Unchanged, nothing is rebuilt or marked dirty.
		if (paths.get(path).closed == b) return;
		paths.get(path).closed = b;
		setPaths(paths);
	}

	/** True for a single straight, open segment. */
	public boolean isLine() {
		Paths paths = getPaths();
		if (paths.size() != 1) return false;
		PathData d = paths.get(0);
		// A curve between two points is not a line.
		return d.points.size() == 2 && !d.closed && ((Segment)d.points.get(1)).type == PathIterator.SEG_LINETO;
	}

	/**
	 * The segment nearest to p (in the parent's space), as {path, index of
	 * the point the segment starts at}; {0, -1} if there are no segments.
	 */
	public int[] getHitInfo(Point2D p) throws NoninvertibleTransformException {
		Point2D local = getTransform().inverseTransform(p, null);
		Paths paths = getPaths();
		int[] best = new int[] {0, -1};
		double bestDistance = Double.MAX_VALUE;
		for (int a = 0; a < paths.size(); a++) {
			PathData d = paths.get(a);
			int n = d.points.size();
			// A closed path has n segments, the last back to point 0; an open one has n - 1.
			int segments = d.closed ? n : n - 1;
			for (int b = 0; b < segments; b++) {
				Point2D p1 = d.point(b);
				Point2D p2 = d.point((b + 1) % n);
				// Distances are measured to the straight chord between points, so a curve's
				// control points are ignored.
				double dist = Line2D.ptSegDist(p1.getX(), p1.getY(), p2.getX(), p2.getY(), local.getX(), local.getY());
				// Strictly less, so of equal distances the first segment found wins.
				if (dist < bestDistance) {
					bestDistance = dist;
					best = new int[] {a, b};
				}
			}
		}
		return best;
	}

	//FILL AND STROKE

	public Paint getFill() {
		Paint p = (Paint)getValue(FILL_KEY);
		// Defaults: a white fill, fill and stroke on, a 1-pixel basic stroke, and a black stroke
		// paint.
		if (p == null) return Color.white;
		return p;
	}

	public void setFill(Paint p) {
		setValue(FILL_KEY, p);
		setDirty(true);
	}

	public boolean isFillActive() {
		Boolean b = (Boolean)getValue(FILL_ACTIVE_KEY);
		if (b == null) return true;
		return b.booleanValue();
	}

	public void setFillActive(boolean b) {
		setValue(FILL_ACTIVE_KEY, new Boolean(b));
		setDirty(true);
	}

	public Stroke getStroke() {
		Stroke s = (Stroke)getValue(STROKE_KEY);
		if (s == null) return new BasicStroke(1);
		return s;
	}

	public void setStroke(Stroke s) {
		setValue(STROKE_KEY, s);
		setDirty(true);
	}

	public Paint getStrokePaint() {
		Paint p = (Paint)getValue(STROKE_PAINT_KEY);
		if (p == null) return Color.black;
		return p;
	}

	public void setStrokePaint(Paint p) {
		setValue(STROKE_PAINT_KEY, p);
		setDirty(true);
	}

	public boolean isStrokeActive() {
		Boolean b = (Boolean)getValue(STROKE_ACTIVE_KEY);
		if (b == null) return true;
		return b.booleanValue();
	}

	public void setStrokeActive(boolean b) {
		setValue(STROKE_ACTIVE_KEY, new Boolean(b));
		setDirty(true);
	}

	/** The area the outline covers, in the member's own space. */
	public Shape getStrokedShape() {
		return getStroke().createStrokedShape(getShownShape());
	}

	//GEOMETRY AND PAINTING

	/** The transform placing the paths, the member transform. */
	public AffineTransform getAppliedTransform() {
		return getTransform();
	}

	public Shape getMemberOutline(boolean includeStroke) {
		return getMemberOutline(includeStroke, null);
	}

	public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest) {
		if (dest == null) dest = new GeneralPath();
		else dest.reset();
		Shape s = getShownShape();
		// Non-zero winding keeps the fill and the stroke outline from cancelling each other where
		// they overlap.
		dest.setWindingRule(GeneralPath.WIND_NON_ZERO);
		// An unfilled, stroked shape's outline is only its stroke, so a point inside it does not
		// hit it.
		if (isFillActive() || !includeStroke || !isStrokeActive()) dest.append(s, false);
		if (includeStroke && isStrokeActive()) dest.append(getStrokedShape(), false);
		return dest;
	}

	public Rectangle2D getBounds(boolean applyTransform, boolean includeStroke) {
		Shape s = getMemberOutline(includeStroke);
		if (applyTransform) s = getTransform().createTransformedShape(s);
		return s.getBounds2D();
	}

	public void paintMember(Graphics2D g, boolean destOver) {
		Shape s = getShownShape();
		// No fill while a shape is being drawn with a vectorizer.
		boolean fill = isFillActive() && (finished || vectorizer == null);
		if (!destOver) {
			// Drawn normally, the stroke goes over the fill.
			if (fill) paintFill(g, s);
			if (isStrokeActive()) paintStroke(g, s);
		} else {
			// With DST_OVER, later paint goes underneath, so the stroke is painted first to stay
			// on top.
			if (isStrokeActive()) paintStroke(g, s);
			if (fill) paintFill(g, s);
		}
	}

	private void paintFill(Graphics2D g, Shape s) {
		g.setPaint(getFill());
		g.fill(s);
	}

	private void paintStroke(Graphics2D g, Shape s) {
		g.setStroke(getStroke());
		g.setPaint(getStrokePaint());
		// Java2D draws any BasicStroke by its own rules, so an arrow stroke's heads are filled
		if (getStroke() instanceof ArrowStroke) g.fill(getStroke().createStrokedShape(s));
		else g.draw(s);
	}

	/** Moves the paths by (dx,dy) in the member's own space. */
	public void translateMember(double dx, double dy) {
		if (isLocked()) return;
		// A copy is moved and stored, so the old GeneralPath object is never changed in place.
		GeneralPath p = (GeneralPath)getPath().clone();
		p.transform(AffineTransform.getTranslateInstance(dx, dy));
		setValue(SHAPE_KEY, p);
	}

	public void flipHorizontal(Rectangle2D r) {
		// Mirrors x across the rectangle's centre; a centre x of 50 sends x=30 to 70.
		transform(new AffineTransform(-1, 0, 0, 1, 2 * r.getCenterX(), 0));
	}

	public void flipVertical(Rectangle2D r) {
		transform(new AffineTransform(1, 0, 0, -1, 0, 2 * r.getCenterY()));
	}

	//PATH DATA

	/** One segment of a path: its type and its coordinates, the end point last. */
	private static class Segment {
		int type;
		double[] coords;

		Segment(int type, double[] coords) {
			this.type = type;
			this.coords = coords;
		}

		/**
		 * The end point is always the last two coordinates, whatever the segment type.
		 */
		double x() { return coords[coords.length - 2]; }
		double y() { return coords[coords.length - 1]; }
	}

	/** A path: its points (each the end of a segment, the first a move) and whether it is closed. */
	private static class PathData {
		Vector points = new Vector();
		boolean closed = false;

		Point2D point(int i) {
			Segment s = (Segment)points.get(i);
			return new Point2D.Double(s.x(), s.y());
		}

		void move(int i, double x, double y) {
			Segment s = (Segment)points.get(i);
			// The offset is taken before the end point is overwritten.
			double dx = x - s.x(), dy = y - s.y();
			s.coords[s.coords.length - 2] = x;
			s.coords[s.coords.length - 1] = y;
			//the control point before the point moves with it
			if (s.type == PathIterator.SEG_CUBICTO) {
				// In a cubic, coords[2..3] are the control point next to the end point.
				s.coords[2] += dx;
				s.coords[3] += dy;
			}
			//and so does the control point after it
			int next = i + 1;
			// In a closed path, the point after the last is the first.
			if (next == points.size() && closed) next = 0;
			// next != i keeps a path of one point from moving its own control point twice.
			if (next < points.size() && next != i) {
				Segment n = (Segment)points.get(next);
				if (n.type == PathIterator.SEG_CUBICTO) {
					n.coords[0] += dx;
					n.coords[1] += dy;
				}
			}
		}

		void insert(int index, double x, double y) {
			if (index < 0) index = 0;
			if (index > points.size()) index = points.size();
			// A point put first becomes the move, and the old first point becomes a straight
			// segment.
			if (index == 0) {
				if (points.size() > 0) {
					Segment first = (Segment)points.get(0);
					first.type = PathIterator.SEG_LINETO;
				}
				points.add(0, new Segment(PathIterator.SEG_MOVETO, new double[] {x, y}));
			} else {
				// An inserted point always ends a straight segment; the segment after it keeps its
				// own type and control points.
				points.add(index, new Segment(PathIterator.SEG_LINETO, new double[] {x, y}));
			}
		}

		void remove(int index) {
			points.remove(index);
			if (index == 0 && points.size() > 0) {
				Segment first = (Segment)points.get(0);
				// The new first point keeps only its end point and becomes the move.
				first.coords = new double[] {first.x(), first.y()};
				first.type = PathIterator.SEG_MOVETO;
			}
		}

		void appendTo(GeneralPath p) {
			for (int i = 0; i < points.size(); i++) {
				Segment s = (Segment)points.get(i);
				double[] c = s.coords;
				// The first point is always a move, whatever type it holds; coordinates are stored
				// as floats, losing some precision.
				if (i == 0) p.moveTo((float)s.x(), (float)s.y());
				else if (s.type == PathIterator.SEG_QUADTO) p.quadTo((float)c[0], (float)c[1], (float)c[2], (float)c[3]);
				else if (s.type == PathIterator.SEG_CUBICTO) p.curveTo((float)c[0], (float)c[1], (float)c[2], (float)c[3], (float)c[4], (float)c[5]);
				else p.lineTo((float)s.x(), (float)s.y());
			}
			// An empty path gets no close.
			if (closed && points.size() > 0) p.closePath();
		}
	}

	/** The paths of a GeneralPath, split so points can be changed one by one. */
	private static class Paths {
		Vector paths = new Vector();

		Paths(GeneralPath p) {
			PathIterator i = p.getPathIterator(null);
			double[] c = new double[6];
			PathData current = null;
			double startX = 0, startY = 0;
			while (!i.isDone()) {
				int type = i.currentSegment(c);
				if (type == PathIterator.SEG_MOVETO) {
					current = new PathData();
					paths.add(current);
					startX = c[0];
					startY = c[1];
				} else if (type != PathIterator.SEG_CLOSE && (current == null || current.closed)) {
					//a segment after a close starts a new path where the closed one started
					current = new PathData();
					paths.add(current);
					// The new path starts where the last move put the pen.
					current.points.add(new Segment(PathIterator.SEG_MOVETO, new double[] {startX, startY}));
				}
				if (type == PathIterator.SEG_CLOSE) {
					if (current != null) current.closed = true;
				} else {
					int n = (type == PathIterator.SEG_CUBICTO) ? 6 : (type == PathIterator.SEG_QUADTO) ? 4 : 2;
					double[] coords = new double[n];
					System.arraycopy(c, 0, coords, 0, n);
					// current is never null here; a segment with no open path gets one just above.
					current.points.add(new Segment(type, coords));
				}
				i.next();
			}
		}

		int size() { return paths.size(); }
		PathData get(int i) { return (PathData)paths.get(i); }
		void add(PathData d) { paths.add(d); }
		void remove(int i) { paths.remove(i); }

		GeneralPath toPath(int windingRule) {
			GeneralPath p = new GeneralPath(windingRule);
			for (int i = 0; i < paths.size(); i++) get(i).appendTo(p);
			return p;
		}
	}
}
