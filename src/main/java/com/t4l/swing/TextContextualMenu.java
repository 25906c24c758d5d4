/*
 * Attaches a cut, copy, paste and select-all popup menu to one text component. The constructor
 * stores the menu as a client property of the component under KEY. It also registers a mouse
 * listener that opens the menu on the platform's popup trigger, and it sets localized item labels.
 * One shared action listener maps each item to the matching text-component operation.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.i18n.Localizable;
import com.t4l.swing.resources.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Locale;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

public class TextContextualMenu extends JPopupMenu implements Localizable
	{
	/**
	 * Client-property key under which the text component holds its menu.
	 */
	public static final String KEY = ("com.t4l.swing.TextContextualMenu");
	JTextComponent text;
	JMenuItem cutItem = new JMenuItem();
	JMenuItem copyItem = new JMenuItem();
	JMenuItem pasteItem = new JMenuItem();
	JMenuItem selectAllItem = new JMenuItem();
	
	/**
	 * Identifies the chosen item by comparing the event source with each menu item.
	 */
	ActionListener actionListener = 
		new ActionListener()
			{
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == cutItem)
					text.cut();
				else 
				if (src == copyItem)
					text.copy();
				else 
				if (src == pasteItem)
					text.paste();
				else 
				if (src == selectAllItem)
					text.select(0,text.getText().length());
				}
			};	
	
	public TextContextualMenu(JTextComponent t)
		{
		super();
		text = t;
		text.putClientProperty(KEY,this);	
		text.addMouseListener(
			new MouseListener()
				{
				public void mouseClicked(MouseEvent e){};
				public void mouseEntered(MouseEvent e){};
				public void mouseExited(MouseEvent e) {};				
				public void mousePressed(MouseEvent e)
					{
					// On Mac the trigger is tested on press; elsewhere it is tested on release, in
					// mouseReleased below.
					if (OSTricks.usingMac&&e.isPopupTrigger())
						showPopup(e);
					}
				
				private void showPopup(MouseEvent e) {
					// An empty selection counts as none, which disables cut and copy. Paste is
					// always left enabled.
					String s = text.getSelectedText();
					if ((s!=null)&&(s.length()==0))
						s = null;
					boolean hasSelection = (s!=null);
					copyItem.setEnabled(hasSelection);
					cutItem.setEnabled(hasSelection);
					boolean hasText = (text.getText().length()>0);
					selectAllItem.setEnabled(hasText);
					// Focus is requested before the menu opens at the click position.
					if (!text.hasFocus())
						text.requestFocus();
					show(text,e.getX(),e.getY());
					}
				
				public void mouseReleased(MouseEvent e)
					{
					if (!OSTricks.usingMac&&e.isPopupTrigger())
						showPopup(e);
					}
				});
		add(cutItem);
		add(copyItem);
		add(pasteItem);
		add(selectAllItem);
		
		copyItem.addActionListener(actionListener);
		cutItem.addActionListener(actionListener);
		pasteItem.addActionListener(actionListener);
		selectAllItem.addActionListener(actionListener);
		updateLocale(null);
		}
	/**
	 * A null locale means the default locale. Messages is switched to it before the four labels
	 * are read again.
	 */
	public void updateLocale(Locale locale) {
		if (locale==null)
			locale = Locale.getDefault();
		Messages.updateLocale(locale);
		copyItem.setText(Messages.getString("MessageDialog.CopyContextualMenu"));		
		cutItem.setText(Messages.getString("MessageDialog.CutContextualMenu"));		
		pasteItem.setText(Messages.getString("MessageDialog.PasteContextualMenu"));		
		selectAllItem.setText(Messages.getString("MessageDialog.SelectAllContextualMenu"));		
		}		
	}
