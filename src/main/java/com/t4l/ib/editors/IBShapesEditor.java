/*
 * Builds the side panel for choosing a shape and how it is drawn: a wrapping icon list of snippet
 * shapes, fill and spin radio pairs, and a width slider. Each control writes its value to the
 * roaming preferences under the Shapes keys. getPanel returns the panel at once but queues a
 * background job that sets init and then runs updatePanel on the event thread. updateSettings
 * fills the list once, with bundled snippets first and then those from a found "Cool Shapes"
 * folder, and restores the controls and selection from preferences. Icons load on a separate
 * thread that walks the queued labels, and the editor is offered only in shapes mode for a
 * VisualImage.
 */
package com.t4l.ib.editors;

import com.t4l.OSTricks;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.Shapes;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FixedJList;
import com.t4l.swing.FloatSlider;
import com.t4l.util.win32.registry.Registry;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class IBShapesEditor extends Editor {
    /**
     * Label texts for the panel rows and radio buttons, read by SimplePanel while it builds the
     * layout.
     */
    String SHAPE = "Shape:";

    String FILLED = "Fill:";

    String ANGLED = "Spin:";

    String STROKEWIDTH = "Width:";

    String ON = "On";

    String OFF = "Off";

    /**
     * Preference key holding the list index last picked; updateSettings restores it after checking
     * it against the list size.
     */
    static String LAST_INDEX_KEY = "shapes.lastused.index";

    /**
     * Side length in pixels for list icons; setListIconSize overwrites it.
     */
    int DEFAULT_ICON_SIZE = 41;

    /**
     * This flag and angledSetting mirror the two radio pairs and the Shapes.fillsetting and
     * Shapes.angledsetting preferences.
     */
    boolean filledSetting;

    boolean angledSetting;

    /**
     * Last value read from the width slider, also stored under Shapes.widthsetting.
     */
    float stroke;

    JList list;

    JScrollPane scrollingList;

    DefaultListModel model;

    /**
     * Labels whose icons still need loading, in list order; populateList fills it and
     * updateIconRunnable reads it by index.
     */
    Vector updateIconVector = new Vector();

    FloatSlider strokeWidth;

    JRadioButton filledOn;

    JRadioButton filledOff;

    JRadioButton angledOn;

    JRadioButton angledOff;

    /**
     * Loop flag for updateIconRunnable; populateList sets it to true before starting a thread, and
     * the runnable clears it once it passes the last queued label.
     */
    boolean continueToUpdate = true;

    // Updates the queued label icons one at a time, repainting the list after each.
    Runnable updateIconRunnable = new Runnable() {
        public void run() {
            // The index runs one past the end: with 3 queued labels it updates 0, 1 and 2, then at
            // c == 3 clears the flag, repaints once more and exits.
            int c = 0;
            while (continueToUpdate) {
                if (c < updateIconVector.size()) {
                    FileLabel f = (FileLabel) updateIconVector.get(c);
                    f.updateIcon();
                } else {
                    continueToUpdate = false;
                }
                // Repainting after each label makes icons appear as they load rather than only at
                // the end.
                list.repaint();
                c++;
            }
        }
    };

    /**
     * Raised while code itself changes the radio buttons, so the action events this causes are
     * ignored.
     */
    private boolean adjustingControls = false;

    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Re-entry guard: the setSelected calls below and the restore in updatePanel can fire
            // action events, and returning early keeps those from rewriting the preferences.
            if (adjustingControls) return;
            adjustingControls = true;
            Object src = e.getSource();
            if (src.equals(filledOn)) {
                filledSetting = true;
            } else if (src.equals(filledOff)) {
                filledSetting = false;
            } else if (src.equals(angledOn)) {
                angledSetting = true;
            } else if (src.equals(angledOff)) {
                angledSetting = false;
            }
            // Both settings are written on every click, not only the one that changed.
            PreferenceManager.roaming.setBoolean(Shapes.fillsetting, filledSetting);
            PreferenceManager.roaming.setBoolean(Shapes.angledsetting, angledSetting);
            // The buttons are in no group, so each pair is kept mutually exclusive by setting both
            // states from the flag.
            filledOn.setSelected(filledSetting);
            filledOff.setSelected(!filledSetting);
            angledOn.setSelected(angledSetting);
            angledOff.setSelected(!angledSetting);
            adjustingControls = false;
        }
    };

    int mode;

    /**
     * The SimplePanel constructor assigns list, model, scroll pane, buttons and slider on this
     * editor, so those fields exist only after this initializer runs; actionListener is declared
     * above it and is therefore already set when the panel registers it.
     */
    SimplePanel simplePanel = new SimplePanel(this);

    ApplicationFrame appFrame;

    public IBShapesEditor(ApplicationFrame appFrame) {
        // The selection model goes to Editor, and appFrame is kept so the canvas mode can be read.
        super(appFrame.getSelectionModel());
        this.appFrame = appFrame;
    }

    /**
     * Builds the layout and wires the listeners, writing the created components into the owning
     * editor's fields.
     */
    static class SimplePanel extends JPanel {
        final IBShapesEditor owner;

        public SimplePanel(IBShapesEditor editor) {
            super(new GridBagLayout());
            owner = editor;
            editor.model = new DefaultListModel();
            editor.list = new FixedJList(editor.model);
            editor.list.setCellRenderer(new ListCellRendererUI(editor));
            editor.list.setVisibleRowCount(0);
            editor.list.setValueIsAdjusting(true);
            editor.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            editor.list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
            editor.list.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // On a settled selection, stores the chosen label's file path, or its URL text
                    // for bundled shapes, under Shapes.shape_file, and its index under
                    // LAST_INDEX_KEY.
                    if (!e.getValueIsAdjusting()) {
                        JList list = (JList) e.getSource();
                        int i = list.getSelectedIndex();
                        // The index is -1 when the selection is cleared, for example by
                        // removeAllElements in populateList, and nothing is stored then.
                        if (i < 0) return;
                        Object obj = list.getSelectedValue();
                        if (obj instanceof FileLabel) {
                            FileLabel fl = (FileLabel) obj;
                            String str = null;
                            if (fl.getFile() != null) {
                                str = fl.getFile().getAbsolutePath();
                            } else if (fl.getURL() != null) {
                                str = fl.getURL().toString();
                            }
                            PreferenceManager.roaming.setString(Shapes.shape_file, str);
                            PreferenceManager.roaming.setInt(LAST_INDEX_KEY, i);
                        }
                    }
                }
            });

            editor.scrollingList = new JScrollPane(editor.list, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scrollListSelectionToVisible(editor.scrollingList);

            editor.scrollingList.validate();
            // Pins the scroll pane to its preferred width and a fixed 130 pixel height, so the
            // wrapped list scrolls vertically instead of growing.
            Dimension d = editor.scrollingList.getPreferredSize();
            editor.scrollingList.setMinimumSize(new Dimension(d.width, 130));
            editor.scrollingList.setPreferredSize(new Dimension(d.width, 130));
            editor.scrollingList.setMaximumSize(new Dimension(d.width, 130));
            editor.scrollingList.validate();

            editor.filledOn = new JRadioButton(editor.ON);
            editor.filledOff = new JRadioButton(editor.OFF);
            editor.angledOn = new JRadioButton(editor.ON);
            editor.angledOff = new JRadioButton(editor.OFF);

            editor.filledOn.addActionListener(editor.actionListener);
            editor.filledOff.addActionListener(editor.actionListener);
            editor.angledOn.addActionListener(editor.actionListener);
            editor.angledOff.addActionListener(editor.actionListener);

            JPanel filledPanel = new JPanel();
            filledPanel.add(editor.filledOn);
            filledPanel.add(editor.filledOff);
            JPanel angledPanel = new JPanel();
            angledPanel.add(editor.angledOn);
            angledPanel.add(editor.angledOff);

            // The slider ranges from 1.0 to 25.0, and each change is stored at once, including the
            // change made when updateSettings restores the saved width.
            editor.strokeWidth = new FloatSlider(1.0f, 25.0f);
            editor.strokeWidth.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    editor.stroke = editor.strokeWidth.getFloatValue();
                    PreferenceManager.roaming.setFloat(Shapes.widthsetting, editor.stroke);
                }
            });

            setOpaque(false);
            // Row 0 holds the "Shape:" label across two columns and row 1 holds the list, the only
            // row with vertical weight; the fill, spin and width rows follow with right-aligned
            // labels in column 0 and controls in column 1.
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 0.0;
            c.gridwidth = 2;
            c.anchor = GridBagConstraints.WEST;
            add(new JLabel(editor.SHAPE), c);

            c.fill = GridBagConstraints.BOTH;
            c.insets = normalInsets;
            c.gridy++;
            c.weighty = 1.0;
            c.anchor = GridBagConstraints.CENTER;
            add(editor.scrollingList, c);

            c.gridwidth = 1;
            c.weighty = 0.0;
            c.gridx = 0;
            c.weightx = 0.0;
            c.gridy++;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.EAST;
            add(new JLabel(editor.FILLED), c);
            c.gridx++;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            add(filledPanel, c);

            c.gridx = 0;
            c.gridy++;
            c.anchor = GridBagConstraints.EAST;
            add(new JLabel(editor.ANGLED), c);
            c.gridx++;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            add(angledPanel, c);

            c.gridwidth = 1;
            c.anchor = GridBagConstraints.EAST;
            c.gridx = 0;
            c.weightx = 0.0;
            c.gridy++;
            add(new JLabel(editor.STROKEWIDTH), c);
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            // Only the slider stretches horizontally, taking the spare width.
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            add(editor.strokeWidth, c);
        }
    }

    /**
     * Looks for the "Cool Shapes" folder, first on Windows under the registry media folder and
     * otherwise through MiscIO.findFile, and returns it only if it exists, else null.
     */
    public static File findDefaultDirectory() {
        File folder = null;
        if (OSTricks.usingWindows) {
            String path = Registry.getT4LMediaFolder() + File.separator + "Cool Shapes";
            if (path != null) {
                File f = new File(path);
                if (f.exists() && f.canRead() && f.isDirectory()) {
                    folder = f;
                }
            }
        }
        // searchedYet is a local that starts false, so the lookup below is made with System.out.
        boolean searchedYet = false;

        if (folder == null) {
            if (!searchedYet) {
                folder = MiscIO.findFile("Cool Shapes", System.out);
                searchedYet = true;
            } else {
                folder = MiscIO.findFile("Cool Shapes", null);
            }
        }

        if (folder != null) {
            if (folder != null) {
                if (folder.exists()) {
                    return folder;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Empty 5-pixel border given to each created label.
     */
    Border labelBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);

    /**
     * Bundled shapes arrive as URLs and get a ShapesFileLabel; folder shapes arrive as Files and
     * get a plain FileLabel; both use the current icon size.
     */
    private FileLabel createLable(Object src) {
        FileLabel label = null;
        if (src instanceof URL) {
            label = new ShapesFileLabel(this, (URL) src, false, DEFAULT_ICON_SIZE);
        } else if (src instanceof File) {
            label = new FileLabel((File) src, null, false, DEFAULT_ICON_SIZE);
        }
        label.setBorder(labelBorder);
        return label;

    }

    /**
     * FileLabel for bundled shapes whose thumbnail is read from the snippet URL itself.
     */
    static class ShapesFileLabel extends FileLabel {
        final IBShapesEditor owner;

        public ShapesFileLabel(IBShapesEditor editor, URL url, boolean b, int default_icon_size) {
            super(url, null, b, default_icon_size);
            owner = editor;
        }

        protected URL getThumbnailURL() {
            return getURL();
        }
    }

    /**
     * Folder listed last; a repeat call for the same folder returns before listing it again.
     */
    File currentDir = null;

    /**
     * Clears the list and icon queue, adds the bundled snippets found as resources, then the
     * visible snippet files of dir, and starts an icon-loading thread; every path returns null.
     */
    private String populateList(File dir) {
        int p = 0;
        model.removeAllElements();
        updateIconVector.clear();

        String base = "resources/shapes/";
        String[] premade = new String[] {"circle.snippet", "square.snippet", "triangle.snippet", "roundedrect.snippet", "star.snippet", "diamond.snippet",
                "cross.snippet"};

        for (int i = 0; i < premade.length; i++) {
            String cur = premade[i];

            // The ImageBlender class is looked up once and cached in the static imageBlenderClass,
            // and each relative name such as "resources/shapes/circle.snippet" is resolved against
            // its package.
            Class c1 = imageBlenderClass;
            if (c1 == null) {
                try {
                    c1 = Class.forName("com.t4l.ib.ImageBlender");
                } catch (ClassNotFoundException e1) {
                    throw new NoClassDefFoundError(e1.getMessage());
                }
                imageBlenderClass = c1;
            }
            URL url = c1.getResource(base + cur);
            // Bundled snippets missing from the class path are skipped, so p counts only the
            // labels actually added.
            if (url != null) {
                FileLabel label = createLable(url);
                model.add(p++, label);
                updateIconVector.add(label);
            }
        }

        if (dir != null) {
            // These early returns leave the bundled labels in the list but start no icon thread.
            if (dir.equals(currentDir)) return null;
            currentDir = dir;

            File[] dlist = null;
            if (!dir.exists()) return null;
            if (!dir.isDirectory()) return null;

            dlist = dir.listFiles();
            if (dlist == null) return null;

            for (int i = 0; i < dlist.length; i++) {
                File file = dlist[i];
                String name = file.getName();
                // Hidden files and the folder's index icon file are skipped.
                if (file.isHidden() || name.equals(FileLabel.INDEX_ICON)) continue;

                FilenameFilter f = new SuffixFileFilter(new String[] {"snippet"});
                if (!f.accept(file.getParentFile(), file.getName())) continue;

                FileLabel label = createLable(file);
                model.add(p++, label);
                updateIconVector.add(label);
            }

            // Rescales every list icon to DEFAULT_ICON_SIZE, refreshes the list UI and scrolls
            // back to the top on the event thread.
            setListIconSize(DEFAULT_ICON_SIZE);
            list.updateUI();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    list.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
                }
            });
            // Reset before starting so the runnable loops again even if an earlier run cleared the
            // flag.
            continueToUpdate = true;

            Thread t = new Thread(updateIconRunnable, "hi");
            t.start();
        } else {
            // With no folder only the bundled shapes are listed, and their icons still load on a
            // new thread.
            continueToUpdate = true;
            Thread t = new Thread(updateIconRunnable, "hi");
            t.start();
        }

        return null;
    }

    /**
     * Stores s as the new size and, when it is positive, replaces each label's icon with a
     * fast-scaled square copy, so s = 41 gives 41×41 icons whatever the source size; it expects
     * each icon to be an ImageIcon.
     */
    public void setListIconSize(int s) {
        this.DEFAULT_ICON_SIZE = s;
        if (DEFAULT_ICON_SIZE > 0) {
            int size = list.getModel().getSize();
            for (int i = 0; i < size; i++) {
                FileLabel item = (FileLabel) list.getModel().getElementAt(i);
                Image image = ((ImageIcon) item.getIcon()).getImage();
                ImageIcon icon = new ImageIcon(image.getScaledInstance(DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE, Image.SCALE_FAST));
                item.setIcon(icon);
            }
        }
    }

    /**
     * Shown only when acceptsObject accepts the leading selection.
     */
    public boolean shouldShow() {
        Object obj = getLeadingSelection();
        return acceptsObject(obj);
    }

    /**
     * Accepts only VisualImage objects, and only while the canvas panel is in SHAPES_MODE.
     */
    public boolean acceptsObject(Object obj) {
        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
        int mode = vcp.getMode();
        if (mode == ImageBlenderPreview.SHAPES_MODE) {
            return obj instanceof VisualImage;
        } else {
            return false;
        }
    }

    /**
     * Makes the list fill happen once per editor, on the first updateSettings after init.
     */
    boolean listPopulated = false;

    /**
     * Does nothing until the background job sets init, then restores fill, spin and width from
     * preferences (defaults false, false and 2.0) and the last list index.
     */
    private void updateSettings() {
        if (!init) return;
        try {
            if (!listPopulated) {
                File dir = findDefaultDirectory();
                populateList(dir);
                listPopulated = true;
            }

            angledSetting = PreferenceManager.roaming.getBoolean(Shapes.angledsetting, false);
            filledSetting = PreferenceManager.roaming.getBoolean(Shapes.fillsetting, false);
            filledOn.setSelected(filledSetting);
            filledOff.setSelected(!filledSetting);
            angledOn.setSelected(angledSetting);
            angledOff.setSelected(!angledSetting);
            strokeWidth.setFloatValue(PreferenceManager.roaming.getFloat(Shapes.widthsetting, 2.0f));
            int sel = PreferenceManager.roaming.getInt(LAST_INDEX_KEY, -1);
            // A stored index past the end, such as 9 when 7 shapes are listed, is treated as no
            // selection.
            if (sel >= list.getModel().getSize()) sel = -1;
            // With no usable index the first entry is chosen and saved as the current shape at
            // index 0.
            if (sel == -1) {
                Object obj = list.getModel().getElementAt(0);
                if (obj instanceof FileLabel) {
                    FileLabel fl = (FileLabel) obj;
                    String str = null;
                    if (fl.getFile() != null) {
                        str = fl.getFile().getAbsolutePath();
                    } else if (fl.getURL() != null) {
                        str = fl.getURL().toString();
                    }
                    PreferenceManager.roaming.setString(Shapes.shape_file, str);
                    PreferenceManager.roaming.setInt(LAST_INDEX_KEY, 0);
                    sel = 0;
                }
            }
            // Setting the index fires the list listener, which stores the shape preference again.
            list.setSelectedIndex(sel);
        } catch (Exception e) {
        }
    }

    Job job = null;

    /**
     * Set by the background job; until then updateSettings returns at once.
     */
    boolean init = false;

    static Class imageBlenderClass;

    /**
     * Returns the panel at once. On the first call before init, it queues a priority-50 job on the
     * background JobManager that sleeps 10 ms, sets init and schedules updatePanel on the Swing
     * event thread.
     */
    public JPanel getPanel() {
        if (!init && job == null) {
            job = new Job() {
                public void run() {
                    try {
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
     * Raises adjustingControls so the radio setSelected calls made while restoring settings don't
     * re-enter the action listener.
     */
    public void updatePanel() {
        adjustingControls = true;
        updateSettings();
        adjustingControls = false;
    }

    /**
     * Copies each label's icon, and its text unless showText is false, onto the default cell
     * label, adding an inset border and selection colors.
     */
    static class ListCellRendererUI extends DefaultListCellRenderer {
        int inset;

        boolean showText;

        protected Color selectedColor;

        protected Color lightSelectedColor;

        final IBShapesEditor owner;

        public ListCellRendererUI(IBShapesEditor editor) {
            this(editor, true);
        }

        public ListCellRendererUI(IBShapesEditor editor, boolean showText) {
            owner = editor;
            inset = 5;
            selectedColor = SystemColor.textHighlight;
            lightSelectedColor = new Color(0xD3, 0xF3, 0xFF);
            this.showText = showText;
            // On Windows the selection background is a fixed color instead of the system
            // highlight.
            if (OSTricks.usingWindows) {
                selectedColor = new Color(0x98B8FE);
            }
        }

        public ListCellRendererUI(IBShapesEditor editor, boolean showText, int inset) {
            this(editor, showText);
            this.inset = inset;
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
            // A disabled list draws no selection.
            if (!list.isEnabled()) {
                isSelected = false;
            }
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);

            // Values that aren't labels keep the default rendering.
            if (value instanceof JLabel) {
                JLabel t = (JLabel) value;
                if (showText) {
                    label.setText(t.getText());
                } else {
                    label.setText("");
                }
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
