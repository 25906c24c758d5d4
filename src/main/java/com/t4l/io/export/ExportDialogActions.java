package com.t4l.io.export;

import com.t4l.Tech4Learning;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.ActionList;
import com.t4l.util.Strings;

import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * The tools of the export dialog's preview: the hand, which moves the
 * preview, and the magnifier, which zooms it.
 */
public class ExportDialogActions extends ActionList {

	public ExportDialogActions(boolean usingMenuIcons, ActionListener delegate) {
		super(usingMenuIcons, delegate);
	}

	public String getResourceFilePath() {
		return "com/t4l/io/export/resources/actionlist";
	}

	public ImageIcon getPopupArrowIcon() {
		return Tech4Learning.getIcon("io/export/resources/popupArrow.png");
	}

	/** A LocalizedToolbarButton, localized by the action's key. */
	public ToolbarButton makeToolbarButton(Action a, boolean iconOnly, boolean toggle) {
		LocalizedToolbarButton b = new LocalizedToolbarButton(a, 2, false, toggle,
				Strings.getStrings(getResourceFilePath()), (String) a.getValue(Action.ACTION_COMMAND_KEY));
		if (iconOnly)
			b.setTextVisible(false);
		return b;
	}

	public final AbstractAction handTool = makeAction("handTool", "io/export/resources/hand.png");
	public final AbstractAction magnifyTool = makeAction("magnifyTool", "io/export/resources/magnify.png");
}
