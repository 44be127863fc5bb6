/*
 * Answers style questions about DOM nodes by asking the StyleEngine from getStyledDocument, and
 * builds new nodes through the Document from getDocument. Style lookups take two forms. One reads
 * a computed string or numeric value of a property on a single node. The other walks up the parent
 * chain, testing a property and its children counterpart, and this walk drives the read-only
 * checks on -ro-editable and -ro-editable-inside. The factories return null when no document is
 * available, take paragraph, line-break and root names from the DocumentSchema field, and
 * cloneParagraph wraps new text in shallow clones of ancestors accepted by the InlineToolkit
 * formats. normalizePosition moves a DomPosition relative to the fragments of a BlockRange.
 */
package com.dallator.edf;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.util.TextSearch;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomRanges;
import com.dallator.util.dom.DomUtils;
import com.dallator.xml.core.model.style.StyleEngine;
import com.dallator.xml.core.view.css.FormatterSelector;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.ranges.Range;

/**
 * An XMLEditorKit offers style queries and node factories for editing an XML document.
 */
public class XMLEditorKit extends BeanObject {

  /**
   * Supplies paragraph, line-break and root names and the root lookup. The paragraph and
   * line-break factories test it for null and then return null, while getDocumentRoot and
   * hasDocumentRootName use it directly.
   */
  private DocumentSchema elementNames = new DocumentSchema();

  /**
   * The toolkit handling inline styles.
   */
  private InlineToolkit inlineToolkit = new InlineToolkit(this);

  /**
   * The toolkit handling block format lists.
   */
  private ListToolkit listToolkit = new ListToolkit(this);

  // ---------------------------------------------------------------------------
  // Style-Selectors
  // ---------------------------------------------------------------------------

  /**
   * Returns the computed CSS property value of the given node.
   * @param node the node of which the CSS property value is retrieved.
   * @param propertyName the name of the CSS property.
   * @return the computed CSS property value, or null if not available.
   */
  public String getComputedPropertyValue(final Node node, final String propertyName) {
    // Both arguments are required; if either is null, the style engine is never consulted and the
    // result is null.
    if ((node != null) && (propertyName != null)) {
      // The style engine is fetched on every call rather than cached, so each lookup uses the
      // styled document current at that moment.
      StyleEngine documentAccessor = getStyledDocument();
      if (documentAccessor != null) {
        // The engine and the computed style can each be absent, and both cases end at the shared
        // null fallback below.
        CSSStyleDeclarationImpl computedStyle = documentAccessor.getComputedStyle(node);
        if (computedStyle != null) {
          // The string is returned as the declaration reports it; getAncestorWithComputedStyle
          // compares it ignoring case.
          return computedStyle.getPropertyValue(propertyName);
        }
      }
    }
    // Null covers a missing node, property name, style engine or computed style.
    return null;
  }

  /**
   * Returns the numerical value of a computed CSS property.
   * @param node the node of which the CSS property value is retrieved.
   * @param propertyName the name of the CSS property.
   * @return the numerical value, or -1 if not found or no numerical value available.
   */
  public short getComputedNumericalPropertyValue(Node node, String propertyName) {
    // Unlike the string lookup, this asks the engine for a NonOMProperty, which reports the value
    // as a short numeric code.
    if ((node != null) && (propertyName != null)) {
      StyleEngine documentStyle = getStyledDocument();
      NonOMProperty property = (documentStyle != null) ? documentStyle.getNodeProperty(node, propertyName) : null;
      if (property != null) {
        // This short code is what isBlock, isInline, isFloated and the other style tests compare
        // against fixed constants.
        return property.getNumericalStringValue();
      }
    }
    // -1 is the shared not-found result. All constants compared by the tests in this class are
    // positive, so a missing property makes each of those tests false. A caller passing -1 as
    // expectedValue to the numeric ancestor search would match the first ancestor without a
    // numeric value.
    return -1;
  }

  /**
   * Returns the node itself or its first ancestor whose computed property value equals
   * the given value, ignoring case.
   * @param node represents the node for which its ancestor is searched.
   * @param propertyName represents the actual property name.
   * @param expectedValue represents the expected value of the property.
   * @return the matching node or null if not found.
   */
  public Node getAncestorWithComputedStyle(Node node, final String propertyName, final String expectedValue) {
    // The search includes the node itself and stops at the nearest match, so the closest
    // qualifying ancestor is returned.
    if ((node != null) && (propertyName != null)) {
      while (node != null) {
        // A null expectedValue never matches, because String.equalsIgnoreCase returns false for
        // null. Otherwise, for example, "FALSE" and "false" are treated as equal.
        String value = getComputedPropertyValue(node, propertyName);
        if ((value != null) && value.equalsIgnoreCase(expectedValue)) {
          return node;
        }
        // The walk ends once the parent chain runs out above the document node.
        node = node.getParentNode();
      }
    }
    return null;
  }

  /**
   * Determines if the node itself or one of its ancestors has the given computed property value.
   * @param node represents the node for which its ancestor is searched.
   * @param propertyName represents the actual property name.
   * @param propertyValue represents the expected value of the property.
   * @return true if a matching node was found.
   */
  public boolean hasAncestorWithComputedStyle(Node node, final String propertyName, final String propertyValue) {
    // Returns true exactly when the string-valued ancestor search finds a node.
    return getAncestorWithComputedStyle(node, propertyName, propertyValue) != null;
  }

