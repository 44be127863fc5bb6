package com.dallator.edf.format;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFormatting;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.inline.InlineContextAdjuster;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListFormatting;
import com.dallator.util.dom.BoundaryContainer;

/**
 * <b>This class supports the Format Painter functionality.</b><br>
 *
 * An operation applying the formats of a {@link FormatTransferable} to the
 * current selection.
 */
final class FormatTransferableFormatting extends EditOperation {

  /** The transferable object carrying the formats. */
  private FormatTransferable transferable;

  // (working fields only)

  /** The editor kit of the operation. */
  private XMLEditorKit editorKit;

  /** An elements' inline formatting processor. */
  private InlineFormatting inlineFormatting;

  /** Adjusts the inline context of the selected block fragment lists. */
  private final InlineContextAdjuster inlineContextAdjuster = new InlineContextAdjuster();

  /** An elements' paragraph formatting processor. */
  private BlockFormatting blockFormatting;

  /** An elements' list formatting processor. */
  private ListFormatting listFormatting;

  /** Creates a new transferable format operation. */
  public FormatTransferableFormatting() {
    this(null);
  }

  /**
   * Creates a new transferable format operation.
   *
   * @param editorKit
   *          The XML editor kit to bind this operation to.
   */
  public FormatTransferableFormatting(XMLEditorKit editorKit) {
    super(editorKit, "Format Transferable Formatting");
  }

  /**
   * Sets the formats to be applied to the editorKit selection.
   *
   * @param formatTransferable
   *          The formats to be applied.
   */
  public void setFormatTransferable(FormatTransferable formatTransferable) {
    this.transferable = formatTransferable;
  }

  /**
   * Returns the formats to be applied to the editorKit selection.
   *
   * @return The formats to be applied.
   */
  public FormatTransferable getFormatTransferable() {
    return this.transferable;
  }

