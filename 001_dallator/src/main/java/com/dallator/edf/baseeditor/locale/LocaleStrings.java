/*
 * Holds the editor's interface text keys as string constants and resolves them to display text
 * through a JSON object that maps key to text. A caller first passes JSON object text to
 * loadLocale, or its alias setLocale, which replaces the shared localeMap. Later calls to
 * getLocaleCode, or its alias getString, look a constant's value up in that map and return the key
 * itself when no non-empty text is stored. Until a load succeeds the map is empty, so every lookup
 * returns its key unchanged. A replaceable Log instance records each load and lookup.
 */
package com.dallator.edf.baseeditor.locale;

import com.dallator.util.Log;
import com.dallator.util.StringToolkit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * <p>Encapsulation of all public Locale Strings for the editor.</p>
 *
 */
public class LocaleStrings {

  /**
   * Every constant below holds its own name with an L_ prefix, so ADD_TO_DICTIONARY is
   * L_ADD_TO_DICTIONARY. These values, not the Java field names, are the keys read from the loaded
   * JSON. A locale file must therefore use the prefixed form, and changing a value changes which
   * JSON entry is read, while renaming a field does not.
   */
  public final static String ADD_TO_DICTIONARY = "L_ADD_TO_DICTIONARY";

  public final static String ATTRIBUTES_TITLE = "L_ATTRIBUTES_TITLE";

  /**
   * The auto-correct keys are independent entries like all the others. Declaration order and
   * grouping carry no meaning, because getLocaleCode looks up only by the value passed in.
   */
  public final static String AUTO_CORRECT_COLUMN_LANGUAGE = "L_AUTO_CORRECT_COLUMN_LANGUAGE";

  public final static String AUTO_CORRECT_COLUMN_REPLACEMENT = "L_AUTO_CORRECT_COLUMN_REPLACEMENT";

  public final static String AUTO_CORRECT_COLUMN_WORD = "L_AUTO_CORRECT_COLUMN_WORD";

  public final static String AUTO_CORRECT_DIALOG = "L_AUTO_CORRECT_DIALOG";

  public final static String AUTO_CORRECT_GENERAL = "L_AUTO_CORRECT_GENERAL";

  public final static String AUTO_CORRECT_NO_REPLACEMENT = "L_AUTO_CORRECT_NO_REPLACEMENT";

  public final static String AUTO_CORRECT_NO_TABLE_ENTRY = "L_AUTO_CORRECT_NO_TABLE_ENTRY";

  public final static String AUTO_CORRECT_NO_WHITESPACE = "L_AUTO_CORRECT_NO_WHITESPACE";

  public final static String AUTO_CORRECT_NO_WORD = "L_AUTO_CORRECT_NO_WORD";

  public final static String  AUTO_CORRECT_ADD  = "L_AUTO_CORRECT_ADD";

  public final static String  AUTO_CORRECT_REMOVE = "L_AUTO_CORRECT_REMOVE";

  /**
   * Writing static final or final static makes no difference in Java. All of these fields are
   * compile-time constants, so classes that use them copy the value in at compile time and must be
   * recompiled if a value here changes.
   */
  public static final String AUTO_HYPERLINK_CORRECTOR_DESCRIPTION = "L_AUTO_HYPERLINK_CORRECTOR_DESCRIPTION";

  public final static String CANCEL_BUTTON = "L_CANCEL_BUTTON";

  public final static String CELL_PROPERTIES = "L_CELL_PROPERTIES";

  public final static String CELL_PROPERTIES_DIALOG = "L_CELL_PROPERTIES_DIALOG";

  public static final String CELL_START_WORD_CORRECTOR_DESCRIPTION = "L_CELL_START_WORD_CORRECTOR_DESCRIPTION";

  public final static String CHANGE_BOOKMARK = "L_CHANGE_BOOKMARK";

  public final static String CHANGE_CASE_DIALOG = "L_CHANGE_CASE_DIALOG";

  public final static String CLOSE_BUTTON = "L_CLOSE_BUTTON";

  public final static String COLUMN_PROPERTIES = "L_COLUMN_PROPERTIES";

  /**
   * The title and prompt of the end-comparison dialog are separate lookups. A locale file can
   * supply one without the other, and the missing one is then shown as its raw key, such as
   * L_END_COMPARISON_MODE_DIALOG_PROMPT.
   */
  public static final String END_COMPARISON_MODE_DIALOG_TITLE = "L_END_COMPARISON_MODE_DIALOG_TITLE";

  public static final String END_COMPARISON_MODE_DIALOG_PROMPT = "L_END_COMPARISON_MODE_DIALOG_PROMPT";

  public final static String CONTENT_CACHE = "L_CONTENT_CACHE";

  public final static String CONTENT_CACHE_TTL = "L_CONTENT_CACHE_TTL";

  public static final String CONVERSIONS_TITLE = "L_CONVERSIONS_TITLE";

  public final static String COPY_TO_CLIPBOARD_BUTTON = "L_COPY_TO_CLIPBOARD_BUTTON";

