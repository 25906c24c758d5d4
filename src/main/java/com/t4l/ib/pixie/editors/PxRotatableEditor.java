/*
 * Provides a small toolbar that rotates the current selection in 90-degree steps. A click on
 * either button stops the frame's sounds and calls rotateClockwise or rotateCounterClockwise. Each
 * rotation is first offered to PxMainImageEditor.transform, and the inherited rotate runs only
 * when that call returns false. shouldShow and acceptsObject keep the control away from text, and
 * shouldShow also hides it in most canvas modes.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.RotatableEditor;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class PxRotatableEditor extends RotatableEditor
{

  /**
   * Holds the two rotation buttons in a non-floating, light-orange toolbar centered in a one-cell
   * grid, with a back-reference to the editor so clicks can reach it.
   */
  static class SimplePanel extends JPanel 
  {
    JButton clockwise;
    JButton counterClockwise;
    ActionListener actionListener;
    final PxRotatableEditor editor;
    
      public SimplePanel(PxRotatableEditor editor)
      {
        super(new GridBagLayout());
        this.editor = editor;
        
        actionListener = new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            Object src = e.getSource();
            // One listener serves both buttons, so clicks are told apart by source. editor.frame
            // is read at click time because this panel is built from a field initializer, before
            // the editor's constructor has set frame.
            if (src == clockwise)
            {
              ((PixieFrame)(editor.frame)).stopSounds();
              editor.rotateClockwise();
            }
            else if (src == counterClockwise)
            {
              ((PixieFrame)(editor.frame)).stopSounds();
              editor.rotateCounterClockwise();
            }
            
          }
        };
        
        // Icons are loaded relative to the ImageBlender class, which is kept in the static
        // imageBlenderClass; a missing class surfaces as NoClassDefFoundError instead of a checked
        // exception.
        Class blenderClass = imageBlenderClass;
        if (blenderClass == null)
        {
          try
          {
             blenderClass = Class.forName("com.t4l.ib.ImageBlender");
          }
          catch (ClassNotFoundException e)
          {
            throw new NoClassDefFoundError(e.getMessage());
          }
          imageBlenderClass = blenderClass;
        }
        
        ImageIcon cwIcon = ImageUtilities.getIcon(blenderClass.getResource("resources/rotate_cw.png"));
        blenderClass = imageBlenderClass;
        if (blenderClass == null)
        {
          try
          {
             blenderClass = Class.forName("com.t4l.ib.ImageBlender");
          }
          catch (ClassNotFoundException e)
          {
            throw new NoClassDefFoundError(e.getMessage());
          }
          imageBlenderClass = blenderClass;
        }
        
        ImageIcon ccwIcon = ImageUtilities.getIcon(blenderClass.getResource("resources/rotate_ccw.png"));
        
        clockwise = new JButton(cwIcon);
        counterClockwise = new JButton(ccwIcon);
        clockwise.setOpaque(false);
        counterClockwise.setOpaque(false);

        JToolBar weeToolbar = new JToolBar();
        weeToolbar.setFloatable(false);
        weeToolbar.setBackground(ImageBlender.LIGHT_ORANGE);
        weeToolbar.add(counterClockwise);
        weeToolbar.add(clockwise);
        MiscAWT.tintPanel(weeToolbar, ImageBlender.LIGHT_ORANGE);
        GridBagConstraints constraints;

        constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.insets = normalInsets;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.CENTER;
        add(weeToolbar, constraints);
        clockwise.addActionListener(actionListener);
        counterClockwise.addActionListener(actionListener);
        clockwise.setBorderPainted(false);
        counterClockwise.setBorderPainted(false);
      }
     
      public void updatePanel(){};
  };
  
  public PxRotatableEditor(ApplicationFrame frame)
  {
    super(frame);
    this.frame = frame;
  }
  
  public void rotateCounterClockwise()
  {
    rotate(false);
  }
  
  public void rotateClockwise()
  {
    rotate(true);
  }
  
  /**
   * Passes 3 for clockwise and 2 for counterclockwise to PxMainImageEditor.transform. When that
   * returns true the turn is already done; otherwise the inherited rotate turns the selection by
   * 90 or -90 degrees.
   */
  private void rotate(boolean clockwise)
  {
    boolean handled;
    
    if (clockwise)
    {
      handled = PxMainImageEditor.transform(3, frame);
    }
    else
    {
      handled = PxMainImageEditor.transform(2, frame);
    }
    if (!handled)
    {
      if (clockwise)
      {
        super.rotate(90f, false, null);
      }
      else
      {
        super.rotate(-90f, false, null);
      }
    }
  }
  
  public JPanel getPanel()
  {
    return simplePanel;
  }
  
  
  /**
   * In marquee mode the result depends only on whether the MarqueeListener has a selection, and
   * any mode other than NO_MODE hides the control. With no canvas panel, or in NO_MODE, the
   * selection decides, and an empty selection shows it.
   */
  public boolean shouldShow()
  {
    VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
    if (vcp != null)
    {
      int mode = vcp.getMode();
      
      if (mode == vcp.MARQUEE_MODE)
      {
        // The lookup result is used without a null check, so marquee mode requires a
        // MarqueeListener registered under this name.
        MarqueeListener marqueeListener = (MarqueeListener)(frame.getDocumentEditor().get(
            "com.t4l.visual.controls.MarqueeListener", null));
        marqueeListener.hasSelection();
        if (marqueeListener.hasSelection())
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      
      if (mode != vcp.NO_MODE)
      {
        return false;
      }
    }

    Object[] selection = frame.getSelectionModel().getSelection();

    boolean containsText = false;
    // A single text-like item hides the control; for example, an image plus a text box returns
    // false.
    for (int i=0;i<selection.length;i++)
    {
      boolean isTextBox = false;
      
      if (selection[i] instanceof VisualTextBox)
      {
        isTextBox = true;
      }
      else if ((selection[i] instanceof VisualScrollPane) && ((VisualScrollPane)(selection[i])).getChildAt(0) instanceof VisualTextBox)
      {
         isTextBox = true;
      }
      if (isTextBox)
      {
        containsText = true;
      }
    }
    return !containsText;

  }

  
  public void updatePanel()
  {
    simplePanel.updatePanel();
  }
  
  SimplePanel simplePanel = new SimplePanel(this);
  ApplicationFrame frame;
  // Lazily resolved class used to locate the rotation icon resources.
  static Class imageBlenderClass;

  /**
   * Refuses the same text-like objects that shouldShow looks for and leaves every other object to
   * the superclass.
   */
  public boolean acceptsObject(Object obj)
  {
    if (obj instanceof VisualTextBox)
    {
       return false;
    }
    if (obj instanceof VisualScrollPane)
    {
      if (((VisualScrollPane)obj).getChildAt(0) instanceof VisualTextBox)
      {
        return false;
      }
    }
   return super.acceptsObject(obj);
  }


};
