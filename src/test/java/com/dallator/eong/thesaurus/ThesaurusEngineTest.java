/*
 * A settings map points the engine at a properties file in the temp folder, which names the
 * system-installed mythes data file and a user thesaurus file. The test then checks an antonym,
 * the base word of an inflected form, an empty result for an unknown word and null for an unknown
 * language.
 */
package com.dallator.eong.thesaurus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Thesaurus lookups through the program's engine on Debian's mythes-en-us thesaurus: antonyms,
 * inflected words, unknown words and languages (synonyms at the caret: ReviewJobsTest).
 */
class ThesaurusEngineTest {

    @TempDir
    File folder;

    @Test
    void looksUpSynonymsAndInflectedWords() throws Exception {
        File properties = new File(folder, "th_en.properties");
        // The main data file is an absolute system path, so the test needs that package installed;
        // the user file name is relative.
        Files.writeString(properties.toPath(), "MainThesaurusFile=/usr/share/mythes/th_en_US_v2.dat\n"
            + "UserThesaurusFile=user.dat\n");
        HashMap<String, Object> settings = new HashMap<String, Object>();
        settings.put("propertiesurl", properties.getAbsolutePath());
        settings.put("default_basepath", "");
        settings.put("languages", new String[] { "en" });
        settings.put("languages_url", new HashMap<String, Object>());
        settings.put("current_language", "en");

        ThesaurusEngine engine = new ThesaurusEngine(settings, null);

        assertEquals("unhappy", engine.getCategoryAntonym("happy", "en"));
        // Suggestions are a Vector of Vectors, and "walked" is expected to give "walk" as the
        // first entry of its first meaning.
        Vector meanings = engine.getSuggestions("walked", "en");
        assertEquals("walk", ((Vector) meanings.get(0)).get(0));
        assertTrue(engine.getSuggestions("qqqzz", "en").isEmpty());
        // "xx" is not among the configured languages, so the result is null rather than empty,
        // which tells an unknown language apart from an unknown word.
        assertNull(engine.getSuggestions("happy", "xx"));
    }
}
