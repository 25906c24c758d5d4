package com.t4l.ib.painttools;

import com.t4l.Tech4Learning;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.io.Tablet;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.Blur;
import com.t4l.raster.filters.GrayScale;
import com.t4l.raster.filters.HSBAdjust;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.PixelUtils;
import com.t4l.raster.filters.RedEyeReduction;
import com.t4l.raster.filters.RemoveNoise;
import com.t4l.raster.filters.Sepia;
import com.t4l.raster.filters.Sharpen;
import com.t4l.raster.paint.AbstractBrush;
import com.t4l.raster.paint.Brushes;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.ImageIcon;

/**
 * Effects brush: for each dab along a stroke it copies the area under the brush from a snapshot of
 * the image, runs the chosen filter on that copy, masks it to the brush shape, and draws it back.
 */
public class Effects_org extends Brush {
	/**
	 * Preference keys read in initPainter for the effect type, brush size and softness.
	 */
	static public String effects_type = "effects_type";
	static public String effects_size = "effects_size";
	static public String effects_softness = "effects_softness";

	/**
	 * Effect type codes; these values are stored under effects_type and select the filter built in
	 * initPainter.
	 */
	public static final int TYPE_LIGHTEN = 0;
	public static final int TYPE_DARKEN = 1;
	public static final int TYPE_BLUR = 2;
	public static final int TYPE_SHARPEN = 3;
	public static final int TYPE_DESATURATE = 4;
	public static final int TYPE_SATURATE = 5;
	public static final int TYPE_REDEYE = 6;
	public static final int TYPE_REMOVENOISE = 7;
	public static final int TYPE_GRAYSCALE = 8;
	public static final int TYPE_SEPIA = 9;
	public float PRESSURE = 1.0f;
	public float LIGHTEN_AMOUNT = 0.05f;
	public float DARKEN_AMOUNT = -0.05f;
	public float SATURATE_AMOUNT = 0.15f;
	public float DESATURATE_AMOUNT = -0.15f;
	public float SHARPEN_AMOUNT = 1.0f;

	/**
	 * Snapshot of the target image taken in initPainter. Dabs read from here rather than from the
	 * live canvas, so repeated dabs over the same spot filter the original pixels again instead of
	 * compounding the effect.
	 */
	BufferedImage clone;
	/**
	 * Brush-sized work image that holds one dab's pixels while they are filtered and masked.
	 */
	BufferedImage clone_scratch;

	ImageFilter filter;

	BufferedImage mask;
	int filterType = TYPE_GRAYSCALE;

	float strokeWidth = 20f;
	float currentPressure = 1;
	float currentSoftness = 0;

	public Effects_org(ApplicationFrame frame) {
		super(frame, BRUSH_MODE);
	}

	/**
	 * Returns the snapshot to the ImageUtilities pool. The scratch image is not returned because
	 * it was created, not checked out.
	 */
	protected void finalize() {
		if (clone != null) {
			clone.flush();
			ImageUtilities.checkinImage(clone);
			clone = null;
		}

	}

	/**
	 * -999999 marks "no dab drawn yet"; putFigure replaces it with the stroke start on first use.
	 */
	double distance = 0;
	double drawnx = -999999;
	double drawny = -999999;

	protected void putFigure_texture(double x1, double y1, double x2, double y2, boolean forceDraw,
			AffineTransform transform) {

		putFigure(x1, y1, x2, y2, forceDraw, transform);

	}

	long filterTime = 0;
	long filterCycle = 0;

	long timer_scratch = 0;
	long timer_filter = 0;
	long timer_mask = 0;
	long timer_draw = 0;
	int timer_counter = 0;

