/*
 * Sets up the image-editing canvas panel, where each painting tool is built once in the
 * constructor and registered as mouse, motion and key listener under its own mode number, with a
 * cursor stored in cursorTable. getCursorForMode chooses a crosshair, an invisible cursor or the
 * superclass cursor from a roaming preference and the two mode vectors. When no brush outline
 * should show, it also switches off a brush-shape control. drop opens image and document files as
 * documents and otherwise defers to the superclass, filtering what comes back.
 * initializeVisualComponentControls sets brushShapePaintControl, which the constructor's change
 * listener later clears.
 */
package com.t4l.ib;

import com.t4l.Tech4Learning;
import com.t4l.UserFriendlyException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.painttools.Blender;
import com.t4l.ib.painttools.Brush;
import com.t4l.ib.painttools.Clone;
import com.t4l.ib.painttools.Effects;
import com.t4l.ib.painttools.FloodFill;
import com.t4l.ib.painttools.GradientFill;
import com.t4l.ib.painttools.Lines;
import com.t4l.ib.painttools.Liquify;
import com.t4l.ib.painttools.Shapes;
import com.t4l.ib.painttools.controls.BrushShapePaintControl;
import com.t4l.ib.painttools.controls.ClonePaintControl;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ScrollablePreview;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.NormalVCPListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ImageBlenderPreview extends DroppableVisualCanvasPanel {

	// ******************************************************************************************************
	// fields...
	// ******************************************************************************************************

	public static final String HAS_BEEN_ADJUSTED_YET_KEY = "has been adjusted yet";
	
	// handles contextual menus...
	JPopupMenu contextualMenu = new JPopupMenu();
	
	/**
	 * Content panel taken from the superclass; the contextual menu is shown over it, so popup
	 * coordinates are in its space.
	 */
	JPanel contents;

	ApplicationFrame frame;

	/**
	 * Each constant takes the next value of the shared modeCtr counter in declaration order, so
	 * moving or inserting a line here renumbers every later mode.
	 */
	public final static int SELECTION_MODE = modeCtr++;
	public final static int LINE_MODE = modeCtr++;
	public final static int BRUSH_MODE = modeCtr++;
	public final static int AIRBRUSH_MODE = modeCtr++;
	public final static int FLOOD_MODE = modeCtr++;
	public final static int GRADIENT_MODE = modeCtr++;
	public final static int CLONE_MODE = modeCtr++;
	public final static int GOO_MODE = modeCtr++;
	public final static int BLENDER_MODE = modeCtr++;
	public final static int EFFECTS_MODE = modeCtr++;
	public final static int ERASER_MODE = modeCtr++;
	public final static int SHAPES_MODE = modeCtr++;
	
	/**
	 * Modes listed here get a crosshair cursor when the cursors preference is 1.
	 */
	Vector supportsPreciseCursor = new Vector();
	/**
	 * Modes listed here get transparentCursor when the cursors preference is 2.
	 */
	Vector supportsBrushCursor = new Vector();

	Brush brush_modeListener;
	Brush eraser_modeListener;
	Liquify goo_modeListener;
	Effects effects_modeListener;
	FloodFill ff_modeListener;
	GradientFill gf_modeListener;
	Lines line_modeListener;
	Shapes shapes_modeListener;
	Blender blender_modeListener;
	Clone clone_modeListener;

	Cursor brushCursor = Tech4Learning.createCursor("ib/resources/cursors/cursorPaintBrush.gif", new Point(1, 15),
			"Brush");
	Cursor eraserCursor = Tech4Learning.createCursor("ib/resources/cursors/cursorEraser.gif", new Point(0, 13),
			"Eraser");
	Cursor floodFillCursor = Tech4Learning.createCursor("ib/resources/cursors/cursorPaintBucket.gif", new Point(2, 15),
			"Flood Fill");
	Cursor gooCursor = Tech4Learning.createCursor("ib/resources/cursors/cursorGoo.gif", new Point(1, 15), "Goo");

	/**
	 * Cursor built from a 1x1 ARGB image, returned for the brush-style modes under cursor
	 * preference 2.
	 */
	Cursor transparentCursor = Toolkit.getDefaultToolkit().createCustomCursor(
			ImageUtilities.checkoutImage(1, 1, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "invisiblecursor");

	// ******************************************************************************************************
	// ImageBlenderPreview: constructor...
	// ******************************************************************************************************

	public ImageBlenderPreview(ApplicationFrame frame, VisualDocumentEditor editor) {
		super(editor);
		setContentInsets(new Insets(15, 15, 15, 15));
		// The editor is given this panel before its controls are looked up further down.
		editor.setVisualCanvasPanel(this);
		contents = getContentPanel();
		this.frame = frame;
		setDragAlpha(1.0F); // no clone transparency...

		setRulerUnits(0);
		setForcedZoom(null);
		setScrollbarVisible(true);

		setBorder(BorderFactory.createLoweredBevelBorder());
		// Called on the class rather than this panel, so it is not tied to this instance.
		VisualShapeControls.setAddingPointsEnabled(false);
		
		// brush mode...
		brush_modeListener = new Brush(frame, Brush.BRUSH_MODE);
		// Each tool object is added as mouse, motion and key listener under one mode number, and
		// its cursor goes into cursorTable keyed by that same number.
		addMouseListener(brush_modeListener, BRUSH_MODE);
		addMouseMotionListener(brush_modeListener, BRUSH_MODE);
		addKeyListener(brush_modeListener, BRUSH_MODE);
		// Brush mode takes its cursor from Brush itself; the other tools use cursors built in this
		// class or predefined ones.
		cursorTable.put(new Integer(BRUSH_MODE), Brush.cursor);
		
		// eraser mode...
		eraser_modeListener = new Brush(frame, Brush.ERASER_MODE);
		addMouseListener(eraser_modeListener, ERASER_MODE);
		addMouseMotionListener(eraser_modeListener, ERASER_MODE);
		addKeyListener(eraser_modeListener, ERASER_MODE);
		cursorTable.put(new Integer(ERASER_MODE), eraserCursor);

		goo_modeListener = new Liquify(frame);
		addMouseListener(goo_modeListener, GOO_MODE);
		addMouseMotionListener(goo_modeListener, GOO_MODE);
		addKeyListener(goo_modeListener, GOO_MODE);
		cursorTable.put(new Integer(GOO_MODE), gooCursor);

		effects_modeListener = new Effects(frame);
		addMouseListener(effects_modeListener, EFFECTS_MODE);
		addMouseMotionListener(effects_modeListener, EFFECTS_MODE);
		addKeyListener(effects_modeListener, EFFECTS_MODE);
		// Effects reuses the paint-brush cursor, as clone mode does below.
		cursorTable.put(new Integer(EFFECTS_MODE), brushCursor);

		ff_modeListener = new FloodFill(frame);
		addMouseListener(ff_modeListener, FLOOD_MODE);
		addMouseMotionListener(ff_modeListener, FLOOD_MODE);
		addKeyListener(ff_modeListener, FLOOD_MODE);
		cursorTable.put(new Integer(FLOOD_MODE), floodFillCursor);

		gf_modeListener = new GradientFill(frame);
		addMouseListener(gf_modeListener, GRADIENT_MODE);
		addMouseMotionListener(gf_modeListener, GRADIENT_MODE);
		addKeyListener(gf_modeListener, GRADIENT_MODE);
		// Gradient fill reuses the paint-bucket cursor.
		cursorTable.put(new Integer(GRADIENT_MODE), floodFillCursor);
		
		line_modeListener = new Lines(frame);
		addMouseListener(line_modeListener, LINE_MODE);
		addMouseMotionListener(line_modeListener, LINE_MODE);
		addKeyListener(line_modeListener, LINE_MODE);
		cursorTable.put(new Integer(LINE_MODE), Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		
		shapes_modeListener = new Shapes(frame);
		addMouseListener(shapes_modeListener, SHAPES_MODE);
		addMouseMotionListener(shapes_modeListener, SHAPES_MODE);
		addKeyListener(shapes_modeListener, SHAPES_MODE);
		cursorTable.put(new Integer(SHAPES_MODE), Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		

		blender_modeListener = new Blender(frame);
		addMouseListener(blender_modeListener, BLENDER_MODE);
		addMouseMotionListener(blender_modeListener, BLENDER_MODE);
		addKeyListener(blender_modeListener, BLENDER_MODE);

		clone_modeListener = new Clone(frame);
		addMouseListener(clone_modeListener, CLONE_MODE);
		addMouseMotionListener(clone_modeListener, CLONE_MODE);
		addKeyListener(clone_modeListener, CLONE_MODE);
		cursorTable.put(new Integer(CLONE_MODE), brushCursor);

		supportsPreciseCursor.add(new Integer(BRUSH_MODE));
		supportsPreciseCursor.add(new Integer(ERASER_MODE));
		supportsPreciseCursor.add(new Integer(GOO_MODE));
		supportsPreciseCursor.add(new Integer(EFFECTS_MODE));
		supportsPreciseCursor.add(new Integer(FLOOD_MODE));
		supportsPreciseCursor.add(new Integer(GRADIENT_MODE));
		supportsPreciseCursor.add(new Integer(BLENDER_MODE));
		// No tool is registered for EYEDROPPER_MODE in this constructor, but it still gets the
		// crosshair under preference 1.
		supportsPreciseCursor.add(new Integer(EYEDROPPER_MODE));
		supportsPreciseCursor.add(new Integer(CLONE_MODE));

		// This is a subset of the precise list, and only these five modes get the invisible cursor
		// under preference 2.
		supportsBrushCursor.add(new Integer(BRUSH_MODE));
		supportsBrushCursor.add(new Integer(ERASER_MODE));
		supportsBrushCursor.add(new Integer(GOO_MODE));
		supportsBrushCursor.add(new Integer(EFFECTS_MODE));
		supportsBrushCursor.add(new Integer(CLONE_MODE));

		// Exact-class check, so subclasses skip this editor setup and keep the editor's settings.
		Class cls = getClass();
		if (cls.equals(ImageBlenderPreview.class)) {
			// These lookups expect the editor to hold each control under these keys; if one is
			// absent, the next call on it throws a NullPointerException.
			VisualTransformControls vtc = (VisualTransformControls) editor
					.get("visualTransformControls", null);
			vtc.setImageMode(true);

			NormalVCPListener normalVCPListener = ((NormalVCPListener) editor
					.get("normal vcp listener key", null));
			normalVCPListener.setComponentsSelectable(false);
			normalVCPListener.setAltClickClones(false);
			
			MarqueeListener ml = (MarqueeListener) editor.get("com.t4l.visual.controls.MarqueeListener", null);
			ml.setPasteInMarqueeMode(false);
			
			// add crop menu item for our most explicit frame...
			if (frame instanceof ImageBlenderFrame) {
				ImageBlenderFrame ibFrame = (ImageBlenderFrame) frame;
				// Hands the crop item from the frame's image menu to the marquee listener.
				ml.setCropMenuItem(MiscAWT.find(ibFrame.imageMenu, ibFrame.actions.cropImage));
			}

			vtc.setUsingSquares(true);
			normalVCPListener.setUsingThinLines(true);
			normalVCPListener.setIndicating(false);
		}

		// disable antialiasing by default...
		setAntialiasingImages(false);
		setClippingCanvas(true);

		DocumentManager docManager = getDocumentEditor().getDocumentManager();
		// After any document-manager change the brush outline control is cleared and deactivated;
		// the field stays null until initializeVisualComponentControls runs, hence the check.
		docManager.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// prevents a redundant brush while indicating...
				if (brushShapePaintControl != null) {
					brushShapePaintControl.setLoc(null);
					brushShapePaintControl.setActive(false);
				}
			}
		});
	}

	// ******************************************************************************************************
	// ContextualMenusCapable interface implementation...
	// ******************************************************************************************************

	double[] range = { .1, 20 };

	/**
	 * Returns the field itself, so the zoom limits of 0.1 to 20 are shared with the caller.
	 */
	public double[] getMagnificationRange() {
		return range;
	}

	// filled in lazily by showContextualMenu
	Editor[] editors;
	BrushShapePaintControl brushShapePaintControl;

	/**
	 * Chooses a target, which is the given component, else the leading selection, else the frame's
	 * canvas. Each editor that should show adds items for it at the mouse point in abstract
	 * coordinates. Returns true if a menu was already open or one was shown, false when no editor
	 * added an item.
	 */
	public boolean showContextualMenu(int mode, VisualComponent c, Point mouseLoc) {
		if (c == null) {
			c = (VisualComponent) getSelectionModel().getLeadingSelection();
			if (c == null) {
				c = frame.getCanvas();
			}
		}
		if (isPopupVisible())
			return true;

		// Editors are fetched once, from whichever of the two frame types this is, and then
		// reused.
		if (editors == null) {
			if (frame instanceof ImageBlenderFrame) {
				editors = ((ImageBlenderFrame)frame).editingPanel.getObjectEditors();
			} else if (frame instanceof PixieFrame) {
				editors = ((PixieFrame)frame).editingPanel.getObjectEditors();
			}
		}

		// Emptied each time so items from an earlier popup do not accumulate.
		contextualMenu.removeAll();

		for (int i = 0; i < editors.length; i++) {
			if (editors[i].shouldShow()) {
				editors[i].updateContextualMenu(contextualMenu, c, transformToAbstract(mouseLoc));
			}
		}
		if (contextualMenu.getComponentCount() > 0) {
			contextualMenu.setSize(contextualMenu.getPreferredSize());

			contextualMenu.show(contents, mouseLoc.x, mouseLoc.y);
			return true;
		}

		return false;
	}

	public String getDefaultBehavior() {
		// zoom to fit is the default
		try {
			return frame.getDocumentEditor().getPreferenceManager().getString("imageblender.defaultZoom", "ZOOM TO FIT");
		} catch (Exception ex) {
			return null;
		}
	}

	// ******************************************************************************************************
	// getContentsHeight() & getContentsWidth()...
	// ******************************************************************************************************

	public int getContentsHeight() {
		VisualCanvas canvas = getCanvas();
		// With no canvas yet the height is reported as 100; getContentsWidth does the same.
		if (canvas == null)
			return 100;
		return canvas.getHeight();
	}

	// a really bad work-around...
	public VisualMember[] drop(Object obj) {

		// Files of the program's own document or template type always open as documents. When
		// drop.key is 1, its default, any file the graphic image filter accepts also opens. Both
		// return an empty array so nothing is placed on the canvas.
		if (obj instanceof File) {
			File file = (File) obj;
			String suffix = MiscIO.getSuffix(file.getName());
			if (suffix.equals(Tech4Learning.IMAGEBLENDER_FILE) || suffix.equals(Tech4Learning.IMAGEBLENDER_TEMPLATE)) {
				frame.openDocument(file);
				return new VisualMember[0];
			}

			// maybe the user doesn't want to drop it in, afterall...
			int dropSetting = PreferenceManager.roaming.getInt("drop.key", 1);
			if (dropSetting == 1) {
				// translation: open if suffixes matches...
				if (Tech4Learning.getGraphicImageFileFilter().accept(file.getParentFile(), file.getName())) {
					frame.openDocument(file);
					return new VisualMember[0];
				}
			}
		}

		try {
			// Other drops go to the superclass, and every returned member has its groups locked.
			// Only members whose canvas differs from the current one are returned: of 3 members
			// with 1 already on vc, kept has length 2.
			VisualMember[] members = super.drop(obj);

			// workaround for implicit grouping...
			VisualCanvas vc = getCanvas();

			// Two passes, first counting and then copying, so the result array has exactly the
			// right size.
			int ctr = 0;
			for (int i = 0; i < members.length; i++) {
				makeGroupsNotUngroupable(members[i]);
				if (members[i].getCanvas() != vc) {
					ctr++;
				}
			}

			VisualMember kept[] = new VisualMember[ctr];
			ctr = 0;
			for (int i = 0; i < members.length; i++) {
				if (members[i].getCanvas() != vc) {
					kept[ctr++] = members[i];
				}
			}

			return kept;
		} catch (Exception e) {
			// Any failure becomes a UserFriendlyException, and a file with a known type names it
			// in upper case, so type gif gives "GIF files are not supported."; otherwise the file
			// name is quoted.
			if (obj instanceof File) {
				File file = (File) obj;
				String type = MiscIO.getFileType(file, false);
				if (type != null && type.length() > 0) {
					throw new UserFriendlyException(type.toUpperCase() + " files are not supported.");
				}
				throw new UserFriendlyException("The file \"" + file.getName() + "\" is not supported.");
			}
			throw new UserFriendlyException("The dropped objects are not supported.");
		}
	}

	/**
	 * Recurses depth first so nested groups are locked too, bounded by getRealChildCount.
	 */
	protected void makeGroupsNotUngroupable(VisualMember m) {
		if (m instanceof VisualGroup) {
			((VisualGroup) m).setUngroupable(false);
		}
		for (int i = 0; i < m.getRealChildCount(); i++) {
			makeGroupsNotUngroupable((VisualMember) m.getChildAt(i));
		}
	}

	public int getContentsWidth() {
		VisualCanvas canvas = getCanvas();
		if (canvas == null)
			return 100;
		return canvas.getWidth();
	}

	public boolean isPopupVisible() {
		return contextualMenu.isVisible();
	}

	public boolean isDrawingOutline(VisualComponent c) {
		// Images one pixel wide or tall never get an outline.
		if (c instanceof VisualImage && (c.getWidth() <= 1 || c.getHeight() <= 1)) {
			return false;
		}

		int mode = getMode();
		if (mode == MARQUEE_MODE && c instanceof ImageSelection) {
			return false;
		}

		// Only no-mode, zoom-in and move modes defer to the superclass; every painting mode draws
		// no outline.
		if (mode == NO_MODE || mode == ZOOM_IN_MODE || mode == MOVE_MODE) {
			return super.isDrawingOutline(c);
		}
		return false;
	}

	/**
	 * Null when nothing is selected or the leading selection is not a VisualMember.
	 */
	public VisualMember getPainterMember() {
		SelectionModel s = frame.getSelectionModel();

		Object m = s.getLeadingSelection();
		if (m instanceof VisualMember) {
			return (VisualMember) m;
		}

		return null;
	}

	public void paintVisualComponent(VisualComponent c, Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) throws NoninvertibleTransformException {
		
		boolean paint = false;
		
		// screenshots only paint the selected components...
		if (g.getRenderingHint(ScrollablePreview.KEY_SCREENSHOT) != null && g.getRenderingHint(ScrollablePreview.KEY_SCREENSHOT).equals(VALUE_SCREENSHOT_TRUE)) {
			if (getDocumentEditor().getSelectionModel().contains(new Object [] { c })) {
				paint = true;
			}
		} else {
			paint = true;
		}
		
		if (paint) {
			super.paintVisualComponent(c, g, screenTransform, abstractTransform, bounds);
		}
	}
	
	/**
	 * Puts the clone and brush-shape controls ahead of the superclass controls and stores the
	 * brush-shape control in the field used by the change listener.
	 */
	public VisualComponentControls[] initializeVisualComponentControls() {
		
		VisualComponentControls [] existing = super.initializeVisualComponentControls();
		
		Vector controls = new Vector();
		
		controls.add(new ClonePaintControl(this, getDocumentEditor()));
		
		brushShapePaintControl = new BrushShapePaintControl(this, getDocumentEditor());
		controls.add(brushShapePaintControl);
		
		for (int i = 0; i < existing.length; i++) {
			controls.add(existing[i]);
		}
		
		return (VisualComponentControls[]) controls.toArray(new VisualComponentControls[controls.size()]);
	}

	public boolean isDrawingBorderOnTop() {
	    return true;	
	}
	
	public Cursor getCursorForMode(int MODE) {
		
		BrushShapePaintControl ctrl = null;
		try {
			// Looks up the brush-shape control of the currently selected editor, which may not be
			// this panel's own field; any failure leaves ctrl null.
			ctrl = (BrushShapePaintControl) frame.getDocumentManager().getSelectedDocumentEditor().get("brushShapePaintControl", null);
		} catch (Exception ex) {}
		
		// Preference 1 gives precise modes a crosshair and hides the brush outline; preference 2
		// gives brush modes the invisible cursor without touching the outline; the default is 2.
		int cursorPref = PreferenceManager.roaming.getInt("cursors.key", 2);
		Integer m = new Integer(MODE);
		if (cursorPref == 1) {
			for (int i = 0; i < supportsPreciseCursor.size(); i++) {
				if (supportsPreciseCursor.get(i).equals(m)) {
					if (ctrl != null) {
						ctrl.setLoc(null);
						ctrl.setActive(false);
					}
					return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
				}
			}
		} else if (cursorPref == 2) {
			for (int i = 0; i < supportsBrushCursor.size(); i++) {
				if (supportsBrushCursor.get(i).equals(m)) {
					return transparentCursor;
				}
			}
		}
		
		// All other cases hide the outline and use the superclass cursor; for example, LINE_MODE
		// under preference 2 ends up here.
		if (ctrl != null) {
			ctrl.setLoc(null);
			ctrl.setActive(false);
		}
		
		return super.getCursorForMode(MODE);
	}
	
	/**
	 * Always false, so no component accepts a drop as a fill.
	 */
	public boolean isDropFillable(VisualComponent c, Transferable tf, DataFlavor [] df) { return false; }
}
