/*
 * The texts that target-text references of generated content show, looked up by the target
 * element and kept for one build of the view tree. A cross reference (an element whose href names
 * an element of the document by "#id") shows its target's text through generated content such as
 * content: target-text(attr(href)).
 */
package com.dallator.xml.core.view.css.targettext;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.dom.DomUtils;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.HashMap;
import java.util.Map;

import org.w3c.css.sac.LexicalUnit;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;

import org.w3c.dom.Node;

public class TargetTextManager {

  /** The function of generated content that shows the text of the element a URL names. */
  public static final String TARGET_TEXT_FUNCTION = "target-text";

  private final Map texts = new HashMap();

  private final ViewRoot viewRoot;

  public TargetTextManager(final ViewRoot viewRoot) {
    this.viewRoot = viewRoot;
  }

  public void prepare() {
    texts.clear();
  }

  public void release() {
    texts.clear();
  }

  /**
   * The text the content value of a generated box of the element shows when it holds
   * target-text(...): its strings and identifiers as they are, and for target-text(url) the text
   * of the element the url's fragment names (url as attr(name), a string or url()), or the view
   * root's target text error string when the document has no such element. Null when the content
   * holds no target-text.
   */
  public String getContentText(final Element element, final CSSValueImpl content) {
    if (element == null || content == null || !holdsTargetText(content)) {
      return null;
    }
    final StringBuffer text = new StringBuffer();
    final int length = content.getCssValueType() == CSSValue.CSS_VALUE_LIST ? content.getLength() : 1;
    for (int i = 0; i < length; i++) {
      final CSSValueImpl item = content.getCssValueType() == CSSValue.CSS_VALUE_LIST
          ? (CSSValueImpl) content.item(i) : content;
      if (isTargetText(item)) {
        final Element target = findTarget(element, item.getParameter(0));
        text.append(target != null ? normalize(DomUtils.getTextContent2(target))
            : viewRoot.getTargetTextErrorString().getValue());
      } else if (item.getPrimitiveType() == CSSPrimitiveValue.CSS_STRING
          || item.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
        text.append(item.getStringValue());
      }
    }
    return text.toString();
  }

  private static boolean holdsTargetText(final CSSValueImpl content) {
    if (content.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
      for (int i = 0; i < content.getLength(); i++) {
        if (isTargetText((CSSValueImpl) content.item(i))) {
          return true;
        }
      }
      return false;
    }
    return isTargetText(content);
  }

  private static boolean isTargetText(final CSSValueImpl value) {
    return value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE && value.getFunctionValue() != null
        && TARGET_TEXT_FUNCTION.equalsIgnoreCase(value.getStringValue());
  }

  /**
   * The element of the element's document that the URL's fragment names by its id, or null.
   */
  private static Element findTarget(final Element element, final LexicalUnit url) {
    if (url == null) {
      return null;
    }
    final String location = url.getLexicalUnitType() == LexicalUnit.SAC_ATTR
        ? element.getAttribute(url.getStringValue()) : url.getStringValue();
    final int hash = location != null ? location.indexOf('#') : -1;
    if (hash < 0 || hash == location.length() - 1) {
      return null;
    }
    final String id = location.substring(hash + 1);
    final Document document = element.getOwnerDocument();
    Element target = document.getElementById(id);
    if (target == null && document instanceof PSVIDocumentImplExt) {
      final Object node = ((PSVIDocumentImplExt) document).getIdMap().getNodeForId(id);
      target = node instanceof Element ? (Element) node : null;
    }
    return target;
  }

  private static String normalize(final String text) {
    return text.trim().replaceAll("\\s+", " ");
  }

  /**
   * The text content of the target, or null for a missing target.
   */
  public String getTargetText(final Node target) {
    if (target == null) {
      return null;
    }
    String text = (String) texts.get(target);
    if (text == null) {
      text = DomUtils.getTextContent2(target);
      texts.put(target, text);
    }
    return text;
  }
}
