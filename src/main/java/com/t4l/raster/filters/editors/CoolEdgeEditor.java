/*
 * Builds an editor panel for a CoolEdge filter: a wrapping, single-selection list of "snippet"
 * files from a "Cool Edges" folder, where picking an entry hands its file or URL to the filter
 * through setSrc and notifies change listeners. The constructor creates a SimplePanel, which
 * builds the list model, renderer and scroll pane, finds the folder with findDefaultDirectory and
 * fills the list through populateList. populateList queues each new label in updateIconVector and
 * starts a background thread running updateIconRunnable, which loads the icons one by one and
 * repaints the list. The adjustingControls flag lets updatePanel change the selection itself
 * without the list listener reacting to it.
 */
package com.t4l.raster.filters.editors;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.raster.filters.CoolEdge;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FixedJList;
import com.t4l.util.win32.registry.Registry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CoolEdgeEditor extends ImageFilterEditor {
	
    String SHAPE = "Shape";

    CoolEdge filter;
    JList list;
    JScrollPane scrollingList;
    DefaultListModel model;
    /**
     * Labels waiting for their icons, in the same order as the model; populateList clears and
     * refills it.
     */
    Vector updateIconVector = new Vector();
    int DEFAULT_ICON_SIZE = 41;
    /**
     * Loop flag for the icon runnable; populateList sets it true before each thread start, and the
     * runnable clears it once its index passes the end of the queue.
     */
    boolean continueToUpdate = true;

    // Loads the icons of the queued labels one after another, repainting the list after each.
    Runnable updateIconRunnable = new Runnable() {
        // Walks the queue by index c, loading one icon per pass; the pass that finds c at the
        // queue size clears the flag but still repaints once before the loop ends.
        public void run() {
            int c = 0;
            while (continueToUpdate) {
                if (c < updateIconVector.size()) {
                    FileLabel f = (FileLabel) updateIconVector.get(c);
                    f.updateIcon();
				} else
					continueToUpdate = false;

				list.repaint();
				c++;
			}
		}
	};
	
	SimplePanel simplePanel;


	public CoolEdgeEditor(CoolEdge filter) {
		super(filter);

		this.filter = filter;
		
				
		// The field is still null at this point, so each construction builds a new panel, and
		// building it fills the list.
		if(simplePanel == null){
		    simplePanel = new SimplePanel(this);
		}

	}

	/**
	 * True only while updatePanel changes the selection, so the selection listener ignores those
	 * events.
	 */
	boolean adjustingControls = false;


	static class SimplePanel extends JPanel {

		int listIndex;
		final CoolEdgeEditor owner;


		/**
		 * Acts only when nothing is selected: it selects index 0, then gives the filter that
		 * label's file, or its URL when no file is set, and fires one change event. With an empty
		 * model the selected value is null, so no source is set.
		 */
		public void updatePanel() {
		    owner.adjustingControls = true;

		    if(owner.list.getSelectedIndex()==-1){
			owner.list.setSelectedIndex(0);
			Object obj = owner.list.getSelectedValue ();
			if (obj instanceof FileLabel) {
			    FileLabel fl = (FileLabel) obj;
			    Object str = null;
			    if (fl.getFile() != null)
				str = fl.getFile();
			    else if (fl.getURL() != null)
				str = fl.getURL();

			    owner.filter.setSrc (str);
			    owner.fireChangeListener(new ChangeEvent(this));
			}
		    }

		    owner.adjustingControls = false;
		}

		public SimplePanel(CoolEdgeEditor owner) {
			super(new GridBagLayout());

			this.owner = owner;
			listIndex = -1;

			//Create the list of images and put it in a scroll pane.

			owner.model = new DefaultListModel();
			owner.list = new FixedJList(owner.model);

			owner.list.setCellRenderer (new ListCellRendererUI (owner));
			owner.list.setVisibleRowCount(0);
			owner.list.setValueIsAdjusting(false);
			owner.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			owner.list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			
			owner.list.addListSelectionListener (
			    new ListSelectionListener () {
				public void valueChanged (ListSelectionEvent e) {

				    // Skips events fired mid-adjustment and those caused by updatePanel; a
				    // selected value that is not a FileLabel leaves the filter unchanged.
				    if (e.getValueIsAdjusting () || owner.adjustingControls)
					return;

				    Object obj = owner.list.getSelectedValue ();
				    Object str = null;
				    if (obj instanceof FileLabel)
					{
					    FileLabel fl = (FileLabel) obj;
					    if (fl.getFile() != null)
						str = fl.getFile();
					    else if (fl.getURL() != null)
						str = fl.getURL();
					    owner.filter.setSrc (str);
					    // The event source here is the first changed index, not a component.
					    owner.fireChangeListener(new ChangeEvent(e.getFirstIndex()));
					}
				}
			    });
			
			JScrollPane scrollingList = new JScrollPane(owner.list,
																					 JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
																					 JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);


			// The width comes from the scroll pane's own preferred size, while the height is
			// pinned to 180 for minimum, preferred and maximum, so GridBagLayout does not stretch
			// or squash it vertically.
			scrollingList.validate();
			Dimension d = scrollingList.getPreferredSize ();
			scrollingList.setMinimumSize (new Dimension (d.width, 180));
			scrollingList.setPreferredSize (new Dimension (d.width, 180));
			scrollingList.setMaximumSize (new Dimension (d.width, 180));
			scrollingList.validate ();

			// Now actually lay out the panel...

			GridBagConstraints c = new GridBagConstraints();

			{	    
			    c.fill = GridBagConstraints.NONE;
			    c.insets = normalInsets;

			    c.gridx = 0;
			    c.gridy = 0;
			    c.weightx = 1;
			    c.weighty = 0;
			    c.gridwidth = 2;
			    c.anchor = GridBagConstraints.WEST;
			    this.add(new JLabel(owner.SHAPE), c);
		     }
		    c.fill = GridBagConstraints.BOTH;
		    c.insets = normalInsets;

		    c.gridy ++;
		    c.weighty = 1;
		    c.anchor = GridBagConstraints.CENTER;
		    
		    this.add(scrollingList,c);
		    
		    c.gridy ++;
		    c.gridx = 0;
		    c.gridwidth = GridBagConstraints.REMAINDER;
		    c.weighty = 1;
		    // Filler in the last row; with weighty 1 it shares the spare vertical space with the
		    // list row.
		    this.add(new JPanel(), c);
		    File dir = findDefaultDirectory();
		    // Without the folder the panel stays built but empty, and the problem is reported
		    // through ErrorManager instead of thrown.
		    if(dir == null){
			Exception e = new Exception("Could not find default directory.");
			ErrorManager.println(e);
			return;
		    }

		    owner.populateList(dir);
		}
	}

	/**
	 * Repeats the panel's folder scan without any UI and returns the first non-hidden file with
	 * the snippet suffix, skipping the index icon file. The order comes from listFiles, and the
	 * result is null when no folder or no match is found.
	 */
	public static Object getDefaultEdge (){
	    File dir = findDefaultDirectory();
	    if(dir == null){
		Exception e = new Exception("Could not find default directory.");
		ErrorManager.println(e);
		return null;
	    }
	    File [] dlist = dir.listFiles();
	    if(dlist == null) return null;
	    for (int i = 0; i < dlist.length; i++) {
		File file = dlist[i];
		String name = file.getName();
		if (file.isHidden() || name.equals (FileLabel.INDEX_ICON))
		    continue;
		FilenameFilter f = new SuffixFileFilter (new String[] { "snippet" });
		if (f.accept (file.getParentFile (), file.getName ())) {
		    return file;
		}
	    }

	    return null;
	}

	public JPanel getPanel() {
		return simplePanel;
	}

	public void updatePanel() {
		simplePanel.updatePanel();
	}


	public void setImageFilter(ImageFilter filter) {
		if(filter instanceof CoolEdge)
			this.filter = (CoolEdge)filter;
		else
		    throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
	}

	/**
	 * On Windows, first tries the registry media folder plus "Cool Edges", which must exist, be
	 * readable and be a directory. Failing that, it searches with MiscIO.findFile and returns the
	 * result only if it exists.
	 */
	public static File findDefaultDirectory() {
	    File folder = null;
	    
	    if(OSTricks.usingWindows){
		String path = Registry.getT4LMediaFolder()  + File.separator + "Cool Edges";
		if (path != null) {
		    java.io.File f = new java.io.File (path);
		    if (f.exists() && f.canRead() && f.isDirectory()) 
		    folder = f;
		}		
	    }

	    boolean searchedYet = false;
	    if (folder==null){
		if (!searchedYet) {
		    folder = MiscIO.findFile ("Cool Edges", System.out);
		    searchedYet = true;
		} else
		    folder = MiscIO.findFile ("Cool Edges", null);
	    }

	    if (folder != null) {
		    
		if (folder != null && folder.exists ())
		    return folder;
		return null;
		
	    } else
		return null;
	}

	File currentDir = null;

	/**
	 * The model and icon queue are emptied before the early returns, so a null folder, or the same
	 * folder as currentDir, leaves the list empty.
	 */
	private String populateList(File dir) {
		int p = 0;
		model.removeAllElements ();
		updateIconVector.clear ();

		if (dir == null || dir.equals (currentDir))
		    return null;

		currentDir = dir;

		File[] dlist;
		dlist = null;
		if (!dir.exists())
		    return null;

		if (!dir.isDirectory())
		    return null;


		dlist = dir.listFiles();
		if(dlist == null) return null;
		FilenameFilter filter = null;
		for (int i = 0; i < dlist.length; i++) {
			File file = dlist[i];
			String name = file.getName();
			if (file.isHidden() || name.equals (FileLabel.INDEX_ICON))
				continue;

			// Only names accepted by the "snippet" suffix filter become labels, each added at the
			// same position in the model and in the icon queue.
			filter = new SuffixFileFilter (new String[] { "snippet" });
			if (filter.accept (file.getParentFile (), file.getName ())) {
				FileLabel label = new FileLabel (file, null, false, DEFAULT_ICON_SIZE);
				model.add (p++, label);
				updateIconVector.add (label);
			}
		}

		// Rescales every label's current icon to DEFAULT_ICON_SIZE squares.
		setListIconSize (DEFAULT_ICON_SIZE);
		
		list.updateUI ();
		// Deferred so the scroll to the top-left runs after the UI update above has been
		// processed.
		SwingUtilities.invokeLater (new Runnable() { public void run () {
		    list.scrollRectToVisible (new Rectangle (0,0,0,0)); }});
		// Must be reset before starting, since the previous run left it false and the new thread
		// would otherwise exit at once.
		continueToUpdate = true;
		Thread t = new Thread (updateIconRunnable, "hi");
		t.start ();
		return null;
	}

	/**
	 * Stores s as the new default size; for a positive s, each item's icon is replaced by a
	 * fast-scaled s by s copy, so 41 gives 41×41 whatever the source aspect ratio. Each element
	 * must be a FileLabel whose icon is an ImageIcon, or the casts fail.
	 */
	public void setListIconSize (int s) {
	    int size;
	    DEFAULT_ICON_SIZE = s;
	    if (DEFAULT_ICON_SIZE>0){

		size = list.getModel ().getSize ();
		// Initialize the list items to be scaled down.
		for(int i=0; i<size; i++) {
		    FileLabel item = (FileLabel) list.getModel ().
			getElementAt(i);
		    Image image = ((ImageIcon)item.getIcon ()).getImage();
		    ImageIcon icon= new ImageIcon(image.getScaledInstance(DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE, 
									  Image.SCALE_FAST));

		    item.setIcon(icon);
		}
	    }
	}

	/**
	 * Draws each JLabel value by copying its text, icon and disabled icon onto the default
	 * renderer label, padded by an empty border of inset pixels on every side.
	 */
	static class ListCellRendererUI extends DefaultListCellRenderer {

	    int inset;
	    protected Color selectedColor;
	    protected Color lightSelectedColor;
	    boolean showText;
	    final CoolEdgeEditor owner;
	  
	    public ListCellRendererUI (CoolEdgeEditor owner) {
		this (owner, true);
	    }

	    public ListCellRendererUI (CoolEdgeEditor owner, boolean showText) {
		this.owner = owner;
		inset = 5;
		selectedColor = SystemColor.textHighlight;
		lightSelectedColor = new Color (211, 243, 255);
		this.showText = showText;
		// On Windows the selection background is a fixed RGB color instead of the system text
		// highlight.
		if (OSTricks.usingWindows)
		    selectedColor = new Color (152, 184, 254);
	    }

	    public ListCellRendererUI (CoolEdgeEditor owner, boolean showText, int inset) {
		this (owner, showText);
		this.inset = inset;
	    }

	    public Component getListCellRendererComponent (JList list, Object value, int index, boolean isSelected, boolean hasFocus) {

		// A disabled list draws every cell as unselected.
		if (!list.isEnabled())
		    isSelected = false;

		JLabel label = (JLabel) super.
		    getListCellRendererComponent (list, value, index, isSelected, hasFocus);

		if (value instanceof JLabel) {
		    JLabel t = (JLabel) value;
		    if (showText)
			label.setText(t.getText());
		    else
			label.setText("");
			
		    label.setIcon(t.getIcon());
		    label.setDisabledIcon(t.getDisabledIcon());
		    Border emptyBdr = BorderFactory.
			createEmptyBorder(inset, inset, inset, inset);
		    label.setBorder (emptyBdr);
		    // Selected cells get the highlight background and text colors; all others get the
		    // plain system text colors.
		    label.setBackground (isSelected ? selectedColor : SystemColor.text);
		    label.setForeground (isSelected ? SystemColor.textHighlightText : SystemColor.textText);
		}
		return label;
	    }
	}

}
