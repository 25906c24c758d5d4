/*
 * Spell-checks the text of a VisualTextBox through the spell-checking engine library, using one
 * dictionary shared by the whole program. initialize() picks a dictionary file by locale and loads
 * it, by default on a background thread, reusing a serialized disk map when the source file's CRC
 * matches. Only after that load sets ACTIVE do getSpellChecker() and check() do any work. check()
 * registers this instance as the engine's listener; for each unknown word the engine calls
 * spellingError, which blocks on the modal SpellDialog and then applies the chosen replacement to
 * the box as an action.
 */
package com.t4l.spell;

import com.swabunga.spell.engine.Configuration;
import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.SpellDictionaryHashMap;
import com.swabunga.spell.engine.Word;
import com.swabunga.spell.event.SpellCheckEvent;
import com.swabunga.spell.event.SpellCheckListener;
import com.swabunga.spell.event.SpellChecker;
import com.swabunga.spell.event.StringWordTokenizer;
import com.t4l.Misc;
import com.t4l.OSTricks;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.UnsupportedFileException;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.util.DiskHashMap;
import com.t4l.util.Strings;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReplaceTextAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.zip.ZipInputStream;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Serves as the engine's listener only while check() runs, and all callbacks arrive synchronously
 * inside checkSpelling on the calling thread.
 */
public class SpellCheck implements SpellCheckListener {
  
  private static final String BUNDLE_NAME = "com.t4l.spell.resources.messages";//$NON-NLS-1$

  public static final Strings strings = Strings.getStrings(BUNDLE_NAME);

  /**
   * Set true only after a dictionary loads in initialize's job, and cleared by updateLocale;
   * getSpellChecker and check return early while it is false.
   */
  private static boolean ACTIVE = false;
  
  public static boolean isActive() { return ACTIVE; }
  
  /**
   * Shared by all instances; while dict is non-null, initialize returns at once.
   */
  static SpellDictionary dict = null;
  static Locale dictLocale = null;

  Frame owner;
  DocumentManager docManager;
  
  /**
   * Replaced with a new dialog on every check() run.
   */
  private SpellDialog dlg = null;
  
  /**
   * Roaming-preference keys read by getSpellChecker, which supplies each key's default.
   */
  public static String SPELL_IGNOREUPPERCASE = "spellcheck.ignoreuppercase";
  public static String SPELL_IGNOREINTERNETADDRESSES = "spellcheck.ignoreinternetaddesses";
  public static String SPELL_IGNOREDIGITWORDS = "spellcheck.ignoredigitwords";
  public static String SPELL_IGNORESENTENCECAPITALIZATION = "spellcheck.ignoresentencecapitalization";

