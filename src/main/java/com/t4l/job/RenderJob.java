package com.t4l.job;

/**
 * A job that renders or changes pictures in the background.
 */
public interface RenderJob extends Job {
}
