package com.t4l.doc.swing;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * A dialog that keeps the user out of its owner like a modal dialog while it is showing, but
 * does not hold up the thread that shows it, so work can go on behind it.
 */
public class FakeModalDialog extends JDialog {

	private boolean blocking = false;

	public FakeModalDialog(Frame owner, String title) {
		super(owner, title, false);
	}

	public void setVisible(boolean b) {
		Frame owner = (Frame) getOwner();
		// blocking pairs each block() with exactly one unBlock(), so repeated calls with the same
		// value do not change the frame's count.
		if (owner instanceof ApplicationFrame && b != blocking) {
			blocking = b;
			if (b)
				((ApplicationFrame) owner).block();
			else
				((ApplicationFrame) owner).unBlock();
		}
		super.setVisible(b);
		if (b)
			toFront();
	}
}
