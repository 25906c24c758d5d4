/*
 * Wraps the parent preview around one visual canvas in the Pixie frame. It keeps the main and
 * background images from being selected, outlined or nudged, and builds its context menu from the
 * frame's object editors. Playback mode is tied to starting the canvas's animations and its audio
 * entry. setCanvas collects every animation node into a shared list by a recursive tree walk and
 * reads the canvas's audio, while setMode starts or stops both. A dropped audio file becomes an
 * action that sets the canvas's audio rather than a new member.
 */
package com.t4l.ib.pixie;

import com.t4l.Tech4Learning;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.editor.Editor;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.library.LibraryFile;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetAudio;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualShapeControls;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.tree.TreeNode;

public class PixiePreview extends ImageBlenderPreview {

	public static final String HAS_BEEN_ADJUSTED_YET_KEY = "has been adjusted yet";

	PixieFrame frame;
	DocumentEditor documentEditor;
	JSlider magnificationSlider;

	public boolean isSelectedCanvasOutlined() {
		return false;
	}

	public PixiePreview(PixieFrame frame, VisualDocumentEditor d) {
		super(frame, d);
		setContentInsets(new Insets(15, 15, 15, 15));
		d.setVisualCanvasPanel(this);
		this.documentEditor = d;
		this.frame = frame;
		this.contents = getContentPanel();
		setDragAlpha(1.0f);
		setRulerUnits(6);
		setForcedZoom("ZOOM TO FIT");
		setScrollbarVisible(false);
		setBorder(BorderFactory.createLoweredBevelBorder());
		VisualShapeControls.setAddingPointsEnabled(false);
		
		// The marquee listener is fetched from the document editor by its class name, then set so
		// that it never crops and pastes into the marquee.
		MarqueeListener ml = (MarqueeListener) d.get(
			"com.t4l.visual.controls.MarqueeListener", null);
		ml.setCropping(false);
		ml.setPasteInMarqueeMode(true);
		
	}
	
	// CONTEXT MENU
	JPopupMenu contextualMenu = new JPopupMenu();
	JPanel contents;
	Editor [] editors;
	/**
	 * A null component falls back to the frame's canvas, and an already visible popup returns true
	 * without being rebuilt. The editors are fetched once and cached, but the menu is cleared and
	 * refilled on every call.
	 */
	public boolean showContextualMenu(int mode, VisualComponent c, Point mouseLoc) {
		if (c == null) {
			c = frame.getCanvas();
		}
		if (isPopupVisible()) {
			return true;
		}
		if (editors == null) {
			editors = frame.editingPanel.getObjectEditors();
		}
		contextualMenu.removeAll();
		for (int a=0; a<editors.length; a++) {
			if (editors[a].shouldShow()) {
				editors[a].updateContextualMenu(
					contextualMenu,
					c,
					transformToAbstract(mouseLoc)
				);
			}
		}
		// The result is true only when at least one showing editor added items, so an empty menu
		// is never shown.
		if (contextualMenu.getComponentCount() > 0) {
			contextualMenu.setSize(contextualMenu.getPreferredSize());
			contextualMenu.show(
				this.contents,
				mouseLoc.x,
				mouseLoc.y
			);
			return true;
		}
		return false;
	}

	/**
	 * Any exception from the preference lookup makes this return null, not the zoom-to-fit
	 * default.
	 */
	public String getDefaultBehavior() {
		String ret = null;
		try {
			ret = frame.getDocumentEditor().
				getPreferenceManager().
				getString("Pixie.defaultZoom", "ZOOM TO FIT");
		} catch (Exception e) {
			//ok
		}
		return ret;
	}

	public int getContentsHeight() {
		VisualCanvas canvas = getCanvas();
		// With no canvas, the content size falls back to 100 by 100.
		if (canvas == null) {
			return 100;
		}
		return canvas.getHeight();
	}
	public int getContentsWidth() {
		VisualCanvas canvas = getCanvas();
		if (canvas == null) {
			return 100;
		}
		return canvas.getWidth();
	}

