/*
 * Holds the editor's settings, read from a JSON configuration, from applet parameters and from the
 * user's saved preferences. loadConfig or setConfig hands a JSON object to applyConfig, which
 * walks each known section in its own try block and stores what it finds, partly in this class's
 * fields and partly in flags inherited from EditorSettings. Getters for grids, markers, spellcheck
 * and annotations let the user's preferences override the configured defaults. checkLicense loads
 * the licence and, for any licence type other than 3, builds a timer that later disables the
 * editor. Spell checker and thesaurus data are kept as nested maps from engine to language to
 * dictionary details.
 */
package com.dallator.eong;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.baseeditor.EditorSettings;
import com.dallator.edf.comments.CommentListStyleRange;
import com.dallator.eong.dialog.InfoDialog;
import com.dallator.eong.images.FilterCriteria;
import com.dallator.eong.license.LicenseInfo;
import com.dallator.util.url.URLManager;
import com.dallator.util.url.URLToolkit;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several configuration values are kept in inherited EditorSettings flags under unrelated names
 * (read-only, modified, collapsed, wrapping, indented and others); the getters near the end of the
 * class read them back under the names the editor uses.
 */
public class EditorConfiguration extends EditorSettings {

	/**
	 * The prefix and suffix wrap a section key, so a failing "spellchecker" section logs: Failed
	 * to parse config: Section ["spellchecker"].
	 */
	private static final String SECTION_ERROR_PREFIX = "Failed to parse config: Section [\"";
	private static final String SECTION_ERROR_SUFFIX = "\"].";

	/**
	 * When this key is true, applyConfig only logs a severe message that the passed configuration
	 * was empty; it changes no setting.
	 */
	private static final String KEY_WARN_EMPTY = "warnempty";

	// Editor
	private static final String KEY_AUTO_ADD_DEFAULT_STYLE_TEMPLATE_ACTIONS = "autoadddefaultstyletemplateactions";
	private static final String KEY_DEFAULT_FONT = "defaultfont";
	private static final String KEY_ENABLE_FONT_FALLBACK = "enablefontfallback";
	/**
	 * The documentmode value must equal "fragment" or "document" exactly; any other string leaves
	 * the current mode unchanged.
	 */
	private static final String KEY_DOCUMENT_MODE = "documentmode";
	private static final String VALUE_FRAGMENT = "fragment";
	private static final String VALUE_DOCUMENT = "document";
	private static final String KEY_ENABLE_IN_PLACE_TOOLBAR = "enableinplacetoolbar";
	private static final String KEY_ENABLE_USER_PREFERENCES = "enableuserpreferences";
	private static final String KEY_PAGE_MODE = "pagemode";
	private static final String KEY_NUMERIC_CHARACTER_REFERENCES = "numericcharacterreferences";
	private static final String KEY_SHOW_MARKERS = "showmarkers";
	private static final String KEY_SHOW_TABLE_GRID = "showtablegrid";
	private static final String KEY_SHOW_CONTAINER_GRID = "showcontainergrid";
	private static final String KEY_ZOOM_MODE = "zoommode";
	private static final String KEY_ENABLE_AUTO_SPELLCHECK = "enableautospellcheck";

	/**
	 * The autocorrect section is an object with an "enabled" flag, a nested "correctors" object of
	 * per-corrector flags and an optional "presetcorrections" object.
	 */
	private static final String KEY_AUTO_CORRECT = "autocorrect";
	private static final String KEY_CORRECTORS = "correctors";
	private static final String KEY_AUTO_HYPERLINKING = "autohyperlinking";
	private static final String KEY_CELL_START_UPPERCASE = "cellstartuppercase";
	private static final String KEY_EXPRESSION_REPLACER = "expressionreplacer";
	private static final String KEY_SENTENCE_START_UPPERCASE = "sentencestartuppercase";
	private static final String KEY_WORD_START_CAPS_LOCK = "wordstartcapslock";

	private static final String KEY_CHARACTER_COUNTER = "charactercounter";

	/**
	 * The filemanagement section is read twice by applyConfig: the whole configuration is first
	 * passed to the repository manager, and then the key is read as an array of filter options.
	 */
	private static final String KEY_FILE_MANAGEMENT = "filemanagement";
	private static final String KEY_CONVERT = "convert";
	private static final String KEY_MAX_SIZE = "maxsize";
	private static final String KEY_ON_CONVERT_FINISHED = "onconvertfinished";

	/**
	 * Each preset symbol is a decimal string that becomes one char, so the array keeps the order
	 * of the JSON array.
	 */
	private static final String KEY_PRESET_SYMBOLS = "presetsymbols";
	private static final String KEY_SPELL_CHECKER = "spellchecker";
	private static final String KEY_THESAURUS = "thesaurus";

	// Source View
	private static final String KEY_BACKGROUND_COLOR = "backgroundcolor";
	private static final String KEY_FONT_FAMILY = "fontfamily";
	private static final String KEY_FONT_SIZE = "fontsize";
	private static final String KEY_FOREGROUND_COLOR = "foregroundcolor";
	/**
	 * The sourceview section is an object holding enabled, fontsize, fontfamily and the two colour
	 * keys above.
	 */
	private static final String KEY_SOURCE_VIEW = "sourceview";

	/**
	 * The autosave section is an object with enabled, method, destination and interval entries.
	 */
	private static final String KEY_AUTO_SAVE = "autosave";
	private static final String KEY_DESTINATION = "destination";
	private static final String KEY_INTERVAL = "interval";
	private static final String KEY_METHOD = "method";

	private static final String KEY_STYLE_TEMPLATE_PROVIDERS = "styletemplateproviders";
	private static final String KEY_AUTHOR_SHEET = "authorsheet";
	private static final String KEY_USER_SHEET = "usersheet";

	// Spellchecker
	private static final String KEY_ENABLED = "enabled";
	/**
	 * Each spellchecker or thesaurus entry is an object with "options" (holding "engine" and, for
	 * spell checkers, "cachecapacity") and a "languages" array of objects with language,
	 * dictionary and version.
	 */
	private static final String KEY_LANGUAGES = "languages";
	private static final String KEY_ENGINE = "engine";
	private static final String KEY_DICTIONARY = "dictionary";
	private static final String KEY_LANGUAGE = "language";
	private static final String KEY_OPTIONS = "options";
	private static final String KEY_VERSION = "version";
	private static final String KEY_AUTOMATIC_CANVAS_SIZE = "automaticcanvassize";
	private static final String KEY_CACHE_CAPACITY = "cachecapacity";
	private static final String KEY_DEFAULT_LANGUAGE = "defaultlanguage";
	private static final String KEY_ENABLE_DEFAULT_PARAGRAPH_STYLES = "enabledefaultparagraphstyles";
	private static final String KEY_ENABLE_STYLE_TEMPLATE_PANEL = "enablestyletemplatepanel";
	private static final String KEY_ENABLE_PAGE_COUNT_AREA = "enablepagecountarea";
	private static final String KEY_ENABLE_DOCUMENT_PALETTE = "enabledocumentpalette";

	private static final String KEY_OEM_SERVLET_PATH = "oemservletpath";
	private static final String KEY_PRESET_CORRECTIONS = "presetcorrections";
	private static final String KEY_REQUEST_FOCUS_ON_LOAD = "requestfocusonload";

	private static final String KEY_ANNOTATION_MODE = "annotationmode";
	private static final String KEY_MERGE_INSERTION = "mergeinsertion";
	private static final String KEY_FILTER = "filter";
	private static final String KEY_ANCHOR_NAME = "anchorname";
	private static final String KEY_FONT_SETTINGS = "fontsettings";
	private static final String KEY_USE_SYSTEM_FONTS = "usesystemfonts";
	private static final String KEY_FONT_LIST = "fontlist";
	private static final String KEY_FAMILY = "family";
	private static final String KEY_DISPLAY_NAME = "displayname";
	private static final String KEY_SPECIAL_CHARACTER_DIALOG = "specialcharacterdialog";
	private static final String KEY_UNICODE_BLOCKS = "unicodeblocks";
	private static final String KEY_CUSTOM_CHARACTERS = "customcharacters";
	private static final String KEY_ENABLE_RULER = "enableruler";
	private static final String KEY_RULER_UNIT = "rulerunit";
	/**
	 * Colour strings may start with this mark; everything after its first occurrence is used as
	 * the hex digits.
	 */
	private static final String HASH_PREFIX = "#";

	public static final String BASE_URL_PROPERTY = "base-url";

	public static final String LOG_LEVEL_INFO = "INFO";

	public static final String LOAD_URL_PROPERTY = "load-url";

	public static final String DOCUMENT_MODE_FRAGMENT = "document-mode-fragment";

	public static final String DOCUMENT_MODE_DOCUMENT = "document-mode-document";

	/**
	 * A new configuration starts in document mode until a documentmode section says "fragment".
	 */
	public static final String DEFAULT_DOCUMENT_MODE = DOCUMENT_MODE_DOCUMENT;

	/**
	 * The container elements array replaces the inherited tags array, which getContainerNames and
	 * getBlockElementNames both return.
	 */
	public static final String KEY_CONTAINER_ELEMENTS = "containerelements";

	public static final String KEY_PASTE_IMAGES_AS_BASE64 = "pasteimagesasbase64";
	public static final String KEY_IMPORT_IMAGES_IN_LEGACY_DOC_AS_BASE64 = "importimagesinlegacydocasbase64";

	public static final String KEY_OBJECT_FORMATTER = "objectformatter";
	/**
	 * Same string as KEY_BACKGROUND_COLOR; the two never clash because this one is read only
	 * inside the objectformatter object and the other only inside sourceview.
	 */
	public static final String KEY_OBJECT_BACKGROUND_COLOR = "backgroundcolor";
	public static final String KEY_BORDER_COLOR = "bordercolor";
	public static final String KEY_BORDER_WIDTH = "borderwidth";
	public static final String KEY_DISPLAY_DEFAULT_IMAGE = "displaydefaultimage";
	public static final String KEY_DEFAULT_IMAGE_URL = "defaultimageurl";
	public static final String KEY_OBJECT_TYPES = "objecttypes";
	public static final String KEY_TYPE = "type";
	public static final String KEY_IMAGE_URL = "imageurl";
	
	/**
	 * Event names serve as keys both in eventHandlers and in the inherited settings properties;
	 * registerEventHandler attaches listeners for only the document-loaded and character-count
	 * events.
	 */
	public static final String EVENT_ON_CHARACTER_COUNT_CHANGED = "ONCHARACTERCOUNTCHANGED";
	public static final String EVENT_ON_DOCUMENT_LOADED = "ONDOCUMENTLOADED";
	public static final String EVENT_ON_EDITOR_LOADED = "ONEDITORLOADED";
	public static final String EVENT_ON_PASTE = "ONPASTE";
	public static final String EVENT_ON_CARET_UPDATE = "ONCARETUPDATE";
	public static final String EVENT_ON_OBJECT_SELECTED = "ONOBJECTSELECTED";
	public static final String EVENT_ON_CHANGE_ACCEPTED = "ONCHANGEACCEPTED";
	public static final String EVENT_ON_CHANGE_REJECTED = "ONCHANGEREJECTED";
	public static final String EVENT_ON_COMPARISON_MODE_STARTED = "ONCOMPARISONMODESTARTED";
	public static final String EVENT_ON_COMPARISON_MODE_ENDED = "ONCOMPARISONMODEENDED";
	public static final String EVENT_ON_ALL_CHANGES_ACCEPTED = "ONALLCHANGESACCEPTED";
	public static final String EVENT_ON_ALL_CHANGES_REJECTED = "ONALLCHANGESREJECTED";
	
