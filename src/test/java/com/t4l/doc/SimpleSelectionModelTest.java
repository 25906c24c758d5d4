package com.t4l.doc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.tree.VectorSelectableNode;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Test;

public class SimpleSelectionModelTest {

	static class Node extends VectorSelectableNode {
		public boolean equals(Object obj) {
			return obj == this;
		}

		public Object clone() {
			return new Node();
		}

		public String getXMLObjectType() {
			return "node";
		}
	}

	@Test
	public void selectingSetsTheObjectsFlagsAndKeepsTheLead() {
		final SimpleSelectionModel m = new SimpleSelectionModel();
		final Node a = new Node(), b = new Node(), c = new Node();
		final Object[][] seenBefore = new Object[1][];
		m.addPreChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				seenBefore[0] = m.getSelection();
			}
		});

		assertTrue(m.setSelection(new Object[] { a, b }));
		assertSame(a, m.getLeadingSelection());
		assertTrue(a.isSelected() && b.isSelected());
		assertArrayEquals(new Object[0], seenBefore[0]);

		assertTrue(m.setLeadingSelection(b));
		assertFalse(m.setSelection(new Object[] { a, b }));
		assertTrue(m.setSelection(new Object[] { b, c }));
		assertSame(b, m.getLeadingSelection());
		assertFalse(a.isSelected());

		m.removeObjects(new Object[] { b });
		assertSame(c, m.getLeadingSelection());
		assertFalse(b.isSelected());

		assertTrue(m.setLeadingSelection(a));
		assertArrayEquals(new Object[] { a }, m.getSelection());
	}

	@Test
	public void leafObjectsReplaceAGroupByItsMembers() {
		SimpleSelectionModel m = new SimpleSelectionModel();
		Node group = new Node(), inner = new Node(), x = new Node(), y = new Node(), single = new Node();
		group.add(x);
		group.add(inner);
		inner.add(y);
		m.setSelection(new Object[] { group, single });
		assertArrayEquals(new Object[] { x, y, single }, m.getLeafObjects());
	}
}
