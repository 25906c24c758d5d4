/*
 * Publishes the current page over FTP on its own thread. It locks the buttons and wraps the page
 * as the only exporter. If the writer reports it is writing, it writes under a progress monitor
 * whose maximum is that one item. Exceptions are printed, and the buttons unlock in finally.
 */
package com.t4l.ib;

import com.t4l.html.FTPHTMLWriter;
import com.t4l.html.HTMLExporter;
import com.t4l.swing.FeedbackMonitor;

final class FtpPublishThread extends Thread {
    final ImageBlenderFrame owner;

    FtpPublishThread(ImageBlenderFrame owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.lockButtons();

        HTMLExporter[] exportedObjects = {owner.getCanvas() };

        try {
            FTPHTMLWriter ex = new FTPHTMLWriter(owner.frame);

            if (ex.isWriting()) {
                FeedbackMonitor feedbackMonitor = owner.showFeedbackMonitor("Publishing Site",
                        "Publishing Site");

                feedbackMonitor.setMaximum(exportedObjects.length);
                ex.write(exportedObjects, feedbackMonitor);
                feedbackMonitor.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            owner.unlockButtons();
        }
    }
}
