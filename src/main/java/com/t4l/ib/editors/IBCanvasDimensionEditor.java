/*
 * Lets the user change the canvas's size and resolution through a dialog, shown either as a resize
 * of the image or as a resize of the canvas only around a chosen anchor. The outer editor owns the
 * width, height and resolution fields and the two check boxes; the nested DetailedPanel lays them
 * out, wires their listeners and moves values between them and the canvas. load copies the canvas
 * size into the fields in the editor's units, the units listener converts the field values
 * whenever the unit choice changes, and save turns the fields back into a MeasuredDimension2D and
 * passes it to setDimensions. A shared adjustingControls counter stops listeners from reacting to
 * changes the code itself makes.
 */
package com.t4l.ib.editors;

import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CanvasDimensionsEditor;
import com.t4l.ib.ImageBlender;
import com.t4l.image.ImageUtilities;
import com.t4l.math.UnitConversion;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.FloatTextField;
import com.t4l.swing.SaveablePanel;
import com.t4l.visual.VisualCanvas;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.NumberFormat;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Links the canvas dimension editor to a Swing panel; showDialog and updatePanel both refresh the
 * panel from the canvas through DetailedPanel.load before anything is shown.
 */
public class IBCanvasDimensionEditor extends CanvasDimensionsEditor
{
	/**
	 * Largest size in pixels the units listener uses for the field limits, unless the canvas is
	 * already larger, in which case the canvas size is the limit.
	 */
	public static int MAX_SIZE = 2500;

	public static int MIN_SIZE = 1;
	
	FloatPanel widthField = new FloatPanel(8, 0, 3000);

	FloatPanel heightField = new FloatPanel(8, 0, 3000);

	/**
	 * Preset resolutions offered in the editable combo box while pixels/inch is selected;
	 * unitsMetric below replaces them when pixels/cm is selected.
	 */
	static String[] unitsInches = { "600", "300", "150", "72" };

	static String[] unitsMetric = { "200", "120", "60", "28" };

	JComboBox resolution = new JComboBox(unitsInches);
	
	JCheckBox proportional = new JCheckBox("Constrain Proportions"); //$NON-NLS-1$

	/**
	 * When checked, save passes false as the second argument of setDimensions, and the anchor grid
	 * becomes visible.
	 */
	JCheckBox scale = new JCheckBox("Resize Canvas Only"); //$NON-NLS-1$

	/**
	 * Created during field initialization, after the fields above it, which its constructor reads,
	 * already exist, and before the constructor body assigns appFrame.
	 */
	DetailedPanel detailedPanel = new DetailedPanel(this);

	ApplicationFrame appFrame;

	public IBCanvasDimensionEditor(ApplicationFrame appFrame)
	{
		super(appFrame);
		this.appFrame = appFrame;
	}

	/**
	 * Unit code that the width and height fields currently hold (1 inches, 2 centimeters, 0
	 * pixels, 6 percent); save and the units listener convert from it.
	 */
	int lastUnits = 0;
	
	/**
	 * Builds the dialog's layout and keeps the fields consistent: units changes rescale values and
	 * limits, proportional edits keep the aspect ratio, and save sends the final values to the
	 * editor.
	 */
	static class DetailedPanel extends SaveablePanel
	{
		final IBCanvasDimensionEditor editor;

		JLabel unitsLabel;

		JLabel widthLabel;

		JLabel heightLabel;
		
		JLabel resolutionLabel;

		JLabel anchorLabel;
		
		JButton crop = new JButton("Crop To Selection"); //$NON-NLS-1$
		
		JComboBox units = new JComboBox();

		JComboBox resolutionUnits = new JComboBox();
		
		JPanel cardPanel;
		
		JToggleButton ANCHOR_BUTTON1;

		JToggleButton ANCHOR_BUTTON2;

		JToggleButton ANCHOR_BUTTON3;

		JToggleButton ANCHOR_BUTTON4;

		JToggleButton ANCHOR_BUTTON5;

		JToggleButton ANCHOR_BUTTON6;

		JToggleButton ANCHOR_BUTTON7;

		JToggleButton ANCHOR_BUTTON8;

		JToggleButton ANCHOR_BUTTON9;

		private String ANCHOR_BUTTON1_TIP;

		private String ANCHOR_BUTTON2_TIP;

