/*
 * Handles item events from the SimplePanel's units and resolution combo boxes. A units change
 * swaps the resolution list between the inch and centimetre labels at the same position. It then
 * converts the stored print width and height to the new unit and shows them. A resolution change
 * maps the selected position to a dots-per-inch value in editor.printres. Both paths record the
 * choice in the editor and call fireListeners while holding adjustingValues, so the combo box
 * updates made here are ignored by both listeners.
 */
package com.t4l.image.editors;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class SimplePanelItemListener implements ItemListener {
    final TiffImageToolkitEditor.SimplePanel panel;

    SimplePanelItemListener(TiffImageToolkitEditor.SimplePanel panel) {
      this.panel = panel;
    }

    public void itemStateChanged(ItemEvent e) {
      if (panel.editor.adjustingValues) {
        return;
      }
      panel.editor.adjustingValues = true;
      panel.errorMessage.setText(null);
      e.getSource();
      // only convert once per unit change (the combo box also reports the deselection)
      if (e.getSource() == panel.units && e.getStateChange() == ItemEvent.SELECTED) {
        panel.editor.dimunits = (String) panel.units.getSelectedItem();
        // Saved because addComboBoxItems removes every item, which loses the selection.
        int selindex = panel.resolutions.getSelectedIndex();

        if (panel.editor.dimunits == panel.editor.INCHES) {
          panel.addComboBoxItems(panel.resolutions, panel.standardRes);
        }
        else if (panel.editor.dimunits == panel.editor.CMS) {
          panel.addComboBoxItems(panel.resolutions, panel.metricRes);
        }
        panel.resolutions.setSelectedIndex(selindex);
        // The new unit picks the factor: switching to inches means the old values were
        // centimetres, so they are multiplied by 0.393700787, and switching to centimetres
        // multiplies by 2.54; e.g. 21.59 cm becomes about 8.5 in.
        double multiplicator = 1;
        if (panel.editor.dimunits == panel.editor.INCHES) {
          multiplicator = 0.393700787;
        }
        else if (panel.editor.dimunits == panel.editor.CMS) {
          multiplicator = 2.54;
        }
        panel.editor.printwidth *= multiplicator;
        panel.editor.printheight *= multiplicator;
        panel.widthField.setFloat( (float) panel.editor.printwidth);
        panel.heightField.setFloat( (float) panel.editor.printheight);
        // Checks the converted size silently; this may still lower the resolution selection.
        panel.validateInput(false);
        panel.editor.fireListeners(panel.units);

      }
      else if (e.getSource() == panel.resolutions) {
        // validateInput may first lower the selection, so the reads below see the capped choice.
        panel.validateInput(true);
        // resunits keeps the label text of the chosen entry, not a number.
        panel.editor.resunits = (String) panel.resolutions.getSelectedItem();
        int selindex = panel.resolutions.getSelectedIndex();

        // Index 0 is the finest resolution; this switch stores only DPI values whichever label
        // list is shown, and a selection of -1 leaves printres unchanged.
        switch (selindex) {
          case TiffImageToolkitEditor.RESOLUTION_HIGHEST_INDEX:
            panel.editor.printres = TiffImageToolkitEditor.RESOLUTION_HIGHEST_DPI;
            break;
          case TiffImageToolkitEditor.RESOLUTION_HIGH_INDEX:
            panel.editor.printres = TiffImageToolkitEditor.RESOLUTION_HIGH_DPI;
            break;
          case TiffImageToolkitEditor.RESOLUTION_MED_INDEX:
            panel.editor.printres = TiffImageToolkitEditor.RESOLUTION_MED_DPI;
            break;
          case TiffImageToolkitEditor.RESOLUTION_LOW_INDEX:
            panel.editor.printres = TiffImageToolkitEditor.RESOLUTION_LOW_DPI;
            break;
        }
        panel.editor.fireListeners(panel.resolutions);
      }
      panel.editor.adjustingValues = false;
    }
  }