  /**
   * Returns the first ancestor below the document root whose numerical computed property value
   * equals the given value. The node itself is not examined.
   * @param node represents the node for which its ancestor is searched.
   * @param propertyName represents the actual numeric property name.
   * @param expectedValue represents the expected numerical value of the property.
   * @return the matching ancestor node or null if not found.
   */
  public Node getAncestorWithComputedStyle(Node node, final String propertyName, int expectedValue) {
    // A start node carrying the root name returns null immediately. The start node is never tested
    // itself; only its parents are.
    if ((node != null) && (propertyName != null) && !hasDocumentRootName(node)) {
      node = node.getParentNode();
      // The walk stops at the first node with the root name, so the root and everything above it
      // are never compared. For text inside p inside the root, only p is tested.
      while ((node != null) && !hasDocumentRootName(node)) {
        // The short code widens to int for the comparison, so expectedValue must use the same
        // numbering that getComputedNumericalPropertyValue returns.
        if (getComputedNumericalPropertyValue(node, propertyName) == expectedValue) {
          return node;
        }
        node = node.getParentNode();
      }
    }
    return null;
  }

  /**
   * Determines if an ancestor below the document root has the given numerical computed property value.
   * Please note: The property is explicitly searched in the parent hierarchy; the given node
   * itself is not examined.
   * @param node represents the node for which its ancestor is searched.
   * @param propertyName represents the actual numeric property name.
   * @param propertyValue represents the expected numerical value of the property.
   * @return true if one of the ancestors has the given property value.
   */
  public boolean hasAncestorWithComputedStyle(Node node, final String propertyName, int propertyValue) {
    // Returns true exactly when the numeric ancestor search finds a node strictly between the
    // start node and the root.
    return getAncestorWithComputedStyle(node, propertyName, propertyValue) != null;
  }

  /**
   * Returns the declared value of the property on the node itself. If there is none, the ancestors
   * are examined, each first for the children property and then for the property.
   * @param node the node for which its property value is determined.
   * @param propertyName the name of the property to be used for the node itself or its parents.
   * @param childrenPropertyName the name of the property that applies to the descendants of a parent.
   * @return the property value or null.
   */
  public String getSelfOrInsideComputedStyle(Node node, final String propertyName, final String childrenPropertyName) {
    // On the node itself only the plain property counts; the children property is consulted only
    // on ancestors. A node declaring just -ro-editable-inside therefore gets its value from higher
    // up.
    if (node != null) {
      StyleEngine documentStyle = getStyledDocument();
      if (documentStyle != null) {
        // A null declaration means the property is not declared for this node, which sends the
        // search to the parents.
        PropertyInterface declaration = documentStyle.getComputedStyle(node).getPropertyDeclaration(propertyName);
        if (declaration != null) {
          return declaration.getValue().getCssText();
        } else {
          // Moving to the parent before the loop is what keeps the node's own children property
          // out of the result.
          node = node.getParentNode();
          while (node != null) {
            ComputedCSSStyleDeclaration rule = documentStyle.getComputedStyle(node);
            // On each ancestor, the children property wins over the plain property. A parent
            // declaring -ro-editable: true and -ro-editable-inside: false yields "false" for its
            // children.
            declaration = rule.getPropertyDeclaration(childrenPropertyName);
            if (declaration != null) {
              return declaration.getValue().getCssText();
            }
            // Without a children declaration, the ancestor's plain property also applies to its
            // descendants.
            declaration = rule.getPropertyDeclaration(propertyName);
            if (declaration != null) {
              return declaration.getValue().getCssText();
            }
            // The nearest declaring ancestor wins; values higher up are never seen once a match is
            // found.
            node = node.getParentNode();
          }
        }
      }
    }
    // Null means nothing was declared anywhere up the chain, or no node or style engine was
    // available.
    return null;
  }

  /**
   * Returns the first declared value found on the node itself or its ancestors, examining
   * each node first for the children property and then for the property.
   * @param node the node for which its property value is determined.
   * @param propertyName the name of the property to be used for the node itself or its parents.
   * @param childrenPropertyName the name of the property that applies to the descendants of a node.
   * @return the property value or null.
   */
  public String getInsideOrSelfComputedStyle(Node node, final String propertyName, final String childrenPropertyName) {
    // Differs from getSelfOrInsideComputedStyle only in that the starting node is also checked for
    // the children property first. isReadOnly with ignoreSelf true depends on this difference.
    if (node != null) {
      StyleEngine documentStyle = getStyledDocument();
      if (documentStyle != null) {
        PropertyInterface rule;
        ComputedCSSStyleDeclaration declaration;
        // The loop covers the node and every ancestor until the parent chain ends.
        for (; node != null; node = node.getParentNode()) {
          declaration = documentStyle.getComputedStyle(node);
          // The children property comes first on every node, including the start node. A node
          // declaring only -ro-editable-inside: false reports "false" here, but not from
          // getSelfOrInsideComputedStyle.
          rule = declaration.getPropertyDeclaration(childrenPropertyName);
          if (rule != null) {
            return rule.getValue().getCssText();
          }
          rule = declaration.getPropertyDeclaration(propertyName);
          if (rule != null) {
            return rule.getValue().getCssText();
          }
        }
      }
    }
    // Null when no node on the chain declares either property.
    return null;
  }

