package com.dallator.xml.core.model.dom.html;

import com.dallator.xml.core.model.dom.ClassList;
import com.dallator.xml.core.model.dom.ElementDOMClass;
import com.dallator.xml.core.model.dom.TokenList;
import com.dallator.xml.core.model.dom.ValidatingElement;

import java.util.Collection;

import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLFormElement;

/**
 * Base of the HTML elements of an HTMLDocumentImpl. It is also the element of every tag that
 * HTMLDOMConfig does not map to a class of its own. The HTML properties read and write the
 * attributes of the same names.
 */
public class HTMLElementImpl extends ValidatingElement implements HTMLElement, ElementDOMClass {

  private static final long serialVersionUID = -4520219566291473880L;

  public HTMLElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  @Override
  public String getId() {
    return(getAttribute("id"));
  }

  @Override
  public void setId(String id) {
    setAttribute("id", id);
  }

  @Override
  public String getTitle() {
    return(getAttribute("title"));
  }

  @Override
  public void setTitle(String title) {
    setAttribute("title", title);
  }

  @Override
  public String getLang() {
    return(getAttribute("lang"));
  }

  @Override
  public void setLang(String lang) {
    setAttribute("lang", lang);
  }

  @Override
  public String getDir() {
    return(Utils.normalizeValue(getAttribute("dir")));
  }

  @Override
  public void setDir(String dir) {
    setAttribute("dir", dir);
  }

  @Override
  public String getClassName() {
    return(getAttribute("class"));
  }

  @Override
  public void setClassName(String className) {
    setAttribute("class", className);
  }

  /**
   * @return the nearest enclosing form, or null outside any form
   */
  public HTMLFormElement getForm() {
    return(Utils.findForm(this));
  }

  /**
   * A boolean attribute is true while it is present; true is written in the XHTML form
   * name="name", false removes the attribute.
   */
  protected void setBooleanAttribute(String name, boolean value) {
    if (value) {
      setAttribute(name, name);
    } else if (hasAttribute(name)) {
      removeAttribute(name);
    }
  }

  protected boolean getBooleanAttribute(String name) {
    return(hasAttribute(name));
  }

  /**
   * Reads an integer attribute, with defaultValue for a missing or unparsable value.
   */
  protected int getIntAttribute(String name, int defaultValue) {
    return(Utils.parseIntAttribute(getAttribute(name), Integer.MIN_VALUE, Integer.MAX_VALUE, defaultValue, false));
  }

  protected void setIntAttribute(String name, int value) {
    setAttribute(name, String.valueOf(value));
  }

  /**
   * The class names as a ClassList; null while the document has no CSS configuration.
   */
  @Override
  public ClassList getClassList() {
    final TokenList tokens = super.getClassList();
    return (tokens == null || tokens instanceof ClassList) ? (ClassList) tokens : new TokenClassList(tokens);
  }

  /**
   * Offers the element's token list as a ClassList; every call goes to the token list.
   */
  static final class TokenClassList implements ClassList {

    private final TokenList tokens;

    TokenClassList(TokenList tokens) {
      this.tokens = tokens;
    }

    @Override
    public Collection snapshot() {
      return(this.tokens.snapshot());
    }

    @Override
    public boolean add(String token) {
      return(this.tokens.add(token));
    }

    @Override
    public boolean contains(String token) {
      return(this.tokens.contains(token));
    }

    @Override
    public int size() {
      return(this.tokens.size());
    }

    @Override
    public boolean remove(String token) {
      return(this.tokens.remove(token));
    }

    @Override
    public void clear() {
      this.tokens.clear();
    }

    @Override
    public String[] toArray() {
      return(this.tokens.toArray());
    }
  }

}
