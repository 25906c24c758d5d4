package com.t4l.action;

import com.t4l.Tech4Learning;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.SessionManager;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.tree.TreeNode;

/** An abstract undoable action which works with Visual objects.
    Please note the doWork() and undoWork() methods are protected, and thus cannot be
    invoked directly.  The doAction() and undoAction() methods must be invoked.
    @see #doAction
    @see #undoAction
    @see #doWork
    @see #undoWork
*/
public abstract class Action extends AbstractAction implements Serializable {

  /** By default, an Action returns true, meaning that it will abort if
      the component or receiver of the Action is locked.  Subclasses which
      do not wish to abort can override this method and return false.
      @see #isolateUnlockedObjects
  */
  public boolean abortIfLocked() {
    return true;
  }

  /**
      Subclasses should override this method to properly determine
      if the image buffer of the VisualCanvasPanel is dirty.
  */
  public boolean isVCPCacheDirty() {
    return false;
  }

  /**
      The hooks (ActionHook or Runnable objects) which are run, in order of insertion,
      after this Action is performed or undone.
  */
  protected java.util.Vector hooks;

  /** Runs every hook; ActionHooks receive this Action, Runnables are simply run.
      Errors thrown by a hook are reported and do not stop the remaining hooks.
  */
  private void runHooks() {
    if(hooks==null)return;
    for(int i=0;i<hooks.size();i++){
      Object obj=hooks.get(i);
      try{
        if(obj instanceof ActionHook){
          ((ActionHook)obj).run(this);
        } else if(obj instanceof Runnable){
          ((Runnable)obj).run();
        }
      }catch(Throwable t){
        ErrorManager.println(t);
      }
    }
  }

  /** Adds a Runnable to the hooks.
  */
  public void addActionHook(Runnable runnable) {
    if(hooks==null)hooks=new Vector();
    hooks.add(runnable);
  }

  /** Adds an ActionHook to the hooks.
  */
  public void addActionHook(ActionHook runnable) {
    if(hooks==null)hooks=new Vector();
    hooks.add(runnable);
  }

  /** Determines whether the Action should operate within the AWT thread.
      By default this returns true.  This may cause unnecessary blocking of
      AWT processing, and actions should overload this and return FALSE if
      it need not be run from within the AWT.
  */
  public boolean shouldRunInsideAWT() {
    return true;
  }

  /** Determines whether this is a transparent Action.
  */
  private boolean transparent=false;

  /** Indicates whether this Action is transparent.
      @see #setTransparent
  */
  public boolean isTransparent(){return transparent;}

  /** Sets whether this Action is transparent.
      @see #isTransparent
  */
  public void setTransparent(boolean b){transparent=b;}

  /** Milliseconds, the Action was created.
  */
  public final long when = System.currentTimeMillis();

  protected DocumentEditor docEditor;

  /** Returns a shallow copy of the given array.
  */
  public static Object[] cloneArray(Object[] obj) {
    // Throws NullPointerException for a null array.
    Object[] t=new Object[obj.length];
    System.arraycopy(obj,0,t,0,obj.length);
    return t;
  }

  /** If the last Action of the ActionManager is of this class and this Action can be
      concatenated after it, that Action is popped from the ActionManager.
      @return true if the earlier Action was popped.
  */
  protected boolean forceConcatenation() {
    ActionManager manager=docEditor.getActionManager();
    Action previous=manager.peek();
    // Only an Action of exactly the same class can merge, and only when concatenateAfter accepts
    // the earlier one; the earlier Action is then popped so this Action replaces it.
    if(previous!=null&&previous.getClass().equals(getClass())&&concatenateAfter(previous)){
      manager.pop();
      return true;
    }
    return false;
  }

  public DocumentEditor getDocumentEditor() {
    return docEditor;
  }

  public VectorSelectableNode getDocumentRoot() {
    return documentRoot;
  }

  public void setDocumentRoot(VectorSelectableNode node) {
    documentRoot=node;
  }

  /**
      @param docEditor Utilized to determine the SelectionModel and Repaintable
      @param objects An array of repaintable objects which may have changed as
      a result of this Action.  Changes in their state must be reflected visually.
      @throws LockedException when locked objects were provided.
  */
  public Action(DocumentEditor docEditor, Object[] objects) throws LockedException {
    this(docEditor.getRepaintable(), objects, docEditor.getSelectionModel());
    this.docEditor=docEditor;
  }

