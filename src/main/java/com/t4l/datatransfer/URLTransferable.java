package com.t4l.datatransfer;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MimeTypes;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Vector;

/**
* A transferable that represents the contents of a <CODE>URL</CODE>,
* offered as a file list (and as an input stream of the URL's MIME type).
* The contents may be downloaded to a local temp file.
* @see java.awt.datatransfer.Transferable
*/
public class URLTransferable implements Transferable, ClipboardOwner {

	URL url;
	String mimeType;
	HashSet set;
	//flavor built from the MIME type of the URL
	DataFlavor inputStreamFlavor;

	/**
	 * Only this flavor is put in the set, so inputStreamFlavor is never advertised by
	 * getTransferDataFlavors, though getTransferData still serves it.
	 */
	DataFlavor listFlavor = DataFlavor.javaFileListFlavor;
	boolean deleteWhenFinished;
	File localDownload;
	FeedbackMonitor monitor;

	/**
	 * Set by lostOwnership and polled once per buffer read, so a download stops within one read
	 * after ownership is lost.
	 */
	boolean stopDownload=false;
	Runnable downloadRunnable=
	new Runnable(){
		public void run(){
			// Does nothing once a download has completed; a failed attempt leaves localDownload
			// null, so running again retries.
			if(localDownload==null){
				InputStream in=null;
				OutputStream out=null;
				File localDown=null;
				try {
					String s=url.toString();
					String suffix="";
					String root="";
					// The suffix split here is superseded: suffix is recomputed from url.getFile()
					// below, and only root keeps this trimming.
					if(s.length()>5 && s.lastIndexOf(".")<s.length()-5){
						int l=s.lastIndexOf(".");
						suffix=s.substring(l);
						s=s.substring(0, s.length()-suffix.length());
					}
					if(s.indexOf("/")!=-1)
						root=s.substring(s.lastIndexOf("/")+1);
					else
						root=s;
					String f=url.getFile();
					root=MiscIO.getFileNameWithoutSuffix(root);
					suffix=MiscIO.getSuffix(f);
					// Percent signs from URL escapes are removed from the temp file name.
					root=MiscIO.replaceText(root, "%", "");
					localDown=FileManager.createTempFile(null, root, suffix, true);
					localDown.createNewFile();
					out=new FileOutputStream(localDown);
					in=null;		
					URLConnection connection = url.openConnection();
					// getContentLength returns -1 when the length is unknown, which switches the
					// monitor to indeterminate.
					int approxSize=connection.getContentLength();
					in=connection.getInputStream();
					//download the contents to this file
					byte[] buffer = new byte[1024];
					int bytesRead=0;
					long sum=0;	
					long startTime=System.currentTimeMillis();
					if(monitor!=null)
						monitor.setNote(MiscIO.strings.getString("IO.DownloadingFileMessage"));
					while(bytesRead!=-1)
						//-1 is the signal that there are no more bytes
						//to be read
					{
						if(stopDownload){
							if(out!=null) out.close();
							if(in!=null) in.close();
							if(monitor!=null) monitor.cancel();
							return;	
						}
						// The timer resets after every successful read, so TIME_THRESHOLD limits a
						// single stall, not the whole download.
						if(System.currentTimeMillis() - startTime > MiscIO.TIME_THRESHOLD)
						{
							System.err.println("MiscIO: A file took over "+(System.currentTimeMillis() - startTime)+" ms to load.  "+
								"I was told to stop waiting at "+MiscIO.TIME_THRESHOLD+" ms.  "+
								"Download aborted.");
							if(out!=null) out.close();
							if(in!=null) in.close();
							if(monitor!=null) monitor.cancel();
							return;							
						}
						bytesRead=in.read(buffer);
						if(bytesRead!=-1){
							out.write(buffer, 0, bytesRead);
							// Resetting here measures idle time between chunks.
							startTime=System.currentTimeMillis();
							sum+=bytesRead;
						}
						if(monitor!=null){ 
							monitor.setNote(MiscIO.strings.getString("IO.DownloadingFileMessage"));
							if(approxSize>0){
								monitor.setIndeterminate(false);
								// Total KB rounds up: 1500 bytes shows as 2 KB, while sum rounds
								// down.
								monitor.getProgressBar().setString((sum/1024)+" / "+((approxSize+1023)/1024)+" KB");			
								// Multiplying before dividing keeps precision in long: 512 of 2048
								// bytes gives 25.
								monitor.setProgress((int)((sum*100)/approxSize));
							} else {
								monitor.setIndeterminate(true);
							}
							// Cancellation from the monitor becomes an exception so the catch
							// below discards the partial file.
							if(monitor.isDone()) throw new UserCancelledException();
							if(monitor.isCancelled()) throw new UserCancelledException();
						}
					}
				} catch(Exception e){
					// On any failure localDownload stays null, and callers fall back to the URL
					// itself.
					localDown=null;
					ErrorManager.println(e);
				} finally {
					try { in.close(); } catch(Exception e2){}
					try { out.close(); } catch(Exception e2){}
				}
				// Published only after the streams are closed, so readers never see a half-written
				// file through this field.
				localDownload=localDown;
				if(monitor!=null) monitor.finish();
			}
		}
	};

