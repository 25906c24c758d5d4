/*
 * Draws, hit-tests and drags up to five handle shapes that edit the control points of the fill
 * paint on the leading selected component, and handles drops onto canvas items. Selection changes
 * and every performed action run the change listener. The listener records the selected component
 * and rebuilds the handles through defineShapes, which caches them against the fill and two
 * transforms. processEvent turns hover, press and drag into indicatedShape, selectedShape and
 * SetFillAction edits, and paint draws the handles in colors chosen by their state. A VisualGroup
 * whose isButton is true is edited through the first VisualShape that findFirstShape finds inside
 * it.
 */
package com.t4l.visual.controls;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReplaceMemberAction;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VisualPaintControls extends VisualComponentControls {
	
    /**
     * The constructor stores this instance in the DocumentEditor under this key.
     */
    public final static String VISUAL_PAINT_CONTROLS_KEY = "visual paint controls";
    
    //is this active?
    protected boolean active = true;
    
    //define all shapes and colors lazily
    final Shape[] shapes = new Shape[5];
    /**
     * Base color of each handle, at the same index as its shape in shapes; defineShapes sets these
     * values.
     */
    final Color[] colors = new Color[5];
    /**
     * paint fills a slot of this array, and of selectedColors, from colors at the same index the
     * first time that slot is drawn in that state.
     */
    final Color[] indicatedColors = new Color[5];
    final Color[] selectedColors = new Color[5];
    /**
     * Every handle of a texture paint is drawn in this color, after createOpaqueColor.
     */
    Color texturePaintColor = new Color(255, 120, 0); //uniform handle color used for texture paints
    //repaint canvas on changes
    SelectionModel selectionModel;
    /**
     * The canvas content panel; it is repainted whole when the indicated or selected handle
     * changes.
     */
    Component repaintable;
    
    //track any selection / tk interactions
    int selectedShape = -1;
    /**
     * Index of the handle under the hovering mouse, or -1 if there is none; selectedShape holds
     * the pressed handle the same way.
     */
    int indicatedShape = -1;
    /**
     * dx and dy hold the offset from the press point to the pressed handle's control point; each
     * drag adds it back so the handle keeps its distance from the cursor.
     */
    private double dy = 0;
    private double dx = 0;
    /**
     * The leading selection as the listener last saw it, after a button group has been replaced by
     * its shape; it is compared by identity.
     */
    Object lastLeadingSelection;
    VisualComponent selectedVisualComponent;
	/**
	 * The event argument is never read, so the constructor can call this with null after any
	 * action to recheck the selection.
	 */
	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			
			Object leading = selectionModel.getLeadingSelection();
			
			// note --- these controls will operate directly on the shapes in buttons
			
	        if (leading instanceof VisualGroup) {
	            if (((VisualGroup) leading).isButton()) {
	            	
	            	VisualShape vs = findFirstShape((VisualGroup) leading);
	            	if (vs != null) {
	            		leading = vs;
	            	}
	            }
	        }
	        
			// Only a different object resets the handles. Reselecting the same object keeps them,
			// and defineShapes then decides from its own cache whether to rebuild them.
			if (leading != lastLeadingSelection) {
				//perform resets after any kind of change
				selectedShape = -1;
				
				lastLeadingSelection = leading;
				
		        // Handles exist only for components that are both visual and fillable. Anything
		        // else leaves selectedVisualComponent null, which makes processEvent ignore all
		        // events.
		        if (leading instanceof VisualComponent && leading instanceof Fillable) {
		            selectedVisualComponent = (VisualComponent) leading;
		            defineShapes((VisualComponent) leading);
		        } else {
		        	selectedVisualComponent = null;
		        	// Clearing the cached paint makes the next defineShapes call rebuild instead
		        	// of returning early.
		        	lastDefinedPaint = null;
		        	for (int i = 0; i < shapes.length; i++) {
		        		shapes[i] = null;
		        	}
		        }
			}

			//determine if the tool is enabled --- if multiple pieces are selected, they must have the same
				//number of gradient points...
			
			updateEnabledState();
		}
	};

    /**
     * Property name fired by setEnabled whenever updateEnabledState flips the enabled flag.
     */
    public static final String ENABLED_PROPERTY = "enabled";

    /**
     * Fires only on a real change, so the old value is always the negation of the new one.
     */
    private void setEnabled(boolean enabled) {
        if (enabled != this.enabled) {
            this.enabled = enabled;
            firePropertyChange(ENABLED_PROPERTY, new Boolean(!enabled), new Boolean(enabled));
        }
    }
	
    /**
     * PropertyChangeListeners, created on the first add; while null, firing does nothing.
     */
    Vector listeners;
	
	/**
	 * Each listener receives its own event with this as source. A listener that throws has its
	 * stack trace printed, and the remaining listeners are still called.
	 */
	protected void firePropertyChange(String property, Object old, Object newValue) {
		
		if (listeners == null) {
			return;
		}
		
		for (int i = 0; i < listeners.size(); i++) {
			PropertyChangeListener listener = (PropertyChangeListener) listeners.get(i);
			try {
				listener.propertyChange(new PropertyChangeEvent(this, property, old, newValue));
			} catch (Exception e) {
                e.printStackTrace();
			}
		}
	}

	/**
	 * Vector.contains compares with equals, so a listener that is already registered is not added
	 * a second time.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		
		if (listeners == null) {
			listeners = new Vector();
		}
		
		if (listeners.contains(listener)) {
			return;
		}
		
		listeners.add(listener);
	}
	
	/**
	 * Does nothing before any listener has been added; Vector.remove(Object) drops only the first
	 * equal entry.
	 */
	public void removePropertChangeListener(PropertyChangeListener listener) {
		if (listeners == null) {
			return;
		}
		
		listeners.remove(listener);
	}
	
	DocumentEditor docEditor;
	
	/**
	 * Two editors are involved: the panel's editor is listened to for performed actions, while the
	 * parameter is used for registration and for the actions that setPoint builds.
	 */
	public VisualPaintControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		
		selectionModel = vcp.getSelectionModel();
		selectionModel.addChangeListener(changeListener);	
		
		vcp.getDocumentEditor().getActionManager().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Rerunning the listener after every action lets handles and the enabled state
                // follow fill changes made by actions, for example an undo.
                changeListener.stateChanged(null);
            }
        });

		this.vcp = vcp;
		repaintable = vcp.getContentPanel();
		
		docEditor.set(VISUAL_PAINT_CONTROLS_KEY, this);
		
		this.docEditor = docEditor;
	}

    public boolean isEnabled() {
		return enabled;
	}
    
    protected boolean enabled = true;

	/**
	 * Handles respond only when the selection allows it (enabled, computed in updateEnabledState)
	 * and setActive has not turned them off.
	 */
	public boolean isActive() {
        if (!enabled) {
            return false;
        }
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	//test if point is contained in a tk control 
	
	Point2D screenPoint = new Point2D.Float();
	
	/**
	 * Returns true when the point falls on a handle of the leading selection. The component
	 * argument is replaced by the leading selection whenever that is a VisualComponent.
	 */
	public boolean contains(VisualComponent component, Point2D point) {
		
		if (!isActive()) {
			return false;
		}
		
		// todo -- perhaps this needs to select the shape of a button if applicable
		
		Object leading = vcp.getSelectionModel().getLeadingSelection();
		if (leading instanceof VisualComponent) {
			component = (VisualComponent) leading;
		}
		
		if (!(component instanceof Fillable)) {
			return false;
		}
        if (component instanceof HasOptionalFill) {
	        if (!((HasOptionalFill) component).isFillActive()) {
	            return false;
	        } 
        }
        
		// This may rebuild the handles, so a hit test always runs against current positions.
		defineShapes(component);
		
		//compensate for vcp
		screenPoint.setLocation(point);
		// Handles are stored in screen coordinates, so the point is converted before the test.
		screenPoint = vcp.transformToScreen(screenPoint);
		
		//todo -- use overlap detection when that is available...
		
		for (int i = 0; i < shapes.length; i++) {
			
			if (shapes[i] != null) {
				
				if (shapes[i].contains(screenPoint)) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * lastDefinedPaint and the two transforms below form the cache key for defineShapes; null here
	 * means no valid cache.
	 */
	Paint lastDefinedPaint = null;
	AffineTransform lastDefinedVCPTransform = new AffineTransform();
    AffineTransform lastDefinedShapeTransform = new AffineTransform();
	
    /**
     * Rebuilds the handles even when the fill and both transforms still equal the cached ones,
     * because clearing the paint defeats the cache check.
     */
    public void updateSize() {
		Object leading = selectionModel.getLeadingSelection();
		if (leading instanceof VisualComponent) {
			lastDefinedPaint = null; //force a redefine
			defineShapes((VisualComponent) leading);
		}
	}
    
	/**
	 * Union of the bounds of all non-null handles, widened to an integer Rectangle, or null when
	 * there are no handles; a drag uses it to repaint the old and new handle areas.
	 */
	public Rectangle getHandleBounds() {
		
		Rectangle2D r = null;
		for (int i = 0; i < shapes.length; i++) {
			if (shapes[i] != null) {
				if (r == null) {
					r = MiscAWT.getBounds(shapes[i], null, null);
				} else {
					r.add(MiscAWT.getBounds(shapes[i], null, null));
				}				
			}
		}
		
		if (r == null) {
			return null;
		}
		
		return r.getBounds();
	}
	
	/**
	 * Rebuilds the shapes and colors arrays from the fill's control points, which
	 * SetFillAction.getPoint supplies by index. It returns early when the fill and both transforms
	 * equal the cached values. A paint that matches none of the branches below leaves every handle
	 * null while still being cached.
	 */
	private void defineShapes(VisualComponent component) {
		
		VisualComponent search = null;

        // For a button group, handles and control points come from its first shape.
        if (component instanceof VisualGroup) {
            if (((VisualGroup) component).isButton()) {
            	
            	VisualShape vs = findFirstShape((VisualGroup) component);
            	if (vs != null) {
            		search = vs;
                	component = search;
            	}
            }
        }
		
		// no handles without an active fill
		if (!(component instanceof Fillable)
				|| (component instanceof HasOptionalFill && !((HasOptionalFill) component).isFillActive())) {
			// Clearing the cached paint ensures that a later active fill rebuilds the handles.
			lastDefinedPaint = null;
			for (int i = 0; i < shapes.length; i++) {
				shapes[i] = null;
			}
			return;
		}
		
		Fillable fillable = (Fillable) component;
		Fillable pointFillable = search == null ? fillable : (Fillable) search;
			
		Paint fill = fillable.getFill();
        if (fillable instanceof HasOptionalFill) {
            if (!((HasOptionalFill) fillable).isFillActive()) {
                fill = Color.white;
            }
        }

        // Identity unless the member supplies a transform; a VisualShape's applied transform
        // replaces the member transform.
        AffineTransform shapeTransform = new AffineTransform();
        if (pointFillable instanceof VisualMember) {
        	shapeTransform = ((VisualMember) pointFillable).getTransform();
        	
        } 
        if (pointFillable instanceof VisualShape) {
        	shapeTransform = ((VisualShape) pointFillable).getAppliedTransform();
        }
        
        // All three must match to reuse the handles: equal fill, unchanged renderer transform and
        // unchanged shape transform.
        if (lastDefinedPaint != null && lastDefinedPaint.equals(fill)) {
            if (lastDefinedVCPTransform.equals(vcp.getRendererTransform())) {
                if (lastDefinedShapeTransform.equals(shapeTransform)) {
                    return;
                }
            }
        }
        
		for (int i = 0; i < shapes.length; i++) {
			shapes[i] = null;
			colors[i] = null;
		}

        if (fill instanceof CachingTexturePaint) {
            // A clone is stored, so a later change to the live texture paint object is compared
            // against the state seen here rather than against itself.
            lastDefinedPaint = (Paint) ((CachingTexturePaint) fill).clone();
		} else {
			lastDefinedPaint = fill;
		}
		
		lastDefinedVCPTransform = vcp.getRendererTransform();
        lastDefinedShapeTransform = shapeTransform; 

        // This branch is tested before GradientPaintExt, so a paint that matches both takes it.
        // Two-point fills get an arrow at point 0 and one at point 1, each with its tip facing
        // away from the other point.
        if (fill instanceof CircularGradientPaintExt) {
			shapes[0] = defineArrow(SetFillAction.getPoint(0, fillable, fill), SetFillAction.getPoint(1, fillable, fill));
            shapes[1] = defineArrow(SetFillAction.getPoint(1, fillable, fill), SetFillAction.getPoint(0, fillable, fill));
			colors[0] = createOpaqueColor(((CircularGradientPaintExt) fill).getColor1());
			colors[1] = createOpaqueColor(((CircularGradientPaintExt) fill).getColor2());
		} else if (fill instanceof GradientPaintExt) {
			shapes[0] = defineArrow(SetFillAction.getPoint(0, fillable, fill), SetFillAction.getPoint(1, fillable, fill));
            shapes[1] = defineArrow(SetFillAction.getPoint(1, fillable, fill), SetFillAction.getPoint(0, fillable, fill));
			// Each end handle takes the color of the gradient stop at its end: first stop for
			// point 0, last stop for point 1.
			Color[] colors0 = ((GradientPaintExt) fill).getColors();
			colors[0] = createOpaqueColor(colors0[0]);
			colors[1] = createOpaqueColor(colors0[colors0.length - 1]);
		} else if (fill instanceof IsTexturePaint) {
			
			// Texture and radial fills use four arrows at points 0 to 3 aimed away from point 4,
			// plus a circle at point 4.
			colors[0] = colors[1] = colors[2] = colors[3] = colors[4] = createOpaqueColor(texturePaintColor);

            shapes[0] = defineArrow(SetFillAction.getPoint(0, pointFillable, fill), SetFillAction.getPoint(4, pointFillable, fill));
            shapes[1] = defineArrow(SetFillAction.getPoint(1, pointFillable, fill), SetFillAction.getPoint(4, pointFillable, fill));
            shapes[2] = defineArrow(SetFillAction.getPoint(2, pointFillable, fill), SetFillAction.getPoint(4, pointFillable, fill));
            shapes[3] = defineArrow(SetFillAction.getPoint(3, pointFillable, fill), SetFillAction.getPoint(4, pointFillable, fill));
            shapes[4] = defineCircle(SetFillAction.getPoint(4, pointFillable, fill));
			
		} else if (fill instanceof AngularGradientPaint) {
            AngularGradientPaint agp = (AngularGradientPaint) fill;
            Color[] colors0 = agp.getColors();
            colors[0] = createOpaqueColor(colors0[0]);
            // Both handles share the first color of the angular gradient.
            colors[1] = colors[0];
            shapes[0] = defineArrow(SetFillAction.getPoint(0, fillable, fill), SetFillAction.getPoint(1, fillable, fill));
            shapes[1] = defineArrow(SetFillAction.getPoint(1, fillable, fill), SetFillAction.getPoint(0, fillable, fill));
        } else if (fill instanceof RadialGradientPaintExt) {
			Color[] colors0 = ((RadialGradientPaintExt) fill).getColors();
			// The centre circle shows the first stop and the four outer arrows show the last stop.
			colors[4] = createOpaqueColor(colors0[0]);
			colors[0] = colors[1] = colors[2] = colors[3] = createOpaqueColor(colors0[colors0.length - 1]);
            shapes[0] = defineArrow(SetFillAction.getPoint(0, fillable, fill), SetFillAction.getPoint(4, fillable, fill));
            shapes[1] = defineArrow(SetFillAction.getPoint(1, fillable, fill), SetFillAction.getPoint(4, fillable, fill));
            shapes[2] = defineArrow(SetFillAction.getPoint(2, fillable, fill), SetFillAction.getPoint(4, fillable, fill));
            shapes[3] = defineArrow(SetFillAction.getPoint(3, fillable, fill), SetFillAction.getPoint(4, fillable, fill));
            shapes[4] = defineCircle(SetFillAction.getPoint(4, fillable, fill));
		}
	}

	/**
	 * Turns a dragged point into a SetFillAction for point pointId over the whole selection. The
	 * point is brought into member-local coordinates through the inverse of the leading member's
	 * transform. All calls within one drag pass the same eventKey.
	 */
	private void setPoint(int pointId, Point2D point) {
        Object leadingSelection = selectionModel.getLeadingSelection();

        if (leadingSelection instanceof VisualGroup) {
            if (((VisualGroup) leadingSelection).isButton()) {
            	
            	VisualShape vs = findFirstShape((VisualGroup) leadingSelection);
            	if (vs != null) {
            		leadingSelection = vs;
            	}
            }
        }
        
        if (leadingSelection instanceof Fillable) {
			
			Point2D copy = null;
			
			if (leadingSelection instanceof VisualMember) {
				try {
						
					// If this transform cannot be inverted, copy stays null and is passed to the
					// action as is.
					AffineTransform worldToLocal = ((VisualMember) leadingSelection).getTransform().createInverse();
					copy = worldToLocal.transform(point, copy);
				} catch (NoninvertibleTransformException e) {
				}
			} else {
				copy = (Point2D) point.clone();
			}

			Object [] objects = getFillSelection();

			Paint paint = null;

			if (leadingSelection instanceof Fillable) {
				paint = ((Fillable) leadingSelection).getFill();
			}
			
			try {
				SetFillAction action = new SetFillAction(docEditor, objects, pointId, copy, paint, leadingSelection, eventKey);
				
				//keep the selection unchanged by the action
				action.setSelectionAfterAction(action.getSelectionBeforeAction());
				
				docEditor.getActionManager().perform(action);
				
			} catch (LockedException e) {
			}
		}
	}

    /**
     * Copy of the selection in the same order, with each button group replaced by its first shape;
     * a group without a shape is kept as it is.
     */
    private Object[] getFillSelection() {
		
		Object [] objects = selectionModel.getSelection();
		
		Vector v = new Vector();
        for (int i = 0; i < objects.length; i++) {
            Object m = objects[i];
            
            if (m instanceof VisualGroup) {
            	if (((VisualGroup) m).isButton()) {
            		
            		VisualShape vs = findFirstShape((VisualGroup) m);
                	if (vs != null) {
                		m = vs;
                	}
            	}
            }
            
            v.add(m);
        }
        
		objects = v.toArray();
		return objects;
	}
	/**
	 * Circle of radius pointWidth around the screen point; for example, a centre of (100, 50) with
	 * pointWidth 4 gives a box from (96, 46) to (104, 54).
	 */
	private Shape defineCircle(Point2D point) {
		
		point = vcp.transformToScreen(point);

		float radius = VisualShapeControls.pointWidth;
		
		return new Ellipse2D.Float(
			(float) (point.getX() - radius), (float) (point.getY() - radius),
			radius * 2, radius * 2);
	}

	/**
	 * Triangle at start whose base is perpendicular to the start-to-end direction and whose tip
	 * lies radius away on the side opposite end. Example: start (0,0), end (10,0), radius r gives
	 * theta 0 and the vertices (0,-r), (0,r), (-r,0). The angle comes from the points before the
	 * screen transform.
	 */
	private Shape defineArrow(Point2D start, Point2D end) {

		double theta = Math.atan2(end.getY() - start.getY(), end.getX() - start.getX());
		
		start = vcp.transformToScreen(start);

		// Arrows are one and a half times the size used for circles.
		float radius = VisualShapeControls.pointWidth * 3 / 2;
		
		Polygon polygon = new Polygon();

		// Adding 0.5 before the int cast rounds non-negative coordinates to the nearest pixel.
		polygon.addPoint((int) (start.getX() + (double) radius * Math.cos(theta - Math.PI/2) + 0.5),
						(int) (start.getY() + (double) radius * Math.sin(theta - Math.PI/2) + 0.5));

		polygon.addPoint((int) (start.getX() + (double) radius * Math.cos(theta + Math.PI/2) + 0.5),
						(int) (start.getY() + (double) radius * Math.sin(theta + Math.PI/2) + 0.5));

		polygon.addPoint((int) (start.getX() + (double) radius * Math.cos(theta + Math.PI) + 0.5),
						(int) (start.getY() + (double) radius * Math.sin(theta + Math.PI) + 0.5));

		// Repeats the first vertex, so the outline ends where it began.
		polygon.addPoint((int) (start.getX() + (double) radius * Math.cos(theta - Math.PI/2) + 0.5),
						(int) (start.getY() + (double) radius * Math.sin(theta - Math.PI/2) + 0.5));

		return polygon;
	}

	// a mouse event consumed elsewhere clears all indicators
	
    public void eventWasConsumed(AWTEvent awtEvent) {
		if (awtEvent instanceof MouseEvent) {
			MouseEvent mouseEvent = (MouseEvent) awtEvent;
			
			// Each cleared state repaints separately, so clearing both repaints twice.
			if (indicatedShape != -1) {
				indicatedShape = -1;
				repaintable.repaint();
			}
			
			if (selectedShape != -1) {
				selectedShape = -1;
				repaintable.repaint();				
			}
		}
	}

	/**
	 * Press timestamp as a Long; it is renewed on each press and passed to every SetFillAction of
	 * that drag.
	 */
	Object eventKey = null;
	
	/**
	 * Returns true when the event is consumed by a handle. Events for members other than the
	 * selected component are ignored, but events over no member (null) are still accepted.
	 */
	public boolean processEvent(
			AWTEvent awtEvent, 
			VisualMember visualMember, 
			/* ---- */ Point2D point /* already xformed */, 
			AffineTransform worldToScreen, 
			AffineTransform localToWorld) {
		
		if (!isActive() || selectedVisualComponent == null) {
			return false;
		}
		
		if (visualMember != selectedVisualComponent && visualMember != null) {
			// this thing should be the same as what is selected, or floating over nothing...
			
			return false;
		}
		
		if (awtEvent instanceof MouseEvent) {
			MouseEvent mouseEvent = (MouseEvent) awtEvent;
			
			// handles are defined in screen coordinates
            Point2D screenPoint = vcp.transformToScreen(point);
            
            // When handles overlap, the last matching index wins; in a radial fill the centre
            // circle (index 4) is chosen over the arrows under it.
            if (mouseEvent.getID() == MouseEvent.MOUSE_MOVED) {
            	
            	int old = indicatedShape;
            	indicatedShape = -1;

            	for (int i = 0; i < shapes.length; i++) {
    				if (shapes[i] != null) {
    					if (shapes[i].contains(screenPoint)) {
    						indicatedShape = i;
    					}
    				}
    			}
            	
            	if (indicatedShape != old) {
            		repaintable.repaint();
            	}
            	
            	if (indicatedShape != -1) {
            		return true;
            	}
            	
            	return false;
            	
            } else if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED) {
            	
            	// Stored before hit testing, so a press that misses still starts a new key.
            	this.eventKey = new Long(mouseEvent.getWhen());
            	
                int oldIndeicatedShape = indicatedShape;
                int oldSelectedShape = selectedShape;
                
            	indicatedShape = -1;
            	selectedShape = -1;

            	// The last handle containing the point is selected, as with hover.
            	for (int i = 0; i < shapes.length; i++) {
    				if (shapes[i] != null) {
    					if (shapes[i].contains(screenPoint)) {
    						selectedShape = i;
    					}
    				}
    			}
            	
            	Point2D shapePoint = null;
            	
            	if (selectedShape != -1) {
            		
                    Paint paint = null;

                    VisualComponent vc = selectedVisualComponent;

                    if (vc instanceof VisualGroup) {
                        if (((VisualGroup) vc).isButton()) {
                        	
                        	VisualShape vs = findFirstShape((VisualGroup) vc);
                        	if (vs != null) {
                        		vc = vs;
                        	}
                        }
                    }
                    
                    paint = ((Fillable) vc).getFill();
	            	
            		// Control point of the pressed handle; it is null when the index is out of
            		// range for this paint.
            		shapePoint = SetFillAction.getPoint(selectedShape, selectedVisualComponent, paint);
	            	
                    // indicatedShape was just set to -1, so a press that follows a hover over a
                    // handle always counts as a change; a repeated press with nothing changed and
                    // nothing hovered is not consumed.
                    if (((selectedShape != oldSelectedShape)
					|| (indicatedShape != oldIndeicatedShape))
					&& null != shapePoint) { // shapePoint is null if the point is out of range of shapes...
	            		// Example: handle at (40,30), press at (42,33) gives dx -2 and dy -3, so
	            		// dragging to (52,33) sets the point to (50,30).
	            		dx = shapePoint.getX() - point.getX();
	            		dy = shapePoint.getY() - point.getY();
	            		
	            		repaintable.repaint();
	            		return true;
	            	} else {
	            		return false;
	            	}
            	} else {
            		return false;
            	}
            	
            } else if (mouseEvent.getID() == MouseEvent.MOUSE_DRAGGED) {
            	
            	// A drag that did not start on a handle is left to others.
            	if (selectedShape == -1) {
            		return false;
            	}
            	
                // Despite its name, this holds the event point plus the stored offset, in the
                // event's coordinate space.
                screenPoint.setLocation(point.getX() + dx, point.getY() + dy);
            	
                // Bounds are taken before and after the move so that both the old and the new
                // handle areas are repainted.
                Rectangle r1 = getHandleBounds();
                
                setPoint(selectedShape, screenPoint);
                
                this.vcp.getRepaintable().repaint(this.vcp.getSelectionModel().getSelection());
				
				// The fill has just changed, so this usually misses the cache and moves the
				// handles to the new points.
				defineShapes((VisualComponent) selectionModel.getLeadingSelection());
				
                Rectangle r2 = getHandleBounds();
                
                vcp.getRepaintable().repaint(r1);
                vcp.getRepaintable().repaint(r2);
				
				return true;
            	
            } else if (mouseEvent.getID() == MouseEvent.MOUSE_RELEASED) {
            	
                // Releasing a handle clears the selection but returns false, so other consumers
                // still see the release.
                if (selectedShape != -1) {
                	selectedShape = -1;
            		repaintable.repaint();
            		return false;
            	}
            }
		}
		
		return false;
	}

    /**
     * With two or more items selected, the tool is enabled only if every Fillable reports the same
     * point count. The first positive count becomes the reference, and any later mismatch disables
     * the tool. A Fillable reporting 0 before any positive count also disables it, since -1
     * differs from 0. Non-Fillable items are skipped, and a single selection is always enabled.
     */
    private void updateEnabledState() {
        
        int count = -1;

        Object [] objects = selectionModel.getSelection();

        if (objects.length >= 2) {
            
            boolean enabled = true;
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] instanceof Fillable) {
                    Fillable fillable = (Fillable) objects[i];
                    Paint paint = fillable.getFill();
                    int p = SetFillAction.getPointCount(paint);
                    if (count == -1 && p > 0) {
                        count = p;
                    } else if (count != p) {
                        enabled = false;
                    }
                }
            }
            
            setEnabled(enabled);
            
        } else {
            setEnabled(true);
        }
    }

    private BasicStroke thinStroke = new BasicStroke(1.0f);
    
	/**
	 * Draws only in the pass where no member is given, and always returns false. The enabled state
	 * is recomputed on every paint.
	 */
	public boolean paint(
			Graphics2D g, 
			VisualComponent visualMember, 
			AffineTransform worldToScreen, 
			AffineTransform localToWorld) {

        updateEnabledState();

		if (!isActive()) {
			return false;
		}
		
		if (visualMember != null) {
			return false;
		} 
		
		if (!(selectionModel.getLeadingSelection() instanceof VisualComponent)) {
			return false;
		}
		
		visualMember = (VisualComponent) selectionModel.getLeadingSelection();
		
		if (visualMember instanceof VisualGroup) {
		    if (((VisualGroup) visualMember).isButton()) {
		    	
		    	VisualShape vs = findFirstShape((VisualGroup) visualMember);
            	if (vs != null) {
            		visualMember = vs;
            	}
		    }
		}
		
		if (visualMember == null) {
			return false;
		}
		
		defineShapes(visualMember);

		// def. xform
		g.setTransform(worldToScreen);
		
		for (int i = 0; i < shapes.length; i++) {
			
			if (shapes[i] != null) {
				
			    Color fillColor; 
			    
				// The selected state takes precedence over the indicated state.
				if (i == selectedShape) {
				    if (selectedColors[i] == null) {
				        selectedColors[i] = createSelectedColor(colors[i]);
                    }
                    fillColor = selectedColors[i];
				} else if (i == indicatedShape) {
				    if (indicatedColors[i] == null) {
				        indicatedColors[i] = createIndicatedColor(colors[i]);
                    }
                    fillColor = indicatedColors[i];
                } else {
                    fillColor = colors[i];
				}
				
				g.setColor(fillColor);
				g.fill(shapes[i]);
				g.setStroke(thinStroke);
				// The outline contrasts with the fill through getFrameColor.
				g.setColor(getFrameColor(fillColor));
				g.draw(shapes[i]);
			}
		}
		
		// Sets the graphics transform to localToWorld after drawing.
		g.setTransform(localToWorld);
		
		return false;
	}

    /**
     * Drops alpha and keeps RGB; for example, (255,0,0,64) becomes (255,0,0,255).
     */
    public static Color createOpaqueColor(Color orig) {
        return new Color(orig.getRed(), orig.getGreen(), orig.getBlue());
    }
    
    /**
     * Static cache shared by all instances, keyed by fill Color, whose equality compares RGBA; it
     * gains one entry per distinct fill.
     */
    private static Hashtable frameColors = new Hashtable();
    private Color getFrameColor(Color fillColor) {
        
        Color frameColor = (Color) frameColors.get(fillColor);
        if (frameColor == null) {
            float [] hsb = Color.RGBtoHSB(fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue(), new float [3]);
            
            // Brightness is max(R,G,B)/255. Dark gray (77,77,77) gives about 0.30 and a white
            // frame, while pure blue gives 1.0 and a black frame; the frame keeps the fill's
            // alpha.
            if (hsb[2] < .7) {
                frameColor = Color.white;
            } else {
                frameColor = Color.black;
            }
            
            frameColor = new Color(frameColor.getRed(), frameColor.getGreen(), frameColor.getBlue(), fillColor.getAlpha());
            
            frameColors.put(fillColor, frameColor);
        }
        return frameColor;
    }

    /**
     * Shared scratch buffer guarded by synchronizing on it. RGBtoHSB fills and returns this same
     * array, so the lock object does not change.
     */
    private static float [] hsb = new float[3];

    /**
     * Moves brightness 0.2 toward the middle: 0.9 becomes 0.7 and 0.3 becomes 0.5; hue and
     * saturation are kept.
     */
    public static Color createIndicatedColor(Color orig) {
        
        synchronized (hsb) {
            hsb = Color.RGBtoHSB(orig.getRed(), orig.getGreen(), orig.getBlue(), hsb);

            if (hsb[2] < .5) {
                return Color.getHSBColor(hsb[0], hsb[1], hsb[2] + .2f);
            } else {
                return Color.getHSBColor(hsb[0], hsb[1], hsb[2] - .2f);
            }
        }
    }

    /**
     * Same rule with a 0.4 step: 0.9 becomes 0.5 and 0.1 becomes 0.5, a stronger contrast than the
     * indicated state.
     */
    public static Color createSelectedColor(Color orig) {

        synchronized (hsb) {
            hsb = Color.RGBtoHSB(orig.getRed(), orig.getGreen(), orig.getBlue(), hsb);
            
            if (hsb[2] < .5) {
                return Color.getHSBColor(hsb[0], hsb[1], hsb[2] + .4f);
            } else {
                return Color.getHSBColor(hsb[0], hsb[1], hsb[2] - .4f);
            }
        }
    }

    protected VisualCanvasPanel vcp;
    
	/**
	 * Finds the component under the drop position. A fillable target, unless it is a group that
	 * cannot be ungrouped, gets a texture fill rendered from the dropped members. Dropped shapes,
	 * non-GIF animations, text boxes and scroll panes produce no fill and return false. Other
	 * targets that are members, except netcasts, are replaced by the first dropped member.
	 */
	public boolean drop(
			Object[] object,
			VisualMember[] visualMember,
			Point2D position) throws LockedException {
		
		if (position == null) {
			return false;
		}
		
		Point2D abstractPosition = vcp.transformToAbstract(position);
		
		VisualComponent target = vcp.getComponentAtPoint(abstractPosition, false, false);
		
		if (visualMember == null || visualMember.length == 0) {
			return false;
		}
		if (target == null) {
			return false;
		}
		// Requires vcp to be a DroppableVisualCanvasPanel; the cast fails otherwise.
		if (!((DroppableVisualCanvasPanel) vcp).isDropFillable(target, null, null)) {
			return false;
		}
		
		DocumentEditor docEditor = vcp.getDocumentEditor();
		Action action = null;

		if (target instanceof VisualGroup) {
            if (((VisualGroup) target).isButton()) {
            	
            	VisualShape vs = findFirstShape((VisualGroup) target);
            	if (vs != null) {
            		target = vs;
            	}
            }	
		}
		
		if (target instanceof Fillable
		&& !(target instanceof VisualGroup && !((VisualGroup)target).isUngroupable())) { 
			
			if (!(
					(visualMember[0] instanceof VisualShape) || 
						((visualMember[0] instanceof VisualAnimationMember) 
								&& !(visualMember[0] instanceof VisualGIFAnimationMember)
						) ||
						(visualMember[0] instanceof VisualTextBox) ||
						(visualMember[0] instanceof VisualScrollPane) 
				)) { 
					
                Paint oldPaint = null;
            
                Rectangle2D rectangle = null;
                if (target instanceof HasBounds) {
                    rectangle = target.getBounds();
                }

				if (target instanceof Fillable) {
					oldPaint = ((Fillable) target).getFill();
				}

				// The dropped members are rendered to an image, which is turned into a texture
				// paint based on the old fill and the target bounds.
				BufferedImage image = MiscAWT.paint(visualMember, null, false, false, false);
				Paint newfill = SetFillAction.getTexturePaint(image, oldPaint, rectangle, true);
				action = new SetFillAction(docEditor, new Object[] {target}, newfill, null);
			}
		} else if (target instanceof VisualMember 
				&& visualMember[0] instanceof VisualMember
				&& !(target instanceof VisualNetcast)
				) {
			VisualMember m0 = visualMember[0];

			VisualMember m1 = (VisualMember) target;
			// Interesting attributes are copied between the target and the dropped member, and the
			// target is cached, before the replacement action is built.
			VisualMember.assignInterestingAttributes(m1, m0, false);		
			
			m1.cache();
			
			action = new ReplaceMemberAction(docEditor, m1, m0);
		}

		if (action != null) {
			try {
				docEditor.getActionManager().perform(action);
				return true;
			} catch (Exception e) {}
		}
		return false;
	}
	
	/**
	 * Depth-first search in child order: it descends into a nested group before later siblings and
	 * returns null if there is no shape. For example, children [group[text, shape A], shape B]
	 * give A. Every child must be a VisualMember for the cast to work.
	 */
	private VisualShape findFirstShape(VisualGroup g) {
		
		for (int i = 0; i < g.getChildCount(); i++) {
			
			VisualMember vm = (VisualMember) g.getChildAt(i);
			
			if (vm instanceof VisualShape) {
				return (VisualShape) vm;
			}
			
			// search nested groups depth-first
			if (vm instanceof VisualGroup) {
				VisualShape vs = findFirstShape((VisualGroup) vm);
				if (vs != null) {
					return vs;
				}
			}
		}
		
		return null;
	}
}
