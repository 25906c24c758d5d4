/*
 * Exports a Paintable as a TIFF through QuickTime; reading is not supported, since every create
 * method returns null and no readable types are listed. The stream version of writeImage reads
 * size, unit and resolution settings from the roaming preferences and paints the Paintable,
 * scaled, into an ARGB BufferedImage of the target pixel size. It copies that image into a
 * QuickTime GWorld, exports it with a GraphicsExporter into a temporary file, then copies the
 * file's bytes to the caller's stream. The File version only opens the file and delegates. All
 * preference keys are the "tiffimagetoolkit." prefix joined to constants from TiffImageToolkit.
 */
package com.t4l.image;

import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.image.editors.QTTiffImageToolkitEditor;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTImage;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JFrame;

import quicktime.QTSession;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTConstants4;
import quicktime.std.image.GraphicsExporter;

public class QTTiffImageToolkit
    implements ImageToolkit, StdQTConstants, StdQTConstants4 {

    /**
     * Empty, so no type is reported as readable, matching the create methods that all return null.
     */
    public static final String[] readable = new String[]{
    };

    public static final String[] writeable = new String[]{
        "tif"
    };

    /**
     * Created on the first getEditor call and reused after that.
     */
    ImageToolkitEditor editor;


    /**
     * Reading is not supported: each createImage overload returns null instead of throwing.
     */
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
        return false;
    }

    public void editFileType(String type, String settings, JFrame host) {
        //not implemented
    }

    /**
     * Returns null on success, and also when the preview preference is set, in which case nothing
     * is written to the stream; an export failure returns its localized message, while a size over
     * the limit escapes as an IllegalArgumentException.
     */
    public String writeImage(Paintable image, OutputStream os, String type,
        Object tag) {
        System.out.println(
            "Using QTTiffImageToolkit to write file");
        boolean preview =
            PreferenceManager.roaming.getBoolean(
            "tiffimagetoolkit." + TiffImageToolkit.TIFF_PREVIEW, false);

        // Read here only for the log line below; the same keys are read again inside the try
        // block, where they take effect.
        float ttwidth = PreferenceManager.roaming.getFloat(
            "tiffimagetoolkit." + TiffImageToolkit.TIFF_WIDTH, -1f);
        float ttheight = PreferenceManager.roaming.getFloat(
            "tiffimagetoolkit." + TiffImageToolkit.TIFF_HEIGHT, -1f);
        System.out.println(
            "Thinking the stored dims are " + ttwidth + "x" + ttheight);

        if (!preview) {
            // The defaults give one pixel per paintable unit: a 300x200 paintable becomes 300/72
            // by 200/72 inches, which at 72 per inch is again 300x200.
            float resolution = 72;
            float printwidth = image.getWidth() / resolution;
            float printheight = image.getHeight() / resolution;
            String dimensionUnit =
                TiffImageToolkit.TIFF_UNIT_INCHES;
            String resolutionUnit =
                TiffImageToolkit.TIFF_UNIT_INCHES;

            // A failure while reading preferences is swallowed, keeping the values set up to that
            // point.
            try {
                String temp;
                if ( (temp = PreferenceManager.roaming.getString(
                    "tiffimagetoolkit." +
                    TiffImageToolkit.TIFF_DIMENSION_UNIT, null)) != null) {
                    dimensionUnit = temp;
                }
                float twidth = PreferenceManager.roaming.getFloat
                    ("tiffimagetoolkit." +
                     TiffImageToolkit.TIFF_WIDTH, -1f);
                // Only a positive stored size overrides; the -1 default keeps the size derived
                // from the paintable.
                if (twidth > 0) {
                    printwidth = twidth;
                }

                float theight = PreferenceManager.roaming.getFloat
                    ("tiffimagetoolkit." +
                     TiffImageToolkit.TIFF_HEIGHT, -1f);
                if (theight > 0) {
                    printheight = theight;
                }

                // Centimetre sizes become inches through the factor 1/2.54, so 10 cm becomes about
                // 3.937 inches; only sizes taken from preferences are converted, because derived
                // sizes are already in inches.
                if (dimensionUnit.equals(TiffImageToolkit.TIFF_UNIT_CM)) {
                    if (twidth > 0) printwidth = (float) (printwidth * 0.393700787);
                    if (theight > 0) printheight = (float) (printheight * 0.393700787);
                }

                float tres = PreferenceManager.roaming.getFloat
                    ("tiffimagetoolkit." +
                     TiffImageToolkit.TIFF_RESOLUTION, -1f);
                // A stored resolution replaces 72; in centimetre units it is turned into per-inch
                // terms by multiplying by 2.54, so 300 per cm becomes 762.
                if (tres > 0) {
                    System.out.println("Changing resolution to " + tres);
                    resolution = tres;
                    double resEquilator = 1;
                    if ( (temp = PreferenceManager.roaming.getString(
                        "tiffimagetoolkit." +
                        TiffImageToolkit.TIFF_RESOLUTION_UNIT, null)) !=
                        null) {
                        resolutionUnit = temp;
                    }
                    if (resolutionUnit.equals(
                        TiffImageToolkit.TIFF_UNIT_CM)) {
                        resolution = (float) (resolution * 2.54);
                    }
                }
            }
            catch (Exception e) {}
            System.out.println("Thinking the printwidth dims now are " +
                printwidth + "x" + printheight + " at resolution " +
                resolution);


            // Print size times resolution gives pixels, truncated: 3.937 inches at 300 per inch
            // gives 1181.
            int width = (int) (printwidth * resolution);
            int height = (int) (printheight * resolution);

            System.out.println(
                "Thinking the real dims are " + width + "x" + height);
            // A width or height above 6600 pixels is rejected before any image is allocated.
            if (width > 6600) {
                throw new IllegalArgumentException(
                    ImageUtilities.strings.get(
                    "TiffImageToolkit.WidthError") + width);
            }
            if (height > 6600) {
                throw new IllegalArgumentException(
                    ImageUtilities.strings.get(
                    "TiffImageToolkit.HeightError") + height);
            }

            System.out.println("about to paint all");
            BufferedImage img = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            // These scales map paintable units onto the target pixels, so a 300-wide paintable
            // drawn into 1181 pixels is scaled by about 3.94.
            double scalex = width / (double) image.getWidth();
            double scaley = height / (double) image.getHeight();
            AffineTransform t = AffineTransform.getScaleInstance(scalex,
                scaley);

            g.setTransform(t);
            image.paint(g, true);
            g.dispose();

            System.out.println("Painted all");

            // 'TIFF' file type code
            int fileType = 1414088262;
            Exception error = null;

            File dest = null;

            try {
                System.out.println("entering qt land");
                // The session opened here is closed in the finally block, so it ends whether the
                // export succeeds or throws.
                QTSession.open();
                QDRect r = new QDRect(img.getWidth(), img.getHeight());
                QDGraphics gw = new QDGraphics(r);

                try {
                    // The exporter writes to a file rather than a stream, so a temporary file is
                    // needed; if FileManager cannot supply one, names in the working directory are
                    // tried in turn: temp.image, then temp 2.image, temp 3.image and so on until
                    // one is free.
                    dest = FileManager.createTempFile(null, "temp", null, true);
                }
                catch (Exception e) {
                    dest = new File("temp.image");
                    int ctr = 2;
                    while (dest.exists()) {
                        dest = new File("temp " + ctr++ + ".image");
                    }
                    dest.createNewFile();
                    dest.deleteOnExit();
                }

                GraphicsExporter grex = new GraphicsExporter(fileType);
                System.out.println("Setting the GraphicsExporter resolution: " +
                                   (int) resolution);
                // The same resolution is set on both axes, truncated to an int, so 762.0 gives 762
                // and 72.5 would give 72.
                grex.setResolution((int) resolution, (int) resolution);
                QTImage.paintImageInGWorld(img, gw);
                img.flush();
                grex.setInputGWorld(gw);
                dest.createNewFile();
                grex.setOutputFile(QTImageToolkit.getQTFile(dest, true));
                grex.doExport();

                // Copies the exported file to the caller's stream in 1024-byte chunks until read
                // returns -1; the stream is written to but not closed here.
                FileInputStream in = new FileInputStream(dest);
                int count = 0;
                byte[] buffer = new byte[1024];
                while (count != -1) {
                    count = in.read(buffer);
                    if (count != -1) {
                        os.write(buffer, 0, count);
                    }
                }
                in.close();
                System.out.println("After export resolution: " +
                    grex.getHorizontalResolution() + ", "+
                                   + grex.getVerticalResolution());
                gw.disposeQTObject();
                grex.disposeQTObject();
            }
            catch (Exception e) {
                // The error is kept so the temporary file can still be deleted before its message
                // is returned.
                error = e;
                ErrorManager.println(e);
            }
            finally {
                QTSession.close();
            }
            img.flush();

            // dest is still null when the failure came before the temporary file was created.
            if (dest != null) {
                dest.delete();
            }
            if (error != null) {
                return error.getLocalizedMessage();
            }
        }//end if we aren't previewing
        return null;

    }

    /**
     * An IOException maps to a fixed localized message; any other Throwable, including the size
     * IllegalArgumentException from the stream version, returns its localized message.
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
            return ImageUtilities.strings.get("TiffImageToolkit.IOError");
        }
        catch (Throwable t) {
            ErrorManager.println(t);
            return t.getLocalizedMessage();
        }
    }

    /**
     * Builds the editor on first request, bound to this toolkit, and returns the same one
     * afterwards.
     */
    public ImageToolkitEditor getEditor() {
        if (editor == null) {
            editor = new QTTiffImageToolkitEditor(this);
        }
        return editor;
    }
}
