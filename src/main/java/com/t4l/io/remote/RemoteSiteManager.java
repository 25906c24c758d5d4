/*
 * A modal dialog for choosing, renaming, creating, copying and deleting remote accounts, and for
 * editing each account's host, user, password, port, timeout and initial directory. Subclasses
 * supply the localized texts, the stored properties, and account lookup and creation through the
 * abstract methods. The constructor runs init, which builds the list panel, the tabbed account
 * panel and the OK/Cancel row, then refresh fills the sites vector and the table row for row. When
 * the selection moves to another row, the form is first written back into the previous account and
 * then filled from the new one. The adjustingControls flag stops that write-back and the rename
 * handling while the code itself is changing the controls.
 */
package com.t4l.io.remote;

import com.t4l.Misc;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FileLabel;
import com.t4l.swing.IntegerPanel;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * The constructor calls getStrings and getStoredAccounts through init. These overrides therefore
 * run before the subclass's own field initializers and must not depend on them.
 */
public abstract class RemoteSiteManager extends JDialog {

    /**
     * Localized labels and messages, filled once by init from getStrings keys.
     */
    String title, hostTitle, userTitle, passTitle, rememberPassTitle;
    protected String portTitle, timeoutTitle, initialDirTitle;
    String newButtonTitle, copyButtonTitle, deleteButtonTitle;
    String tabsLabelGeneral, tabsLabelAdvanced;
    String okButtonTitle, cancelButtonTitle;
    String defaultSiteName, defaultCopySiteSuffix, errorPortNotANumber, errorTimeoutNotANumber;

    JFrame frame;

    /**
     * Row i of sitesTable always shows sites.get(i). updateSitesList rebuilds both together and
     * sorts the vector using RemoteAccount's natural ordering.
     */
    Vector<RemoteAccount> sites = new Vector<RemoteAccount>();

    JTable sitesTable;
    JTextField hostField, userField;
    JPasswordField passField;
    JCheckBox rememberPasswordCheckbox;
    JTabbedPane tabs;
    protected IntegerPanel portField;
    protected IntegerPanel timeoutField;
    protected JTextField initialDirField;
    JButton newButton, copyButton, deleteButton;
    JButton okButton, cancelButton;

    /**
     * The account whose values the form currently shows. Only this account receives the form's
     * values when the selection changes or OK is pressed. When it is null, nothing is written
     * back.
     */
    RemoteAccount currentSite;
    /**
     * Set while refresh or the rename handler changes the table. While it is set, the selection
     * listener skips saving and tableChanged returns at once.
     */
    boolean adjustingControls;
    Object cacheObject;

    /**
     * A 14x14 copy of the default directory image, shared by all instances and drawn in the icon
     * column of every row.
     */
    private static BufferedImage FOLDER_IMAGE = ImageUtilities.createScaledImage(
            FileLabel.getDefaultDirectoryImage(), 14, 14, true, false);

