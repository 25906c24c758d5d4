/*
 * Turns selected text boxes into cool words by filling their text with a picture. The image lying
 * one position below the leading selection is painted into a canvas-sized buffer, and that picture
 * becomes the texture fill of every selected text box. The panel's toolbar button calls
 * makeCoolWords, which finds the image, commits pending text edits and builds one fill action per
 * box. It can also add removal of the image, then performs everything through the document's
 * action manager, as one combined step when there are several actions. The editor shows only when
 * no canvas mode is active and a member sits below the selection.
 */
package com.t4l.ib.editors;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CoolWordsEditor;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.ImageBlenderFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class IBCoolWordsEditor
	extends CoolWordsEditor
{
	String COOLWORD = "Cool Word";
	String COOLWORD_TIP = "Create Cool Word.";
	static class SimplePanel
		extends JPanel 
	{
		JButton b;
		ActionListener actionListener;
		final IBCoolWordsEditor owner;

		public SimplePanel(final IBCoolWordsEditor owner) {
			super(new GridBagLayout());
			this.owner=owner;
			actionListener=new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						owner.makeCoolWords();
					}
				};
			{
				// The ImageBlender class is looked up once and cached in a static field shared by
				// all instances; the icon is resolved relative to that class.
				Class c=blenderClass;
				if (c==null) {
					try {
						c=Class.forName("com.t4l.ib.ImageBlender");
					}
					catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					blenderClass=c;
				}
				ImageIcon coolwordIcon=ImageUtilities.getIcon(c.getResource("resources/panelCoolWords.png"));
				b = new ToolbarButton(coolwordIcon,owner.COOLWORD,owner.COOLWORD_TIP);
			}
			b.setFont(preferedFont);
			b.setVerticalAlignment(JButton.CENTER);
			b.setVerticalTextPosition(JButton.CENTER);
			b.setHorizontalAlignment(JButton.LEADING);
			b.setHorizontalTextPosition(JButton.TRAILING);
			b.setOpaque(false);

			JToolBar weeToolbar=new JToolBar();
			weeToolbar.setFloatable(false);
			weeToolbar.setBackground(ImageBlender.LIGHT_ORANGE);
			weeToolbar.add(b);
			MiscAWT.tintPanel(weeToolbar, ImageBlender.LIGHT_ORANGE);
			b.addActionListener(actionListener);
			GridBagConstraints c=new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			c.anchor = GridBagConstraints.WEST;
			add(weeToolbar, c);
			b.setBorderPainted(false);
		}
	}

	SimplePanel simplePanel=new SimplePanel(this);
	ApplicationFrame frame;
	static Class blenderClass;

	public IBCoolWordsEditor(ApplicationFrame frame) {
		super(frame);
		this.frame=frame;
	}

	public JPanel getPanel() {
		return simplePanel;
	}

	/**
	 * Keeps only selected scroll panes and text boxes, in selection order; anything else is
	 * skipped, so the result may be empty but is never null.
	 */
	public VisualMember[] getTextBoxes() {
		Vector v=new Vector();
		Object[] obj=getSelectionModel().getSelection();
		for (int index=0;index < obj.length;index++) {
			if (obj[index] instanceof VisualScrollPane) {
				v.add(obj[index]);
			}
			if (obj[index] instanceof VisualTextBox) {
				v.add(obj[index]);
			}
		}
		return(VisualMember[])v.toArray(new VisualMember[v.size()]);
	}

	public VisualMember getMemberBelowSelected() {
		VisualCanvas canvas=frame.getCanvas();
		SelectionModel s=frame.getSelectionModel();
		Object obj=s.getLeadingSelection();
		// Any exception, such as a leading selection that is not a tree node, ends in null.
		try {
			// Only the top-level index of the leading selection's tree position is used, so a
			// selection at top-level position 3 looks at the member at position 2.
			int[] pos=((VectorSelectableNode)obj).getTreePosition();
			// improper selection??
			if (pos==null || pos.length==0) {
				return null;
			}
			Object b=canvas.getObjectAtPosition(new int[] { pos[0]-1 });
			if (b==null) {
				return null;
			}
			if (b==canvas) {
				// selected first at root...
				return null;
			}
			return(VisualMember)b;
		}
		catch (Exception e) {
		}
		return null;
	}

	public void makeCoolWords() {
		VisualCanvas canvas=frame.getCanvas();
		VisualMember vm=getMemberBelowSelected();
		// Only an image directly below the selection can serve as the source; any other member
		// ends the call with no change.
		if (vm==null || !(vm instanceof VisualImage)) {
			return;
		}
		VisualMember[] textboxes=getTextBoxes();
		if (textboxes==null || textboxes.length==0) {
			return;
		}

		// Rasterizing happens before painting, so the painted picture reflects that step.
		if (frame instanceof ImageBlenderFrame) {
			ImageBlenderFrame ibf=(ImageBlenderFrame)frame;
			ibf.rasterizeAndExpand(frame.getDocumentEditor(), (VisualImage)vm);
		}

		// get image beneath selected text
		BufferedImage bi=ImageUtilities.checkoutImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB, true);

		VisualImage vi=(VisualImage)vm;
		Graphics2D g=bi.createGraphics();
		g.setRenderingHints(VisualComponent.qualityHints);
		vi.paint(g, true);
		g.dispose();

		bi.flush();
		// bi2 is made from the borrowed buffer before that buffer is checked back in, and only bi2
		// is used afterwards.
		BufferedImage bi2=ImageUtilities.createManagedImage(bi);
		ImageUtilities.checkinImage(bi);

		// force text box to commit any changes
		for (int index=0;index < textboxes.length;index++) {
			VisualTextBox t;
			if (textboxes[index] instanceof VisualTextBox) {
				t=(VisualTextBox)textboxes[index];
			}
			else if (textboxes[index] instanceof VisualScrollPane) {
				t=(VisualTextBox)((VisualScrollPane)textboxes[index]).getChildAt(0);
			}
			else {
				throw new RuntimeException("Unrecognized text box type: "+textboxes[index].getClass().getName());
			}

			// A text box still in edit mode is taken out of it only when the second value of its
			// selection is -1.
			if (t.isEditing()) {
				int[] i=t.getSelection();
				if (i[1]==-1) {
					t.setEditing(false);
				}
			}
		}

		DocumentEditor docEditor=frame.getDocumentEditor();
		java.util.Vector actions=new java.util.Vector();
		try {
			for (int index=0;index < textboxes.length;index++) {
				float x=(float)textboxes[index].getBounds(true, true).getX();
				float y=(float)textboxes[index].getBounds(true, true).getY();
				// if VisualScrollPane then get the child
				if (textboxes[index] instanceof VisualScrollPane) {
					x+=((VisualScrollPane)textboxes[index]).getInsets().left;
					y+=((VisualScrollPane)textboxes[index]).getInsets().top;
					// Scroll panes are replaced in the array by their text box child, so both the
					// fill and the later selection target the text box itself.
					textboxes[index]=(VisualMember)((VisualScrollPane)textboxes[index]).getChildAt(0);
				}

				// set the fill for the text box; fill should be at least image size (in painting, offset by text box pos/size)
				java.awt.geom.Rectangle2D r=new java.awt.geom.Rectangle2D.Float(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight());
				// Each box gets its own paint, all built from the same canvas-sized image anchored
				// at the origin.
				CachingTexturePaint tp=new CachingTexturePaint(bi2, r);
				SetFillAction action=new SetFillAction(docEditor, new Object[] { textboxes[index] }, tp, null);
				actions.add(action);
			}
		}
		catch (LockedException e) {
		}
		// A LockedException while building fills skips the remaining boxes, but the fills already
		// collected still go ahead here.
		try {
			// Removal is appended last; with two text boxes and clearing on, three actions are
			// combined.
			if (isClearingImage()) {
				RemoveAction action=new RemoveAction(docEditor, new Object[] { vm });
				actions.add(action);
			}

			// A single action is performed on its own and leaves the selection alone; several
			// actions are wrapped so that the text boxes end up selected.
			if (actions.size()==1) {
				docEditor.getActionManager().perform((Action)actions.get(0));
			}
			else {
				CombinedAction action=new CombinedAction(actions.toArray());
				action.setSelectionAfterAction(textboxes);
				docEditor.getActionManager().perform(action);
			}
		}
		catch (LockedException e) {
		}
	}

	/**
	 * Defaults to true, so the source image is removed unless this preference is turned off.
	 */
	public boolean isClearingImage() {
		return PreferenceManager.roaming.getBoolean("imageblender.clearImageAfterMakingCoolWord",true);
	}

	public boolean shouldShow()
	{
		// The member lookup runs on every visibility check, and the superclass check is consulted
		// only after both conditions pass.
		if (frame.getVisualCanvasPanel().getMode()==VisualCanvasPanel.NO_MODE && getMemberBelowSelected() != null) {
			return super.shouldShow();
		}
		else {
			return false;
		}
	}

	/**
	 * Nothing to refresh, since the panel holds only the button.
	 */
	public void updatePanel() {
	}
}
