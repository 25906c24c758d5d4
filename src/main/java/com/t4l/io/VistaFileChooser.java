/*
 * Wraps native Open and Save dialogs behind the JFileChooser-style IFileChooser interface, keeping
 * all chooser state in plain fields: an ordered filter list with a current filter, selection mode
 * flags, title, start directory and the selected files. The show methods disable the parent, call
 * a native handler and map its result to JFileChooser codes. The protected helpers turn that state
 * into simple forms (canonical directory path, description and pattern pairs, a NUL-separated
 * filter string, a zero-based filter index, per-file acceptance) and take a selection back as path
 * strings. Constructors load the VistaPkg library before any native call can be made on the
 * instance.
 */
package com.t4l.io;

import com.t4l.error.ErrorManager;

import java.awt.Component;
import java.awt.HeadlessException;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;

/**
Simple Wrapper for the Windows Vista Open and Save Dialogs.
It needs the native VistaPkg library.
**/
public class VistaFileChooser implements IFileChooser
{
	//Holds 0 until the native library has been loaded by the default constructor.
	static Integer DLL_LOCK = new Integer(0);

	/**
	 * The filter the dialog should start on; the setters keep it inside choosableFileFilters so
	 * its index can be looked up, and it becomes null when accept-all is off and no other filter
	 * exists.
	 */
	FileFilter currentFilter = null;
	/**
	 * Ordered filter list: added filters go to the front, so the newest appears first, and the
	 * accept-all filter sits at the end after a reset.
	 */
	Vector choosableFileFilters = new Vector();

	/**
	 * Matches files through the "*" suffix, and its description is read from the localized strings
	 * each time it is asked for.
	 */
	FileFilter acceptAllFileFilter = 
		new SuffixFileFilter(new String[]{"*"}) 
		{ 
			public String getDescription()
			{		 
				return MiscIO.strings.get("IO.AllFiles");
			}
		};
	boolean useAcceptAllFileFilter = true;

	boolean multiSelectionEnabled = false;
	int fileSelectionMode = JFileChooser.FILES_ONLY;

	String dialogTitle = null;

	File currentDirectory = null;
	Vector selectedFiles = new Vector();


	/**
	 * Always false; failures in the show methods are reported as ERROR_OPTION instead.
	 */
	public boolean hasHadError()
	{
		return false;
	}

	public void addChoosableFileFilter(FileFilter filter)
	{
		// Inserts at index 0 without changing the current filter, so the current filter's index
		// shifts up by one.
		choosableFileFilters.add(0,filter);
	}

	public FileFilter getAcceptAllFileFilter()
	{
		return acceptAllFileFilter;
	}

	public String getApproveButtonText()
	{
		return null;
	}

	public String getApproveButtonToolTipText()
	{
		return null;
	}

	
	public FileFilter[] getChoosableFileFilters()
	{
		// Returns a new array in list order, so callers editing it leave the chooser's own list
		// alone.
		FileFilter[] activeFilters = 
			(FileFilter[])choosableFileFilters.toArray(new
				FileFilter[choosableFileFilters.size()]);
		return activeFilters;
	}


	public boolean getControlButtonsAreShown()
	{
		return false;
	}


	public java.io.File getCurrentDirectory()
	{
		return currentDirectory;
	}

