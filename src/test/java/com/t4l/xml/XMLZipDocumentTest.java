package com.t4l.xml;

import static org.junit.Assert.*;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.WaveStroke;
import com.t4l.io.FileLockedException;
import com.t4l.io.ResourceManager;
import com.t4l.io.TempFileResourceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;

import org.junit.Test;

/**
 * The document format: XML in a ZIP, with the values documents hold
 * encoded by XMLUtils and their images stored as resources.
 */
public class XMLZipDocumentTest {

	static File tempFile(String suffix) throws Exception {
		File f = File.createTempFile("doc", suffix);
		f.deleteOnExit();
		return f;
	}

	static BufferedImage image() {
		BufferedImage bi = new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 7; x++)
				bi.setRGB(x, y, (x * 30 << 16) | (y * 40 << 8) | 0x80000000 | (x + y));
		return bi;
	}

	static void assertSameImage(BufferedImage a, BufferedImage b) {
		assertEquals(a.getWidth(), b.getWidth());
		assertEquals(a.getHeight(), b.getHeight());
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				assertEquals(a.getRGB(x, y), b.getRGB(x, y));
	}

	/** Values of every kind are written in a document, read back and decoded equal. */
	@Test
	public void valuesRoundTrip() throws Exception {
		final Map values = new LinkedHashMap();
		values.put("text", " lead <b>&amp; \"q\" = x? /y\n\t\u00e9\u4e2d ");
		values.put("int", new Integer(-7));
		values.put("long", new Long(1L << 40));
		values.put("float", new Float(0.1f));
		values.put("double", new Double(Math.PI));
		values.put("yes", Boolean.TRUE);
		values.put("no", Boolean.FALSE);
		values.put("color", new Color(10, 20, 30, 40));
		values.put("bounds", new Rectangle2D.Double(1.5, 2, 300.25, 4));
		values.put("rect", new Rectangle(1, 2, 3, 4));
		values.put("point", new Point2D.Double(-1, 2.5));
		values.put("transform", new AffineTransform(1, 2, 3, 4, 5, 6));
		values.put("font", new Font("Dialog", Font.BOLD, 13));
		values.put("file", new File("/tmp/a b.txt"));
		values.put("grid", new long[][] { { 1, 2 }, { 3, 4 } });
		Vector v = new Vector();
		v.add("a");
		v.add(new Integer(1));
		Hashtable h = new Hashtable();
		h.put("inner", new Color(1, 2, 3));
		v.add(h);
		values.put("list", v);
		values.put("stroke", new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL, 4f, new float[] { 1, 2 }, 0.5f));
		values.put("insets", new java.awt.Insets(1, 2, 3, 4));

		final GeneralPath path = new GeneralPath();
		path.moveTo(0, 0);
		path.quadTo(10, 0, 10, 10);
		path.closePath();
		final BufferedImage bi = image();
		final DefaultStyledDocument doc = new DefaultStyledDocument();
		doc.insertString(0, "Hello <world> & more", null);
		final GradientPaint gp = new GradientPaint(1, 2, Color.red, 3, 4, new Color(0, 0, 255, 128), true);

		XMLSerializable obj = new XMLSerializable() {
			public void outputXML(PrintStream out, String offset, ResourceManager rm) {
				out.println(offset + "<type>test</type>");
				for (Iterator i = values.keySet().iterator(); i.hasNext();) {
					String k = (String) i.next();
					out.println(offset + "<key>" + k + "</key>");
					out.println(offset + XMLUtils.encode(values.get(k), rm));
				}
				out.println(offset + "<key>path</key>\n" + offset + XMLUtils.encode(path, rm));
				out.println(offset + "<key>image</key>\n" + offset + XMLUtils.encode(bi, rm));
				out.println(offset + "<key>doc</key>\n" + offset + XMLUtils.encode(doc, rm));
				out.println(offset + "<key>gradient</key>\n" + offset + XMLUtils.encode(gp, rm));
				out.println(offset + "<key>nothing</key>\n" + offset + XMLUtils.encode(null, rm));
			}
		};
		File f = tempFile(".ibf");
		XMLZipWriter w = new XMLZipWriter(f, new XMLDocumentWrapper(obj));
		w.run();

		XMLZipReader r = new XMLZipReader(f, null, false, new String[0], true, null);
		r.read();
		XMLTag document = r.getMainTag().getTag("document");
		assertEquals("test", document.getTag("type").getValue());
		Map read = new Hashtable();
		for (int i = 1; i + 1 < document.getTagCount(); i += 2) {
			Object value = XMLUtils.decode(document.getTag(i + 1), r.resourceMap);
			read.put(document.getTag(i).getValue(), value == null ? "null" : value);
		}
		for (Iterator i = values.keySet().iterator(); i.hasNext();) {
			String k = (String) i.next();
			Object expected = values.get(k);
			if (expected instanceof long[][])
				assertTrue(k, Arrays.deepEquals((long[][]) expected, (long[][]) read.get(k)));
			else
				assertEquals(k, expected, read.get(k));
			assertSame(k, expected.getClass(), read.get(k).getClass());
		}
		assertEquals("null", read.get("nothing"));
		assertSameImage(bi, (BufferedImage) read.get("image"));
		Document d = (Document) read.get("doc");
		assertEquals("Hello <world> & more", d.getText(0, d.getLength()).trim());
		GradientPaint g2 = (GradientPaint) read.get("gradient");
		assertEquals(gp.getColor2(), g2.getColor2());
		assertEquals(gp.getPoint2(), g2.getPoint2());
		assertTrue(g2.isCyclic());
		GeneralPath p2 = (GeneralPath) read.get("path");
		assertEquals(path.getBounds2D(), p2.getBounds2D());
	}

	/**
	 * A value that cannot be serialized travels as an XMLShell (its XML and a
	 * temp-file resource manager) and is decoded as SelectableObject does.
	 */
	@Test
	public void shellRoundTrip() throws Exception {
		BufferedImage bi = image();
		TempFileResourceManager srm = new TempFileResourceManager();
		XMLShell shell = new XMLShell(XMLUtils.encode(bi, srm), srm);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(shell);
		out.close();
		shell = (XMLShell) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		String text = shell.getText().trim();
		text = text.substring(text.indexOf("<") + 1);
		String type = text.substring(0, text.indexOf(">"));
		text = text.substring(text.indexOf(">") + 1);
		text = text.substring(0, text.indexOf("</" + type + ">"));
		assertSameImage(bi, (BufferedImage) XMLUtils.decode(type, text, shell.getTable()));
	}

	/** A page with text and a picture, saved and opened again, holds the same members. */
	@Test
	public void canvasRoundTrip() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.yellow, 320, 240);
		VisualTextBox text = new VisualTextBox("Caf\u00e9 <menu> & \"tea\" = 2?", false);
		canvas.add(text, true);
		BufferedImage bi = image();
		canvas.add(new VisualImage(bi), false);

		File f = tempFile(".pxi");
		new XMLZipWriter(f, new XMLDocumentWrapper(canvas, "page", f.getPath(), "Test", "1")).run();

		XMLZipReader r = new XMLZipReader(f, null, true, new String[] { "preview" }, true, null);
		r.read();
		VisualComponent[] c = VisualComponent.createVisualComponent(r.getMainTag().getTag("document"), r.resourceMap, false, null);
		VisualCanvas back = (VisualCanvas) c[0];
		assertEquals(320, back.getWidth());
		assertEquals(240, back.getHeight());
		assertEquals(Color.yellow, back.getFill());
		assertEquals(2, back.getRealChildCount());
		VisualTextBox t2 = (VisualTextBox) back.getChildAt(0);
		assertEquals(text.getText(), t2.getText());
		assertEquals(text.getBounds(), t2.getBounds());
		VisualImage i2 = (VisualImage) back.getChildAt(1);
		assertSameImage(bi, i2.getBufferedImage());
		assertEquals(((VisualMember) canvas.getChildAt(1)).getID(), i2.getID());
	}

	/** A picture whose file was changed on disk after it was opened is saved from its own pixels. */
	@Test
	public void pictureChangedOnDiskIsSavedAsOpened() throws Exception {
		File png = tempFile(".png");
		BufferedImage bi = image();
		ImageIO.write(bi, "png", png);
		VisualCanvas canvas = new VisualCanvas(Color.white, 100, 100);
		canvas.add(new VisualImage(png, null), false);
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB), "png", png);
		png.setLastModified(png.lastModified() + 10000);

		File f = tempFile(".pxi");
		new XMLZipWriter(f, new XMLDocumentWrapper(canvas, "page", f.getPath(), "Test", "1")).run();
		XMLZipReader r = new XMLZipReader(f, null, true, new String[] { "preview" }, true, null);
		r.read();
		VisualCanvas back = (VisualCanvas) VisualComponent.createVisualComponent(r.getMainTag().getTag("document"), r.resourceMap, false, null)[0];
		assertSameImage(bi, ((VisualImage) back.getChildAt(0)).getBufferedImage());
	}

	/**
	 * Gradient and texture fills and a wave stroke survive a save, and a group read back knows
	 * the document's version.
	 */
	@Test
	public void memberPaintsAndStrokesRoundTrip() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.white, 100, 100);
		VisualShape a = new VisualShape(new Rectangle(0, 0, 20, 20));
		a.setFill(new GradientPaintExt(new Point2D.Double(1, 2), new Point2D.Double(3, 4), new float[] { 0, 1 },
				new Color[] { Color.red, Color.blue }, true));
		a.setStroke(new WaveStroke(2, 10, .25f));
		VisualShape b = new VisualShape(new Rectangle(30, 0, 20, 20));
		BufferedImage bi = image();
		b.setFill(new CachingTexturePaint(bi, new Rectangle(0, 0, 7, 5)));
		canvas.add(VisualGroup.createGroup(new Object[] { a, b }));

		File f = tempFile(".ibf");
		new XMLZipWriter(f, new XMLDocumentWrapper(canvas, "page", f.getPath(), "Test", "1")).run();
		XMLZipReader r = new XMLZipReader(f, null, true, new String[] { "preview" }, true, null);
		r.read();
		XMLTag groupTag = r.getMainTag().getTag("document").getTag("child");
		assertEquals(0.1f, XMLDocumentWrapper.getInternalVersion(groupTag), 0f);
		VisualCanvas back = (VisualCanvas) VisualComponent.createVisualComponent(r.getMainTag(), r.resourceMap, false, null)[0];
		VisualGroup g = (VisualGroup) back.getChildAt(0);
		VisualShape a2 = (VisualShape) g.getChildAt(0);
		GradientPaintExt gp = (GradientPaintExt) a2.getFill();
		assertEquals(new Point2D.Double(3, 4), gp.getEnd());
		assertEquals(Color.blue, gp.getColors()[1]);
		assertEquals(a.getStroke(), a2.getStroke());
		CachingTexturePaint tp = (CachingTexturePaint) ((VisualShape) g.getChildAt(1)).getFill();
		assertSameImage(bi, tp.getImage());
		assertEquals(((CachingTexturePaint) b.getFill()).getTransform(), tp.getTransform());
	}

	/** A serialized value is read back only when it is of a kind that documents hold there. */
	@Test
	public void serializedValuesOfOtherKindsAreRefused() throws Exception {
		XMLTag stroke = new XMLParser(XMLUtils.encode(new WaveStroke(2, 10, .25f), null)).getTags().getTag("serialized");
		assertEquals(new WaveStroke(2, 10, .25f), XMLUtils.decode(stroke, null));
		XMLTag date = new XMLParser(XMLUtils.encode(new java.util.Date(0), null)).getTags().getTag("serialized");
		try {
			XMLUtils.decode(date, null);
			fail("a serialized Date was read");
		} catch (IllegalArgumentException e) {
		}
	}

	/** An empty attribute or string stays empty, and Windows line ends between tags are not text. */
	@Test
	public void parseEmptyValuesAndCrLf() throws Exception {
		XMLTag a = new XMLParser("<a b=\"\">\"\"</a>").getTags().getTag("a");
		assertEquals("<a b=\"\">\"\"</a>", a.toString().trim());
		a = new XMLParser("<a>\r\n<b>1</b>\r\n</a>").getTags().getTag("a");
		assertNull(a.getValue());
		assertEquals("b", a.getTag(0).getName());
	}

	/** Only zipped documents are read, and a file another window holds locked is refused. */
	@Test
	public void readErrors() throws Exception {
		File f = tempFile(".ibf");
		FileOutputStream out = new FileOutputStream(f);
		out.write("<document><type>text</type></document>".getBytes());
		out.close();
		try {
			new XMLZipReader(f, null, false, new String[0], true, null).read();
			fail("plain XML was read as a zipped document");
		} catch (java.io.IOException e) {
		}

		XMLSerializable empty = new XMLSerializable() {
			public void outputXML(PrintStream o, String offset, ResourceManager rm) {
				o.println(offset + "<type>test</type>");
			}
		};
		new XMLZipWriter(f, new XMLDocumentWrapper(empty)).run();
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		FileLock lock = raf.getChannel().lock();
		try {
			new XMLZipReader(f, null, true, new String[0], true, null).read();
			fail("a locked file was read");
		} catch (FileLockedException e) {
		} finally {
			lock.release();
			raf.close();
		}
		XMLZipReader r = new XMLZipReader(f, null, true, new String[0], true, null);
		r.read();
		assertEquals("test", r.getMainTag().getTag("document").getTag("type").getValue());
	}
}
