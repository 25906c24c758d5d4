package com.t4l.ib.pixie;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PixieFrame$19 implements ActionListener
{
  final PixieFrame.TemplateChooserDialog dialog;

  PixieFrame$19( PixieFrame.TemplateChooserDialog dialog )
  {
    this.dialog = dialog;
  }

  public void actionPerformed( ActionEvent e ) {
    // Hides the template chooser without loading a file or changing the list selection.
    dialog.hide();
  }
}
