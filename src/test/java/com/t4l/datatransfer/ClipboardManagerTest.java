package com.t4l.datatransfer;

import static org.junit.Assert.*;

import com.t4l.text.Paragraph;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.Vector;

import org.junit.Test;

/** Cut, copy and paste through the clipboard. */
public class ClipboardManagerTest {

	@Test
	public void copyAndPaste() throws Exception {
		Vector copied = new Vector();
		copied.add(new Object());
		// The posted Vector itself is held, not a copy.
		ClipboardManager.postClipboardContents(copied);
		assertSame(copied, ClipboardManager.javaObjects);
		// An empty list of kinds gets the posted objects back.
		assertSame(copied, ClipboardManager.getClipboardContents(new String[0]));
		// the kinds asked for decide what is pasted
		assertNull(ClipboardManager.getClipboardContents(new String[] { "plain text" }));

		// copied text is a Paragraph here, and plain text for other programs
		Paragraph p = new Paragraph("Hello there");
		ClipboardManager.setClipboardContents(p);
		assertSame(p, ClipboardManager.getClipboardContents(new String[] { "java object" }));
		Transferable t = ClipboardManager.getClipboard().getContents(null);
		// The system clipboard also offers the Paragraph as plain text.
		assertEquals("Hello there", t.getTransferData(DataFlavor.stringFlavor));

		// text from another program; the program's objects are gone
		ClipboardManager.setClipboardContents(new StringSelection("from elsewhere"));
		// A Transferable from outside clears the program's own objects.
		assertNull(ClipboardManager.javaObjects);
		// With no program objects, the request falls through to the plain-text kind.
		assertEquals("from elsewhere", ClipboardManager.getClipboardContents(new String[] { "java object", "plain text" }));
	}
}
