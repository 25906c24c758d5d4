package com.t4l.datatransfer;

import com.t4l.Tech4Learning;
import com.t4l.error.ErrorManager;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.InputStream;
import java.text.AttributedString;
import java.util.Set;
import java.util.TreeSet;

/**
* Standard toolkit for handling java-based cut-and-paste methods
* (i.e. local JVM operations), where the transferable is meant to stay
* within the java environment (but might not necessarily be transferable
* across applications).
*/
public class JavaClipboardToolkit extends AbstractTransferableToolkit{

	/** Parses transferables for all classes currently supported by the toolkit.
	  * @return the first object matching the preferred types, or null;
	  * this object is retrieved from a JavaObjectTransferable stream.
	  */
	public synchronized Object decodeTransferable(Transferable transferable, String[] preference) throws Exception{
		// Each flag is computed once up front so every flavor below is tested against the same
		// preference set.
		boolean wantsJavaObject=supportsPreferredType(preference, "java object");
		boolean wantsString=supportsPreferredType(preference, "plain text");
		boolean wantsAttrString=supportsPreferredType(preference, "styled text");
		boolean wantsImage=supportsPreferredType(preference, "image");
		boolean wantsImageFiles=supportsPreferredType(preference, "image files");
		boolean wantsFiles=supportsPreferredType(preference, "files");
		DataFlavor[] flavors = transferable.getTransferDataFlavors();
		for ( int i=0; i < flavors.length; i++ ){
			//only flavors of objects transferred within this JVM are handled here
			try {
				// Flavors whose MIME type does not start with the JVM transfer name are skipped,
				// so a transferable with none of them yields null.
				if(
				!flavors[i].getMimeType().startsWith(JavaObjectTransferable.JVM_TRANSFER_NAME) 
				) continue;
				Object obj = transferable.getTransferData(flavors[i]);
				// getTransferData must hand back an InputStream for these flavors; any other type
				// throws ClassCastException, which is logged and the next flavor is tried.
				obj=JavaObjectTransferable.retrieveObject((InputStream)obj);
				// Image files are checked before plain files so that a list made only of graphics
				// wins under "image files".
				if(
				(obj instanceof File || obj instanceof File[]) &&
				wantsImageFiles
				){
					File[] f;
					if(obj instanceof File[])
						f=(File[])obj;
					else
						f=new File[]{(File)obj};
					boolean ok=true;
					// Stops at the first file the graphic filter rejects; one non-image fails the
					// whole list, which then falls through to the "files" check. An empty array
					// passes.
					for(int fi=0; fi<f.length && ok; fi++)
						if(!Tech4Learning.getGraphicImageFileFilter().accept(
							f[fi].getParentFile(), 
							f[fi].getName()
						)) ok=false;
					if(ok)
						return obj;
				}
				if(obj instanceof String && wantsString)
					return obj;
				if(obj instanceof Image && wantsImage)
					return obj;
				if(obj instanceof AttributedString && wantsAttrString)
					return obj;
				if(
				(obj instanceof File || obj instanceof File[]) &&
				wantsFiles
				) return obj;
				// Only objects not claimed by a more specific type above are returned as a generic
				// java object.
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
			} catch (Throwable e){
				// A failure on one flavor is logged and the loop moves on rather than aborting the
				// decode.
				ErrorManager.println(e);
			}
		}
		return null;
	}
	/**
	 * Only the Java file-list flavor is reported, and as "java.util.List"; duplicates collapse in
	 * the set.
	 */
	public Set getSupportingClassNames(DataFlavor[] flavors){
		Set list=new TreeSet();
		for(int i=0; i<flavors.length; i++)
			if(
			flavors[i].getPrimaryType().equals("application") && 
			flavors[i].getSubType().equals("x-java-file-list")
			)
				list.add("java.util.List");
		return list;
	}
	public Transferable encodeTransferable(Object obj){
		return new JavaObjectTransferable(obj);
	}

}
