/*
 * Defines Pixie's toolbar and menu actions as final fields on top of ImageBlenderActions, each
 * made by makeAction from a name and an icon resource path. getResourceFilePath supplies the base
 * path of the actionlist resource for this subclass.
 */
package com.t4l.ib.pixie;

import com.t4l.ib.ImageBlenderActions;

import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

public class PixieActions extends ImageBlenderActions
{
	/**
	 * Returns a constant and reads no instance fields, so it still works if the superclass
	 * constructor calls it before this class's fields are set.
	 */
	public String getResourceFilePath()
	{
        return "com/t4l/ib/pixie/resources/actionlist";		
	}

	/**
	 * Java runs the field initializers below only after super(autoload, l) returns, so every
	 * action field is still null during the superclass constructor.
	 */
	public PixieActions(boolean autoload, ActionListener l)
	{
		super(autoload, l);
	}

    /**
     * The icon paths omit the com/t4l prefix that getResourceFilePath includes, so makeAction
     * resolves them against a different base.
     */
    public final AbstractAction arrowTool = makeAction
											("arrowTool",
											 "ib/pixie/resources/pixiePointer.png");
    
    public final AbstractAction selectionTool = makeAction
                                            ("selectionTool",
                                             "ib/pixie/resources/pixieSelection.png");
	
	public final AbstractAction lineTool = makeAction
											("lineTool",
                                             "ib/pixie/resources/pixieLine.png");
    
    public final AbstractAction brushTool = makeAction
                                            ("brushTool",
                                             "ib/pixie/resources/pixiePaintbrush.png");

	public final AbstractAction shapesTool = makeAction
											("shapesTool",
                                             "ib/pixie/resources/pixieShape.png");

	public final AbstractAction floodTool = makeAction
											("floodTool",
                                             "ib/pixie/resources/pixieFlood.png");

	public final AbstractAction gooTool = makeAction
									        ("gooTool",
                                             "ib/pixie/resources/pixieGoo.png");

	public final AbstractAction blenderTool = makeAction
											  ("blenderTool",
                                               "ib/pixie/resources/pixieBlender.png");
	public final AbstractAction eraserTool = makeAction
											  ("eraserTool",
                                               "ib/pixie/resources/pixieEraser.png");
	public final AbstractAction eyedropperTool = makeAction
											  ("eyedropperTool",
                                               "ib/pixie/resources/pixieEyedropper.png");
	public final AbstractAction textTool = makeAction
											("textTool",
                                             "ib/pixie/resources/pixieText.png");
    
    /**
     * Passes a null icon path, so this action is created without an image, unlike the tool actions
     * above.
     */
    public final AbstractAction moveToBackground = makeAction
												   ("moveToBackground", 
													null);
}
