/*
 * Sets up the side editing panel of the application frame: a 230 pixel maximum width, no
 * separators, and light blue and light orange backgrounds from ImageBlender. initEditors builds
 * the editors from the frame's selection model and document manager, folds the font, alignment,
 * spell check and word editors into one compound editor, and returns the rest in a fixed order,
 * printing each construction time when the debugger is on. updateMainContents skips the inherited
 * refresh once the application is trying to quit.
 */
package com.t4l.ib;

import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.ib.editors.IBBlenderEditor;
import com.t4l.ib.editors.IBBrushPainterEditor;
import com.t4l.ib.editors.IBCloneEditor;
import com.t4l.ib.editors.IBCoolWordsEditor;
import com.t4l.ib.editors.IBEffectsPainterEditor;
import com.t4l.ib.editors.IBEraserPainterEditor;
import com.t4l.ib.editors.IBFillEditor;
import com.t4l.ib.editors.IBFillableEditor;
import com.t4l.ib.editors.IBFlipRotateEditor;
import com.t4l.ib.editors.IBFontEditor;
import com.t4l.ib.editors.IBGradientPainterEditor;
import com.t4l.ib.editors.IBHandleEditor;
import com.t4l.ib.editors.IBImageConverterEditor;
import com.t4l.ib.editors.IBLinesEditor;
import com.t4l.ib.editors.IBLiquifyEditor;
import com.t4l.ib.editors.IBLockEditor;
import com.t4l.ib.editors.IBMergeEditor;
import com.t4l.ib.editors.IBOrderEditor;
import com.t4l.ib.editors.IBSelectionEditor;
import com.t4l.ib.editors.IBShapesEditor;
import com.t4l.ib.editors.IBTextAlignmentEditor;
import com.t4l.swing.DisplaysPanels;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.util.Vector;

public class ImageBlenderEditingPanel extends EditingPanel
{
	/**
	 * Assigned only after super returns, so it is still null in anything the superclass
	 * constructor runs.
	 */
	ApplicationFrame frame;
	
	public ImageBlenderEditingPanel(ApplicationFrame frame)
	{
		super(frame);
		this.frame = frame;
		
		setUseSeparators(false);
	}
	
	public int getMaximumWidth()
	{
		return 230;
	}
	
	protected Color getBackgroundColor()
	{
		return ImageBlender.LIGHT_BLUE;
	}
	
	/**
	 * Returns orange rather than a darker blue, so the darkened state shows as a change of hue,
	 * not of shade.
	 */
	protected Color getDarkenedBackgroundColor()
	{
		return ImageBlender.LIGHT_ORANGE;
	}
	