  /**
   * Returns true if a node on the path from the start node up to the end node matches
   * the expected value for the property or the children property.
   * @param fromNode the node where the path starts.
   * @param endNode the last node of the path.
   * @param propertyName the name of the property to be used for the node itself or its parents.
   * @param childrenPropertyName the name of the property that applies to the descendants of a node.
   * @param expectedValue the value expected for the CSS property.
   * @return true if the expected value matches the actual value.
   */
  public boolean containsInsideOrSelf(Node fromNode, Node endNode, final String propertyName, final String childrenPropertyName, final String expectedValue) {
    // Both ends of the path are required.
    if ((fromNode != null) && (endNode != null)) {
      // The stop marker is the parent of endNode, so endNode itself is still examined. For a text
      // node in p in div, with div as endNode, the walk tests the text, p and div, then stops.
      endNode = endNode.getParentNode();
      // An endNode without a parent, such as the document node, gives false without any lookup.
      if (endNode != null) {
        StyleEngine documentStyle = getStyledDocument();
        if (documentStyle != null) {
          PropertyInterface rule;
          ComputedCSSStyleDeclaration declaration;
          for (; fromNode != null; fromNode = fromNode.getParentNode()) {
            // Reaching the marker means no node on the path matched. If endNode is not above
            // fromNode, the marker is never met and the walk runs to the top of the tree.
            if (fromNode == endNode) {
              return false;
            }
            declaration = documentStyle.getComputedStyle(fromNode);
            rule = declaration.getPropertyDeclaration(propertyName);
            // Each node is tested for the plain property and then for the children property.
            // Either match ends the walk with true, so the order only changes which lookup runs
            // first.
            if ((rule != null) && TextSearch.matchesText(rule.getValue().getCssText(), expectedValue, true)) {
              return true;
            }
            rule = declaration.getPropertyDeclaration(childrenPropertyName);
            if ((rule != null) && TextSearch.matchesText(rule.getValue().getCssText(), expectedValue, true)) {
              return true;
            }
          }
        }
      }
    }
    // False also when no style engine is available.
    return false;
  }

 /**
  * Returns true if the node or one of its children within the given offsets matches the given value.
  * @param node the node whose children are examined.
  * @param fromOffset the offset of the first child.
  * @param toOffset the offset after the last child.
  * @param propertyName the name of the property to be used for the node itself or its parents.
  * @param childrenPropertyName the name of the property that applies to the descendants of a node.
  * @param expectedValue the value expected for the CSS property.
  * @return true if the expected value matches the actual value.
  */
  public boolean containsSelfOrInside(Node node, final int fromOffset, final int toOffset, final String propertyName, final String childrenPropertyName, final String expectedValue) {
    // An empty or reversed offset range, such as 2 to 2, returns false without any style lookup.
    if ((node != null) && (fromOffset < toOffset)) {
      // The node's effective value, resolved through getInsideOrSelfComputedStyle, is tested
      // first; a match there covers every child at once.
      if (TextSearch.matchesText(getInsideOrSelfComputedStyle(node, propertyName, childrenPropertyName), expectedValue, true)) {
        return true;
      }
      // toOffset is exclusive. Offsets 1 and 3 examine children 1 and 2 for their own plain
      // property.
      return containsStyledSiblings(DomUtils.childAt(node, fromOffset), DomUtils.childAt(node, toOffset - 1), propertyName, childrenPropertyName, expectedValue);
    }
    // False for a null node or an empty offset range.
    return false;
  }

  /**
   * Returns true if the node or one of its children matches the given value.
   * @param node the node whose children are examined.
   * @param propertyName the name of the property to be used for the node itself or its parents.
   * @param childrenPropertyName the name of the property that applies to the descendants of a node.
   * @param expectedValue the value expected for the CSS property.
   * @return true if the expected value matches the actual value.
   */
  public boolean containsSelfOrInside(Node node, final String propertyName, final String childrenPropertyName, final String expectedValue) {
    // Like the offset variant, but it spans all children. A childless node passes null ends, so
    // only its own effective value can match.
    if (node != null) {
      if (TextSearch.matchesText(getInsideOrSelfComputedStyle(node, propertyName, childrenPropertyName), expectedValue, true)) {
        return true;
      }
      // The first and last child bound an inclusive sibling walk over every direct child.
      return containsStyledSiblings(node.getFirstChild(), node.getLastChild(), propertyName, childrenPropertyName, expectedValue);
    }
    return false;
  }

