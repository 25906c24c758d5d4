package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasMultipleFills;
import com.t4l.xml.XMLTag;

import java.awt.Paint;
import java.util.Hashtable;

/**
 * A visual node in a scene graph. This is useful for larger
 * structures. It also is similar to a Java "Composite" object
 */
class VisualFillableGroup extends VisualGroup implements HasMultipleFills {
	public static final long serialVersionUID = -345122L;

	//--------------------------------------------------------------------------------
	/** 
	 * Used internally to create a new VisualGroup 
	 * @param objects The children in this group
	 */
	public VisualFillableGroup(Object [] objects, XMLTag extraData, Hashtable resources) {
		super(objects, extraData, resources);
	}

	//--------------------------------------------------------------------------------
	/**
	 * Creates a recursive copy of the group
	 */
	protected VisualFillableGroup(VisualGroup group) {
		super(group);
	}

	//--------------------------------------------------------------------------------
	/**  Does the same thing as VisualGroup(VisualGroup) */
	public VisualFillableGroup(VisualFillableGroup group) {
		super(group);
	}

	//-------------------------------------------------------------------------------- 
	public Object clone() {
		return new VisualFillableGroup(this);
	}

	//--------------------------------------------------------------------------------
	/** Sets the fill for this component to the specified paint */
	public void setFill(Paint paint) {
		// Sets the paint on every direct child that is Fillable and skips the others. The cached
		// image is cleared afterwards so the next paint shows the new fill.
		for(int i = 0; i < getRealChildCount(); i++) {
			VisualMember m = (VisualMember) getChildAt(i);
			if (m instanceof Fillable) {
				((Fillable) m).setFill(paint);
			}
		}
		clearCachedImage();
	}

	//--------------------------------------------------------------------------------
	/** Returns the current fill for this component. */
	public Paint getFill() {
		//  Returns the fill of the last fillable child
		for (int i = getRealChildCount() - 1; i >= 0; i--){
			VisualMember m = (VisualMember) getChildAt(i);
			if (m instanceof Fillable) {
				return ((Fillable) m).getFill();
			}
		}
		return null;
	}

}
