/*
 * Runs the brush-picking side panel for the image blender's brush mode. The panel holds a sorted
 * list of brushes with preview icons, flat and 3D toggles, size and softness sliders and a
 * color-cycle checkbox. Each control writes its value straight into roaming preferences, and
 * updateSettings reads them back into the controls while adjustingControls is set, then asks for
 * icons to be redrawn. getPanel builds the panel and queues a background job that sets init and
 * calls updatePanel on the event thread; updateSettings and the color observer do nothing before
 * that. Icons are rendered off the event thread by updateIcon and are cached per brush, with
 * separate caches for flat and 3D.
 */
package com.t4l.ib.editors;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.Brush;
import com.t4l.ib.painttools.Painter;
import com.t4l.image.ImageUtilities;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.AbstractBrush;
import com.t4l.raster.paint.Brushes;
import com.t4l.raster.paint.PathPainter;
import com.t4l.swing.FloatSlider;
import com.t4l.util.ColorObservable;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Most fields are package-visible because the nested SimplePanel creates and wires them.
 * SimplePanel's constructor must therefore run before updateSettings or updateBrushes, which
 * dereference the list, the sliders and the buttons.
 */
public class IBBrushPainterEditor extends Editor {


    /**
     * Row captions for the panel; BRUSHCYCLECOLOR is used as the checkbox text.
     */
    protected String                BRUSH                         = "Brush:";

    String                          BRUSHTYPE                     = "Type:";

    String                          BRUSHSIZE                     = "Size:";

    String                          BRUSHSOFTNESS                 = "Softness:";

    String                          BRUSHCYCLECOLOR               = "Cycle Colors";

    /**
     * Every list icon is iconWidth by iconHeight. The brush tip fills an iconHeight square at the
     * left, and getStrokePath derives the sample stroke from both values, so changing either one
     * moves the stroke.
     */
    int                             iconHeight                    = 32;

    int                             iconWidth                     = 210;

    JList                           list;

    DefaultListModel                model;

    JScrollPane                     scrollingList;

    FloatSlider                     size;

    FloatSlider                     softness;

    JCheckBox                       colorCycle;

    JToggleButton                   flatButton;

    JToggleButton                   threedButton;

    /**
     * Holds one label per brush in sorted name order. Each label's name is its key into
     * brushesHash, and the update runnable swaps the image inside its ImageIcon.
     */
    JLabel[]                        labels;

    /**
     * Maps brush names to AbstractBrush instances. It stays null until loadBrushes first runs,
     * which is why loadBrushes loads only once.
     */
    Hashtable                       brushesHash;

    /**
     * Paint used when rendering icons. updateBrushes(true) sets it to null, and updateIcon turns
     * null back into gray, so icons are drawn in gray either way.
     */
    Paint                           iconPaint                     = Color.gray;

    /**
     * Set while code pushes values into the controls, so the flat/3D action handler ignores those
     * changes instead of writing preferences back.
     */
    boolean                         adjustingControls             = false;

    int                             mode;

    /**
     * Preference keys for size, type and softness. Because they are protected fields, a subclass
     * can point them at other keys. The 3D and color-cycle flags always use the fixed Brush keys.
     */
    protected String                size_pref                     = Brush.brush_size;

    protected String                type_pref                     = Brush.brush_type;

    protected String                softness_pref                 = Brush.brush_softness;

    /**
     * Created once by getPanel; updateBrushes reads its runnable, so it must exist before icons
     * are drawn.
     */
    SimplePanel                     simplePanel;

  

    ApplicationFrame                           appFrame;

    /**
     * The brush selected in the list. It is null until a selection is made or updateSettings finds
     * a row matching the stored type.
     */
    AbstractBrush                   currentBrush                  = null;





    /**
     * Passes the frame's selection model to Editor; shouldShow reads from it through the inherited
     * getLeadingSelection.
     */
    public IBBrushPainterEditor(ApplicationFrame appFrame) {
        super(appFrame.getSelectionModel());
        this.appFrame = appFrame;

    }

   
    /**
     * When this returns false, the softness row is left out of the layout, but the slider is still
     * built and updated.
     */
    protected boolean showSoftnessControls() {
        return true;
    }

