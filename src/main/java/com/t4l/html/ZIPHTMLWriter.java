/*
 * Writes a set of exported HTML pages, plus the resources they reference, into one ZIP archive
 * that the user chooses. The constructor asks for the destination with a save dialog and throws
 * UserCancelledException when none is picked. write renders each HTMLExporter in memory, passes
 * the result through writePage and stores it as a ZIP entry. It then calls flushResources, which
 * adds an entry for each value in rm's resource table except placeHolder values. write opens the
 * zos field and sets the inherited feedbackMonitor that flushResources reads, so flushResources
 * depends on being called from inside write.
 */
package com.t4l.html;

import com.t4l.UserCancelledException;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFrame;

/**
 * Publishes HTML and required resources to a ZIP archive.
 *
 */

public class ZIPHTMLWriter extends AbstractHTMLWriter {

    /**
     * Archive stream opened by write; flushResources writes resource entries into it, so it is
     * only usable between write opening it and closing it.
     */
    ZipOutputStream zos;
    File zipFile;
    JFrame frame;

    public ZIPHTMLWriter(JFrame frame) {
        this.frame = frame;
        File destination = MiscIO.saveFileDialog(null,
                frame,
                HTMLUtils.strings.getString("HTMLWriter.ZipDialogTitle"),
                HTMLUtils.strings.getString("HTMLWriter.DefaultPublishName"),
                "zip");
        // Any file already at the chosen path is removed right away; the null case is handled next
        // by throwing, so a constructor that returns never leaves zipFile null.
        if (destination != null)
            destination.delete();
        if (destination == null)
            throw new UserCancelledException(); // The user cancelled
        zipFile = destination;
    }

    /**
     * Because construction fails when no destination is picked, this returns true for a writer
     * built by the constructor.
     */
    public boolean isWriting() {
        if (zipFile != null)
            return true;
        return false;
    }

    /**
     * @param exportedObjects
     * @param feedbackMonitor
     *              is a FeedbackMonitor that can be repeatedly updated with the
     *              write progress See HTMLWriter for more details.
     * @return true if successful
     */

    public boolean write(HTMLExporter[] exportedObjects,
            FeedbackMonitor feedbackMonitor) throws Exception {
        // Stored in the shared field so flushResources reports its step to the same monitor.
        this.feedbackMonitor = feedbackMonitor;
        if (feedbackMonitor != null) {
            // The maximum is the page count and progress is set to the loop index before each
            // page, so three pages report 0, 1 and 2 during this step.
            feedbackMonitor.setMaximum(exportedObjects.length);
            feedbackMonitor.setIndeterminate(false);
            feedbackMonitor.setNote(
                    HTMLUtils.strings.getString("HTMLWriter.Step1"));
        }

        if (zipFile.exists()) {
            zipFile.delete();
        }

        // The file is recreated empty, so opening it in append mode below starts the archive at
        // offset zero.
        zipFile.createNewFile();

        FileOutputStream fileOut = new FileOutputStream(zipFile, true);
        zos = new ZipOutputStream(fileOut);
        try {

        for (int i = 0; i < exportedObjects.length; i++) {
            if (feedbackMonitor != null) {
                // Cancellation is checked before each page; the exception stops the write and
                // leaves the archive incomplete.
                if (feedbackMonitor.isDone()) {
                    throw new UserCancelledException();
                }
                feedbackMonitor.setProgress(i);
            }
            String filename = HTMLUtils.getPrefferedHTMLName(exportedObjects[i]);
            StringWriter htmlString = new StringWriter();
            BufferedWriter html = new BufferedWriter(htmlString); // write the
                                                                  // html page

            // reset the style generator for this object
            style.reset();
            // Each page is rendered fully in memory before anything goes to the archive, so an
            // exception from exportHTML leaves no partial entry for that page.
            exportedObjects[i].exportHTML(html, "", rm, style, null);

            // now, publish the file
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // An OutputStreamWriter given no charset encodes with the platform default charset, so
            // the entry bytes depend on the machine running the export.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(bos));
            writePage(writer, html, htmlString, exportedObjects[i], rm);

            // Closing flushes the buffered writer into bos; reading bos before this could miss
            // text still held in the buffer.
            writer.close();
            // The entry name is the exporter's preferred HTML name; ZipOutputStream rejects a name
            // already used in this archive with a ZipException, which ends the write.
            ZipEntry entry = new ZipEntry(filename); // create and write new
                                                     // zipentry
            zos.putNextEntry(entry);
            zos.write(bos.toByteArray(), 0, bos.size());
            zos.closeEntry();
            bos.close();
        }

        // Resources are written only after every page has been exported with rm, so the table read
        // there reflects all pages.
        flushResources();

        // finish writes the archive's central directory; the close in the finally block also
        // releases the stream when an exception, such as a cancellation, leaves the loop early.
        zos.finish();
        zos.close();
        } finally {
            try {
                zos.close();
            } catch (IOException e) {
                // ignored so that any earlier exception is the one reported
            }
        }

        // Reached only after a successful write; the note switches to the final step and the bar
        // becomes indeterminate.
        if (feedbackMonitor != null) {
            feedbackMonitor.setMaximum(exportedObjects.length);
            feedbackMonitor.setNote(HTMLUtils.strings.getString("HTMLWriter.Step3"));
            feedbackMonitor.setIndeterminate(true);
        }

        // Failures, including cancellation, arrive as exceptions, so this method never returns
        // false.
        return true;
    }

