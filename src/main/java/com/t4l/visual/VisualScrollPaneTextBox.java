package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasFont;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasSelectionState;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Links;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.ResourceManager;
import com.t4l.text.HasAttributedString;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.text.AttributedString;

import javax.swing.text.AttributeSet;

/** 
 * A scroll pane to use when placed in a box of its own
 */
class VisualScrollPaneTextBox extends VisualScrollPane implements Fillable, BackgroundFillable, HasAttributedString, HasFont, HasMultipleFills, HasSelectionState
{
	

	// --------------------------------------------------------------------------------
	 
	public Object clone() {
		return new VisualScrollPaneTextBox(this);
	}

	//--------------------------------------------------------------------------------
	/** Creates a recursive copy of the scroll pane text box */
	public VisualScrollPaneTextBox(VisualScrollPaneTextBox b) {
		super(b);
	}

	//--------------------------------------------------------------------------------
	/** Because it contains a VisualTextBox, we can't (and wouldn't want to) resize proportionally. */
	public boolean scalesProportionally() {
		return false;
	}

	//--------------------------------------------------------------------------------
	/** Creates a scroll pane whose children are already made. */
	public VisualScrollPaneTextBox(VisualTextBox child, boolean showHorizontal, boolean showVertical, Cancellable cancellable) {
		// The horizontal scroll bar is always off here; showHorizontal is not used.
		super(child, false, showVertical, cancellable);
		
		// The scroll pane takes over the background of the text box.
		super.setBackgroundFillActive(child.isBackgroundFillActive());
		super.setBackgroundFill(child.getBackgroundFill());
	}
	
	//--------------------------------------------------------------------------------
	/** Creates a scroll pane whose children are already made. */
	public VisualScrollPaneTextBox(VisualTextBox child, boolean showVertical, Cancellable cancellable) {
		super(child, false, showVertical, cancellable);
		
		// The scroll pane takes over the background of the text box.
		super.setBackgroundFillActive(child.isBackgroundFillActive());
		super.setBackgroundFill(child.getBackgroundFill());
	}

	//--------------------------------------------------------------------------------
	/** Returns the current fill behind the text */
	public Paint getFill() {
		// This and the other delegates rely on child 0 being a VisualTextBox. A different child
		// causes a ClassCastException.
		return ((VisualTextBox)getChildAt(0)).getFill();
	}

	//--------------------------------------------------------------------------------
	/** Sets the fill behind the text to the specified paint */
	public void setFill(Paint paint) {
		((VisualTextBox)getChildAt(0)).setFill(paint);
	}

	//--------------------------------------------------------------------------------
	/** Get the current selection state for this box. */
	public Object getSelectionState() {
		return ((VisualTextBox)getChildAt(0)).getSelectionState();
	}

	//--------------------------------------------------------------------------------
	/** Sets the current selection state for this object */
	public void setSelectionState(Object state) {
		((VisualTextBox)getChildAt(0)).setSelectionState(state);
	}

	//--------------------------------------------------------------------------------
	/** Sets the background fill to the specified one */
	public void setBackgroundFill(Color color) {
		// The background is set on both the pane and the inner box so the two stay in agreement.
		super.setBackgroundFill(color);
		((VisualTextBox)getChildAt(0)).setBackgroundFill(color);
	}

	//--------------------------------------------------------------------------------
	/** Turns the background fill on or off */
	public void setBackgroundFillActive(boolean active) {
		super.setBackgroundFillActive(active);
		((VisualTextBox)getChildAt(0)).setBackgroundFillActive(active);
	}

	//--------------------------------------------------------------------------------
	/** Returns the current attributed string */
	public AttributedString getAttributedString() {
		return ((VisualTextBox)getChildAt(0)).getAttributedString();
	}

	//--------------------------------------------------------------------------------
	/** 
	 * Returns the font for the first character in the string. Returns null if there's 
	 * no font specified. 
	 * @return The font that is used here, or null if no font is used.
	 */
	public Font getFont() {
		return ((VisualTextBox)getChildAt(0)).getFont();
	}

	//--------------------------------------------------------------------------------
	/**
	 * Sets the font for the entire attributed string 
	 */
	public void setFont(Font font) {
		((VisualTextBox)getChildAt(0)).setFont(font);
	}

	//--------------------------------------------------------------------------------
	/** Sets the font to be bold or non bold depending upon the given param */
	public void setFontBold(boolean bold) {
		((VisualTextBox)getChildAt(0)).setFontBold(bold);
	}

	//--------------------------------------------------------------------------------
	/** Sets the font to be italic or non italic depending upon the given param */
	public void setFontItalic(boolean italic) {
		((VisualTextBox)getChildAt(0)).setFontItalic(italic);
	}

