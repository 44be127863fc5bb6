package com.dallator.edf.comments;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.dom.NodeInsertion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.Section;

import java.util.Date;

/**
 * Inserts a comment (annotation) around the caret selection, or at the caret: a start and an end
 * marker with the author, initials, date and text of the comment. Without a date the current
 * time is written, in ISO 8601 form.
 */
public class CommentInsertion extends EditOperation {

  private String author;
  private String initials;
  private String date;
  private String text;
  private Section comment;
  private NodeInsertion nodeInsertion;

  public CommentInsertion() {
    this(null);
  }

  public CommentInsertion(XMLEditorKit editorKit) {
    super(editorKit, "Comment Insertion");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (nodeInsertion != null) {
      nodeInsertion.setEditorKit(editorKit);
    }
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public String getAuthor() {
    return author;
  }

  public void setInitials(String initials) {
    this.initials = initials;
  }

  public String getInitials() {
    return initials;
  }

  public void setDate(String date) {
    this.date = date;
  }

  public String getDate() {
    return date;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  /**
   * Returns the comment inserted by the last run, or null.
   */
  public Section getComment() {
    return comment;
  }

  public void performEditOperation() {
    comment = null;
    XMLEditorKit editorKit = getEditorKit();
    Caret caret = (editorKit != null) ? editorKit.getCaret() : null;
    CommentList commentList = (editorKit != null) ? editorKit.getCommentToolkit().getCommentList() : null;
    if (caret == null || commentList == null) {
      return;
    }
    BoundaryPoint start = caret.getMinBoundaryPoint();
    BoundaryPoint end = caret.getMaxBoundaryPoint();
    if (start == null) {
      return;
    }
    if (end == null) {
      end = new BoundaryPoint(start);
    }
    String commentDate = (date != null) ? date : SystemToolkit.createISO8601DateFormat().format(new Date());
    Section section = commentList.getCommentFactory().createComment(author, initials, commentDate, text);
    if (section == null) {
      return;
    }
    if (nodeInsertion == null) {
      nodeInsertion = new NodeInsertion(editorKit);
    }
    nodeInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
    nodeInsertion.setBoundaryContainerList(getBoundaryContainerList());
    // The end marker first, so the start position stays valid; each marker settles on the
    // outer side of the commented content.
    nodeInsertion.setPosition(end);
    nodeInsertion.setNode(section.getEndNode());
    nodeInsertion.setAdjustmentDirection(1);
    nodeInsertion.performEditOperation();
    nodeInsertion.setPosition(start);
    nodeInsertion.setNode(section.getStartNode());
    nodeInsertion.setAdjustmentDirection(2);
    nodeInsertion.performEditOperation();
    if (section.getStartNode().getParentNode() != null && section.getEndNode().getParentNode() != null) {
      comment = section;
    }
  }
}
