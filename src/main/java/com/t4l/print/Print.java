/*
 * Prints one or more Paintables through the Java print API, laying them out in a grid of rows and
 * columns on each page. The static printPaintable overloads all lead to one method, which copies
 * the array and optionally shows the print dialog. It then builds a PageFormat from stored margin
 * and orientation preferences, configures a Print instance and hands it to a PrinterJob, either on
 * a new thread or on the caller's thread. The printer then calls print once per page index; print
 * runs the layout on the Swing event thread and picks print_scaling or print_no_scaling by the
 * scaling flag. A FeedbackMonitor, when present, is shared between setup and page painting for
 * progress and cancellation, and rasterized images are checked back in when the job ends.
 */
package com.t4l.print;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.HasBounds;
import com.t4l.awt.Paintable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.mac.MacProxyPrintable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Locale;

import javax.swing.SwingUtilities;

/**
 * Encapulates the information necessary to print a Paintable (page layout,
 * orientation, scale...), and provides the convenient static method printPaintable.
 */
public class Print implements Printable
{
    

    /**
     * Convienience method for printing a Paintable.
     * @param paintable the Paintable to print on a Job.
     * @param blocking will this method block until printing is completed?
     * @exception Exception if there is a printing error
     */
    public static void printPaintable(
        Paintable paintable,
        float s,
        int o,
        int c,
        int r,
        boolean blocking)
        throws Exception
    {
        // The settings are stored as roaming preferences rather than passed on, because the
        // general overload reads SCALE, ORIENTATION, COLUMNS and ROWS back from the preferences,
        // so they also persist for later jobs. Columns or rows of zero or less leave the stored
        // value untouched, while scale and orientation are always overwritten.
        PreferenceManager.roaming.setFloat(Print.SCALE, s);
        PreferenceManager.roaming.setInt(Print.ORIENTATION, o);
        if (c > 0)
            PreferenceManager.roaming.setInt(Print.COLUMNS, c);
        if (r > 0)
            PreferenceManager.roaming.setInt(Print.ROWS, r);
        printPaintable(paintable, blocking);

    }

    /**
     * Convienience method for printing a Paintable.
     * @param paintable the Paintable to print on a Job.
     * @param blocking will this method block until printing is completed?
     * @exception Exception if there is a printing error
     */
    public static void printPaintable(final Paintable paintable, boolean blocking)
        throws Exception
    {
        // Wraps the single paintable in a one-element array so all overloads share the same code
        // path.
        printPaintable(new Paintable[]{paintable}, blocking);
    }
    /**
     * Print an array of Paintables.
     * @param p The Paintables to print.
     * @param blocking Should this thread be blocked until the job completes.
     * @exception Exception Any exception that occurs during printing.
     */
    public static void printPaintable(final Paintable[] p, boolean blocking)
        throws Exception
    {
    	// The cast picks the ApplicationFrame overload; a null owner means no job name and no
    	// feedback monitor.
    	printPaintable((ApplicationFrame)null, p, blocking);
    }
    
    public static void printPaintable(final ApplicationFrame owner, final Paintable[] p, boolean blocking)
    	throws Exception {
    	// Without an explicit choice, the print dialog is always shown.
    	printPaintable(owner, p, blocking, true);
    }

