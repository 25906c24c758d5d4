/*
 * Builds the layers side panel: a table of the current canvas's child layers, new/duplicate/delete
 * buttons, visibility and shadow check boxes, a shadow edit button and an opacity slider. Document
 * actions and selection changes flow in through listeners, which call updateLayerList to resync
 * the table's selected row and repaint rows, and updateControls to copy the leading selection's
 * properties into the controls. User edits flow out as SetVisibilityAction or
 * SetTransparencyAction performed through the frame's action manager, or as shadow toggles on the
 * shared IBShadowEditor. The adjustingControls counter is shared state that every listener checks,
 * so setting a control from code never turns back into a new document action.
 */
package com.t4l.ib;

import com.t4l.action.LockedException;
import com.t4l.awt.HasTransparency;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetShadowAction;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.ib.editors.IBShadowEditor;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.BetterSlider;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.VectorTable;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.util.WatchableVector;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetNameAction;
import com.t4l.visual.action.SetTransparencyAction;
import com.t4l.visual.action.SetVisibilityAction;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreeNode;

public class ImageBlenderLayersPanel extends JPanel {

    /**
     * True when the lower-cased "os.name" system property contains "mac"; it gates the flat button
     * styling applied in the constructor.
     */
    public static boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;

    public static boolean usingWindows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;

    /**
     * A depth counter rather than a flag, so nested guarded calls work: updateControls raises it
     * to 1, its call to enableControls raises it to 2 and drops it back to 1, and listeners stay
     * muted until the outer call returns it to 0.
     */
    private int adjustingControls = 0;

    /**
     * The timestamp of the last mouse or key press on the opacity slider, passed into every
     * SetTransparencyAction; all change events during one drag therefore carry the same key, taken
     * from the press that began it.
     */
    Object eventKey;

    ImageBlenderFrame ib;

    SelectionModel selectionModel;

    VisualCanvas canvas;

    RoundedBorder roundedBorder;

    Color bkgnd;

    IBShadowEditor shadowEditor;

    ToolbarButton newLayer;

    ToolbarButton copyLayer;

    ToolbarButton deleteLayer;

    VectorTablePanel table;

    ImageBlenderActions actions;

    JCheckBox shadow;

    JButton editShadow;

    JCheckBox visibility;

    BetterSlider opacity;

    JLabel opacityLabel;

    int previewWidth = 35;

    int previewHeight = 35;

    DocumentManager doc;

