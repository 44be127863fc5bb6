package com.dallator.edf.comments;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.Section;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * An edit operation that writes a new author, date and text
 * into the attributes of a comment section.
 */
public class CommentChange extends EditOperation {

  /*=== members ===========================================================*/

  private Section comment;
  
  private String author;
  
  private String date;
  
  private String text;
  
  private XMLEditorKit editorKit;
  
  private CaretContextInfo caretContextInfo;
  
  /*=== construction ======================================================*/
  
  /**
   * The default constructor.
   */
  public CommentChange() {
    // Delegates with a null kit; performEditOperation then does nothing unless getEditorKit
    // supplies one.
    this( null );
  }

  /**
   * Create a CommentChange for a specified editor kit.
   */
  public CommentChange( XMLEditorKit editorKit ) {
    super( editorKit, "Comment Change" );
  }
  
  
  /*=== properties ========================================================*/
  
  /**
   * Set the comment section for this change.
   */
  public void setComment( Section comment ) {
    this.comment = comment;
  }
  
  /**
   * Return the comment section for this change.
   */
  public Section getComment() {
    return comment;
  }
  
  /**
   * Set the new author name for the comment.
   */
  public void setAuthor( String author ) {
    this.author = author;
  }
  
  /**
   * Return the new author name for the comment.
   */
  public String getAuthor() {
    return author;
  }
  
  /**
   * Set the new date time stamp for the comment.
   */
  public void setDate( String date ) {
    this.date = date;
  }
  
  /**
   * Return the new date time stamp for the comment.
   */
  public String getDate() {
    return date;
  }
  
  /**
   * Set the new text for the comment.
   */
  public void setText( String text ) {
    this.text = text;
  }
  
  /**
   * Return the new text for the comment.
   */
  public String getText() {
    return text;
  }
  
  /**
   * Perform the comment changes.
   */
  @Override
  public void performEditOperation() {
    // The kit is fetched per operation and cleared in finishEditing, so writeAttributes can only
    // run while an edit is in progress.
    startEditing();
    try {
      editorKit = getEditorKit();
      if( editorKit != null && comment != null ) {
        CommentConfig config = editorKit.getCommentToolkit().getCommentList().getCommentConfig();
        if( config != null ) {
          // 1: properties stored at the start node, 2: at the end node
          switch( config.getPropertyLocation() ) {
            case CommentConfig.PROPERTY_LOCATION_START:
              writeAttributes( comment.getStartNode(), config );
              break;
            case CommentConfig.PROPERTY_LOCATION_END:
              writeAttributes( comment.getEndNode(), config );
              break;
          }
        }
      } 
    } finally {
      finishEditing();
    }
  }
  
  private void writeAttributes( Node n, CommentConfig config ) {
    // Restricted nodes are skipped unless read-only restrictions are being ignored for this
    // operation.
    if( !getIgnoreReadOnly() && editorKit.isRestrictedNode( n, false, RestrictionSet.NO_FORMATTING ) ) {
      return;
    }
    // A null value leaves that attribute unchanged, so only the properties that were set are
    // written; the attribute must already exist on the node.
    if( author != null ) {
      Attr att = config.getAuthorAttr( n );
      if( att != null ) {
        att.setNodeValue( author );
      }
    }
    if( date != null ) {
      Attr att = config.getDateAttr( n );
      if( att != null ) {
        att.setNodeValue( date );
      }
    }
    if( text != null ) {
      Attr att = config.getTextAttr( n );
      if( att != null ) {
        att.setNodeValue( text );
      }
    }
  }
  
  /**
   * Set the type of caret update performed after editing this comment.
   * 
   * @param caretUpdate The new caret update type.
   */
  public void setCaretUpdate( int caretUpdate ) {
    if( caretContextInfo == null ) {
      caretContextInfo = new CaretContextInfo();
    }
    caretContextInfo.setCaretUpdate( caretUpdate );
  }

  /**
   * Return the type of caret update that is performed after editing the comment.
   */
  public int getCaretUpdate() {
    if( caretContextInfo != null ) {
      return caretContextInfo.getCaretUpdate();
    }
    // With no caret info yet, the caret update type defaults to 1.
    return 1;
  }
  
  @Override
  protected CaretUpdate createDefaultCaretUpdate() {
    // Shares the same caret info instance as setCaretUpdate, so an update type set earlier is
    // kept.
    if( caretContextInfo == null ) {
      caretContextInfo = new CaretContextInfo();
    }
    return caretContextInfo;
  }
  
  private void startEditing() {
  }
  
  private void finishEditing() {
    editorKit = null;
  }
}
