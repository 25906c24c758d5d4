/*
 * Builds the Swing control panel for the Cool3D filter: six toggle buttons pick a shape and nine
 * push buttons steer rotation and zoom, laid out in two labelled toolbars. The editor holds the
 * filter and the shared state that the nested SimplePanel's listeners read and write: the selected
 * shape string and the adjustingControls flag. Pressing a control button starts a background loop
 * that polls every 10 ms until the mouse is released. updatePanel raises adjustingControls around
 * filter.reset so the listeners and that loop skip their work meanwhile. setImageFilter swaps the
 * filter but accepts only Cool3D instances.
 */
package com.t4l.raster.filters.editors;

import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.Cool3D;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** A Control panel for the Cool3D Filter
 */
public class Cool3DEditor extends ImageFilterEditor {

    public static String EFFECTLABLE = "Cool3D";
    
    /**
     * Each shape name is used both as a toggle's tooltip and as its action command, so the command
     * the action listener receives becomes the editor's shape string.
     */
    static String CUBE = "Cube";
    static String SPHERE = "Sphere";
    static String CONE = "Cone";
    static String PYRAMID = "Pyramid";
    static String GEM = "Gem";
    static String CYLINDER = "Cylinder";
    
    
    /**
     * Tips are numbered to match the CONTROL_BUTTONn fields; number 5 has no tip because that
     * button is never placed on the pad.
     */
    private static String CONTROL_BUTTON1_TIP = "Spin Counter Clockwise";
    private static String CONTROL_BUTTON2_TIP = "Spin Up";
    private static String CONTROL_BUTTON3_TIP = "Spin Clockwise";
    private static String CONTROL_BUTTON4_TIP = "Spin Left";
    private static String CONTROL_BUTTON6_TIP = "Spin Right";
    private static String CONTROL_BUTTON7_TIP = "Zoom Out";
    private static String CONTROL_BUTTON8_TIP = "Spin Down";
    private static String CONTROL_BUTTON9_TIP = "Zoom In";
    
    String GENERICTOOLTIP = "Need to add a tooltip here";
    
    String SHAPELABEL = "Shape:";
    
    String CONTROLSLABEL = "Controls:";
    
    
    Cool3D filter;
    
    
    /**
     * Starts as the very CUBE reference, and setupShapeButtons compares by identity, so this
     * default is what selects the cube toggle when the panel is built.
     */
    String shape = CUBE;
    
    float xrot = (float)0;
    float yrot = (float)0;
    float zrot = (float)0;
    int camloc = 0;
    float rotspeed = (float) 0.15;
    
    int EFFECT_MIN = 0;
    int EFFECT_MAX = 100;
    /**
     * EFFECT_INIT is the value written back into filter.rotationAmount by the slider listener's
     * reset branch.
     */
    int EFFECT_INIT = 50;
    
    
    /**
     * These buttons belong to the editor but are created by the SimplePanel constructor, so they
     * stay null until the panel exists.
     */
    JToggleButton CUBE_BUTTON;
    JToggleButton SPHERE_BUTTON;
    JToggleButton CONE_BUTTON;
    JToggleButton PYRAMID_BUTTON;
    JToggleButton GEM_BUTTON;
    JToggleButton CYLINDER_BUTTON;
    
    JButton CONTROL_BUTTON1;
    JButton CONTROL_BUTTON2;
    JButton CONTROL_BUTTON3;
    JButton CONTROL_BUTTON4;
    JButton CONTROL_BUTTON5;
    JButton CONTROL_BUTTON6;
    JButton CONTROL_BUTTON7;
    JButton CONTROL_BUTTON8;
    JButton CONTROL_BUTTON9;
    
    

    SimplePanel simplePanel;


    /**
     * The filter is stored before the panel is built because the panel's listeners later reach it
     * through editor.filter.
     */
    public Cool3DEditor(Cool3D filter)
    {
        super(filter);
	this.filter = filter;
	simplePanel = new SimplePanel(this);
    }
    
    /**
     * True only while updatePanel runs filter.reset; the slider listener and the repeat loop both
     * test it and do nothing while it is set.
     */
    boolean adjustingControls = false;
    
    static class SimplePanel extends JPanel
    {
        
