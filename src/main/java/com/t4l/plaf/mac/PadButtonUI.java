package com.t4l.plaf.mac;

/**
 * The UI of small command buttons such as "Edit...": a square shaded face that is always drawn.
 */
public class PadButtonUI extends SquareButtonUI {

	public PadButtonUI() {
		super(false, true);
	}
}
