/*
 * Checks the raster filters' per-pixel, neighbourhood and geometric rules on small ARGB images
 * made in the test, mostly by filtering one pixel and comparing its exact ARGB value. image fills
 * a new TYPE_INT_ARGB image with one colour, png writes an image to a temporary PNG and returns
 * its URL for filters that load a texture, and one filters a 1x1 image and returns its pixel. Each
 * filter changes the image passed to filter in place, which is why results are read from that same
 * image.
 */
package com.t4l.raster.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Each filter's rule, on small images made here. */
public class FiltersTest {

	static BufferedImage image(int w, int h, int argb) {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				bi.setRGB(x, y, argb);
		return bi;
	}

	/** The image as a PNG file, by its URL. */
	static URL png(BufferedImage bi) throws Exception {
		File f = File.createTempFile("texture", ".png");
		f.deleteOnExit();
		ImageIO.write(bi, "png", f);
		return f.toURI().toURL();
	}

	static int one(ImageFilter f, int argb) {
		BufferedImage bi = image(1, 1, argb);
		f.filter(bi);
		return bi.getRGB(0, 0);
	}

	@Test
	public void colorFiltersMapEachPixel() {
		// Each colour channel becomes 255 minus itself and alpha is kept: 0xc8 becomes 0x37, 0x68
		// becomes 0x97, alpha stays 0x80.
		assertEquals(0x80373797, one(new Negative(), 0x80c8c868));
		// 124 (0x7c) is the 0.299, 0.587, 0.114 weighted sum of 200, 100 and 50; alpha 0xc8 is
		// kept.
		assertEquals(0xc87c7c7c, one(new GrayScale(), 0xc8c86432));
		assertEquals(0xffa49068, one(new Sepia(), 0xffc86432));
		// Opacity 0.5 halves alpha, 0xc8 to 0x64, and leaves the colour.
		assertEquals(0x64102030, one(new Opacity(0.5f), 0xc8102030));
		// brightness 0.75 adds 127.5, contrast 0.5 leaves the spread
		assertEquals(0xffe4ffb2, one(new BrightnessContrast(0.75f, 0.5f), 0xff648c32));
		// contrast 0 makes everything mid gray
		assertEquals(0xff808080, one(new BrightnessContrast(0.5f, 0f), 0xff0a64fa));
		// A hue shift of 0.5 turns red half way round to cyan.
		assertEquals(0xff00ffff, one(new HSBAdjust(0.5f, 0, 0), 0xffff0000));
		assertEquals(0xff000000, one(new HSBAdjust(0, 0, -1), 0xff3080c0));
		// Saturation -1 turns red into mid gray 0x80.
		assertEquals(0xff808080, one(new HSLAdjust(0, -1, 0), 0xffff0000));
		// DuoTone sends black to its second colour and white to its first.
		assertEquals(0xff0000ff, one(new DuoTone(Color.white, Color.blue), 0xff000000));
		assertEquals(0xffffffff, one(new DuoTone(Color.white, Color.blue), 0xffffffff));
	}

	@Test
	public void redEyeLowersOnlyStrongRed() {
		// Strong red drops from 0xc8 to 0x28 with green and blue kept, while a skin tone whose red
		// is not far above the rest is unchanged.
		assertEquals(0xff283c28, one(new RedEyeReduction(), 0xffc83c28));
		assertEquals(0xffdcaa8c, one(new RedEyeReduction(), 0xffdcaa8c));
	}

	@Test
	public void chromakeyClearsTheKeyColorAndTakesGlobalValues() {
		Chromakey key = new Chromakey(Color.green, 0.1f);
		// A near-green pixel within 0.1 of the key becomes fully transparent; pure red is
		// untouched.
		assertEquals(0, one(key, 0xff10f010) >>> 24);
		assertEquals(0xffff0000, one(key, 0xffff0000));
		Chromakey local = new Chromakey(Color.blue, 0f);
		// After the call, local, built for blue with tolerance 0, clears the same near-green
		// pixel, so it takes the global key's values; the Sepia in the array is passed over.
		Chromakey.replaceChromaValues(new ImageFilter[] { key }, new ImageFilter[] { new Sepia(), local });
		assertEquals(0, one(local, 0xff10f010) >>> 24);
	}

