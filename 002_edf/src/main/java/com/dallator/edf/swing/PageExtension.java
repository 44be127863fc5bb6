/*
 * Paints a page's margin area and content area on a ruler, with a numbered scale in a CSS unit
 * counted from the content edge. A caret listener re-reads the page box of the box view at the dot
 * on each caret update, and a changed page box repaints the ruler. Painting scales the page box's
 * margin and content rectangles by the component zoom, fills them, then places labels and ticks.
 * adjustTickStep chooses how dense labels and ticks are on each paint, using labelSpacing, which
 * each paint resets from the width of its last label for the next paint.
 */
package com.dallator.edf.swing;

import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.util.SystemToolkit;
import com.dallator.util.swing.ruler.JRuler;
import com.dallator.util.swing.ruler.RulerExtension;
import com.dallator.xml.core.view.css.PageBox;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * This class draws the pagemargins around the document
 */
public class PageExtension extends RulerExtension {

  // constants

  private static final float defaultUnitPixels = CSSUnitConversion.convertUnit(
          1, CSSPrimitiveValue.CSS_CM, CSSPrimitiveValue.CSS_PX, SystemToolkit.SCREEN_RESOLUTION);

  // attributes

  private Caret caret;
  private Color bgColor = UIManager.getDefaults().getColor("EditorPane.background");
  private Color marginBgColor = UIManager.getDefaults().getColor("EditorPane.background");
  private Color fontColor = UIManager.getDefaults().getColor("EditorPane.foreground");
  private Color borderColor = UIManager.getDefaults().getColor("EditorPane.foreground");
  private String numberFontName = "sans-serif";
  private boolean antialias = true;
  /**
   * Pixels per ruler unit; the default is one centimetre at screen resolution, matching the
   * default unit below.
   */
  private float rulerUnitPixels = defaultUnitPixels;
  private short rulerUnit = CSSPrimitiveValue.CSS_CM;
  /**
   * Recomputed on every paint from the ruler thickness.
   */
  private int numberFontSize;
  /**
   * Zero means not yet measured. The first paint seeds it from the font size, and every paint
   * leaves the width of its last label for the next.
   */
  private int labelSpacing = 0;
  /**
   * A positive k labels every k-th unit. -1 labels every unit, -2 also adds half-unit ticks, and
   * -3 also adds subdivision ticks.
   */
  private int tickStep = 1;
  /**
   * Subdivisions per unit used for the short ticks.
   */
  int numberDashes = 4;

  //state
  private PageBox pageBox;

  // listeners

  private ExtensionCaretListener caretListener;


  // constructor

  public PageExtension(Caret caret) {
    // A null caret is accepted here: updatePage then leaves the page box unset.
    setCaret(caret);
  }

  // caret accessor
  void setCaret(Caret caret) {
    // The listener leaves the old caret before the page is re-read and is attached to the new
    // caret afterwards.
    if (caret != this.caret) {
      if (this.caret != null) {
        this.caret.removeCaretListener(caretListener);
        caretListener = null;
      }
      this.caret = caret;
      updatePage();
      if (this.caret != null) {
        caretListener = new ExtensionCaretListener();
        this.caret.addCaretListener(caretListener);
      }
    }
  }

  void updatePage() {
    // Without a box view at the dot, the previous page box stays in use.
    if (caret != null && caret.getDotBoxView() != null) {
      setPageBox(caret.getDotBoxView().getPageBox());
    }
  }

  // bound property accessors

  public void setBgColor(Color bgColor) {
    if (!SystemToolkit.objectEquals(this.bgColor, bgColor)) {
      Color oldBgColor = this.bgColor;
      this.bgColor = bgColor;
      firePropertyChange("bgColor", oldBgColor, this.bgColor);
    }
  }

  public Color getBgColor() {
    return bgColor;
  }

  public void setMarginBgColor(Color marginBgColor) {
    if (!SystemToolkit.objectEquals(this.marginBgColor, marginBgColor)) {

      Color oldMarginBgColor = this.marginBgColor;
      this.marginBgColor = marginBgColor;
      firePropertyChange("marginBgColor", oldMarginBgColor, this.marginBgColor);
    }
  }

