/*
 * Fill editor panel that shows color wells and a choose-file button in one of two cards. The label
 * card is used when a fill is required; otherwise a checkbox card lets the user turn the fill on
 * and off. Edits in the wells, checkbox or buttons call setFill, setFillActive or
 * chooseTexturePaintFile on the editor, and updatePanel reads the editor's paint and flags back
 * into the controls. The static strings bundle is also read by the background-fill editor. As
 * there, a fill change made while a text box is being edited starts a short-lived task that
 * returns focus to the canvas.
 */
package com.t4l.editor.gui;

import com.t4l.action.ActionManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FillableEditor;
import com.t4l.i18n.Localizable;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.ColorWell;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class BasicColorFillableEditor extends FillableEditor
{
	/**
	 * This bundle is static and shared, so setting its locale affects every user of it.
	 */
	public static final Strings strings = Strings.getStrings("com.t4l.editor.gui.resources.fillMessages");

	static class SimplePanel extends JPanel implements Localizable
	{
		JPanel labelPanel;
		JPanel checkboxPanel;

		ColorWell colorWell1;
		ColorWell colorWell2;

		JLabel fillLabel;
		JCheckBox fillCheckbox;

		JPanel row1;
		JPanel row2;

		JButton chooseFile1;
		JButton chooseFile2;

		/**
		 * Nonzero while updatePanel sets the controls, so the listener drops the events those
		 * calls fire.
		 */
		int adjusting;

		ActionListener actionListener;

		JPanel fluff1;
		JPanel fluff2;

		CardLayout cardLayout;

		final BasicColorFillableEditor editor;

		public SimplePanel(BasicColorFillableEditor editor)
		{
			this.editor = editor;

			labelPanel = new JPanel(new GridBagLayout());
			checkboxPanel = new JPanel(new GridBagLayout());

			colorWell1 = new ColorWell(Color.white);
			colorWell2 = new ColorWell(Color.white);

			fillLabel = new JLabel();
			fillCheckbox = new JCheckBox();

			row1 = new JPanel(new GridBagLayout());
			row2 = new JPanel(new GridBagLayout());

			chooseFile1 = new JButton();
			chooseFile2 = new JButton();

			adjusting = 0;

			actionListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (adjusting > 0)
						return;

					Object src = e.getSource();
					if (src == colorWell1)
					{
						editor.setFill(colorWell1.getColor());
					}
					else if (src == colorWell2)
					{
						editor.setFill(colorWell2.getColor());
					}
					else if (src == fillCheckbox)
					{
						editor.setFillActive(fillCheckbox.isSelected());
						// The second well is usable only while the fill checkbox is ticked.
						colorWell2.setEnabled(fillCheckbox.isSelected());
					}
					else if (src == chooseFile1 || src == chooseFile2)
					{
						// Both buttons open the same texture-file chooser with the same argument.
						editor.chooseTexturePaintFile(true);
					}
				}
			};

			fluff1 = new JPanel();
			fluff2 = new JPanel();

			cardLayout = new CardLayout();
			setLayout(cardLayout);

			GridBagConstraints c = new GridBagConstraints();

			chooseFile1.setFont(preferedFont);
			chooseFile2.setFont(preferedFont);
			if(usingMac)
			{
				chooseFile1.setUI( new PadButtonUI() );
				chooseFile2.setUI( new PadButtonUI() );
			}

			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0.0;
			c.insets = normalInsets;

			labelPanel.add(fillLabel, c);
			checkboxPanel.add(fillCheckbox, c);
			c.gridx++;
			
			labelPanel.add(colorWell1, c);
			checkboxPanel.add(colorWell2, c);
			c.anchor = GridBagConstraints.EAST;
			c.gridx++;
			
			c.weightx = 1.0;
			// This filler takes the spare width (weightx 1.0), pushing the file button to the
			// right edge while the label and well stay on the left.
			labelPanel.add(fluff1, c);
			checkboxPanel.add(fluff2, c);
			c.gridx++;
			
			c.weightx = 0.0;
			labelPanel.add(chooseFile1, c);
			checkboxPanel.add(chooseFile2, c);
			add(labelPanel, "Label");
			add(checkboxPanel, "Checkbox");
			
			colorWell1.addMouseListener(editor.eventKeyMouseListener);
			colorWell2.addMouseListener(editor.eventKeyMouseListener);
			colorWell1.addActionListener(actionListener);
			colorWell2.addActionListener(actionListener);
			
			fillCheckbox.addActionListener(actionListener);

			fillLabel.setFont(preferedFont);
			fillCheckbox.setFont(preferedFont);

			chooseFile1.addActionListener(actionListener);
			chooseFile2.addActionListener(actionListener);

			// This runs before the editor's simplePanel field is assigned, so updatePanel here
			// reaches the editor only through its methods, not through that field.
			updatePanel();
			updateLocale(null);

			chooseFile1.setFocusable(true);
			chooseFile2.setFocusable(true);
		}

		public void updateLocale(Locale l)
		{
			if (l == null)
			{
				// A null locale falls back to the JVM default rather than keeping the current one,
				// unlike the background editor's panel.
				l = Locale.getDefault();
			}
			strings.setLocale(l);
			colorWell1.setToolTipText(strings.get("fillToolTip"));
			colorWell2.setToolTipText(strings.get("fillToolTip"));

			fillCheckbox.setText(editor.getFillLabelText());
			fillLabel.setText(editor.getFillLabelText());
			fillCheckbox.setToolTipText(strings.get("fillCheckboxTip"));

			chooseFile1.setText(strings.get("chooseFile"));
			chooseFile2.setText(strings.get("chooseFile"));
			chooseFile1.setToolTipText(strings.get("chooseFileTip"));
			chooseFile2.setToolTipText(strings.get("chooseFileTip"));
		}

		public void updatePanel()
		{
			adjusting++;
			Color c = Color.black;
			Paint p = editor.getPaint();
			
			// Paints that are not colors, such as a texture, show as black in the wells.
			if (p instanceof Color)
			{
				c = (Color)p;
			}
			
			colorWell1.setColor(c);
			colorWell2.setColor(c);

			// A required fill uses the label card. Otherwise the checkbox card is shown, and both
			// the checkbox and the second well follow isFillActive.
			if (editor.isFillRequired())
			{
				cardLayout.show(this, "Label");
			}
			else
			{
				cardLayout.show(this, "Checkbox");

				fillCheckbox.setSelected(editor.isFillActive());
				colorWell2.setEnabled(fillCheckbox.isSelected());
			}

			chooseFile1.setVisible(editor.showFileFills());
			chooseFile2.setVisible(editor.showFileFills());
			
			adjusting--;
		}
	}

	SimplePanel simplePanel = new SimplePanel(this);
	ApplicationFrame frame;

	public BasicColorFillableEditor(ApplicationFrame f)
	{
		super(f.getSelectionModel(), f.getDocumentManager());
		frame = f;
	}

	protected ColorWell[] getColorWells()
	{
		// This is null until the field initializer has run.
		if (simplePanel == null)
		{
			return null;
		}
		else
		{
			return new ColorWell[]
			{ simplePanel.colorWell1, simplePanel.colorWell2 };
		}
	}

	public JPanel getPanel()
	{
		return simplePanel;
	}

	public void updatePanel()
	{
		// Polls every 20 ms until the panel field is set, then refreshes the panel.
		while (simplePanel == null)
		{
			try
			{
				Thread.sleep(20);
			}
			catch (Exception e)
			{
				Thread.yield();
			}
		}
		simplePanel.updatePanel();
	}

	public String getFillLabelText()
	{
		return strings.get("fillLabel");
	}

	long lastFillSet = 0;
	Runnable stealFocusRunnable = new Runnable()
	{
		public void run()
		{
			// Each run returns focus to the canvas content panel. The task cancels itself once
			// more than 750 ms have passed since lastFillSet.
			frame.getVisualCanvasPanel().getContentPanel().requestFocus();
			if (System.currentTimeMillis() - lastFillSet > 750)
			{
				ActionManager.stopRunnable(stealFocusRunnable);
			}
		}
	};

	public void setFill(Paint p, Object eventKey)
	{
		super.setFill(p, eventKey);

		if (isEditingTextBox())
		{
			// lastFillSet is refreshed before scheduling, so a burst of fill changes keeps focus
			// returning until 750 ms after the last one.
			lastFillSet = System.currentTimeMillis();
			ActionManager.scheduleTimedRunnable(stealFocusRunnable, 50);
		}
	}
}
