/*
 * Lets the user preview one or more VisualCanvas objects as they would look once encoded by a
 * chosen ImageToolkit, and then writes them to files. The static export methods find or create one
 * modal dialog per parent frame and render the first canvas into a preview image. They show the
 * dialog and, if the export button closed it, call the private export that asks for a file and
 * writes each canvas through the toolkit's writeImage. While the dialog is open, editor property
 * changes, the format selector and the destination size panel all lead to runResampleThread. That
 * method starts at most one background pass at a time, which encodes the canvas into memory to
 * report its size and decode a preview. The fields kit, settings, lastChangedSettings, bi and
 * resampleThread are shared between the Swing thread and that pass.
 */
package com.t4l.io.export;

import com.sun.jimi.core.util.ProgressListener;
import com.t4l.awt.ColorReducer;
import com.t4l.awt.ColorTree;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ScalablePaintable;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.image.HasProgressListener;
import com.t4l.image.ImageToolkit;
import com.t4l.image.ImageUtilities;
import com.t4l.image.editors.AbstractToolkitEditor;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.BufferedImagePanel;
import com.t4l.swing.DualScrollablePreview;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScrollablePaintable;
import com.t4l.swing.Toolbar;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.window.WindowManager;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Defines a standard "Export" dialog for all tools.  It displays an initial
 * dialog that allows the user to choose the destination type and its
 * settings, followed by a file browser.
 * 
 */
public class ExportDialog extends JDialog implements Localizable {
  //i18n
  private static final String BUNDLE_NAME = "com.t4l.io.export.resources.messages";
  /**
   * Static and shared by every dialog, so updateLocale on any one dialog changes the locale used
   * by all of them.
   */
  public static final Strings strings = Strings.getStrings( BUNDLE_NAME );
  
  /**
   * Export dialogs kept for reuse, one per parent frame.
   */
  private static Vector dialogs = new Vector();
  
  /**
   * Pairs a parent frame with its dialog through weak references, so the shared cache does not
   * keep either one alive; once either is collected, the next lookup drops the entry.
   */
  static class Entry {
    WeakReference frameRef;
    WeakReference dialogRef;
    
    public Entry( JFrame frame, ExportDialog dialog ) {
      frameRef = new WeakReference( frame );
      dialogRef = new WeakReference( dialog );
    }
    
    public JFrame getFrame() {
      return (JFrame) frameRef.get();
    }
    
    public ExportDialog getDialog() {
      return (ExportDialog) dialogRef.get();
    }
  }
  
  /**
   * Invoke the standard Export dialog box.
   */
  public static boolean export( JFrame parent, VisualCanvas canvas ) {
    // Wraps the single canvas in a one-element array and uses the default level through the array
    // overload.
    return export( parent, new VisualCanvas[ ] { canvas } );
  }
  
  /**
   * Invoke the standard Export dialog box.
   */
  public static boolean export( JFrame parent, VisualCanvas canvas,
      int level ) {
    // Wraps the single canvas in a one-element array and keeps the caller's level.
    return export( parent, new VisualCanvas[ ] { canvas }, level );
  }
  
  /**
   * Invoke the standard Export dialog box.
   * If more than one canvas is exported, an additional numbered postfix
   * will be added.
   * <p>
   * Quietly returns false when no canvases are given.
   */
  public static boolean export( JFrame parent, VisualCanvas[ ] canvases ) {
    // Level 0 is the default export level.
    return export( parent, canvases, 0 );
  }
  
