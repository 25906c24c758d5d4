package com.t4l.prefs.general;

import com.t4l.net.ProxySettings;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Offers the user an interface to set proxy server information.
 *
 */
public class ProxyPreference extends Preference {

    /**
     * The localized strings for the current locale.
     */
    static Strings strings = Preference.general_strings;

    /**
     * Checkbox for whether to use the proxy settings or not.
     */
    JCheckBox useProxySettings = new JCheckBox(
        strings.get("prefsProxyUseProxy"));

    /**
     * Label for the proxy address field.
     */
    JLabel proxyLabel = new JLabel(strings.get("prefsProxyServerLabel"));

    /**
     * Label for the proxy port field.
     */
    JLabel portLabel = new JLabel(strings.get("prefsProxyPortLabel"));

    /**
     * Text field that holds the proxy server address.
     */
    JTextField proxyField = new JTextField(15);

    /**
     * Text field that holds the proxy server port number.
     */
    JTextField portField = new JTextField(5);

    /**
     * Checkbox that determines whether or not user specific settings are used.
     */
    JCheckBox useUserSettings = new JCheckBox(
        strings.get("prefsProxyUserLabel"));

    /**
     * The label for the name field.
     */
    JLabel nameLabel = new JLabel(strings.get("prefsProxyIDLabel"));

    /**
     * The label for the password field.
     */
    JLabel passwordLabel = new JLabel(strings.get("prefsProxyPasswordLabel"));

    /**
     * The text field for the proxy username.
     */
    JTextField nameField = new JTextField(15);

    /**
     * The password field for the proxy account.
     */
    JPasswordField passwordField = new JPasswordField(15);

    /**
     * An additional explanatory label shown below the proxy fields.
     */
    JLabel extraLabel = new JLabel(strings.get("prefsProxyExtraLabel"));

    /**
     * The listener for the two state checkboxes.
     */
    ActionListener actionListener;

    /**
     * The main GUI component.
     */
    JPanel panel;

