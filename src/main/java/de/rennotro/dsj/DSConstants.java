/*
 * Defines integer notification event codes and converts any int code into a readable label. The
 * names and values follow DirectShow's EC_ event codes, plus a STREAMBUFFER_ group for
 * stream-buffer events. eventToString is the only logic: a single switch that returns a fixed
 * string for each known code and builds a fallback message for every other value.
 */
package de.rennotro.dsj;

/**
 * Exposes the available notification event codes.
 */
public class DSConstants {
	/**
	 * The numbering has gaps: 0x0F and 0x20 to 0x23 have no constant, so eventToString reports
	 * them as unknown.
	 */
	public static final int EC_COMPLETE = 0x01;
	public static final int EC_USERABORT = 0x02;
	public static final int EC_ERRORABORT = 0x03;
	public static final int EC_TIME = 0x04;
	public static final int EC_REPAINT = 0x05;
	public static final int EC_STREAM_ERROR_STOPPED = 0x06;
	public static final int EC_STREAM_ERROR_STILLPLAYING = 0x07;
	public static final int EC_ERROR_STILLPLAYING = 0x08;
	public static final int EC_PALETTE_CHANGED = 0x09;
	public static final int EC_VIDEO_SIZE_CHANGED = 0x0A;
	public static final int EC_QUALITY_CHANGE = 0x0B;
	public static final int EC_SHUTTING_DOWN = 0x0C;
	public static final int EC_CLOCK_CHANGED = 0x0D;
	public static final int EC_PAUSED = 0x0E;
	public static final int EC_OPENING_FILE = 0x10;
	public static final int EC_BUFFERING_DATA = 0x11;
	public static final int EC_FULLSCREEN_LOST = 0x12;
	public static final int EC_ACTIVATE = 0x13;
	public static final int EC_NEED_RESTART = 0x14;
	public static final int EC_WINDOW_DESTROYED = 0x15;
	public static final int EC_DISPLAY_CHANGED = 0x16;
	public static final int EC_STARVATION = 0x17;
	public static final int EC_OLE_EVENT = 0x18;
	public static final int EC_NOTIFY_WINDOW = 0x19;
	public static final int EC_STREAM_CONTROL_STOPPED = 0x1A;
	public static final int EC_STREAM_CONTROL_STARTED = 0x1B;
	public static final int EC_END_OF_SEGMENT = 0x1C;
	public static final int EC_SEGMENT_STARTED = 0x1D;
	public static final int EC_LENGTH_CHANGED = 0x1E;
	public static final int EC_DEVICE_LOST = 0x1F;
	/**
	 * After 0x1F the codes jump to 0x24, then 0x30, 0x31 and the 0x50 block, in which 0x52 is
	 * unused.
	 */
	public static final int EC_STEP_COMPLETE = 0x24;
	public static final int EC_TIMECODE_AVAILABLE = 0x30;
	public static final int EC_EXTDEVICE_MODE_CHANGE = 0x31;
	public static final int EC_GRAPH_CHANGED = 0x50;
	public static final int EC_CLOCK_UNSET = 0x51;
	public static final int EC_VMR_RENDERDEVICE_SET = 0x53;
	public static final int EC_VMR_SURFACE_FLIPPED = 0x54;
	public static final int EC_VMR_RECONNECTION_FAILED = 0x55;
	public static final int EC_PREPROCESS_COMPLETE = 0x56;
	/**
	 * The stream-buffer codes form their own range, 0x326 (806) to 0x32C (812), and their labels
	 * keep the full STREAMBUFFER_EC_ prefix.
	 */
	public static final int STREAMBUFFER_EC_TIMEHOLE = 0x326;
	public static final int STREAMBUFFER_EC_STALE_DATA_READ = 0x327;
	public static final int STREAMBUFFER_EC_STALE_FILE_DELETED = 0x328;
	public static final int STREAMBUFFER_EC_CONTENT_BECOMING_STALE = 0x329;
	public static final int STREAMBUFFER_EC_WRITE_FAILURE = 0x32A;
	public static final int STREAMBUFFER_EC_READ_FAILURE = 0x32B;
	public static final int STREAMBUFFER_EC_RATE_CHANGED = 0x32C;