  /**
   * Invoke the standard Export dialog box.
   * If more than one canvas is exported, an additional numbered postfix
   * will be added.
   * <p>
   * Quietly returns false when no canvases are given.
   */
  public static boolean export( final JFrame parent, VisualCanvas[ ] canvases,
      int level ) {
    boolean success = false;
    // An empty array returns before canvases[0] is read.
    if( canvases.length <= 0 )
      return false;
    // Only the first canvas is previewed; every canvas in the array is written later.
    VisualCanvas canvas = canvases[ 0 ];
    
    ExportDialog ex = null;
    //look up dialog for this parent frame, dropping collected entries
    int i = 0;
    // The index is not advanced after a removal, because the next entry shifts into slot i; the
    // scan keeps going after a match, so every stale entry is pruned on each call.
    while( i < dialogs.size( ) ) {
      Entry entry = ( Entry ) dialogs.get( i );
      JFrame frame = entry.getFrame( );
      ExportDialog dialog = entry.getDialog( );
      if( frame == null || dialog == null ) {
        dialogs.remove( i );
        continue;
      }
      if( parent == frame ) {
        //reuse
        ex = dialog;
        // A reused dialog gets the new canvas, and setCanvas rebuilds its preview image and size
        // panels; it keeps the level it was created with, since level is only set in the
        // constructor.
        ex.setCanvas( canvas );
      }
      i++;
    }
    if( ex == null ) {
      // The level given here only takes effect for a newly created dialog.
      ex = new ExportDialog( parent, canvas, level );
      dialogs.add( new Entry( parent, ex ) );
    }
    //Center on the main window.
    ex.setLocationRelativeTo( parent );
    //Ensure that the dialog fits on the screen.
    ex.setResizable( false );
    // Resets the zoom and clears the right preview before measuring the packed size.
    ex.left.setMagnification( "ZOOM TO FIT" );
    ex.right.setImage( null );
    ex.pack( );
    Dimension screenSize = Toolkit.getDefaultToolkit( ).getScreenSize( );
    // Keeps a 40-pixel margin; both previews shrink by half the overflow each, for example a
    // 1100-wide dialog on a 1024-wide screen gives (1100 - 984) * .5 = 58, so each preview becomes
    // 242 x 300.
    if( ex.getWidth( ) > screenSize.width - 40 ) {
      int overflow = ( int ) ( ( ex.getWidth( ) - ( screenSize.width - 40 ) )
          * .5 );
      Dimension newSize = new Dimension( 300 - overflow, 300 );
      ex.right.setPreferredSize( newSize );
      ex.left.setPreferredSize( newSize );
      ex.setLocationRelativeTo( parent );
    }
    ex.right.setPaintingPaintable( true );
    //Clear the preview image, then render the canvas into it
    Graphics2D g = ex.bi.createGraphics( );
    // The Clear composite makes every pixel of bi transparent before the canvas is drawn.
    g.setComposite( AlphaComposite.Clear );
    g.fillRect( 0, 0, ex.bi.getWidth( ), ex.bi.getHeight( ) );
    // Paints through a separate Graphics from getGraphics, so the Clear composite set on g does
    // not apply to the canvas drawing.
    ex.canvas.paint( ex.bi.getGraphics( ), true );
    g.dispose( );
    ex.right.setImage( ex.bi );
    ex.right.repaint( );
    // Resets the destination size to zero until the resample pass reports a real byte count.
    ex.dest.updateFileBytes( 0 );
    ex.pack( );
    
    WindowManager.centerWindow( ex );
    final ExportDialog pex = ex;
    // A modal setVisible(true) blocks until the dialog is hidden, so this runnable is queued to
    // run on the event thread while the dialog is already showing, and starts the first preview
    // pass.
    SwingUtilities.invokeLater( new Runnable( ) {
      public void run( ) {
        try {
          Thread.sleep( 10 );
        } catch( Exception e ) {
          Thread.yield( );
        }
        pex.runResampleThread( );
      }
    } );
    // Clears any result left from an earlier use, so closing a reused dialog without either button
    // reads as 0 rather than an old EXPORTTED.
    ex.setResult( 0 );
    ex.setVisible( true );
    
    // Only the export button sets EXPORTTED; CANCELLED or 0 leaves success false.
    if( ex.getResult( ) == EXPORTTED ) {
      try {
        Thread.sleep( 50 );
      } catch( InterruptedException e ) {
        Thread.yield( );
      }
      // Uses the same dialog's toolkit and settings the user just confirmed; a null return means
      // the save dialog was cancelled or the write failed.
      JDialog myDialog = export( ex, canvases, parent, null, 0 );
      if( myDialog == null )
        return false;
      success = true;
    }
    
    return success;
  }
  
