/*
 * Builds the settings panel for a new blank image and turns its values into a VisualCanvas.
 * getCanvas drives one shared instance: load calls updatePanel, which fills the width, height,
 * resolution and background controls from the clipboard's bounds or from roaming preferences. The
 * dialog is then shown, and if it returns 1, buildCanvas converts the entered size to pixels,
 * stores the choices as the preferences the next load reads, and creates the canvas. Inside
 * DetailedPanel, the units listener rescales the size fields whenever the units change, using
 * currentUnits to know what the fields held before, and the adjustingControls counter silences
 * listeners while code changes the controls itself.
 */
package com.t4l.ib;

import com.t4l.awt.HasBounds;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.error.ErrorManager;
import com.t4l.math.UnitConversion;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ColorWell;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.FloatTextField;
import com.t4l.swing.SaveablePanel;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ImageBlenderNewDocumentDialog extends SaveablePanel
{
	private static final long serialVersionUID = 1L;
	public static final Insets normalInsets = new Insets(3, 3, 3, 3);
	public static final Insets indentInsets = new Insets(3, 13, 3, 3);
	
	
	// ------------ Preset resolutions for pixels/inch and pixels/cm.
	static String[]unitsInches={"600","300","150","72"};
	/**
	 * Both preset lists hold four entries, so a selection index carried over when the resolution
	 * units switch stays in range.
	 */
	static String[]unitsMetric={"200","120","60","28"};
	
	
	/**
	 * Pixel limits: buildCanvas clamps the rounded size to MAX_SIZE, and the units listener and
	 * updatePanel turn both bounds into the field limits.
	 */
	public static int MAX_SIZE = 2500;
	public static int MIN_SIZE = 1;
	
	
	
	
	FloatPanel widthField=new FloatPanel(8,0,3000);
	FloatPanel heightField=new FloatPanel(8,0,3000);
	/**
	 * Editable preset list whose text getResolution parses; its preferred width is capped at 100
	 * so a long typed value does not widen the layout.
	 */
	JComboBox resolution=new JComboBox(new String[]{"72","144","150","300"})
		{
			public Dimension getPreferredSize()
				{
					Dimension d=super.getPreferredSize();
					d.width=Math.min(100,d.width);
					return d;
				}
		};
	JCheckBox bgCheckbox=new JCheckBox("Background:");
	ColorWell colorwell=new ColorWell(Color.white);
	JComboBox units=new JComboBox();
	
	
	DetailedPanel detailedPanel=new DetailedPanel(this);
	
	double currentDPI=72;
	/**
	 * Unit code the width and height fields currently hold (0 is pixels, as updatePanel sets it);
	 * the units listener converts from it and then records the new code.
	 */
	int currentUnits=0;
	
	static class DetailedPanel extends JPanel
	{
		JLabel unitsLabel;
		JLabel widthLabel;
		JLabel heightLabel;
		JLabel resolutionLabel;
		JComboBox resolutionUnits=new JComboBox();
		
		Object eventKey;
		FocusListener focusListener;
		ActionListener unitsListener;
		/**
		 * Nesting counter; while it is above zero both combo listeners return at once, so changes
		 * made by the units listener or updatePanel do not start another conversion or another
		 * rebuild of the resolution list.
		 */
		int adjustingControls;
		
		final ImageBlenderNewDocumentDialog dialog;
		
		/**
		 * Replaces the whole item list; removing the items clears the selection, so callers read
		 * any index they need first.
		 */
		final  void addComboBoxItems(JComboBox box,String[]items)
			{
				box.removeAllItems();
				for (int i=0;i<items.length;i++)
					{
						box.addItem(items[i]);
					}
			}
		
		public DetailedPanel(final ImageBlenderNewDocumentDialog dialog)
			{
				super(new GridBagLayout());
				this.dialog=dialog;
				
				unitsLabel=new JLabel("Units:");
				widthLabel=new JLabel("Width:");
				heightLabel=new JLabel("Height:");
				resolutionLabel=new JLabel("Resolution:");
				
				
				focusListener=new FocusListener()
					{
						public void focusGained(FocusEvent e)
							{
								eventKey=new Long(System.currentTimeMillis());
							}
						public void focusLost(FocusEvent e)
							{
							}
					};
				
				// Rescales the size fields when the units box changes: it converts the old values
				// from currentUnits to the new code at the current resolution, recomputes the
				// field limits from the pixel bounds, and sets decimal display and whether
				// resolution can be edited.
				unitsListener=new ActionListener()
					{
						MeasuredDimension2D max=
							new MeasuredDimension2D(MAX_SIZE,MAX_SIZE);
						MeasuredDimension2D min=
							new MeasuredDimension2D(MIN_SIZE,MIN_SIZE);
						NumberFormat pixelFormat=NumberFormat.getIntegerInstance();
						NumberFormat decimalFormat=NumberFormat.getInstance();
						
						public void actionPerformed(ActionEvent e)
							{
								if (adjustingControls>0)
									return;
								int units;
								// Combo indexes map to unit codes: "in" 0 gives 1, "cm" 1 gives 2,
								// "pixels" 2 gives 0; index 3 gives 6 and any other index throws.
								switch (dialog.units.getSelectedIndex())
									{
										case 0:
											units=1;
											break;
										case 1:
											units=2;
											break;
										case 2:
											units=0;
											break;
										case 3:
											units=6;
											break;
										default:throw new RuntimeException
											("Unrecognized unit type."
											+"  Should be INCHES, CENTIMETERS, POINTS, or PIXELS.");
									}
								
								// The limit objects live across events, so they are reset to pixel
								// units and the pixel bounds before each conversion; otherwise
								// they would start from the previous event's units.
								double dpi=dialog.getResolution();
								max.setUnits(0,dpi);
								min.setUnits(0,dpi);
								max.setSize(MAX_SIZE,MAX_SIZE);
								min.setSize(MIN_SIZE,MIN_SIZE);
								max.setUnits(units,dpi);
								min.setUnits(units,dpi);
								
								adjustingControls++;
								
								// Built from the field values in the old units, then converted;
								// with code 1 as inches, 1024 pixels at 72 dpi becomes about
								// 14.22.
								MeasuredDimension2D d=new MeasuredDimension2D
									(dialog.widthField.getFloat(),
										dialog.heightField.getFloat(),
										dialog.currentUnits);
								d.setUnits(units,dpi);
								
								dialog.widthField.setMaximum 
									((float)max.getWidth());
								dialog.widthField.setMinimum
									((float)min.getWidth());
								
								dialog.heightField.setMaximum
									((float)max.getHeight());
								dialog.heightField.setMinimum
									((float)min.getHeight());
								
								dialog.heightField.setFloat((float)d.getHeight());
								dialog.widthField.setFloat((float)d.getWidth());
								
								
								// Codes other than 0 and 6 show two decimals; codes 0 and 6 show
								// whole numbers.
								if ((units!=0)&&(units!=6))
									{
										dialog.widthField.setShowDecimals(true,2);
										dialog.heightField.setShowDecimals(true,2);
									}
								else
									{
										dialog.widthField.setShowDecimals(false,0);
										dialog.heightField.setShowDecimals(false,0);
									}
								if (units==0)
									{
										dialog.resolution.setEnabled(false);
									}
								else if (units==1)
									{
										dialog.resolution.setEnabled(true);
									}
								else if (units==2)
									{
										dialog.resolution.setEnabled(true);
									}
								else if (units==6)
									{
										dialog.resolution.setEnabled(false);
									}
								// This call settles the enabled state after the chain above: the
								// resolution box ends up disabled only for code 6.
								dialog.resolution.setEnabled(units!=6);
								
								// Recorded last so the next change converts from these units.
								dialog.currentUnits=units;
								dialog.currentDPI=dpi;
								adjustingControls--;
							}
					};
				dialog.units.addItem("in");
				dialog.units.addItem("cm");
				dialog.units.addItem("pixels");
				
				resolutionUnits.addItem("pixels/inch");
				resolutionUnits.addItem("pixels/cm");
				
				resolutionUnits.addActionListener
					(new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
								{
									if (adjustingControls>0)
										return;
									
									int unitIndex=resolutionUnits.getSelectedIndex();
									
									//precalculate index
									int resolutionIndex=dialog.resolution.getSelectedIndex();
									
									if (unitIndex==0)//pixels/inch
										{
											addComboBoxItems(dialog.resolution,unitsInches);
										}
									else
										{
											addComboBoxItems(dialog.resolution,unitsMetric);
										}
									//Check, make sure index is valid.
									if (resolutionIndex==-1)
										{
											resolutionIndex=3;
										}
									
									dialog.resolution.setSelectedIndex(resolutionIndex);
								}
						});
				
				dialog.widthField.getComponent().addFocusListener(focusListener);
				dialog.heightField.getComponent().addFocusListener(focusListener);
				
				dialog.bgCheckbox.setSelected(true);
				dialog.colorwell.setColor(Color.white);
				// Keeps the color well usable only while background fill is checked.
				dialog.bgCheckbox.addChangeListener(new ChangeListener()
					{
						public void stateChanged(ChangeEvent e)
							{
								dialog.colorwell.setEnabled(dialog.bgCheckbox.isSelected());
							}
					});
				
				
				// These initial selections happen before the units listener is registered at the
				// end of the constructor, so they run no conversion.
				dialog.units.setSelectedItem("pixels");
				resolutionUnits.setSelectedItem("pixels/inch");
				
				// Editable so any resolution can be typed; getResolution falls back to 72 when the
				// text does not parse.
				dialog.resolution.setEditable(true);
				
				dialog.widthField.setFloat
					(PreferenceManager.roaming.getInt
						("imageblender.defaultWidth",1024));
				dialog.heightField.setFloat
					(PreferenceManager.roaming.getInt
						("imageblender.defaultHeight",768));
				
				// Column 0 holds right-aligned labels; column 1 holds the controls spanning two
				// columns, except on the resolution row, where resolutionUnits takes column 2.
				GridBagConstraints c=new GridBagConstraints();
				c.gridx=0;c.gridy=0;c.weightx=0;c.weighty=1;
				
				c.insets=normalInsets;
				c.anchor=c.EAST;
				this.add(unitsLabel,c);
				c.gridy++;
				this.add(widthLabel,c);
				c.gridy++;
				this.add(heightLabel,c);
				c.gridy++;
				this.add(resolutionLabel,c);
				c.gridy++;
				this.add(dialog.bgCheckbox,c);
				
				
				c.gridx++;c.gridy=0;c.fill=c.NONE;c.anchor=c.WEST;
				c.gridwidth=2;
				this.add(dialog.units,c);
				c.gridy++;
				this.add(dialog.widthField,c);
				c.gridy++;
				this.add(dialog.heightField,c);
				c.gridy++;c.gridwidth=1;
				this.add(dialog.resolution,c);
				c.gridx++;
				this.add(resolutionUnits,c);
				
				c.gridy++;c.gridx--;c.gridwidth=2;
				this.add(dialog.colorwell,c);
				
				c.gridy++;c.gridx=0;c.gridwidth=3;
				c.fill=c.HORIZONTAL;c.anchor=c.EAST;
				c.gridy++;c.weightx=2;
				this.add(new JSeparator(SwingConstants.HORIZONTAL),c);
				
					{
						// When a field's component is a FloatTextField, stepping is constrained
						// and up to three fraction digits are kept.
						JComponent jc=dialog.widthField.getComponent();
						if (jc instanceof FloatTextField)
							{
								((FloatTextField)jc).setConstrainingSteps(true);
								((FloatTextField)jc).setMaximumFractionDigits(3);
							}
						jc=dialog.heightField.getComponent();
						if (jc instanceof FloatTextField)
							{
								((FloatTextField)jc).setConstrainingSteps(true);
								((FloatTextField)jc).setMaximumFractionDigits(3);
							}
					}
				
				
				
				dialog.units.addActionListener(unitsListener);
			}
		
		/**
		 * Resets the controls before each showing, inside the adjustingControls guard so the combo
		 * listeners ignore these changes. The size comes from the clipboard's bounds in pixels
		 * when there are any, else from the stored defaults, 1024 by 768 if none were saved.
		 */
		public void updatePanel()
			{
				adjustingControls++;
				// Field limits go back to the pixel bounds because the fields are forced back to
				// pixels below.
				dialog.widthField.setMaximum(MAX_SIZE);
				dialog.widthField.setMinimum(MIN_SIZE);
				dialog.heightField.setMaximum(MAX_SIZE);
				dialog.heightField.setMinimum(MIN_SIZE);
				
				dialog.units.setSelectedItem("pixels");
				dialog.currentUnits=0;
				Rectangle2D clippy=dialog.getClipboardDimensions();
				if (clippy!=null)
					{
						dialog.units.setSelectedItem("pixels");
						
						dialog.widthField.setFloat((float)clippy.getWidth());
						dialog.heightField.setFloat((float)clippy.getHeight());
						dialog.currentUnits=0;
					}
				else
					{
						int w,h;
						w=PreferenceManager.roaming.getInt("imageblender.defaultWidth",1024);
						h=PreferenceManager.roaming.getInt("imageblender.defaultHeight",768);
						dialog.widthField.setFloat(w);
						dialog.heightField.setFloat(h);
					}
				
				// Under the guard the resolution-unit listener returns early, so switching back to
				// pixels/inch does not rebuild the list and the inch presets are loaded here
				// directly.
				if (resolutionUnits.getSelectedIndex()!=0)
					{
						resolutionUnits.setSelectedIndex(0);
						addComboBoxItems(dialog.resolution,unitsInches);
					}
				// The saved resolution is rounded to a whole number, so 299.6 shows as "300"; the
				// box is editable, so a value outside the presets still shows.
				dialog.resolution.setSelectedItem
					(""+((int)(
							PreferenceManager.roaming.getDouble
							("imageblender.defaultResolution",72)
							+0.5)
							)
					);
				
				dialog.bgCheckbox.setSelected
					(PreferenceManager.roaming.getBoolean
						("imageblender.defaultBackgroundFill",true)
					);
				
				dialog.colorwell.setColor
					(PreferenceManager.roaming.getColor
						("imageblender.defaultBackgroundColor",Color.WHITE)
					);
				dialog.currentDPI=dialog.getResolution();
				adjustingControls--;
			}
	}
	
	ImageBlenderNewDocumentDialog()
		{
			this.add(detailedPanel);
		}
	
	
	public void load()
		{
			detailedPanel.updatePanel();
		}
	public boolean save() throws Exception
		{
			return true;
		}
	public boolean isDirty()
		{
			return true;
		}
	protected String getRevertText()
		{return null;}
	
	/**
	 * Converts the entered size from the selected unit code to pixels at the current resolution,
	 * rounds, clamps each side to MAX_SIZE, saves every choice as a preference for the next
	 * updatePanel, and creates the canvas; for example 8.5 inches at 300 dpi gives 2550, clamped
	 * to 2500.
	 */
	private VisualCanvas buildCanvas()
		{
			int units;
			switch (this.units.getSelectedIndex())
				{
					case 0:units=1;break;
					case 1:units=2;break;
					case 2:units=0;break;
					case 3:units=6;break;
					default:throw new RuntimeException
						("Unrecognized unit type."
						+"  Should be INCHES, CENTIMETERS, POINTS, or PIXELS.");
				}
			
			double dpi=getResolution();
			{
				MeasuredDimension2D m=new MeasuredDimension2D
					(this.widthField.getFloat()
					,this.heightField.getFloat()
					,units
					);
				m.setUnits(0,dpi);
				// Adding 0.5 before the cast rounds positive values to the nearest pixel, so 14.6
				// becomes 15.
				int newWidth=(int)(m.getWidth()+0.5);
				int newHeight=(int)(m.getHeight()+0.5);
				newWidth=Math.min(newWidth,MAX_SIZE);
				newHeight=Math.min(newHeight,MAX_SIZE);			
				boolean f=bgCheckbox.isSelected();
				
				PreferenceManager.roaming.setInt
					("imageblender.defaultWidth",newWidth);
				PreferenceManager.roaming.setInt
					("imageblender.defaultHeight",newHeight);
				PreferenceManager.roaming.setInt
					("imageblender.defaultUnits",units);
				PreferenceManager.roaming.setDouble
					("imageblender.defaultResolution",dpi);
				PreferenceManager.roaming.setBoolean
					("imageblender.defaultBackgroundFill",f);
				PreferenceManager.roaming.setColor
					("imageblender.defaultBackgroundColor",colorwell.getColor());
				
				// The canvas starts with white and takes the chosen fill only when the checkbox is
				// set.
				VisualCanvas canvas=new VisualCanvas
					(Color.white,newWidth,newHeight);
				canvas.setFillActive(f);
				if (f)
					{
						canvas.setFill(this.colorwell.getColor());
					}
				canvas.setResolution(getResolution());
				canvas.setUnits(units);
				return canvas;
			}
		}
	/**
	 * Returns pixels per inch whatever the resolution units box shows. A pixels/cm value f becomes
	 * a pixel length of 1/f cm, converted to inches and inverted; at 2.54 cm per inch, 28
	 * pixels/cm gives about 71.1. Text that does not parse, including no selection, falls back to
	 * 72 and resets the box to show that value in its current units, "28" for pixels/cm.
	 */
	public float getResolution()
		{
			String s=(String)resolution.getSelectedItem();
			
			try
				{
					float f=Float.parseFloat(s);
					int i=detailedPanel.resolutionUnits.getSelectedIndex();
					if (i==1)//resolution specified in pixels/cm, not /inch.
						{
							f=(float)(1/UnitConversion.centimetersToInches(1F/f));
						}
					return f;
				}
			catch (Exception e)
				{
					float f=72;
					
					int i=detailedPanel.resolutionUnits.getSelectedIndex();
					if (i==1)
						{
							f=(float)(1/UnitConversion.inchesToCentimeters(1F/f));
						}
					resolution.setSelectedItem(""+((int)(f+0.5)));
					return 72;
				}
			
		}
	/**
	 * Finds the combined bounds of what is on the clipboard, in the objects' own coordinates, or
	 * returns null when nothing gives a non-empty area.
	 */
	protected  Rectangle2D  getClipboardDimensions()
		{
			Rectangle2D ret=new Rectangle2D.Double(0,0,0,0);
			
			// Objects held in ClipboardManager.javaObjects come first; only when that is null is
			// the system clipboard asked for image content.
			Object obj=ClipboardManager.javaObjects;
			if (obj==null)
				obj=ClipboardManager.getClipboardContents
					(new String[]{"image"});
			Object[]array;
			// A Vector is split into its items; any other object, null included, becomes a
			// one-item array, and null items are skipped below.
			if (obj instanceof Vector) array=((Vector) obj).toArray();
			else array=new Object[]{obj};
			for (int index=0;index<array.length;index++)
				{
					if (array[index] instanceof VectorSelectableNode)
						array[index]=((VectorSelectableNode) array[index]).clone();
				}
			for (int index=0;index<array.length;index++)
				{
					if (array[index]!=null)
						{
							if (array[index] instanceof HasBounds)
								{
									HasBounds bounded=(HasBounds) array[index];
									Rectangle2D rect=bounded.getBounds();
									// ret starts as an empty rectangle at the origin, and
									// Rectangle2D union takes the outer corners of both, so the
									// first non-empty bounds replace it instead of stretching it
									// to 0,0. Then (10,10,100,50) and (50,20,100,100) unite to
									// (10,10,140,110).
									if ((ret.getWidth() != (0))
									   && (ret.getHeight() != 0))
										{
											ret=ret.createUnion(rect);
										}
									else
										{
											ret.setRect(rect);
										}
								}
							else
								{
									// Objects without bounds are turned into visual members; text
									// boxes are left out of the size, and a failed conversion is
									// logged and that object adds nothing.
									Object oldObject=array[index];
									array[index]=null;
									try
										{
											VisualMember[] members=VisualMember.createVisualMember
												(oldObject,null);
											if (members!=null)
												{
													for (int i=0;i<members.length;i++)
														{
															if (members[i]!=null)
																if (!(members[i] instanceof VisualTextBox))
																	{
																		Rectangle2D rect=members[i].getBounds();
																		if ((ret.getWidth() != (0))
																		   && (ret.getHeight() != 0))
																			{
																				ret=ret.createUnion(rect);
																			}
																		else
																			{
																				ret.setRect(rect);
																			}
																	}
														}
												}
										}
									catch (Exception ex)
										{
											ErrorManager.println(ex);
										}
								}
						}
				}

			// A zero width or height counts as nothing usable, so updatePanel uses the stored
			// default size instead.
			if ((ret.getWidth() != (0))
			   && (ret.getHeight() != 0))
				{
					return ret;
				}
			else
				{
					return null;
				}
		}
	
	/**
	 * Shows the shared dialog for one new document: reloads its controls, passes host and name to
	 * showDialog, and builds a canvas only when the result is 1; any other result gives null.
	 */
	public  static VisualCanvas getCanvas(Window host,String name)
		{
			runtime.load();
			System.out.println(runtime.getPreferredSize());
			int res=runtime.showDialog
				(host
				,name
				,true,false);
			runtime.returnValue=0;
			if (res==1)
				{
					return runtime.buildCanvas();
				}
			else
				{
					return null;
				}
		}
	/**
	 * Created once when the class loads and reused by every getCanvas call, so its controls keep
	 * their state between showings until load resets them.
	 */
	private static ImageBlenderNewDocumentDialog runtime
		=new ImageBlenderNewDocumentDialog();
}
