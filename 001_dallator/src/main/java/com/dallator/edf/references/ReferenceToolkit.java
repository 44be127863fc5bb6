/*
 * Holds the anchor configuration of one editor kit and the live lists, collectors and requirements
 * built on it for hyperlinks, bookmarks and cross-references. The constructor connects each
 * managed element list to the inline toolkit's block fragment lists through its own adjuster. The
 * descriptor setters later push one FormatSelector into every list, adjuster, requirement and
 * collector of the same kind and refresh the lists. A listener on the kit's "component" property
 * attaches a caret listener and a selection provider to the current component's caret. Each caret
 * change recomputes the cross-reference anchor under the caret and fires the bound properties that
 * ChangeCrossRefAction watches. The nested static actions reach this toolkit through
 * getReferenceToolkit and base their enabled state on its managed lists, its insert requirements
 * or that property.
 */
package com.dallator.edf.references;

import com.dallator.edf.BaseToolkit;
import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.block.LockableElement;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretChangeEvent;
import com.dallator.edf.caret.CaretListener2;
import com.dallator.edf.caret.CaretSelectionManager;
import com.dallator.edf.caret.CaretSelectionProvider;
import com.dallator.edf.caret.SelectionResult;
import com.dallator.edf.editop.AdjustedElementList;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.AnchorNodeName;
import com.dallator.edf.format.BookmarkFormatSupport;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatSelector;
import com.dallator.edf.format.TagFormat;
import com.dallator.edf.inline.InlineEnabledRequirement;
import com.dallator.edf.inline.InlineLevelCollector;
import com.dallator.edf.inline.InlineListAdjuster;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.inline.NodeCollector;
import com.dallator.util.ActionCategory;
import com.dallator.util.beans.BeanPropertyRequirement;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomRanges;
import com.dallator.util.dom.DomUtils;
import com.dallator.util.ObjectUtils;
import com.dallator.util.TextSearch;
import com.dallator.util.textdraw.TextTransfer;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * The ReferenceToolkit gives access to the hyperlink, bookmark and
 * cross-reference anchors of the edited document and provides the actions
 * which work on them.
 * It also tracks the cross-reference anchor at the current caret position
 * or selection and holds the string which is displayed for cross-references
 * whose value cannot be retrieved.
 */
public class ReferenceToolkit extends BaseToolkit {

  /**
   * The name of the currentCrossRefAnchor readable property, as it appears in
   * associated property change events.
   */
  public static final String CURRENT_CROSS_REF_ANCHOR_PROPERTY =
      "currentCrossRefAnchor";

  /**
   * The name of the hasCurrentCrossRefAnchor readable property, as it appears
   * in associated property change events.
   */
  public static final String HAS_CURRENT_CROSS_REF_ANCHOR_PROPERTY =
      "hasCurrentCrossRefAnchor";

  /**
   * The name of the crossRefErrorString writable property, as it appears
   * in associated property change events.
   */
  public static final String CROSS_REF_ERROR_STRING_PROPERTY =
      "crossRefErrorString";

  /**
   * The default crossRefErrorString.
   */
  public static final String DEFAULT_CROSS_REF_ERROR_STRING =
      "Error: Unable to retrieve cross-reference value!";

  /**
   * Cross-reference type -- the node is no cross-reference.
   */
  public static final int CROSS_REF_NONE = 0;

  /**
   * Cross-reference type -- a cross-reference anchor which is not enclosed
   * by a hyperlink anchor with a "#" id.
   */
  public static final int CROSS_REF_ANCHOR = 1;

  /**
   * Cross-reference type -- a cross-reference anchor enclosed by a hyperlink
   * anchor with a "#" id.
   */
  public static final int CROSS_REF_IN_HYPERLINK = 2;

  /**
   * Cross-reference type -- an empty hyperlink anchor with a "#" id.
   */
  public static final int CROSS_REF_HYPERLINK = 3;

  /**
   * The XMLEditorKit associated with this editing toolkit.
   */
  XMLEditorKit editorKit;

  /**
   * The hyperlink anchor nodename.
   */
  private AnchorNodeName hyperlinkAnchorNodeName;

  /**
   * The TagFormat describing the elements to be added or deleted by
   * hyperlink operations.
   */
  TagFormat hyperlinkAnchorTagFormat;

  /**
   * The format selector for the HyperlinkAnchorIdDescriptor.
   */
  private FormatSelector hyperlinkAnchorIdDescriptor;

  /**
   * A managed list of all hyperlink anchors in the editor document.
   */
  AdjustedElementList hyperlinkList =
      new AdjustedElementList();

  /**
   * The InlineListAdjuster for management of the hyperlink anchors list.
   */
  private InlineListAdjuster hyperlinkListAdjuster =
      new InlineListAdjuster();

  /**
   * A managed list of the block fragments which may receive a hyperlink.
   */
  AdjustedElementList hyperlinkableList =
      new AdjustedElementList();

  /**
   * The adjuster for the hyperlinkable list.
   */
  private InlineLevelCollector hyperlinkableListAdjuster =
      new InlineLevelCollector();

  /**
   * The InlineEnabledRequirement for the insertion of hyperlinks.
   */
  InlineEnabledRequirement hyperlinkInsertRequirement =
      new InlineEnabledRequirement();

  /**
   * The NodeCollector for hyperlinks.
   */
  public NodeCollector hyperlinkCollector =
      new NodeCollector();

  /**
   * The format selector for the BookmarkAnchorFormatDescriptor.
   */
  FormatSelector bookmarkAnchorFormatDescriptor;

  /**
   * A managed list of all bookmark anchors in the editor document.
   */
  AdjustedElementList bookmarkList =
      new AdjustedElementList();

  /**
   * The InlineListAdjuster for management of the bookmarks list.
   */
  private InlineListAdjuster bookmarkListAdjuster =
      new InlineListAdjuster();

  /**
   * A managed list of the block fragments which may receive a bookmark.
   */
  AdjustedElementList bookmarkableList =
      new AdjustedElementList();

  /**
   * The adjuster for the bookmarkable list.
   */
  private InlineLevelCollector bookmarkableListAdjuster =
      new InlineLevelCollector();

  /**
   * The InlineEnabledRequirement for the insertion of bookmarks.
   */
  InlineEnabledRequirement bookmarkInsertRequirement =
      new InlineEnabledRequirement();

  /**
   * The NodeCollector for bookmarks.
   */
  public NodeCollector bookmarkCollector =
      new NodeCollector();

  /**
   * The NodeCollector for bookmark names.
   */
  public NodeCollector bookmarkNameCollector =
      new NodeCollector();

  /**
   * The cross-reference anchor nodename.
   */
  private AnchorNodeName crossRefAnchorNodeName;

  /**
   * The format selector for the CrossRefAnchorIdDescriptor.
   */
  private FormatSelector crossRefAnchorIdDescriptor;

  /**
   * The current cross-reference anchor.
   */
  private Node currentCrossRefAnchor;

  /**
   * Is there currently a cross-reference anchor?
   */
  private boolean hasCurrentCrossRefAnchor;

  /**
   * The error string for unresolved cross-references.
   */
  private String crossRefErrorString =
      DEFAULT_CROSS_REF_ERROR_STRING;

  /**
   * The listener for Caret changes.
   */
  CaretHighlightListener caretListener;

  /**
   * The CaretSelectionProvider for cross-reference anchors.
   */
  CrossRefSelectionProvider selectionProvider;

  /**
   * Constructor
   *
   * @param editorKit the XMLEditorKit for the toolkit
   */
  public ReferenceToolkit(XMLEditorKit editorKit) {
    // The base constructor always receives the kit, even when it is null, but everything below
    // runs only for a non-null kit. With a null kit the lists, adjusters and collectors keep their
    // bare initial state and no component listener is registered.
    super(editorKit);
    if (editorKit != null) {
      this.editorKit = editorKit;
      // This registration is what keeps caretListener and selectionProvider attached to whichever
      // component the kit currently shows. Without it the current cross-reference anchor would
      // never be updated and CrossRefSelectionProvider would never be consulted.
      editorKit.addPropertyChangeListener("component",
          new ComponentChangeListener());
      // hyperlinkList and hyperlinkableList read the same block fragment lists source. Only their
      // adjusters differ: one keeps the hyperlink anchors, the other keeps the fragments that may
      // still receive a hyperlink.
      hyperlinkList.setElementList(editorKit.getInlineToolkit().getBlockFragmentLists());
      hyperlinkListAdjuster.setInlineToolkit(editorKit.getInlineToolkit());
      hyperlinkList.setElementListAdjuster(hyperlinkListAdjuster);
      hyperlinkableList.setElementList(
          getEditorKit().getInlineToolkit().getBlockFragmentLists());
      hyperlinkableListAdjuster.setEditorKit(getEditorKit());
      // The hyperlinkable adjuster is limited to non-nested, non-empty, inline-only fragments. The
      // bookmarkable adjuster further down keeps its default settings for these three options, so
      // the two candidate lists can differ for the same document.
      hyperlinkableListAdjuster.setIncludeNested(false);
      hyperlinkableListAdjuster.setIncludeEmpty(false);
      hyperlinkableListAdjuster.setInlineOnly(true);
      hyperlinkableList.setElementListAdjuster(hyperlinkableListAdjuster);
      // hyperlinkInsertRequirement is given the hyperlinkable list. InsertHyperlinkAction
      // registers this same instance as an enabled-state requirement, so every insert-hyperlink
      // action shares it.
      hyperlinkInsertRequirement.setInlineToolkit(editorKit.getInlineToolkit());
      hyperlinkInsertRequirement.setElementList(hyperlinkableList);
      hyperlinkCollector.setEditorKit(editorKit);
      // The mode value is passed to the collector as it stands; bookmarkCollector and the
      // collectors built in both findBookmark methods use the same value.
      hyperlinkCollector.setMode(1);
      bookmarkList.setElementList(editorKit.getInlineToolkit().getBlockFragmentLists());
      bookmarkListAdjuster.setInlineToolkit(editorKit.getInlineToolkit());
      bookmarkList.setElementListAdjuster(bookmarkListAdjuster);
      bookmarkableList.setElementList(
          getEditorKit().getInlineToolkit().getBlockFragmentLists());
      bookmarkableListAdjuster.setEditorKit(getEditorKit());
      bookmarkableList.setElementListAdjuster(bookmarkableListAdjuster);
      bookmarkInsertRequirement.setInlineToolkit(editorKit.getInlineToolkit());
      bookmarkInsertRequirement.setElementList(bookmarkableList);
      bookmarkCollector.setEditorKit(editorKit);
      bookmarkCollector.setMode(1);
      bookmarkNameCollector.setEditorKit(editorKit);
      // The name collector gets a different mode from the other two collectors. Its anchor
      // descriptor, name descriptor and matcher are all filled in later, by
      // setBookmarkAnchorFormatDescriptor.
      bookmarkNameCollector.setMode(4);
    }
  }

