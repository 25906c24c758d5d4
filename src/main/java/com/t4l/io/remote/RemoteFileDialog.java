/*
 * A modal dialog that logs in to a remote server and then lets the user browse, create, rename and
 * delete directories and choose where to publish. It holds two cards: a login card with favorites,
 * host, user and password fields, and a browser card with a path combo, a directory table, folder
 * buttons and a publish-mode combo. Most controls report to one shared actionListener, which
 * records its arguments in fields (chdirPath, mkdirPath, rmdirPath and the rename pair) and starts
 * a Runnable on the single actionThread; each Runnable talks to the Remote and then refreshes the
 * path combo, the table and the button states. The adjustingControls flag stops listeners from
 * reacting to changes the code itself makes. getResult returns the connected Remote only after
 * closeDialog(true); otherwise it quits the connection and returns null.
 */
package com.t4l.io.remote;

import com.t4l.Misc;
import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.plaf.ComboBoxRenderer;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FileLabel;
import com.t4l.swing.JIdler;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TextContextualMenu;
import com.t4l.swing.Toolbar;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Subclasses supply the strings, the stored accounts, a factory for Remote connections and the
 * favorites editor; the constructor already calls getStrings and getSimpleName, so these overrides
 * run before the subclass's own field initializers and cannot rely on them.
 */
public abstract class RemoteFileDialog extends JDialog {
  public abstract Strings getStrings() ;

  public abstract RemoteSiteManager getRemoteSiteManager(JFrame frame) ;

  /**
   * Called once per dialog, on the first login; the result is kept in remote and reused for any
   * later login attempt.
   */
  public abstract Remote getNewRemote(JFrame frame);
  /**
   * sitesList passes the number parsed from each ".id" entry; a null result is skipped, so the
   * account is not listed.
   */
  public abstract RemoteAccount getRemoteAccount(long id);
  /**
   * Used as the prefix of the preference keys ending in ".host.last", ".user.last", ".pass.last"
   * and ".site.last".
   */
  public abstract String getSimpleName();
  /**
   * Only keys ending in ".id" are read, and their values must parse as long values or sitesList
   * fails with a NumberFormatException.
   */
  public abstract Properties getStoredAccounts();

  String favoritesTitle;
  String connectionTitle;
  String hostTitle;
  String userTitle;
  String passTitle;
  String saveInTitle;
  String saveButtonTitle;
  String openButtonTitle;
  String deleteFolderWarningTitle;
  String deleteFolderWarningMessage;

  /**
   * The host argument plays no part; the title comes from the "Title" string alone, which is why
   * the constructor can pass null.
   */
  public void updateTitle(String host) {
    String title = getStrings().getString("Title");
    setTitle(title);
  }

  /**
   * Created on the first Edit click and reused after that.
   */
  RemoteSiteManager manager;
  JFrame frame;
  JPanel cards;
  CardLayout cardLayout;
  JComboBox favorites;
  JTextField hostField;
  JTextField userField;
  JPasswordField passField;
  /**
   * Null until the first login; getResult sets it back to null when the dialog closed without
   * saving.
   */
  Remote remote;
  /**
   * The favorite last loaded by loadSite; loginRunnable applies its settings only when the three
   * fields still equal its host, user and password.
   */
  RemoteAccount account;

  JButton editFavoriteButton;
  JButton loginButton;
  JButton saveButton;
  JButton openButton;
  JButton cancelLoginButton;
  JButton cancelSaveButton;

  JComboBox saveDirectory;
  JButton upDirectory;
  JButton newDirectory;
  JButton deleteDirectory;
  JTable directories;

  JLabel loginLabel = new JLabel(" ");
  JLabel statusLabel = new JLabel(" ");

  /**
   * idler spins on the login card while a login runs; statusIdler spins on the browser card during
   * directory work.
   */
  JIdler idler = new JIdler();
  JIdler statusIdler = new JIdler();

  JComboBox publishPages;

  /**
   * Static, so every dialog shares the 14 by 14 folder image used in the table rows and the path
   * combo.
   */
  private static BufferedImage FOLDER_IMAGE = ImageUtilities.createScaledImage(FileLabel.getDefaultDirectoryImage(), 14, 14, true, false);

  /**
   * Folder names as listed by the server, kept at the same indexes as the table rows; comparing an
   * entry with its row's cell text shows whether the user has typed a new name.
   */
  Vector currentDirVector = new Vector();

  /**
   * Set while listeners or the code change controls, so events raised by those changes are ignored
   * instead of starting navigation again.
   */
  boolean adjustingControls = false;


  /**
   * Serves only the publish-mode combo, with no adjustingControls guard.
   */
  ActionListener actionlistener = new ActionListener() {

    public void actionPerformed(ActionEvent e) {


      // The selection is compared by reference with the "AllPages" string; on a match the remote
      // skips its existing-file check, and any other item turns that check back on.
      String pages = (String)publishPages.getSelectedItem();

      if (pages == getStrings().getString("AllPages"))
        remote.ignoreExistingFileCheck(true);
      else
        remote.ignoreExistingFileCheck(false);



    }

  };


