package com.dallator.edf.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Stepping a length up or down, as the font size and indent actions do; converting a length
 * between a style and an attribute, as the paste filters do; matching nodes by name.
 */
class FloatStyleIteratorTest {

  @Test
  void exLengthsStepByTheRelativeDelta() {
    assertEquals("1.6ex", new FloatStyleIterator(FloatStyleIterator.INCREASE).step("1.5ex"));
    assertEquals("0.4ex", new FloatStyleIterator(FloatStyleIterator.DECREASE).step("0.5ex"));
  }

  @Test
  void lengthsConvertBetweenStylesAndPixelAttributes() {
    LengthIterator toAttribute = new LengthIterator(new AttributeFormatDescriptor("img", "width"));
    assertEquals("192", toAttribute.next(new StyleFormatDescriptor("width").getFormat("2in")).getValueText());
    LengthIterator toStyle = new LengthIterator(new StyleFormatDescriptor("width"));
    assertEquals("200.0px", toStyle.next(new AttributeFormatDescriptor("td", "width").getFormat("200")).getValueText());
  }

  @Test
  void aCaseSensitiveNamePropertyMatchesTheExactNameOnly() throws Exception {
    Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    NameProperty property = new NameProperty("p", false);
    assertTrue(property.isFormatted(document.createElement("p")));
    assertFalse(property.isFormatted(document.createElement("P")));
  }
}
