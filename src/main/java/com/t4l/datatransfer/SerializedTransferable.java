package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;

/**
 * Carries a serializable object with the flavor
 * "application/x-java-serialized-object", so another Java program can read
 * a copy of it.
 */
public class SerializedTransferable implements Transferable {
	Serializable obj;
	DataFlavor flavor;

	public SerializedTransferable(Serializable obj) {
		this.obj = obj;
		// This constructor gives the MIME type application/x-java-serialized-object, with the
		// object's class as its representation and the class name as its readable name.
		flavor = new DataFlavor(obj.getClass(), obj.getClass().getName());
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { flavor };
	}

	public boolean isDataFlavorSupported(DataFlavor f) {
		return flavor.equals(f);
	}

	public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException, IOException {
		if (!isDataFlavorSupported(f))
			throw new UnsupportedFlavorException(f);
		// The held object is returned; nothing is serialized here.
		return obj;
	}
}