		private String ANCHOR_BUTTON3_TIP;

		private String ANCHOR_BUTTON4_TIP;

		private String ANCHOR_BUTTON5_TIP;

		private String ANCHOR_BUTTON6_TIP;

		private String ANCHOR_BUTTON7_TIP;

		private String ANCHOR_BUTTON8_TIP;

		private String ANCHOR_BUTTON9_TIP;

		
		/**
		 * Replaces the combo's entire item list with the given strings, in order.
		 */
		final void addComboBoxItems(JComboBox b, String[] s)
		{
			b.removeAllItems();
			for(int i=0; i<s.length; i++)
				b.addItem(s[i]);
		}
		
		/**
		 * The listener fields used here are initialized before this body runs, so they are
		 * non-null when registered.
		 */
		public DetailedPanel(IBCanvasDimensionEditor editor)
		{
			this.editor = editor;

			unitsLabel = new JLabel("Units:"); //$NON-NLS-1$
			widthLabel = new JLabel("Width:"); //$NON-NLS-1$
			heightLabel = new JLabel("Height:"); //$NON-NLS-1$
			resolutionLabel = new JLabel("Resolution:"); //$NON-NLS-1$
			anchorLabel = new JLabel("Anchor:"); //$NON-NLS-1$

			ANCHOR_BUTTON1_TIP = "Anchor Top-Left"; //$NON-NLS-1$

			ANCHOR_BUTTON2_TIP = "Anchor Top"; //$NON-NLS-1$

			ANCHOR_BUTTON3_TIP = "Anchor Top-Right"; //$NON-NLS-1$

			ANCHOR_BUTTON4_TIP = "Anchor Center-Left"; //$NON-NLS-1$

			ANCHOR_BUTTON5_TIP = "Anchor Center"; //$NON-NLS-1$

			ANCHOR_BUTTON6_TIP = "Anchor Center-Right"; //$NON-NLS-1$

			ANCHOR_BUTTON7_TIP = "Anchor Bottom-Left"; //$NON-NLS-1$

			ANCHOR_BUTTON8_TIP = "Anchor Bottom"; //$NON-NLS-1$

			ANCHOR_BUTTON9_TIP = "Anchor Bottom-Right"; //$NON-NLS-1$

			final VisualCanvas vc = editor.getCanvas();
			// Width-to-height ratio used by constrainListener; load recomputes it from the field
			// values.
			proportion = (float) vc.getWidth() / (float) vc.getHeight();
			
			editor.widthField.addChangeListener(constrainListener);
			editor.heightField.addChangeListener(constrainListener);
			
			setLayout(new GridBagLayout());
			units.addItem("in"); //$NON-NLS-1$
			units.addItem("cm"); //$NON-NLS-1$
			units.addItem("pixels"); //$NON-NLS-1$
			units.addItem("percent"); //$NON-NLS-1$
			
			editor.proportional.setSelected(true);
			editor.proportional.addItemListener(proportionalListener);

			
			resolutionUnits.addItem("pixels/inch"); //$NON-NLS-1$
			resolutionUnits.addItem("pixels/cm"); //$NON-NLS-1$
			// Converts the resolution text when the user switches between pixels/inch and
			// pixels/cm, keeping the same physical resolution.
			resolutionUnits.addItemListener(new ItemListener()
			{
				// Previously selected index, so the conversion runs once per change of unit even
				// if the listener is called more than once.
				int lastI = 0;
				
				public void itemStateChanged(ItemEvent e)
				{
					if(adjustingControls>0)
						return;
					adjustingControls++;
					int i = resolutionUnits.getSelectedIndex();
					if(i==0 && lastI!=0)
					{
						// getResolution reads the text as per-inch because index 0 is already
						// selected, so this line treats it as per-cm; for example 120 becomes
						// 304.8, shown as 305.
						float f = getResolution();
						f = (float)(1/UnitConversion.centimetersToInches(1/f));
						addComboBoxItems(editor.resolution, unitsInches);
						int rounded = (int)(f+.5);
						editor.resolution.setSelectedItem(rounded+""); //$NON-NLS-1$
					}
					else if(i==1 && lastI!=1)
					{
						float f = getResolution();
						// getResolution has already treated the per-inch text as per-cm (300
						// becomes 762); this line undoes that and the next converts to per-cm,
						// giving 300 / 2.54, about 118.
						f = (float)(1/UnitConversion.inchesToCentimeters(1/f));
						f = (float)(1/UnitConversion.inchesToCentimeters(1/f));
						addComboBoxItems(editor.resolution, unitsMetric);
						int rounded = (int)(f+.5);
						editor.resolution.setSelectedItem(rounded+""); //$NON-NLS-1$
					}
					
					lastI = i;
					adjustingControls--;
				}
			});
			
			// Shows or hides the anchor grid when the canvas-only box is toggled.
			editor.scale.addChangeListener(changeListener);
			
			// A CardLayout is as large as its largest card, so swapping to the blank card hides
			// the anchor grid without the dialog layout moving.
			cardPanel = new JPanel(new CardLayout(0,0));
			cardPanel.add("blank", new JPanel()); //$NON-NLS-1$
			cardPanel.add("controls", anchorControls()); //$NON-NLS-1$
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 1;

			c.insets = normalInsets;
			
			c.anchor = GridBagConstraints.EAST;
			
			add(unitsLabel, c);
			c.gridy++;

			add(widthLabel, c);
			c.gridy++;

			add(heightLabel, c);
			c.gridy++;
			
			add(resolutionLabel, c);
			c.gridy++;

			c.gridx++;
			c.gridy = 0;
			
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = 2;
			add(units, c);
			c.gridy++;

			add(editor.widthField, c);
			c.gridy++;

			add(editor.heightField, c);
			c.gridy++;
			
			c.gridwidth = 1;
			add(editor.resolution, c);
			editor.resolution.setEditable(true);
			// Fixes the editable resolution box at 100 pixels wide regardless of the text in it.
			Dimension d = editor.resolution.getPreferredSize();
			d.width = 100;
			editor.resolution.setPreferredSize(d);
			c.gridx++;

			add(resolutionUnits, c);
			c.gridy++;

			c.gridx = 0;
			c.gridwidth = 3;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.EAST;

			add(editor.proportional, c);
			c.gridy++;

			add(editor.scale, c);
			c.gridy++;

			
			
			c.weightx = 2;
			add(new JSeparator(JSeparator.HORIZONTAL), c);
			c.weightx = 0;
			c.gridy++;
			
			
			
			c.gridwidth = 1;
			
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.NORTHEAST;
			
			add(anchorLabel, c);
			
			c.gridx++;
			
			
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = 2;
			
			
			add(cardPanel, c);
			
			
			
			// make annoying digits go away!
			JComponent jc;
			// Turns on step constraining and limits the text to three fraction digits when the
			// field's component is a FloatTextField.
			jc = editor.widthField.getComponent();
			if(jc instanceof FloatTextField)
			{
				((FloatTextField)jc).setConstrainingSteps(true);
				((FloatTextField)jc).setMaximumFractionDigits(3);
			}

			jc = editor.heightField.getComponent();
			if(jc instanceof FloatTextField)
			{
				((FloatTextField)jc).setConstrainingSteps(true);
				((FloatTextField)jc).setMaximumFractionDigits(3);
			}
			
			// Registered before load, so later changes to the units selection convert the field
			// values.
			units.addActionListener(unitsListener);
			
			load();
			// Applies the limits, decimal display and resolution enablement for the unit that load
			// selected; the listener never reads its event, so null is accepted.
			unitsListener.actionPerformed(null);
		}

