/*
 * Groups shapes so they can be styled as one: the stroke and fill getters read the last real
 * child, and the setters push a value into every real child and then drop cached data. Five flags
 * record whether all children share stroke paint, stroke, stroke activity, fill activity and fill.
 * proofVisualShapeProperties derives the flags from the children at construction, and assign
 * derives them when it is given something other than a VisualShapeGroup. Each setter marks its own
 * flag true, and assign copies the flags from another VisualShapeGroup.
 */
package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasMultipleStrokes;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.xml.XMLTag;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.Hashtable;

/* package */class VisualShapeGroup extends VisualFillableGroup implements HasOptionalFill, HasMultipleStrokes {

	public static final long serialVersionUID = -345128L;

	/**
	 * proofVisualShapeProperties sets and clears all five flags together, while each setter below
	 * turns on only its own flag.
	 */
	boolean strokePaintEqual = false;
	boolean strokeEqual = false;
	boolean strokeActiveEqual = false;
	boolean fillActiveEqual = false;
	boolean fillEqual = false;

	public VisualShapeGroup(Object[] input, XMLTag element, Hashtable keys) {
		super(input, element, keys);
		// This runs after super(...) and after the field initializers, so the flags reflect the
		// children that were passed in.
		proofVisualShapeProperties();
	}

	// proofs whether I have a visual shape's properties
	private void proofVisualShapeProperties() {
		// With no children the flags keep their current values, which is false at construction.
		if (getChildCount() == 0) {
			return;
		} else {
			// I need to perform more checks to see if this is correct.
			strokePaintEqual = false;
			strokeEqual = false;
			strokeActiveEqual = false;
			fillActiveEqual = false;
			fillEqual = false;

			// A nested group counts only if all five of its own flags are true, and a child with
			// multiple fills or strokes ends the check with every flag false. Children are cast to
			// HasStroke, HasOptionalFill and Fillable, so each must implement all three.
			VisualMember member = (VisualMember) getChildAt(0);

			if (member instanceof VisualShapeGroup) {
				VisualShapeGroup vsg = (VisualShapeGroup) member;
				if (vsg.strokePaintEqual && vsg.strokeEqual && vsg.strokeActiveEqual && vsg.fillActiveEqual && vsg.fillEqual)
					;
				else
					return;
			} else if (member instanceof HasMultipleFills || member instanceof HasMultipleStrokes)
				return;

			boolean tempStrokeActive = ((HasStroke) member).isStrokeActive();
			boolean tempFillActive = ((HasOptionalFill) member).isFillActive();
			Paint tempFill = ((Fillable) member).getFill();
			Stroke tempStroke = ((HasStroke) member).getStroke();
			Paint tempStrokePaint = ((HasStroke) member).getStrokePaint();

			// Each later real child must match the first on all five properties, compared with
			// equals, and one mismatch leaves every flag false. For example, with children A and B
			// where B's stroke paint differs, the loop returns at i = 1.
			for (int i = 1; i < getRealChildCount(); i++) {
				member = (VisualMember) getChildAt(i);

				if (((HasStroke) member).isStrokeActive() != tempStrokeActive || ((HasOptionalFill) member).isFillActive() != tempFillActive
						|| !((Fillable) member).getFill().equals(tempFill) || !((HasStroke) member).getStroke().equals(tempStroke)
						|| !((HasStroke) member).getStrokePaint().equals(tempStrokePaint))
					return;

				if (member instanceof VisualShapeGroup) {
					VisualShapeGroup vsg = (VisualShapeGroup) member;
					if (vsg.strokePaintEqual && vsg.strokeEqual && vsg.strokeActiveEqual && vsg.fillActiveEqual && vsg.fillEqual)
						;
					else
						return;
				} else if (member instanceof HasMultipleFills || member instanceof HasMultipleStrokes)
					return;
			}

			// If I got here, then it's all correct
			strokePaintEqual = true;
			strokeEqual = true;
			strokeActiveEqual = true;
			fillActiveEqual = true;
			fillEqual = true;
		}
	}

	/**
	 * Java runs the field initializers after super(vsgroup) returns, so the five flags are false
	 * here whatever the superclass constructor set.
	 */
	public VisualShapeGroup(VisualShapeGroup vsgroup) {
		super(vsgroup);
	}

	public void assign(Object other) {
		super.assign(other);

		// The flags are taken from the source group as they are, not recomputed from the children.
		if (other instanceof VisualShapeGroup) {
			VisualShapeGroup oldGroup = (VisualShapeGroup) other;
			this.fillEqual = oldGroup.fillEqual;
			this.strokeEqual = oldGroup.strokeEqual;
			this.strokePaintEqual = oldGroup.strokePaintEqual;
			this.strokeActiveEqual = oldGroup.strokeActiveEqual;
			this.fillActiveEqual = oldGroup.fillActiveEqual;
		} else {
			proofVisualShapeProperties();
		}

	}

	public Object clone() {
		return (new VisualShapeGroup(this));
	}

	public boolean isFillActive() {
		boolean lastIsFillActive = ((HasOptionalFill) getChildAt(getRealChildCount() - 1)).isFillActive();

		return (lastIsFillActive);
	}

	public void setFillActive(boolean active) {
		for (int i = 0; i < this.getRealChildCount(); i++) {
			((HasOptionalFill) getChildAt(i)).setFillActive(active);
		}

		// Every real child now holds the same value, so the flag holds.
		this.fillActiveEqual = true;

		clearCachedImage();
	}

	public Paint getStrokePaint() {
		return (((HasStroke) getChildAt(getRealChildCount() - 1)).getStrokePaint());
	}

	public Stroke getStroke() {
		return (((HasStroke) getChildAt(getRealChildCount() - 1)).getStroke());
	}

	public boolean isStrokeActive() {
		return (((HasStroke) getChildAt(getRealChildCount() - 1)).isStrokeActive());
	}

	public void setStrokePaint(Paint p) {
		for (int i = 0; i < this.getRealChildCount(); i++) {
			((HasStroke) getChildAt(i)).setStrokePaint(p);
		}

		this.strokePaintEqual = true;

		clearCachedImage();
	}

	public void setStroke(Stroke s) {
		for (int i = 0; i < this.getRealChildCount(); i++) {
			((HasStroke) getChildAt(i)).setStroke(s);
		}

		this.strokeEqual = true;

		clearCachedInfo(true, true);
	}

	public void setStrokeActive(boolean active) {
		for (int i = 0; i < this.getRealChildCount(); i++) {
			((HasStroke) getChildAt(i)).setStrokeActive(active);
		}

		this.strokeActiveEqual = true;

		clearCachedImage();
	}

	public void setFill(Paint p) {
		// The superclass applies the fill, and this class only records that the children now share
		// it.
		super.setFill(p);

		this.fillEqual = true;

		clearCachedImage();
	}

	public Shape getStrokedShape() {
		// The group's outline, taken with false, is widened by the last child's stroke.
		return (this.getStroke().createStrokedShape(this.getMemberOutline(false)));
	}

	public ImageFilter[] getImageFilter() {
		ImageFilter[] filters = super.getImageFilter();

		// Without filters of its own, the group returns the root filter. Otherwise the root filter
		// and the group's array are passed to Chromakey.replaceChromaValues, and the group's own
		// array is returned.
		if (filters == null) {
			return this.getRootImageFilter();
		} else {
			Chromakey.replaceChromaValues(this.getRootImageFilter(), filters);
			return filters;
		}
	}
}
