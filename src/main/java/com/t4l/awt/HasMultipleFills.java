package com.t4l.awt;

/**
 * Marks an object whose fill is spread over several parts (children or runs of text), so one
 * Paint does not describe it and paint-wide operations such as flipping a gradient skip it.
 */
public interface HasMultipleFills {
}
