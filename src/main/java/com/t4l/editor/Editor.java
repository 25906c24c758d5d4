/*
 * Base for the property editors, plus a set of shared Swing helpers. Each editor listens to one
 * SelectionModel, and any change event runs the subclass's updatePanel on the event dispatch
 * thread. Subclasses decide through shouldShow and acceptsObject whether their panel applies to
 * the current selection. The class also holds shared localized strings, platform flags, insets and
 * a preferred font. Its static helpers set fonts recursively, build menu items with keyboard
 * shortcuts, scroll list selections into view and render list cells.
 */
package com.t4l.editor;

import com.t4l.Misc;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;

public abstract class Editor implements Localizable { 

    private static final String BUNDLE_NAME = "com.t4l.editor.resources.messages"; //$NON-NLS-1$

    /**
     * One instance shared by every editor, so updateLocale on any editor switches the strings for
     * all of them.
     */
    public static final Strings strings = Strings.getStrings(BUNDLE_NAME);

    /**
     * Final so the shared strings always change locale before the subclass hook sees the new
     * locale.
     */
    public final void updateLocale(Locale l) {
        strings.setLocale(l);
        updateEditorLocale(l);
    }

    public void updateEditorLocale(Locale l) {
        
    }

    public abstract boolean shouldShow();
    public abstract boolean acceptsObject(Object obj);


    /**
     * Read once at class load from the default toolkit; every accelerator built by makeMenuItem
     * uses it as its base modifier.
     */
    public static int shortcutKeyMask = Toolkit.getDefaultToolkit()
        .getMenuShortcutKeyMask();
    /**
     * Matches any os.name that contains "windows" in lower case; usingMac below works the same way
     * with "mac".
     */
    public static final boolean usingWindows = System.getProperty("os.name")
        .toLowerCase().indexOf("windows") != -1;
    public static final boolean usingMac = System.getProperty("os.name")
        .toLowerCase().indexOf("mac") != -1;
    public static final Insets normalInsets = new Insets(3, 3, 3, 3);
    /**
     * Same as normalInsets but with an extra 10 pixels on the left, for indented rows.
     */
    public static final Insets indentInsets = new Insets(3, 13, 3, 3);

    /**
     * Applies the font to c and all its JComponent descendants. If c is one of the exceptions
     * (compared by identity), c and its whole subtree are skipped. A component whose current font
     * is bold or italic gets that style derived onto the new font. Recursion passes the original
     * font rather than the derived one, so one parent's style does not spread to its children.
     */
    public static void setFont(JComponent c, Font font, Component[] exceptions) {
        // A null exceptions array means nothing is excluded.
        if (exceptions == null) {
        	exceptions = new Component[0];
        }

        for (int i=0; i<exceptions.length; i++) {
            if (exceptions [i] == c) return;
        }

        Font f = font;
        if (c.getFont() != null) {
            if (c.getFont().isBold()) {
                f = f.deriveFont(Font.BOLD);
            }
        }

        if (c.getFont() != null) {
            if (c.getFont().isItalic()) {
                f = f.deriveFont(Font.ITALIC);
            }
        }

        c.setFont(f);

        for (int i=0; i<c.getComponentCount(); i++) {
            Component t = c.getComponent(i);
            if (t instanceof JComponent) {
                setFont((JComponent) t, font, exceptions);
            }
        }
    }

    /** Adds a component listener to this JScrollPane that scrolls the
     * selected cells of its JList into view whenever the JScrollPane is
     * resized or shown. If the selection lies below the visible area, the
     * JScrollPane will 'bottom align' the selection.
     */
    public static void scrollListSelectionToVisible(JScrollPane c) {
        if (!(c.getViewport().getView() instanceof JList)) {
            throw new IllegalArgumentException("This can only be applied to " +
                "lists.");
        }

        // The listener is added once per call, so calling this twice on the same scroll pane
        // scrolls twice per event.
        c.addComponentListener(new ComponentListener() { 

            @Override
			public void componentHidden(ComponentEvent e) { }
            @Override
			public void componentMoved(ComponentEvent e) { }
            @Override
			public void componentResized(ComponentEvent e) {
                scrollRectToVisible(e);
            }
            @Override
			public void componentShown(ComponentEvent e) {
                scrollRectToVisible(e);
            }

            private void scrollRectToVisible(ComponentEvent e) { 
                JScrollPane c = (JScrollPane) e.getSource();
                JViewport v = c.getViewport();
                JList list = (JList) v.getView();
                Rectangle r = list.getCellBounds(
                    list.getMinSelectionIndex(), list.getMaxSelectionIndex());
                // With no selection the indices are -1 and getCellBounds returns null, so nothing
                // scrolls.
                if (r == null) return;
                
                Rectangle r2 = v.getViewRect();
                if (r2.contains(r)) return;
                
                // Example: selection y=300, h=20 and view y=100, h=150. The selection bottom (320)
                // lies below the view bottom (250), so the offset is 70 and the view moves to
                // y=170, bringing the two bottoms level. Otherwise the selection's top becomes the
                // view's top.
                if (r.y + r.height > r2.y + r2.height) {
                    int offset = (r.y + r.height) - r2.y - r2.height;
                    v.setViewPosition(new Point(r.x, r2.y + offset));
                } else {
                    v.setViewPosition(new Point(r.x, r.y));
                }
            }
        });
    }

