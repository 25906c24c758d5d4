package com.t4l.image;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * A Gaussian blur of ARGB images, done in two passes (rows, then columns). The blur spreads a
 * pixel by up to kernelSize pixels on every side.
 */
public class GaussianBlur {

	static Hashtable instances = new Hashtable();

	/** One shared blur per radius. */
	public static synchronized GaussianBlur getInstance(float radius) {
		// Keyed by the exact float, so radii that differ only slightly each build and keep their
		// own blur.
		Float key = new Float(radius);
		GaussianBlur b = (GaussianBlur) instances.get(key);
		if (b == null) {
			b = new GaussianBlur(radius);
			instances.put(key, b);
		}
		return b;
	}

	/** How far, in pixels, the blur reaches on each side of a pixel. */
	public final int kernelSize;
	final float[] kernel;

	/** The radius is the standard deviation, in pixels; the kernel reaches twice that. */
	GaussianBlur(float radius) {
		// A radius near zero would divide by zero in the exponent below; 0.1 gives a kernelSize of
		// 1.
		if (radius < 0.1f)
			radius = 0.1f;
		// Example: radius 1.5 gives kernelSize 3 and a kernel of 7 weights.
		kernelSize = (int) Math.ceil(radius * 2);
		kernel = new float[kernelSize * 2 + 1];
		float sum = 0;
		for (int i = -kernelSize; i <= kernelSize; i++) {
			float v = (float) Math.exp(-(i * i) / (2.0 * radius * radius));
			kernel[i + kernelSize] = v;
			sum += v;
		}
		// The weights sum to 1, so a flat area keeps its value.
		for (int i = 0; i < kernel.length; i++)
			kernel[i] /= sum;
	}

	/**
	 * Writes the blurred src into dst (same size). Colors are weighted by their alpha, so clear
	 * pixels do not darken the edges.
	 */
	public void filter(BufferedImage src, BufferedImage dst) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] in = src.getRGB(0, 0, w, h, null, 0, w);
		float[] a = new float[w * h], r = new float[w * h], g = new float[w * h], b = new float[w * h];
		for (int i = 0; i < in.length; i++) {
			// The unsigned shift keeps alpha in 0..255 instead of going negative for opaque
			// pixels.
			float alpha = (in[i] >>> 24);
			a[i] = alpha;
			r[i] = ((in[i] >> 16) & 0xff) * alpha;
			g[i] = ((in[i] >> 8) & 0xff) * alpha;
			b[i] = (in[i] & 0xff) * alpha;
		}
		float[][] channels = new float[][] { a, r, g, b };
		float[] tmp = new float[w * h];
		for (int c = 0; c < 4; c++) {
			// Rows go into tmp, then columns go back into the channel, so each channel ends
			// blurred in place; tmp serves all four.
			pass(channels[c], tmp, w, h, 1, w);
			pass(tmp, channels[c], h, w, w, 1);
		}
		int[] out = new int[w * h];
		for (int i = 0; i < out.length; i++) {
			int alpha = Math.round(a[i]);
			// Alpha that rounds to 0 gives a fully clear pixel, which also keeps the divisions
			// below off zero.
			if (alpha <= 0) {
				out[i] = 0;
				continue;
			}
			if (alpha > 255)
				alpha = 255;
			// Dividing by the blurred alpha undoes the weighting by alpha made on reading.
			int red = Math.min(255, Math.round(r[i] / a[i]));
			int green = Math.min(255, Math.round(g[i] / a[i]));
			int blue = Math.min(255, Math.round(b[i] / a[i]));
			out[i] = (alpha << 24) | (red << 16) | (green << 8) | blue;
		}
		dst.setRGB(0, 0, w, h, out, 0, w);
	}

	/** Convolves lines of length len (step apart within a line, lineStep between lines). */
	void pass(float[] src, float[] dst, int len, int lines, int step, int lineStep) {
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			for (int i = 0; i < len; i++) {
				float sum = 0;
				for (int k = -kernelSize; k <= kernelSize; k++) {
					int j = i + k;
					// Taps past either end are skipped and the rest are not rescaled, so weights
					// near an edge add up to less than 1.
					if (j >= 0 && j < len)
						sum += src[base + j * step] * kernel[k + kernelSize];
				}
				dst[base + i * step] = sum;
			}
		}
	}
}
