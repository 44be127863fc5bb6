package com.dallator.edf.xhtml;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns the list paragraphs of MS Office HTML into real lists. Office writes each list item as a
 * paragraph whose style names the list and level ("mso-list:l0 level2 lfo1") and whose first
 * child is the item's number or bullet in a span styled "mso-list:Ignore" between conditional
 * comments. Runs of such paragraphs of one list become ol or ul elements (ol when the marker is
 * a number or letter, ul for a bullet), nested by level; the markers are removed.
 */
public class MSOfficeListConverter {

  private static final Pattern LIST_STYLE = Pattern.compile("mso-list\\s*:\\s*(l\\d+)\\s+level(\\d+)", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
  private static final Pattern IGNORE_STYLE = Pattern.compile("mso-list\\s*:\\s*ignore", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
  private static final Pattern ORDERED_MARKER = Pattern.compile("\\(?([0-9]+|[a-zA-Z]|[ivxlcdm]+|[IVXLCDM]+)[.)]?"); //$NON-NLS-1$

  /**
   * A list paragraph: the list it belongs to and its level (1 = top).
   */
  private static class ListParagraph {
    Element paragraph;
    String listId;
    int level;
    String marker;
  }

  public void convert(Document document) {
    if (document != null && document.getDocumentElement() != null) {
      convertChildren(document.getDocumentElement());
    }
  }

  private void convertChildren(Node parent) {
    List run = new ArrayList();
    for (Node child = parent.getFirstChild(); child != null;) {
      Node next = child.getNextSibling();
      ListParagraph item = toListParagraph(child);
      if (item != null) {
        if (!run.isEmpty() && !((ListParagraph) run.get(0)).listId.equals(item.listId)) {
          buildLists(run);
          run = new ArrayList();
        }
        run.add(item);
      } else if (!isBlank(child)) {
        if (!run.isEmpty()) {
          buildLists(run);
          run = new ArrayList();
        }
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          convertChildren(child);
        }
      }
      child = next;
    }
    if (!run.isEmpty()) {
      buildLists(run);
    }
  }

  private ListParagraph toListParagraph(Node node) {
    if (node.getNodeType() != Node.ELEMENT_NODE) {
      return null;
    }
    Matcher m = LIST_STYLE.matcher(((Element) node).getAttribute("style")); //$NON-NLS-1$
    if (!m.find()) {
      return null;
    }
    ListParagraph item = new ListParagraph();
    item.paragraph = (Element) node;
    item.listId = m.group(1).toLowerCase();
    item.level = Math.max(1, Integer.parseInt(m.group(2)));
    item.marker = removeMarker(item.paragraph);
    return item;
  }

  /**
   * Removes the marker span and the conditional comments around it; returns the marker text.
   */
  private String removeMarker(Element paragraph) {
    Element span = findMarkerSpan(paragraph);
    if (span == null) {
      return ""; //$NON-NLS-1$
    }
    String marker = span.getTextContent().replace('\u00a0', ' ').trim();
    Node parent = span.getParentNode();
    // the comments "[if !supportLists]" and "[endif]" that enclose the marker
    Node before = span.getPreviousSibling();
    if (before != null && before.getNodeType() == Node.COMMENT_NODE && before.getNodeValue().trim().startsWith("[if")) { //$NON-NLS-1$
      parent.removeChild(before);
    }
    Node after = span.getNextSibling();
    if (after != null && after.getNodeType() == Node.COMMENT_NODE && after.getNodeValue().trim().startsWith("[endif")) { //$NON-NLS-1$
      parent.removeChild(after);
    }
    parent.removeChild(span);
    // a marker span wrapped in font spans leaves them empty
    while (parent != paragraph && !parent.hasChildNodes()) {
      Node grandParent = parent.getParentNode();
      grandParent.removeChild(parent);
      parent = grandParent;
    }
    return marker;
  }

  private Element findMarkerSpan(Node node) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        if (IGNORE_STYLE.matcher(((Element) child).getAttribute("style")).find()) { //$NON-NLS-1$
          return (Element) child;
        }
        Element found = findMarkerSpan(child);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Replaces the run of list paragraphs by nested lists of list items.
   */
  private void buildLists(List run) {
    ListParagraph first = (ListParagraph) run.get(0);
    Document doc = first.paragraph.getOwnerDocument();
    Node parent = first.paragraph.getParentNode();

    List lists = new ArrayList(); // open lists, index = depth
    List levels = new ArrayList();
    for (int i = 0; i < run.size(); i++) {
      ListParagraph item = (ListParagraph) run.get(i);
      while (!lists.isEmpty() && ((Integer) levels.get(levels.size() - 1)).intValue() > item.level) {
        lists.remove(lists.size() - 1);
        levels.remove(levels.size() - 1);
      }
      if (lists.isEmpty() || ((Integer) levels.get(levels.size() - 1)).intValue() < item.level) {
        Element list = createList(doc, item.marker);
        if (lists.isEmpty()) {
          parent.insertBefore(list, first.paragraph);
        } else {
          ((Element) lists.get(lists.size() - 1)).getLastChild().appendChild(list);
        }
        lists.add(list);
        levels.add(new Integer(item.level));
      }
      Element li = doc.createElement("li"); //$NON-NLS-1$
      while (item.paragraph.getFirstChild() != null) {
        li.appendChild(item.paragraph.getFirstChild());
      }
      ((Element) lists.get(lists.size() - 1)).appendChild(li);
    }

    // drop the paragraphs and the blank text between them
    Node last = ((ListParagraph) run.get(run.size() - 1)).paragraph;
    for (Node node = first.paragraph; node != null;) {
      Node next = node.getNextSibling();
      parent.removeChild(node);
      if (node == last) {
        break;
      }
      node = next;
    }
  }

  private Element createList(Document doc, String marker) {
    Matcher m = ORDERED_MARKER.matcher(marker);
    if (marker.length() > 0 && m.matches()) {
      Element list = doc.createElement("ol"); //$NON-NLS-1$
      String value = m.group(1);
      if (!Character.isDigit(value.charAt(0))) {
        String type;
        if (value.matches("[ivxlcdm]+") && !value.equals("c") && !value.equals("d")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          type = "i"; //$NON-NLS-1$
        } else if (value.matches("[IVXLCDM]+") && !value.equals("C") && !value.equals("D")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          type = "I"; //$NON-NLS-1$
        } else {
          type = Character.isUpperCase(value.charAt(0)) ? "A" : "a"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        list.setAttribute("type", type); //$NON-NLS-1$
      }
      return list;
    }
    return doc.createElement("ul"); //$NON-NLS-1$
  }

  private static boolean isBlank(Node node) {
    return node.getNodeType() == Node.TEXT_NODE && node.getNodeValue().trim().length() == 0;
  }

}
