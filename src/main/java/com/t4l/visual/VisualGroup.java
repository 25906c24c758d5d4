/*
 * Keeps a set of visual members as tree children and treats them as one member. The outline is the
 * union of the children's transformed outlines and strokes, stored in the property map; the
 * transformed outline and bounds are built from it on demand and cleared whenever it changes.
 * Painting can go through a pooled offscreen image, which is reused while the zoom does not grow
 * and the needed pixel area still fits. Static helpers pick a group subclass from the member types
 * and build or break up groups in a canvas or selection. Buttons and ungroupable groups push
 * transforms into their children, and locking spreads to every descendant.
 */
package com.t4l.visual;

import com.t4l.TechnicalException;
import com.t4l.action.LockedException;
import com.t4l.awt.EfficientArea;
import com.t4l.awt.Fillable;
import com.t4l.awt.Flippable;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledStroke;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.html.StyleSheetManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.ResourceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.action.GroupAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Children must be VisualMembers (see canAcceptChild); the group's own drawing comes from the
 * children, either painted directly or copied from the cached image.
 */
public class VisualGroup extends VisualMember implements Serializable, Flippable
{
	 /**
	  * Mutable global switch, read on deserialization and in the main constructor; when true, each
	  * group built or read then calls setHidingChildren(true).
	  */
	 public static boolean HIDE_CHILDREN_OF_GROUPS = false;
	 
    /**
     * Property key for a Boolean button flag; a missing value reads as false, and setting it
     * through setValue(key, v) re-runs proofButton.
     */
    public static final  String IS_BUTTON = "button";
    /**
     * Stored on each child when a group is first made without XML, so switching the group shadow
     * off can give the child back its recorded shadow state.
     */
    private static final String WAS_SHADOW_ACTIVE = "was shadow active";
    /**
     * Holds the union of the children's transformed shapes in the group's own space, before the
     * group transform is applied; it is kept as a GeneralPath wherever this class rebuilds or
     * normalizes it.
     */
    protected static final String UNTRANSFORMED_OUTLINE_KEY = "untransformed member outline";
    /**
     * Cache of the untransformed outline passed through getTransform(); cleared by clearCachedInfo
     * and rebuilt lazily by getTransformedOutline.
     */
    private   static final String   TRANSFORMED_OUTLINE_KEY = "transformed member outline";
    /**
     * Cache of the bounding box of the transformed outline, built lazily by getTransformedBounds.
     */
    private   static final String      TRANSFORMED_BOUNDS_KEY = "transformed member bounds";

    /**
     * The painted image field is transient, so only the member data written by the base helper is
     * serialized.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException { super.writeObjectData(out); }

    private void readObject(java.io.ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // Restores member data first, so the hide flag below is applied to the group after its
        // state is back.
        super.readObjectData(in);

			if (HIDE_CHILDREN_OF_GROUPS)
	            setHidingChildren(true);
    }

    /**
     * Returns a new VisualTextGroup built from this group by its copy constructor.
     */
    public VisualGroup deriveHasFont() { return new VisualTextGroup(this); }    

    public void flipHorizontal(Rectangle2D r)
    {
        // Each direct child is flipped about the same rectangle; the group's own transform and
        // cached outline are not touched here.
        for(int i = 0; i < getRealChildCount(); i++)
            ((VisualMember)getChildAt(i)).flipHorizontal(r);
    }

    public void flipVertical(Rectangle2D r)
    {
        for(int i = 0; i < getRealChildCount(); i++)        
            ((VisualMember)getChildAt(i)).flipVertical(r);
    }

    public static VisualGroup read(XMLTag tag, Hashtable resources, FeedbackMonitor pm)
    {
        // Collects the members built from the tag's child elements, in document order.
        Vector v = new Vector();        
        for(int i = 0; i < tag.getTagCount(); i++)
        {
            XMLTag t = tag.getTag(i);
            // The name is lower-cased first, so tags such as "Child" or "CHILD" also count as
            // children.
            if(t.getName().toLowerCase().equals("child"))
            {
                VisualMember m = VisualMember.createVisualMember(t, resources, pm);
                v.add(m);
                // Image members refresh their cached preview right away, before they are grouped.
                if(m instanceof VisualImage)
                    ((VisualImage)m).resampleCachedPreview(true);
            }
        }
        
        Object[] children = v.toArray(new Object[v.size()]);
	    // Passing the tag makes the constructor load the group's stored keys and stored outline
	    // instead of starting fresh.
	    VisualGroup g = group(children, tag, resources);

	    // A button does not keep the outline stored in the XML; it rebuilds it from the children
	    // just read.
	    if (g.isButton())
	        g.proofButton();

	    return g;
    }
    
    /**
     * Only buttons get a fresh outline; for other groups this does nothing.
     */
    private void proofButton()
    {
		    if (isButton())
	           recalculateOutline();

    }

    public String getXMLObjectType() { return "group"; }

    /**
     * The grouping runs as a GroupAction through the editor's action manager; a LockedException is
     * only printed, so the caller gets no failure signal.
     */
    public static void group(DocumentEditor docEditor, Object[] obj, boolean asButton)
    {
        try
        {
            GroupAction action = new GroupAction(docEditor, obj, asButton);
            docEditor.getActionManager().perform(action);
        }
        catch(LockedException e) { e.printStackTrace(); }
    }

    public static VisualMember[] ungroup(SelectionModel model)
    {
        // First pass: count the selected groups, and among them the locked ones and the children
        // of the unlocked ones.
        Object[] obj = model.getSelection();

        int ctr = 0;
        int objectCount = 0;
        int lockedCount = 0;
        for(int i = 0; i < obj.length; i++)
            if(obj[i] instanceof VisualGroup)
            {
                if(((VisualGroup)obj[i]).isLocked())
                    lockedCount++;
                else
                    objectCount += ((VisualGroup)obj[i]).getRealChildCount();
                // ctr counts every selected group, locked or not; the locked ones are added back
                // through lockedCount when sizing the new selection.
                ctr++;
            }
        // A selection that has no group at all is rejected before anything changes.
        if(ctr == 0)
            throw new IllegalArgumentException("THere were no current selected groups to ungroup.");

        // Array size is selection size minus unlocked group count plus total child count. For example, 3
        // selected items with 1 group of 4 children gives 6.
        Object[] newSelection = new Object[obj.length - ctr + lockedCount + objectCount];
        // Only children released from unlocked groups go here; locked groups stay in the selection
        // as themselves.
        VisualMember[] newObjects = new VisualMember[objectCount];

        // Second pass: ctr now writes into newSelection and ctr2 into newObjects, so each group's
        // children take its place and keep the selection order.
        ctr = 0;
        int ctr2 = 0;
        for(int i = 0; i < obj.length; i++)
        {
            if(obj[i] instanceof VisualGroup && !((VisualGroup)obj[i]).isLocked())
            {
                // The instance ungroup also moves the children into the canvas and folds the
                // group's alpha, shadow and transform into them.
                VisualMember[] m = ((VisualGroup)obj[i]).ungroup();
                for(int j = 0; j < m.length; j++)
                {
                    newSelection[ctr++]   = m[j];
                    newObjects[ctr2++] = m[j];
                }
            }
            else
                newSelection[ctr++] = obj[i];
        }

        // The selection is replaced with the expanded list, and the caller gets just the released
        // children.
        model.setSelection(newSelection);
        return newObjects;
    }

