/*
 * Wraps one ExtendedURL from the media catalog as a node of the library tree. A URL containing a
 * query string is a container: listing it calls MediaServer.parseURL and wraps each returned
 * entry, either pushing it into a sorted list model or returning an array. Only the root object,
 * made by the one-argument constructor, answers searches, which it does by issuing a query URL
 * through a temporary child object. The parent link and server fields such as weight, size and
 * dimensions live in the ExtendedURL's key map, which also feeds the tooltip of labels for leaf
 * entries.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.SortedListModel;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.Vector;

/**
 * Implementation of LibraryObject for dealing with a dynamic vocabulary media
 * server.
 */
public class MediaServerLibraryObject implements LibraryObject {

	////////////////////////////////////////////////////////////////////////////
	///Instance Variables
	////////////////////////////////////////////////////////////////////////////

	/** The URL that corresponds to this category. */
	ExtendedURL url;

	LibraryPanel library;

	/**
	 * True only for the one-argument constructor; searchChildren checks it.
	 */
	boolean isRoot = false;

	////////////////////////////////////////////////////////////////////////////
	///Constructors
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates the root category object.
	 */
	public MediaServerLibraryObject(LibraryPanel library) {
		this.library = library;
		url = new ExtendedURL(MediaServer.getCategoryBase());
		url.setName("Media Online");
		isRoot = true;
	}

	public MediaServerLibraryObject(LibraryPanel library, ExtendedURL url) {
		this.library = library;
		this.url = url;
		// weight is read first and levenshtein second, so when both are present the levenshtein
		// value wins; non-numeric values are ignored, leaving the weight at -1.
		if (url.get("weight")!=null) {
			try {
				int l = Integer.parseInt((String)url.get("weight"));
				setWeight(l);
			} catch (Exception e) { }
		}

		if (url.get("levenshtein")!=null) {
			try {
				int l = Integer.parseInt((String)url.get("levenshtein"));
				setWeight(l);
			} catch (Exception e) { }
		}

	}

	public MediaServerLibraryObject(LibraryPanel library, URL url) {
		this(library, new ExtendedURL(url));
	}

	////////////////////////////////////////////////////////////////////////////
	///Query Methods
	////////////////////////////////////////////////////////////////////////////

	public String getName() { return url.getName(); }

	/**
	 * Any question mark makes this a container, so a plain image address with no query string is a
	 * leaf.
	 */
	public boolean isContainer() { return urlIsQuery(url.getURL()); }

	public LibraryObject[] listChildren(SortedListModel lm, Cancellable cancellable) {
		LibraryObject[] children = null;

		// Passing this makes parseURL store this object as each entry's parent, which getParent
		// later returns.
		Vector v = MediaServer.parseURL(url.getURL(),this);
		if (lm!=null) {
			for (int i = 0; i<v.size(); i++) {
				if ((cancellable!=null)&&(cancellable.isCancelled())) return null;
				MediaServerLibraryObject lo =
					new MediaServerLibraryObject(library,(ExtendedURL)v.get(i));
				library.addToList(lm,lo,null);
			}

			return null;
		}
		if (v==null) return null;
		children = new LibraryObject[v.size()];
		for (int i = 0; i<children.length; i++) {
			if ((cancellable!=null)&&(cancellable.isCancelled())) return null;
			children[i] = new MediaServerLibraryObject(library,(ExtendedURL)v.get(i));
		}

		if ((cancellable!=null)&&(cancellable.isCancelled())) return null;

		return children;
	}

	public ExtendedURL getURL() { return url; }

	private boolean urlIsQuery(URL u) {
		String s = u.toString();
		if (s.indexOf("?")!=-1) return true;
		else return false;
	}

	public Object getObject() { return url; }

	////////  PARENTING  ////////
	public LibraryObject getParent() {
		// The parent may be stored as an ExtendedURL, a URL or a LibraryObject; the first two are
		// wrapped in a new object on each call.
		Object p = url.get("parent");
		if (p==null) {
			return null;
		} else if (p instanceof ExtendedURL) {
			return new MediaServerLibraryObject(library,(ExtendedURL)p);
		} else if (p instanceof URL) {
			return new MediaServerLibraryObject(library,(URL)p);
		} else if (p instanceof LibraryObject) {
			return (LibraryObject)p;
		}

		return null;
	}