  /** @param docEditor Utilized to determine the SelectionModel and Repaintable.
      @param objects An array of repaintable objects which may have changed as result of
      this Action.  Changes in their state must be reflected visually.
      @param selectionBeforeAction An array of the objects which were selected
      before the action was performed.
      @param selectionAfterAction An array of the objects which should be selected once
      this action is performed.
      @throws LockedException when locked objects were provided.
  */
  public Action(DocumentEditor docEditor, Object[] objects,
    Object[] selectionBeforeAction, Object[] selectionAfterAction) throws LockedException {
    this(docEditor.getRepaintable(),
         objects,
         docEditor.getSelectionModel(),
         selectionBeforeAction,
         selectionAfterAction);
    this.docEditor=docEditor;
  }

  /**
      @param repaintable Responsible for redrawing the objects in objects after the action occurs.
      @param objects An array of repaintable objects which may have changed as
      result of this Action.  Changes in their state must be reflected visually.
      @param selectionModel Utilized to set selections depending on the state.
      @param selectionBeforeAction An array of the objects which were selected before the action
      was performed.
      @param selectionAfterAction An array of the objects which should be selected once this
      action is performed.
      @throws LockedException when locked objects were provided.
  */
  public Action(Repaintable repaintable,
                Object[] objects,
                SelectionModel selectionModel,
                Object[] selectionBeforeAction,
                Object[] selectionAfterAction) throws LockedException {
    // The three-argument constructor has already stored selection IDs; the two setters below
    // overwrite them with the caller's arrays, including any locked objects in them.
    this(repaintable, objects, selectionModel);
    Object[] selectionBeforeAction2 = isolateUnlockedObjects(selectionBeforeAction);
    Object[] selectionAfterAction2 = isolateUnlockedObjects(selectionAfterAction);
    // As in the other constructor, only an all-locked non-empty selection aborts; a partly locked
    // selection is kept unfiltered.
    if(abortIfLocked()){
      if((selectionBeforeAction!=null)
        &&(selectionBeforeAction2.length==0)
        &&(selectionBeforeAction.length>0))
        throw new LockedException();
      if((selectionAfterAction!=null)
        &&(selectionAfterAction2.length==0)
        &&(selectionAfterAction.length>0))
        throw new LockedException();
    }
    // A null argument here stores an empty ID array, so the fallback to getChangedObjects in the
    // getters no longer applies.
    setSelectionAfterAction(selectionAfterAction);
    setSelectionBeforeAction(selectionBeforeAction);
  }

  /**
      Returns the elements of the array which are not locked VisualComponents.
      Returns null if the array is null.
  */
  public static Object[] isolateUnlockedObjects(Object[] obj) {
    if(obj==null)return null;
    // Two passes: the first counts unlocked elements so the result array fits exactly, the second
    // copies them in their original order. Objects that are not VisualComponents are always kept.
    int ctr=0;
    for(int i=0;i<obj.length;i++){
      if((obj[i] instanceof VisualComponent)&&
        (((VisualComponent)obj[i]).isLocked()))
        continue;
      ctr++;
    }
    Object[] t=new Object[ctr];
    ctr=0;
    for(int i=0;i<obj.length;i++){
      if((obj[i] instanceof VisualComponent)&&
        (((VisualComponent)obj[i]).isLocked()))
        continue;
      t[ctr++]=obj[i];
    }
    return t;
  }

  // Clears the cached info of the highest group containing a changed component and repaints it.
  private static ActionHook groupHook=new ActionHook(){
    public void run(Action action){
      Object[] obj=action.getChangedObjects(false);
      for(int i=0;i<obj.length;i++){
        if(obj[i] instanceof VisualComponent){
          VisualComponent orig=(VisualComponent)obj[i];
          TreeNode c=orig;
          VisualGroup highestGroup=null;
          // Walks to the root and keeps the last VisualGroup seen, which is the outermost group
          // around the component.
          while(c!=null){
            c=c.getParent();
            if(c instanceof VisualGroup){
              highestGroup=(VisualGroup)c;
            }
          }
          c=highestGroup;
          // highestGroup can never equal orig, because the walk starts at its parent; the check
          // only matters for null.
          if(highestGroup!=null&&highestGroup!=orig){
            ((VisualGroup)c).clearCachedInfo(false,true);
            if(action.repaintable!=null)action.repaintable.repaint(c);
          }
        }
      }
    }
  };

