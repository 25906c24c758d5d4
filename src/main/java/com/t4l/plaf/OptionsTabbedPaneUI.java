/*
 * Paints each tab's background as a vertical gradient from a colour pair and can draw the selected
 * tab's title in bold. The setters store their values and repaint the pane given to the
 * constructor. setBoldSelected also revalidates, because while the flag is on, calculateTabWidth
 * measures every tab with the bold font.
 */
package com.t4l.plaf;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Tabs shaded between two colours, one pair for the selected tab and one for the others; the
 * selected tab's title may be bold.
 */
public class OptionsTabbedPaneUI extends BasicTabbedPaneUI {
	/**
	 * The pane repainted by the setters and measured in calculateTabWidth.
	 */
	JTabbedPane pane;
	Color selectedTop = Color.white, selectedBottom = Color.lightGray;
	Color unselectedTop = Color.lightGray, unselectedBottom = Color.gray;
	boolean boldSelected = false;

	public OptionsTabbedPaneUI(JTabbedPane pane) {
		this.pane = pane;
	}

	public void setSelectedColors(Color top, Color bottom) {
		selectedTop = top;
		selectedBottom = bottom;
		pane.repaint();
	}

	public void setUnSelectedColors(Color top, Color bottom) {
		unselectedTop = top;
		unselectedBottom = bottom;
		pane.repaint();
	}

	public void setBoldSelected(boolean b) {
		boldSelected = b;
		pane.revalidate();
		pane.repaint();
	}

	protected void paintTabBackground(Graphics g0, int tabPlacement, int tabIndex, int x, int y,
			int w, int h, boolean isSelected) {
		Graphics2D g = (Graphics2D) g0;
		Color top = isSelected ? selectedTop : unselectedTop;
		Color bottom = isSelected ? selectedBottom : unselectedBottom;
		// The gradient runs from the tab's top to its bottom edge, so each tab shows the whole
		// colour span whatever its height.
		g.setPaint(new GradientPaint(x, y, top, x, y + h, bottom));
		g.fillRect(x, y, w, h);
	}

	protected void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics,
			int tabIndex, String title, Rectangle textRect, boolean isSelected) {
		if (isSelected && boldSelected) {
			// Metrics are taken from the bold font so that the basic UI places the text by its
			// bold width.
			font = font.deriveFont(Font.BOLD);
			metrics = g.getFontMetrics(font);
		}
		super.paintText(g, tabPlacement, font, metrics, tabIndex, title, textRect, isSelected);
	}

	protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics) {
		// Every tab is measured bold, not only the selected one, so tab widths do not change when
		// the selection moves.
		if (boldSelected) {
			metrics = pane.getFontMetrics(pane.getFont().deriveFont(Font.BOLD));
		}
		return super.calculateTabWidth(tabPlacement, tabIndex, metrics);
	}
}
