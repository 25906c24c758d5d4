package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.visual.VisualMember;

import java.awt.Frame;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * The image filter interface will allow you to apply
 * modifications to a passed-in image in order to change
 * it in some ways.  Good applications for this would include
 * edge-detection, blur, sharpen, adjust luminance/color, etc.
 **/
public abstract class ImageFilter implements Cloneable, Serializable
{

    /**
     * A global key for image filters.
     **/
    public static String IMAGEFILTER_GLOBAL_KEY = "imagefilter.global.key";

    /**
     * This method is used to ask the implementing
     * object for a user-recognizable name for this-filter.
     **/
    public abstract String getName();

    /**
     * Filters report themselves as used unless a subclass overrides this.
     */
    public boolean isUsed()
    {
        return true;
    }

    /**
     * Filter a buffered image by doing nasty kinds of things to it in this method.
     *
     * @param toBeFiltered The image you want to operate on.
     **/
    public abstract void filter(BufferedImage toBeFiltered);

    /**
     * Implement this exact same clone method in your clone.
     **/
    public abstract Object clone() throws CloneNotSupportedException;

    /**
     * Filter alternate entities.  Support for this is optional;
     * the default implementation does nothing.
     *
     * @param member The member to be operated on.
     **/
    public void filter(VisualMember member)
    {

    }

    /**
     * Ask this object for its localized name.
     *
     * @return The object's name in the current locale.
     **/
    public String getLocalizedName()
    {
        return ImageFilterUtilities.getLocalizedName(getName());
    }

    /**
     * Implement this in child classes to help in the
     * persistence of implementing ImageFilters.
     **/
    public String toString()
    {
        // Subclasses append their own settings after the name so fromString can restore them.
        return "name=" + getName();
    }

    /**
     * Implement this to reconfigure the object.  You should call
     * super if you are not sure that the string passed to
     * this method was generated from your code.  Fail otherwise.
     **/
    public void fromString(String string)
    {

    }

    /**
     * Implement this to make configuring this filter possible
     * from within the application.  If this filter
     * doesn't intend to offer any control over its
     * default methods, then return null from this method.
     *
     * @return An editor instance which can be used to adjust this
     * filter's behavior, or null if no editor is available.
     **/
    public ImageFilterEditor getEditor()
    {
        return null;
    }

    /**
     * Assigns the editor used to configure this filter.
     **/
    public void setEditor(ImageFilterEditor e)
    {

    }

    /**
     * Resets this filter's state.
     **/
    public void reset()
    {

    }

    /**
     * Allows the developer to specify that the editor is loading up
     * this filter on its own and wants the defaults filter to
     * come back.
     **/
    public void loadDefaults()
    {

    }

    /**
     * Transient, so readObject gives a deserialized filter a fresh lock for previewFilter.
     */
    transient Object syncLock = new Object();

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        syncLock = new Object();
    }

    /**
     * Filters the image for a preview.  The default implementation
     * filters the given image in place and returns false.
     *
     * @param toBeFiltered The image to be filtered.
     * @param suggestedOutput A suggested output image for this filter, or null.
     * @param logicalRectangle The logical subimage that you're being asked to draw over.
     * @param pixelScale The pixel lengthscale in the square-pixel world.
     * @return true if the preview was produced by this method, false if
     * the caller should use the filtered image instead.
     **/
    public boolean previewFilter(BufferedImage toBeFiltered, BufferedImage suggestedOutput, Rectangle2D logicalRectangle, double pixelScale)
    {
        // Serializes previews of one filter so two calls don't run filter on it at once.
        synchronized(syncLock)
        {
            filter(toBeFiltered);
        }
        // False tells the caller to use toBeFiltered, which was changed in place.
        return false;
    }

    public boolean supportsPreview()
    {
        return true;
    }

    transient Frame frame = null;

    public void setFrame(Frame f)
    {
        frame = f;
    }

    public Frame getFrame()
    {
        return frame;
    }
}