    /**
     * Print an array of Paintables.
     * @param p The Paintables to print.
     * @param blocking Should this thread be blocked until the job completes.
     * @param showPrintDialog if false, printing starts without showing the print dialog.
     * @exception Exception Any exception that occurs during printing.
     */
    public static void printPaintable(final ApplicationFrame owner, final Paintable[] p, boolean blocking, final boolean showPrintDialog)
        throws Exception
    {
        //copy the caller's array; rasterized entries replace elements in the copy.
        final Paintable[] paintable = new Paintable[p.length];
        for (int i = 0; i < p.length; i++)
            paintable[i] = p[i];
            
        // All the work runs in this Runnable so it can execute on the caller's thread or on a new
        // one. Exceptions it throws, such as UserCancelledException or the wrapped
        // RuntimeException, reach the caller only in blocking mode; otherwise they end the
        // background thread.
        final Runnable runnable = new Runnable()
            {
                public void run()
                {
                	PrinterJob printerJob = PrinterJob.getPrinterJob();
                    // The job name joins the application name, a localized label and the document
                    // editor's name.
                    if (owner != null)
                        printerJob.setJobName(owner.getApplicationName() + " " + getStrings().get("Print.JobName") + " - " + owner.getDocumentEditor().getName());
                    boolean printed = false;
                    if (showPrintDialog) {
                    	try {
                    		// printDialog returns false when the user cancels, which leaves
                    		// printed false so the job ends with only a console message.
                    		printed = printerJob.printDialog();
                    	}
                    	catch (UnsatisfiedLinkError t) {
                    		// This particular link error on Windows is turned into a localized
                    		// RuntimeException; every other link error is rethrown unchanged.
                    		if (t.getMessage().equals("getDefaultPrinterName") && OSTricks.usingWindows)
                    			throw new RuntimeException(getStrings().get("Print.WindowsNoPrinterError"));
                    		else
                    			throw t;
                    	}
                    }
                    else
                    	printed = true;
                    	
                    if (printed) {
                        FeedbackMonitor feedbackMonitor = null;
                        // A monitor is requested only for non-blocking jobs that have an owner, so
                        // blocking or owner-less jobs run with feedbackMonitor null and skip every
                        // monitor step below.
                        if ((!blocking) && (owner != null))
                        	feedbackMonitor = owner.showFeedbackMonitor(getStrings().get("Print.DialogTitle"), getStrings().get("Print.DialogTitle"));
                        if (feedbackMonitor != null) {
	                        try {
	                        	// Waits about 250 ms before using the monitor; an interruption
	                        	// only yields and the code carries on.
	                        	Thread.sleep(250);
	                        }
	                        catch (InterruptedException e) {
	                        	Thread.yield();
	                        }
	                        // p.length equals paintable.length, because the working array is a
	                        // full copy of p.
	                        feedbackMonitor.setMaximum(p.length);
                        }

                        //on Mac OS X before Tiger, rasterize canvases to images before printing.
                        if (paintable.length > 0 && OSTricks.usingMac && (!OSTricks.usingTigerOrLater)) {
	                        // Each pass checks for cancellation first, then updates the progress
	                        // note before rasterizing.
	                        for (int i = 0; i < paintable.length; i++) { 
	                            if (feedbackMonitor != null) {
	                            	if (feedbackMonitor.isCancelled()) {
	                            		// On cancel, every entry that is a BufferedImagePaintable
	                            		// at that point has its image checked back in. The monitor
	                            		// is then closed and the job aborts with
	                            		// UserCancelledException.
	                            		for (int j = 0; j < paintable.length; j++) {
	                            			if (paintable[j] instanceof BufferedImagePaintable)
	                            				ImageUtilities.checkinImage(((BufferedImagePaintable)paintable[j]).getBufferedImage());
	                            		}
	                            		feedbackMonitor.finish();
	                            		feedbackMonitor.setVisible(false);
	                            		throw new UserCancelledException();
	                            	}
	                                // The note shows a 1-based position and the total; for
	                                // example, i = 1 of 5 entries passes "2" and "5".
	                                feedbackMonitor.setNote(getStrings().get("Print.DialogMessagePrepping1", (i + 1) + "", paintable.length + ""));
	                                feedbackMonitor.setProgress(i);
	                            }
	                            // Only VisualCanvas entries are rasterized; any other Paintable
	                            // passes through unchanged.
	                            if (paintable[i] instanceof VisualCanvas) {
	                                final int index = i;
	                                try {
							              	// The canvas is painted on the event dispatch thread,
							              	// and invokeAndWait blocks until paintable[index] has
							              	// been replaced, so the loop never moves ahead of the
							              	// rasterizing. index is a final copy of i for use in
							              	// the inner class.
							              	Runnable r = new Runnable() {
							              		public void run() {
					                                VisualCanvas vc = (VisualCanvas)paintable[index];
					                                // The canvas's cache state is remembered, cleared
					                                // for painting and restored afterwards, so the
					                                // canvas ends in the same state it started in.
					                                boolean isCached = vc.isCached();
					                                vc.uncache();
					                                // The image matches the canvas's width and height in
					                                // ARGB; it comes from ImageUtilities and is checked
					                                // back in by the finally block below or on cancel.
					                                BufferedImage image = ImageUtilities.checkoutImage(vc.getWidth(), vc.getHeight(),
					                                                                   BufferedImage.TYPE_INT_ARGB,
					                                                                   true);
					                                Graphics2D g = image.createGraphics();
					                                g.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
					                                vc.paint(g, true);
					                                g.dispose();
					                                BufferedImagePaintable bip = new BufferedImagePaintable(image);
					                                // Only the working copy is changed; the caller's
					                                // array still holds the canvas.
					                                paintable[index] = bip;
					                                if (isCached)
					                                    vc.cache();
					              			}
							              	};
							              	if (SwingUtilities.isEventDispatchThread())
							              		r.run();
							              	else
							              		SwingUtilities.invokeAndWait(r);
							              }
	                                catch (Exception e) {
	                                    // If rasterizing fails, the trace is printed and the entry
	                                    // keeps the original canvas, so printing still goes ahead
	                                    // with it.
	                                    e.printStackTrace();
	                                }
	                            }
	                        }
                        }
                        if (feedbackMonitor != null) {
                        	// Chooses the singular or plural note by the number of paintables.
                        	if (paintable.length == 1)
                        		feedbackMonitor.setNote(getStrings().get("Print.DialogMessagePrintingPage"));
                        	else
                        		feedbackMonitor.setNote(getStrings().get("Print.DialogMessagePrintingPages"));

                        }
                        // Starts from the printer's default page, and each stored margin falls
                        // back to that paper's own margin. For example, 612x792 paper with an
                        // imageable area of 468x648 at 72,72 gives 72 on every side and iw = 612 -
                        // 72 - 72 = 468.
                        PageFormat pageFormat = printerJob.defaultPage();
                        Paper paper = pageFormat.getPaper();
                        float mleft = PreferenceManager.roaming.getFloat(MARGIN_LEFT, (float)paper.getImageableX());
                        float mtop = PreferenceManager.roaming.getFloat(MARGIN_TOP, (float)paper.getImageableY());
                        float mright = PreferenceManager.roaming.getFloat(MARGIN_RIGHT, (float)(paper.getWidth() - paper.getImageableWidth() - paper.getImageableX()));
                        float mbottom = PreferenceManager.roaming.getFloat(MARGIN_BOTTOM, (float)(paper.getHeight() - paper.getImageableHeight() - paper.getImageableY()));
                        // Imageable width and height are truncated to whole points.
                        int iw = (int)(paper.getWidth() - mright - mleft);
                        int ih = (int)(paper.getHeight() - mbottom - mtop);
                        paper.setImageableArea(mleft, mtop, iw, ih);
                        pageFormat.setPaper(paper);
                        // Orientation defaults to LANDSCAPE when no preference is stored.
                        int orientation = PreferenceManager.roaming.getInt(ORIENTATION, PageFormat.LANDSCAPE);
                        pageFormat.setOrientation(orientation);
                        Print pr = new Print(paintable);
                        pr.setOrientation(orientation);
                        // A missing or non-positive stored scale means fit the first paintable to
                        // the imageable area. For example, a 468x648 area and a 936x648 paintable
                        // give ratios 0.5 and 1.0, so the scale is 0.5. Only paintable[0] is
                        // measured.
                        float scale = PreferenceManager.roaming.getFloat(Print.SCALE, -1f);
                        if (scale <= 0) {
                            double pwidth = pageFormat.getImageableWidth();
                            double pheight = pageFormat.getImageableHeight();
                            double ratiox = pwidth / paintable[0].getWidth();
                            double ratioy = pheight / paintable[0].getHeight();
                            scale = (float)Math.min(ratiox, ratioy);
                        }
                        pr.setScale(scale);
                        // Defaults are scaling on, a 1x1 grid and collapsed space.
                        pr.setScaling(PreferenceManager.roaming.getBoolean(SCALING, true));
                        pr.setColumns(PreferenceManager.roaming.getInt(COLUMNS, 1));
                        pr.setRows(PreferenceManager.roaming.getInt(ROWS, 1));
                        pr.setCollapseSpace(PreferenceManager.roaming.getBoolean(COLLAPSESPACE, true));
                        
                        try {
                            // An IllegalArgumentException for an unknown orientation here is
                            // logged instead of ending the job.
                            pageFormat.setOrientation(orientation);
                        }
                        catch (IllegalArgumentException e) {
                            System.err.println("Unknown Page Orientation " + orientation + " passed to Print.");
                        }
                        // The Print instance is wrapped in MacProxyPrintable, and the prepared
                        // pageFormat is given to the job with it.
                        printerJob.setPrintable(new MacProxyPrintable(pr), pageFormat);
                        try {
                            // This throws UserCancelledException if the monitor was already
                            // cancelled; the finally block still cleans up.
                            pr.setFeedbackMonitor(feedbackMonitor);
                            // Another short pause; print() is then skipped if the user cancelled
                            // in the meantime.
                            try {
                            	Thread.sleep(250);
                            }
                            catch (InterruptedException e) {
                            	Thread.yield();
                            }
                            if (feedbackMonitor == null || !feedbackMonitor.isCancelled())
                            	printerJob.print();
                        }
                        catch (PrinterException e) {
                            // PrinterException is checked, so it is wrapped because Runnable.run
                            // cannot throw it.
                            throw new RuntimeException(e);
                        }
                        finally {
                            System.out.println("Closing progress dialog");
                            // Runs after success, failure or cancellation, returning every
                            // rasterized image to ImageUtilities and closing any monitor.
                            for (int i = 0; i < paintable.length; i++) {
                                if (paintable[i] instanceof BufferedImagePaintable)
                                    ImageUtilities.checkinImage(((BufferedImagePaintable)paintable[i]).getBufferedImage());
                            }
                            if (feedbackMonitor != null) {
                                feedbackMonitor.finish();
                                feedbackMonitor.setVisible(false);
                            }
                        }
                    }
                    else {
                        System.out.println("PrintDialog was cancelled");
                    }
                }
            };

        // Non-blocking mode returns immediately while a new thread runs the job; blocking mode
        // runs it on the calling thread.
        if (!blocking) {
            Thread t = new Thread(runnable);
            t.start();
        }
        else {
            runnable.run();
        }


    }
    /**
     * The field is assigned before the cancellation check, so it stays set even when
     * UserCancelledException is thrown. Otherwise the monitor gets one step per paintable and is
     * made visible and determinate.
     */
    protected void setFeedbackMonitor(FeedbackMonitor feedbackMonitor) {
        this.feedbackMonitor = feedbackMonitor;
        if (this.feedbackMonitor != null) {
        	if (feedbackMonitor.isCancelled())
        		throw new UserCancelledException();
            feedbackMonitor.setMaximum(paintable.length);
            if (!feedbackMonitor.isVisible())
                feedbackMonitor.setVisible(true);
            feedbackMonitor.setIndeterminate(false);
        }
    }
    /**
     * Paintables in print order; page n covers indices n*rows*columns up to the next page's start.
     */
    Paintable[] paintable;
    /**
     * Optional; null means page painting neither reports progress nor checks for cancellation.
     */
    FeedbackMonitor feedbackMonitor;