  public final static String CROSS_REF_ERROR_STRING = "L_CROSS_REF_ERROR_STRING";

  public final static String DELETE_TABLE_CAPTION = "L_DELETE_TABLE_CAPTION";

  public final static String DEFAULT_VALUE_TEXT = "L_DEFAULT_VALUE_TEXT";

  public final static String DOCUMENT_FILTER = "L_DOCUMENT_FILTER";

  public final static String DOCUMENT_LANGUAGE = "L_DOCUMENT_LANGUAGE";

  /**
   * The upload keys for documents and for objects further down are distinct strings. Text supplied
   * for one family does not carry over to the other, even where the suffixes match.
   */
  public final static String DOCUMENT_UPLOAD_PATH = "L_DOCUMENT_UPLOAD_PATH";

  public final static String DOCUMENT_UPLOAD_REPOSITORY = "L_DOCUMENT_UPLOAD_REPOSITORY";

  public final static String DOCUMENT_UPLOAD_STATUS_FAILED = "L_DOCUMENT_UPLOAD_STATUS_FAILED";

  public final static String DOCUMENT_UPLOAD_STATUS_TTL = "L_DOCUMENT_UPLOAD_STATUS_TTL";

  public final static String DOCUMENT_UPLOAD_TTL = "L_DOCUMENT_UPLOAD_TTL";

  public final static String DOCUMENT_UPLOAD_WRONG_FOLDER = "L_DOCUMENT_UPLOAD_WRONG_FOLDER";

  public final static String DOCUMENT_UPLOAD_WRONG_FOLDER_TTL = "L_DOCUMENT_UPLOAD_WRONG_FOLDER_TTL";

  public static final String EDIT_ANNOTATION_DIALOG = "L_EDIT_ANNOTATION_DIALOG";

  public static final String EDIT_BUTTON = "L_EDIT_BUTTON";

  public static final String EXPRESSION_CORRECTOR_DESCRIPTION = "L_EXPRESSION_CORRECTOR_DESCRIPTION";

  public final static String EXPRESSION_REPLACEMENT = "L_EXPRESSION_REPLACEMENT";

  public final static String FILE_SIZE = "L_FILE_SIZE";

  /**
   * The find panel labels and buttons are looked up one by one. If any is missing, that control
   * shows its key rather than an empty label, because getLocaleCode never returns blank text for a
   * non-empty key.
   */
  public final static String FIND_PANEL_CASE_SENSITIVE = "L_FIND_PANEL_CASE_SENSITIVE";

  public final static String FIND_PANEL_CLOSE_BUTTON = "L_FIND_PANEL_CLOSE_BUTTON";

  public final static String FIND_PANEL_FIND_LABEL = "L_FIND_PANEL_FIND_LABEL";

  public final static String FIND_PANEL_FIND_NEXT_BUTTON = "L_FIND_PANEL_FIND_NEXT_BUTTON";

  public final static String FIND_PANEL_FIND_PREVIOUS_BUTTON = "L_FIND_PANEL_FIND_PREVIOUS_BUTTON";

  public final static String FIND_PANEL_REPLACE_ALL_BUTTON = "L_FIND_PANEL_REPLACE_ALL_BUTTON";

  public final static String FIND_PANEL_REPLACE_BUTTON = "L_FIND_PANEL_REPLACE_BUTTON";

  public final static String FIND_PANEL_REPLACE_FIND_NEXT_BUTTON = "L_FIND_PANEL_REPLACE_FIND_NEXT_BUTTON";

  public final static String FIND_PANEL_REPLACE_LABEL = "L_FIND_PANEL_REPLACE_LABEL";

  public final static String FIND_REPLACE_DIALOG = "L_FIND_REPLACE_DIALOG";

  public final static String FORMATTING_TITLE = "L_FORMATTING_TITLE";

  public final static String GET_WEBDAV_DOCUMENT = "L_GET_WEBDAV_DOCUMENT";

  public final static String GET_WEBDAV_HYPERLINK = "L_GET_WEBDAV_HYPERLINK";

  public final static String GET_WEBDAV_IMAGE = "L_GET_WEBDAV_IMAGE";

  public final static String GET_WEBDAV_OBJECT = "L_GET_WEBDAV_OBJECT";

  public final static String HTML_FILTER_TITLE = "L_HTML_FILTER_TITLE";

  public final static String IGNORE_ALL = "L_IGNORE_ALL";

  public final static String IMAGE_FILTER = "L_IMAGE_FILTER";

  public final static String IMAGE_SIZE = "L_IMAGE_SIZE";

  public static final String INSERT_ANNOTATION_DIALOG = "L_INSERT_ANNOTATION_DIALOG";

  public final static String INSERT_BOOKMARK = "L_INSERT_BOOKMARK";

  public final static String INSERT_BOOKMARK_DIALOG = "L_INSERT_BOOKMARK_DIALOG";

  public final static String INSERT_BUTTON = "L_INSERT_BUTTON";

  public final static String INSERT_DATE = "L_INSERT_DATE";

  public final static String INSERT_HORIZONTAL_LINE = "L_INSERT_HORIZONTAL_LINE";