	/**
	 * Gives the start directory as a canonical path, or null when none is set or the path cannot
	 * be resolved, in which case the stack trace is printed.
	 */
	protected String getCurrentDirectoryString()
	{
		File current = getCurrentDirectory();
		if(current==null) return null;
		try
		{
			return current.getCanonicalPath();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}


	public String getDialogTitle()
	{
		return dialogTitle;
	}


	public FileFilter getFileFilter()
	{
		return currentFilter;		
	}


	public int getFileSelectionMode()
	{
		return fileSelectionMode;
	}

	public File getSelectedFile()
	{	
		// Only a single selection yields a file; zero or several selected files give null, so
		// multi-selection callers use getSelectedFiles.
		if(selectedFiles != null && selectedFiles.size() == 1)
			return (File)(selectedFiles.elementAt(0));
		return null;
	}

	public File[] getSelectedFiles()
	{	
		// An empty selection returns null rather than an empty array.
		if(selectedFiles == null || selectedFiles.size() == 0)
			return null;
		return (File[])(selectedFiles.toArray(new File[selectedFiles.size()]));
	}

	public boolean isAcceptAllFileFilterUsed()
	{
		return useAcceptAllFileFilter;
	}

	public boolean isDirectorySelectionEnabled()
	{
		// True for DIRECTORIES_ONLY, FILES_AND_DIRECTORIES or any other mode value that is not
		// FILES_ONLY.
		if(fileSelectionMode != JFileChooser.FILES_ONLY)
			return true;
		return false;
	}

	public boolean isFileHidingEnabled()
	{
		return false;
	}

	public boolean isFileSelectionEnabled()
	{
		// True for FILES_ONLY, FILES_AND_DIRECTORIES or any other mode value that is not
		// DIRECTORIES_ONLY.
		if(fileSelectionMode != JFileChooser.DIRECTORIES_ONLY)
			return true;
		return false;
	}


	public boolean isMultiSelectionEnabled()
	{
		return multiSelectionEnabled;
	}

	public boolean removeChoosableFileFilter(FileFilter filter)
	{
		// Leaves currentFilter as it is, so removing the current filter makes getFileFilterIndex
		// return -1.
		return choosableFileFilters.remove(filter);
	}

	public void resetChoosableFileFilters()
	{
		// Leaves the list as just the accept-all filter, selected; the call below then finds it
		// present and does not add it twice.
		choosableFileFilters.clear();
		choosableFileFilters.add(acceptAllFileFilter);
		currentFilter = acceptAllFileFilter;
		setAcceptAllFileFilterUsed(true);
	}

	public void setAcceptAllFileFilterUsed(boolean used)
	{
		useAcceptAllFileFilter = used;
		if(used)
		{
			if(!choosableFileFilters.contains(acceptAllFileFilter))
				choosableFileFilters.add(acceptAllFileFilter);
			currentFilter = acceptAllFileFilter;
		}
		else
		{
			// When accept-all is turned off, a current accept-all falls back to the first
			// remaining filter, e.g. list [html, accept-all] becomes [html] with html current;
			// with nothing left the current filter becomes null.
			choosableFileFilters.remove(acceptAllFileFilter);
			if(currentFilter == acceptAllFileFilter)
			{
				if(choosableFileFilters.size() > 0)
					currentFilter = (FileFilter)choosableFileFilters.firstElement();
				else
					currentFilter = null;
			}
		}
	}

	public void setApproveButtonText(String approveButtonText)
	{
	}

	/**
	* Doesn't do anything.
	**/
	public void setControlButtonsAreShown(boolean b)
	{
	}

	public void setCurrentDirectory(File dir)
	{
		System.out.println("Setting current directory: "+dir);
		currentDirectory = dir;
	}
	
	public void setDialogTitle(String dialogTitle)
	{
		this.dialogTitle=dialogTitle;
	}

	public void setFileFilter(FileFilter filter)
	{
		// An unknown filter is inserted at the front before being made current; one already in the
		// list keeps its position.
		if(!choosableFileFilters.contains(filter))
			choosableFileFilters.add(0, filter);
		currentFilter = filter;
	}

	/** 
	 * Does nothing in this object.
	 **/
	public void setFileHidingEnabled(boolean enabled)
	{
	}

	public void setFileSelectionMode(int mode)
	{
		// Any int is stored unchecked; the two selection-enabled methods read it.
		fileSelectionMode = mode;
	}

	public void setMultiSelectionEnabled(boolean b)
	{
		multiSelectionEnabled=b;
	}

	public void setSelectedFile(File file)
	{
		// Wraps the single file in a fresh vector so getSelectedFile sees exactly one entry.
		Vector files = new Vector();
		files.add(file);
		setSelectedFiles(files);
	}

	public void setSelectedFiles(File[] selectedFiles)
	{
		// Copies the array into a new vector; a null array makes Arrays.asList throw.
		setSelectedFiles(new Vector(Arrays.asList(selectedFiles)));
	}

	/*
	 * Not implemented.
	**/
	public int showDialog(Component parent, String approveButtonText)
	  throws HeadlessException
	{
		throw new UnsupportedOperationException("VistaFileChooser.showDialog");
	}

	public int showOpenDialog(Component parent)
	  throws HeadlessException
	{
		try
		{	
			// The parent stays disabled while the native dialog runs and is re-enabled in finally,
			// even when the native call throws.
			if(parent != null) parent.setEnabled(false);
			int value;
			// Any result other than APPROVE_OPTION is reported as CANCEL_OPTION.
			if((value = handleOpenDialog(parent)) != JFileChooser.APPROVE_OPTION)
			  return JFileChooser.CANCEL_OPTION;
		}
		catch(Exception e)
		{
			// Exceptions are reported through ErrorManager and turned into ERROR_OPTION instead of
			// propagating.
			ErrorManager.printOnce(e);
			return JFileChooser.ERROR_OPTION;		
		}
		finally
		{
			if(parent != null) parent.setEnabled(true);
		}
		return JFileChooser.APPROVE_OPTION;
	}
	
	public VistaFileChooser()
	{
		// Loads the native library only while the flag reads 0; setting it to 1 stops later
		// default-constructed instances from loading it again.
		synchronized(DLL_LOCK)
		{
			if(DLL_LOCK.intValue() == 0)
			{
				System.loadLibrary("VistaPkg");
				DLL_LOCK = new Integer(1);
			}
		}
		resetChoosableFileFilters();
	}
	
	public VistaFileChooser(String directory)
	{
		// A relative path string becomes absolute only when getCurrentDirectoryString
		// canonicalizes it.
		this(new File(directory));
	}
	
	public VistaFileChooser(File directory)
	{
		synchronized(DLL_LOCK)
		{
			if(DLL_LOCK.intValue() == 0)
			{
				System.loadLibrary("VistaPkg");
			}
		}
		resetChoosableFileFilters();
		// Set after the reset, which does not touch the directory, so the given directory becomes
		// the start directory.
		currentDirectory = directory;
	}
	
	public int showSaveDialog(Component parent)
	{
		try
		{
			if(parent != null) parent.setEnabled(false);
			int value;
			// Same contract as showOpenDialog: the parent is disabled during the native call,
			// non-approve results become CANCEL_OPTION and exceptions become ERROR_OPTION.
			if((value = handleSaveDialog(parent)) != JFileChooser.APPROVE_OPTION)
			  return JFileChooser.CANCEL_OPTION;
		}
		catch(Exception e)
		{
			ErrorManager.printOnce(e);
			return JFileChooser.ERROR_OPTION;		
		}
		finally
		{
			if(parent != null) parent.setEnabled(true);
		}
		return JFileChooser.APPROVE_OPTION;
	}

	protected native int handleOpenDialog(Component component);
	protected native int handleSaveDialog(Component component);

    /**
     * Manual demo: with no argument all three groups run, while an argument of open, folder or
     * save runs just that group and prints the chosen files.
     */
    public static void main(String[] args)
    {
  	    JFrame frame = new JFrame("JavaWindow");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);

	    boolean showOpenDialogs = args.length==0 || args[0].equals("open");
	    boolean showFolderDialogs =
	        args.length == 0 || args[0].equals("folder");
	    boolean showSaveDialogs = args.length == 0 || args[0].equals("save");

	    if(showOpenDialogs)
	    {
		    VistaFileChooser c = new VistaFileChooser();
		    c.showOpenDialog(frame);
			if(c.getSelectedFiles()!=null)
			{
			    System.out.println("My Files: "+
			      c.getSelectedFiles().length);
			    for(int i=0; i < c.getSelectedFiles().length; i++)
			    {
				    System.out.print(c.getSelectedFiles()[i].getAbsolutePath()+" ");
				}
				System.out.println();
			}

			// The second round on the same chooser turns on multi-selection and puts the new
			// filter ahead of accept-all.
			c.setMultiSelectionEnabled(true);
			c.setDialogTitle("Open File Again");
			c.addChoosableFileFilter(new SuffixFileFilter(
				new String[]{"exe","gif","jpg"}, "Image files"));
	   	    c.showOpenDialog(frame);
			if(c.getSelectedFiles()!=null)
			{
			    System.out.println("My Files: "+
			      c.getSelectedFiles().length);
			    for(int i=0; i < c.getSelectedFiles().length; i++)
			    {
				    System.out.print(c.getSelectedFiles()[i].getAbsolutePath()+" ");
				}
				System.out.println();
			}
		}

	    if(showFolderDialogs)
	    {
		    VistaFileChooser c = new VistaFileChooser();
	   	    c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		    c.showOpenDialog(frame);
			if(c.getSelectedFiles()!=null)
			{
			    System.out.println("My Files: "+
			      c.getSelectedFiles().length);
			    for(int i=0; i < c.getSelectedFiles().length; i++)
			    {
				    System.out.print(c.getSelectedFiles()[i].getName()+" ");
				}
				System.out.println();
			}

		    c.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			c.setDialogTitle("My Title!");
			c.setCurrentDirectory(new File("c:\\dev"));
			c.addChoosableFileFilter(new SuffixFileFilter("html"));
	   	    c.showOpenDialog(frame);
			if(c.getSelectedFiles()!=null)
			{
			    System.out.println("My Files: "+
			      c.getSelectedFiles().length);
			    for(int i=0; i < c.getSelectedFiles().length; i++)
			    {
				    System.out.print(c.getSelectedFiles()[i].getName()+" ");
				}
				System.out.println();
			}
	    }

	    if(showSaveDialogs)
	    {
		    VistaFileChooser c = new VistaFileChooser();
		    c.addChoosableFileFilter(new SuffixFileFilter("html"));
	   	    c.showSaveDialog(frame);
			if(c.getSelectedFiles()!=null)
			{
			    System.out.println("My Files: "+
			      c.getSelectedFiles().length);
			    for(int i=0; i < c.getSelectedFiles().length; i++)
			    {
				    System.out.print(c.getSelectedFiles()[i].getAbsolutePath()+" ");
				}
				System.out.println();
			}
		}

		frame.dispose();
    }