	final Cool3DEditor editor;
        FloatSlider amountSlider;
	ActionListener actionListener;
	/**
	 * Written by the mouse listener on the event thread and polled by the repeat loop, which stops
	 * once it turns false.
	 */
	boolean mousePressed;
        /**
         * The repeat loop acts only while this holds an event, taking the action command from it.
         */
        ActionEvent mouseActionEvent;
	MouseAdapter mouseAdapter;
        /**
         * Never started directly; it serves only as the Runnable handed to a new Thread on each
         * press, since one Thread object can be started only once.
         */
        Thread controlButtonPressed;
        ChangeListener changeListener;
	
	/**
	 * Raising the flag for the duration of reset keeps the listeners that test adjustingControls
	 * from reacting to changes the reset itself causes.
	 */
	public void updatePanel() {
	  editor.adjustingControls = true;
	  editor.filter.reset();
	  editor.adjustingControls = false;
	}
	
	/** A panel with the shape buttons and the rotation/zoom buttons
	 */
        public SimplePanel(Cool3DEditor editor)
        {
          super(new GridBagLayout());

          this.editor = editor;
	  
	  // Shared by all six shape toggles; it copies the clicked toggle's action command, one of the
	  // shape names, into editor.shape.
	  actionListener = new ActionListener() {

	      public void actionPerformed(ActionEvent e) {
		  
		  System.err.println(e.getActionCommand());
		  editor.shape = e.getActionCommand();

	      }
            };
	  
	  
    mousePressed = false;
        mouseAdapter = new MouseAdapter() {

      	      public void mouseReleased(MouseEvent e) {
      		System.err.println("mouseReleased");
      		mousePressed = false;
      	      }



              // Reads controlButtonPressed when the press happens, not when the adapter is
              // created, so assigning that field after the adapter is built still works.
              public void mousePressed(MouseEvent e) {
      		System.err.println("mousePressed");
      		mousePressed = true;
                      new Thread(controlButtonPressed).start();
      	      }

      	      public void mouseClicked(MouseEvent e) {
      		System.err.println("mouseClicked");
      		Thread t = Thread.currentThread();
                t.interrupt();
      	      }
        };
      // repeats the pressed control until the mouse is released
      controlButtonPressed =  new Thread() {
      		      // The release test sits after the sleep, so the loop always makes at least one
      		      // pass and ends within about 10 ms of mousePressed turning false.
      		      public void run()
      		      {
      			while (true)
      			{
      			  if (!editor.adjustingControls)
      			  {
                      if (mouseActionEvent != null)
                      {
      				// The command gets a trailing dot before being stored, so the shape string
      				// differs from the plain shape names set by the toggles.
      				editor.shape = mouseActionEvent.getActionCommand()+".";
      				editor.filter.direction = 1;
                      }
      			      }

      			  try{
      			      Thread.sleep(10);
      			  } catch (InterruptedException exc)
      			  {
      			  }
                          if (!mousePressed)
                              break;
      			}
      		      }
        };


        changeListener = new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
            FloatSlider slider = (FloatSlider)e.getSource();
            // The three ifs have no braces, so the else pairs with the value comparison; the reset
            // branch is tried only when the reason is STATE_CHANGED_REASON and the value already
            // equals rotationAmount.
            if (!editor.adjustingControls)
            if (slider.getReason() == FloatSlider.STATE_CHANGED_REASON)
            if (slider.getValue() != editor.filter.rotationAmount)
            {
              // An update happens only when the slider value actually differs, so repeated events
              // with the same value do not trigger another reset.
              editor.filter.rotationAmount = slider.getValue();
              editor.filter.reset();
            } else if (slider.getReason() == FloatSlider.STATE_CHANGED_RESET)
            {
              editor.filter.rotationAmount = editor.EFFECT_INIT;
              editor.filter.reset();
            }
          }
        };
	  
	  
	  JLabel shapeslabel = new JLabel(editor.SHAPELABEL);
	  shapeslabel.setOpaque(false);
          JLabel controlslabel = new JLabel(editor.CONTROLSLABEL);
	  controlslabel.setOpaque(false);
	  
