/*
 * Labels a ruler beside a JCharacterPanel grid with uppercase hex numbers. A horizontal ruler
 * shows each column index, and a vertical ruler shows the code of the first character in each row.
 * The extension follows its own "ruler" property to learn its JRuler, that ruler's viewportView to
 * find the panel, and five panel properties to learn when labels go stale. Each such change marks
 * the cached StringListLayout invalid and asks the ruler to revalidate and repaint. The next paint
 * rebuilds the label list once the panel is laid out, then paints it.
 */
package com.dallator.edf.swing;

import com.dallator.util.awt.StringListLayout;
import com.dallator.util.swing.ruler.JRuler;
import com.dallator.util.swing.ruler.RulerExtension;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingConstants;

public class CharacterIndexExtension extends RulerExtension {

  /**
   * Measured as a sample string to size the ruler; a vertical ruler is as thick as a quarter of
   * this string, that is four digits.
   */
  private static final String HEX_DIGITS = "0123456789ABCDEF";
  /**
   * Shared by the label layout and the size measurement, so both use an identity transform,
   * antialiasing and no fractional metrics.
   */
  private static final FontRenderContext FONT_RENDER_CONTEXT = new FontRenderContext(null, true, false);

  /**
   * -1 means not computed; cleared whenever the font or the ruler changes.
   */
  private int cachedRulerSize = -1;

  // state

  Font font;
  JRuler ruler;
  JCharacterPanel characterPanel;

  final StringListLayout stringListLayout = new StringListLayout();
  /**
   * True once the label list matches the current panel, font and ruler. Only
   * validateStringListLayout sets it, and invalidateStringListLayout clears it.
   */
  boolean stringListLayoutValid;

  // listeners

  private ViewportViewListener viewportViewListener;
  private PanelLayoutListener panelLayoutListener;

  // constructor

  public CharacterIndexExtension() {
    stringListLayout.setFontRenderContext(FONT_RENDER_CONTEXT);

    // The ruler is not known at construction; it arrives through the inherited "ruler" property,
    // and until then the ruler field stays null.
    addPropertyChangeListener("ruler", new RulerListener());
    setFont(new Font("Monospaced", Font.PLAIN, 12));
  }

  // property accessors

  public void setFont(Font font) {
    // Compared by identity, so a different but equal Font still drops the cached size and the
    // labels.
    if (font != this.font) {
      this.font = font;
      cachedRulerSize = -1;

      invalidateStringListLayout();
    }
  }

  public Font getFont() {
    return font;
  }

  public int getPreferredRulerSize() {
    // Returns -1 while the font or the ruler is null. For a vertical ruler, a 16-digit sample
    // 115.2 pixels wide gives ceil(28.8) = 29. For a horizontal ruler, the result is the font's
    // string height rounded up.
    if (cachedRulerSize == -1 && font != null && ruler != null) {
      Rectangle2D rect = font.getStringBounds(HEX_DIGITS, FONT_RENDER_CONTEXT);
      if (ruler.getOrientation() == SwingConstants.VERTICAL) {
        cachedRulerSize = Math.max(0, (int) Math.ceil(rect.getWidth() / 4));
      }
      else {
        cachedRulerSize = Math.max(0, (int) Math.ceil(rect.getHeight()));
      }
    }
    return cachedRulerSize;
  }

  // paint method

  public void paintExtension(Graphics2D g) {
    validateStringListLayout();
    stringListLayout.paint(g);
  }

  // helper methods

  void invalidateStringListLayout() {
    // Acts only on a change from valid to invalid, so a burst of property events causes one
    // revalidate and repaint rather than one per event.
    if (stringListLayoutValid) {
      stringListLayoutValid = false;
      if (ruler != null) {
        ruler.invalidate();
        ruler.revalidate();
        ruler.repaint();
      }
    }
  }