    /**
     * Creates the proxy tab.
     */
    public ProxyPreference() {
        // Registers this tab under the proxy group; no display name is passed, unlike the spelling
        // and tooltip tabs.
        super(PROXY_GROUP);
        useProxySettings.setToolTipText(strings.get("prefsProxyUseProxyTooltip"));
        proxyField.setToolTipText(strings.get("prefsProxyServerLabelTooltip"));
        portField.setToolTipText(strings.get("prefsProxyPortLabelTooltip"));
        useUserSettings.setToolTipText(strings.get("prefsProxyUserLabelToolTip"));
        nameField.setToolTipText(strings.get("prefsProxyIDLabelTooltip"));
        passwordField.setToolTipText(strings.get("prefsProxyPasswordLabelTooltip"));
        panel = new JPanel(new GridBagLayout());

        // The single constraints object is mutated between adds, so each add inherits every field
        // set before it; reordering these steps changes the layout of later widgets.
        GridBagConstraints c = new GridBagConstraints();
        // The 16 pixel left inset indents the labels under their checkbox, against the 3 pixel
        // inset used elsewhere.
        Insets indent = new Insets(3, 16, 3, 3);
        Insets norm = new Insets(3, 3, 3, 3);
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.insets = norm;
        c.gridwidth = 2;
        panel.add(useProxySettings, c);
        c.gridy++;
        c.insets = indent;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.EAST;
        panel.add(proxyLabel, c);
        c.gridy++;
        panel.add(portLabel, c);
        // Step back up one row so the proxy field shares a row with its label in the second
        // column.
        c.gridy--;
        c.gridx++;
        c.anchor = GridBagConstraints.WEST;
        c.insets = norm;
        panel.add(proxyField, c);
        c.gridy++;
        panel.add(portField, c);
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 2;
        c.insets = indent;
        // Spans both columns so the explanatory text sits under the label and field pair.
        panel.add(extraLabel, c);
        c.gridy++;
        c.gridwidth = 2;
        c.insets = norm;
        panel.add(useUserSettings, c);
        c.gridy++;
        c.insets = indent;
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = 1;
        panel.add(nameLabel, c);
        c.gridy++;

        panel.add(passwordLabel, c);
        // Same back-step as for the proxy fields: name and password fields go beside their labels.
        c.gridy--;
        c.gridx++;
        c.anchor = GridBagConstraints.WEST;
        c.insets = norm;
        panel.add(nameField, c);
        c.gridy++;

        panel.add(passwordField, c);
        // Only the filler panel added below gets vertical weight, which pushes the rows to the
        // top.
        c.weighty = 1.0;
        c.gridy++;
        // Matches the password field font to the name field so both fields look alike.
        passwordField.setFont(nameField.getFont());
        panel.add(new JPanel(), c);

        // One listener serves both checkboxes and ignores its event, so load can call it with null
        // to sync the enabled state and label colours.
        actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    proxyField.setEnabled(useProxySettings.isSelected());
                    portField.setEnabled(useProxySettings.isSelected());
                    useUserSettings.setEnabled(useProxySettings.isSelected());
                    // Name and password are editable only when both the proxy and the user
                    // checkboxes are selected.
                    nameField.setEnabled(useProxySettings.isSelected() &&
                        useUserSettings.isSelected());
                    passwordField.setEnabled(useProxySettings.isSelected() &&
                        useUserSettings.isSelected());

                    // The user checkbox is disabled whenever the proxy checkbox is off, so this
                    // greys the name and password labels even if user settings stay selected.
                    if ((useUserSettings.isSelected() ==
                            true && useUserSettings.isEnabled() == true)) {
                        nameLabel.setForeground(Color.black);
                        passwordLabel.setForeground(Color.black);
                    } else {
                        nameLabel.setForeground(Color.gray);
                        passwordLabel.setForeground(Color.gray);
                    }

                    if ((useProxySettings.isSelected() == true)) {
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
     * Reads the settings and updates the GUI.
     *
     * @exception Exception if the proxy settings cannot be read
     */
    public void load() throws Exception {
        // The code reads index 0 as the host and 1 as the port, and index 0 as the name and 1 as
        // the password in the user info.
        String[] proxySettings = ProxySettings.getHttpProxy();
        String[] userInfo = ProxySettings.getUserInfo();

        // A null result or an empty host means no proxy; the text fields then keep whatever they
        // held before.
        if (proxySettings == null || proxySettings[0].length() == 0) {
            useProxySettings.setSelected(false);
        } else {
            useProxySettings.setSelected(true);
            proxyField.setText(proxySettings[0]);
            portField.setText(proxySettings[1]);
        }

        if (userInfo == null) {
            useUserSettings.setSelected(false);
        } else {
            useUserSettings.setSelected(true);
            nameField.setText(userInfo[0]);
            passwordField.setText(userInfo[1]);
        }

        // Runs after both checkboxes are set, because setSelected does not fire the action
        // listener and the enabled state depends on both.
        actionListener.actionPerformed(null);
    }

    /**
     * Saves the settings.
     *
     * @return true
     * @exception Exception if the proxy settings cannot be written
     */
    public boolean save() throws Exception {
        if (useProxySettings.isSelected()) {
            // An empty or unparsable port is saved as -1, the same value used when the proxy is
            // switched off.
            int port = -1;

            try {
                if (portField.getText().length() > 0) {
                    port = Integer.parseInt(portField.getText());
                }
            } catch (Exception e) {
            }

            ProxySettings.setHttpProxy(proxyField.getText(), port);

            if (useUserSettings.isSelected()) {
                ProxySettings.setUserInfo(nameField.getText(),
                    new String(passwordField.getPassword()));
            } else {
                ProxySettings.setUserInfo(null, null);
            }
        } else {
            ProxySettings.setHttpProxy(null, -1);
            ProxySettings.setUserInfo(null, null);
        }
        // Proxy settings are written to the non-roaming store, unlike the other tabs here, which
        // use the roaming store.
        PreferenceManager.nonroaming.save();

        return true;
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
     * Updates the locale in response to a user change.
     *
     * @param l
     *            a valid locale.
     */
    public void updatePreferenceLocale(Locale l) {
        strings.setLocale(l);
        this.useProxySettings.setText(strings.get("prefsProxyUseProxy"));
        this.proxyLabel.setText(strings.get("prefsProxyServerLabel"));
        this.portLabel.setText(strings.get("prefsProxyPortLabel"));
        this.useUserSettings.setText(strings.get("prefsProxyUserLabel"));
        this.nameLabel.setText(strings.get("prefsProxyIDLabel"));
        this.passwordLabel.setText(strings.get("prefsProxyPasswordLabel"));
        this.extraLabel.setText(strings.get("prefsProxyExtraLabel"));
        useProxySettings.setToolTipText(strings.get("prefsProxyUseProxyTooltip"));
        proxyField.setToolTipText(strings.get("prefsProxyServerLabelTooltip"));
        portField.setToolTipText(strings.get("prefsProxyPortLabelTooltip"));
        useUserSettings.setToolTipText(strings.get("prefsProxyUserLabelToolTip"));
        nameField.setToolTipText(strings.get("prefsProxyIDLabelTooltip"));
        passwordField.setToolTipText(strings.get("prefsProxyPasswordLabelTooltip"));

    }

}
