/*
 * Implements the remote operations over an FTP client library, wrapping the client in a nested
 * subclass and routing its command, reply and progress callbacks through a collector to a single
 * RemoteListener. Host, login, port, timeout, connect mode, transfer type and directory are kept
 * in fields; mode and type reach the client only while connected, so connect() applies them after
 * login and then changes to the stored directory, checking an abort flag between stages. Several
 * operations change the server's working directory and restore it afterwards; dir with dirsonly
 * does not.
 */
package com.t4l.io.remote.ftp;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPMessageCollector;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.enterprisedt.net.ftp.FTPReply;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.util.debug.Level;
import com.enterprisedt.util.debug.Logger;
import com.t4l.io.NaturalStringComparator;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteListener;
import com.t4l.util.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JFrame;

public class FTP implements Remote {
    /**
     * Standardized resource bundle for locale-specific strings for this class.
     */
    private static final String BUNDLE_NAME = "com.t4l.io.remote.ftp.resources.messages"; //$NON-NLS-1$
    /**
     * Resource bundle for locale-specific strings
     */
    public static final Strings strings = Strings.getStrings(BUNDLE_NAME);
    
    ////////////////////////////////////////////////////////////////////////////
    //////////////     BEGIN CONNECTIONS PARAMETERS   //////////////////////////

    /**
     * Indicator for passive data connections
     */
    public static int PASV = 0; 
    
    /** 
     * Indicator for active data connections (default) 
     */
    public static int ACTIVE = 1; 
    
    /**
     * Preset file type ASCII (default in FTP)
     */
    public static int ASCII = 2; 

    /**
     * Preset file type binary
     */
    public static int BINARY = 3;
    
