/*
 * Builds small canvases and runs each action with an editor from createEditor(), through the run()
 * helper of VisualDocumentTest. "undo", and at times "redo", go through the same helper, and the
 * test then checks the document again. Shapes come from shape(n) and images from image(). The
 * checks read bounds, child order, IDs and pixels, so undo is shown to put the same objects back
 * in the same places.
 */
package com.t4l.visual.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.t4l.visual.VisualDocumentTest.createEditor;
import static com.t4l.visual.VisualDocumentTest.run;
import static com.t4l.visual.VisualDocumentTest.shape;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.HasDropShadow;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.action.SetShadowAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

import javax.swing.text.SimpleAttributeSet;

import org.junit.Test;

/**
 * Each action of the package is done, undone and (where it matters) redone on a small document.
 */
public class VisualActionsTest {
	/**
	 * A solid image of the given size in colour c; the clip and pixel tests sample it.
	 */
	private static VisualImage image(int w, int h, Color c) {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return new VisualImage(bi);
	}

	@Test
	public void propertyActionsAreUndone() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		VisualShape a = shape(0), b = shape(50);
		canvas.add(a);
		canvas.add(b);
		DocumentEditor editor = createEditor();
		// The lock and visibility actions get no list of objects, so they act on what is selected.
		editor.getSelectionModel().setSelection(new Object[] {a});

		run(editor, new SetLockAction(editor, true));
		assertTrue(a.isLocked());
		run(editor, "undo");
		assertFalse(a.isLocked());

		run(editor, new SetNameAction(editor, new Object[] {a}, "first", null));
		assertEquals("first", a.getName());
		run(editor, "undo");
		// Only the name "first" has to be gone after undo; the test does not depend on a's earlier
		// name.
		assertFalse("first".equals(a.getName()));

		editor.getSelectionModel().setSelection(new Object[] {a});
		run(editor, new SetVisibilityAction(editor, false));
		assertFalse(a.isVisible());
		run(editor, "undo");
		assertTrue(a.isVisible());

		// The path is opened first, so the close action has a change to make and undo has a state
		// to go back to.
		a.setPathClosed(0, false);
		run(editor, new CloseShapeAction(editor, a, true));
		assertTrue(a.isPathClosed(0));
		run(editor, "undo");
		assertFalse(a.isPathClosed(0));

		AudioEntry sound = new AudioEntry(0, new File("sound.wav"), "sound", 1);
		// The sound is stored on the canvas under KEY_AUDIO, and undo leaves no value there at
		// all.
		run(editor, new SetAudio(null, new Object[] {canvas}, null, sound, null));
		assertSame(sound, canvas.getValue(AudioUtilities.KEY_AUDIO));
		run(editor, "undo");
		assertNull(canvas.getValue(AudioUtilities.KEY_AUDIO));

		//a one-property shadow change leaves the page's shadow settings alone
		canvas.setValue("shadow angle", new Float(1f));
		canvas.setValue("shadow blur", new Float(.2f));
		// Only the opacity of shape a is set here, to .3.
		run(editor, new SetShadowAction(editor, new HasDropShadow[] {a}, .3f, SetShadowAction.TYPE_OPACITY, null));
		run(editor, "undo");
		assertEquals(new Float(1f), canvas.getValue("shadow angle"));
		assertEquals(new Float(.2f), canvas.getValue("shadow blur"));

