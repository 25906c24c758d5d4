/*
 * Shows Swing transport controls for a DSFiltergraph in a single panel and rebuilds the east-side
 * group to suit the kind of graph. build lays out bevel strips, a west group (volume, stop, play),
 * a centre time slider and the east panel r. setFiltergraph then picks the step, DVD, DV or
 * capture layout when the graph type changes and starts the shared TimeCheck polling thread.
 * TimeCheck moves the slider and time text every FREQ ms and sets faderUpdate around its own
 * slider moves, so the slider listener seeks only on user drags. propertyChange reacts to numeric
 * graph events, including export start, progress and end, which swap the slider for a progress
 * panel; key presses are caught application-wide through the KeyboardFocusManager.
 */
package de.rennotro.dsj;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**Swing-based media controller for DSJ players.<br>
* It gives the user the basic controls of 
* Movie (volume, play state (single button), stop, time slider, step (back/fwd)), DVD (navigation, chapters, titles), Capture (device state, rec.) and DV (transport, rec. and play button in addition to volume) players.<br>
* It may automatically switch layouts depending on the current filtergraph.<br>
* @see DSFiltergraph
* @see DSMovie
* @see DSCapture
* @see DSDVCam
*/

public class SwingMovieController extends JPanel implements KeyEventDispatcher, PropertyChangeListener {
	
	/**
	 * The graph being controlled. It is replaced by setFiltergraph and set back to null when the
	 * graph sends event -1.
	 */
	private DSFiltergraph dsfg;
	/**
	 * Starts at a default size and is replaced by the graph's size. Only its width is used; the
	 * controller height is always 32.
	 */
	private Dimension rect = new Dimension(320, 32);
	/**
	 * stepBwd, stepFwd and rec are created again by each layout builder, so they always refer to
	 * the buttons of the most recently built layout.
	 */
	private JButton vol, play, stepBwd, stepFwd, rewind, ffwd, rec, refRec;
	/**
	 * The volume popup, or null when the vol button has not opened one.
	 */
	private ModalSlider ms; 
	private JProgressBar bar;
	private JSlider movPos;
	/**
	 * pl and pa are the play and pause icons. TimeCheck compares the play button's icon against
	 * pl, and setIcons may replace both.
	 */
	private ImageIcon pl, pa, stepFwdIcon;
	/**
	 * r is the east panel that every init*Controls method clears and refills. progressPanel takes
	 * the slider's centre slot while an export runs.
	 */
	private JPanel r, progressPanel;	
	private JLabel capState, expLab;
	/**
	 * faderUpdate is raised whenever code moves movPos, so the slider listener does not seek the
	 * graph. threadSuspended is shared with TimeCheck under its monitor, and rebuilding mutes the
	 * chapter box while it is refilled.
	 */
	private boolean faderUpdate, undefinedLength, threadSuspended, active, rebuilding, running, exporting, started;
	private JTextField timeField;
	private float currVolume;
	private LookAndFeel foundLook;
	/**
	 * FREQ is the polling sleep in ms and is read on each loop pass. lastType starts at -1 so that
	 * the first setFiltergraph always builds a layout. done holds the last export percentage.
	 */
	private int FREQ = 500, ticksPerFrame = 24, lastType = -1, done;
	private long movDur;
	/**
	 * Created on the first setFiltergraph call, then paused and resumed on later calls; it is
	 * stopped and dropped on event -1.
	 */
	private TimeCheck timeCheck;
	
	
		
	/**
	* Creates a new SwingMovieController at default size without a filtergraph.<br>
	* It is your job then to add it to the layout as needed.
	* @see #SwingMovieController(DSFiltergraph)
	*/
	public SwingMovieController() {
		build(null);
	}
	
	/**
	* Creates a new SwingMovieController for the given filtergraph and represents it on the fly<br>
	* @param f the filtergraph to represent
	* @see #SwingMovieController()
	*/
	public SwingMovieController(DSFiltergraph f) {
		build(f);
	}	
	
