/*
 * Modal dialog that shows the registrar's image and prompt text above a code field, a
 * register-online checkbox and a row of buttons, and keeps them in step with whether the typed
 * code validates. Every edit to the field runs updateButtons, which asks registrar.register with
 * commit false and enables or disables buttons from the answer. Continue validates once more,
 * commits with a second register call, may open the completion URL with the code appended, then
 * hides. While the registrar reports locked down, hide does nothing. Clipboard text is checked at
 * construction and on each activation and copied into the field when it validates.
 */
package com.t4l.registrar;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.swing.ImagePanel;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The registration dialog.  It allows for these outcomes:
 * <dl>
 *     <dt>[X] Quit<dd> :Quit the application without registering
 *     <dt>[X] Try it!<dd> :Use the unregistered application
 *     <dt>[X] Buy It!<dd> :The standard browser pops up
 *     <dt>[X] Continue<dd> :Register with the typed code
 * </dl>
 */
class RegistrationDialog extends JDialog {
   /**
    * Each insert, removal or attribute change in the code field re-runs validation, so the buttons
    * follow the text as it is typed or pasted.
    */
   DocumentListener listener = new DocumentListener() {
      public void changedUpdate(DocumentEvent e) {updateButtons();}
      public void insertUpdate(DocumentEvent e) {updateButtons();}
      public void removeUpdate(DocumentEvent e) {updateButtons();}
   };
   
   Registrar registrar;
   JPanel splash;
   SimpleTextBoxComponent stbc;
   JLabel label; JTextField textField; 
   JButton buyButton, quitButton, tryButton, registerButton;
   JCheckBox registerOnline;

