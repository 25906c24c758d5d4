/*
 * Signals that a file is locked. Its message is built on each request from the localized
 * IO.FileLockedError string and the file's name.
 */
package com.t4l.io;

import com.t4l.UserFriendlyException;

import java.io.File;

public class FileLockedException extends UserFriendlyException {
    File f;
    
    public FileLockedException(File f) {
        this.f = f;
    }
    
    public FileLockedException(Exception e, File f) {
        this(f);
        this.initCause(e);
    }
    
    public String getLocalizedMessage() {
        return MiscIO.strings.get("IO.FileLockedError", f.getName());
    }
    
    public String getMessage() {
        return getLocalizedMessage();
    }
}
