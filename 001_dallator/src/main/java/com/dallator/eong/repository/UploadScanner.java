package com.dallator.eong.repository;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Finds what an upload has to deal with in the document: the local files its images and objects
 * refer to (collectItems; the items of all calls are gathered in one list), and the links that a
 * document moved to another place has to be rewritten for (updateLinks).
 */
class UploadScanner {

	/**
	 * Elements and attributes that refer to uploadable files, by action command.
	 */
	private static final String[][] IMAGE_REFERENCES = { { "img", "src" } };
	private static final String[][] OBJECT_REFERENCES = { { "object", "data" }, { "embed", "src" } };

	/**
	 * Elements and attributes that hold links.
	 */
	private static final String[][] LINKS = { { "a", "href" }, { "img", "src" }, { "object", "data" },
			{ "embed", "src" }, { "link", "href" } };

	private final ArrayList<UploadItem> items = new ArrayList<UploadItem>();
	private final Map<String, UploadItem> itemsByUrl = new LinkedHashMap<String, UploadItem>();

	/**
	 * Adds to the scanner's list the local files (file: URLs) that the images ("image") or objects
	 * ("object") of the document refer to, one item per file, and returns the list. Relative
	 * references are resolved against the base URL, or the document's own URL without one.
	 */
	ArrayList<UploadItem> collectItems(Document doc, String baseUrl, Hashtable<String, Object> credentials, String mimetype) {
		String[][] references = "image".equals(mimetype) ? IMAGE_REFERENCES : OBJECT_REFERENCES;
		URL base = toUrl(null, baseUrl != null ? baseUrl : doc.getDocumentURI());
		long maxSize = -1;
		if (credentials != null && credentials.get("maxsize") instanceof Integer) {
			maxSize = ((Integer) credentials.get("maxsize")).longValue();
		}
		for (int r = 0; r < references.length; r++) {
			NodeList elements = doc.getElementsByTagName(references[r][0]);
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				String value = element.getAttribute(references[r][1]);
				URL url = toUrl(base, value);
				if (value.length() == 0 || url == null || !"file".equals(url.getProtocol())) {
					continue;
				}
				UploadItem item = itemsByUrl.get(url.toString());
				if (item == null) {
					item = new UploadItem(url, mimetype, fileLength(url), maxSize, items.size());
					itemsByUrl.put(url.toString(), item);
					items.add(item);
				}
				item.addElement(element, references[r][1]);
			}
		}
		return items;
	}

	/**
	 * Rewrites the links of the document for a document placed at the given URL: each link,
	 * resolved against the document's present base URL, is written relative to the target, or as
	 * an absolute URL for a null target. Fragment, mail, script and data links stay. Returns true
	 * if a link changed.
	 */
	boolean updateLinks(RepositoryManager manager, URL target) {
		Document doc = manager.getEditor().getXHTMLEditorKitExt().getDocument();
		URL base = manager.getConfiguredBaseUrl();
		boolean changed = false;
		for (int l = 0; l < LINKS.length; l++) {
			NodeList elements = doc.getElementsByTagName(LINKS[l][0]);
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				String value = element.getAttribute(LINKS[l][1]);
				if (value.length() == 0 || value.startsWith("#") || value.startsWith("mailto:")
						|| value.startsWith("javascript:") || value.startsWith("data:")) {
					continue;
				}
				URL absolute = toUrl(base, value);
				if (absolute == null) {
					continue;
				}
				String link = target == null ? absolute.toString() : WebdavAuthenticator.relativeUrl(target, absolute);
				if (link != null && !link.equals(value)) {
					element.setAttribute(LINKS[l][1], link);
					changed = true;
				}
			}
		}
		return changed;
	}

	private static long fileLength(URL url) {
		try {
			return new File(url.toURI()).length();
		} catch (URISyntaxException | IllegalArgumentException e) {
			return new File(url.getPath()).length();
		}
	}

	private static URL toUrl(URL base, String value) {
		if (value == null || value.length() == 0) {
			return base;
		}
		try {
			return base != null ? new URL(base, value) : new URL(value);
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
