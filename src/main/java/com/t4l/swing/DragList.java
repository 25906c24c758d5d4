/*
 * Extends a list so its selected value can be dragged out or copied with Ctrl+C as plain text.
 * Both constructors register a copy-only drag gesture recognizer and bind Ctrl+C to the "Copy"
 * command handled in actionPerformed. getTransferable supplies the text for both paths.
 */
package com.t4l.swing;

import com.t4l.datatransfer.ClipboardManager;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListModel;

public class DragList extends FixedJList implements DragGestureListener,
		DragSourceListener, DropTargetListener, ActionListener {
	protected DragSource dragSource = null;

	public DragList(ListModel model) {
		super(model);
		dragSource = new DragSource();
		// Recognizes drags on this list with the copy action and reports gestures to
		// dragGestureRecognized.
		dragSource.createDefaultDragGestureRecognizer(this,
				DnDConstants.ACTION_COPY, this);
		KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C,
				ActionEvent.CTRL_MASK, false);
		// Ctrl+C while the list is focused sends "Copy" to actionPerformed.
		registerKeyboardAction(this, "Copy", copy,
				JComponent.WHEN_FOCUSED);
	}

	public DragList() {
		dragSource = new DragSource();
		dragSource.createDefaultDragGestureRecognizer(this,
				DnDConstants.ACTION_COPY, this);
		KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C,
				ActionEvent.CTRL_MASK, false);
		registerKeyboardAction(this, "Copy", copy,
				JComponent.WHEN_FOCUSED);
	}

	protected Transferable getTransferable() {
		// Uses the toString of getSelectedValue, which is the first selected item; returns null
		// when nothing is selected.
		Object selected = getSelectedValue();
		if (selected == null) {
			return null;
		}
		Transferable text = new StringSelection(selected.toString());
		return text;
	}

	public void dragGestureRecognized(DragGestureEvent event) {
		// JList starts with dragging disabled, so drags do nothing until setDragEnabled(true) is
		// called.
		if (!getDragEnabled()) {
			return;
		}
		Transferable t = getTransferable();
		if (t != null) {
			// A null cursor lets DragSource pick its default drag cursor, and this list receives
			// the drag source events.
			dragSource.startDrag(event, null, t, this);
		}
	}

	// ------ Begin - DragSourceListener interface ---------

	public void dragEnter(DragSourceDragEvent event) {
	}

	public void dragOver(DragSourceDragEvent event) {
	}

	public void dropActionChanged(DragSourceDragEvent event) {
	}

	public void dragExit(DragSourceEvent event) {
	}

	public void dragDropEnd(DragSourceDropEvent e) {
	}

	// ------ End - DragSourceListener interface ---------

	// ------ Begin - DropTargetListener interface ---------

	public void dragEnter(DropTargetDragEvent event) {
	}

	public void dragOver(DropTargetDragEvent event) {
	}

	public void dropActionChanged(DropTargetDragEvent event) {
	}

	public void dragExit(DropTargetEvent event) {
	}

	public void drop(DropTargetDropEvent event) {

	}

	// ------ End - DropTargetListener interface ---------
	public void actionPerformed(ActionEvent e) {
		// Matches the command bound in the constructors; with no selection nothing is copied.
		if (e.getActionCommand().compareTo("Copy") == 0) {
			Transferable t = getTransferable();
			if (t != null) {
				ClipboardManager.setClipboardContents(t);
			}
		}
	}
}
