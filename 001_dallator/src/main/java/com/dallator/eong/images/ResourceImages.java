/*
 * Anchor of the tool bar and dialog icons (source view tool bar, list style buttons, pop-up arrow):
 * they ship beside this class and are loaded by name relative to it.
 */
package com.dallator.eong.images;

public final class ResourceImages {

	private ResourceImages() {
	}

}
