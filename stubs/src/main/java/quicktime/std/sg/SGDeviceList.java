package quicktime.std.sg;

import java.util.Vector;

import quicktime.std.StdQTException;

/**
 * Stand-in for QuickTime for Java's quicktime.std.sg.SGDeviceList: the sound input devices that
 * Java Sound offers.
 */
public class SGDeviceList {
	Vector names;

	SGDeviceList(Vector names) {
		this.names = names;
	}

	/** The name of a device; asking for one that is not there fails with -9405 as in QuickTime. */
	public String getDeviceName(int index) throws StdQTException {
		if (index < 0 || index >= names.size())
			throw new StdQTException("No sound input device " + index + ".", -9405);
		return (String)names.get(index);
	}
}
