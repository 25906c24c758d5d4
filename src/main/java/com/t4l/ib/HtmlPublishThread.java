/*
 * Publishes the current page as HTML files on a separate thread, following the FTP path. It locks
 * the buttons and makes sure the page belongs to a canvas group. Then, only if the file writer
 * reports it is writing, it exports the single page under a progress monitor whose maximum is one.
 * Exceptions are printed, and the buttons unlock in finally.
 */
package com.t4l.ib;

import com.t4l.html.FileHTMLWriter;
import com.t4l.html.HTMLExporter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualCanvasGroup;

final class HtmlPublishThread extends Thread {
    final ImageBlenderFrame owner;

    HtmlPublishThread(ImageBlenderFrame owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.lockButtons();

        HTMLExporter[] exportedObjects = {owner.getCanvas() };
        // the page writers read the site's values from the page's chapter, which a new picture lacks
        if (owner.getCanvas().getCanvasGroup() == null) new VisualCanvasGroup(false).add(owner.getCanvas());

        try {
            FileHTMLWriter ex = new FileHTMLWriter(owner.frame);

            if (ex.isWriting()) {
                FeedbackMonitor pm = owner.showFeedbackMonitor("Publishing Site", "Publishing Site");

                pm.setMaximum(exportedObjects.length);
                ex.write(exportedObjects, pm);
                pm.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            owner.unlockButtons();
        }
    }
}
