/*
 * Builds the settings panel for the gradient fill tool and keeps it in step with the roaming
 * preferences. Each control's listener writes its value into PreferenceManager.roaming and then
 * calls updateSettings. That method reads every setting back into the controls, reconfigures a
 * shared FloodFiller through GradientFill.setupFiller, and redraws a 60 by 60 preview over a
 * checkerboard. The adjustingControls flag is raised while controls are set from code, so their
 * listeners do not write those values back. The panel is offered only while the canvas is in
 * gradient mode and the leading selection is a VisualImage.
 */
package com.t4l.ib.editors;

import com.t4l.awt.CachingTexturePaint;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.GradientFill;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.FloodFiller;
import com.t4l.raster.paint.ShapeMaker;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.LabeledSlider;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.ColorObservable;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IBGradientPainterEditor extends Editor {
   /**
    * Row captions for the settings grid, shown as JLabel text in the panel's left column.
    */
   String FILLTYPE = "Type";
	String TOLERANCE = "Tolerance";
	String COLORS = "Colors";
	String ANGLETEXT = "Angle";
	String PREVIEW = "Preview";
	
   ToolbarButton linearButton;
   ToolbarButton radialButton;
   ToolbarButton angularButton;
	LabeledSlider toleranceSlider;
	LabeledSlider colorcountSlider;
	AnglePanel anglePanel;
	
	/**
	 * Created lazily by updateSettings and reused for every preview; GradientFill.setupFiller
	 * reconfigures it on each call.
	 */
	FloodFiller filler;
	
	/**
	 * Size in pixels of the preview image; the gradient is flooded from its centre, which is (30,
	 * 30) for these values.
	 */
	int width = 60;
	int height = 60;

	JPanel previewPanel;
	BufferedImage preview;
	JLabel previewLabel;
	ImageIcon previewIcon;
	
	/**
	 * Raised while updateSettings or the fill type listener pushes values into the controls; every
	 * listener returns at once while it is true, so changes made from code are not stored back as
	 * user edits.
	 */
	boolean adjustingControls = false;

   VisualShape simpleEnding = new VisualShape(ShapeMaker.simpleArrowLeftShape(100.0f));
   VisualShape simpleBeginning = new VisualShape(ShapeMaker.simpleArrowShape (100.0f));
   
   ApplicationFrame appFrame;
   
   /**
    * Side of one checker square; the texture tile is twice this, 20 by 20, holding two white
    * squares on light gray.
    */
   protected int transparentCheckerSize = 10;
   /**
    * Static, so one checkerboard texture is built on first use and shared by every instance.
    */
   protected static Paint checkerFill = null;
   
   public IBGradientPainterEditor(ApplicationFrame appFrame) {
      super(appFrame.getSelectionModel());
      this.appFrame = appFrame;
   }
   			
		/**
		 * A field initializer, so it runs after super() but before the constructor stores
		 * appFrame; nothing reached from the panel constructor may rely on appFrame.
		 */
		SimplePanel simplePanel = new SimplePanel(this);
   		
      /**
       * Visible only when acceptsObject accepts the leading selection.
       */
      public boolean shouldShow() {
      	Object obj = getLeadingSelection();
      	return acceptsObject(obj);
      }
      public boolean acceptsObject(Object obj) {
      	VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
      	if (vcp == null) {
      		return false;
      	}
      	// Only gradient mode qualifies; in any other mode even an image selection is rejected.
      	int mode = vcp.getMode();
      	if (mode == ImageBlenderPreview.GRADIENT_MODE) {
   		   return obj instanceof VisualImage;
   	   }
      	return false;
      }
      
      private void updateSettings() {
      	simplePanel.updateSettings();
      }
      
      /**
       * Refreshes the controls and the preview from the stored settings each time the panel is
       * requested, so it does not show stale values.
       */
      public JPanel getPanel() {
   		simplePanel.updateSettings();
   		return simplePanel;
   	}

   	/**
   	 * Refreshes only when a canvas panel exists and is in blender mode; otherwise it returns
   	 * without touching the controls.
   	 */
   	public void updatePanel() {
			VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
			if (vcp == null || vcp.getMode() != ImageBlenderPreview.BLENDER_MODE) {
				return;
			}
			simplePanel.updateSettings();
   	}
   	
   	static class SimplePanel extends JPanel {
			/**
			 * Overwritten by the result of setupFiller in updateSettings, and that result decides
			 * whether the preview is redrawn.
			 */
			boolean needtoupdate; 
   		final IBGradientPainterEditor editor;
   		public SimplePanel(final IBGradientPainterEditor editor) {
   			super(new GridBagLayout());
				this.editor = editor;
				needtoupdate = false;
				GridBagConstraints c = new GridBagConstraints();

		      // Shared by the three fill type buttons; the event source picks which gradient type
		      // constant is stored.
		      ActionListener actionListener = new ActionListener() {
		         public void actionPerformed(ActionEvent ev) {
		        	 	if (editor.adjustingControls) {
							return;
						}
		   	      	// Held up across updateSettings so that the setSelected calls it makes on the
		   	      	// buttons cannot re-enter this listener.
		   	      	editor.adjustingControls = true;
			         if (ev.getSource().equals(editor.linearButton)) {
								PreferenceManager.roaming.setInt(GradientFill.gradient_filltype, FloodFiller.GRADIENT_TYPE_LINEAR);
			         }
			         else if (ev.getSource().equals(editor.radialButton)) {
								PreferenceManager.roaming.setInt(GradientFill.gradient_filltype, FloodFiller.GRADIENT_TYPE_RADIAL);
			         }
			         else if (ev.getSource().equals(editor.angularButton)) {
								PreferenceManager.roaming.setInt(GradientFill.gradient_filltype, FloodFiller.GRADIENT_TYPE_ANGULAR);
			         }
						updateSettings();
						editor.adjustingControls = false;
			      }
		      };
				editor.linearButton = new ToolbarButton("ib/resources/gradientfill_linear.png", null, "Linear gradient fill.", 3, false, true);
				editor.radialButton = new ToolbarButton("ib/resources/gradientfill_radial.png", null, "Radial gradient fill.", 3, false, true);
				editor.angularButton = new ToolbarButton("ib/resources/gradientfill_angular.png", null, "Angular gradient fill.", 3, false, true);
				editor.linearButton.setBorder(new EmptyBorder(5, 5, 5, 5));
				editor.radialButton.setBorder(new EmptyBorder(5, 5, 5, 5));
				editor.angularButton.setBorder(new EmptyBorder(5, 5, 5, 5));
				// The group keeps at most one of the three buttons selected; updateSettings still
				// sets each one from the stored type.
				ButtonGroup group = new ButtonGroup();
				group.add(editor.linearButton);
				group.add(editor.radialButton);
				group.add(editor.angularButton);
				editor.linearButton.addActionListener(actionListener);
				editor.radialButton.addActionListener(actionListener);
				editor.angularButton.addActionListener(actionListener);
				JToolBar toolbar = new JToolBar();
				toolbar.setFloatable(false);
				toolbar.add(editor.linearButton);
				toolbar.add(editor.radialButton);
				toolbar.add(editor.angularButton);
	
				// Shown as a percentage from 0 to 100 but stored as a fraction: 35 on the slider
				// is saved as 0.35.
				editor.toleranceSlider = new LabeledSlider(0.0f, 100.0f);
				editor.toleranceSlider.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent ev) {
						if (editor.adjustingControls) {
							return;
						}
						float value = editor.toleranceSlider.getFloatValue() * .01f;
						PreferenceManager.roaming.setFloat(GradientFill.gradient_tolerance, value);
						updateSettings();
					}
				});
		
				// Colour count runs from 1 to 6; the float value is truncated when stored, so 3.7
				// would be saved as 3.
				editor.colorcountSlider = new LabeledSlider(1.0f, 6.0f);
				editor.colorcountSlider.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent ev) {
						if (editor.adjustingControls) {
							return;
						}
						int value = (int) editor.colorcountSlider.getFloatValue();
						PreferenceManager.roaming.setInt(GradientFill.gradient_colorcount, value);
						updateSettings();
					}
				});
				
				editor.anglePanel = new AnglePanel(true);
				// The user edits only the angle here, but the listener still stores whatever
				// displacement the panel holds alongside each angle change.
				editor.anglePanel.setEditingDisplacement(false);
				editor.anglePanel.setPaintingTicks(false);
				editor.anglePanel.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent ev) {
						if (editor.adjustingControls) {
							return;
						}
						float angle = editor.anglePanel.getAngle();
						float displacement = editor.anglePanel.getDisplacement();
						PreferenceManager.roaming.setFloat(GradientFill.gradient_angle, angle);
						PreferenceManager.roaming.setFloat(GradientFill.gradient_displacement, displacement);
						updateSettings();
					}
				});
				
				editor.previewPanel = new JPanel();
		      editor.previewPanel.setBorder(BorderFactory.createLoweredBevelBorder());
				editor.previewPanel.setBackground(Color.white);
				
				// Allocated once and redrawn in place; the icon and the label wrap this same
				// image.
				editor.preview = ImageUtilities.checkoutImage(editor.width, editor.height, 2);
	  			editor.previewIcon = new ImageIcon(editor.preview); 
		  		editor.previewLabel = new JLabel(editor.previewIcon); 
		  		editor.previewPanel.add(editor.previewLabel);
				
				this.setOpaque(false);
	
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = IBGradientPainterEditor.normalInsets;
				// Each following row first increments gridy, so the first row of controls lands at
				// gridy 1 and gridy 0 stays empty.
				c.gridx = 0; c.gridy = 0; c.weightx = 1.0; c.weighty = 0.0; c.anchor = GridBagConstraints.WEST;
				
		     
				c.gridx = 0; c.weightx = 0.0; c.gridy++;
		      c.fill = GridBagConstraints.NONE;
				add(new JLabel(editor.FILLTYPE), c);
		      c.gridx++;
		      c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1.0;
				add(toolbar, c);
				
				c.gridx = 0; c.weightx = 0.0; c.gridy++;
		      c.fill = GridBagConstraints.NONE;
				add(new JLabel(editor.TOLERANCE), c);
		      c.gridx++;
		      c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1.0;
				add(editor.toleranceSlider, c);
				
				c.gridx = 0; c.weightx = 0.0; c.gridy++;
		      c.fill = GridBagConstraints.NONE;
				add(new JLabel(editor.COLORS), c);
		      c.gridx++;
		      c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1.0;
				add(editor.colorcountSlider, c);
				
				c.gridx = 0; c.weightx = 0.0; c.gridy++;
		      c.fill = GridBagConstraints.NONE;
				add(new JLabel(editor.ANGLETEXT), c);
		      c.gridx++;
				c.fill = GridBagConstraints.NONE; c.weightx = 1.0;
				add(editor.anglePanel, c);
	
				c.gridx = 0; c.weightx = 0.0; c.gridy++;
		      // The caption is anchored top-right so it sits at the top of its cell beside the
		      // preview instead of being vertically centred.
		      c.fill = GridBagConstraints.NONE; c.anchor = GridBagConstraints.NORTHEAST;
				add(new JLabel(editor.PREVIEW), c);
		      c.gridx++;
				c.anchor = GridBagConstraints.WEST; c.fill = GridBagConstraints.NONE; c.weightx = 1.0;
				add(editor.previewPanel, c);
				
	         // Runs updateSettings whenever the delayed colour notification fires, so the preview
	         // can follow a colour change.
	         ColorObservable.delayed.addObserver(new Observer() {
					public void update(Observable o, Object arg) {
						needtoupdate = true;
						updateSettings();
					}
				});
			  
			}
			
			/*
			 * Loads the stored gradient settings into the controls and redraws the
			 * preview when the filler reports that its setup changed.
			 */
			public void updateSettings() {
				// Raised first so that the setSelected, setFloatValue, setAngle and setValue calls
				// below do not make the listeners write preferences.
				editor.adjustingControls = true;
				if (editor.filler == null) {
					editor.filler = new FloodFiller();
				}

				// Stored before setupFiller runs, so the setup that follows can see the latest
				// immediate colour.
				PreferenceManager.roaming.setPaint(GradientFill.gradient_defaultcolor, ColorObservable.immediate.getColor());
				needtoupdate = GradientFill.setupFiller(editor.filler, editor.appFrame);

				int type = PreferenceManager.roaming.getInt(GradientFill.gradient_filltype, FloodFiller.GRADIENT_TYPE_LINEAR);
				// The angle control is enabled for linear and angular fills and disabled only for
				// radial.
				editor.anglePanel.setEnabled(type != FloodFiller.GRADIENT_TYPE_RADIAL);
				
				editor.linearButton.setSelected(type == FloodFiller.GRADIENT_TYPE_LINEAR);
				editor.radialButton.setSelected(type == FloodFiller.GRADIENT_TYPE_RADIAL);
				editor.angularButton.setSelected(type == FloodFiller.GRADIENT_TYPE_ANGULAR);
				// Converts the stored fraction to a percentage; a stored 1.2 reads as 120 and is
				// clamped to 100 to fit the slider.
				float tolerance = PreferenceManager.roaming.getFloat(GradientFill.gradient_tolerance, 0.0f) * 100.0f;
				if (tolerance > 100.0f) {
					tolerance = 100.0f;
				}
				editor.toleranceSlider.setFloatValue(tolerance);
				editor.anglePanel.setAngle(PreferenceManager.roaming.getFloat(GradientFill.gradient_angle, 0.0f));
				editor.colorcountSlider.setValue(PreferenceManager.roaming.getInt(GradientFill.gradient_colorcount, 2));

				if (needtoupdate) {
					Graphics2D graphics = editor.preview.createGraphics();
					// Clears every pixel to transparent, so nothing of the previous gradient
					// survives where the new fill leaves pixels untouched.
					graphics.setComposite(AlphaComposite.Clear);
					graphics.fillRect(0, 0, editor.preview.getWidth(), editor.preview.getHeight());
					graphics.dispose();

					// Floods from the image centre; for the 60 by 60 preview that is pixel (30,
					// 30).
					editor.filler.fill(editor.preview, (int)(editor.preview.getWidth() * 0.5), (int)(editor.preview.getHeight() * 0.5));
					
					// paint the checkerboard
					if (checkerFill == null) {
						int checkerSize = editor.transparentCheckerSize;
						BufferedImage checker = ImageUtilities.createBufferedImage(checkerSize * 2, checkerSize * 2);
						Graphics2D g = checker.createGraphics();
						g.setColor(Color.lightGray);
						g.fillRect(0, 0, checker.getWidth(), checker.getHeight());
						g.setColor(Color.white);
						g.fillRect(0, 0, checkerSize, checkerSize);
						g.fillRect(checkerSize, checkerSize, checkerSize, checkerSize);
						g.dispose();
						checkerFill = new CachingTexturePaint(checker, new Rectangle(0, 0, checker.getWidth(), checker.getHeight()));
					}
					graphics = editor.preview.createGraphics();
					// DstOver paints the checkerboard only behind existing pixels, so it shows
					// through where the gradient is fully or partly transparent.
					graphics.setComposite(AlphaComposite.DstOver);
					graphics.setPaint(checkerFill);
					graphics.fillRect(0, 0, editor.preview.getWidth() - 1, editor.preview.getHeight() - 1);
					graphics.dispose();
					
					// Setting the image and the icon again makes the label pick up the redrawn
					// pixels before the panel repaints.
					editor.previewIcon.setImage(editor.preview);
					editor.previewLabel.setIcon(editor.previewIcon);

					editor.previewPanel.repaint();
				}
				else {
					System.out.println("no need to update");
				}
				editor.adjustingControls = false;
			}
		}
		

		}