  /**
   * Reuses a serialized DiskHashMap when shared preferences record one whose source CRC equals
   * this file's CRC. Otherwise it builds the dictionary from the zip file and serializes the
   * result for the next start. Any failure in the reuse path is logged and falls through to the
   * rebuild.
   */
  static SpellDictionary getDict(File file) throws IOException {
    long crc = MiscIO.getCRC(file);
    SpellDictionaryDiskBased d = null;
    if (PreferenceManager.shared != null) {
      // With no saved entry, the -1 default is what gets compared.
      long savedCRC = PreferenceManager.shared.getLong(DISKMAP_CRC_KEY, -1);
      File savedFile = PreferenceManager.shared.getFile(DISKMAP_KEY, null);
      if (savedCRC == crc && savedFile != null && savedFile.canRead()) {
        // Try to load...
        try {
          long s = System.currentTimeMillis();
          ObjectInputStream in = new ObjectInputStream(new FileInputStream(savedFile));
          DiskHashMap oldDict = (DiskHashMap)in.readObject();
          in.close();
          
          // Make sure it loaded...
          Set keys = oldDict.keySet();
          Iterator i = keys.iterator();
          int ctr = 0;
          // Reads up to eleven entries as a load check. Because ctr++ runs after the comparison, a
          // large map leaves the loop with ctr at 12, while a map of 8 entries leaves it at 8.
          while (i.hasNext() && ctr++ <= 10) {
            Object key = i.next();
            oldDict.get(key);
          }
          // Rejects maps with fewer than nine keys: with 8 keys ctr is 8 and this throws; with 9
          // keys ctr is 9 and the map is accepted.
          if (ctr < 9) {
            throw new IllegalArgumentException("Unable to load map: " + ctr);
          }
          
          d = new SpellDictionaryDiskBased(oldDict);
          System.out.println("Loaded Dictionary from " + savedFile + " " + ctr + ": " + (System.currentTimeMillis() - s));
        }
        catch (Exception e) { ErrorManager.println(e); }
      }
    }
    
    if (d == null) {
      // Only the first entry of the zip archive is read; getNextEntry positions the stream at it.
      ZipInputStream in = new ZipInputStream(new FileInputStream(file));
      in.getNextEntry();
      // The cast holds because getDict(InputStream) always returns a SpellDictionaryDiskBased.
      d = (SpellDictionaryDiskBased)getDict(in);
      in.close();
    
      if (PreferenceManager.shared != null) {
        // Now serialize it...
        try {
          // The temp file's path and the source CRC are stored together, so a later start with an
          // unchanged dictionary file skips parsing.
          File f = FileManager.createTempFile(null, "spellcheck", "tmp", false);
          ObjectOutput out = new ObjectOutputStream(new FileOutputStream(f));
          out.writeObject(d.getMainDictionary());
          out.close();
          PreferenceManager.shared.setFile(DISKMAP_KEY, f);
          PreferenceManager.shared.setLong(DISKMAP_CRC_KEY, crc);
        }
        catch (Exception e) { ErrorManager.println(e); }
      }
    }
    
    return d;
  }
  static SpellDictionary getDict(URL url) throws IOException {
    return getDict(url.openStream());
  }
  /**
   * Decodes the word list as ISO-8859-1, builds it in memory, then wraps the resulting map in the
   * disk-based form.
   */
  static SpellDictionary getDict(InputStream is) throws IOException {
    
    // Build the memory based version of the dictionary first, then
    // convert it to the disk based form.
    MySpellDictionaryHashMap memDict = 
            new MySpellDictionaryHashMap(new InputStreamReader(is, "ISO-8859-1"));

    return new SpellDictionaryDiskBased(memDict.getDictionary());
  }
  
  public static void initialize() {
    SpellCheck.initialize(true);
  }
  
  /**
   * With scheduleJob, the load is queued as a priority-50 job that starts a "Dictionary-Load"
   * thread, so this returns before the dictionary is ready. With false, the load runs on the
   * caller's thread. Locales other than the four mapped keys get the en_US file.
   */
  public static void initialize(boolean scheduleJob) { 
    if (dict != null) return;
    
    Runnable job = new Runnable() {
      public void run() {
        long s = System.currentTimeMillis();
        try {

          File f = MiscIO.getMediaDirectory("Dictionaries");
          File file = null;
          
          String locale = null;
          if (PreferenceManager.roaming == null) {
            locale = Strings.LOCALE_DEFAULT;
          } else {
            locale = PreferenceManager.roaming.getString(Strings.LOCALE_KEY, Strings.LOCALE_DEFAULT);
          }
          // The default marker, or no preference at all, resolves to the key of the JVM's locale.
          if (locale == null || locale.equals(Strings.LOCALE_DEFAULT)) {
            locale = Strings.LocaleToKey(Strings.DEFAULT_JVM_LOCALE);
          }
          if (locale.equals(Strings.LOCALE_ENGLISH)) file = new File(f, "en_US.dic");
          else if (locale.equals(Strings.LOCALE_ENGLISH_UK)) file = new File(f, "en_UK.dic");
          else if (locale.equals(Strings.LOCALE_POLISH)) file = new File(f, "pl.dic");
          else if (locale.equals(Strings.LOCALE_SPANISH)) file = new File(f, "es.dic");
          else file = new File(f, "en_US.dic");
          
          // Without a dictionary in the media folder, the word list shipped with the program is used.
          URL shipped = SpellCheck.class.getResource("resources/" + file.getName());
          // Falls back to the bundled resource with the same name, then to the bundled en_US list
          // when that name is not bundled.
          if (shipped == null) shipped = SpellCheck.class.getResource("resources/en_US.dic");
          dict = file.canRead() ? getDict(file) : getDict(shipped);
          // The locale key string is recorded so updateLocale can tell whether a reload is needed.
          dictLocale = new Locale(locale);
          ACTIVE = true;
        }
        catch (Exception e) {
          // Any failure leaves dict null and ACTIVE false, so a later initialize call tries again.
          // A stack trace is printed only when the media directory exists and is readable;
          // otherwise the error just goes to ErrorManager.
          boolean showError = true;
          File f = new File(MiscIO.mediaDirectory);
          showError = (f != null && f.exists() && f.canRead());
          Exception e2 = new UnsupportedFileException(strings.get("SpellCheck.MissingDictionary"));
          if (showError) e2.printStackTrace();
          else ErrorManager.println(e2);
        }
        // Runs after both success and failure, so canvases are rechecked either way.
        System.out.println("Spell Checker Dictionary (" + dictLocale + ") Loaded: " + (System.currentTimeMillis() - s) + "ms");
        VisualCanvasPanel.checkCanvasesSpelling();
      }
    };
    if (scheduleJob) {
      Job bgJob = new Job() { public int getPriority() { return 50; }
        public void run() {
          new Thread(job, "Dictionary-Load").start();
        }
      };
      JobManager.initializer.addJob(bgJob);
    } else {
      job.run();
    }
  }

