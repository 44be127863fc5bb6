/*
 * Supplies the editing kit behind a JXMLComponent: it keeps element-name configuration and a set
 * of toolkits for blocks, containers, lists, tables and references, each built with this kit, and
 * answers the questions about ranges and nodes that editing actions ask. Range boundaries are
 * moved toward the positions a BlockRange allows by pairing normalizeStart and normalizeEnd.
 * Classification (paragraph, line break, empty block) compares node names against the
 * DocumentSchema lists. Presentable names and content, format lookup through a FormatSelector, and
 * locking of element lists all branch on the runtime type of the range or object. The nested
 * action classes only pass their constructor arguments on to the toolkit actions of the same name,
 * so they can be used as members of this kit.
 */
package com.dallator.edf;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.block.BlockConfig;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.block.BlockSelection;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.block.LockableElement;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.ElementCollector;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatSelector;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.resources.EditorResources;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.CursorFactory;
import com.dallator.util.TextSearch;
import com.dallator.util.url.ImportHandler;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomRanges;
import com.dallator.util.dom.DomUtils;
import com.dallator.xml.core.model.style.StyleEngine;
import com.dallator.xml.core.view.css.content.ContentResolver;

import java.awt.Cursor;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * XMLEditorKit is the editor kit of a JXMLComponent.
 *
 * <p> Much of the functionality is delegated to a set of toolkit classes for
 * blocks, containers, lists, tables and references. Each toolkit is created
 * with a reference to this XMLEditorKit instance.
 */
public class XMLEditorKit extends BeanObject {

  private Cursor busyCursor;


  /**
   * Adds no behaviour; every argument, including region and the after flag, goes to the
   * BlockToolkit action unchanged.
   */
  public static class InsertParagraphAction
      extends BlockToolkit.InsertParagraphAction {

    /**
     * Creates a new BlockToolkit.InsertParagraphAction.
     */
    public InsertParagraphAction(String name, boolean xhtmlCompatible,
                                 XMLEditorKit editorKit, String root,
                                 int region, boolean after) {
      super(name, xhtmlCompatible, editorKit, root, region, after);
    }
  }

  public static class InsertNextElementTemplateAction
      extends BlockToolkit.InsertNextElementTemplateAction {

    /**
     * Creates a new BlockToolkit.InsertNextElementTemplateAction.
     */
    public InsertNextElementTemplateAction(String name,
                                           boolean xhtmlCompatible,
                                           XMLEditorKit editorKit,
                                           String undoPresentationName) {
      super(name, xhtmlCompatible, editorKit, undoPresentationName);
    }
  }

  public static class InsertListItemBreakAction
      extends ListToolkit.InsertListItemBreakAction {

    /**
     * Creates a new ListToolkit.InsertListItemBreakAction.
     */
    public InsertListItemBreakAction(String name, boolean xhtmlCompatible,
                                     XMLEditorKit editorKit, String root) {
      super(name, xhtmlCompatible, editorKit, root);
    }
  }

  public static class BlockFormatIterationAction
      extends BlockToolkit.BlockFormatIterationAction {

    /**
     * Creates a new BlockToolkit.BlockFormatIterationAction.
     */
    public BlockFormatIterationAction(String presentationName,
                                      boolean xhtmlCompatible,
                                      XMLEditorKit editorKit,
                                      String undoPresentationName,
                                      Format originFormat,
                                      FormatIterator iterator) {
      super(presentationName, xhtmlCompatible, editorKit,
            undoPresentationName, originFormat, iterator);
    }
  }

  public static class BlockFormattingAction
      extends BlockToolkit.BlockFormattingAction {

    /**
     * Creates a new BlockToolkit.BlockFormattingAction.
     */
    public BlockFormattingAction(String presentationName,
                                 boolean xhtmlCompatible,
                                 XMLEditorKit editorKit,
                                 String undoPresentationName,
                                 Format originFormat, Format newFormat,
                                 boolean hideResultUnlessEmpty) {
      super(presentationName, xhtmlCompatible, editorKit,
            undoPresentationName, originFormat, newFormat,
            hideResultUnlessEmpty);
    }
  }