    // convenience method for flushing referenced resources to the zip
    public void flushResources() throws IOException {
        // write referenced resources (files, images, etc)
        Hashtable resourceTable = rm.getResourceTable();
        // Counts only the resources actually processed, so placeholder entries do not advance the
        // progress.
        int c = 0;
        if (feedbackMonitor != null) {
            // The maximum includes placeholder entries, so with placeholders the progress never
            // reaches it; e.g. 5 entries with 2 placeholders report 0, 1 and 2 against a maximum
            // of 5.
            feedbackMonitor.setMaximum(resourceTable.size());
            feedbackMonitor.setProgress(0);
            feedbackMonitor.setIndeterminate(false);
            feedbackMonitor.setNote(HTMLUtils.strings.getString("HTMLWriter.Step2"));
        }
        // Hashtable enumeration order is unspecified, so resource entries appear in the archive in
        // no fixed order.
        Enumeration keys = resourceTable.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = resourceTable.get(key);
            // Entries holding the shared placeHolder object are skipped and get no archive entry.
            if (value != placeHolder) {
                if (feedbackMonitor != null) {
                    if (feedbackMonitor.isDone()) {
                        // Thrown outside the try below, so cancellation is not recorded as a
                        // non-fatal error and stops the whole write.
                        throw new UserCancelledException();
                    }
                    feedbackMonitor.setProgress(c++);
                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // A value that is not a ResourceWriter, or any failure while producing or writing
                // its data, is recorded as a non-fatal error naming the key, and the loop goes on
                // with the next resource.
                try {
                    ResourceWriter writer = (ResourceWriter) value;
                    writer.outputResource(bos); // obtain the data, for
                                                // resources implementing
                                                // ResourceWriter
                    String rname = key.toString();

                    // create zipentry..
                    ZipEntry entry = new ZipEntry(rname);
                    zos.putNextEntry(entry);
                    zos.write(bos.toByteArray(), 0, bos.size());
                } catch (Exception ex) {
                    addNonFatalError(
                            HTMLUtils.strings.getString("HTMLWriter.MissingResourceMessage") + ": " +
                                    key,
                            ex);
                } finally {
                    // The entry is closed whether or not its data was written.
                    zos.closeEntry();
                    bos.close();
                }
            }
        }
    }

    /**
     * Always returns null.
     */
    public URL getIndexURL() {
        return null;
    }
}
