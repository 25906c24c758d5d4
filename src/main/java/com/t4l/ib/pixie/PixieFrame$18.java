package com.t4l.ib.pixie;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class PixieFrame$18 implements ListSelectionListener
{
  final PixieFrame.TemplateChooserDialog dialog;

  PixieFrame$18( PixieFrame.TemplateChooserDialog dialog )
  {
    this.dialog = dialog;
  }

  public void valueChanged( ListSelectionEvent e )
  {
    // Repaints the template preview on each selection change; the preview panel reads the
    // selection itself while painting.
    dialog.preview.repaint();
  }
}
