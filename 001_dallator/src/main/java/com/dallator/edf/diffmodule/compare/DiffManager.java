package com.dallator.edf.diffmodule.compare;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.diffmodule.compare.tablediff.RowIndexer;
import com.dallator.edf.diffmodule.compare.tablediff.TableRowspanFixer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Compares two versions of an XHTML document and holds the differences of the compared document
 * loaded into the editor.
 * <p>
 * diff(old, new) returns the new version with rodiff change markup (see RodiffMarkup): text and
 * inline objects inserted are wrapped in ins, those deleted are put back as del at their old place;
 * block elements (paragraphs, list items, table rows and cells, ...) inserted carry rodiff:insert,
 * deleted ones come back as copies carrying rodiff:delete; an element in both versions whose
 * attributes changed carries rodiff:old-attributes and rodiff:new-attributes. Unchanged blocks are
 * matched first (longest common subsequence of whole blocks); the blocks left between them are
 * paired by element name and compared inside, word by word. Every change gets a rodiff:index.
 * <p>
 * The other methods work on the editor's document: list, select, accept or reject the changes.
 */
public class DiffManager {

  /**
   * The namespace the rodiff prefix is bound to in the compared document.
   */
  public static final String RODIFF_NAMESPACE = "urn:rodiff"; //$NON-NLS-1$

  /** Elements compared as blocks: matched whole first, else paired by name and compared inside. */
  private static final Set BLOCK_ELEMENTS = new HashSet(Arrays.asList(new String[] {
      "address", "blockquote", "body", "caption", "center", "col", "colgroup", "dd", "dir", "div", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
      "dl", "dt", "fieldset", "form", "h1", "h2", "h3", "h4", "h5", "h6", "hr", "li", "menu", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$
      "noscript", "ol", "p", "pre", "table", "tbody", "td", "tfoot", "th", "thead", "tr", "ul" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
  }));

  /** Words, runs of white space and single other characters are the units of text compared. */
  private static final Pattern WORD = Pattern.compile("\\w+|\\s+|[^\\w\\s]"); //$NON-NLS-1$

  /** Above this many table cells the common subsequence is not computed; the rest is replaced. */
  private static final long MAX_LCS_CELLS = 4000000L;

  private final DiffToolkit diffToolkit;

  private int baseDiffIndex = 0;

  private XMLProcessor processor;

  public DiffManager(DiffToolkit diffToolkit) {
    this.diffToolkit = diffToolkit;
  }

  /**
   * Sets the number after which the changes of the next comparison are numbered; each comparison
   * continues it.
   */
  public void setBaseDiffIndex(int baseDiffIndex) {
    this.baseDiffIndex = baseDiffIndex;
  }

  // ---------------------------------------------------------------------- comparison

  /**
   * Compares two versions of a document.
   *
   * @param oldContent the markup of the old version
   * @param newContent the markup of the new version
   * @return the markup of the new version with the change markup
   */
  public String diff(String oldContent, String newContent) throws IOException, SAXException, TransformerException {
    Document oldDocument = parse(oldContent);
    // The markup goes into a plain DOM copy of the new version: the change markup attributes are
    // named with the rodiff prefix, which the stages write by name.
    Document parsed = parse(newContent);
    Document newDocument = new DocumentImpl();
    newDocument.appendChild(newDocument.importNode(parsed.getDocumentElement(), true));

    Element oldBody = XHTMLToolkit.getBody(oldDocument);
    Element newBody = XHTMLToolkit.getBody(newDocument);
    if (oldBody != null && newBody != null) {
      compareElements(oldBody, newBody);
    }
    newDocument.getDocumentElement().setAttributeNS("http://www.w3.org/2000/xmlns/", RodiffMarkup.XMLNS_DECLARATION, RODIFF_NAMESPACE); //$NON-NLS-1$

    new TableRowspanFixer().process(newDocument, null);
    int[] counter = new int[] {baseDiffIndex};
    new RowIndexer(new ArrayList(), counter, 0).process(newDocument, null);
    baseDiffIndex = counter[0];

    XMLSerializer serializer = new XMLSerializer();
    return serializer.serialize(newDocument);
  }

