package com.t4l.xml;

import com.t4l.io.TempFileResourceManager;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Holds a value that cannot be serialized as its XML text (from
 * XMLUtils.encode) together with the resources that text refers to, so that
 * it can be serialized and decoded again later.
 */
public class XMLShell implements Serializable {
	private static final long serialVersionUID = 1L;

	String text;
	/**
	 * This field is not transient, so the manager is serialized along with the text and the text's
	 * resource names can be looked up again after reading.
	 */
	TempFileResourceManager resources;

	public XMLShell(String text, TempFileResourceManager resources) {
		this.text = text;
		this.resources = resources;
	}

	/** The XML element that encodes the value. */
	public String getText() {
		return text;
	}

	/** The resource names used by the text, mapped to the URLs of their files. */
	public Hashtable getTable() {
		return resources.getTable();
	}
}
