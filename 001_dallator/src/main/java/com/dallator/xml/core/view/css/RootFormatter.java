/*
 * Places the top-level boxes of the view root, the pages in paged media, and sums up the size of
 * the view: reset starts a layout pass, each laid out child is added with its size, and the
 * offsets tell where the next child goes.
 */
package com.dallator.xml.core.view.css;

public interface RootFormatter {

  void reset();

  void addChild(int width, int height);

  int getOffsetX();

  int getOffsetY();

  int getWidth();

  int getHeight();
}
