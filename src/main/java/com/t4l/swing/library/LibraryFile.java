/*
 * Wraps an existing File as a LibraryFile with the same absolute path.
 */
package com.t4l.swing.library;

import java.io.File;

public class LibraryFile extends File {

    /*** Constructors ***/


    public LibraryFile(File f) {
        super(f.getAbsolutePath());
    }


}
