package com.t4l.awt;

import com.t4l.OSTricks;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.resources.Messages;
import com.t4l.text.BasicElement;
import com.t4l.window.WindowManager;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ItemListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * Helpers for listing, finding and checking fonts.
 * 
 * <p>
 * Many times this means we default back to Arial if we are not sure where we
 * should go.
 */
public class FontUtilities {

	/**
	 * When true, initFonts() only lists web-safe fonts.
	 */
	public static boolean RESTRICT_TO_WEBSAFE_FONTS = false;

	/**
	 * You coule call initFonts() with all three null arguments to get a list of
	 * font names.
	 */
	public static String[] getAllFonts() {
		// Fills the shared fontList cache on the first call; later calls reuse it unchanged, even
		// if RESTRICT_TO_WEBSAFE_FONTS has since been flipped.
		initFonts(null, null, null);
		return fontList;
	}

	/**
	 * We use static members to keep track of whether we have done this search
	 * this computing session. We want this to be static between multiple
	 * instantiations of the text editor window so that checking and remembering
	 * the fonts only gets done once.
	 */
	static String[] fontList = null;

	/**
	 * Caches, per font family, whether deriving an italic style actually
	 * yields a different font on the Mac.
	 */
	private static Hashtable italicTable;

	/**
	 * Caches, per font family, whether deriving a bold style actually yields a
	 * different font on the Mac.
	 */
	private static Hashtable boldTable;

	/**
	 * Created lazily by isBoldSupported but never read there; bold support is decided from font
	 * names alone.
	 */
	private static FontRenderContext frc;

	/**
	 * Initializes the menu for font selection.
	 */
	public static void initFonts(JComboBox fontChoice, JMenu menu,
			ItemListener menuListener) {

		// ------------------------------------
		// intercept webfonts
		// ------------------------------------
		if (RESTRICT_TO_WEBSAFE_FONTS) {
			initWebSafeFonts(fontChoice, menu, menuListener);
			return;
		}
		// ------------------------------------
		// end intercept webfonts
		// ------------------------------------

		SplashScreen.setDisplayText(Messages
				.getString("FontChooser.AddingFontMessage"));

		long startTime = System.currentTimeMillis();

		// Both branches that fill this assign it before use, so the null start is never sorted.
		String[] list = null;

		// ----------------------------------------
		// Get the list
		// ----------------------------------------
		// if the font list has not been expressly set
		if (fontList == null) {
			// predetermined list of fonts not to display
			String[] javaFonts = { "Serif", "SansSerif", "Monospaced",
					"Dialog", "DialogInput", "Default" };

			try {
				// returns the list of fonts on the system
				list = GraphicsEnvironment.getLocalGraphicsEnvironment()
						.getAvailableFontFamilyNames();
			} catch (Throwable e) {
				// If the system font query throws, this fixed list is used instead, so fontList is
				// never left null after this branch.
				ErrorManager.println(e);
				// fall back to a list of common fonts
				list = new String[] { "Arial", "Comic Sans", "Georgia",
						"Times New Roman", "Trebuchet", "Verdana" };
			}

			// Sorting here gives fontList, the menu and the combo box alphabetical order, and
			// keeps combo indices equal to fontList indices for setSelectedIndex below.
			Arrays.sort(list);

			Vector vector = new Vector();
			String defaultFamily = "Helvetica";
			// for each item in list
			for (int i = 0; i < list.length; i++) {
				String fontName = list[i];
				// for each item in JavaFonts
				for (int j = 0; j < javaFonts.length; j++) {
					// if font returned in first list matches a particular java
					// font,
					// ignore javafont
					if (fontName != null
							&& fontName.equalsIgnoreCase(javaFonts[j])) {
						// Clearing the name (rather than breaking out) lets the null check below
						// drop Java's logical font names, compared case-insensitively.
						fontName = null;
					}
				}
				// if the font is not null and doesn't start with #
				if (fontName != null && fontName.length() > 0
						&& !fontName.startsWith("#")) {
					// add font to vector
					vector.add(fontName);
					SplashScreen.setDisplayText(Messages
							.getString("FontChooser.AddingFontMessage")
							+ " - " + fontName);

				}
			}

			SplashScreen.setDisplayText("");

			if (Debugger.isDebugging()) {
				System.err.println("Cached fonts ("
						+ (System.currentTimeMillis() - startTime) + " ms)");
			}

			// The reset value is never read afterwards.
			startTime = System.currentTimeMillis();
			// create new array of fonts, the size of the vector
			fontList = (String[]) vector.toArray(new String[vector.size()]);
		}

		// set default to ARIAL

		String defaultFont = "Arial";
		// we will add to combo box if there is one and the fontchoice doesn't
		// currently have items
		boolean addToComboBox = fontChoice != null
				&& fontChoice.getItemCount() == 0;
		// for every font in list
		for (int i = 0; i < fontList.length; i++) {
			// Runs on every call, so each call appends another full set of menu items to a
			// non-null menu; only the combo box is guarded against duplicates.
			String name = fontList[i];
			// for every item in the menu add each item to the menu
			if (menu != null) {
				JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(name);
				menu.add(menuItem);
				// if there's a listener, set it
				if (menuListener != null) {
					menuItem.addItemListener(menuListener);
				}
				// if arial, set menuItem to true
				if (defaultFont.equals(name)) {
					menuItem.setState(true);
				}
			}
			// if there is a combo box
			if (fontChoice != null) {
				// Names are added only to an empty combo box, so reusing a filled one keeps its
				// items, and the index i used below must still match fontList's order.
				if (addToComboBox) {
					fontChoice.addItem(name);
				}
				// if it's arial, set the choice to that
				if (defaultFont.equals(name)) {
					// Relies on the combo box order matching fontList; if the box was filled
					// elsewhere, index i may select a different name.
					fontChoice.setSelectedIndex(i);
				}
			}
		}
		// Clears the per-font progress text shown on the splash screen during the scan.
		SplashScreen.setDisplayText("");
	}

