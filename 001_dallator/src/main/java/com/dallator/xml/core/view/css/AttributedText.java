/*
 * A piece of laid-out text that can give the attributed string it is painted with (fonts,
 * colours and decorations as TextAttribute and TextToolkit attributes); the text toolkit measures
 * caret positions in it.
 */
package com.dallator.xml.core.view.css;

import java.text.AttributedString;

public interface AttributedText {

  AttributedString getPaintAttributedString();
}