  /**
   * Exposed as DeleteBlockAction, but it extends BlockToolkit.DeleteParagraphAction and only
   * forwards its arguments.
   */
  public static class DeleteBlockAction
      extends BlockToolkit.DeleteParagraphAction {

    /**
     * Creates a new BlockToolkit.DeleteParagraphAction.
     */
    public DeleteBlockAction(String name, boolean xhtmlCompatible,
                             XMLEditorKit editorKit,
                             String undoPresentationName) {
      super(name, xhtmlCompatible, editorKit, undoPresentationName);
    }
  }

  public static class DeletePreviousParagraphBreakAction
      extends BlockToolkit.DeletePreviousParagraphBreakAction {

    /**
     * Creates a new BlockToolkit.DeletePreviousParagraphBreakAction.
     */
    public DeletePreviousParagraphBreakAction(String name,
                                              boolean xhtmlCompatible,
                                              XMLEditorKit editorKit,
                                              String undoPresentationName) {
      super(name, xhtmlCompatible, editorKit, undoPresentationName);
    }
  }

  public static class DeleteNextParagraphBreakAction
      extends BlockToolkit.DeleteNextParagraphBreakAction {

    /**
     * Creates a new BlockToolkit.DeleteNextParagraphBreakAction.
     */
    public DeleteNextParagraphBreakAction(String name,
                                          boolean xhtmlCompatible,
                                          XMLEditorKit editorKit,
                                          String undoPresentationName) {
      super(name, xhtmlCompatible, editorKit, undoPresentationName);
    }
  }

  public static class DeletePreviousCharacterAction
      extends InlineToolkit.DeletePreviousCharacterAction {

    /**
     * Creates a new InlineToolkit.DeletePreviousCharacterAction.
     */
    public DeletePreviousCharacterAction(String name,
                                         boolean xhtmlCompatible,
                                         XMLEditorKit editorKit,
                                         String undoPresentationName) {
      super(name, xhtmlCompatible, editorKit, undoPresentationName);
    }
  }

  public static class DeleteNextCharacterAction
      extends InlineToolkit.DeleteNextCharacterAction {

    /**
     * Creates a new InlineToolkit.DeleteNextCharacterAction.
     */
    public DeleteNextCharacterAction(String name, boolean xhtmlCompatible,
                                     XMLEditorKit editorKit,
                                     String undoPresentationName) {
      super(name, xhtmlCompatible, editorKit, undoPresentationName);
    }
  }

  public static class CommentAction
      extends CommentToolkit.CommentAction {

    /**
     * Creates a new CommentToolkit.CommentAction.
     */
    public CommentAction(String name, boolean xhtmlCompatible,
                         XMLEditorKit editorKit, String undoPresentationName) {
      super(name, xhtmlCompatible, editorKit, undoPresentationName);
    }
  }

  /**
   * Unlike the other forwarding actions, the comment-removal and show-comments actions take no
   * xhtmlCompatible flag, so their constructors differ in shape.
   */
  public static class RemoveCommentAction
      extends CommentToolkit.RemoveCommentAction {

    /**
     * Creates a new CommentToolkit.RemoveCommentAction.
     */
    public RemoveCommentAction(String name, XMLEditorKit editorKit,
                               String undoPresentationName) {
      super(name, editorKit, undoPresentationName);
    }
  }

  public static class ShowCommentsAction
      extends CommentToolkit.ShowCommentsAction {

    /**
     * Creates a new CommentToolkit.ShowCommentsAction.
     */
    public ShowCommentsAction(String name, XMLEditorKit editorKit,
                              String undoPresentationName,
                              int iconSize) {
      super(name, editorKit, undoPresentationName, iconSize);
    }
  }

  /**
   * Element name configuration, e.g. the names of paragraph and line break
   * elements.
   */
  private DocumentSchema elementNames = new DocumentSchema();

  /**
   * Returned as the same instance by getDocumentRoots, so callers see and share this list rather
   * than a copy.
   */
  private DocumentRootElementList documentRootList = new DocumentRootElementList();

  private ElementCollector editOperations;

  /**
   * Read through getCurrentElements, which hands out whatever elementList.getElements returns.
   */
  private ElementElementList elementList = new ElementElementList();

