/*
 * Routes the ImageBlender frame's menu, toolbar and image-button commands to the owner frame, its
 * preview panel or the selected document's action manager. Each event source is first replaced by
 * its Action when it has one, then matched by identity in one if-else chain, so the first matching
 * branch wins. Saving, template export and swatch-file work run on new threads bracketed by
 * lockButtons and unlockButtons; the other branches run on the calling thread. The only state kept
 * here is the time of the last text-box insertion, which is used to ignore rapid repeats of the
 * text tool.
 */
package com.t4l.ib;

import com.t4l.Tech4Learning;
import com.t4l.action.ActionManager;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Paintable;
import com.t4l.ba.SimpleBatchConverter;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.ib.editors.IBCanvasDimensionEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.PrintPageDialog;
import com.t4l.swing.ImageButton;
import com.t4l.util.ColorObservable;
import com.t4l.UserCancelledException;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasSlideShow;
import com.t4l.window.WindowManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * An action listener for ImageBlenderFrame.
 */
final class ImageBlenderFrameActionListener implements ActionListener {
    /**
     * Frame whose menu items, actions, canvas, dialogs and flags the branches read or update.
     */
    final ImageBlenderFrame owner;
    /**
     * Time in milliseconds of the last text-box insertion; because it starts at 0, the first
     * text-tool activation is never treated as a repeat.
     */
    long lastAddedText;

