package com.t4l.html;

import com.t4l.awt.MiscAWT;
import com.t4l.text.BasicElement;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/*
 * Manages a list of SimpleAttributeSets and holds them for later output as a Style sheet.  Prevents duplications of SimpleAttributeSets.
 */
public class StyleSheetManager {
	
	Vector vector;//contains all the simpleattribute sets
	Hashtable tables;
	String lf = "\r\n";
	
	boolean hyperlinkColorStates = true;
	
	public StyleSheetManager() {
		vector = new Vector();
		tables = new Hashtable();
	}
	
	
	/*
	 * add a Set to the vector if it is unique.
	 * returns the name of the set that this style will be called
	 */
	public String add(SimpleAttributeSet set) {
		for (int i=0; i<vector.size(); i++) {
			//allow us to use identical text styles, despite there different ID
			if (setsEqual((SimpleAttributeSet)vector.elementAt(i), set)) {
				return "style" + i;
			}
		}
		
		vector.add(set);
		return "style" + (vector.size()-1);
	}
	
	public void addTable(String id, Color bg, Color border, Number width) {
		tables.put(id, new TableAttributes(bg, border, width));
	}
	
	
	/*
	 * dump the attributeSets as style sheets
	 */
	public String toString() {
		
		if (vector.size() == 0 && tables.size() == 0) return "";
		
		String result = "";
		String cache = "";
		
		result += "<style type=\"text/css\">" + lf;
		cache += "<style type=\"text/css\">" + lf;
		result += "\t<!--" + lf;
		cache += "\t<!--" + lf;
		
		for (int i=0; i<vector.size(); i++) {
			String formatted = formatSet((SimpleAttributeSet)vector.elementAt(i), true);
			String cachedFormatted = formatSet((SimpleAttributeSet)vector.elementAt(i), false);
			if (!formatted.equals("")) {
				result += "\t.style" + i + formatted;
				cache += "\t.cache" + i + cachedFormatted;
			}
		}
		
		for (int i=0; i<vector.size(); i++) {
		    String link = formatAnchor(".style" + i, (SimpleAttributeSet)vector.elementAt(i));
		    if (!link.equals("")) result += link;
		}
		
		Enumeration e = tables.keys();
		while (e.hasMoreElements()) {
			String tableId = (String) e.nextElement();
			TableAttributes attrs = (TableAttributes) tables.get(tableId);
			
			String bd = null;
			if (attrs.bd != null) bd = MiscAWT.RGBtoHex(attrs.bd);
			String bg = null;
			if (attrs.bg != null) bg = MiscAWT.RGBtoHex(attrs.bg);
			int borderWidth = attrs.number.intValue();
			
			result += "." + tableId + " {border-width: " + borderWidth + "px ;border-style:solid;";
			if (bd != null) result += "border-color: #" + bd + ";";
			result += "}" + lf;
		}
		
		result += "\t-->" + lf;
		cache += "\t-->" + lf;
		result += "</style>" + lf;
		cache += "</style>" + lf;
		
		result += lf + cache;
		
		return result;
	}
	
	//creates a HTML string with the internal
	//formatting for the attributes
	private String formatSet(SimpleAttributeSet attributes, boolean allAttributes) {
		if (attributes.getAttributeCount() <=0) return "";
		
		String style = " {";
		
		if (allAttributes) {
			
			//TEXT ALIGN
			String textAlign = "left";
			Object obj = attributes.getAttribute(StyleConstants.Alignment);
			if (obj != null) {
				int alignment = ((Integer)obj).intValue();
				if (alignment == StyleConstants.ALIGN_CENTER) textAlign = "center";
				else if (alignment == StyleConstants.ALIGN_JUSTIFIED) textAlign = "justify";
				else if (alignment == StyleConstants.ALIGN_RIGHT) textAlign = "right";
			}
			style += "text-align:" + textAlign + ";";
			
			//FONT FAMILY
			String fontFamily = (String)attributes.getAttribute(BasicElement.FontFamily);
			fontFamily = getWebSafeFont(fontFamily, 0);
			String fontType = getFontType(fontFamily);
			style += "font-family:\"" + fontFamily + "\"," + fontType + ";";
		}
		
		//FONT SIZE
		Object obj = null;
		int fontSize = 12;
		obj = attributes.getAttribute(BasicElement.FontSize);
		if (obj != null) {
			if (obj instanceof Float) {
				fontSize = (int)((Float)obj).floatValue();
			} else if (obj instanceof Integer) {
				fontSize = (Integer)(obj);
			}
		}
		style += "font-size:" + fontSize + "px;";
		
		if (allAttributes) {
			
			//FONT WEIGHT
			String fontWeight = "normal";
			obj = attributes.getAttribute(BasicElement.Bold);
			if (obj != null) {
				if (((Boolean)obj).booleanValue() == true) {
					fontWeight = "bold";
					
				}
			}
			style += "font-weight:" + fontWeight + ";";
			
			//FONT STYLE
			String fontStyle = "normal";
			obj = attributes.getAttribute(BasicElement.Italic);
			if (obj != null) {
				if (((Boolean)obj).booleanValue() == true) {
					fontStyle = "italic";
				}
			}
			style += "font-style:" + fontStyle + ";";
			
			//COLOR
			obj = attributes.getAttribute(BasicElement.Foreground);
			if (obj == null || !(obj instanceof Color)) {
				obj = Color.black;
			}
			
			String color = "#" + MiscAWT.RGBtoHex((Color)obj);
			style += "color:" + color + ";";
			
			//DECORATION (underline)
			String textDecoration = "none";
			obj = attributes.getAttribute(BasicElement.Underline);
			if (obj != null) {
				if (((Boolean)obj).booleanValue() == true) {
					textDecoration = "underline";
				}
			}
			style += "text-decoration:" + textDecoration + ";";
			
		}
		
		style += "}" + lf;
		
		return style;
	}
	
