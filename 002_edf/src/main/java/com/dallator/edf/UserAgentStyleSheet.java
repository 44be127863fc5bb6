/*
 * Keeps a user-agent CSS style sheet, read from a URL, attached to a component's styled document
 * while the component's view is open. A listener registered on the component loads the sheet from
 * the current URL before the view is initialized and sets it back to null after the view closes.
 * setStyleSheet swaps the sheet inside the styled document and fires a property change. Setting
 * the URL alone does not reload anything; the new URL is read at the next view initialization.
 */
package com.dallator.edf;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.util.ResourceToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanObject;

import java.net.URL;

public class UserAgentStyleSheet extends BeanObject {
  public static final String URL_PROPERTY_NAME = "url";
  public static final String STYLE_SHEET_PROPERTY_NAME = "styleSheet";
  private JXMLComponent component;

  private ComponentDocumentListener documentListener;

  URL url;

  private CSSStyleSheetImpl styleSheet;

  public UserAgentStyleSheet(JXMLComponent component) {
    setComponent(component);
  }

  public UserAgentStyleSheet(JXMLComponent component, URL url) {
    setComponent(component);
    setURL(url);
  }

  /**
   * When the component differs, the listener moves: it is removed from the old component and a
   * fresh one is added to the new one, so only the current component drives loading and unloading.
   */
  private void setComponent(JXMLComponent component) {
    if (!SystemToolkit.objectEquals(component, this.component)) {
      JXMLComponent oldComponent = this.component;
      this.component = component;
      if (oldComponent != null) {
        oldComponent.removeDocumentListener(documentListener);
        documentListener = null;
      }
      if (component != null) {
        documentListener = new ComponentDocumentListener();
        component.addDocumentListener(documentListener);
      }
    }
  }

  public JXMLComponent getComponent() {
    return component;
  }

  public void setURL(URL url) {
    if (!SystemToolkit.objectEquals(url, this.url)) {
      URL oldValue = this.url;
      this.url = url;
      firePropertyChange(URL_PROPERTY_NAME, oldValue, this.url);
    }
  }

  public URL getURL() {
    return url;
  }

  /**
   * The previous sheet is removed from the component's styled document before the new one is
   * added, so at most one sheet from this object is attached. Passing null only detaches. A
   * non-null component is required whenever either sheet is non-null.
   */
  final void setStyleSheet(CSSStyleSheetImpl styleSheet) {
    if (!SystemToolkit.objectEquals(styleSheet, this.styleSheet)) {
      CSSStyleSheetImpl oldStyleSheet = this.styleSheet;
      this.styleSheet = styleSheet;
      if (oldStyleSheet != null) {
        component.getStyledDocument().removeUserAgentStyleSheet(oldStyleSheet);
      }
      if (styleSheet != null) {
        component.getStyledDocument().addUserAgentStyleSheet(styleSheet);
      }
      firePropertyChange(STYLE_SHEET_PROPERTY_NAME, oldStyleSheet, styleSheet);
    }
  }

  public CSSStyleSheetImpl getStyleSheet() {
    return styleSheet;
  }

  final class ComponentDocumentListener implements DocumentListener {
    @Override
    public void preViewInitialization() {
      try {
        // A failure while loading, or while casting the loaded sheet, is printed and swallowed, so
        // view initialization continues without the sheet.
        setStyleSheet((CSSStyleSheetImpl) ResourceToolkit.getCSSStyleSheet(url));
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }

    @Override
    public void afterViewInitialization() {
    }

    @Override
    public void preViewClosing() {
    }

    @Override
    public void afterViewClosing() {
      try {
        setStyleSheet(null);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }
}
