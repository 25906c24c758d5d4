package com.t4l.html;

import com.t4l.UserCancelledException;
import com.t4l.io.FileManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteException;
import com.t4l.io.remote.RemoteListener;
import com.t4l.io.remote.RemoteOutputStream;
import com.t4l.swing.FeedbackMonitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JFrame;

public abstract class RemoteHTMLWriter extends AbstractHTMLWriter {

	RemoteOutputStream remoteOutput;
	JFrame frame;
	
	//record of files that have been written to this destination
	Hashtable writtenFiles;
	Hashtable previousFiles;
	
	//path, relative to the root of the webserver, to the list of site files
	//see readOldFiles() and write()
	String filemap = "media/site_files.list";
	
	public RemoteHTMLWriter(JFrame frame) {
		this.frame = frame;
		writtenFiles = new Hashtable();
		previousFiles = new Hashtable();
	}
	
	public abstract Remote getRemote();

	public abstract RemoteOutputStream getRemoteOutputStream();
	
		
	//read in the site_files file from the remote host, from a previos operation
	//so we can compare the information with new information for this operation.
	//site_files stores file CRC and File Size information, allowing us
	//to say "Does the file on the remote host already match this document we wish to send?"
	//IF NOT, send the data.
	private void readOldFiles() {
		
		try {
			File tempFile = FileManager.createTempFile();
			getRemote().get(tempFile.getAbsolutePath(), filemap);
			BufferedReader reader = new BufferedReader(new FileReader(tempFile));
			String TAB = "\t";
			String line;
			while ((line = reader.readLine()) != null){
				int tabIndex = line.indexOf(TAB);
				int lastTabIndex = line.lastIndexOf(TAB);
				if (tabIndex == -1) {
					//no crc or size information, so record the name with
					//empty values for both
					previousFiles.put(line, new FileInfo(-1,-1));
				
				} else {
				
					String name = line.substring(0,tabIndex);
					String crcText = line.substring(tabIndex+1, lastTabIndex);
					String lengthText = line.substring(lastTabIndex+1, line.length());
					long crc = -1;
					long len = -1;
					try {
						crc = Long.parseLong(crcText);
						len = Long.parseLong(lengthText);
					} catch (Exception ex) {
						//unparseable values stay empty
					}
					previousFiles.put(name, new FileInfo(crc,len));
				
				}
			}
			reader.close();
		} catch (Exception noSiteFiles) {
			//no readable site file list; treat every file as new
		}
	}
	
	public boolean isWriting() {
		if (getRemote() != null) return true;
		return false;
	}
	
	/*
	 * Write the exported objects as HTML pages to the remote host
	 */
	public boolean write(HTMLExporter [] exportedObjects, FeedbackMonitor feedbackMonitor) throws Exception{
	
		if (getRemote() == null) return false;
		
		this.feedbackMonitor = feedbackMonitor;
		
		if (feedbackMonitor != null) {
			feedbackMonitor.setMaximum(exportedObjects.length);
			feedbackMonitor.setIndeterminate(false);
			feedbackMonitor.setNote(HTMLUtils.strings.getString("HTMLWriter.Step1"));
		}
		
		readOldFiles();
		
		boolean ignoreExistingFileCheck = getRemote().isIgnoringExistingFileCheck();
		remoteOutput = getRemoteOutputStream();
		
		for (int i=0; i<exportedObjects.length; i++){
			if (feedbackMonitor != null) {
				if (feedbackMonitor.isDone() || feedbackMonitor.isCancelled()) {
					throw new UserCancelledException();
				}
				
				feedbackMonitor.setProgress(i);
			}
			
			String filename = HTMLUtils.getPrefferedHTMLName(exportedObjects[i]);
			
			StringWriter htmlString = new StringWriter();
			BufferedWriter html = new BufferedWriter(htmlString);
			
			style.reset();
			exportedObjects[i].exportHTML(html, "", rm, style, null);
			
			StringWriter finalPage = new StringWriter();
			BufferedWriter finalWriter = new BufferedWriter(finalPage);
			
			writePage(finalWriter, html, htmlString, exportedObjects[i], rm);
			
			finalWriter.close();
			byte [] pbytes = finalPage.toString().getBytes();
			long length = pbytes.length;
			long pageCRC = -1;
			if (length < 57344L) {
				pageCRC = MiscIO.getCRC(new ByteArrayInputStream(pbytes));
			}
			
			//determine if we have to write this page or not
			boolean needToWrite = true;
			
			if (!ignoreExistingFileCheck && pageCRC > 0 && previousFiles.get(filename) != null) {
				FileInfo info = (FileInfo)previousFiles.get(filename);
				long previousCRC = info.file_crc;
				long previousLENGTH = info.file_length;
				needToWrite = !(previousCRC == pageCRC && previousLENGTH == length);
			}
			
			if (needToWrite) {
				remoteOutput.setFilename(filename);
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(remoteOutput));
				writer.write(finalPage.toString());
				writer.close();
			}
			
			
			writtenFiles.put(filename, new FileInfo(pageCRC, length));
			
			//this bit of code ensures we aren't deleting objects on the remote system that have not been modified.
			if (previousFiles.containsKey(filename)) previousFiles.remove(filename);
		}
		