  // Hyperlink capability /////////////////////////////////////////////////////

  /**
   * Set the hyperlink anchor nodename and create the tag format for
   * hyperlink anchor elements from it.
   *
   * @param hyperlinkAnchorNodeName a nodename, possibly null
   * @see #getHyperlinkAnchorAdditionFormat()
   * @see #getHyperlinkAnchorDeletionFormat()
   */
  public void setHyperlinkAnchorNodeName(AnchorNodeName hyperlinkAnchorNodeName) {
    // The field takes any value, including null. The tag format is replaced only for a non-null
    // nodename, so after setting null the addition and deletion formats still come from the last
    // non-null nodename.
    this.hyperlinkAnchorNodeName = hyperlinkAnchorNodeName;
    if (this.hyperlinkAnchorNodeName != null) {
      // The tag format is built from the qualified name alone; the namespace URI and local name of
      // the nodename are used only by createAnchorElement.
      hyperlinkAnchorTagFormat = new TagFormat(this.hyperlinkAnchorNodeName.getQualifiedName());
    }
  }

  /**
   * Get the hyperlink anchor nodename.
   *
   * @return a nodename, possibly null
   * @see #setHyperlinkAnchorNodeName(AnchorNodeName)
   */
  public AnchorNodeName getHyperlinkAnchorNodeName() {
    return hyperlinkAnchorNodeName;
  }

  /**
   * Get the format which adds a hyperlink anchor.
   *
   * @return the addition format, null if no hyperlink anchor nodename is set
   * @see #setHyperlinkAnchorNodeName(AnchorNodeName)
   */
  public Format getHyperlinkAnchorAdditionFormat() {
    // This stays null until a non-null hyperlink nodename has been set at least once.
    if (hyperlinkAnchorTagFormat != null) {
      return hyperlinkAnchorTagFormat.getAdditionFormat();
    } else {
      return null;
    }
  }

  /**
   * Get the format which removes a hyperlink anchor.
   *
   * @return the deletion format, null if no hyperlink anchor nodename is set
   * @see #setHyperlinkAnchorNodeName(AnchorNodeName)
   */
  public Format getHyperlinkAnchorDeletionFormat() {
    if (hyperlinkAnchorTagFormat != null) {
      return hyperlinkAnchorTagFormat.getDeletionFormat();
    } else {
      return null;
    }
  }

  /**
   * Set the hyperlink anchor id descriptor and update the lists and collectors
   * which depend on it.
   *
   * @param hyperlinkAnchorIdDescriptor a hyperlink anchor id descriptor
   * @see #getHyperlinkAnchorIdDescriptor()
   */
  public void setHyperlinkAnchorIdDescriptor(FormatSelector hyperlinkAnchorIdDescriptor) {
    // The comparison is by identity, so passing the same instance again skips the refresh. Passing
    // an equal but distinct selector still repeats all the steps below.
    if (hyperlinkAnchorIdDescriptor != this.hyperlinkAnchorIdDescriptor) {
      this.hyperlinkAnchorIdDescriptor = hyperlinkAnchorIdDescriptor;
      hyperlinkListAdjuster.setAnchorDescriptor(hyperlinkAnchorIdDescriptor);
      // Each list is refreshed only after its adjuster holds the new descriptor. Refreshing first
      // would leave the list filled with anchors found under the old descriptor.
      hyperlinkList.update();
      hyperlinkableListAdjuster.setAnchorDescriptor(hyperlinkAnchorIdDescriptor);
      hyperlinkableList.update();
      hyperlinkInsertRequirement.setAnchorDescriptor(hyperlinkAnchorIdDescriptor);
      // The requirement and the collector only take the descriptor and nothing is recomputed here.
      // Clones made earlier by createHyperlinkCollector are not updated.
      hyperlinkCollector.setAnchorDescriptor(hyperlinkAnchorIdDescriptor);
    }
  }

  /**
   * Get the hyperlink anchor id descriptor.
   *
   * @return a hyperlink anchor id descriptor, possibly null
   * @see #setHyperlinkAnchorIdDescriptor(FormatSelector)
   */
  public FormatSelector getHyperlinkAnchorIdDescriptor() {
    return hyperlinkAnchorIdDescriptor;
  }

  /**
   * Get the id value of a hyperlink anchor.
   *
   * @param anchorNode a hyperlink anchor node
   * @return the id value, or null if there is none
   * @see #setHyperlinkAnchorIdDescriptor(FormatSelector)
   */
  public String getHyperlinkAnchorIdValue(Node anchorNode) {
    // This returns the raw descriptor value, unlike getIdFromNode, which strips the "#". For
    // example, "#sec1" is returned as "#sec1", and a value with no "#" is returned unchanged.
    String idValue = null;
    if (anchorNode != null && hyperlinkAnchorIdDescriptor != null) {
      Format format = hyperlinkAnchorIdDescriptor.getFormat(anchorNode);
      // A node the descriptor gives no format for, or a format without a value, yields null rather
      // than an empty string.
      if (format != null && format.hasValue()) {
        idValue = format.getValue();
      }
    }
    return idValue;
  }

  /**
   * Get the managed list of hyperlinks.
   *
   * @return the list of hyperlinks
   */
  public ElementList getHyperlinks() {
    // The managed field itself is returned, not a new list. The ElementListRequirement in
    // HyperlinkAction.init observes exactly this instance.
    return hyperlinkList;
  }

  /**
   * Create a list of the block fragments in the document which may receive
   * a hyperlink.
   *
   * @return a list of hyperlinkables
   * @see #createHyperlinkableElementList(Node)
   */
  public ElementList createHyperlinkableElementList() {
    // A new DefaultElementList is built around the managed hyperlinkable list on each call, so
    // callers never receive the field itself.
    return new DefaultElementList(hyperlinkableList);
  }

  /**
   * Create a list of the block fragments in a node tree.
   *
   * @param rootNode the root of the node tree
   * @return a list of block fragments, null if rootNode is null
   * @see #createHyperlinkableElementList()
   */
  public ElementList createHyperlinkableElementList(Node rootNode) {
    ElementList blockFragmentLists = null;
    // A null root gives null instead of an empty list.
    if (rootNode != null) {
      InlineToolkit inlineToolkit = getEditorKit().getInlineToolkit();
      List list = new ArrayList();
      // This collects all block fragment lists under the root, with the flag passed as is. Unlike
      // the no-argument variant, no hyperlinkable adjuster is applied, so the result matches
      // createBookmarkableElementList(Node) for the same root.
      inlineToolkit.collectBlockFragmentLists(new DomFragment(rootNode),
          list, false);
      blockFragmentLists = new DefaultElementList(list, null);
    }
    return blockFragmentLists;
  }

  /**
   * Create a NodeCollector for hyperlinks.
   *
   * @return a copy of the hyperlink collector
   */
  public final NodeCollector createHyperlinkCollector() {
    // A clone is returned so the caller never holds the field that setHyperlinkAnchorIdDescriptor
    // configures.
    return (NodeCollector) hyperlinkCollector.clone();
  }

