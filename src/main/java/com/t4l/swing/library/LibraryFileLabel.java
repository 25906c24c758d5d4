/*
 * Shows one LibraryObject as a clickable Swing label. It keeps the per-label state that the
 * library view paints and hit-tests: selected, pressed, previewing and play-pressed flags, plus
 * hotspot and playspot rectangles. The static paint helpers draw the buttons and write their
 * rectangles back into the label, and isHotspotClick and isPlayspotClick later test them. A
 * rectangle is therefore only current after the button was painted while the label was selected.
 * LibraryFileLabelUI paints the label and then the hotspot. Button images are loaded once in the
 * static initializer, and mouse clicks are forwarded to registered ActionListeners as "clicked"
 * events.
 */
package com.t4l.swing.library;

import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FileLabel;
import com.t4l.swing.resources.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicLabelUI;

public class LibraryFileLabel extends FileLabel {

    /*** Instance Variables ***/
    Font nameFieldFont = new Font("Default",
                                  Font.PLAIN,
                                  11);

    LibraryObject lo;
    LibraryFileLabelUI ui;
    /**
     * Tooltip applied when the label is deselected. It is built once from the first text that
     * setToolTipText accepts, unless something resets it to null.
     */
    String tooltip;

    /**
     * A negative count (tracks give -1) leaves the item count out of the tooltip.
     */
    int child_count;

    /*** Constructors ***/

    public LibraryFileLabel(LibraryObject lo) {
        super();

        this.lo = lo;

        // Queried only here, so later changes in the object's children never reach the tooltip.
        child_count = lo.getChildCount();

        setFont(nameFieldFont);
        // The label is both owner and target of its UI delegate, which paints the hotspot after
        // the normal text and icon.
        ui = new LibraryFileLabelUI(this, this);
        setUI(ui);
        addMouseListener(new MouseAdapter() {
            // Forwards each click to the listeners, in the order they were added, with the mouse
            // event's source.
            public void mouseClicked(MouseEvent e) {
                fireActionListeners(new ActionEvent(e.getSource(),
                                                    ActionEvent.ACTION_PERFORMED,
                                                    "clicked"));
            }

            // Release clears only the pressed nudge; the label stays selected.
            public void mouseReleased(MouseEvent e) {
                setPressed(false);
                setSelected(true);
                repaint();
            }

            public void mousePressed(MouseEvent e) {
                setPressed(true);
                setSelected(true);
                repaint();
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            // Hovering selects the label; nothing in these listeners deselects it.
            public void mouseMoved(MouseEvent e) {
                if (e.getSource() instanceof LibraryFileLabel) {
                    LibraryFileLabel.this.setSelected(true);
                    LibraryFileLabel.this.repaint();
                }
            }
        });

        // sanity check on whether the asset is usable
        final Object obj = lo.getObject();
        // A missing or unreadable File, or a path ending in "m4p" in any case, gets a fixed
        // unavailable tooltip through super, which bypasses the decoration in the override. The
        // label is then disabled, so the override refuses every later tooltip and this text stays.
        if (obj instanceof File) {
            final File f = (File) obj;
            if (!f.exists() || !f.canRead()
                                   || f.getAbsolutePath().toLowerCase().endsWith("m4p")) {

                String tip = "Resource is unavailable.";
                super.setToolTipText(tip);
                setEnabled(false);
            }
        }
    }

    /*** Public Methods ***/

    public void setToolTipText(String arg0) {
        // DO NOT set a tool tip if we are disabled
        if (!isEnabled()) { // disabled
            return;
        }
        if (arg0 == null) { // no tool tip set
            return;
        }
        // already set tip same as current...
        if (getToolTipText() != null && getToolTipText().equals(arg0)) {
            return;
        }
        // Only the first accepted text becomes tooltip, with the item count appended in
        // parentheses, using the singular message when the count is exactly 1. For example, "Jazz"
        // with child_count 3 gives "Jazz (3 ", then the Library.DirectoryItems message, then ")".
        // The decorated text appears only when setSelected(false) applies it.
        super.setToolTipText(arg0);
        // add in a little more info... about the number of children contained (if any)
        if (tooltip == null) {
            if (child_count >= 0) {
                if (child_count == 1) {
                    tooltip = new StringBuffer().append(arg0)
                        .append(
                            " ")
                        .append("(")
                        .append(child_count).append(
                            " ")
                        .append(Messages.getString("Library.DirectoryItem"))
                        .append(")").toString();
                }
                else {
                    tooltip = new StringBuffer().append(arg0).append(" ").append("(")
                        .append(child_count).append(
                            " ")
                        .append(Messages.getString("Library.DirectoryItems"))
                        .append(")").toString();
                }
            }
            else {
                tooltip = arg0;
            }
        }
    }

    /**
     * Returns false unless the label is selected, then tests the rectangle written by the last
     * paintHotspot. Before any such paint it is empty at the origin, and Rectangle.contains is
     * false for a zero-size rectangle.
     */
    final boolean isHotspotClick(Point p) {
        if (!isSelected()) {
            return false;
        }
        Rectangle h = getHotspot();
        return h.contains(p);
    }

    /**
     * Same rule as isHotspotClick, using the rectangle recorded by paintPlaybutton.
     */
    final boolean isPlayspotClick(Point p) {
        if (!isSelected()) {
            return false;
        }
        Rectangle h = getPlayspot();
        return h.contains(p);
    }

    public LibraryObject getLibraryObject() {
        return lo;
    }


    public File getThumbnailFile() {
        return super.getThumbnailFile();
    }

    public URL getThumbnailURL() {
        return super.getThumbnailURL();
    }

    public final static Dimension iconModeDimension =
            new Dimension(64,
                          64);
    public final static Dimension listModeDimension =
            new Dimension(32,
                          32);

    protected Dimension getIconSize() {
        // The view mode comes from roaming preferences and defaults to icon mode: icon mode gives
        // 64×64, any other mode 32×32.
        int viewMode = PreferenceManager.roaming.getInt(LibraryPanel.MODE_KEY,
                LibraryPanel.ICON_MODE);
        if (viewMode == LibraryPanel.ICON_MODE) {
            // Returns a clone so callers cannot change the shared static dimensions.
            return (Dimension) iconModeDimension.clone();
        }
        else {
            return (Dimension) listModeDimension.clone();
        }
    }

    // selection stuff

    boolean isSelected = false;

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
        if (!isSelected) {
            // Deselecting puts back the stored tooltip; selecting leaves the tooltip as it is.
            setToolTipText(tooltip);
        }
    }

