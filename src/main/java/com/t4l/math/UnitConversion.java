/*
 * Converts lengths with the exact factor of 2.54 centimeters per inch: 2 inches give 5.08
 * centimeters.
 */
package com.t4l.math;

/**
 * Converts lengths between inches and centimeters.
 */
public class UnitConversion {

	public static final double CENTIMETERS_PER_INCH = 2.54;

	public static double inchesToCentimeters(double inches) {
		return inches * CENTIMETERS_PER_INCH;
	}

	public static double centimetersToInches(double centimeters) {
		return centimeters / CENTIMETERS_PER_INCH;
	}
}