  private Document parse(String content) throws IOException, SAXException, TransformerException {
    if (processor == null) {
      processor = new XMLProcessor();
      processor.setDocumentType(XMLContainer.DOCUMENT_TYPE_XHTML);
      processor.setCleanup(3);
    }
    XMLSource source = new XMLSource();
    source.setDocument(content);
    return processor.process(source).getDocument();
  }

  /**
   * One unit compared: a word (or white space, or punctuation) of a text node, an element without
   * content, or a block element.
   */
  private static final class Token {
    Node node;
    int start;
    int end;
    /** The inline elements between the compared parent and the node, outermost first. */
    List path;
    /** Equal keys: the same content in the same formatting. */
    String key;
    /** Blocks with equal names are paired and compared inside; null for the other tokens. */
    String pairKey;
    boolean block;

    String getText() {
      return node.getNodeValue().substring(start, end);
    }
  }

  /**
   * Compares the attributes and content of an element in both versions, marking up the new one.
   */
  private void compareElements(Element oldElement, Element newElement) {
    String oldAttributes = attributeString(oldElement);
    String newAttributes = attributeString(newElement);
    if (!oldAttributes.equals(newAttributes)) {
      newElement.setAttribute(RodiffMarkup.OLD_ATTRIBUTES, oldAttributes);
      newElement.setAttribute(RodiffMarkup.NEW_ATTRIBUTES, newAttributes);
    }
    if (!contentKey(oldElement).equals(contentKey(newElement))) {
      compareChildren(oldElement, newElement);
    }
  }

  private void compareChildren(Element oldParent, Element newParent) {
    List oldTokens = new ArrayList();
    tokenize(oldParent, Collections.EMPTY_LIST, oldTokens);
    List newTokens = new ArrayList();
    tokenize(newParent, Collections.EMPTY_LIST, newTokens);
    int n = oldTokens.size();
    int m = newTokens.size();

    // deletions before each new token (index m: behind the last), insertions, block pairs
    List[] deletions = new List[m + 1];
    boolean[] inserted = new boolean[m];
    List pairs = new ArrayList();

    int[] match = commonSubsequence(oldTokens, 0, n, newTokens, 0, m, false);
    int i = 0;
    int j = 0;
    while (i < n || j < m) {
      if (i < n && match[i] == j) {
        i++;
        j++;
        continue;
      }
      int gapEnd = i;
      while (gapEnd < n && match[gapEnd] < 0) {
        gapEnd++;
      }
      int newGapEnd = gapEnd < n ? match[gapEnd] : m;
      // blocks of one name left in the gap are paired and compared inside
      int[] pairMatch = commonSubsequence(oldTokens, i, gapEnd, newTokens, j, newGapEnd, true);
      int gi = i;
      int gj = j;
      while (gi < gapEnd || gj < newGapEnd) {
        if (gi < gapEnd && pairMatch[gi - i] >= 0) {
          int partner = pairMatch[gi - i];
          while (gj < partner) {
            inserted[gj++] = true;
          }
          pairs.add(new Element[] {(Element) ((Token) oldTokens.get(gi)).node, (Element) ((Token) newTokens.get(gj)).node});
          gi++;
          gj++;
        } else if (gi < gapEnd) {
          if (deletions[gj] == null) {
            deletions[gj] = new ArrayList();
          }
          deletions[gj].add(oldTokens.get(gi++));
        } else {
          inserted[gj++] = true;
        }
      }
      i = gapEnd;
      j = newGapEnd;
    }

    applyMarkup(newParent, newTokens, deletions, inserted);

    for (int k = 0; k < pairs.size(); k++) {
      Element[] pair = (Element[]) pairs.get(k);
      compareElements(pair[0], pair[1]);
    }
  }