    public boolean isSelected() {
        return isSelected;
    }

    // preview stuff

    boolean isPreviewing = false;

    public void setPreviewing(boolean isPreviewing) {
        this.isPreviewing = isPreviewing;
    }

    public boolean isPreviewing() {
        return isPreviewing;
    }

    // press stuff

    boolean isPressed = false;

    public void setPressed(boolean isPressed) {
        this.isPressed = isPressed;
    }

    public boolean isPressed() {
        return isPressed;
    }

    // hotspot stuff

    Rectangle hotspot = new Rectangle(0,
                                      0,
                                      0,
                                      0);

    public void setHotspot(Rectangle r) {
        // Keeps the caller's Rectangle itself, so later calls to the int overload change that same
        // object.
        hotspot = r;
    }

    public void setHotspot(int x, int y, int w, int h) {
        hotspot.setRect(x,
                        y,
                        w,
                        h);
    }

    public Rectangle getHotspot() {
        return hotspot;
    }

    // playspot stuff

    boolean isPlayPressed = false;

    public void setPlayPressed(boolean isPressed) {
        isPlayPressed = isPressed;
    }

    public boolean isPlayPressed() {
        return isPlayPressed;
    }

    Rectangle playspot = new Rectangle(0,
                                       0,
                                       0,
                                       0);

    public void setPlayspot(Rectangle r) {
        // Keeps the caller's Rectangle itself, so later calls to the int overload change that same
        // object.
        playspot = r;
    }

    public void setPlayspot(int x, int y, int w, int h) {
        playspot.setRect(x,
                         y,
                         w,
                         h);
    }

    public Rectangle getPlayspot() {
        return playspot;
    }

    /*** Static Variables ***/

    public static Color fillColor = Color.white;

    /**
     * paintHotspot positions the folder buttons by this image's size as well as the add button.
     */
    static BufferedImage addButton;
    static BufferedImage dirClosedButton;
    static BufferedImage dirOpenButton;
    static BufferedImage playButton;
    static BufferedImage stopButton;

    public static BufferedImage webResourceIcon14;
    public static BufferedImage webResourceIcon18;

    /*** Static Methods ***/

    protected Color fillIconColor() {
        return fillColor;
    }

    protected void setFillIconColor(Color c) {
        // Writes the static fillColor, so the color changes for every label, not just this one.
        fillColor = c;
    }

