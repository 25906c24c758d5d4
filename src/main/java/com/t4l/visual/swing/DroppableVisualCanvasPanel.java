package com.t4l.visual.swing;

import com.t4l.UserFriendlyException;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.awt.Fillable;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.NaturalStringComparator;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.MessageDialog;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.controls.VisualComponentControls;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Creates a visual representation panel of a visual canvas that is capable of receiving dropped
 * objects from other applications, using Drag and Drop.
 */
public class DroppableVisualCanvasPanel extends VisualCanvasPanel implements DropTargetListener {
    public DroppableVisualCanvasPanel( DocumentEditor carrier ) {
        super( carrier );

        initializeDropTarget();
    }


    public DroppableVisualCanvasPanel( DocumentEditor carrier, VisualCanvas canvas ) {
        super( carrier, canvas );

        initializeDropTarget();
    }


    /**
     * Whether the drop target is currently enabled
     */
    boolean dropEnabled = true;


    /**
     * Returns whether the drop target is enabled.
     */
    public boolean isDropEnabled() {
        return dropEnabled;
    }


    /**
     * Sets whether the drop target is enabled.
     */
    public void setDropEnabled( boolean dropEnabled ) {
        this.dropEnabled = dropEnabled;
    }


    /**
     * Called while a drag operation is ongoing, when the mouse pointer enters the operable part of the drop site for the DropTarget registered with this listener.
     */
    public void dragEnter( DropTargetDragEvent e ) {
        if (!isDropEnabled()) {
            e.rejectDrag();
            return;
        }

        dragOver( e );
    }


    /**
     * Called while a drag operation is ongoing, when the mouse pointer has exited the operable part of the drop site for the DropTarget registered with this listener.
     */
    public void dragExit( DropTargetEvent e ) {
        if (isDropEnabled())
            setDraggingOver( false );
    }


    /**
     * the current drag location (if dragging)
     */
    Point dragLoc = null;

    /**
     * The data flavors of the current drag
     */
    DataFlavor[] df;

    Transferable tf;


    /**
     * Calculates which fillables we "can" be hovering over (actual indication comes during the paint).
     */
    public void dragOver( DropTargetDragEvent e ) {
        if (!isDropEnabled()) {
            e.rejectDrag();
            df = null;
            tf = null;
            return;
        }

        try {

            df = e.getCurrentDataFlavors();

            boolean dataFlavorAccepted = VisualMember.accepts( df );

            if (!dataFlavorAccepted) {
                setDraggingOver( false );
                e.rejectDrag();
                return;
            }

            int preferredAction = e.getDropAction();

            // Move is honoured when requested; every other action is accepted as a copy.
            if (preferredAction == DnDConstants.ACTION_MOVE)
                e.acceptDrag( DnDConstants.ACTION_MOVE );
            else
                e.acceptDrag( DnDConstants.ACTION_COPY );


            dragLoc = e.getLocation();

            setDraggingOver( true );
        } catch (RuntimeException e2) {
            setDraggingOver( false );
            df = null;
            tf = null;
            throw e2;
        }
    }


