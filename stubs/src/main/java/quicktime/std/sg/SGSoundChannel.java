package quicktime.std.sg;

import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import quicktime.QTException;
import quicktime.std.StdQTException;

/**
 * Stand-in for QuickTime for Java's quicktime.std.sg.SGSoundChannel: the sound channel of a
 * SequenceGrabber. Its devices are the Java Sound mixers that have a recording line; it records
 * 16 bit mono PCM at 44.1 kHz, or 22.05 or 8 kHz where the device cannot.
 */
public class SGSoundChannel {
	static final float[] RATES = { 44100f, 22050f, 8000f };

	SequenceGrabber grabber;
	int usage;
	Mixer.Info device;
	AudioFormat format;

	public SGSoundChannel(SequenceGrabber grabber) throws QTException {
		this.grabber = grabber;
		grabber.addChannel(this);
	}

	static AudioFormat formatFor(Mixer m) {
		for (int i = 0; i < RATES.length; i++) {
			AudioFormat f = new AudioFormat(RATES[i], 16, 1, true, false);
			if (m.isLineSupported(new DataLine.Info(TargetDataLine.class, f))) return f;
		}
		return null;
	}

	static Vector inputMixers() {
		Vector v = new Vector();
		Mixer.Info[] infos = AudioSystem.getMixerInfo();
		for (int i = 0; i < infos.length; i++) {
			try {
				if (formatFor(AudioSystem.getMixer(infos[i])) != null) v.add(infos[i]);
			} catch (Exception e) {
				// a mixer that cannot be asked is not offered
			}
		}
		return v;
	}

	public SGDeviceList getDeviceList(int flags) throws StdQTException {
		Vector mixers = inputMixers();
		Vector names = new Vector();
		for (int i = 0; i < mixers.size(); i++) names.add(((Mixer.Info)mixers.get(i)).getName());
		return new SGDeviceList(names);
	}

	/** 1 = seqGrabRecord. */
	public void setUsage(int usage) {
		this.usage = usage;
	}

	public int getUsage() {
		return usage;
	}

	/** Bytes read from the device at a time: a tenth of a second. */
	public int getRecordChunkSize() {
		AudioFormat f = format != null ? format : new AudioFormat(RATES[0], 16, 1, true, false);
		return (int)(f.getFrameRate() / 10) * f.getFrameSize();
	}

	/** Lets the user pick the input device. */
	public void settingsDialog() throws QTException {
		Vector mixers = inputMixers();
		if (mixers.size() == 0) throw new StdQTException("No sound input device.", -9405);
		JComboBox box = new JComboBox(mixers);
		if (device != null) box.setSelectedItem(device);
		int r = JOptionPane.showConfirmDialog(null, box, "Sound Input", JOptionPane.OK_CANCEL_OPTION);
		if (r == JOptionPane.OK_OPTION) device = (Mixer.Info)box.getSelectedItem();
	}

	/** Opens the recording line of the chosen device, or of the first one that has one. */
	TargetDataLine openLine() throws StdQTException {
		Vector mixers = inputMixers();
		if (mixers.size() == 0) throw new StdQTException("No sound input device.", -9405);
		Mixer.Info info = (device != null && mixers.contains(device)) ? device : (Mixer.Info)mixers.get(0);
		try {
			Mixer m = AudioSystem.getMixer(info);
			format = formatFor(m);
			TargetDataLine line = (TargetDataLine)m.getLine(new DataLine.Info(TargetDataLine.class, format));
			line.open(format);
			return line;
		} catch (Exception e) {
			throw new StdQTException("The sound input device could not be opened: " + e.getMessage(), -9405);
		}
	}
}