  /**
   * Writes the canvases with the dialog's selected toolkit; tries is 0 on the first call and 1 on
   * the single retry made after an empty output file. It returns the progress dialog, or null when
   * the save dialog was cancelled or a single-canvas write reported an error.
   */
  private static JDialog export( ExportDialog ex, VisualCanvas[ ] canvases,
      JFrame parent, File file, int tries ) {
    
    JDialog myDialog;
    VisualCanvas canvas = canvases[ 0 ];
    
    ImageToolkit kit = ex.getImageToolkit( );
    
    // Stays an empty string when the toolkit has no editor.
    Object settings = "";
    ImageToolkitEditor editor = kit.getEditor( );
    if( editor != null ) {
      // Leaves preview mode so the editor's settings are the ones meant for the real file, and
      // points the editor at the first canvas.
      editor.setPreviewMode( false );
      editor.setPaintable( canvas );
      settings = editor.getSettings( );
    }
    // The first writeable type is the extension offered by the save dialog, so the toolkit must
    // list at least one.
    String ext = kit.getWriteableFileTypes( )[ 0 ];
    // On the retry the file is passed in, so the user is not asked again.
    if( file == null ) {
      file = MiscIO.saveFileDialog( null, parent, strings
          .getString( "ExportDialog.DefaultExportImageName" ), ext );
      if( file == null )
        return null;
    }
    FeedbackMonitor monitor = new FeedbackMonitor( strings
        .getString( "ExportDialog.SavingProgressTitle" ), 0, 100 );
    // Toolkits that report progress drive the 0..100 monitor through ExportProgressListener; the
    // others get an indeterminate bar.
    if( kit instanceof HasProgressListener ) {
      ( ( HasProgressListener ) kit ).setProgressListener( ex.new ExportProgressListener(
          monitor ) );
    } else {
      monitor.setIndeterminate( true );
    }
    myDialog = monitor.createDialog( parent, strings
        .getString( "ExportDialog.ExportProgressTitle" ), 1000 );
    // Waits 500 ms and, if the progress dialog is not showing yet, 1500 ms more, then hides it;
    // any exception from hiding is ignored.
    Thread thread = new Thread( "exporting" ) {
      public void run( ) {
        try {
          Thread.sleep( 500 );
        } catch( InterruptedException e ) {
          Thread.yield( );
        }
        if( !myDialog.isVisible( ) ) {
          try {
            Thread.sleep( 1500 );
          } catch( InterruptedException e ) {
            Thread.yield( );
          }
        }
        try {
          myDialog.setVisible( false );
        } catch( Exception e ) {
        }
      }
    };
    thread.start( );
    // With several canvases, each goes to "name N.suffix" next to the chosen file, for example
    // "chart.png" with three canvases gives "chart 1.png", "chart 2.png" and "chart 3.png", and
    // the chosen name itself is not written.
    if( canvases.length != 1 ) {
      String res = null;
      for( int i = 0 ; i < canvases.length ; i++ ) {
        String suffix = MiscIO.getSuffix( file );
        String name = MiscIO.getFileNameWithoutSuffix( file.getName( ) );
        File nfile = new File( file.getParent( ), name + " " + ( i + 1 ) + "."
            + suffix );
        ScalablePaintable s = new ScalablePaintable( canvases[ i ] );
        // Every canvas is scaled to the destination size set in the dialog, whatever its own size.
        s.setHeight( ex.dest.getDimensions( ).height );
        s.setWidth( ex.dest.getDimensions( ).width );
        String error = kit.writeImage( s, nfile, "", settings );
        if( error != null )
          res = ( res == null ? "" : res ) + error + "\n\r";
      }
      if(res != null)
        MessageDialog.showErrorDialog(
          parent,
          strings.getString( "ExportDialog.ExportErrorMessage" )
            + res );
    } else {
      ScalablePaintable s = new ScalablePaintable( canvas );
      s.setHeight( ex.dest.getDimensions( ).height );
      s.setWidth( ex.dest.getDimensions( ).width );
      // writeImage returns null on success and an error text otherwise.
      String res = kit.writeImage( s, file, "", settings );
      if( res != null ) {
        if( monitor != null ) {
          monitor.finish( );
          monitor.setVisible( false );
        }
        MessageDialog.showErrorDialog( parent,
          strings.getString( "ExportDialog.ExportErrorMessage" )
              + res );
        return null;
      } else if( file.length( ) == 0 ) {
        if( tries == 0 ) {
          //do it again
          myDialog.dispose( );
          return export( ex, canvases, parent, file, 1 );
        } else
          MessageDialog
              .showErrorDialog( parent, strings
                  .getString( "ExportDialog.ExportErrorMessageZeroBytes" ) );
      }
    }
    
    if( monitor != null )
      monitor.finish( );
    
    return myDialog;
  }
  
  /**
   * Values stored by setResult; 0 means the dialog closed without either button.
   */
  public static final int EXPORTTED = 1;
  public static final int CANCELLED = 2;
  /**
   * Passed to each editor's supportsLevel and setLevel; a level of 2 also makes the destination
   * panel's third constructor argument false.
   */
  int level;
  /**
   * Dialog title.
   */
  String EXPORTTITLE = ExportDialog.strings.getString( "ExportDialog.ExportTitle" );
  /**
   * Label of the file format selector.
   */
  String FILEFORMAT = ExportDialog.strings.getString( "ExportDialog.FormatLabel" );
  /**
   * Button captions, refreshed by updateLocale.
   */
  String EXPORT = ExportDialog.strings.getString( "ExportDialog.ExportButton" );
  String CANCEL = ExportDialog.strings.getString( "ExportDialog.CancelButton" );
  int RESULT = 0;
  JPanel panel;
  VerticalToolbar toolbar;
  /**
   * Live view of the canvas itself; its magnification and center drive the right view.
   */
  ScrollablePaintable left;
  /**
   * Shows bi, which the resample pass replaces with the decoded encoder output when decoding
   * succeeds.
   */
  BufferedImagePanel right;
  DualScrollablePreview dual;
  SimpleEditingPanel editingPanel;
  JComboBox typeSelector;
  VisualCanvas canvas;
  /**
   * Preview image, rebuilt at canvas size by setCanvas and replaced by the resample pass, so its
   * size can follow the destination size instead.
   */
  BufferedImage bi;
  ImageToolkit[ ] toolkits;
  /**
   * Set by updateEditor to the toolkit whose editor should show; returned by getImageToolkit.
   */
  ImageToolkit selectedToolkit;
  FileInformationPanel source;
  FileInformationPanel dest;
  JButton exportButton;
  JButton cancelButton;
  
