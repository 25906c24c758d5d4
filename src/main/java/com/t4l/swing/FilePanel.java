/*
 * Shows a list of Files in a DefaultListModel, either several root folders or the contents of one
 * folder. rebuild chooses between these two views. setDirectory lists a folder, filters and sorts
 * its entries, and hands them with an optional ".." entry to fill, which replaces the model and
 * starts icon loading. A FileLabel cache keyed by File is shared by the cell renderer, the icon
 * thread and addFile. A double click or Enter only notifies the action listeners; the panel never
 * opens a folder by itself, so a listener must pass the chosen File to setDirectory.
 */
package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

/**
 * A list of files to pick from: the folders it was given, or the contents of one folder (its
 * sub-folders and the files the filter accepts). Inside a folder the first entry ("..") leads
 * back up. The values are Files; a double click or Enter tells the action listeners.
 */
public class FilePanel extends JPanel {
	/**
	 * Never null after rebuild, which turns null into an empty array; isRoot and setDirectory read
	 * it to decide which ".." entry to offer.
	 */
	File[] roots;
	/**
	 * Null while the list of roots is shown.
	 */
	File directory;
	FilenameFilter filter;
	/**
	 * Passed to every FileLabel that getLabel creates.
	 */
	int iconSize;
	DefaultListModel model = new DefaultListModel();
	/**
	 * A FixedJList, so a click below the last cell gives -1 from locationToIndex and fires
	 * nothing.
	 */
	FixedJList list = new FixedJList(model);
	/**
	 * Cache of FileLabels keyed by File; only removeFile takes entries out, so labels outlive
	 * folder changes.
	 */
	Hashtable labels = new Hashtable();
	Vector listeners = new Vector();

	/** The entry that leads from a folder back up to target (null for the list of roots). */
	static class UpFile extends File {
		File target;

		/**
		 * The path is from/"..", so getParentFile() returns from; getLabel builds the label of
		 * this entry from that folder.
		 */
		UpFile(File target, File from) {
			super(from, "..");
			this.target = target;
		}

		/**
		 * Reports a folder whatever is on disk.
		 */
		public boolean isDirectory() {
			return true;
		}
	}

