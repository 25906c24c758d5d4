/*
 * Standalone Swing panel that browses folders of images and text files and inserts the chosen file
 * into the frame's document. The constructor collects root folders from preferences, lays out a
 * home/back toolbar, a title label, a sorted drag-capable list and Add/Browse buttons, then fills
 * the list with populateList(null). populateList rebuilds the model for one directory or for the
 * roots, then starts a background thread that calls updateIcon on each label in turn. The shared
 * lock, the volatile continueToUpdate flag and a join stop the previous icon thread before the
 * model is cleared. Double-click, Enter and the Add button all reach itemSelected, which either
 * opens a folder or calls frame.addClipart. A drag overrides the image.scaling and drop.key
 * preferences until the drop ends.
 */
package com.t4l.ib.pixie;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.border.RoundedBorder;
import com.t4l.datatransfer.FileTransferable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.ib.ImageBlender;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.job.Job;
import com.t4l.plaf.ListCellRendererUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.DragList;
import com.t4l.swing.FileLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.library.LibraryFileLabelComparator;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PixieLibraryPanel_org extends JPanel
{
	/**
	 * Loaded once, from the index.properties of the first directory opened, and then reused as the
	 * label strings for every later directory.
	 */
	Strings strings; 
	/**
	 * Loaded on the first updateControls call from the index.properties beside the current
	 * directory; used to localize the folder name in the title.
	 */
	Strings labelstrings; 
	String OPEN_DIRECTORY = "Open";
	String ADD_TO_PAGE = "Add to Page";
	PixieFrame frame;
	DocumentManager doc;
	SelectionModel selectionModel;
	String HOME_KEY = "home";
	JButton homeButton;
	JButton backButton;
	JLabel currentLabel = new JLabel("Library");
	JScrollPane scrollingList; 
	DragListSticker list;
	SortedListModel model;
	String[] groups;
	/**
	 * Null while the roots are shown; otherwise the directory whose contents fill the list.
	 */
	File currentDirectory;
	/**
	 * Set only when exactly one root exists; that root then acts as home, and home/back stay
	 * disabled while it is shown.
	 */
	String homeDirectory;
	/**
	 * Root folders, with specialFoldersParents holding each root's parent at the same index; back
	 * navigation uses the parents to tell when it would climb above a root.
	 */
	Vector specialFolders = new Vector();
	Vector specialFoldersParents = new Vector();
	
	 FilenameFilter combinedFilter = new CombinedFilenameFilter(
             new FilenameFilter[] { Tech4Learning.getGraphicFileFilter(),
             new SuffixFileFilter(new String[] { "txt", "rtf" }) },
             "Supported Images");
	
    JButton addSticker;
    JButton browseSticker;
    /**
     * Edge length in pixels of the square list icons; replaced by setListIconSize.
     */
    int DEFAULT_ICON_SIZE = 44;
    
    /**
     * Held by populateList so that stopping the icon thread and rebuilding the model are not
     * interleaved between callers.
     */
    private final Object synchronizationLock = new Object();
    
    RoundedBorder roundedBorder;
    
    ChangeListener changeListener = new ChangeListener()
    {
    	public void stateChanged(ChangeEvent e)
    	{
    		boolean enable = (e.getSource()==frame.getSelectionModel());
    	}
    };
    
    ActionListener actionListener = new ActionListener()
    {
    	public void actionPerformed(ActionEvent e)
    	{
            // The Add button and list activation take the same path, acting on the current
            // selection.
            if (e.getSource()==addSticker)
            {
                itemSelected(null);
            }
            else if (e.getSource()==browseSticker)
            {
            	File file = MiscIO.openFileDialog(null,PixieLibraryPanel_org.this.frame, Tech4Learning.getGraphicImageFileFilter(),"Pixie Files");
            	// Cancelling the dialog throws UserCancelledException, so addClipart is reached
            	// only with a chosen file; the null point leaves placement to the frame.
            	if (file==null)
            		throw new UserCancelledException();
            	
            		frame.addClipart(file,null);
            }
            else if (e.getSource()==list)
            {
                itemSelected(null);
            }
            else if (e.getSource()==backButton)
            {
            	if (currentDirectory!=null)
            	{
            		File parent = currentDirectory.getParentFile();
            		// If the parent is the parent of a root, going up would leave the roots, so
            		// the root list is shown instead. Example: root /u/Pictures, current
            		// /u/Pictures gives parent /u, which is in the list, so the roots are shown.
            		if (specialFoldersParents.contains(parent))
            		{
            			populateList(null);
            		}
            		else
            			populateList(parent.getAbsolutePath());
            		
            	}
            		
            }
            else if (e.getSource()==homeButton)
            {
            	populateList(null);
            }
    	}
    };
    Color bkgnd = ImageBlender.LIGHT_ORANGE;
    private void updateControls()
    {
    	// True only inside a folder other than the single-root home; at the top level both
    	// navigation buttons are disabled and the title is blank.
    	boolean test = (currentDirectory!=null && !currentDirectory.getAbsolutePath().equals(homeDirectory));
    	homeButton.setEnabled(test);
    	backButton.setEnabled(test);
    	
    	if (test)
    	{
    		String cdir  = currentDirectory.getName();
    		if (labelstrings==null)
    		{
    			labelstrings = Strings.getStrings(new File(currentDirectory.getParentFile()+File.separator+"index.properties"));
    		}
    		
    		if (labelstrings!=null)
    		{
    			String localized = labelstrings.get(cdir);
    			// When no localized entry exists, the plain folder name is kept.
    			if (localized!=null)
    				cdir = localized;
    		}

    		
    		currentLabel.setText(cdir);
    	}
    	else
    		currentLabel.setText("");
    }

    public void update()
    {
    	// Cleared so populateList redoes the single-root check against the rebuilt roots.
    	homeDirectory = null;
    	buildSpecialFolders();
    	populateList(null);
    	
    	
    }
    
     private void buildSpecialFolders()
     {
     	// Both vectors are cleared together so their indexes stay aligned.
     	specialFolders.clear();
     	specialFoldersParents.clear();
     	
    	// My Documents and My Pictures are opt-in (default false), while clip art is included by
    	// default; missing or unreadable folders are skipped.
    	if (PreferenceManager.roaming.getBoolean("pixie.library.mydocuments",false) && com.t4l.io.MiscIO.mydocuments!=null)
    	{
    		File f = new File(com.t4l.io.MiscIO.mydocuments);
    		if (f.exists() && f.canRead()) specialFolders.add(f);
    	}
    	
    	if (PreferenceManager.roaming.getBoolean("pixie.library.mypictures",false) && com.t4l.io.MiscIO.mypictures!=null)
    	{
    		File f = new File(com.t4l.io.MiscIO.mypictures);
    		if (f.exists() && f.canRead()) specialFolders.add(f);
    	}
    	
    	if (PreferenceManager.roaming.getBoolean("pixie.library.clipart",true))
    	{
    		File f = com.t4l.io.MiscIO.getMediaDirectory("Clip Art");
    		if (f!=null && f.exists() && f.canRead()) specialFolders.add(f);
    	}
    	
    	String libKey = "pixie.library.directories";
    	// Every value in the "pixie.library.directories" preference family is treated as a folder
    	// path; the order follows the Properties enumeration.
    	Properties props = PreferenceManager.roaming.getFamily(libKey);
    	Enumeration e = props.keys();
    	while (e.hasMoreElements())
    	{
    		String s = props.getProperty(((String)e.nextElement()));
    		File f  = new File(s);
    		if (f.exists() && f.canRead()) specialFolders.add(f);
    	}
    	
    	// Records each root's parent for the back button's check.
    	for (int i=0;i<specialFolders.size();i++)
    	{
    		Object obj  = specialFolders.get(i);
    		if (obj instanceof File)
    		{
    			File f = (File)obj;	
    			specialFoldersParents.add(f.getParentFile());
    		}
    		else
    			specialFoldersParents.add(null);
    	}
    }
    
    public PixieLibraryPanel_org(PixieFrame frame)
    {
        this.frame = frame;
        doc = frame.getDocumentManager();
        selectionModel = frame.getSelectionModel();
        
                
        roundedBorder = new RoundedBorder(bkgnd);
        setBorder(roundedBorder);
        setBackground(null);
        
        JPanel realContents = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        // realContents is the only child and fills the whole panel in both directions.
        setLayout(new GridBagLayout());
        add(realContents,c);
        
        buildSpecialFolders();

       
        Dimension d = getPreferredSize();
        // Width is fixed at 200 pixels; the height keeps the laid-out preferred value.
        d.width=200;
        setPreferredSize(d);
    	
    	ImageIcon homeIcon = ImageUtilities.getIcon(PixieLibraryPanel.class.getResource("resources/buttonHome.png"));
    	ImageIcon backIcon = ImageUtilities.getIcon(PixieLibraryPanel.class.getResource("resources/buttonBackArrow.png"));
    	
    	backButton = new JButton(backIcon);
    	homeButton = new JButton(homeIcon);

    	backButton.addActionListener(actionListener);
    	homeButton.addActionListener(actionListener);
    	
    	
    	frame.getSelectionModel().addChangeListener(changeListener);
    	
    	model = new SortedListModel();
    	model.setComparator(new LibraryFileLabelComparator());
    	// The list keeps a reference to this panel so its drag code can clear the panel's
    	// selection.
    	list = new DragListSticker(this,model);
        list.setCellRenderer(new ListCellRendererUI());
        
        
        list.setVisibleRowCount(4);
        
        list.setValueIsAdjusting(true);
        
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(
        new ListSelectionListener()
        {
        	public void valueChanged(ListSelectionEvent e)
        	{
        		// With no selection, Add is disabled. Otherwise its label reads Open for a
        		// directory and Add to Page for a file.
        		int idx = list.getSelectedIndex();
        		if (idx<0)
        		{
        			addSticker.setEnabled(false);
        		}
        		else
        		{
        			addSticker.setEnabled(true);
        			
        			Object sel = list.getSelectedValue();
        			if (sel instanceof FileLabel)
        			{
        				File file = ((FileLabel)sel).getFile();
        				if (file.isDirectory())
        					addSticker.setText(OPEN_DIRECTORY);	
        				else
        					addSticker.setText(ADD_TO_PAGE);
        			}
        		}
        	}
        });
        // a double click acts on the selected item
        list.addMouseListener(new MouseAdapter() 
        {
            public void mouseClicked(MouseEvent mouseEvent)
            {
                    Object[] values = list.getSelectedValues();
                    if (values.length<1) return;
                    if (mouseEvent.getClickCount()==2)
                    {
                    	// Builds an event whose source is the list, so actionListener routes it to
                    	// itemSelected; the command text is the selected value's toString.
                    	actionListener.actionPerformed(new ActionEvent(list,ActionEvent.ACTION_FIRST,
                        values[0].toString()));
                     	mouseEvent.consume();
                     }
                    }
        });
        list.addKeyListener(new KeyAdapter()
        {
            public void keyReleased(KeyEvent keyEvent)
            {
                Object[] values = list.getSelectedValues();
                if (values.length<1) return;
                // Enter on key release behaves like a double-click.
                if (keyEvent.getKeyCode()==KeyEvent.VK_ENTER)
                {
                    actionListener.actionPerformed(new ActionEvent(list,ActionEvent.ACTION_FIRST,
                        values[0].toString()));
                    keyEvent.consume();
                }
            }
        });
        list.setAutoscrolls(false);
       scrollingList = new JScrollPane(list);
       // With no horizontal scroll bar, long names do not widen the panel.
       scrollingList.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
       scrollingList.setAutoscrolls(false);

        addSticker = new JButton(OPEN_DIRECTORY);
        addSticker.setEnabled(false);
        addSticker.addActionListener(actionListener);
        
        browseSticker = new JButton("Browse...");
        browseSticker.setEnabled(true);
        browseSticker.addActionListener(actionListener);
        
    	JToolBar weeToolbar  = new JToolBar();
    	weeToolbar.setFloatable(false);
    	weeToolbar.setBackground(bkgnd);
    	homeButton.setOpaque(false);
    	backButton.setOpaque(false);
    	weeToolbar.add(homeButton);
    	weeToolbar.add(backButton);
    	com.t4l.awt.MiscAWT.tintPanel(weeToolbar,bkgnd);
    	
    	GridBagConstraints gbc = new GridBagConstraints();
  	   gbc.anchor = GridBagConstraints.CENTER;
  	   gbc.fill = GridBagConstraints.HORIZONTAL;
  	   gbc.gridheight = 1;
  	   gbc.gridwidth = 1;
  	   gbc.gridx = 0;
  	   gbc.gridy = 0;
  	   gbc.insets = new Insets(5,5,3,0);
  	   gbc.ipadx = 0;
  	   gbc.ipady = 0;
  	   gbc.weightx = 0;
  	   gbc.weighty = 0;
  	   realContents.add(weeToolbar,gbc);
  	   
  	   // The title label sits beside the toolbar and takes all extra width.
  	   gbc.gridx++;
	   gbc.weightx = 1.0;
	   gbc.anchor = GridBagConstraints.WEST;
	   gbc.fill = GridBagConstraints.NONE;
  	   realContents.add(currentLabel,gbc);
  	   
  	   gbc.insets = new Insets(3,5,3,5);
  	   gbc.fill = GridBagConstraints.BOTH;
  	   gbc.anchor = GridBagConstraints.CENTER;
  	   // The list spans both columns and takes all extra height.
  	   gbc.gridwidth = 2;
  	   gbc.weightx = 0;
  	   gbc.gridx = 0;
  	   gbc.gridy = 1;
  	   gbc.weighty = 1.0;
  	   realContents.add(scrollingList,gbc);
        
        gbc.gridy = 2;
        gbc.weighty = 0.0;
     	gbc.fill = GridBagConstraints.NONE;

  	   JPanel weepanel = new JPanel(new GridLayout(1,0));
  	   weepanel.add(addSticker);
  	   weepanel.add(browseSticker);
 	   
       gbc.fill = GridBagConstraints.NONE;
 	   gbc.gridy = 2;
 	   gbc.weighty = 0.0;
     	
   	   // The Add and Browse buttons share one row in equal-width cells below the list.
   	   realContents.add(weepanel,gbc);
       com.t4l.awt.MiscAWT.tintPanel(realContents,bkgnd);

        // Any exception from the first fill is dropped so the panel is still built; the list is
        // then left as far as it got.
        try
        {
        	populateList(null);
        }
        catch (Exception ex)
        {
        	
        }
    }
  
    /**
     * Disabling clears the selection and turns off every control. Enabling restores home/back
     * through updateControls rather than forcing them on, and Add stays off until the next
     * selection event.
     */
    public void setEnabled(boolean enabled)
    {
        list.setEnabled(enabled);
        browseSticker.setEnabled(enabled);
        if (enabled==false)
        {
        	list.clearSelection();
        	addSticker.setEnabled(enabled);
        }
        if (enabled)
        {
         updateControls();
        }
        else
        {
        	homeButton.setEnabled(enabled);
        	backButton.setEnabled(enabled);
        }
    }
        
	public boolean isAvailable()
	{
		// Reports true when the list holds at least one entry.
		if (model.getSize()!=0) return true;
		return false;
	}
    
    private String populateList(String path)
    {
    	synchronized (synchronizationLock)
    	{
    	// Clearing the flag makes the running icon thread leave its loop; join then waits for it,
    	// and an interrupt during the wait is re-flagged on this thread.
    	continueToUpdate = false;
    	if (iconThread!=null)
    	{
    		try
    		{
    			iconThread.join();
    		}
    		catch (InterruptedException ex)
    		{
    			Thread.currentThread().interrupt();
    		}
    	}
    	
    	model.removeAllElements();
    	list.clearSelection();
        	FileLabel fl = null;
        	int p = 0;
        	
        	File[] dlist = null;
        	Strings directoryStrings = null;
        	
        	// Any non-null path other than HOME_KEY lists that directory. A missing path or a
        	// non-directory returns with the model already emptied and currentDirectory unchanged.
        	if (path!=null && path!=HOME_KEY)
        	{
	        	File dir  = new File(path);
	        	if (dir.exists()==false)
	        	{
	        		return null;
	        	}
	        	
	        	if (dir.isDirectory()==false)
	        	{
	        		return null;
	        	}
	        	if (strings==null)
	    		{
	        		strings = Strings.getStrings(new File(dir+File.separator+"index.properties"));
	    		}
	    		directoryStrings = strings;
	        	
	        	dlist = dir.listFiles();
	        	
	        	currentDirectory = dir;
        	}
        	else
        	{
        		// Root mode: with exactly one root, that root becomes home and the method recurses
        		// with its path. The recursion re-enters the same lock, which Java allows.
        		dlist = (File[])specialFolders.toArray(new File[specialFolders.size()]);
        		
        		currentDirectory = null;
        		homeDirectory = null;
        		if (dlist.length==1)
        		{
        			homeDirectory = dlist[0].getAbsolutePath();
        			return populateList(homeDirectory);
        		}
        	}
       
            updateControls();
        	// listFiles returns null on an I/O error, which leaves an empty list and no icon
        	// thread.
        	if (dlist==null) return null;
        	
        	//now create all the fileLabels that will be in the list
        	updateIconVector.clear();
        	for (int i=0;i<dlist.length;i++)
        	{
        		File file = dlist[i];
        	
        		String name = file.getName();
        		// Hidden files and the folder icon file named by FileLabel.INDEX_ICON are not
        		// listed.
        		if (!file.isHidden() && !name.equals(FileLabel.INDEX_ICON))
        		{
        			// Directories and images accepted by ImageUtilities are listed first; any
        			// other file must pass combinedFilter.
        			if (file.isDirectory() || ImageUtilities.accepts(file))
        			{
        						fl = new FileLabel(file,directoryStrings);
        			
	        				model.add(fl);
        			}
        			else if (combinedFilter.accept(file.getParentFile(),file.getName()))
        			{
        						fl = new FileLabel(file,directoryStrings);
        				
        				
        						model.add(fl);
        			}
        		}
        	}
        	// Copies from the sorted model, so icons load in display order rather than directory
        	// order.
        	for (int i=0;i<model.getSize();i++)
        	{
        		updateIconVector.add(model.getElementAt(i));
        	}
        	list.updateUI();
        	//scroll back to the top of the list
        	SwingUtilities.invokeLater(new Runnable(){ public void run(){
        		list.scrollRectToVisible(new Rectangle(0,0,0,0));
        		}});
        	
        	// The flag is set before the thread starts, and the thread is stored so the next call
        	// can join it.
        	continueToUpdate = true;
        	Thread t = new Thread(updateIconRunnable);
        	iconThread = t;
        	t.start();
    	}
    	// Every path returns null; callers use the method only for its side effects.
    	return null;
    }

    public void setListFontSize(float fontSize)
    {
        list.setFont(list.getFont().deriveFont(fontSize));
    }
    
    public void setListIconSize(int iconSize)
    {
        // A size of zero or less is stored but rescales nothing. Otherwise every entry is taken as
        // a FileLabel with an ImageIcon and redrawn as a size-by-size square using SCALE_FAST.
        DEFAULT_ICON_SIZE = iconSize;
        if (DEFAULT_ICON_SIZE>0)
         {
            int size = list.getModel().getSize();
            for (int i=0;i<size;i++)
            {
                FileLabel item = (FileLabel)list.getModel().getElementAt(i);
                java.awt.Image image  = ((ImageIcon)item.getIcon()).getImage();
                ImageIcon icon = new ImageIcon(image.getScaledInstance(DEFAULT_ICON_SIZE,
                    DEFAULT_ICON_SIZE,java.awt.Image.SCALE_FAST));
                item.setIcon(icon);
            }
        }
        
    }
   
    /**
     *****************************************************************************************************************
     * EVENTS & ACTIONS
     *****************************************************************************************************************
     */
    
    private void itemSelected(Point2D point)
    {
       // With single selection the loop runs once. A directory opens in the list and stops the
       // loop; a file goes to addClipart at the given point, which is null from buttons and keys.
       if (list.getSelectedIndex()<0)
            return;
        
        int[] idx = list.getSelectedIndices();
        for (int i=0;i<idx.length;i++)
        {
        	Object sel = list.getSelectedValue();
        	if (sel instanceof FileLabel)
        	{
        		File file = ((FileLabel)sel).getFile();
        		//navigate
        		if (file.isDirectory())
        		{
        			populateList(file.getAbsolutePath());
        			return;
        		}
        		
        		frame.addClipart(file,point);
        	}
        }
        
    }
	
	
	Vector updateIconVector = new Vector();
	volatile boolean continueToUpdate = true;
	Thread iconThread;
	
	/**
	 * Walks the labels from index 0, loading each icon and repainting the whole list. It stops
	 * past the last label or when populateList clears continueToUpdate, and the volatile flag
	 * makes that clear visible to this thread.
	 */
	Runnable updateIconRunnable = new Runnable()
	{
		public void run()
		{
			int index=0;
			
			while(continueToUpdate)
			{
				if (index<updateIconVector.size())
				{
					FileLabel f = (FileLabel)updateIconVector.get(index);
			    	f.updateIcon();
			    	list.repaint();
		    	}
		    	else
		    		continueToUpdate = false;
		    	
		    	index++;
		    }
		}
	};
	

	/**
	 * Same walk as updateIconRunnable, but it repaints only the updated label's cell when getIndex
	 * finds it, and falls back to a full repaint otherwise; the priority is 0.
	 */
	Job updateIconJob = new com.t4l.job.Job()
	{
		public void run()
		{
			int index=0;
			while(continueToUpdate)
			{
				if (index<updateIconVector.size())
				{
					FileLabel f = (FileLabel)updateIconVector.get(index);
			    	f.updateIcon();
			    	int a = getIndex(f, list);
					if (a != -1) 
					{
						list.repaint(list.getCellBounds(a, a));
					} 
					else 
					{
						list.repaint();
					}
		    	}
		    	else
		    		continueToUpdate = false;
		    	
		    	index++;
		    }
		}
		
		public int getPriority()
		{
			return 0;
		}
	};
	
	/**
	 * Linear search by equals; returns -1 when the object is not in the model.
	 */
	private int getIndex(Object obj,JList list) 
	{
		ListModel model = list.getModel();
		int size = model.getSize();
		
		for (int i = 0; i < size; i++) 
		{
			if (model.getElementAt(i).equals(obj)) 
			{
			  return i;
			}
		}
		return -1;
	}
    
    static class DragListSticker extends DragList
    {
        Point clickLoc;
        /**
         * The drop.key value saved when a drag starts, written back when it ends.
         */
        int ndocpref;
        final PixieLibraryPanel_org panel;
        
        public DragListSticker(PixieLibraryPanel_org panel,ListModel model)
        {
            super(model);
            this.panel = panel;
        }

    	/**
    	 * restores the scaling and drop preferences once the drag has ended
    	 */

    	public void dragDropEnd(java.awt.dnd.DragSourceDropEvent e)
    	{
    		super.dragDropEnd(e);
    		// After any drop, image.scaling returns to 0 and drop.key to the value saved at drag
    		// start.
    		PreferenceManager.roaming.setInt("image.scaling", 0);
    		PreferenceManager.roaming.setInt("drop.key",ndocpref);
        }

    	/**
    	 * starts dragging the selected file and temporarily overrides the scaling and drop preferences
    	 */

    	public void dragGestureRecognized(DragGestureEvent e)
    	{
    		Object selected = getSelectedValue();
    		if (selected==null) return;
    		if (selected instanceof FileLabel)
    		{
    			File file = ((FileLabel)selected).getFile();
    			
    			// Only regular files start a drag; selected folders are ignored.
    			if (file.isFile())
    			{	
    				panel.list.clearSelection();
    				FileTransferable transferable = new FileTransferable(
    						file,com.t4l.io.MimeTypes.getMimeType(file),false);
    				
    				dragSource.startDrag(e,DragSource.DefaultMoveDrop, transferable, this);

    				// While dragging, image.scaling takes the image.scaling.saved value (default
    				// 1), and drop.key is saved and then forced to 0.
    				int scalepref = PreferenceManager.roaming.getInt("image.scaling.saved", 1);
    				PreferenceManager.roaming.setInt("image.scaling",scalepref); 
    			
    				ndocpref = PreferenceManager.roaming.getInt("drop.key",1);
    				PreferenceManager.roaming.setInt("drop.key",0);
    			}
    		}
    	}
    	private boolean isDragImageSupported()
    	{
    		// Reads the toolkit's desktop property; returns false when it is absent or not a
    		// Boolean.
    		Object supported = Toolkit.getDefaultToolkit().getDesktopProperty("DnD.isDragImageSupported");
    		if (supported!=null && supported instanceof Boolean)
    			return ((Boolean)supported).booleanValue();
    		
    		return false;
    	}
    }
}
