/*
 * Maps string filter keys to ImageFilter instances built by reflection, caches them, configures
 * them from settings text and image resources, and turns them back into tagged strings. A key
 * flows from getImageFilter into buildFilter, which first translates legacy names with
 * convert_webblender_key, then picks a class name and constructor arguments and hands both to
 * Reflection.create. The static filters table is shared by every caller, so each key yields one
 * instance, and settings applied through the three-argument getImageFilter change that shared
 * object. encodeImageFilter goes the other way, storing MergeImage and MultiFilter pictures in a
 * ResourceManager as PNG and naming them in the output.
 */
package com.t4l.raster.filters;

import com.t4l.error.ErrorManager;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.reflect.Reflection;
import com.t4l.util.Strings;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;

public class ImageFilterUtilities {

    /**
     * Localized text table consulted by getLocalizedName, looked up with the filter key as the
     * entry name.
     */
    public static final Strings strings = 
        Strings.getStrings("com/t4l/raster/filters/resources/filters");

    /**
     * Filter keys whose values equal their constant names; most of them are matched in
     * getClassName to pick an implementing class.
     */
    public static final String fxColoredPencil = "fxColoredPencil";
    public static final String fxCrosshatch = "fxCrosshatch";
    public static final String fxGraphicPen = "fxGraphicPen";
    public static final String fxMosaic = "fxMosaic";
    public static final String fxOilPaint = "fxOilPaint";
    public static final String fxPastels = "fxPastels";
    public static final String fxScribble = "fxScribble";
    public static final String fxStainedGlass = "fxStainedGlass";
    public static final String fxStipple = "fxStipple";
    public static final String fxWaterColor = "fxWaterColor";

    public static final String fxBevel = "fxBevel";
    public static final String fxCool3D = "fxCool3D";
    public static final String fxCoolEdge = "fxCoolEdge";
    public static final String fxExplode = "fxExplode";
    public static final String fxJumble = "fxJumble";
    public static final String fxPageCurl = "fxPageCurl";
    public static final String fxPinch = "fxPinch";
    public static final String fxRipple = "fxRipple";
    public static final String fxScatter = "fxScatter";
    public static final String fxSwirl = "fxSwirl";

    public static final String fxAutoEnhance = "fxAutoEnhance";

    public static final String fxBrightness = "fxBrightness";
    public static final String fxHSL = "fxHSL";
    public static final String fxHSB = "fxHSB";
    public static final String fxLevels = "fxLevels";
    public static final String fxRemoveNoise = "fxRemoveNoise";
    public static final String fxSharpen = "fxSharpen";
    public static final String fxSoften = "fxSoften";

    public static final String fxBlur = "fxBlur";
    public static final String fxDuotone = "fxDuotone";
    public static final String fxGrayscale = "fxGrayscale";
    public static final String fxLensFlare = "fxLensFlare";
    public static final String fxMotionBlur = "fxMotionBlur";
    public static final String fxNegative = "fxNegative";
    public static final String fxRedEyeReduction = "fxRedEyeReduction";
    public static final String fxSepia = "fxSepia";
    public static final String fxSolarize = "fxSolarize";

    public static final String fxBlockPrint = "fxBlockPrint";
    public static final String fxEdge = "fxEdge";
    public static final String fxEmboss = "fxEmboss";
    public static final String fxNoise = "fxNoise";
    public static final String fxSeamless = "fxSeamless";
    public static final String fxTexture = "fxTexture";
    public static final String fxThreshold = "fxThreshold";

    public static final String fxMergeImage = "fxMergeImage";
    public static final String fxOpacity = "fxOpacity";

    public static final String fxPoster = "fxPoster";
    public static final String fxMulti = "fxMulti";
    public static final String fxChromakey = "fxChromakey";

    // Cache of built filters, one shared instance per key
    static Hashtable filters = new Hashtable();

    /**
     * Returns the cached instance for key, building and storing it on the first request. The cache
     * is keyed by the key exactly as given, before legacy-name conversion, so "negative" and
     * "fxNegative" end up as two separate instances of the same class. A null key fails in the
     * Hashtable lookup with NullPointerException before buildFilter runs, and an unknown key lets
     * buildFilter's exception through with nothing cached.
     */
    public static ImageFilter getImageFilter(String key) {
        if(filters.get(key) != null)
            return (ImageFilter)filters.get(key);
        ImageFilter filter = buildFilter(key);
        filters.put(key, filter);
        return filter;
    }

