/*
 * Mirrors the given objects across the center line of a fixed rectangle, either horizontally or
 * vertically. doWork builds one affine transform from three corners of that rectangle and their
 * mirrored positions. It applies that transform to visual members, and for single-fill objects it
 * flips the fill paint instead. Because a mirror is its own inverse, undoWork simply runs doWork
 * again.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasMultipleFills;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * An action for flipping objects vertically or horizontally
 */
public class FlipAction extends Action{

  boolean horizontal;
  /**
   * Set from the objects' bounds on the first doWork and kept afterwards, so undo and redo flip
   * about the same rectangle even after the bounds have moved.
   */
  Rectangle2D flipRectangle = null;

  public FlipAction(DocumentEditor docEditor, Object[] obj, boolean horizontal)throws LockedException{
    super(docEditor, obj);
    this.horizontal = horizontal;
  }

  public boolean concatenateAfter(Action action){
    return false;
  }

  /**
   * Returns the union of the bounds of every HasBounds element, or null when there is none.
   */
  public Rectangle2D getBounds(Object[] obj){
    Rectangle2D r = null;

    for(int a = 0; a < obj.length; a++){
      if(obj[a] instanceof HasBounds){
        if(r == null)
          r = ((HasBounds)obj[a]).getBounds();
        else
          r = r.createUnion(((HasBounds)obj[a]).getBounds());
      }
    }

    return r;
  }

  public void doWork(){

    Object[] obj = getChangedObjects();

    if(flipRectangle == null)
      flipRectangle = getBounds(obj);

    Point2D oldP1 = new Point2D.Double(flipRectangle.getX(), flipRectangle.getY());
    Point2D oldP2 = new Point2D.Double(flipRectangle.getX() + flipRectangle.getWidth(), flipRectangle.getY());
    Point2D oldP3 = new Point2D.Double(flipRectangle.getX(), flipRectangle.getY() + flipRectangle.getHeight());

    Point2D newP1 = new Point2D.Double();
    Point2D newP2 = new Point2D.Double();
    Point2D newP3 = new Point2D.Double();

    // For a rectangle at x=10, y=20 of size 100 by 50, the vertical case sends (10,20) to (10,70),
    // (110,20) to (110,70) and (10,70) to (10,20), giving y' = 90 - y. The horizontal case gives
    // x' = 120 - x.
    if(!horizontal){
      newP1.setLocation(flipRectangle.getX(), flipRectangle.getY() + flipRectangle.getHeight());
      newP2.setLocation(flipRectangle.getX() + flipRectangle.getWidth(), flipRectangle.getY() + flipRectangle.getHeight());
      newP3.setLocation(flipRectangle.getX(), flipRectangle.getY());
    }else{
      newP1.setLocation(flipRectangle.getX() + flipRectangle.getWidth(), flipRectangle.getY());
      newP2.setLocation(flipRectangle.getX(), flipRectangle.getY());
      newP3.setLocation(flipRectangle.getX() + flipRectangle.getWidth(), flipRectangle.getY() + flipRectangle.getHeight());
    }

    AffineTransform t = AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3);

    for(int a = 0; a < obj.length; a++){
      if(obj[a] instanceof VisualMember){ 
        ((VisualMember)obj[a]).transform(t);
      }else if(obj[a] instanceof Fillable && !(obj[a] instanceof HasMultipleFills)){
        Paint p = ((Fillable)obj[a]).getFill();

        if(horizontal)
          ((Fillable)obj[a]).setFill(VisualComponent.flipPaintHorizontal(p, flipRectangle));
        else
          ((Fillable)obj[a]).setFill(VisualComponent.flipPaintVertical(p, flipRectangle));
      }
    }
  }

  public void undoWork(){
    doWork();
  }

  protected boolean isConsideringTree(){
    return false;
  }
}
