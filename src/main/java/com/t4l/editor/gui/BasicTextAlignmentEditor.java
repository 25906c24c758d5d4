/*
 * Supplies a row of toggle buttons, with a localized label in front, for choosing the text
 * alignment through the editor. A click calls setAlignment with 0 for left, 1 for center, 2 for
 * right or 3 for justify. The handler then selects the matching button directly and queues
 * updatePanel on the event thread. updatePanel reads a shared alignment when more than one visual
 * text box is counted and the single alignment otherwise. It sets isAdjusting while it changes the
 * buttons, so the listener ignores those changes. Either getPanel or updatePanel creates the panel
 * on first use, and the panel reads the selection model that the constructor stores.
 */
package com.t4l.editor.gui;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.TextAlignmentEditor;
import com.t4l.i18n.Localizable;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class BasicTextAlignmentEditor extends TextAlignmentEditor {

  /**
   * Each icon is loaded once per class, from a resource path relative to this class.
   */
  private static ImageIcon leftIcon = new ImageIcon(BasicTextAlignmentEditor.class.getResource("resources/leftalign.png"));
  private static ImageIcon centerIcon = new ImageIcon(BasicTextAlignmentEditor.class.getResource("resources/centeralign.png"));
  private static ImageIcon rightIcon = new ImageIcon(BasicTextAlignmentEditor.class.getResource("resources/rightalign.png"));
  private static ImageIcon justifyIcon = new ImageIcon(BasicTextAlignmentEditor.class.getResource("resources/justifyalign.png"));

  /**
   * After super(f), the document manager and selection model are kept in this class's own fields;
   * SimplePanel.updatePanel does nothing while selectionModel is null.
   */
  public BasicTextAlignmentEditor(ApplicationFrame f) {
    super(f);
    docManager = f.getDocumentManager();
    selectionModel = f.getSelectionModel();
  }
  /**
   * Builds the panel here as getPanel does, so whichever of the two is called first creates it.
   */
  public void updatePanel() {
    if (simplePanel == null) {
      simplePanel = new SimplePanel(this);
    }
    simplePanel.updatePanel();
  }

  static class SimplePanel extends JPanel implements Localizable {
    
    /**
     * Calls updatePanel from the event queue after the current click handler has returned.
     */
    Runnable updateRunnable;
    ActionListener actionListener;
    /**
     * Set only while updatePanel changes button selection, so the listener ignores the events
     * those changes raise.
     */
    boolean isAdjusting;

    ToolbarButton leftButton;
    ToolbarButton rightButton;
    ToolbarButton centerButton;
    ToolbarButton justifyButton;
    Toolbar toolbar;
    JLabel label;
    final BasicTextAlignmentEditor editor;

    /**
     * A null locale means the default locale; the constructor passes null. The strings object
     * belongs to BasicFontEditor, so changing its locale here also changes it for that class.
     */
    public void updateLocale(Locale l) {
      if (l == null) {
        l = Locale.getDefault();
      }
      BasicFontEditor.strings.setLocale(l);
      label.setText(BasicFontEditor.strings.get("TextBoxEditorAlignmentLabel"));
      leftButton.setToolTipText(BasicFontEditor.strings.get("TextBoxEditorLeftAlignTip"));
      centerButton.setToolTipText(BasicFontEditor.strings.get("TextBoxEditorCenterAlignTip"));
      rightButton.setToolTipText(BasicFontEditor.strings.get("TextBoxEditorRightAlignTip"));
      justifyButton.setToolTipText(BasicFontEditor.strings.get("TextBoxEditorJustifiedAlignTip"));
    }
    
    public SimplePanel(final BasicTextAlignmentEditor editor) {
      super(new GridBagLayout());
      this.editor = editor;
      updateRunnable = new Runnable() {
          public void run() {
            updatePanel();
          }
        };

      actionListener = new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if (isAdjusting) {
              return;
            }
            // Stays false when the source is not one of the four buttons, and then no refresh is
            // queued.
            boolean runLater = false;
            // The clicked button is selected at once and the others cleared; the queued
            // updatePanel later resets all four from the values the editor reports.
            if (leftButton == e.getSource()) {
              editor.setAlignment(0);
              leftButton.setSelected(true);
              centerButton.setSelected(false);
              rightButton.setSelected(false);
              justifyButton.setSelected(false);
              runLater = true;
            } else if (centerButton == e.getSource()) {
              editor.setAlignment(1);
              leftButton.setSelected(false);
              centerButton.setSelected(true);
              rightButton.setSelected(false);
              justifyButton.setSelected(false);
              runLater = true;
            } else if (rightButton == e.getSource()) {
              editor.setAlignment(2);
              leftButton.setSelected(false);
              centerButton.setSelected(false);
              rightButton.setSelected(true);
              justifyButton.setSelected(false);
              runLater = true;
            } else if (justifyButton == e.getSource()) {
              editor.setAlignment(3);
              leftButton.setSelected(false);
              centerButton.setSelected(false);
              rightButton.setSelected(false);
              justifyButton.setSelected(true);
              runLater = true;
            }
            if (runLater) {
              SwingUtilities.invokeLater(updateRunnable);
            }
          }
        };
      isAdjusting = false;
      label = new JLabel();
      int inset = 1;
      // On a Mac the buttons are built with an inset of 4 instead of 1.
      if (usingMac) {
        inset = 4;
      }
      leftButton = new ToolbarButton(leftIcon, null, "", inset, false, true);
      centerButton = new ToolbarButton(centerIcon, null, "", inset, false, true);
      rightButton = new ToolbarButton(rightIcon, null, "", inset, false, true);
      justifyButton = new ToolbarButton(justifyIcon, null, "", inset, false, true);

      leftButton.addActionListener(actionListener);
      centerButton.addActionListener(actionListener);
      rightButton.addActionListener(actionListener);
      justifyButton.addActionListener(actionListener);
      
      toolbar = new Toolbar();
      toolbar.add(leftButton);
      toolbar.add(centerButton);
      toolbar.add(rightButton);
      
      // The label column keeps its natural width, and the toolbar column gets weight 1 and fills
      // horizontally, so all extra width goes to the toolbar.
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0; c.gridy = 0;
      c.weightx = 0.0;
      c.weighty = 1.0;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.NONE;
      c.insets = normalInsets;
      add(label, c);
      label.setFont(preferedFont);
      c.gridx++;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0;
      c.anchor = GridBagConstraints.WEST;
      add(toolbar, c);

      // Fills in the label text and tooltips, which are empty until this call.
      updateLocale(null);
    }
    
    public void updatePanel() {
      // Leaves the buttons unchanged when there is no selection model.
      if (editor.selectionModel == null) {
        return;
      }
      isAdjusting = true;
      // With two or more boxes counted, the shared value decides the buttons; a value outside 0 to
      // 3 leaves every button unselected.
      if (editor.getVisualTextBoxCount() > 1) {
        int i = editor.getSharedAlignment();
        leftButton.setSelected(i == 0);
        centerButton.setSelected(i == 1);
        rightButton.setSelected(i == 2);
        justifyButton.setSelected(i == 3);
      } else {
        int i = editor.getAlignment();
        leftButton.setSelected(i == 0);
        centerButton.setSelected(i == 1);
        rightButton.setSelected(i == 2);
        justifyButton.setSelected(i == 3);
      }
      isAdjusting = false;
    }
    
  }

  /**
   * Created on first use by getPanel or updatePanel.
   */
  SimplePanel simplePanel;
  SelectionModel selectionModel;
  DocumentManager docManager;

  public JPanel getPanel() {
    if (simplePanel == null) {
      simplePanel = new SimplePanel(this);
    }
    return simplePanel;
  }
}