  public final static String INSERT_HYPERLINK_DIALOG = "L_INSERT_HYPERLINK_DIALOG";

  public final static String INSERT_IMAGE_ALTTEXT = "L_INSERT_IMAGE_ALTTEXT";

  public final static String INSERT_IMAGE_BORDERWIDTH = "L_INSERT_IMAGE_BORDERWIDTH";

  public final static String INSERT_IMAGE_DESCRIPTION = "L_INSERT_IMAGE_DESCRIPTION";

  public final static String INSERT_IMAGE_DIALOG = "L_INSERT_IMAGE_DIALOG";

  public final static String INSERT_IMAGE_SIZE = "L_INSERT_IMAGE_SIZE";

  public final static String INSERT_IMAGE_URI_DIALOG = "L_INSERT_IMAGE_URI_DIALOG";

  public final static String INSERT_HYPERLINK_URL = "L_INSERT_HYPERLINK_URL";

  public final static String INSERT_LINE_BREAK = "L_INSERT_LINE_BREAK";

  public final static String INSERT_PAGE_BREAK = "L_INSERT_PAGE_BREAK";

  public final static String INSERT_SPECIAL_CHARACTER_DIALOG = "L_INSERT_SPECIAL_CHARACTER_DIALOG";

  public final static String INSERT_TABLE = "L_INSERT_TABLE";

  public final static String INSERT_TABLE_CAPTION = "L_INSERT_TABLE_CAPTION";

  public final static String INSERT_TABLE_DIALOG = "L_INSERT_TABLE_DIALOG";

  /**
   * Language names resolve like any other key. With an empty or partial locale map, a missing name
   * such as LANGUAGE_DANISH is displayed as L_LANGUAGE_DANISH rather than being dropped.
   */
  public final static String LANGUAGE = "L_LANGUAGE";

  public final static String LANGUAGE_ALL = "L_LANGUAGE_ALL";

  public final static String LANGUAGE_AMERICAN_ENGLISH = "L_LANGUAGE_AMERICAN_ENGLISH";

  public final static String LANGUAGE_AMERICAN_LEGAL = "L_LANGUAGE_AMERICAN_LEGAL";

  public final static String LANGUAGE_AMERICAN_MEDICAL = "L_LANGUAGE_AMERICAN_MEDICAL";

  public final static String LANGUAGE_BRAZILIAN_PORTUGUESE = "L_LANGUAGE_BRAZILIAN_PORTUGUESE";

  public final static String LANGUAGE_BRITISH_ENGLISH = "L_LANGUAGE_BRITISH_ENGLISH";

  public final static String LANGUAGE_BRITISH_LEGAL = "L_LANGUAGE_BRITISH_LEGAL";

  public final static String LANGUAGE_BRITISH_MEDICAL = "L_LANGUAGE_BRITISH_MEDICAL";

  public final static String LANGUAGE_CANADIAN_ENGLISH = "L_LANGUAGE_CANADIAN_ENGLISH";

  public final static String LANGUAGE_DANISH = "L_LANGUAGE_DANISH";

  public final static String LANGUAGE_DEFAULT = "L_LANGUAGE_DEFAULT";

  public final static String LANGUAGE_DUTCH = "L_LANGUAGE_DUTCH";

  public final static String LANGUAGE_FINNISH = "L_LANGUAGE_FINNISH";

  public final static String LANGUAGE_FRENCH = "L_LANGUAGE_FRENCH";

  public final static String LANGUAGE_GERMAN = "L_LANGUAGE_GERMAN";

  public final static String LANGUAGE_ITALIAN = "L_LANGUAGE_ITALIAN";

  public final static String LANGUAGE_NONE = "L_LANGUAGE_NONE";

  public final static String LANGUAGE_NORWEGIAN = "L_LANGUAGE_NORWEGIAN";

  public final static String LANGUAGE_PORTUGUESE = "L_LANGUAGE_PORTUGUESE";

  public final static String LANGUAGE_SPANISH = "L_LANGUAGE_SPANISH";

  public final static String LANGUAGE_SWEDISH = "L_LANGUAGE_SWEDISH";

  public static final String LIST_PROPERTIES_DIALOG = "L_LIST_PROPERTIES_DIALOG";

  public final static String LIVE_DOCUMENT_LANGUAGE = "L_LIVE_DOCUMENT_LANGUAGE";

  public final static String LIVE_FRAGMENT_LANGUAGE = "L_LIVE_FRAGMENT_LANGUAGE";

  public final static String MERGE_CELLS = "L_MERGE_CELLS";

  public final static String MOVE_TO_BOOKMARK = "L_MOVE_TO_BOOKMARK";

  public final static String MOVE_TO_NEXT_BOOKMARK = "L_MOVE_TO_NEXT_BOOKMARK";

  public final static String MOVE_TO_PREVIOUS_BOOKMARK = "L_MOVE_TO_PREVIOUS_BOOKMARK";

  public static final String NEW_DOCUMENT = "L_NEW_DOCUMENT";

  public static final String NEW_DOCUMENT_DIALOG_PROMPT_TEXT = "L_NEW_DOCUMENT_DIALOG_PROMPT_TEXT";

