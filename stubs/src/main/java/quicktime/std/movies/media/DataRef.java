package quicktime.std.movies.media;

import quicktime.qd.Pict;

/**
 * Stand-in for QuickTime for Java's quicktime.std.movies.media.DataRef: a reference to data held
 * in memory, here the bytes of a picture with a 512 byte PICT file header before them.
 */
public class DataRef {
	byte[] data;
	String fileType;

	public DataRef(Pict pict, int dataRefType, String fileType) {
		this.data = pict.getBytes();
		this.fileType = fileType;
	}

	public byte[] getData() {
		return data;
	}

	public String getFileType() {
		return fileType;
	}
}
