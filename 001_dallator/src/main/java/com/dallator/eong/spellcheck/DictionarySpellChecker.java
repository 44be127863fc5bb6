/*
 * Answers spell-check requests by delegating to an ab instance per language, built from a
 * properties location and a base path found in the languageConfig map. Each request first resolves
 * its language. A language set with setCurrentLanguage overrides it, and an unsupported code falls
 * back to a supported prefix such as en for en_US. The chosen language's dictionary is installed
 * through DictionaryInstaller, and its ab is then taken from a small access-ordered cache or built
 * new. Each language also gets a user dictionary file, created if absent and appended to the array
 * the ab returns from d(); words learned or unlearned in context 2 go to it.
 */
package com.dallator.eong.spellcheck;

import com.b.d.ab;
import com.b.d.bb;
import com.b.d.k;
import com.b.d.p;
import com.b.d.t;
import com.b.d.u;
import com.b.d.v;
import com.dallator.edf.spellcheck.SpellCheckEngine;
import com.dallator.eong.util.CachedUrlReader;
import com.dallator.eong.util.DictionaryInstaller;
import com.dallator.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;

public class DictionarySpellChecker implements SpellCheckEngine {

  /**
   * The dict folder under the editor's data directory; ensureUserDictionary creates it with mkdir,
   * which does not create missing parent folders.
   */
  public static final File DICT_DIRECTORY = new File(com.dallator.eong.Editor.EONG_DATA_DIRECTORY.toString()+File.separatorChar+"dict"+File.separatorChar);

  private static final String PRODUCT_ID = "wintertree";
  
  private Log log = null;
  private String defaultLanguage = null;
  private String currentLanguage = null;
  private ab engine;
  /**
   * Access-ordered (third argument true), so iteration starts at the least recently used language,
   * which getOrCreateEngine evicts first.
   */
  private LinkedHashMap<String,ab> engineCache = new LinkedHashMap<String,ab>(5, .75F, true);
  /**
   * Maximum number of cached engines; the cachecapacity config entry overrides it.
   */
  private int cacheCapacity = 2;
  private String pendingLanguage = null;
  private HashMap languageConfig;
  private String activeLanguage = null;
  /**
   * How many suggestions each getSuggestions call asks for.
   */
  private int suggestionCount = 10;
  /**
   * One instance, passed to every getSuggestions call.
   */
  private k suggestionSource = new p();

  private DictionaryInstaller dictionaryManager;

  public DictionarySpellChecker(HashMap languageConfig, DictionaryInstaller dictionaryInstaller) {
    log = new Log();
    this.languageConfig = languageConfig;
    this.dictionaryManager = dictionaryInstaller;
    try {
      // A non-numeric cachecapacity throws here before any engine is built, so the checker stays
      // not ready.
      if (languageConfig.get("cachecapacity") != null) {
        cacheCapacity = Integer.parseInt(languageConfig.get("cachecapacity").toString());
      }

      // The initial engine comes from the global properties location and the default base path,
      // and is not placed in engineCache.
      engine = new ab(loadProperties(languageConfig.get("propertiesurl")),
          null,
          null,
          (String) languageConfig.get("default_basepath"),
          (String) languageConfig.get("default_basepath"));

      // Order matters: switchLanguage sets activeLanguage, which ensureUserDictionary uses to name
      // the user dictionary file.
      setDefaultLanguage((String) languageConfig.get("current_language"));
      switchLanguage(getDefaultLanguage());
      ensureUserDictionary(languageConfig.get("default_basepath").toString());
    }
    catch (Exception e) {
      String tmp = (String)languageConfig.get("current_language");
      log.throwable(e);
    }
  }

