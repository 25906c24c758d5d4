package com.t4l.awt;

/**
 * Marks an object whose outline is drawn by several parts, each with its own stroke.
 */
public interface HasMultipleStrokes {
}
