/*
 * Lets the user browse the disk for a file for the template chooser. A chosen file becomes the
 * dialog's browsedFile, the list selection is cleared, and the preview is repainted so it paints
 * that file. Cancelling throws UserCancelledException out of the listener.
 */
package com.t4l.ib.pixie;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.io.MiscIO;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

final class PixieFrame$20 implements ActionListener
{
  final PixieFrame.TemplateChooserDialog dialog;

  PixieFrame$20( PixieFrame.TemplateChooserDialog dialog )
  {
    this.dialog = dialog;
  }

  public void actionPerformed( ActionEvent e ) {
    File file = MiscIO.openFileDialog( null, dialog.frame.frame, Tech4Learning.getPixieFileFilter(), "Pixie Files" );
    if( file != null ) {
      dialog.browsedFile = file;
      dialog.filePanel.selectNone();
      dialog.preview.repaint();
      // browsedFile was just set to a non-null file, so OK is always enabled here.
      dialog.ok.setEnabled( dialog.browsedFile != null );
    } else throw new UserCancelledException();
  }
}
