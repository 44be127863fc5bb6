package com.dallator.edf.changes;

import com.dallator.util.dom.Section;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates the marker elements of new tracked changes for a change list. The markers of one
 * change share a UID made of the author's initials and a number unique within this factory's
 * run; author, date and type are written to the marker the configuration names.
 */
public class ChangeFactory {

  /**
   * Separates the initials from the number in a UID.
   */
  static final char UID_SEPARATOR = ':';

  private final ChangeList changeList;
  private long lastNumber;

  public ChangeFactory(ChangeList changeList) {
    this.changeList = changeList;
  }

  public ChangeList getChangeList() {
    return changeList;
  }

  /**
   * Creates the start and end marker of a new change; they are not yet part of the document.
   * Returns null without a document or a configuration.
   */
  public Section createChange(String author, String initials, String date, String type) {
    Document document = changeList.getDocument();
    ChangeConfig config = changeList.getChangeConfig();
    if (document == null || config == null) {
      return null;
    }
    String uid = createUID(initials);
    Element start = createMarker(document, config, config.getStartElementName(), uid);
    Element end = createMarker(document, config, config.getEndElementName(), uid);
    Element propertyNode = config.getPropertyLocation() == ChangeConfig.PROPERTY_LOCATION_END ? end : start;
    setAttribute(propertyNode, config.getAuthorAttrName(), author);
    setAttribute(propertyNode, config.getDateAttrName(), date);
    setAttribute(propertyNode, config.getTypeAttrName(), type);
    return new Section(start, end);
  }

  /**
   * Returns the initials part of a UID made by this factory, or null.
   */
  public String extractInitials(String uid) {
    if (uid == null) {
      return null;
    }
    int index = uid.lastIndexOf(UID_SEPARATOR);
    return index > 0 ? uid.substring(0, index) : null;
  }

  private synchronized String createUID(String initials) {
    long number = System.currentTimeMillis();
    if (number <= lastNumber) {
      number = lastNumber + 1;
    }
    lastNumber = number;
    String prefix = (initials != null) ? initials : "";
    return prefix + UID_SEPARATOR + Long.toString(number, 36);
  }

  private static Element createMarker(Document document, ChangeConfig config, String localName, String uid) {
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
