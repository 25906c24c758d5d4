/*
 * Builds and drives the side panel for the image blender: a folder chooser, a thumbnail list or
 * single-file picker, a blend-type toggle group and a size slider. Every control writes its choice
 * straight into PreferenceManager.roaming under the Blender keys, and updateSettings reads those
 * keys back to restore the controls. Folder names come from the subfolders of a "Blenders" media
 * folder, and choosing one fills the list through populateList, which starts a background thread
 * to refresh each thumbnail. The editor is offered only while the canvas is in the blender mode
 * and the leading selection is a VisualImage.
 */
package com.t4l.ib.editors;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.widgets.SmallButtonsWidget;
import com.t4l.error.ErrorManager;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.Blender;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FixedJList;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;
import com.t4l.util.win32.registry.Registry;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.CardLayout;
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
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Editor for blender settings that owns the Swing widgets; SimplePanel builds them and stores them
 * back into these package-level fields, so they stay null until getPanel or updatePanel has run.
 */
public class IBBlenderEditor extends Editor
{

    /**
     * Localized display names for the category folders, loaded once by populateComboBox from
     * index.properties in the Blenders folder; a folder whose name has no entry keeps its own
     * name.
     */
    Strings strings;
    String BLENDERTYPE = "Type:";
    String STROKEWIDTH = "Size:";
    String BROWSE_BUTTON = "Browse...";
    JToggleButton splatterButton;
    JToggleButton rollerButton;
    JToggleButton stampButton;
    JList list;
    JScrollPane scrollingList;
    DefaultListModel model;
    /**
     * Files shown in the thumbnail list, in the same order as the list model, rebuilt on each
     * populateList.
     */
    File fileList[];
    JComboBox comboBox;
    JLabel chooseFileLabel;
    JButton browseButton;
    FileLabel browsedFileLabel;
    JPanel cardPanel;
    CardLayout cards;
    /**
     * Accepts a file that passes the graphic-file filter or has the "snippets" suffix;
     * populateList tries it only after ImageUtilities.accepts has turned the file down.
     */
    FilenameFilter combinedFilter = new CombinedFilenameFilter(
            new FilenameFilter[]
            {
                Tech4Learning.getGraphicFileFilter(), new SuffixFileFilter(new String[]
                {
                    "snippets"
                })
            }, "Supported Images");
    /**
     * Thumbnail edge in pixels for the list; setListIconSize overwrites it, so it is shared state
     * rather than a fixed default.
     */
    int DEFAULT_ICON_SIZE = 55;
    SmallButtonsWidget typeButtons;
    FloatSlider thicknessSlider;
    /**
     * Created lazily by getPanel or updatePanel, whichever runs first, and reused after that.
     */
    SimplePanel simplePanel;
    boolean adjustingControls = false;
    ApplicationFrame appFrame;

    /**
     * Hands the frame's selection model to Editor so that getLeadingSelection reflects the canvas
     * selection.
     */
    public IBBlenderEditor(ApplicationFrame appFrame)
    {
        super(appFrame.getSelectionModel());
        this.appFrame = appFrame;
    }

    /**
     * Lets the user pick one image file from disk for the "From File" card, shows it in the
     * preview label and stores its absolute path as the blender file before refreshing the panel.
     */
    final void browseForFile()
    {
        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();

        FilenameFilter filenamefilter = new CombinedFilenameFilter(new FilenameFilter[]
        {
            Tech4Learning.getGraphicFileFilter(), ImageUtilities.getFilenameFilter()
        }, "Supported Images");
        File file = MiscIO.openFileDialog(null, vcp.getApplicationFrame(), filenamefilter, "Supported Images");
        // A cancelled dialog ends the method with an exception, so the label and the stored path
        // keep their earlier values.
        if (file == null)
            throw new UserCancelledException();
        browsedFileLabel.setFile(file);
        browsedFileLabel.updateIcon();
        // Stores the choice before updatePanel, because updateSettings reads Blender.blender_file
        // to decide what the browse card shows.
        PreferenceManager.roaming.setString(Blender.blender_file, file.getAbsolutePath());
        updatePanel();
    }
    /**
     * Prefix for the key that remembers the selected thumbnail of each category; the combo box
     * index is appended, so the key for index 2 is "ibBlenderEditor.last.key2".
     */
    String LAST_CAT_SEL_KEY = "ibBlenderEditor.last.key";

