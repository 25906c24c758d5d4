package com.t4l.awt;

import java.awt.geom.Dimension2D;

/**
 * A width and height in a unit of measure: pixels, inches, centimetres or points, converted
 * through a resolution in dots per inch. Percent values are kept as they are, since their meaning
 * depends on a reference size that the caller holds.
 */
public class MeasuredDimension2D extends Dimension2D implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	public static final int PIXELS = 0;
	public static final int INCHES = 1;
	public static final int CENTIMETERS = 2;
	public static final int POINTS = 3;
	public static final int PERCENT = 6;

	double width;
	double height;
	int units;

	/** A size in pixels. */
	public MeasuredDimension2D(double width, double height) {
		this(width, height, PIXELS);
	}

	public MeasuredDimension2D(double width, double height, int units) {
		this.width = width;
		this.height = height;
		this.units = units;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public void setWidth(double w) {
		width = w;
	}

	public void setHeight(double h) {
		height = h;
	}

	public void setSize(double w, double h) {
		width = w;
		height = h;
	}

	public int getUnits() {
		return units;
	}

	/**
	 * Expresses the size in new units, at the given resolution (dots per inch). Converting to or
	 * from percent changes only the units.
	 */
	public void setUnits(int newUnits, double dpi) {
		// Percent values have no fixed size, so to or from percent only the unit changes.
		if (newUnits != units && units != PERCENT && newUnits != PERCENT) {
			// The factor is the ratio of units per inch: 2 inches to pixels at 96 dpi is 96 / 1,
			// giving 192; 2.54 centimetres to inches is 1 / 2.54, giving 1.
			double f = perInch(newUnits, dpi) / perInch(units, dpi);
			width *= f;
			height *= f;
		}
		units = newUnits;
	}

	/** How many of the units make an inch. */
	private static double perInch(int units, double dpi) {
		// Unknown units throw before any field has changed; a call that keeps the same units never
		// gets here.
		switch (units) {
		case PIXELS:
			return dpi;
		case INCHES:
			return 1;
		case CENTIMETERS:
			return 2.54;
		case POINTS:
			return 72;
		default:
			throw new IllegalArgumentException("Unknown units: " + units);
		}
	}
}
