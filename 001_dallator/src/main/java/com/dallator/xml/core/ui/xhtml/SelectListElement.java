/*
 * Shows a select element with several visible rows (the size attribute, at least 4 when the
 * select allows multiple choices) as a list, a Swing list or a painted list with the selected
 * options highlighted. Choosing options in the Swing list writes the selection to the options.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.css.CSSPropertyConstants;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * List select form control.
 */
public class SelectListElement extends SelectElement {

  /**
   * The Swing list; init creates it only when usesComponent() is true, and creates the renderer
   * instead otherwise.
   */
  private JList<String> list = null;

  private ListRenderer renderer = null;

  /** Nonzero while the list is filled from the document. */
  private int updateDepth = 0;

  public SelectListElement(final FormElementFormatter formatter) {
    super(formatter);
  }

  /**
   * The multiple attribute counts as soon as it is present, whatever its value.
   */
  private boolean isMultiple() {
    return getAttribute("multiple", null) != null;
  }

  private int getRows() {
    return getIntAttribute("size", 1, isMultiple() ? 4 : 1);
  }

  @Override
  public void init() {
    super.init();
    if (usesComponent()) {
      list = new JList<String>();
      list.addListSelectionListener(new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
          // Skips writes while showSelection fills the list and while the user is still dragging,
          // so only the final selection reaches the document.
          if (updateDepth <= 0 && !e.getValueIsAdjusting()) {
            // Copies the state of each row, and rows match options because the list data is the
            // option texts in order. With rows 1 and 3 of 4 selected, [false, true, false, true]
            // is written.
            boolean[] selection = new boolean[list.getModel().getSize()];
            for (int i = 0; i < selection.length; i++) {
              selection[i] = list.isSelectedIndex(i);
            }
            setSelection(selection);
          }
        }
      });
    }
    else {
      renderer = new ListRenderer(formatter);
    }
  }

  @Override
  public void release() {
    list = null;
    renderer = null;
    super.release();
  }

  @Override
  protected void showSelection() {
    String[] texts = getOptionTexts();
    boolean[] selected = getSelection();
    if (list != null) {
      // setListData, clearSelection and addSelectionInterval each fire selection events. Without
      // this guard, clearSelection alone would remove every selected attribute before the
      // selection is rebuilt.
      updateDepth++;
      try {
        list.setListData(texts);
        list.clearSelection();
        // Selects each option whose selected attribute is present, one interval per option.
        for (int i = 0; i < selected.length; i++) {
          if (selected[i]) {
            list.addSelectionInterval(i, i);
          }
        }
      }
      finally {
        updateDepth--;
      }
    }
    else if (renderer != null) {
      // Both arrays come from the same option list, so they have the same length, which
      // paintContent relies on when it indexes selected by item.
      renderer.setItems(texts, selected);
    }
  }

  @Override
  public void updateStyle() {
    super.updateStyle();
    setDefaultBorder(2, CSSPropertyConstants.CSS_INSET, formatter.getSilver());
    showSelection();
    if (list != null) {
      list.setSelectionMode(isMultiple() ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
          : ListSelectionModel.SINGLE_SELECTION);
      // The visible row count sets the height that getPreferredScrollableViewportSize reports in
      // layout.
      list.setVisibleRowCount(getRows());
      list.setFont(getFont());
      list.setForeground(getForegroundColor());
      list.setEnabled(isEnabled());
    }
    else {
      renderer.setRows(getRows());
      renderer.setFont(getFont());
      renderer.setForeground(getForegroundColor());
      renderer.setBackground(hasBackgroundColor() ? formatter.getBackgroundColor() : formatter.getWhite());
      renderer.setEnabled(isEnabled());
      renderer.setPadding(getPadding());
    }
    // Runs after the list is filled and styled so the measured size matches.
    layout(0, 0);
  }

  @Override
  public void layout(final int availableWidth, final int availableHeight) {
    if (list != null) {
      // Uses the viewport size, which covers only the visible rows, not every item.
      Dimension size = list.getPreferredScrollableViewportSize();
      setWidth(getStyleWidth() >= 0 ? getStyleWidth() : size.width);
      setHeight(getStyleHeight() >= 0 ? getStyleHeight() : size.height);
    }
    else {
      // The renderer sizes itself from the style sizes, which may be unset, and the element takes
      // its result.
      renderer.setWidth(getStyleWidth());
      renderer.setHeight(getStyleHeight());
      renderer.layout();
      setWidth(renderer.getWidth());
      setHeight(renderer.getHeight());
    }
  }

  @Override
  public void paint(final Graphics2D g) {
    // Only the painted mode paints here; the Swing list paints itself.
    if (renderer != null) {
      renderer.paint(g);
    }
  }

  @Override
  public JComponent getComponent() {
    // Null when the list is painted instead.
    return list;
  }

  /**
   * Paints the rows of the list, the selected ones highlighted.
   */
  static final class ListRenderer extends ControlRenderer {

    /**
     * Starts empty so measuring and painting work before setItems is called.
     */
    private String[] items = new String[0];

    private boolean[] selected = new boolean[0];

    /**
     * The number of rows the painted list shows; setRows keeps it at 1 or more.
     */
    private int rows = 1;

    ListRenderer(FormElementFormatter formatter) {
      super(formatter);
    }

    void setItems(String[] items, boolean[] selected) {
      this.items = items;
      this.selected = selected;
    }

    void setRows(int rows) {
      // Clamps to at least one row, so 0 or a negative value gives 1.
      this.rows = Math.max(1, rows);
    }

    @Override
    protected int getContentWidth() {
      // Starts at 0 so an empty list still measures 4, the room around the text drawn at x = 2.
      int widest = 0;
      for (int i = 0; i < items.length; i++) {
        widest = Math.max(widest, (int) Math.ceil(measure(items[i]).getWidth()));
      }
      return widest + 4;
    }

    @Override
    protected int getContentHeight() {
      // With 4 rows and a line height of 16, the content is 64 high.
      return lineHeight() * rows;
    }

    @Override
    protected void paintContent(Graphics2D g, int contentWidth, int contentHeight) {
      int lineHeight = lineHeight();
      // Paints only the first rows items; items past that count are not painted.
      for (int i = 0; i < items.length && i < rows; i++) {
        if (selected[i]) {
          // A selected row gets a full-width fill, light grey when the control is disabled.
          g.setColor(isEnabled() ? new Color(0x31, 0x6a, 0xc5) : Color.LIGHT_GRAY);
          g.fillRect(0, i * lineHeight, contentWidth, lineHeight);
          g.setColor(Color.WHITE);
        }
        else {
          g.setColor(getForeground());
        }
        // Each baseline is a full line below the last one: with a line height of 16 and an ascent
        // of 12, row 2's baseline is at 32 + 12 = 44.
        g.drawString(items[i], 2, i * lineHeight + ascent());
      }
    }
  }
}
