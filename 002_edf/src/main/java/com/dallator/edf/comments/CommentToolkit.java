/*
 * Connects the editor kit's caret and comment list to comment editing. The constructor installs a
 * point handler on the current caret and follows the kit's "caret" property. setCommentList
 * follows the list's "sectionConfig" property so commentConfig stays in step, and the toolkit
 * fires "commentList" and "commentConfig" changes. CurrentCommentsElementList derives the comments
 * at the caret's dot or selection through getCommentAt and the comment collector. The nested
 * actions work on that list or on the whole comment list, and several mirror "commentList" into
 * their enablement requirement; removal goes through CommentDeletion, navigation and selection
 * through caret.select.
 */
package com.dallator.edf.comments;

import com.dallator.edf.BaseToolkit;
import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.PointHandler;
import com.dallator.edf.caret.SelectionDescriptor;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.IntegerSet;
import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanPropertySynchronizer;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeRelation;
import com.dallator.util.dom.RangeSet;
import com.dallator.util.dom.Section;
import com.dallator.util.dom.SectionHandler;
import com.dallator.xml.core.view.css.BoxViewNode;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;

import javax.swing.ListModel;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * The query helpers below read the cached commentConfig on each call, so while it is null every
 * is*Node check returns false and every attribute-name getter returns null.
 */
public class CommentToolkit extends BaseToolkit {

  // block style identifier for comments in inline layout
  public static final String COMMENT_INLINE = "comment-inline";

  // block style identifier for comments in bubble layout
  public static final String COMMENT_BUBBLE = "comment-bubble";

  /**
   * The comment display mode for hiding comments.
   */
  public static final int DISPLAY_MODE_DISABLED = 1;

  /**
   * The comment display mode for showing inline comments.
   */
  public static final int DISPLAY_MODE_INLINE = 2;

  /**
   * The comment display mode for showing comments in bubbles.
   */
  public static final int DISPLAY_MODE_BUBBLES = 3;

  public static final String DISPLAY_MODE_PROPERTY_NAME = "displayMode";

  /**
   * The default is the inline mode constant, value 2.
   */
  public static final int DISPLAY_MODE_DEFAULT_VALUE = DISPLAY_MODE_INLINE;

  /**
   * The EditorKit
   */
  XMLEditorKit editorKit;

  /**
   * Only replaced through setCommentList, so the sectionConfig listener is always registered on
   * the list currently held here.
   */
  CommentList commentList;

  /**
   * Cached from commentList.getCommentConfig() by updateCommentConfig; null whenever commentList
   * is null.
   */
  CommentConfig commentConfig;

  /**
   * Created on the first non-null list and dropped again when the list is set to null.
   */
  private CommentConfigListener commentConfigListener;

  /**
   * Created with the toolkit, so getCurrentCommentList never returns null; its editor kit is set
   * only when the constructor receives a non-null kit.
   */
  private CurrentCommentsElementList currentCommentsList = new CurrentCommentsElementList();

  /**
   * The caret that pointHandler is registered on; CommentPointHandler reads it to build selection
   * descriptors.
   */
  Caret caret;

  /**
   * Non-null exactly while caret is non-null, and removed from the old caret's selection manager
   * before a new caret is taken.
   */
  private PointHandler pointHandler;

  /**
   * With a null kit nothing is wired: editorKit stays null, no point handler is installed and
   * later caret changes are not followed.
   */
  public CommentToolkit(XMLEditorKit kit) {
    super(kit);

    if (kit != null) {
      editorKit = kit;
      currentCommentsList.setEditorKit(kit);
      // Installs the handler for the caret present now; the listener registered next only covers
      // later replacements.
      updateCaret();
      kit.addPropertyChangeListener("caret", new EditorKitCaretListener());
    }
  }

  /**
   * Moves the point handler from the old caret to the new one. Carets that are equal per
   * objectEquals leave everything untouched, so repeated caret events never register a second
   * handler.
   */
  private void installCaret(Caret caret) {
    if (!SystemToolkit.objectEquals(caret, this.caret)) {
      if (this.caret != null) {
        this.caret.getSelectionManager().removePointHandler(pointHandler);
        pointHandler = null;
      }

      this.caret = caret;

      if (this.caret != null) {
        pointHandler = new CommentPointHandler();
        this.caret.getSelectionManager().addPointHandler(pointHandler);
      }
    }
  }

