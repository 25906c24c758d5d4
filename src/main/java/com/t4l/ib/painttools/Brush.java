package com.t4l.ib.painttools;

import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.action.LockedException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.io.Tablet;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.AbstractBrush;
import com.t4l.raster.paint.Brushes;
import com.t4l.raster.paint.PathPainter;
import com.t4l.util.ColorObservable;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ChangeImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;

public class Brush extends Painter {

    //constants for brush/eraser modes
    public static int BRUSH_MODE = 0;
    public static int ERASER_MODE = 1;

    //constants for storing current brush properties into the PreferencesManager
    public static String brush_type = "brush_type";
    public static String brush_size = "brush_size";
    public static String brush_softness = "brush_softness";
    public static String brush_3D = "brush_3D";
    public static String brush_colorcycle = "brush_colorcycle";
    public static String brush_pressure = "brush_pressure";
    public static String eraser_type = "eraser_type";
    public static String eraser_size = "eraser_size";
    public static String eraser_softness = "eraser_softness";
    public static String eraser_pressure = "eraser_pressure";
		public static String brush_mirror="brush mirror";
		public static String brush_mirror_count="brush mirror count";
		
    //we're a Brush by default.
    int CURRENT_MODE = BRUSH_MODE;

    //convenience instance vars
    ApplicationFrame frame;
    VisualImage vi;
    BufferedImage bi;
    BufferedImage texture_image;        //texture_image + texture_scratch are only used in painting through the texture mask, i.e. if currentBrushColor is not a plain Color
    BufferedImage texture_scratch;      //in painting w/ textures, a current-brush-sized image scratchpad that we do all our texturing work in.

    //variables to support the cursor showing the brush outline
    boolean showingBrushShape = false;
    BufferedImage brushShape;

    //thread var
    Thread paintingThread;
    int threadPause = 1;

    //for shift-key logic
    private int prevX, prevY, startX, startY, initX, initY;
    private boolean active;
    protected boolean dragging;

    //variables to cache the last active brush data, so we know when we have to reset the brush image data.
    String currentBrush = null;
    float strokeWidth = 20.0f;
    float currentPressure = 1f;
    float currentSoftness = 0f;
    boolean currentColorCycle = false;  //for now, always using the "immediate" color cycler
    boolean current3D = false;
		boolean mirror = false;
		double segments = 4d;
    int currentCycle = 0;

    //true if the UserSettings brush parameters have changed, and we need to rebuild our abstract brush with the new values.
    boolean needToRebuildBrush = false;

    private final Object synchronizationLock = new Object();

    //standard static cursor
    public static Cursor cursor = Tech4Learning.createCursor("ib/resources/cursors/cursorPaintBrush.gif", new Point(1, 15), "Brush");

    //for Undo/Redo
    ChangeImageAction changeImageAction;

    //our drawing graphics object, cached form mouseDown until mouseUp
    Graphics2D g2;


    public Brush(ApplicationFrame frame, int mode) {
        super(frame);
        this.frame = frame;
        this.CURRENT_MODE = mode;
    }


    public void mouseEntered(MouseEvent e) {
        int c = PreferenceManager.roaming.getInt("cursors.key", 2);
        showingBrushShape = (c == 2);
        if (showingBrushShape) {
            initPainter();
            setAltCursorShape(getBrushShape());
            showAltCursor = true;
        }
        super.mouseEntered(e);
    }


    public void mouseMoved(MouseEvent e) {
        super.mouseMoved(e);
    }


