/*
 * Alignment editor bound to an application frame, built from that frame's selection model and
 * document manager.
 */
package com.t4l.ib.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.AlignmentEditor;

public class IBAlignmentEditor
	extends AlignmentEditor
{
	ApplicationFrame frame;
	public IBAlignmentEditor(ApplicationFrame frame) {
		super(frame.getSelectionModel(), frame.getDocumentManager());
		this.frame=frame;
	}
}
