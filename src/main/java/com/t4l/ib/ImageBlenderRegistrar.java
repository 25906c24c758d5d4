/*
 * Supplies this application's name, image, version and completion address to TrialPeriodRegistrar
 * and adds an upgrade step when a code is committed. A valid upgrade code is committed only after
 * the user also enters an earlier code that passes Code.isOldCode. A private helper reads a
 * registration code from an ini file at a fixed install path or found by search.
 */
package com.t4l.ib;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.SimpleTextBox;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.registrar.Code;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SimpleTextBoxComponent;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class ImageBlenderRegistrar extends TrialPeriodRegistrar {

	/**
	 * Shared instance for the application.
	 */
	public static final ImageBlenderRegistrar global = new ImageBlenderRegistrar();

	public BufferedImage getImage() {
		return Tech4Learning.getImage("ib/resources/regdialog.png");
	}

	public int getApplicationVersion() {
		return 3;
	}

	public String getApplicationName() {
		return "ImageBlender";
	}

	public String getCompletionURL() {
		return "http://register.vendor.example/imageblender.php?regcode=";
	}

	/**
	 * With commit false it only delegates to the superclass, and a null result means the code is
	 * valid. With commit true the code is checked that way first, and invalid codes and valid
	 * non-upgrade codes go straight to the superclass commit.
	 */
	public String register(String srlNum, String name, boolean commit) {

		if (!commit) {
			return super.register(srlNum, name, commit);
		}

		String r = register(srlNum, name, false); // will check
		// whether it's a
		// valid code...

		boolean isValid = r == null;

		// if the code isn't valid, let the superclass handle it...
		if (!isValid) {
			return super.register(srlNum, name, commit);
		}

		String ret = "Missing or invalid code";

		if (Code.isUpgradeCode(srlNum)) {

			// The registration dialog is hidden while the prompt is up and shown again only if the
			// earlier code fails.
			JDialog d = getDialog();
			if (d != null && d.isVisible()) {
				d.setVisible(false);
			}

			Font font = new Font("Dialog", Font.PLAIN, 12);
			// The font size comes from the roaming preference, defaulting to 12.
			font = font.deriveFont(PreferenceManager.roaming.getFloat("dialog.font.size", 12.0F));

			String msg = "To complete this upgrade, please enter the registration code from a qualifying Brightwave product.";
			SimpleTextBox stb = new SimpleTextBox(font, msg, Color.black, true);
			stb.setAlignment(0);
			SimpleTextBoxComponent stbc = new SimpleTextBoxComponent(stb, 350.0F);

			String ocode = JOptionPane.showInputDialog(null, stbc);

			// Cancelling gives null and counts as failure. On success the commit result is
			// returned, and when registerOnline is true the completion page opens with the serial
			// appended.
			if (ocode != null && Code.isOldCode(ocode, 10)) {
				ret = super.register(srlNum, name, commit);
				if (registerOnline()) {
					String url = getCompletionURL();
					url += srlNum;
					OSTricks.openURL(url);
				}
				return ret;
			}

			String err = "You did not enter a valid registration code. You must enter a valid code for a qualifying Brightwave software product to confirm your eligibility for this upgrade.";
			MessageDialog.showErrorDialog(null, err);
			if (d != null) {
				d.setVisible(true);
			}
			// On failure the result is the preset "Missing or invalid code" message.
			return ret;
		}

		return super.register(srlNum, name, commit);
	}

	/**
	 * Tries the platform's fixed path and then a search by file name. Keeps the last line starting
	 * with "Registration Code", parses it as a table and returns that key's value, or null if
	 * there is no file or no such line.
	 */
	private String digupOldRegCode() {
		String path = null;
		if (OSTricks.usingMac) {
			path = "/Applications/ImageBlender/imageblender.ini";
		} else {
			path = "C:\\Program Files\\Brightwave\\ImageBlender\\imageblender.ini";
		}
		File file = new File(path);
		if (!file.exists()) {
			file = MiscIO.findFile("imageblender.ini", null);
			if (file == null || !file.exists()) {
				return null;
			}
		}

		BufferedReader in;
		String objectData = null;
		try {
			in = new BufferedReader(new FileReader(file));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("Registration Code")) {
					objectData = line;
				}
			}
			// A read error skips the close, but a line already found is still parsed.
			in.close();
		} catch (IOException e) {
		}

		String code = null;
		if (objectData != null && objectData.length() > 1) {
			Hashtable hash = MiscIO.readTable(objectData);
			code = (String) hash.get("Registration Code");
		}

		return code;
	}
}