	public void setMode(int mode) {
		// Does nothing when the mode is unchanged or there is no canvas. Otherwise playback mode
		// starts the animations and sound, and any other mode stops both.
		if (getMode() != mode && getCanvas() != null) {
			super.setMode(mode);
			if (mode == ImageBlenderPreview.PLAYBACK_MODE) {
				startAnimations();
				playSound();
			} else {
				stopAnimations();
				stopSound();
			}
		}
	}
		
	/**
	 * Holds the VisualAnimation nodes found by setRepaintables. It is shared by start, stop and
	 * pause, and emptied by clearRepaintables.
	 */
	Vector animations = new Vector();
	public void setCanvas(VisualCanvas canvas) {
		if (canvas == null) {
			throw new NullPointerException(
				"Cannot set the preview to show a null canvas.");
		}
		// Returning early on the same canvas keeps its running animations and sound from being
		// restarted.
		if (getCanvas() == canvas) {
			return;
		}

		// The mode read here is restored at the end. setMode only acts if the mode now differs
		// from it.
		int currentMode = getMode();

		canvas.setUnits(getRulerUnits());
		Dimension d = new Dimension(
			canvas.getWidth(), canvas.getHeight());
		setMaximumSize(d);
		super.setCanvas(canvas);
		frame.setSelectedCanvas(canvas);
		
		// Stops and forgets the old canvas's animations and audio before collecting them from the
		// new canvas.
		clearRepaintables();
		clearSound();
		setRepaintables(canvas, getRepaintable());
		setSound(canvas);
		if (getMode() == ImageBlenderPreview.PLAYBACK_MODE) {
			startAnimations();
			playSound();
		} else {
			stopAnimations();
			stopSound();
		}
		setMode(currentMode);
	}
	
	public void clearRepaintables() {
		//stopping animations
		stopAnimations();

		//updating the canvas repaintables
		animations.clear();
	}

	/**
	 * Walks the tree depth first. Each VisualAnimation at any depth gets the repaintable and is
	 * appended, and any child that has children is searched in turn.
	 */
	public void setRepaintables(TreeNode node, Repaintable repaintable) {
		int c = node.getChildCount();
		for (int i=0; i<c; i++) {
			TreeNode child = node.getChildAt(i);
			if (child instanceof VisualAnimation) {
				((VisualAnimation) child).setRepaintable(repaintable);
				animations.add(child);
			}
			if (child.getChildCount() > 0) {
				setRepaintables(child, repaintable);
			}
		}
	}

	public VisualComponentControls[] initializeVisualComponentControls() {
		VisualComponentControls[] controls = super.initializeVisualComponentControls();

		//leave out the paint and shape controls
		VisualComponentControls [] c = new VisualComponentControls[controls.length - 2];
		int ctr = 0;
		for (int a=0; a<controls.length; a++) {
			if (controls[a] instanceof VisualPaintControls) {
			} else if (controls[a] instanceof VisualShapeControls) {
			} else {
				c[ctr++] = controls[a];
			}
		}
		return c;
	}

	public void startAnimations() {
		// Re-walks the current canvas so each animation has the repaintable before it is started.
		setRepaintables(getCanvas(), getRepaintable());
		for (int i=0; i<animations.size(); i++) {
			((VisualAnimation) animations.get(i)).start();
		}
	}
	public void stopAnimations() {
		for (int i=0; i<animations.size(); i++) {
			((VisualAnimation) animations.get(i)).stop();
		}
	}
	public void pauseAnimations() {
		for (int i=0; i<animations.size(); i++) {
			((VisualAnimation) animations.get(i)).pause();
		}
	}
	public boolean isDrawingHandles(VisualComponent c) {
		// An image selection gets handles even though it is never outlined. Every other component
		// gets handles exactly when it is outlined.
		if (c instanceof ImageSelection) {
			return true;
		}
		return this.isDrawingOutline(c);
	}
	public boolean isDrawingOutline(VisualComponent c) {
		VisualCanvas vc = frame.getCanvas();
		if (Pixie.isMainImage(c)) {
			return false;
		} else if (Pixie.isBackgroundImage(c)) {
			return false;
		} else if (c instanceof ImageSelection) {
			return false;
		} else if (c == vc) {
			return false;
		} else {
			return true;
		}
	}