  /**
   * Get the text which is covered by a single list of reference fragments.
   *
   * @param referenceFragments an ElementList of reference fragments
   * @return the text, an empty string if the block is locked or has no
   *         text, or null if the list does not hold exactly one element
   *         or the text of a range cannot be retrieved
   */
  public String getHyperlinkText(ElementList referenceFragments) {
    String hyperlinkText = null;
    if (referenceFragments != null) {
      // Anything other than exactly one element, including an empty list, leaves the result null.
      if (referenceFragments.getSize() == 1) {
        // The single element must be a LockableElement whose entries are DOM Ranges; the casts
        // here and in the loop below depend on that.
        LockableElement fragmentList = (LockableElement) referenceFragments.getElementAt(
            0);
        BlockRange blockRange = fragmentList.getBlock();
        // A locked block returns an empty string before any range is read, so its text is never
        // exposed.
        if (blockRange != null && blockRange.isLocked()) {
          return "";
        }
        int elementCount = fragmentList.size();
        StringBuffer buffer = null;
        for (int i = 0; i < elementCount; ++i) {
          Range range = (Range) fragmentList.get(i);
          // Collapsed ranges add nothing and are skipped. For example, ranges with the text "Hel",
          // a collapsed range and "lo" join to "Hello".
          if (!range.getCollapsed()) {
            String textFromRange = DomRanges.getText(range);
            if (textFromRange == null) {
              // One unreadable range discards the text already collected, and the whole call
              // returns null.
              return null;
            } else {
              if (buffer == null) {
                buffer = new StringBuffer();
              }
              buffer.append(textFromRange);
            }
          }
        }
        // The buffer is created only when the first non-collapsed range is read. If it is still
        // null, every range was collapsed or the list was empty, and the result is "" rather than
        // null.
        if (buffer != null) {
          hyperlinkText = buffer.toString();
        } else {
          hyperlinkText = "";
        }
      }
    }
    return hyperlinkText;
  }

  // Bookmark capability //////////////////////////////////////////////////////

  /**
   * Set the format descriptor of bookmark anchors and update the lists and
   * collectors which depend on it.
   *
   * @param bookmarkAnchorFormatDescriptor a bookmark anchor descriptor
   * @see #getBookmarkAnchorFormatDescriptor()
   */
  public void setBookmarkAnchorFormatDescriptor(FormatSelector bookmarkAnchorFormatDescriptor) {
    // Unlike the hyperlink setter, the new value is compared with ObjectUtils.areEqual, not by
    // identity. The refresh order below follows the same rule: each adjuster takes the descriptor
    // before its list is updated.
    if (!ObjectUtils.areEqual(bookmarkAnchorFormatDescriptor, this.bookmarkAnchorFormatDescriptor)) {
      this.bookmarkAnchorFormatDescriptor = bookmarkAnchorFormatDescriptor;
      bookmarkListAdjuster.setAnchorDescriptor(bookmarkAnchorFormatDescriptor);
      bookmarkList.update();
      bookmarkableListAdjuster.setAnchorDescriptor(bookmarkAnchorFormatDescriptor);
      bookmarkableList.update();
      bookmarkInsertRequirement.setAnchorDescriptor(bookmarkAnchorFormatDescriptor);
      bookmarkCollector.setAnchorDescriptor(bookmarkAnchorFormatDescriptor);
      bookmarkNameCollector.setAnchorDescriptor(bookmarkAnchorFormatDescriptor);
      // The same selector is used as both the anchor descriptor and the name descriptor. The
      // selector also supplies the matcher, so the name collector finds every anchor the selector
      // matches.
      bookmarkNameCollector.setNameDescriptor(bookmarkAnchorFormatDescriptor);
      bookmarkNameCollector.setMatcher(bookmarkAnchorFormatDescriptor != null
          ? bookmarkAnchorFormatDescriptor.getMatcher() : null);
    }
  }

  /**
   * Get the format descriptor of bookmark anchors.
   *
   * @return a bookmark anchor descriptor, possibly null
   * @see #setBookmarkAnchorFormatDescriptor(FormatSelector)
   */
  public FormatSelector getBookmarkAnchorFormatDescriptor() {
    return bookmarkAnchorFormatDescriptor;
  }

  /**
   * Determine whether or not a node is a bookmark anchor.
   *
   * @param anchorNode the node to check
   * @return true if the bookmark anchor descriptor matches the node
   */
  public boolean isBookmarkAnchor(Node anchorNode) {
    // With no descriptor set, no node counts as a bookmark anchor.
    return bookmarkAnchorFormatDescriptor != null && bookmarkAnchorFormatDescriptor.matches(anchorNode);
  }

  /**
   * Find the bookmark anchor with a given name.
   *
   * @param idValue the bookmark name
   * @return the bookmark anchor, or null if none matches
   */
  public Node findBookmark(String idValue) {
    Node result = null;
    // If TextSearch.hasText rejects the name, no search is run and the result is null.
    if (TextSearch.hasText(idValue)) {
      // A fresh collector is built for each lookup, so setting a name-specific matcher here never
      // changes the shared bookmarkNameCollector.
      NodeCollector nodeCollector = new NodeCollector();
      nodeCollector.setEditorKit(editorKit);
      nodeCollector.setAnchorDescriptor(bookmarkAnchorFormatDescriptor);
      nodeCollector.setNameDescriptor(bookmarkAnchorFormatDescriptor);
      // The NamedBookmarkMatcher narrows the matches to anchors carrying this name, and findFirst
      // returns the first of them, so with duplicate names only one is found.
      nodeCollector.setMatcher(new BookmarkFormatSupport.NamedBookmarkMatcher(idValue,
          bookmarkAnchorFormatDescriptor));
      nodeCollector.setMode(1);
      result = (Node) nodeCollector.findFirst();
    }
    return result;
  }

  /**
   * Find the nearest bookmark anchor from a fragment in the given direction.
   * If none is found, the search is repeated from the other boundary of
   * the fragment.
   *
   * @param referenceFragment the fragment to search from
   * @param backward          search backward?
   * @return the bookmark anchor, or null if none was found
   * @see #findBookmark(String)
   */
  public Node findBookmark(DomFragment referenceFragment,
      boolean backward) {
    Node result = null;
    if (referenceFragment != null) {
      NodeCollector nodeCollector = new NodeCollector();
      nodeCollector.setEditorKit(editorKit);
      nodeCollector.setBackward(backward);
      nodeCollector.setAnchorDescriptor(bookmarkAnchorFormatDescriptor);
      nodeCollector.setMode(1);
      // The first search starts from the boundary that lies in the search direction and passes
      // true as its flag.
      result = (Node) nodeCollector.findFrom(
          referenceFragment.getBoundaryPoint(backward), true);
      if (result == null) {
        // The retry starts from the opposite boundary and passes false. When the fragment is
        // collapsed, as in the next and previous bookmark actions, both boundaries are the same
        // point and only the flag differs.
        result = (Node) nodeCollector.findFrom(
            referenceFragment.getBoundaryPoint(! backward), false);
      }
    }
    return result;
  }

  /**
   * Get the name value of a bookmark anchor.
   *
   * @param anchorNode a bookmark anchor
   * @return the name value, or null if there is none
   * @see #setBookmarkAnchorFormatDescriptor(FormatSelector)
   */
  public String getBookmarkAnchorValue(Node anchorNode) {
    // Like getHyperlinkAnchorIdValue, this returns the raw descriptor value, or null when the node
    // has no format or the format has no value.
    String idValue = null;
    if (anchorNode != null && bookmarkAnchorFormatDescriptor != null) {
      Format format = bookmarkAnchorFormatDescriptor.getFormat(anchorNode);
      if (format != null && format.hasValue()) {
        idValue = format.getValue();
      }
    }
    return idValue;
  }

  /**
   * Get the managed list of bookmarks.
   *
   * @return the list of bookmark anchors
   */
  public ElementList getBookmarks() {
    // The managed field itself is returned; BookmarkAction.init gives this instance to its
    // ElementListRequirement.
    return bookmarkList;
  }

  /**
   * Create a NodeCollector for bookmarks.
   *
   * @return a copy of the bookmark collector
   * @see #createBookmarkNameCollector()
   */
  public final NodeCollector createBookmarkCollector() {
    // A clone is returned rather than the field, which setBookmarkAnchorFormatDescriptor
    // configures.
    return (NodeCollector) bookmarkCollector.clone();
  }

  /**
   * Create a NodeCollector for bookmark names.
   *
   * @return a copy of the bookmark name collector
   * @see #createBookmarkCollector()
   */
  public final NodeCollector createBookmarkNameCollector() {
    // A clone is returned for the same reason; the field's matcher is the descriptor's matcher and
    // is not narrowed to a name.
    return (NodeCollector) bookmarkNameCollector.clone();
  }

  /**
   * Create a list of the block fragments in the document which may receive
   * a bookmark.
   *
   * @return a list of bookmarkables
   * @see #createBookmarkableElementList(Node)
   */
  public ElementList createBookmarkableElementList() {
    // A new DefaultElementList is built around the managed bookmarkable list on each call.
    return new DefaultElementList(bookmarkableList);
  }

  /**
   * Create a list of the block fragments in a node tree.
   *
   * @param rootNode the root of the node tree
   * @return a list of block fragments, null if rootNode is null
   * @see #createBookmarkableElementList()
   */
  public ElementList createBookmarkableElementList(Node rootNode) {
    ElementList blockFragmentLists = null;
    // A null root gives null.
    if (rootNode != null) {
      InlineToolkit inlineToolkit = getEditorKit().getInlineToolkit();
      List list = new ArrayList();
      // This gathers all block fragment lists of the tree, with no bookmarkable adjuster applied.
      inlineToolkit.collectBlockFragmentLists(new DomFragment(rootNode),
          list, false);
      blockFragmentLists = new DefaultElementList(list, null);
    }
    return blockFragmentLists;
  }

  // Cross-reference capability ///////////////////////////////////////////////

