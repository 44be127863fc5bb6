/*
 * A ruler extension that keeps the caret it is given; its paint callback fetches the ruler and
 * draws nothing.
 */
package com.dallator.edf.swing;

import com.dallator.edf.caret.Caret;
import com.dallator.util.swing.ruler.RulerExtension;

import java.awt.Graphics2D;

public class TableExtension extends RulerExtension {

  private Caret caret;

  public TableExtension(Caret caret) {
    this.caret = caret;
  }

  public void paintExtension(Graphics2D g) {
    getRuler();
  }

}
