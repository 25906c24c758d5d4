/*
 * Holds a bitmap as a canvas member and manages where its pixels live. The full-size image and a
 * smaller resampled preview sit either in the `image` and `resampledImage` fields or on disk, and
 * a null field means that copy is cached. Painting, merging, flipping, scaling and export each
 * load pixels through getInternalBufferedImage or getResampledImage, do their work, and then
 * re-cache only what was cached on entry. Per-mode values (normal, rollover, pressed) come from
 * getValue, and setMode may swap cached pixels when modes point at different cache files. Output
 * goes three ways: XML resources (allocateResource), HTML with mouse-state images
 * (ModeImageWriter), and Java serialization that stores only the cache path.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Flippable;
import com.t4l.awt.HasBufferedImage;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.error.ErrorManager;
import com.t4l.html.HTMLUtils;
import com.t4l.html.StyleSheetManager;
import com.t4l.image.ImageUtilities;
import com.t4l.image.SuperGifImageToolkit;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.job.RenderJob;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.xml.XMLShell;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.tree.TreeNode;

/**
 * Pixels are placed in the rectangle stored under IMAGE_BOUNDS_KEY, and the member transform
 * applies on top of that rectangle, so bounds and transform together decide where and how large
 * the image appears.
 */
public class VisualImage extends VisualMember implements Flippable, HasBufferedImage, Serializable {

    /**
     * A single static flag shared by every instance; isResizingForSelection reports it, so one
     * image cannot differ from another.
     */
    public static boolean RESIZE_IMAGES_FOR_SELECTION;

    public boolean isResizingForSelection() {
        return RESIZE_IMAGES_FOR_SELECTION;
    }

    /**
     * Merges an array of VisualMembers together.  If two or more
     * VisualMembers are on a VisualCanvas but each have a different
     * opacity, merging them can allow alpha blending to be properly
     * represented.  This method takes this member and the
     * <code>VisualMember</code>s in the passed array, draws them on
     * an offscreen buffer, and uses that image to replace this
     * member's image.  Unless the opacity and shadow are preserved,
     * this member is made visible and opaque, and shadowing is turned
     * off for this member.
     * 
     * @param m the <code>VisualMember</code>s being merged; they are
     *  drawn in order over this member.
     * @param dontChangeOpacityAndShadow if true, this member keeps its
     *  opacity, shadow and visibility after the merge.
     * @see #merge(VisualMember[],boolean,boolean)
     */
    public void merge(VisualMember[] m, boolean dontChangeOpacityAndShadow) {
        // Passes cropToImage as false, so the merged result may grow to cover every member that
        // lies outside this image.
        merge(m, dontChangeOpacityAndShadow, false);
    }

    /**
     * Merges an array of VisualMembers together.  If two or more
     * VisualMembers are on a VisualCanvas but each have a different
     * opacity, merging them can allow alpha blending to be properly
     * represented.  This method takes this member and the
     * <code>VisualMember</code>s in the passed array, draws them on
     * an offscreen buffer, and uses that image to replace this
     * member's image.  Unless the opacity and shadow are preserved,
     * this member is made visible and opaque, and shadowing is turned
     * off for this member.
     * 
     * @param m the <code>VisualMember</code>s being merged; they are
     *  drawn in order over this member.
     * @param dontChangeOpacityAndShadow if true, this member keeps its
     *  opacity, shadow and visibility after the merge.
     * @param cropToImage if true and this member has no transform,
     *  the merged result is cropped to this member's current bounds.
     */
    public void merge(VisualMember[] m, boolean dontChangeOpacityAndShadow, boolean cropToImage) {
        // The prior cache state is recorded so that the final cache() can push the new pixels back
        // to disk only when they were on disk before.
        boolean wasCached = isCached();
        // This member goes first in the array so that it is painted underneath the others when a
        // fresh buffer is built.
        VisualMember[] m2 = new VisualMember[m.length + 1];
        System.arraycopy(m, 0, m2, 1, m.length);
        m2[0] = this;

        float originalAlpha = getAlpha();
        boolean wasShadowActive = isShadowActive();
        boolean wasVisible = isVisible();

        // With preservation on, this member is painted fully opaque, visible and unshadowed, and
        // its real settings are restored at the end. Without preservation, its current alpha and
        // shadow are painted into the pixels, and the member is then made opaque so that the alpha
        // is not applied twice.
        if (dontChangeOpacityAndShadow) {
            setAlpha(1);
            setVisible(true);
            setShadowActive(false);
        }

        // r covers every member including this one, and r2 is this member's own rectangle. A
        // difference between their union and r2 means something sticks out beyond the current
        // image.
        Rectangle2D r = MiscAWT.getBounds(m2);
        Rectangle2D r2 = getBounds();
        Rectangle2D union = r2.createUnion(r);

        BufferedImage bi;

        boolean newImage = false;
        // A fresh buffer sized to r is needed when the result must grow, or whenever a transform
        // is set, because the transform is baked into canvas-space pixels. For example, with
        // bounds 0,0,100,100 and another member at 50,50,100,100, r is 0,0,150,150, the union
        // differs from r2, and a 150 by 150 buffer is made. The +0.5 rounds a width of 149.6 up to
        // 150.
        if ((!cropToImage && !union.equals(r2)) || !getTransform().isIdentity()) {
            newImage = true;
            bi = ImageUtilities.createBufferedImage((int) (r.getWidth() + 0.5), (int) (r.getHeight() + 0.5), BufferedImage.TYPE_INT_ARGB,
                    true);

            // The buffer was created here, so it may go back to the ImageUtilities pool when
            // cached.
            imageOnlyUsedInternally = true;
        } else {
            // Drawing onto the existing pixels: m2 is replaced by m so that this member is not
            // painted onto itself.
            bi = getInternalBufferedImage();
            m2 = m;
            if (OSTricks.usingTiger) {
                ImageUtilities.prepImageForTiger(bi);
            }
        }

        // The translation maps the top-left of the target rectangle, r for a fresh buffer or r2
        // for the existing image, to pixel 0,0.
        Graphics2D g = bi.createGraphics();
        if (newImage)
            g.translate(-r.getX(), -r.getY());
        else
            g.translate(-r2.getX(), -r2.getY());

        // The three-argument paint is used only for a member equal to this one while drawing onto
        // its own pixels. That case arises only if m itself contains this member, because m2 was
        // replaced by m.
        for (int a = 0; a < m2.length; a++) {
            if (m2[a] == this && newImage == false)
                m2[a].paint(g, false, false);
            else
                m2[a].paint(g, false);
        }
        g.dispose();
        // A fresh buffer is laid out in canvas space, so the bounds take r's origin with the
        // buffer's pixel size, and the transform and clipping are reset.
        if (newImage) {
            ImageUtilities.coerceImage(bi);
            setBounds(new Rectangle2D.Double(r.getX(), r.getY(), bi.getWidth(), bi.getHeight()));
            setTransform(new AffineTransform());
            setClipping(null);
        }
        // In the in-place case bi is the same object as image, so this call takes the
        // changeInternalBufferedImage path, which marks the pixels dirty and drops the stale
        // preview.
        setInternalBufferedImage(bi);

        if (dontChangeOpacityAndShadow) {
            setShadowActive(wasShadowActive);
            setAlpha(originalAlpha);
            setVisible(wasVisible);
        } else {
            setVisible(true);
            setShadowActive(false);
            setAlpha(1);
        }
        // The transform is reset in both branches, not just when a fresh buffer was made.
        setTransform(new AffineTransform());
        if (wasCached)
            cache();
    }

