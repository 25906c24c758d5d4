package com.t4l.ib.pixie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.doc.FileDocumentEditor;
import com.t4l.ib.AppsTestSupport;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

public class PixieLaunchTest {

	@Test
	public void aSecondLaunchHandsItsFileToTheRunningProgram() throws Exception {
		AppsTestSupport.initialize("Pixie");
		// The program already running, started with no files to open.
		final Pixie running = new Pixie(new String[0], false);
		final File png = new File(Files.createTempDirectory("px-launch").toFile(), "handed over.png");
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB), "png", png);

		// what the running program constructs when a later launch passes it its arguments
		new Pixie(new String[] { png.getPath() });

		// the untouched blank page of the start takes the picture
		assertTrue(AppsTestSupport.waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				// The picture reaches the page some time after the constructor returns, so the
				// test polls on its 30-pixel width.
				return running.frame.getCanvas().getWidth() == 30;
			}
		}));
		// Still one page, so no second page was opened.
		assertEquals(1, running.frame.getDocumentManager().getDocumentEditorCount());
		assertEquals(png, ((FileDocumentEditor) running.frame.getDocumentEditor()).getSavedFile());
	}
}
