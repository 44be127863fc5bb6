package com.dallator.eong.spellcheck;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.eong.Editor;
import com.dallator.eong.EditorConfiguration;
import com.dallator.eong.TestEditors;
import com.dallator.eong.util.DictionaryInstaller;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Spell checking through the program's engine on the word list of Debian's wamerican package.
 */
class DictionarySpellCheckerTest {

    @TempDir
    File folder;

    @Test
    void findsMisspelledWordSuggestsAndLearns() throws Exception {
        File properties = new File(folder, "en.properties");
        Files.writeString(properties.toPath(), "MainLexicon=/usr/share/dict/words\n");
        URL propertiesUrl = properties.toURI().toURL();
        String path = folder.getAbsolutePath() + File.separator;

        HashMap<String, Object> config = new HashMap<String, Object>();
        config.put("propertiesurl", propertiesUrl);
        config.put("languages", new String[] { "en" });
        HashMap<String, Object> urls = new HashMap<String, Object>();
        urls.put("en", new Object[] { propertiesUrl, path });
        config.put("languages_url", urls);
        config.put("languages_dict", new HashMap<String, Object>());
        config.put("languages_version", new HashMap<String, Object>());
        config.put("default_basepath", path);
        config.put("current_language", "en");

        Editor editor = TestEditors.create(folder);
        DictionarySpellChecker checker = new DictionarySpellChecker(config,
            new DictionaryInstaller(new EditorConfiguration(editor), propertiesUrl));

        assertTrue(checker.isMisspelledWord("recieve", "en"));
        assertFalse(checker.isMisspelledWord("receive", "en"));
        assertFalse(checker.isMisspelledWord("Receive", "en"));
        assertTrue(Arrays.asList(checker.getSuggestions("recieve", "en")).contains("receive"));

        checker.learnWord("Dallatorish", "en", 2);
        assertFalse(checker.isMisspelledWord("Dallatorish", "en"));
        checker.unlearnWord("Dallatorish", "en", 2);
        assertTrue(checker.isMisspelledWord("Dallatorish", "en"));
    }
}