    /**
     * Expands this image so its bounds include all the given
     * rectangles.
     * 
     * @param r the rectangles to include.
     */
    public void merge(Rectangle2D r[]) {
        // An empty array leaves the image untouched.
        if (r.length == 0)
            return;

        // r[0] is cloned because add() mutates its receiver, and the caller's rectangle must stay
        // unchanged.
        Rectangle2D r2 = (Rectangle2D) r[0].clone();
        for (int a = 1; a < r.length; a++)
            r2.add(r[a]);

        // Nothing to do when the requested area already lies inside the current bounds.
        if (getBounds().contains(r2))
            return;

        // Growing to the union with the untransformed bounds keeps the old pixels inside the new
        // canvas. For example, bounds 10,10,50,50 plus a rectangle 0,0,20,20 give 0,0,60,60, and
        // the old pixels are redrawn at offset 10,10 in a 60 by 60 buffer.
        r2.add(getBounds(false, false));
        Rectangle r3 = MiscAWT.round(r2, true);
        BufferedImage bi = ImageUtilities.checkoutImage(r3.width, r3.height, BufferedImage.TYPE_INT_ARGB, true);

        Graphics2D g = bi.createGraphics();

        BufferedImage bi2 = getInternalBufferedImage();

        // The new buffer's origin is moved to r3's corner and the member transform is applied, so
        // the old image is drawn where it currently appears.
        g.translate(-r3.x, -r3.y);
        g.transform(getTransform());

        drawImage(g, bi2, getBounds(false, false), null);
        g.dispose();
        ImageUtilities.coerceImage(bi);
        // The buffer was checked out from the pool, so this instance owns it and may return it
        // later.
        imageOnlyUsedInternally = true;
        setInternalBufferedImage(bi);

        setBounds(r3);
    }

    /**
     * The Clear composite zeroes every pixel including alpha, which leaves the image fully
     * transparent. The same object is then passed back to setInternalBufferedImage, which triggers
     * the dirty-marking and preview-dropping path.
     */
    public void clear() {
        BufferedImage bi = getInternalBufferedImage();
        Graphics2D g = bi.createGraphics();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        g.dispose();
        setInternalBufferedImage(bi);
    }

    /**
     * Set if VisualImages will use a resampled image to draw
     * themselves
     */
    public static boolean ENABLE_RESAMPLING = true;

    /**
     * This dimension, if not null, indicates the maximum width and
     * height of an image.
     */
    public static Dimension MAX_DIMENSION = null;

    /**
     * If true, <code>MAX_DIMENSION</code> is enforced.
     * 
     * @see #MAX_DIMENSION
     */
    public static boolean MAX_DIMENSION_ENFORCED = true;

    /**
     * Pixel size of the current image, refreshed by setInternalBufferedImage. Written by hand in
     * writeObject, so the fields are transient.
     */
    private transient int imageWidth, imageHeight;

    /**
     * True when this instance created or loaded the image itself; only then does cacheOriginal
     * hand the image back to the ImageUtilities pool. The public getters and setters clear it
     * because the caller then holds a reference.
     */
    private transient boolean imageOnlyUsedInternally = false;

    /**
     * Transient-value key holding the timestamp of the newest ResampleJob, so that superseded jobs
     * can exit early.
     */
    private static final String LAST_RESAMPLE_REQUESTED = "LAST RESAMPLE REQUESTED";

    /**
     * Size of the last preview produced, with -1 meaning none. ResampleJob uses it to skip
     * redundant work.
     */
    private transient int lastResampledHeight = -1;

    private transient int lastResampledWidth = -1;

    /**
     * Compared against the file's current lastModified in allocateResource.
     */
    long originalFileModificationTime; // indicates the time when the
                                       // original was read; there may
                                       // be cases where the original
                                       // has changed after we have
                                       // read it

    /**
     * A property to get and set the shape of the VisualMember.
     * Values of this type are java.awt.Shape
     */
    public static final String IMAGE_BOUNDS_KEY = "bounds";

    /**
     * An internal property to track where a resampled image is
     * cached.
     */
    public static final String RESAMPLED_CACHE_IMAGE_PATH = "RESAMPLED CACHED IMAGE PATH";

    /**
     * A property to get and set the original file that provided this
     * image.
     */
    public static final String IMAGE_ORIGINAL_FILE = "originalFile";

    /**
     * An internal property to track the time the original image was
     * loaded.
     */
    public static final String IMAGE_ORIGINAL_FILE_MOD = "originalFileModificationTime";

    /**
     * A property to get and set the name of the original file that
     * provided this image.
     */
    public static final String IMAGE_ORIGINAL_FILENAME = "originalFileName";

    /**
     * A null field means that copy lives only in its disk cache; the isOriginalCached and
     * isResampledCached tests read exactly that.
     */
    BufferedImage image, resampledImage;

    /**
     * An event to recalculate the optimzed resampled image in a
     * background thread.
     */
    class ResampleJob implements RenderJob {
        /**
         * Creation time of this job; it is also written to LAST_RESAMPLE_REQUESTED by the
         * constructor.
         */
        long myStamp;

        Repaintable repaintable;

        /**
         * Recording the stamp at construction means a queued job is superseded as soon as a newer
         * one is built, even before either runs.
         */
        public ResampleJob(Repaintable r) {
            repaintable = r;
            myStamp = System.currentTimeMillis();
            setTransientValue(LAST_RESAMPLE_REQUESTED, new Long(myStamp));
        }

        /**
         * Only the most recently requested job does any work. Two jobs built within the same
         * millisecond share a stamp, so both would run.
         */
        public void run() {
            Long y = (Long) getTransientValue(LAST_RESAMPLE_REQUESTED);
            if (y == null)
                y = new Long(0);
            long l = y.longValue();
            if (l != myStamp)
                return;

            // Three transformed corners give the on-screen edge lengths, so rotation does not
            // change the measured size. For example, bounds 0,0,200,100 under a 0.5 scale map to
            // corners (0,0), (100,0) and (0,50), giving width 100 and height 50, so w is 101 and h
            // is 51.
            Rectangle2D r = getBounds(false, false);
            AffineTransform t = getTransform();
            Point2D p1 = new Point2D.Double(r.getX(), r.getY());
            Point2D p2 = new Point2D.Double(r.getX() + r.getWidth(), r.getY());
            Point2D p3 = new Point2D.Double(r.getX(), r.getY() + r.getHeight());
            t.transform(p1, p1);
            t.transform(p2, p2);
            t.transform(p3, p3);
            float width = (float) p1.distance(p2);
            float height = (float) p1.distance(p3);
            int w = (int) (width + 1);
            int h = (int) (height + 1);
            // The existing cached preview is reused when its size matches the new target.
            if (getTransientValue(RESAMPLED_CACHE_IMAGE_PATH) != null && w == lastResampledWidth && h == lastResampledHeight) {
                return;
            }

            // The cache states are captured before getInternalBufferedImage loads the pixels, so
            // they can be restored afterwards.
            boolean wasOriginalCached = isOriginalCached();
            boolean wasResampledCached = isResampledCached();
            BufferedImage bi = getInternalBufferedImage();
            // When displayed at full size or larger, no preview helps: any existing one is written
            // out and dropped, its path is cleared, and the size record is reset.
            if (w >= bi.getWidth() && h >= bi.getHeight()) {
                // no scaling required; make sure it is cached
                cacheResampled();
                setTransientValue(RESAMPLED_CACHE_IMAGE_PATH, null, true);
                lastResampledWidth = -1;
                lastResampledHeight = -1;
            } else {
                // The pooled buffer is w by h, and the scale uses the unrounded width and height.
                // For a 200 by 100 image shown at 100 by 50, the factor is 0.5 and the result sits
                // in a 101 by 51 buffer.
                BufferedImage bi2 = ImageUtilities.checkoutImage(w, h, bi.getType(), true);

                Graphics2D g = bi2.createGraphics();
                AffineTransform scale = new AffineTransform();
                scale.scale(width / bi.getWidth(), height / bi.getHeight());
                g.setTransform(scale);
                g.drawImage(bi, 0, 0, null);
                g.dispose();
                resampledImage = bi2;
                lastResampledWidth = bi2.getWidth();
                lastResampledHeight = bi2.getHeight();
            }

            // The full image is flushed again when it had been on disk. The new preview goes to
            // disk only when both copies were cached, so a partly loaded member keeps its preview
            // in memory.
            if (wasOriginalCached)
                cacheOriginal();
            if (wasOriginalCached && wasResampledCached)
                cacheResampled();

            // update anyone on screen
            if (repaintable != null) {
                // The repaint comes after the new preview is ready, so the screen picks it up.
                repaintable.repaint(VisualImage.this);
            }
        }

        /**
         * The same fixed priority is handed to the job system for every resample.
         */
        public int getPriority() {
            return 50;
        }
    }

