/*
 * Builds and lists the editors shown in the side panel of a Pixie frame. initEditors pulls the
 * selection model and document manager from the frame and passes them, or the frame itself, to
 * each editor. The text editors are grouped into one compound editor, and the sound editor is made
 * only when the QuickTime check succeeds. When debugging is on, it prints how long each
 * construction took.
 */
package com.t4l.ib.pixie;

import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.editor.VisualTextBoxEditor;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.editors.IBBlenderEditor;
import com.t4l.ib.editors.IBFillableEditor;
import com.t4l.ib.editors.IBFontEditor;
import com.t4l.ib.editors.IBLinesEditor;
import com.t4l.ib.editors.IBLiquifyEditor;
import com.t4l.ib.editors.IBSelectionEditor;
import com.t4l.ib.editors.IBShapesEditor;
import com.t4l.ib.editors.IBTextAlignmentEditor;
import com.t4l.ib.pixie.editors.PxAlignmentEditor;
import com.t4l.ib.pixie.editors.PxBkgndImageEditor;
import com.t4l.ib.pixie.editors.PxBrushMirrorEditor;
import com.t4l.ib.pixie.editors.PxBrushPainterEditor;
import com.t4l.ib.pixie.editors.PxCoolWordsEditor;
import com.t4l.ib.pixie.editors.PxEraserPainterEditor;
import com.t4l.ib.pixie.editors.PxFillEditor;
import com.t4l.ib.pixie.editors.PxFlipRotateEditor;
import com.t4l.ib.pixie.editors.PxGlueEditor;
import com.t4l.ib.pixie.editors.PxLockEditor;
import com.t4l.ib.pixie.editors.PxMainImageEditor;
import com.t4l.ib.pixie.editors.PxMakeBackgroundImage;
import com.t4l.ib.pixie.editors.PxOrderEditor;
import com.t4l.ib.pixie.editors.PxShadowEditor;
import com.t4l.ib.pixie.editors.PxSoundEditor;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.SplashScreen;

import java.awt.Color;
import java.util.Vector;

/**
 * A side panel that fixes its width and colours and supplies the editor list for the frame that
 * owns it.
 */
public class PixieEditingPanel extends EditingPanel {

  /**
   * Kept from the constructor; initEditors uses the frame passed as its argument instead.
   */
  ApplicationFrame frame;

  /**
   * Stays null until initEditors runs, and stays null if QuickTime is not working at that point.
   */
  PxSoundEditor pxSoundEditor;

  /**
   * Separators are turned off right after the superclass is built, so the panel does not draw them
   * between editors.
   */
  public PixieEditingPanel(ApplicationFrame frame) {
    super(frame);
    this.frame = frame;
    setUseSeparators(false);
  }

  /**
   * Callers must check for null, because the sound editor exists only after initEditors has added
   * it.
   */
  public PxSoundEditor getSoundEditor() {
    return pxSoundEditor;
  }

  /**
   * Returns a fixed 230, whatever the panel holds.
   */
  public int getMaximumWidth() {
    return 230;
  }

  protected Color getBackgroundColor() {
    return ImageBlender.LIGHT_BLUE;
  }

  /**
   * The darkened shade uses orange, not a deeper blue, so it contrasts with the normal light-blue
   * background.
   */
  protected Color getDarkenedBackgroundColor() {
    return ImageBlender.LIGHT_ORANGE;
  }

