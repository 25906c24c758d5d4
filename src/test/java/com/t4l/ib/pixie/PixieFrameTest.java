/*
 * Tests PixieFrame through its actions and menu items, with one frame built for the whole class.
 * Actions that open a modal dialog are queued with performLater or later. The dialog is then found
 * by its title and either closed or filled in on the event thread. State one test sets, such as
 * the clipboard contents, the saved preferences and templateFolder, stays in place for later
 * tests.
 */
package com.t4l.ib.pixie;

import static com.t4l.ib.AppsTestSupport.close;
import static com.t4l.ib.AppsTestSupport.later;
import static com.t4l.ib.AppsTestSupport.onEdt;
import static com.t4l.ib.AppsTestSupport.waitFor;
import static com.t4l.ib.AppsTestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.datatransfer.ClipboardManager;
import com.t4l.ib.AppsTestSupport;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pixie's window as its menus, toolbars and listener drive it. */
public class PixieFrameTest {
	static PixieFrame frame;

	@BeforeClass
	public static void buildFrame() throws Exception {
		AppsTestSupport.initialize("Pixie");
		onEdt(new Runnable() {
			public void run() {
				frame = new PixieFrame(null);
				frame.setVisible(true);
			}
		});
	}

	static void performLater(final Action a) {
		later(new Runnable() {
			public void run() {
				a.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, null));
			}
		});
	}

	@Test
	public void frameIsSizedToItsContents() {
		// the library and effects tabs may grow to 900 high, but they do not ask for it
		assertTrue(String.valueOf(frame.getPreferredSize()), frame.getPreferredSize().height < 1000);
		// A newly built frame opens with exactly one document.
		assertEquals(1, frame.getDocumentManager().getDocumentEditorCount());
	}

	@Test
	public void menuCommandsReachTheirHandlers() throws Exception {
		// A 10x10 picture is put on the clipboard for Paste to take.
		Vector v = new Vector();
		v.add(new VisualImage(new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB)));
		ClipboardManager.postClipboardContents(v);
		// The child count before pasting, which is also the index the pasted picture should take.
		final int before = frame.getCanvas().getChildCount();
		onEdt(new Runnable() {
			public void run() {
				frame.actions.paste.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, null));
			}
		});
		// Paste adds exactly one child, at index before, and makes it the leading selection.
		assertEquals(before + 1, frame.getCanvas().getChildCount());
		// Select None leaves the pasted picture and goes back to the page
		assertEquals(frame.getCanvas().getChildAt(before), frame.getSelectionModel().getLeadingSelection());
		onEdt(new Runnable() {
			public void run() {
				frame.actions.unselect.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, null));
			}
		});
		// With nothing selected, the lead falls back to the page's first child.
		assertEquals(frame.getCanvas().getChildAt(0), frame.getSelectionModel().getLeadingSelection());

		performLater(frame.actions.preferences);
		// Each dialog is found by its title and hidden, which ends its modal loop.
		close(waitForDialog("Preferences"));
		performLater(frame.actions.showSettings);
		close(waitForDialog("Slide Show"));
		later(new Runnable() {
			public void run() {
				// The batch converter is opened through its menu item rather than an action.
				frame.batchConverterItem.doClick();
			}
		});
		close(waitForDialog("Batch Converter"));
	}

	@Test
	public void textSizeChosenInPreferencesIsUsedForNewText() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				try {
					// load fills the preference controls from the stored values before two of them
					// are changed and saved.
					PixiePrefs p = new PixiePrefs(frame);
					p.load();
					p.fontSizeSlider.setFloatValue(40);
					p.largeDialogFont.setSelected(true);
					p.save();
				} catch (Exception e) {
					// Runnable cannot throw checked exceptions, so any failure is wrapped in a
					// RuntimeException.
					throw new RuntimeException(e);
				}
				// New text is added only after the preferences are saved.
				frame.addText();
			}
		});
		VisualCanvas vc = frame.getCanvas();
		// The new text is the canvas's last child, a scroll pane that holds the text box.
		VisualScrollPane s = (VisualScrollPane) vc.getChildAt(vc.getChildCount() - 1);
		assertEquals(40, ((VisualTextBox) s.getChildAt(0)).getFont().getSize());
		// the larger dialog font goes where the dialogs read it
		assertEquals(UIManager.getFont("Panel.font").getSize2D() + 4, PreferenceManager.roaming.getFloat("dialog.font.size", 0), 0);
	}

	@Test
	public void openTemplateOpensTheActivityChosen() throws Exception {
		// the repository's activities, as linked into the shared folder (README)
		frame.templateFolder = new File("Pixie Activities");
		performLater(frame.actions.openTemplate);
		final PixieFrame.TemplateChooserDialog d = (PixieFrame.TemplateChooserDialog) waitForDialog("Choose Activity");
		onEdt(new Runnable() {
			public void run() {
				// The activity is picked by its File in the list, and ok confirms the choice.
				d.filePanel.setSelectedValue(new File(frame.templateFolder, "Blank Page.pxt"), true);
				d.ok.doClick();
			}
		});
		assertTrue(waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				// The opened activity names the canvas, which confirms which template was opened.
				return frame.getCanvas().getName().startsWith("Blank Page");
			}
		}));
	}
}
