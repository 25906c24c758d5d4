package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.ArrowStroke;
import com.t4l.awt.CalligraphyStroke;
import com.t4l.awt.HasStroke;
import com.t4l.awt.StyledStroke;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.DocumentEditor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.util.Hashtable;

/**
 * An undoable change to the outline of the selected objects that have one (HasStroke): its
 * width, dashes, joins, ends, kind of line, paint, opacity, whether it is shown, or a setting of
 * a calligraphy or wave line. Actions with the same kind of change and an equal, non-null event
 * key merge into one undo step.
 */
public class SetStrokeAction extends Action {
	public static final int TYPE_WIDTH = 0;
	public static final int TYPE_DASH = 1;
	public static final int TYPE_PAINT = 2;
	public static final int TYPE_JOIN = 3;
	public static final int TYPE_STROKE_TYPE = 4;
	public static final int TYPE_CAP = 5;
	public static final int TYPE_CALLIGRAPHY_ANGLE = 6;
	public static final int TYPE_OPACITY = 7;
	public static final int TYPE_ACTIVE = 8;
	public static final int TYPE_WAVE_AMPLITUDE = 9;
	public static final int TYPE_WAVE_LENGTH = 10;

	/** The kinds of line for TYPE_STROKE_TYPE. */
	public static final int STROKE_DASHED = 0;
	public static final int STROKE_CALLIGRAPHY = 1;
	public static final int STROKE_WAVE = 2;
	public static final int STROKE_PLAIN = 3;

	int type;
	Object eventKey;
	float floatValue;
	int intValue;
	float[] dash;
	Paint paint;
	boolean active;
	Hashtable originals;

	/**
	 * A number setting: TYPE_WIDTH, TYPE_CALLIGRAPHY_ANGLE (degrees), TYPE_WAVE_AMPLITUDE (a
	 * fraction of the wave length) or TYPE_WAVE_LENGTH.
	 */
	public SetStrokeAction(DocumentEditor docEditor, float value, int type, Object eventKey) throws LockedException {
		// Only selected objects that have an outline (HasStroke) take part in the action; the
		// other leaf objects are dropped here.
		super(docEditor, isolateStrokedObjects(docEditor.getSelectionModel().getLeafObjects()));
		this.type = type;
		floatValue = value;
		this.eventKey = eventKey;
	}

	/** The dash pattern (TYPE_DASH) of plain lines: lengths of dash and gap, in turn. */
	public SetStrokeAction(DocumentEditor docEditor, float[] dash, int type, Object eventKey) throws LockedException {
		super(docEditor, isolateStrokedObjects(docEditor.getSelectionModel().getLeafObjects()));
		this.type = type;
		// The array is cloned so that later changes by the caller to its own array cannot change
		// what this action applies or redoes.
		this.dash = (float[]) dash.clone();
		this.eventKey = eventKey;
	}

	public SetStrokeAction(DocumentEditor docEditor, Paint paint, Object eventKey) throws LockedException {
		super(docEditor, isolateStrokedObjects(docEditor.getSelectionModel().getLeafObjects()));
		type = TYPE_PAINT;
		this.paint = paint;
		this.eventKey = eventKey;
	}

	/**
	 * A whole-number setting: TYPE_JOIN and TYPE_CAP (BasicStroke's JOIN_ and CAP_ values),
	 * TYPE_STROKE_TYPE (STROKE_DASHED, ...) or TYPE_OPACITY (0 to 100 percent).
	 */
	public SetStrokeAction(DocumentEditor docEditor, int value, int type, Object eventKey) throws LockedException {
		super(docEditor, isolateStrokedObjects(docEditor.getSelectionModel().getLeafObjects()));
		this.type = type;
		intValue = value;
		this.eventKey = eventKey;
	}

	/** Shows or hides the outlines. */
	public SetStrokeAction(DocumentEditor docEditor, boolean active) throws LockedException {
		super(docEditor, isolateStrokedObjects(docEditor.getSelectionModel().getLeafObjects()));
		type = TYPE_ACTIVE;
		this.active = active;
	}