	/**Pass in a <CODE>URL</CODE>.  The temp file may be deleted as soon as the clipboard 
	* loses ownership of it.
	* @param url the location of the data to be transferred.
	* @param mimeType the MIME type of the data, or null to guess it from the URL.
	* @param deleteFileWhenFinished whether the local download is deleted when ownership is lost.
	*/

	public URLTransferable(URL url, String mimeType, boolean deleteFileWhenFinished){
		deleteWhenFinished=deleteFileWhenFinished;this.url=url;this.mimeType=mimeType;
		if(this.mimeType==null)
			this.mimeType=MimeTypes.getMimeType(url.getFile());
		set=new HashSet();
		try {
			// A MIME type DataFlavor cannot resolve leaves inputStreamFlavor null; only the file
			// list flavor then works.
			inputStreamFlavor=new DataFlavor(this.mimeType);
		} catch(ClassNotFoundException e){
			e.printStackTrace();
		}
		set.add(this.listFlavor);	
	}

	/** Implements the method that returns the transfer data in the 
	* requested flavor.  This is an <CODE>InputStream</CODE> for the
	* input stream flavor, or a <CODE>Vector</CODE> holding the local
	* download or the URL for the file list flavor.
	* @param flavor the flavor that is being requested.
	* @throws UnsupportedFlavorException if the object requested is
	* not defined as one of the transfer flavors included in this
	* Transferable.
	* @throws IOException if there is an error when accessing data.
	*/

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException{
		// equals on a null inputStreamFlavor returns false, so the file list branch is still
		// reached.
		if(flavor.equals(inputStreamFlavor)){
			try {
				if(localDownload!=null)
					return new FileInputStream(localDownload);
				else
					return url.openConnection().getInputStream();
			} catch(IOException e){
				// The IOException is rethrown unchecked, so callers catching IOException will not
				// see it.
				throw new RuntimeException("The url \""+url+"\" could not be read.");
			}
		} else if (flavor.equals(listFlavor)){
			//do the same as a drop - make it a vector
			Vector v=new Vector();
			// Holds a URL, not a File, until a download has finished, so receivers must handle
			// both.
			if(localDownload!=null) v.add(localDownload);
			else v.add(url);
			return v;
		} else
			throw new UnsupportedFlavorException(flavor);
	}

	/** Returns the data flavors supported by this transferrable.
	* This is the java file list flavor.
	*/

	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor[] dfArray =(DataFlavor[])this.set.
		toArray(new DataFlavor[this.set.size()]);
		return dfArray;
	}

	/**
	* Returns whether or not the data flavor is supported by
	* this data transfer method.
	* @return true if the data flavor can be accessed by this object.
	* Otherwise, it returns false.
	*/
	public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
		boolean isSupported = this.set.contains(dataFlavor);
		return isSupported;
	}
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		// Deletion happens only if the download completed; a download still running is merely
		// signalled to stop.
		if(deleteWhenFinished && localDownload!=null)
			localDownload.delete();
		stopDownload=true;
	}
}