	//--------------------------------------------------------------------------------
	/** Sets the font to the font with the given name */
	public void setFontName(String name) {
		((VisualTextBox)getChildAt(0)).setFontName(name);
	}

	//--------------------------------------------------------------------------------
	/** Sets the font SIZE of ALL the text in the textbox */
	public void setFontSize(float size) {
		((VisualTextBox)getChildAt(0)).setFontSize(size);
	}

	//--------------------------------------------------------------------------------
	/** Returns whether the font has underline or not */
	public boolean isFontUnderline() {
		return ((VisualTextBox)getChildAt(0)).isFontUnderline();
	}

	//--------------------------------------------------------------------------------
	/** 
	 * Causes all characters in the entire textbox to be underlined or non-underlined. 
	 * If only partially specified, then only the substring given is modified.
	 * @param underline Whether the underline should or should not be on
	 */
	public void setFontUnderline(boolean underline) {
		((VisualTextBox)getChildAt(0)).setFontUnderline(underline);
	}

	//--------------------------------------------------------------------------------
	/** 
	 * Sets the selected flag to the specified value. When deselected, the contained
	 * text box (unless it is itself selected) stops editing and loses its text
	 * selection. (See the setEditing() method)
	 */
	public synchronized void setSelected(boolean selected) {
		// Deselecting the pane ends editing and clears the text selection of the inner box, but
		// only if the box is not selected itself. This is done before the pane's own state
		// changes.
		if (!selected) {
			VisualTextBox t = (VisualTextBox)getChildAt(0);
			if (!t.isSelected()) {
				t.setEditing(false);
				t.setSelection(-1, -1);
			}
		}
		super.setSelected(selected);
	}

