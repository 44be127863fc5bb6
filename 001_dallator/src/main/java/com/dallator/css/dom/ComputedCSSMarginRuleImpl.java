/*
 * Computed form of one named margin rule: it owns a ComputedCSSMarginStyleImpl, receives declared
 * properties through the copy constructor or addPropertiesBySpecificity, and is computed against
 * the page-context declaration passed to makeComputed. It stands outside the CSS node tree,
 * reporting no parent, children or siblings and CSSOM type -1, and it fires no style change
 * events.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.parser.selectors.SpecificityImpl;

import org.w3c.dom.DOMException;

public class ComputedCSSMarginRuleImpl extends CSSMarginRuleImpl implements CSSMarginRule {

  private static final long serialVersionUID = 899273311811390881L;

  public ComputedCSSMarginRuleImpl(String margin) {
    // No parent rule or sheet is given; the style is replaced by a computed margin style bound to
    // this rule, which getComputedStyle's cast depends on.
    super(null, null, margin);
    style = new ComputedCSSMarginStyleImpl(this);
  }

  public ComputedCSSMarginRuleImpl(CSSMarginRuleImpl marginRuleImpl) {
    this(marginRuleImpl.marginName);
    ((ComputedCSSMarginStyleImpl) style).addStyle(marginRuleImpl.getStyle());
  }

  void appendCssText(StringBuffer buffer) {
    buffer.append('@').append(marginName).append(" { ");
    getComputedStyle().appendCssText(buffer);
    buffer.append(" }");
  }

  public void setCssText(String cssText) throws DOMException {
    // Parsing mode 10 must return a ComputedCSSMarginRuleImpl; its name and style are adopted,
    // replacing the current style object.
    ComputedCSSMarginRuleImpl jParsed = (ComputedCSSMarginRuleImpl) setCssText(cssText, DOMExceptionImpl.EXPECTING_MARGIN_RULE);
    marginName = jParsed.marginName;
    style = jParsed.style;
  }

  public ComputedCSSStyleDeclaration getComputedStyle() {
    return (ComputedCSSStyleDeclaration) style;
  }

  public void addPropertiesBySpecificity(ComputedCSSMarginRuleImpl computedCSSMarginRuleImpl, SpecificityImpl specificity) {
    // Margin names must match ignoring case, and the merge uses an empty origin string.
    assert getMargin() == computedCSSMarginRuleImpl.getMargin() || (getMargin() != null && computedCSSMarginRuleImpl.getMargin() != null && getMargin().equalsIgnoreCase(computedCSSMarginRuleImpl.getMargin()));
    ComputedCSSStyleDeclaration computedCSSStyleDeclaration = getComputedStyle();
    ComputedCSSStyleDeclaration otherStyleDeclaration = computedCSSMarginRuleImpl.getComputedStyle();
    computedCSSStyleDeclaration.addStyleFromSpecificity(otherStyleDeclaration, specificity, "", null);
  }

  public void makeComputed(ComputedCSSMarginOrDeclarationImpl marginOrDeclaration) {
    ((ComputedCSSStyleDeclaration) style).makeComputed(null, marginOrDeclaration);
  }

  protected void fireEvent(StyleChangeEvent event) {
    return;
  }

  public AbstractCSSNode getParent() {
    return null;
  }

  public AbstractCSSNode getFirstChild() {
    return null;
  }

  public AbstractCSSNode getNextSibling() {
    return null;
  }

  public AbstractCSSNode getPreviousSibling() {
    return null;
  }

  public int getCSSOMType() {
    return NON_OM_NODE;
  }

}
