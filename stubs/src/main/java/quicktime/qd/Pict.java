package quicktime.qd;

/**
 * Stand-in for QuickTime for Java's quicktime.qd.Pict: the bytes of a picture.
 */
public class Pict {
	byte[] bytes;

	public Pict(byte[] bytes) {
		this.bytes = bytes;
	}

	public int getSize() {
		return bytes.length;
	}

	/** Copies len bytes from offset of this picture into dest at destOffset. */
	public void copyToArray(int offset, byte[] dest, int destOffset, int len) {
		System.arraycopy(bytes, offset, dest, destOffset, len);
	}

	public byte[] getBytes() {
		return bytes;
	}
}
