package com.dallator.edf.comments;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.dom.Section;

import org.w3c.dom.Node;

/**
 * A comment section that reads its properties through the comment configuration of an editor
 * kit.
 */
public class Comment2 extends Section {

  private final XMLEditorKit editorKit;

  public Comment2(XMLEditorKit editorKit, Node startNode, Node endNode) {
    super(startNode, endNode);
    this.editorKit = editorKit;
  }

  private CommentConfig getConfig() {
    return editorKit != null ? editorKit.getCommentConfig() : null;
  }

  /**
   * Returns the text of the comment, or null without a configuration.
   */
  public String getText() {
    CommentConfig config = getConfig();
    return config != null ? config.getText(this) : null;
  }

  /**
   * Returns the UID that pairs the markers, or null without a configuration.
   */
  public String getUid() {
    CommentConfig config = getConfig();
    return config != null ? config.getUID(this) : null;
  }
}
