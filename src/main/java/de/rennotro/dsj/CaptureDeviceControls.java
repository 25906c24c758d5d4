package de.rennotro.dsj;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The CaptureDeviceControls class is used internally to access camera and video decoder properties.
 * Use getter and setter methods for control ranges and properties, or create a GUI representation.<br>
 */

public class CaptureDeviceControls {
	/**
	 * Five ints per parameter, starting at paramID*5: minimum, maximum, step, default and auto
	 * flags; the array must reach the slot of every paramID passed in.
	 */
	int[] validRanges;
	private int AUTO = 0x10000, deviceType;
	private long pointer;
	Vector <?> inputs;
		
    /** Brightness control &nbsp; */
	public static final int BRIGHTNESS = 0;
	/** Contrast control &nbsp; */
	public static final int CONTRAST = 1;
	/** Hue control &nbsp; */
	public static final int HUE = 2;
	/** Saturation control &nbsp; */
	public static final int SATURATION = 3;
	/** Sharpness control &nbsp; */
	public static final int SHARPNESS = 4;
	/** Gamma control &nbsp; */
	public static final int GAMMA = 5;
	/** Enable/disable color flag &nbsp; */
	public static final int COLORENABLE = 6;
	/** Auto whitebalance flag &nbsp; */
	public static final int WHITEBALANCE = 7;
	/** Auto backlight compensation flag &nbsp; */
	public static final int BACKLIGHTCOMPENSATION = 8;
	/** Auto gain flag &nbsp; */
	public static final int GAIN = 9;
	/** Camera pan control &nbsp; */
	public static final int PAN = 10;
	/** Camera tilt control &nbsp; */
	public static final int TILT = 11;
	/** Camera roll control &nbsp; */
	public static final int ROLL = 12;
	/** Camera zoom control &nbsp; */
	public static final int ZOOM = 13;
	/** Auto exposure control flag &nbsp; */
	public static final int EXPOSURE = 14;
	/** Iris control &nbsp; */
	public static final int IRIS = 15;
	/** Auto focus control flag &nbsp; */
	public static final int FOCUS = 16;
	
	/** Audio input select &nbsp; */ 	
	public static final int INPUT_SELECT = 20;
	/** Input level for captured audio &nbsp; */
	public static final int INPUT_LEVEL = 21;
	/** Record balance control &nbsp; */
	public static final int BALANCE = 22;
	/** Input bass control &nbsp; */
	public static final int BASS = 23;
	/** Input treble control &nbsp; */
	public static final int TREBLE = 24;
		
	/**
	 * Indexed by paramID, so entries 17 to 19 are empty to keep the audio names at 20 to 24.
	 */
	final String[] pNames = {	"Brightness", 
								"Contrast", 
								"Hue", 
								"Saturation", 
								"Sharpness", 
								"Gamma", 
								"Color enable", 
								"Whitebalance", 
								"Backlight Compensation", 
								"Gain", 
								"Pan", 
								"Tilt", 
								"Roll", 
								"Zoom", 
								"Exposure", 
								"Iris", 
								"Focus",
								"",
								"",
								"",
								"Input select", 											
								"Input gain",
								"Pan",
								"Bass",
								"Treble"
								};


	/** 
	 * Constructor for CaptureDeviceControl instances. &nbsp;
	 * 
	 * @param filt direct shows source device pointer
	 * @param deviceType device type (1 for audio devices)
	 * @param ranges range info for supported controls
	 * @param inputs names and indices of available audio inputs
	 */
	public CaptureDeviceControls(int deviceType, long filt, int[] ranges, Vector<?> inputs) {
		this.deviceType = deviceType;
		pointer = filt;
		this.validRanges = ranges;
		this.inputs = inputs;
	}

	
	/**
     * Get the current value of the parameter specified. &nbsp;
     * 
     * @param paramID the parameter ID &nbsp;
     * 
     * @return the input value &nbsp;
     * 
     * @throws DSJException if parameter range is 0 (means parameter can't be controlled. &nbsp;
     * You can check if control is possible by checking if ranges from getParameterRange(paramID) &nbsp;
     * differ from 0. &nbsp; 					 
     */
	public int getCurrentValue(int paramID) throws DSJException
	{
		// Equal minimum and maximum marks an unsupported control; audio devices (type 1) accept
		// only IDs from 20 up, other devices only IDs below 20.
		if(validRanges[paramID*5 + 1] - validRanges[paramID*5 + 0] == 0
			|| (deviceType != 1 && paramID >= 20)
			|| (deviceType == 1 && paramID < 20))
			throw new DSJException("CaptureDeviceControls: parameter " + pNames[paramID] + " not supported", -400);
		
		// IDs 0-9 go to the video processor, 10-19 to camera control shifted down by 10, 20 and up
		// to the audio mixer shifted by 20; the low 16 bits hold the value, e.g. 0x10080 gives
		// 128.
		if(paramID < 10) return (short) getVProcValue(pointer, paramID);
		else if(paramID >= 10 && paramID < 20) return (short) getCamCtrlValue(pointer, paramID - 10);
		else return getAudioMixerValue(pointer, paramID - 20);	
	}
	