  /**
   * Returns for each old token in [oldStart, oldEnd) the index of the new token it is matched
   * with, or -1 (relative to oldStart, absolute new indexes). Common heads and tails are matched
   * directly; the rest by the longest common subsequence.
   */
  private static int[] commonSubsequence(List oldTokens, int oldStart, int oldEnd, List newTokens, int newStart, int newEnd, boolean pairing) {
    int n = oldEnd - oldStart;
    int[] match = new int[n];
    Arrays.fill(match, -1);
    int head = 0;
    while (head < n && newStart + head < newEnd && sameKey((Token) oldTokens.get(oldStart + head), (Token) newTokens.get(newStart + head), pairing)) {
      match[head] = newStart + head;
      head++;
    }
    int tail = 0;
    while (tail < n - head && tail < newEnd - newStart - head
        && sameKey((Token) oldTokens.get(oldEnd - 1 - tail), (Token) newTokens.get(newEnd - 1 - tail), pairing)) {
      match[n - 1 - tail] = newEnd - 1 - tail;
      tail++;
    }
    int a = n - head - tail;
    int b = newEnd - newStart - head - tail;
    if (a > 0 && b > 0 && (long) a * (long) b <= MAX_LCS_CELLS) {
      int[][] lengths = new int[a + 1][b + 1];
      for (int x = a - 1; x >= 0; x--) {
        Token oldToken = (Token) oldTokens.get(oldStart + head + x);
        for (int y = b - 1; y >= 0; y--) {
          if (sameKey(oldToken, (Token) newTokens.get(newStart + head + y), pairing)) {
            lengths[x][y] = lengths[x + 1][y + 1] + 1;
          } else {
            lengths[x][y] = Math.max(lengths[x + 1][y], lengths[x][y + 1]);
          }
        }
      }
      int x = 0;
      int y = 0;
      while (x < a && y < b) {
        if (sameKey((Token) oldTokens.get(oldStart + head + x), (Token) newTokens.get(newStart + head + y), pairing)) {
          match[head + x] = newStart + head + y;
          x++;
          y++;
        } else if (lengths[x + 1][y] >= lengths[x][y + 1]) {
          x++;
        } else {
          y++;
        }
      }
    }
    return match;
  }

  private static boolean sameKey(Token a, Token b, boolean pairing) {
    if (pairing) {
      return a.pairKey != null && a.pairKey.equals(b.pairKey);
    }
    return a.key.equals(b.key);
  }

