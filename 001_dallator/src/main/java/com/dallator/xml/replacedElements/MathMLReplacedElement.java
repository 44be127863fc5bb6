/*
 * Lays out and draws the MathML content of the element wrapped by this replaced box, using
 * JEuclid. init registers a DOMSubtreeModified listener on that element, so any edit beneath it
 * asks the box to restyle. release removes that same listener. updateStyle builds a new
 * JEuclidView and caches its rounded sizes. paintContent and the size getters only read what the
 * last updateStyle stored.
 */
package com.dallator.xml.replacedElements;

import com.dallator.xml.core.paint.ColorResolver;
import com.dallator.xml.core.view.css.ViewBox;
import com.dallator.xml.core.view.css.DefaultBoxFormatter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.sourceforge.jeuclid.MutableLayoutContext;
import net.sourceforge.jeuclid.context.LayoutContextImpl;
import net.sourceforge.jeuclid.context.Parameter;
import net.sourceforge.jeuclid.layout.JEuclidView;

import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class MathMLReplacedElement extends AbstractReplacedElement {

  private EventTarget eventTarget = null;
  private final EventListener eventListener = new MyEventListener();
  private JEuclidView view = null;
  private int intrinsicHeight = 0;
  private int intrinsicWidth = 0;
  private int ascentHeight = 0;

  public void init() {
    eventTarget = (EventTarget)getReplacedElementView().getDOMElement();
    eventTarget.addEventListener("DOMSubtreeModified", eventListener, false);
  }


  public void updateStyle() {
    Element element = getReplacedElementView().getDOMElement();
    // The math size is fixed at 20 and does not follow the element's CSS font size.
    MutableLayoutContext context = new LayoutContextImpl(LayoutContextImpl.getDefaultLayoutContext());
    context.setParameter(Parameter.MATHSIZE, 20.0F);
    ViewBox viewBox = ((DefaultBoxFormatter)getReplacedElementView()).getView();
    ColorResolver resolver = viewBox.getViewRoot().getBoxPainter().getColorResolver();
    Color color = resolver.resolveColor(viewBox.getPropertyValue("color"));
    Color backgroundColor = resolver.resolveColor(viewBox.getPropertyValue("background-color"));
    // A colour the resolver cannot resolve leaves the layout context's own default in place.
    if (color != null) {
      context.setParameter(Parameter.MATHCOLOR, color);
    }
    if (backgroundColor != null) {
      context.setParameter(Parameter.MATHBACKGROUND, backgroundColor);
    }
    // A 1x1 image supplies the Graphics2D that the JEuclidView constructor needs; nothing visible
    // is drawn on it.
    Graphics2D graphics2D = (Graphics2D)new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();
    view = new JEuclidView(element, context, graphics2D);
    intrinsicWidth = (int)Math.ceil(view.getWidth());
    ascentHeight = (int)Math.ceil(view.getAscentHeight());
    // Ascent and descent are rounded up separately and then added, so ascent 12.3 and descent 4.1
    // give 13 + 5 = 18.
    intrinsicHeight = (int)Math.ceil(view.getDescentHeight()) + ascentHeight;
  }

  public void paintContent(Graphics2D g2d) {
    // The y argument is the rounded ascent, so the formula's baseline sits that far below the box
    // top and its top edge lines up with the box.
    view.draw(g2d, 0, ascentHeight);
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
    /**
     * Any change anywhere under the element restyles the whole box, not just the changed part.
     */
    public void handleEvent(Event evt) {
      getReplacedElementView().restyle();
    }
  }
}
