/*
 * Shows an input of type file either as a Swing panel, with a path text field and a Browse button
 * to its east, or as a painted FileFieldRenderer. init() chooses the mode and creates those
 * objects. updateStyle() reads the size attribute as a column count and the value attribute,
 * styles the parts and records the element size; layout() only recomputes that size. In component
 * mode the width is the sum of the two parts' preferred widths and the height is the taller of the
 * two.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.css.CSSPropertyConstants;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class InputFileElement extends InputElement {

  /**
   * The input in the form element representing the path.
   */
  public class PathField extends JTextField {
    public void updateUI() {
      super.updateUI();
      // A look-and-feel change asks the formatter to restyle, so the field's font, border and
      // columns are applied again.
      InputFileElement.this.getFormatter().restyle();
    }
  }

  /**
   * The browse button of the form element.
   */
  public class Button extends JButton {
    
    public Button() {
      super();
      // Fixed 2,4,2,4 margin and a fixed "Browse..." label, both set once at construction.
      setMargin(new Insets(2, 4, 2, 4));
      setText("Browse...");
    }
    
    public void updateUI() {
      super.updateUI();
      InputFileElement.this.getFormatter().restyle();
    }    
  }

  private String selectedFile = "";

  private String pendingValue = "";

  private FileFieldRenderer fileRenderer = null;

  private JPanel panel = null;

  private PathField pathField = null;

  private Button browseButton = null;

  public InputFileElement(FormElementFormatter formatter) {
    super(formatter);
  }

  public void init() {
    super.init();
    
    if (usesComponent()) {
      panel = new JPanel();
      // The panel is not opaque so the element background shows behind it, and BorderLayout gives
      // the path field all width not taken by the button.
      panel.setOpaque(false);
      panel.setLayout(new BorderLayout());
      pathField = new PathField();
      panel.add(pathField, BorderLayout.CENTER);
      browseButton = new Button();
      panel.add(browseButton, BorderLayout.EAST);
    }
    else {
      fileRenderer = new FileFieldRenderer(getFormatter());
    }
  }

  public void release() {
    selectedFile = "";
    pendingValue = "";
    pathField = null;
    super.release();
  }

  public String getSelectedFile() {
    return selectedFile;
  }

  public String getPendingValue() {
    return pendingValue;
  }

  public void updateStyle() {
    super.updateStyle();

    // The size attribute is at least 1 and defaults to 10; for example, size="0" gives 1 and a
    // missing size gives 10.
    int cols = getIntAttribute("size", 1, 10);
    String value = getAttribute("value", "");
    if (usesComponent()) {
      // Each restyle leaves the Swing path field empty, with the caret at the start.
      pathField.setText("");
      pathField.setCaretPosition(0);
      pathField.setColumns(Math.max(0, cols));
      pathField.setFont(getFont());
      pathField.setForeground(getForegroundColor());
      pathField.setMargin(new Insets(0, 0, 0, 0));
      // With a CSS border, the field loses its own border and fill so the CSS box shows around the
      // control.
      if (hasStyledBorder()) {
        pathField.setBorder(new EmptyBorder(0, 0, 0, 0));
        pathField.setOpaque(false);
        setDefaultBorder(2, CSSPropertyConstants.CSS_INSET,
            formatter.getSilver());
      }
      else {
        // A fresh PathField lends its default border, and an inner empty border adds the CSS left
        // and right padding inside it.
        Border border = new PathField().getBorder();
        pathField.setBorder(new CompoundBorder(border, new EmptyBorder(
            0, getPadding().left, 0, getPadding().right)));
        pathField.setOpaque(true);
      }
      // For example, a field preferring 120x20 and a button preferring 80x24 give an element of
      // 200x24.
      Dimension size1 = pathField.getPreferredSize();
      Dimension size2 = browseButton.getPreferredSize();
      setWidth(size1.width + size2.width);
      setHeight(Math.max(size1.height, size2.height));
    }
    else {
      // The renderer shows the value attribute on a single row, with both its field and its button
      // following the element's enabled state.
      fileRenderer.setText(value);
      fileRenderer.setForeground(getForegroundColor());
      fileRenderer.setFont(getFont());
      fileRenderer.setTextStyle(getTextStyle());
      fileRenderer.setWidth(getStyleWidth());
      fileRenderer.setHeight(getStyleHeight());
      fileRenderer.setTextAlign(getTextAlign());
      fileRenderer.setFieldEnabled(isEnabled());
      fileRenderer.setColumns(cols);
      fileRenderer.setRows(1);
      fileRenderer.setButtonEnabled(isEnabled());
      fileRenderer.setBorderWidth(0);
      fileRenderer.setPadding(new Insets(0, 0, 0, 0));
      if (hasBackgroundColor()) {
        fileRenderer.setBackground(formatter.getBackgroundColor());
      }
      else {
        // Without a CSS background, silver is used for both the renderer and the view behind it.
        fileRenderer.setBackground(getSilverColor());
        formatter.getView().setBackgroundColor(getSilverColor());
      }
      setDefaultBorder(2, CSSPropertyConstants.CSS_INSET,
          formatter.getSilver());
      fileRenderer.layout();
      setWidth(fileRenderer.getWidth());
      setHeight(fileRenderer.getHeight());
    }
  }

  /**
   * Size is recomputed the same way as in updateStyle; the available width and height are ignored.
   */
  public void layout(final int availableWidth, final int availableHeight) {
    if (usesComponent()) {
      Dimension size1 = pathField.getPreferredSize();
      Dimension size2 = browseButton.getPreferredSize();
      setWidth(size1.width + size2.width);
      setHeight(Math.max(size1.height, size2.height));
    }
    else {
      fileRenderer.setWidth(getStyleWidth());
      fileRenderer.setHeight(getStyleHeight());
      fileRenderer.layout();
      setWidth(fileRenderer.getWidth());
      setHeight(fileRenderer.getHeight());
    }
  }

  public void paint(final Graphics2D g) {
    fileRenderer.paint(g);
  }

  /**
   * Returns the panel holding field and button, which is null in renderer mode.
   */
  public JComponent getComponent() {
    return panel;
  }

  public void onLoad() {

  }
}