  /**
   * Runs from the constructor and on each "caret" property change of the kit.
   */
  final void updateCaret() {
    installCaret(getCaret());
  }

  /**
   * Moves the sectionConfig listener from the old list to the new one, then refreshes the config,
   * so any "commentConfig" event fires before the "commentList" event.
   */
  public final void setCommentList(CommentList commentList) {
    if (!SystemToolkit.objectEquals(commentList, this.commentList)) {
      CommentList old = this.commentList;
      if (this.commentList != null) {
        // Detaching first keeps the old list from triggering updateCommentConfig after it has been
        // replaced.
        this.commentList.removePropertyChangeListener("sectionConfig", commentConfigListener);
      }
      this.commentList = commentList;

      if (this.commentList != null) {
        if (commentConfigListener == null) {
          commentConfigListener = new CommentConfigListener();
        }
        this.commentList.addPropertyChangeListener("sectionConfig", commentConfigListener);
      }
      else {
        commentConfigListener = null;
      }

      // Must follow the field assignment, because updateCommentConfig reads this.commentList.
      updateCommentConfig();
      firePropertyChange("commentList", old, commentList);
    }
  }

  public final CommentList getCommentList() {
    return commentList;
  }

  /**
   * Fires "commentConfig" only on an actual change, so repeated sectionConfig notifications
   * carrying the same config stay silent.
   */
  final void setCommentConfig(CommentConfig commentConfig) {
    if (!SystemToolkit.objectEquals(commentConfig, this.commentConfig)) {
      CommentConfig old = this.commentConfig;
      this.commentConfig = commentConfig;
      firePropertyChange("commentConfig", old, commentConfig);
    }
  }

  final void updateCommentConfig() {
    setCommentConfig(commentList != null ? commentList.getCommentConfig() : null);
  }

  public final CommentConfig getCommentConfig() {
    return commentConfig;
  }

  /**
   * This check and the two after it return false while no comment config is set.
   */
  public boolean isCommentStartNode(Node node) {
    return (commentConfig != null) && commentConfig.isSectionStartNode(node);
  }

  public boolean isCommentEndNode(Node node) {
    return (commentConfig != null) && commentConfig.isSectionEndNode(node);
  }

  public boolean isCommentNode(Node node) {
    return (commentConfig != null) && commentConfig.isSectionNode(node);
  }

  public String getAuthorAttr() {
    if (commentConfig != null) {
      return commentConfig.getAuthorAttrName();
    }
    return null;
  }

  public String getDateAttr() {
    if (commentConfig != null) {
      return commentConfig.getDateAttrName();
    }
    return null;
  }

  public String getUIDAttr() {
    if (commentConfig != null) {
      return commentConfig.getUIDAttrName();
    }
    return null;
  }

  public String getTextAttr() {
    if (commentConfig != null) {
      return commentConfig.getTextAttrName();
    }
    return null;
  }

  /**
   * Null when no comment list is set; callers test for that before collecting.
   */
  public final CommentCollector getCommentCollector() {
    if (commentList != null) {
      return commentList.getCommentCollector();
    }
    return null;
  }

  /**
   * Finds the comment touching a boundary point. When the editable block element there is a Block,
   * the element before the point is searched first and the one after it second, so the preceding
   * comment wins when both exist. Any other range is searched directly. A null point, a missing
   * list or no match gives null.
   */
  final Section getCommentAt(BoundaryPoint bp) {
    CommentList  list = getCommentList();

    if ((bp != null) && (list != null)) {

      Range blockElement = editorKit.getEditableBlockElement(bp);

      if (blockElement != null) {

        if (blockElement instanceof Block) {

          Block block = (Block) blockElement;

          BoundaryContainer currentCommentListBlock = block.getPreviousEditableElement(bp);

          if (currentCommentListBlock != null) {
            // getCommentCollector goes through the same commentList that was checked for null
            // above.
            Section currentComment = (Section)getCommentCollector().find(currentCommentListBlock, true, null);

            if (currentComment != null) {
              return currentComment;
            }
          }

          currentCommentListBlock = block.getNextEditableElement(bp);

          if (currentCommentListBlock != null) {
            Section currentComment = (Section)getCommentCollector().find(currentCommentListBlock, true, null);

            if (currentComment != null) {
              return currentComment;
            }
          }
        }
        else {
          Section comment = (Section)getCommentCollector().find(blockElement, true, null);

          if (comment != null) {
            return comment;
          }
        }
      }
    }

    return null;
  }

