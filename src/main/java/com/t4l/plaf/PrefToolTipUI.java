package com.t4l.plaf;

import com.t4l.prefs.PreferenceManager;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 * Tool tips drawn at the dialog font size the user chose in the preferences
 * ("dialog.font.size"), so that larger dialog text also gives larger tool tips.
 */
public class PrefToolTipUI extends BasicToolTipUI {
	/**
	 * One instance serves every tool tip; the size is kept on each component's own font.
	 */
	static PrefToolTipUI sharedInstance = new PrefToolTipUI();

	/** Makes this the UI of every tool tip created from now on. */
	public static void initialize() {
		UIManager.put("ToolTipUI", PrefToolTipUI.class.getName());
		// UIDefaults first looks for a Class stored under the class name given for ToolTipUI, so
		// the class need not be found through a class loader.
		UIManager.put(PrefToolTipUI.class.getName(), PrefToolTipUI.class);
	}

	public static ComponentUI createUI(JComponent c) {
		return sharedInstance;
	}

	void updateFont(JComponent c) {
		// Until the preferences are opened, tool tips keep their own font.
		if (PreferenceManager.roaming == null) {
			return;
		}
		Font f = c.getFont();
		if (f == null) {
			f = UIManager.getFont("ToolTip.font");
		}
		float size = PreferenceManager.roaming.getFloat("dialog.font.size", f.getSize2D());
		// The font is only set when the size differs, so a setFont and its relayout are not
		// repeated on every paint.
		if (f.getSize2D() != size) {
			c.setFont(f.deriveFont(size));
		}
	}

	public Dimension getPreferredSize(JComponent c) {
		updateFont(c);
		return super.getPreferredSize(c);
	}

	public void paint(Graphics g, JComponent c) {
		updateFont(c);
		super.paint(g, c);
	}
}
