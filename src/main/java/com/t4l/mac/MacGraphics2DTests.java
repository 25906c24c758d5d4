/*
 * Benchmarks each drawing test in a normal and an optimized mode and checks that the two modes
 * draw the same pixels. For every test, main warms up both modes, times 100 runs of each into two
 * 1000x1000 ARGB images, prints the median milliseconds of each and their ratio as a percentage,
 * then compares the two images pixel by pixel. Before each batch the test's r gets setSeed(0), so
 * both modes start from the same seed.
 */
package com.t4l.mac;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

public class MacGraphics2DTests {

  static final int LOOP_COUNT = 10;

  /**
   * Gives every pixel a random 32-bit value, row by row; the double is cast to long and then to
   * int to keep the low 32 bits, so alpha varies too.
   */
  protected static BufferedImage createImage(int w, int h) {
    BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

    int[] row = new int[bi.getWidth()];

    for (int y=0; y<bi.getHeight(); y++) {
      for (int x=0; x<row.length; x++) {
        row[x] = (int)(long)(Math.random() * 0xffffffffL);
      }

      bi.getRaster().setDataElements(0, y, bi.getWidth(), 1, row);
    }

    return bi;
  }

  public static void main(String[] args) {
    System.out.println("Beginning tests on:\n"+
                       "	OS = "+System.getProperty("os.name")+" ("+System.getProperty("os.version") + ", "+System.getProperty("os.arch")+")\n"+
                       "	Java Version = "+System.getProperty("java.version")+"\n");

    Test[] run = new Test[] {new RunTest1(), new RunTest2(), new RunTest3(), new RunTest4()};

    BufferedImage bi1 = new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_ARGB);
    BufferedImage bi2 = new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_ARGB);


    // Reused by both timed batches; with 100 entries the median is the value at index 50.
    long[] times = new long[100];

    // Width of the name column: the longer of the header and the longest test name.
    int wordLength = "TEST NAME".length();
    for (int i=0; i<run.length; i++) {
      wordLength = Math.max(wordLength, run[i].toString().length());
    }

    System.out.println(pad("TEST NAME", wordLength)+"\t"+"NORMAL (ms)\tOPTIMIZED (ms)\t%");

    for (int i=0; i<run.length; i++) {

      Graphics2D g1 = bi1.createGraphics();
      Graphics2D g2 = bi2.createGraphics();

      // warmup before metrics
      try {
        // Each mode runs once untimed before measuring; exceptions here are ignored.
        run[i].r.setSeed(0);
        run[i].run(g1, false);
        run[i].r.setSeed(0);
        run[i].run(g2, true);
      } catch (Exception e) {
        // ignore - failures are reported by the timed runs below
      }



      {
        boolean printedYet = false;

        run[i].r.setSeed(0);

        for (int j=0; j<times.length; j++) {
          try {
            long t = System.currentTimeMillis();
            run[i].run(g1, false);
            t = System.currentTimeMillis() - t;

            times[j] = t;
          } catch (Exception e) {
            if (!printedYet) {
              printedYet = true;
              e.printStackTrace();
            }
            // A failed run is recorded as Long.MAX_VALUE, so after sorting failures sit at the end
            // and change the median only when 50 or more runs fail.
            times[j] = Long.MAX_VALUE;
          }
        }

        // After sorting, times[50] is the upper of the two middle values.
        Arrays.sort(times);

        if (true) {
          long median = times[times.length / 2];

          double avg = 0;
          for (int k=0; k<times.length; k++) {
            avg += times[k];
          }
          avg /= times.length;

          double sqdiffsum = 0;
          for (int k=0; k<times.length; k++) {
            sqdiffsum += (times[k] - avg) * (times[k] - avg);
          }
          double standardDeviation = Math.sqrt(sqdiffsum / (times.length - 1));
        }
      }

      long median1 = 0;

      {
        long median = times[times.length / 2];
        median1 = median;
      }

      {

        run[i].r.setSeed(0);

        // Unlike the normal batch, exceptions from the optimized runs are not caught and end main.
        for (int j=0; j<times.length; j++) {
          long t = System.currentTimeMillis();
          run[i].run(g2, true);
          t = System.currentTimeMillis() - t;

          times[j] = t;
        }

        Arrays.sort(times);

        if (true) {
          long median = times[times.length / 2];

          double avg = 0;
          for (int k=0; k<times.length; k++) {
            avg += times[k];
          }
          avg /= times.length;

          double sqdiffsum = 0;
          for (int k=0; k<times.length; k++) {
            sqdiffsum += (times[k] - avg) * (times[k] - avg);
          }
          double standardDeviation = Math.sqrt(sqdiffsum / (times.length - 1));
        }
      }


      long median2 = 0;

      {
        long median = times[times.length / 2];
        median2 = median;
      }

      // Optimized median as a percentage of the normal one; 40 ms against 50 ms gives 80.0, and
      // values below 100 mean the optimized mode was faster.
      float ratio = (float)median2 / median1;
      ratio *= 100.0f;

      System.out.println(pad(run[i].toString(), wordLength)+"\t"+pad(median1+"", 11)+"\t"+pad(median2+"", 14)+"\t"+format(ratio));

      g1.dispose();
      g2.dispose();

      // check for errors
      compare(bi1, bi2);
    }

    System.exit(0);
  }

  /**
   * Appends spaces until the length reaches l; longer strings come back unchanged.
   */
  private static String pad(String s, int l) {
    while (s.length() < l) {
      s += " ";
    }

    return s;
  }

  /**
   * Scans rows top to bottom, prints only the first differing pixel with each channel shown for
   * image1 then image2, and returns.
   */
  private static void compare(BufferedImage image1, BufferedImage image2) {
    int[] d1 = new int[image1.getWidth()];
    int[] d2 = new int[image2.getWidth()];

    for (int y=0; y<image1.getHeight(); y++) {
      image1.getRaster().getDataElements(0, y, image1.getWidth(), 1, d1);
      image2.getRaster().getDataElements(0, y, image1.getWidth(), 1, d2);

      for (int i=0; i<d1.length; i++) {
        if (d1[i] != d2[i]) {
          System.err.println("	ERROR: MacGraphics2D did not produce identical results at ("+i+", "+y+")");
          // Shifts read an ARGB int: red is bits 16-23, green 8-15, blue 0-7 and alpha 24-31.
          System.err.println("		r = "+((d1[i] >> 16) & 0xff)+", "+((d2[i] >> 16) & 0xff));
          System.err.println("		g = "+((d1[i] >> 8) & 0xff)+", "+((d2[i] >> 8) & 0xff));
          System.err.println("		b = "+((d1[i] >> 0) & 0xff)+", "+((d2[i] >> 0) & 0xff));
          System.err.println("		a = "+((d1[i] >> 24) & 0xff)+", "+((d2[i] >> 24) & 0xff));

          return;
        }
      }
    }

  }

  /**
   * Truncates to two decimals without rounding; 80.456 becomes 8045 hundredths and prints as
   * 80.45.
   */
  private static String format(double d) {
    int i = (int)(d * 100.0);
    d = (double)i / 100.0;
    return Double.toString(d);
  }
}
