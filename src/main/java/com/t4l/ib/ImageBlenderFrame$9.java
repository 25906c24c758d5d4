package com.t4l.ib;

import com.t4l.io.export.ExportDialog;
import com.t4l.visual.VisualCanvas;

	final class ImageBlenderFrame$9 extends Thread {
		final ImageBlenderFrame frame;

		ImageBlenderFrame$9(ImageBlenderFrame frame) {
			this.frame = frame;
		}

		public void run() {
			// Set before anything can fail, and reset in finally, so it is true only while this
			// thread runs.
			frame.exportInProgress = true;
			frame.lockButtons();

			VisualCanvas canvas = frame.getCanvas();
			try {
				// Thrown only to reach the shared catch, which just prints it.
				if (canvas == null) throw new RuntimeException("There is no image to export.");
				ExportDialog.export(frame, canvas, 1);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
			finally {
				frame.exportInProgress = false;
				frame.unlockButtons();
			}
		}
	}
