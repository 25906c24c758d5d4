/*
 * Shows an array of VisualMember objects as a row-major grid of fixed-size cells, each member
 * scaled to fit its cell, and lets the user pick one by mouse or keyboard or drag a rescaled copy
 * out. Two indices are kept: selectedIndex is the highlighted cell that hovering and arrow keys
 * move, while the SingleSelectionModel holds the committed choice. A change listener on the model
 * copies its index into the highlight, repaints the affected cells and notifies the
 * ActionListeners, which receive one of the command strings below. The cell arithmetic helpers map
 * between indices, rows, columns and pixel rectangles, and revalidate sizes the panel from the
 * element count.
 */
package com.t4l.visual.swing;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JPanel;
import javax.swing.SingleSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

public class VisualMemberThumbnails extends JPanel {

	private static final Color background = UIManager.getColor("Panel.background");

	// Action commands passed to the action listeners.
	public static final String DRAG_COMMAND = "Drag";
	public static final String MOUSE_SELECT_COMMAND = "Mouse Select";
	public static final String KEY_SELECT_COMMAND = "Key Select";
	public static final String NO_COMMAND = "None";
	
	/**
	 * Grid shape fixed at construction; cells are laid out row-major, so index = row * columns +
	 * column.
	 */
	int columns;
	int cellWidth;
	int cellHeight;
	/**
	 * Holds a copy of the array given to setVisualMembers, so later writes to the caller's array
	 * do not change the grid.
	 */
	VisualMember[] elements = new VisualMember[0];
	Vector listeners;
	
	public void addActionListener(ActionListener l) {
		// The listener list is created on first use, and adding a listener already present is
		// ignored, so each one is notified at most once per event.
		if (listeners == null) listeners = new Vector();

		if (listeners.contains(l)) return;

		listeners.add(l);
	}
	
	public void removeActionListener(ActionListener l) {
		if (listeners == null)
			return;

		listeners.remove(l);
	}
	
	protected void fireActionListeners() {
		fireActionListeners(MOUSE_SELECT_COMMAND);
	}
	
	protected void fireActionListeners(String command) {
		if (listeners == null)
			return;

		// Each listener gets a new ActionEvent with id 0, and an exception from one listener is
		// printed and does not stop the rest from being called.
		for (int i = 0; i < listeners.size(); i++) {
			try {
				ActionListener l = (ActionListener) listeners.get(i);
				l.actionPerformed(new ActionEvent(this, 0, command));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public VisualMember getSelectedMember() {
		int i = selectionModel.getSelectedIndex();
		// Returns null when nothing is selected or when the model's index lies past the current
		// elements.
		if (i < 0) return null;
		if (i < elements.length) return elements[i];
		return null;
	}
	
	public void clearSelectedMember() {
		selectionModel.clearSelection();
		// Also resets the highlight directly, for the case where the model was already clear and
		// so raised no change event.
		selectedIndex = -1;
	}
	
	public VisualMemberThumbnails(int columns, int width, int height) {
		super();
		
		setFocusable(true);
		
		this.columns = columns;
		cellWidth = width;
		cellHeight = height;
		
		setSelectionModel(new DefaultSingleSelectionModel());
		addMouseListener(mouseListener);
		addMouseMotionListener(mouseListener);
		
		mDragDropSupport = new DragDropSupport(this);
		
        addKeyboardMappings();
	}
	
	protected void addKeyboardMappings() {
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int key = e.getKeyCode();
				
				// Row and column are taken before the key is handled; Down and Up move by one row
				// in the same column, e.g. with 3 columns Down from index 4 gives index 7, kept
				// only if an element exists there.
				int currentRow = getCellRow(selectedIndex);
				int currentColumn = getCellColumn(selectedIndex);

				if (key == KeyEvent.VK_LEFT) {
					// Left from index 0 moves to -1, leaving no cell highlighted.
					if (selectedIndex >= 0) selectedIndex--;
				} else if (key == KeyEvent.VK_RIGHT) {
					if (selectedIndex < (elements.length-1)) selectedIndex++;
				} else if (key == KeyEvent.VK_DOWN) {
					int newIndex = getCellAt(currentRow+1, currentColumn);
					if (newIndex < elements.length) selectedIndex = newIndex;
				} else if (key == KeyEvent.VK_UP) {
					if (currentRow > 0) selectedIndex = getCellAt(currentRow-1, currentColumn);
				} else if (key == KeyEvent.VK_SPACE || key == KeyEvent.VK_ENTER) {
					// Space or Enter commits the highlight to the model; listeners get
					// KEY_SELECT_COMMAND, or NO_COMMAND when nothing was highlighted.
					selectionModel.setSelectedIndex(selectedIndex);
					if (selectedIndex != -1)
						fireActionListeners(KEY_SELECT_COMMAND);
					else
						fireActionListeners(NO_COMMAND);
				} else if (key == KeyEvent.VK_DELETE || key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_BACK_SPACE) {
					selectedIndex = -1;
					fireActionListeners(NO_COMMAND);
				}
				repaint();
			}
		});
	}
	