  /** @param repaintable Responsible for redrawing the objects in objects after the action occurs.
      @param objects An array of repaintable objects which may have changed as result of
      this Action.  Changes in their state must be reflected visually.
      @param selectionModel Utilized to set selections depending on the state.
      @throws LockedException when locked objects were provided.
  */
  public Action(Repaintable repaintable, Object[] objects, SelectionModel selectionModel) throws LockedException {
    // Throws only when every object is locked; a mix of locked and unlocked objects keeps just the
    // unlocked ones. An empty array never throws, because isolateUnlockedObjects returns an empty
    // array for it.
    if(abortIfLocked()){
      Object[] unlockedObjects=isolateUnlockedObjects(objects);
      if((unlockedObjects.length==0)&&(objects.length>0)){
        throw new LockedException();
      }
      objects=unlockedObjects;
    }
    // Every Action runs groupHook after it is done or undone, before any hooks added later.
    addActionHook(groupHook);
    Object[] selectionBeforeAction,selectionAfterAction;
    this.repaintable = repaintable;
    this.selectionModel = selectionModel;
    if(selectionModel!=null){
      selectionBeforeAction = selectionModel.getSelection();
      selectionAfterAction = objects;
      if(isConsideringTree()){
        int k=objects.length;
        Object[] selected=selectionAfterAction;
        Class c=visualMemberClass;
        // The VisualMember class is cached in a shared static field after its first lookup.
        if(c==null){
          try {
            c=Class.forName("com.t4l.visual.VisualMember");
          } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
          }
          visualMemberClass=c;
        }
        // VisualMembers are removed first and then added back, each followed by its tree path, so
        // every kept member appears exactly once after its ancestors.
        selectionAfterAction = remove(selected, c);
        // Add each component's path from its topmost VisualMember ancestor down to itself.
        for (int i=0;i<k;i++){
          if (objects[i] instanceof VisualComponent){
            VisualComponent vc=(VisualComponent)objects[i];
            // Counts the nodes from vc up to the root inclusive; for vc under a parent under a
            // root, ctr ends at 3 and path becomes {root, parent, vc}.
            int ctr=0;
            VectorSelectableNode node=vc;
            while(node!=null){
              node=(VectorSelectableNode)node.getParent();
              ctr++;
            }
            VectorSelectableNode[]path=new VectorSelectableNode[ctr];
            ctr--;
            node=vc;
            while(node!=null){
              path[ctr--]=node;
              node=(VectorSelectableNode) node.getParent();
            }
            // m1 is the index of the topmost VisualMember on the path; nodes above it, such as the
            // document root, are not added to the selection. With no VisualMember on the path,
            // nothing is added for this component.
            int m1=-1;
            for(int t=0;t<path.length;t++){
              if(path[t] instanceof VisualMember){
                m1=t;
                t=path.length;
              }
            }
            int m2=path.length-1;
            if(m1!=-1){
              selectionAfterAction=add(selectionAfterAction,path,m1, m2);
            }
          }
        }
      }
    } else {
      selectionBeforeAction=new Object[0];
      selectionAfterAction=new Object[0];
    }