	protected void setSelectedFiles(Vector files)
	{
		// Keeps the given vector itself, so later changes to it show in the getters.
		selectedFiles = files;
	}

	protected void setSelectedFiles(String [] filenames)
	{
		// Builds File objects from raw path strings in their given order and stores them as the
		// selection.
		Vector files = new Vector();
		for(int i=0; i < filenames.length; i++)
		{
			File file = new File(filenames[i]);
			if(file != null)
			{
				files.add(file);
			}
		}
		setSelectedFiles(files);
	}

	protected boolean acceptFile(int selectedFilter, String filepath)
	{
		System.out.println("in acceptFile "+
		  selectedFilter+ " " + filepath);
		File file = new File(filepath);
		// Directories pass whatever filter is selected.
		if(file.isDirectory()) return true;
		// An index past the end of the list accepts the file, e.g. index 3 with two filters
		// returns true.
		if(choosableFileFilters.size() > selectedFilter)
			return ((FileFilter)choosableFileFilters.elementAt(selectedFilter)).accept(file);
		else return true;
	}

	protected String[][] getFileFilters()
	{
		FileFilter[] filters = getChoosableFileFilters();
		// Builds one {description, pattern} pair per filter in list order; if getSuffixes gives
		// gif and jpg, the pattern is "*.gif;*.jpg".
		String[][] filterArray = new String[filters.length][];
		
		for(int i=0; i < filters.length; i++)
		{
			filterArray[i] = new String[2];
			filterArray[i][0] = filters[i].getDescription();
			
			String [] suffixes = SuffixFileFilter.getSuffixes(filters[i]);
			// A filter with no suffixes still gets a pair, with an empty pattern, after the
			// message is printed.
			if(suffixes.length == 0)
			{
				System.out.println("Cannot generate extension pattern for "+filters[i].getClass().getName());
			}
			String pattern = "";
			for(int j=0; j < suffixes.length; j++)
			{
				if(j > 0) 
				{
					pattern += ";";
				}
				pattern += "*."+suffixes[j];
			}
			filterArray[i][1] = pattern;
			System.out.println(
			  ""+filterArray[i][0]+ " " + filterArray[i][1]);
		}
		return filterArray;
	}

