package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasFont;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.SimpleColorChooserPanel;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;

/**
 * Generic fill editor class.  Handles setting the fill state
 * of the currently selected Fillable's, sending changes to
 * the SetFillAction.
 *
 * This abstract fill editor is listening for some events
 * and lets the concrete class update the editor panel (getPanel)
 */
public abstract class FillableEditor extends Editor {
private final static String FILE_KEY="file path";
public final static int MAX_COLORS_IN_GRADIENT=10;
public final static String FILLABLE_EDITOR_KEY="fillable editor pointer";
private final static String gradientKey="gradient";
private final static String otherKey="other";
Color lastUsedColor1=Color.gray;
Color lastUsedColor2=Color.gray;
public final static boolean usingMac=(System.getProperty("os.name").toLowerCase().indexOf("mac")!=-1);
Object eventKey;
/**
 * Releasing the mouse ends a drag, so later setFill calls stop reusing that drag's event key and
 * post separate actions.
 */
public MouseListener eventKeyMouseListener=new MouseAdapter() {
	public void mouseReleased(MouseEvent e) {
		eventKey=null;
	}
};
public KeyListener eventKeyKeyListener=new KeyAdapter() {
	public void keyPressed(KeyEvent e) {
	}
	public void keyReleased(KeyEvent e) {
	}
};
DocumentManager docManager;
SelectionModel selectionModel;
Runnable updateRunnable=new Runnable() {
	public void run() {
		updatePanel();
	}
};
private Vector registeredTypes;
Paint paint;
private SimpleColorChooserPanel scc;
public FillableEditor(ApplicationFrame applicationFrame) {
	this(applicationFrame.getSelectionModel(),applicationFrame.getDocumentManager());
}
public FillableEditor(SelectionModel selectionModel,DocumentManager docManager) {
	super(selectionModel);
	this.selectionModel=selectionModel;
	this.docManager=docManager;
	docManager.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Action action=(Action)e.getSource();
			if(action instanceof SetFillAction) {
				SetFillAction fillAction=(SetFillAction)action;
				// The panel refresh is queued on the event thread, so it runs after the fills
				// below have been recorded and after this listener returns.
				SwingUtilities.invokeLater(updateRunnable);
				Object[] changed=fillAction.getChangedObjects();
				for(int i=0;i<changed.length;i++) {
					recordFill(changed[i]);
				}
			}
		}
	});
	selectionModel.addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			Object leading=getLeadFillable();
			recordFill(leading);
		}
	});
	// Every editor built on the same DocumentManager joins one shared list under
	// FILLABLE_EDITOR_KEY, so the static update can refresh them all; editors are only added,
	// never removed.
	Vector v=(Vector)docManager.get(FILLABLE_EDITOR_KEY,null);
	if(v==null) {
		v=new Vector();
		docManager.set(FILLABLE_EDITOR_KEY,v);
	}
	v.add(this);
}
/**
 * Update the editor panel of every fillable editor registered with the document's manager
 **/
public static void update(DocumentEditor docEditor) {
	Vector v=(Vector)docEditor.getDocumentManager().get(FillableEditor.FILLABLE_EDITOR_KEY,null);
	if(v==null) {
		return;
	}
	for(int index=0;index<v.size();index++) {
		Editor e=(Editor)v.get(index);
		e.updatePanel();
	}
}
/**
 * Make sure all selected objects are Fillable's
 **/
public boolean shouldShow() {
	Object[] leafObjects=getSelectionModel().getLeafObjects();
	for(int index=0;index<leafObjects.length;index++) {
		if(!acceptsObject(leafObjects[index])) {
			return false;
		}
	}
	if(leafObjects.length>0)
		return true;
	return false;
}
/**
 * Used by method: shouldShow
 **/
public boolean acceptsObject(Object obj) {
	if(obj instanceof Fillable||obj instanceof HasOptionalFill)
		return true;
	return false;
}
/**
 * Record the fill of an object, and of its children if it is a tree node
 **/
