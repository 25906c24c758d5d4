package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;

/**Sink-description for pushing a Windows Media stream to a server. 
 * 
 * @see de.rennotro.dsj.sink.NetworkSink
 * @see de.rennotro.dsj.sink.WMNetSink
 * 
 *
 */

public class WMPushSink extends NetworkSink {
	
	/** Push-server sink constructor.
	 * 
	 * @param dsfg caller
	 * @param server address
	 * @param profile format (auto-configured if <b>null</b>)
	 * @param localPlayback if the streamed data should also be displayed locally
	 * @param user name on server
	 * @param pass for server user
	 */
	public WMPushSink(DSFiltergraph dsfg, String server, DSFilterInfo profile, boolean localPlayback, String user, String pass) {
		subType = NetworkSink.WM_PUSH;
		this.dsfg = dsfg;
		pushServerURL = server;
		userName = user;
		passWord = pass;
		// As in WMNetSink, dsfg is assigned before the default profile is looked up.
		if(profile == null) wmProfile = getDefaultWMProfile(subType);
		else wmProfile = profile;
		if (localPlayback) flags |= FileSink.DISPLAY_LOCAL;
	}
	

}