  Dimension previewDim = new Dimension( 300, 300 ); // default preview size
  ColorReducer colorReducer;
  ColorTree colorTree = new ColorTree( );
  
  
  //Toolbar and button actions.
  ActionListener actionListener = new ActionListener( ) {
    // Toolbar buttons are compared through their Action, while the export and cancel buttons are
    // compared by the raw event source.
    public void actionPerformed( ActionEvent e ) {
      
      //Get the actionEvent source as an Action (if 
      //it's a button rather than a menu item).
      Object source = e.getSource( );
      if( source instanceof AbstractButton ) {
        source = ( ( AbstractButton ) source ).getAction( );
      }
      if( source == ( actions.magnifyTool ) ) {
        //magnify tool mode.
        handButton.setSelected( false );
        magnifyButton.setSelected( true );
        left.setMode( ScrollablePaintable.ZOOM_IN_MODE );
        right.setMode( BufferedImagePanel.ZOOM_IN_MODE );
      } else if( source == ( actions.handTool ) ) {
        //hand tool mode.
        handButton.setSelected( true );
        magnifyButton.setSelected( false );
        left.setMode( ScrollablePaintable.MOVE_MODE );
        right.setMode( BufferedImagePanel.MOVE_MODE );
      } else if( e.getSource( ) == exportButton ) {
        // Setting the result and hiding the dialog ends the modal setVisible call in export, which
        // then reads the result.
        ExportDialog.this.setResult( EXPORTTED );
        //just hide the dialog, so it can be reused.
        ExportDialog.this.setVisible( false );
      } else if( e.getSource( ) == cancelButton ) {
        ExportDialog.this.setResult( CANCELLED );
        ExportDialog.this.setVisible( false );
      } else { //unhandled event
        System.out.println( e );
      }
    }
  };
  
  /**
   * Field initializers run in order, so actionListener must stay declared above this line or a
   * null listener would be passed.
   */
  ExportDialogActions actions = new ExportDialogActions( true, actionListener );
  LocalizedToolbarButton handButton;
  LocalizedToolbarButton magnifyButton;
  
  //Create a vertical toolbar for left edge of this window.
  static class VerticalToolbar extends Toolbar {
    final ExportDialog owner;
    
    public VerticalToolbar( ExportDialog p ) {
      super( 1 ); // vertical orientation
      owner = p;
      //Create the tools.
      owner.handButton = ( LocalizedToolbarButton ) owner.actions
          .makeToolbarButton( owner.actions.handTool, true, true );
      owner.magnifyButton = ( LocalizedToolbarButton ) owner.actions
          .makeToolbarButton( owner.actions.magnifyTool, true, true );
      add( owner.handButton );
      add( owner.magnifyButton );
      owner.magnifyButton.setSelected( true );
      owner.handButton.setSelected( true );
    }
  }
  
  /**
   * While above zero, the format selector's listener ignores events, so selections made in code
   * neither write the preference nor switch editors twice.
   */
  int adjustingControls = 0;
  /**
   * Title of the last editor, in toolkit order, whose preferredEncoder is true; used when no
   * preference is stored.
   */
  String defaultExportType = null;
  
