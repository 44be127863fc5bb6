/*
 * Binds the DOM node of a form control (input, button, select or textarea) to a FormElement and
 * routes the view's style, layout, paint and teardown calls to it. The constructor looks up the
 * XHTML module on the view root. If the module is present, it creates the matching element, calls
 * init(), registers with the module and, when components are in use, hands the element's Swing
 * component to the base formatter. After that, intrinsic sizes are the sizes the element last
 * recorded, and unregister() undoes the registration and releases the element. It also provides
 * the DOM attribute, form and event helpers the elements call.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.util.dom.DomUtils;
import com.dallator.xml.core.view.css.BoxPainter;
import com.dallator.xml.core.view.css.ComputedStyle;
import com.dallator.xml.core.view.css.formatter.BaseFormatter;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.JComponent;

import org.w3c.dom.Node;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Wraps a {@link JComponent} for controlling a form input control in a content
 * view associated with a <CODE>DOM</CODE> view hierarchy.
 */
public class FormElementFormatter extends BaseFormatter {

  private XHTMLModule xhtmlModule = null;

  private FormElement formElement = null;

  private BoxPainter boxPainter = null;

  private Color black = null;

  private Color white = null;

  private Color silver = null;

  public FormElementFormatter(final ComputedStyle style) {
    super(style);

    // Named colours are resolved once from the view root's colour map and shared with every
    // element through getBlack, getWhite and getSilver.
    boxPainter = style.getViewRoot().getBoxPainter();
    black = boxPainter.getColorMap().getColor("black");
    white = boxPainter.getColorMap().getColor("white");
    silver = boxPainter.getColorMap().getColor("silver");

    // Without a module under this property key, no form element is created and the formatter
    // behaves like its base class.
    xhtmlModule = (XHTMLModule) style.getViewRoot().getProperty(
        "com.dallator.xml.xhtml.xhtmlModule");
    if (xhtmlModule != null) {
      formElement = createFormElement();
      if (formElement != null) {
        // init() runs before the component is fetched, because init() is where the element creates
        // its Swing component.
        formElement.init();
        xhtmlModule.register(this);
        if (xhtmlModule.usesComponents()) {
          JComponent c = formElement.getComponent();
          if (c != null) {
            setComponent(c);
          }
        }
      }
    }

  }

  /**
   * Picks the element class from the tag name and the trimmed type attribute, both compared
   * case-insensitively; for example, <INPUT type=" Radio "> gives InputRadioElement.
   */
  private FormElement createFormElement() {
    String name = getView().getNode().getNodeName();
    if (name.equalsIgnoreCase("input")) {
      String typeAttr = getAttribute("type", null);
      if (typeAttr != null) {
        typeAttr = typeAttr.trim();
        if (typeAttr.equalsIgnoreCase("text")) {
          return new TextFieldElement(this);
        }
        else if (typeAttr.equalsIgnoreCase("password")) {
          return new PasswordFieldElement(this);
        }
        else if (typeAttr.equalsIgnoreCase("checkBox")) {
          return new InputCheckBoxElement(this);
        }
        else if (typeAttr.equalsIgnoreCase("radio")) {
          return new InputRadioElement(this);
        }
        else if (typeAttr.equalsIgnoreCase("submit")) {
          return new InputSubmitElement(this);
        }
        else if (typeAttr.equalsIgnoreCase("reset")) {
          return new InputResetElement(this);
        }
        else if (typeAttr.equalsIgnoreCase("file")) {
          return new InputFileElement(this);
        }
        else if (typeAttr.equalsIgnoreCase("hidden")) {
          return new InputHiddenElement(this);
        }
        else if (typeAttr.equalsIgnoreCase("image")) {
          return new InputImageElement(this);
        }
        else if (typeAttr.equalsIgnoreCase("button")) {
          return new InputPushElement(this);
        }
      }
      // An input with no type, or with an unlisted type such as "email", falls back to a text
      // field.
      return new TextFieldElement(this);
    }
    else if (name.equalsIgnoreCase("button")) {
      String typeAttr = getAttribute("type", null);
      if (typeAttr != null) {
        typeAttr = typeAttr.trim();
        if (typeAttr.equalsIgnoreCase("submit")) {
          return new ButtonSubmitElement(this);
        }
        else if (typeAttr.equalsIgnoreCase("button")) {
          return new ButtonPushElement(this);
        }
        else if (typeAttr.equalsIgnoreCase("reset")) {
          return new ButtonResetElement(this);
        }
        else {
          // Any other type, or no type at all, makes the button a submit button.
          return new ButtonSubmitElement(this);
        }
      }
      else {
        return new ButtonSubmitElement(this);
      }
    }
    else if (name.equalsIgnoreCase("select")) {
      // A multiple attribute, or a size above 1, gives a list. For example, size="4" gives a list;
      // size="0" is raised to 1 and gives a combo box; a non-numeric size counts as 1.
      if ((getAttribute("multiple", null) != null)
          || (getIntAttribute("size", 1, 1) > 1)) {
        return new SelectListElement(this);
      }
      return new SelectComboBoxElement(this);
    }
    else if (name.equalsIgnoreCase("textarea")) {
      return new TextAreaElement(this);
    }
    // Other tags get no form element, so every delegating method below falls back to base
    // behaviour.
    return null;
  }

