package com.t4l.io.export;

import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.editor.Editor;
import com.t4l.image.editors.AbstractToolkitEditor;
import com.t4l.swing.DisplaysPanels;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editing panel for the ExportDialog. It shows the editors that apply to the
 * current file type, or a message page when nothing is selected.
 */

public class ExportDialogEditingPanel extends JPanel implements DisplaysPanels {

	/**
	 * Set of distinct Editor objects which when aggreagted together are
	 * appropriate for handling editing for the objects selected by the
	 * ExportDialog.
	 */

	private Vector objectEditors = new Vector();

	CardLayout cardLayout = new CardLayout();

	JPanel cards = new JPanel(cardLayout);

	ExportDialog frame;

	RoundedBorder roundedBorder;

	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
		}
	};

	Color bkgnd;

	/**
	 * Constructs an ExportDialogEditingPanel for the ExportDialog given by the
	 * specified frame.
	 * 
	 * @param frame
	 *            The frame to construct for.
	 */
	public ExportDialogEditingPanel(ExportDialog frame) {
		super();
		this.frame = frame;
		setBorder(roundedBorder);

		bkgnd = MiscAWT.getDarkenedBackgroundColor();
		// The border is created only after the darkened background color is known; the earlier
		// setBorder call passes a border that is still null.
		roundedBorder = new RoundedBorder(bkgnd);

		MiscAWT.tintPanel(this, bkgnd);
		setBackground(UIManager.getColor("Panel.background"));
		setBorder(roundedBorder);

		// Only the width is forced to 200; the height keeps the preferred height computed before
		// the layout and cards are added.
		Dimension d = getPreferredSize();
		d.width = 200;

		initEditors();

		setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;

		add(cards, c);

		setPreferredSize(d);

		// With no leading type set yet, this first call shows the "no selection" page.
		updateMainContents();
	}

	Vector changeListeners = null;

	public void addChangeListener(ChangeListener c) {
		if (changeListeners == null)
			changeListeners = new Vector();

		changeListeners.add(c);
	}

	public void removeChangeListener(ChangeListener c) {
		if (changeListeners == null)
			return;

		changeListeners.remove(c);
	}

	protected void fireChangeListeners() {
		if (changeListeners == null)
			return;

		for (int i = 0; i < changeListeners.size(); i++) {
		}
	}

	public void initEditors() {
	}

	/**
	 * Adds the specified editor to the list of editors used by this panel
	 * to display editors for the user.
	 * 
	 * @param editor
	 *            The editor to add.
	 */

	public void addEditor(Editor editor) {
		objectEditors.add(editor);
	}

	ActionListener returnToMain = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			updateMainContents();
		}
	};

	public void registerPanel(JComponent component, String key, String title) {
		// A key is registered only once; a later component under the same key is ignored and the
		// first one stays in the table and the card layout.
		if (table.get(key) == null) {

			table.put(key, component);

			cards.add(component, key);

		}
	}

	public void registerPanel(JComponent component, String key,
			Strings strings, String stringsKey, String title) {
	}

	protected Hashtable table = new Hashtable();

	protected String currentKey = null;

	public String getCurrentPanel() {
		if (currentKey != null)
			return currentKey;
		return "none";
	}

	/**
	 * The component shown is the one stored under the key, which is not necessarily the one passed
	 * in if the key was already registered.
	 */
	public void showPanel(JComponent component, String key, String title) {
		registerPanel(component, key, title);

		JComponent tab = (JComponent) table.get(key);
		Dimension d = tab.getPreferredSize();
		d.width = 100;
		tab.setPreferredSize(d);

		MiscAWT.tintPanel(tab, bkgnd);

		// The current key is set before listeners are notified, so getCurrentPanel already reports
		// the new page to them.
		currentKey = key;

		fireChangeListeners();

		cardLayout.show(cards, key);
	}

	JPanel main = new JPanel(new GridBagLayout());

	JTextArea noSelectionText = null;

	private Vector generalEditors = new Vector();

	/**
	 * Set of object-specific Editor objects determined appropriate by
	 * evaluating each of the objectEditors against the current file type.
	 */

	private Vector specificEditors = new Vector();

	private JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);

	Editor currentShownEditors[] = null;

	private JMenuItem noSelectionMenuItem;

	private JMenuItem noToolsItem;

	boolean showingNoSelectionMessage = false;

	Object leading = null;

	public void updateMainContents(Object type) {
		// Repeating the same type returns early without rebuilding, so editors are not
		// re-evaluated for an unchanged type.
		if (leading != null && leading.equals(type)) {
			return;
		}

		leading = type;

		updateMainContents();
	}

	/**
	 * Updates the components in the main page. The main page contains
	 * components for <i>all</i> editors remembered by the panel.
	 */

	public void updateMainContents() {
		// synchronize to prevent two thread access

		synchronized (objectEditors) {
			// The main page is built only once, from the editors present at that moment; editors
			// added later never get a panel here.
			if (main.getComponentCount() == 0) {
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.gridy = 0;
				c.weightx = 1.0;
				c.weighty = 0.0;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.anchor = GridBagConstraints.NORTH;

				Insets regInsets = new Insets(10, 0, 10, 0);

				Insets separatorInsets = new Insets(3, 0, 3, 0);

				// attempt to add all components
				// recall that they are hidden initially
				for (int i = 0; i < objectEditors.size(); i++) {
					JPanel panel = ((Editor) objectEditors.get(i)).getPanel();
					if (panel != null) {
						panel.setVisible(false);
						c.insets = regInsets;
						main.add(panel, c);
						c.gridy++;
						c.insets = separatorInsets;
						JSeparator sep = new JSeparator(JSeparator.HORIZONTAL);
						sep.setVisible(false);
						main.add(sep, c);
						c.gridy++;
					}
				}
				// The trailing filler takes all extra vertical space so the editors stay packed at
				// the top.
				c.weighty = 1.0;
				c.fill = GridBagConstraints.VERTICAL;
				main.add(new JPanel(), c);

				noToolsItem = new JMenuItem("No Tools Available");
				noToolsItem.setEnabled(false);

			}

			boolean majorChanges = false;

			GridBagConstraints c = new GridBagConstraints();

			if (leading != null) {
				showingNoSelectionMessage = false;

				// clear out the old list of editors
				specificEditors.clear();

				// update the editors
				for (int i = 0; i < objectEditors.size(); i++) {
					Editor e = (Editor) objectEditors.get(i);
					((AbstractToolkitEditor)e).setFileType(leading);
					if (e.shouldShow())
						specificEditors.add(e);
				}

				Vector myEditors;

				myEditors = specificEditors;

				// update the state
				for (int i = 0; i < objectEditors.size(); i++) {
					Editor e = (Editor) objectEditors.get(i);

					JPanel panel = e.getPanel();

					boolean shouldBeVisible = myEditors.contains(e);

					if (panel != null && panel.isVisible() != shouldBeVisible) {
						panel.setVisible(shouldBeVisible);
						majorChanges = true;
					}
				}

				// now set all the separators
				boolean prevObjectNeedsSeparator = false;
				JSeparator lastSeparatorAdded = null;

				Component component;

				for (int i = 0; i < main.getComponentCount(); i++) {
					component = main.getComponent(i);

					if (component instanceof JSeparator) {

						// if this is a separator, see if it should be shown
						component.setVisible(prevObjectNeedsSeparator);
						if (prevObjectNeedsSeparator) {
							lastSeparatorAdded = (JSeparator) component;
						}
						prevObjectNeedsSeparator = false;
					} else {
						prevObjectNeedsSeparator = component.isVisible();
					}
				}

				// The last visible separator would sit below the final editor, so it is hidden
				// again.
				if (lastSeparatorAdded != null) {
					lastSeparatorAdded.setVisible(false);
				}

				showPanel(main, "main", null);

				if (majorChanges)
					main.repaint();

			} else {
				// The message page is created lazily once and reused on later empty selections.
				if (noSelectionText == null) {
					noSelectionText = new JTextArea(2, 2);
					noSelectionText
							.setText("Nothing is selected.\nSelect an object to begin editing it.");
					noSelectionText.setEditable(false);
					noSelectionText.setOpaque(false);
					noSelectionText.setLineWrap(true);
					noSelectionText.setWrapStyleWord(true);
					noSelectionText.setTabSize(3);
					noSelectionText.setFont(new Font("Default", Font.PLAIN, 12));
					noSelectionText.setMinimumSize(new Dimension(200, 400));

					noSelectionMenuItem = new JMenuItem("Empty Selection");
					noSelectionMenuItem.setEnabled(false);
				}

				showPanel(noSelectionText, "no selection", "No Selection");
			}

		}

	}

}
