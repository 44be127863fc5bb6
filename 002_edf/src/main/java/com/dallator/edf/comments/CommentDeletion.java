package com.dallator.edf.comments;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.NodeDeletion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.Section;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;

import org.w3c.dom.Node;

/**
 * Deletes comments: the start and end markers of a single comment, or of each comment in a
 * list. The commented content stays.
 */
public class CommentDeletion extends EditOperation {

  private Section comment;
  private ListModel commentList;
  private NodeDeletion nodeDeletion;

  public CommentDeletion() {
    this(null);
  }

  public CommentDeletion(XMLEditorKit editorKit) {
    super(editorKit, "Comment Deletion");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (nodeDeletion != null) {
      nodeDeletion.setEditorKit(editorKit);
    }
  }

  /**
   * Sets a single comment to delete; it takes precedence over a comment list.
   */
  public void setComment(Section comment) {
    this.comment = comment;
  }

  public Section getComment() {
    return comment;
  }

  /**
   * Sets the comments to delete.
   */
  public void setCommentList(ListModel commentList) {
    this.commentList = commentList;
  }

  public ListModel getCommentList() {
    return commentList;
  }

  public void performEditOperation() {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null) {
      return;
    }
    List sections = new ArrayList();
    if (comment != null) {
      sections.add(comment);
    } else if (commentList != null) {
      // Copied first: the list follows the document and changes while markers are removed.
      for (int i = 0; i < commentList.getSize(); i++) {
        Object element = commentList.getElementAt(i);
        if (element instanceof Section) {
          sections.add(element);
        }
      }
    }
    for (int i = sections.size() - 1; i >= 0; i--) {
      Section section = (Section) sections.get(i);
      deleteMarker(editorKit, section.getEndNode());
      deleteMarker(editorKit, section.getStartNode());
    }
  }

  private void deleteMarker(XMLEditorKit editorKit, Node marker) {
    if (marker == null || marker.getParentNode() == null) {
      return;
    }
    if (!getIgnoreReadOnly() && editorKit.isRestrictedNode(marker, false, RestrictionSet.NO_DELETION)) {
      return;
    }
    if (nodeDeletion == null) {
      nodeDeletion = new NodeDeletion(editorKit);
    }
    nodeDeletion.setNode(marker);
    nodeDeletion.setIgnoreReadOnly(true);
    nodeDeletion.setBoundaryContainerList(getBoundaryContainerList());
    nodeDeletion.performEditOperation();
  }
}
