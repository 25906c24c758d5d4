package com.t4l.awt;

/**
 * An object backed by a BufferedImage.
 */
public interface HasBufferedImage {
}