    public boolean isShadowConflict()
    {
        // There can only be a conflict while the group itself casts a shadow; then any direct
        // child with its own active shadow counts.
        if(!isShadowActive())
            return false;

        for(int i = 0; i < getRealChildCount(); i++)
        {
            VisualMember m = (VisualMember)getChildAt(i);
            if(m.isShadowActive())
                return true;
        }
        return false;
    }

    public boolean setMouse(Point2D p, int id, boolean useRectangularBounds)
    {
        // When the base reports a change, the cached painted image is dropped so the next paint
        // renders the children again.
        boolean b = super.setMouse(p, id, useRectangularBounds);
        if(b)
            clearCachedImage();
        return b;
    }


    public VisualMember[] ungroup()
    {
        // A locked group is left intact and gives back an empty array.
        if(isLocked())
            return new VisualMember[0];

        // The parent, if any, must be a VisualCanvas for this cast to succeed.
        VisualCanvas canvas = (VisualCanvas)getParent();
        VisualMember[] m    = new VisualMember[getRealChildCount()];
        
        // i stays -1 when there is no parent; a -1 from getIndex also clears canvas, and in both
        // cases the children are not inserted anywhere.
        int i = -1;
        if(canvas != null)
        {
	        i = canvas.getIndex(this);
	        canvas.remove(this);
        }
        if(i == -1)
            canvas = null;

        // Children go into the canvas at the group's old index plus their own offset, so they keep
        // their stacking order where the group was.
        for(int a = 0; a < getRealChildCount(); a++)
        {
            if(canvas != null)
                canvas.insert((MutableTreeNode)getChildAt(a), i + a, false);

	            m[a] = (VisualMember)getChildAt(a);
	            // Group alpha is multiplied in: a group at 0.5 with a child at 0.8 leaves the
	            // child at 0.4.
	            m[a].setAlpha(m[a].getAlpha() * getAlpha());
	            // The group shadow is copied only to children without a shadow of their own, so
	            // children that had one keep their settings.
	            if(!m[a].isShadowActive() && isShadowActive())
	            {
	                m[a].setShadowActive(true);
	                m[a].setShadowOffset(getShadowOffset());
	                m[a].setShadowAlpha(getShadowAlpha());
	                m[a].setShadowColor(getShadowColor());
	                m[a].setShadowDiffusion(getShadowDiffusion());
	                m[a].setShadowTheta(getShadowTheta());
	            }

			    // The group transform is baked into each child so it keeps its on-screen placement
			    // once it leaves the group.
			    m[a].transform(getTransform());
			    

        }
 
        // Finally the group is emptied, so it holds no references to the members it gave up.
        while(getRealChildCount() > 0)
            remove(0);
        
        return m;
    }


    /**
     * With no tag there is no key loading, and the ungroupable default below is not applied.
     */
    public static VisualGroup createGroup(Object[] obj)
    { return createGroup(obj, null, null); }

    /**
     * Chooses the subclass: a netcast channel anywhere wins, then all shapes, then all text, then
     * all fillable, else a plain group. With an empty array every all-members flag stays true, so
     * a VisualShapeGroup is built.
     */
    public static VisualGroup createGroup(Object[] obj, XMLTag tag, Hashtable resources)
    {
        boolean allMembersAreShapes = true;
        boolean allMembersAreText = true;
        boolean allMembersAreFillable = true;
        boolean isNetcast = false;

        for(int i = 0; i < obj.length; i++)
        {
            Object o = obj[i];
            // A scroll pane is judged by its first child, but the pane itself is what the chosen
            // constructor receives.
            if(o instanceof VisualScrollPane)
                o = ((VisualScrollPane)o).getChildAt(0);

            if(!(o instanceof VisualShape) && !(o instanceof VisualShapeGroup))
                allMembersAreShapes = false;

            if(!(o instanceof  VisualTextBox) && !(o instanceof  VisualTextGroup))
                allMembersAreText = false;

            if(!(o instanceof  Fillable) && !(o instanceof  VisualFillableGroup))
                allMembersAreFillable = false;

	        // Stopping at the first channel leaves the other flags unfinished, which is harmless
	        // because the netcast case is tested first.
	        if (o instanceof VisualNetcastChannel)
	        {
	           isNetcast = true;
	           break;
	        }

        }

        VisualGroup newGroup;
	    if (isNetcast)
	       newGroup = new VisualNetcast(obj, tag, resources);    
        else if(allMembersAreShapes)
           newGroup = new VisualShapeGroup(obj, tag, resources);

        else if(allMembersAreText)
           newGroup = new VisualTextGroup(obj, tag, resources);

        else if(allMembersAreFillable)
           newGroup = new VisualFillableGroup(obj, tag, resources);
		  else
		  	newGroup = new VisualGroup(obj, tag, resources);

          // After loading from a tag, a group with no ungroupable value is set to false, while a
          // group built without a tag leaves it unset, which isUngroupable reads as true.
          if (tag != null)
          {
	         Object v = newGroup.getValue(UNGROUPABLE);
	         if (v == null)
			     newGroup.setUngroupable(false);
	      }
        return newGroup;
    }

    public static VisualGroup group(Object[] object) { return group(object, null, null); }
    public static VisualGroup group(Object[] obj, XMLTag tag, Hashtable resources)
    {
        // Ends up as the parent of the last VisualMember in the array, which may be null; it is
        // the container the new group goes into.
        TreeNode   parent = null;
        
        //Find the largest index of the groups being (possibly) combined.  Or
        //if there are none being combined that are in the canvas, this is -1.
        int highestIndex  = -1;
        // Counts every VisualMember, parented or not; it is used to correct the insertion index
        // after the members are removed.
        int memberCounter = 0;
        for(int i = 0; i < obj.length; i++)
        {
            // Nulls and non-members are skipped here; the constructor throws for the non-members.
            if(obj[i] == null || !(obj[i] instanceof VisualMember))
                continue;

            parent = ((VisualMember)obj[i]).getParent();
            memberCounter++;

            if(parent == null)
                continue;

            int index = parent.getIndex((VisualMember)obj[i]);
            highestIndex = Math.max(highestIndex, index);        
        }

        // The constructor detaches each member from its parent, so the parent shrinks by
        // memberCounter entries before the insert below.
        VisualGroup newGroup = createGroup(obj, tag, resources);

        // highestIndex - memberCounter + 1 is where the topmost member stood once the members are
        // gone. For members at 2, 3 and 5 of seven nodes: 5 - 3 + 1 = 3, which is just after the
        // old node 4.
        if(parent != null)
            ((VisualCanvas)parent).insert(newGroup, highestIndex - memberCounter + 1, false);

        return newGroup;
    }

