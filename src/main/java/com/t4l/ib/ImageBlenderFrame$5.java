package com.t4l.ib;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;

import java.io.File;

/**
 * Saves the current document as a template on a worker thread; buttons stay locked until the
 * finally block unlocks them and clears the preview flag, even on failure.
 */
final class ImageBlenderFrame$5 extends Thread {
		final ImageBlenderFrame$1 outer;

		ImageBlenderFrame$5(ImageBlenderFrame$1 outer) {
			this.outer = outer;
		}

		public void run() {
			outer.this$0.unselectControls();
			outer.this$0.lockButtons();
			try {
				ImageBlenderFrame.ImageBlenderFileDocumentEditor docEditor = (ImageBlenderFrame.ImageBlenderFileDocumentEditor) outer.this$0.getDocumentEditor();
				File prevSavedFile = docEditor.getSavedFile();
				docEditor.setLastSavedFile(prevSavedFile);
				docEditor.setTemplate(true);
				// Clearing the saved file makes saveFile prompt for a new location instead of
				// overwriting the previous one, which is kept as the last saved file.
				docEditor.setSavedFile(null);
				outer.this$0.getCanvas().setTransientValue(
					"export.large.preview", Boolean.TRUE);
				try {
					docEditor.saveFile(Tech4Learning.IMAGEBLENDER_TEMPLATE);
				}
				catch (UserCancelledException e) { }
			}
			catch (Exception e2) {
				e2.printStackTrace();
			}
			finally {
				outer.this$0.getCanvas().setTransientValue(
					"export.large.preview", null);
				outer.this$0.unlockButtons();
			}
		}
	}
