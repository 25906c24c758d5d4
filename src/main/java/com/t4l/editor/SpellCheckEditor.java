/*
 * Adds spell checking for text boxes through a menu item, an optional one-button panel and a
 * contextual popup. spellCheck runs SpellCheck on every selected text box, unwrapping scroll
 * panes, and then refreshes the canvases. updateContextualMenuSuggestions reads the misspelling
 * attributes at the clicked character and stores the text box and word range as client properties
 * on menu items that are reused from one popup to the next. suggestionListener reads those
 * properties back to learn or ignore the word, or to replace it through an undoable
 * ReplaceTextAction.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.spell.SpellCheck;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReplaceTextAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextHitInfo;
import java.awt.geom.Point2D;
import java.text.AttributedString;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.text.AttributeSet;

public class SpellCheckEditor extends Editor {

    /**
     * Holds the same model that is passed to the superclass constructor; spellCheck reads the
     * selection from it.
     */
    SelectionModel selectionModel;
    DocumentManager docManager; 
    
    /**
     * Sets the size of the suggestionItems pool, so a popup shows at most this many suggestions
     * and drops the rest.
     */
    static final int SUGGESTION_LIMIT = 8;
    
    LocalizedMenuItem menuItem = new LocalizedMenuItem(strings, "SpellCheckEditor.SpellCheckMenu");
    /**
     * Built lazily the first time updateContextualMenu accepts a clicked object, so it can still
     * be null in updateEditorLocale.
     */
    LocalizedMenuItem contextualMenuItem;
    /**
     * Created on the first spellCheck call and kept for later calls.
     */
    SpellCheck spellCheck;
    
    boolean showPanel = false;
    boolean includeContextualSeparator = false;
    
    LocalizedMenuItem noSuggestionsItem = new LocalizedMenuItem(strings, "SpellCheckEditor.NoSuggestions");
    LocalizedMenuItem learnItem = new LocalizedMenuItem(strings, "SpellCheckEditor.Learn");
    LocalizedMenuItem ignoreItem = new LocalizedMenuItem(strings, "SpellCheckEditor.Ignore");

    
    /**
     * A fixed pool of items that every popup reuses; the constructor creates them all, so
     * updateContextualMenuSuggestions never meets a null slot.
     */
    JMenuItem[] suggestionItems = new JMenuItem[SUGGESTION_LIMIT];

    public SpellCheckEditor(SelectionModel selectionModel, DocumentManager docManager) {
        // Defaults to no panel and a separator before the contextual item.
        this(selectionModel, docManager, false, true);
    }
    
    /**
     * Constructs a new SpellCheck editor for the document manager
     * 
     * @param selectionModel
     */
    public SpellCheckEditor(SelectionModel selectionModel, 
                            DocumentManager docManager, 
                            boolean showPanel,
                            boolean includeContextualSeparator) {
        super(selectionModel);
        this.selectionModel = selectionModel;
        this.docManager = docManager; 
        this.includeContextualSeparator = includeContextualSeparator;
        this.showPanel = showPanel;
        
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                spellCheck();
            }
        });

        // Learn and ignore share the suggestion listener, which tells them apart by the event
        // source.
        learnItem.addActionListener(suggestionListener);
        ignoreItem.addActionListener(suggestionListener);        
        // Works only as a disabled label that says there are no suggestions.
        noSuggestionsItem.setEnabled(false);
        
        for (int i=0; i<suggestionItems.length; i++) {
            suggestionItems[i] = new JMenuItem();
            suggestionItems[i].addActionListener(suggestionListener);
        }
    }
    
    /**
     * Editable objects implement this method to determine whether 
     * they want to show a panel.
     */
    public boolean shouldShow() {
        // Checks only the leading selection, while spellCheck walks every leaf object.
        Object obj = getLeadingSelection();
        return acceptsObject(obj);
    }
    
    public boolean acceptsObject(Object obj) {
        // A scroll pane counts as its first child, so a text box wrapped in a scroll pane is
        // accepted.
        if (obj instanceof VisualScrollPane)
            obj = ((VisualScrollPane)obj).getChildAt(0);
        return obj instanceof VisualTextBox;
    }
    
    
    /**
     * Returns the simple panel if it should be shown, otherwise null 
     */
    public JPanel getPanel() {
        if (showPanel) return simplePanel;
        return null;
    }
    
    /**
     * Built by a field initializer, so it exists even when showPanel is false; getPanel only
     * decides whether to return it.
     */
    SimplePanel simplePanel = new SimplePanel(this);

    static class SimplePanel extends JPanel {
        
        JButton checkSpelling;
        final SpellCheckEditor spellCheckEditor;
        
        public SimplePanel(SpellCheckEditor editor) {
            super(new GridBagLayout());
            spellCheckEditor = editor;
            
            checkSpelling = new JButton(strings.getString("SpellCheckEditor.SpellCheckMenu"));
            
            // When usingMac is set, the button gets the preferred font and the pad button look.
            if (usingMac) {
                checkSpelling.setFont(preferedFont);
                checkSpelling.setUI(new PadButtonUI());                
            }
            
            // West anchor with both weights at 1 keeps the button at the left and lets its cell
            // take the spare space.
            GridBagConstraints c = new GridBagConstraints();            
            c.anchor = GridBagConstraints.WEST;
            c.gridx = 0; c.gridy = 0;
            c.weightx = 1f;
            c.weighty = 1f;
            c.gridwidth = 1;

            add(checkSpelling, c);
            
            checkSpelling.addActionListener(new ActionListener() {                
                public void actionPerformed(ActionEvent arg0) {
                    spellCheckEditor.spellCheck();
                }
            });
            
        	editor.learnItem.addActionListener(editor.suggestionListener);
        	editor.ignoreItem.addActionListener(editor.suggestionListener);        

        }
    }
    
    /**
     * Simply executes spellCheck to leaf objects in selection model.
     */    
    public void spellCheck() {
        if (spellCheck == null)
            spellCheck = new SpellCheck(docManager);
        
        // Scroll panes are replaced in place by their first child before the type test.
        Object[] selection = selectionModel.getLeafObjects();
        
        for (int i=0; i<selection.length; i++) {
            if (selection[i] instanceof VisualScrollPane)
                selection[i] = ((VisualScrollPane)selection[i]).getChildAt(0);
            
            if (selection[i] instanceof VisualTextBox) {
                VisualTextBox t = (VisualTextBox) selection[i];
                spellCheck.check(t);
                // Runs after each checked text box, so the canvases show the new misspelling
                // marks.
                VisualCanvasPanel.checkCanvasesSpelling();
            }
        }
        

    }
    
    /**
     * Update the panel display. Nothing to update here.
     */
    public void updatePanel() {
        
    }
    
    /**
     * Adds any pertinent items to the menu
     */
    public void updateObjectMenu(JMenu menu) {
        // Adds a separator only when the menu already has items, so the menu never starts with
        // one.
        if (menu.getItemCount() > 0)
            menu.addSeparator();
        // The item stays in the menu but is greyed out while SpellCheck is inactive.
        menuItem.setEnabled(SpellCheck.isActive());
        menu.add(menuItem);
    }
    
    /**
     * Shared with the contextual item's listener, which reads it at click time, so it always holds
     * the targets of the popup built last.
     */
    Object[] contextualArray = new Object[0];

    public void updateContextualMenu(JPopupMenu menu, Object clickedObject, Point2D p) {
        if (! acceptsObject(clickedObject)) {
            return;
        }
        
        // When the clicked object is part of the selection, the whole selection becomes the
        // target; otherwise only the clicked object is.
        contextualArray = new Object[] {clickedObject};

        SelectionModel s = getSelectionModel();
        if (s.contains(contextualArray))
            contextualArray = s.getSelection();
        
        // Created once; its listener first selects the targets and then checks them, so spellCheck
        // sees them as the selection.
        if (contextualMenuItem == null) {
            contextualMenuItem = new LocalizedMenuItem(strings, "SpellCheckEditor.SpellCheckMenu");
            contextualMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    select(contextualArray, true);
                    spellCheck();
                }
            });
        }
        
        // The item is enabled if at least one target is an unlocked text box; for example, targets
        // of one locked and one unlocked box give true.
        boolean enabled = false;
        
        for (int i=0; i<contextualArray.length; i++) {
            if (contextualArray[i] instanceof VisualScrollPane)
                contextualArray[i] = ((VisualScrollPane)contextualArray[i]).getChildAt(0);
            
            if (contextualArray[i] instanceof VisualTextBox) {
                if (! ((VisualTextBox)contextualArray[i]).isLocked())
                    enabled = true;
            }
                
        }
        
        // The separator depends on both an existing item and the constructor flag.
        if (menu.getComponentCount() > 0 && includeContextualSeparator)
            menu.addSeparator();
        
        // Disabled unless a target can be edited and SpellCheck is active.
        contextualMenuItem.setEnabled(enabled && SpellCheck.isActive());
        menu.add(contextualMenuItem);
    }
    
    public void updateEditorLocale(Locale l) {
        menuItem.updateLocale(l);
        noSuggestionsItem.updateLocale(l);
        learnItem.updateLocale(l);
        ignoreItem.updateLocale(l);
    	if (contextualMenuItem != null)
    		contextualMenuItem.updateLocale(l);
    }    
    
    /**
     * Drill into the tree and find the childmost
     * visualmember within a point
     */
    protected VisualMember digInside(VisualMember m, Point2D p) {
        // Returns null when the point lies outside m, which lets the caller fall back to the
        // clicked object.
        if (!m.contains(p)) return null;
        
        
        // Children are tried from the last index down, so if children 0 and 2 both contain p, the
        // answer comes from child 2's subtree.
        for (int i = m.getChildCount()-1; i>=0; i--) {
            VisualMember m2 = (VisualMember) m.getChildAt(i);
            VisualMember m3 = digInside(m2, p);
            if (m3 != null)
                return m3;
        }
        
        // No child contains p, so m is the deepest match.
        return m;
    }
    

    /**
     * Adds suggestions to the spell-check word
     */    
    public void updateContextualMenuSuggestions(JPopupMenu menu, Object clickedObject, Point2D p) {
        if (clickedObject instanceof VisualMember) {
            // Holds the start and end of the misspelled word; it stays {0, 0} if the range
            // attributes are missing.
            int[] location = new int[2];
            String[] suggestions = null;
            
            VisualMember vm = (VisualMember) clickedObject;
            VisualMember vm2 = digInside(vm, p);
            if (vm2 != null)
                vm = vm2;
            
            if (vm instanceof VisualScrollPane)
                vm = (VisualMember) ((VisualScrollPane)vm).getChildAt(0);
            
            if (vm instanceof VisualTextBox) {
                // A null hit means no character lies under the point, so no suggestions are added.
                TextHitInfo hitInfo = ((VisualTextBox)vm).getTextHitInfo(p);
                if (hitInfo != null) {
                    AttributeSet attrs = ((VisualTextBox)vm).getAttributes(hitInfo.getCharIndex());
                    Object obj = attrs.getAttribute(BasicElement.Misspelling);
                    // Only misspelled text carries this attribute, and its value is the array of
                    // suggested words.
                    if (obj instanceof String[]) {
                        suggestions = (String[]) obj;
                        
                        Object startObject = attrs.getAttribute(BasicElement.MisspellingStart);
                        if (startObject instanceof Integer) 
                            location[0] = ((Integer) startObject ).intValue();
                        
                        Object endObject = attrs.getAttribute(BasicElement.MisspellingEnd);
                        if (endObject instanceof Integer) 
                            location[1] = ((Integer) endObject ).intValue();
                    }
                }
            }
            
            if (suggestions != null) {
                if (suggestions.length > 0) {
                    // For example, 11 suggestions give 8 items and 3 suggestions give 3.
                    int l = Math.min(SUGGESTION_LIMIT, suggestions.length);
                    for (int i=0; i<l; i++) {
                        suggestionItems[i].setText(suggestions[i]);
                        // Every item gets the same location array object, together with the text
                        // box that was hit.
                        suggestionItems[i].putClientProperty("t4l.textbox", vm);
                        suggestionItems[i].putClientProperty("t4l.textRange", location);
                        menu.add(suggestionItems[i]);
                    }
                } else if (suggestions.length == 0) {
                    // Put at index 0, the top of the popup, while suggestion items go at the end.
                    menu.add(noSuggestionsItem, 0);
                }
                
                menu.addSeparator();                
                
	            // Learn and ignore are added whenever a misspelling was found, even when there are
	            // no suggestions.
	            menu.add(learnItem);
	            learnItem.putClientProperty("t4l.textbox", vm);
	            learnItem.putClientProperty("t4l.textRange", location);
	            
	            menu.add(ignoreItem);
	            ignoreItem.putClientProperty("t4l.textbox", vm);
	            ignoreItem.putClientProperty("t4l.textRange", location);
            }
        }
    }

	/**
	 * Acts on the clicked item's text box and range: learn and ignore pass the word to SpellCheck
	 * and then recheck the box, while any other item replaces the word with its own label.
	 */
	ActionListener suggestionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object obj = e.getSource();
            if (obj instanceof JMenuItem) {
                JMenuItem mi = (JMenuItem) obj;
                String newWord;
                String label = mi.getText();
                DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
                VisualTextBox vtb = (VisualTextBox) mi.getClientProperty("t4l.textbox");
                AttributedString newText =  new AttributedString(label);
                
                // Holds {start, end} with the end excluded, the form substring expects.
                int[] i = (int[]) mi.getClientProperty("t4l.textRange");
                
                if (obj == learnItem) {
                    // For example, in "The quikc fox" the range {4, 9} gives "quikc".
                    newWord = vtb.getText().substring(i[0], i[1]);
                    SpellCheck.learn(newWord);
                    vtb.checkSpelling();
                } else if (obj == ignoreItem) {
                    newWord = vtb.getText().substring(i[0], i[1]);
                    SpellCheck.ignore(newWord);
                    vtb.checkSpelling();                    
                } else {
	                try {
	                    Paragraph p = SpellCheck.replaceText(vtb.getTextBox().getParagraph(), newText, i[0], i[1]);
	                    // The new end is start plus the label length, so replacing "quikc" at {4,
	                    // 9} with "quickly" gives {4, 11}.
	                    ReplaceTextAction action = new ReplaceTextAction(docEditor, vtb, p, i[0], i[0] + label.length(), null);
	                    docEditor.getActionManager().perform(action);
	                } catch (LockedException e2) {
	                    e2.printStackTrace();
	                }
                }
            }
        }
    };    
}