  /**
   * Returns true if the common parent of both nodes or one of the siblings between them matches the given value.
   * @param node1 the first sibling to examine.
   * @param node2 the last sibling to examine.
   * @param propertyName the name of the property to be used for the node itself or its parents.
   * @param childrenPropertyName the name of the property that applies to the descendants of a node.
   * @param expectedValue the value expected for the CSS property.
   * @return true if the expected value matches the actual value.
   */
  public boolean containsSelfOrInside(Node node1, Node node2, final String propertyName, final String childrenPropertyName, final String expectedValue) {
    // Both nodes must share one non-null parent; otherwise the result is false without any lookup.
    if ((node1 != null) && (node2 != null)) {
      Node parent = node1.getParentNode();
      if ((parent != null) && (node2.getParentNode() == parent)) {
        // The shared parent's effective value, which may come from its own ancestors, is tested
        // before the individual siblings.
        if (TextSearch.matchesText(getInsideOrSelfComputedStyle(parent, propertyName, childrenPropertyName), expectedValue, true)) {
          return true;
        }
        // The walk goes forward from node1. If node2 lies before node1, the walk continues past it
        // to the last sibling.
        return containsStyledSiblings(node1, node2, propertyName, childrenPropertyName, expectedValue);
      }
    }
    return false;
  }

  /**
   * Returns true if one of the siblings declares the property with a value that matches the given value.
   * @param node1 the first sibling of a range of nodes.
   * @param node2 the last sibling of a range of nodes.
   * @param propertyName the name of the property examined on each sibling.
   * @param childrenPropertyName the name of the property that applies to the descendants of a node.
   * @param expectedValue the value expected for the CSS property.
   * @return true if the expected value matches the actual value.
   */
  private boolean containsStyledSiblings(Node node1, Node node2, final String propertyName, final String childrenPropertyName, final String expectedValue) {
    // Each sibling is tested only for the plain property, and descendants of the siblings are not
    // visited.
    if ((node1 != null) && (node2 != null)) {
      StyleEngine documentStyle = getStyledDocument();
      PropertyInterface rule;
      while (node1 != null) {
        rule = documentStyle.getComputedStyle(node1).getPropertyDeclaration(propertyName);
        if ((rule != null) && TextSearch.matchesText(rule.getValue().getCssText(), expectedValue, true)) {
          return true;
        }
        // The end check comes after the test, so node2 itself is included in the range.
        if (node1 == node2) {
          break;
        }
        // If node2 is never reached, the walk ends after the last sibling of node1.
        node1 = node1.getNextSibling();
      }
    }
    return false;
  }


  /**
   * Checks the specified boundary point for read-only editability.
   */
  public boolean isReadOnlyPosition(final DomPosition position) {
    // The container's -ro-editable-inside applies to a boundary point inside it, just as in
    // isReadOnly with ignoreSelf true.
    if (position != null) {
      String value = getInsideOrSelfComputedStyle(position.getContainer(), "-ro-editable", "-ro-editable-inside");
      return (value != null) && value.equalsIgnoreCase("false");
    }
    return false;
  }
  
  /**
   * Checks the specified insertion position, represented 
   * by a range, for read-only editability.
   */
  public boolean isReadOnlyElement(final Range range, final boolean ignoreSelf) {
    // BlockRange gets its own handling; any other Range is judged by the container node that
    // DomRanges reports.
    if (range instanceof BlockRange) {
      BlockRange block = (BlockRange) range;
      // For a node range the target node is tested with ignoreSelf forced to true, whatever the
      // caller passed.
      if (block.isNodeRange()) {
        Node node = block.getNodeTarget();
        return ((node != null) && isReadOnly(node, true));
      } else {
        // Otherwise the block's container element is tested, and the caller's ignoreSelf is
        // honoured.
        Element element = block.getContainerElement();
        return ((element != null) && isReadOnly(element, ignoreSelf));
      }
    } else {
      // A missing container node counts as editable.
      Node node = DomRanges.getContainerNode(range);
      return ((node != null) && isReadOnly(node, ignoreSelf));
    }
  }

  /**
   * Returns true if the node or one of its children is styled as not editable.
   * @return true if the node or its children are marked read-only.
   */
  public boolean containsReadOnlyChildren(final Node node) {
    // True if the node's effective value, or the -ro-editable of any direct child, is "false".
    return containsSelfOrInside(node, "-ro-editable", "-ro-editable-inside", "false");
  }

  /**
   * Returns true if a node on the path from the first node up to the second node
   * is styled as not editable.
   * @return true if path elements are marked read-only.
   */
  public boolean containsPathReadOnly(final Node parent, final Node child) {
    // The walk starts at the first argument and climbs toward the second, stopping just above it.
    // The first argument is therefore expected at or below the second, despite the parameter
    // names.
    return containsInsideOrSelf(parent, child, "-ro-editable", "-ro-editable-inside", "false");
  }

  /**
   * Returns true if the common parent of both siblings or one of the siblings between them
   * is styled as not editable.
   * @return true if the examined nodes are marked read-only.
   */
  public boolean containsReadOnlyChildren(final Node node1, final Node node2) {
    // The nodes must be siblings under one parent, with node1 at or before node2.
    return containsSelfOrInside(node1, node2, "-ro-editable", "-ro-editable-inside", "false");
  }