  public XHTMLModule getXHTMLModule() {
    return xhtmlModule;
  }

  public FormElement getFormElement() {
    return formElement;
  }

  @Override
  public int getIntrinsicWidth() {
    // Returns the width the element stored in its last updateStyle or layout call.
    if (formElement != null) {
      return formElement.getWidth();
    }
    else {
      return super.getIntrinsicWidth();
    }
  }

  @Override
  public int getIntrinsicHeight() {
    if (formElement != null) {
      return formElement.getHeight();
    }
    else {
      return super.getIntrinsicHeight();
    }
  }

  @Override
  public void doUpdateStyle() {
    // Exceptions from the element are printed and swallowed, so one failing control does not stop
    // styling of the rest of the view.
    try {
      if (formElement != null) {
        formElement.updateStyle();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void doLayout(final int availableWidth, final int availableHeight) {
    try {
      if (formElement != null) {
        formElement.layout(availableWidth, availableHeight);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void paintContent(final Graphics2D g) {
    // In painted mode the module may take over drawing: when customPaint returns false the element
    // paints itself, and the overlay is drawn on top in either case.
    if (xhtmlModule != null && xhtmlModule.usesComponents() == false) {
      if (formElement != null) {
        if (xhtmlModule.customPaint(this, g) == false) {
          formElement.paint(g);
        }
        xhtmlModule.paintOverlay(this, g);
      }
    }
    else {
      super.paintContent(g);
    }
  }

  @Override
  public void unregister() {
    // The formatter leaves the module first, then the element releases its state, then the base
    // class unregisters.
    if (xhtmlModule != null) {
      xhtmlModule.unregister(this);
    }
    if (formElement != null) {
      formElement.release();
    }
    super.unregister();
  }

  @Override
  public int getOrigin() {
    if (formElement != null) {
      return formElement.getOrigin();
    }
    return 0;
  }

  @Override
  public int getBaseline() {
    // Baseline is the view height minus the bottom margin, border and padding, minus a quarter of
    // the formatter height. For example, height 24, margin 0, border 2, padding 1 and formatter
    // height 20 give 24-0-2-1-5 = 16.
    return getView().getHeight()
        - getView().getMarginEdge().bottom.intValue()
        - getView().getBorderEdge().bottom.intValue()
        - getView().getPaddingEdge().bottom.intValue()
        - (getView().getFormatter().getHeight() / 4);
  }

  public Node getNode() {
    return getView().getNode();
  }

  public void setAttribute(final String attributeName, final String value) {
    DomUtils.setAttribute2(getNode(), attributeName, value, true);
  }

  public String getAttribute(final String attributeName,
      final String defaultValue) {
    return DomUtils.getAttributeValue(getNode(), attributeName, defaultValue,
        true);
  }

  public void removeAttribute(final String attributeName) {
    DomUtils.removeAttribute(getNode(), attributeName, true);
  }

  /**
   * Values below minimumValue are raised to it, while a missing or unparsable value yields
   * defaultValue, which is not clamped. With minimum 1 and default 10, "0" gives 1, "abc" gives 10
   * and an absent attribute gives 10.
   */
  public int getIntAttribute(final String attributeName,
      final int minimumValue, final int defaultValue) {
    String valueString = getAttribute(attributeName, null);
    int value;
    if (valueString != null) {
      try {
        value = Math.max(minimumValue, Integer.parseInt(valueString));
      }
      catch (Exception e) {
        value = defaultValue;
      }
    }
    else {
      value = defaultValue;
    }
    return value;
  }

  public Node getForm() {
    // Finds the nearest ancestor element named form.
    return DomUtils.ancestorNamed(getNode(), "form", true);
  }

  /**
   * Registers <CODE>EventListener</CODE> on the formatter node.
   */
  public void addEventListener(String type, EventListener listener, boolean useCapture) {
    // Nodes that are not DOM event targets get no listener and no error.
    Node n = getNode();
    if (n instanceof EventTarget) {
      ((EventTarget) n).addEventListener(type, listener, useCapture);
    }
  }

  /**
   * Removes <CODE>EventListener</CODE> from formatter node.
   */
  public void removeEventListener(String type, EventListener listener, boolean useCapture) {
    Node n = getNode();
    if (n instanceof EventTarget) {
      ((EventTarget) n).removeEventListener(type, listener, useCapture);
    }
  }

  public BoxPainter getBoxPainter() {
    return boxPainter;
  }

  public Color getBlack() {
    return black;
  }

  public Color getWhite() {
    return white;
  }

  public Color getSilver() {
    return silver;
  }

}