	@Test
	public void neighbourhoodFilters() {
		// a lone white speck on black: the median removes it, a blur spreads it, sharpen keeps flat areas
		BufferedImage speck = image(5, 5, 0xff000000);
		speck.setRGB(2, 2, 0xffffffff);
		new RemoveNoise().filter(speck);
		assertEquals(0xff000000, speck.getRGB(2, 2));

		BufferedImage blur = image(5, 5, 0xff000000);
		blur.setRGB(2, 2, 0xffffffff);
		// Even at radius 0 the speck reaches its diagonal neighbour at the same value as the
		// centre, yet nothing reaches (4,4), two pixels away.
		new Blur(0).filter(blur);
		int c = blur.getRGB(2, 2) & 0xff;
		assertTrue(c > 0 && c < 255);
		assertEquals(c, blur.getRGB(1, 1) & 0xff);
		assertEquals(0, blur.getRGB(4, 4) & 0xff);

		BufferedImage flat = image(3, 3, 0xff808080);
		flat.setRGB(1, 1, 0xff909090);
		new Sharpen(1f).filter(flat);
		assertEquals(0xff808080, flat.getRGB(0, 0));
		// The centre is raised by four times its step from its neighbours, 0x90 + 4 * 0x10 = 0xd0,
		// while the flat corner stays 0x80.
		assertEquals(0x90 + 4 * 0x10, flat.getRGB(1, 1) & 0xff);
	}

	@Test
	public void mergeAndMultiFilter() {
		BufferedImage target = image(2, 1, 0xff0000ff);
		target.setRGB(1, 0, 0);
		// Red merged at 0.5 over blue gives about half of each, within 1, and the transparent
		// target pixel stays transparent.
		new MergeImage(image(1, 1, 0xffff0000), 0.5f).filter(target);
		int p = target.getRGB(0, 0);
		assertEquals(0x80, (p >> 16) & 0xff, 1);
		assertEquals(0x7f, p & 0xff, 1);
		assertEquals(0, target.getRGB(1, 0) >>> 24);

		// MultiFilter with no settings reports itself unused; with the second setting at 0.5 it is
		// used and turns 0xff0000ff into 0xff8080ff.
		assertFalse(new MultiFilter().isUsed());
		MultiFilter m = new MultiFilter(0, 0.5f, 0, 0, 0);
		assertTrue(m.isUsed());
		assertEquals(0xff8080ff, one(m, 0xff0000ff));
		MultiFilter copy = new MultiFilter();
		// toString and fromString carry the settings, so the copy filters the same way.
		copy.fromString(m.toString());
		assertEquals(0xff8080ff, one(copy, 0xff0000ff));
	}

	@Test
	public void geometricFilters() {
		// page curl: the lifted corner shows the background, the far corner is untouched
		BufferedImage page = image(10, 10, 0xffff0000);
		PageCurl curl = new PageCurl();
		// Corner 4 with amount 0.5 lifts the corner at (9,9), which is cleared, while (0,0) is
		// unchanged and (6,6) shows an opaque gray with equal channels.
		curl.setCorner(4);
		curl.setAmount(0.5f);
		curl.filter(page);
		assertEquals(0, page.getRGB(9, 9));
		assertEquals(0xffff0000, page.getRGB(0, 0));
		int back = page.getRGB(6, 6);
		assertEquals(0xff, back >>> 24);
		assertEquals((back >> 8) & 0xff, back & 0xff);
		assertEquals((back >> 16) & 0xff, back & 0xff);

		// Cool3D at 50 faces the viewer; turned, a column goes clear
		BufferedImage card = image(20, 10, 0xff00ff00);
		Cool3D c3 = new Cool3D();
		c3.filter(card);
		assertEquals(0xff00ff00, card.getRGB(0, 5));
		// At 100, after reset, the left column goes clear while the centre stays green.
		c3.rotationAmount = 100;
		c3.reset();
		c3.filter(card);
		assertEquals(0, card.getRGB(0, 0));
		assertEquals(0xff00ff00, card.getRGB(10, 5));
	}

	@Test
	public void diffusionAndTexture() throws Exception {
		BufferedImage gray = image(8, 8, 0xff646464);
		// Floyd-Steinberg leaves only multiples of 51, six levels from 0 to 255, yet keeps the
		// mean near the input 100 (0x64), within 8.
		new Diffusion(Diffusion.FLOYDSTEINBERG).filter(gray);
		long sum = 0;
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++) {
				int v = gray.getRGB(x, y) & 0xff;
				assertEquals(0, v % 51);
				sum += v;
			}
		assertEquals(100, sum / 64.0, 8);

