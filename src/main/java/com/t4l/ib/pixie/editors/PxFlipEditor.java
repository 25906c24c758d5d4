/*
 * Provides a flip editor. Its toolbar has horizontal and vertical buttons, and each click stops
 * sounds on the PixieFrame, prunes text from the selection, then flips. Each flip first asks
 * PxMainImageEditor.transform to handle it and runs the inherited FlippableEditor flip only when
 * that returns false. Text boxes, and scroll panes whose child at index 0 is a text box, are kept
 * out of flips: acceptsObject rejects them, proofSelection drops them, and shouldShow hides the
 * editor in normal mode when any is selected. In marquee mode the editor shows only while the
 * marquee listener has a selection.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.awt.Flippable;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FlippableEditor;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class PxFlipEditor extends FlippableEditor {

	static class SimplePanel extends JPanel {

		JButton horizontalButton, verticalButton;

		ActionListener actionListener;
		
		final PxFlipEditor editor;
		
		public SimplePanel(final PxFlipEditor editor){
			super (new GridBagLayout());
			
			this.editor = editor;
			
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object src = e.getSource();
					if (src == horizontalButton) {
						((PixieFrame)editor.frame).stopSounds();
						// The selection is pruned before flipping, so the flip acts only on the
						// non-text objects that remain.
						editor.proofSelection();
						editor.flipHorizontal();
					} else if (src == verticalButton) {
						((PixieFrame)editor.frame).stopSounds();
						editor.proofSelection();
						editor.flipVertical();
					}
				}
			};
			// The ImageBlender class is looked up once and cached in the static field, and both
			// icon paths are resolved relative to it. A missing class is rethrown as
			// NoClassDefFoundError.
			Class cls = imageBlenderClass;
			if (cls == null) {
				try {
					cls = Class.forName("com.t4l.ib.ImageBlender");
				}
				catch(ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				imageBlenderClass = cls;
			}
			ImageIcon flipHIcon = ImageUtilities.getIcon(cls.getResource("resources/flip_horizontal.png"));
			// The cache was filled just above, so this second lookup finds it set and skips
			// Class.forName.
			cls = imageBlenderClass;
			if (cls == null) {
				try {
					cls = Class.forName("com.t4l.ib.ImageBlender");
				}
				catch(ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				imageBlenderClass = cls;
			}
			ImageIcon flipVIcon = ImageUtilities.getIcon(cls.getResource("resources/flip_vertical.png"));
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
	 * Rebuilds the selection in its original order, keeping everything except text boxes and
	 * scroll panes whose child at index 0 is a text box. Other scroll panes stay. setSelection is
	 * called even when nothing was removed.
	 */
	protected void proofSelection(){
		SelectionModel selection = getSelectionModel();
		Object[] obj = selection.getSelection();
		Vector kept = new Vector();
		for(int i = 0; i < obj.length; i ++){
			if(obj[i] instanceof VisualTextBox){
				//text boxes are left out of the selection
				continue;
			}
			if(obj[i] instanceof VisualScrollPane){
				Object t = ((VisualScrollPane) obj[i]).getChildAt(0);
				if(t instanceof VisualTextBox){
					//scroll panes holding text are left out too
				}else{
					kept.add(obj[i]);	
				}
			}else{
				kept.add(obj[i]);
			}
		}
		selection.setSelection(kept.toArray());
	}
	String FLIP = "Flip";

	SimplePanel simplePanel = new SimplePanel(this);

	ApplicationFrame frame;

	static Class imageBlenderClass;

	public PxFlipEditor(ApplicationFrame f) {
		super(f.getSelectionModel(), f.getDocumentManager(), false);
		frame = f;
	}

	/**
	 * Without a canvas panel the editor stays hidden.
	 */
	public boolean shouldShow() {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (vcp == null) {
			return false;
		}
		int mode = vcp.getMode();
		// In marquee mode, visibility depends only on whether the marquee listener stored on the
		// document editor currently has a selection.
		if (mode == VisualCanvasPanel.MARQUEE_MODE) {
			DocumentEditor docEditor = frame.getDocumentEditor();
			MarqueeListener marqueeListener = (MarqueeListener)docEditor.get(MarqueeListener.class.getName(), null);
			if (marqueeListener.hasSelection()) {
				return true;
			}
			return false;
		} else if (mode == VisualCanvasPanel.NO_MODE) {
			// Any text box, bare or inside a scroll pane, hides the editor. An empty selection
			// leaves containsText false, so the editor shows.
			Object[] selection = frame.getSelectionModel().getSelection();
			boolean containsText = false;
			for (int i = 0; i < selection.length; i ++) {
				boolean isTextBox = false;
				if (selection[i] instanceof VisualTextBox) {
					isTextBox = true;
				}
				else if ((selection[i] instanceof VisualScrollPane) && (((VisualScrollPane) selection[i]).getChildAt(0) instanceof VisualTextBox)) {
					isTextBox = true;
				}
				if (isTextBox) {
					containsText = true;
				}
			}
			return ! containsText;
		} else {
			return false;
		}
	}
	/**
	 * Agrees with proofSelection: the same two text cases are refused before the Flippable check.
	 */
	public boolean acceptsObject(Object obj){
		if(obj instanceof VisualTextBox){ //we don't want to flip text boxes alone
			return false;
		}
		if((obj instanceof VisualScrollPane) && (((VisualScrollPane) obj).getChildAt(0) instanceof VisualTextBox)){
			return false;
		}
		return (obj instanceof Flippable);
	}
	public JPanel getPanel() {
		return simplePanel;
	}

	public void flipHorizontal() {
		// transform is tried first with 0 here and 1 in flipVertical. Only when it returns false
		// does the inherited flip run on the selection.
		boolean b = PxMainImageEditor.transform(0, frame);
		if (! b) {
			super.flipHorizontal();
		}
	}

	public void flipVertical() {
		boolean b = PxMainImageEditor.transform(1, frame);
		if (! b) {
			super.flipVertical();
		}
	}

	public boolean isIncludingContextualMenuSeparator(){
		return true;
	}
}