	/** The objects that have an outline. */
	static Object[] isolateStrokedObjects(Object[] objects) {
		// This makes two passes, counting first and then filling, so the array is exactly as long
		// as the number of outlined objects. A selection with none gives an empty array.
		int n = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof HasStroke)
				n++;
		}
		Object[] out = new Object[n];
		n = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof HasStroke)
				out[n++] = objects[i];
		}
		return out;
	}

	/** The width of the line a stroke draws (1 for strokes of unknown kind, 0 for none). */
	public static float getStrokeWidth(Stroke s) {
		if (s == null)
			return 0;
		if (s instanceof BasicStroke)
			return ((BasicStroke) s).getLineWidth();
		if (s instanceof StyledStroke)
			return ((StyledStroke) s).getLineWidth();
		// A stroke of an unknown kind is reported as width 1, so new strokes built from it draw a
		// visible line.
		return 1;
	}

	/** The same kind of stroke as s, with the line width; a plain line if s is null or unknown. */
	public static Stroke setStrokeWidth(float width, Stroke s) {
		// ArrowStroke is tested before BasicStroke. Otherwise the BasicStroke branch would build a
		// plain stroke and the arrow type would be lost.
		if (s instanceof ArrowStroke) {
			ArrowStroke a = (ArrowStroke) s;
			return new ArrowStroke(width, a.getEndCap(), a.getLineJoin(), a.getArrowType());
		}
		if (s instanceof BasicStroke) {
			BasicStroke b = (BasicStroke) s;
			return new BasicStroke(width, b.getEndCap(), b.getLineJoin(), b.getMiterLimit(), b.getDashArray(),
					b.getDashPhase());
		}
		if (s instanceof CalligraphyStroke)
			return new CalligraphyStroke(width, ((CalligraphyStroke) s).getAngle());
		if (s instanceof WaveStroke) {
			WaveStroke w = (WaveStroke) s;
			return new WaveStroke(width, w.getWaveLength(), w.getAmplitude());
		}
		return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	}

	/** The stroke with this action's change, or s itself if the change does not apply to it. */
	Stroke change(Stroke s) {
		// Every rebuilt stroke keeps the current width. A null stroke gives width 0.
		float width = getStrokeWidth(s);
		switch (type) {
		case TYPE_WIDTH:
			return setStrokeWidth(floatValue, s);
		case TYPE_DASH:
			// Arrows and non-basic strokes are returned unchanged, so doWork leaves them alone.
			if (s instanceof BasicStroke && !(s instanceof ArrowStroke)) {
				BasicStroke b = (BasicStroke) s;
				// The dash phase is reset to 0 whenever a new pattern is set.
				return new BasicStroke(width, b.getEndCap(), b.getLineJoin(), b.getMiterLimit(), dash, 0);
			}
			return s;
		case TYPE_JOIN:
		case TYPE_CAP:
			if (s instanceof BasicStroke) {
				BasicStroke b = (BasicStroke) s;
				// Only the setting named by type changes. The other one is copied from the current
				// stroke.
				int cap = type == TYPE_CAP ? intValue : b.getEndCap();
				int join = type == TYPE_JOIN ? intValue : b.getLineJoin();
				if (s instanceof ArrowStroke)
					return new ArrowStroke(width, cap, join, ((ArrowStroke) s).getArrowType());
				return new BasicStroke(width, cap, join, b.getMiterLimit(), b.getDashArray(), b.getDashPhase());
			}
			return s;
		case TYPE_STROKE_TYPE:
			switch (intValue) {
			case STROKE_DASHED:
				// Dash and gap are each 2 × width + 2, for example 8 and 8 for a width of 3. 10 is
				// the miter limit.
				return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10,
						new float[] { 2 * width + 2, 2 * width + 2 }, 0);
			case STROKE_CALLIGRAPHY:
				// A line that is already calligraphy is kept as it is, so its angle survives. A
				// new one starts at 45 degrees.
				return s instanceof CalligraphyStroke ? s : new CalligraphyStroke(width, 45);
			case STROKE_WAVE:
				// The wave length is 6 × width but never under 10: width 1 gives 10, width 3 gives
				// 18. Amplitude .25 is a quarter of the wave length. An existing wave is kept as
				// it is.
				return s instanceof WaveStroke ? s : new WaveStroke(width, Math.max(10, 6 * width), .25f);
			case STROKE_PLAIN:
				// Arrows stay arrows when "plain" is chosen.
				if (s instanceof ArrowStroke)
					return s;
				return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
			default:
				// This is thrown from doWork, while the action is done.
				throw new IllegalArgumentException("Unknown kind of line: " + intValue);
			}
		case TYPE_CALLIGRAPHY_ANGLE:
			if (s instanceof CalligraphyStroke)
				return new CalligraphyStroke(width, floatValue);
			return s;
		case TYPE_WAVE_AMPLITUDE:
			if (s instanceof WaveStroke)
				return new WaveStroke(width, ((WaveStroke) s).getWaveLength(), floatValue);
			return s;
		case TYPE_WAVE_LENGTH:
			// A wave length of 0 or less is ignored.
			if (s instanceof WaveStroke && floatValue > 0)
				return new WaveStroke(width, floatValue, ((WaveStroke) s).getAmplitude());
			return s;
		}
		// TYPE_PAINT, TYPE_OPACITY and TYPE_ACTIVE never get here from doWork. Any other type
		// leaves the stroke unchanged.
		return s;
	}

	protected boolean concatenateAfter(Action action) {
		SetStrokeAction a = (SetStrokeAction) action;
		if (a.type != type)
			return false;
		// Actions merge only when they have the same type and equal, non-null keys. The boolean
		// constructor sets no key, so showing or hiding never merges.
		if (a.eventKey == null || eventKey == null || !a.eventKey.equals(eventKey))
			return false;
		// The earlier action's snapshot is kept, so undoing the merged step restores the state
		// from before the first change.
		originals = a.originals;
		return true;
	}

	protected void doWork() {
		Object[] objects = getChangedObjects();
		// The snapshot is taken only once, on the first do, or it is inherited through
		// concatenateAfter. A redo must not record the already-changed state as the original.
		if (originals == null) {
			originals = new Hashtable();
			for (int i = 0; i < objects.length; i++) {
				HasStroke h = (HasStroke) objects[i];
				// Stroke, paint and shown flag are all saved whatever the type, under the same key
				// that undoWork looks up.
				originals.put(SetFillAction.keyOf(objects[i], i),
						new Object[] { h.getStroke(), h.getStrokePaint(), new Boolean(h.isStrokeActive()) });
			}
		}
		for (int i = 0; i < objects.length; i++) {
			HasStroke h = (HasStroke) objects[i];
			if (type == TYPE_ACTIVE) {
				h.setStrokeActive(active);
			} else if (type == TYPE_PAINT) {
				h.setStrokePaint(paint);
			} else if (type == TYPE_OPACITY) {
				Paint p = h.getStrokePaint();
				if (p instanceof Color) {
					Color c = (Color) p;
					// The percentage is clamped to 0..100 and scaled to 0..255: 50 gives 12750 /
					// 100 = 127. Paints that are not a Color are left untouched.
					int alpha = Math.max(0, Math.min(100, intValue)) * 255 / 100;
					h.setStrokePaint(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
				}
			} else {
				Stroke s = h.getStroke();
				Stroke t = change(s);
				// setStroke is called only when change built a new stroke.
				if (t != s)
					h.setStroke(t);
			}
		}
	}

	protected void undoWork() {
		Object[] objects = getChangedObjects();
		for (int i = 0; i < objects.length; i++) {
			Object[] state = (Object[]) originals.get(SetFillAction.keyOf(objects[i], i));
			// Objects with no saved state are skipped.
			if (state == null)
				continue;
			HasStroke h = (HasStroke) objects[i];
			// Only the part this type changed is restored: index 2 holds the shown flag, 1 the
			// paint and 0 the stroke. Opacity is undone by restoring the whole paint.
			if (type == TYPE_ACTIVE)
				h.setStrokeActive(((Boolean) state[2]).booleanValue());
			else if (type == TYPE_PAINT || type == TYPE_OPACITY)
				h.setStrokePaint((Paint) state[1]);
			else
				h.setStroke((Stroke) state[0]);
		}
	}
}
