package com.dallator.edf.references;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.ElementList;
import com.dallator.util.dom.RangeToolkit;

import java.awt.event.ActionEvent;

import org.w3c.dom.ranges.Range;

/**
 * This class represents the toolkit for references.
 */
public class ReferenceToolkit
    extends com.dallator.edf.BaseToolkit {

  /**
   * The name of the bound property current cross-reference anchor.
   *
   */
  public static final String CURRENT_CROSS_REF_ANCHOR_PROPERTY_NAME = "currentCrossRefAnchor";

  /**
   * The name of the bound property has current cross-reference anchor.
   *
   */
  public static final String HAS_CURRENT_CROSS_REF_ANCHOR_PROPERTY_NAME = "hasCurrentCrossRefAnchor";

  /**
   * The name of the bound property cross-reference error string.
   *
   */
  public static final String CROSS_REF_ERROR_STRING_PROPERTY_NAME = "crossRefErrorString";

  /**
   * The default value of the property cross-reference error string.
   *
   */
  public static final String CROSS_REF_ERROR_STRING_DEFAULT_VALUE = "Error: Unable to retrieve cross-reference value!";

  /**
   * Represents an undefined cross-reference hyperlink type.
   */
  public static final int CROSS_REF_HYPERLINK_TYPE_UNDEFINED = 0;

  /**
   * Represents the cross-reference hyperlink type for no hyperlink at all.
   */
  public static final int CROSS_REF_HYPERLINK_TYPE_NONE = 1;

  /**
   * Represents the cross-reference hyperlink type for a standard hyperlink
   * surrounding the cross-reference.
   */
  public static final int CROSS_REF_HYPERLINK_TYPE_SURROUND = 2;

  /**
   * Represents the cross-reference hyperlink type for a cross-reference
   * represented as a hyperlink without an enclosed text.
   */
  public static final int CROSS_REF_HYPERLINK_TYPE_UNION = 3;

  /**
   * The editor kit to which this toolkit belongs.
   *
   */
  com.dallator.edf.XMLEditorKit editorKit;
  /**
   * The caret to examine.
   *
   */
  com.dallator.edf.caret.Caret caret;

  /**
   * The format name for a hyperlink anchor node.
   */
  private com.dallator.edf.format.NameProperty hyperlinkAnchorNodeName;
  /**
   * The format descriptor for the hyperlink anchor ID.
   */
  private com.dallator.edf.format.FormatDescriptor hyperlinkAnchorIdDescriptor;
  /**
   * The list of hyperlinks.
   */
  com.dallator.edf.editop.AdjustedElementList hyperlinkElementList = new com.dallator.edf.editop.AdjustedElementList();
  /**
   * The node adjuster for the hyperlink element list.
   */
  private com.dallator.edf.inline.InlineNodeAdjuster hyperlinkNodeAdjuster = new com.dallator.edf.inline.
      InlineNodeAdjuster();
  /**
   * The list of elements which may become part of a hyperlink.
   */
  com.dallator.edf.editop.AdjustedElementList hyperlinkableElementList = new com.dallator.edf.editop.
      AdjustedElementList();
  /**
   * The context adjuster for the hyperlinkable element list.
   */
  private com.dallator.edf.inline.InlineContextAdjuster hyperlinkableContextAdjuster = new com.dallator.edf.
      inline.InlineContextAdjuster();
  /**
   * The insertion requirement for hyperlinks.
   */
  com.dallator.edf.inline.InlineFormatRequirement hyperlinkInsertionRequirement = new com.dallator.edf.inline.
      InlineFormatRequirement();
  /**
   * The hyperlink collector.
   */
  public com.dallator.edf.inline.InlineFragmentCollector hyperlinkCollector = new com.dallator.edf.inline.
      InlineFragmentCollector();

  /**
   * The format name for a bookmark anchor node.
   */
  private com.dallator.edf.format.NameProperty bookmarkAnchorNodeName;
  /**
   * The format descriptor for the bookmark anchor ID.
   */
  private com.dallator.edf.format.FormatDescriptor bookmarkAnchorIdDescriptor;
  /**
   * The list of bookmarks.
   */
  com.dallator.edf.editop.AdjustedElementList bookmarkElementList = new com.dallator.edf.editop.
      AdjustedElementList();
  /**
   * The node adjuster for the bookmark element list.
   */
  private com.dallator.edf.inline.InlineNodeAdjuster bookmarkNodeAdjuster = new com.dallator.edf.inline.
      InlineNodeAdjuster();
  /**
   * The list of elements which may become part of a bookmark.
   */
  com.dallator.edf.editop.AdjustedElementList bookmarkableElementList = new com.dallator.edf.editop.
      AdjustedElementList();
  /**
   * The context adjuster for the bookmarkable element list.
   */
  private com.dallator.edf.inline.InlineContextAdjuster bookmarkableContextAdjuster = new com.dallator.edf.
      inline.InlineContextAdjuster();
  /**
   * The insertion requirement for bookmarks.
   */
  com.dallator.edf.inline.InlineFormatRequirement bookmarkInsertionRequirement = new com.dallator.edf.inline.
      InlineFormatRequirement();
  /**
   * The bookmark collector.
   */
  public com.dallator.edf.inline.InlineFragmentCollector bookmarkCollector = new com.dallator.edf.inline.
      InlineFragmentCollector();
  /**
   * The bookmark name collector.
   */
  public com.dallator.edf.inline.InlineFragmentCollector bookmarkNameCollector = new com.dallator.edf.inline.
      InlineFragmentCollector();

  /**
   * The format name for a cross-reference anchor node.
   */
  private com.dallator.edf.format.NameProperty crossRefAnchorNodeName;
  /**
   * The format descriptor for the cross-reference anchor ID.
   */
  private com.dallator.edf.format.FormatDescriptor crossRefAnchorIdDescriptor;
  /**
   * The current cross reference anchor.
   */
  private org.w3c.dom.Node currentCrossRefAnchor;
  /**
   * Flag whether a cross reference anchor is currently selected.
   */
  private boolean hasCurrentCrossRefAnchor;
  /**
   * The caret listener examining the current cross reference anchor.
   */
  CrossRefCaretListener crossRefCaretListener;
  /**
   * The point handler for the cross references.
   */
  CrossReferencePointHandler crossRefPointHandler;
  /**
   * The error string that should be displayed instead when the ID value can not be found.
   */
  private String crossRefErrorString = CROSS_REF_ERROR_STRING_DEFAULT_VALUE;

  /**
   * Creates a standard reference toolkit for the given editor kit.
   *
   * @param kit the editor kit for which this is a toolkit
   */
  public ReferenceToolkit(com.dallator.edf.XMLEditorKit kit) {
    // Everything below depends on a kit; with a null kit the toolkit stays unconfigured and its
    // lists and collectors are never wired.
    super(kit);
    if (kit != null) {
      this.editorKit = kit;

      // update target text properties
      updateTargetTextProperties();

      // has to be updated in order to add the necessary listeners!
      kit.addPropertyChangeListener("component", new ComponentListener());
      // Attaches listeners to the kit's caret that exists now; the caret listener below only
      // handles later replacements.
      updateCaret();
      kit.addPropertyChangeListener("caret",
                                    new EditorKitCaretListener());

      // Both hyperlink lists, and the bookmark lists below, derive from the inline toolkit's
      // current block fragment lists, each filtered by its own adjuster.
      hyperlinkElementList
          .setElementList(kit.getInlineToolkit().getBlockFragmentLists());
      hyperlinkNodeAdjuster.setMode(com.dallator.edf.inline.InlineNodeAdjuster.MODE_ALL);
      hyperlinkNodeAdjuster.setInlineToolkit(kit.getInlineToolkit());
      hyperlinkElementList.setElementListAdjuster(hyperlinkNodeAdjuster);
      hyperlinkableElementList
          .setElementList(getEditorKit().getInlineToolkit().getBlockFragmentLists());
      hyperlinkableContextAdjuster.setEditorKit(getEditorKit());
      // Empty paragraphs and line breaks are kept out of hyperlinkable content.
      hyperlinkableContextAdjuster.setUseEmptyParagraphs(false);
      hyperlinkableContextAdjuster.setUseLineBreaks(false);
      hyperlinkableContextAdjuster.setDotFallbackEnabled(true);
      hyperlinkableElementList.setElementListAdjuster(hyperlinkableContextAdjuster);
      hyperlinkInsertionRequirement.setInlineToolkit(kit.getInlineToolkit());
      hyperlinkInsertionRequirement.setElementList(hyperlinkableElementList);
      hyperlinkCollector.setEditorKit(kit);
      hyperlinkCollector.setReturnType(com.dallator.edf.inline.InlineFragmentCollector.RETURN_TYPE_NODE);

      bookmarkElementList
          .setElementList(kit.getInlineToolkit().getBlockFragmentLists());
      bookmarkNodeAdjuster.setMode(com.dallator.edf.inline.InlineNodeAdjuster.MODE_ALL);
      bookmarkNodeAdjuster.setInlineToolkit(kit.getInlineToolkit());
      bookmarkElementList.setElementListAdjuster(bookmarkNodeAdjuster);
      bookmarkableElementList
          .setElementList(getEditorKit().getInlineToolkit().getBlockFragmentLists());
      bookmarkableContextAdjuster.setEditorKit(getEditorKit());
      // Bookmarks are limited to a single element, unlike hyperlinks; a caret is expanded to the
      // word it touches, as for hyperlinks, since the collectors find only anchors with text.
      bookmarkableContextAdjuster.setElementListSizeSet(com.dallator.util.IntegerSet.ONE);
      bookmarkableContextAdjuster.setWordExpansion(com.dallator.edf.inline.InlineContextAdjuster.WORD_EXPANSION_WORD);
      bookmarkableContextAdjuster.setUseEmptyParagraphs(false);
      bookmarkableContextAdjuster.setUseLineBreaks(false);
      bookmarkableContextAdjuster.setDotFallbackEnabled(true);
      bookmarkableElementList.setElementListAdjuster(bookmarkableContextAdjuster);
      bookmarkInsertionRequirement.setInlineToolkit(kit.getInlineToolkit());
      bookmarkInsertionRequirement.setElementList(bookmarkableElementList);
      bookmarkCollector.setEditorKit(kit);
      bookmarkCollector.setReturnType(com.dallator.edf.inline.InlineFragmentCollector.RETURN_TYPE_NODE);
      bookmarkNameCollector.setEditorKit(kit);
      // The name collector uses a different return type from the bookmark collector, so it yields
      // names rather than nodes.
      bookmarkNameCollector.setReturnType(com.dallator.edf.inline.InlineFragmentCollector.RETURN_TYPE_STRING);
    }
  }

  /**
   * Sets the given caret.
   *
   * @param newCaret a caret
   */
  final void setCaret(com.dallator.edf.caret.Caret newCaret) {
    // Listeners and the point handler are moved from the old caret to the new one; this keeps
    // exactly one listener and handler registered on the current caret, and none on a caret no
    // longer in use.
    if (!com.dallator.util.SystemToolkit.objectEquals(newCaret, caret)) {
      if (caret != null) {
        caret.removeCaretListener(crossRefCaretListener);
        // Nulled together with removal so a stale listener is never reused for a new caret.
        crossRefCaretListener = null;
        caret.getSelectionManager().removePointHandler(crossRefPointHandler);
        crossRefPointHandler = null;
      }
      caret = newCaret;
      if (caret != null) {
        // Fresh instances per caret keep removal from the old caret independent of the new
        // registration.
        crossRefCaretListener = new CrossRefCaretListener();
        caret.addCaretListener(crossRefCaretListener);
        crossRefPointHandler = new CrossReferencePointHandler();
        caret.getSelectionManager().addPointHandler(crossRefPointHandler);
      }
    }
  }

  /**
   * Updates the caret.
   */
  final void updateCaret() {
    setCaret(getCaret());
  }

  /**
   * Sets the format name for a hyperlink anchor node.
   *
   * @param newName a format name
   */
  public void setHyperlinkAnchorNodeName(com.dallator.edf.format.NameProperty newName) {
    hyperlinkAnchorNodeName = newName;
  }

  /**
   * Returns the format name for a hyperlink anchor node.
   *
   * @return a format name
   */
  public com.dallator.edf.format.NameProperty getHyperlinkAnchorNodeName() {
    return hyperlinkAnchorNodeName;
  }

  /**
   * Sets the format descriptor for the hyperlink anchor ID.
   *
   * @param newDescriptor a format descriptor
   */
  public void setHyperlinkAnchorIdDescriptor(com.dallator.edf.format.FormatDescriptor newDescriptor) {
    // Compared by identity; an equal but distinct descriptor still triggers the full
    // reconfiguration.
    if (newDescriptor != hyperlinkAnchorIdDescriptor) {
      hyperlinkAnchorIdDescriptor = newDescriptor;
      // The new descriptor is pushed to every dependent part, and each adjusted list is updated
      // right after its adjuster changes so the lists never reflect the old descriptor.
      hyperlinkNodeAdjuster.setFormatDescriptor(hyperlinkAnchorIdDescriptor);
      hyperlinkElementList.update();
      // Hyperlink anchor text is excluded when expanding words into a hyperlinkable range.
      hyperlinkableContextAdjuster.setWordExclusionFormat(hyperlinkAnchorIdDescriptor);
      hyperlinkableElementList.update();
      hyperlinkInsertionRequirement.setFormatDescriptor(hyperlinkAnchorIdDescriptor);
      hyperlinkCollector.setInlineNodeDescriptor(hyperlinkAnchorIdDescriptor);
    }
  }

  /**
   * Returns the format descriptor for the hyperlink anchor ID.
   *
   * @return a format descriptor
   */
  public com.dallator.edf.format.FormatDescriptor getHyperlinkAnchorIdDescriptor() {
    return hyperlinkAnchorIdDescriptor;
  }

  /**
   * Returns the hyperlink anchor ID value of the given node.
   *
   * @param node a node
   * @return an ID value
   */
  public String getHyperlinkAnchorIdValue(org.w3c.dom.Node node) {
    if ((node != null) && (hyperlinkAnchorIdDescriptor != null)) {
      com.dallator.edf.format.Format format = hyperlinkAnchorIdDescriptor.getFormat(node);
      if ((format != null) && format.isValid()) {
        return format.getValueText();
      }
    }
    return null;
  }

  /**
   * Returns the hyperlink anchor ID value of the given node
   * or of the first matching parent.
   *
   * @param node a node
   * @return an ID value
   */
  public String findHyperlinkAnchorIdValue(org.w3c.dom.Node node) {
    if (hyperlinkAnchorIdDescriptor != null) {
      // Only the nearest matching ancestor counts: if it has no valid ID the result is null,
      // without looking further up.
      for (org.w3c.dom.Node current = node; current != null; current = current.getParentNode()) {
        if (hyperlinkAnchorIdDescriptor.isSameFormat(current)) {
          com.dallator.edf.format.Format format = hyperlinkAnchorIdDescriptor.getFormat(
              current);
          if ((format != null) && format.isValid()) {
            return format.getValueText();
          } else {
            return null;
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns the list of hyperlinks.
   *
   * @return an element list
   */
  public final com.dallator.edf.editop.ElementList getHyperlinks() {
    return hyperlinkElementList;
  }

  /**
   * Returns the list of elements which are allowed to be part of a hyperlink
   * or which can be associated with a hyperlink.
   *
   * @return an element list
   */
  public final com.dallator.edf.editop.ElementList getHyperlinkableElements() {
    return hyperlinkableElementList;
  }

  /**
   * Creates and returns a new default element list which is a copy of the current
   * list of hyperlinkable elements. The returned list is not adjusted.
   *
   * @return an element list
   * @see #getHyperlinkableElements
   */
  public com.dallator.edf.editop.ElementList createHyperlinkableElementList() {
    return new com.dallator.edf.editop.DefaultElementList(hyperlinkableElementList);
  }

  /**
   * Creates and returns a new default element list holding the given node as one element.
   * The returned list is not adjusted.
   *
   * @param node (maybe <code>null</code>) a DOM node
   * @return a list
   */
  public com.dallator.edf.editop.ElementList createHyperlinkableElementList(org.w3c.dom.Node node) {
    if (node != null) {
      com.dallator.edf.inline.InlineToolkit it = getEditorKit().getInlineToolkit();
      java.util.ArrayList list = new java.util.ArrayList();
      // Collects the block fragments covering the given node, so the list holds that node's
      // content as a single unadjusted element.
      it.collectBlockFragmentLists(new com.dallator.util.dom.BoundaryContainer(node), list, false);
      return new com.dallator.edf.editop.DefaultElementList(list, null);
    }
    return null;
  }

  /**
   * Creates and returns a new collector suitable for collecting hyperlinks.
   *
   * @return a collector
   */
  public final com.dallator.edf.inline.InlineFragmentCollector createHyperlinkCollector() {
    return (com.dallator.edf.inline.InlineFragmentCollector) hyperlinkCollector.clone();
  }

  /**
   * Gets the text contained in the hyperlink respresented by the given element list.
   *
   * @param elements a DOM element list
   * @return the containing text or <code>null</code> if a) the given element list does
   * not represent a hyperlink or b) the hyperlink contains non-textual nodes.
   */
  public String getHyperlinkText(com.dallator.edf.editop.ElementList elements) {
    // Only a list of exactly one element is treated as a hyperlink; any other size or null returns
    // null.
    if ((elements != null) && (elements.getSize() == 1)) {
      BlockFragmentList list = (BlockFragmentList) elements.getElementAt(0);
      Block block = list.getBlock();
      // A block holding only whitespace reads as empty text rather than its spaces.
      if ((block != null) && block.isSpaceOnly()) {
        return "";
      }
      int size = list.size();
      StringBuffer buffer = null;
      for (int i = 0; i < size; ++i) {
        Range fragment = (Range) list.get(i);
        // Collapsed fragments add nothing and are skipped.
        if (!fragment.getCollapsed()) {
          String fragmentText = RangeToolkit.getTextOrCDATAFragmentContent(fragment);
          // A single non-textual fragment makes the whole result null, per the contract above.
          if (fragmentText == null) {
            return null;
          }
          if (buffer == null) {
            buffer = new StringBuffer();
          }
          buffer.append(fragmentText);
        }
      }
      if (buffer != null) {
        return buffer.toString();
      } else {
        // No non-collapsed fragment means an empty hyperlink, reported as "" rather than null.
        return "";
      }
    } else {
      return null;
    }
  }

  /**
   * Copies the hyperlink ID in the given node to the clipboard.
   *
   * @param node a DOM node
   * @param absoluteUrl <code>true</code> to copy the URL resolved against the base URI, if possible
   */
  public void copyHyperlink(org.w3c.dom.Node node, boolean absoluteUrl) {
    if (node != null) {
      String text = resolveHyperlinkText(node, absoluteUrl);
      if (text != null) {
        JXMLComponent component = getComponent();
        if (component != null) {
          component.getClipboardSupport().copyString(text, "text/plain");
        }
      }
    }
  }

  private String resolveHyperlinkText(org.w3c.dom.Node node, boolean absoluteUrl) {
    // Falls back to the raw ID when the URL cannot be resolved, so the copy still yields
    // something.
    if (absoluteUrl) {
      String url = resolveHyperlinkUrl(node);
      if (url != null) {
        return url;
      }
    }
    return getHyperlinkAnchorIdValue(node);
  }

  /**
   * Opens the hyperlink ID in the given node (for URLs).
   *
   * @param node a DOM node
   */
  public void openHyperlink(org.w3c.dom.Node node) {
    if (node != null) {
      // Internal "#id" targets move the caret within the document; everything else is treated as
      // an external URL.
      String targetId = getInternalHyperlinkId(node, getHyperlinkAnchorIdDescriptor());
      if (targetId != null) {
        JXMLComponent component = getComponent();
        Caret caret = getCaret();
        if (component != null && caret != null && editorKit != null) {
          org.w3c.dom.Node targetNode = editorKit.getIdManager().getNodeForId(targetId);
          if (targetNode != null) {
            component.scrollToNode(targetNode);
            // Scrolling first makes the target visible; the caret then goes to its start, offset
            // 0.
            caret.move(targetNode, 0, false);
          }
        }
      } else {
        String url = resolveHyperlinkUrl(node);
        if (url != null) {
          com.dallator.util.SystemToolkit.open(url);
        }
      }
    }
  }

  private String resolveHyperlinkUrl(org.w3c.dom.Node node) {
    String hyperlinkId = getHyperlinkAnchorIdValue(node);
    if (hyperlinkId != null) {
      // Without a base URI no URL is built, even for an absolute ID.
      String baseUrl = com.dallator.util.dom.DOMToolkit.getBaseURI(node);
      if (baseUrl != null) {
        try {
          return com.dallator.util.url.URLToolkit.newURL(baseUrl, hyperlinkId).toString();
        } catch (Throwable throwable) {
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Sets the format name for a bookmark anchor node.
   *
   * @param newName a format name
   */
  public void setBookmarkAnchorNodeName(com.dallator.edf.format.NameProperty newName) {
    bookmarkAnchorNodeName = newName;
  }

  /**
   * Returns the format name for a bookmark anchor node.
   *
   * @return a format name
   */
  public com.dallator.edf.format.NameProperty getBookmarkAnchorNodeName() {
    return bookmarkAnchorNodeName;
  }

  /**
   * Sets the format descriptor for the bookmark anchor ID.
   *
   * @param newDescriptor a format descriptor
   */
  public void setBookmarkAnchorIdDescriptor(com.dallator.edf.format.FormatDescriptor newDescriptor) {
    // Unlike the hyperlink setter this uses equality, and a null descriptor reaching the last line
    // here would throw on getValidSet.
    if (!com.dallator.util.SystemToolkit.objectEquals(newDescriptor, bookmarkAnchorIdDescriptor)) {
      bookmarkAnchorIdDescriptor = newDescriptor;
      bookmarkNodeAdjuster.setFormatDescriptor(bookmarkAnchorIdDescriptor);
      bookmarkElementList.update();
      bookmarkInsertionRequirement.setFormatDescriptor(bookmarkAnchorIdDescriptor);
      bookmarkCollector.setInlineNodeDescriptor(bookmarkAnchorIdDescriptor);
      bookmarkNameCollector.setInlineNodeDescriptor(bookmarkAnchorIdDescriptor);
      bookmarkNameCollector.setNodeValueDescriptor(bookmarkAnchorIdDescriptor);
      // Restricts the name collector to bookmarks whose IDs are valid under the new descriptor.
      bookmarkNameCollector.setNodeValueSet(bookmarkAnchorIdDescriptor.getValidSet());
    }
  }

  /**
   * Returns the format descriptor for the bookmark anchor ID.
   *
   * @return a format descriptor
   */
  public com.dallator.edf.format.FormatDescriptor getBookmarkAnchorIdDescriptor() {
    return bookmarkAnchorIdDescriptor;
  }

  /**
   * Returns the bookmark anchor ID value of the given node.
   *
   * @param node a node
   * @return an ID value
   */
  public String getBookmarkAnchorIdValue(org.w3c.dom.Node node) {
    if ((node != null) && (bookmarkAnchorIdDescriptor != null)) {
      com.dallator.edf.format.Format format = bookmarkAnchorIdDescriptor.getFormat(node);
      if ((format != null) && format.isValid()) {
        return format.getValueText();
      }
    }
    return null;
  }

  /**
   * Returns the bookmark anchor ID value of the given node
   * or of the first matching parent.
   *
   * @param node a node
   * @return an ID value
   */
  public String findBookmarkAnchorIdValue(org.w3c.dom.Node node) {
    if (bookmarkAnchorIdDescriptor != null) {
      // Only the nearest bookmark ancestor decides; an invalid ID there returns null rather than
      // continuing outward.
      for (org.w3c.dom.Node current = node; current != null; current = current.getParentNode()) {
        if (bookmarkAnchorIdDescriptor.isSameFormat(current)) {
          com.dallator.edf.format.Format format = bookmarkAnchorIdDescriptor.getFormat(
              current);
          if ((format != null) && format.isValid()) {
            return format.getValueText();
          } else {
            return null;
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns <code>true</code> when the given node is a bookmark anchor.
   * (This node <em>need not</em> be valid, in which case it will be handled as
   * style bookmark anchor node and not as a real one.)
   *
   * @param node a DOM node
   * @return a <code>boolean</code> value
   */
  public boolean isBookmarkAnchor(org.w3c.dom.Node node) {
    return (bookmarkAnchorIdDescriptor != null)
           && bookmarkAnchorIdDescriptor.isSameFormat(node);
  }

  /**
   * Returns the list of bookmarks.
   *
   * @return an element list
   */
  public final com.dallator.edf.editop.ElementList getBookmarks() {
    return bookmarkElementList;
  }

  /**
   * Returns the list of elements which are allowed to be part of a bookmark
   * or which can be associated with a bookmark.
   *
   * @return an element list
   */
  public final com.dallator.edf.editop.ElementList getBookmarkableElements() {
    return bookmarkableElementList;
  }

  /**
   * Creates and returns a new collector suitable for collecting bookmarks.
   *
   * @return a collector
   */
  public final com.dallator.edf.inline.InlineFragmentCollector createBookmarkCollector() {
    return (com.dallator.edf.inline.InlineFragmentCollector) bookmarkCollector.clone();
  }

  /**
   * Creates and returns a new collector suitable for collecting bookmarks names.
   *
   * @return a collector
   */
  public final com.dallator.edf.inline.InlineFragmentCollector createBookmarkNameCollector() {
    return (com.dallator.edf.inline.InlineFragmentCollector) bookmarkNameCollector.clone();
  }

  /**
   * Creates and returns a new default element list which is a copy of the current
   * list of bookmarkable elements. The returned list is not adjusted.
   *
   * @return an element list
   * @see #getBookmarkableElements
   */
  public com.dallator.edf.editop.ElementList createBookmarkableElementList() {
    return new com.dallator.edf.editop.DefaultElementList(bookmarkableElementList);
  }

  /**
   * Creates and returns a new default element list holding the given node as one element.
   * The returned list is not adjusted.
   *
   * @param node (maybe <code>null</code>) a DOM node
   * @return a list
   */
  public com.dallator.edf.editop.ElementList createBookmarkableElementList(org.w3c.dom.Node node) {
    if (node != null) {
      com.dallator.edf.inline.InlineToolkit it = getEditorKit().getInlineToolkit();
      java.util.ArrayList elementList = new java.util.ArrayList();
      it.collectBlockFragmentLists(new com.dallator.util.dom.BoundaryContainer(node), elementList, false);
      return new com.dallator.edf.editop.DefaultElementList(elementList, null);
    }
    return null;
  }

  /**
   * Searches for the bookmark with the given id.
   *
   * @param id a bookmark id
   * @return a node or <code>null</code>
   */
  public org.w3c.dom.Node findBookmark(String id) {
    // Null or empty IDs never start a document search.
    if (com.dallator.util.StringToolkit.hasContent(id)) {
      com.dallator.edf.inline.InlineFragmentCollector collector = new com.dallator.edf.inline.InlineFragmentCollector();
      collector.setEditorKit(editorKit);
      collector.setInlineNodeDescriptor(bookmarkAnchorIdDescriptor);
      collector.setNodeValueDescriptor(bookmarkAnchorIdDescriptor);
      // Matches only anchors whose ID equals the given id exactly, returning the first one.
      collector.setNodeValueSet(new com.dallator.edf.format.FormatSet.Value(id,
          bookmarkAnchorIdDescriptor));
      collector.setReturnType(com.dallator.edf.inline.InlineFragmentCollector.RETURN_TYPE_NODE);
      return (org.w3c.dom.Node) collector.findFirst();
    }
    return null;
  }

  /**
   * Searches for the bookmark respecting the given lookup container.
   *
   * @param container a container to search near
   * @param backwards <code>true</code> for backwards lookup
   * @return a node or <code>null</code>
   */
  public org.w3c.dom.Node findBookmark(com.dallator.util.dom.BoundaryContainer container,
                                       boolean backwards) {
    if (container != null) {
      com.dallator.edf.inline.InlineFragmentCollector collector = new com.dallator.edf.inline.InlineFragmentCollector();
      collector.setEditorKit(editorKit);
      collector.setBackwards(backwards);
      collector.setInlineNodeDescriptor(bookmarkAnchorIdDescriptor);
      collector.setReturnType(com.dallator.edf.inline.InlineFragmentCollector.RETURN_TYPE_NODE);
      // Searches onward from the container, in the direction given by backwards; the container's
      // own position is the starting point.
      return (org.w3c.dom.Node) collector.findInDocument(container);
    }
    return null;
  }

  /**
   * Sets the format name for a cross-reference anchor node.
   *
   * @param newName a format name
   */
  public void setCrossRefAnchorNodeName(com.dallator.edf.format.NameProperty newName) {
    crossRefAnchorNodeName = newName;
  }

  /**
   * Returns the format name for a cross-reference anchor node.
   *
   * @return a format name
   */
  public com.dallator.edf.format.NameProperty getCrossRefAnchorNodeName() {
    return crossRefAnchorNodeName;
  }

  /**
   * Sets the format descriptor for the cross-reference anchor ID.
   *
   * @param newDescriptor a format descriptor
   */
  public void setCrossRefAnchorIdDescriptor(com.dallator.edf.format.FormatDescriptor newDescriptor) {
    crossRefAnchorIdDescriptor = newDescriptor;
  }

  /**
   * Returns the format descriptor for the cross-reference anchor ID.
   *
   * @return a format descriptor
   */
  public com.dallator.edf.format.FormatDescriptor getCrossRefAnchorIdDescriptor() {
    return crossRefAnchorIdDescriptor;
  }


  /**
   * Sets the {@link #CROSS_REF_ERROR_STRING_PROPERTY_NAME cross-reference error string}.
   *
   * @param newErrorString a new error string
   */
  public void setCrossRefErrorString(String newErrorString) {
    if (!com.dallator.util.SystemToolkit.objectEquals(newErrorString, crossRefErrorString)) {
      String oldCrossRefErrorString = crossRefErrorString;
      crossRefErrorString = newErrorString;
      // The component is updated before listeners hear of the change, so they observe the new
      // string already in effect.
      updateTargetTextProperties();
      firePropertyChange(CROSS_REF_ERROR_STRING_PROPERTY_NAME,
                         oldCrossRefErrorString, crossRefErrorString);
    }
  }

  /**
   * Returns the {@link #CROSS_REF_ERROR_STRING_PROPERTY_NAME cross-reference error string}.
   *
   * @return a cross-reference error string
   */
  public String getCrossRefErrorString() {
    return crossRefErrorString;
  }

  /**
   * Updates the TargetText properties at the component.
   */
  final void updateTargetTextProperties() {
    // Any failure while pushing the string to the component is logged rather than propagated,
    // because this runs from the constructor and from property listeners.
    try {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.setCrossRefErrorString(crossRefErrorString);
      }
    } catch (Throwable throwable) {
      getLog().throwable(throwable);
    }
  }

  /**
   * Sets the current cross-reference anchor.
   *
   * @param newCrossRefAnchor a cross-reference anchor
   */
  void setCurrentCrossRefAnchor(org.w3c.dom.Node newCrossRefAnchor) {
    // Compared by identity, so re-selecting the same node fires no event.
    if (newCrossRefAnchor != currentCrossRefAnchor) {
      org.w3c.dom.Node oldCrossRefAnchor = currentCrossRefAnchor;
      currentCrossRefAnchor = newCrossRefAnchor;
      // A failure in a listener of the boolean property is logged so the anchor property change
      // below is still fired.
      try {
        // The boolean flag is kept in step with the anchor: it is true exactly when an anchor is
        // set.
        updateHasCurrentCrossRefAnchor(currentCrossRefAnchor != null);
      } catch (Throwable throwable) {
        getLog().throwable(throwable);
      }
      firePropertyChange(CURRENT_CROSS_REF_ANCHOR_PROPERTY_NAME, oldCrossRefAnchor,
                         currentCrossRefAnchor);
    }
  }

  /**
   * Returns the current cross-reference anchor.
   *
   * @return a cross-reference anchor
   */
  public org.w3c.dom.Node getCurrentCrossRefAnchor() {
    return currentCrossRefAnchor;
  }

  /**
   * Determines the current cross reference anchor.
   *
   * @return a node or <code>null</code>
   */
  org.w3c.dom.Node determineCurrentCrossRefAnchor() {
    // Only returns a node when the caret touches a cross-reference directly; otherwise the result
    // is null, which clears the current anchor.
    org.w3c.dom.Node newCrossRefAnchor = null;
    com.dallator.edf.block.Block currentBlock;
    com.dallator.util.dom.BoundaryContainer currentElement;
    if (caret != null) {

      // first be sure to find potential "empty" cross references
      if (caret.hasDotOnly()) {
        com.dallator.util.dom.BoundaryPoint dot = caret.getDot();
        if ((currentBlock = caret.getDotBlock()) != null) {
          // The element before the dot is checked before the one after it, so if both are
          // cross-references the preceding one wins.
          currentElement = currentBlock.getPreviousEditableElement(dot);
          if (currentElement != null) {
            org.w3c.dom.Node node = currentElement.determineFragmentNode();
            if (isCrossRefAnchor(node)) {
              return node;
            }
          }
          currentElement = currentBlock.getNextEditableElement(dot);
          if (currentElement != null) {
            org.w3c.dom.Node node = currentElement.determineFragmentNode();
            if (isCrossRefAnchor(node)) {
              return node;
            }
          }
        }
      } // we allow an empty cross reference only to be selected in total
      else if (caret.hasSelection()) {
        com.dallator.util.dom.BoundaryContainer start = caret.getSelectionStartElement();
        com.dallator.util.dom.BoundaryContainer end = caret.getSelectionEndElement();
        // A selection that crosses paragraphs never yields an anchor.
        if (editorKit.isParagraph(start) && editorKit.isParagraph(end) &&
            start.equals(end)) {
          currentBlock = (com.dallator.edf.block.Block) start;
          com.dallator.util.dom.BoundaryContainer selection = caret.getSelection();
          // Stepping inward from both selection ends must land on one and the same element; only
          // then is the whole selection exactly one cross-reference.
          com.dallator.util.dom.BoundaryContainer forward = currentBlock.getNextEditableElement(selection.
              getStartContainer(), selection.getStartOffset());
          com.dallator.util.dom.BoundaryContainer backward = currentBlock.getPreviousEditableElement(selection.
              getEndContainer(), selection.getEndOffset());
          if ((forward != null) && (backward != null) && forward.equals(backward)) {
            org.w3c.dom.Node node = forward.getSingleNodeFragmentNode();
            if (isCrossRefAnchor(node)) {
              return node;
            }
          }
        }
      }
    }
    return newCrossRefAnchor;
  }

  /**
   * Updates the current has cross reference anchor state.
   *
   * @param newHasCurrentCrossRefAnchor <code>true</code> if this node has a
   * selected cross reference anchor
   */
  private void updateHasCurrentCrossRefAnchor(boolean newHasCurrentCrossRefAnchor) {
    if (newHasCurrentCrossRefAnchor != hasCurrentCrossRefAnchor) {
      hasCurrentCrossRefAnchor = newHasCurrentCrossRefAnchor;
      // The old value is the negation of the new one, which holds because this branch runs only
      // when the flag actually changed.
      firePropertyChange(HAS_CURRENT_CROSS_REF_ANCHOR_PROPERTY_NAME, !
                         hasCurrentCrossRefAnchor, hasCurrentCrossRefAnchor);
    }
  }

  /**
   * Returns whether the current selection has a cross reference anchor.
   *
   * @return <code>true</code> if this node has a cross reference
   * @see #setCurrentCrossRefAnchor
   */
  public boolean getHasCurrentCrossRefAnchor() {
    return hasCurrentCrossRefAnchor;
  }


  /**
   * Returns whether the given node is a cross refernce anchor.
   *
   * @param anchor a DOM node
   * @return a <code>boolean</code> value
   */
  public final boolean isCrossRefAnchor(org.w3c.dom.Node anchor) {
    // A node counts either as a dedicated cross-reference element or as an empty internal
    // hyperlink; null is never an anchor.
    return (anchor != null) && ((crossRefAnchorNodeName != null &&
                                 crossRefAnchorNodeName.isFormatted(anchor)) ||
                                isUnionCrossRefAnchor(anchor));
  }

  /**
   * Returns the cross-reference hyperlink type for the given nodes.
   *
   * @param crossRefOrHyperlink a node
   * @return a cross-reference hyperlink type.
   */
  public final int getCrossRefHyperlinkType(org.w3c.dom.Node crossRefOrHyperlink) {
    // Dedicated cross-reference elements are checked first, so a node matching both formats is
    // never reported as UNION.
    if (crossRefOrHyperlink != null) {
      if ((crossRefAnchorNodeName != null) &&
          crossRefAnchorNodeName.isFormatted(crossRefOrHyperlink)) {
        if (hyperlinkAnchorNodeName != null) {
          org.w3c.dom.Node parent = crossRefOrHyperlink.getParentNode();
          // Walks up only through inline ancestors; the first enclosing hyperlink decides the
          // type, and reaching a non-inline ancestor ends the search with NONE.
          while (editorKit.isInline(parent)) {
            if (hyperlinkAnchorNodeName.isFormatted(parent)) {
              // An enclosing hyperlink pointing outside the document does not make the reference
              // SURROUND.
              if (hasInternalHyperlinkValue(parent)) {
                return CROSS_REF_HYPERLINK_TYPE_SURROUND;
              }
              return CROSS_REF_HYPERLINK_TYPE_NONE;
            }
            parent = parent.getParentNode();
          }
          return CROSS_REF_HYPERLINK_TYPE_NONE;
        } else {
          return CROSS_REF_HYPERLINK_TYPE_NONE;
        }
      } else {
        if (isUnionCrossRefAnchor(crossRefOrHyperlink)) {
          return CROSS_REF_HYPERLINK_TYPE_UNION;
        }
      }
    }
    return CROSS_REF_HYPERLINK_TYPE_UNDEFINED;
  }

  /**
   * Finds and returns the cross refernce ID of the given cross-reference node.
   *
   * @param crossRef a node
   * @return a node ID
   */
  public String getCrossRefAnchorId(org.w3c.dom.Node crossRef) {
    if (crossRef != null) {
      com.dallator.edf.format.FormatDescriptor idDescriptor = getCrossRefDescriptor(crossRef);
      if (idDescriptor != null) {
        return getInternalHyperlinkId(crossRef, idDescriptor);
      }
    }
    return null;
  }

  /**
   * Finds and returns the cross refernced element for the given cross-reference node.
   *
   * @param crossRef a node
   * @return a range
   */
  public org.w3c.dom.ranges.Range getCrossRefElement(org.w3c.dom.Node crossRef) {
    // A node that is not a cross-reference, or lacks a valid "#id" target, passes a null ID to the
    // ID manager.
    return editorKit.getIdManager().getElementForId(getCrossRefAnchorId(crossRef));
  }

  /**
   * Returns whether the given cross-reference hyperlink type is a valid one.
   *
   * @param hyperlinkType a cross-reference hyperlink type
   * @return <code>boolean</code> value
   */
  public static final boolean isValidCrossRefHyperlinkType(int hyperlinkType) {
    // Accepts 1 to 3; UNDEFINED (0) is deliberately outside the valid range since it only reports
    // "not a cross-reference".
    return (hyperlinkType >= CROSS_REF_HYPERLINK_TYPE_NONE) &&
        (hyperlinkType <= CROSS_REF_HYPERLINK_TYPE_UNION);
  }

  /**
   * Creates and returns a new cross refernce anchor ID format
   * according to the given anchor data.
   *
   * @param context a context DOM node
   * @param id an anchor ID
   * @return a format or <code>null</code>
   */
  final com.dallator.edf.format.Format createCrossRefAnchorIdFormat(org.w3c.dom.Node context, String id) {
    if (context != null) {
      com.dallator.edf.format.FormatDescriptor idDescriptor = getCrossRefDescriptor(
          context);
      if (idDescriptor != null) {
        // The format is built from the "#"-prefixed pointer, not the bare ID.
        return idDescriptor.getFormat(createInternalHyperlinkId(id));
      }
    }
    return null;
  }

  /**
   * Creates and returns an internal hyperlink ID value, extracting it from the given anchor ID.
   *
   * @param id a pure anchor (bookmark) ID
   * @return an internal hyperlink pointer value
   */
  final String createInternalHyperlinkId(String id) {
    // Turns a bookmark ID into a same-document pointer, for example "intro" becomes "#intro". A
    // null id becomes "#null", so callers pass a real ID.
    return "#" + id;
  }

  /**
   * Returns the format descriptor to apply for the given cross-reference node.
   *
   * @param crossRef a node
   * @return a format descriptor
   */
  private final com.dallator.edf.format.FormatDescriptor getCrossRefDescriptor(org.w3c.dom.Node crossRef) {
    // Dedicated cross-references keep their target in the cross-reference ID format, union ones in
    // the hyperlink ID format; any other node has no descriptor and yields null.
    if (crossRefAnchorNodeName != null &&
        crossRefAnchorNodeName.isFormatted(crossRef)) {
      return crossRefAnchorIdDescriptor;
    } else if (isUnionCrossRefAnchor(crossRef)) {
      return hyperlinkAnchorIdDescriptor;
    }
    return null;
  }

  /**
   * Returns the surrounding hyperlink node for the given (union) cross-reference
   * node or <code>null</code> if there is none.
   *
   * @param crossRef a node
   * @return a node
   */
  final org.w3c.dom.Node getCrossRefHyperlinkAncestor(org.w3c.dom.Node crossRef) {
    // Returns the enclosing hyperlink only when it points at the same target as the
    // cross-reference, compared with the "#" stripped; the nearest inline hyperlink decides, so a
    // mismatch there returns null without looking further up.
    if (crossRefAnchorNodeName != null && crossRefAnchorNodeName.isFormatted(crossRef) &&
        hyperlinkAnchorNodeName != null && hyperlinkAnchorIdDescriptor != null) {
      org.w3c.dom.Node parent = crossRef.getParentNode();
      while (editorKit.isInline(parent)) {
        if (hyperlinkAnchorNodeName.isFormatted(parent)) {
          if (com.dallator.util.StringToolkit.stringEquals(getInternalHyperlinkId(parent,
              hyperlinkAnchorIdDescriptor),
              getInternalHyperlinkId(crossRef, crossRefAnchorIdDescriptor),
              false)) {
            return parent;
          }
          return null;
        }
        parent = parent.getParentNode();
      }
    }
    return null;
  }

  /**
   * Returns whether the given node is an "union" cross-reference.
   *
   * @param node a DOM node
   * @return a <code>boolean</code> value
   */
  private final boolean isUnionCrossRefAnchor(org.w3c.dom.Node node) {
    // A union cross-reference is an empty hyperlink element whose target is internal, that is the
    // hyperlink itself acts as the reference. The node must be non-null; isCrossRefAnchor checks
    // that before calling here.
    return !node.hasChildNodes() &&
        (hyperlinkAnchorNodeName != null) &&
        hyperlinkAnchorNodeName.isFormatted(node) &&
        hasInternalHyperlinkValue(node);
  }

  /**
   * Returns whether the given node has a internal hyperlink pointer value.
   *
   * @param node a DOM node
   * @return a <code>boolean</code> value
   */
  private final boolean hasInternalHyperlinkValue(org.w3c.dom.Node node) {
    // Unlike getInternalHyperlinkId, a bare "#" counts here as an internal value, since only the
    // prefix is tested.
    if (hyperlinkAnchorIdDescriptor != null) {
      com.dallator.edf.format.Format format = hyperlinkAnchorIdDescriptor.getFormat(
          node);
      // The format returned for a non-null descriptor is used without a null check, so this
      // assumes getFormat always returns an instance for any node.
      if ((format.isValid())) {
        return (format.getValueText().trim().startsWith("#"));
      }
    }
    return false;
  }

  /**
   * Returns the internal hyperlink ID pointer value, using the given format descriptor.
   *
   * @param hyperlink a hyperlink or cross-reference node
   * @param descriptor an appropriate format descriptor
   * @return a node ID
   */
  final String getInternalHyperlinkId(org.w3c.dom.Node hyperlink, com.dallator.edf.format.FormatDescriptor descriptor) {
    // Throws if descriptor is null or getFormat returns null; callers pass a descriptor they have
    // already checked, or one the caller guarantees is set. Only values of the form "#id" with a
    // non-empty id count as internal: "#intro" yields "intro", while "#", "intro" or an external
    // URL yield null.
    com.dallator.edf.format.Format format = descriptor.getFormat(hyperlink);
    if ((format.isValid())) {
      // Surrounding whitespace is ignored, so "  #intro " still resolves to "intro".
      String hyperlinkTarget = format.getValueText().trim();
      if (hyperlinkTarget.startsWith("#") && (hyperlinkTarget.length() > 1)) {
        return hyperlinkTarget.substring(1);
      }
    }
    return null;
  }

  /**
   * Creates a new cross reference anchor container, building up appropriate nodes.
   *
   * @param type a cross reference hyperlink type
   * @param id anchor (bookmark) id
   * @param parent the node which will be the parent of the generated container element(s)
   * @return a container or <code>null</code> if the data is not valid
   */
  final CrossReferenceContainer createAnchorElement(int type, String id, org.w3c.dom.Node parent) {
    // The three types differ in structure: NONE makes a bare cross-reference element, UNION an
    // empty hyperlink carrying the pointer, SURROUND a hyperlink wrapping a cross-reference, both
    // carrying the same pointer.
    org.w3c.dom.Element crossRef;
    org.w3c.dom.Element anchor;
    switch (type) {
      case ReferenceToolkit.CROSS_REF_HYPERLINK_TYPE_NONE:
        crossRef = createElement(crossRefAnchorNodeName,
                                 createInternalHyperlinkId(id), parent,
                                 crossRefAnchorIdDescriptor);
        if (crossRef != null) {
          return new CrossReferenceContainer(crossRef, null);
        }
        break;
      case ReferenceToolkit.CROSS_REF_HYPERLINK_TYPE_UNION:
        anchor = createElement(hyperlinkAnchorNodeName,
                               createInternalHyperlinkId(id), parent,
                               hyperlinkAnchorIdDescriptor);
        if (anchor != null) {
          return new CrossReferenceContainer(anchor, null);
        }
        break;
      case ReferenceToolkit.CROSS_REF_HYPERLINK_TYPE_SURROUND:
        anchor = createElement(hyperlinkAnchorNodeName,
                               createInternalHyperlinkId(id), parent,
                               hyperlinkAnchorIdDescriptor);
        if (anchor != null) {
          crossRef = createElement(crossRefAnchorNodeName,
                                   createInternalHyperlinkId(id), parent,
                                   crossRefAnchorIdDescriptor);
          if (crossRef != null) {
            // The cross-reference becomes the hyperlink's child; the container lists the inner
            // element first and the outer wrapper second, so the wrapper is what gets inserted
            // into the parent.
            anchor.appendChild(crossRef);
            return new CrossReferenceContainer(crossRef, anchor);
          }
        }
        break;
    }
    // UNDEFINED or any unknown type, or a missing format name or descriptor for the chosen type,
    // yields null.
    return null;
  }

  /**
   * Creates and returns a new element with the given format data.
   *
   * @param format a format name
   * @param id an ID value
   * @param parent (maybe <code>null</code>) an optional parent node
   * @param descriptor a format descriptor for the ID format
   * @return an element or <code>null</code>
   */
  final org.w3c.dom.Element createElement(com.dallator.edf.format.NameProperty format, String id,
                                          org.w3c.dom.Node parent,
                                          com.dallator.edf.format.FormatDescriptor descriptor) {
    // All three of format name, ID and descriptor are required; missing any one yields null rather
    // than an element without an ID.
    if ((format != null) && (id != null) && (descriptor != null)) {
      // The parent only supplies the document and namespace context for creation; the new element
      // is not appended to it here.
      org.w3c.dom.Element anchor = com.dallator.util.dom.DOMToolkit.createElementNS(
          parent, format.getName(), format.getNamespaceURI(),
          format.getPreferredNamespacePrefix());
      if (anchor != null) {
        com.dallator.edf.format.Format idFormat = descriptor.getFormat(id);
        if (idFormat != null) {
          // The ID is written onto the element before it is returned, so callers always get an
          // element that already carries its target.
          idFormat.apply(anchor);
          return anchor;
        }
      }
    }
    return null;
  }

  /**
   * A listener responsible for handling caret changes.
   */
  final class EditorKitCaretListener
      implements java.beans.PropertyChangeListener {

    public void propertyChange(java.beans.PropertyChangeEvent event) {
      updateCaret();
    }
  }

  /**
   * Listens for component changes and updates target text values accordingly.
   */
  final class ComponentListener
      implements java.beans.PropertyChangeListener {

    public void propertyChange(java.beans.PropertyChangeEvent event) {
      // asume the given component property has been changed; otherwise
      // don't bother to make any checks!
      updateTargetTextProperties();
    }
  }

  /**
   * A caret listener updating the current cross reference anchor.
   */
  final class CrossRefCaretListener
      implements com.dallator.edf.caret.CaretListener {
    /**
     * Invoked every time the caret has changed.
     *
     * @param event a caret event
     */
    public void caretUpdate(com.dallator.edf.caret.CaretEvent event) {
      setCurrentCrossRefAnchor(determineCurrentCrossRefAnchor());
    }
  }

  /**
   * Handles node points on cross references for indicating them via the caret.
   */
  final class CrossReferencePointHandler
      implements com.dallator.edf.caret.PointHandler {

    public CrossReferencePointHandler() {
    }

    public com.dallator.edf.caret.SelectionDescriptor getSelection(int x, int y,
        com.dallator.xml.core.view.css.BoxViewNode view) {
      org.w3c.dom.Node potentialCrossRef = view.getNode();
      // Clicking a cross-reference selects it as a whole node, since its rendered text is not
      // editable piecemeal.
      if (isCrossRefAnchor(potentialCrossRef)) {
        return caret.getSelectionManager().getDescriptor(
            new com.dallator.util.dom.BoundaryContainer[] {
            new com.dallator.util.dom.BoundaryContainer(potentialCrossRef)}, true);
      }
      // Null lets other point handlers handle the point.
      return null;
    }

  }

  /**
   * An action to insert a hyperlink.
   */
  public static class InsertHyperlinkAction
      extends DefaultXMLAction {

    /**
     * Creates an <code>InsertHyperlinkAction</code> and registers icon.
     *
     * @param name the name of the action
     * @param applyToAll a flag whether the action applies to all components or only the current one
     * @param editorKit the associated editor kit
     * @param iconName the name of the icon resource; if <code>null</code>, no icon is being registered
     */
    public InsertHyperlinkAction(String name, boolean applyToAll,
                                 com.dallator.edf.XMLEditorKit editorKit, String iconName) {
      super(name, applyToAll, editorKit, iconName, 39);
    }

    /**
     * Initialises the action.
     */
    public void init() {
      super.init();
      // The shared requirement is held by the toolkit, so init and release must stay paired to
      // avoid registering it twice.
      addEnabledStateRequirement(getReferenceToolkit().hyperlinkInsertionRequirement);
    }

    /**
     * Releases the action.
     */
    public void release() {
      super.release();
      removeEnabledStateRequirement(getReferenceToolkit().hyperlinkInsertionRequirement);
    }

  }

  /**
   * An action removing hyperlinks.
   */
  public static class RemoveHyperlinkAction
      extends DefaultXMLAction {

    private com.dallator.edf.action.ElementEditabilityRequirement
        removeHyperlinkRequirement = new com.dallator.edf.action.ElementEditabilityRequirement();

    /**
     * Creates an <code>RemoveHyperlinkAction</code> and registers icon.
     *
     * @param name the name of the action
     * @param applyToAll a flag whether the action applies to all components or only the current one
     * @param editorKit the associated editor kit
     * @param iconName the name of the icon resource; if <code>null</code>, no icon is being registered
     */
    public RemoveHyperlinkAction(String name, boolean applyToAll,
                                 com.dallator.edf.XMLEditorKit editorKit, String iconName) {
      super(name, applyToAll, editorKit, iconName, 39);
      removeHyperlinkRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(removeHyperlinkRequirement);
    }

    /**
     * Initialises the action.
     */
    public void init() {
      super.init();
      removeHyperlinkRequirement.setElementList(getReferenceToolkit().getHyperlinks());
    }

    /**
     * Releases the action.
     */
    public void release() {
      super.release();
      removeHyperlinkRequirement.setElementList(null);
    }

    /**
     * Returns the hyperlinks at the current caret.
     *
     * @return an element list
     */
    protected com.dallator.edf.editop.ElementList getHyperlinks() {
      ReferenceToolkit toolkit = getReferenceToolkit();
      return (toolkit != null ? toolkit.getHyperlinks() : null);
    }

  }

  /**
   * An action changing hyperlinks.
   */
  public static class ChangeHyperlinkAction
      extends DefaultXMLAction {

    private com.dallator.edf.action.ElementEditabilityRequirement
        changeHyperlinkRequirement = new com.dallator.edf.action.ElementEditabilityRequirement(com.dallator.util.IntegerSet.ONE);

    /**
     * Creates an <code>ChangeHyperlinkAction</code> and registers icon.
     *
     * @param name the name of the action
     * @param applyToAll a flag whether the action applies to all components or only the current one
     * @param editorKit the associated editor kit
     * @param iconName the name of the icon resource; if <code>null</code>, no icon is being registered
     */
    public ChangeHyperlinkAction(String name, boolean applyToAll,
                                 com.dallator.edf.XMLEditorKit editorKit, String iconName) {
      super(name, applyToAll, editorKit, iconName, 39);
      changeHyperlinkRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(changeHyperlinkRequirement);
    }

    /**
     * Initialises the action.
     */
    public void init() {
      super.init();
      changeHyperlinkRequirement.setElementList(getReferenceToolkit().getHyperlinks());
    }

    /**
     * Releases the action.
     */
    public void release() {
      super.release();
      changeHyperlinkRequirement.setElementList(null);
    }

    /**
     * Returns the current hyperlink.
     *
     * @return a DOM node
     */
    public org.w3c.dom.Node getCurrentHyperlink() {
      ReferenceToolkit toolkit = getReferenceToolkit();
      if (toolkit != null) {
        com.dallator.edf.editop.ElementList list = toolkit.getHyperlinks();
        // Only a single hyperlink counts as current; none or several give null.
        if (list.getSize() == 1) {
          return (org.w3c.dom.Node) list.getElementAt(0);
        }
      }
      return null;
    }

  }

  /**
   * An action selecting hyperlinks.
   */
  public static class SelectHyperlinkAction
      extends DefaultXMLAction {

    private com.dallator.edf.action.ElementListRequirement
        selectHyperlinkRequirement = new com.dallator.edf.action.ElementListRequirement();

    /**
     * Creates an <code>SelectHyperlinkAction</code> and registers icon.
     *
     * @param name the name of the action
     * @param applyToAll a flag whether the action applies to all components or only the current one
     * @param editorKit the associated editor kit
     * @param iconName the name of the icon resource; if <code>null</code>, no icon is being registered
     */
    public SelectHyperlinkAction(String name, boolean applyToAll,
                                 com.dallator.edf.XMLEditorKit editorKit, String iconName) {
      super(name, applyToAll, editorKit, iconName, 39);
      addEnabledStateRequirement(selectHyperlinkRequirement);
    }

    /**
     * Initialises the action.
     */
    public void init() {
      super.init();
      selectHyperlinkRequirement.setElementList(getReferenceToolkit().getHyperlinks());
    }

    /**
     * Releases the action.
     */
    public void release() {
      super.release();
      selectHyperlinkRequirement.setElementList(null);
    }

    /**
     * Method is called internally to perform the action.
     * For better processing it is recommended to invoke this method
     * via <code>Action.performAction</code>
     *
     * @param event an action event describing the action
     */
    protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
      ReferenceToolkit toolkit = getReferenceToolkit();
      com.dallator.edf.caret.Caret caret = getCaret();
      if ((toolkit != null) && (caret != null)) {
        caret.selectNodes(toolkit.getHyperlinks());
      }
    }

  }

  /**
   * An action opening a hyperlink.
   */
  public static class OpenHyperlinkAction
      extends DefaultXMLAction {

    private com.dallator.edf.action.ElementListRequirement
        openHyperlinkRequirement = new com.dallator.edf.action.ElementListRequirement(com.dallator.util.
        IntegerSet.ONE);

    /**
     * Creates an <code>OpenHyperlinkAction</code> and registers icon.
     *
     * @param name the name of the action
     * @param applyToAll a flag whether the action applies to all components or only the current one
     * @param editorKit the associated editor kit
     * @param iconName the name of the icon resource; if <code>null</code>, no icon is being registered
     */
    public OpenHyperlinkAction(String name, boolean applyToAll,
                               com.dallator.edf.XMLEditorKit editorKit, String iconName) {
      super(name, applyToAll, editorKit, iconName, 39);
      addEnabledStateRequirement(openHyperlinkRequirement);
    }

    /**
     * Initalizes the action.
     */
    public void init() {
      super.init();
      openHyperlinkRequirement.setElementList(getReferenceToolkit().getHyperlinks());
    }

    /**
     * Releases the action.
     */
    public void release() {
      super.release();
      openHyperlinkRequirement.setElementList(null);
    }

    /**
     * {@inheritDoc}
     */
    protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
      ReferenceToolkit toolkit = getReferenceToolkit();
      if (toolkit != null) {
        com.dallator.edf.editop.ElementList list = toolkit.getHyperlinks();
        if (list.getSize() == 1) {
          toolkit.openHyperlink((org.w3c.dom.Node) list.getElementAt(0));
        }
      }
    }
  }

  public static class CopyHyperlinkAction
      extends DefaultXMLAction {
    private final boolean copyAbsoluteUrl;

    private com.dallator.edf.action.ElementListRequirement
        copyHyperlinkRequirement = new com.dallator.edf.action.ElementListRequirement(com.dallator.util.
        IntegerSet.ONE);

    public CopyHyperlinkAction(String name, boolean applyToAll,
                               com.dallator.edf.XMLEditorKit editorKit, String iconName, boolean copyAbsoluteUrl) {
      super(name, applyToAll, editorKit, iconName, 39);
      this.copyAbsoluteUrl = copyAbsoluteUrl;
      addEnabledStateRequirement(copyHyperlinkRequirement);
    }

    public void init() {
      super.init();
      copyHyperlinkRequirement.setElementList(getReferenceToolkit().getHyperlinks());
    }

    public void release() {
      super.release();
      copyHyperlinkRequirement.setElementList(null);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      ReferenceToolkit toolkit = getReferenceToolkit();
      if (toolkit != null) {
        ElementList list = toolkit.getHyperlinks();
        if (list.getSize() == 1) {
          toolkit.copyHyperlink((org.w3c.dom.Node) list.getElementAt(0), copyAbsoluteUrl);
        }
      }
    }
  }

  /**
   * An action to insert a bookmark.
   */
  public static class InsertBookmarkAction
      extends DefaultXMLAction {

    /**
     * Creates an <code>InsertBookmarkAction</code> and registers icon.
     *
     * @param name the name of the action
     * @param applyToAll a flag whether the action applies to all components or only the current one
     * @param editorKit the associated editor kit
     * @param iconName the name of the icon resource; if <code>null</code>, no icon is being registered
     */
    public InsertBookmarkAction(String name, boolean applyToAll,
                                com.dallator.edf.XMLEditorKit editorKit, String iconName) {
      super(name, applyToAll, editorKit, iconName, 39);
    }

    /**
     * Initialises the action.
     */
    public void init() {
      super.init();
      addEnabledStateRequirement(getReferenceToolkit().bookmarkInsertionRequirement);
    }

    /**
     * Releases the action.
     */
    public void release() {
      super.release();
      removeEnabledStateRequirement(getReferenceToolkit().bookmarkInsertionRequirement);
    }

  }

  /**
   * An action removing bookmarks.
   */
  public static class RemoveBookmarkAction
      extends DefaultXMLAction {

    private com.dallator.edf.action.ElementEditabilityRequirement
        removeBookmarkRequirement = new com.dallator.edf.action.ElementEditabilityRequirement();

    /**
     * Creates an <code>RemoveBookmarkAction</code> and registers icon.
     *
     * @param name the name of the action
     * @param applyToAll a flag whether the action applies to all components or only the current one
     * @param editorKit the associated editor kit
     * @param iconName the name of the icon resource; if <code>null</code>, no icon is being registered
     */
    public RemoveBookmarkAction(String name, boolean applyToAll,
                                com.dallator.edf.XMLEditorKit editorKit, String iconName) {
      super(name, applyToAll, editorKit, iconName, 39);
      removeBookmarkRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(removeBookmarkRequirement);
    }

    /**
     * Initialises the action.
     */
    public void init() {
      super.init();
      removeBookmarkRequirement.setElementList(getReferenceToolkit().getBookmarks());
    }

    /**
     * Releases the action.
     */
    public void release() {
      super.release();
      removeBookmarkRequirement.setElementList(null);
    }

    /**
     * {@inheritDoc}
     */
    protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
      com.dallator.edf.XMLEditorKit kit = getEditorKit();
      if (kit != null) {
        BookmarkDeletion change = new BookmarkDeletion(kit);
        change.setBookmarkList(kit.getReferenceToolkit().getBookmarks());
        change.setRecorderByChangeToolkit();
        change.perform();
      }
    }

  }

  /**
   * An action changing bookmarks.
   */
  public static class ChangeBookmarkAction
      extends DefaultXMLAction {

    private com.dallator.edf.action.ElementEditabilityRequirement
        changeBookmarkRequirement = new com.dallator.edf.action.ElementEditabilityRequirement(com.dallator.util.
        IntegerSet.ONE);

    /**
     * Creates an <code>ChangeBookmarkAction</code> and registers icon.
     *
     * @param name the name of the action
     * @param applyToAll a flag whether the action applies to all components or only the current one
     * @param editorKit the associated editor kit
     * @param iconName the name of the icon resource; if <code>null</code>, no icon is being registered
     */
    public ChangeBookmarkAction(String name, boolean applyToAll,
                                com.dallator.edf.XMLEditorKit editorKit, String iconName) {
      super(name, applyToAll, editorKit, iconName, 39);
      changeBookmarkRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(changeBookmarkRequirement);
    }

    /**
     * Initialises the action.
     */
    public void init() {
      super.init();
      changeBookmarkRequirement.setElementList(getReferenceToolkit().getBookmarks());
    }

    /**
     * Releases the action.
     */
    public void release() {
      super.release();
      changeBookmarkRequirement.setElementList(null);
    }

    /**
     * Returns the current bookmark.
     *
     * @return a DOM node
     */
    public org.w3c.dom.Node getCurrentBookmark() {
      ReferenceToolkit toolkit = getReferenceToolkit();
      if (toolkit != null) {
        com.dallator.edf.editop.ElementList list = toolkit.getBookmarks();
        if (list.getSize() == 1) {
          return (org.w3c.dom.Node) list.getElementAt(0);
        }
      }
      return null;
    }

  }

  /**
   * An action selecting bookmarks.
   */
  public static class SelectBookmarkAction
      extends DefaultXMLAction {

    private com.dallator.edf.action.ElementListRequirement
        selectBookmarkRequirement = new com.dallator.edf.action.ElementListRequirement();

    /**
     * Creates an <code>SelectBookmarkAction</code> and registers icon.
     *
     * @param name the name of the action
     * @param applyToAll a flag whether the action applies to all components or only the current one
     * @param editorKit the associated editor kit
     * @param iconName the name of the icon resource; if <code>null</code>, no icon is being registered
     */
    public SelectBookmarkAction(String name, boolean applyToAll,
                                com.dallator.edf.XMLEditorKit editorKit, String iconName) {
      super(name, applyToAll, editorKit, iconName, 39);
      addEnabledStateRequirement(selectBookmarkRequirement);
    }

    /**
     * Initialises the action.
     */
    public void init() {
      super.init();
      selectBookmarkRequirement.setElementList(getReferenceToolkit().getBookmarks());
    }

    /**
     * Releases the action.
     */
    public void release() {
      super.release();
      selectBookmarkRequirement.setElementList(null);
    }

    /**
     * {@inheritDoc}
     */
    protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
      ReferenceToolkit toolkit = getReferenceToolkit();
      com.dallator.edf.caret.Caret caret = getCaret();
      if ((toolkit != null) && (caret != null)) {
        caret.selectNodes(toolkit.getBookmarks());
      }
    }

  }

  /**
   * An action moving the caret to a given bookmark.
   */
  public static class MoveToBookmarkAction
      extends DefaultXMLAction {

    /**
     * Creates a new MoveToBookmarkAction.
     *
     * @param actionName the name of the action
     * @param applyToAll a flag whether the action applies to all components or only the current one
     * @param editorKit the associated editor kit
     * @param iconName the name of the icon resource; if <code>null</code>, no icon is being registered
     * @see com.dallator.edf.action.DefaultXMLAction#DefaultXMLAction
     */
    public MoveToBookmarkAction(String actionName, boolean applyToAll,
                                com.dallator.edf.XMLEditorKit editorKit, String iconName) {
      super(actionName, applyToAll, editorKit, iconName, 39);
    }

    protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
      if (event != null) {
        com.dallator.edf.caret.Caret caret = getCaret();
        ReferenceToolkit toolkit = getReferenceToolkit();
        if ((caret != null) && (toolkit != null)) {
          // The action command carries the bookmark ID; an unknown ID selects null.
          caret.selectNode(toolkit.findBookmark(event.getActionCommand()));
        }
      }
    }

  }

  /**
   * An action moving the caret to the next available bookmark.
   */
  public static class MoveToNextBookmarkAction
      extends DefaultXMLAction {

    /**
     * Creates a new MoveToNextBookmarkAction.
     *
     * @param actionName the name of the action
     * @param applyToAll a flag whether the action applies to all components or only the current one
     * @param editorKit the associated editor kit
     * @param iconName the name of the icon resource; if <code>null</code>, no icon is being registered
     * @see com.dallator.edf.action.DefaultXMLAction#DefaultXMLAction
     */
    public MoveToNextBookmarkAction(String actionName, boolean applyToAll,
                                    com.dallator.edf.XMLEditorKit editorKit, String iconName) {
      super(actionName, applyToAll, editorKit, iconName, 39);
    }

    /**
     * {@inheritDoc}
     */
    protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
      com.dallator.edf.caret.Caret caret = getCaret();
      ReferenceToolkit toolkit = getReferenceToolkit();
      if ((caret != null) && (toolkit != null)) {
        // The far end of the selection is the start point, so forward search skips anything
        // already selected.
        com.dallator.util.dom.BoundaryPoint dot = caret.getMaxBoundaryPoint();
        if (dot != null) {
          caret.selectNode(toolkit.findBookmark(
              new com.dallator.util.dom.BoundaryContainer(dot, dot), false));
        }
      }
    }

  }

  /**
   * An action moving the caret to the previous available bookmark.
   */
  public static class MoveToPreviousBookmarkAction
      extends DefaultXMLAction {

    /**
     * Creates a new MoveToPreviousBookmarkAction.
     *
     * @param actionName the name of the action
     * @param applyToAll a flag whether the action applies to all components or only the current one
     * @param editorKit the associated editor kit
     * @param iconName the name of the icon resource; if <code>null</code>, no icon is being registered
     * @see com.dallator.edf.action.DefaultXMLAction#DefaultXMLAction
     */
    public MoveToPreviousBookmarkAction(String actionName, boolean applyToAll,
                                        com.dallator.edf.XMLEditorKit editorKit, String iconName) {
      super(actionName, applyToAll, editorKit, iconName, 39);
    }

    /**
     * {@inheritDoc}
     */
    protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
      com.dallator.edf.caret.Caret caret = getCaret();
      ReferenceToolkit toolkit = getReferenceToolkit();
      if ((caret != null) && (toolkit != null)) {
        // Searching backwards starts from the near end of the selection.
        com.dallator.util.dom.BoundaryPoint dot = caret.getMinBoundaryPoint();
        if (dot != null) {
          caret.selectNode(toolkit.findBookmark(
              new com.dallator.util.dom.BoundaryContainer(dot, dot), true));
        }
      }
    }

  }

  /**
   * An action to insert cross references.
   */
  public static class InsertCrossRefAction extends com.dallator.edf.action.InsertionAction {

    public InsertCrossRefAction(String name, boolean applyToAll,
                                com.dallator.edf.XMLEditorKit editorKit, String iconName) {
      super(name, applyToAll, editorKit, iconName);
    }

  }

  /**
   * An action to change cross references.
   */
  public static class ChangeCrossRefAction extends com.dallator.edf.action.DefaultXMLAction {

    private com.dallator.util.beans.BeanProperty hasCurrentCrossRefAnchorProperty;

    /**
     * Creates a new ChangeCrossRefAction.
     *
     * @param name the name of the action
     * @param applyToAll a flag whether the action applies to all components or only the current one
     * @param editorKit the associated editor kit
     * @param iconName the name of the icon resource; if <code>null</code>, no icon is being registered
     * @see com.dallator.edf.action.DefaultXMLAction#DefaultXMLAction
     */
    public ChangeCrossRefAction(String name, boolean applyToAll,
                                com.dallator.edf.XMLEditorKit editorKit, String iconName) {
      super(name, applyToAll, editorKit, iconName, 39);
    }

    /**
     * {@inheritDoc}
     */
    public void init() {
      super.init();
      // Guarded so repeated init calls register the requirement only once.
      if (hasCurrentCrossRefAnchorProperty == null) {
        hasCurrentCrossRefAnchorProperty =
            new com.dallator.util.beans.BeanProperty(
            getEditorKit().getReferenceToolkit(),
            ReferenceToolkit.HAS_CURRENT_CROSS_REF_ANCHOR_PROPERTY_NAME);
        addEnabledStateRequirement(hasCurrentCrossRefAnchorProperty);
      }
    }

    /**
     * {@inheritDoc}
     */
    public void release() {
      if (hasCurrentCrossRefAnchorProperty != null) {
        removeEnabledStateRequirement(hasCurrentCrossRefAnchorProperty);
        hasCurrentCrossRefAnchorProperty = null;
      }
      // Requirement is dropped before the superclass release, the reverse of init.
      super.release();
    }

    /**
     * Returns the current cross-reference anchor.
     *
     * @return a DOM node
     */
    public org.w3c.dom.Node getCurrentCrossRefAnchor() {
      ReferenceToolkit toolkit = getReferenceToolkit();
      if (toolkit != null) {
        return toolkit.getCurrentCrossRefAnchor();
      }
      return null;
    }

  }

}