    ActionListener actionListener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            Object obj = e.getSource();
            if (obj == okButton) {
                // Committing an open name edit can rename the account and rebuild the table, which
                // drops the selection. Row r is therefore reselected after stopping the edit.
                if (sitesTable.getCellEditor() != null) {
                    int r = sitesTable.getSelectedRow();
                    sitesTable.getCellEditor().stopCellEditing();
                    sitesTable.setRowSelectionInterval(r, r);
                }
                // Because the dialog is modal, hiding it here returns control to whoever called
                // setVisible(true).
                saveSite(currentSite);
                setVisible(false);
            } else if (obj == cancelButton) {
                setVisible(false);
            } else if (obj == newButton) {
                newSite(null);
            } else if (obj == deleteButton) {
                int r = sitesTable.getSelectedRow();
                if (r >= 0) {
                    // Clearing currentSite keeps the form from being saved into the deleted
                    // account. refresh then rebuilds the list from getStoredAccounts and loads its
                    // first row.
                    RemoteAccount account = sites.get(r);
                    account.delete();
                    currentSite = null;
                    refresh();
                }
            } else if (obj == copyButton) {
                int r = sitesTable.getSelectedRow();
                if (r >= 0) {
                    RemoteAccount account = sites.get(r);
                    account.getName();
                    // The list is rebuilt from getStoredAccounts after cloning. The table shows
                    // the clone only if the stored properties now list it.
                    RemoteAccount n = (RemoteAccount)account.clone();
                    updateSitesList();
                }
            }
        }
    };

    /**
     * Clicks are ignored while a name is being edited. A double click within 25 pixels of the
     * table's left edge, which covers the 20-pixel icon column, makes that row's account current
     * without reloading the form.
     */
    MouseAdapter mouseAdapter = new MouseAdapter() {

        public void mouseClicked(MouseEvent e) {
            if (e.getSource() == sitesTable) {
                if (sitesTable.isEditing()) {
                    return; // don't allow actions while in edit mode
                }
                if (e.getX() < 25) {
                    Point p = e.getPoint();
                    int r = sitesTable.rowAtPoint(p);
                    if (r >= 0 && r < sites.size()) {
                        RemoteAccount account = sites.get(r);
                        if (e.getClickCount() > 1) {
                            currentSite = account;
                        }
                    }
                }
            }
        }
    };

    TableModelListener tableModelListener = new TableModelListener() {

        // Handles edits to the Name column. On an UPDATE event for an existing row it reads the
        // cell text, taking getText from a JLabel and toString from anything else. If the text
        // differs from the account name, it renames the account and rebuilds the list, which can
        // move the row to its new sorted place. The flag set here keeps the selection listener
        // from saving while the rebuild clears the selection.
        public void tableChanged(TableModelEvent e) {
            if (adjustingControls) {
                return;
            }
            adjustingControls = true;
            int r = e.getFirstRow();
            if (r < sites.size() && e.getType()  == TableModelEvent.UPDATE) {
                RemoteAccount account = sites.get(r);
                Object o = sitesTable.getValueAt(r, 1);

                String newval = account.getName();
                if (o instanceof JLabel) {
                    newval = ((JLabel)o).getText();
                } else {
                    newval = o.toString();
                }

                if (!account.getName().equals(newval)) {
                    account.setName(newval);
                    updateSitesList();
                }
            }
            adjustingControls = false;
        }
    };

    ListSelectionListener listSelectionListener = new ListSelectionListener() {

        // When a different account is selected, the form is first saved into the old currentSite,
        // unless the code itself is adjusting or there is no current account. The new account then
        // becomes current and is loaded. An empty selection disables the form instead of clearing
        // it.
        public void valueChanged(ListSelectionEvent e) {
            Object obj = e.getSource();
            if (obj == sitesTable.getSelectionModel()) {
                int r = sitesTable.getSelectedRow();
                if (r >= 0) {
                    RemoteAccount account = sites.get(r);
                    if (!account.equals(currentSite)) {
                        if (!adjustingControls && currentSite != null) {
                            saveSite(currentSite);
                        }
                        currentSite = account;
                        loadSite(account);
                    }
                } else {
                    setEditable(false);
                }
            }
        }
    };

    FocusListener listFocusListener = new FocusListener() {

        public void focusGained(FocusEvent e) {
        }

        public void focusLost(FocusEvent e) {
            if (sitesTable.getCellEditor() != null) {
                int r = sitesTable.getSelectedRow();
                sitesTable.getCellEditor().stopCellEditing();
                sitesTable.setRowSelectionInterval(r, r);
            }
        }
    };
    
    /**
     * Returns the localized texts, looked up by key throughout init and the panel builders.
     */
    public abstract Strings getStrings();

    public abstract String getSimpleName();

    /**
     * Keys ending in ".id" must map to decimal account ids. updateSitesList passes each id to
     * getAccount.
     */
    public abstract Properties getStoredAccounts();

    /**
     * Copies every form field into the account, doing nothing when the account is null. The
     * timeout field holds seconds and is stored multiplied by 1000; for example, 30 in the field
     * becomes setTimeout(30000).
     */
    protected void saveSite(RemoteAccount account) {
        if (account == null) return;

        account.setHost(hostField.getText());
        account.setUser(userField.getText());

        String p = new String(passField.getPassword());
        account.setRememberPass(rememberPasswordCheckbox.isSelected());
        account.setPassword(p);

        account.setPort(portField.getInt());
        account.setTimeout(timeoutField.getInt() * 1000);
        account.setDefaultDir(initialDirField.getText());
    }

    /**
     * The reverse of saveSite, and it needs a non-null account. Integer division turns the stored
     * timeout back into seconds: 45500 shows as 45. The form is enabled afterwards, because a
     * loaded account is always editable.
     */
    protected void loadSite(RemoteAccount account) {

        hostField.setText(account.getHost());
        userField.setText(account.getUser());

        String p = account.getPassword();
        passField.setText(p);

        rememberPasswordCheckbox.setSelected(account.getRememberPass());
        portField.setInt(account.getPort());
        timeoutField.setInt(account.getTimeout() / 1000);
        initialDirField.setText(account.getDefaultDir());
        setEditable(true);
    }

    /**
     * Enables or disables the form controls and the tabs together. The table and the
     * New/Copy/Delete buttons are not affected.
     */
    protected void setEditable(boolean b) {
        hostField.setEnabled(b);
        userField.setEnabled(b);
        passField.setEnabled(b);
        rememberPasswordCheckbox.setEnabled(b);
        portField.setEnabled(b);
        timeoutField.setEnabled(b);
        initialDirField.setEnabled(b);
        tabs.setEnabled(b);
    }

    /**
     * Modal and fixed in size. After packing, the dialog is centered on the screen, since it is
     * placed relative to null.
     */
    public RemoteSiteManager(JFrame frame) throws HeadlessException {
        super(frame);
        this.frame = frame;
        title = getStrings().getString("DialogTitle");
        setTitle(title);
        setModal(true);
        setResizable(false);
        init();
        pack();
        pack();
        setLocationRelativeTo(null);
        // Fields stay enabled only if the init refresh selected and loaded an account; otherwise
        // they are enabled when a row is selected.
        setEditable(currentSite != null);
    }

    public JFrame getFrame() {
        return frame;
    }

    /**
     * Rebuilds the list, shows the first tab, clears host, user and password, then selects and
     * loads the first account if there is one. The flag stops the selection listener from saving
     * the old form contents into row 0. With no accounts, the port, timeout and directory fields
     * keep their previous values.
     */
    public void refresh() {
        adjustingControls = true;
        updateSitesList();

        tabs.setSelectedIndex(0);
        hostField.setText("");
        userField.setText("");
        passField.setText("");

        if (sites.size() > 0) {
            sitesTable.setRowSelectionInterval(0, 0);
            currentSite = sites.get(0);
            loadSite(currentSite);
        }
        adjustingControls = false;
    }

    /**
     * The order of steps matters. The labels must be loaded before the panels that display them.
     * The form fields must exist before listPanel and accountPanel add tooltips to them and lay
     * them out. refresh runs last because it needs the table and the fields. The account panel
     * takes the list panel's preferred size so both columns are the same size. The grid places the
     * list at column 0 and the tabs at column 1, with the button row spanning both columns and
     * aligned right.
     */
    protected void init() {
        title = getStrings().getString("DialogTitle");
        hostTitle = getStrings().getString("HostLabel");
        userTitle = getStrings().getString("UsernameLabel");
        passTitle = getStrings().getString("PasswordLabel");
        rememberPassTitle = getStrings().getString("RemeberPasswordLabel");
        portTitle = getStrings().getString("PortLabel");
        timeoutTitle = getStrings().getString("TimeoutLabel");
        initialDirTitle = getStrings().getString("InitialDirectoryLabel");
        newButtonTitle = getStrings().getString("NewSiteLabel");
        copyButtonTitle = getStrings().getString("CopySiteLabel");
        deleteButtonTitle = getStrings().getString("DeleteSiteLabel");
        tabsLabelGeneral = getStrings().getString("GeneralTabLabel");
        tabsLabelAdvanced = getStrings().getString("AdvancedTabLabel");
        okButtonTitle = getStrings().getString("OKLabel");
        cancelButtonTitle = getStrings().getString("CancelLabel");
        defaultSiteName = getStrings().getString("NewSiteDefaultName");
        defaultCopySiteSuffix = getStrings().getString("CopiedSiteDefaultSuffix");
        errorPortNotANumber = getStrings().getString("PortInputNotANumber");
        errorTimeoutNotANumber = getStrings().getString("TimeoutInputNotANumber");

        hostField = new JTextField();
        userField = new JTextField();
        passField = new JPasswordField();
        passField.setFont(hostField.getFont());
        rememberPasswordCheckbox = new JCheckBox(rememberPassTitle);
        // On Mac the checkbox text is set to 10 points.
        if (Misc.usingMac) {
            rememberPasswordCheckbox.setFont(rememberPasswordCheckbox.getFont().deriveFont(10.0f));
        }
        portField = new IntegerPanel(0, 50000, 21, 1);
        timeoutField = new IntegerPanel(0, 60, 30, 1);
        initialDirField = new JTextField();

        JPanel lPanel = listPanel();
        JTabbedPane aPanel = accountPanel();
        aPanel.setPreferredSize(lPanel.getPreferredSize());

        GridBagLayout gbl = new GridBagLayout();
        Container container = getContentPane();
        container.setLayout(gbl);

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        container.add(lPanel, gbc);

        gbc.gridx++;// Account panel panel
        container.add(aPanel, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.EAST;
        container.add(buttonsPanel(), gbc);

        refresh();
    }

    /**
     * Builds the account table inside a scroll pane, with New, Copy and Delete below it. The model
     * makes only column 1 (the name) editable.
     */
    private JPanel listPanel() {
        DefaultTableModel model = new DefaultTableModel() {

            public boolean isCellEditable(int rowIndex, int mColIndex) {
                return (mColIndex != 0);
                // Icon column not editable (Name column can be edited)
            }
        };

        sitesTable = new JTable(model) {

            // When the name cell of the row that is already selected is clicked while an editor is
            // active, the cell is scrolled into view.
            public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
                super.changeSelection(rowIndex, columnIndex, toggle, extend);

                if (columnIndex == 1 && this.getSelectedRow() == rowIndex) {
                    // selected row of the table and name column was clicked

                    if (sitesTable.getCellEditor() != null &&
                            sitesTable.getCellEditor().shouldSelectCell(new EventObject(sitesTable))) {
                        // the cell is in edit-mode
                        scrollToVisible(sitesTable, rowIndex, columnIndex);
                    }
                }
            }
        };
        sitesTable.setToolTipText(getStrings().getString("ListTip"));
        sitesTable.setCellSelectionEnabled(false);
        sitesTable.setRowSelectionAllowed(true);

        Icon ico = new ImageIcon(FOLDER_IMAGE);
        // Each single-element column array creates one placeholder row holding the icon and an
        // empty name. updateSitesList removes this row during the first refresh.
        model.addColumn("Icon", new Object[]{ico});
        model.addColumn("Name", new Object[]{""});

        sitesTable.setShowGrid(false);
        sitesTable.setIntercellSpacing(new Dimension(0, 0));
        sitesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sitesTable.getTableHeader().setResizingAllowed(false);
        sitesTable.getTableHeader().setVisible(false);
        sitesTable.getTableHeader().setEnabled(false);
        sitesTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        TableColumn col = sitesTable.getColumnModel().getColumn(0);
        col.setPreferredWidth(20);
        col.setMinWidth(20);
        col.setMaxWidth(20);

        // The model reports Object for every column, so the Icon renderer is set explicitly to
        // draw the icon rather than its toString text.
        col.setCellRenderer(sitesTable.getDefaultRenderer(javax.swing.Icon.class));
        col = sitesTable.getColumnModel().getColumn(1);
        DefaultCellEditor editor = new DefaultCellEditor(new JTextField());
        // A mouse click count of 99 means clicking practically never starts a rename. Typing on
        // the selected row can still start the edit through JTable's keyboard handling.
        editor.setClickCountToStart(99);
        col.setCellEditor(editor);

        // About 200x150 pixels of the table are visible. The scroll pane always shows a vertical
        // bar and never a horizontal one.
        Dimension dim = new Dimension(200, 150);
        sitesTable.setPreferredScrollableViewportSize(dim);

        sitesTable.getModel().addTableModelListener(tableModelListener);
        sitesTable.addMouseListener(mouseAdapter);
        sitesTable.getSelectionModel().addListSelectionListener(listSelectionListener);

        JScrollPane scroll = new JScrollPane(sitesTable);
        scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBackground(Color.white);

        scroll.getViewport().setBackground(Color.white);

        newButton = new JButton(newButtonTitle);
        copyButton = new JButton(copyButtonTitle);
        deleteButton = new JButton(deleteButtonTitle);

        newButton.setToolTipText(getStrings().getString("NewButtonTip"));
        copyButton.setToolTipText(getStrings().getString("CopyButtonTip"));
        deleteButton.setToolTipText(getStrings().getString("DeleteButtonTip"));

        newButton.addActionListener(actionListener);
        copyButton.addActionListener(actionListener);
        deleteButton.addActionListener(actionListener);

        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 1;
        gbc.gridwidth = 3;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        p.add(scroll, gbc);

        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        p.add(newButton, gbc);

        gbc.gridx++;
        p.add(copyButton, gbc);

        gbc.gridx++;
        p.add(deleteButton, gbc);

        // The three list buttons get equal sizes.
        MiscAWT.equalizeButtons(new JComponent[]{newButton, copyButton, deleteButton});

        return p;
    }

    /**
     * Stores the tabs in a field because setEditable and refresh both use it.
     */
    private JTabbedPane accountPanel() {
        tabs = new JTabbedPane();

        tabs.add(tabsLabelGeneral, generalPanel());
        tabs.add(tabsLabelAdvanced, advancedPanel());

        return tabs;
    }

    /**
     * Host, user and password labels sit right-aligned in column 0, and their fields stretch in
     * column 1. The checkbox spans both columns on the right. An empty panel with weighty 1 takes
     * the spare height so the rows stay at the top.
     */
    private JPanel generalPanel() {

        hostField.setToolTipText(getStrings().getString("FTPFileDialog.HostFieldTip"));
        userField.setToolTipText(getStrings().getString("FTPFileDialog.UsernameFieldTip"));
        passField.setToolTipText(getStrings().getString("FTPFileDialog.PasswordFieldTip"));
        rememberPasswordCheckbox.setToolTipText(getStrings().getString("RemeberPasswordCheckboxTip"));

        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        p.add(new JLabel(hostTitle), gbc);
        gbc.gridy++;
        p.add(new JLabel(userTitle), gbc);
        gbc.gridy++;
        p.add(new JLabel(passTitle), gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;

        gbc.gridy = 0;
        gbc.gridx = 1;
        p.add(hostField, gbc);

        gbc.gridy++;
        p.add(userField, gbc);

        gbc.gridy++;
        p.add(passField, gbc);

        gbc.gridy++;
        gbc.gridx = 0;

        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 2;
        p.add(rememberPasswordCheckbox, gbc);

        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1.0;
        gbc.gridy++;
        p.add(new JPanel(), gbc);

        return p;
    }

    /**
     * A protected method that subclasses can override. It only places the port, timeout and
     * directory controls, which init created earlier. Port and timeout keep their preferred width,
     * while the directory field stretches.
     */
    protected JPanel advancedPanel() {

        portField.setToolTipText(getStrings().getString("PortTip"));
        timeoutField.setToolTipText(getStrings().getString("TimeoutTip"));
        initialDirField.setToolTipText(getStrings().getString("DefaultDirectoryTip"));

        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        p.add(new JLabel(portTitle), gbc);
        gbc.gridy++;
        p.add(new JLabel(timeoutTitle), gbc);
        gbc.gridy++;
        p.add(new JLabel(initialDirTitle), gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 1.0;
        gbc.gridy = 0;
        gbc.gridx = 1;
        p.add(portField, gbc);

        gbc.gridy++;
        p.add(timeoutField, gbc);

        gbc.gridy++;
        gbc.fill = GridBagConstraints.BOTH;
        p.add(initialDirField, gbc);

        gbc.weighty = 1.0;
        gbc.gridy++;
        p.add(new JPanel(), gbc);

        return p;
    }

    /**
     * Cancel is placed to the left of OK, and both get equal sizes. Both buttons use the shared
     * action listener.
     */
    private JPanel buttonsPanel() {
        okButton = new JButton(okButtonTitle);
        cancelButton = new JButton(cancelButtonTitle);

        okButton.addActionListener(actionListener);
        cancelButton.addActionListener(actionListener);

        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;

        p.add(cancelButton, gbc);
        gbc.gridx++;
        p.add(okButton, gbc);

        MiscAWT.equalizeButtons(new JComponent[]{cancelButton, okButton});

        return p;
    }

    /**
     * Any open edit is stopped first, so it does not write into a row that is about to be removed.
     * The model listener is detached while rows are removed and added so that these changes are
     * not treated as renames. Properties enumerate keys in no fixed order, which is why the list
     * is sorted before the rows are rebuilt. For example, a key ending in ".id" with value "42"
     * yields getAccount(42). A null result is skipped. A value that is not a number makes
     * Long.parseLong throw NumberFormatException.
     */
    private void updateSitesList() {
        if (sitesTable.getCellEditor() != null) {
            sitesTable.getCellEditor().stopCellEditing();
        }

        DefaultTableModel model = (DefaultTableModel)sitesTable.getModel();
        model.removeTableModelListener(tableModelListener);

        int rowcount = model.getRowCount();
        if (rowcount > 0) {
            for (int i = rowcount - 1; i >= 0; i--) {
                model.removeRow(i);
            }
        }
        sites.clear();

        Properties prefs = getStoredAccounts();

        for (Enumeration e = prefs.keys(); e.hasMoreElements();) {

            String s = (String)e.nextElement();
            if (s.endsWith(".id")) {
                String n = (String)prefs.get(s);
                long id = Long.parseLong(n);
                RemoteAccount account = getAccount(id);
                if (account != null) {
                    sites.add(account);
                }
            }
        }
        Collections.sort(sites);

        for (int i = 0; i < sites.size(); i++) {
            RemoteAccount a = sites.get(i);
            model.addRow(new Object[]{new ImageIcon(FOLDER_IMAGE), a.getName()});
        }
        model.addTableModelListener(tableModelListener);
    }

    public abstract RemoteAccount getAccount(long id);

    public abstract RemoteAccount createAccount(String name);

    /**
     * Picks a name no listed account uses by trying the base name, then the base name followed by
     * " 1", " 2" and so on. For example, if "Site" and "Site 1" both exist, the loop tries "Site",
     * then "Site 1", then settles on "Site 2". Clearing the selection only disables the form, and
     * currentSite still refers to the previous account. Selecting the new row at the end therefore
     * saves the form into that previous account before loading the new one. The new row is found
     * by name, which is unique because of the loop above.
     */
    public void newSite(String defaultName) {

        if (defaultName == null) {
            defaultName = defaultSiteName;
        }
        int suffix = 1;
        String defname = defaultName;

        boolean okName = false;

        while (!okName) {
            boolean goodname = true;
            for (int i = 0; i < sites.size(); i++) {
                RemoteAccount a = sites.get(i);
                if (a.getName().equals(defname)) {
                    goodname = false;
                }
            }
            if (goodname) {
                okName = true;
            } else {
                defname = defaultName + " " + suffix++;
            }
        }
        sitesTable.getSelectionModel().clearSelection();
        setEditable(false);
        RemoteAccount n = createAccount(defname);

        // Update the list
        updateSitesList();

        // and get the index of the new site and select this row
        int idx = -1;
        for(int i = 0 ; i < sites.size() ; i++) {
            RemoteAccount z = sites.get(i);
            if(z.getName().equals(n.getName())) idx = i;
        }
        sitesTable.getSelectionModel().setSelectionInterval(idx , idx);
    }

    /**
     * Returns at once if the cell is already fully visible or the table is not inside a viewport.
     * Otherwise the cell rectangle is converted to viewport coordinates. For example, a cell at
     * y=300 with the view scrolled to y=100 becomes y=200 before scrollRectToVisible is called.
     */
    public void scrollToVisible(JTable table, int rowIndex, int vColIndex) {
        if(isCellVisible(table , rowIndex , vColIndex)) return;
        if (!(table.getParent() instanceof JViewport)) {
            return;
        }
        JViewport viewport = (JViewport)table.getParent();

        // This rectangle is relative to the table where the
        // northwest corner of cell (0,0) is always (0,0).
        Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);

        // The location of the viewport relative to the table
        Point pt = viewport.getViewPosition();

        // Translate the cell location so that it is relative
        // to the view, assuming the northwest corner of the
        // view is (0,0)
        rect.setLocation(rect.x - pt.x, rect.y - pt.y);

        // Scroll the area into view
        viewport.scrollRectToVisible(rect);
    }

    /**
     * returns true if the cell is visible in its current scroll area
     * @param table - The corresponding table
     * @param rowIndex - The table row index of the cell
     * @param vColIndex - The table column index of the cell
     * @return boolean
     */
    public boolean isCellVisible(JTable table , int rowIndex, int vColIndex) {
        if (!(table.getParent() instanceof JViewport)) {
            return false;
        }
        JViewport viewport = (JViewport)table.getParent();

        // This rectangle is relative to the table where the
        // northwest corner of cell (0,0) is always (0,0).
        Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);

        // The location of the viewport relative to the table
        Point pt = viewport.getViewPosition();

        // Translate the cell location so that it is relative
        // to the view, assuming the northwest corner of the
        // view is (0,0)
        rect.setLocation(rect.x - pt.x, rect.y - pt.y);
        // The whole cell must fit inside the visible extent. With a 150-pixel-high extent, a
        // 16-pixel cell starting at y=140 ends at 156, so the method returns false.
        return new Rectangle(viewport.getExtentSize()).contains(rect);
    }
}
