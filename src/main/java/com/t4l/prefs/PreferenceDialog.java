package com.t4l.prefs;

import com.t4l.i18n.Localizable;
import com.t4l.plaf.ListCellRendererUI;
import com.t4l.prefs.general.ResetPreference;
import com.t4l.swing.SaveablePanel;
import com.t4l.visual.controls.VisualShapeControls;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

  /**
   *  Shows preferences grouped into categories: a list of groups on the left
   *  and a card with the preference panels of the selected group on the right.
   */
  public class PreferenceDialog extends SaveablePanel implements Localizable {
    JFrame frame;
    Vector prefs;

    JPanel cardPanel;
    CardLayout cardLayout;

    DefaultListModel listModel;
    JList list;
    JScrollPane scrollPane;
    
    /**
     * Maps each group name to its card panel; null means the cards must be rebuilt on the next
     * setupPreferences call.
     */
    Hashtable prefPanels;

    /**
     *  Constructor for the PreferenceDialog object
     *
     *@param  frame  The frame to pass on to the tabs to use when creating dialogs
     *      or the host when creating modal popups.
     */
    public PreferenceDialog(JFrame frame) {
      // A null Vector is replaced by an empty one, so the dialog starts with no preferences.
      this(frame, (Vector) null);
    }


    /**
     *  Constructor for the PreferenceDialog object
     *
     *@param  frame  The frame to pass on to the tabs to use when creating dialogs
     *      or the host when creating modal popups.
     *@param  p      The tabs, which should extend the Preference interface.
     */
    public PreferenceDialog(JFrame frame, Preference[] p) {
      // The array is copied into a new Vector, so later changes to the array do not reach the
      // dialog.
      this(frame, new Vector(Arrays.asList(p)));
    }


    /**
     *  Constructor for the PreferenceDialog object
     *
     *@param  frame  The frame to pass on to the tabs to use when creating dialogs
     *      or the host when creating modal popups.
     *@param  prefs  The tabs, which should extend the Preference interface.
     */
    public PreferenceDialog(JFrame frame, Vector prefs) {
      this.frame = frame;
      if (prefs == null) {
	prefs = new Vector();
      }
      this.prefs = prefs;

      listModel = new DefaultListModel();
      list = new JList(listModel);
      list.addListSelectionListener(
        new ListSelectionListener() {
          public void valueChanged(ListSelectionEvent e) {
            // The selection can be null while the model is cleared during a rebuild, so only a
            // real selection switches cards.
            if (list.getSelectedValue() != null) {
              JLabel l = (JLabel) list.getSelectedValue();
              // Cards are registered under the group name, the same text as the list label, so the
              // label text picks the card.
              cardLayout.show(cardPanel, l.getText());
            }

          }
        }
        );
      
      list.setCellRenderer(new ListCellRendererUI());

      scrollPane = new JScrollPane();
      scrollPane.setViewportView(list);
      scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      scrollPane.setPreferredSize(new Dimension(150, 250));
      scrollPane.setMinimumSize(new Dimension(150, 250));
      
      cardLayout = new CardLayout();
      cardPanel = new JPanel(cardLayout);

      // The list column keeps its fixed 150 pixel width (weightx 0), and the card column takes all
      // extra width.
      setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.WEST;
      c.insets = new Insets(3, 3, 3, 3);
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0.0;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.BOTH;
      add(scrollPane, c);
      c.gridx++;
      c.weightx = 1.0;
      add(cardPanel, c);
    }

    /**
     * Shows the dialog through the superclass, always passing false for resizable,
     * ie makes the dialog non-resizable.
     */
    public int showDialog(Window host, String name, boolean modal, boolean resizable) {
      // Only reachable after setPreferences(null), because the constructors never leave prefs
      // null.
      if (prefs == null) {
        throw new RuntimeException("There are no preferences to show.");
      }

      // Cards must exist before load() fills their controls; a second call does nothing unless the
      // cards were invalidated.
      setupPreferences();

      for (int i = 0; i < prefs.size(); i ++) {
        ((Preference) prefs.get(i)).setHost(host);
        // Reset preferences get this panel so they can act on the whole dialog.
        if (((Preference) prefs.get(i)) instanceof ResetPreference) {
          ((ResetPreference) prefs.get(i)).setSaveablePanel(this);
        }
      }
      try {
        // A failed load is printed but does not stop the dialog from opening.
        load();
      } catch (Exception e) {
        e.printStackTrace();
      }
      // The resizable argument is ignored and false is always passed.
      return super.showDialog(host, name, modal, false);
    }

    /**
     * Creates a list entry and a card for each preference group and adds the appropriate preferences to each card.
     * 
     * @see Preference#getGroup()
     */
    private void setupPreferences() {
      if (prefs == null) {
        return;
      }

      // The cards are already built; every method that changes prefs sets prefPanels to null to
      // force a rebuild.
      if (prefPanels != null) {
        return;
      }
      prefPanels = new Hashtable();
      
      list.removeAll();
      cardPanel.removeAll();
      listModel.clear();

      GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.NORTHWEST;
      c.insets = new Insets(6, 3, 6, 3);
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0;
      c.weighty = 0;
      // This overrides the weightx of 0 set two lines above.
      c.weightx = 1;
      
      Vector needSpacers = new Vector();
      
      for (int i = 0; i < prefs.size(); i++) {
        Preference p = (Preference) prefs.get(i);
        
        String name = p.getName();
        String group = p.getGroup();
        JPanel panel = p.getPanel();
      
        if (panel == null) {
          System.err.println(
            new StringBuffer("Preference ").append(p.getClass()).append(" does not have a panel.").toString());
          // This stops at the first preference without a panel, so every preference after it gets
          // no card either.
          break;
        }
      
        // A group that already has a card gets this panel stacked below the existing ones, each
        // with a titled border.
        if (prefPanels.containsKey(group)) {
          JPanel pp = (JPanel)prefPanels.get(group);
          panel.setBorder(BorderFactory.createTitledBorder(name));
          // The row index comes from the component count, so panels stack in the order of prefs.
          c.gridy = pp.getComponentCount() + 1;
          c.fill = GridBagConstraints.HORIZONTAL;
          c.weighty = 0.0;
          c.weightx = 1.0;
          pp.add(panel, c);
          // Cards holding several panels get a filler row at the end so the panels stay at the
          // top.
          if (!needSpacers.contains(pp)) needSpacers.add(pp);
        } else {
          JPanel pp = new JPanel();
          pp.setLayout(new GridBagLayout());

          // A shared group gets a titled, horizontally stretched panel; a preference alone in its
          // group fills the whole card untitled.
          if (!isUniquePref(p)) {
            panel.setBorder(BorderFactory.createTitledBorder(name));
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weighty = 0.0;
            c.weightx = 1.0;
            pp.add(panel, c);
          } else {
            c.gridy = 0;
            c.fill = GridBagConstraints.BOTH;
            c.weighty = 1.0;
            c.weightx = 1.0;
            pp.add(panel, c);
          }

          cardPanel.add(pp, group);
          // List order follows the first appearance of each group in prefs.
          listModel.addElement(new JLabel(group));
          prefPanels.put(group, pp);
        }
      }

      for (int i = 0; i < needSpacers.size(); i++) {
        int y = ((JPanel)needSpacers.get(i)).getComponentCount();
        c.gridy = y + 1;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.0;
        // weightx is still 1.0 from the loop, so the filler stretches both ways.
        c.weighty = 1.0;
        ((JPanel)needSpacers.get(i)).add(new JPanel(), c);
      }
      // Selecting the first group shows its card; with no groups, index 0 selects nothing.
      list.setSelectedIndex(0);
    }
    
    private boolean isUniquePref(Preference p) {
      if (this.prefs == null) {
        return true;
      }
      for (int i = 0; i < this.prefs.size(); i++) {
        Preference pref = (Preference) this.prefs.get(i);
        // Groups are compared by equals, so getGroup must not return null for any preference.
        if (!pref.equals(p) && pref.getGroup().equals(p.getGroup())) {
          return false;
        }
      }
      return true;
    }


    /**
     *  Sees if this Preference is present
     *
     *@param  p  Preference to check
     *@return    true if the preference is present, otherwise false
     */
    public boolean containsPreference(Preference p) {
      if (prefs == null) {
        return false;
      }
      for (int i = 0; i < prefs.size(); i++) {
        Preference pref = (Preference) prefs.get(i);
        // Membership is by class, so a second instance of the same Preference class counts as
        // already present.
        if (pref.getClass().equals(p.getClass())) {
          return true;
        }
      }
      return false;
    }


    /**
     *  Loads all the controls in the preferences.
     *
     *@exception  Exception  Generic exception.
     */
    public void load() throws Exception {
      if (prefs == null) {
        return;
      }
      for (int i = 0; i < this.prefs.size(); i++) {
        ((Preference) prefs.get(i)).load();
      }
    }


    /**
     * Detects whether any of the preferences are dirty.
     * 
     * @return true if any of the preferences are dirty
     */
    public boolean isDirty() {
      if (prefs == null) {
        return false;
      }
      for (int i = 0; i < this.prefs.size(); i++) {
        if (((Preference) prefs.get(i)).isDirty()) {
          return true;
        }
      }
      return false;
    }


    /**
     * Saves all the preferences in order of priority, ie HIGH, MEDIUM, LOW,
     * according to Preference.getPriority.
     * 
     *@see Preference#getPriority()
     */
    public boolean save() throws Exception {
      // No preferences means nothing to save, which counts as success.
      if (prefs == null) {
        return true;
      }
      // Three passes save HIGH, then MED, then LOW priority preferences, in list order within each
      // pass. A preference with any other priority is never saved.
      for (int i = 0; i < this.prefs.size(); i++) {
        if (((Preference) prefs.get(i)).getPriority() == Preference.HIGH_PRIORITY) {
          ((Preference) prefs.get(i)).save();
        }
      }
      for (int i = 0; i < this.prefs.size(); i++) {
        if (((Preference) prefs.get(i)).getPriority() == Preference.MED_PRIORITY) {
          ((Preference) prefs.get(i)).save();
        }
      }
      for (int i = 0; i < this.prefs.size(); i++) {
        if (((Preference) prefs.get(i)).getPriority() == Preference.LOW_PRIORITY) {
          ((Preference) prefs.get(i)).save();
        }
      }

      // Runs after all saves so control sizes pick up a newly stored handle size.
      VisualShapeControls.updateControlSize();

      return true;
    }


    /**
     *  Sets the preferences
     *
     *@param  p  The new preferences.
     */
    public void setPreferences(Preference[] p) {
      setPreferences(new Vector(Arrays.asList(p)));
    }


    /**
     *  Sets the preferences
     *
     *@param  prefs  The new preferences.
     */
    public void setPreferences(Vector prefs) {
      this.prefs = prefs;
      // Drops the cached cards so the next showDialog rebuilds them from the new list.
      prefPanels = null;
    }


    /**
     *  Add a preference to the dialog, if it does not already have it.
     *
     *@param  p  Preference to add
     */
    public void addPreference(Preference p) {
      if (containsPreference(p)) {
        return;
      }
      prefs.add(p);
      prefPanels = null;
    }


    /**
     *  Remove a preference from the dialog, if it is contained.
     *
     *@param  p  Preference to remove
     */
    public void removePreference(Preference p) {
      if (!containsPreference(p)) {
        return;
      }
      // Vector.remove uses equals, while containsPreference matches by class, so a different
      // instance of the same class passes the check but may not be removed.
      prefs.remove(p);
      prefPanels = null;
    }
    

    /**
     * Removes a preference from the dialog from the class, if it is contained.
     * 
     * @param c the class of preference to remove
     */
    public void removePreference(Class c) {
      int s = prefs.size();
      // Walks backwards so removing an element does not skip the one after it.
      for (int i = prefs.size() - 1; i >= 0; i--) {
        Preference pref = (Preference)prefs.get(i);
        if (pref.getClass().equals(c)) {
          prefs.remove(pref);
        }
      }
      // The cards are only invalidated when something was actually removed.
      if (prefs.size() != s) {
        prefPanels = null;
      }
    }


    public void updateLocale(Locale l) {
      if (prefs == null) {
        return;
      }
      super.updateLocale(l);
      Preference.strings.setLocale(l);

      // Group names are localized strings used as card keys, so they are refreshed before the
      // cards are rebuilt.
      Preference.GENERAL_GROUP = Preference.strings.get("general.group");
      Preference.PROXY_GROUP = Preference.strings.get("proxy.group");
      Preference.LIBRARY_GROUP = Preference.strings.get("library.group");
      Preference.SPELLCHECK_GROUP = Preference.strings.get("spellcheck.group");
      Preference.TEXT_GROUP = Preference.strings.get("text.group");
      Preference.LANGUAGE_GROUP = Preference.strings.get("language.group");
      Preference.RESET_GROUP = Preference.strings.get("reset.group");
      
      for (int i = 0; i < prefs.size(); i++) {
        ((Preference)prefs.get(i)).updateLocale(l);
      }
      // The cards are keyed by the old group names, so they are discarded and rebuilt with the new
      // locale.
      if (prefPanels != null) {
        prefPanels.clear();
        prefPanels = null;
      }
      setupPreferences();
    }
    
  }
