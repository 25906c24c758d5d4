package com.t4l.visual.controls;

import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.awt.BetterTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.awt.Transform;
import com.t4l.awt.action.SetFillAction;
import com.t4l.awt.action.SetShadowAction;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.SelectionEditor;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.FloodFiller;
import com.t4l.raster.paint.Selection;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.PaintableVector;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ChangeGridAction;
import com.t4l.visual.action.ReplaceTextAction;
import com.t4l.visual.action.SetAlignmentAction;
import com.t4l.visual.action.SetLockAction;
import com.t4l.visual.action.SetTransparencyAction;
import com.t4l.visual.job.CropJob;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;

/**
Handles rectangle, oval, lasso and wand based selection
of regions within an image.
<P>
If the {@link VisualCanvasPanel} is in marquee
mode, this listener handles the mouse events. Events
over an existing selection or over the transform
controls are delegated to the {@link NormalVCPListener}.
*/
public class MarqueeListener extends VisualComponentControls 
	implements MouseListener, MouseMotionListener, KeyListener
{	
	/**
	 * true = the VisualCanvasPanel snaps back
	 * to Marquee Mode after a MarqueeCombinedAction
	 * is performed.
	 */
	public static boolean snapBackToMarqueeMode=true;
	
	public static final String MARQUEE_LISTENER_KEY="com.t4l.visual.controls.MarqueeListener";
	
	/**
	This cursor is used in selection mode when the mouse
	isn't over the current selection and the rectangle
	or oval selection mode is active.
	*/
	public static final Cursor crosshairCursor=Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	
	/**
	This type of cursor is used when the {@link VisualCanvasPanel} is
	in Selection Mode, and the mouse is over the image area that is
	currently part of the selection.
	*/
	public static final Cursor arrowCursor=Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	
	public static final Cursor waitCursor=Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	
	/**
	Cursor used when lasso selection mode is enabled.
	 * */
	public static final Cursor lassoCursor=Tech4Learning.createCursor("visual/resources/cursorLasso.gif",new Point(3, 15),"Lasso Selection Tool");

	/**
	Cursor used when wand selection mode is enabled.
	 * */
	public static final Cursor wandCursor=Tech4Learning.createCursor("visual/resources/cursorWand.gif",new Point(6, 6),"Wand Selection Tool");

	
	/*  ============================================================================================  */
	
	
	/*
	 * Strokes used to draw the selection outline.
	 */
	static final Stroke plainStroke=new BasicStroke(1f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER);
	static final Stroke[] dottedStroke=new BasicStroke[]{
		new BasicStroke(1f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1f,new float[]{4f,4f},0f),
		new BasicStroke(1f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1f,new float[]{4f,4f},2f),
		new BasicStroke(1f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1f,new float[]{4f,4f},4f),
		new BasicStroke(1f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1f,new float[]{4f,4f},6f)
	};
	static final Stroke tempStroke=new BasicStroke(1f);
	static BetterTexturePaint[] marqueeAnts;
	static long marqueeAntTimer=0L;
	static int marqueeAntCtr=0;
	static Rectangle marqueeLast;
	static BufferedImage marqueeImage;
	
	
	
	/**
	 * Used to throttle down repaint calls. This constant
	 * sets the minimum time in milliseconds between
	 * repaint calls.
	 */
	private static final long REPAINT_WAIT=500L;
	
	/**
	 * This is the "Crop" menu item associated with
	 * this component.
	 */
	JMenuItem cropMenuItem;

	/**
	 * Sets the appropriate menu item associated with this listener. This
	 * menu item is enabled or disabled based on if any selection currently
	 * exists. By default, any enabled state the menu item should have will
	 * be properly set by this call.
	 */
	public void setCropMenuItem(JMenuItem i) {
		if(cropMenuItem==i)return;
		if(cropMenuItem!=null){
			cropMenuItem.removeActionListener(cropMenuItemListener);
		}
		cropMenuItem=i;
		if(cropMenuItem!=null){
			cropMenuItem.addActionListener(cropMenuItemListener);
			if(vcp.isVisible()){
				cropMenuItem.setEnabled(hasSelection());
			}
		}
	}
	/**
	 * Returns the crop menu item associated with this listener.
	 */
	public JMenuItem getCropMenuItem(){
		return cropMenuItem;
	}
	/**
	 * The action listener added to the cropMenuItem.
	 */
	private ActionListener cropMenuItemListener=new ActionListener(){
		public void actionPerformed(ActionEvent e) {
			Window w=SwingUtilities.getWindowAncestor(vcp);
			if(w instanceof ApplicationFrame){
				ApplicationFrame af=(ApplicationFrame)w;
				if(af.getVisualCanvasPanel()==vcp){
					cropImage();
				}
			}else{
				cropImage();
			}
		}
	};
	
	/**
	 * The visual component panel we are listening to
	 * for events.
	 */
	VisualCanvasPanel vcp;
	
	/**
	If the value is true (default), the previous
	image is cropped in the background when the
	selection moves to another image.
	*/
	public boolean isCropping(){
		return isCropping;
	}
	private boolean isCropping=true;
	
	public void setCropping(boolean b){
		isCropping=b;
	}
	
	boolean inSelectionMode=false;
	Point realClickLoc;
	Point2D clickLoc,draggedLoc;
	Point realDraggedLoc;
	
	// The image the selection belongs to.
	VisualImage parentImage;
	
	/*
	 * Used when the user selects the 
	 * Lasso Selection tool.
	 */
	GeneralPath polygon=new GeneralPath();

	/**
	 * The selection model of the VisualCanvasPanel.
	 */
	SelectionModel selectionModel;
	
	class MarqueeCachingListener implements PropertyChangeListener {
		ImageSelection is;

		public MarqueeCachingListener(ImageSelection is) {
			this.is = is;
		}

		public void propertyChange(PropertyChangeEvent e) {
			String name = e.getPropertyName();
			if (name.equals("selection area")
			|| name.equals("transform")
			|| name.equals(VisualTransformControls.UNCOMMITTED_TRANSFORM)) {
				// A change to the selection's area or transform clears both cached shapes on its
				// image, so paint builds them again.
				VisualImage vi = (VisualImage) is.getParent();
				if (vi != null) {
					vi.setTransientValue(SELECTION, null, true);
					vi.setTransientValue(SCREEN_SELECTION, null, true);
				}
			}
		}
		
	}
	
	/**
	This allows the developer to know when the 
	selected object has changed.
	*/
	ChangeListener selectionModelListener=new ChangeListener(){
	    public void stateChanged(ChangeEvent e){
			VisualImage oldParentImage=parentImage;
			updateSelectedImage(true);
			// When the selected image changes, the image that was left is cropped by a background
			// job.
			if(isCropping() && oldParentImage!=null){
				if(parentImage!=oldParentImage){
					CropJob job=new CropJob(oldParentImage);
					JobManager.background.addJob(job);
				}
			}
	    }
	};
	
	
	/**
	The repainter0 is a quick little timer which
	keeps the frame rate for the selection down.
	*/
	Runnable repainter0=new Runnable(){
		long lastCalledRepaint=0L;
		public void run(){
			long t=System.currentTimeMillis();
			// Repaint requests are dropped unless more than REPAINT_WAIT ms have passed since the
			// last one. The real repaint runs on the event thread.
			if(t-lastCalledRepaint>REPAINT_WAIT){
                SwingUtilities.invokeLater(repainter);
				lastCalledRepaint=t;
			}
		}
	};
	
	/**
	 * The repainter just checks to see
	 * if we have a selection and if
	 * we do, repaints the selection.
	 */
	Runnable repainter=new Runnable(){
		/*
		This is the last rect that we painted. It is
		repainted on the next run so the old marquee
		is erased.
		*/
		Rectangle lastPaintedRect;

		Repaintable repaintable;
		public void run(){
			if(vcp==null){
				return;
			}
			if(repaintable==null){
				repaintable=vcp.getRepaintable();
			}
            if (parentImage == null){
                return;
            }
			
			Shape shape=(Shape)parentImage.getTransientValue(SCREEN_SELECTION);
			if(shape==null){
				Shape sourceShape=(Shape)parentImage.getTransientValue(SELECTION);
				shape=vcp.transformToScreen(sourceShape);
			}

			Rectangle r=null;
			if(shape!=null){
				r=shape.getBounds();
			}
			
			// Child bounds are added so that moved or transformed selection content is repainted
			// too.
			for(int i=0;i<parentImage.getRealChildCount();i++){
				VisualMember m=(VisualMember)parentImage.getChildAt(i);
				Rectangle memberBounds=repaintable.getBounds(new Object[]{m});
				if(r==null){
					r=memberBounds;
				}else{
					r=r.union(memberBounds);
				}
			}
            
            // The area is grown by one pixel around the shape to cover the stroke. The previous
            // rectangle is also repainted so that the old marquee is erased.
            if (r != null) {
				r.x--;
				r.y--;
				r.width+=2;
				r.height+=2;
                vcp.getContentPanel().repaint(r);
            }
            
            if (lastPaintedRect != null){
                vcp.getContentPanel().repaint(lastPaintedRect);
            }
            
            lastPaintedRect = r;
		}
	};
	
	/**
	Removes all of the selection or screen selection shapes
	for n and its descendants.
	*/
	private void stripShapes(VectorSelectableNode n){
		n.setTransientValue(SELECTION,null);
		n.setTransientValue(SCREEN_SELECTION,null);

		for(int i=0;i<n.getRealChildCount();i++){
			TreeNode node=n.getChildAt(i);
			if(node instanceof VectorSelectableNode){
				stripShapes((VectorSelectableNode)node);
			}
			if(node instanceof ImageSelection){
				((ImageSelection)node).setShape(null);
				((ImageSelection)node).setBounds(new Rectangle(0,0,0,0));
			}
		}
	}
	
	PropertyChangeListener vcpListener=new PropertyChangeListener(){
		public void propertyChange(PropertyChangeEvent e){
			VisualCanvas vc=vcp.getCanvas();
			
			for(int i=0;vc!=null && i<vc.getRealChildCount();i++){
				removeCachedPaths((VisualMember)vc.getChildAt(i));
			}
		}
		
		private void removeCachedPaths(VisualMember m){
			m.setTransientValue(SCREEN_SELECTION,null);
			
			for(int i=0;i<m.getRealChildCount();i++){
				removeCachedPaths((VisualMember)m.getChildAt(i));
			}
		}
		
	};
	
	/**
	Enters or leaves selection mode when the
	VisualCanvasPanel's mode changes.
	*/
	PropertyChangeListener modePreChangeListener=new PropertyChangeListener(){
		public void propertyChange(PropertyChangeEvent e){
			String s=e.getPropertyName();
			if(s.equals("mode")){
				// Entering marquee mode clears any selection that is not this image or its
				// ImageSelection and strips the cached shapes. Leaving it commits pending changes.
				// The exclusion counter stops that commit's MarqueeCombinedAction from switching
				// back into marquee mode.
				int oldMode=((Integer)e.getOldValue()).intValue();
				int newMode=((Integer)e.getNewValue()).intValue();
				
				if(newMode==VisualCanvasPanel.MARQUEE_MODE){
					Object[] selection=vcp.getSelectionModel().getSelection();
					boolean changeSelection=false;
					if(selection!=null){
						for(int i=0;i<selection.length;i++){
							if(selection[i] instanceof ImageSelection || selection[i]==parentImage){
								continue;
							}
							changeSelection=true;
							break;
						}
					}
					if(changeSelection){
						System.out.println("changing selection");
						vcp.getSelectionModel().setSelection(null);

						if(vcp.getCanvas()!=null){
							stripShapes(vcp.getCanvas());
						}
					}
					
					ActionManager.scheduleTimedRunnable(repainter0, 50L);
					inSelectionMode=true;
				}else if(oldMode==VisualCanvasPanel.MARQUEE_MODE){
					ActionManager.stopRunnable(repainter0);
					actionListenerExclusionCtr++;
					commitChanges();
					actionListenerExclusionCtr--;
					inSelectionMode=false;
				}
			}
		}
	};
	
	/*
	The listener that events are delegated to.
	*/
	NormalVCPListener normalVCPListener;
	
	private int actionListenerExclusionCtr=0;
	
	DocumentEditor docEditor;
	ApplicationFrame appFrame=null;
	
	/**
	 * The ActionListener monitors the ActionManager. The main reason for this
	 * is to keep an eye out for ReplaceImageActions, so that this Listener 
	 * can synchronize VisualTransformControls properly.
	 */
	ActionListener actionListener=new ActionListener(){
		public void actionPerformed(ActionEvent e){
			if(e.getSource() instanceof ReplaceImageAction){
				VisualTransformControls vtc=(VisualTransformControls)docEditor.get("visualTransformControls",null);
				if(vtc.isImageMode()){
					vtc.resetWarpHandles();
				}
			}
		}
	};
		
	/** Used to control what commitChanges() actually does */
	private static final int COMMIT_NORMAL=0;
	
	/** Used to control what commitChanges() actually does */
	private static final int COMMIT_REMOVE=COMMIT_NORMAL+2;
	
	/** Used to control what commitChanges() actually does */
	private static final int COMMIT_INVERT=COMMIT_NORMAL+3;
	
	/** Used to control what commitChanges() actually does */
	private static final int COMMIT_SELECT_ALL=COMMIT_NORMAL+4;
	
	/** Used to control what commitChanges() actually does */
	private static final int COMMIT_DUPLICATE=COMMIT_NORMAL+5;
	
	public MarqueeListener(VisualCanvasPanel vcp, NormalVCPListener normalVCPListener){
		this.vcp=vcp;
		docEditor=vcp.getDocumentEditor();
		docEditor.getActionManager().addActionListener(actionListener);
		vcp.getDocumentEditor().set(MARQUEE_LISTENER_KEY,this);
		vcp.addPropertyPreChangeListener(modePreChangeListener);
		vcp.addPropertyChangeListener(vcpListener);
		selectionModel=vcp.getSelectionModel();
		selectionModel.addChangeListener(selectionModelListener);
		updateSelectedImage(false);
		this.normalVCPListener=normalVCPListener;
		
		// keep the crop menu item's enabled state current
		vcp.addComponentListener(new ComponentAdapter(){
			public void componentShown(ComponentEvent e){
				if(cropMenuItem!=null){
					cropMenuItem.setEnabled(hasSelection());
				}
			}
		});
		vcp.addHierarchyListener(new HierarchyListener(){
			public void hierarchyChanged(HierarchyEvent e){
				Window w=SwingUtilities.getWindowAncestor(vcp);
				if(w instanceof ApplicationFrame){
					appFrame=(ApplicationFrame)w;
				}
			}
		});
		
		vcp.getDocumentEditor().getActionManager().addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				Object src=e.getSource();
				
				// Any MarqueeCombinedAction switches back to marquee mode, unless it was started
				// while leaving marquee mode or snap-back is turned off.
				if(src instanceof MarqueeCombinedAction
				&& actionListenerExclusionCtr==0
				&& snapBackToMarqueeMode){
					MarqueeListener.this.vcp.setMode(VisualCanvasPanel.MARQUEE_MODE);
					inSelectionMode=true;
				}	
				
				if(!inSelectionMode){
					return;
				}
				
				if(src instanceof Action){
					Action action=(Action)src;
					
					// These actions leave the selection shape unchanged, so the cached shapes
					// stay.
					if(action instanceof SetFillAction
					|| action instanceof ChangeGridAction
					|| action instanceof ChangeOrderAction
					|| action instanceof ReplaceTextAction
					|| action instanceof SetAlignmentAction
					|| action instanceof SetFillAction
					|| action instanceof SetLockAction
					|| action instanceof SetShadowAction
					|| action instanceof SetTransparencyAction){
						// doesn't change the shape
						return;
					}
					
					Object[] obj=action.getChangedObjects(false);

					// For adds and combined actions, the caches of the objects selected afterward
					// are cleared instead of the changed objects.
					if (action instanceof AddAction
						|| action instanceof MarqueeCombinedAction) {
						obj = action.getSelectionAfterAction();
					}

					for(int i=0;i<obj.length;i++){
						if (obj[i] instanceof VisualComponent) {
							(
								(VisualComponent) obj[i]).setTransientValue(
									SCREEN_SELECTION,
									null
								);
							(
								(VisualComponent) obj[i]).setTransientValue(
									SELECTION,
									null
								);
								
							if (obj[i] instanceof ImageSelection) {
								VisualImage image =
									(
										VisualImage) ((ImageSelection) obj[i])
											.getParent();
								
								if(image==null)continue;
								
								image.setTransientValue(
									SCREEN_SELECTION,
									null
								);
								
								image.setTransientValue(SELECTION, null);
							}

						}
					}
				}
			}
		});
		
		
		// The ant paints are shared by all instances and are built once. The four paints are
		// offset by 0 to 3 pixels to make the animation frames.
		if(marqueeAnts==null){
			marqueeAnts=new BetterTexturePaint[4];
            Class c=VisualComponent.class;
			BufferedImage b=ImageUtilities.createBufferedImage(c.getResource("resources/marquee_ants.png"));
			marqueeAnts[0]=new BetterTexturePaint(b,new Rectangle2D.Double(0,0,b.getWidth(),b.getHeight()));
			marqueeAnts[1]=new BetterTexturePaint(b,new Rectangle2D.Double(1,1,b.getWidth(),b.getHeight()));
			marqueeAnts[2]=new BetterTexturePaint(b,new Rectangle2D.Double(2,2,b.getWidth(),b.getHeight()));
			marqueeAnts[3]=new BetterTexturePaint(b,new Rectangle2D.Double(3,3,b.getWidth(),b.getHeight()));
		}
	}
	
	/**
	If any portion of the current selected image
	is active and is on the canvas panel, all
	image data outside of the selection is erased.
	*/
	public void eraseOutside(){
		if(!inSelectionMode || parentImage==null){
			return;
		}
		
		try{
			ReplaceImageAction action=new ReplaceImageAction(docEditor,parentImage,null);
		
			parentImage.clear();
			
			
			action.setSelectionAfterAction(action.getSelectionBeforeAction());
			
			docEditor.getActionManager().perform(action);
			
		}catch(LockedException e){
			e.printStackTrace();
		}
	}
	
	/**
	Inverts the current selection.
	*/
	public void invertSelection(){
		if(!inSelectionMode){
			return;
		}
		
		commitChanges(COMMIT_INVERT);
	}
	
	/* ====================================================== COMMITTING AND COMMITING HELPERS ========================================================== */

	/**
	Sets parentImage from the leading selection of
	the selection model. If the leading selection's
	parent is a child of the canvas, the parent is
	used instead. Changes to the previous image are
	committed if canCommitChanges is true.
	*/
	private void updateSelectedImage(boolean canCommitChanges){
		TreeNode leading=null;

		if(selectionModel.getLeadingSelection() instanceof TreeNode){
			leading=(TreeNode)selectionModel.getLeadingSelection();
		}else if(selectionModel.getLeadingSelection()!=null){
			throw new RuntimeException("Unexpected object type: "+selectionModel.getLeadingSelection().getClass().getName());
		}
		VisualCanvas canvas=vcp.getCanvas();
		
		
		// When the leading selection's parent is directly on the canvas, that parent is used
		// instead, so a selected child maps to its image.
		if(canvas!=null
		&& leading!=null
		&& canvas.getIndex(leading.getParent())!=-1){
			leading=leading.getParent();
		}
		
		if(leading instanceof VisualImage){
			if(leading instanceof ImageSelection){
				leading=((ImageSelection)leading).getParent();
			}
			
			// A pending selection on the image being left is committed before parentImage changes.
			if(parentImage!=null 
			&& parentImage!=leading 
			&& canCommitChanges){
				internalCommit(COMMIT_NORMAL,false,true);
			}
			parentImage=(VisualImage)leading;
		}else{
			parentImage=null;
		}
	
		// make sure the right kind of members are being
		// listened to.
		Enumeration e=objectsListenedTo.keys();
		for(;e.hasMoreElements();){
			ImageSelection is=(ImageSelection)e.nextElement();

			MarqueeCachingListener listener = (
				MarqueeCachingListener
			) objectsListenedTo.get(is);

			// wrong image?
			if (is.getParent() == parentImage && parentImage != null)
				continue;
			
			objectsListenedTo.remove(is);
			is.removePropertyChangeListener(listener);
		}
	}
	
	/**
	Causes the current selection to commit
	itself to the parentImage's pixels.
	Returns true if something was committed.
	*/
	public boolean commitChanges(){
		return commitChanges(COMMIT_NORMAL);
	}
	
	private boolean commitChanges(int type){
		boolean committed=internalCommit(type,true,true);
		if(committed){
			updateSelectionEditor();
		}
		return committed;
	}
	
	private void updateSelectionEditor(){
		SelectionEditor e=(SelectionEditor)vcp.getDocumentEditor().get(SelectionEditor.SELECTION_EDITOR_KEY,null);
		if(e!=null){
			e.setSelectionExists(hasSelection());
		}
	}
	
	private void setSelectionExists(boolean exists){
		SelectionEditor se=(SelectionEditor)vcp.getDocumentEditor().get(SelectionEditor.SELECTION_EDITOR_KEY,null);
		se.setSelectionExists(exists);
		if(cropMenuItem!=null){
			cropMenuItem.setEnabled(exists);
		}
	}
	
	
	/**
	 * Commits the pending shape or edits the ImageSelection, depending on type. The COMMIT_INVERT
	 * and COMMIT_SELECT_ALL branches first call this again with COMMIT_NORMAL and no action
	 * wrapping, which merges pending changes into the action already opened here. Blocking the
	 * frame is undone in finally, so extra unBlock calls before a return also run.
	 */
	private boolean internalCommit(int type, boolean canChangeSelection,boolean wrapChangesInAction) {
		
		// If parentImage is no longer on the canvas, it is looked up again. With an empty canvas
		// there is nothing to commit.
		if(vcp.getCanvas().getIndex(parentImage)==-1){
			updateSelectedImage(false);
			if(vcp.getCanvas().getRealChildCount()==0){
				return false;
			}
			if(parentImage!=null && vcp.getCanvas().getIndex(parentImage)==-1){
				TreePosition.println(parentImage.getRoot());
				throw new RuntimeException("The parent image is still not valid.");
			}
		}
		
		if(parentImage==null){
			return false;
		}
		
		try{
			if(appFrame!=null){
				appFrame.block(getCurrentCursor());
			}
			
			ImageSelection is;
			{
				Object[] children = parentImage.getChildArray();
				is = null;
				// A selection is reused only when it is the image's single child.
				if (children.length == 1
				&& children[0] instanceof ImageSelection) {
					is =(ImageSelection) children[0];
				}
			}
		
			ReplaceImageAction action=null;
		
			if(wrapChangesInAction){
				if(parentImage==null){
					throw new NullPointerException();
				}
				// Locked images are changed without an undoable action.
				if(!parentImage.isLocked()){
					action=new ReplaceImageAction(docEditor,parentImage,is);
				}
			}
			
			if(type==COMMIT_INVERT){
				{
					Object[] children=parentImage.getChildArray();
					if(children.length==0){
						throw new RuntimeException("Cannot invert an empty selected.");
					}
				}
				Area oldShape=is.getShapeArea();
				
				internalCommit(COMMIT_NORMAL,false,false);
				
				if(is==null){
					is=new ImageSelection();
					parentImage.add(is);
				}
				
				is.setAlpha(parentImage.getAlpha());
				is.setShadowActive(false);

				is.invert(oldShape);
				if(canChangeSelection){
					if(is.getShape()!=null){
						setSelectionExists(true);
						vcp.getSelectionModel().setSelection(new Object[]{is});
					}else{
						System.out.println("null selection");
						setSelectionExists(false);
						vcp.getSelectionModel().setSelection(new Object[0]);
						action.setSelectionAfterAction(new Object[0]);
					}
				}
				if(action!=null){
					docEditor.getActionManager().perform(action);
				}
				if(appFrame!=null){
					appFrame.unBlock();
				}
				
				return true;
			}else if(type==COMMIT_SELECT_ALL){
				internalCommit(COMMIT_NORMAL,false,false);
				
				if(is==null){
					is=(ImageSelection)parentImage.getChildAt(0);
				}
				
				if(is==null){
					is=new ImageSelection();
					parentImage.add(is);
				}
				
				is.setAlpha(parentImage.getAlpha());
				is.setShadowActive(false);
				is.selectAll();
				
				if(canChangeSelection){
					if(action!=null){
						action.setSelectionAfterAction(new Object[]{is});
					}else{
						vcp.getSelectionModel().setSelection(new Object[]{is});
					}
				}
				
				if(action!=null){
					docEditor.getActionManager().perform(action);
				}
				
				setSelectionExists(true);
				
				{// make sure the transform controls know what VisualMember to transform
					VisualTransformControls vtc=(VisualTransformControls)docEditor.get("visualTransformControls",null);
					if(vtc.isImageMode()){
						vtc.resetWarpHandles();
					}
				}
				
				if(appFrame!=null){
					appFrame.unBlock();
				}
				
				return true;
			}else{			
				// The pending shape is in abstract space. It is turned into image space so it can
				// be merged with the ImageSelection.
				Shape shape=(Shape)parentImage.getTransientValue(SELECTION);
				
				// always clear out the selection cache -- this is a new 
				// selection for sure.
				parentImage.setTransientValue(SELECTION,null);
				parentImage.setTransientValue(SCREEN_SELECTION,null);

				Rectangle bounds=null;
				
				
				/* The selection area needs to be converted
				into the image's coordinate space.
				*/
				AffineTransform t=parentImage.getTransform();
				Area area=null;
				if(shape!=null){
					Shape iShape=t.createTransformedShape(shape);
					area=new Area(iShape); // create a new area so that we don't keep a reference to the cached shape
					bounds=area.getBounds();
				}
				
				/* If there is no region selected, then there is
				no reason to create a new selection region
				*/
				if(bounds!=null){
					// A shape with no area adds nothing, and no selection is made.
					if(bounds.width!=0 && bounds.height!=0){
						if(is==null){
							is=new ImageSelection();
							parentImage.add(is);
						}
						
						is.setAlpha(parentImage.getAlpha());
						is.setShadowActive(false);
						is.addShape(area);
						
						if(canChangeSelection){
							if(action!=null){
								action.setSelectionAfterAction(new Object[]{is});
							}else{
								vcp.getDocumentEditor().getSelectionModel().setSelection(new Object[]{is});
							}
							is.setSelected(true);
							setSelectionExists(true);
						}
						
						if(action!=null){
							docEditor.getActionManager().perform(action);
						}

						parentImage.setTransientValue(SELECTION, null);

						{// make sure the transform controls know what VisualMember to transform
							VisualTransformControls vtc=(VisualTransformControls)vcp.getDocumentEditor().get("visualTransformControls",null);
							if(vtc.isImageMode()){
								vtc.resetWarpHandles();
							}
						}

						if(appFrame!=null){
							appFrame.unBlock();
						}
						
						return true;
					}
					if(appFrame!=null){
						appFrame.unBlock();
					}
				}else{
					// With no pending shape, the existing selection is committed or removed.
					// Duplicate commits a copy and keeps the selection, so the selection model is
					// left unchanged.
					if(is!=null && is.getShape()!=null){
						if(type==COMMIT_DUPLICATE){
							is.commit();
							setSelectionExists(true);
							canChangeSelection=false;
						}else if(type==COMMIT_REMOVE){
							is.clear();
							setSelectionExists(false);
						}else{
							is.commit();
							is.clear();
							setSelectionExists(false);
						}
						
						if(canChangeSelection){
							if(action!=null){
								action.setSelectionAfterAction(new Object[]{is.getParent()});
							}else{
								vcp.getSelectionModel().setSelection(new Object[]{is.getParent()});
							}
						}
						if(action!=null){
							docEditor.getActionManager().perform(action);
						}	
						if(appFrame!=null){
							appFrame.unBlock();
						}
						
						return true;
					}
					if(appFrame!=null){
						appFrame.unBlock();
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}finally{
			if(appFrame!=null){
				appFrame.unBlock();
			}			
		}
		return false;
	}
	
	/* ==================================================================================================== */
	
	/**
     * Crops the current image to the current selection.
     */
	public void cropImage(){
		try{
			if(appFrame!=null){
				appFrame.block();
			}
			
			if(parentImage.getChildAt(0)==null){
				CropCanvasAction action=new CropCanvasAction(vcp.getDocumentEditor(),parentImage);
				vcp.getDocumentEditor().getActionManager().perform(action);
			}else{			
				CropCanvasAction action=new CropCanvasAction(vcp.getDocumentEditor(),(ImageSelection)parentImage.getChildAt(0));
				vcp.getDocumentEditor().getActionManager().perform(action);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(appFrame!=null){
				appFrame.unBlock();
			}
		}		
	}
	
	
	/**
	Always returns false.
	*/
	public boolean contains(VisualComponent c, Point2D p){
		return false; 
	}
	  
	/**
	 * Copies the current selection to the ClipboardManager.
	 */
	public boolean copySelection(){
		if(parentImage==null || parentImage.getRealChildCount()==0 || !inSelectionMode){
			return super.copySelection();
		}
		if(!hasSelection()){
			return super.copySelection();
		}
		
		Object[] children=parentImage.getChildArray();
		
		/* Unless pasting in marquee mode, selections
		are copied as new VisualImages.
		*/
		for(int i=0;i<children.length;i++){
			 // Unless pasting is done in marquee mode, a copied ImageSelection has its transform
			 // applied and becomes a separate VisualImage.
			 if(pasteInMarqueeMode==false
			 && children[i] instanceof ImageSelection
			){
			 	ImageSelection is=(ImageSelection)children[i];
			 	is=(ImageSelection)is.clone();
				is.commitTransform();
			 	children[i]=new VisualImage(is);
			 }else{
			 	children[i]=((VisualMember)children[i]).clone();
			 }
		}
	
		// The first child is passed as the leading item of the clipboard vector.
		PaintableVector vector=new PaintableVector(
				children,
				children[0]
		);
		ClipboardManager.postClipboardContents(vector);
		
		return true;
	}
	
	public boolean cutSelection(){
		if(parentImage==null || !inSelectionMode){
			return false;
		}else{
			boolean copied=copySelection();
			if(copied){
				deleteSelection();
				return true;
			}
			return false;
		}		
	}
	
	public boolean duplicateSelection(){
		if(!inSelectionMode || parentImage==null || !hasSelection()){
			return false;
		}
		
		if(!hasSelection()){
			return false;
		}else{
			commitChanges(COMMIT_DUPLICATE);
			return true;
		}
	}
	
	/**
	 * Deletes/Clear the current selection out of the current image.
	 */
	public boolean deleteSelection(){
		if(parentImage==null || !inSelectionMode){
			return super.deleteSelection();
		}
		if(!hasSelection()){
			return super.deleteSelection();
		}
		
		Object[] children=parentImage.getChildArray();
		if(children.length>0){
			commitChanges(COMMIT_REMOVE);
			return true;
		}else{
			return super.deleteSelection();
		}
	}
	
	/**
	 * Ignored by this listener.
	 */
	public void eventWasConsumed(AWTEvent e){
	}

	/* 
	 * Uses the transform controls' cursor when the point is over them.
	 */
	public Cursor getCursor(MouseEvent e, Point2D p){
		VisualTransformControls vtc=(VisualTransformControls)vcp.getDocumentEditor().get("visualTransformControls",null);
		if(vtc.contains(null,p)){
			return vtc.getCursor(e, p);
		}else{
			return getCursor(e);
		}
	}
	
	/*
	 * Caching of the selection shapes.
	 */
	
	/**
	 * This is the repository of the objects we are listening to, and 
	 * the listeners themselves.
	 */
	private Hashtable objectsListenedTo = new Hashtable();
	
	private static final String SCREEN_SELECTION="screen_selection_shape";
	
	private static final String SELECTION="selection_shape";
	
	private void registerForCaching(ImageSelection is) {
		if (!objectsListenedTo.containsKey(is)) {
			MarqueeCachingListener listener = new MarqueeCachingListener(is);
			objectsListenedTo.put(is, listener);
			is.addPropertyChangeListener(listener);
		}

	}
	/*
	 * End Caching Stuff
	 */
	
	/**
	Used to keep State when we delegate mouse
	events to the normalVCPListener object. 
	*/
	private int recursionCtr=0;
	
	/**
	 * Painting in Marquee mode includes drawing a selection rectangle/polygon.
	 */
	public boolean paint(
		Graphics2D g,
		VisualComponent c,
		AffineTransform screenTransform,
		AffineTransform abstractTransform)
	{
		if (inSelectionMode == false) {
			return false;
		}
		
		// When the normal listener is in charge, it paints everything. recursionCtr stops this
		// from repeating if that call paints this listener again.
		if (delegateMouseEvents && c == null && recursionCtr == 0) {
			
			recursionCtr++;
			
			normalVCPListener.paint(
				g,
				c,
				vcp,
				screenTransform,
				abstractTransform
			);
			
			recursionCtr--;
			
			return true;
		}
		
		// dotCtr is computed here but not read again.
		int dotCtr = (int) (System.currentTimeMillis() % 1000);
		dotCtr /= 250;
	
		/* If the thing being painted is
		the whole image, then draw the
		contour of the selection.
		*/
		if (c == null && parentImage != null) {
			Shape shape = (Shape) parentImage.getTransientValue( SCREEN_SELECTION);
			// A missing screen shape means the selection changed, so the offscreen marquee is
			// redrawn from the start.
			boolean resetImage = shape == null;
			
			/* Compute and cache the selection
			shape in screen coordinates.
			*/
			if (shape == null) {
				Shape sourceShape =
					(Shape) parentImage.getTransientValue(SELECTION);
				
				shape = vcp.transformToScreen(sourceShape);
			
				parentImage.setTransientValue(SCREEN_SELECTION, shape);
			}
			
			/* Use the selection shape
			to create the cached path.
			*/
			if (shape == null
				&& parentImage.getChildAt(0) instanceof ImageSelection)
			{
				ImageSelection is = (ImageSelection) parentImage.getChildAt(0);
				registerForCaching(is);

				Shape sourceShape = is.getShape();

				if (sourceShape != null) {
					sourceShape = 
						((VisualMember)(parentImage).getChildAt(0)).getTransform().createTransformedShape(sourceShape);

					VisualTransformControls vtc =
						(
							VisualTransformControls) vcp
								.getDocumentEditor()
								.get(
								"visualTransformControls",
								null
							);

					Transform transform = vtc.getTransform();

					if (transform != null) {
						sourceShape =
							transform.transform(
								sourceShape
							);
					}

					shape = vcp.transformToScreen(sourceShape);

					parentImage.setTransientValue(SCREEN_SELECTION, shape);
				}
			}

			if (shape != null) {
				g.setTransform(screenTransform);
				RenderingHints oldHints = g.getRenderingHints();
				g.setRenderingHints(VisualComponent.previewHints);
				Stroke oldStroke = g.getStroke();
				
				/*
				The marquee is drawn into a translucent
				image the size of the content panel,
				which is then drawn onto the screen.
				*/
				Rectangle sb=vcp.getContentPanel().getBounds();
				// The offscreen image follows the content panel's size. Zero or negative sizes are
				// raised to 1 pixel because an image cannot be created with them.
				if( marqueeImage!=null
				&&(
					(marqueeImage.getWidth()!=sb.width)
					||(marqueeImage.getHeight()!=sb.height)
				)){
					ImageUtilities.checkinImage(marqueeImage);
					marqueeImage=null;
				}
				
				if(marqueeImage==null){
					// setup
					int iw=sb.width;
					int ih=sb.height;
					if(iw<=0){
						iw=1;
					}
					if(ih<=0){
						ih=1;
					}
					
					marqueeImage=ImageUtilities.createBufferedImage(iw,ih);
				}
				
								
				Graphics2D g2 = marqueeImage.createGraphics();
				g2.setRenderingHints(VisualComponent.previewHints);
				
				/*  If we are resetting the image, then first, clear the old marquee. 
					We store a reference to the last Rectangle to be processed.
				 */
				if(resetImage){
					g2.setComposite(AlphaComposite.Clear);
					if(marqueeLast!=null){
						g2.fill(marqueeLast);
					}
					// new marquee
					g2.setComposite(AlphaComposite.SrcOver);
					g2.setPaint(Color.BLACK);
					g2.setStroke(tempStroke);					
					g2.draw(shape);
				}
				
				/*
				* Set up the rectangle variable (the bounds slightly bigger than the actual).
				*/
				
				if(marqueeLast==null){
					marqueeLast=new Rectangle();
				}
				
				/*
				 * Fill the marquee outline with the marching ants pattern.
				 */
				g2.setComposite(AlphaComposite.SrcIn);
				if(marqueeAntTimer==0L
				||((System.currentTimeMillis()-marqueeAntTimer)>250)){
					marqueeAntCtr++;
					
					if(marqueeAntCtr>=marqueeAnts.length){
						marqueeAntCtr=0;
					}
					marqueeAntTimer=System.currentTimeMillis();
				}
				
				g2.setPaint(marqueeAnts[marqueeAntCtr]);
				Rectangle rs=shape.getBounds();
				// The rectangle is grown by one pixel on each side so the stroke edges are
				// included. The same rectangle is cleared on the next reset.
				marqueeLast.setRect(rs.x-1,rs.y-1,rs.width+2,rs.height+2);
				g2.fill(marqueeLast);
				
				g2.dispose();
				
				int x1=marqueeLast.x;
				int y1=marqueeLast.y;
				int x2=marqueeLast.x+marqueeLast.width;
				int y2=marqueeLast.y+marqueeLast.height;
				// The same rectangle is used as source and destination, so only the marquee area
				// is copied onto the screen.
				g.drawImage(
					marqueeImage,
					x1, // dx1
					y1, // dy1
					x2, // dx2
					y2, // dy2
					x1, // sx1
					y1, // sy1
					x2, // sx2
					y2, // sy2
					null
				);
				
				g.setRenderingHints(oldHints);
				g.setStroke(oldStroke);
				g.setTransform(abstractTransform);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true if something was pasted.
	 */
	public boolean pasteFromClipboard(){
		if(!pasteInMarqueeMode){
			return false;
		}
	
		
		Object obj=ClipboardManager.getClipboardContents(new String[0]);
		VisualMember[] m=getVisualMembers(obj);
		
		if(
			m.length>0
		&& m[0] instanceof ImageSelection
		){
			try{
				if(appFrame!=null){
					appFrame.block();
				}
				
				ImageSelection is=null;
				// Only a single copied ImageSelection is pasted. If one already exists, it is
				// committed and then given the pasted contents, so the image keeps one selection
				// child.
				if(m.length==1 && m[0] instanceof ImageSelection){
					is=(ImageSelection) ((ImageSelection)m[0]).clone();
				}
				if(is==null){
					return false;
				}
				
				vcp.setMode(VisualCanvasPanel.MARQUEE_MODE);
				if(parentImage==null){
					return false;
				}

				ReplaceImageAction action=new ReplaceImageAction(docEditor,parentImage,is);
				
				is.setAlpha(parentImage.getAlpha());
				is.setShadowActive(false);
				
				ImageSelection existingSelection=(ImageSelection)parentImage.getChildAt(0);
				if(existingSelection!=null){
					existingSelection.commit();
					existingSelection.assign(is); // copy the ImageSelection object.
											
					vcp.getSelectionModel().setSelection(new Object[]{existingSelection});
					action.setSelectionAfterAction(new Object[]{existingSelection});
				}else{
					parentImage.add(is);
								
					vcp.getSelectionModel().setSelection(new Object[]{is});
					action.setSelectionAfterAction(new Object[]{is});
				}
				
				docEditor.getActionManager().perform(action);
				
			}catch(LockedException e){
				e.printStackTrace();
				return false;
			}finally{
				if(appFrame!=null){
					appFrame.unBlock();
				}			
			}
			return true;
		}else{
			return false;
		}
	}
	
	/**
	A flag to say whether or not
	to paste new VisualMembers
	ImageSelections, or VisualImages
	containing those ImageSelections.
	*/
	private boolean pasteInMarqueeMode=false;
	
	/**
	Sets whether pastes are made in
	marquee mode.
	*/
	public void setPasteInMarqueeMode(boolean paste){
		pasteInMarqueeMode=paste;
	}
	
	/**
	Returns the value also set using
	{@link #setPasteInMarqueeMode(boolean)}.
	*/
	public boolean isPasteInMarqueeMode(){
		return pasteInMarqueeMode;
	}
	
	/**
	Used to create new VisualMembers 
	*/
	public VisualMember[] getVisualMembers(Object obj){
		if(obj instanceof VisualMember){
			return new VisualMember[]{(VisualMember)obj};
		}
		
		if(obj instanceof List){
		List v=(List)obj;
		// Entries that cannot be turned into a VisualMember leave null gaps. These are packed out,
		// so the result holds only converted members, in their original order.
		VisualMember[] members=new VisualMember[v.size()];
			int ctr=0;
			for(int i=0;i<v.size();i++){
			   Object e=v.get(i);
				if(e instanceof VisualMember){
					 members[i]=(VisualMember)e;
					 ctr++;
				}else{		
					try{
						VisualMember[] t=VisualMember.createVisualMember(e,null);
						if(t!=null){
							e=t[0];
							members[i]=(VisualMember)e;
							ctr++;
						}
					}catch(Exception ex){
						ErrorManager.println(ex);
					}
				}
			}
			VisualMember[] m=new VisualMember[ctr];
			ctr=0;
			for(int i=0;i<members.length;i++){
				if(members[i]!=null){
					m[ctr++]=members[i];
				}
			}
			return m;
		}else{
			try{
				return VisualMember.createVisualMember(obj,null);
			}catch(Exception ex){
				ErrorManager.println(ex);
				return new VisualMember[0];
			}
		}
	}
	
	/**
	Events are handled by the mouse and key
	listener methods instead; always returns false.
	*/
	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform){
		return false;
	}
	
	public boolean selectAll(){
		if(inSelectionMode && parentImage!=null){
			commitChanges(COMMIT_SELECT_ALL);
			return true;
		}
		return false;
	}
	
	public boolean unselect(){	
		if(inSelectionMode && parentImage!=null){
			if(commitChanges()){
				return true;
			}
			return super.unselect();
		}else{
			return false;
		}
	}
	
	/**
	Sets the cursor the {@link VisualCanvasPanel} pointer 
	to a particular {@link java.awt.Cursor}.
	@param c The cursor to use.
	@see #setCursor(MouseEvent)
	*/
	public void setCursor(Cursor c){
		vcp.getContentPanel().setCursor(c);
	}
	
	/**
	Figures out the correct {@link java.awt.Cursor} to use, and
	calls {@link #setCursor(Cursor)}.
	@see #getCursor(MouseEvent)
	*/
	private void setCursor(MouseEvent e){
		Cursor c=getCursor(e);
		if(c!=null){
			setCursor(c);
		}
	}
	
	/**
	Cursors
	@see #setCursor(MouseEvent)
	*/
	private Cursor getCursor(MouseEvent e){
		if(inSelectionMode && parentImage!=null){
			if( vcp.getDocumentEditor()==null){
				return null;
			}
			boolean overSelection=false;
					
			Point2D p=vcp.transformToAbstract(e.getPoint());
			VisualTransformControls vtc=(VisualTransformControls)vcp.getDocumentEditor().get("visualTransformControls",null);
			if(vtc==null){
				return null;
			}
			
			for(int i=0;i<parentImage.getRealChildCount();i++){
				VisualMember m=(VisualMember)parentImage.getChildAt(i);
			
				/*Always get into the area of the 
				transform-controls, if they exist.*/
				
				if(vtc!=null && vtc.isImageMode()){
					if(vtc.contains(m,p)){
						overSelection=true;
					}
				}else if(
				m instanceof ImageSelection 
				&& ((ImageSelection)m).getShape()!=null 
				&& m.contains(
					p,
					true
				) ){
					overSelection=true;
				}
			}
			
			if(overSelection){
				return arrowCursor;
			}else{
				return getCurrentCursor();
			}
		}else{
			return null;
		}
	}
	
	private Cursor getCurrentCursor(){
		int mode=PreferenceManager.roaming.getInt( Selection.TYPE_KEY,Selection.MODE_RECT);
		
		if(mode==Selection.MODE_WAND){
			return wandCursor;
		}else if(mode!=Selection.MODE_LASSO){
			 return crosshairCursor;
		}else{
			 return lassoCursor;
		}
	}
	
	public boolean hasSelection(){
		if(!inSelectionMode){
			return false;
		}
		if(parentImage==null){
			return false;
		}
		if(parentImage.getChildAt(0) instanceof ImageSelection){
			return ((ImageSelection)parentImage.getChildAt(0)).hasShape();
		}else{
			return false;
		}
	}
	
	/*

	MouseListener, MouseMotionListener, and event handler stuff follows

	*/
	public void mouseClicked(MouseEvent e){}
	public void mouseEntered(MouseEvent e){
		mouseMoved(e);
	}
	public void mouseExited(MouseEvent e){
	}
	
	/**
		NORMAL / MARQUEE TWO-STAGE PROCESSING
	*/
	
	/*
	The mouse events can get processed in two modes. In one 
	mode, the user selects some region. In the second mode,
	the user moves/rotates/scales a selected image region.
	
	When a mouse press lands on the transform controls or on
	an existing ImageSelection, the delegateMouseEvents flag is
	set to true. While it is set, the mouse events are translated
	and passed to the normalVCPListener. The flag is cleared
	again when the mouse is released.
	*/
	boolean delegateMouseEvents=false;
	Hashtable originalImages=new Hashtable();
	
	int dragDX,dragDY;
	
	public void mousePressed(MouseEvent e){
		realDraggedLoc=null;
		realClickLoc=e.getPoint();
		clickLoc=vcp.transformToAbstract(realClickLoc);
		// see if the Transform Controls are being used
		VisualTransformControls vtc=(VisualTransformControls)vcp.getDocumentEditor().get("visualTransformControls",null);
		// A press on the transform controls goes to the normal listener, and delegateMouseEvents
		// stays set until release. recursionCtr stops the delegated call from coming back here.
		if(vtc.contains(null,clickLoc)){
			delegateMouseEvents=true;
			recursionCtr++;
			normalVCPListener.mousePressed(e);
			recursionCtr--;
			return;
		}
		// constrain availability of selection only to this object
		constrainToSelectedImage(clickLoc);
		
		delegateMouseEvents=false;
		
		polygon.reset();
		polygon.moveTo((float)clickLoc.getX(),(float)clickLoc.getY());
		
		if(parentImage!=null && OSTricks.usingTiger){
			ImageUtilities.prepImageForTiger(parentImage.getBufferedImage());
		}

		/* Delegate all the events to the 
		NormalVCPListener for processing if
		any ImageSelection would receive
		the mouse event.
		*/
		if(parentImage!=null && recursionCtr==0){
			for(int i=0;i<parentImage.getRealChildCount();i++){
				VisualMember m=(VisualMember)parentImage.getChildAt(i);
				if(m instanceof ImageSelection){
					Shape area=((ImageSelection)m).getShape();
					Shape shape=area;
					Point2D p=clickLoc;
					if(vtc.isImageMode() && area!=null){
						shape=vtc.getTransform().transform(area);
						p=vtc.getTransform().transform(clickLoc,null);
					};
					Point2D inverseLoc=null;
					try{
						// If the transform cannot be inverted, inverseLoc stays null and this
						// member is skipped.
						inverseLoc=m.getTransform().createInverse().transform(clickLoc,null);
					}catch(Exception ex){
						// ignored; inverseLoc stays null
					}
					if(shape!=null && shape.contains(inverseLoc)){
						vcp.getSelectionModel().setLeadingSelection(m);
						delegateMouseEvents=true;
						recursionCtr++;
						Point2D screenLoc=vcp.transformToScreen(p);
						// reset the point of the mouse event to the actual abstract image position
						{
							// Adding .5 before the cast rounds to the nearest pixel. The offset is
							// kept in dragDX/dragDY so that drag events get the same translation.
							int newX=(int)(screenLoc.getX()+.5);
							int newY=(int)(screenLoc.getY()+.5);
							dragDX=newX-e.getX();
							dragDY=newY-e.getY();
							e.translatePoint(dragDX,dragDY);
						}
						// if the alt key is down, then there needs to be a clone before processing the event
						if(e.isAltDown()){
							// duplicate the selection
							duplicateSelection();
							/*
							 * recreate the MouseEvent so there is no interference with the
							 * NormalVCPListener cloning.
							 */
							e=new MouseEvent(
								(Component)e.getSource(),
								e.getID(),
								e.getWhen(),
								0, // modifiers removed
								e.getX(),
								e.getY(),
								e.getClickCount(),
								e.isPopupTrigger()
							);
						}
						// Shift is removed from the delegated press by rebuilding the event with
						// zero modifiers.
						if(e.isShiftDown()){
							e=new MouseEvent(
								(Component)e.getSource(),
								e.getID(),
								e.getWhen(),
								0, // modifiers removed
								e.getX(),
								e.getY(),
								e.getClickCount(),
								e.isPopupTrigger()
							);
						}
						normalVCPListener.mousePressed(e);
						recursionCtr--;
						return;
					}					
				}
			}
		}
		int mode=PreferenceManager.roaming.getInt(Selection.TYPE_KEY,Selection.MODE_RECT);
		
		// the wand ignores clicks outside of the selected image
		{
			Point2D abstractLocation=vcp.transformToAbstract(realClickLoc);
			// clickLoc was clamped to the image bounds, so when it differs from the raw abstract
			// point the click was outside the image and the wand does nothing.
			if(mode==Selection.MODE_WAND && !abstractLocation.equals(clickLoc)){
				return;
			}
		}	
		
		// Any pending selection is committed before a new one starts.
		commitChanges();
		
		if(mode==Selection.MODE_WAND){
			if(parentImage==null){
				return;
			}
			
			if(appFrame!=null){
				appFrame.block();
			}
			
			try{
				BufferedImage original=parentImage.getBufferedImage();
				
			
				/* Create a clone buffered image, with the
				clipped area of the image cleared.
				*/
				if(parentImage!=null && OSTricks.usingTiger){
					ImageUtilities.prepImageForTiger(original);
				}
				// Clipped-away pixels are cleared in a working copy so the flood fill cannot
				// spread into them. The copy is checked back in further down.
				BufferedImage image=ImageUtilities.checkoutImage(original.getWidth(),original.getHeight(),BufferedImage.TYPE_INT_ARGB,true);
				Graphics2D g=image.createGraphics();
				g.setRenderingHints(VisualComponent.qualityHints);
				g.drawImage(original,0,0,null);
				Shape oldClipping=parentImage.getClipping();
				if(oldClipping!=null){
					g.setComposite(AlphaComposite.Clear);
					g.fill(parentImage.getClipping());
				}
				g.dispose();
				
				// The seed is moved into image space and then made relative to the image bounds'
				// origin, because the flood fill works in pixel coordinates. For example, a click
				// that maps to (130,80) with bounds at (100,50) seeds pixel (30,30).
				Point2D seedPoint=parentImage.getTransform().transform(clickLoc,null);
				seedPoint.setLocation(
					seedPoint.getX()-parentImage.getBounds(false,true).getX(),
					seedPoint.getY()-parentImage.getBounds(false,true).getY()
				);
				long t=System.currentTimeMillis();
				FloodFiller ff=new FloodFiller();
				float tolerance=PreferenceManager.roaming.getFloat(Selection.WAND_TOLERANCE,.5f);

				BufferedImage mask=ff.makeMask(
					image,  
					(int)seedPoint.getX(),
					(int)seedPoint.getY(),
					tolerance
				);

				t=System.currentTimeMillis();
				GeneralPath shape=filterImages(original,image,mask,false);
				// The traced path is in pixel coordinates, so it gets the bounds offset to line up
				// with the image space used by the selection.
				shape.transform(
					AffineTransform.getTranslateInstance(
						parentImage.getBounds(false,true).getX(),
						parentImage.getBounds(false,true).getY()
					)
				);
				t=System.currentTimeMillis()-t;
				
				ImageUtilities.checkinImage(mask);
				Rectangle r=shape.getBounds();
				
				// A wand hit with zero width or height makes no selection and leaves the current
				// one as it is.
				if (r.width == 0 || r.height == 0) {
					return;
				}
				ReplaceImageAction action=new ReplaceImageAction(docEditor,parentImage,null);

				ImageSelection is=(ImageSelection)parentImage.getChildAt(0);

				// if no selection exists, then create one
				if(is==null){
					is=new ImageSelection();
					parentImage.add(is);
				}else{// make sure existing selection area is clear
					is.clear();
				}
				is.setAlpha(parentImage.getAlpha());
				is.setShadowActive(false);
				is.addShape(shape);
				
				vcp.getSelectionModel().setSelection(new Object[]{is});
							
				// repaint right away so the new selection shows
				repainter.run();
				setCursor(arrowCursor);
				updateSelectionEditor();

				ImageUtilities.checkinImage(image);
				image = null;

				parentImage.setTransientValue(SELECTION, null);
				parentImage.setTransientValue(SCREEN_SELECTION, null);
				
				action.setSelectionAfterAction(new Object[]{is});
				docEditor.getActionManager().perform(action);
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				if(appFrame!=null){
					appFrame.unBlock();
				}
			}
		}else{
			setCursor(e);
		}
	}
	
	public void mouseReleased(MouseEvent e){
		draggedLoc=null;
		realDraggedLoc=null;
		dragDX=0;
		dragDY=0;
		
		// Release clears the delegation flag only after the normal listener has handled it.
		// clickWasClone is reset first.
		if(delegateMouseEvents && recursionCtr==0){
			recursionCtr++;
			
			normalVCPListener.clickWasClone=false;
			normalVCPListener.mouseReleased(e);
			recursionCtr--;
			delegateMouseEvents=false;		
			return;
		}
		mouseDragged(e);
		
		int mode=PreferenceManager.roaming.getInt(Selection.TYPE_KEY,Selection.MODE_RECT);
		
		if(parentImage!=null && OSTricks.usingTiger){
			ImageUtilities.prepImageForTiger(parentImage.getBufferedImage());
		}
				
		/* Close out the lasso path before committing; with no image there is nothing to select.
		*/
		if(mode==Selection.MODE_LASSO && parentImage!=null){
			// make sure it encloses something
			polygon.lineTo((float)clickLoc.getX(),(float)clickLoc.getY());
			polygon.closePath();	
			
			if(polygon.getBounds().width>0 && polygon.getBounds().height>0){
				setCursor(arrowCursor);
			}else{
				setCursor(lassoCursor);
			}
			
			parentImage.setTransientValue(SELECTION,polygon);
		}
		
		// The wand already made its selection on press, so release commits only the other modes.
		if(mode!=Selection.MODE_WAND){
			commitChanges();
		}
	}
	
	
	/**
	This method is used by the wand tool. When it is
	combined with the mask created by the FloodFiller,
	it produces a shape that forms the boundary for the
	contiguous color field.
	*/
	private GeneralPath filterImages(
		BufferedImage original, 
		BufferedImage image,
		BufferedImage mask,
		boolean changeOriginal){
		
		// clear the pixels of each image outside/inside the filled region
		int w=original.getWidth(), h=original.getHeight();
		// The three arrays come from Closet and must be returned to it at the end. All three are
		// sized w*h of the original, so the image and mask must have the same width and height.
		int[] originalPixels=Closet.getIntArray(w*h);
		int[] imagePixels=Closet.getIntArray(w*h);
		int[] maskPixels=Closet.getIntArray(w*h);

		original.getRaster().getDataElements(0,0,w,h,originalPixels);
		image.getRaster().getDataElements(0,0,w,h,imagePixels);
		// we go through sections based on the filled region, based on the mask
		mask.getRaster().getDataElements(0,0,w,h,maskPixels);
		
		int i=-1;
		
		for(int index=0;index<maskPixels.length;index++){
			// Only the RGB bits are kept, so mask values fall between 0 and 16777215. Zero counts
			// as inside the filled region and 16777215 as outside. The trace below uses "< 256" to
			// mean inside.
			int pixel=maskPixels[index]&0xffffff;

			// Inside pixels are cleared from the original's copy of the pixels, and outside pixels
			// are cleared from the working image. i records the first inside pixel in scan order,
			// which is where the first outline starts.
			if(pixel==0){
				originalPixels[index]=0;

				if(i==-1){
					i=index;
				}
			}else{
				imagePixels[index]=0;
			}
			maskPixels[index]=pixel;
		}
		
		if(changeOriginal){
			original.getRaster().setDataElements(0,0,w,h,originalPixels);
		}
		
		image.getRaster().setDataElements(0,0,w,h,imagePixels);

		long time=System.currentTimeMillis();

		int RIGHT=0;
		int LEFT=1;
		int UP=2;
		int DOWN=3;

		int direction=RIGHT;

		// Even-odd winding makes an inner outline of a hole cancel the outer region instead of
		// adding to it.
		GeneralPath p=new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		
		boolean hitsExist=i!=-1;
		
		for(;hitsExist;){
			int startY=i/w;
			int startX=i-startY*w;
				
			// trace the outline of the region, starting at i
			p.moveTo(startX,startY);
			int x=startX;
			int y=startY;
			
			int px=startX, py=startY;
			// The loop must run at least once because it starts on its own end point; it stops
			// when the walk returns to (startX,startY). Visited pixels are set to 255, which keeps
			// them below 256 so they still count as inside.
			for(boolean hasRunOnce=false;!hasRunOnce || (x!=startX || y!=startY);){
				hasRunOnce=true;

				maskPixels[y*w+x]=255;
				if(direction==RIGHT){						// moving right
					// The walk tries left of travel first, then straight, then right, then back.
					// This keeps the region on one side while the path follows pixel edges. Each
					// turn adds a corner at a pixel boundary, so coordinates run from 0 to w and
					// from 0 to h.
					if(y>0 && maskPixels[(y-1)*w+x]<256){ 			// direction=up
						px=x+1;
						p.lineTo(px,py);
						y--;
						direction=UP;
					}else if(x<w-1 && maskPixels[y*w+(x+1)]<256){	// direction=right
						x++;
					}else if(y<h-1 && maskPixels[(y+1)*w+x]<256){	// direction=down
						px=x+1;
						p.lineTo(px,py);
						y++;
						direction=DOWN;
					}else{											// direction=left
						px=x+1;
						p.lineTo(px,py);
						x--;
						direction=LEFT;
					}
				}else if(direction==DOWN){					// moving down
					if(x<w-1 && maskPixels[y*w+(x+1)]<256){		// direction=right
						py=y+1;
						p.lineTo(px,py);
						x++;
						direction=RIGHT;
					}else if(y<h-1 && maskPixels[(y+1)*w+x]<256){	// direction=down
						y++;
					}else if(x>0 && maskPixels[y*w+(x-1)]<256){	// direction=left
						py=y+1;
						p.lineTo(px,py);
						x--;
						direction=LEFT;
					}else{											// direction=up
						py=y+1;
						p.lineTo(px,py);
						y--;
						direction=UP;
					}
				}else if(direction==LEFT){					// moving left
					if(y<h-1 && maskPixels[(y+1)*w+x]<256){	// direction=down
						px=x;
						p.lineTo(px,py);
						y++;
						direction=DOWN;
					}else if(x>0 && maskPixels[y*w+(x-1)]<256){	// direction=left
						x--;
					}else if(y>0 && maskPixels[(y-1)*w+x]<256){	// direction=up
						px=x;
						p.lineTo(px,py);
						y--;
						direction=UP;
					}else{											// direction=right
						px=x;
						p.lineTo(px,py);
						x++;
						direction=RIGHT;
					}
				}else if(direction==UP){					// moving up
					if(x>0 && maskPixels[y*w+(x-1)]<256){	// direction=left
						py=y;
						p.lineTo(px,py);
						x--;
						direction=LEFT;
					}else if(y>0 && maskPixels[(y-1)*w+x]<256){	// direction=up
						y--;
					}else if(x<w-1 && maskPixels[y*w+(x+1)]<256){	// direction=right
						py=y;
						p.lineTo(px,py);
						x++;
						direction=RIGHT;
					}else{											// direction=down
						py=y;
						p.lineTo(px,py);
						y++;
						direction=DOWN;
					}
				}
			}
			p.closePath();
			/*
			Find the next i value to be considered
			*/
			startY=i/w;
			startX=i-startY*w;
			
			// The scan resumes at the start of the last outline and looks for an untraced inside
			// pixel (value still 0) that borders an outside pixel (16777215). The side that
			// touches outside sets the start direction. Setting x=w and y=h ends both loops early.
			i=-1;
			for(y=startY;y<h;y++){
				int rowStart=y*w;
				for(x=(y==startY)?startX:0;x<w;x++){
					int maskValue=maskPixels[rowStart+x];
					if(maskValue==0){
						// Traced pixels now hold 255 and are skipped, so each outline is traced
						// only once and the outer loop ends.
						if(x!=0 && maskPixels[rowStart+x-1]==16777215){
							direction=UP;
							i=rowStart+x;
							x=w;
							y=h;
						}else if(x!=w-1 && maskPixels[rowStart+x+1]==16777215){
							direction=DOWN;
							i=rowStart+x;
							x=w;
							y=h;
						}else if(y!=0 && maskPixels[rowStart-w+x]==16777215){
							direction=RIGHT;
							i=rowStart+x;
							x=w;
							y=h;
						}else if(y!=h-1 && maskPixels[rowStart+w+x]==16777215){
							direction=LEFT;
							i=rowStart+x;
							x=w;
							y=h;
						}
					}
				}
			}
			hitsExist=i!=-1;
		}
		time=System.currentTimeMillis()-time;

		Closet.putIntArray(originalPixels);
		Closet.putIntArray(imagePixels);
		Closet.putIntArray(maskPixels);

		return p;
	}
	
	/**
	 * Clamps p to parentImage's bounds in place. When no image is selected, p is left unchanged.
	 */
	private void constrainToSelectedImage(Point2D p){
		if(parentImage==null){
			return;
		}
		
		Rectangle2D r=parentImage.getBounds();
		if(p.getX()<r.getX()){
			p.setLocation(r.getX(),p.getY());
		}
		if(p.getY()<r.getY()){
			p.setLocation(p.getX(),r.getY());	
		}
		if(p.getX()>r.getX()+r.getWidth()){
			p.setLocation(r.getX()+r.getWidth(),p.getY());
		}
		if(p.getY()>r.getY()+r.getHeight()){
			p.setLocation(p.getX(),r.getY()+r.getHeight());
		}
	}
	
	public void mouseDragged(MouseEvent e){
		if(parentImage==null){
			return;
		}

		realDraggedLoc=e.getPoint();
		
		draggedLoc=vcp.transformToAbstract(e.getPoint());
		
		// Delegated drags get the same offset that was applied on press.
		if(delegateMouseEvents && recursionCtr==0){
			recursionCtr++;
			e.translatePoint(dragDX,dragDY);
			normalVCPListener.mouseDragged(e);
			recursionCtr--;
			return;
		}
		
		int mode=PreferenceManager.roaming.getInt(Selection.TYPE_KEY,Selection.MODE_RECT);
		
		// keep the dragged point inside the selected image
		constrainToSelectedImage(draggedLoc);
		
		if(mode==Selection.MODE_LASSO){
			setCursor(lassoCursor);
			polygon.lineTo((float)draggedLoc.getX(),(float)draggedLoc.getY());
			
			parentImage.setTransientValue(SELECTION,polygon);
			parentImage.setTransientValue(SCREEN_SELECTION,null);
		}else{
			
			/*
			* The shape spans from the clicked point
			* to the dragged point.
			*/

			if(e.isShiftDown()){
				// The two angles are 90 and 45 degrees in radians.
				MiscAWT.snapPoint(clickLoc,draggedLoc,90d/360*2d*Math.PI, 45d/360*2d*Math.PI);
			}
			
			Point2D endLoc=clickLoc;
			// With alt held, the far corner is mirrored through the dragged point. For example,
			// click (0,0) and drag (10,0) give endLoc (20,0), so the shape is centred on the
			// dragged point. Note that d is the click-to-drag distance.
			if(e.isAltDown()){
				// project the clicked loc to be twice the dx/dx from the clicked loc to the dragged loc
				double d=clickLoc.distance(draggedLoc);
				double theta=Math.atan2(endLoc.getY()-draggedLoc.getY(),endLoc.getX()-draggedLoc.getX());
				endLoc=new Point2D.Double(
					2*d*Math.cos(theta)+draggedLoc.getX(),
					2*d*Math.sin(theta)+draggedLoc.getY()
				);
			}
			
			// are we dealing with a rectangle?
			if(mode==Selection.MODE_RECT){
				setCursor(crosshairCursor);
				Rectangle2D r=new Rectangle2D.Double();
				r.setFrameFromDiagonal(draggedLoc,endLoc);
				parentImage.setTransientValue(SELECTION,r);
				parentImage.setTransientValue(SCREEN_SELECTION,null);
				
			// are we working on an elipse?
			}else if(mode==Selection.MODE_OVAL){
				setCursor(crosshairCursor);
				Ellipse2D ellipse=new Ellipse2D.Double();
				ellipse.setFrameFromDiagonal(draggedLoc,endLoc);
				parentImage.setTransientValue(SELECTION,ellipse);
				parentImage.setTransientValue(SCREEN_SELECTION,null);
			}
		}
		
		repainter.run();
	}
	
	private boolean visualTransformControlsUsedLast=false;
	public void mouseMoved(MouseEvent e){
		
		/* If the TransformControls were being used,
		then forward the event to them.
		*/
		VisualTransformControls vtc=(VisualTransformControls)vcp.getDocumentEditor().get("visualTransformControls",null);
		Point2D p=vcp.transformToAbstract(e.getPoint());
		boolean b=vtc!=null && vtc.contains(null,p);
		// After leaving the controls, one more event goes straight to them so they can reset their
		// hover state. The flag is cleared at the end.
		if(b || visualTransformControlsUsedLast){
			recursionCtr++;
			if(b){
				normalVCPListener.mouseMoved(e);
			}else{
				
				vtc.processEvent(e,null,p,vcp.getScreenTransform(),vcp.getRendererTransform());
			}
			recursionCtr--;
			if(b){
				return;
			}
		}
		
		visualTransformControlsUsedLast=false;
		
		/*
			Move the cursor to correspond with the tool.
		 */
		setCursor(e);
	}
	
	public void keyPressed(KeyEvent e){
		normalVCPListener.keyPressed(e);
	}
	
	public void keyReleased(KeyEvent e){
		normalVCPListener.keyReleased(e);
	}
	
	public void keyTyped(KeyEvent e){
		normalVCPListener.keyTyped(e);
	}
}