  /**
   * Returns true if the node or one of its children between the offsets is marked read-only.
   */
  public boolean containsReadOnlyChildren(final Node node, final int boundaryOffset1, final int boundaryOffset2) {
    // The second offset is exclusive, so equal offsets always give false.
    return containsSelfOrInside(node, boundaryOffset1, boundaryOffset2, "-ro-editable", "-ro-editable-inside", "false");
  }

  // ---------------------------------------------------------------------------
  // Factory Methods
  // ---------------------------------------------------------------------------

  /**
   * Creates a new text node.
   * @return the new text node, if successful, or null otherwise.
   */
  public Text createTextNode(String data) {
    // Null when no document is available, so callers must handle a null result.
    Document domDocument = getDocument();
    if (domDocument != null) {
      return domDocument.createTextNode(data);
    }
    return null;
  }

  /**
   * Creates a new CDATA section.
   * @return the new CDATA section, if successful, or null otherwise.
   */
  public CDATASection createCDATASection(String data) {
    // Null when no document is available, like the other factories.
    Document domDocument = getDocument();
    if (domDocument != null) {
      return domDocument.createCDATASection(data);
    }
    return null;
  }

  /**
   * Creates a new comment node.
   * @return the new comment node, if successful, or null otherwise.
   */
  public Comment createComment(String data) {
    // Null when no document is available.
    Document domDocument = getDocument();
    if (domDocument != null) {
      return domDocument.createComment(data);
    }
    return null;
  }

  /**
   * Creates a new processing instruction.
   * @return the new processing instruction, if successful, or null otherwise.
   */
  public ProcessingInstruction createProcessingInstruction(String target, String data) {
    // Null when no document is available.
    Document document = getDocument();
    if (document != null) {
      return document.createProcessingInstruction(target, data);
    }
    return null;
  }

  /**
   * Creates a new element.
   * @return the new element, if successful, or null otherwise.
   */
  public Element createElement(String name) {
    // Created without a namespace through the Document from getDocument.
    Document document = getDocument();
    if (document != null) {
      return document.createElement(name);
    }
    return null;
  }

  /**
   * Creates a new element in the namespace of the given node.
   * @return the new element, if successful, or null otherwise.
   */
  public Element createElement(Node namespaceSource, String name) {
    // The document comes from namespaceSource first (its owner document, or the node itself if it
    // is a document) and falls back to getDocument.
    Document document = DomUtils.getOwnerDocumentOrSelf(namespaceSource);
    if (document == null) document = getDocument();
    if (document != null) {
      // The namespace URI always comes from namespaceSource, even when the fallback document is
      // used.
      return document.createElementNS(DomUtils.getNamespaceOf(namespaceSource), name);
    }
    return null;
  }
  
  /**
   * Creates a new document fragment.
   * @return the new document fragment, if successful, or null otherwise.
   */
  public DocumentFragment createDocumentFragment() {
    Document document = getDocument();
    if (document != null) {
      return document.createDocumentFragment();
    }
    return null;
  }
  
  /**
   * Creates a new range.
   * @return the new range.
   */
  public Range createRange() {
	// DomFragment serves as the Range implementation, so no document is needed to create one.
	return new DomFragment();
  }

	/**
	 * Creates a boundary-point.
	 */
	public DomPosition createBoundaryPoint() {
		return new DomPosition();
	}
	  
	/**
	 * Creates a boundary-point from a range.
	 */
	public DomPosition createBoundaryPoint(Range range, boolean forFocus) {
		// Delegates to DomPosition.fromRange, passing forFocus through unchanged.
		return DomPosition.fromRange(range, forFocus);
	}
	  
  /**
   * Creates a new empty document paragraph.
   */
  public Element createEmptyDefaultParagraph() {
    // A non-null text is passed, so the paragraph gets a text child holding TextSearch.EMPTY_TEXT,
    // unlike createDefaultParagraph(null), which returns the bare element.
    return createDefaultParagraph(TextSearch.EMPTY_TEXT);
  }

  /**
   * Creates a new empty document paragraph.
   */
  public Element createEmptyDefaultParagraph(Node namespaceSource) {
    // Same as the no-argument variant, but the element takes the namespace and document of
    // namespaceSource.
    return createDefaultParagraph(TextSearch.EMPTY_TEXT, namespaceSource);
  }

  /**
   * Creates a new document paragraph containing no characters.
   */
  public Element createDefaultParagraph() {
	// Takes the same path as createEmptyDefaultParagraph(): EMPTY_TEXT with no namespace source.
	return createParagraphWithText(TextSearch.EMPTY_TEXT, null);
  }

  /**
   * Creates a new document paragraph containing the given characters.
   */
  public Element createDefaultParagraph(String text) {
    // A null text gives a paragraph with no children; cloneParagraph relies on this to get an
    // empty wrapper.
    return createParagraphWithText(text, null);
  }

  /**
   * Creates a new document paragraph containing the given characters.
   */
  public Element createDefaultParagraph(String text, Node namespaceSource) {
	return createParagraphWithText(text, namespaceSource);
  }

