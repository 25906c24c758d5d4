/*
 * Renders each LibraryFileLabel in a JList through one of two shared painting components, picked
 * by the panel's view mode: a thumbnail with a centered caption in icon mode, or a row with the
 * icon beside a left-aligned caption in list mode. getListCellRendererComponent copies the label,
 * selection, focus and enabled state into the chosen component and returns it, and that
 * component's paintComponent then draws from those fields. Each mode reuses one component for
 * every cell, so its fields hold only the last configured cell. Both painters shorten a caption
 * that does not fit and end it with "...".
 */
package com.t4l.swing.library;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.awt.StyledTextBox;
import com.t4l.swing.resources.Messages;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class LibraryListCellRenderer extends DefaultListCellRenderer
{
	/**
	 * Pixel width of the empty border placed on all four sides of every label.
	 */
	int inset = 5;
	boolean showText = true;
	LibraryPanel panel;
	Border emptyBdr;
	ThumbnailComponent renderer;
	ListViewThumbnailComponent listRenderer;
	/**
	 * Row background for selected cells in list mode; the constructor replaces it with a fixed
	 * light blue on Windows.
	 */
	protected Color selectedColor = SystemColor.textHighlight;
	protected Color lightSelectedColor = new Color(0xD3F3FF);

	/**
	 * The panel may be null, in which case cells always render in icon mode.
	 */
	public LibraryListCellRenderer(LibraryPanel panel)
	{
		super();
		if (OSTricks.usingWindows)
			selectedColor = new Color(0x98B8FE);
		this.panel = panel;
		emptyBdr = BorderFactory.createEmptyBorder(inset, inset, inset, inset);
		renderer = new ThumbnailComponent(this);
		listRenderer = new ListViewThumbnailComponent(this);
	}

	/**
	 * Returns null for a null value and throws for anything other than a LibraryFileLabel; a view
	 * mode other than list or icon returns the label itself.
	 */
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus)
	{
		if (value == null)
		{
			return null;
		}
		// A disabled list never shows a selection.
		if (!list.isEnabled())
			isSelected = false;
		boolean enabled = list.isEnabled();
		if (!(value instanceof LibraryFileLabel))
			throw new IllegalArgumentException("Only LibraryFileLabel can be used in the LibraryPanel. Cannon construct with: "
					+ value.getClass());
		LibraryFileLabel label = (LibraryFileLabel) value;
		int mode = LibraryPanel.ICON_MODE;
		if (panel != null)
		{
			mode = panel.getViewMode();
		}
		label.setBorder(emptyBdr);
		label.setSelected(isSelected);
		if (mode == LibraryPanel.LIST_MODE)
		{
			// These label colors must be set before listRenderer.setObject, which copies the
			// label's background and opacity into the row component.
			label.setOpaque(true);
			label.setBackground(isSelected ? selectedColor : SystemColor.text);
			label.setForeground(isSelected ? SystemColor.textHighlightText : SystemColor.textText);
			listRenderer.setObject(label);
			listRenderer.setSelected(isSelected);
			listRenderer.setFocused(hasFocus);
			listRenderer.setEnabled(enabled);
			return listRenderer;
		}
		else if (mode == LibraryPanel.ICON_MODE)
		{
			label.setOpaque(false);
			renderer.setObject(label);
			renderer.setSelected(isSelected);
			renderer.setFocused(hasFocus);
			renderer.setEnabled(enabled);
			return renderer;
		}
		else
			return label;
	}

	/**
	 * Paints one icon-mode cell: the icon inside a soft frame or focus ring, the caption centered
	 * beneath it, then hotspot, play and web-resource overlays.
	 */
	static class ThumbnailComponent extends JComponent
	{
		/**
		 * Offsets the icon from the top-left corner; the right padding also narrows the width the
		 * caption may use.
		 */
		Insets padding = new Insets(5, 5, 10, 10);
		/**
		 * Top of the caption in component coordinates, recomputed on each paint.
		 */
		int lastTextOffset = -1;
		LibraryFileLabel label;
		boolean selected = false;
		boolean focused = false;
		boolean enabled = true;
		Dimension size = new Dimension();
		Color selectedColor = MiscAWT.getColor(SystemColor.textHighlight, Color.white);
		SimpleTextBox textBox = new SimpleTextBox("Default", 11f, "Text", Color.black, true);
		/**
		 * Reused rectangle that passes overlay bounds to the LibraryFileLabel painters.
		 */
		Rectangle drawBounds = new Rectangle(0, 0, 0, 0);
		final LibraryListCellRenderer owner;

		public ThumbnailComponent(LibraryListCellRenderer renderer)
		{
			super();
			owner = renderer;
			setBackground(UIManager.getColor("Panel.background"));
			setOpaque(true);
		}

		public void setObject(LibraryFileLabel label)
		{
			this.label = label;
			// The cell's preferred size comes from the label, so the list lays cells out by label
			// size.
			setPreferredSize(label.getPreferredSize());
		}

		public void setSelected(boolean value)
		{
			this.selected = value;
		}

		public void setFocused(boolean value)
		{
			this.focused = value;
		}

		public void setEnabled(boolean value)
		{
			this.enabled = value;
		}

		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			if (label == null)
				return;
			Graphics2D g2 = (Graphics2D) g;
			g2.translate(padding.left, padding.top);
			Icon icon = label.getIcon();
			int objWidth = icon.getIconWidth();
			int objHeight = icon.getIconHeight();
			// Caption width limit, with a height scaled from the icon's aspect ratio; e.g. width
			// 110 minus padding 5 and 10 gives 95, and an 80x60 icon gives (int)(1.1875*60+1)=72.
			// When either is below 1, painting stops after undoing the translation.
			size.width = getWidth() - padding.left - padding.right;
			float widthProportion = size.width / (float) objWidth;
			size.height = (int) (widthProportion * (float) objHeight + 1.0f);
			if (size.width < 1 || size.height < 1)
			{
				g2.translate(-padding.left, -padding.top);
				return;
			}
			// Unselected icons get two faint rounded outlines as a shadow; selected ones get a
			// focus ring, drawn in a dim translucent gray when the label is disabled.
			if (selected == false)
			{
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(new Color(0, 0, 0, 20));
				g2.setStroke(new BasicStroke(2f));
				g2.draw(new RoundRectangle2D.Float(-2, -1, objWidth + 3, objHeight + 2, 3, 3));
				g2.setColor(new Color(0, 0, 0, 30));
				g2.setStroke(new BasicStroke(1f));
				g2.draw(new RoundRectangle2D.Float(-1, 0, objWidth + 1, objHeight + 0, 3, 3));
			}
			else
			{
				Shape shape = new RoundRectangle2D.Float(-1, 0, objWidth + 1, objHeight + 0, 3, 3);
				if (label.isEnabled())
					MiscAWT.paintFocus(g2, shape);
				else
				{
					Color color = new Color(0.125f, 0.125f, 0.125f, 0.125f);
					MiscAWT.paintFocus(g2, shape, color);
				}
			}
			// White fill behind the icon so transparent icon pixels show white.
			g2.setColor(Color.white);
			g2.fillRect(0, 0, icon.getIconWidth(), icon.getIconHeight());
			Composite oldComposite = g2.getComposite();
			// Half opacity when either the list or the label is disabled.
			if ((enabled == false) || (label.isEnabled() == false))
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			icon.paintIcon(this, g2, 0, 0);
			g2.setComposite(oldComposite);
			// Only the horizontal offset is undone here, so the caption's y values stay relative
			// to padding.top.
			g2.translate(-padding.left, 0);
			String text = label.getText();
			// An empty caption becomes a space so the text box always gets a non-empty string to
			// measure.
			if (text.length() == 0)
				text = " ";
			textBox.setText(text);
			float textHeight = textBox.getHeight(g2, getWidth());
			float width = textBox.getWidth(g2);
			// shorten the caption until it fits the thumbnail width
			while (width >= size.width && !text.equals("..."))
			{
				if (text.indexOf(' ') != -1)
					text = text.substring(0, text.lastIndexOf(' ')) + "...";
				else if (text.length() > 5)
				{
					text = text.substring(0, text.length() - 4) + "...";
				}
				else
				{
					text = "...";
				}
				textBox.setText(text);
				width = textBox.getWidth(g2);
			}
			lastTextOffset = objHeight + 3 + padding.top;
			// The caption box starts 3 px below the icon and is 5 px wider than size.width on each
			// side, centered horizontally and top-aligned.
			textBox.bounds = new Rectangle2D.Float(padding.left - 5, objHeight + 3, size.width + 10, textHeight);
			textBox.setHorizontalAlignment(0.5f);
			textBox.setVerticalAlignment(0.0f);
			oldComposite = g2.getComposite();
			if ((label.isEnabled() == false))
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			textBox.draw(g2, false, false);
			g2.setComposite(oldComposite);
			if (!isOpaque())
			{
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				Shape hiliteRect = new RoundRectangle2D.Float((float) textBox.bounds.getX() - 3, (float) textBox.bounds.getY() - 3,
						(float) textBox.bounds.getWidth() + 6, (float) textBox.bounds.getHeight() + 6, 8, 8);
				// DstOver paints the rounded highlight behind caption pixels already drawn.
				g2.setComposite(AlphaComposite.DstOver);
				g2.setColor(new Color(0, 0, 0, 50));
				g2.draw(hiliteRect);
				g2.setColor(SystemColor.textHighlight);
				g2.fill(hiliteRect);
				g2.setComposite(AlphaComposite.SrcOver);
			}
			// Undoes the vertical offset so the overlay bounds below are in component coordinates.
			g2.translate(0, -padding.top);
			// Overlays are painted only when both the list and the label are enabled.
			if (enabled && label.isEnabled())
			{
				drawBounds.setRect(padding.left, padding.top, padding.left + objWidth, padding.top + objHeight - 1);
				LibraryFileLabel.paintHotspot(g2, label, selected, drawBounds);
				drawBounds.setRect(1, padding.top, padding.left + objWidth, padding.top + objHeight - 1);
				LibraryFileLabel.paintPlaybutton(g2, label, selected, drawBounds, false);
				LibraryFileLabel.paintWebResource(g2, label, selected, drawBounds, false);
			}
		}
	}

	/**
	 * Paints one list-mode row: the icon vertically centered at the left, the caption beside it, a
	 * second item-count line for selected containers, then the overlays.
	 */
	static class ListViewThumbnailComponent extends JComponent
	{
		Insets padding = new Insets(2, 2, 10, 10);
		int lastTextOffset = -1;
		LibraryFileLabel label;
		boolean selected = false;
		boolean focused = false;
		boolean enabled = true;
		Dimension size = new Dimension();
		Color selectedColor = MiscAWT.getColor(SystemColor.textHighlight, Color.white);
		StyledTextBox textBox = new StyledTextBox();
		Rectangle drawBounds = new Rectangle(0, 0, 0, 0);
		final LibraryListCellRenderer owner;

		public ListViewThumbnailComponent(LibraryListCellRenderer renderer)
		{
			super();
			owner = renderer;
			setBackground(UIManager.getColor("Panel.background"));
			setOpaque(true);
		}

		public void setObject(LibraryFileLabel label)
		{
			this.label = label;
			setPreferredSize(label.getPreferredSize());
			// Copies the background and opacity that getListCellRendererComponent set on the label
			// just before.
			setBackground(label.getBackground());
			setOpaque(label.isOpaque());
		}

		public void setSelected(boolean value)
		{
			this.selected = value;
		}

		public void setFocused(boolean value)
		{
			this.focused = value;
		}

		public void setEnabled(boolean value)
		{
			this.enabled = value;
		}

		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			if (label == null)
				return;
			Graphics2D g2 = (Graphics2D) g;
			// Fills the whole row with the label's selection or text background.
			g2.setColor(label.getBackground());
			g2.fillRect(0, 0, getWidth(), getHeight());
			Icon icon = label.getIcon();
			int objWidth = icon.getIconWidth();
			int objHeight = icon.getIconHeight();
			// Width kept free at the right for the hotspot button when fitting the caption.
			int hotspotWidth = LibraryFileLabel.addButton.getWidth();
			// Recomputed on every paint to center the icon vertically; e.g. a 40 px row and a 32
			// px icon give 4.
			padding.top = (int) ((getHeight() - objHeight) * 0.5);
			g2.translate(padding.left, padding.top);
			size.width = getWidth() - padding.left - padding.right;
			float widthProportion = size.width / (float) objWidth;
			size.height = (int) (widthProportion * (float) objHeight + 1.0f);
			if (size.width < 1 || size.height < 1)
			{
				g2.translate(-padding.left, -padding.top);
				return;
			}
			Composite oldComposite = g2.getComposite();
			if ((enabled == false) || (label.isEnabled() == false))
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			icon.paintIcon(this, g2, 0, 0);
			g2.setComposite(oldComposite);
			g2.translate(-padding.left, 0);
			String text = label.getText();
			if (text.length() == 0)
				text = " ";
			textBox.setText(text);
			float textHeight = textBox.getHeight(g2, getWidth());
			float width = textBox.getWidth(g2);
			// The caption starts 3 px to the right of the icon.
			int textLeft = padding.left + icon.getIconWidth() + 3;
			// shorten the caption until it fits between the icon and the hotspot
			while (width >= getWidth() - textLeft - hotspotWidth && !text.equals("..."))
			{
				if (text.indexOf(' ') != -1)
					text = text.substring(0, text.lastIndexOf(' ')) + "...";
				else if (text.length() > 5)
				{
					text = text.substring(0, text.length() - 4) + "...";
				}
				else
				{
					text = "...";
				}
				textBox.setText(text);
				width = textBox.getWidth(g2);
			}
			lastTextOffset = icon.getIconHeight() + 3 + padding.top;
			textBox.bounds = new Rectangle2D.Float(textLeft, 0, getWidth() - padding.left - padding.right, textHeight);
			textBox.setHorizontalAlignment(0.0f);
			textBox.setVerticalAlignment(0.5f);
			// Resets the whole caption to 11-point plain text in the label's foreground, because
			// the styled box is reused across rows.
			textBox.setAttributes(0, text.length(), null, label.getForeground(), "Default", 11f,
					Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, null, null, null,
					null);
			if (label.isSelected())
			{
				// A negative child count adds no count line; 1 uses the singular message and other
				// counts use the plural.
				int childCount = label.getLibraryObject().getChildCount();
				if (childCount >= 0)
				{
					String countText = childCount + " ";
					if (childCount == 1)
						countText += Messages.getString("Library.DirectoryItem");
					else
						countText += Messages.getString("Library.DirectoryItems");
					textBox.insert(text.length(), "\n" + countText);
					textBox.setAttributes(text.length() + 1, text.length() + 1 + countText.length(), null, label.getForeground(),
							"Default", 10f, // Directory - item count
							Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, null, null, null,
							null);
				}
			}
			// Measured after the count line is inserted, so a two-line block is centered as a
			// whole.
			float textBlockHeight = textBox.getHeight(g2);
			g2.translate(-padding.left, -padding.top);
			// Shifts by twice the left padding and centers the text block vertically; the
			// translate after drawing undoes exactly this shift.
			g2.translate(padding.left + padding.left, (getHeight() - textBlockHeight) * 0.5f);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			oldComposite = g2.getComposite();
			if ((label.isEnabled() == false))
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			textBox.draw(g2, false, false);
			g2.setComposite(oldComposite);
			g2.translate(-padding.left - padding.left, -((getHeight() - textBlockHeight) * 0.5f));
			if (enabled && label.isEnabled())
			{
				// Overlay bounds span the row less 5 px on the right, with the bottom edge half a
				// button below the row's middle; the true argument selects the list layout.
				double halfButtonHeight = LibraryFileLabel.addButton.getHeight() * 0.5;
				double halfHeight = getHeight() * 0.5;
				drawBounds.setRect(0, 0, getWidth() - 5, halfHeight + halfButtonHeight);
				LibraryFileLabel.paintHotspot(g2, label, selected, drawBounds);
				LibraryFileLabel.paintPlaybutton(g2, label, selected, drawBounds, true);
				LibraryFileLabel.paintWebResource(g2, label, selected, drawBounds, true);
			}
		}
	}
}
