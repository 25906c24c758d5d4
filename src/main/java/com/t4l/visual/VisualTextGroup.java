/*
 * Groups text members so that font settings apply to all of them at once. Setters walk the real
 * children in order, pass the value to each one that implements HasFont, skip the rest, and then
 * clear the cached image. Getters scan backwards from the last real child and answer with the
 * first HasFont member found, so the last font member stands for the group. With no such member,
 * the getters return null or false.
 */
package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasFont;
import com.t4l.xml.XMLTag;

import java.awt.Font;
import java.util.Hashtable;

import javax.swing.text.AttributeSet;

class VisualTextGroup extends VisualFillableGroup implements Fillable, HasFont {

	public static final long serialVersionUID = -345124L;

	public VisualTextGroup(Object[] input, XMLTag element, Hashtable keys) {
		super(input, element, keys);
	}

	/**
	 * This constructor is protected, so only this package and subclasses can build a text group
	 * from an arbitrary VisualGroup.
	 */
	protected VisualTextGroup(VisualGroup vmgroup) {
		super(vmgroup);
	}

	public VisualTextGroup(VisualTextGroup vtgroup) {
		super(vtgroup);
	}

	public Object clone() {
		return (new VisualTextGroup(this));
	}

	// HasFont

	public void setFont(Font f) {
		// Children without HasFont are left untouched, and the cache is cleared even when no child
		// changed.
		for (int i = 0; i < this.getRealChildCount(); i++) {
			VisualMember member = (VisualMember) this.getChildAt(i);

			if (member instanceof HasFont) {
				((HasFont) member).setFont(f);
			}
		}

		clearCachedImage();
	}

	public Font getFont() {
		// Because the scan starts from the end, a group with children [text A, shape, text B]
		// returns B's font.
		for (int i = this.getRealChildCount() - 1; i >= 0; i--) {
			VisualMember member = (VisualMember) this.getChildAt(i);

			if (member instanceof HasFont) {
				return (((HasFont) member).getFont());
			}
		}

		return (null);
	}

	public void setFontName(String name) {
		for (int i = 0; i < this.getRealChildCount(); i++) {
			VisualMember member = (VisualMember) this.getChildAt(i);

			if (member instanceof HasFont) {
				((HasFont) member).setFontName(name);
			}
		}

		clearCachedImage();
	}

	public void setFontSize(float size) {
		for (int i = 0; i < this.getRealChildCount(); i++) {
			VisualMember member = (VisualMember) this.getChildAt(i);

			if (member instanceof HasFont) {
				((HasFont) member).setFontSize(size);
			}
		}

		clearCachedImage();
	}

	public void setFontBold(boolean bold) {
		for (int i = 0; i < this.getRealChildCount(); i++) {
			VisualMember member = (VisualMember) this.getChildAt(i);

			if (member instanceof HasFont) {
				((HasFont) member).setFontBold(bold);
			}
		}

		clearCachedImage();
	}

	public void setFontItalic(boolean italic) {
		for (int i = 0; i < this.getRealChildCount(); i++) {
			VisualMember member = (VisualMember) this.getChildAt(i);

			if (member instanceof HasFont) {
				((HasFont) member).setFontItalic(italic);
			}
		}

		clearCachedImage();
	}

	public void setFontUnderline(boolean underline) {
		for (int i = 0; i < this.getRealChildCount(); i++) {
			VisualMember member = (VisualMember) this.getChildAt(i);

			if (member instanceof HasFont) {
				((HasFont) member).setFontUnderline(underline);
			}
		}

		clearCachedImage();
	}

	public boolean isFontUnderline() {
		for (int i = this.getRealChildCount() - 1; i >= 0; i--) {
			VisualMember member = (VisualMember) this.getChildAt(i);

			if (member instanceof HasFont) {
				return (((HasFont) member).isFontUnderline());
			}
		}

		return (false);
	}

	public AttributeSet getAttributes() {
		// The attributes come from the same last HasFont child that the other getters use.
		for (int i = this.getRealChildCount() - 1; i >= 0; i--) {
			VisualMember member = (VisualMember) this.getChildAt(i);

			if (member instanceof HasFont) {
				return (((HasFont) member).getAttributes());
			}
		}

		return (null);
	}

	public void setAttributes(AttributeSet set) {
		// The same AttributeSet object is passed to each HasFont child in turn.
		for (int i = 0; i < this.getRealChildCount(); i++) {
			VisualMember member = (VisualMember) this.getChildAt(i);

			if (member instanceof HasFont) {
				((HasFont) member).setAttributes(set);
			}
		}

		clearCachedImage();
	}

}