  /**
   * Shared builder for every paragraph factory. The element and its text come from the same
   * document choice: namespaceSource's document when given, otherwise getDocument.
   */
  private Element createParagraphWithText(String text, Node namespaceSource) {
      if (elementNames != null) {
	  // A missing paragraph name in the schema makes every paragraph factory return null.
	  String paragraphName = elementNames.getParagraphName();
          if (paragraphName != null) {
            Element paragraph;
            // With a namespace source, the element is created namespace-aware; otherwise it is
            // created plainly in getDocument.
            if (namespaceSource != null) {
              paragraph = createElement(namespaceSource, paragraphName);
            } else {
              paragraph = createElement(paragraphName);
            }
            if (paragraph != null) {
              // Null text returns the element with no children; this is the bare-wrapper case used
              // by cloneParagraph.
              if (text == null) return paragraph;
              Text codeText = null;
              // The text node is made by the document getDocumentFor picks, so it matches the
              // document that created the element.
              Document factory = getDocumentFor(namespaceSource);
              if (factory != null) {
                  codeText = factory.createTextNode(text);
              }
              if (codeText != null) {
                  // The paragraph is returned only after its text child is attached.
                  paragraph.appendChild(codeText);
                  return paragraph;
              }
            }
          }
      }
      // Null when there is no schema, no paragraph name, no element, or no text node.
      return null;
  }

  /**
   * Resolves the factory document for a context node, or the kit's own document when there is no
   * context.
   */
  private Document getDocumentFor(Node context) {
    if (context != null) {
      return DomUtils.getOwnerDocumentOrSelf(context);
    } else {
      return getDocument();
    }
  }

  /**
   * Creates a new default line break element.
   */
  public Element createDefaultLineBreakElement() {
    // Created without a namespace; null when the schema gives no line-break name.
    if (elementNames != null) {
      String lineBreakName = elementNames.getLineBreakName();
      if (lineBreakName != null) {
        return createElement(lineBreakName);
      }
    }
    return null;
  }

  /**
   * Creates a new default line break element in the namespace of the given node.
   */
  public Element createDefaultLineBreakElement(Node namespaceSource) {
    // Namespace-aware variant; the element takes the namespace of namespaceSource.
    if (elementNames != null) {
      String lineBreakName = elementNames.getLineBreakName();
      if (lineBreakName != null) {
        return createElement(namespaceSource, lineBreakName);
      }
    }
    return null;
  }

  /**
   * Creates a new text node holding the given text and wraps it into clones of the
   * matching inline ancestors and of the block's container element. A block without
   * container element gets a default paragraph instead.
   */
  public Node cloneParagraph(final BlockRange sourceBlock, final String sourceText, final boolean markInserts) {
    // copyListitem is fixed to true, and the caller's markInserts is passed in the forceParagraph
    // position.
    return cloneParagraph(sourceBlock, sourceText, true, markInserts);
  }

  /**
   * Creates a new text node holding the given text and wraps it into clones of the
   * matching inline ancestors and of the block's container element. A block without
   * container element is wrapped into a default paragraph if requested. Without a block,
   * a default paragraph is returned if forced, or null otherwise.
   */
  public Node cloneParagraph(final BlockRange sourceBlock, String sourceText, final boolean copyListitem, final boolean forceParagraph) {
    // A null text becomes EMPTY_TEXT, so a text node is always requested.
    if (sourceText == null) {
      sourceText = TextSearch.EMPTY_TEXT;
    }
    if (sourceBlock != null) {
      // The block's node target is the upper limit for wrapping; ancestors at or above it are not
      // cloned.
      Node listitemPath = sourceBlock.getNodeTarget();
      // For a range inside b containing i inside the target, the new text ends up as b(i(text)).
      Node clonedFragment = wrapInInlineAncestors(sourceBlock.getDomRange(), listitemPath, createTextNode(sourceText));
      if (clonedFragment != null) {
        // A block that is not a node range has a container element, which is cloned shallowly to
        // hold the wrapped text.
        if (!sourceBlock.isNodeRange()) {
          // Clone the container element and append the content to it
          Element target = (Element) sourceBlock.getContainerElement().cloneNode(false);
          // applyCloneRules runs on every shallow clone before content is appended, here and in
          // wrapInInlineAncestors and createListItemBreak.
          applyCloneRules(target);
          target.appendChild(clonedFragment);
          clonedFragment = target;
        } else if (copyListitem) {
          Node target = createDefaultParagraph(null);
          target.appendChild(clonedFragment);
          clonedFragment = target;
        }
      }
      // For a node range with copyListitem false, the inline-wrapped text is returned without any
      // block wrapper.
      return clonedFragment;
    }
    // A block is needed for cloning; without one, only forceParagraph yields a result.
    if (forceParagraph) {
      return createDefaultParagraph(sourceText);
    }
    return null;
  }

