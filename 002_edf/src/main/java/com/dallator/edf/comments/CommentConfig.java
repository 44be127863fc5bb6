package com.dallator.edf.comments;

import com.dallator.util.StringToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.Section;
import com.dallator.util.dom.SectionConfig;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The markup of comments (annotations): a comment is the section between a start and an end
 * marker element in the review namespace, for example <code>&lt;ro:annotationstart
 * uid="..."/&gt;</code> and <code>&lt;ro:annotationend uid="..."/&gt;</code>. Both markers carry
 * the same UID, which pairs them. The author, date and text of the comment are attributes of the
 * start marker (property location 1) or of the end marker (property location 2).
 */
public class CommentConfig extends SectionConfig {

  /**
   * The properties are attributes of the start marker.
   */
  public static final int PROPERTY_LOCATION_START = 1;

  /**
   * The properties are attributes of the end marker.
   */
  public static final int PROPERTY_LOCATION_END = 2;

  /**
   * The configuration used by a comment list that is created without one.
   */
  public static final CommentConfig DEFAULT_CONFIG = new DefaultCommentConfig();

  private final String namespaceURI;
  private final String prefix;
  private final String startElementName;
  private final String endElementName;
  private final String uidAttr;
  private final int propertyLocation;
  private final String authorAttr;
  private final String dateAttr;
  private final String textAttr;

  /**
   * Creates a configuration whose names come from the overridden getters of a subclass; the
   * properties are attributes of the end marker, the start marker carries only the UID.
   */
  protected CommentConfig() {
    this(null, null, null, null, null, PROPERTY_LOCATION_END, null, null, null);
  }

  /**
   * Creates a configuration.
   * @param namespaceURI the namespace of the marker elements
   * @param prefix the prefix for new marker elements
   * @param startElementName the local name of the start marker
   * @param endElementName the local name of the end marker
   * @param uidAttr the name of the attribute that pairs the markers
   * @param propertyLocation where author, date and text are stored, 1 (start) or 2 (end)
   * @param authorAttr the name of the author attribute
   * @param dateAttr the name of the date attribute
   * @param textAttr the name of the text attribute
   */
  public CommentConfig(String namespaceURI, String prefix, String startElementName, String endElementName, String uidAttr,
      int propertyLocation, String authorAttr, String dateAttr, String textAttr) {
    super();
    this.namespaceURI = namespaceURI;
    this.prefix = prefix;
    this.startElementName = startElementName;
    this.endElementName = endElementName;
    this.uidAttr = uidAttr;
    this.propertyLocation = propertyLocation;
    this.authorAttr = authorAttr;
    this.dateAttr = dateAttr;
    this.textAttr = textAttr;
  }

  // Names.

  public String getNamespaceURI() {
    return namespaceURI;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getStartElementName() {
    return startElementName;
  }

  public String getEndElementName() {
    return endElementName;
  }

  public String getUIDAttr() {
    return uidAttr;
  }

  public String getAuthorAttr() {
    return authorAttr;
  }

  public String getDateAttr() {
    return dateAttr;
  }

  public String getTextAttr() {
    return textAttr;
  }

  public String getUIDAttrName() {
    return getUIDAttr();
  }

  public String getAuthorAttrName() {
    return getAuthorAttr();
  }

  public String getDateAttrName() {
    return getDateAttr();
  }

  public String getTextAttrName() {
    return getTextAttr();
  }

  /**
   * Returns where author, date and text are stored: 1 on the start marker, 2 on the end marker.
   */
  public int getPropertyLocation() {
    return propertyLocation;
  }

  // Markers.

  public boolean isSectionStartNode(Node node) {
    return isMarker(node, getStartElementName());
  }

  public boolean isSectionEndNode(Node node) {
    return isMarker(node, getEndElementName());
  }

  private boolean isMarker(Node node, String localName) {
    return node != null && node.getNodeType() == Node.ELEMENT_NODE && localName != null
        && localName.equals(DOMToolkit.getLocalName(node))
        && StringToolkit.objectEquals(getNamespaceURI(), node.getNamespaceURI(), false);
  }

  public String getUID(Node marker) {
    Attr attr = getUIDAttr(marker);
    return attr != null ? attr.getValue() : null;
  }

  // Attributes of a marker.

  public Attr getUIDAttr(Node marker) {
    return getAttribute(marker, getUIDAttr());
  }

  public Attr getAuthorAttr(Node marker) {
    return getAttribute(marker, getAuthorAttr());
  }

  public Attr getDateAttr(Node marker) {
    return getAttribute(marker, getDateAttr());
  }

  public Attr getTextAttr(Node marker) {
    return getAttribute(marker, getTextAttr());
  }

  private static Attr getAttribute(Node marker, String name) {
    if (marker instanceof Element && name != null) {
      return ((Element) marker).getAttributeNode(name);
    }
    return null;
  }

  // Properties of a comment.

  /**
   * Returns the marker that holds the properties of the comment.
   */
  public Node getPropertyNode(Section comment) {
    if (comment == null) {
      return null;
    }
    return getPropertyLocation() == PROPERTY_LOCATION_END ? comment.getEndNode() : comment.getStartNode();
  }

  public String getAuthor(Section comment) {
    return getValue(getAuthorAttr(getPropertyNode(comment)));
  }

  public String getDate(Section comment) {
    return getValue(getDateAttr(getPropertyNode(comment)));
  }

  public String getText(Section comment) {
    return comment == null ? "" : getValue(getTextAttr(getPropertyNode(comment)));
  }

  private static String getValue(Attr attr) {
    return attr != null ? attr.getValue() : null;
  }
}
