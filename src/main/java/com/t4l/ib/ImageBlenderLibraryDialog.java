/*
 * Shows a modal picker over image folders and adds the chosen image to the owning frame's
 * document. The constructor places a FilePanel, seeded by buildSpecialFolders, beside a
 * PreviewPanel and a Browse button, with Cancel and Open below; update re-seeds the folders from
 * current preferences. lastFile is shared with PreviewPanel: Browse sets it, painting the preview
 * overwrites it with whatever file was shown, and Open falls back to it when the list has no
 * selection. List actions and the Enter key both go through the Open button's listener.
 */
package com.t4l.ib;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.AddAction;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FilePanel;
import com.t4l.visual.VisualMember;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ImageBlenderLibraryDialog extends JDialog {
    ApplicationFrame frame;
    FilePanel filePanel;
    JButton ok = new JButton("Open");
    JButton cancel = new JButton("Cancel");
    JButton browse = new JButton("Browse...");
    /**
     * Fallback file used when the list has no usable selection; written by Browse and by
     * PreviewPanel.paintComponent, read by Open and by the preview.
     */
    File lastFile;
    /**
     * Built during field initialization, before filePanel is assigned; PreviewPanel reads
     * dialog.filePanel only while painting, so it must not paint before the constructor has set
     * filePanel.
     */
    JPanel preview = new PreviewPanel(this);

    /**
     * Fixes the preview at 200x150 and re-packs on every show, so the dialog's size follows that
     * preview size; centering comes after pack so it uses the final size.
     */
    public void show() {
        Dimension d = new Dimension(200, 150);
        preview.setPreferredSize(d);
        preview.setSize(d);
        pack();
        WindowManager.centerWindow(this);
        super.show();
    }

    public ApplicationFrame getFrame() {
        return frame;
    }

    public ImageBlenderLibraryDialog(ApplicationFrame frame) {
        super(frame, "Library", true);
        
        this.frame = frame;
        FilenameFilter filter = Tech4Learning.getGraphicImageFileFilter();
        
        // The folder roots are read from preferences only here and in update, so preference
        // changes take effect only after update is called.
        filePanel = new FilePanel(
            buildSpecialFolders(),
            false,
            filter,
            32
        );
        
        setResizable(false);
        
        preview.setOpaque(false);
        JPanel shell = new JPanel();
        shell.setBorder(new RoundedBorder());
        shell.add(preview);
        
        filePanel.setPreferredSize(new Dimension(200, 350));
        
        JPanel                  buttons = new JPanel(new GridBagLayout());
        JPanel                  rightPanel = new JPanel(new GridBagLayout());
        GridBagConstraints      c = new GridBagConstraints();
        
        // The file list sits in column 0 spanning two rows and absorbs extra space in both
        // directions; the next cell puts rightPanel in column 1, centered and unstretched.
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0d;
        c.weighty = 1.0d;
        c.gridheight = 2;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(5, 5, 5, 5);
        
        getContentPane().setLayout(new GridBagLayout());
        getContentPane().add(filePanel, c);
        
        c.gridx++;
        c.fill = GridBagConstraints.NONE;
        c.weighty = 1.0d;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.CENTER;
        getContentPane().add(rightPanel, c);
        
        // Button bar goes on the next row across both columns, pinned to the lower right and not
        // stretched.
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.SOUTHEAST;
        c.fill = GridBagConstraints.NONE;
        c.weighty = 0.0d;
        getContentPane().add(buttons, c);

        // The same constraints object is reset for rightPanel's own grid, stacking label, preview
        // shell and Browse in column 0; only the shell row gets vertical weight.
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0d;
        c.weighty = 0.0d;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        rightPanel.add(new JLabel("Preview:"), c);
        
        c.gridy++;
        c.weighty = 1.0d;
        rightPanel.add(shell, c);
        
        c.gridy++;
        c.weighty = 0.0d;
        c.anchor = GridBagConstraints.CENTER;
        rightPanel.add(browse, c);
        
        // Cancel lands in column 0 and Open in column 1 of the button grid, so Open sits to the
        // right.
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.EAST;
        c.weightx = 1.0d;
        c.weighty = 1.0d;
        c.gridwidth = 2;
        
        c.gridy++;
        c.gridwidth = 1;
        buttons.add(cancel, c);
        c.gridx++;
        buttons.add(ok, c);
        
        pack();
        WindowManager.centerWindow(this);
        
        // An action from the file list is routed through Open, so folders are entered and files
        // opened exactly as a click on Open would.
        filePanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ok.doClick();
            }
        });
        // Selection changes only trigger a repaint; the preview itself decides which file to show.
        filePanel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                preview.repaint();
            }
        });
        
        // Enter anywhere in the dialog presses Open.
        ok.setDefaultCapable(true);
        getRootPane().setDefaultButton(ok);
        
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ImageBlenderLibraryDialog.this.hide();
            }
        });
        
        browse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                File file = MiscIO.openFileDialog(null, ImageBlenderLibraryDialog.this.getFrame(), Tech4Learning.getGraphicImageFileFilter(), "Supported Files");
                // A cancelled chooser throws UserCancelledException out of the listener, leaving
                // lastFile and the list selection unchanged.
                if (file == null) {
                    throw new UserCancelledException();
                }
                lastFile = file;
                // Clearing the selection is what makes both the preview and Open fall back to the
                // browsed lastFile.
                filePanel.selectNone();
                preview.repaint();
            }
        });
        
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                File file = filePanel.getSelectedFile();
                // Open on a folder navigates into it and leaves the dialog showing.
                if (file != null && file.isDirectory()) {
                    filePanel.setDirectory(file);
                    return;
                }
                if (file == null) {
                    file = lastFile;
                }
                
                // The dialog is hidden before loading, so a failing file only prints a stack trace
                // and the dialog stays closed.
                ImageBlenderLibraryDialog.this.hide();
                
                if (file != null) {
                    try {
                        VisualMember[] m = VisualMember.createVisualMember(file, null);
                        // A file that yields no members is dropped without any message.
                        if (m.length > 0) {
                            getFrame().add(m, null, AddAction.TYPE_NORMAL, false, false);
                        }
                    }
                    catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
    }
    
    /**
     * Rebuilds the list roots from the current preference values.
     */
    public void update() {
        filePanel.rebuild(buildSpecialFolders());
    }
    
    /**
     * Collects list roots in a fixed order: Documents, Pictures, then the Clip Art and Photos
     * media folders, each gated by a preference defaulting to true, followed by every directory
     * stored under the library family key. A folder is listed only if it exists and is readable;
     * duplicates are kept.
     */
    private File[] buildSpecialFolders() {
        Vector      files = new Vector();
        
        if (PreferenceManager.roaming.getBoolean("imageblender.library.mydocuments", true) && MiscIO.mydocuments != null) {
            File    f = new File(MiscIO.mydocuments);
            
            if (f.exists() && f.canRead()) {
                files.add(f);
            }
        }
        if (PreferenceManager.roaming.getBoolean("imageblender.library.mypictures", true) == true && MiscIO.mypictures != null) {
            File    f = new File(MiscIO.mypictures);
            
            if (f.exists() && f.canRead()) {
                files.add(f);
            }
        }
        if (PreferenceManager.roaming.getBoolean("imageblender.library.clipart", true)) {
            File    f = MiscIO.getMediaDirectory("Clip Art");
            
            if (f != null && f.exists() && f.canRead()) {
                files.add(f);
            }
        }
        if (PreferenceManager.roaming.getBoolean("imageblender.library.photos", true)) {
            File    f = MiscIO.getMediaDirectory("Photos");
            
            if (f != null && f.exists() && f.canRead()) {
                files.add(f);
            }
        }
        
        String          libKey = "imageblender.library.directories";
        // Only the values of this family are used as paths; since Properties enumerates keys in
        // hash order, these folders have no guaranteed order.
        Properties      props = PreferenceManager.roaming.getFamily(libKey);
        Enumeration     e = props.keys();
        
        while (e.hasMoreElements()) {
            String  s = props.getProperty((String)e.nextElement());
            File    f = new File(s);
            
            if (f.exists() && f.canRead()) {
                files.add(f);
            }
        }

        return (File[])files.toArray(new File[files.size()]);
    }
}
