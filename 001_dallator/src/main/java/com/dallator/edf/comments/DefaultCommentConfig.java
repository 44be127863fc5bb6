/*
 * Fixed comment markup used when no other CommentConfig is set: the two marker element names, the
 * prefix and namespace for new markers, and the attribute names for UID, author, date and text.
 */
package com.dallator.edf.comments;

/**
 * This is the default implementation for an <code>CommentConfig</code> and will
 * be used as default comment config if no <code>CommentConfig</code> has been
 * set.
 */
public class DefaultCommentConfig extends CommentConfig {

  //----------------------
  // Public methods

  public String getNamespaceURI() {
    return "http://www.editor-vendor.example/review";
  }

  public String getPrefix() {
    return "ro";
  }

  public String getStartElementName() {
    return "commentstart";
  }

  public String getEndElementName() {
    return "commentend";
  }

  public String getAuthorAttr() {
    return "author";
  }

  public String getDateAttr() {
    return "date";
  }

  public String getUIDAttr() {
    // Both markers carry the same value under this attribute; it is what pairs them.
    return "uid";
  }

  public String getTextAttr() {
    return "text";
  }
}
