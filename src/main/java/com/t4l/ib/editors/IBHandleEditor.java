/*
 * Offers a transform mode chooser for the handle editor: a combo box of Scale, Rotate and Skew,
 * plus Perspective and Warp for image-mode transforms. Picking an entry sets the matching mode on
 * the editor's VisualTransformControls and repaints the selected document's selection when setMode
 * returns true. updatePanel works the other way: it decides visibility through shouldShow, adds or
 * removes the last two entries, and syncs the chosen entry to the current mode under the
 * adjustingControls flag so the listener stays quiet. When the canvas has no mode, a plain image
 * is forced back to scaling and the panel hides.
 */
package com.t4l.ib.editors;

import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.HandleEditor;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualImage;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class IBHandleEditor extends HandleEditor {
   /**
    * A field initializer that runs before the constructor body, so docManager, selectionModel,
    * repaintable and appFrame are still null while the panel is built; the listener reads them
    * only later.
    */
   SimplePanel panel = new SimplePanel(this); 
   /**
    * Raised by the panel's updatePanel while it changes the selected entry, so the combo box
    * listener ignores those changes.
    */
   boolean adjustingControls = false;
   Repaintable repaintable = null;
   SelectionModel selectionModel;
   DocumentManager docManager; 
   ApplicationFrame appFrame;
   
   public IBHandleEditor(ApplicationFrame appFrame) {
      super(appFrame.getSelectionModel(), appFrame.getDocumentManager(), appFrame.getRepaintableDelegate());
      docManager = appFrame.getDocumentManager();
      selectionModel = appFrame.getSelectionModel();
      repaintable = appFrame.getRepaintableDelegate();
      this.appFrame = appFrame;
   }
   
   public void resetForNewObject() {
      panel.resetForNewObject();
   }
   
   static class SimplePanel extends JPanel {
      JComboBox comboBox;
      JLabel scalingLabel, rotatingLabel, shearingLabel, perspectiveLabel, warpLabel;
      JLabel visible;
      final IBHandleEditor editor;
      public SimplePanel(final IBHandleEditor editor) {
         super(new GridBagLayout());
         this.editor = editor;
         visible = new JLabel("Transform:");
         comboBox = new JComboBox();
         comboBox.setRenderer(IBHandleEditor.getLabelCellRenderer());
         scalingLabel = new JLabel("Scale");
         rotatingLabel = new JLabel("Rotate");
         shearingLabel = new JLabel("Skew");
         perspectiveLabel = new JLabel("Perspective");
         warpLabel = new JLabel("Warp");
         
         comboBox.setFont(preferedFont);
         comboBox.setRenderer(IBHandleEditor.getLabelCellRenderer());
         comboBox.addItem(scalingLabel);
         comboBox.addItem(rotatingLabel);
         comboBox.addItem(shearingLabel);
         comboBox.addItem(perspectiveLabel);
         // All five entries start in the list; updatePanel trims or restores the last two to match
         // the transforms.
         comboBox.addItem(warpLabel);

         
         ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
               if (editor.adjustingControls) {
                  return;
               }
               boolean repaint = false;
               VisualTransformControls transforms = editor.getTransforms();
               // With no transforms there is nothing to change, so the selection is ignored.
               if (transforms == null) {
                  return;
               }
               // The entry index, not the label, picks the mode: 0 scale, 1 rotate, 2 skew, 3
               // perspective, 4 warp.
               if (comboBox.getSelectedIndex() == 0) {
                  editor.getTransforms();
                  repaint = transforms.setMode(VisualTransformControls.MODE_SCALING);
               } 
               else if (comboBox.getSelectedIndex() == 1) {
                  editor.getTransforms();
                  repaint = transforms.setMode(VisualTransformControls.MODE_ROTATING);
               } 
               else if (comboBox.getSelectedIndex() == 2) {
                  editor.getTransforms();
                  repaint = transforms.setMode(VisualTransformControls.MODE_SHEARING);
               } 
               else if (comboBox.getSelectedIndex() == 3) {
                  editor.getTransforms();
                  repaint = transforms.setMode(VisualTransformControls.MODE_PERSPECTIVE);
               }
               else if (comboBox.getSelectedIndex() == 4) {
                  editor.getTransforms();
                  repaint = transforms.setMode(VisualTransformControls.MODE_WARPING);
               }
               // Repaints only when setMode returned true, using the selection of the document
               // editor that the document manager has selected.
               if (repaint) {
                  editor.repaintable.repaint(editor.docManager.getSelectedDocumentEditor().getSelectionModel().getSelection());
               }
            }
         };

         comboBox.addActionListener(actionListener);
              
         GridBagConstraints c = new GridBagConstraints();
         c.fill = GridBagConstraints.NONE;
         c.gridx = 0; c.gridy = 0; c.weightx = 0; c.weighty = 1.0; c.anchor = GridBagConstraints.WEST;
         c.insets = IBHandleEditor.normalInsets;
         add(visible, c);
         c.gridx++;
         c.insets = IBHandleEditor.normalInsets;
         add(comboBox, c);
         
         c.gridx++;
         c.weightx = 1;
         // An empty panel that takes all the horizontal weight pushes the caption and the combo
         // box to the left.
         add(new JPanel(), c);
         comboBox.setEnabled(true);
      }
      
      public void updatePanel() {
         editor.adjustingControls = true;
         VisualTransformControls transforms = editor.getTransforms();
         
         // Perspective and warp are offered only in image mode: with fewer than five entries they
         // are appended, and with exactly five in any other mode they are removed.
         if (transforms != null && transforms.isImageMode() && comboBox.getItemCount() < 5) {
            comboBox.addItem(perspectiveLabel);
            comboBox.addItem(warpLabel);
         } else if (transforms != null && !transforms.isImageMode() && comboBox.getItemCount() == 5) {
            // Removing index 3 twice drops Perspective first; Warp then shifts into index 3 and is
            // removed too.
            comboBox.removeItemAt(3);
            comboBox.removeItemAt(3);
         }
         
         // Missing or inactive transforms leave the combo box disabled.
         if (transforms != null && transforms.isActive()) {
            comboBox.setEnabled(true);
            // Only the scale, rotate and skew modes are mapped back to an entry, and the index
            // check skips selecting an entry that is already selected.
            if (transforms.getMode() == VisualTransformControls.MODE_SCALING && comboBox.getSelectedIndex() != 0) {
               comboBox.setSelectedIndex(0);
            } else if (transforms.getMode() == VisualTransformControls.MODE_ROTATING && comboBox.getSelectedIndex() != 1) {
               comboBox.setSelectedIndex(1);
            } else if (transforms.getMode() == VisualTransformControls.MODE_SHEARING && comboBox.getSelectedIndex() != 2) {
               comboBox.setSelectedIndex(2);
            }
            comboBox.setEnabled(true);
         } else {
            comboBox.setEnabled(false);
         }
         editor.adjustingControls = false;
      }
      /**
       * Not wrapped in adjustingControls, so a change here can reach the action listener and push
       * scaling mode to the transforms.
       */
      public void resetForNewObject() {
         comboBox.setSelectedIndex(0);
      }

   }
   
   
   public boolean shouldShow() {
      // The && short-circuits, so getTransforms is consulted only after the superclass check
      // passes.
      boolean basic = super.shouldShow()&&getTransforms().isActive();
      if (!basic) {
         return false;
      }
      if (appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.NO_MODE) {
         // A plain image drops back to scaling and hides the controls; an image
         // selection keeps its transform mode.
         Object obj = appFrame.getSelectionModel().getLeadingSelection();
         if (obj instanceof VisualImage) {
            if (!(obj instanceof ImageSelection)) {
               VisualTransformControls transforms = getTransforms();
               // Every visibility check made with no canvas mode and a plain image resets the
               // transforms to scaling before reporting false.
               transforms.setMode(VisualTransformControls.MODE_SCALING);
               return false;
            }
         }
      }
      return basic;
   }
   
   /**
    * Visibility is decided first; the combo box is then synced even when hidden, so it is current
    * when shown again.
    */
   public void updatePanel() {
      super.updatePanel();
      if (selectionModel == null) {
         return;
      }
      selectionModel.getSelection();
      boolean shouldShow = shouldShow();
      panel.setVisible(shouldShow);
      panel.updatePanel();
   }
   
   public JPanel getPanel() {
      return panel;
   }
   
   /**
    * Returns true whatever the selection; isWarpSupported does the same.
    */
   public boolean isPerspectiveSupported() {
      return true;
   }
   
   public boolean isWarpSupported() {
      return true;
   }
   
   
}