	/**
	 * Same strings as KEY_MAX_SIZE and KEY_CONVERT, so they read the same entries of a file
	 * management option.
	 */
	public static final String KEY_FILE_MAX_SIZE = "maxsize";
	public static final String KEY_FILE_CONVERT = "convert";
	public static final String EVENT_ON_CONVERT_FINISHED = "ONCONVERTFINISHED";
		
	public static final int DEFAULT_LIMIT = 10000;
	public static final boolean DEFAULT_FLAG = false;

	public static final String CONFIG_PROPERTY = "CONFIG";
	public static final String UI_CONFIG_PROPERTY = "UICONFIG";
	/**
	 * The name of the log-level property.
	 */
	public static final String LOG_LEVEL_PROPERTY = "LOGLEVEL";

	public static final String TEMPLATE_URL_PROPERTY = "TEMPLATEURL";

	public static final String TEMPLATE_URL_BASE_PROPERTY = "TEMPLATEURLBASEURL";

	public static final String TEMPLATE_PROPERTY = "TEMPLATE";

	public static final String DEFAULT_BASE_URL_PROPERTY = "DEFAULTBASEURL";

	public static final String CONTEXT_MENU_STYLESHEET_PROPERTY = "CONTEXTMENUSTYLESHEET";

	public static final String CROSS_REFERENCE_STYLESHEET_PROPERTY = "CROSSREFERENCESTYLESHEET";

	public static final String CROSS_REFERENCES_STYLESHEET_PROPERTY = "CROSSREFERENCESSTYLESHEET";

	public static final String IN_PLACE_TOOLBAR_STYLESHEET_PROPERTY = "INPLACETOOLBARSTYLESHEET";

	public static final String CUSTOM_JAVA_ICON_PROPERTY = "CUSTOMJAVAICON";

	public static final String WIDTH_PROPERTY = "WIDTH";

	public static final String HEIGHT_PROPERTY = "HEIGHT";

	public static final String LICENSE_KEY_PROPERTY = "LICENSEKEY";

	public static final String ACTION_MAP_PROPERTY = "ACTIONMAP";

	public static final String REPLACE_IMAGE_SIZE_PROPERTY = "REPLACEIMAGESIZE";

	public static final String AUTHOR_PROPERTY = "AUTHOR";

	public static final String UID_PREFIX_PROPERTY = "UIDPREFIX";

	public static final String HEADER_FOOTER_PLACEHOLDER_STYLESHEET_PROPERTY = "HEADERFOOTERPLACEHOLDERSTYLESHEET";

	/**
	 * Almost every method goes through this reference for the logger, user preferences or UI
	 * parts, so it must be non-null for the object to be used.
	 */
	private Editor editor = null;

	/**
	 * Starts as an empty object, so getConfig never returns null before a configuration is set,
	 * unless setConfig is passed null.
	 */
	private JSONObject config = new JSONObject();

	/**
	 * Maps each engine name, in configuration order, to its languages in order, each mapped to a
	 * small map with "dictionary" and "version"; thesauri has the same shape.
	 */
	private LinkedHashMap<String, LinkedHashMap<String, HashMap<String, String>>> spellCheckers = new LinkedHashMap<String, LinkedHashMap<String, HashMap<String, String>>>();
	private LinkedHashMap<String, LinkedHashMap<String, HashMap<String, String>>> thesauri = new LinkedHashMap<String, LinkedHashMap<String, HashMap<String, String>>>();

	private String logLevel = LOG_LEVEL_INFO;

	/**
	 * A null token means selection tokens are off; any non-null value, even an empty string, means
	 * they are on.
	 */
	private String selectionToken;

	private String documentMode = DEFAULT_DOCUMENT_MODE;

	/**
	 * Null until parseActionConfig succeeds; getMenuJSON and getShortcuts then hand out this same
	 * object.
	 */
	private JSONObject actionConfig = null;

	private String defaultFont = "";
	private boolean fontFallbackEnabled = true;

	private String customStyleSheet = "";

	private String localeTag = "";

	private String helpUrl = "";

	private boolean showContainerGridDefault = false;
	private boolean showTableGridDefault = false;
	private boolean showMarkersDefault = false;
	private boolean showSemanticElementsDefault = false;

	/**
	 * Holds one of the JXMLComponent page mode constants; setPageSides maps the configured text to
	 * it.
	 */
	private int pageSides = JXMLComponent.PAGE_MODE_CONTINUOUS;
	private int annotationMode = CommentListStyleRange.DISPLAY_MODE_INLINE;

	/**
	 * A null path makes checkLicense fall back to "licensekey.xml".
	 */
	private String licenseKeyPath = null;
	/**
	 * Null until checkLicense runs, so isLicensed and isTrackChangesEnabled must not be called
	 * before it.
	 */
	private LicenseInfo license = null;

	private String oemServletPath = "";

	private int maxRecentFiles = 0;
	private int selectedIndex = 0;

	private boolean automaticCanvasSize = false;
	private boolean pageCountArea = false;
	private boolean inPlaceToolbarEnabled = false;
	private boolean userPreferencesEnabled = true;
	private boolean requestFocusOnLoad = true;

	/**
	 * 30000 milliseconds, that is 30 seconds, until a value is set through setIdleTimeoutMillis.
	 */
	private long idleTimeoutMillis = 30000;

	private int sourceFontSize = 12;
	private String fontFamily = "Courier New";
	private String backgroundColorHex = "FFFFFF";
	private String foregroundColorHex = "000000";

	/**
	 * Built by startDemoTimer and cleared by stopTimer; it fires once, since its action stops it
	 * first.
	 */
	private Timer timer;
	private boolean autoSaveEnabled = false;
	private String autoSaveMethod = "";
	private String autoSaveDestination = "";
	/**
	 * Only positive values replace this default of 10, as setAutoSaveInterval ignores zero and
	 * negatives.
	 */
	private int autoSaveInterval = 10;

	private boolean autoCorrectEnabled = false;

	private boolean sentenceStartUppercase = true;
	private boolean cellStartUppercase = true;
	private boolean wordStartCapsLock = true;
	private boolean autoHyperlinking = true;
	private boolean expressionReplacer = true;

	/**
	 * When set, getSpecialCharacters returns these instead of the custom characters.
	 */
	private char[] presetSymbols = null;
	/**
	 * A non-empty value here takes priority over the first configured language in
	 * getDefaultSpellCheckerLanguage and getDefaultThesaurusLanguage.
	 */
	private String defaultLanguage = null;

	private boolean showLineNumbers = true;

	private boolean documentPalette = false;
	private int zoomMode = JXMLComponent.ZOOM_MODE_USER_DEFINED;
	private boolean autoSpellcheck = true;

	private boolean rulerEnabled = false;
	private String rulerUnit = "cm";

	private boolean showStatusBar = false;
	private boolean showWatermark = true;

	private JSONObject presetCorrections = null;

	/**
	 * applyConfig adds to this set and never clears it, so blocks from repeated setConfig calls
	 * accumulate.
	 */
	private HashSet<String> unicodeBlocks = new HashSet<String>();
	private JSONArray customCharacters = null;

	/**
	 * Stays null until a file management option with a "convert" entry is read.
	 */
	private HashMap<String, String> fileManagementSettings = null;
	private HashMap<String,String> fontList = null;
	
	/**
	 * Maps an object type to its image URL; stays null until an objecttypes entry with a type is
	 * read.
	 */
	private HashMap<String,String> objectTypes = null;
	
	private boolean useSystemFonts = false;
	
	/**
	 * These defaults are replaced only when the objectformatter section gives its own background
	 * and border colours.
	 */
	private Color backgroundColor = new Color( Integer.parseInt("EBEAEA", 16) );
	private Color foregroundColor = new Color( Integer.parseInt("222222", 16) );
	private int borderWidth = 1;
	private boolean displayDefaultImage = true;
	/**
	 * Resolved as a resource next to FilterCriteria; a configured defaultimageurl replaces it,
	 * resolved against the editor's code base.
	 */
	private URL defaultImageUrl = URLToolkit.getResource( FilterCriteria.class, "object-placeholder.png");

	/**
	 * Package-private so code in this package can fill it; holds applet parameters, each as a JSON
	 * object when its text parses as one and otherwise as plain text.
	 */
	JSONObject properties2 = new JSONObject();
	
	/**
	 * Skips null values entirely, so a missing parameter leaves no key behind instead of a null
	 * entry.
	 */
	void putProperty(final String name, final String value) {
		if (null != value) {
			try {
				// A value such as {"a":1} is stored as a nested object; a value such as plain text
				// fails to parse and is stored as the string in the catch.
				properties2.put(name, new JSONObject(value));
			} catch (final JSONException e) {
				properties2.put(name, value);
			}
		}
	}

	/**
	 * Returns the live object, so callers see later putProperty calls and their own changes affect
	 * this configuration.
	 */
	public JSONObject getProperties() {
		return properties2;
	}
	
	/**
	 * Replaces the whole configuration and applies it at once; keys the new object lacks keep
	 * whatever value an earlier configuration or setter left.
	 */
	public void setConfig(JSONObject config) {
		this.config = config;
		applyConfig();
	}
	
	public JSONObject getConfig() {
		return config;
	}
	
	/**
	 * Only the editor is kept; every setting keeps its field default until a configuration,
	 * parameter or setter changes it.
	 */
	public EditorConfiguration(Editor editor) {
		this.editor = editor;
	}

	/**
	 * Accepts the configuration as text, possibly wrapped in parentheses and with HTML-escaped
	 * apostrophes, and applies it through setConfig.
	 */
	public void loadConfig(String config) {
		// cut off the parentheses if we have to
		if (config.startsWith("(")) {
			// Drops the first and last characters, so "({...})" becomes "{...}"; it assumes the
			// closing parenthesis is the last character.
			config = config.substring(1, config.length() - 1);
		}

		JSONObject configuration = null;
		try {
			// Turns the numeric entity for an apostrophe back into the character before parsing,
			// so escaped single quotes inside values survive.
			config = config.replaceAll("&#39;", "'");
			configuration = new JSONObject(config);
			setConfig(configuration);
			// The parsed configuration is logged with an indent of 4 only at the finest level,
			// after it has been applied.
			editor.getLogger().finest(
					configuration.toString(4));
		} catch (JSONException e) {
			// On invalid JSON the stack trace is printed and the previous configuration stays in
			// force, since setConfig is never reached.
			e.printStackTrace();
		}
	}

	/**
	 * Stopping and dropping the timer keeps the demo action from running; calling this with no
	 * timer does nothing.
	 */
	public void stopTimer() {
		if (timer != null) {
			timer.stop();
			timer = null;
		}
	}

	@Override
	public void setLocation(String newLocation) {
		editor.getLogger().config("defaultBaseURL set to " + newLocation);
		// location is the inherited field; the new value is logged at config level before it is
		// stored.
		location = newLocation;
	}

	public boolean isShowStatusBar() {
		return showStatusBar;
	}
	
	public boolean isShowWatermark() {
		return showWatermark;
	}

	public boolean isShowLineNumbers() {
		return showLineNumbers;
	}

	public void setShowLineNumbers(boolean showLineNumbers) {
		this.showLineNumbers = showLineNumbers;
	}

	public void setShowStatusBar(boolean showStatusBar) {
		this.showStatusBar = showStatusBar;
	}
	
	public void setShowWatermark(boolean showWatermark) {
		this.showWatermark=showWatermark;
	}

	public String getLogLevel() {
		return logLevel;
	}
	
	public void setLogLevel(String logLevel) {
		editor.getLogger().config("LogLevel set to " + logLevel);
		this.logLevel = logLevel;
	}

	public void setUrlManager(URLManager urlManager) {
		// The URL manager is not kept here; it is set on and read back from the XML component's
		// view root, so the editor's component must exist first.
		editor.getXMLComponent().getViewRoot().setURLStreamHandler(urlManager);
	}
	
