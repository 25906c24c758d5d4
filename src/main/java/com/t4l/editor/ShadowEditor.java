package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.DropShadowState;
import com.t4l.awt.HasDropShadow;
import com.t4l.awt.action.SetShadowAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualScrollPane;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * Base for editors that read and change drop shadows of the current selection. Reads fall back to
 * fixed defaults when nothing shadowed is selected; writes go through the document's action
 * manager so they can be refused by the edit lock.
 */
public abstract class ShadowEditor extends Editor {

    /**
     * True when the "os.name" system property contains "mac", compared case-insensitively. This is
     * evaluated once, when the class loads.
     */
    public static final boolean usingMac =
        (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1);
    
    DocumentManager docManager; 
    private Vector registeredTypes;
    
    public ShadowEditor(SelectionModel selectionModel, DocumentManager docManager) {
        super(selectionModel);
        this.docManager = docManager;
        
        // The panel is refreshed only for SetShadowAction events, so shadow changes made
        // elsewhere, including undo, still show up.
        docManager.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() instanceof SetShadowAction) {
                    updatePanel();
                }
            }
        });
        
    }
    
    /**
     * Editable objects implement this method to determine whether 
     * they want to show a panel.
     */
    public boolean shouldShow() {
        Object[] obj = getSelectionModel().getLeafObjects();
        for (int i=0; i<obj.length; i++) {
            if (! acceptsObject(obj[i]))
                return false;
        }
        return true;
    }
        
    /**
     * Check if the object can be shadowed.
     */    
    public boolean acceptsObject(Object obj) {
        return (obj instanceof HasDropShadow);
    }
    
    /**
     * Records the shadow state of the object and, recursively, of its
     * children. A null object clears all recorded shadow types.
     * 
     * @param obj to record
     */
    public void recordShadow(Object obj) {
        // Class names are collected lazily, and each name is stored only once. The list keeps
        // growing across calls so that a later null call knows every key it has to clear.
        if (registeredTypes == null)
            registeredTypes = new Vector();
        
        String key = null;
        if (obj != null) {
            key = obj.getClass().getName();
            if (!registeredTypes.contains(key))
                registeredTypes.add(key);
        }
        
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        
        // The key is "shadow." plus the runtime class name, so all objects of one class share a
        // single slot. The object visited last in the recursion wins that slot.
        if (obj instanceof HasDropShadow)
            docEditor.set("shadow." + key,  new DropShadowState((HasDropShadow) obj));
        else if (obj == null && docEditor != null) {
            for (int j=0; j<registeredTypes.size(); j++) {
                key = (String) registeredTypes.get(j);
                docEditor.set("shadow." +key,  null);                        
            }
        }
        
        if (obj instanceof TreeNode) {
            TreeNode t = (TreeNode) obj;
            
            int i = t.getChildCount();
            // Only the first getRealChildCount() children are visited, so any extra children that
            // getChildCount() reports beyond that count are skipped.
            if (t instanceof VectorSelectableNode) {
                // only visit the real children of the node
                i = ((VectorSelectableNode) t).getRealChildCount();
            }
            
            for (int j=0; j<i; j++)
                recordShadow(t.getChildAt(j)); 
        }
        

        
    }
    
    /**
     * Finds a case in the selection model that is and instance of HasDropShadow
     * 
     * @return selected object, cast to the appropriated interface
     */
    public HasDropShadow getShadowObject() {
        Object obj = selectionModel.getLeadingSelection();
        // A scroll pane stands for its first child, so a wrapped shadowed object is still found.
        if (obj instanceof VisualScrollPane)
            obj = ((VisualScrollPane)obj).getChildAt(0);
         
        if (obj instanceof HasDropShadow) 
            return (HasDropShadow) obj;
        
        // The leading selection takes priority. Otherwise the first HasDropShadow in selection
        // order is used, and here scroll panes are not unwrapped.
        Object[] s = selectionModel.getSelection(); 
        
        for (int i=0; i<s.length; i++) {
            if (s[i] instanceof HasDropShadow) {
                return (HasDropShadow) s[i];
            }
        }
        
        return null;
    }
    
    /**
     * Finds all cases in the selection model that are an instance of HasDropShadow
     * 
     * @return selected objects, cast to the appropriated interface
     */
    public HasDropShadow[] getShadowObjects() {
        Vector v = new Vector();
        Object[] s = selectionModel.getSelection(); 
        
        for (int i=0; i<s.length; i++) {
            Object obj = s[i];
            if (obj instanceof VisualScrollPane)
                obj = ((VisualScrollPane)obj).getChildAt(0);
             
            if (obj instanceof HasDropShadow) 
                v.add(obj);
        }
        
        // This returns null rather than an empty array when nothing qualifies.
        if (v.size() == 0) return null;
        
        return (HasDropShadow[]) v.toArray(new HasDropShadow[v.size()]);
    }    
        
    
    /**
     * Get current shadow state
     * 
     * @return true if the current shadow object has an active shadow
     */     
    public boolean isShadowActive() {
        HasDropShadow hds = getShadowObject();
        if (hds == null) return false;
        return hds.isShadowActive();
    }
    
    /**
     * Check if the Shadow changes are available to the entire document
     * 
     * @return true if angle values are stored to the root node.
     */
    public boolean isGlobal() {
        HasDropShadow hds = getShadowObject();
        // The shadow counts as global when the root of the object's tree holds a "shadow angle"
        // value. Only VectorSelectableNode objects can be global.
        if (hds instanceof VectorSelectableNode) {
            VectorSelectableNode root = (VectorSelectableNode)((VectorSelectableNode)hds).getRoot();
            if (root.getValue("shadow angle") != null)
                return true;
        }  
        return false;
    }  
    
    /**
     * Get current shadow color if any. Gray by default 
     */
    public Color getShadowColor() {
        HasDropShadow hds = getShadowObject();
        if (hds == null) return Color.gray;
        return hds.getShadowColor();
    }
    
    /**
     * Get current shadow alpha. 1 by default 
     */    
    public float getShadowAlpha() {
        HasDropShadow hds = getShadowObject();
        if (hds == null) return 1f;
        return hds.getShadowAlpha();
    }

    /**
     * Get current shadow Diffusion. 0.5 by default 
     */     
    public float getShadowDiffusion() {
        HasDropShadow hds = getShadowObject();
        if (hds == null) return .5f;
        return hds.getShadowDiffusion();
    }     
    
    /**
     * Shadow 'radial' offset. 0.5 by default 
     */
    public float getShadowOffset() {
        HasDropShadow hds = getShadowObject();
        if (hds == null) return .5f;
        return hds.getShadowOffset();
    }

    /**
     * Shadow angle. 0 by default 
     */    
    public float getShadowTheta() {
        HasDropShadow hds = getShadowObject();
        if (hds == null) return 0;
        return hds.getShadowTheta();
    }
    
    
    /**
     * Sets the active state of the object(s), respecting the edit lock.
     * 
     * @param b
     */
    public void setShadowActive(boolean b) {
    	// A null event key is passed on to the overload.
    	setShadowActive(b, null);
    	
    }
    
    /**
     * Sets the active state of the object(s), respecting the edit lock.
     * 
     * @param b
     */
    public void setShadowActive(boolean b, Object eventKey) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        // A LockedException is swallowed, so a locked document leaves the shadow unchanged without
        // any signal to the caller.
        try {
            SetShadowAction action = new SetShadowAction(docEditor, getShadowObjects(), b, eventKey);            
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) {}        
    }
    
    
    /**
     * Sets the Shadow color of the object, respecting the edit lock.
     *
     *@param color
     */
    public void setShadowColor(Color color, Object eventKey) {
        // In global mode a single property change becomes a full setShadow call. The other
        // properties come from the current object, and active is forced to true.
        if (isGlobal()) {
            setShadow(true, true, getShadowAlpha(), getShadowDiffusion(), color, getShadowTheta(), getShadowOffset(), eventKey);
            return;
        }
            
        
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        HasDropShadow hds = getShadowObject();

        // Unlike the getters, the setters throw when nothing shadowed is selected.
        if (hds == null) throw new RuntimeException("No shadowed object is in the current selection.");
        
        try {
            SetShadowAction action = new SetShadowAction(docEditor, color, eventKey);            
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) {}
    }       
    
    /**
     * Sets the Shadow alpha of the object, respecting the edit lock.
     *@param alpha
     */
    public void setShadowAlpha(float alpha, Object eventKey) {
        if (isGlobal()) {
            setShadow(true, true, alpha, getShadowDiffusion(), getShadowColor(), getShadowTheta(), getShadowOffset(), eventKey);
            return;
        }

        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        HasDropShadow hds = getShadowObject();

        if (hds == null) throw new RuntimeException("No shadowed object is in the current selection.");
        
        try {
            // The int argument appears to choose which float property the action sets: 2 is used
            // for alpha here and 1 for diffusion below. The two calls must keep different values.
            SetShadowAction action = new SetShadowAction(docEditor, alpha, SetShadowAction.TYPE_OPACITY, eventKey);            
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) {}
    }   
    
    /**
     * Sets the Shadow Diffusion of the object, respecting the edit lock.
     *@param diffusion
     */
    public void setShadowDiffusion(float diffusion, Object eventKey) {
        if (isGlobal()) {
            setShadow(true, true, getShadowAlpha(), diffusion, getShadowColor(), getShadowTheta(), getShadowOffset(), eventKey);
            return;
        }

        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        HasDropShadow hds = getShadowObject();

        if (hds == null) throw new RuntimeException("No shadowed object is in the current selection.");
        
        try {
            SetShadowAction action = new SetShadowAction(docEditor, diffusion, SetShadowAction.TYPE_DIFFUSION, eventKey);            
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) {}
    }   
    
    /**
     * Sets the Shadow offset and angle of the object, respecting the edit lock.
     *
     *@param offset
     *@param angle
     */
    public void setShadowPosition(float offset, float angle, Object eventKey) {
        if (isGlobal()) {
            setShadow(true, true, getShadowAlpha(), getShadowDiffusion(), getShadowColor(), angle, offset, eventKey);
            return;
        }


        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        HasDropShadow hds = getShadowObject();

        if (hds == null) throw new RuntimeException("No shadowed object is in the current selection.");
        
        try {
            SetShadowAction action = new SetShadowAction(docEditor, offset, angle, eventKey);            
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) {}
    }       
        
    /**
     * Sets multiple shadow properties at the same time
     */
    public void setShadow(boolean global,
                                                boolean active, 
                                                float transparency, 
                                                float diffusion, 
                                                Color color, 
                                                float angle, 
                                                float displacement,
                                                Object eventKey) {



        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        // The action is built from the document editor only, so it is expected to work out its own
        // targets.
        HasDropShadow hds = getShadowObject();

        if (hds == null) throw new RuntimeException("No shadowed object is in the current selection.");
        
        try {
            SetShadowAction action = new SetShadowAction(docEditor, global, active, transparency, diffusion, color, angle, displacement, eventKey);
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) {}
    }
    
}