  public final static String NO_BUTTON = "L_NO_BUTTON";

  public final static String OBJECT_FILTER = "L_OBJECT_FILTER";

  public final static String OBJECT_UPLOAD_ADD = "L_OBJECT_UPLOAD_ADD";

  public final static String OBJECT_UPLOAD_ADD_ALL = "L_OBJECT_UPLOAD_ADD_ALL";

  public final static String OBJECT_UPLOAD_ITEMS = "L_OBJECT_UPLOAD_ITEMS";

  public final static String OBJECT_UPLOAD_PATH = "L_OBJECT_UPLOAD_PATH";

  public final static String OBJECT_UPLOAD_REMOVE = "L_OBJECT_UPLOAD_REMOVE";

  public final static String OBJECT_UPLOAD_REMOVE_ALL = "L_OBJECT_UPLOAD_REMOVE_ALL";

  public final static String OBJECT_UPLOAD_ROOT = "L_OBJECT_UPLOAD_ROOT";

  public final static String OBJECT_UPLOAD_SIZE_LIMIT_WARNING = "L_OBJECT_UPLOAD_SIZE_LIMIT_WARNING";

  public final static String OBJECT_UPLOAD_STATUS = "L_OBJECT_UPLOAD_STATUS";

  public final static String OBJECT_UPLOAD_STATUS_FAILED = "L_OBJECT_UPLOAD_STATUS_FAILED";

  public final static String OBJECT_UPLOAD_STATUS_SUCCESS = "L_OBJECT_UPLOAD_STATUS_SUCCESS";

  public final static String OBJECT_UPLOAD_STATUS_TEXT = "L_OBJECT_UPLOAD_STATUS_TEXT";

  public final static String OBJECT_UPLOAD_STATUS_TTL = "L_OBJECT_UPLOAD_STATUS_TTL";

  public final static String OBJECT_UPLOAD_TO = "L_OBJECT_UPLOAD_TO";

  public final static String OBJECT_UPLOAD_TTL = "L_OBJECT_UPLOAD_TTL";

  public final static String OK_BUTTON = "L_OK_BUTTON";

  public static final String OPEN_DIALOG = "L_OPEN_DIALOG";

  public static final String OPEN_FILECHOOSER = "L_OPEN_FILECHOOSER";

  public static final String PASTE_AS_TITLE = "L_PASTE_AS_TITLE";

  /**
   * The paste filter keys come in name and description pairs, for example
   * PASTE_FILTER_STANDARD_NAME and PASTE_FILTER_STANDARD_DESCRIPTION. Nothing in this class checks
   * that a pair is complete.
   */
  public static final String PASTE_FILTER_CONFIG_DIALOG = "L_PASTE_FILTER_CONFIG_DIALOG";

  public static final String PASTE_FILTER_CUSTOM_NAME = "L_PASTE_FILTER_CUSTOM_NAME";

  public static final String PASTE_FILTER_CUSTOM_DESCRIPTION = "L_PASTE_FILTER_CUSTOM_DESCRIPTION";

  public static final String PASTE_FILTER_DEPRECATED_ELEMENTS = "L_PASTE_FILTER_DEPRECATED_ELEMENTS";

  public static final String PASTE_FILTER_KEEP_ANCHOR = "L_PASTE_FILTER_KEEP_ANCHOR";

  public static final String PASTE_FILTER_KEEP_CLASS_ATTRIBUTES = "L_PASTE_FILTER_KEEP_CLASS_ATTRIBUTES";

  public static final String PASTE_FILTER_KEEP_FORMATTED_TEXT = "L_PASTE_FILTER_KEEP_FORMATTED_TEXT";

  public static final String PASTE_FILTER_KEEP_ID_ATTRIBUTES = "L_PASTE_FILTER_KEEP_ID_ATTRIBUTES";

  public static final String PASTE_FILTER_KEEP_KNOWN_FORMATS = "L_PASTE_FILTER_KEEP_KNOWN_FORMATS";

  public static final String PASTE_FILTER_KEEP_LANG_ATTRIBUTES = "L_PASTE_FILTER_KEEP_LANG_ATTRIBUTES";

  public static final String PASTE_FILTER_KEEP_SEMANTIC_TEXT = "L_PASTE_FILTER_KEEP_SEMANTIC_TEXT";

  public static final String PASTE_FILTER_STANDARD_DESCRIPTION = "L_PASTE_FILTER_STANDARD_DESCRIPTION";

  public static final String PASTE_FILTER_STANDARD_NAME  = "L_PASTE_FILTER_STANDARD_NAME";

  public static final String PASTE_FILTER_STRONG_TO_B_AND_EM_TO_I = "L_PASTE_FILTER_STRONG_TO_B_AND_EM_TO_I";

  public static final String PASTE_FILTER_STRUCTURE_DESCRIPTION = "L_PASTE_FILTER_STRUCTURE_DESCRIPTION";

  public static final String PASTE_FILTER_STRUCTURE_NAME  = "L_PASTE_FILTER_STRUCTURE_NAME";