  /**
   * Set the cross-reference anchor nodename.
   *
   * @param crossRefAnchorNodeName a nodename, possibly null
   * @see #setCrossRefAnchorIdDescriptor(FormatSelector)
   */
  public void setCrossRefAnchorNodeName(AnchorNodeName crossRefAnchorNodeName) {
    // The nodename is stored without an event and without refreshing the current anchor. The
    // current anchor is recomputed only at the next caret change.
    this.crossRefAnchorNodeName = crossRefAnchorNodeName;
  }

  /**
   * Get the cross-reference anchor nodename.
   *
   * @return a nodename, possibly null
   * @see #setCrossRefAnchorNodeName(AnchorNodeName)
   */
  public AnchorNodeName getCrossRefAnchorNodeName() {
    return crossRefAnchorNodeName;
  }

  /**
   * Set the cross-reference anchor id descriptor.
   *
   * @param crossRefAnchorIdDescriptor a cross-reference anchor id descriptor
   * @see #getCrossRefAnchorIdDescriptor()
   */
  public void setCrossRefAnchorIdDescriptor(FormatSelector crossRefAnchorIdDescriptor) {
    // The descriptor is stored without an event. It takes effect on the next call to
    // getCrossRefAnchorId, getCrossRefElement, getAnchorFormat or createAnchor.
    this.crossRefAnchorIdDescriptor = crossRefAnchorIdDescriptor;
  }

  /**
   * Get the cross-reference anchor id descriptor.
   *
   * @return a cross-reference anchor id descriptor, possibly null
   * @see #setCrossRefAnchorIdDescriptor(FormatSelector)
   */
  public FormatSelector getCrossRefAnchorIdDescriptor() {
    return crossRefAnchorIdDescriptor;
  }

  /**
   * Set the string which is displayed for unresolved cross-references.
   *
   * @param crossRefErrorString the error string, possibly null
   * @see #getCrossRefErrorString()
   */
  public void setCrossRefErrorString(String crossRefErrorString) {
    // Nothing happens when the new string equals the old one, null included.
    if (! ObjectUtils.areEqual(crossRefErrorString, this.crossRefErrorString)) {
      String oldValue = this.crossRefErrorString;
      this.crossRefErrorString = crossRefErrorString;
      // The view root is updated before the event fires, so listeners of crossRefErrorString
      // already find the component showing the new string.
      updateErrorString();
      firePropertyChange(CROSS_REF_ERROR_STRING_PROPERTY, oldValue, this.crossRefErrorString);
    }
  }

  /**
   * Get the string which is displayed for unresolved cross-references.
   *
   * @return the error string, possibly null
   * @see #setCrossRefErrorString(String)
   */
  public String getCrossRefErrorString() {
    return crossRefErrorString;
  }

  /**
   * Pass the error string to the view root of the current component, if any.
   */
  final void updateErrorString() {
    // Any failure while reaching the view root is logged and swallowed. This lets
    // setCrossRefErrorString still fire its event and lets the component listener finish its
    // switch.
    try {
      JXMLComponent component = getComponent();
      // With no component yet, the string is only kept in the field; ComponentChangeListener
      // passes it on once a component arrives.
      if (component != null) {
        component.getViewRoot().getTargetTextErrorString().setValue(
            crossRefErrorString);
      }
    } catch (Throwable ex) {
      getLog().throwable(ex);
    }
  }

  /**
   * Set the current cross-reference anchor.
   *
   * @param anchor a cross-reference anchor, possibly null
   */
  void setCurrentCrossRefAnchor(Node anchor) {
    // The anchor is compared by identity; an unchanged anchor fires nothing.
    if (anchor != this.currentCrossRefAnchor) {
      Node oldAnchor = this.currentCrossRefAnchor;
      // The field is set before either event fires, so listeners of the has-property already see
      // the new anchor through getCurrentCrossRefAnchor.
      this.currentCrossRefAnchor = anchor;
      try {
        // The boolean property is updated and fired before the anchor event. A failure in its
        // listeners is logged so that CURRENT_CROSS_REF_ANCHOR_PROPERTY still fires.
        setHasCurrentCrossRefAnchor(this.currentCrossRefAnchor != null);
      } catch (Throwable ex) {
        getLog().throwable(ex);
      }
      firePropertyChange(CURRENT_CROSS_REF_ANCHOR_PROPERTY, oldAnchor, anchor);
    }
  }

  /**
   * Get the current cross-reference anchor.
   *
   * @return a cross-reference anchor, possibly null
   * @see #setCurrentCrossRefAnchor(Node)
   */
  public Node getCurrentCrossRefAnchor() {
    return currentCrossRefAnchor;
  }

  /**
   * Find the cross-reference anchor at the caret position or selection.
   * For a caret without selection, the fragment before the dot is checked
   * first, then the fragment after it. For a selection within one paragraph,
   * the first node of the selected fragment is checked.
   *
   * @return the cross-reference anchor, possibly null.
   * @see #isCrossRefAnchor(Node)
   */
  Node findCurrentCrossRefAnchor() {
    Node currentAnchor = null;
    Caret caret = getCaret();
    // A caret that has neither a plain dot nor a selection yields null.
    if (caret.hasDotOnly()) {
      DomPosition dot = caret.getDot();
      BlockRange dotBlock = caret.getDotBlock();
      // A dot outside any block yields null.
      if (dotBlock != null) {
        // Try before ...
        DomFragment prevFragment = dotBlock.getFragmentBefore(dot);
        if (prevFragment != null) {
          Node node = prevFragment.getNode();
          if (isCrossRefAnchor(node)) {
            currentAnchor = node;
          }
        }
        // Try after, if necessary ...
        if (currentAnchor == null) {
          DomFragment nextFragment = dotBlock.getFragmentAfter(dot);
          if (nextFragment != null) {
            Node node = nextFragment.getNode();
            if (isCrossRefAnchor(node)) {
              currentAnchor = node;
            }
          }
        }
      }
    } else if (caret.hasSelection()) {
      DomFragment selectionSource1 = caret.getSelectionStartElement();
      DomFragment selectionSource2 = caret.getSelectionEndElement();
      // Both ends of the selection must be paragraphs and the same block. A selection that spans
      // blocks yields null, which makes the cast to BlockRange below hold.
      if (editorKit.isParagraph(selectionSource1) &&
          editorKit.isParagraph(selectionSource2) &&
          selectionSource1.isSameRange((Range) selectionSource2)) {
        BlockRange blockRange = (BlockRange) selectionSource1;
        DomFragment selectedRange = caret.getSelection();
        // The selection's start and end are mapped to the block's fragments. The anchor counts
        // only when both map to the same fragment, meaning the selection lies inside a single
        // fragment.
        DomFragment startFragment = blockRange.getFragmentFrom(
            selectedRange.getStartContainer(),
            selectedRange.getStartOffset());
        DomFragment endFragment = blockRange.getFragmentTo(selectedRange.getEndContainer(),
            selectedRange.
            getEndOffset());
        if (startFragment != null && endFragment != null &&
            startFragment.isSameRange((Range) endFragment)) {
          // Only the first node of the fragment is checked ...
          Node node = startFragment.getFirstNode();
          if (isCrossRefAnchor(node)) {
            currentAnchor = node;
          }
        }
      }
    }
    return currentAnchor;
  }

  /**
   * Set the property which reports that a cross-reference anchor is current.
   *
   * @param hasCrossReferenceAnchor must be true if the current anchor is non-null
   */
  private void setHasCurrentCrossRefAnchor(boolean hasCrossReferenceAnchor) {
    // The value changes only when it differs, so the old value sent with the event is always the
    // negation of the new one.
    if (hasCrossReferenceAnchor != this.hasCurrentCrossRefAnchor) {
      this.hasCurrentCrossRefAnchor = hasCrossReferenceAnchor;
      firePropertyChange(HAS_CURRENT_CROSS_REF_ANCHOR_PROPERTY, ! this.hasCurrentCrossRefAnchor, this.hasCurrentCrossRefAnchor);
    }
  }

  /**
   * Is there currently a cross-reference anchor?
   *
   * @return  true if there is a current cross-reference anchor, otherwise false
   */
  public boolean getHasCurrentCrossRefAnchor() {
    return hasCurrentCrossRefAnchor;
  }

  /**
   * Determine whether or not the node is a cross-reference anchor or a
   * hyperlink anchor with a "#" id.
   *
   * @param anchorNode the node to be evaluated
   * @return true if anchorNode is a recognized cross-reference, otherwise false.
   * @see #getCrossRefHyperlinkType(Node)
   */
  public final boolean isCrossRefAnchor(Node anchorNode) {
    boolean isCrossRef = false;
    if (anchorNode != null) {
      // A node that matches the cross-reference nodename counts regardless of its id. A hyperlink
      // counts only when isHyperlinkAnchor accepts it.
      if (crossRefAnchorNodeName != null && crossRefAnchorNodeName.matches(anchorNode)) {
        isCrossRef = true;
      } else if (isHyperlinkAnchor(anchorNode)) {
        isCrossRef = true;
      }
    }
    return isCrossRef;
  }

