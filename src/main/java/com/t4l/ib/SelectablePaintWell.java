package com.t4l.ib;

import com.t4l.OSTricks;
import com.t4l.swing.PaintWell;
import com.t4l.swing.ToolbarButton;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.border.EmptyBorder;

/** 
 * A paint well that can be selected like a toolbar button.
 * The paint can only be set while the well is enabled and selected.
*/
public class SelectablePaintWell extends PaintWell {
	
	public SelectablePaintWell(Color c, boolean clickable, int iWidth, int iHeight) {
		super(c, clickable, iWidth, iHeight);
		setSupportsPaints(true);
	}
	/**
	 * Creates a toolbar button without shadows that tracks its selection state
	 * and fires an action event when it becomes selected.
	 */
	public AbstractButton createButton(Icon icon, int insetDiff) {
		// Adds 10 to the caller's inset on all platforms, 30 in total on Mac.
		insetDiff+=10;
		if (OSTricks.usingMac) {
			insetDiff+=20; // larger inset on Mac
		}
		ToolbarButton b = new ToolbarButton(icon, 
				null, null, 
				insetDiff, false, true);
		b.indicatedShadow=0.0f;
		b.selectedShadow=0.0f;
		b.focusedShadow=0.0f;
		b.setSuppressDoubleClickEvents(false);
		b.setBorder(new EmptyBorder(5,5,5,5));
		b.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Selection is cached here from the item events, so canSetPaint reflects the
				// toggle state at the time of the last change rather than querying the button.
				bufferSelection = e.getStateChange()==ItemEvent.SELECTED;
				if (bufferSelection) {
					fireActionEvent();
				}
			}
		});
		return b;
	}

	/**
	 * Always refuses, so the well never clears the button's selection on its own; only a click on
	 * the button or setSelected changes it.
	 */
	protected boolean deselectButton() {
		return false;
	}

	/** Clicks the well and also notifies the action listeners. */
	public void doClick() {
		super.doClick();
		fireActionEvent();
	}
	boolean bufferSelection = false;
	public void setSelected(boolean b) {
		button.setSelected(b);
	}
	public boolean isSelected() {
		// The button may not exist before createButton runs, so an unbuilt well reports not
		// selected; setSelected and the enabled methods have no such guard.
		if (button==null) {
			return false;
		}
		return button.isSelected();
	}
	/** The enabled state is delegated to the button. */
	public void setEnabled(boolean b) {
		button.setEnabled(b);
	}
	public boolean isEnabled() {
		return button.isEnabled();
	}
	/**
	 * Clicks and drags only change the paint while enabled and selected; otherwise they are
	 * ignored.
	 */
	protected boolean processClick() {
		return canSetPaint();
	}
	protected boolean processDrag() {
		return canSetPaint();
	}
	/** the user can set a paint if the 
	 * button is enabled and the button is selected */
	public boolean canSetPaint() {
		if (button.isEnabled() && bufferSelection) {
			return true;
		}
		return false;
	}
}
