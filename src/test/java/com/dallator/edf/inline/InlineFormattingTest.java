package com.dallator.edf.inline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallator.edf.XHTMLFixture;
import com.dallator.edf.format.Format;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.util.dom.BoundaryContainer;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * Bold (an element format) applied to and removed from a part of a paragraph.
 */
class InlineFormattingTest {

  private static void format(XHTMLFixture f, Format format, Node text, int start, int end) {
    InlineFormattingOperation operation = new InlineFormattingOperation(f.kit);
    operation.setFormat(format);
    operation.setRange(f.block(text, 0));
    operation.setFragment(new BoundaryContainer(text, start, text, end));
    operation.applyFormatting();
  }

  @Test
  void boldAWord() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<p>Hello big world</p>");
    format(f, XHTMLEditorKit.BOLD_DESCRIPTOR.getFirstNameFormat(), f.element("p", 0).getFirstChild(), 6, 9);
    assertEquals("<p>Hello <strong>big</strong> world</p>", f.body());
  }

  @Test
  void removingBoldFromPartOfABoldRunSplitsIt() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<p><strong>Hello big world</strong></p>");
    format(f, XHTMLEditorKit.BOLD_DESCRIPTOR.getEmptyFormat(), f.element("strong", 0).getFirstChild(), 6, 9);
    assertEquals("<p><strong>Hello </strong>big<strong> world</strong></p>", f.body());
  }
}