    JFrame frame;
    Client ftp;
    /**
     * Holds PASV or ACTIVE; pushed to the client only while connected.
     */
    int connectMode;
    int type=BINARY;
    /**
     * Overriding checkConnection declares it within this package, which lets isConnected call the
     * otherwise protected client method.
     */
    static class Client extends FTPClient {
        final FTP owner;
        Client (FTP owner) {
            this.owner=owner;
        }
        protected void checkConnection(boolean t) throws FTPException {
            super.checkConnection(t);
        }
        
    }
    /**
     * Each callback first lets the superclass record it, so quit can dump the full log, then
     * forwards it to the owning FTP.
     */
    static class Collector extends FTPMessageCollector implements FTPProgressMonitor  {
        final FTP owner;
        Collector(FTP owner) {
            this.owner=owner;
        }
        public void logCommand(String command) {
            super.logCommand(command);
            owner.log(command);
        }
        public void logReply(String reply) {
            super.logReply(reply);
            owner.reply(reply);
        }
        public void bytesTransferred(long byteCount) {
            owner.bytes(byteCount);
        }
    }
    public Collector collector=new Collector(this);
    public void dump() {
        System.err.println(ftp.getLastValidReply().getReplyText());
    }
    /**
     * Total size of the current byte-array upload, sent with each progress callback; file uploads
     * do not update it, so it keeps the last byte-array length.
     */
    long transferBytes;
    public FTP(JFrame frame) {
        ftp=new Client(this);
        ftp.setMessageListener(collector);
        ftp.setProgressMonitor(collector);
        // Directory listings are parsed with the English locale rather than the JVM default.
        ftp.setParserLocale(Locale.ENGLISH);
        // Not connected yet, so this only stores ACTIVE for connect() to apply.
        setConnectMode(ACTIVE);
        this.frame=frame;
    }    
    public FTP (JFrame frame, FTPAccount account) throws Exception {
        this(frame);
        loadAccount(account);
    }
    public String toString() {
        return super.toString();
    }
    public void loadAccount(RemoteAccount ra) throws Exception {
        // Any account that is not an FTPAccount is ignored without error.
        if (!(ra instanceof FTPAccount)) return;
        FTPAccount account=(FTPAccount)ra;
        setRemoteHost(account.getHost());
        setLogin(account.getUser(),account.getPassword());
        setConnectMode(account.getConnectMode());
        // While disconnected the default directory is only stored; connect() changes to it.
        if (isConnected()) chdir(account.getDefaultDir());
        else if (account.getDefaultDir()!=null) dir=account.getDefaultDir();
        setPort(account.getPort());
        setTimeout(account.getTimeout());
    }
    String host,user,password,dir;
    public void setRemoteHost(String host) {
        this.host=host;
    }
    public void setLogin(String user, String password) {
        this.user=user;this.password=password;
    }
    int port;
    public void setPort(int port) {
        this.port=port;
        try {
            ftp.setControlPort(port);
        } catch (FTPException e) {
            e.printStackTrace();
        }
    }
    int timeout;
    public void setTimeout(int timeout) {
        this.timeout=timeout;
        try {
            ftp.setTimeout(timeout);
        } catch (IOException e) {
        }
    }
    private void log(String message) {
        if (remoteListener!=null) 
            remoteListener.logCommand(message);
    }
    /**
     * A null reply is replaced by the text of the client's last valid reply before being
     * forwarded.
     */
    private void reply(String string) {
        if (string==null) {
            FTPReply r=ftp.getLastValidReply();
            string=r.getReplyText();
        }
        if (remoteListener!=null) 
            remoteListener.logReply(string);
    }
    private void bytes(long byteCount) {
        // The listener gets the running byte count twice: alone, and paired with the expected
        // total.
        if (remoteListener!=null) {
            remoteListener.bytesTransferred(byteCount);
            remoteListener.bytesTransferred(byteCount,transferBytes);
        }
    }
    /**
     * A null path is ignored, so connect() with no stored directory stays where login left it.
     */
    public void chdir(String path) throws Exception {
        if (path==null) return;
        // The path is recorded before the server is asked, so a rejected change still becomes the
        // directory connect() returns to.
        dir=path;
        log.info("Changing directoy to: "+path);
        ftp.chdir(path);
    }
    public void cdup() {
        try {
            ftp.cdup();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (FTPException e) {
            e.printStackTrace();
        }
    }
    public String pwd() throws Exception { 
        return ftp.pwd();
    }
    public void rmdir(String path) {
        rmdir(path,false);
    }
    public void rmdir(String dir, boolean recurse) {
        // Paths naming . or .. are refused; this also stops recursion on listing entries with
        // those names, whose built paths end in /. or /..
        if (dir.endsWith ("/.") || dir.equals(".") || dir.endsWith ("/..") || dir.equals (".."))
            return;
        try {
            String p=ftp.pwd();
            // Entries are listed from inside dir, then the original directory is restored before
            // deleting, so every path built below is relative to where the call began. For
            // example, rmdir("a",true) with file f and subdirectory b deletes a/f, calls
            // rmdir("a/b",true), then removes a.
            if (recurse) {
                ftp.chdir(dir);
                FTPFile[] files=ftp.dirDetails(null);
                ftp.chdir(p);
                for (int i=0;i<files.length;i++) {
                    if (files[i].isDir()) {
                        String dirName=files[i].getName();
                        String dpath=dir+"/"+dirName;
                        if (!dpath.equals(dir))
                          rmdir(dpath,true);
                    } else {
                        String file=dir+"/"+files[i].getName();
                        delete(file);
                    }
                }
            }              
            ftp.chdir(p);
            ftp.rmdir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void rename(String oldName, String newName) {
        try {
            ftp.rename(oldName,newName);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (FTPException e) {
            e.printStackTrace();
        }
    }
    public void delete(String file) throws IOException,FTPException {
        ftp.delete(file);
    }
    public void get(OutputStream os, String file) throws Exception {
        ftp.get(os,file);
    }
    public byte[] get(String file) throws Exception {
        return ftp.get(file);
    }
    public void get(String localPath, String remoteFile) throws Exception {
        ftp.get(localPath,remoteFile);
    }    
    /**
     * The first argument is the parent to create in and the second the new directory's name; a
     * null parent means the current directory. The name is created only if the parent's listing
     * lacks it. An exception from mkdir skips the final chdir, leaving the server in the parent.
     */
    public void mkdir(String newDirectory, String remoteDirectory) throws Exception {
        if (newDirectory==null) newDirectory=ftp.pwd();
        String cdir=ftp.pwd();
        ftp.chdir(newDirectory);
        if (!exists(newDirectory,remoteDirectory))
            ftp.mkdir(remoteDirectory);
        ftp.chdir(cdir);
    }
    public String[] dir(String remoteDirectory, boolean full, boolean dirsonly) throws Exception {
        String[] ret=null;
        String path=remoteDirectory;
        // With no path, the current directory is used; if even pwd fails the result is null.
        if (path==null) {
            try {
                path=pwd();
            } catch(Exception e) {
            }
        }
        if (path==null) return null;
        if (dirsonly) {
            log.debug("Getting directory details");
            // Unlike the other branch, this leaves the server's working directory at path.
            ftp.chdir(path);
            FTPFile[] files=ftp.dirDetails(null);
            Vector dirs=new Vector();
            for (int i=0;i<files.length;i++) {
                if (files[i].isDir()) {
                    dirs.add(files[i].getName());
                }
            }
            ret=(String[])dirs.toArray(new String[dirs.size()]);
        } else {
            ret=ftp.dir(path,full);
        }
        // Both branches return names sorted with the natural-order comparator.
        if (ret!=null)
            Arrays.sort(ret,new NaturalStringComparator(false));
        return ret;
    }
    public boolean exists(String newDirectory, String remoteDirectory) {
        if (newDirectory==null) {
            try {
                newDirectory=pwd();
            } catch(Exception e) {
            }
        }
        if (newDirectory==null)
            return false;
        try {
            String[] files=ftp.dir(newDirectory,false);
            for (int i=0;i<files.length;i++) {
                // Listings may give bare names or paths, so an entry matches by equality or by
                // ending in a slash or backslash followed by the name; for example, "/pub/a.txt"
                // matches exists("/pub","a.txt").
                if (files[i].equals(remoteDirectory)
                    || files[i].endsWith("/"+remoteDirectory)
                    || files[i].endsWith("\\"+remoteDirectory)) {
                        return true;
                    }
            }
        } catch (IOException e) {
        } catch (FTPException e) {
        }
        return false;
    }
    public boolean exists(String dir) {
        int i=dir.lastIndexOf("/");
        // i>0 keeps a single leading slash from splitting: "/pub/a.txt" checks a.txt in /pub,
        // while "a.txt" or "/x" is checked against the current directory.
        if (i>0) {
            String p=dir.substring(0,i);
            String n=dir.substring(i+1,dir.length());
            return exists(p,n);
        } else
            return exists(null,dir);
    }
    /**
     * Values other than PASV and ACTIVE are stored but change nothing on the client.
     */
    public void setConnectMode(int mode) {
        connectMode=mode;
        if (isConnected()) {
            log.debug("Setting up transfers");
            if (connectMode==PASV) {
               ftp.setConnectMode(FTPConnectMode.PASV);
            } else if (connectMode==ACTIVE) {
                ftp.setConnectMode(FTPConnectMode.ACTIVE);
            }
        }
    }
    public void setType(int type) {
        this.type=type;
        if (isConnected()) {
            try {
                log.debug("Setting up type");
                if (type==ASCII) {
                    ftp.setType(FTPTransferType.ASCII);
                } else if (type==BINARY) {
                    ftp.setType(FTPTransferType.BINARY);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (FTPException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Connected means the client's own check passes and the server answers a PWD, so each call
     * costs one server round trip.
     */
    public boolean isConnected() {
        try {
            ftp.checkConnection(true);
        } catch (FTPException e1) {
            return false;
        }
        String pwd;
        try {
            pwd = ftp.pwd();
            if (pwd==null) return false;
        } catch (IOException e) {
            return false;
        } catch (FTPException e) {
            return false;
        }
        return true;
    }
    public boolean canWrite(String dir) {
        return true;
    }
    /**
     * Cleared by abort; connect() tests it after each blocking stage and quits if it is false.
     */
    boolean connectB=true;
    public void connect() throws Exception {
        if (!isConnected()) {
            // Reset first so an abort from an earlier attempt does not stop this one.
            connectB=true;
            // Checked before the socket is opened, so a missing password leaves no connection
            // open when this throws.
            if (password==null) {
                throw new RuntimeException("Please enter a password.");
            }
            Logger.setLevel(Level.OFF);
            ftp.setRemoteHost(host);
            log.info("Connecting");
            ftp.connect();
            if (!connectB) {
                ftp.quit();
                return;
            }
            log.info("Logging in");
            ftp.login(user,password);
            if (!connectB) {
                ftp.quit();
                return;
            }
            // The setters skipped the client while disconnected, so the stored mode and type are
            // applied now.
            setConnectMode(connectMode);
            if (!connectB) {
                ftp.quit();
                return;
            }
            setType(type);
            if (!connectB) {
                ftp.quit();
                return;
            }
            chdir(dir);
        }
    }
    String currentFilename;
    public void setFilename(String name) {
        currentFilename=name;
    }
    /**
     * After closing, the collector's accumulated command and reply log is written to the debug
     * logger.
     */
    public void quit() throws Exception {
        log.info("Quitting client");
        ftp.quit();
        String messages=collector.getLog();
        log.debug("Listener log:");
        log.debug(messages);
    }
    /**
     * Any exception means false; if a connection was already open, connect() does nothing and
     * quit() closes that existing connection.
     */
    public boolean testConnection() {
        try {
            connect();
            quit();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    public void put(byte[] buf, String remoteName) throws Exception {
        put(buf,remoteName,false);
    }
    public void put(byte[] buf, String remoteName, boolean overwrite) throws Exception {
        log.info("Putting file:"+remoteName+" length: "+buf.length+" bytes");
        transferBytes=buf.length;
        // With overwrite, the old file is deleted first and a failed delete, such as for a missing
        // file, is ignored.
        if (overwrite)
        try {
            delete(remoteName);
        } catch (Exception e) {
        }
        ftp.put(buf,remoteName);
    }
    public void put(String localPath, String remoteFilename) throws Exception {
        put(localPath,remoteFilename,false);
    }
    public void put(String localPath, String remoteFilename, boolean overwrite) throws Exception {
        log.info("Putting file:"+remoteFilename);
        if (overwrite) 
        try {
            delete(remoteFilename);
        } catch (Exception e) {
        }
        ftp.put(localPath,remoteFilename);
    }
    /**
     * Clearing connectB makes a connect() running in another thread quit at its next check; quit
     * errors are ignored before the transfer is cancelled.
     */
    public void abort() {
        connectB=false;
        try {
            ftp.quit();
        } catch (IOException e1) {
        } catch (FTPException e1) {
        }
        ftp.cancelTransfer();
    }
    /**
     * Only one listener is held: adding replaces it, and removing clears it only for that same
     * listener.
     */
    RemoteListener remoteListener=null;
    public void addRemoteListener(RemoteListener listener) {
        remoteListener=listener;
    }
    public void removeRemoteListener(RemoteListener listener) {
        if (listener==remoteListener)
            remoteListener=null;
    }
    boolean ignoreExistingFiles=false;
    static Class loggerClass;
    public static Logger log;
    // The logger is registered under the FTPOutputStream class name.
    static {
        Class c=loggerClass;
        if (c==null) {
            try {
                // Class.forName also initializes FTPOutputStream; if it is missing, FTP's own
                // initialization fails with NoClassDefFoundError.
                c=Class.forName("com.t4l.io.remote.ftp.FTPOutputStream");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            loggerClass=c;
        }
        log=Logger.getLogger(c);
    }
    public void ignoreExistingFileCheck(boolean ignore) {
        ignoreExistingFiles=ignore;
    }
    public boolean isIgnoringExistingFileCheck() {
        return ignoreExistingFiles;
    }
}
