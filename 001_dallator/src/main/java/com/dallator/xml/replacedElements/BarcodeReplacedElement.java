/*
 * Draws a barcode described by the element's attributes and children, using barcode4j. init turns
 * the element subtree into an Avalon configuration, swaps in a font that the view's font matcher
 * can supply, builds a generator and does one trial render so that errors surface early. A failure
 * sets failed and errorMessage, and from then on sizing and painting show an error string instead.
 * updateStyle sets the CSS pixel resolution used to scale barcode units to pixels. The DOM
 * listener only asks for a repaint and does not rebuild the generator.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.DefaultBoxFormatter;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;

import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.krysalis.barcode4j.BarcodeDimension;
import org.krysalis.barcode4j.BarcodeGenerator;
import org.krysalis.barcode4j.BarcodeUtil;
import org.krysalis.barcode4j.output.java2d.Java2DCanvasProvider;
import org.krysalis.barcode4j.output.svg.SVGCanvasProvider;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Replaced element which represents a barcode.
 * A barcode is implemented with the open source barcode4j framework.
 */
public class BarcodeReplacedElement extends AbstractReplacedElement {
  public static final String SOURCE_PROPERTY = "-ro-source";
  private BoxView boxView = null;
  /**
   * Divisor for barcode dimensions. A size w becomes w / baseResolution * resolution pixels, so
   * raising resolution from 96 to 192 doubles the drawn barcode.
   */
  private static float baseResolution = CSSUnitConversion.convertUnit(1f, CSSPrimitiveValue.CSS_IN, CSSPrimitiveValue.CSS_MM);
  /**
   * Stays 96 until updateStyle replaces it with the view's CSS pixel resolution.
   */
  private float resolution = 96f;

  private EventTarget eventTarget = null;

  // Kept so that release() removes the same listener that init() added
  private EventListener eventListener = new MyEventListener();

  private boolean failed = false;
  private String errorMessage = "";

  private Element barcodeElement = null;

  /**
   * Device resolution captured in init. It is used only to place and scale the error text.
   */
  int outputResolution = 96;

  private BarcodeGenerator generator = null;

  /**
   * For resources initialization.
   */
  public void init() {
    this.boxView = ((DefaultBoxFormatter) getReplacedElementView()).getBoxView();

    outputResolution = boxView.getViewRoot().getOutputDeviceResolutionValue();

    barcodeElement = getReplacedElementView().getDOMElement();
    eventTarget = (EventTarget) barcodeElement;
    eventTarget.addEventListener("DOMSubtreeModified", eventListener, false);
    // Cleared on each init, so a later init tries generation again.
    failed = false;

    try {
      DefaultConfiguration cfg = toConfiguration(barcodeElement);
      configureFonts(cfg);
      BarcodeUtil bu = BarcodeUtil.getInstance();
      generator = bu.createBarcodeGenerator(cfg);
      // The output is thrown away. This render only runs so that an invalid message or
      // configuration throws here and sets failed. The message attribute is trimmed in every use.
      generator.generateBarcode(new SVGCanvasProvider(false, 0), barcodeElement.getAttribute("message").trim());
    } catch (Throwable t) {
      boxView.logException(t);
      failed = true;
      errorMessage = t.getMessage();
    }
  }


  public void updateStyle() {
    resolution = boxView.getViewRoot().getCssPixelResolutionValue();
  }

  public void paintContent(Graphics2D g2) {
    if (!failed) {
      // Maps barcode units onto CSS pixels. The matching inverse scale after the try restores the
      // caller's transform.
      g2.scale(resolution / baseResolution, resolution / baseResolution);

      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

      try {
        generator.generateBarcode(new Java2DCanvasProvider(g2, 0), barcodeElement.getAttribute("message").trim());
      } catch (Throwable t) {
        // Temporarily swaps the barcode scale for a device-based one to draw the message, then
        // applies the barcode scale again so that the shared undo after the try still balances.
        g2.scale(baseResolution / resolution, baseResolution / resolution);
        g2.scale(resolution / outputResolution, resolution / outputResolution);
        // When resolution equals outputResolution the text origin is (7, 17). With 96 CSS dpi over
        // a 192 dpi device it is (14, 34) in a space scaled by 0.5, which is still (7, 17) on the
        // box.
        g2.drawString("BARCODE ERROR: " + t.getMessage(), 7 * outputResolution / resolution, 17 * outputResolution / resolution);
        g2.scale(outputResolution / resolution, outputResolution / resolution);
        g2.scale(resolution / baseResolution, resolution / baseResolution);
        boxView.logException(t);
      }

      g2.scale(baseResolution / resolution, baseResolution / resolution);
    } else {
      g2.scale(resolution / outputResolution, resolution / outputResolution);
      // Same error drawing, using the message saved in init. The scale is reverted afterwards.
      g2.drawString("BARCODE ERROR: " + errorMessage, 7 * outputResolution / resolution, 17 * outputResolution / resolution);
      g2.scale(outputResolution / resolution, outputResolution / resolution);
    }
  }

  public int getIntrinsicWidth() {
    if (failed) {
      // The fixed 800 by 25 pixel area leaves room for the error line.
      return 800;
    } else {
      // Recomputed on every call from the current message, quiet zones included.
      BarcodeDimension dim = generator.calcDimensions(barcodeElement.getAttribute("message").trim());
      return (int) Math.round(dim.getWidthPlusQuiet() / baseResolution * resolution);
    }
  }

