package com.t4l.datatransfer;

import com.t4l.Tech4Learning;
import com.t4l.error.ErrorManager;
import com.t4l.text.Paragraph;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Cut, copy and paste through the system clipboard. Objects copied inside
 * the program travel as JavaObjectTransferables (and serialized copies);
 * text, images and files from other programs are read through their
 * standard flavors. The kinds of object a caller wants are named as in
 * AbstractTransferableToolkit; no names means any kind.
 */
public class ClipboardManager {
	/** The objects this program last put on the clipboard, while it still owns it; otherwise null. */
	public static Object javaObjects = null;

	/**
	 * The order matters. When encoding, the first part that offers a flavor answers it. When
	 * decoding, the first toolkit to return an object wins.
	 */
	static AbstractTransferableToolkit[] toolkits = new AbstractTransferableToolkit[] {
		new JavaClipboardToolkit(), new SerializedTransferableToolkit() };

	private static Clipboard localClipboard = null;

	/**
	 * This is null if the flavor cannot be made, and then styled text is never decoded.
	 */
	private static final DataFlavor RTF_FLAVOR = createFlavor("text/rtf; class=java.io.InputStream");

	private ClipboardManager() {
	}

	private static DataFlavor createFlavor(String mime) {
		try {
			return new DataFlavor(mime);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** The system clipboard, or a clipboard of this program's own where there is none (headless). */
	public static synchronized Clipboard getClipboard() {
		// Throwable covers a missing system clipboard, for example when headless. The local
		// clipboard is made once and reused so its contents persist.
		try {
			return Toolkit.getDefaultToolkit().getSystemClipboard();
		} catch (Throwable t) {
			if (localClipboard == null)
				localClipboard = new Clipboard("local");
			return localClipboard;
		}
	}

	/** Clears javaObjects when another program takes the clipboard. */
	private static class Owner implements ClipboardOwner {
		Transferable transferable;

		Owner(Transferable t) {
			transferable = t;
		}

		public void lostOwnership(Clipboard clipboard, Transferable contents) {
			synchronized (ClipboardManager.class) {
				// When this program replaces its own contents, the old Owner is told it lost the
				// clipboard. By then put has installed the new owner, so javaObjects is not
				// cleared.
				if (owner == this)
					javaObjects = null;
			}
			// The notice is passed on to a transferable that is itself an owner.
			if (transferable instanceof ClipboardOwner)
				((ClipboardOwner) transferable).lostOwnership(clipboard, contents);
		}
	}

	private static Owner owner = null;

	private static synchronized void put(Transferable t, Object objects) {
		// owner and javaObjects are set before setContents, under the same lock that lostOwnership
		// takes.
		owner = new Owner(t);
		javaObjects = objects;
		getClipboard().setContents(t, owner);
	}

	/** Puts copies of objects (the copied selection) on the clipboard. */
	public static void postClipboardContents(Vector objects) {
		put(encodeTransferable(objects), objects);
	}

	/** Puts an object on the clipboard; a Transferable is put as it is. */
	public static void setClipboardContents(Object obj) {
		if (obj instanceof Transferable)
			put((Transferable) obj, null);
		else
			put(encodeTransferable(obj), obj);
	}

	/**
	 * A transferable holding the object for this program and, for text, as
	 * plain text for others.
	 */
	public static Transferable encodeTransferable(Object obj) {
		final Vector parts = new Vector();
		// A toolkit that fails is logged and skipped, and the others still contribute their
		// flavors.
		for (int i = 0; i < toolkits.length; i++) {
			try {
				Transferable t = toolkits[i].encodeTransferable(obj);
				if (t != null)
					parts.add(t);
			} catch (Throwable e) {
				ErrorManager.println(e);
			}
		}
		String text = null;
		// Only a String or a Paragraph is also offered as a plain string to other programs.
		if (obj instanceof String)
			text = (String) obj;
		else if (obj instanceof Paragraph)
			text = ((Paragraph) obj).getText();
		final String plainText = text;
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				Vector v = new Vector();
				for (int i = 0; i < parts.size(); i++) {
					DataFlavor[] f = ((Transferable) parts.get(i)).getTransferDataFlavors();
					// A flavor offered by several parts is listed once.
					for (int j = 0; j < f.length; j++)
						if (!v.contains(f[j]))
							v.add(f[j]);
				}
				// stringFlavor is added only if no part offers it already. The parts are asked
				// before plainText.
				if (plainText != null && !v.contains(DataFlavor.stringFlavor))
					v.add(DataFlavor.stringFlavor);
				return (DataFlavor[]) v.toArray(new DataFlavor[v.size()]);
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				DataFlavor[] f = getTransferDataFlavors();
				for (int i = 0; i < f.length; i++)
					if (f[i].equals(flavor))
						return true;
				return false;
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
				for (int i = 0; i < parts.size(); i++) {
					Transferable t = (Transferable) parts.get(i);
					if (t.isDataFlavorSupported(flavor))
						return t.getTransferData(flavor);
				}
				if (plainText != null && DataFlavor.stringFlavor.equals(flavor))
					return plainText;
				throw new UnsupportedFlavorException(flavor);
			}
		};
	}