  public ExportDialog( Frame parent, VisualCanvas canvas, int level ) {
    super( parent );
    
    setTitle( EXPORTTITLE );
    setModal( true );
    this.level = level;
    // Runs before the views and info panels exist, so setCanvas skips them, and it creates the bi
    // that the right view and the size panels read below.
    setCanvas( canvas );
    
    panel = new JPanel( );
    toolbar = new VerticalToolbar( this );
    left = new ScrollablePaintable( canvas );
    right = new BufferedImagePanel( bi );
    right.setPaintable( canvas );
    left.setScrollbarVisible( false );
    right.setScrollbarVisible( false );
    left.setContentInsets( new Insets( 0, 0, 0, 0 ) );
    right.setContentInsets( new Insets( 0, 0, 0, 0 ) );
    left.setPreferredSize( previewDim );
    right.setPreferredSize( previewDim );
    editingPanel = new SimpleEditingPanel( this );
    typeSelector = new JComboBox( );
    if( parent instanceof ApplicationFrame ) {
      //Let the application frame choose the toolkits.
      toolkits = ( ( ApplicationFrame ) parent ).getExportImageToolkits( );
    } else {
      //Otherwise, use default logic.
      toolkits = ImageUtilities.getEditableToolkits( );
    }
    
    //Assemble the list of toolkits that support this level.
    final Vector types = new Vector( );
    // Only editors that support the level are listed; each gets the shared listener, so any change
    // to its settings starts a new preview pass.
    for( int i = 0 ; i < toolkits.length ; i++ ) {
      ImageToolkitEditor editor = toolkits[ i ].getEditor( );
      if( editor == null || !editor.supportsLevel( level ) )
        continue;
      String title = editor.getTitle( );
      types.add( title );
      editor.setLevel( level );
      editor.addPropertyChangeListener( listener );
      editor.setPaintable( canvas );
      if( editor.preferredEncoder( ) ) {
        //Default selection when no preference is stored
        defaultExportType = title;
      }
    }
    //Sort the editors and add to combo box
    Collections.sort( types );
    for( int i = 0 ; i < types.size( ) ; i++ ) {
      typeSelector.addItem( types.get( i ) );
    }
    typeSelector.addItemListener( new ItemListener( ) {
      public void itemStateChanged( ItemEvent e ) {
        if( adjustingControls > 0 )
          return;
        String type = ( String ) typeSelector.getSelectedItem( );
        // Remembers the chosen title so the next dialog opens on the same format.
        PreferenceManager.roaming.setString(
          "exportdialog.toolkitindex", type );
        updateEditor( type );
      }
    } );
    typeSelector.setToolTipText( strings
        .getString( "ExportDialog.TypePulldownTip" ) );
    Dimension d = new Dimension( bi.getWidth( ), bi.getHeight( ) );
    source = new FileInformationPanel( strings
        .getString( "ExportDialog.OriginalLabel" ), null, false, d );
    // Estimates the uncompressed size at three bytes per pixel, for example 400 x 300 gives
    // 360000.
    source.updateFileBytes( bi.getWidth( ) * bi.getHeight( ) * 3 );
    dest = new FileInformationPanel( strings
        .getString( "ExportDialog.DestinationLabel" ), null,
      level != 2, d );
    dest.showDownloadInfo( true );
    dest.addChangeListener( new ChangeListener( ) {
      // A change in the destination panel starts a preview pass unless one is already running.
      public void stateChanged( ChangeEvent e ) {
        runResampleThread( );
      }
    } );
    dual = new DualScrollablePreview( left, right, source, dest );
    
    left.addPropertyChangeListener( new PropertyChangeListener( ) {
      public void propertyChange( PropertyChangeEvent e ) {
        String s = e.getPropertyName( );
        if( s.equals( "magnification" ) ) {
          // Shows the zoom as a rounded percent, for example a magnification of 0.756 gives
          // (int)(75.6 + .5) = 76.
          source.setZoom( ( int ) ( left.getMagnification( ) * 100 + .5 ) );
          dest.setZoom( ( int ) ( left.getMagnification( ) * 100 + .5 ) );
        }
      }
    } );
    exportButton = new JButton( EXPORT );
    exportButton.setDefaultCapable( true );
    // Makes Enter trigger export.
    getRootPane( ).setDefaultButton( exportButton );
    cancelButton = new JButton( CANCEL );
    exportButton.addActionListener( actionListener );
    cancelButton.addActionListener( actionListener );
    exportButton.setToolTipText( strings
        .getString( "ExportDialog.ExportButtonTip" ) );
    cancelButton.setToolTipText( strings
        .getString( "ExportDialog.CancelButtonTip" ) );
    
    panel.setLayout( new GridBagLayout( ) );
    GridBagConstraints gbc = new GridBagConstraints( );
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.fill = GridBagConstraints.VERTICAL;
    gbc.gridheight = 3;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets( 10, 5, 0, 0 );
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 0.0;
    gbc.weighty = 1.0;
    panel.add( toolbar, gbc );
    
    gbc.insets = new Insets( 10, 10, 5, 10 );
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridheight = 3;
    gbc.gridwidth = 2;
    gbc.gridx = 1;
    gbc.weightx = 1.0;
    panel.add( dual, gbc );
    
    gbc.insets = new Insets( 10, 0, 0, 10 );
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridx = 3;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridy = 0;
    gbc.weighty = 0;
    gbc.weightx = 0;
    panel.add( new JLabel( FILEFORMAT ), gbc );
    gbc.gridx = 4;
    gbc.weightx = 1;
    panel.add( typeSelector, gbc );
    
    gbc.insets = new Insets( 10, 0, 10, 10 );
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridx = 3;
    gbc.gridheight = 1;
    gbc.gridwidth = 2;
    gbc.gridy = 1;
    gbc.weighty = 1.0;
    panel.add( editingPanel, gbc );
    
    JPanel p2 = new JPanel( );
    p2.setLayout( new GridLayout( 0, 2 ) );
    p2.add( cancelButton );
    p2.add( exportButton );
    gbc.gridy = 2;
    gbc.weighty = 0.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.CENTER;
    panel.add( p2, gbc );
    
    getContentPane( ).add( panel );
    pack( );
    pack( );
    // Guards the selection made in code below from the selector's listener.
    adjustingControls++;
    
    // Uses the stored title, else the preferred encoder's title, else the first item.
    Object obj = PreferenceManager.roaming.getString(
      "exportdialog.toolkitindex", defaultExportType );
    if( obj == null )
      obj = typeSelector.getItemAt( 0 );
    typeSelector.setSelectedItem( obj );
    // A non-editable JComboBox ignores a value that is not in its list, so the selection is read
    // back to get the title that is actually selected.
    obj = typeSelector.getSelectedItem( );
    
    // Called directly because the listener is suppressed during this setup.
    updateEditor( ( String ) obj );
    
    // Leaves the hand button selected as the initial tool; both buttons were selected by the
    // toolbar constructor.
    magnifyButton.setSelected( false );
    adjustingControls--;
  }
  
