package com.t4l.spell;

import com.swabunga.spell.engine.Configuration;
import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.Word;
import com.swabunga.spell.event.SpellChecker;
import com.t4l.error.ErrorManager;

import java.text.BreakIterator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class SimpleSpellCheck {

	/**
	 * One shared configuration supplies both the suggestion threshold and the capitalisation
	 * setting.
	 */
	private static Configuration config = Configuration.getConfiguration();

	private static SpellChecker spellCheck;

	static Vector scratch = new Vector();

	private static boolean reportedErrorYet = false;

	static BreakIterator iter;

	/**
	 * @param word
	 *            The word to check
	 * @param prev
	 *            The previous word or null
	 */
	public static String[] checkSpelling(String word, String prev) {
		// Set up lazily on first use and again after updateLocale clears it.
		if (spellCheck == null) {
			if (!SpellCheck.isActive()) {
				return null;
			}
			try {
				init();
			} catch (IllegalArgumentException e) {
				// Reported only once; later calls return null quietly.
				if (!reportedErrorYet) {
					reportedErrorYet = true;
					System.err
							.println("An attempt was made to consult the spellcheck dictionaries before they were initialized:");
					ErrorManager.println(e);
				}
				return null;
			}
		}
		// A null result means no suggestions are needed, whether the word is correct, ignored or
		// the checker is unavailable.
		if (spellCheck.isCorrect(word))
			return null;

		// Check if this word is to be ignored
		if (spellCheck.isIgnored(word))
			return null;

		// The shared list is cleared and filled under its lock, so concurrent callers can't mix
		// results.
		synchronized (scratch) {
			scratch.clear();
			scratch.addAll(spellCheck.getSuggestions(word, config.getInteger("SPELL_THRESHOLD")));
			if (capitalizeSuggestions(word, prev))
				makeSuggestionsCapitalized(scratch);

			String[] ret = new String[scratch.size()];
			for (int i = 0; i < scratch.size(); i++) {
				Object obj = scratch.get(i);
				// The list may hold Word objects or plain strings; both come out as strings.
				if (obj instanceof Word)
					obj = ((Word) obj).getWord();
				ret[i] = (String) obj;
			}
			return ret;
		}
	}

	/**
	 * Add a word to the spellchecker "known correct" dictionary.
	 */
	public static void learn(String word) {
		// Sets up the checker if checkSpelling has not done so yet.
		if (spellCheck == null)
			init();
		if (!spellCheck.isCorrect(word))
			spellCheck.addToDictionary(word);
	}

	/**
	 * Add a word to the spellchecker "ignore" dictionary.
	 */
	public static void ignore(String word) {
		if (spellCheck == null)
			init();
		spellCheck.ignoreAll(word);
	}

	private static void init() {
		spellCheck = new SpellChecker(SpellCheck.dict);
		SpellDictionary userDict = SpellCheck.getUserDictionary();
		// the user dictionary is optional
		if (userDict != null)
			spellCheck.setUserDictionary(userDict);
	}


	/**
	 * Make the first letter of each suggestion in the list (Strings or Word objects)
	 * capitalized. If suggestions is an empty list, then that is returned.
	 */
	private static List makeSuggestionsCapitalized(List suggestions) {
		if (suggestions.size() == 0)
			return suggestions;

		// The first element decides the type for the whole list.
		if (suggestions.get(0) instanceof String) {
			for (int i = 0; i < suggestions.size(); i++) {
				String s = (String) suggestions.get(i);
				// Remove then insert at the same index keeps the order and size unchanged.
				suggestions.remove(i);
				if( s.length() > 0)
					s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
				suggestions.add(i, s);
			}

		} else {
			Iterator iterator = suggestions.iterator();

			while (iterator.hasNext()) {
				Word word = (Word) iterator.next();
				String suggestion = word.getWord();
				StringBuffer stringBuffer = new StringBuffer(suggestion);
				// Fails on an empty suggestion, unlike the string branch above.
				stringBuffer.setCharAt(0, Character.toUpperCase(suggestion.charAt(0)));
				word.setWord(stringBuffer.toString());
			}
		}


		return suggestions;
	}

	/**
	 * Determine whether the suggestions for a misspelled word are best capitalized or not.
	 *
	 * @param word
	 *            the misspelled word
	 * @param prev
	 *            the previous word or null
	 * @return whether it's best to capitalize the suggestions
	 */
	private static boolean capitalizeSuggestions( String word, String prev) {
		boolean configCapitalize = !config.getBoolean("SPELL_IGNORESENTENCECAPTILIZATION");
		
		boolean uppercase = Character.isUpperCase(word.charAt(0));
		
		// Capitalize at the start of a sentence unless sentence capitalization is
		// ignored; in that case follow the word's own first letter.
		if (configCapitalize && isNewSentence( word, prev) || 
				!configCapitalize && uppercase)
			return true;

		return false;
	}

	private static boolean isNewSentence( String word, String prev) {

		if (iter == null)
			iter = BreakIterator.getSentenceInstance();

		// With no previous word, the word is treated as starting a sentence.
		if( prev == null)
			return true;
		
		// Two spaces join the words so that a sentence end after prev gives a break before word.
		String n = prev + "  " + word;

		// a sentence break before the last one means word starts a new sentence
		iter.setText(n);
		int next = iter.next();
		int end = iter.last();

		// A first break before the end of the text means prev ended a sentence; for "Hi.  there"
		// the first break comes before "there".
		if (next != end)
			return true;

		return false;
	}

	public static void updateLocale( Locale l) {
		// The locale is not used; the next check simply rebuilds the checker.
		spellCheck = null;
	}

	public static void main( String [] args) {
		SpellCheck.initialize( false);
		checkSpelling( "this", null);
		
		try {
			// Waits so that the dictionary can finish loading before timing starts.
			Thread.sleep(7000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("starting..");
		long start = System.currentTimeMillis();
		for( int round = 0; round < 1000000; round++) {
			String [] words = new String[] { "xyzzyzbw", "misspelled", "woirds.", "comme", "brack", "highlighted", "and", "location?", "elephant", "elongate", "string"};
			for( int i = 0; i < words.length; i++) {
				String prev = null;
				if( i > 0 )
					prev = words[ i - 1];
				String [] suggestions = checkSpelling( words[ i], prev);
				if( suggestions != null) {
                    for (int j = 0; j < suggestions.length; j++) {
                    }
                }
			}
		}
		System.out.println("Took: " + (System.currentTimeMillis() - start));
		
	}
}
