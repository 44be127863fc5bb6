package com.dallator.edf;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.ContextHandlerList;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockConfig;
import com.dallator.edf.block.BlockFragment;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.ElementSiblingCollector;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.styletemplates.StyleTemplateManager;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.util.ToPlainTextTransformer;
import com.dallator.util.StringToolkit;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BeanPropertySynchronizer;
import com.dallator.util.css.properties.ReplacedElementProperty;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.model.style.PseudoElementToolkit;
import com.dallator.xml.sourceloader.XMLSerializer;
import java.util.Collection;
import java.util.List;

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
 * This class is a toolkit for element and document handling.
 */
public class XMLEditorKit extends BeanObject {

    private PSVIDocumentImplExt document;

    private MarkupLanguageConfig markupLanguageConfig = new MarkupLanguageConfig();
    
    private DocumentRootElementList documentRootElementList = new DocumentRootElementList();

    private ElementSiblingCollector elementCollector;

    private ElementElementList elementElementList = new ElementElementList();

    private Range currentAncestorFragment;
    
    private final InlineToolkit inlineToolkit = new InlineToolkit(this);
    
    private final BlockToolkit blockToolkit = new BlockToolkit(this);
    
    private final ContainerToolkit containerToolkit = new ContainerToolkit(this);

    private final ListToolkit listToolkit = new ListToolkit(this);

    private final TableToolkit tableToolkit = new TableToolkit(this);

    private final StyleTemplateManager styleTemplateManager = new StyleTemplateManager(this);

    private final ReferenceToolkit referenceToolkit = new ReferenceToolkit(this);

    private BeanPropertySynchronizer propertySynchronizer;

    private ContextHandlerList contextHandlers = new ContextHandlerList();

    private ContextHandler contextHandler = new TableToolkit.MovePreviousTableCellDotHandler(this);

    /**
     * Checks whether any node from start up to (excluding) end declares an
     * editable restriction contained in the set; for the end node itself the
     * computed editable value is tested.
     *
     * @param scanPropertyValues if true, the end node's "-ro-editable-inside" declaration
     *                           is checked before its computed editable value
     */
    private boolean isEditableBetween(Node start, Node end, RestrictionSet restrictions, boolean scanPropertyValues) {
        if (start != null && end != null) {
            CSSStyledDocument styledDocument = getStyledDocument();
            if (styledDocument != null) {
                // Walks up the parent chain from start. If end is not an ancestor of start (or
                // start itself), the loop stops only when start becomes null, and the method
                // returns false.
                while (start != end) {
                    ComputedCSSStyleDeclaration style = styledDocument.getComputedStyle(start);
                    // On nodes strictly below end, a declared "-ro-editable-inside" or
                    // "-ro-editable" value in the set is enough to answer true. Only declarations
                    // are tested here, not computed values.
                    PropertyInterface property = style.getPropertyDeclaration("-ro-editable-inside");
                    if (property != null && restrictions.contains(property.getValue())) {
                        return true;
                    }
                    property = style.getPropertyDeclaration("-ro-editable");
                    if (property != null && restrictions.contains(property.getValue())) {
                        return true;
                    }
                    start = start.getParentNode();
                }
                // Reached only when end was found on the ancestor chain. A null start falls
                // through to the else branch.
                if (start == end) {
                    // Without scanning, the end node is judged by its editable-inside value alone.
                    if (!scanPropertyValues) {
                        return restrictions.contains(getEditableInsideValue(start));
                    } else {
                        ComputedCSSStyleDeclaration style = styledDocument.getComputedStyle(start);
                        PropertyInterface property = style.getPropertyDeclaration("-ro-editable-inside");
                        if (property != null && restrictions.contains(property.getValue())) {
                            return true;
                        }
                        // With scanning, a declared "-ro-editable-inside" takes precedence, and
                        // otherwise the computed editable value of the end node decides.
                        return restrictions.contains(getEditableValue(start));
                    }
                } else {
                    return false;
                }
            }
        }
        // Null start or end, or no styled document, yields false instead of an exception.
        return false;
    }

    /**
     * Creates a text node for this document.
     */

    public Text createTextNode(String data) {
        Document doc = getDocument();
        return doc != null ? doc.createTextNode(data) : null;
    }

    /**
     * Creates a cdata section for this document.
     */

    public CDATASection createCDATASection(String data) {
        Document doc = getDocument();
        return doc != null ? doc.createCDATASection(data) : null;
    }

