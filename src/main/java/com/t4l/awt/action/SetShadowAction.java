/*
 * Applies and undoes changes to the drop-shadow settings of a set of objects. A type code picks
 * which property group changes, or all properties change at once. The selection-based constructors
 * first narrow the editor's selected leaf objects to those with shadows, then pass them to a
 * matching array constructor that fixes the type and values. On its first run, doWork saves each
 * object's shadow state by ID, optionally rewrites the document-wide shadow values held on the
 * tree root, and then sets the new values on each object. undoWork restores the saved states and
 * root values. Actions that share an event key and type merge, so one undo covers the whole
 * series.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.DropShadowState;
import com.t4l.awt.HasDropShadow;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;

import java.awt.Color;
import java.util.Hashtable;

public class SetShadowAction extends Action{
    /**
     * Type codes choose which fields doWork reads and which setters it calls on each object.
     */
    static public final int TYPE_ACTIVATE=0;
    static public final int TYPE_DIFFUSION=1;
    static public final int TYPE_OPACITY=2;
    static public final int TYPE_POSITION=3;
    static public final int TYPE_COLOR=4;
    static public final int TYPE_ALL_PROPERTIES=5;

    /**
     * Maps each object's ID, boxed as a Long, to the shadow state saved before the first doWork.
     * It is null until then, and a merge replaces it with the earlier action's map.
     */
    Hashtable originals;
    int type;
    /**
     * A null key keeps this action from merging with any other.
     */
    Object eventKey;
    float transparency;
    float diffusion;
    Color color;
    float angle;
    float displacement;
    boolean active;
    /**
     * When true, the values are also stored on the tree root as document-wide shadow settings.
     * Only TYPE_ALL_PROPERTIES uses this.
     */
    boolean global;
    /**
     * Holds the root's shadow values from before doWork. It stays null if the root had no "shadow
     * angle" entry, and undo then clears the root keys instead.
     */
    DropShadowState originalGlobalState;

    public SetShadowAction(DocumentEditor docEditor,float displacement,float angle,Object eventKey) throws LockedException
    {  
        this(docEditor,isolateShadowedObjects(docEditor.getSelectionModel().getLeafObjects()),displacement,angle,eventKey);
    }
    
    public SetShadowAction(DocumentEditor docEditor,HasDropShadow[] obj,float displacement,float angle,Object eventKey) throws LockedException
    {  
        super(docEditor,obj);
        type=TYPE_POSITION;
        this.displacement=displacement;
        this.angle=angle;
        this.eventKey=eventKey;
    }

    public SetShadowAction(DocumentEditor docEditor,float value,int type,Object eventKey) throws LockedException
    {
        this(docEditor,isolateShadowedObjects(docEditor.getSelectionModel().getLeafObjects()),value,type,eventKey);
    }

    /**
     * The single float goes to transparency for TYPE_OPACITY and to diffusion for every other type
     * code. For example, (TYPE_DIFFUSION, 0.3) sets diffusion to 0.3.
     */
    public SetShadowAction(DocumentEditor docEditor,HasDropShadow[] obj,float value,int type,Object eventKey) throws LockedException
    {
        super(docEditor,obj);
        this.type=type;
        switch(type){
            case TYPE_OPACITY:
                transparency=value;
                break;
            default:
                diffusion=value;
                break;
        }
        this.eventKey=eventKey;
    }

    public SetShadowAction(DocumentEditor docEditor,Color c,Object eventKey) throws LockedException
    {
        this(docEditor,isolateShadowedObjects(docEditor.getSelectionModel().getLeafObjects()),c,eventKey);
    }

    public SetShadowAction(DocumentEditor docEditor,HasDropShadow[] obj,Color c,Object eventKey) throws LockedException
    {
        super(docEditor,obj);
        type=TYPE_COLOR;
        color=c;
        this.eventKey=eventKey;
    }

    public SetShadowAction(DocumentEditor docEditor,boolean active) throws LockedException
    {
        // A null event key means this action never merges.
        this(docEditor,isolateShadowedObjects(docEditor.getSelectionModel().getLeafObjects()),active,null);
    }
    
    public SetShadowAction(DocumentEditor docEditor,boolean active,Object eventKey) throws LockedException
    {  
        this(docEditor,isolateShadowedObjects(docEditor.getSelectionModel().getLeafObjects()),active,eventKey);
    }
    
    public SetShadowAction(DocumentEditor docEditor,HasDropShadow[] obj,boolean active,Object eventKey) throws LockedException
    {  
        super(docEditor,obj);
        type=TYPE_ACTIVATE;
        this.active=active;
        this.eventKey=eventKey;
    }

    public SetShadowAction(DocumentEditor docEditor,boolean global,boolean active,float transparency,float diffusion,Color color,float angle,float displacement,Object eventKey) throws LockedException
    {
        this(docEditor,isolateShadowedObjects(docEditor.getSelectionModel().getLeafObjects()),global,active,transparency,diffusion,color,angle,displacement,eventKey);
    }
    
    public SetShadowAction(DocumentEditor docEditor,HasDropShadow[] obj,boolean global,boolean active,float transparency,float diffusion,Color color,float angle,float displacement,Object eventKey) throws LockedException
    {  
        super(docEditor,obj);
        type=TYPE_ALL_PROPERTIES;
        this.transparency=transparency;
        this.diffusion=diffusion;
        this.color=color;
        this.global=global;
        this.angle=angle;
        this.displacement=displacement;
        this.active=active;
        this.eventKey=eventKey;
    }
    
    public boolean isVCPCacheDirty()
    {
        return global;
    }

    /**
     * The cast throws if the other action is not a SetShadowAction. Merging needs both keys to be
     * non-null and equal, and both types to match.
     */
    public boolean concatenateAfter(Action action){
        SetShadowAction other=(SetShadowAction)action;
        if(other.eventKey==null || eventKey==null){return false;};
        if(!other.eventKey.equals(eventKey)){
            return false;
        }
        else{
            if(type!=other.type){return false;}
            //keep the earlier action's saved state so undo restores what was there before the merged series
            originals=other.originals;
            originalGlobalState=other.originalGlobalState;
            return true;
        }
    }
    
    /**
     * Uses two passes: one counts the matches so the array can be sized exactly, and one fills it.
     * For an array of three where only the first and third implement HasDropShadow, it returns
     * those two in their original order. Null entries fail instanceof and are skipped.
     */
    static public HasDropShadow[] isolateShadowedObjects(Object[] array){
        int ctr=0;
        for(int i=0;i<array.length;i++){
            if(array[i] instanceof HasDropShadow){ctr++;}
        }
        HasDropShadow[] shadowed=new HasDropShadow[ctr];
        ctr=0;
        for(int i=0;i<array.length;i++){
            if(array[i] instanceof HasDropShadow){shadowed[ctr++]=(HasDropShadow)array[i];}
        }
        return shadowed;
    }
    
    public void doWork(){
        Object[] obj=getChangedObjects();
        // The snapshot is taken only once, so a redo or a merged action keeps the state from
        // before the first change.
        if(originals==null){
            originals=new Hashtable();
            for(int i=0;i<obj.length;i++){
                // Each changed object must also be a VectorSelectableNode, because its ID keys the
                // snapshot.
                VectorSelectableNode s=((VectorSelectableNode)obj[i]);
                originals.put(new Long(s.getID()),new DropShadowState((HasDropShadow)obj[i]));
            }
        }
        // Only the all-properties type touches the root, and only when the first changed object is
        // a tree node whose root is also a SelectableTreeNode.
        if(type==TYPE_ALL_PROPERTIES && obj.length>0 && obj[0] instanceof SelectableTreeNode){
            SelectableTreeNode n=(SelectableTreeNode)obj[0];
            if(n.getRoot() instanceof SelectableTreeNode){
                boolean invalidate=false;
                SelectableTreeNode root=(SelectableTreeNode)n.getRoot();
                // A "shadow angle" entry marks the root as holding global settings. Any other key
                // that is missing or not of the expected type falls back to the defaults below.
                if(root.getValue("shadow angle")!=null){
                    float oldAlpha=.5f,oldDiffusion=.5f,oldAngle=2.3561945f,oldOffset=12.5f;
                    Color oldColor=Color.black;
                    if(root.getValue("shadow alpha") instanceof Number){oldAlpha=((Number)root.getValue("shadow alpha")).floatValue();}
                    if(root.getValue("shadow blur") instanceof Number){oldDiffusion=((Number)root.getValue("shadow blur")).floatValue();}
                    if(root.getValue("shadow angle") instanceof Number){oldAngle=((Number)root.getValue("shadow angle")).floatValue();}
                    if(root.getValue("shadow offset") instanceof Number){oldOffset=((Number)root.getValue("shadow offset")).floatValue();}
                    if(root.getValue("shadow color") instanceof Color){oldColor=(Color)root.getValue("shadow color");}
                    originalGlobalState=new DropShadowState(oldAlpha,oldDiffusion,oldColor,oldAngle,oldOffset,true);
                    // Invalidation happens only when a differing value is about to be written. If
                    // all five stored values equal the new ones, nothing is repainted.
                    if(global){
                        if(oldAlpha!=transparency){invalidate=true;}
                        if(oldDiffusion!=diffusion){invalidate=true;}
                        if(oldAngle!=angle){invalidate=true;}
                        if(oldOffset!=displacement){invalidate=true;}
                        if(!oldColor.equals(color)){invalidate=true;}
                    }
                }
                else if(global){invalidate=true;}
                // Invalidation runs once before the root values change and once after, so the
                // repaint requests and shadow invalidation cover both the old and the new
                // settings.
                if(invalidate){invalidate((VectorSelectableNode)root);}
                if(global){
                    root.setValue("shadow angle",new Float(angle));
                    root.setValue("shadow blur",new Float(diffusion));
                    root.setValue("shadow alpha",new Float(transparency));
                    root.setValue("shadow offset",new Float(displacement));
                    root.setValue("shadow color",color);
                }
                else{
                    // Without global, all five keys are cleared, so a later doWork or undo finds
                    // no "shadow angle" entry.
                    root.setValue("shadow angle",null);
                    root.setValue("shadow blur",null);
                    root.setValue("shadow alpha",null);
                    root.setValue("shadow offset",null);
                    root.setValue("shadow color",null);
                }
                if(invalidate){invalidate((VectorSelectableNode)root);}
            }
        }
        // The per-object setters run after the root update, whatever type is set.
        for(int i=0;i<obj.length;i++){
            switch(type){
                case TYPE_ACTIVATE:
                    ((HasDropShadow)obj[i]).setShadowActive(active);
                    break;
                case TYPE_DIFFUSION:
                    ((HasDropShadow)obj[i]).setShadowDiffusion(diffusion);
                    break;
                case TYPE_OPACITY:
                    ((HasDropShadow)obj[i]).setShadowAlpha(transparency);
                    break;
                // Position always sets both offset and angle together.
                case TYPE_POSITION:
                    ((HasDropShadow)obj[i]).setShadowOffset(displacement);
                    ((HasDropShadow)obj[i]).setShadowTheta(angle);
                    break;
                case TYPE_COLOR:
                    ((HasDropShadow)obj[i]).setShadowColor(color);
                    break;
                case TYPE_ALL_PROPERTIES:
                    ((HasDropShadow)obj[i]).setShadowActive(active);
                    ((HasDropShadow)obj[i]).setShadowAlpha(transparency);
                    ((HasDropShadow)obj[i]).setShadowDiffusion(diffusion);
                    ((HasDropShadow)obj[i]).setShadowOffset(displacement);
                    ((HasDropShadow)obj[i]).setShadowTheta(angle);
                    ((HasDropShadow)obj[i]).setShadowColor(color);
                    // TYPE_ALL_PROPERTIES sets active, alpha, diffusion, offset, angle and color
                    // in turn. Other codes set only their own properties, and an unknown code sets
                    // nothing.
                    break;
            }
        }
    }
    /**
     * Needs originals from an earlier doWork. Each object's state is looked up by its ID and
     * written back onto the object.
     */
    public void undoWork(){
        Object[] obj=getChangedObjects();
        VectorSelectableNode root=null;
        for(int i=0;i<obj.length;i++){
            VectorSelectableNode s=((VectorSelectableNode)obj[i]);
            // The root is taken from the first object. An empty change list leaves it null, which
            // skips the root restore.
            if(i==0){root=(VectorSelectableNode)s.getRoot();}
            DropShadowState state=(DropShadowState)originals.get(new Long(s.getID()));
            state.set((HasDropShadow)s);
        }
        if(root!=null && type==TYPE_ALL_PROPERTIES){
            boolean invalidate=false;
            // Any setValue call that returns true marks the tree for a single invalidation pass
            // after all five keys are restored.
            if(originalGlobalState==null){
                if(root.setValue("shadow angle",null)){invalidate=true;}
                if(root.setValue("shadow blur",null)){invalidate=true;}
                if(root.setValue("shadow alpha",null)){invalidate=true;}
                if(root.setValue("shadow offset",null)){invalidate=true;}
                if(root.setValue("shadow color",null)){invalidate=true;}
            }
            else{
                if(root.setValue("shadow angle",new Float(originalGlobalState.getAngle()))){invalidate=true;}
                if(root.setValue("shadow blur",new Float(originalGlobalState.getDiffusion()))){invalidate=true;}
                if(root.setValue("shadow alpha",new Float(originalGlobalState.getTransparency()))){invalidate=true;}
                if(root.setValue("shadow offset",new Float(originalGlobalState.getDisplacement()))){invalidate=true;}
                if(root.setValue("shadow color",originalGlobalState.getColor())){invalidate=true;}
            }
            if(invalidate){invalidate(root);}
        }
    }
    /**
     * Walks the subtree depth-first over the real children. Each node that has a shadow is
     * repainted and its shadow invalidated, and nodes without one are still descended into.
     */
    private void invalidate(VectorSelectableNode n){
        if(n instanceof HasDropShadow){
            getDocumentEditor().getRepaintable().repaint(n);
            ((HasDropShadow)n).invalidateShadow();
        }
        for(int i=0;i<n.getRealChildCount();i++){
            VectorSelectableNode c=(VectorSelectableNode)n.getChildAt(i);
            invalidate(c);
        }                       
    }
}