  /**
   * Determine the cross-reference type of a node.
   *
   * @param xrefNode the node to be analyzed.
   * @return one of CROSS_REF_NONE, CROSS_REF_ANCHOR, CROSS_REF_IN_HYPERLINK
   *         and CROSS_REF_HYPERLINK
   * @see #isCrossRefAnchor(Node)
   * @see #isValidCrossRefHyperlinkType(int)
   */
  public final int getCrossRefHyperlinkType(Node xrefNode) {
    int type = CROSS_REF_NONE;
    if (xrefNode != null) {
      // The cross-reference nodename is checked first, so a node matching both nodenames is
      // classified from its ancestors, never as CROSS_REF_HYPERLINK.
      if (crossRefAnchorNodeName != null && crossRefAnchorNodeName.matches(xrefNode)) {
        if (hyperlinkAnchorNodeName != null) {
          Node parent = xrefNode.getParentNode();
          // Only inline ancestors are walked, so a hyperlink beyond the first non-inline ancestor
          // is not considered.
          while (editorKit.isInline(parent)) {
            // The nearest hyperlink-named ancestor decides the type, and the walk stops there. For
            // example, an ancestor with id "#sec1" gives CROSS_REF_IN_HYPERLINK, while an ancestor
            // with id "page" gives CROSS_REF_ANCHOR.
            if (hyperlinkAnchorNodeName.matches(parent)) {
              if (hasHashId(parent)) {
                type = CROSS_REF_IN_HYPERLINK;
              } else {
                type = CROSS_REF_ANCHOR;
              }
              break;
            }
            parent = parent.getParentNode();
          }
          // If no enclosing hyperlink is found, the node is still a plain cross-reference anchor.
          if (type == CROSS_REF_NONE) {
            type = CROSS_REF_ANCHOR;
          }
        } else {
          type = CROSS_REF_ANCHOR;
        }
      } else if (isHyperlinkAnchor(xrefNode)) {
        // A hyperlink-named node is CROSS_REF_HYPERLINK only when it is empty and has a "#" id;
        // otherwise the result stays CROSS_REF_NONE.
        type = CROSS_REF_HYPERLINK;
      }
    }
    return type;
  }

  /**
   * Get the id which a cross-reference node refers to, without the leading "#".
   *
   * @param crossRefNode any node
   * @return the id, or null if none was found
   * @see #getCrossRefElement(Node)
   */
  public String getCrossRefAnchorId(Node crossRefNode) {
    String idValue = null;
    if (crossRefNode != null) {
      // The descriptor is chosen by the kind of node. A node that is neither kind has no
      // descriptor, and the result is null.
      FormatSelector descriptor = getCrossRefAnchorDescriptor(crossRefNode);
      if (descriptor != null) {
        idValue = getIdFromNode(crossRefNode, descriptor);
      }
    }
    return idValue;
  }

  /**
   * Get the element which is referenced by a cross-reference node.
   *
   * @param crossRefNode a cross-reference node
   * @return the referenced element, as returned by the id manager
   * @see #getCrossRefAnchorId(Node)
   */
  public Range getCrossRefElement(Node crossRefNode) {
    // The id comes from getCrossRefAnchorId, so it is used without its "#" when looked up in the
    // kit's id manager.
    return editorKit.getIdManager().getElementForId(getCrossRefAnchorId(crossRefNode));
  }

  /**
   * Determine whether or not a number is a valid cross-reference type
   * other than CROSS_REF_NONE.
   *
   * @param hyperlinkType the type to be checked
   * @return true if hyperlinkType is valid, otherwise false
   * @see #getCrossRefHyperlinkType(Node)
   */
  public static final boolean isValidCrossRefHyperlinkType(int hyperlinkType) {
    // The check relies on the three types being consecutive, from 1 to 3. Adding a type outside
    // that run requires changing these bounds.
    return hyperlinkType >= CROSS_REF_ANCHOR &&
        hyperlinkType <= CROSS_REF_HYPERLINK;
  }

  /**
   * Get the format for a "#"-prefixed id from the descriptor which applies
   * to an anchor node.
   *
   * @return the format, possibly null
   */
  final Format getAnchorFormat(Node anchorNode, String idValue) {
    Format format = null;
    if (anchorNode != null) {
      // The descriptor is chosen as in getCrossRefAnchorId. For a node that is neither kind,
      // getFormatForId receives null and returns null.
      FormatSelector descriptor = getCrossRefAnchorDescriptor(anchorNode);
      format = getFormatForId(descriptor, idValue);
    }
    return format;
  }

  final Format getFormatForId(FormatSelector descriptor, String idValue) {
    Format format = null;
    if (descriptor != null) {
      // The id is stored with a leading "#": for example, idValue "sec1" asks the descriptor for
      // the format of "#sec1". This is the inverse of getIdFromNode.
      format = descriptor.getFormatForValue("#" + idValue);
    }
    return format;
  }

  /**
   * Get the id descriptor which applies to an anchor: the cross-reference
   * descriptor for cross-reference anchors, the hyperlink descriptor for
   * hyperlink anchors, otherwise null.
   */
  private final FormatSelector getCrossRefAnchorDescriptor(Node anchorNode) {
    FormatSelector descriptor = null;
    // The cross-reference nodename takes precedence over the hyperlink test, as it does in
    // isCrossRefAnchor and getCrossRefHyperlinkType.
    if (crossRefAnchorNodeName != null && crossRefAnchorNodeName.matches(anchorNode)) {
      descriptor = crossRefAnchorIdDescriptor;
    } else if (isHyperlinkAnchor(anchorNode)) {
      descriptor = hyperlinkAnchorIdDescriptor;
    }
    return descriptor;
  }

  /**
   * Get the nearest inline hyperlink anchor enclosing a cross-reference anchor,
   * if it refers to the same id.
   *
   * @param crossRefNode the cross-reference anchor
   * @return the enclosing hyperlink anchor, or null
   * @see #getCrossRefHyperlinkType(Node)
   */
  final Node getParentHyperlinkOf(Node crossRefNode) {
    Node parent = null;
    // All four settings must be present; if any is missing, the result is null without any walk.
    if (crossRefAnchorNodeName != null && crossRefAnchorNodeName.matches(crossRefNode) &&
        hyperlinkAnchorNodeName != null && hyperlinkAnchorIdDescriptor != null) {
      Node grandparent = crossRefNode.getParentNode();
      while (editorKit.isInline(grandparent)) {
        // The first hyperlink-named inline ancestor ends the search whether or not its id matches,
        // so an outer matching hyperlink is never reached.
        if (hyperlinkAnchorNodeName.matches(grandparent)) {
          // Both ids are compared without their "#", with the flag passed to TextSearch.areEqual
          // as is. For example, a hyperlink "#sec1" around a cross-reference "#sec1" is returned,
          // while a hyperlink "#sec2" gives null.
          if (TextSearch.areEqual(
                  getIdFromNode(grandparent, hyperlinkAnchorIdDescriptor),
                  getIdFromNode(crossRefNode, crossRefAnchorIdDescriptor),
                  false)) {
            parent = grandparent;
          }
          break;
        }
        grandparent = grandparent.getParentNode();
      }
    }
    return parent;
  }

  /**
   * Is the node an empty hyperlink anchor with a "#" id?
   */
  final private boolean isHyperlinkAnchor(Node anchorNode) {
    // Only an element without children counts. A hyperlink wrapping text or a cross-reference
    // element is never itself a cross-reference, even with a "#" id.
    return ! anchorNode.hasChildNodes() && hyperlinkAnchorNodeName != null &&
        hyperlinkAnchorNodeName.matches(anchorNode) &&
        hasHashId(anchorNode);
  }

  final private boolean hasHashId(Node anchorNode) {
    if (hyperlinkAnchorIdDescriptor != null) {
      Format format = hyperlinkAnchorIdDescriptor.getFormat(anchorNode);
      if (format != null && format.hasValue()) {
        // Leading whitespace is ignored, so " #sec1" counts as a "#" id just as "#sec1" does.
        return format.getValue().trim().startsWith("#");
      }
    }
    return false;
  }

  /**
   * Get the id value of a node without the leading "#".
   *
   * @param anchorNode an anchor node
   * @param descriptor the id descriptor to read the value with
   * @return the id, or null if the value does not start with "#" or has
   *         nothing after it
   */
  private final String getIdFromNode(Node anchorNode, FormatSelector descriptor) {
    String idValue = null;
    Format format = descriptor.getFormat(anchorNode);
    if (format != null && format.hasValue()) {
      // The value is trimmed before the "#" test, matching hasHashId. For example, " #sec1 " gives
      // "sec1", "#" alone gives null, and "sec1" without "#" gives null.
      idValue = format.getValue().trim();
      if (idValue.startsWith("#")) {
        if (idValue.length() > 1) {
          idValue = idValue.substring(1);
        } else {
          idValue = null;
        }
      } else {
        idValue = null;
      }
    }
    return idValue;
  }