	// --------------------------------------------------------------------------------
	/** 
	 * The VisualTextBox knows how to do the work for turning this object into an html equivalent.
	 * All this does is add in the div html, corrects position, and calls out to the text box.
	 * @param writer The writer to write to.
	 * @param offset The offset from the beginning of the line to indent
	 * @param rm The resource manager for managing web resources
	 * @param style The style sheet manager to know about styles used in this document
	 * @param dimension The size of the document in points
	 */
	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style, Dimension dimension) throws IOException {

		VisualTextBox box = (VisualTextBox)getChildAt(0);
		Rectangle2D bounds = getBounds();
	
		// HTML lines end with CRLF.
		String lf = "\r\n"; //$NON-NLS-1$

		// A box whose text is deleted when editing begins is not exported at all.
		if (box.isDeleteTextWhenEditingBegins()) return;

		String objName = getName();
		if((objName == null) || (objName.length() == 0)){
			objName = "visualtextbox"; //$NON-NLS-1$
		}
		// The element id comes from the object's name, or from "visualtextbox" if it has no name.
		// The resource manager makes it unique.
		String sourceName = rm.addUniqueResource(objName, null);

		// get the canvas and its bounds
		VisualCanvas canvas = getCanvas();
		Rectangle2D canvasBounds = canvas.getBounds();

		// calculate the location settings (as a percent of the canvas)
		// with tables, the style will be overridden with the table info
		
		// check if this object is part of a table
		VisualTable parentTable = getParentTable(this);
		boolean inTable = parentTable != null;
		
		// if we are in a table, write the corresponding class statement
		String tableClass = ""; //$NON-NLS-1$
		if (inTable) {
			tableClass = "class=\"table" + parentTable.getID() + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		String span = "<span>"; //$NON-NLS-1$
		
		// Position and size are given as percentages of the canvas. For example, a top of 50 on a
		// 200-high canvas gives 25.
		String ptop = HTMLUtils.formatDouble((bounds.getY() / canvasBounds.getHeight()) * 100);
		String pleft = HTMLUtils.formatDouble((bounds.getX() / canvasBounds.getWidth()) * 100);
		String pwidth = HTMLUtils.formatDouble((bounds.getWidth() / canvasBounds.getWidth()) * 100);
		String pheight = HTMLUtils.formatDouble((bounds.getHeight() / canvasBounds.getHeight()) * 100);

		// if in table override, get the information from the transient values
		if(inTable){
			// Inside a table, the cell values must already be stored as Integer transient values.
			// Otherwise the cast or the toString call fails.
			ptop = ((Integer)getTransientValue("table.cell.top")).toString(); //$NON-NLS-1$
			pleft = ((Integer)getTransientValue("table.cell.left")).toString(); //$NON-NLS-1$
			pwidth = ((Integer)getTransientValue("table.cell.width")).toString(); //$NON-NLS-1$
			pheight = ((Integer)getTransientValue("table.cell.height")).toString(); //$NON-NLS-1$
			
			String align = "left"; //$NON-NLS-1$
			String valign = "valign_top"; //$NON-NLS-1$
			
			// set the horizontal alignment of the contained text
			int alignment = box.getAlignment();
			// Alignment codes: 1 is center, 2 is right, 3 is justify, and anything else is left.
			if (alignment == 1) {
				align = "center"; //$NON-NLS-1$
			} else if (alignment == 3) {
				align = "justify"; //$NON-NLS-1$
			} else if (alignment == 2) {
				align = "right"; //$NON-NLS-1$
			}

			// Vertical codes: 0 is middle, 3 is bottom, and anything else is top. The result
			// becomes the span id, not a style.
			int v = box.getVerticalAlignment();
			if (v == 0){
				valign = "valign_middle"; //$NON-NLS-1$
			}
			else if(v == 3){
				valign = "valign_bottom"; //$NON-NLS-1$
			}
								
			// make the style for this table cell text box
			span =  "<span id=\"" + valign + "\" style=\"text-align: " //$NON-NLS-1$ //$NON-NLS-2$
				+ align + ";"  //$NON-NLS-1$
				+ "width: 100%;"  //$NON-NLS-1$
				+ "\">";  //$NON-NLS-1$
		}
		
		// get the background color if set, otherwise make it transparent			
		String bgcss = ""; //$NON-NLS-1$

		if (isBackgroundFillActive()) {
			Paint p = getBackgroundFill();
			// An active background fill is assumed to be a Color.
			String bgcolor = MiscAWT.RGBtoHex((Color)p);
			bgcss = " background-color:#" + bgcolor + ";"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		// if this is a notepad in a table, the cell color supersedes any set background color
		Color ccolor = (Color)getValue("cell background"); //$NON-NLS-1$
		// A cell background colour, when present, replaces the box's own background.
		if(ccolor != null){
			bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		// hide any overflow unless the vertical scroll bar is visible
		String overflow = " overflow: hidden;";
		// Content is clipped unless the vertical scroll bar is shown, in which case it can scroll.
		if(isVerticalScrollBarVisible()){
			overflow = " overflow: auto;"; //$NON-NLS-1$
		}

		// get the text alignment if applicable
		String align = "left"; //$NON-NLS-1$

		// text in table cells was already aligned above
		if(!inTable){

			// set the alignment of the contained text
			int alignment = box.getAlignment();
			if (alignment == 1) {
				align = "center"; //$NON-NLS-1$
			} else if (alignment == 3) {
				align = "justify"; //$NON-NLS-1$
			} else if (alignment == 2) {
				align = "right"; //$NON-NLS-1$
			}

		}
		
		writer.write(lf);
		writer.write(offset + "<div id=\"" + sourceName + "\" " + tableClass + " style=\"" + overflow + bgcss + " text-align: " + align + " ;" + " position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:" + pheight + "%;" + "\">" + lf); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		// fixup any internal links before writing the text
		box.resolveLinkIDs();
		
		// Apply the group's hyperlink color states to the style sheet
		VisualCanvasGroup vcg = getCanvas().getCanvasGroup();
		Object value = vcg.getValue(Links.HYPERLINK_COLOR_STATES);
		// When the group has no setting, hyperlink colour states default to on.
		if (value == null) {
			value = Boolean.TRUE;
		}
		style.setHyperlinkColorStates((Boolean)value);
		
		// Export a copy of the text so that link resolution leaves the original untouched
		StyledTextBox newCopy = (StyledTextBox)box.textBox.clone();
		
		// The visual canvas may be associated with a child, so fix up here...
		VisualCanvasGroup group = null;
		// Navigation links are resolved only when the canvas sits directly in a canvas group.
		// Otherwise the copy is exported with its links unresolved.
		if (canvas.getParent() instanceof  VisualCanvasGroup) {
			group = (VisualCanvasGroup)canvas.getParent();
		}
		
		// Resolve the navigation links in the copy
		if (group != null) {
			newCopy.resolveNavigationLinks(group, canvas);
		}
		
		// The span opened here is closed after the text, and the div after that, so the tags stay
		// nested.
		writer.write(offset + span + lf);
		newCopy.exportHTML(writer, offset, style, rm);
		writer.write(offset + "</span>" + lf); //$NON-NLS-1$
		writer.write(offset + "</div>" + lf); //$NON-NLS-1$
	}

	//-------------------------------------------------------------------------------- 
	/** Returns the attribute set for this object */
	public AttributeSet getAttributes() {
		return ((VisualTextBox)getChildAt(0)).getAttributes();
	}
	
	//--------------------------------------------------------------------------------
	/**
	 * Sets the given attribute set upon the visual text box contained inside
	 */
	public void setAttributes(AttributeSet attributes) {
		((VisualTextBox)getChildAt(0)).setAttributes(attributes);
	}

}
