/*
 * Provides a Swing panel for editing the font family, point size, bold, italic and underline of
 * selected text boxes. The outer editor decides whether the current selection qualifies, and its
 * nested panel builds the controls. The panel forwards each user change to the inherited set-font
 * methods, applied to the fonts from getHasFonts. updatePanel copies the selected fonts' state
 * back into the controls while adjustingValues is true, so the listeners ignore those programmatic
 * changes. Mouse and key presses on the slider and combo box record a timestamp key, which is
 * passed along with size and family changes.
 */
package com.t4l.editor.gui;

import com.t4l.awt.FontUtilities;
import com.t4l.awt.HasFont;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FontEditor;
import com.t4l.i18n.Localizable;
import com.t4l.image.ImageUtilities;
import com.t4l.plaf.FontCellRenderer;
import com.t4l.swing.FontSafeComboBox;
import com.t4l.swing.LabeledSlider;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BasicFontEditor extends FontEditor {
 
    /**
     * Static and shared by every instance, so updateLocale on any panel switches the locale for
     * all of them.
     */
    public static final Strings strings = Strings.getStrings("com.t4l.editor.gui.resources.textBoxMessages");
    
    SelectionModel selectionModel;
    DocumentManager docManager;
    ApplicationFrame frame;

    /**
     * Keeps the frame's selection model and document manager, the same ones handed to the
     * superclass, plus the frame itself so the combo listener can reach the canvas panel.
     */
    public BasicFontEditor(ApplicationFrame frame) {
        super(frame.getSelectionModel(), frame.getDocumentManager());
        this.selectionModel = frame.getSelectionModel();
        this.docManager = frame.getDocumentManager();
        this.frame = frame;
    }
    
    public DocumentEditor getDocumentEditor() {
        return docManager.getSelectedDocumentEditor();
    }
    
    /**
     * A scroll pane is judged by its first child, so a text box wrapped in a scroll pane is
     * accepted like a bare one.
     */
    public boolean acceptsObject(Object obj) {
        if(obj instanceof VisualScrollPane) { obj = ((VisualScrollPane) obj).getChildAt(0); } 
        return obj instanceof VisualTextBox;
    }
    
    /**
     * Returns true only when every leaf in the selection is accepted. An empty selection passes
     * the loop and also returns true.
     */
    public boolean shouldShow() {
        Object[] leafObjects = getSelectionModel().getLeafObjects();
        for(int index = 0; index < leafObjects.length; index++) {
            if(!acceptsObject(leafObjects[index])) return false;
        }
        return true;
    }

    
    
    /**
     * Set to true while updatePanel pushes selection state into the controls. Both listeners
     * return early while it is set, so programmatic updates are not sent back as font edits.
     */
    boolean adjustingValues = false;
    
    /**
     * Records the time of each mouse press as the current eventKey. All slider change events from
     * one drag therefore carry the same key until the next press.
     */
    MouseListener eventKeyMouseListener = new MouseAdapter() {

        public void mousePressed(MouseEvent e) {
            eventKey = new Long(e.getWhen());
        }
    
    };
    
    /**
     * Same as the mouse listener, but for key presses, so a run of arrow-key adjustments shares
     * the key of the press that caused it.
     */
    KeyListener eventKeyKeyListener = new KeyAdapter() {
        
        public void keyPressed(KeyEvent e) {
            eventKey = new Long(e.getWhen());
        }
    
    };
    
    /**
     * Null until the first press on the slider or combo box. Otherwise it holds a boxed Long
     * timestamp, which is passed to setFontSize and setFontFamily but not to the style setters.
     */
    Object eventKey = null;
    
    public JPanel getPanel() {
        return simplePanel;
    }

    SimplePanel simplePanel = new SimplePanel(this);
    
    /**
     * Holds the controls and lays them out in three GridBag rows: font label and combo box, size
     * label and slider, style label and style toolbar.
     */
    static class SimplePanel extends JPanel implements Localizable {
    
        /**
         * Re-reads every tooltip, label text and the slider suffix after changing the shared
         * strings' locale. The construction-time texts come from the same keys.
         */
        public void updateLocale(Locale l) {
        
            strings.setLocale(l);
        
            comboBox.setToolTipText(strings.get("fontEditor.SelectFontTip"));
            slider.setToolTipText(strings.get("fontEditor.AdjustFontTip"));
            boldButton.setToolTipText(strings.get("fontEditor.BoldTip"));
            italicButton.setToolTipText(strings.get("fontEditor.ItalicTip"));
            underlineButton.setToolTipText(strings.get("fontEditor.UnderlineTip"));
            
            fontLabel.setText(strings.get("fontEditorFontLabel"));
            slider.setSuffix(strings.get("fontEditorSliderSuffixPointsize"));
            sizeLabel.setText(strings.get("fontEditorSizeLabel"));
            styleLabel.setText(strings.get("fontEditorStyleLabel"));
        
        }
        
        JComboBox comboBox;
        LabeledSlider slider;
        protected JToolBar styleToolbar;
        ToolbarButton boldButton;
        ToolbarButton italicButton;
        ToolbarButton underlineButton;
        JLabel fontLabel;
        JLabel sizeLabel;
        JLabel styleLabel;
        ChangeListener changeListener;
        ItemListener itemListener;
        
        final BasicFontEditor editor;
        
        
        
        public SimplePanel(BasicFontEditor editor) {
        
            super(new GridBagLayout());
            
            this.editor = editor;
            
            // Not focus traversable and, below, not request-focus enabled, so choosing a font does
            // not pull keyboard focus into the combo box.
            comboBox = new FontSafeComboBox() {
                
                public boolean isFocusTraversable() {
                    return false;
                }
            
            };
            
            slider = new LabeledSlider(8.0F, 150.0F, false);
            
            // Throttles slider feedback during a drag. When a drag starts (adjusting now, not
            // adjusting before), that first event is only recorded. Later adjusting events are
            // applied only if the size moved at least 0.2 since the previous event. For example, a
            // drag going 12.0, 12.1, 12.35 skips 12.1 (a change of 0.1) and applies 12.35 (a
            // change of 0.25). The release event, no longer adjusting, is always applied.
            changeListener = new ChangeListener() {
            
                boolean valueWasAdjusting = false;
                float lastSize = -1.0F;
                
                public void stateChanged(ChangeEvent e) {
                    if(editor.adjustingValues) return;
                    if(e.getSource() == slider) {
                        float size = slider.getFloatValue();
                        
                        if((Math.abs(size - lastSize) < 0.2F) &&
                            valueWasAdjusting &&
                            slider.getSlider().getValueIsAdjusting()) {
                            /* do nothing */
                        } else if(!valueWasAdjusting &&
                            slider.getSlider().getValueIsAdjusting()) {
                            /* do nothing */
                        } else {
                            editor.setFontSize(editor.getHasFonts(), size, editor.eventKey);
                        }
                        
                        // lastSize follows every event, not just applied ones, so the 0.2
                        // threshold compares against the previous event rather than the last
                        // applied size.
                        lastSize = size;
                        valueWasAdjusting = slider.getSlider().getValueIsAdjusting();
                    }
                }
            
            };
            
            // One listener serves all four controls and tells them apart by source. Any source
            // other than the three style buttons is treated as the combo box.
            itemListener = new ItemListener() {
            
                public void itemStateChanged(ItemEvent e) {
                    if(editor.adjustingValues) return;
                    if(e.getSource() == boldButton) {
                        boolean bold = boldButton.isSelected();
                        editor.setFontBold(editor.getHasFonts(), bold);
                    } else if(e.getSource() == italicButton) {
                        boolean italic = italicButton.isSelected();
                        editor.setFontItalic(editor.getHasFonts(), italic);
                    } else if(e.getSource() == underlineButton) {
                        boolean underline = underlineButton.isSelected();
                        editor.setFontUnderline(editor.getHasFonts(), underline);                    
                    } else {
                        // Applies the family named by the selected item, then returns focus to the
                        // canvas content panel if the frame has one.
                        String itemName = comboBox.getSelectedItem().toString();
                        editor.setFontFamily(editor.getHasFonts(), itemName, editor.eventKey);
                        VisualCanvasPanel vcp = editor.frame.getVisualCanvasPanel();
                        if(vcp!=null) vcp.getContentPanel().requestFocus();
                    }
                }
            
            };
            
            // The toolbar buttons get a 4-pixel inset when usingMac is set, and 1 otherwise.
            int inset = 1;
            if(usingMac) inset = 4;
            
            // Each 16x16 ARGB image is drawn with its letter by makeFontButton before it is
            // wrapped in an ImageIcon for its toggle button.
            BufferedImage bImage = ImageUtilities.checkoutImage(16, 16, BufferedImage.TYPE_INT_ARGB, true);
            editor.makeFontButton(bImage, "B", true, false, false);            
            BufferedImage iImage = ImageUtilities.checkoutImage(16, 16, BufferedImage.TYPE_INT_ARGB, true);
            editor.makeFontButton(iImage, "I", false, true, false);
            BufferedImage uImage = ImageUtilities.checkoutImage(16, 16, BufferedImage.TYPE_INT_ARGB, true);
            editor.makeFontButton(uImage, "U", false, false, true);
            boldButton = new ToolbarButton(new ImageIcon(bImage), null, strings.get("fontEditor.BoldTip"), inset, false, true);
            italicButton = new ToolbarButton(new ImageIcon(iImage), null, strings.get("fontEditor.ItalicTip"), inset, false, true);
            underlineButton = new ToolbarButton(new ImageIcon(uImage), null, strings.get("fontEditor.UnderlineTip"), inset, false, true);
            
            
            comboBox.setToolTipText(strings.get("fontEditor.SelectFontTip"));
            slider.setToolTipText(strings.get("fontEditor.AdjustFontTip"));
            boldButton.setToolTipText(strings.get("fontEditor.BoldTip"));
            italicButton.setToolTipText(strings.get("fontEditor.ItalicTip"));
            underlineButton.setToolTipText(strings.get("fontEditor.UnderlineTip"));
            
            comboBox.setFont(preferedFont);
            comboBox.setRequestFocusEnabled(false);
            slider.setRequestFocusEnabled(false);
            boldButton.setRequestFocusEnabled(false);
            italicButton.setRequestFocusEnabled(false);
            underlineButton.setRequestFocusEnabled(false);
            
            
            comboBox.setRenderer(new FontCellRenderer(comboBox));
            slider.setPrefix("");
            slider.setSuffix(strings.get("fontEditorSliderSuffixPointsize"));
            
            // weighty stays 1 for every row, so the GridBag layout spreads extra height across the
            // rows.
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = c.WEST;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 1;
            c.insets = normalInsets;
            c.gridwidth = 1;
            
            fontLabel = new JLabel(strings.get("fontEditorFontLabel"));
            add(fontLabel, c);
            
            c.gridx++;
            c.gridwidth = c.REMAINDER;
            c.anchor = c.WEST;
            c.fill = c.HORIZONTAL;
            c.weightx = 1;
            c.insets = normalInsets;
            
            add(comboBox, c);
            
            c.gridy++;
            c.gridx = 0;
            c.anchor = c.WEST;
            c.weightx = 0;
            c.gridwidth = 1;
            c.fill = c.NONE;
            c.insets = normalInsets;
            
            // The size and style labels span two columns, so their controls start at column 2. The
            // font combo box starts at column 1, right after its one-column label.
            c.gridwidth = 2;
            sizeLabel = new JLabel(strings.get("fontEditorSizeLabel"));
            add(sizeLabel, c);
            
            c.gridx += 2;
            
            c.anchor = c.WEST;
            c.fill = c.HORIZONTAL;
            c.weightx = 1;
            c.gridwidth = c.REMAINDER;
            c.insets = normalInsets;
            c.gridwidth = c.REMAINDER;
            add(slider, c);
            
            c.weightx = 0;
            
            c.gridy++;
            c.gridx = 0;
            c.gridwidth = 1;
            c.anchor = c.WEST;
            c.fill = c.NONE;
            c.insets = normalInsets;
            c.gridwidth = 2;
            styleLabel = new JLabel(strings.get("fontEditorStyleLabel"));
            add(styleLabel, c);
            
            c.insets = normalInsets;
            // The toolbar takes a single column at column 2 with horizontal fill.
            c.gridwidth = 1;
            c.gridx += 2;
                    
            c.fill = c.HORIZONTAL;
                    
            fontLabel.setFont(preferedFont);
            sizeLabel.setFont(preferedFont);
            styleLabel.setFont(preferedFont);
            
            styleToolbar = new JToolBar();
            styleToolbar.setFloatable(false);
            styleToolbar.add(boldButton);
            styleToolbar.add(italicButton);
            styleToolbar.add(underlineButton);
            add(styleToolbar, c);
            
            
            
            // Listeners are attached only after the combo box is filled with fonts, so populating
            // it does not fire font changes.
            FontUtilities.initFonts(comboBox, null, null);
            comboBox.addItemListener(itemListener);
            slider.addChangeListener(changeListener);
            boldButton.addItemListener(itemListener);
            italicButton.addItemListener(itemListener);
            underlineButton.addItemListener(itemListener);
            
            slider.getSlider().addMouseListener(editor.eventKeyMouseListener);
            slider.getSlider().addKeyListener(editor.eventKeyKeyListener);
            comboBox.addMouseListener(editor.eventKeyMouseListener);
            comboBox.addKeyListener(editor.eventKeyKeyListener);

            // Forces a 100-pixel preferred width on both controls while keeping their computed
            // heights. The combo box also gets that as its minimum size.
            Dimension d = comboBox.getPreferredSize();
            d.width = 100;
            comboBox.setPreferredSize(d);
            comboBox.setMinimumSize(d);
            
            d = slider.getPreferredSize();
            d.width = 100;
            slider.setPreferredSize(d);
            
        }
        
        /**
         * Each show setter toggles a label together with its control, so a hidden row leaves no
         * orphan label.
         */
        public void setShowFont(boolean showFont) {
            fontLabel.setVisible(showFont);
            comboBox.setVisible(showFont);
        }
        
        public void setShowSize(boolean showSize) {
            sizeLabel.setVisible(showSize);
            slider.setVisible(showSize);
        }
        
        public void setShowStyle(boolean showStyle) {
            styleLabel.setVisible(showStyle);
            styleToolbar.setVisible(showStyle);
        }
        
        /**
         * Copies the selected fonts' state into the controls. With no selection or an empty one,
         * it clears adjustingValues and leaves the controls unchanged.
         */
        public void updatePanel() {
            editor.adjustingValues = true;
            HasFont[] fontList = editor.getSelectedFonts();
            
            if(fontList == null ||
                fontList.length == 0) {
                editor.adjustingValues = false;
                return;
            }
            
            // With several fonts, the slider shows the first font's size. A style button is
            // selected only if that style is set on every font. The family is selected only if all
            // names match one combo item case-insensitively. Otherwise the index is -1, which
            // leaves no item selected.
            if(fontList.length > 1) {
                
                slider.setFloatValueSafely(fontList[0].getFont().getSize2D());
                int selIndex = -1;
                
                String name = fontList[0].getFont().getName();
                
                // Sets the index past the end to leave the loop at the first case-insensitive
                // match.
                for(int index = 0; index < comboBox.getItemCount(); index++) {
                
                    String itemName = comboBox.getItemAt(index).toString();
                    if(itemName.equalsIgnoreCase(name)) {
                        selIndex = index;
                        index = comboBox.getItemCount();  // break the loop;
                    }
                }
                
                boolean allBold = true;
                boolean allItalic = true;
                boolean allUnderline = true;
                
                for(int fontIndex = 0; fontIndex < fontList.length; fontIndex++) {
                
                    HasFont font = fontList[fontIndex];
                    
                    if(selIndex >= 0) {
                        String fontName = font.getFont().getName();
                        if(!name.equalsIgnoreCase(fontName)) {
                            selIndex = -1;
                        }
                    }
                    
                    // Once a flag turns false it is no longer evaluated, so one plain font makes
                    // allBold false whatever the later fonts are.
                    if(allBold) allBold = font.getFont().isBold();
                    if(allItalic) allItalic = font.getFont().isItalic();
                    if(allUnderline) allUnderline = font.isFontUnderline();
                
                }

                comboBox.setSelectedIndex(selIndex);
                
                boldButton.setSelected(allBold);
                italicButton.setSelected(allItalic);
                underlineButton.setSelected(allUnderline);
                // In the multi-font case bold and italic are always re-enabled. The underline
                // button's enabled state is not touched in either case.
                italicButton.setEnabled(true);
                boldButton.setEnabled(true);
                
            } else {

                // With one font, a family name missing from the combo box leaves the previous
                // combo selection in place.
                HasFont font = fontList[0];

                /* Select the font family in the combo box
                */
                String name = font.getFont().getName();
                for(int index = 0; index < comboBox.getItemCount(); index++) {
                
                    String itemName = comboBox.getItemAt(index).toString();
                    
                    if(itemName.equalsIgnoreCase(name)) {
                        comboBox.setSelectedIndex(index);
                        index = comboBox.getItemCount();  // break the loop;
                    }
                }
                
                slider.setFloatValueSafely(font.getFont().getSize2D());
                boldButton.setSelected(font.getFont().isBold());
                italicButton.setSelected(font.getFont().isItalic());
                underlineButton.setSelected(font.isFontUnderline());

                // A font that cannot be italicized or made bold disables that button and clears
                // its selection, overriding the value just set.
                boolean italicSupported = FontUtilities.isItalicSupported(font.getFont());
                italicButton.setEnabled(italicSupported);
                if(!italicSupported) {
                    italicButton.setSelected(false);
                }

                boolean boldSupported = FontUtilities.isBoldSupported(font.getFont());
                boldButton.setEnabled(boldSupported);
                if(!boldSupported) {
                    boldButton.setSelected(false);
                }
            }     
            editor.adjustingValues = false;
        }
    }
    
    /**
     * Calls updateSettings first, then polls every 20 ms until simplePanel is assigned, yielding
     * instead if the sleep throws, before refreshing the controls.
     */
    public void updatePanel() {
    
        updateSettings();
    
        while(simplePanel == null) {
            try { Thread.sleep(20); } catch(Exception e) { Thread.yield(); }
        }
        simplePanel.updatePanel();
    }
    
    /**
     * Replaces each scroll pane whose first child has a font with that child, writing into the
     * caller's array. It returns true at the first group, the first text box not being edited, or
     * the first editing text box whose selection's second value is not -1. Otherwise it returns
     * false. Elements after the one that returns are not unwrapped.
     */
    protected boolean postEvent(HasFont[] objects) {
        
        for(int index = 0; index < objects.length; index++) {
            if(objects[index] instanceof VisualScrollPane &&
                ((VisualScrollPane) objects[index]).getChildAt(0) instanceof HasFont) {
                
                objects[index] = (HasFont) ((VisualScrollPane) objects[index]).getChildAt(0);
                
            }
            if(objects[index] instanceof VisualGroup) return true;
            if(objects[index] instanceof VisualTextBox) {
                VisualTextBox textBox = (VisualTextBox) objects[index];
                if(!textBox.isEditing()) return true;
                if(textBox.isEditing() &&
                    textBox.getSelection()[1] != -1) return true;
            }
        }
        return false;
    }
    
    /**
     * Draws the letter centred in the image using the look-and-feel button font, made bold or
     * italic as asked. Underline adds a line one pixel below the baseline rather than changing the
     * font. As an example with assumed metrics, if a text is 8 px wide, 15 px high with ascent 12,
     * then x = (16-8)*0.5 = 4 and y = (int)(0.5) + 12 = 12.
     */
    protected void makeFontButton(BufferedImage image,
                                  String text,
                                  boolean bold,
                                  boolean italic,
                                  boolean underline) {
                                  
        // Bold and italic are each applied by deriveFont with a single style, so asking for both
        // leaves only italic.
        Font font = UIManager.getFont("Button.font");
        
        if(bold == true) font = font.deriveFont(Font.BOLD);
        if(italic == true) font = font.deriveFont(Font.ITALIC);
        
        Graphics2D g = image.createGraphics();
        g.setPaint(Color.black);
        g.setFont(font); 
        // Metrics are taken from the font set on this graphics context, before the rendering hints
        // below are applied.
        FontMetrics fontMetrics = g.getFontMetrics();
        int width = fontMetrics.stringWidth(text);
        int height = fontMetrics.getHeight();
        int x = (int) ((image.getWidth() - width) * .5);
        int y = (int) ((image.getHeight() - height) * .5) + fontMetrics.getAscent(); 
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawString(text, x, y);
        if(underline == true) {
            g.drawLine(x, y+1, x + width, y + 1);
        }
        // The image itself belongs to the caller, which wraps it in an icon.
        g.dispose();
        
    }
    
    /**
     * The show setters delegate to the panel, which hides or shows a label together with its
     * control.
     */
    public void setShowFont(boolean showFont) {
        simplePanel.setShowFont(showFont);
    }
    
    public void setShowSize(boolean showSize) {
        simplePanel.setShowSize(showSize);
    }
    
    public void setShowStyle(boolean showStyle) {
        simplePanel.setShowStyle(showStyle);
    }
    
}
