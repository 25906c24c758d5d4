/*
 * Applies stroke changes to the current selection by building SetStrokeAction or
 * ExtractStrokeAction objects and performing them through the selected document editor's action
 * manager, and reads the shown stroke values from the leading selection or else the first
 * HasStroke in the selection. Two listeners set up in the constructor keep things in step: after a
 * stroke action they refresh the panel, and after either a stroke action or a selection change
 * they re-record the selected objects' stroke, paint and active flag into the document editor
 * under keys built from each object's class name. Before a width change or a stroke toggle, shapes
 * on a canvas that constrains its children are tested so their stroked outline stays inside the
 * canvas rectangle.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.swing.DisplaysPanels;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.ConstraintsException;
import com.t4l.visual.action.ExtractStrokeAction;

import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;

/**
 * This sets the generic stroke paramters for VisualDocument object.  The stroke
 * is used when drawing the outline of shapes.
 */
public abstract class StrokeEditor extends Editor {
    /**
     * True when the lower-cased "os.name" system property contains "mac"; it is computed once,
     * when the class loads.
     */
    public static final boolean usingMac=System.getProperty("os.name").toLowerCase().indexOf("mac")!=-1;
    /**
     * Last paint given to setStrokePaint; it is stored before the action runs, so it keeps the
     * value even when performing the action fails.
     */
    Paint paint;

    /**
     * Returns false only when the action manager throws LockedException; any other exception
     * propagates to the caller.
     */
    public boolean extractStroke() {
      try {
        DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
        ExtractStrokeAction action=new ExtractStrokeAction(docEditor);
        docEditor.getActionManager().perform(action);
      }
      catch (LockedException ex) {
        return false;
      }
      return true;
    }

    DisplaysPanels displayer;

    DocumentManager docManager;
    /**
     * Class names seen by recordStroke, each stored once; it is created on first use and lets a
     * null record clear the keys of every class seen so far.
     */
    Vector registeredTypes;