    /**
     * Registered by setSelectionModel. A change fired off the event dispatch thread is queued with
     * invokeLater, so updatePanel only ever runs on that thread.
     */
    private ChangeListener changeListener = new ChangeListener() {
        Runnable updateRunnable = new Runnable() {
            @Override
			public void run()
            {
            	updatePanel();
            }
        };
        
        @Override
		public void stateChanged(ChangeEvent e) {
            if (SwingUtilities.isEventDispatchThread()) {
                updateRunnable.run();
            } else {
                SwingUtilities.invokeLater(updateRunnable);
            }
        }
    };

    public static JMenuItem makeMenuItem(String name, String shortcutString) {
        return makeMenuItem(name, shortcutString, false);
    }

    public static JMenuItem makeMenuItem(String name, String shortcutString, 
        Strings strings, String key) {
        return makeMenuItem(name, shortcutString, false, strings, key);
    }

    public static JMenuItem makeMenuItem(String name, String shortcutString, 
        boolean opensDialog) { 
       return makeMenuItem(name, shortcutString, 
           false, null, null);
    }

    /**
     * The text comes from strings and key, with "..." appended when opensDialog is true. A leading
     * "*" is dropped from the shortcut, its first character is the key, and any further character
     * adds Shift. "*S" gives menu-mask+S, while "Sx" gives menu-mask+Shift+S.
     */
    public static JMenuItem makeMenuItem(String name, String shortcutString, 
        boolean opensDialog, Strings strings, String key) 
    {
        if (shortcutString != null && shortcutString.startsWith("*")) {
            shortcutString = shortcutString.substring(1);
        }

        String suffix = "";
        if (opensDialog) suffix = "...";

        JMenuItem item = new LocalizedMenuItem(strings, key, suffix);

        if (shortcutString != null && shortcutString.length() > 0) {
            
            char shortcutKey = shortcutString.charAt(0);
            
            KeyStroke ks;
            
            // Brackets are mapped to their key codes directly instead of being parsed as a key
            // name.
            if (shortcutKey == '[')
            {
                ks = KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, 0);
            }
            else if (shortcutKey == ']')
            {
                ks = KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, 0);
            }
            else
            {
                ks = KeyStroke.getKeyStroke(""+shortcutKey);
            }

            // ks is null when the character is not a recognised key name, and then no mnemonic is
            // set.
            if (usingWindows && ks != null) {
                // mnemonics are only set on Windows
                int i = ks.getKeyCode();
                item.setMnemonic(i);
            }
            
