package com.t4l.html;

import static org.junit.Assert.assertTrue;

import com.t4l.text.BasicElement;

import java.awt.Color;

import javax.swing.text.SimpleAttributeSet;

import org.junit.Test;

/**
 * The style sheet of a published page gives text and link colours as CSS hex colours.
 */
public class StyleSheetManagerTest {

	@Test
	public void colorsAreWrittenAsCssHexColors() {
		SimpleAttributeSet set = new SimpleAttributeSet();
		set.addAttribute(BasicElement.Foreground, Color.red);
		set.addAttribute(BasicElement.HyperlinkForeground, Color.blue);
		StyleSheetManager style = new StyleSheetManager();
		style.add(set);
		String css = style.toString();
		// Red is written as #FF0000. Link colour goes under the A selector.
		assertTrue(css, css.indexOf("color:#FF0000;") != -1);
		assertTrue(css, css.indexOf("A {color:#0000FF;") != -1);
		// Once every hex colour is removed, no "color:" is left, so no colour is written in any
		// other form.
		assertTrue(css, css.replaceAll("color:\\s*#[0-9A-F]{6}", "").indexOf("color:") == -1);
	}
}
