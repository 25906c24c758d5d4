/*
 * Turns an Animation into an animated GIF through the Image I/O GIF writer. exportMovie decides on
 * looping and calls write, which opens a write sequence, repaints one shared ARGB buffer for each
 * frame and attaches per-frame metadata built by setFrameMetadata. setFrameMetadata edits the
 * writer's native metadata tree, using child to find or create the nodes it needs. The monitor,
 * when given, is checked before each frame, and a cancel ends the export with
 * UserCancelledException.
 */
package com.t4l.animation.export;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Writes animated GIFs: every frame is painted in full and shown for its own length (GIF delays
 * are in hundredths of a second), and the animation loops unless the user said otherwise.
 */
public class GifAnimationExporter implements AnimationExporter {
	static final String LOOP_KEY = "animation.export.gif.loop";

	public String[] getMovieTypes() {
		return new String[] { "GIF" };
	}

	public Object[] getMovieTypeDescription(String type, PreferenceManager prefs) {
		String video = AnimationExportDialog.strings.get("GIFVideoDescription");
		String audio = AnimationExportDialog.strings.get("GIFAudioDescription");
		return new Object[] { video, audio, null };
	}

	public void editMovieType(String type, JFrame host, Animation animation, PreferenceManager prefs) {
		JCheckBox loop = new JCheckBox(AnimationExportDialog.strings.get("GIFLoop"), prefs.getBoolean(LOOP_KEY, true));
		int r = JOptionPane.showConfirmDialog(host, loop, AnimationExportDialog.strings.get("ChangeSettings"),
				JOptionPane.OK_CANCEL_OPTION);
		if (r == JOptionPane.OK_OPTION) prefs.setBoolean(LOOP_KEY, loop.isSelected());
	}

	public File exportMovie(Animation animation, String preset, FeedbackMonitor monitor, File dest, PreferenceManager prefs) {
		// Any preset loops; only without one does the saved preference decide, and it is true when
		// never set.
		boolean loop = preset != null || prefs.getBoolean(LOOP_KEY, true);
		try {
			write(animation, dest, loop, monitor);
		} catch (IOException e) {
			// Wrapping keeps the interface's signature free of checked exceptions;
			// UserCancelledException is unchecked and passes through unwrapped.
			throw new RuntimeException("The animated GIF could not be written: " + e.getMessage(), e);
		}
		return dest;
	}

	/** Writes the animation's frames to dest as one animated GIF. */
	public static void write(Animation animation, File dest, boolean loop, FeedbackMonitor monitor) throws IOException {
		int count = animation.getFrameCount();
		if (monitor != null) monitor.setMaximum(count);
		// The first registered GIF writer is used; if none is registered, next throws
		// NoSuchElementException.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		// The output stream does not truncate an existing file, so an older, longer file would
		// otherwise leave stray bytes at its end.
		dest.delete();
		ImageOutputStream out = ImageIO.createImageOutputStream(dest);
		try {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			BufferedImage bi = new BufferedImage(animation.getWidth(), animation.getHeight(), BufferedImage.TYPE_INT_ARGB);
			for (int i = 0; i < count; i++) {
				if (monitor != null) {
					if (monitor.isCancelled()) throw new UserCancelledException();
					monitor.setProgress(i);
				}
				Graphics2D g = bi.createGraphics();
				// The buffer is shared across frames, so it is wiped to transparent first;
				// otherwise the previous frame would show wherever this one paints nothing.
				g.setComposite(AlphaComposite.Clear);
				g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
				g.setComposite(AlphaComposite.SrcOver);
				animation.paint(g, i);
				g.dispose();
				// For example, a frame shown for half a second gives a delay of 50.
				int delay = animation.getFrameLength(i, 100);
				IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(bi), null);
				// Only the first frame carries the looping extension.
				setFrameMetadata(meta, delay, loop && i == 0);
				writer.writeToSequence(new IIOImage(bi, null, meta), null);
			}
			writer.endWriteSequence();
		} finally {
			// Closing in finally also covers cancellation and write errors, which leave a partial
			// file behind.
			out.close();
			writer.dispose();
		}
	}

	/** Sets the frame's delay; each frame replaces the last one whole, and the first sets looping. */
	static void setFrameMetadata(IIOMetadata meta, int delay, boolean loopForever) throws IOException {
		String format = meta.getNativeMetadataFormatName();
		IIOMetadataNode root = (IIOMetadataNode)meta.getAsTree(format);
		IIOMetadataNode gce = child(root, "GraphicControlExtension");
		gce.setAttribute("disposalMethod", "restoreToBackgroundColor");
		gce.setAttribute("userInputFlag", "FALSE");
		// Negative lengths are written as 0.
		gce.setAttribute("delayTime", String.valueOf(Math.max(0, delay)));
		if (loopForever) {
			IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
			app.setAttribute("applicationID", "NETSCAPE");
			app.setAttribute("authenticationCode", "2.0");
			// In this extension's data, 1 marks the loop sub-block and the next two bytes are the
			// loop count, where 0 means loop forever.
			app.setUserObject(new byte[] { 1, 0, 0 });
			child(root, "ApplicationExtensions").appendChild(app);
		}
		// Edits to the tree do not affect meta until it is set back from that tree.
		meta.setFromTree(format, root);
	}

	static IIOMetadataNode child(IIOMetadataNode node, String name) {
		// The existing child is returned when present, so repeated calls never add a duplicate
		// node.
		for (int i = 0; i < node.getLength(); i++) {
			if (node.item(i).getNodeName().equals(name)) return (IIOMetadataNode)node.item(i);
		}
		IIOMetadataNode n = new IIOMetadataNode(name);
		node.appendChild(n);
		return n;
	}
}