    MouseListener eventKeyMouseListener = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            super.mousePressed(e);
            eventKey = new Long(e.getWhen());
        }
    };

    KeyListener eventKeyKeyListener = new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
            super.keyPressed(e);
            eventKey = new Long(e.getWhen());
        }
    };

    /**
     * Given to the table whenever the frame has no canvas, so the table always holds a vector.
     */
    WatchableVector emptyVector = new WatchableVector();

    /**
     * A selection change can move the leading selection, so the table row is resynced with a full
     * repaint before the controls are reloaded.
     */
    ChangeListener selectionModelListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            updateLayerList(true);
            updateControls();
        }
    };

    public ImageBlenderLayersPanel(ImageBlenderFrame tib) {
        super(new GridBagLayout());
        ib = tib;
        doc = ib.getDocumentManager();
        // Every performed document action refreshes the table; only a rename forces a full
        // repaint, since other actions just repaint the selected rows.
        doc.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object source = e.getSource();
                boolean repaintAll = false;
                if (source instanceof SetNameAction) {
                    repaintAll = true;
                }
                updateLayerList(repaintAll);
                // Property actions may come from undo or other views, so the controls are reloaded
                // to match the model; a move only needs the table redrawn.
                if (source instanceof SetTransparencyAction ||
                        source instanceof SetShadowAction ||
                        source instanceof SetVisibilityAction) {
                    updateControls();
                } else if (source instanceof TranslateAction) {
                    table.repaint();
                }
            }
        });
        selectionModel = ib.getSelectionModelDelegate();
        selectionModel.addChangeListener(selectionModelListener);
        shadowEditor = new IBShadowEditor(ib, ib.editingPanel);
        bkgnd = ImageBlender.LIGHT_ORANGE;
        roundedBorder = new RoundedBorder(bkgnd, null, null, 5);

        JPanel realContents = new JPanel(new GridBagLayout());
        MiscAWT.tintPanel(realContents, bkgnd);
        setBackground(null);

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        add(realContents, c);
        setBorder(roundedBorder);
        setPreferredSize(new Dimension(200, 200));
        JLabel layersLabel = new JLabel(LAYERS);
        actions = ib.actions;
        newLayer = actions.makeToolbarButton(actions.lpNew, true, false);
        copyLayer = actions.makeToolbarButton(actions.lpDuplicate, true, false);
        deleteLayer = actions.makeToolbarButton(actions.lpDelete, true, false);
        // Setting minimum, preferred and maximum to the same 19x19 size pins the toolbar buttons
        // so the toolbar cannot stretch or shrink them.
        Dimension bd = new Dimension(19, 19);
        newLayer.setPreferredSize(bd);
        newLayer.setMaximumSize(bd);
        newLayer.setMinimumSize(bd);
        newLayer.setBackground(bkgnd);
        copyLayer.setPreferredSize(bd);
        copyLayer.setMaximumSize(bd);
        copyLayer.setMinimumSize(bd);
        copyLayer.setBackground(bkgnd);
        deleteLayer.setPreferredSize(bd);
        deleteLayer.setMaximumSize(bd);
        deleteLayer.setMinimumSize(bd);
        deleteLayer.setBackground(bkgnd);

        WatchableVector vector = null;
        if (ib.getCanvas() != null) {
            vector = ib.getCanvas().getChildVector();
        } else {
            vector = emptyVector;
        }
        table = new VectorTablePanel(ib, vector);
        table.setBackground(Color.white);

        // Fires when the user picks a row; it is skipped while code is moving the selection, which
        // updateLayerList does under the counter.
        table.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                if (adjustingControls > 0) {
                    return;
                }
                // An empty selection array makes v[0] throw; the catch treats that as nothing to
                // load, and the canvas panel is still repainted below.
                try {
                    Object[] v = table.getSelectedValues();
                    if (v != null && v[0] != null) {
                        updateControls(v[0]);
                    } else {
                        updateControls(null);
                    }

                } catch (ArrayIndexOutOfBoundsException e) {
                }
                VisualCanvasPanel vcp = ib.getVisualCanvasPanel();
                if (vcp != null) {
                    vcp.repaint();
                }
            }
        }
        );

        shadow = new JCheckBox(SHADOW);
        shadow.setBackground(bkgnd);

        editShadow = new JButton(EDITSHADOW);
        editShadow.setFont(Editor.preferedFont);
        if (usingMac) {
            editShadow.setBackground(bkgnd);
            editShadow.setUI(new PadButtonUI());
            editShadow.setBorder(null);
        }
        editShadow.setText(EDITSHADOW);
        editShadow.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                shadowEditor.showDetailedPanel();
            }
        }
        );

        opacityLabel = new JLabel(OPACITY);

        // One listener serves both check boxes, telling them apart by event source; visibility
        // becomes an undoable document action, while shadow is handed to the shadow editor.
        ItemListener itemListener = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (adjustingControls > 0) {
                    return;
                }
                if (e.getSource() == visibility) {
                    try {
                        SetVisibilityAction action =
                                new SetVisibilityAction(ib.getDocumentEditor(),
                                        visibility.isSelected());
                        // If the action manager is locked it throws LockedException, which is
                        // swallowed, so no visibility change is recorded for that click.
                        ib.getActionManager().perform(action);
                    } catch (LockedException g) {
                    }
                    ib.updateMenus();
                    table.updateUI();
                } else if (e.getSource() == shadow) {
                    shadowEditor.setShadowActive(shadow.isSelected());
                }
            }
        };

        ChangeListener changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                synchronized (this) {
                    if (adjustingControls > 0) {
                        return;
                    }
                    if (e.getSource() == opacity) {
                        // Slider values are read as percentages: a value of 75 becomes an alpha of
                        // 0.75.
                        float alpha = opacity.getValue() / 100f;

                        try {
                            SetTransparencyAction action =
                                    new SetTransparencyAction(ib.getDocumentEditor(),
                                            alpha, eventKey);
                            ib.getActionManager().perform(action);
                        } catch (LockedException g) {
                        }
                    }
                }
            }
        };

        visibility = new JCheckBox(VISIBLITY);
        visibility.setBackground(bkgnd);
        visibility.addItemListener(itemListener);
        opacity = new BetterSlider();
        opacity.setBackground(bkgnd);
        opacity.addMouseListener(eventKeyMouseListener);
        opacity.addKeyListener(eventKeyKeyListener);
        opacity.addChangeListener(changeListener);
        shadow.addItemListener(itemListener);
        opacityLabel.setBackground(bkgnd);

        if (usingMac) {
            putClientProperty("JButton.buttonType", "toolbar");
        }

        // realContents is a four-column grid: row 0 holds the label and the toolbar spanning three
        // columns, row 1 the table across all four, row 2 the visibility box, row 3 shadow and its
        // edit button, and row 4 the opacity sub-panel.
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(2, 5, 2, 5);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 1;
        gbc.weighty = 0;
        realContents.add(layersLabel, gbc);
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.setBorderPainted(false);
        tb.setBackground(bkgnd);
        tb.add(newLayer);
        tb.add(copyLayer);
        tb.add(deleteLayer);
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 1;
        gbc.weightx = 0;
        gbc.gridwidth = 3;
        realContents.add(tb, gbc);
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 4;
        gbc.gridx = 0;
        gbc.gridy = 1;
        // Only the table row gets vertical weight, so all extra height in the panel goes to the
        // layer list.
        gbc.weighty = 1;
        realContents.add(table, gbc);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 4;
        gbc.gridx = 0;
        gbc.gridy = 2;
        realContents.add(visibility, gbc);
        gbc.gridy = 3;
        gbc.gridwidth = 1;
        realContents.add(shadow, gbc);
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridwidth = 3;
        gbc.gridx = 1;
        realContents.add(editShadow, gbc);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(bkgnd);
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 1;
        panel.add(opacityLabel, c);
        c.insets = new Insets(0, 5, 0, 0);
        c.gridx++;
        c.fill = GridBagConstraints.BOTH;
        Dimension d = opacity.getPreferredSize();
        // The preferred width is cut to 40 so the slider does not force the panel wider; weightx 1
        // then lets it fill whatever width the row has.
        d.width = 40;
        opacity.setPreferredSize(d);
        c.weightx = 1;
        panel.add(opacity, c);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 4;
        gbc.gridx = 0;
        gbc.gridy = 4;
        realContents.add(panel, gbc);
        // Starts with the first row selected when the canvas already has layers.
        if (table.getRowCount() > 0) {
            table.getSelectionModel().setSelectionInterval(0, 0);
        }
        // Fires when the document manager's state changes, for example another document becoming
        // current or none remaining: the table is pointed at the new canvas's child vector, or at
        // emptyVector with all controls disabled.
        doc.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                VisualCanvas vc = ib.getCanvas();
                if (vc != null) {
                    enableControls();
                    WatchableVector vector = vc.getChildVector();
                    table.setVector(vector);
                } else {
                    enableControls(false);
                    table.setVector(emptyVector);
                }
                table.updateTable();
                updateControls();
            }
        });
        enableControls();
    }

    /**
     * Enables every control exactly when the frame has a canvas.
     */
    private void enableControls() {
        boolean enable = false;
        VisualCanvas vc = ib.getCanvas();
        if (vc != null) {
            enable = true;
        }
        enableControls(enable);
    }

    /**
     * Wrapped in the counter because disabling a component can fire listeners that would otherwise
     * act on the change.
     */
    private void enableControls(boolean enable) {
        adjustingControls++;
        newLayer.setEnabled(enable);
        copyLayer.setEnabled(enable);
        deleteLayer.setEnabled(enable);
        table.setEnabled(enable);
        shadow.setEnabled(enable);
        editShadow.setEnabled(enable);
        visibility.setEnabled(enable);
        opacity.setEnabled(enable);
        opacityLabel.setEnabled(enable);
        adjustingControls--;
    }

    /**
     * Loads the controls from the leading selection of the selected document editor; with no
     * editor or no selection model it returns and leaves the controls as they were.
     */
    private void updateControls() {
        DocumentEditor d = doc.getSelectedDocumentEditor();
        if (d == null) {
            return;
        }
        SelectionModel sm = d.getSelectionModel();
        if (sm == null) {
            return;
        }
        Object obj = sm.getLeadingSelection();
        updateControls(obj);
    }

    /**
     * Sets control state for one selected object: an ImageSelection disables the property
     * controls, null disables everything except the new-layer button, and any other object enables
     * them.
     */
    private void updateControls(Object o) {
        adjustingControls++;
        if (o != null) {
            if (o instanceof ImageSelection) {
                visibility.setEnabled(false);
                opacity.setEnabled(false);
                opacityLabel.setEnabled(false);
                shadow.setEnabled(false);
                editShadow.setEnabled(false);
            } else {
                visibility.setEnabled(true);
                opacity.setEnabled(true);
                opacityLabel.setEnabled(true);
                shadow.setEnabled(true);
                editShadow.setEnabled(true);

                // Any HasTransparency object is also cast to VisualMember, so such objects must
                // implement both or this throws ClassCastException. The percentage is rounded: an
                // alpha of 0.756 gives 75.6 plus 0.5, truncated to 76.
                if (o instanceof HasTransparency) {
                    float alpha = ((HasTransparency) o).getAlpha();
                    opacity.setValue((int) (alpha * 100 + .5));
                    visibility.setSelected(((VisualMember) o).isVisible());
                    shadow.setSelected(((VisualMember) o).isShadowActive());
                    // Re-enables the buttons and table too, since an earlier null selection may
                    // have disabled them.
                    enableControls(true);

                    // A hidden layer keeps only its visibility box active, so it can be shown
                    // again.
                    if (!((VisualMember) o).isVisible()) {
                        shadow.setEnabled(false);
                        editShadow.setEnabled(false);
                        opacity.setEnabled(false);
                        opacityLabel.setEnabled(false);
                    }
                }
            }
        } else {
            enableControls(false);
            newLayer.setEnabled(true);
        }

        adjustingControls--;
    }
    /**
     * Label texts; instance initializers run before the constructor body, so these are set when
     * the constructor builds its components.
     */
    String LAYERS = "Layers";
    String SHADOW = "Shadow";
    String EDITSHADOW = "Edit";
    String OPACITY = "Opacity";
    String VISIBLITY = "Visible";

    /**
     * Runs immediately on the event dispatch thread, otherwise it is queued there with
     * invokeLater, so Swing components are only touched on that thread.
     */
    public void updateLayerList(boolean repaintAll) {
        final boolean refreshAll = repaintAll;
        Runnable updater = new Runnable() {
            public void run() {
                JTable t = table.getTable();
                Object[] selection = selectionModel.getSelection();
                VectorSelectableNode leading = (VectorSelectableNode) selectionModel.getLeadingSelection();
                // climb up to the node that is a direct child of the canvas

                VisualCanvas currentCanvas = null;
                if (leading != null) {
                    currentCanvas = ((VisualComponent) leading).getCanvas();
                }
                // Nested selections are walked up until their parent is the canvas, because the
                // table only lists the canvas's direct children; if the node has no canvas the
                // climb stops at the root, whose null parent skips the row update.
                while (leading != null && leading.getParent() != currentCanvas) {
                    leading = (VectorSelectableNode) leading.getParent();
                }

                if (leading != null && leading.getParent() != null) {
                    // Table rows list children in reverse order: with 5 children, child index 0
                    // lands on row 4 and index 4 on row 0.
                    int i = (leading.getParent().getChildCount() - 1) -
                            (leading.getParent().getIndex(leading));
                    // Both the panel counter and the table's adjusting flag are raised so moving
                    // the row from code does not fire the selection listener back into the
                    // document.
                    adjustingControls++;

                    table.setAdjustingGUI(true);
                    t.getSelectionModel().setSelectionInterval(i, i);
                    table.setAdjustingGUI(false);
                    adjustingControls--;
                }

                // For a partial refresh only the rows of the selected nodes are repainted; each
                // child index is mapped to its table row through the table's cPos before taking
                // the cell rectangle.
                if (!refreshAll) {
                    for (int i = 0; i < selection.length; i++) {
                        TreeNode node = (TreeNode) selection[i];
                        if (node != null && node.getParent() != null) {
                            int index = node.getParent().getIndex(node);
                            Rectangle r = t.getCellRect(((VectorTable) t).cPos(index), 0, true);
                            t.repaint(r);
                        }
                    }
                } else {
                    // A full refresh rebuilds the table UI, which is what a rename needs so the
                    // changed name text is shown.
                    t.updateUI();
                    t.repaint();
                }

            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            updater.run();
        } else {
            SwingUtilities.invokeLater(updater);
        }
    }
}