  /**
   * Builds each editor once, in a fixed order, and returns them as an array in that same order.
   * The debug flag is read once at the start, so changing it during the call has no effect.
   */
  public Editor[] initEditors(ApplicationFrame documentFrame) {

    boolean diag = Debugger.isDebugging();
    long t = 0;
    Vector vec = new Vector();

    SelectionModel selectionModel = documentFrame.getSelectionModel();
    // The panel itself is the DisplaysPanels given to the font editor, so that editor works
    // through this panel.
    DisplaysPanels component = this;
    DocumentManager doc = documentFrame.getDocumentManager();

    t = System.currentTimeMillis();
    // Assigns an inherited field instead of a local, so the lock editor stays reachable after this
    // method returns.
    lockEditor = new PxLockEditor(selectionModel, doc, this);
    if (diag) System.out.println("PxLockEditor: " + (System.currentTimeMillis() - t));

    t = System.currentTimeMillis();
    Editor lockOrderEditor = new PxOrderEditor(documentFrame);
    if (diag) System.out.println("PxOrderEditor: " + (System.currentTimeMillis() - t));

    t = System.currentTimeMillis();
    Editor alignmentEditor = new PxAlignmentEditor(documentFrame);
    if (diag) System.out.println("pXAlignmentEditor: " + (System.currentTimeMillis() - t));


    //----------------------------------------------
    // Text editor
    t = System.currentTimeMillis();
    Editor fontEditor = new IBFontEditor(documentFrame, component);
    if (diag) System.out.println("IBFontEditor: " + (System.currentTimeMillis() - t));

    t = System.currentTimeMillis();
    Editor alignmentEditor2 = new IBTextAlignmentEditor(documentFrame);
    if (diag) System.out.println("IBTextAlignmentEditor: " + (System.currentTimeMillis() - t));

    // The label passed here is the text that editor shows.
    Editor textBoxEditor = new VisualTextBoxEditor(documentFrame, "Convert to Sticker");

    t = System.currentTimeMillis();
    Editor spellChecker = new SpellCheckEditor(selectionModel, doc);
    if (diag) System.out.println("SpellCheckEditor: " + (System.currentTimeMillis() - t));

    t = System.currentTimeMillis();
    Editor coolWordsEditor = new PxCoolWordsEditor(documentFrame);
    if (diag) System.out.println("PxCoolWordsEditor: " + (System.currentTimeMillis() - t));

    // The timer is not reset again until after IBSelectionEditor, so the time printed for it also
    // covers building the compound editor and adding the first four entries.
    t = System.currentTimeMillis();
    // Puts the five text editors together into one editor, which becomes the first entry in the
    // result.
    CompoundObjectEditor txtEditor =
      new CompoundObjectEditor(
        fontEditor,
        alignmentEditor2,
        textBoxEditor,
        spellChecker,
        coolWordsEditor);

    // The compound text editor goes in first, followed by alignment, order and lock, ahead of all
    // the editors added below.
    vec.add(txtEditor);
    vec.add(alignmentEditor);
    vec.add(lockOrderEditor);
    vec.add(lockEditor);

    vec.add(new IBSelectionEditor(documentFrame));
    if (diag) System.out.println("IBSelectionEditor: " + (System.currentTimeMillis() - t));

    t = System.currentTimeMillis();
    vec.add(new PxBkgndImageEditor(documentFrame));
    if (diag) System.out.println("PxBkgndImageEditor: " + (System.currentTimeMillis() - t));

    t = System.currentTimeMillis();
    vec.add(new PxFlipRotateEditor(documentFrame));
    if (diag) System.out.println("PxFlipRotateEditor: " + (System.currentTimeMillis() - t));

    t = System.currentTimeMillis();
    vec.add(new PxMainImageEditor(documentFrame));
    if (diag) System.out.println("PxMainImageEditor: " + (System.currentTimeMillis() - t));

    t = System.currentTimeMillis();
    // The sound editor is both stored in the field and added to the list, so getSoundEditor
    // returns the same instance that appears in the array.
    if (QTMiddleMan.isQTJavaWorking()) {
      pxSoundEditor = new PxSoundEditor(documentFrame);
      vec.add(pxSoundEditor);

      if (diag) System.out.println("PxSoundEditor: " + (System.currentTimeMillis() - t));
      // The timer is reset only on this branch. When sound is skipped, the time printed for
      // PxShadowEditor also covers the QuickTime check.
      t = System.currentTimeMillis();
    } else {
      if (diag) System.out.println("PxSoundEditor: QTMiddleMan.isQTJavaWorking returned false, so the sound editor was not added.");
    }
    
    vec.add(new PxShadowEditor(documentFrame));
    if (diag) System.out.println("PxShadowEditor: " + (System.currentTimeMillis() - t));

    t = System.currentTimeMillis();
    vec.add(new PxBrushPainterEditor(documentFrame));
    if (diag) System.out.println("PxBrushPainterEditor: " + (System.currentTimeMillis() - t));

    t = System.currentTimeMillis();
   vec.add(new PxBrushMirrorEditor(documentFrame));
    if (diag) System.out.println("PxBrushMirrorEditor: " + (System.currentTimeMillis() - t));

    t = System.currentTimeMillis();
    vec.add(new PxEraserPainterEditor(documentFrame));
    if (diag) System.out.println("PxEraserPainterEditor: " + (System.currentTimeMillis() - t));

    t = System.currentTimeMillis();
    vec.add(new IBLinesEditor(documentFrame));
    if (diag) System.out.println("IBLinesEditor: " + (System.currentTimeMillis() - t));

    t = System.currentTimeMillis();
    vec.add(new IBBlenderEditor(documentFrame));
    if (diag) System.out.println("IBBlenderEditor: " + (System.currentTimeMillis() - t));

    t = System.currentTimeMillis();
    vec.add(new IBShapesEditor(documentFrame));
    if (diag) System.out.println("IBShapesEditor: " + (System.currentTimeMillis() - t));

    t = System.currentTimeMillis();
    vec.add(new IBLiquifyEditor(documentFrame));
    if (diag) System.out.println("IBLiquifyEditor: " + (System.currentTimeMillis() - t));

    t = System.currentTimeMillis();
    vec.add(new PxFillEditor(documentFrame));
    if (diag) System.out.println("PxFillEditor: " + (System.currentTimeMillis() - t));

    t = System.currentTimeMillis();
    vec.add(new PxGlueEditor(documentFrame));
    if (diag) System.out.println("PxGlueEditor: " + (System.currentTimeMillis() - t));

    t = System.currentTimeMillis();
    vec.add(new PxMakeBackgroundImage(documentFrame, "Anchor All"));
    if (diag) System.out.println("PxMakeBackgroundImage: " + (System.currentTimeMillis() - t));

    t = System.currentTimeMillis();
    vec.add(new IBFillableEditor(documentFrame));
    if (diag) System.out.println("IBFillableEditor: " + (System.currentTimeMillis() - t));

    t = System.currentTimeMillis();

    // Clears the splash-screen text once every editor has been built.
    SplashScreen.setDisplayText("");
    
    // Turns the raw Vector into a typed array; its length equals the number of editors added, one
    // fewer when sound was skipped.
    Editor editors[] = (Editor[]) vec.toArray(new Editor[vec.size()]);

    return editors;
  }
}
