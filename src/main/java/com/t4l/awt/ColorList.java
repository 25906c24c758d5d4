package com.t4l.awt;

import java.awt.Color;

/**
 * A list of named colours, which can name any colour by its nearest entry.
 */
public class ColorList {

	/** The basic colour names of HTML and CSS, plus a few common ones. */
	public static final ColorList BASIC = new ColorList(new String[] {
			"Black", "White", "Gray", "Silver", "Dark Gray", "Light Gray",
			"Red", "Maroon", "Orange", "Brown", "Yellow", "Olive", "Lime", "Green",
			"Teal", "Aqua", "Blue", "Navy", "Purple", "Fuchsia", "Pink", "Tan" },
			new Color[] {
			new Color(0, 0, 0), new Color(255, 255, 255), new Color(128, 128, 128),
			new Color(192, 192, 192), new Color(64, 64, 64), new Color(224, 224, 224),
			new Color(255, 0, 0), new Color(128, 0, 0), new Color(255, 165, 0), new Color(150, 75, 0),
			new Color(255, 255, 0), new Color(128, 128, 0), new Color(0, 255, 0), new Color(0, 128, 0),
			new Color(0, 128, 128), new Color(0, 255, 255), new Color(0, 0, 255), new Color(0, 0, 128),
			new Color(128, 0, 128), new Color(255, 0, 255), new Color(255, 192, 203), new Color(210, 180, 140) });

	String[] names;
	Color[] colors;

	public ColorList(String[] names, Color[] colors) {
		// The arrays are held as given; names[i] names colors[i], so both must be the same length.
		this.names = names;
		this.colors = colors;
	}

	/**
	 * The name of the colour. If exactOnly is true only an exact match is named (otherwise
	 * null comes back); if false the nearest colour in the list gives the name.
	 */
	public String getNameForColor(Color c, boolean exactOnly) {
		int best = -1;
		// Distance is squared RGB difference with alpha ignored. Ties go to the earlier entry. For
		// example, (250,0,0) is 25 from Red.
		long bestDistance = Long.MAX_VALUE;
		for (int i = 0; i < colors.length; i++) {
			long dr = c.getRed() - colors[i].getRed();
			long dg = c.getGreen() - colors[i].getGreen();
			long db = c.getBlue() - colors[i].getBlue();
			long d = dr * dr + dg * dg + db * db;
			if (d < bestDistance) {
				bestDistance = d;
				best = i;
			}
		}
		// best stays -1 only when the list is empty.
		if (best == -1 || (exactOnly && bestDistance != 0))
			return null;
		return names[best];
	}
}