	/**
	* Creates the GUI for the controller. If <b>f</b> is null, an empty movie controller will be created.
	*/
	private void build(DSFiltergraph f) {
		try {
			// The Windows look and feel is installed only while these components are created and
			// is restored at the end of build. If it cannot be loaded, the current look and feel
			// is kept.
			foundLook = javax.swing.UIManager.getLookAndFeel();
			try {
				
				javax.swing.UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			} catch(Exception e) {}
	
			if(f != null) {
				dsfg = f;
				rect = dsfg.getSize();		
			}
			
			setLayout(new BorderLayout());
			// Height is fixed at 32 while the width follows the graph, so the controller lines up
			// under the video.
			setPreferredSize(new Dimension((int)rect.getWidth(), 32));
			JPanel decorate = new JPanel();
			decorate.setPreferredSize(new Dimension((int)rect.getWidth(), 4)); 
			decorate.setBorder(new BevelBorder(BevelBorder.RAISED));
			add("North", decorate);
			decorate = new JPanel();
			decorate.setPreferredSize(new Dimension((int)rect.getWidth(), 4)); 
			decorate.setBorder(new BevelBorder(BevelBorder.RAISED));
			add("South", decorate);
			
			
			progressPanel = new JPanel(new BorderLayout());	
			bar = new JProgressBar(0, 100);
			bar.setPreferredSize(new Dimension(230, 15));
			expLab = new JLabel("exporting", SwingConstants.CENTER);
			progressPanel.add("North", expLab);
			progressPanel.add("Center", bar);
			progressPanel.setBackground(Color.darkGray);
			expLab.setForeground(Color.white);
			JPanel const1 =  new JPanel(new GridLayout(1, 3));
			const1.setBackground(Color.gray);
			const1.setPreferredSize(new Dimension(75, 20));
			const1.setBorder(new EmptyBorder(0, 5, 0, 0));
			
			vol = new JButton(new ImageIcon(createImageFromRes("img/Volume16.gif")));
			vol.setFocusPainted(false);
			vol.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent ae) {
					try {
						// The first click opens the vertical volume popup; a click while ms is set
						// closes it and clears the reference.
						if(ms == null) {
							ms = new ModalSlider(vol, -15, 120);
						} else {
							ms.setVisible(false);
							ms.dispose();
							ms = null;
						}
					} catch(Exception e) {}
				}
			});
			pl = new ImageIcon(createImageFromRes("img/Play16.gif"));
			pa = new ImageIcon(createImageFromRes("img/Pause16.gif"));
			play = new JButton(pl);
			if(dsfg != null) {
				// DV cameras get their own play/pause button in initDVControls, so the shared play
				// button is disabled for them.
				play.setEnabled(!(dsfg instanceof DSDVCam));
			}
			play.setFocusPainted(false);
			play.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent ae) {
					try {
						if(dsfg != null) {				
							// Play near the end restarts from zero. For example, with a duration
							// of 60000 and a time of 59990, 59990 >= 59976 holds, so the graph
							// seeks to 0 before starting.
							if(dsfg.getTime() >= dsfg.getDuration() - 24) {
								dsfg.setTimeValue(0);
							}
							float rate = dsfg.getRate();
							// Rate 0 becomes 1 and any nonzero rate, 2 included, becomes 0. The
							// icon is then chosen from the rate the graph reports afterwards.
							dsfg.setRate(((rate == 0) ? 1 : 0));
							play.setIcon((dsfg.getRate() == 0) ? pl : pa);
						}
					} catch(Exception e) {}
				}
			});
			JButton stop = new JButton(new ImageIcon(createImageFromRes("img/Stop16.gif")));
			stop.setToolTipText("stop (cancel when exporting)");
			stop.setFocusPainted(false);
			stop.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent ae) {
					try {
						if(dsfg != null) {					
							// While exporting, stop cancels the export (only MOVIE graphs are
							// handled) and does not stop the graph. The play icon is reset in both
							// branches.
							if(exporting) {
								if(dsfg.type == DSFiltergraph.MOVIE) {
									((DSMovie)dsfg).cancelExport();
								}
							} else {
								dsfg.stop();
							}
							play.setIcon(pl);
						} 
					} catch(Exception e) {}
				}
			});
	
							
			const1.add(vol);
			const1.add(stop);
			const1.add(play);			
			add("West", const1);
							
			// Without a graph the slider range is 0..100.
			int dur = 100;
			if(dsfg != null) {
				dur = dsfg.getDuration();
				// A duration within 20000 of Integer.MAX_VALUE is treated as an open-ended stream
				// and flagged in undefinedLength.
				if(dur >= Integer.MAX_VALUE-20000) {
					movPos = new JSlider(0, 100, 0);
					movPos.setEnabled(false);
					undefinedLength = true;
				}
			} 
			
			try {
					// The slider value is in the same units as getTime and getDuration, so it can
					// be passed to setTimeValue directly.
					movPos = new JSlider(0, dur, 0);
					movPos.setBackground(Color.darkGray);
					movPos.setForeground(Color.lightGray);
					// Durations above 36000 get a tick every 36000, the rest a tick every 600. For
					// example, 120000 gives ticks at 0, 36000, 72000 and 108000.
					movPos.setMajorTickSpacing((dur > 36000) ? 36000 : 600);
					movPos.setPaintTicks(true);
					movPos.setPreferredSize(new Dimension(250, 23));
					movPos.putClientProperty("JSlider.isFilled", Boolean.TRUE);
					movPos.addChangeListener(new ChangeListener() {
							public void stateChanged(ChangeEvent e) {
								// Programmatic moves from TimeCheck, setFiltergraph and
								// propertyChange are skipped here, so only user drags seek.
								if(faderUpdate) return;
								try {
									if(dsfg != null) {
											dsfg.setTimeValue(movPos.getValue());
											showTime(movPos.getValue());
									}
								} catch(Exception ex) {}
							}
						});
					add("Center", movPos);
			} catch(Exception e) {e.printStackTrace();}
			// Loaded before the layout is chosen because initStepControls builds stepFwd from this
			// icon.
			stepFwdIcon = new ImageIcon(createImageFromRes("img/StepForward16.gif"));
			
			r = new JPanel(new GridLayout(1, 2));
			// With a graph, setFiltergraph picks the layout and starts polling. Without one, the
			// generic step layout is built and no polling thread exists yet.
			if(dsfg != null) {
				setFiltergraph(dsfg);
			} else {
				initStepControls();
			}
			add("East", r);
			try {
				javax.swing.UIManager.setLookAndFeel(foundLook);
			} catch(Exception e) {}		
			
			// The dispatcher sees key events for the whole application, whichever component has
			// focus.
			java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	* Replaces the dsfg represented by the controller.<br>
	* @param f the new filtergraph to represent
	*/
	public void setFiltergraph(DSFiltergraph f) {
		// Polling is paused while the graph is swapped; go(false) takes effect after the thread's
		// current sleep.
		if(timeCheck != null) timeCheck.go(false);	
		// Raised so that setMaximum, which may clamp the slider value and fire a change, does not
		// seek the new graph.
		faderUpdate = true;
		// Detaches from the old graph so its events no longer reach propertyChange.
		if(dsfg != null) dsfg.removePropertyChangeListener(this);
		dsfg = f;
		// f must not be null, since its duration is read at once.
		movDur = dsfg.getDuration();
		movPos.setMaximum(dsfg.getDuration());
		dsfg.addPropertyChangeListener(this);
		
		// The east panel is rebuilt only when the graph type differs from the last one. Swapping
		// one movie for another keeps the existing buttons and time field.
		if(dsfg.type != lastType) {
			if(dsfg instanceof DSDvd) {
				initDVDControls();
			} else if(dsfg instanceof DSDVCam) {
				initDVControls();
			} else if(dsfg instanceof DSCapture) {
				initCaptureControls();
			}  else {
				initStepControls();
			} 
			lastType = dsfg.type;
		}
		
		rect = dsfg.getSize();	
		setPreferredSize(new Dimension((int)rect.getWidth(), 32));	
		faderUpdate = false;
		// The thread is created once; later calls only resume it.
		if(timeCheck == null) {
			timeCheck = new TimeCheck();
			timeCheck.start();
		} 
		timeCheck.go(true);
	}
	
	
	
	/**
	* Sets the background color of the controller's component at the given index.
	* @param panel index of the component
	*/
	public void setColor(int panel, Color c) {
		// Indexes follow the order in which build added the children: 0 north strip, 1 south
		// strip, 2 west group, 3 slider, 4 east panel. An export moves the slider or progress
		// panel to the end of this order.
		getComponent(panel).setBackground(c);
	}
	
	
	
	/**
	* Sets the ImageIcons to use as graphics. All of the provided <br>
	* graphics will only serve to replace the default graphics in the 'generic' layout (layout for videos). Other layouts have hard coded graphics. 
	* Preferably graphics of equal size are used.
	* @param icons Array containing the ImageIcons in following order: volume, play, pause, stepBwd, stepFwd. Null values serve to stick to the default ones for single graphics.
	*/
	public void setIcons(ImageIcon[] icons) {
		// The array needs at least five entries. Replacing pl or pa only changes which icon is
		// used the next time the play button is updated.
		if(icons[0] != null) vol.setIcon(icons[0]);
		if(icons[1] != null) pl = icons[1];
		if(icons[2] != null) pa = icons[2];
		if(icons[3] != null) stepBwd.setIcon(icons[3]);
		if(icons[4] != null) stepFwd.setIcon(icons[4]); 
	}


	
	/**
	* Enables / disables controller component's.
	* @param state true: controls are enabled, false: controls are disabled
	*/	 
	public void setEnabled(boolean state) {
		// Only these five controls are toggled; the active flag is what getEnabled reports.
		vol.setEnabled(state);
		play.setEnabled(state);
		stepBwd.setEnabled(state);
		stepFwd.setEnabled(state);
		movPos.setEnabled(state);
		active = state;
		if(state) {
			faderUpdate = true;
			faderUpdate = false;
		}
	}
	
	
	
	/**
	* Returns whether player components are enabled/disabled.
	* @return true if enabled
	*/
	public boolean getEnabled() {
		return active;
	}
	
	
	
	/**
	* Sets the update interval for the timeslider in the controller.<br>
	* Default is 500 msec.
	* @param freq time update interval for controller in msec.
	*/
	public void setUpdateRate(int freq) {
	  // TimeCheck reads FREQ before each sleep, so a new rate applies from the next poll.
	  FREQ = freq;
	}
	
	
	
	/**
	* Creates an Image referenced by codebase-relative or absolute filename. Because getResourceAsStream solves relative locations
	* relative to the class using it we need this to reference the images. 
	* <br>
	*/
	private Image createImageFromRes(String filename) {
		Image img = null;
		try {
			// The leading slash resolves the name from the classpath root rather than from this
			// class's package.
			InputStream is = getClass().getResourceAsStream("/"+filename);
			// The buffer is sized from the bytes available when reading starts. The loop reads
			// until the buffer is full or the stream ends.
			byte[] buffer = new byte[is.available()];
			for(int r = 0; r < buffer.length; ) {
				int offs = is.read(buffer, r, is.available());
				if(offs < 0) break;
				r += offs;
			}
			Toolkit tk = Toolkit.getDefaultToolkit();
			return tk.createImage(buffer); 
		} catch(Exception e) {
			try {
				// If the classpath resource cannot be read (for example when the stream is null),
				// the name is tried as a file path relative to the working directory.
				return java.awt.Toolkit.getDefaultToolkit().createImage(new java.io.File(filename).getAbsolutePath());
			} catch(Exception ex) {}
		}
		return img;
	}
	
	
	
	/**
	* KeyEventDispatcher method.
	*/
	public boolean dispatchKeyEvent(java.awt.event.KeyEvent ke) {
		// Returning false lets the event continue to other dispatchers and the focused component.
		if(ke.getID() != java.awt.event.KeyEvent.KEY_PRESSED) {
			return false;
		}
		
		// Space toggles between rate 0 and 1 and rewinds to 0 once the time has reached the
		// duration. Space then matches none of the keys below, so the method returns false and the
		// event is also delivered normally.
		if(ke.getKeyCode() == java.awt.event.KeyEvent.VK_SPACE) {
			try {
				if(dsfg != null) {
					if(dsfg.getTime() >= dsfg.getDuration()) {
						dsfg.setTimeValue(0);
					}
					dsfg.setRate(((dsfg.getRate() == 0) ? 1 : 0));
				}		
			} catch(Exception ex) {
				// If toggling fails, the event id is printed and the event is consumed.
				System.out.println(ke.getID());
				return true;
			}								
		}
		
		if(dsfg == null) return false;
		if(!(dsfg instanceof DSDvd)) {	
			// Up and down change volume by 0.1 on setVolume's 0..100 scale; left and right step
			// one frame.
			if(ke.getKeyCode() == java.awt.event.KeyEvent.VK_DOWN) setVolume(-.1f);
			else if(ke.getKeyCode() == java.awt.event.KeyEvent.VK_UP) setVolume(.1f);
			else if(ke.getKeyCode() == java.awt.event.KeyEvent.VK_LEFT) step(-1);
			else if(ke.getKeyCode() == java.awt.event.KeyEvent.VK_RIGHT) step(1);
			else return false;
		} else {
			if(ke.getKeyCode() == java.awt.event.KeyEvent.VK_DOWN) ((DSDvd)dsfg).navigate(DSDvd.NAV_DOWN); 
			else if(ke.getKeyCode() == java.awt.event.KeyEvent.VK_UP) ((DSDvd)dsfg).navigate(DSDvd.NAV_UP);  
			else if(ke.getKeyCode() == java.awt.event.KeyEvent.VK_LEFT) ((DSDvd)dsfg).navigate(DSDvd.NAV_LEFT); 
			else if(ke.getKeyCode() == java.awt.event.KeyEvent.VK_RIGHT) ((DSDvd)dsfg).navigate(DSDvd.NAV_RIGHT);  	
			else if(ke.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) ((DSDvd)dsfg).navigate(DSDvd.NAV_SELECT);
			else if(ke.getKeyCode() == java.awt.event.KeyEvent.VK_BACK_SPACE) ((DSDvd)dsfg).navigate(DSDvd.NAV_ROOT);
			else if(!dsfg.isFullScreen && ke.getKeyCode() == java.awt.event.KeyEvent.VK_ESCAPE) ((DSDvd)dsfg).navigate(DSDvd.NAV_TITLE_MENU);
			else return false;
		}
		// Returning true consumes the key, so the focused component does not receive it.
		return true;
	}
	
	
	
	/**
	* Advances/reverses movie by one frame.
	* @param fwdBwd 1: forward; -1:backward
	*/	
	private void step(int fwdBwd) {
		if(dsfg != null)
			try {								
					// Failures from the graph are swallowed, so a step the graph cannot make does
					// nothing.
					dsfg.step(fwdBwd);
					if(!dsfg.isFullScreen) {						
						faderUpdate = true; faderUpdate = false;
					}
				} catch(Exception e) {}		
	}

	
	
	/**
	* Sets volume level.
	* @param change +/-1/10 of max
	*/
	private void setVolume(float change) {				
		try {
			// The graph volume (0..1) is scaled to 0..100, and a change is applied only if the
			// result stays strictly between 50 and 100. For example, 0.8 becomes 80, plus 0.1
			// gives 80.1, stored as 0.801; at 99.95 plus 0.1 the 100.05 result is ignored.
			if(dsfg != null) currVolume = dsfg.getVolume() * 100f;
			if(dsfg != null && currVolume + change > 50 && currVolume + change < 100) {
				currVolume += change;
				dsfg.setVolume(currVolume / 100f);
			}
		} catch(Exception e) {}
	}
	

	
	/**
	* Sets up controls for playback/capture of streams.
	*/
	private void initStepControls() {
		try {
			// The same set-and-restore pattern as build: the Windows look and feel is active only
			// while this layout's components are created.
			javax.swing.UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch(Exception e) {}
		
		// Clears whatever layout r held before, since the layout builders all share r.
		r.removeAll();
		r.setLayout(new BorderLayout());	
		r.setBackground(Color.gray);
		r.setPreferredSize(new Dimension(110, 20));
		r.setBorder(new EmptyBorder(0, 0, 0, 5));
		
		
		// A new stepBwd is created on every call and replaces the field, so setIcons and
		// setEnabled act on this instance.
		stepBwd = new JButton(new ImageIcon(createImageFromRes("img/StepBack16.gif")));
		stepBwd.setFocusPainted(false);
		stepBwd.setPreferredSize(new Dimension(25, 20));
		stepBwd.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				try {
					if(dsfg != null) {
						dsfg.step(-1);
					}
					faderUpdate = true; faderUpdate = false;							
				} catch(Exception e) {}
			}
		});
		timeField = new JTextField("00:00:00");
		timeField.setFont(new Font("Dialog", Font.BOLD, 12));
		timeField.setEditable(false);
		timeField.setBackground(Color.darkGray);
		timeField.setForeground(Color.white);
		timeField.setBorder(null);
		timeField.setHorizontalAlignment(SwingConstants.CENTER);
		timeField.setPreferredSize(new Dimension(60, 20));		
		
		stepFwd = new JButton(stepFwdIcon);
		stepFwd.setFocusPainted(false);
		stepFwd.setPreferredSize(new Dimension(25, 20));
		stepFwd.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				try {						
					if(dsfg != null) {
						dsfg.step(1);
					}					
					faderUpdate = true; faderUpdate = false;
				} catch(Exception e) {}
			}
		});
		
		
		
		// refRec is built in every case but placed only for SBE graphs. Its click casts the graph
		// to DSStreamBufferGraph and passes -3000 and 3000 unchanged.
		refRec = new JButton(new ImageIcon(createImageFromRes("img/Rec16.gif"))); 
		refRec.setToolTipText("reference record");
		refRec.setPreferredSize(new Dimension(25, 20));
		refRec.setFocusPainted(false);
		refRec.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				try {															
					((DSStreamBufferGraph)dsfg).referenceRecord(-3000, 3000);
				} catch(Exception ex) {
					System.out.println(ex.toString());
				}
			}
		});
		
		// SBE graphs get record buttons on both sides of the time field; every other graph, and
		// the no-graph case, gets the step buttons.
		if(dsfg != null && dsfg.type == DSFiltergraph.SBE) {
			r.add("West", refRec);
		} else {
			r.add("West", stepBwd);
		}
		r.add("Center", timeField);
		
		rec = new JButton(new ImageIcon(createImageFromRes("img/Rec16.gif")));
		rec.setToolTipText("content record");
		rec.setPreferredSize(new Dimension(25, 20));
		rec.setFocusPainted(false);
		rec.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				try {																			
					((DSStreamBufferGraph)dsfg).record();
				} catch(Exception ex) {
					System.out.println(ex.toString());
				}
			}
		});
		
		if(dsfg != null && dsfg.type == DSFiltergraph.SBE) {
			r.add("East",  rec);
		} else {
			r.add("East", stepFwd);
		}
		
		try {
			javax.swing.UIManager.setLookAndFeel(foundLook);
		} catch(Exception e) {}		
	}
	
	
	
	
	/**
	* Sets up controls for playback of dvd.
	*/
	private void initDVDControls() {
		try {
			javax.swing.UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch(Exception e) {}
		
		// The DVD layout holds a navigation cross, a chapter group and a title box; it needs a
		// DSDvd graph because counts are read while building.
		r.removeAll();
		r.setLayout(new BorderLayout());	
		r.setBackground(Color.gray);
		r.setPreferredSize(new Dimension(224, 20));
		r.setBorder(new EmptyBorder(0, 0, 0, 5));
		
		JPanel nav = new JPanel(new BorderLayout());
		nav.setBackground(Color.gray);
		nav.setBorder(new EmptyBorder(0, 4, 0, 4));
		
		JPanel verts = new JPanel(new BorderLayout());
		verts.setBackground(Color.gray);
		// Rigid areas above and below keep the left and right arrows vertically centred beside the
		// three-button middle column.
		verts.add("North", Box.createRigidArea(new Dimension(8, 6)));
		JButton maus = new JButton(new ImageIcon(createImageFromRes("img/left.gif")));
		maus.setPreferredSize(new Dimension(8, 8));
		maus.setBorderPainted(false);
		maus.setFocusPainted(false);
		maus.setBackground(Color.gray);
		maus.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				// The arrow buttons call the three-argument navigate with zeros, while the
				// keyboard path calls the one-argument form.
				if(dsfg != null) ((DSDvd)dsfg).navigate(DSDvd.NAV_LEFT, 0, 0);
			}
		});		
		verts.add("Center", maus);
		verts.add("South", Box.createRigidArea(new Dimension(8, 6)));
		nav.add("West", verts);
		
		verts = new JPanel(new BorderLayout());
		maus = new JButton(new ImageIcon(createImageFromRes("img/up.gif")));
		maus.setPreferredSize(new Dimension(10, 6));
		maus.setFocusPainted(false);		
		maus.setBorderPainted(false);
		maus.setBackground(Color.gray);
		maus.addActionListener(new java.awt.event.ActionListener() { 
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				if(dsfg != null) ((DSDvd)dsfg).navigate(DSDvd.NAV_UP, 0, 0);
			}
		});		
		verts.add("North", maus);
		maus = new JButton(new ImageIcon(createImageFromRes("img/enter.gif")));
		maus.setPreferredSize(new Dimension(10, 8));
		maus.setFocusPainted(false);	
		maus.setBorderPainted(false);
		maus.setBackground(Color.gray);
		maus.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				if(dsfg != null) ((DSDvd)dsfg).navigate(DSDvd.NAV_SELECT, 0, 0);
			}
		});		
		verts.add("Center", maus);
		maus = new JButton(new ImageIcon(createImageFromRes("img/down.gif")));
		maus.setPreferredSize(new Dimension(10, 6));
		maus.setFocusPainted(false);	
		maus.setBorderPainted(false);
		maus.setBackground(Color.gray);
		maus.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				if(dsfg != null) ((DSDvd)dsfg).navigate(DSDvd.NAV_DOWN, 0, 0);
			}
		});		
		verts.add("South", maus);
		nav.add("Center", verts);
		
		verts = new JPanel(new BorderLayout());	
		verts.setBackground(Color.gray);
		verts.add("North", Box.createRigidArea(new Dimension(8, 6)));
		maus = new JButton(new ImageIcon(createImageFromRes("img/right.gif")));
		maus.setPreferredSize(new Dimension(8, 8));
		maus.setFocusPainted(false);
		maus.setBorderPainted(false);
		maus.setBackground(Color.gray);
		maus.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				if(dsfg != null) ((DSDvd)dsfg).navigate(DSDvd.NAV_RIGHT, 0, 0);
			}
		});		
		verts.add("Center", maus);
		verts.add("South", Box.createRigidArea(new Dimension(8, 6)));
		nav.add("East", verts);
		
		final JPanel chap = new JPanel(new BorderLayout());		
		rewind = new JButton(new ImageIcon(createImageFromRes("img/StepBack16.gif"))); 
		rewind.setPreferredSize(new Dimension(22, 20));
		rewind.setFocusPainted(false);
		rewind.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				try {						
					if(dsfg != null) {
						((DSDvd)dsfg).chapterStep(-1);
					}
				} catch(Exception e) {}
			}
		});	
		// Index 0 is a placeholder label, so chapter N sits at index N and the selected index goes
		// to playChapter unchanged.
		final JComboBox chapters = new JComboBox(new String[] {"chapter: "});
		for(int i = 0; i < ((DSDvd)dsfg).getNumChapters(); i++) {
			chapters.addItem("chapter " + String.valueOf(i+1));
		}
		chapters.setBorder(new LineBorder(Color.darkGray, 2));
		chapters.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				try {
					// Refilling the list fires action events; without this guard each removed or
					// added item would call playChapter.
					if(rebuilding) return;
					((DSDvd)dsfg).playChapter(chapters.getSelectedIndex());
				} catch(Exception e) {}
			}
		});
		ffwd = new JButton(new ImageIcon(createImageFromRes("img/StepForward16.gif")));
		ffwd.setPreferredSize(new Dimension(22, 20));
		ffwd.setFocusPainted(false);
		ffwd.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				try {						
					if(dsfg != null) {
						((DSDvd)dsfg).chapterStep(1);
					}
				} catch(Exception e) {}
			}
		});	
		chap.add("West", rewind);
		chap.add("Center", chapters);
		chap.add("East", ffwd);	
		
		final JComboBox titles = new JComboBox(new String[] {"title: "});
		for(int i = 0; i < ((DSDvd)dsfg).getNumTitles(); i++) {
			titles.addItem("title " + String.valueOf(i+1));
		}
		titles.setBorder(new LineBorder(Color.darkGray, 2));
		titles.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				try {
					rebuilding = true;
					// gotoTitle returns the new title's chapter count, which is used to rebuild
					// the chapter list behind the same placeholder.
					int nc = ((DSDvd)dsfg).gotoTitle(titles.getSelectedIndex());
					chapters.removeAllItems();
					chapters.addItem("chapter: ");
					for(int i = 0; i < nc; i++) {
						chapters.addItem("chapter " + String.valueOf(i+1));
					}
					rebuilding = false;					
				} catch(Exception e) {}
			}
		});
		 
		r.add("West", nav);
		r.add("Center", chap);
		r.add("East", titles);
		
		try {
			javax.swing.UIManager.setLookAndFeel(foundLook);
		} catch(Exception e) {}		
	}
	
		
		

	/**
	* Sets up controls for DV player/capture.
	*/
	private void initDVControls() { 
		try {
			javax.swing.UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch(Exception e) {} 
				
		// The shared play button is disabled because dvPlayPause handles play and pause for DV.
		play.setEnabled(false);
		
		r.removeAll();
		r.setLayout(new BorderLayout());
		r.setBackground(Color.gray);
		r.setPreferredSize(new Dimension(310, 20));
		r.setBorder(new EmptyBorder(0, 0, 0, 5));	
	
		// const1 on the west holds play/pause, stop and record; const2 on the east holds six
		// transport buttons around the centre time field.
		final JPanel const1 =  new JPanel(new GridLayout(1, 3));
		const1.setPreferredSize(new Dimension(70, 20));
		
		final JPanel const2 =  new JPanel(new GridLayout(1, 6)); 
		const2.setPreferredSize(new Dimension(140, 20));
		
		JButton dvRewind = new JButton(new ImageIcon(createImageFromRes("img/Rewind16.gif")));
		dvRewind.setToolTipText("rewind");
		dvRewind.setFocusPainted(false);
		dvRewind.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				try {
					if(dsfg != null) {
						((DSDVCam)dsfg).rewind();
					}
				} catch(Exception e) {}
			}
		});
		
		JButton dvScanBwd = new JButton(new ImageIcon(createImageFromRes("img/Rewind16.gif")));
		dvScanBwd.setToolTipText("bwd. scan");	
		dvScanBwd.setFocusPainted(false);
		dvScanBwd.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				try {
					if(dsfg != null) {
						((DSDVCam)dsfg).scanBwd();
					}
				} catch(Exception e) {}
			}
		});
		
		stepBwd = new JButton(new ImageIcon(createImageFromRes("img/StepBack16.gif")));
		stepBwd.setToolTipText("step bwd");
		stepBwd.setFocusPainted(false);
		stepBwd.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				try {
					if(dsfg != null) {
						((DSDVCam)dsfg).stepBwd();
					}
				} catch(Exception e) {}
			}
		});
		
		stepFwd = new JButton(new ImageIcon(createImageFromRes("img/StepForward16.gif")));
		stepFwd.setToolTipText("stepFwd");
		stepFwd.setFocusPainted(false);
		stepFwd.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				try {
					if(dsfg != null) {
						((DSDVCam)dsfg).stepFwd();
					}
				} catch(Exception e) {}
			}
		});
		
		JButton dvScanFwd = new JButton(new ImageIcon(createImageFromRes("img/FastForward16.gif")));
		dvScanFwd.setToolTipText("scan fwd.");	
		dvScanFwd.setFocusPainted(false);	
		dvScanFwd.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				try {
					if(dsfg != null) {
						((DSDVCam)dsfg).scanFwd();
					}
				} catch(Exception e) {}				
				}
		});
		
		JButton dvFastFwd = new JButton(new ImageIcon(createImageFromRes("img/FastForward16.gif")));
		dvFastFwd.setToolTipText("ffwd");
		dvFastFwd.setFocusPainted(false);
		dvFastFwd.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				try {
					if(dsfg != null) {
						((DSDVCam)dsfg).fastFwd();
					}
				} catch(Exception e) {}
			}
		});
		
		final JButton dvPlayPause = new JButton(new ImageIcon(createImageFromRes("img/Play16.gif")));
		dvPlayPause.setFocusPainted(false);
		dvPlayPause.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				try {
					if(dsfg != null) {
						((DSDVCam)dsfg).pause();
						// The icon follows the rate read after pause(), so it shows pause while
						// the tape is running.
						dvPlayPause.setIcon((dsfg.getRate() == 0) ? pl : pa);
					}
					
				} catch(Exception e) {
					System.out.println(e.toString());
				}
			}
		});
		JButton dvStop = new JButton(new ImageIcon(createImageFromRes("img/Stop16.gif")));
		dvStop.setFocusPainted(false);
		dvStop.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				try {
					if(dsfg != null) {
						((DSDVCam)dsfg).stop();
						dvPlayPause.setIcon(pl);
					}
				} catch(Exception e) {}
			}
		});
		rec = new JButton(new ImageIcon(createImageFromRes("img/Rec16.gif")));
		rec.setFocusPainted(false);
		// Record starts enabled when the device is in camera mode or the operation mode is
		// anything but preview.
		rec.setEnabled(((DSDVCam)dsfg).getDeviceMode() == DSDVCam.CAMERA || ((DSDVCam)dsfg).getOperationMode() != DSDVCam.PREVIEW);
		rec.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				try {
					if(dsfg != null) {
						int capMode = ((DSDVCam)dsfg).getOperationMode();
						DSDVCam dv = ((DSDVCam)dsfg);
						// In C2F mode record grabs to disc; in every other mode it calls the
						// camera's record.
						if(capMode == DSDVCam.C2F) {
							((DSDVCam)dsfg).grabToDisc();
						} else {
							((DSDVCam)dsfg).record();
						}
					}
				} catch(Exception e) {}
			}
		});
		
		const1.add(dvPlayPause);
		const1.add(dvStop);
		const1.add(rec);
		
		r.add("West", const1);
		
		timeField = new JTextField("00:00:00");
		timeField.setFont(new Font("Dialog", Font.BOLD, 12));
		timeField.setEditable(false);
		timeField.setBackground(Color.darkGray);
		timeField.setForeground(Color.white);
		timeField.setBorder(null);
		timeField.setHorizontalAlignment(SwingConstants.CENTER);
		timeField.setPreferredSize(new Dimension(60, 20));		
		r.add("Center", timeField);
		
		const2.add(dvRewind);
		const2.add(dvScanBwd);
		const2.add(stepBwd);
		const2.add(stepFwd);
		const2.add(dvScanFwd);
		const2.add(dvFastFwd);
		r.add("East", const2);			
			
		try {
			javax.swing.UIManager.setLookAndFeel(foundLook);
		} catch(Exception e) {}	
		
		// Applied after the layout exists so the buttons reflect the camera's current modes; event
		// 4 calls the same method later.
		enableDVControls(((DSDVCam)dsfg).getDeviceMode(), ((DSDVCam)dsfg).getOperationMode());
	}
	
	
	/**
	* Select active playback controls.
	*/	
	public void enableDVControls(int devMode, int opMode) {
		for(int i = 4; i < r.getComponentCount(); i++) {
			r.getComponent(i).setEnabled(devMode > 0);
		}
		// devMode and opMode are the raw mode values, passed both here and from event 4.
		rec.setEnabled(devMode == 0 || opMode != 0);
	} 
	
	
	
	/**
	* Sets up controls for capture.
	*/
	private void initCaptureControls() {
		try {
			javax.swing.UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch(Exception e) {}
						
		r.removeAll();		
		r.setBackground(Color.gray);
		r.setPreferredSize(new Dimension(80, 20));
		r.setLayout(new BorderLayout());
		r.setBorder(new EmptyBorder(0, 0, 0, 5));
		
		JPanel texts = new JPanel(new GridLayout(2, 1));
		// A two-row grid puts the state label above the time field.
		capState = new JLabel("preview", SwingConstants.CENTER);
		capState.setPreferredSize(new Dimension(58, 20));				
		texts.add(capState);
		texts.setBackground(Color.gray);
		
			
		// Reuses the timeField made by an earlier layout, if any, which during capture shows dropped/total
		// frame counts rather than a time.
		if(timeField == null) timeField = new JTextField("");
		timeField.setText("");
		texts.add(timeField);		
		
		rec = new JButton(new ImageIcon(createImageFromRes("img/Rec16.gif")));
		rec.setFocusPainted(false);
		rec.setPreferredSize(new Dimension(22, 20));
		// Record is disabled in PREVIEW state; enableCaptureControls updates it on each event 6.
		rec.setEnabled((((DSCapture)dsfg).getState() != DSCapture.PREVIEW));
		rec.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent ae) {
			try {
				if(dsfg != null) {
					((DSCapture)dsfg).record();
				}
			} catch(Exception e) {}
		}
		});
		
		r.add("Center", texts);		
		r.add("East", rec);					
	}

	
	
	/**
	* Sets the state text for a capture device.
	* @param state 0~preview, 1~ready, else grabbing
	*/
	public void enableCaptureControls(int state) {
		// Any state other than 0 or 1 shows "grabbing", and record is enabled for every positive
		// state.
		capState.setText((state == 0) ? "preview" : ((state == 1) ? "ready" : "grabbing")); 
		rec.setEnabled(state > 0);
	}
		
	
	
	/**
	* Returns the owner frame of any component.
	*/
	private Frame getOwner(Component c) {		
		// Walks up the parent chain to the first Frame and returns null if none is found, for
		// example inside a JDialog.
		if(c == null) return null;
		if(c instanceof Frame) return (Frame)c;
		return getOwner(c.getParent());		
	}
	
	
	
	/**
	* Sets the time field given in msec. Format is hh:mm:ss.
	*/
	void showTime(int time) {
		// Milliseconds are truncated to whole seconds. For example, 3725000 gives 1 hour, 2
		// minutes and 5 seconds, shown as "01:02:05"; 100 hours or more prints three hour digits.
		int hours = time / 3600000;
		int min = (time % 3600000) / 60000;
		int sec = (time % 60000) / 1000;
		
		timeField.setText(((hours < 10) ? "0" : "") + String.valueOf(hours) +
						 ":" + ((min < 10) ? "0" : "") + String.valueOf(min) +
						 ":" + ((sec < 10) ? "0" : "") + String.valueOf(sec));
	}
		
	
	
	/**
	* Handles PropertyChangeEvents from the filtergraph.
	*/
	public void propertyChange(PropertyChangeEvent evt) {
		// The event code is parsed from the new value's string, so a non-numeric value throws a
		// NumberFormatException out of this method.
		switch(Integer.valueOf(evt.getNewValue().toString()).intValue()) {
			// During an export, event 9 finishes the export. Otherwise, unless the graph loops,
			// the slider snaps to the current time without seeking and the play icon is shown.
			case 9:
				if(exporting) {
					exportDone();
					break;
				}
				if(!dsfg.getLoop()) {					
					faderUpdate = true;
					movPos.setValue(dsfg.getTime());
					faderUpdate = false;
					play.setIcon(pl);
				}
				break;
			case 4:
				// Event 4 assumes a DSDVCam and refreshes the DV buttons from its current modes.
				enableDVControls(((DSDVCam)dsfg).getDeviceMode(), ((DSDVCam)dsfg).getOperationMode());
				break;
			case 6:
				// Event 6 assumes a DSCapture and refreshes the state label and record button.
				enableCaptureControls(((DSCapture)dsfg).getState());
				break;
			case -1:
				// graph is gone, stop polling it
				if(timeCheck != null) {
					// doStop only clears the loop flag, so the thread ends at its next loop check.
					timeCheck.doStop();
					timeCheck = null;
				}
				dsfg = null;
				break;
			case 103:
				// export started: swap the slider for the progress panel
				remove(movPos);
				expLab.setText("exporting");
				bar.setIndeterminate(false);
				add("Center", progressPanel);
				progressPanel.repaint();
				Frame owner = getOwner(this);
				// Repacks the enclosing frame so it adapts to the swapped centre component;
				// nothing is packed when the controller is not inside a Frame.
				if(owner != null) owner.pack();
				done = 0;
				exporting = true;
				break;
			case 7:
				// export progress in percent, -1 while closing the file
				done = Integer.valueOf(evt.getOldValue().toString()).intValue();
				bar.setValue(done);
				started = (done > 20);
				// At 100 percent or more, the bar is filled and the thread that delivered the
				// event is held for one second.
				if(done >= 100 || (done == 0 && started)) {
					bar.setValue(100);
					try {
						Thread.currentThread().sleep(1000);
					} catch(Exception e) {}
				} else if(done == -1) {
					if(!bar.isIndeterminate()) 
						bar.setIndeterminate(true);
					expLab.setText("closing file");
				}
				break;
			case 104:
				if(!bar.isIndeterminate()) 
					bar.setIndeterminate(true);
				expLab.setText("closing file");
				break;
			case 105:
				// Ends the export only if one is running, so a stray 105 leaves the slider in
				// place.
				if(!exporting) break;
				exportDone();
				break;
			default:
				break;
		}
	}
	
	
	
	/**
	* Restores controller on export finished or cancelled.
	*/
	private void exportDone() {
		// Reverses event 103: the progress panel leaves, the slider returns to the centre and the
		// frame is repacked; both event 9 and event 105 lead here.
		bar.setIndeterminate(false);
		exporting = false;
		remove(progressPanel);
		add("Center", movPos);
		Frame owner = getOwner(this);
		if(owner != null) owner.pack();
		movPos.repaint();
		done = 0;
	}
	
		
	
	/**
	* Volume slider.
	*/
	private class ModalSlider extends JDialog {	
		/**
		 * Created only when a graph exists. Its 50..100 range matches setVolume's limits, and it
		 * starts at the graph volume times 100.
		 */
		private JSlider fader;
		
		private ModalSlider(JComponent target, int x, int y) {
			// The dialog is owned by a new hidden Frame and is not modal, so the rest of the UI
			// stays usable.
			super(new Frame(), false);
			try {
				javax.swing.UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			} catch(Exception e) {}
			
			try {
				setUndecorated(true);
				setSize(new Dimension(25, 90));
				
				JPanel decorations = new JPanel(new GridLayout(1, 0)); 
				decorations.setBorder(new BevelBorder(BevelBorder.RAISED));
				decorations.setPreferredSize(new Dimension(28, 88));			
	
				if(dsfg != null) {
					fader = new JSlider(JSlider.VERTICAL, 50, 100, (int)(dsfg.getVolume() * 100));
				} 
				fader.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						if(dsfg != null) {
							dsfg.setVolume((float)fader.getValue() / 100f);
						}
					}
				});
				decorations.add(fader);
				getContentPane().add(decorations);
				pack();
				setVisible(true);
				// Placed after setVisible because getLocationOnScreen needs the button on screen.
				// With the arguments from build (-15, 120), the popup sits at the button's x and
				// 30 px below its top.
				setLocation(target.getLocationOnScreen().x + x + 15, target.getLocationOnScreen().y + y - 90);
				fader.addFocusListener(new FocusListener() {
					public void focusLost(FocusEvent evt) {
						// The popup closes itself when the slider loses focus; ms in the outer
						// class still refers to it.
						setVisible(false);
						dispose();
					}
					public void focusGained(FocusEvent evt) {}
				});
			} catch(Exception e) {e.printStackTrace();}
			try {
				javax.swing.UIManager.setLookAndFeel(foundLook);
			} catch(Exception e) {}	
		} 
	}
	
	
	
	/**
	 * Polls the graph on a low-priority thread, pausing or resuming through go and ending through
	 * doStop.
	 */
	private class TimeCheck extends Thread {
	
		private synchronized void go(boolean state) {			
			// Acts only when the requested state differs from the current one. go(true) on a
			// running thread and go(false) on a paused one both return at once.
			if(threadSuspended != state) return; 

			threadSuspended = !state;
			// Wakes the wait in run, which uses the same monitor.
			if(state) notify();
		}
	
		public void doStop() {
			running = false;
		}
		
		public void run() {
			setPriority(Thread.MIN_PRIORITY);
			running = true;
			while(running) {
				try {
					
					// Nothing is polled while the graph is in full-screen mode.
					if(dsfg != null && !dsfg.isFullScreen) {
						if(dsfg.getRate() != 0) {
							// The play button only changes to the pause icon while the rate is
							// nonzero; the reverse swap happens on stop, play clicks or event 9.
							if(play.getIcon().equals(pl)) play.setIcon(pa);
							if(dsfg.getDuration() != 0) {
								// Raised around setValue so the slider listener does not seek the
								// graph back to the time just read.
								faderUpdate = true;
								int time = dsfg.getTime();
								movPos.setValue(time);
								if(dsfg.type == DSFiltergraph.MOVIE) {
									// Only MOVIE graphs show the time here; DV in VCR mode is
									// handled below, even when paused.
									showTime(time);
								}
								faderUpdate = false;
							}
						}
						
						if(dsfg.type == DSFiltergraph.DV && ((DSDVCam)dsfg).getDeviceMode() == DSDVCam.VCR) {
							showTime(dsfg.getTime());
						} else if(dsfg.type == DSFiltergraph.CAPTURE) {	
							if(((DSCapture)dsfg).getState() == DSCapture.RECORDING) {
							 	int[] dropInfo = ((DSCapture)dsfg).getFrameDropInfo();
							 	// The two entries of the drop info are shown as "a / b" in place
							 	// of a time.
							 	timeField.setText(dropInfo[0] + " / " + dropInfo[1]);
							}
						} 
					}
					// Sleeps first, then blocks while suspended, so go(false) takes effect only
					// after the current sleep. Exceptions are swallowed and polling continues.
					sleep(FREQ);
					synchronized(this) { 
						while(threadSuspended) wait();
					}
				} catch(Exception e){}
	        } 
	    }
	}
}
