/*
 * Provides an editing surface that shows one VisualCanvas through the inherited scrollable
 * preview. Mouse and key input goes to a separate listener per mode: freehand, polygon, shape and
 * line dragging, playback, eyedropper, marquee, cropping, and the normal selection listener for
 * NO_MODE. Edits are performed as actions on the DocumentEditor's ActionManager, and selection
 * lives in its SelectionModel. Clipboard and selection commands are offered to the
 * VisualComponentControls array in order until one claims them. When controls are in use, members
 * below and above the live selection are drawn into two cached bitmaps kept as client properties
 * of the frame's content pane, and only the selection is painted fresh each time. Property
 * changes, resizes and actions mark those caches dirty, and each cached paint clears the flags
 * again.
 */
package com.t4l.visual.swing;

import com.t4l.OSTricks;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.PolygonVectorizer;
import com.t4l.awt.Repaintable;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.awt.Vectorizer;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CloseShapeEditor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.HandleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.html.Links;
import com.t4l.image.ImageUtilities;
import com.t4l.mac.MacGraphics2D;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MeasuredScrollablePreview;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.MimicCheckBoxMenuItem;
import com.t4l.swing.MimicMenu;
import com.t4l.swing.MimicMenuItem;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.util.ColorObservable;
import com.t4l.util.WatchableWeakStack;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.AddPointAction;
import com.t4l.visual.action.CloseShapeAction;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.action.VisualTextBoxKeyAction;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.NormalVCPListener;
import com.t4l.visual.controls.VisualAnimationControls;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualCropControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualScrollPaneControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTableControls;
import com.t4l.visual.controls.VisualTextControls;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.AWTException;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Relies throughout on inherited preview methods such as getMode, the per-mode listener
 * registration, the magnification setter, transformToAbstract and getContentPanel, none of which
 * are declared here.
 */
public class VisualCanvasPanel extends MeasuredScrollablePreview {
	/**
	 * Property name fired with the freshly built controls array at the end of the constructor.
	 */
	public static final String VISUAL_COMPONENT_CONTROLS_KEY = "VisualCanvasPanel visual component controls";
	public static final String VISUAL_CANVAS_PANEL_KEY = "VisualCanvasPanel key";
	/**
	 * Property name fired by setCanvas when the shown canvas changes; the panel's own property
	 * listener also treats it as a reason to invalidate both cache layers.
	 */
	public static final String VISUAL_CANVAS_PROPERTY = "VisualCanvas Property";
	/**
	 * Magnification string that setMagnification(String) handles itself by fitting the canvas and
	 * every member into the visible area.
	 */
	public static final String ZOOM_TO_EVERYTHING = "ZOOM TO EVERYTHING";
	
	/**
	 * Each mode constant takes the next value of modeCtr in declaration order, so reordering these
	 * lines changes their numbers; the constructor registers listeners and cursors under these
	 * values.
	 */
	public static final int FREEHAND_MODE = modeCtr++;
	public static final int POLYGON_MODE = modeCtr++;
	public static final int PLAYBACK_MODE = modeCtr++;
	public static final int LINE_MODE = modeCtr++;
	public static final int SHAPE_MODE = modeCtr++;
	public static final int MARQUEE_MODE = modeCtr++;
	public static final int CROPPING_MODE = modeCtr++;
	public static final int EYEDROPPER_MODE = modeCtr++;
	
	/**
	 * Null until setCanvas supplies one; paintCanvas draws empty contents and getComponentAtPoint
	 * returns null while it is null.
	 */
	VisualCanvas canvas;
	/**
	 * When true, the canvas itself joins the focus cycle and can be returned by hit testing as if
	 * it were one more object.
	 */
	boolean treatCanvasAsObject = false;
	JPanel contents;
	/**
	 * Selects the painting path in paintCanvas: true uses the cached layers with controls drawn,
	 * false paints the canvas directly without them; setMode switches it off for playback and back
	 * on for every other mode.
	 */
	boolean usingControls = true;
	/**
	 * Handlers consulted in array order for clipboard, selection, translation, hit testing and
	 * bounds; the first one that reports it handled a request ends the search, so position in the
	 * array is priority.
	 */
	protected VisualComponentControls[] controls = new VisualComponentControls[0];
	public float dragAlpha = 0.5f;
	JPopupMenu rulerContextualMenu;
	public void setDragAlpha( float f ) {
		dragAlpha = f;
	}
	/**
	 * Builds the controls in a fixed priority order with scroll pane controls first, appending the
	 * marquee listener only when ADD_MARQUEE_LISTENER is set; marqueeListener and cropListener are
	 * put in as they stand, so they must already exist, which the constructor ensures by calling
	 * this after creating them.
	 */
	public VisualComponentControls[] initializeVisualComponentControls() {
		if ( ADD_MARQUEE_LISTENER ) {
			controls = new VisualComponentControls[]{
					new VisualScrollPaneControls( this, docEditor ),
					new VisualShapeControls( this, docEditor ),
					new VisualTextControls( this, docEditor ),
					new VisualTransformControls( this, docEditor ),
					new VisualPaintControls( this, docEditor ),
					new VisualTableControls( this, docEditor ),
					marqueeListener, cropListener
				};
		} else {
			controls = new VisualComponentControls[]{
					new VisualScrollPaneControls( this, docEditor ),
					new VisualShapeControls( this, docEditor ),
					new VisualTextControls( this, docEditor ),
					new VisualTransformControls( this, docEditor ),
					new VisualPaintControls( this, docEditor ),
					new VisualTableControls( this, docEditor ),
					cropListener
				};			
		}
		return controls;
	}
	/**
	 * Offers the copy to each non-null control in order and returns true as soon as one handles
	 * it; false when none does, including for an empty array.
	 */
	public boolean copySelection() {
		for( int i = 0; i < controls.length; i++ ) {
			if ( controls[i] != null ) {
				if ( controls[i].copySelection() ) return true;
			}
		}
		return false;
	}
	/**
	 * Same first-taker dispatch as copySelection, for select-all.
	 */
	public boolean selectAll() {
		for( int i = 0; i < controls.length; i++ ) {
			if ( controls[i] != null ) {
				if ( controls[i].selectAll() ) return true;
			}
		}
		return false;
	}
	/**
	 * Pools of mimic items kept between ruler popups, one per kind, so each rebuild reuses the
	 * components from the previous one instead of creating new ones.
	 */
	private Stack menuItemsStack = null;
	private Stack menuStack = null;
	private Stack menuCheckBoxStack =  null;
	/**
	 * Rebuilds the ruler popup from the ApplicationFrame's item groups every time it is shown.
	 * Returns false without showing anything when the window ancestor is not an ApplicationFrame
	 * or it supplies no groups; otherwise shows the menu, consumes the event and returns true.
	 */
	public boolean showRulerPopup( MouseEvent e ) {
		Window w = SwingUtilities.getWindowAncestor( this );
		JMenuItem[][] items = new JMenuItem[0][0];
		if ( w instanceof ApplicationFrame ) {
			items = ((ApplicationFrame)w).getRulerContextualMenuItems();
		}
		
		if ( items.length == 0 ) return false;

		if ( rulerContextualMenu == null ) rulerContextualMenu = new JPopupMenu();
		if ( menuItemsStack == null ) menuItemsStack = new Stack();
		if ( menuStack == null ) menuStack = new Stack();
		if ( menuCheckBoxStack == null ) menuCheckBoxStack = new Stack();
		// Before clearing, each mimic component in the popup is pushed onto the pool for its kind;
		// separators and any other components are simply discarded by removeAll below.
		for( int a = 0; a < rulerContextualMenu.getComponentCount(); a++ ) {
			Object obj = rulerContextualMenu.getComponent( a );
			if ( obj instanceof MimicMenu && menuStack != null ) {
				menuStack.push( obj );
			} else if ( obj instanceof MimicCheckBoxMenuItem && menuCheckBoxStack != null ) {
				menuCheckBoxStack.push( obj );
			} else if ( obj instanceof MimicMenuItem && menuItemsStack != null ) {
				menuItemsStack.push( obj );
			}
		}
		rulerContextualMenu.removeAll();
		// Each inner array is one group, and a separator is inserted before every group but the
		// first, so three groups yield two separators.
		for( int y = 0; y < items.length; y++ ) {
			if ( y != 0 ) rulerContextualMenu.addSeparator();
			for( int a = 0; a < items[y].length; a++ ) {
				JMenuItem i = null;
				// Each source item is mirrored by a pooled mimic of the same kind when the pool is
				// non-empty, otherwise by a new one; menus also receive the item and check-box
				// pools.
				if ( items[y][a] instanceof JMenu ) {
					if ( menuStack.size() == 0 ) {
						i = new MimicMenu( (JMenu)items[y][a], menuItemsStack, menuCheckBoxStack );
					} else {
						i = (MimicMenu)menuStack.pop();
						((MimicMenu)i).assign( (JMenu)items[y][a], menuItemsStack, menuCheckBoxStack );
					}
				} else if ( items[y][a] instanceof JCheckBoxMenuItem ) {
					if ( menuCheckBoxStack.size() == 0 ) {
						i = new MimicCheckBoxMenuItem( (JCheckBoxMenuItem)items[y][a] );
					} else {
						i = (MimicCheckBoxMenuItem)menuCheckBoxStack.pop();
						((MimicCheckBoxMenuItem)i).assign( (JCheckBoxMenuItem)items[y][a] );
					}					
				} else if ( items[y][a] instanceof JMenuItem ) {
					if ( menuItemsStack.size() == 0 ) {
						i = new MimicMenuItem( items[y][a] );
					} else {
						i = (MimicMenuItem)menuItemsStack.pop();
						((MimicMenuItem)i).assign( items[y][a] );
					}
				}
				if ( i != null ) rulerContextualMenu.add( i );
			}
		}
		// The menu is placed at the event point in the coordinates of the component that fired it.
		rulerContextualMenu.show( (Component)e.getSource(), e.getPoint().x, e.getPoint().y );
		e.consume();
		return true;
	}
	/**
	 * Same first-taker dispatch as copySelection, for duplicating.
	 */
	public boolean duplicateSelection() {
		for( int i = 0; i < controls.length; i++ ) {
			if ( controls[i] != null ) {
				if ( controls[i].duplicateSelection() ) return true;
			}
		}
		return false;
	}
	/**
	 * Same first-taker dispatch as copySelection, for clearing the selection.
	 */
	public boolean unselect() {
		for( int i = 0; i < controls.length; i++ ) {
			if ( controls[i] != null ) {
				if ( controls[i].unselect() ) return true;
			}
		}
		return false;
	}
	/**
	 * Same first-taker dispatch as copySelection, for deleting.
	 */
	public boolean deleteSelection() {
		for( int i = 0; i < controls.length; i++ ) {
			if ( controls[i] != null ) {
				if ( controls[i].deleteSelection() ) return true;
			}
		}
		return false;
	}
	
