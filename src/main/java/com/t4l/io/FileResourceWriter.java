/*
 * Supplies a file's bytes as a resource by copying them to a given stream. When the file is
 * missing or unreadable, it throws an IOException with the error text and the path instead.
 */
package com.t4l.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class FileResourceWriter implements ResourceWriter {
    File file;
    /**
     * This is the localized default text, which the two-argument constructor replaces.
     */
    String err = MiscIO.strings.getString("FileResourceWriter.MissingFile");
    
    public FileResourceWriter(File file) {
        this.file = file;
    }

    public FileResourceWriter(File file, String err) {
        this.file = file;
        this.err = err;
    }

    public File getFile() {
        return file;
    }
    
    public void outputResource(OutputStream out) throws IOException {
        if (file.exists() && file.canRead()) {
            MiscIO.writeFileToOutputStream(file, out);
        } else {
            throw new IOException(err + " \"" + file + "\"");
        }
    }
    
    public boolean isComparable() {
        return true;
    }

}