    public StrokeEditor(SelectionModel selectionModel,DocumentManager docManager,DisplaysPanels displayer) {
      super(selectionModel);
      this.displayer=displayer;
      this.docManager=docManager;
      // The event source is the performed action itself, so only stroke actions trigger a refresh
      // and a re-record of the selection.
      docManager.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Object src=e.getSource();
          if (src instanceof SetStrokeAction || src instanceof ExtractStrokeAction) {
            updatePanel();
            DocumentEditor docEditor=StrokeEditor.this.docManager.getSelectedDocumentEditor();
            Object[] obj=docEditor.getSelectionModel().getSelection();
            for (int index=0;index<obj.length;index++)
              recordStroke(obj[index]);
          }
        }
      });
      // On a selection change, the loop records each selected object and then the leading
      // selection; with no selected document nothing is recorded.
      selectionModel.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          DocumentEditor docEditor=StrokeEditor.this.docManager.getSelectedDocumentEditor();
          if (docEditor==null)
            return;
          Object[] obj=docEditor.getSelectionModel().getSelection();
          for (int index=0;index<obj.length;index++)
            recordStroke(obj[index]);
          // A null leading selection clears every registered key, including those the loop above
          // has just set.
          recordStroke(docEditor.getSelectionModel().getLeadingSelection());
        }
      });
    }

    /**
     * For a HasStroke of class com.x.Foo this sets "stroke.com.x.Foo", "stroke.com.x.Foo.paint"
     * and "stroke.com.x.Foo.active"; because keys are per class, a later object of the same class
     * overwrites an earlier one. Null sets all three keys of every registered class to null. After
     * either case, TreeNode children are recorded recursively.
     */
    public void recordStroke(Object obj) {
      if (registeredTypes==null)
        registeredTypes=new Vector();

      String key=null;
      if (obj!=null) {
        // Any non-null object registers its class, even one without a stroke, so a later null
        // record also clears that class's keys.
        key=obj.getClass().getName();
        if (!registeredTypes.contains(key))
          registeredTypes.add(key);
      }

      if (obj instanceof HasStroke) {
        DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
        docEditor.set(new StringBuffer("stroke.").append(key).toString(),((HasStroke)obj).getStroke());
        docEditor.set(new StringBuffer("stroke.").append(key).append(".paint").toString(),((HasStroke)obj).getStrokePaint());
        docEditor.set(new StringBuffer("stroke.").append(key).append(".active").toString(),new Boolean(((HasStroke)obj).isStrokeActive()));
      }
      else if (obj==null) {
        DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
        for (int index=0;index<registeredTypes.size();index++) {
          key=(String)registeredTypes.get(index);
          docEditor.set(new StringBuffer("stroke.").append(key).toString(),null);
          docEditor.set(new StringBuffer("stroke.").append(key).append(".paint").toString(),null);
          docEditor.set(new StringBuffer("stroke.").append(key).append(".active").toString(),null);
        }
      }
      if (obj instanceof TreeNode) {
        TreeNode t=(TreeNode)obj;
        int i=t.getChildCount();
        // For a VectorSelectableNode, getRealChildCount replaces getChildCount as the number of
        // children visited.
        if (t instanceof VectorSelectableNode)
          i=((VectorSelectableNode)t).getRealChildCount();
        for (int index=0;index<i;index++)
          recordStroke(t.getChildAt(index));
      }
    }

    /**
     * Every leaf object must be accepted; an empty leaf array gives true.
     */
    public boolean shouldShow() {
      Object[] obj=getSelectionModel().getLeafObjects();
      for (int index=0;index<obj.length;index++)
        if (!acceptsObject(obj[index]))
          return false;
      return true;
    }

    public boolean acceptsObject(Object obj) {
      if (obj==null)
        return false;
      return obj instanceof HasStroke;
    }

    public float getStrokeWidth() {
      return SetStrokeAction.getStrokeWidth(getStroke());
    }

    /**
     * The requested width is first reduced by proofWidth so no constrained shape would leave its
     * canvas; any exception, including one from having no selected document, is silently dropped.
     */
    public void setStrokeWidth(float width,Object eventKey) {
      try {
        DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
        width=proofWidth(docEditor.getSelectionModel().getSelection(),width);
        SetStrokeAction action=new SetStrokeAction(docEditor,width,SetStrokeAction.TYPE_WIDTH,eventKey);
        docEditor.getActionManager().perform(action);
      }
      catch (Exception e) {
      }
    }

    /**
     * The width may only shrink. For each selected VisualShape whose stroke is active and whose
     * canvas constrains its children, the outline is stroked at the width and its bounds are
     * checked against the rectangle (0, 0, canvas width, canvas height). Since width is
     * reassigned, each later shape is tested with the already-reduced value, so the result is set
     * by the most restrictive shape.
     */
    protected float proofWidth(Object[] obj,float width) {
      GeneralPath path=null;
      Rectangle2D r=null;
      for (int index=0;index<obj.length;index++) {
        if (obj[index] instanceof VisualShape && ((VisualShape)obj[index]).isStrokeActive()) {
          VisualShape vs=(VisualShape)obj[index];
          VisualCanvas vc=vs.getCanvas();
          Stroke stroke=vs.getStroke();
          Rectangle cb=new Rectangle(0,0,vc.getWidth(),vc.getHeight());
          if (vc.isConstrainingChildren()) {
            if (path==null) {
              path=new GeneralPath();
              r=new Rectangle2D.Float();
            }
            vs.getOutline(false,path);
            stroke=SetStrokeAction.setStrokeWidth(width,stroke);
            boolean problem=!cb.contains(MiscAWT.getBounds(stroke.createStrokedShape(path),null,r));
            if (problem) {
              // binary search for the limit.
              float min=0;
              float max=width;
              while (max-min>.00001) {
                width=(max+min)/2;
                stroke=SetStrokeAction.setStrokeWidth(width,stroke);
                problem=!cb.contains(MiscAWT.getBounds(stroke.createStrokedShape(path),null,r));
                if (problem)
                  max=width;
                else
                  min=width;
              }
            }
          }
        }
      }
      return width;
    }

    /**
     * Only shapes whose stroke is now inactive are tested, using their existing stroke, so this
     * tells whether switching it on would push an outline past its canvas. It returns false on the
     * first such shape and true otherwise, including for an empty array.
     */
    protected boolean proofStroke(Object[] obj) {
      GeneralPath path=null;
      Rectangle2D r=null;
      for (int index=0;index<obj.length;index++) {
        if (obj[index] instanceof VisualShape && !((VisualShape)obj[index]).isStrokeActive()) {
          VisualShape vs=(VisualShape)obj[index];
          VisualCanvas vc=vs.getCanvas();
          Stroke stroke=vs.getStroke();
          Rectangle cb=new Rectangle(0,0,vc.getWidth(),vc.getHeight());
          if (vc.isConstrainingChildren()) {
            if (path==null) {
              path=new GeneralPath();
              r=new Rectangle2D.Float();
            }
            vs.getOutline(false,path);
            boolean problem=!cb.contains(MiscAWT.getBounds(stroke.createStrokedShape(path),null,r));
            if (problem)
              return false;
          }
        }
      }
      return true;
    }

    /**
     * Dash and gap are set to the same length; size 4 gives the pattern {4, 4}.
     */
    public void setDashSize(float size,Object eventKey) {
      float[] array=new float[2];
      array[0]=array[1]=size;
      try {
        DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
        SetStrokeAction action=new SetStrokeAction(docEditor,array,SetStrokeAction.TYPE_DASH,eventKey);
        docEditor.getActionManager().perform(action);
      }
      catch (Exception e) {
      }
    }

    public void setStrokePaint(Paint paint,Object eventKey) {
      this.paint=paint;
      try {
        DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
        SetStrokeAction action=new SetStrokeAction(docEditor,paint,eventKey);
        docEditor.getActionManager().perform(action);
      }
      catch (Exception e) {
      }
    }

    /**
     * The leading selection wins when it has a stroke; otherwise the first HasStroke in the
     * selection decides, and false is returned when there is none. getStroke and getStrokePaint
     * follow the same order and return null instead.
     */
    public boolean isStrokeActive() {
      Object obj=selectionModel.getLeadingSelection();
      if (obj instanceof HasStroke)
        return ((HasStroke)obj).isStrokeActive();

      Object[] selection=selectionModel.getSelection();
      for (int i=0;i<selection.length;i++)
        if (selection[i] instanceof HasStroke)
          return ((HasStroke)selection[i]).isStrokeActive();
      return false;
    }

    public Stroke getStroke() {
      Object obj=selectionModel.getLeadingSelection();
      if (obj instanceof HasStroke)
        return ((HasStroke)obj).getStroke();
      Object[] selection=selectionModel.getSelection();
      for (int i=0;i<selection.length;i++)
        if (selection[i] instanceof HasStroke)
          return ((HasStroke)selection[i]).getStroke();
      return null;
    }

    public static final int STROKE_TYPE_DASHED=0;
    public static final int STROKE_TYPE_CALLIGRAPHY=1;
    public static final int STROKE_TYPE_WAVE=2;
    public static final int STROKE_TYPE_PLAIN=3;

    /**
     * Like setJoinType and setCapType, this passes a null event key and silently drops every
     * exception.
     */
    public void setStrokeType(int type) {
      try {
        DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
        SetStrokeAction action=new SetStrokeAction(docEditor,type,SetStrokeAction.TYPE_STROKE_TYPE,null);
        docEditor.getActionManager().perform(action);
      }
      catch (Exception e) {
      }
    }

    public void setJoinType(int type) {
      try {
        DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
        SetStrokeAction action=new SetStrokeAction(docEditor,type,SetStrokeAction.TYPE_JOIN,null);
        docEditor.getActionManager().perform(action);
      }
      catch (Exception e) {
      }
    }

    public void setCapType(int type) {
      try {
        DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
        SetStrokeAction action=new SetStrokeAction(docEditor,type,SetStrokeAction.TYPE_CAP,null);
        docEditor.getActionManager().perform(action);
      }
      catch (Exception e) {
      }
    }

    /**
     * Does nothing with no selected document. A failed bounds check throws ConstraintsException,
     * which the catch below turns into a console message and a panel refresh so the panel shows
     * the unchanged state; other exceptions print a stack trace.
     */
    public void setStrokeActive(boolean b) {
      try {
        DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
        if (docEditor==null)
          return;
        if (!proofStroke(docEditor.getSelectionModel().getSelection()))
          throw new ConstraintsException();
        SetStrokeAction action=new SetStrokeAction(docEditor,b);
        docEditor.getActionManager().perform(action);
      }
      catch (Exception e) {
        if (e instanceof ConstraintsException) {
          System.err.println("Turning on the stroke to at least one object in the selection would make an object lie off the page edges.");
          updatePanel();
        }
        else
          e.printStackTrace();
      }
    }

    public void setCalligraphyAngle(float degrees,Object eventKey) {
      try {
        DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
        SetStrokeAction action=new SetStrokeAction(docEditor,degrees,SetStrokeAction.TYPE_CALLIGRAPHY_ANGLE,eventKey);
        docEditor.getActionManager().perform(action);
      }
      catch (Exception e) {
      }
    }

    public void setWaveLength(float length,Object eventKey) {
      try {
        DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
        SetStrokeAction action=new SetStrokeAction(docEditor,length,SetStrokeAction.TYPE_WAVE_LENGTH,eventKey);
        docEditor.getActionManager().perform(action);
      }
      catch (Exception e) {
      }
    }

    public void setWaveAmplitude(float percent,Object eventKey) {
      // percent should never be zero.
      if (percent<.1)
        percent=.1f;
      try {
        DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
        SetStrokeAction action=new SetStrokeAction(docEditor,percent,SetStrokeAction.TYPE_WAVE_AMPLITUDE,eventKey);
        docEditor.getActionManager().perform(action);
      }
      catch (Exception e) {
      }
    }

    public void setStrokeOpacity(int opacity,Object eventKey) {
      try {
        DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
        SetStrokeAction action=new SetStrokeAction(docEditor,opacity,SetStrokeAction.TYPE_OPACITY,eventKey);
        docEditor.getActionManager().perform(action);
      }
      catch (Exception e) {
      }
    }

    public Paint getStrokePaint() {
        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof HasStroke)
            return ((HasStroke) obj).getStrokePaint();
        Object[] selection = selectionModel.getSelection();
        for (int i = 0; i < selection.length; i++)
            if (selection[i] instanceof HasStroke)
                return ((HasStroke) selection[i]).getStrokePaint();

        return null;
    }
}