	protected String getFileFilterString()
	{
		String filterString = "";
		
		String[][] filters = getFileFilters();
		// Each filter adds description, NUL, pattern, NUL, and one more NUL ends the string; a
		// single pair ("Images", "*.gif") gives "Images\0*.gif\0\0", and an empty list gives just
		// "\0".
		for(int i=0; i < filters.length; i++) {
			filterString += filters[i][0];
			filterString += '\0'; //seperator b/t filter name and pattern
			filterString += filters[i][1];
			filterString += '\0'; //seperator b/t different filter patterns
		}
		filterString += '\0'; //extra null at end
		
		return filterString;
	}

	/**
	* Base 0.
	**/
	protected int getFileFilterIndex()
	{
		// Looks up the current filter by position; on a fresh chooser with one added filter the
		// list is [added, accept-all] and the result is 1, while a null or removed current filter
		// gives -1.
		return choosableFileFilters.indexOf(currentFilter);
	}

	/**
	 * Listeners are discarded, so this class sends no property change events.
	 */
	public void addPropertyChangeListener(java.beans.PropertyChangeListener listener)
	{
	}

	/**
	 * This and the remaining Swing-style hooks below either return null or do nothing.
	 */
	public FileChooserUI getUI()
	{
		return null;
	}


	public void putClientProperty(String str, Boolean value)
	{
	}

	public void rescanCurrentDirectory()
	{
	}

	public void setLocale(java.util.Locale locale)
	{
	}

	public void updateUI()
	{
	}
	
}
