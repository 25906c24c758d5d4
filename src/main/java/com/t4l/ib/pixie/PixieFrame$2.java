/*
 * Starts a slideshow of all the frame's canvases; the action listener queues it on the event
 * thread rather than starting it as a thread.
 */
package com.t4l.ib.pixie;

import com.t4l.visual.swing.VisualCanvasSlideShow;

final class PixieFrame$2 extends Thread
{
  final PixieFrame$1 listener;

  PixieFrame$2( PixieFrame$1 listener )
  {
    this.listener = listener;
  }

  public void run()
  {
    VisualCanvasSlideShow.startSlideshow( listener.frame, listener.frame.getCanvases(), true );
  }
}
