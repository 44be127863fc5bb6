/*
 * An XML source view that builds its text area from XMLDefaults, installs the XML token marker,
 * and turns DOM boundary points into caret offsets within the text.
 */
package com.dallator.edf.sourceview;

import com.dallator.util.dom.BoundaryPoint;

public class XMLSourceView extends SourceView {

  public XMLSourceView() {
    super(new XMLDefaults());
    if (textArea != null) {
      textArea.setTokenMarker(new XMLTokenMarker());
    }
  }

  public void setCaretPosition(BoundaryPoint point) {
    if (point != null && textArea != null) {
      setCaretPosition(BoundaryPoint.determineTextPosition(textArea.getText(), point));
    }
  }
}