	private String formatAnchor(String selector, SimpleAttributeSet attributes) {
		if (attributes.getAttributeCount() <=0) return "";
		
		String style = "";
		
		String textDecoration = "none";
		Object obj = attributes.getAttribute(BasicElement.HyperlinkUnderline);
		if (obj == null || ((Boolean)obj).booleanValue() == true) {
			textDecoration = "underline";
		}
		
		//link rules, plus link/visited/hover/active states when enabled
		obj = attributes.getAttribute(BasicElement.HyperlinkForeground);
		if (obj != null && obj instanceof Color) {
			Color foreground = (Color)obj;
			String color = "#" + MiscAWT.RGBtoHex((Color)obj);
			style += "\t" + selector + " A {color:" + color + ";text-decoration:" + textDecoration + ";}" + lf;
			
			if (hyperlinkColorStates) {
					
				String hover = "#" + MiscAWT.RGBtoHex(HTMLUtils.autoColorLink(foreground,2));
				String active = "#" + MiscAWT.RGBtoHex(HTMLUtils.autoColorLink(foreground,0));
					
					style += "\t" + selector + " A:link {color:" + color + ";}" + lf;
					style += "\t" + selector + " A:visited {color:" + color + ";}" + lf;
					style += "\t" + selector + " A:hover {color:" + hover + ";}" + lf;
					style += "\t" + selector + " A:active {color:" + active + ";}" + lf;
			}
		}
		
		return style;
	}
	
	private boolean setsEqual(SimpleAttributeSet a, SimpleAttributeSet b) {

		String as = formatSet(a, true);
		String bs = formatSet(b, true);
		
		String aas = formatAnchor(".s", a);
		String bas = formatAnchor(".s", b);
		
		if (as.equals(bs) && aas.equals(bas)) {
			return true;
		}
		
		return false;
	}
	
	String [] webSafe = {
			"Arial", 
			"Comic Sans MS", 
			"Courier", 
			"Georgia", 
			"Times New Roman", 
			"Trebuchet MS", 
			"Verdana"
			};
	
	private String getWebSafeFont(String name, int ctr) {
		
		//limits how many times the name is shortened and retried
		if (ctr++ == 3) return "Arial";
		
		if (name == null) return "Arial";
		
		for (int i=0; i<webSafe.length; i++) {
			String lo = webSafe[i].toLowerCase();
			String ln = name.toLowerCase();
			if (lo.startsWith(ln)) return webSafe[i];
		}
		
		for (int i=0; i<webSafe.length; i++) {
			String lo = webSafe[i].toLowerCase();
			String ln = name.toLowerCase();
			if (lo.indexOf(ln) != -1) return webSafe[i];
		}
		
		int trimLength = 5;
		if (name.length() <= 1) trimLength = name.length();
		else if (name.length() < 5) trimLength = name.length()-1;
		return getWebSafeFont(name.substring(0,trimLength), ctr);
		
	}
	
	private String getFontType(String font) {
		if (font.equals("Arial")) return "sans-serif";
		if (font.equals("Comic Sans MS")) return "cursive";
		if (font.equals("Courier")) return "monospace";
		if (font.equals("Georgia")) return "serif";
		if (font.equals("Times New Roman")) return "serif";
		if (font.equals("Trebuchet MS")) return "sans-serif";
		if (font.equals("Verdana")) return "sans-serif";
		return "sans-serif";
	}

	public void reset() {
		vector.clear();
		tables.clear();
	}
	
	class TableAttributes {
		Color bg;
		Color bd;
		Number number;
		
		TableAttributes(Color bg, Color bd, Number number) {
			this.bg = bg;
			this.bd = bd;
			this.number = number;
		}
	}


	public boolean isHyperlinkColorStates() {
		return hyperlinkColorStates;
	}


	public void setHyperlinkColorStates(boolean hyperlinkColorStates) {
		this.hyperlinkColorStates = hyperlinkColorStates;
	}
}
