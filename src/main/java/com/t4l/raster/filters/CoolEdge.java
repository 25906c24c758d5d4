/*
 * Masks the destination image by the shape of another object. filter builds a VisualMember from
 * src, scales it to cover the whole image, and paints it into a temporary image. It then
 * composites that image onto dest with DstIn, so dest keeps its pixels only where the shape is
 * opaque. filterRunning is true for the length of each filter call and is cleared on both shown
 * exit paths.
 */
package com.t4l.raster.filters;

import com.t4l.OSTricks;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.CoolEdgeEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualMember;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A new ImageFilter implementation that allows one
 * object to be used as the edge of others.
 **/
public class CoolEdge extends ImageFilter
{

    /**
     * Shape source passed to VisualMember.createVisualMember on every filter call; it is not
     * converted when it is set.
     */
    Object src = null;

    public CoolEdge()
    {
        this(null);
    }

    public CoolEdge(Object source)
    {
        src = source;

        // A null source becomes the editor's default edge, so the no-argument constructor still
        // gives filter something to draw.
        if (source == null)
        {
            setSrc(CoolEdgeEditor.getDefaultEdge());
        }
    }

    public void setSrc(Object object)
    {
        src = object;
    }

    public Object getSrc()
    {
        return src;
    }

    public String getName()
    {
        return "fxCoolEdge";
    }

    boolean filterRunning = false;

    public void filter(BufferedImage dest)
    {
        filterRunning = true;

        VisualMember cooledge = null;
        
        try
        {
            // If creation throws, the trace is printed and cooledge stays null, so the check below
            // clears filterRunning and returns without touching dest.
            cooledge = VisualMember.createVisualMember(src, null)[0];
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        if (cooledge == null)
        {
            System.err.println("No valid shape specified for CoolEdge filter to use.");
            filterRunning = false;
            return;
        }

        VectorSelectableNode root = (VectorSelectableNode) cooledge.getRoot();
        root.setValue("alt.key.state", Boolean.FALSE);

        // The old transform is removed first so getBounds measures the untransformed shape; the
        // new transform then maps those bounds onto the rectangle covering the whole image.
        cooledge.removeTransform();

        Rectangle2D orect = cooledge.getBounds();

        Rectangle2D nrect = new Rectangle2D.Double(0, 0, dest.getWidth(), dest.getHeight());

        AffineTransform transform = AffineTransformUtils.createTransform(orect, nrect);

        cooledge.setTransform(transform);

        BufferedImage pImage = MiscAWT.paint(new Object[]
                                             {cooledge}, null, false, false, true);

        if (OSTricks.usingTiger)
        {
            ImageUtilities.prepImageForTiger(dest);
            ImageUtilities.prepImageForTiger(pImage);
        }

        Graphics2D g2d = dest.createGraphics();
        
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);

        // DstIn keeps dest's colour and scales its alpha by the painted shape's alpha, so pixels
        // outside the shape become transparent and soft edges fade partly.
        g2d.setComposite(AlphaComposite.DstIn);

        g2d.drawImage(pImage, 0, 0, null);

        g2d.dispose();

        ImageUtilities.checkinImage(pImage);

        filterRunning = false;
    }

    public Object clone() throws CloneNotSupportedException
    {
        // The copy shares the same src reference, and its editor is not carried over.
        return new CoolEdge(src);
    }

    /**
     * Transient, so a deserialized filter has no editor until getEditor creates one.
     */
    transient CoolEdgeEditor editor;

    public ImageFilterEditor getEditor()
    {
        if (editor == null)
        {
            editor = new CoolEdgeEditor(this);
        }
        return editor;
    }

    public void setEditor(ImageFilterEditor e)
    {
        // A null or non-CoolEdgeEditor argument fails this test and is replaced by a fresh editor
        // bound to this filter.
        if (e instanceof CoolEdgeEditor)
        {
            editor = (CoolEdgeEditor) e;
            e.setImageFilter(this);
        } else
        {
            editor = new CoolEdgeEditor(this);
        }
    }

    public boolean isFilterRunning()
    {
        return filterRunning;
    }
    
}
