/*
 * Opens the slideshow settings dialog for all the frame's canvases; like the slideshow starter, it
 * is queued via invokeLater instead of being started as a thread.
 */
package com.t4l.ib.pixie;

import com.t4l.visual.swing.VisualCanvasSlideShow;

final class PixieFrame$3 extends Thread
{
  final PixieFrame$1 listener;

  PixieFrame$3( PixieFrame$1 listener )
  {
    this.listener = listener;
  }

  public void run()
  {
    VisualCanvasSlideShow.showDialog( listener.frame, listener.frame.getCanvases(), true );
  }
}
