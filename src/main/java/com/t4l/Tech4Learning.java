/*
 * Central static helper that holds this package's message strings, the file extensions the
 * programs use, and cached filename filters built from those extensions. Each filter field stays
 * null until its getter first runs and is then reused. The combined getters call the simpler ones,
 * so asking for the image-and-movie filter builds the whole chain below it. Images, icons and
 * cursors are all loaded through getImage, which resolves names against this class and throws a
 * NullPointerException with a localized message when a resource is missing. It also finds shared
 * and per-user folders and stores a debugging flag.
 */
package com.t4l;

import com.t4l.animation.MovieUtilities;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.util.Strings;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;

import javax.swing.ImageIcon;

public class Tech4Learning {

  private static final String BUNDLE_NAME =
    "com.t4l.messages";

  /**
   * Loaded once when the class initializes; supplies the filter descriptions and the
   * missing-resource messages below.
   */
  public static final Strings strings =
    Strings.getStrings(BUNDLE_NAME);

  // Some file extensions
  public static String WEBBLENDER_FILE = "wbs";
  /**
   * These public extension fields are read when a filter is first built; because filters are
   * cached, reassigning a field later does not change a filter that already exists.
   */
  public static String WEBBLENDER_TEMPLATE = "wbx";
  public static String WEBBLENDERSHARE_FILE = "wbl";
  public static String TXT_FILE = "txt";
  public static String RTF_FILE = "rtf";
  public static String BUTTON_FILE = "button";
  public static String TWIST_FILE = "twi";
  public static String TWIST_TEMPLATE = "twx";
  public static String IMAGEBLENDER_FILE = "ibf";
  public static String IMAGEBLENDER_TEMPLATE = "ibx";
  public static String PIXIE_FILE = "pxi";
  public static String PIXIE_TEMPLATE = "pxt";
  public static String FR_FILE = "fra";
  public static String VBD_FILE = "vbd";

  // File filters
  private static FilenameFilter TWIST_FILEFILTER;
  private static FilenameFilter IB_FILEFILTER;
  private static FilenameFilter PIXIE_FILEFILTER;
  private static FilenameFilter WB_FILEFILTER;
  private static FilenameFilter FR_VBD_FILEFILTER;
  private static FilenameFilter WBSHARE_FILEFILTER;
  private static FilenameFilter BUTTON_FILEFILTER;
  private static FilenameFilter SNIPPET_FILEFILTER;
  private static FilenameFilter GRAPHIC_FILEFILTER;
  private static FilenameFilter GRAPHIC_AND_IMAGE_FILEFILTER;
  private static FilenameFilter GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER;
  private static FilenameFilter TEXT_FILEFILTER;

  public static FilenameFilter getTwistFileFilter() {
    // Built on the first call and returned as-is afterwards.
    if (TWIST_FILEFILTER == null)
      TWIST_FILEFILTER = new SuffixFileFilter(new String[] { TWIST_FILE, TWIST_TEMPLATE });
    return TWIST_FILEFILTER;
  }
  
  public static FilenameFilter getIBFileFilter() {
    if (IB_FILEFILTER == null)
      IB_FILEFILTER = new SuffixFileFilter(new String[] { IMAGEBLENDER_FILE, IMAGEBLENDER_TEMPLATE });
    return IB_FILEFILTER;
  }
  
  public static FilenameFilter getButtonFileFilter() {
    if (BUTTON_FILEFILTER == null)
      BUTTON_FILEFILTER = new SuffixFileFilter(new String[] { BUTTON_FILE });
    return BUTTON_FILEFILTER;
  }
  
  public static FilenameFilter getPixieFileFilter() {
    if (PIXIE_FILEFILTER == null)
      PIXIE_FILEFILTER = new SuffixFileFilter(new String[] { PIXIE_FILE, PIXIE_TEMPLATE });
    return PIXIE_FILEFILTER;
  }
  