  /**
   * Each paste flavor has a NAME key and a DESCR key. Each key is a separate lookup with its own
   * fallback to the key string.
   */
  public static final String PASTE_FLAVOR_NAME_PLAIN_TEXT = "L_PASTE_FLAVOR_NAME_PLAIN_TEXT";

  public static final String PASTE_FLAVOR_DESCR_PLAIN_TEXT = "L_PASTE_FLAVOR_DESCR_PLAIN_TEXT";

  public static final String PASTE_FLAVOR_NAME_HTML = "L_PASTE_FLAVOR_NAME_HTML";

  public static final String PASTE_FLAVOR_DESCR_HTML = "L_PASTE_FLAVOR_DESCR_HTML";

  public static final String PASTE_FLAVOR_NAME_IMAGE = "L_PASTE_FLAVOR_NAME_IMAGE";

  public static final String PASTE_FLAVOR_DESCR_IMAGE = "L_PASTE_FLAVOR_DESCR_IMAGE";

  public static final String PASTE_FLAVOR_NAME_FILE_LIST = "L_PASTE_FLAVOR_NAME_FILE_LIST";

  public static final String PASTE_FLAVOR_DESCR_FILE_LIST = "L_PASTE_FLAVOR_DESCR_FILE_LIST";

  public static final String PASTE_SPECIAL_DIALOG = "L_PASTE_SPECIAL_DIALOG";

  public final static String REMOVE_ANNOTATION = "L_REMOVE_ANNOTATION";

  public final static String REMOVE_BOOKMARK = "L_REMOVE_BOOKMARK";

  public final static String REMOVE_HYPERLINK = "L_REMOVE_HYPERLINK";

  public static final String ROW_PROPERTIES = "L_ROW_PROPERTIES";

  public static final String SAVE_DOCUMENT_AS_DIALOG = "L_SAVE_DOCUMENT_AS_DIALOG";

  public static final String SENTENCE_START_WORD_UPPER_CASE_CORRECTOR_DESCRIPTION = "L_SENTENCE_START_WORD_UPPER_CASE_CORRECTOR_DESCRIPTION";

  public static final String SHOW_ANNOTATIONS_BUBBLES = "L_SHOW_ANNOTATIONS_BUBBLES";

  public static final String SHOW_ANNOTATIONS_DISABLED = "L_SHOW_ANNOTATIONS_DISABLED";

  public static final String SHOW_ANNOTATIONS_INLINE = "L_SHOW_ANNOTATIONS_INLINE";

  public final static String SPECIALCHAR_CUSTOM_TAB = "L_SPECIALCHAR_CUSTOM_TAB";

  public final static String SPECIALCHAR_DEFAULT_TAB = "L_SPECIALCHAR_DEFAULT_TAB";

  /**
   * The spell-check dialog strings are plain keys. The class applies no formatting or placeholder
   * substitution, so any text returned is passed back exactly as stored in the JSON.
   */
  public final static String SPELLCHECKDIALOG_ADDFAIL = "L_SPELLCHECKDIALOG_ADDFAIL";

  public final static String SPELLCHECKDIALOG_ADD_WORD = "L_SPELLCHECKDIALOG_ADD_WORD";

  public final static String SPELLCHECKDIALOG_CANTADD = "L_SPELLCHECKDIALOG_CANTADD";

  public final static String SPELLCHECKDIALOG_CHG = "L_SPELLCHECKDIALOG_CHG";

  public final static String SPELLCHECKDIALOG_CHGALL = "L_SPELLCHECKDIALOG_CHGALL";

  public final static String SPELLCHECKDIALOG_CHGLANG = "L_SPELLCHECKDIALOG_CHGLANG";

  public final static String SPELLCHECKDIALOG_COMPLETE = "L_SPELLCHECKDIALOG_COMPLETE";

  public final static String SPELLCHECKDIALOG_EXC1 = "L_SPELLCHECKDIALOG_EXC1";

  public final static String SPELLCHECKDIALOG_EXC2 = "L_SPELLCHECKDIALOG_EXC2";

  public final static String SPELLCHECKDIALOG_IGN = "L_SPELLCHECKDIALOG_IGN";

  public final static String SPELLCHECKDIALOG_IGN_ONCE = "L_SPELLCHECKDIALOG_IGN_ONCE";

  public final static String SPELLCHECKDIALOG_IGNALL = "L_SPELLCHECKDIALOG_IGNALL";

  public final static String SPELLCHECKDIALOG_NID = "L_SPELLCHECKDIALOG_NID";

  public final static String SPELLCHECKDIALOG_RESTART = "L_SPELLCHECKDIALOG_RESTART";

  public final static String SPELLCHECKDIALOG_RESUME = "L_SPELLCHECKDIALOG_RESUME";

  public final static String SPELLCHECKDIALOG_SGTN = "L_SPELLCHECKDIALOG_SGTN";

  public final static String SPELLCHECKDIALOG_STARTTOP = "L_SPELLCHECKDIALOG_STARTTOP";

