package com.dallator.edf.comments;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.tooltip.ToolTipBuilder;
import com.dallator.edf.tooltip.ToolTipContext;
import com.dallator.edf.tooltip.ToolTipDescriptor;
import com.dallator.edf.tooltip.ToolTipHandler;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.view.css.BoxView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Builds tooltip text for the comments at the pointed BoxView, one line per comment.
 */
public class CommentToolTipHandler implements ToolTipHandler {

  private final JXMLComponent component;

  public CommentToolTipHandler(JXMLComponent component) {
    if (component == null) {
      throw new IllegalArgumentException("component may not be null");
    }
    this.component = component;
  }

  public JXMLComponent getComponent() {
    return component;
  }

  /**
   * Returns a ToolTipDescriptor for the ToolTip to be displayed when the user points at a BoxView.
   * The BoxView instance is contained in the given ToolTipContext.
   * The CommentList is queried for a comment on the node of the BoxView. The CommentListStyleRange
   * of the component can also provide comments for the BoxView.
   *
   * @param context the ToolTipContext.
   *
   * @return the ToolTipDescriptor or null, if no CommentList or CommentConfig is set or no comment
   *         is found.
   */
  @Override
  public ToolTipDescriptor getToolTip(ToolTipContext context) {
    if (context == null) {
      return null;
    }

    CommentList list = getCommentList2();
    CommentConfig config = getCommentConfig();

    // No tooltip without a comment list and its config, since both supply the sections and their
    // fields.
    if ((list == null) || (config == null)) {
      return null;
    }

    Collection sections = collectSections(context, list);
    return buildDescriptor(sections, config);
  }

  private Collection collectSections(ToolTipContext context, CommentList list) {
    BoxView view = context.getBoxView();
    // Stays null until a section is found, so a view without comments yields null and
    // buildDescriptor returns no tooltip.
    LinkedHashSet sectionsSet = null;
    // Collect comment stored at the CommentList itself
    Section section = list.getSection(view.getNodeOrAnonymousNode());
    // If found, store it in sectionSet
    if (section != null) {
      sectionsSet = ensureSet(sectionsSet);
      sectionsSet.add(section);
      // Inside a comment bubble, no additional comments are looked up
      // in the CommentListStyleRange
      if (view.isInsideBubble()) {
        // A view inside a bubble shows only its own comment, so range comments are never added
        // there.
        return sectionsSet;
      }
    }

    // Also look for comments in ranges.
    ArrayList sectionsList = (ArrayList) component.getCommentListStyleRange().getComments(view, null);

    if (sectionsList != null) {
      // Range comments are reversed before merging, so they follow the node's own comment in
      // reverse of the order getComments returned them; the set drops a section already found on
      // the node.
      Collections.reverse(sectionsList);
      sectionsSet = ensureSet(sectionsSet);
      sectionsSet.addAll(sectionsList);
    }

    return sectionsSet;
  }

  private LinkedHashSet ensureSet(LinkedHashSet sectionsSet) {
    if (sectionsSet == null) {
      sectionsSet = new LinkedHashSet();
    }
    return sectionsSet;
  }

  private ToolTipDescriptor buildDescriptor(Collection sections, CommentConfig config) {
    if (sections == null || sections.isEmpty()) {
      return null;
    }

    ToolTipBuilder builder = new ToolTipBuilder();

    Iterator iterator = sections.iterator();
    while (iterator.hasNext()) {
      Section section = (Section)iterator.next();
      appendComment(section, builder, config);
      // The line break goes only between comments, never after the last one.
      if (iterator.hasNext()) {
        builder.newLine();
      }

    }
    return new ToolTipDescriptor(builder.getText());
  }

  private void appendComment(Section section, ToolTipBuilder builder, CommentConfig config) {
    String uid = config.getUID(section);
    String author = config.getAuthor(section);
    String text = truncate(config.getText(section));
    builder.append("b", "Comment [");
    builder.append(uid);
    builder.append("]");
    builder.append("", " by ");
    builder.append("c", author);
    builder.append("", ": \"");
    builder.append(text);
    builder.append("\"");
  }

  private CommentList getCommentList2() {
    return component.getCommentListStyleRange().getCommentList();
  }

  private CommentConfig getCommentConfig() {
    CommentList list = getCommentList2();
    return list != null ? list.getCommentConfig() : null;
  }

  private String truncate(String text) {
    // Texts over 64 characters keep their first 64 and get "..." appended, so a 100-character text
    // becomes 67 characters; a null text fails here.
    if (text.length() > 64) {
      StringBuffer buf = new StringBuffer();
      buf.append(text, 0, 64);
      buf.append("...");
      text = buf.toString();
    }
    return text;
  }

}