  /**
   * The document manager's root frame becomes the parent of the modal dialogs.
   */
  public SpellCheck(DocumentManager docManager) {
    this.docManager = docManager;
    owner = docManager.getRootFrame();
  }
  
  /**
   * Remembers the box in the text field, so a later check() without arguments checks it again.
   */
  public void check(VisualTextBox text) {
    this.text = text;
    check();
  }
  
  /**
   * Requires ACTIVE, because getSpellChecker returns null until the dictionary has loaded.
   */
  static public void ignore(String word) {
    getSpellChecker().ignoreAll(word);
  }
  /**
   * Adds the word only when the checker does not already accept it.
   */
  static public void learn(String word) {
    SpellChecker checker = getSpellChecker();
    if (!checker.isCorrect(word)) {
      checker.addToDictionary(word);
    }
  }
  
  /**
   * Custom Dictionaries should be stored in the following locations:
   * 
   *  MAC: $HOME/Library/Application Support/SampleVendor/custom.dic
   *  WIN: $HOME\Application Data\SampleVendor\custom.dic 
   */
  static String macDict = System.getProperty("user.home") + "/Library/Application Support/SampleVendor/custom.dic";
  /**
   * The custom dictionary path is built from user.home.
   */
  static String winDict = System.getProperty("user.home") + File.separator + "Application Data" + File.separator + "SampleVendor" + File.separator + "custom.dic";

  private static SpellDictionary userDictionary;
  /**
   * Ensures the load is attempted once only; if it fails, userDictionary stays null for the rest
   * of the run.
   */
  private static boolean userDictionaryLoaded = false;
  /**
   * Chooses the path by platform, creates the parent directories and an empty file when the file
   * is missing, and loads it only if it is both readable and writable.
   */
  protected static SpellDictionary getUserDictionary () {
    if (userDictionaryLoaded) {
      return userDictionary;
    }
    
    userDictionaryLoaded = true;
    
    String path = winDict;
    if (Misc.usingMac) { 
      path = macDict;
    }
    File d = new File(path);
    if (!d.exists()) {
      try {
        File pd = d.getParentFile();
        pd.mkdirs();
        
        d.createNewFile();
      } catch (IOException e) {
        System.err.println("Unable to create a custom dictionary at: " + path);
        e.printStackTrace();
      }
    } 
    
    if (d.canRead() && d.canWrite()) {
      try {
        userDictionary = new SpellDictionaryHashMap(d);
      } catch (FileNotFoundException e) {
        System.err.println("File not found setting user directory to " + d.getAbsolutePath());
      } catch (IOException e) {
        System.err.println("IO error setting user directory to " + d.getAbsolutePath());
      }
    }
    
    return userDictionary;
  }
  