	/**
	 * Intelligently restricts fonts to only web-safe names
	 */
	private static void initWebSafeFonts(JComboBox fontChoice, JMenu menu,
			ItemListener menuListener) {

		SplashScreen.setDisplayText(Messages
				.getString("FontChooser.AddingWebSafeFonts"));

		long startTime = System.currentTimeMillis();

		// theoretically we should only need to do this once through:
		if (fontList == null) {
			// The OS may replace some of these fonts with similar ones that
			// will
			// likely come after the original

			// get a list of system fonts
			String[] list = GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getAvailableFontFamilyNames();
			// Sorting first means each web-font bucket below collects its matching family names in
			// alphabetical order.
			Arrays.sort(list);
			String[] weblist = { "Arial", "Comic Sans", "Courier", "Georgia",
					"Times New Roman", "Trebuchet", "Verdana" };

			Vector[] varray = new Vector[weblist.length];
			for (int i = 0; i < varray.length; i++) {
				varray[i] = new Vector();
			}

			for (int i = 0; i < list.length; i++) {
				for (int j = 0; j < weblist.length; j++) {
					// Prefix match, so "Arial Black" and "Arial Narrow" also fall into the Arial
					// bucket; break keeps any name in one bucket only.
					if (list[i].startsWith(weblist[j])) {
						varray[j].add(list[i]);
						break;
					}
				}
			}

			Vector vector = new Vector();

			// Walking buckets in weblist order makes fontList follow weblist order, not
			// alphabetical order, and a web font missing from the system is simply skipped.
			for (int i = 0; i < varray.length; i++) {
				if (varray[i].size() == 0)
					continue;
				if (varray[i].size() == 1) {
					vector.add(varray[i].get(0));
				} else {
					String[] tf = (String[]) varray[i]
							.toArray(new String[varray[i].size()]);
					// Of several matches the alphabetically smallest wins, which is usually the
					// bare name, e.g. "Arial" before "Arial Black".
					Arrays.sort(tf);
					vector.add(tf[0]);
				}
			}

			// Unlike initFonts, this timing line is printed even when not debugging.
			System.err.println("Cached fonts ("
					+ (System.currentTimeMillis() - startTime) + " ms)");

			startTime = System.currentTimeMillis();
			// create new array of fonts, the size of the vector
			fontList = (String[]) vector.toArray(new String[vector.size()]);
		}

		String defaultFont = "Arial";
		// we will add to combo box if there is one and the fontchoice doesn't
		// currently have items
		boolean addToComboBox = fontChoice != null
				&& fontChoice.getItemCount() == 0;
		// for every item in list
		for (int i = 0; i < fontList.length; i++) {
			String name = fontList[i];

			// for every item in the menu add each item to the menu
			if (menu != null) {
				JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(name);
				menu.add(menuItem);
				// if there's a listener, set it
				if (menuListener != null) {
					menuItem.addItemListener(menuListener);
				}
				// if arial, set menuItem to true
				if (defaultFont.equals(name)) {
					menuItem.setState(true);
				}
			}
			// if there is a combo box
			if (fontChoice != null) {
				if (addToComboBox) {
					fontChoice.addItem(name);
				}
				// if it's arial, set the choice to that
				if (defaultFont.equals(name)) {
					fontChoice.setSelectedIndex(i);
				}
			}
		}
		SplashScreen.setDisplayText("");
	}