  /**
   * The live list of comments at the caret; the edit and remove actions bind their requirements to
   * it in init.
   */
  public final ElementList getCurrentCommentList() {
    return currentCommentsList;
  }

  /**
   * Returns a comment only when exactly one is current; a selection covering two comments, size 2,
   * gives null, as does an empty list.
   */
  public final Section getCurrentComment() {
    return (currentCommentsList.getSize() == 1) ? (Section) currentCommentsList.getElementAt(0) : null;
  }

  public void removeCurrentComments() {
    removeCommentList(getCurrentCommentList());
  }

  /**
   * Remove all comments in this document.
   */
  public void removeAllComments() {
    // The CommentList itself is passed as the ListModel, so every comment in the document goes to
    // one CommentDeletion.
    removeCommentList(getCommentList());
  }

  /**
   * Remove all comments in the given list.
   * @param list the list of comments
   */
  public void removeCommentList(ListModel list) {
    // A null or empty list creates no deletion at all.
    if ((list != null) && (list.getSize() > 0)) {
      CommentDeletion delete = new CommentDeletion(getEditorKit());
      delete.setCommentList(list);
      delete.perform();
    }
  }

  public void removeSingleComment(Section section) {
    if (section != null) {
      CommentDeletion delete = new CommentDeletion(getEditorKit());
      delete.setComment(section);
      delete.perform();
    }
  }

  /**
   * Searches the whole document from the caret start, backward or forward, using the START_INSIDE
   * relation, and selects the hit. With no hit, selectSingleComment gets null and the selection is
   * left as it is.
   */
  public void selectComment(boolean backward) {
    CommentCollector collector = getCommentCollector();
    Caret            caret     = getCaret();

    if ((collector != null) && (caret != null)) {
      Section comment = (Section) collector.findInDocument(getCaretStartPoint(caret), backward, createCollectorConfig());

      selectSingleComment(comment);
    }
  }

  /**
   * When the caret start sits at the very end of its container and the container's next sibling is
   * a comment node, the point is moved to just before that node, so a search from there reaches
   * the comment the caret sits in front of.
   */
  private BoundaryPoint getCaretStartPoint(Caret caret) {
    BoundaryPoint caretStartPoint = caret.getMinBoundaryPoint();

    if (caretStartPoint != null) {
      Node container = caretStartPoint.getContainer();

      if ((caretStartPoint.getOffset() == BoundaryPoint.getMaxOffset(container)) && (container != null)) {
        Node nextSibling = container.getNextSibling();

        if (commentConfig.isSectionNode(nextSibling)) {
          // caret in front of comment bubble
          caretStartPoint.setBefore(nextSibling);
        }
      }
    }

    return caretStartPoint;
  }

  /**
   * A fresh config per search; only the range relation is set.
   */
  private CommentCollectorConfig createCollectorConfig() {
    CommentCollectorConfig config = new CommentCollectorConfig();
    config.setRangeRelation(RangeRelation.START_INSIDE);

    return config;
  }

  /**
   * Selects the comments in the given list by setting a Caret selection on the range of each comment.
   *
   * @param list the list of comments.
   */
  public void selectCommentList(ListModel list) {
    if (list != null) {
      int size = list.getSize();
      if (size > 0) {
        Caret caret = getCaret();
        if (caret != null) {
          // The array length equals the list size, so each range keeps the position of its comment
          // in the list.
          BoundaryContainer[] ranges = new BoundaryContainer[size];
          for (int i = 0; i < size; i++) {
            Section section = (Section) list.getElementAt(i);
            if (section != null) {
              // A null entry leaves its slot null, and the whole array is then handed to
              // caret.select as it is.
              ranges[i] = (BoundaryContainer) section.getRange(new BoundaryContainer(), false, false);
            }
          }
          caret.select(ranges);
        }
      }
    }
  }

