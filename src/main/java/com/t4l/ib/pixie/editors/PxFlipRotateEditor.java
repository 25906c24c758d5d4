/*
 * Combines a flip editor and a rotate editor into one compound editor and builds a panel that
 * shows their buttons on labeled rows. The helpers walk a sub-editor's panel recursively to find
 * its JButtons. On Mac, copies of those buttons go straight into the GridBag panel and forward
 * their clicks to the originals. Elsewhere the original buttons are moved into a non-floating
 * JToolBar. createPanel lays out a Rotate row and a Flip row, while createPanel2 puts every
 * editor's buttons on one row under a single label.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.awt.ShadowIcon;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.window.WindowManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

/**
 * Contains PxFlipEditor and PxRotatableEditor;
 */

public class PxFlipRotateEditor extends CompoundObjectEditor
{
	public PxFlipRotateEditor(ApplicationFrame frame)
	{
		this(new PxFlipEditor(frame), new PxRotatableEditor(frame));
	}
	
	public PxFlipRotateEditor(PxFlipEditor flipEditor, PxRotatableEditor rotateEditor)
	{
		super(flipEditor, rotateEditor);
	}

		/**
		* Copies every JButton found in comp into the panel, one column after another;
		* each copy clicks its original.
		*/
		private void addButtons(JPanel panel, JComponent comp, GridBagConstraints c)
		{
			// The constraints object is shared with the caller and advanced here, so without it
			// there is no column to place copies in.
			if (c == null) {
				return;
			}

			Vector buttonVector = null;
		
			for (int i = 0; i < comp.getComponentCount(); i++)
			{
				// Every descendant is cast to JComponent, so each child of comp is expected to be
				// one.
				JComponent child = (JComponent)comp.getComponent(i);
				
				if (child instanceof JButton) {
					if (buttonVector == null) {
						buttonVector = new Vector();
					}
					buttonVector.add(child);
					continue;
				}
				// Nested containers are searched before this level's buttons are placed, so deeper
				// buttons end up in earlier columns.
				addButtons(panel, child, c);
			}
			
			if (buttonVector != null) {
				for (int i = 0; i < buttonVector.size(); i++)
				{
					JButton b = (JButton)buttonVector.get(i);
					JButton b2 = new JButton(b.getText(), b.getIcon());
					b2.setOpaque(false);
					// Rollover and pressed states get ShadowIcon wrappers of the same icon,
					// standing in for the painted border that is turned off below.
					b2.setRolloverIcon(new ShadowIcon(b2.getIcon(), 0.3F));
					b2.setPressedIcon(new ShadowIcon(b2.getIcon(), 0.6F));
					b2.setBorderPainted(false);
					b2.addActionListener(new DelegateActionListener(b));
					
					panel.add(b2, c);
					b2.setBorder(new EmptyBorder(0, 0, 0, 0));
					// The caller sees this increment because c is shared. For example, two rotate
					// buttons starting at column 1 land in columns 1 and 2, leaving gridx at 3 for
					// the filler panel.
					c.gridx++;
				}
			}
		}
		
		/**
		 * Calls doClick on the original button, so the sub-editor's own listeners run exactly as
		 * if its button had been pressed.
		 */
		class DelegateActionListener implements ActionListener
		{
			JButton button;
			