  /**
   * Create the elements for a cross-reference of the given type.
   *
   * @param type          CROSS_REF_ANCHOR, CROSS_REF_IN_HYPERLINK or CROSS_REF_HYPERLINK
   * @param nameValue     the id to refer to; nothing is created if it is empty
   * @param insertionNode the node used to create the elements
   * @return the created elements, or null
   */
  final CreatedAnchor createAnchor(int type, String nameValue,
      Node insertionNode) {
    CreatedAnchor createdElements = null;
    // Any type other than the three handled cases, CROSS_REF_NONE included, returns null.
    switch (type) {
      case CROSS_REF_ANCHOR:
        // Every element created here gets "#" plus nameValue through its own id descriptor, so the
        // cross-reference and its hyperlink refer to the same id.
        Element xrefNode = createAnchorElement(crossRefAnchorNodeName, nameValue,
            insertionNode, crossRefAnchorIdDescriptor);
        if (xrefNode != null) {
          createdElements = new CreatedAnchor(xrefNode, null);
        }
        break;
      case CROSS_REF_IN_HYPERLINK:
        // The hyperlink is created first and the cross-reference is placed inside it. This is the
        // nesting that getCrossRefHyperlinkType later reports as CROSS_REF_IN_HYPERLINK, provided
        // the hyperlink's id starts with "#".
        Element linkNode = createAnchorElement(hyperlinkAnchorNodeName, nameValue,
            insertionNode, hyperlinkAnchorIdDescriptor);
        if (linkNode != null) {
          Element xrefNode2 = createAnchorElement(crossRefAnchorNodeName, nameValue,
              insertionNode, crossRefAnchorIdDescriptor);
          // If the inner cross-reference cannot be created, the hyperlink already built is dropped
          // and the result is null, so no half-built pair is returned.
          if (xrefNode2 != null) {
            linkNode.appendChild(xrefNode2);
            // The cross-reference comes first and its enclosing hyperlink second. For the other
            // types the second slot is null.
            createdElements = new CreatedAnchor(xrefNode2, linkNode);
          }
        }
        break;
      case CROSS_REF_HYPERLINK:
        Element linkNode3 = createAnchorElement(hyperlinkAnchorNodeName, nameValue,
            insertionNode, hyperlinkAnchorIdDescriptor);
        if (linkNode3 != null) {
          createdElements = new CreatedAnchor(linkNode3, null);
        }
        break;
    }
    return createdElements;
  }

  /**
   * Create an anchor element for the nodename and apply the "#"-prefixed id
   * format to it.
   */
  final private Element createAnchorElement(AnchorNodeName nodeName,
      String nameValue, Node insertionNode,
      FormatSelector idDescriptor) {
    Element xrefElement = null;
    // A name that TextSearch.hasText rejects yields no element at all.
    if (TextSearch.hasText(nameValue)) {
      // The insertion node is passed along with the qualified name, namespace URI and local name
      // of the nodename.
      xrefElement = DomUtils.createElement(
          insertionNode, nodeName.getQualifiedName(), nodeName.getNamespaceUri(),
          nodeName.getLocalName());
      if (xrefElement != null) {
        Format format = getFormatForId(idDescriptor, nameValue);
        // An element whose descriptor offers no format for the id is discarded, so every element
        // returned carries the "#" id.
        if (format != null) {
          format.applyTo(xrefElement);
        } else {
          xrefElement = null;
        }
      }
    }
    return xrefElement;
  }

  // PropertyChangeListener methods ///////////////////////////////////////////////////////////////

  /**
   * Moves the caret listener and the selection provider from the old to the
   * new component and passes the error string to the new component.
   */
  final class ComponentChangeListener implements PropertyChangeListener {
    /**
     * @param event the PropertyChangeEvent which indicates modification
     *              of some bound property in the object
     */
    public void propertyChange(PropertyChangeEvent event) {
      // The event values are cast to JXMLComponent, so the "component" property must carry
      // components or null.
      JXMLComponent oldValue = (JXMLComponent)event.getOldValue();
      JXMLComponent newValue = (JXMLComponent)event.getNewValue();
      // The listener and the provider are detached from the old caret before being attached to the
      // new one, so they only ever serve one component.
      if (oldValue != null) {
        Caret caret = oldValue.getCaret();
        caret.removeCaretListener(caretListener);
        CaretSelectionManager manager = (CaretSelectionManager) caret.
            getSelectionManager();
        manager.removeSelectionProvider(selectionProvider);
      }
      if (newValue != null) {
        Caret caret = newValue.getCaret();
        // The listener and the provider are created on first use and reused across later component
        // switches.
        if (caretListener == null) {
          caretListener = new CaretHighlightListener();
        }
        caret.addCaretListener(caretListener);
        if (selectionProvider == null) {
          selectionProvider = new CrossRefSelectionProvider();
        }
        CaretSelectionManager manager = (CaretSelectionManager) caret.
            getSelectionManager();
        manager.addSelectionProvider(selectionProvider);
        // The error string is pushed only after the caret wiring is complete. A failure there is
        // logged inside updateErrorString.
        updateErrorString();
      }
      else {
        // With no new component, both fields are cleared, so the next component receives fresh
        // instances.
        caretListener = null;
        selectionProvider = null;
      }
    }
  }

  // Hyperlink actions ////////////////////////////////////////////////////////

  /**
   * A base class for hyperlink actions.
   */
  public static class HyperlinkAction extends DefaultXMLAction {
    /**
     * The ActionCategory for the hyperlink requirement.
     */
    private ActionCategory category;

    /**
     * An ElementListRequirement for the list of hyperlinks.
     */
    private ElementListRequirement hyperlinkRequirement;

    /**
     * Constructor
     *
     * @param shortName the short name to be used to identify the action
     * @param global    is the action global?
     * @param editorKit the XMLEditorKit which administrates the action
     * @param longName  the long name
     * @param category  the category for the hyperlink requirement
     */
    public HyperlinkAction(String shortName, boolean global,
        XMLEditorKit editorKit, String longName, ActionCategory category) {
      super(shortName, global, editorKit, longName, 39);
      // The category is only stored here; init places it on the requirement it creates.
      this.category = category;
    }

    /**
     * Prepare the DefaultXMLAction to be used by the application.
     */
    public void init() {
      super.init();
      // The null check keeps a repeated init from registering a second requirement. The
      // requirement observes the toolkit's live hyperlink list under the stored category.
      if (hyperlinkRequirement == null) {
        hyperlinkRequirement = new ElementListRequirement();
        hyperlinkRequirement.setElementList(getHyperlinks());
        hyperlinkRequirement.setCategory(category);
        addEnabledStateRequirement(hyperlinkRequirement);
      }
    }

    /**
     * Release the requirement registered by init.
     */
    public void release() {
      super.release();
      // The requirement is removed and then stripped of its list and category before the field is
      // cleared, so a later init builds and registers a new one.
      if (hyperlinkRequirement != null) {
        removeEnabledStateRequirement(hyperlinkRequirement);
        hyperlinkRequirement.setElementList(null);
        hyperlinkRequirement.setCategory(null);
        hyperlinkRequirement = null;
      }
    }

    /**
     * Get the list of hyperlinks retrieved from the associated ReferenceToolkit.
     *
     * @return the list of hyperlinks, null if there is no ReferenceToolkit
     * @see #getReferenceToolkit()
     */
    protected ElementList getHyperlinks() {
      // An action without a toolkit gets a null list.
      ElementList hyperlinkList = null;
      ReferenceToolkit toolkit = getReferenceToolkit();
      if (toolkit != null) {
        hyperlinkList = toolkit.getHyperlinks();
      }
      return hyperlinkList;
    }

  }

  /**
   * Insert a hyperlink.
   */
  public static class InsertHyperlinkAction extends DefaultXMLAction {
    /**
     * Constructor
     *
     * @param shortName the short name to be used to identify the action
     * @param global    is the action global?
     * @param editorKit the XMLEditorKit which administrates the action
     * @param longName  the long name
     */
    public InsertHyperlinkAction(String shortName, boolean global,
        XMLEditorKit editorKit, String longName) {
      super(shortName, global, editorKit, longName, 39);
    }

    /**
     * Prepare the DefaultXMLAction to be used by the application.
     */
    public void init() {
      super.init();
      // The requirement belongs to the toolkit and is shared, not owned by the action. Both init
      // and release reach it through getReferenceToolkit, so a toolkit must be present at both
      // times.
      addEnabledStateRequirement(
          getReferenceToolkit().hyperlinkInsertRequirement);
    }

    /**
     * Release the requirement registered by init.
     */
    public void release() {
      super.release();
      removeEnabledStateRequirement(
          getReferenceToolkit().hyperlinkInsertRequirement);
    }

  }

  /**
   * Change an existing hyperlink.
   */
  public static class ChangeHyperlinkAction extends HyperlinkAction {
    /**
     * Constructor
     *
     * @param shortName the short name to be used to identify the action
     * @param global    is the action global?
     * @param editorKit the XMLEditorKit which administrates the action
     * @param longName  the long name
     */
    public ChangeHyperlinkAction(String shortName, boolean global,
        XMLEditorKit editorKit, String longName) {
      // The change action hands ActionCategory.EXACTLY_ONE to the hyperlink requirement built in
      // init.
      super(shortName, global, editorKit, longName, ActionCategory.EXACTLY_ONE);
    }

    /**
     * Get the current hyperlink, if the hyperlink list holds exactly one.
     *
     * @see #getHyperlinks()
     */
    public Node getCurrentHyperlink() {
      Node hyperlink = null;
      ElementList hyperlinks = getHyperlinks();
      // The size is checked here as well, so the method returns null for an empty list or several
      // hyperlinks whatever the enabled state is.
      if (hyperlinks != null
          && hyperlinks.getSize() == 1) {
        hyperlink = (Node) hyperlinks.getElementAt(0);
      }
      return hyperlink;
    }

  }

  /**
   * Select the current hyperlink.
   */
  public static class SelectHyperlinkAction extends HyperlinkAction {
    /**
     * Constructor
     *
     * @param shortName the short name to be used to identify the action
     * @param global    is the action global?
     * @param editorKit the XMLEditorKit which administrates the action
     * @param longName  the long name
     */
    public SelectHyperlinkAction(String shortName, boolean global,
        XMLEditorKit editorKit, String longName) {
      super(shortName, global, editorKit, longName, ActionCategory.EXACTLY_ONE);
    }

