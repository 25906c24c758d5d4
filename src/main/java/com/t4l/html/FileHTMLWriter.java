package com.t4l.html;

import com.t4l.UserCancelledException;
import com.t4l.io.FileManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * Publishes the site to a local folder. Page and resource CRCs are recorded in
 * media/site_files.map, so unchanged files are not rewritten and files no longer produced are
 * deleted.
 */
public class FileHTMLWriter extends AbstractHTMLWriter
{

    File rootPath;

    File indexFile;

    JFrame frame;

    Hashtable writtenFiles;

    Hashtable previousFiles;

    String filemap = "media/site_files.map";

    public static String DIALOG_TITLE = HTMLUtils.strings.getString("HTMLWriter.DialogTitle");

    public static String DEFAULT_NAME = HTMLUtils.strings.getString("HTMLWriter.DefaultPublishName");

    /**
     * Don't assume it's an empty directory!
     */
    public FileHTMLWriter(JFrame frame)
    {
        this (frame, null);
    }

    public FileHTMLWriter(JFrame frame, File rootPath)
    {
        this.frame = frame;
        if (rootPath == null) {
            // Allow the user to choose the folder
            File destination = MiscIO.saveFolderDialog(null, frame,
                    DIALOG_TITLE, DEFAULT_NAME);
            if (destination == null) {
                throw new UserCancelledException();
            }
            // For a new folder, use the stripped form of its name
            if (!destination.exists()) {
                String name = destination.getName();
                String encoded = HTMLUtils.strip(name);
                // Renames a new folder only when stripping changes more than letter case.
                if (!name.equalsIgnoreCase(encoded)) {
                    destination = new File(destination.getParent(), encoded);
                }
            }

            this.rootPath = destination;
        } else {
            this.rootPath = rootPath;
        }
        // File.delete removes only an empty directory or a plain file, so existing content
        // survives; write recreates the folder with mkdirs.
        this.rootPath.delete();
        writtenFiles = new Hashtable();
        previousFiles = new Hashtable();
    }

    public boolean isWriting()
    {
        if (rootPath != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads the previous name-to-CRC map. A line without a tab, or with an unparseable CRC, maps
     * to -1, which never matches a real positive CRC, so that file is rewritten. A missing map is
     * ignored.
     */
    private void readOldFiles()
    {
        try {
            final File f = new File(rootPath, filemap);
            final BufferedReader in = new BufferedReader(new FileReader(f));
            final String TAB = "\t";
            String str;
            while ((str = in.readLine()) != null) {

                final int tabIndex = str.indexOf(TAB);
                if (tabIndex == -1) {
                    previousFiles.put(str, new Long(-1));
                } else {
                    final String k = str.substring(0, tabIndex);
                    long v = -1L;
                    try {
                        v = Long.parseLong(str.substring(tabIndex + 1, str
                                .length()));
                    } catch (Exception e) {
                    }
                    previousFiles.put(k, new Long(v));
                }
            }
            in.close();
        } catch (IOException e) {
        }
    }

    public boolean write(final HTMLExporter[] exportedObjects,
            FeedbackMonitor feedbackMonitor) throws Exception
    {
        this.feedbackMonitor = feedbackMonitor;
        // mkdirs returns false when the folder already exists, so this message also appears on
        // republish.
        boolean success = rootPath.mkdirs();
        if (!success) {
            System.err.println("Failed creating directory: " + rootPath);
        }

        //
        // Step 1
        // Exports HTML for each card and writes it to disk
        //
        if (feedbackMonitor != null) {
            feedbackMonitor.setMaximum(exportedObjects.length);
            feedbackMonitor.setIndeterminate(false);
            feedbackMonitor.setNote(HTMLUtils.strings.getString("HTMLWriter.Step1"));
        }

        // Load the CRCs recorded for the previously written files
        readOldFiles();

        for (int i = 0; i < exportedObjects.length; i++) {

            if (feedbackMonitor != null) {
                if (feedbackMonitor.isDone()) {
                    throw new UserCancelledException();
                }
                feedbackMonitor.setProgress(i);
            }

            String filename = HTMLUtils.getPrefferedHTMLName(exportedObjects[i]);
            File currentHTMLPage = new File(rootPath, filename);
            // The first exported object's page becomes the index page.
            if (indexFile == null) {
                indexFile = new File(rootPath, filename);
            }
            final String rname = currentHTMLPage.getName();

            //
            // We should reuse a BufferedWriter that wraps a StringWriter 
            // if our page might be kind of big
            //
            final StringWriter htmlString = new StringWriter();
            final BufferedWriter html = new BufferedWriter(htmlString);
            // Styles are reset per page because writePage emits the whole style sheet collected
            // for this page.
            style.reset();
            exportedObjects[i].exportHTML(html, "", rm, style, null);

            // The final page is compared to the old one by CRC
            final StringWriter finalPage = new StringWriter();
            final BufferedWriter finalWriter = new BufferedWriter(finalPage);
            writePage(finalWriter, html, htmlString, exportedObjects[i], rm);
            finalWriter.close();
            final byte[] pbytes = finalPage.toString().getBytes();

            long pageCRC = MiscIO.getCRC(new ByteArrayInputStream(pbytes));
            boolean needToWrite = true;
            // A CRC of zero or less is never trusted, so the page is written anyway.
            if (pageCRC > 0 && previousFiles.get(filename) != null) {
                final long previousCRC = ((Long) previousFiles.get(filename))
                        .longValue();
                needToWrite = previousCRC != pageCRC;
            }
            if (needToWrite) {
                currentHTMLPage.delete();
                currentHTMLPage.createNewFile();
                // Append mode is harmless because the file was just deleted and recreated empty.
                final FileOutputStream fileOut = new FileOutputStream(
                        currentHTMLPage, true);
                final BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(fileOut));
                writer.write(finalPage.toString());
                writer.close();
                fileOut.close();
            }
            finalPage.close();

            // Keep track of the file
            writtenFiles.put(rname, new Long(pageCRC));

            // Whatever remains in previousFiles after both steps is deleted as stale, so each
            // produced name must be removed here.
            if (previousFiles.containsKey(rname)) {
                previousFiles.remove(rname);
            }
        }

        //
        // Step 2
        // Builds ResourceList and writes those resources to disk
        //
        flushResources();

        //
        // Step 3
        // Hack method for removing unused clips and graphics
        //
        if (feedbackMonitor != null) {
            feedbackMonitor.setMaximum(exportedObjects.length);
            feedbackMonitor.setNote(HTMLUtils.strings.getString("HTMLWriter.Step3"));
            feedbackMonitor.setIndeterminate(true);
        }
        // Rewrites the map with only this run's files; it must follow flushResources so resource
        // CRCs are included.
        final File resourceFile = new File(rootPath, filemap);
        resourceFile.createNewFile();
        final FileOutputStream fos = new FileOutputStream(resourceFile);
        final BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                fos));
        Enumeration writtenKeys = writtenFiles.keys();
        while (writtenKeys.hasMoreElements()) {
            final Object key = writtenKeys.nextElement();
            final Object value = writtenFiles.get(key);
            out.write(key.toString() + "\t" + value.toString());
            out.newLine();
        }
        out.close();
        fos.close();
        // Delete the ghost files
        Enumeration previousKeys = previousFiles.keys();
        while (previousKeys.hasMoreElements()) {
            final String key = (String) previousKeys.nextElement();
            final File f = new File(rootPath, key);
            f.delete();
        }

