/*
 * Undoable font edit over the selected objects that are both HasFont and Assignable. Depending on
 * the constructor it sets bold, italic, underline, family, size, a whole Swing AttributeSet, or
 * all font fields from a Font. Before the first change, doWork clones every target and writes the
 * clones, keyed by node ID, to a temp file, or keeps them in memory if the write fails. undoWork
 * reads them back and assigns each object its clone. Actions sharing a type and a non-null event
 * key merge and keep the earliest saved originals.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.HasFont;
import com.t4l.awt.HasSelectionState;
import com.t4l.doc.Assignable;
import com.t4l.doc.DocumentEditor;
import com.t4l.io.FileManager;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualScrollPane;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.text.AttributeSet;

public class SetFontAction
    extends Action
{
  public static final int TYPE_BOLD = 0;
  public static final int TYPE_ITALIC = 1;
  public static final int TYPE_UNDERLINE = 2;
  public static final int TYPE_FAMILY = 3;
  public static final int TYPE_SIZE = 4;
  public static final int TYPE_ATTRIBUTESET = 5;
  public static final int TYPE_ALL = 6;
  
  /**
   * Stays -1 until a public constructor sets one of the TYPE_ constants, and doWork tests it
   * against each constant.
   */
  int type = -1;
  String fontFamily = null;
  /**
   * fontSize and fontFamily are read only for TYPE_SIZE, TYPE_FAMILY and TYPE_ALL.
   */
  float fontSize = -1;
  boolean bold = false;
  boolean italic = false;
  boolean underline = false;
  AttributeSet attributeSet;
  /**
   * Temp file holding the serialized map of original clones. It is null until doWork writes it,
   * and stays null if that write failed.
   */
  File origHash;
  private Hashtable origTable;
  Object eventKey = null;
  
  /**
   * Shared first step of every public constructor. The superclass receives only objects that are
   * both HasFont and Assignable, and an IllegalArgumentException follows if none of them remain
   * among the changed objects.
   */
  protected SetFontAction(DocumentEditor docEditor, Object[] selection, Object eventKey)
      throws LockedException
  {
    super(docEditor, isolateObjects(selection));
    // Sets the after-action selection to the before-action one, so the selection is the same on
    // either side of the edit.
    setSelectionAfterAction(getSelectionBeforeAction());
    selection = isolateObjects(getChangedObjects());
    if (selection.length == 0)
      throw new IllegalArgumentException("None of the selected objects were " +
                                         "assignable text objects.  At least " +
                                         "one object must implement the HasFont " +
                                         "and the Assignable interface.");
    for (int i = 0; i < selection.length; i++)
    {
      if (! (selection[i] instanceof HasFont))
      {
        System.err.println("Expecting HasFont, but got: " +
                           selection[i].getClass());
        throw new IllegalArgumentException(
            "Cannot adjust the font of this object, it doesn't implement the HasFont interface.");
      }
      if (!(selection[i] instanceof Assignable))
        throw new IllegalArgumentException(
            "Cannot adjust the font of this object, it doesn't implement the HasFont interface.");
    }
    this.eventKey = eventKey;;
  }

  /**
   * Works in two passes: it counts, then copies in input order, giving an exactly sized array. For
   * example, three objects of which only the second is both HasFont and Assignable give a
   * one-element array.
   */
  private static Object[] isolateObjects(Object[] selectedObjects)
  {
    int ctr = 0;
    for (int i = 0; i < selectedObjects.length; i++)
      if (selectedObjects[i] instanceof HasFont &&
          selectedObjects[i] instanceof Assignable)
        ctr++;
    Object[] out = new Object[ctr];
    ctr = 0;
    for (int i = 0; i < selectedObjects.length; i++)
      if (selectedObjects[i] instanceof HasFont &&
          selectedObjects[i] instanceof Assignable)
      out[ctr++] = selectedObjects[i];
    return out;
  }

  public SetFontAction(DocumentEditor docEditor, Object[] selection, AttributeSet attributes, Object eventKey)
      throws LockedException
  {
    this(docEditor, selection, eventKey);
    setSelectionAfterAction(getSelectionBeforeAction());
    type = TYPE_ATTRIBUTESET;
    this.attributeSet = attributes;
    // type and attributeSet are assigned before this check, but the throw abandons the half-built
    // action.
    if (attributes == null)
    {
      throw new IllegalArgumentException(
          "Unrecognized action:.  The AttributeSet cannot be null.");
    }
  }

  /**
   * Only TYPE_BOLD, TYPE_ITALIC or TYPE_UNDERLINE is accepted. newState goes into the matching
   * flag, and any other type throws.
   */
  public SetFontAction(DocumentEditor docEditor, Object[] selection, boolean newState, int type, Object eventKey)
      throws LockedException
  {
    this(docEditor, selection, eventKey);
    setSelectionAfterAction(getSelectionBeforeAction());
    this.type = type;
    if (type == TYPE_BOLD)
      bold = newState;
    else if (type == TYPE_ITALIC)
      italic = newState;
    else if (type == TYPE_UNDERLINE)
      underline = newState;
    else
      throw new IllegalArgumentException("Unrecognized action type: " + type +
                                         ".  The type should be either TYPE_BOLD or TYPE_ITALIC.");
  }

  public SetFontAction(DocumentEditor docEditor, Object[] selection, Font font, Object eventKey)
      throws LockedException
  {
    this(docEditor, selection, eventKey);
    setSelectionAfterAction(getSelectionBeforeAction());
    this.type = TYPE_ALL;
    this.bold = font.isBold();
    this.italic = font.isItalic();
    // A Font has no underline flag, so the underline state is taken from the first HasFont in the
    // given selection and TYPE_ALL applies it to every target. With no such object it stays false.
    for (int i = 0; i < selection.length; i++)
      if (selection[i] instanceof HasFont)
      {
        this.underline = ( (HasFont) selection[i]).isFontUnderline();
        break;
      }
    this.fontSize = font.getSize2D();
    this.fontFamily = font.getFamily();
  }

  public SetFontAction(DocumentEditor docEditor, Object[] selection, String fontFamily, Object eventKey)
      throws LockedException
  {
    this(docEditor, selection, eventKey);
    setSelectionAfterAction(getSelectionBeforeAction());
    type = TYPE_FAMILY;
    this.fontFamily = fontFamily;
  }

  public SetFontAction(DocumentEditor docEditor, Object[] selection, float fontSize, Object eventKey)
      throws LockedException
  {
    this(docEditor, selection, eventKey);
    setSelectionAfterAction(getSelectionBeforeAction());
    type = TYPE_SIZE;
    this.fontSize = fontSize;
  }

  /**
   * The argument must be a SetFontAction or the cast throws. Merging needs equal non-null keys,
   * the same type, and an earlier action whose originals reached a file. An action holding its
   * originals only in memory never merges into a later one.
   */
  public boolean concatenateAfter(Action action)
  {
    SetFontAction thatSetFontAction = (SetFontAction) action;
    if (thatSetFontAction.eventKey == null || eventKey == null)
      return false;
    if (!thatSetFontAction.eventKey.equals(eventKey))
      return false;
    if (thatSetFontAction.type != type)
      return false;
    // Without an earlier file there is no snapshot to adopt, so the actions stay separate.
    if (thatSetFontAction.origHash == null)
      return false;
    // keep the earlier action's saved originals and drop our own
    if (this.origHash != null)
      this.origHash.delete();
    this.origHash = thatSetFontAction.origHash;
    return true;
  }

  private boolean performedOnce = false;
  Object[] selectionStates;
  public void doWork()
  {
    Object[] objects = isolateObjects(getChangedObjects());
    // If writing the temp file fails, origHash stays null and the originals are kept in memory. The
    // write is then retried on the next doWork, and this action can't merge into later ones.
    if (origHash == null)
    {
      // the original objects are serialized to a temp file for undo
      Hashtable h = new Hashtable();
      for (int i = 0; i < objects.length; i++)
      {
        // The clones are taken before any change below, so they hold the state undoWork must bring
        // back. The ID key lets undo match objects whatever order they come in.
        h.put(new Long( ( (VectorSelectableNode) objects[i]).getID()),
              ( (Assignable) objects[i]).clone());
      }
      try
      {
        origHash = writeObject(h, FileManager.createTempFile());
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        origTable = h;
      }
    }

    // On a redo, puts back the selection states captured on the first run, so each object has the
    // same selection state when the font is reapplied. selectionStates is indexed by position, so
    // getChangedObjects must list the objects in the same order on each run.
    if (performedOnce)
    {
      for (int i = 0; i < objects.length; i++)
      {
        if (selectionStates[i] != null)
          ( (HasSelectionState) objects[i]).setSelectionState(
              selectionStates[i]);
      }
    }
    else
    {
      // On the first run, records each HasSelectionState object's current state and leaves null
      // for objects without one, which the redo loop skips.
      selectionStates = new Object[objects.length];
      performedOnce = true;
      for (int i = 0; i < objects.length; i++)
        if (objects[i] instanceof HasSelectionState)
          selectionStates[i] = ( (HasSelectionState) objects[i]).
              getSelectionState();
    }

    // Only the first object is swapped for the scroll pane's first child, so the font goes to the
    // view inside rather than the pane. The swap happens after the undo clones and selection
    // states were taken from the pane.
    if (objects[0] instanceof VisualScrollPane)
      objects[0] = ( (VisualScrollPane) objects[0]).getChildAt(0);
    // An AttributeSet carries all font settings at once, so this branch returns before the
    // field-by-field setters.
    if (type == TYPE_ATTRIBUTESET)
    {
      for (int i = 0; i < objects.length; i++)
        ( (HasFont) objects[i]).setAttributes(attributeSet);
      return;
    }
    // The checks below are independent. TYPE_ALL passes every one and sets family, size, italic,
    // bold and underline in that order, while a single-field type hits just one.
    if (type == TYPE_FAMILY || type == TYPE_ALL)
      for (int i = 0; i < objects.length; i++)
        ( (HasFont) objects[i]).setFontName(fontFamily);
    if (type == TYPE_SIZE || type == TYPE_ALL)
      for (int i = 0; i < objects.length; i++)
        ( (HasFont) objects[i]).setFontSize(fontSize);
    if (type == TYPE_ITALIC || type == TYPE_ALL)
      for (int i = 0; i < objects.length; i++)
        ( (HasFont) objects[i]).setFontItalic(italic);
    if (type == TYPE_BOLD || type == TYPE_ALL)
      for (int i = 0; i < objects.length; i++)
        ( (HasFont) objects[i]).setFontBold(bold);
    if (type == TYPE_UNDERLINE || type == TYPE_ALL)
      for (int i = 0; i < objects.length; i++)
        ( (HasFont) objects[i]).setFontUnderline(underline);
  }

  public void undoWork()
  {
    Object[] objects = isolateObjects(getChangedObjects());
    // Restores each object by ID from the serialized map, or from the in-memory map if doWork
    // could not write origHash.
    Hashtable h = origHash != null ? (Hashtable)readObject(origHash) : origTable;
    // Each object receives the clone stored under its own ID. If no clone has that ID, assign is
    // passed null.
    for (int i = 0; i < objects.length; i++)
      ( (Assignable) objects[i]).assign(
          h.get(new Long( ( (VectorSelectableNode) objects[i]).getID())));
  }
}
