package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Carries any object (serializable or not) from one place in this program
 * to another, by cut-and-paste or drag-and-drop. The object stays in this
 * JVM; the transferable holds only a key to it, as an InputStream of the
 * flavor JVM_TRANSFER_NAME, which retrieveObject() turns back into the
 * object. Other programs cannot read it.
 */
public class JavaObjectTransferable implements Transferable {
	/** The MIME type of the flavor; it names this JVM, so no other program matches it. */
	public static final String JVM_TRANSFER_NAME = "application/x-t4l-jvm-object";

	/**
	 * Start time in base 36 plus the class's identity hash, so keys left over from another run are
	 * unlikely to match objects here.
	 */
	private static final String JVM_ID = Long.toString(System.currentTimeMillis(), 36) + "-"
			+ Integer.toHexString(System.identityHashCode(JavaObjectTransferable.class));

	private static long counter = 0;

	/** The last objects handed out, by key. */
	private static final Map objects = new LinkedHashMap() {
		// Only the 16 newest objects are kept. Putting a 17th evicts the oldest, and
		// retrieveObject then returns null for its key.
		protected boolean removeEldestEntry(Map.Entry eldest) {
			return size() > 16;
		}
	};

	static final DataFlavor FLAVOR = createFlavor();

	private static DataFlavor createFlavor() {
		try {
			return new DataFlavor(JVM_TRANSFER_NAME + "; jvm=" + JVM_ID + "; class=java.io.InputStream");
		} catch (ClassNotFoundException e) {
			// Rethrown unchecked so the static initializer needs no handler.
			throw new RuntimeException(e.toString());
		}
	}

	String key;

	public JavaObjectTransferable(Object obj) {
		synchronized (objects) {
			// The counter and the map change under one lock, so no two transferables in this JVM
			// share a key.
			key = JVM_ID + ":" + (++counter);
			objects.put(key, obj);
		}
	}

	/** The object a stream of this transferable's flavor refers to, or null if it is gone. */
	public static Object retrieveObject(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		// Each byte becomes one char, the reverse of the ISO-8859-1 encoding in getTransferData.
		while ((c = in.read()) != -1)
			sb.append((char) c);
		// The reader closes the stream here; callers need not.
		in.close();
		synchronized (objects) {
			return objects.get(sb.toString());
		}
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { FLAVOR };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return FLAVOR.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return new ByteArrayInputStream(key.getBytes("ISO-8859-1"));
	}
}
