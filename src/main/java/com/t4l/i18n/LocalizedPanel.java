package com.t4l.i18n;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel that relabels itself when Localization walks the window tree.
 */
public abstract class LocalizedPanel extends JPanel implements Localizable {

	public LocalizedPanel() {
		super();
	}

	public LocalizedPanel(LayoutManager layout) {
		super(layout);
	}
}