        return true;
    }

    //
    // Write the resources.  A resource whose CRC matches the CRC
    // recorded for the last written version is not copied again.
    //
    public void flushResources() throws IOException
    {

        boolean success = (new File(rootPath, "media")).mkdirs();
        if (!success) {
            System.err.println("Failed creating media directory: " + rootPath);
        }

        final Hashtable resourceTable = rm.getResourceTable();

        int progress = 0;
        if (feedbackMonitor != null) {
            feedbackMonitor.setMaximum(resourceTable.size());
            feedbackMonitor.setProgress(0);
            feedbackMonitor.setIndeterminate(false);
            feedbackMonitor.setNote(HTMLUtils.strings.getString("HTMLWriter.Step2"));
        }

        for (Enumeration e = resourceTable.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            Object value = resourceTable.get(key);

            // Skip placeholder entries
            if (value == placeHolder) {
                continue;
            }
            if (feedbackMonitor != null) {
                if (feedbackMonitor.isDone()) {
                    throw new UserCancelledException();
                }
                feedbackMonitor.setProgress(progress++);
            }
            // Write the media out to the file.
            File resourceFile = null;
            try {
                ResourceWriter writer = (ResourceWriter) value;

                //
                // If the CRC for the old file matches the CRC for the new file,
                //  then don't clobber it.
                //
                final String rname = key.toString();

                File cFile;
                if (writer instanceof FileResourceWriter) {
                    cFile = ((FileResourceWriter) writer).getFile();
                } else {
                    cFile = FileManager.createTempFile();
                    cFile.createNewFile();
                    final FileOutputStream fout = new FileOutputStream(cFile);
                    writer.outputResource(fout);
                    fout.close();
                }

                long newCRC = MiscIO.getCRC(cFile);
                boolean needToWrite = true;
                if (newCRC > 0 && previousFiles.get(rname) != null) {
                    final long previousCRC = ((Long) previousFiles.get(rname))
                            .longValue();
                    needToWrite = previousCRC != newCRC;
                }
                if (needToWrite && cFile.exists()) {
                    resourceFile = new File(rootPath, key.toString());
                    MiscIO.copyFile(cFile, resourceFile);
                }

                // Keep track
                writtenFiles.put(rname, new Long(newCRC));
                if (previousFiles.containsKey(rname)) {
                    previousFiles.remove(rname);
                }
            } catch (Exception ex) {
                addNonFatalError(HTMLUtils.strings.getString("HTMLWriter.MissingResourceMessage") + ": "
                        + ex.getMessage(), ex);
            }

            // Removes a copied file that came out empty, for example a bundled resource whose read
            // failed silently.
            if (resourceFile != null && resourceFile.length() == 0) {
                resourceFile.delete();
            }
        }
    }

    /**
     * Returns an empty string, so file output gets a blank line after the DOCTYPE.
     */
    protected String getSavedFromString()
    {
        return "";
    }

    public URL getIndexURL()
    {
        if (indexFile != null) {
            try {
                return indexFile.toURL();
            } catch (MalformedURLException e) {
                return null;
            }
        } else {
            return null;
        }
    }
}