    /**
     * Updates the invisible, cached resampled image.
     */
    public void resampleCachedPreview(boolean blocking) {
        // When ENABLE_RESAMPLING is false, no preview is ever refreshed, and painting falls back
        // to the full image once any old preview path has been cleared.
        if (ENABLE_RESAMPLING == true) {
            Repaintable r = getRepaintable();
            Job resampleJob = new ResampleJob(r);
            // The job runs on the calling thread when blocking is requested or when there is no
            // repaintable to notify once a background run finishes; otherwise it is queued on
            // JobManager.background.
            if (blocking || r == null) {
                resampleJob.run();
            } else {
                JobManager.background.addJob(resampleJob);
            }
        }
    }

    /**
     * save() runs first so the pixels exist on disk. The stream then carries only the cache path
     * and the pixel size, so a deserialized copy depends on that cache file.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        save();
        super.writeObjectData(out);
        out.writeObject(getValue("cached image path"));
        out.writeInt(imageWidth);
        out.writeInt(imageHeight);
    }

    /**
     * The fields are read in the same order writeObject wrote them. A missing cache file makes the
     * object unusable, so a RuntimeException is thrown before the sizes are read.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        super.readObjectData(in);
        setValue("cached image path", (String) in.readObject(), true);
        File f = new File((String) getValue("cached image path"));
        if (!f.exists())
            throw new RuntimeException("Cached file is missing.");

        imageWidth = in.readInt();
        imageHeight = in.readInt();

    }

    /**
     * Both images are flushed and the fields are cleared when the object is finalized.
     */
    protected void finalize() {
        if (image != null)
            image.flush();
        if (resampledImage != null)
            resampledImage.flush();
        image = null;
        resampledImage = null;
    }

    /**
     * Gets the original file from where this member's image data
     * came.
     */
    public File getOriginalFile() {
        // The mode is switched to MOUSE_NULL so the value is read from the normal representation,
        // then put back. setMode may cache or reload pixels when the two modes use different cache
        // paths.
        int m = getMode();
        setMode(MOUSE_NULL);
        File f = (File) getTransientValue(IMAGE_ORIGINAL_FILE);
        setMode(m);
        return f;
    }

    /**
     * Sets the original file that this member's image data came from.
     * Note that setting this works only for the "normal"
     * representation of this member.
     */
    public void setOriginalFile(File f) {
        int m = getMode();
        setMode(MOUSE_NULL);
        setTransientValue(IMAGE_ORIGINAL_FILE, f, true);
        // The file's modification time is recorded as it is set. allocateResource relies on it to
        // decide whether the file can be copied unchanged.
        if (f != null)
            originalFileModificationTime = f.lastModified();
        setMode(m);
    }

    /**
     * Set the name of the original file used to load up an image.
     */
    public void setOriginalFileName(File f) {
        // Only the file's name is stored, not its path; a null file clears the value. The name
        // later drives the export extension in allocateResource and nameExtension.
        int m = getMode();
        setMode(MOUSE_NULL);
        if (f != null)
            setValue(IMAGE_ORIGINAL_FILENAME, f.getName());
        else
            setValue(IMAGE_ORIGINAL_FILENAME, null);
        setMode(m);
    }

    public String getOriginalFileName() {
        int m = getMode();
        setMode(MOUSE_NULL);
        String s = (String) getValue(IMAGE_ORIGINAL_FILENAME);
        setMode(m);
        return s;
    }

    /**
     * A missing preview is reloaded from disk only when a preview path is recorded. On a load
     * failure the error is logged and null comes back, and callers such as paintMember then fall
     * back to the full image.
     */
    public BufferedImage getResampledImage() {
        if (resampledImage == null && getTransientValue(RESAMPLED_CACHE_IMAGE_PATH) != null) {
            try {
                resampledImage = uncache(null, RESAMPLED_CACHE_IMAGE_PATH);
            } catch (Exception e) {
                ErrorManager.println(e);
            }
        }
        return resampledImage;
    }

    /**
     * Cancellation is checked before any work and again after loading, so a cancelled load throws
     * UserCancelledException instead of returning a partly built member.
     */
    public VisualImage(XMLTag e, Hashtable resources, Cancellable cancellable) {
        if (cancellable != null && cancellable.isCancelled())
            throw new UserCancelledException();

        loadKeys(e, resources);

        // Unlocking is needed because setInternalBufferedImage ignores calls on a locked member;
        // the lock is restored after the pixels are loaded.
        boolean wasLocked = isLocked();
        setLocked(false);

        URL u = (URL) getValue("image");
        // The shadow image path read from XML is captured before loadURL and set again afterwards,
        // so the loaded value survives the image replacement.
        String s = (String) getTransientValue("shadow image path");
        loadURL(u);
        if (s != null)
            setTransientValue("shadow image path", s);

        setLocked(wasLocked);

        if (cancellable != null && cancellable.isCancelled())
            throw new UserCancelledException();
    }

    /**
     * Convenience method; will be true only of an ImageSelection can
     * be added to this VisualImage.
     */
    public boolean canAcceptChild(TreeNode a) {
        // ALWAYS_ACCEPT_CHILDREN overrides the type test and admits any node.
        if (ALWAYS_ACCEPT_CHILDREN)
            return true;

        return a instanceof ImageSelection;
    }

    public boolean getAllowsChildren() {
        return true;
    }

    /**
     * Gets a description of which mouse modes have their own stored
     * values for this image.
     */
    public String getDefinedModes() {
        // Only mode keys 1 and 2 are reported. When hashTables exists but holds neither key, the
        // result is just the prefix text.
        if (hashTables == null)
            return "There are no defined modes for this image.";

        String s = "Modes defined: ";
        Integer i = new Integer(1);
        if (hashTables.containsKey(i))
            s += " MOUSE_ROLLOVER ";
        i = new Integer(2);
        if (hashTables.containsKey(i))
            s += " MOUSE_PRESSED ";

        return s;
    }

    private void loadURL(URL u) {
        BufferedImage bi = ImageUtilities.getBufferedImage(u);
        // An unreadable URL is printed to stderr before the exception, so the failing source can
        // be identified.
        if (bi == null) {
            System.err.println("URL: " + u.toString());
            throw new RuntimeException("I couldn't read an image file.  It's possible that the machine this file was written on supports file formats that this machine doesn't support.  See the help files for more details.");
        }

        // The decoded image belongs to this instance, so it may be pooled on cache.
        imageOnlyUsedInternally = true;
        setInternalBufferedImage(bi);

        // Only file: URLs are recorded as the original file, which lets allocateResource copy them
        // unchanged later.
        if (u.toString().startsWith("file:")) {
            File file = new File(u.getFile());
            setOriginalFile(file);
        }

        String path = u.getFile();
        path = MiscIO.replaceText(path, "/", File.separator);

        System.getProperty("java.io.tmpdir");

        // this passes the image bytes to the cache file
        save();
    }

    public String getXMLObjectType() {
        return "image";
    }

    /**
     * The assignment shares the source's image objects and cache paths instead of copying them, so
     * both members refer to the same pixels and cache files. Anything that is not a VisualImage is
     * rejected after the shared member data has already been assigned.
     */
    public void assign(Object c2) {
        VisualMember c = (VisualMember) c2;
        assignMember(c, true);
        // Re-stores the current bounds through setBounds, which keeps a clone rather than a shared
        // rectangle.
        setBounds(getBounds(false, false));
        if (c instanceof VisualImage) {
            VisualImage i = (VisualImage) c;
            i.isCached();
            setTransientValue("cached image path", i.getTransientValue("cached image path"), true);
            setTransientValue(RESAMPLED_CACHE_IMAGE_PATH, i.getTransientValue(RESAMPLED_CACHE_IMAGE_PATH), true);
            image = i.image;
            resampledImage = i.resampledImage;
            imageHeight = i.imageHeight;
            imageWidth = i.imageWidth;
            setOriginalFile(i.getOriginalFile());
            originalFileModificationTime = i.originalFileModificationTime;
            // When the source's pixels are not in memory, its needsToCache flag is carried over so
            // that pending disk writes are not lost.
            if (image == null)
                needsToCache = i.needsToCache;

        } else
            throw new IllegalArgumentException("Was expecting a VisualImage, " + "instead received a " + c2.getClass().getName());
    }

