package com.dallator.edf.changes;

import com.dallator.util.StringToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.Section;
import com.dallator.util.dom.SectionConfig;
import com.dallator.util.dom.SectionHandler;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The markup of tracked changes: a change is the section between a start and an end marker
 * element in the review namespace, <code>&lt;ro:changestart .../&gt;</code> and
 * <code>&lt;ro:changeend .../&gt;</code>, which carry the same UID. The UID begins with the
 * initials of the author. The author, date and type of the change ("ro-edf-insertion",
 * "ro-edf-deletion" or "ro-edf-change") are attributes of the start marker (property location 1)
 * or of the end marker (property location 2).
 */
public class ChangeConfig extends SectionConfig {

  public static final int PROPERTY_LOCATION_START = 1;
  public static final int PROPERTY_LOCATION_END = 2;

  public static final String REVIEW_NAMESPACE = "http://www.editor-vendor.example/review";

  /**
   * The configuration used by a change list that is created without one.
   */
  public static final ChangeConfig DEFAULT_CONFIG = new ChangeConfig(REVIEW_NAMESPACE, "ro", "changestart", "changeend", "uid",
      PROPERTY_LOCATION_START, "author", "date", "type");

  private final String namespaceURI;
  private final String prefix;
  private final String startElementName;
  private final String endElementName;
  private final String uidAttr;
  private final int propertyLocation;
  private final String authorAttr;
  private final String dateAttr;
  private final String typeAttr;

  public ChangeConfig(String namespaceURI, String prefix, String startElementName, String endElementName, String uidAttr,
      int propertyLocation, String authorAttr, String dateAttr, String typeAttr) {
    super();
    this.namespaceURI = namespaceURI;
    this.prefix = prefix;
    this.startElementName = startElementName;
    this.endElementName = endElementName;
    this.uidAttr = uidAttr;
    this.propertyLocation = propertyLocation;
    this.authorAttr = authorAttr;
    this.dateAttr = dateAttr;
    this.typeAttr = typeAttr;
  }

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

  public String getUIDAttrName() {
    return uidAttr;
  }

  public String getAuthorAttrName() {
    return authorAttr;
  }

  public String getDateAttrName() {
    return dateAttr;
  }

  public String getTypeAttrName() {
    return typeAttr;
  }

  /**
   * Returns where author, date and type are stored: 1 on the start marker, 2 on the end marker.
   */
  public int getPropertyLocation() {
    return propertyLocation;
  }

  public boolean isSectionStartNode(Node node) {
    return isMarker(node, startElementName);
  }

  public boolean isSectionEndNode(Node node) {
    return isMarker(node, endElementName);
  }

  private boolean isMarker(Node node, String localName) {
    return node != null && node.getNodeType() == Node.ELEMENT_NODE && localName.equals(DOMToolkit.getLocalName(node))
        && StringToolkit.objectEquals(namespaceURI, node.getNamespaceURI(), false);
  }

  public String getUID(Node marker) {
    return getValue(getAttribute(marker, uidAttr));
  }

  public Attr getAuthorAttr(Node marker) {
    return getAttribute(marker, authorAttr);
  }

  public Attr getDateAttr(Node marker) {
    return getAttribute(marker, dateAttr);
  }

  public Attr getTypeAttr(Node marker) {
    return getAttribute(marker, typeAttr);
  }

  private static Attr getAttribute(Node marker, String name) {
    return (marker instanceof Element && name != null) ? ((Element) marker).getAttributeNode(name) : null;
  }

  private static String getValue(Attr attr) {
    return attr != null ? attr.getValue() : null;
  }

  /**
   * Returns the marker that holds the properties of the change.
   */
  public Node getPropertyNode(Section change) {
    if (change == null) {
      return null;
    }
    return propertyLocation == PROPERTY_LOCATION_END ? change.getEndNode() : change.getStartNode();
  }

  public String getAuthor(Section change) {
    return getValue(getAuthorAttr(getPropertyNode(change)));
  }

  /**
   * Returns the date of the change as stored, an ISO 8601 date string.
   */
  public String getDate(Section change) {
    return getValue(getDateAttr(getPropertyNode(change)));
  }

  public String getType(Section change) {
    return getValue(getTypeAttr(getPropertyNode(change)));
  }

  /**
   * Returns a comparator that orders changes by author and then type, so that changes of one
   * author and type are next to each other; changes without author or type come first.
   */
  public Comparator createAuthorTypeComparator() {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        Section s1 = (Section) o1;
        Section s2 = (Section) o2;
        int result = compareStrings(getAuthor(s1), getAuthor(s2));
        return result != 0 ? result : compareStrings(getType(s1), getType(s2));
      }
    };
  }

  private static int compareStrings(String a, String b) {
    if (a == null) {
      return b == null ? 0 : -1;
    }
    return b == null ? 1 : a.compareTo(b);
  }

  /**
   * A change filter by type: with include set, changes of other types are rejected; without,
   * changes of the given types are rejected.
   */
  public static class TypeHandler implements SectionHandler {

    private final ChangeConfig config;
    private final Set types;
    private final boolean include;

    public TypeHandler(ChangeConfig config, String type, boolean include) {
      this(config, Collections.singleton(type), include);
    }

    public TypeHandler(ChangeConfig config, Set types, boolean include) {
      this.config = config;
      this.types = types;
      this.include = include;
    }

    public boolean handleSection(Section section) {
      return types.contains(config.getType(section)) != include;
    }
  }

  /**
   * A change filter by author: with include set, changes of other authors are rejected; without,
   * changes of the given authors are rejected.
   */
  public static class AuthorHandler implements SectionHandler {

    private final ChangeConfig config;
    private final Set authors;
    private final boolean include;

    public AuthorHandler(ChangeConfig config, Set authors, boolean include) {
      this.config = config;
      this.authors = authors;
      this.include = include;
    }

    public boolean handleSection(Section section) {
      return authors.contains(config.getAuthor(section)) != include;
    }
  }

  /**
   * A change filter by date: with include set, changes dated outside the period (both ends
   * included) are rejected; without, changes within it are rejected. Changes without a readable
   * date count as outside. Parsed dates are kept in the given cache by their text.
   */
  public static class DateHandler implements SectionHandler {

    private final ChangeConfig config;
    private final DateFormat dateFormat;
    private final Date start;
    private final Date end;
    private final Map cache;
    private final boolean include;

    public DateHandler(ChangeConfig config, DateFormat dateFormat, Date start, Date end, Map cache, boolean include) {
      this.config = config;
      this.dateFormat = dateFormat;
      this.start = start;
      this.end = end;
      this.cache = cache;
      this.include = include;
    }

    public boolean handleSection(Section section) {
      Date date = parse(config.getDate(section));
      boolean inside = date != null && (start == null || !date.before(start)) && (end == null || !date.after(end));
      return inside != include;
    }

    private Date parse(String text) {
      if (text == null) {
        return null;
      }
      if (cache != null && cache.containsKey(text)) {
        return (Date) cache.get(text);
      }
      Date date = null;
      try {
        date = dateFormat.parse(text);
      } catch (ParseException exc) {
        date = null;
      }
      if (cache != null) {
        cache.put(text, date);
      }
      return date;
    }
  }
}
