package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSRange;

/**
 * Stand-in for Cocoa's Java bridge class com.apple.cocoa.application.NSSpellChecker, which exists
 * only on a Mac. This plain stand-in has no dictionary: it reports every string as spelled right
 * (a range at NSNotFound) and has no guesses.
 */
public class NSSpellChecker {
	static NSSpellChecker shared = new NSSpellChecker();

	String language;

	public static NSSpellChecker sharedSpellChecker() {
		return shared;
	}

	public boolean setLanguage(String language) {
		this.language = language;
		return false;
	}

	public NSArray guessesForWord(String word) {
		return new NSArray();
	}

	public NSRange checkSpellingOfString(String s, int startingOffset) {
		return new NSRange(NSRange.NotFound, 0);
	}
}
