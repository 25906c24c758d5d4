/*
 * Builds a preferences page where the user switches a fixed set of known media libraries on or off
 * with checkboxes and keeps a list of extra media folders. The constructor makes one checkbox for
 * each recognised key the application frame reports, lays the boxes out in columns above the
 * folder list, and wires up the add and delete buttons. load copies the checkbox states and folder
 * paths from the roaming preferences into the widgets, and save writes them back. The folder paths
 * are held twice, in libraryVector and in the list model, and every add, delete and reload changes
 * both.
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
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Preferences for user-specified media locations (iTunes, iPhoto, user
 * directories, etc)
 *
 */
public class UserLibraryPreference extends Preference
{
    /**
     * This is a static reference to the shared general_strings object, so the locale change in
     * updatePreferenceLocale reaches every holder of that object.
     */
    static Strings strings = Preference.general_strings;

    /** Label above the list of media directories */
    JLabel addLibraryLabel = new JLabel(
        strings.get("prefsAddLibrariesLabel"));

    /** Adds a media directory to the list */
    JButton addLibraryButton = new JButton(strings.get("prefsAdd"));

    /** Deletes selected media directories from the list */
    JButton deleteLibraryButton = new JButton(strings.get("prefsDelete"));

    /** List of media directories */
    JList libraryList = new JList(new DefaultListModel());

    /** List data */
    Vector libraryVector = new Vector();

    /** Panel for all the preferences for this pref page */
    JPanel panel;

    /** Application frame */
    ApplicationFrame frame;

    /** Default, user-designated media locations */
    TreeSet librarySet = new TreeSet();

    /** Checkbox that represents a user-defined library (e.g. iTunes) */
    static class LibraryCheckBox extends JCheckBox implements Comparable
    {
        /**
         * The preference key whose boolean is loaded and saved for this box; the box's label and
         * tooltip are also derived from it.
         */
        String key;
        final UserLibraryPreference owner;

        public LibraryCheckBox(UserLibraryPreference owner, String labelKey)
        {
            super(owner.getLocalizedName(labelKey));
            this.owner = owner;
            key = labelKey;
            setToolTipText(owner.getLocalizedTooltip(labelKey));
        }

        public String getKey()
        {
            return key;
        }

        /**
         * Boxes are ordered by their visible label text, so the TreeSet sorts them alphabetically
         * by label. Two boxes with equal labels compare as equal, and the set keeps only the first
         * one added.
         */
        public int compareTo(Object o)
        {
            String thisString = getText();
            String thatString = ((LibraryCheckBox) o).getText();

            return thisString.compareTo(thatString);
        }
    }

    /** Displays media directories */
    static class LibraryFileRenderer extends DefaultListCellRenderer
    {
        /**
         * Both fonts are taken from the first rendered label and reused for every later cell.
         */
        Font defaultFont;
        Font italicFont;
        final UserLibraryPreference owner;

        LibraryFileRenderer(UserLibraryPreference owner)
        {
            this.owner = owner;
            defaultFont = italicFont = null;
        }

