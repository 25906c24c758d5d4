/*
 * Runs Save As on its own thread. The current file is remembered as the last saved file and then
 * cleared, so save runs without a target file. Failures are printed, and the buttons are unlocked
 * in the finally block.
 */
package com.t4l.ib.pixie;

import java.io.File;

final class PixieFrame$5 extends Thread
{
  final PixieFrame$1 listener;

  PixieFrame$5( PixieFrame$1 listener )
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
      docEditor.save();
    } catch( Exception e2 ) {
      e2.printStackTrace();
    } finally {
      listener.frame.unlockButtons();
    }
  }
}