public void recordFill(Object obj) {
	// Class names are kept so that a null object can later clear every "fill.<class>" key recorded
	// so far; each name is listed once.
	if(registeredTypes==null) {
		registeredTypes=new Vector();
	}
	String key=null;
	if(obj!=null) {
		key=obj.getClass().getName();
		if(!registeredTypes.contains(key)) {
			registeredTypes.add(key);
		}
	}
	// With no selected document there is nowhere to record, but the class name above is still
	// registered.
	DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
	if(docEditor==null)
		return;
	// Handle fill
	if(obj instanceof Fillable) {
		docEditor.set("fill."+key,((Fillable)obj).getFill());
		// If obj has bounds, record its center
		if(obj instanceof HasBounds) {
			docEditor.set("fill."+key+".center",((HasBounds)obj).getCenter());
		}
	}
	if(obj instanceof HasOptionalFill) {
		docEditor.set("fill."+key+".active",new Boolean(((HasOptionalFill)obj).isFillActive()));
	}
	// A null object, such as an empty or non-Fillable lead selection, clears the ".center" and
	// ".active" keys as well as the fill for every registered type.
	if(obj==null) {
		// A null object clears every recorded fill
		for(int index=0;index<registeredTypes.size();index++) {
			String type=(String)registeredTypes.get(index);
			docEditor.set("fill."+type,null);
			docEditor.set("fill."+type+".center",null);
			docEditor.set("fill."+type+".active",null);
		}
	}
	// Children are recorded recursively; a VectorSelectableNode gives its real child count, which
	// can differ from getChildCount.
	if(obj instanceof TreeNode) {
		TreeNode node=(TreeNode)obj;
		int count=node.getChildCount();
		if(node instanceof VectorSelectableNode) {
			count=((VectorSelectableNode)node).getRealChildCount();
		}
		for(int index=0;index<count;index++) {
			recordFill(node.getChildAt(index));
		}
		return;
	}
}
/**
 * Record the given paint as the fill of every selected Fillable
 **/
protected void recordFills(Paint p) {
	DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
	if(docEditor==null)
		return;
	Object[] sel=selectionModel.getSelection();
	for(int i=0;i<sel.length;i++) {
		Object obj=sel[i];
		// This fails on a null entry in the selection; such a failure is swallowed by the catch in
		// setFill.
		String key=obj.getClass().getName();
		// Handle fill
		if(obj instanceof Fillable) {
			docEditor.set("fill."+key,p);
			// If obj has bounds, record its center
			if(obj instanceof HasBounds) {
				docEditor.set("fill."+key+".center",((HasBounds)obj).getCenter());
			}
		}
	}
}
/**
 * Change the fill to the new value by creating and then
 * performing the SetFillAction.
 **/
public void setFill(Paint p) {
	setFill(p,eventKey);
}
/**
 * Change the fill to the new value by creating and then
 * performing the SetFillAction.
 **/
public void setFill(Paint p,Object eventKey) {
	// Set the default value for the key
	if(eventKey==null) {
		eventKey=this.eventKey;
	}
	paint=p;
	try {
		// The document records the new paint before the action runs, even if postEvent then
		// refuses to post it.
		recordFills(p);
		Object[] f=getFillables();
		if(postEvent(f)) {
			DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
			SetFillAction action=new SetFillAction(docEditor,f,p,eventKey);
			docEditor.getActionManager().perform(action);
		}
	} catch(Exception ex) {
	}
}
/**
 * Whether the SetFillAction should be performed.  Returns false
 * when a text box is being edited without a selection.
 **/
protected boolean postEvent(Object[] sel) {
	for(int index=0;index<sel.length;index++) {
		// A scroll pane wrapping a text-capable child is replaced in the caller's array by that
		// child, so the action receives the inner component.
		if(sel[index] instanceof VisualScrollPane&&((VisualScrollPane)sel[index]).getChildAt(0) instanceof HasFont) {
			sel[index]=(HasFont)((VisualScrollPane)sel[index]).getChildAt(0);
		}
		// Any group in the selection posts the action at once, without checking the remaining
		// entries.
		if(sel[index] instanceof VisualGroup) {
			return true;
		}
		if(sel[index] instanceof VisualTextBox) {
			VisualTextBox t=(VisualTextBox)sel[index];
			// An editing text box whose selection end is -1 has no selected text, so no fill is
			// posted.
			if(t.isEditing()&&t.getSelection()[1]==-1) {
				return false;
			}
		}
	}
	return true;
}
/**
 * The fill is required unless the lead object has an optional fill
 **/
public boolean isFillRequired() {
	Object obj=getLeadFillable();
	if(obj instanceof HasOptionalFill) {
		return false;
	} else {
		return true;
	}
}
/**
 * Is the top object's fill active
 **/
