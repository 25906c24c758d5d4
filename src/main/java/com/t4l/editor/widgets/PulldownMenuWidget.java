package com.t4l.editor.widgets;

/**
 * Placeholder type for a pull-down menu widget; editors only declare fields of it.
 */
public class PulldownMenuWidget {
}