    /**
     * The editor's actual panel: the constructor builds every widget and wires it to the
     * preferences, populateComboBox and populateList load the folder contents, and updateSettings
     * pushes stored preferences back into the widgets.
     */
    static class SimplePanel extends JPanel
    {

        /**
         * Held by populateComboBox and populateList so that a folder scan and a list rebuild do
         * not interleave.
         */
        private final Object synchronizationLock;
        /**
         * Folder whose files are in the list; populateList compares against it to skip a reload of
         * the same folder.
         */
        File currentDir;
        /**
         * Labels whose full icons still need loading; populateList swaps in a new vector, and the
         * background worker stops when it sees that its own vector is no longer the current one.
         */
        Vector updateIconVector;
        boolean continueToUpdate;
        Runnable updateIconRunnable;
        /**
         * Lets only the first folder search in findDefaultDirectory pass System.out to
         * MiscIO.findFile; later searches pass null.
         */
        boolean searchedYet;
        final IBBlenderEditor blenderEditor;

        public SimplePanel(IBBlenderEditor editor)
        {
            super(new GridBagLayout());
            blenderEditor = editor;
            synchronizationLock = new Object();
            currentDir = null;
            updateIconVector = new Vector();
            continueToUpdate = true;
            updateIconRunnable = new Runnable()
            {

                public void run()
                {
                    // The index only moves forward, so labels added to updateIconVector after this
                    // pass has reached the end are never refreshed. The loop ends when c reaches
                    // the vector's size, when populateList replaces the vector, or when
                    // continueToUpdate is cleared.
                    final Vector v = updateIconVector;
                    int c = 0;
                    while (continueToUpdate && v == updateIconVector)
                    {
                        if (c < v.size())
                        {
                            final FileLabel f = (FileLabel) v.get(c);
                            // Each label is refreshed on the event thread, and only while its
                            // folder is still shown. Only repaint is asked of the list here; the
                            // list model is not changed.
                            try
                            {
                                SwingUtilities.invokeAndWait(new Runnable()
                                {

                                    public void run()
                                    {
                                        if (v == updateIconVector)
                                        {
                                            f.updateIcon();
                                            blenderEditor.list.repaint();
                                        }
                                    }
                                });
                            }
                            catch (Exception e)
                            {
                                // Any failure while waiting on the event thread is printed and
                                // ends this pass, leaving the remaining labels with their first
                                // icons.
                                ErrorManager.println(e);
                                return;
                            }
                        }
                        else
                        {
                            break;
                        }
                        c++;
                    }
                }
            };
            searchedYet = false;
            GridBagConstraints c = new GridBagConstraints();
            // One listener serves the three type toggles, the category combo box and the browse
            // button, telling them apart by event source; each type button stores its mode
            // constant under Blender.blender_type.
            ActionListener actionListener = new ActionListener()
            {

                public void actionPerformed(ActionEvent e)
                {
                    Object src = e.getSource();
                    if (src == blenderEditor.splatterButton)
                    {
                        PreferenceManager.roaming.setInt(Blender.blender_type, Blender.MODE_SPLATTER);
                    }
                    else if (src == blenderEditor.rollerButton)
                    {
                        PreferenceManager.roaming.setInt(Blender.blender_type, Blender.MODE_ROLLER);
                    }
                    else if (src == blenderEditor.stampButton)
                    {
                        PreferenceManager.roaming.setInt(Blender.blender_type, Blender.MODE_STAMP);
                    }
                    else if (src == blenderEditor.comboBox)
                    {
                        Object obj = blenderEditor.comboBox.getSelectedItem();
                        // The "From File" entry swaps in the browse card and stores ".browse" as
                        // the last category, which updateSettings later tests for.
                        if (obj == blenderEditor.chooseFileLabel)
                        {
                            blenderEditor.cards.show(blenderEditor.cardPanel, "browse");
                            PreferenceManager.roaming.setString("blender.lastcat",
                                    ".browse");
                        }
                        else
                        {
                            blenderEditor.cards.show(blenderEditor.cardPanel, "list");
                            // Each folder entry keeps its folder's absolute path in its component
                            // name, so that name is both the folder to list and the value stored
                            // under "blender.lastcat".
                            populateList(new File(((JLabel) obj).getName()));
                            PreferenceManager.roaming.setString("blender.lastcat",
                                    ((JLabel) obj).getName());
                            // Reapplies the stored size, type and per-category thumbnail choice
                            // now that the list holds the new folder's files.
                            updateSettings();
                        }
                    }
                    else if (src == blenderEditor.browseButton)
                    {
                        blenderEditor.browseForFile();
                    }
                    if (blenderEditor.adjustingControls)
                    {
                        return;
                    }
                }
            };
            ImageIcon splatterIcon = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/blenderSplatter.png"));
            ImageIcon rollerIcon = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/blenderRoller.png"));
            ImageIcon stampIcon = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/blenderStamp.png"));
            editor.splatterButton = new JToggleButton(splatterIcon);
            editor.rollerButton = new JToggleButton(rollerIcon);
            editor.stampButton = new JToggleButton(stampIcon);
            editor.splatterButton.addActionListener(actionListener);
            editor.rollerButton.addActionListener(actionListener);
            editor.stampButton.addActionListener(actionListener);
            editor.splatterButton.setOpaque(false);
            editor.rollerButton.setOpaque(false);
            editor.stampButton.setOpaque(false);
            editor.splatterButton.setRolloverEnabled(true);
            editor.rollerButton.setRolloverEnabled(true);
            editor.stampButton.setRolloverEnabled(true);
            // The group keeps at most one blend type selected at a time.
            ButtonGroup g = new ButtonGroup();
            g.add(editor.splatterButton);
            g.add(editor.rollerButton);
            g.add(editor.stampButton);
            JToolBar weeToolbar = new JToolBar();
            weeToolbar.setFloatable(false);
            weeToolbar.setBackground(ImageBlender.LIGHT_ORANGE);
            weeToolbar.add(editor.splatterButton);
            weeToolbar.add(editor.rollerButton);
            weeToolbar.add(editor.stampButton);
            MiscAWT.tintPanel(weeToolbar, ImageBlender.LIGHT_ORANGE);
            // Slider spans sizes 25 to 200, and every change is written at once to
            // Blender.blender_size.
            editor.thicknessSlider = new FloatSlider(25F, 200F);
            editor.thicknessSlider.addChangeListener(new ChangeListener()
            {

                public void stateChanged(ChangeEvent arg0)
                {
                    float v = blenderEditor.thicknessSlider.getFloatValue();
                    PreferenceManager.roaming.setFloat(Blender.blender_size, v);
                }
            });
            editor.model = new DefaultListModel();
            editor.list = new FixedJList(editor.model);
            editor.list.setCellRenderer(new ListCellRendererUI(editor));
            // With a visible row count of 0 and the HORIZONTAL_WRAP layout orientation, the icons
            // wrap in rows to fit the width of the viewport.
            editor.list.setVisibleRowCount(0);
            editor.list.setValueIsAdjusting(true);
            editor.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            editor.list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
            editor.list.addListSelectionListener(new ListSelectionListener()
            {

                @Override
                public void valueChanged(ListSelectionEvent e)
                {
                    // Acts only once the selection has settled, and ignores the cleared selection
                    // (index -1) that happens when the model is emptied.
                    if (!e.getValueIsAdjusting())
                    {
                        JList list = (JList) e.getSource();
                        int i = list.getSelectedIndex();
                        if (i < 0)
                        {
                            return;
                        }
                        // Remembers the thumbnail index per category; for example picking
                        // thumbnail 4 while combo index 1 is selected stores 4 under
                        // "ibBlenderEditor.last.key1".
                        PreferenceManager.roaming.setInt(
                                new StringBuffer(String.valueOf(blenderEditor.LAST_CAT_SEL_KEY)).append(
                                blenderEditor.comboBox.getSelectedIndex()).toString(), i);
                        Object obj = list.getSelectedValue();
                        // The chosen thumbnail's file becomes the blender file, the same key the
                        // browse card writes.
                        if (obj instanceof FileLabel)
                        {
                            FileLabel fl = (FileLabel) obj;
                            PreferenceManager.roaming.setString(Blender.blender_file,
                                    fl.getFile().getAbsolutePath());
                        }

                    }
                }
            });
            // The fixed height of 160 below keeps the card the same size whichever folder is
            // shown.
            editor.scrollingList = new JScrollPane(editor.list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            IBBlenderEditor.scrollListSelectionToVisible(editor.scrollingList);
            editor.scrollingList.validate();
            Dimension d = editor.scrollingList.getPreferredSize();
            editor.scrollingList.setMinimumSize(new Dimension(d.width, 160));
            editor.scrollingList.setPreferredSize(new Dimension(d.width, 160));
            editor.scrollingList.setMaximumSize(new Dimension(d.width, 160));
            editor.scrollingList.validate();
            // Filled before the action listener is attached, so the items added here do not
            // trigger a category load.
            editor.comboBox = new JComboBox();
            populateComboBox();
            editor.comboBox.setRenderer(IBBlenderEditor.getLabelCellRenderer());
            editor.comboBox.setFont(IBBlenderEditor.preferedFont);
            editor.comboBox.addActionListener(actionListener);
            editor.browseButton = new JButton(editor.BROWSE_BUTTON);
            editor.browseButton.addActionListener(actionListener);
            // Preview of the file picked through browseForFile; it starts with no file.
            editor.browsedFileLabel = new FileLabel((File) null, (Strings) null,
                    false, 100);
            JPanel previewPanel = new JPanel();
            Dimension pd = new Dimension(160, 120);
            previewPanel.setPreferredSize(pd);


            setBackground(UIManager.getColor("Panel.background"));
            previewPanel.setBorder(new RoundedBorder(ImageBlender.LIGHT_ORANGE));
            MiscAWT.tintPanel(previewPanel, ImageBlender.LIGHT_ORANGE);
            previewPanel.add(editor.browsedFileLabel);
            JPanel browsePanel = new JPanel();
            browsePanel.add(previewPanel);
            browsePanel.add(editor.browseButton);
            editor.cards = new CardLayout();
            editor.cardPanel = new JPanel(editor.cards);
            editor.cardPanel.add(editor.scrollingList, "list");
            editor.cardPanel.add(browsePanel, "browse");
            editor.cards.show(editor.cardPanel, "list");
            setOpaque(false);
            // Grid rows: row 0 is the combo box across both columns, row 1 the card panel, which
            // takes all spare height, row 2 the "Type:" label and toolbar, and row 3 the "Size:"
            // label and slider.
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = IBBlenderEditor.normalInsets;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0D;
            c.weighty = 0.0D;
            c.gridwidth = 2;
            c.anchor = GridBagConstraints.WEST;
            add(editor.comboBox, c);
            c.fill = GridBagConstraints.BOTH;
            c.insets = IBBlenderEditor.normalInsets;
            c.gridy++;
            c.weighty = 1.0D;
            c.anchor = GridBagConstraints.CENTER;
            add(editor.cardPanel, c);
            c.gridwidth = 1;
            c.weighty = 0.0D;
            c.gridy++;
            c.gridx = 0;
            c.weightx = 0.0D;
            c.anchor = GridBagConstraints.EAST;
            add(new JLabel(editor.BLENDERTYPE), c);
            c.gridx++;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            add(weeToolbar, c);
            c.gridwidth = 1;
            c.anchor = GridBagConstraints.EAST;
            c.gridx = 0;
            c.weightx = 0.0D;
            c.gridy++;
            add(new JLabel(editor.STROKEWIDTH), c);
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0D;
            add(editor.thicknessSlider, c);
            // Only folder entries have a component name, so a first item without a name means no
            // category folder was found and the browse card is shown instead of an empty list.
            JLabel l = (JLabel) editor.comboBox.getItemAt(0);
            if (l != null && l.getName() != null)
            {
                editor.cards.show(editor.cardPanel, "list");

            }
            else
            {
                editor.cards.show(editor.cardPanel, "browse");
            }
        }

        /**
         * Adds one combo entry per subfolder of the Blenders folder, then the "From File" entry
         * last. If the folder cannot be found or is not a directory, the method returns before the
         * try, so the combo box stays empty and chooseFileLabel is not set.
         */
        private void populateComboBox()
        {
            synchronized (synchronizationLock)
            {
                File dir = findDefaultDirectory();
                if (dir == null)
                {
                    Exception e =
                            new Exception("Could not find default directory.");
                    ErrorManager.println(e);
                    return;
                }
                if (!dir.exists())
                {
                    return;
                }
                if (!dir.isDirectory())
                {
                    return;
                }
                // The strings are loaded only once, and the lookup runs on the bare folder name,
                // before the path is attached as the component name.
                if (blenderEditor.strings == null)
                {
                    blenderEditor.strings = Strings.getStrings(new File(new StringBuffer().append(dir).append(
                            File.separator).append(
                            "index.properties").toString()));
                }
                try
                {
                    // Only directories become entries; plain files at this level are skipped.
                    File dlist[] = dir.listFiles();
                    for (int i = 0; i < dlist.length; i++)
                    {
                        if (dlist[i].isDirectory())
                        {
                            JLabel l = new JLabel();
                            String text = dlist[i].getName();
                            String localized = blenderEditor.strings.get(text);
                            if (localized != null)
                            {
                                text = localized;
                            }
                            l.setName(dlist[i].getAbsolutePath());
                            l.setText(text);
                            l.setIcon(UIManager.getIcon("FileView.directoryIcon"));
                            l.setFont(IBBlenderEditor.preferedFont);
                            blenderEditor.comboBox.addItem(l);
                        }
                    }
                    return;
                }
                catch (Exception e)
                {
                    // Any failure while listing or building entries is turned into an
                    // IllegalArgumentException, but the finally block still appends the "From
                    // File" entry first.
                    throw new IllegalArgumentException(
                            "Unable to load files from Blenders Media folder.");
                }
                finally
                {
                    // Runs after the loop and after a failure alike, so once the folder has been
                    // found "From File" is always the last combo item.
                    blenderEditor.chooseFileLabel = new JLabel("From File");
                    blenderEditor.chooseFileLabel.setIcon(UIManager.getIcon("FileView.fileIcon"));
                    blenderEditor.chooseFileLabel.setFont(IBBlenderEditor.preferedFont);
                    blenderEditor.comboBox.addItem(blenderEditor.chooseFileLabel);
                }
            }
        }

        /**
         * Replaces the list contents with the displayable files of dir and starts a background
         * pass that loads their full icons. The result is always null. A null dir or the folder
         * already shown returns at once.
         */
        final String populateList(File dir)
        {
            if (dir == null || dir.equals(currentDir))
            {
                return null;
            }
            synchronized (synchronizationLock)
            {
                // currentDir is recorded before the existence checks, so a second call for a
                // missing folder also returns at once, with the list left empty by the first call.
                currentDir = dir;
                blenderEditor.model.removeAllElements();
                int p = 0;
                File dlist[] = null;
                if (!dir.exists())
                {
                    return null;
                }
                if (!dir.isDirectory())
                {
                    return null;
                }
                dlist = dir.listFiles();
                if (dlist == null)
                {
                    return null;
                }
                Vector tempFileList = new Vector();
                updateIconVector = new Vector();
                for (int i = 0; i < dlist.length; i++)
                {
                    File file = dlist[i];
                    String name = file.getName();
                    // Hidden files, the folder's index icon file and subfolders are skipped; other
                    // files are kept if ImageUtilities accepts them or the combined filter does.
                    if (!file.isHidden())
                    {
                        if (!name.equals(FileLabel.INDEX_ICON))
                        {
                            if (!file.isDirectory())
                            {
                                if (ImageUtilities.accepts(file))
                                {
                                    tempFileList.add(file);
                                    FileLabel label =
                                            new FileLabel(file, null,
                                            false, blenderEditor.DEFAULT_ICON_SIZE);
                                    // The model, fileList and updateIconVector all receive the
                                    // same files in the same order, so index i refers to one file
                                    // in all three.
                                    blenderEditor.model.add(p++, label);
                                    updateIconVector.add(label);
                                }
                                else if (blenderEditor.combinedFilter.accept(file.getParentFile(), file.getName()))
                                {
                                    tempFileList.add(file);
                                    FileLabel label =
                                            new FileLabel(file, null,
                                            false, blenderEditor.DEFAULT_ICON_SIZE);
                                    blenderEditor.model.add(p++, label);
                                    updateIconVector.add(label);
                                }
                            }
                        }
                    }
                }
                // Rescales each new label's first icon to the current thumbnail size before the
                // list is shown.
                setListIconSize(blenderEditor.DEFAULT_ICON_SIZE);
                blenderEditor.list.updateUI();
                // Queued on the event thread so the scroll to the top happens after the list has
                // laid out its new contents.
                SwingUtilities.invokeLater(new Runnable()
                {

                    public void run()
                    {
                        blenderEditor.list.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
                    }
                });
                blenderEditor.fileList =
                        (File[]) tempFileList.toArray(new File[tempFileList.size()]);
                // Set before the worker starts. Each worker stops on its own when it runs past the
                // end of its updateIconVector or when a later call replaces that vector.
                continueToUpdate = true;
                // load the full icons in the background
                Thread t = new Thread(updateIconRunnable);
                t.start();
            }
            return null;
        }

        /**
         * Stores s as the shared thumbnail size and, when it is positive, rescales every icon in
         * the list to an s by s square with SCALE_FAST; a 100 by 50 image at s = 55 becomes 55 by
         * 55, so aspect is not kept. Each item must be a FileLabel whose icon is an ImageIcon, or
         * the casts fail.
         */
        public void setListIconSize(int s)
        {
            blenderEditor.DEFAULT_ICON_SIZE = s;
            if (blenderEditor.DEFAULT_ICON_SIZE > 0)
            {
                int i = 0;
                int size = blenderEditor.list.getModel().getSize();
                for (i = 0; i < size; i++)
                {
                    FileLabel item = (FileLabel) blenderEditor.list.getModel().getElementAt(i);
                    Image image = ((ImageIcon) item.getIcon()).getImage();
                    ImageIcon icon =
                            new ImageIcon(image.getScaledInstance(blenderEditor.DEFAULT_ICON_SIZE,
                            blenderEditor.DEFAULT_ICON_SIZE, Image.SCALE_FAST));
                    item.setIcon(icon);
                }

            }
        }

        /**
         * On Windows, looks first for a readable "Blenders" folder inside the registry's media
         * folder; otherwise, or if that fails, it asks MiscIO.findFile for "Blenders". Returns
         * null unless the found folder exists.
         */
        public File findDefaultDirectory()
        {
            File folder = null;
            if (OSTricks.usingWindows)
            {

                String path = Registry.getT4LMediaFolder() + File.separator + "Blenders";
                if (path != null)
                {
                    File f = new File(path);
                    if (f.exists() && f.canRead() && f.isDirectory())
                    {
                        folder = f;
                    }
                }
            }
            if (folder == null)
            {
                if (!searchedYet)
                {
                    folder = MiscIO.findFile("Blenders", System.out);
                    searchedYet = true;
                }
                else
                {
                    folder = MiscIO.findFile("Blenders", null);
                }
            }
            if (folder != null)
            {
                if (folder != null && folder.exists())
                {
                    return folder;
                }
                return null;
            }
            else
            {
                return null;
            }
        }

        /**
         * Pushes stored preferences into the widgets: size, type, category card and thumbnail
         * selection, and writes back the resolved blender file. A stored size below 25 is raised
         * to 25, and 75 is used when none is stored.
         */
        public void updateSettings()
        {
            float f = PreferenceManager.roaming.getFloat(Blender.blender_size, 75F);
            if (f < 25f)
            {
                f = 25f;
            }
            blenderEditor.thicknessSlider.setFloatValue(f);
            // With no stored type, splatter is the default; a stored value matching none of the
            // three modes leaves every toggle cleared.
            int type = PreferenceManager.roaming.getInt(Blender.blender_type, Blender.MODE_SPLATTER);
            blenderEditor.splatterButton.setSelected(type == Blender.MODE_SPLATTER);
            blenderEditor.rollerButton.setSelected(type == Blender.MODE_ROLLER);
            blenderEditor.stampButton.setSelected(type == Blender.MODE_STAMP);

            String cb = PreferenceManager.roaming.getString(Blender.blender_file, null);

            // With no stored file, the first thumbnail's path is stored, but cb stays null, so the
            // browse branch below is not taken on this pass.
            if (cb == null && blenderEditor.list.getModel().getSize() > 0)
            {
                Object obj = blenderEditor.list.getModel().getElementAt(0);
                if (obj instanceof FileLabel)
                {
                    FileLabel fl = (FileLabel) obj;
                    PreferenceManager.roaming.setString(Blender.blender_file,
                            fl.getFile().getAbsolutePath());
                }
            }

            if (blenderEditor.comboBox != null && blenderEditor.comboBox.getItemAt(0) != null)
            {
                // The last category defaults to the first combo item's name; for the "From File"
                // item that name is null, which skips this whole block.
                String last = PreferenceManager.roaming.getString("blender.lastcat",
                        ((JLabel) blenderEditor.comboBox.getItemAt(0)).getName());
                if (last != null)
                {
                    // The browse card is restored only when a file has been stored; if that file
                    // still exists and is readable, the method ends here, leaving the list
                    // selection untouched.
                    if (last.equals(".browse") && cb != null)
                    {
                        blenderEditor.cards.show(blenderEditor.cardPanel, "browse");
                        blenderEditor.comboBox.setSelectedItem(blenderEditor.chooseFileLabel);
                        File cbf = new File(cb);
                        if (cbf.exists() && cbf.canRead())
                        {
                            blenderEditor.browsedFileLabel.setFile(cbf);
                            blenderEditor.browsedFileLabel.updateIcon();
                            return;
                        }
                    }
                    else
                    {
                        // Reselects the folder whose path matches the stored category and loads
                        // it; populateList itself ignores a repeat of the folder already shown.
                        for (int i = 0; i < blenderEditor.comboBox.getItemCount(); i++)
                        {
                            JLabel l = (JLabel) blenderEditor.comboBox.getItemAt(i);
                            if (last.equals(l.getName()))
                            {
                                blenderEditor.comboBox.setSelectedIndex(i);
                                populateList(new File(l.getName()));
                            }
                        }
                    }

                }
            }
            cb = PreferenceManager.roaming.getString(Blender.blender_file,
                    null);
            // Thumbnail restore needs more than one item; a stored index of -1 or beyond the list
            // end is reset to 0 and stored, so three files with a saved index of 5 select the
            // first thumbnail.
            if (blenderEditor.list.getModel().getSize() > 1)
            {
                int sel = PreferenceManager.roaming.getInt(
                        new StringBuffer(String.valueOf(blenderEditor.LAST_CAT_SEL_KEY)).append(
                        blenderEditor.comboBox.getSelectedIndex()).toString(), (-1));
                if (sel == -1 || sel >= blenderEditor.list.getModel().getSize())
                {
                    PreferenceManager.roaming.setInt(
                            new StringBuffer(String.valueOf(blenderEditor.LAST_CAT_SEL_KEY)).append(
                            blenderEditor.comboBox.getSelectedIndex()).toString(), 0);
                    sel = 0;
                }
                if (sel >= 0 && sel < blenderEditor.list.getModel().getSize())
                {
                    blenderEditor.list.setSelectedIndex(sel);
                }
            }


            // Whatever is selected now becomes the blender file, so the stored path matches the
            // highlighted thumbnail.
            Object obj = blenderEditor.list.getSelectedValue();
            if (obj instanceof FileLabel)
            {
                FileLabel fl = (FileLabel) obj;
                PreferenceManager.roaming.setString(Blender.blender_file,
                        fl.getFile().getAbsolutePath());
            }
        }
    }

