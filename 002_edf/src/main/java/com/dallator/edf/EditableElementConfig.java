package com.dallator.edf;

/**
 * Selects what the editable element iterator steps over: text (a whole text fragment or one
 * character at a time), replaced inline and block elements, inline elements with generated
 * content and empty block elements. Nodes whose display property (named by the config, so an
 * editor-specific display can hide content from the caret) is none are skipped.
 */
public final class EditableElementConfig {

  /**
   * Every kind, text one character at a time (as INLINE_ONLY; only the FRAGMENTS_ configs step
   * over whole text fragments): NBSPCleanup, the tab deletion and the single NBSP test step
   * through a block's characters with it.
   */
  public static final EditableElementConfig ALL =
      new EditableElementConfig(false, true, true, true, true, true, "display");

  /** Inline content only (no block elements), text one character at a time. */
  public static final EditableElementConfig INLINE_ONLY =
      new EditableElementConfig(false, true, true, true, false, false, "display");

  /** Inline content only (no block elements), text in fragments. */
  public static final EditableElementConfig FRAGMENTS_INLINE_ONLY =
      new EditableElementConfig(true, true, true, true, false, false, "display");

  /** Empty block elements only. */
  public static final EditableElementConfig EMPTY_BLOCK =
      new EditableElementConfig(true, false, false, false, false, true, "display");

  public final boolean fragmentIteration;
  public final boolean useTextNodes;
  public final boolean useReplacedInlineElements;
  public final boolean useGeneratedInlineElements;
  public final boolean useReplacedBlockElements;
  public final boolean useEmptyBlockElements;
  public final String displayPropertyName;

  public EditableElementConfig(boolean fragmentIteration, boolean useTextNodes, boolean useReplacedInlineElements,
      boolean useGeneratedInlineElements, boolean useReplacedBlockElements, boolean useEmptyBlockElements,
      String displayPropertyName) {
    this.fragmentIteration = fragmentIteration;
    this.useTextNodes = useTextNodes;
    this.useReplacedInlineElements = useReplacedInlineElements;
    this.useGeneratedInlineElements = useGeneratedInlineElements;
    this.useReplacedBlockElements = useReplacedBlockElements;
    this.useEmptyBlockElements = useEmptyBlockElements;
    this.displayPropertyName = displayPropertyName;
  }
}
