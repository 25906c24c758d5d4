package quicktime.std.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.std.StdQTException;

/**
 * Stand-in for QuickTime for Java's quicktime.std.image.GraphicsExporter: writes the picture of a
 * GWorld to a file through ImageIO, in the format named by the exporter's file type code ('TIFF',
 * 'PNGf', 'JPEG', 'BMPf', 'GIFf'), with the resolution given.
 */
public class GraphicsExporter {
	String format;
	double hRes = 72, vRes = 72;
	QDGraphics input;
	File output;

	public GraphicsExporter(int fileType) throws QTException {
		switch (fileType) {
		case 0x54494646: format = "tiff"; break; // 'TIFF'
		case 0x504e4766: format = "png"; break;  // 'PNGf'
		case 0x4a504547: format = "jpeg"; break; // 'JPEG'
		case 0x424d5066: format = "bmp"; break;  // 'BMPf'
		case 0x47494666: format = "gif"; break;  // 'GIFf'
		default: throw new StdQTException("No graphics exporter for this file type.", -2106);
		}
	}

	public void setResolution(int h, int v) {
		hRes = h;
		vRes = v;
	}

	public double getHorizontalResolution() {
		return hRes;
	}

	public double getVerticalResolution() {
		return vRes;
	}

	public void setInputGWorld(QDGraphics gw) {
		input = gw;
	}

	public void setOutputFile(QTFile f) {
		output = f;
	}

	/** Writes the picture; the resolution goes into the file's pixel size (standard metadata). */
	public int doExport() throws QTException {
		if (input == null || output == null)
			throw new StdQTException("No input or output set for the export.", -50);
		BufferedImage bi = input.getImage();
		if (!format.equals("png") && !format.equals("tiff")) {
			BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
			rgb.createGraphics().drawImage(bi, 0, 0, java.awt.Color.white, null);
			bi = rgb;
		}
		try {
			Iterator writers = ImageIO.getImageWritersByFormatName(format);
			if (!writers.hasNext()) throw new StdQTException("No writer for " + format, -2106);
			ImageWriter writer = (ImageWriter)writers.next();
			IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(bi), writer.getDefaultWriteParam());
			if (meta != null && meta.isStandardMetadataFormatSupported() && !meta.isReadOnly()) {
				IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
				IIOMetadataNode dim = new IIOMetadataNode("Dimension");
				IIOMetadataNode h = new IIOMetadataNode("HorizontalPixelSize");
				h.setAttribute("value", String.valueOf(25.4 / hRes));
				IIOMetadataNode v = new IIOMetadataNode("VerticalPixelSize");
				v.setAttribute("value", String.valueOf(25.4 / vRes));
				dim.appendChild(h);
				dim.appendChild(v);
				root.appendChild(dim);
				try {
					meta.mergeTree("javax_imageio_1.0", root);
				} catch (Exception e) {
					// a format that keeps no resolution is written without it
				}
			}
			output.delete();
			ImageOutputStream out = ImageIO.createImageOutputStream(output);
			writer.setOutput(out);
			writer.write(new IIOImage(bi, null, meta));
			out.close();
			writer.dispose();
			return (int)output.length();
		} catch (QTException e) {
			throw e;
		} catch (Exception e) {
			throw new StdQTException("The picture could not be written: " + e.getMessage(), -2107);
		}
	}

	public void disposeQTObject() {
		input = null;
	}
}
