/*
 * Tests the document model without the application frame. A minimal DocumentEditor with its own
 * selection and action manager runs each action, undo or redo on the event thread and waits for it
 * to finish. The tests cover undoable value, add, remove and font changes, locked members, member
 * IDs, and HTML publishing of pages and navigation links. They also cover mirrored paints, typing
 * over a backward selection, paragraph links and font scaling, the release of a scroll pane, and
 * printing several pages on one sheet.
 */
package com.t4l.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.RemoveAction;
import com.t4l.awt.StyledTextBox;
import com.t4l.awt.action.SetFontAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.prefs.PreferenceManager;
import com.t4l.html.FileHTMLWriter;
import com.t4l.html.HTMLExporter;
import com.t4l.html.Links;
import com.t4l.io.MiscIO;
import com.t4l.print.Print;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.visual.action.SetValueAction;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.BetterTexturePaint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The document model: undoable changes, selection after actions, and the IDs
 * actions find members by.
 */
public class VisualDocumentTest {
	/** A document editor with its own selection and actions; VisualActionsTest uses it too. */
	public static DocumentEditor createEditor() {
		// Makes an editor with no preference manager.
		return createEditor(null);
	}

	public static DocumentEditor createEditor(PreferenceManager prefs) {
		// Fixed name, renaming refused, saving always reported as done, and the document never
		// dirty, so nothing asks to be saved.
		return new SimpleDocumentEditor(null, new SimpleSelectionModel(), new ActionManager(), prefs, null) {
			public String getName() { return "test"; }
			public boolean setName(String name) { return false; }
			public boolean save() { return true; }
			public boolean isDirty() { return false; }
		};
	}