	MouseInputListener mouseListener = new MouseInputAdapter() {
		public void mouseMoved(MouseEvent e) {
			Point p = e.getPoint();
			int old = selectedIndex;
			// Hovering moves the highlight to the cell under the pointer, repainting only when it
			// changes.
			selectedIndex = getCellForPoint(p);
			if (old!=selectedIndex) repaint();
		}
		public void mouseReleased(MouseEvent e) {
			int oldSelectedIndex = selectedIndex;
			selectedIndex = getCellForPoint(e.getPoint());
			selectionModel.setSelectedIndex(selectedIndex);
			// After the click is committed the highlight is cleared, so the committed cell stays
			// marked only through the model listener.
			selectedIndex = -1;
			repaint();
			// With the default model a change event fires only when the index changes, so this
			// call covers clicking the cell that is already selected.
			if (oldSelectedIndex == selectionModel.getSelectedIndex()) {
				fireActionListeners(MOUSE_SELECT_COMMAND);
			}
		}
		public void mouseDragged(MouseEvent e) {
			mousePressed(e);
		}
	};
	
	/**
	 * Plain integer division; a point right of the last column gives -1, and nothing else is
	 * bounds checked, so callers must range-check the result. For
	 * example, with 100x80 cells and 3 columns, point (250,170) gives row 2, column 2, index 8.
	 */
	public int getCellForPoint(Point p) {
		int row = p.y / cellHeight;
		int column = p.x / cellWidth;
		if (column >= columns) return -1;
		return (row * columns) + column;
	}
	
	public void setVisualMembers(VisualMember[] m) {
		elements = new VisualMember[m.length];
		System.arraycopy(m,0,elements,0,m.length);
		revalidate();
	}
	
	private static final Color borderColor = new Color(100,100,100);
	
	SingleSelectionModel selectionModel;
	
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHints(VisualComponent.qualityHints);
		
		int myWidth = getWidth();
		int x = 0;
		int y = 0;
		
		AffineTransform t = new AffineTransform();
		AffineTransform oldTransform = g2.getTransform();
		int inset = 2;
		