  public static FilenameFilter getWBFileFilter() {
    if (WB_FILEFILTER == null)
      WB_FILEFILTER = new SuffixFileFilter(new String[] { WEBBLENDER_FILE, WEBBLENDER_TEMPLATE, WEBBLENDERSHARE_FILE });
    return WB_FILEFILTER;
  }
  
  public static FilenameFilter getFRVBDFileFilter() {
    if (FR_VBD_FILEFILTER == null)
      FR_VBD_FILEFILTER = new SuffixFileFilter(new String[] { FR_FILE, VBD_FILE });
    return FR_VBD_FILEFILTER;
  }
  
  public static FilenameFilter getWBShareFileFilter() {
    if (WBSHARE_FILEFILTER == null)
      WBSHARE_FILEFILTER = new SuffixFileFilter(new String[] { WEBBLENDER_TEMPLATE, WEBBLENDERSHARE_FILE });
    return WBSHARE_FILEFILTER;
  }
  
  public static FilenameFilter getSnippetFileFilter() {
    if (SNIPPET_FILEFILTER == null) {
      // Uses literal suffixes; "button" is the same text as BUTTON_FILE, so button files pass both
      // this filter and getButtonFileFilter.
      SNIPPET_FILEFILTER = new SuffixFileFilter(new String[] {  "button", "snippet", "snippets" });
    }
    return SNIPPET_FILEFILTER;
  }
  
  /**
   * Initialized in textual order after the extension fields, so it captures their starting values;
   * it lists the same nine suffixes that getGraphicFileFilter accepts through its four parts.
   */
  public static final String[] GRAPHIC_SUFFIXES = {
    TWIST_FILE, TWIST_TEMPLATE, IMAGEBLENDER_FILE, IMAGEBLENDER_TEMPLATE, PIXIE_FILE, PIXIE_TEMPLATE, "snippet", "snippets", "button"
  };
 
  public static FilenameFilter getGraphicFileFilter() {
    if (GRAPHIC_FILEFILTER == null)
      GRAPHIC_FILEFILTER = new CombinedFilenameFilter(
        new FilenameFilter[] {
          getTwistFileFilter(), getSnippetFileFilter(), getPixieFileFilter(), getIBFileFilter()
        },
        strings.get("Tech4Learning.SupportedImages"));
    return GRAPHIC_FILEFILTER;
  }

  public static FilenameFilter getGraphicImageFileFilter() {
    // Accepts anything the graphic filter accepts plus whatever ImageUtilities' filter accepts.
    if (GRAPHIC_AND_IMAGE_FILEFILTER == null) GRAPHIC_AND_IMAGE_FILEFILTER = new CombinedFilenameFilter(
      getGraphicFileFilter(),
      ImageUtilities.getFilenameFilter(),
      strings.get("Tech4Learning.SupportedFiles"));
    return GRAPHIC_AND_IMAGE_FILEFILTER;
  }

  public static String getSupportedFilesText() {
    return strings.get("Tech4Learning.SupportedFiles");
  }

  public static FilenameFilter getGraphicImageMovieFileFilter() {
    // Wraps the graphic-and-image filter and adds MovieUtilities' filter, under the same
    // description text.
    if (GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER == null) GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER = new CombinedFilenameFilter(
      getGraphicImageFileFilter(),
      MovieUtilities.getFilenameFilter(),
      strings.get("Tech4Learning.SupportedFiles"));
    return GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER;
  }

  public static FilenameFilter getTextFileFilter() {
    if (TEXT_FILEFILTER == null) TEXT_FILEFILTER = new SuffixFileFilter(new String[] { TXT_FILE, RTF_FILE });
    return TEXT_FILEFILTER;
  }

  private static boolean debugging;

  public static boolean isDebugging() {
    return debugging;
  }

  public static void setDebugging(boolean b) {
    debugging = b;
  }