    /**
     * Select the hyperlink node, if there is exactly one.
     */
    protected void actionPerformedImpl(ActionEvent actionEvent) {
      ElementList hyperlinks = getHyperlinks();
      Caret caret = getCaret();
      // Selection happens only when there is a caret and exactly one hyperlink; the node is handed
      // to the caret's selectNode.
      if (hyperlinks != null &&
          caret != null &&
          hyperlinks.getSize() == 1) {
        Node hyperlink = (Node) hyperlinks.getElementAt(0);
        caret.selectNode(hyperlink);
      }
    }

  }

  /**
   * Open the target of the current hyperlink.
   */
  public static class OpenHyperlinkAction extends HyperlinkAction {
    /**
     * Constructor
     *
     * @param shortName the short name to be used to identify the action
     * @param global    is the action global?
     * @param editorKit the XMLEditorKit which administrates the action
     * @param longName  the long name
     */
    public OpenHyperlinkAction(String shortName, boolean global,
        XMLEditorKit editorKit, String longName) {
      super(shortName, global, editorKit, longName, ActionCategory.EXACTLY_ONE);
    }

    /**
     * Open the id value of the hyperlink, if there is exactly one.
     */
    protected void actionPerformedImpl(ActionEvent actionEvent) {
      ElementList hyperlinks = getHyperlinks();
      ReferenceToolkit toolkit = getReferenceToolkit();
      if (hyperlinks.getSize() == 1 &&
          toolkit != null) {
        Node node = (Node) hyperlinks.getElementAt(0);
        // The raw descriptor value, including any leading "#", is what ObjectUtils.open receives.
        String hyperlinkAddress = toolkit.getHyperlinkAnchorIdValue(
            node);
        ObjectUtils.open(hyperlinkAddress);
      }
    }

  }

  /**
   * Copy the id value of the current hyperlink to the system clipboard.
   */
  public static class CopyHyperlinkAction extends HyperlinkAction {
    /**
     * Constructor
     *
     * @param shortName the short name to be used to identify the action
     * @param global    is the action global?
     * @param editorKit the XMLEditorKit which administrates the action
     * @param longName  the long name
     */
    public CopyHyperlinkAction(String shortName, boolean global,
        XMLEditorKit editorKit, String longName) {
      super(shortName, global, editorKit, longName, ActionCategory.EXACTLY_ONE);
    }

    /**
     * Copy the id value of the hyperlink as plain text, if there is exactly one.
     */
    protected void actionPerformedImpl(ActionEvent actionEvent) {
      ElementList hyperlinks = getHyperlinks();
      ReferenceToolkit toolkit = getReferenceToolkit();
      Clipboard clipboard = getClipboard();
      if (hyperlinks.getSize() == 1 &&
          toolkit != null &&
          clipboard != null) {
        // The raw id value is copied as "text/plain" with no clipboard owner. A hyperlink without
        // a value leaves the clipboard untouched.
        String hyperlinkAddress = toolkit.getHyperlinkAnchorIdValue(
            (Node) hyperlinks.getElementAt(0));
        if (hyperlinkAddress != null) {
          clipboard.setContents(
              new TextTransfer(hyperlinkAddress, "text/plain"),
              null);
        }
      }
    }

    private Clipboard getClipboard() {
      Clipboard clipboard = null;
      // The clipboard is the system clipboard of the default AWT toolkit.
      Toolkit systemToolkit = Toolkit.getDefaultToolkit();
      if (systemToolkit != null) {
        clipboard = systemToolkit.getSystemClipboard();
      }
      return clipboard;
    }
  }

  /**
   * Remove the current hyperlink.
   */
  public static class RemoveHyperlinkAction extends HyperlinkAction {

    /**
     * Constructor
     *
     * @param shortName the short name to be used to identify the action
     * @param global    is the action global?
     * @param editorKit the XMLEditorKit which administrates the action
     * @param longName  the long name
     */
    public RemoveHyperlinkAction(String shortName, boolean global,
        XMLEditorKit editorKit, String longName) {
      super(shortName, global, editorKit, longName, ActionCategory.EXACTLY_ONE);
    }
  }

  // Bookmark actions /////////////////////////////////////////////////////////

  /**
   * A base class for bookmark actions.
   */
  public static class BookmarkAction extends DefaultXMLAction {
    /**
     * The ActionCategory for the bookmark requirement.
     */
    private ActionCategory category;

    /**
     * An ElementListRequirement for the list of bookmarks.
     */
    private ElementListRequirement bookmarkRequirement;

    /**
     * Constructor
     *
     * @param shortName the short name to be used to identify the action
     * @param global    is the action global?
     * @param editorKit the XMLEditorKit which administrates the action
     * @param longName  the long name
     * @param category  the category for the bookmark requirement
     */
    public BookmarkAction(String shortName, boolean global,
        XMLEditorKit editorKit, String longName, ActionCategory category) {
      // The bookmark base action mirrors HyperlinkAction, but its requirement observes the
      // toolkit's bookmark list instead.
      super(shortName, global, editorKit, longName, 39);
      this.category = category;
    }

    /**
     * Prepare the DefaultXMLAction to be used by the application.
     */
    public void init() {
      super.init();
      // As in HyperlinkAction, the null check prevents a second registration when init runs twice.
      if (bookmarkRequirement == null) {
        bookmarkRequirement = new ElementListRequirement();
        bookmarkRequirement.setElementList(getBookmarkList());
        bookmarkRequirement.setCategory(category);
        addEnabledStateRequirement(bookmarkRequirement);
      }
    }

    /**
     * Release the requirement registered by init.
     */
    public void release() {
      super.release();
      // The requirement is removed and emptied, then dropped, so the next init starts over.
      if (bookmarkRequirement != null) {
        removeEnabledStateRequirement(bookmarkRequirement);
        bookmarkRequirement.setElementList(null);
        bookmarkRequirement.setCategory(null);
        bookmarkRequirement = null;
      }
    }

    /**
     * Get the list of bookmarks retrieved from the associated ReferenceToolkit.
     *
     * @return the list of bookmarks, null if there is no ReferenceToolkit
     * @see #getReferenceToolkit()
     */
    protected ElementList getBookmarkList() {
      // An action without a toolkit gets a null list.
      ElementList bookmarkList = null;
      ReferenceToolkit toolkit = getReferenceToolkit();
      if (toolkit != null) {
        bookmarkList = toolkit.getBookmarks();
      }
      return bookmarkList;
    }

  }

  /**
   * Insert a bookmark.
   */
  public static class InsertBookmarkAction extends DefaultXMLAction {
    /**
     * Constructor
     *
     * @param shortName the short name to be used to identify the action
     * @param global    is the action global?
     * @param editorKit the XMLEditorKit which administrates the action
     * @param longName  the long name
     */
    public InsertBookmarkAction(String shortName, boolean global,
        XMLEditorKit editorKit, String longName) {
      super(shortName, global, editorKit, longName, 39);
    }

    /**
     * Prepare the DefaultXMLAction to be used by the application.
     */
    public void init() {
      super.init();
      // The action registers the toolkit's shared bookmarkInsertRequirement, which observes the
      // bookmarkable list. A toolkit is needed in both init and release.
      addEnabledStateRequirement(
          getReferenceToolkit().bookmarkInsertRequirement);
    }

    /**
     * Release the requirement registered by init.
     */
    public void release() {
      super.release();
      removeEnabledStateRequirement(
          getReferenceToolkit().bookmarkInsertRequirement);
    }
  }

  /**
   * Change an existing bookmark.
   */
  public static class ChangeBookmarkAction extends BookmarkAction {
    /**
     * Constructor
     *
     * @param shortName the short name to be used to identify the action
     * @param global    is the action global?
     * @param editorKit the XMLEditorKit which administrates the action
     * @param longName  the long name
     */
    public ChangeBookmarkAction(String shortName, boolean global,
        XMLEditorKit editorKit, String longName) {
      // The change action hands ActionCategory.EXACTLY_ONE to the bookmark requirement built in
      // init.
      super(shortName, global, editorKit, longName, ActionCategory.EXACTLY_ONE);
    }

    /**
     * Get the current bookmark, if the bookmark list holds exactly one.
     *
     * @see #getBookmarkList()
     */
    public Node getCurrentBookmark() {
      Node bookmark = null;
      ElementList bookmarks = getBookmarkList();
      // The method returns null unless the list holds exactly one bookmark.
      if (bookmarks != null
          && bookmarks.getSize() == 1) {
        bookmark = (Node) bookmarks.getElementAt(0);
      }
      return bookmark;
    }

  }

  /**
   * Remove the current bookmarks.
   */
  public static class RemoveBookmarkAction extends BookmarkAction {
    /**
     * Constructor
     *
     * @param shortName the short name to be used to identify the action
     * @param global    is the action global?
     * @param editorKit the XMLEditorKit which administrates the action
     * @param longName  the long name
     */
    public RemoveBookmarkAction(String shortName, boolean global,
        XMLEditorKit editorKit, String longName) {
      super(shortName, global, editorKit, longName, ActionCategory.EXACTLY_ONE);
    }

