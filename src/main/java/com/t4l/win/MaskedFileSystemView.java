/*
 * Delegates every FileSystemView call to the platform's default view, changing only two:
 * isHiddenFile adds a fixed set of names to what the platform hides, and getFiles drops those
 * names from a listing when file hiding is on.
 */
package com.t4l.win;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * The system's FileSystemView, with the files that the system hides from
 * its own file dialogs masked: Windows' desktop.ini and thumbs.db, Office
 * lock files ("~$..."), and the Mac's .DS_Store files, besides whatever the
 * system itself reports hidden.
 */
public class MaskedFileSystemView extends FileSystemView {
	/**
	 * The platform view, fetched once per instance; each method forwards to it.
	 */
	FileSystemView view = FileSystemView.getFileSystemView();

	public MaskedFileSystemView() {
	}

	public boolean isHiddenFile(File f) {
		// Lower-cased so that "Thumbs.db" or ".DS_Store" match the lower-case names below, and
		// "~$Report.docx" matches the prefix.
		String n = f.getName().toLowerCase();
		if (n.equals("desktop.ini") || n.equals("thumbs.db") || n.equals(".ds_store") || n.startsWith("~$"))
			return true;
		return view.isHiddenFile(f);
	}

	/**
	 * With hiding on, the platform view has already removed what it hides; this pass also removes
	 * the masked names, so a listing of a.txt, Thumbs.db and ~$b.doc becomes just a.txt.
	 */
	public File[] getFiles(File dir, boolean useFileHiding) {
		File[] files = view.getFiles(dir, useFileHiding);
		// Without hiding, the platform listing is returned as is, masked names included.
		if (!useFileHiding)
			return files;
		// Counts the survivors first so the result array is exactly sized, then copies them in
		// their original order.
		int n = 0;
		for (int i = 0; i < files.length; i++)
			if (!isHiddenFile(files[i]))
				n++;
		File[] result = new File[n];
		n = 0;
		for (int i = 0; i < files.length; i++)
			if (!isHiddenFile(files[i]))
				result[n++] = files[i];
		return result;
	}

	public File createNewFolder(File containingDir) throws IOException {
		return view.createNewFolder(containingDir);
	}

	public boolean isRoot(File f) {
		return view.isRoot(f);
	}

	public Boolean isTraversable(File f) {
		return view.isTraversable(f);
	}

	public String getSystemDisplayName(File f) {
		return view.getSystemDisplayName(f);
	}

	public String getSystemTypeDescription(File f) {
		return view.getSystemTypeDescription(f);
	}

	public Icon getSystemIcon(File f) {
		return view.getSystemIcon(f);
	}

	public boolean isParent(File folder, File file) {
		return view.isParent(folder, file);
	}

	public File getChild(File parent, String fileName) {
		return view.getChild(parent, fileName);
	}

	public boolean isFileSystem(File f) {
		return view.isFileSystem(f);
	}

	public boolean isFileSystemRoot(File dir) {
		return view.isFileSystemRoot(dir);
	}

	public boolean isDrive(File dir) {
		return view.isDrive(dir);
	}

	public boolean isFloppyDrive(File dir) {
		return view.isFloppyDrive(dir);
	}

	public boolean isComputerNode(File dir) {
		return view.isComputerNode(dir);
	}

	public File[] getRoots() {
		return view.getRoots();
	}

	public File getHomeDirectory() {
		return view.getHomeDirectory();
	}

	public File getDefaultDirectory() {
		return view.getDefaultDirectory();
	}

	public File createFileObject(File dir, String filename) {
		return view.createFileObject(dir, filename);
	}

	public File createFileObject(String path) {
		return view.createFileObject(path);
	}

	public File getParentDirectory(File dir) {
		return view.getParentDirectory(dir);
	}
}
