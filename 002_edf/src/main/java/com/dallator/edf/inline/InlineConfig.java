package com.dallator.edf.inline;

/**
 * The inline-level configuration of an editor kit, handed to the <code>InlineToolkit</code> with
 * {@link InlineToolkit#setConfig(InlineConfig)}. Markup languages subclass it to describe their
 * inline level; the base configuration adds nothing to the inline toolkit's own settings.
 */
public class InlineConfig {

  public InlineConfig() {
    super();
  }

}
