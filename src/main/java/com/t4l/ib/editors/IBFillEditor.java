/*
 * Gives the flood fill tool a tolerance control: a slider from 0 to 100 stored as a 0 to 1
 * fraction under FloodFill.flood_tolerance in roaming preferences. getPanel and updatePanel copy
 * the stored value back into the slider, and acceptsObject shows the panel only in flood mode with
 * a VisualImage selected.
 */
package com.t4l.ib.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.FloodFill;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.LabeledSlider;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IBFillEditor extends Editor
{
    ApplicationFrame appFrame;
    
    String TOLERANCE = "Tolerance";

    LabeledSlider size;

    /**
     * Built as a field initializer, before the constructor body runs, so appFrame is still null
     * while createPanel runs.
     */
    JPanel panel = createPanel();

    JPanel repaintable = null;

    private boolean adjustingControls = false;

    int mode;

    public IBFillEditor(ApplicationFrame appFrame)
    {
        super(appFrame.getSelectionModel());
        this.appFrame = appFrame;
    }

    public JPanel createPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        size = new LabeledSlider(0, 100);
        Dimension d = size.getPreferredSize();
        // A 40 pixel preferred width keeps the slider narrow at first; the horizontal fill below
        // lets it grow.
        d.width = 40;
        size.setPreferredSize(d);
        size.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent event)
            {
                // Slider 35 is stored as 0.35.
                float v = size.getFloatValue() * .01f;
                PreferenceManager.roaming.setFloat(FloodFill.flood_tolerance,v);
            }
        });
        GridBagConstraints c = new GridBagConstraints();
        c.fill = c.NONE;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.anchor = c.WEST;
        JLabel label = new JLabel(TOLERANCE);
        panel.add(label, c);
        c.gridx++;
        c.fill = c.HORIZONTAL;
        c.weightx = 1;
        c.insets = new Insets(0,6,0,6);
        panel.add(size, c);
        c.gridx++;
        return panel;
    }

    // code that looks at selection
    public boolean shouldShow()
    {
        Object obj = getLeadingSelection();
        return acceptsObject(obj);
    }

    public boolean acceptsObject(Object obj)
    {
        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
        int mode = vcp.getMode();

        if (mode == ImageBlenderPreview.FLOOD_MODE)
        {
            return (obj instanceof VisualImage);
        } else
        {
            return false;
        }
    }

    private void updateSettings()
    {
        try
        {
            float br = PreferenceManager.roaming.getFloat(
                    FloodFill.flood_tolerance, 0f);
            // Stored 0.35 becomes slider 35; the default is 0, and an exception leaves the slider
            // unchanged.
            size.setFloatValue(br * 100f);
        } catch (Exception e)
        {

        }
    }

    public JPanel getPanel()
    {
        updateSettings();
        return panel;
    }

    public void updatePanel()
    {
        synchronized (panel)
        {
            adjustingControls = true;
            updateSettings();
            adjustingControls = false;
        }
    }

}
