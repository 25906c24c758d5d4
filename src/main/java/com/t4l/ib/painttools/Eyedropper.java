/*
 * Samples screen colors with the pointer: the first press lazily creates an AWT Robot, then each
 * press or drag reads the one screen pixel under the pointer and publishes it through
 * ColorObservable.immediate.
 */
package com.t4l.ib.painttools;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.util.ColorObservable;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

public class Eyedropper extends Painter {

	Robot robot;
	ApplicationFrame frame; 
	public Eyedropper(ApplicationFrame frame) {
		super(frame);
		this.frame = frame; 
	}

	/**
	 * The point is converted in place from canvas-panel to screen coordinates, so the sample is
	 * whatever is on screen there.
	 */
	private void capture(Point p) {
		SwingUtilities.convertPointToScreen(p, frame.getVisualCanvasPanel());
		BufferedImage bkgnd = robot.createScreenCapture(new Rectangle(p.x, p.y,1,1));		
		Color c =new Color(bkgnd.getRGB(0, 0));
		ColorObservable.immediate.setColor(c);
	}
	public void mouseDragged(MouseEvent e) {
		if(robot != null) {
			Point p = e.getPoint();
			capture(p);
		}
		super.mouseDragged(e);
	}

	public void mousePressed(MouseEvent e) {
		// If Robot creation fails, sampling stays off for presses and drags.
		if(robot == null) {
			  try {
				robot = new Robot();
			} catch (AWTException e1) {
				// No robot available; color capture stays disabled.
			}
		}
		if(robot != null) {
			Point p = e.getPoint(); 
			capture(p);
		}
		
		super.mousePressed(e);
	}
	
	public void mouseEntered(MouseEvent e) {
		
	}
}
