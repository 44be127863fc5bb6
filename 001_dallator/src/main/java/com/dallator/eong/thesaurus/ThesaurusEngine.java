package com.dallator.eong.thesaurus;

import com.b.c.b_2;
import com.b.c.g;
import com.b.c.i;
import com.b.c.k;
import com.b.c.o;
import com.b.d.t;
import com.dallator.eong.util.CachedUrlReader;
import com.dallator.eong.util.DictionaryInstaller;
import com.dallator.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
* This class provides access to a thesaurus. ThesaurusEngine learns how to
* access thesaurus files from the thesaurus properties.
* @see ThesaurusProvider
*/

public class ThesaurusEngine implements ThesaurusProvider
{
    /**
     * Dictionary name passed to the cache installer; it matches the only name ThesaurusController
     * builds settings for.
     */
    private static final String DICTIONARY_NAME = "wintertree";

    // current system language
    private String systemLanguage = Locale.getDefault().getLanguage();

    // current dictionary language
    private String currentLanguage = "";

    // pending dictionary language
    private String pendingLanguage = null;

    // main dictionary (has to be updated following changes in language)
    private g dictionary;
    /**
     * Keys read here: propertiesurl, default_basepath, current_language, languages (String[]),
     * languages_url (language to {properties URL, cached path}), languages_dict and
     * languages_version.
     */
    private HashMap<String, Object> settings;

    // cache utility class
    private DictionaryInstaller cacheManager = null;

    // editor's logging facility
    private Log dictionaryLog = new Log();

    /*
     *  The constructor loads the thesaurus described by the properties
     *  found at "propertiesurl".
     *
     *  loadLanguage(...) is the place where updating languages takes place.
     *  If a language is not supported and contains "_<region>" or
     *  "-<region>" (e.g. "en_GB"), the super language (e.g. "en") is tried.
     */
    /**
     * Creates the thesaurus engine.
     * @param  settings  thesaurus locations and language information
     * @param  util      dictionary cache utility
     */
    public ThesaurusEngine(HashMap<String, Object> settings,
            DictionaryInstaller util)
    {
        // Any failure below is only logged, which can leave dictionary non-null but without files
        // or leave it null, and then isReady() turns every query into a null result.
        this.settings = settings;
        cacheManager = util;
        try {

            o.b(1134187097);

            //  create the dictionary
            dictionary = new g();

            //  get thesaurus properties
            Properties p = loadProperties(settings.get("propertiesurl"));

            String basePath = (String) settings.get("default_basepath");

            //  without a base path the main thesaurus is read from its URL
            if (basePath == null) {
                // Without a base path the user thesaurus is created without a file, so nothing
                // user-defined is stored on disk.
                URL url = new URL(
                        p.getProperty("MainThesaurusFile"));
                b_2 mainFile = new b_2(
                        CachedUrlReader.openCachedStream(url, true, null));
                i userFile = new i();
                dictionary.b(new k[] { mainFile, userFile });
            }
            else {
                // editor: set path to caches of (default) dictionary
                b_2 mainFile = new b_2(basePath
                        + p.getProperty("MainThesaurusFile"));
                i userFile = new i(basePath
                        + p.getProperty("UserThesaurusFile"));
                dictionary.b(new k[] { mainFile, userFile });
            }

            //  update language
            currentLanguage = (String) settings.get("current_language");
        }
        catch (Exception ex) {
            dictionaryLog.throwable(ex);
        }
    }

    /**
     * Selects a language and loads it if it is supported by the thesaurus.
     *
     * @param  language a String containing a 2-letter language code,
     *      optionally followed by a country code. If null, the system
     *      language is loaded.
     * @return true if the selected language has been loaded. false may
     *      indicate, that the language is not supported or a failure has
     *      occurred.
     */
    public boolean selectLanguage(String language)
    {
        // A null language clears the pending selection and loads the system language; an
        // unsupported one returns false without changing state.
        try {
            //  check given language & load on demand
            if (language == null) {
                //  remember pending language
                pendingLanguage = language;
                //  simply load system language
                loadLanguage(systemLanguage);
                return true;
            }
            else if (isSupportedLanguage(language)) {
                //  remember pending language
                pendingLanguage = language;
                //  language could be selected
                loadLanguage(language);
                return true;
            }
        }
        catch (Exception ex) {
            // Errors are printed to the console and logged, and the method still returns false.
            ex.printStackTrace();
            // fail on bad language, but don't crash
            dictionaryLog.throwable(ex);
        }
        return false;
    }

    /**
     * applies language to all subsequent thesaurus requests
     */
    @Override
    public boolean applyLanguage(String language)
    {
        return selectLanguage(language);
    }

