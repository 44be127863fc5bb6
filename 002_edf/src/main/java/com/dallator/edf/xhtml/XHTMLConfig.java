/*
 * Supplies XHTML element names to the generic markup configuration. body is the root, p the
 * default paragraph, and span, br and div are the defaults for inline, line break and block
 * content. The document root node is found through XHTMLToolkit.getBody, not as the document
 * element.
 */
package com.dallator.edf.xhtml;

import com.dallator.edf.MarkupLanguageConfig;
import com.dallator.xml.sourceloader.XHTMLToolkit;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class collects configuration information to provide valid XHTML.
 */
public class XHTMLConfig extends MarkupLanguageConfig {

  public final static String ROOT_ELEMENT_NAME = "body";
  public final static String PARAGRAPH_NAME = "p";
  public final static String HEADING1_NAME = "h1";
  public final static String HEADING2_NAME = "h2";
  public final static String HEADING3_NAME = "h3";
  public final static String HEADING4_NAME = "h4";
  public final static String HEADING5_NAME = "h5";
  public final static String HEADING6_NAME = "h6";

  public final static String DEFAULT_INLINE_ELEMENT = "span";
  public final static String DEFAULT_LINE_BREAK_ELEMENT = "br";

  public final static String DEFAULT_BLOCK_ELEMENT = "div";

  private final static String[] lineBreakElements = new String[]{
      "br"
  };

  private final static String[] blockElements = new String[]{
      "div"
  };

  /**
   * All six headings, address and legend count as paragraph-level elements, while p alone is
   * offered as the default.
   */
  private final static String[] paragraphElements = new String[]{
      PARAGRAPH_NAME, HEADING1_NAME, HEADING2_NAME, HEADING3_NAME, HEADING4_NAME,
      HEADING5_NAME, HEADING6_NAME, "address", "legend"
  };

  public XHTMLConfig() {
    super();
  }

  public String getRootElement() {
    return ROOT_ELEMENT_NAME;
  }

  /**
   * Returns the body node itself, whereas getRootElement returns only its name.
   */
  public Node getDocumentRoot(Document document) {
    return XHTMLToolkit.getBody(document);
  }

  public String getDefaultInlineElement() {
    return DEFAULT_INLINE_ELEMENT;
  }

  /**
   * The shared static array is returned directly, so callers must not write into it; a change
   * would affect every instance.
   */
  public String[] getLineBreakElements() {
    return lineBreakElements;
  }

  public String getDefaultLineBreakElement() {
    return DEFAULT_LINE_BREAK_ELEMENT;
  }

  public String[] getBlockElements() {
    return blockElements;
  }

  public String getDefaultBlockElement() {
    return DEFAULT_BLOCK_ELEMENT;
  }

  public String[] getParagraphElements() {
    return paragraphElements;
  }

  public String getDefaultParagraphElement() {
    return PARAGRAPH_NAME;
  }

}