	/**
	 * Converts any of the event codes provided above into a String.
	 *
	 * @param eventCode a dsj event code
	 * @return a string representation of the code name
	 */
	public static String eventToString(int eventCode) {
		// Each case returns at once, so case order has no effect. Labels mostly equal the constant
		// name without EC_, but EC_TIME and EC_REPAINT give lower case and the VMR and preprocess
		// codes use mixed case. A label therefore can't be turned back into a constant name by
		// rule.
		switch (eventCode) {
		case EC_COMPLETE :
			return "COMPLETE";
		case EC_PAUSED :
			return "PAUSED";
		case EC_USERABORT :
			return "USER_ABORT";
		case EC_ERRORABORT :
			return "ERROR_ABORT";
		case EC_TIME :
			return "time";
		case EC_REPAINT :
			return "repaint";
		case EC_STREAM_ERROR_STOPPED :
			return "STREAM_ERROR_STOPPED";
		case EC_STREAM_ERROR_STILLPLAYING :
			return "STREAM_ERROR_STILLPLAYING";
		case EC_ERROR_STILLPLAYING :
			return "ERROR_STILLPLAYING";
		case EC_PALETTE_CHANGED :
			return "PALETTE_CHANGED";
		case EC_VIDEO_SIZE_CHANGED :
			return "VIDEO_SIZE_CHANGED";
		case EC_QUALITY_CHANGE :
			return "QUALITY_CHANGE";
		case EC_SHUTTING_DOWN :
			return "SHUTTING_DOWN";
		case EC_CLOCK_CHANGED :
			return "CLOCK_CHANGED";
		case EC_OPENING_FILE :
			return "OPENING_FILE";
		case EC_BUFFERING_DATA :
			return "BUFFERING_DATA";
		case EC_FULLSCREEN_LOST :
			return "FULLSCREEN_LOST";
		case EC_ACTIVATE :
			return "ACTIVATE";
		case EC_NEED_RESTART :
			return "NEED_RESTART";
		case EC_WINDOW_DESTROYED :
			return "WINDOW_DESTROYED";
		case EC_DISPLAY_CHANGED :
			return "DISPLAY_CHANGED";
		case EC_STARVATION :
			return "STARVATION";
		case EC_OLE_EVENT :
			return "OLE_EVENT";
		case EC_NOTIFY_WINDOW :
			return "NOTIFY_WINDOW";
		case EC_STREAM_CONTROL_STOPPED :
			return "STREAM_CONTROL_STOPPED";
		case EC_STREAM_CONTROL_STARTED :
			return "STREAM_CONTROL_STARTED";
		case EC_END_OF_SEGMENT :
			return "END_OF_SEGMENT";
		case EC_SEGMENT_STARTED :
			return "SEGMENT_STARTED";
		case EC_LENGTH_CHANGED :
			return "LENGTH_CHANGED";
		case EC_DEVICE_LOST :
			return "DEVICE_LOST";
		case EC_TIMECODE_AVAILABLE :
			return "TIMECODE_AVAILABLE";
		case EC_EXTDEVICE_MODE_CHANGE :
			return "EXTDEVICE_MODE_CHANGE";
		// 0xFF has no named constant in this class and maps to LOOP.
		case 0xFF :
			return "LOOP";
		case EC_PREPROCESS_COMPLETE :
			return "PreprocessComplete";
		case EC_VMR_RECONNECTION_FAILED :
			return "VMRReconnectionFailed";
		case EC_CLOCK_UNSET :
			return "CLOCK_UNSET";
		case EC_GRAPH_CHANGED :
			return "GRAPH_CHANGED";
		case EC_VMR_RENDERDEVICE_SET :
			return "VMRRenderDeviceSet";
		case EC_VMR_SURFACE_FLIPPED :
			return "VMRSurfaceFlipped ";
		case EC_STEP_COMPLETE :
			return "STEP_COMPLETE";
		case STREAMBUFFER_EC_TIMEHOLE :
			return "STREAMBUFFER_EC_TIMEHOLE";
		case STREAMBUFFER_EC_STALE_DATA_READ :
			return "STREAMBUFFER_EC_STALE_DATA_READ";
		case STREAMBUFFER_EC_STALE_FILE_DELETED :
			return "STREAMBUFFER_EC_STALE_FILE_DELETED";
		case STREAMBUFFER_EC_CONTENT_BECOMING_STALE :
			return "STREAMBUFFER_EC_CONTENT_BECOMING_STALE";
		case STREAMBUFFER_EC_WRITE_FAILURE :
			return "STREAMBUFFER_EC_WRITE_FAILURE";
		case STREAMBUFFER_EC_READ_FAILURE :
			return "STREAMBUFFER_EC_READ_FAILURE";
		case STREAMBUFFER_EC_RATE_CHANGED :
			return "STREAMBUFFER_EC_RATE_CHANGED";
		// 0x57, also without a constant, maps to CodecApiEvent.
		case 0x57 :
			return "CodecApiEvent";
										
		// Every other code ends up here with the number in decimal: 0x20 returns "unknown event:
		// 32". Negative values land here too, so -1 gives "unknown event: -1".
		default : {
			return "unknown event: " + String.valueOf(eventCode);
		}
		}
	} 
	
}