		//each member moves by its own offset; a locked one keeps its place and its offset is dropped
		VisualShape locked = shape(100);
		canvas.add(locked);
		locked.setLocked(true);
		// Offsets pair with members by index: a moves 5 across, the locked shape would move 7 but
		// stays at 100, and b moves 30 down, from 10 to 40.
		run(editor, new AlignmentAction(editor, new Object[] {a, locked, b}, new double[] {5, 7, 0}, new double[] {0, 0, 30}, null));
		assertEquals(5, a.getBounds(true, false).getX(), 0.001);
		assertEquals(100, locked.getBounds(true, false).getX(), 0.001);
		assertEquals(40, b.getBounds(true, false).getY(), 0.001);
		run(editor, "undo");
		assertEquals(0, a.getBounds(true, false).getX(), 0.001);
		assertEquals(10, b.getBounds(true, false).getY(), 0.001);
	}

	@Test
	public void structuralActionsAreUndoneInPlace() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		VisualShape bottom = shape(0), a = shape(30), b = shape(60);
		canvas.add(bottom);
		// The group holds a and b and becomes the canvas's second child, above bottom.
		VisualGroup group = VisualGroup.createGroup(new Object[] {a, b});
		canvas.add(group);
		// The ID is kept so the test can show that undo restores this same group and not a new
		// one.
		long groupID = group.getID();
		DocumentEditor editor = createEditor();

		run(editor, new UngroupAction(editor, new Object[] {group}));
		// Ungrouping leaves three children on the canvas, removes the group's ID and selects the
		// two members.
		assertEquals(3, canvas.getRealChildCount());
		assertNull(canvas.getObjectID(groupID));
		assertEquals(2, editor.getSelectionModel().getSelection().length);
		run(editor, "undo");
		assertEquals(2, canvas.getRealChildCount());
		// Undo puts the group back at index 1, with its old ID and both members.
		assertEquals(groupID, ((VisualGroup)canvas.getChildAt(1)).getID());
		assertEquals(2, ((VisualGroup)canvas.getChildAt(1)).getRealChildCount());
		run(editor, "redo");
		assertEquals(3, canvas.getRealChildCount());

		//flattening paints the members into one image at the place of the topmost
		VisualShape top = (VisualShape)canvas.getChildAt(2);
		// After redo the former members sit at indexes 1 and 2; the one at index 2 is the topmost.
		long topID = top.getID();
		// Flattening children 1 and 2 leaves bottom at index 0 and a single VisualImage at index
		// 1.
		run(editor, new FlattenToImageAction(editor, new Object[] {canvas.getChildAt(1), top}));
		assertEquals(2, canvas.getRealChildCount());
		assertTrue(canvas.getChildAt(1) instanceof VisualImage);
		assertSame(bottom, canvas.getChildAt(0));
		run(editor, "undo");
		assertEquals(3, canvas.getRealChildCount());
		assertEquals(topID, ((VisualShape)canvas.getChildAt(2)).getID());

		VisualShape replacement = shape(150);
		// The replacement takes bottom's index 0; after undo that index again holds a shape with
		// bottom's ID.
		run(editor, new ReplaceMemberAction(editor, bottom, replacement));
		assertSame(replacement, canvas.getChildAt(0));
		run(editor, "undo");
		assertEquals(bottom.getID(), ((VisualShape)canvas.getChildAt(0)).getID());
	}

	@Test
	public void clipAndStrokeActionsAreUndone() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		VisualImage vi = image(100, 100, Color.red);
		VisualShape clip = new VisualShape(new Rectangle(10, 10, 30, 30));
		canvas.add(vi);
		canvas.add(clip);
		DocumentEditor editor = createEditor();

		//the shape becomes the clipping and leaves the document
		run(editor, new SetClipAction(editor, vi, clip));
		assertEquals(1, canvas.getRealChildCount());
		// The clipping keeps the rectangle's bounds of 30x30 at 10, 10.
		assertEquals(new Rectangle2D.Double(10, 10, 30, 30), vi.getClipping().getBounds2D());
		run(editor, "undo");
		assertEquals(2, canvas.getRealChildCount());
		assertNull(vi.getClipping());

		// After undo the clip shape is child 1 again; it is given an active blue stroke to
		// extract.
		VisualShape stroked = (VisualShape)canvas.getChildAt(1);
		stroked.setStrokeActive(true);
		stroked.setStrokePaint(Color.blue);
		editor.getSelectionModel().setSelection(new Object[] {stroked});
		run(editor, new ExtractStrokeAction(editor));
		// Extracting adds a new shape at index 2, filled with the stroke's blue, and switches off
		// the original's stroke.
		assertEquals(3, canvas.getRealChildCount());
		assertFalse(stroked.isStrokeActive());
		assertEquals(Color.blue, ((VisualShape)canvas.getChildAt(2)).getFill());
		run(editor, "undo");
		assertEquals(2, canvas.getRealChildCount());
		assertTrue(stroked.isStrokeActive());
	}

	@Test
	public void imageAndCanvasActionsAreUndone() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.white, 100, 50);
		VisualImage vi = image(4, 2, Color.red);
		canvas.add(vi);
		DocumentEditor editor = createEditor();

		//the action is made before the pixels change, and undo brings them back
		ChangeImageAction change = new ChangeImageAction(editor, vi, null);
		// Undo must bring back red at (0, 0), the state before this setRGB, and redo must bring
		// back green, the state after it.
		vi.getBufferedImage().setRGB(0, 0, Color.green.getRGB());
		run(editor, change);
		run(editor, "undo");
		assertEquals(Color.red.getRGB(), vi.getBufferedImage().getRGB(0, 0));
		run(editor, "redo");
		assertEquals(Color.green.getRGB(), vi.getBufferedImage().getRGB(0, 0));

		//a flip is drawn into the pixels, leaving no transform
		run(editor, new SetIdentityTransformAction(editor, new Object[] {vi}, new AffineTransform(-1, 0, 0, 1, 4, 0)));
		// The matrix maps x to 4 - x across the 4-pixel width, so the green pixel from column 0
		// moves to column 3, red from column 3 moves to column 0, and the transform is left as
		// identity.
		assertTrue(vi.getTransform().isIdentity());
		assertEquals(Color.green.getRGB(), vi.getBufferedImage().getRGB(3, 0));
		assertEquals(Color.red.getRGB(), vi.getBufferedImage().getRGB(0, 0));
		run(editor, "undo");
		assertEquals(Color.green.getRGB(), vi.getBufferedImage().getRGB(0, 0));

		// Resizing the canvas from 100 to 200 wide with the flag set scales the content as well:
		// the 4-pixel image becomes 8 wide, and undo returns both widths.
		run(editor, new ResizeCanvasAction(editor, canvas, new MeasuredDimension2D(200, 100, MeasuredDimension2D.PIXELS), true, null));
		assertEquals(200, canvas.getWidth());
		assertEquals(8, vi.getBounds(true, false).getWidth(), 0.001);
		run(editor, "undo");
		assertEquals(100, canvas.getWidth());
		assertEquals(4, vi.getBounds(true, false).getWidth(), 0.001);
	}

	@Test
	public void movesSharingAKeyAreUndoneTogether() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		VisualShape s = shape(0);
		canvas.add(s);
		DocumentEditor editor = createEditor();
		// Both moves share this key and are undone as one step: a single undo takes the shape from
		// 12 back to 0.
		Object key = new Long(0);

		run(editor, new TranslateAction(editor, new Object[] {s}, 5, 0, key));
		run(editor, new TranslateAction(editor, new Object[] {s}, 7, 0, key));
		assertEquals(12, s.getBounds(true, false).getX(), 0.001);
		run(editor, "undo");
		assertEquals(0, s.getBounds(true, false).getX(), 0.001);
		// After undo the shape is still found in the canvas under its ID.
		assertNotNull(canvas.getObjectID(s.getID()));
	}

	@Test
	public void typingOverASelectionIsUndone() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		VisualTextBox t = new VisualTextBox("abcde", false);
		canvas.add(t);
		//merging keystrokes reads the typing delay from the preferences
		DocumentEditor editor = createEditor(new PreferenceManager("test", new Properties()));
		// In editing mode with 1 to 3 selected ("bc"), the first keystroke replaces the selection.
		t.setEditing(true);
		t.setSelection(1, 3);
		run(editor, new VisualTextBoxKeyAction(editor, t, new KeyEvent(new Label(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_X, 'X'), new SimpleAttributeSet()));
		run(editor, new VisualTextBoxKeyAction(editor, t, new KeyEvent(new Label(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_Y, 'Y'), new SimpleAttributeSet()));
		// X replaces "bc" and Y follows it; the two keystrokes merge, so one undo brings back
		// "abcde".
		assertEquals("aXYde", t.getText());
		run(editor, "undo");
		assertEquals("abcde", t.getText());

		//a selection made backwards
		t.setSelection(3, 1);
		run(editor, new VisualTextBoxKeyAction(editor, t, new KeyEvent(new Label(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_X, 'X'), new SimpleAttributeSet()));
		// The selection from 3 back to 1 still covers "bc" and is replaced in the same way.
		assertEquals("aXde", t.getText());
		run(editor, "undo");
		assertEquals("abcde", t.getText());
	}
}
