/*
 * Shows the integer total of the table column below the cell holding this element, as a read-only,
 * right-aligned text field. init climbs to the box enclosing the table, listens there for
 * DOMSubtreeModified, and builds the renderer. Each event marks the total dirty and recomputes it
 * at once. work sums the column, lays out the renderer and stores its preferred size. updateSize
 * multiplies that size by the resolution scale. The size getters call work first, so they reflect
 * the latest change.
 */
package com.dallator.xml.replacedElements;

import com.dallator.util.dom.DomUtils;
import com.dallator.xml.core.ui.xhtml.FileFieldRenderer;
import com.dallator.xml.core.ui.xhtml.FormElementFormatter;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.DefaultBoxFormatter;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBox;
import com.dallator.xml.core.view.css.TableRowGroupBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Graphics2D;
import java.awt.Insets;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class SumReplacedElement extends AbstractReplacedElement {

  private FileFieldRenderer formatter = null;
  private EventTarget eventTarget = null;
  private final EventListener eventListener = new MyEventListener();
  /**
   * Starts true so the first layout or size query computes the total.
   */
  private boolean dirty = true;
  private double scale = 1;

  private int intrinsicWidth = 1;
  private int intrinsicHeight = 1;
  private int contentWidth = 1;
  private int contentHeight = 1;

  public void init() {
    try {
      BoxView boxView = ((DefaultBoxFormatter)getReplacedElementView()).getBoxView();
      // The first loop climbs to the nearest table cell, row or row group. The second keeps
      // climbing past all of them to the first ancestor that is none of these. Listening there
      // catches edits in every row of the table.
      while ((!(boxView instanceof TableCellBox)) && (!(boxView instanceof TableRowBox)) && (!(boxView instanceof TableRowGroupBox))) {
        boxView = boxView.getParent();
      }
      while ((boxView instanceof TableCellBox) || (boxView instanceof TableRowBox) || (boxView instanceof TableRowGroupBox)) {
        boxView = boxView.getParent();
      }
      eventTarget = (EventTarget)boxView.getElementNode();
      eventTarget.addEventListener("DOMSubtreeModified", eventListener, false);

      updateScale();
      formatter = new FileFieldRenderer(new FormElementFormatter(((DefaultBoxFormatter)getReplacedElementView()).getView()));
    }
    catch (Exception ignore) {
    }
  }

  public void layout(int availableWidth, int availableHeight) {
    work();
  }

  public void work() {
    if (dirty) {
      try {
        // Cleared before summing, so a failure is not retried on every call, only after the next
        // change event.
        dirty = false;
        BoxView boxView = ((DefaultBoxFormatter)getReplacedElementView()).getBoxView();
        while (!(boxView instanceof TableCellBox)) {
          boxView = boxView.getParent();
        }
        // pos becomes the cell's index among its row's children; for example, the third cell gives
        // 2.
        int pos = 0;
        BoxView sibling = boxView.getParent().getFirstChild();
        while ((sibling != null) && (!sibling.equals(boxView))) {
          pos++;
          sibling = sibling.getNextSibling();
        }
        // Summing starts at the row after this cell's row, so only rows below it contribute.
        TableRowBox rowbox = ((TableRowBox)boxView.getParent()).getNextRow(true);
        long sum = 0;
        while (rowbox != null) {
          // Each later row contributes the cell at the same index pos.
          TableCellBox cellbox = (TableCellBox)rowbox.getCells().get(pos);
          sum += sumTextValues(cellbox.getElementNode());
          try {
            rowbox = rowbox.getNextRow(true);
          }
          catch (Exception e) {
            break;
          }
        }
        // For example, cells holding "3", "4" and "x" display "7".
        formatter.setText("" + sum);
        formatter.setFont(((DefaultBoxFormatter)getReplacedElementView()).getFont());
        formatter.setForeground(((DefaultBoxFormatter)getReplacedElementView()).getColor());
        formatter.setBackground(((DefaultBoxFormatter)getReplacedElementView()).getBackgroundColor());
        formatter.setFontRenderContext(boxView.getViewRoot().getFontRenderContext());
        formatter.setInsets(new Insets(0, 0, 0, 0));
        formatter.setReadOnly(true);
        formatter.setRightAligned(true);
        formatter.doLayout();
        contentWidth = formatter.getPreferredWidth();
        contentHeight = formatter.getPreferredHeight();
        // Rescales the new preferred size into the intrinsic size that the getters return.
        updateSize();
      }
      catch (Exception ignore) {
      }
    }
  }

  /**
   * Walks the node's subtree and adds every trimmed text node that parses as an int. For example,
   * "<b>5</b> 2" gives 5 + 2 = 7. Text that is not a number, or is out of int range, adds nothing.
   */
  private long sumTextValues(Node element) {
    long sum = 0;
    NodeList nodeList = element.getChildNodes();
    if (nodeList != null) {
      Node node = null;
      for (int i = 0; i < nodeList.getLength(); i++) {
        node = nodeList.item(i);
        if (DomUtils.isTextNode(node)) {
          String value = node.getNodeValue();
          if (value != null) {
            value = value.trim();
            if (value.length() > 0) {
              try {
                sum += Integer.parseInt(value);
              }
              catch (Exception ignore) {
              }
            }
          }
        }
        else {
          sum += sumTextValues(node);
        }
      }
    }
    return sum;
  }

  public void paintContent(Graphics2D g2d) {
    Graphics2D formatterGraphics = (Graphics2D)g2d.create();
    // The scale is applied to a copy, so the caller's transform is untouched; the renderer paints
    // at its unscaled preferred size.
    formatterGraphics.scale(scale, scale);
    try {
      formatter.paint(formatterGraphics);
    }
    finally {
      formatterGraphics.dispose();
    }
  }

  public int getIntrinsicWidth() {
    work();
    return intrinsicWidth;
  }

  public int getIntrinsicHeight() {
    work();
    return intrinsicHeight;
  }

  public void release() {
    eventTarget.removeEventListener("DOMSubtreeModified", eventListener, false);
    super.release();
  }

  public void updateStyle() {
    dirty = true;
    updateScale();
  }

  private void updateScale() {
    ViewRoot viewRoot = ((DefaultBoxFormatter)getReplacedElementView()).getBoxView().getViewRoot();
    // A CSS pixel resolution of 96 and a device resolution of 192 give a scale of 0.5.
    scale = (double)viewRoot.getViewRoot().getCssPixelResolutionValue() / viewRoot.getOutputDeviceResolutionValue();
    updateSize();
  }

  private void updateSize() {
    // Values are rounded up, so a content width of 101 at scale 0.5 gives 51.
    intrinsicWidth = (int)Math.ceil(contentWidth * scale);
    intrinsicHeight = (int)Math.ceil(contentHeight * scale);
  }

  private class MyEventListener implements EventListener {
    public void handleEvent(Event evt) {
      // Recomputes at once rather than waiting for the next layout or size query.
      dirty = true;
      work();
    }
  }
}