  public final static String SPELLCHECKDIALOG_TITLE = "L_SPELLCHECKDIALOG_TITLE";

  public final static String SPLIT_CELL_DIALOG = "L_SPLIT_CELL_DIALOG";

  public final static String SUGGESTIONS = "L_SUGGESTIONS";

  public final static String SYNONYMS = "L_SYNONYMS";

  public final static String SYSTEM_INFO_BUTTON = "L_SYSTEM_INFO_BUTTON";

  public final static String TABLE_PROPERTIES = "L_TABLE_PROPERTIES";

  public final static String TABLE_PROPERTIES_DIALOG = "L_TABLE_PROPERTIES_DIALOG";

  public final static String THESAURUSDIALOG_ANT = "L_THESAURUSDIALOG_ANT";

  public final static String THESAURUSDIALOG_CAT = "L_THESAURUSDIALOG_CAT";

  public final static String THESAURUSDIALOG_INS = "L_THESAURUSDIALOG_INS";

  public final static String THESAURUSDIALOG_LOOKUP = "L_THESAURUSDIALOG_LOOKUP";

  public final static String THESAURUSDIALOG_SYN = "L_THESAURUSDIALOG_SYN";

  public final static String THESAURUSDIALOG_TITLE = "L_THESAURUSDIALOG_TITLE";

  public final static String THESAURUSDIALOG_WORD = "L_THESAURUSDIALOG_WORD";

  public static final String TOGGLE_SOURCE_VIEW = "L_TOGGLE_SOURCE_VIEW";

  public static final String TOGGLE_SOURCE_VIEW_CONFIRM_CLOSE = "L_TOGGLE_SOURCE_VIEW_CONFIRM_CLOSE";

  public final static String UNDEFINED_VALUE = "L_UNDEFINED_VALUE";

  public final static String UPLOAD_DOCUMENT = "L_UPLOAD_DOCUMENT";

  public final static String UPLOAD_DOCUMENT_ALL = "L_UPLOAD_DOCUMENT_ALL";

  public final static String UPLOAD_IMAGE = "L_UPLOAD_IMAGE";

  public final static String UPLOAD_OBJECT = "L_UPLOAD_OBJECT";

  /**
   * The WebDAV keys include labels for user name and password fields. The class only holds the key
   * strings and resolves them, and it never sees the values typed into those fields.
   */
  public final static String WEBDAV_BROWSER_TTL = "L_WEBDAV_BROWSER_TTL";

  public final static String WEBDAV_CONTEXTMENU_HINT = "L_WEBDAV_CONTEXTMENU_HINT";

  public final static String WEBDAV_CREDENTIALS_TITLE = "L_WEBDAV_CREDENTIALS_TITLE";

  public final static String WEBDAV_DEL_RSRC = "L_WEBDAV_DEL_RSRC";

  public final static String WEBDAV_LOGIN_TRY_AGAIN = "L_WEBDAV_LOGIN_TRY_AGAIN";

  public final static String WEBDAV_OBJECT_PREVIEW = "L_WEBDAV_OBJECT_PREVIEW";

  public final static String WEBDAV_READING = "L_WEBDAV_READING";

  public final static String WEBDAV_RNM_RSRC = "L_WEBDAV_RNM_RSRC";

  public final static String WEBDAV_SAVECREDENTIALS = "L_WEBDAV_SAVECREDENTIALS";

  public final static String WEBDAV_UPLOAD_NEW_FOLDER = "L_WEBDAV_UPLOAD_NEW_FOLDER";

  public final static String WEBDAV_UPLOAD_NEW_FOLDER_NAME = "L_WEBDAV_UPLOAD_NEW_FOLDER_NAME";

  public final static String WEBDAV_UPLOAD_NEW_FOLDER_TTL = "L_WEBDAV_UPLOAD_NEW_FOLDER_TTL";

  public final static String WEBDAV_UPLOAD_ONLY_FOLDER = "L_WEBDAV_UPLOAD_ONLY_FOLDER";

  public final static String WEBDAV_UPLOAD_ONLY_FOLDER_TTL = "L_WEBDAV_UPLOAD_ONLY_FOLDER_TTL";

  /**
   * TEXT1 and TEXT2 are two independent keys. Each is resolved and falls back on its own.
   */
  public final static String WEBDAV_UPLOAD_OVERWRITE_TEXT1= "L_WEBDAV_UPLOAD_OVERWRITE_TEXT1";

  public final static String WEBDAV_UPLOAD_OVERWRITE_TEXT2 = "L_WEBDAV_UPLOAD_OVERWRITE_TEXT2";

  public final static String WEBDAV_UPLOAD_OVERWRITE_TTL = "L_WEBDAV_UPLOAD_OVERWRITE_TTL";

  public final static String WEBDAV_USERNAME = "L_WEBDAV_USERNAME";

  public final static String WEBDAV_USERPASSWORD = "L_WEBDAV_USERPASSWORD";

  public static final String WORD_START_CAPS_LOCK_CORRECTOR_DESCRIPTION = "L_WORD_START_CAPS_LOCK_CORRECTOR_DESCRIPTION";