    /**
     * Returns the suggestions for a given word.
     *
     * @param  word a String containing the word to search for.
     * @param  language a String containing a 2-letter language code,
     *      optionally followed by a country code.
     * @return Vector of vectors of words, the first element of each vector
     *      being the list head word
     */
    @Override
    public Vector getSuggestions(String word, String language)
    {
        //  only if dictionaries available
        if (isReady()) {
            try {
                //  ! including super language fallback (en_GB -> en)
                if (ensureLanguage(language, false, true) == false) {
                    return null;
                }

                // Each element is a Vector whose index 0 is the head word and whose remaining
                // entries are its synonyms.
                Vector result = new Vector();
                Enumeration suggestions = dictionary.c(word);

                //  for all suggestions ...
                while (suggestions.hasMoreElements()) {

                    String headWord = (String) suggestions.nextElement();

                    Vector synset = new Vector();
                    synset.add(0, headWord);

                    //  search for synonyms ...
                    Enumeration synonyms = dictionary.b(headWord);

                    while (synonyms.hasMoreElements()) {
                        synset.addElement((String) synonyms.nextElement());
                    }
                    result.addElement(synset);
                }
                return result;
            }
            catch (Exception ex) {
                dictionaryLog.throwable(ex);
                //  cannot handle this error ...
                throw new RuntimeException("Unable to retrieve suggestions.",
                        ex);
            }
        }
        return null;
    }

    /**
     * Returns the category names for a given word.
     *
     * @param  word a String containing the word to search for.
     * @param  language a String containing a 2-letter language code,
     *      optionally followed by a country code.
     * @return Enumeration of category names for the given word
     */
    @Override
    public Enumeration getCategoryNames(String word, String language)
    {
        //  only if dictionaries available
        if (isReady()) {
            try {
                //  ! including super language fallback
                if (ensureLanguage(language, true, true) == false) {
                    return null;
                }
                //  forwards request to dictionary
                return dictionary.c(word);
            }
            catch (Exception ex) {
                dictionaryLog.throwable(ex);
                //  cannot handle this error ...
                throw new RuntimeException(
                        "Unable to retrieve category names.", ex);
            }
        }
        return null;
    }

    /**
     * Returns the category antonym for a given category.
     *
     * @param  category a String containing the category
     * @param  language a String containing a 2-letter language code,
     *      optionally followed by a country code.
     * @return String name of the category antonym
     */
    @Override
    public String getCategoryAntonym(String category, String language)
    {
        //  only if dictionaries available
        if (isReady()) {
            try {
                //  ! including super language fallback
                if (ensureLanguage(language, true, true) == false) {
                    return null;
                }
                //  forwards request to dictionary
                return dictionary.d(category);
            }
            catch (Exception ex) {
                dictionaryLog.throwable(ex);
                //  cannot handle this error ...
                throw new RuntimeException(
                        "Unable to retrieve category antonym.", ex);
            }
        }
        return null;
    }

    /**
     * Returns the synonyms for a given word.
     *
     * @param  word a String containing the word to search for.
     * @param  language a String containing a 2-letter language code,
     *      optionally followed by a country code.
     * @return Enumeration of synonyms for the given head word.
     */
    @Override
    public Enumeration getSynonyms(String word, String language)
    {
        //  only if dictionaries available
        if (isReady()) {
            try {

                //  ! including super language fallback
                if (ensureLanguage(language, true, true) == false) {
                    return null;
                }
                //  forwards request to dictionary
                return dictionary.b(word);
            }
            catch (Exception ex) {
                //  cannot handle this error ...
                dictionaryLog.throwable(ex);
                throw new RuntimeException("Unable to retrieve synonyms.", ex);
            }
        }
        return null;
    }

    /**
     * Reads the specified properties file.
     *
     * @param  thesaurusURL an Object describing the thesaurus properties
     *      location either by its URL or by a filename.
     * @return Properties object containing thesaurus data.
     */
    private Properties loadProperties(Object thesaurusURL)
    {
        // Returns null on any failure, which then surfaces as an exception in callers that call
        // getProperty on the result.
        try {
            Properties props = new Properties();

            InputStream thesaurusStream = null;

            if (thesaurusURL instanceof URL) {
                thesaurusStream = CachedUrlReader
                        .openCachedStream((URL) thesaurusURL, true, null);
            }
            else {
                // Any location that is not a URL is cast to String, so a different type fails here
                // and yields null.
                thesaurusStream = new FileInputStream((String) thesaurusURL);
            }

            try {
                props.load(thesaurusStream);
            }
            finally {
                // The stream is closed even if load() throws.
                thesaurusStream.close();
            }

            t.b(560681561);

            return props;
        }
        catch (Exception ex) {
            // return null on exception
            dictionaryLog.throwable(ex);
            return null;
        }
    }

