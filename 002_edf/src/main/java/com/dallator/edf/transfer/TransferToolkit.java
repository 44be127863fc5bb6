/*
 * Detects a document exported from Microsoft Word by looking for a Microsoft schema namespace
 * string in the attribute values of its root element.
 */
package com.dallator.edf.transfer;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class TransferToolkit {

	public TransferToolkit() {
	}

	public boolean fromMSWord(Document document) {
		Element documentElement = document.getDocumentElement();
		if (documentElement.hasAttributes()) {
			NamedNodeMap attributes = documentElement.getAttributes();
			Node item;
			// Returns true at the first matching attribute; a root element with no attributes
			// yields false.
			for (int i = attributes.getLength() - 1; i >= 0; i--) {
				item = attributes.item(i);
				if (hasMicrosoftNamespace((Attr) item))
					return true;
			}
		}
		return false;
	}

	private boolean hasMicrosoftNamespace(Attr attribute) {
		String value = attribute.getNodeValue();
		// Case-sensitive substring test anywhere in the value.
		return value.indexOf("schemas-microsoft-com") > -1;
	}

}