  /**
   * Wraps the target into shallow clones of all inline-formatted ancestors of the range,
   * up to the given ancestor.
   */
  private Node wrapInInlineAncestors(DomFragment graftRange, Node ancestor, Node target) {
    if ((graftRange != null) && (ancestor != null) && (target != null)) {
      // The walk starts at the range's common ancestor container and climbs; only element nodes
      // accepted by an inline format are cloned.
      Node fragment = graftRange.getCommonAncestorContainer();
      Node clonedFragment = target;
      // ancestor is excluded. If it is not above the range, the walk climbs to the document.
      while ((fragment != null) && (fragment != ancestor)) {
        if ((fragment.getNodeType() == Node.ELEMENT_NODE) &&
            matchesInlineFormat(fragment)) {
          // Each clone takes the accumulated fragment as its only child. Walking up from i to b
          // gives i(text) and then b(i(text)), so the nesting order is kept.
          Node inlineElement = fragment.cloneNode(false);
          applyCloneRules(inlineElement);
          inlineElement.appendChild(clonedFragment);
          clonedFragment = inlineElement;
        }
        fragment = fragment.getParentNode();
      }
      return clonedFragment;
    }
    // When an argument is missing, target is returned unwrapped (or null).
    return target;
  }

  private boolean matchesInlineFormat(Node element) {
    InlineToolkit inlineToolkit = getInlineToolkit();
    // Formats are tried in index order, and the first one that matches decides the result.
    int formatCount = inlineToolkit.getInlineFormatCount();
    for (int f = 0; f < formatCount; f++) {
      if (inlineToolkit.getInlineFormat(f).matches(element)) {
        return true;
      }
    }
    return false;
  }

  // ---------------------------------------------------------------------------
  // Document Paragraph References
  // ---------------------------------------------------------------------------

  /**
   * Creates a document fragment containing a new list item, cloned from the block's list item, if any.
   */
  public DocumentFragment createListItemBreak(BlockRange block) {
    if (block != null) {
      // The block's own list item is cloned when it has one; otherwise a default item comes from
      // ListToolkit.
      Node listItem = block.getListItemNode();
      if (listItem != null) {
        DocumentFragment lineFragment = createDocumentFragment();
        // Create new list item
        Node target = listItem.cloneNode(false);
        applyCloneRules(target);
        // Create a new paragraph from the block
        target.appendChild(cloneParagraph(block, TextSearch.EMPTY_TEXT, false, true));
        lineFragment.appendChild(target);
        return lineFragment;
      }
    }
    // Default list item
    DocumentFragment lineFragment = createDocumentFragment();
    // If ListToolkit returns null, an empty fragment is returned instead.
    Element emptyListItem = listToolkit.createDefaultListItem(TextSearch.EMPTY_TEXT);
    if (emptyListItem != null) {
      lineFragment.appendChild(emptyListItem);
    }
    return lineFragment;
  }

  /**
   * Returns the root element of the current document.
   */
  public Node getDocumentRoot() {
    // Resolved by the schema against the current document.
    return elementNames.getRootElement(getDocument());
  }

  /**
   * Returns the root element of the given document.
   */
  public Node getDocumentRoot(Document document) {
    // Resolved by the schema against the given document.
    return elementNames.getRootElement(document);
  }

  /**
   * Determines if the given node bears the name of the document root.
   */
  public boolean hasDocumentRootName(Node node) {
    if (node != null) {
      // Only the local name is compared, ignoring case. Under the DOM specification, nodes made
      // with createElement, and text nodes, have a null local name and never match.
      String name = node.getLocalName();
      return ((name != null) && name.equalsIgnoreCase(elementNames.getRootName()));
    }
    return false;
  }

  /**
   * Determines if the container of the given range is the document root.
   */
  public boolean isDocumentRoot(Range range) {
    // Tests the container node that DomRanges reports for the range.
    return ((range != null) && hasDocumentRootName(DomRanges.getContainerNode(range)));
  }

  // ---------------------------------------------------------------------------
  // Test Generated Content
  // ---------------------------------------------------------------------------

  public boolean isGeneratedContent(final Node node) {
    // Every generated-content test delegates to FormatterSelector with the current style engine.
    return FormatterSelector.hasPseudoContent(getStyledDocument(), node);
  }

  public boolean isGeneratedContentBefore(final Node node) {
    return FormatterSelector.hasBeforeContent(getStyledDocument(), node);
  }

  public boolean isGeneratedContentAfter(final Node node) {
    return FormatterSelector.hasAfterContent(getStyledDocument(), node);
  }

  public boolean isGeneratedContentBeforeInline(final Node node) {
    return FormatterSelector.hasBeforeBlock(getStyledDocument(), node);
  }

  public boolean isGeneratedContentAfterInline(final Node node) {
    return FormatterSelector.hasAfterBlock(getStyledDocument(), node);
  }

  /**
   * Compares the numeric white-space code with a fixed constant; the -1 returned for a missing
   * property never matches.
   */
  public boolean isPreformattedText(final Node node) {
    return getComputedNumericalPropertyValue(node, "white-space") == 206;
  }

  // ---------------------------------------------------------------------------
  // Test Flow, Float, Positioned
  // ---------------------------------------------------------------------------

  public boolean isBlock(final Node node) {
    // Compares the numeric display code with a fixed constant; isInline and isInlineBlock use
    // other constants for the same property.
    return getComputedNumericalPropertyValue(node, "display") == 75;
  }

  public boolean isAbsolutePositioned(final Node node) {
    return getComputedNumericalPropertyValue(node, "position") == 148;
  }

  public boolean isInline(final Node node) {
    return getComputedNumericalPropertyValue(node, "display") == 74;
  }

