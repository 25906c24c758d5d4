/*
 * Provides the Choose and Remove controls for the canvas background, shown when the selection is
 * the main image, the background image, or both. Choose opens a modal dialog that lists the shared
 * Backgrounds folder with a threaded preview, and Open passes the file to
 * chooseBackgroundImage(File, boolean). That method builds one CombinedAction that removes any old
 * background and then either paints the new image onto the main image or adds it as a flagged
 * background member scaled to the canvas. Remove performs a RemoveAction on the current
 * background. A document-manager listener refreshes the panel after removals and combined actions.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ShadowIcon;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.swing.FilePanel;
import com.t4l.swing.JIdler;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualPackageImageToolkit;
import com.t4l.visual.action.ChangeImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * An editor for choosing and removing the background image.
 */
public class PxBkgndImageEditor
		extends Editor {

	/**
	 * Panel returned by getPanel: a Background label, the Choose and Remove buttons, and a
	 * stretching filler; each button stops the frame's sounds before calling back into the editor.
	 */
	static class SimplePanel
			extends JPanel {
		JButton choose, clear;
		ActionListener actionListener;

		final PxBkgndImageEditor editor;

		public SimplePanel(final PxBkgndImageEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object src = e.getSource();
					// The frame is cast to PixieFrame, so a click on a frame of any other
					// ApplicationFrame type throws ClassCastException.
					if (src == choose) {
						((PixieFrame) editor.frame).stopSounds();
						editor.chooseBackgroundImage();
					}
					else if (src == clear) {
						((PixieFrame) editor.frame).stopSounds();
						editor.clearBackgroundImage();
					}
				}
			};

			// Icons are loaded relative to the ImageBlender class, which is looked up by name once
			// and cached in the static blenderClass; a missing class is rethrown as
			// NoClassDefFoundError.
			Class c = blenderClass;
			if (c == null) {
				try {
					c = Class.forName("com.t4l.ib.ImageBlender");
				}
				catch (ClassNotFoundException ex) {
					throw new NoClassDefFoundError(ex.getMessage());
				}
				blenderClass = c;
			}
			ImageIcon i = ImageUtilities.getIcon(c.getResource("resources/panelBackground.png"));
			choose = new JButton("Choose", i);
			choose.setHorizontalAlignment(SwingConstants.LEADING);
			choose.setHorizontalTextPosition(SwingConstants.TRAILING);
			choose.setOpaque(false);
			choose.setBorder(new EmptyBorder(0, 0, 0, 0));
			// blenderClass was set just above, so this branch does not load the class again.
			c = blenderClass;
			if (c == null) {
				try {
					c = Class.forName("com.t4l.ib.ImageBlender");
				}
				catch (ClassNotFoundException ex) {
					throw new NoClassDefFoundError(ex.getMessage());
				}
				blenderClass = c;
			}
			i = ImageUtilities.getIcon(c.getResource("resources/panelRemove.png"));
			clear = new JButton("Remove", i);
			clear.setHorizontalAlignment(SwingConstants.LEADING);
			clear.setHorizontalTextPosition(SwingConstants.TRAILING);
			clear.setOpaque(false);
			clear.setBorder(new EmptyBorder(0, 0, 0, 0));

			// One grid row: the label in column 0, the buttons after it, and a filler whose
			// weightx of 1 takes the spare width so the controls stay at the left.
			GridBagConstraints c0 = new GridBagConstraints();
			c0.gridx = 0;
			c0.gridy = 0;
			c0.weightx = 0;
			c0.weighty = 1;
			c0.fill = GridBagConstraints.NONE;
			c0.insets = normalInsets;
			c0.anchor = GridBagConstraints.WEST;
			add(new JLabel("Background:"), c0);
			c0.gridx++;
			// On Windows the Choose and Remove buttons are added inside a non-floating toolbar
			// tinted light orange.
			if (usingWindows) {
				JToolBar weeToolbar = new JToolBar();
				weeToolbar.setFloatable(false);
				weeToolbar.setBackground(ImageBlender.LIGHT_ORANGE);
				weeToolbar.add(choose);
				weeToolbar.add(clear);
				MiscAWT.tintPanel(weeToolbar, ImageBlender.LIGHT_ORANGE);
				add(weeToolbar, c0);

			}
			else {
				add(choose, c0);
				// Elsewhere, gridx is advanced past Choose and Remove, and the filler lands in the
				// next cell.
				c0.gridx++;
				add(clear, c0);
				c0.gridx++;
				choose.setBorderPainted(false);
				clear.setBorderPainted(false);

				// Hover and pressed states reuse each button's own icon wrapped in ShadowIcon,
				// with factor 0.4 for hover and 0.6 for pressed.
				choose.setRolloverIcon(new ShadowIcon(choose.getIcon(), 0.4f));
				choose.setPressedIcon(new ShadowIcon(choose.getIcon(), 0.6f));
				clear.setRolloverIcon(new ShadowIcon(clear.getIcon(), 0.4f));
				clear.setPressedIcon(new ShadowIcon(clear.getIcon(), 0.6f));
			}

			c0.weightx = 1;
			JPanel fluff = new JPanel();
			fluff.setOpaque(false);
			add(fluff, c0);

			choose.setFont(PxBkgndImageEditor.preferedFont);
			choose.addActionListener(actionListener);
			clear.setFont(PxBkgndImageEditor.preferedFont);
			clear.addActionListener(actionListener);
		}

		/**
		 * Reached through the editor's updatePanel when the document manager reports a removal or
		 * combined action.
		 */
		public void updatePanel() {
			editor.frame.getCanvas();
		}
	}

	/**
	 * Created during field initialization, before the constructor body assigns frame; the panel
	 * reads editor.frame only later, from its listeners.
	 */
	SimplePanel simplePanel = new SimplePanel(this);
	ApplicationFrame frame;

	/**
	 * The listener is attached to the frame's document manager, so background changes made by any
	 * of its actions, not just this editor, refresh the panel.
	 */
	public PxBkgndImageEditor(final ApplicationFrame frame) {
		super(frame.getSelectionModelDelegate());
		this.frame = frame;
		frame.getDocumentManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// only removals and combined actions can change the background
				Object src = e.getSource();
				if ( (src instanceof RemoveAction)
						|| (src instanceof CombinedAction)) {
					updatePanel();
				}
			}
		});
	}

	/**
	 * Removes the current background with a RemoveAction performed by the document editor's action
	 * manager; with no background nothing happens, and a LockedException is swallowed, leaving the
	 * canvas unchanged.
	 */
	public void clearBackgroundImage() {
		VisualCanvas canvas = frame.getCanvas();
		VisualComponent c = Pixie.getBackgroundImage(canvas);
		DocumentEditor docEditor = frame.getDocumentEditor();
		if (c != null) {
			try {
				RemoveAction a = new RemoveAction(docEditor, new Object[] {c});
				docEditor.getActionManager().perform(a);
			}
			catch (LockedException e) {
			}
		}
	}

	/**
	 * Modal dialog listing the background folder's files with a live preview, a Browse button for
	 * files elsewhere, and a Paint on Background option passed on as replaceMainImage.
	 */
	static class BackgroundDialog
			extends JDialog {
		FilePanel filePanel;
		JButton ok, cancel, browse;
		JCheckBox paintOnBackground;
		File lastFile;
		/**
		 * Set by Browse and used once by the next preview paint, which then clears it.
		 */
		File browsedFile;
		/**
		 * File most recently handed to the preview loader; volatile because the loader thread
		 * reads it, and Open falls back to it when nothing is selected in the list.
		 */
		volatile File currentFile;
		JPanel preview;
		JIdler idler;

		final PxBkgndImageEditor editor;

		/**
		 * Sizes the preview to the canvas aspect ratio inside a 160 by 160 box; for a 640x480
		 * canvas the ratio is min(0.25, 0.333) = 0.25, giving a 160x120 preview.
		 */
		public void show() {
			VisualCanvas canvas = editor.frame.getCanvas();
			float ratio = Math.min(160f / canvas.getWidth(), 160f / canvas.getHeight());
			Dimension d = new Dimension( (int) (canvas.getWidth() * ratio), (int) (canvas.getHeight() * ratio));
			preview.setPreferredSize(d);
			preview.setSize(d);
			pack();
			WindowManager.centerWindow(this);
			super.show();
		}

		public BackgroundDialog(final PxBkgndImageEditor editor) {
			// The dialog is modal, so show blocks until Open or Cancel hides it.
			super(editor.frame, "Choose Background", true);

			this.editor = editor;
			ok = new JButton("Open");
			cancel = new JButton("Cancel");
			browse = new JButton("Browse...");
			paintOnBackground = new JCheckBox("Paint on Background", true);

			// Painting picks a file, prepFile starts a thread that loads it, and that thread
			// repaints once the image is ready.
			preview = new JPanel() {
				VisualPackageImageToolkit toolkit = new VisualPackageImageToolkit();
				// Shadows the dialog's lastFile; prepFile and paintComponent use this one to avoid
				// reloading the same file.
				File lastFile = null;
				volatile BufferedImage bi;

				Runnable loadImageRunnable = new Runnable() {
					// Synchronized on the runnable, so overlapping loader threads run one at a
					// time; each reads currentFile when it starts, so the last thread picks up the
					// latest selection.
					public synchronized void run() {
						idler.start();
						File file = currentFile;
						BufferedImage bi2 = null;
						// For graphic files it tries, in turn, an embedded large_preview.png
						// entry, a large preview image, then the package toolkit; a file still
						// without an image falls back to a plain buffered-image load.
						if (Tech4Learning.getGraphicFileFilter().accept(
								file.getParentFile(), file.getName())) {
							try {
								URL url = file.toURI().toURL();
								bi2 = ImageUtilities.getEntryImage(url, "large_preview.png");
							}
							catch (Exception e) {
							}
							if (bi2 == null) {
								bi2 = ImageUtilities.getLargePreviewImage(file);
							}
							if (bi2 == null) {
								bi2 = (BufferedImage)toolkit.createImage(file, "");
							}
						}
						if (bi2 == null) {
							bi2 = ImageUtilities.getBufferedImage(file, true);
						}
						// The previous image is passed to ImageUtilities.checkinImage before the
						// field takes the new one, and the repaint then draws it.
						ImageUtilities.checkinImage(bi);
						bi = bi2;
						idler.stop();
						repaint();
					}
				};

				// A load starts only when the file differs from the last one; the repaint from the
				// loader comes back here with the same file and stops, so repaints do not keep
				// starting threads.
				public void prepFile(File file) {
					if ( (lastFile == null) || !lastFile.equals(file)) {
						currentFile = file;
						lastFile = file;
						Thread t = new Thread(loadImageRunnable);
						t.start();
					}
				}

				public void paintComponent(Graphics g) {
					super.paintComponent(g);

					// Precedence: a list selection that is not a directory, else the last
					// previewed file, with a pending browsed file overriding both.
					File file = filePanel.getSelectedFile();
					if ( (file != null) && (file.isDirectory()))
						file = null;
					if (file == null)
						file = lastFile;
					if (browsedFile != null) {
						file = browsedFile;
						browsedFile = null;
					}
					if (file != null) {
						prepFile(file);
						( (Graphics2D)g).setRenderingHints(VisualComponent.qualityHints);
						// The image is stretched to fill the panel, whose size show set from the
						// canvas aspect ratio.
						if (bi != null)
							g.drawImage(bi, 0, 0, getWidth(), getHeight(), null);
					}
				}
			};
			idler = new JIdler();

			FilenameFilter fileFilter = Tech4Learning.getGraphicFileFilter();
			// File list rooted at the editor's background folder, filtered to graphic files.
			filePanel = new FilePanel(editor.backgroundFolder, false, fileFilter);

			filePanel.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// Open is enabled once a list entry is selected or a file has already been
					// previewed.
					ok.setEnabled(filePanel.getSelectedFile() != null || (currentFile != null));
				}
			});

			setResizable(false);
			// Open starts disabled until a selection or Browse supplies a file.
			ok.setEnabled(false);

			preview.setOpaque(false);
			JPanel previewContainer = new JPanel();
			previewContainer.setBorder(new RoundedBorder());
			previewContainer.add(preview);

			filePanel.setPreferredSize(new Dimension(200, 350));

			JPanel buttons = new JPanel(new GridBagLayout());
			JPanel rightPanel = new JPanel(new GridBagLayout());

			// Content grid holding the file list, the preview column and the button panel; the
			// single constraints object is reused, so each field that matters is reset before
			// every add.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 1;
			c.gridheight = 2;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(5, 5, 5, 5);
			getContentPane().setLayout(new GridBagLayout());
			getContentPane().add(filePanel, c);

			c.gridx++;
			c.fill = GridBagConstraints.NONE;
			c.weighty = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.CENTER;
			getContentPane().add(rightPanel, c);

			c.gridy++;
			c.gridx = 0;
			c.gridwidth = 2;
			c.anchor = GridBagConstraints.SOUTHEAST;
			c.fill = GridBagConstraints.NONE;
			c.weighty = 0;
			getContentPane().add(buttons, c);

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			rightPanel.add(new JLabel("Preview:"), c);

			// The idler shares the label's cell, anchored east, so the busy indicator sits to the
			// right of the Preview label.
			c.anchor = GridBagConstraints.EAST;
			rightPanel.add(idler, c);

			c.gridy++;
			c.weighty = 1;
			rightPanel.add(previewContainer, c);

			c.gridy++;
			c.weighty = 0;
			c.weightx = 1;
			c.anchor = GridBagConstraints.CENTER;
			rightPanel.add(browse, c);


			c.gridx = 0;
			c.gridy = 0;
			c.anchor = GridBagConstraints.EAST;
			c.weightx = 1;
			c.weighty = 1;
			c.gridwidth = 2;
			buttons.add(paintOnBackground, c);

			c.gridy++;
			c.gridwidth = 1;
			buttons.add(cancel, c);
			c.gridx++;
			buttons.add(ok, c);

			pack();

			WindowManager.centerWindow(this);

			// Action events from the file panel are routed to Open by a programmatic click.
			filePanel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ok.doClick();
				}
			});
			filePanel.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					preview.repaint();
				}
			});
			ok.setDefaultCapable(true);
			getRootPane().setDefaultButton(ok);

			cancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					hide();
				}
			});

			browse.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Cancelling the file dialog throws UserCancelledException out of the
					// listener; a chosen file is stored as browsedFile, the list selection is
					// cleared, and the repaint loads its preview.
					File f = MiscIO.openFileDialog(null, editor.frame, Tech4Learning.getGraphicImageFileFilter(),
							"Pixie Files");
					if (f == null) {
						throw new UserCancelledException();
					}
					else {
						browsedFile = f;
						filePanel.selectNone();
						preview.repaint();
						ok.setEnabled(browsedFile != null);
					}
				}
			});

			ok.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A selected directory is entered instead of applied, keeping the dialog up;
					// after Browse the list is empty, so the browsed file arrives here through
					// currentFile, which the preview set when it painted.
					File file = filePanel.getSelectedFile();
					if ( (file != null) && file.isDirectory()) {
						filePanel.setDirectory(file);
						ok.setEnabled(file != null);
						return;
					}
					if (file == null)
						file = currentFile;
					hide();
					try {
						editor.chooseBackgroundImage(file, BackgroundDialog.this.paintOnBackground.isSelected());
					}
					catch (LockedException ex) {
					}
				}
			});
		}
	}

	/**
	 * Looked up at construction and again by chooseBackgroundImage when null or no longer on disk.
	 */
	File backgroundFolder = Tech4Learning.findSharedDirectory("Backgrounds");
	/**
	 * Built on first use and then reused, so its list state carries over between openings.
	 */
	BackgroundDialog dialog;
	/**
	 * Shared cache of the ImageBlender class used to locate the panel icons.
	 */
	static Class blenderClass;

	/**
	 * The dialog opens only when the shared Backgrounds folder exists; otherwise an error dialog
	 * naming the application suggests reinstalling.
	 */
	public void chooseBackgroundImage() {
		if ( (backgroundFolder == null) || !backgroundFolder.exists()) {
			backgroundFolder = Tech4Learning.findSharedDirectory("Backgrounds");
		}

		if ( (backgroundFolder != null) && backgroundFolder.exists()) {
			// show dialog with background files available

			if (dialog == null)
				dialog = new BackgroundDialog(this);
			dialog.show();
		}
		else {
			MessageDialog.showErrorDialog(frame,
			    "The \"Backgrounds\" directory could not be found.  To use this feature you may need to reinstall "
			    + frame.getApplicationName() + ".");
		}
	}

	/**
	 * Every step goes into one CombinedAction: removing the old background if there is one, then
	 * adding or painting the new image; the main image is selected afterwards.
	 */
	public void chooseBackgroundImage(File file, boolean replaceMainImage)
			throws LockedException {
		Vector actions = new Vector();
		VisualCanvas canvas = frame.getCanvas();
		VisualComponent backgroundImage = Pixie.getBackgroundImage(canvas);
		DocumentEditor docEditor = frame.getDocumentEditor();
		if (backgroundImage != null) {
			actions.add(new RemoveAction(docEditor, new Object[] {backgroundImage}));
		}

		VisualMember vm = null;
		// Plain image files load straight into a VisualImage; anything else is opened as visual
		// members and flattened into one image, and a failure there leaves vm null and ends in the
		// format error.
		if (ImageUtilities.accepts(file)) {
			vm = new VisualImage(ImageUtilities.createBufferedImage(file));
		}
		else {
			try {
				VisualMember[] vms = VisualMember.createVisualMember(file, null);
				BufferedImage bi = MiscAWT.paint(vms, null, false, false, true);
				vm = new VisualImage(bi);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (vm == null) {
			System.err.println("The document was an unrecognized format: " + file.getName());
			MessageDialog.showErrorDialog(frame, "The background selected is not a recognized format.");
			return;
		}
		if (replaceMainImage) {
			VisualImage vi = Pixie.getMainImage(canvas);

			// Maps the image's transformed top-left, top-right and bottom-left corners onto (0,0),
			// (w,0) and (0,h) of the main image, so it is scaled to exactly the main image's size;
			// a 400x300 image on an 800x600 main image is scaled by 2 on both axes.
			Point2D newP1 = new Point2D.Double(0, 0);
			Point2D newP2 = new Point2D.Double(vi.getBounds().getWidth(), 0);
			Point2D newP3 = new Point2D.Double(0, vi.getBounds().getHeight());

			Rectangle2D r = vm.getBounds(false, true);

			Point2D oldP1 = new Point2D.Double(r.getX(), r.getY());
			Point2D oldP2 = new Point2D.Double(r.getX() + r.getWidth(), r.getY());
			Point2D oldP3 = new Point2D.Double(r.getX(), r.getY() + r.getHeight());

			oldP1 = vm.getTransform().transform(oldP1, null);
			oldP2 = vm.getTransform().transform(oldP2, null);
			oldP3 = vm.getTransform().transform(oldP3, null);

			vm.transform(AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3));

			BufferedImage bi = MiscAWT.paint(new Object[] {vm}, null, false, false, true);
			// The action is created while the main image still holds its old pixels, and prep runs
			// only after the new pixels, bounds and identity transform are set; the identity
			// transform fits because the painted image already matches the main image's size.
			ChangeImageAction changeImageAction = new ChangeImageAction(docEditor, vi, null);
			vi.setBufferedImage(bi);
			vi.setBounds(vi.getBounds());
			vi.setTransform(new AffineTransform());
			changeImageAction.prep();
			actions.add(changeImageAction);
		}
		else {
			// Otherwise the image is scaled from its own bounds to the canvas bounds, flagged with
			// the background image value, and added to the canvas as a new member.
			vm.transform(AffineTransformUtils.createTransform(vm.getBounds(true, true), canvas.getBounds()));
			vm.setValue("background image", Boolean.TRUE);
			Action addAction = new AddAction(docEditor, canvas, new SelectableTreeNode[] {vm}, 0, false,
			    AddAction.TYPE_NORMAL);
			actions.add(addAction);
		}


		CombinedAction action = new CombinedAction(actions.toArray());
		// Selecting the main image afterwards keeps this editor shown, since shouldShow accepts a
		// lone main image.
		action.setSelectionAfterAction(new Object[] {Pixie.getMainImage(canvas)});
		frame.getActionManager().perform(action);
	}

	/**
	 * Shown only when the canvas panel is in no mode and the selection is the main image alone,
	 * the background image alone, or exactly those two; any other selection hides it.
	 */
	public boolean shouldShow() {
		if (frame.getVisualCanvasPanel().getMode() != VisualCanvasPanel.NO_MODE)
			return false;
		Object[] selection = getSelectionModel().getSelection();
		if (selection.length == 2) {
			if ( (Pixie.getMainImage(selection) != null) && (Pixie.getBackgroundImage(selection) != null))
				return true;
			else
				return false;
		}
		else if (selection.length == 1) {
			if (Pixie.getBackgroundImage(selection) != null)
				return true;
			else if (Pixie.getMainImage(selection) != null)
				return true;
			else
				return false;
		}
		else {
			return false;
		}
	}

	/**
	 * Only the main image and the background image belong to this editor.
	 */
	public boolean acceptsObject(Object obj) {
		if (Pixie.isMainImage(obj) || Pixie.isBackgroundImage(obj))
			return true;
		return false;
	}

	public JPanel getPanel() {
		return simplePanel;
	}

	/**
	 * Forwarded to the panel; called by the document-manager listener registered in the
	 * constructor.
	 */
	public void updatePanel() {
		simplePanel.updatePanel();
	}
}