    protected VisualGroup(Object[] obj, XMLTag tag, Hashtable resources)
    {
        boolean wasLocked = false;

		// The same global hide switch used in readObject applies to newly built groups.
		if (HIDE_CHILDREN_OF_GROUPS)
	       setHidingChildren(true);

        if(tag != null)
        {
            // Keys come from the tag first; the group is then unlocked while children are added
            // and the outline is built, and the lock state is restored at the end.
            loadKeys(tag, resources);
            wasLocked = isLocked();
            setLocked(false);
        }

        // Tracks the first parent seen, to check that every member comes from the same container.
        TreeNode parent = null;
        Vector kiddos = new Vector();
        if(obj != null)
        {
	         for(int i = 0; i < obj.length; i++)
	         {
	             // Null entries are skipped silently; any other non-member aborts the whole
	             // constructor.
	             if(!(obj[i] instanceof VisualMember) && obj[i] != null)
	                 throw new IllegalArgumentException(new StringBuffer("At least one of the objects being grouped was not a VisualMember.  The object at index ").append(i).append(" was a ").append(obj[i].getClass().getName()).append(".").toString()/*i18n*/);
	
					
	             if((obj[i] instanceof VisualMember))
	             {
	                 // Any exception in this block, including the mismatched-parent one thrown
	                 // inside it, is caught and printed just below, so that member is left out and
	                 // grouping goes on with the rest.
	                 try
	                 {
	                     TreeNode p = ((VisualMember)obj[i]).getParent();
	                     if(p != null)
	                     {
	                         if(parent == null)
	                             parent = p;
	                         else if(parent != p)
	                         {
	                             throw new IllegalArgumentException("When grouping objects, all the objects being grouped must have the same parent."/*i18n*/);
	                         }
	                         ((MutableTreeNode)p).remove((VisualMember)obj[i]);
	                     }
	                     // Added only after it has been detached from its old parent, if it had
	                     // one.
	                     kiddos.add(obj[i]);
	                 }
	                 catch(Exception e) { e.printStackTrace(); }
	             }
	         }
	     }       
        addAll(-1, kiddos);

        // Only groups made without XML merge equal child shadows into the group; the state
        // recorded next on each child is the one left after that merging.
        if(tag == null)
        {
            consolidateShadows();
            for(int i = 0; i < getRealChildCount(); i++)
            {
                VisualMember m = (VisualMember)getChildAt(i);
                m.setValue(WAS_SHADOW_ACTIVE, new Boolean(m.isShadowActive()), true);
            }
        }
        
        // The group ends up locked if its loaded state or any descendant was locked; the later
        // setLocked passes this to the whole subtree.
        wasLocked = wasLocked || areAnyChildrenLocked(this);

        //Save old outline.
		
        Shape shape = (Shape)getValue(UNTRANSFORMED_OUTLINE_KEY);
		
        // clearCachedInfo wipes the stored outline, which is why it was read into shape first.
        clearCachedInfo(true, true);        
        boolean writtenInOldVersion = false;
        // XML written below internal version .100 has its stored outline ignored and rebuilt from
        // the children.
        if(tag != null)
            writtenInOldVersion = XMLDocumentWrapper.getInternalVersion(tag) < .100f;
			
		//If there is no stored outline (or it was written by an old version), generate one.  Otherwise use the old one.
        if(shape == null || writtenInOldVersion)
            recalculateOutline();
        else
        {
        	
            // Later code reads this key as a GeneralPath and transforms it in place, so any other
            // stored shape is converted first.
            if (!(shape instanceof GeneralPath))
            	shape = new GeneralPath(shape);
            	
            setValue(UNTRANSFORMED_OUTLINE_KEY, shape);
        }

        // This call locks or unlocks every descendant too, through the recursive setLocked.
        setLocked(wasLocked);
    }

    /**
     * Depth-first search of this node and its whole subtree; it stops at the first locked node.
     */
    private boolean areAnyChildrenLocked(VisualComponent n)
    {
        if(n.isLocked())
            return true;

        for(int i = 0; i < n.getRealChildCount(); i++)
        {
            VisualComponent t = (VisualComponent)n.getChildAt(i);
            if(areAnyChildrenLocked(t))
                return true;
        }

        return false;

    }

    public void setLocked(boolean b)
    {
        // The base sets this node's own flag; the helper then walks the subtree.
        super.setLocked(b);
        setLocked(this, b);
    }
    
    private void setLocked(VisualComponent n, boolean b)
    {
        // this is skipped because calling setLocked on it would re-enter the public override and
        // recurse without end; nested groups also pass the value on to their own children.
        if(n != this)
            n.setLocked(b);
        for(int i = 0; i < n.getRealChildCount(); i++)
        {
            VisualComponent t = (VisualComponent)n.getChildAt(i);
            setLocked(t, b);
        }
    }



 
    /**
     * If the first child is null this returns without changes.
     */
    protected void consolidateShadows()
    {
		    //Do we have any members?
        VisualMember m = (VisualMember)getChildAt(0);
        if(m == null)
            return;


        //Now try to consolidate.
        boolean isShadowActive = m.isShadowActive();
        // The first child's settings are the reference; each later child must match within 0.01 on
        // each float and within 10 on the color, as judged by MiscAWT.equals.
        Color shadowColor = m.getShadowColor();
        float shadowTheta = m.getShadowTheta();
        float shadowDiffusion = m.getShadowDiffusion();
        float shadowAlpha = m.getShadowAlpha();
        float shadowOffset = m.getShadowOffset();

        boolean canConsolidate = true;
        for(int i = 1; i < getRealChildCount(); i++)
        {
            m = (VisualMember)getChildAt(i);

            if(isShadowActive != m.isShadowActive())
                canConsolidate = false;

            if(!MiscAWT.equals(shadowColor, m.getShadowColor(), 10))
                canConsolidate = false;

            if(Math.abs(shadowTheta - m.getShadowTheta()) > 0.01)
                canConsolidate = false;

            if(Math.abs(shadowDiffusion - m.getShadowDiffusion()) > 0.01)
                canConsolidate = false;

            if(Math.abs(shadowAlpha - m.getShadowAlpha()) > 0.01)
                canConsolidate = false;

            if(Math.abs(shadowOffset - m.getShadowOffset()) > 0.01)
                canConsolidate = false;

        }

        //Once we have consilodated, then turn off the shadows in al;l the children.
        if(canConsolidate)
        {
            // On a match the group takes the first child's settings and every child's own shadow
            // is switched off, so the shadow is drawn once for the whole group.
            setShadowActive(isShadowActive);
            setShadowTheta(shadowTheta);
            setShadowOffset(shadowOffset);
            setShadowColor(shadowColor);
            setShadowDiffusion(shadowDiffusion);
            setShadowAlpha(shadowAlpha);
            for(int i = 0; i < getRealChildCount(); i++)
            {
                m = (VisualMember)getChildAt(i);
                m.setShadowActive(false);
            }
        }
    }

    /**
     * Needs at least one child, because the first child is used without a null check.
     */
    protected void consolidateAlpha()
    {
        VisualMember m = (VisualMember)getChildAt(0);

        float alpha     = m.getAlpha();
        boolean canConsolidate = true;

        for(int i = 1; i < getRealChildCount(); i++)
        {
            m = (VisualMember)getChildAt(i);

            // The tolerance is 0.01: children at 0.60 and 0.605 still merge to a group alpha of
            // 0.60.
            if(Math.abs(alpha - m.getAlpha()) > 0.01)
                canConsolidate = false;
        }

        //Once we have consolidated, then reset the alpha in all the children.
        if(canConsolidate)
        {
            // Moving the shared alpha to the group and setting the children to 1.0 keeps roughly
            // the same product per child.
            setAlpha(alpha);
            for(int i = 0; i < getRealChildCount(); i++)
            {
                m = (VisualMember)getChildAt(i);
                m.setAlpha(1.0f);
            }
        }
    }

    /**
     * Rounds the transformed bounds to the nearest pixel: 10.5 gives 11 and 10.4 gives 10.
     */
    public int getHeight() { return (int)(getBounds(true, true).getHeight() + 0.5); }
    public int getWidth()  { return (int)(getBounds(true, true).getWidth() + 0.5); }

    /**
     * Copy constructor; all state comes from assign.
     */
    protected VisualGroup(VisualGroup c) { assign(c); }
    /**
     * Bare instance used by clone(); it is filled in by assignMember.
     */
    protected VisualGroup()              {}

