package com.t4l.io;

import java.awt.Component;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

/**
 * The Swing file chooser as an IFileChooser. An exception thrown while the
 * dialog is shown is logged, the dialog reports CANCEL_OPTION, and
 * hasHadError() turns true so that the chooser is made again.
 */
public class JavaFileChooser extends JFileChooser implements IFileChooser {
	boolean hadError = false;

	public JavaFileChooser(FileSystemView view) {
		super(view);
	}

	public boolean hasHadError() {
		return hadError;
	}

	public void putClientProperty(String key, Boolean value) {
		super.putClientProperty(key, value);
	}

	public int showOpenDialog(Component parent) {
		try {
			return super.showOpenDialog(parent);
		} catch (RuntimeException e) {
			hadError = true;
			e.printStackTrace();
			return CANCEL_OPTION;
		}
	}

	public int showSaveDialog(Component parent) {
		try {
			return super.showSaveDialog(parent);
		} catch (RuntimeException e) {
			hadError = true;
			e.printStackTrace();
			return CANCEL_OPTION;
		}
	}
}
