/*
 * Draws a scaled, centered preview of the dialog's current file. paintComponent picks the selected
 * non-directory file, or else the dialog's lastFile, tries several image sources in turn and fits
 * the result into the panel. It then stores the shown file back into lastFile, so a file previewed
 * once stays the fallback after the selection is cleared.
 */
package com.t4l.ib;

import com.t4l.Tech4Learning;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualPackageImageToolkit;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.swing.JPanel;

final class PreviewPanel extends JPanel {
    VisualPackageImageToolkit       vToolkit;
    final ImageBlenderLibraryDialog   dialog;
    
    PreviewPanel(ImageBlenderLibraryDialog dialog) {
        super();
        
        this.dialog = dialog;
        vToolkit = new VisualPackageImageToolkit();
    }
    
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        File    currentFile = dialog.filePanel.getSelectedFile();
        
        if (currentFile != null && currentFile.isDirectory()) {
            currentFile = null;
        }
        if (currentFile == null) {
            currentFile = dialog.lastFile;
        }
        
        if (currentFile != null) {
            BufferedImage       bi = null;
        
            // Graphic files try an embedded large_preview.png entry, then a large preview image,
            // then the visual toolkit; exceptions from the first are swallowed so the next source
            // is tried.
            if (Tech4Learning.getGraphicFileFilter().accept(currentFile.getParentFile(), currentFile.getName())) {
                try {
                    URL url = currentFile.toURI().toURL();
                    
                    bi = ImageUtilities.getEntryImage(url, "large_preview.png");
                }
                catch (Exception e) {
                }
                if (bi == null) {
                    bi = ImageUtilities.getLargePreviewImage(currentFile);
                }
                if (bi == null) {
                    bi = (BufferedImage)vToolkit.createImage(currentFile, "");
                }
            }
            if (bi == null) {
                bi = ImageUtilities.getBufferedImage(currentFile, true);
            }

            Graphics2D          g2 = (Graphics2D)g;
            
            g2.setRenderingHints(VisualComponent.qualityHints);
            
            if (bi != null) {
                // A 2-pixel margin on each side; z is the smaller inner side, so the image's
                // longer side fits a z by z square. Example: panel 200x150, image 400x200 gives
                // z=146, ratio 0.365, drawn size 146x73, offset (27, 38.5), centered.
                int             zx = (getWidth() - 4), zy = (getHeight() - 4), x = 2, y = 2;
                int z = Math.min(zx, zy);
                Rectangle r = new Rectangle(x, y, zx, zy);
                
                AffineTransform oldT = g2.getTransform();
                AffineTransform t = new AffineTransform();
                Rectangle2D     r2 = new Rectangle2D.Double(0, 0, bi.getWidth(), bi.getHeight());
    
                double          ratio = z/Math.max(r2.getWidth(), r2.getHeight());
                
                t.translate(r.x - (ratio * r2.getWidth() - r.width)/2, r.y - (ratio * r2.getHeight() - r.height)/2);
                t.scale(ratio, ratio);
                t.translate(-r2.getX(), -r2.getY());
                
                AffineTransform t2 = new AffineTransform(oldT);
                
                // Concatenated onto the existing transform so the placement is relative to the
                // panel's own origin.
                t2.concatenate(t);
                g2.setTransform(t2);
                g.drawImage(bi, 0, 0, null);
            }
        }
        // Runs even when no image could be decoded, so an unreadable file still becomes the
        // dialog's fallback.
        if (currentFile != null) {
            dialog.lastFile = currentFile;
        }
    }
}
