package com.t4l.ib;

import com.t4l.io.MiscIO;
import com.t4l.prefs.FilePreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;

final class ImageBlenderFrame$7 extends Thread {
		final ImageBlenderFrame$1 outer;

		ImageBlenderFrame$7(ImageBlenderFrame$1 outer) {
			this.outer = outer;
		}

		public void run() {
			File f = MiscIO.saveFileDialog(
				null,
				outer.this$0,
				"Save Palette As",
				"Palette",
				"pal"
			);

			if (f == null) return;

			FeedbackMonitor feedbackMonitor = outer.this$0.showFeedbackMonitor(
				"Writing Palette",
				"Saving Palette"
			);
			feedbackMonitor.setIndeterminate(true);

			// Keys ".0" to ".5" match the indices the palette loader reads, one per well in order.
			PreferenceManager pm = new PreferenceManager(new FilePreferenceHandler(f, false));

			feedbackMonitor.setNote("Encoding Palette");

			pm.setPaint(ColorSwatches.PREF_KEY + ".0", outer.this$0.colorWell1.getPaint());
			pm.setPaint(ColorSwatches.PREF_KEY + ".1", outer.this$0.colorWell2.getPaint());
			pm.setPaint(ColorSwatches.PREF_KEY + ".2", outer.this$0.colorWell3.getPaint());
			pm.setPaint(ColorSwatches.PREF_KEY + ".3", outer.this$0.colorWell4.getPaint());
			pm.setPaint(ColorSwatches.PREF_KEY + ".4", outer.this$0.colorWell5.getPaint());
			pm.setPaint(ColorSwatches.PREF_KEY + ".5", outer.this$0.colorWell6.getPaint());

			feedbackMonitor.setNote("Writing File");
			// Nothing reaches the file until save; the paints above are only staged.
			pm.save();

			// An exception from save skips this, leaving the monitor open.
			feedbackMonitor.finish();
		}
	}
