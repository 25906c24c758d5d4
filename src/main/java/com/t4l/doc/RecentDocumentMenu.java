package com.t4l.doc;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A menu of the documents opened last, newest first. Choosing one selects it if it is open, or
 * else opens it. The list is kept in the roaming preferences.
 */
public class RecentDocumentMenu extends JMenu {

	private static final String BUNDLE_NAME = "com.t4l.doc.resources.messages"; //$NON-NLS-1$
	static Strings strings = Strings.getStrings(BUNDLE_NAME);

	/**
	 * Stored as recent.documents.count plus recent.documents.N.path and recent.documents.N.time,
	 * with N counting from 0.
	 */
	static final String KEY = "recent.documents"; //$NON-NLS-1$
	/** How many files the list keeps, whatever menus show. */
	static final int LIST_SIZE = 30;

	/** Entries are Object[] {absolute path, Long time opened}, newest first. */
	static Vector recent = null;
	/** Every menu made, so that all of them show a newly opened file. */
	static Vector menus = new Vector();

	ApplicationFrame frame;
	HasDocumentManager documents;
	int maxItems;

	public RecentDocumentMenu(ApplicationFrame frame, HasDocumentManager documents, int maxItems) {
		super(strings.get("RecentDocumentMenu.Title"));
		this.frame = frame;
		this.documents = documents;
		this.maxItems = maxItems;
		addMenuListener(new MenuListener() {
			// Rebuilt every time the menu opens, so files deleted since then are left out.
			public void menuSelected(MenuEvent e) {
				rebuild();
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		rebuild();
		menus.add(this);
	}

	/**
	 * Read from preferences once, on first use. After that this list is the master copy and is
	 * written back on each change. Entries without a path are skipped.
	 */
	private static synchronized Vector getList() {
		if (recent == null) {
			recent = new Vector();
			PreferenceManager p = PreferenceManager.roaming;
			if (p != null) {
				int n = p.getInt(KEY + ".count", 0);
				for (int i = 0; i < n; i++) {
					String path = p.getString(KEY + "." + i + ".path", null);
					if (path != null)
						recent.add(new Object[] { path, new Long(p.getLong(KEY + "." + i + ".time", 0)) });
				}
			}
		}
		return recent;
	}

	/** Records that a file was opened or saved at the given time. */
	public static synchronized void documentOpened(File file, long time) {
		if (file == null)
			return;
		Vector v = getList();
		String path = file.getAbsolutePath();
		// Goes backwards so a removal does not skip the next entry. Every earlier entry for the
		// same path is dropped.
		for (int i = v.size() - 1; i >= 0; i--) {
			if (((Object[]) v.get(i))[0].equals(path))
				v.remove(i);
		}
		int i = 0;
		// The new entry goes after every entry opened later, keeping newest first. For example,
		// times [9, 5, 2] with time 6 give [9, 6, 5, 2].
		while (i < v.size() && ((Long) ((Object[]) v.get(i))[1]).longValue() > time)
			i++;
		v.insertElementAt(new Object[] { path, new Long(time) }, i);
		// Entries past LIST_SIZE, the oldest ones, are dropped.
		while (v.size() > LIST_SIZE)
			v.remove(v.size() - 1);
		PreferenceManager p = PreferenceManager.roaming;
		if (p != null) {
			p.setInt(KEY + ".count", v.size());
			for (int j = 0; j < v.size(); j++) {
				Object[] entry = (Object[]) v.get(j);
				p.setString(KEY + "." + j + ".path", (String) entry[0]);
				p.setLong(KEY + "." + j + ".time", ((Long) entry[1]).longValue());
			}
		}
		// Menus are rebuilt on the event thread, since this method may be called from any thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int k = 0; k < menus.size(); k++)
					((RecentDocumentMenu) menus.get(k)).rebuild();
			}
		});
	}

	/** The files that still exist, newest first, at most max of them. */
	static synchronized File[] getRecentFiles(int max) {
		Vector v = getList();
		Vector files = new Vector();
		// Missing files are skipped, not counted toward max, and kept in the stored list.
		for (int i = 0; i < v.size() && files.size() < max; i++) {
			File f = new File((String) ((Object[]) v.get(i))[0]);
			if (f.exists())
				files.add(f);
		}
		return (File[]) files.toArray(new File[files.size()]);
	}

	void rebuild() {
		removeAll();
		File[] files = getRecentFiles(maxItems);
		for (int i = 0; i < files.length; i++) {
			final File file = files[i];
			JMenuItem item = new JMenuItem(file.getName());
			item.setToolTipText(file.getAbsolutePath());
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					open(file);
				}
			});
			add(item);
		}
		// With no existing file the menu is disabled rather than left empty.
		setEnabled(files.length > 0);
	}

	void open(File file) {
		DocumentManager m = documents.getDocumentManager();
		for (int i = 0; i < m.getDocumentEditorCount(); i++) {
			DocumentEditor d = m.getDocumentEditor(i);
			// Compared by absolute path, so a document that is already open is selected instead of
			// opened twice.
			if (d instanceof FileDocumentEditor && ((FileDocumentEditor) d).getSavedFile() != null
					&& ((FileDocumentEditor) d).getSavedFile().getAbsolutePath().equals(file.getAbsolutePath())) {
				m.setSelectedDocumentEditor(d);
				return;
			}
		}
		frame.openDocument(file);
	}
}