  /**
   * Selects a single comment by setting a Caret selection on the range of the comment.
   *
   * @param comment the single comment
   */
  public void selectSingleComment(Section comment) {
    // Does nothing for a null comment or a missing caret.
    if (comment != null) {
      Caret caret = getCaret();
      if (caret != null) {
        caret.select(( comment).getRange(new BoundaryContainer(), false, false));
      }
    }
  }

  /**
   * Collects comment section nodes rather than Section objects, with each comment passed through a
   * PartiallySelectedFilter built on the same range set. Returns the given collection unchanged
   * when rangeSet or the collector is null.
   */
  public Collection collectReadOnlyCommentNodes(RangeSet rangeSet, Collection collection, boolean entireComments) {
    if (rangeSet != null) {
      CommentCollector collector = getCommentCollector();
      if (collector != null) {
        CommentCollectorConfig config = new CommentCollectorConfig();
        config.setReturnType(CommentCollectorConfig.RETURN_TYPE_SECTION_NODES);
        config.addCommentFilter(new PartiallySelectedFilter(rangeSet));

        return collector.collect(rangeSet, false, collection, entireComments, config);
      }
    }
    return collection;
  }

  /**
   * Null when the kit has no component; CommentPointHandler checks for that before using it.
   */
  final CommentListStyleRange getCommentListStyleRange() {
    JXMLComponent component = getComponent();
    return (component != null) ? component.getCommentListStyleRange() : null;
  }

  /**
   * This action inserts a comment.
   */
  public static class InsertCommentAction extends DefaultXMLAction {

    public InsertCommentAction(String name, boolean isLocal, XMLEditorKit kit, String bundleId) {
      super(name, isLocal, kit, bundleId, 39);
    }

  }

  /**
   * This action modifies a comment.
   */
  public static class EditCommentAction extends DefaultXMLAction {

    /**
     * Built with IntegerSet.ONE, unlike the removal requirements, which use the default
     * constructor.
     */
    private ElementEditabilityRequirement editRequirement = new ElementEditabilityRequirement(IntegerSet.ONE);

    public EditCommentAction(String name, boolean isLocal, XMLEditorKit kit, String bundleId) {
      super(name, isLocal, kit, bundleId, 39);
      // Checks the NO_FORMATTING restriction for the current comments; the element list itself is
      // attached only in init.
      editRequirement.setRestrictionSet(RestrictionSet.NO_FORMATTING);
      editRequirement.setEditorKit(kit);
      addEnabledStateRequirement(editRequirement);
    }

    /**
     * Binds the requirement to the live current-comments list while the action is active; release
     * unbinds it again.
     */
    public void init() {
      super.init();
      editRequirement.setElementList(getCommentToolkit().getCurrentCommentList());
    }

    public void release() {
      super.release();
      editRequirement.setElementList(null);
    }

    public Section getCurrentComment() {
      CommentToolkit toolkit = getCommentToolkit();
      return (toolkit != null) ? toolkit.getCurrentComment() : null;
    }

  }

  /**
   * This action removes a comment.
   */
  public static class RemoveCommentAction extends DefaultXMLAction {

    private ElementEditabilityRequirement removeRequirement = new ElementEditabilityRequirement();

    public RemoveCommentAction(String name, boolean isLocal, XMLEditorKit kit, String bundleId) {
      // Passes true for isLocal whatever value the caller gives.
      super(name, true, kit, bundleId, 39);
      removeRequirement.setRestrictionSet(RestrictionSet.NO_DELETION);
      removeRequirement.setEditorKit(kit);
      addEnabledStateRequirement(removeRequirement);
    }

    public void init() {
      super.init();
      // Bound to the comments at the caret, so enablement follows the caret rather than the whole
      // document.
      removeRequirement.setElementList(getCommentToolkit().getCurrentCommentList());
    }

    public void release() {
      super.release();
      removeRequirement.setElementList(null);
    }

    public ElementList getCurrentCommentList() {
      CommentToolkit toolkit = getCommentToolkit();
      return (toolkit != null) ? toolkit.getCurrentCommentList() : null;
    }

    public Section getCurrentComment() {
      CommentToolkit toolkit = getCommentToolkit();
      return (toolkit != null) ? toolkit.getCurrentComment() : null;
    }

    /**
     * Deletes the current comments.
     * @param event the action event
     */
    protected void actionPerformedImpl(ActionEvent event) {
      CommentToolkit toolkit = getCommentToolkit();

      if (toolkit != null) {
        toolkit.removeCurrentComments();
      }
    }

  }