public boolean isFillActive() {
	Object obj=getLeadFillable();
	if(obj instanceof HasOptionalFill) {
		HasOptionalFill h=(HasOptionalFill)obj;
		return h.isFillActive();
	} else if(obj instanceof Fillable) {
		return true;
	}
	return false;
}
/**
 * Whether file fills are shown
 **/
public boolean showFileFills() {
	return false;
}
/**
 * Return the top object's paint.  If the top object is not Fillable
 * return the last paint.
 **/
public Paint getPaint() {
	// Black is returned only when no document is selected; otherwise a lead that is not Fillable
	// yields the last paint set here, which may be null.
	DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
	if(docEditor==null)
		return Color.black;
	Object obj=getLeadFillable();
	if(obj instanceof Fillable) {
		return((Fillable)obj).getFill();
	} else {
		return paint;
	}
}
/**
 * Set the number of colors of the fill of the selected Fillable's
 **/
public boolean setNumberOfColors(int colorCount,Object eventKey) {
	try {
		DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
		if(docEditor==null)
			return false;
		Object selection[]=getFillables();
		// A locked document ends in false without performing anything; other runtime errors are
		// caught by the outer try and also give false.
		try {
			SetFillAction action=new SetFillAction(docEditor,selection,SetFillAction.TYPE_COLOR_COUNT,colorCount,eventKey);
			docEditor.getActionManager().perform(action);
			return true;
		} catch(LockedException ex) {
		}
		return false;
	} catch(RuntimeException ex) {
		return false;
	}
}
/**
 * Choose a file of a paint to be used as a texture paint for filling in shapes.
 **/
public boolean chooseTexturePaintFile() {
	return chooseTexturePaintFile(false);
}
/**
 * Choose a file of a paint to be used as a texture paint for filling in shapes.
 **/
public boolean chooseTexturePaintFile(boolean stretchToSelection) {
	// For a VisualMember the bounds come from getBounds(false,false), not from the plain HasBounds
	// bounds.
	JFrame frame=docManager.getRootFrame();
	Object leadingSelection=selectionModel.getLeadingSelection();
	Paint oldPaint=null;
	Rectangle2D rectangle=null;
	if(leadingSelection instanceof HasBounds) {
		if(leadingSelection instanceof VisualMember) {
			rectangle=((VisualMember)leadingSelection).getBounds(false,false);
		} else {
			rectangle=((HasBounds)leadingSelection).getBounds();
		}
	}
	if(leadingSelection instanceof Fillable) {
		oldPaint=((Fillable)leadingSelection).getFill();
	}
	// A null result means no texture was chosen, and the fill is left as it was.
	Paint newPaint=SetFillAction.getTexturePaint(null,oldPaint,rectangle,frame,stretchToSelection);
	if(newPaint!=null) {
		setFill(newPaint);
		return true;
	} else {
		return false;
	}
}
/**
 * Show a color chooser dialog and let the user pick a color
 **/
public boolean chooseColor(String dialogName) {
	if(scc==null) {
		scc=new SimpleColorChooserPanel();
	}
	Paint currentPaint=getPaint();
	// Gray starts the chooser when the current paint is not a plain Color, such as a gradient or
	// texture.
	Color current=Color.gray;
	if(currentPaint instanceof Color) {
		current=(Color)currentPaint;
	}
	scc.setColor(current);
	scc.load();
	// Any dialog result other than 1 counts as a cancel.
	if(scc.showDialog(docManager.getRootFrame(),dialogName)!=1) {
		return false;
	}
	Color chosen=scc.getColor();
	// Choosing the same color again posts no action, so it adds nothing to undo.
	if(current.equals(chosen)) {
		return false;
	}
	setFill(chosen);
	return true;
}
/**
 * Set the object's fill to a texture paint.
 **/
public boolean setFillToTexturePaint(IsTexturePaint texturePaint,Object eventKey) {
	try {
		DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
		if(docEditor==null)
			return false;
		Object selection[]=getFillables();
		try {
			SetFillAction action=new SetFillAction(docEditor,selection,(Paint)texturePaint,eventKey);
			docEditor.getActionManager().perform(action);
			return true;
		} catch(LockedException ex) {
		}
		return false;
	} catch(RuntimeException ex) {
		return false;
	}
}
/**
 * Record the chosen color in the document and set it on the selected Fillable's.
 **/