	/** The clipboard's contents of one of the preferred kinds, or null. */
	public static Object getClipboardContents(String[] preference) {
		Transferable t;
		try {
			// A clipboard that cannot be read is logged and gives null.
			t = getClipboard().getContents(null);
		} catch (Throwable e) {
			ErrorManager.println(e);
			return null;
		}
		if (t == null)
			return null;
		return decodeTransferable(t, preference);
	}

	/**
	 * The object of one of the preferred kinds that a transferable (from the
	 * clipboard or a drop) holds, or null. Objects of this program come
	 * first; then, in the order of the preferences, files (a List), images,
	 * styled text (a Paragraph) and plain text.
	 */
	public static Object decodeTransferable(Transferable t, String[] preference) {
		for (int i = 0; i < toolkits.length; i++) {
			try {
				Object obj = toolkits[i].decodeTransferable(t, preference);
				if (obj != null)
					return obj;
			} catch (Throwable e) {
				ErrorManager.println(e);
			}
		}
		// With no preferences, the standard kinds are tried in this order.
		String[] order = preference;
		if (order == null || order.length == 0)
			order = new String[] { "files", "image", "styled text", "plain text" };
		// Kinds are tried in the order of preference. A failure is logged and the next kind is
		// tried. Unknown names decode nothing.
		for (int i = 0; i < order.length; i++) {
			try {
				Object obj = decodeStandard(t, order[i]);
				if (obj != null)
					return obj;
			} catch (Throwable e) {
				ErrorManager.println(e);
			}
		}
		return null;
	}

	private static Object decodeStandard(Transferable t, String type) throws Exception {
		if ((type.equalsIgnoreCase("files") || type.equalsIgnoreCase("image files"))
				&& t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			List list = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
			if (list == null || list.size() == 0)
				return null;
			// For "image files", every file must pass the image filter. One file that does not
			// pass rejects the whole list.
			if (type.equalsIgnoreCase("image files")) {
				for (int i = 0; i < list.size(); i++) {
					Object f = list.get(i);
					if (!(f instanceof File) || !Tech4Learning.getGraphicImageFileFilter().accept(((File) f).getParentFile(), ((File) f).getName()))
						return null;
				}
			}
			// The list is copied into a Vector.
			return new Vector(list);
		}
		if (type.equalsIgnoreCase("image") && t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
			Object obj = t.getTransferData(DataFlavor.imageFlavor);
			// Image data that is not an Image gives null.
			return obj instanceof Image ? obj : null;
		}
		if (type.equalsIgnoreCase("styled text") && RTF_FLAVOR != null && t.isDataFlavorSupported(RTF_FLAVOR)) {
			InputStream in = (InputStream) t.getTransferData(RTF_FLAVOR);
			try {
				DefaultStyledDocument doc = new DefaultStyledDocument();
				new RTFEditorKit().read(in, doc, 0);
				return new Paragraph(doc);
			} finally {
				// The stream is closed even when reading the RTF fails.
				in.close();
			}
		}
		if (type.equalsIgnoreCase("plain text") && t.isDataFlavorSupported(DataFlavor.stringFlavor))
			return t.getTransferData(DataFlavor.stringFlavor);
		return null;
	}
}