  /**
   * Shared handler for the buttons and both combos; the flag is held for the whole dispatch, so
   * combo changes made inside it do not re-enter.
   */
  ActionListener actionListener = new ActionListener() {

    public void actionPerformed(ActionEvent e) {

      if (adjustingControls) {
        return;
      }
      adjustingControls = true;

      // Commits an open edit, so the table value holds the typed name before it is compared with
      // currentDirVector below.
      if (directories.getCellEditor() != null) {
        directories.getCellEditor().stopCellEditing();
      }

      Object obj = e.getSource();

      if (obj == favorites) {

        int i = favorites.getSelectedIndex();

        if (i >= 0) {

          // sites and the favorites items are filled in the same order by sitesList, so the combo
          // index selects the matching account.
          RemoteAccount account = (RemoteAccount)sites.get(i);
          loadSite(account);

        }

      }

      else if ((obj == cancelLoginButton) || (obj == cancelSaveButton)) {

        // With an action running, Cancel aborts it: clearing continueAction makes loginRunnable
        // skip the browser switch, and the remote is aborted; with nothing running it closes the
        // dialog unsaved, so getResult will quit the connection.
        if (actionThread.isAlive()) {

          continueAction = false;

          loginLabel.setText("");

          loginButton.setEnabled(true);

          idler.stop();

          if (remote != null) {
            remote.abort();
          }

        } else {

          closeDialog(false);

        }

      }

      else if (obj == saveButton) {

        // Runs on its own thread because saveRunnable may show a question dialog and then close
        // this one.
        actionThread = new Thread(saveRunnable);
        actionThread.start();

      }

      else if (obj == openButton) {
        
        // updateControls enables Open only while a row is selected, so r is a valid row index when
        // the button itself fires.
        int r = directories.getSelectedRow();
        
        Object o = directories.getValueAt(r, 1);                
        
        String oldval = (String)currentDirVector.get(r);
        String newval = null;
        if (o instanceof JLabel)
          newval = ((JLabel)o).getText();
        else
          newval = o.toString();
        
        // A changed cell text becomes a pending rename, which chdirRunnable performs in the
        // current directory before it leaves.
        if (!newval.equals(oldval)){
          renameOldname = oldval;
          renameNewname = newval;          
        }        
        
        // The target is pwd, a slash, the name and a trailing slash: pwd "/www" and name "docs"
        // give "/www/docs/".
        if (o instanceof String) {
          String path = null;
          try{
            path = remote.pwd();
          }catch (Exception j){}
          path = path + "/" +o + "/";
          chdirPath = path;
          // Only one background action runs at a time; a click that arrives while one is alive
          // starts nothing.
          if (!actionThread.isAlive()) {
            actionThread = new Thread(chdirRunnable);
            actionThread.start();
          }
        }

      }

      else if (obj == editFavoriteButton) {

        if (manager == null) {
          manager = getRemoteSiteManager(frame);
        }

        // Refreshed before it is shown, and the favorites combo is rebuilt afterwards so accounts
        // added or removed there appear.
        manager.refresh();
        manager.setVisible(true);

        sitesList();

      }

      else if (obj == loginButton) {

        loginLabel.setText(getStrings().getString("LoginStausMessage"));

        // Disabled until loginRunnable ends, or until Cancel re-enables it.
        loginButton.setEnabled(false);

        actionThread = new Thread(loginRunnable);
        actionThread.start();

      }

      else if (obj == saveDirectory) {

        // Rebuilds an absolute path from the combo items up to the chosen one; with items "/",
        // "www", "docs", picking index 1 gives "/" plus "www/", that is "/www/".
        int sel = saveDirectory.getSelectedIndex();

        String path = "/";
        
        for (int i = 0; i <= sel; i++) {
        
          if (sel < saveDirectory.getItemCount()) {

            Object o = saveDirectory.getItemAt(i);
            String d = "";
            if (o instanceof JLabel)
              d =  ((JLabel)o).getText();
            else
              d =  o.toString();
            // The root item's text is the same "/" literal that updateSaveDirectoryList puts in
            // its label, so this reference comparison leaves it out of the path.
            if ((d != "/") &&(d != ""))
              path += d + "/";

          }
        }                
        // Read by chdirRunnable on the action thread.
        chdirPath = path;
        if (!actionThread.isAlive()) {
          actionThread = new Thread(chdirRunnable);
          actionThread.start();
        }

      }

      else if (obj == upDirectory) {

        if (remote == null) {
          // Each early return clears the flag itself, since skipping the reset at the end of the
          // method would make every later event be ignored.
          adjustingControls = false;
          return;
        }
        
        String path = null;
        try{
          path = remote.pwd();
        }catch (Exception j){}
        if (path==null){
          adjustingControls = false;
          return;
        }

        // At the root there is no parent to move to.
        if (path.equals("/")) {
          adjustingControls = false;
          return;
        }
        
        // A pending edit of the selected row is recorded so cdupRunnable renames it before leaving
        // the directory.
        int r = directories.getSelectedRow();
        if (r > -1) {
          Object o = directories.getValueAt(r, 1);
          String oldval = (String)currentDirVector.get(r);
          String newval = null;
          if (o instanceof JLabel)
            newval = ((JLabel)o).getText();
          else
            newval = o.toString();        
          
          
          if (!newval.equals(oldval)){
            renameOldname = oldval;
            renameNewname = newval;         
          } 
        }
        
        if (!actionThread.isAlive()) {
          actionThread = new Thread(cdupRunnable);
          actionThread.start();
        }

      }

      else if (obj == newDirectory) {
        // Picks the first free default name: if "UntitledFolder" and "UntitledFolder1" are listed,
        // c reaches 2 and the name is "UntitledFolder2".
        String defaultName = "UntitledFolder";
        int c=1;
        String defname=defaultName;
        while (currentDirVector.contains(defname)){
          defname = defaultName + c++;
        }
        int r = directories.getSelectedRow();
        if (r > -1) {
          Object o = directories.getValueAt(r, 1);
          String oldval = (String)currentDirVector.get(r);
          String newval = null;
          if (o instanceof JLabel)
            newval = ((JLabel)o).getText();
          else
            newval = o.toString();        
          
          
          if (!newval.equals(oldval)){
            renameOldname = oldval;
            renameNewname = newval;         
          } 
        }
        // A name relative to the current directory; mkdirRunnable creates it and opens its cell
        // for editing.
        mkdirPath = defname;
        if (!actionThread.isAlive()) {          
          actionThread = new Thread(mkdirRunnable);
          actionThread.start();
        } 
        
      }

      else if (obj == deleteDirectory) {

        int r = directories.getSelectedRow();
        if (r >= 0) {
          String dir = (String)currentDirVector.get(r);          
          
          Object o = directories.getValueAt(r, 1);
          dir = (String)o;
          
          String oldval = (String)currentDirVector.get(r);
          String newval = null;
          if (o instanceof JLabel)
            newval = ((JLabel)o).getText();
          else
            newval = o.toString();        
          
          
          // If the cell was edited but not yet renamed on the server, the listed name is the one
          // that exists remotely, so that is what gets deleted.
          if (!newval.equals(oldval)){
            dir = oldval;  
          } 
          

          int ans = MessageDialog.showQuestionDialog(frame, deleteFolderWarningMessage, MessageDialog.OK_CANCEL_OPTION, deleteFolderWarningTitle);

          // Only an answer of 1 goes on, the same value saveRunnable treats as going ahead.
          if (ans == 1) {

              // rmdirRunnable joins this name to the current directory.
              rmdirPath = dir;
              if (!actionThread.isAlive()) {
                actionThread = new Thread(rmdirRunnable);
                actionThread.start();
              }              

          }

        }

      }

      adjustingControls = false;

    }

  };

  /**
   * Starts as an unstarted thread so isAlive is false before the first action; every background
   * action replaces it.
   */
  Thread actionThread = new Thread();

  boolean actionRunning = false;
  /**
   * Cleared by Cancel or by a failed connect; loginRunnable checks it after connecting.
   */
  boolean continueAction = true;

  Runnable saveRunnable = new Runnable() {

    public void run() {

      // Starts at 1, so a directory without "index.html" goes straight on to closing.
      int res = 1;

      if (remote.exists(null, "index.html")) {
        String msg = getStrings().getString("OverwriteExistingSiteWarningMessage");

        setModal(false);
        // Modality is lifted only while this question is shown and restored right after.
        res = MessageDialog.showQuestionDialog(frame, msg, MessageDialog.OK_CANCEL_OPTION, getStrings().getString("OverwriteExistingSiteWarningTitle"));
        setModal(true);
      }

      if (res == 1) {

        // brief pause before closing on this platform
        if (OSTricks.getOS() == 3) {
          try {
            Thread.sleep(250);
          } catch (Exception e) {

          }
        }

        // Marks the dialog as saved, so getResult keeps the connection open and returns it.
        closeDialog(true);

      }

    }

  };

