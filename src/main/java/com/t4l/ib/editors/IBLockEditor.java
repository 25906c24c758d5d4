/*
 * Extends the generic lock editor for the image blender. It listens to the document manager's
 * actions and refreshes the editing panel's main contents after any action whose class name
 * contains "setlockaction", ignoring case. It supplies a panel with a wrapped, read-only message
 * and an Unlock button that calls setLocked(false). It is shown only when the superclass's
 * shouldShow passes and the leading selection is accepted.
 */
package com.t4l.ib.editors;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.LockEditor;
import com.t4l.ib.ImageBlenderEditingPanel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class IBLockEditor extends LockEditor {
	ImageBlenderEditingPanel tep = null;
	
	public IBLockEditor(SelectionModel model, DocumentManager docManager, ImageBlenderEditingPanel tep) {
		super(model, docManager);
		this.tep = tep;
		docManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				Object src = ae.getSource();
				if (src != null) {
					// Matching is by substring on the lowercased class name, so any action class
					// whose name contains "SetLockAction", in any package or letter case, triggers
					// a refresh. A null source is skipped.
					if (src.getClass().getName().toLowerCase().indexOf("setlockaction") != -1) {
						IBLockEditor.this.tep.updateMainContents();
					}
				}
			}
		});
	}  
	 
	/**
	 * Initialized after the superclass constructor but before the rest of this constructor, so tep
	 * is still null while the panel is built. The panel does not read it.
	 */
	UnlockPanel unlockPanel = new UnlockPanel(this);
	 
	static class UnlockPanel extends JPanel {
		JButton unlockButton;
		JTextArea textBox;
		ActionListener actionListener;
		
		final IBLockEditor owner;
		
		public UnlockPanel(final IBLockEditor editor) {
			super(new GridBagLayout());
			owner = editor;
			unlockButton = new JButton("Unlock"); 
			textBox = new JTextArea("The selected objects are locked. You cannot change locked objects.");
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					 editor.setLocked(false);
				}			
			};
			GridBagConstraints c = new GridBagConstraints();
 			c.gridx = 0;
			c.gridy = 0;
			// A single column: the message at row 0 stretches across, and the button at row 1
			// keeps its natural size.
			c.insets = IBLockEditor.normalInsets;
			c.weightx = 1;
			c.weighty = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 1;
			add(textBox, c);
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			add(unlockButton, c);
			textBox.setEditable(false);	
			textBox.setOpaque(false);
			textBox.setLineWrap(true);
			textBox.setWrapStyleWord(true);
			textBox.setFont(new Font("SansSerif", Font.PLAIN, 12));
			// A fixed 200x50 minimum and preferred size gives the word-wrapped text area a
			// definite height in the grid bag. Without it, the layout could shrink the text to its
			// minimum size.
			Dimension d = new Dimension(200,50);
			textBox.setMinimumSize(d);
			textBox.setPreferredSize(d);
			
			unlockButton.addActionListener(actionListener);
		}
	}
	
	/**
	 * Always returns true, so the lock editor's contextual items are offered for the canvas.
	 */
	public boolean showContextualItemsForCanvas() {
		return true;
	}
	
	public JPanel getUnlockPanel()	{
		return unlockPanel;
	}
	
	public boolean shouldShow() {
	 	// The superclass check runs first. If it fails, the selection is never examined.
	 	if (!super.shouldShow()) 
	 		return false; 
	 	Object obj = getLeadingSelection();
	 	return acceptsObject(obj);
	}

	public boolean acceptsObject(Object obj) {
	 	return super.acceptsObject(obj);  
	}
	
}
