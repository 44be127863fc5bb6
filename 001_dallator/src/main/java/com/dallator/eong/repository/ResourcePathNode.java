package com.dallator.eong.repository;

/**
 * A node of a repository tree that knows the path of its resource.
 */
interface ResourcePathNode {

	/**
	 * The path of the resource on the server.
	 */
	String getPath2();

	/**
	 * The name of the resource: the last segment of its path.
	 */
	String getName();

	/**
	 * The names of the given number of parent levels and of this node, joined by '/'; a folder's
	 * name ends with '/'.
	 */
	StringBuffer buildPath(int parentLevels);
}
