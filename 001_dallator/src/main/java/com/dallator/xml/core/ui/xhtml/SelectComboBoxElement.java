/*
 * Shows a select element of one visible row as a drop-down box, a Swing combo box or a painted
 * box with the selected option's text and an arrow. Choosing an option in the combo box writes
 * the selection to the options.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.css.CSSPropertyConstants;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Drop-down select form control.
 */
public class SelectComboBoxElement extends SelectElement {

  /**
   * The Swing combo box; init creates it only when usesComponent() is true, and creates the
   * renderer instead otherwise, so at most one of the two is set.
   */
  private JComboBox<String> comboBox = null;

  private ComboRenderer renderer = null;

  /** Nonzero while the combo box is filled from the document. */
  private int updateDepth = 0;

  public SelectComboBoxElement(final FormElementFormatter formatter) {
    super(formatter);
  }

  @Override
  public void init() {
    super.init();
    if (usesComponent()) {
      comboBox = new JComboBox<String>();
      comboBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // While showSelection refills the box, removeAllItems, addItem and setSelectedIndex fire
          // action events; without this guard selectOnly would write those in-between indices back
          // to the document, for example -1 after removeAllItems, which clears every selected
          // attribute.
          if (updateDepth <= 0) {
            // The combo index equals the option index because showSelection adds the texts in
            // option order. Picking 2 of 4 options writes [false, false, true, false], so every
            // other option loses its selected attribute.
            selectOnly(comboBox.getSelectedIndex());
          }
        }
      });
    }
    else {
      renderer = new ComboRenderer(formatter);
    }
  }

  @Override
  public void release() {
    // After release, paint and getComponent see null and do nothing.
    comboBox = null;
    renderer = null;
    super.release();
  }

  @Override
  protected void showSelection() {
    String[] texts = getOptionTexts();
    int selected = getSelectedIndex();
    if (comboBox != null) {
      updateDepth++;
      try {
        comboBox.removeAllItems();
        for (int i = 0; i < texts.length; i++) {
          comboBox.addItem(texts[i]);
        }
        // selected is -1 only when there are no options. When there are options but none is marked
        // selected, getSelectedIndex gives 0, so the first option shows.
        comboBox.setSelectedIndex(selected);
      }
      finally {
        updateDepth--;
      }
    }
    else if (renderer != null) {
      renderer.setText((selected >= 0) ? texts[selected] : "");
      // All option texts go to the renderer so the box is as wide as its widest option and keeps
      // its width when the selection changes.
      renderer.setWidestText(texts);
    }
  }

  @Override
  public void updateStyle() {
    super.updateStyle();
    setDefaultBorder(2, CSSPropertyConstants.CSS_INSET, formatter.getSilver());
    showSelection();
    if (comboBox != null) {
      comboBox.setFont(getFont());
      comboBox.setForeground(getForegroundColor());
      comboBox.setEnabled(isEnabled());
    }
    else {
      renderer.setFont(getFont());
      renderer.setForeground(getForegroundColor());
      // Uses the element's own background if it has one, otherwise white.
      renderer.setBackground(hasBackgroundColor() ? formatter.getBackgroundColor() : formatter.getWhite());
      renderer.setEnabled(isEnabled());
      renderer.setPadding(getPadding());
    }
    // The combo box is filled and given its font before this, so the preferred size that layout
    // reads matches its items and font.
    layout(0, 0);
  }

  @Override
  public void layout(final int availableWidth, final int availableHeight) {
    if (comboBox != null) {
      Dimension size = comboBox.getPreferredSize();
      // A style width below zero counts as unset, and the combo box's preferred width is used
      // instead; the height follows the same rule.
      setWidth(getStyleWidth() >= 0 ? getStyleWidth() : size.width);
      setHeight(getStyleHeight() >= 0 ? getStyleHeight() : size.height);
    }
    else {
      // The renderer gets the style sizes, which may be unset, and works out its own size; the
      // element then takes that size.
      renderer.setWidth(getStyleWidth());
      renderer.setHeight(getStyleHeight());
      renderer.layout();
      setWidth(renderer.getWidth());
      setHeight(renderer.getHeight());
    }
  }

  @Override
  public void paint(final Graphics2D g) {
    if (renderer != null) {
      renderer.paint(g);
    }
  }

  @Override
  public JComponent getComponent() {
    return comboBox;
  }

  /**
   * Paints the selected text and a drop-down arrow, as wide as the widest option.
   */
  static final class ComboRenderer extends ControlRenderer {

    /**
     * Starts empty so getContentWidth works before setWidestText is called.
     */
    private String[] texts = new String[0];

    ComboRenderer(FormElementFormatter formatter) {
      super(formatter);
    }

    void setWidestText(String[] texts) {
      this.texts = texts;
    }

    private int arrowWidth() {
      return lineHeight();
    }

    @Override
    protected int getContentWidth() {
      // Takes the widest of the shown text and all options. With a widest option of 60 and a line
      // height of 16, the width is 60 + 4 + 16 = 80.
      int widest = (int) Math.ceil(measure(getText()).getWidth());
      for (int i = 0; i < texts.length; i++) {
        widest = Math.max(widest, (int) Math.ceil(measure(texts[i]).getWidth()));
      }
      return widest + 4 + arrowWidth();
    }

    @Override
    protected int getContentHeight() {
      return lineHeight();
    }

    @Override
    protected void paintContent(Graphics2D g, int contentWidth, int contentHeight) {
      g.setColor(getForeground());
      // Centres one line vertically: with a content height of 20, a line height of 16 and an
      // ascent of 12, the baseline is at 2 + 12 = 14.
      g.drawString(getText(), 2, (contentHeight - lineHeight()) / 2 + ascent());
      int size = arrowWidth();
      int x = contentWidth - size;
      int y = (contentHeight - size) / 2;
      Polygon arrow = new Polygon();
      // Draws a downward triangle in a square of side size at the right edge. With size 16 the
      // points are (x+4, y+5), (x+12, y+5) and (x+8, y+10), with integer division.
      arrow.addPoint(x + size / 4, y + size / 3);
      arrow.addPoint(x + size * 3 / 4, y + size / 3);
      arrow.addPoint(x + size / 2, y + size * 2 / 3);
      g.fillPolygon(arrow);
    }
  }
}