		public boolean isDirty()
		{
			// Always reports no unsaved changes.
			return false;
		}

		/**
		 * Reads the anchor, resolution and size from the controls and applies them to the canvas,
		 * then records the units and resolution on the editor.
		 */
		public boolean save() throws Exception
		{
			// Anchors are numbered 1 to 9 row by row, top-left to bottom-right; the ButtonGroup
			// keeps at most one selected, and center (5) is the default.
			int selectedAnchor = 5;
			if (ANCHOR_BUTTON1.isSelected())
			{
				selectedAnchor = 1;
			}

			if (ANCHOR_BUTTON2.isSelected())
			{
				selectedAnchor = 2;
			}

			if (ANCHOR_BUTTON3.isSelected())
			{
				selectedAnchor = 3;
			}

			if (ANCHOR_BUTTON4.isSelected())
			{
				selectedAnchor = 4;
			}

			if (ANCHOR_BUTTON5.isSelected())
			{
				selectedAnchor = 5;
			}

			if (ANCHOR_BUTTON6.isSelected())
			{
				selectedAnchor = 6;
			}

			if (ANCHOR_BUTTON7.isSelected())
			{
				selectedAnchor = 7;
			}

			if (ANCHOR_BUTTON8.isSelected())
			{
				selectedAnchor = 8;
			}

			if (ANCHOR_BUTTON9.isSelected())
			{
				selectedAnchor = 9;
			}

			VisualCanvas vc = editor.getCanvas();
			
			// Always in pixels per inch, whichever resolution unit is shown.
			float resolution = getResolution();
			
			MeasuredDimension2D d;
			// units 6 is percent of the current canvas size
			if(editor.lastUnits==6)
			{
				// Percent values become pixels of the current canvas, for example 50 percent of an
				// 800-pixel width gives 400, then are expressed in the canvas's own units.
				d = new MeasuredDimension2D(editor.widthField.getFloat()/100*vc.getWidth(), 
								editor.heightField.getFloat()/100*vc.getHeight(), 0);
				
				d.setUnits(vc.getUnits(), resolution);
			}
			else
			{
				d = new MeasuredDimension2D(editor.widthField.getFloat(), 
											editor.heightField.getFloat(), editor.lastUnits);
			}

			// The second argument is true unless the canvas-only box is checked.
			editor.setDimensions(d, !editor.scale.isSelected(),
					selectedAnchor, resolution, null);
			editor.setUnits(d.getUnits(), resolution);
			
			return true;
		}

