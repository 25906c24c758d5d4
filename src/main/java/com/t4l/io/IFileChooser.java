package com.t4l.io;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;

/**
 * The file chooser the program's open and save dialogs use: a Swing
 * JFileChooser (JavaFileChooser) or the system's dialog (VistaFileChooser).
 * The methods are those of JFileChooser.
 */
public interface IFileChooser {
	/** Whether the chooser failed while it was shown, so it should be made again. */
	public boolean hasHadError();

	public void addPropertyChangeListener(PropertyChangeListener listener);

	public FileFilter getAcceptAllFileFilter();

	public File getCurrentDirectory();

	public void setCurrentDirectory(File dir);

	public File getSelectedFile();

	public void setSelectedFile(File file);

	public void setSelectedFiles(File[] files);

	public FileChooserUI getUI();

	public void updateUI();

	public void putClientProperty(String key, Boolean value);

	public void rescanCurrentDirectory();

	public void resetChoosableFileFilters();

	public void setDialogTitle(String title);

	public void setFileFilter(FileFilter filter);

	/**
	 * mode is one of JFileChooser's FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES.
	 */
	public void setFileSelectionMode(int mode);

	public void setLocale(Locale locale);

	/**
	 * Returns JFileChooser's APPROVE_OPTION, CANCEL_OPTION or ERROR_OPTION. Afterwards, check
	 * hasHadError to know whether the chooser must be made again.
	 */
	public int showOpenDialog(Component parent);

	public int showSaveDialog(Component parent);
}
