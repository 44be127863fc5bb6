/*
 * Shows a tooltip whose tip text is rendered as XHTML. A read-only, disabled JXMLComponent with an
 * XHTMLEditorKit fills the tooltip through a BorderLayout, and each setTipText call parses the
 * text into an XMLContainer for that component before storing the text in the superclass.
 */
package com.dallator.edf.tooltip;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;

import java.awt.BorderLayout;

import javax.swing.JToolTip;

public class JXHTMLToolTip extends JToolTip {

  private JXMLComponent htmlComponent;
  
  
  public JXHTMLToolTip() {
    super();
    setLayout(new BorderLayout());
    htmlComponent = new JXMLComponent();
    htmlComponent.setEditable(false);
    htmlComponent.setEnabled(false);
    htmlComponent.setInactiveForeground(null);
    htmlComponent.setComponentScroller(null);
    htmlComponent.setEditorKit(new XHTMLEditorKit());
    add(htmlComponent, BorderLayout.CENTER);
  }


  /**
   * Left empty, so no look-and-feel tooltip UI delegate is installed, not even from the superclass
   * constructor.
   */
  @Override
  public void updateUI() {
  }

  @Override
  public void setTipText(String tipText) {
    htmlComponent.init(parseToContainer(tipText));
    super.setTipText(tipText);
  }
  
  private XMLContainer parseToContainer(String toolTipHTML) {
    if (toolTipHTML != null) {
      try {
        XMLSource xmlSource = new XMLSource();
        xmlSource.setDocument(toolTipHTML);
        XMLProcessor processor = new XMLProcessor();
        processor.setDocumentType(XMLContainer.DOCUMENT_TYPE_XHTML);
        processor.setCleanup(2);
        return processor.process(xmlSource);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return null;
  }

}
