/*
 * Flip editor that offers horizontal and vertical flip buttons in a small non-floating toolbar
 * beside a label. Each button calls flipHorizontal or flipVertical on the editor. acceptsObject
 * limits flipping to visual members that are not tables, netcast items, animation members or text
 * boxes, and it looks inside a scroll pane at its first child. updateContextualMenu adds the
 * inherited contextual-menu entries only when no text box is being edited or selected.
 */
package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.FlippableEditor;
import com.t4l.i18n.Localizable;
import com.t4l.image.ImageUtilities;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class BasicFlipEditor extends FlippableEditor
{
	public static final Strings strings = Strings.getStrings("com.t4l.editor.gui.resources.flipMessages");

	static class SimplePanel extends JPanel implements Localizable
	{
		JButton horizontalButton;
		JButton verticalButton;

		ActionListener actionListener;

		JLabel flipLabel;

		public void updateLocale(Locale l)
		{
			// The locale is used exactly as passed; the constructor supplies the default locale.
			strings.setLocale(l);
			flipLabel.setText(strings.get("FLIP_LABEL"));
			horizontalButton.setToolTipText(strings.get("FLIP_HORIZONTAL_TIP"));
			verticalButton.setToolTipText(strings.get("FLIP_VERTICAL_TIP"));
		}

		final BasicFlipEditor editor;

		public SimplePanel(BasicFlipEditor editor)
		{
			super(new GridBagLayout());
			this.editor = editor;

			actionListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Object src = e.getSource();
					if (src == horizontalButton)
					{
						editor.flipHorizontal();
					}
					else if (src == verticalButton)
					{
						editor.flipVertical();
					}
				}
			};
			flipLabel = new JLabel();

			// The icons are loaded from resources stored next to this class.
			ImageIcon flipHIcon = ImageUtilities.getIcon(BasicFlipEditor.class.getResource("resources/flip_horiz.png"));
			ImageIcon flipVIcon = ImageUtilities.getIcon(BasicFlipEditor.class.getResource("resources/flip_vert.png"));

			horizontalButton = new JButton(flipHIcon);
			verticalButton = new JButton(flipVIcon);
			horizontalButton.setOpaque(false);
			verticalButton.setOpaque(false);

			JToolBar weeToolbar = new JToolBar();
			weeToolbar.setFloatable(false);
			weeToolbar.add(horizontalButton);
			weeToolbar.add(verticalButton);

			GridBagConstraints c2 = new GridBagConstraints();
			c2.gridx = 0;
			c2.gridy = 0;
			c2.weightx = 0.0;
			c2.weighty = 1.0;
			c2.fill = GridBagConstraints.NONE;
			c2.anchor = GridBagConstraints.WEST;
			c2.insets = normalInsets;

			add(flipLabel, c2);
			c2.gridx++;
			// The toolbar column takes the spare width (weightx 1.0), so the label keeps its
			// natural width on the left.
			c2.weightx = 1.0;
			add(weeToolbar, c2);
			horizontalButton.addActionListener(actionListener);
			verticalButton.addActionListener(actionListener);

			horizontalButton.setBorderPainted(false);
			verticalButton.setBorderPainted(false);

			Editor.setFont(this, preferedFont, null);

			updateLocale(Locale.getDefault());
		}
	}

	SimplePanel simplePanel = new SimplePanel(this);
	ApplicationFrame frame;

	public BasicFlipEditor(ApplicationFrame f)
	{
		super(f.getSelectionModel(), f.getDocumentManager(), true);
		frame = f;
	}

	public boolean acceptsObject(Object obj)
	{
		// The VisualMember test runs on the object as given, before unwrapping, so a scroll pane's
		// child is never itself tested for it.
		if (!(obj instanceof VisualMember))
		{
			return false;
		}
		
		if(obj instanceof VisualScrollPane)
		{
			// A scroll pane is judged by its first child; for example, a scroll pane holding a
			// table is rejected at the next check.
			obj = ((VisualScrollPane) obj).getChildAt(0);
		}
		if((obj instanceof VisualTable))
		{
			return false;
		}
		if (obj instanceof VisualNetcast || obj instanceof VisualNetcastChannel || obj instanceof VisualNetcastEpisode)
		{
			return false;
		}
		else if(obj instanceof VisualAnimationMember)
		{
			return false;
		}
		else if(obj instanceof VisualTextBox)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	public JPanel getPanel()
	{
		return simplePanel;
	}

	public boolean isIncludingContextualMenuSeparator()
	{
		return false;
	}

	public void updateContextualMenu(JPopupMenu menu, Object clickedObject, Point2D p)
	{
		// Nothing is added while a text box is in editing mode.
		if (frame.isTextBoxInEditingMode())
		{
			return;
		}
		Object[] obj = getSelectionModel().getSelection();
		for (int a = 0; a < obj.length; a++)
		{
			if(obj[a] instanceof VisualScrollPane)
			{
				// Scroll panes are unwrapped to their first child, so a text box inside one also
				// blocks the menu. The unwrapped child is written back into the array that
				// getSelection returned.
				obj[a] = ((VisualScrollPane) obj[a]).getChildAt(0);
			}
			if(obj[a] instanceof VisualTextBox)
			{
				return;
			}
		}
		
		// This is reached only when no selected item, after unwrapping, is a text box.
		super.updateContextualMenu(menu, clickedObject, p);
	}

}
