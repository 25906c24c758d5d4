/*
 * Builds the eraser's options panel: a list of brushes, each shown by a rendered preview icon,
 * plus size and softness sliders, with every choice kept in roaming preferences. SimplePanel
 * creates the widgets while the editor is constructed, but the list stays empty until getPanel's
 * background job sets init and has updateSettings run on the event thread. updateSettings builds
 * the labels and icons once, then restores the selected brush and the slider values from
 * preferences. The list and slider listeners write changes back to preferences and keep
 * currentBrush and the softness slider's enabled state in step.
 */
package com.t4l.ib.editors;

import com.t4l.OSTricks;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.Brush;
import com.t4l.image.ImageUtilities;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.AbstractBrush;
import com.t4l.raster.paint.Brushes;
import com.t4l.raster.paint.PathPainter;
import com.t4l.swing.FloatSlider;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class IBEraserPainterEditor extends Editor {
	protected String BRUSH = "Eraser:";
	String BRUSHSIZE = "Size:";
	String BRUSHSOFTNESS = "Softness:";

	/**
	 * iconHeight is both the side of the square brush tip drawn at the left of each icon and the
	 * icon height; updateIcon derives the sample stroke geometry from both sizes.
	 */
	int iconHeight = 32;
	int iconWidth = 210;

	JList list;
	JList brushList;
	JScrollPane scrollingList;
	DefaultListModel model;

	FloatSlider size;
	FloatSlider softness;
	JLabel[] labels;
	Hashtable brushesHash;

	Paint iconPaint;
	private boolean adjustingControls = false;
	int mode;
	
	/**
	 * Preference keys for the slider size, the chosen brush name and the softness fraction; the
	 * listeners and updateSettings read and write only through these fields.
	 */
	protected String size_pref = Brush.eraser_size;
	protected String type_pref = Brush.eraser_type;
	protected String softness_pref = Brush.eraser_softness;
	
	/**
	 * Runs as a field initializer, before the constructor body, and assigns model, list, size,
	 * softness and iconPaint on this editor; a field initializer for any of them placed after this
	 * line would overwrite what SimplePanel set.
	 */
	SimplePanel simplePanel = new SimplePanel(this);

	ApplicationFrame appFrame;
	AbstractBrush currentBrush = null;

	public IBEraserPainterEditor(ApplicationFrame appFrame) {
		super(appFrame.getSelectionModel());
		this.appFrame = appFrame;
	}

	/**
	 * Only read while SimplePanel lays out its rows, so it decides whether the softness row is
	 * added at all.
	 */
	protected boolean showSoftnessControls() {
		return true;
	}
	
	static class SimplePanel extends JPanel {
		final IBEraserPainterEditor editor;
		public SimplePanel(IBEraserPainterEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;

			// brush list and size/softness sliders
			editor.model = new DefaultListModel();
			editor.list = new JList(editor.model);
			editor.list.setCellRenderer(new ListCellRendererUI(editor));
			editor.list.setVisibleRowCount(3);
			// Starts the selection model with its adjusting flag set; the listener below acts only
			// on events whose adjusting flag is false.
			editor.list.setValueIsAdjusting(true);
			editor.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			editor.list.addListSelectionListener(new ListSelectionListener() {

				public void valueChanged(ListSelectionEvent e) {
					if (!e.getValueIsAdjusting()) {
						JList list = (JList) e.getSource();
						JLabel l = (JLabel) list.getSelectedValue();
						// The label's name, not its text, is the brush key, so the stored
						// preference always matches a key of brushesHash.
						PreferenceManager.roaming.setString(editor.type_pref, l.getName());
						editor.currentBrush = (AbstractBrush) editor.brushesHash
								.get(l.getName());
						// A name with no brush in brushesHash leaves softness enabled rather than
						// guessing.
						if (editor.currentBrush != null) {
							editor.softness
									.setEnabled(editor.currentBrush.hasSoftness());
						} else {
							editor.softness.setEnabled(true);
						}
					}
				}
			});

			editor.scrollingList = new JScrollPane(editor.list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollListSelectionToVisible(editor.scrollingList);
			
			// Size is stored as the raw slider value, from 1 to 200.
			editor.size = new FloatSlider(1, 200);
			editor.size.addChangeListener(new ChangeListener() {

				public void stateChanged(ChangeEvent event) {
					float v = editor.size.getFloatValue();
					PreferenceManager.roaming.setFloat(editor.size_pref, v);
				}
			});

			editor.softness = new FloatSlider(1, 100);
			editor.softness.addChangeListener(new ChangeListener() {

				public void stateChanged(ChangeEvent event) {
					// Softness is stored as a fraction: slider 40 is saved as 0.4, and
					// updateSettings multiplies by 100 when it reads the value back.
					float v = editor.softness.getFloatValue() / 100f;
					PreferenceManager.roaming.setFloat(editor.softness_pref, v);
				}
			});

			JPanel panel = new JPanel(new GridBagLayout());
			panel.setOpaque(false);
			GridBagConstraints c = new GridBagConstraints();
			c.fill = c.NONE;
			c.insets = normalInsets;
			// Rows: a label across both columns, then the list, which takes all extra height, then
			// label and slider pairs where only the slider stretches.
			c.gridx = 0; c.gridy = 0;
			c.weightx = 1;
			c.weighty = 0;
			c.anchor = c.WEST;
			c.gridwidth = 2;

			add(new JLabel(editor.BRUSH), c);

			c.gridy++;
			c.weighty = 1;
			c.fill = c.BOTH;
			add(editor.scrollingList, c);
			
			c.gridy++;
			c.weighty = 0;
			c.fill = c.NONE;
			c.gridwidth = 1;
			c.weightx = 0;
			add(new JLabel(editor.BRUSHSIZE), c);
			
			c.gridx++;
			c.fill = c.HORIZONTAL;
			c.weightx = 1;
			add(editor.size, c);
			
			// The softness slider exists and keeps its listener even when this row is left out.
			if(editor.showSoftnessControls())
			{
				c.gridx = 0; 
				c.weightx = 0;
				c.gridy++;
				c.fill = c.NONE;
				add(new JLabel(editor.BRUSHSOFTNESS), c);
				c.gridx++;
				c.fill = c.HORIZONTAL;
				c.weightx = 1;
				add(editor.softness, c);
			}
			
			// updateIcon falls back to black only when this is still null, so icons are drawn in
			// dark gray.
			editor.iconPaint = Color.darkGray;
		}
	}

	/**
	 * Redraws each label's icon image in place. The brushes in brushesHash are changed here to
	 * flat and zero softness, and since currentBrush is taken from the same table, the chosen
	 * brush carries these settings too.
	 */
	private void updateBrushes() {

		for (int i = 0; i < labels.length; i++) {
			JLabel l = labels[i];
			BufferedImage image = (BufferedImage) ((ImageIcon) l.getIcon())
					.getImage();
			// Each label's name came from a key of brushesHash, so this lookup finds a brush.
			AbstractBrush ab = (AbstractBrush) brushesHash.get(l.getName());
			ab.set3D(false);
			ab.setSoftness(0f);
			updateIcon(image, ab);
		}
		list.repaint();
	}

	/**
	 * With a 32 by 210 icon: the tip fills x 0 to 32, sSize is 10, strokeW is 210 - 32 - 20 = 158,
	 * q is 39.5. The first curve runs from (42,16) toward control (91.5,3) to (121,16). The second
	 * runs toward (150.5,29) to (200,16), giving a wave painted with a 10 by 10 copy of the tip.
	 */
	private void updateIcon(BufferedImage image, AbstractBrush brush) {
		if (iconPaint == null) {
			iconPaint = Color.black;
		}

		// Borrowed from ImageUtilities' pool and handed back with checkinImage at the end,
		// together with the smaller tip image.
		BufferedImage brushImage = ImageUtilities.checkoutImage(iconHeight,
				iconHeight, BufferedImage.TYPE_INT_ARGB);
		brush.getImage(brushImage, iconPaint);

		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		g.drawImage(brushImage, 0, 0, null);
		// sample stroke painted to the right of the brush tip
		int sSize = iconHeight / 3;
		int strokeW = iconWidth - iconHeight - sSize * 2;
		float q = strokeW * 0.25f;

		BufferedImage weeBrushImage = ImageUtilities.checkoutImage(sSize,
				sSize, BufferedImage.TYPE_INT_ARGB);
		brush.getImage(weeBrushImage, iconPaint);

		int cx = iconHeight + sSize;

		GeneralPath gp = new GeneralPath();

		gp.moveTo(cx, iconHeight / 2);
		gp.curveTo(cx + q + sSize, 3, cx + q + sSize, 3, cx + q * 2,
				iconHeight / 2);

		cx = (int) (cx + q * 2);

		gp.curveTo(cx + q - sSize, iconHeight - 3, cx + q - sSize,
				iconHeight - 3, iconWidth - sSize, iconHeight / 2);

		PathPainter.paint(g, gp, weeBrushImage, iconPaint);

		ImageUtilities.checkinImage(weeBrushImage);
		ImageUtilities.checkinImage(brushImage);
	}

	// code that looks at selection
	public boolean shouldShow() {
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	/**
	 * True only when the canvas is in eraser mode and the object is a VisualImage; a null object
	 * gives false.
	 */
	public boolean acceptsObject(Object obj) {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		int mode = vcp.getMode();

		if (mode == ImageBlenderPreview.ERASER_MODE) {
			return (obj instanceof VisualImage);
		} else {
			return false;
		}
	}

	protected boolean showColorCycle() {
		return false;
	}

	/**
	 * Does nothing until the background job from getPanel has set init. The list is built only on
	 * the first run, while brushesHash is null; later calls only restore the selection and slider
	 * values.
	 */
	protected void updateSettings() {
		if (!init)
			return;
		if (brushesHash == null) {
			Vector brushes = new Vector();
			brushes.clear();
			brushesHash = Brushes.getBrushes();
			Enumeration e = brushesHash.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				brushes.add(key);
			}
			// Sorting makes the list order alphabetical instead of the hash table's order.
			Collections.sort(brushes);

			labels = new JLabel[brushes.size()];
			for (int i = 0; i < labels.length; i++) {
				JLabel l = new JLabel();
				l
						.setIcon(new ImageIcon(
								ImageUtilities.createManagedImage(iconWidth,
										iconHeight,
										BufferedImage.TYPE_INT_ARGB)));
				l.setName((String) brushes.get(i));
				labels[i] = l;
			}

			model.removeAllElements();
			for (int i = 0; i < labels.length; i++) {
				model.add(i, labels[i]);
			}

			updateBrushes();
		}

		// Without a canvas panel the list is filled but no brush or slider value is restored.
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp == null)
			return;

		mode = vcp.getMode();

		// selected brush
		String s = PreferenceManager.roaming.getString(type_pref, Brushes.DEFAULT_BRUSH);
		for (int i = 0; i < list.getModel().getSize(); i++) {
			JLabel l = (JLabel) list.getModel().getElementAt(i);
			if (l.getName().equals(s)) {
				list.setSelectionInterval(i, i);
				list.getCellBounds(i, i);
				currentBrush = (AbstractBrush) brushesHash.get(l.getName());
			}
		}

		try {
			// Defaults to 50; an exception while reading or setting leaves the slider as it was.
			float f = PreferenceManager.roaming.getFloat(size_pref, 50f);
			size.setFloatValue(f);
		} catch (Exception e) {
		}

		try {
			float f2 = PreferenceManager.roaming.getFloat(
					softness_pref, Brushes.DEFAULT_SOFTNESS);
			// The stored fraction goes back onto the 1 to 100 scale: 0.25 becomes 25.
			softness.setFloatValue(f2 * 100f);
		} catch (Exception e) {
		}

		if (currentBrush != null) {
			softness.setEnabled(currentBrush.hasSoftness());
		} else {
			softness.setEnabled(true);
		}
	}

	Job job = null;
	boolean init = false;

	public JPanel getPanel() {
		// The panel is returned right away, empty; its contents are filled by a background job
		// after a 10 ms pause that sets init and has updatePanel run on the event thread.
		if (!init && job == null) {
			// Guarded by job, so calling getPanel again before the job runs queues no second job.
			job = new Job() {

				public void run() {
					try {
						Thread.sleep(10);
					} catch (Exception e) {
						// An interrupted sleep still lets init be set below.
						Thread.yield();
					}
					init = true;

					// Sent to the event thread because updatePanel changes the list model and
					// sliders.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							updatePanel();
						}
					});

				}

				public int getPriority() {
					return 50;
				}
			};
			JobManager.background.addJob(job);
		}
		
		return simplePanel;
	}

	/**
	 * Copies the stored preferences back into the controls; before init it changes nothing.
	 */
	public void updatePanel() 
	{
		updateSettings();
	}

	/**
	 * Swing listcellrenderer; draws a JLabel from the list with its icon and,
	 * if showText is set, its text.
	 */
	static class ListCellRendererUI extends DefaultListCellRenderer {
		int inset;

		boolean showText;

		protected Color selectedColor;

		protected Color lightSelectedColor;

		final IBEraserPainterEditor editor;
		
		public ListCellRendererUI(IBEraserPainterEditor editor) {
			this(editor, true);
		}

		public ListCellRendererUI(IBEraserPainterEditor editor, boolean showText) {
			this.editor = editor;
			// A 5 pixel inset by default; the three-argument constructor replaces it after the
			// colors are set.
			inset = 5;
			selectedColor = SystemColor.textHighlight;
			lightSelectedColor = new Color(211, 243, 255);
			this.showText = showText;
			// On Windows the system highlight is replaced with a fixed light blue.
			if (OSTricks.usingWindows) {
				selectedColor = new Color(152, 184, 254);
			}
		}

		public ListCellRendererUI(IBEraserPainterEditor editor, boolean showText, int inset) {
			this(editor, showText);
			this.inset = inset;
		}

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			// A disabled list draws every row unselected.
			if (!list.isEnabled())
				isSelected = false;

			JLabel label = (JLabel) super.getListCellRendererComponent(list,
					value, index, isSelected, cellHasFocus);
			if (value instanceof JLabel) {
				JLabel t = (JLabel) value;
				// The brush labels built in updateSettings carry a name but no text, so their rows
				// show only the icon.
				if (showText) {
					label.setText(t.getText());
				} else {
					label.setText("");
				}

				label.setIcon(t.getIcon());
				label.setDisabledIcon(t.getDisabledIcon());

				Border emptyBdr = BorderFactory.createEmptyBorder(inset, inset,
						inset, inset);
				label.setBorder(emptyBdr);

				label.setBackground(isSelected ? selectedColor
						: SystemColor.text);

				label.setForeground(isSelected ? SystemColor.textHighlightText
						: SystemColor.textText);
			}
			return label;
		}
	}

}
