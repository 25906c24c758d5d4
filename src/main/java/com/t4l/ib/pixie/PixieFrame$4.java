/*
 * Saves the current document on its own thread. Frame buttons are locked and controls unselected
 * first, any failure is printed, and the buttons are unlocked in the finally block whatever the
 * outcome.
 */
package com.t4l.ib.pixie;

import com.t4l.doc.FileDocumentEditor;

final class PixieFrame$4 extends Thread
{
  final PixieFrame$1 listener;

  PixieFrame$4( PixieFrame$1 listener )
  {
    this.listener = listener;
  }

  public void run()
  {
    listener.frame.lockButtons();
    listener.frame.unselectControls();

    try {
      FileDocumentEditor docEditor = (FileDocumentEditor)listener.frame.getDocumentEditor();
      docEditor.save();
    } catch( Exception e2 ) {
      e2.printStackTrace();
    } finally {
      listener.frame.unlockButtons();
    }
  }
}