    /**
     * Builds the brush list, the toggles, the sliders and the checkbox, stores them into the
     * editor's fields and lays them out. It also owns the flat/3D action listener, the two icon
     * caches and the icon-drawing runnable.
     */
    static class SimplePanel extends JPanel {

        ActionListener      actionListener;

        /**
         * Icon caches keyed by brush object, one for flat renderings and one for 3D. Each brush is
         * drawn at most once per mode for the life of the panel.
         */
        Hashtable           brushImages;

        Hashtable           brush3DImages;

        /**
         * Runs on the thread started by updateBrushes; it renders any missing icons and points
         * each label's icon at its cached image.
         */
        Runnable            updateBrushesRunnable;

        final IBBrushPainterEditor editor;


        
        /**
         * Order matters here: the model and list exist before loadBrushes fills them, and the
         * buttons and sliders exist before the color observer can call updateSettings.
         */
        public SimplePanel(final IBBrushPainterEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;

            actionListener = new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    // Ignores events while updateSettings, or this handler itself, is applying
                    // values. The flag is cleared at the end so later clicks are handled.
                    if (editor.adjustingControls) {
                        return;
                    }
                    editor.adjustingControls = true;

                    Object obj = e.getSource();
                    // Flat: stores 3D as off and re-enables softness when the current brush
                    // supports it, or whenever no brush is selected yet. It then redraws icons
                    // from the flat cache.
                    if (obj == editor.flatButton) {
                        PreferenceManager.roaming.setBoolean( Brush.brush_3D, false);
                        if (editor.currentBrush != null) {
                            editor.softness.setEnabled( editor.currentBrush.hasSoftness());
                        } else {
                            editor.softness.setEnabled(true);
                        }
                        editor.updateBrushes(true);
                    } else

                    if (obj == editor.threedButton) {
                        // 3D: stores 3D as on and disables softness, because softness is only
                        // enabled for flat brushes. Icons are then taken from the 3D cache.
                        PreferenceManager.roaming.setBoolean( Brush.brush_3D, true);
                        editor.softness.setEnabled(false);
                        editor.updateBrushes(true);
                    }

                    editor.adjustingControls = false;

                }

            };

            brushImages = new Hashtable();
            brush3DImages = new Hashtable();

            updateBrushesRunnable = new Runnable() {

                public void run() {

                    long start = System.currentTimeMillis();

                    try {

                        // Before its icon is looked up, every brush is switched to the stored 3D
                        // state, so the cache table and the brush's rendering agree with the
                        // current mode.
                        for (int i = 0; i < editor.labels.length; i++) {
                            JLabel l = editor.labels[i];
                            AbstractBrush ab = (AbstractBrush) editor.brushesHash.get(l
                                    .getName());
                            boolean b3d = PreferenceManager.roaming.getBoolean( Brush.brush_3D,
                                    false);
                            ab.set3D(b3d);
                            // Softness is reset to zero here; updateIcon raises flat brushes to
                            // .05 while drawing, and 3D brushes keep zero.
                            ab.setSoftness(0f);

                            Hashtable btable = brushImages;
                            if (b3d) {
                                btable = brush3DImages;

                            }
                            BufferedImage image = null;
                            // Only a brush with no cached image for this mode is rendered. The
                            // checked-out image is then owned by the cache table.
                            if (btable.get(ab) == null) {

                                image = ImageUtilities.checkoutImage(editor.iconWidth,
                                        editor.iconHeight,
                                        BufferedImage.TYPE_INT_ARGB, true);

                                editor.updateIcon(image, ab);
                                btable.put(ab, image);

                            }

                            // The label's own ImageIcon receives the cached image, so switching
                            // mode swaps images without drawing again.
                            image = (BufferedImage) btable.get(ab);

                            ((ImageIcon) l.getIcon()).setImage(image);

                        }
                        // Repaints the list so the swapped images appear.
                        editor.list.repaint();

                    } catch (Exception e) {
                        // The catch lies outside the loop, so any failure, such as a label name
                        // missing from brushesHash, is printed and ends the pass; the remaining
                        // labels keep their old images.
                        e.printStackTrace();
                    }
                }
            };

