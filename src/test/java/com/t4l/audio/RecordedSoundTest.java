package com.t4l.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.qt.MiscQT;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import org.junit.Assume;
import org.junit.Test;


/**
 * A sound as Pixie's sound editor makes it: a recording in a ".mov" capture file, stored at low
 * quality, saved as a canvas value is saved with a document, read back and played.
 */
public class RecordedSoundTest {
	/** Half a second of a 440 Hz tone, 44.1 kHz 16 bit mono, in a file named like a capture. */
	static File makeSound() throws Exception {
		File f = File.createTempFile("capture", ".mov");
		f.deleteOnExit();
		AudioFormat fmt = new AudioFormat(44100, 16, 1, true, false);
		// 22050 samples of 2 bytes each make 0.5 s at 44100 Hz.
		byte[] b = new byte[22050 * 2];
		for (int i = 0; i < b.length / 2; i++) {
			// An amplitude of 10000 fits in a signed short.
			short s = (short)(10000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
			// Low byte first, matching the little-endian format above.
			b[2 * i] = (byte)s;
			b[2 * i + 1] = (byte)(s >> 8);
		}
		// WAVE data goes into the ".mov" name; the frame count is 22050 samples.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), fmt, b.length / 2), AudioFileFormat.Type.WAVE, f);
		return f;
	}

	@Test
	public void storeSaveAndPlay() throws Exception {
		AudioEntry entry = new AudioEntry(0.0, makeSound(), "Recorded Audio");
		double length = entry.getNaturalDuration();
		assertEquals(0.5, length, 0.01);

		MiscQT.resampleAudioEntry(entry, AudioUtilities.VALUE_QUALITY_LOW);
		AudioFormat low = AudioSystem.getAudioFileFormat(entry.getFile()).getFormat();
		// Low quality here means 11025 Hz, 8 bit, mono; the duration must survive the resampling.
		assertEquals(11025f, low.getSampleRate(), 0);
		assertEquals(8, low.getSampleSizeInBits());
		assertEquals(1, low.getChannels());
		assertEquals(length, entry.getNaturalDuration(), 0.01);

		// A canvas value is written with the document through XMLUtils.encode.
		String xml = XMLUtils.encode(entry, null);
		XMLTag tag = new XMLParser(xml).getTags().getTag(0);
		AudioEntry read = (AudioEntry)XMLUtils.decode(tag, null);
		// The decoded entry points to a different file with the same byte count.
		assertNotEquals(entry.getFile(), read.getFile());
		assertEquals(entry.getFile().length(), read.getFile().length());
		assertEquals("Recorded Audio", read.getName());
		assertEquals(length, read.getNaturalDuration(), 0.01);

		// With no output line for the low format, the playback part is skipped rather than failed.
		Assume.assumeTrue("no sound output here", AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class, low)));
		long start = System.currentTimeMillis();
		assertTrue(AudioUtilities.getAudioToolkit(read.getFile()).play(read, true, start, read.getDuration()));
		// Playing with true must last about the sound's length; 50 ms is allowed as slack.
		assertTrue(System.currentTimeMillis() - start >= (long)(length * 1000) - 50);
	}
}
