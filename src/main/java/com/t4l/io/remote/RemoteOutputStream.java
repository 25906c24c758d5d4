/*
 * Buffers written bytes in a local temporary file and, on close, uploads that file to the remote
 * host under the name from setFilename, in the directory from chdir, overwriting any existing
 * file. The inherited file stream is opened on a shared temp file and closed at once; every write,
 * flush and channel goes through the separate output stream instead. After each upload the temp
 * file is recreated empty and a new stream opened, so one instance can be reused by calling
 * setFilename, writing, then close.
 */
package com.t4l.io.remote;

import com.t4l.io.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import javax.swing.JFrame;

/**
 * Should be a default output stream implementation to remote access methods
 */
public abstract class RemoteOutputStream extends FileOutputStream {
    Remote remote;
    static File initfile;
    static {
        // Created once per class load; a failure is swallowed and leaves initfile null.
        try { initfile=FileManager.createTempFile(); } catch( Exception ie ) { }
    }
    public abstract Remote getNewRemote(JFrame frame);
    public RemoteOutputStream(Remote remote) throws Exception {
        // The superclass constructor must open some file, so it opens the shared temp file and
        // closes it straight away; its descriptor is never written.
        super(initfile);
        super.close ();         
        // With no remote given, the subclass factory supplies one; it runs inside this
        // constructor, before the subclass's own fields are initialized.
        if (remote==null)
            this.remote = getNewRemote(null);
        else
            this.remote=remote;
        outfile=FileManager.createTempFile();
        output=new FileOutputStream(outfile); 
    }
    String dir;
    String currentFilename;
    public void setFilename(String name) {
        currentFilename=name;
        // Re-arms close so the next close uploads under the new name.
        closed=false;
    }
    public void chdir(String dir) {
        this.dir=dir;
    }
    File outfile; FileOutputStream output;
    /**
     * True only after a close with nothing written since; each write, getChannel and setFilename
     * clears it.
     */
    boolean closed;
    public boolean equals(Object obj) {
        return output.equals(obj);
    }
    public void flush() throws IOException {
        output.flush();
    }
    public FileChannel getChannel() {
        // Writes made through the channel bypass the write methods, so handing it out must also
        // mark the stream as needing an upload.
        closed=false;
        return output.getChannel();
    }
    public int hashCode() {
        return output.hashCode();
    }
    public String toString() {
        return output.toString();
    }
    public void write(byte[] b, int off, int len) throws IOException {
        output.write(b,off,len);
        closed=false;
    }
    public void write(byte[] b) throws IOException {
        output.write(b);
        closed=false;
    }
    public void write(int b) throws IOException {
        output.write(b);
        closed=false;
    }
    public void close() throws IOException {
        try {
            _close();
        } catch (Exception e) {
            // Any failure becomes a RemoteException that keeps only the message text.
            throw new RemoteException(e.getMessage());
        }
    }
    private void _close() throws Exception {
        if (closed)
            return;
        output.close();
        long lastPrint=System.currentTimeMillis();
        // When the remote is not connected nothing is sent, yet the steps below still mark the
        // stream closed and discard the buffered bytes.
        if (remote.isConnected()) {
            remote.chdir(dir);
            remote.put(outfile.getAbsolutePath(),currentFilename,true);
        }
        closed=true;
        // Recreating the file empties it so the next upload does not resend this content.
        outfile.delete();
        outfile.createNewFile();
        output=new FileOutputStream(outfile);   
    }
    public void addRemoteListener(RemoteListener listener) {
        remote.addRemoteListener(listener);
    }
    public void removeRemoteListener(RemoteListener listener) {
        remote.removeRemoteListener(listener);
    }
}