		/**
		 * Re-entrancy counter; while above zero the listeners that check it ignore events, so
		 * programmatic updates do not trigger constraint or unit conversions.
		 */
		int adjustingControls = 0;
		
		/**
		 * Copies the canvas size and resolution into the controls, using the editor's current
		 * units, under the adjustingControls guard.
		 */
		public void load()
		{
			adjustingControls++;
			
			setAnchorControlsVisible(editor.scale.isSelected());
			
			int u = editor.getUnits();

			VisualCanvas vc = editor.getCanvas();
			// Without a canvas the controls keep their previous values; the counter is decremented
			// first so it stays balanced.
			if(vc==null)
			{
				adjustingControls--;
				return;
			}

			editor.lastUnits = u;
			// Maps the editor's unit code to a combo index: 1 to inches with a step of one eighth,
			// 2 to centimeters, 0 to pixels and 3 to the last entry, the others stepping by one.
			if (u == 1)
			{
				units.setSelectedIndex(0);
				editor.widthField.setStepSize(0.125f);
				editor.heightField.setStepSize(0.125f);
			}
			else if (u == 2)
			{
				units.setSelectedIndex(1);
				editor.widthField.setStepSize(1f);
				editor.heightField.setStepSize(1f);
			}
			else if (u == 0)
			{
				units.setSelectedIndex(2);
				editor.widthField.setStepSize(1f);
				editor.heightField.setStepSize(1f);
			}
			else if (u == 3)
			{
				units.setSelectedIndex(3);
				editor.widthField.setStepSize(1f);
				editor.heightField.setStepSize(1f);
			}

			// The canvas dimension is converted into the editor's units at the canvas's own
			// resolution before filling the fields.
			MeasuredDimension2D d = vc.getDimension2D();
			d.setUnits(editor.getUnits(), vc.getResolution());
			
			int roundingPrecision = 3;
			if(editor.getUnits()==3 ||
				editor.getUnits()==0)
			{
				roundingPrecision = 0;
			}
			editor.widthField.setFloat((float) d.getWidth());
			editor.heightField.setFloat((float) d.getHeight());
	
			// Refreshed from the displayed values so proportional editing uses the ratio of the
			// current numbers.
			proportion = editor.widthField.getFloat()/ editor.heightField.getFloat();
			
			// The canvas stores pixels per inch; when pixels/cm is shown it is divided by 2.54 and
			// rounded, so 300 shows as 118.
			if(resolutionUnits.getSelectedIndex()==0)
			{
				float f = vc.getResolution();
				int rounded = (int)(f+.5);
				if(Math.abs(rounded - f) < .001)
					f = rounded;
				editor.resolution.setSelectedItem(rounded+""); //$NON-NLS-1$
			}
			else
			{
				float f =vc.getResolution();
				f =(float)(1/UnitConversion.inchesToCentimeters(1/f));
				int rounded = (int)(f+.5);
				if(Math.abs(rounded - f) < .001)
					f = rounded;
				editor.resolution.setSelectedItem(rounded+""); //$NON-NLS-1$
			}
			adjustingControls--;
		}
		
