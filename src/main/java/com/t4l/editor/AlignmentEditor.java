/*
 * Adds an Align submenu to the object menu that lines up the selected bounded objects along one
 * edge or center, or spaces them evenly. Each menu item sends its event to one shared listener,
 * which maps it to a mode constant and calls align. align measures the selection, computes one x
 * and y offset per object and hands them to an AlignmentAction run through the document's action
 * manager. shouldShow decides whether the submenu appears at all, and updatePanel enables the two
 * groups of items by selection size.
 */
package com.t4l.editor;

import com.t4l.awt.HasBounds;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.AlignmentAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;

public class AlignmentEditor extends Editor
{

	LocalizedMenuItem alignLeft;
	LocalizedMenuItem alignRight;
	LocalizedMenuItem alignTop;
	LocalizedMenuItem alignBottom;
	LocalizedMenuItem alignHorizontal;
	LocalizedMenuItem alignVertical;
	LocalizedMenuItem alignCenterHorizontal;
	LocalizedMenuItem alignCenterVertical;

	DocumentManager docManager;
	SelectionModel selectionModel;

	/**
	 * Offsets are stored in dxa and dya at the same index as the object in objs, and the action
	 * receives objs in that same order. For distribution this is the sorted order, so the sorting
	 * and the offset loop must stay in step.
	 */
	private void align(int mode)
	{
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		Object[] objs = selectionModel.getSelection();

		if(objs.length < 1)
			return;
		// rect is the reference rectangle for the whole selection; every edge and center mode
		// moves each object so its own edge or center matches the matching edge or center of rect.
		Rectangle2D rect = MiscAWT.getBounds(objs, false);
		Rectangle2D cumrect = null;
		double averagespacing = 0;
		double sumoffset = 0;

		//sort the objects by horizontal / vertical position
		if(mode == HORIZONTAL || mode == VERTICAL)
		{
			HasBoundsComparator comparator = new HasBoundsComparator();
			comparator.setMode(mode);
			List list = Arrays.asList(objs);
			Collections.sort(list, comparator);
			objs = list.toArray();

			//the summed sizes of all objects
			cumrect = getCumBounds(objs);

			//the average spacing between objects
			if(mode == HORIZONTAL)
			{
				// Free space is shared among the gaps between neighbors. Example: rect is 100 wide
				// starting at x=0, and three objects are 10, 20 and 10 wide. cumrect is 40 wide,
				// so the spacing is (100 - 40) / 2 = 30.
				averagespacing = (rect.getWidth() - cumrect.getWidth()) / (objs.length - 1);
				sumoffset = rect.getMinX();
			}
			else if(mode == VERTICAL)
			{
				averagespacing = (rect.getHeight() - cumrect.getHeight()) / (objs.length - 1);
				sumoffset = rect.getMinY();
			}
		}

		double[] dxa = new double[objs.length];
		double[] dya = new double[objs.length];
		// The same key goes to the single action built below for the whole batch.
		Long key = new Long(System.currentTimeMillis());

		for(int i = 0; i < objs.length; i++)
		{
			double dx = 0;
			double dy = 0;

			// Objects without bounds keep zero offsets but still occupy a slot in the arrays.
			if(objs[i] instanceof HasBounds)
			{
				HasBounds obj = (HasBounds)(objs[i]);
				Rectangle2D bounds = obj.getBounds();

				if(mode == RIGHT)
					dx = rect.getMaxX() - bounds.getMaxX();
				else if(mode == LEFT)
					dx = rect.getMinX() - bounds.getMinX();
				else if(mode == BOTTOM)
					dy = rect.getMaxY() - bounds.getMaxY();
				else if(mode == TOP)
					dy = rect.getMinY() - bounds.getMinY();
				else if(mode == CENTERH)
					dx = rect.getCenterX() - bounds.getCenterX();
				else if(mode == CENTERV)
					dy = rect.getCenterY() - bounds.getCenterY();

				else if(mode == HORIZONTAL)
				{
					//move the object
					if(i > 0)
					{
						Rectangle2D prect = ((HasBounds)objs[i-1]).getBounds();
						// sumoffset accumulates from the previous object's current width, which is
						// unchanged because nothing moves until the action runs.
						sumoffset += prect.getWidth() + averagespacing;
						dx = sumoffset - bounds.getMinX();
					}
				}
				else if(mode == VERTICAL)
				{
					if(i > 0)
					{
						Rectangle2D prect = ((HasBounds)objs[i-1]).getBounds();
						sumoffset += prect.getHeight() + averagespacing;
						dy = sumoffset - bounds.getMinY();
					}
				}

			}
			dxa[i] = dx;
			dya[i] = dy;
		}

		try
		{
			AlignmentAction action = new AlignmentAction(docEditor, objs, dxa, dya, key);
			docEditor.getActionManager().perform(action);
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Adds up the bounds of every HasBounds entry component by component, so width and height hold
	 * the total size of all the objects.
	 */
	private Rectangle2D getCumBounds(Object[] objs)
	{
		double x = 0;
		double y = 0;
		double w = 0;
		double h = 0;

		for(int i = 0; i < objs.length; i++)
		{
			if(objs[i] instanceof HasBounds)
			{
				Rectangle2D r = ((HasBounds)objs[i]).getBounds();
				x += r.getX();
				y += r.getY();
				w += r.getWidth();
				h += r.getHeight();
			}
		}
		return new Rectangle2D.Double(x, y, w, h);
	}

	/**
	 * Assigned by the field initializer, so it already exists when the constructor body registers
	 * it on each menu item.
	 */
	ActionListener actionListener =
		new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Object src = e.getSource();
				if(src == alignLeft)
					align(LEFT);
				else if(src == alignRight)
					align(RIGHT);
				else if(src == alignTop)
					align(TOP);
				else if(src == alignBottom)
					align(BOTTOM);
				else if(src == alignHorizontal)
					align(HORIZONTAL);
				else if(src == alignVertical)
					align(VERTICAL);
				else if(src == alignCenterHorizontal)
					align(CENTERH);
				else if(src == alignCenterVertical)
					align(CENTERV);
			}
		};