  public final static String YES_BUTTON = "L_YES_BUTTON";

  // diff mode locale strings
  public final static String DIFF_LIST_DIALOG = "L_DIFF_LIST_DIALOG";

  /**
   * These diff-mode keys follow the same L_ pattern and the same lookup path as the constants
   * above.
   */
  public final static String DIFF_LIST_TYPE = "L_DIFF_LIST_TYPE";

  public final static String DIFF_LIST_CONTENT = "L_DIFF_LIST_CONTENT";

  public final static String DIFF_LIST_DIALOG_INSERTION = "L_DIFF_LIST_DIALOG_INSERTION";

  public final static String DIFF_LIST_DIALOG_DELETION = "L_DIFF_LIST_DIALOG_DELETION";

  public final static String DIFF_LIST_DIALOG_FORMATTING = "L_DIFF_LIST_DIALOG_FORMATTING";

  public final static String ACCEPT_DIFF = "L_ACCEPT_DIFF";

  public final static String ACCEPT_ALL_DIFF = "L_ACCEPT_ALL_DIFF";

  public final static String ACCEPT_DIFF_GONEXT = "L_ACCEPT_DIFF_GONEXT";

  public final static String REJECT_DIFF = "L_REJECT_DIFF";

  public final static String REJECT_ALL_DIFF = "L_REJECT_ALL_DIFF";

  public final static String REJECT_DIFF_GONEXT = "L_REJECT_DIFF_GONEXT";

  public final static String GOTO_NEXT_DIFF = "L_GOTO_NEXT_DIFF";

  public final static String GOTO_PREV_DIFF = "L_GOTO_PREV_DIFF";

  public final static String SHOW_CHANGES_INLINE_DIFF = "L_SHOW_CHANGES_INLINE_DIFF";

  public final static String SHOW_CHANGES_INSERTIONS_DIFF = "L_SHOW_CHANGES_INSERTIONS_DIFF";

  public final static String SHOW_CHANGES_DELETIONS_DIFF = "L_SHOW_CHANGES_DELETIONS_DIFF";

  public final static String END_COMPARISON_MODE = "L_END_COMPARISON_MODE";

  /**
   * The track-changes keys resolve exactly like the diff-mode keys. Sharing a suffix such as
   * GONEXT does not link entries in the locale map.
   */
  public final static String TRACK_CHANGES = "L_TRACK_CHANGES";

  public final static String ACCEPT_CHANGE = "L_ACCEPT_CHANGE";

  public final static String REJECT_CHANGE = "L_REJECT_CHANGE";

  public final static String ACCEPT_ALL_CHANGES = "L_ACCEPT_ALL_CHANGES";

  public final static String REJECT_ALL_CHANGES = "L_REJECT_ALL_CHANGES";

  public final static String GOTO_NEXT_CHANGE = "L_GOTO_NEXT_CHANGE";

  public final static String GOTO_PREV_CHANGE = "L_GOTO_PREV_CHANGE";

  public final static String ACCEPT_CHANGE_GONEXT = "L_ACCEPT_CHANGE_GONEXT";

  public final static String REJECT_CHANGE_GONEXT = "L_REJECT_CHANGE_GONEXT";

  public final static String CHANGE_LIST_DIALOG = "L_CHANGE_LIST_DIALOG";

  public final static String FILTER = "L_FILTER";

  public final static String FILTER_DIALOG = "L_FILTER_DIALOG";

  public final static String FILTER_BY = "L_FILTER_BY";

  public final static String FILTER_ACTION = "L_FILTER_ACTION";

  public final static String FILTER_AUTHOR = "L_FILTER_AUTHOR";

  public final static String FILTER_DATE = "L_FILTER_DATE";

  /**
   * Each display mode name is its own key, so every mode needs its own entry in the locale JSON to
   * show translated text.
   */
  public final static String DISPLAY_MODE_FINAL = "L_DISPLAY_MODE_FINAL";

  public final static String DISPLAY_MODE_FINAL_BUBBLE = "L_DISPLAY_MODE_FINAL_BUBBLE";

  public final static String DISPLAY_MODE_MIXED_INLINE = "L_DISPLAY_MODE_MIXED_INLINE";

  public final static String DISPLAY_MODE_ORIGINAL_BUBBLE = "L_DISPLAY_MODE_ORIGINAL_BUBBLE";

  public final static String DISPLAY_MODE_ORIGINAL = "L_DISPLAY_MODE_ORIGINAL";

  public final static String LIST_PROPERTIES_DIALOG_BULLETED = "L_LIST_PROPERTIES_DIALOG_BULLETED";

  public final static String LIST_PROPERTIES_DIALOG_NUMBERED = "L_LIST_PROPERTIES_DIALOG_NUMBERED";

  public final static String LIST_PROPERTIES_DIALOG_LISTNUMBERING = "L_LIST_PROPERTIES_DIALOG_LISTNUMBERING";

  public final static String LIST_PROPERTIES_DIALOG_STARTAT = "L_LIST_PROPERTIES_DIALOG_STARTAT";

