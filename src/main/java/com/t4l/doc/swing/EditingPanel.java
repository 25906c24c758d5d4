/*
 * Abstract side panel that shows one card at a time in a CardLayout wrapped in a scroll pane with
 * no scroll bars. The cards are a "main" stack of object editor panels for the current selection,
 * message cards for no documents, no selection, empty and playback mode, and any other panels
 * registered by key. Listeners on the document manager, the selection model, the canvas mode and
 * lock actions call updateMainContents or updateEverything. Those methods pick the card, set which
 * editor panels and separators are visible, and rebuild the application's object menu. Subclasses
 * supply the editors through initEditors, which runs inside the constructor, and the panel width
 * through getMaximumWidth.
 */
package com.t4l.doc.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.editor.AlignmentEditor;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.LockEditor;
import com.t4l.editor.OrderEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedPanel;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.SplashScreen;
import com.t4l.util.Strings;
import com.t4l.util.WatchableWeakStack;
import com.t4l.visual.action.SetLockAction;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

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
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class EditingPanel extends LocalizedPanel implements
		DisplaysPanels {

	/**
	 * Every editor returned by initEditors, in that order; the order fixes the row order in main
	 * and the order of object menu items.
	 */
	protected Vector objectEditors = new Vector();

	
	
	/**
	 * Holds one card per registered key; table maps the same keys to the components actually added
	 * here.
	 */
	CardLayout cardLayout = new CardLayout();
	JPanel cards = new JPanel(cardLayout);

	
	
	protected ApplicationFrame appFrame;

	
	

	RoundedBorder roundedBorder;

	protected JTextArea noSelectionText, emptyText, noDocumentsText;

	JMenuItem noDocumentsMenuItem;

	JTextArea previewModeText;

	protected JMenuItem previewModeMenuItem;

	protected JPanel previewModePanel;

	JButton previewModeButton;

	private boolean useSeparators = true;

	/**
	 * Does nothing when the value is unchanged; otherwise a full refresh re-runs the separator
	 * pass in updateMainContents with the new setting.
	 */
	public void setUseSeparators(boolean use) {
		if (use == useSeparators)
			return;
		useSeparators = use;
		updateEverything();
	}

	

	/**
	 * Registered on the selection model delegate; a selection change only re-picks the card and
	 * editor visibility, without asking each editor to refresh its own panel.
	 */
	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			updateMainContents();
		}
	};

	

	/**
	 * On any document manager change, does a full refresh, then resets the handles of the
	 * transform controls stored under "visualTransformControls" in the selected document's editor,
	 * if both exist.
	 */
	ChangeListener docEditorChangeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			updateEverything();
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			if (docEditor == null)
				return;

			// Reset the handles of the selected document's transform controls
			VisualTransformControls vtc = (VisualTransformControls) docEditor
					.get("visualTransformControls", null);
			if (vtc == null)
				return;

			vtc.resetHandles();

		}
	};

	Color bkgnd;

	JScrollPane scrollPane;

	/**
	 * updateMainContents runs first, so visibility and the chosen card are settled before each
	 * editor refreshes its panel contents.
	 */
	public void updateEverything() {
		updateMainContents();
		for (int i = 0; i < objectEditors.size(); i++) {
			Editor editor = (Editor) objectEditors.get(i);
			editor.getPanel();
			editor.updatePanel();
		}
	}

	/**
	 * Editors are told of the new locale only if they implement Localizable.
	 */
	public void updateLocale(Locale l) {
		ApplicationFrame.strings.setLocale(l);
		noSelectionText.setText(ApplicationFrame.strings.getString("EditingPanel.NoSelectionMessage"));
		emptyText.setText(ApplicationFrame.strings.getString("EditingPanel.EmptyMessage"));
		previewModeText.setText(ApplicationFrame.strings.getString("EditingPanel.PreviewModeMessage"));
		previewModeMenuItem.setText(ApplicationFrame.strings.getString("EditingPanel.ChangeModeMenu"));
		previewModeButton.setText(ApplicationFrame.strings.getString("EditingPanel.ChangeModeMenu"));
		previewModeButton.setToolTipText(ApplicationFrame.strings
				.getString("EditingPanel.ChangeModeButtonTooltip"));
		for (int i = 0; i < objectEditors.size(); i++) {
			if (objectEditors.get(i) instanceof Localizable)
				((Localizable) objectEditors.get(i)).updateLocale(l);
		}
	}

	/**
	 * Reacts only to the "mode" property, so leaving or entering playback mode switches cards.
	 */
	PropertyChangeListener modeChangeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {

			if (e.getPropertyName().equals("mode")) {
				updateEverything();
			}
		}
	};

	/**
	 * Canvas panels that already carry modeChangeListener, so a canvas panel that comes back after
	 * a document change is not given the listener twice.
	 */
	WatchableWeakStack vcpsWithModeListener = new WatchableWeakStack();

	DocumentManager docManager;

	/**
	 * Order matters: message cards, listeners and colours come first, then the editors, then the
	 * selection listener and layout, and last updateEverything. That final call builds main, which
	 * needs lockEditor from the editors. Because initEditors is called here, subclass instance
	 * fields are not yet initialized when it runs.
	 */
	public EditingPanel(ApplicationFrame appFrame) {

		// When debugging, each phase's elapsed milliseconds are printed.
		boolean debuggingTime = Debugger.isDebugging();

		long start = System.currentTimeMillis();

		 {
			this.appFrame = appFrame;
			// Must exist before the considerPanel calls below, which read and add to it.
			consideredPanels = new WatchableWeakStack();
			maxWidth = 0;

			// Build no object selected panel

			noSelectionText = new JTextArea(2, 2);
			noSelectionText.setText(ApplicationFrame.strings.getString("EditingPanel.NoSelectionMessage"));
			noSelectionText.setEditable(false);
			noSelectionText.setOpaque(false);
			noSelectionText.setLineWrap(true);
			noSelectionText.setWrapStyleWord(true);
			noSelectionText.setTabSize(3);
			noSelectionText.setFont(new Font("SansSerif", Font.PLAIN, 12));
			noSelectionText.setMinimumSize(new Dimension(200, 400));
			noSelectionMenuItem = new JMenuItem(ApplicationFrame.strings
					.getString("EditingPanel.EmptySelectionMenu"));
			noSelectionMenuItem.setEnabled(false);

			// Build empty panel

			emptyText = new JTextArea(2, 2);
			emptyText.setText(ApplicationFrame.strings.getString("EditingPanel.EmptyMessage"));
			emptyText.setEditable(false);
			emptyText.setOpaque(false);
			emptyText.setLineWrap(true);
			emptyText.setWrapStyleWord(true);
			emptyText.setTabSize(3);
			emptyText.setFont(new Font("SansSerif", Font.PLAIN, 12));
			emptyText.setMinimumSize(new Dimension(200, 400));

			// Build no documents panel

			noDocumentsText = new JTextArea(2, 2);
			noDocumentsText
					.setText(ApplicationFrame.strings.getString("EditingPanel.NoOpenDocumentsMessage"));
			noDocumentsText.setEditable(false);
			noDocumentsText.setOpaque(false);
			noDocumentsText.setLineWrap(true);
			noDocumentsText.setWrapStyleWord(true);
			noDocumentsText.setTabSize(3);
			noDocumentsText.setFont(new Font("SansSerif", Font.PLAIN, 12));
			noDocumentsText.setMinimumSize(new Dimension(200, 400));
			noDocumentsMenuItem = new JMenuItem(ApplicationFrame.strings
					.getString("EditingPanel.NoDocumentsMenu"));
			noDocumentsMenuItem.setEnabled(false);

			// Build preview mode panel

			previewModeText = new JTextArea(2, 2);
			previewModeText
					.setText(ApplicationFrame.strings.getString("EditingPanel.PreviewModeMessage"));
			previewModeText.setEditable(false);
			previewModeText.setOpaque(false);
			previewModeText.setLineWrap(true);
			previewModeText.setWrapStyleWord(true);
			previewModeText.setTabSize(3);
			previewModeText.setFont(new Font("SansSerif", Font.PLAIN, 12));
			previewModeText.setMinimumSize(new Dimension(200, 400));
			previewModeMenuItem = new JMenuItem(ApplicationFrame.strings
					.getString("EditingPanel.ChangeModeMenu"));
			previewModeButton = new JButton(ApplicationFrame.strings.getString("EditingPanel.ChangeModeMenu"));
			previewModeButton.setToolTipText(ApplicationFrame.strings
					.getString("EditingPanel.ChangeModeButtonTooltip"));
			// Shared by the menu item and the button on the playback card; it puts the canvas
			// panel into NO_MODE.
			ActionListener previewListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					EditingPanel.this.appFrame.getVisualCanvasPanel().setMode(
							VisualCanvasPanel.NO_MODE);
				}
			};
			// updateEverything runs before the null check, so the panel refreshes even when there
			// is no canvas panel; the mode listener is attached at most once per canvas panel.
			appFrame.getDocumentManager().addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					VisualCanvasPanel vcp = EditingPanel.this.appFrame
							.getVisualCanvasPanel();
					updateEverything();
					if (vcp == null)
						return;
					if (vcpsWithModeListener.contains(vcp))
						return;
					vcpsWithModeListener.add(vcp);
					vcp.addPropertyChangeListener(modeChangeListener);
				}
			});
			// A canvas panel that already exists at construction gets the mode listener now,
			// because the document listener above only fires on later changes.
			VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
			if (vcp != null) {
				vcpsWithModeListener.add(vcp);
				vcp.addPropertyChangeListener(modeChangeListener);
			}

			previewModeMenuItem.addActionListener(previewListener);
			previewModeButton.addActionListener(previewListener);
			// Text stretched across the width, button at natural size, then a filler with weighty
			// 1 that takes the spare height and keeps both at the top.
			previewModePanel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(6, 6, 6, 6);
			c.weightx = 1.0;
			c.weighty = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			previewModePanel.add(previewModeText, c);
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			previewModePanel.add(previewModeButton, c);
			c.gridy++;
			c.weighty = 1.0;
			previewModePanel.add(new JPanel(), c);

			// Scroll bars never appear; the pane's size instead follows updateScrollPaneSize.
			scrollPane = new JScrollPane(cards);
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			scrollPane.setBorder(null);

			considerPanel(noSelectionText);
			considerPanel(previewModePanel);

			this.setBorder(roundedBorder);

			docManager = appFrame.getDocumentManager();
			docManager.addChangeListener(docEditorChangeListener);

			// Computed before any registerPanel call, which paints wrapped components and
			// separators with it.
			bkgnd = getDarkenedBackgroundColor();

			// INIT UI

			roundedBorder = new RoundedBorder(bkgnd);

			MiscAWT.tintPanel(this, bkgnd);
			setBackground(getBackgroundColor());

			this.setBorder(roundedBorder);
			if (debuggingTime)
				System.out.println("EditingPanel ui : "
						+ (System.currentTimeMillis() - start));
		}

		// Initialize the editors

		if (debuggingTime)
			start = System.currentTimeMillis();
		{
			SplashScreen.setDisplayText(ApplicationFrame.strings.getString("EditingPanel.InitializingEditors"));
			// initEditors is the subclass hook; addEditors then stores it.
			addEditors(initEditors(appFrame));
		}
		if (debuggingTime)
			System.out.println("EditingPanel editors : "
					+ (System.currentTimeMillis() - start));

		if (debuggingTime)
			start = System.currentTimeMillis();
		{

			// Added only after addEditors, since updateMainContents spins until lockEditor is set.
			appFrame.getSelectionModelDelegate().addChangeListener(changeListener);

			// Listen for resize of card panel

			cards.addComponentListener(new ComponentListener() {
				public void componentResized(ComponentEvent e) {
					updateScrollPaneSize();
				}

				public void componentShown(ComponentEvent e) {
					componentResized(e);
				}

				public void componentHidden(ComponentEvent e) {
				}

				public void componentMoved(ComponentEvent e) {
					componentResized(e);
				}
			});

			// Add the scroll pane to this panel
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.BOTH;
			add(scrollPane, c);

		}
		if (debuggingTime)
			System.out.println("EditingPanel ui2 : "
					+ (System.currentTimeMillis() - start));

		if (debuggingTime)
			start = System.currentTimeMillis();
		// The first call builds main lazily and selects the initial card.
		updateEverything();
		if (debuggingTime)
			System.out.println("EditingPanel update : "
					+ (System.currentTimeMillis() - start));

		// Only actions whose source is a SetLockAction refresh, so the unlock panel and the hidden
		// editors follow lock changes.
		appFrame.getDocumentManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src instanceof SetLockAction) {
					updateEverything();
				}
			}
		});
	}

	

	protected Color getBackgroundColor() {
		return UIManager.getColor("Panel.background");
	}

	protected Color getDarkenedBackgroundColor() {
		return MiscAWT.getDarkenedBackgroundColor();
	}

	

	/**
	 * Cards' preferred size, widened to getMaximumWidth but never narrowed: with cards at 180 and
	 * a maximum of 220 the width becomes 220; with cards at 250 it stays 250. Height is kept as
	 * is.
	 */
	private void updateScrollPaneSize() {

		Dimension d = cards.getPreferredSize();

		int maxWidth = getMaximumWidth();
		if (d.width < maxWidth) {
			d.width = maxWidth;
		}
		scrollPane.setPreferredSize(d);
		scrollPane.setMinimumSize(d);
	}

	

	/**
	 * Created on the first addChangeListener; null means no listeners.
	 */
	Vector changeListeners = null;

	protected LockEditor lockEditor;

	OrderEditor orderEditor;

	AlignmentEditor alignmentEditor;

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

	/**
	 * Each listener gets its own event, and an exception from one is swallowed so the rest are
	 * still called.
	 */
	protected void fireChangeListeners() {
		if (changeListeners == null)
			return;
		for (int i = 0; i < changeListeners.size(); i++) {
			try {
				((ChangeListener) changeListeners.get(i)).stateChanged(new ChangeEvent(this));
			} catch (Exception e) {
			}
		}
	}

	

	/**
	 * Returns a new array each call, so callers cannot change objectEditors through it.
	 */
	public Editor[] getObjectEditors() {
		return (Editor[]) objectEditors.toArray(new Editor[objectEditors.size()]);
	}

	

	/**
	 * Called once, from the constructor, before this object's own listeners and layout are
	 * finished.
	 */
	protected abstract Editor[] initEditors(ApplicationFrame appFrame);

	

	/**
	 * The else-if chain stores each editor in at most one of lockEditor, orderEditor and
	 * alignmentEditor, and a later editor of the same kind replaces an earlier one; every editor
	 * is still appended to objectEditors.
	 */
	private void addEditors(Editor[] editors) {
		for (int i = 0; i < editors.length; i++) {
			if (editors[i] instanceof LockEditor) {
				lockEditor = (LockEditor) editors[i];
			} else if (editors[i] instanceof OrderEditor) {
				orderEditor = (OrderEditor) editors[i];
			} else if (editors[i] instanceof AlignmentEditor) {
				alignmentEditor = (AlignmentEditor) editors[i];
			}
			this.objectEditors.add(editors[i]);
		}
	}

	

	/**
	 * Used by every wrapped panel's go-back button; it re-decides the card rather than jumping
	 * straight to main, so it can land on a message card.
	 */
	ActionListener returnToMain = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			updateMainContents();
		}
	};

	

	public void registerPanel(JComponent component, String key, String title) {
		registerPanel(component, key, null, null, title);
	}

	/**
	 * Only the first registration of a key takes effect; later calls with that key are ignored
	 * even when the component differs.
	 */
	public void registerPanel(JComponent component, String key, Strings strings, String stringsKey,
			String title) {
		if (table.get(key) == null) {
			// Built-in cards are added as they are; any other component is wrapped with a title, a
			// separator and a go-back button below it.
			if (component == main || component == emptyText
					|| component == noSelectionText
					|| component == noDocumentsText
					|| component == previewModePanel) {

			} else {
				JPanel realPanel = new JPanel(new GridBagLayout());
				JButton button = new LocalizedButton(ApplicationFrame.strings, "EditingPanel.GoBackButton");
				GridBagConstraints c = new GridBagConstraints();
				c.insets = getSeparatorInsets();
				c.gridx = 0;
				c.gridy = 0;
				c.weightx = 0;
				c.weighty = 0;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.anchor = GridBagConstraints.CENTER;
				JLabel textLabel;
				// With a Strings bundle the title is a LocalizedLabel for stringsKey; otherwise
				// the plain title is used.
				if (strings != null) {
					textLabel = new LocalizedLabel(strings, stringsKey, SwingConstants.CENTER);
				} else {
					textLabel = new JLabel(title, SwingConstants.CENTER);
				}
				Font f = textLabel.getFont();
				// Title font is one point larger than the label's default.
				textLabel.setFont(f.deriveFont(f.getSize2D() + (float) 1.0));
				realPanel.add(textLabel, c);
				c.gridy++;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.weightx = 1.0;
				c.weighty = 0;
				c.anchor = GridBagConstraints.NORTH;

				JSeparator s = new JSeparator();
				s.setBackground(bkgnd);
				realPanel.add(s, c);
				c.gridy++;
				c.anchor = GridBagConstraints.NORTH;
				c.weighty = 0;
				realPanel.add(component, c);
				c.gridy++;
				c.fill = GridBagConstraints.NONE;
				// weighty 1 on the button row gives it the spare height, so the title, separator
				// and component stay packed at the top.
				c.weighty = 1.0;
				realPanel.add(button, c);
				button.addActionListener(returnToMain);
				// The component is painted and made opaque, then replaced by its wrapper, so table
				// and cards hold the wrapper, not the component.
				component.setBackground(bkgnd);
				component.setOpaque(true);
				component = realPanel;
			}
			table.put(key, component);
			cards.add(component, key);
		}

	}

	

	/**
	 * Key to the card component actually in cards (the wrapper for non-built-in panels).
	 */
	protected Hashtable table = new Hashtable();

	/**
	 * Key of the card last shown, or of the dialog panel while showDialog runs; it is null before
	 * the first showPanel and after a dialog returns, which getCurrentPanel reports as "none".
	 */
	protected String currentKey = null;

	/**
	 * Set on every showPanel, dialog ones included, and never cleared.
	 */
	String lastShown;

	public String getCurrentPanel() {
		if (currentKey != null)
			return currentKey;
		else
			return "none";
	}

	/**
	 * Compares keys ignoring case, and is false whenever this panel itself is not showing.
	 */
	public boolean isShowing(String key) {
		if (!isShowing())
			return false;
		if (lastShown == null)
			return false;
		if (lastShown.equalsIgnoreCase(key))
			return true;
		else
			return false;
	}

	/**
	 * Widest preferred width seen by considerPanel; it only grows. The locals of the same name
	 * elsewhere hold getMaximumWidth instead.
	 */
	int maxWidth = 0;

	WatchableWeakStack consideredPanels;

	/**
	 * Registration happens first, so the key is in table for the card path below.
	 */
	public void showPanel(JComponent component, String key, String title) {

		registerPanel(component, key, title);

		lastShown = key;

		// When the roaming preference "twist.usingDialogs" is true, a SaveablePanel is shown
		// through showDialog instead of as a card. Listeners are fired with currentKey set, and
		// currentKey is cleared once showDialog returns. The key is then removed from table, so a
		// later call with that key registers again.
		if (component instanceof SaveablePanel
				&& PreferenceManager.roaming.getBoolean("twist.usingDialogs",
						false)) {
			SaveablePanel s = (SaveablePanel) component;
			MiscAWT.tintPanel(s, UIManager.getColor("Panel.background"));
			currentKey = key;

			fireChangeListeners();

			s.showDialog(SwingUtilities.getWindowAncestor(this), title, true,
					false);
			currentKey = null;

			table.remove(key);
			return;
		}

		// The stored card, which for wrapped panels is the wrapper rather than the component
		// passed in.
		JComponent t = (JComponent) table.get(key);
		considerPanel(t);

		MiscAWT.tintPanel(t, bkgnd);

		currentKey = key;

		fireChangeListeners();

		cardLayout.show(cards, key);
	}

	/**
	 * When p is wider than any panel seen so far, every earlier panel gets that width as its
	 * minimum, keeping its own preferred height. Example: panels of 150 and 200 give maxWidth 200;
	 * a new 240-wide panel sets both earlier minimum widths to 240. p is added after the loop, so
	 * it gets no minimum here.
	 */
	protected void considerPanel(JComponent p) {
		int w = p.getPreferredSize().width;
		if (w > maxWidth) {
			maxWidth = w;
			for (int i = 0; i < consideredPanels.size(); i++) {
				JComponent j = (JComponent) consideredPanels.get(i);
				Dimension d = j.getPreferredSize();
				d.width = maxWidth;
				boolean usingMac = WindowManager.usingMac;
				j.setMinimumSize(d);
			}
		}
		if (!consideredPanels.contains(p))
			consideredPanels.add(p);

		updateScrollPaneSize();
	}

	/**
	 * Built once in updateMainContents: the unlock panel, a separator, each editor panel followed
	 * by a separator, then a filler row.
	 */
	protected JPanel main = new JPanel(new GridBagLayout());

	protected Vector generalEditors = new Vector();

	protected Vector specificEditors = new Vector();

	private JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);

	Editor[] currentShownEditors = null;

	protected JMenuItem noSelectionMenuItem;

	protected JMenuItem noToolsItem;

	protected boolean showingNoSelectionMessage = false;

	protected JPanel unlockPanel;

	public boolean areNoDocuments() {
		if (appFrame.getDocumentManager().getDocumentEditorCount() == 0)
			return true;
		else
			return false;

	}

	/**
	 * Returns at once while the application is quitting. Playback mode wins over every other
	 * state, then no documents or no selection. Otherwise the editors decide between the main card
	 * and the empty card.
	 */
	public void updateMainContents() {

		if (WindowManager.isTryingToQuit())
			return;

		// Lazy build of main. It busy-waits with Thread.yield until lockEditor is set, which only
		// addEditors does. After 2 seconds it prints a warning at most once a second.
		if (main.getComponentCount() == 0) {
			long start = System.currentTimeMillis();
			long complaint = 0;
			while (lockEditor == null) {
				Thread.yield();

				if ((System.currentTimeMillis() - start) > 2000
						&& (System.currentTimeMillis() - complaint) > 1000) {
					System.err.println("Waiting for the lock editor to initialize.");
					complaint = System.currentTimeMillis();
				}
			}
			unlockPanel = lockEditor.getUnlockPanel();

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.NORTH;

			// Editor panels and separators start hidden; the visibility pass below decides what
			// shows.
			Insets regInsets = new Insets(0, 0, 0, 0);
			Insets separatorInsets = getSeparatorInsets();
			c.insets = regInsets;
			main.add(unlockPanel, c);
			considerPanel(unlockPanel);
			c.gridy++;
			c.insets = separatorInsets;
			JSeparator s = new JSeparator(SwingConstants.HORIZONTAL);
			s.setVisible(false);
			main.add(s, c);
			c.gridy++;
			for (int i = 0; i < objectEditors.size(); i++) {
				JPanel panel = ((Editor) objectEditors.get(i)).getPanel();
				if (panel != null) {
					panel.setVisible(false);
					c.insets = regInsets;
					main.add(panel, c);
					considerPanel(panel);
					c.gridy++;
					c.insets = separatorInsets;
					s = new JSeparator(SwingConstants.HORIZONTAL);
					s.setVisible(false);
					main.add(s, c);
					c.gridy++;
				}
			}

			// The filler takes all spare height so the rows stay at the top.
			c.weighty = 1.0;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new Insets(0, 0, 0, 0);
			main.add(new JPanel(), c);

			noToolsItem = new JMenuItem(ApplicationFrame.strings.getString("EditingPanel.NoToolsMenu"));
			noToolsItem.setEnabled(false);

		}
		appFrame.getSelectionModel().getSelection();

		Object leading = appFrame.getSelectionModel().getLeadingSelection();

		boolean majorChanges = false;
		GridBagConstraints c = new GridBagConstraints();

		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		// In playback mode the object menu holds only the change-mode item, and no editor state is
		// touched.
		if (vcp != null && vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE) {
			appFrame.getObjectMenu().removeAll();
			appFrame.getObjectMenu().add(previewModeMenuItem);
			showPanel(previewModePanel, "playback mode", ApplicationFrame.strings.getString("EditingPanel.PlaybackModeLabel"));
			return;
		}

		// No documents takes precedence over no selection when both hold.
		if (leading == null || areNoDocuments()) {

			appFrame.getObjectMenu().removeAll();
			if (areNoDocuments()) {
				appFrame.getObjectMenu().add(noDocumentsMenuItem);
				showPanel(noDocumentsText, "no documents", "No Documents");
			} else {
				appFrame.getObjectMenu().add(noSelectionMenuItem);
				showPanel(noSelectionText, "no selection", ApplicationFrame.strings.getString("EditingPanel.NoSelectionLabel"));
			}
			return;

		}

		boolean isSelectionLocked = lockEditor.isSelectionLocked();
		showingNoSelectionMessage = false;

		JMenu objectMenu = appFrame.getObjectMenu();
		objectMenu.removeAll();

		appFrame.getSelectionModel().getLeadingSelection();

		// generalEditors is rebuilt with every editor whose shouldShow is true. completelyEmpty
		// stays true only while no such editor has a panel (for compound editors, no showing child
		// with a panel). Example: A shows with a null panel and B shows with a panel, so it
		// becomes false at B. If none show, the empty card is used.
		generalEditors.clear();
		boolean completelyEmpty = true;
		for (int i = 0; i < objectEditors.size(); i++) {
			Editor e = (Editor) objectEditors.get(i);
			if (e.shouldShow()) {
				generalEditors.add(e);
				if (completelyEmpty) {
					if (e instanceof CompoundObjectEditor) {
						Editor[] t = ((CompoundObjectEditor) e).getEditors();
						for (int j = 0; j < t.length; j++) {
							if (t[j].getPanel() != null && t[j].shouldShow())
								completelyEmpty = false;
						}
					} else {
						completelyEmpty = e.getPanel() == null;
					}
				}
			}
		}
		Vector myEditors = generalEditors;

		if (!completelyEmpty) {
			for (int i = 0; i < objectEditors.size(); i++) {
				Editor e = (Editor) objectEditors.get(i);
				JPanel panel = e.getPanel();
				boolean shouldBeVisible = myEditors.contains(e) && !isSelectionLocked;
				boolean existsInMenu = e.shouldShow() && !isSelectionLocked;
				// Compound editors set their own panel visibility through showForObject, whose
				// true result counts as a major change; when the selection is locked their panel
				// is hidden here directly.
				if (e instanceof CompoundObjectEditor) {
					if (isSelectionLocked) {
						panel.setVisible(false);
					} else {
						if (((CompoundObjectEditor) e).showForObject())
							majorChanges = true;
					}
				} else if (panel != null) {
					if (panel.isVisible() != shouldBeVisible) {
						panel.setVisible(shouldBeVisible);
						majorChanges = true;
					}
				}
				// Clearing the preferred size first yields the panel's natural size, whose width
				// is then forced to getMaximumWidth: natural 180x60 with a maximum of 220 becomes
				// 220x60, used as both preferred and maximum size.
				if (shouldBeVisible && panel != null) {

					panel.setPreferredSize(null);
					Dimension d2 = panel.getPreferredSize();

					int maxWidth = getMaximumWidth();
					if (d2.width != maxWidth) {
						d2.width = maxWidth;
					}
					panel.setPreferredSize(d2);
					panel.setMaximumSize(d2);
				}

				// The lock editor always contributes menu items, even while the selection is
				// locked and every other editor is hidden.
				if (shouldBeVisible || e == lockEditor || existsInMenu) {

					if (e instanceof CompoundObjectEditor) {
						Editor[] t = ((CompoundObjectEditor) e).getEditors();
						for (int k = 0; k < t.length; k++) {
							if (t[k].shouldShow())
								t[k].updateObjectMenu(objectMenu);
						}
					} else {
						e.updateObjectMenu(objectMenu);
					}

				}

			}

			// The unlock panel must be visible exactly when the selection is locked; this test
			// catches the mismatched state.
			if (unlockPanel.isVisible() == !isSelectionLocked) {
				unlockPanel.setVisible(isSelectionLocked);
				majorChanges = true;
			}

			if (objectMenu.getItemCount() == 0) {
				objectMenu.add(noToolsItem);
			}

			// A separator shows only when the row above it is visible and separators are enabled,
			// and the last separator that followed a visible row is then hidden. Example:
			// unlock(hidden), s1, A(visible), s2, B(hidden), s3, C(visible), s4 leaves only s2, so
			// the stack reads A, line, C.
			boolean prevObjectNeedsSeparator = false;
			JSeparator lastSeparatorAdded = null;
			for (int i = 0; i < main.getComponentCount(); i++) {
				Component c2 = main.getComponent(i);

				if (c2 instanceof JSeparator) {
					c2.setVisible(prevObjectNeedsSeparator && useSeparators);
					if (prevObjectNeedsSeparator) {
						lastSeparatorAdded = (JSeparator) c2;
					}
					prevObjectNeedsSeparator = false;
				} else {
					prevObjectNeedsSeparator = c2.isVisible();
				}
			}
			if (lastSeparatorAdded != null)
				lastSeparatorAdded.setVisible(false);

			showPanel(main, "main", null);
		} else {

			objectMenu.add(noToolsItem);
			showPanel(emptyText, "empty", null);
		}

		// Repaints only when some visibility actually changed.
		if (majorChanges) {
			main.repaint();
		}
	}

	/**
	 * 10 pixels above and below, used for separator rows in main and for the rows of wrapped
	 * panels.
	 */
	public Insets getSeparatorInsets() {
		return new Insets(10, 0, 10, 0);

	}

	/**
	 * Width every visible editor panel is forced to, and the least width of the scroll pane; it is
	 * called during construction through considerPanel.
	 */
	public abstract int getMaximumWidth();

	/**
	 * The card container itself, not the scroll pane around it.
	 */
	public JPanel getContentsPanel() {
		return cards;
	}
}
