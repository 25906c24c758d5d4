/*
 * Builds a Swing panel for choosing vertical text alignment: a localized label followed by a
 * toolbar of top, center, bottom and, optionally, justified buttons. Clicking a button passes that
 * button's code to the owning editor through setVerticalTextAlignment. updatePanel reads
 * getVerticalTextAlignment and marks the matching button selected. The outer editor builds its
 * SimplePanel in its constructor, hands it out through getPanel, and its own updatePanel waits
 * briefly for that panel before delegating.
 */
package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.TextVerticalAlignmentEditor;
import com.t4l.i18n.Localizable;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.visual.VisualTextBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class BasicTextVerticalAlignmentEditor extends TextVerticalAlignmentEditor {

  /**
   * Icons are loaded once per class from resources next to this class and are shared by every
   * panel instance.
   */
  private static ImageIcon topIcon = new ImageIcon(BasicTextVerticalAlignmentEditor.class.getResource("resources/valign_top.png"));
  private static ImageIcon bottomIcon = new ImageIcon(BasicTextVerticalAlignmentEditor.class.getResource("resources/valign_bottom.png"));
  private static ImageIcon centerIcon = new ImageIcon(BasicTextVerticalAlignmentEditor.class.getResource("resources/valign_center.png"));
  private static ImageIcon justifiedIcon = new ImageIcon(BasicTextVerticalAlignmentEditor.class.getResource("resources/valign_full.png"));

  SimplePanel simplePanel;
  static class SimplePanel extends JPanel implements Localizable
  {
    /**
     * Counter raised before updatePanel changes button selection and lowered afterwards, so it
     * ends where it started.
     */
    int adjusting;

    JLabel label;
    JButton topButton,centerButton,bottomButton,justifiedButton;
    
    ActionListener actionListener;

    boolean useNormalToolbar = false;

    final BasicTextVerticalAlignmentEditor editor;
    
    /**
     * Tooltips are refreshed on all four buttons, including the justified one when it is not shown
     * in the toolbar.
     */
    public void updateLocale(Locale l)
    {
      strings.setLocale(l);
      topButton.setToolTipText(BasicFontEditor.strings.get("verticalAlignmentTopTip"));
      bottomButton.setToolTipText(BasicFontEditor.strings.get("verticalAlignmentBottomTip"));
      centerButton.setToolTipText(BasicFontEditor.strings.get("verticalAlignmentCenterTip"));
      justifiedButton.setToolTipText(BasicFontEditor.strings.get("verticalAlignmentJustifiedTip"));
      label.setText(BasicFontEditor.strings.get("verticalAlignmentLabel"));
    }
    
    /**
     * justify decides only whether the justified button is added to the toolbar. That button is
     * still built, grouped and given the listener either way.
     */
    public SimplePanel(BasicTextVerticalAlignmentEditor e, boolean justify)
    {
      super(new GridBagLayout());
      editor = e;
      adjusting = 0;
      label = new JLabel(BasicFontEditor.strings.get("verticalAlignmentLabel"));

      // alignment codes: 1 = top, 0 = center, 3 = bottom
      actionListener = new ActionListener()
      {
        public void actionPerformed(ActionEvent ae)
        {
          // Buttons are told apart by identity against the four fields. Those fields hold the
          // created buttons before the constructor attaches this listener.
          Object o = ae.getSource();
          if(o == topButton)
            editor.setVerticalTextAlignment(1);
          else if(o == centerButton)
            editor.setVerticalTextAlignment(0);
          else if(o == bottomButton)
            editor.setVerticalTextAlignment(3);
          else if(o == justifiedButton)
            editor.setVerticalTextAlignment(VisualTextBox.ALIGN_VERTICAL_JUSTIFIED);
        }
      };

      // With this false, the ToolbarButton branch below is the one built rather than the plain
      // JToolBar one.
      useNormalToolbar = false;
      
      GridBagConstraints c = new GridBagConstraints();
      c.insets = normalInsets;
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0.0;
      c.weighty = 0.0;
      c.anchor = GridBagConstraints.WEST;
      add(label, c);

      // The toolbar takes the next column and all extra width, while the label keeps weightx 0 at
      // its natural width on the left.
      c.gridx++;
      c.weightx = 1.0;
      
      JComponent toolbar;
      if(useNormalToolbar)
      {
        topButton = new JButton(topIcon);
        bottomButton = new JButton(bottomIcon);
        centerButton = new JButton(centerIcon);
        justifiedButton = new JButton(justifiedIcon);
        JToolBar tb = new JToolBar();
        tb.add(topButton);
        tb.add(centerButton);
        tb.add(bottomButton);
        if(justify)
          tb.add(justifiedButton);
        tb.setFloatable(false);
        toolbar = tb;
      }
      else
      {
        // Toolbar buttons get a 1-pixel inset, or 4 when usingMac is set.
        int buttonInsets = 1;
        
        if(usingMac)
          buttonInsets = 4;
        
        topButton = new ToolbarButton(topIcon, null, "", buttonInsets, false, true);
        bottomButton = new ToolbarButton(bottomIcon, null, "", buttonInsets, false, true);
        centerButton = new ToolbarButton(centerIcon, null, "", buttonInsets, false, true);
        justifiedButton = new ToolbarButton(justifiedIcon, null, "", buttonInsets, false, true);
        Toolbar tb = new Toolbar();
        tb.add(topButton);
        tb.add(centerButton);
        tb.add(bottomButton);
        if(justify)
          tb.add(justifiedButton);
        tb.setFloatable(false);
        toolbar = tb;
      }
     
      add(toolbar, c);

      label.setFont(preferedFont);
      topButton.setToolTipText(BasicFontEditor.strings.get("verticalAlignmentTopTip"));
      bottomButton.setToolTipText(BasicFontEditor.strings.get("verticalAlignmentBottomTip"));
      centerButton.setToolTipText(BasicFontEditor.strings.get("verticalAlignmentCenterTip"));
      justifiedButton.setToolTipText(BasicFontEditor.strings.get("verticalAlignmentJustifiedTip"));

      // Grouping makes selecting one button clear the others, so at most one alignment shows as
      // active.
      ButtonGroup bg = new ButtonGroup();
      bg.add(topButton);
      bg.add(centerButton);
      bg.add(justifiedButton);
      bg.add(bottomButton);
      topButton.addActionListener(actionListener);
      bottomButton.addActionListener(actionListener);
      justifiedButton.addActionListener(actionListener);
      centerButton.addActionListener(actionListener);
    }

    /**
     * Maps the editor's code to a button: 0 center, the justified constant, 1 top, 3 bottom. Any
     * other value leaves every button as it was. For example, 3 selects bottomButton and clears
     * the other three.
     */
    public void updatePanel()
    {
      adjusting++;
      int vertAlign = editor.getVerticalTextAlignment();

      if(vertAlign == 0)
      {
        centerButton.setSelected(true);
        topButton.setSelected(false);
        bottomButton.setSelected(false);
        justifiedButton.setSelected(false);
      }
      else if(vertAlign == VisualTextBox.ALIGN_VERTICAL_JUSTIFIED)
      {
        justifiedButton.setSelected(true);
        topButton.setSelected(false);
        bottomButton.setSelected(false);
        centerButton.setSelected(false);
      }
      else if(vertAlign == 1)
      {
        topButton.setSelected(true);
        bottomButton.setSelected(false);
        justifiedButton.setSelected(false);
        centerButton.setSelected(false);
      }
      else if(vertAlign == 3)
      {
        bottomButton.setSelected(true);
        topButton.setSelected(false);
        justifiedButton.setSelected(false);
        centerButton.setSelected(false);
      }

      adjusting--;
    }
  }

  public BasicTextVerticalAlignmentEditor(ApplicationFrame f, boolean justify)
  {
    super(f);
    simplePanel = new SimplePanel(this, justify);
  }

  public JPanel getPanel()
  {
    return simplePanel;
  }

  /**
   * Delegates to the panel so the button selection follows the editor's stored alignment.
   */
  public void updatePanel()
  {
    // A null panel is polled every 10 ms for up to 1000 ms, and an interrupted sleep falls back to
    // Thread.yield. If it is still null, a NullPointerException with a message is thrown before
    // the call below.
    if(simplePanel == null)
    {
      long s = System.currentTimeMillis();
      while(simplePanel == null && System.currentTimeMillis()-s < 1000)
      {
        try { Thread.sleep(10); } catch(Exception e) { Thread.yield(); }
      }

      if(simplePanel == null)
        throw new NullPointerException("The SimplePanel didn't load after 1000 ms.");
    }

    simplePanel.updatePanel();
  }
}
