package com.dallator.eong.repository;

import java.net.URL;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A local file that the document refers to (an image or an object) and that is to be uploaded to
 * a repository, with the elements whose attributes name it. After the upload its path is the new
 * reference written into those attributes.
 */
class UploadItem {

	private final URL sourceUrl;
	private final String actionCommand;
	private final long size;
	private final long maxSize;
	private final int position;
	private final List<Element> elements = new ArrayList<Element>();
	private final Map<Element, String> attributeNames = new IdentityHashMap<Element, String>();
	private URL url = null;
	private String path = null;
	private String statusCode = null;
	private String statusText = null;

	/**
	 * @param sourceUrl the URL of the local file
	 * @param actionCommand "image" or "object"
	 * @param size the size of the file in bytes
	 * @param maxSize the largest size the repository takes, or a negative value for any size
	 * @param position the position of the item among the items collected, from 0
	 */
	UploadItem(URL sourceUrl, String actionCommand, long size, long maxSize, int position) {
		this.sourceUrl = sourceUrl;
		this.actionCommand = actionCommand;
		this.size = size;
		this.maxSize = maxSize;
		this.position = position;
	}

	void addElement(Element element, String attributeName) {
		elements.add(element);
		attributeNames.put(element, attributeName);
	}

	URL getSourceUrl() {
		return sourceUrl;
	}

	/**
	 * The name of the file, the last segment of its URL.
	 */
	String getTitle() {
		String file = sourceUrl.getPath();
		return file.substring(file.lastIndexOf('/') + 1);
	}

	long getSize() {
		return size;
	}

	boolean isTooLarge() {
		return maxSize >= 0 && size > maxSize;
	}

	List<Element> getElements() {
		return elements;
	}

	/**
	 * The name of the attribute of the element that refers to the file.
	 */
	String getAttributeName(Element element) {
		return attributeNames.get(element);
	}

	/**
	 * Sets the repository URL the file is put to.
	 */
	void setUrl(URL url) {
		this.url = url;
	}

	/**
	 * The repository URL the file is put to, or null when it is posted to the repository's web
	 * application.
	 */
	URL getLocalUrl() {
		return url;
	}

	/**
	 * Sets the reference to the uploaded file, as written into the document.
	 */
	void setPath(String path) {
		this.path = path;
	}

	String getPath() {
		return path;
	}

	void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	String getStatusText() {
		return statusText;
	}

	/**
	 * Fills the upload result of the item: its position + 1, whether it failed, the uploaded
	 * reference, the status code and the action command.
	 */
	void fillResult(String[] values) {
		values[0] = String.valueOf(position + 1);
		values[1] = String.valueOf(!isSuccess());
		values[2] = path != null ? path : "";
		values[3] = statusCode != null ? statusCode : "";
		values[4] = actionCommand;
	}

	/**
	 * The status is "OK" or an HTTP status from 200 to 299.
	 */
	private boolean isSuccess() {
		if ("OK".equals(statusCode)) {
			return true;
		}
		try {
			int code = Integer.parseInt(statusCode);
			return code >= 200 && code < 300;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	public String toString() {
		return getTitle();
	}
}
