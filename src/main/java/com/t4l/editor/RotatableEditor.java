/*
 * Rotates the selected visual members, either as one group about the center of their combined
 * bounds or each about its own center, by building transforms and performing a SetTransformAction
 * through the current document editor's action manager. Separate rotation hands the action a cache
 * of cloned originals, which listeners on the document manager and the selection model empty when
 * the selection changes or when a handled action is neither a transform nor an object change.
 * Separate, replacing rotation reuses per-member centers while the event key stays the same. On
 * canvases that constrain children, it widens the angle step by step until every outline fits. A
 * lazily built dialog panel reads the leading member's rotation and applies an entered angle
 * through the same rotate method.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.SaveablePanel;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base class for editors that rotate the selected visual members.
 * 
 * Subclasses may freeze properties (like isRotatingSeparately, or
 * isReplacingTransform).
 */
public abstract class RotatableEditor extends Editor {

	/**
	 * Source of the selection model, the current document editor and the document manager used by
	 * the operations below.
	 */
	ApplicationFrame frame;

	/**
	 * Cached copies of the selected members before they were rotated.
	 */
	Vector originals;

	/**
	 * Clears the cached originals when the selection changes.
	 */
	ChangeListener selectionListener = new ChangeListener() {

		// Emptying rather than discarding the cache makes the next getOriginals call copy the new
		// selection.
		public void stateChanged(ChangeEvent e) {
			if (originals != null)
				originals.clear();
		}
	};

	/**
	 * Event key whose centers are held in lastCenters; while later separate, replacing rotations
	 * pass an equal key, the centers are not recomputed.
	 */
	private Object lastEventKey;

	/**
	 * Maps each member's ID, boxed as a Long, to the center of its bounds when the current event
	 * key was first seen.
	 */
	private Hashtable lastCenters;

	/**
	 * Fills the cache only when it is empty; each clone takes its source's ID so copies can be
	 * matched to live members, and the returned array is built fresh from the vector on every
	 * call.
	 */
	private VisualMember[] getOriginals() {
		if (originals == null)
			originals = new Vector<>();

		if (originals.size() == 0) {
			/*
			 * Prime 'originals' so multiple calls to 'rotate' can be made.
			 */
			Object[] obj = frame.getSelectionModel().getSelection();
			VisualMember[] members = SetTransformAction.isolateVisualMembers(obj);
			for (int i = 0; i < members.length; i++) {
				VisualMember copy = (VisualMember) members[i].clone();
				copy.requestID(members[i].getID());
				originals.add(copy);
			}
		}
		return (VisualMember[]) originals.toArray(new VisualMember[originals.size()]);
	}

