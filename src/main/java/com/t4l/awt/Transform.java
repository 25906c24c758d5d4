/*
 * Wraps one AffineTransform or one JAI PerspectiveTransform, chosen by the constructor. It applies
 * that transform to points, path iterators and shapes, and handles inversion and identity checks.
 * Each method tests at first and uses pt only when at is null.
 */
package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

import javax.media.jai.PerspectiveTransform;

public class Transform
{
  AffineTransform at;
  PerspectiveTransform pt;
  
  public Transform(AffineTransform at)
  {
    this.at = at;
  }
  
  public boolean isIdentity()
  {
    if(at != null)
      return at.isIdentity();
    return pt.isIdentity();
  }
  
  /**
   * Returns a copy, so callers who change the result leave this wrapper unaltered. The caller must
   * cast the result to the type that was wrapped.
   */
  public Object getTransform()
  {
    if(at != null)
      return at.clone();
    return pt.clone();
  }
  
  public Transform(PerspectiveTransform pt)
  {
    this.pt = pt;
  }
  
  public Point2D transform(Point2D src, Point2D dst)
  {
    if(at != null)
      return at.transform(src, dst);
    return pt.transform(src, dst);
  }
  
  /**
   * Wraps the iterator lazily. Each currentSegment call fetches the segment and maps its
   * coordinates in place, while getWindingRule, isDone and next pass straight through.
   */
  public PathIterator transform(final PathIterator pi)
  {
    return new PathIterator(){
      public int currentSegment(double[] coords)
      {
        int i = pi.currentSegment(coords);
        // Always maps three points (six values), the most any segment type fills. Slots that a
        // segment leaves unused are mapped too, but the returned segment type tells callers how
        // many to read.
        if (at != null)
          at.transform(coords, 0, coords, 0, 3);
        else
          pt.transform(coords, 0, coords, 0, 3);
        return i;
      }
      
      public int currentSegment(float[] floats)
      {
        int i = pi.currentSegment(floats);
        if(at != null)
          at.transform(floats, 0, floats, 0, 3);
        else
          pt.transform(floats, 0, floats, 0, 3);
        return i;
      }
      
      public int getWindingRule()
      {
        return pi.getWindingRule();
      }
      
      public boolean isDone()
      {
        return pi.isDone();
      }
      
      public void next()
      {
        pi.next();
      }
    };
  }
  
  public Transform createInverse()
      throws NoninvertibleTransformException, CloneNotSupportedException
  {
    if (at != null)
      return new Transform(at.createInverse());
    return new Transform(pt.createInverse());
  }

  public Shape transform(Shape s)
  {
    if (s == null)
      throw new NullPointerException("No shape was provided.");
    Shape out = null;
    // An affine transform uses createTransformedShape. A perspective transform maps the path's
    // points one by one and appends them, unconnected, to a new GeneralPath, keeping each
    // segment's type.
    if(at != null)
      out = at.createTransformedShape(s);
    else
    {
      PathIterator p = transform(s.getPathIterator(null));
      GeneralPath y = new GeneralPath();
      y.append(p, false);
      out = y;
    }
    return out;
  }
}
