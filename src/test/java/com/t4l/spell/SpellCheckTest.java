/*
 * Runs the program's spell check, with its shipped word list, over a sentence that holds one
 * misspelled word. The check goes through the library's SpellChecker. A listener records each
 * error and its suggestions, and matchCapitalization then recases the suggestions to match the
 * misspelled word.
 */
package com.t4l.spell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.swabunga.spell.event.SpellCheckEvent;
import com.swabunga.spell.event.SpellCheckListener;
import com.swabunga.spell.event.SpellChecker;
import com.swabunga.spell.event.StringWordTokenizer;
import com.swabunga.spell.engine.Word;
import com.t4l.prefs.PreferenceManager;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The spell check of text boxes, with the word list shipped with the program: a misspelled word
 * is found, with the right word among its suggestions, recased like the misspelled word.
 */
public class SpellCheckTest {
	/**
	 * Runs once for the class, before initialize() is called: home points at a new temporary
	 * folder and the roaming store starts empty, so the user dictionary and preferences begin
	 * fresh.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		// The user's own dictionary is made under the home folder.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
	}

	/**
	 * Suggestions may come as Word objects or as other values; each Word is turned into its text
	 * so the list can be searched for a plain string such as "house".
	 */
	static List words(List suggestions) {
		List words = new ArrayList();
		for (int i = 0; i < suggestions.size(); i++) {
			Object o = suggestions.get(i);
			words.add(o instanceof Word ? ((Word)o).getWord() : o);
		}
		return words;
	}

	@Test
	public void suggestsTheRightWord() {
		SpellCheck.initialize(false);
		assertTrue(SpellCheck.isActive());
		SpellChecker checker = SpellCheck.getSpellChecker();
		assertTrue(checker.isCorrect("house"));
		assertFalse(checker.isCorrect("hous"));

		final List errors = new ArrayList();
		final List suggestions = new ArrayList();
		SpellCheckListener listener = new SpellCheckListener() {
			public void spellingError(SpellCheckEvent e) {
				errors.add(e.getInvalidWord());
				suggestions.addAll(e.getSuggestions());
				// The false argument ignores only this occurrence, and the checker goes on with
				// the rest of the sentence.
				e.ignoreWord(false);
			}
		};
		checker.addSpellCheckListener(listener);
		checker.checkSpelling(new StringWordTokenizer("The little hous is near the river."));
		checker.removeSpellCheckListener(listener);

		// Only "hous" is reported; every other word of the sentence passes the check.
		assertEquals("[hous]", errors.toString());
		assertTrue(words(suggestions).toString(), words(suggestions).contains("house"));
		assertTrue(SpellCheck.matchCapitalization("Hous", suggestions).contains("House"));
	}
}
