/*
 * Groups FilenameFilters under one description so the group works both as a FilenameFilter and as
 * a Swing file-chooser filter. A name passes when any non-null member accepts it. accept(File)
 * lets every directory through first, and otherwise splits the file into parent and name for the
 * same test.
 */
package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 *  Uses a list of FilenameFilters and accepts a file if any of them do.
 */
public class CombinedFilenameFilter extends FileFilter implements FilenameFilter, Cloneable {
    protected FilenameFilter[] array;
    String description = "";

    public CombinedFilenameFilter(FilenameFilter f[], String description) {
        array = new FilenameFilter[f.length];
        this.description = description;
        // The caller's array is copied, so its later changes do not reach this filter. Null
        // entries are kept and are skipped in accept.
        System.arraycopy(f,0,array,0,array.length);
    }

    public CombinedFilenameFilter(FilenameFilter f, String description) {
        this(new FilenameFilter[] {f}, description);
    }
    
    public CombinedFilenameFilter(FilenameFilter f, FilenameFilter f2, String description) {
        this(new FilenameFilter[] {f, f2}, description);
    }

    
    public CombinedFilenameFilter(FilenameFilter f, FilenameFilter f2, FilenameFilter f3, String description) {
        this(new FilenameFilter[] {f, f2, f3}, description);
    }

    
    public CombinedFilenameFilter(FilenameFilter f, FilenameFilter f2, FilenameFilter f3, FilenameFilter f4, String description) {
        this(new FilenameFilter[] {f, f2, f3, f4}, description);
    }
    
    
    public void addFilter(FilenameFilter f) {
        FilenameFilter n[] = new FilenameFilter[array.length+1];
        System.arraycopy(array,0,n,0,array.length);
        // The new filter goes in the last slot, so members are tried in the order they were added.
        n[n.length-1] = f;
        array = n;
    }
    
    public boolean accept(File dir, String name) {
        for (int i=0; i<array.length; i++) {
            // Null members count as rejecting, and the loop moves on to the next member.
            if (array[i]==null) continue;
            if (array[i].accept(dir,name)) return true;
        }
        return false;
    }
    
    public boolean accept(File file) {
        // Always accept directories!!!
        if (file.isDirectory()) return true;
        return accept(file.getParentFile(), file.getName());
    }
    
    public String getDescription() {
        return description;
    }
    
    public Object clone() throws CloneNotSupportedException {
        // The array constructor copies the member array, so filters added later to the clone or
        // the original do not affect the other. The member filters themselves are shared.
        return new CombinedFilenameFilter(array,description);
    }
    
    public String toString() {
        return null;
    }
}