	/**
     * Get the auto control setting for the parameter specified. &nbsp;
     * 
     * @param paramID the parameter ID &nbsp;
     * 
     * @return true if parameter is set to automatic control, false if it can't be controlled &nbsp;
     */
	public boolean getAuto(int paramID) {
		// The high 16 bits carry the auto flag, 1 for auto and 2 for manual, so below 2 counts as
		// auto; audio devices and IDs from 20 up always report false.
		if(validRanges[paramID*5 + 1] - validRanges[paramID*5 + 0] == 0) return false;
		if(deviceType != 1
				&& paramID < 10) return (getVProcValue(pointer, paramID) >> 16) < 2; 
		else if(deviceType != 1
				&& paramID >= 10 && paramID < 20) return (getCamCtrlValue(pointer, paramID - 10) >> 16) < 2;
		else return false;
	}
	
	/**
     * Enable or disable auto controls for the parameter specified. &nbsp;
     * Note that once under manual control, parameters generally won't return to auto &nbsp;
     * even if the control is set to auto again. &nbsp;
     * 
     * @param paramID the parameter ID. &nbsp;
     * @param on whether to control that control automatically. &nbsp;
     * 
     * @throws DSJException if the parameter can't be controlled automatically. &nbsp; 					 
     */
	public void setAuto(int paramID, boolean on) throws DSJException {
		// Audio devices skip the native call, so done stays true and no exception is thrown.
		boolean done = true;
		if(deviceType == 1);
		else  done = setAutoControl(pointer, paramID,  on);
		if(!done) throw new DSJException("CaptureDeviceControls: parameter " + pNames[paramID] + " can not be controlled automatically", -400);
	}

	/**
     * Set parameter to a specified value. &nbsp;
     * 
     * @param paramID the parameter ID &nbsp;
     * 
     * @param value the desired setting &nbsp;
     * 
     * @throws DSJException if the parameter range is 0 (means parameter can't be controlled. &nbsp;
     * You can get a parameter range settings from getParameterRange(paramID). &nbsp; 					 
     */
	public void setParameterValue(int paramID, int value) throws DSJException {
		if(validRanges[paramID*5 + 1] - validRanges[paramID*5 + 0] == 0)
			throw new DSJException("CaptureDeviceControls: parameter " + pNames[paramID] + " can not be controlled", -400);
		// Both bounds are inclusive.
		if(value < validRanges[paramID*5 + 0] || value > validRanges[paramID*5 + 1])
			throw new DSJException("CaptureDeviceControls: value out of range for pparameter " + pNames[paramID], -401);
		if((deviceType != 1 && paramID >= 20)
				|| (deviceType == 1 && paramID < 20))
			throw new DSJException("CaptureDeviceControls: parameter " + pNames[paramID] + " not supported", -400);
		if(paramID < 10) setVProcValue(pointer, paramID, value);
		else if(paramID >= 10 && paramID < 20) setCamCtrlValue(pointer, paramID - 10, value);
		else setAudioMixerValue(pointer, paramID - 20, value);	
	}
	
	
	/**
     * Reset a parameter to its default value. &nbsp;
     * Check if parameter range is 0 before using this! Otherwise a DSJException will be thrown. &nbsp;
     * 
     * @param paramID the parameter ID &nbsp; 					 
     */
	public void resetDefaults(int paramID) {
		// Slot 3 is the default; unsupported parameters make setParameterValue throw.
		setParameterValue(paramID, validRanges[(paramID*5) + 3]);	
	}
	
	/**
	 * Range information for requested property. 
	 * 
	 * @param paramID the parameter ID <br>
	 * 
	 * @return an array of 5 int values representing: // minimum value<br>
	 * 						  	 				 			 	  // maximum value<br>
	 * 									 					 	  // unit size<br>
	 *												             	  // default setting<br>
	 *												             	  // auto control flags (0x10000 for auto capable, 1 or 2 for auto on/off)
	 *												             	  <br>&nbsp; 					 
	 */
	public int[] getParameterRange(int paramID) {
		int[]ret = new int[5];
		// Returns a copy, so changes to the result leave validRanges untouched.
		System.arraycopy(validRanges, paramID*5, ret, 0, 5);
		return ret;
	}
	
