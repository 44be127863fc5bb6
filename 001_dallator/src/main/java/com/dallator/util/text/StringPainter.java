package com.dallator.util.text;

import java.awt.font.FontRenderContext;

/**
 * Shared state for painting strings of a view: whether string painting through it is enabled,
 * and the font render context of the paint pass under way (null between passes).
 */
public class StringPainter {

  private boolean enabled = true;
  private FontRenderContext fontRenderContext;

  public StringPainter() {
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public FontRenderContext getFontRenderContext() {
    return fontRenderContext;
  }

  public void setFontRenderContext(FontRenderContext fontRenderContext) {
    this.fontRenderContext = fontRenderContext;
  }
}
