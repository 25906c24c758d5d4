package com.t4l.raster.paint;

/**
 * The kinds of selection tool and the preference keys under which the chosen kind and the magic
 * wand's tolerance are kept.
 */
public class Selection {

	/** Preference key of the chosen MODE_* value. */
	public static final String TYPE_KEY = "selection_type";

	/** Preference key of the magic wand's color tolerance, 0 to 1. */
	public static final String WAND_TOLERANCE = "selection_wand_tolerance";

	/**
	 * These values are what is stored under TYPE_KEY, so renumbering them changes how saved
	 * preferences are read.
	 */
	public static final int MODE_RECT = 0;
	public static final int MODE_OVAL = 1;
	public static final int MODE_LASSO = 2;
	public static final int MODE_WAND = 3;
}
