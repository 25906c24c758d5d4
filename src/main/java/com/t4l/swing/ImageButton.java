package com.t4l.swing;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button standing for a picture on the web: its text is the picture's name and its "src" client
 * property the picture's address, so a listener can fetch the picture when it is pressed.
 */
public class ImageButton extends JButton {

	public ImageButton(String name, Icon icon, String src) {
		super(name, icon);
		// The picture's address, read back with getClientProperty("src").
		putClientProperty("src", src);
		// The name sits centred below the icon.
		setVerticalTextPosition(BOTTOM);
		setHorizontalTextPosition(CENTER);
	}
}
