/*
 * Tests ExportVisualMemberEditor in two ways. The static fixFiles converter is run over a
 * temporary folder holding one copied button file, and the file must still load as a button group
 * once the call returns. An export whose type is forced to "button" must leave the exported group
 * unchanged.
 */
package com.t4l.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.doc.SimpleSelectionModel;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Exporting members as snippets and buttons, and the converter that rewrites a folder of them. */
public class ExportVisualMemberEditorTest {

	@Test
	public void theConverterHasRewrittenTheFilesWhenItReturns() throws Exception {
		File dir = Files.createTempDirectory("buttons").toFile();
		File f = new File(dir, "Round Button.button");
		// The source path is relative, so the test must run from the folder that holds Buttons.
		Files.copy(new File("Buttons/Round Button.button").toPath(), f.toPath());
		// The folder holds exactly one file, so the expected return of 1 matches that one file.
		assertEquals(1, ExportVisualMemberEditor.fixFiles(dir, null, false));
		// The file is read back as soon as fixFiles returns, so the rewrite must be finished by
		// then and not left running in the background.
		assertTrue(((VisualGroup) VisualMember.createVisualMember(f, null)[0]).isButton());
	}

	@Test
	public void aGroupExportedAsAButtonStaysAsItWas() throws Exception {
		ExportVisualMemberEditor e = new ExportVisualMemberEditor(new SimpleSelectionModel(), null, null,
			"App", "1.0", Editor.strings, "ExportVisualMemberEditor.ExportDialogTitle", "1") {
			// Makes the export treat any member as a button, whatever the member holds.
			protected String exportType(VisualMember m) {
				return "button";
			}
		};
		VisualGroup g = VisualGroup.createGroup(new Object[] { new VisualShape(new Rectangle(0, 0, 10, 10)) });
		e.export(g, File.createTempFile("group", ".button"), null, "App", "1.0");
		// The group is built from a single plain shape, so it starts out as a non-button, and
		// exporting must not change that.
		assertFalse(g.isButton());
	}
}
