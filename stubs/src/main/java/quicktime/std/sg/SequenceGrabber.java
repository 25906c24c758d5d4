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
 * through a Java Sound recording line, read by a thread of its own with blocking reads, since some
 * devices (ALSA's pulse plugin) report nothing available until they are read. stop() writes what
 * was recorded to the data output file as WAVE data (Java Sound and this stand-in's Movie read it
 * whatever the file is called).
 */
public class SequenceGrabber {
	Vector channels = new Vector();
	File output;
	boolean prepared;
	volatile boolean recording;
	TargetDataLine line;
	Thread reader;
	SGSoundChannel lineChannel;
	ByteArrayOutputStream data;
	byte[] buffer;

	public SequenceGrabber() throws QTException {
	}

	void addChannel(SGSoundChannel c) {
		channels.add(c);
	}

	/**
	 * The flags are ignored here; QuickTime passes them to SGSetDataOutput to choose how the data
	 * is written.
	 */
	public void setDataOutput(QTFile f, int flags) throws QTException {
		output = f;
	}

	/**
	 * Only record is kept and preview is ignored, whereas QuickTime's SGPrepare also readies
	 * preview.
	 */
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
		reader = new Thread("SequenceGrabber") {
			public void run() {
				while (recording) {
					int r = line.read(buffer, 0, buffer.length);
					if (r <= 0) break;
					synchronized (data) {
						data.write(buffer, 0, r);
						data.notifyAll();
					}
				}
			}
		};
		reader.start();
		// Recording really runs once the first sound has come: a device may take a while to start.
		long end = System.currentTimeMillis() + 3000;
		synchronized (data) {
			while (data.size() == 0 && System.currentTimeMillis() < end) {
				try {
					data.wait(end - System.currentTimeMillis());
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	/** The reader thread takes in the sound; this reports a device that stopped giving it. */
	public void idle() throws QTException {
		if (recording && !reader.isAlive()) throw new StdQTException("The sound input device stopped.", -9405);
	}

	public boolean isRecordMode() {
		return recording;
	}

	/** Ends recording and writes the recorded sound to the data output file. */
	public void stop() throws QTException {
		if (!recording) return;
		endRecording();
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
		if (c == lineChannel && recording) endRecording();
	}

	/** Stopping the line ends the reader's read with what it has; then the line is closed. */
	void endRecording() {
		recording = false;
		line.stop();
		try {
			reader.join();
		} catch (InterruptedException e) {
			// the line is closed all the same
		}
		line.close();
	}

	public void release() {
		channels.clear();
		if (line != null) line.close();
		line = null;
	}
}
