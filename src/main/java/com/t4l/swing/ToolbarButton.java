package com.t4l.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

/**
 * A flat tool bar button. Its face is shaded only while the mouse is over it, while it is selected
 * or while it has focus (the three shadow fields give how dark), and its frame is drawn only then
 * unless borderAlwaysPainted is set. A toggle button keeps its selected state between clicks. The
 * second click of a double click is dropped unless setSuppressDoubleClickEvents(false) is called.
 */
public class ToolbarButton extends JButton {
	/** Alpha of the black shading over the face, from 0 (none) to 1 (black). */
	public float indicatedShadow = 0.12f;
	public float selectedShadow = 0.25f;
	public float focusedShadow = 0.06f;

	boolean borderAlwaysPainted = false;
	boolean suppressDoubleClickEvents = true;
	// negative flags: these are read while JButton's constructor sets the text and icon
	boolean textHidden;
	boolean smallIcon;
	/**
	 * These hold the text and icon as given, so hiding the text or shrinking the icon can be
	 * undone.
	 */
	String fullText;
	Icon fullIcon;

	protected JPopupMenu popupMenu;

	public ToolbarButton(Action action) {
		this(action, 2, false, false);
	}

	public ToolbarButton(Action action, int inset, boolean borderAlwaysPainted, boolean toggle) {
		super();
		initialize(inset, borderAlwaysPainted, toggle);
		setAction(action);
	}

	/** imageFile is a resource path below com/t4l/, for example "ib/resources/x.png". */
	public ToolbarButton(String imageFile, String text, String tip) {
		this(loadIcon(imageFile), text, tip);
	}

	public ToolbarButton(String imageFile, String text, String tip, int inset,
			boolean borderAlwaysPainted, boolean toggle) {
		this(loadIcon(imageFile), text, tip, inset, borderAlwaysPainted, toggle);
	}

	public ToolbarButton(Icon icon, String tip) {
		this(icon, null, tip);
	}

	public ToolbarButton(Icon icon, String text, String tip) {
		this(icon, text, tip, 2, false, false);
	}

	public ToolbarButton(Icon icon, String text, String tip, int inset,
			boolean borderAlwaysPainted, boolean toggle) {
		super(text, icon);
		initialize(inset, borderAlwaysPainted, toggle);
		setToolTipText(tip);
	}

	private void initialize(int inset, boolean borderAlwaysPainted, boolean toggle) {
		this.borderAlwaysPainted = borderAlwaysPainted;
		if (toggle) {
			// With a toggle model each click flips the selected state, and getShadow keeps the
			// face shaded while it is selected.
			setModel(new JToggleButton.ToggleButtonModel());
		}
		setMargin(new Insets(inset, inset, inset, inset));
		setRolloverEnabled(true);
		// The face is left unfilled and transparent so paintComponent can draw its own shading
		// over the parent's background.
		setContentAreaFilled(false);
		setFocusPainted(false);
		setOpaque(false);
	}

	static Icon loadIcon(String imageFile) {
		// The leading slash makes the path start at the classpath root. A missing resource gives a
		// null icon, and the button shows none.
		URL url = ToolbarButton.class.getResource("/com/t4l/" + imageFile);
		if (url == null) {
			return null;
		}
		return new ImageIcon(url);
	}

	public JPopupMenu getPopupMenu() {
		return popupMenu;
	}

	public void setSuppressDoubleClickEvents(boolean b) {
		suppressDoubleClickEvents = b;
	}

	protected void processMouseEvent(MouseEvent e) {
		// Only press, release and click events with a count above 1 are dropped. Enter, exit and
		// motion events still pass, so rollover keeps working.
		if (suppressDoubleClickEvents && e.getClickCount() > 1
				&& (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_RELEASED
						|| e.getID() == MouseEvent.MOUSE_CLICKED)) {
			e.consume();
			return;
		}
		super.processMouseEvent(e);
	}

	public void setText(String text) {
		fullText = text;
		// While the text is hidden a new text is kept but not shown.
		super.setText(textHidden ? null : text);
	}

	/** Hides or shows the button's text; the text itself is kept. */
	public void setTextVisible(boolean b) {
		textHidden = !b;
		super.setText(b ? fullText : null);
	}

	public void setIcon(Icon icon) {
		fullIcon = icon;
		// While icons are small, a new icon is shrunk as it is set, and the full-size one is kept.
		super.setIcon(smallIcon ? shrink(icon) : icon);
	}

	/** Large shows icons at their own size; otherwise icons over 20 pixels are shrunk to 20. */
	public void setLargeIcon(boolean b) {
		smallIcon = !b;
		super.setIcon(b ? fullIcon : shrink(fullIcon));
	}

	static Icon shrink(Icon icon) {
		if (!(icon instanceof ImageIcon)) {
			return icon;
		}
		// The longer side becomes 20 and the aspect ratio is kept. For example, 40x30 becomes
		// 20x15. A null icon or one that is not an ImageIcon is returned unchanged.
		int w = icon.getIconWidth(), h = icon.getIconHeight();
		int max = Math.max(w, h);
		if (max <= 20) {
			return icon;
		}
		Image image = ((ImageIcon) icon).getImage();
		return new ImageIcon(image.getScaledInstance(w * 20 / max, h * 20 / max, Image.SCALE_SMOOTH));
	}

	/** How dark the face is shaded now, 0 when the button is idle. */
	float getShadow() {
		ButtonModel m = getModel();
		// A disabled button is never shaded, so its frame is drawn only if borderAlwaysPainted is
		// set.
		if (!isEnabled()) {
			return 0;
		}
		// A press counts only while armed. Dragging off the button while pressed drops the shading
		// to the rollover level.
		if (m.isSelected() || (m.isPressed() && m.isArmed())) {
			return selectedShadow;
		} else if (m.isRollover()) {
			return indicatedShadow;
		} else if (hasFocus()) {
			return focusedShadow;
		}
		return 0;
	}

	protected void paintBorder(Graphics g) {
		// The frame appears exactly when the face is shaded, unless borderAlwaysPainted is set.
		if (borderAlwaysPainted || getShadow() > 0) {
			super.paintBorder(g);
		}
	}

	protected void paintComponent(Graphics g0) {
		float shadow = getShadow();
		if (shadow > 0) {
			// A copy of the graphics keeps the antialiasing hint and colour from reaching
			// super.paintComponent.
			Graphics2D g = (Graphics2D) g0.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// For example, a shadow of 0.25 gives alpha 63. Values above 1 are capped at 255.
			g.setColor(new Color(0, 0, 0, Math.min(255, (int) (shadow * 255))));
			g.fillRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 6, 6);
			g.dispose();
		}
		super.paintComponent(g0);
	}
}