  /**
   * A single checker shared by every instance. It is built lazily over the current dict, and
   * updateLocale sets it to null so the next call builds one over the new dictionary.
   */
  private static SpellChecker spellCheck;
  public static SpellChecker getSpellChecker() {
    if (!isActive()) return null;
    
    if (spellCheck == null) {
      spellCheck = new SpellChecker(dict);
      
      SpellDictionary userDict = getUserDictionary();
      if (userDict != null) {
        spellCheck.setUserDictionary(userDict);
      }
    }
    
    // The options are reapplied on every call, so preference changes take effect without
    // rebuilding the checker. Mixed-case words are always checked.
    Configuration config = spellCheck.getConfiguration();
    config.setBoolean(Configuration.SPELL_IGNOREDIGITWORDS, roamingBoolean(SPELL_IGNOREDIGITWORDS, false));
    config.setBoolean(Configuration.SPELL_IGNOREINTERNETADDRESSES, roamingBoolean(SPELL_IGNOREINTERNETADDRESSES, true));
    config.setBoolean(Configuration.SPELL_IGNOREMIXEDCASE, false);
    config.setBoolean(Configuration.SPELL_IGNORESENTENCECAPITALIZATION, roamingBoolean(SPELL_IGNORESENTENCECAPITALIZATION, false));
    config.setBoolean(Configuration.SPELL_IGNOREUPPERCASE, roamingBoolean(SPELL_IGNOREUPPERCASE, true));
    
    return spellCheck;
  }
  
  /**
   * Returns the default when no roaming preferences exist.
   */
  private static boolean roamingBoolean(String key, boolean def) {
    if (PreferenceManager.roaming == null) return def;
    return PreferenceManager.roaming.getBoolean(key, def);
  }
  
  VisualTextBox text;

  /**
   * Offset of the checked substring within the box text; spellingError adds it to the positions
   * the engine reports.
   */
  int startOffset = 0;
  
  /**
   * Returns silently while inactive. The listener is added before checkSpelling and removed after
   * it, so other instances sharing the static checker get no callbacks. reset runs before and
   * after to clear per-run engine state.
   */
  public void check() {
    if (!isActive()) return;
    
    if (text == null) { throw new IllegalArgumentException(strings.get("SpellCheck.MissingTextObjectError")); }

    dlg = new SpellDialog(this, owner, strings.get("SpellCheck.DialogTitle"), true);
    getSpellChecker();
    spellCheck.addSpellCheckListener(this);
    spellCheck.reset();
    
    String str = text.getTextBox().getText();
    startOffset = 0;
    int[] sel = text.getSelection();
    // A selection from 10 to 15 checks only those 5 characters and sets startOffset to 10. An
    // empty selection, where both ends are equal, checks the whole text.
    if (sel[1] > sel[0]) {
      str = str.substring(sel[0], sel[1]);
      startOffset = sel[0];
    }
    StringWordTokenizer tokenizer = new StringWordTokenizer(str);
    int exitStatus = spellCheck.checkSpelling(tokenizer);
    // An exit status of -1 is shown as the message that no errors were found.
    if (exitStatus == -1) MessageDialog.showDialog(owner, strings.get("SpellCheck.DialogTitle"), MessageDialog.INFORMATION_ICON, noSpellingErrorsMsg, null, null, null, null, null, true);
    
    spellCheck.reset();
    spellCheck.removeSpellCheckListener(this);
  }
  
  /**
   * Because the dialog is modal, show() blocks until a form button hides it. Closing the window
   * cancels the current event instead.
   */
  static class SpellDialog extends JDialog implements ActionListener, WindowListener {
    private SpellForm form;
    private SpellCheckEvent event;
    final SpellCheck checker;

    public SpellDialog(SpellCheck check, Frame owner, String title, boolean modal) {
      super(owner, title, modal);
      checker = check;
      form = new SpellForm(check);
      event = null;
      getContentPane().add(form);
      form.addActionListener(this);
      addWindowListener(this);

      pack();
      pack();

      // A null argument centers the dialog on the screen.
      setLocationRelativeTo(null);
    }

    /**
     * The form is loaded with the event before the blocking setVisible, so the chosen action is
     * already recorded on the event when this returns.
     */
    public void show(SpellCheckEvent e) {
      event = e;
      form.setSpellEvent(e);
      setVisible(true);
    }

    /**
     * Reached for every form button, which the form forwards after recording its action; hiding
     * the dialog releases the blocked show().
     */
    public void actionPerformed(ActionEvent arg0) {
      this.setVisible(false);
      
      if (OSTricks.getOS() == 3) {
        try { Thread.sleep(100); } catch (Exception e) { }
      }
      
    }

