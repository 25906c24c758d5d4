/*
 * Dispatches the frame's button and menu actions by comparing the event source with the frame's
 * known actions and menu items. A plain button other than an ImageButton is first replaced by its
 * attached Action, so a toolbar button and a menu item that share an Action reach the same branch.
 * An ImageButton instead downloads the image at its "src" client property and opens it as a new
 * document forced dirty. Tool branches switch the preview's mouse mode, and painting tools also
 * clear the selection. Save branches run on new threads, while the slideshow and settings views
 * are queued to the event thread.
 */
package com.t4l.ib.pixie;

import com.t4l.action.ActionManager;
import com.t4l.awt.Paintable;
import com.t4l.ba.SimpleBatchConverter;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.print.PrintPageDialog;
import com.t4l.swing.ImageButton;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.SwingUtilities;

final class PixieFrame$1 implements ActionListener
{
  /**
   * Time in milliseconds when a text item was last added; starting at 0 means the first text click
   * is never ignored.
   */
  long lastAddedText = 0;
  final PixieFrame frame;

  PixieFrame$1( PixieFrame frame )
  {
    this.frame = frame;
  }

  public void actionPerformed( ActionEvent e )
  {
    Object source = e.getSource();
    // ImageButtons are excluded so they stay the source, because their branch reads the "src"
    // property from the button itself.
    if( !(source instanceof ImageButton) && source instanceof AbstractButton ) {
      Action action = ( (AbstractButton)source ).getAction();
      if( action != null ) {
        source = action;
      }
    }
    VisualCanvas c = frame.getCanvas();
    PixiePreview preview = (PixiePreview)frame.getVisualCanvasPanel();
    ActionManager actionManager = null;
    SelectionModel selectionModel = null;
    DocumentManager documentManager = frame.getDocumentManager();
    // selectionModel and actionManager stay null when no editor is selected (index -1), so the
    // branches that use them require an open document.
    if( documentManager.getSelectedDocumentEditorIndex() != -1 ) {
      selectionModel = documentManager.getSelectedDocumentEditor().getSelectionModel();
      actionManager = documentManager.getSelectedDocumentEditor().getActionManager();
    }
    if( source instanceof ImageButton ) {
      try {
        // The "src" property must hold an absolute URL string; a malformed URL or a failed
        // download lands in the catch below, which only prints the trace.
        String address = (String)((ImageButton)e.getSource()).getClientProperty( "src" );
        URL url = new URL( address );
        File temp = MiscIO.downloadURL( url, null, null );

        VisualImage vi = new VisualImage( temp, null );
        String name = ( (ImageButton)e.getSource() ).getText();
        name = MiscIO.getFileNameWithoutSuffix( name );
        vi.setName( name );
        frame.loadDocument( vi, null, false, "Unknown" );
        // Relies on loadDocument leaving the new document as the selected editor, so this is the
        // one whose action manager is forced dirty.
        frame.getDocumentManager().getSelectedDocumentEditor().getActionManager().setForcedDirty( true );
      }
      catch( Exception ex ) {
        ex.printStackTrace();
      }
    } else if( source == frame.batchConverterItem ) {
      // The dialog is created on the first click and kept on the frame; later clicks only make it
      // visible again.
      if( frame.batchConverterDialog == null ) {
        frame.batchConverterDialog = SimpleBatchConverter.makeDialog( frame, "Batch Converter", "Welcome to the Pixie batch image converter..." );
      } else {
        frame.batchConverterDialog.setVisible( true );
      }
    } else if( source == frame.actions.textTool ) {
      //Ignore repeated events within half a second so a single click adds only one text item
      long currentTime = System.currentTimeMillis();
      // The timestamp is taken after addText returns, so the window counts from when adding
      // finished: with lastAddedText at 10000, an event at 10300 gives 300 < 500 and is dropped,
      // while one at 10600 adds text.
      if( currentTime - lastAddedText < 500 )
        return;

      frame.addText();

      lastAddedText = System.currentTimeMillis();
    } else if( source == frame.actions.unselect ) {
      frame.unselect();
    } else if( source == frame.actions.showDefault ) {
      // The preview may be absent here, so the mode reset and control unselect happen only when it
      // exists; the slideshow is queued either way.
      if( preview != null ) {
        preview.setMode( VisualCanvasPanel.NO_MODE );
        frame.unselectControls();
      }
      // PixieFrame$2 extends Thread but is only handed to invokeLater, so its run method executes
      // on the event dispatch thread and no new thread is started.
      Thread t = new PixieFrame$2( this );
      SwingUtilities.invokeLater( t );
    } else if( source == frame.actions.showSettings ) {
      if( preview != null ) {
        preview.setMode( VisualCanvasPanel.NO_MODE );
        frame.unselectControls();
      }
      Thread t = new PixieFrame$3( this );
      SwingUtilities.invokeLater( t );
    } else if( source == frame.actions.shareCurrentlyOpened ) {
      frame.unselectControls();
      frame.launchShare( true );
    } else if( source == frame.actions.shareFromFolder ) {
      frame.unselectControls();
      frame.launchShare( false );
    } else if( source == frame.actions.undo ) {
      // Sounds stop before the history changes; actionManager comes from the selected editor found
      // above.
      frame.stopSounds();
      actionManager.undo();
    } else if( source == frame.actions.redo ) {
      frame.stopSounds();
      actionManager.redo();
    } else if( source == frame.actions.paste ) {
      frame.paste();
    } else if( source == frame.actions.selectAll ) {
      frame.selectAll();
    } else if( source == frame.actions.duplicate ) {
      frame.duplicateSelection();
    } else if( source == frame.actions.unselect ) {
      frame.unselect();
    } else if( source == frame.actions.delete ) {
      frame.delete( false );
    } else if( source == frame.actions.copy ) {
      frame.copy();
    } else if( source == frame.actions.cut ) {
      frame.cut();
    } else if( source == frame.guidesClearItem ) {
      VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
      // Guides are cleared only when a canvas panel exists and its guides are not locked.
      if( vcp != null && !vcp.getGuides().areLocked() ) {
        vcp.clearGuides();
      }
    } else if( source == frame.actions.arrowTool ) {
      // Unlike the show branches, the tool branches call preview without a null check, so they
      // expect a preview panel to be open.
      preview.setMode( PixiePreview.NO_MODE );
    } else if( source == frame.actions.handTool ) {
      preview.setMode( PixiePreview.MOVE_MODE );
    } else if( source == frame.actions.selectionTool ) {
      preview.setMode( PixiePreview.MARQUEE_MODE );
    } else if( source == frame.actions.magnifyTool ) {
      preview.setMode( PixiePreview.ZOOM_IN_MODE );
    } else if( source == frame.actions.lineTool ) {
      // Painting tools clear the frame's selection before switching mode; the arrow, hand,
      // selection, magnify and eyedropper tools keep it.
      frame.getSelectionModel().setSelection( null );
      preview.setMode( PixiePreview.LINE_MODE );
    } else if( source == frame.actions.brushTool ) {
      frame.getSelectionModel().setSelection( null );
      preview.setMode( PixiePreview.BRUSH_MODE );
    } else if( source == frame.actions.airbrushTool ) {
      frame.getSelectionModel().setSelection( null );
      preview.setMode( PixiePreview.AIRBRUSH_MODE );
    } else if( source == frame.actions.floodTool ) {
      frame.getSelectionModel().setSelection( null );
      preview.setMode( PixiePreview.FLOOD_MODE );
    } else if( source == frame.actions.gradientTool ) {
      frame.getSelectionModel().setSelection( null );
      preview.setMode( PixiePreview.GRADIENT_MODE );
    } else if( source == frame.actions.cloneTool ) {
      frame.getSelectionModel().setSelection( null );
      preview.setMode( PixiePreview.CLONE_MODE );
    } else if( source == frame.actions.gooTool ) {
      frame.getSelectionModel().setSelection( null );
      preview.setMode( PixiePreview.GOO_MODE );
    } else if( source == frame.actions.blenderTool ) {
      frame.getSelectionModel().setSelection( null );
      preview.setMode( PixiePreview.BLENDER_MODE );
    } else if( source == frame.actions.effectsTool ) {
      frame.getSelectionModel().setSelection( null );
      preview.setMode( PixiePreview.EFFECTS_MODE );
    } else if( source == frame.actions.eraserTool ) {
      frame.getSelectionModel().setSelection( null );
      preview.setMode( PixiePreview.ERASER_MODE );
    } else if( source == frame.actions.eyedropperTool ) {
      preview.setMode( PixiePreview.EYEDROPPER_MODE );
    } else if( source == frame.actions.shapesTool ) {
      frame.getSelectionModel().setSelection( null );
      preview.setMode( PixiePreview.SHAPES_MODE );
    } else if( source == frame.actions.saveImage ) {
      // Each save variant runs on its own thread so this listener returns at once; the thread
      // locks and unlocks the buttons itself.
      Thread t = new PixieFrame$4( this );
      t.start();
    } else if( source == frame.actions.saveImageAs ) {
      Thread t = new PixieFrame$5( this );
      t.start();
    } else if( source == frame.actions.saveImageAs ) {
      Thread t = new PixieFrame$6( this );
      t.start();
    } else if( source == frame.actions.saveImageAsTemplate ) {
      Thread t = new PixieFrame$7( this );
      t.start();
    } else if( source == frame.actions.openImage ) {
      // Buttons stay locked while open runs; any exception is swallowed, and the finally block
      // unlocks them and refreshes the menus.
      frame.lockButtons();
      frame.unselectControls();

      try {
        frame.open();
      } catch( Exception e2 ) {
      } finally {
        frame.unlockButtons();
        frame.updateMenus( true );
      }
    } else if( source == frame.actions.openTemplate ) {
      frame.unselectControls();
      // With no template folder, an IllegalArgumentException leaves the listener before any dialog
      // is created.
      if( frame.templateFolder == null )
        throw new IllegalArgumentException( "Cannot find location for Pixie Template files." );

      // The chooser dialog is built on first use and reused on later opens.
      if( frame.templateChooserDialog == null ) {
        frame.templateChooserDialog = new PixieFrame.TemplateChooserDialog( frame );
      }
      frame.templateChooserDialog.show();
    } else if( source == frame.actions.closeImage ) {
      frame.unselectControls();
      WindowManager.tryToClose( frame.getDocumentEditor(), true );
    } else if( source == frame.actions.revert ) {
      frame.lockButtons();
      frame.unselectControls();
      // Revert requires the current editor to be a FileDocumentEditor; I/O errors go to
      // ErrorManager, and the buttons are unlocked in every case.
      try {
        ((FileDocumentEditor)frame.getDocumentEditor()).revertFile();
      } catch( IOException ex ) {
        ErrorManager.println( ex );
      } finally {
        frame.unlockButtons();
      }
    } else if( source == frame.actions.magnifyTool ) {
      preview.setMode( PixiePreview.ZOOM_IN_MODE );
    } else if( source == frame.actions.addP4LImage ) {
      frame.addPicsImageAsPage = false;
      frame.showP4LBrowser();
    } else if( source == frame.actions.newImage ) {
      frame.unselectControls();
      frame.addCanvas( null, null );
    } else if( source == frame.actions.printAll ) {
      frame.lockButtons();
      try {
        // Print All passes every canvas with false as the third argument and silently ignores
        // failures, whereas Print passes only the current canvas c with true and reports errors.
        Paintable[] r = frame.getCanvases();
        PrintPageDialog ppd = new PrintPageDialog( frame, r, false );
        ppd.setVisible( true );
      } catch( Exception ex ) {
      } finally {
        frame.unlockButtons();
      }
    } else if( source == frame.actions.print ) {
      frame.lockButtons();
      try {
        Paintable[] r = new Paintable[] { c };
        PrintPageDialog ppd = new PrintPageDialog( frame, r, true );
        ppd.setVisible( true );
      } catch( Exception ex ) {
        ErrorManager.println( ex );
      } finally {
        frame.unlockButtons();
      }
    } else if( source == frame.actions.selectAll ) {
      // ctr is the next free slot: with 3 children and the canvas treated as an object, the array
      // has length 4, with the canvas at 0 and children at 1 to 3; otherwise it has length 3.
      int ctr = 0;
      Object[] list;
      if( preview.isTreatingCanvasAsObject() ) {
        list = new Object[1 + c.getChildCount()];
        list[ ctr++ ] = c;
      } else {
        list = new Object[c.getChildCount()];
      }
      for( int i = 0; i < c.getChildCount(); i++ ) {
        list[ ctr++ ] = c.getChildAt( i );
      }
      selectionModel.setSelection( list );
    } else if( source == frame.actions.preferences ) {
      frame.stopSounds();
      frame.showPreferences();
    } else if( source == frame.actions.exportImage ) {
      frame.unselectControls();
      frame.exportPage();
    } else if( source == frame.actions.clear ) {
      frame.unselectControls();
      frame.clearImage();
    }
  }
}