    /**
     * A group has no fill or stroke of its own, so these translation hooks do nothing.
     */
    protected void translateFill(double dx, double dy)   {}
    protected void translateStroke(double dx, double dy) {}

    public void assign(Object c)
    {
        // Null or non-group sources are rejected before the lock check; a locked target then
        // ignores the call without error.
        if(c == null)
            throw new NullPointerException("Illegal attempt to assign a VisualGroup from a null object."/*i18n*/);

        if(!(c instanceof VisualGroup))
            throw new IllegalArgumentException(new StringBuffer("VisualGroup.assign() can only be used with VisualGroups.  Illegal attempt to assign a \"").append(c.getClass().getName()).append("\".").toString()/*i18n*/);

        if(isLocked())
            return;

        VisualGroup g = (VisualGroup)c;

        // The source's ID is read before copying and requested again at the end.
        long id = g.getID();
		
        clearCachedInfo(true, true);
        // Cached info is cleared first, so no stale outline or image survives the copy.
        assignMember(g, true);

        // Each of the three cached shapes now held by this group is replaced by a copy of itself
        // through the helper below.
        clone(TRANSFORMED_OUTLINE_KEY, false);
        clone(UNTRANSFORMED_OUTLINE_KEY, false);
        clone(TRANSFORMED_BOUNDS_KEY, false);

        requestID(id);
    }

    private void proofShapeAsArea(String key)
    {
        // Leaves an existing EfficientArea alone; any other shape under the key is wrapped in one,
        // and non-shapes are left as they are.
        Object obj = getValue(key);
        if(obj instanceof EfficientArea)
            return;
        if(obj instanceof Shape)
            setValue(key, new EfficientArea((Shape)obj), true);
    }

    /**
     * Copies the value under key from this group onto itself.
     */
    private void clone(String key, boolean useArea) { clone(this, key, useArea); }
    private void clone(VisualGroup g, String key, boolean useArea)
    {
        // Rectangle2D is tested before the generic Shape case so it stays a rectangle. A missing
        // value leaves this group's entry unchanged, and a non-shape value throws.
        Object obj = g.getValue(key);
        if(obj instanceof EfficientArea)
            setValue(key, ((EfficientArea)obj).clone(), true);
        else if(obj instanceof Rectangle2D)
            setValue(key, ((Rectangle2D)obj).clone(), true);
        else if(obj instanceof GeneralPath)
            setValue(key, ((GeneralPath)obj).clone(), true);
        else if(obj instanceof Shape)
        {
            // With useArea, an arbitrary shape becomes an EfficientArea and a warning is printed;
            // without it, the shape is copied into a GeneralPath.
            if(useArea)
            {
			    System.err.println(new StringBuffer("Cloning VisualGroup (key=\"").append(key).append("\"): Using Area to clone Shape, this is slow and shouldn't be used but is not critical. Shape class is: ").append(obj.getClass()).toString()/*i18n*/);
                setValue(key, new EfficientArea((Shape)obj), true);
            }
            else
                setValue(key, new GeneralPath((Shape)obj), true);
        }
        else if(obj != null)
            throw new IllegalArgumentException(obj.getClass().getName());
    }

    public Object clone()
    {
        // The copy is always a plain VisualGroup, whatever the runtime class of this object.
        VisualGroup g = new VisualGroup();

        long id = getID();
        
        g.assignMember(this, true);

        g.clone(this, TRANSFORMED_OUTLINE_KEY, false);
        // The untransformed outline uses the area route, so a shape that is not already a path or
        // area ends up as an EfficientArea.
        g.clone(this, UNTRANSFORMED_OUTLINE_KEY, true);
        g.clone(this, TRANSFORMED_BOUNDS_KEY, false);

        g.requestID(id);
        return g;
    }

    public synchronized void clearCachedInfo(boolean clearUntransformedOutline, boolean clearImage)
    {
        // The transformed outline and bounds are always dropped; the untransformed outline and the
        // painted image only when asked.
        if(clearUntransformedOutline)
            setValue(UNTRANSFORMED_OUTLINE_KEY, null, true);
        setValue(TRANSFORMED_OUTLINE_KEY, null, true);
        setValue(TRANSFORMED_BOUNDS_KEY, null, true);

        if(clearImage)
            clearCachedImage();
        // Forces the next cached paint to render the children again even if the image is kept.
        dirty = true;
    }

    public void clearCachedImage()
    {			
		// The image goes back to the ImageUtilities pool and its saved-path entry is dropped, so
		// uncache will not reload an older copy.
		if(cache == null)
		    return;
			
		synchronized(cache)
		{
		    ImageUtilities.checkinImage(cache);
		    setTransientValue(CACHE_IMAGE_PATH, null);
		    cache = null;
		}
	}

    public boolean canAcceptChild(TreeNode node) { return(node instanceof VisualMember); }

    /**
     * Transient key under which the base cache/uncache helpers keep the saved location of the
     * painted image.
     */
    private static String CACHE_IMAGE_PATH = "cached image file path";
    /**
     * Holds the total transform pushed into the children by transform(); setTransform overwrites
     * it.
     */
    private static final String APPLIED_TRANSFORM_KEY    = "applied transform";

    /**
     * Only an image that is in memory gets written.
     */
    public synchronized void save()
    {
        if(cache != null)
            cache(cache, CACHE_IMAGE_PATH);
    }

    /**
     * The image is saved, then returned to the pool and released before the base class caches the
     * rest of the member.
     */
    public synchronized void cache()
    {
        save();
        ImageUtilities.checkinImage(cache);
        cache = null;

        super.cache();
    }

    public void uncache()
    {
        // The image is reloaded only when none is in memory and a saved copy is recorded; a
        // failure is logged and rethrown unchecked.
        if(cache == null && getTransientValue(CACHE_IMAGE_PATH) != null)
        {
            try { cache = uncache(null, CACHE_IMAGE_PATH); }
            catch(Exception e) { ErrorManager.println(e); throw new RuntimeException(e.getLocalizedMessage()); }
        }

        super.uncache();
    }

    public boolean isCached()
    {
        boolean b = super.isCached();

        // With no image in memory the group reports itself cached, whatever the base says.
        if(cache == null)
            return true;

        return b;
    }

	 public boolean isButton()
	 {
	     // A missing value means not a button.
	     Boolean b = (Boolean)getValue(IS_BUTTON);
	     if (b == null)
	         return false;
	     else 
	         return b.booleanValue();
	 }