  private Range ancestorFragment;

  /**
   * Field initializers run in textual order, so each toolkit constructor receives this kit while
   * the fields declared after it are still null; reordering these declarations changes what a
   * toolkit could see if it called back into the kit during construction.
   */
  private BlockToolkit blockToolkit = new BlockToolkit(this);

  private ContainerToolkit containerToolkit = new ContainerToolkit(this);

  private ListToolkit listToolkit = new ListToolkit(this);

  private TableToolkit tableToolkit = new TableToolkit(this);

  private ReferenceToolkit referenceToolkit = new ReferenceToolkit(this);

  /**
   * Returns true if the node has no content from the given offset on other
   * than empty text nodes.
   */
  private boolean isEmptyFrom(Node node, int offset) {
    int length = DomPosition.lengthOf(node);
    if (offset == length) {
      return true;
    }
    Node child = DomUtils.childAt(node, offset);
    while (child != null) {
      if (!DomUtils.isTextOrCDATA(child)) {
        return false;
      }
      if (child.getNodeValue().length() > 0) {
        return false;
      }
      child = child.getNextSibling();
    }
    return true;
  }

  /**
   * Moves the start and end point of the range towards the positions allowed
   * by the given block range.
   */
  public void normalizeRange(Range range, BlockRange restricted,
                             boolean inside) {
    // adjust start point
    DomPosition start = DomPosition.fromRange(range, true);
    // The start point is normalized against the block range, DomPosition.closerOf chooses between
    // the original and normalized point, and assign writes the result back into start.
    start.assign(DomPosition.closerOf(start,
        normalizeStart(start.getNode(), start.getOffset(), restricted)));
    // adjust end point
    DomPosition end = DomPosition.fromRange(range, false);
    end.assign(DomPosition.closerOf(end,
        normalizeEnd(end.getNode(), end.getOffset(), restricted)));
    // Under DOM Range rules, setting a start past the current end collapses the range, so writing
    // start before end only matters when the new points cross the old ones.
    range.setStart(start.getNode(), start.getOffset());
    range.setEnd(end.getNode(), end.getOffset());
  }

  public void minimizeRange(Range range, BlockRange restricted) {
    // Unlike normalizeRange, no closerOf choice is made here; each boundary goes through both
    // normalizers, the start first as a start and then as an end, and the end first as an end and
    // then as a start.
    DomPosition start1 =
        normalizeStart(range.getStartContainer(), range.getStartOffset(),
                       restricted);
    // adjust end towards start
    DomPosition start2 =
        normalizeEnd(start1.getNode(), start1.getOffset(), restricted);
    DomPosition end1 =
        normalizeEnd(range.getEndContainer(), range.getEndOffset(), restricted);
    // adjust start towards end
    DomPosition end2 =
        normalizeStart(end1.getNode(), end1.getOffset(), restricted);
    // adjust start point
    DomRanges.setBoundary(range, start2, true);
    // adjust end point
    DomRanges.setBoundary(range, end2, false);

  }

  /**
   * Has three outcomes: a fragment that starts at this position gives that fragment's start; a
   * position inside a block is clamped to the block range's start block position; any other
   * position is returned as it was given. The restricted range must not be null, as it is used
   * without a check.
   */
  private DomPosition normalizeStart(Node start, int startOffset,
                                     BlockRange restricted) {
    DomFragment fragment = restricted.findStartFragment(start, startOffset);
    if (fragment != null) {
      // restricted range is start-point, just apply
      return fragment.getStartPosition();

    } else {
      DomPosition start2 = new DomPosition(start, startOffset);
      // Only reached when no fragment starts here; a position that falls inside a block is not
      // kept but forced onto the allowed block start.
      if (restricted.isStartWithinBlock(start2)) {
        // conflict, force into valid block range
        return restricted.getStartBlockPosition();
      } else {
        // apply to the start point
        return start2;
      }
    }
  }

