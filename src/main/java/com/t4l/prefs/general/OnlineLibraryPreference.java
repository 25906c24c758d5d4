/*
 * Shows two online media switches, one for the media server and one for Pics4Learning. Each has an
 * italic status line beneath it that is shown only when that service can't be used. load enables
 * each box from the service's current state and, when it is enabled, reads the box's roaming
 * boolean. save writes a box's value only while the box is enabled, so a stored setting is left as
 * it was while its service is unavailable.
 */
package com.t4l.prefs.general;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.Pics4Learning;
import com.t4l.util.Strings;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OnlineLibraryPreference extends Preference {

	static Strings strings = Preference.general_strings;
	
	JCheckBox onlineResources = new JCheckBox(strings.get("prefsOnlineResources"));
	JLabel expiredLabel = new JLabel();
	
	JCheckBox picsResources = new JCheckBox("Pics4Learning");
	JLabel picsErrorLabel = new JLabel();
	
	JPanel panel;
	ApplicationFrame frame;
		
	boolean showOnlineResources = false;
	
	public OnlineLibraryPreference(ApplicationFrame frame) {
		
		super(strings.get("Preference.OnlineMedia"), LIBRARY_GROUP);
		this.frame = frame;
		
		onlineResources.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip",strings.get("prefsOnlineResources")));
		picsResources.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip", "Pics4Learning"));
		
		panel = new JPanel(new GridBagLayout());
		
		// The italic font is derived from the label's starting font, so both status lines share
		// the same size and family.
		Font f = expiredLabel.getFont();
		expiredLabel.setFont(f.deriveFont(Font.ITALIC));
		picsErrorLabel.setFont(f.deriveFont(Font.ITALIC));
		
		GridBagConstraints c = new GridBagConstraints();
		
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3,3,3,3);
		c.gridx=0;
		c.gridy=0;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		
		// Row 0 is skipped, so the first box goes in row 1; GridBagLayout gives the empty row no
		// height.
		c.gridy++;
		
		c.insets = new Insets(3,6,3,6);
		panel.add(onlineResources, c);
		c.gridy++;
		// The wider left inset of 16 indents each status line under its check box.
		c.insets = new Insets(3,16,3,6);
		panel.add(expiredLabel, c);

		c.gridy++;
		c.insets = new Insets(3,6,3,6);
		panel.add(picsResources, c);
		c.gridy++;
		c.insets = new Insets(3,16,3,6);
		panel.add(picsErrorLabel, c);
		
		// This empty panel in column 1 takes all spare width and height, which keeps the boxes
		// packed at the top left.
		c.gridx++;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		panel.add(new JPanel(),c);

		// Both status lines start hidden; load decides whether each one is shown.
		expiredLabel.setVisible(false);
		picsErrorLabel.setVisible(false);
	}
	
	
	public void load() throws Exception {
		// Zero or fewer days left disables the media-server box. The note then reads "unknown"
		// when the server is unconnected or in an unknown state, and "expired" for any other
		// status.
		int d = com.t4l.swing.library.MediaServer.getDaysToExpiration();
		if (d <= 0) {
			// The box's ticked state is not reloaded while it is disabled, so it keeps whatever it
			// last showed.
			onlineResources.setEnabled(false);
			if (com.t4l.swing.library.MediaServer.getStatus() == com.t4l.swing.library.MediaServer.STATUS_UNCONNECTED
					|| com.t4l.swing.library.MediaServer.getStatus() == com.t4l.swing.library.MediaServer.STATUS_UNKNOWN) {
				expiredLabel.setText(strings.get("prefsOnlineResourcesUnknown"));
			} else {
				expiredLabel.setText(strings.get("prefsOnlineResourcesExpired"));
			}
			expiredLabel.setVisible(true);
		} else {
			onlineResources.setEnabled(true);
			onlineResources.setSelected(PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_MEDIASERVER, frame.getMediaLibraryDefaultState(LibraryPanel.KEY_MEDIASERVER)));
			expiredLabel.setVisible(false);
		}
		
		// An unconnected or unknown Pics4Learning status disables its box and shows the note. Any
		// other status enables the box and loads its stored value, falling back to the frame's
		// default.
		if (Pics4Learning.getStatus() == Pics4Learning.STATUS_UNCONNECTED
				|| Pics4Learning.getStatus() == Pics4Learning.STATUS_UNKNOWN) {
			picsResources.setEnabled(false);
			picsErrorLabel.setText(strings.get("prefsOnlineResourcesPics4LearningUnknown"));
			picsErrorLabel.setVisible(true);
		} else {
 			picsErrorLabel.setVisible(false);
			picsResources.setEnabled(true);
			picsResources.setSelected(PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_PICS4LEARNING, frame.getMediaLibraryDefaultState(LibraryPanel.KEY_PICS4LEARNING)));
		}
	}
	
	public boolean save() throws Exception {
		// Disabled boxes are skipped, so a value stored while the service was reachable is not
		// overwritten with an unloaded state.
		if (onlineResources.isEnabled()) {
			PreferenceManager.roaming.setBoolean(LibraryPanel.KEY_MEDIASERVER, onlineResources.isSelected());
		}
		if (picsResources.isEnabled()) {
			PreferenceManager.roaming.setBoolean(LibraryPanel.KEY_PICS4LEARNING, picsResources.isSelected());	
		}
	    return true; 
	}
	public boolean isDirty() { return false; }
	public JPanel getPanel() { return panel; }

    public void updatePreferenceLocale(Locale l) {
        
        strings.setLocale(l);
        
        onlineResources.setText(strings.get("prefsOnlineResources"));
        
		onlineResources.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip",strings.get("prefsOnlineResources")));
		picsResources.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip", "Pics4Learning"));
    }
	
}
