/*
 * An FTP account whose only in-memory state is its numeric ID and a password copy; all other
 * settings are read from and written to the shared PreferenceManager under keys of the form
 * "ftpaccount.<ID>.<setting>", with fixed defaults when unset. The public constructor picks an
 * unused random ID and records it with the name, while getAccount rebuilds an account for an ID
 * already recorded. The password is persisted encrypted only when rememberpass is true.
 * FTP.loadAccount and putSettings copy these values onto a connection.
 */
package com.t4l.io.remote.ftp;

import com.t4l.error.ErrorManager;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.prefs.PreferenceManager;

import java.util.Random;

public class FTPAccount implements RemoteAccount  {
    String pass;
    public static FTPAccount getAccount(long ID) {
        String par="ftpaccount."+ID+".";
        // An account exists only if its id key is set; -1 is the default meaning absent.
        if (PreferenceManager.shared.getLong(par+"id",-1)==-1) {
            ErrorManager.println(new IllegalArgumentException("Can't find FTP account id: "+ID));
            return null;
        }
        return new FTPAccount(ID);
    }
    long ID=-1;
    public FTPAccount(String name) {
        Thread.dumpStack();
        Random r=new Random(System.currentTimeMillis());
// A drawn value of -1 leaves ID at -1 and the loop draws again, so -1 is never an account ID.
loop:        while (ID==-1) {
            long t=r.nextLong();
            String par="ftpaccount."+t;
            if (PreferenceManager.shared.getFamily(par).isEmpty()) {
                ID=t;
                break loop;
            }
        }
        // Recording the id key is what lets getAccount find this account later.
        PreferenceManager.shared.setLong("ftpaccount."+ID+".id",ID);
        PreferenceManager.shared.setString("ftpaccount."+ID+".name",name);
    }
    private FTPAccount(long ID) {
        this.ID=ID;
    }
    public String toString() {
        StringBuffer s=new StringBuffer();
        s.append("FTPAccount: name=");
        s.append(getName());
        s.append(" host=");
        s.append(getHost());
        s.append(" user=");
        s.append(getUser());
        s.append(" port=");
        s.append(getPort());
        s.append(" timeout=");
        s.append(getTimeout());
        s.append(" mode=");
        s.append(getConnectMode());
        return s.toString();
    }
    public void delete() {
        // Removes every key under this account's prefix, so the ID no longer resolves.
        PreferenceManager.shared.deleteFamily("ftpaccount."+ID+".");
    }
    public String getName() {
        return PreferenceManager.shared.getString("ftpaccount."+ID+".name",null);
    }
    public void setName (String name) {
        // Writes only when the name changes; a null name throws NullPointerException.
        if (!name.equals (getName()))
          PreferenceManager.shared.setString("ftpaccount."+ID+".name",name);
    }
    public String getHost() {
        return PreferenceManager.shared.getString("ftpaccount."+ID+".host",null);
    }
    public void setHost(String host) {
        PreferenceManager.shared.setString("ftpaccount."+ID+".host",host);
    }
    public String getUser() {
        return PreferenceManager.shared.getString("ftpaccount."+ID+".user",null);
    }
    public void setUser(String user) {
        PreferenceManager.shared.setString("ftpaccount."+ID+".user",user);
    }
    public String getPassword() {
        // A stored encrypted password wins; otherwise the value set in this instance is returned,
        // which is null for an account from getAccount.
        String t=PreferenceManager.shared.getEncryptedString("ftpaccount."+ID+".password",null);
        if (t!=null) pass=t;
        return pass;
    }
    public void setPassword(String password) {
        pass=password;
        // The remember flag must be set before the password: with it false, null is written in
        // place of the stored value.
        if (getRememberPass())
            PreferenceManager.shared.setEncryptedString("ftpaccount."+ID+".password",password);
        else
            PreferenceManager.shared.setEncryptedString("ftpaccount."+ID+".password",null);
    }
    public int getPort() {
        // Defaults when unset: port 21, ACTIVE mode, "/" directory, not remembering the password,
        // and a 30000 ms timeout.
        return PreferenceManager.shared.getInt("ftpaccount."+ID+".port",21);
    }
    public void setPort(int port) {
        PreferenceManager.shared.setInt("ftpaccount."+ID+".port",port);
    }
    public int getConnectMode() {
        return PreferenceManager.shared.getInt("ftpaccount."+ID+".connectMode",FTP.ACTIVE);
    }
    public void setConnectMode(int mode) {
        PreferenceManager.shared.setInt("ftpaccount."+ID+".connectMode",mode);
    }
    public String getDefaultDir() {
        return PreferenceManager.shared.getString("ftpaccount."+ID+".defaultdir","/");
    }
    public void setDefaultDir(String dir) {
        PreferenceManager.shared.setString("ftpaccount."+ID+".defaultdir",dir);
    }
    public boolean getRememberPass() {
        return PreferenceManager.shared.getBoolean("ftpaccount."+ID+".rememberpass",false);
    }
    public void setRememberPass(boolean remember) {
        PreferenceManager.shared.setBoolean("ftpaccount."+ID+".rememberpass",remember);
    }
    public void setTimeout(int timeout) {
        PreferenceManager.shared.setInt("ftpaccount."+ID+".timeout",timeout);
    }
    public int getTimeout() {
        return PreferenceManager.shared.getInt("ftpaccount."+ID+".timeout",30000);
    }
    public int compareTo(Object other) {
        // Accounts order by name; any other object throws ClassCastException.
        if (!(other instanceof FTPAccount))
            throw new ClassCastException("A FTPAccount object expected.");
        return getName().compareTo(((FTPAccount)other).getName());
    }
    public Object clone() {
        String defaultName=getName()+FTP.strings.get("CopiedSiteDefaultSuffix");
        String curName=defaultName;
        int ctr=0;
        // Tries the name with the copy suffix, then with " 1" up to " 9" appended, stopping at the
        // first candidate found free.
        while (ctr<10) {
            if (PreferenceManager.shared.getString("ftpaccount."+curName+".name",null)==null) break;
            ctr++;
            curName=defaultName+" "+ctr;
        }
        FTPAccount n=new FTPAccount(curName);
        n.setConnectMode(getConnectMode());
        n.setDefaultDir(getDefaultDir());
        n.setHost(getHost());
        // Remember flag before password, so the copy stores the password only if the source
        // remembered it.
        n.setRememberPass(getRememberPass());
        n.setPassword(getPassword());
        n.setPort(getPort());
        n.setTimeout(getTimeout());
        n.setUser(getUser());
        return n;
    }
    public void putSettings(Remote target) {
        // Host and login are not set here; the cast means any Remote that is not an FTP throws
        // ClassCastException.
        target.setTimeout(getTimeout());
        ((FTP)target).setConnectMode(getConnectMode());
        target.setPort(getPort());        
    }
}