    // IDs are stored only when every array has VectorSelectableNode elements under one shared
    // root; otherwise objectIDs stays null and getChangedObjects returns an empty array. With all
    // three arrays empty nothing is stored, and the selection IDs stay null.
    if ( objects.length + selectionBeforeAction.length
                         + selectionAfterAction.length > 0 ) {
      boolean canUseRootDocument = true ;

      canUseRootDocument = canUseRootDocument && considerRoot(selectionBeforeAction);
      // All three arrays must pass the check for IDs to be stored.
      canUseRootDocument = canUseRootDocument && considerRoot(objects);
      canUseRootDocument = canUseRootDocument && considerRoot(selectionAfterAction);

      if (canUseRootDocument) {
        objectIDs = new long[ objects.length ];
        for (int i=0; i < objectIDs.length ; i++) {
          objectIDs[i] = ((VectorSelectableNode)objects[i]).getID();
        }

        selectionBeforeActionIDs = new long[ selectionBeforeAction.length ];
        for (int i=0; i < selectionBeforeActionIDs.length ; i++) {
          selectionBeforeActionIDs[i] = ((VectorSelectableNode)selectionBeforeAction[i]).getID();
        }

        selectionAfterActionIDs = new long[ selectionAfterAction.length ];
        for (int i=0; i < selectionAfterActionIDs.length ; i++) {
          selectionAfterActionIDs[i] = ((VectorSelectableNode)selectionAfterAction[i]).getID();
        }

        // These clear only the local parameters; from here on the Action holds IDs resolved
        // through documentRoot, not the objects themselves.
        objects=null;
        selectionBeforeAction=null;
        selectionAfterAction=null;
      }
    } // we're using the root document

  }

  /**
      Removes elements of class match from an array of objects.
      @param objects the array of objects to clean
      @param match the class to remove if element's are instances
  */
  private static Object[] remove(Object[] objects, java.lang.Class match){
    // Same count-then-copy pattern; null elements are kept, since isInstance is false for null.
    int ctr=0;
    for(int i=0;i<objects.length;i++){
      if(!match.isInstance(objects[i])){
        ctr++;
      }
    }
    Object[] result=new Object[ctr];
    ctr = 0;
    for(int i=0;i<objects.length;i++){
      if(!match.isInstance(objects[i])){
        result[ctr++]=objects[i];
      }
    }
    return result;
  }

  /** Returns obj1 followed by the elements of obj2 from start to end (inclusive) which are
      not already in obj1.  Elements of obj2 found in obj1 are set to null.
      @param obj1 An array of objects to which some objects may be added.
      @param obj2 An array of objects, some of which are added to those in obj1.
   */
  private static Object[] add(Object[] obj1, Object[] obj2, int start, int end){
    // Elements of obj2 that are already in obj1 are set to null in place, so the caller's array is
    // modified. Matching uses identity, not equals.
    for(int i=start;i<=end;i++){
      for(int t=0;t<obj1.length;t++){
        if(obj1[t]==obj2[i]){
          obj2[i]=null;
        }
      }
    }
    int ctr=0;
    for(int i=start;i<=end;i++){
      if(obj2[i]!=null)ctr++;
    }
    // For example, obj1 of length 2 and a range of 3 elements, one of which is a duplicate, gives
    // a result of length 4.
    Object[] result=new Object[obj1.length+ctr];
    ctr=obj1.length;
    System.arraycopy(obj1,0,result,0,obj1.length);
    for(int i=start;i<=end;i++){
      if(obj2[i]!=null){
        result[ctr++]=obj2[i];
      }
    }


    return result;
  }

  /** Indicates whether the action should be performed on other objects in a tree.
  */
  private boolean considerTree = true;
  protected boolean isConsideringTree() {return considerTree;}

  /**
      Sets whether the selection after this action should include the
      VisualMember ancestors of the changed objects.
  */
  public void setConsideringTree( boolean ct ) {considerTree=ct;}

    /**
     * <p>Determines whether all elements are VectorSelectableNode
     * types which share the document root of this Action.</p>
     *
     * <p>If no document root is known yet, the root of the first node is
     * used as the common root.</p>
     */
  private boolean considerRoot(Object[] obj) {
    boolean canUseRootDocument = true ;
    for(int i=0; i<obj.length; i++) {
      if ( !( obj[i] instanceof VectorSelectableNode ) ) {
        canUseRootDocument = false ;
      } else {
        VectorSelectableNode v = (VectorSelectableNode) obj[i] ;
        TreeNode root = v.getRoot();
        // The first node seen fixes documentRoot for this Action, so later arrays must share that
        // same root.
        if (documentRoot == null) {
          if (root instanceof VectorSelectableNode) {
            documentRoot = (VectorSelectableNode) root;
          } else {
            canUseRootDocument = false;
          }
        } else {
          if (documentRoot != root) {
            canUseRootDocument = false;
          }
        }
      }
    }
    return canUseRootDocument ;
  }

  SelectionModel selectionModel;

  VectorSelectableNode documentRoot;

  long objectIDs [] ;

  long selectionBeforeActionIDs[] ;

  long selectionAfterActionIDs[] ;

  /**
      Returns an array of the repaintable objects which might have changed as a result of this
      Action.
      @see #getChangedObjects(boolean)
  */
  public Object[] getChangedObjects() {
    return getChangedObjects(true);
  }

  /**
      Returns an array of the repaintable objects which might have changed as result of this
      Action.
      @param throwExceptionIfMissing Whether a runtime exception should be thrown
      if a reference cannot be determined.  This is useful for detecting logical bugs within
      VectorSelectableNode objects and their relationship to this Action.
      @see VectorSelectableNode#getObjectID(long)
      @see VectorSelectableNode#isolateChildrenInDocument(Object[])
 */

  public Object[] getChangedObjects(boolean throwExceptionIfMissing) {
    // objectIDs is null when the constructor could not store IDs, and then no changed objects are
    // reported.
    if (objectIDs == null)
      return new Object[0] ;
    Object[] changed = new Object[objectIDs.length];
    for(int i = 0; i < changed.length; i++) {
      changed[i] = documentRoot.
                        getObjectID( objectIDs[i] ) ;
      // The lookup returns null for an ID no longer in the document; without the flag that null is
      // returned in the array.
      if ((changed[i] == null ) && throwExceptionIfMissing ) {
          System.err.println("Missing object ID " + objectIDs[i]);
          throw new NullPointerException( ) ;
      }
    }
    return changed;
  }

  /** @return an array of all objects contained within the parameter as well as their VisualMember ancestors.
  */
  protected static Object[] getPath(Object[] child) {
    Vector v = new Vector() ;
    for(int i=0; i<child.length; i++) {
      // Ancestors are added just after the first element that reaches them, and contains checks
      // keep each object only once.
      if (!v.contains(child[i])) {
        v.add (child[i]);
      }
      if (child[i] instanceof VisualMember) {
        VisualMember t=(VisualMember)child[i];
        while(t.getParent() instanceof VisualMember) {
          t = (VisualMember)t.getParent();
          if (!v.contains(t)) {
            v.add(t);
          }
        }
      }
    }
    return v.toArray();
  }

  /** @return an array of the repaintable objects which were selected before this Action was performed.
  */
  public Object[] getSelectionBeforeAction() {
    try {
    if( selectionBeforeActionIDs != null ) {
        Object[] obj =  new Object[selectionBeforeActionIDs.length] ;
        for( int i=0; i<obj.length ; i++ ) {
          obj[i] = documentRoot.getObjectID( selectionBeforeActionIDs[i]);
        }
        return( obj );
    }
}catch(RuntimeException e){
  System.err.println("This occurred while processing a "+getClass().getName());
  throw e;
}
    // Used only when selectionBeforeActionIDs is null; with no IDs stored, this returns an empty
    // array.
    return getChangedObjects();
  }

  /** @return an array of the repaintable objects which should be selected once this Action has been performed.
  */
  public Object[] getSelectionAfterAction() {
    if( selectionAfterActionIDs != null ) {
        Object[] obj =  new Object[selectionAfterActionIDs.length] ;
        for( int i=0; i<obj.length ; i++ ) {
          obj[i] = documentRoot.getObjectID( selectionAfterActionIDs[i]);
        }
        return( obj );
    } else {
        return getChangedObjects();
    }
  }

  /**
   * Performs the actual work of this Action; invoked by doAction().
   */
  protected abstract void doWork() throws Exception ;
  /**
   * Reverses the work of doWork(); invoked by undoAction().
   */
  protected abstract void undoWork() throws Exception ;

  /**
      Milliseconds the last action was completed.
  */
  long lastCompleted = 0;

  /**
      Milliseconds the action was started the last time it was run.
  */
  long lastStarted = 0;
  /** @return lastCompletion which contains the number of milliseconds the last action was completed.
  */
  public long getLastCompleted() {return lastCompleted;};
  /** @return lastStarted which contains the number of milliseconds this action was started.
  */
  public long getLastStarted() {return lastStarted;};

  private int state;
  public static final int
      STATE_WAITING  = 0,
      STATE_FINISHED = 1,
      STATE_WORKING  = 2,
      STATE_UNDONE   = 3;

  {
    state = STATE_WAITING;
  }

  public int getState() {
    return state;
  }

  protected void setLastCompleted(long newValue) {lastCompleted = newValue;};

  /** Particular Action types may override this method to tell
      whether they are visual or non-visual.
  */
  public boolean isVisual() {return true;}

  protected Vector listeners;

  public void setSelectionAfterAction(Object[] newObjects) {
    // A null array becomes an empty one, so the getter then returns no selection rather than the
    // changed objects.
    if(newObjects == null) {
  	  selectionAfterActionIDs = new long[0];
  	  return ;
  	}
    selectionAfterActionIDs = new long[newObjects.length] ;
    for(int i=0; i<newObjects.length; i++ ) {
      // A null element is rejected here; setSelectionBeforeAction has no such check and fails with
      // a ClassCastException or NullPointerException in the cast instead.
      if (newObjects[i] == null) {
        throw new java.lang.NullPointerException(
          "newObjects["+i+"] was null");
      }
      selectionAfterActionIDs[i] = ((VectorSelectableNode)newObjects[i]).getID();
    }
  }

  protected void setSelectionBeforeAction(Object[] newObjects) {
    if(newObjects == null) {
  	  selectionBeforeActionIDs = new long[0];
  	  return ;
  	}
    selectionBeforeActionIDs = new long[newObjects.length] ;
    for(int i=0; i<newObjects.length; i++ ) {
      selectionBeforeActionIDs[i] = ((VectorSelectableNode)newObjects[i]).getID();
    }
  }

  /** Does nothing; invoke doAction() to perform this Action.
      @see #doAction()
  */
  public void actionPerformed(ActionEvent e) {
  }

  /** Invoke this method whenever this Action should actually modify the system.
  */
  public final void doAction() throws Exception {
    // A finished Action is never performed twice; calling again does nothing. undoAction sets
    // STATE_UNDONE, which lets it run again.
    if(state == STATE_FINISHED) {
      return;
    }
    this.lastStarted = System.currentTimeMillis();
    try{
        state = STATE_WORKING;

        Rectangle r=null;
        // The bounds of the old selection are read before doWork so that the area it covered can
        // be repainted after it changes.
        Object[] preSelection=getSelectionBeforeAction();
        if(repaintable!=null){
          r=repaintable.getBounds(preSelection);
        }else if(Tech4Learning.isDebugging())
          SessionManager.printOnce("Warning: the repaintable for a \""+
            getClass().getName()+"\" was null...");

        if(selectionModel!=null){
          selectionModel.setSelection(preSelection);
        }

        // Canvases are stamped with the start time both before and after doWork, so objects that
        // doWork adds to or moves between canvases are also marked.
        notifyCanvases(lastStarted);
        doWork();
        state = STATE_FINISHED;
        Object[] postSelection=getSelectionAfterAction();
        if(repaintable!=null){
          // The old area is repainted only when there was a non-empty pre-selection.
          if((r!=null)&&(preSelection!=null)&&(preSelection.length>0)){
            repaintable.repaint(r);
          }
          repaintable.repaint(postSelection);
        }

        lastCompleted = System.currentTimeMillis();

        // Indicate the image paint buffer is dirty if appropriate.
        if (isVCPCacheDirty()) clearVCPCache();
        if(selectionModel!=null){
          // Selected objects are filtered through isolateChildrenInDocument before the selection
          // is set; the leading selection still comes from the unfiltered array.
          Object[]newSelection=VectorSelectableNode.isolateChildrenInDocument(postSelection);
          selectionModel.setSelection(newSelection);
          if((postSelection.length>0)&&(selectionModel.getLeadingSelection()==null)){
            selectionModel.setLeadingSelection(postSelection[0]);
          }
        }
        notifyCanvases(lastStarted);
        fireActionListeners();

        runHooks();
    } catch(RuntimeException r){
      System.err.println("An exception occurred while performing a "+getClass().getName());
      throw r;
    }
  }

  public final void undoAction() throws Exception {
    // As in doAction, repeated undo calls do nothing; unlike doAction, a RuntimeException here is
    // not logged with the class name.
    if(state == STATE_UNDONE) {
      return;
    }
    this.lastStarted = System.currentTimeMillis();
    state = STATE_WORKING;

    Rectangle r=null;

    // The bounds of the current selection are taken before undoWork so the area left behind can be
    // repainted.
    Object[] selection=new Object[0];
    if(selectionModel!=null){
      selection=selectionModel.getSelection();
    }
    if(repaintable!=null){
      r=repaintable.getBounds(selection);
    }

    undoWork();

    Object[] pre=getSelectionBeforeAction();
    if(repaintable!=null){
      if(r!=null){
        repaintable.repaint(r);
      }
      repaintable.repaint(pre);
    }
    state = STATE_UNDONE;
    lastCompleted = System.currentTimeMillis();
    // Indicate the image paint buffer is dirty if appropriate.
    if (isVCPCacheDirty()) clearVCPCache();
    notifyCanvases(lastStarted);
    fireActionListeners();

    if(selectionModel!=null){
      Object[]newArray=VectorSelectableNode.isolateChildrenInDocument(pre);
      selectionModel.setSelection(newArray);
      if((newArray.length>0)&&(selectionModel.getLeadingSelection()==null)){
        selectionModel.setLeadingSelection(newArray[0]);
      }
    }
    runHooks();
  }

  /** Sets the last modified time of the VisualCanvases of the changed objects.
  */
  protected void notifyCanvases(long time) {
    // Null entries, which stand for IDs that no longer resolve, are skipped.
    Object[] obj = getChangedObjects(false);
    VisualCanvas vc=null;
    for(int i=0; i<obj.length; i++) {
      if (obj[i] != null) {
        vc=null;
        if (obj[i] instanceof VisualMember) {
          vc = ((VisualMember)obj[i]).getCanvas();
        } else if (obj[i] instanceof VisualCanvas) {
          vc = (VisualCanvas) obj[i];
        } else if (obj[i] instanceof VisualCanvasGroup) {
          VisualCanvas[] canvases = ( (VisualCanvasGroup) obj[i]).getCanvases();
          for (int j = 0; j < canvases.length; j++) {
            canvases[j].setLastModifiedTime(time);
          }
        }
        if(vc!=null){
          vc.setLastModifiedTime(time);
        }
      }
    }
  }

  /** Fires the actionPerformed() method of all concrete implementations of ActionListeneres
      which have been added to this Action's internal vector.
  */
  protected void fireActionListeners(){
    if(listeners==null)return;
    for(int i=0;i<listeners.size();i++){
      ((ActionListener)listeners.get(i)).actionPerformed(
        new ActionEvent(this,0,(String)getValue("Name")));
    }
  }

  /** This method adds an ActionListener whose
      <CODE>actionPerformed()</CODE> method will be called after this Action is finished.
      @see #doAction()
  */
  public void addActionListener(ActionListener listener){
    if(listeners==null)listeners=new Vector();
    listeners.add(listener);
  }

  /** Removes the specified ActionListener from this Vector of objects that should be
      notified when this Action is performed.
  */
  public void removeActionListener(ActionListener listener){
    if(listeners==null)return;
    listeners.remove(listener);
  }

  Repaintable repaintable;

  public Repaintable getRepaintable(){return repaintable;}

  // The files this Action created, which the finalize() method
  // will delete.
  protected Vector filesICreated;

  /** Invoke this method to clear the image cache of the VisualCanvasPanel to
      denote that the image paint buffer is dirty.
  */
  protected void clearVCPCache() {
    Frame frame=docEditor.getRootFrame();
    if(frame instanceof ApplicationFrame){
      ApplicationFrame af=(ApplicationFrame)frame;
      VisualCanvasPanel vcp=af.getVisualCanvasPanel();
      if(vcp!=null){
        vcp.clearCache();
      }
    }
  }

  /** Sets the values for a particular name and short-desc and long-desc into the
      contained putValue()
  */
  public void setBasics(String name,String shortDesc, String longDesc){
    putValue(NAME,name);
    putValue(SHORT_DESCRIPTION,shortDesc);
    putValue(LONG_DESCRIPTION,longDesc);
  }

  /** Sets the values for a particular name and short-desc and long-desc into the
      contained putValue().
  */
  public void setBasics(String name,String iconName,
                        String shortDesc, String longDesc){
    putValue(NAME,name);
    if(iconName!=null)
      putValue(SMALL_ICON,ImageUtilities.getIcon(iconName));
    putValue(SHORT_DESCRIPTION,shortDesc);
    putValue(LONG_DESCRIPTION,longDesc);
  }

  /** Sets the values for a particular name and short-desc and long-desc into the
      contained putValue().
  */
  public void setBasics(String name,Image i,String shortDesc, String longDesc){
    putValue(NAME,name);
    if(i!=null)
      putValue(SMALL_ICON,ImageUtilities.getIcon(i));
    putValue(SHORT_DESCRIPTION,shortDesc);
    putValue(LONG_DESCRIPTION,longDesc);
  }

  /**
    Accumulates the earlierAction onto the current action which has the undoable data
    so that when the earlierAction is undone, this Action will then be undone.
  */
  protected abstract boolean concatenateAfter(Action earlierAction) ;

  /** Concatenates an earlier action of the same class into this one, if both changed the same objects.
      @param earlierAction The earlier action that should merge into this Action if possible.
      @return true if it is possible to concatenate the earlierAction into this Action.
      @see #concatenateAfter(Action)
  */
  public final boolean concatenate(Action earlierAction){
    // Two Actions merge only if they are of the same class and both changed the same objects in
    // any order, matched by equals. Two empty lists always pass on to concatenateAfter.
    if(earlierAction==null)return false;
    if(!earlierAction.getClass().equals(this.getClass()))return false;

    Object[] objects1=getChangedObjects(false);
    Object[] objects2=earlierAction.getChangedObjects(false);

    if(((objects1==null)||(objects1.length==0))
      &&((objects2==null)||(objects2.length==0))){
      return concatenateAfter(earlierAction);
    }

    if((objects1==null)||(objects2==null))
      return concatenateAfter(earlierAction);

    // Equal lengths with a membership check from one side only: duplicates in objects1 may match a
    // single element in objects2.
    if(objects1.length!=objects2.length)return false;

    for(int i=0;i<objects1.length;i++){
      boolean hit=false;
      for(int t=0;t<objects2.length;t++){
        if((objects1[i]==null)&&(objects2[t]==null)){
          hit=true;
          t=objects2.length;
        } else if((objects1[i]!=null)&&(objects2[t]!=null)){
          if(objects1[i].equals(objects2[t])){
            hit=true;
            t=objects2.length;
          }
        }
      }
      if(!hit)return false;
    }
    return concatenateAfter(earlierAction);
  }

  /** This method reads an object from a file, closes the necessary streams and
      returns a reference to the new object.
      @throws NullPointerException if the File was null.
      @throws RuntimeException if an error occurs while reading, for example if the File didn't exist.
  */
  public static Object readObject(File file){
    if(file==null){
      throw new NullPointerException("No file was provided to read.");
    }
    try{
      // The streams are closed only on success; on an exception, they are left for the garbage
      // collector.
      java.io.FileInputStream fileIn= new java.io.FileInputStream(file);
      java.io.ObjectInputStream objectIn= new java.io.ObjectInputStream(fileIn);
      Object obj=objectIn.readObject();
      objectIn.close();
      fileIn.close();
      return obj;
    }catch(Exception e){
      ErrorManager.println(e);
      throw new RuntimeException("An error occurred while uncaching the removed objects.");
    }
  }

  /**
     This method insures files are deleted if the object is deleted
  */
  protected void finalize() {
    // Temporary files made by writeObject(Object) live as long as this Action and are deleted only
    // when it is finalized.
    if(filesICreated!=null){
      for(int i=0;i<filesICreated.size();i++){
        java.io.File file=(java.io.File)filesICreated.get(i);
        file.delete();
      }
    }
  }

  /** This method writes an object to a new temporary file, closes the necessary streams and
      returns the File object.  The file is deleted when this Action is finalized.
      @throws RuntimeException if an error occurs during the process.
  */
  public java.io.File writeObject(Object object) {
    try{
      // The file is recorded for deletion before it is written, so it is still removed at
      // finalization even if writing fails.
      File file=FileManager.createTempFile();
      if(this.filesICreated==null){
        filesICreated=new Vector();
      }
      filesICreated.add(file);
      return writeObject(object,file);
    } catch(Exception e){
      ErrorManager.println(e);
      throw new RuntimeException("An error occurred while caching the removed objects.");
    }
  }

  /** This method writes an object to the file provided, closes the necessary streams and
      returns the File object,  The file may have previously existed and will be replaced.
      @throws RuntimeException if an error occurs during the process, such as an invalid filename
      and replacing a file which may have previously existed.
  */
  public java.io.File writeObject(Object object, java.io.File file) {
    try{
      java.io.FileOutputStream fileOut= new java.io.FileOutputStream(file);
      java.io.ObjectOutputStream objectOut= new java.io.ObjectOutputStream(fileOut);
      objectOut.writeObject(object);
      objectOut.close();
      fileOut.close();
      return file;
    }
    catch(Exception e){
        ErrorManager.println(e);
        throw new RuntimeException("An error occurred while caching the removed objects.");
    }
  }

  int actionMode=-1;
  public void setActionMode(int actionMode){
    this.actionMode=actionMode;
  }
  public int getActionMode(){
    return actionMode;
  }

  static Class visualMemberClass;
}
