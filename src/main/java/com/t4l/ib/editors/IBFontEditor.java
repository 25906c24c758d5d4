/*
 * Builds the font panel for the current selection and writes panel changes back to the selected
 * objects. getPanel creates the SimplePanel on first use and queues one background Job, which
 * fills the family combo box, sets init and then calls updatePanel. The panel's listeners gather
 * the HasFont members of the selection and pass them to the inherited setFontSize, setFontBold,
 * setFontItalic and setFontFamily methods. updatePanel works the other way, copying the selected
 * font into the controls while adjustingValues keeps those listeners silent. Mouse and key presses
 * on the slider and combo box store their time in eventKey, which goes along with each size and
 * family change.
 */
package com.t4l.ib.editors;

import com.t4l.awt.FontUtilities;
import com.t4l.awt.HasFont;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FontEditor;
import com.t4l.error.ErrorManager;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.plaf.FontCellRenderer;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.FontSafeComboBox;
import com.t4l.swing.LabeledSlider;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Edits the font of a visual component.
    */
public class IBFontEditor extends FontEditor {
    /**
     * These copy the frame's selection model and document manager; the superclass constructor is
     * given the same two objects.
     */
    SelectionModel selectionModel;
    DocumentManager docManager;
    DisplaysPanels displayer;
ApplicationFrame frame;

    public IBFontEditor(ApplicationFrame frame, DisplaysPanels displayer) {
        super(frame.getSelectionModel(), frame.getDocumentManager());
        selectionModel = frame.getSelectionModel();
        docManager = frame.getDocumentManager();
        this.displayer = displayer;
        this.frame = frame;
    }

