package com.t4l.animation.export;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The movie export (the QuickTime path): an AVI at the preset's frame rate, each animation frame
 * shown for as many movie frames as its length covers.
 */
public class QTAnimationExporterTest {
	@Test
	public void writesTheFramesAtThePresetRate() throws Exception {
		File dest = File.createTempFile("animation", ".avi");
		dest.deleteOnExit();
		new QTAnimationExporter().exportMovie(new GifAnimationExporterTest.ThreeFrames(), "web", null, dest, null);

		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(dest.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// Offset 32 of the AVI main header holds microseconds per frame (66666) and offset 48 the
		// frame count; 0.85 s is 12.75 frames, so the partial frame counts.
		assertEquals(1000000 / 15, b.getInt(32)); // microseconds per frame
		// 0.85 seconds at 15 frames a second
		assertEquals(13, b.getInt(48));
		// Movie frame 3 (0.2 s) shows the animation's second frame (0.1 to 0.35 s).
		int pos = new String(b.array(), "ISO-8859-1").indexOf("movi") + 4;
		// Steps past three chunks. Each chunk is an 8-byte header plus data padded to an even
		// length, so a size of 1001 takes 1010 bytes. Frame 3 starts at 3/15 = 0.2 s.
		for (int k = 0; k < 3; k++) pos += 8 + (b.getInt(pos + 4) + 1) / 2 * 2;
		// The chunk data starts 8 bytes in, and its length sits at pos + 4.
		BufferedImage frame = ImageIO.read(new ByteArrayInputStream(b.array(), pos + 8, b.getInt(pos + 4)));
		Color c = new Color(frame.getRGB(5, 5));
		// The tolerance of 40 leaves room for lossy compression.
		assertEquals(0, c.getRed(), 40);
		assertEquals(255, c.getGreen(), 40);
	}
}
