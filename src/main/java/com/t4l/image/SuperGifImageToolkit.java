/*
 * Encodes a Paintable as a single-frame GIF; reading is not supported, since every createImage
 * returns null. writeImage reads the colour count, grayscale, basic palette, diffusion and
 * transparency options from the roaming preferences, under a prefix given by the settings
 * argument. When transparency is wanted it switches the paintable's fill and background off,
 * rasterises the paintable into an ARGB image and then restores those flags. It then builds an
 * IndexColorModel by one of three routes and hands image and palette to the Gif encoder. A
 * ColorTree set through setColorTree steers the colour reduction, and the static helpers write
 * through one shared instance.
 */
package com.t4l.image;

import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.ColorReducer;
import com.t4l.awt.ColorTree;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.Paintable;
import com.t4l.awt.ScalablePaintable;
import com.t4l.error.ErrorManager;
import com.t4l.gif.Gif;
import com.t4l.image.editors.GifImageToolkitEditor;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.Diffusion;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JFrame;

public class SuperGifImageToolkit implements ImageToolkit {

    /**
     * Empty, so no type is reported as readable, matching the create methods that all return null.
     */
    public static final String[] readable = new String[]{

    };

    public static final String[] writeable = new String[]{
        "gif"
    };

    ImageToolkitEditor editor;


    public Image createImage(String filename, String expectedFileType)
        throws Exception {
        return null;
    }

    public Image createImage(File f, String expectedFileType)
        throws Exception {
        return null;
    }

    public Image createImage(byte[] array, int offset, int length,
        String expectedFileType) throws Exception {
        return null;
    }


    public Image createImage(byte[] array, String expectedFileType)
        throws Exception {
        return null;
    }

    /**
     * Lists the file types this toolkit can read.
     */
    public String[] getReadableFileTypes() {
        return readable;
    }

    /**
     * Lists the file types this toolkit can write.
     */
    public String[] getWriteableFileTypes() {
        return writeable;
    }

    /**
     * Can the arg type be edited by the action of editFileType?
     */
    public boolean isEditable(String type) {
        // A null type counts as editable, as does gif.
        if (type == null || type.equals("gif")) {
            return true;
        }
        return false;
    }

    public void editFileType(String type, String settings, JFrame host) {
        //not implemented
    }