	public RotatableEditor(ApplicationFrame frame) {
		super(frame.getSelectionModelDelegate());
		this.frame = frame;

		// Transform and object-change actions only refresh the panel and leave the cache intact;
		// every other handled action with a source empties it.
		frame.getDocumentManager().addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == null)
					return;
				if ((src instanceof SetTransformAction) || (src instanceof ChangeObjectsAction)) {
					updatePanel();
				} else if (originals != null)
					originals.clear(); /*
										 * Clear caches when an action gets
										 * handled.
										 */
			}
		});
		frame.getSelectionModel().addChangeListener(selectionListener);
	}

	/**
	 * If true, each object is separately rotated about its center. If false, the
	 * overall boundaries of all selected objects are found and rotated. This is
	 * the typical behavior.
	 */
	public boolean isRotatingSeparately() {
		return false;
	}

	public boolean isReplacingTransform() {
		return false;
	}

	/**
	 * Removes every object that is the parent of a selected ImageSelection, nulling matches in the
	 * passed array itself and then copying survivors in order into a shorter array; when nothing
	 * matched, the same array is returned. For example, [A, a selection inside A, B] gives [that
	 * selection, B].
	 */
	private Object[] filter(Object[] objects) {
		int size = objects.length;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof ImageSelection) {
				VisualMember parent = (VisualMember) ((ImageSelection) objects[i]).getParent();
				for (int j = 0; j < objects.length; j++) {
					if (objects[j] == parent) {
						if (parent != null) {
							objects[j] = null;
							size--;
						}
					}
				}
			}

		}

		if (size == objects.length)
			return objects; /*
							 * No change required
							 */
		Object[] b = new Object[size];
		int ctr = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null)
				b[ctr++] = objects[i];
		}
		return b;
	}

	/**
	 * A LockedException from the action manager is printed and the rotation is dropped.
	 */
	public void rotate(float degrees, boolean replacingTransform, Object eventKey) {
		float theta = (float) Math.toRadians(degrees);
		DocumentEditor docEditor = frame.getDocumentEditor();
		if (docEditor == null)
			return;
		SelectionModel selectionModel = docEditor.getSelectionModel();
		Object[] obj = selectionModel.getSelection();
		obj = filter(obj);
		// Group mode pivots on the union of the components' bounds: bounds (0,0,10,10) and
		// (20,0,10,10) give the union (0,0,30,10) and the pivot (15,5).
		if (isRotatingSeparately() == false) {
			Rectangle2D r = null;
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] instanceof VisualComponent) {
					VisualComponent component = (VisualComponent) obj[i];
					if (r == null)
						r = component.getBounds();
					else
						r.add(component.getBounds());
				}
			}
			// With no VisualComponent selected, group mode fails with an unchecked exception
			// instead of performing an action.
			if (r == null)
				throw new RuntimeException("No rotatable components were selected.");
			AffineTransform transform = new AffineTransform();
			transform.setToRotation(theta, r.getCenterX(), r.getCenterY());
			try {
				SetTransformAction action = new SetTransformAction(docEditor, obj, transform, replacingTransform,
						eventKey);
				docEditor.getActionManager().perform(action);
			} catch (LockedException e) {
				e.printStackTrace();
			}
		} else {
			VisualMember[] m = SetTransformAction.isolateVisualMembers(obj);
			AffineTransform transforms[] = new AffineTransform[m.length];
			if (replacingTransform) {
				// A null key, or one that differs from the stored key, forces the centers to be
				// recaptured from the members' present bounds.
				if ((eventKey == null) || ((lastEventKey != null) && (lastEventKey.equals(eventKey) == false)))
					lastEventKey = null; // Refresh when the eventKey modifies.
				if (lastEventKey == null) {
					lastEventKey = eventKey;
					if (lastCenters == null)
						lastCenters = new Hashtable();
					lastCenters.clear();
					for (int i = 0; i < m.length; i++) {
						Rectangle2D r = m[i].getBounds();
						lastCenters.put(new Long(m[i].getID()),
								new Point2D.Float((float) r.getCenterX(), (float) r.getCenterY()));
					}
				}

				// Searches for the fitting angle nearest the requested one. The first pass tries
				// the exact angle, and later passes try the angle plus incr, then minus incr. A
				// failing member ends the pass, and the whole selection is retried with incr
				// raised by 0.01 radians.
				GeneralPath[] scratch = new GeneralPath[m.length];
				boolean happy = false;
				float incr = 0.0f;
				AffineTransform current = new AffineTransform();
				AffineTransform spin = new AffineTransform();
				Rectangle2D scratchR = new Rectangle2D.Double();
				for (int i = 0; i < transforms.length; i++) {
					transforms[i] = new AffineTransform();
				}
				while (happy == false) {
					happy = true;
					for (int i = 0; (i < m.length) && (happy == true); i++) {
						// Shapes start from their applied transform, other members from
						// getTransform.
						AffineTransform base = m[i].getTransform();
						if (m[i] instanceof VisualShape) {
							base = ((VisualShape) m[i]).getAppliedTransform();
						}

						double cx = ((Point2D) lastCenters.get(new Long(m[i].getID()))).getX();
						double cy = ((Point2D) lastCenters.get(new Long(m[i].getID()))).getY();

						if (incr == 0.0f) {
							// The spin cancels the member's reported rotation, read in degrees,
							// and adds theta; a member at 10 degrees asked for 30 spins by 20
							// degrees about its cached center.
							spin.setToRotation(-Math.toRadians(m[i].getRotation()) + theta, cx, cy);
							current = transforms[i];
							current.setTransform(base);
							current.preConcatenate(spin);

							// Only a constraining canvas is checked; the outline is built once per
							// member and reused across passes, and its spun bounds must lie inside
							// the canvas bounds.
							if (m[i].getCanvas().isConstrainingChildren() == true) {
								if (scratch[i] == null)
									scratch[i] = m[i].getOutline(true, null);
								if (m[i].getCanvas().getBounds()
										.contains(MiscAWT.getBounds(scratch[i], spin, scratchR)) == false)
									happy = false;
								else
									happy = true;
							}
							transforms[i] = current;
						} else {
							spin.setToRotation(-Math.toRadians(m[i].getRotation()) + theta + incr, cx, cy);
							current = transforms[i];
							current.setTransform(base);
							current.preConcatenate(spin);

							if (m[i].getCanvas().isConstrainingChildren() == true) {
								if (scratch[i] == null)
									scratch[i] = m[i].getOutline(true, null);
								if (m[i].getCanvas().getBounds()
										.contains(MiscAWT.getBounds(scratch[i], spin, scratchR)) == false)
									happy = false;
								else
									happy = true;
							}
							transforms[i] = current;
							if (happy == false) {
								// The plus side did not fit, so the matching angle below the
								// requested one is tried before incr grows.
								spin.setToRotation(-Math.toRadians(m[i].getRotation()) + theta - incr, cx, cy);
								current = transforms[i];
								current.setTransform(base);
								current.preConcatenate(spin);

								if (m[i].getCanvas().isConstrainingChildren() == true) {
									if (scratch[i] == null)
										scratch[i] = m[i].getOutline(true, null);
									if (m[i].getCanvas().getBounds()
											.contains(MiscAWT.getBounds(scratch[i], spin, scratchR)) == false)
										happy = false;
									else
										happy = true;
								}
								transforms[i] = current;
							}
						}
					}
					if (happy == false) {
						// Past pi radians, roughly 315 steps, the method refreshes the panel and
						// returns without performing an action or clearing the cache.
						if ((incr = (float) (incr + 0.01)) > Math.PI) {
							updatePanel();
							return;
						}
					}
				}
			} else {
				// Without replacement, each member spins by theta about the center of its current
				// bounds.
				for (int i = 0; i < m.length; i++) {
					Rectangle2D r = m[i].getBounds();
					AffineTransform rotation = new AffineTransform();
					rotation.setToRotation(theta, r.getCenterX(), r.getCenterY());
					transforms[i] = rotation;
				}
			}
			try {
				// getOriginals is evaluated before perform, so an empty cache is filled with the
				// members as they were before this rotation.
				SetTransformAction action = new SetTransformAction(docEditor, m, getOriginals(), transforms,
						replacingTransform, eventKey);
				docEditor.getActionManager().perform(action);
			} catch (LockedException e) {
				e.printStackTrace();
			}
		}
		// Emptying the cache after a replacing rotation makes the next call snapshot the members
		// as they are then.
		if (replacingTransform)
			if (originals != null)
				originals.clear();
	}

	private VisualTransformControls getVisualTransformControls() {
		DocumentEditor d = frame.getDocumentEditor();
		if (d == null)
			return null;
		return (VisualTransformControls) d.get("visualTransformControls", null);
	}

	/**
	 * Controls that report handling the turn take precedence; otherwise the selection turns 90
	 * degrees without replacing transforms, and the cache is emptied afterwards.
	 */
	public void rotateClockwise() {
		VisualTransformControls vtc = getVisualTransformControls();
		if ((vtc != null) && (vtc.rotateClockwise() == true)) {
			return;
		}
		rotate(90.0f, false, null);
		if (originals != null)
			originals.clear();
	}

	static class DialogPanel extends SaveablePanel {

		FloatPanel rotationField;

		JLabel rotationLabel;

		JLabel degreesLabel;

		final RotatableEditor owner;

		public DialogPanel(RotatableEditor editor) {
			owner = editor;

			rotationField = new FloatPanel(6, -360.0f, 360.0f, 0.0f, 1.0f);
			rotationLabel = new JLabel(Editor.strings.getString("RotatableEditor.Rotate"));
			degreesLabel = new JLabel(Editor.strings.getString("RotatableEditor.Degrees"));

			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 1.0;
			c.insets = new Insets(3, 3, 3, 3);
			add(rotationLabel, c);
			c.gridx++;
			add(rotationField, c);
			c.gridx++;
			add(degreesLabel, c);
			c.gridx++;
			// The empty trailing panel takes all extra width so the three controls stay packed at
			// the left.
			c.weightx = 1.0;
			add(new JPanel(), c);
		}

		/**
		 * @see com.t4l.swing.SaveablePanel#getRevertText()
		 */
		protected String getRevertText() {
			return null;
		}

		/**
		 * @see com.t4l.swing.SaveablePanel#load()
		 */
		public void load() {
			rotationField.setFloat(owner.getRotation());
		}

		/**
		 * @see com.t4l.swing.SaveablePanel#isDirty()
		 */
		public boolean isDirty() {
			// Exact float comparison, so any edit that changes the value marks the panel dirty.
			if (rotationField.getFloat() != owner.getRotation())
				return true;
			return false;
		}

		/**
		 * @see com.t4l.swing.SaveablePanel#save()
		 */
		public boolean save() {
			// Applies the entered angle as a replacing rotation with no event key, so separate
			// mode recaptures centers on every save; success is always reported.
			owner.rotate(rotationField.getFloat(), true, null);
			return true;
		}

	}

	DialogPanel dp;

	/**
	 * Builds the panel once and reloads it before every showing so it reflects the current
	 * selection.
	 */
	public void rotate(String dialogTitle) {
		if (dp == null)
			dp = new DialogPanel(this);
		dp.load();
		dp.showDialog(frame, dialogTitle);
	}

	/**
	 * Same as rotateClockwise but turns by -90 degrees.
	 */
	public void rotateCounterClockwise() {
		VisualTransformControls vtc = getVisualTransformControls();
		if ((vtc != null) && (vtc.rotateCounterClockwise() == true)) {
			return;
		}

		rotate(-90.0f, false, null);
		if (originals != null)
			originals.clear();
	}

	/**
	 * @see com.t4l.editor.Editor#shouldShow()
	 */
	public boolean shouldShow() {
		// An empty selection also passes.
		Object[] obj = getSelectionModel().getSelection();
		for (int i = 0; i < obj.length; i++) {
			if (acceptsObject(obj[i]) == false)
				return false;
		}
		return true;
	}

	/**
	 * @see com.t4l.editor.Editor#acceptsObject(java.lang.Object)
	 */
	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualMember == false)
			return false;
		return true;
	}

	/**
	 * Prefers the leading selection, then the first VisualMember in selection order; null when
	 * there is none.
	 */
	public VisualMember getVisualMember() {
		SelectionModel sm = frame.getSelectionModel();
		Object obj = sm.getLeadingSelection();
		if (obj instanceof VisualMember)
			return (VisualMember) obj;
		Object[] t = sm.getSelection();
		for (int i = 0; i < t.length; i++) {
			if (t[i] instanceof VisualMember)
				return (VisualMember) t[i];
		}
		return null;
	}

	/**
	 * Counts matches first to size the array exactly, then fills it in selection order.
	 */
	public VisualMember[] getVisualMembers() {
		SelectionModel sm = frame.getSelectionModel();
		Object[] t = sm.getSelection();
		int ctr = 0;
		for (int i = 0; i < t.length; i++) {
			if (t[i] instanceof VisualMember)
				ctr++;
		}
		VisualMember[] obj = new VisualMember[ctr];
		ctr = 0;
		for (int i = 0; i < t.length; i++) {
			if (t[i] instanceof VisualMember)
				obj[ctr++] = (VisualMember) t[i];
		}
		return obj;
	}

	public float getRotation() {
		VisualMember m = getVisualMember();
		if (m == null)
			return 0.0f;
		return m.getRotation();
	}

}
