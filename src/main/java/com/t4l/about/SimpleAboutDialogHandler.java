package com.t4l.about;

import com.t4l.OSTricks;
import com.t4l.awt.SimpleTextBox;
import com.t4l.datatransfer.FileTransferable;
import com.t4l.debug.Debugger;
import com.t4l.io.SessionManager;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.ImagePanel;
import com.t4l.swing.JLink;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SimpleTextBoxComponent;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;

class SimpleAboutDialogHandler implements AboutDialogHandler {

  /**
   * Shared by every listener here, which hide, pack or repaint it.
   */
  JDialog d;
  JFrame host;
  JButton unregisterButton = new JButton("Unregister");
  /**
   * Assigned late in the constructor; the activation listener that uses it runs only once the
   * dialog is shown, after construction.
   */
  SimpleTextBoxComponent stbc;

  /**
   * Two-step press sequence: Alt-press with x under 16 moves to stage 1, then Ctrl-press with x
   * under 16 opens the password prompt; any other press returns to stage 0. Presses are ignored
   * while debugging is on.
   */
  static class ImageMouseListener extends MouseAdapter {
    int stage;
    final SimpleAboutDialogHandler owner;

    ImageMouseListener(SimpleAboutDialogHandler handler) {
      owner = handler;
      stage = 0;
    }

    public void mousePressed(MouseEvent e) {
      if (!Debugger.isDebugging()) {
        if (stage == 0 && e.isAltDown() && e.getX() < 16) {
          stage = 1;
        } else if (stage == 1 && e.isControlDown() && (e.getX() < 16)) {
          owner.d.hide();
          stage = 0;
          Debugger.askPassword(owner.host);
        } else {
          stage = 0;
        }
      }
    }

    /**
     * A click follows its press, so the Alt-press that sets stage 1 leaves the dialog open, while
     * an ordinary click, whose press reset the stage to 0, closes it.
     */
    public void mouseClicked(MouseEvent e) {
      if (stage == 0) {
        owner.d.hide();
      }
    }
  }

  JMenuItem copyFileItem = new JMenuItem("Copy Log File");

