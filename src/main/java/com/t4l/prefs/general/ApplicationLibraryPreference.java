/*
 * Builds a checkbox for each media library key the frame reports, except the device and folder
 * libraries it skips, and lays the boxes out in alphabetical columns. load sets each box from the
 * roaming boolean stored under its library key, falling back to the frame's default state for that
 * key. save writes each box's state back under the same key. Label and tooltip text come from
 * getLocalizedName, so they are fixed when the box is built.
 */
package com.t4l.prefs.general;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

    /**
     *  Builds columns of checkboxes based on the media libraries in the application.
     *  
     *@see com.t4l.doc.swing.ApplicationFrame#getMediaLibraryKeys()
     *@see com.t4l.swing.library.LibraryPanel#KEY_ANIMATIONS
     *@see com.t4l.swing.library.LibraryPanel#KEY_BUTTONS
     *@see com.t4l.swing.library.LibraryPanel#KEY_CLIPART
     *@see com.t4l.swing.library.LibraryPanel#KEY_PHOTOS
     *@see com.t4l.swing.library.LibraryPanel#KEY_SOUNDS
     *@see com.t4l.swing.library.LibraryPanel#KEY_TUTORIAL
     *@see com.t4l.swing.library.LibraryPanel#KEY_IPHOTO
     *@see com.t4l.swing.library.LibraryPanel#KEY_ITUNES
     *@see com.t4l.swing.library.LibraryPanel#KEY_MYDOCUMENTS
     *@see com.t4l.swing.library.LibraryPanel#KEY_MYPICTURES
     *@see com.t4l.swing.library.LibraryPanel#KEY_MYVIDEOS
     *@see com.t4l.swing.library.LibraryPanel#KEY_PICS4LEARNING
     */
    public class ApplicationLibraryPreference extends Preference {
        
        /**
         * Refers to the same Strings object as Preference.general_strings, so setLocale here also
         * changes the locale the other general preferences read.
         */
        static Strings strings = Preference.general_strings;

        JPanel panel;
        ApplicationFrame frame;
        /**
         * Sorted by LibraryCheckBox.compareTo, that is by label text; a box whose label equals one
         * already in the set is not added.
         */
        TreeSet librarySet = new TreeSet();

        static class LibraryCheckBox extends JCheckBox implements Comparable {
            String key;
            final ApplicationLibraryPreference preference;
            public LibraryCheckBox(ApplicationLibraryPreference preference, String key) {
                super(preference.getLocalizedName(key));
                this.preference = preference;
                this.key = key;
                setToolTipText(preference.getLocalizedTooltip(key));
            }
            public String getKey() {
                return key;
            }

            /**
             * Orders by the shown label using String.compareTo, which is case-sensitive.
             */
            public int compareTo(Object obj) {
                String s1 = getText();
                String s2 = ((LibraryCheckBox)obj).getText();
                return s1.compareTo(s2);
            }
        }

        /**
         * Known library keys map to localized labels, Pics4Learning keeps a fixed name, and any
         * other key is shown as the raw key string.
         */
        public String getLocalizedName(String key) {
            if (key.equals(LibraryPanel.KEY_ANIMATIONS)) {
                return strings.get("prefsAnimLabel");
            } else if (key.equals(LibraryPanel.KEY_BUTTONS)) {
                return strings.get("prefsButtonLabel");
            } else if (key.equals(LibraryPanel.KEY_CLIPART)) {
                return strings.get("prefsClipArtLabel");
            } else if (key.equals(LibraryPanel.KEY_PHOTOS)) {
                return strings.get("prefsPhotosLabel");
            } else if (key.equals(LibraryPanel.KEY_SOUNDS)) {
                return strings.get("prefsSoundsLabel");
            } else if (key.equals(LibraryPanel.KEY_TUTORIAL)) {
                return strings.get("prefsTutorialLabel");
            } else if (key.equals(LibraryPanel.KEY_PICS4LEARNING)) {
                return "Pics4Learning";
            } 
            return key;
        }
        public String getLocalizedTooltip(String key) {
            // The tooltip is a template from the string table with the label inserted as its
            // argument.
            return strings.get("prefsLibraryObjectLabelTooltip", getLocalizedName(key));
        }

        boolean showOnlineResources = false;
        public ApplicationLibraryPreference(ApplicationFrame frame) {
            super(strings.get("Preference.ApplicationMedia", frame.getApplicationName()), Preference.LIBRARY_GROUP);
            this.frame = frame;
            panel = new JPanel(new GridBagLayout());
            String[] list = frame.getMediaLibraryKeys();
            if (list != null) {
                for (int i = 0; i < list.length; i ++) {
                    // These keys get no checkbox, so load and save never touch their roaming
                    // values.
                    if (list[i].equals(LibraryPanel.KEY_IPHOTO)) continue;
                    if (list[i].equals(LibraryPanel.KEY_ITUNES)) continue;
                    if (list[i].equals(LibraryPanel.KEY_MYDOCUMENTS)) continue;
                    if (list[i].equals(LibraryPanel.KEY_MYPICTURES)) continue;
                    if (list[i].equals(LibraryPanel.KEY_MYVIDEOS)) continue;
                    if (list[i].equals(LibraryPanel.KEY_MEDIASERVER)) continue;
                    if (list[i].equals(LibraryPanel.KEY_PICS4LEARNING)) continue;
                    LibraryCheckBox lcb = new LibraryCheckBox(this, list[i]);
                    librarySet.add(lcb);
                }
            }

            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(3, 3, 3, 3);
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(3,6,3,6);
            // Each column takes colSize + 1 boxes because the counter is compared before it is
            // incremented. For example, 7 boxes give colSize (int)2.31 = 2, so the columns hold 3,
            // 3 and 1. With 3 or fewer boxes colSize is 0, so each box starts a new column and
            // they form a single row.
            int colSize = (int)(librarySet.size() * .33);
            java.util.Iterator iter = librarySet.iterator();
            int ctr = 0;
            while (iter.hasNext()) {
                LibraryCheckBox b = (LibraryCheckBox)iter.next();
                panel.add(b, c);
                // Once this box fills the column, the next one goes to the top of the next column;
                // otherwise it goes one row down.
                if (ctr++ == colSize) {
                    c.gridx ++;
                    c.gridy = 0;
                    ctr = 0;
                } else {
                    c.gridy ++;
                }
            }
            // The filler in the column after the last takes all spare width and height, which
            // keeps the boxes packed at the top left.
            c.gridx ++;
            c.weightx = 1;
            c.weighty = 1;
            c.fill = GridBagConstraints.BOTH;
            panel.add(new JPanel(), c);
        }

        public void load() throws Exception {
            java.util.Iterator iter = librarySet.iterator();
            while (iter.hasNext()) {
                LibraryCheckBox b = (LibraryCheckBox)iter.next();
                b.setSelected(PreferenceManager.roaming.getBoolean(b.getKey(), frame.getMediaLibraryDefaultState(b.getKey())));
            }
        }
        public boolean save() throws Exception {
            java.util.Iterator iter = librarySet.iterator();
            while (iter.hasNext()) {
                LibraryCheckBox b = (LibraryCheckBox)iter.next();
                PreferenceManager.roaming.setBoolean(b.getKey(), b.isSelected());
            }
            return true;
        }
        public boolean isDirty() {
            return false;
            
        }
        public JPanel getPanel() {
            return panel;
        }
        
        public void updatePreferenceLocale(Locale l) {
            strings.setLocale(l);
        }
    }