	public void setParent(Object parent) {
		url.put("parent",parent);
	}

	public LibraryFileLabel getLibraryFileLabel() {
		return new URLLibraryFileLabel(this,this);
	}

	static class URLLibraryFileLabel extends LibraryFileLabel {
		final MediaServerLibraryObject owner;

		public URLLibraryFileLabel(MediaServerLibraryObject object, MediaServerLibraryObject lo) {
			super(lo);
			owner = object;

			initialize(null,lo.getURL());

			if (!lo.isContainer()) {
                ExtendedURL eu = lo.getURL();
				String n = (String)eu.get("name");
				String w = (String)eu.get("width");
				String h = (String)eu.get("height");
				String s = (String)eu.get("size");
                try {
                    // Converts a byte count to whole kilobytes, for example 2048 to 2k and 1000 to
                    // 0k; a non-numeric size is kept as it is.
                    s = Integer.parseInt(s)/1024+"k";
                } catch (Throwable e) { }

				String nl = LibraryPanel.libraryStrings.getString("Pics4LearningLibraryObject.Name");
				String dl = LibraryPanel.libraryStrings.getString("Pics4LearningLibraryObject.Dimension");
				String sl = LibraryPanel.libraryStrings.getString("Pics4LearningLibraryObject.Size");

				String tip = "<html><body leftmargin=4 topmargin=4 marginwidth=4 marginheight=4>" +
					"<b>"+nl+":</b> "+escapeHTML(n);

				// The dimension and size line is omitted when width or height is 0 or the size
				// rounds down to 0k.
				if (!(w.equals("0")||h.equals("0")||s.equals("0k"))) {
					tip+="<br>"+
						"<b>"+dl+":</b> "+escapeHTML(w)+" x "+escapeHTML(h)+"&nbsp;&nbsp;&nbsp;" +
						"<b>"+sl+":</b> "+escapeHTML(s);
				}
				tip+="</body></html>";
				tooltip = null;
				setToolTipText(tip);

			} else {
				ExtendedURL eu = lo.getURL();
				// A container that has an icon key is marked as not yet having its icon loaded.
				if (eu.get("icon")!=null) {
					iconLoaded = false;
				}
			}
		}

		/**
		 * Escapes the five HTML-special characters so server text cannot alter the tooltip markup;
		 * null passes through.
		 */
		private static String escapeHTML(String text) {
			if (text==null) return null;
			StringBuffer sb = new StringBuffer(text.length());
			for (int i = 0; i<text.length(); i++) {
				char c = text.charAt(i);
				switch (c) {
					case '&': sb.append("&amp;"); break;
					case '<': sb.append("&lt;"); break;
					case '>': sb.append("&gt;"); break;
					case '"': sb.append("&quot;"); break;
					case '\'': sb.append("&#39;"); break;
					default: sb.append(c);
				}
			}
			return sb.toString();
		}
	}

//////////////////// SEARCH ///////////////////////////


	public LibraryObject[] searchChildren(String query, SortedListModel lm,
											  boolean recursive,
											  Cancellable cancellable) {
		// Non-root objects always return an empty array.
		if (!isRoot) return new LibraryObject[0];

		Vector children = new Vector();
		try {
			// The search text is URL-encoded as UTF-8. With a list model, the results go into the
			// model and the returned array is empty.
			String s = MediaServer.getQueryBase()+"&query="+URLEncoder.encode(query,"UTF-8");
			MediaServerLibraryObject q = new MediaServerLibraryObject(library,new URL(s));
			LibraryObject[] results = q.listChildren(lm,cancellable);
			if (results!=null) {
				for (int i = 0; i<results.length; i++) {
					children.add(results[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (LibraryObject[])children.toArray(new LibraryObject[children.size()]);
    }


    public int getChildCount() { return -1; }
	Comparator defaultComparator;

    public Comparator getPreferredComparator() {
        // Created lazily and reused on later calls.
        if (defaultComparator==null) defaultComparator = new LibraryFileLabelComparator();
        return defaultComparator;
    }

    public boolean isMissing() { return false; }


	/**
	 * Stays -1 unless the constructor parses a weight or levenshtein field.
	 */
	int weight = -1;

    public int getWeight() { return weight; }

	public void setWeight(int weight) { this.weight = weight; }
}
