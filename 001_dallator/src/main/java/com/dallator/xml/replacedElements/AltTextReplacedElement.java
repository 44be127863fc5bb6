/*
 * Renders a line of text in place of content that cannot be shown, measuring and painting it with
 * a FileFieldRenderer. The text is either fixed at construction or read from a named attribute of
 * the element each time measure runs. init registers a DOMSubtreeModified listener that measures
 * again on every change, and release removes that same listener, so release needs a prior init.
 * Sizes are scaled from CSS pixels to the output device.
 */
package com.dallator.xml.replacedElements;

import com.dallator.xml.core.ui.xhtml.FileFieldRenderer;
import com.dallator.xml.core.ui.xhtml.FormElementFormatter;
import com.dallator.xml.core.view.css.DefaultBoxFormatter;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Graphics2D;
import java.awt.Insets;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Show an alternative text if the content can not be displayed.
 */
public class AltTextReplacedElement extends AbstractReplacedElement {
  private FileFieldRenderer textRenderer = null;
  private EventTarget eventTarget = null;
  // Kept so that release() removes the same listener that init() added
  private EventListener eventListener = new MyEventListener();
  private double scale = 1.;
  /**
   * Both sizes start at 1 pixel and stay there if measure fails before computing them.
   */
  private int intrinsicWidth = 1;
  private int intrinsicHeight = 1;
  private String text = null;
  private String attributeName = null;

  public AltTextReplacedElement() {
    this("alt", true);
  }

  /**
   * When isAltAttribute is true, value names the attribute to read. Otherwise it is the literal
   * text and no attribute is read.
   */
  public AltTextReplacedElement(String value, boolean isAltAttribute) {
    super();
    if (isAltAttribute) {
      this.attributeName = value;
    } else {
      this.text = value;
    }
  }

  /**
   * For resources initialization.
   */
  public void init() {
    eventTarget = (EventTarget) ((DefaultBoxFormatter) getReplacedElementView()).getBoxView().getElementNode();
    eventTarget.addEventListener("DOMSubtreeModified", eventListener, false);
    measure();
  }

  private void measure() {
    try {
      if (attributeName != null && attributeName.length() > 0) {
        text = getReplacedElementView().getDOMElement().getAttribute(attributeName);
      }
      DefaultBoxFormatter formatter = (DefaultBoxFormatter) getReplacedElementView();
      ViewRoot viewRoot = ((DefaultBoxFormatter) getReplacedElementView()).getBoxView().getViewRoot();
      // For example, 96 CSS dpi over a 192 dpi device gives 0.5, so a 45 pixel preferred width
      // becomes ceil(22.5) = 23.
      scale = (double) viewRoot.getViewRoot().getCssPixelResolutionValue() / viewRoot.getOutputDeviceResolutionValue();
      // The renderer is created once and then reused. Later calls only update its text, font and
      // colors.
      if (textRenderer == null) {
        textRenderer = new FileFieldRenderer(new FormElementFormatter(((DefaultBoxFormatter) getReplacedElementView()).getView()));
      }
      textRenderer.setText(text);
      textRenderer.setFont(formatter.getFont());
      textRenderer.setForeground(formatter.getColor());
      textRenderer.setBackground(formatter.getBackgroundColor());
      textRenderer.setFontRenderContext(viewRoot.getFontRenderContext());
      textRenderer.setInsets(new Insets(0, 0, 0, 0));
      textRenderer.setEnabled(true);
      textRenderer.setOpaque(true);
      textRenderer.layout();
      intrinsicWidth = (int) Math.ceil(textRenderer.getPreferredWidth() * scale);
      intrinsicHeight = (int) Math.ceil(textRenderer.getPreferredHeight() * scale);
    } catch (Exception ignored) {
    }
  }

  public void paintContent(Graphics2D mainGraphics) {
    Graphics2D g = (Graphics2D) mainGraphics.create();
    // Scaling a copy leaves the caller's transform untouched. painting depends on measure having
    // created textRenderer.
    try {
      g.scale(scale, scale);
      textRenderer.paint(g);
    } finally {
      g.dispose();
    }
  }

  public int getIntrinsicWidth() {
    return intrinsicWidth;
  }

  public int getIntrinsicHeight() {
    return intrinsicHeight;
  }

  public void release() {
    eventTarget.removeEventListener("DOMSubtreeModified", eventListener, false);
    super.release();
  }

  private class MyEventListener implements EventListener {
    public void handleEvent(Event event) {
      measure();
    }
  }
}
