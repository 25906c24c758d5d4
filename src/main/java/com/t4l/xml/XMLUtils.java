/*
 * Converts program values to and from single XML elements. encode() picks an element name from the
 * value's runtime class, writes the fields as text (mostly comma-separated), and recurses into
 * arrays, lists and string-keyed maps. decode() switches on the element name to rebuild the value,
 * using decodeText() for leaf elements. Images are written as PNG resources through a
 * ResourceManager and read back through a map from resource name to URL or File, so the encoder
 * and decoder need matching resource sets. Serializable values with no element of their own travel
 * as Base64 object streams, and only classes accepted by SERIALIZED_CLASSES can be read back from
 * them.
 */
package com.t4l.xml;

import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.ImageFilterUtilities;
import com.t4l.tree.VectorSelectableNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Encodes the values that documents hold as XML elements, and decodes them
 * again. Each value is written as one element, for example
 * <code>&lt;string&gt;Hi&lt;/string&gt;</code>, <code>&lt;float&gt;0.5&lt;/float&gt;</code>,
 * <code>&lt;color&gt;255,0,0,255&lt;/color&gt;</code> or <code>&lt;true/&gt;</code>.
 * Images are stored as resources through a ResourceManager and the element
 * holds the resource name; decoding looks the name up in a map of resource
 * names to URLs. Text is escaped so that XMLParser reads it back unchanged.
 * Serializable values with no element of their own are written as
 * <code>&lt;serialized&gt;</code> Base64 data; only the classes that documents
 * hold there (SERIALIZED_CLASSES) are read back from it.
 */
public class XMLUtils {

	/**
	 * Only static methods are offered, so no instance is ever made.
	 */
	private XMLUtils() {
	}

	//////////////////////////////////////////////////////////////////
	// Encoding