  private void ensureUserDictionary(String basepath) {
    if(!DICT_DIRECTORY.exists()) {
      DICT_DIRECTORY.mkdir();
    }

    if(DICT_DIRECTORY.exists()) {
      try {
        // The file lives under basepath, not DICT_DIRECTORY: basepath /data/dict/ and language en
        // give /data/dict/en.user.tlx, so basepath needs its trailing separator.
        String path = basepath+activeLanguage+".user"+".tlx";
        String content = "#LID 30840";

        File userDict = new File(path);
        // A new file gets a single header line before it is opened as a bb.
        if(!userDict.exists()) {
          FileWriter fw = new FileWriter(userDict);
          fw.write(content);
          fw.close();
        }
        bb userFile = new bb(path);

        v[] dicts = engine.d();
        boolean found =  false;
        // Compares each bb entry of engine.d() with this file; once one matches, later entries are
        // not compared.
        for(int i = 0; i < dicts.length; i++) {
          if(dicts[i] instanceof bb && !found) {
            found = ((bb) dicts[i]).equals(userFile);
          }
        }
        if(!found) {
          // Copies the array into one a slot longer with the user file last, which
          // getUserDictionary relies on when engine.h() is null.
          v[] tmp = new v[dicts.length+1];
          for(int i = 0; i < dicts.length; i++) {
            tmp[i] = dicts[i];
          }

          tmp[tmp.length-1] = userFile;
          engine.b(tmp);
        }
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * @see com.dallator.edf.spellcheck.SpellCheckEngine#getSupportedLanguages()
   */
  @Override
  public String[] getSupportedLanguages() {
    // Returns a copy so callers cannot change the configured array; returns null when no languages
    // entry exists.
    String[] languages = (String[])languageConfig.get("languages");
    if (languages != null) {
      String[] supportedLanguages = new String[languages.length];
      if (languages.length > 0) {
        for (int i = 0; i < supportedLanguages.length; i++) {
          supportedLanguages[i] = languages[i];
        }
      }
      return supportedLanguages;
    }
    return null;
  }

  /**
   * @see com.dallator.edf.spellcheck.SpellCheckEngine#isMisspelledWord(String, String)
   */
  @Override
  public boolean isMisspelledWord(String word, String language) {
    if (isReady()) {
      try {
        // Reports not misspelled when the language cannot be resolved.
        if (!activateLanguage(language, true, true))
          return false;
        if (!hasEngine())
          return false;

        // Any non-zero result from engine.c counts as misspelled.
        return engine.c(word)!=0;
      }
      catch (Exception e) {
        log.throwable(e);
        // Errors are logged, then rethrown unchecked so callers see them.
        throw new RuntimeException("Unable to retrieve misspelled word", e);
      }
    }
    return false;
  }

  /**
   * @see com.dallator.edf.spellcheck.SpellCheckEngine#allowsWordLearning()
   */
  @Override
  public int allowsWordLearning() {
    return 6;
  }

  /**
   * @see com.dallator.edf.spellcheck.SpellCheckEngine#learnWord(String, String, int)
   */
  @Override
  public void learnWord(String word, String language, int context) {
    if (engine != null && word != null && word.length() > 0) {
      try {
        if (activateLanguage(language, true, true)) {
          // Context 2 goes to the per-language user dictionary; every other value goes to
          // engine.j().
          if (context == 2) {
            bb dict = getUserDictionary();
            if (dict != null)
              dict.c(word);
          }
          else {
            engine.j().c(word);
          }
        }
      }
      catch (Exception e) {
        log.throwable(e);
        throw new RuntimeException("Unable to learn word.", e);
      }
    }
  }

  /**
   * @see com.dallator.edf.spellcheck.SpellCheckEngine#unlearnWord(String, String, int)
   */
  @Override
  public void unlearnWord(String word, String language, int context) {
    removeWordFrom(word, language, context, true, true);
  }

  /**
   * @see com.dallator.edf.spellcheck.SpellCheckEngine#hasSuggestions()
   */
  @Override
  public boolean hasSuggestions() {
    return true;
  }

  /**
   * @see com.dallator.edf.spellcheck.SpellCheckEngine#getSuggestions(String, String)
   */
  @Override
  public String[] getSuggestions(String word, String language) {
    if (isReady()) {
      try {
        if (!activateLanguage(language, true, true))
          return null;
        // Collects up to suggestionCount candidates, then copies them into a plain array in
        // wordSet's order.
        u wordSet = new u(16);
        engine.b(word, suggestionCount, suggestionSource, wordSet);
        String[] corrections = new String[wordSet.d()];
        for (int i = 0; i < wordSet.d(); i++) {
          corrections[i] = wordSet.b(i);
        }

        return corrections;
      }
      catch (Exception e) {
        log.throwable(e);
        throw new RuntimeException("Unable to retrieve suggestions.", e);
      }
    }
    return null;
  }

  /**
   * @see com.dallator.edf.spellcheck.SpellCheckEngine#allowsSuggestionLearning()
   */
  @Override
  public int allowsSuggestionLearning() {
    // TODO Suggestion learning not implemented
    return 0;
  }

  /**
   * @see com.dallator.edf.spellcheck.SpellCheckEngine#learnSuggestion(String, String, String, int)
   */
  @Override
  public void learnSuggestion(String misspelledWord, String correction, String language, int context) {
    // TODO Suggestion learning not implemented

  }

  /**
   * @see com.dallator.edf.spellcheck.SpellCheckEngine#unlearnSuggestion(String, String, String, int)
   */
  @Override
  public void unlearnSuggestion(String misspelledWord, String correction, String language, int context) {
    // TODO Suggestion learning not implemented

  }

  /**
   * @see com.dallator.edf.spellcheck.SpellCheckEngine#setLanguage(String)
   */
  @Override
  public boolean setLanguage(String language) {
    return setCurrentLanguage(language);
  }

  /**
   * @see com.dallator.edf.spellcheck.SpellCheckEngine#getLanguage()
   */
  @Override
  public String getLanguage() {
    // Precedence: the explicit current language, then the active language, then the default.
    if (currentLanguage != null)
      return currentLanguage;
    return activeLanguage == null ? defaultLanguage : activeLanguage;
  }


  private Properties loadProperties(Object location) {
    try {
      Properties properties = new Properties();
      InputStream in;
      // A URL is read through the cached reader; anything else is cast to a String file path, and
      // a failed cast is caught below and yields null.
      if (location instanceof URL) {
        in = CachedUrlReader.openCachedStream((URL)location, true, null);
      }
      else {
        in = new FileInputStream((String)location);
      }
      try {
        properties.load(in);
      }
      finally {
        // Closed in finally so a failed load does not leak the stream.
        in.close();
      }
      t.b(560681561);
      return properties;
    }
    catch (Exception e) {
      log.throwable(e);
    }
    // Failures are logged and give null, which callers pass straight to the ab constructor.
    return null;
  }

  private void switchLanguage(String language) {
    if (activeLanguage != null && activeLanguage.equals(language))
      return;
    // Index 0 of the languages_url entry is the properties location and index 1 the base path; a
    // language without an entry is left unchanged.
    Object[] languageProperties = (Object[])((HashMap)languageConfig.get("languages_url")).get(language);
    if (languageProperties != null) {

      String productId = PRODUCT_ID;

      String dictionaryURL = (String)((HashMap)languageConfig.get("languages_dict")).get(language);

      String version = (String)((HashMap)languageConfig.get("languages_version")).get(language);

      // Install failures are logged, and loading continues.
      try {
        dictionaryManager.installDictionary(productId, language, dictionaryURL, version, true);
      }
      catch (Exception e) {
        log.throwable(e);
      }

      engine = getOrCreateEngine(language, languageProperties, true);
      activeLanguage = language;
      ensureUserDictionary(languageProperties[1].toString());
    }
  }

  private boolean activateLanguage(String language, boolean useSource, boolean useFallback) throws IOException {
    // While a current language is set and useSource is true, the requested language is ignored and
    // the engine stays on the current language.
    if (currentLanguage == null || !useSource) {
      // An empty code returns false. A null code counts as unsupported and, with fallback,
      // resolves to defaultLanguage through findParentLanguage.
      if (language != null && language.length() == 0) {
        language = null;
      }
      else if (!isSupportedLanguage(language)) {
        if (useFallback) {
          language = findParentLanguage(language);
        }
        else {
          language = null;
        }
      }
      if (language == null)
        return false;
      loadLanguage(language, true);
    }
    return true;
  }

  private void removeWordFrom(String word, String language, int context, boolean useSource, boolean useFallback) {
    if (engine != null && word != null && word.length() > 0) {
      try {
        if (activateLanguage(language, useSource, useFallback)) {
          if (context == 2) {
            // Mirrors learnWord: context 2 removes from the user dictionary, and other contexts
            // from engine.j().
            getUserDictionary().b(word);
          }
          else {
            engine.j().b(word);
          }

        }
      }
      catch (Exception e) {
        log.throwable(e);
        throw new RuntimeException("Unable to unlearn word.", e);
      }
    }
  }

  private boolean isReady() {
    return engine != null;
  }

  private boolean isSupportedLanguage(String language) {
    if (language != null) {
      String[] languages = (String[])languageConfig.get("languages");
      if (language.length() > 0) {
        for (int l = 0; l < languages.length; l++) {
          if (language.equals(languages[l])) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private String findParentLanguage(String language) {
    if (language == null || language.length() <= 0)
      return defaultLanguage;

    String parent = null;
    // Tries the longest prefix first: de-CH-x checks de-CH, then de. The loop stops before index
    // 0, so a leading separator never yields an empty prefix.
    for (int i = language.length() - 1; i > 0; i--) {
      char aChar = language.charAt(i);
      if (aChar == '_' || aChar == '-') {
        String parentCandidate = language.substring(0, i);
        if (isSupportedLanguage(parentCandidate))
          return parentCandidate;
      }
    }
    // Also null when no prefix is supported, which makes activateLanguage return false.
    return null;
  }

  private void loadLanguage(String language, boolean cache) throws IOException {
    if (language != null && language.length() > 0) {
      if (isReady()) {
        // Reloads only for a different language; the engine is also kept when the language has no
        // languages_url entry.
        if (!language.equals(activeLanguage)) {
          Object[] languageProperties = (Object[])((HashMap)languageConfig.get("languages_url")).get(language);
          if (languageProperties != null) {
            String productId = PRODUCT_ID;

            String dictionaryURL = (String)((HashMap)languageConfig.get("languages_dict")).get(language);

            String version= (String)((HashMap)languageConfig.get("languages_version")).get(language);

            try {
              dictionaryManager.installDictionary(productId, language, dictionaryURL, version, true);
            }
            catch (Exception e) {
              log.throwable(e);
            }
            
            engine = getOrCreateEngine(language, languageProperties, cache);
            activeLanguage = language;
            ensureUserDictionary(languageProperties[1].toString());
          }
        }
      }
    }
  }

  private ab getOrCreateEngine(String language, Object[] properties, boolean cache) {
    ab engine = engineCache.get(language);
    // Example with capacity 2: the cache holds en and de, and en was used last, so a request for
    // fr evicts de and stores fr.
    if (engine == null) {
      engine = new ab(loadProperties(properties[0]),
          null,
          null,
          (String)properties[1], (String)properties[1]);
      if (cache) {
        // Evicts before inserting, so the map never grows past cacheCapacity.
        if (engineCache.size() >= cacheCapacity) {
          String oldLanguage = engineCache.keySet().iterator().next();
          engineCache.remove(oldLanguage);
        }
        engineCache.put(language, engine);
      }
    }
    return engine;
  }

  private boolean hasEngine() {
    return engine != null;
  }

  private bb getUserDictionary() {
    // Prefers the first entry of engine.h(); otherwise takes the last entry of engine.d(), where
    // ensureUserDictionary appends the user file.
    if(engine.h() != null) {
      return engine.h()[0];
    }

    v[] dicts = engine.d();
    return (bb) dicts[dicts.length - 1];
  }

  public Log getLog() {
    return log;
  }

  public String getDefaultLanguage() {
    return defaultLanguage;
  }

  public String getCurrentLanguage() {
    return currentLanguage;
  }

  /**
   * Rejects null and unsupported codes and keeps the previous default.
   */
  public boolean setDefaultLanguage(String language) {
    if (language == null)
      return false;
    if (!isSupportedLanguage(language))
      return false;
    defaultLanguage = language;
    return true;
  }

  public boolean setCurrentLanguage(String language) {
    try {
      // Null clears the override and reloads the default language.
      if (language == null) {
        currentLanguage = language;
        loadLanguage(defaultLanguage, true);
        return true;
      }
      // Unsupported codes return false without changing the current language.
      if (!isSupportedLanguage(language))
        return false;
      currentLanguage = language;
      loadLanguage(language, true);
      return true;
    }
    catch (Exception e) {
      e.printStackTrace();
      log.throwable(e);
      return false;
    }
  }


}