    ImageBlenderFrameActionListener(ImageBlenderFrame owner) {
        this.owner = owner;
        lastAddedText = 0;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // A button that carries an Action is compared through that Action, so a toolbar button and
        // a menu item sharing one Action reach the same branch; an ImageButton keeps itself as the
        // source because its branch reads the button directly.
        if (!(source instanceof ImageButton) && source instanceof AbstractButton) {
        	Action action = ((AbstractButton)source).getAction();
        	if (action != null) {
        		source = action;
        	}
        }
        
        VisualCanvas canvas = owner.getCanvas();
        // The owner's panel is cast to ImageBlenderPreview; the slideshow branches allow it to be
        // null, but the tool branches call it directly.
        ImageBlenderPreview preview = (ImageBlenderPreview)owner.getVisualCanvasPanel();
        ActionManager actionManager = null;
        SelectionModel selectionModel = null;
        DocumentManager documentManager = owner.getDocumentManager();
        // The selection model and action manager stay null when no document editor is selected
        // (index -1), so branches using them, such as undo and redo, expect an open document.
        if (documentManager.getSelectedDocumentEditorIndex() != -1) {
            selectionModel = documentManager.getSelectedDocumentEditor().getSelectionModel();
            actionManager = documentManager.getSelectedDocumentEditor().getActionManager();
        }
        if (source instanceof ImageButton) {
            try {
                // An image button carries its source URL in the "src" client property; the image
                // is downloaded to a temporary file, and the new image is named from the button
                // text with MiscIO's suffix stripping applied.
                String address = (String) ((ImageButton) e.getSource()).getClientProperty("src");
                URL url = new URL(address);
                File temp = MiscIO.downloadURL(url, null, null);
                VisualImage vi = new VisualImage(temp, null);
                String name = ((ImageButton) e.getSource()).getText();
                name = MiscIO.getFileNameWithoutSuffix(name);
                vi.setName(name);
                // addPicsImageAsPage is set by the two picture-library actions before the browser
                // opens: true loads the image as its own document and forces it dirty, false adds
                // it to the current page; any download or load failure is printed.
                if (owner.addPicsImageAsPage) {
                    owner.loadDocument(vi, null, false, "Unknown");
                    owner.getDocumentManager().getSelectedDocumentEditor().getActionManager().
                    		setForcedDirty(true); 
                } else {
                    owner.add(new VisualMember[]{vi}, null, 0, false, false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (source == this.owner.zoomInItem) {
            // Zoom requests are logged to standard output only while Tech4Learning debugging is
            // on.
            if (Tech4Learning.isDebugging()) {
                System.out.println("ActionListener: received request to zoom in");
            }
            this.owner.zoomIn();
        } else if (source == this.owner.zoomOutItem) {
            if (Tech4Learning.isDebugging()) {
                System.out.println("ActionListener: received request to zoom out");
            }
            this.owner.zoomOut();
        } else if (source == this.owner.zoom100Item) {
            this.owner.zoom100();
        } else if (source == this.owner.batchConverterItem) {
            // The batch converter dialog is built once and kept on the owner; later requests only
            // make that same dialog visible again.
            if (this.owner.batchConverterDialog == null) {
                this.owner.batchConverterDialog = SimpleBatchConverter.makeDialog(this.owner, "Batch Converter", "Welcome to the ImageBlender batch image converter...");
            } else {
                this.owner.batchConverterDialog.setVisible(true);
            }
        } else if (source == this.owner.zoomToFitItem) {
            this.owner.zoomToFit();
        } else if (source == this.owner.actions.textTool) {
            long currentTime = System.currentTimeMillis();
            // Ignores a text-tool activation that comes within 500 ms of the last insertion: if a
            // box was added at time t, an activation at t+300 ms returns early, while one at t+600
            // ms adds another box.
            if ((currentTime - lastAddedText) < 500) {
                // Just in case they double-clicked the text tool on the toolbar.
                return;
            }
            VisualTextBox t = new VisualTextBox("Double-click to add text", true);
            String name = this.owner.getDefaultFont();
            float size = PreferenceManager.roaming.getFloat("fontsize.default", 24.0F);
            t.setFontName(name);
            t.setFontSize(size);
            t.setFill(ColorObservable.immediate.getColor());
            // An oversized default box has its font scaled by the tighter of the two fit ratios
            // and is mapped into a rectangle at the origin: a box of 800x100 on a 600x400 page
            // gives mw 600 and mh 100, ratios 0.75 and 1.0, so a 24-point font becomes 18 points.
            if ((t.getWidth() > canvas.getWidth()) || (t.getHeight() > canvas.getHeight())) {
                // We want to make certain that it is not HUGE.
                double mw = Math.min(t.getWidth(), canvas.getWidth());
                double mh = Math.min(t.getHeight(), canvas.getHeight());
                Rectangle2D nr = new Rectangle2D.Double(0, 0, mw, mh);

                double nsize = size * Math.min((mw / t.getWidth()), (mh / t.getHeight()));
                t.setFontSize((float) nsize);
                t.transform(AffineTransformUtils.createTransform(t.getBounds(), nr));
            }
            this.owner.add(t, 0, true, true);

            // The preview is returned to arrow mode, and the time is stamped after the add, so the
            // 500 ms window counts from when the box is in place.
            preview.setMode(VisualCanvasPanel.NO_MODE);
            lastAddedText = System.currentTimeMillis();
        } else if (source == this.owner.actions.unselect) {
            this.owner.unselect();
            this.owner.updateMenus();
        } else if (source == this.owner.actions.showDefault) {
            // The mode reset and control unselection happen only when a preview exists; the
            // slideshow then covers all of the owner's pages.
            if (preview != null) {
                preview.setMode(VisualCanvasPanel.NO_MODE);
                this.owner.unselectControls();
            }
            VisualCanvasSlideShow.startSlideshow(owner, owner.getCanvases());
        } else if (source == this.owner.actions.showSettings) {
            if (preview != null) {
                preview.setMode(VisualCanvasPanel.NO_MODE);
                this.owner.unselectControls();
            }
            VisualCanvasSlideShow.showDialog(owner, owner.getCanvases());
        } else if (source == this.owner.actions.shareCurrentlyOpened) {
            this.owner.unselectControls();
            this.owner.launchShare(true);
        } else if (source == this.owner.actions.shareFromFolder) {
            this.owner.unselectControls();
            this.owner.launchShare(false);
        } else if (source == this.owner.actions.undo) {
        	// Undo and redo go straight to the selected editor's action manager.
        	actionManager.undo();
        } else if (source == this.owner.actions.redo) {
        	actionManager.redo();
        } else if (source == this.owner.actions.paste) {
            this.owner.paste();
        } else if (source == this.owner.actions.selectAll) {
            this.owner.selectAll();
        } else if (source == this.owner.actions.duplicate) {
            this.owner.duplicateSelection();
        } else if (source == this.owner.actions.unselect) {
            this.owner.unselect();
        } else if (source == this.owner.actions.delete) {
            this.owner.delete(false);
        } else if (source == this.owner.actions.copy) {
            this.owner.copy();
        } else if (source == this.owner.actions.cut) {
            this.owner.cut();
        } else if (source == this.owner.guidesClearItem) {
            // Guides are cleared only when a panel exists and its guides are not locked; otherwise
            // the request does nothing.
            VisualCanvasPanel vcp = owner.getVisualCanvasPanel();
            if (vcp != null) {
                if (!vcp.getGuides().areLocked()) {
                    vcp.clearGuides();
                }
            }
        } else if (source == this.owner.actions.arrowTool) {
            // Tool actions only switch the preview's interaction mode; nothing else changes here.
            preview.setMode(ImageBlenderPreview.NO_MODE);
        } else if (source == this.owner.actions.handTool) {
            preview.setMode(ImageBlenderPreview.MOVE_MODE);
        } else if (source == this.owner.actions.selectionTool) {
            preview.setMode(ImageBlenderPreview.MARQUEE_MODE);
        } else if (source == this.owner.actions.magnifyTool) {
            preview.setMode(ImageBlenderPreview.ZOOM_IN_MODE);
        } else if (source == this.owner.actions.lineTool) {
            preview.setMode(ImageBlenderPreview.LINE_MODE);
        } else if (source == this.owner.actions.brushTool) {
            preview.setMode(ImageBlenderPreview.BRUSH_MODE);
        } else if (source == this.owner.actions.airbrushTool) {
            preview.setMode(ImageBlenderPreview.AIRBRUSH_MODE);
        } else if (source == this.owner.actions.floodTool) {
            preview.setMode(ImageBlenderPreview.FLOOD_MODE);
        } else if (source == this.owner.actions.gradientTool) {
            preview.setMode(ImageBlenderPreview.GRADIENT_MODE);
        } else if (source == this.owner.actions.cloneTool) {
            preview.setMode(ImageBlenderPreview.CLONE_MODE);
        } else if (source == this.owner.actions.gooTool) {
            preview.setMode(ImageBlenderPreview.GOO_MODE);
        } else if (source == this.owner.actions.blenderTool) {
            preview.setMode(ImageBlenderPreview.BLENDER_MODE);
        } else if (source == this.owner.actions.effectsTool) {
            preview.setMode(ImageBlenderPreview.EFFECTS_MODE);
        } else if (source == this.owner.actions.eraserTool) {
            preview.setMode(ImageBlenderPreview.ERASER_MODE);
        } else if (source == this.owner.actions.eyedropperTool) {
            preview.setMode(ImageBlenderPreview.EYEDROPPER_MODE);
        } else if (source == this.owner.actions.shapesTool) {
            preview.setMode(ImageBlenderPreview.SHAPES_MODE);
        } else if (source == this.owner.actions.saveImage) {
            // Saving runs on a new thread so the event thread stays free while the editor writes;
            // controls are unselected and buttons locked first, and unlockButtons sits in finally
            // so the buttons come back even when save throws.
            Thread t = new Thread() {
                public void run() {
                    ImageBlenderFrameActionListener.this.owner.unselectControls();
                    ImageBlenderFrameActionListener.this.owner.lockButtons();

                    try {
                        FileDocumentEditor docEditor = (FileDocumentEditor) ImageBlenderFrameActionListener.this.owner.getDocumentEditor();
                        docEditor.save();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    } finally {
                        ImageBlenderFrameActionListener.this.owner.unlockButtons();
                    }
                }
            };
            t.start();
        } else if (source == this.owner.actions.saveImageAs) {
            Thread t = new Thread() {

                public void run() {
                    ImageBlenderFrameActionListener.this.owner.unselectControls();
                    ImageBlenderFrameActionListener.this.owner.lockButtons();

                    try {
                        ImageBlenderFrame.ImageBlenderFileDocumentEditor docEditor = (ImageBlenderFrame.ImageBlenderFileDocumentEditor) ImageBlenderFrameActionListener.this.owner.getDocumentEditor();
                        // Save As records the current file as the last saved one and clears the
                        // saved file, so save() cannot reuse it. A cancel is swallowed. If save
                        // leaves no file set, the old one is restored, so the document keeps its
                        // original target.
                        File prevSavedFile = docEditor.getSavedFile();
                        docEditor.setLastSavedFile(prevSavedFile);
                        docEditor.setSavedFile(null);
                        try {
                            docEditor.save();
                        } catch (UserCancelledException uce) {
                        }
                        if (docEditor.getSavedFile() == null) {
                            docEditor.setSavedFile(prevSavedFile);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    } finally {
                        ImageBlenderFrameActionListener.this.owner.unlockButtons();
                    }
                }
            };
            t.start();
        } else if (source == this.owner.actions.saveImageAsTemplate) {
            Thread t = new Thread() {

                public void run() {
                    ImageBlenderFrameActionListener.this.owner.unselectControls();
                    ImageBlenderFrameActionListener.this.owner.lockButtons();

                    try {
                        ImageBlenderFrame.ImageBlenderFileDocumentEditor docEditor = (ImageBlenderFrame.ImageBlenderFileDocumentEditor) ImageBlenderFrameActionListener.this.owner.getDocumentEditor();
                        File prevSavedFile = docEditor.getSavedFile();
                        docEditor.setLastSavedFile(prevSavedFile);
                        // The template flag and the "export.large.preview" transient value apply
                        // only to this save. The inner finally resets both, so later ordinary
                        // saves are unaffected, even after a cancel or failure.
                        docEditor.setTemplate(true);
                        // The template goes to a new file; the document keeps its own.
                        ImageBlenderFrameActionListener.this.owner.getCanvas().setTransientValue(
                            "export.large.preview", Boolean.TRUE);
                        try {
                            // saveFile receives the template suffix constant, and a
                            // UserCancelledException ends the save quietly.
                            docEditor.saveFile(Tech4Learning.IMAGEBLENDER_TEMPLATE);
                        } catch (UserCancelledException e) {
                        } finally {
                            docEditor.setTemplate(false);
                            ImageBlenderFrameActionListener.this.owner.getCanvas().setTransientValue(
                                "export.large.preview", null);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    } finally {
                        ImageBlenderFrameActionListener.this.owner.unlockButtons();
                    }
                }
            };
            t.start();
        }
        else if (source == this.owner.actions.openImage) {
            // Opening runs on the event thread with buttons locked; any exception from open is
            // swallowed, and the buttons unlock in finally.
            this.owner.lockButtons();
            try {
                this.owner.open();
            } catch (Exception e1) {
            } finally {
                this.owner.unlockButtons();
            }
        } else if (source == this.owner.actions.openTemplate) {
            // A null result from the dialog means no template was chosen, and nothing is opened.
            File template = MiscIO.openFileDialog(null, this.owner, new SuffixFileFilter(Tech4Learning.IMAGEBLENDER_TEMPLATE), "ImageBlender Templates");
            if (template != null) this.owner.openDocument(template);
        } else if (source == this.owner.actions.closeImage) {
           this.owner.unselectControls();
            WindowManager.tryToClose(owner.getDocumentEditor(), true);
        } else if (source == this.owner.actions.revert) {
            this.owner.unselectControls();
            this.owner.lockButtons();
            try {
                // Revert reloads through the file editor; an IOException is reported through
                // ErrorManager rather than printed, and the buttons unlock in finally.
                FileDocumentEditor docEditor = (FileDocumentEditor) this.owner.getDocumentEditor();
                docEditor.revertFile();
            } catch (IOException ioe) {
                ErrorManager.println(ioe);
            } finally {
                this.owner.unlockButtons();
            }
        } else if (source == this.owner.actions.magnifyTool) {
            preview.setMode(ImageBlenderPreview.ZOOM_IN_MODE);
        } else if (source == this.owner.actions.openP4LImage) {
            // These two actions differ only in the addPicsImageAsPage value that the image-button
            // branch reads once a picture is picked.
            owner.addPicsImageAsPage = true;
            this.owner.showP4LBrowser();
        } else if (source == this.owner.actions.addP4LImage) {
            owner.addPicsImageAsPage = false;
            this.owner.showP4LBrowser();
        } else if (source == this.owner.actions.newImage) {
            // A new page is created with null for the first two arguments and the same "Unknown"
            // value used when a picture is loaded as a page.
            this.owner.addCanvas(null, null, "Unknown");
        } else if (source == this.owner.actions.printAll) {
        	this.owner.unselectControls();
        	this.owner.lockButtons();
        	// make sure all the canvases are uncached so we can print them.
        	this.owner.block();
        	Paintable[] canvases = this.owner.getCanvases();
        	Paintable[] cacheTheseLater = new Paintable[canvases.length-1];
        	int cacheIndex = 0;
        	VisualCanvas currentCanvas = this.owner.getCanvas();
        	for (int i=0;i<canvases.length;i++){
        		if (canvases[i] instanceof VisualCanvas){
        			((VisualCanvas)canvases[i]).uncache();
        		}
        		if (canvases[i] != currentCanvas)
        			cacheTheseLater[cacheIndex++] = canvases[i];
        	}
        	
        	this.owner.unBlock();
        	try {
        		PrintPageDialog ppd = new PrintPageDialog(this.owner,canvases,false);
        		ppd.setVisible(true);
        		// now recache
        		for (int i = 0; i < cacheTheseLater.length; i++){
        			// Only the pages other than the current one are cached again, once setVisible
        			// returns; the current page is left uncached.
        			if (cacheTheseLater[i] instanceof VisualCanvas){
        				((VisualCanvas)cacheTheseLater[i]).cache();
        			}
        		}
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	} finally {
        		this.owner.unlockButtons();
        	}
        } else if (source == this.owner.actions.print) {
            this.owner.unselectControls();
            this.owner.lockButtons();
            try {
            	// put just this one canvas into array
            	Paintable[] canvases = new Paintable[1];
            	canvases[0] = canvas;
            	// Single-page printing passes an array holding only the current page, with true as
            	// the third argument, where print-all passes false.
            	PrintPageDialog ppd = new PrintPageDialog(this.owner,canvases,true);
        		ppd.setVisible(true);
            } catch (Exception e1) {
            } finally {
                this.owner.unlockButtons();
            }
        } else if (source == this.owner.actions.selectAll) {
            // Not the same as selecting the canvas!  This selects a group.
                int ctr = 0;
                Object[] list;
                if (preview.isTreatingCanvasAsObject()) {
                    // In our implementation we have to let them select the canvas if
                    // they select all and the mode is ignoring canvas selection so
                    // that they can set the canvas fill.
                    list = new Object[1 + canvas.getChildCount()];
                    list[ctr++] = canvas;
                } else {
                    list = new Object[canvas.getChildCount()];
                }
                for (int i = 0; i < canvas.getChildCount(); i++) {
                    list[ctr++] = canvas.getChildAt(i);
                }
                selectionModel.setSelection(list);
                return;
        } else if (source == this.owner.actions.preferences) {
            this.owner.showPreferences();
        } else if (source == this.owner.actions.exportImage) {
            this.owner.unselectControls();
            this.owner.exportPage();
        } else if (source == this.owner.actions.saveAsHTML) {
            // HTML publishing runs on its own HtmlPublishThread, which locks and unlocks the
            // buttons itself.
            new HtmlPublishThread(owner).start();
        } else if (source == this.owner.actions.changeColorSwatchesPrimary) {
            // Each named swatch set passes its ColorSwatches constant straight to
            // updateColorWells.
            this.owner.updateColorWells(ColorSwatches.PRIMARY);
        } else if (source == this.owner.actions.changeColorSwatchesAutumn) {
            this.owner.updateColorWells(ColorSwatches.AUTUMN);
        } else if (source == this.owner.actions.changeColorSwatchesPastels) {
            this.owner.updateColorWells(ColorSwatches.PASTELS);
        } else if (source == this.owner.actions.changeColorSwatchesGrass) {
            this.owner.updateColorWells(ColorSwatches.GRASS);
        } else if (source == this.owner.actions.changeColorSwatchesDirt) {
            this.owner.updateColorWells(ColorSwatches.DIRT);
        } else if (source == this.owner.actions.changeColorSwatchesWater) {
            this.owner.updateColorWells(ColorSwatches.WATER);
        } else if (source == this.owner.actions.changeColorSwatchesSky) {
            this.owner.updateColorWells(ColorSwatches.SKY);
        } else if (source == this.owner.actions.changeColorSwatchesFire) {
            // Each swatch set passes its ColorSwatches constant; the numbers are not consecutive,
            // since FIRE is 8, and the two complementary sets below pass 97 and 98.
            this.owner.updateColorWells(ColorSwatches.FIRE);
        } else if (source == this.owner.actions.changeColorSwatchesComplementaryCurrent) {
            this.owner.updateColorWells(97);
        } else if (source == this.owner.actions.changeColorSwatchesComplementaryImage) {
            this.owner.updateColorWells(98);
        } else if (source == this.owner.actions.changeColorLoadSwatches) {
            Thread t = new Thread() {
                public void run() {
                    // Choosing a swatch file runs on a new thread. Only a non-null file switches
                    // the owner to the custom swatch, and the file is stored before
                    // updateColorWells reads it. A cancelled choice leaves the current swatch in
                    // place.
                    File custom = ImageBlenderFrameActionListener.this.owner.selectSwatchesFile();
                    if (custom != null) {
                        ImageBlenderFrameActionListener.this.owner.currentSwatch = ImageBlenderFrame.COLOR_SWATCH_CUSTOM;
                        ImageBlenderFrameActionListener.this.owner.customSwatch = custom;
                        ImageBlenderFrameActionListener.this.owner.updateColorWells(ImageBlenderFrameActionListener.this.owner.currentSwatch);
                    }
                }
            };
            t.start();
        } else if (source == this.owner.actions.changeColorSaveSwatches) {
            Thread t = new Thread() {
                public void run() {
                    // Saving swatches also runs on a new thread, so the event thread stays free.
                    ImageBlenderFrameActionListener.this.owner.saveSwatches();
                }
            };
            t.start();
        } else if (source == this.owner.actions.lpNew) {
            this.owner.unselectControls();
            // addIndexSelected is set to true before the add; the duplicate branch does the same
            // before each of its adds.
            this.owner.addIndexSelected = true;
            VisualCanvasPanel vcp = owner.getVisualCanvasPanel();
            BufferedImage b;
            if (vcp.getMode() == VisualCanvasPanel.NO_MODE) {
                // We can reduce the time and memory of drawing to the screen when
                // the image is not visible by just checking out tiny images.
                b = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            } else {
                // Outside arrow mode, an ARGB image of the page's current width and height is
                // checked out from ImageUtilities.
                b = ImageUtilities.checkoutImage(owner.getCanvas().getWidth(),
                        owner.getCanvas().getHeight(), BufferedImage.TYPE_INT_ARGB, true);
            }
            VisualImage v = new VisualImage(b);
            // The layer is numbered one past the current child count, so a page with 3 layers gets
            // "Layer 4".
            v.setName(new StringBuffer("Layer ").append(owner.getCanvas().getChildCount() + 1).toString());
            this.owner.add(v, null);
        } else if (source == this.owner.actions.lpDuplicate) {
            this.owner.unselectControls();
            Object lead = this.owner.getSelectionModel().getLeadingSelection();
            // Without a leading selection, nothing is duplicated.
            if (lead == null) {
                return;
            }
            Object[] sel = this.owner.getSelectionModel().getSelection();
            for (int i = 0; i < sel.length; i++) {
                this.owner.addIndexSelected = true;
                // Each selected member is cloned and named with " Copy" appended, so "Sky" becomes
                // "Sky Copy". String.valueOf turns a null name into "null Copy".
                VisualMember vc = (VisualMember) ((VisualMember) sel[i]).clone();
                vc.setName(new StringBuffer(String.valueOf(((VisualMember) sel[i]).getName())).append(" Copy").toString());
                this.owner.add(vc, null);
            }
        } else if (source == this.owner.actions.lpDelete) {
            this.owner.unselectControls();
            this.owner.deleteSelection(false);
        } else if (source == this.owner.actions.addImageFile) {
            this.owner.addClipart(null);
        } else if (source == this.owner.actions.addImageLibrary) {
            if (this.owner.libraryDialog == null) {
                // The library dialog is created on first use and kept on the owner for reuse.
                this.owner.libraryDialog = new ImageBlenderLibraryDialog(this.owner);
            }
            this.owner.libraryDialog.show();
        } else if (source == this.owner.actions.size || source == this.owner.imageSizeItem) {
            // The size action and the image-size menu item share one dimension editor, created on
            // first use; the panel is put into arrow mode before the dialog shows.
            if (this.owner.ibCanvasDimensionEditor == null) {
                this.owner.ibCanvasDimensionEditor = new IBCanvasDimensionEditor(this.owner);
            }
            VisualCanvasPanel vcp = this.owner.getVisualCanvasPanel();
            vcp.setMode(VisualCanvasPanel.NO_MODE);
            this.owner.ibCanvasDimensionEditor.showDialog();
        } else if (source == this.owner.imageColorOffItem) {
            // The colour on and off items are kept opposite each other: choosing off sets canvas
            // fill to the negation of off's state and flips on to match, and the on branch mirrors
            // this.
            this.owner.setCanvasFillActive(!this.owner.imageColorOffItem.isSelected());
            this.owner.imageColorOnItem.setSelected(!this.owner.imageColorOffItem.isSelected());
        } else if (source == this.owner.imageColorOnItem) {
            this.owner.setCanvasFillActive(this.owner.imageColorOnItem.isSelected());
            this.owner.imageColorOffItem.setSelected(!this.owner.imageColorOnItem.isSelected());
        } else if (source == this.owner.imageColorChooseItem) {
            this.owner.setCanvasFill();
        } else if (source == this.owner.horizontalItem) {
            // The flip and rotate items pass integer codes to transformCanvas: horizontal 0,
            // vertical 1, counter-clockwise 2 and clockwise 3.
            this.owner.transformCanvas(0);
        } else if (source == this.owner.verticalItem) {
            this.owner.transformCanvas(1);
        } else if (source == this.owner.clockwiseItem) {
            this.owner.transformCanvas(3);
        } else if (source == this.owner.counterClockwiseItem) {
            this.owner.transformCanvas(2);
        }
    }
}