    public Print(Paintable[] paintable)
    {
        this.setPaintable(paintable);
    }
    
    public int getOrientation()
    {
        return orientation;
    }
    public void setOrientation(int orientation)
    {
        this.orientation = orientation;
    }
    public float getScale()
    {
        return scale;
    }
    public void setScale(float scale)
    {
        this.scale = scale;
    }
    public int getColumns()
    {
        return columns;
    }
    public void setColumns(int columns)
    {
        this.columns = columns;
    }
    public int getRows()
    {
        return rows;
    }
    public void setRows(int rows)
    {
        this.rows = rows;
    }
    public boolean isCollapseSpace()
    {
        return collapseSpace;
    }
    public void setCollapseSpace(boolean collapseSpace)
    {
        this.collapseSpace = collapseSpace;
    }
    public boolean isScaling()
    {
        return scaling;
    }
    public void setScaling(boolean scaling)
    {
        this.scaling = scaling;
    }
    /**
     * Layout defaults. A scale of zero or less makes print_scaling skip its scale transform, and
     * the page methods read orientation from the PageFormat they are given.
     */
    float scale = 1.0f;
    int orientation = PageFormat.LANDSCAPE;
    int columns = 1;
    int rows = 1;
    boolean collapseSpace = true;
    boolean scaling = true;
    public void setPaintable(Paintable[] paintable)
    {
        this.paintable = paintable;
    }
    public Paintable[] getPaintable()
    {
        return paintable;
    }
    /**
     * Holds the page result across the invokeAndWait boundary. If painting throws, this is set to
     * NO_SUCH_PAGE so the job ends.
     */
    private int print_return = NO_SUCH_PAGE;

