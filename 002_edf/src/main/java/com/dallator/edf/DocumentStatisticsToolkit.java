package com.dallator.edf;

import com.dallator.edf.util.ToPlainTextTransformer;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.BreakIterator;

import javax.swing.SwingUtilities;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Counts the characters, words, paragraphs and images of the edited document. The counts follow
 * the document: after a change they are taken again (once for a burst of changes) and a change
 * of the character count is reported as the bean property "characterCount".
 * <p>
 * The text counted is the text of the document root with each run of white space taken as one
 * space and no space at the start and end of a block; words are the word runs of a word break
 * iterator that hold a letter or digit; paragraphs are the paragraph elements of the markup
 * language that hold text; images are the replaced elements.
 */
public class DocumentStatisticsToolkit extends BaseToolkit {

  public static final String CHARACTER_COUNT_PROPERTY = "characterCount";

  private PSVIDocumentImplExt document;
  private final DocumentChangeListener documentChangeListener = new DocumentChangeListener();
  private DocumentStatistics statistics;
  private int characterCount;
  private boolean recountPending;

  public DocumentStatisticsToolkit(XMLEditorKit editorKit) {
    super(editorKit);
    if (editorKit != null) {
      editorKit.addPropertyChangeListener("document", new KitDocumentListener());
    }
  }

  /**
   * Returns the counts of the document as it is now.
   */
  public DocumentStatistics getStatistics() {
    if (statistics == null) {
      statistics = count();
    }
    return statistics;
  }

  /**
   * Returns the number of characters without white space.
   */
  public int getCharacterCount() {
    return getStatistics().getCharacterCount(false);
  }

  private void setDocument(PSVIDocumentImplExt document) {
    if (this.document != null) {
      listen(this.document, false);
    }
    this.document = document;
    if (this.document != null) {
      listen(this.document, true);
    }
    recount();
  }

  private void listen(Object target, boolean add) {
    if (target instanceof EventTarget) {
      EventTarget eventTarget = (EventTarget) target;
      String[] types = {"DOMNodeInserted", "DOMNodeRemoved", "DOMCharacterDataModified"};
      for (int i = 0; i < types.length; i++) {
        if (add) {
          eventTarget.addEventListener(types[i], documentChangeListener, true);
        }
        else {
          eventTarget.removeEventListener(types[i], documentChangeListener, true);
        }
      }
    }
  }

  /**
   * Counts again and reports a changed character count.
   */
  void recount() {
    recountPending = false;
    statistics = count();
    int oldCount = characterCount;
    characterCount = statistics.getCharacterCount(false);
    if (oldCount != characterCount) {
      firePropertyChange(CHARACTER_COUNT_PROPERTY, oldCount, characterCount);
    }
  }

  private DocumentStatistics count() {
    DocumentStatistics result = new DocumentStatistics();
    XMLEditorKit editorKit = getEditorKit();
    Node root = editorKit != null && document != null ? editorKit.getDocumentRoot() : null;
    if (root != null) {
      StringBuffer text = new StringBuffer();
      count(root, text, result);
      result.setText(text.toString());
    }
    return result;
  }

  private void count(Node node, StringBuffer text, DocumentStatistics result) {
    XMLEditorKit editorKit = getEditorKit();
    switch (node.getNodeType()) {
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        ToPlainTextTransformer.appendCollapsed(text, node.getNodeValue());
        break;
      case Node.ELEMENT_NODE: {
        boolean replaced = editorKit.isReplacedElement(node);
        if (replaced) {
          result.imageCount++;
        }
        boolean block = editorKit.isBlock(node);
        if (block) {
          ToPlainTextTransformer.endLine(text);
        }
        int start = text.length();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
          count(child, text, result);
        }
        if (editorKit.isParagraphElement(node) && text.toString().substring(start).trim().length() > 0) {
          result.paragraphCount++;
        }
        if (block) {
          ToPlainTextTransformer.endLine(text);
        }
        break;
      }
      default:
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
          count(child, text, result);
        }
        break;
    }
  }

  /**
   * The counts of a document.
   */
  public static class DocumentStatistics {

    private String text = "";
    int paragraphCount;
    int imageCount;
    private int wordCount = -1;

    void setText(String text) {
      this.text = text;
    }

    /**
     * Returns the number of characters, with or without white space (a line end between blocks
     * is no character).
     */
    public int getCharacterCount(boolean includeSpaces) {
      int count = 0;
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        if (c == '\n') {
          continue;
        }
        if (includeSpaces || !Character.isWhitespace(c) && c != '\u00a0') {
          count++;
        }
      }
      return count;
    }

    public int getWordCount() {
      if (wordCount < 0) {
        wordCount = 0;
        BreakIterator words = BreakIterator.getWordInstance();
        words.setText(text);
        int start = words.first();
        for (int end = words.next(); end != BreakIterator.DONE; start = end, end = words.next()) {
          for (int i = start; i < end; i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) {
              wordCount++;
              break;
            }
          }
        }
      }
      return wordCount;
    }

    public int getParagraphCount() {
      return paragraphCount;
    }

    public int getImageCount() {
      return imageCount;
    }
  }

  final class KitDocumentListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent event) {
      setDocument((PSVIDocumentImplExt) event.getNewValue());
    }
  }

  /**
   * Marks the counts as out of date and counts again once the current changes are done.
   */
  final class DocumentChangeListener implements EventListener {
    public void handleEvent(Event event) {
      statistics = null;
      if (!recountPending) {
        recountPending = true;
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            recount();
          }
        });
      }
    }
  }
}