		/**
		 * Returns the resolution typed or chosen, always converted to pixels per inch.
		 */
		public float getResolution()
		{
			String s = (String)editor.resolution.getSelectedItem();
			try
			{
				float f = Float.parseFloat(s);
				
				int i = resolutionUnits.getSelectedIndex();
				if(i==1)
				{
					// Per-cm to per-inch: 1 / f is centimeters per pixel, converted to inches and
					// inverted, so 120 becomes 304.8.
					f =(float)(1/UnitConversion.centimetersToInches(1/f));
				}
				return f;
			}
			catch(Exception e)
			{
				// Any parse failure, including an empty selection, resets the box to the canvas's
				// resolution in the displayed units, guarded so listeners ignore it.
				VisualCanvas vc = editor.getCanvas();

				float f = vc.getResolution();
				int i = resolutionUnits.getSelectedIndex();
				if(i==1)
				{
					f =(float)(1/UnitConversion.inchesToCentimeters(1/f));
				}
				adjustingControls++;
				editor.resolution.setSelectedItem((int)(f+.5)+""); //$NON-NLS-1$
				adjustingControls--;
				// Returns the canvas value in pixels per inch, not the rounded text just shown.
				return vc.getResolution();
			}
				

		}
		
		/**
		 * Hides or shows the anchor label and swaps between the anchor grid and the blank card.
		 */
		public void setAnchorControlsVisible(boolean b)
		{
			anchorLabel.setVisible(b);
			
			if(b)
				((CardLayout)cardPanel.getLayout()).show(cardPanel, "controls"); //$NON-NLS-1$
			else
				((CardLayout)cardPanel.getLayout()).show(cardPanel, "blank"); //$NON-NLS-1$
		}
		
		/**
		 * Translates the selected anchor button into the matching SwingConstants direction,
		 * checked in row order; -1 when no button is selected.
		 */
		public int getAnchorConstant()
		{
			if (ANCHOR_BUTTON1.isSelected())
			{
				return SwingConstants.NORTH_WEST;
			}

			if (ANCHOR_BUTTON2.isSelected())
			{
				return SwingConstants.NORTH;
			}

			if (ANCHOR_BUTTON3.isSelected())
			{
				return SwingConstants.NORTH_EAST;
			}

			if (ANCHOR_BUTTON4.isSelected())
			{
				return SwingConstants.WEST;
			}

			if (ANCHOR_BUTTON5.isSelected())
			{
				return SwingConstants.CENTER;
			}

			if (ANCHOR_BUTTON6.isSelected())
			{
				return SwingConstants.EAST;
			}

			if (ANCHOR_BUTTON7.isSelected())
			{
				return SwingConstants.SOUTH_WEST;
			}

			if (ANCHOR_BUTTON8.isSelected())
			{
				return SwingConstants.SOUTH;
			}

			if (ANCHOR_BUTTON9.isSelected())
			{
				return SwingConstants.SOUTH_EAST;
			}

			return -1;
		}