  public final static String LIST_PROPERTIES_DIALOG_VALUE = "L_LIST_PROPERTIES_DIALOG_VALUE";

  /**
   * These keys label the special character dialog controls. They are resolved like every other
   * constant here.
   */
  public final static String UNICODE_BLOCK = "L_UNICODE_BLOCK";

  public final static String FONT_FAMILY = "L_FONT_FAMILY";

  public final static String CHARACTER_CODE_HEX = "L_CHARACTER_CODE_HEX";

  public final static String FONT_FAMILY_DEFAULT = "L_FONT_FAMILY_DEFAULT";

  /**
   * Short generic keys such as ZOOM, CUSTOM and ALL are still distinct map entries. L_ALL and
   * L_LANGUAGE_ALL are looked up separately.
   */
  public static final String ZOOM = "L_ZOOM";

  public static final String CUSTOM = "L_CUSTOM";

  public static final String ALL = "L_ALL";
  
  /**
   * CONTEXT is the last key constant. Instance state starts below: the map used for lookups and
   * the log used by loadLocale and getLocaleCode.
   */
  public static final String CONTEXT = "L_CONTEXT";

  /**
   * Mapping of localstring constant names to their localisation strings.
   */
  private JSONObject localeMap = new JSONObject();
  
  /**
   * Logging instance.
   */
  private Log log = new Log();

  /**
   * Standard constructor.
   */
  public LocaleStrings() {

  }

  /**
   * Custom constructor.
   * @param log a Log instance.
   */
  public LocaleStrings(Log log) {
    // Java runs field initializers before the constructor body. The default Log is created first
    // and then replaced here by the caller's instance.
    this.log = log;
  }

  /**
   * Sets the locale object i.e. the mapping of locale string constant names to
   * their localisation values.
   * @param localeJson a String representation of the locale object.
   */
  public void loadLocale(String localeJson) {
    // Only JSONException is caught. On that path localeMap keeps the mapping it held before, so a
    // bad load leaves the earlier text, or the empty initial map, in force.
    try {
      log.config("Setting locale object.");
      // The whole JSON text is passed to finest. When that level is enabled, a large locale file
      // appears in the log in full.
      log.finest(localeJson);
      // The field is assigned only after parsing completes, so a parse failure never leaves a
      // half-built map in place. The new object replaces the old one entirely rather than merging
      // with it, so any key absent from the new JSON falls back to its own name afterwards.
      this.localeMap = new JSONObject(localeJson);
    } catch (JSONException ex) {
      // The exception is added by string concatenation, which uses its toString text. Nothing is
      // rethrown, so a caller can tell a failed load from a good one only through the log.
      log.severe("Could not set locale object: " + ex);
    }
  }

  /**
   * Returns the locale code value for a locale string constant name or the
   * name itself if no match is found.
   *
   * @param key the name of the locale string to get the value for.
   * @return the locale code value or the key if not found.
   */
  public final String getLocaleCode(String key) {
    // An empty key skips the map entirely and drops through to the fallback below, which returns
    // the key unchanged.
    if (!StringToolkit.isEmpty(key)) {
      log.finest("Getting locale code for: " + key);
      // In org.json, optString returns an empty string when the key is absent. It also converts a
      // non-string value to text, so a stored number 5 comes back as "5".
      String code = localeMap.optString(key);
      // A mapping to an empty string is treated the same as a missing one. With
      // {"L_OK_BUTTON":"OK"}, getLocaleCode(OK_BUTTON) returns "OK". With {"L_OK_BUTTON":""}, it
      // goes on to the fallback and returns "L_OK_BUTTON".
      if (!StringToolkit.isEmpty(code)) {
        log.finest("Found locale code: " + code);
        return code;
      }
    }
    // Control reaches this point for two cases: an empty key, and a key with no non-empty text in
    // the map. Both are logged with the same message.
    log.fine("No locale code found using the constant name: " + key);
    // Returning the key means a non-empty key always yields a non-empty result. Callers can
    // display the result directly, and a missing translation shows up in the interface as the raw
    // key, for example L_ZOOM.
    return key;
  }

  /**
   * The locale code under the name the modules and dialogs use (see getLocaleCode).
   */
  public final String getString(String key) {
    // This is pure delegation, so all lookup rules live in getLocaleCode. Both methods are final,
    // so a subclass cannot change lookup behaviour under either name.
    return getLocaleCode(key);
  }

  /**
   * Loads the locale object under the name the editor uses (see loadLocale).
   */
  public void setLocale(String localeJson) {
    // This only forwards to loadLocale, so it has the same replace-not-merge behaviour and the
    // same silent handling of bad JSON. Neither method is final, so a subclass may override them
    // separately.
    loadLocale(localeJson);
  }

  /**
   * @return the log
   */
  public Log getLog() {
    // Returns the instance held in the field itself. Callers that log through it write to the same
    // log that this class uses.
    return log;
  }

  /**
   * @param log the log to set
   */
  public void setLog(Log log) {
    // After this call, the logging in loadLocale and getLocaleCode goes to the new instance. The
    // already-loaded localeMap is unaffected.
    this.log = log;
  }

}
