/*
 * Shows a Paintable in the zoomable preview. The contents' size comes from the paintable, and the
 * paintable draws itself; with no paintable the size is -1 and the panel is filled with its
 * background.
 */
package com.t4l.swing;

import com.t4l.awt.Paintable;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A ScrollablePreview of something that paints itself.
 */
public class ScrollablePaintable extends ScrollablePreview {
	protected Paintable paintable;

	public ScrollablePaintable(Paintable p) {
		paintable = p;
	}

	public void setPaintable(Paintable p) {
		paintable = p;
		// reset() reapplies any forced zoom and keeps the centre in range for the new contents.
		reset();
	}

	public int getContentsWidth() {
		return paintable == null ? -1 : paintable.getWidth();
	}

	public int getContentsHeight() {
		return paintable == null ? -1 : paintable.getHeight();
	}

	protected void paintContents(Graphics2D g, AffineTransform screenTransform,
			AffineTransform abstractTransform, Rectangle2D bounds) {
		if (paintable == null) {
			paintEmptyContents(g, getContentPanel().getWidth(), getContentPanel().getHeight());
			return;
		}
		// g already carries the abstract transform, so the paintable draws in its own units.
		paintable.paint(g, true);
	}
}
