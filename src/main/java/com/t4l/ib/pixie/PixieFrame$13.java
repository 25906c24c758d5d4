/*
 * Handles double-clicks on a vertical toolbar. After the user confirms a warning dialog, a
 * double-click on the frame's eraser button clears the selected image. Single clicks do nothing,
 * and nothing happens when no canvas panel is open.
 */
package com.t4l.ib.pixie;

import com.t4l.swing.MessageDialog;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PixieFrame$13 extends MouseAdapter
{
  final PixieFrame.VerticalToolbar toolbar;

  PixieFrame$13( PixieFrame.VerticalToolbar toolbar )
  {
    this.toolbar = toolbar;
  }

  public void mouseClicked( MouseEvent e )
  {
    if( e.getClickCount() == 2 ) {
      if( toolbar.frame.getVisualCanvasPanel() == null )
        return;

      int i = MessageDialog.showDialog( toolbar.frame,
              "Warning",
              MessageDialog.WARNING_ICON,
              "Double-clicking the eraser tool will erase the entire painting layer.  Do you want to proceed?",
              null,
              new String[]{"Cancel","OK"},
              null,
              null,
              "doubleClickEraserWarning",
              true);
      // The choices are "Cancel" then "OK", so a result of 0 means Cancel.
      if( i == 0 )
        return;

      // The warning appears for any double-clicked component this listener is attached to, but
      // only the eraser button acts on confirmation.
      Object source = e.getSource();
      if( source == toolbar.frame.eraserButton ) {
        toolbar.frame.clearSelectedImage();
      }
    }
  }
}
