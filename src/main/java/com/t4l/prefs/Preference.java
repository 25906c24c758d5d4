/*
 * Serves as the base type for one preference: it holds a name, a group label and an optional host
 * Window, and subclasses supply load, getPanel and a locale hook. Group labels are static strings
 * read from a resource bundle at class load and shared by all preferences. updateLocale reloads
 * those labels for the new Locale and then calls the subclass hook, so calling it on any instance
 * relabels groups for every preference. makeGeneralPrefs builds the standard general set in a
 * fixed order.
 */
package com.t4l.prefs;

import com.t4l.OSTricks;
import com.t4l.doc.Saveable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.Localizable;
import com.t4l.prefs.general.ApplicationLibraryPreference;
import com.t4l.prefs.general.HandleSizePreference;
import com.t4l.prefs.general.LanguagePreference;
import com.t4l.prefs.general.LargerDialogFontSizePreference;
import com.t4l.prefs.general.OnlineLibraryPreference;
import com.t4l.prefs.general.ProxyPreference;
import com.t4l.prefs.general.ResetPreference;
import com.t4l.prefs.general.SpellCheckPreference;
import com.t4l.prefs.general.TalkingTooltipsPreference;
import com.t4l.prefs.general.TextBoxPreference;
import com.t4l.prefs.general.TooltipsPreference;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.prefs.general.UserLibraryPreference;
import com.t4l.util.Strings;

import java.awt.Window;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JPanel;

public abstract class Preference implements Saveable, Localizable {

	private static final String BUNDLE_NAME = "com.t4l.prefs.resources.messages";
	public static Strings strings = Strings
			.getStrings(BUNDLE_NAME);

	private static final String GENERA_BUNDLE_NAME = "com.t4l.prefs.general.resources.messages";
	public static Strings general_strings = Strings
			.getStrings(GENERA_BUNDLE_NAME);
	
	/**
	 * HIGH is 0, MED 1 and LOW 2; getPriority returns MED_PRIORITY unless a subclass overrides it.
	 */
	public static int
		HIGH_PRIORITY = 0,
		MED_PRIORITY = 1,
		LOW_PRIORITY = 2;
	
	/**
	 * The returned array keeps insertion order: twelve preferences, or eleven on Mac, where
	 * ProxyPreference is left out.
	 */
	public static Preference[] makeGeneralPrefs(ApplicationFrame frame) {
		Vector v = new Vector();
		
		v.add(new LanguagePreference());
		
		v.add(new ApplicationLibraryPreference(frame));
		v.add(new OnlineLibraryPreference(frame));
		v.add(new UserLibraryPreference(frame));
		if(!OSTricks.usingMac) v.add(new ProxyPreference());
		v.add(new ResetPreference());
		
		v.add(new TextBoxPreference());
		v.add(new SpellCheckPreference());
		v.add(new UndoLimitPreference());
		v.add(new HandleSizePreference());
		v.add(new LargerDialogFontSizePreference());
		v.add(new TalkingTooltipsPreference());
		v.add(new TooltipsPreference());
		
		return (Preference[]) v.toArray(new Preference[v.size()]);
	}
	
	/**
	 * Not final, so updateLocale can replace these labels when the locale changes.
	 */
	public static String
		GENERAL_GROUP = strings.get("general.group"),
		PROXY_GROUP = strings.get("proxy.group"),
		LIBRARY_GROUP = strings.get("library.group"),
		SPELLCHECK_GROUP = strings.get("spellcheck.group"),
		TEXT_GROUP = strings.get("text.group"),
		LANGUAGE_GROUP = strings.get("language.group"),
		ACCESSIBILITY_GROUP = strings.get("accessibility.group"),
		RESET_GROUP = strings.get("reset.group");
	
	public final static String
		FONT_DEFAULT = "textbox.font.default",
		FONTSIZE_DEFAULT = "textbox.fontsize.default",
		ALIGNMENT_DEFAULT = "textbox.alingment.default";

	protected String name, group;
	
	/**
	 * Stays null until setHost is called.
	 */
	Window host;

	/**
	 * Uses the name as the group as well.
	 */
	public Preference (String name) {
		this(name, name);
	}

	public Preference (String name, String group) {
		this.name = name;
		this.group = group;
	}

	public String getName() {
		return name;
	}

	public String getGroup() {
		return group;
	}
	
	public Window getHost() {
		return host;
	}
	
	public void setHost(Window host) {
		this.host = host;
	}

	public abstract void load() throws Exception;
	public abstract JPanel getPanel();

	/**
	 * Final, so the shared group labels are always refreshed before the subclass's
	 * updatePreferenceLocale runs.
	 */
	public final void updateLocale(Locale l) {
		strings.setLocale(l);
		GENERAL_GROUP = strings.get("general.group");
		PROXY_GROUP = strings.get("proxy.group");
		LIBRARY_GROUP = strings.get("library.group");
		SPELLCHECK_GROUP = strings.get("spellcheck.group");
		TEXT_GROUP = strings.get("text.group");
		LANGUAGE_GROUP = strings.get("language.group");
		ACCESSIBILITY_GROUP = strings.get("accessibility.group");
		RESET_GROUP = strings.get("reset.group");
		updatePreferenceLocale(l);
	}

	public abstract void updatePreferenceLocale(Locale l); 

	public int getPriority() {
		return MED_PRIORITY;
	}
}
