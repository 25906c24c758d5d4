package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/**
 * A line that waves from side to side along the path: a sine wave of the given wave length,
 * whose amplitude is a fraction of the wave length, drawn with round ends at the line width.
 */
public class WaveStroke extends StyledStroke {
	private static final long serialVersionUID = 1L;

	float waveLength;
	float amplitude;

	/**
	 * @param waveLength the distance along the path of one full wave.
	 * @param amplitude how far the wave swings to each side, as a fraction of the wave length.
	 */
	public WaveStroke(float width, float waveLength, float amplitude) {
		super(width);
		// The step and the sine phase both divide by the wave length, so 0 would give an endless
		// number of samples.
		if (waveLength <= 0)
			throw new IllegalArgumentException("The wave length must be positive: " + waveLength);
		this.waveLength = waveLength;
		this.amplitude = amplitude;
	}

	public float getWaveLength() {
		return waveLength;
	}

	/** The amplitude as a fraction of the wave length. */
	public float getAmplitude() {
		return amplitude;
	}

	/** How far, in user space, the wave swings to each side of the path. */
	public float getWaveAmplitude() {
		// For example, an amplitude of 0.25 with a wave length of 20 swings 5 units to each side.
		return amplitude * waveLength;
	}

	public Shape createStrokedShape(Shape s) {
		// The path is bent into the wave first and then outlined at the line width. The round caps
		// and joins hide the corners between the short sample lines.
		return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(createWave(s));
	}

	/** The path, bent into the wave. */
	GeneralPath createWave(Shape s) {
		GeneralPath out = new GeneralPath();
		double a = getWaveAmplitude();
		// The wave is sampled 16 times per wave length, every 2 units for a wave length of 32.
		double step = waveLength / 16;
		// Flattening leaves only move, line and close segments, so the curves need no separate
		// handling.
		PathIterator i = s.getPathIterator(null, .25);
		double[] c = new double[6];
		double lastX = 0, lastY = 0, startX = 0, startY = 0;
		double distance = 0;
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				lastX = startX = c[0];
				lastY = startY = c[1];
				// Each subpath starts the wave afresh at phase 0.
				distance = 0;
				out.moveTo((float) lastX, (float) lastY);
			} else {
				double x = type == PathIterator.SEG_CLOSE ? startX : c[0];
				double y = type == PathIterator.SEG_CLOSE ? startY : c[1];
				double dx = x - lastX, dy = y - lastY;
				double length = Math.sqrt(dx * dx + dy * dy);
				// A zero-length segment is skipped, so there is no division by zero and no
				// direction to swing from.
				if (length > 0) {
					// the wave swings along the normal of the segment
					double ux = dx / length, uy = dy / length;
					int n = Math.max(1, (int) Math.ceil(length / step));
					for (int k = 1; k <= n; k++) {
						double t = length * k / n;
						// The phase runs on across segments, so the wave stays continuous at
						// corners.
						double offset = a * Math.sin(2 * Math.PI * (distance + t) / waveLength);
						// The offset runs along the normal (-uy, ux), to the left of the direction
						// of travel.
						out.lineTo((float) (lastX + ux * t - uy * offset), (float) (lastY + uy * t + ux * offset));
					}
					distance += length;
				}
				lastX = x;
				lastY = y;
			}
			i.next();
		}
		return out;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof WaveStroke))
			return false;
		WaveStroke w = (WaveStroke) obj;
		return w.width == width && w.waveLength == waveLength && w.amplitude == amplitude;
	}

	public int hashCode() {
		return Float.floatToIntBits(width) * 31 + Float.floatToIntBits(waveLength) * 7 + Float.floatToIntBits(amplitude);
	}
}
