package com.t4l.awt;

import java.awt.Stroke;
import java.io.Serializable;

/**
 * A drawn line style of the application's own (calligraphy pen, wave), with a line width.
 */
public abstract class StyledStroke implements Stroke, Serializable {
	private static final long serialVersionUID = 1L;

	/** The width of the line. */
	public float width;

	protected StyledStroke(float width) {
		this.width = width;
	}

	public float getLineWidth() {
		return width;
	}
}