        /**
         * Shows a stored full path as its last path component. If the path no longer exists, a
         * localized note is appended and the text is set in italics. For example, with '/' as the
         * separator, "/home/a/Music" is shown as "Music".
         */
        public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus)
        {
            File f;
            String myString = (String) value;
            int curIndex = 0;

            // A string with no separator is shown whole.
            if ((curIndex = myString.lastIndexOf(File.separator)) > -1)
            {
                myString = myString.substring(curIndex + 1);
            }

            f = new File(value.toString());
            if (f.exists() == false)
            {
                myString +=
                    (" " + strings.get("prefsMissingLibraryResource"));
            }

            JLabel label =
                (JLabel) super.getListCellRendererComponent(
                    list,
                    myString,
                    index,
                    isSelected,
                    cellHasFocus);

            // The fonts are set up lazily because the label's font is only known after the
            // superclass call has configured the label.
            if (defaultFont == null)
            {
                defaultFont = label.getFont();
                italicFont = defaultFont.deriveFont(Font.ITALIC);
            }

            if (f.exists() == false)
            {
                label.setFont(italicFont);
            }
            else
            {
                label.setFont(defaultFont);
            }

            return label;
        }
    }

    /**
     * Two keys map to fixed display names. The three folder keys return the folder's name,
     * replaced by the MiscIO localized name when that is non-null, but only while the folder
     * exists. Any other key, and any folder key whose folder is missing, falls through to return
     * the key itself.
     */
    public String getLocalizedName(String key)
    {
        if (key.equals(LibraryPanel.KEY_ITUNES))
        {
            return "iTunes";
        }
        else if (key.equals(LibraryPanel.KEY_IPHOTO))
        {
            return "iPhoto";
        }
        else if (key.equals(LibraryPanel.KEY_MYDOCUMENTS))
        {
            File f = new File(MiscIO.mydocuments);
            if (f != null && f.exists())
            {
                String name = f.getName();
                String l = MiscIO.getLocalizedName(name);

                if (l != null)
                {
                    name = l;
                }

                return name;
            }
        }
        else if (key.equals(LibraryPanel.KEY_MYPICTURES))
        {
            File f = new File(MiscIO.mypictures);
            if (f != null && f.exists())
            {
                String name = f.getName();
                String l = MiscIO.getLocalizedName(name);
                if (l != null)
                {
                    name = l;
                }

                return name;
            }
        }
        else if (key.equals(LibraryPanel.KEY_MYVIDEOS))
        {
            File f = new File(MiscIO.myvideos);

            if (f != null && f.exists())
            {
                String name = f.getName();
                String l = MiscIO.getLocalizedName(name);
                if (l != null)
                {
                    name = l;
                }

                return name;
            }
        }

        return key;
    }

    /**
     * Formats the display name from getLocalizedName into the shared tooltip resource string.
     */
    public String getLocalizedTooltip(String key)
    {
        return strings.get(
            "prefsLibraryObjectLabelTooltip",
            getLocalizedName(key));
    }

    /**
     * Constructs library preferences
     *
     * @param frame
     *            frame for GUI
     */
    public UserLibraryPreference(ApplicationFrame frame)
    {
        super(strings.get("Preference.UserMedia"), Preference.LIBRARY_GROUP);

        this.frame = frame;
        panel = new JPanel(new GridBagLayout());

        // Only the five recognised keys get a checkbox. Any other key the frame reports is
        // skipped, so this page can show fewer libraries than the frame knows about.
        String[] list = frame.getMediaLibraryKeys();

        if (list != null)
        {
            for (int i = 0; i < list.length; i++)
            {
                if (list[i].equals(LibraryPanel.KEY_IPHOTO)
                    || list[i].equals(LibraryPanel.KEY_ITUNES)
                    || list[i].equals(LibraryPanel.KEY_MYDOCUMENTS)
                    || list[i].equals(LibraryPanel.KEY_MYPICTURES)
                    || list[i].equals(LibraryPanel.KEY_MYVIDEOS))
                {
                    LibraryCheckBox lcb =
                        new LibraryCheckBox(this, list[i]);
                    librarySet.add(lcb);
                }
            }
        }

        libraryList.setValueIsAdjusting(true);
        // Single selection means the delete button acts on exactly one folder.
        libraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        LibraryFileRenderer myListCellRenderer =
            new LibraryFileRenderer(this);
        libraryList.setCellRenderer(myListCellRenderer);

        addLibraryButton.setToolTipText(strings.get("prefsAddTooltip"));
        deleteLibraryButton.setToolTipText(
            strings.get("prefsDeleteTooltip"));

        addLibraryButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Cancelling the dialog throws UserCancelledException out of the listener, and
                    // nothing is added.
                    File file =
                        MiscIO.openFolderDialog(
                            null,
                            (Frame) getHost(),
                            null);

                    if (file == null)
                    {
                        throw new UserCancelledException();
                    }

                    // The path goes into the vector and the model in the same step. There is no
                    // duplicate check, so picking the same folder twice lists it twice, but save
                    // writes both entries under one key.
                    libraryVector.add(file.getAbsolutePath());

                    DefaultListModel model = (DefaultListModel) libraryList
                        .getModel();
                    model.addElement(file.getAbsolutePath());
                }
            });

        deleteLibraryButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    DefaultListModel model;
                    Object obj = libraryList.getSelectedValue();
                    String key = (String) obj;

                    libraryVector.remove(key);
                    model = (DefaultListModel) libraryList.getModel();
                    model.removeElement(obj);
                }
            });

        libraryList.addListSelectionListener(new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent e)
                {
                    // The delete button is enabled only while a row is selected; load disables it
                    // at the start.
                    deleteLibraryButton.setEnabled(libraryList
                        .getSelectedIndex() > -1);
                }
            });

        libraryList.setVisibleRowCount(5);

        JScrollPane scrollingList = new JScrollPane(libraryList);
        scrollingList
            .setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollingList.setVerticalScrollBarPolicy(
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3, 3, 3, 3);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(3, 6, 3, 6);

        // lay out the checkboxes in columns, starting a new column after
        // roughly a third of the set

        int setSize = librarySet.size();
        Iterator iter = librarySet.iterator();
        int ctr = 0;
        int row = 1;

        while (iter.hasNext())
        {
            LibraryCheckBox b = (LibraryCheckBox) iter.next();
            panel.add(b, c);

            // A new column starts when the counter reaches the size times 0.33, truncated. With
            // five boxes the threshold is 1, so the columns hold two, two and one boxes. With one
            // to three boxes the threshold is 0, so each box gets its own column.
            if (ctr++ == (int) (setSize * 0.33))
            {
                c.gridx++;
                c.gridy = 0;
                ctr = 0;
                continue;
            }

            c.gridy++;
            row++;
        }

        // row is one more than the number of boxes placed without starting a new column, so the
        // label goes below the tallest column. With five boxes, row reaches 4 and the label sits
        // at gridy 5.
        c.gridy = row + 1;
        c.gridx = 0;
        // The label spans three columns, which is the most the five recognised keys can produce.
        c.gridwidth = 3;
        c.insets = new Insets(3, 3, 3, 3);

        panel.add(addLibraryLabel, c);

        c.insets = new Insets(3, 6, 3, 6);
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        panel.add(scrollingList, c);

        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(3, 3, 3, 3);
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.weighty = 0.0;

        // GridLayout with one row gives the two buttons equal widths side by side.
        JPanel cpanel = new JPanel(new GridLayout(1, 0));
        cpanel.add(deleteLibraryButton);
        cpanel.add(addLibraryButton);

        panel.add(cpanel, c);
    }

    public void load() throws Exception
    {
        Iterator iter = librarySet.iterator();

        while (iter.hasNext())
        {
            LibraryCheckBox b = (LibraryCheckBox) iter.next();
            // Each box uses its stored boolean, or the frame's default state for that key when
            // nothing is stored.
            b.setSelected(
                PreferenceManager.roaming.getBoolean(
                    b.getKey(),
                    frame.getMediaLibraryDefaultState(b.getKey())));
        }

        deleteLibraryButton.setEnabled(false);

        // Both the vector and the model are emptied before refilling, so repeated loads do not
        // pile up duplicate paths.
        libraryVector.clear();

        DefaultListModel model = (DefaultListModel) libraryList.getModel();
        model.removeAllElements();

        // Each property in the directories family holds one folder path as its value. Properties
        // enumerates its keys in no fixed order, so the list order after a load can differ from
        // the order in which the folders were added.
        Properties props =
            PreferenceManager.roaming.getFamily(
                LibraryPanel.KEY_DIRECTORIES);
        Enumeration e = props.keys();

        String key, value;

        while (e.hasMoreElements())
        {
            key = (String) e.nextElement();
            value = props.getProperty(key);

            key = key
                .substring(LibraryPanel.KEY_DIRECTORIES.length() + 1);

            libraryVector.add(value);
            model.addElement(value);
        }
    }

    /**
     * Writes each checkbox's state under its own key. It then deletes the whole directories family
     * before rewriting it, so folders removed from the list do not stay in the preferences. Each
     * remaining path is stored under the family key plus "." plus the path, with the path itself
     * as the value.
     */
    public boolean save() throws Exception
    {
        boolean ret = true;

        Iterator iter = librarySet.iterator();

        while (iter.hasNext())
        {
            LibraryCheckBox b = (LibraryCheckBox) iter.next();
            PreferenceManager.roaming
                .setBoolean(b.getKey(), b.isSelected());
        }

        PreferenceManager.roaming.deleteFamily(
            LibraryPanel.KEY_DIRECTORIES);
        Enumeration e = libraryVector.elements();
        String key;

        while (e.hasMoreElements())
        {
            key = (String) e.nextElement();
            PreferenceManager.roaming.setString(
                LibraryPanel.KEY_DIRECTORIES + "." + key,
                key);
        }
        return ret;
    }

    public boolean isDirty()
    {
        return false;
    }

    public JPanel getPanel()
    {
        return this.panel;
    }

    /**
     * Re-reads the text of the label and both buttons, and the buttons' tooltips, in the new
     * locale. The checkbox labels keep the text they were built with.
     */
    public void updatePreferenceLocale(Locale l)
    {
        strings.setLocale(l);

        addLibraryLabel.setText(strings.get("prefsAddLibrariesLabel"));
        addLibraryButton.setText(strings.get("prefsAdd"));
        deleteLibraryButton.setText(strings.get("prefsDelete"));

        addLibraryButton.setToolTipText(strings.get("prefsAddTooltip"));
        deleteLibraryButton.setToolTipText(
            strings.get("prefsDeleteTooltip"));
    }
}
