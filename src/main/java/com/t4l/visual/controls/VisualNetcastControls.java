/*
 * Editing support for a netcast component while it is the leading selection and unlocked.
 * processEvent hands mouse events to mouseEvent, which maps the point into the netcast's own space
 * and, on a press inside it, selects the episode under the point with its netcast, scroll pane and
 * channel. deleteSelection accepts only a linked episode, channel, netcast and scroll pane, and
 * removes the episode through an undoable RemoveAction that leaves the other three selected. Key
 * events are not handled.
 */
package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class VisualNetcastControls extends VisualComponentControls {
	SelectionModel		selectionModel;

	VisualCanvasPanel	vcp;

	DocumentEditor		docEditor;

	public VisualNetcastControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		this.vcp = vcp;
		this.docEditor = docEditor;
		selectionModel = docEditor.getSelectionModel();
	}

	public boolean contains(VisualComponent c, Point2D p) {
		return false;
	}

	public void eventWasConsumed(AWTEvent e) {
	}

	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		return false;
	}

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
	    // Cloned because mouseEvent transforms the point in place, which would otherwise change
	    // the caller's point.
	    if (p != null)
	        p = (Point2D) p.clone();
		vcp.getSelectionModel();
		VisualNetcast t = getVisualNetcast();
		boolean consumed = false;
		// Acts only when the event's member is the leading selected netcast itself and it is not
		// locked.
		if (t != null && t == m && t.isLocked() == false) {
			if (e instanceof MouseEvent)
				consumed = mouseEvent((MouseEvent) e, t, p);
			else if (e instanceof KeyEvent)
				consumed = keyEvent((KeyEvent) e, t);
		}
		return consumed;
	}

	private boolean keyEvent(KeyEvent event, VisualNetcast t) {
		return false;
	}

	private VisualNetcast getVisualNetcast() {
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof VisualNetcast)
			return (VisualNetcast) obj;
		return null;
	}

	public boolean mouseEvent(MouseEvent e, VisualNetcast t, Point2D p) {
		Rectangle2D b = null;
		try {
			AffineTransform at = t.getTransform();
			AffineTransform inverse = at.createInverse();
			// Maps the point from canvas space into the netcast's untransformed space, overwriting
			// the clone; if the transform cannot be inverted the point stays as it was.
			p = inverse.transform(p, p);
		} catch (NoninvertibleTransformException ex) {
			ex.printStackTrace();
		}
		// Only presses inside the netcast's bounds try to select an episode.
		if (e.getID() == MouseEvent.MOUSE_PRESSED && t.getBounds(false, true).contains(p)) {
			VisualNetcastChannel channel = t.getChannel();
			VisualScrollPane scroll = (VisualScrollPane) t.getChildAt(0);
			scroll.getBounds();
			Rectangle2D channelBounds = channel.getBounds();
			scroll.getPosition();
			Point2D pClone = (Point2D) p.clone();
			scroll.getInsets();
			if (channelBounds.contains(pClone)) {
				// Scans the channel's real children in order and selects the first episode whose
				// bounds hold the point, together with its ancestors, consuming the press.
				for (int i = 0; i < channel.getRealChildCount(); i++) {
					if (channel.getChildAt(i) instanceof VisualNetcastEpisode) {
						VisualNetcastEpisode m = (VisualNetcastEpisode) channel.getChildAt(i);
						b = m.getBounds(false, false);
						Point2D pEpisode = (Point2D) pClone.clone();
						if (b.contains(pEpisode)) {
							vcp.getSelectionModel().setSelection(new Object[] { t, scroll, channel, m });
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public boolean deleteSelection() {
		VisualNetcastEpisode episode = null;
		VisualNetcastChannel channel = null;
		VisualScrollPane scrollPane = null;
		VisualNetcast netcast = null;
		Object[] selection = docEditor.getSelectionModel().getSelection();
		// A second object of one kind, or an object of any other kind, makes the command decline.
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualNetcastEpisode) {
				if (episode != null)
					return false;
				episode = (VisualNetcastEpisode) selection[i];
			} else if (selection[i] instanceof VisualNetcastChannel) {
				if (channel != null)
					return false;
				channel = (VisualNetcastChannel) selection[i];
			} else if (selection[i] instanceof VisualNetcast) {
				if (netcast != null)
					return false;
				netcast = (VisualNetcast) selection[i];
			} else if (selection[i] instanceof VisualScrollPane) {
				if (scrollPane != null)
					return false;
				scrollPane = (VisualScrollPane) selection[i];
			} else
				return false;
		}
		// The four must form one chain: episode in the channel, channel belonging to the netcast
		// and held in the selected scroll pane.
		if (channel != null && episode != null && netcast != null && episode.getParent() == channel && channel.getNetcast() == netcast && channel.getParent() == scrollPane) {
			try {
				RemoveAction action = new RemoveAction(docEditor, new SelectableTreeNode[] { episode });
				action.setSelectionAfterAction(new Object[] { channel, scrollPane, netcast });
				docEditor.getActionManager().perform(action);
				return true;
			} catch (LockedException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