	/**
	 * Mode values passed to align and to HasBoundsComparator.setMode; the branches compare them
	 * with ==, so each constant needs its own value.
	 */
	public static int RIGHT = 0;
	public static int LEFT = 1;
	public static int TOP = 2;
	public static int BOTTOM = 3;
	public static int HORIZONTAL = 4;
	public static int VERTICAL = 5;
	public static int CENTERH = 6;
	public static int CENTERV = 7;


	public AlignmentEditor(SelectionModel selectionModel, DocumentManager docManager)
	{
		super(selectionModel);
		this.docManager = docManager;
		this.selectionModel = selectionModel;

		this.alignLeft = (LocalizedMenuItem)makeMenuItem(Editor.strings.getString("AlignmentEditor.Left"),  null, strings, "AlignmentEditor.Left");
		this.alignRight = (LocalizedMenuItem)makeMenuItem(Editor.strings.getString("AlignmentEditor.Right"),  null, strings, "AlignmentEditor.Right");
		this.alignTop = (LocalizedMenuItem)makeMenuItem(Editor.strings.getString("AlignmentEditor.Top"),  null, strings, "AlignmentEditor.Top");
		this.alignBottom = (LocalizedMenuItem)makeMenuItem(Editor.strings.getString("AlignmentEditor.Bottom"),  null, strings, "AlignmentEditor.Bottom");
		this.alignCenterVertical = (LocalizedMenuItem)makeMenuItem(Editor.strings.getString("AlignmentEditor.CenterH"),  null, strings, "AlignmentEditor.CenterH");
		this.alignCenterHorizontal = (LocalizedMenuItem)makeMenuItem(Editor.strings.getString("AlignmentEditor.CenterV"),  null, strings, "AlignmentEditor.CenterV");
		this.alignHorizontal = (LocalizedMenuItem)makeMenuItem(Editor.strings.getString("AlignmentEditor.DistributeH"), null, strings, "AlignmentEditor.DistributeH");
		this.alignVertical = (LocalizedMenuItem)makeMenuItem(Editor.strings.getString("AlignmentEditor.DistributeV"), null, strings, "AlignmentEditor.DistributeV");

		this.alignLeft.addActionListener(actionListener);
		this.alignRight.addActionListener(actionListener);
		this.alignTop.addActionListener(actionListener);
		this.alignBottom.addActionListener(actionListener);
		this.alignHorizontal.addActionListener(actionListener);
		this.alignVertical.addActionListener(actionListener);
		this.alignCenterHorizontal.addActionListener(actionListener);
		this.alignCenterVertical.addActionListener(actionListener);


		// After a ChangeOrderAction event from the document manager, the enabled state of the
		// items is recomputed.
		docManager.addActionListener
			(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						if(e.getSource() instanceof ChangeOrderAction)
							updatePanel();
					}
				}
			);
	}


	/**
	 * Returns false while the canvas panel is in marquee mode, when fewer than two objects are
	 * selected, or when any selected object is rejected by acceptsObject.
	 */
	public boolean shouldShow()
	{
		if(docManager.getRootFrame() instanceof ApplicationFrame)
		{
			VisualCanvasPanel vcp = ((ApplicationFrame)(docManager.getRootFrame())).getVisualCanvasPanel();
			if(vcp != null)
			{
				int mode = vcp.getMode();
				if(mode == VisualCanvasPanel.MARQUEE_MODE)
					return false;
			}
		}
		Object[] selection = this.getSelection();

		//selection length must be > 1
		if(selection.length < 2)
			return false;

		//every object in the selection must be accepted
		for(int i = 0; i < selection.length; i++)
		{
			if(!acceptsObject(selection[i]))
				return false;
		}

		return true;
	}

	/**
	 * A VisualMember is accepted only when getParentTable returns null for it; any other HasBounds
	 * object is accepted, except the canvas itself.
	 */
	public boolean acceptsObject(Object obj)
	{
		//yes, if it is not the canvas itself and has bounds...
		if(obj instanceof VisualCanvas)
			return false;
		else if(obj instanceof VisualMember)
		{
			if(((VisualMember)obj).getParentTable((VisualMember)obj) == null)
				return true;
			else
				return false;
		}
		else
			return (obj instanceof HasBounds);
	}
	public JPanel getPanel()
	{
		return null;
	}

	public void updatePanel()
	{
		Object[] obj = selectionModel.getSelection();

		// Edge and center alignment needs at least two objects; distribution needs at least three,
		// since with two the outer objects already set both ends.
		boolean enable = (obj.length > 1);
		alignLeft.setEnabled(enable);
		alignRight.setEnabled(enable);
		alignTop.setEnabled(enable);
		alignBottom.setEnabled(enable);
		alignCenterHorizontal.setEnabled(enable);
		alignCenterVertical.setEnabled(enable);

		enable = (obj.length > 2);
		alignHorizontal.setEnabled(enable);
		alignVertical.setEnabled(enable);
	}

	public void updateObjectMenu(JMenu objectMenu)
	{
		if(!shouldShow())
			return;

		// The separator is added only when earlier editors have already put items into the menu.
		if(objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();

		JMenu amenu = new JMenu(Editor.strings.getString("AlignmentEditor.Align"));
		amenu.add(alignLeft);
		amenu.add(alignRight);
		amenu.add(alignTop);
		amenu.add(alignBottom);
		amenu.add(alignCenterHorizontal);
		amenu.add(alignCenterVertical);
		amenu.addSeparator();
		amenu.add(alignHorizontal);
		amenu.add(alignVertical);
		objectMenu.add(amenu);
	}

	public void updateEditorLocale(Locale l)
	{
		alignLeft.updateLocale(l);
		alignRight.updateLocale(l);
		alignTop.updateLocale(l);
		alignBottom.updateLocale(l);
		alignHorizontal.updateLocale(l);
		alignVertical.updateLocale(l);
		alignCenterHorizontal.updateLocale(l);
		alignCenterVertical.updateLocale(l);
	}

	/**
	 * Orders objects by the x or y of their center according to cmode, so distribution walks them
	 * left to right or top to bottom. A pair in which either object lacks bounds compares as
	 * equal.
	 */
	class HasBoundsComparator implements Comparator
	{
		private int cmode = HORIZONTAL;

		public void setMode(int cmode)
		{
			this.cmode = cmode;
		}

		public int compare(Object first, Object second)
		{
			if((first instanceof HasBounds) && (second instanceof HasBounds))
			{
				double ca = 0;
				double cb = 0;
				if(cmode == HORIZONTAL)
				{
					ca = ((HasBounds)(first)).getCenter().getX();
					cb = ((HasBounds)(second)).getCenter().getX();
				}
				else if(cmode == VERTICAL)
				{
					ca = ((HasBounds)(first)).getCenter().getY();
					cb = ((HasBounds)(second)).getCenter().getY();
				}

				if(ca < cb)
					return -1;
				if(ca > cb)
					return 1;
				return 0;
			}
			else
				return 0;
		}
	}

}
