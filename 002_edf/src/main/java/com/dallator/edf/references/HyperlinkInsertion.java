package com.dallator.edf.references;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.dom.TextReplacement;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryPoint;

import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Inserts a hyperlink to a URL. At a caret without selection a new anchor element with the text
 * (or the URL, if there is no text) is inserted; a selection (or the word at a caret) becomes the
 * link text, the link being applied as an inline format; a given text replaces it (within one
 * text), as it replaces the text of a link that is edited. Further formats of the anchor (such as
 * title and target) are applied with it.
 */
public class HyperlinkInsertion extends EditOperation {

  private ElementList elementList;
  private String text;
  private String url;
  private List formatList;
  private boolean applyInlineFormats;

  private Insertion insertion;
  private InlineFormatting inlineFormatting;

  public HyperlinkInsertion() {
    this(null);
  }

  public HyperlinkInsertion(XMLEditorKit editorKit) {
    super(editorKit, "Hyperlink Insertion");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (insertion != null) {
      insertion.setEditorKit(editorKit);
    }
    if (inlineFormatting != null) {
      inlineFormatting.setEditorKit(editorKit);
    }
  }

  /**
   * Sets the block fragment lists the hyperlink is inserted into or applied to.
   */
  public void setElementList(ElementList elementList) {
    this.elementList = elementList;
  }

  public ElementList getElementList() {
    return elementList;
  }

  /**
   * Sets the link text used when a new anchor is inserted.
   */
  public void setText(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public void setURL(String url) {
    this.url = url;
  }

  public String getURL() {
    return url;
  }

  /**
   * Sets further formats of the anchor, such as title and target.
   */
  public void setFormatList(List formatList) {
    this.formatList = formatList;
  }

  public List getFormatList() {
    return formatList;
  }

  public void setApplyInlineFormats(boolean applyInlineFormats) {
    this.applyInlineFormats = applyInlineFormats;
  }

  public boolean getApplyInlineFormats() {
    return applyInlineFormats;
  }

  public void performEditOperation() {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null || elementList == null || elementList.getSize() == 0 || !StringToolkit.hasContent(url)) {
      return;
    }
    ReferenceToolkit referenceToolkit = editorKit.getReferenceToolkit();
    FormatDescriptor hrefDescriptor = referenceToolkit.getHyperlinkAnchorIdDescriptor();
    if (hrefDescriptor == null) {
      return;
    }
    BlockFragmentList collapsed = editorKit.getInlineToolkit().getSingleCollapsedBFL(elementList);
    if (collapsed != null) {
      insertAnchor(editorKit, collapsed.getBlock(), collapsed.getFragment());
      return;
    }
    for (int i = elementList.getSize() - 1; i >= 0; i--) {
      Object element = elementList.getElementAt(i);
      if (element instanceof BlockFragmentList) {
        BlockFragmentList fragments = (BlockFragmentList) element;
        if (elementList.getSize() == 1) {
          replaceText(editorKit, fragments.getFragment());
        }
        applyFormat(editorKit, fragments.getBlock(), fragments.getFragment(), hrefDescriptor.getFormat(url));
        if (formatList != null) {
          for (int j = 0; j < formatList.size(); j++) {
            applyFormat(editorKit, fragments.getBlock(), fragments.getFragment(), (Format) formatList.get(j));
          }
        }
      }
    }
  }