  private void tokenize(Node parent, List path, List tokens) {
    String pathKey = pathKey(path);
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      switch (child.getNodeType()) {
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        String text = child.getNodeValue();
        if (text.trim().length() == 0 && hasBlockSibling(child)) {
          // white space between blocks is layout, not content
          break;
        }
        Matcher m = WORD.matcher(text);
        while (m.find()) {
          Token token = new Token();
          token.node = child;
          token.start = m.start();
          token.end = m.end();
          token.path = path;
          token.key = pathKey + '|' + m.group();
          tokens.add(token);
        }
        break;
      case Node.ELEMENT_NODE:
        Element element = (Element) child;
        String name = nameOf(element);
        if (BLOCK_ELEMENTS.contains(name)) {
          Token token = new Token();
          token.node = element;
          token.path = path;
          token.block = true;
          token.key = pathKey + '|' + contentKey(element);
          token.pairKey = pathKey + '|' + name;
          tokens.add(token);
        } else if (!element.hasChildNodes()) {
          Token token = new Token();
          token.node = element;
          token.path = path;
          token.key = pathKey + '|' + contentKey(element);
          tokens.add(token);
        } else {
          List childPath = new ArrayList(path);
          childPath.add(element);
          tokenize(element, childPath, tokens);
        }
        break;
      default:
        break;
      }
    }
  }

  private static boolean hasBlockSibling(Node node) {
    for (Node sibling = node.getParentNode().getFirstChild(); sibling != null; sibling = sibling.getNextSibling()) {
      if (sibling.getNodeType() == Node.ELEMENT_NODE && BLOCK_ELEMENTS.contains(nameOf(sibling))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Writes the insertions and deletions into the new parent.
   */
  private void applyMarkup(Element newParent, List newTokens, List[] deletions, boolean[] inserted) {
    Document document = newParent.getOwnerDocument();
    int m = newTokens.size();
    if (m == 0) {
      if (deletions[0] != null) {
        appendAll(newParent, null, deletedNodes(document, deletions[0]));
      }
      return;
    }
    int k = 0;
    while (k < m) {
      Token token = (Token) newTokens.get(k);
      if (token.node.getNodeType() == Node.ELEMENT_NODE) {
        Element element = (Element) token.node;
        Node parent = element.getParentNode();
        if (deletions[k] != null) {
          appendAll(parent, element, deletedNodes(document, deletions[k]));
        }
        Node last = element;
        if (inserted[k]) {
          if (token.block) {
            element.setAttribute(RodiffMarkup.INSERT_ATTRIBUTE, "true"); //$NON-NLS-1$
          } else {
            Element ins = createMarkupElement(document, RodiffMarkup.INS_ELEMENT);
            parent.replaceChild(ins, element);
            ins.appendChild(element);
            last = ins;
          }
        }
        if (k == m - 1 && deletions[m] != null) {
          appendAll(parent, last.getNextSibling(), deletedNodes(document, deletions[m]));
        }
        k++;
        continue;
      }

      // the tokens of one text node: the node is rebuilt from plain, inserted and deleted pieces
      Node textNode = token.node;
      List pieces = new ArrayList();
      StringBuffer plain = new StringBuffer();
      StringBuffer insertion = new StringBuffer();
      while (k < m && ((Token) newTokens.get(k)).node == textNode) {
        Token t = (Token) newTokens.get(k);
        if (deletions[k] != null) {
          // deleted content at the start of formatted text goes before the formatting element
          Node anchor = t.start == 0 ? outermostAround(t, true) : null;
          if (anchor != null) {
            appendAll(anchor.getParentNode(), anchor, deletedNodes(document, deletions[k]));
          } else {
            flush(document, pieces, plain, insertion);
            pieces.addAll(deletedNodes(document, deletions[k]));
          }
        }
        if (inserted[k]) {
          if (plain.length() > 0) {
            flush(document, pieces, plain, null);
          }
          insertion.append(t.getText());
        } else {
          if (insertion.length() > 0) {
            flush(document, pieces, null, insertion);
          }
          plain.append(t.getText());
        }
        k++;
      }
      flush(document, pieces, plain, insertion);
      Node behind = null;
      if (k == m && deletions[m] != null) {
        Token t = (Token) newTokens.get(m - 1);
        // deleted content at the end of formatted text goes behind the formatting element
        behind = t.end == textNode.getNodeValue().length() ? outermostAround(t, false) : null;
        if (behind == null) {
          pieces.addAll(deletedNodes(document, deletions[m]));
        }
      }
      if (behind != null) {
        appendAll(behind.getParentNode(), behind.getNextSibling(), deletedNodes(document, deletions[m]));
      }
      Node parent = textNode.getParentNode();
      appendAll(parent, textNode, pieces);
      parent.removeChild(textNode);
    }
  }

  /**
   * Returns the outermost inline element of the token's path that the token's text node opens
   * (start) or closes (end), or null if it opens or closes none.
   */
  private static Node outermostAround(Token token, boolean start) {
    Node anchor = null;
    Node node = token.node;
    for (int p = token.path.size() - 1; p >= 0; p--) {
      Node sibling = start ? node.getPreviousSibling() : node.getNextSibling();
      if (sibling != null || node.getParentNode() != token.path.get(p)) {
        break;
      }
      node = (Node) token.path.get(p);
      anchor = node;
    }
    return anchor;
  }

  private static void flush(Document document, List pieces, StringBuffer plain, StringBuffer insertion) {
    if (plain != null && plain.length() > 0) {
      pieces.add(document.createTextNode(plain.toString()));
      plain.setLength(0);
    }
    if (insertion != null && insertion.length() > 0) {
      Element ins = createMarkupElement(document, RodiffMarkup.INS_ELEMENT);
      ins.appendChild(document.createTextNode(insertion.toString()));
      pieces.add(ins);
      insertion.setLength(0);
    }
  }

  private static void appendAll(Node parent, Node before, List nodes) {
    for (int i = 0; i < nodes.size(); i++) {
      parent.insertBefore((Node) nodes.get(i), before);
    }
  }

  /**
   * Builds the nodes that show deleted old tokens in the new document: copies of deleted blocks
   * marked rodiff:delete, runs of deleted text and inline objects in a del element, inside copies
   * of the inline elements that held them.
   */
  private static List deletedNodes(Document document, List oldTokens) {
    List nodes = new ArrayList();
    Element del = null;
    List openPath = null;
    Node container = null;
    for (int i = 0; i < oldTokens.size(); i++) {
      Token token = (Token) oldTokens.get(i);
      if (token.block) {
        Element copy = (Element) document.importNode(token.node, true);
        copy.setAttribute(RodiffMarkup.DELETE_ATTRIBUTE, "true"); //$NON-NLS-1$
        nodes.add(copy);
        del = null;
        continue;
      }
      if (del == null) {
        del = createMarkupElement(document, RodiffMarkup.DEL_ELEMENT);
        nodes.add(del);
        openPath = null;
      }
      if (openPath == null || !openPath.equals(token.path)) {
        container = del;
        for (int p = 0; p < token.path.size(); p++) {
          Node copy = document.importNode((Node) token.path.get(p), false);
          container.appendChild(copy);
          container = copy;
        }
        openPath = token.path;
      }
      if (token.node.getNodeType() == Node.ELEMENT_NODE) {
        container.appendChild(document.importNode(token.node, true));
      } else {
        Node last = container.getLastChild();
        if (last != null && last.getNodeType() == Node.TEXT_NODE) {
          last.setNodeValue(last.getNodeValue() + token.getText());
        } else {
          container.appendChild(document.createTextNode(token.getText()));
        }
      }
    }
    return nodes;
  }

  /**
   * Creates an ins or del element in the namespace of the document's elements.
   */
  private static Element createMarkupElement(Document document, String name) {
    String namespace = document.getDocumentElement() != null ? document.getDocumentElement().getNamespaceURI() : null;
    return namespace != null ? document.createElementNS(namespace, name) : document.createElement(name);
  }

  private static String nameOf(Node node) {
    String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    return name.toLowerCase();
  }

  private static String pathKey(List path) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < path.size(); i++) {
      Element element = (Element) path.get(i);
      buffer.append('/').append(nameOf(element)).append('[').append(attributeString(element)).append(']');
    }
    return buffer.toString();
  }

  /**
   * The element, its attributes and content as one comparable string.
   */
  private static String contentKey(Node node) {
    StringBuffer buffer = new StringBuffer();
    appendContentKey(node, buffer);
    return buffer.toString();
  }

  private static void appendContentKey(Node node, StringBuffer buffer) {
    switch (node.getNodeType()) {
    case Node.ELEMENT_NODE:
      buffer.append('<').append(nameOf(node)).append(' ').append(attributeString((Element) node)).append('>');
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
        appendContentKey(child, buffer);
      }
      buffer.append("</>"); //$NON-NLS-1$
      break;
    case Node.TEXT_NODE:
    case Node.CDATA_SECTION_NODE:
      buffer.append(node.getNodeValue());
      break;
    default:
      break;
    }
  }

  /**
   * The attributes (without change markup), sorted by name, as name="value" pairs the way
   * RodiffMarkup.parseAttributes reads them.
   */
  static String attributeString(Element element) {
    NamedNodeMap map = element.getAttributes();
    List names = new ArrayList();
    for (int i = 0; i < map.getLength(); i++) {
      Attr attr = (Attr) map.item(i);
      String name = attr.getNodeName();
      if (attr.getSpecified() && !name.startsWith(RodiffMarkup.PREFIX) && !name.startsWith("xmlns")) { //$NON-NLS-1$
        names.add(name);
      }
    }
    Collections.sort(names);
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < names.size(); i++) {
      String name = (String) names.get(i);
      String value = element.getAttribute(name);
      String quote = value.indexOf('"') < 0 ? "\"" : (value.indexOf('\'') < 0 ? "'" : "&#34;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      if (buffer.length() > 0) {
        buffer.append(' ');
      }
      buffer.append(name).append('=').append(quote).append(value).append(quote);
    }
    return buffer.toString();
  }

  // ---------------------------------------------------------------------- the editor's document

  /**
   * @return the changes of the editor's document in document order (the outermost element of
   *         each change)
   */
  public List getListDiff() {
    List list = new ArrayList();
    Document document = getDocument();
    if (document != null && document.getDocumentElement() != null) {
      collectDiffs(document.getDocumentElement(), list);
    }
    return list;
  }

  private void collectDiffs(Node node, List list) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        DiffType type = getDiffType((Element) child);
        if (type != null) {
          list.add(child);
        }
        // inserted and deleted content is one change; a changed element may hold more changes
        if (type == null || type.getType() == DiffType.FORMATTING) {
          collectDiffs(child, list);
        }
      }
    }
  }

  /**
   * @return the kind of change the element stands for, or null if it is no change
   */
  public DiffType getDiffType(Element element) {
    String name = element.getNodeName();
    if (RodiffMarkup.INS_ELEMENT.equals(name) || RodiffMarkup.hasSpecifiedAttribute(element, RodiffMarkup.INSERT_ATTRIBUTE)) {
      return DiffType.INSERTION_TYPE;
    }
    if (RodiffMarkup.DEL_ELEMENT.equals(name) || RodiffMarkup.hasSpecifiedAttribute(element, RodiffMarkup.DELETE_ATTRIBUTE)) {
      return DiffType.DELETION_TYPE;
    }
    if (RodiffMarkup.hasSpecifiedAttribute(element, RodiffMarkup.OLD_ATTRIBUTES)
        || RodiffMarkup.hasSpecifiedAttribute(element, RodiffMarkup.NEW_ATTRIBUTES)
        || RodiffMarkup.hasSpecifiedAttribute(element, RodiffMarkup.NEW_CONTAINER)) {
      return DiffType.FORMATTING_TYPE;
    }
    return null;
  }

  /**
   * Accepts (keeps the new version of) or rejects (goes back to the old version of) one change,
   * together with the changes of its group, as one undoable edit.
   *
   * @param moveToNext whether to select the next change afterwards
   */
  public void resolveDiff(Element element, boolean accept, boolean moveToNext, String presentationName) {
    if (element == null || !isInDocument(element)) {
      return;
    }
    Node following = nextNodeAfter(element);
    List members = new ArrayList();
    members.add(element);
    String group = element.getAttribute(RodiffMarkup.GROUP_ATTRIBUTE);
    if (group.length() > 0) {
      List all = new ArrayList();
      RodiffMarkup.collectMatching(getDocument().getDocumentElement(), all, null);
      for (int i = 0; i < all.size(); i++) {
        Node node = (Node) all.get(i);
        if (node != element && node.getNodeType() == Node.ELEMENT_NODE && group.equals(((Element) node).getAttribute(RodiffMarkup.GROUP_ATTRIBUTE))) {
          members.add(node);
        }
      }
    }
    UndoableEditManager undo = getUndoableEditManager();
    if (undo != null) {
      undo.endUndoableEdit();
      undo.setPresentationName(presentationName);
    }
    for (int i = 0; i < members.size(); i++) {
      Element member = (Element) members.get(i);
      if (isInDocument(member)) {
        RodiffMarkup.resolveElementMarkup(member, accept, null);
      }
    }
    if (undo != null) {
      undo.endUndoableEdit();
    }
    if (moveToNext) {
      Element next = findDiff(following);
      if (next != null) {
        selectDiffNode(next);
      }
    }
  }

  /**
   * Accepts or rejects every change of the document as one undoable edit.
   */
  public void resolveAllDiff(boolean accept, String presentationName) {
    Document document = getDocument();
    if (document == null || document.getDocumentElement() == null) {
      return;
    }
    UndoableEditManager undo = getUndoableEditManager();
    if (undo != null) {
      undo.endUndoableEdit();
      undo.setPresentationName(presentationName);
    }
    RodiffMarkup.resolveElementMarkup(document.getDocumentElement(), accept, null);
    if (undo != null) {
      undo.endUndoableEdit();
    }
  }

  /**
   * Selects the element of a change in the editor.
   */
  public void selectDiffNode(Element element) {
    Caret caret = diffToolkit.getEditorKit().getCaret();
    if (caret != null && element != null && isInDocument(element)) {
      caret.selectNode(element);
    }
  }

  /**
   * @return the change holding the caret, or null
   */
  public Element getCurrentDiff() {
    Caret caret = diffToolkit.getEditorKit().getCaret();
    if (caret == null || caret.getDot() == null) {
      return null;
    }
    List list = getListDiff();
    for (Node node = caret.getDot().getContainer(); node != null; node = node.getParentNode()) {
      if (list.contains(node)) {
        return (Element) node;
      }
    }
    // a selected change: the node right behind the dot
    Node after = caret.getDot().getFirstNodeAfter();
    if (after != null && list.contains(after)) {
      return (Element) after;
    }
    return null;
  }

  /**
   * Selects the next (or previous) change after (before) the caret.
   *
   * @return whether there was one
   */
  public boolean selectNextDiff(boolean forward) {
    Caret caret = diffToolkit.getEditorKit().getCaret();
    if (caret == null) {
      return false;
    }
    BoundaryPoint dot = caret.getDot();
    List list = getListDiff();
    Element found = null;
    if (forward) {
      BoundaryPoint from = caret.hasSelection() ? caret.getMark() : dot;
      if (dot != null && from != null && BoundaryPoint.compareBoundaryPoints(from, dot) < 0) {
        from = dot;
      }
      for (int i = 0; i < list.size() && found == null; i++) {
        Element element = (Element) list.get(i);
        if (from == null || BoundaryPoint.compareBoundaryPoints(BoundaryPoint.createBefore(element), from) >= 0) {
          found = element;
        }
      }
    } else {
      for (int i = list.size() - 1; i >= 0 && found == null; i--) {
        Element element = (Element) list.get(i);
        if (dot == null || BoundaryPoint.compareBoundaryPoints(BoundaryPoint.createBefore(element), dot) < 0) {
          // the change the caret stands at the start of is the current one, not the previous
          if (element != getCurrentDiff()) {
            found = element;
          }
        }
      }
    }
    if (found != null) {
      selectDiffNode(found);
      return true;
    }
    return false;
  }

  /**
   * @return the first change at or behind the node in document order, or null
   */
  private Element findDiff(Node from) {
    if (from == null) {
      return null;
    }
    List list = getListDiff();
    BoundaryPoint point = BoundaryPoint.createBefore(from);
    for (int i = 0; i < list.size(); i++) {
      Element element = (Element) list.get(i);
      if (BoundaryPoint.compareBoundaryPoints(BoundaryPoint.createBefore(element), point) >= 0) {
        return element;
      }
    }
    return null;
  }

  /**
   * The first node behind the element and its content, to find the next change once it is gone.
   */
  private static Node nextNodeAfter(Node node) {
    for (Node n = node; n != null; n = n.getParentNode()) {
      if (n.getNextSibling() != null) {
        return n.getNextSibling();
      }
    }
    return null;
  }

  private boolean isInDocument(Node node) {
    Document document = getDocument();
    for (Node n = node; n != null; n = n.getParentNode()) {
      if (n == document) {
        return true;
      }
    }
    return false;
  }

  private Document getDocument() {
    XMLEditorKit kit = diffToolkit.getEditorKit();
    return kit != null ? kit.getDocument() : null;
  }

  private UndoableEditManager getUndoableEditManager() {
    XMLEditorKit kit = diffToolkit.getEditorKit();
    return kit != null ? kit.getUndoableEditManager() : null;
  }
}