public boolean setColor(int mode,Color c,Object eventKey) {
	try {
		DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
		if(docEditor==null)
			return false;
		// The chosen color is stored under the plain "fill" key before the action is tried, so it
		// stays recorded even if the document is locked.
		docEditor.set("fill",c);
		Object selection[]=getFillables();
		try {
			SetFillAction action=new SetFillAction(docEditor,selection,mode,c,eventKey);
			docEditor.getActionManager().perform(action);
			return true;
		} catch(LockedException ex) {
		}
		return false;
	} catch(RuntimeException ex) {
		return false;
	}
}
/**
 * Set the opacity of the selected Fillable's and post
 * to the action manager.
 **/
public boolean setOpacity(int mode,float opacity,Object eventKey) {
	try {
		DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
		if(docEditor==null)
			return false;
		Object selection[]=getFillables();
		try {
			SetFillAction action=new SetFillAction(docEditor,selection,mode,opacity,eventKey);
			docEditor.getActionManager().perform(action);
			return true;
		} catch(LockedException ex) {
		}
		return false;
	} catch(RuntimeException ex) {
		return false;
	}
}
/**
 * Set the active state of the fill of the selected Fillable's.
 **/
public boolean setFillActive(boolean active) {
	try {
		DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
		if(docEditor==null)
			return false;
		Object selection[]=getFillables();
		try {
			SetFillAction action=new SetFillAction(docEditor,selection,SetFillAction.TYPE_ACTIVE,active);
			docEditor.getActionManager().perform(action);
			return true;
		} catch(LockedException ex) {
		}
		return false;
	} catch(RuntimeException ex) {
		return false;
	}
}
/**
 * Set the fill type.
 **/
public boolean setFillType(int type,Object eventKey) {
	try {
		DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
		if(docEditor==null)
			return false;
		Object selection[]=getFillables();
		try {
			SetFillAction action=new SetFillAction(docEditor,selection,SetFillAction.TYPE_FILL_TYPE,type,eventKey);
			docEditor.getActionManager().perform(action);
			return true;
		} catch(LockedException ex) {
		}
		return false;
	} catch(RuntimeException ex) {
		return false;
	}
}
/**
 * Set whether the gradient is cyclic.
 **/
public boolean setFillCyclic(boolean cyclic) {
	try {
		DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
		if(docEditor==null)
			return false;
		Object selection[]=getFillables();
		try {
			SetFillAction action=new SetFillAction(docEditor,selection,SetFillAction.TYPE_CYCLIC,cyclic);
			docEditor.getActionManager().perform(action);
			return true;
		} catch(LockedException ex) {
		}
		return false;
	} catch(RuntimeException ex) {
		return false;
	}
}
/**
 * Set whether the gradient is circular.
 **/
public boolean setFillCircular(boolean circular) {
	try {
		DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
		if(docEditor==null)
			return false;
		Object selection[]=getFillables();
		try {
			SetFillAction action=new SetFillAction(docEditor,selection,SetFillAction.TYPE_CIRCULAR,circular);
			docEditor.getActionManager().perform(action);
			return true;
		} catch(LockedException ex) {
		}
		return false;
	} catch(RuntimeException ex) {
		return false;
	}
}
/**
 * Translate the selection models into the fills that we're going
 * to post to the action
 **/
public Object[] getFillables() {
	Object[] leafObjects=selectionModel.getLeafObjects();
	// With no matching leaves the result is an empty array, never null.
	int ctr=0;
	// The first pass counts matches so the result array fits exactly; an object that only has an
	// optional fill is dropped here.
	for(int index=0;index<leafObjects.length;index++) {
		if(acceptsObject(leafObjects[index])&&leafObjects[index] instanceof Fillable) {
			ctr++;
		} else {
			leafObjects[index]=null;
		}
	}
	Fillable[] f=new Fillable[ctr];
	ctr=0;
	for(int index=0;index<leafObjects.length;index++) {
		if(leafObjects[index]!=null) {
			f[ctr++]=(Fillable)leafObjects[index];
		}
	}
	return f;
}
/**
 * Get selectionModel.getLeadingSelection if it is a Fillable
 **/
public Fillable getLeadFillable() {
	if(selectionModel.getLeadingSelection() instanceof Fillable)
		return(Fillable)selectionModel.getLeadingSelection();
	else
		return null;
}
}
