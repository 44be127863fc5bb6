/*
 * Supplies markup-language settings where every element name and element list getter returns null.
 * The document root is the document's root element, or null when the document is null.
 */
package com.dallator.edf;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MarkupLanguageConfig {

  //--------------------------------------------------------------------------
  // Exposed methods
  //--------------------------------------------------------------------------

  public String getRootElement() {
    return null;
  }

  public Node getDocumentRoot(Document document) {
    return (document != null) ? document.getDocumentElement()
                              : null;
  }

  public String getDefaultInlineElement() {
    return null;
  }

  public String[] getLineBreakElements() {
    return null;
  }

  public String getDefaultLineBreakElement() {
    return null;
  }

  public String[] getBlockElements() {
    return null;
  }

  public String getDefaultBlockElement() {
    return null;
  }

  public String[] getParagraphElements() {
    return null;
  }

  public String getDefaultParagraphElement() {
    return null;
  }

}
