/*
 * Provides the editor for flippable objects. Two menu items and two icon buttons both call the
 * inherited flipHorizontal and flipVertical methods. The constructor passes the frame's selection
 * model and document manager to the superclass and keeps the frame, which shouldShow later queries
 * for the canvas mode and the marquee selection. acceptsObject turns away text boxes, including
 * one that is the first child of a scroll pane.
 */
package com.t4l.ib.editors;

import com.t4l.awt.Flippable;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FlippableEditor;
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

public class IBFlipEditor extends FlippableEditor{
	
	String FLIP = "Flip";
	
	JMenuItem horizontalItem = new JMenuItem("Flip Horizontal");
	JMenuItem verticalItem = new JMenuItem("Flip Vertical");
	ApplicationFrame frame;
	
	/**
	 * Matches the event source by identity, so only these two items trigger a flip and any other
	 * source is ignored.
	 */
	ActionListener menuListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == horizontalItem) {
				flipHorizontal();
			} else if (src == verticalItem) {
				flipVertical();
			}
		}
	};

	/**
	 * A GridBag panel holding one centered toolbar; it keeps the owning editor so its button
	 * listener can call back into it.
	 */
	static class SimplePanel extends JPanel {
		
		JButton horizontalButton;
		JButton verticalButton;
		ActionListener actionListener;
		final IBFlipEditor editor;
		
		public SimplePanel(IBFlipEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			// The listener reads horizontalButton and verticalButton when an event arrives, so
			// they only need to be assigned before the first click, not before this line.
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object src = e.getSource();
					if (src == horizontalButton) {
						editor.flipHorizontal();
					} else if (src == verticalButton) {
						editor.flipVertical();
					}
				}
			};
			
			// Both icons are loaded as resources relative to the ImageBlender class.
			ImageIcon flipHIcon = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/flip_horizontal.png"));
			ImageIcon flipVIcon = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/flip_vertical.png"));
			horizontalButton = new JButton(flipHIcon);
			verticalButton = new JButton(flipVIcon);
			
			horizontalButton.setOpaque(false);
			verticalButton.setOpaque(false);
			
			JToolBar weeToolbar = new JToolBar();
			weeToolbar.setFloatable(false);
			weeToolbar.setBackground(ImageBlender.LIGHT_ORANGE);
			weeToolbar.add(horizontalButton);
			weeToolbar.add(verticalButton);
			
			MiscAWT.tintPanel(weeToolbar, ImageBlender.LIGHT_ORANGE);
			
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;
			// With weights of 1, fill NONE and CENTER, the toolbar keeps its preferred size and
			// stays centered in whatever space the panel gets.
			constraints.weightx = 1;
			constraints.weighty = 1;
			constraints.fill = GridBagConstraints.NONE;
			constraints.anchor = GridBagConstraints.CENTER;
			
			add(weeToolbar, constraints);
			
			horizontalButton.addActionListener(actionListener);
			verticalButton.addActionListener(actionListener);
			
			horizontalButton.setBorderPainted(false);
			verticalButton.setBorderPainted(false);
		}
		
	}
	
	/**
	 * This initializer runs before the constructor body and passes this. SimplePanel only stores
	 * the reference and does not call back until a button is clicked.
	 */
	SimplePanel simplePanel = new SimplePanel(this);
	
	public IBFlipEditor(ApplicationFrame f) {
		super(f.getSelectionModel(), f.getDocumentManager(), false);
		
		frame = f;
		
		// The listeners are attached once here, and updateObjectMenu reuses the same two item
		// instances on every call.
		horizontalItem.addActionListener(menuListener);
		verticalItem.addActionListener(menuListener);
		
	}
	
	public void updateObjectMenu(JMenu menu) {
		// A separator is added only when the menu already has entries, so an empty menu never
		// begins with one.
		if (menu.getItemCount() > 0) {
			menu.addSeparator();
		}
		menu.add(horizontalItem);
		menu.add(verticalItem);
	}
	
	/**
	 * In marquee mode the answer depends only on whether the marquee has a selection. In no mode
	 * it defers to the superclass. Any other mode, or a missing canvas panel, gives false.
	 */
	public boolean shouldShow() {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (vcp!=null) {
			int mode = vcp.getMode();
			if (mode == VisualCanvasPanel.MARQUEE_MODE) {
				// The marquee listener is fetched from the document editor using its class name as
				// the key.
				MarqueeListener marqueeListener = (MarqueeListener) frame.getDocumentEditor().get(MarqueeListener.class.getName(), null);
				if (marqueeListener.hasSelection()) {
					return true;
				} else {
					return false;
				}
			} else if (mode == VisualCanvasPanel.NO_MODE) {
				boolean shouldShow = super.shouldShow();
				return shouldShow;
			}
		}
		return false;
	}
	
	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualTextBox) return false;
		// A scroll pane is refused when its first child is a text box.
		if (obj instanceof VisualScrollPane && (((VisualScrollPane)obj).getChildAt(0) instanceof VisualTextBox)) {
			return false;
		}
		return obj instanceof Flippable;
	}
	
	public JPanel getPanel() {
		return simplePanel;
	}
	
	public boolean isIncludingContextualMenuSeparator() {
		return true;
	}
	
}