  public Color getMarginBgColor() {
    return marginBgColor;
  }

  public void setFontColor(Color fontColor) {
    if (!SystemToolkit.objectEquals(this.fontColor, fontColor)) {

      Color oldFontColor = this.fontColor;
      this.fontColor = fontColor;
      firePropertyChange("fontColor", oldFontColor, this.fontColor);
    }
  }

  public Color getFontColor() {
    return fontColor;
  }


  public void setBorderColor(Color borderColor) {
    if (!SystemToolkit.objectEquals(borderColor, this.borderColor)) {

      Color oldBorderColor = this.borderColor;
      this.borderColor = borderColor;
      firePropertyChange("borderColor", oldBorderColor, this.borderColor);
    }
  }

  public Color getBorderColor() {
    return borderColor;
  }


  /**
   * At 96 dpi an inch is 96 pixels, which is over 64, so it gets 10 subdivisions; a centimetre is
   * about 37.8 pixels and gets 4. No property change is fired here; the new unit shows on the next
   * paint.
   */
  public void setRulerUnit(short rulerUnit) {
    this.rulerUnit = rulerUnit;
    rulerUnitPixels = CSSUnitConversion.convertUnit(
            1, rulerUnit, CSSPrimitiveValue.CSS_PX, SystemToolkit.SCREEN_RESOLUTION);
    if (rulerUnitPixels > 64f) {
      numberDashes = 10;
    }
    else {
      numberDashes = 4;
    }
  }

  public short getRulerUnit() {
    return rulerUnit;
  }

  public float getRulerUnitPixels() {
    return rulerUnitPixels;
  }


  public void setNumberFontName(String numberFontName) {
    if (!SystemToolkit.objectEquals(this.numberFontName, numberFontName)) {
      this.numberFontName = numberFontName;
    }
  }

  public String getNumberFontName() {
    return numberFontName;
  }

  // paint method

  public void paintExtension(Graphics2D g) {

    JRuler ruler = getRuler();

    Insets ri = ruler.getInsets();
    Rectangle bounds = new Rectangle(ri.left, ri.top,
            ruler.getWidth() - ri.left - ri.right, ruler.getHeight() - ri.top - ri.bottom);

    // Nothing is painted until a page box is known.
    if (pageBox != null) {
      Rectangle marginRect = pageBox.getMarginRectangle();
      Rectangle contentRect = pageBox.getContentRectangle();

      if (antialias) {
        RenderingHints rh = new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.addRenderingHints(rh);
      }
      else {
        RenderingHints rh = new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.addRenderingHints(rh);
      }

      drawRulerContent(g, bounds, marginRect, contentRect);
    }
  }

