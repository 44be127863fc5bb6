/*
 * The texts that target-text references of generated content show, looked up by the target
 * element and kept for one build of the view tree.
 */
package com.dallator.xml.core.view.css.targettext;

import com.dallator.util.dom.DomUtils;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class TargetTextManager {

  private final Map texts = new HashMap();

  public TargetTextManager(final ViewRoot viewRoot) {
  }

  public void prepare() {
    texts.clear();
  }

  public void release() {
    texts.clear();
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
