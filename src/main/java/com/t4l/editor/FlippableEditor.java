package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.Flippable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.action.FlipAction;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * When used, the FlippableEditor will flip the current selected objects
 * vertically or horizontally.
 */
public abstract class FlippableEditor extends Editor {
public final boolean includeMenuItems;
LocalizedMenuItem flipHorizontalItem;
LocalizedMenuItem flipVerticalItem;
SelectionModel selectionModel;
DocumentManager docManager;
/**
 * Any source other than the vertical item flips horizontally.
 */
ActionListener actionListener=new ActionListener() {
	public void actionPerformed(ActionEvent e) {
		Object src=e.getSource();
		if(src==flipVerticalItem) {
			flipVertical();
		} else { // src==flipHorizontalItem
			flipHorizontal();
		}
	}
};
/**
 * Get the visual transform controls of the selected document
 **/
protected VisualTransformControls getVisualTransformControls() {
	DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
	if(docEditor==null) {
		return null;
	}
	return(VisualTransformControls)docEditor.get("visualTransformControls",null);
}
/**
 * Replace a selected image by its image selection when that selection
 * has a shape
 **/
private void proofSelection() {
	// The selection is written back every time, even when nothing was swapped.
	Object[] selected=getSelectionModel().getSelection();
	for(int index=0;index<selected.length;index++) {
		// An image is swapped for its selection only when that selection has a shape, so the flip
		// acts on the selected region.
		if((selected[index] instanceof VisualImage)&&(((VisualImage)selected[index]).getChildAt(0) instanceof ImageSelection)) {
			ImageSelection is=(ImageSelection)((VisualImage)selected[index]).getChildAt(0);
			if(is.hasShape()) {
				selected[index]=is;
			}
		}
	}
	getSelectionModel().setSelection(selected);
}
/**
 * Flip the selected objects horizontally, through the visual transform
 * controls if they handle it.
 **/
public void flipHorizontal() {
	// The selection is adjusted first so that both the transform controls and the FlipAction see
	// the swapped objects.
	proofSelection();
	VisualTransformControls vtc=getVisualTransformControls();
	if(vtc!=null) {
		// When the transform controls handle the flip, no FlipAction is posted.
		if(vtc.flipHorizontal()) {
			return;
		}
	}
	try {
		// true means horizontal; flipVertical passes false. With no selected document this fails
		// outside the LockedException catch.
		FlipAction action=new FlipAction(docManager.getSelectedDocumentEditor(),selectionModel.getLeafObjects(),true);
		docManager.getSelectedDocumentEditor().getActionManager().perform(action);
	} catch(LockedException ex) {
	}
}
/**
 * Flip the selected objects vertically, through the visual transform
 * controls if they handle it.
 **/
public void flipVertical() {
	proofSelection();
	VisualTransformControls vtc=getVisualTransformControls();
	if(vtc!=null) {
		if(vtc.flipVertical()) {
			return;
		}
	}
	try {
		FlipAction action=new FlipAction(docManager.getSelectedDocumentEditor(),selectionModel.getLeafObjects(),false);
		docManager.getSelectedDocumentEditor().getActionManager().perform(action);
	} catch(LockedException ex) {
	}
}
/**
 * Menu items exist only when includeMenuItems is true; updateObjectMenu checks the same flag
 * before using them.
 */
public FlippableEditor(SelectionModel selectionModel,DocumentManager docManager,boolean includeMenuItems) {
	super(selectionModel);
	this.selectionModel=selectionModel;
	this.docManager=docManager;
	this.includeMenuItems=includeMenuItems;
	if(includeMenuItems) {
		flipHorizontalItem=new LocalizedMenuItem(Editor.strings,"FlippableEditor.Horizontal");
		flipVerticalItem=new LocalizedMenuItem(Editor.strings,"FlippableEditor.Vertical");
		flipHorizontalItem.addActionListener(actionListener);
		flipVerticalItem.addActionListener(actionListener);
	}
}
/**
 * Add the flip items to the object menu when they are included and
 * the selection is flippable.
 **/
public void updateObjectMenu(JMenu objectMenu) {
	if(!shouldShow()) {
		return;
	}
	if(!includeMenuItems) {
		return;
	}
	// A separator is added only when the menu already has items, so the menu never begins with
	// one.
	if(objectMenu.getItemCount()>0) {
		objectMenu.addSeparator();
	}
	objectMenu.add(flipHorizontalItem);
	objectMenu.add(flipVerticalItem);
}
public void updatePanel() {
}
/** This editor has no panel **/
public JPanel getPanel() {
	return null;
}
/**
 * Show unless the canvas is in marquee mode or a selected object is not Flippable
 **/
public boolean shouldShow() {
	// Marquee mode hides the flip items. An empty selection still shows them, unlike
	// FillableEditor.
	if(docManager.getRootFrame() instanceof ApplicationFrame) {
		VisualCanvasPanel vcp=((ApplicationFrame)docManager.getRootFrame()).getVisualCanvasPanel();
		if(vcp!=null) {
			int mode=vcp.getMode();
			if(mode==VisualCanvasPanel.MARQUEE_MODE) {
				return false;
			}
		}
	}
	Object[] leafObjects=getSelectionModel().getLeafObjects();
	for(int index=0;index<leafObjects.length;index++) {
		if(!acceptsObject(leafObjects[index])) {
			return false;
		}
	}
	return true;
}
/**
 * Flippable objects are Flippable's
 **/
public boolean acceptsObject(Object obj) {
	return obj instanceof Flippable;
}
LocalizedMenuItem horizontalContextualItem;
LocalizedMenuItem verticalContextualItem;
Object[] contextualArray=new Object[0];
/**
 * Add the flip items to the contextual menu of the clicked object.
 **/
public void updateContextualMenu(JPopupMenu menu,final Object clickedObject,Point2D p) {
	// The clicked object is stored in a field because the shared listener is built once and reads
	// the latest array on each click.
	contextualArray=new Object[] { clickedObject };
	if(horizontalContextualItem==null) {
		horizontalContextualItem=new LocalizedMenuItem(Editor.strings,"FlippableEditor.Horizontal");
		verticalContextualItem=new LocalizedMenuItem(Editor.strings,"FlippableEditor.Vertical");
		ActionListener actionListener=new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src=e.getSource();
				// The targets are selected before flipping because the flip acts on the selection
				// model, not on the clicked object.
				select(contextualArray,true); // Get the selection model consistent
				if(src==horizontalContextualItem) {
					flipHorizontal();
				} else if(src==verticalContextualItem) {
					flipVertical();
				}
			}
		};
		horizontalContextualItem.addActionListener(actionListener);
		verticalContextualItem.addActionListener(actionListener);
	}
	SelectionModel model=getSelectionModel();
	boolean shouldShow;
	// When the click is inside the selection, the whole selection becomes the target, and any one
	// Flippable in it shows the items.
	if(model.contains(contextualArray)) { // Any flippable objects in the selection model make the contextual menu appear
		contextualArray=model.getSelection();
		shouldShow=false;
		for(int index=0;index<contextualArray.length;index++) {
			Object obj=contextualArray[index];
			if(obj instanceof Flippable) {
				shouldShow=true;
			}
		}
	} else { // Not in the selection model so check the clicked object
		// The canvas counts as flippable but gets no flip items when it is clicked by itself.
		shouldShow=(clickedObject instanceof Flippable)&&!(clickedObject instanceof VisualCanvas);
	}
	if(shouldShow) {
		if(menu.getComponentCount()>0&&isIncludingContextualMenuSeparator()) {
			menu.addSeparator();
		}
		boolean enabled=false;
		// The items stay disabled unless at least one target is an unlocked VisualComponent.
		for(int index=0;index<contextualArray.length;index++) {
			if(contextualArray[index] instanceof VisualComponent) {
				VisualComponent vc=(VisualComponent)contextualArray[index];
				if(!vc.isLocked()) {
					enabled=true;
				}
			}
		}
		horizontalContextualItem.setEnabled(enabled);
		verticalContextualItem.setEnabled(enabled);
		menu.add(horizontalContextualItem);
		menu.add(verticalContextualItem);
		return;
	}
}
public void updateEditorLocale(Locale locale) {
	// Either pair may still be null: the contextual items are built on first use and the menu
	// items only when included.
	if(horizontalContextualItem!=null) {
		horizontalContextualItem.updateLocale(locale);
		verticalContextualItem.updateLocale(locale);
	}
	if(flipHorizontalItem!=null) {
		flipHorizontalItem.updateLocale(locale);
		flipVerticalItem.updateLocale(locale);
	}
}
public abstract boolean isIncludingContextualMenuSeparator();
}
