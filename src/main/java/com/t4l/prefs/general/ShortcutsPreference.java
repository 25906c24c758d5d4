package com.t4l.prefs.general;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.Preference;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

/**
 * Shows a read-only table of keyboard shortcuts for Windows and OSX.
 */
public class ShortcutsPreference extends Preference {

    /**
     * The base object describing localized strings for the current locale.
     */
    static Strings strings = Preference.general_strings;

    /**
     * The main GUI component.
     */
    JPanel panel;

    /**
     * A read-only text area; it is not added to the panel.
     */
    JTextArea textArea;

    /**
     * The table listing the shortcuts.
     */
    JTable table;

    /**
     * The data underlying the table.
     */
    DefaultTableModel model = new DefaultTableModel() {
        // Every cell is read-only, so the table is only a list to look at.
        public boolean isCellEditable(int rowIndex, int mColIndex) {
            return false;
        }
    };

    /**
     * The application frame.
     */
    ApplicationFrame frame;

    /**
     * Creates and defines an object that displays the list of shortcuts.
     *
     * @param frame
     *            the application frame.
     */
    public ShortcutsPreference(ApplicationFrame frame) {
        // The display name is localized once, here; updatePreferenceLocale does nothing, so it and
        // the column headers stay in the language used at construction.
        super(strings.get("Preference.KeyboardShortcuts"), ACCESSIBILITY_GROUP);
        this.frame = frame;
        table = new JTable(model);
        // Columns are added after the table is built; the table picks them up from the model's
        // events.
        model.addColumn("Windows");
        model.addColumn("OSX");
        model.addColumn("Shortcut");
        textArea = new JTextArea();
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);
        textArea.setFont(textArea.getFont().deriveFont(10.0f));

        // Horizontal scrolling is off, so the columns shrink to fit the panel width.
        JScrollPane scrollPane = new JScrollPane(table,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3, 3, 3, 3);
        c.gridx = 0;
        c.gridy = 0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        panel.add(scrollPane, c);
    }

    /**
     * Returns the panel with all of the configuration widgets in it.
     *
     * @return the panel with all of the GUI widgets on it.
     */
    public JPanel getPanel() {
        return panel;
    }

    /**
     * Does nothing.
     */
    public void load() throws Exception {
    }

    /**
     * This is not maintained using listeners, so always return false.
     *
     * @return false
     */
    public boolean isDirty() {
        return false;
    }

    /**
     * Nothing to save.
     *
     * @return true
     */
    public boolean save() throws Exception {
        // Returns true because the table is read-only and there is never anything to store.
        return true;
    }

    /**
     * Does nothing.
     *
     * @param l
     *            a valid locale.
     */
    public void updatePreferenceLocale(Locale l) {
    }

    /**
     * Replaces the table rows with the given text.
     *
     * @param csv
     *            lines of tab separated values, one row per line.
     */
    private void loadTable(String csv) {
        // Removes rows from the front until the table is empty, so the new text replaces rather
        // than appends.
        while (model.getRowCount() > 0) {
            model.removeRow(0);
        }

        BufferedReader reader = new BufferedReader(new StringReader(csv));

        try {
            String line;

            // Each line becomes one row split on tabs, for example "Ctrl+C\tCmd+C\tCopy" fills the
            // Windows, OSX and Shortcut columns; a line with fewer fields leaves the remaining
            // cells empty.
            while ((line = reader.readLine()) != null) {
                model.addRow(line.split("\t"));
            }
        } catch (Exception e) {
        }
    }
}