    public void windowOpened(WindowEvent arg0) { }
    public void windowClosing(WindowEvent e) { if (event != null) event.cancel(); } 
    public void windowClosed(WindowEvent e) { }
    public void windowIconified(WindowEvent arg0) { }
    public void windowDeiconified(WindowEvent arg0) { }
    public void windowActivated(WindowEvent arg0) { }
    public void windowDeactivated(WindowEvent e) {  }
  }

  /**
   * Filled by the static initializer and refilled by updateLocale. SpellForm reads them only in
   * its constructor, which runs for each check.
   */
  static String noSpellingErrorsMsg;
  static String ORG_STRING;
  static String WORD_STRING;
  static String SUG_STRING;
  static String CHANGE;
  static String CHANGE_ALL;
  static String IGNORE;
  static String IGNORE_ALL;
  static String ADD_WORD;
  static String CANCEL;
  
  static {
    noSpellingErrorsMsg    = strings.get("SpellCheck.NoErrorsFound");
    ORG_STRING = strings.get("SpellCheck.OriginalLabel");
    WORD_STRING = strings.get("SpellCheck.WordLabel");  
    SUG_STRING = strings.get("SpellCheck.SuggestionsLabel");  
    CHANGE = strings.get("SpellCheck.ChangeButton");  
    CHANGE_ALL = strings.get("SpellCheck.ChangeAllBUtton");  
    IGNORE = strings.get("SpellCheck.IgnoreButton");  
    IGNORE_ALL = strings.get("SpellCheck.IgnoreAllButton");  
    ADD_WORD = strings.get("SpellCheck.AddWordButton");  
    CANCEL = strings.get("SpellCheck.CancelButton");  
  }

