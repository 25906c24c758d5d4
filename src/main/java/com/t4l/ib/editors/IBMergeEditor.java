/*
 * Offers three menu items that merge layers into one new VisualImage: every canvas child, only the
 * visible children, or the leading selection together with its soft links. merge collects the
 * chosen members, has the canvas sort them, and paints them into one image placed at their
 * combined bounds. It then performs one combined action that sets soft links on the members, adds
 * the new image and removes the originals. updateObjectMenu appends the items when shouldShow
 * passes and sets their enabled state through updateMenuItem. shouldShow also registers this
 * editor on the document editor under KEY_MERGE_EDITOR.
 */
package com.t4l.ib.editors;

import com.t4l.action.Action;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetSoftlinkAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.tree.TreeNode;

/**
 * An IBMergeEditor provides menu items to allow layers to be merged.
 * 
 */
public class IBMergeEditor extends Editor {
	/**
	 * Mode codes passed to merge. Any other value, including the -1 the listener uses for an
	 * unknown source, collects no members, so merge returns without acting.
	 */
	static int MERGE_ALL = 0;
	static int MERGE_VISIBLE = 1;
	static int MERGE_LINKED = 2;  
		
	public static String KEY_MERGE_EDITOR = "merge.editor";
	
	// menu items
	JMenuItem mergeAllItem;
	JMenuItem mergeVisibleItem;
	JMenuItem mergeLinkedItem;
		
	ApplicationFrame f;
	
	public IBMergeEditor(ApplicationFrame af) {
		super(af.getSelectionModel());
		this.f = af;
		
		mergeAllItem = new JMenuItem("Merge All Layers");
		mergeVisibleItem = new JMenuItem("Merge Visible Layers");
		mergeLinkedItem = new JMenuItem("Merge Linked Layers");
	 
		mergeAllItem.addActionListener(actionListener);
		mergeVisibleItem.addActionListener(actionListener);
		mergeLinkedItem.addActionListener(actionListener);
	}
	 
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
			Object src = ae.getSource();
			int mode = -1;
			
			// Sources are compared by identity against this editor's own three items.
			if (src == mergeAllItem) mode = MERGE_ALL;
			else if (src == mergeVisibleItem) mode = MERGE_VISIBLE;
			else if (src == mergeLinkedItem) mode = MERGE_LINKED;
			
			merge(mode);
		}
	};
	
	public void merge(int mode) {
		try {
			Vector vector = new Vector();
			
			VisualCanvas canvas = f.getCanvas();
			DocumentEditor docEditor = f.getDocumentEditor();
			SelectionModel selectionModel = docEditor.getSelectionModel();
			// The leading selection must be a VisualMember, or the cast throws. Its position on
			// the canvas becomes the insertion index for the new image in visible and linked
			// modes. Merging all uses 0 instead. For example, visible mode with the selection at
			// index 3 passes 3 to AddAction.
			VisualMember m = (VisualMember)selectionModel.getLeadingSelection();
			int index = canvas.getIndex(m);
	
			Vector members = new Vector();
			if (mode == MERGE_ALL) {
				index = 0;
				TreeNode[] tn = canvas.getChildArray();
				for (int i = 0; i < tn.length; i++) {
					members.add(tn[i]);
				}
			}
			else if (mode == MERGE_VISIBLE) {
				TreeNode[] tn = canvas.getChildArray();
				for (int i = 0; i < tn.length; i++) {
					if (((VisualMember)tn[i]).isVisible())
						members.add(tn[i]);
				}
			}
			else if (mode == MERGE_LINKED) {
				// Linked mode takes the selection first, followed by each of its soft links in the
				// order returned.
				Object[] sl = m.getSoftLinks();
				members.add(m);
				for (int i = 0; i < sl.length; i++) {
					members.add(sl[i]);
				}
			}
	
			Object[] list = members.toArray();
			// An empty member list, such as when no child is visible, ends the merge without
			// performing anything.
			if ((list == null) || (list.length == 0))
				return;
				
			// From here on, the canvas's sorted array replaces the collected order. It is the
			// array that is linked, painted, measured for bounds and removed.
			list = canvas.sortChildren(list);
				
			vector.add(new SetSoftlinkAction(docEditor, list, true));
			
			// Do the merge here.
			BufferedImage newb = MiscAWT.paint(list, null, 
					false, false, true);
	 		  
 			// The merged image is given the union bounds of the members, so it covers the same
 			// area they occupied.
 			VisualImage bg = new VisualImage(newb);
			bg.setBounds(MiscAWT.getBounds(list));
			bg.resampleCachedPreview(true); 
			 
			AddAction abg = new AddAction(docEditor, canvas, new SelectableTreeNode[] { bg }, index, false, AddAction.TYPE_NORMAL);	
			vector.add(abg);
 			vector.add(new RemoveAction(docEditor, list));
	
	
			// Linking, adding and removing are grouped into one CombinedAction, in that order, and
			// performed through the action manager as one action. A LockedException is caught and
			// printed, so it never reaches the menu listener.
			CombinedAction action = new CombinedAction((Action[])vector.toArray(new Action[vector.size()]));
			docEditor.getActionManager().perform(action);
		}
		catch (LockedException e) {
			e.printStackTrace();
		}
	}
	
	public boolean shouldShow() {
		VisualCanvasPanel vcp = f.getVisualCanvasPanel();
		if (vcp != null) {
			int mode = vcp.getMode();
			// In marquee mode the editor is hidden and skips the registration below.
			if (mode == VisualCanvasPanel.MARQUEE_MODE)
				return false;
		}
		
		// Records this editor on the document editor on every call that gets past the marquee
		// check, even when the selection is then rejected.
		f.getDocumentEditor().set(KEY_MERGE_EDITOR, this);
		
	 	Object obj = getLeadingSelection();
	 	return acceptsObject(obj);
	}

	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualMember) return true;
		return false;
	}
	
	public JPanel getPanel() {
		return null;
	}

	public void updatePanel() {
	}  	

	/**
	 * Linked merge is enabled when getLinkedObjects returns more than one member, that is, the
	 * selection plus at least one link. Visible merge needs more than one child and a visible
	 * selection, and merge all needs more than one child. For example, a canvas with one child
	 * disables both. A selection that is not a VisualMember leaves all three items as they were.
	 */
	public void updateMenuItem() {
		Object obj = getLeadingSelection();  
		if (obj instanceof VisualMember) {
			 mergeLinkedItem.setEnabled(VisualMember.getLinkedObjects(
						new VisualMember[] {(VisualMember)obj}).length > 1);
			
			VisualCanvas c = ((VisualMember)obj).getCanvas();
			if (c == null) {
				mergeVisibleItem.setEnabled(false);
				mergeAllItem.setEnabled(false);
			}
			else {
				mergeVisibleItem.setEnabled(c.getChildCount() > 1 &&
					((VisualMember)obj).isVisible()); 
				mergeAllItem.setEnabled(c.getChildCount() > 1);
			}
		}
	}
	
	public void updateObjectMenu(JMenu menu) {
		if (!shouldShow()) return; 
		
		// A separator is added only when the menu already holds items, so a menu that starts empty
		// does not begin with a separator.
		if (menu.getItemCount() > 0) {
			menu.addSeparator();
		} 
		
		menu.add(mergeAllItem);  
		menu.add(mergeVisibleItem); 
		menu.add(mergeLinkedItem); 
 
		updateMenuItem();
	}
}