  /**
   * Repeats the favorites branch of actionListener under the same guard, loading the chosen
   * account into the fields.
   */
  ItemListener itemListener = new ItemListener() {

    public void itemStateChanged(ItemEvent e) {

      if (adjustingControls) {
        return;
      }
      adjustingControls = true;

      Object obj = e.getSource();

      if (obj == favorites) {

        int i = favorites.getSelectedIndex();

        if (i >= 0) {

          RemoteAccount account = (RemoteAccount)sites.get(i);
          loadSite(account);

        }

      }

      adjustingControls = false;

    }

  };

  /**
   * Mirrors the remote's commands and replies in both status labels; commands get a "> " prefix.
   */
  RemoteListener remoteListener = new RemoteListener() {

    public void logCommand(String s) {
      // Longer text keeps 27 characters plus "...", so a 40-character line shows as 30 characters.
      if (s.length() > 30) {
        s = s.substring(0, 27) + "...";
      }
      statusLabel.setText("> " + s);
      loginLabel.setText("> " + s);
    }

    public void logReply(String s) {
      if (s.length() > 30) {
        s = s.substring(0, 27) + "...";
      }
      statusLabel.setText(s);
      loginLabel.setText(s);
    }

    public void bytesTransferred(long count) {
      // Shows the running byte count between two localized strings.
      statusLabel.setText(getStrings().getString("TransferredStatusLabel") + count + getStrings().getString("TransferredStatusBytes"));
      loginLabel.setText(getStrings().getString("TransferredStatusLabel") + count + getStrings().getString("TransferredStatusBytes"));
    }

    // The two-argument progress call does nothing here.
    public void bytesTransferred(long count, long total) {}

  };


  /**
   * Runs on actionThread: it disables the controls, creates the remote on first use, stores the
   * typed values, applies the favorite's settings, connects and opens the default directory, then
   * on success fills the browser card and shows it.
   */
  Runnable loginRunnable = new Runnable() {

    public void run() {

      idler.start();
      setAllButtonsEnabled(false);

      // Reset here so that a Cancel pressed during this run is the only thing that can stop the
      // switch to the browser.
      continueAction = true;
      
      if (remote == null) {
        remote = getNewRemote(frame);
        remote.addRemoteListener(remoteListener);
      }

      String h = hostField.getText();
      String u = userField.getText();
      String p = new String(passField.getPassword());

      if (h.trim().endsWith("/")){
        // Every slash in the trimmed text is removed, so "ftp.host/" becomes "ftp.host".
        h = h.trim().replaceAll("/", "");
      }
      
      if (favorites.getSelectedIndex() != -1) {
        // Items are the JLabels added by sitesList; the remembered name lets sitesList reselect
        // this favorite next time.
        String fav = ((JLabel)favorites.getItemAt(favorites.getSelectedIndex())).getText();
        
        PreferenceManager.shared.setString(getSimpleName() + ".site.last", fav);
      }      

      PreferenceManager.shared.setString(getSimpleName() + ".host.last", h);
      PreferenceManager.shared.setString(getSimpleName() + ".user.last", u);
      // The password goes through the encrypted setter, matching the encrypted getter LoginPanel
      // reads it back with.
      PreferenceManager.shared.setEncryptedString(getSimpleName() + ".pass.last", p);

      remote.setRemoteHost(h);
      remote.setLogin(u, p);

      String defaultDir = null;
      
      try {

        // Settings and the default directory apply only when all three fields equal the loaded
        // favorite; other credentials connect without them, and any exception here, including from
        // a null directory, leaves defaultDir null.
        if ((account != null) && h.equals(account.getHost()) && u.equals(account.getUser()) && p.equals(account.getPassword())) {
          account.putSettings(remote);
          defaultDir = account.getDefaultDir();
          if (defaultDir.length() <= 0)
            defaultDir = null;
        }

      } catch (Exception account_exc) {}

      try {

        // A connect failure goes to the outer catch; a chdir failure is only printed, so the login
        // still counts as successful.
        remote.connect();
        
        try{
          remote.chdir(defaultDir);
        } catch(Exception chex){
          // The exception is built and printed, not thrown; the session stays in whatever
          // directory the server started in.
          RemoteConnectionException rce = new RemoteConnectionException(getStrings().get("ConnectionError", chex.getMessage()), chex);
          rce.printStackTrace();
        }

      } catch (Exception e) {
        
        // Cancelling the run skips the browser switch, and the half-open remote is aborted.
        continueAction = false;
        if (remote != null){
          remote.abort();
        }
        
        ErrorManager.println(e);
        
        if (e instanceof UnknownHostException){
          // A host that still has a slash gets an extra hint naming the part after the first
          // slash: "ftp.host/www" gives "www".
          if (h.indexOf("/")!=-1){
            String t = h.substring(h.indexOf("/")+1);            
            String msg = getStrings().get("InvalidServer", h);
            msg = msg + "\n\n" + getStrings().get("InvalidServerPath", t);
            RemoteConnectionException rce = new RemoteConnectionException(msg, e);
            rce.printStackTrace();
          } else {
            RemoteConnectionException rce = new RemoteConnectionException(getStrings().get("InvalidServer", h), e);
            rce.printStackTrace();
          }
        } else {
          RemoteConnectionException rce = new RemoteConnectionException(getStrings().get("ConnectionError", e.getMessage()), e);
          rce.printStackTrace();
        }
      }

      // May already be false through Cancel, even if connect succeeded.
      if (continueAction) {

        setAllButtonsEnabled(true);

        if (remote.isConnected()) {

          // Held while the browser card is filled, so selection events raised by the list updates
          // below do not start navigation.
          adjustingControls = true;

          statusIdler.start();
          cardLayout.show(cards, "browser");

          // Posted to the event thread, which then makes Save the button Enter presses on the
          // browser card.
          SwingUtilities.invokeLater(new Runnable() {

            public void run() {
              getRootPane().setDefaultButton(saveButton);
            }

          });

          updateTitle(h);
          updateSaveDirectoryList();
          updateDirectoryList();
          updateControls();

          // Index 0 is the changed-pages item and index 1 the all-pages item, so the combo shows
          // the remote's current mode.
          if (remote.isIgnoringExistingFileCheck() == false)
            publishPages.setSelectedIndex(0);
          else if (remote.isIgnoringExistingFileCheck() == true)
            publishPages.setSelectedIndex(1);


          statusIdler.stop();
          adjustingControls = false;

        }

      }

      // These resets run whether the login succeeded, failed or was cancelled.
      loginLabel.setText("");

      loginButton.setEnabled(true);

      idler.stop();

    }

  };

