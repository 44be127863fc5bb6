package com.dallator.eong.repository;

import java.awt.Image;
import java.io.InputStream;

/**
 * A connected repository resource whose content can be fetched once and then read from memory.
 */
interface CachedResource {

	/**
	 * Opens the loaded content, or the content of the resource path when none was loaded; null if
	 * it cannot be read.
	 */
	InputStream openStream();

	/**
	 * The scheme, host and port of the server, as "http://host:port".
	 */
	String getServerUrl();

	/**
	 * The path of the resource on the server.
	 */
	String getPath();

	/**
	 * Fetches the content at the given path into memory.
	 */
	void loadContent(String path);

	/**
	 * The size of the loaded content in bytes, -1 if none was loaded.
	 */
	int getSize();

	/**
	 * The loaded content as an image.
	 */
	Image getImage2();

	void deleteResource(String path);

	void moveResource(String oldPath, String newPath);
}