  public int getIntrinsicHeight() {
    if (failed) {
      return 25;
    } else {
      BarcodeDimension dim = generator.calcDimensions(barcodeElement.getAttribute("message").trim());
      return (int) Math.round(dim.getHeightPlusQuiet() / baseResolution * resolution);
    }
  }

  public void release() {
    // Requires init to have run, since eventTarget is set there.
    eventTarget.removeEventListener("DOMSubtreeModified", eventListener, false);
    super.release();
  }

  private class MyEventListener implements EventListener {

    public void handleEvent(Event event) {
      getReplacedElementView().repaint();
    }
  }

  /**
   * Barcode specific implementation for converting the DOM tree
   * holding the barcode element definition into an Avalon Configuration
   * object.
   *
   * @param elem the barcode element
   * @return the configuration object holding the barcode definition
   */
  public DefaultConfiguration toConfiguration(Element elem) {
    // The element's local name becomes the configuration name. Each attribute is copied by local
    // name, element children are converted recursively, and character data children are joined
    // into the value. For example, <barcode
    // message="42"><code128><height>8mm</height></code128></barcode> gives a barcode node with
    // attribute message and a child code128, whose child height has value 8mm.
    DefaultConfiguration cfg = new DefaultConfiguration(elem.getLocalName(),
        "dom-created");
    NamedNodeMap atts = elem.getAttributes();
    int count = atts.getLength();
    for (int i = 0; i < count; i++) {
      Node n = atts.item(i);
      cfg.setAttribute(n.getLocalName(), n.getNodeValue());
    }

    boolean hasTextValue = false;
    StringBuffer buf = new StringBuffer();
    NodeList children = elem.getChildNodes();
    count = children.getLength();
    // All character data children, including whitespace between elements, go into one string. An
    // element with none gets no value.
    if (count > 0) {
      for (int i = 0; i < count; i++) {
        Node child = children.item(i);
        if (child instanceof Element) {
          cfg.addChild(toConfiguration((Element) child));
        } else if (child instanceof CharacterData) {
          buf.append(((CharacterData) child).getData());
          hasTextValue = true;
        }
      }
    }
    if (hasTextValue) {
      cfg.setValue(buf.toString());
    }
    return cfg;
  }

  /**
   * Configures the fonts to use according to the available system fonts.
   *
   * @param cfg current barcode configuration
   * @throws Throwable if the font configuration failed
   */
  private void configureFonts(DefaultConfiguration cfg) throws Throwable {
    // Configured names are placed in front of this fallback list, so they are tried before the
    // defaults.
    String defaultOCRFontNames = "OCR-B,Helvetica,Arial,sans serif";

    String nofontselected = "nofontselected";
    String hrFontName = nofontselected;

    // getValue returns the sentinel when no human-readable-font value is given.
    if (cfg.getChild("human-readable-font").getValue(nofontselected).equals(nofontselected) == false) {
      hrFontName = cfg.getChild("human-readable-font").getValue(nofontselected);
      defaultOCRFontNames = hrFontName + "," + defaultOCRFontNames;
    }

    if (hrFontName.equals(nofontselected) == false) {
      defaultOCRFontNames = hrFontName + "," + defaultOCRFontNames;
    }

    String fontName = nofontselected;
    // Works on a copy of the human-readable section. Its font-name, when present, is also placed
    // in front of the list.
    DefaultConfiguration humanReadableCfg = new DefaultConfiguration(cfg.getChild("human-readable"));
    if (humanReadableCfg != null && humanReadableCfg.getChildren().length > 0) {
      fontName = humanReadableCfg.getChild("font-name").getValue(nofontselected);
    }

    if (fontName.equals(nofontselected) == false) {
      defaultOCRFontNames = fontName + "," + defaultOCRFontNames;
    }

    Font font;

    // The matcher reduces the list to one available font at size 8, and that font's name replaces
    // the requested names below.
    font = (Font) boxView.getViewRoot().getFontMatcher().getFontAttributes(defaultOCRFontNames, 8.0f, false, false, false, false).get(TextAttribute.FONT);

    String newFontName = font.getName();

    DefaultConfiguration fontNameCfg;

    DefaultConfiguration hrCfg;
    DefaultConfiguration hrFontCfg;

    // The matched name is written back into cfg, replacing the original entries. The human-readable
    // section gets the new font-name only when it had children, and a human-readable-font entry
    // is always set.
    if (humanReadableCfg != null && humanReadableCfg.getChildren().length > 0) {
      fontNameCfg = new DefaultConfiguration("font-name");
      fontNameCfg.setValue(newFontName);
      hrCfg = humanReadableCfg;
      hrCfg.removeChild(hrCfg.getChild("font-name"));
      hrCfg.addChild(fontNameCfg);
      cfg.removeChild(cfg.getChild("human-readable"));
      cfg.addChild(hrCfg);
    }

    hrFontCfg = new DefaultConfiguration("human-readable-font");
    hrFontCfg.setValue(newFontName);
    cfg.removeChild(cfg.getChild("human-readable-font"));
    cfg.addChild(hrFontCfg);
  }
}
