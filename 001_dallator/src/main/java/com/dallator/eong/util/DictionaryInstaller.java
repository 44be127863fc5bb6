/*
 * Unpacks zipped dictionaries, fetched from paths resolved against baseUrl, into per-dictionary
 * folders below the editor data directory, and tells callers where cached files live.
 * getCacheDirectory derives the folder name from the configured dictionary path plus any version,
 * and installDictionary, getPropertiesUrl and getCachedPath all build on it, so installed files
 * and later lookups point to the same folder. Dictionaries configured as .properties files are
 * treated as not cached and are addressed directly under baseUrl.
 */
package com.dallator.eong.util;

import com.dallator.eong.Editor;
import com.dallator.eong.EditorConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Copies spell checker dictionary files from a source specified by the 
 * EditorConfiguration object to the editor's cache directory.
 */
public class DictionaryInstaller {

	/**
	 * Supplies the dictionary path and version for each language and country.
	 */
	private EditorConfiguration lookup;
	/**
	 * Base against which relative dictionary paths are resolved.
	 */
	private URL baseUrl;
	
	public DictionaryInstaller(EditorConfiguration lookup, URL baseUrl) {
		this.lookup = lookup;
		this.baseUrl = baseUrl;
	}
	
	/**
	 * Copy the supplied dictionary into the editor's dictionary cache
	 */
	public void installDictionary(String language, String country, String dictionaryFile, String version, boolean spellChecker) throws Exception {
		// make sure that the dictionary files are not already cached
		String cacheDir = getCacheDirectory(language, country, spellChecker);
		// Installation runs only when the folder is missing or empty, so an existing cached
		// dictionary is left alone; a different version gets its own folder name instead.
		File targetDir = new File(cacheDir);
		if (!targetDir.exists() || targetDir.list().length <= 0) {
			// create the cache directory
			targetDir.mkdirs();
			InputStream inputStream = null;
			BufferedInputStream bufInputStream = null;
			BufferedOutputStream bufOutputStream = null; 
			FileOutputStream outputStream = null;
			ZipInputStream zipInputStream = null;
			try {
				// Passing true lets jar: downloads be kept in memory by CachedUrlReader, so
				// repeated installs from a jar read the bytes once.
				inputStream = CachedUrlReader.openCachedStream(new URL(baseUrl, dictionaryFile), true, null);
				bufInputStream = new BufferedInputStream(inputStream);
				zipInputStream = new ZipInputStream(bufInputStream);
				
				// uncompress the zip file into the cache
				ZipEntry entry = null;
				int calc = 0;
				while ((entry = zipInputStream.getNextEntry()) != null) {
					// while there are still more entries
					int BUFFER = 2048;
					byte[] data = new byte[BUFFER];
					// cacheDir ends with a separator, so entry names become paths inside it, e.g.
					// .../dict/en_US/en_US.dic.
					File entryFile = new File(cacheDir+entry.getName());
					// Entry names with .. or absolute parts that resolve outside the folder are
					// refused; the exception falls into the catch below, which clears what was
					// written.
					if (!isInsideDirectory(targetDir, entryFile)) {
						throw new IOException("Entry \"" + entry.getName() + "\" is outside of the target directory");
					}
					outputStream = new FileOutputStream(entryFile);
					bufOutputStream = new BufferedOutputStream(outputStream, BUFFER);
					// Copies the current entry in 2048-byte chunks; read returns -1 at the end of
					// each entry, not of the whole zip.
					while ((calc = zipInputStream.read(data, 0, BUFFER)) != -1) {
						bufOutputStream.write(data, 0, calc);
					}
					bufOutputStream.flush();
					outputStream.close();
				}
			} catch (Exception e) {
				// On any failure the open file is closed and the partial contents are deleted, so
				// the empty-folder check lets a later call retry, and a generic exception replaces
				// the cause.
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException ignored) { }
				// An empty cacheDir means no dictionary of this kind is configured, and nothing is
				// deleted.
				if (cacheDir.length() > 0) {
					deleteContents(targetDir);
				}
				throw new Exception("Could not write to cache location");
			} finally {
				try {
					// close streams
					inputStream.close();
					bufInputStream.close();
					bufOutputStream.close();
					zipInputStream.close();
				} catch (Exception ignored) { }
			}
		}
	}
	
	/**
	 * A separator is appended so a sibling like /data/dict2 does not pass as inside /data/dict;
	 * canonical paths resolve .. and links before comparing.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Depth first, because a folder has to be emptied before it can be deleted; the folder passed
	 * in is kept.
	 */
	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteContents(f);
				}
				f.delete();
			}
		}
	}

	/**
	 * Returns the path to the editor's cache directory for the dictionary files for the
	 * given locale configuration
	 */
	private String getCacheDirectory(String language, String country, boolean spellChecker) {
		// Empty string when the requested kind has no configured dictionary.
		if ((lookup.getSpellCheckerDictionary(language, country) == null && spellChecker) ||
		   (lookup.getThesaurusDictionary(language, country) == null && !spellChecker)) {
			return "";
		}
		String fileSeparator = System.getProperty("file.separator");
		if (fileSeparator == null) {
			fileSeparator = "\\";
		}
		StringBuffer buffer = new StringBuffer(Editor.EONG_DATA_DIRECTORY + fileSeparator + "dict" + fileSeparator);
		File dictDir = new File(buffer.toString());
		if (!dictDir.exists()) {
			dictDir.mkdirs();
		}
		String dictionaryPath = spellChecker ?
					lookup.getSpellCheckerDictionary(language, country) :
					lookup.getThesaurusDictionary(language, country);
		// The base name is the text between the last separator and the last dot; the platform
		// separator is tried first, then / and then \. With no separator the index is -1 and the
		// name starts at 0, so dicts/en_US.zip and en_US.zip both give en_US.
		int sepPos = dictionaryPath.lastIndexOf(fileSeparator);
		if (sepPos == -1) {
			sepPos = (dictionaryPath.lastIndexOf("/") == -1) ?
						dictionaryPath.lastIndexOf("\\") :
						dictionaryPath.lastIndexOf("/");
		}
		int dotPos = dictionaryPath.lastIndexOf(".");
		StringBuffer path = buffer.append(dictionaryPath.substring(sepPos+1, dotPos));
		// The version of the requested dictionary kind is used when set; the result is like
		// ".../dict/en_US_2/".
		if (spellChecker && lookup.getSpellCheckerVersion(language, country) != null) {
			path.append("_").append(lookup.getSpellCheckerVersion(language, country));
		} else if (!spellChecker && lookup.getThesaurusVersion(language, country) != null) {
			path.append("_").append(lookup.getThesaurusVersion(language, country));
		}
		path.append(fileSeparator);
		return path.toString();
	}

	/**
	 * A .properties dictionary is addressed as the file itself under baseUrl; any other dictionary
	 * as <base name>.properties inside its cache folder. An unconfigured or empty entry, or any
	 * error, gives null.
	 */
	public URL getPropertiesUrl(String language, String country, boolean spellchecker) {
		try {
			String dicFile = (spellchecker) ? 
					lookup.getSpellCheckerDictionary(language, country) :
					lookup.getThesaurusDictionary(language, country);
			if (dicFile != null && dicFile.length() > 0 && dicFile.endsWith("properties")) {
				return new URL(baseUrl, dicFile);
			} else if (dicFile != null && dicFile.length() > 0) {
				String fileSeparator = System.getProperty("file.separator");
				if (fileSeparator == null) {
					fileSeparator = "\\";
				}
				String dictionaryPath = (spellchecker) ?
						lookup.getSpellCheckerDictionary(language, country) :
						lookup.getThesaurusDictionary(language, country);
				int sepPos = dictionaryPath.lastIndexOf(fileSeparator);
				if (sepPos == -1) {
					sepPos = (dictionaryPath.lastIndexOf("/") == -1) ?
								dictionaryPath.lastIndexOf("\\") :
								dictionaryPath.lastIndexOf("/");
				}
				int dotPos = dictionaryPath.lastIndexOf(".");
				String dicName = dictionaryPath.substring(sepPos+1, dotPos);

				String propertiesCacheFile = getCacheDirectory(language, country, spellchecker) + dicName + ".properties";
				File propertiesFile = new File(propertiesCacheFile);
				return propertiesFile.toURI().toURL();
			} else {
				return null;
			}
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Null for .properties dictionaries, which are not unpacked, and for unconfigured ones;
	 * otherwise the cache folder from getCacheDirectory.
	 */
	public String getCachedPath(String language, String country, boolean spellchecker) {
		String dicFile = (spellchecker) ? 
				lookup.getSpellCheckerDictionary(language, country) :
				lookup.getThesaurusDictionary(language, country);
		if (dicFile != null && dicFile.length() > 0 && dicFile.endsWith("properties")) {
			return null;
		} else if (dicFile != null) {
			return getCacheDirectory(language, country, spellchecker);
		} else {
			return null;
		}
	}
}
