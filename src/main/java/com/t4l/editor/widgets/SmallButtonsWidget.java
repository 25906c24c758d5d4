package com.t4l.editor.widgets;

/**
 * Placeholder type for a row of small buttons; editors only declare fields of it.
 */
public class SmallButtonsWidget {
}