    /**
     * An IOException while opening the file returns a fixed English message; any other Throwable
     * returns its toString.
     */
    public String writeImage(Paintable image, File file, String type,
        Object tag) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            String result = writeImage(image, out, type, tag);
            out.close();
            return result;
        }
        catch (IOException e) {
            ErrorManager.println(e);
            return
                "An IO error occurred while trying to prepare the file to write to.";
        }
        catch (Throwable t) {
            ErrorManager.println(t);
            return t.toString();
        }
    }

    public ImageToolkitEditor getEditor() {
        if (editor == null) {
            // The editor is told whether to offer a transparency choice, and it is not offered
            // when this toolkit forces transparency on.
            editor = new GifImageToolkitEditor(this, !forceTransparencySupport);
        }
        return editor;
    }

    /**
     * When true, writeImage writes with transparency whatever the stored preference says.
     */
    boolean forceTransparencySupport;

    public SuperGifImageToolkit() {

    }

    /**
     * Each constructed toolkit takes the next number, which appears only in toString and tells
     * instances apart.
     */
    private static int idCtr = 0;
    int id = idCtr++;

    public String toString(){
        return "SuperGifImageToolkit[ id = "+id+" forceTransparencySupport = "+ forceTransparencySupport+"]";
    }


    public SuperGifImageToolkit(boolean forceTransparencySupport) {
        // Runs the no-argument constructor first; there the flag keeps its default of false.
        this();
        this.forceTransparencySupport = forceTransparencySupport;
    }

    /**
     * Returns null on success, or the exception text when building the palette or encoding fails;
     * a null settings uses the prefix gifimagetoolkit, so the colour count comes from
     * gifimagetoolkit.gifFrameExport.colors, with 256 as the default.
     */
    public String writeImage(Paintable paintable, OutputStream os, String type,
        Object settings) {
        if (settings == null) {
            settings = "gifimagetoolkit";
        }
        int colors = PreferenceManager.roaming.getInt(settings +
            ".gifFrameExport.colors", 256);
        boolean grayscale = PreferenceManager.roaming.getBoolean(settings +
            ".gifFrameExport.grays", false);
        boolean basic = PreferenceManager.roaming.getBoolean(settings +
            ".gifFrameExport.basic", false);
        boolean diffusion = PreferenceManager.roaming.getBoolean(settings +
            ".gifFrameExport.diffusion", false);
        boolean transparency = forceTransparencySupport || PreferenceManager.roaming.getBoolean(settings +
            ".gifFrameExport.transparency", true);
        // If the editor offers no transparency option, transparency is switched on whatever the
        // preference says.
        if (!GifImageToolkitEditor.isTransparencyOption()) {
            transparency = true;
        }

        //scalable paintable can hide the graphics paintables behind it.
        Paintable p2 = paintable;
        if (paintable instanceof ScalablePaintable) {
            p2 = ( (ScalablePaintable) paintable).getPaintable();
        }

        // The previous state is saved so it can be put back after painting; during painting the
        // fill is on only when transparency is off.
        boolean wasFillActive = true;
        if (p2 instanceof HasOptionalFill) {
            wasFillActive = ( (HasOptionalFill) p2).isFillActive();
            ( (HasOptionalFill) p2).setFillActive(!transparency);
        }

        //The background fill follows the fill: off when writing transparency.
        boolean wasBackgroundActive = true;
        if (p2 instanceof BackgroundFillable) {
            wasBackgroundActive = ( (BackgroundFillable) p2).
                isBackgroundFillActive();
            ( (BackgroundFillable) p2).setBackgroundFillActive(true ==
                !transparency);
        }

        BufferedImage image;
        BufferedImage cachedImage = null;
        // A BufferedImagePaintable's own image is encoded without repainting, so the fill changes
        // above do not alter its pixels; any other paintable is painted into an ARGB image of its
        // size taken from ImageUtilities.
        if (paintable instanceof BufferedImagePaintable) {
            image = ((BufferedImagePaintable) paintable).image;
        }
        else {
            cachedImage = ImageUtilities.checkoutImage(paintable.
                getWidth(), paintable.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
            image = cachedImage;
            Graphics2D g = image.createGraphics();
            // Every pixel is first cleared to fully transparent and drawing then returns to normal
            // blending, so areas the paintable does not cover stay transparent.
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.setComposite(AlphaComposite.SrcOver);
            paintable.paint(g, true);
            g.dispose();
        }

        // The flags are restored as soon as painting is done, before encoding, so the paintable is
        // left as it was even when encoding later fails.
        if (p2 instanceof HasOptionalFill) {
            ( (HasOptionalFill) p2).setFillActive(wasFillActive);
        }
        if (p2 instanceof BackgroundFillable) {
            ( (BackgroundFillable) p2).setBackgroundFillActive(
                wasBackgroundActive);
        }

        try {
            IndexColorModel icm;
            if (grayscale) {
                byte[] grayValues = new byte[colors];
                // Evenly spaced grays from 0 to 255: with 4 colours the entries are 0, 85, 170 and
                // 255.
                for (int index = 0; index < grayValues.length; index++) {
                    grayValues[index] = (byte) (index * 255 /
                        (grayValues.length - 1));
                }
                icm = new IndexColorModel(8, grayValues.length,
                    grayValues, grayValues, grayValues);
            }
            else if (basic) {
                // A fixed 256-entry palette: 216 entries form a color cube with channels in steps
                // of 51 and the last 40 entries are grays spread across 0 to 255.
                int[] array = new int[256];
                int index = 0;
                // Index 215 splits as 5, 5, 5, giving 255 on each channel, which is white; in the
                // gray run, index 236 gets 20*256/40 = 128 on each channel.
                for (index = 0; index < 216; index++) {
                    array[index] = ((index / 36 * 51) << 16) |
                        ((index / 6 % 6 * 51) << 8) | (index % 6 * 51);
                }
                for (index = 216; index < 256; index++) {
                    array[index] = ((index - 216) * 256 / 40) * 0x010101;
                }
                icm = new IndexColorModel(8, 256, array,
                    0, false, -1, 0);
            }
            else {
                // The ColorTree from setColorTree is used when present; otherwise the reducer
                // works from the image alone.
                ColorReducer cr =
                    (tree != null) ? new ColorReducer(image, tree) :
                    new ColorReducer(image);

                // keep one palette entry free for the transparent color
                int i = colors;
                if (transparency) {
                    i--;
                }
                // With transparency on and the default 256 colours, the image is reduced to 255.
                cr.reduceTo(i);

                icm = cr.getIndexColorModel(transparency);
            }

            Gif gifenc = new Gif(icm, -1);
            gifenc.setLogicalDisplay(new Dimension(image.getWidth(),
                image.getHeight()), -1);

            // The grayscale and basic models are built without a transparent pixel, so
            // getTransparentPixel gives -1 for them; only the reduced palette can carry one.
            gifenc.setTransparentIndex(icm.getTransparentPixel());

            gifenc.addFrame(image, diffusion);
            gifenc.encode(os);
        }
        catch (Exception e) {
            e.printStackTrace();
            // The checked-out image is handed back on the failure path as well as after success.
            ImageUtilities.checkinImage(cachedImage);
            return e.toString();
        }
        ImageUtilities.checkinImage(cachedImage);
        return null;
    }

    Diffusion diffusionFilter = new Diffusion(Diffusion.FLOYDSTEINBERG);

    ColorTree tree;

    /**
     * A null tree is accepted, and later writes then build the reducer without one.
     */
    public void setColorTree(ColorTree tree) {
        if (tree == null) {
            System.out.println("No tree was passed");
        }
        this.tree = tree;
    }
    /**
     * Shared by the static helpers and built without forced transparency.
     */
    static SuperGifImageToolkit runtimeInstance = new SuperGifImageToolkit();

    public static void write(BufferedImage b, OutputStream s){
        // Passes runtime as the settings prefix, so options come from keys such as
        // runtime.gifFrameExport.colors; the returned result string is dropped.
        runtimeInstance.writeImage(new BufferedImagePaintable(b),s,"gif","runtime");
    }
    public static void writeDefaultSettings(BufferedImage b, OutputStream s){
        // Saves the five gifimagetoolkit export values, sets them to 256 colours, no grays, no
        // basic palette, no diffusion and transparency on, writes the image, then puts the saved
        // values back.
        int colors = PreferenceManager.roaming.getInt("gifimagetoolkit.gifFrameExport.colors", 256);
        boolean grayscale = PreferenceManager.roaming.getBoolean("gifimagetoolkit.gifFrameExport.grays", false);
        boolean basic = PreferenceManager.roaming.getBoolean("gifimagetoolkit.gifFrameExport.basic", false);
        boolean diffusion = PreferenceManager.roaming.getBoolean("gifimagetoolkit.gifFrameExport.diffusion", false);
        boolean transparency = PreferenceManager.roaming.getBoolean("gifimagetoolkit.gifFrameExport.transparency", true);
        PreferenceManager.roaming.setInt("gifimagetoolkit.gifFrameExport.colors", 256);
        PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.grays", false);
        PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.basic", false);
        PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.diffusion", false);
        PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.transparency", true);
        runtimeInstance.writeImage(new BufferedImagePaintable(b), s, "gif", "runtime");
        PreferenceManager.roaming.setInt("gifimagetoolkit.gifFrameExport.colors",colors);
        PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.grays", grayscale);
        PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.basic", basic);
        PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.diffusion", diffusion);
        PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.transparency", transparency);
    }
}
