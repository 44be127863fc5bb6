/*
 * Stores automatic replacements in a JSON object keyed by locale, where each locale maps a typed
 * string to its replacement. The dictionary is loaded in the constructor from a file in the editor
 * data directory and written back whole by save. Lookups start at a locale and climb to shorter
 * parent keys, cut at the last '_' or '-', ending at the empty-string root. learnAutoCorrection,
 * unlearnAutoCorrection and addEntries change the in-memory dictionary and save only when their
 * when argument is 2.
 */
package com.dallator.eong.autocorrect;

import com.dallator.edf.autocorrect.AutoCorrectEngine;
import com.dallator.edf.baseeditor.EditorLogger;
import com.dallator.eong.Editor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonAutoCorrectEngine implements AutoCorrectEngine {

	/**
	 * Shape is locale to (typed text to replacement), for example {"de_DE": {"teh": "the"}, "":
	 * {...}}; load sets it in every path, so it is non-null after construction.
	 */
	private JSONObject dictionary = null;

	private EditorLogger logger = null;

	private String language = null;

	private String scope = null;

	public JsonAutoCorrectEngine(String scope, Editor editor) {
		logger = editor.getLogger();

		this.scope = scope;
		this.load();
	}

	private void load() {
		// The same path is rebuilt in save, so both methods must stay in step.
		File autoCorrectFile = new File(Editor.EONG_DATA_DIRECTORY.toString() + File.separatorChar + "eong_auto_correct");
		JSONTokener tokener = null;
		try {
			try {
				tokener = new JSONTokener(new BufferedReader(new FileReader(autoCorrectFile)));
				this.dictionary = new JSONObject(tokener);
			} catch (Exception e) {
				logger.finer("Create new auto correction dictionary.");
				this.dictionary = new JSONObject();

				if (!autoCorrectFile.exists()) {
					save();
				}
			}
		} finally {
			try {
				if (tokener != null) {
					tokener.close();
				}
			} catch (IOException ex) {
			}
		}
	}

	private JSONObject getDictionary() {
		return dictionary;
	}

	private void save() {
		File autoCorrectFile = new File(Editor.EONG_DATA_DIRECTORY.toString() + File.separatorChar + "eong_auto_correct");
		try {
			// Overwrites the whole file with the current dictionary; any failure is logged and the
			// in-memory data is kept.
			PrintStream out = new PrintStream(new FileOutputStream(autoCorrectFile));
			// Pretty-prints with an indent of five spaces per level.
			out.print(getDictionary().toString(5));
			out.close();
		} catch (Exception ex) {
			logger.warning("Could not create/access auto correct cache directory. Parts of the auto correct functionality will be disabled.");
		}
	}

	// resolves backslash escapes and \\uXXXX sequences
	private String unescape(String string) {
		int i = 0, length = string.length();
		StringBuffer sb = new StringBuffer(length);
		while (i < length) {
			char c = string.charAt(i++);
			if (c == '\\' && i < length) {
				c = string.charAt(i++);
				if (c == 'u') {
					c = (char) Integer.parseInt(string.substring(i, i + 4), 16);
					i += 4;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private boolean containsKey(String key) {
		if (getDictionary() != null) {
			return getDictionary().has(key);
		} else {
			return false;
		}
	}

	/**
	 * Examples: "de_DE" gives "de", "de" gives "" (a separator at index 0 is never used, since the
	 * loop stops at 1), and "" or null gives null, which ends the parent walk.
	 */
	private String parentKey(String key) {
		if (getDictionary() != null && key != null && key.length() > 0) {
			for (int i = key.length() - 1; i > 0; i--) {
				char charAt = key.charAt(i);
				if (charAt == '_' || charAt == '-') {
					return key.substring(0, i);
				}
			}
			return "";
		} else {
			return null;
		}
	}

	@Override
	public int allowsAutoCorrectionLearning() {
		return 6;
	}

	@Override
	public String getAutoReplacementWord(CharSequence line, String locale) {
		JSONObject dictionary = getDictionary();

		if (locale == null) {
			locale = "";
		}

		// Example with keys "de" and "": "de_AT" is absent, so the inner loop climbs to "de"; if
		// the line is missing there, the walk moves to "", and then parentKey("") is null, so the
		// method returns null.
		while (locale != null) {

			while (!containsKey(locale)) {
				locale = parentKey(locale);
				if (locale == null) {
					break;
				}
			}

			if (locale == null) {
				return null;
			}

			try {
				JSONObject jsonObject = dictionary.getJSONObject(locale);

				if (jsonObject != null) {

					// getString throws JSONException when the line is absent, so a miss lands in
					// the catch and the walk goes on to the parent locale.
					String replacement = jsonObject.getString(line.toString());

					if (replacement != null) {
						return replacement;
					}
				}
			} catch (JSONException ex) {
			}

			locale = parentKey(locale);
		}

		return null;
	}

	@Override
	public Map getAutoReplacements() {
		// Inverts the dictionary to typed text to (locale to replacement), for example {"teh":
		// {"en": "the", "": "teh"}}; any error stops the walk and returns the part gathered so
		// far.
		HashMap results = new HashMap();
		try {
			Iterator locales = getDictionary().keys();

			while (locales.hasNext()) {
				String locale = (String) locales.next();
				Iterator lines = getDictionary().getJSONObject(locale).keys();

				while (lines.hasNext()) {
					String line = (String) lines.next();
					String replacement = getDictionary().getJSONObject(locale).getString(line);

					HashMap localeMap = (HashMap) results.get(line);

					if (localeMap == null) {
						localeMap = new HashMap();
						results.put(line, localeMap);
					}

					localeMap.put(locale, replacement);
				}
			}
		} catch (Exception ex) {
			logger.warning("Unable to retrieve all auto replacements.");
		}

		return results;
	}

	@Override
	public String getLanguage() {
		return language;
	}

	@Override
	public void learnAutoCorrection(String line, String replacement, String locale, int when) {
		if (line != null && line.length() > 0) {
			try {
				// The replacement is stored unescaped; a null replacement throws here and is only
				// logged, so nothing is learned.
				replacement = unescape(replacement);
				if (locale == null) {
					locale = "";
				}

				// An absent locale gets a new object holding just this entry; an existing locale
				// has the entry added, or overwritten if the typed text is already there.
				if (locale == null || !getDictionary().has(locale)) {
					JSONObject autoCorrectData = new JSONObject();
					autoCorrectData.put(line, replacement);

					if (locale != null) {
						getDictionary().put(locale, autoCorrectData);
					} else {
						getDictionary().put("", autoCorrectData);
					}
				} else {
					getDictionary().getJSONObject(locale).put(line, replacement);
				}

				// With any other value of when, the change lives only in memory until a later call
				// saves.
				if (when == 2) {
					save();
				}

			} catch (Exception ex) {
				logger.warning("Unable to learn auto replacement.");
			}
		}
	}

	@Override
	public boolean setLanguage(String language) {
		try {
			// get throws JSONException for an unknown key, so an unknown language clears the
			// current language and returns false.
			if (getDictionary().get(language) != null) {
				this.language = language;
				return true;
			}
		} catch (JSONException ex) {
		}

		this.language = null;
		return false;
	}

	@Override
	public void unlearnAutoCorrection(String line, String replacement, String locale, int when) {
		if (line != null && line.length() > 0) {
			try {
				// A null locale means the "" root; emptying a locale removes its object too, so
				// later lookups go straight on to its parent.
				if (locale != null) {
					if (getDictionary().has(locale)) {
						getDictionary().getJSONObject(locale).remove(line);
						if (getDictionary().getJSONObject(locale).length() == 0) {
							getDictionary().remove(locale);
						}
					}
				} else {
					if (getDictionary().has("")) {
						getDictionary().getJSONObject("").remove(line);
						if (getDictionary().getJSONObject("").length() == 0) {
							getDictionary().remove("");
						}
					}
				}

				if (when == 2) {
					save();
				}

			} catch (Exception ex) {
				logger.warning("Unable to unlearn auto replacement.");
			}
		}
	}

	/**
	 * entries has the same locale-keyed shape; existing locales get each entry added or
	 * overwritten, and new locales are inserted as the parsed object.
	 */
	public void addEntries(String entries, int when) {
		try {
			JSONObject entriesJson = new JSONObject(entries);
			Iterator entriesIterator = entriesJson.keys();
			while (entriesIterator.hasNext()) {
				String locale = (String) entriesIterator.next();
				if (getDictionary().has(locale)) {
					JSONObject mapJson = getDictionary().getJSONObject(locale);

					Iterator localeIterator = entriesJson.getJSONObject(locale).keys();
					while (localeIterator.hasNext()) {
						String value = (String) localeIterator.next();
						String replacement = entriesJson.getJSONObject(locale).getString(value);
						mapJson.put(value, replacement);
					}
				} else {
					getDictionary().put(locale, entriesJson.get(locale));
				}
			}

			if (when == 2) {
				save();
			}
		} catch (JSONException e) {
			logger.warning("Unable to add auto correction entry.");
		}
	}
}
