/*
 * Supplies a Swing panel for editing whether a stroke is drawn and its solid color. The panel
 * holds two cards of the editor's card layout: a checkbox with a color well, and a plain label
 * with a color well. The checkbox card is shown only when canStrokeBeDisabled returns true. Edits
 * from the checkbox or either well go through one action listener into setStrokeActive or
 * setStrokePaint, and a paint change carries a key taken from the time of the last mouse or key
 * press on a well. updatePanel writes the editor's current values back into the widgets while an
 * adjusting counter makes the listener ignore events.
 */
package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.StrokeEditor;
import com.t4l.i18n.Localizable;
import com.t4l.swing.ColorWell;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class BasicStrokeColorEditor extends StrokeEditor {
  public static final Strings strings =
    Strings.getStrings("com.t4l.editor.gui.resources.strokeColorMessages");

  /**
   * The editor owns this layout and SimplePanel uses it as its own layout manager, so
   * cardLayout.show must be given that panel as the parent, which updatePanel does.
   */
  CardLayout cardLayout = new CardLayout();

  /**
   * Returning true makes updatePanel show the checkbox card; a subclass returning false gets the
   * label card, which has no way to switch the stroke off.
   */
  protected boolean canStrokeBeDisabled() {
    return true;
  }

  static class SimplePanel extends JPanel implements Localizable {
    /**
     * Holds the time of the latest mouse or key press on either well, boxed as a Long; every
     * setStrokePaint call made until the next press receives the same key object.
     */
    Object eventKey;
    JCheckBox checkBox;
    JLabel label;
    ColorWell well1;
    ColorWell well2;
    /**
     * Counts the programmatic updates in progress; while it is above zero the action listener
     * ignores events.
     */
    int adjusting;
    MouseListener eventKeyMouseListener;
    KeyListener eventKeyKeyListener;
    ActionListener actionListener;
    final BasicStrokeColorEditor editor;
    
    public SimplePanel(final BasicStrokeColorEditor editor) {
      // Both rows are added as cards of the editor's layout, so only one of them is visible at a
      // time.
      super(editor.cardLayout);
      this.editor = editor;
      checkBox = new JCheckBox();
      label = new JLabel();
      // The wells start black until updatePanel loads the editor's paint.
      well1 = new ColorWell(Color.black);
      well2 = new ColorWell(Color.black);
      adjusting = 0;
      eventKeyMouseListener = new MouseAdapter() {
          public void mousePressed(MouseEvent e) {
            eventKey = new Long(e.getWhen());
          }
        };

      eventKeyKeyListener = new KeyAdapter() {
          public void keyPressed(KeyEvent e) {
            eventKey = new Long(e.getWhen());
          }
        };

      actionListener = new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Drops events raised while updatePanel writes values into the widgets, so reloading
            // the view does not write back to the editor.
            if (adjusting > 0) {
              return;
            }
            Object src = e.getSource();
            if (src == checkBox) {
              editor.setStrokeActive(checkBox.isSelected());
            } else if (src == well1) {
              editor.setStrokePaint(well1.getColor(), eventKey);
            } else if (src == well2) {
              editor.setStrokePaint(well2.getColor(), eventKey);
            }
          }
        };

      JPanel row1 = new JPanel(new GridBagLayout());
      JPanel row2 = new JPanel(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      // Each row is a three-cell grid: the checkbox or label in column 0, a well in column 1, and
      // an empty panel in column 2 whose weight of 1 takes up the extra width, so the first two
      // cells stay packed to the left.
      c.gridx = 0; c.gridy = 0;
      c.weightx = 0.0;
      c.weighty = 0.0;
      c.anchor = GridBagConstraints.WEST;
      c.insets = normalInsets;
      row1.add(checkBox, c);
      row2.add(label, c);
      c.gridx++;
      row1.add(well1, c);
      row2.add(well2, c);
      c.gridx++;
      c.weightx = 1.0;
      row1.add(new JPanel(), c);
      row2.add(new JPanel(), c);
        
      // These card names must match the strings passed to cardLayout.show in updatePanel.
      add(row1, "checkbox");
      add(row2, "label");
        
      well1.addMouseListener(eventKeyMouseListener);
      well2.addMouseListener(eventKeyMouseListener);
      well1.addKeyListener(eventKeyKeyListener);
      well2.addKeyListener(eventKeyKeyListener);
      well1.addActionListener(actionListener);
      well2.addActionListener(actionListener);
      checkBox.addActionListener(actionListener);
      checkBox.setFont(preferedFont);
      label.setFont(preferedFont);
      checkBox.setText(editor.getLabelText());
      label.setText(editor.getLabelText());
      well1.setToolTipText(editor.getColorWellToolTip());
      well2.setToolTipText(editor.getColorWellToolTip());
      checkBox.setToolTipText(editor.getCheckboxToolTip());
    }

    /**
     * Sets the locale on the static strings shared by every instance, then reads the label text
     * and tooltips again.
     */
    public void updateLocale(Locale l) {
      strings.setLocale(l);
      checkBox.setText(editor.getLabelText());
      label.setText(editor.getLabelText());
      well1.setToolTipText(editor.getColorWellToolTip());
      well2.setToolTipText(editor.getColorWellToolTip());
      checkBox.setToolTipText(editor.getCheckboxToolTip());
    }
      
    public void updatePanel() {
      // The counter is raised before the card switch and the widget writes, and the finally block
      // lowers it again even if a getter on the editor throws.
      adjusting++;
      if (editor.canStrokeBeDisabled()) {
        editor.cardLayout.show(this, "checkbox");
      } else {
        editor.cardLayout.show(this, "label");
      }
      try {
        checkBox.setSelected(editor.isStrokeActive());
        Paint p = editor.getStrokePaint();
        Color c;
        // A paint that is not a Color cannot be shown in a well, so black is displayed instead;
        // the editor's paint stays unchanged until the user picks a color.
        if (p instanceof Color) {
          c = (Color)p;
        } else {
          c = Color.black;
        }
        well1.setColor(c);
        well2.setColor(c);
      } finally {
        adjusting--;
      }
    }
  };

  public String getColorWellToolTip() {
    return strings.get("strokeColorToolTip");
  }
  public String getCheckboxToolTip() {
    return strings.get("strokeCheckboxTip");
  }
  public String getLabelText() {
    return strings.get("strokeLabel");
  }

  /**
   * Field initializers run after the superclass constructor returns, so any call to updatePanel
   * made from StrokeEditor's constructor would find null, which updatePanel checks for.
   */
  SimplePanel simplePanel = new SimplePanel(this);

  /**
   * Passes the frame's selection model delegate, document manager and editing panel to
   * StrokeEditor.
   */
  public BasicStrokeColorEditor(ApplicationFrame f) {
    super(f.getSelectionModelDelegate(),
          f.getDocumentManager(),
          f.getEditingPanel());
  }
    
  public JPanel getPanel() {
    return simplePanel;
  }
    
  public void updatePanel() {
    if (simplePanel == null) {
      return;
    }
    simplePanel.updatePanel();
  }
}