		for (int i = 0; i < elements.length; i++) {
			// The cell is repainted with the original transform first, since the previous
			// iteration left a member's scaling transform on the graphics.
			Rectangle2D memberBounds = elements[i].getBounds();
			Rectangle screenBounds = getCellBounds(i);

			if (i == selectedIndex) {
				g2.setColor(SystemColor.textHighlight);
			} else {
				g2.setColor(background);
			}
			g2.setTransform(oldTransform);
			g2.fill(screenBounds);

			if (i == selectedIndex) {
				g2.setColor(borderColor);
				// The border rectangle is shrunk by one pixel because drawing a rectangle covers
				// one extra pixel right and below, and this keeps the outline inside the cell.
				screenBounds.width--;
				screenBounds.height--;
				g2.draw(screenBounds);
			}
			
			float wRatio = (float) ((screenBounds.getWidth() - inset * 2) / memberBounds.getWidth());
			float hRatio = (float) ((screenBounds.getHeight() - inset * 2) / memberBounds.getHeight());
			// One ratio for both axes keeps the member's aspect ratio; e.g. a 100x80 cell less the
			// 2-pixel inset on each side leaves 96x76, and a 200x100 member gives ratios 0.48 and
			// 0.76, so r = 0.48 and it is drawn 96x48.
			float r = Math.min(wRatio, hRatio); 
			
			t.setTransform(oldTransform);
			t.translate(screenBounds.getX()+inset,screenBounds.getY()+inset);
			t.scale(r, r);
			// Applied to a point in reverse order: the member's bounds origin is moved to zero,
			// then scaled, then shifted to the cell's inset corner.
			t.translate(-memberBounds.getX(),-memberBounds.getY());
			
			g2.setTransform(t);
			elements[i].paint(g, false);
			
			x += cellWidth;
			if (x >= myWidth) {
				x = 0;
				y += cellHeight;
			}
		}
		