    /**
     * The panel is shown only when the leading selection passes acceptsObject.
     */
    public boolean shouldShow()
    {
        Object obj = getLeadingSelection();
        return acceptsObject(obj);
    }

    /**
     * Accepts only a VisualImage and only while the canvas is in the blender mode; in any other
     * mode every object is refused.
     */
    public boolean acceptsObject(Object obj)
    {
        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
        int mode = vcp.getMode();

        if (mode == ImageBlenderPreview.BLENDER_MODE)
        {
            return obj instanceof VisualImage;
        }
        else
        {
            return false;
        }
    }

    /**
     * Builds the panel on first use; later calls return the same instance.
     */
    public JPanel getPanel()
    {
        if (simplePanel == null)
        {
            simplePanel = new SimplePanel(this);
        }
        return simplePanel;
    }

    /**
     * Does nothing unless the canvas exists and is in the blender mode; otherwise it creates the
     * panel if needed and reapplies the stored settings to it.
     */
    public void updatePanel()
    {
        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
        if (vcp == null || vcp.getMode() != ImageBlenderPreview.BLENDER_MODE)
        {
            return;
        }
        if (simplePanel == null)
        {
            simplePanel = new SimplePanel(this);
        }
        simplePanel.updateSettings();
    }

    /**
     * Draws each list or combo entry with the icon and, when showText is set, the text of the
     * JLabel held as the value, with an inset border and the row colours.
     */
    static class ListCellRendererUI extends DefaultListCellRenderer
    {