  /**
   * Labels sit in column 0 and fields in column 1; a separator in column 2 and the button panel in
   * column 3 span rows 0 to 2. Each button press records an action on the current event and is
   * then re-fired to the listeners, which include the dialog.
   */
  static class SpellForm extends JPanel implements ActionListener,
      ListSelectionListener {
    JButton changeButton;
    JButton changeAllButton;
    JButton ignoreButton;
    JButton addWordButton;
    JButton cancelButton;
    JLabel wrongWordLabel;
    JTextField checkText;
    JList suggestList;
    protected SpellCheckEvent spellEvent;
    protected EventListenerList listenerList;
    final SpellCheck checker;

    public SpellForm(SpellCheck check) {
      super();
      checker = check;

      listenerList = new EventListenerList();

      wrongWordLabel = new JLabel();
      checkText = new JTextField();
      checkText.setToolTipText(strings.get("SpellCheck.ReplaceWordfieldTip"));
      suggestList = new JList();
      suggestList.addListSelectionListener(this);
      JSeparator vSep = new JSeparator(JSeparator.VERTICAL);

      GridBagLayout gbl = new GridBagLayout();
      this.setLayout(gbl);
      GridBagConstraints gbc = new GridBagConstraints();

      gbc.anchor = GridBagConstraints.EAST;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(6, 6, 6, 6);
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      this.add(new JLabel(ORG_STRING), gbc);

      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridx = 1;
      gbc.weightx = 1.0;
      this.add(wrongWordLabel, gbc);

      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridheight = 3;
      gbc.gridx = 2;
      gbc.weightx = 0.0;
      this.add(vSep, gbc);

      gbc.gridx = 3;
      this.add(buttonsPanel(), gbc);

      gbc.anchor = GridBagConstraints.EAST;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridheight = 1;
      gbc.gridx = 0;
      gbc.gridy = 1;
      this.add(new JLabel(WORD_STRING), gbc);

      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridx = 1;
      this.add(checkText, gbc);

      gbc.anchor = GridBagConstraints.NORTHEAST;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridx = 0;
      gbc.gridy = 2;
      this.add(new JLabel(SUG_STRING), gbc);

      // Giving the suggestion list both weights hands it all extra width and height.
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridx = 1;
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;
      JScrollPane p = new JScrollPane(suggestList);
      p.setToolTipText("Suggestions for misspelled word.");
      this.add(p, gbc);
    }

    /**
     * Stacks the buttons in one column. The empty panel with weighty 1 absorbs the extra height,
     * which pushes Cancel to the bottom.
     */
    private JPanel buttonsPanel() {
      JPanel panel = new JPanel(new GridBagLayout());
      changeButton = new JButton(CHANGE);
      changeAllButton = new JButton(CHANGE_ALL);
      ignoreButton = new JButton(IGNORE);
      addWordButton = new JButton(ADD_WORD);
      cancelButton = new JButton(CANCEL);

      changeButton.addActionListener(this);
      changeAllButton.addActionListener(this);
      ignoreButton.addActionListener(this);
      addWordButton.addActionListener(this);
      cancelButton.addActionListener(this);

      changeButton.setToolTipText(strings.get("SpellCheck.ChangeButtonTip"));
      changeAllButton.setToolTipText(strings.get("SpellCheck.ChangeAllButtonTip"));
      ignoreButton.setToolTipText(strings.get("SpellCheck.IgnoreButtonTip"));
      addWordButton.setToolTipText(strings.get("SpellCheck.AddButtonTip"));
      cancelButton.setToolTipText(strings.get("SpellCheck.CancelButtonTip"));

      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(3, 3, 3, 3);
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      panel.add(changeButton, gbc);

      gbc.gridy++;
      panel.add(changeAllButton, gbc);

      gbc.gridy++;
      panel.add(new JSeparator(JSeparator.HORIZONTAL), gbc);

      gbc.gridy++;
      panel.add(ignoreButton, gbc);

      gbc.gridy++;
      panel.add(new JSeparator(JSeparator.HORIZONTAL), gbc);

      gbc.gridy++;
      panel.add(addWordButton, gbc);

      gbc.gridy++;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;
      panel.add(new JPanel(), gbc);

      gbc.gridy++;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      panel.add(cancelButton, gbc);

      return panel;
    }

    public void actionPerformed(ActionEvent e) {
      Object obj = e.getSource();

      // The ignore button passes true to ignoreWord.
      if (obj.equals(ignoreButton)) {
        spellEvent.ignoreWord(true);
      } else if (obj.equals(changeButton)) {
        spellEvent.replaceWord(checkText.getText(), false);
      } else if (obj.equals(changeAllButton)) {
        spellEvent.replaceWord(checkText.getText(), true);
      } else if (obj.equals(addWordButton)) {
        // When the field still equals the selected suggestion, the original invalid word is added;
        // otherwise the edited field text is. For "teh" with "the" selected and unchanged, "teh"
        // is added; if the field was edited to "tehh", "tehh" is added. With no selection, the
        // selection counts as "".
        String inField = checkText.getText();
        Object selObj = suggestList.getSelectedValue();
        String selected = selObj == null ? "" : selObj.toString();
        String addString = inField.equals(selected) ? spellEvent.getInvalidWord() : inField;
        spellEvent.addToDictionary(addString);
      } else if (obj.equals(cancelButton)) {
        spellEvent.cancel();
      }

      // Re-fired after every branch so the dialog hides and show() returns.
      this.fireActionEvent(e);
    }

    /**
     * Copies only the settled selection into the field; a cleared selection leaves the field as it
     * is.
     */
    public void valueChanged(ListSelectionEvent e) {
      if (!e.getValueIsAdjusting()) {
        Object selectedValue = suggestList.getSelectedValue();
        if (selectedValue != null)
          checkText.setText(selectedValue.toString());
      }

    }

    public void addActionListener(ActionListener l) {
      listenerList.add(java.awt.event.ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
      listenerList.remove(java.awt.event.ActionListener.class, l);
    }

    /**
     * EventListenerList stores class and listener in pairs. Walking down from the end in steps of
     * two notifies the most recently added listener first.
     */
    protected void fireActionEvent(ActionEvent e) {
      Object[] listeners = listenerList.getListenerList();
      for (int i = listeners.length - 2; i >= 0; i -= 2) {
        if (listeners[i] == java.awt.event.ActionListener.class) {
          ((ActionListener) listeners[i + 1]).actionPerformed(e);
        }
      }

    }

    public void setSpellEvent(SpellCheckEvent event) {
      spellEvent = event;
      DefaultListModel m = new DefaultListModel();

      // Suggestions are first capitalized to match the invalid word; String entries are wrapped as
      // Word with score 0, so the first entry can be read back through getWord().
      java.util.List suggestions = SpellCheck.matchCapitalization(event.getInvalidWord(), event.getSuggestions());

      for (int i = 0; i < suggestions.size(); i++) {
        Object obj = suggestions.get(i);
        if (obj instanceof String) obj = new Word((String)obj, 0);
        m.addElement(obj);
        
      }
      suggestList.setModel(m);
      wrongWordLabel.setText(event.getInvalidWord());

      // The first suggestion is preselected and placed in the field; with no suggestions, the
      // field shows the invalid word.
      if (m.size() > 0) {
        suggestList.setSelectedIndex(0);
        checkText.setText(((Word) m.get(0)).getWord());
      } else {
        checkText.setText(event.getInvalidWord());
      }
    }
  }

  /**
   * Set while spellingError handles a reply, so reentrant calls return at once.
   */
  boolean inSpellingError = false;

  public void spellingError(SpellCheckEvent event) {
    // PREVENT RECURSION ON SPELLING ERROR
    if (inSpellingError) return;
    
    event.getSuggestions();

    // Converts to box coordinates. With startOffset 10, context position 4 and invalid word "teh",
    // the range is 14 to 17.
    int start = startOffset + event.getWordContextPosition();
    int end = start + event.getInvalidWord().length();

    // SHOW THE SPELLING MODAL DIALOG
    dlg.show(event);
    inSpellingError = true;
    
    try {
    short res = event.getAction();
    // Both ignore actions leave the text untouched.
    if (res == SpellCheckEvent.IGNORE || res == SpellCheckEvent.IGNOREALL) {
      // DO NOTHING... NO REPLACEMENT
    } else if (res == SpellCheckEvent.REPLACE) {
      Paragraph newParagraph = replaceText(text.getTextBox().getParagraph(), new AttributedString(event.getReplaceWord()), start, end);
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      try {
        // The new range ends at start plus the replacement's length. A LockedException is
        // swallowed, leaving the text unchanged.
        ReplaceTextAction action = new ReplaceTextAction(docEditor, text, newParagraph, start, start + event.getReplaceWord().length(), null);
        docEditor.getActionManager().perform(action);
      } catch (LockedException exp) {}
      
    } else if (res == SpellCheckEvent.REPLACEALL) {
      // Replaces every whole-word, case-sensitive match in the paragraph, not just the checked
      // selection; -1 positions are passed as the range.
      Paragraph newText = replaceAllText(text.getTextBox().getParagraph(), event.getInvalidWord(), new AttributedString(event.getReplaceWord()));
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      try {
        ReplaceTextAction action = new ReplaceTextAction(docEditor, text, newText, -1, -1, null);
        docEditor.getActionManager().perform(action);
      } catch (LockedException ex) {}
      
    }
    
    }
    finally {
      inSpellingError = false;
    }
  }
  
  /**
   * Collects the positions of matches, then replaces them from last to first via the stack so the
   * earlier offsets stay valid. With matches at 0..3 and 10..13 and a 5-character replacement,
   * 10..13 is replaced first, so 0..3 still points at the right text.
   */
  private Paragraph replaceAllText(Paragraph original, String find, AttributedString replace) {
    String text = original.getText();
    StringWordTokenizer tokenizer = new StringWordTokenizer(text);
    Stack badPositions = new Stack();
    while (tokenizer.hasMoreWords()) {
      String w = tokenizer.nextWord();
      if (w.equals(find)) {
        int start = tokenizer.getCurrentWordPosition();
        int end = tokenizer.getCurrentWordEnd();
        badPositions.push(new int[] { start, end });
      }
    }
    Paragraph newParagraph = original;
    while (badPositions.size() > 0) {
      int[] badPosition = ((int[])badPositions.pop());
      newParagraph = replaceText(newParagraph, replace, badPosition[0], badPosition[1]);
    }
    
    return newParagraph;
  }

  /**
   * An empty range returns the original unchanged, so nothing is inserted. Otherwise it works on a
   * clone: it deletes the range, then inserts the new text carrying the style found at start in
   * the original, without the misspelling mark and the alignment.
   */
  public static Paragraph replaceText(Paragraph original, AttributedString newString, int start, int end) {
    
    if (start == end) return original;
    
    Paragraph p = (Paragraph)original.clone();
    p.delete(start, end);
    Paragraph newParagraph = new Paragraph(newString);
    AttributeSet s = original.getAttributes(start);
    ((MutableAttributeSet)s).removeAttribute(BasicElement.Misspelling);
    ((MutableAttributeSet)s).removeAttribute(StyleConstants.Alignment);
    newParagraph.setAttributes(0, newParagraph.getLength(), s);
    p.insert(newParagraph, start);
    return p;
    
  }

  
  /**
   * Debug print of the string and its last character; it needs a non-empty string.
   */
  public void explain(AttributedString s) {
    String s2 = MiscAWT.getString(s);
    System.out.println("String \"" + s2 + "\", last char='" + s2.charAt(s2.length() - 1) + "'");
  }

  public static void updateLocale(Locale l) {
    // A locale equal to the loaded one returns without any change.
    if (!(l.equals(dictLocale)))  strings.setLocale(l); else return;
    // Until the reload finishes, isActive is false, so check() and getSpellChecker do nothing.
    ACTIVE = false;
    // Reset
    dict = null;
    dictLocale = null;
    spellCheck = null;

    // The labels are reloaded so dialogs built after this use the new locale.
    noSpellingErrorsMsg    = strings.get("SpellCheck.NoErrorsFound");
    ORG_STRING = strings.get("SpellCheck.OriginalLabel");
    WORD_STRING = strings.get("SpellCheck.WordLabel");  
    SUG_STRING = strings.get("SpellCheck.SuggestionsLabel");  
    CHANGE = strings.get("SpellCheck.ChangeButton");  
    CHANGE_ALL = strings.get("SpellCheck.ChangeAllBUtton");  
    IGNORE = strings.get("SpellCheck.IgnoreButton");  
    IGNORE_ALL = strings.get("SpellCheck.IgnoreAllButton");  
    ADD_WORD = strings.get("SpellCheck.AddWordButton");  
    CANCEL = strings.get("SpellCheck.CancelButton");  


     VisualCanvasPanel.checkCanvasesSpelling();

    // The reload always runs as a background job here.
    initialize(true);


  }

  
  /**
   * Shared-preference keys for the cached map's file and the CRC of the source it came from.
   */
  private static String DISKMAP_KEY = "spellcheck.diskmap";
  private static String DISKMAP_CRC_KEY = "spellcheck.diskmap.crc";

  /**
   * An all-caps word uppercases each suggestion ("TEH" turns "the" into "THE"). An initial capital
   * uppercases the first character only ("Teh" turns "the" into "The"). Otherwise the same list is
   * returned. Word entries come back as Strings, other types pass through unchanged, and empty
   * strings are kept as they are.
   */
  public static java.util.List matchCapitalization(String incorrectWord, java.util.List suggestions) {
    boolean allCaps = isAllCaps(incorrectWord);
    boolean initialCaps = isInitialCaps(incorrectWord);
    if (!(allCaps || initialCaps)) return suggestions;
    
    java.util.List newSuggestions = new ArrayList();
    Iterator iter = suggestions.iterator();
    while (iter.hasNext()) {
      Object o = iter.next();
      String s;
      if (o instanceof String) s = (String)o;
      else if (o instanceof Word) s = ((Word)o).getWord();
      else { newSuggestions.add(o); continue; }
      
      if (s.length() > 0) {
        if (allCaps) newSuggestions.add(s.toUpperCase());
        else if (initialCaps) newSuggestions.add(Character.toUpperCase(s.charAt(0)) + s.substring(1));
      } else {
        newSuggestions.add(s);
      }
    }
    return newSuggestions;
  }
  /**
   * Counts as all caps whenever uppercasing changes nothing, so "" and digit-only words such as
   * "123" qualify.
   */
  protected static boolean isAllCaps(String word) { return word.toUpperCase().equals(word); }
  /**
   * An empty word never has an initial capital.
   */
  protected static boolean isInitialCaps(String word) {
    if (word.length() > 0) return Character.isUpperCase(word.charAt(0));
    else return false;
  }
}
