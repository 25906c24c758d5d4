/*
 * Background-fill editor panel with two cards. One shows a label and a color well and is used when
 * the fill is always present; the other shows a checkbox and a color well and is used when the
 * fill is optional. User changes in either well or the checkbox go straight to setBackgroundFill
 * or setBackgroundFillActive, and updatePanel copies the editor's current state back into the
 * controls. Subclasses pick the card through isBackgroundFillOptional. A fill set while a text box
 * is being edited starts a timed task that keeps returning keyboard focus to the canvas for a
 * short while.
 */
package com.t4l.editor.gui;

import com.t4l.action.ActionManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.BackgroundFillableEditor;
import com.t4l.i18n.Localizable;
import com.t4l.swing.ColorWell;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class BasicBackgroundFillableEditor extends BackgroundFillableEditor
{
	static class SimplePanel extends JPanel implements Localizable
	{
		/**
		 * Counts nested programmatic updates. While it is above zero the listener ignores events,
		 * so refreshing the controls from the editor does not write the same values back.
		 */
		int adjusting;
		JPanel row1;
		JPanel row2;
		JLabel label;
		JCheckBox checkBox;
		ColorWell well1;
		ColorWell well2;
		ActionListener actionListener;
		CardLayout cardLayout;
		final BasicBackgroundFillableEditor editor;

		public SimplePanel(BasicBackgroundFillableEditor editor)
		{
			this.editor = editor;
			adjusting = 0;
			row1 = new JPanel(new GridBagLayout());
			row2 = new JPanel(new GridBagLayout());
			label = new JLabel();
			checkBox = new JCheckBox();
			well1 = new ColorWell(Color.black);
			well2 = new ColorWell(Color.black);
			actionListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (adjusting > 0)
					{
						return;
					}
					else
					{
						Object src = e.getSource();

						if (src == checkBox)
						{
							editor.setBackgroundFillActive(checkBox.isSelected());
						}
						else if (src == well1)
						{
							editor.setBackgroundFill(well1.getColor());
						}
						else if (src == well2)
						{
							editor.setBackgroundFill(well2.getColor());
						}
					}
				}
			};
			cardLayout = new CardLayout();
			setLayout(cardLayout);
			// These card names must match the strings passed to cardLayout.show in updatePanel.
			add(row1, "normal");
			add(row2, "optional");
			
			well1.addActionListener(actionListener);
			well2.addActionListener(actionListener);
			checkBox.addActionListener(actionListener);

			well1.addMouseListener(editor.eventKeyMouseListener);
			well1.addKeyListener(editor.eventKeyKeyListener);

			well2.addMouseListener(editor.eventKeyMouseListener);
			well2.addKeyListener(editor.eventKeyKeyListener);

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 1.0;
			c.anchor = GridBagConstraints.WEST;
			c.insets = editor.getLabelInsets();
			
			row1.add(label, c);
			
			row2.add(checkBox, c);
			
			c.gridx++;
			c.insets = normalInsets;
			
			row1.add(well1, c);
			
			row2.add(well2, c);
			
			c.gridx++;
			c.weightx = 1.0;
			
			// The empty panel in the last column takes all spare width (weightx 1.0), which keeps
			// the label and well packed on the left.
			row1.add(new JPanel(), c);
			
			row2.add(new JPanel(), c);
			
			updateLocale(null);

			checkBox.setFont(preferedFont);
			label.setFont(preferedFont);
		}

		public void updateLocale(Locale l)
		{
			if (l != null)
			{
				// The strings are shared with BasicColorFillableEditor, so a locale switch here
				// also changes them for that class. A null locale keeps the current one.
				BasicColorFillableEditor.strings.setLocale(l);
			}
			
			label.setText(BasicColorFillableEditor.strings.get("backgroundLabel"));
			checkBox.setText(BasicColorFillableEditor.strings.get("backgroundLabel"));
			
			well1.setToolTipText(BasicColorFillableEditor.strings.get("backgroundToolTip"));
			well2.setToolTipText(BasicColorFillableEditor.strings.get("backgroundToolTip"));
			
			checkBox.setToolTipText(BasicColorFillableEditor.strings.get("backgroundCheckboxTip"));
		}

		public void updatePanel()
		{
			adjusting++;
			
			try
			{
				if (editor.isBackgroundFillOptional())
				{
					cardLayout.show(this, "optional");
				}
				else
				{
					cardLayout.show(this, "normal");
				}
				
				// Both wells get the same color so that switching cards never shows a stale value.
				well1.setColor(editor.getBackgroundFill());
				well2.setColor(editor.getBackgroundFill());
				checkBox.setSelected(editor.isBackgroundFillActive());
			}
			finally
			{
				// The decrement is in finally so that an exception from the editor cannot leave
				// the panel ignoring user input.
				adjusting--;
			}
		}
	}

	SimplePanel simplePanel = new SimplePanel(this);

	public abstract boolean isBackgroundFillOptional();

	protected String getLabelText()
	{
		return BasicColorFillableEditor.strings.get("backgroundLabel");
	}

	long lastFillSet = 0;
	Runnable stealFocusRunnable = new Runnable()
	{
		public void run()
		{
			// Each run returns focus to the canvas content panel. The task cancels itself once
			// more than 750 ms have passed since the last fill change; for a fill set at t=0, the
			// first run after t=750 stops it.
			frame.getVisualCanvasPanel().getContentPanel().requestFocus();
			if (System.currentTimeMillis() - lastFillSet > 750)
			{
				ActionManager.stopRunnable(stealFocusRunnable);
			}
		}
	};

	public void setBackgroundFill(Color newPaint)
	{
		super.setBackgroundFill(newPaint);

		if (isEditingTextBox())
		{
			// This only happens while a text box is in editing mode. lastFillSet is refreshed
			// before scheduling, so repeated changes extend the 750 ms window.
			lastFillSet = System.currentTimeMillis();
			ActionManager.scheduleTimedRunnable(stealFocusRunnable, 50);
		}
	}

	protected Insets getLabelInsets()
	{
		return normalInsets;
	}

	ApplicationFrame frame;

	public BasicBackgroundFillableEditor(ApplicationFrame f)
	{
		super(f.getSelectionModelDelegate(), f.getDocumentManager());
		frame = f;
	}

	public JPanel getPanel()
	{
		return simplePanel;
	}

	public void updatePanel()
	{
		// The field initializer runs after the superclass constructor, so a call made before it
		// has run sees null and is skipped.
		if (simplePanel != null)
		{
			simplePanel.updatePanel();
		}
	}
}
