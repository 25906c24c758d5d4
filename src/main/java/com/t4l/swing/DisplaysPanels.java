package com.t4l.swing;

import com.t4l.util.Strings;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

/**
 * DisplaysPanels components can display panels
 */

public interface DisplaysPanels {

	/**
	 * Register a panel
	 * @param panel The panel to display
	 * @param idName The internal identifier of the panel
	 * @param title The title of the panel
	 */
	public void registerPanel(JComponent panel, String idName, String title);
	
	/**
	 * Register a panel
	 * @param panel The panel to display
	 * @param idName The internal identifier of the panel
	 * @param ids1 Alternate names of the panel (optional)
	 * @param title The title of the panel
	 * @param toolTip The tooltip of the panel
	 */
	public void registerPanel(JComponent panel, String idName, Strings ids1, String title, String toolTip);
	
	/**
	 * Show this panel (registerPanel must be called first)
	 * @param panel The panel to display
	 * @param idName The internal identifier of the panel
	 * @param title The title of the panel
	 */
	public void showPanel(JComponent panel, String idName, String title);
	
	/**
	 * @return the internal name of the panel currently shown
	 */
	public String getCurrentPanel();

	/** Add a change listener */
	public void addChangeListener(ChangeListener l);
	/** Remove a change listener */
	public void removeChangeListener(ChangeListener l);
}