  /**
   * All positions along the axis are turned into ruler pixels through zoomScale. The numbering
   * origin lineStartVal is the content start in page units, so n = 0 sits at the content edge.
   */
  private void drawRulerContent(Graphics2D g, Rectangle bounds, Rectangle marginRect, Rectangle contentRect) {
    int x = 0;
    int y = 0;
    int width = 0;
    int height = 0;
    int middle = 0;
    int lineStartVal = 0;
    int lineEndVal = 0;
    int tickStart = 0;
    int tickEnd = 0;
    boolean vertical = (getRuler().getOrientation() == SwingConstants.VERTICAL);
    // The strip covers the ruler's full thickness and the margin rectangle's scaled extent along
    // the axis.
    if (vertical) {
      x = bounds.x;
      y = zoomScale(marginRect.y);
      width = bounds.width;
      height = zoomScale(marginRect.height);
    }
    else {
      x = zoomScale(marginRect.x);
      y = bounds.y;
      width = zoomScale(marginRect.width);
      height = bounds.height;
    }

    g.setColor(getMarginBgColor());
    g.fillRect(x, y, width, height);
    g.setColor(getBgColor());
    if (vertical) {
      g.fillRect(x, zoomScale(contentRect.y), width, zoomScale(contentRect.height));
    }
    else {
      g.fillRect(zoomScale(contentRect.x), y, zoomScale(contentRect.width), height);
    }
    g.setColor(borderColor);
    // Width and height minus one keep the outline inside the filled strip.
    g.drawRect(x, y, width - 1, height - 1);

    if (vertical) {
      middle = x + width / 2;
      lineEndVal = zoomScale(marginRect.height + marginRect.y);
      lineStartVal = contentRect.y;
      tickStart = marginRect.y;
      tickEnd = zoomScale(marginRect.y);
      // A ruler with an inner thickness of 18 pixels gets a 12-point number font.
      numberFontSize = Math.round((float) bounds.getWidth() / 1.5f);
    }
    else {
      middle = y + height / 2;
      lineEndVal = zoomScale(marginRect.width + marginRect.x);
      lineStartVal = contentRect.x;
      tickStart = marginRect.x;
      tickEnd = zoomScale(marginRect.x);
      numberFontSize = Math.round((float) bounds.getHeight() / 1.5f);
    }

    g.setColor(fontColor);
    if (labelSpacing == 0)
      labelSpacing = (int) (numberFontSize * 1.3333333f);
    adjustTickStep(numberDashes, lineStartVal);

    // Truncation toward zero gives the first unit index. With margin x 0, content x 76 and 37.8
    // pixels per unit, n = -2 and the first tick lands at about 0.
    int n = (int) ((tickStart - lineStartVal) / rulerUnitPixels);
    int tick = zoomScale(Math.round(n * rulerUnitPixels + lineStartVal));
    while (tick < lineEndVal) {
      // A negative step labels every unit. For step 2, only even n are labelled.
      boolean validTicks = n % getTickStep() == 0 || getTickStep() < 0;
      if (validTicks) {
        // A label is skipped at the origin and wherever half its spacing would cross either end of
        // the margin strip.
        if (tick + labelSpacing / 2 < lineEndVal && tick - labelSpacing / 2 > tickEnd && n != 0) {
          drawLabel(g, tick, middle, formatTickLabel(n));
        }
      }
      // Half-unit ticks go away from the origin: forward for positive n, backward otherwise, and
      // on both sides at n = 0.
      if (getTickStep() < -1) {
        int dashPosition;
        if (n > 0) {
          dashPosition = tick + zoomScale(Math.round(rulerUnitPixels / 2));
        }
        else {
          dashPosition = tick - zoomScale(Math.round(rulerUnitPixels / 2));
          if (n == 0) {
            drawTick(g, tick + zoomScale(Math.round(rulerUnitPixels / 2)), middle, 10);
          }
        }
        if (dashPosition < lineEndVal && dashPosition > tickEnd)
          drawTick(g, dashPosition, middle, 10);
      }
      if (getTickStep() < -2) {
        // The midpoint j = numberDashes/2 is skipped because the longer half-unit tick already
        // marks it. At n = 0 the ticks are mirrored, so the unit just before the content edge is
        // also subdivided.
        for (int j = 1; j < numberDashes; j++) {
          int dashPosition;
          if (n < 0) {
            dashPosition = tick - zoomScale(Math.round(j * rulerUnitPixels / numberDashes));
          }
          else {
            dashPosition = tick + zoomScale(Math.round(j * rulerUnitPixels / numberDashes));
          }
          if (n == 0) {
            int mirroredPosition = tick - zoomScale(Math.round(j * rulerUnitPixels / numberDashes));
            if (mirroredPosition < lineEndVal && mirroredPosition > tickEnd && j != numberDashes / 2)
              drawTick(g, mirroredPosition, middle, 4);
          }
          if (dashPosition < lineEndVal && dashPosition > tickEnd) {
            if (j != numberDashes / 2)
              drawTick(g, dashPosition, middle, 4);
          }
          else {
            // Later subdivisions of this unit would also be out of range.
            break;
          }
        }
      }
      n++;
      tick = zoomScale(Math.round(n * rulerUnitPixels + lineStartVal));
    }
    // The width estimate is label length times half the font size: "21" at 12 points gives 2*6 =
    // 12.
    labelSpacing = formatTickLabel(n).length() * (int) (numberFontSize / 2f);
  }