  /**
   * Stores the account even when it is null; a null account leaves the fields as they are.
   */
  private void loadSite(RemoteAccount account) {

    this.account = account;

    if (this.account == null) {
      return;
    }

    // Fields are cleared first so a value the account lacks does not keep the previous site's
    // text.
    hostField.setText("");
    userField.setText("");
    passField.setText("");

    String s;

    s = account.getHost();
    if (s != null) {
      hostField.setText(s);
    }

    s = account.getUser();
    if (s != null) {
      userField.setText(s);
    }

    s = account.getPassword();

    if (s != null) {
      passField.setText(s);
    }

  }

  /**
   * Runs a pending rename before moving up, since the pair names entries in the directory being
   * left, then refreshes and clears the pair.
   */
  Runnable cdupRunnable = new Runnable() {

    public void run() {

      statusIdler.start();
      setAllButtonsEnabled(false);

      if (remote.isConnected()) {

       if (renameOldname != null && renameNewname != null) {
         String pwd = null;
         try{
           pwd = remote.pwd();
         }catch (Exception e){}
          // Paths join pwd, a slash and the name: pwd "/www" and "old" give "/www/old".
          remote.rename(pwd +"/"+ renameOldname, pwd +"/"+ renameNewname);
          updateDirectoryList();
        }
        
        remote.cdup();

        updateSaveDirectoryList();
        updateDirectoryList();
        updateControls();
        
        renameOldname=null;
        renameNewname=null;
      }

      setAllButtonsEnabled(true);
      statusIdler.stop();

    }

  };


  /**
   * Absolute path built by actionListener, read once chdirRunnable runs.
   */
  String chdirPath = null;
  Runnable chdirRunnable = new Runnable() {

    public void run() {

      if (remote.isConnected()) {

        statusIdler.start();
        setAllButtonsEnabled(false);
        if (directories.getCellEditor() != null) {
          directories.getCellEditor().stopCellEditing();
        }
        if (renameOldname != null && renameNewname != null) {
          String pwd = null;
          try{
            pwd = remote.pwd();
          }catch (Exception e){}
          // The rename must happen before chdir, because both names are relative to the directory
          // being left.
          remote.rename(pwd +"/"+ renameOldname, pwd +"/"+ renameNewname);
        }
        
        try{
          // A failed chdir is only printed; the lists are refreshed anyway and show the directory
          // the remote is in.
          remote.chdir(chdirPath);
        }catch (Exception u){
          u.printStackTrace();
        }

        updateSaveDirectoryList();
        updateDirectoryList();
        setAllButtonsEnabled(true);
        updateControls();
        statusIdler.stop();
        renameOldname=null;
        renameNewname=null;
      }
    }
  };
  
  /**
   * A name relative to the current directory.
   */
  String mkdirPath = null;
  Runnable mkdirRunnable = new Runnable() {

    public void run() {

      if (remote.isConnected()) {

        statusIdler.start();
        setAllButtonsEnabled(false);        
        if (renameOldname != null && renameNewname != null) {
          String pwd = null;
          try{
            pwd = remote.pwd();
          }catch (Exception e){}
          remote.rename(pwd +"/"+ renameOldname, pwd +"/"+ renameNewname);
        }
        try{
          // After creating the folder the list is reloaded and the new row is found by name; if it
          // is not there, indexOf gives -1 and setRowSelectionInterval throws into the catch
          // below.
          remote.mkdir(null, mkdirPath);
          updateDirectoryList();


          int r = currentDirVector.indexOf(mkdirPath);

          directories.setRowSelectionInterval(r, r);
          // the controls follow the new selection, so the row becomes editable
          updateControls();
          Object o = directories.getValueAt(r, 1);


          cacheObject = o;

          // Forgets the last click so the next click on the table cannot count as the second half
          // of a double click.
          lastMouseClick = -1;

          scrollToVisible(directories, r, 1);
          // The open editor's commit reaches tableModelListener, which starts the rename to the
          // typed name.
          directories.editCellAt(r,1);
          
        }catch (Exception u){
          u.printStackTrace();
        }

        setAllButtonsEnabled(true);
        updateControls();
        statusIdler.stop();
      }
    }
  };
  
  /**
   * Set by listeners when a row's text differs from its listed name; the rename, cdup and chdir
   * runnables clear the pair after performing it.
   */
  String renameOldname;
  String renameNewname;
  Runnable renameDirRunnable = new Runnable() {

    public void run() {

      // An unchanged or empty new name returns at once, without touching the server or the
      // buttons.
      if (renameOldname != null && renameNewname != null) {
        if (renameOldname.equals(renameNewname))
          return;
        
        if (renameNewname.length() == 0)
          return;
        
        if (remote.isConnected()) {

          statusIdler.start();
          setAllButtonsEnabled(false);
          
          String pwd = null;
          try{
            pwd = remote.pwd();
          }catch (Exception e){}
          remote.rename(pwd +"/"+ renameOldname, pwd +"/"+ renameNewname);
          
          updateDirectoryList();          
        }
        
        setAllButtonsEnabled(true);
        updateControls();
        statusIdler.stop();
        renameOldname=null;
        renameNewname=null;
      }
    }
  };
  
  /**
   * A name relative to the current directory.
   */
  String rmdirPath;
  Runnable rmdirRunnable = new Runnable() {

    public void run() {

      if (remote.isConnected()) {

        statusIdler.start();
        setAllButtonsEnabled(false);
        String path = null;
        try{
          path = remote.pwd();
        }catch (Exception e){}
        // Adds a slash only when needed: pwd "/" and "docs" give "/docs", pwd "/www" gives
        // "/www/docs".
        if (!path.endsWith("/")){
          path = path + "/";
        }
        path = path + rmdirPath;
        
        remote.rmdir(path, true);
        
        updateDirectoryList();

        setAllButtonsEnabled(true);
        updateControls();
        statusIdler.stop();
      }
    }
  };  

  /**
   * Rebuilds the path combo as a root item plus one item per path segment and selects the last:
   * "/www/docs" yields "/", "www", "docs" with index 2 selected. When it runs on actionThread, the
   * selection events it raises reach actionListener but start no chdir while that thread is alive.
   */
  private void updateSaveDirectoryList() {
    if (remote == null) {
      return;
    }

    String path = null;
    try{
      path = remote.pwd();
    }catch (Exception e){}
    
    if (path==null){
      return;
    }

    saveDirectory.removeAllItems();

    JLabel l = new JLabel("/", new ImageIcon(FOLDER_IMAGE), SwingConstants.TRAILING);
    saveDirectory.addItem(l);

    // The tokenizer skips empty tokens, so doubled slashes add no items.
    StringTokenizer token = new StringTokenizer(path, "/");
    while (token.hasMoreTokens()){
      String d = token.nextToken();
      if ((d != null)&&(d != "")){
        l = new JLabel(d, new ImageIcon(FOLDER_IMAGE), SwingConstants.TRAILING);
        saveDirectory.addItem(l);
      }
    }
    
    saveDirectory.setSelectedIndex(saveDirectory.getItemCount()-1);
    
    updateControls();

  }