    public void outputXML(PrintStream out, String offset, ResourceManager r) {
        String actualName = null;
        // The resource is registered first so that its unique name can be written before the rest
        // of the member XML.
        actualName = allocateResource(r);

        out.println(offset + "<key>image</key>" + "\n" + offset + "<resource>"
                + actualName + "</resource>");
        // The image URL is cleared so the superclass does not write it out again next to the
        // resource entry.
        setValue("image", null, true);

        // sets the cropping bounds property for the future
        setValue("cropping bounds", getBounds(false, false), true);
        super.outputXML(out, offset, r);
        setValue("cropping bounds", null);
    }

    private String allocateResource(ResourceManager r) {
        String actualName = null;
        // The original file is copied byte for byte only when it still exists and has not been
        // modified since it was recorded; otherwise the pixels are encoded anew.
        if (getOriginalFile() != null && getOriginalFile().exists() && getOriginalFile().lastModified() <= originalFileModificationTime) {
            final File theFile = getOriginalFile();
            actualName = r.addUniqueResource(theFile.getName(), new ResourceWriter() {
                public void outputResource(OutputStream o) throws IOException {
                    MiscIO.writeFileToOutputStream(theFile, o);
                }

                public boolean isComparable() {
                    return true;
                }
            });
        }
        if (actualName == null) {

            // determine suffix for current image
            String ext = "png";
            boolean useJPEG = false;

            if (getTransientValue(ENCODE_AS_JPEG) != null) {
                useJPEG = ((Boolean) getTransientValue(ENCODE_AS_JPEG)).booleanValue();
                if (useJPEG)
                    ext = "jpg";
            }

            if (getOriginalFileName() != null) {
                String name = getOriginalFileName();
                if (name.indexOf(".") > -1)
                    ext = name.substring(name.lastIndexOf('.') + 1);
            }
            final String suffix = ext;

            // The mode is captured now because encoding may happen later; the writer switches back
            // to this mode while encoding.
            final int mousemode = getMode();

            actualName = r.addUniqueResource(getName() + "." + suffix, new EncodedResourceWriter() {
                public boolean isCachingActive() {
                    return true;
                }

                public String getSuffix() {
                    return suffix;
                }

                public String getName() {
                    return VisualImage.this.getName();
                }

                public void encodeResource(OutputStream o) throws IOException {
                    int oldMode = getMode();
                    setMode(mousemode);
                    boolean wasCached = isOriginalCached();
                    // When the suffix cannot be written (such as the "tiff" above), the original
                    // file's bytes are copied if one is recorded; otherwise nothing is written.
                    if (ImageUtilities.supportsWritingFileType(suffix)) {
                        BufferedImage bi = getInternalBufferedImage();

                        ImageUtilities.writeImage(bi, o, suffix, null);
                    } else if (getOriginalFile() != null)
                        MiscIO.writeFileToOutputStream(getOriginalFile(), o);

                    if (wasCached)
                        cacheOriginal();
                    setMode(oldMode);
                }

                // The written file becomes the new original, which also records its modification
                // time, so a later save can copy it unchanged.
                public void fileFinished(File file) {
                    setOriginalFile(file);
                }

                public boolean isComparable() {
                    return true;
                }
            });

        }
        return actualName;
    }

    /**
     * Determines if another image is equivalent to this image; other
     * members must be equivalent for true (overall) to be returned.
     */
    public boolean equals(Object object) {
        // A VisualImage matches another when they share a cache path, the same image object or
        // equal images, and the superclass also judges them equal. An image that is only on disk
        // compares by path, since the image fields are then null.
        if (!(object instanceof VisualImage))
            return false;
        if (object == this)
            return true;

        VisualImage vi = (VisualImage) object;
        if ((vi.getValue("cached image path") != null && getValue("cached image path") != null && vi.getValue("cached image path").equals(
                getValue("cached image path")))
                || (image != null && vi.image != null && vi.image == image) || (image != null && vi.image != null && vi.image.equals(image))) {

            if (super.equals(object) == false)
                return false;
            return true;
        }
        return false;
    }

    /**
     * The copy constructor shares the pixels. When a separate image is requested, the copy is
     * pushed through cache() and, if it was in memory before, reloaded with uncache().
     */
    public VisualImage clone(boolean pointToSameImage) {
        VisualImage vi = new VisualImage(this);
        if (!pointToSameImage) {
            boolean wasCached = vi.isCached();
            vi.cache();
            if (!wasCached)
                vi.uncache();
        }
        return vi;
    }

    public Object clone() {
        // Sharing is chosen only when both copies are already on disk.
        return clone(isOriginalCached() && isResampledCached());
    }

    public VisualImage(VisualImage vi) {
        assign(vi);
    }

    /**
     * Set when MAX_DIMENSION forced a downscale; the File constructor then decides whether to keep
     * the scaled pixels.
     */
    boolean imageScaledWhenConstructed = false;

    /** 
     * A transient property that determines if the image should be
     * written out in JPEG format. 
     */
    protected static final String ENCODE_AS_JPEG = "encodeImageAsJPEG";

    /**
     * Only a file type of "jpg" or "jpeg" counts as JPEG; the result sets ENCODE_AS_JPEG through
     * the two-argument constructor.
     */
    private static boolean isJPEG(File file) {
        String s = MiscIO.getFileType(file, true);
        if (!s.equals("jpg") && !s.equals("jpeg"))
            return false;
        return true;
    }

    /**
     * The two-argument constructor applies MAX_DIMENSION before this body runs, so
     * imageScaledWhenConstructed is already set here.
     */
    public VisualImage(File file, Cancellable c) {
        this(ImageUtilities.getBufferedImage(file, false), isJPEG(file));
        imageOnlyUsedInternally = true;

        setOriginalFileName(file);
        setName(MiscIO.getFileNameWithoutSuffix(file));
        // With enforcement off, the scaled image is kept only when encoding it in the original
        // format gives fewer bytes than the original file. For example, a 300 KB JPEG whose scaled
        // version encodes to 320 KB is reverted to full size.
        if (imageScaledWhenConstructed && (MAX_DIMENSION_ENFORCED == false)) {
            // checks whether the original file can be used instead of
            // the scaled image
            String name = file.getName();
            String ext = (name.substring(name.lastIndexOf('.')));

            // encode the scaled image to see if it is actually smaller
            // than the original file
            try {
                if (ext.equals(".jpg") || ext.equals(".jpeg")) {
                    ByteArrayOutputStream out2 = new ByteArrayOutputStream();
                    ImageUtilities.writeImage(getInternalBufferedImage(), out2, "jpg", null);
                    out2.close();
                    byte[] b2 = out2.toByteArray();
                    File originalFile = getOriginalFile();
                    long originalLength = file.length();
                    if (b2.length >= originalLength)
                        imageScaledWhenConstructed = false;
                } else if (ext.equals(".gif")) {
                    ByteArrayOutputStream out2 = new ByteArrayOutputStream();
                    SuperGifImageToolkit.write(getInternalBufferedImage(), out2);
                    out2.close();
                    byte[] b2 = out2.toByteArray();
                    long originalLength = file.length();
                    if (b2.length >= originalLength)
                        imageScaledWhenConstructed = false;
                } else {
                    ByteArrayOutputStream out2 = new ByteArrayOutputStream();
                    ImageUtilities.writeImage(getInternalBufferedImage(), out2, "png", null);
                    out2.close();
                    byte[] b2 = out2.toByteArray();
                    long originalLength = file.length();
                    if (b2.length >= originalLength)
                        imageScaledWhenConstructed = false;
                }
            } catch (Exception n) {
                // the scaled image is kept
            }

            // Reverting reloads the unscaled file, writes it to the cache, and resets the bounds
            // to the full pixel size.
            if (imageScaledWhenConstructed == false) {
                BufferedImage bi = ImageUtilities.getBufferedImage(file, false);
                setInternalBufferedImage(bi);
                imageOnlyUsedInternally = true;

                save();
                setBounds(new Rectangle2D.Float(0, 0, bi.getWidth(), bi.getHeight()));
            } // end-if resize is ok
        } // end-if scaled on construct

        // The original file is recorded when the image is not kept scaled, or when its format
        // cannot be written, so export can fall back to copying the file.
        boolean canWrite = ImageUtilities.supportsWritingFileType(MiscIO.getFileType(file, true));
        if (imageScaledWhenConstructed == false || canWrite == false)
            setOriginalFile(file);

        if (c != null && c.isCancelled())
            throw new UserCancelledException();
    }

    public VisualImage(BufferedImage bi) {
        this(bi, false);
    }