  private void insertAnchor(XMLEditorKit editorKit, Block block, Range range) {
    if (block == null || range == null) {
      return;
    }
    InlineToolkit inlineToolkit = editorKit.getInlineToolkit();
    ReferenceToolkit referenceToolkit = editorKit.getReferenceToolkit();
    if (editAnchor(editorKit, block, range.getStartContainer(), referenceToolkit.getHyperlinkAnchorIdDescriptor())) {
      return;
    }
    BoundaryPoint position = new BoundaryPoint(range.getStartContainer(), range.getStartOffset());
    inlineToolkit.normalizePosition(position, block, false);
    Element anchor = referenceToolkit.createElement(referenceToolkit.getHyperlinkAnchorNodeName(), url, position.getContainer(),
        referenceToolkit.getHyperlinkAnchorIdDescriptor());
    if (anchor == null) {
      return;
    }
    if (formatList != null) {
      for (int j = 0; j < formatList.size(); j++) {
        Format format = (Format) formatList.get(j);
        if (format != null && format.isValid()) {
          format.addFormat(anchor);
        }
      }
    }
    Node textNode = editorKit.createTextNode(StringToolkit.hasContent(text) ? text : url);
    anchor.appendChild(textNode);
    if (insertion == null) {
      insertion = new Insertion(editorKit);
    }
    insertion.setPosition(position);
    insertion.setNode(anchor);
    insertion.setApplyInlineFormats(applyInlineFormats);
    insertion.setIgnoreReadOnly(getIgnoreReadOnly());
    insertion.setBoundaryContainerList(getBoundaryContainerList());
    insertion.setRecorder(getRecorder());
    insertion.performEditOperation();
  }

  /**
   * A caret inside a hyperlink edits it: the link gets the URL and the further formats, and the
   * text, if one is given and the link holds only text. Returns false outside a hyperlink.
   */
  private boolean editAnchor(XMLEditorKit editorKit, Block block, Node node, FormatDescriptor hrefDescriptor) {
    Node anchor = node;
    while (anchor != null && !(anchor.getNodeType() == Node.ELEMENT_NODE && hrefDescriptor.isSameFormat(anchor))) {
      anchor = block.containsNode(anchor) ? anchor.getParentNode() : null;
    }
    if (anchor == null || (!getIgnoreReadOnly() && editorKit.isRestrictedNode(anchor, false, RestrictionSet.NO_FORMATTING))) {
      return false;
    }
    hrefDescriptor.getFormat(url).addFormat(anchor);
    if (formatList != null) {
      for (int j = 0; j < formatList.size(); j++) {
        Format format = (Format) formatList.get(j);
        if (format != null && format.isValid()) {
          format.addFormat(anchor);
        }
      }
    }
    Node textNode = anchor.getFirstChild();
    if (StringToolkit.hasContent(text) && textNode != null && textNode.getNextSibling() == null
        && textNode.getNodeType() == Node.TEXT_NODE && !text.equals(textNode.getNodeValue())) {
      TextReplacement replacement = new TextReplacement(editorKit);
      replacement.setNode((CharacterData) textNode);
      replacement.setOffset(0);
      replacement.setCount(textNode.getNodeValue().length());
      replacement.setString(text);
      replacement.setIgnoreReadOnly(getIgnoreReadOnly());
      replacement.setBoundaryContainerList(getBoundaryContainerList());
      replacement.performEditOperation();
    }
    return true;
  }

  /**
   * The text, if one is given, replaces the text of a range within one text node; the range then
   * holds the text.
   */
  private void replaceText(XMLEditorKit editorKit, Range range) {
    Node node = range.getStartContainer();
    if (!StringToolkit.hasContent(text) || node != range.getEndContainer() || node.getNodeType() != Node.TEXT_NODE
        || text.equals(range.toString())) {
      return;
    }
    TextReplacement replacement = new TextReplacement(editorKit);
    replacement.setNode((CharacterData) node);
    replacement.setOffset(range.getStartOffset());
    replacement.setCount(range.getEndOffset() - range.getStartOffset());
    replacement.setString(text);
    replacement.setIgnoreReadOnly(getIgnoreReadOnly());
    replacement.setBoundaryContainerList(getBoundaryContainerList());
    replacement.performEditOperation();
    range.setEnd(node, range.getStartOffset() + text.length());
  }

  private void applyFormat(XMLEditorKit editorKit, Block block, Range range, Format format) {
    if (block == null || range == null || format == null) {
      return;
    }
    if (inlineFormatting == null) {
      inlineFormatting = new InlineFormatting(editorKit);
    }
    inlineFormatting.setBlock(block);
    inlineFormatting.setRange(range);
    inlineFormatting.setType(InlineFormatting.TYPE_ELEMENT);
    inlineFormatting.setFormat(format);
    inlineFormatting.setRecorder(getRecorder());
    inlineFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
    inlineFormatting.setBoundaryContainerList(getBoundaryContainerList());
    inlineFormatting.performEditOperation();
  }
}