   /**
    * One listener serves all four buttons and tells them apart by comparing the event source by
    * identity.
    */
   ActionListener buttonListener = new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
         Object src = ae.getSource();
         if(src == quitButton) {
            // commit the choice not to register
            registrar.register("", "", true);
            WindowManager.tryToQuit(false, false);
         } else if (src == tryButton){
            hide();
         } else if (src == buyButton) {
            registrar.getCode(hostFrame);
         } else if (src == registerButton) {
            // The code is checked without committing first; the committing call is made only after
            // that check passes.
            String text = textField.getText();
            String msg = registrar.register(text, null, false);
            boolean happy = msg == null;
            if(happy) {
               String r = registrar.register(text,null, true);
               // On a failed commit it returns early, so no URL is opened and the dialog stays up.
               if(r != null) {
                  /*
                   * The committing call to register should return the 
                   * same result as the check above.
                   */
                  System.err.println("Something is wrong: " + r);
                  return;
               }
            }
            // The checkbox exists only for purchasable registrars with a non-empty completion URL;
            // the code is appended directly, so a URL ending in "code=" with code ABC opens
            // "code=ABC".
            if(registerOnline != null && registerOnline.isSelected()) {
               String url = registrar.getCompletionURL();
               OSTricks.openURL(url + textField.getText());
            }
            hide();
         }
      }
   };
   JFrame hostFrame;
   /**
    * @return true if the "register online" box is checked
    */
   public boolean registerOnline() {
      // Also false when the checkbox was never created.
      if(registerOnline == null || !registerOnline.isSelected()) return false;
      else return true;
   }
   
   public void hide() {
      // While locked down, Try and Continue leave the dialog on screen.
      if(registrar.isLockedDown()) return;
      super.hide();
   }
   
   public RegistrationDialog(JFrame frame, Registrar registrar) {
      // The true argument makes the dialog modal.
      super(frame, registrar.registrationDialogTitle(), true);

      
      
      hostFrame = frame;
      splash = new ImagePanel(registrar.getImage());
      this.registrar = registrar;
      JPanel panel = 
         new JPanel(new GridBagLayout());

      label = new JLabel(Registrar.strings.get("Registrar.RegCodeLabel")); //$NON-NLS-1$
      String text = registrar.getText(); 
            
      Font f = UIManager.getFont("FormattedTextField.font");
      // Falls back to the label's font when the look and feel defines no font for that key.
      if(f == null) f = label.getFont();
      SimpleTextBox simpleTextBox = new SimpleTextBox(f, text, Color.black, true);
      simpleTextBox.setHorizontalAlignment(0.0f);
      simpleTextBox.setVerticalAlignment(0.5f);
      stbc = new SimpleTextBoxComponent(simpleTextBox, 300f);
            
      textField = new JTextField(25);
      
      // Inner panel grid: row 0 holds image and prompt, row 1 label and field, and row 2 the
      // checkbox under the field in column 1.
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0; c.gridy = 0;
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 0;
      c.weighty = 1.0;
      c.insets = new Insets(6, 6, 6, 6);

      getContentPane().setLayout(new GridBagLayout());
      panel.add(splash, c);
      c.gridx ++;
      
      stbc.setBorder(new EmptyBorder(6, 6, 6, 6));
      panel.add(stbc,c);
      
      c.gridx = 0; c.gridy ++;
      c.weightx = 0;
      // The first weightx assignment is overwritten; 1.0 is what applies.
      c.weightx = 1.0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.EAST;
      // The label, code field and checkbox are added only when the registrar is purchasable.
      if(registrar.isPurchasable()) {
         panel.add(label, c);
         c.gridx ++;
         c.fill = GridBagConstraints.HORIZONTAL;
         c.anchor = GridBagConstraints.WEST;
         panel.add(textField, c);
         String url = registrar.getCompletionURL();
         // The checkbox starts unselected and disabled; updateButtons enables it once a valid code
         // is typed.
         if(url != null && url.length() > 0) {
            registerOnline = new JCheckBox(Registrar.strings.get("Registrar.RegisterOnlineCheckBox"));
            registerOnline.setSelected(false);
            registerOnline.setEnabled(false);
            c.gridy ++;
            panel.add(registerOnline,c);
         }
      }
      
      // The constraints object is reused for the content pane, putting the inner panel at row 0
      // and the button row below it.
      c.gridx = 0; c.gridy = 0;
      c.weightx = 1;
      c.weighty = 1;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.CENTER;
      c.insets = new Insets(10, 10, 10, 10);
      
      getContentPane().add(panel, c);

      c.gridy++; c.gridx = 0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(6, 6, 6, 6);
      c.weightx = 1.0;
      c.gridwidth = GridBagConstraints.REMAINDER;
      JPanel buttonRow = new JPanel(new GridBagLayout());
      getContentPane().add(buttonRow, c);
      
      buyButton = 
         new JButton(Registrar.strings.get("Registrar.BuyItButton"));//$NON-NLS-1$
      quitButton =
         new JButton(Registrar.strings.get("Registrar.QuitButton"));//$NON-NLS-1$
      tryButton =
         new JButton(Registrar.strings.get("Registrar.TryItButton"));//$NON-NLS-1$
      registerButton =
         new JButton(Registrar.strings.get("Registrar.ContinueButton"));//$NON-NLS-1$
      c = new GridBagConstraints();
      c.insets = new Insets(6, 6, 6, 6);
      c.gridx = 0; c.gridy = 0;
      c.fill = GridBagConstraints.NONE;
      c.weightx = 0;
      // Button order is Buy (if purchasable), Quit, Try, then Continue (if purchasable); gridx
      // advances after each added button.
      if(registrar.isPurchasable()) {
         buttonRow.add(buyButton, c);
         c.gridx ++;
      }
      buttonRow.add(quitButton, c);
      c.gridx ++;
      buttonRow.add(tryButton, c);
      c.gridx ++;
      
      if(registrar.isPurchasable()) {
         buttonRow.add(registerButton, c);
      }
      // The listener is attached before these two setText calls: " " fires an insert and "" a
      // removal, so updateButtons runs with the empty text and sets the initial button states.
      textField.getDocument().addDocumentListener(listener);
      textField.setText(" "); //$NON-NLS-1$
      textField.setText(""); //$NON-NLS-1$
      MiscAWT.equalizeButtons(
         new JComponent[] {
            buttonRow
         }
      );
      pack();
                  
      
      // Listeners are attached to all four buttons, including any not placed in the row.
      tryButton.addActionListener(buttonListener);
      quitButton.addActionListener(buttonListener);
      buyButton.addActionListener(buttonListener);
      registerButton.addActionListener(buttonListener);
   
      
      this.setResizable(false);

      // Without registration ability the field is disabled, and the constructor returns before the
      // paste bindings, the clipboard check and the window listener are installed.
      if(!registrar.canRegister()) {
         textField.setEnabled(false);
         textField.setText(""); //$NON-NLS-1$
         return;
      }

      // Paste replaces the whole field rather than inserting at the caret; any clipboard or
      // conversion exception leaves the field unchanged.
      Action pasteAction = new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            String s;
            try {
               Object obj =
                  ClipboardManager.getClipboardContents(new String[] {"plain text"});
               s = MiscAWT.getString(obj);
            } catch (Exception ex) {
               return;
            }
            textField.setText(s);
         }
      };
      ActionMap a = textField.getActionMap();
      InputMap i = textField.getInputMap();
      // Both Meta+V and Ctrl+V are bound, covering either platform shortcut key.
      KeyStroke metaPaste =
         KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.META_MASK);
      KeyStroke controlPaste =
         KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK);
      
      a.put(metaPaste, pasteAction);
      a.put(controlPaste, pasteAction);
      
      i.put(metaPaste, pasteAction);
      i.put(controlPaste, pasteAction);
      
      
      // Checked now and again whenever the dialog is activated, so a code copied elsewhere shows
      // up on return.
      considerClipboardText();
      
      addWindowListener(new WindowAdapter() {
         public void windowActivated(WindowEvent we) {
            considerClipboardText();
         }
      });
   }

   /**
    * Fills in the clipboard text if it is a valid registration code.
    */
   protected void considerClipboardText() {
      try {
         Object obj =
            ClipboardManager.getClipboardContents(
               new String[] {"plain text"});
         // Text is trimmed before the length test, so a 60-character paragraph is skipped while a
         // code with stray spaces is kept.
         String s = MiscAWT.getString(obj).trim();
         // long clipboard text is not a registration code
         if(s.length() > 50) return;
         // Only text that passes a non-committing check replaces the field, and that replacement
         // then re-runs updateButtons.
         if(registrar.register(s, null, false) == null) {
            textField.setText(s);
         }
      } catch (Exception ex) {
         // clipboard problems are ignored
         return;
      }
   }
   
   
   /**
    * Holds the checkbox selection while it is forced off; starting true means the first valid code
    * shows it checked.
    */
   private boolean lastState = true;
   
   public void updateButtons() {
      String text = textField.getText();
      String msg = registrar.register(text, null, false);
      boolean happy = msg == null;
      // With a valid code Buy and Try are disabled and Continue becomes the default button, so
      // Enter registers.
      if(happy) {
         buyButton.setEnabled(false);
         tryButton.setEnabled(false);
         quitButton.setEnabled(true);
         registerButton.setEnabled(true);
         registerButton.setDefaultCapable(true);
         getRootPane().setDefaultButton(registerButton);
         // The saved selection is restored only on the change from disabled to enabled, so later
         // edits of a valid code keep the user's choice.
         if(registerOnline != null && !registerOnline.isEnabled()) {
            registerOnline.setEnabled(true);
            registerOnline.setSelected(lastState);
         }
      } else {
         buyButton.setEnabled(true);
         // Try stays disabled while the registrar is locked down.
         tryButton.setEnabled(!registrar.isLockedDown());
         quitButton.setEnabled(true);
         registerButton.setEnabled(false);
         getRootPane().setDefaultButton(null);
         if(registerOnline != null) {
            // The selection is saved only while enabled, so repeated invalid edits do not
            // overwrite it with the forced false.
            if(registerOnline.isEnabled()) lastState = registerOnline.isSelected();
            registerOnline.setSelected(false);
            registerOnline.setEnabled(false);
         }
      }
   }
}
