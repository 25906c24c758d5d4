/*
 * Provides the shared base for animated media members on the visual canvas. It picks a loader for
 * a local file, a URL or a saved XML tag, draws either a still or the current frame with an
 * optional playback control strip, writes XML and exports HTML. The static factories choose a
 * concrete subclass: animated GIFs get the GIF member, and other files try the DS loader then the
 * QT loader (QT then DS when reading XML). Files no loader reads end in an exception, or in a
 * broken member when reading XML. A static initializer builds extension filters by reflection on
 * the QT and DS member classes, and those filters drive the support checks, loading and HTML
 * export. Transient playback flags, the cached preview image, the control-strip image and its
 * hotspot rectangles are shared between painting here and subclasses that implement the abstract
 * playback methods.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.ds.DSMiddleMan;
import com.t4l.error.ErrorManager;
import com.t4l.gif.Gif;
import com.t4l.html.HTMLUtils;
import com.t4l.html.StyleSheetManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.FileManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.UnsupportedFileException;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Subclasses supply playback (start, stop, pause, setTime, getCurrentTime) and the images to draw
 * (getCurrentImage, getMediaTypeImage). This class keeps the user settings as member values and
 * handles bounds, painting, saving and export around them.
 */
public abstract class VisualAnimationMember extends VisualAnimation
        implements Animation, Serializable
{
    /**
     * Keys for member values. AUTOPLAY, LOOPING and SHOWCONTROLS hold Booleans read by the is*
     * getters, PREVIEW_KEY holds the URL that getPreviewImage loads, and IMAGE_BOUNDS_KEY holds
     * the member's untransformed shape.
     */
    public static final String AUTOPLAY_KEY = "autoplay";
    public static final String LOOPING_KEY = "looping";
    public static final String SHOWCONTROLS_KEY = "showControls";
    public static final String PREVIEW_IMAGE_KEY = "preview.image";
    public static final String PREVIEW_KEY = "movie.preview";
    public static final String IMAGE_BOUNDS_KEY = "bounds";
    /**
     * Control artwork is loaded once when the class loads, and drawControlsImage lays the strip
     * out from these images' sizes, so the strip height is always the play button height plus 2.
     */
    static final BufferedImage playButton = Tech4Learning.getImage(
            "visual/controls/resources/play.png");
    static final BufferedImage stopButton = Tech4Learning.getImage(
            "visual/controls/resources/stop.png");
    static final BufferedImage pauseButton = Tech4Learning.getImage(
            "visual/controls/resources/pause.png");
    static final BufferedImage rewindButton = Tech4Learning
            .getImage("visual/controls/resources/rewind.png");
    static final BufferedImage forwardButton = Tech4Learning
            .getImage("visual/controls/resources/forward.png");
    static final BufferedImage scrubberLeftCap = Tech4Learning
            .getImage("visual/controls/resources/scrubber_leftcap.png");
    static final BufferedImage scrubberRightCap = Tech4Learning
            .getImage("visual/controls/resources/scrubber_rightcap.png");
    static final BufferedImage scrubber = Tech4Learning
            .getImage("visual/controls/resources/scrubber_middle.png");
    static final BufferedImage thumb = Tech4Learning
            .getImage("visual/controls/resources/thumb.png");
    /**
     * Values for setControllerButtonClick. drawControlsImage compares buttonClick with PLAY, REW
     * and FFW to overlay the pressed state; SCRUBBER and THUMB get no overlay there.
     */
    public static final int PLAY_BUTTON = 0;
    public static final int REW_BUTTON = 1;
    public static final int FFW_BUTTON = 2;
    public static final int SCRUBBER_BUTTON = 3;
    public static final int THUMB_BUTTON = 4;

    /** Returns true if the file is a readable animation file. */
    public static boolean supportsFile(File f)
    {
        // Directories and unreadable files are rejected before any suffix test.
        if (f.isDirectory() || !f.canRead())
            return false;

        // A .gif suffix decides the result on its own, so a still GIF returns false here even
        // though FILE_FILTER, which always holds the GIF filter, would accept it.
        if (f.toString().toLowerCase().endsWith(".gif"))
        {
            //only animated GIFs count as animations
            return Gif.isAnimatedGif(f);
        }

        // Any other suffix passes only if a QT or DS filter was added to FILE_FILTER when the
        // class loaded.
        return FILE_FILTER.accept(f);
    }

    /**
     * Returns true if files with the given extension can be read.
     *
     * @param type the file extension
     * @return true if supported file type
     */
    public static boolean supportsReadingFileType(String type)
    {
        // Unlike supportsFile, this answers by extension only, so "gif" or "GIF" returns true
        // whether or not a file is animated. QT is checked first, then DS, each only when its
        // filter exists and its bridge reports it works.
        if (type == null || type.length() == 0)
            return false;

        boolean supports = false;
        if (QT_FILE_FILTER != null && QTMiddleMan.isQTJavaWorking())
        {
            supports = QT_FILE_FILTER.acceptsExtension(type);
        }

        if (!supports && DS_FILE_FILTER != null && DSMiddleMan.isDSJavaWorking())
        {
            supports = DS_FILE_FILTER.acceptsExtension(type);
        }

        if (!supports && type.equalsIgnoreCase("gif"))
        {
            supports = true;
        }
        return supports;
    }

    public static VisualMember createMember(File f, Repaintable r, Cancellable cancellable)
            throws Exception
    {
        // Progress feedback appears only when the cancellable is also a FeedbackMonitor; otherwise
        // pm stays null and every pm call is skipped.
        FeedbackMonitor pm = null;
        if (cancellable instanceof FeedbackMonitor)
            pm = (FeedbackMonitor) cancellable;

        if (pm != null)
        {
            pm.setNote(VisualComponent.strings.get("importingFilesMessage2", f.getName()));
            pm.setIndeterminate(true);
        }
        VisualMember ret = null;

        boolean brokenFile = false;
        try
        {
            // Animated GIFs become GIF members. A still GIF is handed to
            // VisualMember.createVisualMember and its first result is returned, so it never
            // reaches the loaders below.
            if (f.toString().toLowerCase().endsWith(".gif"))
            {
                if (Gif.isAnimatedGif(f))
                {
                    ret = new com.t4l.visual.animation.VisualGIFAnimationMember(r, f, cancellable);
                    if (pm != null)
                        pm.finish();
                    return ret;
                }
                // pm is null unless the cancellable is a FeedbackMonitor.
                VisualMember[] m = VisualMember.createVisualMember(f, pm);
                if (pm != null)
                    pm.finish();

                if (m != null && m.length > 0)
                    return m[0];
                return m[0]; //this may throw an exception
}

            //try the DS loader
            if (OSTricks.usingWindows && DS_FILE_FILTER != null && DS_FILE_FILTER.accept(f))
            {
                // The DS loader runs only on Windows and only when its filter exists and accepts
                // the file. A failure is logged and leaves ret null so the QT loader can try.
                try
                {
                    ret = new com.t4l.visual.animation.VisualDSAnimationMember(r, f, cancellable);
                }
                catch (Throwable t)
                {
                    ErrorManager.println(t);
                }
            }

            //try the QT loader
            if (ret == null && QTMiddleMan.isQTJavaWorking())
            {
                // QT is tried only when DS produced nothing, for example on another system or
                // after a DS failure, and only when the QT bridge works.
                try
                {
                    ret = new com.t4l.visual.animation.VisualQTAnimationMember(r, f, cancellable);
                }
                catch (Throwable t)
                {
                    ErrorManager.println(t);
                }
            }
        }
        catch (Throwable t)
        {
            // Any other failure is printed here and flow continues to the null check below, which
            // turns a missing member into UnsupportedFileException.
            if (pm != null)
                pm.finish();
            t.printStackTrace();
        }

        // Reached with ret null when no loader produced a member. The path and readability go to
        // standard error before the throw.
        if (ret == null)
        {
            brokenFile = true;
            System.err.println("file: " + f.getAbsolutePath());
            System.err.println("canRead(): " + f.canRead());
            throw new UnsupportedFileException("Unable to read file: " + f.getName());

        }

        if (pm != null)
            pm.finish();

        return ret;
    }

    public static VisualMember createMember(URL url, Repaintable r, Cancellable cancellable)
            throws Exception
    {
        // The type comes from MiscIO.getFileType, and the temp file's base name is the last URL
        // path segment without its suffix: a URL ending in /clips/intro.mov gives intro.
        String type = MiscIO.getFileType(url, true);
        String s = url.toString();
        String fileName = s.substring(s.lastIndexOf("/") + 1);
        //strip the suffix
        fileName = MiscIO.getFileNameWithoutSuffix(fileName);

        File file = FileManager.createTempFile(null, fileName, type, true);
        MiscIO.downloadURL(url, file, cancellable instanceof FeedbackMonitor ? (FeedbackMonitor) cancellable : null);
        // Cancellation is checked after the download, so a cancelled download never reaches the
        // loaders.
        if (cancellable != null && cancellable.isCancelled())
            throw new UserCancelledException();
        VisualMember m = createMember(file, r, cancellable);
        // The member points at a downloaded temp file, so it takes the URL's file name and is
        // flagged to embed its media on save instead of referring to that path.
        if (m instanceof VisualAnimationMember)
        {
            m.setName(fileName);
            ((VisualAnimationMember)m).forceEmbedWhenSaving();
        }
        return m;
    }

    public static VisualMember read(XMLTag tag, Hashtable resourceTable, FeedbackMonitor pm)
    {
        // The loader is chosen by the extension of original_filename, or of resource when that tag
        // is absent. The value is lower-cased before testing.
        XMLTag t = tag.getTag("original_filename");
        if (t == null)
            t = tag.getTag("resource");

        if (t != null)
        {
            String resource = t.getValue().toLowerCase();
            if (resource.endsWith(".gif"))
            {
                return new com.t4l.visual.animation.VisualGIFAnimationMember(tag, resourceTable, pm);
            }

            String fileType = MiscIO.getSuffix(resource, true);
            // Reading XML checks QT before DS, the reverse of createMember, each only when its
            // bridge works. An extension neither matches, or a missing tag, yields a
            // VisualBrokenAnimationMember instead of an exception.
            if (QTMiddleMan.isQTJavaWorking())
            {
                String[] s = VisualQTAnimationMember.getSupportedFileTypes();
                for (int i = 0; i < s.length; ++i)
                {
                    if (fileType.equalsIgnoreCase(s[i]))
                    {
                        return new VisualQTAnimationMember(tag, resourceTable, pm);
                    }
                }
            }

            //try the DS loader
            if (DSMiddleMan.isDSJavaWorking())
            {
                String[] s = VisualDSAnimationMember.getSupportedFileTypes();

                for (int i = 0; i < s.length; ++i)
                {
                    if (fileType.equalsIgnoreCase(s[i]))
                    {
                        return new VisualDSAnimationMember(tag, resourceTable, pm);
                    }
                }
            }
        }
        return new VisualBrokenAnimationMember(tag, resourceTable, pm);
    }

    /**
     * The playback flags are transient, so a deserialized member starts neither running nor
     * paused. drawControlsImage reads both to choose the pause or play icon.
     */
    transient boolean running = false;
    transient boolean paused = false;
    /**
     * Caches the File for the path stored under the original_file value. getOriginalFile fills it
     * lazily, and setOriginalFile keeps the field and the value in step.
     */
    private File orgFile = null;
    transient Repaintable frame;

    public File getOriginalFile()
    {
        if (orgFile != null)
            return orgFile;
        // When no File is cached, it is rebuilt from the stored path string and kept for later
        // calls.
        String s = (String) getValue("original_file");
        orgFile = new File(s);
        return orgFile;
    }

    public void setOriginalFile(File f)
    {
        // The absolute path is also stored as a member value, so getOriginalFile can rebuild the
        // File from it whenever the field is null.
        orgFile = f;
        setValue("original_file", orgFile.getAbsolutePath());
    }

    /**
     * Writes this member as XML, embedding the media file and preview image as resources.
     * @param out stream to write to
     * @param offset indentation prefix
     * @param rm resource manager receiving the resources
     */
    public void outputXML(final PrintStream out, String offset, final ResourceManager rm)
    {
        String resourceName = null;
        // Embedding adds the file to the resource manager under its base name, normalized and
        // stripped of dots, plus its original suffix. addUniqueResource may hand back a different
        // name, and the resource tag records the returned one.
        if (this.shouldEmbed() && getOriginalFile() != null && getOriginalFile().exists())
        {
            File theFile = this.getOriginalFile();
            String objName = MiscIO.getFileNameWithoutSuffix(theFile);
            objName = MiscIO.normalize(objName, true);
            objName = MiscIO.replaceText(objName, ".", "", true);
            objName += "." + MiscIO.getSuffix(theFile);
            resourceName = rm.addUniqueResource(objName, new FileResourceWriter((theFile)));
            out.println(offset + "<key>animation</key>\n" + offset + "<resource>" + resourceName + "</resource>");

        }
        else
        {
            // Without embedding, only the file's name is written, not its full path.
            out.println(offset + "<original_filename>" + this.getOriginalFile().getName() +
                             "</original_filename>");
        }
        // The preview goes in as a separate resource through the anonymous EncodedResourceWriter,
        // which writes it as PNG when asked to encode.
        if (this.getPreviewImage() != null)
        {
            final BufferedImage bi = this.getPreviewImage();
            String name = rm.addUniqueResource("preview.png", new EncodedResourceWriter() {

                public void encodeResource(OutputStream out)
                {
                    ImageUtilities.writeImage(bi, out, "png", null);
                }

                public boolean isComparable()
                {
                    return true;
                }
            },
                                   3);
            out.println(offset + "<key>" + PREVIEW_KEY + "</key>\n" + offset + "<resource>" + name +
                             "</resource>");

        }

        // The animation and preview values are blanked so that super.outputXML does not write them
        // again beside the resource tags above. The preview URL is put back afterwards.
        setValue("animation", null, true);
        Object previewFile = getValue(PREVIEW_KEY);
        setValue(PREVIEW_KEY, null, true);

        super.outputXML(out, offset, rm);
        setValue(PREVIEW_KEY, previewFile, true);
    }

    /**
     * @return the XML object type of this member
     */
    public String getXMLObjectType()
    {
        return "animation";
    }

    public File getFile()
    {
        return getOriginalFile();
    }

    public void setRepaintable(Repaintable repaintable)
    {
        frame = repaintable;
    }

    public Repaintable getRepaintable()
    {
        return this.frame;
    }

    public abstract void start();

    public abstract void stop();

    public abstract void pause();

    public abstract void setTime(int time);

    /**
     * Maps a fraction of the length to a time. The fraction is clamped to 0..1, so with a length
     * of 2000, 0.25 gives setTime(500) and 1.5 gives setTime(2000). The int cast truncates, and
     * with the base getLength of 0 every fraction gives 0.
     */
    public void setTime(float f)
    {
        if (f > 1f)
            f = 1f;
        if (f < 0f)
            f = 0;

        int time = (int) (getLength() * f);
        setTime(time);
    }

    /**
     * v is a percentage of the whole length added to the current time. With length 2000, a v of 10
     * adds 200, so 300 becomes setTime(500). A negative v moves back, and the sum is passed on
     * without clamping.
     */
    public void incrementTime(float v)
    {
        int time = getCurrentTime();
        int offset = (int) (getLength() * (v / 100f));
        setTime(time + offset);
    }

    public boolean isRunning()
    {
        return running;
    }

    public void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    public boolean isPaused()
    {
        return this.paused;
    }

    public void setRunning(boolean running)
    {
        this.running = running;
    }

    /**
     * An unset value means autoplay on. Below, looping defaults to off and controls default to on.
     */
    public boolean isAutoplay()
    {
        Boolean b = (Boolean) getValue(AUTOPLAY_KEY);
        if (b == null)
            return true;
        return b.booleanValue();
    }

    public void setAutoplay(boolean autoplay)
    {
        // Writes only when the value differs from the effective one, so a default that is never
        // changed stays unset.
        if (autoplay != isAutoplay())
            setValue(AUTOPLAY_KEY, new Boolean(autoplay));
    }

    public boolean isLooping()
    {
        Boolean b = (Boolean) getValue(LOOPING_KEY);
        if (b == null)
            return false;
        return b.booleanValue();
    }

    public void setLooping(boolean loop)
    {
        if (loop != isLooping())
            setValue(LOOPING_KEY, new Boolean(loop));
    }

    public boolean isShowingControls()
    {
        Boolean b = (Boolean) getValue(SHOWCONTROLS_KEY);
        if (b == null)
            return true;
        return b.booleanValue();
    }

    public void setShowingControls(boolean showcontrols)
    {
        if (showcontrols != isShowingControls())
            setValue(SHOWCONTROLS_KEY, new Boolean(showcontrols));
    }

    public boolean supportsSettings()
    {
        return true;
    }

    public Rectangle2D getBounds(boolean applyTransform, boolean considerClipping)
    {
        // The stored bounds may be any Shape. A non-rectangle is replaced by its bounding
        // rectangle and written back, so later calls skip the conversion.
        Shape s = (Shape) getValue(IMAGE_BOUNDS_KEY);
        if (!(s instanceof Rectangle2D))
        {
            s = MiscAWT.getBounds(s, null, null);
            setValue(IMAGE_BOUNDS_KEY, s);
        }
        Rectangle2D r = (Rectangle2D) s;
        // With applyTransform, the member transform is applied and the box of the result taken: a
        // 100 by 50 rectangle rotated 90 degrees gives a 50 by 100 box. The clone keeps callers
        // from changing the stored value.
        if (applyTransform)
            r = getTransform().createTransformedShape(r).getBounds2D();
        return (Rectangle2D) r.clone();
    }

    public void setBounds(Rectangle2D newBounds)
    {
        // Locked members ignore new bounds. The clone keeps the caller's rectangle separate from
        // the stored one.
        if (isLocked())
            return;

        setValue(IMAGE_BOUNDS_KEY, newBounds.clone());
    }

    public Shape getMemberOutline(boolean includeStroke)
    {
        // Outlines use the untransformed bounds, so the outline is the member's plain rectangle.
        return getBounds(false, true);
    }

    public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest)
    {
        // A supplied dest is reset and reused, so the caller gets the same object back holding
        // only the bounds rectangle.
        if (dest == null)
            dest = new GeneralPath();
        else
            dest.reset();

        Shape s = getBounds(false, true);
        dest.append(s, true);
        return dest;
    }

    public boolean canAdjustFps()
    {
        return false;
    }

    public AudioTrack getAudioTrack(int index)
    {
        return null;
    }

    public int getAudioTrackCount()
    {
        return 0;
    }

    public int getFrameCount()
    {
        return 0;
    }

    public int getFrameLength(int which, int timescale)
    {
        return 0;
    }

    public double getLength()
    {
        return 0;
    }

    public int getPreferredTimeScale()
    {
        return 0;
    }

    public boolean isFrameAlphaEnabled(int frame)
    {
        return false;
    }

    /** Note: don't call this. not supported. */
    public Rectangle[] paint(Graphics2D g, int frame)
    {
        return null;
    }

    public void setFps(int fps)
    {
    }

    public void assign(Object obj)
    {
    }

    public Object clone()
    {
        return null;
    }

    /**
     * Moves this member and its children.
     * @param x horizontal offset
     * @param y vertical offset
     */
    public void translateMember(double x, double y)
    {
        // A locked member moves neither itself nor its children.
        if (isLocked())
            return;
        Rectangle2D r = getBounds(false, true);
        r = (Rectangle2D)MiscAWT.translate(r, x, y);
        setBounds(r);
        translateChildrenMembers(x, y);
    }

    protected void translateChildrenMembers(double dx, double dy)
    {
        // Each child counted by getRealChildCount is cast to VisualMember and moved with its own
        // translate.
        for (int a = 0; a < getRealChildCount(); ++a)
        {
            VisualMember m = (VisualMember) getChildAt(a);
            m.translate(dx, dy);
        }
    }

    /**
     * What gets painted depends on isRunning and the current frame, so a cached paint could show a
     * stale frame.
     */
    public boolean isPaintCacheable(boolean previewMode)
    {
        return false;
    }

    public void paintMember(Graphics2D g, boolean destOver)
    {
        // Missing include-controls and playback hints are filled with their false values before
        // they are compared below. They stay set on g for later painting.
        if (g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS) == null)
            g.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);

        if (g.getRenderingHint(KEY_PLAYBACK_MODE) == null)
            g.setRenderingHint(KEY_PLAYBACK_MODE, VALUE_PLAYBACK_MODE_FALSE);
        boolean paintingControls = g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS).equals(
                VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);

        // Controls are also drawn at quality resolution or in playback mode, even when the
        // include-controls hint is false.
        if ((g.getRenderingHint(VisualComponent.KEY_RESOLUTION) != null && g.getRenderingHint(VisualComponent.KEY_RESOLUTION).equals(VALUE_RESOLUTION_QUALITY)) ||
                 g.getRenderingHint(VisualComponent.KEY_PLAYBACK_MODE).equals(VisualComponent.VALUE_PLAYBACK_MODE_TRUE))
        {
            paintingControls = true;
        }

        BufferedImage bi = null;
        // A running member shows its current frame. A stopped one shows the preview image, which
        // may itself be a copy of getCurrentImage.
        if (isRunning())
        {
            bi = getCurrentImage();
        }
        else
            bi = getPreviewImage();

        if (bi != null)
        {
            if (isShowingControls() && paintingControls)
            {
                paintControls(g, bi);
            }
            else
            {
                drawImage(g, bi, getBounds(false, true), null);
            }
        }
        else if ((bi = getMediaTypeImage()) != null)
        {
            // With no frame, the media-type icon is centred in the bounds at its own pixel size on
            // a white fill with a dark grey border. A 32 by 32 icon in bounds at 0,0 sized 100 by
            // 80 lands at 34,24.
            Rectangle2D b = getBounds(false, true);
            Rectangle2D d = new Rectangle2D.Double(b.getCenterX() - (bi.getWidth() * 0.5),
                                                   b.getCenterY() - (bi.getHeight() * 0.5),
                                                   bi.getWidth(), bi.getHeight());

            g.setColor(Color.white);
            g.fill(b);

            g.setColor(Color.darkGray);
            g.draw(b);

            // The clip is narrowed to the bounds so a large icon cannot spill past the member,
            // then restored for later painting.
            Shape clip = g.getClip();
            g.setClip(b);
            drawImage(g, bi, d, null);
            g.setClip(clip);
        }
    }

    /**
     * The strip is sized in device pixels, and its height is divided by the vertical scale to find
     * how much member space it takes. A 20 pixel button gives a 22 pixel strip, which at scale 2
     * uses 11 units, so a member 100 units tall shows its frame in the top 89.
     */
    private void paintControls(Graphics2D g, BufferedImage bi)
    {
        if (!isShowingControls())
            return;

        AffineTransform originalTransform = g.getTransform();
        double abstractControlHeight = ((playButton.getHeight() + 2) / originalTransform.getScaleY());

        Rectangle2D r = getBounds(false, true);
        Rectangle2D nr = new Rectangle2D.Double(r.getX(), r.getY(),
                r.getWidth(), r.getHeight() - abstractControlHeight);

        // If the member is no taller than the strip, no frame is drawn and only the controls
        // appear.
        if (nr.getWidth() > 0 && nr.getHeight() > 0)
            drawImage(g, bi, nr, null);

        // The new transform starts at the bottom left of the frame area and undoes the zoom, so
        // the control images are drawn one to one in pixels. The member width, converted to pixels
        // and rounded, sets the strip width.
        AffineTransform nt = new AffineTransform(originalTransform);
        nt.translate(r.getX(), nr.getMaxY());
        nt.scale(1.0 / originalTransform.getScaleX(), 1.0 / originalTransform.getScaleY());

        int width = (int) (r.getWidth() * originalTransform.getScaleX() + 0.5);
        int height = (int) (r.getHeight() * originalTransform.getScaleY() + 0.5);

        g.setTransform(nt);
        g.drawImage(this.drawControlsImage(width, height, true), 0, 0, null);

        // Restoring the transform keeps later painting on g in member coordinates.
        g.setTransform(originalTransform);
    }

    /**
     * Control strip cache. controlsImage comes from ImageUtilities.checkoutImage and is
     * reallocated only when the requested width differs, and controlWidth is compared with the
     * width before any redraw.
     */
    transient int controlWidth = -1;
    transient BufferedImage controlsImage;

    /** Bounds of the control parts, keyed by the *_RECT names. */
    transient Hashtable controlRects;
    /**
     * Keys for controlRects. Each rectangle is in the pixel space of the width and height passed
     * to drawControlsImage, with y measured from the top of that area.
     */
    public static final String CONTROLS_RECT = "controlsrect";
    public static final String PLAY_RECT = "playrect";
    public static final String REW_RECT = "rewrect";
    public static final String FFW_RECT = "ffwrect";
    public static final String THUMB_RECT = "thumbrect";
    public static final String SCRUBBER_RECT = "scrubberrect";

    /**
     * Returns the live table itself. It is null before the first drawControlsImage call and lacks
     * THUMB_RECT until a call with enabled set.
     */
    public Hashtable getControlHotspots()
    {
        return controlRects;
    }

    /**
     * Redraws the whole strip unless the early return applies. The old image is checked back in
     * before a new one is checked out at the new width.
     */
    protected BufferedImage drawControlsImage(int width, int height, boolean enabled)
    {
        if (controlWidth == width && controlsImage != null)
            return controlsImage;

        if (controlsImage == null || controlsImage.getWidth() != width)
        {
            if (controlsImage != null)
                ImageUtilities.checkinImage(controlsImage);
            controlsImage = ImageUtilities.checkoutImage(width, playButton.getHeight() + 2);
        }

        if (controlRects == null)
            controlRects = new Hashtable();

        // The scrubber takes whatever width the fixed-size parts leave, less one pixel. With a 300
        // pixel strip and each button and cap 20 wide, it gets 300 - 100 - 1 = 199.
        final int scrubberWidth = width - playButton.getWidth() - scrubberLeftCap.getWidth() -
                                  scrubberRightCap.getWidth() - rewindButton.getWidth() -
                                  forwardButton.getWidth() - 1;

        // height becomes the top of the strip within the caller's area, so hotspots are reported
        // there while drawing inside the image still starts at 0. An area 240 high with a 22 pixel
        // strip puts the strip at y 218.
        height -= controlsImage.getHeight();
        Rectangle2D rect = new Rectangle2D.Double(0, height, controlsImage.getWidth(),
                                                  controlsImage.getHeight());
        controlRects.put(CONTROLS_RECT, rect);

        Graphics2D g = controlsImage.createGraphics();

        g.setColor(Color.lightGray);
        g.fillRect(0, 0, controlsImage.getWidth(), controlsImage.getHeight());

        // Parts are drawn left to right, one pixel in from the top and left edge: play or pause,
        // left cap, scrubber, right cap, rewind, forward. x advances by each image's width.
        final int y = 1;
        int x = 1;

        rect = new Rectangle2D.Double(x, height + y, playButton.getWidth(), playButton.getHeight());
        controlRects.put(PLAY_RECT, rect);
        // The pause icon shows only while running and not paused. The pressed overlay uses
        // pauseButton's size for either icon.
        if (isRunning() && !isPaused())
            g.drawImage(pauseButton, x, y, null);
        else
            g.drawImage(playButton, x, y, null);
        if (buttonClick == PLAY_BUTTON)
            {
                g.setColor(clickColor);
                g.fillRect(x, y, pauseButton.getWidth(), pauseButton.getHeight());
            }

        x += playButton.getWidth();
        g.drawImage(scrubberLeftCap, x, y, null);
        x += scrubberLeftCap.getWidth();
        // scrubberStart is kept for placing the thumb. With the 1 pixel margin, a 20 wide play
        // button and a 20 wide left cap, it is 41.
        final int scrubberStart = x;
        rect = new Rectangle2D.Double(x, height + y, scrubberWidth, scrubber.getHeight());
        controlRects.put(SCRUBBER_RECT, rect);
        g.drawImage(scrubber, scrubberStart, y, scrubberWidth, scrubber.getHeight(), null);

        x += scrubberWidth;
        g.drawImage(scrubberRightCap, x, y, null);
        x += scrubberRightCap.getWidth();

        rect = new Rectangle2D.Double(x, height + y, rewindButton.getWidth(), rewindButton.getHeight());
        controlRects.put(REW_RECT, rect);
        g.drawImage(rewindButton, x, y, null);
        if (buttonClick == REW_BUTTON)
            {
                g.setColor(clickColor);
                g.fillRect(x, y, rewindButton.getWidth(), rewindButton.getHeight());
            }
        x += rewindButton.getWidth();
        rect = new Rectangle2D.Double(x, height + y, forwardButton.getWidth(),
                                      forwardButton.getHeight());
        controlRects.put(FFW_RECT, rect);
        g.drawImage(forwardButton, x, y, null);
        if (buttonClick == FFW_BUTTON)
            {
                g.setColor(clickColor);
                g.fillRect(x, y, forwardButton.getWidth(), forwardButton.getHeight());
            }

        x += forwardButton.getWidth();
        if (enabled)
        {
            // The thumb is centred on the played fraction of the scrubber. At time 500 of length
            // 2000, p is 0.25, so with start 41, width 199 and a 10 wide thumb it sits at (int)(41
            // + 49.75 - 5) = 85.
            double p = getCurrentTime() / getLength();
            int sx = (int) (scrubberStart + (p * scrubberWidth) - (.5 * thumb.getWidth()));
            rect = new Rectangle2D.Double(sx, height + y, thumb.getWidth(), thumb.getHeight());
            controlRects.put(THUMB_RECT, rect);
            g.drawImage(thumb, sx, y, null);

        }

        // A disabled strip is washed out with half-transparent light grey and gets no thumb and no
        // THUMB_RECT entry.
        if (!enabled)
        {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            g.setColor(Color.lightGray);
            g.fillRect(0, 0, controlsImage.getWidth(), controlsImage.getHeight());
        }

        g.dispose();

        return controlsImage;
    }

    /**
     * Translucent black, alpha 100 of 255, laid over a pressed button. A buttonClick of -1 matches
     * no button constant, so nothing is drawn pressed.
     */
    transient Color clickColor = new Color(0, 0, 0, 100);
    transient int buttonClick = -1;

    /** Sets which controller button is shown as pressed. */
    public void setControllerButtonClick(int c)
    {
        buttonClick = c;
    }

    transient BufferedImage previewImage;

    /**
     * Lookup order is the cached image, then the image at the URL stored under PREVIEW_KEY, then a
     * copy of the current frame. Whichever is reached is kept in the transient field for later
     * calls.
     */
    public BufferedImage getPreviewImage()
    {
        if (previewImage != null)
            return previewImage;

        Object previewFile = getValue(PREVIEW_KEY);
        if (previewFile != null)
        {
            previewImage = ImageUtilities.getBufferedImage((URL) previewFile, false);
            if (previewImage != null)
                return previewImage;
        }

        BufferedImage ci = getCurrentImage();
        previewImage = ImageUtilities.copy(ci);

        return previewImage;
    }

    public void cache()
    {
        // Only an existing preview is written out under the cached image path key, before the
        // superclass caches the rest.
        if (previewImage != null)
        {
            cache(previewImage, "cached image path");
        }
        super.cache();
    }

    public void uncache()
    {
        // The preview is reloaded only when a cached path was stored. A failure is logged and
        // leaves previewImage unchanged.
        if (getValue("cached image path") != null)
            {
                try
                {
                    this.previewImage = uncache(null, "cached image path");
                }
                catch (Exception e)
                {
                    ErrorManager.println(e);
                }
            }
        super.uncache();
    }

    public abstract int getCurrentTime();

    public abstract BufferedImage getCurrentImage();

    public abstract BufferedImage getMediaTypeImage();

    public void flipHorizontal(Rectangle2D r)
    {
    }

    public void flipVertical(Rectangle2D r)
    {
    }

    transient boolean repaintQueued = false;
    transient Runnable repainterRunnable;

    /**
     * Coalesces repaint requests: while one runnable is queued on the Swing event thread, further
     * calls return at once. The flag is cleared only after that repaint runs.
     */
    protected void needToRepaint()
    {
        if (repaintQueued)
            return;

        repaintQueued = true;

        SwingUtilities.invokeLater(getRepaintRunnable());
    }

    private Runnable getRepaintRunnable()
    {
        // One Runnable is created lazily and reused for every queued repaint. It skips the repaint
        // when no Repaintable is set but still clears the flag.
        if (repainterRunnable == null)
        {
            repainterRunnable = new Runnable() {
                public void run()
                {
                    if (frame != null)
                        frame.repaint(VisualAnimationMember.this);
                    repaintQueued = false;
                }
            };
        }
        return repainterRunnable;
    }

    public static SuffixFileFilter GIF_FILE_FILTER;
    public static SuffixFileFilter QT_FILE_FILTER;
    public static SuffixFileFilter DS_FILE_FILTER;
    public static CombinedFilenameFilter FILE_FILTER;

    /**
     * Builds the extension filters at class load. The QT and DS member classes are reached by
     * reflection, so a failure to load or call them is swallowed and leaves that filter null, and
     * the code reading these filters tests for null.
     */
    static
    {
        Vector v = new Vector();

        GIF_FILE_FILTER = new SuffixFileFilter("gif");

        String[] s = null;
        v.clear();
        try
        {
            Class c = Class.forName("com.t4l.visual.animation.VisualQTAnimationMember");
            Method m = c.getMethod("getSupportedFileTypes", null);
            s = (String[]) m.invoke(null, null);
        }
        catch (Throwable e)
        {
        }

        if (s != null)
        {
            // Duplicate extensions are dropped before the filter is built, so a list holding mov
            // twice gives one mov. The check is case-sensitive, so mov and MOV would both stay.
            for (int i = 0; i < s.length; ++i)
            {
                if (!v.contains(s[i]))
                    v.add(s[i]);
            }

            QT_FILE_FILTER = new SuffixFileFilter((String[]) v.toArray(new String[v.size()]));
        }

        v.clear();
        try
        {
            Class c = Class.forName("com.t4l.visual.animation.VisualDSAnimationMember");
            Method m = c.getMethod("getSupportedFileTypes", null);
            s = (String[]) m.invoke(null, null);
        }
        catch (Throwable e)
        {
        }
        if (s != null)
        {
            for (int i = 0; i < s.length; ++i)
            {
                if (!v.contains(s[i]))
                    v.add(s[i]);
            }

            DS_FILE_FILTER = new SuffixFileFilter((String[]) v.toArray(new String[v.size()]));
        }

        // The combined filter always holds the GIF filter. The QT and DS filters join only when
        // they were built and their bridges work at class-load time.
        FILE_FILTER = new CombinedFilenameFilter(GIF_FILE_FILTER, "Animation Files");
        if (QT_FILE_FILTER != null && QTMiddleMan.isQTJavaWorking())
            FILE_FILTER.addFilter(QT_FILE_FILTER);
        if (DS_FILE_FILTER != null && DSMiddleMan.isDSJavaWorking())
            FILE_FILTER.addFilter(DS_FILE_FILTER);
    }

    /** Builds a normalized resource file name from the member name with the given extension. */
    protected String nameExtension(String name, String pext)
    {
        // The member name, lower-cased, replaces the given name when set, and its suffix is kept
        // only if it equals pext ignoring case. So intro.avi with pext mov ends in .mov, and the
        // fallback movie has no dot and gets pext. The base is then normalized and stripped of
        // dots before the extension is added back.
        String memberName = getName();
        if (memberName != null)
            name = memberName.toLowerCase();
        String ext = pext;
        if (name.lastIndexOf('.') >= 0)
            ext = MiscIO.getSuffix(name);
        if (!ext.equalsIgnoreCase(pext))
            ext = pext;

        name = MiscIO.getFileNameWithoutSuffix(name);
        name = MiscIO.normalize(name, true);
        name = MiscIO.replaceText(name, ".", "", true);
        return name + "." + ext;
    }

    //--- Export HTML

    /**
     * Exports this member as HTML.
     * @param writer writer
     * @param offset offset
     * @param rm resource manager
     * @param style style sheet manager
     * @param d dimension
     * @throws java.io.IOException io exception
     */
    public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm,
                           StyleSheetManager style, Dimension d) throws IOException
    {
        // Any shadow is written first as its own markup, ahead of this member's divs.
        if (this.isShadowActive())
            exportHTMLShadow(writer, offset, rm, style, d);

        String lf = "\r\n";

        Dimension dim = d;

        // The exported media is the original file, added under a unique name that nameExtension
        // builds from movie and the file's suffix.
        ResourceWriter resourceWriter = new FileResourceWriter(this.getOriginalFile());

        Rectangle2D r = this.getBounds();
        r = MiscAWT.round(r);

        String objName = nameExtension("movie", MiscIO.getSuffix(this.getOriginalFile()));

        String sourceName = rm.addUniqueResource(objName, resourceWriter);

        // Alt text is the member name when one is set, and it is HTML-encoded before use.
        String altTag = sourceName.substring(6);
        if (getName() != null)
            altTag = getName();
        if (altTag.equals(sourceName))
            altTag = sourceName.substring(6);
        altTag = HTMLUtils.encode(altTag);

        VisualCanvas canvas = getCanvas();
        Rectangle2D c = canvas.getBounds();

        // Outside a table, the outer div is placed in percent of the canvas and the inner div
        // fills it. Bounds at x 50 with width 200 on a 400 wide canvas give left 12.5% and width
        // 50%.
        String ptop = HTMLUtils.formatDouble(100 * (r.getY() / c.getHeight()));
        String pleft = HTMLUtils.formatDouble(100 * (r.getX() / c.getWidth()));
        String pwidth = HTMLUtils.formatDouble(100 * (r.getWidth() / c.getWidth()));
        String pheight = HTMLUtils.formatDouble(100 * (r.getHeight() / c.getHeight()));

        String styleTop = "0";
        String styleLeft = "0";
        String styleWidth = "100";
        String styleHeight = "100";

        VisualTable parentTable = getParentTable(this);
        boolean inTable = parentTable != null;

        String tableClass = "";
        if (inTable)
        {
            tableClass = "class=\"table" + parentTable.getID() + "\"";
        }
        String bgcss = "";
        Color ccolor = (Color) getValue("cell background");
        if (ccolor != null)
            bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";

        // Inside a table, the outer div takes the table.cell transient values, and the inner div
        // is sized in percent of the cell and offset by alignment. A member 50 high in a 100 high
        // cell gets height 50%, and with the default vAlign of .5, top 25%.
        if (inTable)
        {
            Rectangle2D cellBounds = parentTable.getMemberCellBounds(this, true);

            ptop = ((Integer) getTransientValue("table.cell.top")).toString();
            pleft = ((Integer) getTransientValue("table.cell.left")).toString();
            pwidth = ((Integer) getTransientValue("table.cell.width")).toString();
            pheight = ((Integer) getTransientValue("table.cell.height")).toString();

            styleWidth = HTMLUtils.formatDouble(100 * (r.getWidth() / cellBounds.getWidth()), inTable);
            styleHeight = HTMLUtils.formatDouble(100 * (r.getHeight() / cellBounds.getHeight()),
                                        inTable);

            float hAlign = .5f;
            float vAlign = .5f;

            if (getValue("tableVAlign") != null)
                vAlign = ((Number) getValue("tableVAlign")).floatValue();
            if (getValue("tableHAlign") != null)
                hAlign = ((Number) getValue("tableHAlign")).floatValue();

            styleTop = HTMLUtils.formatDouble(vAlign * (100 - (100 * (r.getHeight() / cellBounds.getHeight()))), true);
            styleLeft = HTMLUtils.formatDouble(hAlign * (100 - (100 * (r.getWidth() / cellBounds.getWidth()))), true);

        }

        writer.write(lf);

        writer.write(offset + "<div id=\"" + sourceName + "\" " + tableClass + " style=\"" + bgcss +
                          "position:absolute; top:" + ptop + "%; left:" + pleft +
                          "%; width:" + pwidth + "%; height:" + pheight + "%;\">");
        writer.write(lf);
        writer.write(offset + "<div style=\"position:absolute; top:" + styleTop + "%; left:" + styleLeft +
                          "%; width:" + styleWidth + "%; height:" + styleHeight + "%;\">");
        writer.write(lf);
//media

        writer.write(offset + "\t");

        // A link wraps the media element in the anchor built by HTMLUtils.formatLinking, with the
        // closing tag written after the media.
        Object link = getLink();
        String linkType = getLinkType();
        if (link != null)
        {
            String anchor = HTMLUtils.formatLinking(link, linkType, rm);
            if (anchor != null)
                writer.write(anchor);
        }

        _exportHTML(writer, sourceName, altTag, offset + "\t");

        if (link != null)
            writer.write("</a>");

        writer.write(lf);
        writer.write(offset + "</div>");
        writer.write(lf);

        writer.write(offset + "</div>");
        writer.write(lf);
    }

    /**
     * The markup is chosen by the exported resource name's extension, QT first. A name neither
     * filter accepts gets no media element, leaving only the two divs.
     */
    private void _exportHTML(BufferedWriter writer, String sourceName, String altTag, String offset) throws IOException
    {
        File file = new File(sourceName);

        if (QT_FILE_FILTER != null && QT_FILE_FILTER.accept(file))
        {
            exportQTHTML(writer, sourceName, altTag, offset);
        }
        else if (DS_FILE_FILTER != null && DS_FILE_FILTER.accept(file))
        {
            exportDSHTML(writer, sourceName, altTag, offset);
        }
    }

    private void exportQTHTML(BufferedWriter writer, String sourceName, String altTag, String offset)
            throws IOException
    {
        // Writes an object element with param tags and a nested embed carrying the same source,
        // alt text and autoplay, loop and controller settings, so a browser can use either form.
        writer.write(offset +
                          "<object CLASSID=\"clsid:02BF25D5-8C17-4B23-BC80-D3488ABDDC6B\" width=\"100%\" height=\"100%\" CODEBASE=\"http://www.apple.com/qtactivex/qtplugin.cab\">\n");
        writer.write(offset + "\t<param name=\"src\" value=\"" + sourceName + "\">\n");
        writer.write(offset + "\t<param name=\"alt\" value=\"" + altTag + "\">\n");
        writer.write(offset + "\t<param name=\"autoplay\" value=\"" + isAutoplay() + "\">\n");
        writer.write(offset + "\t<param name=\"loop\" value=\"" + isLooping() + "\">\n");
        writer.write(offset + "\t<param name=\"controller\" value=\"" + isShowingControls() + "\">\n");
        writer.write(offset + "\t<param name=\"scale\" value=\"tofit\">\n");
        writer.write(offset + "\t<embed src=\"" + sourceName + "\" alt=\"" + altTag +
                          "\" width=\"100%\" height=\"100%\" autoplay=\"" + isAutoplay() + "\" loop=\"" +
                          isLooping() + "\" controller=\"" + isShowingControls() +
                          "\" scale=\"tofit\" pluginspage=\"http://www.apple.com/quicktime/\"></embed>\n");
        writer.write(offset + "</object>\n");
    }

    private void exportDSHTML(BufferedWriter writer, String sourceName, String altTag, String offset)
            throws IOException
    {
        // Same layout as exportQTHTML, but the source param is named FileName and the flags are
        // autoStart and showControls.
        writer.write(offset +
                          "<object CLASSID=\"clsid:22d6f312-b0f6-11d0-94ab-0080c74c7e95\" width=\"100%\" height=\"100%\" CODEBASE=\"http://activex.microsoft.com/activex/controls/mplayer/en/nsm p2inf.cab#Version=5,1,52,701\">\n");
        writer.write(offset + "\t<param name=\"FileName\" value=\"" + sourceName + "\">\n");
        writer.write(offset + "\t<param name=\"alt\" value=\"" + altTag + "\">\n");
        writer.write(offset + "\t<param name=\"autoStart\" value=\"" + isAutoplay() + "\">\n");
        writer.write(offset + "\t<param name=\"loop\" value=\"" + isLooping() + "\">\n");
        writer.write(offset + "\t<param name=\"showControls\" value=\"" + isShowingControls() +
                          "\">\n");
        writer.write(offset + "\t<embed src=\"" + sourceName + "\" alt=\"" + altTag +
                          "\" width=\"100%\" height=\"100%\" autostart=\"" + isAutoplay() + "\" loop=\"" +
                          isLooping() + "\" showControls=\"" + isShowingControls() + "\"></embed>\n");
        writer.write(offset + "</object>\n");
    }

    //--- End Export HTML

    public boolean shouldEmbed()
    {
        // The embed.media preference, default true, sets the baseline, and GIF members always
        // embed. A stored true wins and is returned as is; otherwise the computed value is stored
        // and returned, so a stored false is replaced by it.
        boolean embed = PreferenceManager.roaming.getBoolean("embed.media", true);
        if (this instanceof VisualGIFAnimationMember)
            embed = true;

        if (getValue("embed") != null)
        {
            boolean b = ((Boolean) getValue("embed")).booleanValue();
            if (b)
                return true;
        }
        setValue("embed", new Boolean(embed), true);
        return embed;
    }

    //we need to make sure we know to embed this file when saving
    public void forceEmbedWhenSaving()
    {
        // Storing true makes each later shouldEmbed call return true, so outputXML copies the file
        // into the resources whenever the file exists.
        setValue("embed", Boolean.TRUE, true);
    }

    public Shape getClipping()
    {
        return null; //no support
    }
    public void setClipping(Shape shape, boolean includeTransform)
    {
        //no support
    }
    /**
     * The member's transform is reduced to a mapping between two rectangles built by
     * AffineTransformUtils.createTransform, with any rotation by a non-right angle removed first.
     */
    public void setTransform(AffineTransform t)
    {
        //special case for rotation
        Rectangle2D b = getBounds(false, false);
        Rectangle2D newBounds = AffineTransformUtils.transform(t,b);

        // The angle is tested in whole degrees after Math.abs, so 45 or -45 counts as a free angle
        // while 90, 180 and 270 pass through. A value such as 90.4 truncates to 90 and is treated
        // as a right angle.
        double theta = AffineTransformUtils.getRotationAngle(t);
        double d = Math.toDegrees(theta);
        if (d > 180+126)
        {
            d = d % 360;
        }
        int deg = (int)Math.abs(d);
        if (deg != 0 && deg != 90 && deg != 180 && deg != 270)
        {
            //create a temp rotation instance
            double cx = newBounds.getCenterX();
            double cy = newBounds.getCenterY();
            // The counter-rotation is taken about the centre of the transformed box and
            // pre-concatenated, which changes the caller's transform object t itself.
            t.preConcatenate(AffineTransform.getRotateInstance(-theta,cx,cy));
        }
        // The bounds are mapped again with the adjusted t, and the transform passed to the
        // superclass is the one createTransform builds between the original and the new box.
        newBounds = AffineTransformUtils.transform(t,b);
        t = AffineTransformUtils.createTransform(b,newBounds);
        super.setTransform(t);
    }
}
