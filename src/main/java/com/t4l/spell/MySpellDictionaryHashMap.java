/*
 * Subclasses the Jazzy hash-map dictionary so that code in this package can reach its protected
 * mainDictionary map directly.
 */
package com.t4l.spell;

import com.swabunga.spell.engine.SpellDictionaryHashMap;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

class MySpellDictionaryHashMap extends SpellDictionaryHashMap {
    public MySpellDictionaryHashMap(Reader wordList) throws IOException {
        super(wordList);
    }

    public Map getDictionary() {
        return mainDictionary;
    }
}