          // Icons are looked up relative to the Cool3D class's package through getResource.
          editor.CUBE_BUTTON = new JToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource("resources/cool3d/cool3d_cube_button.png")));
    	  editor.CUBE_BUTTON.addActionListener(actionListener);
	  editor.CUBE_BUTTON.setToolTipText(CUBE);
	  editor.CUBE_BUTTON.setActionCommand(CUBE);
      editor.CUBE_BUTTON.setOpaque(false);
          editor.SPHERE_BUTTON = new JToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource("resources/cool3d/cool3d_sphere_button.png")));
	  editor.SPHERE_BUTTON.addActionListener(actionListener);
	  editor.SPHERE_BUTTON.setToolTipText(SPHERE);
	  editor.SPHERE_BUTTON.setActionCommand(SPHERE);
      editor.SPHERE_BUTTON.setOpaque(false);
          editor.PYRAMID_BUTTON = new JToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource("resources/cool3d/cool3d_pyramid_button.png")));
	  editor.PYRAMID_BUTTON.addActionListener(actionListener);
	  editor.PYRAMID_BUTTON.setToolTipText(PYRAMID);
	  editor.PYRAMID_BUTTON.setActionCommand(PYRAMID);
      editor.PYRAMID_BUTTON.setOpaque(false);
          editor.CONE_BUTTON = new JToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource("resources/cool3d/cool3d_cone_button.png")));
	  editor.CONE_BUTTON.addActionListener(actionListener);
	  editor.CONE_BUTTON.setToolTipText(CONE);
	  editor.CONE_BUTTON.setActionCommand(CONE);
      editor.CONE_BUTTON.setOpaque(false);
          editor.GEM_BUTTON = new JToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource("resources/cool3d/cool3d_gem_button.png")));
	  editor.GEM_BUTTON.addActionListener(actionListener);
	  editor.GEM_BUTTON.setToolTipText(GEM);
	  editor.GEM_BUTTON.setActionCommand(GEM);
      editor.GEM_BUTTON.setOpaque(false);
          editor.CYLINDER_BUTTON = new JToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource("resources/cool3d/cool3d_cylinder_button.png")));
	  editor.CYLINDER_BUTTON.addActionListener(actionListener);
	  editor.CYLINDER_BUTTON.setToolTipText(CYLINDER);
	  editor.CYLINDER_BUTTON.setActionCommand(CYLINDER);
      editor.CYLINDER_BUTTON.setOpaque(false);
	  
	  // The group lets only one shape toggle be selected at a time.
	  ButtonGroup group = new ButtonGroup();
	  group.add(editor.CUBE_BUTTON);
	  group.add(editor.SPHERE_BUTTON);
      group.add(editor.PYRAMID_BUTTON);
	  group.add(editor.CONE_BUTTON);
	  group.add(editor.GEM_BUTTON);
      group.add(editor.CYLINDER_BUTTON);
	  
      // Must run after all six toggles exist, since it calls setSelected on them.
      setupShapeButtons();
      
      // The control buttons get a mouse listener rather than an action listener, so press and
      // release, not a full click, start and stop the repeat loop.
      editor.CONTROL_BUTTON1 = new JButton(ImageUtilities.getIcon(Cool3D.class.getResource("resources/cool3d/cool3d_spin_left_button.png")));
      editor.CONTROL_BUTTON1.addMouseListener(mouseAdapter);
      editor.CONTROL_BUTTON1.setToolTipText(CONTROL_BUTTON1_TIP);
      editor.CONTROL_BUTTON1.setOpaque(false);
      editor.CONTROL_BUTTON2 = new JButton(ImageUtilities.getIcon(Cool3D.class.getResource("resources/cool3d/cool3d_rot_up_button.png")));
      editor.CONTROL_BUTTON2.addMouseListener(mouseAdapter);
      editor.CONTROL_BUTTON2.setToolTipText(CONTROL_BUTTON2_TIP);
      editor.CONTROL_BUTTON2.setOpaque(false);
      editor.CONTROL_BUTTON3 = new JButton(ImageUtilities.getIcon(Cool3D.class.getResource("resources/cool3d/cool3d_spin_right_button.png")));
      editor.CONTROL_BUTTON3.addMouseListener(mouseAdapter);
      editor.CONTROL_BUTTON3.setToolTipText(CONTROL_BUTTON3_TIP);
      editor.CONTROL_BUTTON3.setOpaque(false);
      editor.CONTROL_BUTTON4 = new JButton(ImageUtilities.getIcon(Cool3D.class.getResource("resources/cool3d/cool3d_rot_left_button.png")));
      editor.CONTROL_BUTTON4.addMouseListener(mouseAdapter);
      editor.CONTROL_BUTTON4.setToolTipText(CONTROL_BUTTON4_TIP);
      editor.CONTROL_BUTTON4.setOpaque(false);
      editor.CONTROL_BUTTON6 = new JButton(ImageUtilities.getIcon(Cool3D.class.getResource("resources/cool3d/cool3d_rot_right_button.png")));
      editor.CONTROL_BUTTON6.addMouseListener(mouseAdapter);
      editor.CONTROL_BUTTON6.setToolTipText(CONTROL_BUTTON6_TIP);
      editor.CONTROL_BUTTON6.setOpaque(false);
      editor.CONTROL_BUTTON7 = new JButton(ImageUtilities.getIcon(Cool3D.class.getResource("resources/cool3d/cool3d_zoom_out_button.png")));
      editor.CONTROL_BUTTON7.addMouseListener(mouseAdapter);
      editor.CONTROL_BUTTON7.setToolTipText(CONTROL_BUTTON7_TIP);
      editor.CONTROL_BUTTON7.setOpaque(false);
      editor.CONTROL_BUTTON8 = new JButton(ImageUtilities.getIcon(Cool3D.class.getResource("resources/cool3d/cool3d_rot_down_button.png")));
      editor.CONTROL_BUTTON8.addMouseListener(mouseAdapter);
      editor.CONTROL_BUTTON8.setToolTipText(CONTROL_BUTTON8_TIP);
      editor.CONTROL_BUTTON8.setOpaque(false);
      editor.CONTROL_BUTTON9 = new JButton(ImageUtilities.getIcon(Cool3D.class.getResource("resources/cool3d/cool3d_zoom_in_button.png")));
      editor.CONTROL_BUTTON9.addMouseListener(mouseAdapter);
      editor.CONTROL_BUTTON9.setToolTipText(CONTROL_BUTTON9_TIP);
      editor.CONTROL_BUTTON9.setOpaque(false);
      
	  
	  // Two rows of label plus toolbar: labels anchor NORTHEAST so they hug the toolbars in column
	  // 1, which anchor NORTHWEST.
	  GridBagConstraints gbc = new GridBagConstraints();
          gbc.fill = GridBagConstraints.NONE;
          
	  gbc.gridheight = 1;
          gbc.gridwidth = 1;

          gbc.gridx = 0;
          gbc.gridy = 0;
	  
	  
          gbc.insets = normalInsets;
          gbc.ipadx = 0;
          gbc.ipady = 0;
          gbc.weightx = 0;
          gbc.weighty = 0;

          gbc.anchor = GridBagConstraints.NORTHEAST;
	  add(shapeslabel, gbc);
	  gbc.anchor = GridBagConstraints.NORTHWEST;
	  gbc.gridx++;
	  add(shapeControls(), gbc);
	  gbc.anchor = GridBagConstraints.NORTHEAST;
	  gbc.gridx = 0;
	  gbc.gridy++;
	  add(controlslabel, gbc);
	  gbc.anchor = GridBagConstraints.NORTHWEST;
	  gbc.gridx++;
	  add(rotationControls(), gbc);
	  
	  // The last row holds an empty panel with weight 1 filling the rest, so extra space goes
	  // there and the controls stay pinned to the top left.
	  gbc.weightx = 1;
	  gbc.weighty = 1;
	  gbc.gridx = 0;
	  gbc.gridy++;
          gbc.fill = GridBagConstraints.BOTH;
	  gbc.gridheight = GridBagConstraints.REMAINDER;
	  gbc.gridwidth = GridBagConstraints.REMAINDER;
	  add(new JPanel(), gbc);
	  setOpaque(false);
        }
	
	
	/**
	 * Lays the toggles out three per row, cube, sphere, pyramid over cone, gem, cylinder, inside a
	 * non-floating toolbar.
	 */
	private JComponent shapeControls()
	{
	  JToolBar b = new JToolBar();
        b.setFloatable(false);
        b.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
	  gbc.anchor = GridBagConstraints.CENTER;
          gbc.insets = normalInsets;
          gbc.gridwidth = 1;
	  
	  gbc.gridy = 0;
        gbc.gridx = 0;
	  b.add(editor.CUBE_BUTTON, gbc);
	  gbc.gridx = 1;
	  b.add(editor.SPHERE_BUTTON,gbc);
          gbc.gridx = 2;
	  b.add(editor.PYRAMID_BUTTON,gbc);
          // The second row goes on gridy 2; nothing occupies gridy 1, and GridBagLayout gives an
          // empty row no height.
          gbc.gridy = 2;
          gbc.gridx = 0;
	  b.add(editor.CONE_BUTTON,gbc);
	  gbc.gridx = 1;
	  b.add(editor.GEM_BUTTON,gbc);
          gbc.gridx = 2;
	  b.add(editor.CYLINDER_BUTTON,gbc);
	  
	  return b;
	}
	
	
	/**
	 * Builds a 3 by 3 pad: spin counter clockwise, up, spin clockwise on top; left and right in
	 * the middle; zoom out, down, zoom in at the bottom.
	 */
	private JComponent rotationControls()
	{
	  JToolBar b = new JToolBar();
        b.setFloatable(false);
        b.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
	  gbc.anchor = GridBagConstraints.CENTER;
          gbc.insets = normalInsets;
          gbc.gridwidth = 1;
	  
	  gbc.gridy = 0;
        gbc.gridx = 0;
	  b.add(editor.CONTROL_BUTTON1, gbc);
	  gbc.gridx = 1;
	  b.add(editor.CONTROL_BUTTON2,gbc);
          gbc.gridx = 2;
	  b.add(editor.CONTROL_BUTTON3,gbc);
	  gbc.gridy++;
          gbc.gridx = 0;
	  b.add(editor.CONTROL_BUTTON4,gbc);
          // the middle cell stays empty
		gbc.gridx = 2;
	  b.add(editor.CONTROL_BUTTON6,gbc);
	  gbc.gridy++;
        gbc.gridx = 0;
	  b.add(editor.CONTROL_BUTTON7, gbc);
	  gbc.gridx = 1;
	  b.add(editor.CONTROL_BUTTON8,gbc);
          gbc.gridx = 2;
	  b.add(editor.CONTROL_BUTTON9,gbc);
	  
	  return b;
	}
	
	
	
	/**
	 * Selects the toggle whose name is the same object as editor.shape; if shape matches none of
	 * them by identity, no toggle starts selected.
	 */
	private void setupShapeButtons()
	{
	  if (editor.shape == CUBE)
	  {
	    editor.CUBE_BUTTON.setSelected(true);
          }
          if (editor.shape == SPHERE)
	  {
	    editor.SPHERE_BUTTON.setSelected(true);
	  }
          if (editor.shape == CONE)
	  {
	    editor.CONE_BUTTON.setSelected(true);
	  }
          if (editor.shape == PYRAMID)
	  {
	    editor.PYRAMID_BUTTON.setSelected(true);
	  }
          if (editor.shape == GEM)
	  {
	    editor.GEM_BUTTON.setSelected(true);
	  }
          if (editor.shape == CYLINDER)
	  {
	    editor.CYLINDER_BUTTON.setSelected(true);
	  }
	}

    }

    
    
    /** Return our Panel
     */
    public JPanel getPanel()
    {
        return simplePanel;
    }
    

    
    
    /** Update the UI based on the changes to the ImageFilter
     */
    public void updatePanel(){
	
	simplePanel.updatePanel();
	
    }
    
  
    
    /** Set the assoicated ImageFilter
     */
  public void setImageFilter(ImageFilter filter){
    
    // A null argument fails the instanceof test, so it reaches the else branch, where
    // filter.getName() throws NullPointerException instead.
    if (filter instanceof Cool3D) {
        this.filter = (Cool3D) filter;
    }
    else {
        // Any non-Cool3D filter is rejected, which leaves the current filter in place.
        throw new IllegalArgumentException("Trying to set an unknown ImageFilter: "+filter.getName());
    }
    
  }
  
  
}
