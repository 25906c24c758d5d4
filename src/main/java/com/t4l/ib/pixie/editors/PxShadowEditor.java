/*
 * Supplies drop-shadow controls in two forms: a compact panel with a Shadow checkbox and an Edit
 * button, and a detailed dialog panel with on/off, opacity, color, angle-and-distance and blur
 * controls. The controls' listeners scale user changes from control units into shadow units and
 * pass them to the inherited setShadow methods. The load methods copy the current shadow back into
 * the controls while a guard is set, so that copying is not echoed back as edits. Mouse and key
 * presses on the detailed controls stamp eventKey, and every setter call passes that key along.
 * Neither panel is refreshed until getPanel has queued a background job that marks the editor
 * initialized.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.awt.HasDropShadow;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.ShadowEditor;
import com.t4l.ib.pixie.Pixie;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.BetterSlider;
import com.t4l.swing.ColorStrip;
import com.t4l.swing.SaveablePanel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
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

public class PxShadowEditor extends ShadowEditor
{
   /**
    * A press on any detailed control replaces eventKey with the press time, so every change from
    * one drag or key press passes the same key to the setters.
    */
   MouseListener mouseListener = new MouseAdapter()
   {
      public void mousePressed(MouseEvent e)
      {
         super.mousePressed(e);
         eventKey = new Long(e.getWhen());
      }
   };

   KeyListener keyListener = new KeyAdapter()
   {
      public void keyPressed(KeyEvent e)
      {
         super.keyPressed(e);
         eventKey = new Long(e.getWhen());
      }
   };

   Object eventKey;
   ApplicationFrame frame;
   /**
    * Field initializers run before this body, simplePanel's included, so selectionModel and frame
    * are still null while SimplePanel is being constructed.
    */
   public PxShadowEditor(ApplicationFrame frame)
   {
      super(frame.getSelectionModel(), frame.getDocumentManager());

      this.selectionModel = frame.getSelectionModel();
      this.frame = frame;

   }


   /**
    * Toggling the checkbox turns the shadow on or off, and Edit shows the detailed panel in a
    * dialog, creating it on first use.
    */
   static class SimplePanel extends JPanel
   {
      JCheckBox  shadowButton;
      JButton    editButton;
      boolean adjustingControls;
      ItemListener itemListener;
      ActionListener actionListener;
      final PxShadowEditor editor;

      public void load()
      {
         // The flag stops itemListener from writing the loaded state straight back through
         // setShadowActive.
         adjustingControls = true;
         shadowButton.setSelected(editor.isShadowActive());
         adjustingControls = false;
      }

      public SimplePanel(PxShadowEditor editor)
      {
         super(new GridBagLayout());
         this.editor = editor;

         adjustingControls = false;
         itemListener = new ItemListener()
         {
            public void itemStateChanged(ItemEvent e)
            {
               if (adjustingControls)
               {
                  return;
               }

               editor.setShadowActive(shadowButton.isSelected());

            }
         };

         actionListener = new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // The detailed panel is shared with updatePanel, which may already have created it.
               if (editor.detailedPanel == null)
               {
                  editor.detailedPanel = new DetailedPanel(editor);
               }

               editor.detailedPanel.showDialog(editor.frame, "Shadow Options",true,false);
            }
         };

         editButton = new JButton("Edit");
         editButton.setFont(preferedFont);
         if (usingMac)
         {
            editButton.setUI(new PadButtonUI());
            editButton.setBorder(null);
         }
         editButton.setText("Edit");

         GridBagConstraints c = new GridBagConstraints();
         c.fill = GridBagConstraints.NONE;
         c.gridx = 0;
         c.gridy = 0;
         c.weightx = 1.0;
         c.weighty = 1.0;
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
   };

   /**
    * Returns at once until the job from getPanel has set init. After that it records the leading
    * selection's shadow, then reloads both panels, creating the detailed one if needed, so the
    * controls show that selection's values.
    */
   public void updatePanel()
   {

      if (! init)
      {
         return;
      }
      recordShadow(selectionModel.getLeadingSelection());
      if (detailedPanel == null)
      {
         detailedPanel = new DetailedPanel(this);
      }
      detailedPanel.load();
      simplePanel.load();
   }
   Job job = null;
   boolean init = false;

   public JPanel getPanel()
   {
      // The job is created only once, because job stays non-null afterwards and later calls just
      // return the panel. The job waits 10 ms, sets init, then runs updatePanel from within the
      // job at priority 50.
      if (! init && job == null)
      {
         job = new Job()
         {
            public  void run()
            {
               try { Thread.sleep(10L); } catch (Exception e) { Thread.yield();  }
               init = true;
               updatePanel();
            }
            public int getPriority()
            {
               return 50;
            }
         };
         JobManager.background.addJob(job);
      }
      return simplePanel;
   }

   /**
    * Hidden in canvas modes other than NO_MODE and MARQUEE_MODE, and when Pixie.isMainImage
    * accepts the selection; otherwise the superclass decides.
    */
   public boolean shouldShow()
   {
      VisualCanvasPanel vcp = frame.getVisualCanvasPanel();

      if (vcp != null)
      {
         int mode = vcp.getMode();

         if (mode != vcp.NO_MODE && mode != vcp.MARQUEE_MODE)
         {
            return false;
         }
      }

      Object[] selection = getSelectionModel().getSelection();
      if (Pixie.isMainImage(selection))
      {
         return false;
      }

      return super.shouldShow();

   }

   /**
    * adjustingControls is a counter rather than a flag, so nested loads stay guarded until the
    * outermost one finishes.
    */
   static class DetailedPanel extends SaveablePanel
   {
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
      final PxShadowEditor editor;

      ItemListener itemListener;
      ChangeListener changeListener;


      public DetailedPanel(PxShadowEditor editor)
      {
         this.editor = editor;
         adjustingControls = 0;
         onLabel = new JLabel("Shadow:");
         onButton = new JRadioButton("On");
         offButton = new JRadioButton("Off");
         transparencyLabel = new JLabel("Opacity:");
         transparencySlider = new BetterSlider(0, 100);
         diffusionLabel = new JLabel("Blur:");
         diffusionSlider = new BetterSlider(0, 100);
         colorLabel = new JLabel("Color:");
         graySlider = new ColorStrip(0, 100, Color.lightGray, Color.black);


         angleLabel = new JLabel("Angle & Distance:");
         anglePanel = new AnglePanel(true);


         itemListener = new ItemListener()
         {
            public void itemStateChanged(ItemEvent e)
            {

               // The detail controls are enabled to match the On button even during load, so they
               // always agree with the radio state; only the write to the editor is suppressed
               // while adjusting.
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
               {
                  return;
               }
               // A toggle in the button group fires events on both radio buttons, so acting only
               // on onButton's event sets the shadow state once per toggle.
               if (e.getSource() == onButton)
               {
                  editor.setShadowActive(enabled);
               }
            }
         };

         changeListener =  new ChangeListener()
         {
            public void stateChanged(ChangeEvent e)
            {
               if (adjustingControls > 0)
               {
                  return;
               }
               Object src = e.getSource();

               // Blur maps the slider's range onto 0 to 25. With the 0-100 slider, a value of 60
               // gives 25 * 60 / 100 = 15, and load reverses it as 4 * 15 + 0.5 = 60.5, truncated
               // to 60.
               if (src == diffusionSlider)
               {
                  float d = (25f * (diffusionSlider.getValue() - diffusionSlider.getMinimum()) /
                  (diffusionSlider.getMaximum() -  diffusionSlider.getMinimum()));
                  editor.setShadowDiffusion(d, editor.eventKey);
               }
               else if (src == graySlider)
               {
                  Color c = graySlider.getColor();
                  editor.setShadowColor(c, editor.eventKey);
               }
               else if (src == anglePanel)
               {
                  float theta  = anglePanel.getAngle();
                  // Distance is the panel's displacement times 50, so 0.4 gives an offset of 20;
                  // load divides by 50 to go back.
                  float offset = 50f * anglePanel.getDisplacement();
                  editor.setShadowPosition(offset, theta, editor.eventKey);
               }
               else if (src == transparencySlider)
               {
                  // Opacity is the slider's fraction of its range, so 75 on 0-100 gives alpha
                  // 0.75; load sets 100 * alpha + 0.5 to round back to 75.
                  float t = (float)(transparencySlider.getValue() - transparencySlider.getMinimum()) /
                  (float)(transparencySlider.getMaximum() -  transparencySlider.getMinimum());

                  editor.setShadowAlpha(t, editor.eventKey);
               }
            }
         };

         setLayout(new GridBagLayout());
         // One constraints object is reused for every add. GridBagLayout keeps its own copy at
         // each add, so a later change to c affects only components added after it.
         GridBagConstraints c = new GridBagConstraints();
         c.gridx = 0;
         c.gridy = 0;
         c.weightx = 1f;
         c.weighty = 1f;
         c.fill =  GridBagConstraints.NONE;
         c.insets = new Insets(1, 3, 1, 3);

         ButtonGroup group = new ButtonGroup();

         group.add(onButton);
         group.add(offButton);

         // Each row is its own GridBagLayout panel, so the grid positions set inside a row only
         // order components within that row. The rows themselves are stacked in this panel at
         // gridy 0 to 7 further down.
         JPanel row1 = new JPanel(new GridBagLayout());

         c.weightx = 0f;
         row1.add(onLabel, c);
         c.gridx++;
         row1.add(onButton, c);
         c.gridx++;
         row1.add(offButton, c);
         c.gridx++;
         c.fill =  GridBagConstraints.HORIZONTAL;
         c.weightx = 1f;
         // The empty panel takes the spare width and keeps the label and radio buttons packed to
         // the left.
         row1.add(new JPanel(), c);


         c.gridx = 0;
         c.fill =  GridBagConstraints.NONE;

         JPanel row2 = new JPanel(new GridBagLayout());
         c.weightx = 0f;
         c.fill =  GridBagConstraints.HORIZONTAL;
         row2.add(transparencyLabel, c);
         c.gridy++;
         c.fill =  GridBagConstraints.HORIZONTAL;
         // The opacity, color and blur sliders all get a preferred width of 100 and the opacity
         // slider's preferred height.
         Dimension d = transparencySlider.getPreferredSize();
         d.width = 100;
         c.weightx = 1f;
         transparencySlider.setPreferredSize(d);
         graySlider.setPreferredSize(d);
         diffusionSlider.setPreferredSize(d);
         row2.add(transparencySlider, c);


         c.gridx = 0;
         c.fill =  GridBagConstraints.NONE;

         JPanel row3 = new JPanel(new GridBagLayout());
         c.weightx = 0f;
         row3.add(colorLabel, c);
         c.gridx++;
         c.fill =  GridBagConstraints.HORIZONTAL;
         c.weightx = 1f;
         row3.add(new JPanel(), c);

         JPanel row4 = new JPanel(new GridBagLayout());
         c.gridx = 0;
         c.fill =  GridBagConstraints.NONE;

         c.gridwidth = 1;
         c.gridx = 0;
         c.gridy++;
         c.fill =  GridBagConstraints.HORIZONTAL;

         row4.add(graySlider, c);
         graySlider.setColor(Color.blue);
         c.gridx = 0;
         c.fill =  GridBagConstraints.NONE;

         JComponent row5 = angleLabel;
         JComponent row6 = anglePanel;
         anglePanel.setPreferredSize(new Dimension(150, 150));


         JComponent row7 = diffusionLabel;
         JComponent row8 = diffusionSlider;

         JPanel contents = this;

         c.gridx = 0;
         c.gridy = 0;
         c.weightx = 1f;
         c.weighty = 1f;
         c.fill =  GridBagConstraints.HORIZONTAL;
         c.insets = new Insets(3, 3, 3, 3);

         contents.add(row1, c);
         c.gridy++;
         contents.add(row2, c);

         c.gridy++;
         contents.add(row3, c);
         c.gridy++;
         contents.add(row4, c);

         c.gridy++;
         contents.add(row5,c);
         c.gridy++;
         contents.add(row6, c);


         c.gridy++;
         contents.add(row7,c);
         c.gridy++;
         contents.add(row8, c);

         // Only mouse and key presses update eventKey; a change made any other way reuses the key
         // of the last press.
         transparencySlider.addMouseListener(editor.mouseListener);
         transparencySlider.addKeyListener(editor.keyListener);

         diffusionSlider.addMouseListener(editor.mouseListener);
         diffusionSlider.addKeyListener(editor.keyListener);

         graySlider.addMouseListener(editor.mouseListener);
         graySlider.addKeyListener(editor.keyListener);

         anglePanel.addMouseListener(editor.mouseListener);
         anglePanel.addKeyListener(editor.keyListener);

         graySlider.addChangeListener(changeListener);
         transparencySlider.addChangeListener(changeListener);
         diffusionSlider.addChangeListener(changeListener);
         anglePanel.addChangeListener(changeListener);
         onButton.addItemListener(itemListener);
         offButton.addItemListener(itemListener);

      }

      /**
       * Copies the editor's current shadow into the controls while the counter is raised, so the
       * change and item listeners skip their editor writes for the events this triggers.
       */
      public void load()
      {
         adjustingControls++;

         boolean active = editor.isShadowActive();

         onButton.setSelected(active);
         offButton.setSelected(! active);
         MiscAWT.setEnabled(this, active, new Component[] {onButton, offButton, onLabel});

         Color c = editor.getShadowColor();

         graySlider.setColor(c);
         diffusionSlider.setValue((int)((4
         )*editor.getShadowDiffusion() + 0.5f));
         transparencySlider.setValue((int)(100*editor.getShadowAlpha() + 0.5f));
         anglePanel.setAngle(editor.getShadowTheta());
         anglePanel.setDisplacement(editor.getShadowOffset() / 50f);
         adjustingControls--;
      }


      /**
       * The listeners apply each change to the shadow as it happens, so the dialog never reports
       * unsaved changes and save has nothing to do.
       */
      public boolean isDirty()
      {
         return false;
      }

      public boolean save()
      {
         return true;
      }

   };



   /**
    * Makes two passes over the selection: the first counts HasDropShadow objects to size the
    * array, and the second fills it in selection order. With none selected, the result is an empty
    * array.
    */
   private HasDropShadow[] getSelectedShadowedObjects()
   {
      Object[] obj = selectionModel.getSelection();

      int ctr = 0;
      for (int i=0;i<obj.length;i++)
      {
         if (obj[i] instanceof HasDropShadow)
         {
            ctr ++;
         }
      }

      HasDropShadow[] h = new HasDropShadow[ctr];
      ctr =0;
      for (int i=0;i<obj.length;i++)
      {
         if (obj[i] instanceof HasDropShadow)
         {
            h[ctr++] = (HasDropShadow)(obj[i]);
         }
      }
      return h;
   }

   /**
    * Created by either updatePanel or the Edit button, whichever comes first, and then kept for
    * reuse.
    */
   DetailedPanel detailedPanel;
   SimplePanel simplePanel = new SimplePanel(this);
   SelectionModel selectionModel;


}