	/**
	 * Clones the selected root objects into their single shared parent as one AddAction. Returns
	 * false when nothing is selected or the selection spans more than one parent; otherwise
	 * returns true, even when the action is refused with LockedException, which is only printed.
	 */
	public boolean duplicateSelection( DocumentEditor docEditor, boolean offset ) {
		SelectionModel m = docEditor.getSelectionModel();
		Object currentLead = m.getLeadingSelection();
		Object[] toDuplicate = VectorSelectableNode.filterRootObjects( m.getSelection() );
				
		if ( toDuplicate.length == 0 ) return false;
		
		//Find common parents

		VectorSelectableNode[] parents = VectorSelectableNode.getParents( toDuplicate );
		if ( parents.length != 1 ) {
			return false;
		}
		VectorSelectableNode parent = parents[0];
		
		// The order returned here is the order in which the clones are placed in newSelection and
		// added.
		toDuplicate = parent.sortChildren( toDuplicate );
		SelectableTreeNode[] newSelection = new SelectableTreeNode[ toDuplicate.length ];
		Object newLeadingSelection = null;

		// Indicated highlights are cleared on every original before any of them is cloned.
		for( int a = 0; a < toDuplicate.length; a++ ) {
			if ( toDuplicate[a] instanceof VisualComponent ) {
				((VisualComponent)toDuplicate[a]).setIndicated( false );
			}
		}

		int ctr = 0;
		// Only VisualMember entries are cloned; with offset each clone is shifted 20 units right
		// and down, and the clone of the current leading selection is remembered as the new
		// leader.
		for( int a = 0; a < toDuplicate.length; a++ ) {
			if (  toDuplicate[a] instanceof VisualMember ) {
				newSelection[ctr] = (SelectableTreeNode)((VisualMember)toDuplicate[a]).clone();
				if ( offset ) {
					((VisualMember)newSelection[ctr]).translate( 20, 20 );
				}
				if ( toDuplicate[a] == currentLead ) {
					newLeadingSelection = newSelection[ctr];
				}
				ctr++;
			}
		}
		// If the old leader was not among the cloned objects, the first clone leads instead.
		if ( newLeadingSelection == null ) newLeadingSelection = newSelection[0];

		try { 
			AddAction addAction = new AddAction( docEditor, parent, newSelection, false, 2 );
			// The hook sets the leading selection once the add action has finished, looking the
			// clone up by ID.
			addAction.addActionHook( new SetLeadingSelectionHook( (VectorSelectableNode)newLeadingSelection ) );
			docEditor.getActionManager().perform( addAction );
		} catch ( LockedException e2 ) {
			e2.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Sets the leading selection when an action finishes by looking the object up by ID in the
	 * action's document root rather than holding it. When built from a node, the node's ID is read
	 * on the first finished run and the reference is dropped, so every later finished run looks up
	 * whichever object then carries that ID; before the action finishes it does nothing.
	 */
	static class SetLeadingSelectionHook implements ActionHook {
		long id;
		VectorSelectableNode v;
		public SetLeadingSelectionHook( VectorSelectableNode v ) {
			this.v = v;
		}
		public SetLeadingSelectionHook( long id ) {
			this.id = id;
		}
		public void run( Action action ) {
			if ( action.getState() == Action.STATE_FINISHED ) {
				VectorSelectableNode root = action.getDocumentRoot();
				if ( v != null ) {
					id = v.getID();
					v = null;
				}
				if ( root != null ) {
					Object newLeader = root.getObjectID( id );
					DocumentEditor docEditor = action.getDocumentEditor();
					docEditor.getSelectionModel().setLeadingSelection( newLeader );
				}
			}
		}
	}
	/**
	 * Same first-taker dispatch as copySelection, for cutting.
	 */
	public boolean cutSelection() {
		for( int i = 0; i < controls.length; i++ ) {
			if ( controls[i] != null ) {
				if ( controls[i].cutSelection() ) return true;
			}
		}
		return false;
	}
	/**
	 * Same first-taker dispatch as copySelection, for pasting.
	 */
	public boolean pasteFromClipboard() {
		for( int i = 0; i < controls.length; i++ ) {
			if ( controls[i] != null ) {
				if ( controls[i].pasteFromClipboard() ) return true;
			}
		}
		return false;
	}
	
	/**
	 * Null is ignored, ZOOM_TO_EVERYTHING is computed here, and every other string goes to the
	 * inherited handler.
	 */
	public void setMagnification( String s ) {
		if ( s == null ) return;
		if ( s.equals( ZOOM_TO_EVERYTHING ) ) {
			// The space available is the content panel size minus the insets the preview reserves
			// for that size.
			int w = contents.getWidth();
			int h = contents.getHeight();

			Insets i = getContentInsets( w, h );
			int myWidth = (int)( w - i.left - i.right + 0.5 );
			int myHeight = (int)( h - i.top - i.bottom + 0.5 );

			VisualCanvas c = getCanvas();
			if ( c == null ) return;
			// r starts as the canvas bounds and grows to include each member's bounds; the box is
			// then made symmetric about the canvas centre so the canvas stays centred. Example:
			// canvas x 0..100 (centre 50) with a member reaching x = 130 gives width max(2*50,
			// 2*80) = 160.
			Rectangle2D r = c.getBounds();
			float cx = (float)r.getCenterX();
			float cy = (float)r.getCenterY();
			for( int a = 0; a < c.getRealChildCount(); a++ ) {
				VisualMember m = (VisualMember)c.getChildAt( a );
				r.add( m.getBounds() );
			}
			float width = (float)(Math.max( 2 * ( cx - r.getX() ) ,  2 * ( r.getX() + r.getWidth() - cx ) ));
			float height = (float)(Math.max( 2 * ( cy - r.getY() ) ,  2 * ( r.getY() + r.getHeight() - cy ) ));
			
			// The smaller ratio is used so both dimensions fit; e.g. 800x600 available over a
			// 160x100 box gives min(5, 6) = 5.
			float widthRatio = (float)myWidth / width;
			float heightRatio = (float)myHeight / height;
			float minRatio = Math.min( widthRatio, heightRatio );
			setMagnification( minRatio );
			return;
		}
		super.setMagnification( s );
	}
	
	/**
	 * Returns a copy of the array so callers cannot reorder or replace the panel's own entries;
	 * the control objects themselves are shared.
	 */
	public VisualComponentControls[] getVisualComponentControls() {
		VisualComponentControls[] v = new VisualComponentControls[ controls.length ];
		System.arraycopy( controls, 0, v, 0, v.length );
		return v;
	}
	
	/**
	 * Screen rectangle covering the whole selection including each control's extra area, as
	 * computed by the repaintable.
	 */
	public Rectangle getPaddedSelectionBounds() {

		Object[] obj = getSelectionModel().getSelection();
		return repaintable.getBounds( obj );
	}
	
	public boolean isTreatingCanvasAsObject() {
		return treatCanvasAsObject;
	}
	public void setTreatingCanvasAsObject( boolean b ) {
		this.treatCanvasAsObject = b;
	}
	/**
	 * Moves focus to the next top-level child, wrapping around. In canvas-as-object mode the
	 * canvas sits after the last child in the cycle: the last child passes focus to the canvas,
	 * and the canvas passes it to child 0.
	 */
	public void incrementFocus() {
		if ( treatCanvasAsObject ) {
			if ( canvas.isFocused() ) {
				if ( canvas.getRealChildCount() == 0 ) return;
				((VisualComponent)canvas.getChildAt( 0 )).setFocused( true );
				return;
			}
			// If several children report focus, the scan keeps the highest index; with none
			// focused, i stays -1, so child 0 receives focus, or the canvas itself when there are
			// no children.
			int i = -1;
			for( int a = 0; a < canvas.getRealChildCount(); a++ ) {
				if ( ((VisualComponent)canvas.getChildAt( a )).isFocused() )
					i = a; 
			}
			if ( i == canvas.getRealChildCount() - 1 ) {
				canvas.setFocused( true );
				return;
			}
			((VisualComponent)canvas.getChildAt( i + 1 )).setFocused( true );
			return;
		}
		
		int i = -1;
		for( int a = 0; a < canvas.getRealChildCount(); a++ ) {
			if ( ((VisualComponent)canvas.getChildAt( a )).isFocused() )
				i = a; 
		}
		// An empty canvas also lands here, since -1 equals zero children minus one, and then
		// nothing is focused.
		if ( i == canvas.getRealChildCount() - 1 ) {
			if ( canvas.getRealChildCount() > 0 )
				((VisualComponent)canvas.getChildAt( 0 )).setFocused( true );
			return;
		}
		((VisualComponent)canvas.getChildAt( i + 1 )).setFocused( true );
	}
	/**
	 * Reverse of incrementFocus. In canvas-as-object mode the canvas passes focus to the last
	 * child and child 0 passes it to the canvas.
	 */
	public void decrementFocus() {
		if ( treatCanvasAsObject ) {
			if ( canvas.isFocused() ) {
				if ( canvas.getRealChildCount() == 0 ) return;
				((VisualComponent)canvas.getChildAt( canvas.getRealChildCount() - 1 )).setFocused( true );
				return;
			}
			int i = -1;
			for( int a = 0; a < canvas.getRealChildCount(); a++ ) {
				if ( ((VisualComponent)canvas.getChildAt( a )).isFocused() )
					i = a; 
			}
			// With nothing focused, i is moved past the end so the last child receives focus, or
			// the canvas when there are no children.
			if ( i == -1 ) i = canvas.getRealChildCount();
			if ( i == 0 ) {
				canvas.setFocused( true );
				return;
			}
			((VisualComponent)canvas.getChildAt( i - 1 )).setFocused( true );
			return;
		}

		int i = -1;
		for( int a = 0; a < canvas.getRealChildCount(); a++ ) {
			if ( ((VisualComponent)canvas.getChildAt( a )).isFocused() )
				i = a; 
		}
		// With nothing focused or the first child focused, focus wraps to the last child; an
		// empty canvas does nothing.
		if ( i <= 0 ) {
			if ( canvas.getRealChildCount() > 0 )
				((VisualComponent)canvas.getChildAt( canvas.getRealChildCount() - 1 )).setFocused( true );
			return;
		}
		((VisualComponent)canvas.getChildAt( i - 1 )).setFocused( true );
	}

	/**
	 * Returns the topmost component at a point in canvas units. If any control claims the point
	 * with no component, null is returned at once. In marquee mode a selected member containing
	 * the point wins before the normal scan. Then children are tested from the top of the stack
	 * down, skipping selected ones on request; a control claiming the point for a child, or the
	 * child's outline or rectangle containing it, returns that child. The canvas is returned only
	 * in canvas-as-object mode.
	 */
	public VisualComponent getComponentAtPoint(Point2D p, boolean ignoreSelectedObjects, boolean useRectangularBounds) {
		// Cloned so nothing called here can move the caller's point.
		p = (Point2D)p.clone();
		VisualComponent c = null;

		for( int b = controls.length - 1; b >= 0; b-- ) {
			if ( controls[b].contains( null, p ) ) return null;
		}

		if ( getMode() == MARQUEE_MODE ) {
			//First, grab the selection
			Object[] obj = getSelectionModel().getSelection();

			//Remove objects that are ancestors of other objects
			for( int a = 0; a < obj.length; a++ ) {
				for( int b = 0; b < obj.length; b++ ) {
					VectorSelectableNode v1 = (VectorSelectableNode)obj[a];
					VectorSelectableNode v2 = (VectorSelectableNode)obj[b];
					if ( v1 != null && v2 != null && v1.isDescendantOf( v2 ) ) { obj[b] = null; }
				}
			}
			for( int a = 0; a < obj.length; a++ ) {
				if ( obj[a] instanceof VisualMember ) {
					if ( ((VisualMember)obj[a]).contains( p, ignoreVisibility ) )
						return (VisualMember)obj[a];
				}		
			}
		}

		if ( canvas == null ) return null;

		// From the last child down, so the member drawn on top is found first.
		for( int a = canvas.getRealChildCount() - 1; a >= 0; a-- ) {
			c = (VisualComponent)canvas.getChildAt( a );
			boolean b2 = true;
			if( ignoreSelectedObjects && c.isSelected() ) {
				b2 = false;
			}
			if ( isVisualComponentSelectable( c ) && b2 ) {
				for( int b = controls.length - 1; b >= 0; b-- ) {
					if ( controls[b].contains( c, p ) ) return c; 
				}
				if (  (!useRectangularBounds && c.contains( p ) ) ||
					  (useRectangularBounds && c.getBounds().contains( p ) ) ) return c;
			}
		}
		if ( treatCanvasAsObject && canvas.contains( p ) ) return canvas;
		return null;
	}	
	/**
	 * Passed to VisualMember.contains during the marquee-mode test of selected members.
	 */
	boolean ignoreVisibility = false;
	DocumentEditor docEditor;
	public boolean isIgnoringVisibility() {
		return ignoreVisibility;
	}
	public void setIgnoreVisibility( boolean b ) {
		this.ignoreVisibility = b;
	}
	/**
	 * Public and non-final, so a subclass can decline handles for some components; this class
	 * draws them for all.
	 */
	public boolean isDrawingHandles( VisualComponent c ) {
		return true;
	}
	/**
	 * Public and non-final, so a subclass can exclude components from hit testing; this class
	 * accepts every one.
	 */
	public boolean isVisualComponentSelectable( VisualComponent c ) {
		return true;
	}
	/**
	 * Moves the selection one screen pixel in a SwingConstants direction, converted to canvas
	 * units by dividing by the renderer scale but never less than half a unit. Example: at scale 4
	 * the step 0.25 is raised to 0.5; at scale 0.5 it is 2. Any other direction throws
	 * IllegalArgumentException. Controls get the first chance through translate; otherwise a
	 * TranslateAction is performed, and any exception it raises is ignored.
	 */
	public void nudge( int dir ) {
		if ( canvas == null ) return;
		AffineTransform rendererTransform = getRendererTransform();
		Action translateAction = null;
		float scaleX = 0;
		float scaleY = 0;
		float rx = (float)(rendererTransform.getScaleX());
		float ry = (float)(rendererTransform.getScaleY());
		if ( dir == SwingConstants.NORTH ) {
			scaleY = -(1.0f / ry);
		} else if ( dir == SwingConstants.SOUTH ) {
			scaleY = 1.0f / ry;
		} else if ( dir == SwingConstants.WEST ) {
			scaleX = -(1.0f / rx);
		} else if ( dir == SwingConstants.EAST ) {
			scaleX = 1.0f / rx;
		} else {
			throw new IllegalArgumentException( "The nudge argument should be one of the SwingConstants fields: NORTH, SOUTH, EAST, WEST.");
		}
		if ( scaleX < 0 && scaleX > -0.5 ) {
			scaleX = -0.5f;
		}
		if ( scaleX > 0 && scaleX < 0.5 ) {
			scaleX = 0.5f;
		}
		if ( scaleY < 0 && scaleY > -0.5 ) {
			scaleY = -0.5f;
		}
		if ( scaleY > 0 && scaleY < 0.5 ) {
			scaleY = 0.5f;
		}
		Object[] obj = docEditor.getSelectionModel().getSelection();
		// In a constraining canvas the step is cut so the selection's bounds stay inside; e.g.
		// bounds at x = 0.3 nudged west by 0.5 move by -0.3, stopping the left edge at zero.
		if ( canvas.isConstrainingChildren() ) {
			DocumentEditor docEditor = getDocumentEditor();
			if ( obj == null ) obj = VectorSelectableNode.filterRootObjects( docEditor.getSelectionModel().getSelection() ); 
			if ( obj == null || obj.length == 0 || obj[0] == null ) return;
			Rectangle2D r = MiscAWT.getBounds( obj, false );
			if ( r == null ) return;
			if ( r.getX() + scaleX < 0 ) {
				scaleX = (float)(-r.getX());
			} else if ( r.getX() + r.getWidth() + scaleX > canvas.getWidth() ) {
				scaleX = (float)(canvas.getWidth() - r.getX() - r.getWidth() );
			}
			
			if ( r.getY() + scaleY < 0 ) {
				scaleY = (float)(-r.getY());
			} else if ( r.getY() + r.getHeight() + scaleY > canvas.getHeight() ) {
				scaleY = (float)(canvas.getHeight() - r.getY() - r.getHeight() );
			}
		}
		if ( !translate( scaleX, scaleY, new Long(0) ) ) {
			try {
				translateAction = new TranslateAction( docEditor, obj, scaleX, scaleY, new Long(0) );
				docEditor.getActionManager().perform( translateAction );
			} catch ( Exception e ) {
			}
		}
	}
	
	/**
	 * Null when the panel is not inside an ApplicationFrame, including before it has been added to
	 * any window.
	 */
	public ApplicationFrame getApplicationFrame() {
		Window w = SwingUtilities.getWindowAncestor( this );
		if ( w instanceof ApplicationFrame ) return (ApplicationFrame)w;
		return null;
	}

	public ActionManager getActionManager() {
		return docEditor.getActionManager();
	}
	
	
	/**
	 * Runs on every mode change notification. When the previous mode was freehand or polygon, an
	 * unfinished shape in the top child is finished, or removed if it has no segment; entering
	 * either drawing mode clears the selection. oldMode is kept between calls and starts at
	 * NO_MODE.
	 */
	ChangeListener modeChangeListener = new ChangeListener() {
		int oldMode = NO_MODE;
		public void stateChanged( ChangeEvent e ) {
			int mode = getMode();
			if ( oldMode == FREEHAND_MODE || oldMode == POLYGON_MODE ) {
				VisualCanvas canvas = getCanvas();
				// Like the drawing listeners, this looks for the in-progress shape only in the
				// last child.
				VisualMember m = (VisualMember)canvas.getChildAt( canvas.getRealChildCount() - 1 );
				if ( m instanceof VisualShape && !((VisualShape)m).isFinished() ) {
					VisualShape c = (VisualShape)m;
					try {
						finishMember( (VisualShape)m );
						getRepaintable().repaint( new Object[]{ m } );
					} catch ( EmptyShapeException ex ) {
						System.err.println( "The mode was switched before a shape had the chance to finish.  The shape was removed.");
						((VisualShape)m).removeFromParent();
					}
				}
			}

			if ( mode == FREEHAND_MODE || mode == POLYGON_MODE ) {
				docEditor.getSelectionModel().setSelection( new Object[]{} );
			}
			oldMode = mode;
		}
	};
	
	/**
	 * Template member for SHAPE_MODE, set by setShapeMode; each placement adds a clone of it, and
	 * during drags it is copied back into that clone.
	 */
	VisualMember draggingObject;
	/**
	 * Pencil tool. A press starts a shape with a SimpleVectorizer, or extends an unfinished shape
	 * in the top child; drags append timestamped points; a release gives the shape its
	 * unvectorized outline and finishes it. The AddAction made on the press is recommitted on
	 * release, after the shape is complete.
	 */
	class FreehandListener implements MouseListener, MouseMotionListener, KeyListener {
		AddAction addAction = null;
		public void mousePressed( MouseEvent e ) {
			VisualCanvas canvas = getCanvas();
			VisualMember m = (VisualMember)canvas.getChildAt( canvas.getRealChildCount() - 1 );
			VisualShape c = null;
			if ( m instanceof VisualShape && !((VisualShape)m).isFinished() ) c = (VisualShape)m;
			
			Vectorizer v = null;
			if ( c == null ) v = new SimpleVectorizer(); else v = c.getVectorizer();
			// The screen point is converted to canvas units, and the event time is stored with
			// each point in the vectorizer.
			Point2D p = transformToAbstract( e.getPoint() );
			v.addPoint( (float)p.getX(), (float)p.getY(), e.getWhen() );
			if ( c == null ) {
				c = new VisualShape( v );
				try {
					addAction = new AddAction( docEditor, canvas, c, false, 0 );
					docEditor.getActionManager().perform( addAction );
				} catch ( LockedException e2 ) {
				}
			}
			getRepaintable().repaint( new Object[]{ c } );
		}
		public void mouseMoved( MouseEvent e ) {
			
		}
		public void mouseDragged( MouseEvent e ) {
			VisualCanvas canvas = getCanvas();
			VisualMember m = (VisualMember)canvas.getChildAt( canvas.getRealChildCount() - 1 );
			VisualShape c = null;
			if ( m instanceof VisualShape && !((VisualShape)m).isFinished() ) c = (VisualShape)m;
			
			if ( c != null ) {
				Point2D p = transformToAbstract( e.getPoint() );
				c.getVectorizer().addPoint( (float)p.getX(), (float)p.getY(), e.getWhen() );			
			}
			// Only a 4x4 pixel screen square around the pointer is repainted per drag event rather
			// than the whole panel.
			Rectangle littleRect = new Rectangle( e.getPoint().x - 2, e.getPoint().y - 2, 4 , 4 );
			getContentPanel().repaint( littleRect );
		}
		public void mouseExited( MouseEvent e ) {
			
		}
		public void mouseEntered( MouseEvent e ) {
			
		}
		public void mouseReleased( MouseEvent e ) {
			VisualCanvas canvas = getCanvas();
			VisualMember m = (VisualMember)canvas.getChildAt( canvas.getRealChildCount() - 1 );
			
			if ( m instanceof VisualShape && !((VisualShape)m).isFinished() ) {
				// finishMember throws EmptyShapeException when the shape has no segment, as after
				// a single click; the catch removes the shape and shows a warning.
				try { 
					VisualShape s = (VisualShape)m;
					s.setShape( s.getVectorizer().getUnvectorizedShape(), false );
					finishMember ( s );
					((HandleEditor)docEditor.getDocumentManager().get( "handle editor ptr", null )).updatePanel();
					repaintable.repaint( m );
				} catch ( EmptyShapeException ex ) {
					((VisualShape)m).removeFromParent();
					Window w = SwingUtilities.getWindowAncestor( VisualCanvasPanel.this );
					JFrame f = null;
					if ( w instanceof JFrame ) f = (JFrame)w;
					MessageDialog.showWarningDialog( f, "To use the pencil tool, click and drag the mouse to define a shape.  Clicking once does not create a shape.", "twist.pencilTool.error" );
				}
			}
			getRepaintable().repaint( new Object[]{ m } );
			// The pending add action is recommitted once and cleared, so the next press starts a
			// new one.
			if ( addAction != null ) {
				addAction.recommit();
			}
			addAction = null;
		}
		public void mouseClicked( MouseEvent e ) {
			
		}
		public void keyPressed( KeyEvent e ) {

		}
		public void keyReleased( KeyEvent e ) {
			
		}
		public void keyTyped( KeyEvent e ) {
		}
	}
	/**
	 * Returns the SHAPE_MODE template set by setShapeMode, or null if none has been set.
	 */
	public VisualMember getShape() {
		return draggingObject;
	}
	public void setShapeMode( VisualMember m ) {
		this.draggingObject = m;
		setMode( SHAPE_MODE );
	}
	/**
	 * Shared by SHAPE_MODE and LINE_MODE. The first drag event adds a clone of the template, or a
	 * new line shape, and every later motion reshapes that same member to span from the press
	 * point to the pointer. In shape mode a release with no drag drops a clone sized to about 200
	 * screen pixels centred on the pointer. Any other mode reaching these handlers throws
	 * RuntimeException.
	 */
	class DragMemberListener implements MouseListener, MouseMotionListener, KeyListener {
		Point2D clickLoc;
		AddAction lastAction;
		VisualMember newGuy;
		/**
		 * With a constraining canvas, returns a new point clamped to 0..width and 0..height;
		 * otherwise returns the argument itself. Example: (-5, 300) on a 200x200 canvas becomes
		 * (0, 200).
		 */
		protected Point2D constrainPoint( Point2D p ) {
			VisualCanvas c = getCanvas();
			if ( c.isConstrainingChildren() ) {
				double x = p.getX();
				double y = p.getY();
				x = Math.max( 0, x);
				y = Math.max( 0, y );
				x = Math.min( c.getWidth(), x );
				y = Math.min( c.getHeight(), y );
				return new Point2D.Double( x, y );
			}
			return p;
		}
		public void mousePressed( MouseEvent e ) {
			clickLoc = constrainPoint( transformToAbstract( e.getPoint() ) );
			// The tolerance handed to the guides is the control point width in screen pixels
			// converted to canvas units, so it covers the same screen distance at any zoom; e.g. a
			// width of 6 at magnification 2 gives 3 units.
			float precision = VisualShapeControls.pointWidth / getMagnification();
			canvas.getGuides().adjustPoint( clickLoc, precision );
			newGuy = null;
		}
		public void mouseDragged( MouseEvent e ) {
			boolean lastActionDefined = lastAction != null;
			Point2D mouseLoc = constrainPoint( transformToAbstract( e.getPoint() ) );
			// With Shift held in shape mode, once the clone exists, the drag box is shrunk to the
			// template's proportions while keeping the drag direction. Example: a 100x40 template
			// dragged 80 by 80 gives ratio min(0.8, 2) = 0.8, so the box becomes 80x32.
			if ( e.isShiftDown() && mode == SHAPE_MODE && newGuy != null ) {
				//Keep the original proportions
				double width = Math.abs( mouseLoc.getX() - clickLoc.getX() );
				double height = Math.abs( mouseLoc.getY() - clickLoc.getY() );
				double realWidth = draggingObject.getBounds().getWidth();
				double realHeight = draggingObject.getBounds().getHeight();
				
				double ratio = Math.min( width / realWidth, height / realHeight );
				if ( mouseLoc.getX() < clickLoc.getX() ) {
					mouseLoc.setLocation( clickLoc.getX() - ratio * realWidth, mouseLoc.getY() );
				} else {
					mouseLoc.setLocation( clickLoc.getX() + ratio * realWidth, mouseLoc.getY() );
				}
				
				if ( mouseLoc.getY() < clickLoc.getY() ) {
					mouseLoc.setLocation( mouseLoc.getX(), clickLoc.getY() - ratio * realHeight );
				} else {
					mouseLoc.setLocation( mouseLoc.getX(), clickLoc.getY() + ratio * realHeight );
				}
			}
			float precision = VisualShapeControls.pointWidth / getMagnification();
			canvas.getGuides().adjustPoint( mouseLoc, precision );
			if ( mode == SHAPE_MODE ) {
				if ( newGuy == null ) {
					
					// The clone is added through an AddAction on the first drag event only; later
					// events reuse it.
					try { 
						newGuy = (VisualMember)draggingObject.clone();
						filterCoolShape( newGuy );
						lastAction = new AddAction( docEditor, getCanvas(), newGuy, false, 0 );
						docEditor.getActionManager().perform( lastAction );
					} catch ( LockedException e2 ) {
					}
				}
				// Old screen bounds are captured before reshaping so the area it vacates is
				// repainted as well.
				Rectangle oldSize = getRepaintable().getBounds( new Object[]{ newGuy } );
				long id = newGuy.getID();
				// Each event restarts from the template: assign copies the template back, the ID
				// is restored so the action and document keep referring to the same object, and
				// the new mapping below is applied to the original geometry rather than compounded
				// onto the previous event's.
				newGuy.assign( draggingObject );
				newGuy.requestID( id );
				filterCoolShape( newGuy );
				
				// The bounds used for the mapping are taken with the stroke switched off, and the
				// stroke state is restored afterwards.
				boolean strokeWasVisible = false;
				if ( newGuy instanceof HasStroke ) {
					strokeWasVisible = ((HasStroke)newGuy).isStrokeActive();
					((HasStroke)newGuy).setStrokeActive( false );
				}
				Rectangle2D r = newGuy.getBounds();
				Point2D oldP1 = new Point2D.Double( r.getX(), r.getY() );
				Point2D oldP2 = new Point2D.Double( r.getX() + r.getWidth(), r.getY() );
				Point2D oldP3 = new Point2D.Double( r.getX() + r.getWidth(), r.getY() + r.getHeight() );
				// A drag of zero width or height would give a singular mapping, so the pointer is
				// moved half a unit; inside a constraining canvas it moves inward, e.g. x = 0
				// becomes 0.5 and x = 200 on a 200-wide canvas becomes 199.5.
				if ( mouseLoc.getX() == clickLoc.getX() ) {
					VisualCanvas c = getCanvas();
					if ( c.isConstrainingChildren() ) {
						if ( mouseLoc.getX() < 1 ) {
							mouseLoc.setLocation( mouseLoc.getX() + 0.5, mouseLoc.getY() );
						} else {
							mouseLoc.setLocation( mouseLoc.getX() - 0.5, mouseLoc.getY() );
						}
					} else {
						mouseLoc.setLocation( mouseLoc.getX() + 0.5, mouseLoc.getY() );
					}
				}
				if ( mouseLoc.getY() == clickLoc.getY() ) {
					VisualCanvas c = getCanvas();
					if ( c.isConstrainingChildren() ) {
						if ( mouseLoc.getY() < 1 ) {
							mouseLoc.setLocation( mouseLoc.getX(), mouseLoc.getY() + 0.5 );
						} else {
							mouseLoc.setLocation( mouseLoc.getX(), mouseLoc.getY() - 0.5 );
						}
					} else {
						mouseLoc.setLocation( mouseLoc.getX(), mouseLoc.getY() + 0.5 );
					}
				}
				// The bounds' top-left, top-right and bottom-right corners are mapped onto the
				// press point, the point level with it below the pointer, and the pointer itself,
				// so dragging left or up mirrors the member.
				Point2D newP1 = (Point2D)clickLoc.clone();
				Point2D newP2 = new Point2D.Double( mouseLoc.getX(), clickLoc.getY() );
				Point2D newP3 = (Point2D)mouseLoc.clone();
				
				AffineTransform t = AffineTransformUtils.createTransform( oldP1, oldP2, oldP3, newP1, newP2, newP3 );
				if ( strokeWasVisible ) {
					((HasStroke)newGuy).setStrokeActive( true );
				}
				// A zero determinant means the mapping collapses the member, so it is hidden until
				// a later drag gives a usable mapping.
				if ( t.getDeterminant() == 0.0 ) {
					newGuy.setVisible( false );
				} else {
					newGuy.transform( t );
					newGuy.setVisible( true );
					getRepaintable().repaint( oldSize );
					getRepaintable().repaint( newGuy );
				}
			} else if ( mode == LINE_MODE ) {
				// In line mode the shape is a single segment from the pointer to the press point,
				// stroked with fill turned off.
				Line2D line = new Line2D.Double( mouseLoc, clickLoc );
				if ( newGuy == null ) {
					try { 
						newGuy = new VisualShape();
						lastAction = new AddAction( docEditor, getCanvas(), newGuy, false, 0 );
						docEditor.getActionManager().perform( lastAction );
					} catch ( LockedException e2 ) {
					}
				}
				
				Rectangle oldSize = getRepaintable().getBounds( new Object[]{ newGuy } );
				((VisualShape)newGuy).setShape( line, false );
				((VisualShape)newGuy).setFillActive( false );
				((VisualShape)newGuy).setStrokeActive( true );
				
				getRepaintable().repaint( oldSize );
				getRepaintable().repaint( newGuy );
			} else {
				throw new RuntimeException( "This listener should not have been consulted here." );
			}
		}
		/**
		 * In shape mode without any drag, the clone is scaled so its larger side spans 200 screen
		 * pixels and is centred on the pointer; e.g. a 50x20 template at magnification 2 gives
		 * ratio 200/50/2 = 2, a 100x40 box in canvas units. After a drag, a NullAction is
		 * performed instead of a new add.
		 */
		public void mouseReleased( MouseEvent e ) {
			boolean lastActionDefined = lastAction != null;
			Point2D mouseLoc = constrainPoint( transformToAbstract( e.getPoint() ) );

			if ( mode == SHAPE_MODE ) {
				if ( newGuy == null ) {
					
					newGuy = (VisualMember)draggingObject.clone();
					filterCoolShape( newGuy );
					Rectangle2D r = newGuy.getBounds();
					Point2D oldP1 = new Point2D.Double( r.getX(), r.getY() );
					Point2D oldP2 = new Point2D.Double( r.getX() + r.getWidth(), r.getY() );
					Point2D oldP3 = new Point2D.Double( r.getX() + r.getWidth(), r.getY() + r.getHeight() );
					double ratio = ( 200 / Math.max( r.getWidth(), r.getHeight() ) / getMagnification() );
					Point2D newP1 = new Point2D.Double( mouseLoc.getX() - ( r.getWidth() / 2 ) * ratio, mouseLoc.getY() - ( r.getHeight() / 2 ) * ratio );
					Point2D newP2 = new Point2D.Double( mouseLoc.getX() + ( r.getWidth() / 2 ) * ratio, mouseLoc.getY() - ( r.getHeight() / 2 ) * ratio );
					Point2D newP3 = new Point2D.Double( mouseLoc.getX() + ( r.getWidth() / 2 ) * ratio, mouseLoc.getY() + ( r.getHeight() / 2 ) * ratio );

					// In a constraining canvas the target box is pushed back inside each edge;
					// when it is larger than the canvas on an axis, it ends pinned at zero and
					// given the canvas's width or height on that axis.
					if ( getCanvas().isConstrainingChildren() ) {
						VisualCanvas c = getCanvas();
						Rectangle2D r2 = new Rectangle2D.Double( newP1.getX(), newP1.getY(), 0, 0 );
						r2.add( newP2);
						r2.add( newP3);
						if ( r2.getX() < 0 ) {
							r2.setFrame( 0, r2.getY(), r2.getWidth(), r2.getHeight() );
						} 
						if ( r2.getY() < 0 ) {
							r2.setFrame( r2.getX(), 0, r2.getWidth(), r2.getHeight() );
						}
						if ( r2.getX() + r2.getWidth() > c.getWidth() ) {
							r2.setFrame( c.getWidth() - r2.getWidth(), r2.getY(), r2.getWidth(), r2.getHeight() );
						} 
						if ( r2.getY() + r2.getHeight() > c.getHeight() ) {
							r2.setFrame( r2.getX(), c.getHeight() - r2.getHeight(), r2.getWidth(), r2.getHeight() );
						}
						if ( r2.getX() < 0 ) {
							r2.setFrame( 0, r2.getY(), c.getWidth(), r2.getHeight() );
						} 
						if ( r2.getY() < 0 ) {
							r2.setFrame( r2.getX(), 0, r2.getWidth(), c.getHeight() );
						}
						newP1.setLocation( r2.getX(), r2.getY() );
						newP2.setLocation( r2.getX() + r2.getWidth(), r2.getY() );
						newP3.setLocation( r2.getX() + r2.getWidth(), r2.getY() + r2.getHeight() );
					}
					
					AffineTransform t = AffineTransformUtils.createTransform( oldP1, oldP2, oldP3, newP1, newP2, newP3 );

					newGuy.transform( t );
					
					try { 
						lastAction = new AddAction( docEditor, getCanvas(), newGuy, false, 0 );
						docEditor.getActionManager().perform( lastAction );
					} catch ( LockedException e2 ) {
					}
				} else {
					try {
						docEditor.getActionManager().perform ( new NullAction( docEditor, new Object[]{newGuy} ) );
					} catch ( LockedException e2 ) {
					}
				}
			} else if ( mode == LINE_MODE ) {
				// A line needs a drag, so a bare click warns and returns to NO_MODE without adding
				// anything.
				if ( newGuy == null ) {
					Window w = SwingUtilities.getWindowAncestor( VisualCanvasPanel.this );
					JFrame f = null;
					if ( w instanceof JFrame ) f = (JFrame)w;
					MessageDialog.showWarningDialog( f, "You must click and drag to create a line.", "creating-a-line-warning" );
					setMode( NO_MODE );
					return;
				}
				VisualCanvas c = getCanvas();
				c.clearThumbnails();
			} else {
				throw new RuntimeException( "This listener should not have been consulted here." );
			}
			// Any EmptyShapeException is ignored here, whereas the pencil and pen tools remove the
			// shape in that case.
			try {
				finishMember( newGuy );
			} catch ( EmptyShapeException e3 ) {
			}
			repaintable.repaint( newGuy );
			// lastActionDefined was sampled on entry, so an action created during a bare-click
			// release is not recommitted; only one created during a drag is.
			if ( lastActionDefined ) {
				lastAction.recommit();
			}
			lastAction = null;
		}
		public void mouseEntered( MouseEvent e ) {
			
		}
		public void mouseExited( MouseEvent e ) {
			
		}
		public void mouseMoved( MouseEvent e ) {
			
		}
		public void mouseClicked( MouseEvent e ) {
			
		}
		public void keyPressed( KeyEvent e ) {
			
		}
		public void keyReleased( KeyEvent e ) {
			
		}
		public void keyTyped( KeyEvent e ) {
		}
	}
	/**
	 * Applied to each template clone before it is added and after every reassignment in a drag;
	 * empty here, so a subclass can adjust clones.
	 */
	protected void filterCoolShape( VisualMember m ) {
		
	}
	
	/**
	 * Pen tool. Each press adds a point through an AddPointAction, or starts a new shape with a
	 * PolygonVectorizer through an AddAction; a press within tolerance of the first point closes
	 * the path, and a double click finishes the shape. Drags move the newest point, and plain
	 * moves highlight the first point while the pointer is over it.
	 */
	class PolygonListener implements MouseListener, MouseMotionListener, KeyListener {
		/**
		 * Keeps a shape and its vectorizer in step when an action changes state. For an action
		 * that is not finished, the vectorizer is reloaded from the shape's outline. Otherwise, or
		 * when called with null, the shape takes the vectorizer's path, becomes the selection,
		 * keeps its closed flag, and has its fill hidden if it is a line or a single point.
		 */
		public ActionHook reassignShape = 
			new ActionHook() {
				public void run( Action action ) {
					Object obj = null;
					if ( action != null ) {
						// Only the first changed object is examined, and the hook returns early
						// for anything but a shape; with a null action, lastUsedShape is used.
						obj = action.getChangedObjects()[0];
						if ( !(obj instanceof VisualShape) ) return;
					}
					VisualShape theShape = lastUsedShape;
					if ( obj != null ) {
						theShape = (VisualShape)action.getChangedObjects()[0];
					}
					if ( action != null && action.getState() != Action.STATE_FINISHED ) {
						PolygonVectorizer v = (PolygonVectorizer)theShape.getVectorizer();
						v.setShape( theShape.getOutline( false ) );
					} else {
						if ( theShape == null ) return;
						if ( theShape.getVectorizer() == null ) return;
						// The closed flag is read before setShape and written back after it, so
						// replacing the path leaves the closed state as it was.
						boolean wasClosed = theShape.isPathClosed( 0 );
						theShape.setShape( theShape.getVectorizer().getShape(), false );
						getSelectionModel().setSelection( new Object[] { theShape } );
						boolean hideFill = theShape.isLine() || ( theShape.getPathCount() == 1 && theShape.getPointCount( 0 ) == 1 ); 
						theShape.setFillActive( !hideFill );
						FillableEditor.update( docEditor );
						theShape.setPathClosed( 0, wasClosed );
					}
					
					((HandleEditor)docEditor.getDocumentManager().get( "handle editor ptr", null )).updatePanel();
					repaintable.repaint( theShape );
				}
			};
		/**
		 * Marks path 0 closed when the action has finished and open for any other state, so
		 * undoing a close reopens the path, then refreshes the close-shape editor panel.
		 */
		public ActionHook closeShape =
			new ActionHook() {
				public void run( Action action ) {
					VisualShape theShape = (VisualShape)action.getChangedObjects()[0];
					
					if ( action.getState() == Action.STATE_FINISHED ) {
						theShape.setPathClosed( 0, true );
					} else {
						theShape.setPathClosed( 0, false );
					}
					((CloseShapeEditor)docEditor.get( "close editor key", null )).updatePanel();
				}
			};
		
		/**
		 * Shape the pen last created or extended; set to null after a double-click finish, when no
		 * action results.
		 */
		VisualShape lastUsedShape;
		public void mousePressed( MouseEvent e ) {
			boolean finishNow = false;
			boolean makeClosed = false;

			VisualMember m = (VisualMember)canvas.getChildAt( canvas.getRealChildCount() - 1 );
			VisualShape c = null;
			Vectorizer v = null;
			Point2D startingPoint = null;
			Action action = null;

			Point2D p = transformToAbstract( e.getPoint() );

			// With Shift and at least two points, the press is snapped to a 45-degree step from
			// the last point.
			if ( lastUsedShape != null && !lastUsedShape.isFinished() ) {
				v = lastUsedShape.getVectorizer();
				
				if ( e.isShiftDown() && v.size() >= 2 ) {
					MiscAWT.snapPoint( v.getPoint( v.size() - 1 ), p,  Math.PI / 4 );
				}
			}

			float precision = VisualShapeControls.pointWidth / getMagnification();
			canvas.getGuides().adjustPoint( p, precision );
				
			// The press time becomes the event key shared by this press's AddPointAction and the
			// drag updates that follow it.
			eventKey = new Long( e.getWhen() );
			// Only an unfinished shape in the top child that has a vectorizer is extended;
			// anything else starts a new polygon.
			if ( m instanceof VisualShape && !((VisualShape)m).isFinished()  && ((VisualShape)m).getVectorizer() != null ) {
				c = (VisualShape)m;
				v = c.getVectorizer();
				
				startingPoint = v.getPoint( 0 );
				
			   	// A press within tolerance of the first point on both axes snaps onto it, adds no
			   	// new point and closes the path. Example: tolerance 3 and first point (10, 10); a
			   	// press at (12, 8) closes.
			   	if ( Math.abs( p.getX() - startingPoint.getX() ) < precision && Math.abs( p.getY() - startingPoint.getY() ) < precision ) {
					p.setLocation( startingPoint.getX(), startingPoint.getY() );
					finishNow = true;
					makeClosed = true;
				} else {
					v.addPoint( (float)p.getX(), (float)p.getY() );
				}
			   	//Handle end condition
				if ( !finishNow && e.isShiftDown() ) {
					if ( v.size() >= 2 ) {
						MiscAWT.snapPoint( v.getPoint( v.size() - 1 ), p,  Math.PI / 4 );
					}
				}

				try { 
					if ( makeClosed ) {
						action = new CloseShapeAction( docEditor, c, true );
					} else {
						action = new AddPointAction( docEditor, c, p, false, eventKey );
					}
				} catch ( LockedException e2 ) {
					throw new RuntimeException( e2.getMessage() );
				}
				// A double click ends the shape without performing an action, so lastUsedShape
				// becomes null below.
				if ( e.getClickCount() == 2 ) {
					finishNow = true;
					action = null;
				}
				if ( finishNow ) {
					try {
						finishMember ( c );
					} catch ( EmptyShapeException ex ) {
						c.removeFromParent();
						Window w = SwingUtilities.getWindowAncestor( VisualCanvasPanel.this );
						JFrame f = null;
						if ( w instanceof JFrame ) f = (JFrame)w;
						MessageDialog.showWarningDialog( f, "A polygon requires at least two points.", "twist.polygonTool.error" );
					}	
					getRepaintable().repaint( new Object[]{ c } );
				}
			} else {
				// Starts a new polygon holding just this point.
				v = new PolygonVectorizer( 0f );
				v.addPoint( (float)p.getX(), (float)p.getY() );
				c = new VisualShape( v );
				startingPoint = null;
				try {
					action = new AddAction( docEditor, canvas, c, false, 0 );
				} catch ( LockedException e2 ) {
					throw new RuntimeException( e2.getMessage() );
				}
			}

			// The shape is remembered so later drags and moves can update it, and the hook is
			// attached to every action performed here.
			if ( action != null ) {
				/* Perform */
				docEditor.getActionManager().perform( action );
				action.addActionHook( reassignShape );
				lastUsedShape = c;
			} else {
				lastUsedShape = null;
			}
		}
		
		VisualShapeControls shapeControls = null;
		/**
		 * Finds the VisualShapeControls once and caches it. For a single-path shape with more than
		 * one point, it indicates point 0 while the pointer is within tolerance of it, where a
		 * press would close the path, and clears the indicator otherwise; it repaints only when
		 * the indicated point changed.
		 */
		public void mouseMoved( MouseEvent e ) {
			VisualShape c = lastUsedShape;
			if ( c == null ) return;
			
			if ( shapeControls == null ) {
				// If several entries are VisualShapeControls, the last one found is kept.
				for( int a = 0; a < controls.length; a++ ) {
					if ( controls[a] instanceof VisualShapeControls ) {
						shapeControls = (VisualShapeControls) controls[a];
					}
				}
				if ( shapeControls == null ) return;
			}
			if ( c.getPathCount() == 1 && c.getPointCount( 0 ) > 1 ) {
				Point2D p = transformToAbstract( e.getPoint() );
				Point2D p2 = null;

				boolean repaint = false;
				boolean hit = false;

				p2 = c.getPoint( 0, 0, p2 );
				float precision = VisualShapeControls.pointWidth / getMagnification();
				if ( Math.abs( p.getX() - p2.getX() ) < precision && Math.abs( p.getY() - p2.getY() ) < precision ) {
					hit = true;
					if ( shapeControls.setIndicatedPoint( c, 0, 0 ) ) {
						repaint = true;
					}
				}
				if ( !hit ) {
					repaint = shapeControls.setIndicatedPoint( null, -1, -1 );
				}
				if ( repaint ) getRepaintable().repaint( c );
			}
		}
		/**
		 * Moves the newest vectorizer point to the pointer. Shift snaps relative to the
		 * second-to-last point, because the last one is the point being dragged. Pending actions
		 * are allowed to finish before the vectorizer is edited. With more than one point, an
		 * AddPointAction under the same event key carries the move; with one point, the shape is
		 * refreshed directly through reassignShape.
		 */
		public void mouseDragged( MouseEvent e ) {
			if ( lastUsedShape == null ) return;
			Point2D p = transformToAbstract( e.getPoint() );
			Vectorizer v = lastUsedShape.getVectorizer();
	
			if ( v != null && e.isShiftDown() && v.size() >= 2 ) {
				MiscAWT.snapPoint( v.getPoint( v.size() - 2 ), p, Math.PI / 4 );
			}
			float precision = VisualShapeControls.pointWidth / getMagnification();
			canvas.getGuides().adjustPoint( p, precision );
			docEditor.getActionManager().waitForActionsToFinish();

			v.setPoint( v.size() - 1, (float)p.getX(), (float)p.getY(), e.getWhen() );
			try {
				if ( v.size() > 1 ) {
					AddPointAction addPoint = new AddPointAction( docEditor, lastUsedShape, p, false, eventKey );
					addPoint.addActionHook( reassignShape );
					docEditor.getActionManager().perform( addPoint );
					lastUsedShape.setShape( v.getShape(), false );
				} else {
					reassignShape.run( null );
					repaint();
				}
			} catch ( LockedException e2 ) {
			}
		}
		public void mouseExited( MouseEvent e ) {
			
		}
		public void mouseEntered( MouseEvent e ) {
			
		}
		public void mouseReleased( MouseEvent e ) {
			
		}
		public void mouseClicked( MouseEvent e ) {
			
		}
		public void keyPressed( KeyEvent e ) {
		}
		public void keyReleased( KeyEvent e ) {
		}
		public void keyTyped( KeyEvent e ) {
		}
		Object eventKey;
	}

	
	/**
	 * Playback input. Each mouse event goes to the deepest member under the pointer, with scroll
	 * panes and animations handled by their own controls. A press and release on the same
	 * component follows its link, which can select a canvas, move through the canvas group or
	 * history, or open a URL, file or mail address.
	 */
	class PlaybackListener implements MouseListener, MouseMotionListener, KeyListener {
		PlaybackListener() {
			// These controls are created here and are separate from the panel's controls array;
			// docEditor is already set because the outer constructor assigns it first.
			vspc = new VisualScrollPaneControls( VisualCanvasPanel.this, docEditor );
			vac = new VisualAnimationControls( VisualCanvasPanel.this, docEditor );
			lastCursorSetMember = null;
		}
		/**
		 * Set on presses: true when the scroll pane controls take the press, false when nothing
		 * does; while true, later events go to those controls even away from a scroll pane.
		 */
		boolean scrolling = true;
		Vector needRepaint = new Vector();
		VisualComponent mouseDownComponent;
		VisualScrollPaneControls vspc;
		VisualAnimationControls vac;
		VisualMember lastCursorSetMember;
		/**
		 * Descends from the top-level hit through children containing the point, mapping the point
		 * into each member's space, and stops at a member with a link or modes, or when no child
		 * contains the point. Then it sets the cursor, updates member mouse state, resets every
		 * other top-level member to MOUSE_NULL and passes the event to the scroll pane or
		 * animation controls, repainting all affected members once at the end.
		 */
		private void passEventOntoObject( MouseEvent e ) {
			needRepaint.clear();
			Point2D p = transformToAbstract( e.getPoint() );
			VisualComponent c = getComponentAtPoint( p, false, true );

			Object lastC = null;
			
			boolean hasModes = false;
			if ( c instanceof VisualMember ) hasModes = ((VisualMember)c).hasModes();
			
			// The loop also ends when no child contains the point, since c then still equals
			// lastC.
			while ( c != null && c != lastC && c.getLink() == null && !hasModes ) {
				lastC = c;
				for( int a = c.getChildCount() - 1; a >= 0; a-- ) {
					// The point is mapped through the parent member's transform before its
					// children are tested, and the mapped point is kept when descending.
					Point2D p3 = (Point2D)p.clone();
					if ( c instanceof VisualMember ) {
						((VisualMember)c).getTransform().transform( p3, p3 );
					}
					VisualComponent c2 = (VisualComponent)c.getChildAt( a );
					if ( c2.contains( p3 ) ) {
						c = c2;
						p = p3;
						break;
					}
				}
				if ( c instanceof VisualMember ) hasModes = ((VisualMember)c).hasModes();
			}
			if ( c != null ) {
				setContentCursor( ((VisualMember)c).getCursor( p ) );
				// Only moved, pressed and released events change member mouse state, and the
				// previously tracked member is notified first when the pointer has left it.
				if ( e.getID() == e.MOUSE_MOVED || e.getID() == e.MOUSE_PRESSED || e.getID() == e.MOUSE_RELEASED ) {
					if ( !c.equals( lastCursorSetMember ) && lastCursorSetMember != null ) {
						//Set exit mode
						lastCursorSetMember.setMouse( p, 505, true );
						needRepaint.add( lastCursorSetMember );
					}
					if ( ((VisualMember)c).setMouse( p, e.getID(), true ) ) {
						needRepaint.add( c );
						lastCursorSetMember = (VisualMember)c;
					}
				}
			} else {
				setContentCursor( (Cursor)cursorTable.get( new Integer( NO_MODE ) ) );
				if ( lastCursorSetMember != null ) {
					lastCursorSetMember.setMouse( p, 505, true );
					needRepaint.add( lastCursorSetMember );
					lastCursorSetMember = null;
				}
			}
 			
			// Every top-level member other than the hit that is not already at MOUSE_NULL is reset
			// and queued for repaint.
			for( int i = 0; i < canvas.getRealChildCount(); i++ ) {
				VisualMember v = (VisualMember)canvas.getChildAt( i );
				if ( v != c ) {
					//Set to off
					if ( v.getMode() != VisualMember.MOUSE_NULL ) {
						v.setMode( VisualMember.MOUSE_NULL );
						needRepaint.add( v );
					}
				}
			}
			// The finally block issues one batched repaint whichever way this returns.
			try {
				if ( c instanceof VisualScrollPane || scrolling ) { 
					if ( vspc.processEvent( e, (VisualMember)c, p, getScreenTransform(), getRendererTransform() ) ) {
						if ( e.getID() == e.MOUSE_PRESSED ) scrolling = true;
						return;
					}
				} if ( c instanceof VisualAnimationMember && !( c instanceof VisualGIFAnimationMember ) ) {
					if ( vac.processEvent( e, (VisualMember) c, p, getScreenTransform(), getRendererTransform() ) ) return;
				}
				if ( e.getID() == e.MOUSE_PRESSED ) scrolling = false;
				
			} finally {
				if ( needRepaint.size() > 0 ) {
					getRepaintable().repaint( needRepaint.toArray() );
				}
			}
		}
		public void mouseClicked( MouseEvent e ) {
			passEventOntoObject( e );
		}
		public void mousePressed( MouseEvent e ) {
			passEventOntoObject( e );
			Point2D p = transformToAbstract( e.getPoint() );
			mouseDownComponent = getComponentAtPoint( p, false, true );
		}
		/**
		 * A link is followed only when press and release hit the same component, so dragging off a
		 * member before releasing does nothing.
		 */
		public void mouseReleased( MouseEvent e ) {
			passEventOntoObject( e );
			Point2D p = transformToAbstract( e.getPoint() );
			if ( mouseDownComponent == getComponentAtPoint( p, false, true ) && mouseDownComponent != null ) {
				String linkType = mouseDownComponent.getLinkType( p );
				if ( linkType == null ) linkType = "";
				Object link = mouseDownComponent.getLink( p );
				// A linked canvas is looked up by ID in the document root; if the root holds a
				// different canvas object with that ID, that object is used instead.
				if ( link instanceof VisualCanvas ) {
					VectorSelectableNode root = (VectorSelectableNode)getCanvas().getRoot();
					VisualCanvas c = (VisualCanvas)link;
					
					Object obj = root.getObjectID( c.getID() );
					if ( obj != c && obj instanceof VisualCanvas ) {
						link = (VisualCanvas)obj;
					}
				}
				//Go to the linking object
				if ( link != null && !link.equals( "" ) ) {
					if ( link instanceof VisualCanvas ) {
						getSelectionModel().setLeadingSelection( link );
					} else if ( linkType.equals( Links.LINK_FIRST ) ) {
						VisualCanvas canvas = getCanvas();
						Object root = canvas.getRoot();
						if ( root instanceof VisualCanvasGroup ) {
							VisualCanvasGroup g = (VisualCanvasGroup)root;
							getSelectionModel().setLeadingSelection( g.getFirstCanvas() );
						}
					} else if ( linkType.equals( Links.LINK_NEXT ) ) {
						VisualCanvas canvas = getCanvas();
						Object root = canvas.getRoot();
						if ( root instanceof VisualCanvasGroup ) {
							VisualCanvasGroup g = (VisualCanvasGroup)root;
							VisualCanvas c = g.getNextCanvas( canvas );
							getSelectionModel().setLeadingSelection( c );
						}
					} else if ( linkType.equals( Links.LINK_PREVIOUS ) ) {
						VisualCanvas canvas = getCanvas();
						Object root = canvas.getRoot();
						if ( root instanceof VisualCanvasGroup ) {
							VisualCanvasGroup g = (VisualCanvasGroup)root;
							VisualCanvas c = g.getPreviousCanvas( canvas );
							getSelectionModel().setLeadingSelection( c );
						}
					} else if ( linkType.equals( Links.LINK_LAST ) ) {
						VisualCanvas canvas = getCanvas();
						Object root = canvas.getRoot();
						if ( root instanceof VisualCanvasGroup ) {
							VisualCanvasGroup g = (VisualCanvasGroup)root;
							VisualCanvas c = g.getLastCanvas();
							getSelectionModel().setLeadingSelection( c );
						}
					} else if ( linkType.equals( Links.LINK_FORWARD ) ) {
						// Forward and back walk canvasHistory from historyPos, skipping null
						// entries, and stop at the first non-null one; at either end nothing
						// happens.
						VisualCanvas t = null;
						for( int i = historyPos; i < canvasHistory.size() - 1; i++ ) {
							if ( canvasHistory.get( i + 1 ) != null ) {
								historyPos = i + 1;
								t = (VisualCanvas)canvasHistory.get( historyPos );
								break;
							}
						} 
						if ( t != null ) {
							getSelectionModel().setLeadingSelection( t );
						}
					} else if ( linkType.equals( Links.LINK_BACK ) ) {
						VisualCanvas t = null;
						for( int i = historyPos; i > 0; i-- ) {
							if ( canvasHistory.get( i - 1 ) != null ) {
								historyPos = i - 1;
								t = (VisualCanvas)canvasHistory.get( historyPos );
								break;
							}
						} 
						if ( t != null ) {
							getSelectionModel().setLeadingSelection( t );
						}
					} else if ( linkType.equals( Links.LINK_URL ) ) {
						String l = Links.formatPlaybackLink( (String)link, VisualCanvasPanel.this );
						OSTricks.openURL( l );
					} else if ( linkType.equals( Links.LINK_JAVASCRIPT ) ) {
						Links.playbackJavascriptLink( (String)link, getApplicationFrame() );
					} else if ( linkType.equals( Links.LINK_FILE ) ) {
						OSTricks.openFile( (File)link );
					} else if ( linkType.equals( Links.LINK_MAILTO ) ){
						String l = (String)link;
						// mailto: is prefixed when missing, so a bare address still opens as a
						// mail link.
						if ( !l.startsWith( "mailto:" ) ) l = "mailto:" + l;
						OSTricks.openURL( l );
					}
				}
				mouseDownComponent = null;
			}
		}
		public void mouseEntered( MouseEvent e ) {
			passEventOntoObject( e );
		}
		public void mouseExited( MouseEvent e ) {
			passEventOntoObject( e );
		}
		public void mouseDragged( MouseEvent e ) {
			passEventOntoObject( e );
		}
		public void mouseMoved( MouseEvent e ) {
			passEventOntoObject( e );
		}
		public void keyTyped( KeyEvent arg0 ) {
		}
		public void keyPressed( KeyEvent arg0 ) {
		}
		public void keyReleased( KeyEvent arg0 ) { 
		}
	}
	
	/**
	 * Samples the screen colour under the pointer on press and drag and publishes it through
	 * ColorObservable.immediate. The Robot is created on the first press; if that fails, presses
	 * and drags do nothing.
	 */
	class EyedropperListener implements MouseListener, MouseMotionListener, KeyListener {
		java.awt.Robot robot; 
		private void capture( Point p ) {
			SwingUtilities.convertPointToScreen( p, VisualCanvasPanel.this );
			// A 1x1 screen capture holds exactly the pixel under the pointer; the Color(int)
			// constructor used next makes the colour fully opaque.
			BufferedImage bkgnd = robot.createScreenCapture( new Rectangle( p.x, p.y, 1, 1 ) );
			Color c = new Color( bkgnd.getRGB( 0, 0 ) ); 
			ColorObservable.immediate.setColor( c );
		}
		public void mouseDragged( MouseEvent e ) { 
			if ( robot != null ) {
				Point p = e.getPoint();
				capture( p );
			}
		}
		public void mousePressed( MouseEvent e ) {
			if ( robot == null ) {
				try {
					robot = new Robot(); 
				} catch ( AWTException e1 ) {
				}
			}	
			if ( robot != null ) {
				Point p = e.getPoint();
				capture( p );
			}
		}
		public void mouseEntered( MouseEvent e ) { } 
		public void mouseClicked( MouseEvent arg0 ) { }
		public void mouseExited( MouseEvent arg0 ) { }
		public void mouseReleased( MouseEvent arg0 ) { }
		public void mouseMoved( MouseEvent arg0 ) { } 
		public void keyPressed( KeyEvent arg0 ) { 
		}
		public void keyReleased( KeyEvent arg0 ) { }
		public void keyTyped( KeyEvent arg0 ) { }
	}
	/**
	 * Final step for every drawing tool. A shape with a vectorizer takes the vectorizer's path,
	 * keeping its closed flag, and must then have at least one segment, counted as the points
	 * after the first in each path; otherwise EmptyShapeException is thrown before the shape is
	 * marked finished. Example: one path with one point has zero segments and fails, two points
	 * give one. The tool then returns to NO_MODE unless the roaming preference is off, and the
	 * handle editor is refreshed if present.
	 */
	protected void finishMember( VisualMember c ) throws EmptyShapeException {
		
		if ( c instanceof VisualShape ) {
			VisualShape s = (VisualShape)c;
			int segCount = 0;
			if ( s.getVectorizer() != null ) {
				boolean wasClosed = s.isPathClosed( 0 );
				s.setShape( s.getVectorizer().getShape(), false );
				if ( wasClosed ) s.setPathClosed( 0, true );
			}
			for( int a = 0; a < s.getPathCount(); a++ ) {
				for( int b = 0; b < s.getPointCount( a ); b++ ) {
					if ( b > 0 ) segCount++;
				}
			}
			if ( segCount < 1 ) {
				throw new EmptyShapeException( this );
			}
			((VisualShape)c).finish( true );
		}
		// The preference defaults to true when it has never been set.
		if ( PreferenceManager.roaming.getBoolean( "changeToolsAfterShapeCompletion", true ) ) {
			setMode( NO_MODE );
		}
		HandleEditor he = (HandleEditor)docEditor.getDocumentManager().get( "handle editor ptr", null );
		if ( he != null ) {
			he.updatePanel();
		}
	}
	
	/**
	 * Checked exception raised by finishMember for a shape with no segment; it carries the panel
	 * that raised it.
	 */
	static class EmptyShapeException extends Exception {
		final VisualCanvasPanel panel;
		EmptyShapeException( VisualCanvasPanel panel ) {
			this.panel = panel;
		}
	}
	

	static {
		// Listener for dynamically toggling repainting debugging.
		Debugger.addChangeListener( new ChangeListener() {
				// Re-reads the repaint debug mask whenever the debugger settings change, so the
				// tracing in getBounds can be toggled while running.
				public void stateChanged( ChangeEvent e ) {
					testingRepainting = Debugger.getMask( Debugger.REPAINT_MASK );
				}
			});
	}
	
	/**
	 * Read at construction and in initializeVisualComponentControls; it decides whether a
	 * MarqueeListener is created and put into the controls.
	 */
	public static boolean ADD_MARQUEE_LISTENER = true;
	MarqueeListener marqueeListener;
	VisualCropControls cropListener;
	NormalVCPListener normalVCPListener;


	/*
	 * CACHED PAINTING
	 */
	
	boolean cacheDirty = false;
	/**
	 * cacheDirty means the layers' object lists may have changed; cacheCompletelyDirty forces both
	 * layers to be redrawn in full. Canvas, ruler, zoom and resize changes and some actions set
	 * both, and each cached paint clears them after preparing the layers.
	 */
	boolean cacheCompletelyDirty = true;
	/**
	 * Layer 0 holds the canvas background and everything below the live run; layer 1 holds
	 * everything above it.
	 */
	CachedLayer[] cachedLayers = new CachedLayer[] { new CachedLayer(), new CachedLayer() };
	/**
	 * One cached bitmap plus the IDs it was last rendered from. The bitmap is stored by key on the
	 * frame's content pane rather than in this object.
	 */
	class CachedLayer {
		JFrame frame;
		VisualCanvas renderedCanvas;
		long[] renderedIDs = new long[0];
		private Rectangle2D lastRect;
		boolean wasCanvasFillActive = false;
		/**
		 * Brings the layer up to date for objects given in stacking order, all of which must be
		 * VisualComponents. If nothing is dirty and the ID list is unchanged, it returns without
		 * drawing. When objects were only added above or below, just those are painted onto the
		 * existing bitmap; when objects were removed, everything is redrawn but clipped to the
		 * removed area; anything else redraws everything.
		 */
		public void prep( Object[] obj ) {
			// The canvas last prepared is also stored on the content pane, so switching canvas or
			// toggling its fill forces a full redraw.
			Object lastCanvas = ((JComponent)getFrame().getContentPane()).getClientProperty( "vcp.cachedLayers.canvas" );
			if ( lastCanvas != canvas || wasCanvasFillActive != canvas.isFillActive() ) {
				cacheCompletelyDirty = true;
				cacheDirty = true;
			}
			wasCanvasFillActive = canvas.isFillActive();
			((JComponent)getFrame().getContentPane()).putClientProperty( "vcp.cachedLayers.canvas", canvas );
			
			// Called before the checks because it sets cacheCompletelyDirty when it must allocate
			// or replace the bitmap.
			getImage();
			
			long[] ids = new long[ obj.length ];
			for( int a = 0; a < obj.length; a++  ) {
				ids[a] = (((VisualComponent)obj[a]).getID());
			}

			// A member reporting itself dirty forces a full redraw, while a changed ID at any
			// position only marks the list as changed.
			if ( !cacheDirty && !cacheCompletelyDirty ) {
				//If our lengths are the same, we might be done
				if ( ids.length == renderedIDs.length ) {
					//Use ID's to see if much changed
					for( int a = 0; a < ids.length; a++ ) {
						Object t = canvas.getObjectID( ids[a] );
						if ( t instanceof VisualComponent && ((VisualComponent)t).isDirty() ) {
							cacheCompletelyDirty = true;
						}
						if ( ids[a] != renderedIDs[a] ) {
							cacheDirty = true;
						} 
					}
				} else {
					cacheDirty = true;
				}
				if ( !cacheDirty && !cacheCompletelyDirty ) {
					//No change!
					return;
				}
			}
			
			boolean rendered = false;
			
			// Example: rendered [5, 6] and now [5, 6, 9]: the lower IDs match, so only 9 is
			// painted above. Rendered [5, 6] and now [2, 5, 6]: the upper IDs match, so 2 is
			// painted beneath.
			if ( renderedIDs.length < ids.length && !cacheCompletelyDirty ) {
				boolean lowerMatch = true;
				//Either we added stuff on top or stuff on bottom
				for( int a = 0; a < renderedIDs.length; a++  ) {
					if ( renderedIDs[a] != ids[a] ) {
						lowerMatch = false;
					}
				}
				if ( lowerMatch ) {
					render( obj, renderedIDs.length, ids.length - renderedIDs.length, ABOVE, null );
					rendered = true;
				} else {
					boolean upperMatch = true;
					for( int a = 0; a < renderedIDs.length; a++  ) {
						if ( renderedIDs[ renderedIDs.length - 1 - a] != ids[ ids.length - 1 - a ] ) {
							upperMatch = false;
						}
					}
					if ( upperMatch ) {
						render( obj, 0, ids.length - renderedIDs.length, BELOW, null );
						rendered = true;
					}
				}
			} else if ( renderedIDs.length > ids.length && !cacheCompletelyDirty ) {
				//Some of our old ID's have gone missing
				VisualComponent[] unloved = new VisualComponent[ renderedIDs.length - ids.length ];
				// Each rendered ID missing from the new list is looked up on the canvas; if any
				// can no longer be found, its area is unknown, so the clipped redraw is skipped
				// and a full redraw follows. Otherwise the removed members' bounds are joined with
				// the previous render's bounds to form the clip.
				int ctr = 0;
				boolean dontPaint = false;
				for( int a = 0; a < renderedIDs.length; a++ ) {
					long z = renderedIDs[a];
					boolean match = false;
					for( int b = 0; b < ids.length; b++ ) {
						if ( ids[b] == z ) {
							match = true;
						}
					}
					if ( !match ) {
						VisualComponent vc = (VisualComponent)canvas.getObjectID( renderedIDs[a] );
						if ( vc != null ) unloved[ctr++] = vc;
						else dontPaint = true;
					}
				}
				if ( !dontPaint ) {
					Rectangle2D dirty = MiscAWT.getBounds( unloved, null, true, false );
					if ( lastRect != null ) {
						Rectangle2D.union( dirty, lastRect, dirty );
					}
					render( obj, 0, ids.length, REPLACE, dirty );
					rendered = true;
				}
			}
			if ( !rendered ) {
				render( obj, 0, ids.length, REPLACE, null );
			} 

			// Recorded after drawing, so the next prep compares against what the bitmap now shows.
			renderedIDs = ids;
		}
		/**
		 * Formats IDs as "[1, 2, 3]", or "[ ]" for null or empty input.
		 */
		private String toString( long[] i ) {
			if ( i == null || i.length == 0 ) return "[ ]";
			String s = "[";
			for( int a = 0; a < i.length; a++ ) {
				s += i[a] + ", ";
			}
			s = s.substring( 0, s.length() - 2 ) + "]";
			return s;
		}
		/**
		 * REPLACE clears the bitmap and redraws it, ABOVE paints over the existing pixels, BELOW
		 * paints underneath them.
		 */
		final int REPLACE = 0;
		final int ABOVE = 1;
		final int BELOW = 2;
		AffineTransform identity = new AffineTransform();
		/**
		 * Look-and-feel panel colour read when the layer is created; layer 0 is filled with it
		 * before the canvas background.
		 */
		Color bkgnd = UIManager.getColor( "Panel.background" );
		/**
		 * Draws obj[offset] through obj[offset + len - 1] into the bitmap under the panel's
		 * current transform; lastRect is taken from all objects, not only the drawn range.
		 */
		private void render( Object[] obj, int offset, int len, int mode, Rectangle2D clipping ) {
			lastRect = MiscAWT.getBounds( obj, null, true, false );
			
			AffineTransform transform = calculateTransform();

			BufferedImage bi = getImage();
			Graphics2D g = bi.createGraphics();
			RenderingHints hints = g.getRenderingHints();
			hints.putAll( VisualComponent.getRenderingHints( true ) );
			hints.put( VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE );
			g.setRenderingHints( hints );

			// The clip arrives in canvas units, is intersected under the transform, then replaced
			// by its whole-pixel device bounds so pixels partly inside it are redrawn completely.
			if ( clipping != null ){ 
				g.setTransform( transform );
				g.clip( clipping );
				g.setTransform( identity );
				Rectangle r = g.getClipBounds();
				g.setClip( r.x, r.y, r.width, r.height );
			}

			// Clearing leaves transparent pixels, so the upper layer shows what lies beneath
			// wherever it has no members.
			if ( mode == REPLACE ) {
				// Clear the image to transparent
				g.setComposite( AlphaComposite.Clear );
				g.fillRect( 0, 0, bi.getWidth(), bi.getHeight() );
			}
			
			g.setComposite( AlphaComposite.SrcOver );

			Rectangle b = new Rectangle( 0, 0, bi.getWidth(), bi.getHeight() );
			
			// Only the bottom layer gets the panel colour and the canvas background; the upper
			// layer stays transparent outside its members.
			if ( this == cachedLayers[0] && mode == REPLACE ) {
				g.setPaint( bkgnd );
				g.fillRect( 0, 0, bi.getWidth(), bi.getHeight() );
				g.setTransform( transform );
				paintBackground( g, canvas, identity, transform );
			}
			
			g.setTransform( transform );
			if ( clippingCanvas ) {
				Rectangle canvasBounds = canvas.getRectangle();
				g.clip( canvasBounds );
			}
			
			//
			// LOOP THROUGH AND RENDER
			//

			try {
				if ( mode == REPLACE || mode == ABOVE ) {
					g.setComposite( AlphaComposite.SrcOver );
					for( int a = offset; a < offset + len; a++ ) {
						if ( obj[a] instanceof VisualComponent ) {
							VisualComponent vc = (VisualComponent)obj[a];
							// The indicated flag is set again after painting, so drawing into the
							// cache leaves it on for components that had it.
							boolean wasIndicated = vc.isIndicated();
							paintVisualComponent( vc, g, identity, transform, b );
							if ( wasIndicated ) vc.setIndicated( true );
						}
					}
				} else if ( mode == BELOW ) {
					// BELOW paints from the highest new member down with DstOver, so each one
					// lands beneath what is already there and the stack order comes out right.
					g.setComposite( AlphaComposite.DstOver );
					for( int a = offset + len - 1; a >= offset; a-- ) {
						if ( obj[a] instanceof VisualComponent ) {
							VisualComponent vc = (VisualComponent)obj[a];
							boolean wasIndicated = vc.isIndicated();
							paintVisualComponent( vc, g, identity, transform, b );
							if ( wasIndicated ) vc.setIndicated( true );
						}
					}
				}
			} catch ( Exception e ) {
				ErrorManager.println( e );
				throw new RuntimeException( e.getLocalizedMessage() );
			}
			g.dispose();
		}
		/**
		 * Cached on first use; the panel must be inside a JFrame here, since the cast and the
		 * content-pane lookups depend on it.
		 */
		private JFrame getFrame() {
			if ( frame == null ) frame = (JFrame)SwingUtilities.getWindowAncestor( VisualCanvasPanel.this );
			return frame;
		}
		/**
		 * Reuses the stored bitmap unless it is smaller than the content panel or so large that
		 * the panel covers under 60% of its area; e.g. a 1000x1000 bitmap behind a 700x800 panel
		 * (560000 < 600000) is replaced. A new bitmap marks the cache completely dirty.
		 */
		public BufferedImage getImage() {
			BufferedImage bi = (BufferedImage)((JComponent)getFrame().getContentPane()).getClientProperty( getKey() );
			if ( bi == null ) {
				cacheCompletelyDirty = true;
				bi = ImageUtilities.checkoutImage( contents.getWidth(), contents.getHeight(), BufferedImage.TYPE_INT_ARGB );
				setBufferedImage( bi );
			} else {
				int w = bi.getWidth();
				int h = bi.getHeight();
				if ( w < contents.getWidth() || h < contents.getHeight() || 0.6 * w * h > contents.getWidth() * contents.getHeight() ) {
					//Too big or too small!
					cacheCompletelyDirty = true;
					bi = ImageUtilities.checkoutImage( contents.getWidth(), contents.getHeight(), BufferedImage.TYPE_INT_ARGB );
					setBufferedImage( bi );
				}
			}
			return bi;
		}
		/**
		 * Checks the previous bitmap back in to ImageUtilities before storing the new one; storing
		 * the bitmap already held does nothing.
		 */
		public void setBufferedImage( BufferedImage bi ) {
			String key = getKey();
			BufferedImage i = (BufferedImage)((JComponent)getFrame().getContentPane()).getClientProperty( key );
			if ( i == bi ) return;
			if ( i != null ) {
				ImageUtilities.checkinImage( i );
			}
			((JComponent)getFrame().getContentPane()).putClientProperty( key, bi );
		}
		/**
		 * Each of the two layers has its own client property key, and any other instance throws
		 * RuntimeException.
		 */
		public String getKey() {
			if ( this == cachedLayers[0] ) return "vcp.cachedLayer.0";
			if ( this == cachedLayers[1] ) return "vcp.cachedLayer.1";
			throw new RuntimeException( "Unrecognized cached layer." );
		}
	}


	
	/**
	 * The order matters: cache listeners and cursors come first, then each mode's listener is
	 * registered, then the marquee and crop listeners are created, and only after that is the
	 * controls array built, because it contains those two listeners.
	 */
	public VisualCanvasPanel( DocumentEditor docEditor ) {
		this.docEditor = docEditor;
		
		addPropertyChangeListener( new PropertyChangeListener() {
			public void propertyChange( PropertyChangeEvent e ) {
				String s = e.getPropertyName();
				// Canvas, ruler, centre and magnification changes all move or rescale what the
				// bitmaps show, so both layers are invalidated and the content panel repainted.
				if ( s.equals( VISUAL_CANVAS_PROPERTY ) || s.equals( "horizontal ruler visible property" ) || s.equals( "vertical ruler visible property" ) || s.equals( "ruler resolution" ) || s.equals( "ruler units property" ) || s.equals( "rulers visible property" ) || s.equals( "center" ) || s.equals( "magnification" )  ) {
					cacheDirty = true;
					cacheCompletelyDirty = true;
					getContentPanel().repaint();
				}
			}
		});
		
		docEditor.getActionManager().addActionListener( new ActionListener() {
			// Order-insensitive identity comparison: the lengths must match and each element of
			// the first array must occur in the second.
			private boolean equals( Object[] obj1, Object[] obj2 ) {
				if ( obj1.length != obj2.length ) return false;
				for( int a = 0; a < obj1.length; a++ ) {
					Object t = obj1[a];
					boolean hit = false;
					for( int b = 0; b < obj2.length; b++ ) {
						if ( t == obj2[b] ) hit = true;
					}
					if ( !hit ) return false;
				}
				return true;
			}
			public void actionPerformed( ActionEvent e ) {
				Object src = e.getSource();
				// Text box key actions are skipped, so typing keeps the caches. For other finished
				// or undone actions, the caches are invalidated only when the changed objects
				// differ from the resulting selection; when they match, every changed object is in
				// the selection, which is painted live.
				if ( src instanceof Action && !( src instanceof VisualTextBoxKeyAction ) ) {
					Action a = (Action)src;
					//Do we need the repaint?
					Object[] k1 = null; 
					Object[] k2 = null;
					if ( a.getState() == Action.STATE_FINISHED ) {
						k1 = a.getSelectionAfterAction();
						k2 = a.getChangedObjects( false );
					} else if ( a.getState() == Action.STATE_UNDONE ) {
						k1 = a.getSelectionBeforeAction();
						k2 = a.getChangedObjects( false );
					}
					if ( k1 != null && k2 != null && !equals( k1, k2 ) ) {
						cacheCompletelyDirty = true;
						cacheDirty = true;
						repaint();
					}
				}
			}
		});
		
		contents = getContentPanel();
		contents.addComponentListener( new ComponentAdapter() {
			public void componentResized( ComponentEvent arg0 ) {
				// A resized panel needs bitmaps of the new size, so both layers are marked for a
				// full redraw.
				cacheCompletelyDirty = true;
				cacheDirty = true;
			}
		});
		contents.addPropertyChangeListener( new PropertyChangeListener() {
			public void propertyChange( PropertyChangeEvent e ) {
				// When the content panel reports a canvas change, spelling is checked again across
				// the canvas's text boxes.
				if ( e.getPropertyName().equals( "VisualCanvas Property" ) ) {
					checkCanvasSpelling();
				}
			}
		});

		/* Cursors */
		cursorTable.put( new Integer( FREEHAND_MODE ), createCursor( "images/pencilLight.gif", new Point( 4, 15 ), "Pencil" ) );

		// Cursors are keyed by mode, the points give the hotspot within each image, and shape and
		// line modes share one crosshair.
		cursorTable.put( new Integer( POLYGON_MODE ), createCursor( "images/pen.gif", new Point( 7, 0 ), "Pen" ) );

		Cursor crossHairCursor = Cursor.getPredefinedCursor( Cursor.CROSSHAIR_CURSOR );
		cursorTable.put( new Integer( SHAPE_MODE ), crossHairCursor );
		cursorTable.put( new Integer( LINE_MODE ), crossHairCursor );
		
		cursorTable.put( new Integer( EYEDROPPER_MODE ), createCursor( "images/eyedropper.gif", new Point( 3, 13 ), "Eyedropper" ) );
		
		/* Mouse, KeyListeners */
		
		contents.addMouseListener( new MouseListener() {
			// On the platform's popup trigger, the normal listener's mouse handling is switched
			// off for this event, then showContextualMenu is asked with the mode and the component
			// under the pointer; the event is consumed only when a menu was shown. Both press and
			// release are checked because platforms differ in which one triggers popups.
			private void maybeShowPopup( MouseEvent e ) {
				if ( isPopupTrigger( e ) ) { 
					normalVCPListener.setMouseActive( false, e );
					Point2D p = transformToAbstract( e.getPoint() );
					VisualComponent c = getComponentAtPoint( p, false, false );
					if ( showContextualMenu( getMode(), c, e.getPoint() ) ) {
						e.consume();
					}
				}
			}
			public void mouseClicked( MouseEvent e ) {}
			public void mousePressed( MouseEvent e ) { maybeShowPopup( e ); }
			public void mouseReleased( MouseEvent e ) { maybeShowPopup( e ); }
		    public void mouseEntered( MouseEvent arg0 ) {}
		    public void mouseExited( MouseEvent arg0 ) {}
		});

		/* Selection */
		normalVCPListener = new NormalVCPListener( this );
		// Each listener is registered under the mode it serves; the one DragMemberListener serves
		// both SHAPE_MODE and LINE_MODE.
		addMouseListener( normalVCPListener, NO_MODE );
		addMouseMotionListener( normalVCPListener, NO_MODE );
		addKeyListener( normalVCPListener, NO_MODE );

		FreehandListener freehandListener = new FreehandListener();
		addMouseListener( freehandListener, FREEHAND_MODE );
		addMouseMotionListener( freehandListener, FREEHAND_MODE );
		addKeyListener( freehandListener, FREEHAND_MODE );
		
		DragMemberListener dragShapeListener = new DragMemberListener();
		addMouseListener( dragShapeListener, SHAPE_MODE );
		addMouseMotionListener( dragShapeListener, SHAPE_MODE );
		addKeyListener( dragShapeListener, SHAPE_MODE );

		addMouseListener( dragShapeListener, LINE_MODE );
		addMouseMotionListener( dragShapeListener, LINE_MODE );
		addKeyListener( dragShapeListener, LINE_MODE );

		PolygonListener polygonListener = new PolygonListener();
		addMouseListener( polygonListener, POLYGON_MODE );
		addMouseMotionListener( polygonListener, POLYGON_MODE );
		addKeyListener( polygonListener, POLYGON_MODE );
		PlaybackListener playbackListener = new PlaybackListener();

		addMouseListener( playbackListener, PLAYBACK_MODE );
		addMouseMotionListener( playbackListener, PLAYBACK_MODE );
		addKeyListener( playbackListener, PLAYBACK_MODE );

		EyedropperListener eyedropperListener = new EyedropperListener();

		addMouseListener( eyedropperListener, EYEDROPPER_MODE );
		addMouseMotionListener( eyedropperListener, EYEDROPPER_MODE );
		addKeyListener( eyedropperListener, EYEDROPPER_MODE );

		/* Marquee Mode */
		if ( ADD_MARQUEE_LISTENER ) {
			marqueeListener = new MarqueeListener( this, normalVCPListener );
			addMouseListener( marqueeListener, MARQUEE_MODE );
			addMouseMotionListener( marqueeListener, MARQUEE_MODE );
			addKeyListener( marqueeListener, MARQUEE_MODE );
		}
		
		/* Cropping Mode */
		cropListener = new VisualCropControls( this );
		addMouseListener( cropListener, CROPPING_MODE );
		addMouseMotionListener( cropListener, CROPPING_MODE );
		addKeyListener( cropListener, CROPPING_MODE );
		
		setCanAcceptFocus( true );

		/* Initialize Controls */
		controls = initializeVisualComponentControls();
		// Old and new values are the same array.
		firePropertyListeners( VISUAL_COMPONENT_CONTROLS_KEY, controls, controls );
		
		// Added last, so nothing during construction triggers it.
		addChangeListener( modeChangeListener );
	}
	/**
	 * Re-checks spelling in the canvas panel of every visible ApplicationFrame that has one.
	 */
	public static void checkCanvasesSpelling() {
		Frame f[] = Frame.getFrames();
		for( int a = 0; a < f.length; a++ ) {
			if ( f[a].isVisible() && f[a] instanceof ApplicationFrame ) {
				VisualCanvasPanel vcp = ((ApplicationFrame)f[a]).getVisualCanvasPanel();
				if ( vcp != null )
					vcp.checkCanvasSpelling();
			}
		}
	}
	/**
	 * Does nothing without a canvas; otherwise checks each direct child and everything nested in
	 * it.
	 */
	public void checkCanvasSpelling() {
		VisualCanvas vc = getCanvas();
		if ( vc == null ) return;
		for( int i = 0; i < vc.getChildCount(); i++ ) {
			checkSpelling( (VisualMember)vc.getChildAt( i ) );
		}
	}
	/**
	 * Recurses through members to text boxes, checking and repainting each one; a text box's own
	 * children are not searched.
	 */
	private void checkSpelling( VisualMember m ) {
		if ( m instanceof VisualTextBox ) {
			((VisualTextBox)m).checkSpelling();
			getRepaintable().repaint( m );
			return;
		}
		for( int a = 0; a < m.getChildCount(); a++ ) {
			checkSpelling( (VisualMember)m.getChildAt( a ) );
		}
	}
	/**
	 * Forces a full redraw of both layers, resets the inherited preview state and repaints.
	 */
	public void clearCache() {
		cacheCompletelyDirty = true;
		reset();
		repaint();
	}
	/**
	 * Repaints the pixel box around a shape, widened by one pixel at the left and top and two at
	 * the right and bottom so edge pixels are included. Non-rectangles are reduced to their bounds
	 * through Area, and shapes in canvas units are first converted to screen space. Example:
	 * screen bounds x 10.6..20.2 repaint x 9 through 22.
	 */
	public void repaint( Shape shape, boolean inScreenSpace ) {
		if ( shape == null ) return;
		Rectangle2D r = null;
		if ( shape instanceof Rectangle2D ) {
			r = (Rectangle2D)shape;
		} else {
			r = (new Area( shape )).getBounds2D();
		}
		if ( !inScreenSpace ) r = transformToScreen( (Shape)r ).getBounds2D();
		int x = (int)r.getX() - 1;
		int y = (int)r.getY() - 1;
		int x2 = (int)(r.getX() + r.getWidth() + 2);
		int y2 = (int)(r.getY() + r.getHeight() + 2);
		getContentPanel().repaint( x, y, x2 - x, y2 - y );
	}
	private static boolean testingRepainting;
	static {
		testingRepainting = Debugger.getMask( Debugger.REPAINT_MASK );
	}
	/**
	 * Screen rectangle used to repaint one component: a member inside scroll panes is widened to
	 * its outermost pane, the bounds are transformed to screen space and padded by a pixel on each
	 * side, then optionally grown by each control's extra area. Returns null for anything that is
	 * not a VisualComponent.
	 */
	public Rectangle getBounds( Object obj, boolean consultControls ) {
		if ( !( obj instanceof VisualComponent ) ) return null;
		VisualComponent c = (VisualComponent)obj;
		// Climbs out of nested scroll panes so the whole pane is repainted, not just the inner
		// member.
		while ( c.getParent() instanceof VisualScrollPane ) {
			 c = (VisualScrollPane)c.getParent();
		}

		Rectangle2D r;
		if ( c instanceof VisualCanvas )
			r = c.getBounds();
		else
			r = MiscAWT.getBounds( new Object[]{ c } );

		AffineTransform in = calculateTransform();
		Rectangle r2 = in.createTransformedShape( r ).getBounds();

		r2.x--;
		r2.y--;
		r2.width+=2;
		r2.height+=2;
		// With repaint debugging on, the first time the rectangle covers the point (1, 1), near
		// the panel's origin, a message and stack trace are printed to show what widened it.
		Point zero = new Point(1,1);
		if ( testingRepainting && r2.contains( zero ) ) {
			System.err.println( "Always zeroed" );
			Thread.dumpStack();
			zero=null;
		}
		if ( consultControls ) {
			float f1 = (float)r2.width;
			for( int a = 0; a < controls.length; a++ ) {
				Rectangle r3 = controls[a].getBounds( c );
				if ( r3 != null ) r2.add( r3 );
				if ( testingRepainting && zero != null && r2.contains( zero ) ) {
					System.err.println( controls[a] + " zeroed" );
					Thread.dumpStack();
					zero=null;
				}
			}
			float f = (float)r2.width;
		}
		return r2;
	}

	public VisualCanvasPanel( DocumentEditor docEditor, VisualCanvas canvas ) {
		this( docEditor );
		setCanvas( canvas );
	}
	/**
	 * Canvases left in playback mode, with historyPos marking the current entry for back and
	 * forward links; setMode clears it whenever a mode other than playback is set.
	 */
	WatchableWeakStack canvasHistory = new WatchableWeakStack();
	int historyPos = 0;

	

	public void setCanvas( VisualCanvas canvas ) {
		setCanvas( canvas, true );
	}
	
	/**
	 * Attached only to the current canvas so the rulers follow its resolution; setCanvas moves it
	 * off the previous canvas.
	 */
	PropertyChangeListener resolutionPropertyListener = new PropertyChangeListener() {
		public void propertyChange( PropertyChangeEvent e ) {
			if ( e.getPropertyName().equals( "resolution" ) ) {
				setResolution( canvas.getResolution() );
			}
		}
	};
	VisualCanvas lastCanvasUsed = null;
	/**
	 * Switches the shown canvas. The old canvas's direct children are reset to MOUSE_NULL, and in
	 * playback mode the outgoing canvas is pushed onto the history. The new canvas gets the
	 * resolution listener, ruler settings, this panel's repaintable and its guides. Only when the
	 * canvas really changes does the property event fire and, with automatic caching, the new
	 * canvas is uncached and the old one cached.
	 */
	public void setCanvas( VisualCanvas canvas, boolean appendToHistory ) {
		/* Reset the modes of the old canvas' members */
		if ( this.canvas != null ) {
			for( int a = 0; a < this.canvas.getChildCount(); a++ ) {
				VisualMember m = (VisualMember)this.canvas.getChildAt( a );
				m.setMode( VisualMember.MOUSE_NULL );
			}
		}
		if ( mode == PLAYBACK_MODE && appendToHistory ) {
			// An empty history records the outgoing canvas, which is null on the first call.
			if ( canvasHistory.size() == 0 ) {
				canvasHistory.add( this.canvas );
				historyPos++;
			} else if ( canvasHistory.peek() != canvas ) {
				// Entries after historyPos are dropped before pushing, so visiting a new canvas
				// after going back discards the forward entries.
				for( int a = canvasHistory.size() - 1; a > historyPos; a-- ) canvasHistory.remove( a );
				canvasHistory.add( this.canvas );
				historyPos++;
			}
		}
		if ( lastCanvasUsed != null ) {
			lastCanvasUsed.removePropertyChangeListener( resolutionPropertyListener );
		}
		this.canvas = canvas;
		if ( canvas != null ) {
			this.canvas.addPropertyChangeListener( resolutionPropertyListener );
			setRulerUnits( canvas.getUnits() );
			setResolution( canvas.getResolution() );
			canvas.setRepaintable( getRepaintable() );
			setGuides( canvas.getGuides() );
		}
		repaint();
		// Compared with lastCanvasUsed, so setting the same canvas again repaints but fires
		// nothing and leaves caching alone.
		if ( lastCanvasUsed != canvas ) {
			firePropertyListeners( VISUAL_CANVAS_PROPERTY, lastCanvasUsed, canvas );
			if ( useAutomaticCaching && this.canvas != null ) this.canvas.uncache();
			if ( lastCanvasUsed != null ) {
				// The old canvas is detached only if it still points at this panel's repaintable,
				// leaving one attached elsewhere untouched.
				if ( lastCanvasUsed.getRepaintable() == getRepaintable() ) {
					lastCanvasUsed.setRepaintable( null );
				}
				if ( useAutomaticCaching ) { 
					lastCanvasUsed.cache();
				}
			}
		}
		lastCanvasUsed = this.canvas;
	}
	private boolean useAutomaticCaching = true;
	public void setAutomaticCaching( boolean b ) {
		useAutomaticCaching = b;
	}
	public boolean isAutomaticCaching() {
		return useAutomaticCaching;
	}
	
	public VisualCanvas getCanvas() {
		return canvas;
	}
	/**
	 * Returns -1 when no canvas is set.
	 */
	public int getContentsWidth() {
		if ( canvas == null ) return -1;
		return canvas.getWidth();
	}
	public int getContentsHeight() {
		if ( canvas == null ) return -1;
		return canvas.getHeight();
	}
	
	public boolean isUsingControls() {
		return usingControls;
	}
	/**
	 * Focus painting follows controls, so playback mode, which turns controls off, paints no
	 * focus.
	 */
	public boolean isPaintingFocus() {
		return isUsingControls();
	}
	public void setUsingControls( boolean b ) {
		this.usingControls = b;
		repaint();
	}
	
	
	/**
	 * Swing Related items
	 */
	public Color selectionShadow = new Color( 0, 0, 0, 75 );
	public Color selectionHighlight = new Color( 255, 255, 255, 90 );
	/**
	 * Colour of the drop shadow that paintBackground draws offset 10 screen pixels right and down
	 * from the canvas.
	 */
	protected Color canvasShadow = new Color( 0, 0, 0, 55 );
	/**
	 * Side in pixels of one checker square; the tile holds two squares in each direction.
	 */
	protected int transparentCheckerSize = 30;
	/**
	 * Static and built on first need in paintBackground, so all panels share the tile made with
	 * the size of the first panel to paint a transparent canvas.
	 */
	protected static Paint checkerFill;
	static {
		checkerFill = null;
	}

	/**
	 * Adapter through which canvases and tools request repaints by object; each request becomes a
	 * screen rectangle that includes control areas, and repaint listeners are told after each one.
	 * While the panel is not showing, object requests are dropped and bounds come back empty.
	 */
	protected Repaintable repaintable = new Repaintable() {
		public void repaintAll() {
			getContentPanel().repaint();
		}
		public Rectangle getBounds( Object[] obj ) {
			//Bounds requires showing
			if ( !isShowing() ) return new Rectangle( 0, 0, 0, 0 );
			Rectangle r = null;
			// Union of each object's bounds, skipping objects without bounds; if none has any, an
			// empty rectangle at the origin is returned.
			for( int a = 0; a < obj.length; a++ ) {
				Rectangle r2 = VisualCanvasPanel.this.getBounds( obj[a], true );
				if ( r2 != null && r == null ) {
					r = r2;
				} else if ( r2 != null ) {
					r.add( r2 );
				}
			}
			if ( r == null ) r = new Rectangle( 0, 0, 0, 0 );
			return r;
		}
		public void repaint( Object[] obj ) {
			if ( !isShowing() ) return;
			contents.repaint( getBounds( obj ) );
			fireRepaintListeners();
		}
		public void repaint( Object obj ) {
			if ( obj == null ) return;
			//No use trying to repaint something that isn't showing
			if ( !isShowing() ) return;
			// A NullPointerException while computing bounds is logged instead of thrown, so the
			// caller's repaint request does not fail.
			try {
				Rectangle r = VisualCanvasPanel.this.getBounds( obj, true );
				if ( r == null ) return;
				contents.repaint( r );
				fireRepaintListeners();
			} catch ( NullPointerException e ) {
				ErrorManager.println( e );
			}			
		}
		// Unlike the object forms, this one repaints even when the panel is not showing, and
		// throws for a null rectangle.
		public void repaint( Rectangle r ) {
			if ( r == null ) throw new NullPointerException( "Illegal request to repaint a null rectangle." );
			contents.repaint( r );
			fireRepaintListeners();
		}
	};
	Vector repaintListeners;
	/**
	 * Each listener gets its own ChangeEvent; an exception from one is printed and the remaining
	 * listeners still run.
	 */
	private void fireRepaintListeners() {
		if ( repaintListeners == null ) return;
		for( int a = 0; a < repaintListeners.size(); a++ ) {
			ChangeListener c = (ChangeListener)repaintListeners.get( a );
			try {
				c.stateChanged( new ChangeEvent( this ) );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}
	public void removeRepaintListener( ChangeListener c ) {
		if ( repaintListeners == null ) return;
		repaintListeners.remove(c);
	}

	/**
	 * Returns true, keeping focus traversal keys for the panel, while a text box is being edited
	 * or any selected leaf is a child of the VisualTable class; the class is loaded by name once
	 * and cached in visualTableClass.
	 */
	public boolean handleFocusTraversalKeys() {
		boolean isText = isTextBoxInEditingMode();
		if ( isText ) {
			return true; 
		} else {
			Object[] obj = getSelectionModel().getLeafObjects();
			for( int a = 0; a < obj.length; a++ ) {
				VectorSelectableNode v = (VectorSelectableNode)obj[a];
				Class c = visualTableClass;
				if ( c == null ) {
					try {
						c = Class.forName( "com.t4l.visual.VisualTable" );
					} catch ( ClassNotFoundException e ) {
						throw new NoClassDefFoundError( e.getMessage() );
					}
					visualTableClass = c;
				}
				if ( v.isChildOf( c ) ) {
					return true; 
				}
			}
			return false;
		}
	}

	/**
	 * A listener already present is not added again, so it is notified once per repaint however
	 * often it is added.
	 */
	public void addRepaintListener( ChangeListener c ) {
		if ( repaintListeners == null ) repaintListeners = new Vector();
		if ( repaintListeners.contains( c ) ) return;
		repaintListeners.add( c );
	}
	public Repaintable getRepaintable() {
		return repaintable;
	}
	public DocumentEditor getDocumentEditor() {
		return docEditor;
	}
	private boolean antialiasingImagesDisabled;
	/**
	 * Stored inverted so that the default false means images are antialiased.
	 */
	public final void setAntialiasingImages( boolean b ) {
		antialiasingImagesDisabled = !b;
	}
	public final boolean isAntialiasingImages() {
		return !antialiasingImagesDisabled;
	}
	
	/**
	 * Entry point for painting the preview's contents: wraps the graphics through MacGraphics2D,
	 * sets the image antialiasing hint from setAntialiasingImages, then paints the canvas.
	 */
	protected void paintContents( Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds ) {
		g = MacGraphics2D.create( g );
		
		if ( antialiasingImagesDisabled ) {
			g.setRenderingHint( VisualImage.KEY_ANTIALIAS_IMAGES, VisualImage.VALUE_ANTIALIAS_IMAGES_OFF );
		} else {
			g.setRenderingHint( VisualImage.KEY_ANTIALIAS_IMAGES, VisualImage.VALUE_ANTIALIAS_IMAGES_DEFAULT );
		}
		paintCanvas( canvas, g, screenTransform, abstractTransform, bounds );
	}
	/**
	 * When true, members are clipped to the canvas rectangle, in the cached layers as well as in
	 * direct painting.
	 */
	private boolean clippingCanvas = false;
	public final boolean isClippingCanvas() {
		return clippingCanvas;
	}
	public final void setClippingCanvas( boolean b ) {
		clippingCanvas = b;
	}
	/**
	 * Draws the canvas shadow offset by 10 screen pixels, dividing by the scale so the offset is
	 * constant on screen, e.g. 5 units at magnification 2. For a fill that is not opaque or not
	 * active, it then fills the canvas area with the checker tile in screen space, so the squares
	 * keep their pixel size at any zoom. The canvas's own fill is not painted in this method.
	 */
	protected void paintBackground( 
		Graphics2D g,
		VisualCanvas paintedCanvas,
		AffineTransform screenTransform,
		AffineTransform abstractTransform
	) {
		Rectangle canvasBounds = paintedCanvas.getRectangle();
		g.setColor( canvasShadow );
		g.translate( 10 / abstractTransform.getScaleX(), 10 / abstractTransform.getScaleY() );
		g.fill( canvasBounds );
		g.translate( -10 / abstractTransform.getScaleX(), -10 / abstractTransform.getScaleY() );
		Paint fill = paintedCanvas.getFill();
		if ( fill.getTransparency() != Transparency.OPAQUE || !paintedCanvas.isFillActive() ) {
			if ( checkerFill == null ) {
				BufferedImage bi = ImageUtilities.createBufferedImage( 2 * transparentCheckerSize, 2 * transparentCheckerSize );
				Graphics2D g3 = bi.createGraphics();
				g3.setColor( Color.lightGray );
				g3.fillRect( 0, 0, bi.getWidth(), bi.getHeight() );
				g3.setColor( Color.white );
				g3.fillRect( 0, 0, transparentCheckerSize, transparentCheckerSize );
				g3.fillRect( transparentCheckerSize, transparentCheckerSize, transparentCheckerSize, transparentCheckerSize );
				g3.dispose();
				checkerFill = new TexturePaint( bi, new Rectangle( 0, 0, bi.getWidth(), bi.getHeight() ) );
			}
			g.setTransform( screenTransform );
			g.setPaint( checkerFill );
			Rectangle2D b = transformToScreen( canvasBounds );
			g.fill( b );
			g.setTransform( abstractTransform );
		}
	}
	
	public boolean isDrawingBorderOnTop() {
		return false;
	}
	/**
	 * Draws a one-pixel black border in screen space around the canvas. Drawn on top, it is
	 * widened by one pixel on each side horizontally; otherwise it is moved one pixel in at the
	 * top and left and shortened by one.
	 */
	public void paintCanvasBorder( 
		Graphics2D g,
		VisualCanvas paintedCanvas,
		AffineTransform screenTransform,
		AffineTransform abstractTransform
	) {
		Rectangle canvasBounds = paintedCanvas.getRectangle();
		Rectangle2D rect = transformToScreen( canvasBounds );
		if ( isDrawingBorderOnTop() ) {
			rect.setRect( rect.getX() - 1, rect.getY(), rect.getWidth() + 2, rect.getHeight() );
		} else {
			rect.setRect( rect.getX() + 1, rect.getY() + 1, rect.getWidth() - 1, rect.getHeight() - 1 );
		}
		g.setTransform( screenTransform );
		g.setStroke( new BasicStroke( 1 ) );
		g.setColor( Color.black );
		g.draw( rect );
		g.setTransform( abstractTransform );
	}
	/**
	 * Given the live run, returns the canvas followed by every child below the run's first member,
	 * which is what the bottom layer draws; e.g. a run starting at child 3 gives [canvas, child 0,
	 * child 1, child 2]. An empty run, or one starting with the canvas, leaves nothing below.
	 */
	protected Object[] getObjectsBelow( Object[] obj ) {
		if ( obj.length == 0 ) return new Object[0];
		if ( obj[0] instanceof VisualCanvas ) return new Object[0];
		VisualCanvas myCanvas = getCanvas();
		int i = myCanvas.getIndex( (VisualMember)obj[0] );
		Object[] t = new Object[ i + 1 ];
		t[0] = myCanvas;
		for( int z = 0; z < i; z++ ) {
			t[z+1] = myCanvas.getChildAt( z ); 
		}
		return t;
	}
	/**
	 * Returns the children above the run's last member, or none when it is the top child; a run
	 * ending in a non-member returns every child. With an empty run, the canvas and every child go
	 * into the upper layer, while the lower layer gets nothing.
	 */
	protected Object[] getObjectsAbove( Object[] obj ) {
		VisualCanvas myCanvas = getCanvas();
		int c = myCanvas.getRealChildCount();
		if ( obj.length > 0 ) {
			
			if ( obj[ obj.length - 1 ] instanceof VisualMember ) {
				int i = myCanvas.getIndex( (VisualMember)obj[ obj.length - 1 ] );
				i++;
				if ( i == c ) return new Object[0];
				Object[] t = new Object[ c - i ];
				for( int a = 0; a < t.length; a++ ) {
					t[a] = myCanvas.getChildAt( i + a );
				}
				return t;
			} else {
				if ( c == 0 ) return new Object[0];
				return myCanvas.getChildArray();
			}
		}
		Object[] t = new Object[ myCanvas.getRealChildCount() + 1 ];
		t[0] = myCanvas;
		for( int z = 0; z < myCanvas.getRealChildCount(); z++ ) {
			t[z+1] = myCanvas.getChildAt( z ); 
		}
		return t;
	}
	/**
	 * Checks only top-level children, unwrapping scroll panes to their first child, and reports
	 * whether any text box is editing.
	 */
	public boolean isTextBoxInEditingMode() {
		VisualCanvas vc = getCanvas();
		if ( vc == null ) return false;
		Object[] obj = vc.getChildArray();
		for( int a = 0; a < obj.length; a++ ) {
			while( obj[a] instanceof VisualScrollPane )
				obj[a] = ((VisualScrollPane)obj[a]).getChildAt(0);
			if ( obj[a] instanceof VisualTextBox ) {
				VisualTextBox textBox = (VisualTextBox) obj[a];
				if ( textBox.isEditing() ) return true;
			}
		}
		return false;
	}
	/**
	 * Set by paintCanvas each time the cached path runs, to the run painted live.
	 */
	protected Object[] uncachedComponents;
	/**
	 * Collects the selection plus its linked members, replaces each member on this canvas with its
	 * top-level ancestor, and returns the contiguous block of children from the lowest to the
	 * highest such index, because everything between two selected members has to be painted live
	 * to keep the stacking right. Objects on other canvases are dropped, and an empty result means
	 * everything comes from the caches.
	 */
	protected Object[] getUncachedComponents() {
		Object[] obj = getSelectionModel().getSelection();
		
		Vector selectedVisualMembers = new Vector();
		for( int i = 0; i < obj.length; i++ ) {
			if ( obj[i] instanceof VisualMember ) {
				selectedVisualMembers.add( obj[i] );
			}
		}
		VisualMember[] linked = VisualMember.getLinkedObjects( (VisualMember[])selectedVisualMembers.toArray( new VisualMember[0] ) );

		// The set removes duplicates between the selection and the linked members; its order does
		// not matter because only the index range is used.
		Set allObjects = new HashSet();
		allObjects.addAll( Arrays.asList( obj ) );
		allObjects.addAll( Arrays.asList( linked ) );
		obj = allObjects.toArray();
		
		VisualCanvas myCanvas = getCanvas();
		//Filter out stuff
		int ctr = 0;
		boolean includesCanvas = false;
		int highestIndex = -1;
		int lowestIndex = myCanvas.getRealChildCount() + 1;
		
		for( int a = 0; a < obj.length; a++ ) {
			if ( !(obj[a] instanceof VisualComponent) ) {
				obj[a] = null;
			} else if ( obj[a] instanceof VisualCanvas ) { 
				if ( obj[a] == myCanvas ) {
					includesCanvas = true;
					ctr++;
				} else {
					obj[a] = null;
				}
			} else if ( obj[a] instanceof VisualMember ) {
				VisualMember m = (VisualMember)obj[a];

				if ( m.getCanvas() == myCanvas ) {
					ctr++;
					// Nested members are replaced by their top-level ancestor, whose index sets
					// the range.
					while ( m.getParent() instanceof VisualMember ) {
						m = (VisualMember)m.getParent();
					}
					obj[a] = m;
					int i = myCanvas.getIndex( m );
					if ( i > highestIndex ) highestIndex = i;
					if ( i < lowestIndex ) lowestIndex = i;
				} else {
					obj[a] = null;
				}
			}
		}
		if ( ctr == 0 ) {
			return new Object[0];
		}
		ctr = 0;
		// Example: selected children at indices 2 and 5 give a span of 4; with the canvas selected
		// too, the span is 5 + 2 = 7, the canvas plus children 0 through 5.
		int span = ( highestIndex - lowestIndex ) + 1;
		if ( includesCanvas ) {
			span = highestIndex + 2;
		}
		Object[] t = new Object[ span ];
		if ( includesCanvas ) {
			t[ ctr++ ] = myCanvas;
			for( int a = 0; a <= highestIndex; a++ ) {
				t[ctr++] = myCanvas.getChildAt( a );
			}
		} else {
			for( int a = lowestIndex; a <= highestIndex; a++ ) {
				t[ctr++] = myCanvas.getChildAt( a );
			}			
		}
		
		return t;
	}
	
	/**
	 * Contents for the panel from here on out
	 */
	public boolean isDrawingOutline( VisualComponent c ) {
		return true;
	}

	
	/**
	 * With controls in use, the cached path computes the live run, prepares both layers, draws the
	 * lower bitmap, paints the run live with controls, draws the upper bitmap if it holds
	 * anything, then paints controls tied to no component. Without controls, the background,
	 * border and the canvas's own painting are drawn directly. A null canvas paints empty
	 * contents.
	 */
	protected void paintCanvas( VisualCanvas paintedCanvas, Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds ) {
		boolean useCachingScheme = usingControls;
		
		if ( canvas == null ) {
			paintEmptyContents( g, contents.getWidth(), contents.getHeight() );
			return;
		}
		RenderingHints hints = g.getRenderingHints();
		hints.putAll( VisualComponent.getRenderingHints( true ) );
		// Playback mode leaves controls out and marks components as being in playback; every other
		// mode includes controls.
		if ( getMode() == PLAYBACK_MODE ) {
			hints.put( VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE );
			hints.put( VisualComponent.KEY_PLAYBACK_MODE, VisualComponent.VALUE_PLAYBACK_MODE_TRUE );
		} else {
			hints.put( VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE );
			hints.put( VisualComponent.KEY_PLAYBACK_MODE, VisualComponent.VALUE_PLAYBACK_MODE_FALSE );
		}
		g.setRenderingHints( hints );
		
		if ( useCachingScheme ) {
			//Smart caching scheme
			try {
				JPanel contentPanel = getContentPanel();
				int w = contentPanel.getWidth();
				int h = contentPanel.getHeight();
				
				Shape oldClip = g.getClip();
				
				uncachedComponents = getUncachedComponents();
				Object[] lowerObjects = getObjectsBelow( uncachedComponents );
				Object[] upperObjects = getObjectsAbove( uncachedComponents );

				cachedLayers[0].prep( lowerObjects );
				cachedLayers[1].prep( upperObjects );

				// Both flags are cleared only after both layers are prepared, because each layer's
				// prep reads them.
				cacheDirty = false;
				cacheCompletelyDirty = false;
				
				g.setTransform( screenTransform );
				BufferedImage bi = cachedLayers[0].getImage();
				
				// The bitmaps were rendered to cover the whole content panel, so they are drawn at
				// the device origin under the screen transform.
				g.drawImage( bi, 0, 0, null );

				g.setTransform( abstractTransform );
				for( int z = 0; z < uncachedComponents.length; z++ ) {
					paintVisualComponent( (VisualComponent)uncachedComponents[z], g, screenTransform, abstractTransform, bounds );
				}
				
				g.setTransform( screenTransform );
				// The upper bitmap is skipped when it was last rendered from no objects.
				if ( cachedLayers[1].renderedIDs.length != 0 ) 
					g.drawImage( cachedLayers[1].getImage(), 0, 0, null );
				
				if ( oldClip != null ) {
					g.setTransform( abstractTransform );
					g.setClip( oldClip );
					oldClip = null;
				}
				// A null component asks the normal listener to paint controls not tied to any
				// member.
				paintVisualComponent( null, g, screenTransform, abstractTransform, bounds );
				
			} catch ( NoninvertibleTransformException e ) {
				ErrorManager.println( e );
				throw new RuntimeException( e.getLocalizedMessage() );
			}
			
			if ( isDrawingBorderOnTop() ) {
				paintCanvasBorder( g, paintedCanvas, screenTransform, abstractTransform );
			}
			
			return;
		}
		
		paintBackground( g, paintedCanvas, screenTransform, abstractTransform );		
		
		if ( !isDrawingBorderOnTop() ) {
			paintCanvasBorder( g, paintedCanvas, screenTransform, abstractTransform );
		}
		
		Shape oldClip = null;
		Rectangle canvasBounds = paintedCanvas.getRectangle();
		
		if ( !usingControls ) {
			if ( getMode() != PLAYBACK_MODE ) {
				g.setRenderingHint( VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE );
			}
			// The clip reaches one unit past each canvas edge so strokes along the edge stay
			// visible.
			if ( clippingCanvas ) {
				oldClip = g.getClip();
				Rectangle r2 = (Rectangle)canvasBounds.clone();
				((Rectangle2D)r2).setFrameFromDiagonal( r2.getMinX() - 1, r2.getMinY() - 1, r2.getMaxX() + 1, r2.getMaxY() + 1 );
				g.clip( r2 );
			}

			paintedCanvas.paint( g, true );

			if ( oldClip != null ) {
				g.setTransform( abstractTransform );
				g.setClip( oldClip );
			}
			return;
		}
	
		try {
			paintVisualComponent( paintedCanvas, g, screenTransform, abstractTransform, bounds );
			
			if ( clippingCanvas ) {
				oldClip = g.getClip();
				g.clip( canvasBounds );				
			}
			int a = 0;
			while ( a < paintedCanvas.getRealChildCount() ) {
				try {
					paintVisualComponent( (VisualComponent)paintedCanvas.getChildAt( a ), g, screenTransform, abstractTransform, bounds );
					a++;
				} catch ( RuntimeException e ) {
					System.err.println( "The following exception occurred when painting child " + (a + 1) + " of " + paintedCanvas.getRealChildCount() );
					if ( oldClip != null ) g.setClip( oldClip );
					throw(e);
				}
			}
			
			if ( oldClip != null ) {
				g.setTransform( abstractTransform );
				g.setClip( oldClip );
				oldClip = null;
			}

			//Paint extraneous controls
			paintVisualComponent( null, g, screenTransform, abstractTransform, bounds );
		} catch ( NoninvertibleTransformException t ) {
			t.printStackTrace();
		}
		if ( oldClip != null ) g.setClip( oldClip );
		g.setTransform( abstractTransform );
	}
	Point2D tmpPoint1 = new Point2D.Float();
	Point2D tmpPoint2 = new Point2D.Float();
	Rectangle2D.Float tmpRect = new Rectangle2D.Float();
	
	AbstractAction action;
	
	/**
	 * All component painting, controls included, is delegated to the normal-mode listener; c is
	 * null for controls tied to no component.
	 */
	public void paintVisualComponent( 
		VisualComponent c, 
		Graphics2D g, 
		AffineTransform screenTransform,
		AffineTransform abstractTransform,
		Rectangle2D dirtyBounds ) throws NoninvertibleTransformException {
		normalVCPListener.paint( g, c, this, screenTransform, abstractTransform );
	}

	/**
	 * Scales and moves a member so that it fits on a canvas.
	 */
	public static void fitMemberOnCanvas( VisualCanvas c, VisualMember m ) {
		// Keeps a 20-unit margin. The scale is the smaller margin-reduced canvas side over the
		// member's larger side, capped at 1, so members are only shrunk; e.g. canvas 400x300 and a
		// member 520 wide give z = 260 and ratio 0.5. When a member overhangs both edges, the
		// right or bottom correction wins because it is assigned later. The new transform is
		// appended after the old one as scale then translate, so the offset acts in the member's
		// coordinates before scaling.
		Rectangle2D cbounds = c.getBounds();
		Rectangle2D mbounds = m.getBounds();
		double x = 20;
		double y = 20;
		double width = cbounds.getWidth() - 40;
		double height = cbounds.getHeight() - 40;
		double z = Math.min( width, height );
		double ratio = z / Math.max( mbounds.getWidth(), mbounds.getHeight() );
		double tx = 0;
		double ty = 0;
		if ( mbounds.getX() < x ) {
			tx = x - mbounds.getX();
		}
		if ( mbounds.getY() < y ) {
			ty = y - mbounds.getY();
		} 
		if ( mbounds.getX() + mbounds.getWidth() > cbounds.getWidth() ) {
			tx = ( cbounds.getWidth() - (mbounds.getX() + mbounds.getWidth()) );
		}
		if ( mbounds.getY() + mbounds.getHeight() > cbounds.getHeight() ) {
			ty = ( cbounds.getHeight() - (mbounds.getY() + mbounds.getHeight()) );
		}
		ratio = Math.min( ratio, 1 );
		if ( ratio < 1 || tx != 0 || ty != 0 ) {
			AffineTransform oldT = m.getTransform();
			AffineTransform t = new AffineTransform();
			t.scale( ratio, ratio );
			t.translate( tx, ty );
			AffineTransform t2 = new AffineTransform( oldT );
			t2.concatenate( t );
			m.setTransform( t2 );
		}
	}
	public SelectionModel getSelectionModel() {
		return docEditor.getSelectionModel();
	}
	
	
	/**
	 * The action is set before the mode and must be non-null, since setAction calls equals on it.
	 */
	public void setMode( int mode, AbstractAction action ) {
		this.setAction( action );
		this.setMode( mode );
	}

	/**
	 * Offers the move to each control in order; nudge falls back to a TranslateAction when every
	 * control declines.
	 */
	public boolean translate( double dx, double dy, Object eventKey ) {
		for( int a = 0; a < controls.length; a++ ) {
			if ( controls[a].translate( dx, dy, eventKey ) ) return true;
		}
		return false;
	}

	
	public void setMode( int mode ) {
		setMode( mode, true );
	}
	/**
	 * Entering playback clears the selection, turns controls off and stops editing in top-level
	 * text boxes, including one wrapped in a scroll pane. Any other mode turns controls back on,
	 * empties the playback history and sends each such text box a mouse update with a null point.
	 */
	public void setMode( int mode, boolean fireListeners ) {
		super.setMode( mode, fireListeners );
		if ( mode == PLAYBACK_MODE ) {
			docEditor.getSelectionModel().setSelection( new Object[]{} );
			if ( isUsingControls() ) setUsingControls( false );
			for( int i = 0; i < canvas.getRealChildCount(); i++ ) {
				VisualComponent c = (VisualComponent)canvas.getChildAt( i );
				if ( c instanceof VisualScrollPane ) {
					c = (VisualComponent)((VisualScrollPane)c).getChildAt( 0 );
				}
				if ( c instanceof VisualTextBox ) {
					((VisualTextBox)c).setEditing( false );
				}
			}
		} else {
			if ( !isUsingControls() ) setUsingControls( true );
			canvasHistory.clear();
			for( int i = 0; i < canvas.getRealChildCount(); i++ ) {
				VisualComponent c = (VisualComponent)canvas.getChildAt( i );
				if ( c instanceof VisualScrollPane ) {
					c = (VisualComponent)((VisualScrollPane)c).getChildAt( 0 );
				}
				if ( c instanceof VisualTextBox ) {
					((VisualTextBox)c).setMouse( null, 505, true );
				}
			}
	
		}
	}
	/**
	 * Returns false here, so no menu appears and the triggering event is not consumed; a subclass
	 * can show a menu and return true.
	 */
	public boolean showContextualMenu( int mode, VisualComponent vc, Point loc ) { return false; }
	
	/**
	 * Only a different action is stored; the change listeners then receive the unchanged mode as
	 * both old and new value, so modeChangeListener runs as well.
	 */
	public void setAction( AbstractAction action ) {	
		if ( !action.equals( getAction() ) ) {
			this.action = action;

			/* Refresh the cursor by firing it off as if the mode had changed */
			Integer oldMode = new Integer( getMode() );
			refreshCursor();
			fireChangeListeners( oldMode, oldMode );
		}
	}
	public AbstractAction getAction() {
		return action;
	}
	/**
	 * Filled by handleFocusTraversalKeys on its first lookup and reused afterwards.
	 */
	static Class visualTableClass;
}
