/*
 * Decodes clipboard transferables that carry serialized Java objects into whichever kind the
 * caller's preference list asks for, and wraps serializable objects for the clipboard. Decoding
 * walks the flavors in order, fetches each serialized object and tests it against a fixed
 * sequence: RTF or plain string, image files, image, styled text, files, then any other object.
 * The first match wins; a failing flavor is logged and skipped, and null results when nothing
 * matches.
 */
package com.t4l.datatransfer;

import com.t4l.Tech4Learning;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.text.Paragraph;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.text.AttributedString;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

/**
* Standard toolkit for handling java-based cut-and-paste methods.
* This allows transferring of java objects via data flavor type
* "application/x-java-serialized-object".
*/
public class SerializedTransferableToolkit extends AbstractTransferableToolkit {

	/**
	Parses transferables for all classes currently supported by the toolkit.
	*/
	public Object decodeTransferable(Transferable transferable, String[] preferredType) throws Exception {
		// The preference flags are computed once, so every flavor is tested against the same
		// wants.
		boolean wantsJavaObject=supportsPreferredType(preferredType, "java object");
		boolean wantsString=supportsPreferredType(preferredType, "plain text");
		boolean wantsAttrString=supportsPreferredType(preferredType, "styled text");
		boolean wantsImage=supportsPreferredType(preferredType, "image");
		boolean wantsFiles=supportsPreferredType(preferredType, "files");
		boolean wantsImageFiles=supportsPreferredType(preferredType, "image files");
		java.awt.datatransfer.DataFlavor[] flavors = transferable.getTransferDataFlavors();
		for ( int i=0; i < flavors.length; i++ ){
			try {
				if(flavors[i].getMimeType().startsWith("application/x-java-serialized-object")) {
					Object obj = transferable.getTransferData(flavors[i]);
					if(obj instanceof String) {
						//detect if it's an RTF document
						String s=(String)obj;
						// The RTF header may follow other text; for "ab{\rtf1..." rtfStart is 2,
						// and the substring hands the RTF kit data starting at its header.
						int rtfStart=s.indexOf("{\\rtf1");
						if(rtfStart!=-1 && wantsAttrString) {
							DefaultStyledDocument doc=new DefaultStyledDocument();
							s=s.substring(rtfStart);
							//turn this into a stream 
							InputStream in=new ByteArrayInputStream(s.getBytes());
							//set up the RTF editor
							RTFEditorKit kit = new RTFEditorKit();
							// If RTF parsing fails, the message is printed and the string falls
							// through to the plain-text check; the finally block closes the byte
							// stream either way.
							try {
								kit.read(in, doc, 0);
								Paragraph stext=new Paragraph(doc);
								return stext;
							} catch (Throwable rtfException) {
								System.err.println("The clipboard contents contained \"{\rtf1\", but RTF data was not successfully extracted.");
							} finally {
								in.close();
							}
						}
						if(wantsString)
							return obj;
					}
					if(
					(obj instanceof File || obj instanceof File[]) &&
					wantsImageFiles
					) {
						File[] f;
						if(obj instanceof File[])
							f=(File[])obj;
						else
							f=new File[]{(File)obj};
						boolean ok=true;
						// Stops at the first file the graphic filter rejects; then ok stays false
						// and the files can still match the plain "files" preference below.
						for(int fi=0; fi<f.length && ok; fi++)
							if(!Tech4Learning.getGraphicImageFileFilter().accept(
								f[fi].getParentFile(), 
								f[fi].getName()
							)) ok=false;
						if(ok)
							return obj;
					}
					if(obj instanceof java.awt.Image && wantsImage)
						return obj;
					if(obj instanceof java.text.AttributedString && wantsAttrString)
						return obj;
					if(
					(obj instanceof File || obj instanceof File[]) &&
					wantsFiles
					) return obj;
					// Only objects outside the specific kinds qualify, so a String is never
					// returned here when plain text was not wanted.
					if(
					wantsJavaObject	&&
					//if the Java Object we're looking for was an image, we
					//wouldn't use this standard checker.  Instead, we'd look for images.
					!(obj instanceof String) && 
					!(obj instanceof java.text.AttributedString) && 
					!(obj instanceof java.awt.Image) &&
					!(obj instanceof File) &&
					!(obj instanceof File[])
					) return obj;
				}
			} catch (Throwable x){
				// An error on one flavor does not stop the loop; the next flavor is tried.
				ErrorManager.println(x);
			}
		}
		return null;
	}
	public Transferable encodeTransferable(Object obj) throws Exception {
		try {
			// Non-serializable objects yield null, meaning no transferable.
			if(!(obj instanceof Serializable)) return null;
			return new SerializedTransferable((Serializable)obj);
		} catch(Exception e){
			// Errors are logged only when the clipboard debug mask is on; null is returned either
			// way.
			if(Debugger.getMask(Debugger.CLIPBOARD_MASK))
				ErrorManager.println(e);
			return null;
		}
	}
	public Set getSupportingClassNames(DataFlavor[] flavors){
		// An empty set: no class names are reported for any flavors.
		return new TreeSet();
	}

}
