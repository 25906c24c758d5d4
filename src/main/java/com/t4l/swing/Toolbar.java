/*
 * Provides a non-floating, unfocusable JToolBar that forwards action events from its
 * ToolbarButtons to its own listeners. A container listener attaches the shared forwarding
 * listener to each ToolbarButton when it is added, at most once per button, and detaches it once
 * the button is no longer a child. Actions can be looked up to enable or select their button,
 * including items in a ToolbarButton's popup menu. Disabling the whole bar saves each button's
 * enabled state in a client property and restores it on re-enable. Further methods apply text
 * visibility, icon size and font size to every ToolbarButton.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class Toolbar extends JToolBar
	{
	/**
	 * Every action event from a tracked button goes to each listener in registration order. A
	 * listener added twice is called twice.
	 */
	protected Vector listeners = new Vector();

	private ActionListener actionListener = 
		new ActionListener() 
			{
			public void actionPerformed(ActionEvent e)
				{
				for (int a = 0; a < listeners.size(); a++)
					((ActionListener)listeners.elementAt(a)).actionPerformed(e);
				}
			};
		
	/**
	 * Wrapping the action in a ToolbarButton is what lets the container listener attach event
	 * forwarding.
	 */
	public JButton add(Action action)
		{
		JButton button = new ToolbarButton(action);		
		add(button);
		return button;
		}
	public Toolbar()
		{
		this(SwingConstants.HORIZONTAL);
		}
	
	private ContainerListener containerListener = 
		new ContainerListener()
			{
			// Buttons already carrying the forwarding listener. This stops a re-added button from
			// forwarding each event twice.
			Vector objectsBeingListenedTo = new Vector();
			public void componentAdded(ContainerEvent e)
				{
				Component child = e.getChild();
				if (child instanceof ToolbarButton)
					{
					if (objectsBeingListenedTo.contains(child))
						return;
					objectsBeingListenedTo.add(child);
					ToolbarButton button = (ToolbarButton)child;
					button.addActionListener(actionListener);
					}
				}
			public void componentRemoved(ContainerEvent e)
				{				
				// Detaches every tracked button that is no longer a direct child, not only the
				// event's child. The index advances only when nothing was removed, because removal
				// shifts later entries down.
				int a = 0;
				while (a < objectsBeingListenedTo.size())
					{
					Component c = (Component)objectsBeingListenedTo.get(a);
					if (!Toolbar.this.contains(c))
						{
						if (c instanceof ToolbarButton)
							{
							ToolbarButton button = (ToolbarButton)c;
							button.removeActionListener(actionListener);
							objectsBeingListenedTo.remove(a);
							continue;
							}
						}
					a++;
					}
				}
			};
				
				/**
				 * Matches by identity against direct children only, not nested components.
				 */
				public boolean contains(Component c)
					{
					for (int a = 0; a < getComponentCount(); a++)
						if (getComponent(a)==c)
							return true;
					
					return false;
					}
				
	public Toolbar(int orientation)
		{
		super(orientation);
		addContainerListener(containerListener);
		setFloatable(false);
		setBorder(null);
		setFocusable(false);
		}

		
	
	public void addActionListener(ActionListener a)
		{
		listeners.add(a);
		}
	public void removeActionListener(ActionListener a)
		{
		listeners.remove(a);
		}
		
	/**
	 * Returns the first match, checking each direct child button and then the items in a
	 * ToolbarButton's popup menu. Matching uses the action's equals method; a button without an
	 * action (a popup button) matches none.
	 */
	protected AbstractButton findButton(Action action)
		{
		for (int a = 0; a < getComponentCount(); a++)
			{
			Component c = getComponent(a);
			if (c instanceof AbstractButton)
				{
				AbstractButton ab = (AbstractButton)c;
				if (action.equals(ab.getAction()))
					return ab;
				}
			if (c instanceof ToolbarButton)
				{
				JPopupMenu pop = ((ToolbarButton)c).getPopupMenu();
				if (pop!=null)
					{
					for (int i = 0; i < pop.getComponentCount(); i++)
						{
						Component pc = pop.getComponent(i);
						if (pc instanceof AbstractButton)
							{
							AbstractButton pab = (AbstractButton)pc;
							if (action.equals(pab.getAction()))
								return pab;
							}
						}					
					}
				}
			}
		return null;
		}
	/**
	 * Returns false when no button or popup item uses the action.
	 */
	public boolean setEnabled(Action action,boolean b)
		{
		AbstractButton b2 = findButton(action);
		if (b2!=null)
			{
			b2.setEnabled(b);
			return true;
			}
		return false;
		}
	
		
	public boolean setSelected(Action action,boolean b)
		{
		AbstractButton b2 = findButton(action);
		if (b2!=null)
			{
			b2.setSelected(b);
			return true;
			}
		return false;
		}
	
	private boolean overallEnabled = true;
	private static final String LAST_ENABLED_STATE = "last enabled state";
	/**
	 * Child buttons change only when the overall state flips, so a repeated disable does not
	 * overwrite the saved states. Example: if A was disabled and B enabled, disabling saves false
	 * and true; re-enabling restores A off and B on. A button with no saved state is simply
	 * enabled. Popup menu items are not touched.
	 */
	public void setEnabled(boolean b)
		{
		super.setEnabled(b);
		if (overallEnabled==b)
			return;
		overallEnabled = b;
		for (int a = 0; a < getComponentCount(); a++)
			{
			Component c = getComponent(a);
			if (c instanceof AbstractButton)
				{
				AbstractButton ab = (AbstractButton)c;
				if (b)
					{
					Object obj = ab.getClientProperty(LAST_ENABLED_STATE);
					if (obj instanceof Boolean)
						{
						Boolean b2 = (Boolean)obj;
						ab.setEnabled(b2.booleanValue());
						}
					else
						ab.setEnabled(true);
					}
				else
					{
					Boolean b2 = new Boolean(ab.isEnabled());
					ab.putClientProperty(LAST_ENABLED_STATE,b2);
					ab.setEnabled(false);
					}
				}
			}
		}
		
	public void addSeparator()
		{
		// A non-null mrj.version property, set by Mac Java runtimes, selects the drawn separator.
		String s = System.getProperty("mrj.version");
		if (s!=null)
			add(new MacSeparator(Toolbar.this));
		else
			super.addSeparator();
		}
	/**
	 * Thin panel 3 pixels across the bar's axis, with a preferred length of 10 and a maximum of
	 * 90.
	 */
	static class MacSeparator extends JPanel 
		{
		final Toolbar toolbar;
		public MacSeparator(Toolbar toolbar)
			{
			super();
			this.toolbar = toolbar;
			setBackground(null);
			if (toolbar.getOrientation()==SwingConstants.HORIZONTAL)
				{
				setPreferredSize(new Dimension(3,10));
				setMaximumSize(new Dimension(3,90));			
				}
			else
				{
				setPreferredSize(new Dimension(10,3));
				setMaximumSize(new Dimension(90,3));			
				}
			setRequestFocusEnabled(false);
			setFocusable(false);
			}
		public void paintComponent(Graphics g) 
			{
			super.paintComponent(g);
			g.setColor(Color.gray);
			if (toolbar.getOrientation()==SwingConstants.HORIZONTAL)
				{
				// The line runs through the center, inset 6 pixels from each end: at height 30 it
				// spans y = 6 to 24.
				int x = getWidth()/2;
				g.drawLine(x,6,x,getHeight()-6);
				}
			else
				{
				int y = getHeight()/2;
				g.drawLine(6,y,getWidth()-6,y);
				}
			}
		}
		
		/**
		 * Applies only to direct ToolbarButton children; other components are skipped.
		 */
		public void setTextVisible(boolean b)
			{
			for (int i=0;i<getComponentCount();i++)
				{
				Component c = getComponent(i);
				if (c instanceof ToolbarButton)
					{
					ToolbarButton buttons = (ToolbarButton)c;
					buttons.setTextVisible(b);
					}
				}
			}
		public void setLargeIcon(boolean b)
			{
			for (int a = 0; a < getComponentCount(); a++)
				{
				Component c = getComponent(a);
				if (c instanceof ToolbarButton)
					{
					ToolbarButton button = (ToolbarButton)c;
					button.setLargeIcon(b);
					}
				}		
			}
			/**
			 * deriveFont(float) changes only the size, keeping each button's family and style.
			 */
			public void setFontSize(float s)
				{
				for (int a = 0; a < getComponentCount(); a++)
				{
				Component c = getComponent(a);
				if (c instanceof ToolbarButton)
					{
					ToolbarButton button = (ToolbarButton)c;
					button.setFont(button.getFont().deriveFont(s));
					}
				}		
			
				}
	}
