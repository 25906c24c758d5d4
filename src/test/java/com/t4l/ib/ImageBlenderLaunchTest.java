/*
 * Checks that a second launch given a file hands that file to the program already running. A first
 * ImageBlender is started, then a second is constructed with a PNG path. The running frame must
 * open that file as its only document, with the picture 30 pixels wide.
 */
package com.t4l.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.doc.FileDocumentEditor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageBlenderLaunchTest {

	@Test
	public void aSecondLaunchHandsItsFileToTheRunningProgram() throws Exception {
		AppsTestSupport.initialize("ImageBlender");
		// The program already running, started with no files.
		final ImageBlender running = new ImageBlender(new String[0], false);
		final File png = new File(Files.createTempDirectory("ib-launch").toFile(), "handed over.png");
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB), "png", png);

		// what the running program constructs when a later launch passes it its arguments
		new ImageBlender(new String[] { png.getPath() });

		// The file is opened in the background, so the test waits until the running frame has a
		// picture.
		assertTrue(AppsTestSupport.waitFor(new AppsTestSupport.Condition() {
			public boolean holds() {
				return running.frame.getCanvas() != null;
			}
		}));
		assertEquals(1, running.frame.getDocumentManager().getDocumentEditorCount());
		assertEquals(png, ((FileDocumentEditor) running.frame.getDocumentEditor()).getSavedFile());
		assertEquals(30, running.frame.getCanvas().getWidth());
	}
}
