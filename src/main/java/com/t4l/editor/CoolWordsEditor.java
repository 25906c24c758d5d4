/*
 * Fills one selected text box with an image texture. setFill takes an image file, asking the user
 * for one when none is given. It then narrows the selection to a single text box, unwrapping a
 * scroll pane to its first child, and hands a texture sized to that box to setFillToTexturePaint.
 * acceptsObject and shouldShow restrict the editor to selections made only of text boxes or scroll
 * panes wrapping one.
 */
package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;

public abstract class CoolWordsEditor extends FillableEditor {

    ApplicationFrame frame;
    public CoolWordsEditor(ApplicationFrame frame) {
        super(frame.getSelectionModel(), frame.getDocumentManager());
        this.frame = frame;
    }

	/**
	 * A null file opens a dialog filtered to supported images; cancelling throws
	 * UserCancelledException instead of returning false. The leading selection is preferred;
	 * otherwise the first text box in selection order is used.
	 */
	public boolean setFill(File file) {
        if (file == null) {
    		FilenameFilter imageFilter = ImageUtilities.getFilenameFilter();
            file = MiscIO.openFileDialog(null, 
                frame, imageFilter, "Supported Images");
            if (file == null) 
                throw new UserCancelledException();
        }
        BufferedImage bi = ImageUtilities.createBufferedImage(file);

        SelectionModel m = getSelectionModel();
        Object lead = m.getLeadingSelection();
        if (lead instanceof VisualScrollPane) {
            lead = ((VisualScrollPane) lead).getChildAt(0);
        }

        if (lead instanceof VisualTextBox) {
            // the leading selection is already a text box
        } else {
            lead = null;

            Object[] obj = m.getSelection();
            for (int i=0; i<obj.length; i++) {
                if (obj[i] instanceof VisualScrollPane) {
                    obj[i] = ((VisualScrollPane) obj[i]).getChildAt(0);
                }
                if (obj[i] instanceof VisualTextBox) {
                    lead = obj[i];
                    // Setting the index to the array length ends the loop at the first text box
                    // found.
                    i = obj.length;
                }
            }
        }
        // Neither the lead nor any selected object was a text box, so there is nothing to fill.
        if (lead == null) {
            throw new RuntimeException(
                "The selection did not contain a text box.");
        }

        // The selection is replaced by the chosen box alone before the fill is applied, so the
        // fill reaches only that box.
        m.setSelection(new Object[] { lead });

        VisualTextBox tb = (VisualTextBox) lead;

        Rectangle2D r = tb.getBounds(false, true);
        // The texture tile is the box's bounds size truncated to ints at origin 0,0; bounds of
        // 120.7 by 40.2 give a 120 by 40 tile.
        CachingTexturePaint texturePaint = new CachingTexturePaint(bi, 
            new Rectangle(0, 0, (int) r.getWidth(), (int) r.getHeight()));

        return setFillToTexturePaint(texturePaint, null);
    }

    @Override
    public boolean acceptsObject(Object obj) {
        if (obj instanceof VisualScrollPane) {
            obj = ((VisualScrollPane) obj).getChildAt(0);
        }
        if (obj instanceof VisualTextBox) {
            return true;
        }
        return false;
    }

    /**
     * Every selected object must be accepted; an empty selection also returns true because no
     * object fails the check.
     */
    @Override
	public boolean shouldShow() {
        Object[] obj = getSelectionModel().getSelection();
        for (int i=0; i<obj.length; i++) {
            if (!acceptsObject(obj[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
	public void recordFill(Object obj) {
        
    }

}