    /**
     * Called when the drag operation has terminated with a drop on the operable part of the drop site for the DropTarget registered with this listener.
     */
    public void drop( DropTargetDropEvent e ) {
        if (!isDropEnabled()) {
            e.rejectDrop();
            return;
        }

        //validate
        boolean dataFlavorAccepted = VisualMember.accepts( df );

        if (!dataFlavorAccepted) {
            setDraggingOver( false );
            e.rejectDrop();
            return;
        }

        // The members are made by the worker below only after this method returns, so a move
        // cannot be confirmed in time: every drop is taken as a copy and the source keeps its
        // originals.
        e.acceptDrop( DnDConstants.ACTION_COPY );

        setDraggingOver( false );

        // get the transferrable as a java.lang.Object
        Transferable t = e.getTransferable();

        String[] preferredTypes = new String[0];

        ApplicationFrame af = getApplicationFrame();
        if (af != null) {
            preferredTypes = af.getPreferredClipboardTypes();
        }

        final Object obj = ClipboardManager.decodeTransferable( t, preferredTypes );

        //a final location used within the transfer thread
        final Point p = e.getLocation();

        //a new thread to actually do the transfer
        Thread newThread = new Thread() {
            public void run() {
                try {
                    Vector vector = new Vector();

                    Vector errors = new Vector();

                    //if we dropped a list of stuff
                    if (obj instanceof List) {
                        List list = flattenList( (List) obj );

                        // Dropped items such as file lists are sorted in natural order, so "img2"
                        // comes before "img10", before members are created and added.
                        Collections.sort( list, new NaturalStringComparator() );

                        try {
                            VisualMember[] x = drop( list.toArray(), p );
                            if (x != null) {
                                for (int b = 0; b < x.length; b++)
                                    vector.add( x[b] );
                            }
                        } catch (UserFriendlyException e2) {
                            String msg = e2.getMessage();
                            // Identical messages are reported only once, so the dialog lists each
                            // distinct error on its own line.
                            if (!errors.contains( msg ))
                                errors.add( msg );
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    } else {

                        try {
                            // An exception from this call is caught and recorded, so each drop
                            // contributes at most one error message.
                            VisualMember[] x = drop( new Object[] { obj }, p );
                            for (int b = 0; b < x.length; b++)
                                vector.add( x[b] );
                        } catch (UserFriendlyException e2) {
                            String msg = e2.getMessage();
                            if (!errors.contains( msg ))
                                errors.add( msg );
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }


                    if (errors.size() > 0) {
                        String s = "";
                        for (int a = 0; a < errors.size(); a++) {
                            s += errors.get( a ) + "\n";
                        }
                        // The trim removes the trailing newline left by the last appended message.
                        s = s.trim();
                        final String msg = s;

                        Thread thread = new Thread() {
                            public void run() {

                                JFrame frame = (JFrame) SwingUtilities.getWindowAncestor( DroppableVisualCanvasPanel.this );
                                MessageDialog.showErrorDialog( frame, msg );

                            }
                        };
                        // The dialog is posted to the event dispatch thread because this code runs
                        // on the worker thread started by drop, and Swing components must be
                        // touched only on the event thread.
                        SwingUtilities.invokeLater( thread );
                    }

                    final VisualMember[] m = (VisualMember[]) vector.toArray( new VisualMember[vector.size()] );

                    final JFrame frame = docEditor.getRootFrame();
                    if (m.length > 0) {
                        if (frame instanceof ApplicationFrame) {
                            Point2D p2 = null;
                            if (p != null)
                                p2 = calculateTransform().createInverse().transform( p, p2 );

                            ( (ApplicationFrame) frame ).add( m, p2, AddAction.TYPE_DRAGGED, false, true );


                        } else {
                            final AddAction addAction = new AddAction( docEditor, getCanvas(), m, true, AddAction.TYPE_DRAGGED );
                            docEditor.getActionManager().perform( addAction );
                        }
                    }
                } catch (LockedException e) {
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
        };
        newThread.start();

        // The drop was taken as a copy, so signalling completion before the worker ends cannot
        // make the source delete anything.
        e.dropComplete( true );
    }


    /**
     * Returns a single list of all the elements buried inside the given (possibly nested) list
     */
    final List flattenList( List list ) {
        // Nested lists are expanded depth first, keeping element order; a list that contains
        // itself would recurse without end.
        int s = list.size();
        Vector v = new Vector();
        for (int i = 0; i < s; i++) {
            Object o = list.get( i );
            if (o instanceof List)
                v.addAll( flattenList( (List) o ) );
            else v.add( o );
        }
        return v;
    }


    /**
     * Turns an object (or an array of objects) into visual members.
     */
    public VisualMember[] drop( Object obj ) throws Exception {
        if (obj instanceof Object[])
            return drop( (Object[]) obj );
        else
            return drop( new Object[] { obj } );
    }


    /**
     * Turns objects into visual members; visual members are passed through as they are.
     */
    public VisualMember[] drop( Object[] obj ) throws Exception {
        // An array whose runtime type is already VisualMember[] is returned unchanged without
        // creating new members.
        if (obj instanceof VisualMember[])
            return (VisualMember[]) obj;

        return VisualMember.createVisualMember( obj, null );
    }


    /**
     * Turns an object (or an array of objects) dropped at the given point into visual members.
     */
    public VisualMember[] drop( final Object obj, final Point p ) throws Exception {
        //sanity check
        if (obj == null)
            throw new NullPointerException();

        if (obj instanceof Object[])
            return drop( (Object[]) obj, p );
        else
            return drop( new Object[] { obj }, p );
    }


    /**
     * Turns objects dropped at the given point into visual members, first offering them to the visual component controls
     */
    public VisualMember[] drop( Object[] obj, final Point p ) throws Exception {

        //the monitor to feed back communication to the user
        final ApplicationFrame af = getApplicationFrame();
        final FeedbackMonitor fm = af == null ? null : af.showFeedbackMonitor( ApplicationFrame.strings.get( "DroppablePanel.DropMessage" ), ApplicationFrame.strings.get( "DroppablePanel.DropTitle" ) );
        try {
            VisualMember[] m = null;

            // Panels whose class name contains "Pixie" or "ImageBlender" skip the controls
            // entirely and send the raw objects straight to drop(Object).
            boolean isPixieOrIB = getClass().getName().indexOf( "Pixie" ) != -1 || getClass().getName().indexOf( "ImageBlender" ) != -1;

            if (!isPixieOrIB) {
                m = VisualMember.createVisualMember( obj, fm, af );

                // first check if any of the vis controls want the droppable stuff
                VisualComponentControls[] c = getVisualComponentControls();

                // Controls are walked from the last to the first so the topmost one gets the first
                // chance; once one consumes the drop, an empty array is returned and nothing is
                // added.
                for (int a = c.length - 1; a >= 0; a--) {

                    //stops anything above it in the stack from seeing the object, only the topmost controlled will see it
                    if (c[a].drop( obj, m, p )) {
                        if (fm != null)
                            fm.finish();
                        return new VisualMember[0];
                    }
                }
                if (fm != null)
                    fm.finish();
            }

            // now pass it on up the chain
            return drop( m == null ? obj : m );
        } catch (UserFriendlyException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // finish may be called twice on the normal path, once before returning and again here,
            // so the monitor must tolerate repeated calls.
            if (fm != null)
                fm.finish();
        }
        // Any other exception is swallowed after printing, so callers get an empty array rather
        // than an error; UserFriendlyException is passed on to the caller.
        return new VisualMember[0];
    }


    /**
     * Called when the drag operation has encountered a change in the DropAction with the dragSource.
     */
    public void dropActionChanged( DropTargetDragEvent e ) {
        if (!isDropEnabled()) {
            e.rejectDrag();
            return;
        }

        dragOver( e );
    }


    /**
     * Creates the drop target
     */
    protected void initializeDropTarget() {
        // The target is registered on the content panel, so drag events come from that component
        // and not from the outer panel.
        dropTarget = new DropTarget( getContentPanel(), this );
    }


    /**
     * the drop target
     */
    DropTarget dropTarget;


    /**
     * Returns the drop target.
     */
    public DropTarget getDropTarget() {
        return dropTarget;
    }


    /**
     * Returns whether the canvas is currently being dragged over.
     */
    public boolean isDraggingOver() {
        return isDraggingOver;
    }


    /**
     * whether this is currently dragging objects
     */
    private boolean isDraggingOver = false;


    /**
     * Sets whether the canvas is currently being dragged over.
     */
    public void setDraggingOver( boolean b ) {
        this.isDraggingOver = b;
        getContentPanel().repaint();
    }


    /**
     * Gray at alpha 55 of 255 gives a faint shade, so the component under the drag stays visible.
     */
    Color shadow = new Color( 100, 100, 100, 55 );

    VisualComponent lastComponent;
    boolean lastIndication = false;


    /**
     * really here to check for hovering over fillables..
     */
    protected void paintContents( Graphics2D g, AffineTransform screen, AffineTransform abstracT, Rectangle2D bounds ) {
        VisualComponent c = null;
        // The component highlighted on the previous paint is restored to its own earlier indicated
        // state before a new target is chosen, so only one component stays highlighted.
        if (lastComponent != null) {
            lastComponent.setIndicated( lastIndication );
            lastComponent = null;
        }
        if (isDraggingOver() && dragLoc != null) {
            Point2D p = transformToAbstract( dragLoc );
            c = getComponentAtPoint( p, false, false );
            // tf is never assigned from a drag, so isDropFillable receives it as null here; the
            // shown implementation ignores it.
            if (c != null && isDropFillable( c, tf, df )) {
                lastIndication = c.isIndicated();
                lastComponent = c;
                c.setIndicated( true );
            } else {
                c = null;
                lastComponent = null;
            }
        }

        super.paintContents( g, screen, abstracT, bounds );

        if (c != null) {
            try {
                Shape s = c.getOutline( false );

                if (c instanceof VisualTable) {
                    Point2D p = transformToAbstract( dragLoc );
                    VisualTable table = (VisualTable) c;
                    VisualMember cell = table.getChildAt( p );
                    // For a table, only the cell under the pointer is shaded rather than the whole
                    // table outline.
                    s = ( (VisualTable) c ).getMemberCellBounds( cell, true );
                }

                // The shape is mapped into the abstract space and then back through the inverse
                // screen transform, because the graphics transform is set to the screen transform
                // before filling.
                s = screen.createInverse().createTransformedShape( abstracT.createTransformedShape( s ) );

                g.setColor( shadow );
                g.setTransform( screen );
                g.fill( s );
            } catch (Exception e) {
            }
        }
    }


    /**
     * Called when testing if the visual member can be dropped here
     */
    public boolean isDropFillable( VisualComponent c, Transferable tf, DataFlavor[] df ) {
        // Locked components never accept a drop; only fillables and images qualify.
        if ((!c.isLocked()) && (c instanceof Fillable || c instanceof VisualImage))
            return true;

        return false;
    }
}