  /**
   * The range variant is decided entirely by InlineToolkit rather than by computed style.
   */
  public boolean isInline(Range range) {
    return inlineToolkit.isInline(range);
  }

  public boolean isInlineBlock(final Node node) {
    return getComputedNumericalPropertyValue(node, "display") == 78;
  }

  public boolean isPositioned(final Node node) {
    // Three position codes count as positioned. One of them is the code isAbsolutePositioned
    // tests, so every node that test accepts is also positioned.
    short positionStyle = getComputedNumericalPropertyValue(node, "position");
    return ((positionStyle == 147) ||
            (positionStyle == 148) ||
            (positionStyle == 33));
  }

  public boolean isFloated(final Node node) {
    // The union of the codes tested by isLeftFloated and isRightFloated.
    short floatStyle = getComputedNumericalPropertyValue(node, "float");
    return ((floatStyle == 30) || (floatStyle == 28));
  }

  public boolean isLeftFloated(final Node node) {
    return getComputedNumericalPropertyValue(node, "float") == 30;
  }

  public boolean isRightFloated(final Node node) {
    return getComputedNumericalPropertyValue(node, "float") == 28;
  }

  /**
   * Unlike the numeric tests, the whole computed style object is handed to FormatterSelector.
   */
  public boolean isReplacedElement(final Node node) {
    if (node != null) {
      StyleEngine documentAccessor = getStyledDocument();
      if (documentAccessor != null) {
        return FormatterSelector.hasReplacedElement(documentAccessor.getComputedStyle(node));
      }
    }
    return false;
  }

  // ---------------------------------------------------------------------------
  // Normalize Range
  // ---------------------------------------------------------------------------

  /**
   * Normalizes the given boundary position with respect to the fragments of the given block.
   * Without a fragment before the position, it is moved to the start of the block, or, if
   * preferSelf is false, up out of containers that have no content before it. Without a
   * fragment after the position, it is moved to the end of the block in the same way.
   * Otherwise it is set between the surrounding fragments.
   */
  public void normalizePosition(DomPosition position, BlockRange baseBlock, boolean preferSelf) {
    // A null position is left untouched.
    if (position != null) {
      if (baseBlock == null) {
    	// Without a given block, one is built around the position itself.
    	baseBlock = new BlockRange(position, this);
      }
      DomFragment baseFragment = baseBlock.getFragment();
      if (baseFragment != null) {
    	// When the block has a fragment, the position is first set to that fragment's start before
    	// the surrounding fragments are searched.
    	position.setFrom(baseFragment.getStart());
      }
      // Obtain the fragment before the position
      DomFragment beforeFragment = baseBlock.findFragmentBefore(position);
      if (beforeFragment == null) {
        if (preferSelf) {
          // With preferSelf, a position that has nothing before it snaps to the block's start.
          position.set(baseBlock.getStartContainer(), baseBlock.getStartOffset());
        } else {
          Node node = position.getContainer();
          int offset = position.getOffset();
          Node target = baseBlock.getNodeTarget();
          // Climbs while only empty text precedes the offset, turning each container into its
          // index in the parent. For (em, 0), with em as child 0 of p, this gives (p, 0); the walk
          // stops at the node target.
          while ((node != null) && (node != target) && isEmptyBeforeOffset(node, offset)) {
            offset = DomUtils.indexInParent(node);
            node = node.getParentNode();
          }
          position.set(node, offset);
        }
      } else {
        // Does a fragment after exist ?
        DomFragment afterFragment = baseBlock.findFragmentAfter(position);
        if (afterFragment == null) {
          if (preferSelf) {
            position.set(baseBlock.getEndContainer(), baseBlock.getEndOffset());
          } else {
            Node node = position.getContainer();
            int offset = position.getOffset();
            Node target = baseBlock.getNodeTarget();
            // The mirror walk uses isEmptyFrom and places the position just after the container,
            // hence the +1 on its index.
            while ((node != null) && (node != target) && isEmptyFrom(node, offset)) {
              offset = DomUtils.indexInParent(node) + 1;
              node = node.getParentNode();
            }
            position.set(node, offset);
          }
        } else {
          // Span from the start of the fragment before to the end of the fragment after
          position.setFrom(DomPosition.between(beforeFragment.getStart(), afterFragment.getEnd()));
        }
      }
    }
  }

  /**
   * Returns true if all children before the offset are empty text nodes.
   */
  private boolean isEmptyBeforeOffset(Node container, int offset) {
    // Offset 0 has no children before it, so it counts as empty.
    if (offset == 0) return true;
    // The scan runs backwards from the child just before the offset to the first child.
    Node child = DomUtils.childAt(container, offset - 1);
    while (child != null) {
      // Any node that is not text or CDATA, such as an element or a comment, counts as content
      // even if it is empty.
      if (!DomUtils.isTextOrCDATA(child)) {
        return false;
      }
      // Only zero-length text counts as empty; a single space counts as content. With children "",
      // "", b, offset 2 gives true and offset 3 gives false.
      if (child.getNodeValue().length() > 0) {
        return false;
      }
      child = child.getPreviousSibling();
    }
    return true;
  }

}