  /**
   * Both are read by the table model's isCellEditable, so a name is editable only with a row
   * selected in a writable directory.
   */
  boolean canWrite=true;
  boolean saveMode=true;
  /**
   * Up needs more than the root item in the path combo, Delete needs a selection and write access,
   * Open needs a selection, and New needs write access.
   */
  final void updateControls(){
    statusIdler.start();
    canWrite = remote.canWrite(null);
    if (saveDirectory.getItemCount() == 1)
      upDirectory.setEnabled(false);
    else
      upDirectory.setEnabled(true);
    
    int r = directories.getSelectedRow();
    if ((r >= 0) && canWrite) {
      deleteDirectory.setEnabled(true);
      saveMode=false;
    }else{
      deleteDirectory.setEnabled(false);
      saveMode=true;
    }    
    openButton.setEnabled(r >= 0);
    
    newDirectory.setEnabled(canWrite);
    
    statusIdler.stop();
  }

  /**
   * Enabling goes through updateControls, so buttons come back according to selection and write
   * access rather than all at once.
   */
  private void setAllButtonsEnabled(boolean b) {
    if (b){
      updateControls();
    }else{
      upDirectory.setEnabled(b);
      deleteDirectory.setEnabled(b);
      openButton.setEnabled(b);
      newDirectory.setEnabled(b);
    }
    saveButton.setEnabled(b);
    directories.setEnabled(b);
  }

