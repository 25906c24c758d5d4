/*
 * Edits the drop shadow of the selected document objects through two Swing panels: a compact panel
 * with an on/off checkbox and an Edit button, and a detailed panel with on/off, opacity, blur,
 * color and angle/distance controls. Opening the detailed panel first snapshots the editor's
 * current shadow settings into a value table (setValues), then copies that table into the controls
 * (load). While the panel is open, each control change is written straight to the objects from
 * getShadowObjects and the canvas is repainted. save sends every value to setShadow together with
 * eventKey, and reload restores the snapshot.
 */
package com.t4l.ib.editors;

import com.t4l.awt.HasDropShadow;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.ShadowEditor;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.BetterSlider;
import com.t4l.swing.ColorStrip;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.SaveablePanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IBShadowEditor extends ShadowEditor
{

    /**
     * Holds a Long millisecond timestamp of the latest mouse or key press on a detailed-panel
     * control, or of the last save call; it is handed to setShadow as its last argument.
     */
    Object eventKey;

    /**
     * Shared by the four detailed-panel controls, so a press on any of them replaces eventKey.
     */
    MouseListener eventKeyMouseListener = new MouseAdapter() {

            public void mousePressed(MouseEvent e)
            {
                super.mousePressed(e);
                eventKey = new Long(e.getWhen());
            }
        };

    /**
     * Same as the mouse listener, but driven by key presses, so keyboard changes to a slider also
     * get a fresh eventKey.
     */
    KeyListener eventKeyKeyListener = new KeyAdapter() {

            public void keyPressed(KeyEvent e)
            {
                super.keyPressed(e);
                eventKey = new Long(e.getWhen());
            }
        };

    /**
     * Compact panel: the checkbox mirrors editor.isShadowActive and sets it when toggled, and Edit
     * opens the detailed panel through the displayer.
     */
    static class SimplePanel extends JPanel
    {

        /**
         * setSelected fires an ItemEvent, so the flag stops the listener from writing the same
         * value back through setShadowActive.
         */
        public void load()
        {
            adjustingControls = true;
            shadowButton.setSelected(editor.isShadowActive());
            adjustingControls = false;
        }


        // Instance Variables: --------------------------

        final IBShadowEditor editor;
        JCheckBox shadowButton;
        JButton editButton;
        /**
         * True only during load; checked by itemListener to tell programmatic changes from user
         * clicks.
         */
        boolean adjustingControls;
        ItemListener itemListener;
        ActionListener actionListener;

        // Constructors: --------------------------------

        public SimplePanel(IBShadowEditor editor)
        {
            super(new GridBagLayout());
            this.editor = editor;
            adjustingControls = false;

            itemListener = new ItemListener() {

                    public void itemStateChanged(ItemEvent e)
                    {
                        if (adjustingControls)
                            return;
                        editor.setShadowActive(shadowButton.isSelected());
                    }
                };

            actionListener = new ActionListener() {

                    public void actionPerformed(ActionEvent e)
                    {
                        // The order matters: load reads from the values table that setValues
                        // fills. Before the first setValues the "active" entry is missing, and
                        // load would fail on booleanValue.
                        SimplePanel.this.editor.detailedPanel.setValues();
                        SimplePanel.this.editor.detailedPanel.load();
                        // Uses the same "shadow" key the constructor gives to registerPanel.
                        SimplePanel.this.editor.displayer.showPanel(SimplePanel.this.editor.detailedPanel, "shadow", "Shadow Options");
                    }
                };

            editButton = new JButton("Edit");
            // On Mac a pad-style button UI with no border is used; elsewhere the default look
            // stays.
            if (usingMac)
            {
                editButton.setUI(new PadButtonUI());
                editButton.setBorder(null);
            }
            editButton.setFont(preferedFont);
            editButton.setText("Edit");
            // The checkbox goes in column 0, anchored west, and Edit in column 1, anchored east,
            // so the two sit at opposite ends of one row.
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.NONE;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 1;
            c.anchor = GridBagConstraints.WEST;
            c.insets = normalInsets;
            shadowButton = new JCheckBox("Shadow");
            add(shadowButton, c);
            c.gridx++;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            add(editButton, c);
            shadowButton.addItemListener(itemListener);
            editButton.addActionListener(actionListener);
        }
    }

    static class DetailedPanel extends SaveablePanel
    {

        /**
         * Works in two passes: the first counts HasDropShadow objects so the array has the exact
         * size, the second fills it in selection order. For example, a selection of three objects
         * where two have shadows gives a length-2 array; an empty selection gives an empty array.
         */
        private HasDropShadow[] getSelectedShadowedObjects()
        {
            Object obj[] = editor.frame.getSelectionModel().getSelection();
            int ctr = 0;
            for (int a = 0; a < obj.length; a++)
                if (obj[a] instanceof HasDropShadow)
                    ctr++;

            HasDropShadow h[] = new HasDropShadow[ctr];
            ctr = 0;
            for (int a = 0; a < obj.length; a++)
                if (obj[a] instanceof HasDropShadow)
                    h[ctr++] = (HasDropShadow) obj[a];

            return h;
        }


        // Instance variables: --------------------------


        final IBShadowEditor editor;
        /**
         * A counter rather than a flag. While it is above zero, the change and item listeners do
         * not write values to the objects.
         */
        int adjustingControls;

        JLabel onLabel;
        JRadioButton onButton;
        JRadioButton offButton;

        JLabel transparencyLabel;
        JSlider transparencySlider;

        JLabel diffusionLabel;
        JSlider diffusionSlider;

        JLabel colorLabel;
        ColorStrip graySlider;

        JLabel angleLabel;
        AnglePanel anglePanel;

        ItemListener itemListener;
        ChangeListener changeListener;

        /**
         * Snapshot keyed partly by strings ("active", "anglePanel.d") and partly by the control
         * objects themselves; load and reload restore the controls from it.
         */
        Hashtable values;

        /**
         * Cleared by setValues and set by load, so the first load after a snapshot only fills the
         * controls, and any later load also pushes the values to the objects.
         */
        boolean needToUpdate;

        // Constructor: ---------------------------------

        public DetailedPanel(IBShadowEditor editor)
        {
            this.editor = editor;
            this.adjustingControls = 0;
            this.onLabel = new JLabel("Shadow:");

            this.onButton = new JRadioButton("On");
            this.offButton = new JRadioButton("Off");

            this.transparencyLabel = new JLabel("Opacity:");
            // 0 to 100 is opacity in percent, mapped to an alpha of 0 to 1.
            this.transparencySlider = new BetterSlider(0, 100);

            this.diffusionLabel = new JLabel("Blur:");
            // 0 to 100 is mapped linearly to a diffusion of 0 to 25.
            this.diffusionSlider = new BetterSlider(0, 100);

            this.colorLabel = new JLabel("Color:");
            this.graySlider = new ColorStrip(0, 100, Color.lightGray, Color.black);

            this.angleLabel = new JLabel("Angle & Distance:");
            this.anglePanel = new AnglePanel(true);

            this.itemListener = new ItemListener() {

                    public void itemStateChanged(ItemEvent e)
                    {


                        // The enabled state is updated even during load, so the controls always
                        // follow the on/off choice.
                        boolean enabled = onButton.isSelected();
                        transparencyLabel.setEnabled(enabled);
                        transparencySlider.setEnabled(enabled);

                        colorLabel.setEnabled(enabled);
                        graySlider.setEnabled(enabled);

                        diffusionLabel.setEnabled(enabled);
                        diffusionSlider.setEnabled(enabled);

                        anglePanel.setEnabled(enabled);
                        angleLabel.setEnabled(enabled);

                        if (adjustingControls > 0)
                            return;

                        // Switching On/Off fires events on both radio buttons, but onButton
                        // changes either way, so filtering on it gives one update per switch.
                        if (e.getSource() == onButton)
                        {
                            updateObject();
                        }
                    }
                };

            this.changeListener = new ChangeListener() {

                    public void stateChanged(ChangeEvent e)
                    {
                        if (adjustingControls > 0)
                            return;
                        Object source = e.getSource();
                        updateObject();
                    }
                };

            values = new Hashtable();
            needToUpdate = false;


            BufferedImage grayGradient = new BufferedImage(200, 25, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = grayGradient.createGraphics();
            g.setPaint(new GradientPaint(0, 0, Color.lightGray, grayGradient.getWidth(), 0, Color.black));

            g.fillRect(0, 0, grayGradient.getWidth(), grayGradient.getHeight());


            // Begin layout: ----------------------


            setLayout(new GridBagLayout());
            // Each row is its own GridBagLayout panel; the single constraints object is reused and
            // reset field by field as the rows are built.
            final GridBagConstraints c;
            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 1;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(1, 3, 1, 3);

            // First row: ---------------------

            ButtonGroup group = new ButtonGroup();
            group.add(onButton);
            group.add(offButton);

            JPanel row1 = new JPanel(new GridBagLayout());
            c.weightx = 0;
            row1.add(onLabel, c);
            c.gridx++;
            row1.add(onButton, c);
            c.gridx++;
            row1.add(offButton, c);
            c.gridx++;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            // An empty filler panel with weight 1 takes up the spare width, which keeps the label
            // and radio buttons at the left.
            row1.add(new JPanel(), c);

            // Second row: --------------------------

            c.gridx = 0;
            c.fill = GridBagConstraints.NONE;

            JPanel row2 = new JPanel(new GridBagLayout());
            c.weightx = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            row2.add(transparencyLabel, c);
            c.gridy++;
            c.fill = GridBagConstraints.HORIZONTAL;
            // Keeps the slider's preferred height but sets width 100, and applies the same size to
            // the opacity, color and blur controls.
            Dimension d = transparencySlider.getPreferredSize();
            d.width = 100;
            c.weightx = 1;
            transparencySlider.setPreferredSize(d);
            graySlider.setPreferredSize(d);
            diffusionSlider.setPreferredSize(d);

            row2.add(transparencySlider, c);

            // Third row: ----------------------------

            c.gridx = 0;
            c.fill = GridBagConstraints.NONE;

            JPanel row3 = new JPanel(new GridBagLayout());
            c.weightx = 0;
            row3.add(colorLabel, c);
            c.gridx++;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            row3.add(new JPanel(), c);

            JPanel row4 = new JPanel(new GridBagLayout());
            c.gridx = 0;
            c.fill = GridBagConstraints.NONE;

            c.gridwidth = 1;

            c.gridx = 0;
            c.gridy++;
            c.fill = GridBagConstraints.HORIZONTAL;
            row4.add(graySlider, c);

            // Initial color only; load replaces it with the snapshot value.
            graySlider.setColor(Color.blue);
            c.gridx = 0;
            c.fill = GridBagConstraints.NONE;

            // The angle label, angle panel, blur label and blur slider are added directly as rows
            // 5 to 8, with no wrapper panels.
            final JComponent row5, row6, row7, row8;
            row5 = angleLabel;
            row6 = anglePanel;
            anglePanel.setPreferredSize(new Dimension(150, 150));

            row7 = diffusionLabel;
            row8 = diffusionSlider;

            final JPanel contents;
            contents = this;
            // Resets the constraints so the eight rows stack in column 0 at gridy 0 to 7, each
            // stretched across the width.
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(3, 3, 3, 3);

            contents.add(row1, c);
            c.gridy++;
            contents.add(row2, c);
            c.gridy++;
            contents.add(row3, c);
            c.gridy++;
            contents.add(row4, c);
            c.gridy++;
            contents.add(row5, c);
            c.gridy++;
            contents.add(row6, c);
            c.gridy++;
            contents.add(row7, c);
            c.gridy++;
            contents.add(row8, c);

            // Begin Listeners: ----------------------

            transparencySlider.addMouseListener(editor.eventKeyMouseListener);
            transparencySlider.addKeyListener(editor.eventKeyKeyListener);
            diffusionSlider.addMouseListener(editor.eventKeyMouseListener);
            diffusionSlider.addKeyListener(editor.eventKeyKeyListener);
            graySlider.addMouseListener(editor.eventKeyMouseListener);
            graySlider.addKeyListener(editor.eventKeyKeyListener);
            anglePanel.addMouseListener(editor.eventKeyMouseListener);
            anglePanel.addKeyListener(editor.eventKeyKeyListener);

            graySlider.addChangeListener(changeListener);
            transparencySlider.addChangeListener(changeListener);
            diffusionSlider.addChangeListener(changeListener);
            anglePanel.addChangeListener(changeListener);

            onButton.addItemListener(itemListener);
            offButton.addItemListener(itemListener);

        }

        // Instance Methods: ----------------------------

        public void setValues()
        {
            // Converts the editor's values to control units, rounding with +0.5: diffusion 12.5
            // becomes 12.5*4 = 50, alpha 0.8 becomes 80, and offset 25 becomes a displacement of
            // 0.5.
            values.clear();
            values.put("active", new Boolean(editor.isShadowActive()));
            Color c = editor.getShadowColor();
            values.put(graySlider, c);
            values.put(diffusionSlider, new Integer((int) ((editor.getShadowDiffusion() * 4) + .5f)));
            values.put(transparencySlider, new Integer((int) ((editor.getShadowAlpha() * 100) + .5f)));
            values.put(anglePanel, new Float(editor.getShadowTheta()));
            values.put("anglePanel.d", new Float(editor.getShadowOffset() / 50f));
            needToUpdate = false;
        }

        /**
         * Inverse of setValues: opacity 80 on 0..100 gives 0.8, blur 50 gives 25*50/100 = 12.5,
         * and displacement 0.5 gives offset 25. It applies the same values to every object.
         */
        public void updateObject()
        {
            final HasDropShadow[] obj = editor.getShadowObjects();
            // No shadow objects means nothing is written and no repaint is requested.
            if (obj == null)
                return;
            for (int a = 0; a < obj.length; a++)
            {
                obj[a].setShadowActive(onButton.isSelected());
                float t = (float) (transparencySlider.getValue() - transparencySlider.getMinimum()) / (transparencySlider.getMaximum() - transparencySlider.getMinimum());
                obj[a].setShadowAlpha(t);
                float d = (25.0f * (diffusionSlider.getValue() - diffusionSlider.getMinimum())) / (diffusionSlider.getMaximum() - diffusionSlider.getMinimum());
                obj[a].setShadowDiffusion(d);
                float theta = anglePanel.getAngle();
                float offset = 50.0f * anglePanel.getDisplacement();
                obj[a].setShadowOffset(offset);
                obj[a].setShadowTheta(theta);
                obj[a].setShadowColor(graySlider.getColor());
            }

            editor.frame.getVisualCanvasPanel().repaint();
        }

        public boolean isDirty()
        {
            return false;
        }


        /**
         * Restores the controls from the snapshot and writes those values back to the objects,
         * undoing live edits made since setValues.
         */
        public void reload()
        {
            load();
            updateObject();
        }

        public void load()
        {
            // Raised for the whole method so the setValue and setSelected calls below do not start
            // updateObject through the listeners.
            adjustingControls++;
            boolean active = ((Boolean) values.get("active")).booleanValue();
            onButton.setSelected(active);
            offButton.setSelected(!active);
            // The On/Off buttons and their label are passed as the array, so the user can still
            // turn the shadow back on when it is off.
            MiscAWT.setEnabled(this, active, new Component[]{onButton, offButton, onLabel});
            graySlider.setColor((Color) values.get(graySlider));
            diffusionSlider.setValue(((Integer) values.get(diffusionSlider)).intValue());
            transparencySlider.setValue(((Integer) values.get(transparencySlider)).intValue());
            anglePanel.setAngle(((Float) values.get(anglePanel)).floatValue());
            anglePanel.setDisplacement(((Float) values.get("anglePanel.d")).floatValue());

            // True only if load has already run since the last setValues, so this runs from the
            // second load onward, for example through reload.
            if (needToUpdate)
                updateObject();
            needToUpdate = true;
            adjustingControls--;
        }

        public boolean save()
        {
            // The current time gives this save its own key, separate from the press timestamps
            // taken from events.
            editor.eventKey = new Long(System.currentTimeMillis());
            boolean enabled = onButton.isSelected();
            // Same conversions as updateObject, so a saved value matches what the controls showed
            // on the objects.
            float d = (25.0f * (diffusionSlider.getValue() - diffusionSlider.getMinimum())) / (diffusionSlider.getMaximum() - diffusionSlider.getMinimum());
            Color c = graySlider.getColor();
            float theta = anglePanel.getAngle();
            float offset = 50.0f * anglePanel.getDisplacement();
            float t;
            t = (float) (transparencySlider.getValue() - transparencySlider.getMinimum()) / (transparencySlider.getMaximum() - transparencySlider.getMinimum());

            boolean global = true;
            editor.setShadow(global, enabled, t, d, c, theta, offset, editor.eventKey);
            return true;
        }
    }

    /**
     * recordShadow is given the leading selection; the compact panel's checkbox is then refreshed
     * from the editor's active state.
     */
    public void updatePanel()
    {
        recordShadow(frame.getSelectionModel().getLeadingSelection());

        simplePanel.load();
    }

    SimplePanel simplePanel;

    public JPanel getPanel()
    {
        return simplePanel;
    }

    DetailedPanel detailedPanel;

    /**
     * frame and displayer are set after both panels are built; the panels only read them later,
     * from listeners and methods called after construction.
     */
    public IBShadowEditor(ApplicationFrame frame, DisplaysPanels displayer)
    {
        super(frame.getSelectionModel(), frame.getDocumentManager());
        simplePanel = new SimplePanel(this);
        detailedPanel = new DetailedPanel(this);
        // The background is captured before registerPanel and set again afterwards, so the panel
        // keeps the color it had before registration.
        Color bg = detailedPanel.getBackground();
        displayer.registerPanel(detailedPanel, "shadow", "Shadow Options");
        detailedPanel.setBackground(bg);
        this.displayer = displayer;
        this.frame = frame;
    }

    ApplicationFrame frame;


    // Instance Methods: ---------------------------------


    public void showDetailedPanel()
    {
        // Same snapshot-then-load order as the Edit button, so the dialog opens showing the
        // current settings.
        detailedPanel.setValues();
        detailedPanel.load();
        // Modal dialog. Any result other than 1 calls reload, which rolls the objects back to the
        // snapshot taken just above.
        int res = detailedPanel.showDialog(frame, "Shadow Options", true, false);
        if (res != 1)
            detailedPanel.reload();
    }

    DisplaysPanels displayer;


}
