/*
 * Holds one broadcast channel's identifiers and tuning values. They are filled either from a
 * packed int array or from key/value attribute pairs, and read back through getters and toString.
 */
package de.rennotro.dsj;

public class BDAChannelInfo {
	String name, provider;
	/**
	 * SID, PID, TSID and NIT start at -1 to mark values not yet supplied.
	 */
	int ChID, freq, SID = -1, PID = -1, TSID = -1, NIT = -1;
					
	int network;
	int bandwidth, symbolrate, qam, polarization;
		
	BDAChannelInfo() { }
	
	BDAChannelInfo(int net) {
		this.network = net;
	}
	
	/**
	 * res layout: 0 channel, 1 frequency, 2 SID, 3 TSID, 4 NIT, 7 network type; index 5 is
	 * bandwidth when network is 0, symbol rate when 1, otherwise ignored.
	 */
	public BDAChannelInfo(String name, String provider, int[] res) {
		this.name = name;
		this.provider = provider;
		ChID = res[0];
		freq = res[1];
		SID = res[2];
		TSID = res[3];
		NIT = res[4];
		network = res[7];
		
		switch(network) {
			case 0:
				bandwidth = res[5];
			break;
			case 1:
				symbolrate = res[5];
			break;
		}
	}
	
	void setAttribute(String key, String value) {
		// Keeps the text from the first space on, so "x Description.Name" becomes
		// "Description.Name" after trim.
		if(key.indexOf(" ") > 0) key = key.substring(key.indexOf(" "), key.length());
		String what = DSFilterInfo.stripWideChars(key.trim());
		String val = DSFilterInfo.stripWideChars(value.trim()).replace('?', ' ');
		
		if(what.equalsIgnoreCase("Description.ID")) {
			// "1:2:3" sets NIT 1, TSID 2, SID 3; fewer than three parts throws
			// ArrayIndexOutOfBoundsException.
			String[] s = val.split(":");
			NIT = Integer.valueOf(s[0]).intValue();
			TSID = Integer.valueOf(s[1]).intValue();
			SID = Integer.valueOf(s[2]).intValue();
		}
		else if(what.equalsIgnoreCase("Description.Name")) {
			name = val;
		}
		else if(what.equalsIgnoreCase("Provider.Name")) {
			provider = val;
		}
		else if(what.equalsIgnoreCase("ID")) {
			// "5,474000" sets channel 5 and frequency 474000.
			String[] s = val.split(",");
			ChID = Integer.valueOf(s[0]).intValue();
			freq = Integer.valueOf(s[1]).intValue();
		}
	}
	

	public String getProgramName() {
		return name;
	}
	
	public String getProvider() {
		return provider;
	}
	
	public int getChannelNumber() {
		return ChID;
	}
	
	public int getFrequency() {
		return freq;
	}

	public int getSID() {
		return SID;
	}

	public int getPID() {
		return PID;
	}

	public int getTSID() {
		return TSID;
	}

	
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("ChannelNr: " + ChID + ", frequency: " + freq + "\n");
		ret.append("Program name: " + name + "\n");
		ret.append("Provider: " + provider + "\n");
		ret.append("TSID: " + TSID + "\n");
		ret.append("PID: " + PID + "\n");
		ret.append("SID: " + SID + "\n");
		return ret.toString();
	}
}
