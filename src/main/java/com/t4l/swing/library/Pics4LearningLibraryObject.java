/*
 * Represents one node of a remote picture library that is browsed through HTTP query URLs: the
 * root category list, a category, a subcategory or search listing, or a single image. Each node
 * wraps an ExtendedURL that holds its query or image URL, a display name and key/value properties
 * such as parent and the image metadata. listChildren downloads the node's XML through parseURL,
 * which keeps one temp file per URL and turns category, subcategory and image entries into child
 * ExtendedURLs. Each child becomes a new node whose parent property points back at this one.
 * searchChildren works only on the root and lists a text query's results the same way.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.resources.Messages;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class Pics4LearningLibraryObject implements LibraryObject {

  public static final String queryBase = "http://www.pics4learning.com/query.xml?";

  ExtendedURL url;

  LibraryPanel library;

  /**
   * Returns the query base URL, including the default locale.
   */
  public static String getPicsQueryBase() {
    // The locale is read on every call, so URLs built later follow any change to the default
    // locale; for example, a default locale of en_US gives the base followed by &locale=en_US.
    return "http://www.pics4learning.com/query.xml?" + "&locale=" + Locale.getDefault();
  }

  public static String getPicsCategoryBase() {
    return getPicsQueryBase() + "&category=root";
  }

  boolean isRoot = false;

  /**
   * The only constructor that sets isRoot, which searchChildren requires.
   */
  public Pics4LearningLibraryObject(LibraryPanel library) {
    this.library = library;
    url = new ExtendedURL(getPicsCategoryBase());
    url.setName("Pics4Learning");
    isRoot = true;
  }

  public Pics4LearningLibraryObject(LibraryPanel library, ExtendedURL url) {
    this.library = library;
    this.url = url;
    // A levenshtein property that parses as an int becomes the weight; a non-numeric value leaves
    // the weight at -1.
    if (url.get("levenshtein") != null) {
      try {
        int l = Integer.parseInt((String) url.get("levenshtein"));
        setWeight(l);
      } catch (Exception e) {
        // oh well.
      }
    }
  }

  public Pics4LearningLibraryObject(LibraryPanel library, URL url) {
    this.library = library;
    this.url = new ExtendedURL(url);
  }

  public String getName() {
    return url.getName();
  }

  /**
   * Any URL containing '?' counts as a container, so query URLs list children and an image src
   * without '?' is a leaf.
   */
  public boolean isContainer() {
    return urlIsQuery(url.getURL());
  }

  /**
   * With a list model, each child is passed to library.addToList as soon as it is built and null
   * is returned; without one, the children come back as an array. Cancellation at any check also
   * returns null.
   */
  public LibraryObject[] listChildren(SortedListModel lm, Cancellable cancellable) {
    LibraryObject[] children = null;
    // A download or parse failure in parseURL gives an empty listing.
    Vector v = parseURL(url.getURL());
    if (v == null) {
      v = new Vector();
    }
    if (lm != null) {
      for (int i = 0; i < v.size(); i++) {
        if (cancellable != null && cancellable.isCancelled()) {
          return null;
        }
        Pics4LearningLibraryObject lo = new Pics4LearningLibraryObject(library, (ExtendedURL) v.get(i));
        lo.setParent(this);
        library.addToList(lm, lo, null);
      }
    } else {
      children = new LibraryObject[v.size()];
      for (int i = 0; i < children.length; i++) {
        if (cancellable != null && cancellable.isCancelled()) {
          return null;
        }
        Pics4LearningLibraryObject lo = new Pics4LearningLibraryObject(library, (ExtendedURL) v.get(i));
        lo.setParent(this);
        children[i] = lo;
      }
    }
    if (cancellable != null && cancellable.isCancelled()) {
      return null;
    }
    return children;
  }

  public ExtendedURL getURL() {
    return url;
  }

  private boolean urlIsQuery(URL u) {
    String s = u.toString();
    if (s.indexOf("?") != -1) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Static and shared by every node: maps a URL to the temp file holding its downloaded text, so a
   * cached URL is read from disk instead of fetched again.
   */
  private static Hashtable urlCache = new Hashtable(); // cache query data.

  Comparator defaultComparator;

  final public static long thresholdErrorWait = 2500;

  /**
   * Returns null on any download or parse error. A failed download is never put in the cache, so
   * the next call tries the network again.
   */
  private Vector parseURL(URL url) {
    File cacheXML;
    if (urlCache.get(url) == null) {
      try {
        File temp = FileManager.createTempFile();
        BufferedWriter writer = new BufferedWriter(new FileWriter(temp, true));

        // The response is decoded as ISO-8859-1 and written with FileWriter's default charset, and
        // FileReader reads it back below with that same default.
        BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "ISO-8859-1"));

        String line = reader.readLine();
        while (line != null) {
          writer.write(line + "\n");
          line = reader.readLine();
        }
        reader.close();
        writer.close();
        urlCache.put(url, temp);
        cacheXML = temp;
      } catch (Exception e) {
        ErrorManager.println(e);
        return null;
      }
    } else {
      cacheXML = (File) urlCache.get(url);
    }
    Vector v = new Vector();
    try {
      BufferedReader br = new BufferedReader(new FileReader(cacheXML));
      // A root query yields only top-level categories. Other queries yield subcategories under the
      // most recent category tag, plus images. For example, category "Animals" followed by
      // subcategory "Big Cats" gives &category=Animals&subcategory=Big+Cats.
      boolean isRootQuery = (url.toString().indexOf("category=root") != -1);
      String parent = null;
      String line = br.readLine();
      while (line != null) {
        line = line.trim();
        if (line.startsWith("<category")) {
          parent = parseTag(line);
          if (isRootQuery) {
            // Category names are URL-encoded as UTF-8 before they are appended to the URL.
            ExtendedURL eu = new ExtendedURL(new URL(getPicsQueryBase() + "&category=" + encodeParam(parent)));
            eu.setName(parent);
            eu.put("parent", this);
            v.add(eu);
          }
        } else if (line.startsWith("<subcategory")) {
          String child = parseTag(line);
          if (!isRootQuery) {
            ExtendedURL eu = new ExtendedURL(new URL(getPicsQueryBase() + "&category=" + encodeParam(parent) + "&subcategory=" + encodeParam(child)));
            eu.setName(child);
            eu.put("parent", this);
            v.add(eu);
          }
        } else if (line.startsWith("<image>")) {
          // Joins every trimmed line up to </image> with newlines for parseKeys; the loop also
          // stops if the file ends first.
          String k = "";
          line = br.readLine().trim();
          while (line != null && !line.startsWith("</image>")) {
            k = k + line + "\n";
            line = br.readLine();
            if (line != null) {
              line = line.trim();
            }
          }
          // parseKeys returns null when thumbwidth or thumbheight is missing or not numeric, so
          // only that entry is skipped.
          ExtendedURL eu = parseKeys(k);
          if (eu != null) {
            eu.put("parent", this);
            v.add(eu);
          }
        }
        line = br.readLine();
      }
    } catch (Exception e) {
      ErrorManager.println(e);
      return null;
    }
    return v;
  }

  /**
   * Returns the text between the first two double quotes, so a tag with name="Plants" gives
   * Plants. With no quote or only one, substring throws and null is returned.
   */
  protected String parseTag(String s) {
    try {
      String n = s.substring(s.indexOf("\"") + 1);
      n = n.substring(0, n.indexOf("\""));
      return n;
    } catch (Exception e) {
      return null;
    }
  }

  private static String encodeParam(String s) throws IOException {
    // Null passes through unchanged, and string concatenation then appends it as the text null.
    return s == null ? null : URLEncoder.encode(s, "UTF-8");
  }

  /**
   * Turns simple tag-per-value text, possibly split over lines, into a key/value table by joining
   * lines until the current key's closing tag appears. For example, the lines <thumbwidth> and
   * 80</thumbwidth> give thumbwidth=80.
   */
  private ExtendedURL parseKeys(String keys) {
    try {
      Hashtable hashtable = new Hashtable();
      BufferedReader br = new BufferedReader(new StringReader(keys));
      String nextLine = br.readLine();
      String key = null;
      String data = null;
      String s = "";
      while (nextLine != null) {
        s = s + nextLine;
        s = s.trim();
        if (key == null && s.charAt(0) == '<') {
          s = s.substring(1);
          key = s.substring(0, s.indexOf(">"));
          s = s.substring(key.length() + 1);
        }
        if (s.indexOf("</" + key + ">") != -1) {
          data = s.substring(0, s.indexOf("</" + key + ">"));
          // Spaces in http values become %20 so they can form a URL; other values keep their
          // spaces.
          if (data.startsWith("http:/")) {
            data = MiscIO.replaceText(data, " ", "%20");
          }
          hashtable.put(key, data);
          s = "";
          key = null;
        }
        nextLine = br.readLine();
      }
      try {
        // A missing key reaches parseInt as null, which also throws NumberFormatException.
        Integer.parseInt((String) hashtable.get("thumbwidth"));
        Integer.parseInt((String) hashtable.get("thumbheight"));
      } catch (NumberFormatException nfe) {
        return null;
      }

      if (hashtable.get("src") == null) {
        // no image
        return null;
      }

      // Every parsed key, src included, is copied into the URL's properties; the file label later
      // reads name, photographer, width, height and size from there.
      ExtendedURL eu = new ExtendedURL(new URL((String) hashtable.get("src")));
      Enumeration e = hashtable.keys();
      while (e.hasMoreElements()) {
        String k = (String) e.nextElement();
        eu.put(k, hashtable.get(k));
      }
      if (hashtable.get("name") != null) {
        eu.setName((String) hashtable.get("name"));
      }
      return eu;
    } catch (IOException e) {
      ErrorManager.println(e);
    }
    // Reached only after an IOException such as a malformed src URL. Index errors from badly
    // formed tags leave this method directly, and parseURL's handler then returns null for the
    // whole listing.
    throw new RuntimeException(Messages.getString("LibraryPanel.ImageRetrieveError"));
  }

  public Object getObject() {
    return url;
  }

  /**
   * The parent may be stored as an ExtendedURL, a URL or a LibraryObject. Either URL form is
   * wrapped in a new node on each call, a stored node is returned as it is, and any other type
   * gives null.
   */
  public LibraryObject getParent() {
    Object p = url.get("parent");
    if (p == null) {
      return null;
    } else if (p instanceof ExtendedURL) {
      return new Pics4LearningLibraryObject(library, (ExtendedURL) p);
    } else if (p instanceof URL) {
      return new Pics4LearningLibraryObject(library, (URL) p);
    } else if (p instanceof LibraryObject) {
      return (LibraryObject) p;
    }
    return null;
  }

  public void setParent(Object parent) {
    url.put("parent", parent);
  }

  public LibraryFileLabel getLibraryFileLabel() {
    return new URLLibraryFileLabel(this, this);
  }

  static class URLLibraryFileLabel extends LibraryFileLabel {

    final Pics4LearningLibraryObject owner;

    /**
     * Only leaf images get the HTML tooltip; no tooltip is set here for containers.
     */
    public URLLibraryFileLabel(Pics4LearningLibraryObject owner, Pics4LearningLibraryObject lo) {
      super(lo);
      this.owner = owner;
      initialize(null, lo.getURL());
      if (!lo.isContainer()) {
        ExtendedURL eu = lo.getURL();

        String n = (String) eu.get("name");
        String p = (String) eu.get("photographer");
        String w = (String) eu.get("width");
        String h = (String) eu.get("height");
        String s = (String) eu.get("size");
        try {
          // Shows the size in whole kilobytes by integer division, so 52000 becomes 50k. A missing
          // or non-numeric size is left as it was.
          s = (Integer.parseInt(s) / 1024) + "k";
        } catch (Throwable e) {
        }

        String nl = LibraryPanel.libraryStrings.getString("Pics4LearningLibraryObject.Name");
        String pl = LibraryPanel.libraryStrings.getString("Pics4LearningLibraryObject.Photographer");
        String dl = LibraryPanel.libraryStrings.getString("Pics4LearningLibraryObject.Dimension");
        String sl = LibraryPanel.libraryStrings.getString("Pics4LearningLibraryObject.Size");

        // Each value is escaped before going into the HTML, so characters such as < or & in a name
        // or photographer appear literally.
        String tip = "<html><body leftmargin=4 topmargin=4 marginwidth=4 marginheight=4><b>" + nl + ":</b> " + escapeHTML(n) + "<br><b>" + pl + ":</b> " + escapeHTML(p) + "<br><b>" + dl + ":</b> " + escapeHTML(w) + " x " + escapeHTML(h) + "&nbsp;&nbsp;&nbsp;<b>" + sl + ":</b> " + escapeHTML(s) + "</body></html>";
        this.tooltip = null;
        this.setToolTipText(tip);
      }
    }

  }

  /**
   * Replaces the five HTML-special characters with entities, one character at a time.
   */
  private static String escapeHTML(String text) {
    if (text == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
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

  /**
   * Builds a query URL from the encoded text and lists it like any other node. With a list model,
   * results go straight into the model and the returned array is empty, because listChildren
   * returns null in that case. Errors are printed and also give an empty array.
   */
  public LibraryObject[] searchChildren(String query, SortedListModel lm, boolean recursive, Cancellable cancellable) {
    if (!isRoot) {
      System.err.println("Pics4LearningLibraryObject.searchChildren cannot be called on non-root objects.");
      return new LibraryObject[0];
    }
    Vector children = new Vector();
    try {

      String s = getPicsQueryBase() + "&query=" + URLEncoder.encode(query, "UTF-8");

      Pics4LearningLibraryObject q = new Pics4LearningLibraryObject(library, new URL(s));

      LibraryObject[] results = q.listChildren(lm, cancellable);

      if (results != null) {
        for (int i = 0; i < results.length; i++) {
          children.add(results[i]);
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return (LibraryObject[]) children.toArray(new LibraryObject[children.size()]);

  }

  /**
   * No count is computed; children are known only after listChildren downloads them.
   */
  public int getChildCount() {
    return -1;
  }

  /**
   * Created on first use and reused for this node afterwards.
   */
  public Comparator getPreferredComparator() {
    if (defaultComparator == null) {
      defaultComparator = new LibraryFileLabelComparator();
    }
    return defaultComparator;
  }

  public boolean isMissing() {
    return false;
  }

  /**
   * Stays -1 until set from a levenshtein property or through setWeight.
   */
  int weight = -1;

  public int getWeight() {
    return weight;
  }

  public void setWeight(int weight) {
    this.weight = weight;
  }

  public void updateLocale(Locale l) {
  }
}
