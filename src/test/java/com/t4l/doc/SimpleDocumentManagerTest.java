/*
 * Drives SimpleDocumentManager with Doc editors that always save and are never dirty. It checks
 * the document limit and which editor is selected as editors are released.
 */
package com.t4l.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.action.ActionManager;

import org.junit.Test;

public class SimpleDocumentManagerTest {

	/** A document with nothing to save. */
	static class Doc extends SimpleDocumentEditor {
		String name;

		Doc(DocumentManager m, String name) {
			super(m, new SimpleSelectionModel(), new ActionManager(), null, null);
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public boolean setName(String s) {
			name = s;
			return true;
		}

		public boolean save() {
			return true;
		}

		public boolean isDirty() {
			return false;
		}
	}

	/**
	 * Counts documentLimitExceeded calls; JUnit makes a new instance for each test, so it starts
	 * at 0 each time.
	 */
	int told = 0;

	SimpleDocumentManager manager(int limit) {
		return new SimpleDocumentManager(null, limit) {
			// Overridden so a refused add is counted.
			public void documentLimitExceeded() {
				told++;
			}
		};
	}

	@Test
	public void documentLimitRefusesOneDocumentTooMany() {
		SimpleDocumentManager m = manager(2);
		Doc a = new Doc(m, "a"), b = new Doc(m, "b"), c = new Doc(m, "c");
		assertTrue(m.addDocumentEditor(a));
		assertTrue(m.addDocumentEditor(b));
		// A third document over a limit of 2 is refused and reported once.
		assertFalse(m.addDocumentEditor(c));
		assertEquals(1, told);
		assertEquals(2, m.getDocumentEditorCount());

		a.release();
		// Releasing a frees a place, so c is accepted and nothing more is reported.
		assertTrue(m.addDocumentEditor(c));
		assertEquals(1, told);
	}

	@Test
	public void closingTheSelectedDocumentSelectsTheNextOne() {
		SimpleDocumentManager m = manager(5);
		Doc a = new Doc(m, "a"), b = new Doc(m, "b"), c = new Doc(m, "c");
		m.addDocumentEditor(a);
		m.addDocumentEditor(b);
		m.addDocumentEditor(c);
		// An editor never added to the manager cannot be selected.
		assertFalse(m.setSelectedDocumentEditor(new Doc(m, "not open")));
		m.setSelectedDocumentEditor(b);

		// The order is a, b, c; after b goes, c is selected, and after c (now last) goes, a is
		// selected.
		b.release();
		assertSame(c, m.getSelectedDocumentEditor());
		c.release();
		assertSame(a, m.getSelectedDocumentEditor());
		a.release();
		assertNull(m.getSelectedDocumentEditor());
		// -1 marks that no editor is selected.
		assertEquals(-1, m.getSelectedDocumentEditorIndex());
	}
}
