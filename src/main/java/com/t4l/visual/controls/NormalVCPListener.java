package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.job.JobManager;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;

/**
 * A 'normal' event listener for the VCP.  This listener handles all built in Mouse and Key events,
 * dispatching them to the appropriate controls.  In addition, this listener handles all selection
 * and dragging, as well as display and location of guidelines.
 *
 */
public class NormalVCPListener 
implements MouseInputListener, KeyListener{

    /** The document editor key under which this VCPListener may be found. */
    public static final String NORMAL_VCP_LISTENER_KEY = "normal vcp listener key";

    /** The cursor used to indicate that an object may be moved. */
    public static final Cursor moveCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);


    /** The line stroke that should be used while dragging images on the canvas. */
    static final Stroke thinFullStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, 
            BasicStroke.JOIN_MITER, 1);
    /** The line stroke that should be used while dragging images on the canvas. */
    static final Stroke thinDottedStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, 
            BasicStroke.JOIN_MITER, 1, new float[] { 5, 5 }, 0);    
    /** The line stroke that should be used while dragging images on the canvas. */
    static final Stroke fullStroke = new BasicStroke(2, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 1);
    /** The line stroke that should be used while dragging images on the canvas. */
    static final Stroke dottedStroke = new BasicStroke(2, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 1, new float[] { 5, 5 }, 0);    

    /**
     * If true, makes all drawing operations performed by this listener using thin lines.
     */
    public void setUsingThinLines(boolean thin){
        usingThinLines = thin;
        vcp.repaint();
    }//end method
    /**
     * If true, makes all drawing operations performed by this listener using thin lines.
     */
    public boolean isUsingThinLines(){
        return usingThinLines;
    }//end method
    /** Whether we should be drawing using thin lines */
    private boolean usingThinLines = false;

    /** The color for translucent black. */
    public static Color translucentBlack = new Color(0, 0, 0, 128);
    /** The color for translucent white. */
    public static Color translucentWhite = new Color(255, 255, 255, 128);

    /** The last time a property change occured */
    private long lastPropertyChange = 0;

    /** The VisualCanvasPanel this listener is listening to. */
    VisualCanvasPanel vcp;
    /** The VisualCanvas being viewed by the canvas panel. */
    VisualCanvas canvas;
    /** The controls being used by the canvas panel. */
    VisualComponentControls[] controls;

    /** Property change listener for when controls or the canvas change. */
    PropertyChangeListener propertyChangeListener = new PropertyChangeListener(){
        // Only two property names are acted on here: a change to the controls array refreshes the
        // cached array, and a change of canvas refreshes the cached canvas. All other names are
        // ignored, so code reading controls or canvas always sees the panel's current values.
        public void propertyChange(PropertyChangeEvent e){
            String s = e.getPropertyName();
            if (s.equals("VisualCanvasPanel visual component controls")){
                controls = vcp.getVisualComponentControls();
            } else if (s.equals("VisualCanvas Property")){
                canvas = vcp.getCanvas();
            }
        }//end method
    };//end inner-class

    /** Whether we're indicating components. */
    private boolean isIndicating = true;
    /**
     * Returns whether we are indicating components. Components will be 'lightly' selected
     * while moving mouse.
     */
    public boolean isIndicating(){
        return isIndicating;
    }//end method
    /**
     * Sets whether we are indicating components. Components will be 'lightly' selected
     * while moving mouse.
     */
    public void setIndicating(boolean indicating){
        isIndicating = indicating;
    }//end method


    /** Counter that keeps track of how many times we have suspended the background job manager
     *  in response to a key-press. */
    int suspendedBackgroundJobsForKey = 0;

    /**
     * Constructs a new VCPListener
     */
    public NormalVCPListener(VisualCanvasPanel vcp)
    {
        // The panel, canvas and controls are cached before any listener can fire. The property
        // listener added next keeps the cached canvas and controls current afterwards.
        this.vcp = vcp;
        vcp.addPropertyChangeListener(propertyChangeListener);
        canvas = vcp.getCanvas();
        controls = vcp.getVisualComponentControls();
        vcp.getContentPanel().addFocusListener(new FocusListener(){
            public void focusGained(FocusEvent e){
            }//end method
            // Each focus loss undoes at most one key-press suspension. A key pressed while focus
            // leaves never delivers its release here, so without this the background jobs would
            // stay off.
            public void focusLost(FocusEvent e){
                //resume background jobs suspended by a key press
                if (suspendedBackgroundJobsForKey > 0){
                    suspendedBackgroundJobsForKey--;
                    JobManager.background.setActive(true, true);
                }//end if
            }//end method
        });
        vcp.addPropertyChangeListener(new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent e){
                // Records the time of every property change on the panel, whatever its name.
                // Nothing in this class reads the value back.
                lastPropertyChange = System.currentTimeMillis();
            }//end method
        });
        // Registers this listener in the editor under NORMAL_VCP_LISTENER_KEY, so other code can
        // look it up by that key.
        vcp.getDocumentEditor().set(NORMAL_VCP_LISTENER_KEY, this);
        vcp.getSelectionModel().addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent e){
                // Every selection change repaints the whole panel, because selection outlines are
                // drawn by this listener in paint.
                NormalVCPListener.this.vcp.repaint();
            }
        });
    }//end constructor


    /**
     * Resumes suspended background jobs and sends the event to the controls.
     */
    public boolean innerKeyReleased(KeyEvent e){
        // Background jobs resume only when no text box is being edited, the manager is inactive,
        // and a suspension by a key press is pending. Each release undoes at most one suspension,
        // which keeps the counter matched with innerKeyPressed.
        if (!vcp.isTextBoxInEditingMode() && !JobManager.background.isActive() && suspendedBackgroundJobsForKey > 0){
            JobManager.background.setActive(true, true);
            suspendedBackgroundJobsForKey--;
        }//end if
        boolean handled = false;
        handled = processWithControllers(e, null) != null;
        return handled;
    }//end method

    /** Used by the KeyTyped event to send the event to the controls. */
    public boolean innerKeyTyped(KeyEvent e){
        boolean handled = false;
        handled = processWithControllers(e, null) != null;
        return handled;
    }//end method

    /**
     * Internal method for processing the given event with the canvas panel's controls. Returns
     * the control which handled the event.
     */
    private VisualComponentControls processWithControllers(AWTEvent e, Point2D p){
        // With no canvas there is nothing to route to, so the event counts as unhandled.
        if (canvas == null){
            return null;
        }//end if
        AffineTransform screenTransform = vcp.getScreenTransform();
        AffineTransform rendererTransform = vcp.getRendererTransform();
        boolean handled = false;
        VisualComponentControls winner = null;
        try{
        //try the controls on the canvas panel first
        for (int i = controls.length - 1; i >= 0; i--){
            handled = controls[i].processEvent(e, null, p, screenTransform, rendererTransform);
            if (handled){
                return controls[i];
            }//end if
        }//end for
        //try the controls on all of the children
        for (int i = canvas.getRealChildCount() - 1; i >= 0; i--){
            VisualMember m = (VisualMember) canvas.getChildAt(i);
            winner = processWithControllers(m, e, p);
            if (winner != null){
                return winner;
            }//end if
        }//end for
        }finally{
            //tell the other controls that a child's control consumed the event
            if (winner != null){
                // This runs in finally, so it also runs when a child's control returns early from
                // the try block. Only a win by a child's control sets winner, and then every other
                // control is told the event was consumed. A win by the panel's own controls leaves
                // winner null, so no other control is told.
                for (int i = controls.length - 1; i >= 0; i--){
                    if (controls[i] != winner){
                        controls[i].eventWasConsumed(e);
                    }//end if
                }//end for
            }//end if
        }//end finally
        return null;
    }//end method

    /**
     * Internal method for processing the given event with the canvas panel's controls. Returns
     * the control which handled the event.
     */
    private VisualComponentControls processWithControllers(VisualMember m, AWTEvent e, Point2D p){
        AffineTransform screenTransform = vcp.getScreenTransform();
        AffineTransform rendererTransform = vcp.getRendererTransform();
        boolean handled = false;
        VisualComponentControls winner = null;
        try{
        //try the controls on the member first
        for (int i = controls.length - 1; i >= 0; i--){
            // Every control is offered the event for this member before any of the member's
            // children.
            handled = controls[i].processEvent(e, m, p, screenTransform, rendererTransform);
            if (handled){
                return controls[i];
            }//end if
        }//end for
        //a VisualGroup that isn't a button (and isn't a VisualNetcast) doesn't pass the
        //event on to its children
        if (m instanceof VisualGroup && !((VisualGroup) m).isButton() && !(m instanceof VisualNetcast)){
            return null;
        }//end if
        // Children are searched from the highest index down, the same topmost-first order the
        // canvas uses.
        for (int i = m.getRealChildCount() - 1; i >= 0; i--){
            VisualMember m2 = (VisualMember) m.getChildAt(i);
            winner = processWithControllers(m2, e, p);
            if (winner != null){
                return winner;
            }//end if
        }//end for
        }finally{
            //tell the other controls that a child's control consumed the event
            if (winner != null){
                for (int i = controls.length - 1; i >= 0; i--){
                    if (controls[i] != winner){
                        controls[i].eventWasConsumed(e);
                    }//end if
                }//end for
            }//end if
        }//end finally
        return null;
    }//end method


    /**
     * Overloaded to send the event to the nudge or delete event controller
     */
    public boolean innerKeyPressed(KeyEvent e){
        // Each key press that finds the background manager active pauses it once and counts that
        // pause. The matching resume comes from innerKeyReleased or from focusLost.
        if (JobManager.background.isActive()){
            suspendedBackgroundJobsForKey++;
            JobManager.background.setActive(false, true);
        }//end if

        boolean handled = false;
        // The controls get the first chance at the key. If one of them handles it, the nudge and
        // delete handling below is skipped, and the other controls are not told the event was
        // consumed.
        handled = processWithControllers(e, null) != null;
        if (handled){
            return true;
        }//end if

        //then let the canvas panel nudge or delete
        try{
        if (e.getKeyCode() == KeyEvent.VK_UP){
            vcp.nudge(SwingConstants.NORTH);
            handled = true;
        }else if (e.getKeyCode() == KeyEvent.VK_DOWN){
            vcp.nudge(SwingConstants.SOUTH);
            handled = true;
        }else if (e.getKeyCode() == KeyEvent.VK_LEFT){
            vcp.nudge(SwingConstants.WEST);
            handled = true;
        }else if (e.getKeyCode() == KeyEvent.VK_RIGHT){
            vcp.nudge(SwingConstants.EAST);
            handled = true;
        }else if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE){
            ApplicationFrame appFrame = vcp.getApplicationFrame();
            if (appFrame != null){
                appFrame.delete(true);
            }else{
                DocumentEditor docEditor = vcp.getDocumentEditor();
                Object[] obj = docEditor.getSelectionModel().getSelection();
                try{
                // isolateSelectableTreeNodes narrows the raw selection before removal. A
                // LockedException from a locked document is swallowed, and the key still counts as
                // handled.
                RemoveAction remove = new RemoveAction(docEditor, SelectableTreeNode.isolateSelectableTreeNodes(obj));
                docEditor.getActionManager().perform(remove);
                }catch(LockedException ex){}
            }//end if
            handled = true;
        }//end if

        }catch(IllegalArgumentException ex){
            // IllegalArgumentException from nudge or delete is only reported, through printOnce,
            // so the same failure does not print on every key press.
            if (ErrorManager.printOnce(ex)){
                System.err.println("The above exception was ignored when the user pressed a key.");
            }//end if
        }//end catch

    //tell all the controllers that this event was consumed
    for (int i = controls.length - 1; i >= 0; i--){
        controls[i].eventWasConsumed(e);
    }//end for

    return handled;
    }//end overloaded method

    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
     */
    public void keyPressed(KeyEvent e) {
        innerKeyPressed(e);

    }

    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
     */
    public void keyReleased(KeyEvent e) {
      innerKeyReleased(e);

    }

    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
     */
    public void keyTyped(KeyEvent e) {
       innerKeyTyped(e);

    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    public void mouseClicked(MouseEvent e) {
        innerMouseClicked(e);

    }

    /** overloaded so that subclass can intercept events */
    protected boolean innerMouseClicked(MouseEvent e){
        // Default does nothing and reports unhandled; subclasses override it to intercept clicks.
        return false;
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
     */
    public void mouseEntered(MouseEvent e) {
        innerMouseEntered(e);

    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
     */
    public void mouseExited(MouseEvent e) {
        innerMouseExited(e);
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    public void mousePressed(MouseEvent e) {
        innerMousePressed(e);

    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    public void mouseReleased(MouseEvent e) {
        innerMouseReleased(e);

    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
     */
    public void mouseDragged(MouseEvent e) {
        innerMouseDragged(e);

    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
     */
    public void mouseMoved(MouseEvent e) {
        innerMouseMoved(e);

    }

    /** Signals that the mouse has entered */
    public boolean innerMouseEntered(MouseEvent e){
        //only fire the inner mouse moved event if we are not dragging a selection
        if (!draggingSelection){
            // While a selection is being dragged, entering the panel must not re-indicate
            // components or change the cursor.
            return innerMouseMoved(e);
        }//end if
        return false;
    }//end method

    /** Signals that the mouse has moved */
    public boolean innerMouseMoved(MouseEvent e){
        // An event already consumed elsewhere leaves the cursor and indication untouched.
        if (e.isConsumed()){
            return false;
        }//end if
        boolean handled = false;
        Point2D p = vcp.transformToAbstract(e.getPoint());
        Cursor cursor = null;
        // A control that takes the move chooses the cursor. If its cursor is null, the default
        // cursor rules below apply.
        VisualComponentControls vcc = processWithControllers(e, p);
        handled = vcc != null;
        if (handled){
            cursor = vcc.getCursor(e, p);
        }//end if
        VisualComponent vc = vcp.getComponentAtPoint(p, false, false);
        if (cursor == null){
            Cursor c = (Cursor) vcp.cursorTable.get(new Integer(VisualCanvasPanel.NO_MODE));
            // The move cursor is shown only over a selected, unlocked member. The canvas itself
            // never gets it.
            if (vc != null && !(vc instanceof VisualCanvas) && !vc.isLocked() && vc.isSelected()){
                c = moveCursor;
            }//end if
            vcp.setContentCursor(c);
        }else{
            vcp.setContentCursor(cursor);
        }//end if
        // Hover indication is updated only when no control took the event.
        if (!handled && vc instanceof VisualMember) {
            indicateComponent((VisualMember) vc);
        }//end if
        return handled;
    }//end method

    /** Whether we are currently dragging our selection */
    private boolean draggingSelection = false;
    /** Returns true if this VCP is dragging a selection */
    public boolean isDraggingSelection(){
        return draggingSelection;
    }//end method

    /** The image being dragged */
    private BufferedImage draggedImage;
    /** The unzoomed location of the dragged rectangle */
    private Rectangle2D draggedRectangle;
    /** The original location of the unzoomed dragged rectangle */
    private Rectangle2D originalDraggedRectangle;

    /** A runnable which cleans up the dragged image. */
    Runnable cleanUpDragImage = new Runnable(){
        public void run(){
            // Ends the drag state and returns the pooled image through checkinImage. It runs
            // either directly or as a hook after the translate action runs.
            draggingSelection = false;
            draggedRectangle = null;
            ImageUtilities.checkinImage(draggedImage);
            draggedImage = null;
        }//end method
    };

    /**
     * Whether we are making a selection.
     */
    boolean makingSelection = false;

    /**
     * The selection rectangle
     */
    Rectangle2D selectionRect = new Rectangle2D.Float();

    /**
     * Whether we're using windows
     */
    public static boolean usingWindows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;

    /**
     * Reused path for drawing selection and indication outlines.
     */
    private GeneralPath gp = new GeneralPath();


    /**
     * Uses <code>VisualMember#getOutline</code> to draw the current selection and indication
     * onto the canvas.
     */
    public void drawSelectionAndIndication(Graphics2D g,
            VisualCanvasPanel vcp,
            AffineTransform screenTransform,
            AffineTransform abstractTransform){
        VisualCanvas vc = vcp.getCanvas();
        for (int i = 0; i < vc.getRealChildCount(); i++){
            VisualMember c = (VisualMember) vc.getChildAt(i);
            // Outlines are hidden for the whole drag. Only top-level children of the canvas are
            // outlined, and only when they are visible and the panel allows an outline.
            boolean drawOutline = !draggingSelection && (c.isSelected() || c.isIndicated()) && c.isVisible() && vcp.isDrawingOutline(c);
            if (drawOutline){
            try{
                if (c.isSelected()){
                        g.setTransform(screenTransform);
                        g.setColor(Color.white);
                        // getOutline fills the shared path gp, which is reused for every child.
                        // That is why the path is transformed in place just before it is drawn.
                        c.getOutline(false, gp);
                        if (usingThinLines){
                            // The outline is mapped through the inverse of the screen transform,
                            // then the abstract transform, so the path ends up where the graphics'
                            // current screen transform draws it in abstract space. A screen
                            // transform that cannot be inverted skips this child and prints the
                            // trace.
                            AffineTransform transform = screenTransform.createInverse();
                            transform.concatenate(abstractTransform);
                            gp.transform(transform);
                            Stroke oldStroke = g.getStroke();
                            // Thin lines turn antialiasing off so the one-pixel strokes stay
                            // sharp. Antialiasing is then set back on, not restored to its earlier
                            // value.
                            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                            g.setStroke(thinFullStroke);
                            // The solid white stroke is drawn first and the dotted black stroke on
                            // top. Where the dashes have gaps the white shows through, so the
                            // outline can be seen on light and dark content alike.
                            g.draw(gp);
                            g.setColor(Color.black);
                            g.setStroke(thinDottedStroke);
                            g.draw(gp);
                            g.setStroke(oldStroke);
                            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                        }else{
                            AffineTransform transform = screenTransform.createInverse();
                            transform.concatenate(abstractTransform);
                            gp.transform(transform);
                            Stroke oldStroke = g.getStroke();
                            g.setStroke(fullStroke);
                            g.draw(gp);
                            g.setColor(Color.black);
                            g.setStroke(dottedStroke);
                            g.draw(gp);
                            g.setStroke(oldStroke);
                        }//end if
                }else if (c.isIndicated()){
                    g.setTransform(screenTransform);
                    // An indicated member that is not selected gets the same two-pass outline,
                    // drawn in half-alpha white and black so it looks lighter than a selection.
                    g.setColor(translucentWhite);
                    c.getOutline(false, gp);
                    if (usingThinLines){
                        AffineTransform transform = screenTransform.createInverse();
                        transform.concatenate(abstractTransform);
                        gp.transform(transform);

                        Stroke oldStroke = g.getStroke();
                        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                        g.setStroke(thinFullStroke);
                        g.draw(gp);
                        g.setColor(translucentBlack);
                        g.setStroke(thinDottedStroke);
                        g.draw(gp);
                        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING , RenderingHints.VALUE_ANTIALIAS_ON);
                        g.setStroke(oldStroke);
                    }else{
                        AffineTransform transform = screenTransform.createInverse();
                        transform.concatenate(abstractTransform);
                        gp.transform(transform);
                        Stroke oldStroke = g.getStroke();
                        g.setStroke(fullStroke);
                        g.draw(gp);
                        g.setColor(translucentBlack);
                        g.setStroke(dottedStroke);
                        g.draw(gp);
                        g.setStroke(oldStroke);
                    }//end if
                }//end if
            }catch(NoninvertibleTransformException e){
                e.printStackTrace();
            }//end catch
            }//end if
        }//end for
    }//end method


    /** Used to calculate selection rectangle */
    Point2D selectionScreenStart = new Point2D.Float();
    /** Used to calculate selection rectangle */
    Point2D selectionScreenEnd = new Point2D.Float();
    /** Used to calculate selection rectangle */
    Rectangle selectionScreenRect = new Rectangle();

    /** The objects being dragged, including their linked objects. */
    private Vector translatedObjects = new Vector();

    /**
     * Drawing of objects in a canvas is handled by this function.  It's called
     * either with a null component in order to signal the drawing of the controls,
     * selection, dragged image and guides, or with a component to draw.
     *
     * @param g the graphics context.
     * @param c the visual component to draw.
     * @param vcp the parent canvas.
     * @param screenTransform the Graphics2D transform associated with the screen
     * component being drawn into
     * @param abstractTransform the Graphics2D transform associated with the unzoomed
     * canvas
     *
     * @returns always true.
     */
    public boolean paint(Graphics2D g,
            VisualComponent c,
            VisualCanvasPanel vcp,
            AffineTransform screenTransform,
            AffineTransform abstractTransform){

        // vtc is used below without a null check, so paint needs the transform controls to be
        // registered under "visualTransformControls" in the editor.
        VisualTransformControls vtc = (VisualTransformControls) vcp.getDocumentEditor().get("visualTransformControls", null);


        //first call all of the controls ' paint methods
        if (c == null) {
           // A null component means the overlay pass. Controls and outlines are painted unless a
           // drag is running; while the transform controls are active in image mode, they are
           // painted during the drag too.
           if (!draggingSelection || (vtc.isImageMode() && vtc.isActive())){
               for (int i = 0; i < controls.length; i++){
                   controls[i].paint(g, null, screenTransform, abstractTransform);
               }//end for
               drawSelectionAndIndication(g, vcp, screenTransform, abstractTransform);
           }//end if

           //draw selection rectangle
           if (makingSelection){
               g.setTransform(screenTransform);

               selectionScreenStart.setLocation(this.selectionRect.getX(), this.selectionRect.getY());
               selectionScreenEnd.setLocation(this.selectionRect.getX() + this.selectionRect.getWidth(), this.selectionRect.getY() + this.selectionRect.getHeight());
               // transformToScreen returns new points that replace these fields. The rectangle is
               // then built from the two corners, so it stays correct whichever way the drag went.
               selectionScreenStart = vcp.transformToScreen(selectionScreenStart);
               selectionScreenEnd = vcp.transformToScreen(selectionScreenEnd);
               selectionScreenRect.setFrameFromDiagonal(selectionScreenStart, selectionScreenEnd);


               g.setColor(vcp.selectionShadow);
               g.fill(selectionScreenRect);
               // The highlight frame is drawn one pixel up and left of the fill.
               selectionScreenRect.x--;
               selectionScreenRect.y--;
               g.setColor(vcp.selectionHighlight);
               g.draw(selectionScreenRect);
           }//end if
           g.setTransform(abstractTransform);

           //draw image being dragged
           if (draggedImage != null && 
                   draggedRectangle != null && 
                   draggedRectangle.getWidth() > 0 && 
                   draggedRectangle.getHeight() > 0 &&
                   (!vtc.isImageMode() || !vtc.isActive())){
               Composite oldComposite = g.getComposite();
               //clip the drawing if we're clipping the canvas
               if (vcp.isClippingCanvas()){
                   g.clip(vcp.getCanvas().getBounds());
               }//end if
               // The dragged image is blended at the panel's dragAlpha, and the earlier composite
               // is restored afterwards.
               g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, vcp.dragAlpha));
               VisualComponent.drawImage(g, draggedImage, draggedRectangle, null);
               g.setComposite(oldComposite);
           }//end if

           vcp.paintGuides(g, screenTransform, abstractTransform);
           return true;
        }//end if

        if (!draggingSelection || (vtc.isImageMode() && vtc.isActive())){
            for (int i = 0; i < controls.length; i++){
                if (controls[i].paint(g, c, screenTransform, abstractTransform)){
                    return true;
                }//end if
            }//end for
        }else if ((!c.isLocked() &&
                !(c instanceof VisualCanvas)) &&
                (c.isSelected() || translatedObjects.contains(c))){
            return true;
        }//end if

            boolean paintChildrenNow = false;
            // Containers, and members with a non-empty image filter, paint their own children. The
            // recursion at the end of this method is then skipped, so those children are not
            // painted twice.
            if (c instanceof VisualCanvas || c instanceof VisualScrollPane || c instanceof VisualGroup || c instanceof VisualTable) {
                paintChildrenNow = true;
            }//end if

            //a member with an image filter paints its children itself
            if (c instanceof VisualMember && !paintChildrenNow){
                VisualMember m = (VisualMember) c;
                Object[] imageFilter = m.getImageFilter();
                if (imageFilter != null && imageFilter.length > 0){
                    paintChildrenNow = true;
                }//end if
            }//end if

            if (c instanceof VisualCanvas){
                ((VisualCanvas) c).paint(g, false, false);
                g.setTransform(abstractTransform);
                if (!vcp.isDrawingBorderOnTop()){
                    vcp.paintCanvasBorder(g, (VisualCanvas) c, screenTransform, abstractTransform);
                }//end if
            }else{
                Shape lastClip = null;
                //clip the drawing if we're clipping the canvas
                if (vcp.isClippingCanvas()){
                    lastClip = g.getClip();
                    g.clip(vcp.getCanvas().getBounds());
                }//end if

                AffineTransform oldTransform = g.getTransform();
                if (c instanceof VisualMember){
                    AffineTransform newTransform = new AffineTransform();
                    VisualMember m = (VisualMember) c;
                    // A member's transform holds only its own place. Its parents' transforms are
                    // stacked outward from it and then put under the graphics' current transform,
                    // so the member draws at its place on the canvas.
                    while (m.getParent() instanceof VisualMember){
                        m = (VisualMember) m.getParent();
                        newTransform.preConcatenate(m.getTransform());
                    }//end while
                    newTransform.preConcatenate(oldTransform);
                    g.setTransform(newTransform);
                }//end if
                // uncache is called before every paint of a member through this path.
                c.uncache();
                c.paint(g, false, paintChildrenNow);
                g.setTransform(oldTransform);
                if (vcp.isClippingCanvas()){
                    g.setClip(lastClip);
                }//end if
            }//end if


            // Otherwise each child is painted through this method, so the control hooks and drag
            // skipping apply at every depth.
            if (!paintChildrenNow){
                for (int i = 0; i < c.getRealChildCount(); i++){
                    VisualMember m = (VisualMember) c.getChildAt(i);
                    paint(g, m, vcp, screenTransform, abstractTransform);
                }//end for
            }//end if
            g.setTransform(abstractTransform);

        return true;
    }//end method


    /**
     * If true, component selection will be enfored when clicking.
     */
    public final void setComponentsSelectable(boolean selectable){
        componentsSelectable = selectable;
    }//end method
    /**
     * If true, component selection will be enfored when clicking.
     */
    public final boolean isComponentsSelectable(){
        return this.componentsSelectable;
    }//end method




    /** Whether alt-click cloning is enabled */
    private boolean altClickClones = true;
    /** Whether clicking on components will select them */
    private boolean componentsSelectable = true;
    /** If true, selection will be cloned as you drag. */
    public final void setAltClickClones(boolean clones){
        altClickClones = clones;
    }//end method
    /** If true, selection will be cloned as you drag. */
    public final boolean isAltClickCloning(){
        return altClickClones;
    }//end method


    /**
     * Looks at the object array and decides what sort of object should be translated.
     */
    private VisualMember[] filterForTranslation(Object[] obj){
        //drop members whose image selection is also selected
        boolean cloned = false;
        // When an ImageSelection and its parent member are both selected, the parent is dropped,
        // so that only the image part moves. The caller's array is copied once, before the first
        // change, so it is never modified.
        for (int i = 0; i < obj.length; i++){
            if (obj[i] instanceof ImageSelection){
                VisualMember p = (VisualMember) ((ImageSelection) obj[i]).getParent();
                for (int j = 0; j < obj.length; j++){
                    if (obj[j] == p){
                        if (!cloned){
                            cloned = true;
                            Object[] t = new Object[obj.length];
                            System.arraycopy(obj, 0, t, 0, obj.length);
                            obj = t;
                        }//end if
                        obj[j] = null;
                    }//end if
                }//end for
            }//end if
        }//end for

        //keep only VisualMembers that aren't the VisualCanvas
        Vector translatable = new Vector();
        for (int i = 0; i < obj.length; i++){
            // Nulls left by the step above, non-members and the canvas all fall out here.
            if (obj[i] instanceof VisualMember && !(obj[i] instanceof VisualCanvas)){
                translatable.add(obj[i]);
                continue;
            }//end if
        }//end for
        return (VisualMember[]) translatable.toArray(new VisualMember[translatable.size()]);

    }//end method

    /** Looks at an object array and keeps only the unlocked VisualMembers */
    private VisualMember[] filterLocked(Object[] obj){
        Vector unlocked = new Vector();
        for (int i = 0; i < obj.length; i++){
            if (obj[i] instanceof VisualMember){
                if (!((VisualMember) obj[i]).isLocked()){
                    unlocked.add(obj[i]);
                }//end if
            }//end if
        }//end for
        return (VisualMember[]) unlocked.toArray(new VisualMember[unlocked.size()]);
    }//end method

    /**
     * If true, you may drop objects off the canvas. Default returns false.
     */
    public boolean isDraggingOffscreenEnabled(){
        return false;
    }//end method

    /** The most recent key used for translating an object. */
    private Object lastTranslateEventKey = null;
    /** The most recent offset being translated. */
    private double totalDX = 0, totalDY = 0;

    /**
     * The actual act of translating the objects. Returns true if the canvas panel handled
     * the translation itself or there was nothing to translate.
     *
     * <p>If cleanUp is true, it signals that a mouseReleased event has occured.
     */
    protected boolean translate(double dx, double dy, boolean cleanup){
        // The panel may handle the translation itself. When it does, the drag image is cleaned up
        // and no TranslateAction is built here.
        boolean handled = vcp.translate(dx, dy, translateEventKey);
        if (handled){
            cleanUpDragImage.run();
            return true;
        }//end if

        //drag around an image we drew ourselves, for speed
        if (draggedImage != null){
            DocumentEditor docEditor = vcp.getDocumentEditor();
            Object[] selectedObjects = docEditor.getSelectionModel().getSelection();
            Object[] activeObjects = filterLocked(selectedObjects);
            VisualMember[] translatableObjects = filterForTranslation(activeObjects);
            Object[] translatableParents = VectorSelectableNode.filterRootObjects(translatableObjects);


            // Nothing can move. The drag is still cleaned up on release, and true is returned so
            // the caller skips the rest of its release handling.
            if (translatableObjects.length <= 0){
                //translation undefined
                if (cleanup){
                    cleanUpDragImage.run();
                }//end if
                return true;
            }//end if


            try{
                //constrain rectangle if we must
                if (canvas.isConstrainingChildren()){
                    Rectangle2D r = MiscAWT.getBounds(translatableParents, false);
                    //check x-axis
                    if (r.getX() + dx < 0){
                        dx = -r.getX();
                    }else if (r.getX() + r.getWidth() + dx > canvas.getWidth()){
                        dx = (canvas.getWidth()) - r.getX() - r.getWidth();
                    }//end if
                    //check y-axis
                    if (r.getY() + dy < 0){
                        dy = -r.getY();
                    }else if (r.getY() + r.getHeight() + dy > canvas.getHeight()){
                        dy = (canvas.getHeight()) - r.getY() - r.getHeight();
                    }//end if
                }//end if

                double newDX = dx;
                double newDY = dy;




                // Calls that share a key pass only the change since the last call. If totals are
                // 10 and then 15 with the same key, the first action moves by 10 and the second by
                // 5, which keeps the members from moving twice.
                if (translateEventKey != null){
                    //are we continuing with the old translate event key?
                    if (lastTranslateEventKey != null && lastTranslateEventKey.equals(translateEventKey)){
                        //the items must be transformed incrementally as they move
                        newDX = dx - totalDX;
                        newDY = dy - totalDY;
                        totalDX = dx;
                        totalDY = dy;
                    }else{
                        totalDX = dx;
                        totalDY = dy;
                    }//end if
                    lastTranslateEventKey = translateEventKey;
                }else{
                    lastTranslateEventKey = null;
                    totalDX = 0;
                    totalDY = 0;
                }//end if

                // Linked members move with the selection.
                VisualMember[] linkedObjects = VisualMember.getLinkedObjects(translatableObjects);

                Action translateAction = new TranslateAction(docEditor, linkedObjects, newDX, newDY, translateEventKey);
                // After the move, the selection is set to the unlocked objects selected before it.
                translateAction.setSelectionAfterAction(activeObjects);
                if (cleanup){
                    translateAction.addActionHook(cleanUpDragImage);
                }//end if
                // After a clone the action is marked transparent. The transform controls are found
                // once, cached in transformControls, and their handles are recomputed for the new
                // place.
                if (clickWasClone){
                    try{
                        translateAction.setTransparent(true);
                        docEditor.getActionManager().perform(translateAction);
                        //update the transform controls' handles to the new position
                        if (transformControls == null){
                            for (int i = 0; i < controls.length; i++){
                                if (controls[i] instanceof VisualTransformControls){
                                    transformControls = (VisualTransformControls) controls[i];
                                }//end if
                            }//end for
                        }//end if
                        if (transformControls != null){
                            transformControls.calculateHandleShapes(true);
                        }//end if
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }else{
                    docEditor.getActionManager().perform(translateAction);

                }//end if
            }catch(LockedException ex){

            }//end try
        }//end if
        return false;
    }//end method

    /** If true, the current click duplicated the selection (alt-click) */
    boolean clickWasClone = true;
    /**
     * Used to remember the canvas panel's transform control.
     **/
    VisualTransformControls transformControls = null;
    /** Signals that the mouse was released. */
    public boolean innerMouseReleased(MouseEvent e){
        // The mouse is marked inactive and the click point cleared before the consumed check, so a
        // consumed release still ends the drag state.
        mouseActive = false;

        clickLoc = null;
        if (e.isConsumed()){
            return false;
        }//end if
        if (makingSelection){
            makingSelection = false;
            Rectangle r2 = MiscAWT.round(vcp.transformToScreen(selectionRect), true);
            // The repaint area is grown by a few pixels on each side so the marquee border pixels
            // are erased too.
            r2.width += 7;
            r2.height += 7;
            r2.x -= 2;
            r2.y -= 2;
            vcp.repaint(r2);
        }//end if

        //determine if a translate action manipulated an image
        VisualTransformControls vtc = (VisualTransformControls) vcp.getDocumentEditor().get("visualTransformControls", null);
        //find out if the transform -- rather than just move of selection indicator -- was applied
        boolean translated = false;
        // When the transform controls move the image, they have already applied the move during
        // the drag. Only the amount sent to them is reset here.
        if (vtc != null && vtc.isImageMode() && vtc.isActive()){
            //the image was actually manipulated
            lastDX = 0;
            lastDY = 0;
        }else if (draggedRectangle != null && originalDraggedRectangle != null){
            //a dragged object was manipulated
            float dx = (float) (draggedRectangle.getX() - originalDraggedRectangle.getX()),
            dy = (float) (draggedRectangle.getY() - originalDraggedRectangle.getY());
            // The drop offset is the dragged rectangle's distance from where it started, in
            // unzoomed units. This call commits the move with cleanup set to true.
            translated = translate(dx, dy, true);
        }//end if

        // translate returned true, so the panel handled the move itself or there was nothing to
        // move. The rest of release handling is skipped, and the controls never see this release.
        if (translated){
            return true;
        }//end if

        cleanUpDragImage.run();


        translatedObjects.clear();

        vcp.getScreenTransform();
        vcp.getRendererTransform();
        Point2D p = vcp.transformToAbstract(e.getPoint());
        boolean handled = false;
        Cursor cursor = null;
        handled = processWithControllers(e, p) != null;

        if (cursor == null){
            vcp.setContentCursor((Cursor) vcp.cursorTable.get(new Integer(VisualCanvasPanel.NO_MODE)));
        }else{
            vcp.setContentCursor(cursor);
        }//end if
        indicateComponent(e);
        return handled;
    }//end method

    /** Whether the dragging mouse is set to active */
    private boolean mouseActive = false;
    /**
     * Sets whether the mouse is active. If the mouse was active, is being deactivated and
     * an activator is given, the activator is processed as a mouse release first.
     */
    public void setMouseActive(boolean newActive, MouseEvent activator){
        // Turning the mouse off while it is active first plays the given event as a release, which
        // ends any drag in progress.
        if (mouseActive && !newActive && activator != null){
            innerMouseReleased(activator);
        }//end if
        mouseActive = newActive;
    }//end method

    /** Returns true if the mouse is set as active as per setMouseActive() */
    protected boolean isMouseActive(){
        return mouseActive;
    }//end method

    /** Signals that the mouse was dragged in the canvas panel. */
    public void innerMouseDragged(MouseEvent e)
    {
        if (e.isConsumed()){
            return;
        }//end if

        // Drags count only after a press here has turned the mouse on. This keeps out drags that
        // began outside the panel.
        if (!isMouseActive()){
            return;
        }//end if

        Point2D mouseLoc = vcp.transformToAbstract(e.getPoint());
        //see if we're making a selection
        if (makingSelection){
            //calculate old repaintable rectangle
            Rectangle r2 = MiscAWT.round(vcp.transformToScreen(selectionRect), true);
            r2.width += 7;
            r2.height += 7;
            r2.x -= 2;
            r2.y -= 2;
            vcp.getContentPanel().repaint(r2);


            // The marquee runs from the press point to the current point, whichever way it was
            // dragged.
            selectionRect.setFrameFromDiagonal(mouseLoc, clickLoc);

            VisualCanvas canvas = vcp.getCanvas();
            if (canvas == null){
                //where is the canvas?!?
                return;
            }//end if

            // One extra slot is kept for the canvas, which is added when the panel treats the
            // canvas as an object.
            Object[] temp = new Object[canvas.getRealChildCount() + 1];
            int ctr = 0;
            for (int i = 0; i < canvas.getRealChildCount(); i++){
                VisualMember m = (VisualMember) canvas.getChildAt(i);
                if (vcp.isVisualComponentSelectable(m)){
                    if (m.intersects(selectionRect)){
                        temp[ctr++] = m;
                    }//end if
                }//end if
            }//end for
            if (vcp.isTreatingCanvasAsObject() && 
                    vcp.isVisualComponentSelectable(canvas) && 
                    canvas.getOutline(false).intersects(
                            selectionRect.getX(), 
                            selectionRect.getY(), 
                            selectionRect.getWidth(), 
                            selectionRect.getHeight())){
                temp[ctr++] = canvas;
            }//end if

            Object[] newArray =  new Object[ctr];
            System.arraycopy(temp, 0, newArray, 0, ctr);
            DocumentEditor docEditor = vcp.getDocumentEditor();
            // The marquee replaces the selection on every move, so the selection shrinks again
            // when the marquee shrinks.
            docEditor.getSelectionModel().setSelection(newArray);
            Repaintable repaintable = vcp.getRepaintable();
            repaintable.repaint(newArray);

            //calculate new repaintable rectangle
            r2 = MiscAWT.round(vcp.transformToScreen(selectionRect), true);
            r2.width += 6;
            r2.height += 6;
            r2.x -= 3;
            r2.y -= 3;
            vcp.getContentPanel().repaint(r2);
            return;
        }//end if

        boolean handled = false;
        Cursor cursor = null;
        VisualComponentControls vcc = processWithControllers(e, vcp.transformToAbstract(e.getPoint()));
        handled = vcc != null;
        if (handled){
            cursor = vcc.getCursor(e, vcp.transformToAbstract(e.getPoint()));
        }//end if

        boolean needToRepaintAll = false;
        if (!handled){
            VisualTransformControls vtc = (VisualTransformControls) vcp.getDocumentEditor().get("visualTransformControls", null);
            if (vtc == null){
                return;
            }//end if
            // vtc was checked above, so makeImage below comes down to the transform controls not
            // being active in image mode.
            Object[] boundingObjects = null;
            boolean repaintObjects = false;
        if (draggedImage == null){
            //only use graphics object to create image if transform controls aren't handling
            DocumentEditor docEditor = vcp.getDocumentEditor();
            boolean makeImage = vtc == null || !vtc.isImageMode() || !vtc.isActive();
            Object[] selectedObjects = docEditor.getSelectionModel().getSelection();
            Object[] activeObjects = filterLocked(selectedObjects);
            VisualMember[] translatableObjects = filterForTranslation(activeObjects);
            // Nothing can be dragged. A 1x1 image and an empty rectangle mark the drag as started,
            // so later moves and the release do nothing harmful.
            if (translatableObjects.length == 0){
                if (makeImage){
                    draggedImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
                }//end if
                originalDraggedRectangle = new Rectangle2D.Float(0, 0, 0, 0);
                return;
            }//end if

            // Locked and filtered members drop out of the selection when the drag starts.
            vcp.getSelectionModel().setSelection(translatableObjects);

            Object[] allTranslatable = vcp.getCanvas().sortChildren(VisualMember.getLinkedObjects(translatableObjects));
            translatedObjects.clear();
            translatedObjects.addAll(Arrays.asList(allTranslatable));

            //filter root objects
            Object[] translatableParents = VectorSelectableNode.filterRootObjects(allTranslatable);
            boundingObjects = translatableParents;

            // The drag rectangle is the rounded bounds of the root objects only. Children are
            // inside their parents' bounds and would only make the union bigger.
            originalDraggedRectangle = MiscAWT.round(MiscAWT.getBounds(boundingObjects), true);
            //now create an image of any objects to drag around...
            if (makeImage){




                vcp.getContentPanel();
                Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
                // The image is clipped to a box two screen sizes wide centred on the mouse. On a
                // 1920x1080 screen, a press at (100,50) gives a 3840x2160 box at (-1820,-1030).
                Rectangle2D max = new Rectangle2D.Float(e.getX() - d.width, e.getY() - d.height, 2*d.width, 2*d.height);

                //get rectangle to use to draw image
                Rectangle2D r2 = vcp.transformToScreen(originalDraggedRectangle);
                r2 = r2.createIntersection(max);
                if (r2.isEmpty()){
                    // An empty intersection is replaced with a 1x1 area so the pooled image is
                    // never zero-sized.
                    r2.setRect(r2.getX(), r2.getY(), 1, 1);
                }//end if

                // The image is one pixel larger on each axis than the screen area, so the rounded
                // edges are not cut off.
                draggedImage = ImageUtilities.checkoutImage((int) (r2.getWidth() + 1), (int) (r2.getHeight() + 1));

                max = vcp.transformToAbstract(max);
                originalDraggedRectangle = originalDraggedRectangle.createIntersection(max);

                //paint objects to dragged image
                Graphics2D g2 = draggedImage.createGraphics();
                // Pooled images may hold old pixels, so the image is cleared to transparent before
                // drawing.
                g2.setComposite(AlphaComposite.Clear);
                g2.fillRect(0, 0, draggedImage.getWidth(), draggedImage.getHeight());

                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                        RenderingHints.VALUE_COLOR_RENDER_QUALITY);
                g2.setRenderingHint(RenderingHints.KEY_DITHERING,
                        RenderingHints.VALUE_DITHER_ENABLE);
                g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                        RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                        RenderingHints.VALUE_STROKE_PURE);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS,
                        VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);

                AffineTransform t = vcp.getRendererTransform();
                // Only the renderer's scale is copied. The translate to the rectangle's corner
                // then puts that corner at (0,0) in the image.
                g2.scale(t.getScaleX(), t.getScaleY());

                r2 = vcp.transformToAbstract(r2);

                g2.translate(-r2.getX(), -r2.getY());

                g2.setComposite(AlphaComposite.SrcOver);

                for (int i = 0; i < boundingObjects.length; i++) {
                    ((VisualComponent) boundingObjects[i]).paint(g2, false);
                }//end for

                g2.dispose();
                repaintObjects = true;
            }//end if
            needToRepaintAll = true;
        }//end if

        // The press point is the anchor. It is set here only when no press recorded one.
        if (clickLoc == null){
            clickLoc = mouseLoc;
        }//end if

        double dx = mouseLoc.getX() - clickLoc.getX();
        double dy = mouseLoc.getY() - clickLoc.getY();

        if (!isDraggingOffscreenEnabled()){
            //ensure that rectangle will not be unreachable
            Rectangle2D oldRect = (Rectangle2D) originalDraggedRectangle.clone();
            Rectangle2D newRect = new Rectangle2D.Double(oldRect.getX() + dx, oldRect.getY() + dy, oldRect.getWidth(), oldRect.getHeight());
            newRect = vcp.transformToScreen(newRect);
            oldRect = vcp.transformToScreen(oldRect);

            //check x-axis
            double leftMin = 0.2*newRect.getWidth();
            double rightMax = vcp.getContentPanel().getWidth() - leftMin;

            if (newRect.getX() + newRect.getWidth() < leftMin){
                double acceptableDX = leftMin - (oldRect.getX() + oldRect.getWidth());
                Rectangle2D t = new Rectangle2D.Double(0, 0, Math.abs(acceptableDX), 10);
                t = vcp.transformToAbstract(t);
                if (acceptableDX < 0){
                    dx = -t.getWidth();
                }else{
                    dx = t.getWidth();
                }//end if
            }else if (newRect.getX() > rightMax){
                double acceptableDX = rightMax - oldRect.getX();
                Rectangle2D t = new Rectangle2D.Double(0, 0, Math.abs(acceptableDX), 10);
                t = vcp.transformToAbstract(t);
                if (acceptableDX < 0){
                    dx = -t.getWidth();
                }else{
                    dx = t.getWidth();
                }//end if
            }//end if

            double topMin = 0.2*newRect.getHeight();
            double bottomMax = vcp.getContentPanel().getHeight() - topMin;

            if (newRect.getY() + newRect.getHeight() < topMin){
                double acceptableDY = topMin - (oldRect.getY() + oldRect.getHeight());
                Rectangle2D t = new Rectangle2D.Double(0, 0, 10, Math.abs(acceptableDY));
                t = vcp.transformToAbstract(t);
                if (acceptableDY < 0){
                    dy = -t.getHeight();
                }else{
                    dy = t.getHeight();
                }//end if
            }else if (newRect.getY() > bottomMax){
                double acceptableDY = bottomMax - oldRect.getY();
                Rectangle2D t = new Rectangle2D.Double(0, 0, 10, Math.abs(acceptableDY));
                t = vcp.transformToAbstract(t);
                if (acceptableDY < 0){
                    dy = -t.getHeight();
                }else{
                    dy = t.getHeight();
                }//end if
            }//end if
        }//end if

        //constrain dx, dy to guidelines
        float t = vcp.getMagnification();
        // Guide snapping uses a 6-pixel screen tolerance turned into canvas units. At 2x zoom, a
        // member snaps within 3 units of a guide.
        dx = canvas.getGuides().getDX(originalDraggedRectangle, (float) dx, 6 / t);
        dy = canvas.getGuides().getDY(originalDraggedRectangle, (float) dy, 6 / t);

        //constrain dx, dy to keep canvas members within canvas
        if (canvas.isConstrainingChildren()){
            DocumentEditor docEditor = vcp.getDocumentEditor();
            if (boundingObjects == null){
                boundingObjects = VectorSelectableNode.filterRootObjects(
                        VisualMember.getLinkedObjects(
                                filterForTranslation(
                                        filterLocked(
                                                docEditor.getSelectionModel().getSelection()))));
            }//end if
            if (boundingObjects.length == 0){
                return;
            }//end if
            // The canvas limit is checked again after snapping, so snapping cannot push members
            // out.
            Rectangle2D r = MiscAWT.getBounds(boundingObjects, false);
            //check x-axis
            if (r.getX() + dx < 0){
                dx = -r.getX();
            }else if (r.getX() + r.getWidth() + dx > canvas.getWidth()){
                dx = (canvas.getWidth()) - r.getX() - r.getWidth();
            }//end if
            //check y-axis
            if (r.getY() + dy < 0){
                dy = -r.getY();
            }else if (r.getY() + r.getHeight() + dy > canvas.getHeight()){
                dy = (canvas.getHeight()) - r.getY() - r.getHeight();
            }//end if
        }//end if


        if (draggedRectangle != null){
            Rectangle r = MiscAWT.round(vcp.transformToScreen(draggedRectangle), true);
            // The old preview area is repainted two pixels larger to clear its edges.
            r.width += 2;
            r.height += 2;
            vcp.repaint(r);

        }//end if
        draggedRectangle = new Rectangle2D.Double(originalDraggedRectangle.getX() + dx,
                originalDraggedRectangle.getY() + dy,
                originalDraggedRectangle.getWidth(),
                originalDraggedRectangle.getHeight());

        //forward all mouse dragging to the transform controls

        if (vtc.isImageMode() && vtc.isActive()){
            // Transform controls get only the change since the last drag event. With totals of 4
            // and then 9, they are sent 4 and then 5.
            double t2 = dx;
            double t3 = dy;
            dx -= lastDX;
            dy -= lastDY;
            vtc.translate(dx, dy, translateEventKey);
            lastDX = t2;
            lastDY = t3;
        }//end if
        cursor = moveCursor;
        draggingSelection = true;
        if (repaintObjects){
            vcp.getRepaintable().repaint(boundingObjects);
        }//end if
        if (needToRepaintAll){
            vcp.getContentPanel().repaint();
        }else{
            vcp.repaint(MiscAWT.round(vcp.transformToScreen(draggedRectangle), true));
        }//end if

            //tell all the controllers that this event was consumed
            for (int i = controls.length - 1; i >= 0; i--){
                // A drag that no control handled is still reported to every control as consumed.
                controls[i].eventWasConsumed(e);
            }//end for
        }//end if
        if (cursor == null){
            vcp.setContentCursor((Cursor) vcp.cursorTable.get(new Integer(VisualCanvasPanel.NO_MODE)));
        }else{
            vcp.setContentCursor(cursor);
        }//end if
    }//end method


    /** The offset already passed to the transform controls during the current drag. */
    private double lastDX = 0, lastDY = 0;

    /** Key identifying the current drag, made from the time of the mouse press. */
    Object translateEventKey;

    /** Location of mouse when user first presses mouse button. */
    Point2D clickLoc;

    /** The objects that were selected when the mouse was pressed. */
    Object[] startingSelection;

    /**
     * Handles selection, marquee selection and alt-click cloning when the mouse is pressed.
     */
    public boolean innerMousePressed(MouseEvent e){
        // The clone flag is cleared on every press, even a consumed one. Only an alt-click further
        // down sets it again.
        clickWasClone = false;
        clickLoc = null;
        if (e.isConsumed()){
            return false;
        }//end if
        // Any earlier active drag is finished first, with this event played as its release.
        setMouseActive(true, e);
        // The press time is the key for this drag, so every translation made during it can be told
        // apart from those of other drags.
        translateEventKey = new Long(e.getWhen());
        Point2D p = vcp.transformToAbstract(e.getPoint());
        clickLoc = p;
        selectionRect.setFrameFromDiagonal(clickLoc, clickLoc);
        makingSelection = false;
        boolean handled = false;
        Cursor cursor = null;
        VisualComponentControls vcc = processWithControllers(e, p);
        if (vcc != null){
            handled = true;
            cursor = vcc.getCursor(e, p);
        }//end if

        if (cursor == null){
            vcp.setContentCursor((Cursor) vcp.cursorTable.get(new Integer(VisualCanvasPanel.NO_MODE)));
        }else{
            vcp.setContentCursor(cursor);
        }//end if


        if (handled){
            return true;
        }//end if


        VisualComponent c = vcp.getComponentAtPoint(p, false, false);
        Vector repaint = null;
        DocumentEditor docEditor = vcp.getDocumentEditor();
        // Shift-clicking a selected component deselects it. A plain click keeps the selection and
        // focuses the component.
        if (c != null && c.isSelected() && vcp.isVisualComponentSelectable(c)){
            if (componentsSelectable && e.isShiftDown()){
                if (c.isSelected()){
                    //unselect
                    if (repaint == null){
                        repaint = new Vector();
                    }//end if
                    repaint.add(vcp.getBounds(c, true));
                }//end if
                docEditor.getSelectionModel().removeObjects(new Object[] {c});
                handled = true;
            }else{
                c.setFocused(true);
                //select
                if (repaint == null){
                    repaint = new Vector();
                }//end if
                repaint.add(vcp.getBounds(c, true));
                handled = true;
            }//end if
        }else{
            if (componentsSelectable && (c != null && !c.isSelected() && vcp.isVisualComponentSelectable(c))){
                //select
                if (repaint == null){
                    repaint = new Vector();
                }//end if
                repaint.add(c);
                handled = true;
            }else if ((componentsSelectable && c == null) || !vcp.isVisualComponentSelectable(c)){
                makingSelection = true;
                startingSelection = docEditor.getSelectionModel().getSelection();
            }//end if
            if (componentsSelectable && e.isShiftDown() && c != null){
                Object[] sel = docEditor.getSelectionModel().getSelection();
                for (int i = 0; i < sel.length; i++){
                    // Shift-adding first drops members that cannot be selected.
                    if (!vcp.isVisualComponentSelectable((VisualComponent) sel[i])){
                        docEditor.getSelectionModel().removeObjects(new Object[] { sel[i]} );
                    }//end if
                }//end if
                docEditor.getSelectionModel().addObjects(new Object[] {c});
            }else if (componentsSelectable){
                // A plain click replaces the selection. Other members that were selected are only
                // collected for a repaint here; the selection model itself drops them.
                if (c == null){
                    docEditor.getSelectionModel().setSelection(new Object[0]);
                }else{
                    docEditor.getSelectionModel().setSelection(new Object[] {c});
                }//end if
                if (canvas == null){
                    return false;
                }//end if
                for (int i = 0; i < canvas.getRealChildCount(); i++){
                    VisualComponent t = (VisualComponent) canvas.getChildAt(i);
                    if (t != c){
                        if (t.isSelected()){
                            //unselect
                            if (repaint == null){
                                repaint = new Vector();
                            }//end if
                            if (!repaint.contains(t)){
                                repaint.add(t);
                            }//end if
                        }//end if
                    }//end if
                }//end if
                if (canvas != c){
                    if (canvas.isSelected()){
                        if (repaint == null){
                            repaint = new Vector();
                        }//end if
                        if (!repaint.contains(canvas)){
                            repaint.add(canvas);
                        }//end if
                        handled = true;
                    }//end if
                }//end if
            }//end if
        }//end if
        //alt-clicking on VisualComponents creates a clone
        if (altClickClones && e.isAltDown() && c != null && !e.isControlDown() && !c.isLocked()){
            clickWasClone = true;
            if (vcp.getMode() == VisualCanvasPanel.MARQUEE_MODE){
                vcp.duplicateSelection();
            }else{
                vcp.duplicateSelection(docEditor, false);
            }//end if
            handled = true;
        }//end if

        if (repaint != null){
            Repaintable repaintable = vcp.getRepaintable();
            Object[] obj = repaint.toArray();
            for (int i = 0; i < obj.length; i++){
                if (obj[i] instanceof VisualComponent){
                    // Components are changed to their screen bounds before the repaint. A null
                    // bounds entry is skipped.
                    obj[i] = vcp.getBounds(obj[i], true);
                }//end if
                if (obj[i] != null){
                    repaintable.repaint((Rectangle) obj[i]);
                }//end if
            }//end for
        }//end if

        if (!handled){
            if (repaint != null && repaint.size() > 0){
                handled = true;
            }//end if
        }//end if

        return handled;
    }//end method

    /** Reused list of components to repaint when the mouse exits */
    Vector repaint = new Vector();

    /** Control for when the mouse leaves the VCP (unindicates everything). */
    public boolean innerMouseExited(MouseEvent e)
    {
        // The shared list is cleared on entry because it is reused by every exit.
        repaint.clear();
        VisualCanvas canvas = vcp.getCanvas();
        if (canvas == null){
            return false;
        }//end if
        if (canvas.isIndicated()){
            repaint.add(canvas);
        }//end if
        // When indication is turned off, nothing is unindicated here, though an indicated canvas
        // is still repainted.
        if (isIndicating){
            canvas.setIndicated(false);
            for (int i = 0; i < canvas.getRealChildCount(); i++){
                VisualComponent c = (VisualComponent) canvas.getChildAt(i);
                if (c.isIndicated()){
                    repaint.add(c);
                }//end if
                c.setIndicated(false);
            }//end for
        }//end if
        Repaintable repaintable = vcp.getRepaintable();
        repaintable.repaint(repaint.toArray());

        boolean handled = false;
        VisualMember m = null;
        handled = processWithControllers(e, vcp.transformToAbstract(e.getPoint())) != null;
        vcp.setContentCursor((Cursor) vcp.cursorTable.get(new Integer(VisualCanvasPanel.NO_MODE)));
        return handled;
    }//end method

    /**
     * Called to indicate the component in question.
     */
    public void indicateComponent(MouseEvent e){
        //indicate where we are pointing
        Point2D p = vcp.transformToAbstract(e.getPoint());
        VisualComponent c = vcp.getComponentAtPoint(p, false, false);
        indicateComponent(c);
    }//end method

    /** Indicates the passed component as necessary */
    private void indicateComponent(VisualComponent c){
        Repaintable repaintable = vcp.getRepaintable();
        if (c != null && isIndicating){
            // Selected components are never indicated, because the selection outline is already
            // shown for them.
            if (!c.isSelected() && !c.isIndicated()){
                c.setIndicated(true);
                repaintable.repaint(c);
            }//end if
        }//end if
        VisualCanvas canvas = vcp.getCanvas();
        // Every other member that is still indicated is cleared, so at most one top-level
        // component stays indicated.
        if (canvas != null && canvas != c && canvas.isIndicated()){
            canvas.setIndicated(false);
            repaintable.repaint(canvas);
        }//end if
        if (canvas != null){
            for (int i = canvas.getRealChildCount() - 1; i >= 0; i--){
                VisualMember m = (VisualMember) canvas.getChildAt(i);
                if (m != c && m.isIndicated()){
                    m.setIndicated(false);
                    repaintable.repaint(m);
                }//end if
            }//end for
        }else{
            return;
        }//end if
    }//end method
} //end NormalVCPListener