	public URLManager getUrlManager() {
		return editor.getXMLComponent().getViewRoot()
				.getURLStreamHandler();
	}

	/**
	 * Turning on keeps an existing token and only creates an empty one when none exists; turning
	 * off discards the token.
	 */
	void setSelectionTokenEnabled(boolean enabled) {
		if (!enabled) {
			selectionToken = null;
		} else if (null == selectionToken) {
			selectionToken = "";
		}
	}

	public void setSelectionToken(String selectionToken) {
		// While tokens are off (null) every call is ignored, so setSelectionTokenEnabled(true) has
		// to come first.
		if (null == this.selectionToken) {
			return;
		}
		// A null token while tokens are on is stored as an empty string, so the feature stays
		// switched on.
		if (null == selectionToken) {
			selectionToken = "";
		}
		this.selectionToken = selectionToken;
	}
	
	String getSelectionToken() {
		return selectionToken;
	}
	
	public void setDocumentMode(String documentMode) {
		this.documentMode = documentMode;
	}
	
	public String getDocumentMode() {
		return documentMode;
	}
	
	/**
	 * Looks up the dictionary of one language of one engine; the language key is the "language"
	 * value from the configuration, or "languageN" where it was missing.
	 */
	public String getSpellCheckerDictionary(String spellCheckerEngine,
			String dictionary) {
		// getSpellCheckerLanguages never returns null, so for an unknown engine this check passes
		// and the language lookup in an empty map yields null.
		if (getSpellCheckerLanguages(spellCheckerEngine) != null) {
			if (getSpellCheckerLanguages(spellCheckerEngine).get(dictionary) != null) {
				if (getSpellCheckerLanguages(spellCheckerEngine).get(dictionary)
						.get(KEY_DICTIONARY) != null) {
					return getSpellCheckerLanguages(spellCheckerEngine).get(
							dictionary).get(KEY_DICTIONARY);
				}
			}
		}
		return null;
	}

	public String getThesaurusDictionary(String thesaurusEngine, String dictionary) {
		if (getThesaurusLanguages(thesaurusEngine) != null) {
			if (getThesaurusLanguages(thesaurusEngine).get(dictionary) != null) {
				if (getThesaurusLanguages(thesaurusEngine).get(dictionary).get(
						KEY_DICTIONARY) != null) {
					return getThesaurusLanguages(thesaurusEngine).get(
							dictionary).get(KEY_DICTIONARY);
				}
			}
		}

		return null;
	}
	
	/**
	 * A second engine with the same name replaces the first one's languages but keeps the first
	 * one's place in insertion order.
	 */
	public void putSpellChecker(String spellCheckerEngine, LinkedHashMap<String, HashMap<String, String>> spellCheckerLanguages) {
		spellCheckers.put(spellCheckerEngine, spellCheckerLanguages);
	}
	
	public void putThesaurus(String thesaurusEngine, LinkedHashMap<String, HashMap<String, String>> thesaurusLanguages) {
		thesauri.put(thesaurusEngine, thesaurusLanguages);
	}

	/**
	 * Same lookup path as getSpellCheckerDictionary, reading the "version" entry instead.
	 */
	public String getSpellCheckerVersion(String spellCheckerEngine,
			String dictionary) {
		if (getSpellCheckerLanguages(spellCheckerEngine) != null) {
			if (getSpellCheckerLanguages(spellCheckerEngine).get(dictionary) != null) {
				if (getSpellCheckerLanguages(spellCheckerEngine).get(dictionary)
						.get(KEY_VERSION) != null) {
					return getSpellCheckerLanguages(spellCheckerEngine).get(
							dictionary).get(KEY_VERSION);
				}
			}
		}
		return null;
	}
	
	public String getThesaurusVersion(String thesaurusEngine, String dictionary) {
		if (getThesaurusLanguages(thesaurusEngine) != null) {
			if (getThesaurusLanguages(thesaurusEngine).get(dictionary) != null) {
				if (getThesaurusLanguages(thesaurusEngine).get(dictionary).get(
						KEY_VERSION) != null) {
					return getThesaurusLanguages(thesaurusEngine).get(
							dictionary).get(KEY_VERSION);
				}
			}
		}
		return null;
	}
	
	/**
	 * An unknown engine gets a new empty map each call, so adding to the returned map has no
	 * effect on the stored engines.
	 */
	public LinkedHashMap<String, HashMap<String, String>> getSpellCheckerLanguages(String spellCheckerEngine) {
		if (spellCheckers.get(spellCheckerEngine) != null) {
			return spellCheckers.get(spellCheckerEngine);
		}
		
		return new LinkedHashMap<String, HashMap<String,String>>();
	}
	
	public LinkedHashMap<String, HashMap<String, String>> getThesaurusLanguages(String thesaurusEngine) {
		if (thesauri.get(thesaurusEngine) != null) {
			return thesauri.get(thesaurusEngine);
		}
		
		return new LinkedHashMap<String, HashMap<String,String>>();
	}
	
	/**
	 * spellCheckers is a LinkedHashMap, so the first name is the engine listed first in the
	 * configuration; null when none is configured.
	 */
	public String getFirstSpellCheckerName() {
		Iterator<String> iterator = spellCheckers.keySet().iterator();
		
		if (iterator.hasNext()) {
			return iterator.next();
		}
		
		return null;
	}
	
	public String getFirstThesaurusName() {
		Iterator<String> iterator = thesauri.keySet().iterator();
		
		if (iterator.hasNext()) {
			return iterator.next();
		}
		
		return null;
	}
	
	/**
	 * Returns null when no engine is configured, even when a default language is set.
	 */
	public String getDefaultSpellCheckerLanguage() {
		LinkedHashMap<String, HashMap<String,String>> languageMap = spellCheckers.get(getFirstSpellCheckerName());
		
		if (languageMap != null) {
			// A configured default language wins even when the first engine has no entry for it;
			// otherwise the first key of the first engine's map is returned.
			if (getDefaultLanguage() != null && getDefaultLanguage().length() > 0) {
				return getDefaultLanguage();
			}
			Iterator<String> languageIterator = languageMap.keySet().iterator();
			
			if (languageIterator.hasNext()) {
				return languageIterator.next();
			}
		}
		
		return null;
	}
	
	/**
	 * Same rules as getDefaultSpellCheckerLanguage, applied to the first thesaurus engine.
	 */
	public String getDefaultThesaurusLanguage() {
		LinkedHashMap<String, HashMap<String,String>> languageMap = thesauri.get(getFirstThesaurusName());
		
		if (languageMap != null) {
			if (getDefaultLanguage() != null && getDefaultLanguage().length() > 0) {
				return getDefaultLanguage();
			}
			Iterator<String> languageIterator = languageMap.keySet().iterator();
			
			if (languageIterator.hasNext()) {
				return languageIterator.next();
			}
		}
		
		return null;
	}

	public String getDefaultLanguage() {
		return defaultLanguage;
	}

	public void setDefaultLanguage(String language) {
		defaultLanguage = language;
	}

	/**
	 * Strips surrounding parentheses the same way loadConfig does and stores the parsed object as
	 * the action configuration.
	 */
	public void parseActionConfig(String config) {
		// cut off the parentheses if we have to
		if (config.startsWith("(")) {
			config = config.substring(1, config.length() - 1);
		}

		try {
			actionConfig = new JSONObject(config);
		} catch (JSONException e) {
			// On invalid JSON the previous actionConfig is kept, and a severe message is logged
			// after the stack trace.
			e.printStackTrace();
			editor.getLogger().severe("The ActionConfig is not a valid JSONObject.");
		}
	}

	public void setAutomaticCanvasSize(boolean newValue) {
		this.automaticCanvasSize = newValue;
	}

	public boolean isAutomaticCanvasSize() {
		return automaticCanvasSize;
	}

	public void setInPlaceToolbarEnabled(boolean inPlaceToolbarEnabled) {
		this.inPlaceToolbarEnabled = inPlaceToolbarEnabled;
	}

	public boolean isInPlaceToolbarEnabled() {
		return inPlaceToolbarEnabled;
	}

	public void setUserPreferencesEnabled(boolean userPreferencesEnabled) {
		this.userPreferencesEnabled = userPreferencesEnabled;
	}

	public boolean isUserPreferencesEnabled() {
		return userPreferencesEnabled;
	}

	public JSONObject getActionConfig() {
		return actionConfig;
	}

	public void setCustomStyleSheet(String customStyleSheet) {
		this.customStyleSheet = customStyleSheet;
	}

	public String getCustomStyleSheet() {
		return customStyleSheet;
	}
	
	public HashSet<String> getUnicodeBlocks() {
		return unicodeBlocks;
	}
	
	public void setUnicodeBlocks(HashSet<String> unicodeBlocks) {
		this.unicodeBlocks = unicodeBlocks;
	}

	public JSONArray getCustomCharacters() {
		return customCharacters;
	}

	public void setCustomCharacters(JSONArray customCharacters) {
		this.customCharacters = customCharacters;
	}

	public void setLocaleTag(String localeTag) {
		this.localeTag = localeTag;
	}

	public String getLocaleTag() {
		return localeTag;
	}

	public void setHelpUrl(String helpUrl) {
		this.helpUrl = helpUrl;
	}

	public String getHelpUrl() {
		return helpUrl;
	}

	public void setDefaultFont(String defaultFont) {
		this.defaultFont = defaultFont;
	}