	/**
	 * The frame parameter shadows the field, and the editors are built from the parameter. A
	 * missing document manager or selection model only prints a stack trace; construction goes on
	 * and null is passed into the editors.
	 */
	public Editor[] initEditors(ApplicationFrame frame)
	{
		// Read once, so every timing line in this call follows the same setting.
		boolean debugEditors = Debugger.isDebugging();
		
		Vector editors = new Vector();

		SelectionModel selectionModel = frame.getSelectionModel();
		DisplaysPanels displaysPanels = this;
		DocumentManager documentManager = frame.getDocumentManager();

		if(documentManager == null)
			Thread.dumpStack();

		if(selectionModel == null)
			Thread.dumpStack();

		// Each editor's construction time is printed when debugging
		long now = System.currentTimeMillis();
		
		// The lock editor is kept in lockEditor, a field not declared in this class, and is not
		// placed in the returned array.
		lockEditor = new IBLockEditor(selectionModel,documentManager,this);
		if(debugEditors) System.out.println(new StringBuffer("IBLockEditor: ").append(System.currentTimeMillis() - now).toString());
		
		now = System.currentTimeMillis();

		Editor orderEditor = new IBOrderEditor(frame);
		if(debugEditors) System.out.println(new StringBuffer("IBOrderEditor: ").append(System.currentTimeMillis() - now).toString());

		now = System.currentTimeMillis();
		
		Editor fontEditor = new IBFontEditor(frame,displaysPanels);
		if(debugEditors) System.out.println(new StringBuffer("IBFontEditor: ").append(System.currentTimeMillis() - now).toString());
		
		now = System.currentTimeMillis();
		
		Editor textAlignmentEditor = new IBTextAlignmentEditor(frame);
		if(debugEditors) System.out.println(new StringBuffer("IBTextAlignmentEditor: ").append(System.currentTimeMillis() - now).toString());

		now = System.currentTimeMillis();
		
		Editor spellCheckEditor = new SpellCheckEditor(selectionModel,documentManager);
		if(debugEditors) System.out.println(new StringBuffer("SpellCheckEditor: ").append(System.currentTimeMillis() - now).toString());

		now = System.currentTimeMillis();
		
		Editor coolWordsEditor = new IBCoolWordsEditor(frame);
		if(debugEditors) System.out.println(new StringBuffer("IBCoolWordsEditor: ").append(System.currentTimeMillis() - now).toString());

		now = System.currentTimeMillis();

		// The four text editors become one CompoundObjectEditor that is added in their place, so
		// none of them appears alone in the result.
		CompoundObjectEditor textEditor = new CompoundObjectEditor(fontEditor,textAlignmentEditor,spellCheckEditor,coolWordsEditor);
		
		editors.add(textEditor);
		editors.add(orderEditor);
		
		// now was last reset before the compound editor was built, so the time printed for
		// IBImageConverterEditor also includes that construction.
		editors.add(new IBImageConverterEditor(frame));
		if(debugEditors) System.out.println(new StringBuffer("IBImageConverterEditor: ").append(System.currentTimeMillis() - now).toString());

		now = System.currentTimeMillis();
		editors.add(new IBSelectionEditor(frame));
		if(debugEditors) System.out.println(new StringBuffer("IBSelectionEditor: ").append(System.currentTimeMillis() - now).toString());

		now = System.currentTimeMillis();
		editors.add(new IBFlipRotateEditor(frame));
		if(debugEditors) System.out.println(new StringBuffer("IBFlipRotateEditor: ").append(System.currentTimeMillis() - now).toString());

		now = System.currentTimeMillis();
		editors.add(new IBBrushPainterEditor(frame));
		if(debugEditors) System.out.println(new StringBuffer("IBBrushPainterEditor: ").append(System.currentTimeMillis() - now).toString());

		now = System.currentTimeMillis();
		editors.add(new IBEraserPainterEditor(frame));
		if(debugEditors) System.out.println(new StringBuffer("IBEraserPainterEditor: ").append(System.currentTimeMillis() - now).toString());

		now = System.currentTimeMillis();
		editors.add(new IBLinesEditor(frame));
		if(debugEditors) System.out.println(new StringBuffer("IBLinesEditor: ").append(System.currentTimeMillis() - now).toString());

		now = System.currentTimeMillis();
		editors.add(new IBBlenderEditor(frame));
		if(debugEditors) System.out.println(new StringBuffer("IBBlenderEditor: ").append(System.currentTimeMillis() - now).toString());

		now = System.currentTimeMillis();
		editors.add(new IBGradientPainterEditor(frame));
		if(debugEditors) System.out.println(new StringBuffer("IBGradientPainterEditor: ").append(System.currentTimeMillis() - now).toString());

		now = System.currentTimeMillis();
		editors.add(new IBEffectsPainterEditor(frame));
		if(debugEditors) System.out.println(new StringBuffer("IBEffectsPainterEditor: ").append(System.currentTimeMillis() - now).toString());

		now = System.currentTimeMillis();
		editors.add(new IBShapesEditor(frame));
		if(debugEditors) System.out.println(new StringBuffer("IBShapesEditor: ").append(System.currentTimeMillis() - now).toString());

		now = System.currentTimeMillis();
		editors.add(new IBLiquifyEditor(frame));
		if(debugEditors) System.out.println(new StringBuffer("IBLiquifyEditor: ").append(System.currentTimeMillis() - now).toString());

		now = System.currentTimeMillis();
		editors.add(new IBCloneEditor(frame));
		if(debugEditors) System.out.println(new StringBuffer("IBCloneEditor: ").append(System.currentTimeMillis() - now).toString());

		now = System.currentTimeMillis();
		editors.add(new IBFillEditor(frame));
		if(debugEditors) System.out.println(new StringBuffer("IBFillEditor: ").append(System.currentTimeMillis() - now).toString());

		now = System.currentTimeMillis();
		editors.add(new IBHandleEditor(frame));
		if(debugEditors) System.out.println(new StringBuffer("IBHandleEditor: ").append(System.currentTimeMillis() - now).toString());

		now = System.currentTimeMillis();
		editors.add(new IBMergeEditor(frame));
		if(debugEditors) System.out.println(new StringBuffer("IBMergeEditor: ").append(System.currentTimeMillis() - now).toString());

		now = System.currentTimeMillis();
		editors.add(new IBFillableEditor(frame));
		if(debugEditors) System.out.println(new StringBuffer("IBFillableEditor: ").append(System.currentTimeMillis() - now).toString());

		now = System.currentTimeMillis();
		// The raw Vector needs a typed array and a cast; the result holds 18 editors, the text
		// compound first, then the order editor, then the rest in the order they were added.
		Editor[] result = (Editor[]) editors.toArray(new Editor[editors.size()]);
		
		return result;
	}
	
	public void updateMainContents()
	{
		// While WindowManager reports a quit in progress the inherited refresh is skipped
		// entirely, so no panel contents are rebuilt during shutdown.
		if(WindowManager.isTryingToQuit())
		{
			return;
		}
		
		super.updateMainContents();
	}
}
