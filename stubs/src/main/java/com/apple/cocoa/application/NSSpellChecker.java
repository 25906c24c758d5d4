package com.apple.cocoa.application;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Vector;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSRange;

/**
 * Stand-in for Cocoa's Java bridge class com.apple.cocoa.application.NSSpellChecker, which exists
 * only on a Mac. It checks words against the program's own English word list
 * (com/t4l/spell/resources/en_US.dic), its only language, and guesses the listed words that are
 * one letter deleted, inserted, changed or two letters swapped away.
 */
public class NSSpellChecker {
	static NSSpellChecker shared = new NSSpellChecker();

	HashSet words;

	public static NSSpellChecker sharedSpellChecker() {
		return shared;
	}

	/** Only English is known. */
	public boolean setLanguage(String language) {
		return language != null && language.startsWith("en");
	}

	HashSet words() {
		if (words == null) {
			words = new HashSet();
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(
						NSSpellChecker.class.getResourceAsStream("/com/t4l/spell/resources/en_US.dic"), "ISO-8859-1"));
				for (String s = r.readLine(); s != null; s = r.readLine())
					words.add(s);
				r.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return words;
	}

	public NSArray guessesForWord(String word) {
		Vector v = new Vector();
		for (int i = 0; i <= word.length(); i++) {
			String a = word.substring(0, i), b = word.substring(i);
			if (b.length() > 0)
				guess(v, a + b.substring(1));
			if (b.length() > 1)
				guess(v, a + b.charAt(1) + b.charAt(0) + b.substring(2));
			for (char c = 'a'; c <= 'z'; c++) {
				guess(v, a + c + b);
				if (b.length() > 0)
					guess(v, a + c + b.substring(1));
			}
		}
		return new NSArray(v.toArray());
	}

	void guess(Vector v, String w) {
		if (words().contains(w) && !v.contains(w))
			v.add(w);
	}

	/** The range of the first word from startingOffset that is not listed, or one at NotFound. */
	public NSRange checkSpellingOfString(String s, int startingOffset) {
		int i = startingOffset;
		while (i < s.length()) {
			int j = i;
			while (j < s.length() && (Character.isLetter(s.charAt(j)) || (j > i && s.charAt(j) == '\'')))
				j++;
			String w = s.substring(i, j);
			if (j > i && !words().contains(w) && !words().contains(w.toLowerCase()))
				return new NSRange(i, j - i);
			i = Math.max(j, i + 1);
		}
		return new NSRange(NSRange.NotFound, 0);
	}
}
