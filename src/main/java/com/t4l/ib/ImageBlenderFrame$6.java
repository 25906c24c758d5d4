package com.t4l.ib;

import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.FilePreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.PaintWell;
import com.t4l.util.ColorObservable;

import java.awt.Paint;
import java.io.File;

final class ImageBlenderFrame$6 extends Thread {
		final ImageBlenderFrame$1 outer;

		ImageBlenderFrame$6(ImageBlenderFrame$1 outer) {
			this.outer = outer;
		}

		public void run() {
			File f = MiscIO.openFileDialog(
				null,
				outer.this$0,
				new SuffixFileFilter("pal"),
				"Open Palette"
			);
			// Returning here skips the feedback monitor entirely, so nothing needs finishing on
			// cancel.
			if (f == null) return;

			FeedbackMonitor feedbackMonitor = outer.this$0.showFeedbackMonitor(
				"Loading Palette",
				"Loeading Palette"
			);
			feedbackMonitor.setIndeterminate(true);

			PreferenceManager pm = new PreferenceManager(new FilePreferenceHandler(f, false));
			PaintWell[] colorWells = {
				outer.this$0.colorWell1,
				outer.this$0.colorWell2,
				outer.this$0.colorWell3,
				outer.this$0.colorWell4,
				outer.this$0.colorWell5,
				outer.this$0.colorWell6
			};
			// Keys missing from the file fall back to swatch set 0, so a partial palette still
			// fills all six wells.
			Paint[] defaults = ColorSwatches.getColors(0);
			Paint[] c = new Paint[colorWells.length];
			for (int i = 0; i < colorWells.length; i++)
				c[i] = pm.getPaint(ColorSwatches.PREF_KEY + "." + i, defaults[i]);

			// Every well is read before any is set, then each paint is also written to roaming
			// preferences under the same index key.
			for (int i = 0; i < colorWells.length; i++) {
				colorWells[i].setPaint(c[i]);
				PreferenceManager.roaming.setPaint(ColorSwatches.PREF_KEY + "." + i, c[i]);
			}

			// Well 1 becomes the selected color and is pushed to the shared color observable.
			Paint cw = outer.this$0.colorWell1.getPaint();
			ColorObservable.immediate.setColor(cw);
			outer.this$0.colorWell1.setSelected(true);

			// If loading throws, this is skipped and the monitor stays open.
			feedbackMonitor.finish();
		}
	}