	/**
	 * Returns whether or not italics are supported in a particular font. The
	 * default is true; on the Mac it is checked per font family.
	 */
	public static boolean isItalicSupported(Font font) {
		// Off the Mac the answer is always true and nothing is cached.
		if (WindowManager.usingMac) {
			if (italicTable == null) {
				// create table referencing italic using font names
				italicTable = new Hashtable();
			}
			// if italic hash of font does not exist
			String key = font.getFamily();
			// Keyed by family, so all fonts of one family share one cached answer, whichever
			// member was checked first.
			Boolean b = (Boolean) italicTable.get(key);
			if (b != null) {
				return b.booleanValue();
			}
			// store using family since bypass renamed fonts
			b = new Boolean(hasItalic(font.getName()));
			italicTable.put(key, b);
			return b.booleanValue();
		}
		return true;

	}

	/**
	 * Returns whether or not bold is supported in a particular font. The
	 * default is true; on the Mac it is checked per font family.
	 */
	public static boolean isBoldSupported(Font font) {
		if (WindowManager.usingMac) {
			if (boldTable == null) {
				boldTable = new Hashtable();
			}
			if (frc == null) {
				frc = new FontRenderContext(new AffineTransform(), true, true);
			}
			// if bold hash of font does not exist
			String key = font.getFamily();
			Boolean b = (Boolean) boldTable.get(key);
			if (b != null) {
				return b.booleanValue();
			}
			// store using family since bypass renamed fonts
			b = new Boolean(hasBold(font.getName()));
			boldTable.put(key, b);
			return b.booleanValue();
		}
		return true;
	}

	/**
	 * A style counts as supported when deriving it changes the face name, e.g. "Helvetica"
	 * becoming "Helvetica-Bold"; an unchanged name means the style would only be synthesized.
	 */
	private static boolean hasBold(String name) {
		Font f1 = Font.decode(name);
		f1 = f1.deriveFont(Font.PLAIN);
		String fontName = f1.getFontName();

		f1 = f1.deriveFont(Font.BOLD);
		if (fontName.equals(f1.getFontName())) {
			return false;
		}
		return true;
	}

	/**
	 * Same test as hasBold, using the italic style.
	 */
	private static boolean hasItalic(String name) {
		Font f1 = Font.decode(name);
		f1 = f1.deriveFont(Font.PLAIN);
		String fontName = f1.getFontName();

		f1 = f1.deriveFont(Font.ITALIC);
		if (fontName.equals(f1.getFontName())) {
			return false;
		}
		return true;
	}

	/**
	 * Returns Arial font if not webSafe
	 */
	public static Font makeWebSafe(Font f) {
		if (isWebSafe(f))
			return f;
		// Keeps style and integer size; any fractional size or transform on the original font is
		// dropped.
		return new Font("Arial", f.getStyle(), f.getSize());
	}

	private static final String[] weblist = { "arial", "comicsans", "courier",
			"couriernew", "georgia", "timesnewroman", "trebuchet", "verdana" };

	public static boolean isWebSafe(Font f) {
		String name = f.getFamily();
		// Normalizes family names, e.g. "Comic Sans MS" becomes "comicsans" and "Times New Roman"
		// becomes "timesnewroman", before comparing against weblist.
		name = MiscIO.replaceText(name, " ", "");
		name = MiscIO.replaceText(name, "-", "");
		// Only one trailing MT and one trailing MS are removed, checked in that order, and only
		// before lower-casing, so lower-case endings are kept.
		if (name.endsWith("MT"))
			name = name.substring(0, name.length() - 2);
		if (name.endsWith("MS"))
			name = name.substring(0, name.length() - 2);
		name = name.toLowerCase();

		for (int i = 0; i < weblist.length; i++) {
			if (weblist[i].equals(name)) {
				return true;
			}
		}
		System.err.println("makeWebSafe could not validate " + name);
		return false;
	}

