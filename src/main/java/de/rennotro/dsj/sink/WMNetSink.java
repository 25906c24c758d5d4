package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;

import java.net.InetAddress;

public class WMNetSink extends NetworkSink {
	
	/** (Windows Media) NetworkSink constructor.
	 * 
	 * @param dsfg reference to associated DSFiltergraph
	 * @param port server port
	 * @param profile to be used (auto-configured if <b>null</b>)
	 * @param localPlayback if the streamed data should also be displayed locally
	 */
	public WMNetSink(DSFiltergraph dsfg, int port, DSFilterInfo profile, boolean localPlayback) {
		subType = NetworkSink.WM_NET;
		this.dsfg = dsfg;
		this.port = port;
		// Requires dsfg to be assigned first, because the default profile reads the graph's
		// audioOnly and videoOnly flags.
		if(profile == null) wmProfile = getDefaultWMProfile(subType);
		else wmProfile = profile;
		// Reuses the FileSink flag bit so local display is signaled the same way for file and
		// network sinks.
		if (localPlayback) flags |= FileSink.DISPLAY_LOCAL;
	}
	
	/** 
	 * Configure max number of simultaneous clients (1 to 50).
	 */
	public void setMaxClients(int mc) throws DSJException {
		if(mc < 1 || mc > 50) throw new DSJException("WMNetSink: Illegal number of clients", -1);
		maxClients = mc;
	}
	
	/** 
	 * Add an entry to the access list.
	 */
	public void addAccessEntry(boolean grant, InetAddress address, InetAddress mask) throws DSJException {
		long low = 0, high = 0;
		// A raw address longer than 4 bytes is taken as IPv6. Flag bit 1 marks grant against deny,
		// and bit 2 marks IPv6.
		boolean ipv6 = address.getAddress().length > 4;
		if(!nativeAddAccessEntry(dsfg.getID(), (grant ? 1 : 0) | (ipv6 ? 2 : 0), address.getHostAddress(), mask.getHostAddress()))
			throw new DSJException("WMNetSink: can't set access entry", -1);
	}
	
	/** 
	 * Clear the access list.
	 */
	public void clearAccessControlList() throws DSJException {
		// A mode of -1 with null strings is the clear request for the access list sent through the
		// add call.
		if(!nativeAddAccessEntry(dsfg.getID(), -1, null, null))
			throw new DSJException("WMNetSink: can't clear access list", -1);
	}
	
	/** 
	 * Number of currently served clients.
	 */
	public int getClientCount() {		
		return nativeGetClientCount(dsfg.getID()); 
	}
	
	/** 
	 * Get address information for a client. The native side delivers a numeric IPv4 address and the port, 
	 * separated by ':', which is converted into dotted notation followed by ":port".<br/>
	 * Returns <b>null</b> if the native string can't be parsed. 
	 * 
	 * @param c client index
	 * @return address string
	 */
	public String getClientAddress(int c) {
		String ref = nativeGetClientAddress(dsfg.getID(), c);
		StringBuffer sb = new StringBuffer();
		try {
			String[] parts = ref.split(":");
			// The value is read as an unsigned 32-bit number, most significant byte first:
			// 3232235777 becomes 192.168.1.1. A null reference, a non-numeric value or a missing
			// ':port' part throws and returns null.
			long intL = new Long(parts[0]).longValue(); 
			sb.append(((intL >> 24) & 0xFF) + ".");
			sb.append(((intL >> 16) & 0xFF) + ".");
			sb.append(((intL >> 8) & 0xFF) + ".");
			sb.append((intL & 0xFF));
			sb.append(":" + parts[1]);
		} catch (Exception e) {return null;}
		return sb.toString();
	}

	native int nativeGetClientCount(long dfID);
	native String nativeGetClientAddress(long dfID, int i);
	native boolean nativeAddAccessEntry(long dfID, int iv4v6, String access, String mask);

}