  /**
   * Sets the canvas to export and renders it into the preview image.
   */
  protected void setCanvas( VisualCanvas canvas ) {
    // Renders the canvas into a new ARGB image of the canvas size and updates any size panels and
    // views already built.
    this.canvas = canvas;
    if( canvas == null )
      throw new NullPointerException( strings
          .getString( "ExportDialog.ExportErrorNoCanvas" ) );
    
    if( canvas != null ) {
      bi = ImageUtilities.createBufferedImage( canvas.getWidth( ), canvas.getHeight( ),
        BufferedImage.TYPE_INT_ARGB, true );
      Graphics g = bi.getGraphics( );
      canvas.paint( g, true );
      g.dispose( );
      if( dest != null ) {
        dest.setDimensions( new Dimension( canvas.getWidth( ), canvas
            .getHeight( ) ) );
      }
      if( source != null ) {
        source.setDimensions( new Dimension( canvas.getWidth( ), canvas
            .getHeight( ) ) );
      }
    }
    // If building the reducer throws, colorTree becomes null and the resample pass skips handing
    // it to the editor.
    colorTree = new ColorTree( );
    try {
      colorReducer = new ColorReducer( bi, colorTree );
    } catch( Exception e ) {
      colorTree = null;
    }
    if( left != null ) {
      left.setPaintable( canvas );
    }
    if( right != null ) {
      right.setPaintable( canvas );
    }
    // Keeps export as the default button after the canvas changes.
    if( exportButton != null ) {
      exportButton.setDefaultCapable( true );
      getRootPane( ).setDefaultButton( exportButton );
    }
  }
  
  /**
   * Make the editor panel appropriate for the given file type.
   */
  private void updateEditor( String type ) {
    // Tells every editor the chosen type; each editor that should show has its panel shown and
    // becomes the selected toolkit, so if several do, the last one wins, and the others have their
    // panels hidden.
    for( int i = 0 ; i < toolkits.length ; i++ ) {
      ImageToolkitEditor editor = toolkits[ i ].getEditor( );
      if( editor == null )
        continue;
      ( ( AbstractToolkitEditor ) editor ).setFileType( type );
      if( ( ( Editor ) editor ).shouldShow( ) ) {
        editingPanel.setPanel( ( ( Editor ) editor ).getPanel( ), editor
            .getTitle( ) );
        ( ( Editor ) editor ).updatePanel( );
        selectedToolkit = editor.getToolkit( );
        // A toolkit whose toString contains "Tiff" disables the destination panel.
        boolean tifTool = selectedToolkit.toString( ).indexOf( "Tiff" ) != -1;
        dest.setEnabled( !tifTool );
        
        // Sets kit, settings and the change time before starting a pass, so the resample loop uses
        // the new toolkit.
        kit = selectedToolkit;
        settings = "";
        if( selectedToolkit.getEditor( ) != null )
          settings = selectedToolkit.getEditor( ).getSettings( );
        lastChangedSettings = System.currentTimeMillis( );
        runResampleThread( );
      } else {
        editingPanel.hidePanel( ( ( Editor ) editor ).getPanel( ), editor
            .getTitle( ) );
      }
    }
  }
  
  /**
   * Run the resample Runnable in it's own thread if it isn't already running.
   */
  private void runResampleThread( ) {
    // At most one pass runs at a time; the pass clears this field when it ends, so a later call
    // can start a new one.
    if( resampleThread == null ) {
      resampleThread = new Thread( resampleRunnable );
      resampleThread.start( );
    }
  }
  