    /**
     * Stays true while code, not the user, sets control values, so the listeners return at once
     * instead of writing those values back to the selection.
     */
    boolean adjustingValues = false;
    /**
     * Stores the time of the latest press as a Long; a press at 1000 ms gives a key of 1000, which
     * is passed with every slider or family change until the next press.
     */
    MouseListener eventKeyMouseListener = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            eventKey = new Long(e.getWhen());
        }
    };
    KeyListener eventKeyKeyListener = new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
            eventKey = new Long(e.getWhen());
        }
    };

    /**
     * Stays null until the first mouse or key press, so changes made before any press pass a null
     * key.
     */
    Object eventKey = null;

    /**
     * Once the job is created it is never cleared, so later getPanel calls before init turns true
     * don't queue a second one.
     */
    Job job = null;

    /** Returns the panel which displays stuff to the user
               */
    public JPanel getPanel() {
        if (simplePanel == null)
            simplePanel = new SimplePanel(this);
        // The font list is loaded only once: not after init is set, and not while a job is already
        // waiting.
        if (!init && job == null) {
            job = new Job() {
                public void run() {
                    // Filling the combo box fires item events; with the flag set, itemListener
                    // ignores them instead of calling setFontFamily.
                    adjustingValues = true;
                    FontUtilities.initFonts(comboBox, null, null);
                    try {
                        comboBox.showPopup();
                    } catch (Exception e) {
                    }
                    adjustingValues = false;
                    // init must be set before updatePanel, because SimplePanel.updatePanel returns
                    // without doing anything while init is false.
                    init = true;
                    updatePanel();
                }
                public int getPriority() {
                    return 100;
                }
            };
            JobManager.background.addJob(job);
        }

        return simplePanel;
    }

    /**
     * This one combo box belongs to the editor; SimplePanel adds it to its layout and registers
     * its listeners on it.
     */
    JComboBox comboBox = new FontSafeComboBox() {
        public boolean isFocusTraversable() {
            // keep the combo box out of focus traversal
            return false;
        }
    };


    boolean init = false;

    static class SimplePanel extends JPanel {
        LabeledSlider slider;
        JCheckBox bold;
        JCheckBox italic;
        JButton edit;
        ChangeListener changeListener;
        ItemListener itemListener;
        final IBFontEditor fontEditor;

        public SimplePanel(IBFontEditor editor) {
            super(new GridBagLayout());
            fontEditor = editor;
            // The size slider runs from 8 to 150 points.
            slider = new LabeledSlider(8.0F, 150.0F, false);
            bold = new JCheckBox("Bold");
            italic = new JCheckBox("Italic");
            edit = new JButton("Edit");


            changeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    if (fontEditor.adjustingValues)
                        return;
                    // The selection is read fresh on each event, so changes go to whatever is
                    // selected at that moment.
                    Object selection[] = fontEditor.selectionModel.getSelection();

                    if (e.getSource() == slider) {
                        // Only HasFont members are kept; an empty selection still produces a call,
                        // with an empty array.
                        Vector v = new Vector();
                        float sliderValue = slider.getFloatValue();

                        for (int i = 0; i < selection.length; i++) {
                            if (selection[i] instanceof HasFont)
                                v.add(selection[i]);
                        }
                        fontEditor.setFontSize((HasFont[]) v.toArray(new HasFont[v.size()]), sliderValue, fontEditor.eventKey);
                        return;
                    }

                }


            };
            itemListener = new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (fontEditor.adjustingValues)
                        return;
                    DocumentEditor docEditor = fontEditor.docManager.getSelectedDocumentEditor();
                    Object selection[] = fontEditor.selectionModel.getSelection();

                    // The source picks the change: bold, then italic, and otherwise the combo box,
                    // the only other component this listener is added to.
                    if (e.getSource() == bold) {
                        Vector v = new Vector();
                        boolean selected = bold.isSelected();

                        for (int i = 0; i < selection.length; i++) {
                            if (selection[i] instanceof HasFont)
                                v.add(selection[i]);
                        }
                        fontEditor.setFontBold((HasFont[]) v.toArray(new HasFont[v.size()]), selected);
                        return;
                    }
                    if (e.getSource() == italic) {
                        Vector v = new Vector();
                        boolean selected = italic.isSelected();

                        for (int i = 0; i < selection.length; i++) {
                            if (selection[i] instanceof HasFont)
                                v.add(selection[i]);
                        }
                        fontEditor.setFontItalic((HasFont[]) v.toArray(new HasFont[v.size()]), selected);
                        return;
                    }


                    Vector v = new Vector();
                    // The family is the string form of the combo box's current item.
                    String familyName = fontEditor.comboBox.getSelectedItem().toString();

                    for (int i = 0; i < selection.length; i++) {
                        if (selection[i] instanceof HasFont)
                            v.add(selection[i]);
                    }
                    fontEditor.setFontFamily((HasFont[]) v.toArray(new HasFont[v.size()]), familyName, fontEditor.eventKey);
                    // Focus goes back to the canvas only when a document editor is selected, and
                    // the cast requires it to be a VisualDocumentEditor.
                    if (docEditor == null)
                        return;
                    // give the focus back to the canvas
                            VisualDocumentEditor vde = (VisualDocumentEditor) docEditor;
                    vde.getVisualCanvasPanel().getContentPanel().requestFocus();

                }
            };

            if (usingMac) {
                edit.setUI(new PadButtonUI());
                edit.setBorder(null);
            }
            edit.setFont(preferedFont);
            editor.comboBox.setFont(preferedFont);
            bold.setFont(bold.getFont().deriveFont(Font.BOLD));
            // On Mac the italic box uses Helvetica Italic at its current size instead of deriving
            // from its own font.
            if (usingMac)
                italic.setFont(new Font("Helvetica", Font.ITALIC, italic.getFont().getSize()));
            else {

                italic.setFont(italic.getFont().deriveFont(Font.ITALIC));
            }

            // With request-focus disabled, clicking these controls leaves focus where it was, such
            // as on the canvas.
            editor.comboBox.setRequestFocusEnabled(false);
            slider.setRequestFocusEnabled(false);
            bold.setRequestFocusEnabled(false);
            italic.setRequestFocusEnabled(false);
            editor.comboBox.setRenderer(new FontCellRenderer(editor.comboBox));
            slider.setPrefix("");
            slider.setSuffix("pt");

            // The grid has four rows: Font label and combo box; Size label and slider; the
            // slider's value label; then Style label, Bold and Italic.
            GridBagConstraints c = new GridBagConstraints();

            c.anchor = GridBagConstraints.WEST;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 1;
            c.insets = normalInsets;
            c.gridwidth = 1;
            add(new JLabel("Font:"), c);

            c.gridx++;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;

            c.insets = normalInsets;
            add(editor.comboBox, c);

            c.gridy++;
            c.gridx = 0;
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 0;
            c.gridwidth = 1;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;
            c.gridwidth = 2;
            add(new JLabel("Size:"), c);

            c.gridx += 2;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.insets = normalInsets;
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(slider.getSlider(), c);

            c.gridy++;
            // The smaller top inset keeps the value label close to the slider above it.
            c.insets = new Insets(0, 3, 3, 3);
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(slider.getLabel(), c);

            c.weightx = 0;
            c.gridy++;
            c.gridx = 0;
            c.gridwidth = 1;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;
            c.gridwidth = 2;
            add(new JLabel("Style:"), c);
            c.insets = normalInsets;
            c.gridwidth = 1
            ;

            c.gridx += 2;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(bold, c);
            c.gridx++;
            add(italic, c);


            editor.comboBox.addItemListener(itemListener);
            slider.addChangeListener(changeListener);
            bold.addItemListener(itemListener);
            italic.addItemListener(itemListener);
            // Only the preferred height is kept; the width is replaced by 100 below so long family
            // names don't widen the panel.
            Dimension size = editor.comboBox.getPreferredSize();


            // The mouse listener goes on the inner slider component and the key listener on the
            // LabeledSlider itself.
            slider.getSlider().addMouseListener(fontEditor.eventKeyMouseListener);
            slider.addKeyListener(fontEditor.eventKeyKeyListener);
            editor.comboBox.addMouseListener(fontEditor.eventKeyMouseListener);
            editor.comboBox.addKeyListener(fontEditor.eventKeyKeyListener);


            size.width = 100; // fixed preferred width
            editor.comboBox.setPreferredSize(size);
            editor.comboBox.setMinimumSize(size);
            size = slider.getPreferredSize();

            size.width = 100;
            slider.setPreferredSize(size);

        }

        /**
         * Returns the first index, in list order, whose item matches the query ignoring case,
         * exactly or as a prefix if allowed, or -1. With items "Arial" and "Times New Roman", the
         * query "times" gives 1 when prefixes are allowed and -1 when they are not.
         */
        protected int getComboBoxIndex(String query, boolean allowStartsWith) {

            query = query.toLowerCase();
            for (int index = 0; index < fontEditor.comboBox.getItemCount(); index++) {
                String item = (fontEditor.comboBox.getItemAt(index)).toString().toLowerCase();
                if (((allowStartsWith && item.startsWith(query)) || item.equals(query)))
                    return index;
            }
            return -1;
        }

        public void updatePanel() {
            if (!fontEditor.init)
                return;
            // With no selected font the controls keep their values and adjustingValues is never
            // set.
            Font font = fontEditor.getSelectedFont();

            if (font == null)
                return;
            fontEditor.adjustingValues = true;
            int hitIndex;

            /** find the first index possible. This basic font name search. */
                 hitIndex = getComboBoxIndex(font.getName(), false);

            /** if we can't find one then use the next best thing. */
                 if (hitIndex == -1)
                     hitIndex = getComboBoxIndex(font.getFontName(),false);

            // After exact matches on name and font name fail, the family is tried; the prefix
            // passes below follow the same order: name, font name, family.
            if (hitIndex == -1)
                     hitIndex = getComboBoxIndex(font.getFamily(),false);

            /** if that fails use the first item that starts with the name. */

            if (hitIndex == -1)
                 hitIndex = getComboBoxIndex(font.getName(),true);

            if (hitIndex == -1)
                     hitIndex = getComboBoxIndex(font.getFontName(),true);

            if (hitIndex == -1)
                     hitIndex = getComboBoxIndex(font.getFamily(),true);


            if (hitIndex != -1) {
                fontEditor.comboBox.setSelectedIndex(hitIndex);
            } else {
                // When nothing matches, the combo box keeps its previous item and the miss is
                // reported through printOnce.
                ErrorManager.printOnce(new StringBuffer("IBFontEditor could not find font: ").append(font.getName()).append(" in font list.").toString());
            }

            slider.setFloatValueSafely(font.getSize2D());
            italic.setSelected(font.isItalic());
            bold.setSelected(font.isBold());

            // A style the font can't show is disabled and cleared, which overrides the value just
            // copied from the font.
            boolean supported = FontUtilities.isItalicSupported(font);

            italic.setEnabled(supported);
            if (!supported)
                italic.setSelected(false);
            supported = FontUtilities.isBoldSupported(font);
            bold.setEnabled(supported);
            if (!supported)
                bold.setSelected(false);
            // Cleared only at the end, so no listener reacts to any of the control changes above.
            fontEditor.adjustingValues = false;
        }

    }

    /**
     * Creates the panel if needed, returns without refreshing when the frame has no canvas panel,
     * and runs updateSettings before copying values into the controls.
     */
    public void updatePanel() {
        if (simplePanel == null)
            simplePanel = new SimplePanel(this);
        VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
        if (vcp == null)
            return;

        updateSettings();
        simplePanel.updatePanel();
    }

    SimplePanel simplePanel;

    /**
     * Hidden when there is no canvas panel or when the canvas is in any mode other than NO_MODE;
     * otherwise the superclass decides.
     */
    public boolean shouldShow() {
        boolean show = false;
        VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
        if (vcp != null && vcp.getMode() == VisualCanvasPanel.NO_MODE)
            show = super.shouldShow();
        return show;
    }

    /** this should return true if the event should be sent on top level objects such as groups */

    protected boolean postEvent(HasFont[] array) {
        // Scroll pane entries whose first child is a HasFont are replaced by that child in the
        // caller's array, and the replacement stays after the method returns.
        for (int i = 0; i < array.length; i++) {
            if ((array[i] instanceof VisualScrollPane))
                if (((VisualScrollPane) array[i]).getChildAt(0) instanceof HasFont)
                    array[i] = (HasFont) ((VisualScrollPane) array[i]).getChildAt(0);

            // The first group found returns true, and later entries are not checked or replaced.
            if (array[i] instanceof VisualGroup)
                return true;
            // A text box that is not being edited counts. One being edited counts only when the
            // second value of getSelection() is not -1; otherwise the loop goes on.
            if (array[i] instanceof VisualTextBox) {
                VisualTextBox t = ((VisualTextBox) array[i]);
                if (!t.isEditing())
                    return true;
                if (t.isEditing() && t.getSelection()[1] != -1)
                    return true;
            }
        }
        // Also the result for an empty array.
        return false;
    }

}
