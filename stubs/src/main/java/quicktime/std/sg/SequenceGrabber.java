package quicktime.std.sg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.std.StdQTException;

/**
 * Stand-in for QuickTime for Java's quicktime.std.sg.SequenceGrabber: records its sound channel
 * through a Java Sound recording line. Like QuickTime's, it takes in data only when idle() is
 * called; stop() writes what was recorded to the data output file as WAVE data (Java Sound and
 * this stand-in's Movie read it whatever the file is called).
 */
public class SequenceGrabber {
	Vector channels = new Vector();
	File output;
	boolean prepared;
	boolean recording;
	TargetDataLine line;
	SGSoundChannel lineChannel;
	ByteArrayOutputStream data;
	byte[] buffer;

	public SequenceGrabber() throws QTException {
	}

	void addChannel(SGSoundChannel c) {
		channels.add(c);
	}

	public void setDataOutput(QTFile f, int flags) throws QTException {
		output = f;
	}

	public void prepare(boolean preview, boolean record) throws QTException {
		prepared = record;
	}

	public void startRecord() throws QTException {
		if (output == null) throw new StdQTException("No data output set.", -50);
		if (recording) return;
		for (int i = 0; i < channels.size(); i++) {
			SGSoundChannel c = (SGSoundChannel)channels.get(i);
			if ((c.getUsage() & 1) != 0) {
				lineChannel = c;
				break;
			}
		}
		if (lineChannel == null) throw new StdQTException("No channel records.", -9400);
		line = lineChannel.openLine();
		data = new ByteArrayOutputStream();
		buffer = new byte[lineChannel.getRecordChunkSize()];
		line.start();
		recording = true;
	}

	/** Takes in the sound the device has ready. */
	public synchronized void idle() throws QTException {
		if (!recording) return;
		int n = line.available();
		while (n > 0) {
			int r = line.read(buffer, 0, Math.min(buffer.length, n - n % lineChannel.format.getFrameSize()));
			if (r <= 0) break;
			data.write(buffer, 0, r);
			n -= r;
		}
	}

	public boolean isRecordMode() {
		return recording;
	}

	/** Ends recording and writes the recorded sound to the data output file. */
	public void stop() throws QTException {
		if (!recording) return;
		synchronized (this) {
			idle();
			line.stop();
			int n = line.available();
			while (n > 0) {
				int r = line.read(buffer, 0, Math.min(buffer.length, n - n % lineChannel.format.getFrameSize()));
				if (r <= 0) break;
				data.write(buffer, 0, r);
				n -= r;
			}
			line.close();
			recording = false;
		}
		byte[] bytes = data.toByteArray();
		try {
			AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(bytes), lineChannel.format,
					bytes.length / lineChannel.format.getFrameSize());
			AudioSystem.write(in, AudioFileFormat.Type.WAVE, output);
		} catch (Exception e) {
			throw new StdQTException("The recording could not be written: " + e.getMessage(), -2106);
		}
	}

	public void disposeChannel(SGSoundChannel c) throws QTException {
		channels.remove(c);
		if (c == lineChannel && recording) {
			line.close();
			recording = false;
		}
	}

	public void release() {
		channels.clear();
		if (line != null) line.close();
		line = null;
	}
}
