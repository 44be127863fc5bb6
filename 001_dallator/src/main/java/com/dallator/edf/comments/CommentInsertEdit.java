/*
 * Edit operation that wraps the caret's selection, or marks the caret point, with a start and an
 * end comment marker built from the configured names. Callers set uid, author, date and text
 * before calling perform. perform finds the range, inserts both markers through one reused
 * ElementEdit, and records them as a Comment2 that getInsertedComment returns. The start marker
 * carries only the UID, while the end marker carries UID, author, date and text.
 */
package com.dallator.edf.comments;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockFragment;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementEdit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomUtils;

import java.util.ArrayList;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * EditOperation for inserting a new Comment at a define
 * <code>DomFragment</code>
 */
public class CommentInsertEdit extends EditOperation {

  //
  // Members
  //
  private DomFragment range;
  /**
   * Written onto both markers, so it must differ between comments: the collector pairs markers by
   * this value and keeps only one start and one end per value.
   */
  private String uid;
  private String author;
  private String date;
  private String text;
  private Comment2 insertedComment;

  /**
   * Set at the start of perform and cleared in its finally block; the private helpers depend on it
   * being non-null.
   */
  private XMLEditorKit editorKit;
  /**
   * Created on the first insertion and kept across perform calls; setEditorKit forwards a new kit
   * to it.
   */
  private ElementEdit editOp;

  //
  // Constructor
  //

  /**
   * Constructor for CommentInsertEdit
   */
  public CommentInsertEdit(){
    this(null);
  }

  /**
   * Constructor for CommentInsertEdit
   *
   * @param editorKit The <code>XMLEditorKit</code> associated with a
   *                  open document
   */
  public CommentInsertEdit(XMLEditorKit editorKit){
    // The kit is held by the superclass; perform reads it back through getEditorKit.
    super(editorKit, "Comment Insertion");
  }

  /**
   * Sets the range of the comment. Thre range specifies where the comments
   * start and end element has to be inserted.
   *
   * @param range <code>DomFragment</code> specifing the range for the comment
   */
  public void setRange(DomFragment range){
    this.range = range;
  }

  /**
   * Returns the range of the comment.
   *
   * @return <code>DomFragment</code> specifing the range.
   */
  public DomFragment getRange(){
    return this.range;
  }

  /**
   * Sets the unique id of the comment.
   *
   * @param uid unique id
   */
  public void setUid(String uid){
    this.uid = uid;
  }

  /**
   * Returns the unique id of the comment.
   *
   * @return unique id
   */
  public String getUid(){
    return this.uid;
  }

  /**
   * Sets the author for the comment.
   *
   * @param author Author of the comment
   */
  public void setAuthor(String author){
    this.author = author;
  }

  /**
   * Gets the author of the comment.
   *
   * @return Author of the comment
   */
  public String getAuthor(){
    return this.author;
  }

  /**
   * Sets the date when the comment was created.
   *
   * @param date Cration date of the comment
   */
  public void setDate(String date){
    this.date = date;
  }

  /**
   * Returns the date when the comment was created.
   *
   * @return Creation date of the comment
   */
  public String getDate(){
    return this.date;
  }

  /**
   * Sets the text of the comment.
   *
   * @param text String containing the comments text
   */
  public void setText(String text){
    this.text = text;
  }

  /**
   * Gets the text of the comment.
   *
   * @return String containing the comments text
   */
  public String getText(){
    return this.text;
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.dallator.edf.editop.EditOperation#setEditorKit(com.dallator.edf
   * .XMLEditorKit)
   */

  public void setEditorKit(XMLEditorKit editorKit) {

    super.setEditorKit(editorKit);
    // Keeps an already created ElementEdit working against the same kit as this operation.
    if (editOp != null) {
      editOp.setEditorKit(editorKit);
    }
  }

