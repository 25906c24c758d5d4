package com.t4l.html;

import java.net.URL;

/**
 * The scripts of a published site. Its pages load the shared script
 * (resources/javascript.js, published as media/javascript.js, which
 * AbstractHTMLWriter adds); the small scripts written into a page come
 * from the static methods here.
 */
public class JavaScriptManager {

	/** @param script the shared script; the writer publishes the bundled one */
	public JavaScriptManager(URL script) {
	}

	/**
	 * A script that plays a sound when the page is loaded.
	 * @param source the sound's path relative to the page
	 * @param loop whether the sound repeats
	 */
	public static String soundScript(String source, boolean loop) {
		String lf = "\r\n";
		String src = HTMLUtils.encode(source);
		return "<script language=\"JavaScript\" type=\"text/javascript\">" + lf
				+ "if (typeof Audio != \"undefined\") {" + lf
				+ "\tvar pageSound = new Audio(\"" + src + "\");" + lf
				+ "\tpageSound.loop = " + loop + ";" + lf
				+ "\tpageSound.play();" + lf
				+ "} else {" + lf
				+ "\tdocument.write('<embed src=\"" + src + "\" autostart=\"true\" loop=\"" + loop
				+ "\" hidden=\"true\" width=\"0\" height=\"0\"></embed>');" + lf
				+ "}" + lf
				+ "</script>" + lf;
	}
}
