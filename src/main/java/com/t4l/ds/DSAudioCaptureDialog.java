/*
 * Records audio from an input device into a temporary WAV file inside a modal dialog, plays the
 * take back, and then keeps or discards it. All three buttons share one action listener, and the
 * record button's job depends on recordingMode: it either starts a take, or stops it and shows a
 * playback controller. The inner recorder owns the capture object, which is null between takes and
 * rebuilt at each start. The file field is shared by the dialog and the recorder: save leaves it
 * set, while cancel deletes it and clears it, so getFile reports the outcome after the dialog
 * returns.
 */
package com.t4l.ds;

import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.swing.JIdler;

import de.rennotro.dsj.DSCapture;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.SwingMovieController;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * The constructor passes true for modality, so showing the dialog blocks the caller until hide
 * runs. The caller then reads getFile to learn the outcome.
 */
class DSAudioCaptureDialog extends JDialog
{

  /**
   * All creation, recording, stopping and disposal of the capture object happen under lockObject.
   */
  class DSRecorder
  {

    Object lockObject = new Object();
    
    private DSCapture capture;
    
    private Thread t;
    
    /**
     * Creating and then releasing the device makes construction throw when no input is available,
     * without leaving a capture open. The dialog's constructor relies on that exception to disable
     * recording.
     */
    public DSRecorder() throws Exception
    {
      createCaptureDevice();
      stopRecording();
    }
    
    private boolean tStop = false;
    /**
     * Each take writes to a fresh temporary file. The capture is rebuilt here because
     * stopRecording always leaves it null.
     */
    public void startRecording() throws Exception
    {
      if ( file != null )
      {
        file.delete();
      }
      file = FileManager.createTempFile( null, "capture", ".wav", true );
      if ( capture == null )
      {
        createCaptureDevice();
      }
      synchronized( lockObject )
      {
        capture.setCaptureFile(
          file.getAbsolutePath(),
          DSFilterInfo.doNotRender(),
          DSFilterInfo.doNotRender(),
          false
        );
        capture.record();
      }
    }
    
    /**
     * The capture is stopped only while it is still valid, but it is always disposed and cleared.
     * If capture is already null, the call only sets tStop.
     */
    public void stopRecording() throws Exception
    {
      tStop = true;
      if ( capture != null )
      {
        synchronized( lockObject )
        {
          if ( capture.isValid() )
          {
            capture.stop();
          }
          capture.dispose();
          capture = null;
        }
      }
    }
    
    /**
     * The device table is queried once and cached in the static DSAudioToolkit.devices, so later
     * dialogs reuse it. The capture is built from entry [1][0] of that table.
     */
    void createCaptureDevice() throws Exception 
    {
      if ( capture != null )
      {
        return;
      }
      synchronized( lockObject )
      {
        if ( DSAudioToolkit.devices == null )
        {
          DSAudioToolkit.devices = DSCapture.queryDevices();
        }
        capture = new DSCapture( 
          4, 
          DSFilterInfo.doNotRender(), 
          false, 
          DSAudioToolkit.devices[1][0],
          null 
        );
      }
    }
    
    public void changeSettings() throws Exception 
    {
    }
    
  }
  
  DSRecorder recorder;
  
  DSFiltergraph dsfg;
  
  JButton recordButton;
  JButton saveButton;
  JButton cancelButton;
  ActionListener actionListener;
  JTextArea text;
  
  /**
   * When false, the record button starts a take; when true, it stops the take and shows playback.
   */
  boolean recordingMode = false;
  JPanel buttonPanel;
  JPanel centerPanel;
  JIdler spinner = new JIdler();
  File file;
  JLabel recordingLabel = new JLabel( 
    AudioUtilities.strings.get( 
      "QTAudioToolkit.RecordingInProgressLabel" 
    )
  );
  
