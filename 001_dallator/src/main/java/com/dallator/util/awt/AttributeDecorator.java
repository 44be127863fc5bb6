package com.dallator.util.awt;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Map;

/**
 * Adds transfer properties to a Transferable: the data is that of the
 * wrapped Transferable, the properties those given to the constructor.
 */
public class AttributeDecorator implements AttributedTransferable {

	private final Transferable transferable;
	private final Map properties;

	public AttributeDecorator(Transferable transferable, Map properties) {
		this.transferable = transferable;
		this.properties = properties;
	}

	public Map getTransferProperties() {
		return properties;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return transferable.getTransferDataFlavors();
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return transferable.isDataFlavorSupported(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		return transferable.getTransferData(flavor);
	}
}
