/*
 * Controls cropping of the selected image or group. It finds the target member through the frame's
 * selection, builds a clip polygon from a rectangle and applies it as a SetClipAction through the
 * document editor's action manager. It also switches the canvas panel into and out of cropping
 * mode. setDefaultCropping supplies a centred clip over the middle 60% of the member's width and
 * height when none exists yet.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.Polygon2D;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetClipAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.geom.Rectangle2D;

public abstract class CropImageEditor extends Editor {

    ApplicationFrame f;

    public CropImageEditor(ApplicationFrame f) {
        super(f.getSelectionModelDelegate());

        this.f = f;
    }

    /**
     * A group whose "button" value is TRUE is rejected; a group with no such value or FALSE is
     * accepted, as is every VisualImage. A non-Boolean "button" value makes the cast throw
     * ClassCastException.
     */
    @Override
	public boolean acceptsObject(Object obj) {
        if (obj instanceof VisualGroup) {
            Boolean button = (Boolean) ((VisualGroup) obj).getValue("button");
            if (button != null) {
                if (button.equals(Boolean.TRUE)) {
                    return false;
                }
            }
        }

        if (obj instanceof VisualImage || obj instanceof VisualGroup) {
            return true;
        } else return false;
    }
    
    /**
     * Looks only at the lead; returns null when the lead is not a VisualImage, even if other
     * selected objects are images.
     */
    public VisualImage getLeadingImage() {
        Object lead = f.getSelectionModel().getLeadingSelection();
        if (lead == null) return null;
        
        if (lead instanceof VisualImage) {
            return (VisualImage) lead;
        } else return null;
    }
    
    /**
     * Unlike CoolWordsEditor, an empty selection returns false, so there must be at least one
     * object and all must be accepted.
     */
    @Override
	public boolean shouldShow() {
    
        Object[] obj = getSelectionModel().getSelection();
        for (int i=0; i<obj.length; i++) {
            if (!acceptsObject(obj[i])) return false;
        }
        if (obj.length > 0) {
            return true;
        } else {
           return false; 
        }
    }

    public boolean hasCropping() {
        VisualMember m = getMember();
        if (m == null) return false;

        if (m.getClipping() != null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isCropping() {
        VisualCanvasPanel vcp = f.getVisualCanvasPanel();
        if (vcp == null) return false;

        if (vcp.getMode() == VisualCanvasPanel.CROPPING_MODE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Prefers the leading selection, then the first VisualMember in selection order; null when the
     * selection holds none.
     */
    private VisualMember getMember() {

        Object obj = f.getSelectionModel().getLeadingSelection();
        if (obj instanceof VisualMember) {
            return (VisualMember) obj;
        }

        Object[] t = f.getSelectionModel().getSelection();
        for (int i=0; i<t.length; i++) {
            if (t[i] instanceof VisualMember) 
                return (VisualMember) t[i];
        }
        return null;
    }

    /**
     * Expects a selected member and leaves an existing clip untouched. Example: bounds x=100,
     * y=50, w=200, h=100 become the frame (140, 70, 120, 60).
     */
    public void setDefaultCropping() {

        VisualMember theMember = getMember();

        if (theMember.getClipping() != null) return;

        Rectangle2D r = theMember.getBounds(false, false);
        double x1 = r.getX();
        double y1 = r.getY();
        r.setFrame(x1+r.getWidth()*0.2, y1+r.getHeight()*0.2,
            r.getWidth()*0.6, r.getHeight()*0.6);
        setCropping(r, null);
    }

    /**
     * A null rectangle passes a null polygon to SetClipAction. A LockedException is printed and
     * swallowed, so the caller gets no sign that the clip was not applied.
     */
    public void setCropping(Rectangle2D r, Object eventKey) {

        Polygon2D p = null;
        if (r != null) {
            p = new Polygon2D.Float();
            p.append(r);
        }

        try {

            VisualMember theMember = getMember();

            SetClipAction action = new SetClipAction(f.getDocumentEditor(), 
                theMember, p, false, eventKey);

            f.getDocumentEditor().getActionManager().perform(action);
        } catch (LockedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the mode actually changed. Asking for cropping while already
     * cropping, or turning it off while not cropping, returns false and leaves the mode as it is;
     * no canvas panel also gives false.
     */
    public boolean setCropping(boolean b) {
        VisualCanvasPanel vcp = f.getVisualCanvasPanel();
        if (vcp == null) return false;

        // Any mode other than cropping counts as off, so a true argument replaces that mode with
        // cropping.
        int i = vcp.getMode();
        
        if (i == VisualCanvasPanel.CROPPING_MODE) {
            if (b) {
                return false;
            } else {
                vcp.setMode(VisualCanvasPanel.NO_MODE);
                return true;
            }
        } else {
            if (b) {
                vcp.setMode(VisualCanvasPanel.CROPPING_MODE);
                return true;
            } else {
                return false;
            }
        }
    }
}