            {

                // The model and list must exist before loadBrushes, which fills the model.
                editor.model = new DefaultListModel();
                editor.list = new JList(editor.model);
                editor.list.setCellRenderer(editor.new ListCellRendererUI());

                editor.list.setVisibleRowCount(3);
                // The list starts in the adjusting state; the listener below acts only on
                // selection events whose adjusting flag is false.
                editor.list.setValueIsAdjusting(true);
                editor.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                editor.list.addListSelectionListener(new ListSelectionListener() {

                    public void valueChanged(ListSelectionEvent e) {

                        // A settled selection stores the label's name as the type preference and
                        // makes the matching brush currentBrush.
                        if (!e.getValueIsAdjusting()) {

                            JList list = (JList) e.getSource();

                            JLabel l = (JLabel) list.getSelectedValue();
                            PreferenceManager.roaming.setString(editor.type_pref, l.getName());

                            editor.currentBrush = ((AbstractBrush) editor.brushesHash.get(l
                                    .getName()));

                            // The toggles follow the brush. A brush without 3D gets the 3D button
                            // disabled and flat selected. A brush drawn in 3D keeps softness off.
                            boolean h3 = editor.currentBrush.has3D();

                            editor.threedButton.setEnabled(h3);
                            if (h3) {
                                editor.flatButton.setSelected(!editor.currentBrush.get3D());
                                editor.threedButton.setSelected(editor.currentBrush.get3D());

                                editor.softness.setEnabled(!editor.currentBrush.get3D()
                                        && editor.currentBrush.hasSoftness());
                            } else {

                                editor.flatButton.setSelected(true);
                                editor.threedButton.setSelected(false);
                                editor.softness.setEnabled(editor.currentBrush.hasSoftness());
                            }

                            // A paint that is not a plain Color, such as a GradientPaint, forces
                            // flat mode: the 3D flag is stored as false and the 3D button is
                            // disabled.
                            Paint p = ColorObservable.immediate.getColor();
                            if (!(p instanceof Color)) {
                                PreferenceManager.roaming.setBoolean( Brush.brush_3D, false);
                                editor.flatButton.setSelected(true);
                                editor.threedButton.setEnabled(false);
                                editor.softness.setEnabled(editor.currentBrush.hasSoftness());

                            }
                        }
                    }

                });

                // On first construction this fills the model with brushes; any later call finds
                // brushesHash already set and does nothing.
                editor.loadBrushes();

                editor.scrollingList = new JScrollPane(editor.list,
                        ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                scrollListSelectionToVisible(editor.scrollingList);

            }

            // Size is stored exactly as the slider reads it, in the 1 to 200 range; updateSettings
            // restores it with 25 as the default.
            editor.size = new FloatSlider(1f, 200f);
            editor.size.addChangeListener(new ChangeListener() {

                public void stateChanged(ChangeEvent event) {
                    float v = editor.size.getFloatValue();
                    PreferenceManager.roaming.setFloat( editor.size_pref, v);

                }
            });

            // Softness is shown as 1 to 100 but stored as a fraction. A slider value of 40 stores
            // 0.4, and updateSettings multiplies by 100 to restore it.
            editor.softness = new FloatSlider(1f, 100f);
            editor.softness.addChangeListener(new ChangeListener() {

                public void stateChanged(ChangeEvent event) {
                    float v = editor.softness.getFloatValue() / 100f;
                    PreferenceManager.roaming.setFloat( editor.softness_pref, v);

                }
            });

            editor.colorCycle = new JCheckBox(editor.BRUSHCYCLECOLOR);
            // The preference is the inverse of the checkbox: a checked box stores false.
            // updateSettings sets the box to the negated preference, so the two stay consistent.
            editor.colorCycle.addChangeListener(new ChangeListener() {

                public void stateChanged(ChangeEvent e) {
                    PreferenceManager.roaming.setBoolean(
                            Brush.brush_colorcycle,
                            !editor.colorCycle.isSelected());
                }
            });

            ImageIcon flatBrushIcon = ImageUtilities.getIcon(ImageBlender.class
                    .getResource("resources/panelFlatBrush.png"));

            ImageIcon threedBrushIcon = ImageUtilities.getIcon(ImageBlender.class
                    .getResource("resources/panel3dBrush.png"));

            editor.flatButton = new JToggleButton(flatBrushIcon);
            editor.threedButton = new JToggleButton(threedBrushIcon);

            editor.flatButton.addActionListener(actionListener);
            editor.threedButton.addActionListener(actionListener);

            editor.flatButton.setOpaque(false);
            editor.threedButton.setOpaque(false);

            editor.flatButton.setRolloverEnabled(true);
            editor.threedButton.setRolloverEnabled(true);

            // The group keeps at most one of flat and 3D selected.
            ButtonGroup g = new ButtonGroup();
            g.add(editor.flatButton);
            g.add(editor.threedButton);

            JToolBar weeToolbar = new JToolBar();
            weeToolbar.setFloatable(false);
            weeToolbar.setBackground( ImageBlender.LIGHT_ORANGE);

            weeToolbar.add(editor.flatButton);
            weeToolbar.add(editor.threedButton);

            MiscAWT.tintPanel(weeToolbar, ImageBlender.LIGHT_ORANGE);

            // Layout: row 0 holds the title across two columns, and row 1 holds the list, which
            // takes spare height. The rows below pair a fixed-width label with a control that
            // grows horizontally, for type, size and, if enabled, softness.
            GridBagConstraints constraints = new GridBagConstraints();

            constraints.fill = GridBagConstraints.NONE;
            constraints.insets = normalInsets;
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 1;
            constraints.weighty = 0;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.gridwidth = 2;
            add(new JLabel(editor.BRUSH), constraints);
            constraints.gridy++;
            constraints.weighty = 1;
            constraints.fill = GridBagConstraints.BOTH;
            add(editor.scrollingList, constraints);

            // Brush type
            constraints.gridy++;
            constraints.weighty = 0;
            constraints.fill = GridBagConstraints.NONE;
            constraints.gridwidth = 1;
            constraints.weightx = 0f;
            add(new JLabel(editor.BRUSHTYPE), constraints);
            constraints.gridx++;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1;
            add(weeToolbar, constraints);

            // Brush size
            constraints.gridx = 0;
            constraints.weightx = 0f;
            constraints.gridy++;
            constraints.fill = GridBagConstraints.NONE;
            add(new JLabel(editor.BRUSHSIZE), constraints);
            constraints.gridx++;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1;
            add(editor.size, constraints);

            if (editor.showSoftnessControls()) {
                // Brush Softness
                constraints.gridx = 0;
                constraints.weightx = 0f;
                constraints.gridy++;
                constraints.fill = GridBagConstraints.NONE;
                add(new JLabel(editor.BRUSHSOFTNESS), constraints);
                constraints.gridx++;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                constraints.weightx = 1;
                add(editor.softness, constraints);
            }
           
            // A color change re-runs updateSettings on the event thread, which reapplies the
            // non-Color rule and redraws icons. It is ignored until init is set.
            ColorObservable.delayed.addObserver(new Observer() {

                public void update(Observable observable, Object obj) {

                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {

                            if (!editor.init) {
                                return;
                            }
                            editor.updateSettings();

                        }

                    });

                }

            });

        }

    }



    /**
     * Redraws the list icons on a newly started thread. It is skipped when a canvas exists but is
     * not in brush mode; with no canvas at all it still runs. forceUpdate only clears iconPaint,
     * and cached icons are reused either way.
     */
    final void updateBrushes(boolean forceUpdate) {

        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
        if (vcp != null && vcp.getMode() != ImageBlenderPreview.BRUSH_MODE) {
            return;
        }

        if (forceUpdate) {
            iconPaint = null;
        }
        Thread t = new Thread(simplePanel.updateBrushesRunnable);
        t.start();

    }

    /**
     * Paints the brush tip and a sample stroke with the brush into the given image.
     */
    final void updateIcon(BufferedImage image, AbstractBrush brush) {

        // A null paint falls back to gray.
        if (iconPaint == null) {
            iconPaint = Color.gray;
        }

        // Flat brushes get a softness of .05 for the preview; 3D brushes are drawn with whatever
        // softness the caller set.
        if (!brush.get3D()) {
            brush.setSoftness(.05f);
        }

        // The full tip is drawn in an iconHeight square, 32 by 32 with the default sizes, at the
        // icon's left edge.
        BufferedImage brushImage = ImageUtilities.checkoutImage(iconHeight, iconHeight,
                BufferedImage.TYPE_INT_ARGB);

        brush.getImage(brushImage, iconPaint);

        Graphics2D g = image.createGraphics();
        Painter.setQuality(g, 1);

        Color c = g.getColor();

        // The Clear composite makes the whole icon transparent whatever the paint is; the previous
        // composite is then restored for the drawing that follows.
        Composite comp = g.getComposite();
        g.setComposite(AlphaComposite.Clear);
        g.setPaint(iconPaint);
        g.fillRect(0, 0, iconWidth, iconHeight);
        g.setComposite(comp);

        g.setColor(c);

        g.drawImage(brushImage, 0, 0, null);

        // A half-height tip, 16 by 16 by default, is stamped along the sample stroke.
        int sSize = iconHeight / 2;

        int strokeW = iconWidth - iconHeight - sSize * 2;

        float q = strokeW * .25f;

        BufferedImage weeBrushImage = ImageUtilities.checkoutImage(sSize, sSize,
                BufferedImage.TYPE_INT_ARGB);
        brush.getImage(weeBrushImage, iconPaint);

        PathPainter.paint(g, getStrokePath(), weeBrushImage, iconPaint);

        // Both scratch images go back to the pool after drawing, while the target image stays with
        // the caller.
        ImageUtilities.checkinImage(weeBrushImage);
        ImageUtilities.checkinImage(brushImage);

        g.dispose();

    }

    /**
     * Sample stroke path, built on first use from iconWidth and iconHeight and reused for every
     * icon after that.
     */
    GeneralPath strokePath = null;

    /**
     * With the default 210 by 32: sSize is 16, strokeW 146 and q 36.5, and the stroke starts at x
     * 48, mid height 16. The first curve bends toward y 5 with control x 100.5 and ends at x 121.
     * The second bends toward y 27 with control x 141.5 and ends at x 194, 16 pixels inside the
     * right edge. The result is an S shape to the right of the tip.
     */
    private GeneralPath getStrokePath() {
        if (strokePath == null) {
            int sSize = iconHeight / 2;

            int strokeW = iconWidth - iconHeight - sSize * 2;

            float q = strokeW * .25f;

            int cx = iconHeight + sSize;

            strokePath = new GeneralPath();

            strokePath.moveTo(cx, iconHeight / 2);
            strokePath.curveTo(cx + q + sSize, 5, cx + q + sSize, 5, cx + q * 2, iconHeight / 2);
            cx = (int) (cx + q * 2);
            strokePath.curveTo(cx + q - sSize, iconHeight - 5, cx + q - sSize, iconHeight - 5, iconWidth
                    - sSize, iconHeight / 2);
        }
       return strokePath;
    }

    /**
     * The panel is shown only when the leading selection passes acceptsObject.
     */
    public boolean shouldShow() {

        Object obj = getLeadingSelection();
        return acceptsObject(obj);
        
    }

    /**
     * Accepts only a VisualImage, and only while a canvas exists and is in brush mode; null or any
     * other object returns false.
     */
    public boolean acceptsObject(Object obj) {

        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
        if (vcp == null) {
            return false;
        }

        int mode = vcp.getMode();
        if (mode == ImageBlenderPreview.BRUSH_MODE) {
            return obj instanceof VisualImage;

        }

        return false;

    }

    /**
     * When this returns false, updateSettings hides the color-cycle checkbox.
     */
    protected boolean showColorCycle() {
        return false;
    }

    /**
     * Set by the job queued in getPanel or by updatePanel; updateSettings and the color observer
     * return early until then.
     */
    boolean init = false;
    /**
     * Runs only while brushesHash is null. It fetches the brush table, sorts the names in String
     * natural order, creates one blank iconWidth by iconHeight label per name and replaces the
     * model's contents. The model must already exist.
     */
    private void loadBrushes() {
        
        if (brushesHash == null){

            Vector brushes = new Vector();
            brushes.clear();
            
            
            brushesHash = Brushes.getBrushes();
            Enumeration e = brushesHash.keys();
            while (e.hasMoreElements()) {
    
                String key = (String) e.nextElement();
                brushes.add(key);
    
            }
            Collections.sort(brushes);
    
            labels = new JLabel[brushes.size()];
    
            for (int i = 0; i < labels.length; i++) {
    
                JLabel l = new JLabel();
                l.setIcon(new ImageIcon( ImageUtilities.createManagedImage(
                        iconWidth, iconHeight, BufferedImage.TYPE_INT_ARGB)));
                // The name links the label to its brush. The label carries no text, so the list
                // shows icons only.
                l.setName((String) brushes.get(i));
                labels[i] = l;
    
            }
                       
            model.removeAllElements();
            for (int i = 0; i < labels.length; i++) {
                model.add(i, labels[i]);
            }
            
        }
        
    }

    /**
     * Pushes the stored preferences into the controls, then redraws icons. It returns early before
     * init, when the editor should not show, or when there is no canvas. adjustingControls is held
     * while the values are set.
     */
    protected void updateSettings() {

        if (!init) {
            return;
        }
        if (!shouldShow()) {
            return;
        }
        
        loadBrushes();

        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
        if (vcp == null) {
            return;
        }

        mode = vcp.getMode();
        adjustingControls = true;

        // Brush type
        String s = PreferenceManager.roaming.getString( type_pref, Brushes.DEFAULT_BRUSH);

        for (int i = 0; i < list.getModel().getSize(); i++) {
            JLabel l = (JLabel) list.getModel().getElementAt(i);
            if (l.getName().equals(s)) {

                list.setSelectionInterval(i, i);

                list.getCellBounds(i, i);

                currentBrush = (AbstractBrush) brushesHash.get(l.getName());

                boolean h3 = currentBrush.has3D();
                threedButton.setEnabled(h3);
                if (h3) {
                    flatButton.setSelected(!currentBrush.get3D());
                    threedButton.setSelected(currentBrush.get3D());
                    softness.setEnabled(!currentBrush.get3D()
                            && currentBrush.hasSoftness());
                } else {
                    flatButton.setSelected(true);
                    threedButton.setSelected(false);
                    softness.setEnabled(currentBrush.hasSoftness());
                }

            }
        }

        // Size
        try {
            // Each read is wrapped separately, so a failing read or set leaves that one control
            // unchanged while the rest still apply.
            float f = PreferenceManager.roaming.getFloat(
                    size_pref,
                    25f);
            size.setFloatValue(f);
        } catch (Exception e) {
        }
        // Softness
        try {
            float f2 = PreferenceManager.roaming.getFloat(
                    softness_pref,
                    Brushes.DEFAULT_SOFTNESS);
            // Scales the stored fraction back to slider units; for example, 0.25 shows as 25.
            softness.setFloatValue(f2 * 100f);
        } catch (Exception e) {
        }

        // Colorcycle
        try {
            boolean b = PreferenceManager.roaming.getBoolean( Brush.brush_colorcycle,
                    true);
            colorCycle.setSelected(!b);
        } catch (Exception e) {
        }

        try {
            // The stored 3D flag overrides the toggle states chosen from the brush above. Softness
            // is enabled only in flat mode, and then only if the brush supports it or no brush is
            // known.
            boolean b2 = PreferenceManager.roaming.getBoolean( Brush.brush_3D, false);
            flatButton.setSelected(!b2);
            threedButton.setSelected(b2);
            if (currentBrush != null) {
                softness.setEnabled(!b2 && currentBrush.hasSoftness());
            } else {
                softness.setEnabled(!b2);
            }
        } catch (Exception e) {
        }

        // Same non-Color rule as in the list listener, applied last so it takes precedence over
        // the stored 3D flag.
        Paint p = ColorObservable.immediate.getColor();
        if (!(p instanceof Color)) {
            PreferenceManager.roaming.setBoolean( Brush.brush_3D, false);
            flatButton.setSelected(true);
            threedButton.setEnabled(false);
            if (currentBrush != null) {
                softness.setEnabled( currentBrush.hasSoftness());
            } else {
                softness.setEnabled(true);
            }
        }

        colorCycle.setVisible(showColorCycle());
        adjustingControls = false;

        // Icons are redrawn after adjustingControls has been cleared.
        updateBrushes(true);

    }


    /**
     * The pending init job. Once set it is never cleared, so getPanel queues at most one job.
     */
    Job job = null;
    /**
     * Creates the panel on first call. Full initialisation is deferred to a background job that
     * sets init and has the controls filled on the event thread. Until it runs, updateSettings and
     * the color observer do nothing. The job field ensures only one such job is queued.
     */
    public JPanel getPanel() {

        if (simplePanel == null) {
            simplePanel = new SimplePanel(this);

        } 
        if (!init && job == null) {

            job = new Job() {

                public void run() {

                    try {
                        // Waits about 10 ms before setting init; if interrupted it yields instead.
                        Thread.sleep(10);
                    } catch (Exception e) {
                        Thread.yield();
                    }
                    init = true;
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
     * Sets init itself before checking it, so a direct call enables updateSettings even if the
     * background job has not run yet. It does nothing more when there is no canvas.
     */
    public void updatePanel() {

        init = true;
     
        if (!init) {
            return;
        }
        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
        if (vcp == null) {
            return;
        }
        updateSettings();
       
    }

    /**
     * Renders each JLabel entry by copying its icon, and its text if showText is set, onto the
     * default renderer's label, with an inset border and selection colors.
     */
    class ListCellRendererUI extends DefaultListCellRenderer {

        int           inset;

        boolean             showText;

        protected Color     selectedColor;

        protected Color     lightSelectedColor;


        public ListCellRendererUI() {
            this(true);
        }


        public ListCellRendererUI(boolean showText) {

            inset = 5;
            selectedColor = SystemColor.textHighlight;
            lightSelectedColor = new Color(211, 243, 255);

            this.showText = showText;

            // On Windows the selection background is a fixed RGB color instead of the system
            // highlight.
            if (OSTricks.usingWindows) {

                selectedColor = new Color(152, 184, 254);

            }

        }


        public ListCellRendererUI(boolean showText, int inset) {
            this(showText);
            this.inset = inset;
        }


        public Component getListCellRendererComponent(JList list,
                                                      final Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean hasFocus) {

            // A disabled list draws no row as selected.
            if (!list.isEnabled()) {
                isSelected = false;
            }
            JLabel label = (JLabel) super.getListCellRendererComponent(list,
                    value, index, isSelected, hasFocus);
            // Values that are not JLabels keep the default renderer's output.
            if (value instanceof JLabel) {
                JLabel t = (JLabel) value;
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
                label.setBackground((isSelected) ? selectedColor
                        : SystemColor.text);
                label.setForeground((isSelected) ? SystemColor.textHighlightText
                        : SystemColor.textText);
            }

            return label;

        }

    }
}
