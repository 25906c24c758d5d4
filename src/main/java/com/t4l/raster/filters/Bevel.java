package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * A raised edge: a band a tenth of the shorter side wide along the top and left is lightened, along the bottom and right darkened, by up to 50% at the very edge.
 */
public class Bevel extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxBevel;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		// The band is at least 1 pixel, so tiny images do not divide by zero. A 200x100 image gets
		// 10.
		float band = Math.max(1, Math.min(w, h) / 10f);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// light is 1 at the top or left edge and falls to 0 one band in. dark does the
				// same from the bottom and right.
				float light = Math.max(0, 1 - Math.min(x, y) / band);
				float dark = Math.max(0, 1 - Math.min(w - 1 - x, h - 1 - y) / band);
				// Where both apply, the stronger wins. f stays in -0.5..0.5.
				float f = (light > dark ? light : -dark) * 0.5f;
				int c = p[y * w + x];
				// Alpha is kept as it was.
				int v = c & 0xff000000;
				for (int shift = 0; shift <= 16; shift += 8) {
					int ch = (c >> shift) & 0xff;
					// Positive f moves toward white, negative toward black: a channel of 100 with
					// f 0.5 gives 178.
					ch = f > 0 ? Math.round(ch + (255 - ch) * f) : Math.round(ch * (1 + f));
					v |= PixelUtils.clamp(ch, 0, 255) << shift;
				}
				p[y * w + x] = v;
			}
		}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Bevel();
	}
}