	/**
	 * Returns the XML element for a value.
	 * @param value the value (may be null)
	 * @param rm where images and other binary parts of the value are stored
	 */
	public static String encode(Object value, ResourceManager rm) {
		// Each failure path below also returns this empty null element, and decodeText() turns it
		// back into null.
		if (value == null)
			return "<null></null>";
		if (value instanceof String)
			return element("string", escape((String) value));
		// Booleans are self-closing elements; decodeText() accepts both "true" and "true/" as the
		// element name.
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? "<true/>" : "<false/>";
		if (value instanceof Integer)
			return element("integer", value.toString());
		if (value instanceof Long)
			return element("long", value.toString());
		// Float is written as "float" and Double as "real", so decodeText() restores the same
		// boxed type.
		if (value instanceof Float)
			return element("float", value.toString());
		if (value instanceof Double)
			return element("real", value.toString());
		// The class is compared exactly, so a Color subclass skips this branch and falls through
		// to later checks such as the serialized one. For example, opaque red becomes
		// "255,0,0,255".
		if (value.getClass() == Color.class) {
			Color c = (Color) value;
			return element("color", c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha());
		}
		// The filter utilities write the whole element themselves and may store resources in rm.
		if (value instanceof ImageFilter)
			return ImageFilterUtilities.encodeImageFilter((ImageFilter) value, rm);
		// Integer rectangles use "rect" and the two Rectangle2D kinds use "rectangle" and
		// "rectangle_float", so decodeText() can rebuild the exact class.
		if (value.getClass() == Rectangle.class) {
			Rectangle r = (Rectangle) value;
			return element("rect", r.x + "," + r.y + "," + r.width + "," + r.height);
		}
		if (value.getClass() == Rectangle2D.Double.class || value.getClass() == Rectangle2D.Float.class) {
			Rectangle2D r = (Rectangle2D) value;
			String type = value instanceof Rectangle2D.Float ? "rectangle_float" : "rectangle";
			return element(type, r.getX() + "," + r.getY() + "," + r.getWidth() + "," + r.getHeight());
		}
		if (value.getClass() == Point.class) {
			Point p = (Point) value;
			return element("pt", p.x + "," + p.y);
		}
		if (value.getClass() == Point2D.Double.class || value.getClass() == Point2D.Float.class) {
			Point2D p = (Point2D) value;
			String type = value instanceof Point2D.Float ? "point_float" : "point";
			return element(type, p.getX() + "," + p.getY());
		}
		if (value.getClass() == Dimension.class) {
			Dimension d = (Dimension) value;
			return element("dimension", d.width + "," + d.height);
		}
		// getMatrix() fills m00, m10, m01, m11, m02, m12 in that order, which is the order the
		// AffineTransform(double[]) constructor in decodeText() reads.
		if (value.getClass() == AffineTransform.class) {
			double[] m = new double[6];
			((AffineTransform) value).getMatrix(m);
			return element("transform", join(m));
		}
		// Only the name, style and size are written, so a transformed font skips this branch. For
		// example, a bold 12-point Serif font becomes "Serif,1,12.0".
		if (value.getClass() == Font.class && !((Font) value).isTransformed()) {
			Font f = (Font) value;
			return element("font", escape(f.getName()) + "," + f.getStyle() + "," + f.getSize2D());
		}
		if (value instanceof File)
			return element("file", escape(((File) value).getPath()));
		// The stroke text is width, cap, join, miter limit and dash phase, followed by the dash
		// entries; decodeText() takes everything after the fifth number as the dash array.
		if (value.getClass() == BasicStroke.class)
			return element("stroke", encodeStroke((BasicStroke) value));
		if (value.getClass() == GradientPaint.class) {
			GradientPaint g = (GradientPaint) value;
			// Fourteen fields are written: x1, y1, four colour parts, x2, y2, four colour parts,
			// then the cyclic flag. decodeText() reads twelve numbers and then the boolean.
			return element("gradient", g.getPoint1().getX() + "," + g.getPoint1().getY() + "," + colorText(g.getColor1()) + ","
					+ g.getPoint2().getX() + "," + g.getPoint2().getY() + "," + colorText(g.getColor2()) + "," + g.isCyclic());
		}
		if (value.getClass() == TexturePaint.class) {
			TexturePaint t = (TexturePaint) value;
			// Without a ResourceManager there is nowhere to put the image, so the paint is written
			// as null. The resource name goes last because the decoder splits the text into at
			// most five parts, which lets commas in the name survive.
			String name = addImage(t.getImage(), "texture", rm);
			if (name == null)
				return unsupported(value);
			Rectangle2D r = t.getAnchorRect();
			return element("texture", r.getX() + "," + r.getY() + "," + r.getWidth() + "," + r.getHeight() + "," + escape(name));
		}
		// Images are stored the same way as the texture's image; the element holds only the
		// resource name.
		if (value instanceof RenderedImage || value instanceof Image) {
			String name = addImage(value, "image", rm);
			if (name == null)
				return unsupported(value);
			return element("image", escape(name));
		}
		// The document is written as RTF text, and the "rtf" branch of decodeText() reads it back
		// into a DefaultStyledDocument.
		if (value instanceof Document)
			return encodeDocument((Document) value);
		// This check must stay before the general array branch, because parsePrimitiveArray() has
		// no byte case and would reject a "byte_array" element.
		if (value instanceof byte[])
			return element("data", Base64.getEncoder().encodeToString((byte[]) value));
		if (value.getClass().isArray())
			return encodeArray(value, rm);
		// Only the exact Vector class is written as "vector" and decoded as a Vector. Every other
		// List is written as "list" and decoded as an ArrayList, except VectorSelectableNode,
		// which falls through to later checks.
		if (value.getClass() == Vector.class)
			return encodeList("vector", (List) value, rm);
		if (value instanceof List && !(value instanceof VectorSelectableNode))
			return encodeList("list", (List) value, rm);
		// A map with any non-String key falls through to later checks. A Hashtable is written as
		// "dict" and decoded as a Hashtable; any other map is decoded as a HashMap.
		if (value instanceof Map && hasStringKeys((Map) value))
			return encodeMap(value instanceof Hashtable ? "dict" : "map", (Map) value, rm);
		// GeneralPath and Area are always written as path text, and other shapes only when they
		// cannot be serialized. On decoding these come back as a GeneralPath or an Area, not as
		// their original class.
		if (value instanceof Shape && (value.getClass() == GeneralPath.class || value instanceof Area || !(value instanceof Serializable)))
			return element(value instanceof Area ? "area" : "shape", encodeShape((Shape) value));
		// The reader accepts only the classes in SERIALIZED_CLASSES, so a value of another class
		// is written here but fails when it is decoded.
		if (value instanceof Serializable) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(value);
				out.close();
				return element("serialized", Base64.getEncoder().encodeToString(bytes.toByteArray()));
			} catch (IOException e) {
				// A serialization failure is reported on stderr and the value is written as null,
				// so one bad entry does not stop the enclosing list or map from being written.
				System.err.println("XMLUtils: unable to serialize a " + value.getClass().getName() + ": " + e);
				return "<null></null>";
			}
		}
		return unsupported(value);
	}

	/**
	 * Used wherever a value has no encoding; it writes the same null element that decodeText()
	 * reads as null.
	 */
	private static String unsupported(Object value) {
		System.err.println("XMLUtils: unable to encode a " + value.getClass().getName() + " as XML; it was written as null.");
		return "<null></null>";
	}

	private static String element(String type, String text) {
		return "<" + type + ">" + text + "</" + type + ">";
	}

	private static String colorText(Color c) {
		return c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha();
	}

	/**
	 * Double.toString formatting is used, so an identity transform moved by (5, 7) becomes
	 * "1.0,0.0,0.0,1.0,5.0,7.0".
	 */
	private static String join(double[] d) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < d.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(d[i]);
		}
		return sb.toString();
	}

	/**
	 * A default BasicStroke(2) gives "2.0,2,0,10.0,0.0": square caps (2), miter joins (0), miter
	 * limit 10 and phase 0, with no dash entries.
	 */
	private static String encodeStroke(BasicStroke s) {
		StringBuffer sb = new StringBuffer();
		sb.append(s.getLineWidth()).append(',').append(s.getEndCap()).append(',').append(s.getLineJoin()).append(',')
				.append(s.getMiterLimit()).append(',').append(s.getDashPhase());
		float[] dash = s.getDashArray();
		if (dash != null) {
			for (int i = 0; i < dash.length; i++)
				sb.append(',').append(dash[i]);
		}
		return sb.toString();
	}

	/** Stores an image as a PNG resource and returns its name, or null if there is no manager. */
	private static String addImage(Object image, String name, ResourceManager rm) {
		// With no manager the result is null, and both callers then write the value as a null
		// element.
		if (rm == null)
			return null;
		final BufferedImage bi;
		// A BufferedImage is used as it is, and any other image is first drawn into an ARGB copy.
		if (image instanceof BufferedImage) {
			bi = (BufferedImage) image;
		} else if (image instanceof Image) {
			Image img = (Image) image;
			int w = img.getWidth(null), h = img.getHeight(null);
			// Image.getWidth(null) and getHeight(null) return -1 while the size is not yet known,
			// and such an image is not stored.
			if (w <= 0 || h <= 0)
				return null;
			bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			g.drawImage(img, 0, 0, null);
			g.dispose();
		} else {
			// Reaching this branch means the value is a RenderedImage, since encode() passes only
			// Image or RenderedImage values.
			RenderedImage ri = (RenderedImage) image;
			bi = new BufferedImage(ri.getWidth(), ri.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			g.drawRenderedImage(ri, new AffineTransform());
			g.dispose();
		}
		// The returned name is what the element records and what decode later looks up in its
		// resource map. The base names "image.png" and "texture.png" are handed to
		// addUniqueResource().
		return rm.addUniqueResource(name + ".png", new EncodedResourceWriter() {
			public void encodeResource(OutputStream out) throws IOException {
				ImageIO.write(bi, "png", out);
			}

			public boolean isComparable() {
				return true;
			}
		});
	}

	private static String encodeDocument(Document doc) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// ISO-8859-1 maps each byte to exactly one char, so the "rtf" branch of decodeText()
			// recovers the same bytes with getBytes("ISO-8859-1").
			new RTFEditorKit().write(bytes, doc, 0, doc.getLength());
			return element("rtf", escape(new String(bytes.toByteArray(), "ISO-8859-1")));
		} catch (Exception e) {
			System.err.println("XMLUtils: unable to write a document as RTF: " + e);
			return "<null></null>";
		}
	}

	/**
	 * Primitive arrays become a "<type>_array" list, so an int[] holding 1 and 2 becomes
	 * <int_array>1,2</int_array>. Object arrays become an <array> whose first child <class> names
	 * the component type, followed by one element per entry.
	 */
	private static String encodeArray(Object array, ResourceManager rm) {
		Class c = array.getClass().getComponentType();
		int n = Array.getLength(array);
		if (c.isPrimitive()) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < n; i++) {
				if (i > 0)
					sb.append(',');
				sb.append(Array.get(array, i));
			}
			return element(c.getName() + "_array", sb.toString());
		}
		StringBuffer sb = new StringBuffer("<array><class>");
		sb.append(c.getName()).append("</class>");
		for (int i = 0; i < n; i++)
			sb.append(encode(Array.get(array, i), rm));
		sb.append("</array>");
		return sb.toString();
	}

	private static String encodeList(String type, List list, ResourceManager rm) {
		StringBuffer sb = new StringBuffer("<" + type + ">");
		// Locking the list makes a Vector or synchronized list wait for the whole loop, so it
		// cannot change size between size() and get().
		synchronized (list) {
			for (int i = 0; i < list.size(); i++)
				sb.append(encode(list.get(i), rm));
		}
		sb.append("</" + type + ">");
		return sb.toString();
	}

	/**
	 * An empty map has no keys to fail the test and counts as string-keyed.
	 */
	private static boolean hasStringKeys(Map map) {
		for (Iterator i = map.keySet().iterator(); i.hasNext();) {
			if (!(i.next() instanceof String))
				return false;
		}
		return true;
	}

	private static String encodeMap(String type, Map map, ResourceManager rm) {
		StringBuffer sb = new StringBuffer("<" + type + ">");
		// Keys are written in the map's iteration order, each <key> immediately followed by its
		// value; decode() depends on that pairing.
		synchronized (map) {
			for (Iterator i = map.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				sb.append("<key>").append(escape(key)).append("</key>");
				sb.append(encode(map.get(key), rm));
			}
		}
		sb.append("</" + type + ">");
		return sb.toString();
	}

	/**
	 * The first token is the winding rule (E or N), then each segment letter with its coordinates,
	 * all separated by spaces. For example, a line from (0,0) to (1,1) becomes "N M 0.0 0.0 L 1.0
	 * 1.0", and a close segment writes "Z" with no numbers.
	 */
	private static String encodeShape(Shape shape) {
		StringBuffer sb = new StringBuffer();
		PathIterator i = shape.getPathIterator(null);
		sb.append(i.getWindingRule() == PathIterator.WIND_EVEN_ODD ? "E" : "N");
		double[] c = new double[6];
		while (!i.isDone()) {
			int k = i.currentSegment(c);
			int points = 0;
			if (k == PathIterator.SEG_MOVETO) {
				sb.append(" M");
				points = 1;
			} else if (k == PathIterator.SEG_LINETO) {
				sb.append(" L");
				points = 1;
			} else if (k == PathIterator.SEG_QUADTO) {
				sb.append(" Q");
				points = 2;
			} else if (k == PathIterator.SEG_CUBICTO) {
				sb.append(" C");
				points = 3;
			} else {
				sb.append(" Z");
			}
			// Each point takes two entries of c, so a cubic segment writes six numbers.
			for (int j = 0; j < points * 2; j++)
				sb.append(' ').append(c[j]);
			i.next();
		}
		return sb.toString();
	}

	//////////////////////////////////////////////////////////////////
	// Decoding

	/**
	 * Decodes the value an element holds.
	 * @param tag the element, as written by encode()
	 * @param resources resource names mapped to URLs (or Files)
	 * @return the value, or null for &lt;null&gt; and for element types that
	 * are not known.
	 */
	public static Object decode(XMLTag tag, Map resources) {
		// A tag with no name gets an empty type, which matches no branch, so decodeText() returns
		// null for it.
		String type = tag.getName() == null ? "" : tag.getName().toLowerCase();
		if (type.equals("array")) {
			Class c = Object.class;
			Vector v = new Vector();
			for (int i = 0; i < tag.getTagCount(); i++) {
				XMLTag t = tag.getTag(i);
				// Only a first child named "class" sets the component type, and the class is
				// loaded without being initialized. Without that child the result is an Object[].
				if (i == 0 && t.getName().equalsIgnoreCase("class")) {
					try {
						c = Class.forName(t.getValue().trim(), false, XMLUtils.class.getClassLoader());
					} catch (ClassNotFoundException e) {
						throw new IllegalArgumentException("Unknown array type: " + t.getValue());
					}
				} else {
					v.add(decode(t, resources));
				}
			}
			// Array.set() checks each decoded element against the component type and throws
			// IllegalArgumentException when it does not fit.
			Object array = Array.newInstance(c, v.size());
			for (int i = 0; i < v.size(); i++)
				Array.set(array, i, v.get(i));
			return array;
		}
		if (type.equals("vector") || type.equals("list")) {
			List list = type.equals("vector") ? (List) new Vector() : (List) new ArrayList();
			for (int i = 0; i < tag.getTagCount(); i++)
				list.add(decode(tag.getTag(i), resources));
			return list;
		}
		if (type.equals("dict") || type.equals("map")) {
			Map map = type.equals("dict") ? (Map) new Hashtable() : (Map) new HashMap();
			// Children alternate key and value, and an odd trailing child is ignored. A pair with
			// a null key or value is dropped, which a Hashtable requires, so a <null> value also
			// disappears from a HashMap.
			for (int i = 0; i + 1 < tag.getTagCount(); i += 2) {
				String key = tag.getTag(i).getValue();
				Object value = decode(tag.getTag(i + 1), resources);
				if (key != null && value != null)
					map.put(key, value);
			}
			return map;
		}
		return decodeText(type, tag.getValue(), resources);
	}

	/**
	 * Decodes a value from the parts of an element written by encode(): the
	 * element name (for example "color") and the text between the start and
	 * end tags, as written (still escaped).
	 */
	public static Object decode(String type, String text, Map resources) {
		// Container names are re-parsed by wrapping the text in an element of that name. Any other
		// name becomes a bare tag that carries the text as its value.
		String t = type.trim().toLowerCase();
		if (t.equals("array") || t.equals("vector") || t.equals("list") || t.equals("dict") || t.equals("map")) {
			try {
				XMLTag main = new XMLParser("<" + t + ">" + text + "</" + t + ">").getTags();
				return decode(main.getTag(t), resources);
			} catch (IOException e) {
				throw new IllegalArgumentException(e.toString());
			}
		}
		XMLTag tag = new XMLTag(t, null);
		if (text != null && text.length() > 0)
			tag.addValue(text);
		return decode(tag, resources);
	}

	/**
	 * The classes that encode() writes as serialized data, with the classes they hold: the
	 * program's own paints and strokes, sound entries, insets and geometry. Nothing else is read.
	 */
	private static final ObjectInputFilter SERIALIZED_CLASSES = ObjectInputFilter.Config.createFilter(
			"com.t4l.awt.StyledStroke;com.t4l.awt.WaveStroke;com.t4l.awt.CalligraphyStroke;"
			+ "com.t4l.awt.BetterTexturePaint;com.t4l.awt.CachingTexturePaint;com.t4l.awt.AngularGradientPaint;"
			+ "com.t4l.awt.CircularGradientPaintExt;com.sun.glf.goodies.GradientPaintExt;com.sun.glf.goodies.RadialGradientPaintExt;"
			+ "com.t4l.audio.AudioEntry;javax.swing.tree.TreeNode;java.awt.Color;java.awt.Insets;java.awt.geom.*;java.io.File;"
			+ "java.lang.String;java.lang.Number;java.lang.Boolean;java.lang.Integer;java.lang.Long;java.lang.Float;java.lang.Double;"
			+ "java.util.HashMap;java.util.Map$Entry;!*");

	/**
	 * Numeric and geometric branches use the trimmed text s, while "string", "file" and "rtf" use
	 * the value untrimmed.
	 */
	private static Object decodeText(String type, String value, Map resources) {
		String s = value == null ? "" : value.trim();
		if (type.equals("null"))
			return null;
		if (type.equals("string"))
			return value == null ? "" : value;
		if (type.equals("true/") || type.equals("true"))
			return Boolean.TRUE;
		if (type.equals("false/") || type.equals("false"))
			return Boolean.FALSE;
		if (type.equals("integer")) {
			// An integer written with a decimal point is truncated through double, so "3.7" gives
			// 3.
			if (s.indexOf('.') != -1)
				return new Integer((int) Double.parseDouble(s));
			return Integer.valueOf(s);
		}
		if (type.equals("long"))
			return Long.valueOf(s);
		if (type.equals("float"))
			return Float.valueOf(s);
		if (type.equals("real"))
			return Double.valueOf(s);
		// Text with no '.', 'e' or 'E' is read as a long and narrowed to Integer when it fits: "5"
		// gives Integer 5, "3000000000" gives a Long and "2.5" gives a Double.
		if (type.equals("number")) {
			if (s.indexOf('.') == -1 && s.indexOf('e') == -1 && s.indexOf('E') == -1) {
				long l = Long.parseLong(s);
				if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
					return new Integer((int) l);
				return new Long(l);
			}
			return Double.valueOf(s);
		}
		if (type.equals("color")) {
			double[] d = parseDoubles(s);
			// Parts are truncated to int and alpha defaults to 255, so "255,0,0" gives opaque red.
			// Color throws IllegalArgumentException for a part outside 0 to 255.
			return new Color((int) d[0], (int) d[1], (int) d[2], d.length > 3 ? (int) d[3] : 255);
		}
		if (type.equals("filter")) {
			// The text is read as a table whose "name" entry picks the filter; without that entry
			// the result is null.
			Hashtable h = com.t4l.io.MiscIO.readTable(s);
			String name = (String) h.get("name");
			if (name == null)
				return null;
			ImageFilter f = ImageFilterUtilities.getImageFilter(name, s, resources);
			try {
				// the utilities hand out one shared filter per name
				return f.clone();
			} catch (CloneNotSupportedException e) {
				// When cloning is not supported, the shared instance itself is returned.
				return f;
			}
		}
		if (type.equals("rect")) {
			double[] d = parseDoubles(s);
			return new Rectangle((int) d[0], (int) d[1], (int) d[2], (int) d[3]);
		}
		if (type.equals("rectangle")) {
			double[] d = parseDoubles(s);
			return new Rectangle2D.Double(d[0], d[1], d[2], d[3]);
		}
		if (type.equals("rectangle_float")) {
			double[] d = parseDoubles(s);
			return new Rectangle2D.Float((float) d[0], (float) d[1], (float) d[2], (float) d[3]);
		}
		if (type.equals("pt")) {
			double[] d = parseDoubles(s);
			return new Point((int) d[0], (int) d[1]);
		}
		if (type.equals("point")) {
			double[] d = parseDoubles(s);
			return new Point2D.Double(d[0], d[1]);
		}
		if (type.equals("point_float")) {
			double[] d = parseDoubles(s);
			return new Point2D.Float((float) d[0], (float) d[1]);
		}
		if (type.equals("dimension")) {
			double[] d = parseDoubles(s);
			return new Dimension((int) d[0], (int) d[1]);
		}
		if (type.equals("transform"))
			return new AffineTransform(parseDoubles(s));
		if (type.equals("font")) {
			// The last two commas are found from the end, so commas inside the font name survive.
			// For "Serif,1,12.0" the name is "Serif", the style 1 and the size 12.0. The font is
			// built at size 1 and then derived with the float size, so fractional sizes are kept.
			int j = s.lastIndexOf(',');
			int i = s.lastIndexOf(',', j - 1);
			Font f = new Font(s.substring(0, i), Integer.parseInt(s.substring(i + 1, j).trim()), 1);
			return f.deriveFont(Float.parseFloat(s.substring(j + 1).trim()));
		}
		if (type.equals("file"))
			return new File(value == null ? "" : value);
		if (type.equals("stroke")) {
			double[] d = parseDoubles(s);
			float[] dash = null;
			// The first five numbers are fixed fields, so "1.0,0,0,10.0,0.0,4.0,2.0" gives a dash
			// array of {4, 2}. The constructor takes the phase d[4] last.
			if (d.length > 5) {
				dash = new float[d.length - 5];
				for (int i = 0; i < dash.length; i++)
					dash[i] = (float) d[i + 5];
			}
			return new BasicStroke((float) d[0], (int) d[1], (int) d[2], (float) d[3], dash, (float) d[4]);
		}
		if (type.equals("gradient")) {
			StringTokenizer st = new StringTokenizer(s, ",");
			double[] d = new double[12];
			for (int i = 0; i < 12; i++)
				d[i] = Double.parseDouble(st.nextToken().trim());
			// A missing flag, or anything other than "true", gives a non-cyclic gradient.
			boolean cyclic = st.hasMoreTokens() && st.nextToken().trim().equals("true");
			return new GradientPaint((float) d[0], (float) d[1], new Color((int) d[2], (int) d[3], (int) d[4], (int) d[5]),
					(float) d[6], (float) d[7], new Color((int) d[8], (int) d[9], (int) d[10], (int) d[11]), cyclic);
		}
		if (type.equals("texture")) {
			// The limit of five parts keeps commas in the resource name inside parts[4].
			String[] parts = s.split(",", 5);
			BufferedImage bi = readImage(parts[4], resources);
			// A resource that is missing or unreadable makes the whole texture null.
			if (bi == null)
				return null;
			return new TexturePaint(bi, new Rectangle2D.Double(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
					Double.parseDouble(parts[2]), Double.parseDouble(parts[3])));
		}
		if (type.equals("image"))
			return readImage(s, resources);
		// The map entry is returned as it is, for example a URL or File.
		if (type.equals("resource"))
			return resources == null ? null : resources.get(s);
		if (type.equals("rtf")) {
			try {
				DefaultStyledDocument doc = new DefaultStyledDocument();
				new RTFEditorKit().read(new ByteArrayInputStream((value == null ? "" : value).getBytes("ISO-8859-1")), doc, 0);
				return doc;
			} catch (Exception e) {
				throw new IllegalArgumentException("Unable to read RTF text: " + e);
			}
		}
		// Base64.getDecoder() throws IllegalArgumentException on malformed data.
		if (type.equals("data"))
			return Base64.getDecoder().decode(s);
		if (type.endsWith("_array"))
			return parsePrimitiveArray(type.substring(0, type.length() - "_array".length()), s);
		// Both kinds are parsed into a GeneralPath; an area wraps it in a new Area.
		if (type.equals("shape") || type.equals("area")) {
			GeneralPath path = parseShape(s);
			if (type.equals("area"))
				return new Area(path);
			return path;
		}
		if (type.equals("serialized")) {
			try {
				// Classes are looked up through this class's loader without initialization,
				// falling back to the default lookup.
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s))) {
					protected Class resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						try {
							return Class.forName(desc.getName(), false, XMLUtils.class.getClassLoader());
						} catch (ClassNotFoundException e) {
							return super.resolveClass(desc);
						}
					}
				};
				// The filter must be set before readObject(); a class it rejects makes reading
				// fail, and that failure surfaces as the IllegalArgumentException below.
				in.setObjectInputFilter(SERIALIZED_CLASSES);
				Object obj = in.readObject();
				in.close();
				return obj;
			} catch (Exception e) {
				throw new IllegalArgumentException("Unable to read serialized data: " + e);
			}
		}
		return null;
	}

	private static BufferedImage readImage(String name, Map resources) {
		if (resources == null)
			return null;
		// Only URL and File entries are read; any other entry, or no entry, gives null.
		// ImageIO.read() also returns null when no reader can decode the data.
		Object obj = resources.get(name);
		try {
			if (obj instanceof URL)
				return ImageIO.read((URL) obj);
			if (obj instanceof File)
				return ImageIO.read((File) obj);
		} catch (IOException e) {
			throw new IllegalArgumentException("Unable to read the image \"" + name + "\": " + e);
		}
		return null;
	}

	/**
	 * Empty text gives an empty array. StringTokenizer skips empty pieces, so "1,,2" gives two
	 * numbers.
	 */
	private static double[] parseDoubles(String s) {
		if (s.length() == 0)
			return new double[0];
		StringTokenizer st = new StringTokenizer(s, ",");
		double[] d = new double[st.countTokens()];
		for (int i = 0; i < d.length; i++)
			d[i] = Double.parseDouble(st.nextToken().trim());
		return d;
	}

	private static Object parsePrimitiveArray(String type, String s) {
		// Empty text gives an empty array, and split() drops trailing empty pieces.
		String[] parts = s.length() == 0 ? new String[0] : s.split(",");
		Class c;
		if (type.equals("int"))
			c = Integer.TYPE;
		else if (type.equals("long"))
			c = Long.TYPE;
		else if (type.equals("float"))
			c = Float.TYPE;
		else if (type.equals("double"))
			c = Double.TYPE;
		else if (type.equals("short"))
			c = Short.TYPE;
		else if (type.equals("boolean"))
			c = Boolean.TYPE;
		else if (type.equals("char"))
			c = Character.TYPE;
		else
			throw new IllegalArgumentException("Unknown array type: " + type);
		Object array = Array.newInstance(c, parts.length);
		for (int i = 0; i < parts.length; i++) {
			// Numbers are parsed from the trimmed piece, but a char uses the untrimmed first
			// character so that a space survives; an empty piece becomes ','.
			String p = parts[i].trim();
			if (c == Integer.TYPE)
				Array.setInt(array, i, Integer.parseInt(p));
			else if (c == Long.TYPE)
				Array.setLong(array, i, Long.parseLong(p));
			else if (c == Float.TYPE)
				Array.setFloat(array, i, Float.parseFloat(p));
			else if (c == Double.TYPE)
				Array.setDouble(array, i, Double.parseDouble(p));
			else if (c == Short.TYPE)
				Array.setShort(array, i, Short.parseShort(p));
			else if (c == Boolean.TYPE)
				Array.setBoolean(array, i, p.equals("true"));
			else
				Array.setChar(array, i, parts[i].length() > 0 ? parts[i].charAt(0) : ',');
		}
		return array;
	}

	/**
	 * The first token sets the winding rule, and every later token either selects a segment type
	 * or is skipped. A segment with too few numbers makes nextToken() throw
	 * NoSuchElementException.
	 */
	private static GeneralPath parseShape(String s) {
		StringTokenizer st = new StringTokenizer(s, " ");
		GeneralPath path = new GeneralPath();
		if (st.hasMoreTokens()) {
			String rule = st.nextToken();
			path.setWindingRule(rule.equals("E") ? GeneralPath.WIND_EVEN_ODD : GeneralPath.WIND_NON_ZERO);
		}
		while (st.hasMoreTokens()) {
			String k = st.nextToken();
			if (k.equals("M")) {
				path.moveTo(nextFloat(st), nextFloat(st));
			} else if (k.equals("L")) {
				path.lineTo(nextFloat(st), nextFloat(st));
			} else if (k.equals("Q")) {
				path.quadTo(nextFloat(st), nextFloat(st), nextFloat(st), nextFloat(st));
			} else if (k.equals("C")) {
				path.curveTo(nextFloat(st), nextFloat(st), nextFloat(st), nextFloat(st), nextFloat(st), nextFloat(st));
			} else if (k.equals("Z")) {
				path.closePath();
			}
		}
		return path;
	}

	/**
	 * The number is parsed as a double and narrowed, because GeneralPath stores float coordinates.
	 */
	private static float nextFloat(StringTokenizer st) {
		return (float) Double.parseDouble(st.nextToken());
	}

	//////////////////////////////////////////////////////////////////
	// Text

	/**
	 * Escapes text so that XMLParser reads it back unchanged: markup
	 * characters, '=', '?' and quotes (which the parser treats specially),
	 * control and non-ASCII characters, and a leading blank or '/' become
	 * character references.
	 */
	public static String escape(String s) {
		// For example, "a=b" becomes "a&#61;b", " x" becomes "&#32;x" and 'é' becomes "&#233;".
		// Only the first character is checked for a blank or '/'.
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&')
				sb.append("&amp;");
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '"')
				sb.append("&quot;");
			else if (c == '=' || c == '?' || c < 32 || c > 126 || (i == 0 && (c == ' ' || c == '/')))
				sb.append("&#").append((int) c).append(';');
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/** Resolves the character references and the five XML entities in text. */
	public static String unescape(String s) {
		// Text without '&' is returned as it is, without copying.
		if (s.indexOf('&') == -1)
			return s;
		StringBuffer sb = new StringBuffer(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int end = c == '&' ? s.indexOf(';', i) : -1;
			// Only references of up to ten characters from '&' to ';' are tried. Unknown names and
			// malformed numbers are copied literally, so "&foo;" stays "&foo;" while "&#x41;"
			// becomes "A".
			if (end != -1 && end - i <= 10) {
				String e = s.substring(i + 1, end);
				String r = null;
				if (e.equals("amp"))
					r = "&";
				else if (e.equals("lt"))
					r = "<";
				else if (e.equals("gt"))
					r = ">";
				else if (e.equals("quot"))
					r = "\"";
				else if (e.equals("apos"))
					r = "'";
				else if (e.startsWith("#")) {
					try {
						int n;
						if (e.startsWith("#x") || e.startsWith("#X"))
							n = Integer.parseInt(e.substring(2), 16);
						else
							n = Integer.parseInt(e.substring(1));
						r = String.valueOf((char) n);
					} catch (NumberFormatException ex) {
						r = null;
					}
				}
				if (r != null) {
					sb.append(r);
					i = end + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	//////////////////////////////////////////////////////////////////
	// Other helpers

	/** Writes a tag tree as indented XML, for example to report a bad element. */
	public static void println(PrintStream out, XMLTag tag, String offset) {
		// Attributes are printed as they are stored on the tag, each after a space.
		StringBuffer sb = new StringBuffer(offset).append('<').append(tag.getName());
		for (int i = 0; i < tag.attributes.size(); i++)
			sb.append(' ').append(tag.attributes.get(i));
		sb.append('>');
		String value = tag.value == null ? null : tag.value.toString();
		// A leaf prints on one line with its value. Otherwise the value and each child go on their
		// own lines, indented one more tab.
		if (tag.getTagCount() == 0) {
			if (value != null)
				sb.append(value);
			out.println(sb.append("</").append(tag.getName()).append('>'));
			return;
		}
		out.println(sb);
		if (value != null)
			out.println(offset + "\t" + value);
		for (int i = 0; i < tag.getTagCount(); i++)
			println(out, tag.getTag(i), offset + "\t");
		out.println(offset + "</" + tag.getName() + ">");
	}

	/** Writes numbers as a comma-separated list, for example "3,15,4". */
	public static String toString(long[] array) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(array[i]);
		}
		return sb.toString();
	}

	/** Reads a list written by toString(long[]); an empty text gives an empty array. */
	public static long[] parseLongArray(String s) {
		// Both commas and spaces separate numbers, so "3, 15,4" reads as three values, and null
		// reads as empty text.
		StringTokenizer st = new StringTokenizer(s == null ? "" : s, ", ");
		long[] array = new long[st.countTokens()];
		for (int i = 0; i < array.length; i++)
			array[i] = Long.parseLong(st.nextToken());
		return array;
	}

	/**
	 * Writes a (nested) array of numbers or tree nodes as text, the nodes by
	 * their IDs, for example "{{1,2},{3,4}}" or, with tags, as nested
	 * &lt;array&gt; elements of &lt;number&gt;s.
	 */
	public static String encodeNumberArray(Object array, boolean tags) {
		// Nested arrays recurse, nodes are written by getID() and null entries as "null". For
		// example, {{1,2},{3}} becomes "{{1,2},{3}}", or with tags
		// <array><array><number>1</number><number>2</number></array>…</array>.
		StringBuffer sb = new StringBuffer(tags ? "<array>" : "{");
		int n = Array.getLength(array);
		for (int i = 0; i < n; i++) {
			Object obj = Array.get(array, i);
			// Commas are needed only in the brace form; with tags, the elements already separate
			// the entries.
			if (!tags && i > 0)
				sb.append(',');
			if (obj != null && obj.getClass().isArray()) {
				sb.append(encodeNumberArray(obj, tags));
			} else {
				String text;
				if (obj instanceof VectorSelectableNode)
					text = Long.toString(((VectorSelectableNode) obj).getID());
				else
					text = String.valueOf(obj);
				sb.append(tags ? "<number>" + text + "</number>" : text);
			}
		}
		sb.append(tags ? "</array>" : "}");
		return sb.toString();
	}
}
