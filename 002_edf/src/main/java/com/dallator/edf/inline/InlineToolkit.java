package com.dallator.edf.inline;

import com.dallator.edf.BaseToolkit;
import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragment;
import com.dallator.edf.block.BlockFragmentCollector;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.InsertionCaretUpdate;
import com.dallator.edf.caret.SelectionManager;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.editop.AdjustedElementList;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.NodeFormatProvider;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.FormatUpdateManager;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.BreakIteratorFactory;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.swing.SwingToolkit;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
* Implements services for inline area of documents. The <B>inline area</B>
* includes all block fragments and additional inline elements within blocks.
* The inline area is the character area that&apos;s cut into <B>words</B>.
*/
public class InlineToolkit
    extends BaseToolkit {

  public static final String INLINE_CONFIG_PROPERTY_NAME = "config";

  public static final String ADJUST_WORD_SEPARATORS_PROPERTY_NAME = "adjustWordSeparators";

  public static final boolean ADJUST_WORD_SEPARATORS_DEFAULT_VALUE = true;

  private static final StringToolkit.Filter spaceOrNbspFilter = new SpaceOrNBSPFilter();
  private static final StringToolkit.Filter punctuationFilter = new PunctuationFilter();
  private static final StringToolkit.Filter bracketFilter = new BracketFilter();
  private static final StringToolkit.Filter combiningCharacterFilter = new CombiningCharacterFilter();

  public static final ContentHandler CONTENT_HANDLER = new ContentHandler();
  public static final NBSPHandler NBSP_HANDLER = new NBSPHandler();

  private XMLEditorKit editorKit;
  private InlineConfig config;
  private BlockFragmentListElementList blockFragmentListElementList = new BlockFragmentListElementList();
  private BlockFragmentCollector blockFragmentCollector;
  private InlineFragmentCollector inlineFragmentCollector;
  private AdjustedElementList adjustedElementList = new AdjustedElementList();
  private InlineNodeAdjuster nodeAdjuster = new InlineNodeAdjuster();

  private boolean adjustWordSeparators = ADJUST_WORD_SEPARATORS_DEFAULT_VALUE;

  private InlinePostFormatter postFormatter;
  
  private FormatList inlineFormatList = new FormatList();
  InlineFormatProvider inlineFormatProvider = new InlineFormatProvider(this);
  private FormatUpdateManager formatUpdateManager = new FormatUpdateManager();

  private InlineFormattingManager formattingManager;

  private FormatList inlineElementFormatList = new FormatList();
  private NodeFormatProvider nodeFormatProvider = new NodeFormatProvider();

  private BreakIterator wordBreakIterator;

  /**
   * Creates an <CODE>InlineToolkit</CODE> for the given
   * <CODE>XMLEditorKit</CODE> which is managed by this instance.
   *
   * @param editorKit the <CODE>XMLEditorKit</CODE>
   * @see #getEditorKit()
   */
  public InlineToolkit(XMLEditorKit editorKit) {
    super(editorKit);
    if (editorKit != null) {

      this.editorKit = editorKit;

      // BlockFragmentLists
      blockFragmentCollector = new BlockFragmentCollector(editorKit);
      blockFragmentCollector.setReturnType(BlockFragmentCollector.RETURN_TYPE_BLOCK_FRAGMENT_LIST);

      // Fragments
      inlineFragmentCollector = new InlineFragmentCollector();
      inlineFragmentCollector.setEditorKit(editorKit);

      blockFragmentListElementList.setEditorKit(editorKit);

      // Formats
      inlineFormatList.setElementList(blockFragmentListElementList);
      inlineFormatList.setFormatUpdateManager(formatUpdateManager);
      inlineFormatList.setFormatProvider(inlineFormatProvider);

      getInlinePostFormatter().addFormatList(inlineFormatList);

      adjustedElementList.setElementList(blockFragmentListElementList);
      nodeAdjuster.setInlineToolkit(this);
      nodeAdjuster.setCollapsedFragment(false);
      nodeAdjuster.setInlineContainers(false);
      nodeAdjuster.setMode(InlineNodeAdjuster.MODE_ALL);
      adjustedElementList.setElementListAdjuster(nodeAdjuster);
      inlineElementFormatList.setElementList(adjustedElementList);
      inlineElementFormatList.setFormatProvider(nodeFormatProvider);
    }
  }

  /* ------- Settings ------- */

  /**
   * Sets the configuration object for the <CODE>InlineToolkit</CODE> services.
   *
   * @param config the config object
   * @see #getConfig()
   * @see InlineConfig
   */
  public void setConfig(InlineConfig config) {
    if (!SystemToolkit.objectEquals(config, this.config)) {
      final InlineConfig oldConfig = this.config;
      this.config = config;
      firePropertyChange(INLINE_CONFIG_PROPERTY_NAME, oldConfig, config);
    }
  }

  /**
   * Gets the configuration object for the <CODE>InlineToolkit</CODE>
   * services.
   *
   * @return the config object
   * @see #setConfig(InlineConfig)
   */
  public InlineConfig getConfig() {
    return config;
  }

  /**
   * Specifies whether word separators should be adjusted.
   * The default value is <CODE>true</CODE>.
   *
   * @param adjust <CODE>true</CODE> for adjustment, <CODE>false</CODE>
   *   otherwise
   * @see #getAdjustWordSeparators()
   */
  public void setAdjustWordSeparators(boolean adjust) {
    if (adjust != adjustWordSeparators) {
      adjustWordSeparators = adjust;
      firePropertyChange(ADJUST_WORD_SEPARATORS_PROPERTY_NAME, !adjust, adjust);
    }
  }

  /**
   * Queries whether word separators are adjusted.
   *
   * @return <CODE>true</CODE> if adjustment is turned on, <CODE>false</CODE>
   *   otherwise
   * @see #setAdjustWordSeparators(boolean)
   */
  public boolean getAdjustWordSeparators() {
    return adjustWordSeparators;
  }

  /* ------- Tools ------- */

  BreakIterator getWordBreakIterator() {
    if (wordBreakIterator == null) {
      wordBreakIterator = BreakIteratorFactory.getWordInstance();
    }
    return wordBreakIterator;
  }

  /* ------- Inline formats ------- */

  /**
   * Gets the <CODE>FormatUpdateManager</CODE> used to store format updates.
   *
   * @return the <CODE>FormatUpdateManager</CODE> object
   */
  public final FormatUpdateManager getFormatUpdateManager() {
    return formatUpdateManager;
  }

  public final InlinePostFormatter getInlinePostFormatter() {
    if (postFormatter == null) {
      postFormatter = new InlinePostFormatter(this);
    }
    return postFormatter;
  }

  /**
   * Gets the <CODE>FormatProvider</CODE> responsible for getting the current
   * inline formats.
   *
   * @return the <CODE>FormatProvider</CODE> object
   */
  public FormatProvider getFormatProvider() {
    return inlineFormatProvider;
  }

  /**
   * Gets the <CODE>ElementList</CODE> containing the
   * {@link BlockFragmentList} objects at the caret dot or within the
   * selection.<P>
   *
   * Using the formats of this list you can retrieve or apply format updates
   * for each block fragment.
   *
   * @return the <CODE>ElementList</CODE> object
   */
  public final ElementList getBlockFragmentLists() {
    return blockFragmentListElementList;
  }

  /**
   * Adds a format that will be updated during inline format processing.
   *
   * @param format the <CODE>Format</CODE> object
   * @see #removeInlineFormat(Format)
   */
  public void addInlineFormat(Format format) {
    inlineFormatList.addFormat(format);
    // A style format is in effect through the computed style, not only through an element that
    // carries it, so text of that value already counts as formatted.
    if (format != null && format.getFormatDescriptor() instanceof StyleFormatDescriptor
        && getInlineFormattingManager().getFormattingController(format.getFormatDescriptor()) == null) {
      getInlineFormattingManager().putFormattingController(format.getFormatDescriptor(), new StyleInlineFormattingController());
    }
  }

  /**
   * Removes a format for inline processing.
   *
   * @param format the <CODE>Format</CODE> object
   * @see #addInlineFormat(Format)
   */
  public void removeInlineFormat(Format format) {
    inlineFormatList.removeFormat(format);
  }

  /**
   * Gets the number of current inline formats.
   *
   * @return the number of formats
   * @see #getInlineFormat(int)
   */
  public int getInlineFormatCount() {
    return inlineFormatList.getFormatCount();
  }

  /**
   * Gets the inline format with the given index. The start index is 0.
   *
   * @param index the index of the desired format
   * @return the <CODE>Format</CODE> object
   * @see #getInlineFormatCount()
   */
  public Format getInlineFormat(int index) {
    return inlineFormatList.getFormat(index);
  }

  /**
   * Removes all inline formats.
   */
  public void resetInlineFormats() {
    inlineFormatList.resetFormatList();
  }

  /* ------- Inline Element formats ------- */

  public final InlineFormattingManager getInlineFormattingManager() {
    if (formattingManager == null) {
      formattingManager = new InlineFormattingManager(this);
    }
    return formattingManager;
  }

  /**
   * Gets the <CODE>FormatProvider</CODE> responsible for getting the current
   * formats for inline elements.
   *
   * @return the <CODE>FormatProvider</CODE> object
   */
  public FormatProvider getInlineElementFormatProvider() {
    return nodeFormatProvider;
  }

  /**
   * Gets the <CODE>ElementList</CODE> containing the inline elements
   * adjusted from the block fragment lists.
   *
   * @return the <CODE>ElementList</CODE> object
   * @see #getBlockFragmentLists()
   */
  public final ElementList getInlineElementElementList() {
    return adjustedElementList;
  }

  /**
   * Adds a format that will be updated during format processing.
   *
   * @param format the <CODE>Format</CODE> object
   * @see #removeInlineElementFormat(Format)
   */
  public void addInlineElementFormat(Format format) {
    inlineElementFormatList.addFormat(format);
  }

  /**
   * Removes a format for format processing.
   *
   * @param format the <CODE>Format</CODE> object
   * @see #addInlineElementFormat(Format)
   */
  public void removeInlineElementFormat(Format format) {
    inlineElementFormatList.removeFormat(format);
  }

  /**
   * Gets the number of current formats.
   *
   * @return the number of formats
   * @see #getInlineElementFormat(int)
   */
  public int getInlineElementFormatCount() {
    return inlineElementFormatList.getFormatCount();
  }

  /**
   * Gets the format with the given index. The start index is 0.
   *
   * @param index the index of the desired format
   * @return the <CODE>Format</CODE> object
   * @see #getInlineElementFormatCount()
   */
  public Format getInlineElementFormat(int index) {
    return inlineElementFormatList.getFormat(index);
  }

  /**
   * Removes all current formats.
   */
  public void resetInlineElementFormats() {
    inlineElementFormatList.resetFormatList();
  }

  /* ------- Inline Format queries ------- */

  /**
   * Determines the format represented by the specified
   * {@link com.dallator.edf.block.BlockFragment} and <CODE>Block</CODE>.
   * This format object does not represent a new format.
   * @param fragment the block fragment or container to be interpreted
   * @param formatDescriptor the format descriptor representing the type of
   *   format to be retrieved
   * @return the format of the nearest node within the block that has the
   *   same format, or the empty format of the descriptor if there is none
   * @see #getFormatForBlockFragmentList(BlockFragmentList, FormatDescriptor, boolean)
   */
  public Format getFormatForBlockFragment(
      BlockFragment fragment, FormatDescriptor formatDescriptor) {
    return getFormatForBlockFragment(fragment.getFragment(), fragment.getBlock(),
        formatDescriptor);
  }

  public Format getFormatForBlockFragment(
      Range fragment, Block block, FormatDescriptor formatDescriptor) {
    Node formatRefNode = getNodeWithSameFormat(fragment, block, formatDescriptor);
    if (formatRefNode != null) {
      return formatDescriptor.getFormat(formatRefNode);
    }
    return formatDescriptor.getEmptyFormat();
  }

  /**
   * Checks whether the receiving fragment is formatted with the specified
   * format.
   * @param fragment the block fragment or container to be interpreted
   * @param block the block which contains the fragment or container
   * @param format the format to be interpreted
   * @return <CODE>true</CODE> if the fragment or container is formatted with
   *   the given format, <CODE>false</CODE> otherwise
   */
  public boolean isFragmentFormatted(BoundaryContainer fragment, Block block, Format format) {
    Node formatRefNode = getNodeWithSameFormat(fragment, block, format.getFormatDescriptor());
    if (formatRefNode != null) {
      return format.isFormatted(formatRefNode);
    }
    return format.isEmpty();
  }

  /**
   * Determines the format represented by the specified list of
   * <CODE>BlockFragment</CODE> objects. This format object does
   * not represent a new format.
   * @param fragmentList the <CODE>BlockFragmentList</CODE> to be interpreted
   * @param formatDescriptor the format descriptor representing the type of
   *   format to be retrieved
   * @param spaceOnly not used
   * @return the format provided by the inline format provider
   * @see #getFormatForBlockFragment(BlockFragment, FormatDescriptor)
   */
  public Format getFormatForBlockFragmentList(
      BlockFragmentList fragmentList, FormatDescriptor formatDescriptor, boolean spaceOnly) {
    return inlineFormatProvider.getFormat(fragmentList, formatDescriptor);
  }

  public Node getNodeWithSameFormat(
      Range fragment, Block block, FormatDescriptor formatDescriptor) {
    if (fragment != null && block != null && formatDescriptor != null) {
      final Node paragraphContainer = block.getEditorKit().
          getBlockToolkit().getParagraphContainer(block);
      if (paragraphContainer != null) {
        Node formatRefNode = determineFormatRefNode(fragment);
        while (formatRefNode != null && formatRefNode != paragraphContainer) {
          if (formatDescriptor.isSameFormat(formatRefNode)) {
            return formatRefNode;
          }
          formatRefNode = formatRefNode.getParentNode();
        }
      }
    }
    return null;
  }

  Node determineFormatRefNode(Range fragment) {
    if (fragment != null) {
      Node refNode = RangeToolkit.getTextOrCDATAFragmentNode(fragment);
      if (refNode != null) {
        return refNode;
      } else {
        refNode = RangeToolkit.getSingleNodeFragmentNode(fragment);
        if (refNode != null) {
          return refNode.getParentNode();
        } else {
          refNode = RangeToolkit.getNodeHeadFragmentNode(fragment);
          if (refNode != null) {
            return refNode.getParentNode();
          } else {
            refNode = RangeToolkit.getNodeTailFragmentNode(fragment);
            if (refNode != null) {
              return refNode.getParentNode();
            } else if (fragment.getCollapsed()) {
              return fragment.getStartContainer();
            }
          }
        }
      }
    }
    return null;
  }

  Node determineElementRefNode(Range fragment) {
    if (fragment != null) {
      Node refNode = RangeToolkit.getTextOrCDATAFragmentNode(fragment);
      if (refNode != null) {
        return refNode;
      } else {
        refNode = RangeToolkit.getSingleNodeFragmentNode(fragment);
        if (refNode != null) {
          return refNode;
        } else {
          refNode = RangeToolkit.getNodeHeadFragmentNode(fragment);
          if (refNode != null) {
            return refNode;
          } else {
            refNode = RangeToolkit.getNodeTailFragmentNode(fragment);
            if (refNode != null) {
              return refNode;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Retrieves the next inline element (word or non-character element) at the
   * current <CODE>Caret</CODE> position. Only inline elements are considered.
   * Block elements are ignored.
   * @return the <CODE>BoundaryContainer</CODE> object that represents the inline
   *   element, <CODE>null</CODE> if no inline element could be found
   * @see #getPreviousInlineElementByCaret()
   */
  public final BoundaryContainer getNextInlineElementByCaret() {
    Caret caret = getCaret();
    if (caret != null && caret.hasDot()) {
      BoundaryPoint dot = caret.getDot();
      Block block = caret.getDotBlock();
      if (block != null && !block.isEmpty() && !block.isSpaceOnly()) {
        BoundaryContainer element = block.getEditableElement(dot, true,
            new EditableElementConfig(false, true, true, true, true, true, "-ro-display"));
        if (element != null && !isLineBreakNbsp(block, element)) {
          BoundaryPoint extendedEnd  = getChainEndPoint(block, element);
          if (extendedEnd != null) {
            element.setEndBoundaryPoint(extendedEnd);
          }
          return element;
        }
      }
    }
    return null;
  }

  private boolean isLineBreakNbsp(Block block, BoundaryContainer container) {
    BoundaryContainer lineBreakNbsp = block.getLineBreakNBSP();
    return lineBreakNbsp != null && lineBreakNbsp.equals(container);
  }

  private BoundaryPoint getChainEndPoint(Block block, BoundaryContainer firstContainer) {
    if (block != null && firstContainer != null) {
      // Check whether it's in combining chain.
      BoundaryContainer container = getNextInlineContainer(block, firstContainer);
      if (container != null) {
        BoundaryContainer endContainer = container;
        while ((container = getNextInlineContainer(block, container)) != null) {
          endContainer = container;
        }
        return endContainer.getEndBoundaryPoint();
      }
    }
    return null;
  }

  private BoundaryContainer getNextInlineContainer(Block block, BoundaryContainer container) {
    container = block.getEditableElement(container.getEndBoundaryPoint(), true);
    if (matchesFilter(container, combiningCharacterFilter)) {
      return container;
    }
    return null;
  }

  /**
   * Retrieves the previous inline element (word or non-character element) at the
   * current <CODE>Caret</CODE> position. Only inline elements are considered.
   * Block elements are ignored.
   * @return the <CODE>BlockFragment</CODE> object that represents the inline
   *   element, <CODE>null</CODE> if no inline element could be found
   * @see #getNextInlineElementByCaret()
   */
  public final BlockFragment getPreviousInlineElementByCaret() {
    Caret caret = getCaret();
    if (caret != null && caret.hasDot()) {
      BoundaryPoint dot = caret.getDot();
      Block block = caret.getDotBlock();
      if (block != null && !block.isEmpty() && !block.isSpaceOnly()) {
        BoundaryContainer element = block.getEditableElement(dot, false,
            new EditableElementConfig(false, true, true, true, true, true, "-ro-display"));
        if (element != null) {
          BlockFragment result = new BlockFragment();
          result.setBlock(block);
          result.setFragment(element);
          return result;
        }
      }
    }
    return null;
  }

  final Range getPreviousTabByCaret() {
    Caret caret = getCaret();
    if (caret != null && caret.hasDot()) {
      BoundaryPoint dot = caret.getDot();
      Block block = caret.getDotBlock();
      if (block != null && !block.isSpaceOnly()) {
        BoundaryContainer element1 = block.getEditableElement(dot, false);
        if (isSpaceOrNBSP(element1)) {
          BoundaryContainer element = element1;
          BoundaryContainer element2 = block.getEditableElement(element1.getStartBoundaryPoint(), false);
          if (isSpaceOrNBSP(element2)) {
            element = element2;
            BoundaryContainer element3 = block.getEditableElement(element2.getStartBoundaryPoint(), false);
            if (isSpaceOrNBSP(element3)) {
              element = element3;
              BoundaryContainer element4 = block.getEditableElement(element3.getStartBoundaryPoint(), false);
              if (isSpaceOrNBSP(element4)) {
                element = element4;
              }
            }
          }
          return new BoundaryContainer(element.getStartContainer(), element.getStartOffset(),
              dot.getContainer(), dot.getOffset());
        }
      }
    }
    return null;
  }

  /**
   * Retrieves the <CODE>Font</CODE> used at the current <CODE>Caret</CODE>
   * position.
   * @return the <CODE>Font</CODE> object that represents all
   *   properties of the <CODE>Font</CODE> including its name, size and style,
   *   <CODE>null</CODE> if no font could be retrieved
   */
  public Font getUsedFontByCaret() {
    Caret caret = getCaret();
    if (caret != null && caret.hasDot()) {
      return caret.getDotBoxView().getFont();
    }
    return null;
  }

  /**
   * Returns true if the passed range represents a single 'space' character.
   *
   * @param range the whitespace range
   * @return true if single 'space', false otherwise
   */
  public final boolean isSpace(Range range) {
    return getSingleChar(range) == ' ';
  }

  public final boolean isNBSP(Range range) {
    return getSingleChar(range) == '\u00a0';
  }

  public final boolean isSpaceOrNBSP(Range range) {
    return matchesFilter(range, spaceOrNbspFilter);
  }

  public final boolean isLetterOrDigit(Range range) {
    return matchesFilter(range, StringToolkit.LETTER_OR_DIGIT_FILTER);
  }

  public final boolean isPunctuation(Range range) {
    return matchesFilter(range, punctuationFilter);
  }

  public final boolean isBracket(Range range) {
    return matchesFilter(range, bracketFilter);
  }

  public final boolean isReplacedElement(Range range) {
    return editorKit.isReplacedElement(RangeToolkit.getSingleNodeFragmentNode(range));
  }

  public final boolean isLineBreakElement(Range range) {
    return editorKit.isLineBreakElement(range);
  }

  private boolean matchesFilter(Range range, StringToolkit.Filter filter) {
    return filter != null && filter.accept(getSingleChar(range));
  }

  private char getSingleChar(Range range) {
    if (range != null) {
      CharacterData container = RangeToolkit.getTextOrCDATAFragmentNode(range);
      if (container != null) {
        int start = range.getStartOffset();
        if (range.getEndOffset() - start == 1) {
          return container.getNodeValue().charAt(start);
        }
      }
    }
    return '\0';
  }

  /**
   * Iterates the inline fragments of the given range within the block with
   * the given handler.
   *
   * @param block the block to be interpreted
   * @param range the range to be iterated
   * @param handler the handler called for the inline fragments
   * @param modifiableOnly passed on to the editable element iterator
   * @return the result of the iteration
   *
   * @see #collectFragments(Block, Range, Collection, boolean)
   */
  public boolean contains(Block block, Range range, InlineFragmentHandler handler,
      boolean modifiableOnly) {
    return editorKit.getEditableElementIterator().iterate(block, range,
        EditableElementConfig.FRAGMENTS_INLINE_ONLY, handler, false, modifiableOnly);
  }

  public boolean contains(Range range, ElementHandler handler, boolean modifiableOnly) {
    return editorKit.getEditableElementIterator().iterate(range,
        EditableElementConfig.FRAGMENTS_INLINE_ONLY, handler, false, modifiableOnly);
  }

  public boolean isInline(Range range) {
    BoundaryContainer fragment = (BoundaryContainer) range;
    if (fragment != null && fragment.isFragment()) {
      if (fragment.isTextOrCDATAFragment()) {
        return true;
      } else {
        final Node refNode = fragment.getFragmentNode();
        if (fragment.isSingleNodeFragment()) {
          return editorKit.isInline(refNode) &&
              (editorKit.isReplacedElement(refNode) || editorKit.isGeneratedContent(refNode));
        } else {
          return editorKit.isGeneratedContentBeforeInline(refNode) || editorKit.isGeneratedContentAfterInline(refNode);
        }
      }
    }
    return false;
  }

  public boolean isSingleNBSP(Range range) {
    if (isNBSP(range)) {
      BlockToolkit blockToolkit = editorKit.getBlockToolkit();
      ChangeToolkit changeToolkit = editorKit.getChangeToolkit();
      BoundaryContainer container = changeToolkit.getNextElement(range.getEndContainer(), range.getEndOffset(), null, 0);
      if (container == null || blockToolkit.isParagraphBreak(container)) {
        container = changeToolkit.getPreviousElement(range.getStartContainer(), range.getStartOffset(), null, 0);
        if (container == null || blockToolkit.isParagraphBreak(container)) {
          return true;
        }
      }
    }
    return false;
  }

  /* ------- Normalization ------- */

  /**
   * Normalizes the given boundary point within the given block. Normalizing
   * ensures that the given point sets at the start or end position of a word
   * (if it is within a word).
   *
   * @param boundaryPoint the <CODE>BoundaryPoint</CODE> to be normalized
   * @param blockOrNull the <CODE>Block</CODE> to which the
   *   <CODE>BoundaryPoint</CODE> belongs, or <CODE>null</CODE>, if the block
   *   must be searched
   * @param isBlockBoundary <CODE>true</CODE> to move the point to the block
   *   boundary if no editable element precedes or follows it
   */
  public final void normalizePosition(BoundaryPoint boundaryPoint, Block blockOrNull, boolean isBlockBoundary) {
    if (boundaryPoint != null) {
      final Block block = blockOrNull != null ? blockOrNull : editorKit.getBlockToolkit().determineBlock(boundaryPoint);
      BoundaryContainer nbspContainer = block.getSingleNBSP();
      if (nbspContainer != null) {
        boundaryPoint.setBoundaryPoint(nbspContainer.getEndBoundaryPoint());
      }
      BoundaryContainer editableElement = block.getPreviousEditableElement(boundaryPoint);
      if (editableElement == null) {
        if (isBlockBoundary) {
          boundaryPoint.setBoundaryPoint(block.getStartContainer(), block.getStartOffset());
        } else {
          moveOutOfInline(block, boundaryPoint, true);
        }
      } else {
        final BoundaryContainer followingElement = block.getNextEditableElement(boundaryPoint);
        if (followingElement == null) {
          if (isBlockBoundary) {
            boundaryPoint.setBoundaryPoint(block.getEndContainer(), block.getEndOffset());
          } else {
            moveOutOfInline(block, boundaryPoint, false);
          }
        } else {
          boundaryPoint.setBoundaryPoint(getPositionBetween(
              editableElement.getEndBoundaryPoint(), followingElement.getStartBoundaryPoint()));
        }
      }
    }
  }

  /**
   * Returns the point in the common ancestor of the end of one editable element and the start of
   * the following one that lies between them: right behind the branch holding the first point
   * (so at the end of a bold word the point moves behind the bold element).
   */
  private static BoundaryPoint getPositionBetween(BoundaryPoint end, BoundaryPoint followingStart) {
    Node ancestor = DOMToolkit.getCommonAncestorContainer(end.getContainer(), followingStart.getContainer());
    if (ancestor == null) {
      return end;
    }
    if (end.getContainer() == ancestor) {
      return new BoundaryPoint(ancestor, end.getOffset());
    }
    Node branch = end.getContainer();
    while (branch.getParentNode() != ancestor) {
      branch = branch.getParentNode();
    }
    return new BoundaryPoint(ancestor, DOMToolkit.indexOf(branch) + 1);
  }

  private void moveOutOfInline(Block block, BoundaryPoint boundaryPoint, boolean moveBehind) {
    Node refNode = boundaryPoint.getContainer();
    int refOffset = boundaryPoint.getOffset();
    final Node blockContainer = block.getBlockContainer();
    if (moveBehind) {
      while (refNode != null && refNode != blockContainer && (refOffset == 0
          || !DOMToolkit.isTextOrCDATANode(refNode)
              && !hasContentSibling(DOMToolkit.getChild(refNode, refOffset - 1), true))
          && !editorKit.isGeneratedContentBeforeInline(refNode)) {
        refOffset = DOMToolkit.indexOf(refNode);
        refNode = refNode.getParentNode();
      }
    } else {
      while (refNode != null && refNode != blockContainer && (refOffset == BoundaryPoint.getMaxOffset(refNode)
          || !DOMToolkit.isTextOrCDATANode(refNode)
              && !hasContentSibling(DOMToolkit.getChild(refNode, refOffset), false))
          && !editorKit.isGeneratedContentAfterInline(refNode)) {
        refOffset = DOMToolkit.indexOf(refNode) + 1;
        refNode = refNode.getParentNode();
      }
    }
    boundaryPoint.setBoundaryPoint(refNode, refOffset);
  }


  /**
   * Normalizes the given range within the given block by moving its start
   * and end out of inline elements that have no further content on that side.
   *
   * @param block the <CODE>Block</CODE> to which the
   *   <CODE>Range</CODE> belongs
   * @param range the <CODE>Range</CODE> to be normalized
   */
  final void normalizeRange(Block block, Range range) {
    BoundaryPoint boundaryPoint = BoundaryPoint.create(range, true);
    moveOutOfInline(block, boundaryPoint, true);
    range.setStart(boundaryPoint.getContainer(), boundaryPoint.getOffset());
    boundaryPoint = BoundaryPoint.create(range, false);
    moveOutOfInline(block, boundaryPoint, false);
    range.setEnd(boundaryPoint.getContainer(), boundaryPoint.getOffset());
  }

  public final void minimizeRange(Range range) {
    if (range != null) {
      Range block = editorKit.getEditableBlockElement(new BoundaryPoint(range.getStartContainer(), range.getStartOffset()));
      if (block instanceof Block) {
        minimizeRange(range, (Block) block, true, false);
      }
      block = editorKit.getEditableBlockElement(new BoundaryPoint(range.getEndContainer(), range.getEndOffset()));
      if (block instanceof Block) {
        minimizeRange(range, (Block) block, false, true);
      }
    }
  }

  public void minimizeRange(Range range, Block block, boolean atStart, boolean atEnd) {
    BoundaryPoint boundary;
    if (atStart) {
      boundary = getPreviousBoundary(range.getStartContainer(), range.getStartOffset(), block);
      RangeToolkit.setBoundaryPoint(range,
          getNextBoundary(boundary.getContainer(), boundary.getOffset(), block), true);
    }
    if (atEnd) {
      boundary = getNextBoundary(range.getEndContainer(), range.getEndOffset(), block);
      RangeToolkit.setBoundaryPoint(range,
          getPreviousBoundary(boundary.getContainer(), boundary.getOffset(), block), false);
    }
  }

  private BoundaryPoint getPreviousBoundary(Node container, int offset, Block block) {
    BoundaryContainer elementBoundary = block.getPreviousEditableElement(container, offset);
    if (elementBoundary != null) {
      return elementBoundary.getEndBoundaryPoint();
    } else {
      BoundaryPoint boundary = new BoundaryPoint(container, offset);
      return block.isFirstPosition(boundary) ? block.getStartBoundaryPoint() : boundary;
    }
  }

  private BoundaryPoint getNextBoundary(Node container, int offset, Block block) {
    BoundaryContainer elementBoundary = block.getNextEditableElement(container, offset);
    if (elementBoundary != null) {
      return elementBoundary.getStartBoundaryPoint();
    } else {
      BoundaryPoint boundary = new BoundaryPoint(container, offset);
      return block.isLastPosition(boundary) ? block.getEndBoundaryPoint() : boundary;
    }
  }

  /* ------- Tools ------- */

  final boolean hasIgnorableSiblingsOnly(Node node) {
    return node != null &&
        !hasContentSibling(node.getPreviousSibling(), true) &&
        !hasContentSibling(node.getNextSibling(), false);
  }

  private final boolean hasContentSibling(Node sibling, boolean backward) {
    while (sibling != null) {
      if (!isIgnorableNode(sibling)) {
        return true;
      }
      sibling = backward ? sibling.getPreviousSibling() : sibling.getNextSibling();
    }
    return false;
  }

  private final boolean isIgnorableNode(Node node) {
    switch (node.getNodeType()) {
      case Node.TEXT_NODE :
      case Node.CDATA_SECTION_NODE :
        return StringToolkit.isEmpty(node.getNodeValue());
      case Node.PROCESSING_INSTRUCTION_NODE :
      case Node.COMMENT_NODE :
        return true;
      default :
        return false;
    }
  }

  /**
   * Gets a new collapsed <CODE>BlockFragmentList</CODE> for the given
   * <CODE>Block</CODE> and <CODE>BoundaryPoint</CODE>. The list is collapsed
   * at the end of the previous editable element, at the start of the next
   * editable element or at the given point.
   *
   * @param block the <CODE>Block</CODE>
   * @param boundaryPoint the <CODE>BoundaryPoint</CODE>
   * @return the collapsed <CODE>BlockFragmentList</CODE>
   * @see #getSingleCollapsedBFL(ElementList)
   */
  public final BlockFragmentList getBlockFragmentList(Block block, BoundaryPoint boundaryPoint) {
    if (block != null && boundaryPoint != null) {
      BoundaryContainer element = block.getPreviousEditableElement(boundaryPoint);
      if (element == null || RangeToolkit.isNodeHeadFragment(element) ||
          editorKit.isLineBreakElement(element)) {
        element = block.getNextEditableElement(boundaryPoint);
        if (element == null || RangeToolkit.isNodeTailFragment(element)) {
          return createCollapsedList(block, boundaryPoint);
        } else {
          return createCollapsedList(block, element.getStartBoundaryPoint());
        }
      } else {
        return createCollapsedList(block, element.getEndBoundaryPoint());
      }
    }
    return null;
  }

  private final BlockFragmentList createCollapsedList(Block block, BoundaryPoint boundaryPoint) {
    final BlockFragmentList result = new BlockFragmentList(new ArrayList(1));
    result.setBlock(block);
    result.add(new BoundaryContainer(boundaryPoint, boundaryPoint));
    result.setFragment(new BoundaryContainer(boundaryPoint, boundaryPoint));
    return result;
  }

  /**
   * Checks whether the given <CODE>ElementList</CODE> contains <B>exactly one
   * collapsed</B> {@link BlockFragmentList} and returns it if true, null otherwise,
   * <DL>
   * <DT><U>Description of collapsed <CODE>BlockFragmentList</CODE>s</U></DT>
   * <DD>A <CODE>BlockFragmentList</CODE> is <B>collapsed</B> if its
   * fragment is collapsed.</DD>
   * </DL>
   *
   * @param elementList the <CODE>ElementList</CODE> to be tested
   * @return the <CODE>BlockFragmentList</CODE> stored in the
   *   <CODE>ElementList</CODE>
   * @see #getBlockFragmentList(Block, BoundaryPoint)
   * @see #createBlockFragmentListCollector()
   * @see #collectBlockFragmentLists(Range,Collection, boolean)
   */
  public final BlockFragmentList getSingleCollapsedBFL(ElementList elementList) {
    if (elementList != null && elementList.getSize() == 1) {
      Object object = elementList.getElementAt(0);
      if (object instanceof BlockFragmentList) {
        BlockFragmentList bfl = (BlockFragmentList)object;
        Range fragment = bfl.getFragment();
        if (fragment != null && fragment.getCollapsed()) {
          return bfl;
        }
      }
    }
    return null;
  }

  /**
   * Creates a cloned instance of the collector used by this object to collect
   * of <CODE>BlockFragmentList</CODE> objects.
   *
   * @return the cloned collector
   * @see #collectBlockFragmentLists(Range[],Collection, boolean)
   * @see #collectBlockFragmentLists(Range,Collection, boolean)
   */
  public final BlockFragmentCollector createBlockFragmentListCollector() {
    return (BlockFragmentCollector)blockFragmentCollector.clone();
  }

  /**
   * Collects {@link BlockFragmentList}s of the specified range.
   *
   * @param range the receiving text range (outer boundaries)
   * @param elementList the <CODE>Collection</CODE> for output
   * @param modifyible passed on to the collector
   *
   * @see #getBlockFragmentList(Block, BoundaryPoint)
   * @see #collectBlockFragmentLists(Range[],Collection, boolean)
   * @see Caret#getSelectionList()
   * @see #createBlockFragmentListCollector()
   * @see #getBlockFragmentLists()
   */
  public void collectBlockFragmentLists(Range range, Collection elementList, boolean modifyible) {
    blockFragmentCollector.collect(range, elementList, modifyible);
  }

  /**
   * Collects {@link BlockFragmentList}s from an array of <CODE>Range</CODE>
   * objects.
   *
   * @param rangeArray the receiving text ranges (outer boundaries)
   * @param elementList the <CODE>Collection</CODE> for output
   * @param modifyible passed on to the collector
   *
   * @see #getBlockFragmentList(Block, BoundaryPoint)
   * @see #collectBlockFragmentLists(Range,Collection, boolean)
   * @see #createBlockFragmentListCollector()
   * @see #getBlockFragmentLists()
   */
  public void collectBlockFragmentLists(Range[] rangeArray, Collection elementList, boolean modifyible) {
    blockFragmentCollector.collect(rangeArray, elementList, modifyible);
  }

  /**
   * Creates a cloned instance of the collector used by this object to collect
   * {@link BoundaryContainer} objects that represent simple (inline) fragments.
   *
   * @return the cloned collector
   * @see InlineToolkit#collectFragments(Block, Range, Collection, boolean)
   */
  public final InlineFragmentCollector createInlineFragmentCollector() {
    return (InlineFragmentCollector) inlineFragmentCollector.clone();
  }

  /**
   * Receives each {@link BoundaryContainer} object that represents a simple (inline)
   * element from the given range.
   *
   * @param block the <CODE>Block</CODE>
   * @param range the <CODE>Range</CODE>
   * @param list collects {@link BoundaryContainer} objects
   * @param includeGeneratedContentInline passed on to the collector
   *
   * @see InlineToolkit#createInlineFragmentCollector()
   */
  public void collectFragments(
      Block block, Range range, Collection list, boolean includeGeneratedContentInline) {
    inlineFragmentCollector.collect(block, range, list, includeGeneratedContentInline);
  }

  /* ------- Restrictions ------- */

  public boolean isRestrictedElement(BoundaryContainer element, RestrictionSet restrictionSet) {
    return element != null && editorKit.isRestrictedNode(element.determineFragmentNode(), false, restrictionSet);
  }

  public void removeRestrictedFragments(List elementList, RestrictionSet restrictionSet) {
    for (int i = elementList.size() - 1; i >= 0; i--) {
      BoundaryContainer element = (BoundaryContainer) elementList.get(i);
      if (editorKit.isRestrictedNode(element.determineFragmentNode(), false, restrictionSet)) {
        elementList.remove(i);
      }
    }
  }

  public void retainRestrictedFragments(List elementList, RestrictionSet restrictionSet) {
    for (int i = elementList.size() - 1; i >= 0; i--) {
      BoundaryContainer element = (BoundaryContainer) elementList.get(i);
      if (!editorKit.isRestrictedNode(element.determineFragmentNode(), false, restrictionSet)) {
        elementList.remove(i);
      }
    }
  }

  public boolean containsRestrictedFragment(
      Block block, List elementList, RestrictionSet restrictionSet) {
    for (int i = elementList.size() - 1; i >= 0; i--) {
      BoundaryContainer element = (BoundaryContainer) elementList.get(i);
      if (editorKit.isRestrictedNode(element.determineFragmentNode(), false,  restrictionSet)) {
        return true;
      }
    }
    return false;
  }

  /* ------- Inner classes ------- */

  /**
   * A <CODE>BlockFragmentListElementList</CODE> contains
   * {@link BlockFragmentList} objects at the caret position or selection.
   *
   * @see #getBlockFragmentLists()
   */
  final class BlockFragmentListElementList
      extends AbstractCaretElementList {

    /**
     * Collects the {@link BlockFragmentList} at the dot of the
     * <CODE>Caret</CODE>.
     */
    protected void collectForDot(Caret caret, List elementList) {
      BlockFragmentList bfl = getBlockFragmentList(caret.getDotBlock(), caret.getDot());
      if (bfl != null) {
        elementList.add(bfl);
      }
    }

    /**
     * Collects the {@link BlockFragmentList} objects within the inline
     * area given by the selection of <CODE>Caret</CODE>. For a 'word
     * selection' the word selection range is used.
     */
    protected void collectForSelection(Caret caret, List elementList) {
      // word selection
      if (caret.getSelectionType() == Caret.SELECTION_TYPE_WORD) {
        collectBlockFragmentLists(caret.getWordSelection(), elementList, false);
      } else {
        collectBlockFragmentLists(caret.getSelectionList(), elementList, false);
      }
    }

    protected void listChanged(List elementList) {
    }
  }

  /**
   * An <CODE>InsertStringAction</CODE> inserts the action command key of the
   * <CODE>Action</CODE> or, if it has none, the action command of the event
   * as a string.
   */
  public static class InsertStringAction
      extends DefaultXMLAction {

    private ElementEditabilityRequirement editabilityRequirement =
        new ElementEditabilityRequirement();

    /**
     * Creates a <CODE>InsertStringAction</CODE> object with the given name
     * and toolkit.
     *
     * @param name the <CODE>Action</CODE> name
     * @param editorKit the used <CODE>XMLEditorKit</CODE>
     */
    public InsertStringAction(
        String name, XMLEditorKit editorKit, String registrationCode) {
      this(name, editorKit, registrationCode, null);
    }

    /**
     * Creates a <CODE>InsertStringAction</CODE> object with the given name
     * and toolkit.
     *
     * @param name the <CODE>Action</CODE> name
     * @param editorKit the used <CODE>XMLEditorKit</CODE>
     */
    public InsertStringAction(
        String name, XMLEditorKit editorKit, String registrationCode, String string) {

      super(name, true, editorKit, registrationCode, 39);

      setActionCommandKey(string);
      editabilityRequirement.setEditorKit(editorKit);

      addEnabledStateRequirement(editabilityRequirement);
    }

    public void init() {
      super.init();

      editabilityRequirement.setElementList(getInlineToolkit().getBlockFragmentLists());
    }

    public void release() {
      super.release();

      editabilityRequirement.setElementList(null);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      final String string = getActionString(event);
      insertString(string);
    }

    protected void insertString(String string) {
      if (StringToolkit.hasContent(string)) {
        final XMLEditorKit editorKit = getEditorKit();
        if (editorKit != null) {
          final Insertion insertion = new Insertion(editorKit);
          insertion.setNodeByString(string);
          insertion.setPresentationName(getName());
          insertion.setApplyInlineFormats(true);
          insertion.setInlineDeanonymization(Insertion.DEANONYMIZATION_PARAGRAPH);
          insertion.setCaretUpdate(InsertionCaretUpdate.END);
          insertion.setRecorderByChangeToolkit();
          insertion.perform();
        }
      }
    }

    private String getActionString(ActionEvent event) {
      String string = getActionCommandKey();
      if (StringToolkit.hasContent(string)) {
        return string;
      } else {
        string = event.getActionCommand();
        if (StringToolkit.hasContent(string)) {
          return string;
        }
      }
      return null;
    }
  }

  /**
   * A <CODE>DefaultKeyTypedAction</CODE> inserts the action command of the
   * typed key as text. It is suitable for the handling of all
   * character-producing keys.<P>
   *
   * Consecutive typing at the position left by the previous insertion is
   * merged into one undoable edit. A new undo point is set when whitespace
   * and non-whitespace alternate, the caret type changes or the dot moved.
   */
  public static class DefaultKeyTypedAction
      extends InsertionAction {

    private BoundaryPoint lastDot;
    private int lastCaretType;
    private boolean lastWhitespace;

    /**
     * Creates a <CODE>DefaultKeyTypedAction</CODE> object with the given name
     * and toolkit.
     *
     * @param name the <CODE>Action</CODE> name
     * @param editorKit the used <CODE>XMLEditorKit</CODE>
     */
    public DefaultKeyTypedAction(String name, XMLEditorKit editorKit, String registrationCode) {
      super(name, true, editorKit, registrationCode);
    }

    protected void init() {
      super.init();

      Insertion insertion = getInsertion();
      insertion.setInlineDeanonymization(Insertion.DEANONYMIZATION_PARAGRAPH);
      insertion.setStartUndoType(EditOperation.UNDO_AUTO);
      insertion.setEndUndoType(EditOperation.UNDO_AUTO);
      insertion.setCaretUpdate(InsertionCaretUpdate.END);
      insertion.setRecorderByChangeToolkit();
      insertion.setUndoAutoModeId(this);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      final XMLEditorKit editorKit = getEditorKit();
      final Caret caret = getCaret();
      final String string = event.getActionCommand();
      final Insertion insertion = getInsertion();
      if (StringToolkit.hasContent(string)) {
        final Object autoModeId = editorKit.getUndoableEditManager().getAutoModeId();
        final boolean whitespace = StringToolkit.isOfType(string, StringToolkit.WHITESPACE_OR_NBSP_FILTER);
        final int caretType = caret.getCaretType();
        final BoundaryPoint dot = caret.getDot();
        if (whitespace != lastWhitespace || caretType != lastCaretType || caretType == Caret.CARET_TYPE_SELECTION ||
            !BoundaryPoint.boundaryPointEquals(dot, lastDot) ||
            !SystemToolkit.objectEquals(autoModeId, insertion.getUndoAutoModeId())) {
          lastDot = null;
          lastWhitespace = whitespace;
          lastCaretType = caretType;
          insertion.performEndUndoPoint();
        }
        insertion.setNodeByString(string);
        insertion.setPresentationName("Typing");
        insertion.perform();
        lastDot = caret.getDot();
      }
    }
  }

  /**
   * A <CODE>DeleteNextCharacterAction</CODE> deletes the inline element
   * following the caret dot. Consecutive deletions are merged into one
   * undoable edit as long as the caret stays where the last deletion left it.
   */
  public static class DeleteNextCharacterAction
      extends DefaultXMLAction {

    private static final String[] spaceAndNbspStrings = new String[] {
        StringToolkit.STRING_SPACE, StringToolkit.STRING_NBSP };

    private BoundaryPoint lastDot;
    private int lastCaretType;
    private boolean lastTextEquals;

    /**
     * Creates a <CODE>DeleteNextCharacterAction</CODE> object with the given name
     * and toolkit.
     *
     * @param name the <CODE>Action</CODE> name
     * @param editorKit the used <CODE>XMLEditorKit</CODE>
     */
    public DeleteNextCharacterAction(
        String name, boolean undoable, XMLEditorKit editorKit, String registrationCode) {

      super(name, undoable, editorKit, registrationCode, 39);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      final XMLEditorKit editorKit = getEditorKit();
      final Caret caret = getCaret();
      if (editorKit != null) {
        InlineToolkit inlineToolkit = editorKit.getInlineToolkit();
        final BoundaryContainer nextElement = inlineToolkit.getNextInlineElementByCaret();
        if (nextElement != null) {
          try {
            final Object autoModeId = editorKit.getUndoableEditManager().getAutoModeId();
            final int caretType = caret.getCaretType();
            final BoundaryPoint dot = caret.getDot();
            final boolean textEquals = nextElement.isTextOrCDATAFragment() && java.util.Arrays.asList(spaceAndNbspStrings).contains(nextElement.toString());
            Deletion deletion = new Deletion(editorKit);
            deletion.setRange(nextElement);
            deletion.setCaretUpdate(3);
            deletion.setStartUndoType(EditOperation.UNDO_AUTO);
            deletion.setEndUndoType(EditOperation.UNDO_AUTO);
            deletion.setUndoAutoModeId(this);
            deletion.setRecorderByChangeToolkit();
            if (textEquals != lastTextEquals || caretType != lastCaretType || caretType == Caret.CARET_TYPE_SELECTION ||
                !BoundaryPoint.boundaryPointEquals(dot, lastDot) ||
                !SystemToolkit.objectEquals(autoModeId, this)) {
              deletion.performEndUndoPoint();
            }
            deletion.perform();
            lastDot = caret.getDot();
            lastCaretType = caret.getCaretType();
            lastTextEquals = textEquals;
          } catch (Throwable e) {
            editorKit.getLog().throwable(e);
          }
        }
      }
    }
  }

  public static class DeletePreviousCharacterAction
      extends DefaultXMLAction {

    private static final String[] spaceAndNbspStrings = new String[] { StringToolkit.STRING_SPACE, StringToolkit.STRING_NBSP };

    private BoundaryPoint lastDot;
    private int lastCaretType;
    private boolean lastTextEquals;

    public DeletePreviousCharacterAction(
        String name, boolean undoable, XMLEditorKit editorKit, String registrationCode) {
      super(name, undoable, editorKit, registrationCode, 39);
      setFormatUpdateEnabled(false);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      final XMLEditorKit editorKit = getEditorKit();
      final Caret caret = getCaret();
      if (editorKit != null) {
        InlineToolkit inlineToolkit = editorKit.getInlineToolkit();
        final BlockFragment element = inlineToolkit.getPreviousInlineElementByCaret();
        if (element != null) {
          try {
            // Update current format with format to be deleted
            final Block block = element.getBlock();
            final BoundaryContainer container = element.getFragment();
            copyInlineFormats(editorKit, block, container);

            // Delete
            final Object autoModeId = editorKit.getUndoableEditManager().getAutoModeId();
            final int caretType = caret.getCaretType();
            final BoundaryPoint dot = caret.getDot();
            final boolean textEquals = container.isTextOrCDATAFragment() && java.util.Arrays.asList(spaceAndNbspStrings).contains(container.toString());
            Deletion deletion = new Deletion(editorKit);
            deletion.setRange(container);
            deletion.setStartUndoType(EditOperation.UNDO_AUTO);
            deletion.setEndUndoType(EditOperation.UNDO_AUTO);
            deletion.setUndoAutoModeId(this);
            deletion.setRecorderByChangeToolkit();
            if (textEquals != lastTextEquals || caretType != lastCaretType || caretType == Caret.CARET_TYPE_SELECTION ||
                !BoundaryPoint.boundaryPointEquals(dot, lastDot) ||
                !SystemToolkit.objectEquals(autoModeId, this)) {
              deletion.performEndUndoPoint();
            }
            deletion.perform();
            lastDot = caret.getDot();
            lastCaretType = caret.getCaretType();
            lastTextEquals = textEquals;
          } catch (Throwable e) {
            editorKit.getLog().throwable(e);
          }
        }
      }
    }

    private void copyInlineFormats(XMLEditorKit editorKit, Block block, BoundaryContainer element) {
      if (block != null && element != null) {
        element = getTailCollapsedContainer(element);
        InlineToolkit inlineToolkit = editorKit.getInlineToolkit();
        final int formatCount = inlineToolkit.getInlineFormatCount();
        for (int i = 0; i < formatCount; i++) {
          Format format = inlineToolkit.getInlineFormat(i);
          Format elementFormat = inlineToolkit.getFormatForBlockFragment(
              element, block, format.getFormatDescriptor());
          if (elementFormat != null) {
            format.setValueText(elementFormat.getValueText());
          }
        }
      }
    }

    private BoundaryContainer getTailCollapsedContainer(BoundaryContainer container) {
      Node node = container.getNodeTailFragmentNode();
      if (node != null) {
        BoundaryPoint position = BoundaryPoint.createLast(node);
        return new BoundaryContainer(position, position);
      } else {
        return container;
      }
    }
  }

  /**
   * An <CODE>InsertTabAction</CODE> inserts four space characters.
   */
  public static class InsertTabAction
      extends InsertStringAction {

    /**
     * Creates a <CODE>InsertTabAction</CODE> object with the given name
     * and toolkit.
     *
     * @param name the <CODE>Action</CODE> name
     * @param editorKit the used <CODE>XMLEditorKit</CODE>
     */
    public InsertTabAction(String name, boolean undoable, XMLEditorKit editorKit, String registrationCode) {
      super(name, editorKit, registrationCode, "    ");
    }
  }

  /**
   * An <CODE>DeleteTabAction</CODE> deletes up to four space or NBSP
   * characters before the current <CODE>Caret</CODE> dot.
   */
  public static class DeleteTabAction
      extends DefaultXMLAction {

    /**
     * Creates a <CODE>DeleteTabAction</CODE> object with the given name
     * and toolkit.
     *
     * @param name the <CODE>Action</CODE> name
     * @param editorKit the used <CODE>XMLEditorKit</CODE>
     */
    public DeleteTabAction(String name, boolean undoable, XMLEditorKit editorKit, String registrationCode) {
      super(name, undoable, editorKit, registrationCode, 39);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      final XMLEditorKit editorKit = getEditorKit();
      if (editorKit != null) {
        final Range range = editorKit.getInlineToolkit().getPreviousTabByCaret();
        if (range != null) {
          final Deletion deletion = new Deletion(editorKit);
          deletion.setRange(range);
          deletion.setRecorderByChangeToolkit();
          deletion.perform();
        }
      }
    }
  }

  /**
   * An <CODE>InsertLineBreakAction</CODE> inserts the default line break
   * element of the editor kit.
   */
  public static class InsertLineBreakAction
      extends InsertionAction {

    /**
     * Creates a <CODE>InsertLineBreakAction</CODE> object with the given name
     * and toolkit.
     *
     * @param name the <CODE>Action</CODE> name
     * @param editorKit the used <CODE>XMLEditorKit</CODE>
     */
    public InsertLineBreakAction(String name, XMLEditorKit editorKit, String registrationCode) {
      super(name, true, editorKit, registrationCode);
      setFormatUpdateEnabled(false);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      final XMLEditorKit editorKit = getEditorKit();
      if (editorKit != null) {
        final Node node = editorKit.createDefaultLineBreakElement();
        insertNode(node, getName());
      }
    }
  }

  public static class DeleteWordAction
      extends DefaultXMLAction {

    private final boolean backward;

    public DeleteWordAction(String name, boolean modifiesDocument, XMLEditorKit editorKit, String registrationCode, boolean backward) {
      super(name, modifiesDocument, editorKit, registrationCode, 39);
      this.backward = backward;
      setAccelerator(SwingToolkit.getWordDeletionKeyStroke(backward));
    }

    protected void actionPerformedImpl(ActionEvent event) {
      final XMLEditorKit editorKit = getEditorKit();
      if (editorKit != null) {
        Range[] range = getWordRange(editorKit.getInlineToolkit(), editorKit.getCaret(), editorKit.getComponent());
        if (range != null) {
          final Deletion deletion = new Deletion(editorKit);
          deletion.setRangeList(range);
          deletion.setPresentationName(getName());
          deletion.setRecorderByChangeToolkit();
          if (!backward) {
            deletion.setCaretUpdate(3);
          }
          deletion.perform();
        }
      }
    }

    private Range[] getWordRange(InlineToolkit inlineToolkit, Caret caret, JXMLComponent component) {
      if (inlineToolkit != null && caret != null && component != null) {
        if (caret.hasSelection()) {
          return caret.getSelectionList();
        } else if (caret.hasDot()) {
          ViewCharSequence sequence = component.getViewCharSequence();
          int offset = caret.getDotIndex();
          BreakIterator breakIterator = inlineToolkit.getWordBreakIterator();
          Span currentWord = StringToolkit.getCurrentWord(sequence, offset, breakIterator);
          if (currentWord != null && offset > currentWord.index && offset < currentWord.getEnd()) {
            // We're in a word so use this.
            if (backward) {
              return createRange(sequence.getBoundaryPointBefore(currentWord.index), caret.getDot());
            } else {
              return createRange(caret.getDot(), sequence.getBoundaryPointAfter(currentWord.getEndIndex()));
            }
          }
          Span currentWordSection = StringToolkit.getCurrentWordSection(sequence, offset, breakIterator);
          if (currentWordSection != null && offset != currentWordSection.index) {
            if (backward) {
              int previousWord = StringToolkit.getPreviousWord(sequence, currentWordSection.index, breakIterator);
              if (previousWord != currentWordSection.index) {
                currentWord = StringToolkit.getCurrentWord(sequence, previousWord, breakIterator);
                if (currentWord != null) {
                  return createRange(sequence.getBoundaryPointBefore(currentWord.index), caret.getDot());
                }
              }
            } else {
              currentWord = StringToolkit.getCurrentWord(sequence, currentWordSection.getEnd(), breakIterator);
              if (currentWord != null) {
                return createRange(caret.getDot(), sequence.getBoundaryPointAfter(currentWord.getEndIndex()));
              }
            }
          }
          SelectionManager selectionManager = caret.getSelectionManager();
          if (backward) {
            return createRange(selectionManager.getRelativeWordBoundary(caret.getCurrentSelectionDescriptor(false), false, true),
                caret.getDot());
          } else {
            return createRange(caret.getDot(),
                selectionManager.getRelativeWordBoundary(caret.getCurrentSelectionDescriptor(false), true, true));
          }
        }
      }
      return null;
    }

    private Range[] createRange(BoundaryPoint boundaryPoint1, BoundaryPoint boundaryPoint2) {
      if (boundaryPoint2 != null && boundaryPoint2.compareTo(boundaryPoint1) > 0) {
        return new Range[]{new BoundaryContainer(boundaryPoint1, boundaryPoint2)};
      } else {
        return null;
      }
    }
  }

  /**
   * An <CODE>InlineFormattingAction</CODE> applies a format to the block
   * fragment lists of the <CODE>InlineToolkit</CODE>.
   */
  public static class InlineFormattingAction
      extends FormattingAction {

    private ElementEditabilityRequirement editabilityRequirement =
        new ElementEditabilityRequirement();

    public InlineFormattingAction(
        String name, boolean undoable, XMLEditorKit editorKit, String registrationCode,
        Format format, Format inheritedFormat, boolean inheritedFormatBasedFormattingExtension) {
      super(name, undoable, editorKit, registrationCode, format, inheritedFormat,
          inheritedFormatBasedFormattingExtension, new InlineFormattingOperation(),
          editorKit.getInlineToolkit().getBlockFragmentLists());

      setFormatUpdateEnabled(false);
      getFormatting().setRecorder(editorKit.getChangeToolkit().getRecorder());
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    public void init() {
      super.init();

      editabilityRequirement.setElementList(getInlineToolkit().getBlockFragmentLists());
    }

    public void release() {
      super.release();

      editabilityRequirement.setElementList(null);
    }
  }

  public static class InlineFormatIterationAction
      extends FormatIterationAction {

    private ElementEditabilityRequirement editabilityRequirement =
        new ElementEditabilityRequirement();

    public InlineFormatIterationAction(
        String name, boolean undoable, XMLEditorKit editorKit, String registrationCode,
        Format format, FormatIterator formatIterator) {
      super(name, undoable, editorKit, registrationCode, format, formatIterator,
          new InlineFormattingOperation(), editorKit.getInlineToolkit().getBlockFragmentLists());
      getFormatting().setRecorder(editorKit.getChangeToolkit().getRecorder());
      editabilityRequirement.setEditorKit(editorKit);

      addEnabledStateRequirement(editabilityRequirement);
    }

    public void init() {
      super.init();

      editabilityRequirement.setElementList(getInlineToolkit().getBlockFragmentLists());
    }

    public void release() {
      super.release();

      editabilityRequirement.setElementList(null);
    }
  }

  /* ---- InlineElement formatting ---- */

  public static class InlineElementFormattingAction
      extends FormattingAction {

    private ElementEditabilityRequirement editabilityRequirement =
        new ElementEditabilityRequirement();

    public InlineElementFormattingAction(
        String name, boolean undoable, XMLEditorKit editorKit, String registrationCode,
        Format format, Format inheritedFormat, boolean inheritedFormatBasedFormattingExtension) {
      super(name, undoable, editorKit, registrationCode, format, inheritedFormat,
          inheritedFormatBasedFormattingExtension, new InlineElementFormatting(),
          editorKit.getInlineToolkit().getInlineElementElementList());

      getFormatting().setRecorder(editorKit.getChangeToolkit().getRecorder());
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    public void init() {
      super.init();
      editabilityRequirement.setElementList(getInlineToolkit().getInlineElementElementList());
    }

    public void release() {
      super.release();
      editabilityRequirement.setElementList(null);
    }
  }

  public static class InlineElementFormatIterationAction
      extends FormatIterationAction {

    private ElementEditabilityRequirement editabilityRequirement =
        new ElementEditabilityRequirement();

    public InlineElementFormatIterationAction(
        String name, boolean undoable, XMLEditorKit editorKit, String registrationCode,
        Format format, FormatIterator formatIterator) {
      super(name, undoable, editorKit, registrationCode, format, formatIterator,
          new InlineElementFormatting(), editorKit.getInlineToolkit().getInlineElementElementList());
      getFormatting().setRecorder(editorKit.getChangeToolkit().getRecorder());
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    public void init() {
      super.init();
      editabilityRequirement.setElementList(getInlineToolkit().getInlineElementElementList());
    }

    public void release() {
      super.release();
      editabilityRequirement.setElementList(null);
    }
  }

  /* ------- String Filters ------- */

  static final class SpaceOrNBSPFilter
      implements StringToolkit.Filter {

    public boolean accept(char ch) {
      switch (ch) {
        case ' ' :
        case '\u00a0' :
          return true;
        default :
          return false;
      }
    }
  }

  static final class PunctuationFilter
      implements StringToolkit.Filter {

    public boolean accept(char ch) {
      switch (ch) {
        case '.' :
        case ',' :
        case ':' :
        case ';' :
        case '!' :
        case '?' :
          return true;
        default :
          return false;
      }
    }
  }

  static final class BracketFilter
      implements StringToolkit.Filter {

    public boolean accept(char ch) {
      switch (ch) {
        case '(' :
        case ')' :
        case '[' :
        case ']' :
        case '{' :
        case '}' :
          return true;
        default :
          return false;
      }
    }
  }

  static final class CombiningCharacterFilter
      implements StringToolkit.Filter {

    public boolean accept(char ch) {
      switch (Character.getType(ch)) {
        case Character.NON_SPACING_MARK:
        case Character.COMBINING_SPACING_MARK:
        case Character.ENCLOSING_MARK:
          return true;
        default :
          return false;
      }
    }
  }

  /* ------- Element handling ------- */

  static final class ContentHandler
      implements InlineFragmentHandler, ElementHandler {

    public boolean handleInlineFragment(Block block, BoundaryContainer fragment) {
      return handleElement(fragment);
    }

    public boolean handleElement(Range element) {
      final String str = RangeToolkit.getTextOrCDATAFragmentContent(element);
      if (str != null) {
        int count = str.length();
        for (int i = 0; i < count; i++) {
          switch (str.charAt(i)) {
            case ' ' :
            case '\u00a0' :
            case '\t' :
            case '\r' :
            case '\n' :
            case '\u000b' :
            case '\f' : {
              continue;
            }
            default: {
              return true;
            }
          }
        }
        return false;
      } else {
        return RangeToolkit.isSingleNodeFragment(element) ||
            RangeToolkit.isNodeHeadFragment(element) ||
            RangeToolkit.isNodeTailFragment(element);
      }
    }
  }

  static final class NBSPHandler
      implements InlineFragmentHandler, ElementHandler {

    public boolean handleInlineFragment(Block block, BoundaryContainer fragment) {
      return handleElement(fragment);
    }

    public boolean handleElement(Range element) {
      return StringToolkit.isOfType(RangeToolkit.getTextOrCDATAFragmentContent(element),
          StringToolkit.NBSP_FILTER);
    }
  }

  /* ---- Context handler for actions ---- */

  public final static class DeleteNextCharacterDotHandler
      extends ContextHandler {

    private XMLEditorKit editorKit;

    public DeleteNextCharacterDotHandler(XMLEditorKit editorKit) {
      this.editorKit = editorKit;
    }

    public boolean handle() {
      if (editorKit.getCaret().hasDotOnly() &&
          editorKit.getInlineToolkit().getNextInlineElementByCaret() != null) {
        editorKit.invokeAction("delete-next-character");
        return true;
      } else {
        return false;
      }
    }
  }

  public final static class DeletePreviousCharacterDotHandler
      extends ContextHandler {

    private XMLEditorKit editorKit;

    public DeletePreviousCharacterDotHandler(XMLEditorKit editorKit) {
      this.editorKit = editorKit;
    }

    public boolean handle() {
      if (editorKit.getCaret().hasDotOnly() &&
          editorKit.getInlineToolkit().getPreviousInlineElementByCaret() != null) {
        editorKit.invokeAction("delete-previous-character");
        return true;
      } else {
        return false;
      }
    }
  }

  public final static class InsertTabDotHandler
      extends ContextHandler {

    private XMLEditorKit editorKit;

    public InsertTabDotHandler(XMLEditorKit editorKit) {
      this.editorKit = editorKit;
    }

    public boolean handle() {
      Caret caret = editorKit.getCaret();
      if (caret != null && caret.hasDotOnly() && !caret.isDotAtBlockStart() && !caret.isElementDot()) {
        editorKit.invokeAction("insert-tab");
        return true;
      } else {
        return false;
      }
    }
  }

  public final static class DeleteTabDotHandler
      extends ContextHandler {

    private XMLEditorKit editorKit;

    public DeleteTabDotHandler(XMLEditorKit editorKit) {
      this.editorKit = editorKit;
    }

    public boolean handle() {
      Caret caret = editorKit.getCaret();
      if (caret.hasDotOnly() && !caret.isDotAtBlockStart() &&
          editorKit.getInlineToolkit().getPreviousTabByCaret() != null) {
        editorKit.invokeAction("delete-tab");
        return true;
      } else {
        return false;
      }
    }
  }
}
