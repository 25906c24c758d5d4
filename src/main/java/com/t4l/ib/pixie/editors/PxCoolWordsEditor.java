/*
 * Turns selected text boxes into "cool words" by filling their text with a texture made from the
 * rendered main image, sized to the whole canvas. The panel's single button calls makeCoolWords.
 * It renders the main image to a bitmap, ends editing on text boxes that have no selection range,
 * and builds one SetFillAction per distinct text box. It can then clear the main image with a
 * ChangeImageAction, and it performs everything through the document's action manager. The editor
 * is offered only in NO_MODE, where the inherited check decides.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ShadowIcon;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CoolWordsEditor;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.pixie.Pixie;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class PxCoolWordsEditor extends CoolWordsEditor {
	String COOLWORD = "Cool Word";
	static class SimplePanel extends JPanel {

		JButton b;

		ActionListener actionListener;
		
		final PxCoolWordsEditor editor;
		
		public SimplePanel(final PxCoolWordsEditor editor){
			super (new GridBagLayout());
			
			this.editor = editor;
			
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					editor.makeCoolWords();
				}
			};
			// The ImageBlender class is looked up once and cached in the static field, and the
			// icon path is resolved relative to it. A missing class is rethrown as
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
			ImageIcon coolwordIcon = ImageUtilities.getIcon(cls.getResource("resources/panelCoolWords.png"));
			b = new JButton(editor.COOLWORD, coolwordIcon);
			b.setFont(preferedFont);
			b.setHorizontalAlignment(SwingConstants.LEADING);
			b.setHorizontalTextPosition(SwingConstants.TRAILING);
			b.setOpaque(false);

			JToolBar weeToolbar = new JToolBar();
			weeToolbar.setFloatable(false);
			weeToolbar.setBackground(ImageBlender.LIGHT_ORANGE);
			weeToolbar.add(b);
			MiscAWT.tintPanel(weeToolbar, ImageBlender.LIGHT_ORANGE);
			b.addActionListener(actionListener);
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = 1;
			constraints.weighty = 1;
			constraints.fill = GridBagConstraints.NONE;
			constraints.insets = normalInsets;
			constraints.anchor = GridBagConstraints.WEST;
			add(weeToolbar, constraints);
			b.setBorderPainted(false);
			b.setRolloverIcon(new ShadowIcon(b.getIcon(), 0.3f));
			b.setPressedIcon(new ShadowIcon(b.getIcon(), 0.6f));
		}
	}

	SimplePanel simplePanel = new SimplePanel(this);

	ApplicationFrame frame;

	static Class imageBlenderClass;

	public PxCoolWordsEditor(ApplicationFrame frame) {
		super(frame);
		this.frame = frame;
	}
	public JPanel getPanel(){
		return simplePanel;
	}
	public void updatePanel(){
		//we don't have anything to update here
	}
	/**
	 * Collects selected scroll panes and text boxes in selection order. A scroll pane is added
	 * whatever its child is, and makeCoolWords later treats its child at index 0 as the text box.
	 */
	public VisualMember[] getTextBoxes(){
		Vector v = new Vector();
		Object[] obj = getSelectionModel().getSelection();
		for(int i = 0; i < obj.length; i ++){
			if(obj[i] instanceof VisualScrollPane){
				v.add(obj[i]);
			}
			if(obj[i] instanceof VisualTextBox){
				v.add(obj[i]);
			}	
		}
		return (VisualMember[]) v.toArray(new VisualMember[v.size()]);
	}
	public void makeCoolWords(){
		VisualCanvas canvas = frame.getCanvas();
		// checkoutImage and checkinImage are paired: bi is handed back once its pixels are copied
		// into the managed image bi2, and only bi2 is used after that.
		BufferedImage bi = ImageUtilities.checkoutImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
		VisualImage vi = Pixie.getMainImage(canvas);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHints(VisualComponent.qualityHints);
		vi.paint(g, true);
		g.dispose();
		bi.flush();
		BufferedImage bi2 = ImageUtilities.createManagedImage(bi);
		ImageUtilities.checkinImage(bi);
		//from here, we want to find all the textboxes
		VisualMember[] boxes = getTextBoxes();
		for(int i = 0; i < boxes.length; i ++){
			VisualTextBox t;
			if(boxes[i] instanceof VisualTextBox){
				t = (VisualTextBox) boxes[i];
			}else{
				if(boxes[i] instanceof VisualScrollPane){
					t = (VisualTextBox) ((VisualScrollPane) boxes[i]).getChildAt(0);
				}else{
					// Only text boxes and scroll panes come from getTextBoxes, so this branch is
					// reached only if that method is changed to return other members.
					throw new RuntimeException("Unrecognized text box type: "+boxes[i].getClass().getName());
				}
			}
			// A box still being edited leaves editing only when the second selection value is -1;
			// otherwise it stays in editing mode.
			if(t.isEditing()){
				int[] _i = t.getSelection();
				if(_i[1] == -1){
					t.setEditing(false);
				}
			}
		}
		
		DocumentEditor docEditor = frame.getDocumentEditor();
		Vector actions = new Vector();
		try{
			// A LockedException ends this loop early, but fill actions already collected are still
			// performed below.
			Set scheduledToFill = new HashSet();
			for(int i = 0; i < boxes.length; i ++){
				float x = (float) boxes[i].getBounds(true, true).getX();
				float y = (float) boxes[i].getBounds(true, true).getY();
				// The fill target is the text box itself, or for a scroll pane the pane's child at
				// index 0.
				VisualMember toFill = boxes[i];
				if(boxes[i] instanceof VisualScrollPane){
					VisualScrollPane pane = (VisualScrollPane) boxes[i];
					x += (float) pane.getInsets().left;
					y += (float) pane.getInsets().top;
					toFill = (VisualMember) pane.getChildAt(0);
				}
				// If a scroll pane and its own text box are both selected, they resolve to the
				// same target, and the set keeps it to one fill action.
				if(scheduledToFill.contains(toFill)) continue;
				scheduledToFill.add(toFill);
				// Every texture spans the full canvas from (0,0), e.g. an 800x600 canvas gives
				// each box an 800x600 rectangle regardless of where the box sits.
				Rectangle2D r = new Rectangle2D.Float(0, 0, canvas.getWidth(), canvas.getHeight());
				CachingTexturePaint tp = new CachingTexturePaint(bi2, r);
				SetFillAction action = new SetFillAction(docEditor, new Object[] {toFill}, tp, null);
				actions.add(action);
			}
		}catch(LockedException e){
			//nop
		}
		try{
			if(isClearingMainImage()){
				// The action is created before the pixels are cleared, and prep() is called only
				// after setBufferedImage. Moving either call changes which state of the image each
				// step sees.
				ChangeImageAction action = new ChangeImageAction(docEditor, vi, null);
				BufferedImage bi3 = vi.getBufferedImage();
				Graphics2D g2 = bi3.createGraphics();
				g2.setComposite(AlphaComposite.Clear);
				g2.fillRect(0, 0, bi3.getWidth(), bi3.getHeight());
				g2.dispose();
				vi.setBufferedImage(bi3);
				bi3.flush();
				action.prep();
				actions.add(action);
			}
			// A single action is performed as it is. Zero or several actions are wrapped in a
			// CombinedAction that reselects the original boxes afterwards.
			if(actions.size() == 1){
				docEditor.getActionManager().perform( (Action) actions.get(0));
			}else{
				CombinedAction action = new CombinedAction(actions.toArray());
				action.setSelectionAfterAction(boxes);
				docEditor.getActionManager().perform( action);
			}
		}catch(LockedException e){
			//nop
		}


			
		
	}
	/**
	 * Reads the pixie.clearMainImageAfterMakingCoolWord preference, which is true when unset.
	 */
	public boolean isClearingMainImage(){
		return PreferenceManager.roaming.getBoolean("pixie.clearMainImageAfterMakingCoolWord", true);
	}
	public boolean shouldShow(){
		// The inherited rule decides only in NO_MODE; any other canvas mode hides the panel.
		if(frame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.NO_MODE) return super.shouldShow();
		return false;
	}
}
