/*
 * Manual test that opens a one-button window and, on click, records five seconds from a capture
 * device to a WAV file and exits. Devices are queried once when the class loads. testCap uses the
 * first entry of devices[1], starts a capture with rendering disabled, prints a counter each
 * second, then stops and disposes it. setLookAndFeel prepares Swing before the window is built.
 */
package com.t4l.ds;

import com.t4l.Tech4Learning;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.plaf.PrefToolTipUI;

import de.rennotro.dsj.DSCapture;
import de.rennotro.dsj.DSFilterInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.UIManager;

public class DSTest extends JFrame{
	/**
	 * Queried during class initialization, so devices are enumerated before main runs.
	 */
	static DSFilterInfo[][]devices=DSCapture.queryDevices();
	private void test(){
		JButton record=new JButton("Record");
		record.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0){
				testCap(5);
				// Exits the JVM as soon as recording ends.
				System.exit(0);
			}
		});
		getContentPane().add(record);
		pack();
		setVisible(true);
	}
	public static void main(String[]args){
		setLookAndFeel();
		ImageUtilities.initialize(true);
		DSTest d=new DSTest();
		d.test();
	}

	public static void testCap(int length){
		File tempFile=new File("C:\\temp.wav");
		System.out.println("Default device=:"+devices[1][0].getName());
		System.out.println("    "+devices[1][0].getCLSID());
		DSCapture c=new DSCapture(4,DSFilterInfo.doNotRender(),false,devices[1][0],null);
		c.setCaptureFile(tempFile.getAbsolutePath(),DSFilterInfo.doNotRender(),DSFilterInfo.doNotRender(),false);
		c.record();
		// Length counts whole seconds; zero or less records only for as long as record and stop
		// take.
		if(length>0){
			for(int i=0;i<length;i++){
				System.out.println("..."+i);
				try{Thread.sleep(1000);}
				catch(Exception e){Thread.yield();}
			}
		}
		c.stop();
		c.dispose();
	}
	
	/**
	 * Tries a macOS-specific look and feel first and falls back to the system one if it was not
	 * set; it also localizes the option pane OK button and initializes the tooltip UI, logging
	 * rather than throwing on failure.
	 */
	protected static void setLookAndFeel(){
		boolean set=false;
		if(System.getProperty("os.name").toLowerCase().indexOf("mac")!=-1){
			try{
				UIManager.setLookAndFeel("ch.randelshofer.quaqua.QuaquaLookAndFeel");
				set=true;
			}catch(Exception e){e.printStackTrace();}
		}
		if(!set){
			try{
				String lf=javax.swing.UIManager.getSystemLookAndFeelClassName();
				System.out.println("Setting UIManager look and feel to "+lf);
				UIManager.setLookAndFeel(lf);
			}catch(Throwable e){System.err.println("Application: Couldn't use the system look and feel: "+e);}
		}
		UIManager.put("OptionPane.okButtonText",Tech4Learning.strings.get("okButton"));
		try{PrefToolTipUI.initialize();}
		catch(Throwable t){ErrorManager.println(t);}
	}
}
