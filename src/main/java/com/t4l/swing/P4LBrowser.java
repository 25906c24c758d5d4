/*
 * Runs a Pics4Learning picture browser from three inputs: a search field, a category box and a
 * subcategory box. Each input starts a background query through load. Listings come from the root
 * Pics4LearningLibraryObject on a worker thread, and the combo boxes and the results grid are then
 * changed through invokeLater on the event thread. The adjusting counter silences the combo boxes'
 * own listeners while setItems refills them. show builds ImageButtons with thumbnails before
 * swapping them into the grid. The constructor starts loading the top-level categories at once.
 */
package com.t4l.swing;

import com.t4l.image.ImageUtilities;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.library.LibraryObject;
import com.t4l.swing.library.Pics4LearningLibraryObject;
import com.t4l.swing.resources.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A window for browsing and searching the Pics4Learning web image library. Each picture found is
 * shown as an ImageButton (its text the picture's file name, its "src" the picture's address);
 * pressing one hands it to the listener given to prepare(), which fetches the picture.
 */
public class P4LBrowser extends JDialog {
	ActionListener listener;
	JTextField searchField = new JTextField(15);
	JButton searchButton = new JButton(Messages.getString("P4LBrowser.Search"));
	JComboBox categories = new JComboBox();
	JComboBox subcategories = new JComboBox();
	/**
	 * Zero rows means four columns with as many rows as the pictures need.
	 */
	JPanel results = new JPanel(new GridLayout(0, 4, 4, 4));
	JLabel status = new JLabel(" ");
	Pics4LearningLibraryObject root;
	/**
	 * Above zero only while setItems refills a box. The item changes that refill makes fire action
	 * events, and without this guard those events would start new queries.
	 */
	int adjusting = 0;

	P4LBrowser(Frame owner, ActionListener listener, String title) {
		super(owner, title, false);
		this.listener = listener;
		root = new Pics4LearningLibraryObject(null);

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(searchField);
		top.add(searchButton);
		top.add(categories);
		top.add(subcategories);
		JScrollPane scroll = new JScrollPane(results, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setPreferredSize(new Dimension(520, 400));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(status, BorderLayout.SOUTH);

		ActionListener search = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final String q = searchField.getText().trim();
				// A blank or all-space search is ignored.
				if (q.length() > 0) {
					load(new Runnable() {
						public void run() {
							// show runs here on the worker thread, so thumbnails download off the
							// event thread; show passes its buttons to the event thread itself.
							show(root.searchChildren(q, null, true, null));
						}
					});
				}
			}
		};
		searchField.addActionListener(search);
		searchButton.addActionListener(search);
		categories.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final Object o = categories.getSelectedItem();
				// The leading " " placeholder is not an Entry, so choosing it starts nothing.
				if (adjusting > 0 || !(o instanceof Entry)) {
					return;
				}
				load(new Runnable() {
					public void run() {
						// The subcategories are listed on the worker thread, but the box is
						// refilled through invokeLater because Swing components must be changed on
						// the event thread.
						final LibraryObject[] subs = ((Entry) o).object.listChildren(null, null);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								setItems(subcategories, subs);
							}
						});
					}
				});
			}
		});
		subcategories.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final Object o = subcategories.getSelectedItem();
				if (adjusting > 0 || !(o instanceof Entry)) {
					return;
				}
				load(new Runnable() {
					public void run() {
						// a picture listed beside the subcategories is shown itself
						LibraryObject lo = ((Entry) o).object;
						show(lo.isContainer() ? lo.listChildren(null, null) : new LibraryObject[] { lo });
					}
				});
			}
		});
		// The categories load as soon as the window is built, before it is shown.
		load(new Runnable() {
			public void run() {
				final LibraryObject[] cats = root.listChildren(null, null);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setItems(categories, cats);
					}
				});
			}
		});
	}

	/** Builds the browser over owner; pressed pictures go to listener. */
	public static JDialog prepare(Frame owner, ActionListener listener, String title) {
		return new P4LBrowser(owner, listener, title);
	}

	static class Entry {
		LibraryObject object;

		Entry(LibraryObject o) {
			object = o;
		}

		public String toString() {
			return object.getName();
		}
	}

	void setItems(JComboBox box, LibraryObject[] objects) {
		adjusting++;
		try {
			box.removeAllItems();
			// The blank first item keeps any real category from being selected, so the user's
			// first choice fires a listener.
			box.addItem(" ");
			// A null array leaves only the placeholder.
			for (int a = 0; objects != null && a < objects.length; a++) {
				box.addItem(new Entry(objects[a]));
			}
		} finally {
			adjusting--;
		}
	}

	/**
	 * Runs a query off the event thread, showing a busy status meanwhile. A listing whose download
	 * failed throws, so a failed query leaves the library's connection error in the status.
	 */
	void load(final Runnable r) {
		status.setText(Messages.getString("P4LBrowser.Loading"));
		Thread t = new Thread("P4LBrowser") {
			public void run() {
				String done = " ";
				// Any Throwable from r, including runtime errors, replaces the loading text with
				// the error message. Otherwise the status goes back to a single space, as at
				// construction.
				try {
					r.run();
				} catch (Throwable e) {
					e.printStackTrace();
					done = Messages.getString("LibraryPanel.Pics4LearningConnectionErrorMessage1");
				}
				final String text = done;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						status.setText(text);
					}
				});
			}
		};
		// Each call starts its own thread and returns at once, without waiting for earlier loads.
		t.start();
	}

	/** Shows the pictures among objects, their thumbnails loaded here (off the event thread). */
	void show(LibraryObject[] objects) {
		final java.util.Vector buttons = new java.util.Vector();
		for (int a = 0; objects != null && a < objects.length; a++) {
			// Containers, and objects whose payload is not an ExtendedURL, get no button.
			if (objects[a].isContainer() || !(objects[a].getObject() instanceof ExtendedURL)) {
				continue;
			}
			ExtendedURL eu = (ExtendedURL) objects[a].getObject();
			URL src = eu.getURL();
			String path = src.getPath();
			// The button text is the last path segment, for example "/pics/animals/cat.jpg" gives
			// "cat.jpg".
			String name = path.substring(path.lastIndexOf('/') + 1);
			ImageIcon icon = null;
			try {
				Object thumb = eu.get("thumbnail");
				// Uses the "thumbnail" property when present; otherwise the full picture is
				// downloaded and shrunk.
				BufferedImage bi = ImageUtilities.getBufferedImage(new URL(thumb != null ? (String) thumb : src.toString()), true);
				if (bi != null) {
					// A 96 by 96 size is requested from createScaledImage.
					icon = new ImageIcon(ImageUtilities.createScaledImage(bi, 96, 96, true, false));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			ImageButton b = new ImageButton(name, icon, src.toString());
			b.setToolTipText(objects[a].getName());
			// The caller's listener gets the button itself as the event source.
			b.addActionListener(listener);
			buttons.add(b);
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The grid is replaced whole on the event thread, and revalidate and repaint are
				// needed because components changed after layout.
				results.removeAll();
				for (int a = 0; a < buttons.size(); a++) {
					results.add((JButton) buttons.get(a));
				}
				results.revalidate();
				results.repaint();
			}
		});
	}
}
