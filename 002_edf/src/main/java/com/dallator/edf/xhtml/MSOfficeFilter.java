/*
 * Strips Office-specific markup from a DOM document in one recursive walk that starts at the node
 * passed to filter. For each element it drops attributes with prefixed names. It then removes
 * inline-style properties starting with mso, and also text-align when the element carries an align
 * attribute. The hasAlignAttr field carries that fact from the attribute scan to filterProperty
 * and is reset afterwards. Namespaced child elements and conditional comments are removed,
 * children with a numeric display are dropped with their whole subtree, and style elements have
 * their rules filtered.
 */
package com.dallator.edf.xhtml;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.edf.XMLEditorKit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSFontFaceRule;
import org.w3c.dom.css.CSSMediaRule;
import org.w3c.dom.css.CSSPageRule;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.css.ElementCSSInlineStyle;
import org.w3c.dom.stylesheets.LinkStyle;

public class MSOfficeFilter {

  /**
   * True only while one element's attributes and inline style are processed; it must be false on
   * entry to each element, as the assert checks.
   */
  protected boolean hasAlignAttr = false;

  public void filter(Document doc, XMLEditorKit kit) {
    cleanNode(doc);
  }

  private void cleanNode(Node node) {

    if (node.hasAttributes() && node.getNodeType() == Node.ELEMENT_NODE) {
      Element elem = (Element) node;

      // check all attributes of the node for removal
      NamedNodeMap attr = elem.getAttributes();
      CSSStyleDeclarationImpl style = null;
      assert (!hasAlignAttr);
      // Runs backwards so removing an attribute does not shift the indexes still to visit. The
      // inline style is filtered after the loop, so an align attribute at any position is already
      // known by then.
      for (int i = attr.getLength() - 1; i >= 0; i--) {
        // check attribute for removal
        Attr attrNode = (Attr) attr.item(i);
        if (filterAttribute(attrNode)) {
          elem.removeAttributeNode(attrNode);
        } else if (attrNode.getNodeName().equalsIgnoreCase("align")) {
          hasAlignAttr = true;
        } else if (attrNode.getNodeName().equalsIgnoreCase("style")) {
          style =
              ((CSSStyleDeclarationImpl) ((ElementCSSInlineStyle) node).getStyle());
        }
      }

      if (style != null) {
        filterStyleSheet(style);
      }

      hasAlignAttr = false;
    }

    // check if node is useful
    if (!filterSpecial(node)) {
      // filterSpecial returns true for every hr element, so the children of an hr are never
      // visited.
      for (Node child = node.getFirstChild(); child != null;) {
        Node next = child.getNextSibling(); // in case the node is removed
        if (filterNode(child)) {
          // remove node
          if (child.hasChildNodes()) {
            // The walk resumes at the removed node's first child instead of its sibling, so those
            // children are visited and filtered too. Setting child to null stops recursion into
            // the removed node.
            next = child.getFirstChild();
          }

          DOMToolkit.removeNodeWithoutChildren(child);
          child = null;
        } else if (filterNodeRec(child)) {
          // remove node
          DOMToolkit.remove(child);
          child = null;
        } else if (child.getNodeName().equalsIgnoreCase("style")
            && child instanceof LinkStyle) {
          // Style-element rules are filtered while hasAlignAttr is false, so only mso properties
          // are removed from them.
          filterStyleElement(((CSSStyleSheet) ((LinkStyle) child)
              .getSheet()).getCssRules());
        }

        if (child != null) {
          cleanNode(child);
        }

        child = next;
      }
    }
  }

  /**
   * Media rules recurse into their nested rules; style, font-face and page rules have their
   * declarations filtered; other rule types are left alone.
   */
  protected void filterStyleElement(CSSRuleList rules) {
    CSSRule rule;
    CSSStyleDeclarationImpl style = null;

    for (int i = 0; i < rules.getLength(); i++) {
      rule = rules.item(i);

      switch (rule.getType()) {
      case CSSRule.MEDIA_RULE:
        filterStyleElement(((CSSMediaRule) rule).getCssRules());
        break;
      case CSSRule.STYLE_RULE:
        style = (CSSStyleDeclarationImpl) ((CSSStyleRule) rule).getStyle();
        break;
      case CSSRule.FONT_FACE_RULE:
        style = (CSSStyleDeclarationImpl) ((CSSFontFaceRule) rule).getStyle();
        break;
      case CSSRule.PAGE_RULE:
        style = (CSSStyleDeclarationImpl) ((CSSPageRule) rule).getStyle();
        break;
      }

      if (style != null) {
        filterStyleSheet(style);
      }

      // The reset keeps a media or unhandled rule from filtering the previous rule's declaration
      // again.
      style = null;
    }
  }

  protected void filterStyleSheet(CSSStyleDeclarationImpl style) {
    String propName;

    // Runs backwards because removeProperty shrinks the list; going forwards would skip the
    // property after each removed one.
    for (int i = style.getLength() - 1; i >= 0; i--) {
      propName = style.item(i);
      if (filterProperty(propName)) {
        style.removeProperty(propName);
      }
    }
  }

  protected boolean filterNode(Node node) {
    String nodeName = node.getNodeName();

    // namespace tag
    if (nodeName.indexOf(":") > -1) {
      return true;
    }

    // MS Office: [if lte mso x]
    if (node.getNodeType() == Node.COMMENT_NODE) {
      String nodeValue = node.getNodeValue();
      // Matches comment text that starts with [if and ends with <![endif]; cleanNode then removes
      // the comment.
      if (nodeValue.startsWith("[if") && nodeValue.endsWith("<![endif]")) {
        return true;
      }
    }
    return false;
  }

  protected boolean filterSpecial(Node node) {
    // special weird hr case
    if (node.getNodeType() == Node.ELEMENT_NODE
        && node.getNodeName().equals("hr")) {
      // clean parents until no div, span or sibling is found
      while (node.getParentNode().getNodeName().equals("div")
          || node.getParentNode().getNodeName().equals("span")) {
        // While the parent is a div or span and the hr has no sibling elements, replaceParent runs
        // and the test repeats on the new parent. A sibling element stops the climb.
        if (!DOMToolkit.hasSiblingElements(node)) {
          DOMToolkit.replaceParent(node);
        } else {
          break;
        }
      }

      return true;
    }

    return false;
  }

  protected boolean filterNodeRec(Node node) {
    CSSValueImpl value;
    CSSStyleDeclarationImpl style;

    // Only elements with an explicit style attribute are tested. A true result makes cleanNode
    // remove the element together with its whole subtree.
    if (node.getNodeType() == Node.ELEMENT_NODE
        && node instanceof ElementCSSInlineStyle && node.hasAttributes()
        && node.getAttributes().getNamedItem("style") != null) {
      style =
          (CSSStyleDeclarationImpl) ((ElementCSSInlineStyle) node).getStyle();
      value =
          (CSSValueImpl) style.getPropertyCSSValueSimple("display");
      return value != null
          && value.isNumericalStringValue(CSSPrimitiveValue.CSS_NUMBER);
    }

    return false;
  }

  /**
   * Any prefixed name matches, including namespace declarations such as xmlns:a.
   */
  protected boolean filterAttribute(Attr attrNode) {
    // namespace tag
    return attrNode.getNodeName().indexOf(":") > -1;
  }

  protected boolean filterProperty(String propName) {
    // These are prefix matches: any property starting with mso is removed. When an align attribute
    // is present, text-align is removed too, along with any longer name that starts with it.
    return propName.startsWith("mso")
        || (hasAlignAttr && propName.startsWith("text-align"));
  }

}
