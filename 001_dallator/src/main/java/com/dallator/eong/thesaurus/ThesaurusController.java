/*
 * Holds the editor's thesaurus state and builds its thesaurus provider on a background thread. The
 * constructor takes the cache utility from the component and creates the Thesaurus object.
 * initialize() reads the default dictionary name and language from the configuration, starts the
 * loader thread and then calls thesaurus.init(). The loader installs the dictionary into the
 * cache, gathers per-language URLs, cached paths, names and versions into a settings map, and
 * publishes a ThesaurusEngine through setThesaurusSource. Until then getThesaurusSource returns
 * NO_THESAURUS (null).
 */
package com.dallator.eong.thesaurus;

import com.dallator.edf.baseeditor.EditorLogger;
import com.dallator.eong.JXMLComponentExt;
import com.dallator.eong.EditorConfiguration;
import com.dallator.eong.util.DictionaryInstaller;
import com.dallator.util.SystemToolkit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

/** Controller and data holder class of the thesaurus of this editor */
public class ThesaurusController
{
    /**
     * A null value meaning no provider has been published yet; thesaurusSource starts with it.
     */
    public static final ThesaurusProvider NO_THESAURUS = null;
    private DictionaryInstaller cacheUtil;
    private EditorConfiguration settings;
    /**
     * Replaced in initialize() by a non-empty configured name; loadThesaurus builds an engine only
     * when this equals "wintertree", ignoring case.
     */
    private String dictionaryName = "wintertree";
    /**
     * The JVM locale's language code (for example "en") unless initialize() finds a non-empty
     * configured language.
     */
    private String language = Locale.getDefault().getLanguage();
    private Thesaurus thesaurus;
    private EditorLogger editor;
    /**
     * Volatile because the loader thread writes it while other threads read it through
     * getThesaurusSource.
     */
    private volatile ThesaurusProvider thesaurusSource = NO_THESAURUS; 

    public ThesaurusController(JXMLComponentExt component,
            EditorConfiguration settings, EditorLogger editor)
    {
        super();
        // The same cache utility is handed to the ThesaurusEngine created in loadThesaurus.
        cacheUtil = component.getSpellCheckAndThesaurusUtil();
        this.settings = settings;
        this.editor = editor;
        thesaurus = new Thesaurus(component);
    }
    
    /**
     * The loader thread starts after the dictionary name and language are read from the
     * configuration.
     */
    public void initialize()
    {
        // restore settings
        // check default dictionary
        String defaultDictionary = settings.getFirstThesaurusName();
        // Null and empty names both keep the default dictionary name.
        if ((defaultDictionary != null) && (defaultDictionary.length() > 0)) {
            this.dictionaryName = defaultDictionary;
        }

        // check default dictionary language
        String lang = settings.getDefaultThesaurusLanguage();

        if ((lang != null) && (lang.length() > 0)) {
            this.language = lang;
        }
        
        // start loading the thesaurus in background
        startBackgroundLoad();
        
        // Runs right after the loader thread starts, so it can run before any source has been
        // published.
        thesaurus.init();
    }
    
    public void setThesaurusSource(ThesaurusProvider thes)
    {
        // Assigns the provider and enables the thesaurus only when it differs from the current
        // one, so setting the same provider again does nothing.
        if (!SystemToolkit.objectEquals(thes, thesaurusSource)) {
            this.thesaurusSource = thes;
            this.thesaurus.setEnabled(true);
        }
    }
    
    public ThesaurusProvider getThesaurusSource()
    {
        return this.thesaurusSource;
    }
    
    public Thesaurus getThesaurus()
    {
        return this.thesaurus;
    }
    
    
    private void startBackgroundLoad()
    {

        Runnable worker = new Runnable() {
            @Override
            public void run()
            {
                loadThesaurus();
            }
        };
        // The source is published from this worker thread, and readers may
        // see null until loading completes.
        Thread loader = new Thread(worker);
        loader.start();
    }
    
    
    /**
     * Method which creates the thesaurus
     * It is invoked in background
     */
    private void loadThesaurus()
    {
        // install the dictionary data in the cache
        if (settings.getThesaurusDictionary(dictionaryName, language) != null) {
            // A failed install is only reported as a warning; loading continues and the engine is
            // still built from whatever the cache utility returns.
            try {
                cacheUtil.installDictionary(dictionaryName, language,
                        settings.getThesaurusDictionary(dictionaryName,
                                language), settings.getThesaurusVersion(
                                dictionaryName, language), false);
            }
            catch (Exception ioe) {
                //  issue warning - cannot create cache directory ...
                editor.warning("Could not create/access thesaurus cache directory. "
                                        + "Parts of the thesaurus functionality "
                                        + "will be disabled.");
            }
        }
        // This local map shadows the configuration field, so the configuration is reached through
        // this.settings below.
        HashMap<String, Object> settings = new HashMap<String, Object>();
        Object propertyUrl = cacheUtil.getPropertiesUrl(dictionaryName, language, false);
        
        // The engine loads its properties from this value, which may be a URL or a file name
        // string.
        settings.put("propertiesurl", propertyUrl);
        // For any other dictionary name no engine is created, and the source stays NO_THESAURUS.
        if (dictionaryName.equalsIgnoreCase("wintertree")) {
            // collect language information
            LinkedHashMap synthisLanguages =
                    this.settings.getThesaurusLanguages("wintertree");
            
            HashMap<String, Object> url_languages = new HashMap<String, Object>();
            HashMap<String, Object> dict_languages = new HashMap<String, Object>();
            HashMap<String, Object> version_languages = new HashMap<String, Object>();

            // Sized to the key count and filled in LinkedHashMap iteration order, so "languages"
            // keeps the configured order.
            String[] languages = new String[synthisLanguages.keySet().size()];
            int index = 0;
            for (Iterator<String> it = synthisLanguages.keySet().iterator(); it.hasNext();) {
                String language_key = it.next();

                Object url_languages_i = cacheUtil.getPropertiesUrl("wintertree",
                        language_key, false);
                Object dict_languages_i = cacheUtil.getCachedPath("wintertree",
                        language_key, false);

                // Two-element pair of properties URL and cached path; the engine casts element 0
                // to URL when it switches language.
                url_languages.put(language_key, new Object[] { url_languages_i,
                        dict_languages_i });
                dict_languages.put(language_key, this.settings.getThesaurusDictionary(
                        "wintertree", language_key));
                version_languages.put(language_key, this.settings.getThesaurusVersion(
                        "wintertree", language_key));

                languages[index] = language_key;
                index++;
            }
            
            settings.put("languages_url", url_languages);
            settings.put("languages", languages);
            settings.put("languages_dict", dict_languages);
            settings.put("languages_version", version_languages);
            // save dictionary caches location
            settings.put("default_basepath", cacheUtil.getCachedPath(dictionaryName, language,
                    false));
            // Lets the engine skip reloading the language it was built with.
            settings.put("current_language", language);
            
            // settings are set
            setThesaurusSource(new ThesaurusEngine(settings, cacheUtil));
        }
    }
}