    /**
     * Creates a comment for this document.
     */

    public Comment createComment(String data) {
        Document doc = getDocument();
        return doc != null ? doc.createComment(data) : null;
    }

    /**
     * Creates a processing-instructions for this document.
     */

    public ProcessingInstruction createProcessingInstruction(String target, String data) {
        Document doc = getDocument();
        return doc != null ? doc.createProcessingInstruction(target, data) : null;
    }

    /**
     * Creates an element for this document.
     */

    public Element createElement(String qualifiedName) {
        Document doc = getDocument();
        return doc != null ? doc.createElement(qualifiedName) : null;
    }

    /**
     * Creates an element for this document; the element is created namespace-compliant related to
     * the context node or the owner document.
     *
     * @param context the context DOM node this element is inserted to. It is used to retrieve
     *                the owner document and resolving of the correct namespace.
     */

    public Element createElement(Node context, String qualifiedName) {
        // The context's owner document wins over this kit's document, so the element can be
        // inserted next to the context node.
        Document doc = DOMToolkit.getOwnerDocument(context);
        if (doc == null) {
            doc = getDocument();
        }
        // The namespace URI is looked up from the context, so the new element shares the namespace
        // in scope at the insertion point.
        return doc != null ? doc.createElementNS(
                DOMToolkit.lookupNamespaceURI(context),
                qualifiedName) : null;
    }

    /**
     * Creates a document fragment for this document.
     */

    public DocumentFragment createDocumentFragment() {
        Document doc = getDocument();
        return doc != null ? doc.createDocumentFragment() : null;
    }

    /**
     * Creates an un-bound range for the application.
     */

    public Range createRange() {
        // The range is not bound to any document. Callers have to position it before use.
        return new BoundaryContainer();
    }

    /**
     * Creates an unbound boundary point.
     */

    public BoundaryPoint createBoundaryPoint() {
        return new BoundaryPoint();
    }

    /**
     * Creates a boundary point object of a range.
     *
     * @param range  the range to create the boundary point for.
     * @param atHead true if the start point is desired, false otherwise.
     */

    public BoundaryPoint createBoundaryPoint(Range range, boolean atHead) {
        return BoundaryPoint.create(range, atHead);
    }

    /**
     * Creates the editor default (empty) common block element (paragraph) for this document.
     */

    public Element createEmptyDefaultParagraph() {
        // A non-breaking space is used as the content, so the paragraph is never an element
        // without children.
        return createDefaultParagraph(StringToolkit.STRING_NBSP);
    }

    /**
     * Creates the editor default (empty) common block element (paragraph) for this document
     * related to the context node.
     */

    public Element createEmptyDefaultParagraph(Node context) {
        return createDefaultParagraph(StringToolkit.STRING_NBSP, context);
    }

    /**
     * Creates a new paragraph for the document.
     */

    public Element createDefaultParagraph() {
        // Unlike createDefaultParagraph(String) with null, this variant always adds the
        // non-breaking-space text node.
        return buildDefaultParagraph(StringToolkit.STRING_NBSP, null);
    }

    /**
     * Creates a new paragraph with the given content for the document.
     */

    public Element createDefaultParagraph(String anonymousContent) {
        return buildDefaultParagraph(anonymousContent, null);
    }

    /**
     * Creates a new paragraph for the document related to the context node.
     */

    public Element createDefaultParagraph(String anonymousContent, Node context) {
        return buildDefaultParagraph(anonymousContent, context);
    }

    /**
     * Creates the editor default common block element (paragraph) with optional content
     * (including whitespace) for this document (or context node).
     * When content is null the element is created only, otherwise the content is
     * appended to the element as text node (context owner document).
     */

