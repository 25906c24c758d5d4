/*
 * Adds an export command to the object menu that writes visual members to zipped XML files. The
 * menu listener exports a single selected member directly, or clones each member of a larger
 * selection and groups the clones; the instance export then takes the active document's root frame
 * and, for button types, fixes a copy with fixFile. The static export asks for a destination when
 * none is given and writes with XMLZipWriter. main and fixFiles form a separate batch converter
 * that rewrites .button and .snippet files in a directory tree through the same fixFile and export
 * path.
 */
package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.io.File;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ExportVisualMemberEditor extends Editor {
	SelectionModel model;

	protected LocalizedMenuItem exportItem;
	protected DocumentManager docManager;

	/**
	 * These become the creator string and build number stored in every exported document.
	 */
	protected String nameOfApp, appVersion, buildNumber;

	public ExportVisualMemberEditor(SelectionModel model, DocumentManager docManager,
		String menuItemName, String nameOfApp, String appVersion, Strings strings,
		String nameKey, String buildNumber) {

		super(model);
		exportItem = new LocalizedMenuItem(strings, nameKey);

		this.nameOfApp = nameOfApp;
		this.appVersion = appVersion;
		this.buildNumber = buildNumber;

		// selectionModel is the inherited field that the menu listener and updatePanel read.
		selectionModel = model;
		this.docManager = docManager;

		exportItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object[] selection = selectionModel.getSelection();
					// A lone VisualMember is exported as is; a lone object of another type throws,
					// with its class name in the message.
					if(selection.length != 1 || !(selection[0] instanceof VisualMember)) {
						if(selection.length==1) {
							throw new RuntimeException(Editor.strings.getString("ExportVisualMemberEditor.ExportTypeError")+selection[0].getClass().getName()+Editor.strings.getString("ExportVisualMemberEditor.1"));
						}

						// fix that selection to only contain VisualMember items, and that they are
						// clones, so you don't change a group to match a child (i.e. for
						// selections containing groups and the children of the groups).
						selection = VectorSelectableNode.sort(selection);
						// Two passes: the first clones members, nulls everything else and counts,
						// the second packs the clones into an exactly sized array. For example
						// [member A, a non-member, member B] gives ctr 2 and the array [A', B'].
						int ctr = 0;
						for(int i = 0; i < selection.length; i++) {
							if(selection[i] instanceof VisualMember) {
								ctr++;
								selection[i] = ((VisualMember)selection[i]).clone();
							} else {
								selection[i] = null;
							}
						}
						VisualMember[] selectedMembers = new VisualMember[ctr];
						ctr = 0;
						for(int i = 0; i < selection.length; i++) {
							if(selection[i] instanceof VisualMember) {
								selectedMembers[ctr++] = (VisualMember)selection[i];
							}
						}

						// export the whole group
						VisualGroup g = VisualGroup.group(selectedMembers);
						export(g);
						return;
					}
					export((VisualMember) selection[0]);
				}
			});
	}

	/**
	 * Used both as the save dialog's title and as the key under which MiscIO remembers its default
	 * directory.
	 */
	static String exportAs = strings.getString("ExportVisualMemberEditor.ExportDialogTitle");


	public File getDefaultSaveDirectory() {
		return CoolShapes.findDefaultDirectory();
	}

	/**
	 * Subclasses return the file type; export treats any type ending in "button", in any case, as
	 * a button export, and passes the type on to the save dialog.
	 */
	protected String exportType(VisualMember m) {
		return strings.getString("ExportVisualMemberEditor.3");
	}


	/**
	 * Dialog driven.
	 */
	protected void export(VisualMember v, File dest, JFrame host, String nameOfApp, String appVersion) {

		String type = exportType(v);

		// fix buttons
		if(type.toLowerCase().endsWith("button")) {
			// Button exports are first wrapped in a group and given the button flag and clipping; a
			// copy is fixed, so the member in the document is left as it was.
			v = fixFile((VisualMember)v.clone(), true);
		}

		export(v, dest, host, nameOfApp, appVersion, buildNumber,
			getDefaultSaveDirectory(), type);
	}


	/**
	 * Scans a file hierarchy and fixes all button and snippet files
	 * (optionally renaming snippets to buttons). Return value is number of
	 * files converted.
	 */
	protected static int fixFiles(File f, JFrame frame, boolean changeSuffixToButton) throws Exception {
		// Directories recurse into their children first and are then tested by name like any file;
		// the result is the count of files converted in the whole tree.
		int sum = 0;
		if(f.isDirectory()) {
			File children[] = f.listFiles();
			for(int i = 0; i < children.length; i++) {
				sum += fixFiles(children[i], frame, changeSuffixToButton);
			}
		}

		String name = f.getName().toLowerCase();
		// The new name is built from the lower-cased name, so "Logo.Snippet" becomes
		// "logo.button".
		if(changeSuffixToButton && name.endsWith(".snippet")) {
			int dot = name.lastIndexOf('.');

			// drop suffix, add ".button"
			name = name.substring(0, dot) + ".button";
			File renamed = new File(f.getParentFile(), name);
			f.renameTo(renamed);
			f = renamed;
		}

		name = f.getName().toLowerCase();
		if(name.endsWith(".button") || name.endsWith(".snippet")) {

			System.out.println(">> " + f.getAbsolutePath());

			// the file is expected to hold a single member
			VisualMember[] members = VisualMember.createVisualMember(f, null);
			if(members.length > 1) throw new RuntimeException("Unexpected format in \"" + f.getName() + '"');
			// The type passed is the text after the last dot, "button" or "snippet". Since dest is
			// given, export writes synchronously and overwrites the file in place.
			members[0] = fixFile(members[0], name.endsWith("button"));
			export(members[0], f, frame, "Internal", "1.0", ".1", CoolShapes.findDefaultDirectory(),
				name.substring(name.lastIndexOf(".")+1));
			sum ++;
		}

		return sum;
	}

	public static void main(String args[]) {
		JFrame frame = new JFrame();
		JFileChooser fc = new JFileChooser();
		fc.setDialogType(fc.OPEN_DIALOG);
		fc.setFileSelectionMode(fc.DIRECTORIES_ONLY);
		fc.showOpenDialog(frame);
		File f = fc.getSelectedFile();
		int i = JOptionPane.showConfirmDialog(frame, "Convert snippets to buttons?");
		boolean convert;
		// Cancel or no chosen directory ends without converting; Yes also renames snippets, No
		// only fixes existing files.
		if(i == JOptionPane.CANCEL_OPTION || f == null) {
			System.out.println("Cancelled");
		} else {
			if(i == JOptionPane.YES_OPTION) {
				convert = true;
			} else {
				convert = false;
			}
			System.out.println("Convert: " + convert);
			if(f == null) {
			} else {
				try {
					i = fixFiles(f, frame, convert);
					JOptionPane.showMessageDialog(frame, "Successfully updated " + i + " files.");
				} catch(Throwable e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(frame, "Error: " + e.getMessage());
				}finally {
					System.out.println("Finished.");
					// Runs in finally, so the converter closes whether the conversion succeeded or
					// failed.
					System.exit(0);
				}
			}
		}
	}

	/**
	 * A non-group is wrapped in a new group around a clone, but a group is changed in place, so
	 * callers pass a copy when the original must stay untouched.
	 */
	protected static VisualGroup fixFile(VisualMember member, boolean shouldConvertToButton) {
		if(!(member instanceof VisualGroup)) {
			member = VisualGroup.createGroup(new VisualMember[] {(VisualMember)member.clone()});
		}

		VisualGroup g = (VisualGroup)member;
		System.out.println("Created " + g.getClass().getName());

		if(shouldConvertToButton) {
			// make clip out of all shapes
			Area outline = null;
			// Only direct children count: the outlines of groups, shapes and images are merged
			// into one area.
			for(int i = 0; i < g.getChildCount(); i++) {
				VisualMember m = (VisualMember)g.getChildAt(i);
				if(m instanceof VisualGroup ||
					m instanceof VisualShape ||
					m instanceof VisualImage) {

					if(outline == null) {
						outline = new Area(m.getOutline(true));
					} else {
						outline.add(new Area(m.getOutline(true)));
					}
				}
			}

			// add as clip to any members who need it
			if(outline != null) {
				// Scroll panes and text boxes whose bounding box does not lie fully inside that
				// area get it as their clip, so they cannot show outside the button's shape.
				for(int i = g.getChildCount()-1; i >= 0; i--) {
					VisualMember m = (VisualMember)g.getChildAt(i);
					if((m instanceof VisualScrollPane ||
						m instanceof VisualTextBox)
						&&
						(!outline.contains(MiscAWT.getBounds(m.getOutline(true), null, null)))) {


						m.setClipping(outline);
					}
				}
			}
			g.setValue("button", Boolean.TRUE);
		}
		// Cached data is dropped and the outline asked for again, so it is worked out from the new
		// clips and flag before the group is saved.
		g.clearCachedInfo(true, true);
		g.getOutline(true);

		return g;
	}

	public static void export(VisualMember v, File dest, JFrame host, String nameOfApp,
		String appVersion, String buildNumber, File saveDirectory, String exportType) {

		// if you create the document wrapper, you may want preview data
		boolean prev = v.supportsPreview();
		v.setSupportsPreview(true);

		try {
			// save it using xmlzipwriter
			// get name
			File destination = dest;
			String name = v.getName();

			if(destination == null) {

				// seed the dialog's default directory
				if(MiscIO.getDefaultDirectory(exportAs)==null&&saveDirectory!=null) {
					MiscIO.setDefaultDirectory(exportAs, saveDirectory);
				}

				destination = MiscIO.saveFileDialog(destination,
					host, exportAs, name, exportType);
			}

			// A null destination means the dialog was cancelled; the exception is caught below and
			// ignored without a message.
			if(destination==null) {
				throw new UserCancelledException();
			}

			final File save = destination;

			// Writing runs on a new thread so the caller returns at once; dest, host and the other
			// parameters are read later from this thread. A given dest (the converter, which exits
			// when done) is written here instead, before this returns.
			Thread t = new Thread() {
					public void run() {
						try {
							// With nameOfApp "App " and appVersion "2.0" the creator is "App 2.0";
							// a null version leaves the name untouched.
							String creator = nameOfApp;
							if(appVersion != null) {
								creator = creator.trim() + " " + appVersion.trim();
							}

							XMLZipWriter writer = new XMLZipWriter(save,
								new XMLDocumentWrapper(v, save.getName(),
									save.getPath(), creator, buildNumber));

							FeedbackMonitor fm = null;
							// A progress monitor is shown only when the host is an
							// ApplicationFrame; otherwise the writer gets null.
							if(host instanceof ApplicationFrame) {
								String message = strings.get("ExportVisualMemberEditor.ExportMessage");
								fm = ((ApplicationFrame)host).showFeedbackMonitor(message, message);
							}
							writer.setFeedbackMonitor(fm);
							writer.run();
							if(fm!=null) fm.finish();

							v.setSupportsPreview(prev); // return to former state
							CoolShapes.global.updateFiles();
						} catch(Exception e) {
							// report error
							ErrorManager.showErrorDialog(strings.get("ExportVisualMemberEditor.ExportSaveError")+e.getLocalizedMessage());
							ErrorManager.println(e);
						}
					}
				};

			if(dest == null) t.start(); else t.run();
		} catch(UserCancelledException e) {
			//do nothing
		} catch(Exception e) {
			// report error
			ErrorManager.showErrorDialog(strings.getString("ExportVisualMemberEditor.ExportSaveError")+e.getLocalizedMessage());
			ErrorManager.println(e);
		}

	}

	/**
	 * Dialog driven.
	 */
	protected void export(VisualMember v) {

		String nameOfApp = this.nameOfApp;
		// With no open document editor there is no frame to attach the dialog to, so nothing is
		// exported.
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

		if(docEditor==null) return;

		export(v, null, docEditor.getRootFrame(), nameOfApp, appVersion);
	}

	/**
	 * True only when the selection is non-empty and every selected object is a VisualMember.
	 */
	public boolean shouldShow() {
		Object[] obj = getSelectionModel().getSelection();
		for(int i=0; i<obj.length; i++) {
			if(!acceptsObject(obj[i])) return false;
		}

		if(obj.length>0) return true;
		else return false;
	}

	public boolean acceptsObject(Object obj) {
		if(obj instanceof VisualMember) {
			return true;
		} else return false;
	}

	public JPanel getPanel() {
		return null;
	}

	/**
	 * Enables the item when at least one selected object is a VisualMember, a looser test than
	 * shouldShow uses.
	 */
	public void updatePanel() {
		Object[] obj =selectionModel.getSelection();
		int visualMemberCount = 0;

		for(int i=0;i<obj.length;i++) {
			if(obj[i] instanceof VisualMember) visualMemberCount++;
		}

		exportItem.setEnabled(visualMemberCount>0);
	}

	public void updateObjectMenu(JMenu menu) {
		// A separator is added only when the menu already holds items, so it never opens the menu.
		if(menu.getItemCount()>0) menu.addSeparator();
		menu.add(exportItem);
	}

	public void updateEditorLocale(Locale loc) {
		// Relabels the menu item for the new locale.
		exportItem.updateLocale(loc);
	}

}