  /**
   * This action removes all comments.
   */
  public static class RemoveAllCommentsAction extends DefaultXMLAction {

    private ElementEditabilityRequirement removeAllRequirement = new ElementEditabilityRequirement();

    public RemoveAllCommentsAction(String name, boolean isLocal, XMLEditorKit kit, String bundleId) {
      super(name, isLocal, kit, bundleId, 39);
      removeAllRequirement.setRestrictionSet(RestrictionSet.NO_DELETION);
      removeAllRequirement.setEditorKit(kit);
      addEnabledStateRequirement(removeAllRequirement);

      // synchronize the element list of the requirement with the comment list
      // of the comment toolkit
      new BeanPropertySynchronizer(kit.getCommentToolkit(), "commentList", removeAllRequirement, "elementList", BeanPropertySynchronizer.ONE_WAY);
    }

    /**
     * Null when the action has no comment toolkit.
     */
    public CommentList getCommentList() {
      CommentToolkit toolkit = getCommentToolkit();
      return (toolkit != null) ? toolkit.getCommentList() : null;
    }

    protected void actionPerformedImpl(ActionEvent event) {
      CommentToolkit toolkit = getCommentToolkit();

      if (toolkit != null) {
        toolkit.removeAllComments();
      }
    }

  }

  /**
   * This action moves the caret to the next comment.
   */
  public static class MoveToNextCommentAction extends DefaultXMLAction {

    private ElementListRequirement nextRequirement = new ElementListRequirement();

    /**
     * The requirement's element list is the full comment list, kept current by the one-way
     * synchronizer below, so enablement depends on the document's comments rather than on the
     * caret.
     */
    public MoveToNextCommentAction(String name, boolean isLocal, XMLEditorKit kit, String bundleId) {
      super(name, isLocal, kit, bundleId, 39);
      addEnabledStateRequirement(nextRequirement);

      // synchronize the element list of the requirement with the comment list
      // of the comment toolkit
      new BeanPropertySynchronizer(kit.getCommentToolkit(), "commentList", nextRequirement, "elementList", BeanPropertySynchronizer.ONE_WAY);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      CommentToolkit toolkit = getCommentToolkit();

      if (toolkit != null) {
        // false searches forward from the caret start.
        toolkit.selectComment(false);
      }
    }

  }

  /**
   * This action moves the caret to the previous comment.
   */
  public static class MoveToPreviousCommentAction extends DefaultXMLAction {

    private ElementListRequirement previousRequirement = new ElementListRequirement();

    public MoveToPreviousCommentAction(String name, boolean isLocal, XMLEditorKit kit, String bundleId) {
      super(name, isLocal, kit, bundleId, 39);
      addEnabledStateRequirement(previousRequirement);

      // synchronize the element list of the requirement with the comment list
      // of the comment toolkit
      new BeanPropertySynchronizer(kit.getCommentToolkit(), "commentList", previousRequirement, "elementList", BeanPropertySynchronizer.ONE_WAY);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      CommentToolkit toolkit = getCommentToolkit();

      if (toolkit != null) {
        // true searches backward from the caret start.
        toolkit.selectComment(true);
      }
    }

  }

  /**
   * Only wires its enablement requirement to the comment list; no actionPerformedImpl is declared
   * here.
   */
  public static class ReviewCommentsAction extends DefaultXMLAction {

    private ElementListRequirement reviewRequirement = new ElementListRequirement();

    public ReviewCommentsAction(String name, boolean isLocal, XMLEditorKit kit, String bundleId) {
      super(name, isLocal, kit, bundleId, 39);
      addEnabledStateRequirement(reviewRequirement);

      // synchronize the element list of the requirement with the comment list
      // of the comment toolkit
      new BeanPropertySynchronizer(kit.getCommentToolkit(), "commentList", reviewRequirement, "elementList", BeanPropertySynchronizer.ONE_WAY);
    }

  }

  /**
   * Sets the comment display mode.
   */
  public static class ShowCommentsAction extends CommentListStyleRange.SetDisplayModeAction {