  /**
   * The table model listener is detached while rows are removed and added, so the rebuild is not
   * mistaken for renames; names go into the table and currentDirVector in the same order to keep
   * their indexes aligned.
   */
  private void updateDirectoryList() {

    currentDirVector.clear();

    if (directories.getCellEditor() != null) {
      directories.getCellEditor().stopCellEditing();
    }

    DefaultTableModel model = (DefaultTableModel)directories.getModel();

    model.removeTableModelListener(tableModelListener);

    int rowcount = model.getRowCount();

    if (rowcount > 0) {
      // Removes from the last row down so the remaining indexes stay valid.
      for (int i = rowcount - 1; i >= 0; i--) {
        model.removeRow(i);
      }
    }


    try {
      String[] dirs = remote.dir(null, false, true);
      if (dirs != null) {
        for (int i = 0; i < dirs.length; i++) {

          String dir = dirs[i];
          // A trailing slash is dropped: "docs/" becomes "docs".
          if (dir.endsWith("/")){
            dir = dir.substring(0,dir.length()-1);
          }

          model.addRow(new Object[] {new ImageIcon(FOLDER_IMAGE), dir} );

          currentDirVector.add(dir);

        }
      }
      // Reattached only after the listing succeeds.
      model.addTableModelListener(tableModelListener);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  public RemoteFileDialog(JFrame frame) throws HeadlessException {

    // Buttons and strings are created before the two cards, because LoginPanel and Browser
    // reference them while building their layouts.
    super(frame);

    this.frame = frame;

    updateTitle(null);

    setModal(true);
    setResizable(false);

    editFavoriteButton = new JButton(getStrings().getString("EditLabel"));
    loginButton = new JButton(getStrings().getString("LoginLabel"));
    saveButton = new JButton(getStrings().getString("SaveLabel"));
    openButton = new JButton(getStrings().getString("OpenLabel"));
    cancelLoginButton = new JButton(getStrings().getString("CancelLabel"));
    cancelSaveButton = new JButton(getStrings().getString("CancelLabel"));

    editFavoriteButton.addActionListener(actionListener);
    loginButton.addActionListener(actionListener);
    cancelLoginButton.addActionListener(actionListener);
    cancelSaveButton.addActionListener(actionListener);
    saveButton.addActionListener(actionListener);
    openButton.addActionListener(actionListener);

    favoritesTitle = getStrings().getString("FavoritesTitle");
    connectionTitle = getStrings().getString("ConnectionTitle");
    hostTitle = getStrings().getString("HostLabel");
    userTitle = getStrings().getString("UserNameLabel");
    passTitle = getStrings().getString("PasswordLabel");

    saveInTitle = getStrings().getString("SaveInLabel");
    saveButtonTitle = getStrings().getString("SaveLabel");
    openButtonTitle = getStrings().getString("OpenLabel");

    deleteFolderWarningTitle = getStrings().getString("DeleteDirecotryWarningTitle");
    deleteFolderWarningMessage = getStrings().getString("DeleteDirecotryWarningMessage");

    editFavoriteButton.setToolTipText(getStrings().getString("EditFavoritesButtonTip"));
    loginButton.setToolTipText(getStrings().getString("LoginButtonTip"));
    cancelLoginButton.setToolTipText(getStrings().getString("CancelLoginButtonTip"));
    saveButton.setToolTipText(getStrings().getString("PublishButtonTip"));
    cancelSaveButton.setToolTipText(getStrings().getString("CancelPublisingButtonTip"));
    openButton.setToolTipText(getStrings().getString("OpenDirectoryButtonTip"));

    cards = new JPanel();

    cardLayout = new CardLayout();
    cards.setLayout(cardLayout);

    // LoginPanel goes first; its favorites setup writes into the fields it creates.
    cards.add("login", new LoginPanel(this, getRootPane()));
    cards.add("browser", new Browser(this, getRootPane()));

    // The dialog opens on the login card; loginRunnable switches to "browser" after a successful
    // connect.
    cardLayout.show(cards, "login");

    setContentPane(cards);

    pack();
    pack();

    setLocationRelativeTo(null);

  }

  /**
   * Time of the previous left click, or -1 when none counts.
   */
  long lastMouseClick=-1;

  MouseAdapter mouseAdapter = new MouseAdapter(){

    public void mouseClicked(MouseEvent e){

      // Each accepted click refreshes the buttons, since it may have changed the selected row.
      if (adjustingControls || !SwingUtilities.isLeftMouseButton(e)) {
        return;
      }
      // the click selected a row: Open and Delete follow the selection
      updateControls();

      // Two left clicks under 250 ms apart press Open: clicks at 1000 and 1200 differ by 200; the
      // reset to -1 makes a third click start over.
      if ( (lastMouseClick != -1) && ((e.getWhen() - lastMouseClick) < 250) ) {

        openButton.doClick();

        lastMouseClick = -1;

      } else {

        lastMouseClick = e.getWhen();

      }

    }

  };

  /**
   * Enter in the table presses Open; consuming the event keeps the table's own Enter binding from
   * also running.
   */
  KeyListener keylistener = new KeyListener(){

    public void keyTyped(KeyEvent e){}

    public void keyPressed(KeyEvent e){

      if (e.getKeyCode()==KeyEvent.VK_ENTER){

        openButton.doClick();
        e.consume();

      }

    }

    public void keyReleased(KeyEvent e){}

  };


  /**
   * Column 1 is the text column.
   */
  TableModelListener tableModelListener = new TableModelListener(){

    // Handles UPDATE events from committed cell edits: if the text differs from the listed name,
    // the rename runs in the background, unless another action is alive.
    public void tableChanged(TableModelEvent e) {

      if (adjustingControls) {
        return;
      }

      adjustingControls = true;

      int r = e.getFirstRow();

      if (e.getType() == TableModelEvent.UPDATE) {

        Object o = directories.getValueAt(r, 1);

        String oldval = currentDirVector.size() >= r ? (String)currentDirVector.get(r) : null;
        String newval = null;
        if (o instanceof JLabel)
          newval = ((JLabel)o).getText();
        else
          newval = o.toString();

        if (!newval.equals(oldval)) {
          
          renameOldname = oldval;
          renameNewname = newval;          
          
          if(!actionThread.isAlive()){
            actionThread = new Thread(renameDirRunnable);
            actionThread.start();      
          }        
        }

      }

      adjustingControls = false;
    }
  };

  /**
   * Builds the login card and writes its fields into the owning dialog.
   */
  private static class LoginPanel extends JPanel{

    final RemoteFileDialog owner;

    private LoginPanel(final RemoteFileDialog dialog, JRootPane pane){

      super(new GridBagLayout());

      this.owner = dialog;

      dialog.loginButton.setDefaultCapable(true);
      // Enter triggers login on this card; loginRunnable later moves the default to Save.
      pane.setDefaultButton(dialog.loginButton);

      dialog.hostField = new JTextField();
      TextContextualMenu m = new TextContextualMenu(dialog.hostField);

      dialog.userField = new JTextField();
      m = new TextContextualMenu(dialog.userField);

      dialog.passField = new JPasswordField();
      // Gives the password field the same font as the host field.
      dialog.passField.setFont(dialog.hostField.getFont());

      dialog.hostField.setToolTipText(dialog.getStrings().getString("HostFieldTip"));
      dialog.userField.setToolTipText(dialog.getStrings().getString("UsernameFieldTip"));
      dialog.passField.setToolTipText(dialog.getStrings().getString("PasswordFieldTip"));

      String s;

      // The last-used values fill the fields first; favoritesPanel below overwrites them whenever
      // a favorite exists, because sitesList loads the selected site.
      s = PreferenceManager.shared.getString(dialog.getSimpleName()+".host.last", null);
      if (s != null) {
        dialog.hostField.setText(s);
      }

      s = PreferenceManager.shared.getString(dialog.getSimpleName()+".user.last", null);
      if (s != null) {
        dialog.userField.setText(s);
      }

      s = PreferenceManager.shared.getEncryptedString(dialog.getSimpleName()+".pass.last", null);
      if (s != null) {
        dialog.passField.setText(s);
      }

      GridBagConstraints gbc;
      gbc = new GridBagConstraints();

      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(5, 5, 5, 5);
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;

      add(favoritesPanel(), gbc);

      gbc.gridy++;
      add(connectionPanel(), gbc);

      gbc.gridy++;
      gbc.weighty = 0.0;
      add(statusPanel(), gbc);

      gbc.gridy++;
      gbc.weighty = 1.0;
      gbc.fill = GridBagConstraints.BOTH;
      // This filler takes all spare height, keeping the buttons at the bottom.
      add(new JPanel(), gbc);

      gbc.weighty = 0.0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridy++;
      gbc.anchor = GridBagConstraints.EAST;
      add(buttonsPanel(), gbc);

    }

    private JPanel favoritesPanel(){

      owner.favorites = new JComboBox();
      owner.favorites.setRenderer(new ComboBoxRenderer());
      owner.favorites.setToolTipText(owner.getStrings().getString("FavoritesListTip"));

      // Filled before the listener is added, so building the list fires no actions.
      owner.sitesList();

      owner.favorites.addActionListener(owner.actionListener);

      if (Misc.usingMac) {
        owner.editFavoriteButton.setUI(new PadButtonUI());
        owner.editFavoriteButton.setBorder(null);
      }

      JPanel p;
      p = new JPanel(new GridBagLayout());
      p.setBorder(BorderFactory.createTitledBorder(owner.favoritesTitle));

      // Fixed preferred size of 300 by 50 for the favorites box.
      p.setPreferredSize(new Dimension(300, 50));

      GridBagConstraints gbc;
      gbc = new GridBagConstraints();

      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(5, 5, 5, 5);
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;

      p.add(owner.favorites, gbc);

      gbc.weightx = 0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridx++;
      p.add(owner.editFavoriteButton, gbc);

      return(p);

    }

    private JPanel connectionPanel(){

      JPanel p;
      p = new JPanel(new GridBagLayout());
      p.setBorder(BorderFactory.createTitledBorder(owner.connectionTitle));

      GridBagConstraints gbc;
      gbc = new GridBagConstraints();

      gbc.anchor = GridBagConstraints.EAST;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(5, 5, 5, 5);
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;

      p.add(new JLabel(owner.hostTitle), gbc);
      gbc.gridy++;
      p.add(new JLabel(owner.userTitle), gbc);
      gbc.gridy++;
      p.add(new JLabel(owner.passTitle), gbc);

      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.weightx = 1.0;

      gbc.gridy = 0;
      gbc.gridx = 1;
      p.add(owner.hostField, gbc);
      gbc.gridy++;
      p.add(owner.userField, gbc);
      gbc.gridy++;
      p.add(owner.passField, gbc);

      return(p);

    }

    /**
     * Cancel sits left and Login right; sizes are equalized with the browser card's buttons so
     * both cards' buttons share one width.
     */
    private JPanel buttonsPanel(){

      JPanel p = new JPanel(new GridBagLayout());

      GridBagConstraints gbc = new GridBagConstraints();

      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(0, 0, 0, 0);
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;

      p.add(owner.cancelLoginButton, gbc);
      gbc.gridx ++;
      gbc.anchor = GridBagConstraints.EAST;
      p.add(owner.loginButton, gbc);

      MiscAWT.equalizeButtons(new JComponent[] {
          owner.loginButton, owner.saveButton, owner.cancelLoginButton, owner.cancelSaveButton }
      );

      return(p);

    }

    /**
     * The label stretches, while the idler keeps a fixed 20 by 20 cell at the right and starts
     * stopped.
     */
    private JPanel statusPanel(){

      owner.idler.setPreferredSize(new Dimension(20, 20));
      owner.idler.stop();

      JPanel p;
      p = new JPanel(new GridBagLayout());

      GridBagConstraints gbc;
      gbc = new GridBagConstraints();

      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(0, 0, 0, 0);
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;

      p.add(owner.loginLabel, gbc);

      gbc.gridx++;

      gbc.weightx = 0.0;
      gbc.anchor = GridBagConstraints.EAST;

      p.add(owner.idler, gbc);

      return(p);

    }

  }

  /**
   * Builds the browser card: the path controls, the directory table, a status idler, the
   * publish-mode combo and the action buttons.
   */
  private static class Browser extends JPanel{

    final RemoteFileDialog owner;

    private Browser(final RemoteFileDialog dialog, JRootPane pane){

      super(new GridBagLayout());

      this.owner = dialog;

      DefaultTableModel model = new DefaultTableModel(){

          // Column 0 reports Icon so the table uses its icon renderer there.
          public Class getColumnClass(int index) {
            if (index == 0) {
              return(Icon.class);
            } else {
              return(String.class);
            }
          }

          public boolean isCellEditable(int row, int col) {
            // Only the name column of a listed row is editable, and only in a writable directory
            // outside saveMode.
            if (owner.canWrite && (col == 1) && (row >= 0) && !owner.saveMode && (owner.currentDirVector != null) && (owner.currentDirVector.size() > row)) {
              return true;
            }

            return false;
          }

        };

      dialog.directories = new JTable(model){

        // Adds the full name as a tooltip when its preferred width exceeds the column width less
        // 10; with a 180-pixel column, a 190-pixel name gets one, and a failed lookup falls back
        // to 100.
        public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
          Component component = super.prepareRenderer(renderer, row, col);
            if (col == 0){
              return(component);
            }

          int w = 0;
          try{
            w = component.getPreferredSize().width;
          }catch(Exception e){}
          int width = 100;
          try {
            TableColumn column = this.getColumnModel().getColumn(col);

            width = column.getWidth();
          } catch (Exception j) {}

          width-=10;

          // show the full name as a tooltip when it does not fit the column
          if (w > width) {
            ((JComponent)component).setToolTipText((String)this.getValueAt(row,col));
          }

          return(component);
        }

      };
      // Rows are selected whole, never single cells.
      dialog.directories.setCellSelectionEnabled(false);
      dialog.directories.setRowSelectionAllowed(true);

      Icon ico = new ImageIcon(FOLDER_IMAGE);

      // Each column starts with one placeholder row, which updateDirectoryList removes before
      // listing.
      model.addColumn("Icon", new Object[] {ico});
      model.addColumn("Name", new Object[] { "" });

      dialog.directories.setShowGrid(false);

      dialog.directories.setIntercellSpacing(new Dimension(0, 0));

      // One row at a time, matching the code's use of getSelectedRow.
      dialog.directories.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      dialog.directories.getTableHeader().setResizingAllowed(false);
      dialog.directories.getTableHeader().setVisible(false);
      dialog.directories.getTableHeader().setEnabled(false);

      dialog.directories.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

      /**
       * Set up the first column:
       */

      TableColumn col = dialog.directories.getColumnModel().getColumn(0);

      // The icon column is fixed at 20 pixels.
      col.setPreferredWidth(20);

      col.setMinWidth(20);
      col.setMaxWidth(20);

      col.setCellRenderer(dialog.directories.getDefaultRenderer(Icon.class));

      col = dialog.directories.getColumnModel().getColumn(1);

      DefaultCellEditor editor = new DefaultCellEditor(new JTextField());

      // With 99 clicks needed, mouse clicks do not start editing in practice; a double click opens
      // the folder, and mkdirRunnable starts editing through editCellAt.
      editor.setClickCountToStart(99);

      col.setCellEditor(editor);


      Dimension dim = new Dimension(200, 150);

      dialog.directories.setPreferredScrollableViewportSize(dim);

      // Attached here and detached and reattached by each updateDirectoryList.
      dialog.directories.getModel().addTableModelListener(dialog.tableModelListener);

      dialog.directories.addMouseListener(dialog.mouseAdapter);
      dialog.directories.addKeyListener(dialog.keylistener);

      JScrollPane scroll = new JScrollPane(dialog.directories);

      scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

      scroll.setBackground(Color.white);
      scroll.getViewport().setBackground(Color.white);

      JPanel controlsPanel = controlsPanel();

      // loginRunnable makes Save the default button once the browser card is shown.
      dialog.saveButton.setDefaultCapable(true);

      GridBagConstraints gbc;
      gbc = new GridBagConstraints();

      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(5, 5, 5, 5);
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;

      add(controlsPanel, gbc);

      gbc.gridy++;
      gbc.weighty = 1.0;
      add(scroll, gbc);

      gbc.gridy++;
      gbc.weighty = 0.0;
      add(statusPanel(), gbc);

      gbc.fill = GridBagConstraints.HORIZONTAL;

      gbc.gridy++;
      gbc.anchor = GridBagConstraints.CENTER;
      add(menuPanel(), gbc);

      gbc.fill = GridBagConstraints.NONE;
      gbc.gridy++;
      gbc.anchor = GridBagConstraints.EAST;
      add(buttonsPanel(), gbc);

    }

    /**
     * The path combo sits beside a toolbar with the up, new and delete buttons, whose icons come
     * from this class's resources.
     */
    private JPanel controlsPanel(){

      owner.saveDirectory = new JComboBox();
      owner.saveDirectory.addActionListener(owner.actionListener);
      owner.saveDirectory.setRenderer(new ComboBoxRenderer());

      ImageIcon upIcon = ImageUtilities.getIcon(RemoteFileDialog.class.getResource("resources/upFolderIcon_win.png"));
      ImageIcon newIcon = ImageUtilities.getIcon(RemoteFileDialog.class.getResource("resources/newFolderIcon_win.png"));
      ImageIcon delIcon = ImageUtilities.getIcon(RemoteFileDialog.class.getResource("resources/deleteFolderIcon_win.png"));

      owner.upDirectory = new JButton(upIcon);
      owner.newDirectory = new JButton(newIcon);
      owner.deleteDirectory = new JButton(delIcon);

      owner.upDirectory.addActionListener(owner.actionListener);
      owner.newDirectory.addActionListener(owner.actionListener);
      owner.deleteDirectory.addActionListener(owner.actionListener);

      owner.saveDirectory.setToolTipText(owner.getStrings().getString("DirectoryNavgationListTip"));
      owner.upDirectory.setToolTipText(owner.getStrings().getString("UpDirectoryButtonTip"));
      owner.newDirectory.setToolTipText(owner.getStrings().getString("CreateNewDirectoryButtonTip"));
      owner.deleteDirectory.setToolTipText(owner.getStrings().getString("DeleteCurrentDirectoryButtonTip"));

      JPanel p = new JPanel(new GridBagLayout());

      GridBagConstraints gbc = new GridBagConstraints();

      gbc.anchor = GridBagConstraints.EAST;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(0, 0, 0, 0);
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;

      JLabel l = new JLabel(owner.saveInTitle);

      p.add(l, gbc);

      gbc.gridx++;

      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;

      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(0, 3, 0, 3);

      p.add(owner.saveDirectory, gbc);

      gbc.gridx++;
      gbc.weightx = 0.0;
      gbc.insets = new Insets(0, 0, 0, 0);
      gbc.fill = GridBagConstraints.NONE;

      Toolbar wee = new Toolbar(SwingConstants.HORIZONTAL);

      wee.add(owner.upDirectory);
      wee.add(owner.newDirectory);
      wee.add(owner.deleteDirectory);

      p.add(wee, gbc);

      return(p);

    }

    /**
     * Cancel left, Open centered and Save right; all five buttons across both cards get equal
     * sizes.
     */
    private JPanel buttonsPanel(){

      JPanel p = new JPanel(new GridBagLayout());

      GridBagConstraints gbc = new GridBagConstraints();

      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(0, 0, 0, 0);
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;

      p.add(owner.cancelSaveButton, gbc);

      gbc.gridx++;
      gbc.anchor = GridBagConstraints.CENTER;
      p.add(owner.openButton, gbc);

      gbc.gridx++;
      gbc.anchor = GridBagConstraints.EAST;
      p.add(owner.saveButton, gbc);

      MiscAWT.equalizeButtons(new JComponent[] {
          owner.loginButton, owner.saveButton, owner.cancelLoginButton, owner.cancelSaveButton, owner.openButton }
      );

      return(p);

    }

    /**
     * An empty stretching panel pushes the 20 by 20 status idler to the right.
     */
    private JPanel statusPanel(){

      owner.statusIdler.setPreferredSize(new Dimension(20, 20));

      owner.statusIdler.stop();

      JPanel p;
      p = new JPanel(new GridBagLayout());

      GridBagConstraints gbc;
      gbc = new GridBagConstraints();

      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(0, 0, 0, 0);
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;

      p.add(new JPanel(), gbc);

      gbc.gridx++;

      gbc.weightx = 0.0;
      gbc.anchor = GridBagConstraints.EAST;

      p.add(owner.statusIdler, gbc);

      return(p);

    }

    /**
     * Index 0 is the changed-pages item and index 1 the all-pages item; the listener is added
     * after the items, so filling them fires nothing.
     */
    private JPanel menuPanel(){

      JPanel p = new JPanel(new GridBagLayout());
      p.setBackground(MiscAWT.getDarkenedBackgroundColor());
      p.setBorder(new RoundedBorder(MiscAWT.getDarkenedBackgroundColor()));

      String publishLabel = owner.getStrings().getString("PublishLabel");
      String changedPagesItem = owner.getStrings().getString("ChangedPages");
      String allPagesItem = owner.getStrings().getString("AllPages");

      JLabel l = new JLabel(publishLabel);
      l.setOpaque(false);

      owner.publishPages = new JComboBox();
      owner.publishPages.setOpaque(false);
      owner.publishPages.addItem(changedPagesItem);
      owner.publishPages.addItem(allPagesItem);
      owner.publishPages.setSelectedIndex(0);

      GridBagConstraints gbc = new GridBagConstraints();

      gbc.anchor = GridBagConstraints.EAST;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(0, 0, 0, 0);
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;

      p.add(l, gbc);

      gbc.anchor = GridBagConstraints.WEST;
      gbc.gridx++;
      p.add(owner.publishPages, gbc);

      owner.publishPages.addActionListener(owner.actionlistener);

      return(p);

    }

  }

  /**
   * Set by closeDialog and read by getResult.
   */
  boolean save = false;

  public void closeDialog(boolean save) {

    this.save = save;

    // For this modal dialog, hiding it returns control to the code that showed it.
    setVisible(false);

  }

  /**
   * An unsaved dialog quits its connection, ignores any failure while quitting and returns null; a
   * saved one returns the live Remote.
   */
  public Remote getResult() {

    if (!save && (remote != null)) {
      try {
        remote.quit();
      } catch (Exception getResult_quit_exc) {}
      remote = null;
    }

    setVisible(false);
    return(remote);

  }

  /**
   * Posted to the event thread; the cell rectangle is shifted into viewport coordinates by the
   * view position, which is what the viewport's scrollRectToVisible expects.
   */
  public void scrollToVisible(final JTable table, final int rowIndex, final int vColIndex) {

    Runnable r = new Runnable() {

      public void run() {

        if (isCellVisible(table, rowIndex, vColIndex)) {
          return;
        }

        if (!(table.getParent() instanceof JViewport)) {
          return;
        }

        JViewport viewport = (JViewport)table.getParent();

        viewport.updateUI();

        Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);
        Point pt = viewport.getViewPosition();
        rect.setLocation(rect.x - pt.x, rect.y - pt.y);
        viewport.scrollRectToVisible(rect);

      }

    };

    SwingUtilities.invokeLater(r);

  }

