package com.t4l.plaf;

import com.t4l.editor.widgets.ScrollingListWidget;

/**
 * Draws list entries that are JLabels with their text, icon and disabled icon, padded by an
 * inset and with the suite's selection colours; a disabled list shows no selection. The
 * renderer of ScrollingListWidget, for lists outside a widget.
 */
public class ListCellRendererUI extends ScrollingListWidget.ListCellRendererUI {

	public ListCellRendererUI() {
		// Built with no widget, as this renderer serves lists outside a ScrollingListWidget.
		super(null);
	}
}