  /**
   * New settings equal to this value do not start a pass.
   */
  String cacheSettings = "cacheSettings";
  /**
   * Reused for every in-memory encoding and reset at the start of each pass.
   */
  ByteArrayOutputStream bos = new ByteArrayOutputStream( );
  /**
   * Time of the last settings change; the resample loop repeats while its last start is older than
   * this.
   */
  long lastChangedSettings = 0;
  ImageToolkit kit;
  Object settings;
  /**
   * Listen for changes made to the editor and repaint the export preview
   * components.
   */
  PropertyChangeListener listener = new PropertyChangeListener( ) {
    // Reads the selected toolkit's settings in preview mode and, when they differ from
    // cacheSettings, stamps the change time and starts a pass.
    public void propertyChange( PropertyChangeEvent event ) {
      kit = ExportDialog.this.getImageToolkit( );
      if( kit == null ) {
        return;
      }
      settings = "";
      ImageToolkitEditor editor = kit.getEditor( );
      
      if( editor != null ) {
        editor.setPreviewMode( true );
        settings = editor.getSettings( );
        if( settings == null )
          settings = "";
      }
      if( !settings.equals( cacheSettings ) ) {
        lastChangedSettings = System.currentTimeMillis( );
        runResampleThread( );
      }
    }
  };
  
  Thread resampleThread = null;
  
  /**
   * Determine the size resized images would be given that encoder's settings,
   * then update the right view and update the size panels.
   */
  Runnable resampleRunnable = new Runnable( ) {
    // Loops at least once and repeats while a change was stamped after the latest pass began; for
    // example, a pass starting at t=1000 followed by a change at t=1005 runs once more.
    public void run( ) {
      long lastRan = 0;
      dest.startIdler( );
      //Check and repeat until we've captured changes. 
      //This ensures that weird thread timing won't
      //miss changes.
      while( lastRan == 0 || lastRan < lastChangedSettings ) {
        lastRan = System.currentTimeMillis( );
        
        String[ ] readable = kit.getReadableFileTypes( );
        String[ ] writeable = kit.getWriteableFileTypes( );
        bos.reset( );
        if( colorTree != null )
          kit.getEditor( ).setColorTree( colorTree );
        else
          System.out.println( "Export Dialog has no colorTree" );
        
        ImageToolkitEditor editor = kit.getEditor( );
        if( editor != null ) {
          editor.setPreviewMode( true );
          settings = editor.getSettings( );
          right.setPaintingPaintable( editor.previewSameAsSource( ) );
        }
        ScalablePaintable s = new ScalablePaintable( canvas );
        s.setHeight( dest.getDimensions( ).height );
        s.setWidth( dest.getDimensions( ).width );
        // Encodes the canvas at the destination size into memory; the byte count is the size shown
        // in the destination panel.
        kit.writeImage( s, bos, "", settings );
        byte[ ] bytes = bos.toByteArray( );
        int bsize = bytes.length;
        // When nothing was written, the editor's calculateFileSize supplies the size.
        if( bsize == 0 && editor != null ) {
          bsize = editor.calculateFileSize( );
        }
        dest.updateFileBytes( bsize );
        
        //Create image for preview.
        BufferedImage newimage = null;
        if( bsize > 0 ) { //Image not corrupted.
          // Decodes with the first readable type when the toolkit has a decoder, otherwise builds
          // the image from the bytes using the first writeable type; any decode failure leaves
          // newimage null.
          if( readable.length > 0 ) { //There is a decoder.
            try {
              Image image = kit.createImage( bytes, 0, bytes.length,
                readable[ 0 ] );
              newimage = ImageUtilities.createBufferedImage( image );
            } catch( Exception e ) {
            }
          } else { //Encoded only, no decoder
            try {
              newimage = ImageUtilities.createBufferedImage( bytes,
                writeable[ 0 ] );
            } catch( Exception e ) {
            }
          }
        }
        // Without a decoded image, the preview falls back to a fresh rendering of the canvas into
        // bi.
        if( newimage == null ) {
          //No decoded preview; render the canvas directly.
          Graphics2D g = bi.createGraphics( );
          g.setComposite( AlphaComposite.Clear );
          g.fillRect( 0, 0, bi.getWidth( ), bi.getHeight( ) );
          canvas.paint( bi.getGraphics( ), true );
          g.dispose( );
        } else {
          bi = newimage;
        }
        right.setImage( bi );
        // Fits the left view, then copies its magnification and center to the right view so both
        // previews line up.
        left.setMagnification( "ZOOM TO FIT" );
        right.setMagnification( left.getMagnification( ) );
        right.setCenter( left.getCenter( ) );
        right.repaint( );
      }
      dest.stopIdler( );
      // Clearing the field lets runResampleThread start another pass.
      resampleThread = null;
      System.gc( );
    }
  };
  
  public void setResult( int result ) {
    RESULT = result;
  }
  
  /**
   * Get the dialog's result: EXPORTTED, CANCELLED, or 0 if neither button
   * was pressed.
   */
  public int getResult( ) {
    return RESULT;
  }
  
  /**
   * Returns the image toolkit of the selected file type.
   */
  public ImageToolkit getImageToolkit( ) {
    return selectedToolkit;
  }
  
