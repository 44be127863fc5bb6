/*
 * Chooses the replaced element for a MathML box based on the running Java version. On 5 or newer
 * it loads MathMLReplacedElement by class name through reflection, so this file has no
 * compile-time dependency on it. On older versions, or when loading fails, an
 * AltTextReplacedElement shows a fixed message instead.
 */
package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.DefaultBoxFormatter;
import com.dallator.xml.replacedElements.AltTextReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

/**
 * @see ReplacedElement
 */
public class MathMLFormatter extends DefaultBoxFormatter {

  /**
   * C-tor
   */
  public MathMLFormatter(BoxView boxView) {
    super(boxView);
  }


  protected ReplacedElement createReplacedElement() {
    try {
      String specVersion = System.getProperties().getProperty("java.specification.version");
      // Versions before 9 are reported as "1.x"
      int jVer = specVersion.startsWith("1.")
          ? Integer.parseInt(specVersion.substring(2, 3))
          : Integer.parseInt(specVersion.split("\\.")[0]);
      // For example, "1.4" gives 4 and the version message, while "1.8" gives 8 and "17" gives 17,
      // and both of those load MathML. Only the single digit after "1." is read.
      if (jVer >= 5) {
        return (ReplacedElement) Class.forName("com.dallator.xml.replacedElements.MathMLReplacedElement").newInstance();
      } else {
        return new AltTextReplacedElement("MathML support requires Java 1.5 or higher.", false);
      }
    } catch (ClassNotFoundException e) {
      return new AltTextReplacedElement("MathML library not found", false);
    } catch (Throwable e) {
      return new AltTextReplacedElement("MathML error: " + e.getMessage(), false);
    }
  }

}
