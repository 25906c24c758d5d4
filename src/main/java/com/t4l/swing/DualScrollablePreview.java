/*
 * Lays out two ScrollablePreview components side by side in a two-column grid, with an optional
 * panel under each, and keeps their magnification and center in step. One shared property listener
 * copies zoom and center from whichever preview fired to the other, and uses a counter to ignore
 * the events its own setters raise. Shift and Alt press and release keystrokes, bound for the
 * whole focused window, are forwarded to same-named actions in both previews' content panels.
 */
package com.t4l.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class DualScrollablePreview extends JPanel {
	/**
	 * The listener compares event sources against these two fields to decide which preview to
	 * update.
	 */
	ScrollablePreview left, right;
	public DualScrollablePreview(ScrollablePreview left, ScrollablePreview right) {
		this(left, right, null, null);
	}
	
	/**
	 * Row 0 holds the previews with 5-pixel insets on their facing sides, a 10-pixel gap in all;
	 * row 1 holds the optional panels and is left out for a null panel.
	 */
	public DualScrollablePreview(ScrollablePreview left, ScrollablePreview right, JPanel leftPanel, JPanel rightPanel) {
		super(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0;
		c.weightx = 1.0; c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(0, 0, 0, 5);
		add(left, c);
		c.gridx++;
		c.insets = new Insets(0, 5, 0, 0);
		add(right, c);
		
		if (leftPanel != null) {
			c.insets = new Insets(5, 0, 0, 5);
			c.gridx = 0;
			c.gridy = 1;
			add(leftPanel, c);
		}
		
		if (rightPanel != null) {
			c.insets = new Insets(5, 5, 0, 0);
			c.gridx = 1;
			c.gridy = 1;
			add(rightPanel, c);
		}
		
		this.left = left;
		this.right = right;
		
		// propertyListener is a field initializer, so it already exists when the constructor body
		// reaches this point.
		left.addPropertyChangeListener(propertyListener);
		right.addPropertyChangeListener(propertyListener);

		{
			final DualScrollablePreview dualPreview = this;
			final JPanel caller = this;
			// Forwards a named action to the content panels of both previews
			class SimpleAction extends AbstractAction {
				public SimpleAction(String name) {
					super();
					putValue(AbstractAction.NAME, name);
				}
				
				/**
				 * The lookup key is this action's own name, so each content panel's action map
				 * must hold an action under that exact name; the right preview's action runs
				 * before the left's.
				 */
				public void actionPerformed(ActionEvent e) {
					String s = (String) getValue(AbstractAction.NAME);
					Action a1 = dualPreview.left.getContentPanel().getActionMap().get(s);
					Action a2 = dualPreview.right.getContentPanel().getActionMap().get(s);
					try {
						a2.actionPerformed(e);
						a1.actionPerformed(e);
					} catch (Exception e1) {}
				}
			}
			
			// WHEN_IN_FOCUSED_WINDOW makes these bindings fire while any component in the window
			// has focus, not only this panel.
			InputMap input = caller.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW);
			Action action = new SimpleAction("shift Pressed");
			Object key = action.getValue(Action.NAME);
			// The pressed stroke carries the modifier mask because pressing Shift sets the Shift
			// modifier itself; the released stroke uses 0 because the modifier is already cleared
			// on release.
			KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, InputEvent.SHIFT_MASK);
			input.put(keyStroke, key);
			caller.getActionMap().put(key, action);
			
			action = new SimpleAction("shift Released");
			key = action.getValue(Action.NAME);
			keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0, true);
			input.put(keyStroke, key);
			caller.getActionMap().put(key, action);

			action = new SimpleAction("alt Pressed");
			key = action.getValue(Action.NAME);
			keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ALT, InputEvent.ALT_MASK);
			input.put(keyStroke, key);
			caller.getActionMap().put(key, action);
			
			action = new SimpleAction("alt Released");
			key = action.getValue(Action.NAME);
			keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ALT, 0, true);
			input.put(keyStroke, key);
			caller.getActionMap().put(key, action);
			
		}

	}
	
	PropertyChangeListener propertyListener = new PropertyChangeListener() {
		// Setting one preview's magnification or center raises more property events; while the
		// counter is above zero those return at once, so updates do not bounce back and forth.
		int adjustingControls = 0;
		
		public void propertyChange(PropertyChangeEvent e) {
			if (adjustingControls > 0) {return;}
			adjustingControls++;
			try {
				Object source = e.getSource();
				if (source == left) {
					// Example: zooming the left preview to 2.0 sets the right to 2.0 and moves it
					// to the left's center; a null center leaves the right's position as it was.
					right.setMagnification(left.getMagnification());
					Point2D p = left.getCenter();
					if (p != null) {
						right.setCenterX(p.getX());
						right.setCenterY(p.getY());
					}
				} else if (source == right) {
					left.setMagnification(right.getMagnification());
					Point2D p = right.getCenter();
					if (p != null) {
						left.setCenterX(p.getX());
						left.setCenterY(p.getY());
					}
				} else {
					System.out.println(source);
				}
			} catch (Exception e2) {}
			// The decrement sits after the catch, so a failed update cannot leave the guard stuck
			// above zero.
			adjustingControls--;
		}
	};
}