    private Element buildDefaultParagraph(String cont, Node context) {
        // Null is returned whenever no default paragraph element name is configured, or the
        // element or its text node cannot be created.
        if (markupLanguageConfig != null) {
            String name = markupLanguageConfig.getDefaultParagraphElement();
            if (name != null) {
                Element paragraph = (context != null)
                        ? createElement(context, name)
                        : createElement(name);
                if (paragraph != null) {
                    // Null content returns a bare element. cloneParagraph relies on this to append
                    // its own clone chain.
                    if (cont == null) {
                        return paragraph;
                    } else {
                        Text text = null;
                        // The text node is created in the same document as the element, either the
                        // context's owner document or this kit's document.
                        Document doc = resolveDocument(context);
                        if (doc != null)
                            text = doc.createTextNode(cont);
                        if (text != null) {
                            paragraph.appendChild(text);
                            return paragraph;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resolves the document for a given context.
     *
     * @param context the node instance the document is searched for.
     */

    private Document resolveDocument(Node context) {
        if (context != null) {
            return DOMToolkit.getOwnerDocument(context);
        } else {
            return getDocument();
        }
    }

    /**
     * Creates the editor default line break (without children) for
     * this document.
     *
     * @return Element instance or null.
     */

    public Element createDefaultLineBreakElement() {
        // Unlike the context variant, the element is created with createElement(String), so it
        // gets no namespace.
        if (markupLanguageConfig != null) {
            String name = markupLanguageConfig.getDefaultLineBreakElement();
            if (name != null) {
                return createElement(name);
            }
        }
        return null;
    }

    /**
     * Creates the editor default line break (without children) for
     * this document related to the context node.
     */

    public Element createDefaultLineBreakElement(Node context) {
        if (markupLanguageConfig != null) {
            String name = markupLanguageConfig.getDefaultLineBreakElement();
            if (name != null) {
                // The namespace is resolved from the context, as in createElement(Node, String).
                return createElement(context, name);
            }
        }
        return null;
    }

    /**
     * Clones a paragraph with ancestor inline elements and creates a text node in it.
     */
    public Node cloneParagraph(Block source, String anonymousContent, boolean ensureInlineClones) {
        // Anonymous blocks are always wrapped in a default paragraph by this overload.
        return cloneParagraph(source, anonymousContent, true, ensureInlineClones);
    }

    /**
     * Clones the inline ancestors of the block's first editable element up to the block container
     * around a new text node. For non-anonymous blocks, a shallow clone of the block element
     * surrounds the result.
     *
     * @param source the block to clone.
     * @param anonymousContent the text content; a null value translates to {@link StringToolkit#STRING_NBSP}.
     * @param cloneInsideBlock if true, the clone of an anonymous block is wrapped inside a default paragraph.
     * @param anonymousWrapperShallSurround if true and the source is null, a default paragraph with the content
     *                         is created, otherwise null is returned.
     * @return the cloned element hierarchy.
     */
    public Node cloneParagraph(Block source, String anonymousContent, boolean cloneInsideBlock, boolean anonymousWrapperShallSurround) {
        // Null content becomes a non-breaking space, so the new text node is never empty.
        if (anonymousContent == null) {
            anonymousContent = StringToolkit.STRING_NBSP;
        }
        if (source != null) {
            Node anchestor = source.getBlockContainer();
            // Inline-formatted ancestors between the first editable element and the block
            // container are rebuilt around the new text node. The result is the outermost clone,
            // or the bare text node when no ancestor carries an inline format.
            Node parent = cloneAncestorsAround(source.getFirstEditableElement(), anchestor, createTextNode(anonymousContent));
            if (parent != null) {
                if (!source.isAnonymous()) {
                    // A shallow clone keeps the block element's attributes but drops its children.
                    // Only the inline chain built above is appended.
                    Element clone = (Element) source.getBlockElement().cloneNode(false);
                    applyCloneRules(clone);
                    clone.appendChild(parent);
                    return clone;
                } else if (cloneInsideBlock) {
                    // Null content makes createDefaultParagraph return an element without a text
                    // node, so only the clone chain goes inside. If no default paragraph element
                    // is configured this returns null, and the appendChild call would throw.
                    Node clone = createDefaultParagraph(null);
                    clone.appendChild(parent);
                    return clone;
                }
            }
            // An anonymous block with cloneInsideBlock false returns the inline chain without a
            // wrapper.
            return parent;
        } else {
            // With no source block there is nothing to clone. Either a fresh default paragraph
            // with the content is returned, or null.
            return anonymousWrapperShallSurround ? createDefaultParagraph(anonymousContent) : null;
        }
    }

    /**
     * Clones the ancestors of the source that carry an inline format, up to the
     * given ancestor, and nests them around the given node.
     *
     * @param source            the source boundary container.
     * @param anchestor         the anchestor node (stop point).
     * @param clonedTextNodeEnd the xml node to append to the innermost clone.
     */

    private Node cloneAncestorsAround(BoundaryContainer source, Node anchestor, Node clonedTextNodeEnd) {
        // If any argument is null, the node to append is returned unchanged, with no wrapping.
        if (source != null && anchestor != null && clonedTextNodeEnd != null) {
            Node child = clonedTextNodeEnd;
            // Climbs from the common ancestor up to, but not including, anchestor. Each matching
            // element wraps the previous result, so the outermost clone comes from the highest
            // ancestor. If anchestor is not an ancestor, the climb runs up to the document.
            for (Node node = source.getCommonAncestorContainer();
                 node != null && node != anchestor;
                 node = node.getParentNode()) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    if (isInlineFormatted(node)) {
                        // Each clone is shallow, so siblings and other content of the original
                        // ancestors are not copied.
                        Node parent = node.cloneNode(false);
                        applyCloneRules(parent);
                        parent.appendChild(child);
                        child = parent;
                    }
                }
            }
            return child;
        } else {
            return clonedTextNodeEnd;
        }
    }

    /**
     * If an element matches one of the inline formats.
     */

    private boolean isInlineFormatted(Node node) {
        // The local variable shadows the field of the same name. Both refer to the kit's inline
        // toolkit.
        InlineToolkit inlineToolkit = getInlineToolkit();
        int formatCount = inlineToolkit.getInlineFormatCount();
        for (int cnt = 0; cnt < formatCount; cnt++) {
            // Matching any one configured inline format is enough.
            if (inlineToolkit.getInlineFormat(cnt).isSameFormat(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Generates the fragment of a li break.
     */

    public DocumentFragment createListItemBreak(Block block) {
        // Inside a list item the item is shallow-cloned, and a cloned paragraph with a
        // non-breaking space becomes its only child.
        if (block != null) {
            Node li = block.getListItem();
            if (li != null) {
                DocumentFragment clone = createDocumentFragment();
                Node shallowClone = li.cloneNode(false);
                applyCloneRules(shallowClone);
                // cloneInsideBlock is false, so an anonymous block's inline chain goes straight
                // into the list item without a paragraph wrapper.
                shallowClone.appendChild(cloneParagraph(block, StringToolkit.STRING_NBSP, false, true));
                clone.appendChild(shallowClone);
                return clone;
            }
        }
        // Falls back to a fresh default list item when there is no block or the block is not in a
        // list item. The fragment is returned even when it stays empty.
        DocumentFragment fragment = createDocumentFragment();
        Element li = listToolkit.createDefaultListItem(StringToolkit.STRING_NBSP);
        if (li != null) {
            fragment.appendChild(li);
        }
        return fragment;
    }

    /**
     * Returns the DOM node of this document's markup language
     * that represents the root.
     */

    public Node getDocumentRoot() {
        return markupLanguageConfig.getDocumentRoot(getDocument());
    }

    /**
     * Returns the DOM node of this document's markup language
     * that represents the root.
     *
     * @param doc the document instance related to the document root.
     */

    public Node getDocumentRoot(Document doc) {
        return markupLanguageConfig.getDocumentRoot(doc);
    }

    /**
     * Returns the document root in string form.
     * The root element and all descendants are included in the text serialization.
     */

    public String getDocumentRootString() {
        Node root = getDocumentRoot();
        if (root != null) {
            XMLSerializer serializer = new XMLSerializer();
            // US-ASCII output means characters outside ASCII have to be escaped by the serializer.
            // "\n" line endings and pretty printing give output that does not depend on the
            // platform.
            serializer.setEncoding("US-ASCII");
            serializer.setLineSeparator("\n");
            serializer.setPrettyPrint(true);
            return serializer.serialize(root);
        }
        return null;
    }

    /**
     * Tests if a node's local name equals the configured root element name (ignoring case).
     *
     * @param node the node to test.
     */

    public boolean hasDocumentRootName(Node node) {
        if (node != null) {
            String name = node.getLocalName();
            // The local name is compared ignoring case. Nodes without a local name, such as ones
            // created by non-namespace DOM Level 1 calls, never match.
            if (name != null &&
                    name.equalsIgnoreCase(markupLanguageConfig.getRootElement())) {
                return true;
            }
        }
        return false;
    }

    /**
     * If a range refers to the document root.
     */

    public boolean isDocumentRoot(Range range) {
        if (range != null) {
            return hasDocumentRootName(
                    RangeToolkit.getSingleNodeFragmentNode(range));
        }
        return false;
    }

    /**
     * If the node has some generated content.
     */

    public boolean isGeneratedContent(Node node) {
        // The "display" argument is passed on to PseudoElementToolkit, and the same value is used
        // for all generated-content checks below.
        return PseudoElementToolkit.containsGeneratedContent(getStyledDocument(), node, "display");
    }

    /**
     * If the node has some generated content before.
     */

    public boolean isGeneratedContentBefore(Node node) {
        return PseudoElementToolkit.containsGeneratedContentBefore(getStyledDocument(), node, "display");
    }

    /**
     * If the node has some generated content after.
     */

    public boolean isGeneratedContentAfter(Node node) {
        return PseudoElementToolkit.containsGeneratedContentAfter(getStyledDocument(), node, "display");
    }

    /**
     * If the node has some generated inline content before.
     */

    public boolean isGeneratedContentBeforeInline(Node node) {
        return PseudoElementToolkit.containsGeneratedInlineContentBefore(getStyledDocument(), node, "display");
    }

    /**
     * If the node has some generated inline content after.
     */

    public boolean isGeneratedContentAfterInline(Node node) {
        return PseudoElementToolkit.containsGeneratedInlineContentAfter(getStyledDocument(), node, "display");
    }

    /**
     * Tests if a node has preformatted white-space (according to the style).
     */
    public boolean isPreformattedText(Node node) {
        // The numeric constants in these style tests are compared with the short value returned by
        // getComputedNumericalPropertyValue. Each one must match the identifier that the computed
        // style uses for the keyword in question.
        return getComputedNumericalPropertyValue(node, "white-space") == 365;
    }

    /**
     * Tests if a node is block (according to the style).
     */

    public boolean isBlock(Node node) {
        return getComputedNumericalPropertyValue(node, "display") == 207;
    }

    /**
     * Tests if a node is absolute positioned (according to the style).
     */

    public boolean isAbsolutePositioned(Node node) {
        return getComputedNumericalPropertyValue(node, "position") == 307;
    }

    /**
     * Tests if a node is inline (according to the style).
     */

    public boolean isInline(Node node) {
        return getComputedNumericalPropertyValue(node, "display") == 206;
    }

    /**
     * Tests if a range is inline (according to the style).
     */

    public boolean isInline(Range range) {
        return inlineToolkit.isInline(range);
    }

    /**
     * Tests if a node is inline-block (according to the style).
     */
    public boolean isInlineBlock(Node node) {
        return getComputedNumericalPropertyValue(node, "display") == 210;
    }

    /**
     * Tests if a node is positioned (according to the style).
     */

    public boolean isPositioned(Node node) {
        short position = getComputedNumericalPropertyValue(node, "position");
        // Any one of three position identifiers counts as positioned. The identifier 307 is also
        // the one isAbsolutePositioned tests for.
        return (position == 306
                || position == 307
                || position == 162);
    }

    /**
     * Tests if a node is left or right floated (according to the style).
     */

    public boolean isFloated(Node node) {
        short floating = getComputedNumericalPropertyValue(node, "float");
        // Two float identifiers count here: 159 is the one isLeftFloated tests and 157 is the one
        // isRightFloated tests.
        return (floating == 159
                || floating == 157);
    }

    /**
     * Tests if a node is left floated (according to the style).
     */

    public boolean isLeftFloated(Node node) {
        short floating = getComputedNumericalPropertyValue(node, "float");
        return (floating == 159);
    }

    /**
     * Tests if a node is right floated (according to the style).
     */

    public boolean isRightFloated(Node node) {
        short floating = getComputedNumericalPropertyValue(node, "float");
        return (floating == 157);
    }

    /**
     * Tests if this node features a replaced-element property.
     * The test is not dependent on the value of the property.
     */

    public boolean isReplacedElement(Node node) {
        if (node != null) {
            CSSStyledDocument styledDoc = getStyledDocument();
            if (styledDoc != null) {
                // Only the presence of a replaced-element class matters, not its value.
                return ReplacedElementProperty.getClassString(
                        styledDoc.getComputedStyle(node)) != null;
            }
        }
        return false;
    }

    /**
     * Tests if the range is a paragraph.
     */

    public boolean isParagraph(Range range) {
        return blockToolkit.isParagraph(range);
    }

    /**
     * If the node is a paragraph element.
     */

    public boolean isParagraphElement(Node node) {
        if (node != null) {
            String name = node.getLocalName();
            if (name != null) {
                String[] paragraphElements = markupLanguageConfig.getParagraphElements();
                // Paragraph names are compared with equals, which is case-sensitive, unlike
                // hasDocumentRootName and isLineBreakElement.
                for (int cnt = 0; cnt < paragraphElements.length; cnt++) {
                    if (name.equals(paragraphElements[cnt])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * If the range is a paragraph element.
     */

    public boolean isParagraphElement(Range range) {
        return isParagraphElement(
                RangeToolkit.getSingleNodeFragmentNode(range));
    }

    /**
     * If the range is a line break element.
     */

    public boolean isLineBreakElement(Range range) {
        return isLineBreakElement(
                RangeToolkit.getSingleNodeFragmentNode(range));
    }

    /**
     * If the node is a line break element.
     */

    public boolean isLineBreakElement(Node node) {
        if (node != null) {
            String[] lineBreakElements = markupLanguageConfig.getLineBreakElements();
            if (lineBreakElements != null) {
                for (int i = 0; i < lineBreakElements.length; i++) {
                    // Compares against getNodeName, which includes any prefix, so prefixed line
                    // breaks match only if the configured name includes that prefix.
                    if (StringToolkit.stringEquals(
                            lineBreakElements[i],
                            node.getNodeName(),
                            true)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * If the node describes a block element having no content.
     */

    public boolean isEmptyBlockElement(Node node) {
        // Paragraphs, lists, the document root and replaced elements are excluded, because they
        // may legitimately have no children.
        if (node != null &&
                !node.hasChildNodes() &&
                isBlock(node) &&
                !isParagraphElement(node) &&
                !listToolkit.isList(node) &&
                !hasDocumentRootName(node) &&
                !isReplacedElement(node)) {
            return true;
        }
        return false;
    }

    /**
     * If the range describes a block element having no content.
     */

    public boolean isEmptyBlockElement(Range range) {
        if (range != null) {
            return isEmptyBlockElement(
                    RangeToolkit.getSingleNodeFragmentNode(range));
        }
        return false;
    }

    /**
     * Returns true when the current range ends at or before the start of the other range
     * (or, if includeEqual is set, when both ranges are equal).
     */

    public boolean isEarlierElement(Range current, Range other, boolean includeEqual) {
        if (current != null && other != null) {
            // equals is checked first, because two equal non-collapsed ranges would otherwise fail
            // the boundary test.
            if (includeEqual && current.equals(other)) {
                return true;
            }
            // True when other's start is at or after current's end, so touching ranges count as
            // earlier.
            return BoundaryPoint.compareBoundaryPoints(
                    other.getStartContainer(), other.getStartOffset(),
                    current.getEndContainer(), current.getEndOffset()) >= 0;
        }
        return false;
    }

    /**
     * Returns a boundary container for the common ancestor of two boundary containers.
     */
    public BoundaryContainer getCAElement(BoundaryContainer fragmentStart, BoundaryContainer fragmentEnd) {
        if (fragmentStart != null &&
                fragmentEnd != null) {
            // The common ancestor is taken over each container's own common ancestor, so the
            // result covers both fragments whole.
            Node ca = DOMToolkit.getCommonAncestorContainer(
                    fragmentStart.getCommonAncestorContainer(),
                    fragmentEnd.getCommonAncestorContainer());
            if (ca != null) {
                return new BoundaryContainer(ca);
            }
        }
        return null;
    }

    /**
     * Retrieves the start point boundary point of a range.
     */

    public BoundaryPoint getStartBoundaryPoint(Range range) {
        if (range != null) {
            // Blocks supply their own positions instead of the raw range boundaries.
            if (range instanceof Block) {
                return ((Block) range).getStartPosition();
            } else {
                return BoundaryPoint.create(range, true);
            }
        }
        return null;
    }

    /**
     * Retrieves the end point boundary point of a range.
     */

    public BoundaryPoint getEndBoundaryPoint(Range range) {
        if (range != null) {
            if (range instanceof Block) {
                return ((Block) range).getEndPosition();
            } else {
                return BoundaryPoint.create(range, false);
            }
        }
        return null;
    }

    /**
     * Retrieves a boundary point of a range.
     */

    public BoundaryPoint getBoundaryPoint(Range range, boolean start, boolean forwards) {
        BoundaryPoint bp = null;
        if (range != null) {
            if (start) {
                bp = getStartBoundaryPoint(range);
                if (bp != null) {
                    // The direction is inverted at the start, so that forwards movement relative
                    // to the range points inwards at both ends.
                    bp.setForwards(!forwards);
                }
            } else {
                bp = getEndBoundaryPoint(range);
                if (bp != null) {
                    bp.setForwards(forwards);
                }
            }
        }
        return bp;
    }

    /**
     * Returns a boundary container describing a range for an element.
     * For blocks, the block range is returned.
     */

    public BoundaryContainer getRangeForElement(Range range) {
        if (range instanceof Block) {
            return ((Block) range).getBlockRange();
        } else {
            // A Range that is not a Block is wrapped in a new BoundaryContainer. That includes a
            // BoundaryContainer itself.
            return new BoundaryContainer(range);
        }
    }

    /**
     * Locks the elements of the list.
     * Boundary containers that are text or CDATA fragments are not locked.
     *
     * @param list a block or range list.
     */
    public void lockElements(ElementList list) {
        if (list != null) {
            int count = list.getSize();
            for (int cnt = 0; cnt < count; cnt++) {
                lockElement(list.getElementAt(cnt));
            }
        }
    }

    public void lockElements(List list) {
        if (list != null) {
            int count = list.size();
            for (int cnt = 0; cnt < count; cnt++) {
                lockElement(list.get(cnt));
            }
        }
    }

    public void lockElement(Object obj) {
        if (obj instanceof BoundaryContainer) {
            BoundaryContainer boundaryFragment = (BoundaryContainer) obj;
            // Text and CDATA fragments are skipped, in both locking and unlocking, so lock and
            // unlock stay symmetric.
            if (!boundaryFragment.isTextOrCDATAFragment()) {
                // Objects of other types are silently ignored.
                boundaryFragment.lock(true);
            }
        } else if (obj instanceof BlockFragment) {
            ((BlockFragment) obj).lock();
        } else if (obj instanceof BlockFragmentList) {
            ((BlockFragmentList) obj).lock();
        }
    }

    /**
     * Unlocks the current locks of a list of locked blocks.
     *
     * @see #lockElements
     */
    public void unlockElements(ElementList list) {
        if (list != null) {
            int count = list.getSize();
            for (int cnt = 0; cnt < count; cnt++) {
                unlockElement(list.getElementAt(cnt));
            }
        }
    }

    public void unlockElements(List list) {
        if (list != null) {
            int count = list.size();
            for (int cnt = 0; cnt < count; cnt++) {
                unlockElement(list.get(cnt));
            }
        }
    }

    public void unlockElement(Object obj) {
        if (obj instanceof BoundaryContainer) {
            BoundaryContainer boundaryFragment = (BoundaryContainer) obj;
            if (!boundaryFragment.isTextOrCDATAFragment()) {
                boundaryFragment.unlock();
            }
        } else if (obj instanceof BlockFragment) {
            ((BlockFragment) obj).unlock();
        } else if (obj instanceof BlockFragmentList) {
            ((BlockFragmentList) obj).unlock();
        }
    }

    /**
     * Returns the presentable name of a given range.
     * This name permits the user to better understand the
     * nature of the range (e.g. table, paragraph, container).
     *
     * @param range the range to supply name for.
     */
    public String getPresentableName(Range range) {
        if (range != null) {
            if (range instanceof Block) {
                Element block = ((Block) range).getBlockElement();
                if (block != null) {
                    BlockConfig config = blockToolkit.getConfig();
                    if (config != null) {
                        String value = config.getPresentableName(block);
                        if (StringToolkit.hasContent(value)) {
                            return value;
                        }
                    }
                }
                // Blocks without a configured presentable name fall back to "Paragraph".
                return "Paragraph";
            } else {
                Node node = RangeToolkit.getSingleNodeFragmentNode(range);
                if (node != null) {
                    // The order matters where tests overlap. Container wins over list, and the
                    // table tests run before the empty-block and root checks.
                    if (containerToolkit.isContainer(node)) {
                        return "Container";
                    } else if (listToolkit.isList(node)) {
                        return "List";
                    } else if (listToolkit.isListItem(node)) {
                        return "Item";
                    } else if (tableToolkit.isTable(node)) {
                        return "Table";
                    } else if (tableToolkit.isTableGroup(node)) {
                        return "Group";
                    } else if (tableToolkit.isTableRow(node)) {
                        return "Row";
                    } else if (tableToolkit.isTableCell(node)) {
                        return "Cell";
                    } else if (tableToolkit.isTableCaption(node)) {
                        return "Caption";
                    } else if (referenceToolkit.isBookmarkAnchor(node)) {
                        // Bookmark anchors are shown by their id value, which may be null.
                        return referenceToolkit.getBookmarkAnchorIdValue(node);
                    } else if (isEmptyBlockElement(node)) return "Empty Block";
                    else if (hasDocumentRootName(node)) return "Document";
                }
            }
        }
        return "Unknown Element";
    }

    /**
     * Returns the presentable content of a range as plain text, without sub lists.
     *
     * @param range the range to supply content for.
     */
    public String getPresentableContent(Range range) {
        ToPlainTextTransformer transformer = new ToPlainTextTransformer(this);
        // Sub lists are excluded so a list item shows only its own text.
        transformer.setSubListIncluded(false);
        return transformer.transform(range);
    }

    /**
     * Returns the format of the element described by the range.
     *
     * @param range      a range describing a part of a document
     * @param scanDomain the format to scan for.
     * @return null if the format is null, otherwise the format of the block or node.
     */
    public Format getFormatForElement(Range range, Format scanDomain) {
        if (scanDomain != null) {
            return getFormatForElement(range, scanDomain.getFormatDescriptor());
        }
        return null;
    }

    public Format getFormatForElement(Range range, FormatDescriptor elementFormat) {
        if (elementFormat != null) {
            // Blocks are resolved through the block toolkit. Other ranges are resolved through
            // their single fragment node, which may be null.
            if (range instanceof Block) {
                return getFormatForBlock((Block) range, elementFormat);
            } else {
                return getFormatForNode(
                        RangeToolkit.getSingleNodeFragmentNode(range),
                        elementFormat);
            }
        }
        return null;
    }

    /**
     * Returns the format of the block.
     *
     * @param block      a block describing a part of a document
     * @param scanDomain the format to scan for.
     * @return null if the format is null, otherwise the format of the block.
     */
    public Format getFormatForBlock(Block block, Format scanDomain) {
        if (scanDomain != null) {
            return getFormatForBlock(block, scanDomain.getFormatDescriptor());
        }
        return null;
    }

    public Format getFormatForBlock(Block block, FormatDescriptor elementFormat) {
        return blockToolkit.getFormatForBlock(block, elementFormat);
    }

    /**
     * Returns the format of the node.
     *
     * @param node       a DOM node belonging to a document.
     * @param scanDomain the format to scan for.
     * @return null if the format is null; the node's format if it matches the
     *         descriptor, otherwise the descriptor's empty format.
     */
    public Format getFormatForNode(Node node, Format scanDomain) {
        if (scanDomain != null) {
            return getFormatForNode(node, scanDomain.getFormatDescriptor());
        }
        return null;
    }

    public Format getFormatForNode(Node node, FormatDescriptor elementFormat) {
        if (elementFormat != null) {
            // A node that does not carry the format, or a null node, gets the descriptor's empty
            // format instead of null.
            if (node != null && elementFormat.isSameFormat(node)) {
                return elementFormat.getFormat(node);
            }
            return elementFormat.getEmptyFormat();
        }
        return null;
    }

    /**
     * Returns all document root elements.
     *
     * @return the element list class instance.
     */
    public final ElementList getDocumentRoots() {
        return documentRootElementList;
    }

    /**
     * Returns the current element list.
     */
    public List getCurrentElements() {
        return elementElementList.getElements();
    }

    /**
     * Returns the currently active ancestor fragment.
     */
    public Range getCurrentAncestorFragment() {
        return currentAncestorFragment;
    }

    /**
     * Collects the elements for the given caret locations into the collection.
     *
     * @param caretList              the list of caret locations to supply the ancestors for.
     * @param topToDown              the collection the element ranges are added to.
     * @param setLatestTopAncestorAs flag passed on to the element collector.
     */

    public void collectElements(Range[] caretList, Collection topToDown, boolean setLatestTopAncestorAs) {
        // elementCollector is never assigned in this class. Calling this before it is set
        // elsewhere throws NullPointerException.
        elementCollector.collect(caretList, topToDown, setLatestTopAncestorAs);
    }
}
