package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Stretches the contrast: the darkest gray of the (not clear) pixels becomes 0 and the lightest 255, every channel scaled alike; alpha is kept.
 */
public class AutoEnhance extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxAutoEnhance;
	}

	public void filter(BufferedImage bi) {
		int[] p = PixelUtils.getPixels(bi);
		int min = 255, max = 0;
		for (int i = 0; i < p.length; i++) {
			// Fully clear pixels are skipped so their color cannot widen the range.
			if ((p[i] >>> 24) == 0)
				continue;
			int l = PixelUtils.luminance(p[i]);
			min = Math.min(min, l);
			max = Math.max(max, l);
		}
		// max > min avoids division by zero. A flat or fully clear image, where min stays 255 and
		// max 0, is left as it is.
		if (max > min)
			stretch(bi, p, min, max);
	}

	/** Spreads channel values from min..max over 0..255 (clamped) and puts the pixels p into bi. */
	static void stretch(BufferedImage bi, int[] p, int min, int max) {
		for (int i = 0; i < p.length; i++) {
			int c = p[i];
			// Each channel is scaled by the gray range: with min 50 and max 200, a channel value
			// of 125 becomes 75 * 255 / 150 = 127.
			p[i] = PixelUtils.argb(c >>> 24, (((c >> 16) & 0xff) - min) * 255 / (max - min), (((c >> 8) & 0xff) - min) * 255 / (max - min),
				((c & 0xff) - min) * 255 / (max - min));
		}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new AutoEnhance();
	}
}
