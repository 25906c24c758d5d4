/*
 * Applies colors sent through ColorObservable.immediate to the selection whenever at least one
 * selected object accepts a fill. It has no options panel. After a fill set while a text box is
 * being edited, a repeating task keeps returning focus to the canvas content panel until 750 ms
 * have passed since the last fill.
 */
package com.t4l.ib.editors;

import com.t4l.action.ActionManager;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FillableEditor;
import com.t4l.util.ColorObservable;
import com.t4l.visual.VisualGroup;

import java.awt.Paint;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;

public class IBFillableEditor extends FillableEditor {
	ApplicationFrame frame;
	
	public IBFillableEditor(ApplicationFrame frame) {
		super(frame);
		this.frame = frame;
		addObserver();
	}

	public IBFillableEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel, docManager);
		this.frame = (ApplicationFrame) docManager.getRootFrame();
		addObserver();
	}
	
	/**
	 * Both constructors call addObserver; the flag keeps each instance to one registered observer.
	 */
	private boolean addedObserver = false;
	private void addObserver()
	{
		if(addedObserver) return;
		addedObserver = true;
		ColorObservable.immediate.addObserver(new Observer() {

			public void update(Observable observable, Object obj) 
			{
	            Object[] sel = getSelection();
	            boolean accepts = false;
	            // One accepting object is enough to pass the color on.
	            for(int i = 0; i < sel.length; i++)
	            {
					if(acceptsObject(sel[i]))
					{
						accepts = true;
						break;
					}
	            }
	            if(!accepts) return;

	            Paint p = ColorObservable.immediate.getColor();
	            Object eventKey = ColorObservable.immediate.getEventKey();
	            setFill(p, eventKey);
			}
			
		});
	}

	public boolean acceptsObject(Object obj) {
		// A group qualifies only if it is ungroupable or a button, and then still needs to be
		// Fillable or have an optional fill.
		if (obj instanceof VisualGroup) {
			VisualGroup g = (VisualGroup) obj;
			if (g.isUngroupable() || g.isButton()) { 
				;
			} else
				return false;
		}
		if ((obj instanceof Fillable || obj instanceof HasOptionalFill)) { 
			return true;
		} else {
			return false;
		}
	}

	public JPanel getPanel() 
	{
		return null;
	}

	public void updatePanel() {
		
	}

	long lastFillSet = 0;
	// keeps pulling focus back to the canvas for a short while after a fill was set
	Runnable stealFocusRunnable = new Runnable() {
		public void run() {
			if(frame.isFocused()) {
				frame.getVisualCanvasPanel().getContentPanel().requestFocus();
			}
			if(System.currentTimeMillis() - lastFillSet > 750)
				ActionManager.stopRunnable(stealFocusRunnable);
		}
	};
	public void setFill(Paint p, Object eventKey) {
		super.setFill(p, eventKey);
		// Only fills made while a text box is being edited start the focus task, first run after
		// 50 ms.
		if(isEditingTextBox()) {
			lastFillSet = System.currentTimeMillis();
			ActionManager.scheduleTimedRunnable(stealFocusRunnable, 50);
		}
	}
}
