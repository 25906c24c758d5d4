/*
 * Combines several filters into one that accepts a file when any member accepts it. Members sit in
 * one Object array that can mix java.io.FileFilter and FilenameFilter instances. Constructors fill
 * the array, and each add call copies it into a new array one slot longer. Both accept methods end
 * in accept(File), which tests the members in order and stops at the first yes.
 */
package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

public class CombinedFileFilter extends FileFilter implements java.io.FileFilter, FilenameFilter {
	Object[] array;

	public CombinedFileFilter() {
		this.array = new java.io.FileFilter[0];
	}

	public CombinedFileFilter(java.io.FileFilter f1) {
		this.array = new java.io.FileFilter[1];
		this.array[0] = f1;
	}

	public String getDescription() {
		return "";
	}

    /**
     * FilenameFilter Interface.
     */
    public boolean accept(File dir, String filename) {
        return accept(new File(dir, filename));
    }

	public CombinedFileFilter(java.io.FileFilter f[]) {
		this.array = new java.io.FileFilter[f.length];
		// The caller's array is copied, so later changes to it do not alter this filter's members.
		System.arraycopy(f, 0, array, 0, f.length);
	}

	public CombinedFileFilter(java.io.FileFilter f1, java.io.FileFilter f2) {
		this.array = new java.io.FileFilter[] {f1,f2};
	}

	public CombinedFileFilter(java.io.FileFilter f1, FilenameFilter f2) {
		this.array = new Object[] {f1,f2};
	}

	public CombinedFileFilter(FilenameFilter f1, java.io.FileFilter f2) {
		this.array = new Object[] {f1,f2};
	}

	public void add(java.io.FileFilter f1) {
		// A fresh Object array is built so that a FilenameFilter can still be appended when a
		// constructor created a java.io.FileFilter[].
		Object[] narray = new Object[array.length+1];
		for (int i=0; i<array.length; i++) {
			narray[i] = array[i];
		}
		narray[array.length] = f1;
		array = narray;

	}

	public void add(FilenameFilter f1) {
		Object[] narray = new Object[array.length+1];
		for (int i=0; i<array.length; i++) {
			narray[i] = array[i];
		}
		narray[array.length] = f1;
		array = narray;

	}

	/**
	 * If any of the sub FileFilters accepts the file, this will return true.
	 */
	public boolean accept(File file) {
		// The java.io.FileFilter check comes first, so a member implementing several interfaces is
		// used through it. With no members the loop is skipped and false is returned.
		for (int i=0; i<array.length; i++) {
			if (array[i] instanceof java.io.FileFilter) {
				if (((java.io.FileFilter)array[i]).accept(file))
					return true;
			} else if (array[i] instanceof FileFilter) {
				if (((FileFilter)array[i]).accept(file))
					return true;
			} else if (array[i] instanceof FilenameFilter) {
				// The file is split back into its parent directory and name, which are the
				// arguments a FilenameFilter expects.
				if (((FilenameFilter)array[i]).accept(file.getParentFile(), file.getName()))
					return true;
			}
		}
		return false;
	}
}