  /**
   * Mirrors normalizeStart for end points: a matching fragment's end, then the block range's end
   * block position for positions inside a block, and otherwise the position unchanged.
   */
  private DomPosition normalizeEnd(Node end, int endOffset,
                                   BlockRange restricted) {
    DomFragment fragment = restricted.findEndFragment(end, endOffset);
    if (fragment != null) {
      // restricted range is end-point, just apply
      return fragment.getEndPosition();

    } else {
      DomPosition end2 = new DomPosition(end, endOffset);
      if (restricted.isEndWithinBlock(end2)) {
        // conflict, force into valid block range
        return restricted.getEndBlockPosition();
      } else {
        // apply to the end point
        return end2;
      }
    }
  }

  public boolean isParagraph(Range range) {
    return blockToolkit.isParagraph(range);
  }

  /**
   * Matching uses the DOM local name with case-sensitive equality against every configured
   * paragraph name. Under DOM rules, nodes created without namespace support have a null local
   * name, so such nodes never count as paragraphs here. A null node also gives false.
   */
  public boolean isParagraphElement(Node node) {
    if (node != null) {
      String localName = node.getLocalName();
      if (localName != null) {
        String[] paragraphNames = elementNames.getParagraphElementNames();
        for (String paragraphName : paragraphNames) {
          if (localName.equals(paragraphName)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public boolean isParagraphElement(Range range) {
    return isParagraphElement(DomRanges.getNodeOf(range));
  }

  public boolean isLineBreakElement(Range range) {
    return isLineBreakElement(DomRanges.getNodeOf(range));
  }

  /**
   * Unlike isParagraphElement, this matches the full node name, including any prefix, through
   * TextSearch.matches with its flag set to true, and it tolerates a null name list by returning
   * false.
   */
  public boolean isLineBreakElement(Node node) {
    if (node != null) {
      // get all available line break names
      String[] brs = elementNames.getLineBreakNames();
      if (brs != null) {
        // match against line break names
        for (int i = 0; i < brs.length; i++) {
          if (TextSearch.matches(brs[i], node.getNodeName(), true)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * The checks are joined with &&, so a null node stops at the first test. Any child, even an
   * empty text node, makes the element non-empty. Paragraphs, lists and document roots are
   * excluded even when they have no children.
   */
  public boolean isEmptyBlockElement(Node node) {
    return node != null &&
        !node.hasChildNodes() &&
        isBlock(node) &&
        !isParagraphElement(node) &&
        !listToolkit.isList(node) &&
        !hasDocumentRootName(node);
  }

  /**
   * Returns true if the node of the range is an empty block element that is
   * neither a paragraph, a list nor a document root.
   */
  public boolean isEmptyBlockElement(Range range) {
    // A null range gives false before any node lookup.
    return range != null && isEmptyBlockElement(DomRanges.getNodeOf(range));
  }

  /**
   * Tests if the range boundary of the range1 is earlier within the document
   * tree than the range2. If the flag 'inclusive' is set, equal ranges are
   * also accepted.
   */
  public boolean isEarlierElement(Range range1, Range range2,
                                  boolean inclusive) {
    // Returns true when DomPosition.compare of range2's start against range1's end is
    // non-negative. Positions that are equal compare as 0, so two ranges that touch, such as one
    // ending and the other starting at the same offset of the same node, pass even when inclusive
    // is false. The inclusive check only adds ranges for which Range.equals holds.
    if (range1 != null && range2 != null) {
      if (inclusive && range1.equals(range2)) {
        return true;
      }
      return DomPosition.compare(range2.getStartContainer(),
                                 range2.getStartOffset(),
                                 range1.getEndContainer(),
                                 range1.getEndOffset()) >= 0;
    } else {
      return false;
    }
  }

  /**
   * Takes the nearest common ancestor of the two fragments' common ancestor containers and wraps
   * it in a new DomFragment. Gives null if either fragment is null or DomUtils finds no shared
   * ancestor.
   */
  public DomFragment getCAElement(DomFragment start, DomFragment end) {
    if (start != null && end != null) {
      Node node = DomUtils.commonAncestor(start.getCommonAncestorContainer(),
                                          end.getCommonAncestorContainer());
      if (node != null) {
        return new DomFragment(node);
      }
    }
    return null;
  }

  /**
   * A BlockRange supplies its own start point, which can differ from its DOM boundary; any other
   * range gets a position built from its start container and offset.
   */
  public DomPosition getStartBoundaryPoint(Range range) {
    if (range != null) {
      if (range instanceof BlockRange) {
        return ((BlockRange)range).getStartPoint();
      } else {
        return DomPosition.fromRange(range, true);
      }
    } else {
      return null;
    }
  }

  /**
   * Same choice as getStartBoundaryPoint, but taken from the end boundary.
   */
  public DomPosition getEndBoundaryPoint(Range range) {
    if (range != null) {
      if (range instanceof BlockRange) {
        return ((BlockRange)range).getEndPoint();
      } else {
        return DomPosition.fromRange(range, false);
      }
    } else {
      return null;
    }
  }

  /**
   * Returns the start or end boundary point of the given range. A start point
   * gets the inclusive flag set to the negation of 'inclusive', an end point
   * gets it set to 'inclusive'.
   */
  public DomPosition getBoundaryPoint(Range range, boolean start,
                                      boolean inclusive) {
    // The flag is set on the position that is returned. For example, inclusive=true gives a start
    // position with inclusive false and an end position with inclusive true. A null range, or a
    // null point, gives null.
    if (range != null) {
      if (start) {
        DomPosition position1 = getStartBoundaryPoint(range);
        if (position1 != null) {
          position1.setInclusive(!inclusive);
          return position1;
        }
      } else {
        DomPosition position2 = getEndBoundaryPoint(range);
        if (position2 != null) {
          position2.setInclusive(inclusive);
          return position2;
        }
      }
    }
    return null;
  }

  /**
   * The checks follow a fixed order, so an object that is both a DomFragment and a BlockSelection
   * or LockableElement is only handled as a DomFragment. Objects of other types, including null
   * entries, are skipped. A fragment that is already locked is left as it is.
   */
  public void lockElements(ElementList elements) {
    if (elements != null) {
      int size = elements.getSize();
      for (int i = 0; i < size; i++) {
        Object object = elements.getElementAt(i);
        if (object instanceof DomFragment) {
          DomFragment domFragment = (DomFragment)object;
          if (!domFragment.isLocked()) {
            domFragment.setLocked(true);
          }
        } else if (object instanceof BlockSelection) {
          ((BlockSelection)object).lock();
        } else if (object instanceof LockableElement) {
          ((LockableElement)object).lock();
        }
      }
    }
  }

  /**
   * Uses the same type dispatch and order as lockElements for ElementList contents.
   */
  public void unlockElements(ElementList elements) {
    if (elements != null) {
      int size = elements.getSize();
      for (int i = 0; i < size; i++) {
        Object object = elements.getElementAt(i);
        if (object instanceof DomFragment) {
          DomFragment domFragment = (DomFragment)object;
          if (domFragment.isLocked()) {
            domFragment.unlock();
          }
        } else if (object instanceof BlockSelection) {
          ((BlockSelection)object).unlock();
        } else if (object instanceof LockableElement) {
          ((LockableElement)object).unlock();
        }
      }
    }
  }

  /**
   * Same as the ElementList overload, but reads the entries through List.size and List.get.
   */
  public void lockElements(List elements) {
    if (elements != null) {
      int size = elements.size();
      for (int i = 0; i < size; i++) {
        Object object = elements.get(i);
        if (object instanceof DomFragment) {
          DomFragment domFragment = (DomFragment)object;
          if (!domFragment.isLocked()) {
            domFragment.setLocked(true);
          }
        } else if (object instanceof BlockSelection) {
          ((BlockSelection)object).lock();
        } else if (object instanceof LockableElement) {
          ((LockableElement)object).lock();
        }
      }
    }
  }

  /**
   * List counterpart of the ElementList unlock overload, with the same dispatch order.
   */
  public void unlockElements(List elements) {
    if (elements != null) {
      int size = elements.size();
      for (int i = 0; i < size; i++) {
        Object object = elements.get(i);
        if (object instanceof DomFragment) {
          DomFragment domFragment = (DomFragment)object;
          if (domFragment.isLocked()) {
            domFragment.unlock();
          }
        } else if (object instanceof BlockSelection) {
          ((BlockSelection)object).unlock();
        } else if (object instanceof LockableElement) {
          ((LockableElement)object).unlock();
        }
      }
    }
  }

  /**
   * Block ranges are named first: the block config's display name for the range's element is used
   * when it is non-empty, and every other case, such as no element, no config or an empty name,
   * falls back to "Paragraph". Other ranges are tested in a fixed order and the first match wins,
   * so a node that is both a container and a list is called "Container". A bookmark anchor returns
   * its own anchor value. A null range, a null node or no match ends at "Unknown Element".
   */
  public String getPresentableName(Range range) {
    if (range != null) {
      if (range instanceof BlockRange) {
        Element element = ((BlockRange)range).getElement();
        if (element != null) {
          BlockConfig blockConfig = blockToolkit.getConfig();
          if (blockConfig != null) {
            String name = blockConfig.getDisplayName(element);
            if (TextSearch.isNonEmpty(name)) {
              return name;
            }
          }
        }
        return "Paragraph";

      } else {
        Node node = DomRanges.getNodeOf(range);
        if (node != null) {
          if (containerToolkit.isContainer(node)) {
            return "Container";
          }
          if (listToolkit.isList(node)) {
            return "List";
          }
          if (listToolkit.isListItem(node)) {
            return "Item";
          }
          if (tableToolkit.isTable(node)) {
            return "Table";
          }
          if (tableToolkit.isTableGroup(node)) {
            return "Group";
          }
          if (tableToolkit.isTableRow(node)) {
            return "Row";
          }
          if (tableToolkit.isTableCell(node)) {
            return "Cell";
          }
          if (tableToolkit.isTableCaption(node)) {
            return "Caption";
          }
          if (referenceToolkit.isBookmarkAnchor(node)) {
            return referenceToolkit.getBookmarkAnchorValue(node);
          }
          if (isEmptyBlockElement(node)) {
            return "Empty Block";
          }
          if (hasDocumentRootName(node)) {
            return "Document";
          }
        }
      }
    }
    return "Unknown Element";
  }

  /**
   * Returns a presentable text content for the given range.
   *
   * @return the content of the range
   */
  public String getPresentableContent(Range range) {
    // A BlockRange that is not rendered, or that is hidden, gives an empty string. A text-only
    // block gives null unless it is editable and non-empty. Other blocks, and ranges that are not
    // blocks, have their text resolved from the component's view root by ContentResolver.
    if (range instanceof BlockRange) {
      BlockRange blockRange = (BlockRange)range;
      if (blockRange.isRendered() && !blockRange.isHidden()) {
        if (blockRange.isTextOnly()) {
          if (blockRange.isEditableText()) {
            // Both offsets are read as child indexes of the start container. Children are
            // concatenated from the one at offset1 up to, but not including, the one at offset2.
            // For example, offsets 1 and 3 join the text of children 1 and 2. When offset2 is past
            // the last child, child2 is null and the loop runs to the last sibling.
            Node node = blockRange.getStartContainer();
            int offset1 = blockRange.getStartOffset();
            int offset2 = blockRange.getEndOffset();
            if (offset2 > offset1) {
              Node child1 = DomUtils.childAt(node, offset1);
              Node child2 = DomUtils.childAt(node, offset2);
              StringBuffer buffer = new StringBuffer();
              while (child1 != null && child1 != child2) {
                buffer.append(DomUtils.getText(child1));
                child1 = child1.getNextSibling();
              }
              return buffer.toString();
            }
          }
          return null;
        } else {
          JXMLComponent component = getComponent();
          return ContentResolver.getContent(component.getViewRoot(),
                                            blockRange.getElement());
        }
      } else {
        return "";
      }
    } else if (listToolkit.isListItem(range)) {
      // A list item range gives the content of the first block found in it, which goes back
      // through the BlockRange branch.
      return getPresentableContent(
          getBlockLevelIterator().findFirstBlockInRange(range));
    } else {
      JXMLComponent component = getComponent();
      Node node = DomRanges.getNodeOf(range);
      return ContentResolver.getContent(component.getViewRoot(), node);
    }
  }

  /**
   * Only the query's selector is used; a null query gives null.
   */
  public Format getFormatForElement(Range range, Format query) {
    if (query != null) {
      return getFormatForElement(range, query.getSelector());
    } else {
      return null;
    }
  }

  /**
   * Block ranges go to the block toolkit, and any other range is reduced to its node and matched
   * directly.
   */
  public Format getFormatForElement(Range range, FormatSelector query) {
    if (query != null) {
      if (range instanceof BlockRange) {
        return getFormatForBlock((BlockRange)range, query);
      } else {
        return getFormatForNode(DomRanges.getNodeOf(range), query);
      }
    }
    return null;
  }

  /**
   * Unwraps the Format to its selector, as in the range overload; a null query gives null.
   */
  public Format getFormatForBlock(BlockRange range, Format query) {
    if (query != null) {
      return getFormatForBlock(range, query.getSelector());
    } else {
      return null;
    }
  }

  public Format getFormatForBlock(BlockRange range, FormatSelector selector) {
    return blockToolkit.getFormatForBlock(range, selector);
  }

  /**
   * A null query gives null, not the selector's default.
   */
  public Format getFormatForNode(Node node, Format query) {
    if (query != null) {
      return getFormatForNode(node, query.getSelector());
    } else {
      return null;
    }
  }

  /**
   * When the node matches, the selector picks the format from it. A null node, or one that does
   * not match, gets the selector's default, so only a null selector gives null.
   */
  public Format getFormatForNode(Node node, FormatSelector selector) {
    if (selector != null) {
      if (node != null && selector.matches(node)) {
        return selector.select(node);
      } else {
        return selector.getDefault();
      }
    }
    return null;
  }

  public final ElementList getDocumentRoots() {
    return documentRootList;
  }

  /**
   * Returns the current elements.
   */
  public java.util.List getCurrentElements() {
    return elementList.getElements();
  }

  /**
   * Returns the current ancestor fragment, or null if there is none.
   */
  public Range getCurrentAncestorFragment() {
    return ancestorFragment;
  }

  public void collectElements(Range[] ranges, java.util.Collection elements,
                              boolean combined) {
    editOperations.collect(ranges, elements, combined);
  }

  /**
   * Creates a cursor for the provided filename and hot spot. The file is
   * resolved relative to the editor resources class.
   */
  protected final static Cursor getCursor(String filename, int xHotSpot,
                                          int yHotSpot, String name) {
    try {
      return CursorFactory.createCursor(
          ImportHandler.resolveResource(EditorResources.class, filename),
          xHotSpot, yHotSpot, name);
    } catch (java.io.IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Returns the set of allowed node names for the given node as given by the
   * "-ro-context" CSS property. If there is no styled document, no such
   * property, or the value is "none", 'null' is returned, otherwise a HashSet
   * with the node names is returned.
   */
  public Set getNodeContext(Node node) {
    // The property is read with inheritance, so a node with no declaration of its own gets its
    // nearest styled ancestor's value. For example, a list of the strings "p" and "div" gives the
    // set {p, div}. Non-string list entries are skipped, so a list with no strings gives null, not
    // an empty set. A single string other than "none" gives a one-element set, and any other kind
    // of value gives null.
    StyleEngine styleEngine = getStyledDocument();
    if (styleEngine != null) {
      PropertyInterface property = styleEngine.getComputedStyle(node)
          .getPropertyDeclarationInherited("-ro-context");
      if (property != null) {
        CSSValueImpl value = property.getValue();
        if (value != null) {
          if (value.isValueList()) {
            Set result = null;
            int size = value.getChildCount();
            for (int i = 0; i < size; i++) {
              // Each list child is cast to CSSValueImpl without a check.
              CSSValueImpl nodeName = (CSSValueImpl)value.getChild(i);
              if (nodeName.isString()) {
                if (result == null) {
                  result = new HashSet();
                }
                result.add(nodeName.getStringValue());
              }
            }
            return result;
          } else if (value.isString()) {
            String nodeName = value.getStringValue();
            // 'none' allows any node
            if (!nodeName.equals("none")) {
              Set result = new HashSet();
              result.add(nodeName);
              return result;
            }
          }
        }
      }
    }
    return null;
  }
}
