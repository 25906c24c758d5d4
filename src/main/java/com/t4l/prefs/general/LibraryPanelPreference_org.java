/*
 * Builds the library settings page, which has three parts: a check box for each media library key
 * the application frame reports, an optional online-resources box, and an editable list of extra
 * library folders. The constructor sorts the boxes by their shown text and lays them out in
 * columns. load fills the boxes and the folder list from the roaming preference store, and save
 * writes them back. The folder paths are kept both in libraryVector and in the list model; the
 * add, delete and load paths update the two together, but save reads only libraryVector. Folders
 * are stored as a family of keys under the directories prefix, and each key is built from the
 * folder path itself.
 */
package com.t4l.prefs.general;

import com.t4l.UserCancelledException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.MiscIO;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class LibraryPanelPreference_org extends Preference {

	static Strings strings = Preference.general_strings;
    /**
     * Maps a library key to the text shown on its check box. Built-in libraries use localized
     * strings or fixed names. The three user-folder keys use the folder's own name, or its
     * localized form when MiscIO has one. Any key not matched, including a user-folder key whose
     * folder doesn't exist, is returned unchanged.
     */
    public String getLocalizedName(String key) {
        
        
        if (key.equals(LibraryPanel.KEY_ANIMATIONS)) return strings.get("prefsAnimLabel");
        if (key.equals(LibraryPanel.KEY_BUTTONS)) return strings.get("prefsButtonLabel");
        if (key.equals(LibraryPanel.KEY_CLIPART)) return strings.get("prefsClipArtLabel");
        if (key.equals(LibraryPanel.KEY_PHOTOS)) return strings.get("prefsPhotosLabel");
        if (key.equals(LibraryPanel.KEY_SOUNDS)) return strings.get("prefsSoundsLabel");
        if (key.equals(LibraryPanel.KEY_TUTORIAL)) return strings.get("prefsTutorialLabel");
        
        if (key.equals(LibraryPanel.KEY_ITUNES)) 
            return "iTunes";
        
        if (key.equals(LibraryPanel.KEY_IPHOTO)) 
            return "iPhoto";
        
        if (key.equals(LibraryPanel.KEY_PICS4LEARNING)) 
            return "Pics4Learning";
        
        // If the folder is missing, this block falls through to the later tests and finally to
        // returning the key.
        if (key.equals(LibraryPanel.KEY_MYDOCUMENTS)) {
        
            File f = new File(MiscIO.mydocuments);
            if (f != null && f.exists()) {
                String name = f.getName();
                String l = MiscIO.getLocalizedName(name);
                if (l!=null) name = l;
                return name;
            }
        }
        if (key.equals(LibraryPanel.KEY_MYPICTURES)) {
            
            File f = new File(MiscIO.mypictures);
            if (f != null && f.exists()) {
                String name = f.getName();
                String l = MiscIO.getLocalizedName(name);
                if (l!=null) name = l;
                return name;
            }
        }
        if (key.equals(LibraryPanel.KEY_MYVIDEOS)) {
            
            File f = new File(MiscIO.myvideos);
            if (f != null && f.exists()) {
                String name = f.getName();
                String l = MiscIO.getLocalizedName(name);
                if (l!=null) name = l;
                return name;
            }
        }
		
        return key;                
    }
	
    /**
     * Boxes are ordered by their shown text, not by key. Because librarySet is a TreeSet, a second
     * box whose text equals an earlier one compares as equal and is dropped when added.
     */
    static class LibraryCheckBox extends JCheckBox implements Comparable {
        String key;
        final LibraryPanelPreference_org preference;
        
        public LibraryCheckBox(LibraryPanelPreference_org preference, String key) {
            super(preference.getLocalizedName(key));
            this.preference = preference;
            this.key = key; 
            }
        public String getKey() { return key; }
        
        public int compareTo(Object obj) {
            
            String s1 = this.getText();
            String s2 = ((LibraryCheckBox)obj).getText();
            
            return s1.compareTo(s2);
        }
    }
    /**
     * Shows each folder path by its last name segment. A folder that no longer exists is shown in
     * italics, with a "missing" note appended.
     */
    static class LibraryFileRenderer extends DefaultListCellRenderer {
        
        Font defaultFont, italicFont;
        final LibraryPanelPreference_org preference;
            
        LibraryFileRenderer(LibraryPanelPreference_org preference) {
            super();
            this.preference = preference;
            defaultFont = null;
            italicFont = null;
            }
            
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

            String path = (String)value;
            int separatorIndex = path.lastIndexOf(File.separator);

            // The segment after the last separator is shown. When the path has no separator,
            // lastIndexOf gives -1, so the whole path is kept.
            String myString = path.substring(separatorIndex + 1);
            File file = new File(value.toString());
            if (!file.exists()) {
                myString += " " + strings.get("prefsMissingLibraryResource");
            }
            JLabel label = (JLabel)super.getListCellRendererComponent(list, myString, index, isSelected, cellHasFocus);
            // Both fonts are taken from the first label rendered and then reused. Without this,
            // the label's font could already be the italic one set for an earlier missing row.
            if (defaultFont == null) {
                defaultFont = label.getFont();
                italicFont = defaultFont.deriveFont(Font.ITALIC);
            }
            if (!file.exists()) {
                label.setFont(italicFont);
            } else {
                label.setFont(defaultFont);
            }
            return label;
        }
        
    }
    
    JLabel showLibraryLabel = new JLabel(strings.get("prefsShowLibrariesLabel"));
    JLabel addLibraryLabel = new JLabel(strings.get("prefsAddLibrariesLabel"));
    JButton addLibraryButton = new JButton(strings.get("prefsAdd"));
    JButton deleteLibraryButton = new JButton(strings.get("prefsDelete"));
    
    /**
     * The list model always holds Strings, the absolute folder paths; the renderer and the delete
     * action cast values to String.
     */
    JList libraryList = new JList(new DefaultListModel());
    
    JCheckBox onlineResources = new JCheckBox(strings.get("prefsOnlineResources"));
    
    /**
     * These are the folder paths that save writes. Entries are added and removed alongside the
     * list model.
     */
    Vector libraryVector = new Vector();
    JPanel panel;
    ApplicationFrame frame;
    
    /**
     * Holds LibraryCheckBox instances in text order. load and save walk it, and so does the column
     * layout.
     */
    TreeSet librarySet = new TreeSet();
    
    
    /**
     * This is set only when the frame's keys include the media-server key. It decides whether the
     * online box is laid out and whether save writes its value.
     */
    boolean showOnlineResources = false;
    
    public LibraryPanelPreference_org(ApplicationFrame frame) {
        
        super(LIBRARY_GROUP);
        
        this.frame = frame;
        
        panel = new JPanel(new GridBagLayout());
        
		String[] list = frame.getMediaLibraryKeys();
		
        if (list != null) {
            for (int i=0; i < list.length; i++) {
				
                // The media-server key gets no check box of its own; it is represented only by the
                // onlineResources box.
                if (list[i].equals(LibraryPanel.KEY_MEDIASERVER)) {
					
                    showOnlineResources = true;
					
                } else {
					
                    LibraryCheckBox lcb = new LibraryCheckBox(this, list[i]);
                    librarySet.add(lcb);
                    
                }
            }
        }
        
        libraryList.setValueIsAdjusting(true);
        libraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        LibraryFileRenderer myListCellRenderer = new LibraryFileRenderer(this);
        libraryList.setCellRenderer(myListCellRenderer);
        
        addLibraryButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                
                // A cancelled folder dialog returns null, and the exception then ends the action
                // before either list is touched.
                java.io.File file = MiscIO.openFolderDialog(null, (Frame)getHost(), null);

                if (file == null)
                    throw new UserCancelledException();

                // Adding the same folder twice puts two list rows here. Both rows save to the same
                // key, so only one entry is stored.
                libraryVector.add(file.getAbsolutePath());
                
                DefaultListModel model = (DefaultListModel)libraryList.getModel();
                model.addElement(file.getAbsolutePath());            
            }
        });
        
        deleteLibraryButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent arg0) {

                Object obj = libraryList.getSelectedValue();
                String k = (String)obj;

                // With nothing selected, k is null and nothing matches, so both removals leave the
                // lists as they are. The button is disabled in that state anyway.
                libraryVector.remove(k);
                DefaultListModel model = (DefaultListModel)libraryList.getModel();
                model.removeElement(obj);
            }
        });

        libraryList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // The delete button is usable only while a row is selected; getSelectedIndex is -1
                // when none is.
                deleteLibraryButton.setEnabled(libraryList.getSelectedIndex() > -1);
            }
        });
        
        JScrollPane scrollingList = new JScrollPane(libraryList);
        scrollingList.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollingList.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        
        GridBagConstraints c = new GridBagConstraints();
        
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3,3,3,3);
        c.gridx=0;
        c.gridy=0;
        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth=3;
        panel.add(showLibraryLabel, c);
        c.gridwidth=1;
        c.gridy++;
        
        c.insets = new Insets(3,6,3,6);
        
        // setSize fixes where columns break. With 9 boxes, (int)(9*.33) is 2, so each column holds
        // three boxes: the third box in a column, when ctr reaches 2, starts the next column at
        // row 1.
        int setSize = librarySet.size();
        
        Iterator iter = librarySet.iterator();
        int ctr = 0;
        int my = 1;
        // Lay the check boxes out in columns, starting a new column after about a third of them
        while (iter.hasNext()) {
            LibraryCheckBox b = (LibraryCheckBox)iter.next();
            panel.add(b, c);
            
            if (ctr++ == (int)(setSize*.33)) {
                c.gridx++;
                c.gridy = 1;
                ctr = 0;
            }
            else {
                c.gridy++;
                // my counts every step that doesn't start a column, across all columns, so it is
                // at least the last row used by any box. With 9 boxes it ends at 7.
                my++;
            }
        }
        // This places the rows that follow below all check boxes; with 9 boxes they start at row
        // 8. GridBagLayout gives empty rows no height, so the gap doesn't show.
        c.gridy = my+1;
        c.gridx = 0;
        c.gridwidth = 3;
        c.insets = new Insets(3,3,3,3);
        
        // The online box sits between two full-width separators and appears only when the frame
        // listed the media-server key.
        if (showOnlineResources) {

            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(6,3,6,3);
            panel.add(new JSeparator(), c);
            c.gridy++;
            c.fill = GridBagConstraints.NONE;
            panel.add(onlineResources, c);
            c.gridy++;
            c.fill = GridBagConstraints.HORIZONTAL;
            panel.add(new JSeparator(), c);
            c.gridy++;
            c.fill = GridBagConstraints.NONE;
        }
        
        panel.add(addLibraryLabel, c);
        c.insets = new Insets(3,6,3,6);
                        
        c.gridy++;
        // The folder list is the only part with nonzero weights, so it takes all extra space when
        // the page grows.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        panel.add(scrollingList, c);        
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(3,3,3,3);
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.weighty = 0;

        // The delete and add buttons share one row in equal-width cells, centred under the list.
        JPanel cpanel = new JPanel(new GridLayout(1,0));
        cpanel.add(deleteLibraryButton);
        cpanel.add(addLibraryButton);
        panel.add(cpanel, c);
    }
        
    /**
     * Each box is set from its roaming boolean, with the frame's default state for that key used
     * when none is stored. The folder list is then cleared and rebuilt from the directories
     * family, so a second load doesn't duplicate rows. The online box is loaded even when it isn't
     * shown.
     */
    public void load() throws Exception { 
        
        Iterator iter  = librarySet.iterator();
        while (iter.hasNext()) {
            LibraryCheckBox b = (LibraryCheckBox)iter.next();
            b.setSelected(PreferenceManager.roaming.getBoolean(b.getKey(), frame.getMediaLibraryDefaultState(b.getKey())));
        }
        deleteLibraryButton.setEnabled(false);
        libraryVector.clear();
        DefaultListModel model =  (DefaultListModel)libraryList.getModel();
        model.removeAllElements();
        Properties props = PreferenceManager.roaming.getFamily(LibraryPanel.KEY_DIRECTORIES);
        // Properties keys come back in hash order, so the folder rows may not match the order in
        // which they were added.
        Enumeration e = props.keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            String value = props.getProperty(key);
            key = key.substring(LibraryPanel.KEY_DIRECTORIES.length()+1);
            libraryVector.add(value);
            model.addElement(value);
        }
		
        onlineResources.setSelected(PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_MEDIASERVER, frame.getMediaLibraryDefaultState(LibraryPanel.KEY_MEDIASERVER)));
        
    }
    
    public boolean save() throws Exception { 
        
        Iterator iter  = librarySet.iterator();
        while (iter.hasNext()) {
            LibraryCheckBox b = (LibraryCheckBox)iter.next();
            PreferenceManager.roaming.setBoolean(b.getKey(), b.isSelected());
        }
        // The whole family is deleted first, so folders removed from the list since load don't
        // stay stored.
        PreferenceManager.roaming.deleteFamily(LibraryPanel.KEY_DIRECTORIES);
        Enumeration elements = libraryVector.elements();
        while (elements.hasMoreElements()) {
            String key = (String)elements.nextElement();
            // The key and the value are both the absolute path; for example, a folder /a/b is
            // stored as the directories prefix plus ".", then "/a/b".
            PreferenceManager.roaming.setString(LibraryPanel.KEY_DIRECTORIES + "." + key, key);
        }
        
        if (showOnlineResources) {
            PreferenceManager.roaming.setBoolean(LibraryPanel.KEY_MEDIASERVER, onlineResources.isSelected());
        }

        return true;
    }
    
    /**
     * This reports false whatever has been changed on the page.
     */
    public boolean isDirty() { return false; }
    
    public JPanel getPanel() { return panel; }

    /**
     * Check box labels that come from getLocalizedName are not refreshed here; only the fixed
     * labels and buttons are.
     */
    public void updatePreferenceLocale(Locale l) {
        
        strings.setLocale(l);
        showLibraryLabel.setText(strings.get("prefsShowLibrariesLabel"));
        addLibraryLabel.setText(strings.get("prefsAddLibrariesLabel"));
        addLibraryButton.setText(strings.get("prefsAdd"));
        deleteLibraryButton.setText(strings.get("prefsDelete"));    
        onlineResources.setText(strings.get("prefsOnlineResources"));
    }}
