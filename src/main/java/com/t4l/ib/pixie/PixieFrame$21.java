/*
 * Handles OK in the template chooser. A selected folder is opened in the file panel instead of
 * being loaded. Otherwise the dialog is hidden first, and the selected file, or the dialog's
 * current file when nothing is selected, is loaded into the frame.
 */
package com.t4l.ib.pixie;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

final class PixieFrame$21 implements ActionListener
{
  final PixieFrame.TemplateChooserDialog dialog;

  PixieFrame$21( PixieFrame.TemplateChooserDialog dialog )
  {
    this.dialog = dialog;
  }

  public void actionPerformed( ActionEvent e )
  {
    File file = dialog.filePanel.getSelectedFile();
    if( file != null && file.isDirectory() ) {
      dialog.filePanel.setDirectory( file );
      // file is non-null in this branch, so OK stays enabled for the folder just entered.
      dialog.ok.setEnabled( file != null );
    } else {
      if( file == null )
        file = dialog.currentFile;
      dialog.hide();
      dialog.frame.load( file, false );
    }
  }
}
