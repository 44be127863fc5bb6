/*
 * Supplies a presentable name for a DOM node; this base version returns null for every node.
 */
package com.dallator.edf.block;

import org.w3c.dom.Node;

public class BlockConfig {

	public String getPresentableName(Node node) {
		
		return null;
	}
	
	
}
