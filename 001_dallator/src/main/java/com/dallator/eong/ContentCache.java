package com.dallator.eong;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps the editor content of a page across reloads of that page. With content caching on
 * (CONTENTCACHING parameter) the page names its content by a key (setContentCacheKey); the
 * content is kept under that key in the cache folder of the editor's data directory. When the
 * cache holds content for the key, the editor shows it again; otherwise the editor's present
 * content is stored under the key.
 */
public class ContentCache {

	public static final File CACHE_DIRECTORY = new File(Editor.EONG_DATA_DIRECTORY, "contentcache");

	private ContentCache() {
	}

	public static void update(Editor editor) {
		EditorConfiguration configuration = editor.getEditorConfiguration();
		String key = configuration.getContentCacheKey();
		if (!configuration.isContentCaching() || key == null || key.length() == 0) {
			return;
		}
		File file = getFile(key);
		try {
			if (file.exists()) {
				editor.getLogger().fine("Restoring the cached content of \"" + key + "\".");
				editor.getDocumentManager().loadDocument(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			} else {
				CACHE_DIRECTORY.mkdirs();
				Files.write(file.toPath(), editor.getDocumentManager().getContent().getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			editor.getLogger().warning("Content cache for \"" + key + "\" not available: " + e.getMessage());
		}
	}

	/**
	 * The cache file of a key: the key's characters other than letters and digits are written as
	 * their hexadecimal code, "_" and two digits up to ff, "-" and four digits above, so every key
	 * gives its own plain file name.
	 */
	static File getFile(String key) {
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			if (Character.isLetterOrDigit(c) && c < 128) {
				name.append(c);
			} else if (c < 0x100) {
				name.append('_').append(String.format("%02x", (int) c));
			} else {
				name.append('-').append(String.format("%04x", (int) c));
			}
		}
		return new File(CACHE_DIRECTORY, name.append(".html").toString());
	}
}
