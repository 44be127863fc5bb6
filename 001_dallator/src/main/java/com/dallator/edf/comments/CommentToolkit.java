/*
 * Tracks the comments of an edited XML document, each one a pair of start and end marker elements
 * that share a UID attribute, and keeps display, caret state and selection in step with them. When
 * the editor kit's component changes, ComponentChangeListener moves a box collector, a caret
 * listener, a selection adjuster and a paint listener from the old component to the new one. The
 * collector rebuilds the shared comments list whenever the set of marker boxes changes. That list
 * then drives the colored ranges, the current-comment property that CommentAction subclasses
 * listen to, and lookups by node or caret position. Display mode and coloration changes swap the
 * enabled style range set and recompute the colored ranges through refreshStyleRanges.
 */
package com.dallator.edf.comments;

import org.apache.xerces.dom.NodeImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.edf.BaseToolkit;
import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.IntegerPropertyAction;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretChangeEvent;
import com.dallator.edf.caret.CaretListener2;
import com.dallator.edf.caret.SelectionAdjuster;
import com.dallator.edf.caret.SelectionChange;
import com.dallator.edf.caret.SelectionManagerImpl;
import com.dallator.util.ObjectUtils;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.dom.DomNodeFilter;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomRanges;
import com.dallator.util.dom.DomUtils;
import com.dallator.util.dom.DomWalker;
import com.dallator.util.style.StyleRangeSet;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.InlineFormatter;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.paint.PaintListener;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class CommentToolkit extends BaseToolkit {

  //-------------------------
  // Properties

  /**
   * The comment currently associated with the caret position or selection
   * (<code>null</code> if the caret is not located in one of the comments).
   */
  public static final String CURRENT_COMMENT_PROPERTY_NAME = "currentComment";
  /**
   * A null default means no comment is current until the collector or the caret listener finds one
   * through findCommentAtCaret.
   */
  public static final Comment2 CURRENT_COMMENT_DEFAULT_VALUE = null;

  /**
   * A <code>boolean</code> property determining if the comments should be
   * colored or not. This will not affect the way comments are displayed, but
   * only their color. It is <code>true</code> by default.
   */
  public static final String COMMENT_COLORATION_PROPERTY_NAME = "commentColoration";
  public static final boolean COMMENT_COLORATION_DEFAULT_VALUE = true;

  /**
   * The foreground color applied to the comment text.
   */
  public static final String COMMENT_FOREGROUND_PROPERTY_NAME
          = "commentForeground";
  public static final Color COMMENT_FOREGROUND_DEFAULT_VALUE =
          Color.BLACK;

  /**
   * The background color applied to the comment background.
   */
  public static final String COMMENT_BACKGROUND_PROPERTY_NAME
          = "commentBackground";
  public static final Color COMMENT_BACKGROUND_DEFAULT_VALUE =
          new Color(16766421);

  //-------------------------
  // Property constants

  /**
   * Disabled display mode - comments are not shown.
   */
  public static final int DISPLAY_MODE_DISABLED = 0;

  /**
   * Inline display mode - comments are shown inline.
   */
  public static final int DISPLAY_MODE_INLINE = 1;

  /**
   * Bubble display mode - comments are shown in bubbles.
   */
  public static final int DISPLAY_MODE_BUBBLES = 2;

  /**
   * The name of the {@link #getDisplayMode()} property.
   *
   * @see #setDisplayMode(int)
   */
  public static final String DISPLAY_MODE_PROPERTY_NAME = "displayMode";
  /**
   * Inline is the default, which is why the constructor enables inlineStyleRanges; the two must
   * agree, because setDisplayMode disables the set for the previous mode and would otherwise leave
   * the wrong set enabled after the first change.
   */
  public static final int DISPLAY_MODE_DEFAULT_VALUE = DISPLAY_MODE_INLINE;


  //-------------------------
  // Members
  XMLEditorKit editorKit;
  /**
   * The marker tests and attribute-name getters below read the config from the editor kit, not
   * from this field; this field is only what setCommentConfig stores and getCommentConfig returns.
   */
  private CommentConfig commentConfig = new DefaultCommentConfig();
  /**
   * Created and registered by ComponentChangeListener for each new component and dropped along
   * with the old one, so it is null while no component is attached.
   */
  CommentNodeCollector commentNodeCollector;
  /**
   * Holds only complete comments and is rebuilt from scratch by CommentNodeCollector. Its order
   * comes from iterating a HashMap, so the indexes used by getComment are not document order and
   * can change after every rebuild.
   */
  ArrayList comments = new ArrayList();
  private Comment2 currentComment = CURRENT_COMMENT_DEFAULT_VALUE;
  /**
   * Registered on the attached component's caret so that every caret move recomputes the current
   * comment.
   */
  CaretMoveListener caretMoveListener;

  private int displayMode = DISPLAY_MODE_DEFAULT_VALUE;

  /**
   * The style ranges containing font formatting for the comment nodes when
   * displayed inline.
   */
  final StyleRangeSet inlineStyleRanges = new StyleRangeSet();

  /**
   * The style ranges containing font formatting for the comment nodes when
   * displayed with bubbles.
   */
  final StyleRangeSet bubbleStyleRanges = new StyleRangeSet();

  /**
   * A private paint listener to dynamically set the color of the comment
   * invocator.
   */
  final PaintListener commentColorStyle = new CommentColorStyle();

  /**
   * Indicates if the comments are colored. If <code>true</code> the comments
   * will get a background color.
   */
  private boolean commentColoration = COMMENT_COLORATION_DEFAULT_VALUE;

  /**
   * The foreground color applied to the comments, if comments are colored.
   */
  Color commentForeground = COMMENT_FOREGROUND_DEFAULT_VALUE;

  /**
   * The background color applied to the comments, if comments are colored.
   */
  Color commentBackground = COMMENT_BACKGROUND_DEFAULT_VALUE;

  /**
   * A private <code>SelectionAdjuster</code> which will ensure that all
   * selections will be adjusted so that a comment is always selected
   * completely.
   */
  SelectionAdjuster selectionHandler;
  
  /**
   * With a null kit nothing is wired, so no component listener exists and comments are never
   * collected. Otherwise the inline set is enabled to match the default mode, and all other wiring
   * waits until the kit's "component" property changes.
   */
  public CommentToolkit(XMLEditorKit editorKit) {
    super(editorKit);
    this.editorKit = editorKit;
    if (editorKit != null) {
      inlineStyleRanges.setEnabled(true);
      editorKit.addPropertyChangeListener(
              "component",
              new ComponentChangeListener());
    }
  }

  /**
   * Sets the {@link CommentConfig Comment Configuration} to be associated
   * with this toolkit. This configuration specifies all of
   * the comment element and attribute names and other values that are
   * relevant to managing and displaying comments.
   *
   * @param commentConfig The <code>CommentConfig</code> to be associated
   *                      with this comment <code>CommentToolkit</code>.
   */
  public void setCommentConfig(CommentConfig commentConfig) {
    // An event fires only when the new config differs from the current one as judged by
    // ObjectUtils.areEqual.
    if (!ObjectUtils.areEqual(commentConfig, this.commentConfig)) {
      CommentConfig oldValue = this.commentConfig;
      this.commentConfig = commentConfig;
      firePropertyChange("commentConfig", oldValue,
              this.commentConfig);
    }
  }

  public CommentConfig getCommentConfig() {
    return commentConfig;
  }

  /**
   * Sets whether or not comments are colored.
   *
   * @param coloration <code>true</code> to apply a color to the comments
   */
  public void setCommentColoration(boolean coloration) {
    if (coloration != commentColoration) {
      commentColoration = coloration;
      try {
        // The colored ranges are rebuilt before the event fires; a failure while rebuilding is
        // logged and the property change still goes ahead.
        refreshStyleRanges();
      } catch (Throwable t) {
        getLog().throwable(t);
      }
      // Only a real change reaches this line, so the old value is always the negation of the new
      // one.
      firePropertyChange(COMMENT_COLORATION_PROPERTY_NAME, !commentColoration,
              commentColoration);
    }
  }

  /**
   * Indicates whether comments should be colored.
   *
   * @return <code>true</code> if the comments will be colored
   */
  public boolean getCommentColoration() {
    return commentColoration;
  }


  /**
   * Sets the foreground color that will be applied to comments. If comments
   * are set to be colored, any comment text will be displayed with this
   * foreground color.
   *
   * @param fg The new foreground color.
   * @see #getCommentForeground()
   */
  public void setCommentForeground(Color fg) {
    if (fg != commentForeground) {
      Color oldValue = commentForeground;
      commentForeground = fg;
      // A repaint is enough because CommentColorStyle reads commentForeground on every paint
      // instead of keeping its own copy.
      JXMLComponent c = getComponent();
      if (c != null) {
        c.repaint();
      }
      firePropertyChange(COMMENT_FOREGROUND_PROPERTY_NAME, oldValue,
              commentForeground);
    }
  }

  /**
   * Returns the foreground color applied to comments.
   *
   * @see #setCommentForeground(Color)
   */
  public Color getCommentForeground() {
    return commentForeground;
  }

  /**
   * Sets the background color that will be applied to comments. If comments
   * are set to be colored, any comment text will be displayed with this
   * color as the background color.
   *
   * @param bg The new background color.
   * @see #getCommentBackground()
   */
  public void setCommentBackground(Color bg) {
    if (bg != commentBackground) {
      Color oldValue = commentBackground;
      commentBackground = bg;
      // As with the foreground, CommentColorStyle reads commentBackground at paint time, so a
      // repaint shows the new color.
      JXMLComponent c = getComponent();
      if (c != null) {
        c.repaint();
      }
      firePropertyChange(COMMENT_BACKGROUND_PROPERTY_NAME, oldValue,
              commentBackground);
    }
  }

  /**
   * Returns the background color applied to comments.
   *
   * @return a <code>Color</code> value
   * @see #setCommentBackground(Color)
   */
  public Color getCommentBackground() {
    return commentBackground;
  }

  /**
   * Swaps which StyleRangeSet is enabled: the set for the old mode is turned off before the set
   * for the new mode is turned on. DISPLAY_MODE_DISABLED enables neither set, and any other int is
   * stored but likewise enables none.
   */
  public void setDisplayMode(int displayMode) {
    if (displayMode != this.displayMode) {
      int oldValue = this.displayMode;
      this.displayMode = displayMode;
      boolean autoUpdate = false;
      try {
        JXMLComponent component = editorKit.getComponent();
        ViewRoot viewRoot = component != null ? component.getViewRoot() : null;
        // The returned flag is kept so that auto update is turned back on in the finally block
        // only when it was on before; while it is off, the disable, enable and range refresh
        // happen without intermediate view updates.
        autoUpdate = viewRoot != null && viewRoot.setAutoUpdate(false);
        if (oldValue == DISPLAY_MODE_BUBBLES) {
          bubbleStyleRanges.setEnabled(false);
        } else if (oldValue == DISPLAY_MODE_INLINE) {
          inlineStyleRanges.setEnabled(false);
        }
        if (displayMode == DISPLAY_MODE_BUBBLES) {
          bubbleStyleRanges.setEnabled(true);
        } else if (displayMode == DISPLAY_MODE_INLINE) {
          inlineStyleRanges.setEnabled(true);
        }

        // Runs after the swap so that DISPLAY_MODE_DISABLED clears the colored ranges and any
        // other mode rebuilds them from the current list.
        refreshStyleRanges();
      } catch (Throwable e) {
        e.printStackTrace();
      } finally {
        if (autoUpdate) {
          editorKit.getComponent().getViewRoot().setAutoUpdate(true);
        }
      }
      // The event fires even if switching the style ranges threw, since the catch block only
      // prints the error.
      firePropertyChange(DISPLAY_MODE_PROPERTY_NAME, oldValue, displayMode);
    }
  }

  public int getDisplayMode() {
    return displayMode;
  }

  public int getCommentCount() {
    return comments.size();
  }

  public Comment2 getComment(int index) {
    // Indexes range from 0 to getCommentCount() - 1 and follow the list's unordered rebuild order.
    return (Comment2) comments.get(index);
  }

  void setCurrentComment(Comment2 comment) {
    if (!ObjectUtils.areEqual(comment, currentComment)) {
      Comment2 oldValue = currentComment;
      currentComment = comment;
      firePropertyChange(CURRENT_COMMENT_PROPERTY_NAME, oldValue,
              currentComment);
    }
  }

  public Comment2 getCurrentComment() {
    return currentComment;
  }

  /**
   * Returns the first comment in list order whose span contains the caret dot, or null when there
   * is no caret, no dot or no match.
   */
  Comment2 findCommentAtCaret() {
    Comment2 comment = null;
    Caret caret = getCaret();
    if (caret != null) {
      DomPosition dot = caret.getDot();
      if (dot != null) {
        for (int i = 0, count = comments.size(); i < count; i++) {
          Comment2 currentComment = (Comment2) comments.get(i);
          Node startNode = currentComment.getStartNode();
          Node endNode = currentComment.getEndNode();
          // Bounds are given as parent plus child index. For a start marker at index 2 and an end
          // marker at index 5 of the same parent, the tested range runs from offset 2 to offset 6,
          // so positions directly before and after either marker also count as inside.
          if (DomRanges.containsPosition(startNode.getParentNode(), DomUtils.indexInParent(
                  startNode), endNode.getParentNode(),
                  DomUtils.indexInParent(endNode) + 1, dot.getContainer(),
                  dot.getOffset())) {
            comment = currentComment;
            break;
          }
        }
      }
    }
    return comment;
  }


  /**
   * The config is read from the editor kit on every call; a null node or missing config gives
   * false.
   */
  public boolean isCommentStartNode(Node node) {
    boolean isCommentStartNode = false;
    if (node != null) {
      CommentConfig config = editorKit.getCommentConfig();
      if (config != null) {
        isCommentStartNode = matchesCommentElement(node, config.getStartElementName(),
                config.getNamespaceURI());
      }
    }
    return isCommentStartNode;
  }

  public boolean isCommentEndNode(Node node) {
    boolean isCommentEndNode = false;
    if (node != null) {
      CommentConfig config = editorKit.getCommentConfig();
      if (config != null) {
        isCommentEndNode = matchesCommentElement(node, config.getEndElementName(),
                config.getNamespaceURI());
      }
    }
    return isCommentEndNode;
  }

  /**
   * True for either marker kind, which makes this the single test that the collector,
   * getCommentNode and getCommentByNode rely on.
   */
  public boolean isCommentNode(Node node) {
    boolean isCommentNode = false;
    if (node != null) {
      CommentConfig config = editorKit.getCommentConfig();
      if (config != null) {
        String namespace = config.getNamespaceURI();
        isCommentNode = matchesCommentElement(node, config.getStartElementName(),
                namespace) || matchesCommentElement(node, config.getEndElementName(),
                namespace);
      }
    }
    return isCommentNode;
  }

  /**
   * Local names are compared ignoring case. An unprefixed node matches on its name alone, whatever
   * namespace it is in. A prefixed node must also carry the prefix it resolves for the config
   * namespace, again ignoring case. Prefixed nodes must be NodeImpl instances because of the cast.
   */
  private boolean matchesCommentElement(Node node, String elementName,
                                        String namespace) {
    boolean matchingElement = false;
    // Nodes without a local name, such as those created with DOM Level 1 methods or non-element
    // nodes, never match.
    String localName = node.getLocalName();
    if (localName != null && localName.equalsIgnoreCase(elementName)) {
      String nodePrefix = node.getPrefix();
      if (nodePrefix == null) {
        matchingElement = true;
      } else {
        String prefix = ((NodeImpl)node).lookupPrefix(namespace);
        matchingElement = nodePrefix.equalsIgnoreCase(prefix);
      }
    }
    return matchingElement;
  }

  /**
   * This and the next three getters return attribute names from the kit's config, not attribute
   * values, and return null when no config is set.
   */
  public String getAuthorAttr() {
    String authorAttr = null;
    CommentConfig config = editorKit.getCommentConfig();
    if (config != null) {
      authorAttr = config.getAuthorAttr();
    }
    return authorAttr;
  }

  public String getDateAttr() {
    String dateAttr = null;
    CommentConfig config = editorKit.getCommentConfig();
    if (config != null) {
      dateAttr = config.getDateAttr();
    }
    return dateAttr;
  }

  /**
   * This attribute name is what pairs start and end markers in CommentNodeCollector, and it keys
   * the map used by findCommentByUID.
   */
  public String getUIDAttr() {
    String uidAttr = null;
    CommentConfig config = editorKit.getCommentConfig();
    if (config != null) {
      uidAttr = config.getUIDAttr();
    }
    return uidAttr;
  }

  public String getTextAttr() {
    String textAttr = null;
    CommentConfig config = editorKit.getCommentConfig();
    if (config != null) {
      textAttr = config.getTextAttr();
    }
    return textAttr;
  }

  /**
   * Walks the whole document from its root and adds each start marker contained in range to
   * startNodes and each end marker to endNodes. Because it reads the DOM rather than the comments
   * list, it also returns unpaired markers and markers whose partner lies outside the range.
   * Nothing happens for a null range or when no config is set.
   */
  public void findAllCommentNodes(Range range, Collection startNodes,
                                  Collection endNodes) {
    if (range != null) {
      CommentConfig config = editorKit.getCommentConfig();
      Node documentRoot = editorKit.getDocumentRoot();
      if (config != null) {
        DomWalker walker = new DomWalker(documentRoot);
        Node node = walker.currentNode;
        while (node != null) {
          if (node.getNodeType() == Node.ELEMENT_NODE) {
            if (isCommentStartNode(node) && DomRanges.containsNode(range,
                    node)) {
              startNodes.add(node);
            } else if (isCommentEndNode(node) && DomRanges.containsNode(
                    range, node)) {
              endNodes.add(node);
            }
          }
          // advance to the next node, skipping text nodes
          do {
            node = walker.next(0);
            // Coming back to the root ends the walk; the inner loop steps past text nodes so that
            // only non-text nodes reach the element check.
            if (node == documentRoot) {
              return;
            }
          } while (walker.getNodeType() == Node.TEXT_NODE);
        }
      }
    }
  }

  public void findAllComments(Collection comments) {
    // Appends in the list's current order without clearing the target first.
    comments.addAll(this.comments);
  }

  /**
   * Keys each comment by its UID; put overwrites any entry already in the map under the same key.
   */
  public void findAllComments(Map comments) {
    // collect them in a map
    for (int i = 0, count = this.comments.size(); i < count; i++) {
      Comment2 comment = (Comment2) this.comments.get(i);
      comments.put(comment.getUID(), comment);
    }
  }

  /**
   * Reads node's UID attribute and looks it up in a map such as the one built by
   * findAllComments(Map). Returns null when node or map is null, when the attribute is missing, or
   * when the map has no entry for it.
   */
  public Comment2 findCommentByUID(Node node, Map commentMap) {
    Comment2 comment = null;
    if (node != null && commentMap != null) {
      String uidAttr = getUIDAttr();
      String uidValue = DomUtils.getAttributeValue(node, uidAttr, null,
              true);
      if (uidValue != null) {
        comment = (Comment2)commentMap.get(uidValue);
      }
    }
    return comment;
  }

  /**
   * Adds both markers of every comment that the filter splits, meaning it accepts exactly one of
   * the two markers (the XOR below). For example, a filter that accepts the start marker but not
   * the end marker adds both nodes. When clear is set, an existing nodeSet is emptied first. A
   * null nodeSet is created only when the first split pair is found, so the result can still be
   * null. A null filter returns nodeSet untouched even when clear is set.
   */
  public Collection collectReadOnlyCommentNodes(DomNodeFilter
          nodeFilter, Collection nodeSet,
                                                boolean clear) {
    if (nodeFilter != null) {
      if (clear && nodeSet != null) {
        nodeSet.clear();
      }
      for (int i = 0, count = getCommentCount(); i < count; i++) {
        Comment2 com = getComment(i);
        Node startNode = com.getStartNode();
        Node endNode = com.getEndNode();
        if (nodeFilter.accept(startNode) ^ nodeFilter.accept(endNode)) {
          if (nodeSet == null) {
            nodeSet = new ArrayList();
          }
          nodeSet.add(startNode);
          nodeSet.add(endNode);
        }
      }
    }
    return nodeSet;
  }

  /**
   * Climbs from box through its ancestors and returns the node of the first box that is a marker,
   * or null if the chain holds none.
   */
  public Node getCommentNode(BoxView box) {
    Node node = null;
    while (box != null) {
      Node boxNode = box.getNode();
      if (isCommentNode(boxNode)) {
        node = boxNode;
        break;
      }
      box = box.getParent();
    }
    return node;
  }

  /**
   * Matches by node identity against each comment's two markers; a node that fails isCommentNode
   * returns null without scanning the list.
   */
  public Comment2 getCommentByNode(Node node) {
    Comment2 comment = null;
    if (isCommentNode(node)) {
      for (int i = 0, count = comments.size(); i < count; i++) {
        Comment2 com = (Comment2) comments.get(i);
        if (node == com.getStartNode() || node == com.getEndNode()) {
          comment = com;
          break;
        }
      }
    }
    return comment;
  }

  /**
   * Builds one range per comment covering only the content between its markers: the range starts
   * after the start marker and ends before the end marker, so the markers themselves are not
   * colored. An empty list yields null, which setRanges receives just as when coloring is cleared.
   */
  private Range[] buildCommentRanges() {
    int size = comments.size();
    Range[] commentRanges = null;
    if (size > 0) {
      commentRanges = new DomFragment[size];
      for (int i = 0; i < size; i++) {
        Comment2 comment = (Comment2) comments.get(i);
        DomFragment commentRange = new DomFragment();
        commentRange.setStartAfter(comment.getStartNode());
        commentRange.setEndBefore(comment.getEndNode());
        commentRange.setLive(true);

        commentRanges[i] = commentRange;
      }
    }
    return commentRanges;
  }

  /**
   * Clears the colored ranges when comments are hidden or coloration is off, and otherwise
   * rebuilds them from the current list. Called after each collection rebuild and after each
   * display mode or coloration change.
   */
  void refreshStyleRanges() {
    if (displayMode == DISPLAY_MODE_DISABLED || !commentColoration) {
      commentColorStyle.setRanges((Range[]) null);
    } else {
      commentColorStyle.setRanges(
              buildCommentRanges());
    }
  }

  ViewRoot getComponentViewRoot() {
    JXMLComponent comp = getComponent();
    // Returns null when no component is attached.
    return comp != null ? comp.getViewRoot() : null;
  }


  //-------------------------
  // Inner classes

  final class CommentColorStyle extends PaintListener {

    /**
     * These getters are called on each paint, so the color setters only need to repaint.
     */
    public Color getForeground() {
      return commentForeground;
    }

    public Color getBackground() {
      return commentBackground;
    }
  }

  /**
   * Base class for actions that need a current comment. The enabled state is the superclass rule
   * combined with hasCurrentCommentEnabled, and a listener on the toolkit's currentComment
   * property refreshes it.
   */
  public static class CommentAction extends DefaultXMLAction {
    private CurrentCommentListener currentCommentListener = null;
    /**
     * Set by init and by CurrentCommentListener, so it follows whether a comment is current.
     */
    boolean hasCurrentCommentEnabled = false;


    public CommentAction(String name, boolean scriptAction,
                         XMLEditorKit editorKit,
                         String shortDescription) {
      super(name, scriptAction, editorKit, shortDescription, 39);
    }

    /**
     * release removes the listener from whichever toolkit the kit returns at that time, so init
     * and release must see the same toolkit or the listener stays registered.
     */
    public void init() {
      super.init();
      currentCommentListener = new CurrentCommentListener();
      getEditorKit().getCommentToolkit().addPropertyChangeListener(
              CURRENT_COMMENT_PROPERTY_NAME, currentCommentListener);
      hasCurrentCommentEnabled = hasCurrentComment();
      setEnabled(getEnabledState());
    }

    public void release() {
      getEditorKit().getCommentToolkit().removePropertyChangeListener(
              CURRENT_COMMENT_PROPERTY_NAME, currentCommentListener);
      currentCommentListener = null;
      super.release();
    }

    protected boolean getEnabledState() {
      return hasCurrentCommentEnabled && super.getEnabledState();
    }

    final boolean hasCurrentComment() {
      return getCurrentComment() != null;
    }

    public Comment2 getCurrentComment() {
      XMLEditorKit editorKit = getEditorKit();
      // A null kit means no current comment.
      return editorKit != null ? editorKit.getCommentToolkit().getCurrentComment() : null;
    }


    final class CurrentCommentListener implements PropertyChangeListener {
      public void propertyChange(PropertyChangeEvent evt) {
        // Recomputes the flag from the toolkit rather than from the event's new value, then
        // reapplies the combined enabled state.
        hasCurrentCommentEnabled = hasCurrentComment();
        setEnabled(getEnabledState());
      }
    }
  }

  public static class RemoveCommentAction extends CommentAction {
    public RemoveCommentAction(String name, XMLEditorKit editorKit,
                               String shortDescription) {
      super(name, true, editorKit, shortDescription);
    }

    /**
     * Deletes the current comment as a single named CommentDeleteEdit; does nothing when no
     * comment is current.
     */
    protected void actionPerformedImpl(ActionEvent event) {
      Comment2 currentComment = getCurrentComment();
      if (currentComment != null) {
        CommentDeleteEdit edit = new CommentDeleteEdit(getEditorKit());
        edit.setName("Comment Deleted");
        edit.setComment(currentComment);
        edit.execute();
      }
    }
  }

  public static class ShowCommentsAction extends IntegerPropertyAction {
    public ShowCommentsAction(String name, XMLEditorKit editorKit,
                              String shortDescription, int displayMode) {
      super(name, true, editorKit, shortDescription, 3,
              DISPLAY_MODE_PROPERTY_NAME, 1);
      setPropertyValue(displayMode);
    }

    /**
     * Points the property at this editor's CommentToolkit, whose displayMode is the property named
     * in the constructor.
     */
    protected Object getPropertyObject() {
      return getEditorKit().getCommentToolkit();
    }
  }

  final class CommentSelectionHandler implements SelectionAdjuster {
    /**
     * When the box being selected belongs to a comment marker, the selection is replaced by two
     * ranges, one per marker node, so a marker is always selected whole. Returns null and leaves
     * the selection alone for any other box. keyCode and mask are not read. The caret's selection
     * manager must be a SelectionManagerImpl.
     */
    public SelectionChange adjustSelection(int keyCode, int mask, BoxView elementBox) {
      SelectionChange changedRects = null;
      if(elementBox != null){
        Comment2 comment = getCommentByNode(getCommentNode(elementBox));
        if (comment != null) {
          DomFragment[] rangeList = new DomFragment[]{
                  new DomFragment(comment.getStartNode()),
                  new DomFragment(comment.getEndNode())};
          changedRects = ((SelectionManagerImpl) getCaret().getSelectionManager())
                          .setSelection(rangeList, true);
        }
      }
      return changedRects;
    }
  }

  final class ComponentChangeListener implements PropertyChangeListener {
    /**
     * Detaches everything from the old component before attaching to the new one, so only one
     * component is wired at a time. A null new value leaves the toolkit detached, with the
     * collector, caret listener and adjuster fields set to null.
     */
    public void propertyChange(PropertyChangeEvent evt) {
      JXMLComponent oldValue = (JXMLComponent) evt.getOldValue();
      JXMLComponent newValue = (JXMLComponent) evt.getNewValue();
      if (oldValue != null) {
        oldValue.getViewRoot().getBoxListManager().removeBoxCollector(commentNodeCollector);
        commentNodeCollector = null;
        Caret caret = oldValue.getCaret();
        caret.removeCaretListener(caretMoveListener);
        caretMoveListener = null;
        ((SelectionManagerImpl)
                caret.getSelectionManager()).removeSelectionAdjuster(selectionHandler);
        selectionHandler = null;
        bubbleStyleRanges.release();
        inlineStyleRanges.release();
        oldValue.getViewRoot().removeStyleRange(commentColorStyle);
      }
      if (newValue != null) {
        newValue.getViewRoot().addStyleRange(commentColorStyle);
        CSSStyleSheetImpl styleSheet = editorKit.getCommentStyleSheet();
        // Both sets are attached even though only the one for the current mode is enabled, so
        // setDisplayMode only has to toggle enabled states.
        bubbleStyleRanges.attach(styleSheet, "-ro-id", "comment-bubble");
        inlineStyleRanges.attach(styleSheet, "-ro-id", "comment-inline");

        commentNodeCollector = new CommentNodeCollector();
        newValue.getViewRoot().getBoxListManager()
        .addBoxCollector(commentNodeCollector);
        Caret caret = newValue.getCaret();
        caretMoveListener = new CaretMoveListener();
        caret.addCaretListener(caretMoveListener);
        selectionHandler = new CommentSelectionHandler();
        ((SelectionManagerImpl)
                caret.getSelectionManager()).addSelectionAdjuster(selectionHandler);
      }
    }
  }

  final class CommentNodeCollector extends InlineFormatter.BoxCollector {
    /**
     * Maps each UID attribute value to its start/end pair. A null UID is an ordinary HashMap key,
     * so all markers lacking the attribute share one pair.
     */
    private HashMap commentsByUid = new HashMap();

    public Collection createBoxCollection() {
      // A set, so the same box reported twice is held only once.
      return new HashSet();
    }

    public boolean accept(BoxView box) {
      // Generated-content boxes are excluded so that content generated for a marker is not taken
      // as another box of that marker.
      return isCommentNode(box.getNode()) && !box.isGeneratedContent();
    }

    /**
     * Rebuilds all comment state from the full box set on every change. The steps run in a fixed
     * order because each one reads the result of the one before: group markers by UID, drop
     * unpaired groups, rebuild comments, refresh the colored ranges, then recompute the current
     * comment. For example, a start and an end with UID a plus a lone start with UID b yield only
     * the comment a.
     */
    public void collectionChanged() {
      String uidAttr = getUIDAttr();

      // rebuild the comment map from scratch
      commentsByUid.clear();
      Collection changedBoxes = getBoxes();
      if(changedBoxes != null && !changedBoxes.isEmpty()){
        for (Iterator iterator = changedBoxes.iterator();
             iterator.hasNext();) {

          // translate the box to a comment node
          BoxView box = (BoxView) iterator.next();
          Node node = box.getNode();
          String uidValue = DomUtils.getAttributeValue(node, uidAttr, null,
                  true);

          // add to comment list
          CommentNodePair pair = (CommentNodePair)
                  commentsByUid.get(uidValue);
          if (pair == null) {
            pair = new CommentNodePair();
            commentsByUid.put(uidValue, pair);
          }
          // If several start or end markers share a UID, the one iterated last overwrites the
          // others, and HashSet iteration order is unspecified.
          if (isCommentStartNode(node)) {
            pair.startNode = node;
          } else if (isCommentEndNode(node)) {
            pair.endNode = node;
          }
        }
      }

      // remove any entries with only one node
      removeIncompleteEntries();

      // rebuild the list of completed comments
      rebuildCommentList();

      // refresh style ranges and set our current comment
      refreshStyleRanges();
      setCurrentComment(
              findCommentAtCaret());
    }

    /**
     * Every surviving pair has both nodes set, because removeIncompleteEntries runs first.
     */
    private void rebuildCommentList() {
      comments.clear();
      Collection pairs = commentsByUid.values();
      if (!pairs.isEmpty()) {
        for (Iterator i = pairs.iterator(); i.hasNext();) {
          CommentNodePair pair = (CommentNodePair) i.next();
          comments.add(new Comment2(editorKit, pair.startNode,
                  pair.endNode));
        }
      }
    }

    /**
     * Removes entries through the iterator, which changes commentsByUid itself and avoids a
     * ConcurrentModificationException.
     */
    private void removeIncompleteEntries() {
      for (Iterator i = commentsByUid.values().iterator(); i.hasNext();) {
        CommentNodePair pair = (CommentNodePair) i.next();
        if (pair.startNode == null || pair.endNode == null) {
          i.remove();
        }
      }
    }

  }

  final class CaretMoveListener implements CaretListener2 {
    public void caretChanged(CaretChangeEvent event) {
      // Runs on every caret change, while setCurrentComment fires an event only when the result
      // differs.
      setCurrentComment(findCommentAtCaret());
    }
  }

  //-------------------------
  // Private classes

  /**
   * A private inner class holding a start and end node to store both nodes of
   * one comment.
   */
  static final class CommentNodePair {

    /**
     * The start comment node of the comment.
     */
    public Node startNode;

    /**
     * The end comment node of the comment.
     */
    public Node endNode;

  }

}