    /**
     * Fetches the shared filter for name and configures it: settings goes to fromString, and for
     * MergeImage or MultiFilter the same settings text is parsed again as a table to find a
     * "resource" entry, which is looked up in resources and loaded from a File or URL. The
     * configured shared instance is returned.
     */
    public static ImageFilter getImageFilter(String name, String settings, Map resources) {
        ImageFilter filter = getImageFilter(name);
        if (filter == null) {
            throw new RuntimeException(
                new StringBuffer("Unable to create and image filter: ").append(name).toString());
        }
        // A null settings string leaves the filter as it is, which for a cached instance may be
        // whatever an earlier caller set.
        if (settings != null) {
            filter.fromString(settings);
        }
        // Image loading needs a non-null resources map; with null the branch is skipped and the
        // filter keeps its previous image.
        if (filter instanceof MergeImage && resources != null) {
            // readTable turns the settings text into a table whose "resource" entry names the key
            // to look up in resources.
            Hashtable hash = MiscIO.readTable(settings);
            String resourceName = (String)hash.get("resource");
            Object obj = resources.get(resourceName);
            if (obj instanceof java.io.File) {
                ((MergeImage)filter).setImage(
                    com.t4l.image.ImageUtilities.createBufferedImage(((java.io.File)obj)));
            } else if (obj instanceof java.net.URL) {
                ((MergeImage)filter).setImage(com.t4l.image.ImageUtilities.createBufferedImage(((java.net.URL)obj)));
            } else {
                // Any other object, including null when the name is absent from resources, is only
                // logged to standard error; the filter keeps its previous image and is still
                // returned.
                System.err.println(new StringBuffer("Unable to load up the file for MergeImage filter").
                    append(" resourceName=").
                    append(resourceName).
                    append(" obj=").
                    append(obj).
                    toString());
            }
        } else if (filter instanceof MultiFilter && resources != null) {

            // Same parse as the MergeImage branch, so the resource name lives in the same settings
            // text.
            Hashtable hash = MiscIO.readTable(settings);

            String resourceName = (String)hash.get("resource");

            // Unlike MergeImage, a missing resource entry clears the image, so a MultiFilter
            // configured without a resource carries no image.
            if (resourceName == null) {
                ((MultiFilter)filter).setImage(null);
            } else {

                Object obj = resources.get(resourceName);
                if (obj instanceof java.io.File) {
                    ((MultiFilter)filter).setImage(com.t4l.image.ImageUtilities.createBufferedImage(((java.io.File)obj)));
                } else if (obj instanceof java.net.URL) {
                    ((MultiFilter)filter).setImage(com.t4l.image.ImageUtilities.createBufferedImage(((java.net.URL)obj)));
                } else {
                    // A resource name that maps to neither a File nor a URL is logged and leaves
                    // the current image untouched.
                    System.err.println(new StringBuffer("Unable to load up the file for MultiFilter filter").
                        append(" resourceName=").
                        append(resourceName).
                        append(" obj=").
                        append(obj).
                        toString());
                }

            }

        }


        return filter;        
    }

    /**
     * Produces "<filter>...</filter>". For MergeImage it builds the text itself from the alpha and
     * a resource name; for MultiFilter it appends a resource name to toString only when an image
     * is present; any other filter is its toString wrapped in the tags. Exceptions in the
     * MergeImage and MultiFilter branches are logged and yield "<null></null>" instead of
     * propagating.
     */
    public static String encodeImageFilter(ImageFilter filter, ResourceManager rm) {
        if (filter instanceof MergeImage) {
            try {
                MergeImage mergeImage = (MergeImage)filter;
                final BufferedImage bi = mergeImage.getImage();
                // The name that rm returns is what gets written into the output, so getImageFilter
                // can later find the image under that key in its resources map.
                String resourceName = rm.addUniqueResource("pattern.png",
                    new EncodedResourceWriter() {
                    // Writes the captured image as PNG when the resource manager asks for its
                    // bytes; bi is final so the anonymous class can capture it.
                    public void encodeResource(OutputStream out) throws IOException {
                        com.t4l.image.ImageUtilities.writeImage(bi, out, "png", null);
                    }
                    public boolean isComparable() {
                        return true;
                    }
                });

                // With resource name r and alpha a this yields "<filter>name=fxMergeImage
                // resource=r opacity=a</filter>".
                return new StringBuffer("<filter>").
                                append("name=fxMergeImage").
                                append(" resource=").
                                append(resourceName).
                                append(" opacity=").
                                append(mergeImage.getAlpha()).
                                append("</filter>").
                                toString();
            } catch (Exception e) {
                // Logged through ErrorManager, and a placeholder tag is returned so the caller
                // still gets a string.
                ErrorManager.println(e);
                return "<null></null>";
            }
        } else if (filter instanceof MultiFilter) {
            try {
                MultiFilter multiFilter = (MultiFilter)filter;
                final BufferedImage bi = multiFilter.getImage();
                // Without an image no resource is added and the tag holds only toString, which
                // matches getImageFilter clearing the image when no resource entry is present.
                if (bi != null) {
                    String resourceName = rm.addUniqueResource("pattern.png",
                        new EncodedResourceWriter() {
                        public void encodeResource(OutputStream out) throws IOException {
                            com.t4l.image.ImageUtilities.writeImage(bi, out, "png", null);
                        }
    
                        public boolean isComparable() {
                            return true;
                        }
                    });
    
                    // The resource entry follows toString after a space, so it reads as one more
                    // entry of the same settings text when parsed back.
                    return new StringBuffer("<filter>").
                                    append(multiFilter.toString()).
                                    append(" resource=").
                                    append(resourceName).
                                    append("</filter>").
                                    toString();
                } else {
                    return new StringBuffer("<filter>").
                                    append(multiFilter.toString()).
                                    append("</filter>").
                                    toString();
                }
            } catch (Exception e) {
                ErrorManager.println(e);
                return "<null></null>";
            }
        } else {
            return new StringBuffer("<filter>").append(filter.toString()).append("</filter>").toString();
        }
    }