    public static void paintHotspot(Graphics g,
                                    LibraryFileLabel label,
                                    boolean isSelected,
                                    Rectangle bounds) {

        // Nothing is drawn for a File that is missing or unreadable.
        if (label.getLibraryObject().getObject() instanceof File) {
            File f = (File) label.getLibraryObject().getObject();
            if (!f.exists() || !f.canRead()) {
                return;
            }
        }

        boolean isDirectory = label.getLibraryObject().isContainer();

        // paint the hotspot button
        if (isSelected) {
            // A selected label gets the open-folder or add button, anchored to the bottom-right
            // corner of bounds, and that spot becomes the hotspot. With bounds 95 wide and 48 high
            // and a 16×16 button, both the drawing and the hotspot sit at (79, 32), moved one
            // pixel right and down while the label is pressed.
            final int bw = addButton.getWidth();
            final int bh = addButton.getHeight();

            int x = bounds.x;
            int y = bounds.y;
            final int w = bounds.width; // flush right
            final int h = bounds.height;

            if (label.isPressed) { // nudge the button
                x++;
                y++;
            }

            if (isDirectory) {
                g.drawImage(dirOpenButton,
                            x + (w - bw),
                            y + (h - bh),
                            null);
            }
            else {
                g.drawImage(addButton,
                            x + (w - bw),
                            y + (h - bh),
                            null);
            }

            label.setHotspot(x + (w - bw),
                             y + (h - bh),
                             bw,
                             bh);
        }
        else if (isDirectory) {
            // Unselected containers show a closed folder and unselected items show nothing. The
            // hotspot keeps its last value, which isHotspotClick ignores while the label is
            // unselected.
            final int bw = addButton.getWidth();
            final int bh = addButton.getHeight();

            final int x = bounds.x;
            final int y = bounds.y;
            final int w = bounds.width; // flush right
            final int h = bounds.height;

            g.drawImage(dirClosedButton,
                        x + (w - bw),
                        y + (h - bh),
                        null);
        }
    }

    public static void paintPlaybutton(Graphics g,
                                       LibraryFileLabel label,
                                       boolean isSelected,
                                       Rectangle bounds,
                                       boolean listView) {
        // Draws only for a selected non-container whose object is a File that SimpleAudioPlayer
        // supports, and records the playspot where it drew.
        final boolean isDirectory = label.getLibraryObject().isContainer();

        if (isSelected && !isDirectory) {
            // make sure it's a file first
            final LibraryObject lo = label.getLibraryObject();
            final Object obj = lo.getObject();
            if (!(obj instanceof File)) {
                return; // don't draw button...
            }
            final File file = (File) obj;

            if (!SimpleAudioPlayer.supportsFile(file)) {
                return; // don't support this filetype
            }

            BufferedImage icon = null;

            // The stop image replaces play while a preview is running.
            if (label.isPreviewing()) {
                icon = stopButton;
            }
            else {
                icon = playButton;
            }


            final int bw = icon.getWidth();
            final int bh = icon.getHeight();

            int x = bounds.x;
            int y = bounds.y;
            final int w = bounds.width; // flush right
            final int h = bounds.height;

            if (label.isPlayPressed) { // nudge the button
                x++;
                y++;
            }

            // List view places the button one button width plus 3 pixels left of the right-edge
            // hotspot column, so width 95 and a 16-pixel icon give an x offset of 60. Icon view
            // puts it at the left edge. Both views align it to the bottom.
            if (listView) {
                g.drawImage(icon,
                            x + (w - (bw * 2) - 3),
                            y + (h - bh),
                            null);
                label.setPlayspot(x + (w - (bw * 2) - 3),
                                  y + (h - bh),
                                  bw,
                                  bh);
            }
            else {
                g.drawImage(icon,
                            x,
                            y + (h - bh),
                            null);
                label.setPlayspot(x,
                                  y + (h - bh),
                                  bw,
                                  bh);
            }

        }
    }
    public static void paintWebResource(Graphics g,
                                        LibraryFileLabel label,
                                        boolean isSelected,
                                        Rectangle bounds,
                                        boolean listView) {

        // Badges MediaServerLibraryObject and Pics4LearningLibraryObject labels at a fixed (2, 2),
        // 14 pixels square in list view and 18 otherwise; bounds and isSelected do not change it.
        boolean isWebResource =
                label.getLibraryObject() instanceof MediaServerLibraryObject
                || label.getLibraryObject() instanceof Pics4LearningLibraryObject;

        if(isWebResource) {
            if(listView) {
                g.drawImage(webResourceIcon14, 2, 2, 14, 14, null);
            }
            else {
                g.drawImage(webResourceIcon18, 2, 2, 18, 18, null);
            }
        }
    }

    Vector listeners = new Vector();

    /**
     * Class whose location anchors the resource lookups below; it is found on the first check and
     * reused afterwards.
     */
    static Class cachedClass;