    public synchronized void recalculateOutline()
    {
        // An existing GeneralPath under the key is reset and reused, so references already held to
        // it see the new outline.
        Shape shape = (Shape)getValue(UNTRANSFORMED_OUTLINE_KEY);

        GeneralPath result = null;
        EfficientArea untransformedMemberOutline = new EfficientArea();

        if(shape instanceof GeneralPath)
        {
            result = (GeneralPath)shape;
            result.reset();
            result.setWindingRule(GeneralPath.WIND_EVEN_ODD);
        }
        else
        {
            result = new GeneralPath();
        }

        // The path is stored before the child check, so an empty group ends up with an empty
        // outline.
        setValue(UNTRANSFORMED_OUTLINE_KEY, result);

        if(getRealChildCount() == 0)
            return;

        AffineTransform myTransform = getTransform();
        float maxScale = (float)Math.max(Math.abs(myTransform.getScaleX()), Math.abs(myTransform.getScaleY()));

        // Each child builds its own scratch area below; this first instance is only a starting
        // value.
        EfficientArea scratch = new EfficientArea();
        for(int i = 0; i < getRealChildCount(); i++)
        {
            Object obj = getChildAt(i);
            boolean isGroup = (obj instanceof VisualGroup);
            Shape newShape;

            // A child group gives its untransformed outline, because its own transform is applied
            // next like any other child's.
            if(isGroup)
                newShape = ((VisualGroup)obj).getUntransformedOutline();
            else
                newShape = ((VisualMember)obj).getMemberOutline(false);

            Shape strokedShape = null;
            // The stroke is added separately, and only for non-group children whose stroke is on.
            if(!isGroup && obj instanceof HasStroke && ((HasStroke)obj).isStrokeActive())
                strokedShape = ((HasStroke)obj).getStrokedShape();

            AffineTransform t = ((VisualMember)obj).getTransform();
            // An EfficientArea with a transform it can apply efficiently is transformed in place;
            // any other case transforms the shape first and then wraps it.
            if(!(newShape instanceof EfficientArea && EfficientArea.isEfficientTransform(t)))
                scratch = new EfficientArea(t.createTransformedShape(newShape));
            else
            {
                scratch = new EfficientArea(newShape);
                scratch.transform(t);
            }

            Shape clipping = ((VisualMember)obj).getClipping();
            EfficientArea clippingArea = clipping == null ? null : new EfficientArea(clipping);
            if(clippingArea != null)
            {
                // Clipping cuts the child's shape, then it is flattened to line segments within
                // 0.05 units and rebuilt as an area, so no curves reach the union.
                scratch.intersect(clippingArea);
                GeneralPath p = new GeneralPath();
                p.append(scratch.getPathIterator(null, .05f), false);
                scratch.reset();
                scratch.add(new EfficientArea(p));
            }

            untransformedMemberOutline.add(scratch);

            // The stroked shape is transformed the same way, clipped if the child has a clip, and
            // always flattened before it joins the union.
            if(strokedShape != null)
            {
                if(!EfficientArea.isEfficientTransform(t) || !(strokedShape instanceof EfficientArea))
                    scratch = new EfficientArea(t.createTransformedShape(strokedShape));
                else
                {
                    scratch = new EfficientArea(strokedShape);
                    scratch.transform(t);
                }
                
                if(clippingArea != null)
                    scratch.intersect(clippingArea);
                GeneralPath p = new GeneralPath();
                p.append(scratch.getPathIterator(null, .05f), false);
                scratch.reset();
                scratch.add(new EfficientArea(p));

                untransformedMemberOutline.add(scratch);
            }
        }

        // If the children add no area at all this throws; the stored outline has already been
        // reset to an empty path by then.
        if(untransformedMemberOutline.isEmpty())
            throw new TechnicalException("The outline is empty."/*i18n*/);

        // The union is copied into the stored path with connect set to true.
        result.append(untransformedMemberOutline, true);
    }

    public synchronized Shape getMemberOutline(boolean includeStroke)
    {
        // includeStroke is ignored, and the caller gets a fresh copy rather than the stored path.
        return new GeneralPath(getUntransformedOutline());
    }