        int inset;
        boolean showText;
        protected Color selectedColor;
        protected Color lightSelectedColor;
        final IBBlenderEditor blenderEditor;

        public ListCellRendererUI(IBBlenderEditor editor)
        {
            this(editor, true);
        }

        public ListCellRendererUI(IBBlenderEditor editor, boolean showText)
        {
            blenderEditor = editor;
            // The default inset of 5 pixels is applied on every side of each cell.
            inset = 5;
            selectedColor = SystemColor.textHighlight;
            lightSelectedColor = new Color(211, 243, 255);
            this.showText = showText;
            // On Windows the highlight colour is replaced by a fixed light blue.
            if (OSTricks.usingWindows)
            {
                selectedColor = new Color(152, 184, 254);
            }
        }

        public ListCellRendererUI(IBBlenderEditor editor, boolean showText, int inset)
        {
            this(editor, showText);
            this.inset = inset;
        }

        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean hasFocus)
        {
            // A disabled list draws every row as unselected.
            if (list.isEnabled() == false)
            {
                isSelected = false;
            }
            JLabel label =
                    (JLabel) super.getListCellRendererComponent(list, value, index,
                    isSelected, hasFocus);
            // value can be String or Label
            if (value instanceof JLabel)
            {
                // Values that are not JLabels keep the default renderer's text and colours; only
                // JLabel values get their icon, text, inset border and row colours copied here.
                JLabel t = (JLabel) value;
                if (showText)
                {
                    label.setText(t.getText());
                }
                else
                {
                    label.setText("");
                }
                label.setIcon(t.getIcon());
                label.setDisabledIcon(t.getDisabledIcon());
                Border emptyBdr =
                        BorderFactory.createEmptyBorder(inset, inset, inset, inset);
                label.setBorder(emptyBdr);
                label.setBackground(isSelected ? selectedColor : SystemColor.text);
                label.setForeground(isSelected ? SystemColor.textHighlightText
                        : SystemColor.textText);
            }
            return label;
        }
    }
}
