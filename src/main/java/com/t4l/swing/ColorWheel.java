/*
 * Draws a picker grid of colored cells and tracks one selected color. update_Arrays splits
 * defaultWidth × defaultHeight into defaultRows × defaultCols cells, giving every column but the
 * last an HSB color and the last a gray ramp, and createDefaultImage paints those cells into an
 * image cached by size. Mouse presses and drags pick the color of the cell under the pointer or,
 * outside the cells, a screen pixel read through a Robot; arrow keys step through the cells by
 * index. Each change stores selectedColor, repaints and notifies registered ActionListeners, and
 * every lookup scans the parallel rects and colors arrays.
 */
package com.t4l.swing;

import com.t4l.Tech4Learning;
import com.t4l.awt.ColorList;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.job.JobManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ColorWheel extends JPanel {

	protected int defaultWidth = 200;
	protected int defaultHeight = 100;
	protected int defaultRows = 10;
	protected int defaultCols = 20;
	/**
	 * Caches generated images keyed by Dimension; since Dimension compares by width and height,
	 * equal sizes share one image.
	 */
	private Hashtable table = new Hashtable();
	protected Robot robot;
	/**
	 * With the default grid the gray column holds 127 rather than 128, so this starting gray
	 * matches no cell and nothing is outlined until a grid color is chosen.
	 */
	protected Color selectedColor = Color.gray;
	/**
	 * Created on the first addActionListener call; null means no listener has been added yet.
	 */
	protected Vector listeners;
	protected BufferedImage image;
	/**
	 * rects[i] and colors[i] describe the same cell, stored row by row at index row * defaultCols
	 * + column.
	 */
	protected Rectangle2D[] rects;
	protected Color[] colors;

	/**
	 * Returns the default colorwheel image used in the color picker
	 */
	public BufferedImage getDefaultImage(Dimension d) {
		// A cache miss builds the image, which also rebuilds rects and colors from the current
		// grid fields, and then reads it back from the table.
		BufferedImage cachedImage = (BufferedImage) table.get(d);
		if (cachedImage == null) {
			createDefaultImage(d, false);
			return ((BufferedImage) table.get(d));
		}
		return (cachedImage);
	}

	/**
	 * Creates a new gradient set of colors for this image & colorwheel
	 */
	public void createDefaultImage(Dimension d, boolean useRYB) {
		BufferedImage bi = ImageUtilities.checkoutImage(d.width, d.height, 1,
				true);
		// Rebuilds the cell arrays first so the painted image matches the current grid settings.
		update_Arrays();
		Graphics2D g = bi.createGraphics();
		// Draw the images using the arrays
		//
		for (int i = 0; i < rects.length; i++) {
			// Grab the rect, make it bigger to avoid seams
			Rectangle2D r = rects[i];
			// Each cell is widened by 2 on the right; cells in a row are filled left to right, so
			// the next cell paints over the overlap and hides gaps between fractional cell edges.
			Rectangle2D nr = new Rectangle2D.Double(r.getX(), r.getY(), r
					.getWidth() + 2, r.getHeight());

			// Fill with the color
			g.setColor(colors[i]);
			g.fill(nr);
		}
		table.put(d, bi);
	}

	/**
	 * Recomputes rects and colors from the four grid fields and must run again after any of them
	 * change. With the defaults (200 × 100, 10 rows, 20 columns) each cell is 10 × 10 and columns
	 * 0 to 18 spread hue over mainWidth 190.
	 */
	public void update_Arrays() {

		// Calculate row/col
		float col = (float) defaultWidth / defaultCols;
		float row = (float) defaultHeight / defaultRows;

		// Calculate offsets (for center item)
		float halfcol = col * 0.5f;
		float halfrow = row * 0.5f;
		float mainWidth = defaultWidth - col;

		// Initialize arrays
		rects = new Rectangle2D[defaultRows * defaultCols];
		colors = new Color[defaultRows * defaultCols];

		for (int y = 0; y < defaultRows; y++) {
			float ry = y * row;

			// Find saturation & brightness
			float sat;
			float bri;
			// Upper half: saturation rises with the row center while brightness stays full; lower
			// half: saturation is full and brightness falls. Defaults: row 0 center 5 gives sat 5
			// / 50 = 0.1, row 9 center 95 gives bri 1 - 45 / 75 = 0.4.
			if (ry + halfrow <= (defaultHeight / 2)) {
				sat = (ry + halfrow) / (defaultHeight / 2f);
				bri = 1.0f;
			} else {
				sat = 1.0f;
				bri = 1.0f - (((ry + halfrow) - (defaultHeight * 0.5f)) / ((defaultHeight) * 0.75f));
			}

			// Find gray levels
			int g;
			// The first and last rows are pinned to white and black; other rows fall linearly,
			// e.g. row 5 at ry 50 gives 255 - 127.5, truncated to 127. The clamps below keep the
			// value a legal color component.
			if (y == 0)
				g = 255; // Top of slider
			else if (y == defaultRows - 1)
				g = 0; // Bottom of slider
			else
				g = (int) (255 - (255 * (ry / defaultHeight)));

			if (g < 0)
				g = 0;
			if (g > 255)
				g = 255;

			for (int x = 0; x < defaultCols; x++) {
				float rx = x * col;
				rects[y * defaultCols + x] = new Rectangle2D.Float(rx, ry, col,
						row);

				// Hue comes from the cell center over the width without the gray column: column 0
				// gives 5 / 190 ≈ 0.026 and column 18 gives 185 / 190 ≈ 0.974.
				if (x < defaultCols - 1) {
					float hue = (rx + halfcol) / mainWidth;
					colors[y * defaultCols + x] = Color
							.getHSBColor(hue, sat, bri);
				} else {
					colors[y * defaultCols + x] = new Color(g, g, g);
				}
			}
		}
	}

	public ColorWheel() {
		this(null, null, 0, 0, 0, 0);
	}

	public ColorWheel(BufferedImage bi) {
		this(null, bi, 0, 0, 0, 0);
	}

	public ColorWheel(Robot r) {
		this(r, null, 0, 0, 0, 0);
	}

	public ColorWheel(int w, int h, int r, int c) {
		this(null, null, w, h, r, c);
	}

	/**
	 * Every other constructor lands here; zero or negative sizes keep the field defaults, and a
	 * null image means a generated one.
	 */
	public ColorWheel(Robot r, BufferedImage bi, int tw, int th, int tr, int tc) {
		// Must run first, because the size calls below read image.
		initImage(bi, tw, th, tr, tc);
		// Twelve pixels of padding leave room around the centered image for the one-pixel black
		// frame drawn in paint.
		setPreferredSize(new Dimension(image.getWidth() + 12, image.getHeight()
				+ 12));
		setMaximumSize(new Dimension(image.getWidth() + 12, image.getHeight()
				+ 12));
		setSize(getPreferredSize());
		MouseListeners x = new MouseListeners(this);
		addMouseListener(x);
		addMouseMotionListener(x);
		KeyListeners k = new KeyListeners();
		addKeyListener(k);
		robot = r;
		// Without a supplied Robot one is created; if that throws, robot stays null and clicks
		// outside the cells leave the color unchanged.
		if (r == null) {
			try {
				robot = new Robot();
			} catch (Throwable e) {
				/* No Robot! */
			}
		}
		setToolTipText("Click and drag to select a color.");
		setCursor(eyeDropperCursor);
	}

	/**
	 * Takes each grid value only when it is positive and differs, marking the state dirty. A
	 * cached default image does not rebuild the arrays, which is why the final update_Arrays call
	 * is needed.
	 */
	protected void initImage(BufferedImage bi, int tw, int th, int tr, int tc) {
		boolean dirty = false;
		if (tw > 0 && tw != defaultWidth) {
			defaultWidth = tw;
			dirty = true;
		}
		if (th > 0 && th != defaultHeight) {
			defaultHeight = th;
			dirty = true;
		}
		if (tr > 0 && tr != defaultRows) {
			defaultRows = tr;
			dirty = true;
		}
		if (tc > 0 && tc != defaultCols) {
			defaultCols = tc;
			dirty = true;
		}
		if (bi == null) {
			bi = getDefaultImage(new Dimension(defaultWidth, defaultHeight));
		}
		if (bi != image) {
			image = bi;
			dirty = true;
		}
		if (dirty) {
			update_Arrays();
		}
	}

	/**
	 * Shared by paint, setColor, updateToolTip and getToolTipLocation; every getWheelBounds call
	 * overwrites it.
	 */
	protected Rectangle r = new Rectangle();

	/**
	 * Centers the image in the panel, e.g. a 212 × 112 panel with a 200 × 100 image gives origin
	 * (6, 6), and returns the shared field r itself.
	 */
	public Rectangle getWheelBounds() {
		r.x = getWidth() / 2 - image.getWidth() / 2;
		r.y = getHeight() / 2 - image.getHeight() / 2;
		r.width = image.getWidth();
		r.height = image.getHeight();

		return r;
	}

	public void paint(Graphics g) {
		super.paint(g);
		getWheelBounds();
		g.drawImage(image, r.x, r.y, null);
		g.setColor(Color.black);
		g.drawRect(r.x - 1, r.y - 1, r.width + 1, r.height + 1);
		// When disabled, a half-transparent white layer dims the grid.
		if (!isEnabled()) {
			g.setColor(new Color(255, 255, 255, 128));
			g.fillRect(r.x, r.y, r.width, r.height);
		}
		// Outlines the selected cell in the color from MiscAWT.invert; a color found in no cell,
		// such as one sampled from the screen, gets no outline.
		Rectangle2D h = colorToRect(selectedColor);
		if (h != null) {
			g.setColor(MiscAWT.invert(selectedColor));
			g.drawRect(r.x + (int) h.getX(), r.y + (int) h.getY() - 1,
					(int) h.getWidth() + 1, (int) h.getHeight() + 1);
		}
	}

	public void addActionListener(ActionListener a) {
		if (listeners == null)
			listeners = new Vector();
		listeners.add(a);
	}

	public void removeActionListener(ActionListener a) {
		if (listeners == null)
			return;
		listeners.remove(a);
	}

	/**
	 * Each listener gets its own new event with id 0 and command "ColorWheel changed", called in
	 * the order the listeners were added.
	 */
	public void fireActionListeners() {
		if (listeners == null)
			return;
		for (int a = 0; a < listeners.size(); a++) {
			((ActionListener) listeners.elementAt(a)).actionPerformed(new ActionEvent(
					this, 0, "ColorWheel changed"));
		}
	}

	/**
	 * Converts the event point to image coordinates using the bounds just computed, and a cell
	 * containing it wins. Otherwise, or if the lookup throws, the pixel under the pointer is read
	 * from the screen. Listeners are notified in every case, even when no Robot exists and the
	 * color stays the same.
	 */
	public void setColor(MouseEvent e) {
		try {
			getWheelBounds();
			// We'll try to find the color within the Colorwheel first...
			Color t = pointToRectColor(new Point(e.getPoint().x - r.x,
					e.getPoint().y - r.y));
			if (t != null) {
				setColor(t, true);
				repaint();
				fireActionListeners();
				return;
			}
		} catch (Exception e2) {
			/* failed to find point */
		}

		/*
		 * It wasn't in the ColorWheel, so snap up a chosen color from the
		 * screen!
		 */
		if (robot != null) {
			Point p = e.getPoint();
			SwingUtilities.convertPointToScreen(p, this);
			// Captures a single 1 × 1 pixel at the point converted from panel to screen
			// coordinates.
			BufferedImage bkgnd = robot.createScreenCapture(new Rectangle(p.x,
					p.y, 1, 1));
			setColor(new Color(bkgnd.getRGB(0, 0)), true);
		}
		repaint();
		fireActionListeners();
	}

	/**
	 * Rectangle2D.contains includes the left and top edges but not the right and bottom, so a
	 * point on a shared edge belongs to the cell to its right or below.
	 */
	private Color pointToRectColor(Point p) {
		for (int i = 0; i < rects.length; i++) {
			if (rects[i].contains(p))
				return colors[i];
		}
		return null;
	}

	private Color rectToColor(Rectangle2D r) {
		for (int i = 0; i < rects.length; i++) {
			if (rects[i].equals(r))
				return colors[i];
		}
		return null;
	}

	/**
	 * Returns the first cell whose color equals c, comparing RGB and alpha, or null when none
	 * matches.
	 */
	public Rectangle2D colorToRect(Color c) {
		for (int i = 0; i < rects.length; i++) {
			if (colors[i].equals(c))
				return rects[i];
		}
		return null;
	}

	private Rectangle2D pointToRect(Point p) {
		for (int i = 0; i < rects.length; i++) {
			if (rects[i].contains(p))
				return rects[i];
		}
		return null;
	}

	/**
	 * Returns 0 when nothing matches, so an unknown color acts as the top-left cell for keyboard
	 * moves and cell locations.
	 */
	private int findPos(Object[] h, Object n) {
		for (int i = 0; i < h.length; i++) {
			if (h[i].equals(n)) {
				return i;
			}
		}
		return 0;
	}

	/* Keyboard support! */
	private void slideRect(int x, int y) {
		// Moves by linear index: a vertical step of y rows is y * defaultCols and is dropped if it
		// would leave the array, and the horizontal step then wraps across row ends. Defaults:
		// cell 19 (row 0, last column) moving right becomes cell 20, row 1 column 0; cell 5 moving
		// up stays at 5. The final clamp keeps the index in range.
		int cPos = findPos(colors, selectedColor);

		int ny = y;
		ny *= defaultCols;

		// Check to see if we've hit the top or bottom of the columns
		if (cPos + ny < 0) {
			ny = 0;
		}

		if (cPos + ny >= colors.length) {
			ny = 0;
		}

		cPos = cPos + x + ny;

		if (cPos < 0)
			cPos = 0;
		else if (cPos >= colors.length)
			cPos = colors.length - 1;

		setColor(colors[cPos], true);
		repaint();
		fireActionListeners();
	}

	public Color getColor() {
		return selectedColor;
	}

	/**
	 * Stores and repaints only; the callers fire the listeners themselves.
	 */
	public void setColor(Color c, boolean fromMouseEvent) {
		selectedColor = c;
		repaint();
	}

	static class MouseListeners extends MouseAdapter implements
			MouseMotionListener {
		/**
		 * Records whether the background job was running at press time, so release restores only
		 * what the press paused.
		 */
		boolean wasActive;
		final ColorWheel wheel;

		MouseListeners(ColorWheel wheel) {
			this.wheel = wheel;
			wasActive = false;
		}

		public void mouseDragged(MouseEvent e) {
			if (wheel.isEnabled())
				wheel.setColor(e);
		}

		public void mouseMoved(MouseEvent e) {
			if (wheel.isEnabled())
				wheel.updateToolTip(e);
		}

		public void mousePressed(MouseEvent e) {
			// Background jobs are paused while the mouse is held and resumed on release only if
			// they were active before.
			if (JobManager.background.isActive()) {
				wasActive = true;
				JobManager.background.setActive(false);
			} else {
				wasActive = false;
			}
			if (wheel.isEnabled())
				wheel.setColor(e);
		}

		public void mouseReleased(MouseEvent e) {
			if (wasActive)
				JobManager.background.setActive(true);
		}
	}

	/**
	 * Arrow keys move the selection one cell; Enter and Space notify listeners without changing
	 * the color. Keys are ignored while disabled.
	 */
	class KeyListeners implements KeyListener {
		public void keyTyped(KeyEvent event) {
		}

		public void keyPressed(KeyEvent e) {
			if (isEnabled()) {
				if (e.getKeyCode() == KeyEvent.VK_UP)
					slideRect(0, -1);
				if (e.getKeyCode() == KeyEvent.VK_DOWN)
					slideRect(0, 1);
				if (e.getKeyCode() == KeyEvent.VK_LEFT)
					slideRect(-1, 0);
				if (e.getKeyCode() == KeyEvent.VK_RIGHT)
					slideRect(1, 0);
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					fireActionListeners();
				if (e.getKeyCode() == KeyEvent.VK_SPACE)
					fireActionListeners();
			}
		}

		public void keyReleased(KeyEvent event) {
		}
	}

	/**
	 * Returns the zero-based column in x and row in y; with defaults, index 45 gives (5, 4) and an
	 * unknown color gives (0, 0).
	 */
	public Point getColorCellLocation(Color c) {
		Point p = new Point();
		int cPos = findPos(colors, c);
		p.y = cPos / defaultCols;
		p.x = cPos % defaultCols;
		return p;
	}

	/** Generates the text of the ToolTip for this component */
	private String formatColor(Color r) {
		// Appends the one-based column and row to the name from ColorList.BASIC, e.g. " (6, 5)"
		// for index 45 with defaults.
		Point p = getColorCellLocation(r);
		return new StringBuffer(String.valueOf(ColorList.BASIC.getNameForColor(
				r, false))).append(" (").append(p.x + 1).append(", ").append(
				p.y + 1).append(")").toString();
	}
	/**
	 * Uses r from the last getWheelBounds call instead of recomputing it; over no cell, the
	 * previous tooltip text stays.
	 */
	public void updateToolTip(MouseEvent e) {
		try {
			Color t = pointToRectColor(new Point(e.getPoint().x - r.x,
					e.getPoint().y - r.y));
			if (t != null) {
				setToolTipText(formatColor(t));
			}
		} catch (Exception e2) {
		}
	}

	/** Allows the item to put the ToolTip in an appropriate location. */
	public Point getToolTipLocation(MouseEvent e) {
		getWheelBounds();
		// Places the tooltip at the wheel's left edge, 2 pixels below its bottom.
		return new Point(r.x, r.y + r.height + 2);
	}

	/**
	 * Return the closest color from the ColorWheel to the passed in color.
	 */
	public Color getColorNear(Color c) {
		// White is returned only when colors is empty: the starting distance 1000 exceeds the
		// largest RGB distance, about 441.7, so the first cell always replaces it. On ties the
		// earlier cell is kept.
		Color r = Color.white;
		float d = 1000;
		for (int i = 0; i < colors.length; i++) {
			float cd = rgbColorDistance(colors[i], c);
			if (cd < d) {
				r = colors[i];
				d = cd;
			}
		}
		return r;
	}

	/** Computes the distance between two RGB colors */
	private float rgbColorDistance(Color x, Color y) {
		// Plain Euclidean distance over 0..255 components with alpha ignored; (255, 0, 0) to (250,
		// 10, 0) gives sqrt(25 + 100) ≈ 11.18.
		float r = x.getRed() - y.getRed();
		float g = x.getGreen() - y.getGreen();
		float b = x.getBlue() - y.getBlue();
		return (float) Math.sqrt(r * r + g * g + b * b);
	}

	protected void processKeyEvent(KeyEvent e) {
		super.processKeyEvent(e);
	}
	/**
	 * Created once when the class loads; the point is the cursor hotspot.
	 */
	public static Cursor eyeDropperCursor = Tech4Learning.createCursor(
			"swing/resources/eyedropper.gif", new Point(3, 13), "Eye-dropper");
}