	/**
	 * Clears the per-stroke timing totals so the averages printed on release cover only this
	 * stroke.
	 */
	public void mousePressed(MouseEvent e) {

		super.mousePressed(e);
		timer_counter = 0;
		timer_scratch = 0;
		timer_filter = 0;
		timer_mask = 0;
		timer_draw = 0;
	}
	public void mouseReleased(MouseEvent e) {
		super.mouseReleased(e);
		// Rebuilds both work images as managed images once the stroke ends.
		clone_scratch = ImageUtilities.createManagedImage(clone_scratch);
		clone = ImageUtilities.createManagedImage(clone);
		if (Tech4Learning.isDebugging() == false) {
			return;
		}
		// Guards the divisions below when no dab was drawn during the stroke.
		if (timer_counter <= 0) {
			return;
		}
		System.out.println("Draw Scratch (ms): " + (timer_scratch / timer_counter));
		System.out.println("Fitler (ms): " + (timer_filter / timer_counter));
		System.out.println("Mask (ms): " + (timer_mask / timer_counter));
		System.out.println("Draw Final (ms): " + (timer_draw / timer_counter));
	}
	/**
	 * Draws dabs from (x1,y1) to (x2,y2) in image coordinates. Unless forceDraw is set, nothing is
	 * drawn until the pointer has moved more than one step from the last drawn point.
	 */
	protected void putFigure(double x1, double y1, double x2, double y2, boolean forceDraw,
			AffineTransform transform) {

		VisualCanvasPanel vcp = getVCP();
		if (vcp == null)
			return;
		// getCurrentBrush assigns abrush, which calculateSpacing needs on the next line.
		if (abrush == null)
			getCurrentBrush();
		double spacing = abrush.calculateSpacing();
		BufferedImage bimage = getCurrentBrush();
		// Work on a managed copy of the brush image.
		bimage = ImageUtilities.createManagedImage(bimage);

		float pressure = Tablet.getTabletPressure();

		// A negative pressure means no tablet reading, so the composite is left unchanged. Light
		// pressure is halved; for example, 0.6 gives 0.3 alpha, while 0.95 and above is used as
		// is.
		if (pressure >= 0) {
			if (pressure < 0.95) {
				pressure = (pressure * 0.5f);
			}
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, pressure));
		}

		double dx = x2 - x1;
		double dy = y2 - y1;
		double distance = Math.sqrt((dx * dx) + (dy * dy));

		// Check for divide by 0 problem
		if (distance == 0)
			distance = 1;

		// Unit direction vector, so i * slope is a distance of i pixels along the segment.
		double slopex = dx / distance;
		double slopey = dy / distance;

		/* Get the brush dimensions */
		int brushWidth = bimage.getWidth();
		int brushHeight = bimage.getHeight();

		/* Now calculate the CENTER X and CENTER Y of the brush */
		double brushWidthRadius = brushWidth * 0.5f;
		double brushHeightRadius = brushHeight * 0.5f;

		/*
		 * Set the step size to the width of the brush * the spacing to
		 * guarantee that the brush doesn't have holes when spacing is less than
		 * 100%
		 */
		if (spacing <= 0) {
			// A non-positive spacing would make the step zero and the loop below would never end.
			// With 0.025, a 100-pixel brush steps 2.5 pixels.
			spacing = 0.025;
		}
		double stepSize = brushWidth * spacing;
		boolean drawfirst = true;

		// Check to see if we have gone enough distance to draw
		boolean draw = forceDraw;
		if (forceDraw == false) {
			if (drawnx == -999999)
				drawnx = x1;
			if (drawny == -999999)
				drawny = y1;
			double ddx = x2 - drawnx;
			double ddy = y2 - drawny;
			double ddistance = Math.sqrt((ddx * ddx) + (ddy * ddy));
			// Only a move longer than one step triggers drawing. The anchor then jumps to the new
			// end point, so short moves add up until they pass the step.
			if (ddistance > stepSize) {
				draw = true;
				drawnx = x2;
				drawny = y2;
			}
		}

		if (draw == true) {

			// Step along the segment, filtering the image under each brush dab
			for (double i = 0; i <= distance; i += stepSize) {
				long start = System.currentTimeMillis();
				if (drawfirst == false) {
					drawfirst = true;

				} else {

					// Coordinates for the destination fill rectangle (x1, y1, x2, y2)
					int dx1 = (int) (x1 + (i * slopex)-brushWidthRadius);
					int dy1 = (int)(y1 + (i * slopey)-brushHeightRadius); 
					brushWidth = bimage.getWidth();
					brushHeight = bimage.getHeight();
					int dx2 = dx1+brushWidth;
					int dy2 = dy1+brushHeight;

					int sx = 0;
					int sy = 0;

					// Clips the dab rectangle to the image bounds; sx and sy offset the source so
					// the visible part stays aligned.
					if (dx2 > bi.getWidth()) {
						dx2 = bi.getWidth();
						brushWidth = dx2 - dx1;
					}
					if (dx1 < 0) {
						dx1 = 0;
						sx = brushWidth - dx2;
					}
					if (dy2 > bi.getHeight()) {
						dy2 = bi.getHeight();
						brushHeight = dy2 - dy1;
					}
					if (dy1 < 0) {
						dy1 = 0;
						sy = brushHeight - dy2;
					}

					timer_counter++;

					long s = System.currentTimeMillis();
					// The scratch image is cleared first so pixels from the previous dab don't
					// survive where this dab is clipped.
					Graphics2D g = clone_scratch.createGraphics();
					g.setComposite(AlphaComposite.Clear);
					g.fillRect(0, 0, brushWidth, brushHeight);
					g.setComposite(AlphaComposite.SrcOver);
					g.drawImage(clone, sx, sy, brushWidth, brushHeight, dx1, dy1, dx2, dy2, null);

					g.dispose();
					timer_scratch += (System.currentTimeMillis() - s);

					// Filter scratch image
					s = System.currentTimeMillis();
					filter.filter(clone_scratch);
					timer_filter += (System.currentTimeMillis() - s);

					// Mask scratch image
					s = System.currentTimeMillis();
					g = clone_scratch.createGraphics();
					// DstIn keeps the filtered pixels only where the brush image is opaque, scaled
					// by its alpha, giving the soft brush edge.
					g.setComposite(AlphaComposite.DstIn);
					g.drawImage(bimage, 0, 0, null);
					g.dispose();
					timer_mask += (System.currentTimeMillis() - s);

					// Now draw the filtered scratch image
					s = System.currentTimeMillis();
					// Draws onto g2, the canvas graphics whose composite was set from the tablet
					// pressure above.
					g2.drawImage(clone_scratch, dx1, dy1, dx2, dy2, sx, sy, brushWidth, brushHeight, null);
					timer_draw += (System.currentTimeMillis() - s);

				}
				if (Tech4Learning.isDebugging()) {
					filterTime += (System.currentTimeMillis() - start);
					filterCycle++;
					// In debug mode, prints the mean time over every 10 loop passes.
					if (filterCycle == 10) {
						System.out.println("Painting " + filter.getLocalizedName() + " Average(ms): "
								+ (filterTime / 10.0f));
						filterCycle = 0;
						filterTime = 0;
					}
				}
			}
		}
		
		
		// Screen-space segment for the on-screen stroke preview. Note that p1 and p2 are the end
		// and start points respectively.
		Point2D p2 = vcp.transformToScreen(new Point2D.Double(x1, y1));
		Point2D p1 = vcp.transformToScreen(new Point2D.Double(x2, y2));
		paintSegment((int) (p1.getX()), (int) (p1.getY()), (int) (p2.getX()), (int) (p2.getY()));
	}


	protected void paintSegment(int x1, int y1, int x2, int y2) {
		super.paintSegment(strokeWidth, x1, y1, x2, y2);
	}

	BufferedImage brushImage = null;

	Paint currentBrushColor = null;

	AbstractBrush abrush = null;

	private static final String UNKNOWN = "Unknown Effect Type";
	private static final String LIGHTEN = "Lighten";
	private static final String DARKEN = "Darken";
	private static final String BLUR = "Blur";
	private static final String SHARPEN = "Sharpen";
	private static final String SATURATE = "Saturate";
	private static final String DESATURATE = "Desaturate";
	private static final String REDEYE = "Red Eye Reduction";
	private static final String REMOVENOISE = "Remove Noise";
	private static final String GRAYSCALE = "Grayscale";
	private static final String SEPIA = "Sepia";

	/**
	 * Rebuilds the brush image when none exists or when needToRebuildBrush is set; otherwise it
	 * returns the cached image. The brush is always DEFAULT_BRUSH, drawn black at strokeWidth
	 * square, and the image is used as an alpha mask.
	 */
	private BufferedImage getCurrentBrush() {
		// Check to see if the current brush is what we want
		if (abrush == null || needToRebuildBrush == true) {
			Hashtable brushes = Brushes.getBrushes();
			currentBrush = Brushes.DEFAULT_BRUSH;
			abrush = (AbstractBrush) brushes.get(currentBrush);

			// Brush is NOT built so create it.
			brushImage = ImageUtilities.checkoutImage((int) strokeWidth, (int) strokeWidth,
					BufferedImage.TYPE_INT_ARGB);
			if (abrush.hasSoftness()) {
				abrush.setSoftness(currentSoftness);
			}
			abrush.set3D(false);
			abrush.getImage(brushImage, Color.black);
			setAltCursorShape(getBrushShape());
			needToRebuildBrush = false;
		}

		return brushImage;
	}

	/**
	 * Scales the brush outline so its longer side equals strokeWidth. For example, a 10x5 outline
	 * with strokeWidth 20 becomes 20x10.
	 */
	public Shape getBrushShape() {
		// Resize the shared shape object to the current pen size
		Shape outline = abrush.getOutline();
		Rectangle2D bounds = outline.getBounds2D();
		double ratio = strokeWidth / Math.max(bounds.getWidth(), bounds.getHeight());
		double nw = bounds.getWidth() * ratio;
		double nh = bounds.getHeight() * ratio;
		Rectangle2D newBounds = new Rectangle2D.Double(0, 0, nw, nh);
		AffineTransform transform = AffineTransformUtils.createTransform(bounds, newBounds);
		return abrush.getOutline(transform);
	}

	/**
	 * Called before painting. It reads the preferences, snapshots the target image and picks the
	 * filter. All of this happens only when the target is a VisualImage; the brush rebuild runs
	 * either way.
	 */
	public void initPainter() {
		VisualMember m = getTargetMember();
		if (m instanceof VisualImage) {
			vi = (VisualImage) m;

			// Get the filter type
			filterType = PreferenceManager.roaming.getInt(effects_type, Effects_org.TYPE_BLUR);

			strokeWidth = PreferenceManager.roaming.getFloat(effects_size, 100);
			currentPressure = PreferenceManager.roaming.getFloat(effects_size, 100);
			currentSoftness = PreferenceManager.roaming.getFloat(effects_softness, .8f);

			Hashtable brushes = Brushes.getBrushes();
			AbstractBrush abrush = (AbstractBrush) brushes.get(Brushes.DEFAULT_BRUSH);

			// Brush is NOT built so create it.
			BufferedImage brushImage = ImageUtilities.checkoutImage((int) strokeWidth, (int) strokeWidth,
					BufferedImage.TYPE_INT_ARGB);

			abrush.getImage(brushImage, getPaint());

			// Create a mask to constrain the fill
			mask = Brushes.makeMask(brushImage);
			ImageUtilities.checkinImage(brushImage);
			brushImage = null;

			BufferedImage source = vi.getBufferedImage();
			int width = source.getWidth();
			int height = source.getHeight();

			// Grab a temp image the size of our source.
			clone = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB, true);
			Graphics2D g = (Graphics2D) clone.getGraphics();
			g.drawImage(source, 0, 0, null);
			g.dispose();

			// The scratch image matches the brush size, so a later size change needs initPainter
			// to run again.
			clone_scratch = ImageUtilities.createBufferedImage((int) strokeWidth, (int) strokeWidth,
					BufferedImage.TYPE_INT_ARGB, true);

			// An existing filter of the right class is reused. The HSBAdjust cases then reset
			// brightness and saturation, because one HSBAdjust instance serves four effect types.
			switch (filterType) {
			case TYPE_LIGHTEN:
				if (filter instanceof HSBAdjust == false) {
					filter = new HSBAdjust(0, DESATURATE_AMOUNT, LIGHTEN_AMOUNT);
				}
				((HSBAdjust) filter).setBri(LIGHTEN_AMOUNT);
				((HSBAdjust) filter).setSat(DESATURATE_AMOUNT);
				break;

			case TYPE_DARKEN:
				if (filter instanceof HSBAdjust == false) {
					filter = new HSBAdjust(0, SATURATE_AMOUNT, DARKEN_AMOUNT);
				}
				((HSBAdjust) filter).setBri(DARKEN_AMOUNT);
				((HSBAdjust) filter).setSat(SATURATE_AMOUNT);
				break;

			case TYPE_BLUR:
				if (filter instanceof Blur == false) {
					filter = new Blur(0);
				}
				break;

			case TYPE_SHARPEN:
				if (filter instanceof Sharpen == false) {
					filter = new Sharpen(SHARPEN_AMOUNT);
				}
				break;

			case TYPE_DESATURATE:
				if (filter instanceof HSBAdjust == false) {
					filter = new HSBAdjust(0, DESATURATE_AMOUNT, 0);
				}
				((HSBAdjust) filter).setBri(0);
				((HSBAdjust) filter).setSat(DESATURATE_AMOUNT);
				break;

			case TYPE_SATURATE:
				if (filter instanceof HSBAdjust == false) {
					filter = new HSBAdjust(0, SATURATE_AMOUNT, 0);
				}
				((HSBAdjust) filter).setBri(0);
				((HSBAdjust) filter).setSat(SATURATE_AMOUNT);
				break;

			case TYPE_REDEYE:
				if (filter instanceof RedEyeReduction == false) {
					filter = new RedEyeReduction();
				}
				break;

			case TYPE_REMOVENOISE:
				if (filter instanceof RemoveNoise == false) {
					filter = new RemoveNoise();
				}
				break;

			case TYPE_GRAYSCALE:
				if (filter instanceof GrayScale == false) {
					filter = new GrayScale();
				}
				break;

			case TYPE_SEPIA:
				if (filter instanceof Sepia == false) {
					filter = new Sepia();
				}
				break;

			default:
				System.out.println("Unknow effects brush:" + filterType);
				break;
			}
		}
		// Forces getCurrentBrush to rebuild with the new size and softness.
		needToRebuildBrush = true;
		getCurrentBrush();
	}

	
	public float getPressure() {
		return PRESSURE;
	}

	/**
	 * @param pressure
	 *            The pressure to set.
	 * 
	 * @effects Clamps the specified pressure value between 0f and 1f and
	 *          stores it in <code>PRESSURE</code>.
	 */
	public void setPressure(float pressure) {
		// Keeps PRESSURE within 0 to 1.
		PRESSURE = PixelUtils.clamp(pressure, 0f, 1f);
	}

	/**
	 * @return Returns the darkenAmount.
	 */
	public float getDarkenAmount() {
		return DARKEN_AMOUNT;
	}

	/**
	 * @param darkenAmount
	 *            The darkenAmount to set.
	 */
	public void setDarkenAmount(float darkenAmount) {
		DARKEN_AMOUNT = darkenAmount;

	}

	/**
	 * @return Returns the desaturateAmount.
	 */
	public float getDesaturateAmount() {
		return DESATURATE_AMOUNT;
	}

	/**
	 * @param desaturateAmount
	 *            The desaturateAmount to set.
	 */
	public void setDesaturateAmount(float desaturateAmount) {
		DESATURATE_AMOUNT = desaturateAmount;
	}

	/**
	 * @return Returns the lightenAmount.
	 */
	public float getLightenAmount() {
		return LIGHTEN_AMOUNT;
	}

	/**
	 * @param lightenAmount
	 *            The lightenAmount to set.
	 */
	public void setLightenAmount(float lightenAmount) {
		LIGHTEN_AMOUNT = lightenAmount;
	}

	/**
	 * @return Returns the saturateAmount.
	 */
	public float getSaturateAmount() {
		return SATURATE_AMOUNT;
	}

	/**
	 * @param saturateAmount
	 *            The saturateAmount to set.
	 */
	public void setSaturateAmount(float saturateAmount) {
		SATURATE_AMOUNT = saturateAmount;
	}

	/**
	 * @return Returns the sharpenAmount.
	 */
	public float getSharpenAmount() {
		return SHARPEN_AMOUNT;
	}

	/**
	 * @param sharpenAmount
	 *            The sharpenAmount to set.
	 */
	public void setSharpenAmount(float sharpenAmount) {
		SHARPEN_AMOUNT = sharpenAmount;
	}

	// Static Methods for Getting Information about All the Effects

	/**
	 * This method generates an array containing the types of the effects
	 * offered to the user.
	 * 
	 * @returns An array containing the types.
	 */
	public static int[] getAllTypes() {
		// Order of the effects as offered to the user.
		int[] types = new int[8];
		types[0] = TYPE_BLUR;
		types[1] = TYPE_DARKEN;
		types[2] = TYPE_GRAYSCALE;
		types[4] = TYPE_REDEYE;
		types[5] = TYPE_REMOVENOISE;
		types[6] = TYPE_SEPIA;
		types[7] = TYPE_SHARPEN;

		return types;
	}

	/**
	 * Gets the name of the effect with the specified type.
	 * 
	 * @param type
	 *            - the effect type, one of the public static fields defined in
	 *            this class.
	 * @return The name for the effect or "Unknown Effect Type" if this method
	 *         doesn't recognize the effect type.
	 */
	public static String getName(int type) {
		String effectsName = null;
		switch (type) {
		case Effects_org.TYPE_BLUR:
			effectsName = BLUR;
			break;
		case Effects_org.TYPE_DARKEN:
			effectsName = DARKEN;
			break;
		case Effects_org.TYPE_DESATURATE:
			effectsName = DESATURATE;
			break;
		case Effects_org.TYPE_LIGHTEN:
			effectsName = LIGHTEN;
			break;
		case Effects_org.TYPE_REDEYE:
			effectsName = REDEYE;
			break;
		case Effects_org.TYPE_REMOVENOISE:
			effectsName = REMOVENOISE;
			break;
		case Effects_org.TYPE_GRAYSCALE:
			effectsName = GRAYSCALE;
			break;
		case Effects_org.TYPE_SATURATE:
			effectsName = SATURATE;
			break;
		case Effects_org.TYPE_SHARPEN:
			effectsName = SHARPEN;
			break;
		case Effects_org.TYPE_SEPIA:
			effectsName = SEPIA;
			break;

		default:
			effectsName = UNKNOWN;
			break;
		}

		return effectsName;
	}

	/**
	 * Gets the icon associated with the specified effect type.
	 * 
	 * @param type
	 *            - the effect type, one of the public static fields defined in
	 *            this class.
	 * @return The icon looked up for the effect type.
	 */
	public static ImageIcon getIcon(int type) {
		String s = null;
		switch (type) {
		case TYPE_LIGHTEN:
			s = "ib/resources/ib3_effects_painter_icons/fxpLighten.jpg";
			break;
		case TYPE_DARKEN:
			s = "ib/resources/ib3_effects_painter_icons/fxpDarken.jpg";
			break;
		case TYPE_BLUR:
			s = "ib/resources/ib3_effects_painter_icons/fxpBlur.jpg";
			break;
		case TYPE_SHARPEN:
			s = "ib/resources/ib3_effects_painter_icons/fxpSharpen.jpg";
			break;
		case TYPE_DESATURATE:
			s = "ib/resources/ib3_effects_painter_icons/fxpDesaturate.jpg";
			break;
		case TYPE_SATURATE:
			s = "ib/resources/ib3_effects_painter_icons/fxpSaturate.jpg";
			break;
		case TYPE_REDEYE:
			s = "ib/resources/ib3_effects_painter_icons/fxpRedEye.jpg";
			break;
		case TYPE_REMOVENOISE:
			s = "ib/resources/ib3_effects_painter_icons/fxpRemoveNoise.jpg";
			break;
		case TYPE_GRAYSCALE:
			s = "ib/resources/ib3_effects_painter_icons/fxpGreyscale.jpg";
			break;
		case TYPE_SEPIA:
			s = "ib/resources/ib3_effects_painter_icons/fxpSepia.jpg";
			break;

		}
		// A type with no matching case leaves s null, and that null is what gets passed to
		// getIcon.
		return Tech4Learning.getIcon(s);
	}

}
