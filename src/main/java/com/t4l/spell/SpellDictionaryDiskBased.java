package com.t4l.spell;

import com.swabunga.spell.engine.SpellDictionaryASpell;
import com.t4l.util.DiskHashMap;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A Jazzy dictionary whose words live in a DiskHashMap: phonetic code to the list of words with
 * that code, as the memory based dictionary builds it. The map can be serialized and read back,
 * so the word list need not be parsed on every start.
 */
class SpellDictionaryDiskBased extends SpellDictionaryASpell {
	DiskHashMap mainDictionary;

	/** Uses words (code to list of words) as they are if they are a DiskHashMap, else copies them into one. */
	public SpellDictionaryDiskBased(Map words) throws IOException {
		// Passes no word file; words come only from the map given here.
		super((File)null);
		if (words instanceof DiskHashMap) {
			mainDictionary = (DiskHashMap)words;
		} else {
			mainDictionary = new DiskHashMap();
			mainDictionary.putAll(words);
		}
	}

	public DiskHashMap getMainDictionary() {
		return mainDictionary;
	}

	protected List getWords(String code) {
		Object words = mainDictionary.get(code);
		// A code with no entry, or an entry that is not a List, counts as having no words.
		return words instanceof List ? (List)words : new Vector();
	}

	public void addWord(String word) {
		String code = getCode(word);
		// Copies the list and puts the copy back, so the stored entry is replaced rather than
		// changed in place. A duplicate word changes nothing.
		Vector words = new Vector(getWords(code));
		if (!words.contains(word)) {
			words.add(word);
			mainDictionary.put(code, words);
		}
	}
}