    /**
     * Loads the thesaurus for the given language.
     * @param language A String containing a 2-letter language optionally
     *                 followed by a 2-letter country code.
     */
    private void loadLanguage(String language)
    {
        // check language objects
        if ((language == null) || (language.length() <= 0)) {
            return;
        }

        // exit if dictionaries not ready
        if (!isReady()) {
            return;
        }

        // don't reload the current language
        if (currentLanguage.equals(language)) {
            return;
        }

        // language of concern
        HashMap<?, ?> urls_language =
                (HashMap<?, ?>) settings .get("languages_url");
        // Unsupported languages have no entry, so nothing is loaded and currentLanguage keeps its
        // old value.
        Object[] langsources =
                (Object[]) urls_language.get(language);

        // check if supported
        if (langsources != null) {
            // language friendly names
            String dictionarydisplayname =
                    (String) ((HashMap<?, ?>) settings .get("languages_dict"))
                            .get(language);
            String dictionaryversion = (String) ((HashMap<?, ?>) settings
                    .get("languages_version")).get(language);
            try {
                cacheManager.installDictionary(DICTIONARY_NAME, language,
                        dictionarydisplayname, dictionaryversion, true);

                // The old dictionary is replaced only after the new files are attached, so a
                // failure keeps the previous dictionary matching currentLanguage.
                g newDictionary = new g();

                //  get thesaurus properties
                Properties p = loadProperties(langsources[0]);
                // If langsources[0] is a URL, the main thesaurus file is
                // resolved relative to it
                URL url = (URL) langsources[0];

                // create dictionaries
                b_2 mainFile;
                i userFile;
                if (url != null) {
                    url = new URL(url, p.getProperty("MainThesaurusFile"));
                    mainFile = new b_2(
                            CachedUrlReader.openCachedStream(url, true, null));
                    userFile = new i();
                }
                else {
                    // no URL available, load files locally
                    mainFile = new b_2(p
                            .getProperty("MainThesaurusFile"));
                    userFile = new i(p
                            .getProperty("UserThesaurusFile"));
                }
                newDictionary.b(new k[] { mainFile, userFile });
                dictionary = newDictionary;
                // Set only after both files are attached, so a failed load is retried on the next
                // request.
                currentLanguage = language;
            }
            catch (Exception ex) {
                dictionaryLog.throwable(ex);
            }

        }
    }

    private boolean isReady()
    {
        return (dictionary != null);
    }

    /**
     * Makes sure that the requested language is loaded.
     * @param language     target language to load
     * @param usePending   if true, nothing is loaded while a language has
     *                     been selected explicitly
     * @param resolve      check for super language in case our language is unknown
     * @return             false if no supported language could be resolved
     */
    private boolean ensureLanguage(String language, boolean usePending,
            boolean resolve) throws IOException
    {
        // resolve and load the language unless a selected one is kept
        if ((pendingLanguage == null) || !usePending) {
            // ensure resolution
            if (!isSupportedLanguage(language)) {
                // check potential super language (if not explicitly omitted)
                language = (resolve ? findLanguageBase(language) : null);
            }

            // validate resolution
            if (language == null) {
                return false;
            }
            // apply language only if resolution ok.
            loadLanguage(language);
        }

        // signal validity
        return true;
    }

    //  special language handling -----------------------------

    /**
     * Returns true if the given language code is listed in the
     * the languages property
     */
    private boolean isSupportedLanguage(String language)
    {
        if (language != null) {
            // The languages array must be present once a non-empty language is checked, or this
            // throws.
            String[] languages = (String[]) settings.get("languages");
            if (language.length() > 0) {
                //  find language in list of available dictionary languages
                for (int i = 0; i < languages.length; i++) {
                    if (language.equals(languages[i])) {
                        // found (!)
                        return true;
                    }
                }
            }
        }
        //  not found
        return false;
    }

    /**
     * If given language is a complex language, the variant is cut off, e.g. if
     * the language is en_GB, the super-language en is returned when supported.
     * For a null or empty language the system language is returned.
     */
    private String findLanguageBase(String language)
    {
        if ((language != null) && (language.length() > 0)) {
            // Only the first '_' or '-' counts, so "zh-Hant-TW" is reduced to "zh", not to
            // "zh-Hant".
            int lastPos = -1;
            //  scan for _ or -
            for (int i = 0; i < language.length(); i++) {
                if (language.charAt(i) == '_' || language.charAt(i) == '-') {
                    lastPos = i;
                    break;
                }
            }
            //  if found, take characters in front and check for supported
            if (lastPos >= 0) {
                String superLanguage = language.substring(0, lastPos);
                return (isSupportedLanguage(superLanguage)
                        ? superLanguage
                        : null);
            }
        }
        else {
            // just return system language
            return systemLanguage;
        }
        // no variant found
        return null;
    }
}
