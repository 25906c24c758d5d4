/*
 * Adapts the Cocoa shared spell checker to the SpellDictionary interface, with its language set
 * from the loaded preference or a given locale. Words given to addWord are kept only in a local
 * list that isCorrect consults after the checker; they are not passed to the checker.
 */
package com.t4l.mac;

import com.apple.cocoa.application.NSSpellChecker;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSRange;
import com.swabunga.spell.engine.SpellDictionary;
import com.t4l.util.Strings;

import java.util.List;
import java.util.Vector;

public class MacSpellDictionary implements SpellDictionary {

  NSSpellChecker checker;
  Vector v = new Vector();

  public MacSpellDictionary() {
    checker = NSSpellChecker.sharedSpellChecker();

    if (checker == null) {
      checker = new NSSpellChecker();
    }

    checker.setLanguage(Strings.loadedPreference);
  }

  public MacSpellDictionary(String locale) {
    checker = NSSpellChecker.sharedSpellChecker();

    if (checker == null) {
      checker = new NSSpellChecker();
    }

    checker.setLanguage(locale);
  }

  public void addWord(String word) {
    v.add(word);
  }

  public List getSuggestions(String sourceWord, int scoreThreshold, int[][] matrix) {
    // the matrix is not used
    return getSuggestions(sourceWord, scoreThreshold);
  }

  /**
   * Copies the checker's guesses, in the order returned, into a new list.
   */
  public List getSuggestions(String sourceWord, int scoreThreshold) {
    List dest = new Vector();

    NSArray array = checker.guessesForWord(sourceWord);

    for (int i=0; i<array.count(); i++) {
      dest.add(array.objectAtIndex(i));
    }

    return dest;
  }

  public boolean isCorrect(String word) {
    NSRange range = checker.checkSpellingOfString(word, 0);

    // A range location of Integer.MAX_VALUE is taken as no misspelling found, so the word counts
    // as correct.
    boolean notFound = range.location() == Integer.MAX_VALUE;

    if (notFound) {
      return true;
    }

    // Otherwise the word still passes if it was added with addWord, matched by exact String
    // equality.
    if (v.contains(word)) {
      return true;
    }

    return false;
  }
}
