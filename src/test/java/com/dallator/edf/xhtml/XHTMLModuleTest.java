package com.dallator.edf.xhtml;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.dallator.edf.XHTMLFixture;

import org.junit.jupiter.api.Test;

/**
 * The kit's module of forms and scripts is published on the view root, where the form element
 * formatters look it up.
 */
class XHTMLModuleTest {

  @Test
  void moduleIsOnTheViewRoot() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<form><p><input type=\"text\" name=\"q\"/></p></form>");
    assertSame(f.kit.getXHTMLModule(), f.component.getViewRoot().getProperty(XHTMLEditorKit.XHTML_MODULE_PROPERTY));
  }
}
