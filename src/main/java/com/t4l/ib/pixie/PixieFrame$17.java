package com.t4l.ib.pixie;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PixieFrame$17 implements ActionListener
{
  final PixieFrame.TemplateChooserDialog dialog;

  PixieFrame$17( PixieFrame.TemplateChooserDialog dialog )
  {
    this.dialog = dialog;
  }

  public void actionPerformed( ActionEvent actionEvent )
  {
    // Clicking OK programmatically runs the same listeners as pressing the button, so this action
    // loads exactly what OK would load.
    dialog.ok.doClick();
  }
}