  /**
   * The content has three rows: instructions, a center panel (spinner plus label while recording,
   * playback controller afterwards) and the buttons. If the recorder cannot be built, record and
   * save are disabled, so only cancel still works.
   */
  public DSAudioCaptureDialog( JFrame host ) 
    throws UnsupportedOperationException, 
           Exception
  {
    super(
      host,
      AudioUtilities.strings.get( 
        "QTAudioToolkit.RecordDialogTitle" 
      ),
      true
    );
    // Closing the window goes through the cancel path, which stops any recording and deletes the
    // temporary file.
    this.addWindowListener( new WindowAdapter()
    {
      public void windowClosing( WindowEvent e )
      {
        cancelButton.doClick();
      }
      public void windowClosed( WindowEvent e )
      {
        cancelButton.doClick();
      }
    });
    this.setResizable( false );
    this.text = new JTextArea( 3, 3 );
    text.setEditable( false );
    text.setOpaque( false );
    text.setLineWrap( true );
    text.setWrapStyleWord( true );
    text.setFont( new Font( "Default", Font.PLAIN, 14 ) );
    
    JPanel panel = new JPanel( new GridBagLayout() );
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.insets = new Insets( 10, 10, 10, 10 );
    panel.add( text, c );
    c.gridy++;
    
    buttonPanel = new JPanel( new GridBagLayout() );
    centerPanel = new JPanel( new GridBagLayout() );
    
    panel.add( centerPanel, c );
    c.gridy++;
    
    panel.add( buttonPanel, c );
    
    c.gridx = 0;
    c.gridy = 0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets( 2, 10, 10, 10 );
    
    recordButton = new JButton( 
      AudioUtilities.strings.get( 
        "QTAudioToolkit.RecordButton" 
      )
    );
    cancelButton = new JButton( 
      AudioUtilities.strings.get( 
        "QTAudioToolkit.CancelButton" 
      )
    );
    saveButton = new JButton( 
      AudioUtilities.strings.get( 
        "QTAudioToolkit.OKButton" 
      )
    );
  
    buttonPanel.add( recordButton, c );
    c.gridx++;
    buttonPanel.add( cancelButton, c );
    c.gridx++;
    saveConstraints = (GridBagConstraints)c.clone(); 
    buttonPanel.add( saveButton, saveConstraints );
    
    // Save stays hidden until the first stop, so a file can be kept only after a take has
    // finished.
    saveButton.setVisible( false );
    
    actionListener = 
      new ActionListener()
      {
        // Picks the action by comparing the event source with each button. Any exception is
        // reported in the text area instead of escaping.
        public void actionPerformed( ActionEvent e )
        {
          try
          {
            if ( e.getSource() == recordButton )
            {
              if ( !recordingMode )
              {
                if ( file != null && file.exists() )
                {
                  file.delete();
                }
                startRecording();
              }
              else
              {
                // Stopping a take hands straight over to playback of the file that was just
                // written.
                stopRecording();
                showMovie();
              }
            }
            else if ( e.getSource() == cancelButton )
            {
              // Clearing file after deleting it makes getFile return null, which tells the caller
              // the dialog was cancelled.
              hide();
              stopRecording();
              if ( file != null )
              {
                file.delete();
                file = null;
              }
            }
            else if ( e.getSource() == saveButton )
            {
              // Save keeps the file, so getFile still returns it after the dialog closes.
              stopRecording();
              hide();
            }
          }
          catch ( Exception ex )
          {
            // The action command defaults to the button's label, so the message names the button
            // the user pressed.
            System.err.println(
              new StringBuffer(
                "The following error occurred while trying to "
              )
              .append( e.getActionCommand().toLowerCase() )
              .append( "." ).toString()
            );
            ErrorManager.println( ex ); 
            text.setText( 
              new StringBuffer( 
                String.valueOf( AudioUtilities.strings.get( 
                  "QTAudioToolkit.ActionError" 
                ) )
              )
              .append( " " )
              .append( e.getActionCommand().toLowerCase() )
              .append( "." )
              .toString()
            );
          }
        }
      };
    recordButton.addActionListener( actionListener );
    cancelButton.addActionListener( actionListener );
    saveButton.addActionListener( actionListener );
    
    this.setContentPane( panel );
    
    text.setText( 
      AudioUtilities.strings.get( 
        "QTAudioToolkit.InstructionalMessage" 
      )
    );
    
    pack();
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    // Centers the dialog: a 1920x1080 screen and a 400x200 dialog give a location of (760, 440).
    setLocation( 
      d.width / 2 - getWidth() / 2, 
      d.height / 2 - getHeight() / 2
    );
    try
    {
      recorder = new DSRecorder();
    }
    catch ( Exception e )
    {
      ErrorManager.println( e );
      text.setText(
        AudioUtilities.strings.get( 
          "QTAudioToolkit.NoInputMessage" 
        )
      );
      saveButton.setEnabled( false );
      recordButton.setEnabled( false );
    }
  }
  
