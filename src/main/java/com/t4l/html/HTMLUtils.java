package com.t4l.html;

import com.t4l.io.FileResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;

/**
 * Helpers for writing web pages: text and attribute encoding, number
 * formats, page names and link anchors.
 */
public class HTMLUtils {
	private static final String BUNDLE_NAME = "com.t4l.html.resources.messages"; //$NON-NLS-1$

	public static final Strings strings = Strings.getStrings(BUNDLE_NAME);

	/** Keys of the values a canvas group holds for the page's &lt;meta&gt; tags. */
	public static final String METATAG_TITLE_KEY = "html.metatag.title";
	public static final String METATAG_CREATOR_KEY = "html.metatag.creator";
	public static final String METATAG_DESCRIPTION_KEY = "html.metatag.description";
	public static final String METATAG_KEYWORDS_KEY = "html.metatag.keywords";
	/** Custom tags are kept as METATAG_CUSTOM_KEY + "." + tag name. */
	public static final String METATAG_CUSTOM_KEY = "html.metatag.custom";

	private HTMLUtils() {
	}

	/**
	 * Encodes text for a page: markup characters and quotes become entities,
	 * characters outside ASCII become character references, and line breaks
	 * become &lt;br&gt;.
	 */
	public static String encode(String s) {
		// Null passes through as null.
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// '\r' is dropped so "\r\n" yields a single <br>.
			if (c == '&')
				sb.append("&amp;");
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '"')
				sb.append("&quot;");
			else if (c == '\n')
				sb.append("<br>");
			else if (c == '\r')
				continue;
			else if (c > 126) {
				// codePointAt joins a surrogate pair into one reference and i skips its low half;
				// e.g. "é" gives "&#233;" and U+1F600 gives "&#128512;". DEL (127) is also written
				// as a reference.
				int cp = s.codePointAt(i);
				sb.append("&#").append(cp).append(';');
				i += Character.charCount(cp) - 1;
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Decodes %XX escapes (as UTF-8 bytes) in a URL or path.
	 * @param path if true a '+' is kept as it is; otherwise it means a space,
	 * as in form data
	 */
	public static String decode(String s, boolean path) {
		// Consecutive escapes are gathered as bytes and decoded together, so "%C3%A9" becomes "é".
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Both hex digits must be present; a stray "%" or "%zz" is kept as it is.
			if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
				continue;
			}
			// Pending bytes are flushed before a literal character so the order is kept.
			flush(bytes, sb);
			if (c == '+' && !path)
				sb.append(' ');
			else
				sb.append(c);
		}
		flush(bytes, sb);
		return sb.toString();
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) != -1;
	}

	private static void flush(ByteArrayOutputStream bytes, StringBuffer sb) {
		if (bytes.size() == 0)
			return;
		try {
			// Bytes that are not valid UTF-8 become replacement characters.
			sb.append(new String(bytes.toByteArray(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			sb.append(new String(bytes.toByteArray()));
		}
		bytes.reset();
	}

	/**
	 * Reduces a name to the characters that are safe in a file name and a URL:
	 * letters, digits, '-', '_' and '.'.
	 */
	public static String strip(String name) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Only ASCII letters and digits pass; e.g. "Été 2.jpg" becomes "t2.jpg".
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.')
				sb.append(c);
		}
		String s = sb.toString();
		// An empty result or a leading dot gets a prefix: "" becomes "untitled" and ".png" becomes
		// "untitled.png".
		if (s.length() == 0 || s.startsWith("."))
			s = "untitled" + s;
		return s;
	}

	/** Formats a number (a percentage of the page) with two decimals and a '.' separator. */
	public static String formatDouble(double d) {
		return formatDouble(d, false);
	}

	/**
	 * Formats a number with a '.' separator.
	 * @param precise if true four decimals are kept, as a position inside a
	 * table cell is a percentage of a percentage; otherwise two
	 */
	public static String formatDouble(double d, boolean precise) {
		// NaN and infinities print as "0".
		if (Double.isNaN(d) || Double.isInfinite(d))
			return "0";
		double scale = precise ? 10000.0 : 100.0;
		// e.g. 33.333333 gives 33.33, or 33.3333 when precise.
		double r = Math.round(d * scale) / scale;
		// Whole values print without a decimal part: 50.0 gives "50".
		if (r == (long) r)
			return Long.toString((long) r);
		String s = Double.toString(r);
		// Double.toString uses an exponent below 0.001 or from 10^7 up; e.g. 12345678.5 would
		// print "1.23456785E7", so BigDecimal writes "12345678.50".
		if (s.indexOf('E') != -1)
			s = new java.math.BigDecimal(r).setScale(precise ? 4 : 2, java.math.BigDecimal.ROUND_HALF_UP).toPlainString();
		return s;
	}

	/**
	 * The file name of the page an object is published as: "index.html" for
	 * the first page of a document, otherwise the object's name made safe,
	 * plus its ID for a page that is not the first.
	 */
	public static String getPrefferedHTMLName(HTMLExporter exporter) {
		if (exporter instanceof VisualCanvas) {
			VisualCanvas canvas = (VisualCanvas) exporter;
			VisualCanvasGroup group = canvas.getCanvasGroup();
			// Other canvases add their ID, so pages with the same name get different files; e.g.
			// "About Us" with ID 3 becomes "AboutUs_3.html".
			if (group == null || group.getFirstCanvas() == canvas)
				return "index.html";
			return strip(canvas.getName() == null ? "page" : canvas.getName()) + "_" + canvas.getID() + ".html";
		}
		String name = exporter.getName();
		if (name == null || name.length() == 0)
			return "index.html";
		return strip(name) + ".html";
	}

	/**
	 * A lighter or darker shade of a link's color for its states.
	 * @param mode 0 for a pressed (active) link, 2 for a link under the mouse (hover)
	 */
	public static Color autoColorLink(Color c, int mode) {
		float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
		// Hover moves brightness by 0.4 and any other mode by 0.3, keeping it within 0 to 1; e.g.
		// 0.5 gives 0.9 on hover and 0.2 when pressed.
		if (mode == 2) {
			// hover: lighter, or darker for colors that are already light
			hsb[2] = hsb[2] < 0.6f ? hsb[2] + 0.4f : hsb[2] - 0.4f;
		} else {
			// pressed: darker, or lighter for colors that are already dark
			hsb[2] = hsb[2] > 0.4f ? hsb[2] - 0.3f : hsb[2] + 0.3f;
		}
		Color r = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
		// The alpha of the given color is kept.
		return new Color(r.getRed(), r.getGreen(), r.getBlue(), c.getAlpha());
	}

	/** The start tag of a link, as formatLinking(Object, String, ResourceManager) with the link's own type. */
	public static String formatLinking(Object link, ResourceManager rm) {
		return formatLinking(link, Links.getLinkType(link), rm);
	}

	/**
	 * The start tag (&lt;a href=...&gt;) of a link, or null if the link
	 * cannot be published. A linked file is added to the site's resources.
	 */
	public static String formatLinking(Object link, String linkType, ResourceManager rm) {
		// A null or empty link yields no tag.
		if (link == null || link.equals(""))
			return null;
		if (linkType == null)
			linkType = Links.getLinkType(link);
		if (Links.LINK_BACK.equals(linkType))
			return "<a href=\"javascript:history.back()\">";
		if (Links.LINK_FORWARD.equals(linkType))
			return "<a href=\"javascript:history.forward()\">";
		if (link instanceof HTMLExporter)
			return "<a href=\"" + getPrefferedHTMLName((HTMLExporter) link) + "\">";
		if (link instanceof File) {
			File f = (File) link;
			// A file can be published only as a resource, so it needs a manager.
			if (rm == null)
				return null;
			String name = rm.addUniqueResource(f.getName(), new FileResourceWriter(f));
			return "<a href=\"" + attribute(name) + "\" target=\"_blank\">";
		}
		// Other object types cannot be published.
		if (!(link instanceof String) && !(link instanceof URL))
			return null;
		String s = link.toString().trim();
		if (Links.LINK_MAILTO.equals(linkType)) {
			// The check ignores case, so "MAILTO:" is not prefixed twice.
			if (!s.toLowerCase().startsWith("mailto:"))
				s = "mailto:" + s;
			return "<a href=\"" + attribute(s) + "\">";
		}
		if (Links.LINK_JAVASCRIPT.equals(linkType))
			return "<a href=\"" + attribute(s) + "\">";
		return "<a href=\"" + attribute(Links.formatURL(s)) + "\" target=\"_blank\">";
	}

	/**
	 * Escapes only '"' and '&', the characters that end the value or start an entity in a
	 * double-quoted attribute. Every value here is written between double quotes.
	 */
	private static String attribute(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"')
				sb.append("&quot;");
			else if (c == '&')
				sb.append("&amp;");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The object that lets a page speak text with the text-to-speech player.
	 * @param source the player's path relative to the page
	 * @param text the text to speak
	 * @param loop whether the speech repeats
	 */
	public static String getTTSObject(String source, String text, boolean loop) {
		// Lines end with CRLF.
		String lf = "\r\n";
		String src = attribute(source);
		// The text goes through encode, so its line breaks become <br> inside the values.
		String t = encode(text);
		return "<object classid=\"clsid:166B1BCA-3F9C-11CF-8075-444553540000\" width=\"1\" height=\"1\">" + lf
				+ "\t<param name=\"src\" value=\"" + src + "\">" + lf
				+ "\t<param name=\"sw1\" value=\"" + t + "\">" + lf
				+ "\t<param name=\"loop\" value=\"" + loop + "\">" + lf
				+ "\t<embed src=\"" + src + "\" sw1=\"" + t + "\" loop=\"" + loop
				+ "\" width=\"1\" height=\"1\" type=\"application/x-director\"></embed>" + lf
				+ "</object>" + lf;
	}
}
