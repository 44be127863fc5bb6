package com.dallator.edf;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.edf.block.Block;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;
import com.dallator.xml.sourceloader.XMLSerializer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A small XHTML document in an XML component with the XHTML editor kit, for the tests of the
 * editing operations: the document, the kit and the body as markup.
 */
public final class XHTMLFixture {

  /** The display of the elements used (the user agent sheet of the editor is a resource). */
  private static final String CSS = "html, body, p, ul, ol, li, table, div, h1, h2 { display: block } head, title { display: none }"
      + " li { display: list-item } table { display: table } tbody { display: table-row-group }"
      + " tr { display: table-row } td, th { display: table-cell } a, b, strong, em, span { display: inline }";

  public final JXMLComponent component;
  public final XHTMLEditorKit kit;
  public final Document document;

  public XHTMLFixture(String body) throws Exception {
    component = new JXMLComponent();
    kit = new XHTMLEditorKit();
    component.setEditorKit(kit);
    XMLSource source = new XMLSource();
    source.setDocument("<html xmlns='http://www.w3.org/1999/xhtml'><head><title>t</title></head><body>" + body + "</body></html>");
    XMLProcessor processor = new XMLProcessor();
    processor.setDocumentType(XMLContainer.DOCUMENT_TYPE_XHTML);
    component.init(processor.process(source));
    CSSStyleSheetImpl sheet = new CSSStyleSheetImpl();
    sheet.setCssText(CSS);
    component.getStyledDocument().addUserAgentStyleSheet(sheet);
    document = component.getDocument();
  }

  /** The n-th element of the name. */
  public Node element(String name, int index) {
    return document.getElementsByTagName(name).item(index);
  }

  /** The block holding the point. */
  public Block block(Node container, int offset) {
    return kit.getBlockToolkit().determineBlock(new BoundaryPoint(container, offset));
  }

  /** The content of the body as markup. */
  public String body() {
    XMLSerializer serializer = new XMLSerializer();
    serializer.setXMLDeclaration(false);
    String markup = serializer.serialize(XHTMLToolkit.getBody(document));
    return markup.replaceAll(" xmlns=\"[^\"]*\"", "").replaceAll("^<body>|</body>$", "");
  }
}
