/*
 * Anchor of the application's images and resource files (splash screen, object placeholders,
 * find bar and bookmark icons, the exception dialog definitions): they ship beside this class and
 * are loaded by name relative to it.
 */
package com.dallator.eong.images;

public final class FilterCriteria {

	private FilterCriteria() {
	}

}