    static {
        // Each image is loaded with Class.getResource relative to LibraryFileLabelUI, so paths
        // resolve against that class's package. A failed Class.forName is rethrown as
        // NoClassDefFoundError, which fails class initialization. After the first lookup
        // cachedClass is set, so the checks before the later images reuse it.
        Class c = cachedClass;
        if (c == null) {
            try {
                c = Class.forName("com.t4l.swing.library.LibraryFileLabel$LibraryFileLabelUI");
            }
            catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedClass = c;
        }

        addButton = ImageUtilities.getBufferedImage(c.getResource("resources/buttonLibraryInsert.png"));

        c = cachedClass;
        if (c == null) {
            try {
                c = Class.forName("com.t4l.swing.library.LibraryFileLabel$LibraryFileLabelUI");
            }
            catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedClass = c;
        }

        dirClosedButton =
                ImageUtilities.getBufferedImage(c.getResource("resources/buttonLibraryFolder.png"));

        c = cachedClass;
        if (c == null) {
            try {
                c = Class.forName("com.t4l.swing.library.LibraryFileLabel$LibraryFileLabelUI");
            }
            catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedClass = c;
        }

        dirOpenButton =
                ImageUtilities.getBufferedImage(c.getResource("resources/buttonLibraryOFolder.png"));

        c = cachedClass;
        if (c == null) {
            try {
                c = Class.forName("com.t4l.swing.library.LibraryFileLabel$LibraryFileLabelUI");
            }
            catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedClass = c;
        }

        playButton = ImageUtilities.getBufferedImage(c.getResource("resources/buttonLibraryPlay.png"));

        c = cachedClass;
        if (c == null) {
            try {
                c = Class.forName("com.t4l.swing.library.LibraryFileLabel$LibraryFileLabelUI");
            }
            catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedClass = c;
        }
        stopButton = ImageUtilities.getBufferedImage(c.getResource("resources/buttonLibraryStop.png"));

        c = cachedClass;
        if (c == null) {
            try {
                c = Class.forName("com.t4l.swing.library.LibraryFileLabel$LibraryFileLabelUI");
            }
            catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedClass = c;
        }

        webResourceIcon14 =
                ImageUtilities.getBufferedImage(c.getResource("resources/iconMediaServer14.png"));

        c = cachedClass;
        if (c == null) {
            try {
                c = Class.forName("com.t4l.swing.library.LibraryFileLabel$LibraryFileLabelUI");
            }
            catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedClass = c;
        }

        webResourceIcon18 =
                ImageUtilities.getBufferedImage(c.getResource("resources/iconMediaServer18.png"));
    }

    public void addActionListener(ActionListener actionListener) {
        listeners.add(actionListener);
    }

    public void removeListener(ActionListener actionListener) {
        listeners.remove(actionListener);
    }

    public void fireActionListeners(ActionEvent e) {
        // Listeners run in index order on the caller's thread; an exception from one stops the
        // rest.
        for (int i = 0; i < listeners.size(); i++) {
            ActionListener a = (ActionListener) listeners.get(i);
            a.actionPerformed(e);
        }
    }

    /*** Inner Classes ***/

    /**
     * LibraryFileLabelUI
     *
     */

    static class LibraryFileLabelUI extends BasicLabelUI {

        /*** Instance Variables ***/
        LibraryFileLabel label;
        /**
         * Reused on every paint and handed to paintHotspot.
         */
        Rectangle drawBounds;

        final LibraryFileLabel owner;
        /*** Constructors ***/

        public LibraryFileLabelUI(LibraryFileLabel owner, LibraryFileLabel label) {
            this.owner = owner;
            this.drawBounds = new Rectangle(0,
                                            0,
                                            0,
                                            0);
            this.label = label;
        }

        /*** Public Methods ***/

        public void paint(Graphics g, JComponent c) {
            // After the standard label, the hotspot is painted in a box 5 pixels narrower than the
            // label. Its height is half the label height plus half the add-button height, which
            // centres the bottom-aligned button on the label's vertical midline. For example, an
            // 80-pixel label and a 16-pixel button give a height of 48, and the button spans 32 to
            // 48.
            super.paint(g,
                        c);
            // override to draw graphic highlights
            final double hb = addButton.getHeight() * .5;
            final double hh = c.getHeight() * .5;

            drawBounds.setRect(0,
                               0,
                               label.getWidth() - 5, // 5 pixel inset
                               hh + hb);

            paintHotspot(g,
                         label,
                         label.isSelected(),
                         drawBounds);
        }

    }
}
