/*
 * A four-tab Swing preferences panel (General, Proxy, Text, Library) that copies settings from the
 * roaming preference store and ProxySettings into its controls in load(), and writes them back in
 * save(). The constructor builds every tab before calling load(), because load() relies on objects
 * the tab builders create: the proxy listener, the undo-limit panel, the library checkboxes and
 * the font list. Several controls map to stored numbers or strings, and the spell-check boxes
 * store the inverse of "ignore" flags. Added library folders live in libraryTable, keyed by folder
 * name, and the list model mirrors those keys.
 */
package com.t4l.ib;

import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.io.MiscIO;
import com.t4l.net.ProxySettings;
import com.t4l.plaf.FontCellRenderer;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.BetterSlider;
import com.t4l.swing.LabeledSlider;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualShapeControls;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ImageBlenderPrefs extends SaveablePanel {
	/**
	 * Reports changes whatever the controls hold; no state is compared.
	 */
	public boolean isDirty() {
		return true;
	}
	public String getRevertText() {
		return null;
	}

	private final ImageBlenderFrame frame;
	
	boolean resetPrefsClicked = false;
	JButton resetPrefs = new JButton("Reset To Program Defaults");
	
	JCheckBox largeDialogFont = new JCheckBox("Larger Dialog Font Size");
	
	/**
	 * Its range is 0 to 100, and load() clamps stored handle sizes into this range before setting
	 * it.
	 */
	JSlider controlSize = new BetterSlider(0,100);

	JLabel spellingLabel = new JLabel("Spell Check");
	JCheckBox checkUpperCase = new JCheckBox("Check Uppercase Words");
	JCheckBox checkInternetAddress = new JCheckBox("Check Words That Look Like Internet Addresses");
	JCheckBox checkWordsWithNumbers = new JCheckBox("Check Words with Numbers");
	JCheckBox checkCapitalization = new JCheckBox("Check Capitalization");

	/**
	 * Prefix of a family of roaming keys: each added library is stored as libKey + "." + folder
	 * name, mapped to the absolute path, and load() strips the prefix plus the dot.
	 */
	String libKey = "imageblender.library.directories";
	JLabel showLibraryLabel = new JLabel("Show Libraries:");
	JCheckBox showMyDocuments;
	JCheckBox showMyPictures;
	JCheckBox showClipArt;
	JCheckBox showPhotos;
	JLabel addLibraryLabel = new JLabel("Added Libraries:");
	JButton addLibraryButton = new JButton("Add...");
	JButton deleteLibraryButton = new JButton("Delete");
	JList libraryList = new JList(new DefaultListModel());
	/**
	 * Maps folder name to absolute path; its keys are the names shown in libraryList. Two folders
	 * with the same name share one entry, so the later path replaces the earlier while the list
	 * shows the name twice.
	 */
	Hashtable libraryTable = new Hashtable();

	/**
	 * Created in generalPanel(); load() and save() call into it inside catch-all blocks, so its
	 * failures never stop the other settings.
	 */
	Preference undoLimitPanel;
	
	JCheckBox showScalingControls = new JCheckBox("Show Scaling Handles");
	
	JLabel dropLabel = new JLabel("When dropping files:");
	JComboBox dropComboBox = new JComboBox();
	/**
	 * These two strings are both the combo items and the values save() compares against; they are
	 * stored as drop.key 1 for dropNew and 0 otherwise.
	 */
	String dropAdd = "Add to current image";
	String dropNew = "Open as new image";
	
	
	
	JLabel shareLaunchingLabel = new JLabel("Share feature uses:");
	JComboBox shareComboBox = new JComboBox();
	/**
	 * Stored as "share.application.webblender" or "share.application.share" rather than as these
	 * display strings.
	 */
	String shareWebBlender = "WebBlender";
	String shareShare = "Share";
	
	
	JLabel fontDefaultLabel = new JLabel("Default Text Options");
	JLabel fontLabel = new JLabel("Font:");
	JLabel fontSizeLabel = new JLabel("Size:");
	JComboBox fontComboBox = new JComboBox();
	LabeledSlider fontSizeSlider = new LabeledSlider(8f,150f,false);

	JCheckBox coolWordsOption = new JCheckBox("Erase image layer after applying Cool Words");
	
	
	JLabel brushCursorLabel = new JLabel("Painting Cursors:");
	JComboBox brushCursorComboBox = new JComboBox();
	/**
	 * Stored as cursors.key 0, 1 and 2 for Standard, Precise and Brush.
	 */
	String brushCursorStandard = "Standard";
	String brushCursorPrecise = "Precise";
	String brushCursorBrush = "Brush";

	
	
	/**
	 * Baseline for the larger-font option, read once at construction. For example, with a 12pt
	 * panel font, checking the box saves 16, and load() shows it checked whenever the stored size
	 * is above 12.
	 */
	private final float defaultFontSize = UIManager.getFont("Panel.font").getSize2D();
	
	/**
	 * The tabs must be built before load(), since load() calls actionListener, reads showClipArt
	 * and showPhotos, and searches the font combo, all of which are null or empty until the panel
	 * builders run.
	 */
	public ImageBlenderPrefs(ImageBlenderFrame frame) {
		this.frame = frame;

		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3,3,3,3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;

		JTabbedPane tabs = new JTabbedPane();
		tabs.add("General", generalPanel());
		tabs.add("Proxy", proxyPanel());
		tabs.add("Text", textOptionsPanel());
		tabs.add("Library", libraryPanel());
		add(tabs, c);


		MiscAWT.tintTabs(tabs);

		load();
		
		// The dialog font size goes to the roaming store, where the dialogs read it, so the option is
		// disabled when that store cannot be written.
		largeDialogFont.setEnabled(PreferenceManager.roaming.canWrite());
	}
	
	
	/**
	 * Adds the combo items each time it runs, so a second call would duplicate them. Rows advance
	 * by gridy; two-column rows use gridwidth 1, and full-width rows and separators use 2.
	 */
	public JPanel generalPanel() {
		dropComboBox.addItem(dropAdd);
		dropComboBox.addItem(dropNew);
		shareComboBox.addItem(shareWebBlender);
		shareComboBox.addItem(shareShare);

		brushCursorComboBox.addItem(brushCursorStandard);
		brushCursorComboBox.addItem(brushCursorPrecise);
		brushCursorComboBox.addItem(brushCursorBrush);

		JPanel p = new JPanel(new GridBagLayout());
		Insets normalInset = new Insets(3,3,3,3);
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = normalInset;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;

		c.gridwidth = 2;
		c.gridy++;
		p.add(new JLabel("Handle Size:"), c);

		c.gridy++;
		c.fill = c.HORIZONTAL;
		p.add(controlSize, c);

		c.gridy++;
		c.fill = c.NONE;

		c.gridy++;
		p.add(largeDialogFont, c);
		
		
		c.gridwidth = 2;
		c.gridx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy++;
		c.insets = new Insets(12,6,12,6);
		JSeparator s0 = new JSeparator(JSeparator.HORIZONTAL);
		p.add(s0, c);
		
		
		c.gridy++;
		c.gridwidth = 1;
		p.add(dropLabel, c);
		c.gridx++;
		c.insets = new Insets(3,3,3,3);
		p.add(dropComboBox, c);
		
		// The share row is laid out only when a share application path is found without an
		// exception. The combo is still loaded and saved when hidden, so save() then writes the
		// WebBlender value unless load() selected Share.
		try {

			final String app = ImageBlenderFrame.getShareApplicationPath(true);
			if(app != null) {
				c.gridy++;
				c.gridx = 0;
				c.insets = new Insets(12,6,12,6);
				p.add(shareLaunchingLabel, c);
				c.gridx++;
				c.insets = new Insets(3,3,3,3);
				p.add(shareComboBox, c);
			}
		} catch(Exception e) {};
		
		c.gridwidth = 2;
		c.gridx = 0;
		
		JSeparator s = new JSeparator(JSeparator.HORIZONTAL);
		c.gridy++;
		c.insets = new Insets(12,6,12,6);
		p.add(s, c);

		c.gridy++;
		c.gridwidth = 1;
		p.add(brushCursorLabel, c);
		c.gridx++;
		c.insets = new Insets(3,3,3,3);
		p.add(brushCursorComboBox, c);

		c.gridwidth = 2;
		c.gridx = 0;
		
		c.gridy++;
		c.insets = new Insets(3,3,3,3);
		p.add(coolWordsOption, c);
		
		
		
		
		JSeparator s3 = new JSeparator(JSeparator.HORIZONTAL);
		c.gridy++;
		c.fill = c.HORIZONTAL;
		c.insets = new Insets(12,6,12,6);
		p.add(s3, c);



		c.gridy++;
		c.insets = new Insets(3,3,3,3);
		undoLimitPanel = ActionManager.createUndoLimitPanel();
		p.add(undoLimitPanel.getPanel(), c);

		c.fill = GridBagConstraints.NONE;
		c.gridy++;
		c.insets = new Insets(3,3,3,3);
		p.add(resetPrefs,c);

		// This weighted filler takes the spare space, keeping the rows packed at the top left.
		c.gridy++;
		c.fill = c.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		p.add(new JPanel(), c);

		// Only the roaming store is cleared; the proxy settings kept by ProxySettings are left,
		// and load() re-reads them. The dialog font size is then set to null and every control is
		// refreshed from the cleared store.
		resetPrefs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean b = MessageDialog.showWarningDialog(
					frame,
					"This action is not undoable.  Clicking \"Cancel\" in the preferences dialog will not restore your original preferences.  Would you like to continue?",
					true		
				);
				if(b) {
					PreferenceManager.roaming.clear();
					PreferenceManager.roaming.setString("dialog.font.size", null);
					load();
				}
			}
		});
		return p;
	}
	
	JCheckBox useProxySettings = new JCheckBox("Use Proxy Server");
	JLabel proxyLabel = new JLabel("Proxy Server: ");
	JLabel portLabel = new JLabel("Port Number: ");
	JTextField proxyField = new JTextField(15);
	JTextField portField = new JTextField(5);
	JCheckBox useUserSettings = new JCheckBox("Use User Settings");
	JLabel nameLabel = new JLabel("User ID: ");
	JLabel passwordLabel = new JLabel("Password: ");
	JTextField nameField = new JTextField(15);
	JPasswordField passwordField = new JPasswordField(15);
	JLabel extraLabel = new JLabel("(Leave port number blank to use the default value.)");
	
	/**
	 * Shared enable and colour updater for the proxy tab. load() calls it with a null event to
	 * sync the tab after setting the checkboxes, so it must not read its event.
	 */
	ActionListener actionListener;
	
	public JPanel proxyPanel() {
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		Insets indent = new Insets(3,16,3,3);
		Insets norm = new Insets(3,3,3,3);
		
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = c.WEST;
		c.weightx = 1;
		c.weighty = 0;
		c.insets = norm;
		c.gridwidth = 2;
		p.add(useProxySettings, c);
		
		c.gridy++;
		c.insets = indent;
		c.gridwidth =1;
		c.anchor = c.EAST;
		p.add(proxyLabel, c);
		c.gridy++;
		p.add(portLabel, c);
		
		c.gridy--;
		c.gridx = 1;
		c.anchor = c.WEST;
		c.insets = norm;
		p.add(proxyField, c);
		c.gridy++;
		p.add(portField, c);
		
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 2;
		c.insets = indent;
		p.add(extraLabel, c);
		
		c.gridy++;
		c.gridwidth = 2;
		c.insets = norm;
		p.add(useUserSettings, c);

		c.gridy++;
		c.insets = indent;
		c.anchor = c.EAST;
		c.gridwidth =1;
		p.add(nameLabel, c);
		c.gridy++;
		p.add(passwordLabel, c);
		c.gridy--;
		c.gridx = 1;
		c.anchor = c.WEST;
		c.insets = norm;
		p.add(nameField, c);
		c.gridy++;
		p.add(passwordField, c);

		c.weighty = 1;
		c.gridy++;
		// Gives the password field the same font as the name field.
		passwordField.setFont(nameField.getFont());
		p.add(new JPanel(), c);
		
		// Host, port and the user-settings box are enabled only while the proxy box is selected.
		// The name and password labels turn black only when user settings are both selected and
		// enabled, and gray otherwise.
		actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				proxyField.setEnabled(useProxySettings.isSelected());
				portField.setEnabled(useProxySettings.isSelected());
				useUserSettings.setEnabled(useProxySettings.isSelected());
				nameField.setEnabled(useProxySettings.isSelected() && useUserSettings.isEnabled());
				passwordField.setEnabled(useProxySettings.isSelected() && useUserSettings.isEnabled());
				
				if(useUserSettings.isSelected() && useUserSettings.isEnabled()) {
					nameLabel.setForeground(Color.black);
					passwordLabel.setForeground(Color.black);
				} else {
					nameLabel.setForeground(Color.gray);
					passwordLabel.setForeground(Color.gray);
				}
				if(useProxySettings.isSelected()) {
					proxyLabel.setForeground(Color.black);
					portLabel.setForeground(Color.black);
					extraLabel.setForeground(Color.black);
				} else {
					proxyLabel.setForeground(Color.gray);
					portLabel.setForeground(Color.gray);
					extraLabel.setForeground(Color.gray);
				}
			}
		};
		useProxySettings.addActionListener(actionListener);
		useUserSettings.addActionListener(actionListener);
		
		return p;
	}


	/**
	 * The font combo filled here is the list load() searches for the saved default font; the size
	 * slider runs from 8 to 150 points.
	 */
	public JPanel textOptionsPanel() {
		
		FontUtilities.initFonts(fontComboBox, null, null);

		fontComboBox.setRenderer(new FontCellRenderer(fontComboBox));
		fontSizeSlider.setPrefix("");
		fontSizeSlider.setSuffix("pt");
		
		
		JPanel p = new JPanel(new GridBagLayout());
		Insets normalInset = new Insets(3,3,3,3);
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = normalInset;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;

		c.gridy++;
		c.gridwidth = 2;
		c.insets = normalInset;
		p.add(fontDefaultLabel, c);
		
		c.gridwidth = 1;
		c.gridy++;
		c.gridwidth = 1;
		c.insets = new Insets(3,10,3,3);
		p.add(fontLabel, c);
		c.gridx++;
		c.insets = normalInset;
		p.add(fontComboBox, c);

		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		c.insets = new Insets(3,10,3,3);
		p.add(fontSizeLabel, c);
		c.gridx++;
		c.insets = normalInset;
		p.add(fontSizeSlider, c);

		JSeparator s = new JSeparator(JSeparator.HORIZONTAL);
		c.gridwidth = 2;
		c.gridx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy++;
		c.insets = new Insets(12,6,12,6);
		p.add(s, c);
		
		c.gridy++;
		c.insets = normalInset;
		c.fill = c.NONE;
		p.add(spellingLabel, c);
		
		
		c.gridy++;
		c.insets = new Insets(3,10,3,3);
		p.add(checkUpperCase, c);	
		
		c.gridy++;
		p.add(checkInternetAddress, c);	
		
		c.gridy++;
		p.add(checkWordsWithNumbers, c);	
		
		c.gridy++;
		p.add(checkCapitalization, c);	

		c.gridy++;
		c.weighty = 1;
		c.weightx = 1;
		p.add(new JPanel(), c);
		
		return p;
	}
	
	
	/**
	 * The My Documents and My Pictures checkboxes are created only when those folders exist, and
	 * they are labelled with the folder's own name. Otherwise they stay null, and load() and
	 * save() skip them.
	 */
	public JPanel libraryPanel() {
		
		File f = new File(MiscIO.mydocuments);
		if(f != null && f.exists()) showMyDocuments = new JCheckBox(f.getName());
		f = new File(MiscIO.mypictures);
		if(f != null && f.exists()) showMyPictures = new JCheckBox(f.getName());
		
		showClipArt = new JCheckBox("Clip Art");
		showPhotos = new JCheckBox("Photos");

		libraryList.setValueIsAdjusting(true);
		libraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// A cancelled folder dialog throws UserCancelledException out of the listener, so nothing
		// is added to the table or the list.
		addLibraryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File file = MiscIO.openFolderDialog(null, frame, null);
				if(file == null) throw new UserCancelledException();

				libraryTable.put(file.getName(), file.getAbsolutePath());
				DefaultListModel model = (DefaultListModel) libraryList.getModel();
				model.addElement(file.getName());
			}
		});

		// The table entry and the list row are removed together, keeping the two in step; the
		// button is disabled whenever no row is selected.
		deleteLibraryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				Object obj = libraryList.getSelectedValue();
				String k = (String) obj;
				libraryTable.remove(k);
				DefaultListModel model = (DefaultListModel) libraryList.getModel();
				model.removeElement(obj);
			}
		});

		libraryList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Enables Delete only while a row is selected, since getSelectedIndex() returns -1
				// when none is.
				deleteLibraryButton.setEnabled(libraryList.getSelectedIndex() > -1);
			}
		});

		JScrollPane scrollingList = new JScrollPane(libraryList);
		scrollingList.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollingList.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3,3,3,3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 2;
		p.add(showLibraryLabel, c);
		c.gridwidth = 1;
		
		c.gridy++;
		
		c.insets = new Insets(3,6,3,6);
		// My Documents takes column 0; My Pictures goes to column 1 only when My Documents exists
		// and otherwise takes column 0.
		if(showMyDocuments != null) {
			p.add(showMyDocuments, c);
			c.gridx++;
		}
		if(showMyPictures != null) {
			p.add(showMyPictures, c);
		}
		c.gridy++;
		c.gridx = 0;
		p.add(showPhotos, c);
		c.gridx++;
		p.add(showClipArt, c);
		
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 2;
		c.insets = new Insets(3,3,3,3);
		p.add(addLibraryLabel, c);
		c.insets = new Insets(3,6,3,6);
		c.gridy++;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		p.add(scrollingList, c);

		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(3,3,3,3);
		c.gridy++;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		// GridLayout(1,0) puts both buttons in one row at equal widths.
		JPanel cpanel = new JPanel(new GridLayout(1,0));
		cpanel.add(deleteLibraryButton);
		cpanel.add(addLibraryButton);
		p.add(cpanel, c);

		return p;
	}

	/**
	 * Runs from the constructor and again after a reset, and overwrites every control from stored
	 * values, using a default for each missing key.
	 */
	public void load() {
		largeDialogFont.setSelected(
			PreferenceManager.roaming.getFloat("dialog.font.size", defaultFontSize) > defaultFontSize
		);
		
		// Rounds the stored float to the nearest int before clamping: 37.6 becomes 38.1 and
		// truncates to 38, a stored 140 clamps to 100, and -3.2 becomes -2 and then clamps to 0.
		int i = (int) (PreferenceManager.roaming.getFloat("controlSize", 10) + 0.5f);
		controlSize.setValue(Math.max(controlSize.getMinimum(), Math.min(controlSize.getMaximum(), i)));
		
		coolWordsOption.setSelected(
			PreferenceManager.roaming.getBoolean("imageblender.clearImageAfterMakingCoolWord", true)
		);
		
		try {
			undoLimitPanel.load();
		} catch(Exception e) {};

		// Each box shows the inverse of an "ignore" flag. Uppercase and internet-address words are
		// ignored by default, so those boxes start unchecked, while digit words and capitalization
		// are checked by default.
		boolean sel = true;
		sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNOREUPPERCASE, true);
		checkUpperCase.setSelected(!sel);

		sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNOREINTERNETADDRESSES, true);
		checkInternetAddress.setSelected(!sel);

		sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNOREDIGITWORDS, false);
		checkWordsWithNumbers.setSelected(!sel);

		sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNORESENTENCECAPITALIZATION, false);
		checkCapitalization.setSelected(!sel);
		

		String[] proxySettings = ProxySettings.getHttpProxy();
		String[] userInfo = ProxySettings.getUserInfo();
		
		// The proxy counts as off when there is no setting or its host is empty; in that case the
		// fields keep whatever text they held.
		if(proxySettings == null || proxySettings[0].length() == 0) {
			useProxySettings.setSelected(false);
		} else {
			useProxySettings.setSelected(true);
			proxyField.setText(proxySettings[0]);
			portField.setText(proxySettings[1]);
		}
		if(userInfo == null) {
			useUserSettings.setSelected(false);
		} else {
			useUserSettings.setSelected(true);
			nameField.setText(userInfo[0]);
			passwordField.setText(userInfo[1]);
		}
		// Syncs enabled states and label colours with the checkboxes just set.
		actionListener.actionPerformed(null);
		
		

		if(showMyDocuments != null) {
			showMyDocuments.setSelected(
				PreferenceManager.roaming.getBoolean("imageblender.library.mydocuments", true)
			);
		}
		if(showMyPictures != null) {
			showMyPictures.setSelected(
				PreferenceManager.roaming.getBoolean("imageblender.library.mypictures", true)
			);
		}
		
		showClipArt.setSelected(
			PreferenceManager.roaming.getBoolean("imageblender.library.clipart", true)
		);
		showPhotos.setSelected(
			PreferenceManager.roaming.getBoolean("imageblender.library.photos", true)
		);

		
		// Delete starts disabled because the list is rebuilt below and nothing is selected yet.
		deleteLibraryButton.setEnabled(false);

		DefaultListModel model = (DefaultListModel) libraryList.getModel();
		// Both the list and the table are emptied first, so repeated loads do not duplicate
		// entries. A key such as "imageblender.library.directories.Scans" becomes "Scans", and the
		// list follows the Properties enumeration order rather than sorted order.
		model.removeAllElements();
		libraryTable.clear();
		Properties props = PreferenceManager.roaming.getFamily(libKey);
		Enumeration e = props.keys();
		while(e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = props.getProperty(key);
			key = key.substring(libKey.length()+1);
			libraryTable.put(key, value);
			model.addElement(key);
		}
		
		// The default of 1 selects "Open as new image"; any other stored number selects "Add to
		// current image".
		int d = PreferenceManager.roaming.getInt("drop.key", 1);
		if(d == 1) dropComboBox.setSelectedItem(dropNew);
		else dropComboBox.setSelectedItem(dropAdd);

		final String sv = PreferenceManager.roaming.getString("share.application", null);
		
		// Only the exact stored value "share.application.share" selects Share; a missing or any
		// other value selects WebBlender.
		final boolean b = (sv != null) && (sv.equals("share.application.share"));
		if(b) shareComboBox.setSelectedItem(shareShare);
		else shareComboBox.setSelectedItem(shareWebBlender);
		
		final String name = PreferenceManager.roaming.getString("font.default", "Arial");
		boolean hit = false;
		// Case-insensitive exact match, defaulting to "Arial". Setting a to the item count ends
		// the loop at the first hit. If neither this pass nor the prefix pass below matches, the
		// combo keeps its current selection.
		for(int a = 0; a < fontComboBox.getItemCount(); a++) {
			String s = fontComboBox.getItemAt(a).toString();
			if(s.equalsIgnoreCase(name)) {
				hit = true;
				fontComboBox.setSelectedIndex(a);
				a = fontComboBox.getItemCount();
			}
		}
		
		// no exact match: fall back to the first font whose name starts with the default
		if(!hit) {
		for(int a = 0; a < fontComboBox.getItemCount(); a++) {
			String s = fontComboBox.getItemAt(a).toString();
			if(s.startsWith(name)) {
				hit = true;
				fontComboBox.setSelectedIndex(a);
				a = fontComboBox.getItemCount();
			}

		}
			
		}
		// The default text size is 24 points when nothing is stored.
		fontSizeSlider.setFloatValue(
			PreferenceManager.roaming.getFloat("fontsize.default", 24)
		);
		// The default of 2 selects Brush and 1 selects Precise; any other number, including the -1
		// that save() can write, selects Standard.
		int c = PreferenceManager.roaming.getInt("cursors.key", 2);
		if(c == 2) brushCursorComboBox.setSelectedItem(brushCursorBrush);
		else if(c == 1) brushCursorComboBox.setSelectedItem(brushCursorPrecise);
		else brushCursorComboBox.setSelectedItem(brushCursorStandard);
	}
	
	/**
	 * Writes every control back to the stores and returns true in all cases.
	 */
	public boolean save() {
		
		
		try {
			undoLimitPanel.save();
		} catch(Exception e) {};
		
		// Stores the baseline plus 4 points when checked and the baseline itself otherwise, so
		// load() can recover the box state by comparing against defaultFontSize.
		if(largeDialogFont.isSelected()) {
			PreferenceManager.roaming.setFloat("dialog.font.size", defaultFontSize + 4);
		} else {
			PreferenceManager.roaming.setFloat("dialog.font.size", defaultFontSize);
		}
		
		// The slider's int value is stored as a float, which load() rounds back.
		final float f = controlSize.getValue();
		PreferenceManager.roaming.setFloat("controlSize", f);
		
		PreferenceManager.roaming.setBoolean("imageblender.clearImageAfterMakingCoolWord", coolWordsOption.isSelected());
		
		PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNOREUPPERCASE, !checkUpperCase.isSelected());
		PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNOREINTERNETADDRESSES, !checkInternetAddress.isSelected());
		PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNOREDIGITWORDS, !checkWordsWithNumbers.isSelected());
		PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNORESENTENCECAPITALIZATION, !checkCapitalization.isSelected());
		
		// The shape and paint controls are refreshed after the new handle size is written. Only
		// the selected editor's paint controls, looked up by the key "visual paint controls", are
		// updated, and none are when there is no editor or no such entry.
		VisualShapeControls.updateControlSize();
		DocumentEditor docEditor = frame.getDocumentManager().getSelectedDocumentEditor();
		if(docEditor != null) {		
			final VisualPaintControls vpc = (VisualPaintControls) docEditor.get(
				"visual paint controls",
				null
			);
			if(vpc != null) vpc.updateSize();
		}
		
		if(useProxySettings.isSelected()) {
			// A blank port, or one that fails to parse, is passed as -1: "8080" gives 8080, but
			// "80a" gives -1.
			int i = -1;
			try {
				if(portField.getText().length() > 0) i = Integer.parseInt(portField.getText());
			} catch(Exception e) {}
			ProxySettings.setHttpProxy(proxyField.getText(), i);
			if(useUserSettings.isSelected()) {
				// The password's character array is turned into a String before it is handed to
				// ProxySettings.
				ProxySettings.setUserInfo(nameField.getText(), new String(passwordField.getPassword()));
			} else {
				ProxySettings.setUserInfo(null, null);
			}
		} else {
			// Turning the proxy off also clears the user name and password.
			ProxySettings.setHttpProxy(null, -1);
			ProxySettings.setUserInfo(null, null);
		}
		
		// Only the nonroaming store (the proxy) is saved explicitly here. All other writes in this
		// method go to the roaming store.
		PreferenceManager.nonroaming.save();
		
		if(showMyDocuments != null) {
			PreferenceManager.roaming.setBoolean(
				"imageblender.library.mydocuments",
				showMyDocuments.isSelected()
			);
		}
		if(showMyPictures != null) {
			PreferenceManager.roaming.setBoolean(
				"imageblender.library.mypictures",
				showMyPictures.isSelected()
			);
		}
		PreferenceManager.roaming.setBoolean(
			"imageblender.library.clipart",
			showClipArt.isSelected()
		);
		PreferenceManager.roaming.setBoolean(
			"imageblender.library.photos",
			showPhotos.isSelected()
		);

		// The whole family is deleted before it is rewritten from the table, so libraries removed
		// in the dialog do not linger. "Scans" is written as
		// "imageblender.library.directories.Scans".
		PreferenceManager.roaming.deleteFamily(libKey);
		Enumeration e = libraryTable.keys();
		while(e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = (String) libraryTable.get(key);
			PreferenceManager.roaming.setString(libKey + "." + key, value);
		}
		
		// Writes the inverse of load()'s mapping: "Open as new image" is stored as 1, and anything
		// else as 0.
		if(dropComboBox.getSelectedItem().equals(dropNew)) {
			PreferenceManager.roaming.setInt("drop.key",1);
		} else {
			PreferenceManager.roaming.setInt("drop.key",0);
		}
		
		if(shareComboBox.getSelectedItem().equals(shareWebBlender)) {
			PreferenceManager.roaming.setString("share.application", "share.application.webblender");
		} else {
			PreferenceManager.roaming.setString("share.application", "share.application.share");
		}
		PreferenceManager.roaming.getString("share.application", null);
		
		// The font name is stored from the item's toString(), the same text load() matches
		// against.
		final String font = fontComboBox.getSelectedItem().toString();
		PreferenceManager.roaming.setString("font.default", font);
		PreferenceManager.roaming.setFloat("fontsize.default", fontSizeSlider.getFloatValue());
		
		Object csel = brushCursorComboBox.getSelectedItem();
		// Stays -1 if the selection matches none of the three strings, which load() reads back as
		// Standard.
		int c = -1;
		if(csel.equals(brushCursorBrush)) c = 2;
		else if(csel.equals(brushCursorPrecise))  c = 1;
		else if(csel.equals(brushCursorStandard)) c = 0;
		PreferenceManager.roaming.setInt("cursors.key", c);
		
		return true;
	}
}