	/**
	 * Figures out what the "short" version of a font is.
	 */
	public static String stripFontName(Font myFont) {
		String family = myFont.getFamily();
		String name = myFont.getName();
		// Upper-casing both strings makes the family lookup case-insensitive, while the substrings
		// are still cut from the original name so its case is kept.
		String s1 = family.toUpperCase();
		String s2 = name.toUpperCase();
		if (s2.indexOf(s1) != -1) {
			String s3 = name.substring(0, s2.indexOf(s1));
			String s4 = name.substring(s2.indexOf(s1) + s1.length());
			// Removes the family from the face name, e.g. family "Helvetica", name "Helvetica
			// Bold" gives "Bold"; a name equal to the family gives "".
			return (s3.trim() + " " + s4.trim()).trim();
		}

		return name;
	}

	/**
	 * Caches the fonts returned by findFont(). On Mac OS, findFont() searches
	 * the local graphics environment, preferring a plain font of the exact
	 * family, then any font of that family, then partial name matches.
	 */
	private static Hashtable foundTable = new Hashtable();

	/**
	 * Loaded once per session; fonts installed later are not seen by findFont.
	 */
	private static Font[] allFonts;

	public static Font findFont(String name) {
		if (allFonts == null) {
			allFonts = GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getAllFonts();
			// dump them
			for (int i = 0; i < allFonts.length; i++) {
				// Writes every installed font to standard output once, on the first call.
				System.out.println(allFonts[i].getName() + "    "
						+ allFonts[i].getFontName() + "    "
						+ allFonts[i].getFamily());
			}
		}
		// Keyed by the caller's original name, so lookups that differ only in spacing or case are
		// cached separately.
		Font f = (Font) foundTable.get(name);
		if (f != null)
			return f;
		String originalName = name;
		TreeMap weightMap = new TreeMap();
		Vector rightFamily = new Vector();
		Vector plainPossibilities = new Vector();
		Vector otherPossibilities = new Vector();

		if (OSTricks.usingMac) {
			// -------------------------
			// let's pare down the search name
			// -------------------------
			name = strip(name);
			// -------------------------
			for (int i = 0; i < allFonts.length; i++) {
				// -------------------------
				// more paring
				// -------------------------
				String fontName = strip(allFonts[i].getName());
				String fontFontName = strip(allFonts[i].getFontName());
				String fontFamily = strip(allFonts[i].getFamily());
				// -------------------------
				// end more paring
				// -------------------------
				if (fontFamily.equals(name)) {
					System.out.println(originalName + " exactly matched "
							+ allFonts[i].getName() + "    "
							+ allFonts[i].getFontName() + "     "
							+ allFonts[i].getFamily());
					// if it is a styled variant, keep it as a fallback
					if (fontName.indexOf("bold") != -1
							|| fontName.indexOf("italic") != -1
							|| fontName.indexOf("oblique") != -1
							|| fontName.indexOf("condensed") != -1) {
						rightFamily.add(allFonts[i]);
					} else {
						// if it is plain font
						foundTable.put(originalName, allFonts[i]);
						return allFonts[i];
					}
				} else if (fontFamily.indexOf(name) != -1
						|| fontName.indexOf(name) != -1
						|| fontFontName.indexOf(name) != -1) {
					System.out.println(originalName + " weakly matched "
							+ allFonts[i].getName() + "    "
							+ allFonts[i].getFontName() + "     "
							+ allFonts[i].getFamily());
					if (fontName.indexOf("bold") == -1
							&& fontName.indexOf("italic") == -1
							&& fontName.indexOf("oblique") == -1
							&& fontName.indexOf("condensed") == -1) {
						plainPossibilities.add(allFonts[i]);
					} else {
						otherPossibilities.add(allFonts[i]);
					}
				}
			}
			// Priority: a styled member of the exact family, then plain partial matches, then
			// styled partial matches; the first in font-list order wins.
			if (rightFamily.size() > 0) {
				foundTable.put(originalName, rightFamily.elementAt(0));
				return (Font) rightFamily.elementAt(0);
			}
			if (plainPossibilities.size() > 0) {
				foundTable.put(originalName, plainPossibilities.elementAt(0));
				return (Font) plainPossibilities.elementAt(0);
			}
			if (otherPossibilities.size() > 0) {
				foundTable.put(originalName, otherPossibilities.elementAt(0));
				return (Font) otherPossibilities.elementAt(0);
			}
			System.err.println("FontUtilities found no match"
					+ " for the font \"" + name + "\"");
		}
		// Also the result off the Mac, where no search is done; the unmatched name is cached so
		// the search is not repeated.
		f = new Font(originalName, Font.PLAIN, 14);
		foundTable.put(originalName, f);
		return f;
	}

