package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Undoable transform of members that leaves images with an identity transform: an image is
 * transformed, then its pixels are redrawn the way it shows, so that it needs no transform of its
 * own.  Other members are simply transformed.
 */
public class SetIdentityTransformAction extends Action {

	AffineTransform transform;
	ChangeImageAction.State[] oldStates, newStates;

	public SetIdentityTransformAction(DocumentEditor docEditor, Object[] obj, AffineTransform transform) throws LockedException {
		super(docEditor, SetTransformAction.isolateVisualMembers(obj));
		this.transform = new AffineTransform(transform);
	}

	protected boolean isConsideringTree() {
		return false;
	}

	public boolean isVCPCacheDirty() {
		return true;
	}

	/**
	 * Redraws the pixels of the image as the transform given places them, and gives the image the
	 * bounds they cover, with no transform.  Quarter turns and flips move pixels exactly.
	 */
	public static void bake(VisualImage vi, AffineTransform t) {
		Rectangle2D b = vi.getBounds(false, false);
		BufferedImage bi = vi.getBufferedImage();
		// An image with empty bounds is left unchanged.
		if (b.getWidth() <= 0 || b.getHeight() <= 0) return;
		// Pixels per unit: an image 200 pixels wide on bounds 100 units wide gives 2.
		double sx = bi.getWidth() / b.getWidth();
		double sy = bi.getHeight() / b.getHeight();
		Rectangle2D nb = t.createTransformedShape(b).getBounds2D();
		// New pixel size is the transformed bounds times the density, rounded, and at least 1.
		// For example, 50.2 units at 2 pixels per unit gives 100.
		int w = Math.max(1, (int)(nb.getWidth() * sx + 0.5));
		int h = Math.max(1, (int)(nb.getHeight() * sy + 0.5));
		BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		// Without a general rotation, pixels land on whole pixels, so nearest neighbour keeps them
		// unblurred; otherwise bilinear smooths them.
		boolean exact = (t.getType() & (AffineTransform.TYPE_GENERAL_ROTATION | AffineTransform.TYPE_GENERAL_TRANSFORM)) == 0;
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, exact ?
				RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// Applied last to first: t moves a point, the translation puts the new bounds at the
		// origin, and the scale turns units into pixels.
		g.scale(sx, sy);
		g.translate(-nb.getX(), -nb.getY());
		g.transform(t);
		VisualComponent.drawImage(g, bi, b, null);
		g.dispose();
		vi.setBufferedImage(result);
		// The width comes from the rounded pixel count, so it may differ slightly from nb.
		vi.setBounds(new Rectangle2D.Double(nb.getX(), nb.getY(), w / sx, h / sy));
		vi.setTransform(new AffineTransform());
	}

	protected void doWork() throws Exception {
		Object[] obj = getChangedObjects();
		// A redo restores the baked states instead of baking again, which would change the pixels
		// once more.
		if (newStates != null) {
			// redo
			for (int i = 0; i < obj.length; i++) {
				if (newStates[i] != null) newStates[i].restore((VisualImage)obj[i]);
				else ((VisualMember)obj[i]).transform(transform);
			}
			return;
		}
		oldStates = new ChangeImageAction.State[obj.length];
		newStates = new ChangeImageAction.State[obj.length];
		for (int i = 0; i < obj.length; i++) {
			VisualMember m = (VisualMember)obj[i];
			if (m instanceof VisualImage) {
				VisualImage vi = (VisualImage)m;
				oldStates[i] = new ChangeImageAction.State(vi);
				AffineTransform t = vi.getTransform();
				// The image's own transform comes first, then the action's transform.
				t.preConcatenate(transform);
				bake(vi, t);
				newStates[i] = new ChangeImageAction.State(vi);
			} else {
				m.transform(transform);
			}
		}
	}

	protected void undoWork() throws Exception {
		Object[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++) {
			// Images get their saved state back; other members get the inverse transform.  A
			// transform with no inverse makes this throw.
			if (oldStates[i] != null) oldStates[i].restore((VisualImage)obj[i]);
			else ((VisualMember)obj[i]).transform(transform.createInverse());
		}
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