		/**
		 * Creates the nine anchor toggle buttons with icons loaded beside ImageBlender, groups
		 * them and lays them out in a 3 by 3 grid in row order.
		 */
		private JComponent anchorControls()
		{
			ANCHOR_BUTTON1 = new JToggleButton(ImageUtilities.getIcon(
					ImageBlender.class.getResource("resources/canvas/anchor1.png"))); //$NON-NLS-1$

			ANCHOR_BUTTON2 = new JToggleButton(ImageUtilities.getIcon(
					ImageBlender.class.getResource("resources/canvas/anchor2.png"))); //$NON-NLS-1$

			ANCHOR_BUTTON3 = new JToggleButton(ImageUtilities.getIcon(
					ImageBlender.class.getResource("resources/canvas/anchor3.png"))); //$NON-NLS-1$

			ANCHOR_BUTTON4 = new JToggleButton(ImageUtilities.getIcon(
					ImageBlender.class.getResource("resources/canvas/anchor4.png"))); //$NON-NLS-1$

			ANCHOR_BUTTON5 = new JToggleButton(ImageUtilities.getIcon(
					ImageBlender.class.getResource("resources/canvas/anchor5.png"))); //$NON-NLS-1$

			ANCHOR_BUTTON6 = new JToggleButton(ImageUtilities.getIcon(
					ImageBlender.class.getResource("resources/canvas/anchor6.png"))); //$NON-NLS-1$

			ANCHOR_BUTTON7 = new JToggleButton(ImageUtilities.getIcon(
					ImageBlender.class.getResource("resources/canvas/anchor7.png"))); //$NON-NLS-1$

			ANCHOR_BUTTON8 = new JToggleButton(ImageUtilities.getIcon(
					ImageBlender.class.getResource("resources/canvas/anchor8.png"))); //$NON-NLS-1$

			ANCHOR_BUTTON9 = new JToggleButton(ImageUtilities.getIcon(
					ImageBlender.class.getResource("resources/canvas/anchor9.png"))); //$NON-NLS-1$

			ANCHOR_BUTTON1.setToolTipText(ANCHOR_BUTTON1_TIP);
			ANCHOR_BUTTON2.setToolTipText(ANCHOR_BUTTON2_TIP);
			ANCHOR_BUTTON3.setToolTipText(ANCHOR_BUTTON3_TIP);
			ANCHOR_BUTTON4.setToolTipText(ANCHOR_BUTTON4_TIP);
			ANCHOR_BUTTON5.setToolTipText(ANCHOR_BUTTON5_TIP);
			ANCHOR_BUTTON6.setToolTipText(ANCHOR_BUTTON6_TIP);
			ANCHOR_BUTTON7.setToolTipText(ANCHOR_BUTTON7_TIP);
			ANCHOR_BUTTON8.setToolTipText(ANCHOR_BUTTON8_TIP);
			ANCHOR_BUTTON9.setToolTipText(ANCHOR_BUTTON9_TIP);

			ANCHOR_BUTTON1.setOpaque(false);
			ANCHOR_BUTTON2.setOpaque(false);
			ANCHOR_BUTTON3.setOpaque(false);
			ANCHOR_BUTTON4.setOpaque(false);
			ANCHOR_BUTTON5.setOpaque(false);
			ANCHOR_BUTTON6.setOpaque(false);
			ANCHOR_BUTTON7.setOpaque(false);
			ANCHOR_BUTTON8.setOpaque(false);
			ANCHOR_BUTTON9.setOpaque(false);

			// Center is selected before grouping, so save returns 5 until the user picks another
			// anchor.
			ANCHOR_BUTTON5.setSelected(true);

			ButtonGroup g = new ButtonGroup();
			g.add(ANCHOR_BUTTON1);
			g.add(ANCHOR_BUTTON2);
			g.add(ANCHOR_BUTTON3);
			g.add(ANCHOR_BUTTON4);
			g.add(ANCHOR_BUTTON5);
			g.add(ANCHOR_BUTTON6);
			g.add(ANCHOR_BUTTON7);
			g.add(ANCHOR_BUTTON8);
			g.add(ANCHOR_BUTTON9);

			// A non-floatable toolbar with a GridBagLayout holds the grid so the buttons line up
			// in rows and columns.
			JToolBar b = new JToolBar();
			b.setFloatable(false);
			b.setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.insets = normalInsets;
			gbc.gridwidth = 1;
			gbc.gridy = 0;
			gbc.gridx = 0;
			b.add(ANCHOR_BUTTON1, gbc);
			gbc.gridx = 1;
			b.add(ANCHOR_BUTTON2, gbc);
			gbc.gridx = 2;
			b.add(ANCHOR_BUTTON3, gbc);
			gbc.gridy++;
			gbc.gridx = 0;
			b.add(ANCHOR_BUTTON4, gbc);
			gbc.gridx = 1;
			b.add(ANCHOR_BUTTON5, gbc);
			gbc.gridx = 2;
			b.add(ANCHOR_BUTTON6, gbc);
			gbc.gridy++;
			gbc.gridx = 0;
			b.add(ANCHOR_BUTTON7, gbc);
			gbc.gridx = 1;
			b.add(ANCHOR_BUTTON8, gbc);
			gbc.gridx = 2;
			b.add(ANCHOR_BUTTON9, gbc);

			return b;
		}
		