	/**
     * Set audio input. &nbsp;
     * Need to use this method to switch inputs, as the validRanges of audio mixer change! &nbsp;
     * 
     * @param inputID the input ID &nbsp; 
     * 
     * @return false if input can not be set &nbsp;
     * 					 
     */
	public boolean selectAudioInput(int inputID) {
		boolean ok = activateAudioInput(pointer, inputID);
		// Ranges are refilled in place for the new input only after activation succeeds.
		if(ok) getAudioInputMixer(pointer, inputID, validRanges);
		return ok;
	}


/* UI */
	
    /**
	 * Create a simple GUI component for the parameter specified. &nbsp;
	 * 
	 * @param p the parameter ID &nbsp;
	 * 
	 * @param orientation vertical or horizontal &nbsp;
	 * 
	 * @param titled whether to provide captions &nbsp;
	 * 
	 * @return the component to display. &nbsp; 					 
	 */
	public JComponent getController(final int p, int orientation, boolean titled) {
		if(validRanges[p*5 + 1] - validRanges[p*5 + 0] == 0) return null;
		
		// A span of exactly 0..1 becomes a checkbox below; 1..2 or wider ranges become sliders.
		if(((validRanges[p*5 + 1] - validRanges[p*5 + 0] > 1) || validRanges[p*5 + 0] > 0) && p != INPUT_SELECT) {
			// getCurrentValue can still throw here for an ID that does not fit the device type.
			final JSlider s = new JSlider(orientation, validRanges[p*5 + 0], validRanges[p*5 + 1], getCurrentValue(p));
			s.setMinorTickSpacing(validRanges[p*5 + 2]);
			s.setSnapToTicks(true);
			// Disabled while the device controls the value automatically.
			s.setEnabled(!getAuto(p));
			
			// Only video and camera IDs get the right-click auto menu.
			if(p < 20) s.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent evt) {
					if(evt.getButton() == MouseEvent.BUTTON3) showAutoMenu(s, p, evt);	
				}
			});
			
			if(titled) s.setBorder(new TitledBorder(pNames[p]));
			s.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Every slider change is written to the device at once, including during a
					// drag.
					setParameterValue(p, s.getValue());
				}
			});
			return s;
		} else if (p == INPUT_SELECT && inputs.size() > 0) {
			final JComboBox jcb = new JComboBox(inputs);
			if(titled) {
				jcb.setBorder(new TitledBorder(pNames[p]));
				jcb.setBackground(null);
			}
			// For input select, slot 3 holds the index of the active input.
			jcb.setSelectedIndex(validRanges[p*5 + 3]);
			jcb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					selectAudioInput(jcb.getSelectedIndex());
				}
			});
			return jcb;
		} else if(validRanges[p*5 + 1] - validRanges[p*5 + 0] == 1 && p != CaptureDeviceControls.INPUT_SELECT) {
			// Checked only when the device reports exactly 1.
			final JCheckBox cb = new JCheckBox(titled ? pNames[p] : "", getCurrentValue(p) == 1 ? true : false);
			cb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setParameterValue(p, cb.isSelected() ? 1 : 0);
				}
					
			});
			return cb;
		} else return null;
	}
	
	/* Default context menu for the auto controls */
	private void showAutoMenu(final JComponent c, final int p, MouseEvent evt) {
		final JPopupMenu cPop  = new JPopupMenu();
		cPop.add(new JCheckBoxMenuItem("auto", getAuto(p)));
		
		JCheckBoxMenuItem item = (JCheckBoxMenuItem)cPop.getSubElements()[0];
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Toggles from the device's state, then reads it back, since a parameter may not
				// return to auto.
				setAuto(p, !getAuto(p));	
				boolean auto = getAuto(p);
				((JCheckBoxMenuItem)cPop.getSubElements()[0]).setState(auto);
				// c is always a JSlider, because only sliders register this menu.
				if(!auto) ((JSlider)c).setValue(getCurrentValue(p));
				c.setEnabled(!auto);
				cPop.setVisible(false);
			}	
		});

		cPop.show(c, evt.getX() + 2, evt.getY());
	}
	
    /**
     * Returns null if the inputs cannot be copied into a String array.
     */
    public String[] getAudioInputNames() {
		try {
			String[] ret = new String[inputs.size()];
			inputs.toArray(ret);
			return ret;
		} catch (Exception ex) {
			return null;
		}
    }
    

/* NATIVE */
	
	public static native boolean getVProcControls(long filt, int[] ranges);
	native boolean setVProcValue(long filt, int code, int value);
	native int getVProcValue(long filt, int code);
	native boolean setCamCtrlValue(long filt, int code, int value);
	native boolean setAutoControl(long filt, int controlID, boolean on);
	native int getCamCtrlValue(long filt, int code);
	static native int getAudioInputs(long filt, int[] inputs, Vector <?> names);
	static native boolean getAudioInputMixer(long filt, int ID, int[] ranges);
	native boolean setAudioMixerValue(long filt, int code, int value);
	native int getAudioMixerValue(long filt, int code);
	native boolean activateAudioInput(long filt, int ID);
}
