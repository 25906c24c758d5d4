/*
 * Builds the side panel for the flood-fill tool, where the user picks a solid colour, an image
 * pattern or a preset gradient, and writes each choice into roaming preferences read by FloodFill.
 * Pattern thumbnails are loaded from a Patterns folder into two label arrays, solids and patterns,
 * whose first entry is a plain swatch. tintList recolours both arrays to the current colour, and
 * it runs again whenever the delayed colour observable notifies. SimplePanel owns the combo box,
 * wrapped list and tolerance slider, and it creates the list and model that the editor uses, so
 * the panel must exist before tintList or updateList run. The adjustingControls flag is raised
 * around programmatic changes so that listeners do not write preferences back.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.widgets.PulldownMenuWidget;
import com.t4l.error.ErrorManager;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.FloodFill;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.DuoTone;
import com.t4l.raster.paint.FloodFiller;
import com.t4l.swing.FixedJList;
import com.t4l.swing.FloatSlider;
import com.t4l.util.ColorObservable;
import com.t4l.util.win32.registry.Registry;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Paint;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PxFillEditor extends Editor {
	/**
	 * Category names serve both as combo box captions and as the value stored under LAST_CAT_KEY.
	 * updateList(String) compares them by identity, so callers pass these fields rather than equal
	 * copies.
	 */
	String COLOR_LABEL = "Color";

	String PATTERN_LABEL = "Pattern";

	String GRADIENT_LABEL = "Gradient";

	String LAST_CAT_KEY = "last.cat.used";

	String LAST_INDEX_KEY = "last.index.used";

	/**
	 * Prefix for the remembered selection of each category. The combo index is appended, so the
	 * Pattern category uses "pxFillEditor.last.key1".
	 */
	String LAST_CAT_SEL_KEY = "pxFillEditor.last.key";

	DocumentManager doc;
	FloatSlider tolerance;

	private boolean done = false;

	private int returnValue = 0;

	private int ssValue = 0;

	public static final int OK = 1;

	public static final int CANCEL = 2;

	public static final int BROWSE = 3;

	JComboBox sceneGroupList;

	JButton browseScene;

	JCheckBox solidColor;

	JList list;

	JScrollPane scrollingList;

	DefaultListModel model;

	String[] groups;

	/**
	 * Image files behind the thumbnails, replaced on each populateList call. Thumbnail i (for i ≥
	 * 1) belongs to fileList[i - 1], because index 0 is the plain swatch.
	 */
	File[] fileList;

	/**
	 * Thumbnail arrays per category. Solids are tinted copies of patterns, and gradients are the
	 * six preset renders.
	 */
	JLabel[] patterns, solids, gradients;

	/**
	 * Category shown in the list. It is set from the combo box or restored from LAST_CAT_KEY in
	 * updateSettings.
	 */
	String currentList = COLOR_LABEL;

	ActionListener al;

	File currentFile;

	boolean transparency = false;

	/**
	 * Width and height in pixels of every thumbnail.
	 */
	int DEFAULT_ICON_SIZE = 55;

	/**
	 * Guards the filling of the thumbnail arrays, which can run on the background job thread as
	 * well as from event callbacks.
	 */
	private final Object synchronizationLock = new Object();

	SimplePanel simplePanel;

	JPanel repaintable = null;

	/**
	 * Raised while the code itself changes the controls. Each listener returns early when it is
	 * set, so programmatic changes are not stored as user choices.
	 */
	boolean adjustingControls = false;

	int mode;

	PulldownMenuWidget chooser;

	ApplicationFrame appFrame;

	public PxFillEditor(ApplicationFrame appFrame) {
		super(appFrame.getSelectionModel());
		this.appFrame = appFrame;
		// Resets the tolerance preference to 0.5 each time an editor is created. The slider in
		// SimplePanel starts from this value.
		PreferenceManager.roaming.setFloat(FloodFill.flood_tolerance, 0.5f);
	}

	/**
	 * Offers the editor only for VisualImage objects, and only while the canvas is in flood mode.
	 */
	public boolean acceptsObject(Object obj) {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		int mode = vcp.getMode();
		if (mode == ImageBlenderPreview.FLOOD_MODE) {
			return obj instanceof VisualImage;
		}
		return false;

	}

	/**
	 * Becomes true once the background job has run. updateSettings does nothing until then.
	 */
	boolean init = false;

	Job job = null;

	@Override
	public JPanel getPanel() {
		if (simplePanel == null)
			simplePanel = new SimplePanel(this);
		// The first call schedules one background job at priority 50. That job marks the editor
		// initialised and fills the panel. Later calls just return the panel, since job is then
		// non-null.
		if (!init && job == null) {
			job = new Job() {

				@Override
				public void run() {
					// Pause briefly before initializing the panel
					try {
						Thread.sleep(10);
					} catch (Exception e) {
						Thread.yield();
					}
					init = true;
					updatePanel();
				}

				@Override
				public int getPriority() {
					return 50;
				}
			};
			JobManager.background.addJob(job);

		}
		return simplePanel;
	}

	@Override
	public void updatePanel() {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp == null)
			return;
		if (simplePanel == null)
			simplePanel = new SimplePanel(this);
		// The flag stays up during updateSettings so the selections it makes do not trigger the
		// list and combo listeners.
		adjustingControls = true;
		simplePanel.updateSettings();
		adjustingControls = false;
	}

	private String populateGradientsList() {
		synchronized (synchronizationLock) {
			Vector tempLabelList = new Vector();
			Vector tempFileList = new Vector();
			// Gradients have no files, so only the label list is filled. Each label's name
			// identifies its preset.
			add_preset_gradients(tempLabelList, 0);
			gradients = (JLabel[]) tempLabelList.toArray(new JLabel[tempFileList.size()]);
		}
		return null;
	}

	/**
	 * @param dir
	 *            the folder to parse for images
	 * 
	 */
	private String populateList(File dir, Color c, boolean tint) {
		// Loads every accepted image in dir, scales it to a 55-pixel square and stores it as a
		// label, after a blank transparent label that acts as the solid-colour swatch. The result
		// goes to solids when tint is true and to patterns otherwise; fileList is replaced in both
		// cases. Nothing changes if dir is null, missing or cannot be listed.
		synchronized (synchronizationLock) {
			int p = 0;
			File[] dlist = null;
			if (dir != null && dir.exists()) {
				dlist = dir.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.endsWith(".jpg");
					}
				});

				dlist = dir.listFiles();

				if (dlist == null)
					return null;
				Vector tempLabelList = new Vector();
				Vector tempFileList = new Vector();
				// Index 0 of each array is this blank swatch, which tintList later paints with the
				// current colour.
				BufferedImage blank = new BufferedImage(DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE,
						BufferedImage.TYPE_INT_ARGB);
				JLabel label = new JLabel("", new ImageIcon(blank), SwingConstants.TRAILING);
				tempLabelList.add(label);
				for (int i = 0; i < dlist.length; i++) {
					File file = dlist[i];

					// Files the image utilities reject or fail to decode add neither a file nor a
					// label, so label indices stay exactly one ahead of file indices.
					if (!ImageUtilities.accepts(file))
						continue;
					BufferedImage image = ImageUtilities.createBufferedImage(file);
					if (image == null)
						continue;
					BufferedImage scale = new BufferedImage(DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE,
							BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2 = scale.createGraphics();
					g2.drawImage(image, 0, 0, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE, null);
					g2.dispose();
					ImageIcon icon = new ImageIcon(scale);
					scale.flush();

					tempFileList.add(file);
					label = new JLabel("", icon, SwingConstants.TRAILING);
					tempLabelList.add(label);
				}
				fileList = (File[]) tempFileList.toArray(new File[tempFileList.size()]);
				if (tint) {
					solids = (JLabel[]) tempLabelList.toArray(new JLabel[tempFileList.size()]);
				} else {
					patterns = (JLabel[]) tempLabelList.toArray(new JLabel[tempFileList.size()]);
				}
			}
		}
		return null;
	}

	/**
	 * Renders each of the six FloodFiller presets onto a black 55-pixel square, filling from its
	 * centre at (27, 27). The labels are named "preset0" to "preset5", and that name is what gets
	 * stored as the flood file when a gradient is chosen.
	 */
	private void add_preset_gradients(Vector labels, int p) {
		FloodFiller[] ff = new FloodFiller[] { FloodFill.PRESET1(), FloodFill.PRESET2(), FloodFill.PRESET3(),
				FloodFill.PRESET4(), FloodFill.PRESET5(), FloodFill.PRESET6() };
		for (int i = 0; i < ff.length; i++) {
			BufferedImage image = ImageUtilities.checkoutImage(DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE,
					BufferedImage.TYPE_INT_ARGB, true);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.black);
			g.fillRect(0, 0, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE);
			g.dispose();
			ff[i].fill(image, DEFAULT_ICON_SIZE / 2, DEFAULT_ICON_SIZE / 2);
			JLabel label = new JLabel("", new ImageIcon(image), SwingConstants.TRAILING);
			label.setName("preset" + i);
			labels.add(label);
		}
	}

	Color cacheColor = null;

	/**
	 * Recolours the thumbnails to the current immediate colour. Both swatches at index 0 are
	 * painted solid, and each solids[i] is redrawn from patterns[i] and passed through a DuoTone
	 * built from white and that colour. It returns early outside flood mode, in the gradient
	 * category, or when the colour equals cacheColor, so repeated notifications with the same
	 * colour cost nothing.
	 */
	public void tintList() {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp == null)
			return;
		int mode = vcp.getMode();
		if (mode != ImageBlenderPreview.FLOOD_MODE)
			return;
		if (currentList == GRADIENT_LABEL)
			return;
		Paint p = ColorObservable.immediate.getColor();
		// A paint that is not a Color cannot drive the tint, so black is used instead.
		if (!(p instanceof Color)) {
			System.err.println("Unable to tint the FillEditor with a non color:" + p.getClass());
			p = Color.black;
		}
		Color c = (Color) p;
		if (c.equals(cacheColor))
			return;
		cacheColor = c;
		DuoTone tint = new DuoTone(Color.white, c);
		File f = findDefaultDirectory();
		if (solids == null) {
			populateList(f, Color.blue, true);
		}
		if (patterns == null) {
			populateList(f, Color.blue, false);
		}
		// Without a Patterns folder the arrays stay null. Clearing cacheColor lets the next call
		// try again even with the same colour.
		if (solids == null || patterns == null) {
			cacheColor = null;
			return;
		}
		JLabel l;
		BufferedImage scale;
		l = solids[0];
		scale = (BufferedImage) ((ImageIcon) l.getIcon()).getImage();
		Graphics2D g = scale.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE);
		g.dispose();
		l = patterns[0];
		scale = (BufferedImage) ((ImageIcon) l.getIcon()).getImage();
		g = scale.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE);
		g.dispose();

		list.getModel().getSize();
		try {
			// The patterns array is read with the solids index, so both arrays must come from the
			// same folder listing and have equal length.
			for (int i = 1; i < solids.length; i++) {
				l = solids[i];
				ImageIcon srcIcon = (ImageIcon) patterns[i].getIcon();
				BufferedImage src = (BufferedImage) srcIcon.getImage();
				scale = (BufferedImage) ((ImageIcon) l.getIcon()).getImage();

				Graphics2D g2 = scale.createGraphics();
				g2.drawImage(src, 0, 0, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE, null);
				g2.dispose();
				// The filter works in place on the image that the solid label's icon already
				// shows.
				tint.filter(scale);
				((ImageIcon) l.getIcon()).setImage(scale);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		list.validate();
		list.repaint();
	}

	/**
	 * Holds the category combo box, the wrapped thumbnail list and the tolerance slider, stacked
	 * in rows 0 to 2 of a grid bag, with a filler panel in row 3. It creates the editor's model
	 * and list, so the editor's list-dependent methods need this panel built first.
	 */
	static class SimplePanel extends JPanel {
		JComboBox comboBox;

		JLabel colorLabel;

		JLabel patternLabel;

		JLabel gradientLabel;

		final PxFillEditor editor;

		public SimplePanel(PxFillEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			editor.model = new DefaultListModel();
			editor.list = new FixedJList(editor.model);
			editor.list.setCellRenderer(new ListCellRendererUI(editor));

			/**
			 * A visible row count of 0 lets the wrapped list fill the available width
			 */
			editor.list.setVisibleRowCount(0);
			editor.list.setValueIsAdjusting(true);
			editor.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			editor.list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			// Turns a finished user selection into FloodFill preferences, and remembers the index
			// both globally and for the current category.
			editor.list.addListSelectionListener(new ListSelectionListener() {

				@Override
				public void valueChanged(ListSelectionEvent e) {
					if (editor.adjustingControls)
						return;
					try {
						if (e.getValueIsAdjusting())
							return;
						JList list = (JList) e.getSource();
						int i = list.getSelectedIndex();
						if (i >= 0) {
							JLabel obj;
							PreferenceManager.roaming.setInt(editor.LAST_INDEX_KEY, i);
							PreferenceManager.roaming.setInt(editor.LAST_CAT_SEL_KEY + comboBox.getSelectedIndex(), i);
							if (editor.currentList.equals(editor.COLOR_LABEL)
									|| editor.currentList.equals(editor.PATTERN_LABEL)) {
								// Index 0 is the plain swatch, so it selects a solid fill. Any
								// other index selects the pattern file at i - 1, tinted only in
								// the Color category. Example: choosing the third thumbnail (i =
								// 2) in Pattern stores fileList[1] with tint off.
								if (i == 0) {
									PreferenceManager.roaming.setBoolean(FloodFill.flood_tint, false);
									PreferenceManager.roaming.setInt(FloodFill.flood_filltype,
											FloodFiller.FILL_TYPE_SOLID);
								} else {
									PreferenceManager.roaming.setBoolean(FloodFill.flood_tint,
											editor.currentList.equals(editor.COLOR_LABEL));
									PreferenceManager.roaming
											.setString(FloodFill.flood_file, editor.fileList[i - 1].getAbsolutePath());
									PreferenceManager.roaming.setInt(FloodFill.flood_filltype,
											FloodFiller.FILL_TYPE_PATTERN);
								}

							} else if (editor.currentList.equals(editor.GRADIENT_LABEL)) {
								PreferenceManager.roaming.setBoolean(FloodFill.flood_tint, false);
								obj = editor.gradients[i];
								PreferenceManager.roaming.setString(FloodFill.flood_file, obj.getName());
								PreferenceManager.roaming.setInt(FloodFill.flood_filltype, FloodFiller.FILL_TYPE_PATTERN);
							} else {
								System.out.println("currentList=" + editor.currentList);
							}
						}
					} catch (Throwable t) {
						ErrorManager.println(t);
					}
				}
			});

			// The height is fixed at 200 pixels while the width keeps its preferred value.
			// Horizontal scrolling is off, so the list wraps into rows.
			JScrollPane scrollingList = new JScrollPane(editor.list, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scrollingList.validate();
			Dimension d = scrollingList.getPreferredSize();
			scrollingList.setMinimumSize(new Dimension(d.width, 200));
			scrollingList.setPreferredSize(new Dimension(d.width, 200));
			scrollingList.setMaximumSize(new Dimension(d.width, 200));
			scrollingList.validate();

			colorLabel = new JLabel(editor.COLOR_LABEL, Tech4Learning.getIcon("ib/pixie/resources/solidColor.png"),
					SwingConstants.LEADING);
			patternLabel = new JLabel(editor.PATTERN_LABEL, Tech4Learning.getIcon("ib/pixie/resources/otherFill.png"),
					SwingConstants.LEADING);
			gradientLabel = new JLabel(editor.GRADIENT_LABEL,
					Tech4Learning.getIcon("ib/pixie/resources/radialGradient.png"), SwingConstants.LEADING);
			comboBox = new JComboBox();
			comboBox.addItem(colorLabel);
			comboBox.addItem(patternLabel);
			comboBox.addItem(gradientLabel);
			// Records the chosen category in LAST_CAT_KEY, then calls updateSettings, which reads
			// it back and reloads the list. The flag is lowered first because updateSettings
			// raises it itself.
			comboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (editor.adjustingControls)
						return;
					editor.adjustingControls = true;
					if (e.getSource() == comboBox) {
						Object obj = comboBox.getSelectedItem();
						if (obj == colorLabel) {
							editor.currentList = editor.COLOR_LABEL;
						} else if (obj == patternLabel) {
							editor.currentList = editor.PATTERN_LABEL;
						} else if (obj == gradientLabel) {
							editor.currentList = editor.GRADIENT_LABEL;
						}
						PreferenceManager.roaming.setString(editor.LAST_CAT_KEY, editor.currentList);
					}
					editor.adjustingControls = false;
					updateSettings();
				}
			});
			comboBox.setRenderer(getLabelCellRenderer());
			comboBox.setFont(preferedFont);
			colorLabel.setFont(preferedFont);
			gradientLabel.setFont(preferedFont);
			patternLabel.setFont(preferedFont);
			editor.tolerance = new FloatSlider(0f, 1f);
			editor.tolerance.setFloatValue(PreferenceManager.roaming.getFloat(FloodFill.flood_tolerance, 0.5f));
			// Writes the tolerance, between 0 and 1, to the preference that FloodFill reads.
			editor.tolerance.addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent event) {
					if (editor.adjustingControls)
						return;
					editor.adjustingControls = true;
					float v = editor.tolerance.getFloatValue();
					System.out.println("Setting tolerance to " + v);
					PreferenceManager.roaming.setFloat(FloodFill.flood_tolerance, v);
					editor.adjustingControls = false;
				}
			});

			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = normalInsets;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 0;
			c.anchor = GridBagConstraints.WEST;
			add(comboBox, c);
			c.fill = GridBagConstraints.BOTH;
			c.insets = normalInsets;
			c.gridy++;
			c.weighty = 1;
			c.anchor = GridBagConstraints.CENTER;
			add(scrollingList, c);
			c.weightx = 0;
			c.weighty = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridy++;
			add(editor.tolerance, c);
			c.gridy++;
			add(new JPanel(), c);

			// Retints the thumbnails whenever the delayed colour observable notifies.
			ColorObservable.delayed.addObserver(new Observer() {
				@Override
				public void update(Observable observable, Object obj) {
					editor.tintList();
				}
			});
		}

		/**
		 * Restores the saved category and selection and rebuilds the list, loading each category's
		 * thumbnails on first use. It returns at once when there is no canvas or before the
		 * background job has set init.
		 */
		public void updateSettings() {
			VisualCanvasPanel vcp = editor.appFrame.getVisualCanvasPanel();
			if (vcp == null)
				return;
			if (!editor.init)
				return;
			editor.adjustingControls = true;
			editor.mode = vcp.getMode();
			editor.currentList = PreferenceManager.roaming.getString(editor.LAST_CAT_KEY, editor.COLOR_LABEL);
			File f = editor.findDefaultDirectory();
			// TODO Optimize the updating of the list
			if (editor.currentList.equals(editor.COLOR_LABEL)) {
				comboBox.setSelectedItem(colorLabel);
				if (editor.solids == null) {
					editor.populateList(f, Color.blue, true);
					editor.tintList();
				}
				editor.updateList(editor.solids);
			} else if (editor.currentList.equals(editor.PATTERN_LABEL)) {
				if (editor.patterns == null) {
					editor.populateList(f, Color.blue, false);
					editor.tintList();
				}
				comboBox.setSelectedItem(patternLabel);
				editor.updateList(editor.patterns);
			} else if (editor.currentList.equals(editor.GRADIENT_LABEL)) {
				if (editor.gradients == null)
					editor.populateGradientsList();
				comboBox.setSelectedItem(gradientLabel);
				editor.updateList(editor.gradients);
			}
			// A remembered index of -1 (nothing saved) or one past the end of the list falls back
			// to 0, the solid swatch, and is saved back for this category.
			if (editor.list.getModel().getSize() > 1) {
				int sel = PreferenceManager.roaming.getInt(editor.LAST_CAT_SEL_KEY + comboBox.getSelectedIndex(), -1);
				if (sel == -1 || sel >= editor.list.getModel().getSize()) {
					sel = 0;
					PreferenceManager.roaming.setInt(editor.LAST_CAT_SEL_KEY + comboBox.getSelectedIndex(), sel);
				}
				if (sel >= 0 && sel < editor.list.getModel().getSize())
					editor.list.setSelectedIndex(sel);
			}
			// Runs after the selection is restored so the swatch shows the current colour. The
			// same preferences as in the list listener are then written for the restored index,
			// because setting the selection with the flag up never reaches that listener.
			editor.tintList();
			int i = editor.list.getSelectedIndex();
			if (i < 0) {
				editor.adjustingControls = false;
				return;
			}
			PreferenceManager.roaming.setInt(editor.LAST_INDEX_KEY, i);
			PreferenceManager.roaming.setInt(editor.LAST_CAT_SEL_KEY + comboBox.getSelectedIndex(), i);
			if (editor.currentList.equals(editor.COLOR_LABEL) || editor.currentList.equals(editor.PATTERN_LABEL)) {
				if (i == 0) {
					PreferenceManager.roaming.setBoolean(FloodFill.flood_tint, false);
					PreferenceManager.roaming.setInt(FloodFill.flood_filltype, FloodFiller.FILL_TYPE_SOLID);
				} else {
					PreferenceManager.roaming.setBoolean(FloodFill.flood_tint,
							editor.currentList.equals(editor.COLOR_LABEL));
					PreferenceManager.roaming.setString(FloodFill.flood_file, editor.fileList[i - 1].getAbsolutePath());
					PreferenceManager.roaming.setInt(FloodFill.flood_filltype, FloodFiller.FILL_TYPE_PATTERN);
				}
			} else if (editor.currentList.equals(editor.GRADIENT_LABEL)) {
				PreferenceManager.roaming.setBoolean(FloodFill.flood_tint, false);
				if (editor.gradients == null)
					editor.populateGradientsList();
				JLabel obj = editor.gradients[i];
				PreferenceManager.roaming.setString(FloodFill.flood_file, obj.getName());
				PreferenceManager.roaming.setInt(FloodFill.flood_filltype, FloodFiller.FILL_TYPE_PATTERN);
			} else {
				System.out.println("currentList=" + editor.currentList);
			}

			editor.adjustingControls = false;
		}
	}

	/**
	 * Switches category by identity comparison and refills the model, retinting for Color and
	 * Pattern. Unknown names leave the list as it is. The final rescale replaces each item's icon
	 * with a copy scaled to DEFAULT_ICON_SIZE.
	 */
	protected void updateList(String category) {
		if (category == currentList)
			return;
		currentList = category;
		if (currentList == COLOR_LABEL) {
			updateList(solids);
			tintList();
		} else if (currentList == PATTERN_LABEL) {
			updateList(patterns);
			tintList();
		} else if (currentList == GRADIENT_LABEL) {
			updateList(gradients);
		} else
			return;

		setListIconSize(DEFAULT_ICON_SIZE);
	}

	/**
	 * Replaces the model contents with the given labels, in order. A null array, such as a
	 * category not loaded yet, leaves the list unchanged.
	 */
	public void updateList(JLabel[] labels) {
		if (labels == null)
			return;
		synchronized (model) {
			model.removeAllElements();
			for (int i = 0; i < labels.length; i++) {
				model.add(i, labels[i]);
			}
		}
	}

	/**
	 * Swaps each list item's icon for a square scaled copy. A size of 0 or less only revalidates
	 * the list.
	 */
	public void setListIconSize(int iconSize) {
		if (iconSize > 0) {
			int size = list.getModel().getSize();
			for (int i = 0; i < size; i++) {
				JLabel item = (JLabel) list.getModel().getElementAt(i);
				Image image = ((ImageIcon) item.getIcon()).getImage();
				ImageIcon icon = new ImageIcon(image.getScaledInstance(iconSize, iconSize, Image.SCALE_FAST));
				item.setIcon(icon);
			}
		}
		list.validate();
	}

	public boolean shouldShow() {
		Object obj = getLeadingSelection();
		return acceptsObject(obj);

	}

	boolean searchedYet = false;

	/**
	 * On Windows it first tries the Patterns subfolder of the registry media folder, keeping it
	 * only if it is a readable directory. Otherwise MiscIO searches for "Patterns", passing
	 * System.out on the first search and null afterwards. Returns null when no existing folder is
	 * found.
	 */
	public File findDefaultDirectory() {

		File folder = null;
		if (OSTricks.usingWindows) {
			String path = Registry.getT4LMediaFolder() + File.separator + "Patterns";
			if (path != null) {
				File f = new File(path);
				if (f.exists() && f.canRead() && f.isDirectory())
					folder = f;
			}
		}
		if (folder == null) {
			if (!searchedYet) {
				folder = MiscIO.findFile("Patterns", System.out);
				searchedYet = true;
			} else
				folder = MiscIO.findFile("Patterns", null);
		}
		if (folder != null) {
			if (folder != null && folder.exists()) {
				return folder;
			}
		}
		return null;
	}
	
	/**
	 * Draws each list entry from the JLabel stored in the model, copying its icon, and its text
	 * when showText is set, into the renderer label. Each cell gets an empty border of inset
	 * pixels on every side (5 by default).
	 */
	static class ListCellRendererUI extends DefaultListCellRenderer {
	
		int inset;

		boolean showText;

		protected Color selectedColor;

		protected Color lightSelectedColor;
		final PxFillEditor editor;
	
		public ListCellRendererUI(PxFillEditor editor) {
			this(editor, true);
		}
	
		public ListCellRendererUI(PxFillEditor editor, boolean showText) {
			this.editor=editor;
			inset = 5;
			selectedColor = SystemColor.textHighlight;
			lightSelectedColor = new Color(211, 243, 255);
			this.showText = showText;
			if (OSTricks.usingWindows) {
				// On Windows a fixed light blue replaces the system highlight for selected cells.
				selectedColor = new Color(152, 184, 254);
			}
		}
	
		public ListCellRendererUI(PxFillEditor editor, boolean showText, int inset) {
			this(editor, showText);
			this.inset = inset;
		}
	
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
			// A disabled list shows no selection highlight.
			if (!list.isEnabled())
				isSelected = false;
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
			if (value instanceof JLabel) {
				JLabel t = (JLabel) value;
				if (showText)
					label.setText(t.getText());
				else
					label.setText("");
				label.setIcon(t.getIcon());
				label.setDisabledIcon(t.getDisabledIcon());
				Border emptyBdr = BorderFactory.createEmptyBorder(inset, inset, inset, inset);
				label.setBorder(emptyBdr);
				label.setBackground(isSelected ? selectedColor : SystemColor.text);
				label.setForeground(isSelected ? SystemColor.textHighlightText : SystemColor.textText);
			}
			return label;
		}
	}
}
