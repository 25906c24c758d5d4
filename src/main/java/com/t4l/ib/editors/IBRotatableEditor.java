/*
 * Supplies the rotation controls for the image editor: a small toolbar with clockwise and
 * counter-clockwise buttons, and two Object-menu items, all routed to the inherited
 * rotateClockwise and rotateCounterClockwise. shouldShow decides visibility from the canvas mode
 * and the current selection. In marquee mode it shows only when the marquee has a selection, and
 * in any other mode except NO_MODE it hides. With no canvas panel, or in NO_MODE, it shows only
 * when the selection holds at least one object that is not text. The panel is built once, when the
 * editor is constructed, and its update does nothing.
 */
package com.t4l.ib.editors;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.RotatableEditor;
import com.t4l.ib.ImageBlender;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class IBRotatableEditor extends RotatableEditor {
	JMenuItem clockwiseItem = new JMenuItem("Rotate Clockwise");
	JMenuItem counterClockwiseItem = new JMenuItem("Rotate Counter-Clockwise");

	/**
	 * Shared by both menu items; it dispatches on the identity of the event source, so one
	 * listener serves both rotate directions.
	 */
	ActionListener menuListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == clockwiseItem) {
				rotateClockwise();
			} else if (src == counterClockwiseItem) {
				rotateCounterClockwise();
			}
		}

	};

	/**
	 * Toolbar panel with the two rotate buttons. It has its own listener that forwards presses to
	 * the owning editor and keeps no rotation state of its own.
	 */
	static class SimplePanel extends JPanel {
		JButton clockwise;
		JButton counterClockwise;
		ActionListener actionListener;
		final IBRotatableEditor editor;

		public SimplePanel(final IBRotatableEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			actionListener = new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					Object src = e.getSource();
					if (src == clockwise) {
						editor.rotateClockwise();
					} else if (src == counterClockwise) {
						editor.rotateCounterClockwise();
					}
				}
			};

			// Resolves the ImageBlender class lazily through Class.forName and caches it in the
			// shared static field. The relative icon paths then resolve against that class's
			// package, and a missing class surfaces as NoClassDefFoundError.
			Class blenderClass = imageBlenderClass;
			if (blenderClass == null) {
				try {
					blenderClass = Class.forName("com.t4l.ib.ImageBlender");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				imageBlenderClass = blenderClass;
			}
			ImageIcon cwIcon = ImageUtilities.getIcon(blenderClass
					.getResource("resources/rotate_cw.png"));
			blenderClass = imageBlenderClass;
			if (blenderClass == null) {
				try {
					blenderClass = Class.forName("com.t4l.ib.ImageBlender");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				imageBlenderClass = blenderClass;
			}
			ImageIcon ccwIcon = ImageUtilities.getIcon(blenderClass
					.getResource("resources/rotate_ccw.png"));

			clockwise = new JButton(cwIcon);
			counterClockwise = new JButton(ccwIcon);
			clockwise.setOpaque(false);
			counterClockwise.setOpaque(false);
			JToolBar weeToolbar = new JToolBar();
			weeToolbar.setFloatable(false);
			weeToolbar.setBackground(ImageBlender.LIGHT_ORANGE);
			// Counter-clockwise is added first, so it sits on the left of clockwise.
			weeToolbar.add(counterClockwise);
			weeToolbar.add(clockwise);
			MiscAWT.tintPanel(weeToolbar, ImageBlender.LIGHT_ORANGE);
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.insets = normalInsets;
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			constraints.anchor = GridBagConstraints.CENTER;
			add(weeToolbar, constraints);
			// Both buttons share one listener, which tells them apart by comparing the event
			// source with the button fields.
			clockwise.addActionListener(actionListener);
			counterClockwise.addActionListener(actionListener);
			clockwise.setBorderPainted(false);
			counterClockwise.setBorderPainted(false);
		}

		public void updatePanel() {
		}
	}

	/**
	 * Created by a field initializer, so it exists before the rest of the constructor body runs,
	 * and the panel receives this editor while that constructor is still in progress.
	 */
	SimplePanel simplePanel = new SimplePanel(this);

	ApplicationFrame frame;

	public IBRotatableEditor(ApplicationFrame frame) {
		super(frame);
		this.frame = frame;
		clockwiseItem.addActionListener(menuListener);
		counterClockwiseItem.addActionListener(menuListener);
	}

	public JPanel getPanel() {
		return simplePanel;
	}

	public boolean shouldShow() {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (vcp != null) {
			int mode = vcp.getMode();
			if (mode == VisualCanvasPanel.MARQUEE_MODE) {
				// The marquee listener is looked up by class name from the document editor on
				// every call.
				MarqueeListener marqueeListener = (MarqueeListener) frame
						.getDocumentEditor().get(
								"com.t4l.visual.controls.MarqueeListener",
								null);
				marqueeListener.hasSelection();
				if (marqueeListener.hasSelection()) {
					return true;
				} else {
					return false;
				}
			} else if (mode != VisualCanvasPanel.NO_MODE){
				return false;
			}
		}
		
		// Reached when there is no canvas panel or the mode is NO_MODE. Example: a text box plus
		// an image returns true, while only text boxes, or an empty selection, returns false.
		Object[] selection = frame.getSelectionModel().getSelection();
		boolean containsSomethingOtherThanText = false;

		for (int i = 0; i < selection.length; i++) {
			boolean isTextBox = false;
			if (selection[i] instanceof VisualTextBox) {
				isTextBox = true;
			} else if (selection[i] instanceof VisualScrollPane) {
				// A scroll pane counts as text only when its first child is a text box.
				if (((VisualScrollPane) selection[i]).getChildAt(0) instanceof VisualTextBox) {
					isTextBox = true;
				}
			}
			if (!isTextBox) {
				containsSomethingOtherThanText = true;
			}
		}
		return containsSomethingOtherThanText;
	}

	public void updatePanel() {
		simplePanel.updatePanel();
	}

	/**
	 * A separator is added only when the menu already has items, so the rotate items never start
	 * with a leading separator.
	 */
	public void updateObjectMenu(JMenu menu) {
		if (menu.getItemCount() > 0) {
			menu.addSeparator();
		}
		menu.add(clockwiseItem);
		menu.add(counterClockwiseItem);
	}
	/**
	 * Cache of the ImageBlender class, shared by every panel instance and filled the first time a
	 * panel is constructed.
	 */
	static Class imageBlenderClass;
}