			public DelegateActionListener(JButton b)
			{
				button = b;
			}
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				button.doClick();
			}
		
		
		}
		

		private void addButtons(JToolBar toolBar, JComponent comp)
		{
			if (comp == null) {
				return;
			}

			// Buttons are gathered first and added afterwards because adding a component to the
			// toolbar takes it out of its current parent. Adding during the loop would shrink comp
			// and skip children.
			Vector buttonVector = null;
		
			for (int i = 0; i < comp.getComponentCount(); i++)
			{
				JComponent child = (JComponent)comp.getComponent(i);
				
				if (child instanceof JButton) {
					if (buttonVector == null) {
						buttonVector = new Vector();
					}
					buttonVector.add(child);
					continue;
				}
				addButtons(toolBar, child);
			}
			
			if (buttonVector != null) {
				for (int i = 0; i < buttonVector.size(); i++)
				{
					JButton b = (JButton)buttonVector.get(i);
					// Adding the original button takes it out of the sub-editor's panel; it is not
					// copied.
					toolBar.add(b);
					
				}
			}
		}

		/**
		* Lays out the rotate editor's JButtons and the flip editor's JButtons on two labeled rows.
		*/	
		protected JPanel createPanel(Editor[] editors)
		{
			JPanel panel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			
			{
				c.gridx = 0;
				c.gridy = 0;
				c.weightx = 0.0;
				// Both rows use weighty 1.0, so extra height is split between them.
				c.weighty = 1.0;
				c.anchor = GridBagConstraints.WEST;
			
				c.gridwidth = 1;
				c.insets = normalInsets;
				
				panel.add(new JLabel("Rotate:"), c);
				c.gridy++;
				panel.add(new JLabel("Flip:"), c);
			}					

			
			// Buttons start in column 1, to the right of the labels in column 0.
			c.gridx = 1;
			c.gridy = 0;
				
				Editor flipEditor;
				Editor rotateEditor;
				// The editors array may come in either order: whichever entry is a PxFlipEditor is
				// the flip editor, and the other is treated as the rotate editor.
				if (editors[0] instanceof PxFlipEditor) {
					flipEditor = editors[0];
					rotateEditor = editors[1];
				} else {
					flipEditor = editors[1];
					rotateEditor = editors[0];
				}

				
				
				if (WindowManager.usingMac) {
					// Buttons keep weightx 0 so they stay at natural width. The trailing filler
					// with weightx 1 then takes all extra width, holding the buttons at the left.
					c.weightx = 0.0;
					JPanel p2 = rotateEditor.getPanel();
					addButtons(panel, p2, c);
					c.weightx = 1.0;
					JPanel j = new JPanel();
					j.setOpaque(false);
					panel.add(j, c);
				} else {
					JToolBar toolbar = new JToolBar();
					toolbar.setFloatable(false);
					
					JPanel p2 = rotateEditor.getPanel();
					addButtons(toolbar, p2);
					panel.add(toolbar, c);
					c.weightx = 1.0;
					JPanel j = new JPanel();
					j.setOpaque(false);
					panel.add(j, c);
				}
				
				c.gridy++;
				// The column is reset because the Mac path advanced gridx past the rotate buttons.
				c.gridx = 1;
				{
					if (WindowManager.usingMac) {
						c.weightx = 0.0;
						JPanel p2 = flipEditor.getPanel();
						addButtons(panel, p2, c);
						c.weightx = 1.0;
						JPanel j = new JPanel();
						j.setOpaque(false);
						panel.add(j, c);
					} else {

						// Unlike the rotate row, this toolbar row adds no filler panel.
						JToolBar toolbar = new JToolBar();
						toolbar.setFloatable(false);
						JPanel p2 = flipEditor.getPanel();
						addButtons(toolbar, p2);
						panel.add(toolbar, c);
					}
				}
			
			
			return panel;				
		}


		/**
		* Iterate through each of the editors and if that editor has JButtons, add them to a single row.
		*/	
		protected JPanel createPanel2(Editor[] editors)
		{
			JPanel panel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.anchor = GridBagConstraints.WEST;
			// The label spans the whole first row, so the buttons below are not split into label
			// and button columns.
			c.gridwidth = GridBagConstraints.REMAINDER;

			c.insets = normalInsets;
			
			panel.add(new JLabel("Rotate/Flip:"), c);
			
			c.gridy++;
			c.gridwidth = 1;

			c.insets = indentInsets;
			if (WindowManager.usingMac) {
				c.weightx = 0.0;
				// Buttons from all editors fill consecutive columns from 0, in array order,
				// because the same constraints object is carried through each call.
				for (int i = 0; i < editors.length; i++)
				{
					JPanel p2 = editors[i].getPanel();
					addButtons(panel, p2, c);
				}
				c.weightx = 1.0;
				JPanel j = new JPanel();
				j.setOpaque(false);
				panel.add(j, c);
			} else {
				JToolBar toolbar = new JToolBar();
				toolbar.setFloatable(false);
				for (int i = 0; i < editors.length; i++)
				{
					JPanel p2 = editors[i].getPanel();
					addButtons(toolbar, p2);
				}
				panel.add(toolbar, c);
			}
			
			return panel;				
		}

	
}
