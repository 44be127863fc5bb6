/*
 * Defines the contract between a replaced box and the object that supplies its content: lifecycle,
 * intrinsic sizing, style and layout updates, and painting. The ORIGIN_* constants name the
 * content, padding or border origin that getOrigin can report.
 */
package com.dallator.xml.replacedElements;

import java.awt.Graphics2D;

public interface ReplacedElement {

  public final static int ORIGIN_CONTENT = 0;
  public final static int ORIGIN_PADDING = 1;
  public final static int ORIGIN_BORDER = 2;

  public void init();
  public void release();
  public void setReplacedElementView(ReplacedElementBox replacedElementView);
  public int getOrigin();
  public boolean hasIntrinsicWidth();
  public boolean hasIntrinsicHeight();
  public int getIntrinsicWidth();
  public int getIntrinsicHeight();
  public void updateStyle();
  public void layout(int width, int height);
  public void paintContent(Graphics2D g2d);
  public boolean supportsPreview();
  public void paintPreview(Graphics2D g2d, int x, int y, int width, int height, float css2device);

}
