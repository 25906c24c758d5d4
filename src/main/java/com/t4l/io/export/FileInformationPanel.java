/*
 * Shows a file's title, size, zoom and output dimensions, with an optional estimate of download
 * time at a selectable line speed. The two dimension spinners are linked through the original
 * width/height ratio, and a reentrancy counter keeps their programmatic updates from echoing back.
 * Registered change listeners are notified after each user edit of the spinners, so callers read
 * the result with getDimensions. Size text comes from update (a file on disk) or updateFileBytes
 * (a byte count). Both refresh the speed estimate only after showDownloadInfo(true).
 */
package com.t4l.io.export;

import com.t4l.swing.BetterCheckBoxMenuItem;
import com.t4l.swing.JIdler;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FileInformationPanel extends JPanel {

	/**
	 * Localized unit and label text, fetched from ExportDialog.strings when each panel is created.
	 */
	String kpbs = ExportDialog.strings.getString("FileInformationPanel.KPSB");
	String rate = ExportDialog.strings.getString("FileInformationPanel.DownloadRate");

	JLabel title, size, info, dimLabel, dimInfoLabel;

	JLabel zoomLabel = new JLabel();
	
	/**
	 * Both spinners share these bounds and step. The models start at min, and the constructor then
	 * overwrites them through setDimensions.
	 */
	int min = 10;
	int max = 2000;
	int step = 5;
	int initValue = 50;
	SpinnerModel widthModel, heightModel;
	JSpinner widthSpinner, heightSpinner;
	JLabel xLabel;

	Icon moreIcon;
	JButton speedButton;

	JPopupMenu popup = new JPopupMenu();
	boolean showInfo = false;
	/**
	 * Line speed in bits per second. It is one of the five values set by the popup menu items.
	 */
	int speed = 28800;

	BetterCheckBoxMenuItem speed14400Item;	// 14.4
	BetterCheckBoxMenuItem speed28800Item;	// 28.8
	BetterCheckBoxMenuItem speed56600Item;	// 56.6
	BetterCheckBoxMenuItem speed256000Item;	// DSL
	BetterCheckBoxMenuItem speed1540000Item;	// T1

	JIdler idler;

	boolean dimensionsEditable;

	/**
	 * Sets speed from the chosen item and clears the state of every other item, so only one speed
	 * stays checked. It then recomputes the estimate.
	 */
	ActionListener popupListener = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (!(src instanceof BetterCheckBoxMenuItem))
			return;

		if (src == speed14400Item)
			speed = 14400;
		else
			speed14400Item.setState(false);
			
		if (src == speed28800Item)
			speed = 28800;
		else
			speed28800Item.setState(false);

		if (src == speed56600Item)
			speed = 56600;
		else
			speed56600Item.setState(false);
	
		if (src == speed256000Item)
			speed = 256000;
		else
			speed256000Item.setState(false);
	
		if (src == speed1540000Item)
			speed = 1540000;
		else
			speed1540000Item.setState(false);

		updateSpeed();
	}
} 
;

	/**
	 * Reentrancy depth. While it is above zero, spinner changes are treated as programmatic and
	 * ignored by dimensionsListener.
	 */
	int adjusting = 0;
	
	Vector changeListeners = null;
	
	/**
	 * A listener already registered is not added twice.
	 */
	public void addChangeListener( ChangeListener c )
	{
		if( changeListeners == null )
			changeListeners = new Vector();

		if( changeListeners.contains( c ) )
			return;

		changeListeners.add( c );
	}

	public void removeChangeListener( ChangeListener c )
	{
		if( changeListeners == null )
			return;

		changeListeners.remove( c );
	}

	protected void fireChangeListeners( )
	{
		if( changeListeners == null )
			return;		

		// Each listener gets its own event. An exception thrown by one listener is swallowed, so
		// the rest are still called.
		for( int i = 0; i < changeListeners.size(); i++ )
		{
			try
			{
				ChangeListener l = (ChangeListener)changeListeners.get( i );
				l.stateChanged( new ChangeEvent( this ) );
			}
			catch( Exception e )
			{
			}
		}
	}

	/**
	 * Keeps the aspect ratio. Changing one spinner sets the other under the adjusting guard, so
	 * the second spinner's own change event returns at once instead of recursing. For example, an
	 * original of 400x300 gives whRatio 1.333, so width 200 sets height (int)(200/1.333) = 150.
	 * Listeners are fired once, after the pair is consistent.
	 */
	ChangeListener dimensionsListener = new ChangeListener() {

			public void stateChanged( ChangeEvent e )
			{
				if( adjusting > 0 )
					return;				

				Object src = e.getSource();

				adjusting++;
				
				if( src == widthSpinner )
				{
					int width = ((Number)widthSpinner.getValue()).intValue();
					int newHeight = (int)(width/whRatio);					
					heightSpinner.setValue( new Integer( newHeight ) );
				}

				else if( src == heightSpinner )
				{
					int height = ((Number)heightSpinner.getValue()).intValue();
					int newWidth = (int)(height*whRatio);
					widthSpinner.setValue( new Integer( newWidth ) );
				}
				
				adjusting--;
				
				fireChangeListeners();
			}
			} 
	;

	/**
	 * Width divided by height of the original size, fixed at construction.
	 */
	float whRatio;

	public FileInformationPanel( boolean editDimensions, Dimension originalSize ) {
		super();

		// The class object is looked up once per run and kept in the static cachedClass. It is
		// used to resolve the icon relative to this package.
		Class cls = cachedClass;		// prefer a cached copy of the class -- if there is one
		if( cls == null )
		{
			try
			{
				cls = Class.forName( "com.t4l.io.export.FileInformationPanel" );
			}
			catch( ClassNotFoundException ex )
			{
				throw new NoClassDefFoundError( ex.getMessage() );
			}
		
			cachedClass = cls;
		}

		// The resource path is relative to the com/t4l/io/export package.
		moreIcon = new ImageIcon( cls.getResource("resources/small_round_button.png") );
		speedButton = new JButton( moreIcon );

		whRatio = (float)originalSize.width/(float)originalSize.height;
		dimLabel = new JLabel( "Dimensions:" );
		dimInfoLabel = new JLabel( "Dimensions:" );
		widthModel = new SpinnerNumberModel( min, min, max, step );
		heightModel = new SpinnerNumberModel( min, min, max, step );
		widthSpinner = new JSpinner( widthModel );
		heightSpinner = new JSpinner( heightModel );
		xLabel = new JLabel( "x" );		

		title = new JLabel( " " );
		size = new JLabel( " " );
		info = new JLabel( " " );

		dimensionsEditable = editDimensions;
		
		// The menu labels are built from the localized unit and rate words. The DSL and T1 labels
		// omit the unit.
		speed14400Item = new BetterCheckBoxMenuItem( new StringBuffer( "14.4 " ).append( kpbs ).append( " " ).append( rate ).toString() );
		speed28800Item = new BetterCheckBoxMenuItem( new StringBuffer( "28.8 " ).append( kpbs ).append( " " ).append( rate ).toString() );
		speed56600Item = new BetterCheckBoxMenuItem( new StringBuffer( "56 " ).append( kpbs ).append( " " ).append( rate ).toString() );
		speed256000Item = new BetterCheckBoxMenuItem( new StringBuffer( "DSL " ).append( rate ).toString() );		
		speed1540000Item = new BetterCheckBoxMenuItem( new StringBuffer( "T1 " ).append( rate ).toString() );		

		popup.add( speed14400Item );
		popup.add( speed28800Item );
		popup.add( speed56600Item );
		popup.add( speed256000Item );
		popup.add( speed1540000Item );

		speed14400Item.addActionListener( popupListener );
		speed28800Item.addActionListener( popupListener );
		speed56600Item.addActionListener( popupListener );
		speed256000Item.addActionListener( popupListener );
		speed1540000Item.addActionListener( popupListener );

		speedButton.setBorderPainted( false );
		speedButton.setContentAreaFilled( false );

		speedButton.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e )
			{
				// The button toggles the popup: a second click hides it instead of reopening it.
				if( popup.isVisible() )
				{
					popup.setVisible( false );
				}
				else
				{
					Dimension d = popup.getPreferredSize();
					// A negative y equal to the popup's height places it directly above the
					// button.
					popup.show( speedButton, 0, 0-d.height );
				}
			}
} 
		);

		// Stays hidden until download info is enabled through showDownloadInfo, update or
		// updateFileBytes.
		speedButton.setVisible( false );
		speedButton.setToolTipText( ExportDialog.strings.getString("FileInformationPanel.DownloadSpeedPopupTip") );

		idler = new JIdler();

		JPanel idlerPanel = new JPanel( new GridBagLayout() );
		GridBagConstraints gbc = new GridBagConstraints();

		// Fixing the holder's preferred and minimum size to the idler's minimum plus 8 pixels
		// reserves room even while the idler is hidden. The row height therefore does not jump
		// when startIdler and stopIdler toggle it.
		Dimension d = idler.getMinimumSize();
		d.height += 8;
		d.width += 8;
		
		idlerPanel.setPreferredSize( d );
		idlerPanel.setMinimumSize( d );

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.EAST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.insets = new Insets( 3, 3, 3, 3 );

		idlerPanel.add( idler, gbc );

		idler.setVisible( false );

		setBorder( BorderFactory.createLoweredBevelBorder() );
		setLayout( new GridBagLayout() );

		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets( 3, 3, 3, 3 );
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;

		// Rows from top to bottom: title with zoom at the right, size with the idler, dimensions,
		// then info with the speed button.
		add( title, gbc );

		gbc.gridx++;
		gbc.weightx = 0.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;

		add( zoomLabel, gbc );
		
		gbc.gridx = 0;

		gbc.weightx = 1.0;
		gbc.gridwidth = 4;
		gbc.gridheight = 1;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		add( size, gbc );		
	
		gbc.gridx++;		
		gbc.weightx = 0.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;

		add( idlerPanel, gbc );

		widthSpinner.addChangeListener( dimensionsListener );
		heightSpinner.addChangeListener( dimensionsListener );

		// Editable mode shows label, width spinner, "x", height spinner across four columns.
		// Otherwise a single read-only label shows the size.
		if( editDimensions )
		{
			gbc.gridx = 0;
			gbc.gridwidth = 1;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridy++;

			add( dimLabel, gbc );

			gbc.gridx++;
			add( widthSpinner, gbc );

			gbc.gridx++;
			add( xLabel, gbc );

			gbc.gridx++;
			add( heightSpinner, gbc );
		}
		else
		{
			gbc.gridx = 0;
			gbc.weightx = 1.0;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridheight = 1;
			gbc.gridy++;

			add( dimInfoLabel, gbc );
		}

		gbc.gridx = 0;	
		gbc.gridy++;

		gbc.weighty = 1.0;
		gbc.gridwidth = 3;
		add( info, gbc );		

		gbc.weightx = 0.0;
		gbc.weighty = 0.0;

		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridx ++;
		add( speedButton, gbc );		

		// Runs after the spinner listeners are attached. The adjusting guard inside setDimensions
		// still keeps this from firing change listeners.
		setDimensions( originalSize );

		validate();
	}

	public FileInformationPanel( String t, File f, boolean editDimensions, Dimension originalSize ) {
		this( editDimensions, originalSize );
		update( t, f );
	}
	
	/**
	 * A null file changes only the title. A file that does not exist leaves the previous size text
	 * in place.
	 */
	public void update( String t, File f )
	{
		title.setText( t );

		if( f == null )
			return;

		if( f.exists() )
		{
			bytes = f.length();
			// Integer division truncates, so 1500 bytes shows as 1 k.
			int kbytes = (int)(bytes/1024);		
			size.setText( new StringBuffer( String.valueOf( kbytes ) ).append( " k" ).toString() );	

			if( showInfo )
			{
				updateSpeed();
				speedButton.setVisible( true );			
			}
		}
	}

	private void updateSpeed()
	{
		// speed times 0.125 converts bits to bytes per second. For example, 102400 bytes at 28800
		// gives 102400 / 3600 = 28.44, shown as "28.4". The rate shows as 28800/1000 = "28.8".
		float seconds = bytes/((float)speed*0.125f);
		NumberFormat formatter = new DecimalFormat("#0.0");
		String s = formatter.format( seconds );
		formatter = new DecimalFormat("#.#");
		String speeds = formatter.format( speed/1000.0f );
		info.setText( new StringBuffer( String.valueOf( s ) ).append( ExportDialog.strings.getString("FileInformationPanel.InfoSecondsAt") ).append( " " ).append( speeds ).append( " " ).append( kpbs ).toString() );		
	}

	/**
	 * Unlike update, this takes the byte count directly and uses the localized kilobyte suffix.
	 */
	public void updateFileBytes( int bytes )
	{
		this.bytes = bytes;
		int kbytes = (int)(bytes/1024.0f);
		size.setText( new StringBuffer( String.valueOf( kbytes ) ).append( ExportDialog.strings.getString("FileInformationPanel.Kilobytes") ).toString() );
		if( showInfo )
		{
			updateSpeed();
			speedButton.setVisible( true );			
		}
	}

	/**
	 * Turning this on does not recompute the estimate. That happens on the next update or
	 * updateFileBytes.
	 */
	public void showDownloadInfo( boolean b )
	{ showInfo = b; speedButton.setVisible( b ); }

	long bytes = 0;

	public void startIdler( )
	{
		idler.setVisible( true );
		idler.start();
	}

	public void stopIdler( )
	{
		idler.setVisible( false );
		idler.stop();
	}

	private Dimension lastSetDimensions;

	public void setDimensions( Dimension d )
	{
		// A copy is stored, so later changes to the caller's Dimension do not affect
		// getDimensions.
		lastSetDimensions = (Dimension)d.clone();
		if( dimensionsEditable )
		{
			// The guard makes both values apply verbatim: no ratio correction and no listener
			// notification.
			adjusting++;
			widthSpinner.setValue( new Integer(d.width) );
			heightSpinner.setValue( new Integer(d.height) );
			adjusting--;
		}
		else
			dimInfoLabel.setText( new StringBuffer( "Dimensions: " ).append( d.width ).append( " x " ).append( d.height ).toString() );
	}
	  int zoom = -1;
	public void setZoom( int i )
	{
		zoom = i;
		zoomLabel.setText( new StringBuffer( String.valueOf( zoom ) ).append( "%" ).toString() );
	}

	public int getZoom( )
	{ return zoom; }
	
	public Dimension getDimensions( )
	{		
		// In editable mode the current spinner values win. Otherwise a copy of the last set size
		// is returned.
		if( dimensionsEditable )
		{
			Number widthNumber = (Number)widthSpinner.getValue();
			Number heightNumber = (Number)heightSpinner.getValue();
			Dimension d = new Dimension( widthNumber.intValue(), heightNumber.intValue() );
			return d;
		}
		else
		{
			if( lastSetDimensions == null )
				return null;
			return (Dimension)lastSetDimensions.clone();
		}
	}

	/**
	 * Only the dimension controls are switched, and isEnabled reports the width spinner's state.
	 */
	public void setEnabled( boolean b )
	{
		widthSpinner.setEnabled( b );
		heightSpinner.setEnabled( b );		
		dimInfoLabel.setEnabled( b );
	}

	public boolean isEnabled( )
	{
		return widthSpinner.isEnabled();
	}

	static Class cachedClass = null;	
}
