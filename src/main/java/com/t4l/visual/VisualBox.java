package com.t4l.visual;

/**
 * The rectangle of older documents (XML type "box").  Boxes are read as
 * VisualShapes (see VisualShape.convertVisualBox), so none is made any more;
 * editors still tell them apart from other shapes.
 */
public abstract class VisualBox extends VisualShape {
}