	/** Runs the step on the event thread, where the action manager runs actions at once. */
	public static void run(final DocumentEditor editor, final Object step) throws Exception {
		// invokeAndWait holds the test thread until the step and its wait are done.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// An Action is performed, the string "undo" undoes, and any other value redoes.
				if (step instanceof Action) editor.getActionManager().perform((Action)step);
				else if ("undo".equals(step)) editor.undo();
				else editor.redo();
				// Waits for actions still running, so assertions made after run returns see their
				// results.
				editor.getActionManager().waitForActionsToFinish();
			}
		});
	}

	public static VisualShape shape(int x) {
		// A 20x20 square with its top at y 10 and its left edge at x.
		return new VisualShape(new Rectangle(x, 10, 20, 20));
	}

	@Test
	public void valueChangeIsUndoneAndRedone() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		VisualShape s = shape(10);
		canvas.add(s);
		DocumentEditor editor = createEditor();

		// The shape's fill starts white, as the undo check below shows.
		run(editor, new SetValueAction(editor, new Object[] {s}, VisualShape.FILL_KEY, Color.red, null));
		assertEquals(Color.red, s.getFill());
		run(editor, "undo");
		assertEquals(Color.white, s.getFill());
		run(editor, "redo");
		assertEquals(Color.red, s.getFill());
	}

	@Test
	public void lockedMemberRefusesValuesUnlessTheLockIsIgnored() {
		VisualShape s = shape(0);
		s.setLocked(true);
		// Refused, because the shape is locked.
		s.setFill(Color.red);
		assertEquals(Color.white, s.getFill());
		// The third argument true makes the value apply despite the lock.
		s.setValue(VisualShape.FILL_KEY, Color.blue, true);
		assertEquals(Color.blue, s.getFill());
	}

	@Test
	public void addedMemberIsSelectedAndUndoRedoKeepsItsID() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		canvas.add(shape(0));
		DocumentEditor editor = createEditor();
		VisualShape s = shape(50);

		// Adding a member also selects it, and only it.
		run(editor, new AddAction(editor, canvas, s, false, AddAction.TYPE_NORMAL));
		assertEquals(2, canvas.getRealChildCount());
		Object[] selection = editor.getSelectionModel().getSelection();
		assertEquals(1, selection.length);
		assertSame(s, selection[0]);
		// Kept, to check that redo brings the member back under the same ID.
		long id = s.getID();

		run(editor, "undo");
		assertEquals(1, canvas.getRealChildCount());
		// Undo removes the added member from the selection as well.
		assertEquals(0, editor.getSelectionModel().getSelection().length);

		run(editor, "redo");
		assertEquals(2, canvas.getRealChildCount());
		assertNotNull(canvas.getObjectID(id));
		// Redo puts the member back at index 1, findable by its old ID and selected again.
		assertSame(canvas.getChildAt(1), canvas.getObjectID(id));
		assertSame(canvas.getChildAt(1), editor.getSelectionModel().getSelection()[0]);
	}

	@Test
	public void removedMemberComesBackInItsPlace() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		canvas.add(shape(0));
		VisualShape middle = shape(30);
		canvas.add(middle);
		canvas.add(shape(60));
		middle.setFill(Color.green);
		// Read before the removal, to check that undo brings back the same ID.
		long id = middle.getID();
		DocumentEditor editor = createEditor();

		run(editor, new RemoveAction(editor, new Object[] {middle}, false));
		assertEquals(2, canvas.getRealChildCount());
		// Once removed, the ID no longer resolves in the canvas.
		assertEquals(null, canvas.getObjectID(id));

		run(editor, "undo");
		assertEquals(3, canvas.getRealChildCount());
		// Index 1 is where the middle shape stood, between the other two.
		VisualShape back = (VisualShape)canvas.getChildAt(1);
		assertEquals(id, back.getID());
		assertEquals(Color.green, back.getFill());
	}

	@Test
	public void idsAreUniqueWithinADocument() {
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		VisualShape s = shape(0);
		canvas.add(s);
		VisualShape copy = (VisualShape)s.clone();
		// A clone carries its source's ID until it is added to a canvas.
		assertEquals(s.getID(), copy.getID());
		canvas.add(copy);
		// Adding it to the canvas where the source already holds that ID gives it a new one.
		assertTrue(s.getID() != copy.getID());

		//an ID another member has is refused, a free one is granted
		long copyID = copy.getID();
		copy.requestID(s.getID());
		assertEquals(copyID, copy.getID());
		// copyID + 1000 is taken here to be free in this canvas, so the request is granted and the
		// canvas finds the copy by it.
		copy.requestID(copyID + 1000);
		assertEquals(copyID + 1000, copy.getID());
		assertSame(copy, canvas.getObjectID(copyID + 1000));
	}

	/** Font changes take only Assignable objects, which every component is. */
	@Test
	public void fontChangeOfATextBoxIsUndone() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		VisualTextBox t = new VisualTextBox("Hello", true);
		canvas.add(t);
		float size = t.getFont().getSize2D();
		DocumentEditor editor = createEditor();
		// Sets the font size to 30 through the undoable action.
		run(editor, new SetFontAction(editor, new Object[] {t}, 30f, null));
		assertEquals(30, t.getFont().getSize2D(), 0.01);
		run(editor, "undo");
		// Undo puts back the size the text box had before.
		assertEquals(size, t.getFont().getSize2D(), 0.01);
	}

	@Test
	public void pageIsPublishedWithItsVisibleMembers() throws Exception {
		// The canvas is placed in a group before publishing.
		VisualCanvasGroup group = new VisualCanvasGroup(false);
		VisualCanvas canvas = new VisualCanvas(Color.yellow, 200, 100);
		group.add(canvas);
		canvas.add(shape(10));
		VisualShape hidden = shape(100);
		// The hidden shape must not appear in the page.
		hidden.setVisible(false);
		canvas.add(hidden);

		File dir = File.createTempFile("page-test", "");
		// The temporary file is deleted, so its unused path can serve as the output folder.
		dir.delete();
		// write returns true when the page was written.
		assertTrue(new FileHTMLWriter(null, dir).write(new HTMLExporter[] {canvas}, null));
		String page = MiscIO.readFile(new File(dir, "index.html")).toString();
		// The yellow canvas color is written as the page's bgcolor.
		assertTrue(page.indexOf("bgcolor=\"#FFFF00\"") != -1);
		// Splitting on "<img " gives two pieces only if there is exactly one image tag: the
		// visible shape.
		assertEquals(2, page.split("<img ").length);
	}

	/** A next-page link in text on the last page has no page to go to, and is published as plain text. */
	@Test
	public void nextPageLinkOnTheLastPageIsPublishedAsText() throws Exception {
		VisualCanvasGroup group = new VisualCanvasGroup(false);
		VisualCanvas canvas = new VisualCanvas(Color.yellow, 200, 100);
		group.add(canvas);
		VisualTextBox text = new VisualTextBox("next page", false);
		// Marks characters 0 to 4, "next", as a link to the next page; the group has only this one
		// canvas.
		text.textBox.getParagraph().addAttribute(BasicElement.Hyperlink, Links.LINK_NEXT, 0, 4);
		canvas.add(text);

		File dir = File.createTempFile("page-test", "");
		dir.delete();
		assertTrue(new FileHTMLWriter(null, dir).write(new HTMLExporter[] {canvas}, null));
		String page = MiscIO.readFile(new File(dir, "index.html")).toString();
		// The linked word appears as span text and not as a link.
		assertTrue(page.indexOf(">next</span>") != -1);
	}

	/** Flipping a member's fill mirrors gradients and textures of every kind, not only java.awt's. */
	@Test
	public void flippedFillsAreMirrored() {
		Rectangle r = new Rectangle(0, 0, 100, 50);
		// A horizontal flip within r maps x to 100 - x: the start at 10 goes to 90 and the end at
		// 30 goes to 70, with y unchanged.
		GradientPaintExt g = (GradientPaintExt)VisualComponent.flipPaintHorizontal(new GradientPaintExt(
			new Point2D.Double(10, 5), new Point2D.Double(30, 5), new float[] {0, 1}, new Color[] {Color.red, Color.blue}, false), r);
		assertEquals(new Point2D.Double(90, 5), g.getStart());
		assertEquals(new Point2D.Double(70, 5), g.getEnd());
		// A vertical flip within r gives the texture the transform y' = 50 - y, a scale of -1 on y
		// and a move of r's height of 50.
		BetterTexturePaint t = (BetterTexturePaint)VisualComponent.flipPaintVertical(
			new BetterTexturePaint(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), new Rectangle(0, 0, 4, 4)), r);
		assertEquals(new AffineTransform(1, 0, 0, -1, 0, 50), t.getTransform());
	}

	/** Typing over a selection made backwards (shift+left) puts the letter where the selection was. */
	@Test
	public void typingReplacesABackwardSelection() {
		StyledTextBox b = new VisualTextBox("Hello", false).textBox;
		b.setEditing(true);
		// Anchor 4 and caret 1 select "ell", characters 1 to 3, made from right to left.
		b.setSelection(4, 1);
		b.insert('X');
		// "ell" is replaced by X, leaving "H" + "X" + "o".
		assertEquals("HXo", b.getText());
	}

	/** A next-page link on the last page resolves to no page; replacing links still reaches the other runs. */
	@Test
	public void linksAreReplacedBesideALinkToNoPage() {
		VisualCanvasGroup group = new VisualCanvasGroup(false);
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		group.add(canvas);
		// "next" covers characters 0 to 4 and "old" covers 5 to 8; the next link has no page to
		// point to, because the group holds one canvas.
		Paragraph p = new Paragraph("next old");
		p.addAttribute(BasicElement.Hyperlink, Links.LINK_NEXT, 0, 4);
		p.addAttribute(BasicElement.Hyperlink, "old", 5, 8);
		p.resolveNavigationLinks(group, canvas);
		Hashtable<Object, Object> table = new Hashtable<Object, Object>();
		table.put("old", "new");
		// Maps the link target "old" to "new".
		p.replaceLinks(table);
		// Character 6 lies inside the "old" run, which must now link to "new".
		assertEquals("new", p.getAttributes(6).getAttribute(BasicElement.Hyperlink));
	}

	/** Scaling the fonts of a paragraph made from plain text scales its default size. */
	@Test
	public void fontsOfAPlainParagraphAreScaled() {
		// The default size of an unscaled plain paragraph, used as the baseline.
		float size = BasicElement.getFont(new Paragraph("Hello").getAttributes(0)).getSize2D();
		Paragraph p = new Paragraph("Hello");
		p.scaleFonts(2f);
		// Scaling by 2 doubles that default size.
		assertEquals(2 * size, BasicElement.getFont(p.getAttributes(0)).getSize2D(), 0.01);
	}

	/** A scroll pane that nothing holds any more is let go. */
	@Test
	public void unusedScrollPaneIsReleased() throws Exception {
		// Only weak references are held, so the test itself does not keep the pane alive.
		final List<WeakReference<VisualScrollPane>> made = new ArrayList<WeakReference<VisualScrollPane>>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The pane is created on the event thread, and nothing but the weak reference is
				// kept.
				made.add(new WeakReference<VisualScrollPane>(VisualScrollPane.create(shape(0), false, true, null)));
			}
		});
		// Up to 20 rounds of garbage collection, 50 ms apart, stopping as soon as the pane is
		// cleared.
		for (int i = 0; i < 20 && made.get(0).get() != null; i++) {
			System.gc();
			Thread.sleep(50);
		}
		assertEquals(null, made.get(0).get());
	}

	/** Pages printed side by side on one sheet are each scaled by their own resolution and clipped to their own cell. */
	@Test
	public void pagesOnOneSheetPrintAtTheirOwnScale() {
		final List<String> printed = new ArrayList<String>();
		VisualCanvas[] pages = new VisualCanvas[2];
		for (int i = 0; i < pages.length; i++) {
			pages[i] = new VisualCanvas(Color.white, 100, 100) {
				// Records the transform's x scale and the clip size instead of drawing anything.
				public void paint(Graphics g, boolean topleft) {
					Rectangle clip = g.getClipBounds();
					printed.add(((Graphics2D)g).getTransform().getScaleX() + " " + clip.width + "x" + clip.height);
				}
			};
			// At 144 dpi, a page drawn in 1/72-inch print units is scaled by 72 / 144 = 0.5.
			pages[i].setResolution(144);
		}
		Print pr = new Print(pages);
		// Two columns and one row put both pages on one sheet.
		pr.setScale(1f);
		pr.setScaling(true);
		pr.setColumns(2);
		pr.setRows(1);
		PageFormat format = new PageFormat();
		format.setOrientation(PageFormat.PORTRAIT);
		// A 612x792 image stands in as the sheet, and page index 0 is printed.
		pr.print(new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB).createGraphics(), format, 0);
		// Each page was painted at its own 0.5 scale and clipped to its own 100x100 area.
		assertEquals(Arrays.asList("0.5 100x100", "0.5 100x100"), printed);
	}
}
