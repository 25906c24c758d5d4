package com.t4l.swing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.util.ActionList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;

import org.junit.Test;

/**
 * The frames turn toolbar buttons on and off by their actions; a popup button, which has no
 * action of its own, must not hide the buttons after it nor the items of its menu.
 */
public class ToolbarTest {
	@Test
	public void findsButtonsByActionPastPopupButtons() {
		ActionList actions = new ActionList(false, null) {
			public String getResourceFilePath() {
				return "com/t4l/ib/resources/actionlist";
			}
			public ImageIcon getPopupArrowIcon() {
				return null;
			}
		};
		AbstractAction show = actions.makeAction("show", null);
		AbstractAction showDefault = actions.makeAction("showDefault", null);
		AbstractAction revert = actions.makeAction("revert", null);
		Toolbar t = new Toolbar();
		// The popup button for show, with showDefault as its menu item, comes before revert, so
		// the search has to get past it.
		t.add(actions.makeToolbarPopup(show, new AbstractAction[] { showDefault }, null, false));
		AbstractButton revertButton = actions.makeToolbarButton(revert, false, false);
		t.add(revertButton);
		// setEnabled returns true when it finds a button or menu item for the action.
		assertTrue(t.setEnabled(revert, false));
		assertFalse(revertButton.isEnabled());
		assertTrue(t.setEnabled(showDefault, false));
		// The popup carries no action of its own, so show is not found.
		assertFalse(t.setEnabled(show, false));
	}
}
