/*
 * Sets up the shared library panel for this application with a light-orange background and border
 * and a list-only view. It turns off searching, the media server, folder dragging and the other
 * optional sources, and leaves browsing on. The constructor writes LIST_MODE into roaming
 * preferences, and getViewMode reads that value back, so the list view is what gets restored.
 * Files are filtered by the graphic-image filter combined with a txt/rtf suffix filter.
 */
package com.t4l.ib.pixie;

import com.t4l.Tech4Learning;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.ImageBlender;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.library.LibraryPanel;

import java.awt.Color;
import java.io.FilenameFilter;

public class PixieLibraryPanel extends LibraryPanel {

	/**
	 * Combines the platform graphic-image filter with a suffix filter for txt and rtf under the
	 * label "Supported Images"; getSupportedFilenameFilter hands this same instance to the base
	 * panel.
	 */
	FilenameFilter combinedFilter = new CombinedFilenameFilter(
	        new FilenameFilter[] { Tech4Learning.getGraphicImageFileFilter(),
	        new SuffixFileFilter(new String[] { "txt", "rtf" }) },
	        "Supported Images");

	public PixieLibraryPanel(ApplicationFrame frame) {
		super(frame,false,true);
		// Runs after the super constructor, so the stored mode is LIST_MODE before getViewMode is
		// first asked.
		PreferenceManager.roaming.setInt(MODE_KEY, LIST_MODE);
		
	}
	
	
	/* (non-Javadoc)
	 * @see com.t4l.swing.library.LibraryPanel#getBackgroundColor()
	 */
	protected Color getBackgroundColor() {
		return ImageBlender.LIGHT_ORANGE;
	}


	/* (non-Javadoc)
	 * @see com.t4l.swing.library.LibraryPanel#getBorderColor()
	 */
	protected Color getBorderColor() {
		return ImageBlender.LIGHT_ORANGE;
	}


	/* (non-Javadoc)
	 * @see com.t4l.swing.library.LibraryPanel#buildSpecialFolders()
	 */
	public void buildSpecialFolders() throws Exception
	{
		super.buildSpecialFolders();
	}


	/* (non-Javadoc)
	 * @see com.t4l.swing.library.LibraryPanel#allowSearching()
	 */
	public boolean allowSearching() {
		
		return false;
	}


	/* (non-Javadoc)
	 * @see com.t4l.swing.library.LibraryPanel#allowMediaServer()
	 */
	public boolean allowMediaServer() {
		
		return false;
	}


	/* (non-Javadoc)
	 * @see com.t4l.swing.library.LibraryPanel#allowBrowsing()
	 */
	protected boolean allowBrowsing() {
		
		return true;
	}


	/* (non-Javadoc)
	 * @see com.t4l.swing.library.LibraryPanel#allowDraggingFolders()
	 */
	protected boolean allowDraggingFolders() {
		
		return false;
	}


	/* (non-Javadoc)
	 * @see com.t4l.swing.library.LibraryPanel#allowIPhoto()
	 */
	protected boolean allowIPhoto() {
		return false;
	}


	/* (non-Javadoc)
	 * @see com.t4l.swing.library.LibraryPanel#allowITunes()
	 */
	protected boolean allowITunes() {
		return false;
	}


	/* (non-Javadoc)
	 * @see com.t4l.swing.library.LibraryPanel#allowPics4Learning()
	 */
	protected boolean allowPics4Learning() {
		return false;
	}


	/* (non-Javadoc)
	 * @see com.t4l.swing.library.LibraryPanel#getRegCode()
	 */
	protected String getRegCode() {
		 // The registration code comes from the PixieRegistrar.global instance.
		 return PixieRegistrar.global.getCode();
	}


	protected FilenameFilter getSupportedFilenameFilter() {
		return combinedFilter;
	}
	
	/**
	 * Starts at -1; each getViewMode call overwrites it with the stored preference.
	 */
	int viewMode = -1;
	public int getViewMode()
	{
		// Defaults to LIST_MODE when no mode has been stored.
		viewMode = PreferenceManager.roaming.getInt(MODE_KEY,LIST_MODE);
		return viewMode;
	}
	public void setViewMode(int mode)
	{
		// The mode argument is ignored; the base class is always given LIST_MODE.
		super.setViewMode(LIST_MODE);
	}
}
