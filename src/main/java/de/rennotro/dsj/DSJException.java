package de.rennotro.dsj;

/**
*	Exception thrown by DSJ
*/
public class DSJException extends java.lang.RuntimeException {

	/**
	 * Holds one of the E_ constants below or a code passed through from the native layer; every
	 * constant is negative.
	 */
	private int errorCode;

	/**
	*		error: unknown (you shouldn't see this)
	*/
	public static final int E_UNKNOWN = -1;
	/**
	*		error: graph not active
	*/
	public static final int E_NOT_ACTIVE = -2;
	/**
	*		error: couldn't display properties dialog
	*/
	public static final int E_CANT_SHOW_DLG = -5;

	/**
	*		error: can't find specified filter
	*/
	public static final int E_FILTER_NOT_FOUND = -10;
	/**
	*		error: can't add specified source to graph
	*/
	public static final int E_CANT_ADD_SRC = -11;
	/**
	*		error: can't add filter
	*/
	public static final int E_CANT_ADD_FILTER = -12;
	/**
	*		error: can't find specified pin
	*/
	public static final int E_PIN_NOT_FOUND = -13;
	/**
	*		error: can't connect to video/audio sink
	*/
	public static final int E_SINK_CONNECT = -14;
	/**
	*		error: default audio filter can't be found
	*/
	public static final int E_NO_AUDIO_FILTER = -15;
	/**
	*		error: can't connect filters
	*/
	public static final int E_CANT_CONNECT = -16;
	/**
	*		error: error in asx file (windows media only)
	*/
	public static final int E_ASX = -17;

	/**
	*		error: can't attach audio meters
	*/
	public static final int E_CANT_PUMP_AUDIO = -20;

	/**
	*		error: can't retrieve image buffer
	*/
	public static final int E_NO_IMG_BUFFER = -30;
	/**
	*		error: invalid xml input
	*/
	public static final int E_INVALID_XML = -40;
	/**
	*		error: file cannot be opened
	*/
	public static final int E_CANT_OPEN = -100;
	/**
	*		error: source has no stream
	*/
	public static final int E_NO_STREAM = -103;
	/**
	*		error: digital rights management
	*/
	public static final int E_DRM = -105;
	/**
	*		error: export failed
	*/
	public static final int E_EXP_FAILED = -106;
	/**
	*		error: invalid play rate
	*/
	public static final int E_INVALID_PB_RATE = -110;
	/**
	*		error: capture and playback formats mismatch
	*/
	public static final int E_FORMAT_MISMATCH = -120;
	/**
	*		error: end time < start time
	*/
	public static final int E_INVALID_TIMES = -121;
	/**
	*		error: wrong media in optical drive
	*/
	public static final int E_NO_DISC = -150;
	/**
	*		error: device busy
	*/
	public static final int E_DEVICE_BUSY = -200;
	/**
	*		error: no device detected
	*/
	public static final int E_NO_DEVICE = -300;
	/**
	*		error: device is busy with other operation
	*/
	public static final int E_DV_BUSY = -303;
	/**
	*		error: no tape present
	*/
	public static final int E_NO_TAPE = -305;
	/**
	*		error: not available
	*/
	public static final int E_NOT_AVAILABLE = -400;
	/**
	*		error: invalid position
	*/
	public static final int E_OUT_OF_RANGE = -401;
	/**
	*		error: invalid file type (e.g. video files only)
	*/
	public static final int E_INVALID_FILE_TYPE = -402;


	/**
	*		error: couldn't lock
	*/
	public static final int E_CANT_LOCK = -500;
	/**
	*		error: sink selection failed
	*/
	public static final int E_CANT_SET_SINK = -501;
	/**
	*		error: capture device doesn't support source/transport tuner modes
	*/
	public static final int E_NO_RECORDER = -502;
	/**
	*		error: method not supported in recorder mode on this capture hardware
	*/
	public static final int E_NO_REC_CTRL = -503;

	/**
	*		error: control not supported by this capture device
	*/
	public static final int E_CTRL_NOT_SUPPORTED = -505;

	/**
	*		error: invalid input list
	*/
	public static final int E_INVALID_LIST = -605;

	/**
	*		error: wrong pin direction
	*/
	public static final int E_WRONG_PINDIR = -1005;


	/**
	 * @param msg error message
	 * @param ert error type (integer value indicating one of the static DSJException.E values)
	 */
	public DSJException(String msg, int ert) {
		// This is a RuntimeException, so callers are not made to catch it although several methods
		// declare it.
		super(msg);
		// The code is stored as given and is never checked against the constants above.
		errorCode = ert;
	}

	/**
	 * @return error type of this exception
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
