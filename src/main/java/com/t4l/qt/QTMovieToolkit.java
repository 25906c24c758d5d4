/*
 * Turns an Animation into a movie file. The Writer constructor first maps each movie frame to the
 * animation frame it shows and mixes every sound entry into one sample array. write then renders
 * each frame as JPEG data straight to disk, patches size fields and adds the index structures.
 * Settings travel as a "name=value;..." string built by getSettings and read by getSetting and
 * getFps, and changeMovieSettings edits the per-type preferences that getSettings falls back to.
 * For MOV the media data comes first and the moov header after it; for AVI the headers come first
 * and the idx1 index last.
 */
package com.t4l.qt;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieToolkit;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The QuickTime MovieToolkit: writes animations as QuickTime (MOV) or AVI movies, their frames as
 * Motion JPEG at a fixed frame rate and their sound tracks mixed into one 16 bit mono PCM track at
 * 22.05 kHz. It reads no movies (the JDK has no video decoder).
 */
public class QTMovieToolkit implements MovieToolkit {
	/**
	 * readSound converts every file to this rate, and samplesPerFrame divides it by the frame
	 * rate.
	 */
	static final int SOUND_RATE = 22050;
	/**
	 * Movie time units per second; getFps keeps the frame rate a divisor of it so each frame lasts
	 * a whole number of units.
	 */
	static final int TIME_SCALE = 600;

	public QTMovieToolkit() {
		if (!QTMiddleMan.isQTJavaWorking()) throw new RuntimeException("QTMovieToolkit: QuickTime is not working.");
	}

	public String[] getReadableFileTypes() {
		return new String[0];
	}

	public String[] getWriteableFileTypes() {
		return new String[] { "mov", "avi" };
	}

	public FrameImporter getFrameImporter(File file) {
		return null;
	}

	public void shutdown() {
	}

	/** The settings of a preset, or of the type as kept in pref, as "fps=15;quality=0.75". */
	public static String getSettings(String filetype, String preset, PreferenceManager pref) {
		// A known preset wins over stored values; any other preset, null included, falls through
		// to the values stored for the file type.
		if ("podcast".equals(preset) || "web".equals(preset)) return "fps=15;quality=0.6";
		if ("presentation".equals(preset)) return "fps=24;quality=0.75";
		if ("fullQuality".equals(preset)) return "fps=30;quality=0.9";
		String key = "animation.export." + filetype.toLowerCase();
		int fps = pref.getInt(key + ".fps", 15);
		// Quality is stored as a whole percentage and returned as a fraction: a stored 75 becomes
		// "quality=0.75".
		int quality = pref.getInt(key + ".quality", 75);
		return "fps=" + fps + ";quality=" + (quality / 100f);
	}

