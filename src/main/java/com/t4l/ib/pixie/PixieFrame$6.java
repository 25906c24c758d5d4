/*
 * Runs Save As on its own thread, tolerating cancellation. The current file is remembered as the
 * last saved file and then cleared before saving. A UserCancelledException from save is swallowed
 * so the restore step still runs, and any other failure is printed.
 */
package com.t4l.ib.pixie;

import com.t4l.UserCancelledException;

import java.io.File;

final class PixieFrame$6 extends Thread
{
  final PixieFrame$1 listener;

  PixieFrame$6( PixieFrame$1 listener )
  {
    this.listener = listener;
  }

  public void run()
  {
    listener.frame.lockButtons();
    listener.frame.unselectControls();

    try {
      PixieFrame.PixieFileDocumentEditor docEditor = (PixieFrame.PixieFileDocumentEditor)listener.frame.getDocumentEditor();
      File prevSavedFile = docEditor.getSavedFile();
      docEditor.setLastSavedFile(prevSavedFile);
      docEditor.setSavedFile( null );
      try {
        docEditor.save();
      } catch( UserCancelledException uce ) {
      }

      //Restore the previous saved file if no new one was chosen (e.g. the user cancelled)
      if( docEditor.getSavedFile() == null )
        docEditor.setSavedFile( prevSavedFile );
    } catch( Exception e2 ) {
      e2.printStackTrace();
    } finally {
      listener.frame.unlockButtons();
    }
  }
}