  void validateStringListLayout() {
    if (!stringListLayoutValid && ruler != null) {
      // Until the panel is laid out, its grid metrics are not used. The layout stays invalid and
      // the next paint tries again.
      if (characterPanel != null && characterPanel.isValid()) {
        Insets ri = ruler.getInsets();
        int columns = characterPanel.getColumns();
        int rows = characterPanel.getRows();
        int cellSize = characterPanel.getCellSize();
        int gridSize = characterPanel.getGridSize();

        stringListLayout.clear();
        stringListLayout.setFont(font);
        stringListLayout.setForeground(ruler.getForeground());
        if (ruler.getOrientation() == SwingConstants.VERTICAL) {
          // Row cells start at row*(cellSize+gridSize): with cellSize 20 and gridSize 1, row 3
          // starts at y = 63. A first character of code 65 gives the label "41".
          for (int row = 0; row < rows; row++) {
            int x = ri.left;
            int y = row * (cellSize + gridSize);
            int width = ruler.getWidth() - ri.left - ri.right;
            int height = cellSize;
            String string = Integer.toHexString(characterPanel.getCharacter(
                    characterPanel.getCharIndex(row, 0))).toUpperCase();
            stringListLayout.append(x, y, width, height, string, 5, 1);
          }
        }
        else {
          // Columns use the same stride along x; column 10 is labelled "A".
          for (int column = 0; column < columns; column++) {
            int x = column * (cellSize + gridSize);
            int y = ri.top;
            int width = cellSize;
            int height = ruler.getHeight() - ri.top - ri.bottom;
            String string = Integer.toHexString(column).toUpperCase();
            stringListLayout.append(x, y, width, height, string, 1, 1);
          }
        }
        stringListLayoutValid = true;
      }
    }
  }

  // inner classes

  final class ViewportViewListener implements PropertyChangeListener {

    /**
     * The event is ignored, which lets setRuler call this with null to read the current view at
     * once.
     */
    public void propertyChange(PropertyChangeEvent event) {
      Component view = ruler.getViewportView();
      setCharacterPanel(view instanceof JCharacterPanel ? (JCharacterPanel) view : null);
    }
  }

  final class PanelLayoutListener implements PropertyChangeListener {

    public void propertyChange(PropertyChangeEvent event) {
      invalidateStringListLayout();
    }
  }

  final class RulerListener implements PropertyChangeListener {

    public void propertyChange(PropertyChangeEvent event) {
      // Copies the inherited ruler into the field through setRuler, so listeners move to the new
      // ruler.
      setRuler(getRuler());
    }
  }


  /**
   * The old ruler's listener is removed before the switch. The cached size and labels are reset,
   * and the new ruler's viewportView is then read at once.
   */
  final void setRuler(JRuler ruler) {
    if (ruler != this.ruler) {
      if (this.ruler != null) {
        this.ruler.removePropertyChangeListener("viewportView", viewportViewListener);
        viewportViewListener = null;
      }
      this.ruler = ruler;
      cachedRulerSize = -1;
      invalidateStringListLayout();
      if (this.ruler != null) {
        viewportViewListener = new ViewportViewListener();
        this.ruler.addPropertyChangeListener("viewportView", viewportViewListener);
        viewportViewListener.propertyChange(null);
      }
    }
  }

  final void setCharacterPanel(JCharacterPanel characterPanel) {
    if (characterPanel != this.characterPanel) {
      if (this.characterPanel != null) {
        this.characterPanel.removePropertyChangeListener("cellSize", panelLayoutListener);
        this.characterPanel.removePropertyChangeListener("gridSize", panelLayoutListener);
        this.characterPanel.removePropertyChangeListener("font", panelLayoutListener);
        this.characterPanel.removePropertyChangeListener("characters", panelLayoutListener);
        this.characterPanel.removePropertyChangeListener("tableSize", panelLayoutListener);
        panelLayoutListener = null;
      }
      this.characterPanel = characterPanel;
      // Cleared at once so that a paint made before the new panel is laid out shows no labels from
      // the old one.
      stringListLayout.clear();
      invalidateStringListLayout();
      if (this.characterPanel != null) {
        panelLayoutListener = new PanelLayoutListener();
        this.characterPanel.addPropertyChangeListener("cellSize", panelLayoutListener);
        this.characterPanel.addPropertyChangeListener("gridSize", panelLayoutListener);
        this.characterPanel.addPropertyChangeListener("font", panelLayoutListener);
        this.characterPanel.addPropertyChangeListener("characters", panelLayoutListener);
        this.characterPanel.addPropertyChangeListener("tableSize", panelLayoutListener);
      }
    }
  }


}