    public VisualImage(BufferedImage bi, boolean encodeAsJPEG) {
        // A null image gets a readable message, because decoders such as the one in the File
        // constructor return null for unreadable files.
        if (bi == null) {
            throw new NullPointerException("The selected image could not be opened.");
        }
        // An image wider or taller than MAX_DIMENSION is scaled to fit inside it; the true
        // argument asks createScaledImage for a proportional scale, as scaleToFitInside also
        // passes it.
        if (MAX_DIMENSION != null) {
            if (bi.getWidth() > MAX_DIMENSION.width || bi.getHeight() > MAX_DIMENSION.height) {
                imageScaledWhenConstructed = true;
                imageOnlyUsedInternally = true;
                bi = ImageUtilities.createScaledImage(bi, MAX_DIMENSION.width, MAX_DIMENSION.height, true, false);
            }
        }

        // The pixels are installed before setBounds so the bounds can use the final, possibly
        // scaled, size at the origin.
        setInternalBufferedImage(bi);
        setTransientValue(ENCODE_AS_JPEG, new Boolean(encodeAsJPEG));
        save();
        setBounds(new Rectangle2D.Float(0, 0, bi.getWidth(), bi.getHeight()));

    }

    /**
     * The default image is a 1 by 1 transparent ARGB placeholder.
     */
    protected VisualImage() {
        this(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
    }

    /**
     * The outline is always the untransformed bounds rectangle; includeStroke has no effect.
     */
    public Shape getMemberOutline(boolean includeStroke) {
        return getBounds(false, true);
    }

    /**
     * The even-odd rule is set only on a reused path; a new GeneralPath keeps its default rule.
     * With a single rectangle both rules give the same area.
     */
    public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest) {
        if (dest == null)
            dest = new GeneralPath();
        else {
            dest.reset();
            dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
        }
        dest.append(getBounds(false, true), true);
        return dest;
    }

    /**
     * A locked member does not move. The stored bounds shift by dx and dy, and every real child
     * moves by the same amount.
     */
    public void translateMember(double dx, double dy) {
        if (isLocked())
            return;
        Rectangle2D r = getBounds(false, false);
        r = (Rectangle2D) MiscAWT.translate(r, dx, dy);
        setBounds(r);
        translateChildrenMembers(dx, dy);
    }

    protected void translateChildrenMembers(double dx, double dy) {
        for (int a = 0; a < getRealChildCount(); a++) {
            VisualMember m = (VisualMember) getChildAt(a);
            m.translate(dx, dy);
        }
    }

    /**
     * A member counts as cached only when neither the full image nor the preview is held in
     * memory.
     */
    public boolean isCached() {
        if (!isResampledCached())
            return false;
        if (!isOriginalCached())
            return false;
        return true;
    }

    /**
     * A preview that was never made counts as cached, because the test only checks whether the
     * field is null.
     */
    public boolean isResampledCached() {
        if (resampledImage == null)
            return true;
        return false;
    }

    public boolean isOriginalCached() {
        if (image == null)
            return true;
        return false;
    }

    /**
     * Caches the image and resampledimage.
     */
    public void cache() {
        // The full image is written and dropped before the preview, and the superclass runs last.
        cacheOriginal();
        cacheResampled();
        super.cache();
    }

    /**
     * Caches the image data.
     */
    public void cacheOriginal() {
        // Writing happens before the field is cleared, so the pixels are on disk before memory is
        // released. Only images this instance owns go back to the pool.
        saveOriginal();
        if (image != null) {
            image.flush();
            if (imageOnlyUsedInternally)
                ImageUtilities.checkinImage(image);
        }
        image = null;
    }

    /**
     * Caches the resampled image data.
     */
    public void cacheResampled() {
        // The preview is flushed but never returned to the pool, even when ResampleJob checked it
        // out.
        saveResampled();
        if (resampledImage != null) {
            resampledImage.flush();
            resampledImage = null;
        }
    }

    // call me with caution, could slow things down
    public void uncache() {
        // A preview in memory or on disk is enough, so the full image is loaded only when no
        // preview can be had.
        if (getResampledImage() == null)
            getInternalBufferedImage();
        super.uncache();
    }

    /**
     * Saves to disk the pixel data.  This is done automatically by
     * the <code>cache()</code> methods.
     */
    public void save() {
        saveOriginal();
        saveResampled();
    }

    private void saveOriginal() {
        if (image != null) {
            cache(image, "cached image path");
        }
    }

    /**
     * needsToCache is forced true only for this write and then restored, so the preview is written
     * without changing the flag's state for the full image.
     */
    private void saveResampled() {
        if (resampledImage != null) {
            boolean wasneedsToCache = needsToCache;
            needsToCache = true;
            cache(resampledImage, RESAMPLED_CACHE_IMAGE_PATH);
            needsToCache = wasneedsToCache;
        }
    }

    /**
     * A rectangle is mapped from full-size coordinates into preview coordinates with rounding. For
     * example, r = 10,20,50,40 with total 200 by 100 and preview 100 by 50 gives factors of 0.5
     * and the result 5,10,25,20. The factors and result are also printed to stdout.
     */
    protected Rectangle scale(Rectangle r, int totalWidth, int totalHeight, int resampledWidth, int resampledHeight) {
        float x = (float) resampledWidth / (float) totalWidth;
        float y = (float) resampledHeight / (float) totalHeight;
        Rectangle r2 = new Rectangle((int) (r.x * x + 0.5), (int) (r.y * y + 0.5), (int) (r.width * x + 0.5), (int) (r.height * y + 0.5));
        System.out.println("x = " + x + " y = " + y + " r = " + r2);
        return r2;
    }

    /**
     * Paints this image, using the resampled preview unless the
     * graphics ask for quality resolution.
     */
    public void paintMember(Graphics2D g, boolean destOver) {
        // The cache states are recorded first so that whatever painting loads can be dropped again
        // afterwards; painting a cached member therefore reads from disk each time.
        boolean wasResampledCached = isResampledCached();
        boolean wasOriginalCached = isOriginalCached();

        BufferedImage bi = null;
        boolean useResampledImage = true;
        // The quality resolution hint forces the full image; otherwise the preview is preferred
        // and the full image is the fallback.
        if (g.getRenderingHint(KEY_RESOLUTION) != null && g.getRenderingHint(KEY_RESOLUTION).equals(VALUE_RESOLUTION_QUALITY))
            useResampledImage = false;
        if (useResampledImage)
            bi = getResampledImage();
        if (bi == null)
            bi = getInternalBufferedImage();
        if (bi == null) {
            System.err.println("Error: Trying to paint a VisualImage that has no image.");
            return;
        }

        Rectangle2D r = getBounds(false, false);
        drawImage(g, bi, r, null);

        if (wasResampledCached)
            cacheResampled();
        if (wasOriginalCached)
            cacheOriginal();
    }

    /**
     * The r argument is ignored. Calling getInternalBufferedImage first makes sure the image field
     * is loaded, since the flip reads the field directly. The flipped copy replaces it and is
     * re-cached if the original was on disk.
     */
    public void flipHorizontal(Rectangle2D r) {
        if (isLocked())
            return;
        boolean wasCached = isOriginalCached();
        BufferedImage bi = getInternalBufferedImage();
        imageOnlyUsedInternally = true;
        setInternalBufferedImage(MiscAWT.flipHorizontal(image));
        if (wasCached)
            cache();
    }

    /**
     * Same sequence as flipHorizontal but along the vertical axis; the r argument is likewise
     * ignored.
     */
    public void flipVertical(Rectangle2D r) {
        if (isLocked())
            return;
        boolean wasCached = isOriginalCached();
        BufferedImage bi = getInternalBufferedImage();
        imageOnlyUsedInternally = true;
        setInternalBufferedImage(MiscAWT.flipVertical(image));
        if (wasCached)
            cache();
    }

    public Rectangle2D getBounds(boolean applyTransform, boolean considerClipping /*
                                                                                   * ignored
                                                                                   */
    ) {

        // Any non-rectangular Shape stored under the key is replaced by its bounding rectangle,
        // and that rectangle is stored back, so later calls find a Rectangle2D.
        Shape s = (Shape) getValue(IMAGE_BOUNDS_KEY);
        if (!(s instanceof Rectangle2D)) {
            s = MiscAWT.getBounds(s, null, null);
            setValue(IMAGE_BOUNDS_KEY, s);
        }

        Rectangle2D r = (Rectangle2D) s;
        // With the transform applied, the result is the bounding box of the transformed rectangle.
        // For example, 0,0,100,50 turned 90 degrees about the origin gives -50,0,50,100.
        if (applyTransform)
            r = getTransform().createTransformedShape(r).getBounds2D();

        // A clone is returned so that callers cannot change the stored bounds in place.
        return (Rectangle2D) r.clone();
    }