  public File getFile()
  {
    return file;
  }
  
  
  /**
   * The UI is reset before the recorder stops. The null check covers a recorder whose construction
   * failed.
   */
  protected void stopRecording() throws Exception
  {
    recordButton.setText( 
      AudioUtilities.strings.get( 
        "QTAudioToolkit.RecordButton" 
      )
    );
    recordingMode = false;
    saveButton.setEnabled( true );
    // Removing the center components triggers the container listener added in showMovie, which
    // releases any earlier playback filter graph.
    centerPanel.removeAll();
    spinner.stop();
    saveButton.setVisible( true );
    pack();
    if ( recorder != null )
    {
      recorder.stopRecording();
    }
  }
  
  /**
   * recordingMode is set before the recorder starts, then the UI switches to its recording state.
   */
  protected void startRecording() 
    throws Exception
  {
    if ( file != null )
    {
      file.delete();
    }
    recordingMode = true;
    
    recorder.startRecording();
    
    recordButton.setText( 
      AudioUtilities.strings.get( "QTAudioToolkit.StopButton" )
    );
    saveButton.setEnabled( false );
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.anchor = GridBagConstraints.EAST;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets( 4, 4, 4, 4 );
    
    centerPanel.removeAll();
    spinner.start();
    centerPanel.add( spinner, c );
    // The label's weight of 10 against the spinner's 1 sends most of the extra width to the label.
    c.weightx = 10.0;
    c.fill = GridBagConstraints.VERTICAL;
    c.gridx++;
    c.anchor = GridBagConstraints.WEST;
    centerPanel.add( recordingLabel, c );
    
    text.setText( 
      AudioUtilities.strings.get( "QTAudioToolkit.MessageStop" )
    );
    pack();
  }
  
  GridBagConstraints saveConstraints;
  
  /**
   * Show a movie that can be viewed, after the recording has stopped.
   * @throws Exception
   */
  void showMovie() throws Exception
  {
    // Without a recorded file there is nothing to play back, so the dialog stays unchanged.
    if ( file != null )
    {
  		dsfg = DSFiltergraph.createDSFiltergraph( 
        getFile().getAbsolutePath(), 
        2, 
        null 
      );
      SwingMovieController mc = 
        new SwingMovieController()
        {
          // While the controller is disabled it ignores key events and returns false, so other
          // dispatchers can still handle them.
          public boolean dispatchKeyEvent( KeyEvent e )
          {
            if ( this.getEnabled() )
            {
              return super.dispatchKeyEvent( e );
            }
            else
            {
              return false;
            }
          }
        };
      mc.setFiltergraph( dsfg );
  
      centerPanel.removeAll();
  		GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.CENTER;
  		c.gridx = 0;
  		c.gridy = 0;
  		c.fill = GridBagConstraints.HORIZONTAL;
  		c.weightx = 1.0;
      c.weighty = 1.0;
      c.insets = new Insets( 0, 12, 0, 12 );
  
  		centerPanel.add( mc, c ); 
      // release the controller and the filter graph once the controller is removed
      centerPanel.addContainerListener( 
        new ContainerAdapter()
        {
          // Runs whenever a component leaves centerPanel. It disables the controller, unregisters
          // it as a key dispatcher and disposes the filter graph, so a new take or a stop does not
          // leave the old graph open.
          public void componentRemoved( ContainerEvent e )
          {
            mc.setEnabled( false );
            KeyboardFocusManager
              .getCurrentKeyboardFocusManager()
              .removeKeyEventDispatcher( mc );
            if ( dsfg != null )
            {
              dsfg.dispose();
              dsfg = null;
            }
          }
        }
      );
      text.setText( 
        AudioUtilities.strings.get( 
          "QTAudioToolkit.MessagePlayback" 
        )
      );
      // Repacking resizes the dialog to fit the playback controller that replaced the spinner.
      pack();
    }
  }
  
 
}