    /**
     * The printer calls this for successive page indices until NO_SUCH_PAGE is returned. Painting
     * runs on the event dispatch thread, and its result travels through print_return because a
     * Runnable cannot return a value. If invokeAndWait itself fails, the trace is printed and
     * whatever print_return already held is returned.
     */
    public int print(final Graphics _g, final PageFormat pageFormat, final int pageIndex)
    {
        // With no paintables set, no page exists.
        if (paintable == null)
            return NO_SUCH_PAGE;
        try {
            Runnable r = new Runnable() {
                    public void run()
                        {
                            try {
                                // The scaling flag decides between fixed-scale placement and
                                // fit-to-cell placement.
                                if (scaling)
                                    print_return = print_scaling(_g, pageFormat, pageIndex);
                                else
                                    print_return = print_no_scaling(_g, pageFormat, pageIndex);
                            }
                            catch (Exception e) {
                                //end the job on exceptions, including user cancellation.
                                print_return = NO_SUCH_PAGE;
                            }
                        }
                };
            if (SwingUtilities.isEventDispatchThread())
                r.run();
            else
                SwingUtilities.invokeAndWait(r);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return print_return;
    }

    /**
     * Fits each paintable into its grid cell and centres it there, ignoring the scale field.
     */
    private int print_no_scaling(Graphics _g, PageFormat pageFormat, int pageIndex)
    {
        double cellpadding = 5;
        // With a 2x3 grid, for example, six paintables share a page, so page 2 starts at index 12.
        int ppp = rows * columns; //paintables per page

        // Divides the imageable area evenly into rows by columns cells.
        double cellwidth = pageFormat.getImageableWidth() / columns;
        double cellheight = pageFormat.getImageableHeight() / rows;
        int currow = 0;
        int curcol = 0;
        
        // Cells shrink to the proportions of the largest width and height among all paintables.
        // For example, 234x324 cells and a largest size of 400x200 give ratios 0.585 and 1.62, so
        // the cells become 234x117.
        if (isCollapseSpace()) {
        	// when collapsing space make each cell the original size of image, scaled to fit
        	
        	int maxwidth = 0;
        	int maxheight = 0;
        	for (int i = 0; i < paintable.length; i++) {
        		if (paintable[i].getWidth( ) > maxwidth)
        			maxwidth = paintable[i].getWidth( );
        		if (paintable[i].getHeight( ) > maxheight)
        			maxheight = paintable[i].getHeight( );
        	}
        	
        	double cellratio = Math.min(cellwidth / maxwidth, cellheight / maxheight);
	  		cellwidth = maxwidth * cellratio;
	  		cellheight = maxheight * cellratio;
        }
        double ix = pageFormat.getImageableX();
        double iy = pageFormat.getImageableY();
        Paper paper = pageFormat.getPaper();
        // In landscape, the x origin is taken from the paper's bottom margin instead of
        // getImageableX.
        if (pageFormat.getOrientation() == PageFormat.LANDSCAPE) {
            double mbottom = paper.getHeight() - paper.getImageableHeight() - paper.getImageableY();
            ix = mbottom;
        }
        // A page exists only when its first index falls inside the array.
        if ((pageIndex * ppp) < paintable.length) {
            // Works on a copy of the Graphics, which is disposed after the page so the hints and
            // transforms stay local to it.
            Graphics2D g = (Graphics2D)_g.create();
            g.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
            g.setRenderingHint(VisualComponent.KEY_RENDER_SCALED_CONTROLS,
                               VisualComponent.VALUE_RENDER_SCALED_CONTROLS_TRUE);
            int intialpaintable = pageIndex * ppp;
            for (int i = intialpaintable; i < (intialpaintable + ppp) && (i < paintable.length); i++) {
                if (feedbackMonitor != null) {
                	if (feedbackMonitor.isCancelled())
                		throw new UserCancelledException();
                    // Progress only moves forward, since pages may be rendered more than once.
                    if (i >= feedbackMonitor.getProgress())
                        feedbackMonitor.setProgress(i);
                }
                double cx = ix + (curcol * cellwidth);
                double cy = iy + (currow * cellheight);
                Paintable p = paintable[i];
                boolean isCached = false;
                // VisualComponents are uncached for painting and re-cached afterwards if they were
                // cached before.
                if (p instanceof VisualComponent) {
                    isCached = ((VisualComponent)p).isCached();
                    ((VisualComponent)p).uncache();
                }
                Rectangle2D bounds;
                boolean useUpperLeft;
                // A HasBounds paintable maps its own bounds into the cell. Any other paintable
                // uses a rectangle of its size at the origin and is painted with useUpperLeft
                // true.
                if (p instanceof HasBounds) {
                    bounds = ((HasBounds)p).getBounds();
                    useUpperLeft = false;
                }
                else {
                    useUpperLeft = true;
                    bounds = new Rectangle(0, 0, p.getWidth(), p.getHeight());
                }
                AffineTransform oldTransform = g.getTransform();
                // Padding shifts the cell right and down and narrows it once.
                Rectangle2D cellRect =
                    new Rectangle2D.Double(
                        cx + cellpadding,
                        cy + cellpadding,
                        cellwidth - cellpadding,
                        cellheight - cellpadding);
                double centerX = cellRect.getCenterX();
                double centerY = cellRect.getCenterY();
                // Uses the smaller ratio so the whole bounds fit, then centres the result. For
                // example, a 229x112 cell and 400x200 bounds give 0.5725 and 0.56; 0.56 yields
                // 224x112.
                double scale =
                    Math.min(
                        cellRect.getWidth() / bounds.getWidth(),
                        cellRect.getHeight() / bounds.getHeight());
                double pwidth = scale * bounds.getWidth();
                double pheight = scale * bounds.getHeight();
                Rectangle2D newRect =
                    new Rectangle2D.Double(
                        centerX - (pwidth / 2.0),
                        centerY - (pheight / 2.0),
                        pwidth,
                        pheight);
                // Maps the paintable's bounds onto newRect on top of the existing transform, then
                // clips to the bounds in the paintable's own coordinates.
                AffineTransform newTransform = new AffineTransform(oldTransform);
                newTransform.concatenate(
                    AffineTransformUtils.createTransform(bounds, newRect));
                g.setTransform(newTransform);
                Shape oldClip = g.getClip();
                g.clip(bounds);

                p.paint(g, useUpperLeft);
                // Clip and transform are restored before the next cell.
                g.setClip(oldClip);
                g.setTransform(oldTransform);

                if (isCached) {
                    ((VisualComponent)p).cache();
                }
                // Moves to the next column, wrapping to a new row and then back to row 0; a 1x1
                // grid keeps every paintable at the first cell.
                if ((rows > 1) || (columns > 1)) {
                    curcol++;
                    if (curcol >= columns) {
                        curcol = 0;
                        currow++;
                    }
                    if (currow >= rows)
                        currow = 0;
                }
            }
            g.dispose();
            return PAGE_EXISTS;
        }
        else
            return NO_SUCH_PAGE;
    } // end private int print_no_scaling(...)


    /**
     * Places paintables at a fixed scale from the top-left of their grid cells instead of fitting
     * them.
     */
    private int print_scaling(Graphics _g, PageFormat pageFormat, int pageIndex)
    {
        if (paintable == null)
            return NO_SUCH_PAGE;

        double cellpadding = 5; // 5pts

        int ppp = rows * columns; //paintables per page

        // Each column's width is the imageable width minus two paddings per gap and one more. For
        // example, 468 points over 3 columns gives (468 - 20 - 5) / 3, about 147.67.
        double cellwidth = (pageFormat.getImageableWidth() - (columns-1)*cellpadding*2 - cellpadding) / columns;
        double cellheight = (pageFormat.getImageableHeight() - (rows-1)*cellpadding*2 - cellpadding)  / rows;
        // The cell offsets stay zero, so cells start exactly at multiples of the cell size.
        double printscale = scale;
        double celloffsetx = 0;
        double celloffsety = 0;
        int currow = 0;
        int curcol = 0;

        if ((pageIndex*ppp) < paintable.length) { //paper exist
            Graphics2D g = (Graphics2D)_g.create();
            g.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
            g.setRenderingHint(VisualComponent.KEY_RENDER_SCALED_CONTROLS, VisualComponent.VALUE_RENDER_SCALED_CONTROLS_TRUE);
            int intialpaintable = pageIndex*ppp;
            for (int i = intialpaintable; i < (intialpaintable+ppp)&&(i < paintable.length) ; i++) {
                if (feedbackMonitor != null) {
                	if (feedbackMonitor.isCancelled())
                		throw new UserCancelledException();
                    if (i >= feedbackMonitor.getProgress())
                        feedbackMonitor.setProgress(i);
                }
                // isCached determines whether the component was cached before printing begins
                boolean isCached = false;
                if (paintable[i] instanceof VisualComponent) {
                    isCached = ((VisualComponent)paintable[i]).isCached();
                }
                AffineTransform oldt = g.getTransform();
                AffineTransform at;
                Paper paper = pageFormat.getPaper();
                // In landscape, the x translation comes from the paper's bottom margin instead of
                // getImageableX.
                if (pageFormat.getOrientation() == PageFormat.LANDSCAPE) {
                    float mright = (float)(paper.getWidth() - paper.getImageableWidth() - paper.getImageableX());
                    float mbottom = (float)(paper.getHeight() - paper.getImageableHeight() - paper.getImageableY());
                    at = AffineTransform.getTranslateInstance(mbottom, pageFormat.getImageableY());
                }
                else
                	at = AffineTransform.getTranslateInstance(pageFormat.getImageableX(), pageFormat.getImageableY());
                double offx = 0.0;
                double offy = 0.0;
                // Unlike print_no_scaling, the position wraps before it is used and the column
                // advances afterwards. With 2 columns, i = 0 goes to (0,0), i = 1 to (1,0), and
                // for i = 2 curcol 2 wraps to column 0 of row 1.
                if ((rows > 1) || (columns > 1)) {
                    if (currow >= rows)
                        currow = 0;
                    if (curcol >= columns) {
                        curcol = 0;
                        currow++;
                    }
                    offx = (cellwidth * curcol) + celloffsetx;
                    offy = (cellheight * currow) + celloffsety;
                    at.concatenate(AffineTransform.getTranslateInstance(offx, offy));
                    curcol++;
                }
                // For a VisualCanvas the scale is multiplied by 72 / resolution; at resolution 144
                // and scale 1 the canvas is drawn at 0.5.
                if (printscale > 0) {
                    double cellscale = printscale;
                    if (paintable[i] instanceof VisualCanvas) {
                        // adjust for resolution.
                        VisualCanvas vc = (VisualCanvas)paintable[i];
                        double res = vc.getResolution();
                        cellscale = printscale * (72.0 / res);
                    }
                    at.concatenate(AffineTransform.getScaleInstance(cellscale, cellscale));
                }

                // The page translation, cell offset and scale are applied on top of the Graphics'
                // existing transform.
                AffineTransform newt = new AffineTransform(oldt);

                newt.concatenate(at);

                Shape oldClip = g.getClip();
                // A HasBounds paintable is clipped to its width and height from the origin; other
                // paintables are not clipped.
                if (paintable[i] instanceof HasBounds) {
                    HasBounds h = (HasBounds)paintable[i];
                    Rectangle2D r = h.getBounds();
                    g.setTransform(newt);
                    g.clip(new Rectangle2D.Double(0,0,r.getWidth(),r.getHeight()));
                }
                else
                    g.setTransform(newt);

                // Painted with useUpperLeft false under the composed transform.
                paintable[i].paint(g, false);

                // Both the transform and the clip are restored before later paintables on this
                // page.
                g.setTransform(oldt); //restore the original transform
                g.setClip(oldClip);
                
                if (isCached) {
                	//The component was cached before paint. Re-set the cache.
                	// Restores the component to it's prior cached state.
                    ((VisualComponent)paintable[i]).cache();	
                }
            } //end for(...) loop -- the paintables of this page
            g.dispose();
            return PAGE_EXISTS;
        }
        else {
        	return NO_SUCH_PAGE;
        }
    }

    /**
     * Writes the imageable size and origin of pageFormat to standard output.
     */
    private void outPageFormatProperties(PageFormat pageFormat)
    {
        System.out.println("**********Page Properties**********");
        System.out.println("pageFormat.getImageableWidth()="+pageFormat.getImageableWidth());
        System.out.println("pageFormat.getImageableHeight()="+pageFormat.getImageableHeight());
        System.out.println("pageFormat.getImageableX()="+pageFormat.getImageableX());
        System.out.println("pageFormat.getImageableY()="+pageFormat.getImageableY());
    }
    /**
     * Scale constants and the preference keys, all under print.pageformat, that printPaintable
     * reads and writes.
     */
    public static float FIT_TO_PAGE = 1f;
    public static float HALF_PAGE = 0.5f;
    public static String SCALE = "print.pageformat.scale";
    public static String SCALING = "print.pageformat.scaling";
    public static String SCALETOFITPAGE = "print.pageformat.scaletofitpage";
    public static String SCALETOHALFPAGE = "print.pageformat.scaletohalfpage";
    public static String ORIENTATION = "print.pageformat.orientation";
    public static String MARGIN_TOP = "print.pageformat.margin.top";
    public static String MARGIN_BOTTOM = "print.pageformat.margin.bottom";
    public static String MARGIN_LEFT = "print.pageformat.margin.left";
    public static String MARGIN_RIGHT = "print.pageformat.margin.right";
    public static String COLUMNS = "print.pageformat.columns";
    public static String ROWS = "print.pageformat.rows";
    public static String COLLAPSESPACE = "print.pageformat.collapsespace";


	private static final String BUNDLE_NAME = "com.t4l.print.resources.messages";
	private static Strings strings;
	/**
	 * Loads the message bundle once, then resets its locale to the current default on every call.
	 */
	public static Strings getStrings() {
		if (strings == null)
			strings = Strings.getStrings(BUNDLE_NAME);
		strings.setLocale(Locale.getDefault());
		return strings;
	}

}
