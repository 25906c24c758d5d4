/*
 * Draws a scaled preview of the file picked in the template chooser dialog. On each paint the file
 * is chosen from the list selection unless it is a folder; otherwise the last loaded file is used,
 * and a browsed file overrides both once. When that file differs from the last loaded one, a
 * background thread loads its image into bi and repaints, so the paint that starts a load still
 * shows the previous image or nothing.
 */
package com.t4l.ib.pixie;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualPackageImageToolkit;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JPanel;

final class PixieFrame$14 extends JPanel
{
  VisualPackageImageToolkit vToolkit;
  File lastFile;
  BufferedImage bi;
  Runnable loadImageRunnable;
  final PixieFrame.TemplateChooserDialog dialog;

  PixieFrame$14( PixieFrame.TemplateChooserDialog dialog )
  {
    this.dialog = dialog;
    vToolkit = new VisualPackageImageToolkit();
    lastFile = null;
    loadImageRunnable = new PixieFrame$15( this );
  }

  public void prepFile( File file )
  {
    // dialog.currentFile is set here and read by the load runnable; lastFile changes only when
    // that runnable finishes.
    if( lastFile == null || !lastFile.equals( file ) ) {
      dialog.currentFile = file;
      Thread loadImage = new Thread( loadImageRunnable );
      loadImage.start();
    }
  }

  public void paintComponent( Graphics g )
  {
    super.paintComponent( g );
    File currentFile = dialog.filePanel.getSelectedFile();
    if( currentFile != null && currentFile.isDirectory() )
      currentFile = null;

    if( currentFile == null )
      currentFile = lastFile;

    if( dialog.browsedFile != null ) {
      // browsedFile is consumed here, so later paints fall back to the list selection or the last
      // loaded file.
      currentFile = dialog.browsedFile;
      dialog.browsedFile = null;
    }

    if( currentFile != null ) {
      prepFile( currentFile );

      ((Graphics2D)g).setRenderingHints( VisualComponent.qualityHints );
      if( bi != null ) {
        // The image is stretched to the panel's full size without keeping its aspect ratio.
        g.drawImage( bi, 0, 0, this.getWidth(), this.getHeight(), null );
      }
    }
  }
}