  /**
   * A cell at y 300 with the view at y 250 lands at y 50 and counts as visible only if its whole
   * rectangle fits in the visible extent.
   */
  public boolean isCellVisible(JTable table, int rowIndex, int vColIndex) {
    if (!(table.getParent() instanceof JViewport)) {
      return(false);
    }

    JViewport viewport = (JViewport)table.getParent();

    Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);
    Point pt = viewport.getViewPosition();
    rect.setLocation(rect.x - pt.x, rect.y - pt.y);
    return(new Rectangle(viewport.getExtentSize()).contains(rect));
  }

  Object cacheObject;

  /**
   * Accounts in the same order as the favorites items.
   */
  Vector sites = new Vector();


  /**
   * Rebuilds the favorites from the stored accounts, sorts them, reselects the last used one by
   * name or else the first, and loads it into the fields.
   */
  private void sitesList() {

    favorites.removeAllItems();

    sites.removeAllElements();
    sites.clear();

    Properties prefs = getStoredAccounts();
    // Properties keys come back in no fixed order; the sort below gives a steady listing and needs
    // the accounts to be comparable.
    Enumeration e = prefs.keys();
    while (e.hasMoreElements()) {

      String s = (String)e.nextElement();


      if (s.endsWith(".id")) {

        String n = (String)prefs.get(s);
        long id = Long.parseLong(n);

        RemoteAccount account = getRemoteAccount(id);

        if (account != null) {
          sites.add(account);
        }

      }
    }



    Collections.sort(sites);

    if (!sites.isEmpty()) {

      for (int i = 0; i < sites.size(); i++) {

        RemoteAccount a = (RemoteAccount)sites.get(i);
        favorites.addItem(new JLabel(a.getName()));

      }

    }





    int index = 0;

    String lastUsed = PreferenceManager.shared.getString(getSimpleName() + ".site.last", null);

    if (lastUsed != null && lastUsed != "" && sites.size() > 0){
      for (int i=0; i< sites.size(); i++){
        RemoteAccount ra = (RemoteAccount)sites.get(i);
        if (ra.getName().equals(lastUsed)){
          index=i;
          break;
        }
      }
    }

    if (index < 0) {
      index = 0;
    }

    // Guards the selection change so actionListener ignores it; the site is loaded directly
    // instead.
    adjustingControls = true;

    if (sites.size() > 0) {
      favorites.setEnabled(true);

      favorites.setSelectedIndex(index);

      loadSite((RemoteAccount)sites.get(index));

    }
    else {
      // With no accounts the combo is disabled and the fields keep their last-used values.
      favorites.setEnabled(false);
    }

    adjustingControls = false;

  }

}