  /**
   * On Windows the registry media folder joined with dirName is tried first, for example "<media
   * folder>" + separator + "Templates", and kept only if it exists, is readable and is a
   * directory. Otherwise MiscIO.findFile searches for dirName. Returns null when nothing is found.
   */
  public static File findSharedDirectory(String dirName) {
    File folder = null;
    if (OSTricks.usingWindows) {
      String path =
        com.t4l.util.win32.registry.Registry.getT4LMediaFolder()
        + File.separator
        + dirName;
      if (path != null) {
        File f = new File(path);
        if (f.exists() && f.canRead() && f.isDirectory()) {
          folder = f;
        }
      }
    }
    // searchedYet starts false on every call, so the fallback search passes System.out to
    // MiscIO.findFile.
    boolean searchedYet = false;
    if (folder == null) {
      if (!searchedYet) {
        folder = MiscIO.findFile(dirName, System.out, false);
        searchedYet = true;
      } else {
        folder = MiscIO.findFile(dirName, null, false);
      }
    }
    // A folder from either step is returned only if it still exists.
    if (folder != null) {
      if (folder != null && folder.exists()) {
        return folder;
      } else {
        return null;
      }
    } else {
      return null;
    }
  }
  
  /**
   * Returns the folder, under the user's preference folder, where the named program keeps its own
   * files; it is created when missing.
   */
  public static String getUserApplicationFolder(String appName) {
    File folder = new File(com.t4l.prefs.FilePreferenceHandler.getRoamingPrefFolder(), appName);
    // mkdirs returns false when the folder already exists; the absolute path is returned either
    // way.
    folder.mkdirs();
    return folder.getAbsolutePath();
  }

  public static Image frameIconImage = null;
  
  /**
   * Holds this class after the first getImage call; relative resource names resolve in the com/t4l
   * package and names with a leading slash from the classpath root.
   */
  static Class classCache;

  public static BufferedImage getImage(String resourceName) {
    if (resourceName == null)
      throw new NullPointerException(strings.get("Tech4Learning.MissingResourceError"));
    Class resourceClass = classCache;
    if (resourceClass == null) {
      try {
        // A ClassNotFoundException is rethrown as NoClassDefFoundError carrying the same message.
        resourceClass = Class.forName("com.t4l.Tech4Learning");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      classCache = resourceClass;
    }
    URL resource = resourceClass.getResource(resourceName);
    // Missing resources fail with the resource name in the message, so createCursor, getIcon and
    // getPIcon fail the same way.
    if (resource == null)
      throw new NullPointerException(strings.get("Tech4Learning.MissingResourceError") + ": \"" + resourceName + "\"");
    return com.t4l.image.ImageUtilities.getBufferedImage(resource);
  }

  public static Cursor createCursor(String resourceName, java.awt.Point p, String name) {
    BufferedImage bi = getImage(resourceName);
    if (bi == null) throw new NullPointerException(strings.get("Tech4Learning.MissingResourceError") + ": \"" + resourceName + "\"");
    Toolkit t = Toolkit.getDefaultToolkit();
    // The toolkit picks the supported cursor size nearest the image. The image is drawn unscaled
    // at the top-left of a canvas that size, so the hotspot p stays in the image's own
    // coordinates.
    Dimension d = t.getBestCursorSize(bi.getWidth(), bi.getHeight());
    BufferedImage canvas =
      ImageUtilities.checkoutImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB, true);
    Graphics2D g = canvas.createGraphics();
    g.drawImage(bi, 0, 0, null);
    g.dispose();
    Cursor cursor = t.createCustomCursor(canvas, p, name);
    return cursor;
  }
  public static ImageIcon getIcon(String resourceName) {
    BufferedImage bi = getImage(resourceName);
    return new ImageIcon(bi);
  }
  public static ImageIcon getPIcon(String macResourceName, String otherResourceName) {
    // Selects the Mac resource on a Mac and the other resource everywhere else.
    if (OSTricks.usingMac) return new ImageIcon(getImage(macResourceName));
    else return new ImageIcon(getImage(otherResourceName));
  }
}
