/*
 * Registers the application under a trial period. It supplies its image, its name, version 1 and a
 * completion address prefix, and adds a step for upgrade codes. A committing register first checks
 * the serial with a non-committing call, where null means valid. A valid upgrade code then
 * requires an older qualifying code before the parent commits. The completion page may then be
 * opened.
 */
package com.t4l.ib.pixie;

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

public class PixieRegistrar extends TrialPeriodRegistrar {
	/**
	 * One shared instance, created when the class loads.
	 */
	public static final PixieRegistrar global = new PixieRegistrar();
	public BufferedImage getImage() {
		return Tech4Learning.getImage("ib/pixie/resources/regdialog.png");
	}
	public int getApplicationVersion() {
 		return 1;
	}
	public String getApplicationName() {
		return "Pixie";
	}
	public String getCompletionURL() {
		return "http://activation.example/pixie.php?regcode=";
	}
	
	public String register(String serialNumber, String name, boolean commit) {
		if (!commit) {
			// Calls that don't commit go straight to the parent, and the validity check below uses
			// this path.
			return super.register(serialNumber, name, commit);
		}

		//
		//first make sure that the code is valid
		//
		String r = register(serialNumber, name, false);
		boolean isValid = (r == null);
		if (!isValid) {
			// An invalid code is still passed to the committing parent call, so its result comes
			// from the parent.
			return super.register(serialNumber, name, commit);
		}

		// This result is returned when the older-code prompt is cancelled or rejected.
		String ret = "Missing or invalid code";
		if (Code.isUpgradeCode(serialNumber)) {
			// The registration dialog is hidden during the prompt and shown again only after a
			// failed entry.
			JDialog d = getDialog();
			if (d != null && d.isVisible()) {
				d.setVisible(false);
			}

			Font font = new Font("Dialog", Font.PLAIN, 12);
			// The prompt font size comes from the roaming "dialog.font.size" preference, with 12
			// as the default.
			font = font.deriveFont(
				PreferenceManager.roaming.getFloat(
					"dialog.font.size", 12.0f
				)
			);

			//
			//asking for the registration code of a qualifying product
			//
			String msg = 
				"To complete this upgrade, please enter the registration code from a qualifying Brightwork Software product.";
			SimpleTextBox stb = new SimpleTextBox(font, msg, Color.black, true);
			stb.setAlignment(0);
			SimpleTextBoxComponent stbc =
				new SimpleTextBoxComponent(stb, 350);
			String ocode = JOptionPane.showInputDialog(
				null,
				stbc
			);

			// A cancelled prompt gives null. Both null and a code that Code.isOldCode rejects with
			// argument 10 end without committing.
			if (ocode == null || (!Code.isOldCode(ocode, 10))) {
				String err =
					"You did not enter a valid registration code. " +
					"You must enter a valid code for a qualifying Brightwork Software " +
					"software product to confirm your eligibility for this upgrade.";
				MessageDialog.showErrorDialog(null, err);
				if (d != null) {
					d.setVisible(true);
				}
				return ret;
			}

			ret = super.register(serialNumber, name, commit);
			// After the parent commits, the completion address with the serial number appended is
			// opened only if registerOnline() is true. The parent's result is returned either way.
			if (registerOnline()) {
				String url = getCompletionURL();
				OSTricks.openURL(url + serialNumber); 
			}
			return ret;

		}
		return super.register(serialNumber, name, commit);
	}
	
	private String digupOldRegCode() { 
		String path = null; 
		if (OSTricks.usingMac) { 
			path = "/Applications/ImageBlender/imageblender.ini"; 
		} else { 
			path = "C:\\Program Files\\Brightwork Software\\ImageBlender\\imageblender.ini"; 
		} 
		File f = new File(path); 
		if (!f.exists()) { 
			f = MiscIO.findFile("imageblender.ini", null); 
			if (f == null || !f.exists()) { 
				return null; 
			} 
		} 

		String objectData = null; 
		try { 
			BufferedReader in = new BufferedReader(new FileReader(f)); 
			String str; 
			while ((str = in.readLine()) != null) { 
				if (str.startsWith("Registration Code")) { 
					objectData = str; 
				} 
			} 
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