	/**
	 * Returns the number after the first "name=" entry, or def when none matches; a value that is
	 * not a number makes parseDouble throw NumberFormatException.
	 */
	static double getSetting(String settings, String name, double def) {
		StringTokenizer st = new StringTokenizer(settings, ";");
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (s.startsWith(name + "=")) return Double.parseDouble(s.substring(name.length() + 1));
		}
		return def;
	}

	/** The frame rate of the settings; one that does not divide 600 is made one that does. */
	static int getFps(String settings) {
		int fps = (int)getSetting(settings, "fps", 15);
		// Clamped to 1..60, then lowered to the next divisor of 600: 29 becomes 25 and 48 becomes
		// 40, so TIME_SCALE / fps is exact.
		fps = Math.max(1, Math.min(60, fps));
		while (TIME_SCALE % fps != 0) fps--;
		return fps;
	}

	public boolean changeMovieSettings(String filetype, String extractedSettingsString, Frame host, Animation animation, PreferenceManager pref) {
		String key = "animation.export." + filetype.toLowerCase();
		// A null preset makes getSettings read the stored values, so the controls start from what
		// was last saved for this type.
		String settings = getSettings(filetype, null, pref);
		JSpinner fps = new JSpinner(new SpinnerNumberModel(getFps(settings), 1, 60, 1));
		JSlider quality = new JSlider(10, 100, (int)(getSetting(settings, "quality", 0.75) * 100));
		JPanel p = new JPanel(new GridLayout(2, 2, 6, 6));
		p.add(new JLabel("Frames per second:"));
		p.add(fps);
		p.add(new JLabel("Picture quality:"));
		p.add(quality);
		int r = JOptionPane.showConfirmDialog(host, p, filetype.toUpperCase(), JOptionPane.OK_CANCEL_OPTION);
		// Cancelling or closing returns false and leaves the preferences unchanged.
		if (r != JOptionPane.OK_OPTION) return false;
		pref.setInt(key + ".fps", ((Number)fps.getValue()).intValue());
		pref.setInt(key + ".quality", quality.getValue());
		return true;
	}

	/** Writes the movie with the settings given (as getSettings makes them). */
	public File exportMovie(Animation animation, FeedbackMonitor monitor, String exportType, String settings,
			boolean showSettingsDialog, File dest, PreferenceManager pref) {
		try {
			// Only the type decides the container: "avi" in any letter case writes AVI, every
			// other type writes MOV.
			new Writer(animation, getFps(settings), (float)getSetting(settings, "quality", 0.75), monitor)
					.write(dest, exportType.equalsIgnoreCase("avi"));
		} catch (IOException e) {
			throw new RuntimeException("The movie could not be written: " + e.getMessage(), e);
		}
		return dest;
	}

	/** Mixes the entries of the animation's sound tracks; null if it has no sound. */
	static short[] mixSound(Animation a, double length) {
		// The number of output samples: 2 seconds give 44100.
		int total = (int)(length * SOUND_RATE);
		int[] sum = null;
		for (int t = 0; t < a.getAudioTrackCount(); t++) {
			AudioTrack track = a.getAudioTrack(t);
			if (track == null) continue;
			for (int i = 0; i < track.getChildCount(); i++) {
				AudioEntry e = (AudioEntry)track.getChildAt(i);
				short[] s = readSound(e.getFile());
				if (s == null || s.length == 0) continue;
				// The array is made only once a readable sound exists, so if every entry is empty
				// or fails to read, mixSound returns null and the movie gets no sound track.
				if (sum == null) sum = new int[total];
				int start = (int)(e.getStartTime() * SOUND_RATE);
				int n = (int)(e.getDuration() * SOUND_RATE);
				// A looping entry fills its whole duration by wrapping through k % s.length; other
				// entries stop at the end of their data or of their duration, whichever comes
				// first.
				if (!e.isLooping()) n = Math.min(n, s.length);
				for (int k = 0; k < n && start + k < total; k++) {
					// Samples before time 0 are skipped and the loop ends at total, so entries may
					// start early or run past the movie's end.
					if (start + k >= 0) sum[start + k] += s[k % s.length];
				}
			}
		}
		if (sum == null) return null;
		short[] mix = new short[total];
		// Sums are kept in int so overlapping entries cannot wrap; only the final value is
		// clipped, so 30000 + 30000 becomes 32767.
		for (int k = 0; k < total; k++) mix[k] = (short)Math.max(-32768, Math.min(32767, sum[k]));
		return mix;
	}

	/** The file's sound as 22.05 kHz mono samples, or null if it cannot be read. */
	static short[] readSound(File f) {
		if (f == null) return null;
		try {
			byte[] b = AudioUtilities.readAll(AudioSystem.getAudioInputStream(new AudioFormat(SOUND_RATE, 16, 1, true, false),
					AudioUtilities.readPCM(f)));
			short[] s = new short[b.length / 2];
			// The low byte is masked to stay unsigned, while the high byte keeps its sign when
			// shifted, which yields the signed little-endian sample.
			for (int i = 0; i < s.length; i++) s[i] = (short)((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
			return s;
		} catch (Exception e) {
			ErrorManager.println(e);
			return null;
		}
	}

	/** Renders the frames and writes one movie file. */
	static class Writer {
		Animation animation;
		int fps;
		float quality;
		FeedbackMonitor monitor;
		int width, height, frameCount, samplesPerFrame;
		short[] sound;
		int[] frameOfImage;
		BufferedImage frame;

		Writer(Animation animation, int fps, float quality, FeedbackMonitor monitor) {
			this.animation = animation;
			this.fps = fps;
			this.quality = quality;
			this.monitor = monitor;
			width = animation.getWidth();
			height = animation.getHeight();
			int ts = animation.getPreferredTimeScale();
			if (ts <= 0) ts = TIME_SCALE;
			// The animation's frame shown at each movie frame time.
			Vector starts = new Vector();
			long t = 0;
			for (int i = 0; i < animation.getFrameCount(); i++) {
				starts.add(new Long(t));
				// starts holds each animation frame's start time in ts units; a negative frame
				// length counts as 0.
				t += Math.max(0, animation.getFrameLength(i, ts));
			}
			double length = t / (double)ts;
			// The epsilon stops a length that is an exact multiple of the frame time from gaining
			// a frame through rounding: 2.0 s at 15 fps gives 30 frames and 2.01 s gives 31. At
			// least one frame is written.
			frameCount = Math.max(1, (int)Math.ceil(length * fps - 1e-9));
			frameOfImage = new int[frameCount];
			int f = 0;
			for (int k = 0; k < frameCount; k++) {
				double time = k / (double)fps * ts;
				while (f + 1 < starts.size() && ((Long)starts.get(f + 1)).longValue() <= time) f++;
				frameOfImage[k] = f;
			}
			// Integer division: at 24 fps this is 918 of 918.75 samples, and writeAVI puts the
			// leftover in the last chunk.
			samplesPerFrame = SOUND_RATE / fps;
			// Mixed to the rounded-up video length, frameCount / fps seconds, so the sound matches
			// the movie duration.
			sound = mixSound(animation, frameCount / (double)fps);
			frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		}

		/** Frame k as JPEG data. */
		byte[] jpeg(int k) throws IOException {
			if (monitor != null) {
				if (monitor.isCancelled()) throw new UserCancelledException();
				monitor.setProgress(k);
			}
			// Repaints only when the shown animation frame changes; otherwise the previous picture
			// is encoded again. The black fill keeps areas the animation leaves unpainted from
			// showing the previous frame.
			if (k == 0 || frameOfImage[k] != frameOfImage[k - 1]) {
				Graphics2D g = frame.createGraphics();
				g.setColor(Color.black);
				g.fillRect(0, 0, width, height);
				animation.paint(g, frameOfImage[k]);
				g.dispose();
			}
			ImageWriter w = (ImageWriter)ImageIO.getImageWritersByFormatName("jpeg").next();
			ImageWriteParam p = w.getDefaultWriteParam();
			p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			p.setCompressionQuality(quality);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out);
			w.setOutput(ios);
			w.write(null, new IIOImage(frame, null, null), p);
			ios.close();
			w.dispose();
			return out.toByteArray();
		}

		void write(File dest, boolean avi) throws IOException {
			if (monitor != null) monitor.setMaximum(frameCount);
			// RandomAccessFile does not shorten an existing file, so deleting first keeps a longer
			// old file from leaving bytes after the new movie.
			dest.delete();
			RandomAccessFile out = new RandomAccessFile(dest, "rw");
			try {
				if (avi) writeAVI(out);
				else writeMOV(out);
			} finally {
				out.close();
			}
		}

		// ---- QuickTime ----

		void writeMOV(RandomAccessFile out) throws IOException {
			// A zero size for mdat, which starts at offset 0, is patched once all media data is
			// written.
			out.writeInt(0);
			out.writeBytes("mdat");
			long[] offsets = new long[frameCount];
			int[] sizes = new int[frameCount];
			for (int k = 0; k < frameCount; k++) {
				byte[] b = jpeg(k);
				// stco needs absolute file positions, taken just before each frame is written.
				offsets[k] = out.getFilePointer();
				sizes[k] = b.length;
				out.write(b);
			}
			long soundOffset = out.getFilePointer();
			if (sound != null) {
				byte[] b = new byte[sound.length * 2];
				for (int i = 0; i < sound.length; i++) {
					// The twos format is big-endian, so the high byte comes first here, unlike in
					// the AVI chunks.
					b[2 * i] = (byte)(sound[i] >> 8);
					b[2 * i + 1] = (byte)sound[i];
				}
				out.write(b);
			}
			long end = out.getFilePointer();
			out.seek(0);
			// mdat begins at 0, so its size is the file length so far.
			out.writeInt((int)end);
			out.seek(end);
			// 30 frames at 15 fps give 30 × 40 = 1200 units, which is 2 seconds.
			int duration = frameCount * (TIME_SCALE / fps);
			ByteArrayOutputStream moov = new ByteArrayOutputStream();
			moov.write(mvhd(duration, sound != null ? 3 : 2));
			moov.write(videoTrak(duration, offsets, sizes));
			if (sound != null) moov.write(soundTrak(duration, soundOffset));
			out.write(atom("moov", moov.toByteArray()));
		}

		static byte[] atom(String type, byte[] content) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			// The size counts the 8 header bytes as well as the content.
			d.writeInt(content.length + 8);
			d.writeBytes(type);
			d.write(content);
			return b.toByteArray();
		}

		static byte[] atoms(String type, byte[][] children) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int i = 0; i < children.length; i++) b.write(children[i]);
			return atom(type, b.toByteArray());
		}

		static void matrix(DataOutputStream d) throws IOException {
			// Identity matrix: 1.0 in 16.16 fixed point on the diagonal and 1.0 in 2.30 for the
			// last entry.
			int[] m = { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000 };
			for (int i = 0; i < m.length; i++) d.writeInt(m[i]);
		}

		byte[] mvhd(int duration, int nextTrack) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeInt(0);
			d.writeInt(0);
			d.writeInt(0);
			d.writeInt(TIME_SCALE);
			d.writeInt(duration);
			d.writeInt(0x10000);
			d.writeShort(0x100);
			d.write(new byte[10]);
			matrix(d);
			d.write(new byte[24]);
			d.writeInt(nextTrack);
			return atom("mvhd", b.toByteArray());
		}

		byte[] tkhd(int id, int duration, boolean video) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeInt(0xF);
			d.writeInt(0);
			d.writeInt(0);
			d.writeInt(id);
			d.writeInt(0);
			d.writeInt(duration);
			d.write(new byte[8]);
			d.writeShort(0);
			d.writeShort(0);
			// Volume 1.0 in 8.8 fixed point for sound, 0 for video; only video gets a width and
			// height, in 16.16.
			d.writeShort(video ? 0 : 0x100);
			d.writeShort(0);
			matrix(d);
			d.writeInt(video ? width << 16 : 0);
			d.writeInt(video ? height << 16 : 0);
			return atom("tkhd", b.toByteArray());
		}

		static byte[] mdhd(int timeScale, int duration) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeInt(0);
			d.writeInt(0);
			d.writeInt(0);
			d.writeInt(timeScale);
			d.writeInt(duration);
			d.writeShort(0);
			d.writeShort(0);
			return atom("mdhd", b.toByteArray());
		}

		static byte[] hdlr(String type, String subtype, String name) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeInt(0);
			d.writeBytes(type);
			d.writeBytes(subtype);
			d.writeInt(0);
			d.writeInt(0);
			d.writeInt(0);
			// Pascal string: a length byte, then the characters.
			d.writeByte(name.length());
			d.writeBytes(name);
			return atom("hdlr", b.toByteArray());
		}

		static byte[] dinf() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeInt(0);
			// One 12-byte alias entry whose flag 1 means the media is in this same file.
			d.writeInt(1);
			d.writeInt(12);
			d.writeBytes("alis");
			d.writeInt(1);
			return atoms("dinf", new byte[][] { atom("dref", b.toByteArray()) });
		}

		/**
		 * Writes version and flags as 0, then each value as a 32-bit word; callers put an entry
		 * count first where the table has one.
		 */
		static byte[] table(String type, int[] values) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeInt(0);
			for (int i = 0; i < values.length; i++) d.writeInt(values[i]);
			return atom(type, b.toByteArray());
		}

		byte[] videoTrak(int duration, long[] offsets, int[] sizes) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeInt(0);
			d.writeInt(1);
			// 86 is the byte count of every field written up to the color table ID.
			d.writeInt(86);
			d.writeBytes("jpeg");
			d.write(new byte[6]);
			d.writeShort(1);
			d.writeShort(0);
			d.writeShort(0);
			d.writeBytes("appl");
			d.writeInt(0);
			// Spatial quality on a 0..1023 scale: 0.75 gives 767.
			d.writeInt((int)(quality * 1023));
			d.writeShort(width);
			d.writeShort(height);
			d.writeInt(72 << 16);
			d.writeInt(72 << 16);
			d.writeInt(0);
			d.writeShort(1);
			byte[] name = new byte[32];
			String n = "Photo - JPEG";
			name[0] = (byte)n.length();
			System.arraycopy(n.getBytes("US-ASCII"), 0, name, 1, n.length());
			d.write(name);
			d.writeShort(24);
			// Depth 24, and color table ID -1 for no table.
			d.writeShort(-1);
			byte[] stsd = atom("stsd", b.toByteArray());
			// Sample size 0 means each frame's size comes from the list after the count.
			int[] stsz = new int[2 + sizes.length];
			stsz[0] = 0;
			stsz[1] = sizes.length;
			System.arraycopy(sizes, 0, stsz, 2, sizes.length);
			int[] stco = new int[1 + offsets.length];
			stco[0] = offsets.length;
			for (int i = 0; i < offsets.length; i++) stco[i + 1] = (int)offsets[i];
			// stts gives every frame the same duration; stsc puts one frame in each chunk, so stco
			// needs one offset per frame.
			byte[] stbl = atoms("stbl", new byte[][] { stsd, table("stts", new int[] { 1, frameCount, TIME_SCALE / fps }),
					table("stsc", new int[] { 1, 1, 1, 1 }), table("stsz", stsz), table("stco", stco) });
			byte[] vmhd = atom("vmhd", new byte[] { 0, 0, 0, 1, 0, 0x40, 0, 0, 0, 0, 0, 0 });
			byte[] minf = atoms("minf", new byte[][] { vmhd, hdlr("dhlr", "alis", "Data Handler"), dinf(), stbl });
			byte[] mdia = atoms("mdia", new byte[][] { mdhd(TIME_SCALE, duration), hdlr("mhlr", "vide", "Video Handler"), minf });
			return atoms("trak", new byte[][] { tkhd(1, duration, true), mdia });
		}

		byte[] soundTrak(int duration, long offset) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeInt(0);
			d.writeInt(1);
			d.writeInt(36);
			d.writeBytes("twos");
			d.write(new byte[6]);
			d.writeShort(1);
			d.writeShort(0);
			d.writeShort(0);
			d.writeInt(0);
			d.writeShort(1);
			d.writeShort(16);
			d.writeShort(0);
			d.writeShort(0);
			d.writeInt(SOUND_RATE << 16);
			byte[] stsd = atom("stsd", b.toByteArray());
			// All sound is one chunk at offset, sound.length samples of size 1, each lasting one
			// unit of a time scale equal to the sample rate.
			byte[] stbl = atoms("stbl", new byte[][] { stsd, table("stts", new int[] { 1, sound.length, 1 }),
					table("stsc", new int[] { 1, 1, sound.length, 1 }), table("stsz", new int[] { 1, sound.length }),
					table("stco", new int[] { 1, (int)offset }) });
			byte[] smhd = atom("smhd", new byte[8]);
			byte[] minf = atoms("minf", new byte[][] { smhd, hdlr("dhlr", "alis", "Data Handler"), dinf(), stbl });
			byte[] mdia = atoms("mdia", new byte[][] { mdhd(SOUND_RATE, sound.length), hdlr("mhlr", "soun", "Sound Handler"), minf });
			return atoms("trak", new byte[][] { tkhd(2, duration, false), mdia });
		}

		// ---- AVI ----

		void le32(RandomAccessFile out, int v) throws IOException {
			// AVI is little-endian and RandomAccessFile writes big-endian, so the bytes are
			// reversed first.
			out.writeInt(Integer.reverseBytes(v));
		}

		void le16(RandomAccessFile out, int v) throws IOException {
			out.writeShort(Short.reverseBytes((short)v));
		}

		void writeAVI(RandomAccessFile out) throws IOException {
			int streams = sound != null ? 2 : 1;
			out.writeBytes("RIFF");
			le32(out, 0);
			out.writeBytes("AVI LIST");
			// Position of the hdrl size field, patched once all stream headers are written.
			long hdrlSize = out.getFilePointer();
			le32(out, 0);
			out.writeBytes("hdrlavih");
			le32(out, 56);
			// Microseconds per frame, 66666 at 15 fps; the 0x10 flag below marks that an idx1
			// index follows.
			le32(out, 1000000 / fps);
			le32(out, 0);
			le32(out, 0);
			le32(out, 0x10);
			le32(out, frameCount);
			le32(out, 0);
			le32(out, streams);
			le32(out, 0);
			le32(out, width);
			le32(out, height);
			for (int i = 0; i < 4; i++) le32(out, 0);
			// video stream
			out.writeBytes("LIST");
			// strl type, strh header and its 56 bytes, then strf header and the 40-byte bitmap
			// header.
			le32(out, 4 + 8 + 56 + 8 + 40);
			out.writeBytes("strlstrh");
			le32(out, 56);
			out.writeBytes("vidsMJPG");
			le32(out, 0);
			le32(out, 0);
			le32(out, 0);
			le32(out, 1);
			le32(out, fps);
			le32(out, 0);
			le32(out, frameCount);
			le32(out, 0);
			le32(out, -1);
			le32(out, 0);
			le16(out, 0);
			le16(out, 0);
			le16(out, width);
			le16(out, height);
			out.writeBytes("strf");
			le32(out, 40);
			le32(out, 40);
			le32(out, width);
			le32(out, height);
			le16(out, 1);
			le16(out, 24);
			out.writeBytes("MJPG");
			le32(out, width * height * 3);
			for (int i = 0; i < 4; i++) le32(out, 0);
			if (sound != null) {
				out.writeBytes("LIST");
				le32(out, 4 + 8 + 56 + 8 + 18);
				out.writeBytes("strlstrh");
				le32(out, 56);
				out.writeBytes("auds");
				le32(out, 0);
				le32(out, 0);
				le32(out, 0);
				le32(out, 0);
				// Scale 2 with rate 44100 gives 22050 two-byte samples per second.
				le32(out, 2);
				le32(out, SOUND_RATE * 2);
				le32(out, 0);
				le32(out, sound.length);
				le32(out, 0);
				le32(out, -1);
				le32(out, 2);
				for (int i = 0; i < 4; i++) le16(out, 0);
				out.writeBytes("strf");
				le32(out, 18);
				le16(out, 1);
				le16(out, 1);
				le32(out, SOUND_RATE);
				le32(out, SOUND_RATE * 2);
				le16(out, 2);
				le16(out, 16);
				le16(out, 0);
			}
			long moviStart = out.getFilePointer();
			out.seek(hdrlSize);
			// The hdrl size counts from just after its size field to the start of movi.
			le32(out, (int)(moviStart - hdrlSize - 4));
			out.seek(moviStart);
			out.writeBytes("LIST");
			le32(out, 0);
			out.writeBytes("movi");
			Vector index = new Vector();
			for (int k = 0; k < frameCount; k++) {
				// Index offsets are relative to moviStart + 8, where the "movi" type sits.
				chunk(out, "00dc", jpeg(k), moviStart + 8, index);
				if (sound != null) {
					int a = k * samplesPerFrame;
					// The last frame takes every remaining sample: 48 frames at 24 fps hold 918
					// each and 954 in the last, 44100 in all.
					int z = k == frameCount - 1 ? sound.length : Math.min(sound.length, a + samplesPerFrame);
					if (z > a) {
						byte[] b = new byte[(z - a) * 2];
						for (int i = a; i < z; i++) {
							b[2 * (i - a)] = (byte)sound[i];
							b[2 * (i - a) + 1] = (byte)(sound[i] >> 8);
						}
						chunk(out, "01wb", b, moviStart + 8, index);
					}
				}
			}
			long moviEnd = out.getFilePointer();
			out.writeBytes("idx1");
			le32(out, index.size() * 16);
			for (int i = 0; i < index.size(); i++) {
				Object[] e = (Object[])index.get(i);
				out.writeBytes((String)e[0]);
				// Flag 0x10 marks every entry, audio included, as a key frame.
				le32(out, 0x10);
				le32(out, ((Integer)e[1]).intValue());
				le32(out, ((Integer)e[2]).intValue());
			}
			long end = out.getFilePointer();
			out.seek(4);
			// The RIFF size excludes its own 8-byte header, and the movi size excludes the LIST
			// header.
			le32(out, (int)(end - 8));
			out.seek(moviStart + 4);
			le32(out, (int)(moviEnd - moviStart - 8));
		}

		void chunk(RandomAccessFile out, String id, byte[] data, long moviData, Vector index) throws IOException {
			index.add(new Object[] { id, new Integer((int)(out.getFilePointer() - moviData)), new Integer(data.length) });
			out.writeBytes(id);
			le32(out, data.length);
			out.write(data);
			// Chunks are padded to an even length, and the pad byte is counted in neither the size
			// nor the index.
			if (data.length % 2 == 1) out.write(0);
		}
	}
}
