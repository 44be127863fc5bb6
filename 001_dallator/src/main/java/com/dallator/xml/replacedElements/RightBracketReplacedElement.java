/*
 * Draws a red right-pointing bracket inside the intrinsic size inherited from
 * LeftBracketReplacedElement. Any exception during drawing is printed and otherwise ignored.
 */
package com.dallator.xml.replacedElements;

import java.awt.Color;
import java.awt.Graphics2D;

public class RightBracketReplacedElement extends LeftBracketReplacedElement {

  public void paintContent(Graphics2D g2d) {
    try {
      int intrinsicWidth = getIntrinsicWidth();
      int intrinsicHeight = getIntrinsicHeight();
      // Drawing on a copy keeps the red colour from carrying over to the caller's graphics.
      Graphics2D actualGraphics = (Graphics2D)g2d.create();
      try {
      actualGraphics.setColor(Color.RED);
      // With width 8 and height 20, this draws a vertical stroke at x=7 from y=15 to y=5.
      // Diagonals then run from its ends to (0,20) and (0,0).
      actualGraphics.drawLine(intrinsicWidth - 1, intrinsicHeight * 3 / 4, intrinsicWidth - 1, intrinsicHeight / 4);
      actualGraphics.drawLine(intrinsicWidth - 1, intrinsicHeight * 3 / 4, 0, intrinsicHeight);
      actualGraphics.drawLine(intrinsicWidth - 1, intrinsicHeight / 4, 0, 0);
      } finally {
        actualGraphics.dispose();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
