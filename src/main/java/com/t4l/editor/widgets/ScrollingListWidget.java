/*
 * Wraps a single-selection list of JLabel items in a caption label plus a fixed-size scroll pane
 * that can be placed into a GridBagLayout panel. Items arrive as a JLabel array, and the nested
 * renderer copies each label's text and icon into its cell. Selection changes are passed on, once
 * no longer adjusting, to every listener registered through addListener. Font, icon size,
 * visibility and selection can be changed after construction through short delegating methods.
 */
package com.t4l.editor.widgets;

import com.t4l.OSTricks;
import com.t4l.editor.Editor;
import com.t4l.swing.FixedJList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.SystemColor;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ScrollingListWidget implements Widgets {
	/**
	 * Holds registered listeners; fireListener casts each one to ListSelectionListener, so only
	 * such objects may be added.
	 */
	Vector listeners = new Vector();
	
    FixedJList list;
    DefaultListModel model;

    String label;
    JLabel jlabel;
    JLabel[] labels;
    
    public JScrollPane scrollingList;
    
    /**
     * The model is filled before the scroll pane is sized, so the measured size reflects three
     * visible rows of these items. A null listings array leaves the list empty.
     */
    public ScrollingListWidget(String label, JLabel[] listings) {
    	
		this.label = label;
		this.jlabel = new JLabel(label);
		
	    model = new DefaultListModel();
	    list = new FixedJList(model);
	    list.setCellRenderer(new ListCellRendererUI(this));
	    list.setVisibleRowCount(3);
	    // Left off so selection changes made by code or keyboard fire final events; the listener
	    // below passes on only events with getValueIsAdjusting() false.
	    list.setValueIsAdjusting(false);
	    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

	    list.addListSelectionListener(
		      new ListSelectionListener() {
		        public void valueChanged(ListSelectionEvent e) {
		          if(!e.getValueIsAdjusting()) {
		        	  fireListener(e);
		          }
		        }
		      }
		    );
	    
	    updateList(listings);
	    list.updateUI();
	    
	    // An always-present vertical bar keeps the pane's width the same whether or not the items
	    // overflow three rows.
	    scrollingList = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

	    //lock the scroll pane to its preferred size.
	    scrollingList.validate();
    	// Size is measured once and copied into minimum, maximum and preferred, so later item
    	// changes do not resize the pane in a layout.
    	java.awt.Dimension s = scrollingList.getPreferredSize();
    	scrollingList.setMinimumSize(s);
    	scrollingList.setSize(s);
    	scrollingList.setMaximumSize(s);
    	scrollingList.setPreferredSize(s);
	    scrollingList.validate();
	    
	    updateList(listings);
		
    }
    
    /**
     * A null array is ignored and keeps the current items. Otherwise the model is cleared and
     * refilled in array order, so an empty array empties the list.
     */
    public void updateList(JLabel[] listings) {
    	if(listings == null)
    		return;
    	
    	labels = listings;    	
    	model.removeAllElements();

    	for(int i=0; i<listings.length; i++) {
    		model.add(i, listings[i]);
    	}
    }
    
    /**
     * In single selection mode only the end index is selected, so (2, 5) selects index 5.
     */
    public void setSelectionInterval(int start, int end) {
    	if(list == null)
    		return;
    	
    	list.setSelectionInterval(start, end);
    }
    
    /*
     * Adds the label and listboxbelow it to the panel. Ensures
     * it won't screwup gbc for rest of added components.
     */
    public void addToPanel(JPanel panel, GridBagConstraints gbc, int orientation) {
	    // The clone keeps the caller's settings, insets included, for restoring below. panel.add
	    // stores its own copy of the constraints, so changing gbc between adds does not disturb
	    // earlier components.
	    GridBagConstraints fgbc = (GridBagConstraints)gbc.clone();
	
	    // Horizontal moves to the next column at row 0; any other value starts column 0 one row
	    // down. Called from getPanel with gridy 0, this places the label at (0,1) and the list at
	    // (0,2).
	    if(orientation == SwingConstants.HORIZONTAL) {
		    gbc.gridx++;
		    gbc.gridy = 0;
	    } else {
		    gbc.gridx = 0;
		    gbc.gridy++;
	    }
	    gbc.fill = GridBagConstraints.NONE; gbc.insets.bottom = 0;
	    gbc.weightx = 0.0D; gbc.weighty = 0.0D;
	    gbc.anchor = GridBagConstraints.NORTHWEST;
	    panel.add(jlabel, gbc);
	
	    // The list goes one row under the label, spans two columns and fills its cell; the insets
	    // come back from the clone, undoing the zeroed bottom.
	    gbc.gridy++;
	    gbc.fill = GridBagConstraints.BOTH; gbc.insets = fgbc.insets;
	    gbc.weightx = 2.0D; gbc.weighty = 0.0D;
	    gbc.gridwidth = 2;
	    Editor.scrollListSelectionToVisible(scrollingList);
	    
	    panel.add(scrollingList, gbc);
	    // gridx and gridy are not restored, so the caller continues from the list's cell; the
	    // other fields return to their values on entry.
	    gbc.insets = fgbc.insets; gbc.fill = fgbc.fill;
	    gbc.gridwidth = fgbc.gridwidth; gbc.gridheight = fgbc.gridheight;
	    gbc.weightx = fgbc.weightx; gbc.weighty = fgbc.weighty;
	    gbc.anchor = fgbc.anchor;
	    fgbc = null;
    }

    /**
     * Each call builds a new panel. The same label and scroll pane are added to it, so they leave
     * any panel that held them before.
     */
    public JPanel getPanel() {
	    JPanel panel = new JPanel();
	    panel.setLayout(new GridBagLayout()); 
	    GridBagConstraints gbc = new GridBagConstraints();
	
	    gbc.gridx = 0;
	    gbc.gridy = 0;
	    gbc.weightx = 0.0D;
	    gbc.weighty = 0.0D;
	    gbc.gridwidth = 1; gbc.gridheight = 1;
		
    	addToPanel(panel, gbc, SwingConstants.VERTICAL);
    	
    	return panel;
    }
    
    public void addListener(Object listener) {
    	listeners.add(listener);
    }
    
    public void removeListener(Object listener) {
    	listeners.remove(listener);
    }
    
    /**
     * Forwards in registration order. input must be a ListSelectionEvent and each listener a
     * ListSelectionListener, or the casts throw ClassCastException.
     */
    public void fireListener(Object input) {
    	if(listeners == null)
    		return;
    	
    	for(int i=0; i<listeners.size(); i++) {
	        ListSelectionListener lsl = (ListSelectionListener) listeners.elementAt(i);
	        lsl.valueChanged((ListSelectionEvent)input);
    	}
    }
    
    public void setVisible(boolean input) {
    	jlabel.setVisible(input);
    	scrollingList.setVisible(input);
    }
    
    public void setListFontSize(float size) {
    	list.setFont(list.getFont().deriveFont(size));
    }

    /**
     * Replaces each item's icon with a size-by-size copy, so a 32x16 icon at size 16 becomes
     * 16x16. Every item must be a JLabel holding an ImageIcon. Scaling starts from the current
     * icon, so repeated calls rescale earlier results. A size of zero or less skips scaling but
     * still validates.
     */
    public void setListIconSize(int size) {
    	if(size > 0) {
	    	int listLength = list.getModel().getSize();
	    	for(int i=0; i<listLength; i++) {
	    		JLabel thisLabel = (JLabel)list.getModel().getElementAt(i);
	    		ImageIcon icon = (ImageIcon)thisLabel.getIcon();
	    		Image image = icon.getImage();
	    		ImageIcon newIcon = new ImageIcon(image.getScaledInstance(size, size, Image.SCALE_FAST));
	    		thisLabel.setIcon(newIcon);
	    	}
    	}
    	list.validate();
    }

    public void setSize(Dimension input) {
    	scrollingList.setSize(input);
    }

    public void setSelectedIndex(int f) {
    	list.setSelectedIndex(f);
    }
    
    public void updateUI() {
    	list.updateUI();
    }

    public Font getFont() {
    	return list.getFont();
    }
    
    public DefaultListModel getModel() {
    	return model;
    }

    public void setFont(Font font) {
    	list.setFont(font);
    }
    
    public JScrollPane getScrollPane() {
    	return scrollingList;
    }

    public void setLabelText(String text) {
    	jlabel.setText(text);
    }

    public static class ListCellRendererUI extends DefaultListCellRenderer {
      protected Color selectedColor = SystemColor.textHighlight;
      protected Color lightSelectedColor = new Color(211, 243, 255);
      boolean showText = true;

      int inset = 5;
      final ScrollingListWidget widget;

      public ListCellRendererUI(ScrollingListWidget w) {
    	  this(w, true);
      }

      /**
       * On Windows the selection background becomes a fixed RGB colour; elsewhere it stays the
       * system text highlight.
       */
      public ListCellRendererUI(ScrollingListWidget w, boolean showText) {
          widget = w;
    	  inset = 5;
          this.showText = showText;
    	  if(OSTricks.usingWindows)
    		  selectedColor = new Color(152, 184, 254);
      }

      /**
       * The inset is assigned after the chained constructor sets it to 5, so the given value wins.
       */
      public ListCellRendererUI(ScrollingListWidget w, boolean showText, int inset) {
    	  this(w, showText);
    	  this.inset = inset;
      }

      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    	  // A disabled list draws every cell as unselected.
    	  if(!list.isEnabled()) 
    		  isSelected = false;

    	  JLabel renderer = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

    	  // Non-JLabel values keep the default renderer's output. JLabel values supply their text,
    	  // blanked when showText is false, and their icons, and get an equal empty border of
    	  // inset pixels on every side.
    	  if(value instanceof JLabel) {
    		  JLabel v = (JLabel)value;
    		  if(showText)
    			  renderer.setText(v.getText());
    		  else
    			  renderer.setText("");

    		  renderer.setIcon(v.getIcon());
    		  renderer.setDisabledIcon(v.getDisabledIcon());

    		  int top = inset, left = inset, bottom = inset, right = inset;
    		  Border emptyBdr = BorderFactory.createEmptyBorder(top, left, bottom, right);
    		  renderer.setBorder(emptyBdr);

    		  renderer.setBackground(isSelected ? selectedColor : SystemColor.text);
    		  renderer.setForeground(isSelected ? SystemColor.textHighlightText : SystemColor.textText);
    	  }

    	  return renderer;
      }
    }

}
