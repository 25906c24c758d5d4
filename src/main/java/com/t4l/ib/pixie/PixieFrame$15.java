/*
 * Loads the preview image for the dialog's current file in the background, with the dialog's idler
 * running meanwhile. The previous image is passed to checkinImage, the new one is stored in the
 * panel, and the panel is repainted. Finally the loaded file is recorded as lastFile.
 */
package com.t4l.ib.pixie;

import com.t4l.Tech4Learning;
import com.t4l.image.ImageUtilities;

import java.awt.image.BufferedImage;

final class PixieFrame$15 implements Runnable
{
  final PixieFrame$14 panel;

  PixieFrame$15( PixieFrame$14 panel )
  {
    this.panel = panel;
  }

  public void run()
  {
    panel.dialog.idler.start();
    //Load the appropriate BufferedImage
    BufferedImage image = null;
    // For a file the graphic file filter accepts, a large preview is tried first and then the
    // toolkit; any file still without an image falls back to getBufferedImage.
    if( Tech4Learning.getGraphicFileFilter().accept( panel.dialog.currentFile.getParentFile(), panel.dialog.currentFile.getName() ) ) {
      image = ImageUtilities.getLargePreviewImage( panel.dialog.currentFile );

      if( image == null ) {
        image = (BufferedImage)panel.vToolkit.createImage( panel.dialog.currentFile, "" );
      }
    }
    if( image == null ) {
      image = ImageUtilities.getBufferedImage( panel.dialog.currentFile, true );
    }
    ImageUtilities.checkinImage( panel.bi );
    panel.bi = image;
    panel.dialog.idler.stop();

    panel.repaint();
    panel.lastFile = panel.dialog.currentFile;
  }
}