    /**
     * Builds a new, uncached instance: translates legacy names, rejects null, then creates the
     * class from getClassName with the arguments from getArguments by reflection. Unknown keys
     * throw IllegalArgumentException from getClassName.
     */
    public static ImageFilter buildFilter(String key) {
        // convert_webblender_key returns null only for null input, so the check below catches
        // exactly a null key.
        key = convert_webblender_key(key);

        if (key == null) {
            throw new IllegalArgumentException("Asked to create null filter key.");
        }

        String className = getClassName(key);

        Object[] args = getArguments(key);

        return (ImageFilter)Reflection.create(className, args);
    }

    /**
     * fxExplode and fxPinch both map to FishEye, so the key itself is passed as the only
     * constructor argument to tell the two apart; every other key gets an empty argument list.
     */
    private static Object[] getArguments(String key) {
        if (key.equals(fxExplode)) {
            return new Object[] { fxExplode };
        } else if (key.equals(fxPinch)) {
            return new Object[] { fxPinch };
        } else {
            return new Object[] {  };
        }
    }

    /**
     * Keys not listed here, including any legacy names left unconverted, end in
     * IllegalArgumentException.
     */
    private static String getClassName(String key) {
        if (key.equals(fxAutoEnhance)) {
            return "com.t4l.raster.filters.AutoEnhance";
        } else if (key.equals(fxBevel)) {
            return "com.t4l.raster.filters.Bevel";
        } else if (key.equals(fxBlockPrint)) {
            return "com.t4l.raster.filters.BlockPrint";
        } else if (key.equals(fxBlur)) {
            return "com.t4l.raster.filters.Blur";
        } else if (key.equals(fxBrightness)) {
            return "com.t4l.raster.filters.BrightnessContrast";
        } else if (key.equals(fxChromakey)) {
            return "com.t4l.raster.filters.Chromakey";
        } else if (key.equals(fxColoredPencil)) {
            return "com.t4l.raster.filters.ColoredPencil";
        } else if (key.equals(fxCool3D)) {
            return "com.t4l.raster.filters.Cool3D";
        } else if (key.equals(fxCoolEdge)) {
            return "com.t4l.raster.filters.CoolEdge";
        } else if (key.equals(fxCrosshatch)) {
            return "com.t4l.raster.filters.Crosshatch";
        } else if (key.equals(fxDuotone)) {
            return "com.t4l.raster.filters.DuoTone";
        } else if (key.equals(fxEmboss)) {
            return "com.t4l.raster.filters.Emboss";
        } else if (key.equals(fxEdge)) {
            return "com.t4l.raster.filters.Edge";
        } else if (key.equals(fxExplode)) {
            return "com.t4l.raster.filters.FishEye";
        } else if (key.equals(fxGraphicPen)) {
            return "com.t4l.raster.filters.GraphicPen";
        } else if (key.equals(fxGrayscale)) {
            return "com.t4l.raster.filters.GrayScale";
        } else if (key.equals(fxHSB)) {
            return "com.t4l.raster.filters.HSBAdjust";
        } else if (key.equals(fxHSL)) {
            return "com.t4l.raster.filters.HSLAdjust";
        } else if (key.equals(fxLensFlare)) {
            return "com.t4l.raster.filters.LensFlare";
        } else if (key.equals(fxLevels)) {
            return "com.t4l.raster.filters.Levels";
        } else if (key.equals(fxJumble)) {
            return "com.t4l.raster.filters.Jumble";
        } else if (key.equals(fxOpacity)) {
            return "com.t4l.raster.filters.Opacity";
        } else if (key.equals(fxNegative)) {
            return "com.t4l.raster.filters.Negative";
        } else if (key.equals(fxMergeImage)) {
            return "com.t4l.raster.filters.MergeImage";
        } else if (key.equals(fxMosaic)) {
            return "com.t4l.raster.filters.Mosaic";
        } else if (key.equals(fxMotionBlur)) {
            return "com.t4l.raster.filters.MotionBlur";
        } else if (key.equals(fxMulti)) {
            return "com.t4l.raster.filters.MultiFilter";
        } else if (key.equals(fxNoise)) {
            return "com.t4l.raster.filters.Noise";
        } else if (key.equals(fxOilPaint)) {
            return "com.t4l.raster.filters.OilPaint";
        } else if (key.equals(fxPageCurl)) {
            return "com.t4l.raster.filters.PageCurl";
        } else if (key.equals(fxPastels)) {
            return "com.t4l.raster.filters.Pastel";
        } else if (key.equals(fxPinch)) {
            return "com.t4l.raster.filters.FishEye";
        } else if (key.equals(fxRedEyeReduction)) {
            return "com.t4l.raster.filters.RedEyeReduction";
        } else if (key.equals(fxRemoveNoise)) {
            return "com.t4l.raster.filters.RemoveNoise";
        } else if (key.equals(fxRipple)) {
            return "com.t4l.raster.filters.Ripple";
        } else if (key.equals(fxScatter)) {
            return "com.t4l.raster.filters.Scatter";
        } else if (key.equals(fxScribble)) {
            return "com.t4l.raster.filters.Scribble";
        } else if (key.equals(fxSeamless)) {
            return "com.t4l.raster.filters.Seamless";
        } else if (key.equals(fxSepia)) {
            return "com.t4l.raster.filters.Sepia";
        } else if (key.equals(fxSharpen)) {
            return "com.t4l.raster.filters.Sharpen";
        } else if (key.equals(fxSoften)) {
            return "com.t4l.raster.filters.Soften";
        } else if (key.equals(fxSolarize)) {
            return "com.t4l.raster.filters.Solarize";
        } else if (key.equals(fxStainedGlass)) {
            return "com.t4l.raster.filters.StainedGlass";
        } else if (key.equals(fxStipple)) {
            return "com.t4l.raster.filters.Stipple";
        } else if (key.equals(fxSwirl)) {
            return "com.t4l.raster.filters.Swirl";
        } else if (key.equals(fxTexture)) {
            return "com.t4l.raster.filters.Texture";
        } else if (key.equals(fxThreshold)) {
            return "com.t4l.raster.filters.Threshold";
        } else if (key.equals(fxWaterColor)) {
            return "com.t4l.raster.filters.WaterColor";
        } else {
            throw new IllegalArgumentException(new StringBuffer().append("Asked to create unknown filter: ").append(key).toString());
        }
    }


    /**
     * Returns the localized name, or the name followed by "*" when the table has no entry; for
     * example "fxBlur" with no entry gives "fxBlur*".
     */
    public static String getLocalizedName(String name) {
        String ret = strings.get(name);
        if (ret == null) {
            ret = new StringBuffer(String.valueOf(name)).append("*").toString();
        }
        return ret;
    }

    // Maps older webblender filter names to the current filter keys
    static String convert_webblender_key(String name) {

        // Null is passed through so buildFilter can reject it with its own message.
        if (name == null) {
            return null;
        }

        // Only these six legacy names are rewritten, for example "hsl" becomes fxHSL; anything
        // else, including current keys, is returned unchanged.
        if (name.equals("brightness_contrast")) {
            return fxBrightness;
        } else if (name.equals("opacity")) {
            return fxOpacity;
        } else if (name.equals("merge_image")) {
            return fxMergeImage;
        } else if (name.equals("negative")) {
            return fxNegative;
        } else if (name.equals("hsl")) {
            return fxHSL;
        } else if (name.equals("hsb")) {
            return fxHSB;
        }

        return name;
    }
}