    public void mousePressed(MouseEvent e) {
        super.mousePressed(e);

        JComponent jc = (JComponent)e.getComponent();
        Vector v = (Vector)jc.getClientProperty("mouse dragged list");
        if (v != null) {
            v.clear();
        }

        VisualMember m = super.getTargetMember();
        changeImageAction = null;
        if (m instanceof VisualImage) {
            // A press while a stroke is still active is ignored, so the graphics and undo action
            // of that stroke are not replaced.
            if (dragging) {
                return;
            }

            vi = (VisualImage)m;
            bi = vi.getBufferedImage();
            if (OSTricks.usingTiger) {
                ImageUtilities.prepImageForTiger(bi);
            }


            //setup our graphics for drawing
            g2 = bi.createGraphics();
            setQuality(g2, 1);

            // Drawing uses the inverse of the image's transform, so strokes land in the image's
            // own pixel space.
            if (vi.getTransform() != null) {
                try {
                    g2.setTransform(vi.getTransform().createInverse());
                }
                catch(NoninvertibleTransformException e1) {}
            }

            // If the image is locked no undo action is made, and mouseReleased then records
            // nothing.
            try {
                changeImageAction = new ChangeImageAction(frame.getDocumentEditor(), vi, null);
            }
            catch(LockedException e2) {
                e2.printStackTrace();
                g2.dispose();
                vi = null;
                bi = null;
                return;
            }

            prevX = startX = e.getX();
            prevY = startY = e.getY();

            //make sure we have the latest set of brush stuff
            initPainter();

						//convert the screen point into coordinates relative to the image origin
						Rectangle2D	vib=vi.getBounds();
						VisualCanvasPanel vcp=super.getVCP();
						Point2D	p2=vcp.transformToAbstract(new Point2D.Double(prevX, prevY));
						double p2x=p2.getX()-vib.getX();
						double p2y=p2.getY()-vib.getY();
						initX = (int)p2x; initY = (int)p2y;

            //draw the original point, which the later drawSegments will date from.
						if (currentBrushColor instanceof Color) {
							putFigure(p2x,p2y, p2x, p2y, true, vi.getTransform());
						}
            else {
							// The texture layer covers the whole image, because the area the
							// stroke will reach is not known ahead of time.
							texture_image = ImageUtilities.checkoutImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);											//we don't know user's paint area, so just make one as big as the entire image and be done with it
							Graphics2D g = texture_image.createGraphics();																																														//set the texture source
							// Clearing first means the texture paint sits on a fully transparent
							// layer, not on leftover pixels from a reused image.
							g.setComposite(AlphaComposite.Clear);
							g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
							g.setComposite(AlphaComposite.SrcOver);
							g.setPaint(ColorObservable.immediate.getColor());
							g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
							g.dispose();

							// The scratch image is the brush's size, enough for one stamp.
							texture_scratch = ImageUtilities.checkoutImage((int)strokeWidth, (int)strokeWidth, BufferedImage.TYPE_INT_ARGB);
							putFigure_texture(p2x,p2y, p2x, p2y, true, vi.getTransform());
            }

            // The repaint width is the stroke width plus 10, leaving a margin around the brush.
            paintSegment(prevX, prevY, prevX, prevY);  //initialize the drawing area

            //cache this so we don't draw if we Pressed an inappropriate item
            dragging = true;
        }
        else {
            System.out.println("getSelectedMember isnt a VisualImage");
            vi = null;
        }
    }


    public void mouseDragged(MouseEvent e) {
        super.mouseDragged(e);
        // Bails out when no image was chosen or the pressed image was locked.
        if(vi==null) return;

        //if we aren't dragging anything, then don't do anything at all, thanks.
        if (!dragging) {
            return;
        }

    	active = true;

        int x = e.getX();
        int y = e.getY();

        JComponent jc = (JComponent)e.getComponent();
        Vector v = (Vector)jc.getClientProperty("mouse dragged list");
        boolean runOnce = false;


        // Runs at least once for the current event, then keeps going while queued points remain,
        // so every recorded drag point becomes its own segment in order.
        while ((!runOnce) || (v != null && v.size() > 0)) {
            if (v != null && v.size() > 0) {
                // Queued points are taken from the front, so segments are laid down in the order
                // they were recorded.
                Point p = (Point)v.remove(0);
                x = p.x;
                y = p.y;
            }
            else {
                x = e.getX();
                y = e.getY();
            }

            e.isShiftDown();

						Rectangle2D vib=vi.getBounds();
            VisualCanvasPanel vcp = getVCP();
            if (vcp == null) {
                return;
            }
						// Both ends go from screen to canvas coordinates, then are shifted by the
						// image bounds so they are relative to the image's upper-left corner.
						Point2D p2=vcp.transformToAbstract(new Point2D.Double(prevX, prevY));
						Point2D p1=vcp.transformToAbstract(new Point2D.Double(x, y));

						double p1x=p1.getX()-vib.getX();				//image origin is upper-left, as per normal image constructs
						double p1y=p1.getY()-vib.getY();				
						double p2x=p2.getX()-vib.getX();
						double p2y=p2.getY()-vib.getY();

						if (currentBrushColor instanceof Color) {
							putFigure(p2x,p2y, p1x, p1y, false, vi.getTransform());
						}
						else {
							putFigure_texture(p1x,p1y, p2x, p2y, false, vi.getTransform());
		    }

            // The end of this segment becomes the start of the next, so consecutive segments join
            // without gaps.
            prevX = x;
            prevY = y;
            runOnce = true;
        }

        active = false;
    }


    public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);
        if(vi==null) return;

        // The edited image is handed back before the undo action runs, so the action sees the
        // finished stroke.
        cleanupPaint();

        // A null action means the press was not on an image or the image was locked, so there is
        // no undo step.
        if (changeImageAction != null) {
            frame.getDocumentEditor().getActionManager().perform(changeImageAction);
        }
    }


    //turn every fully transparent pixel into transparent white
    public void treat(BufferedImage bi) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] i = Closet.getIntArray(w * h);
        // The raster is read as packed ints, one per pixel, row by row, so index d = y * w + x;
        // for a 4-wide image, pixel (1,2) is at 9.
        bi.getRaster().getDataElements(0, 0, w, h, i);
        System.out.println("treating "+w+"x"+h);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int d = (y * w) + x;
                int c = i[d];
                // An arithmetic shift of a packed ARGB int leaves 0 only when the alpha byte is 0;
                // any opaque pixel gives a nonzero result.
                if ((c >> 24) == 0) {
                    // The stored value keeps alpha 0, so the pixel stays fully transparent while
                    // its color channels become white.
                    i[d] = 0xffffff;
                }
            }
        }
        bi.getRaster().setDataElements(0, 0, w, h, i);
        Closet.putIntArray(i);
    }


    protected void paintSegment(int x1, int y1, int x2, int y2) {
        super.paintSegment(strokeWidth + 10f, x1, y1, x2, y2);
    }

    double distance = 0;
    double drawnx = -999999;
    double drawny = -999999;
    long start = System.currentTimeMillis();

    protected void putFigure(double x1, double y1, double x2, double y2, boolean forceDraw, AffineTransform transform) {
        start = System.currentTimeMillis();
        VisualCanvasPanel vcp = getVCP();

        //if needTo,make sure we're ready to go.
        initPainter();

        BufferedImage bimage = getCurrentBrush();

				if (abrush==null) getCurrentBrush();		//make sure currently brush is set
        Paint color = null;
        if (CURRENT_MODE != ERASER_MODE) {
            color = ColorObservable.immediate.getColor();
        }
        if (CURRENT_MODE == ERASER_MODE) {
            g2.setComposite(AlphaComposite.DstOut);
        }


        float pressure = Tablet.getTabletPressure();
        if (pressure >= 0f) {
            // Tablet pressure below 0.95 is halved for a gentler response; a negative reading
            // means there is no tablet pressure, and the composite is left as it is.
            if (pressure < 0.95) pressure *= .5f;
            // When the tablet reports its eraser end, the stroke removes paint even in brush mode.
            if ((CURRENT_MODE != ERASER_MODE) && !Tablet.eraser) g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, pressure));
            else g2.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_OUT, pressure)); //for the eraser, using wacom as eraser should result in output that is flat full "out."
        }

        Graphics2D pg = g2;
        BufferedImage mask = null;
				double spacing;
				double stepSize;

        spacing = abrush.calculateSpacing();
        Point2D p1 = null;
        Point2D p2 = null;



        if (!forceDraw) {
            // The -999999 marker means nothing has been stamped yet in this stroke; the first call
            // anchors at the incoming point. cleanupPaint puts the marker back.
            if (this.drawnx == -999999) {this.drawnx = x1;  }
            if (this.drawny == -999999) {this.drawny = y1;  }

            double dx = x2 - this.drawnx;
            double dy = y2 - this.drawny;
            double distance = Math.sqrt((dx * dx) + (dy * dy));

            //the first spacing attempt uses minimum
            if (spacing <= 0f) {spacing = 0.025; }

            //spacing is made relative to the brush size
            stepSize = Math.min(bimage.getWidth(), bimage.getHeight()) * spacing;

            if (distance > stepSize) {
                if (vcp == null) {return; }

                if(CURRENT_MODE != ERASER_MODE && mirror) {
                    // Both distances are taken from the stroke's start point, the center the
                    // symmetric copies are spun around.
                    double dis1 = Math.sqrt(Math.pow(initX - this.drawnx, 2) + Math.pow(initY - this.drawny, 2));
                    double dis2 = Math.sqrt(Math.pow(initX - x2, 2) + Math.pow(initY - y2, 2));

                    if(segments > 2d) {
                        //find angle of previously laid down segment
                        double angle1 = Math.PI + Math.atan2(initY - this.drawny, initX - this.drawnx); //we go from 0-to-TWO_PI, instead of -PI to PI, so put phase in the right place.
                        double angle2 = Math.PI + Math.atan2(initY - y2, initX - x2);
                        // With 4 segments each copy is rotated a further PI/2 (90 degrees) around
                        // the start point.
                        double seg_angle = Math.PI * 2d / segments;

                        //mirror the segments
                        for(int i = (int)(segments - 1d); i >= 0; i--){
                            //find the angle of the current increment
                            double na1 = ((double)i * seg_angle) + angle1;
                            double na2 = ((double)i * seg_angle) + angle2;

                            //find the nx and ny based of the old distance and new angle
                            double nx1 = Math.cos(na1) * dis1 + initX;
                            double ny1 = Math.sin(na1) * dis1 + initY;
                            double nx2 = Math.cos(na2) * dis2 + initX;
                            double ny2 = Math.sin(na2) * dis2 + initY;

                            PathPainter.drawSegment(g2, bimage, nx1, ny1, nx2, ny2, ColorObservable.immediate.getColor(), spacing);
                        }

                        //now for the bounds of the outer symmetry edge
                        p2 = vcp.transformToScreen(new Point2D.Double(initX - dis1, initY - dis1));
                        p1 = vcp.transformToScreen(new Point2D.Double(initX + dis2, initY + dis2));
                    }
                    else {
                        //if only 2 segments, mirror along a single axis.
                        String mir_s = "HORIZONTAL";

                        //offsets of the points from the starting point
                        double nx1 = this.drawnx - initX;
                        double ny1 = this.drawny - initY;
                        double nx2 = x2 - initX;
                        double ny2 = y2 - initY;

                        //we can now find the double bounds
                        Rectangle2D rect = new Rectangle2D.Double(this.drawnx, this.drawny, 1d, 1d);
                        rect.add(x2, y2);

                        PathPainter.drawSegment(pg, bimage, this.drawnx, this.drawny, x2, y2, color, spacing, false, false, false);

                        // The string compared here is always the literal set just above, so only
                        // the horizontal branch runs.
                        boolean horiz_mirror = mir_s == "HORIZONTAL";

                        if(horiz_mirror) {
                            // This reflects the x offsets across the vertical line through the
                            // start point and keeps y, which mirrors the stroke left to right.
                            PathPainter.drawSegment(pg, bimage, initX - nx1, this.drawny, initX - nx2, y2, color, spacing, false, false, false);
                            rect.add(initX - nx1, this.drawny);
                            rect.add(initX - nx2, y2);
                        }
                        else {
                            PathPainter.drawSegment(pg, bimage, this.drawnx, initY - ny1, x2, initY - ny2, color, spacing, false, false, false);
                            rect.add(this.drawnx, initY - ny1);
                            rect.add(x2, initY - ny2);
                        }

                        p2 = vcp.transformToScreen(new Point2D.Double(rect.getMinX(), rect.getMinY()));
                        p1 = vcp.transformToScreen(new Point2D.Double(rect.getMaxX(), rect.getMaxY()));
                    }

                }
                else {
                    PathPainter.drawSegment(pg, bimage, this.drawnx, this.drawny, x2, y2, color, spacing, false, false, false);
                    p2 = vcp.transformToScreen(new Point2D.Double(this.drawnx, this.drawny));
                    p1 = vcp.transformToScreen(new Point2D.Double(x2, y2));
                }

                //if we drew, then reset the new "drawn" points
                this.drawnx = x2; this.drawny = y2;
            }
        }
        else {
        	// Forced draws, used on mouse press, stamp at once and skip the spacing check.
        	PathPainter.drawSegment(pg, bimage, x2, y2, x1, y1, color, spacing);
        	if (vcp == null) { return; }
        	p2 = vcp.transformToScreen(new Point2D.Double(x1, y1));
        	p1 = vcp.transformToScreen(new Point2D.Double(x2, y2));
        }

        start = System.currentTimeMillis();
				// Both stay null when no stamp was drawn, so nothing is repainted in that case.
				if (p1!=null && p2!=null) {
					paintSegment((int)p1.getX(), (int)p1.getY(), (int)p2.getX(), (int)p2.getY());
				}
    }


    //put a texture painted figure into the image.
    protected void putFigure_texture(double x1, double y1, double x2, double y2, boolean forceDraw, AffineTransform transform) {
        VisualCanvasPanel vcp = getVCP();
        if (vcp == null) { return; }
				if (abrush==null) getCurrentBrush();		//make sure currently brush is set
        double spacing = abrush.calculateSpacing();
        BufferedImage bimage = getCurrentBrush();

        if (CURRENT_MODE == ERASER_MODE) {
            g2.setComposite(AlphaComposite.DstOut);
        }

        float pressure = Tablet.getTabletPressure();
        if (pressure >= 0f) {
            // A factor of 0.75 here, against 0.5 in putFigure: a reading of 0.8 gives 0.6 instead
            // of 0.4.
            if (pressure < 0.95) pressure *=.75f;		//more subtle pressure range than the regular brush
            if (CURRENT_MODE != ERASER_MODE && !Tablet.eraser) g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, pressure));
            else g2.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_OUT, pressure)); //for the eraser, using wacom as eraser should result in output that is flat full "out."
        }

        //begin rendering
        double dx = x2 - x1;
        double dy = y2 - y1;
        double distance = Math.sqrt((dx * dx) + (dy * dy));
        // A zero length would make the slopes divide by zero; 1 gives a zero slope and the loop
        // still runs once at i = 0.
        if (distance == 0) distance = 1;
        double slopex  = dx / distance;
        double slopey  = dy / distance;
        int brushWidth = bimage.getWidth();
        int brushHeight = bimage.getHeight();
        double brushWidthRadius = (float)brushWidth * 0.5f;
        double brushHeightRadius = (float)brushHeight * 0.5f;

        //make spacing of stamps relative to brush's size, same as in putFigure
        if (spacing <= 0f) {spacing = 0.025; }

        double stepSize = brushWidth * spacing;

        boolean drawfirst = true;
        boolean draw = forceDraw;
        if (!forceDraw) {
            if (this.drawnx == -999999) {this.drawnx = x1;  }
            if (this.drawny == -999999) {this.drawny = y1;  }

            double ddx = x2 - this.drawnx;
            double ddy = y2 - this.drawny;
            double ddistance = Math.sqrt((ddx * ddx) + (ddy * ddy));

            if (ddistance > stepSize) {
                draw = true;
                this.drawnx = x2; this.drawny = y2;
            }
        }

        if (draw) {
            // Stamps are placed at each step from the segment start, and i = 0 is one of them;
            // drawfirst is always true here, so every step draws.
            for (double i = 0f; i <= distance; i+=stepSize) {
                if (!drawfirst) drawfirst = true;
                else {

                    //calculate drawing coords
                    brushWidth = bimage.getWidth(); brushHeight = bimage.getHeight();
                    int dx1 = (int)(x1+ (i*slopex) - brushWidthRadius);
                    int dy1 = (int)(y1 + (i*slopey) - brushHeightRadius);
                    int dx2 = dx1 + brushWidth;
                    int dy2 = dy1 + brushHeight;
                    //calculate the position, relative to the source image
                    int sx = 0;
                    int sy = 0;

                    //now calcuate bounds for destination image coords
                    if (dx2 > bi.getWidth()) { dx2 = bi.getWidth(); brushWidth = dx2 - dx1; }
                    if (dx1 < 0) { dx1 = 0; sx = brushWidth - dx2; }
                    if (dy2 > bi.getHeight()) { dy2 = bi.getHeight(); brushHeight = dy2 - dy1; }
                    if (dy1 < 0) { dy1 = 0; sy = brushHeight - dy2; }

                    //part 1: apply the mask to the texture.
                    Graphics2D g = texture_scratch.createGraphics();
                    g.setComposite(AlphaComposite.Clear);
                    g.fillRect(0, 0, brushWidth, brushHeight);
                    g.setComposite(AlphaComposite.SrcOver);
                    g.drawImage(texture_image, sx, sy, brushWidth, brushHeight, dx1, dy1, dx2, dy2, null);
                    // The brush image here was made in plain black, so only its alpha matters as
                    // the mask.
                    g.setComposite(AlphaComposite.DstIn);
                    g.drawImage(bimage, 0, 0, null);
                    g.dispose();
                    //part2: actually draw to the vi
                    g2.drawImage(texture_scratch, dx1, dy1, dx2, dy2, sx, sy, brushWidth, brushHeight, null);
                }
            }
            Point2D p2 = vcp.transformToScreen(new Point2D.Double(x1, y1));
            Point2D p1 = vcp.transformToScreen(new Point2D.Double(x2, y2));
            paintSegment((int)p1.getX(), (int)p1.getY(), (int)p2.getX(), (int)p2.getY());
        }
    }


    private void cleanupPaint() {
        if (vi != null && bi != null) {
            //set the new bi, for later editing, etc.
            vi.changeBufferedImage(bi);

            // Pool images are checked back in and the fields set to null, so the next texture
            // stroke checks out new ones.
            if (texture_image != null) ImageUtilities.checkinImage(texture_image);
            if (texture_scratch != null) ImageUtilities.checkinImage(texture_scratch);
            texture_image=null; texture_scratch=null;
            distance = 0;
            drawnx = -999999;
            drawny = -999999;
            paintingThread = null;
            dragging = false;
        }
    }


    BufferedImage brushImage = null;
    Paint currentBrushColor = null;
    AbstractBrush abrush = null;

    private BufferedImage getCurrentBrush() {
				// The brush image is rebuilt only when there is no brush yet or a setting changed;
				// otherwise the cached image is returned.
				if (abrush==null || needToRebuildBrush) {
					Hashtable brushes = Brushes.getBrushes();
					abrush = (AbstractBrush)brushes.get(this.currentBrush);

					//failsafe, in case we read a garbage brush
					if (abrush == null) {
						this.currentBrush = Brushes.DEFAULT_BRUSH;
						abrush = (AbstractBrush)brushes.get(this.currentBrush);
					}
					brushImage = ImageUtilities.checkoutImage((int)this.strokeWidth, (int)this.strokeWidth, BufferedImage.TYPE_INT_ARGB);

					//make sure the abstract brush is configured.
					if (abrush.hasSoftness()) abrush.setSoftness(currentSoftness);
					if(CURRENT_MODE == ERASER_MODE) {
						abrush.set3D(false);
					}
					else  {
						if(abrush.has3D()) {
							abrush.set3D(current3D);
							// 3D brushes ignore the softness setting.
							if (current3D) abrush.setSoftness(0f);			//no softness over 3D
						}
					}
					if (currentBrushColor instanceof Color) {
						abrush.getImage(brushImage, currentBrushColor);
					}
					else {				//texture cases - just paint a plain color to use as a mask (and do the texture treatment in code)
						abrush.getImage(brushImage, Color.black);
					}

					//calculate the outline for the cursor
					setAltCursorShape(getBrushShape());


					//mark that we clean updated the brush
					needToRebuildBrush = false;
				}

				return brushImage;
    }

    public Shape getBrushShape() {
        Shape s = abrush.getOutline();
        Rectangle2D b = s.getBounds2D();
        // The outline is scaled so its longer side equals the stroke width; a 50x25 outline with
        // width 100 becomes 100x50.
        double ratio = strokeWidth / Math.max(b.getWidth(), b.getHeight());
        double nw = b.getWidth() * ratio;
        double nh = b.getHeight() * ratio;
        Rectangle2D nr = new Rectangle2D.Double(0, 0, nw, nh);
	AffineTransform t = AffineTransformUtils.createTransform(b, nr);
        return abrush.getOutline(t);
    }




    //read the preferences vars.  Change the brush image if needTo.
    public void initPainter() {
        String pcb = null;
        float psw = 0f;
        float pcp = 0f;
        float pcs = 0f;
        // The flag starts false each call, and any missing preference or changed value sets it
        // again below.
        needToRebuildBrush = false;

        if (CURRENT_MODE == BRUSH_MODE) {
            try {
                pcb = PreferenceManager.roaming.getString(brush_type, null);
                    // A missing preference is written back with its default, so later reads find a
                    // value.
                    if (pcb == null) { pcb = Brushes.DEFAULT_BRUSH; PreferenceManager.roaming.setString(brush_type, pcb); needToRebuildBrush = true; }

                psw = PreferenceManager.roaming.getFloat(brush_size, -1f);
                    if (psw == -1f) { psw = 100f; PreferenceManager.roaming.setFloat(brush_size, psw); needToRebuildBrush = true; }

                pcp = PreferenceManager.roaming.getFloat(brush_pressure, -1f);
                    if (pcp == -1f) { pcp = 1f; PreferenceManager.roaming.setFloat(brush_pressure, pcp); needToRebuildBrush = true; }

                pcs = PreferenceManager.roaming.getFloat(brush_softness, -1f);
                    if (pcs == -1f) { pcs = Brushes.DEFAULT_SOFTNESS; PreferenceManager.roaming.setFloat(brush_softness, pcs); needToRebuildBrush = true; }

                // The stored value is compared with the cached one and read again only when they
                // differ.
                if (current3D != PreferenceManager.roaming.getBoolean(brush_3D, current3D)) {
                    needToRebuildBrush = true;
                    current3D = PreferenceManager.roaming.getBoolean(brush_3D, false);
                }
								
                if (currentColorCycle != PreferenceManager.roaming.getBoolean(brush_colorcycle, true)) {
                    needToRebuildBrush = true;
                    currentColorCycle = PreferenceManager.roaming.getBoolean(brush_colorcycle, true);
                }
								
								mirror = PreferenceManager.roaming.getBoolean(brush_mirror,false);
								segments = (double)PreferenceManager.roaming.getInt(brush_mirror_count,4);
            }
            catch (Exception e) {}
        }
        else if (CURRENT_MODE == ERASER_MODE) {
            try {
                pcb = PreferenceManager.roaming.getString(eraser_type, null);
                    if (pcb == null) { pcb = Brushes.DEFAULT_BRUSH; PreferenceManager.roaming.setString(eraser_type, Brushes.DEFAULT_BRUSH); needToRebuildBrush = true; }

                psw = PreferenceManager.roaming.getFloat(eraser_size, -1f);
                if (psw == -1f) { psw = 100f; PreferenceManager.roaming.setFloat(eraser_size, psw); needToRebuildBrush = true; }

                pcp = PreferenceManager.roaming.getFloat(eraser_pressure, -1f);
                    if (pcp == -1f) { pcp = 1f; PreferenceManager.roaming.setFloat(eraser_pressure, pcp); needToRebuildBrush = true; }

                pcs = PreferenceManager.roaming.getFloat(eraser_softness, -1f);
                    if (pcs == -1f) { pcs = Brushes.DEFAULT_SOFTNESS; PreferenceManager.roaming.setFloat(eraser_softness, pcs); needToRebuildBrush = true; }
								
								//keep symmetry off for the eraser
								mirror = false;
								segments = 4d;
            }
            catch (Exception e) {}
        }

        //compare these vars to the ones that are viewwed as "current" by the class. If different, then reconstruct.
        if (this.currentBrush == null || !this.currentBrush.equals(pcb)) {
            needToRebuildBrush = true;
            this.currentBrush = pcb;
        }
        if (this.strokeWidth != psw) {
            needToRebuildBrush = true;
            this.strokeWidth = psw;
        }
        if (this.currentPressure != pcp) {
            needToRebuildBrush = true;
            this.currentPressure = pcp;
        }
        if (this.currentSoftness != pcs) {
            needToRebuildBrush = true;
            this.currentSoftness = pcs;
        }

        //has the current brush color changed?
        if (!ColorObservable.immediate.getColor().equals(currentBrushColor)) {
            needToRebuildBrush = true;
            currentBrushColor = ColorObservable.immediate.getColor();
        }

        //do the rebuild.
        getCurrentBrush();
    }


}
