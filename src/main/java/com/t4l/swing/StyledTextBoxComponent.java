/*
 * Displays a StyledTextBox as a Swing component that sizes itself from the box's measured text
 * plus its border. setText and setBorder recompute the preferred and minimum size through resize.
 * paintComponent fits the box to the component's current size minus the border insets and draws it
 * with rendering hints copied from the box's font render context. Attribute changes are passed
 * straight to the box without resizing or repainting.
 */
package com.t4l.swing;

import com.t4l.awt.StyledTextBox;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.text.AttributeSet;

public class StyledTextBoxComponent extends JComponent
	{
	StyledTextBox textBox;
	public void setText(String s)
		{
		textBox.setText(s);
		resize();
		repaint();
		}
	public int getTextLength()
		{
		return textBox.getTextLength();
		}
	/**
	 * Total width budget for wrapping, including border insets and padding. The non-sized
	 * constructors use 200.
	 */
	float maxWidth;
	/**
	 * Neither attribute setter resizes or repaints, so the preferred size keeps the value from the
	 * last setText or setBorder call.
	 */
	public void setAttributes(int startOffset,int endOffset,AttributeSet a)
		{
		textBox.setAttributes(startOffset, 
				endOffset,
				a);
		}

	public void setAttributes(int startOffset, 
				int endOffset,
				Paint newBackground,
				Paint newForeground,
				String newFontFamily,
				float newFontSize,
				Boolean newBold,
				Boolean newItalic,
				Boolean newSubscript,
				Boolean newSuperscript,
				Boolean newStrikeThrough,
				Boolean newUnderline,
				AffineTransform newTransformContribution,
				Object newLink,
				Paint newLinkColor,
				Boolean newLinkUnderline,
				Object newMisspellings)
			{
			textBox.setAttributes(startOffset, 
					endOffset,
					newBackground,
					newForeground,
					newFontFamily,
					newFontSize,
					newBold,
					newItalic,
					newSubscript,
					newSuperscript,
					newStrikeThrough,
					newUnderline,
					newTransformContribution,
					newLink,
					newLinkColor,
					newLinkUnderline,
					newMisspellings);
			}

	private FontRenderContext getFRC()
		{
		return textBox.getFontRenderContext();
		}
	public StyledTextBox getStyledTextBox()
		{
		return textBox;
		}	
	public StyledTextBoxComponent(StyledTextBox s)
		{
		this(s, 200f);
		}	
	/**
	 * setText runs after the delegated constructor, so resize is computed again once the text is
	 * present.
	 */
	public StyledTextBoxComponent(String s)
		{
		this(new StyledTextBox(),200f);
		setText(s);
		}	
	public StyledTextBoxComponent(StyledTextBox s,float maxWidth)
		{
		super();
		textBox = s;
		this.maxWidth = maxWidth;
		resize();
		}
	public StyledTextBoxComponent(String s, float size)
		{
		this(new StyledTextBox(),size);
		setText(s);
		}
	public void setBorder(Border b)
		{
		super.setBorder(b);
		resize();
		}
	/**
	 * Pads the border insets by one pixel at top and right and two at left. It then measures the
	 * box's width within maxWidth minus the horizontal insets, and its height at that width. With
	 * no border and maxWidth 200, the limit is 197; a measured 150.4 by 30.6 gives w 151 and h 32,
	 * so the size is 154 by 33.
	 */
	private void resize()
		{
		Border b = getBorder();
		Insets i = new Insets(0,0,0,0);
		if (b!=null)
			i = b.getBorderInsets(this);
		
		i.top++;
		i.left++;
		i.left++;
		i.right++;
		float width;
		float height;
		// Empty text skips measuring. Without a border this gives a size of 4 by 3.
		if (textBox.getTextLength()==0)
			{
			width = 0;
			height = 0;
			}
		else
			{
			width = textBox.getWidth(getFRC(),maxWidth-(float)i.left-(float)i.right);
			height = textBox.getHeight(getFRC(),width);
			}
		int w = (int)(width+1);
		int h = (int)(height+2);
		Dimension d = new Dimension(w+i.left+i.right,h+i.top+i.bottom);
		setPreferredSize(d);
		setMinimumSize(d);		
		}
	protected void paintComponent(Graphics g) 
		{
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D)g;
		FontRenderContext frc = getFRC();
		// Hints are copied from the box's render context so drawing matches the measurements made
		// in resize.
		if (frc.isAntiAliased())
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		else
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
		if (frc.usesFractionalMetrics())
			g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		else
			g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		Border b = getBorder();
		Insets i = new Insets(0,0,0,0);
		if (b!=null)
			i = b.getBorderInsets(this);
		// Painting pads every side by one pixel, whereas resize pads left by two and bottom by
		// none.
		i.left++;
		i.top++;
		i.right++;
		i.bottom++;
		// The box is framed to the component's current size, not the preferred size, before
		// drawing.
		textBox.bounds.setFrame(i.left,
								   i.top,
			(float)getWidth()-i.left-i.right,
			(float)getHeight()-i.top-i.bottom);
		textBox.draw(g2,false,false);
		}
	}