    public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest)
    {
        // A new path keeps GeneralPath's default non-zero winding rule, while a reused one is
        // reset and set to even-odd.
        if(dest == null)
            dest = new GeneralPath();
        else
        {
            dest.reset();
            dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
        }

        dest.append(getUntransformedOutline(), true);
        return dest;
    }

    private GeneralPath getUntransformedOutline() 
    {
		// A stored shape that is not a GeneralPath is converted for this call only; the converted
		// copy is not stored back.
		Object obj = getValue(UNTRANSFORMED_OUTLINE_KEY);
		
		if(!(obj instanceof GeneralPath) && obj != null)
		    obj = new GeneralPath((Shape)obj);
			
        GeneralPath untransformedMemberOutline = (GeneralPath)obj;

        // A missing outline is rebuilt from the children on first use.
        if(untransformedMemberOutline == null)
        {
            recalculateOutline();
            untransformedMemberOutline = 
                (GeneralPath)getValue(UNTRANSFORMED_OUTLINE_KEY);
        }

        // The stored path itself is returned, so callers such as translateMember change the cached
        // outline in place.
        return untransformedMemberOutline;
    }

    private Shape getTransformedOutline()
    {
        Object obj = getValue(TRANSFORMED_OUTLINE_KEY);
        Shape transformedMemberOutline = (Shape)obj;
		
		// Built once from the current transform and kept until clearCachedInfo or setTransform
		// replaces it.
		if (transformedMemberOutline == null)
		{
			AffineTransform transform = getTransform();
			
			transformedMemberOutline = transform.createTransformedShape(getUntransformedOutline());
			setValue(TRANSFORMED_OUTLINE_KEY, transformedMemberOutline, true);
		}
   
        return transformedMemberOutline;
    }

    public Shape getOutline(boolean includeStroke) 
    { 
		Shape shape = getTransformedOutline();
		
		// Always returns a copy, so callers cannot change the cached transformed outline.
		if(shape instanceof GeneralPath)
			return(Shape)((GeneralPath)shape).clone();
        else
		    return new GeneralPath(shape); 
    }

    /**
     * Groups that can't be ungrouped, other than buttons, defer to the member transform. Buttons
     * and ordinary groups instead push the transform into their children and into the stored
     * outline, keeping their own transform at identity.
     */
    public synchronized void transform(AffineTransform t)
    {
        // isUngroupable reads a missing value as true, so only groups explicitly marked false, and
        // not buttons, take this path.
        if (!isButton() && !isUngroupable())
        {
	    	super.transform(t);
	    	return;
		 }
		 
		 

        // Any existing group transform is folded into t and then reset. x.preConcatenate(t)
        // applies x first, then t: with x a translation of 10 and t a scale of 2, point (1,0) goes
        // to (11,0) and then (22,0).
        AffineTransform x = getTransform();
        if(!x.isIdentity())
        {
            x.preConcatenate(t);
            t = x;
            setTransform(new AffineTransform());
        }

        // The override of setTransform also stores the applied transform, so after a reset above
        // this builds on identity; the result is a copy, so preConcatenate does not touch the
        // stored value yet.
        AffineTransform applied = getAppliedTransform();
        applied.preConcatenate(t);
        // A singular total, such as a zero scale, throws before anything is stored or children are
        // changed.
        if(applied.getDeterminant() == 0)
            throw new RuntimeException("Illegal transform."/*i18n*/);

        setAppliedTransform(applied);

        for(int i = 0; i < getChildCount(); i++)
        {
            VisualMember m = (VisualMember)getChildAt(i);
			
            m.transform(t);
			
        }
		// The outline is read before clearCachedInfo wipes the key, transformed the same way, and
		// stored again afterwards, so it need not be rebuilt from the children.
		Shape s = (Shape)getValue(UNTRANSFORMED_OUTLINE_KEY);
		
		if (s instanceof EfficientArea)
			((EfficientArea)s).transform(t);
		else if (s instanceof GeneralPath)
			((GeneralPath)s).transform(t);
		else
			s = t.createTransformedShape(s);

        // Clears the transformed caches and the painted image, since every child has moved.
        clearCachedInfo(true, true);
		
		setValue(UNTRANSFORMED_OUTLINE_KEY, s, true);
    }

    public synchronized void setTransform(AffineTransform t)
    {
		// The given transform is also recorded as the applied transform, replacing what
		// transform() had built up.
		super.setTransform(t);
		setAppliedTransform(t);
	
		// The transformed outline is computed now from the new transform, while the bounds are
		// cleared and will be rebuilt from that outline on demand.
		Shape shape = t.createTransformedShape(getUntransformedOutline());
		dirty = true;
		setValue(TRANSFORMED_OUTLINE_KEY, shape, true);		
		setValue(TRANSFORMED_BOUNDS_KEY, null, true);		

    }

    public AffineTransform getAppliedTransform()
    {
        // Identity when nothing is stored; otherwise a copy, so callers may change the result
        // freely.
        AffineTransform t = (AffineTransform)getValue(APPLIED_TRANSFORM_KEY);
        if(t == null)
            return new AffineTransform();
        else
            return (AffineTransform)t.clone();
    }

    private void setAppliedTransform(AffineTransform t)
    {
        setValue(APPLIED_TRANSFORM_KEY, t);
    }

    /**
     * Transient flag, so the one-time step in translate runs again for each instance, for example
     * after deserialization.
     */
    private static String TRANSLATED_ONCE_KEY = "translatedOnce";
	/**
	 * Painted image of the children, taken from and returned to the ImageUtilities pool;
	 * transient, so it is never serialized.
	 */
	transient BufferedImage cache;
	
    public void translate(double dx, double dy)
    {
        // Locked groups ignore moves.
        if(isLocked())
            return;

        //The first time a group is translated, an identity transform is applied to it once.
        if(getTransientValue(TRANSLATED_ONCE_KEY) == null)
        {
            setTransientValue(TRANSLATED_ONCE_KEY, Boolean.TRUE);
		    	transform(new AffineTransform());
			}


	
        // Bounds and outline are taken before the base moves the group, then shifted: bounds
        // (0,0,10,10) with dx 5 become (5,0,10,10).
        Rectangle2D transformedBounds = getTransformedBounds();
        transformedBounds = (Rectangle2D)MiscAWT.translate(transformedBounds, dx, dy);

        Shape transformedMemberOutline = MiscAWT.translate(getTransformedOutline(), dx, dy);
		
		setValue(TRANSFORMED_OUTLINE_KEY, transformedMemberOutline, true);

        super.translate(dx, dy);
		
		// Written again after super.translate so the keys hold the shifted values whatever the
		// base stored under them.
		setValue(TRANSFORMED_OUTLINE_KEY, transformedMemberOutline, true);
			
		setValue(TRANSFORMED_BOUNDS_KEY, transformedBounds, true);
    }

    private Rectangle2D getTransformedBounds()
    {
        // A stored shape that is not a rectangle is reduced to its bounds for this call only.
        Object obj = getValue(TRANSFORMED_BOUNDS_KEY);
        if(!(obj instanceof Rectangle2D) && obj != null)
            obj = MiscAWT.getBounds((Shape)obj, null, null);

        Rectangle2D r = (Rectangle2D)obj;
        // Missing bounds are built from the transformed outline and cached.
        if(r == null)
        {
            Shape r2 = getTransformedOutline();
            if(r2 != null)
            {
                r = MiscAWT.getBounds(r2, null, null);
                setValue(TRANSFORMED_BOUNDS_KEY, r, true);
            }
        }

        return r;
    }

    private Rectangle2D getUntransformedBounds()
    {
        // Computed fresh from the outline on every call; nothing is cached.
        return MiscAWT.getBounds(getUntransformedOutline(), null, null);
    }

    //This does NOT translate the object in ANY way (the current transform is not translated, instead all paths et c. are moved).
    public synchronized void translateMember(double dx, double dy)
    {
        // Locked groups ignore this as well.
        if(isLocked())
            return;
		
		
        // Each child moves in the group's own space, so the group transform stays as it is.
        for(int i = 0; i < getRealChildCount(); i++)
        {
            Object obj = getChildAt(i);
        	((VisualMember)obj).translate(dx, dy);
		}
			
        // The cached path is shifted in place instead of being rebuilt from the moved children.
        GeneralPath outline = getUntransformedOutline();

	 	outline.transform(AffineTransform.getTranslateInstance(dx, dy));
        setValue(UNTRANSFORMED_OUTLINE_KEY, outline, true);
		
        // Transformed outline and bounds depend on the moved outline, so both are dropped.
        setValue(TRANSFORMED_OUTLINE_KEY, null, true);
        setValue(TRANSFORMED_BOUNDS_KEY, null, true);
		
		
        //If it is cached, then the image needs to be adjusted as well (the cached bounds, dx, dy).
        Rectangle2D r =
            (Rectangle2D)getTransientValue(CACHED_UNTRANSFORMED_CLIPPING);
        // The recorded clip box moves with the content, so the overlap test in paintMemberChildren
        // still matches.
        if(r != null)
        {
            r.setFrame(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
        }

        // Offsets add up until the next render clears them: moves of 3 and then 4 leave
        // CACHED_IMAGE_DX at 7.0, and the cached image is drawn shifted by that much.
        Double d =
            (Double)getTransientValue(CACHED_IMAGE_DX);
        if(d != null)
        d = new Double(d.doubleValue() + dx);
        else
        d = new Double(dx);

        setTransientValue(CACHED_IMAGE_DX, d, true);

        d =
            (Double)getTransientValue(CACHED_IMAGE_DY);

        if(d != null)
            d = new Double(d.doubleValue() + dy);
        else
            d = new Double(dy);

        setTransientValue(CACHED_IMAGE_DY, d, true);
    }

    public boolean isPaintCacheable(boolean previewMode)
    {
        // Buttons always paint directly; any other group is cacheable only if every member child
        // is, and an empty group counts as cacheable.
        if(isButton())
            return false;

        for(int i = 0; i < getRealChildCount(); i++)
        {
            TreeNode node = getChildAt(i);
            if(node instanceof VisualMember
            && !((VisualMember)node).isPaintCacheable(previewMode))
                return false;
        }
        return true;
    }

    /**
     * Nothing of its own to draw; all output comes from paintMemberChildren.
     */
    public void paintMember(Graphics2D g, boolean destOver) {}

    public void setDirty(boolean b)
    {
        super.setDirty(b);

        // Only marking the group dirty drops the image; clearing the flag keeps it.
        if(b)
            clearCachedImage();
    }
    
    /**
     * True when the cached image must be rendered again; it starts true and is cleared only after
     * a render in paintMemberChildren.
     */
    transient boolean dirty = true;
    /**
     * Shared transform used to reset graphics to device space.
     */
    private static AffineTransform identityTransform = new AffineTransform();
    /**
     * Transient keys for the last render: the clipped bounds in the group's drawing space, the
     * device rectangle, the graphics transform, and the offsets added up by translateMember.
     */
    private static final String CACHED_UNTRANSFORMED_CLIPPING = "cached untransformed clipping";
    private static final String CACHED_IMAGE_DEST             = "cached image clipping";
    private static final String CACHED_IMAGE_TRANSFORM        = "cached image transform";
    private static final String CACHED_IMAGE_DY               = "cached image dy";
    private static final String CACHED_IMAGE_DX               = "cached image dx";
    private static boolean debug = false;
	
	
    protected synchronized void paintMemberChildren(Graphics g, boolean previewMode) 
    { 
    	Graphics2D g2 = (Graphics2D)g;
	 	Object v = g2.getRenderingHint(KEY_RESOLUTION);
	 	// A translucent group inside another group keeps using its cache even under the quality
	 	// hint.
	 	boolean isvgm = (getParent() instanceof VisualGroup && getAlpha() < 0.99);
		// Painting goes direct when the graphics already asks for quality resolution, which is the
		// hint set below when rendering into a cache, or when some child cannot be cached.
		if(
			(v != null && v.equals(VALUE_RESOLUTION_QUALITY) && !isvgm)
			||
			(!isPaintCacheable(previewMode))
		)
		{
			if(debug) System.out.println(new StringBuffer("PAINTING (").append(getUniqueID()).append(") with detail").toString());
			super.paintMemberChildren(g, previewMode); 
			return;
		}


		// Works on a copy so transform and clip changes stay local; the copy is disposed at the
		// end.
		g2 = (Graphics2D)g.create();
		Rectangle2D untransformedBounds = getUntransformedBounds();
		Shape s                = g2.getClip();
		Rectangle2D            untransformedClippedBounds = untransformedBounds;
		
		// The untransformed bounds are cut to the clip, both in the graphics' current user space.
		if(s != null)
		{
			Rectangle2D untransformedClipping = g2.getClip().getBounds2D();
			untransformedClippedBounds = 
									untransformedBounds.createIntersection(untransformedClipping);
		}

		Rectangle2D lastUntransformedClippedBounds =
						(Rectangle2D)getTransientValue(CACHED_UNTRANSFORMED_CLIPPING);
						
		// The old box is grown by 0.01 on each side before the test: (0,0,100,100) becomes
		// (-0.01,-0.01,100.02,100.02), which still contains (10,10,50,50).
		boolean overlap = false;
		if(lastUntransformedClippedBounds != null)
		{
			Rectangle2D r     = 
								new Rectangle2D.Double(lastUntransformedClippedBounds.getX()     - 0.01,
									                      	   lastUntransformedClippedBounds.getY()     - 0.01,
										                       lastUntransformedClippedBounds.getWidth() + 0.02,
															   lastUntransformedClippedBounds.getHeight() + 0.02);
			
			if(r.contains(untransformedClippedBounds))
				overlap = true;
		}
		
		// A region outside the last rendered one forces a new render and becomes the recorded
		// region.
		if(!overlap)
		{
			dirty = true;
			if(lastUntransformedClippedBounds != null && debug)
				System.out.println(new StringBuffer("\t").append(lastUntransformedClippedBounds.contains(untransformedClippedBounds)).append(" ").append(untransformedClippedBounds).append(" ").append(lastUntransformedClippedBounds).toString());
			setTransientValue(CACHED_UNTRANSFORMED_CLIPPING, untransformedClippedBounds, true);
		}

		// From here on everything is in device pixels: the outline's bounds under the current
		// transform, cut to the device clip.
		AffineTransform transform = g2.getTransform();
		g2.setTransform(identityTransform);
		Rectangle bounds =       MiscAWT.getBounds(getUntransformedOutline(),                transform, null).getBounds();
		Rectangle graphicsClipping = g2.getClipBounds();
		Rectangle           clippedBounds = bounds;

		if(graphicsClipping != null)
			clippedBounds = bounds.intersection(graphicsClipping);

		//Fudge a bit for any strokes.
		int    strokeMargin = 0;
		// Used to scale each stroke allowance by the group's larger scale factor.
		float  maxScale     = (float)Math.max(getTransform().getScaleX(), getTransform().getScaleY());
		for(int i = 0; i < getRealChildCount(); i++)
		{
			VisualMember m = (VisualMember)getChildAt(i);
			int          memberStrokeWidth = 0;

			if(m instanceof HasStroke)
			{
				HasStroke h = (HasStroke)m;

				if(h.isStrokeActive())
				{
					Stroke  stroke = h.getStroke();
					if(stroke instanceof BasicStroke)
					{
						// A BasicStroke allows the larger of width + 1 and miter limit + 1; width
						// 2 and miter 10 give 11.
						memberStrokeWidth = (int)(((BasicStroke)stroke).getLineWidth() + 1.0f);
						memberStrokeWidth = Math.max(memberStrokeWidth,
																 (int)(((BasicStroke)stroke).getMiterLimit() + 1.0f));
					}
					else if(stroke instanceof WaveStroke)
					{
						// A WaveStroke allows its width + 1 plus its amplitude + 1.
						memberStrokeWidth = (int)(((WaveStroke)stroke).getLineWidth() + 1.0f);
						memberStrokeWidth += (int)(((WaveStroke)stroke).getWaveAmplitude() + 1.0f);
					}
					else if(stroke instanceof StyledStroke)
					{
						memberStrokeWidth = (int)(((StyledStroke)stroke).width + 1.0f);
					}
					else
						memberStrokeWidth = 0;

					AffineTransform t = m.getTransform();
					// Scaled by the group scale and by max(scaleX, scaleY + 1.0) of the child: 11
					// × 1 × max(1, 2) gives 22; the largest value over all children is kept.
					strokeMargin = Math.max(strokeMargin, (int)(memberStrokeWidth * maxScale * Math.max(t.getScaleX(), t.getScaleY() + 1.0)));
				}
			}
		}

		if(strokeMargin != 0)
		{
			// Half the margin, rounded up, goes on each side: 22 gives 11, so the rectangle grows
			// 22 pixels in each direction.
			strokeMargin = (strokeMargin + 1) / 2;
			clippedBounds.x      -= strokeMargin;
			clippedBounds.y      -= strokeMargin;
			clippedBounds.width  += 2 * strokeMargin;
			clippedBounds.height += 2 * strokeMargin;
		}

		Rectangle destRect = null;
		if(debug)
		{
			if(cache == null)
				System.out.println(new StringBuffer("PAINTING (").append(getUniqueID()).append(")--------- ").append(transform).toString());
			else
				System.out.println(new StringBuffer("PAINTING (").append(getUniqueID()).append(")--------- ").append(transform).append(" ").append(cache.getWidth()).append(" ").append(cache.getHeight()).toString());
		}

		//Check to see if the cached image can still be used for the desired transform (it must not be scaled up).  Translation is handled by a variation of the destRect.
		AffineTransform lastTransform = (AffineTransform)getTransientValue(CACHED_IMAGE_TRANSFORM);

		// The cache is reusable only if neither diagonal scale entry has grown in magnitude: drawn
		// at 2.0 and now at 1.0 reuses; drawn at 1.0 and now at 1.5 re-renders.
		if(!dirty && cache != null)
		{
			double d1[] = new double[6];
			double d2[] = new double[6];

			lastTransform.getMatrix(d1);
			transform.getMatrix(d2);

			if(Math.abs(d1[0]) < Math.abs(d2[0])
			|| Math.abs(d1[3]) < Math.abs(d2[3]))
				dirty = true;
		}

		// Too small on either side, or needed area under 60% of the image area, forces a render:
		// for a 100×100 image, 70×80 = 5600 < 6000.
		if(cache != null)
		{
			long newArea1 = clippedBounds.width   * clippedBounds.height;
			long oldArea1 = cache.getWidth() * cache.getHeight();
			
			if(clippedBounds.width   > cache.getWidth()
			|| clippedBounds.height  > cache.getHeight()
			|| (newArea1 < oldArea1 && newArea1 < oldArea1 * 0.60))
				dirty = true;
		}
		
			
		// Reuse path: apply the current transform, then the translateMember offset, then undo the
		// transform used at render time, so the stored device rectangle lands where the content
		// now is.
		if(!dirty && cache != null)
		{
			try
			{
			   Double dx       = (Double)getTransientValue(CACHED_IMAGE_DX);
			   Double dy       = (Double)getTransientValue(CACHED_IMAGE_DY);
			   if(dx == null)
				   dx = new Double(0.0);
				
			   if(dy == null)
				   dy = new Double(0.0);
		
			   destRect = (Rectangle)getTransientValue(CACHED_IMAGE_DEST);	
			   g2.transform(transform);
			   g2.translate(dx.doubleValue(), dy.doubleValue());
	         g2.transform(lastTransform.createInverse());
			}
			catch(Exception e)
			{
					// createInverse can fail for a singular stored transform; that is logged and
					// rethrown unchecked.
					ErrorManager.println(e);
					throw new RuntimeException(e.getLocalizedMessage());
			}
			
		}
		else
		{
		    needsToCache = true;
		
		    Graphics2D g3 = null;
		    // The same size rule decides between returning the image to the pool and clearing it
		    // to transparent for reuse.
		    if(cache != null)
		    {
				long newArea = clippedBounds.width   * clippedBounds.height;
				long oldArea = cache.getWidth() * cache.getHeight();
				if(clippedBounds.width   > cache.getWidth()
				|| clippedBounds.height  > cache.getHeight()
				|| (newArea < oldArea && newArea < oldArea * 0.60))
					{
						if(debug) 	System.out.println(new StringBuffer("\t(").append(getUniqueID()).append(") destroyed image ").append(cache.getWidth()).append(" ").append(cache.getHeight()).append(" ").append(clippedBounds).toString());
						ImageUtilities.checkinImage(cache);
						cache = null;
		        }
			    else
			    {
			   if(debug) 	System.out.println(new StringBuffer("\t(").append(getUniqueID()).append(") recycled image ").append(cache.getWidth()).append(" ").append(cache.getHeight()).append(" ").append(clippedBounds).toString());

			      g3 = cache.createGraphics();
			      // Clear wipes every pixel to transparent; SrcOver is restored so the children
			      // blend normally.
			      g3.setComposite(AlphaComposite.Clear);
			      g3.fillRect(0, 0, cache.getWidth(), cache.getHeight());
			      g3.setComposite(AlphaComposite.SrcOver);	      
		        }
		    }
	 
		    if(cache == null)
		    {
				 // A new ARGB image sized to the padded device rectangle is taken from the pool.
				 cache = ImageUtilities.checkoutImage(clippedBounds.width, clippedBounds.height, BufferedImage.TYPE_INT_ARGB, true);		    
				 g3 = cache.createGraphics();
			     if(debug) 	System.out.println(new StringBuffer("\t(").append(getUniqueID()).append(") created image ").append(cache.getWidth()).append(" ").append(cache.getHeight()).toString());
		    }
		 
		    // Device point (clippedBounds.x, clippedBounds.y) maps to image pixel (0,0), and then
		    // the current transform is applied so the children draw as they would on screen.
		    g3.translate(-clippedBounds.getX(), -clippedBounds.getY());
	   	 g3.transform(transform);	    
		    g3.setRenderingHints(qualityHints);
		    
		    // The quality resolution hint makes nested groups paint straight into this image,
		    // through the check at the top of this method.
		    g3.setRenderingHint(KEY_INCLUDE_CONTROLS, VALUE_INCLUDE_CONTROLS_TRUE);
	       g3.setRenderingHint(KEY_RESOLUTION, VALUE_RESOLUTION_QUALITY);
		    super.paintMemberChildren(g3, previewMode);
		    g3.dispose();	    
		    // Records what was rendered: the transform and device rectangle are kept, and
		    // translateMember offsets start again from zero.
		    dirty = false;
		    
			 if(debug) 	System.out.println(new StringBuffer("\t(").append(getUniqueID()).append(") rendered members").toString());
			 destRect = clippedBounds;
		    // Back in device space so destRect, in device pixels, can be used as given.
		    g2.setTransform(identityTransform);
			 setTransientValue(CACHED_IMAGE_TRANSFORM, transform, true);
		    setTransientValue(CACHED_IMAGE_DEST, clippedBounds, true);
			 setTransientValue(CACHED_IMAGE_DY, null, true);
			 setTransientValue(CACHED_IMAGE_DX, null, true);	    
		}

	   // The source area starts at the image's top-left and has the size of the destination, so
	   // extra image space left from a larger earlier render is not drawn.
	   Rectangle croppingRect = new Rectangle(0, 0, destRect.width, destRect.height);
	   if(cache != null)
	       drawImage(g2, cache, destRect, croppingRect); 
	
		g2.dispose();
	}

    public Rectangle2D getBounds(boolean transform, boolean considerClipping)
    { 
        // considerClipping is ignored; both branches return copies so cached rectangles cannot be
        // changed from outside.
        if(transform)
            return (Rectangle2D)getTransformedBounds().clone();
        else
            return (Rectangle2D)getUntransformedBounds().clone();
    }

    public boolean getAllowsChildren() { return true; }

    public void setShadowActive(boolean b)
    {
        // Switching the group shadow on turns off every child's own shadow so it is not drawn
        // twice.
        super.setShadowActive(b);
        if(b)
        {
            for(int i = 0; i < getRealChildCount(); i++)
            {
                VisualMember m = (VisualMember)getChildAt(i);
                m.setShadowActive(false);
            }
        }
        else
        {
            // Switching it off gives each child its recorded shadow state; children with no record
            // are left as they are.
            for(int i = 0; i < getRealChildCount(); i++)
            {
                VisualMember m = (VisualMember)getChildAt(i);
                if(m.getValue(WAS_SHADOW_ACTIVE) != null)
                    m.setShadowActive(((Boolean)m.getValue(WAS_SHADOW_ACTIVE)).booleanValue());
            }
        }
    }

    public boolean setValue(String key, Object v)
    {
        boolean b = super.setValue(key, v);

        // proofButton runs only when the base reports the value was stored.
        if(b && key.equals(IS_BUTTON))
            proofButton();

        return b;
    }

    public void trimProperties()
    {
        super.trimProperties();

        // A recorded false is removed, which keeps the child unchanged when the group shadow is
        // switched off.
        for(int i = 0; i < getRealChildCount(); i++)
        {
            VisualMember m = (VisualMember)getChildAt(i);
            if(m.getValue(WAS_SHADOW_ACTIVE) != null)
            {
                Boolean b = (Boolean)m.getValue(WAS_SHADOW_ACTIVE);
                if(b.equals(Boolean.FALSE))
                    m.setValue(WAS_SHADOW_ACTIVE, null, true);
            }
        }
    }

	 /**
	  * Property key for the ungroupable flag.
	  */
	 private static String  UNGROUPABLE = "ungroupable";
	 public void setUngroupable(boolean b) { setValue(UNGROUPABLE, new Boolean(b), true); }
	 public boolean isUngroupable()
	 {
	     // A missing value reads as true, the opposite of isButton's default.
	     Object v = getValue(UNGROUPABLE);
	     if (v == null)
	         return true;
	     else 
	         return ((Boolean)v).booleanValue();
	 }
	 

    public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style, Dimension d)
        throws IOException
    {
        // An ungroupable group outside any table, as reported by getParentTable, writes its
        // children one by one; otherwise the base writes the group as one member.
        if(isUngroupable() && getParentTable(this) == null)
        {
            for(int i = 0; i < getRealChildCount(); i++)
            {
                VisualMember m = (VisualMember)getChildAt(i);
                m.exportHTML(writer, offset, rm, style, d);
            }
            return;
        }
        super.exportHTML(writer, offset, rm, style, d);
    }
}
