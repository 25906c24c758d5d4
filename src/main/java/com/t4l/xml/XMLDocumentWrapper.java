package com.t4l.xml;

import com.t4l.error.ErrorManager;
import com.t4l.io.ResourceManager;
import com.t4l.tree.SelectableObject;
import com.t4l.util.Nameable;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Wrapper for an <code>XMLSerializable</code> object that
 * adds the XML document header and footer.  It writes the
 * XML declaration and doctype, a few system properties as
 * comments, and encloses the wrapped object in
 * <code>&lt;document&gt;</code> and <code>&lt;/document&gt;</code>.
 * <p>
 * Name calls are passed on to the wrapped object if it implements
 * <code>Nameable</code>; otherwise the wrapper keeps its own name.
 * </p>
 */
public class XMLDocumentWrapper implements XMLSerializable, Nameable {
	/**
	 * Looks for the internal version of a document.  The value is
	 * expected among the children of the ancestor one level below
	 * the root (the document tag), in the tag following a "key" tag whose value is
	 * "internal_version".
	 *
	 * @return the internal version number, 0.0 if not known.
	 */
	public static float getInternalVersion(XMLTag tag) {
		try {
			// climb to the ancestor one level below the root
			XMLTag t = tag;
			while (t.getParent().getParent() != null) {
				t = t.getParent();
			}
			// if the internal version is not found, 0.0 is returned
			XMLTag topTag = t;
			float result = 0f;
			int i=0;
			boolean internalVersionNext = false;
			while (i < topTag.getTagCount()) {
				if ((result == 0f) && (topTag.getTag(i).getName().equals("key"))
					&& (topTag.getTag(i).getValue().equals("internal_version"))) {
					internalVersionNext = true;
				} else {
					if ((result == 0f) && internalVersionNext) {
						result = Float.parseFloat(topTag.getTag(i).getValue());
					}
				}
				i++;
			}
			return result;
		} catch (Exception e) {
			ErrorManager.println(e);
			return 0f;
		}
	}
	
	XMLSerializable obj;

	/*
	 * A name to use if the object is not nameable
	 */
	String name;
	String application;

	/**
	 * Construts an object that can be XML serialized
	 *
	 * @param obj the object to be exported (For a tree with children and parent, this is the root of the tree.)
	 */
	public XMLDocumentWrapper(XMLSerializable obj) {
		this.obj = obj;
		this.name = "Untitled";
		application = null;
	}

	public XMLDocumentWrapper(XMLSerializable obj, String name) {
		this.obj = obj;
		this.name = "Untitled";
		setName(name);
	}


	/**
	 * Construts an object that can be XML serialized
	 *
	 * @param obj the object to be exported (For a tree with children and parent, this is the root of the tree.)
	 * @param name the document name
	 * @param path The document's save path
	 * @param app The application
	 * @param version The build number of the creating application
	 * @throws IllegalArgumentException if the XMLSerializable object wrapped is not a <code>SelectableObject</code>
	 */
	public XMLDocumentWrapper(XMLSerializable obj, String name, String path, String app, String version) {
		this.obj = obj;
		this.name = "Untitled";
		setName(name);
		this.application = app;
		if (obj instanceof SelectableObject) {
			((SelectableObject) obj).setTransient("creator", false);
			((SelectableObject) obj).setValue("creator", app);
			((SelectableObject) obj).setValue("creator_build", version);
			((SelectableObject) obj).setValue("save_path", path);
			((SelectableObject) obj).setValue("internal_version", new Float(0.1f));
		} else {
			throw new IllegalArgumentException("Unknown serializable type, unable to set properties of object:" + obj.getClass());
		}
	}

	/**
	 * Overrided to pass through if the object implemented it
	 * otherwise, returns the stored name.
	 *
	 * @return the value of name
	 */
	public String getName() {
		if (obj instanceof Nameable) {
			return ((Nameable) obj).getName();
		} else {
			return name;
		}
	}

	/**
	 * Overrided to pass through if the object implemented it
	 * otherwise, always returns true.
	 *
	 * @return true if the name can be changed.
	 */
	public boolean isRenameable() {
		if (obj instanceof Nameable) {
			return ((Nameable) obj).isRenameable();
		} else {
			return true;
		}
	}

	/**
	 * Overrided to pass through if the object implemented the
	 * <code>Nameable</code> interface/
	 * otherwise, just sets the given variable.
	 *
	 * @param s name the value to set
	 * @return true if name successfully set.
	 */
	public boolean setName(String s) {
		if (obj instanceof Nameable) {
			return ((Nameable) obj).setName(s);
		} else {
			name = s;
			return true;
		}
	}


	/**
	 * Outputs the object as XML
	 *
	 * @param out the print stream to output to
	 * @param offset sets the spacing for each tag
	 * @param resMgr the resource manager passed on to the wrapped object
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager resMgr) {
		out.println(offset + "<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		out.println(offset + "<!DOCTYPE document PUBLIC \"-//Example Vendor, Inc//DTD DOC 1.0//EN\" \"http://www.vendor.example/dtd/document.dtd\">");

		Hashtable<String,Object> props = new Hashtable<String,Object>();
		// only output the most generic properties
		addSystemProperty("java.vm.version", props);
		addSystemProperty("java.vm.vendor", props);
		addSystemProperty("os.name", props);
		addSystemProperty("os.version", props);
		addSystemProperty("user.name", props);
		addSystemProperty("user.country", props);
		addSystemProperty("user.language", props);

		outputXML(props, out, offset);
		out.println(offset + "<document>");
		obj.outputXML(out, offset + "\t", resMgr);
		out.println(offset + "</document>");

		if (obj instanceof SelectableObject) {
			((SelectableObject) obj).setTransient("creator", true);
		}
	}


	public static void addSystemProperty(String property, Hashtable hash) {
		if (System.getProperty(property) != null) {
			hash.put(property, System.getProperty(property));
		}
	}
	/**
	 * Executed internally to add the property values of a
	 * given <code>Hashtable</code> object as comments.
	 *
	 * @param h the <code>Hashtable</code> object to convert
	 * @param out the print stream to output to
	 * @param offset sets the spacing for each tag
	 */
	public static void outputXML(Hashtable h, PrintStream out, String offset) {
		Enumeration keys;

		keys = (h.keys());
		while (keys.hasMoreElements()) {
			String k = keys.nextElement().toString();
			Object o = h.get(k);
			out.println(offset + "<!-- " + k + " = " + o + " -->");
		}
	}
}