	/**
	 * filter and iconSize are set before rebuild runs last, because setDirectory reads the filter
	 * and getLabel reads the icon size.
	 */
	public FilePanel(File[] roots, boolean multipleSelection, FilenameFilter filter, int iconSize) {
		super(new BorderLayout());
		this.filter = filter;
		this.iconSize = iconSize;
		list.setSelectionMode(multipleSelection ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
				: ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList l, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				// The superclass call keeps the selection colours; text and icon come from the
				// cached label, so an icon appears once the worker thread has loaded it and
				// repainted.
				JLabel r = (JLabel) super.getListCellRendererComponent(l, value, index, isSelected, cellHasFocus);
				FileLabel fl = getLabel((File) value);
				r.setText(fl.getText());
				r.setIcon(fl.getIcon());
				return r;
			}
		});
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && list.locationToIndex(e.getPoint()) >= 0) {
					fireActionPerformed();
				}
			}
		});
		list.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER && list.getSelectedIndex() >= 0) {
					fireActionPerformed();
					// Consumed so the key press goes no further once the listeners have had it.
					e.consume();
				}
			}
		});
		add(new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
		rebuild(roots);
	}

	public FilePanel(File directory, boolean multipleSelection, FilenameFilter filter) {
		this(new File[] {directory}, multipleSelection, filter, 32);
	}

	/** Shows these folders again (one folder is opened at once). */
	public void rebuild(File[] roots) {
		this.roots = roots == null ? new File[0] : roots;
		// With one root, that folder opens at once and gets no ".." entry; otherwise the roots are
		// listed with no ".." entry.
		if (this.roots.length == 1) {
			setDirectory(this.roots[0]);
		} else {
			directory = null;
			fill(this.roots, null);
		}
	}

	/** Shows the folder's contents; the ".." entry goes back up. */
	public void setDirectory(File dir) {
		// Choosing ".." opens its target, or lists the roots again when the target is null; e.g.
		// with roots A and B, the ".." inside A leads back to the list of A and B.
		if (dir instanceof UpFile) {
			File target = ((UpFile) dir).target;
			if (target == null) {
				rebuild(roots);
			} else {
				setDirectory(target);
			}
			return;
		}
		directory = dir;
		UpFile up = null;
		// A non-root folder leads up to its parent; a root leads back to the root list only when
		// there are several roots. A folder with no parent counts as a root, so it gets no ".."
		// entry.
		if (!isRoot(dir)) {
			up = new UpFile(dir.getParentFile(), dir);
		} else if (roots.length > 1) {
			up = new UpFile(null, dir);
		}
		// listFiles gives null for a non-folder or an unreadable one; the list then holds only the
		// ".." entry.
		File[] files = dir == null ? null : dir.listFiles();
		Vector v = new Vector();
		if (files != null) {
			for (int a = 0; a < files.length; a++) {
				File f = files[a];
				if (f.isHidden() || f.getName().equals(FileLabel.INDEX_ICON)) {
					continue;
				}
				// Folders always stay so they can be browsed; the filter applies only to files,
				// and a null filter keeps every file.
				if (f.isDirectory() || filter == null || filter.accept(dir, f.getName())) {
					v.add(f);
				}
			}
		}
		File[] sorted = (File[]) v.toArray(new File[v.size()]);
		// Folders come first, then names without regard to case: a folder "b" precedes the file
		// "A.txt", and "apple" precedes "Banana".
		Arrays.sort(sorted, new Comparator() {
			public int compare(Object o1, Object o2) {
				File f1 = (File) o1, f2 = (File) o2;
				if (f1.isDirectory() != f2.isDirectory()) {
					return f1.isDirectory() ? -1 : 1;
				}
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		});
		fill(sorted, up);
	}

	/**
	 * True for a null folder, for one equal to a given root, or for one with no parent.
	 */
	boolean isRoot(File dir) {
		for (int a = 0; a < roots.length; a++) {
			if (roots[a].equals(dir)) {
				return true;
			}
		}
		return dir == null || dir.getParentFile() == null;
	}

	void fill(File[] files, UpFile up) {
		model.removeAllElements();
		if (up != null) {
			model.addElement(up);
		}
		for (int a = 0; a < files.length; a++) {
			model.addElement(files[a]);
		}
		// Icons are loaded for every entry, the ".." entry included.
		loadIcons();
	}

	FileLabel getLabel(File f) {
		FileLabel l = (FileLabel) labels.get(f);
		if (l == null) {
			// Created lazily, so the renderer can also create labels; a ".." entry is labelled
			// from the folder being shown but reads "..".
			l = new FileLabel(f instanceof UpFile ? f.getParentFile() : f, null, true, iconSize);
			if (f instanceof UpFile) {
				l.setText("..");
			}
			labels.put(f, l);
		}
		return l;
	}

	/** Loads the icons of the listed files on a worker thread. */
	void loadIcons() {
		// The model and labels are read here on the calling thread, so the worker touches only the
		// labels.
		final Object[] files = model.toArray();
		final FileLabel[] fileLabels = new FileLabel[files.length];
		for (int a = 0; a < files.length; a++) {
			fileLabels[a] = getLabel((File) files[a]);
		}
		// A repaint is queued on the event thread after each icon, so icons show up one by one; as
		// a daemon the thread does not keep the JVM running.
		Thread t = new Thread("FilePanel icons") {
			public void run() {
				for (int a = 0; a < files.length; a++) {
					fileLabels[a].updateIcon();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							list.repaint();
						}
					});
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Adds a file to the list, at the top when first is true, else at the end. */
	public void addFile(File f, boolean first) {
		// A File already in the list is ignored.
		if (model.contains(f)) {
			return;
		}
		if (first) {
			model.add(0, f);
		} else {
			model.addElement(f);
		}
		// Unlike loadIcons, this loads the icon on the calling thread.
		getLabel(f).updateIcon();
	}

	public void removeFile(File f) {
		model.removeElement(f);
		// The cached label is dropped too, so a later add builds a fresh one.
		labels.remove(f);
	}

	public FilenameFilter getFilter() {
		return filter;
	}

	public Object getSelectedValue() {
		return list.getSelectedValue();
	}

	public File getSelectedFile() {
		return (File) list.getSelectedValue();
	}

	public void setSelectedValue(Object obj, boolean shouldScroll) {
		list.setSelectedValue(obj, shouldScroll);
	}

	public void selectNone() {
		list.clearSelection();
	}

	public void addListSelectionListener(ListSelectionListener l) {
		list.addListSelectionListener(l);
	}

	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}

	void fireActionPerformed() {
		// Every listener receives the same event, with this panel as source and "open" as command.
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "open");
		for (int a = 0; a < listeners.size(); a++) {
			((ActionListener) listeners.get(a)).actionPerformed(e);
		}
	}
}
