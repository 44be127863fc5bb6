package com.dallator.util.awt;

import java.awt.datatransfer.Transferable;
import java.util.Map;

/**
 * A Transferable carrying properties of the transfer besides its data.
 */
public interface AttributedTransferable extends Transferable {

	/**
	 * Return the properties of the transfer, or null if there are none.
	 */
	public Map getTransferProperties();
}