    /**
     * A locked member keeps its bounds. A clone is stored, so later changes to the caller's
     * rectangle have no effect.
     */
    public void setBounds(Rectangle2D newBounds) {
        if (isLocked())
            return;
        setValue(IMAGE_BOUNDS_KEY, newBounds.clone());
    }

    /**
     * Gets the <code>BufferedImage</code> that represents this
     * <code>VisualImage</code>, loading it from the cache if it is
     * not in memory.  Returns null if it could not be loaded.
     */
    private BufferedImage getInternalBufferedImage() {
        // A reloaded image is owned by this instance, so it is marked as used internally. Load
        // errors are logged and leave the field null.
        if (image == null) {
            try {
                Object obj = uncache(null, "cached image path");
                image = (BufferedImage) obj;
                imageOnlyUsedInternally = true;
            } catch (Exception e) {
                ErrorManager.println(e);
            }
        }
        return image;
    }

    private void setInternalBufferedImage(BufferedImage bi) {
        // A locked member keeps its pixels, and the call has no effect.
        if (isLocked())
            return;
        // An image of custom type is converted to a standard type when usingOSX102 is set.
        if (OSTricks.usingOSX102 && bi.getType() == BufferedImage.TYPE_CUSTOM)
            bi = ImageUtilities.createBufferedImage((Image) bi);
        // Passing the current image object means it was edited in place;
        // changeInternalBufferedImage marks it dirty without replacing the field.
        if (image == bi) {
            changeInternalBufferedImage(bi);
            return;
        }

        // A new image makes the old preview and original file meaningless, so both links are
        // cleared and the pixels are marked for writing.
        cacheResampled();
        setTransientValue(RESAMPLED_CACHE_IMAGE_PATH, null, true);
        setTransientValue(IMAGE_ORIGINAL_FILE, null, true);

        needsToCache = true;

        invalidateShadow();

        // The old image is flushed but not returned to the pool.
        if (image != null) {
            image.flush();
        }
        image = bi;
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        firePropertyChanged("image", bi, bi);
    }

    /**
     * Assigns a new <code>BufferedImage</code> as this class's data.
     * 
     * <br>
     * 
     * The passed in <code>BufferedImage</code> is treated as shared
     * with the caller, so this VisualImage does not donate it for
     * reuse by other VisualImage instances that might need space.
     */
    public void changeBufferedImage(BufferedImage bi) {
        // When the pixels are in memory, changeInternalBufferedImage leaves the image field as it
        // is and only fires "image changed", which suits a caller that edited the object returned
        // by getBufferedImage. When the pixels are on disk, bi is installed as the new image.
        // Either way ENCODE_AS_JPEG becomes false, so export no longer assumes JPEG.
        imageOnlyUsedInternally = false;
        changeInternalBufferedImage(bi);

        setTransientValue(ENCODE_AS_JPEG, Boolean.FALSE);
    }

    /**
     * Gets the <code>BufferedImage</code> associated with this
     * member.  Once this method has been called, the image is treated
     * as shared with the caller and is no longer donated for reuse
     * when it is cached.
     */
    public BufferedImage getBufferedImage() {
        imageOnlyUsedInternally = false;
        return getInternalBufferedImage();
    }

    /**
     * Sets a new <code>BufferedImage</code> as this class's data.
     * 
     * <br>
     * 
     * The passed in <code>BufferedImage</code> is treated as shared
     * with the caller, so this VisualImage does not "donate" it for
     * reuse by other VisualImage instances that might need space.
     */
    public void setBufferedImage(BufferedImage bi) {
        // ENCODE_AS_JPEG is cleared because the new pixels did not come from a JPEG source.
        imageOnlyUsedInternally = false;

        setInternalBufferedImage(bi);
        setTransientValue(ENCODE_AS_JPEG, Boolean.FALSE);
    }

    public void scaleToFitInside(int w, int h) {
        // Scales proportionally and never enlarges.
        scaleToFitInside(w, h, true, false);
    }

    public void scaleToFitInside(int w, int h, boolean proportional, boolean allowGrowing) {
        // getBufferedImage marks the image as shared before the size test. Without growing, an
        // image that already fits is left alone; for example, 800 by 600 inside 1024 by 768
        // returns immediately.
        BufferedImage bi = getBufferedImage();
        if (allowGrowing == false && bi.getWidth() <= w && bi.getHeight() <= h)
            return;

        boolean wasCached = isCached();
        BufferedImage bi2 = ImageUtilities.createScaledImage(bi, w, h, proportional, false);
        // createScaledImage may return the same object; only a new image is installed, and it is
        // marked as owned.
        if (bi != bi2) {
            if (imageOnlyUsedInternally)
                ImageUtilities.checkinImage(bi);
            bi = null;
            imageOnlyUsedInternally = true;
            setInternalBufferedImage(bi2);
        }
        if (wasCached)
            cache();
    }

    private void changeInternalBufferedImage(BufferedImage bi) {
        // A null image is rejected before any state changes.
        if (bi == null)
            throw new NullPointerException("The buffered image is null.");

        needsToCache = true;
        invalidateShadow();

        cacheResampled();
        setTransientValue(RESAMPLED_CACHE_IMAGE_PATH, null, true);
        setTransientValue(IMAGE_ORIGINAL_FILE, null, true);

        // A cached member has no image in memory, so bi is installed through
        // setInternalBufferedImage. Otherwise the field is kept and listeners are only told that
        // the pixels changed.
        if (isCached())
            setInternalBufferedImage(bi);
        else
            firePropertyChanged("image changed", bi, bi);
    }

    /**
     * Encodes how this member looks in one mouse mode, scaled from canvas size to the export
     * dimension d, for use as an HTML resource.
     */
    class ModeImageWriter extends EncodedResourceWriter {
        int shownMode;

        String innerName;

        Dimension d;

        /**
         * d is copied so that later changes to the caller's Dimension do not affect the export
         * size.
         */
        public ModeImageWriter(int m, String name, Dimension d) {
            shownMode = m;
            innerName = name;
            this.d = new Dimension(d.width, d.height);
        }