  /**
   * Sets the editor kit instance used by this instance and its
   * sub-components.
   *
   * @param editorKit
   *          An XML editor kit instance.
   */
  @Override
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    // The formatting operations are created lazily, so only those already created are rebound to
    // the new kit.
    if (this.inlineFormatting != null) {
      this.inlineFormatting.setEditorKit(editorKit);
    }
    if (this.blockFormatting != null) {
      this.blockFormatting.setEditorKit(editorKit);
    }
    if (this.listFormatting != null) {
      this.listFormatting.setEditorKit(editorKit);
    }
  }

  /** Performs the operation's actions. */
  @Override
  public void performEditOperation() {
    ElementList paragraphs = null;
    ElementList listableElements = null;
    this.beforePerform();
    try {
      // The kit is cached for the duration of one run and cleared in afterPerform.
      this.editorKit = this.getEditorKit();
      if ((this.editorKit != null) && (this.transferable != null)) {
        ElementList inlineElements = this.collectInlineElements();
        // Mirrors copyFormat: a single-paragraph inline selection receives inline formats only,
        // with paragraphs and lists left null.
        if (!editorKit.getFormatToolkit().isSingleParagraphInlineSelection()) {
          paragraphs = this.getParagraphs2();
          listableElements = this.getListableElements2();
        }

        // Paragraphs and list blocks are locked before inline formatting changes the document;
        // each is unlocked again just before its own formats are applied.
        this.lockBlocks(paragraphs, false);
        this.lockListBlocks(listableElements, false);

        if (inlineElements != null) {
          this.applyInlineFormats(inlineElements);
        }

        // List blocks are locked again with true before block formats run, in this order relative
        // to the paragraph step.
        this.lockListBlocks(listableElements, true);

        if (paragraphs != null) {
          this.applyBlockFormats(paragraphs);
        }

        if (listableElements != null) {
          this.applyListFormats(listableElements);
        }
      }
    } finally {
      // Blocks still locked when no format step released them are unlocked here.
      this.unlockBlocks(paragraphs);
      this.unlockBlocks(listableElements);
      // Runs in finally so the cached kit is released even if a step throws.
      this.afterPerform();
    }
  }

  /**
   * Collects the block fragment lists of the current selection, adjusted to
   * their inline context.
   *
   * @return The collected elements; may be {@code null}.
   */
  private ElementList collectInlineElements() {
    InlineToolkit inlineToolkit = this.editorKit.getInlineToolkit();
    ElementList fragmentList = inlineToolkit.getBlockFragmentLists();
    if (fragmentList != null) {
      this.inlineContextAdjuster.setEditorKit(this.editorKit);
      // The adjuster is rebound to the current kit on every run because the field is final and
      // created without a kit.
      return this.inlineContextAdjuster.adjustList(fragmentList);
    }
    return null;
  }

  /**
   * Applies inline formats to a list of block fragment lists.
   *
   * @param elementList
   *          A list of block fragment lists.
   */
  private void applyInlineFormats(ElementList elementList) {
    if (elementList != null) {
      int elementCount = elementList.getSize();

      // The formatting operation is created and configured only when there is both a target and a
      // format.
      if ((elementCount > 0) && (this.transferable.getInlineFormatCount() > 0)) {
        this.ensureInlineFormatting();
        // The sub-operation records into this operation's recorder, so the whole paste is a single
        // undoable edit.
        this.inlineFormatting.setRecorder(this.getRecorder());
        this.inlineFormatting.setIgnoreReadOnly(this.getIgnoreReadOnly());
        this.inlineFormatting.setUpdateList(this.getUpdateList());

        // Iterates from last to first, so changes to later elements don't shift the positions of
        // earlier ones still waiting.
        for (int elementIndex = elementCount - 1; elementIndex >= 0; elementIndex--) {
          this.applyInlineFormatsToFragment((BlockFragmentList)elementList.getElementAt(elementIndex));
        }
      }
    }
  }

  /**
   * Applies inline formats to a single block fragment list.
   *
   * @param element
   *          A block fragment list.
   */
  private void applyInlineFormatsToFragment(BlockFragmentList element) {
    if (element != null) {
      // Block and range are set once per fragment; only the format changes inside the loop.
      this.inlineFormatting.setBlock(element.getBlock());
      this.inlineFormatting.setRange(element.getFragment());

      int formatCount = this.transferable.getInlineFormatCount();
      for (int formatIndex = 0; formatIndex < formatCount; formatIndex++) {
        // Each format is applied as its own pass over the same range, in the order it was copied.
        this.inlineFormatting.setFormat(transferable.getInlineFormat(formatIndex));
        this.inlineFormatting.performEditOperation();
      }
    }
  }

  /**
   * Gathers paragraphs of the current selection.
   *
   * @return List of all paragraphs; may be {@code null}.
   */
  private ElementList getParagraphs2() {
    ElementList paragraphs = this.editorKit.getBlockToolkit().getParagraphs();
    if (paragraphs != null) {
      return paragraphs;
    }
    return null;
  }

  /**
   * Calls {@link Block#lock(boolean)} on each paragraph of a list.
   *
   * @param list
   *          A list of paragraphs.
   * @param flag
   *          The value passed to {@link Block#lock(boolean)}.
   *
   * @see Block#lock(boolean)
   */
  private void lockBlocks(ElementList list, boolean flag) {
    if (list != null) {
      int elementCount = list.getSize();
      for (int index = 0; index < elementCount; index++) {
        ((Block)list.getElementAt(index)).lock(flag);
      }
    }
  }

  /**
   * Applies paragraph formats to a list of elements.
   *
   * @param elementList
   *          A list of paragraphs.
   */
  private void applyBlockFormats(ElementList elementList) {
    if (elementList != null) {
      int elementCount = elementList.getSize();

      if ((elementCount > 0) && (this.transferable.getBlockFormatCount() > 0)) {
        this.ensureBlockFormatting();
        this.blockFormatting.setRecorder(this.getRecorder());
        this.blockFormatting.setIgnoreReadOnly(this.getIgnoreReadOnly());
        this.blockFormatting.setUpdateList(this.getUpdateList());

        // Last to first, for the same reason as the inline pass.
        for (int elementIndex = elementCount - 1; elementIndex >= 0; elementIndex--) {
          this.applyBlockFormatsToBlock((Block)elementList.getElementAt(elementIndex));
        }
      }
    }
  }

  /**
   * Applies block-level formats to a single element.
   *
   * @param element
   *          A paragraph.
   */
  private void applyBlockFormatsToBlock(Block element) {
    if (element != null) {
      // The paragraph locked before inline formatting is released right before its own formats are
      // applied.
      element.unlock();
      this.blockFormatting.setBlock(element);

      int formatCount = this.transferable.getBlockFormatCount();
      for (int formatIndex = 0; formatIndex < formatCount; formatIndex++) {
        this.blockFormatting.setFormat(transferable.getBlockFormat(formatIndex));
        this.blockFormatting.performEditOperation();
      }
    }
  }

  /**
   * Collects the listable elements of the current selection.
   *
   * @return List of all listable elements; may be {@code null}.
   */
  private ElementList getListableElements2() {
    ElementList listableElements = this.editorKit.getListToolkit().getListableElements();
    if (listableElements != null) {
      return listableElements;
    }
    return null;
  }

  /**
   * Calls {@link Block#lock(boolean)} on each block contained in a list of
   * list-level elements; other elements are skipped.
   *
   * @param list
   *          A list of list-level elements.
   * @param flag
   *          The value passed to {@link Block#lock(boolean)}.
   *
   * @see Block#lock(boolean)
   */
  private void lockListBlocks(ElementList list, boolean flag) {
    if (list != null) {
      int elementCount = list.getSize();
      for (int index = 0; index < elementCount; index++) {
        Object element = list.getElementAt(index);
        if (element instanceof Block) {
          ((Block)element).lock(flag);
        }
      }
    }
  }

  /**
   * Applies list formats to a list of structural containers.
   *
   * @param elementList
   *          A list of list-level containers.
   */
  private void applyListFormats(ElementList elementList) {
    if (elementList != null) {
      int elementCount = elementList.getSize();

      if ((elementCount > 0) && (this.transferable.getListFormatCount() > 0)) {
        this.ensureListFormatting();
        this.listFormatting.setRecorder(this.getRecorder());
        this.listFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
        this.listFormatting.setUpdateList(this.getUpdateList());

        // Last to first, for the same reason as the inline pass.
        for (int elementIndex = elementCount - 1; elementIndex >= 0; elementIndex--) {
          // Every element in the list must be a BoundaryContainer, or this cast throws.
          this.applyListFormatsToContainer((BoundaryContainer)elementList.getElementAt(elementIndex));
        }
      }
    }
  }

  /**
   * Applies list formats to a single element.
   *
   * @param element
   *          A list-level container.
   */
  private void applyListFormatsToContainer(BoundaryContainer element) {
    if (element != null) {
      // Released right before formatting, matching the lock taken in lockListBlocks.
      element.unlock();
      this.listFormatting.setElement(element);

      int formatCount = this.transferable.getListFormatCount();
      for (int formatIndex = 0; formatIndex < formatCount; formatIndex++) {
        this.listFormatting.setListFormat(this.transferable.getListFormat(formatIndex));
        this.listFormatting.performEditOperation();
      }
    }
  }

  /**
   * Creates a default caret update for this operation.
   *
   * @return A caret context info.
   */
  @Override
  protected CaretUpdate createDefaultCaretUpdate() {
    return new CaretContextInfo();
  }

  /** Initialization code; does nothing. */
  private void beforePerform() {
  }

  /** Clean-up code. */
  private void afterPerform() {
    // Drops the kit reference so an idle operation holds no kit; the next run fetches it again.
    this.editorKit = null;
  }

  /**
   * Calls {@link Block#unlock()} on each block of a list; other elements are
   * skipped.
   *
   * @param list
   *          A list of elements.
   */
  private void unlockBlocks(ElementList list) {
    if (list != null) {
      int elementCount = list.getSize();
      for (int index = 0; index < elementCount; index++) {
        Object element = list.getElementAt(index);
        if (element instanceof Block) {
          ((Block)element).unlock();
        }
      }
    }
  }

  /** Ensures that the inline formatting operation is ready to use. */
  private void ensureInlineFormatting() {
    if (this.inlineFormatting == null) {
      this.inlineFormatting = new InlineFormatting(this.editorKit);
    }
  }

  /** Ensures that the block formatting operation is ready to use. */
  private void ensureBlockFormatting() {
    if (this.blockFormatting == null) {
      this.blockFormatting = new BlockFormatting(this.editorKit);
      // Set once at creation, so paragraph formatting during a paste never produces anonymous
      // paragraphs.
      this.blockFormatting.setPreventAnonymousParagraphs(true);
    }
  }

  /** Ensures that the list formatting operation is ready to use. */
  private void ensureListFormatting() {
    if (this.listFormatting == null) {
      this.listFormatting = new ListFormatting(this.editorKit);
    }
  }

}
