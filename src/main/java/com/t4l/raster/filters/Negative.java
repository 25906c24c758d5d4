/*
 * Inverts the red, green and blue channels of an image in place, leaving alpha as it was.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class Negative extends ImageFilter {

    public String getName() {
        return com.t4l.raster.filters.ImageFilterUtilities.fxNegative;
    }

    /**
     * Reads the whole raster as packed ints into one array, inverts each, and writes them back in
     * a single call.
     */
    public void filter(BufferedImage bi) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        WritableRaster raster = bi.getRaster();
        int arraySize = w * h;
        int pixel = 0, a, r, g, b;
        // Scratch array from Closet for w*h pixels, handed back to it once the pixels are written.
        int[] savePixels = Closet.getIntArray(arraySize);
        raster.getDataElements(0, 0, w, h, savePixels);
        // Invert the color channels, keep alpha as is
        for (int i = 0; i < savePixels.length; i++) {
            pixel = savePixels[i];
            // Example: 0x80102030 splits to a=0x80, r=0x10, g=0x20, b=0x30 and becomes 0x80EFDFCF.
            a = ((pixel >> 24) & 0xFF);
            r = ((pixel >> 16) & 0xFF);
            g = ((pixel >> 8) & 0xFF);
            b = ((pixel >> 0) & 0xFF);

            r = 255 - r;
            g = 255 - g;
            b = 255 - b;
            pixel = (a << 24) | (r << 16) | (g << 8) | (b << 0);
            savePixels[i] = pixel;
        }
        raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
        // Returned only after setDataElements has copied the values in, so the array is free for
        // reuse.
        Closet.putIntArray(savePixels);
    }

    /**
     * A fresh instance suffices because the filter holds no state.
     */
    public Object clone() throws CloneNotSupportedException {
        return new Negative();
    }

}
