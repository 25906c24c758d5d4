package com.t4l.xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML property list (as Apple's programs write them) into Java
 * objects: dict as Hashtable, array as Vector, string as String, integer as
 * Integer (or Long), real as Double, true/false as Boolean; other values are
 * left out. Subclasses can skip the values of dict keys they do not
 * need (supportsKey()), which keeps large lists small. The document's DTD
 * is never fetched.
 */
public class PlistParser {

	public PlistParser() {
	}

	/** Whether the value of a dict key is kept; every key by default. */
	protected boolean supportsKey(String key) {
		return true;
	}

	/** The object the plist holds (usually a Hashtable), or null for an empty plist. */
	public Object parse(File file) throws IOException {
		try {
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			Handler h = new Handler();
			parser.parse(file, h);
			return h.result;
		} catch (SAXException e) {
			// SAX errors reach the caller as an IOException carrying the parser's message.
			throw new IOException("Unable to read the property list: " + e.getMessage());
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw new IOException(e.toString());
		}
	}

	class Handler extends DefaultHandler {
		Object result;
		/** Open containers: Hashtables and Vectors; null for a skipped container. */
		Stack containers = new Stack();
		/** For each open dict, its pending key. */
		Stack keys = new Stack();
		StringBuffer text = new StringBuffer();
		int skipDepth = 0;

		/**
		 * Every external entity, the DTD included, resolves to empty text, so parsing never reads
		 * a DTD file or the network.
		 */
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) {
			// Text is collected from each element's start. A simple value or key therefore sees
			// only its own text.
			text.setLength(0);
			// Inside a skipped value, nested starts only deepen the count. Nothing is pushed, so
			// both stacks stay as they were before the skip.
			if (skipDepth > 0) {
				skipDepth++;
				return;
			}
			// Neither element is a value. A key's text is taken when the key ends.
			if (qName.equals("plist") || qName.equals("key"))
				return;
			// A dict value with no pending key, or whose key is not kept, is skipped whole, nested
			// containers included.
			if (!wanted()) {
				skipDepth = 1;
				return;
			}
			if (qName.equals("dict")) {
				containers.push(new Hashtable());
				// Each container also pushes a key slot, so the two stacks always have the same
				// depth. An array's slot stays null.
				keys.push(null);
			} else if (qName.equals("array")) {
				containers.push(new Vector());
				keys.push(null);
			}
		}

		/** Whether the value about to begin belongs to a kept key (or is not in a dict). */
		private boolean wanted() {
			if (containers.isEmpty() || !(containers.peek() instanceof Hashtable))
				return true;
			String key = (String) keys.peek();
			return key != null && supportsKey(key);
		}

		public void characters(char[] ch, int start, int length) {
			if (skipDepth == 0)
				text.append(ch, start, length);
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (skipDepth > 0) {
				skipDepth--;
				// Once a skipped value ends, its key is used up and the next value needs a key of
				// its own.
				if (skipDepth == 0)
					clearKey();
				return;
			}
			if (qName.equals("plist"))
				return;
			if (qName.equals("key")) {
				// A key outside any container is ignored.
				if (!keys.isEmpty()) {
					keys.pop();
					keys.push(text.toString());
				}
				return;
			}
			Object value;
			if (qName.equals("dict") || qName.equals("array")) {
				// The key slot is popped together with its container, keeping the stacks paired.
				keys.pop();
				value = containers.pop();
			} else {
				value = decode(qName, text.toString());
			}
			add(value);
		}

		private void clearKey() {
			if (!keys.isEmpty()) {
				keys.pop();
				keys.push(null);
			}
		}

		private void add(Object value) {
			if (containers.isEmpty()) {
				// With no open container, this is the plist's top-level value, which parse
				// returns.
				result = value;
				return;
			}
			Object c = containers.peek();
			if (c instanceof Vector) {
				// Null values, from element types decode does not know, are left out of arrays and
				// dicts.
				if (value != null)
					((Vector) c).add(value);
			} else {
				String key = (String) keys.peek();
				if (key != null && value != null)
					((Hashtable) c).put(key, value);
				// A key applies to one value only.
				clearKey();
			}
		}
	}

	/** The value of a simple plist element. */
	private static Object decode(String type, String s) {
		if (type.equals("string"))
			return s;
		if (type.equals("integer")) {
			// Values that fit in an int become an Integer, larger ones a Long; for example,
			// 3000000000 becomes a Long.
			long l = Long.parseLong(s.trim());
			if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
				return new Integer((int) l);
			return new Long(l);
		}
		if (type.equals("real"))
			return Double.valueOf(s.trim());
		if (type.equals("true"))
			return Boolean.TRUE;
		if (type.equals("false"))
			return Boolean.FALSE;
		return null;
	}
}
