/*
 * Saves the current document as a template on its own thread. The editor's file is remembered, the
 * template flag is set and the file cleared, and the canvas receives a transient large-preview
 * hint before saving with the template file type. Afterwards the flag is turned off and the old
 * file is restored if none was chosen. The hint is removed in the finally block even when saving
 * fails.
 */
package com.t4l.ib.pixie;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;

import java.io.File;

final class PixieFrame$7 extends Thread
{
  final PixieFrame$1 listener;

  PixieFrame$7( PixieFrame$1 listener )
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
      // Marked as a template for this save only; the document keeps its own file.
      docEditor.setTemplate( true );
      docEditor.setSavedFile( null );

      //Hint that the full-size preview image should be written
      listener.frame.getCanvas().setTransientValue( "export.large.preview", Boolean.TRUE );
      try {
        docEditor.saveFile( Tech4Learning.PIXIE_TEMPLATE );
      } catch( UserCancelledException uce ) {
      }
      // The flag is cleared after a completed or cancelled save, so the next ordinary save is not
      // treated as a template.
      docEditor.setTemplate( false );
      // Restores the previous file when none was chosen, keeping the document tied to its own file
      // rather than the template.
      if( docEditor.getSavedFile() == null )
        docEditor.setSavedFile( prevSavedFile );
    } catch( Exception e2 ) {
      e2.printStackTrace();
    } finally {
      listener.frame.getCanvas().setTransientValue( "export.large.preview", null );
      listener.frame.unlockButtons();
    }
  }
}