	/**
	 * Drops whitespace and hyphens and lower-cases the rest, e.g. "Times New-Roman" becomes
	 * "timesnewroman".
	 */
	private static String strip(String s) {
		// -------------------------
		// let's pare down the search name
		// -------------------------
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isWhitespace(c) && c != '-') {
				sb.append(Character.toLowerCase(c));
			}
		}
		// -------------------------
		// end paring
		// -------------------------
		return sb.toString();
	}

	public static AttributeSet getAttributeSet(Font font) {
		SimpleAttributeSet set = new SimpleAttributeSet();
		set.addAttribute(BasicElement.FontFamily, font.getFamily());
		// Stores the integer point size, so fractional sizes are lost.
		set.addAttribute(BasicElement.FontSize, new Integer(font.getSize()));
		set.addAttribute(BasicElement.Bold, new Boolean(font.isBold()));
		set.addAttribute(BasicElement.Italic, new Boolean(font.isItalic()));
		set.addAttribute(BasicElement.Transform, font.getTransform());

		return set;
	}

	/**
	 * Equal counts plus every key of a1 found in a2 are required; a null value on either side
	 * counts as unequal.
	 */
	public static boolean attributesEquals(AttributeSet a1, AttributeSet a2) {
		if (a1.getAttributeCount() != a2.getAttributeCount()) {
			return false;
		}
		Enumeration keys = a1.getAttributeNames();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object o1 = a1.getAttribute(key);
			Object o2 = a2.getAttribute(key);
			if (o1 == null || o2 == null) {
				return false;
			}
			if (o1 instanceof String && o2 instanceof String) {
				// Strings match case-insensitively and ignore spaces, e.g. "Times New Roman"
				// equals "timesnewroman", but "" matches only "".
				String t1 = ((String) o1).toLowerCase();
				String t2 = ((String) o2).toLowerCase();
				int len2 = t2.length();
				int len1 = t1.length();
				if ((len1 == 0 || len2 == 0) && len1 != len2)
					return false;
				int pos2 = 0;
				char[] c1 = t1.toCharArray();
				char[] c2 = t2.toCharArray();
				for (int pos1 = 0; pos1 < len1; pos1++) {
					char char1 = c1[pos1];
					if (char1 == ' ')
						continue; // advance s1
					// a1 still has a non-space character left but a2 is used up, so a2 is shorter.
					if (pos2 >= len2)
						return false;
					char char2 = c2[pos2];
					// advance s2
					while (char2 == ' ') {
						if (++pos2 >= len2)
							return false;
						char2 = c2[pos2];
					}
					if (char1 != char2)
						return false;
					pos2++;
				}
				// whatever is left of s2 may only be spaces
				for (; pos2 < len2; pos2++) {
					if (c2[pos2] != ' ')
						return false;
				}
			} else {
				if (o1.equals(o2)) {
					// continue
				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns c if the font can display it. Otherwise, if the font can display
	 * c shifted by 61440 (into the private use area), returns the shifted
	 * character; failing that, returns c unchanged.
	 */
	public static char shiftChar(Font font, char c) {
		if (font.canDisplay(c)) {
			return c;
		}
		// 61440 is 0xF000, so an ASCII 'A' (65) maps to U+F041, which some symbol fonts use for
		// their glyphs.
		char shifted = (char) (c + 61440);
		if (font.canDisplay(shifted)) {
			return shifted;
		}
		return c;
	}

	/**
	 * Wrapper on shiftChar()
	 */
	public static String shiftString(Font font, String s) {
		// Assume we can handle it if we can display the whole string
		if (font.canDisplayUpTo(s) == -1) {
			// Fast path: when every character displays, the string is returned without copying.
			return s;
		}
		// if the string is messed up, take it apart char by char
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			result.append(shiftChar(font, c));
		}
		return result.toString();
	}
}