  public SimpleAboutDialogHandler(JFrame host, BufferedImage bi, TrialPeriodRegistrar registrar, String dialogName, String text) {
    // Modal, so show() blocks its caller until the dialog is hidden.
    d = new JDialog(host, dialogName, true);

    JLink link =
      new JLink(com.t4l.about.AboutDialogManager.strings.get("AboutDialogManager.OpenSessionLog"), null);
    link.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        boolean b = OSTricks.openFile(SessionManager.getFile());
        if (!b)
          System.out.println("OSTricks could not open \"" + SessionManager.getFile().getAbsolutePath() + "\"");
      }
    });
    link.addContextualMenuItem(copyFileItem);
    copyFileItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        File f = SessionManager.getFile();
        Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Puts the log file itself on the clipboard, with no clipboard owner.
        c.setContents(new FileTransferable(f), null);
      }
    });

    this.host = host;
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    // The picture sits in cell (0,0) at its natural size, since fill is NONE.
    c.fill = GridBagConstraints.NONE;

    ImagePanel imagePanel = new ImagePanel(bi) {
      // Lets the picture panel take keyboard focus so the Space/Enter listener below can receive
      // keys.
      public boolean isFocusTraversable() {
        return true;
      }
    };
    imagePanel.addKeyListener(new KeyAdapter() {
      public void keyPressed(java.awt.event.KeyEvent e) {
        if (e.getKeyChar() == ' ' || e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
          d.hide();
        }
      }
    });
    d.addWindowListener(new WindowListener() {
      public void windowOpened(WindowEvent arg0) {
      }

      public void windowClosing(WindowEvent arg0) {
      }

      public void windowClosed(WindowEvent arg0) {
      }

      public void windowIconified(WindowEvent arg0) {
      }

      public void windowDeiconified(WindowEvent arg0) {
      }

      public void windowDeactivated(WindowEvent arg0) {
      }

      // Built from the constructor's text each time, so repeated activations do not stack extra
      // lines.
      public void windowActivated(WindowEvent arg0) {
        if (registrar != null && registrar.isRegistered()) {
          String regcode = registrar.getCode();
          String aboutText = text + "\n" + com.t4l.about.AboutDialogManager.strings.get("AboutDialogManager.infoCopyright2")
            + "\n" + regcode;
          stbc.setText(aboutText);
        }
      }
    });
    panel.add(imagePanel, c);

    Font font = UIManager.getFont("Panel.font");

    SimpleTextBox stb = new SimpleTextBox(font, text + "\n \n ", Color.black, true);
    c.insets = new Insets(4, 4, 4, 4);
    c.gridy++;
    unregisterButton.setVisible(Debugger.getMask(Debugger.UNREGISTER_MASK));
    panel.add(unregisterButton, c);

    // Without a registrar the button is disabled, so its action, which calls the registrar, cannot
    // fire.
    if (registrar == null) {
      unregisterButton.setText("No registrar available.");
      unregisterButton.setEnabled(false);
    }

    Debugger.addChangeListener(new ChangeListener() {
      public void stateChanged(javax.swing.event.ChangeEvent e) {
        boolean b = Debugger.getMask(Debugger.UNREGISTER_MASK);
        if (unregisterButton.isVisible() != b) {
          unregisterButton.setVisible(b);
          // Repacking lets the dialog size follow the button appearing or disappearing.
          d.pack();
        }
      }
    });
    unregisterButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (registrar.isRegistered()) {
          registrar.unregister();
          MessageDialog.showMessageDialog(host, "Registration information has been removed.");
          d.repaint();
        } else {
          MessageDialog.showMessageDialog(host, "There was no registration information to remove.");
        }
      }
    });

    // A separate grid inside the picture panel places the text and link over the picture.
    imagePanel.setLayout(new GridBagLayout());
    stb.setHorizontalAlignment(0.0F);

    // The text box is 10 pixels narrower than the picture; a 400-pixel picture gives a 390-pixel
    // box.
    stbc = new SimpleTextBoxComponent(stb, bi.getWidth() - 10);
    if (com.t4l.Application.ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS != null) {
      imagePanel.add(stbc, com.t4l.Application.ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS);
    } else {
      // Reuses c from above; GridBagLayout copies constraints when a component is added, so
      // changing c afterwards does not move components already placed.
      c.insets = new Insets(6, 6, 6, 6);
      c.anchor = GridBagConstraints.SOUTHWEST;
      c.gridy++;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0f;
      c.gridwidth = GridBagConstraints.REMAINDER;
      imagePanel.add(stbc, c);
    }

    if (com.t4l.Application.ABOUT_DIALOG_LINK_CONSTRAINTS != null) {
      imagePanel.add(link, com.t4l.Application.ABOUT_DIALOG_LINK_CONSTRAINTS);
    } else {
      c.insets = new Insets(6, 6, 6, 6);
      c.fill = GridBagConstraints.NONE;
      c.weightx = 0.0f;
      // Puts the link in the column after the text, in the same row, at the lower right.
      c.gridx++;
      c.anchor = GridBagConstraints.SOUTHEAST;
      c.gridwidth = GridBagConstraints.REMAINDER;
      imagePanel.add(link, c);
    }

    d.getContentPane().add(panel);
    d.pack();
    // Packed first and then fixed in size and centered on the host.
    d.setResizable(false);
    d.setLocationRelativeTo(host);
    imagePanel.addMouseListener(new ImageMouseListener(this));
  }

  public void aboutDialogRequested() {
    // The modal show() runs on its own thread so this call returns at once; nothing happens if the
    // dialog is already visible.
    if (!d.isVisible()) {
      Thread t = new Thread("Show About Dialog") {
        public void run() {
          d.show();
        }
      };
      t.start();
    }
  }
}