    /**
     * Remove the bookmarks of the bookmark list.
     */
    protected void actionPerformedImpl(ActionEvent actionEvent) {
      // A new remover is built for each run and handed the toolkit's live bookmark list as it
      // stands when the action fires.
      BookmarkRemover bookmarkRemover = new BookmarkRemover(
          getEditorKit());
      bookmarkRemover.setBookmarks(getBookmarkList());
      bookmarkRemover.execute();
    }

  }

  /**
   * Select the current bookmark.
   */
  public static class SelectBookmarkAction extends BookmarkAction {
    /**
     * Constructor
     *
     * @param shortName the short name to be used to identify the action
     * @param global    is the action global?
     * @param editorKit the XMLEditorKit which administrates the action
     * @param longName  the long name
     */
    public SelectBookmarkAction(String shortName, boolean global,
        XMLEditorKit editorKit, String longName) {
      super(shortName, global, editorKit, longName, ActionCategory.EXACTLY_ONE);
    }

    /**
     * Select the bookmark node, if there is exactly one.
     */
    protected void actionPerformedImpl(ActionEvent actionEvent) {
      ElementList bookmarks = getBookmarkList();
      Caret caret = getCaret();
      // Selection happens only when there is a caret and exactly one bookmark.
      if (bookmarks != null &&
          caret != null &&
          bookmarks.getSize() == 1) {
        Node bookmark = (Node) bookmarks.getElementAt(0);
        caret.selectNode(bookmark);
      }
    }

  }

  /**
   * Select the bookmark whose name is the action command.
   */
  public static class MoveToBookmarkAction extends DefaultXMLAction {
    /**
     * Constructor
     *
     * @param shortName the short name to be used to identify the action
     * @param global    is the action global?
     * @param editorKit the XMLEditorKit which administrates the action
     * @param longName  the long name
     */
    public MoveToBookmarkAction(String shortName, boolean global,
        XMLEditorKit editorKit, String longName) {
      super(shortName, global, editorKit, longName, 39);
    }

    /**
     * Find the bookmark named by the action command and select it.
     */
    protected void actionPerformedImpl(ActionEvent actionEvent) {
      if (actionEvent != null) {
        Caret caret = getCaret();
        ReferenceToolkit toolkit = getReferenceToolkit();
        if (caret != null &&
            toolkit != null) {
          // The action command is used as the bookmark name. The result of findBookmark, which is
          // null for a name with no text or no match, goes to selectNode as it is.
          Node bookmark = toolkit.findBookmark(
              actionEvent.getActionCommand());
          caret.selectNode(bookmark);
        }
      }
    }

  }

  /**
   * Select the next bookmark after the current position or selection.
   */
  public static class MoveToNextBookmarkAction extends DefaultXMLAction {
    /**
     * Constructor
     *
     * @param shortName the short name to be used to identify the action
     * @param global    is the action global?
     * @param editorKit the XMLEditorKit which administrates the action
     * @param longName  the long name
     */
    public MoveToNextBookmarkAction(String shortName, boolean global,
        XMLEditorKit editorKit, String longName) {
      super(shortName, global, editorKit, longName, 39);
    }

    /**
     * Search forward from the end of the selection and select the bookmark found.
     */
    protected void actionPerformedImpl(ActionEvent actionEvent) {
      Caret caret = getCaret();
      ReferenceToolkit toolkit = getReferenceToolkit();
      if (caret != null &&
          toolkit != null) {
        // The search starts from the caret's max boundary point, wrapped in a collapsed fragment.
        // Because that fragment is collapsed, the fallback search in findBookmark starts from the
        // same point.
        DomPosition maxBoundaryPoint = caret.getMaxBoundaryPoint();
        if (maxBoundaryPoint != null) {
          Node bookmark = toolkit.findBookmark(
              new DomFragment(maxBoundaryPoint,
                  maxBoundaryPoint), false);
          // Whatever findBookmark returns is passed to selectNode unchecked.
          caret.selectNode(bookmark);
        }
      }
    }
  }

  /**
   * Select the previous bookmark before the current position or selection.
   */
  public static class MoveToPreviousBookmarkAction extends DefaultXMLAction {
    /**
     * Constructor
     *
     * @param shortName the short name to be used to identify the action
     * @param global    is the action global?
     * @param editorKit the XMLEditorKit which administrates the action
     * @param longName  the long name
     */
    public MoveToPreviousBookmarkAction(String shortName, boolean global,
        XMLEditorKit editorKit, String longName) {
      super(shortName, global, editorKit, longName, 39);
    }

    /**
     * Search backward from the start of the selection and select the bookmark found.
     */
    protected void actionPerformedImpl(ActionEvent actionEvent) {
      Caret caret = getCaret();
      ReferenceToolkit toolkit = getReferenceToolkit();
      if (caret != null &&
          toolkit != null) {
        // The backward search starts from the caret's min boundary point, the mirror of the
        // forward action.
        DomPosition minBoundaryPoint = caret.getMinBoundaryPoint();
        if (minBoundaryPoint != null) {
          Node node = toolkit.findBookmark(
              new DomFragment(minBoundaryPoint,
                  minBoundaryPoint), true);
          caret.selectNode(node);
        }
      }
    }
  }

  // Cross-referencing ////////////////////////////////////////////////////////

  /**
   * Insert a cross-reference.
   */
  public static class InsertCrossRefAction extends InsertionAction {
    /**
     * Constructor
     *
     * @param shortName the short name to be used to identify the action
     * @param global    is the action global?
     * @param editorKit the XMLEditorKit which administrates the action
     * @param longName  the long name
     */
    public InsertCrossRefAction(String shortName, boolean global,
        XMLEditorKit editorKit, String longName) {
      super(shortName, global, editorKit, longName);
    }
  }

  /**
   * Change the current cross-reference; enabled while there is a current
   * cross-reference anchor.
   */
  public static class ChangeCrossRefAction extends DefaultXMLAction {
    /**
     * A BeanPropertyRequirement on the hasCurrentCrossRefAnchor property.
     */
    private BeanPropertyRequirement crossRefRequirement;

    /**
     * Constructor
     *
     * @param shortName the short name to be used to identify the action
     * @param global    is the action global?
     * @param editorKit the XMLEditorKit which administrates the action
     * @param longName  the long name
     */
    public ChangeCrossRefAction(String shortName, boolean global,
        XMLEditorKit editorKit, String longName) {
      super(shortName, global, editorKit, longName, 39);
    }

    /**
     * Prepare the DefaultXMLAction to be used by the application.
     */
    public void init() {
      super.init();
      if (crossRefRequirement == null) {
        // The requirement observes the hasCurrentCrossRefAnchor property of the kit's reference
        // toolkit. The action's enabled state therefore follows the events that
        // setHasCurrentCrossRefAnchor fires on caret changes.
        crossRefRequirement = new BeanPropertyRequirement(
            getEditorKit().getReferenceToolkit(),
            ReferenceToolkit.HAS_CURRENT_CROSS_REF_ANCHOR_PROPERTY);
        addEnabledStateRequirement(crossRefRequirement);
      }
    }

    /**
     * Release the requirement registered by init.
     */
    public void release() {
      // Here the requirement is removed before super.release runs.
      if (crossRefRequirement != null) {
        removeEnabledStateRequirement(crossRefRequirement);
        crossRefRequirement = null;
      }
      super.release();
    }

    /**
     * Get the current cross-reference anchor of the ReferenceToolkit.
     */
    public Node getCurrentCrossRefAnchor() {
      Node crossRefAnchor = null;
      ReferenceToolkit toolkit = getReferenceToolkit();
      if (toolkit != null) {
        // This reads the anchor the caret listener last stored, not a fresh lookup at the caret.
        crossRefAnchor = toolkit.getCurrentCrossRefAnchor();
      }
      return crossRefAnchor;
    }
  }

  // Inner classes ////////////////////////////////////////////////////////////////////////////////

  final class CaretHighlightListener implements
      CaretListener2 {
    /**
     * Invoked when the caret has changed; updates the current cross-reference anchor.
     */
    public void caretChanged(CaretChangeEvent event) {
      // Every caret change recomputes the anchor. setCurrentCrossRefAnchor fires events only when
      // the node actually changes, so moving within the same anchor stays silent.
      setCurrentCrossRefAnchor(findCurrentCrossRefAnchor());
    }
  }

  /**
   * ComponentChangeListener registers this provider with the caret's selection manager. Through
   * it, cross-reference anchors are offered for selection as whole nodes.
   */
  final class CrossRefSelectionProvider implements CaretSelectionProvider {
    /**
     * Provide a selection of the whole node of a box view, if it is a
     * cross-reference anchor.
     *
     * @return a SelectionResult for the node of the box view, otherwise null
     */
    public SelectionResult provideSelection(int boxIndex, int lineViewIndex,
        BoxView boxView) {
      SelectionResult result = null;
      // Only the box view's node decides the outcome; boxIndex and lineViewIndex are not used.
      Node anchorNode = boxView.getNode();
      if (isCrossRefAnchor(anchorNode)) {
        // The manager is taken from the kit's caret rather than from the component whose caret
        // holds this provider.
        CaretSelectionManager manager =
            (CaretSelectionManager) editorKit.getCaret().
            getSelectionManager();
        // The selection covers the whole anchor node as a single fragment, with the flag passed as
        // is. Any other node yields null.
        result = manager.createSelection(new DomFragment[] {new DomFragment(anchorNode)}, true);
      }
      return result;
    }
  }

}
