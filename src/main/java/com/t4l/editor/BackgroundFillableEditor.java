/*
 * Base for editors that switch and color the background fill of selected BackgroundFillable
 * objects. It lazily builds an object-menu submenu that shows Turn On or Turn Off from the lead
 * object's state, plus a color chooser. Each choice becomes a SetBackgroundFillAction performed
 * through the selected document editor. Mouse and key listeners store the last triggering event in
 * eventKey, which setBackgroundFill passes into its action, and the panel refreshes whenever such
 * an action is performed.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.action.SetBackgroundFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.SimpleColorChooserPanel;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JMenu;

public abstract class BackgroundFillableEditor extends Editor
{
	private LocalizedMenu myMenu;
	private LocalizedMenuItem turnOffItem, turnOnItem, chooseColorItem;
	/**
	 * Holds the most recent popup-trigger press, non-popup release or key press seen by the two
	 * listeners below, and is null until one of them fires.
	 */
	Object eventKey;
	public MouseListener eventKeyMouseListener = new MouseAdapter()
	{
		public void mousePressed(MouseEvent e)
		{
			if (e.isPopupTrigger())
				eventKey = e;
		}
		public void mouseReleased(MouseEvent e)
		{
			if (!e.isPopupTrigger())
				eventKey = e;
		}
	};
	public KeyListener eventKeyKeyListener = new KeyAdapter()
	{
		public void keyPressed(KeyEvent e)
		{
			eventKey = e;
		}
	};
	DocumentManager docManager;
	SelectionModel selectionModel;
	Runnable updateRunnable = new Runnable()
	{
		public void run()
		{
			updatePanel();
		}
	};


	public BackgroundFillableEditor(SelectionModel selectionModel, DocumentManager docManager)
	{
		super(selectionModel);
		this.selectionModel = selectionModel;
		this.docManager = docManager;
		docManager.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Action action = (Action)e.getSource();
				// Only SetBackgroundFillAction events refresh the panel; other actions leave it as
				// it is.
				if (action instanceof SetBackgroundFillAction)
					updatePanel();
			}
		});
	}

	public boolean shouldShow()
	{
		Object[] obj = getSelectionModel().getSelection();
		for (int i=0; i<obj.length; i++)
		{
			if (!acceptsObject(obj[i]))
				return false;
		}
		// With zero selected items the loop passes, but this line still returns false, so an empty
		// selection hides the editor.
		if (obj.length > 0)
			return true;
		return false;
	}

	Paint paint;
	public void setBackgroundFill(Color fill)
	{
		// The whole selection goes into the action, not only the BackgroundFillable objects,
		// together with the last recorded eventKey.
		paint = fill;
		try
		{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			SetBackgroundFillAction action = new SetBackgroundFillAction(docEditor, selectionModel.getSelection(), fill, eventKey);
			docEditor.getActionManager().perform(action);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public abstract boolean isMenuItemVisible();

	public void updateObjectMenu(JMenu objectMenu)
	{
		if (!isMenuItemVisible() || !shouldShow())
			return;
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		// The submenu and its items are built once and reused, and one shared listener tells the
		// items apart by event source.
		if (myMenu == null)
		{
			myMenu = new LocalizedMenu(strings, "BackgroundFillableEditor.Menu");
			turnOffItem = new LocalizedMenuItem(strings, "BackgroundFillableEditor.TurnOff");
			turnOnItem = new LocalizedMenuItem(strings, "BackgroundFillableEditor.TurnOn");
			chooseColorItem = new LocalizedMenuItem(strings, "BackgroundFillableEditor.ChooseColor");
			ActionListener menuListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Object src = e.getSource();
					if (src == turnOffItem)
						setBackgroundFillActive(false);
					else if (src == turnOnItem)
						setBackgroundFillActive(true);
					else if (src == chooseColorItem)
					{
						if (colorChooser == null)
							colorChooser = new SimpleColorChooserPanel();
						Paint fill = getBackgroundFill();
						// Gray is the starting color when getBackgroundFill returns null; the
						// chosen color is applied only when showDialog returns 1.
						Color color = Color.gray;
						if (fill instanceof Color)
							color = (Color)fill;
						colorChooser.setColor(color);
						Frame frame = docManager.getRootFrame();
						int i = colorChooser.showDialog(frame, "Color Chooser...");
						if (i == 1)
							setBackgroundFill(colorChooser.getColor());
					}
				}
			};
			turnOffItem.addActionListener(menuListener);
			turnOnItem.addActionListener(menuListener);
			chooseColorItem.addActionListener(menuListener);
		}
		objectMenu.add(myMenu);
		// The items are cleared and added again on every call, so only one of Turn Off or Turn On
		// appears, chosen by the lead object's current state.
		myMenu.removeAll();
		if (isBackgroundFillActive())
			myMenu.add(this.turnOffItem);
		else
			myMenu.add(this.turnOnItem);
		myMenu.add(chooseColorItem);
	}

	public void updateEditorLocale(Locale locale)
	{
		// There is nothing to relabel until updateObjectMenu has built the menu once.
		if (myMenu != null)
		{
			myMenu.updateLocale(locale);
			turnOffItem.updateLocale(locale);
			turnOnItem.updateLocale(locale);
			chooseColorItem.updateLocale(locale);
		}
	}

	public boolean isBackgroundFillActive()
	{
		BackgroundFillable obj = getLeadBackgroundFillable();
		if (obj != null)
			return obj.isBackgroundFillActive();
		return false;
	}

	public Color getBackgroundFill()
	{
		BackgroundFillable obj = getLeadBackgroundFillable();
		if (obj != null)
			return obj.getBackgroundFill();
		return null;
	}

	/**
	 * Returns true only when an action was performed. It returns false when no document is
	 * selected, when the action throws LockedException, or on any RuntimeException.
	 */
	public boolean setBackgroundFillActive(boolean active)
	{
		try
		{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			if (docEditor == null)
				return false;
			Object[] selection = getBackgroundFillables();
			try
			{
				SetBackgroundFillAction action = new SetBackgroundFillAction(docEditor, selection, active);
				docEditor.getActionManager().perform(action);
				return true;
			}
			catch (LockedException ex) {}
			return false;
		}
		catch (RuntimeException ex)
		{
			return false;
		}
	}

	private SimpleColorChooserPanel colorChooser;

	public BackgroundFillable[] getBackgroundFillables()
	{
		Object[] obj = selectionModel.getSelection();
		Vector v = new Vector();
		for (int i=0; i<obj.length; i++)
		{
			if (obj[i] instanceof BackgroundFillable)
				v.add(obj[i]);
		}
		return (BackgroundFillable[])v.toArray(new BackgroundFillable[v.size()]);
	}

	public BackgroundFillable getLeadBackgroundFillable()
	{
		// The lead must also pass the subclass's acceptsObject, so a fillable object this editor
		// does not handle yields null, and the state getters then fall back to false and null.
		Object lead = selectionModel.getLeadingSelection();
		if (lead instanceof BackgroundFillable)
		{
			if (!acceptsObject(lead))
				return null;
			return (BackgroundFillable)lead;
		}
		return null;
	}
}