		g2.setTransform(oldTransform);
	}
	
	public Rectangle getCellBounds(int i) {
		return getCellBounds(i, null);
	}
	
	public SingleSelectionModel getSelectionModel() {
		return selectionModel;
	}
	
	public void setSelectionModel(SingleSelectionModel s) {
		if (selectionModel != null) selectionModel.removeChangeListener(selectionListener);
		selectionModel = s;
		// The change listener is moved to the new model, so only one model drives the highlight at
		// a time.
		if (s != null) s.addChangeListener(selectionListener);
	}
	
	int selectedIndex = -1;
	private ChangeListener selectionListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			int newIndex = selectionModel.getSelectedIndex();
			// Only the old and new cells are repainted; for index -1 getCellBounds yields a
			// rectangle outside the panel, so that repaint has no visible effect.
			if (newIndex != selectedIndex) {
				int oldIndex = selectedIndex;
				selectedIndex = newIndex;
				Rectangle r = getCellBounds(oldIndex);
				repaint(r);
				r = getCellBounds(newIndex);
				repaint(r);
				fireActionListeners(MOUSE_SELECT_COMMAND);
			}
		}
	};
	
	private Rectangle getCellBounds(int i, Rectangle r) {
		if (r == null) r = new Rectangle();
		int row = getCellRow(i);
		int column = getCellColumn(i);
		r.setRect(column * cellWidth, row*cellHeight,cellWidth,cellHeight);
		return r;
	}

	final int getCellRow(int i) { return i / columns; }
	final int getCellColumn(int i) { return i % columns; }
	final int getCellAt(int row, int column) { return (row*columns)+column; }

	public void revalidate() {
		if (elements != null) {
			int count = elements.length;
			// Rows are the ceiling of count / columns: 7 elements in 3 columns give 2, and since
			// 2*3 != 7 the result becomes 3 rows.
			int rows = (int) ((double) count / (double) columns);
			if ((rows*columns) != count) rows++;

			Dimension d = new Dimension(columns*cellWidth, rows*cellHeight);
			setPreferredSize(d);
			setMinimumSize(d);
		}
		super.revalidate();
	}
	
	public VisualMember exportSelectedMember() {
		return exportMember(selectionModel.getSelectedIndex());
	}
	
	public VisualMember exportMember(int sourceCell) {
		VisualMember sourceShape = (VisualMember) elements[sourceCell].clone();

		// Scale the copy so its larger side is 200 units, anchored at the origin.
		Rectangle2D oldBounds = sourceShape.getBounds();
		// E.g. bounds of 50x20 give ratio 4, so the copy becomes 200x80 with its corner at (0,0);
		// the original in the grid is left unchanged because only the clone is transformed.
		double ratio = 200d / Math.max(oldBounds.getWidth(), oldBounds.getHeight());

		double newWidth = oldBounds.getWidth()*ratio;
		double newHeight = oldBounds.getHeight()*ratio;

		Rectangle2D newBounds = new Rectangle2D.Double(0,0,newWidth, newHeight);
		AffineTransform transformToNormalize = AffineTransformUtils.createTransform(oldBounds, newBounds);
		
		sourceShape.transform(transformToNormalize);
		sourceShape.setTransientValue("Rescale","RescaleToMagnify");
		
		return sourceShape;
	}
	
	DragDropSupport mDragDropSupport;
	
	protected class DragDropSupport implements DragGestureListener {
		protected VisualMemberThumbnails parent;

		protected DragDropSupport(VisualMemberThumbnails parent) {
			this.parent = parent;
			DragSource dragSource = new DragSource();
			// The panel acts as a drag source offering only a copy action, with this object
			// receiving the recognized gestures.
			dragSource.createDefaultDragGestureRecognizer(this.parent, DnDConstants.ACTION_COPY, this);

			new DropTarget(this.parent, DnDConstants.ACTION_NONE, new DropTargetAdapter() {
				public void dragOver(DropTargetDragEvent dtde) {
					// Drags passing over the panel are rejected, so the panel does not take drops
					// as a target.
					dtde.rejectDrag();
				}
				public void drop(DropTargetDropEvent dtde) {
					dtde.acceptDrop(dtde.getDropAction());
					dtde.dropComplete(true);
				}
			}, true);
		}

		public void dragGestureRecognized(DragGestureEvent dge) {
			int sourceCell = getCellForPoint(dge.getDragOrigin());
			// Gestures that start outside a filled cell, including right of the grid or below its
			// last element, start no drag.
			if (sourceCell < 0 || sourceCell >= elements.length) return;

			VisualMember sourceShape = exportMember(sourceCell);

			Transferable transferableShape = ClipboardManager.encodeTransferable(sourceShape);
			
			if (isDragImageSupported()) {

				BufferedImage dragImage = ImageUtilities.checkoutImage(128,128,BufferedImage.TYPE_INT_ARGB,true);

				Rectangle2D oldRect = sourceShape.getBounds();
				Rectangle2D newRect = new Rectangle2D.Double(0,0,128,128);
				AffineTransform at = AffineTransformUtils.createTransform(oldRect, newRect);
				// The exported copy is refitted into 128x128 to paint the drag image.
				sourceShape.transform(at);

				Graphics2D g = dragImage.createGraphics();
				// SRC with alpha 0.5 writes the member's pixels at half their opacity, giving a
				// see-through drag image.
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.5f));
				g.setRenderingHints(VisualComponent.qualityHints);
                sourceShape.paint(g, true);
                g.dispose();

                // The offset of -64,-64 centers the 128x128 image on the cursor.
                dge.startDrag(null, dragImage, new Point(-64,-64), transferableShape, new DragSourceAdapter() {
					public void dragDropEnd(DragSourceDropEvent dsde) {
						// When the drag ends, whether dropped or not, the committed selection is
						// cleared and listeners get DRAG_COMMAND.
						selectionModel.clearSelection();
						fireActionListeners(DRAG_COMMAND);
					}
				});
			} else {
				dge.startDrag(null, transferableShape, new DragSourceAdapter() {
					public void dragDropEnd(DragSourceDropEvent dsde) {
						selectionModel.clearSelection();
						fireActionListeners(DRAG_COMMAND);
					}
				});
			}
		}

		private boolean isDragImageSupported() {
			// Returns false when the toolkit does not report this property or reports a
			// non-Boolean value.
			Object supported = Toolkit.getDefaultToolkit().getDesktopProperty("DnD.isDragImageSupported");
			if (supported != null && supported instanceof Boolean) {
				return ((Boolean) supported).booleanValue();
			}
			return false;
		}

	}
}