		remoteOutput.addRemoteListener(listener);
		
		flushResources();
		
		if (feedbackMonitor != null) {
			if (feedbackMonitor.isDone() || feedbackMonitor.isCancelled()) {
				throw new UserCancelledException();
			}
			
			feedbackMonitor.setMaximum(exportedObjects.length);
			feedbackMonitor.setNote(HTMLUtils.strings.getString("HTMLWriter.Step3"));
			feedbackMonitor.setIndeterminate(true);
		}
		
		//save the list of files we think should be on this site
		try {
		
			remoteOutput.setFilename(filemap);
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(remoteOutput));
			
			Enumeration e = writtenFiles.keys();
			
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				
				//save key, value with a crc
				FileInfo value = (FileInfo) writtenFiles.get(key);
				
				out.write(key.toString() + "\t" + value.file_crc + "\t" + value.file_length);
				out.newLine();
			}
			
			out.close();
		} catch (Exception ex) {
			if (ex instanceof UserCancelledException || ex instanceof RemoteException) ex.printStackTrace();
			else addNonFatalError(HTMLUtils.strings.getString("HTMLWriter.MissingResourceMessage") + ": " + ex.getMessage(),ex);
		}
		
		//eliminate any files that were on the remote site before but weren't written in this operation
		Enumeration e = previousFiles.keys();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			try {
    			if (getRemote().isConnected())
    				getRemote().delete(key);
			} catch (Exception ignored) {
			}
		}
		
		try {
			getRemote().quit();
		} catch (Throwable ignored) {
		}
		
		return true;
	}

	
	/*
	 * Called when ready to send images, sounds and other resources.
	 */
	public void flushResources() throws Exception {
			
		//
		//First we create the media directory on the remote host.
		//because it's needed to write the media files to it.
		//
		
		try {
			getRemote().mkdir(null, "media");
		} catch (Exception ignored) {
		}
	    
		Hashtable resourceTable = rm.getResourceTable();
		
	    //progress over the number of resources
	    int c = 0;
	    int progress = 0;
	    int max = resourceTable.size();
	    
	    if (feedbackMonitor != null) {
	    	if (feedbackMonitor.isDone() || feedbackMonitor.isCancelled()) throw new UserCancelledException();
	    	feedbackMonitor.setIndeterminate(false);
	    	feedbackMonitor.setMaximum(max);
	    	feedbackMonitor.setProgress(progress);
	    	feedbackMonitor.setNote(HTMLUtils.strings.getString("HTMLWriter.Step2"));
	    }
	    
	    //extract resources into temporary files
		//this is because we might not know the size of the next resource to be extracted
		
		boolean ignoreExistingFileCheck = getRemote().isIgnoringExistingFileCheck();
	    
		Hashtable transferTable = new Hashtable();
		int transferBytes = 0;
		
		Enumeration e = resourceTable.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			Object value = resourceTable.get(key);
			
			if (value == placeHolder) {
				continue;
			}
						
			if (feedbackMonitor != null) {
				if (feedbackMonitor.isDone() || feedbackMonitor.isCancelled()) {
					throw new UserCancelledException();
				}
			
				progress = c++;
				feedbackMonitor.setProgress(progress);
			}
							
			try {
				ResourceWriter writer = (ResourceWriter)value;
				
				String rname = key.toString();
											
				File resourceFile;
				if (writer instanceof FileResourceWriter) {
					resourceFile = ((FileResourceWriter)writer).getFile();
				} else {
					resourceFile = FileManager.createTempFile();
					resourceFile.createNewFile();
			
					FileOutputStream out = new FileOutputStream(resourceFile);
					writer.outputResource(out);
					out.close();
				}
				
				long length = resourceFile.length();
				long newCRC = -1;
				
				//only compute the CRC for small files
				if (length < 57344L) {
					newCRC = MiscIO.getCRC(resourceFile);
				}
				
				boolean needToWrite = true;
				
				if (!ignoreExistingFileCheck && newCRC != -1 && previousFiles.get(rname) != null) {
					FileInfo info = (FileInfo)previousFiles.get(rname);
					long previousCRC = info.file_crc;
					long previousLENGTH = info.file_length;
					needToWrite = !(previousCRC == newCRC && previousLENGTH == length);
				}
				
				if (needToWrite) {
					transferTable.put(resourceFile, rname);
					transferBytes += resourceFile.length();
				}
	
				writtenFiles.put(rname, new FileInfo(newCRC, length));
				
				//this bit of code ensures we aren't deleting objects on the remote system that have not been modified.
				if (previousFiles.containsKey(rname)) previousFiles.remove(rname);
				
			} catch (Exception ex) {
				//incase user cancelled, stack trace.
				if (ex instanceof UserCancelledException) {
						ex.printStackTrace();
				} else {
					addNonFatalError(HTMLUtils.strings.getString("HTMLWriter.MissingResourceMessage") + ": " + ex.getMessage(),ex);
				}
			}
		}
		
		//now get ready to send them for real
	    
		if (feedbackMonitor != null) {
			if (feedbackMonitor.isDone() || feedbackMonitor.isCancelled()) {
				throw new UserCancelledException();
			}
			remoteOutput.addRemoteListener(listener);
			feedbackMonitor.setMaximum(transferBytes);
			feedbackMonitor.setProgress(0);
		}
	    
		Enumeration e2 = transferTable.keys();
		while (e2.hasMoreElements()) {
			try {
				File key = (File)e2.nextElement();
				String value = (String)transferTable.get(key);
				if (feedbackMonitor != null) {
					if (feedbackMonitor.isDone() || feedbackMonitor.isCancelled()) {
						throw new UserCancelledException();
					}
					
					String msg = HTMLUtils.strings.getString("HTMLWriter.Step2a");
					msg = msg + " - " + value;
					feedbackMonitor.setNote(msg);
					
					listenerStart = feedbackMonitor.getProgress();
				}
				
				remoteOutput.setFilename(value);
				MiscIO.writeFileToOutputStream(key, remoteOutput);
				remoteOutput.close();
				
				
			} catch (Exception ex) {
				addNonFatalError(HTMLUtils.strings.getString("HTMLWriter.MissingResourceMessage") + ": " + ex.getMessage(),ex);
			}
		}
	}
	
	int listenerStart = 0;
	RemoteListener listener = new RemoteListener() {
		
		public void logReply(String reply) {}
		
		public void logCommand(String command) {}
		
		public void bytesTransferred(long bytes) {
			bytesTransferred(bytes, -1);
		}
		
		public void bytesTransferred(long bytes, long max) {
			if (feedbackMonitor != null) {
				feedbackMonitor.setProgress((int)(listenerStart + bytes));
			}
		}
	};

	public URL getIndexURL() {
		return null;
	}
	
	class FileInfo {
		long file_crc = -1;
		long file_length = -1;
		
		public FileInfo(long file_crc, long file_length) {
			this.file_crc = file_crc;
			this.file_length = file_length;
		}
	}
}