	public void setMaxRecentFiles(int maxRecentFiles) {
		this.maxRecentFiles = maxRecentFiles;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	
	public int getMaxRecentFiles() {
		return maxRecentFiles;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setAutoCorrectEnabled(boolean autoCorrectEnabled) {
		this.autoCorrectEnabled = autoCorrectEnabled;
	}

	public boolean isAutoCorrectEnabled() {
		return autoCorrectEnabled;
	}

	public void setAutoHyperlinking(boolean autoHyperlinking) {
		this.autoHyperlinking = autoHyperlinking;
	}

	public boolean isAutoHyperlinking() {
		return autoHyperlinking;
	}

	public void setCellStartUppercase(boolean cellStartUppercase) {
		this.cellStartUppercase = cellStartUppercase;
	}

	public boolean isCellStartUppercase() {
		return cellStartUppercase;
	}

	public void setExpressionReplacer(boolean expressionReplacer) {
		this.expressionReplacer = expressionReplacer;
	}

	public boolean isExpressionReplacer() {
		return expressionReplacer;
	}

	public void setSentenceStartUppercase(boolean sentenceStartUppercase) {
		this.sentenceStartUppercase = sentenceStartUppercase;
	}

	public boolean isSentenceStartUppercase() {
		return sentenceStartUppercase;
	}

	public void setWordStartCapsLock(boolean wordStartCapsLock) {
		this.wordStartCapsLock = wordStartCapsLock;
	}

	public boolean isWordStartCapsLock() {
		return wordStartCapsLock;
	}

	public String getDefaultFont() {
		return defaultFont;
	}

	public void setShowContainerGridDefault(boolean showContainerGridDefault) {
		this.showContainerGridDefault = showContainerGridDefault;
	}

	/**
	 * A stored user preference overrides the configured default; a preference that is not a
	 * boolean prints its stack trace and falls back to the default.
	 */
	public boolean isShowContainerGrid() {
		JSONObject preferences = editor.getUserPreferences();
		if (preferences != null && preferences.has("show-container-grid-state")) {
			try {
				return preferences.getBoolean("show-container-grid-state");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return showContainerGridDefault;
	}

	public void setShowTableGridDefault(boolean showTableGridDefault) {
		this.showTableGridDefault = showTableGridDefault;
	}

	/**
	 * Same override rule as isShowContainerGrid, under the "show-table-grid-state" preference.
	 */
	public boolean isShowTableGrid() {
		JSONObject preferences = editor.getUserPreferences();
		if (preferences != null && preferences.has("show-table-grid-state")) {
			try {
				return preferences.getBoolean("show-table-grid-state");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return showTableGridDefault;
	}

	public void setShowMarkersDefault(boolean showMarkersDefault) {
		this.showMarkersDefault = showMarkersDefault;
	}

	public void setShowSemanticElementsDefault(boolean showSemanticElementsDefault) {
		this.showSemanticElementsDefault = showSemanticElementsDefault;
	}

	/**
	 * Same override rule, under the "show-marks-state" preference.
	 */
	public boolean isShowMarkers() {
		JSONObject preferences = editor.getUserPreferences();
		if (preferences != null && preferences.has("show-marks-state")) {
			try {
				return preferences.getBoolean("show-marks-state");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return showMarkersDefault;
	}

	/**
	 * Same override rule, under "show-semantic-elements-state"; the default here is set only
	 * through setShowSemanticElementsDefault, not by applyConfig.
	 */
	public boolean isShowSemanticElements() {
		JSONObject preferences = editor.getUserPreferences();
		if (preferences != null && preferences.has("show-semantic-elements-state")) {
			try {
				return preferences.getBoolean("show-semantic-elements-state");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
		return showSemanticElementsDefault;
	}

	public void setAutoSpellcheck(boolean autoSpellcheck) {
		this.autoSpellcheck = autoSpellcheck;
	}

	/**
	 * Same override rule; the fallback is the value set by setAutoSpellcheck or the
	 * enableautospellcheck section.
	 */
	public boolean isAutoSpellcheck() {
		JSONObject preferences = editor.getUserPreferences();
		if (preferences != null && preferences.has("auto-spellcheck-state")) {
			try {
				return preferences.getBoolean("auto-spellcheck-state");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return autoSpellcheck;
	}
	
	public Color getBackgroundColor() {
		return backgroundColor;
	}
	
	public void setBackgroundColor( Color backgroundColor ) {
		this.backgroundColor = backgroundColor;
	}
	
	public Color getForegroundColor() {
		return foregroundColor;
	}

	public void setForegroundColor(Color foregroundColor) {
		this.foregroundColor = foregroundColor;
	}
	
	public int getBorderWidth() {
		return borderWidth;
	}
	
	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	public boolean isDisplayDefaultImage() {
		return displayDefaultImage;
	}
	
	public void setDisplayDefaultImage(boolean displayDefaultImage) {
		this.displayDefaultImage = displayDefaultImage;
	}
	
	public URL getDefaultImageUrl() {
		return defaultImageUrl;
	}
	
	public void setDefaultImageUrl(URL defaultImageUrl) {
		this.defaultImageUrl = defaultImageUrl;
	}

	public HashMap<String,String> getObjectTypes() {
		return objectTypes;
	}
	
	public void setObjectTypes(HashMap<String,String> objectTypes) {
		this.objectTypes = objectTypes;
	}
	
	/**
	 * Case-insensitive: "SingleSided" selects single-sided, "doublesided" double-sided, and any
	 * other text, including an empty string, selects continuous; a null argument throws.
	 */
	public void setPageSides(String pageSides) {
		if (pageSides.equalsIgnoreCase("singlesided")) {
			this.pageSides = JXMLComponent.PAGE_MODE_SINGLE_SIDED; 
		} else if (pageSides.equalsIgnoreCase("doublesided")) {
			this.pageSides = JXMLComponent.PAGE_MODE_DOUBLE_SIDED; 
		} else {
			this.pageSides = JXMLComponent.PAGE_MODE_CONTINUOUS;
		}
	}
	
	public int getPageSides() {
		return pageSides;
	}

	/**
	 * "windowwidth" and "windowheight" (any case) select those modes; any other text is read as a
	 * number, so "150" gives 150 and "abc" gives the user-defined mode.
	 */
	public void setZoomMode(String zoomMode) {
		if (zoomMode.equalsIgnoreCase("windowwidth")) {
			this.zoomMode = JXMLComponent.ZOOM_MODE_WINDOW_WIDTH;
		} else if (zoomMode.equalsIgnoreCase("windowheight")) {
			this.zoomMode = JXMLComponent.ZOOM_MODE_WINDOW_HEIGHT;
		} else {
			try {
				// A number such as "-1" is stored as it is, without a range check.
				this.zoomMode = Integer.parseInt(zoomMode);
			} catch (Exception e) {
				this.zoomMode = JXMLComponent.ZOOM_MODE_USER_DEFINED;
			}
		}
	}

	public int getZoomMode() {
		return zoomMode;
	}

	public long getIdleTimeoutMillis() {
		return idleTimeoutMillis;
	}

	/**
	 * Parses the text as milliseconds; text that is not a whole number throws
	 * NumberFormatException to the caller, leaving the old value.
	 */
	public void setIdleTimeoutMillis(String idleTimeoutMillis) {
		this.idleTimeoutMillis = Long.parseLong(idleTimeoutMillis);
	}
	

	/**
	 * Only "bubbles" (any case) selects bubbles; "inline" and any other text select inline; a null
	 * argument throws.
	 */
	public void setAnnotationMode(String annotationMode) {
		if (annotationMode.equalsIgnoreCase("bubbles")) {
			this.annotationMode = CommentListStyleRange.DISPLAY_MODE_BUBBLES; 
		} else if (annotationMode.equalsIgnoreCase("inline")) {
			this.annotationMode = CommentListStyleRange.DISPLAY_MODE_INLINE; 
		} else {
			this.annotationMode = CommentListStyleRange.DISPLAY_MODE_INLINE;
		}
	}
	
	/**
	 * The "show-annotations-state" preference is read as an int and overrides the configured mode;
	 * a value that is not an int falls back to the configured mode.
	 */
	public int getAnnotationModePreference() {
		JSONObject preferences = editor.getUserPreferences();
		if (preferences != null && preferences.has("show-annotations-state")) {
			try {
				return preferences.getInt("show-annotations-state");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return annotationMode;
	}

	public boolean isLicensed() {
		// Requires checkLicense to have run; before that license is null.
		return getLicense().isValid();
	}

	public void setLicenseKeyPath(String path) {
		licenseKeyPath = path;
	}

	public String getLicenseKeyPath() {
		return licenseKeyPath;
	}
	
	public void setSourceFontSize(int sourceFontSize) {
		this.sourceFontSize = sourceFontSize;
	}
	
	public int getSourceFontSize() {
		return sourceFontSize;
	}
	
	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}
	
	public String getFontFamily() {
		return fontFamily;
	}

	public void setBackgroundColorHex(String backgroundColorHex) {
		this.backgroundColorHex = backgroundColorHex;
	}
	
	public String getBackgroundColorHex() {
		return backgroundColorHex;
	}
	
	public void setForegroundColorHex(String foregroundColorHex) {
		this.foregroundColorHex = foregroundColorHex;
	}
	
	public String getForegroundColorHex() {
		return foregroundColorHex;
	}
	
	public void setPresetCorrections(JSONObject presetCorrections) {
		this.presetCorrections = presetCorrections;
	}
	
	public JSONObject getPresetCorrections() {
		return presetCorrections;
	}

	public void checkLicense() {
		// Without a configured path the licence is read from "licensekey.xml".
		if (licenseKeyPath == null) {
			licenseKeyPath = "licensekey.xml";
		}
		license = new LicenseInfo(getLicenseKeyPath(), editor);

		// Any licence type other than 3 logs the licence message and a warning and builds the demo
		// timer; type 3 builds no timer.
		if (license.getLicenseType() != 3) {
			editor.getLogger().warning(
					license.getMessage());
			editor.getLogger().warning("edit-on NG will enter demo mode in 300 seconds.");
			startDemoTimer();
		}
	}
	
	public LicenseInfo getLicense() {
		return license;
	}
	
	public Timer getTimer() {
		return timer;
	}
	
	/**
	 * Builds, but does not start, a one-shot timer that after 300000 ms (300 seconds) disables the
	 * editor and replaces its content with an information panel.
	 */
	public void startDemoTimer() {
		if (license == null) {
			editor.getLogger().info("No license key was set.");
			editor.getLogger().info("edit-on NG will enter demo mode in 300 seconds.");
		}
		
		ActionListener taskPerformer = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// The timer is stopped first so the action runs once, even though a Swing Timer
				// repeats by default.
				timer.stop();
				// Clearing the inherited wrapping flag makes isReady return false from here on.
				setWrapping(false);
				editor.getXMLComponent().setEnabled(false);
				
				// The information panel is given a preferred size of 500 by 200 pixels.
				Dimension dialogDimension = new Dimension();
				int dialogHeight = 200;
				int dialogWidth = 500;
				dialogDimension.width = dialogWidth;
				dialogDimension.height = dialogHeight;
				
				JPanel autoScrollPanel = new JPanel();
				autoScrollPanel.setLayout(new BoxLayout(autoScrollPanel, BoxLayout.Y_AXIS));
				autoScrollPanel.setBorder(new EmptyBorder(1,1,1,1));
				autoScrollPanel.setBackground(java.awt.Color.GRAY);
				autoScrollPanel.setOpaque(true);
				JScrollPane scroller = new JScrollPane(autoScrollPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				// Everything in the editor's content pane is removed and replaced by a scroll pane
				// holding the information panel.
				editor.getContentPane().removeAll();
				editor.getContentPane().add(scroller);

				InfoDialog infoDialog = new InfoDialog(editor, false, true);
				Container panel = infoDialog.getContentPane();
			    panel.setPreferredSize(dialogDimension);
				autoScrollPanel.add(panel);

			    // The document is closed and the document manager reset before the content pane is
			    // validated, so the new panel is laid out on an emptied editor.
			    editor.getXMLComponent().close();
			    editor.getDocumentManager().reset();
				editor.getContentPane().validate();
				
			}
		};
		
		this.timer = new Timer(300000, taskPerformer );
	}

	public String getOemServletPath() {
		return oemServletPath;
	}
	
	public void setOemServletPath(String oemServletPath) {
		this.oemServletPath = oemServletPath;
	}

	/**
	 * Private: in this class only the autosave section of applyConfig sets it.
	 */
	private void setAutoSaveEnabled(boolean autoSaveEnabled) {
		this.autoSaveEnabled = autoSaveEnabled;
	}
	
	public boolean isAutoSaveEnabled() {
		return autoSaveEnabled;
	}
	
	/**
	 * Private: only the enablefontfallback section of applyConfig sets it.
	 */
	private void setFontFallbackEnabled(boolean fontFallbackEnabled) {
		this.fontFallbackEnabled = fontFallbackEnabled;
	}

	public boolean isFontFallbackEnabled() {
		return fontFallbackEnabled;
	}
	
	public boolean isPageCountArea() {
		return pageCountArea;
	}
	
	public void setPageCountArea(boolean pageCountArea) {
		this.pageCountArea = pageCountArea;
	}
	
	private void setAutoSaveMethod(String autoSaveMethod) {
		this.autoSaveMethod = autoSaveMethod;
	}

	public String getAutoSaveMethod() {
		return autoSaveMethod;
	}
	
	private void setAutoSaveDestination(String autoSaveDestination) {
		this.autoSaveDestination = autoSaveDestination;
	}
	
	public String getAutoSaveDestination() {
		return autoSaveDestination;
	}	
	
	private void setAutoSaveInterval(int autoSaveInterval) {
		// Zero or negative intervals are ignored, so autosave keeps its previous interval, 10 by
		// default.
		if (autoSaveInterval > 0 ) {
			this.autoSaveInterval = autoSaveInterval;
		}
	}
	
	public int getAutoSaveInterval() {
		return autoSaveInterval;
	}
	
	public void setPresetSymbols(char[] presetSymbols) {
		this.presetSymbols = presetSymbols;
	}
	
	public char[] getPresetSymbols() {
		return presetSymbols;
	}
	
	public boolean isRequestFocusOnLoad() {
		return requestFocusOnLoad;
	}
	
	public void setRequestFocusOnLoad(boolean requestFocusOnLoad) {
		this.requestFocusOnLoad = requestFocusOnLoad;
	}

	public void setDocumentPalette(boolean documentPalette) {
		this.documentPalette = documentPalette;
	}
	
	public boolean isDocumentPalette() {
		return documentPalette;
	}
	
	public void setUseSystemFonts(boolean useSystemFonts) {
		this.useSystemFonts = useSystemFonts;
	}
	public boolean isUseSystemFonts() {
		return useSystemFonts;
	}

	/**
	 * Null until a fontsettings section with a fontlist array is applied; with usesystemfonts set
	 * to true it stays unset.
	 */
	public HashMap<String, String> getFontList() {
		return fontList;
	}
	
	public void setFontList(HashMap<String, String> fontList) {
		this.fontList = fontList;
	}

	/**
	 * Null until applyConfig reads a file management option holding "convert"; the map holds
	 * maxsize, convert and, when given, ONCONVERTFINISHED.
	 */
	public HashMap<String, String> getFileManagementSettings() {
		return fileManagementSettings;
	}
	
	public boolean isRulerEnabled() {
		return rulerEnabled;
	}

	public void setRulerEnabled(boolean rulerEnabled) {
		this.rulerEnabled = rulerEnabled;
	}
	
	public String getRulerUnit() {
		return rulerUnit;
	}

	public void setRulerUnit(String rulerUnit) {
		this.rulerUnit = rulerUnit;
	}

	/**
	 * Each section sits in its own try block, so a bad section logs one error and the remaining
	 * sections are still applied; steps of a section that ran before the failure stay in effect.
	 */
	private void applyConfig() {
		JSONObject configuration = getConfig();
		
		try {
			// isNull is true both for a missing key and for an explicit JSON null, so either one
			// leaves the current value untouched.
			if (!configuration.isNull(KEY_MERGE_INSERTION)) {
				// The mergeinsertion boolean is kept in the inherited read-only flag.
				setReadOnly(configuration.getBoolean(KEY_MERGE_INSERTION));
			}
		} catch (Exception e) {
			reportSectionError(KEY_MERGE_INSERTION);
		}

		try {
			if (!configuration.isNull(KEY_PASTE_IMAGES_AS_BASE64)) {
				// The pasteimagesasbase64 boolean is kept in the inherited modified flag, which
				// isEncodeImages and getPasteImageHandling read back.
				setModified(configuration.getBoolean(KEY_PASTE_IMAGES_AS_BASE64));
			}
		} catch (Exception e) {
			reportSectionError(KEY_PASTE_IMAGES_AS_BASE64);
		}

		try {
			if (!configuration.isNull(KEY_IMPORT_IMAGES_IN_LEGACY_DOC_AS_BASE64)) {
				// The legacy import flag is kept in the inherited collapsed flag, which
				// getImportImageHandling reads back.
				setCollapsed(configuration.getBoolean(KEY_IMPORT_IMAGES_IN_LEGACY_DOC_AS_BASE64));
			}
		} catch (Exception e) {
			reportSectionError(KEY_IMPORT_IMAGES_IN_LEGACY_DOC_AS_BASE64);
		}

		try {
			if (!configuration.isNull(KEY_DEFAULT_LANGUAGE)) {
				setDefaultLanguage(configuration.getString(KEY_DEFAULT_LANGUAGE));
			}
		} catch (Exception e) {
			reportSectionError(KEY_DEFAULT_LANGUAGE);
		}

		try {
			// The flag is only read when present; a value that is not a boolean throws and is
			// reported as a section error.
			if (!configuration.isNull(KEY_WARN_EMPTY) && configuration.getBoolean(KEY_WARN_EMPTY)) {
				editor
						.getLogger()
						.severe(
								"Could not set config: the configuration object passed to the editor was empty. "
										+ "Falling back to default configuration.");
			}
		} catch (Exception e) {
			reportSectionError(KEY_WARN_EMPTY);
		}

		try {
			if (!configuration.isNull(KEY_SPELL_CHECKER)) {
				// The section must be an array; an object or string here throws and the whole
				// section is reported.
				JSONArray spellCheckers = configuration.getJSONArray(KEY_SPELL_CHECKER);

				LinkedHashMap<String, HashMap<String, String>> spellCheckerLanguages = new LinkedHashMap<String, HashMap<String, String>>();

				// Engines already stored stay stored when a later engine fails, as each is put in
				// place at the end of its own iteration.
				for (int i = 0; i < spellCheckers.length(); i++) {
					// One map is reused for all engines; clearing it at the start of each
					// iteration keeps one engine's languages out of the next.
					spellCheckerLanguages.clear();
					String engineName = spellCheckers.getJSONObject(i)
							.getJSONObject(KEY_OPTIONS).getString(KEY_ENGINE);

					// The cache capacity is optional: without the key it is null and is still
					// stored under "cachecapacity".
					String cacheCapacity = spellCheckers.getJSONObject(i)
							.getJSONObject(KEY_OPTIONS).has(KEY_CACHE_CAPACITY) ?
							spellCheckers.getJSONObject(i)
							.getJSONObject(KEY_OPTIONS).getString(KEY_CACHE_CAPACITY) : null;
					
					JSONArray languages = spellCheckers.getJSONObject(i)
							.getJSONArray(KEY_LANGUAGES);
					
					HashMap<String, String> languageMap = new HashMap<String, String>();
					for (int x = 0; x < languages.length(); x++) {
						// A language entry without "language" is named by its index, so the third
						// entry (x = 2) becomes "language2".
						String languageName = languages.getJSONObject(x).has(KEY_LANGUAGE) ? 
								languages.getJSONObject(x).getString(KEY_LANGUAGE) : null;
						// dictionary and version are both required; a missing one throws and ends
						// the whole spell checker section.
						languageMap.put(KEY_DICTIONARY, languages.getJSONObject(x)
								.getString(KEY_DICTIONARY));
						languageMap.put(KEY_VERSION, languages.getJSONObject(x)
								.getString(KEY_VERSION));

						if (languageName == null) {
							languageName = "language" + String.valueOf(x);
						}
						
						// languageMap is reused for every language, so the clone gives each
						// language its own copy; otherwise all languages would share the last
						// dictionary and version.
						spellCheckerLanguages.put(languageName, (HashMap<String, String>) languageMap
								.clone());
					}
					
					// the cache capacity is stored as a plain string next to the language entries
					((LinkedHashMap) spellCheckerLanguages).put("cachecapacity", cacheCapacity);
					// A clone is stored, so later puts into spellCheckerLanguages do not change
					// what an engine already holds. The map itself is cleared for each engine, so
					// each engine's clone holds only its own entries.
					this.putSpellChecker(engineName, (LinkedHashMap<String, HashMap<String, String>>) spellCheckerLanguages.clone());
				}
			}

		} catch (Exception e) {
			reportSectionError(KEY_SPELL_CHECKER);
		}
		
		try {
			if (!configuration.isNull(KEY_PRESET_SYMBOLS)) {
				JSONArray presets = configuration.getJSONArray(KEY_PRESET_SYMBOLS);
				// The array is replaced on each call and sized to the JSON array, so an empty
				// array gives an empty symbol table rather than null.
				presetSymbols = new char[presets.length()];
				
				for (int i = 0; i < presets.length(); i++) {
					// Each entry is a decimal code, so "65" becomes the char 'A'; a value that is
					// not a decimal integer throws and ends the section, leaving the array partly
					// filled.
					int charNumber = Integer.parseInt(presets.getString(i));
					presetSymbols[i] = (char) charNumber;
				}
			}
		} catch (Exception e) {
			reportSectionError(KEY_PRESET_SYMBOLS);
		}
		
		try {
			if (!configuration.isNull(KEY_SPECIAL_CHARACTER_DIALOG)) {
				JSONObject specialCharacterDialog = configuration.getJSONObject(KEY_SPECIAL_CHARACTER_DIALOG);
				// Unicode blocks and custom characters are read independently; either may be
				// absent.
				if (!specialCharacterDialog.isNull(KEY_UNICODE_BLOCKS)) {
					JSONArray unicodeBlocks = specialCharacterDialog.getJSONArray(KEY_UNICODE_BLOCKS);
					for (int i = 0; i < unicodeBlocks.length(); ++i) {
						this.unicodeBlocks.add(unicodeBlocks.getString(i));
					}
				}
				if (!specialCharacterDialog.isNull(KEY_CUSTOM_CHARACTERS)) {
					// The JSON array is kept as it is and is read only when getSpecialCharacters
					// is called.
					this.customCharacters = specialCharacterDialog.getJSONArray(KEY_CUSTOM_CHARACTERS);
				}
			}
		} catch (Exception e) {
			reportSectionError(KEY_SPECIAL_CHARACTER_DIALOG);
		}
		
		try {
			if (!configuration.isNull(KEY_CONTAINER_ELEMENTS)) {
				JSONArray containerElements = configuration.getJSONArray(KEY_CONTAINER_ELEMENTS);
				
				// The inherited tags array is replaced whole, in the order of the configuration.
				tags = new String[containerElements.length()];
				
				for (int i = 0; i < containerElements.length(); i++) {
					tags[i] = containerElements.getString(i);
				}
			}
		} catch (Exception e) {
			reportSectionError(KEY_CONTAINER_ELEMENTS);
		}

		try {
			if (!configuration.isNull(KEY_THESAURUS)) {
				JSONArray thesauri = configuration.getJSONArray(KEY_THESAURUS);

				LinkedHashMap<String, HashMap<String, String>> thesaurusLanguages = new LinkedHashMap<String, HashMap<String, String>>();
			
				for (int i = 0; i < thesauri.length(); i++) {
					// Cleared per engine for the same reason as the spell checker map.
					thesaurusLanguages.clear();
					String engineName = thesauri.getJSONObject(i)
							.getJSONObject(KEY_OPTIONS).getString(KEY_ENGINE);
					JSONArray languages = thesauri.getJSONObject(i)
							.getJSONArray(KEY_LANGUAGES);
					
					HashMap<String, String> languageMap = new HashMap<String, String>();
					
					for (int x = 0; x < languages.length(); x++) {
						// Uses getString rather than has, so a language entry without "language"
						// throws here.
						String languageName = languages.getJSONObject(x).getString(KEY_LANGUAGE);
						languageMap.put(KEY_DICTIONARY, languages.getJSONObject(x)
								.getString(KEY_DICTIONARY));
						languageMap.put(KEY_VERSION, languages.getJSONObject(x)
								.getString(KEY_VERSION));

						thesaurusLanguages.put(languageName, (HashMap<String, String>) languageMap
								.clone());
					}
					
					// The thesaurus map is cleared and cloned per engine, as
					// with spell checkers. Unlike spell checkers, every language entry here must
					// carry "language", or the whole thesaurus section fails.
					this.putThesaurus(engineName, (LinkedHashMap<String, HashMap<String, String>>) thesaurusLanguages.clone());
				}
			}
		} catch (Exception e) {
			reportSectionError(KEY_THESAURUS);
		}
		
		try {
			if (!configuration.isNull(KEY_FILE_MANAGEMENT)) {
				// The repository manager receives the whole configuration, not only the
				// filemanagement value.
				this.editor.getRepositoryManager().configure(configuration);
			}
		} catch (Exception e) {
			reportSectionError(KEY_FILE_MANAGEMENT);
		}

		try {
			if (!configuration.isNull(KEY_DOCUMENT_MODE)) {
				// Comparison is exact and case-sensitive, so "Fragment" leaves the mode unchanged.
				if (configuration.getString(KEY_DOCUMENT_MODE).equals(
						VALUE_FRAGMENT)) {
					setDocumentMode(DOCUMENT_MODE_FRAGMENT);
				} else if (configuration.getString(KEY_DOCUMENT_MODE).equals(
						VALUE_DOCUMENT)) {
					setDocumentMode(DOCUMENT_MODE_DOCUMENT);
				}
			}
		} catch (Exception e) {
			reportSectionError(KEY_DOCUMENT_MODE);
		}

		try {
			if (!configuration.isNull(KEY_DEFAULT_FONT)) {
				setDefaultFont(configuration.getString(KEY_DEFAULT_FONT));
			}
		} catch (Exception e) {
			reportSectionError(KEY_DEFAULT_FONT);
		}

		try {
			if (!configuration.isNull(KEY_ENABLE_RULER)) {
				// Boolean.parseBoolean yields true only for "true" in any case; any other text
				// switches the ruler off.
				setRulerEnabled(Boolean.parseBoolean(configuration.getString(KEY_ENABLE_RULER)));
			}
		} catch (Exception e) {
			reportSectionError(KEY_ENABLE_RULER);
		}
		
		try {
			if (!configuration.isNull(KEY_RULER_UNIT)) {
				setRulerUnit(configuration.getString(KEY_RULER_UNIT));
			}
		} catch (Exception e) {
			reportSectionError(KEY_RULER_UNIT);
		}
		
		try {
			if (!configuration.isNull(KEY_ENABLE_FONT_FALLBACK)) {
				editor
						.getLogger()
						.config(
								"Enable font fall back set to: "
										+ configuration
												.getString(KEY_ENABLE_FONT_FALLBACK));
				setFontFallbackEnabled(Boolean.parseBoolean(configuration
						.getString(KEY_ENABLE_FONT_FALLBACK)));
			}
		} catch (Exception e) {
			reportSectionError(KEY_ENABLE_FONT_FALLBACK);
		}

		try {
			if (!configuration.isNull(KEY_AUTO_ADD_DEFAULT_STYLE_TEMPLATE_ACTIONS)) {
				// This flag is kept in the inherited visible flag.
				setVisible(Boolean.parseBoolean(configuration
						.getString(KEY_AUTO_ADD_DEFAULT_STYLE_TEMPLATE_ACTIONS)));
			}
		} catch (Exception e) {
			reportSectionError(KEY_AUTO_ADD_DEFAULT_STYLE_TEMPLATE_ACTIONS);
		}

		try {
			if (!configuration.isNull(KEY_AUTO_CORRECT)) {
				JSONObject autocorrectObject = configuration.getJSONObject(KEY_AUTO_CORRECT);
				
				// Each flag is optional; an absent key keeps the current value, true by default
				// for every corrector.
				if (autocorrectObject.has(KEY_ENABLED)) {
					setAutoCorrectEnabled(Boolean.parseBoolean(autocorrectObject.getString(KEY_ENABLED)));
				}
					
				if (autocorrectObject.has(KEY_CORRECTORS)) {
					JSONObject correctorsObject = autocorrectObject.getJSONObject(KEY_CORRECTORS);
						
					if (correctorsObject.has(KEY_AUTO_HYPERLINKING)) {
						setAutoHyperlinking(Boolean.parseBoolean(correctorsObject.getString(KEY_AUTO_HYPERLINKING)));
					}
					
					if (correctorsObject.has(KEY_CELL_START_UPPERCASE)) {
						setCellStartUppercase(Boolean.parseBoolean(correctorsObject.getString(KEY_CELL_START_UPPERCASE)));
					}
					
					if (correctorsObject.has(KEY_EXPRESSION_REPLACER)) {
						setExpressionReplacer(Boolean.parseBoolean(correctorsObject.getString(KEY_EXPRESSION_REPLACER)));
					}
					
					if (correctorsObject.has(KEY_SENTENCE_START_UPPERCASE)) {
						setSentenceStartUppercase(Boolean.parseBoolean(correctorsObject.getString(KEY_SENTENCE_START_UPPERCASE)));
					}						
					
					if (correctorsObject.has(KEY_WORD_START_CAPS_LOCK)) {
						setWordStartCapsLock(Boolean.parseBoolean(correctorsObject.getString(KEY_WORD_START_CAPS_LOCK)));
					}					
				}
								
				if (autocorrectObject.has(KEY_PRESET_CORRECTIONS)) {
					// The object is stored as given; entries are not checked here.
					setPresetCorrections(autocorrectObject.getJSONObject(KEY_PRESET_CORRECTIONS));
				}
				
			}
		} catch (Exception e) {
			reportSectionError(KEY_AUTO_CORRECT);
		}
		
		try {
			if (!configuration.isNull(KEY_CHARACTER_COUNTER)) {
				JSONObject charCountObject = configuration.getJSONObject(KEY_CHARACTER_COUNTER);				
				if (!charCountObject.isNull(KEY_ENABLED)) {
					editor.getLogger().config("Document counter set to: " + charCountObject.getString(KEY_ENABLED));
					// The charactercounter flag is stored as the status bar flag, which
					// isCharacterCountEnabled reads back.
					setShowStatusBar(Boolean.parseBoolean(charCountObject.getString(KEY_ENABLED)));
				}
			}
		} catch (Exception e) {
			reportSectionError(KEY_CHARACTER_COUNTER);
		}
		
		try {
			if (!configuration.isNull(KEY_SHOW_CONTAINER_GRID)) {
				editor.getLogger().config("Container grid set to: "
										+ configuration.getString(KEY_SHOW_CONTAINER_GRID));
				// Only the configured default is set; a saved user preference still overrides it
				// in isShowContainerGrid.
				setShowContainerGridDefault(Boolean.parseBoolean(configuration.getString(KEY_SHOW_CONTAINER_GRID)));
			}
		} catch (Exception e) {
			reportSectionError(KEY_SHOW_CONTAINER_GRID);
		}
		
		try {
			if (!configuration.isNull(KEY_SHOW_TABLE_GRID)) {
				editor.getLogger().config("Table grid set to: "
										+ configuration.getString(KEY_SHOW_TABLE_GRID));
				setShowTableGridDefault(Boolean.parseBoolean(configuration.getString(KEY_SHOW_TABLE_GRID)));
			}
		} catch (Exception e) {
			reportSectionError(KEY_SHOW_TABLE_GRID);
		}
		
		try {
			if (!configuration.isNull(KEY_SHOW_MARKERS)) {
				editor.getLogger().config("Markers set to: "
										+ configuration.getString(KEY_SHOW_MARKERS));
				setShowMarkersDefault(Boolean.parseBoolean(configuration.getString(KEY_SHOW_MARKERS)));
			}
		} catch (Exception e) {
			reportSectionError(KEY_SHOW_MARKERS);
		}
		
		try {
			if (!configuration.isNull(KEY_ENABLE_AUTO_SPELLCHECK)) {
				editor.getLogger().config("Auto-spellcheck set to: "
										+ configuration.getString(KEY_ENABLE_AUTO_SPELLCHECK));
				setAutoSpellcheck(Boolean.parseBoolean(configuration.getString(KEY_ENABLE_AUTO_SPELLCHECK)));
			}
		} catch (Exception e) {
			reportSectionError(KEY_ENABLE_AUTO_SPELLCHECK);
		}
		
		try {
			if (!configuration.isNull(KEY_ANNOTATION_MODE)) {
				editor.getLogger().config("Annotationmode set to: "
										+ configuration.getString(KEY_ANNOTATION_MODE));
				setAnnotationMode(configuration.getString(KEY_ANNOTATION_MODE));
			}
		} catch (Exception e) {
			reportSectionError(KEY_ANNOTATION_MODE);
		}
		
		try {
			if (!configuration.isNull(KEY_PAGE_MODE)) {
				editor.getLogger().config("Page mode set to: "
										+ configuration.getString(KEY_PAGE_MODE));
				setPageSides(configuration.getString(KEY_PAGE_MODE));
			}
		} catch (Exception e) {
			reportSectionError(KEY_PAGE_MODE);
		}
		
		try {
			if (!configuration.isNull(KEY_ZOOM_MODE)) {
				editor.getLogger().config("Zoom mode set to: "
										+ configuration.getString(KEY_ZOOM_MODE));
				setZoomMode(configuration.getString(KEY_ZOOM_MODE));
			}
		} catch (Exception e) {
			reportSectionError(KEY_ZOOM_MODE);
		}
		
		try {
			if (!configuration.isNull(KEY_STYLE_TEMPLATE_PROVIDERS)) {
				JSONObject styleTemplateProviders = configuration.getJSONObject(KEY_STYLE_TEMPLATE_PROVIDERS);
				
				if (!styleTemplateProviders.isNull(KEY_AUTHOR_SHEET)) {
					editor.getLogger().config("Style template source authorsheet set to: "
							+ styleTemplateProviders.getString(KEY_AUTHOR_SHEET));
					// The authorsheet flag is kept in the inherited indented flag and the
					// usersheet flag in the transparent flag; isUseAuthorSheets and
					// isUseUserSheets read them back.
					setIndented(Boolean.parseBoolean(styleTemplateProviders.getString(KEY_AUTHOR_SHEET)));
				}
				
				if (!styleTemplateProviders.isNull(KEY_USER_SHEET)) {
					editor.getLogger().config("Style template source usersheet set to: "
							+ styleTemplateProviders.getString(KEY_USER_SHEET));
					setTransparent(Boolean.parseBoolean(styleTemplateProviders.getString(KEY_USER_SHEET)));
				}
			}
		} catch (Exception e) {
			reportSectionError(KEY_STYLE_TEMPLATE_PROVIDERS);
		}
		
		try {
			if (!configuration.isNull(KEY_OEM_SERVLET_PATH)) {
				editor.getLogger().config("oemservletpath set to: "
										+ configuration.getString(KEY_OEM_SERVLET_PATH));
				setOemServletPath(configuration.getString(KEY_OEM_SERVLET_PATH));
			}
		} catch (Exception e) {
			reportSectionError(KEY_OEM_SERVLET_PATH);
		}
		
		try {
			if (!configuration.isNull(KEY_AUTOMATIC_CANVAS_SIZE)) {
				// Only the raw value is logged here, with no label.
				editor.getLogger().config(configuration.getString(KEY_AUTOMATIC_CANVAS_SIZE));
				setAutomaticCanvasSize(Boolean.parseBoolean(configuration
						.getString(KEY_AUTOMATIC_CANVAS_SIZE)));
			}
		} catch (Exception e) {
			reportSectionError(KEY_AUTOMATIC_CANVAS_SIZE);
		}

		try {
			if (!configuration.isNull(KEY_NUMERIC_CHARACTER_REFERENCES)) {
				editor.getLogger().config(
						configuration.getString(KEY_NUMERIC_CHARACTER_REFERENCES));
				// The numeric character references flag is kept in the inherited active flag,
				// which isEntityReferencesDisabled reads back.
				setActive(Boolean.parseBoolean(configuration
						.getString(KEY_NUMERIC_CHARACTER_REFERENCES)));
			}
		} catch (Exception e) {
			reportSectionError(KEY_NUMERIC_CHARACTER_REFERENCES);
		}
		
		try {
			if (!configuration.isNull(KEY_ENABLE_IN_PLACE_TOOLBAR)) {
				editor.getLogger().config(
						configuration.getString(KEY_ENABLE_IN_PLACE_TOOLBAR));
				setInPlaceToolbarEnabled(Boolean.parseBoolean(configuration
						.getString(KEY_ENABLE_IN_PLACE_TOOLBAR)));
			}
		} catch (Exception e) {
			reportSectionError(KEY_ENABLE_IN_PLACE_TOOLBAR);
		}
		
		try {
			if (!configuration.isNull(KEY_ENABLE_USER_PREFERENCES)) {
				editor.getLogger().config(
						configuration.getString(KEY_ENABLE_USER_PREFERENCES));
				setUserPreferencesEnabled(Boolean.parseBoolean(configuration
						.getString(KEY_ENABLE_USER_PREFERENCES)));
			}
		} catch (Exception e) {
			reportSectionError(KEY_ENABLE_USER_PREFERENCES);
		}
		
		try {
			if (!configuration.isNull(KEY_REQUEST_FOCUS_ON_LOAD)) {
				editor.getLogger().config(
						configuration.getString(KEY_REQUEST_FOCUS_ON_LOAD));
				setRequestFocusOnLoad(Boolean.parseBoolean(configuration
						.getString(KEY_REQUEST_FOCUS_ON_LOAD)));
			}
		} catch (Exception e) {
			reportSectionError(KEY_REQUEST_FOCUS_ON_LOAD);
		}
		
		try {
			if (!configuration.isNull(KEY_ENABLE_DEFAULT_PARAGRAPH_STYLES)) {
				editor.getLogger().config(
						configuration.getString(KEY_ENABLE_DEFAULT_PARAGRAPH_STYLES));
				// The enabledefaultparagraphstyles flag is stored through setShowLineNumbers.
				setShowLineNumbers(Boolean.parseBoolean(configuration
						.getString(KEY_ENABLE_DEFAULT_PARAGRAPH_STYLES)));
			}
		} catch (Exception e) {
			reportSectionError(KEY_ENABLE_DEFAULT_PARAGRAPH_STYLES);
		}
		
		try {
			if (!configuration.isNull(KEY_ENABLE_STYLE_TEMPLATE_PANEL)) {
				editor.getLogger().config(
						configuration.getString(KEY_ENABLE_STYLE_TEMPLATE_PANEL));
				// The enablestyletemplatepanel flag is kept in the inherited numbered flag.
				setNumbered(Boolean.parseBoolean(configuration
						.getString(KEY_ENABLE_STYLE_TEMPLATE_PANEL)));
			}
		} catch (Exception e) {
			reportSectionError(KEY_ENABLE_STYLE_TEMPLATE_PANEL);
		}
		
		try {
			if (!configuration.isNull(KEY_ENABLE_PAGE_COUNT_AREA)) {
				editor.getLogger().config(
						configuration.getString(KEY_ENABLE_PAGE_COUNT_AREA));
				setPageCountArea(Boolean.parseBoolean(configuration
						.getString(KEY_ENABLE_PAGE_COUNT_AREA)));
			}
		} catch (Exception e) {
			reportSectionError(KEY_ENABLE_PAGE_COUNT_AREA);
		}
		
		try {
			if (!configuration.isNull(KEY_ENABLE_DOCUMENT_PALETTE)) {
				editor.getLogger().config(
						configuration.getString(KEY_ENABLE_DOCUMENT_PALETTE));
				setDocumentPalette(Boolean.parseBoolean(configuration
						.getString(KEY_ENABLE_DOCUMENT_PALETTE)));
			}
		} catch (Exception e) {
			reportSectionError(KEY_ENABLE_DOCUMENT_PALETTE);
		}
		
		try {
			if (!configuration.isNull(KEY_SOURCE_VIEW)) {
				editor.getLogger().config(
						configuration.optString(KEY_SOURCE_VIEW));
				JSONObject sourceView = configuration.getJSONObject(KEY_SOURCE_VIEW);
				if (!sourceView.isNull(KEY_ENABLED)) {
					// The sourceview "enabled" flag is stored as the watermark flag, which
					// isSourceViewAvailable reads back.
					setShowWatermark(Boolean.parseBoolean(sourceView.getString(KEY_ENABLED)));
				}
				if (!sourceView.isNull(KEY_FONT_SIZE)) {
					// Font size is given as text and parsed; text that is not a whole number ends
					// the section with the later keys unread.
					setSourceFontSize(Integer.parseInt(sourceView.getString(KEY_FONT_SIZE)));
				}
				if (!sourceView.isNull(KEY_FONT_FAMILY)) {
					setFontFamily(sourceView.getString(KEY_FONT_FAMILY));
				}
				if (!sourceView.isNull(KEY_BACKGROUND_COLOR)) {
					String backgroundColorString = sourceView.getString(KEY_BACKGROUND_COLOR);
					// Without a '#' indexOf gives -1 and substring(0) keeps the whole string, so
					// "#FFFFFF" and "FFFFFF" store the same digits.
					int beginIndex = backgroundColorString.indexOf(HASH_PREFIX);
					setBackgroundColorHex(backgroundColorString.substring(beginIndex+1));
				}
				if (!sourceView.isNull(KEY_FOREGROUND_COLOR)) {
					String foregroundColorString = sourceView.getString(KEY_FOREGROUND_COLOR);
					int beginIndex = foregroundColorString.indexOf(HASH_PREFIX);
					setForegroundColorHex(foregroundColorString.substring(beginIndex+1));
				}
			}
		} catch (Exception e) {
			reportSectionError(KEY_SOURCE_VIEW);
		}

		try {
			if (!configuration.isNull(KEY_OBJECT_FORMATTER)) {
				editor.getLogger().config(
						configuration.getString(KEY_OBJECT_FORMATTER));
				JSONObject objectFormater = configuration.getJSONObject(KEY_OBJECT_FORMATTER);
				if (!objectFormater.isNull(KEY_OBJECT_BACKGROUND_COLOR)) {
					String backgroundColorString = objectFormater.getString(KEY_OBJECT_BACKGROUND_COLOR);
					int beginIndex = backgroundColorString.indexOf(HASH_PREFIX);
					// The text after '#' is parsed in base 16 and passed to Color as an RGB value;
					// digits that are not hex throw and end the section.
					setBackgroundColor( new Color( Integer.parseInt( backgroundColorString.substring( beginIndex + 1 ), 16 ) ) );
				}
				if (!objectFormater.isNull(KEY_BORDER_COLOR)) {
					String foregroundColorString = objectFormater.getString(KEY_BORDER_COLOR);
					int beginIndex = foregroundColorString.indexOf(HASH_PREFIX);					
					// The bordercolor entry is stored as the foreground colour.
					setForegroundColor( new Color( Integer.parseInt( foregroundColorString.substring( beginIndex + 1 ), 16 ) ) );
				}
				if (!objectFormater.isNull(KEY_BORDER_WIDTH)) {
					// Border width is given as text and parsed as a decimal int.
					setBorderWidth( Integer.parseInt( objectFormater.getString(KEY_BORDER_WIDTH) ) );
				}
				if (!objectFormater.isNull(KEY_DISPLAY_DEFAULT_IMAGE)) {
					setDisplayDefaultImage( Boolean.parseBoolean(objectFormater.getString(KEY_DISPLAY_DEFAULT_IMAGE)) );
				}
				if (!objectFormater.isNull(KEY_DEFAULT_IMAGE_URL)) {
					String defaultImageUrl = objectFormater.getString( KEY_DEFAULT_IMAGE_URL );				
					// A relative image URL is resolved against the editor's code base.
					this.setDefaultImageUrl( URLToolkit.newURL( editor.getCodeBase().toString(), defaultImageUrl ) );
				}
				if (!objectFormater.isNull(KEY_OBJECT_TYPES)) {
					JSONArray objectTypesArray = objectFormater.getJSONArray( KEY_OBJECT_TYPES );
					HashMap<String, String> objectTypesMap = new HashMap<String, String>();
					for( int i = 0; i < objectTypesArray.length(); i++ ) {
						JSONObject objectType = objectTypesArray.getJSONObject( i );
						if (!objectType.isNull(KEY_TYPE)) {
							// imageurl is required for every entry that has a type; the same map
							// object is set on the first typed entry, so later entries still reach
							// it.
							objectTypesMap.put( objectType.getString( KEY_TYPE ), objectType.getString( KEY_IMAGE_URL ) );
							setObjectTypes( objectTypesMap );
						}
					}
				}
			}
		} catch (Exception e) {
			reportSectionError(KEY_OBJECT_FORMATTER);
			// Unlike the other sections, this one also prints the stack trace after reporting.
			e.printStackTrace();
		}

		try {
			if (!configuration.isNull(KEY_AUTO_SAVE)) {
				editor.getLogger().config(
						configuration.getString(KEY_AUTO_SAVE));
				JSONObject autoSave = configuration.getJSONObject(KEY_AUTO_SAVE);
				if (!autoSave.isNull(KEY_ENABLED)) {
					// getBoolean is used here rather than parseBoolean, so a value that is neither
					// a boolean nor boolean text throws and ends the section.
					setAutoSaveEnabled(autoSave.getBoolean(KEY_ENABLED));
				}
				if (!autoSave.isNull(KEY_METHOD)) {
					setAutoSaveMethod(autoSave.getString(KEY_METHOD));
				}
				if (!autoSave.isNull(KEY_DESTINATION)) {
					setAutoSaveDestination(autoSave.getString(KEY_DESTINATION));
				}
				if (!autoSave.isNull(KEY_INTERVAL)) {
					// The interval goes through setAutoSaveInterval, so 0 or a negative number
					// leaves the old interval.
					setAutoSaveInterval(autoSave.getInt(KEY_INTERVAL));
				}
			}
		} catch (Exception e) {
			reportSectionError(KEY_AUTO_SAVE);
		}

		try {
			// Reads the config field, which is the same object as configuration since applyConfig
			// took it from getConfig.
			if (!config.isNull(KEY_FILTER)) {
				editor.getLogger().config(
						config.getString(KEY_FILTER));
				JSONObject filter = config.getJSONObject(KEY_FILTER);
				if (!filter.isNull(KEY_ANCHOR_NAME)) {
					// The anchorname flag is kept in the inherited selectable flag, which
					// isWalkNodes reads back.
					setSelectable(filter.getBoolean(KEY_ANCHOR_NAME));
				}
			}
		} catch (Exception e) {
			reportSectionError(KEY_FILTER);
		}
		
		try {
			if (!configuration.isNull(KEY_FILE_MANAGEMENT)) {			
				// Here filemanagement must be an array; a value of another type throws and the
				// same section error as above is logged.
				JSONArray fileManagement = configuration.getJSONArray(KEY_FILE_MANAGEMENT);
				HashMap<String, String> map = new HashMap<String, String>();
				for (int i=0;i<fileManagement.length();i++) {
					JSONObject FileFilterOptions = fileManagement.getJSONObject(i);
					if (!FileFilterOptions.isNull(KEY_CONVERT)) {
						// parsed only to reject malformed values before they are stored
						int maxSize = Integer.valueOf(FileFilterOptions.getString(KEY_MAX_SIZE));
						Boolean convert = Boolean.valueOf(FileFilterOptions.getString(KEY_CONVERT));
						
						// Values are stored as the original text, not as the parsed number and
						// boolean.
						map.put(KEY_MAX_SIZE, FileFilterOptions.getString(KEY_MAX_SIZE));
						if (!FileFilterOptions.isNull(KEY_ON_CONVERT_FINISHED)) {  
							map.put(EVENT_ON_CONVERT_FINISHED, FileFilterOptions.getString(KEY_ON_CONVERT_FINISHED));
						}
						map.put(KEY_CONVERT, FileFilterOptions.getString(KEY_CONVERT));
						this.fileManagementSettings= map;
						// Only the first option holding "convert" is used; later options are
						// ignored.
						break;
					}
				}
			}
		} catch (Exception e) {
			reportSectionError(KEY_FILE_MANAGEMENT);
		}
		try {
			if (!configuration.isNull(KEY_FONT_SETTINGS)) {
				JSONObject jsonFontSettings = configuration.getJSONObject(KEY_FONT_SETTINGS);
				HashMap<String,String> map = new HashMap<String, String>();
				// optBoolean gives false for a missing or non-boolean value, so system fonts are
				// used only when usesystemfonts is true, and then fontlist is not read.
				if(jsonFontSettings.optBoolean(KEY_USE_SYSTEM_FONTS) && jsonFontSettings.getBoolean(KEY_USE_SYSTEM_FONTS) == true) {
					this.setUseSystemFonts(true);
				       } else { 
				       // A fontlist that is missing or not an array leaves the font list
				       // unchanged.
				       if(jsonFontSettings.optJSONArray(KEY_FONT_LIST) != null) {
				    	   JSONArray fontList = jsonFontSettings.optJSONArray(KEY_FONT_LIST);
				    	   for(int i=0;i<fontList.length();i++) {
				    		   JSONObject fontProperties = fontList.getJSONObject(i);
				    		   if(!fontProperties.isNull(KEY_FAMILY)) {
				    			   String family = String.valueOf(fontProperties.getString(KEY_FAMILY));
				    			   String displayName = String.valueOf(fontProperties.getString(KEY_DISPLAY_NAME));
				    			   // The map goes from family to display name; an entry with a
				    			   // family but no displayname throws, and the list is then not
				    			   // stored at all.
				    			   map.put(fontProperties.getString(KEY_FAMILY),fontProperties.getString(KEY_DISPLAY_NAME));
				    		   }
				    	   }
				    	   this.setFontList(map);
				       }
			}
		}} catch (Exception e) {
			reportSectionError(KEY_FONT_SETTINGS);
		}
	}
	
	// Parameters of the applet, the page's event handlers and the values the configuration above
	// keeps under the names of its EditorSettings fields, read under the names the editor uses.

	private HashMap<String, String> eventHandlers = new HashMap<String, String>();
	/**
	 * Values taken from applet parameters and from the page; they are set through the setters
	 * below and are not read from the JSON configuration.
	 */
	private String author = null;
	private String contextMenuStyleSheet = "";
	private String inplaceToolbarStyleSheet = null;
	private String customIconsUrl = null;
	private String replaceImageSize = null;
	private boolean contentCaching = false;
	private String contentCacheKey = null;
	/**
	 * Zero means no size was given, and the getters then fall back to the applet's own size.
	 */
	private int editorWidth = 0;
	private int editorHeight = 0;

	/**
	 * Keeps an applet parameter: in the parameter object shown by the system information and as a
	 * settings property.
	 */
	public void setParameter(String name, String value) {
		// The parameter is kept twice: as JSON in properties2 and as an inherited settings
		// property under the same name.
		putProperty(name, value);
		setProperty(name, value);
	}

	public JSONObject getAppletParameters() {
		return getProperties();
	}

	/**
	 * Sets the script function that handles the event of the given name (ONEDITORLOADED, ...); it
	 * is kept as a settings property too, under which the document and counter listeners read it.
	 */
	public void setEventHandler(String eventName, String handlerName) {
		// A later call for the same event replaces the earlier handler in both places.
		eventHandlers.put(eventName, handlerName);
		setProperty(eventName, handlerName);
	}

	/**
	 * Sets an event handler on behalf of the page, after the start.
	 */
	public void registerEventHandler(String eventName, String handlerName) {
		setEventHandler(eventName, handlerName);
		// the listeners that call these handlers are attached at the start only when one is given
		if (editor.getMainPanel() == null) {
			return;
		}
		// Only these two events need a listener attached later; other handlers are only stored.
		if ("ONDOCUMENTLOADED".equals(eventName)) {
			editor.getMainPanel().addDocumentLoadListener();
		} else if ("ONCHARACTERCOUNTCHANGED".equals(eventName)) {
			editor.getXHTMLEditorKitExt().addCharacterCountListeners();
		}
	}

	/**
	 * Returns the script function handling the event, or null.
	 */
	public String getEventHandler(String eventName) {
		return eventHandlers.get(eventName);
	}

	/**
	 * Ends the parameter setup: the licence is checked before any part of the editor is built.
	 */
	public void finishParameterSetup() {
		// Runs checkLicense, which sets license and may build the demo timer.
		checkLicense();
	}

	/**
	 * The configuration stays ready until the demo time is over.
	 */
	public boolean isReady() {
		// Reads the inherited wrapping flag, which the demo timer's action sets to false.
		return isWrapping();
	}

	public void dispose() {
		// Stops the demo timer and forgets every registered event handler; the settings properties
		// set by setEventHandler are not removed.
		stopTimer();
		eventHandlers.clear();
	}

	public void setEnabled(boolean enabled) {
		// Enabled state is kept in the inherited editable flag.
		setEditable(enabled);
	}

	public boolean isEnabled() {
		return isEditable();
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthor() {
		return author;
	}

	/**
	 * The author's initials, which prefix the ids of tracked changes: the UIDPREFIX parameter.
	 */
	public String getAuthorInitials() {
		// Returns the inherited prefix value.
		return getPrefix();
	}

	public void setLicenseKey(String licenseKey) {
		setLicenseKeyPath(licenseKey);
	}

	public String getLicenseKey() {
		return getLicenseKeyPath();
	}

	/**
	 * Tracked changes are a licensed part of the editor.
	 */
	public boolean isTrackChangesEnabled() {
		// Tracked changes follow the licence check, so checkLicense must have run first.
		return isLicensed();
	}

	public String getDocumentURL() {
		// Both the document URL and its base URL come from the same inherited resolved URL.
		return getResolvedUrl();
	}

	public String getDocumentBaseURL() {
		return getResolvedUrl();
	}

	public void setContextMenuStyleSheet(String contextMenuStyleSheet) {
		this.contextMenuStyleSheet = contextMenuStyleSheet;
	}

	public String getContextMenuStyleSheetUrl() {
		return contextMenuStyleSheet;
	}

	public void setInplaceToolbarStyleSheet(String inplaceToolbarStyleSheet) {
		this.inplaceToolbarStyleSheet = inplaceToolbarStyleSheet;
	}

	public String getInplaceToolbarStyleSheetUrl() {
		return inplaceToolbarStyleSheet;
	}

	/**
	 * Sets the jar of icons of the custom Java actions (CUSTOMJAVAICON parameter).
	 */
	public void setCustomJavaIcon(String customIconsUrl) {
		this.customIconsUrl = customIconsUrl;
	}

	public String getCustomIconsUrl() {
		return customIconsUrl;
	}

	public void setReplaceImageSize(String replaceImageSize) {
		this.replaceImageSize = replaceImageSize;
	}

	public void setContentCaching(boolean contentCaching) {
		this.contentCaching = contentCaching;
	}

	public boolean isContentCaching() {
		return contentCaching;
	}

	public void setContentCacheKey(String contentCacheKey) {
		this.contentCacheKey = contentCacheKey;
	}

	public String getContentCacheKey() {
		return contentCacheKey;
	}

	public void setWidth(int width) {
		editorWidth = width;
	}

	public void setHeight(int height) {
		editorHeight = height;
	}

	public void setMinCanvasWidth(int width) {
		// Shares the field with setWidth, so the minimum canvas width and the WIDTH parameter
		// overwrite each other.
		setWidth(width);
	}

	public void setMinCanvasHeight(int height) {
		setHeight(height);
	}

	/**
	 * The width of the editor: the WIDTH parameter, or the applet's width without one.
	 */
	public int getEditorWidth() {
		// A width of 0 or below counts as unset; for example, with no WIDTH given the applet's own
		// width is returned.
		return editorWidth > 0 ? editorWidth : editor.getWidth();
	}

	/**
	 * The height of the editor: the HEIGHT parameter, or the applet's height without one.
	 */
	public int getEditorHeight() {
		return editorHeight > 0 ? editorHeight : editor.getHeight();
	}

	public boolean isAutoResize() {
		return isAutomaticCanvasSize();
	}

	public boolean isSourceViewAvailable() {
		return isShowWatermark();
	}

	public boolean isCharacterCountEnabled() {
		return isShowStatusBar();
	}

	public boolean isEntityReferencesDisabled() {
		return isActive();
	}

	public boolean isUseAuthorSheets() {
		return isIndented();
	}

	public boolean isUseUserSheets() {
		return isTransparent();
	}

	/**
	 * Whether anchor names are converted to ids (filter.anchorname).
	 */
	public boolean isWalkNodes() {
		return isSelectable();
	}

	/**
	 * Whether pasted images are embedded as data URIs (pasteimagesasbase64).
	 */
	public boolean isEncodeImages() {
		return isModified();
	}

	public boolean getPasteImageHandling() {
		return isModified();
	}

	/**
	 * Whether the images of an imported legacy document are embedded as data URIs
	 * (importimagesinlegacydocasbase64).
	 */
	public boolean getImportImageHandling() {
		return isCollapsed();
	}

	/**
	 * An imported legacy document keeps its structure in document mode; in fragment mode it is
	 * taken in as formatted text.
	 */
	public boolean isImportStructureEnabled() {
		// True for document mode and for any mode other than fragment, including one set through
		// setDocumentMode to an unknown string.
		return !DOCUMENT_MODE_FRAGMENT.equals(getDocumentMode());
	}

	public String[] getContainerNames() {
		return getTags();
	}

	public String[] getBlockElementNames() {
		return getTags();
	}

	public String getUserFontFamily() {
		return getDefaultFont();
	}

	/**
	 * The characters of the special character dialog's own tab: the preset symbols, or else the
	 * configured custom characters.
	 */
	public char[] getSpecialCharacters() {
		// Preset symbols win even when the array is empty, so an empty presetsymbols array hides
		// the custom characters.
		if (presetSymbols != null) {
			return presetSymbols;
		}
		StringBuilder characters = new StringBuilder();
		if (customCharacters != null) {
			for (int i = 0; i < customCharacters.length(); i++) {
				// Each entry's text is appended, so ["ab", "c"] gives the characters a, b and c;
				// with no custom characters an empty array is returned.
				characters.append(customCharacters.optString(i));
			}
		}
		return characters.toString().toCharArray();
	}

	/**
	 * The configured actions by id: their titles for the context menu.
	 */
	public JSONObject getMenuJSON() {
		// Both the menu titles and the shortcuts come from the same action configuration; without
		// one, a new empty object is returned each call.
		return actionConfig != null ? actionConfig : new JSONObject();
	}

	/**
	 * The configured actions by id: their shortcuts.
	 */
	public JSONObject getShortcuts() {
		return actionConfig != null ? actionConfig : new JSONObject();
	}

	/**
	 * The virtual caret (caret position reported to the page) is switched on by the VIRTUALCARET
	 * parameter.
	 */
	public boolean isVirtualCaretEnabled() {
		// Boolean.parseBoolean gives false for a missing parameter, so the virtual caret is off
		// unless VIRTUALCARET is "true" in any case.
		return Boolean.parseBoolean(editor.getParameter("VIRTUALCARET"));
	}

	/**
	 * Repository dialogs are placed over the editor while it is shown.
	 */
	public boolean isDialogRelativeToFrame() {
		// False when the main panel does not exist yet or is not currently shown.
		return editor.getMainPanel() != null && editor.getMainPanel().isShowing();
	}

	private void reportSectionError(String section) {
		// Logged at severe level; the configuration continues with the next section.
		editor.getLogger().severe(SECTION_ERROR_PREFIX + section + SECTION_ERROR_SUFFIX);
	}
}
