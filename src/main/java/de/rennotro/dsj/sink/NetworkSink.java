package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**Sink description parent class for network stream provisioning via Windows Media. So far two types are supported: 
 * WM_NET and WM_PUSH.<br/>
 * 
 *
 */
public class NetworkSink extends Sink {
	/** Reference to the associated filtergraph */
	DSFiltergraph dsfg;
	/** Local network address the sink is connected to */
	String localAddress;
	/** The sink's server port */
	int port;
	/** Push server URL and credentials in case of a push sink */
	String pushServerURL, userName, passWord;
	/** The used WMProfile if applicable */
	DSFilterInfo wmProfile;
	/**The max. number of clients served (if applicable) */
	int maxClients = 5;
	
	// Types
	public static final int WM_NET = 0;
	public static final int WM_PUSH = 1;

	boolean local;
	
	
	/**
	 * Subclasses set subType and the remaining fields after this constructor has set majorType.
	 */
	public NetworkSink() {
		majorType = Sink.NETWORK;
	}
	
	public void start() {	
	}
	
	public void close() {
	}
	
	/** 
	 * Retrieve local address string of the sinks server port.
	 * 
	 * @return localAddress of sink
	 */
	public String getLocalAddress() { return localAddress; }
	
	/** 
	 * Retrieve the sink's port.
	 * 
	 * @return port of sink
	 */	
	public int getPort() { return port; }
	
	/** 
	 * Retrieve profile of network sink.
	 * 
	 * @return profile the associated DSFilterInfo
	 */
	public DSFilterInfo getProfile() { return wmProfile; }

    DSFilterInfo getDefaultWMProfile(int type) {
    	
    	// The type argument is not consulted; the choice rests only on the graph's audioOnly and
    	// videoOnly flags. A graph with both audio and video gets doNotRender.
    	if(dsfg.audioOnly) {
    		return DSFilterInfo.filterInfoForProfile(createStringFromRes("img/audio.prx"));	
    	} else if(dsfg.videoOnly) {
    		return DSFilterInfo.filterInfoForProfile(createStringFromRes("img/video.prx"));	
    	} else return DSFilterInfo.doNotRender();
    }

	String createStringFromRes(String mediaRes) {
    	int ch = -1;
    	StringBuffer buf;
    	String out = null;
    	try {
    		InputStream is = getClass().getResourceAsStream("/" + mediaRes);
    		byte[] bytes = new byte[is.available()];
    		// Sized from available() on the resource stream; if the resource is missing, is is
    		// null and the resulting exception sends control to the file fallback below.
    		for(int i = 0, read = 0; i < bytes.length; i += read) if((read = is.read(bytes, i, is.available())) < 0) break;
			buf = new StringBuffer();
			int check = 1;
			// keep printable characters only and collapse runs of spaces
			for(int i = 0; i < bytes.length; i++) {
				// Keeps bytes 32 to 125 only, so byte 126 ('~') and all control characters such as
				// line breaks are dropped. check holds the last kept byte, so a space is skipped
				// when the previous kept byte was a space: "a  b\n" becomes "a b".
				if(bytes[i] >= 32 && bytes[i] < 126 && (bytes[i] != ' ' || check != (int)' ')) {
					buf.append(new String(new byte[] {bytes[i]}));
					check = bytes[i];
				}
			}
			out = buf.toString();
    	} catch (Exception e) {
    		// fall back to reading the file relative to the working directory
    		try {
    			buf = new StringBuffer();
    			// The fallback resolves mediaRes against the working directory, without the
    			// leading '/' used for the classpath lookup.
    			FileInputStream fis = new FileInputStream(new File(mediaRes).getAbsoluteFile());
    			int check = 1;
    			while((ch = fis.read()) >= 0) {
    				if(ch >= 32 && ch < 126 && (ch != ' ' || check != (int)' ')) {
    					buf.append(new String(new byte[] {(byte)ch}));
    					check = ch;
    				}
    			}
    			out = new String(buf.toString()); 
    		} catch (Exception e1) {
    			// If both reads fail the trace is printed and null is returned, which is then
    			// passed to filterInfoForProfile.
    			e1.printStackTrace();
    		}
    	}
	return out;
    }    
    

}
