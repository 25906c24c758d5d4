/*
 * Two standalone helpers: one reads a file's icon as TIFF bytes through native code and decodes
 * them with an image toolkit chosen on first use, the other runs the df command to get a path's
 * free space.
 */
package com.t4l.mac;

import com.t4l.Closet;
import com.t4l.image.ImageToolkit;
import com.t4l.image.QTImageToolkit;
import com.t4l.image.TiffImageToolkit;
import com.t4l.mac.jni.MacIO;
import com.t4l.qt.QTMiddleMan;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class MacMiscIO {

  private static ImageToolkit tk;
  /**
   * Borrows a 128000-byte buffer from Closet, lets MacIO.getIcon fill it and report the byte
   * count, and decodes that many bytes as TIFF; any exception is printed and null returned, and
   * the buffer goes back in finally.
   */
  public static BufferedImage getFileIconImage(File file) {
    BufferedImage image = null;

    byte[] array = Closet.getByteArray(128000);
    try {
      int length = MacIO.getIcon(file.getAbsolutePath(), array);

      // Chosen once and reused: QTImageToolkit when QTMiddleMan.isQTJavaWorking() is true,
      // otherwise TiffImageToolkit.
      if (tk == null) {
        if (QTMiddleMan.isQTJavaWorking()) {
          tk = new QTImageToolkit();
        } else {
          tk = new TiffImageToolkit();
        }
      }

      image = (BufferedImage)tk.createImage(array, 0, length, "tiff");
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      Closet.putByteArray(array);
    }

    return image;
  }

  /**
   * Returns the number of 1K blocks of free space on a currently-mounted
   * physical device with the provided pathname, or -1 if it can't be read.
   */
  public static long getDiskFreeSpace(String path) {
    long available = -1;

    Process process = null;

    try {
      // -k value gives the # of 1K blocks
      process = Runtime.getRuntime().exec(new String[] {"df", "-k", path});

      if (process.waitFor() != 0) {
        throw new IOException(new BufferedReader(new InputStreamReader(process.getErrorStream())).readLine());
      }

      BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()));

      // The first line of df output is the column header.
      lines.readLine();

      // Treating '%' as a delimiter lets the capacity column parse as a plain integer; the first
      // token is the device name. A line "/dev/disk1 1000 400 600 40%" gives available 600.
      StringTokenizer tokens = new StringTokenizer(lines.readLine(), " \t\n\r\f%");
      tokens.nextToken();

      // a long device name can push the numbers onto the next line
      if (!tokens.hasMoreTokens()) {
        tokens = new StringTokenizer(lines.readLine(), " \t\n\r\f%");
      }

      long space = Long.parseLong(tokens.nextToken());
      long usedSpace = Long.parseLong(tokens.nextToken());
      available = Long.parseLong(tokens.nextToken());
      int capacity = Integer.parseInt(tokens.nextToken());
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The df process is destroyed on every path, and -1 is returned when any step throws.
      if (process != null) {
        process.destroy();
      }
    }

    return available;
  }

  public static void main(String[] args) {
    long freeSpace = getDiskFreeSpace("/");

    System.err.println(freeSpace);
  }
}
