/*
 * Restricts the generic lock editor so it ignores the main image, the background image and the
 * canvas itself. It also supplies an unlock panel with a message and a button that calls
 * setLocked(false). A listener on the document manager refreshes the editing panel's main contents
 * after lock actions. Context-menu items are added only for objects this editor accepts.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.LockEditor;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieEditingPanel;
import com.t4l.visual.VisualCanvas;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

public class PxLockEditor extends LockEditor
{
	static class UnlockPanel extends JPanel
	{
		final PxLockEditor editor;
		JButton unlockButton;
		JTextArea textBox;
		ActionListener actionListener;
		
		public UnlockPanel(PxLockEditor editor)
		{
			super(new GridBagLayout());
			this.editor = editor;
			unlockButton = new JButton("Unlock");
			textBox = new JTextArea("The selected objects are locked. You cannot change locked objects.");
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					editor.setLocked(false);
				}
			};
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.insets = PxLockEditor.normalInsets;
			c.weightx = 1.0;
			c.weighty = 0.0;
			// The message fills the row's width, while the button below keeps its natural size.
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
			// Fixes a 200 by 50 minimum and preferred size for the wrapped message.
			Dimension d = new Dimension(200, 50);
			textBox.setMinimumSize(d);
			textBox.setPreferredSize(d);
			
			unlockButton.addActionListener(actionListener);
		}
	}
	
	PixieEditingPanel tep;
	
	public PxLockEditor(SelectionModel sm, DocumentManager dm, PixieEditingPanel tep)
	{
		super(sm, dm);
		this.tep = tep;

		// refresh the main contents whenever a lock action is performed
		dm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				Object o = ae.getSource();
				// Matching uses a lowercased class name, so any source class whose name contains
				// SetLockAction in any case, in any package, triggers a refresh. Null sources are
				// skipped.
				if (o != null &&  o.getClass().getName().toLowerCase().indexOf("setlockaction") != -1) {
					tep.updateMainContents();
				}
			}
		});
	}
	
	/**
	 * Built during field initialization, right after the superclass constructor and before tep is
	 * assigned. The panel only refers back to this editor.
	 */
	UnlockPanel unlockPanel = new UnlockPanel(this);;
	
	public boolean showContextualItemsForCanvas()
	{
		return true;
	}
	
	public JPanel getUnlockPanel()
	{
		return unlockPanel;
	}

	public boolean shouldShow()
	{
		if (!super.shouldShow()) {
			return false;
		}
		
		// Only the leading selection is checked here, beyond whatever the superclass test
		// requires.
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}
	
	public boolean acceptsObject(Object obj)
	{
		if (Pixie.isMainImage(obj)) return false;
		if (Pixie.isBackgroundImage(obj)) return false;
		if (obj instanceof VisualCanvas) return false;
		return super.acceptsObject(obj);
	}

	public void updateContextualMenu(JPopupMenu p, Object clickedObject, Point2D cu)
	{
		// For example, right-clicking the canvas itself adds no lock items, because acceptsObject
		// rejects a VisualCanvas.
		if (acceptsObject(clickedObject)) {
			super.updateContextualMenu(p, clickedObject, cu);
		}
	}

}
