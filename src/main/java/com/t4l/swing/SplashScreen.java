/*
 * Shows an image in a borderless window centered on the screen, with one status line drawn over
 * the image's lower edge. The static setDisplayText hook reaches that line through the most
 * recently constructed instance. show(true) pauses background jobs while the window is up.
 * show(false) keeps them active and starts a thread that repaints the image every 200 ms. Hiding
 * the window reactivates background jobs and prints how long it was shown.
 */
package com.t4l.swing;

import com.t4l.Application;
import com.t4l.awt.SimpleTextBox;
import com.t4l.job.JobManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.UIManager;

public class SplashScreen extends JWindow
	{
	ImagePanel imagePanel;
	SimpleTextBox simpleTextBox;
	JIdler idler;
	
	/**
	 * Does nothing until a SplashScreen has been constructed, because runtimeInstance is assigned
	 * only in the constructor.
	 */
	public static void setDisplayText(String s)
		{
		if (runtimeInstance!=null)
			runtimeInstance.setText(s);
		}
	long startTime = System.currentTimeMillis();
	JFrame frame;
	private static SplashScreen runtimeInstance = null;
	/**
	 * Time of the last text change or one-second tick. It stays -1 until the constructor finishes,
	 * and the repaint thread checks visibility only once it is positive.
	 */
	long start = -1;
	public SplashScreen(Image image)
		{
		// The hidden JFrame passed as owner is read back through getParent so it can be set to
		// dispose on close.
		super(new JFrame());
		runtimeInstance = this;
		frame = (JFrame)getParent();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		Font f = UIManager.getFont("Panel.font");
		simpleTextBox= new SimpleTextBox(f,"Loading...",Color.black,true);
		int i = 10;
		// The text inset is never below 10 pixels: a configured 4 gives 10, and 25 gives 25.
		i = Math.max(10,Application.SPLASH_SCREEN_TEXT_LEFT_INSET);
		// The text box starts 20 pixels above the image's bottom edge. For a 300x200 image with
		// inset 10, x is 10, y is 180 and the width is 290.
		simpleTextBox.bounds = new Rectangle(i,image.getHeight(null)-20,image.getWidth(null)-i,image.getHeight(null));
		if (Application.SPLASH_SCREEN_CENTER_TEXT)
			simpleTextBox.setHorizontalAlignment(.5f);
		else
			simpleTextBox.setHorizontalAlignment(0f);
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		imagePanel = 
			new ImagePanel(image) 
				{
				public void paint(Graphics g) 
					{
					super.paint(g);
					// Each full second without a setText call appends one space and restarts the
					// timer, so after three idle seconds the text carries three extra spaces.
					if ((System.currentTimeMillis()-start)>1000)
						{
						String text = simpleTextBox.getText();
						text = text+" ";
						simpleTextBox.setText(text);
						start= System.currentTimeMillis();
						}
					simpleTextBox.draw((Graphics2D)g,true,false);
					}
				};
		new JPanel();
		setContentPane(imagePanel);
		// On Windows the panel is outlined with a 1-pixel gray border.
		if (System.getProperty("os.name").toLowerCase().indexOf("windows")!=-1)
			{
			imagePanel.setBorderThickness(1);
			imagePanel.borderColor = Color.gray;
			}
		pack();
		Dimension d = toolkit.getScreenSize();
		// Centers the packed window: on a 1920-pixel-wide screen a 400-pixel window gets x = 960 -
		// 200 = 760.
		setLocation((int)(d.getWidth()/2 - getWidth()/2),(int)(d.getHeight()/2 - getHeight()/2));
		start = System.currentTimeMillis();
		}
	long shownTime;
	public void show(boolean blocking)
		{
		// A blocking show deactivates background jobs; a non-blocking one leaves them active.
		JobManager.background.setActive(!blocking);
		shownTime = System.currentTimeMillis();
		if (blocking)
			{
			show();
			start = System.currentTimeMillis();
			}
		else
			{
			show();
			// Repaints every 200 ms until the panel is no longer showing or sleep is interrupted.
			Thread showThread =
				new Thread()
				{
				public void run() {
					boolean keepgoing = true;
					while (keepgoing)
						{
						// While start is not positive, the loop keeps running regardless of
						// visibility.
						if (start>0)
							keepgoing = imagePanel.isShowing();
						imagePanel.repaint();
						try
							{
							sleep(200);
							}
						catch (Exception e)
							{
							keepgoing = false;
							}
							
						}
					}
				};
			showThread.start();
			}
		}
	public void setText(String s)
		{
		// A null or empty string becomes a single space, and the idle timer restarts.
		if ((s==null)||(s.length()==0))
			s = " ";
		simpleTextBox.setText(s);
		imagePanel.repaint();
		start = System.currentTimeMillis();
		}
	/**
	 * Reports time since shownTime, which either show(boolean) or setVisible(true) sets, then
	 * reactivates background jobs.
	 */
	public void hide()
		{
		super.hide();
		float s = (System.currentTimeMillis()-shownTime)/1000f;
		System.out.println("Splash Screen displayed for "+s+" seconds");
		JobManager.background.setActive(true);
		}
	public void setVisible(boolean visible)
		{
		if (visible)
			super.show();
		else
			super.hide();
		if (visible)
			{
			shownTime = System.currentTimeMillis();
			}
		else
			{
			float s = (System.currentTimeMillis()-shownTime)/1000f;
			System.out.println("Splash Screen displayed for "+s+" seconds");
			JobManager.background.setActive(true);
			}
		}
	}