  /**
   * Card panel holding the settings panel of the selected encoder.
   */
  static class SimpleEditingPanel extends JPanel {
    /**
     * Holds one card per editor title; addedCards records which titles were added so each card is
     * added only once.
     */
    CardLayout cardLayout;
    JPanel cards;
    Vector addedCards;
    RoundedBorder roundedBorder;
    Color bkgnd;
    JPanel current;
    JPanel def;
    final ExportDialog owner;
    
    /**
     * The preferred width is fixed at 200 while the preferred height is kept.
     */
    SimpleEditingPanel( ExportDialog export ) {
      owner = export;
      
      cardLayout = new CardLayout( );
      cards = new JPanel( cardLayout );
      addedCards = new Vector( );
      def = new JPanel( );
      setBorder( roundedBorder );
      bkgnd = MiscAWT.getDarkenedBackgroundColor( );
      roundedBorder = new RoundedBorder( bkgnd );
      MiscAWT.tintPanel( this, bkgnd );
      setBackground( UIManager.getColor( "Panel.background" ) );
      setBorder( roundedBorder );
      Dimension d = getPreferredSize( );
      d.width = 200;
      setLayout( new GridBagLayout( ) );
      GridBagConstraints c = new GridBagConstraints( );
      c.anchor = GridBagConstraints.NORTH;
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 1;
      c.fill = GridBagConstraints.BOTH;
      add( cards, c );
      setPreferredSize( d );
    }
    
    /**
     * Adds the panel, or the empty default for null, under its title the first time that title is
     * seen; later calls with a known title show the card first added under it. It hides the
     * previous panel, shows this one and records it as current.
     */
    public void setPanel( JPanel p, String t ) {
      if( p == null )
        p = def;
      if( !addedCards.contains( t ) ) {
        addedCards.add( t );
        cards.add( p, t );
        MiscAWT.tintPanel( p, bkgnd );
      }
      if( current != null )
        current.setVisible( false );
      p.setVisible( true );
      cardLayout.show( cards, t );
      current = p;
    }
    
    /**
     * Registers the panel under its title like setPanel, but leaves it hidden and does not change
     * current.
     */
    public void hidePanel( JPanel p, String t ) {
      if( p == null )
        p = def;
      if( !addedCards.contains( t ) ) {
        addedCards.add( t );
        cards.add( p, t );
        MiscAWT.tintPanel( p, bkgnd );
      }
      p.setVisible( false );
    }
    
  }
  
  /**
   * Passes a toolkit's write progress to the export monitor.
   */
  class ExportProgressListener implements ProgressListener {
    FeedbackMonitor monitor;
    
    ExportProgressListener( FeedbackMonitor monitor ) {
      this.monitor = monitor;
    }
    
    public void setStarted( ) {
      //Clear previous notes
      monitor.clearStatus( );
    }
    
    public void setProgressLevel( int progress ) {
      int max = monitor.getMaximum( );
      // Scales a 0..100 value to the monitor range, for example max 100 and progress 37 gives 37.
      monitor.setProgress( ( int ) ( max * ( progress * .01 ) ) );
      Thread.yield( );
    }
    
    public void setFinished( ) {
      int max = monitor.getMaximum( );
      monitor.setProgress( max );
      Thread.yield( );
      monitor.finish( );
    }
    
    /**
     * Both abort calls cancel the monitor; the reason text is not used.
     */
    public void setAbort( ) {
      monitor.cancel( );
    }
    
    public void setAbort( String reason ) {
      monitor.cancel( );
    }
    
  }
  
  /**
   * Switches the shared strings to the new locale and refreshes the toolbar buttons, cached
   * caption strings, button texts and tooltips.
   */
  public void updateLocale( Locale l ) {
    // set fields using i18n strings
    strings.setLocale( l );
    
    // update the toolbar buttons
    if( handButton != null ) {
      // Null checks cover calls made before the toolbar and buttons exist.
      handButton.updateLocale( l );
      magnifyButton.updateLocale( l );
    }
    EXPORTTITLE = strings.getString( "ExportDialog.ExportTitle" );
    FILEFORMAT = strings.getString( "ExportDialog.FormatLabel" );
    EXPORT = strings.getString( "ExportDialog.ExportButton" );
    CANCEL = strings.getString( "ExportDialog.CancelButton" );
    // update labels and tool tips
    if( exportButton != null ) {
      exportButton.setText( EXPORT );
      cancelButton.setText( CANCEL );
      exportButton.setToolTipText( strings
          .getString( "ExportDialog.ExportButtonTip" ) );
      cancelButton.setToolTipText( strings
          .getString( "ExportDialog.CancelButtonTip" ) );
      typeSelector.setToolTipText( strings
          .getString( "ExportDialog.TypePulldownTip" ) );
    }
  }
}
