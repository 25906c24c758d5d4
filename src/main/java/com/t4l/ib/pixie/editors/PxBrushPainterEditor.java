/*
 * Configures the inherited brush painter with size 25 and softness 0.05 each time it is
 * constructed, and hides the softness controls.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.editors.IBBrushPainterEditor;
import com.t4l.prefs.PreferenceManager;

public class PxBrushPainterEditor extends IBBrushPainterEditor{


	public PxBrushPainterEditor(ApplicationFrame appFrame){
		super(appFrame);
		PreferenceManager.roaming.setFloat(size_pref, 25f);
		PreferenceManager.roaming.setFloat(softness_pref, 0.05f);
	}
	
	protected boolean showSoftnessControls(){
		return false;
	}
}