        public void encodeResource(OutputStream out) throws IOException {
            // if the shadow is active, we'll skip it for now
            boolean hasShadow = isShadowActive();
            // The shadow is turned off while encoding; exportHTML writes it separately through
            // exportHTMLShadow.
            setShadowActive(false);
            boolean wasCached = isCached();
            int originalMode = getMode();
            // innerName must contain a dot; the names built by nameExtension always end in "."
            // plus an extension.
            String ext = innerName.substring(innerName.lastIndexOf('.')).toLowerCase();
            setMode(shownMode);

            // Filters are removed while the pixels are fetched and then put back, so that
            // filterMember applies them once to the scaled result.
            ImageFilter[] f = getImageFilter();
            setImageFilter(null);
            BufferedImage image = null;
            Rectangle2D b = null;

            setDirty(true);
            boolean clipped = false;
            boolean applyAlpha = true;
            boolean ignoreFileLength = false;

            // An unrotated, unskewed member uses its raw pixels and bounds. A rotated or skewed
            // one is rendered with its transform through MiscAWT.paint, so alpha is not applied
            // again, the original file is never substituted, and JPEG falls back to PNG because
            // JPEG cannot hold transparency.
            if (AffineTransformUtils.isRotatedOrSkewed(getTransform()) == false) {
                b = getBounds();
                image = getInternalBufferedImage();
            } else {
                clipped = true;
                applyAlpha = false;
                ignoreFileLength = true;
                b = MiscAWT.getBounds(new Object[] { VisualImage.this }, false);
                image = MiscAWT.paint(new Object[] { VisualImage.this }, null, false, false, true);

                if (ext.equals(".gif") == false && ext.equals(".png") == false) {
                    ext = ".png";
                }
            }

            setImageFilter(f);
            VisualCanvas canvas = getCanvas();
            Rectangle2D c = canvas.getBounds();
            // The canvas-to-export ratio sets the output size. For example, a member 400 wide on
            // an 800-wide canvas exported at 1024 becomes 512 wide.
            int nwidth = (int) (b.getWidth() * (d.width / c.getWidth()));
            int nheight = (int) (b.getHeight() * (d.height / c.getHeight()));
            BufferedImage t;

            BufferedImage resampled = ImageUtilities.checkoutImage(nwidth, nheight, BufferedImage.TYPE_INT_ARGB, true);
            Graphics2D g = resampled.createGraphics();
            g.setRenderingHints(VisualComponent.qualityHints);

            // A clipping shape is mapped from the outline bounds onto the output rectangle before
            // clipping. The clip is kept when setTransform later replaces the transform, because
            // Graphics2D stores the clip in device space.
            if (clipped == false) {
                Shape s = getClipping();
                if (s != null) {
                    // the shape maps it's upper left corner to 0,0
                    Rectangle2D oldRect = MiscAWT.getBounds(getMemberOutline(false), null, null);
                    Rectangle2D newRect = new Rectangle2D.Double(0, 0, nwidth, nheight);
                    AffineTransform t2 = AffineTransformUtils.createTransform(oldRect, newRect);

                    g.setTransform(t2);
                    g.clip(s);
                    clipped = true;
                }
            }

            if (applyAlpha)
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getAlpha()));
            Rectangle2D oldRect = new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight());
            Rectangle2D newRect = new Rectangle2D.Double(0, 0, nwidth, nheight);
            AffineTransform t2 = AffineTransformUtils.createTransform(oldRect, newRect);
            g.setTransform(t2);
            g.drawImage(image, 0, 0, null);
            g.dispose();

            // filterMember may return a new image, in which case the unfiltered buffer goes back
            // to the pool.
            t = resampled;
            resampled = filterMember(resampled);
            if (t != resampled)
                ImageUtilities.checkinImage(t);

            // The original JPEG is copied instead of the re-encoded bytes only when there are no
            // filters, the original exists with nonzero length, the member is unrotated, and the
            // re-encoding is not smaller. For example, 120000 re-encoded bytes against a
            // 90000-byte original copies the original. A clipped member falls through to the PNG
            // branch.
            if ((ext.equals(".jpg") || ext.equals(".jpeg")) && clipped == false) {

                ByteArrayOutputStream out2 = new ByteArrayOutputStream();
                ImageUtilities.writeImage(resampled, out2, "jpg");
                out2.close();
                byte[] b2 = out2.toByteArray();
                File originalFile = getOriginalFile();
                long originalLength = 0;
                if (originalFile != null)
                    originalLength = originalFile.length();
                if (originalLength == 0)
                    ignoreFileLength = true;
                if (ignoreFileLength || f != null || originalFile == null || b2.length < originalLength) {
                    out.write(b2);
                } else {
                    FileInputStream in = new FileInputStream(originalFile);
                    MiscIO.readInputStream(out, in, null, originalLength);
                    in.close();
                }

            } // end-if JPEG format
            else if (ext.equals(".gif")) {

                SuperGifImageToolkit.writeDefaultSettings(resampled, out);
            } // end-if GIF format
            else {

                // The PNG branch adds one more condition: the original is copied only when its
                // type is png.
                ByteArrayOutputStream out2 = new ByteArrayOutputStream();
                ImageUtilities.writeImage(resampled, out2, "png");
                out2.close();
                byte[] b2 = out2.toByteArray();
                File originalFile = getOriginalFile();
                long originalLength = 0;
                if (originalFile != null)
                    originalLength = originalFile.length();
                if (originalLength == 0)
                    ignoreFileLength = true;
                String fileType = "";
                if (originalFile != null)
                    fileType = MiscIO.getFileType(originalFile, false);
                if (ignoreFileLength || f != null || originalFile == null || fileType.equals("png") == false
                        || b2.length < originalLength) {
                    out.write(b2);
                } else {
                    FileInputStream in = new FileInputStream(originalFile);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                }
            } // end-if PNG format
            // The cleanup restores mode and shadow, returns the buffer to the pool, and re-caches
            // when the member was cached on entry.
            resampled.flush();
            setMode(originalMode);
            ImageUtilities.checkinImage(resampled);
            setShadowActive(hasShadow);
            if (wasCached)
                cache();
        } // end encodeResource();

        public boolean isComparable() {
            return true;
        }
    } // end ModeImageWriter

    public void exportHTML(BufferedWriter writer, String offset, ResourceManager r,
            StyleSheetManager sm, Dimension d) throws IOException {
        if (isShadowActive()) {
            exportHTMLShadow(writer, offset, r, sm, d);
        }
        String name = null;
        String lf = "\r\n";

        // nameExtension picks the file extension (such as png) from the member's original name and
        // its transparency needs.
        final String imageName = nameExtension("image");
        final Dimension dim = d;

        ResourceWriter regularWriter = new ModeImageWriter(MOUSE_NULL, imageName, d);

        Rectangle2D r2 = getBounds();
        r2 = MiscAWT.round(r2);
        name = r.addUniqueResource(imageName, regularWriter);
        // The alt text defaults to the resource name without its first six characters. The member
        // name replaces it, except when that name equals the resource name.
        String alt = name.substring(6);
        if (getName() != null)
            alt = getName();
        if (alt.equals(name))
            alt = name.substring(6);
        alt = HTMLUtils.encode(alt);

        boolean hasStates = false;
        boolean hasRollOver = false;
        boolean hasMouseDown = false;
        // The member's mode is changed for these tests and is left at MOUSE_NULL afterwards,
        // whatever it was on entry.
        setMode(MOUSE_NULL);
        boolean normalModeHasFilter = getImageFilter() != null;

        String rollName = null;
        String pressName = null;
        setMode(MOUSE_ROLLOVER);
        // A rollover image is exported when rollover has its own filter, or when the normal mode
        // is filtered while rollover has its own values but no filter, so it must show unfiltered
        // pixels.
        if (getImageFilter() != null
                || (normalModeHasFilter == true && getImageFilter() == null && hasMode(MOUSE_ROLLOVER) == true)) {
            hasRollOver = true;
            hasStates = true;
            String n3 = nameExtension("image_r");
            ResourceWriter rmw = new ModeImageWriter(MOUSE_ROLLOVER, n3, d);
            rollName = r.addUniqueResource(n3, rmw);
        }

        // The pressed image uses the same test and is also exported whenever a rollover image
        // exists.
        setMode(MOUSE_PRESSED);
        if (getImageFilter() != null
                || (normalModeHasFilter == true && getImageFilter() == null && hasMode(MOUSE_PRESSED) == true) || hasRollOver) {
            hasStates = true;
            hasMouseDown = true;
            String n2 = nameExtension("image_p");
            ResourceWriter rmw = new ModeImageWriter(MOUSE_PRESSED, n2, d);
            pressName = r.addUniqueResource(n2, rmw);
        }

        setMode(MOUSE_NULL);
        VisualCanvas canvas = getCanvas();
        Rectangle2D c = canvas.getBounds();

        VisualTable parentTable = getParentTable(this);
        boolean inTable = parentTable != null;
        String tColor = "";
        if (inTable)
            tColor = "class=\"table" + parentTable.getID() + "\"";

        String bgcss = "";
        Color ccolor = (Color) getValue("cell background");
        if (ccolor != null) {
            bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
        }

        // Position and size are percentages of the canvas. For example, x = 200 on an 800-wide
        // canvas gives left 25%.
        String ptop = HTMLUtils.formatDouble((r2.getY() / c.getHeight()) * 100);
        String pleft = HTMLUtils.formatDouble((r2.getX() / c.getWidth()) * 100);
        String pwidth = HTMLUtils.formatDouble((r2.getWidth() / c.getWidth()) * 100);
        String pheight = HTMLUtils.formatDouble((r2.getHeight() / c.getHeight()) * 100);

        String stop = "0";
        String sleft = "0";
        String swidth = "100";
        String sheight = "100";

        // Inside a table, the outer box takes the integer cell values stored as transient values.
        // The image is sized relative to the cell and offset by the alignment fraction of the free
        // space: a 50-tall image in a 200-tall cell with v = 0.5 gets top 0.5 × (100 − 25) =
        // 37.5%.
        if (inTable) {
            Rectangle2D cellB = parentTable.getMemberCellBounds(this, true);

            ptop = ((Integer) getTransientValue("table.cell.top")).toString();
            pleft = ((Integer) getTransientValue("table.cell.left")).toString();
            pwidth = ((Integer) getTransientValue("table.cell.width")).toString();
            pheight = ((Integer) getTransientValue("table.cell.height")).toString();
            swidth = HTMLUtils.formatDouble((r2.getWidth() / cellB.getWidth()) * 100, inTable);
            sheight = HTMLUtils.formatDouble((r2.getHeight() / cellB.getHeight()) * 100, inTable);
            float v = 0.5f;
            float h = 0.5f;
            if (getValue("tableVAlign") != null) {
                v = ((Number) getValue("tableVAlign")).floatValue();
            }
            if (getValue("tableHAlign") != null) {
                h = ((Number) getValue("tableHAlign")).floatValue();
            }

            stop = HTMLUtils.formatDouble(v * (100 - 100 * (r2.getHeight() / cellB.getHeight())), true);
            sleft = HTMLUtils.formatDouble(h * (100 - 100 * (r2.getWidth() / cellB.getWidth())), true);
        }

        if (hasStates == false) {
            writer.write(lf);
            writer.write(offset + "<div id=\"image." + getID() + "\" " + tColor + " style=\"" + bgcss
                    + "position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:" + pheight
                    + "%;\">");
            writer.write(lf);
            writer.write(offset + "\t");
            Object linky = getLink();
            String linkType = getLinkType();
            if (linky != null) {
                String link = HTMLUtils.formatLinking(linky, linkType, r);
                if (link != null)
                    writer.write(link);
            }

            // insert the image
            writer.write("<img id=\"" + getID() + "\" name=\"" + name + "\" src=\"" + name + "\" alt=\"" + alt + "\" style=\""
                    + "position:absolute;width:" + swidth + "%;" + "height:" + sheight + "%;" + "top:" + stop + "%;" + "left:"
                    + sleft + "%;\"  border=\"0\">");
            if (linky != null)
                writer.write("</a>");
            writer.write(lf);
            writer.write(offset + "</div>" + lf);
        } // end-if no states defined
        else {
            // Missing states fall back in a chain. Without a rollover image, the normal one is
            // used; without a pressed image, the rollover one is used. Mouse-up returns to the
            // rollover image.
            if (hasRollOver == false)
                rollName = name;
            if (hasMouseDown == false)
                pressName = rollName;

            writer.write(lf);
            writer.write(offset + "<div id=\"image." + getID() + "\" " + tColor + " style=\"" + bgcss + "position:absolute; top:"
                    + ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:" + pheight + "%;\" "
                    + "onmouseout=swapImage('onmouseout','" + getID() + "','" + name + "') "
                    + "onmouseover=swapImage('onmouseover','" + getID() + "','" + rollName + "') "
                    + "onmousedown=swapImage('onmousedown','" + getID() + "','" + pressName + "') "
                    + "onmouseup=swapImage('onmouseup','" + getID() + "','" + rollName + "') " + ">");
            writer.write(lf);
            writer.write(offset + "\t");
            Object linky = getLink();
            String linkType = getLinkType();
            if (linky != null) {
                String link = HTMLUtils.formatLinking(linky, linkType, r);
                if (link != null)
                    writer.write(link);
            }
            writer.write("<img id=\"" + getID() + "\" name=\"" + name + "\" src=\"" + name + "\" alt=\"" + alt + "\" style=\"" + "position:absolute;width:" + swidth + "%;"
                    + "height:" + sheight + "%;" + "top:" + stop + "%;" + "left:" + sleft + "%;\" border=\"0\">");
            if (linky != null)
                writer.write("</a>");
            writer.write(lf);
            writer.write(offset + "</div>" + lf);
        }
    }

    /**
     * Determines if any of the normal, rollover or pressed modes of
     * this image has to be exported as a PNG image.
     */
    private boolean needToExportPNG() {
        // The checks run over modes 0, 1 and 2 and stop at the first mode that needs PNG.
        boolean r = false;
        r = needToExportPNG(0);
        if (!r)
            r = needToExportPNG(1);
        if (!r)
            r = needToExportPNG(2);

        return r;
    }

    private boolean needToExportPNG(int mode) {
        int m = getMode();
        setMode(mode);
        // PNG is needed for non-rectangular bounds, an active shadow, a clipping shape, alpha
        // below 0.99 (so 0.995 counts as opaque), or an opacity or merge filter. The previous mode
        // is restored afterwards.
        boolean r = hasRectangularBounds() == false || isShadowActive() == true || getValue("clipping shape") != null;

        if (r == false) {
            r = getAlpha() < 0.99;
        }
        if (r == false && getImageFilter() != null) {
            ImageFilter[] filters = getImageFilter();
            for (int i = 0; i < filters.length; i++) {
                if (filters[i].getName() == "fxOpacity" || filters[i].getName() == "fxMergeImage") {
                    r = true;
                    break;
                }
            }
        }
        setMode(m);
        return r;
    }

    private String nameExtension(String name) {
        // The original file name, lowercased, replaces the given base name when one is recorded.
        if (getOriginalFileName() != null)
            name = getOriginalFileName().toLowerCase();
        String ext = "png";
        if (name.lastIndexOf('.') >= 0) {
            ext = MiscIO.getSuffix(name);
        }
        // any reason not to use PNG?
        if (needToExportPNG() || getOriginalFileName() == null
                || (ext.equalsIgnoreCase("jpg") == false && ext.equalsIgnoreCase("png") == false && ext.equalsIgnoreCase("gif") == false)) {
            ext = "png";
        }
        name = MiscIO.getFileNameWithoutSuffix(name);
        name = MiscIO.normalize(name, true);
        name = MiscIO.replaceText(name, ".", "", true);
        name = name + "." + ext;
        return name;
    }

    public boolean setMode(int mode) {
        // Switching to the current mode does nothing and returns false.
        if (this.mode == mode)
            return false;

        // determine what the cache state is now
        boolean recache = false;
        // Each mode may point at its own cache file. When the current mode's path differs from the
        // target's, the current pixels are written out before switching.
        Object thispath = getValue("cached image path", this.mode);
        if (thispath != null && !thispath.equals(getValue("cached image path", mode)))
            recache = true;

        boolean wasCached = isCached();
        if (recache)
            cache();
        if (recache)
            cache();
        this.mode = mode;
        // A member that was in memory before the switch gets the new mode's pixels loaded, so it
        // stays in memory.
        if (!wasCached && recache) {
            getInternalBufferedImage();
        }
        return true;
    }

    public Object getValue(String key) {
        return getValue(key, getMode());
    }

    /**
     * The normal mode and sacred keys read the shared value table. Other modes read their own
     * table in hashTables, which may be wrapped in an XMLShell, and fall back to the normal value
     * when the key is missing. The original file and "filter" never fall back, so a mode without
     * its own filter shows unfiltered pixels and has no original file.
     */
    public Object getValue(String key, int aMode) {
        if (sacredProperties == null)
            sacredProperties = buildSacredProperties();

        if (aMode == MOUSE_NULL || sacredProperties.contains(key)) {

            return super.getValue(key);
        }
        if (hashTables == null)
            hashTables = new Hashtable<>();

        Integer i = new Integer(aMode);
        if (hashTables.containsKey(i)) {
            Object obj = hashTables.get(i);
            if (obj instanceof XMLShell) {
                obj = ((XMLShell) obj).getTable();
            }
            Hashtable t = (Hashtable) obj;
            Object o = t.get(key);
            if (o == null) {

                if (key == IMAGE_ORIGINAL_FILE || key == "filter")
                    return null;
                else
                    return super.getValue(key);
            } else {

                return o;
            }
        } else {

            if (key == IMAGE_ORIGINAL_FILE || key == "filter")
                return null;
            else
                return super.getValue(key);
        }
    }

    public ImageFilter[] getImageFilter() {
        // A mode without its own filters uses the root filters. Otherwise the root and mode filter
        // arrays both go through Chromakey.replaceChromaValues before the mode's array is
        // returned.
        ImageFilter[] fs = super.getImageFilter();
        if (fs == null)
            return getRootImageFilter();
        Chromakey.replaceChromaValues(getRootImageFilter(), fs);
        return fs;
    }

}
