package com.dallator.edf.comments;

import com.dallator.util.dom.Section;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates the marker elements of new comments for a comment list. The markers of one comment
 * share a UID; author, date and text are written to the marker the configuration names.
 */
public class CommentFactory {

  private final CommentList commentList;
  private long lastNumber;

  public CommentFactory(CommentList commentList) {
    this.commentList = commentList;
  }

  public CommentList getCommentList() {
    return commentList;
  }

  /**
   * Creates the start and end marker of a new comment; they are not yet part of the document.
   * Returns null without a document or a configuration.
   */
  public Section createComment(String author, String initials, String date, String text) {
    Document document = commentList.getDocument();
    CommentConfig config = commentList.getCommentConfig();
    if (document == null || config == null) {
      return null;
    }
    String uid = createUID(initials);
    Element start = createMarker(document, config, config.getStartElementName(), uid);
    Element end = createMarker(document, config, config.getEndElementName(), uid);
    Element propertyNode = config.getPropertyLocation() == CommentConfig.PROPERTY_LOCATION_END ? end : start;
    setAttribute(propertyNode, config.getAuthorAttrName(), author);
    setAttribute(propertyNode, config.getDateAttrName(), date);
    setAttribute(propertyNode, config.getTextAttrName(), text);
    return new Section(start, end);
  }

  private synchronized String createUID(String initials) {
    long number = System.currentTimeMillis();
    if (number <= lastNumber) {
      number = lastNumber + 1;
    }
    lastNumber = number;
    return ((initials != null) ? initials : "") + ":" + Long.toString(number, 36);
  }

  private static Element createMarker(Document document, CommentConfig config, String localName, String uid) {
    String prefix = config.getPrefix();
    String qualifiedName = (prefix != null && prefix.length() > 0) ? prefix + ":" + localName : localName;
    Element marker = document.createElementNS(config.getNamespaceURI(), qualifiedName);
    setAttribute(marker, config.getUIDAttrName(), uid);
    return marker;
  }

  private static void setAttribute(Element element, String name, String value) {
    if (name != null && value != null) {
      element.setAttribute(name, value);
    }
  }
}
