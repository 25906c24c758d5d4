/*
 * Sets the inherited eraser's softness to 0.05 each time it is constructed, and hides the softness
 * controls.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.editors.IBEraserPainterEditor;
import com.t4l.prefs.PreferenceManager;

public class PxEraserPainterEditor extends IBEraserPainterEditor{

	
	public PxEraserPainterEditor(ApplicationFrame appFrame){
		super(appFrame);
		PreferenceManager.roaming.setFloat(softness_pref, 0.05f);
	}
	protected boolean showSoftnessControls(){
		return false;
	}
}