  /**
   * Returns the comment which was created by a perform
   * operation. If no operation was performed (perform() was not called) this
   * method will return null.
   *
   * @return created comment or null
   */
  public Comment2 getInsertedComment() {

    return insertedComment;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.dallator.edf.editop.EditOperation#performEditOperation()
   */

  public void performEditOperation() {

    // Cleared first so that a perform which inserts nothing leaves getInsertedComment returning
    // null.
    clearInsertedComment();
    try {
      editorKit = getEditorKit();
      Caret caret = getCaret();
      DomFragment range = this.range;
      if (range == null && caret != null) {
        range = findSelectionRange(caret);
      }
      if (range != null) {
        insertComment(range.getStartPosition(), range.getEndPosition(), caret);
      }
    }
    finally {
      clearEditorKit();
    }
  }

  //
  // Private
  //

  private DomFragment findSelectionRange(Caret caret) {

    // With a selection, the range runs from the start of the first block fragment to the end of
    // the last, so a selection across several blocks becomes one range covering all of them.
    // Without a selection, it is a collapsed range at the dot. Returns null when neither case
    // yields positions.
    DomFragment range = null;

    if (caret.hasSelection()) {
      DomFragment[] selectionList = caret.getSelectionList();
      if (selectionList != null && selectionList.length > 0) {
        ArrayList blockFragments = new ArrayList();
        editorKit.collectBlockFragments(selectionList,
                                        blockFragments);
        if (!blockFragments.isEmpty()) {
          int count = blockFragments.size();
          BoundaryContainer firstFragment = ((BlockFragment) blockFragments.get(0)).getFragment();
          BoundaryContainer lastFragment = ((BlockFragment) blockFragments.get(count - 1)).getFragment();
          if (firstFragment != null && lastFragment != null) {
            range = new DomFragment(new DomPosition(firstFragment.getStartBoundaryPoint()),
                                    new DomPosition(lastFragment.getEndBoundaryPoint()));
          }
        }
      }
    }
    else if (caret.hasDot()) {
      DomPosition dot = caret.getDot() != null ? new DomPosition(caret.getDot()) : null;
      if (dot != null) {
        range = new DomFragment(dot, dot);
      }
    }

    return range;
  }

  private void insertComment(DomPosition start, DomPosition end, Caret caret) {

    if (start == null || end == null) {
      return;
    }
    CommentConfig config = editorKit.getCommentConfig();
    if (config != null) {
      Node startElement = createStartElement(config.getStartElementName(), start.getContainer(), config);
      Node endElement = createEndElement(config.getEndElementName(), end.getContainer(), config);

      // create operation if necessary
      if (start.equals(end)) {
        // For a collapsed range, both markers go in as one fragment in a single insertion, so they
        // land side by side in order at that point.
        DocumentFragment fragment = editorKit.createDocumentFragment();
        fragment.appendChild(startElement);
        fragment.appendChild(endElement);
        ensureEditOp();
        editOp.setPosition(start);
        editOp.setInsertNode(fragment);
        editOp.setSplitAllowed(true);
        editOp.setEditContext(getEditContext());
        editOp.perform();
      }
      else {

        // track the end position so that it is updated while the start
        // element is inserted
        ArrayList deleteRanges = new ArrayList();
        // Only the end is tracked, so the start must be inserted first; the other order would
        // leave the start position describing the document as it was before the end marker went
        // in.
        DomFragment endRange = new DomFragment(end, end);
        deleteRanges.add(endRange);
        ensureEditOp();
        editOp.setTrackedRanges(deleteRanges);
        editOp.setSplitAllowed(true);
        editOp.setEditContext(getEditContext());

        // insert start element first
        editOp.setPosition(start);
        editOp.setInsertNode(startElement);
        editOp.perform();

        // update the end position and insert end element
        end.setContainer(endRange.getEndContainer());
        end.setOffset(endRange.getEndOffset());
        editOp.setPosition(end);
        editOp.setInsertNode(endElement);
        editOp.perform();
      }

      // keep track of comment
      insertedComment = new Comment2(editorKit, startElement, endElement);
    }
  }

  private Node createStartElement(String localName, Node parent,
                                   CommentConfig config) {

    Element element = DomUtils.createElement(parent, localName, config.getNamespaceURI(),
                                              config.getPrefix());
    DomUtils.setAttribute2(element, config.getUIDAttr(), uid, true);
    return element;
  }

  private Node createEndElement(String localName, Node parent,
                                 CommentConfig config) {

    Element element = DomUtils.createElement(parent, localName, config.getNamespaceURI(),
                                              config.getPrefix());
    // The end marker carries all the metadata, and the start marker only the shared UID.
    DomUtils.setAttribute2(element, config.getUIDAttr(), uid, true);
    DomUtils.setAttribute2(element, config.getAuthorAttr(), author, true);
    DomUtils.setAttribute2(element, config.getDateAttr(), date, true);
    DomUtils.setAttribute2(element, config.getTextAttr(), text, true);
    return element;
  }

  /**
   * Moves the caret position after the newly inserted comment end node.
   */
  public void moveCaretToComment() {

    // Only has an effect after a perform that inserted a comment; otherwise it does nothing.
    Caret caret = getCaret();
    if (caret != null && insertedComment != null) {
      caret.move(DomPosition.fromNode(insertedComment.getEndNode(), false));
    }
  }

  private final void clearInsertedComment() {

    insertedComment = null;
  }

  private final void clearEditorKit() {

    editorKit = null;
  }

  private final void ensureEditOp() {

    // Reads the editorKit field, so it must run during perform, before the field is cleared.
    if (editOp == null) {
      editOp = new ElementEdit(editorKit);
    }
  }
}