  /**
   * Returns the zoomed distance from one unit to 2*k units past the origin, that is (2k-1) units.
   * At 37.8 pixels per unit, zoom 1 and k = 2, that is about 113 pixels.
   */
  private int measureTickSpacing(int lineStartVal, boolean withTickStep) {
    //Show ticks every 2 tickSteps
    int tickMultiplier = withTickStep && getTickStep() > 0 ? getTickStep() : 1;
    return zoomScale(Math.round(lineStartVal + rulerUnitPixels * (2 * tickMultiplier)))
            - zoomScale(Math.round(lineStartVal + rulerUnitPixels));
  }

  /**
   * The tick is centred on the ruler's middle line, across the axis.
   */
  private void drawTick(Graphics2D g, int unitStartVal, int middle, int tickSize) {
    int halfTickSize = tickSize / 2;
    if (getRuler().getOrientation() == SwingConstants.VERTICAL)
      g.drawLine(middle - halfTickSize, unitStartVal, middle + halfTickSize, unitStartVal);
    else
      g.drawLine(unitStartVal, middle - halfTickSize, unitStartVal, middle + halfTickSize);
  }

  /**
   * On a vertical ruler the font is rotated a quarter turn so text reads bottom to top. The label
   * is centred on the tick along the axis and shifted by a quarter of the line height across it.
   */
  private void drawLabel(Graphics2D g, int unitStartVal, int middle, String label) {
    Font numberFont = new Font(numberFontName, Font.PLAIN, numberFontSize);
    g.setFont(numberFont);

    FontMetrics fontMetrix = g.getFontMetrics();
    int labelXOffset = Math.round(fontMetrix.stringWidth(label) / 2f);
    int labelYOffset = Math.round(fontMetrix.getHeight() / 4f);

    if (getRuler().getOrientation() == SwingConstants.VERTICAL) {
      AffineTransform transform = new AffineTransform();
      transform.rotate(-Math.PI / 2);
      numberFont = numberFont.deriveFont(transform);
      g.setFont(numberFont);
      g.drawString(label, middle + labelYOffset, unitStartVal + labelXOffset);
    }
    else {
      g.drawString(label, unitStartVal - labelXOffset, middle + labelYOffset);
    }

  }

  /**
   * Margin positions before the content edge have negative n but show positive numbers.
   */
  private String formatTickLabel(int i) {
    return Integer.toString(Math.abs(i));
  }

  /**
   * Requires a caret with a component; at zoom 1.5, 76 becomes 114.
   */
  private int zoomScale(int num) {
    return Math.round(num * caret.getComponent().getZoom());
  }

  /**
   * Repaints only when objectEquals reports a different page box.
   */
  private void setPageBox(PageBox pageBox) {
    if (!SystemToolkit.objectEquals(pageBox, this.pageBox)) {
      this.pageBox = pageBox;
      getRuler().repaint();
    }
  }

  private int getTickStep() {
    return this.tickStep;
  }

  private void setTickStep(int step) {
    if (step != this.tickStep)
      this.tickStep = step;
  }

  /**
   * With labelSpacing 40, one unit of 38 pixels is under 60. Step 1 still measures 38, while step
   * 2 measures 113, so the step becomes 2. Wider units pick -1, -2 or -3; with 4 subdivisions the
   * last threshold is (2+1)*labelSpacing.
   */
  private void adjustTickStep(int numDivisions, int lineStartVal) {
    //Check to see if there will be enough room to draw ticks
    int currentTickSpacing = measureTickSpacing(lineStartVal, false);
    if (currentTickSpacing < 1.5 * labelSpacing) {

      setTickStep(1);
      //increase the step until the labels fit
      while (measureTickSpacing(lineStartVal, true) < 1.5 * labelSpacing)
        setTickStep(getTickStep() + 1);

    }
    else if (currentTickSpacing < 2 * labelSpacing) {
      setTickStep(-1);
    }
    else if (currentTickSpacing < (2 + numDivisions / 4) * labelSpacing) {
      setTickStep(-2);
    }
    else setTickStep(-3);
  }

  // inner classes

  final class ExtensionCaretListener implements CaretListener {

    public void caretUpdate(CaretEvent event) {
      updatePage();
    }

  }

}