		Texture t = new Texture(png(image(4, 4, 0xff808080)));
		BufferedImage bi = image(4, 4, 0xff404040);
		t.filter(bi);
		// A flat mid-gray texture leaves the image unchanged; a ramp of 0, 60, 120 and 180 at
		// angle 0 lightens (1,1) above 0x40.
		assertEquals(0xff404040, bi.getRGB(1, 1));
		BufferedImage ramp = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 4; x++)
				ramp.setRGB(x, y, 0xff000000 | (x * 60) * 0x010101);
		t.setTexture(png(ramp));
		t.setAngle(0);
		t.filter(bi);
		assertTrue((bi.getRGB(1, 1) & 0xff) > 0x40);
	}

	@Test
	public void everyMenuEffectIsBuiltByItsKeyAndFilters() throws Exception {
		String[] keys = new String[] { "fxColoredPencil", "fxCrosshatch", "fxGraphicPen", "fxMosaic", "fxOilPaint", "fxPastels",
			"fxScribble", "fxStainedGlass", "fxStipple", "fxWaterColor", "fxBevel", "fxCool3D", "fxExplode", "fxJumble",
			"fxPageCurl", "fxPinch", "fxRipple", "fxScatter", "fxSwirl", "fxAutoEnhance", "fxBrightness", "fxHSL", "fxHSB",
			"fxLevels", "fxRemoveNoise", "fxSharpen", "fxSoften", "fxBlur", "fxDuotone", "fxGrayscale", "fxLensFlare",
			"fxMotionBlur", "fxNegative", "fxRedEyeReduction", "fxSepia", "fxSolarize", "fxBlockPrint", "fxEdge", "fxEmboss",
			"fxNoise", "fxSeamless", "fxTexture", "fxThreshold", "fxMergeImage", "fxOpacity", "fxMulti", "fxChromakey" };
		// Each key must build a filter named by that key, filter a 20x20 image without throwing,
		// and clone with the same name.
		for (int i = 0; i < keys.length; i++) {
			ImageFilter f = ImageFilterUtilities.buildFilter(keys[i]);
			assertEquals(keys[i], f.getName());
			BufferedImage bi = image(20, 20, 0xff336699);
			f.filter(bi);
			assertEquals(keys[i], ((ImageFilter) f.clone()).getName());
		}
	}

	@Test
	public void menuEffectRules() {
		// Channels above the midpoint are inverted: 0xc8 becomes 0x37, while 0x37 and 0x64 stay.
		assertEquals(0xff373764, one(new Solarize(), 0xffc83764));
		// 0x80 turns white and 0x7f black, so the threshold lies between them.
		assertEquals(0xffffffff, one(new Threshold(), 0xff808080));
		assertEquals(0xff000000, one(new Threshold(), 0xff7f7f7f));
		BufferedImage bi = image(16, 8, 0xff000000);
		bi.setRGB(0, 0, 0xffffffff);
		// One white pixel in the first 8x8 block of 64 gives 255/64, truncated to 3, across that
		// block, while the next block from x 8 stays black.
		new Mosaic().filter(bi);
		assertEquals(0xff030303, bi.getRGB(7, 7));
		assertEquals(0xff000000, bi.getRGB(8, 0));
		// explode pulls the centre outward: a pixel near the edge shows what lay nearer the centre
		BufferedImage eye = image(21, 21, 0xff000000);
		eye.setRGB(10, 10, 0xffffffff);
		eye.setRGB(10, 7, 0xffff0000);
		new FishEye("fxExplode").filter(eye);
		// The centre stays white, and the red pixel three above the centre at (10,7) now shows at
		// (10,4), six above it.
		assertEquals(0xffffffff, eye.getRGB(10, 10));
		assertEquals(0xffff0000, eye.getRGB(10, 4));
		BufferedImage edge = image(3, 3, 0xff000000);
		edge.setRGB(0, 0, 0xffffffff);
		edge.setRGB(1, 0, 0xffffffff);
		edge.setRGB(2, 0, 0xffffffff);
		// (1,1), just below a white row, comes out white.
		new Edge().filter(edge);
		assertEquals(0xffffffff, edge.getRGB(1, 1));
	}

	@Test
	public void coolEdgeCutsThePictureToTheFirstShippedEdge() {
		// the "Cool Edges" folder at the repository's root, found as the program finds it
		BufferedImage bi = image(100, 100, 0xffff0000);
		// The centre keeps its red, while the corner pixel at (1,1) becomes fully transparent.
		new CoolEdge().filter(bi);
		assertEquals(0xffff0000, bi.getRGB(50, 50));
		assertEquals(0, bi.getRGB(1, 1) >>> 24);
	}
}