            int extraMask = 0;
            if (shortcutString.length() > 1) {
                extraMask = KeyEvent.SHIFT_MASK;
            }
            // The char widens to an int key code here, so uppercase letters and digits line up
            // with their VK_ constants; adding the two masks works because their bits differ.
            item.setAccelerator(KeyStroke.getKeyStroke(shortcutKey, 
                shortcutKeyMask + extraMask));
        }

        return item;
    }

    SelectionModel selectionModel;
    /**
     * Runs the empty constructor, then registers the change listener on the model.
     */
    public Editor(SelectionModel model) {
        this();
        setSelectionModel(model);
    }

    /**
     * Moves the listener from the old model to the new one, so the editor never listens to two
     * models; null just detaches it.
     */
    public void setSelectionModel(SelectionModel m) {
        if (selectionModel != null) {
            selectionModel.removeChangeListener(changeListener);
        }
        selectionModel = m;
        if (m != null) {
            m.addChangeListener(changeListener);
        }
    }

    /**
     * Truncates toward zero rather than rounding: round(2.678, 2) scales to 267.8, cuts to 267 and
     * returns "2.67", and round(-1.25, 1) gives "-1.2". Scaled values outside int range saturate
     * at Integer.MIN_VALUE or MAX_VALUE.
     */
    public static String round(double d, int places) {
        for (int i=0; i<places; i++) {
            d *= 10;
        }
        int x = (int) d;
        d = x;
        for (int i=0; i<places; i++) {
            d /= 10;
        }
        return Double.toString(d); 
    }

    public abstract JPanel getPanel();

    /** Updates the components in the EditorPanel to reflect the fact that a 
     * the SelectionModel has fired a change event. <br>
     * 
     * As a finishing touch, the recipient of this message may also want to
     * execute the following two lines in order to make the transition
     * from old shape to new shape look smooth.
     *  
     * <code>this.getPanel().revalidate();</code>
     * <code>this.getPanel().repaint();</code>
     */
    public abstract void updatePanel();

    public Editor() {
        
    }

    /**
     * When not replacing, nothing happens if the model reports it already holds the objects. A
     * child of a VisualScrollPane is replaced by the scroll pane in the caller's own array before
     * the selection is set. A selection model must be set, or this throws NullPointerException.
     */
    public void select(Object[] objects, boolean replaceSelection) {
        if (!replaceSelection && selectionModel.contains(objects)) {
            return;
        }

        for (int i=0; i<objects.length; i++) {
            if (objects[i] instanceof TreeNode) {
                if (((TreeNode) objects[i]).getParent() instanceof 
                    VisualScrollPane) {
                    objects[i] = ((TreeNode) objects[i]).getParent();
                }
            }
        }
        selectionModel.setSelection(objects);
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    /**
     * Depth-first search; true as soon as c or any JComponent below it has focus.
     */
    public static boolean hasFocus(JComponent c) {
        if (c.hasFocus()) return true;
        for (int i=0; i<c.getComponentCount(); i++) {
            Object t = c.getComponent(i);
            if (t instanceof JComponent) {
                if (hasFocus((JComponent) t)) return true;
            }
        }
        return false;
    }

    /** Renders JLabel values directly and other values as text in a shared
     * label. Labels without an icon get a narrower border than labels with
     * an icon. */
    private static ListCellRenderer labelCellRenderer = new ListCellRenderer() {
        // Both borders are created on first use and then shared by every cell.
        Border iconBorder;
        Border emptyBorder;
        // Reused for every non-label value, so each returned component must be painted before the
        // next call.
        JLabel spareLabel;

        @Override
        public Component getListCellRendererComponent(JList list, 
            Object value, int index, boolean isSelected, boolean hasFocus) {

            JLabel label = null;

            if (value instanceof JLabel) {
                label = (JLabel) value;
            } else {
                if (spareLabel == null) {
                    spareLabel = new JLabel();
                }
                label = spareLabel; // reuse one label for all non-label values

                // A null value is shown as the text "empty".
                String s = "empty";
                if (value != null) {
                    s = value.toString();
                }
                label.setText(s);
                if (list != null) label.setFont(list.getFont());
            }

            if (iconBorder == null) {
                iconBorder = new EmptyBorder(3, 3, 3, 3);
            }
            if (emptyBorder == null) {
                emptyBorder = new EmptyBorder(1, 1, 1, 1);
            }

            if (label.getIcon() == null) {
                label.setBorder(emptyBorder);
            } else {
                label.setBorder(iconBorder);
            }

            if (isSelected) {
                label.setOpaque((true));
                label.setForeground(SystemColor.textHighlightText);
                label.setBackground(SystemColor.textHighlight);
            } else {
                label.setForeground(SystemColor.textText);
                // On a Mac with a Java version above 1.39, unselected cells are opaque light grey
                // (244, 244, 244); elsewhere they stay transparent.
                if (usingMac && Misc.getJavaVersion() > 1.39) {
                    label.setOpaque((true));
                    label.setBackground(new Color(244, 244, 244));
                } else {
                    label.setOpaque((false));
                }
            }
            return label;
        }
    };

    /**
     * Unions the bounds of every VisualComponent in the selection and returns null when there is
     * none. The rectangle returned by the first getBounds is grown in place with add.
     */
    public Rectangle2D getSelectionRectangle() {
        if (selectionModel == null) {
            throw new NullPointerException("This editor needs an established " +
                "SelectionModel to get the bounds of the selection.");
        }

        Rectangle2D r = null;

        Object[] selection = selectionModel.getSelection();
        for (int i=0; i<selection.length; i++) {
            if (selection[i] instanceof VisualComponent) {
                VisualComponent v = (VisualComponent) selection[i];
                if (r == null) {
                    r = v.getBounds();
                } else {
                    r.add(v.getBounds());
                }
            }
        }

        return r;
    }

    public static ListCellRenderer getLabelCellRenderer() {
        return labelCellRenderer;
    }

    /**
     * Both selection accessors throw NullPointerException when no selection model is set.
     */
    public Object getLeadingSelection() {
        return getSelectionModel().getLeadingSelection();
    }


    public Object[] getSelection() {
        return getSelectionModel().getSelection();
    }

    /**
     * Evaluated at class load from the look and feel's label font, resized to 11 points.
     */
    public static Font preferedFont = UIManager.getFont("Label.font").
        deriveFont(11.0f);

    // Objects of this class can choose to update the object menu. If their
    // are several child editors, this method should be implemented to
    // call the method on each of their child editors.
    public void updateObjectMenu(JMenu objectMenu) {
    }

    // Objects of this class can choose to update contextual popup menu. If their
    // are several child editors, this method should be implemented to
    // call the method on each of their child editors.
    public void updateContextualMenu(JPopupMenu menu, Object clickedObject, 
        Point2D p) {
    }

    /** Returns true if a VisualTextBox is currently being edited. */
    public boolean isEditingTextBox() {
        // A scroll pane counts through its first child, the same unwrapping the text-box editors
        // use.
        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof VisualScrollPane)
        	obj = ((VisualScrollPane) obj).getChildAt(0);
        if (obj instanceof VisualTextBox) {
            VisualTextBox t = (VisualTextBox) obj;
            if (t.isEditing()) {
                return true;
            }
        }
        return false;
    }
}