	/**
	* sound
	*/

	AudioEntry audioEntry = null;
	/**
	 * A canvas with no audio value leaves the previous entry in place. The entry is replaced only
	 * when one is present.
	 */
	public void setSound(VisualCanvas canvas) {
		Object obj = canvas.getValue(AudioUtilities.KEY_AUDIO);
		if (obj != null) {
			audioEntry = (AudioEntry) obj;
		}
	}
	public void playSound() {
		// The canvas audio is re-read here so that audio set after setCanvas, for example by a
		// drop, is the entry that plays.
		setSound(getCanvas());
		if (audioEntry != null) {
			audioEntry.play(true, System.currentTimeMillis());
		}
	}
	public void stopSound() {
		if (audioEntry != null) {
			audioEntry.stop();
		}
	}
	public void clearSound() {
		stopSound();
		audioEntry = null;
	}

	public VisualMember getPainterMember() {
		return Pixie.getMainImage(frame.getCanvas());
	}
	
	public boolean isVisualComponentSelectable(VisualComponent c) {
		// The main image, the background image and any canvas are never selectable.
		boolean b =
			Pixie.isMainImage(c) || Pixie.isBackgroundImage(c) || (c instanceof VisualCanvas);
		return !b;
	}

	public VisualMember [] drop(Object [] obj) throws Exception {
		//
		//if there is an audio file, override the behavior of the parent and set it to the audio track
		//
		for (int i=0; i<obj.length; i++) {
			Object dobj = obj[i];
			// Only plain files count, not library files. The loop returns on the first file it
			// handles, and any later objects are ignored.
			if ((dobj instanceof File) && (!(dobj instanceof LibraryFile))) {
				File file = (File) dobj;
				int d = PreferenceManager.roaming.getInt(
					"drop.key",
					1
				);
				// With the "drop.key" preference at 1, which is its default, a file the graphic
				// filter accepts is opened as a document and no members are returned.
				if (d == 1) {

					if (Tech4Learning.
						getGraphicImageFileFilter().
						accept(file.getParentFile(), file.getName())) {
						//file is the right format already
						frame.openDocument(file);
						return new VisualMember[] {};
					}
				}

				String suffix = MiscIO.getSuffix(file.getName());
				if (AudioUtilities.supportsReadingFileType(suffix)) {
					try {
						AudioEntry r;
						// When QTMiddleMan reports false, the four-argument constructor with an
						// extra 0 is used instead.
						if (QTMiddleMan.isQTJavaWorking()) {
							r = new AudioEntry(0, file, file.getName());
						} else {
							r = new AudioEntry(0, file, file.getName(), 0);
						}
						r.setLooping(false);
						DocumentEditor docEditor = frame.
							getDocumentManager().
							getSelectedDocumentEditor();
						SetAudio action = new SetAudio(
							null,
							new Object [] { frame.getCanvas() },
							null,
							r, 
							null
						);
						// Sets the audio through the selected document editor's action manager
						// rather than directly on the canvas.
						docEditor.getActionManager().perform(action);
						return new VisualMember [] {
						};
					} catch (Exception e) {
						// A failure is printed and the loop goes on, so the drop can still reach
						// the parent.
						e.printStackTrace();
					}
				}
			}
		}

		// Every member created by the parent drop is passed through makeGroupsNotUngroupable before being returned.
		VisualMember [] m = super.drop(obj);
		// Every member created by the parent drop is passed through makeGroupsNotUngroupable
		// before being returned.
		for (int a=0; a<m.length; a++) {
			makeGroupsNotUngroupable(m[a]);
		}

		return m;
	}

	public void nudge(int dir) {
		Object [] obj = documentEditor.getSelectionModel().getSelection();
		for (int i=0; i<obj.length; i++) {
			// If any selected object is the main or background image, the whole nudge is
			// cancelled, including for the other selected members.
			if (Pixie.isMainImage(obj[i]) || Pixie.isBackgroundImage(obj[i])) {
				return;
			}
		}
		super.nudge(dir);
	}

}
