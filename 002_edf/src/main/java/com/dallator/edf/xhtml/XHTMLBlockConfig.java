/*
 * Gives paragraph and heading elements readable names by comparing the node's local name with the
 * XHTMLConfig constants. Null nodes and every other element go to the superclass.
 */
package com.dallator.edf.xhtml;

import com.dallator.edf.block.BlockConfig;
import com.dallator.util.StringToolkit;

import org.w3c.dom.Node;

/**
 * The default implementation of <code>BlockConfig</code> for XHTML.
 */
public class XHTMLBlockConfig extends BlockConfig {

  public XHTMLBlockConfig() {
    super();
  }

  /**
   * A node named h3 yields "Heading 3". Matching uses getLocalName, which the DOM leaves null for
   * nodes created without namespace support, so such nodes fall through to the superclass.
   */
  public String getPresentableName(Node node) {
    if (node != null) {
      String elemName = node.getLocalName();
      if (StringToolkit.stringEquals(elemName, XHTMLConfig.PARAGRAPH_NAME, true)) {
        return "Paragraph";
      }
      if (StringToolkit.stringEquals(elemName, XHTMLConfig.HEADING1_NAME, true)) {
        return "Heading 1";
      }
      if (StringToolkit.stringEquals(elemName, XHTMLConfig.HEADING2_NAME, true)) {
        return "Heading 2";
      }
      if (StringToolkit.stringEquals(elemName, XHTMLConfig.HEADING3_NAME, true)) {
        return "Heading 3";
      }
      if (StringToolkit.stringEquals(elemName, XHTMLConfig.HEADING4_NAME, true)) {
        return "Heading 4";
      }
      if (StringToolkit.stringEquals(elemName, XHTMLConfig.HEADING5_NAME, true)) {
        return "Heading 5";
      }
      if (StringToolkit.stringEquals(elemName, XHTMLConfig.HEADING6_NAME, true)) {
        return "Heading 6";
      }
    }
    return super.getPresentableName(node);
  }
}
