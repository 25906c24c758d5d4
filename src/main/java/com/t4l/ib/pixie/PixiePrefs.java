/*
 * Builds a four-tab preferences panel (General, Proxy, Text, Library) whose controls mirror values
 * kept in PreferenceManager's roaming store and, for the proxy, in ProxySettings. The constructor
 * builds every tab first, because the builders fill combo boxes, create listeners and assign
 * actionListener and undoLimitPanel, which load() then relies on. load() copies stored values into
 * the controls, and save() writes them back, turning combo selections into integer or string codes
 * and pushing some changes to the selected document editor's controls. The library tab keeps
 * libraryTable and the list model in step, both keyed by folder name.
 */
package com.t4l.ib.pixie;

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
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTransformControls;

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

import javax.swing.ButtonGroup;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PixiePrefs extends SaveablePanel
{
	/**
	 * Owning window: parent for the warning and folder dialogs, and the route to the selected
	 * document editor in save().
	 */
	private final PixieFrame frame;

	public String getRevertText()
	{
		return null;
	}

	// general prefs
	boolean resetPrefsClicked = false;
	JButton resetPrefs = new JButton(	"Reset To Program Defaults" );
	JCheckBox largeDialogFont = new JCheckBox( "Larger Dialog Font Size" );
	/**
	 * Range 0 to 100; load() rounds the stored float and clamps it into this range before setting
	 * it.
	 */
	JSlider controlSize = new BetterSlider( 0, 100 );
	JLabel spellingLabel = new JLabel( "Spell Check" );
	JCheckBox checkUpperCase = new JCheckBox( "Check Uppercase Words" );
	JCheckBox checkInternetAddress = new JCheckBox( "Check Words That Look Like Internet Addresses" );
	JCheckBox checkWordsWithNumbers = new JCheckBox( "Check Words with Numbers" );
	JCheckBox checkCapitalization = new JCheckBox( "Check Capitalization" );
	JLabel showLibraryLabel = new JLabel( "Show Libraries:" );
	/**
	 * Created by libraryPanel() only when the matching folder exists, so it stays null otherwise
	 * and load() and save() skip it.
	 */
	JCheckBox showMyDocuments;
	JCheckBox showMyPictures;
	JCheckBox showClipArt;
	JLabel addLibraryLabel = new JLabel( "Added Libraries:" );
	JButton addLibraryButton = new JButton( "Add..." );
	JButton deleteLibraryButton = new JButton( "Delete" );
	JList libraryList = new JList( new DefaultListModel() );
	/**
	 * Keyed by folder name, not path. Adding two folders with the same name overwrites the table
	 * entry with the later path, while the list model gets a second entry; deleting one removes
	 * the key and the first matching list element.
	 */
	Hashtable libraryTable = new Hashtable();	// maps library name to path
	JCheckBox showScalingControls = new JCheckBox( "Show Scaling Handles" );
	JLabel importScaling = new JLabel( "Default Sticker Size:");
	JComboBox importScalingComboBox = new JComboBox();
	/**
	 * These four strings are the combo items, and save() compares the selection against them to
	 * store codes 0 (none), 1 (large), 2 (medium) and 3 (small).
	 */
	String scaleNone = "Do not scale";
	String scaleLarge = "Large";
	String scaleMedium = "Medium";
	String scaleSmall = "Small";
	
	JLabel dropLabel = new JLabel( "When dropping files:");
	JComboBox dropComboBox = new JComboBox();
	/**
	 * Stored as "drop.key": dropAdd as 0, dropNew as 1.
	 */
	String dropAdd = "Add to current image";
	String dropNew = "Open as new image";
	JCheckBox soundPlayOnOpen = new JCheckBox("Play sound when opening files.");
	
	JLabel shareLaunchingLabel = new JLabel( "Share feature uses:" );
	JComboBox shareComboBox = new JComboBox();
	/**
	 * Stored as "share.application": "share.application.webblender" or "share.application.share".
	 */
	String shareWebBlender = "WebBlender";
	String shareShare = "Share";

	JLabel fontDefaultLabel = new JLabel( "Default Text Options" );
	JLabel fontLabel = new JLabel( "Font:" );
	JLabel fontSizeLabel = new JLabel( "Size:" );
	JComboBox fontComboBox = new JComboBox();
	/**
	 * Font size range runs from 8 to 150 points.
	 */
	LabeledSlider fontSizeSlider = new LabeledSlider( 8f, 150f, false );
	ToolbarButton leftAlignButton, rightAlignButton, centerAlignButton;
	Toolbar toolbar;
	/**
	 * Makes the three alignment buttons mutually exclusive; save() reads whichever one is
	 * selected.
	 */
	ButtonGroup bg = new ButtonGroup();

	JLabel alignmentLabel = new JLabel( "Alignment:" );

	JCheckBox coolWordsOption = new JCheckBox( "Erase main image after applying Cool Words" );
	
	JLabel brushCursorLabel = new JLabel( "Painting Cursors:" );
	JComboBox brushCursorComboBox = new JComboBox();
	/**
	 * Stored as "cursors.key": Standard 0, Precise 1, Brush 2.
	 */
	String brushCursorStandard = "Standard";
	String brushCursorPrecise = "Precise";
	String brushCursorBrush = "Brush";

	/**
	 * Look-and-feel panel font size, read once when the panel is built. save() writes it plus 4
	 * when largeDialogFont is checked, and load() checks the box when the stored size is larger:
	 * with a default of 12, save stores 16, and 16 > 12 checks the box again.
	 */
	private final float defaultFontSize =
		UIManager.getFont( "Panel.font" ).getSize2D();
		
	/**
	 * Assigned in generalPanel(); load() and save() call it inside catch-all blocks, so a failure
	 * there does not stop the other settings.
	 */
	Preference undoLimitPanel;

	/**
	 * Construct Pixie Prefs component.
	 */
	public PixiePrefs( PixieFrame frame )
	{
		this.frame = frame;
		// One cell holding the tab pane, with weights of 1 and BOTH fill so the tabs grow with the
		// panel.
		setLayout( new GridBagLayout() );

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets( 3, 3, 3, 3 );
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		JTabbedPane tabs = new JTabbedPane();
		tabs.add( "General", generalPanel() );
		tabs.add( "Proxy", proxyPanel() );
		tabs.add( "Text", textOptionsPanel() );
		tabs.add( "Library", libraryPanel() );
		add( tabs, c );
		MiscAWT.tintTabs( tabs );

		// Must run after the tabs are built: it calls actionListener from proxyPanel(),
		// undoLimitPanel from generalPanel(), selects combo items added by the builders and checks
		// the library checkboxes.
		load();
		// Dialog font size lives in the roaming store, where the dialogs read it. When that store is
		// read-only, the checkbox cannot be saved, so it is disabled.
		largeDialogFont.setEnabled( PreferenceManager.roaming.canWrite() );
	}

	/**
	 * Always reports changes, whatever the user did in the controls.
	 */
	public boolean isDirty()
	{
		return true;
	}

	/**
	 * Called once from the constructor; each call appends the combo items again, so calling it a
	 * second time would duplicate them.
	 */
	public JPanel generalPanel()
	{
		// populate combo boxes
		dropComboBox.addItem( dropAdd );
		dropComboBox.addItem( dropNew );
		
		shareComboBox.addItem( shareWebBlender );
		shareComboBox.addItem( shareShare );
		
		brushCursorComboBox.addItem( brushCursorStandard );
		brushCursorComboBox.addItem( brushCursorPrecise );
		brushCursorComboBox.addItem( brushCursorBrush );

		JPanel p = new JPanel( new GridBagLayout() );
		Insets normalInset = new Insets( 3, 3, 3, 3 );
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = normalInset;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = 2;
		// gridwidth 2 makes these rows span both the label column and the control column.
		p.add( new JLabel( "Handle Size:" ), c );
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		p.add( controlSize, c );
		c.gridy++;
		c.fill = GridBagConstraints.NONE;
		// scalingPanel() also fills importScalingComboBox, which load() selects from.
		p.add( scalingPanel(), c );

		c.gridy++;
		p.add( largeDialogFont, c );

		c.gridwidth = 2;
		c.gridx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy++;
		// Separators get 12-pixel vertical insets; the next checkbox and dropLabel keep these
		// wider insets, since they are only reset to 3 before dropComboBox.
		c.insets = new Insets( 12, 6, 12, 6 );
		p.add( new JSeparator( SwingConstants.HORIZONTAL ), c );
		
		c.gridy++;
		c.gridwidth=2;
		p.add (soundPlayOnOpen, c);
		c.gridy++;
		c.gridwidth=1;
		p.add(dropLabel, c);
		c.gridx++;
		c.insets = new Insets( 3, 3, 3, 3 );
		p.add(dropComboBox, c);
		
		try
		{
			// The share row is shown only when a share application path is found; a null result or
			// any exception leaves the row out, yet shareComboBox is still loaded and saved.
			if( PixieFrame.getShareApplicationPath( true ) != null )
			{
		    	c.gridy++;
		    	c.gridx = 0;
		    	p.add(shareLaunchingLabel, c);
		    	c.gridx++;
				c.insets = new Insets( 3, 3, 3, 3 );
		    	p.add(shareComboBox, c);
		    }
		}
		catch( Exception e ) {}
		
		c.gridwidth = 2;
		c.gridx = 0;
		JSeparator s = new JSeparator( SwingConstants.HORIZONTAL );
		c.gridy++;
		c.insets = new Insets( 12, 6, 12, 6 );
		p.add (s, c);
		c.gridy++;
		c.gridwidth=1;
		p.add(brushCursorLabel, c);
		c.gridx++;
		c.insets = new Insets( 3, 3, 3, 3 );
		p.add(brushCursorComboBox, c);
		c.gridwidth = 2;
		c.gridx = 0;
		c.gridy++;
		c.insets = new Insets( 3, 3, 3, 3 );
		p.add( coolWordsOption, c );

		JSeparator s3 = new JSeparator( SwingConstants.HORIZONTAL );
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 12, 6, 12, 6 );
		p.add (s3, c);

		c.gridy++;
		c.insets = new Insets( 3, 3, 3, 3 );
		// Holds its own controls for the undo limit; this panel only places it and forwards load
		// and save.
		undoLimitPanel = ActionManager.createUndoLimitPanel();
		p.add( undoLimitPanel.getPanel(), c );

		c.fill = GridBagConstraints.NONE;
		c.gridy++;
		c.insets = new Insets( 3, 3, 3, 3 );
		p.add( resetPrefs, c );
		c.gridy++;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		// Empty filler with weights of 1 takes all spare space, keeping the rows packed at the top
		// left.
		p.add( new JPanel(), c );

		// Reset clears the roaming store and then writes two values back. After reset, load()
		// shows "Standard" painting cursors, because it finds "cursors.key" set to 0 and so does
		// not fall back to its default of 2 (Brush). The dialog font size goes with the roaming
		// store.
		resetPrefs.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				boolean b = MessageDialog.showWarningDialog( frame, "This action is not undoable.  Clicking \"Cancel\" in the preferences " +
					"dialog will not restore your original preferences.  Would you like to continue?", true );
				// Runs only when the warning dialog returns true; otherwise nothing in the store
				// changes.
				if( b )
				{
					PreferenceManager.roaming.clear();
					PreferenceManager.roaming.setString( "dialog.font.size", null );
					PreferenceManager.roaming.setInt("cursors.key", 0);
					load();
				}
			}
		});

		return p;
	}

	/**
	 * Holds the scaling-handle checkbox and the default sticker size combo; called from
	 * generalPanel(), and adds the four scale items on each call.
	 */
	public JPanel scalingPanel()
	{
		importScalingComboBox.addItem( scaleNone );
		importScalingComboBox.addItem( scaleLarge );
		importScalingComboBox.addItem( scaleMedium );
		importScalingComboBox.addItem( scaleSmall );
		
		JPanel p = new JPanel( new GridBagLayout() );
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets( 3, 3, 3, 3 );
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = 2;
		p.add( showScalingControls, c );
		
		c.gridy++;
		c.gridwidth=1;
		p.add( importScaling, c );
		c.gridx++;
		c.insets = new Insets( 3, 3, 3, 3 );
		p.add(importScalingComboBox, c);
		return p;
	}

	// Proxy settings
	JCheckBox useProxySettings = new JCheckBox( "Use Proxy Server" );
	JLabel proxyLabel = new JLabel( "Proxy Server: " );
	JLabel portLabel = new JLabel( "Port Number: " );
	JTextField proxyField = new JTextField( 15 );
	JTextField portField = new JTextField( 5 );
	JCheckBox useUserSettings = new JCheckBox( "Use User Settings" );
	JLabel nameLabel = new JLabel( "User ID: " );
	JLabel passwordLabel = new JLabel( "Password: " );
	JTextField nameField = new JTextField( 15 );
	JPasswordField passwordField = new JPasswordField( 15 );
	JLabel extraLabel = new JLabel( "(Leave port number blank to use the default value.)" );
	/**
	 * One listener shared by both proxy checkboxes; load() also calls it with a null event to
	 * bring enabled states and label colors in line with loaded values.
	 */
	ActionListener actionListener;

	public JPanel proxyPanel()
	{
		JPanel p = new JPanel( new GridBagLayout() );
		GridBagConstraints c = new GridBagConstraints();
		Insets indent = new Insets( 3, 16, 3, 3 );
		Insets norm = new Insets( 3, 3, 3, 3 );

		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1;
		c.weighty = 0;
		c.insets = norm;
		c.gridwidth = 2;
		p.add( useProxySettings, c );
		c.gridy++;
		c.insets = indent;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		p.add( proxyLabel, c );
		c.gridy++;
		p.add( portLabel, c );
		// Steps back a row so the text fields line up beside their labels in column 1.
		c.gridy--;
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.insets = norm;
		p.add( proxyField, c );
		c.gridy++;
		p.add( portField, c );
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 2;
		c.insets = indent;
		p.add( extraLabel, c );
		c.gridy++;
		c.gridwidth = 2;
		c.insets = norm;
		p.add( useUserSettings, c );
		c.gridy++;
		c.insets = indent;
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		p.add( nameLabel, c );
		c.gridy++;
		p.add( passwordLabel, c );
		c.gridy--;
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.insets = norm;
		p.add( nameField, c );
		c.gridy++;
		p.add( passwordField, c );

		c.weighty = 1;
		c.gridy++;
		// The password field takes the name field's font so both rows look alike.
		passwordField.setFont( nameField.getFont() );
		p.add( new JPanel(), c );

		actionListener = new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				// Host, port and the user-settings checkbox are enabled exactly when "Use Proxy
				// Server" is selected.
				proxyField.setEnabled( useProxySettings.isSelected() );
				portField.setEnabled( useProxySettings.isSelected() );
				useUserSettings.setEnabled( useProxySettings.isSelected() );
				// These depend on useUserSettings being enabled, which was just set from the proxy
				// checkbox, not on it being selected. With the proxy on and user settings off, the
				// name and password fields are enabled while their labels turn gray.
				nameField.setEnabled( useProxySettings.isSelected() && useUserSettings.isEnabled() );
				passwordField.setEnabled( useProxySettings.isSelected() && useUserSettings.isEnabled() );
				// Label color follows both selection and enabled state: black only when the
				// user-settings box is selected and enabled.
				if( useUserSettings.isSelected() && useUserSettings.isEnabled() )
				{
					nameLabel.setForeground( Color.black );
					passwordLabel.setForeground( Color.black );
				}
				else
				{
					nameLabel.setForeground( Color.gray );
					passwordLabel.setForeground( Color.gray );
				}
				if( useProxySettings.isSelected() )
				{
					proxyLabel.setForeground( Color.black );
					portLabel.setForeground( Color.black );
					extraLabel.setForeground( Color.black );
				}
				else
				{
					proxyLabel.setForeground( Color.gray );
					portLabel.setForeground( Color.gray );
					extraLabel.setForeground( Color.gray );
				}
			}
		};
		useProxySettings.addActionListener( actionListener );
		useUserSettings.addActionListener( actionListener );
		return p;
	}


	/**
	 * Panel for the default text options and the spell check settings.
	 *
	 * @return the Text Options panel.
	 */ 
	public JPanel textOptionsPanel()
	{
		// Fills fontComboBox with the font list that load() later searches by name.
		FontUtilities.initFonts( fontComboBox, null, null );
		fontComboBox.setRenderer( new FontCellRenderer( fontComboBox ) );
		
		fontSizeSlider.setPrefix("");
		fontSizeSlider.setSuffix("pt");
		
		int inset = 1;
		// Each button gets a 1-pixel inset; the buttons join the button group below so one
		// alignment is selected at a time.
		leftAlignButton = new ToolbarButton( "prefs/general/resources/leftalign.png", null, "Left Align", inset, false, true );
		rightAlignButton = new ToolbarButton( "prefs/general/resources/rightalign.png", null, "Right Align", inset, false, true );
		centerAlignButton = new ToolbarButton( "prefs/general/resources/centeralign.png", null, "Center Align", inset, false, true );

		bg.add( leftAlignButton );
		bg.add( rightAlignButton );
		bg.add( centerAlignButton );

		toolbar = new Toolbar();
		// Toolbar order is left, center, right; this only affects display, since save() tests each
		// button by name.
		toolbar.add( leftAlignButton );
		toolbar.add( centerAlignButton );
		toolbar.add( rightAlignButton );

		JPanel p = new JPanel( new GridBagLayout() );
		Insets normalInset = new Insets( 3, 3, 3, 3 );
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = normalInset;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		
		// gridy is stepped before the first row, so row 0 stays empty.
		c.gridy++;
		c.gridwidth = 2;
		c.insets = normalInset;
		p.add( fontDefaultLabel, c );

		c.gridwidth = 1;
		c.gridy++;
		c.gridwidth = 1;
		// A 10-pixel left inset indents each option under its heading.
		c.insets = new Insets( 3, 10, 3, 3 );
		p.add( fontLabel, c );
		c.gridx++;
		c.insets = normalInset;
		p.add( fontComboBox, c );

		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		c.insets = new Insets( 3, 10, 3, 3 );
		p.add( fontSizeLabel, c );
		c.gridx++;
		c.insets = normalInset;
		p.add( fontSizeSlider, c );

		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		c.insets = new Insets( 3, 10, 3, 3 );
		p.add( alignmentLabel, c );
		c.gridx++;
		c.insets = normalInset;
		p.add( toolbar, c );

		JSeparator s = new JSeparator( SwingConstants.HORIZONTAL );
		c.gridwidth = 2;
		c.gridx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy++;
		c.insets = new Insets( 12, 6, 12, 6 );
		p.add( s, c );
		c.gridy++;
		c.insets = normalInset;
		c.fill = GridBagConstraints.NONE;
		// Spelling options below the separator are saved inverted, as "ignore" flags.
		p.add( spellingLabel, c );
		c.gridy++;
		c.insets = new Insets( 3, 10, 3, 3 );
		p.add( checkUpperCase, c );
		c.gridy++;
		p.add( checkInternetAddress, c );
		c.gridy++;
		p.add( checkWordsWithNumbers, c );
		c.gridy++;
		p.add( checkCapitalization, c );
		c.gridy++;
		// Filler with weights of 1 pushes the rows to the top left.
		c.weighty = 1;
		c.weightx = 1;
		p.add( new JPanel(), c );
		return p;
	}

	/**
	 * Library settings
	 */  
	public JPanel libraryPanel()
	{
		// The "My Documents" and "My Pictures" checkboxes are labeled with the folder's own name
		// and exist only when the folder does.
		File f = new File( MiscIO.mydocuments );
		if( f != null && f.exists() )
			showMyDocuments = new JCheckBox( f.getName() );
		f = new File( MiscIO.mypictures );
		if( f != null && f.exists() )
			showMyPictures = new JCheckBox( f.getName() );
		showClipArt = new JCheckBox( "Clip Art" );
		libraryList.setValueIsAdjusting( true );
		// Single selection, so the delete button always acts on one entry.
		libraryList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		addLibraryButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				File file = MiscIO.openFolderDialog(
					null, frame, null );
				// A cancelled folder dialog returns null, and the handler ends by throwing
				// UserCancelledException, so nothing is added.
				if( file == null )
					throw new UserCancelledException();
				libraryTable.put( file.getName(), file.getAbsolutePath() );
				DefaultListModel model = (DefaultListModel)libraryList.
					getModel();
				model.addElement( file.getName() );
			}
		});
		deleteLibraryButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				// The button is enabled only while a row is selected (see the selection listener
				// and load()), so the value is a library name present in the model.
				Object obj = libraryList.getSelectedValue();
				String k = (String)obj;
				libraryTable.remove( k );
				DefaultListModel model = (DefaultListModel)libraryList.
					getModel();
				model.removeElement( obj );
			}
		});
		libraryList.addListSelectionListener( new ListSelectionListener()
		{
			public void valueChanged( ListSelectionEvent e )
			{
				deleteLibraryButton.setEnabled(
					libraryList.getSelectedIndex() > -1 );
			}
		});
		JScrollPane scrollingList = new JScrollPane( libraryList );
		scrollingList.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
		scrollingList.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED );
		JPanel p = new JPanel( new GridBagLayout() );
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets( 3, 3, 3, 3 );
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 2;
		p.add( showLibraryLabel, c );
		c.gridwidth = 1;
		c.gridy++;
		c.insets = new Insets( 3, 6, 3, 6 );
		// My Documents and My Pictures share one row; My Pictures moves into column 1 only when My
		// Documents is present.
		if( showMyDocuments != null )
		{
			p.add( showMyDocuments, c );
			c.gridx++;
		}
		if( showMyPictures != null )
			p.add( showMyPictures, c );
		c.gridy++;
		c.gridx = 0;
		p.add( showClipArt, c );
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 2;
		c.insets = new Insets( 3, 3, 3, 3 );
		p.add( addLibraryLabel, c );
		c.insets = new Insets( 3, 6, 3, 6 );
		c.gridy++;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		p.add( scrollingList, c );
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets( 3, 3, 3, 3 );
		c.gridy++;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		// GridLayout with one row gives Delete and Add equal widths side by side.
		JPanel cpanel = new JPanel( new GridLayout( 1, 0 ) );
		cpanel.add( deleteLibraryButton );
		cpanel.add( addLibraryButton );
		p.add( cpanel, c );
		return p;
	}

	/**
	 * Copies stored values into every control, using the defaults given at each read; also reruns
	 * after a reset to show the cleared values.
	 */
	public void load()
	{
		largeDialogFont.setSelected(
			PreferenceManager.roaming.getFloat( "dialog.font.size",
			defaultFontSize ) > defaultFontSize );

		// Adding 0.5 before the cast rounds positive values: 12.6 becomes 13.1 and then 13. The
		// clamp keeps the result in the slider range, so a stored 250 shows as 100.
		int i = (int)( PreferenceManager.roaming.getFloat( "controlSize", 10 ) +
			0.5f );
		controlSize.setValue( Math.max( controlSize.getMinimum(),
			Math.min( controlSize.getMaximum(), i ) ) );
		coolWordsOption.setSelected( PreferenceManager.roaming.getBoolean( "pixie.clearMainImageAfterMakingCoolWord", true ) );

		try
      	{
			undoLimitPanel.load();
      	}
      	catch( Exception e ) {}

		boolean sel = true;

		// The store keeps "ignore" flags, so each checkbox shows the opposite: ignore-uppercase
		// defaults to true, which leaves "Check Uppercase Words" unchecked.
		sel = PreferenceManager.roaming.getBoolean( SpellCheck.SPELL_IGNOREUPPERCASE, true );
		checkUpperCase.setSelected( !sel );

		sel = PreferenceManager.roaming.getBoolean( SpellCheck.SPELL_IGNOREINTERNETADDRESSES, true );
		checkInternetAddress.setSelected( !sel );

		sel = PreferenceManager.roaming.getBoolean( SpellCheck.SPELL_IGNOREDIGITWORDS, false );
		checkWordsWithNumbers.setSelected( !sel );

		sel = PreferenceManager.roaming.getBoolean( SpellCheck.SPELL_IGNORESENTENCECAPITALIZATION, false );
		checkCapitalization.setSelected( !sel );

		String[] proxySettings = ProxySettings.getHttpProxy();
		String[] userInfo = ProxySettings.getUserInfo();
		// A null result or empty host leaves proxying off; the text fields keep whatever they
		// already held.
		if( proxySettings == null || proxySettings[ 0 ].length() == 0 )
		{
			useProxySettings.setSelected( false );
		}
		else
		{
			useProxySettings.setSelected( true );
			proxyField.setText( proxySettings[ 0 ] );
			portField.setText( proxySettings[ 1 ] );
		}
		if( userInfo == null )
			useUserSettings.setSelected( false );
		else
		{
			useUserSettings.setSelected( true );
			nameField.setText( userInfo[ 0 ] );
			passwordField.setText( userInfo[ 1 ] );
		}
		// Syncs enabled states and label colors after both checkboxes are set.
		actionListener.actionPerformed( null );

		if( showMyDocuments != null )
		{
			showMyDocuments.setSelected( PreferenceManager.roaming.
				getBoolean( LibraryPanel.KEY_MYDOCUMENTS, false ) );
		}
		if( showMyPictures != null )
		{
			showMyPictures.setSelected( PreferenceManager.roaming.
				getBoolean( LibraryPanel.KEY_MYPICTURES, false ) );
		}
		showClipArt.setSelected( PreferenceManager.roaming.
			getBoolean( LibraryPanel.KEY_CLIPART, true ) );
		deleteLibraryButton.setEnabled( false );
		DefaultListModel model = (DefaultListModel)libraryList.getModel();
		// Both model and table are emptied before rebuilding, so reloading after a reset does not
		// duplicate entries.
		model.removeAllElements();
		libraryTable.clear();
		Properties props = PreferenceManager.roaming.getFamily( LibraryPanel.
			KEY_DIRECTORIES );
		Enumeration e = props.keys();
		while( e.hasMoreElements() )
		{
			String key = (String)e.nextElement();
			String value = props.getProperty( key );
			// Strips the family prefix and its dot, so a key of KEY_DIRECTORIES plus ".Photos"
			// yields "Photos"; save() writes keys in the same form.
			key = key.substring( LibraryPanel.KEY_DIRECTORIES.length() + 1 );
			libraryTable.put( key, value );
			model.addElement( key );
		}
		
		showScalingControls.setSelected(
			PreferenceManager.roaming.getBoolean(
			"show.transform.controls", true ) );

		// Codes 0 to 3 pick an item; any other value leaves the combo's current selection.
		int scaleType = PreferenceManager.roaming.getInt( "image.scaling.saved", 1 );
		if( scaleType == 0 )
			importScalingComboBox.setSelectedItem( scaleNone );
		else if( scaleType == 1 )
			importScalingComboBox.setSelectedItem( scaleLarge );
		else if( scaleType == 2 )
			importScalingComboBox.setSelectedItem( scaleMedium );
		else if( scaleType == 3 )
			importScalingComboBox.setSelectedItem( scaleSmall );
	
		// Only 1 (also the default) selects dropNew; every other value selects dropAdd.
		int d = PreferenceManager.roaming.getInt( "drop.key", 1 );
		if( d == 1 )
			dropComboBox.setSelectedItem( dropNew );
		else
			dropComboBox.setSelectedItem( dropAdd );
			
		soundPlayOnOpen.setSelected(
            	PreferenceManager.roaming.getBoolean(
            	"image.soundplay", true ) );
		
		// Only the exact value "share.application.share" selects Share; a missing or different
		// value selects WebBlender.
		String sv = PreferenceManager.roaming.getString( "share.application", null );
		boolean b = sv != null && sv.equals( "share.application.share" );
		if( b )
			shareComboBox.setSelectedItem( shareShare );
		else
			shareComboBox.setSelectedItem( shareWebBlender );

		// exact (case-insensitive) font name match first, then a prefix match
		String name = PreferenceManager.roaming.getString(
			"font.default", "Comic Sans" );
		// Each loop ends early by pushing its index past the item count. The second pass runs only
		// without an exact match and is case-sensitive: a stored "Comic Sans" with no exact item
		// selects the first item starting with it, such as "Comic Sans MS". With no match the
		// selection is left as is.
		boolean hit = false;
		for( int a = 0; a < fontComboBox.getItemCount(); a++ )
		{
			String s = fontComboBox.getItemAt( a ).toString();
			if( s.equalsIgnoreCase( name ) )
			{
				hit = true;
				fontComboBox.setSelectedIndex( a );
				a = fontComboBox.getItemCount();
			}
		}
		if( !hit )
		{
			for( int a = 0; a < fontComboBox.getItemCount(); a++ )
			{
				String s = fontComboBox.getItemAt( a ).toString();
				if( s.startsWith( name ) )
				{
					hit = true;
					fontComboBox.setSelectedIndex( a );
					a = fontComboBox.getItemCount();
				}
			}
		}

		fontSizeSlider.setFloatValue(
			PreferenceManager.roaming.getFloat( "textbox.fontsize.default", 24 ) );
		
		// Codes: 0 left, 1 center, 2 right; other values change no button.
		int alignment = PreferenceManager.roaming.getInt( "textbox.alingment.default", 0 );
		if( alignment == 0 )
			leftAlignButton.setSelected( true );
		else if( alignment == 2 )
			rightAlignButton.setSelected( true );
		else if( alignment == 1 )	
			centerAlignButton.setSelected( true );
	
		// Default 2 selects Brush, 1 selects Precise, and any other value selects Standard.
		int c = PreferenceManager.roaming.getInt( "cursors.key", 2 );
		if( c == 2 )
			brushCursorComboBox.setSelectedItem( brushCursorBrush );
		else if( c == 1 )
			brushCursorComboBox.setSelectedItem( brushCursorPrecise );
		else
			brushCursorComboBox.setSelectedItem( brushCursorStandard );
	
	}

	/**
	 * Writes every control back to its store and always returns true.
	 */
	public boolean save()
	{
		if( largeDialogFont.isSelected() )
		{
			// The enlarged size is the look-and-feel size plus 4 points; unchecked stores the
			// plain size, so load() sees it as not larger.
			PreferenceManager.roaming.setFloat( "dialog.font.size", defaultFontSize + 4 );
		}
		else
			PreferenceManager.roaming.setFloat( "dialog.font.size", defaultFontSize );

		try
      	{
			undoLimitPanel.save();
      	}
      	catch( Exception e ) {}
		
		// The slider's integer value is stored as a float; load() rounds it back.
		float f = controlSize.getValue();
		PreferenceManager.roaming.setFloat( "controlSize", f );

		PreferenceManager.roaming.setBoolean( "pixie.clearMainImageAfterMakingCoolWord", coolWordsOption.isSelected() );

		// Each checkbox is negated so the stored flags keep meaning "ignore".
		PreferenceManager.roaming.setBoolean( SpellCheck.SPELL_IGNOREUPPERCASE, !checkUpperCase.isSelected() );
		PreferenceManager.roaming.setBoolean( SpellCheck.SPELL_IGNOREINTERNETADDRESSES, !checkInternetAddress.isSelected() );
		PreferenceManager.roaming.setBoolean( SpellCheck.SPELL_IGNOREDIGITWORDS, !checkWordsWithNumbers.isSelected() );
		PreferenceManager.roaming.setBoolean( SpellCheck.SPELL_IGNORESENTENCECAPITALIZATION, !checkCapitalization.isSelected() );
		
		// Runs after "controlSize" is written, so the refresh sees the new handle size.
		VisualShapeControls.updateControlSize();
		
		// Only the selected document editor's paint controls are resized; it and its controls may
		// be null, in which case the step is skipped.
		DocumentEditor docEditor = frame.getDocumentManager().getSelectedDocumentEditor();
		if( docEditor != null )
		{
			VisualPaintControls vpc = (VisualPaintControls)docEditor.get(
				"visual paint controls", null );
			if( vpc != null )
				vpc.updateSize();
		}

		if( useProxySettings.isSelected() )
		{
			// The port stays -1 when the field is blank or does not parse, so "80a" is passed as
			// -1.
			int i = -1;
			try
			{
				if( portField.getText().length() > 0 )
					i = Integer.parseInt( portField.getText() );
			}
			catch( Exception e ) {}
			ProxySettings.setHttpProxy( proxyField.getText(), i );
			if( useUserSettings.isSelected() )
			{
				// The password's char array is turned into a String for ProxySettings.
				ProxySettings.setUserInfo( nameField.getText(), new String(
					passwordField.getPassword() ) );
			}
			else
				ProxySettings.setUserInfo( null, null );
		}
		else
		{
			ProxySettings.setHttpProxy( null, -1 );
			ProxySettings.setUserInfo( null, null );
		}
		// Proxy values go to the nonroaming store, which is saved here.
		PreferenceManager.nonroaming.save();
		if( showMyDocuments != null )
		{
			PreferenceManager.roaming.setBoolean( LibraryPanel.KEY_MYDOCUMENTS,
				showMyDocuments.isSelected() );
		}
		if( showMyPictures != null )
		{
			PreferenceManager.roaming.setBoolean( LibraryPanel.KEY_MYPICTURES,
				showMyPictures.isSelected() );
		}
		PreferenceManager.roaming.setBoolean( LibraryPanel.KEY_CLIPART,
			showClipArt.isSelected() );
		// The whole directories family is deleted before rewriting, so removed libraries do not
		// remain in the store.
		PreferenceManager.roaming.deleteFamily( LibraryPanel.KEY_DIRECTORIES );
		Enumeration keys = libraryTable.keys();
		while( keys.hasMoreElements() )
		{
			String key = (String)keys.nextElement();
			String value = (String)libraryTable.get( key );
			PreferenceManager.roaming.setString( LibraryPanel.
				KEY_DIRECTORIES + "." + key, value );
		}
	
		// Stored, then applied at once to the selected editor's transform controls when they
		// exist.
		boolean a = showScalingControls.isSelected();		
		PreferenceManager.roaming.setBoolean( "show.transform.controls", a );
			
		DocumentEditor de = frame.getDocumentManager().getSelectedDocumentEditor();
		if( de != null )
		{
			VisualTransformControls vpc = (VisualTransformControls)de.get(
				"visualTransformControls", null );
			if( vpc != null )
				vpc.setVisible( a );
		}

		// The checks are independent, and since the four strings differ, at most one writes a
		// code.
		String sc = (String)importScalingComboBox.getSelectedItem();
		if( sc.equals( scaleNone ) )
			PreferenceManager.roaming.setInt( "image.scaling.saved", 0 );
		if( sc.equals( scaleLarge ) )
			PreferenceManager.roaming.setInt( "image.scaling.saved", 1 );
		if( sc.equals( scaleMedium ))
			PreferenceManager.roaming.setInt( "image.scaling.saved", 2 );
		if( sc.equals( scaleSmall ) )
			PreferenceManager.roaming.setInt( "image.scaling.saved", 3 );
			
		if( dropComboBox.getSelectedItem().equals( dropNew ) )
			PreferenceManager.roaming.setInt( "drop.key", 1 );
		else
			PreferenceManager.roaming.setInt( "drop.key", 0 );

		PreferenceManager.roaming.setBoolean( "image.soundplay", soundPlayOnOpen.isSelected() );

		if( shareComboBox.getSelectedItem().equals( shareWebBlender ) )
			PreferenceManager.roaming.setString( "share.application", "share.application.webblender" );
		else
			PreferenceManager.roaming.setString( "share.application", "share.application.share" );
			
		String font = fontComboBox.getSelectedItem().toString();
		PreferenceManager.roaming.setString( "font.default", font );
			
		PreferenceManager.roaming.setFloat( "textbox.fontsize.default", fontSizeSlider.getFloatValue() );

		// Stays 0 (left) when no button is selected.
		int alignment = 0;
		if( leftAlignButton.isSelected() )
			alignment = 0;
		else if( rightAlignButton.isSelected() )
			alignment = 2;
		else if( centerAlignButton.isSelected() )
			alignment = 1;
		PreferenceManager.roaming.setInt( "textbox.alingment.default", alignment );

		Object csel = brushCursorComboBox.getSelectedItem();
		// Stays -1 only when the selection equals none of the three cursor strings.
		int c = -1;
		if( csel.equals( brushCursorBrush ) )
			c = 2;
		else if( csel.equals( brushCursorPrecise ) )
			c = 1;
		else if( csel.equals( brushCursorStandard ) )
			c = 0;
		PreferenceManager.roaming.setInt( "cursors.key", c );

		return true;
	}
}