    /**
     * Each instance carries one display mode to the superclass: 1 disabled, 2 inline or 3 bubbles.
     */
    public ShowCommentsAction(String name, XMLEditorKit kit, String bundleId, int displayMode) {
      super(name, kit, bundleId, displayMode);
    }

  }


  /**
   * The ElementList representing the comments at the caret.
   */
  final class CurrentCommentsElementList extends AbstractCaretElementList {

    /**
     * With no selection only the comment at the dot is added, so the list ends up with zero or one
     * entry.
     */
    protected void collectForDot(Caret caret, List elementList) {
      Section commentAtDot = getCommentAt(caret.getDot());
      if (commentAtDot != null) {
        elementList.add(commentAtDot);
      }
    }

    /**
     * Both paths minimize each range through the inline toolkit before collecting, and both pass a
     * null config, so no comment filter applies here.
     */
    protected void collectForSelection(Caret caret, List elements) {
      CommentCollector collector = getCommentCollector();

      if (collector != null) {
        if (caret.hasSelectionList()) {
          BoundaryContainer[] selectionRanges = caret.getSelectionList();

          if (selectionRanges != null) {
            int rangeCount = selectionRanges.length;
            for (int i = 0; i < rangeCount; i++) {
              // minimize each range before collecting
              editorKit.getInlineToolkit().minimizeRange(selectionRanges[i]);
            }
            // All ranges of a multiple selection go to the collector in a single call that appends
            // to the same elements list.
            collector.collect(selectionRanges, false, elements, false, null);
          }
        }
        else if (caret.hasSelection()) {
          BoundaryContainer selection = caret.getSelection();
          // minimize the range before collecting
          editorKit.getInlineToolkit().minimizeRange(selection);
          collector.collect(selection, false, elements, false, null);
        }
      }
    }

    /**
     * Empty body: a change in the current comments triggers no extra work in this toolkit.
     */
    protected void listChanged(List list) {
    }

  }

  final class CommentConfigListener implements PropertyChangeListener {

    /**
     * Any sectionConfig change re-reads the config from the current list, and an event fires only
     * if the config differs.
     */
    public void propertyChange(PropertyChangeEvent e) {
      updateCommentConfig();
    }

  }

  final class EditorKitCaretListener implements PropertyChangeListener {

    public void propertyChange(PropertyChangeEvent e) {
      // Reinstalls the point handler on whatever caret the kit now reports.
      updateCaret();
    }

  }

  static final class PartiallySelectedFilter implements SectionHandler {

    private final RangeSet rangeSet;

    public PartiallySelectedFilter(RangeSet rangeSet) {
      this.rangeSet = rangeSet;
    }

    /**
     * Returns true if the start and end node of the section are either both contained in the
     * range set or both not contained in it, false if exactly one of them is contained.
     * @param section the section to check
     * @return the result of the check
     */
    public boolean handleSection(Section section) {
      // The XOR is true when exactly one end node is in the set. For example, a start inside and
      // an end outside give true ^ false = true, so the method returns false; both inside or both
      // outside return true.
      return !(rangeSet.containsNode(section.getStartNode()) ^
             rangeSet.containsNode(section.getEndNode()));
    }

  }

  final class CommentPointHandler implements PointHandler {

    /**
     * Turns a pointer hit on a comment's view node into a selection descriptor made of two ranges,
     * one on the comment's start node and one on its end node. Returns null when there is no view
     * node, list, style range or matching section.
     */
    public SelectionDescriptor getSelection(int x, int y, BoxViewNode bvn) {
      if (bvn != null) {
        CommentListStyleRange commentListStyleRange = getCommentListStyleRange();
        if ((commentList != null) && (commentListStyleRange != null)) {
          // Reads the outer field explicitly, because this local shadows it.
          CommentList commentList = CommentToolkit.this.commentList;
          Node commentNode = commentListStyleRange.getContainingCommentNode(bvn);
          Section section = commentList.getSection(commentNode);
          if (section != null) {
            BoundaryContainer[] ranges = new BoundaryContainer[2];
            ranges[0] = new BoundaryContainer(section.getStartNode());
            ranges[1] = new BoundaryContainer(section.getEndNode());
            // Uses the caret field, which is non-null here because this handler is only registered
            // while a caret is installed.
            return caret.getSelectionManager().getDescriptor(ranges, true);
          }
        }
      }
      return null;
    }

  }

}
