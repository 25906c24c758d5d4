/*
 * Shows a SimpleTextBox as a Swing component whose preferred and minimum size follow the wrapped
 * text. Each change of text, font or border calls resize(), which asks the box for its width when
 * wrapped at maxWidth less the insets, and then for its height at that width. paintComponent fits
 * the box's bounds inside the border at the component's actual size and draws it, with
 * antialiasing and fractional metrics matching the box's font render context.
 */
package com.t4l.swing;

import com.t4l.awt.SimpleTextBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.text.AttributedString;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.text.StyleConstants;

/**
 * Component whose preferred and minimum size fit its SimpleTextBox, wrapped to maxWidth; the
 * simple-text twin of StyledTextBoxComponent.
 */
public class SimpleTextBoxComponent extends JComponent {
	SimpleTextBox textBox;
	float maxWidth;

	public SimpleTextBoxComponent(SimpleTextBox s) {
		this(s, 200f);
	}

	public SimpleTextBoxComponent(SimpleTextBox s, float maxWidth) {
		super();
		textBox = s;
		this.maxWidth = maxWidth;
		resize();
	}

	public SimpleTextBoxComponent(String s, float maxWidth) {
		this(new SimpleTextBox((Font) null, s, Color.black, true), maxWidth);
	}

	public void setText(String s) {
		textBox.setText(s);
		resize();
		repaint();
	}

	public void setFont(Font f) {
		super.setFont(f);
		if (textBox != null && f != null) {
			// AttributedString.addAttribute throws on a zero-length string, so empty text is
			// replaced by a space to carry the font; setText below then restores the real text.
			AttributedString as = new AttributedString(textBox.getText().length() == 0 ? " " : textBox.getText());
			as.addAttribute(TextAttribute.FONT, f);
			String text = textBox.getText();
			textBox.setAttributedString(as);
			textBox.setText(text);
			resize();
			repaint();
		}
	}

	/** SwingConstants.LEFT, CENTER or RIGHT (LEADING and TRAILING count as left and right). */
	public void setAlignment(int swingAlignment) {
		int a = StyleConstants.ALIGN_LEFT;
		if (swingAlignment == SwingConstants.CENTER) {
			a = StyleConstants.ALIGN_CENTER;
		} else if (swingAlignment == SwingConstants.RIGHT || swingAlignment == SwingConstants.TRAILING) {
			a = StyleConstants.ALIGN_RIGHT;
		}
		textBox.setAlignment(a);
		repaint();
	}

	public void setBorder(Border b) {
		super.setBorder(b);
		resize();
	}

	FontRenderContext getFRC() {
		return textBox.getFontRenderContext();
	}

	/** Sizes the component to the text wrapped at maxWidth, less the border. */
	void resize() {
		Border b = getBorder();
		Insets i = b == null ? new Insets(0, 0, 0, 0) : b.getBorderInsets(this);
		// Extra padding on top of the border: 1 on top, 2 on the left and 1 on the right.
		i.top++;
		i.left += 2;
		i.right++;
		float width = 0, height = 0;
		// Empty text skips measuring, so without a border the size comes out as 4 by 3: (0+1)+2+1
		// wide and (0+2)+1 high.
		if (textBox.getTextLength() > 0) {
			width = textBox.getWidth(getFRC(), maxWidth - i.left - i.right);
			height = textBox.getHeight(getFRC(), width);
		}
		// Example with no border and maxWidth 200: wrapping is at 197; a width of 150.4 and a
		// height of 30.2 give 151+3 = 154 by 32+1 = 33.
		Dimension d = new Dimension((int) (width + 1) + i.left + i.right, (int) (height + 2) + i.top + i.bottom);
		setPreferredSize(d);
		setMinimumSize(d);
		revalidate();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		FontRenderContext frc = getFRC();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, frc.isAntiAliased()
				? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, frc.usesFractionalMetrics()
				? RenderingHints.VALUE_FRACTIONALMETRICS_ON : RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		Border b = getBorder();
		Insets i = b == null ? new Insets(0, 0, 0, 0) : b.getBorderInsets(this);
		// These paint insets (1 on every side) differ from the padding in resize(). The bounds are
		// set again on every paint, so the text follows the actual size rather than the preferred
		// one.
		i.left++;
		i.top++;
		i.right++;
		i.bottom++;
		textBox.bounds.setFrame(i.left, i.top, getWidth() - i.left - i.right, getHeight() - i.top - i.bottom);
		textBox.draw(g2, false, false);
	}
}
