package com.t4l.ib.pixie;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class PixieFrame$16 implements ListSelectionListener
{
  final PixieFrame.TemplateChooserDialog dialog;

  PixieFrame$16( PixieFrame.TemplateChooserDialog dialog )
  {
    this.dialog = dialog;
  }

  public void valueChanged( ListSelectionEvent e )
  {
    // Enables OK whenever a list entry is selected or a current file already exists, and disables
    // it otherwise, on every list selection change.
    dialog.ok.setEnabled( dialog.filePanel.getSelectedFile() != null || dialog.currentFile != null );
  }
}
