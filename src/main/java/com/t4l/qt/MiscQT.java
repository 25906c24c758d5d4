package com.t4l.qt;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.io.FileManager;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import quicktime.QTException;
import quicktime.io.QTFile;

/**
 * QuickTime helpers for files and sounds.
 */
public class MiscQT {
	/** The QuickTime file for f; with create, an empty file is made where none is. */
	public static QTFile getQTFile(File f, boolean create) throws QTException, IOException {
		// Without create, a QTFile is made even for a file that does not exist.
		if (create && !f.exists()) {
			File parent = f.getAbsoluteFile().getParentFile();
			// The parent is null only for a root path. It is made first so that createNewFile does
			// not fail on a missing directory.
			if (parent != null) parent.mkdirs();
			f.createNewFile();
		}
		return new QTFile(f);
	}

	/**
	 * Converts the entry's sound to the quality given (AudioUtilities.VALUE_QUALITY_LOW: 11.025 kHz,
	 * 8 bit mono) in a new WAVE file, which the entry then plays. A sound already at that quality or
	 * lower is left as it is.
	 */
	public static void resampleAudioEntry(AudioEntry entry, String quality) throws Exception {
		if (!AudioUtilities.VALUE_QUALITY_LOW.equals(quality))
			throw new IllegalArgumentException("Unknown sound quality: " + quality);
		AudioInputStream in = AudioSystem.getAudioInputStream(entry.getFile());
		AudioFormat src = in.getFormat();
		// The sound is already at or below 11025 Hz, 8 bit and mono, so the stream is closed and
		// the entry keeps its file.
		if (src.getSampleRate() <= 11025 && src.getSampleSizeInBits() <= 8 && src.getChannels() == 1) {
			in.close();
			return;
		}
		// Any encoding other than signed PCM is first decoded to 16 bit signed little-endian PCM
		// at the source's rate and channels, so the steps below start from signed PCM.
		if (!AudioFormat.Encoding.PCM_SIGNED.equals(src.getEncoding())) {
			in = AudioSystem.getAudioInputStream(new AudioFormat(src.getSampleRate(), 16, src.getChannels(), true, false), in);
		}
		// Rate and channels are cut at 16 bits, and only then the sample size. 8 bit WAVE data is
		// unsigned, with one byte per frame.
		AudioInputStream low16 = AudioSystem.getAudioInputStream(new AudioFormat(11025f, 16, 1, true, false), in);
		AudioInputStream low8 = AudioSystem.getAudioInputStream(
				new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, 11025f, 8, 1, 1, 11025f, false), low16);
		File dest = FileManager.createTempFile(null, "sound", ".wav", true);
		AudioSystem.write(low8, AudioFileFormat.Type.WAVE, dest);
		low8.close();
		entry.setFile(dest);
	}
}
