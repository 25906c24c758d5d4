/*
 * Wraps a Printable and, when the target Graphics looks like a Mac print context, routes drawing
 * through Mac-specific Graphics2D wrappers; otherwise print calls pass straight through. In
 * rasterize mode a page is first drawn into a peek graphics, cached per page and format, and then
 * drawn again into a rasterizing graphics given that peek. In the other mode, images kept in
 * resources are flushed once the same page is printed twice in a row.
 */
package com.t4l.mac;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Enumeration;
import java.util.Hashtable;

public class MacProxyPrintable implements Printable {
  Printable proxy;
  Hashtable resources = new Hashtable();

  public static final float javaVersion = getJavaVersion();

  /**
   * Keeps the text up to the second dot, so "1.4.2" parses as 1.4 while "1.5" stays whole; text
   * that still fails to parse gives -1.
   */
  public static float getJavaVersion() {
    String s = System.getProperty("java.version");

    int dot = s.indexOf(".");
    if (s.indexOf(".", dot + 1) != -1) {
      s = s.substring(0, s.indexOf(".", dot + 1));
    }

    try {
      float version = Float.parseFloat(s);
      return version;
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /**
   * Unwraps nested MacGraphics2D proxies first, then treats the innermost Graphics as printing
   * when its class name contains "apple" or "print" in any case.
   */
  public static boolean isMacPrinting(Graphics g) {

    if (!MacGraphics2D.usingMac) {
      return false;
    }

    // extract the "deepest" graphics object
    while (g instanceof MacGraphics2D) {
      g = ((MacGraphics2D)g).proxy;
    }

    String s = g.getClass().getName();

    // if the class name mentions "print" or "apple", then we're printing
    if (s.toLowerCase().indexOf("apple") == -1 &&
    s.toLowerCase().indexOf("print") == -1) {
      return false;
    }

    return true;
  }

  /**
   * Wrapping another MacProxyPrintable takes over its inner Printable and shares its resources
   * table, so wrappers do not stack.
   */
  public MacProxyPrintable(Printable p) {
    if (p instanceof MacProxyPrintable) {
      MacProxyPrintable mpp = (MacProxyPrintable)p;
      this.resources = mpp.resources;
      this.proxy = mpp.proxy;
    } else {
      proxy = p;
    }
  }

  Hashtable peekTable = new Hashtable();

  /**
   * Key for peekTable; hashCode uses only the page number, which agrees with equals because equal
   * keys have equal page numbers.
   */
  class PeekKey {
    PageFormat f;
    int pageNumber;

    public PeekKey(PageFormat f, int pageNumber) {
      this.f = f;
      this.pageNumber = pageNumber;
    }

    public boolean equals(Object obj) {
      if (!(obj instanceof PeekKey)) {
        return false;
      }

      PeekKey p = (PeekKey)obj;

      if (p.pageNumber != pageNumber) {
        return false;
      }

      if (!p.f.equals(f)) {
        return false;
      }

      return true;
    }

    public int hashCode() {
      return pageNumber;
    }
  }

  /**
   * Releases the images held by every cached peek when this object is finalized.
   */
  protected void finalize() {
    Enumeration e = peekTable.keys();
    while (e.hasMoreElements()) {
      Object key = e.nextElement();
      MacPeekGraphics2D p = (MacPeekGraphics2D)peekTable.get(key);
      p.releaseImages();
    }
  }

  public static boolean rasterize = true;

  int lastPagePrinted = -1;
  public int print(Graphics g, PageFormat f, int page) throws PrinterException {

    int i;

    if (isMacPrinting(g)) {
      if (rasterize) {
        Object key = new PeekKey(f, page);

        MacPeekGraphics2D peek = (MacPeekGraphics2D)peekTable.get(key);
        // The peek is kept only when the wrapped Printable reports the page as existing; otherwise
        // it is used for this call and a new one is drawn next time.
        if (peek == null) {
          peek = new MacPeekGraphics2D();
          int peekResult = proxy.print(peek, f, page);
          peek.dispose();

          if (peekResult == Printable.PAGE_EXISTS) {
            // save the resulting page
            peekTable.put(key, peek);
          }
        }

        MacRasterizeGraphics2D g2 = new MacRasterizeGraphics2D((Graphics2D)g, peek);
        i = proxy.print(g2, f, page);
        g2.finish();
        g2.dispose();
      } else {
        MacPrintGraphics2D g2 = new MacPrintGraphics2D((Graphics2D)g, this);
        i = proxy.print(g2, f, page);

        // Printable.print may be called more than once for the same page, so resources are flushed
        // and removed only on a repeat call for the page just printed.
        if (lastPagePrinted == page) { // only clear once the same page is printed again
          Enumeration e = resources.keys();

          while (e.hasMoreElements()) {
            Object key = e.nextElement();
            BufferedImage bi = (BufferedImage)resources.get(key);
            bi.flush();

            resources.remove(key);
          }
        }
      }
    } else {
      i = proxy.print(g, f, page);
    }
    // Updated on every path, including when Mac printing is not detected.
    lastPagePrinted = page;
    return i;
  }
}
