/*
 * Edit operation that removes every style element that carries any attribute and, when it is given
 * non-empty CSS, adds one new style element holding that CSS to the first head element.
 * StyleSheetManager.replaceEmbeddedStyles creates and performs it.
 */
package com.dallator.edf.baseeditor.stylesheets;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EmbeddedStyleReplacement extends EditOperation {

	private XMLEditorKit editorKit = null;
	/**
	 * Empty by default, in which case the operation only removes elements.
	 */
	private String replacementCss = "";
	
	public EmbeddedStyleReplacement(){
		this(null);
	}
	
	public EmbeddedStyleReplacement(XMLEditorKit editorKit){
		super(editorKit, "Embedded Styles Replacement");
		this.editorKit = editorKit;
	}
	
	public void setReplacementCss(String replacementCss){
		this.replacementCss = replacementCss;
	}
	
	@Override
	public void performEditOperation() {
		PSVIDocumentImplExt doc = editorKit.getComponent().getDocument();
		NodeList lstStyle = doc.getElementsByTagName("style");
		
		// getElementsByTagName returns a live list, so removing items while walking forward would
		// shift the later ones; walking from the end keeps the remaining indices valid. Style
		// elements with no attributes at all are kept.
		for(int i = lstStyle.getLength(); i > 0; i--){
			if(lstStyle.item(i -1).hasAttributes()){
				lstStyle.item(i-1).getAttributes();
				lstStyle.item(i-1).getParentNode().removeChild(lstStyle.item(i-1));
			}
		}
		if(!replacementCss.equals("")){
			NodeList lstHead = editorKit.getComponent().getDocument().getElementsByTagName("head");
			if(lstHead != null){
				Node head = lstHead.item(0);
				if(head != null){
					// The new element is given type="text/css", so a later replacement removes it
					// as well.
					Node style = editorKit.getComponent().getDocument().createElement("style");
					style.setTextContent(replacementCss);
					DOMToolkit.setAttribute(style, "type", "text/css", false);
					head.appendChild(style);
				}
			}
		}
	}
}