		/**
		 * Reacts only to the canvas-only box, ignoring changes made under the guard.
		 */
		ChangeListener changeListener = new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				if(adjustingControls>0)
					return;
				
				Object src = e.getSource();
				
				if(src==editor.scale)
				{
					editor.detailedPanel.setAnchorControlsVisible(editor.scale.isSelected());
				}
			}
		};
		/**
		 * Converts the width and height fields and their limits into the newly chosen unit,
		 * remembering the choice on the document editor.
		 */
		ActionListener unitsListener = new ActionListener()
		{
			// Reused pixel limits; they are resized and re-expressed in the target unit on each
			// call.
			MeasuredDimension2D max = new MeasuredDimension2D(MAX_SIZE,MAX_SIZE);
			MeasuredDimension2D min = new MeasuredDimension2D(MIN_SIZE,MIN_SIZE);
			NumberFormat pixelFormat = NumberFormat.getIntegerInstance();
			NumberFormat decimalFormat = NumberFormat.getInstance();

			public void actionPerformed(ActionEvent e)
			{
				adjustingControls++;
				
				DocumentEditor docEditor = editor.getDocumentEditor();
				docEditor.set("onscreen units name",units.getSelectedItem().toString()); //$NON-NLS-1$

				int realUnits;
				// Combo index to unit code: in is 1, cm is 2, pixels is 0, percent is 6; any other
				// index throws.
				switch(units.getSelectedIndex())
				{
					case 0:
						realUnits = 1;
						break;
					case 1:
						realUnits = 2;
						break;
					case 2:
						realUnits = 0;
						break;
					case 3:
						realUnits = 6;
						break;
					default:
						throw new RuntimeException("Unrecognized unit type.  Should be INCHES, CENTIMETERS, POINTS, or PIXELS."); //$NON-NLS-1$
				}
				
				VisualCanvas vc = editor.getCanvas();
				if(vc==null)
				{
					adjustingControls--;
					return;
				}
				double dpi = vc.getResolution();
				dpi = getResolution();
				
				if(realUnits == 6)
				{
					// Runs only when switching into percent, so reselecting percent leaves the
					// values unchanged.
					if(editor.lastUnits != 6)
					{
						max.setUnits(6, dpi);
						min.setUnits(6, dpi);
						
						float maxWidth = Math.max(MAX_SIZE, vc.getWidth());
						float maxHeight = Math.max(MAX_SIZE,vc.getHeight());

						MeasuredDimension2D d = new MeasuredDimension2D(editor.widthField.getFloat(),
								editor.heightField.getFloat(), editor.lastUnits);
						
						// Limits are the pixel maximum, or the canvas size if larger, and
						// MIN_SIZE, as percentages: a 1000-pixel width allows 0.1 to 250 percent,
						// a 5000-pixel width allows up to 100.
						editor.widthField.setMaximum(maxWidth / vc.getWidth() * 100);
						editor.widthField.setMinimum((float) MIN_SIZE / vc.getWidth() * 100);
						editor.heightField.setMaximum(maxHeight / vc.getHeight() * 100);
						editor.heightField.setMinimum((float) MIN_SIZE / vc.getHeight() * 100);
						
						// Current values are converted to pixels, then divided by the canvas size;
						// 400 of 800 pixels becomes 50 percent.
						d.setUnits(0,dpi);
						d.setWidth(d.getWidth() / vc.getWidth() * 100.0);
						d.setHeight(d.getHeight() / vc.getHeight() * 100.0);
						
						editor.heightField.setFloat((float)d.getHeight());
						editor.widthField.setFloat((float)d.getWidth());
					}
				}
				else
				{
					// Non-percent targets: limits start in pixels and are converted to the target
					// unit at the current resolution, so 2500 pixels at 300 per inch allows up to
					// about 8.33 inches.
					float maxWidth = Math.max(MAX_SIZE, vc.getWidth());
					float maxHeight = Math.max(MAX_SIZE, vc.getHeight());
					
					max.setUnits(0,dpi);
					min.setUnits(0,dpi);
					max.setSize(maxWidth, maxHeight);
					min.setSize(MIN_SIZE, MIN_SIZE);
					
					max.setUnits(realUnits, dpi);
					min.setUnits(realUnits, dpi);
					MeasuredDimension2D d;
					// Percent values are first turned back into pixels, since percent has no fixed
					// size.
					if(editor.lastUnits==6)
					{
						d = new MeasuredDimension2D(editor.widthField.getFloat()*vc.getWidth()/100, 
								editor.heightField.getFloat()*vc.getHeight()/100, 0);
					}
					else
					{
						d = new MeasuredDimension2D(editor.widthField.getFloat(),
								editor.heightField.getFloat(), editor.lastUnits);
					}
					
					d.setUnits(realUnits,dpi);
	
					editor.widthField.setMaximum((float)max.getWidth());
					editor.widthField.setMinimum((float)min.getWidth());
					editor.heightField.setMaximum((float)max.getHeight());
					editor.heightField.setMinimum((float)min.getHeight());
					
					editor.heightField.setFloat((float)d.getHeight());
					editor.widthField.setFloat((float)d.getWidth());
				}
				
				// Inches and centimeters show two decimals; pixels and percent show whole numbers.
				if(realUnits != 0 && realUnits != 6)
				{
					editor.widthField.setShowDecimals(true, 2);
					editor.heightField.setShowDecimals(true, 2);
				}
				else
				{
					editor.widthField.setShowDecimals(false, 0);
					editor.heightField.setShowDecimals(false, 0);
				}
				
				if(realUnits==0)
					editor.resolution.setEnabled(false);
				else if(realUnits==1)
					editor.resolution.setEnabled(true);
				else if(realUnits==2)
					editor.resolution.setEnabled(true);
				else if(realUnits==6)
					editor.resolution.setEnabled(false);
				
				editor.lastUnits = realUnits;

				// Applied after the chain above, so this decides the final state: the resolution
				// box is enabled for every unit except percent.
				editor.resolution.setEnabled(realUnits != 6);
				
				adjustingControls--;
			}
		};
		
		/**
		 * Keeps the aspect ratio when Constrain Proportions is checked; the counter is raised
		 * around each update so the changed field does not echo back.
		 */
		ChangeListener constrainListener = new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				if(adjustingControls > 0)
					return;
				
				Object src = e.getSource();
				
				if(editor.proportional.isSelected())
				{
					if(src == editor.widthField)
					{
						adjustingControls++;
						// In percent mode both fields get the same percentage; otherwise the ratio
						// applies, so with proportion 800/600 a width of 400 sets height 300.
						if(units.getSelectedIndex()==3)
						{
							editor.heightField.setFloat(editor.widthField.getFloat());
						}
						else
						{
							editor.heightField.setFloat(
									editor.widthField.getFloat() / proportion);
						}
						adjustingControls--;
					}
					else if(src == editor.heightField)
					{
						adjustingControls++;
						if(units.getSelectedIndex()==3)
						{
							editor.widthField.setFloat(editor.heightField.getFloat());
						}
						else
						{
							editor.widthField.setFloat(
									editor.heightField.getFloat() * proportion);
						}
						adjustingControls--;
					}
				}
			}
		};
		float proportion;
		
		/**
		 * Identifies the proportional box as its source but changes no state.
		 */
		ItemListener proportionalListener = new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if(e.getSource()==editor.proportional)
				{
					if(editor.proportional.isSelected())
					{
					}
				}
			}
		};
	};

	public boolean shouldShow()
	{
		return true;
	}

	public boolean acceptsObject(Object obj)
	{
		return false;
	}

	public JPanel getPanel()
	{
		return null;
	}

	/**
	 * Refreshes the fields from the canvas without showing the dialog.
	 */
	public void updatePanel()
	{
		detailedPanel.load();
	}

	public boolean isPreservingSelection()
	{
		return true;
	}

	/**
	 * Always a single-element array holding the current canvas.
	 */
	public VisualCanvas[] getCanvases()
	{
		return new VisualCanvas[] { getCanvas() };
	}

	/**
	 * Loads first so the dialog opens showing the canvas's current size and resolution.
	 */
	public void showDialog()
	{
		detailedPanel.load();
		detailedPanel.showDialog(appFrame, "Image Size", true, false); //$NON-NLS-1$
	}
}
