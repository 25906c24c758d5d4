/*
 * Keeps the frame's layout in step with its bounds: each resize reruns the owner's window-height
 * and toolbar-width checks and revalidates the matching panel only when a check returns true,
 * while a move reruns only the toolbar-width check.
 */
package com.t4l.ib;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;

/**
 * A resize listener for ImageBlenderFrame.
 */
final class FrameResizeListener extends ComponentAdapter {
    final ImageBlenderFrame owner;

    FrameResizeListener(ImageBlenderFrame owner) {
        this.owner = owner;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        if (owner.checkWindowHeight()) {
            ((JPanel) owner.stopper.getParent()).revalidate();
        }
        if (owner.checkToolbarWidth()) {
            ((JPanel) owner.getContentPane()).revalidate();
        }
    }

    @Override
    public void componentMoved(ComponentEvent e) {
        if (owner.checkToolbarWidth()) {
            ((JPanel) owner.getContentPane()).revalidate();
        }
    }
}
