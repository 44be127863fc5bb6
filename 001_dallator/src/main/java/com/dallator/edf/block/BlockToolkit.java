/*
 * Works out paragraph (block) boundaries in an XML editor's DOM and keeps the list of paragraphs
 * under the caret or selection, for formatting and editing actions to use. determineBlock walks
 * backwards and then forwards from a position, reading computed CSS display and float values, to
 * find where the enclosing block starts and ends; isParagraph applies the same display test to the
 * nodes on either side of a range's boundaries. The constructor caches the editor kit's style
 * engine and a configured block element name, and property change listeners refresh both, so every
 * display test reads the current cached values. The nested actions compute a range or a node
 * through the toolkit and pass it to DeleteSelectionOp or ElementEdit, while the handler classes
 * only test the caret state before invoking those actions by name. The filter classes accept or
 * reject BlockRange instances that are nodeless, empty or headings.
 */
package com.dallator.edf.block;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.edf.BaseToolkit;
import com.dallator.edf.ElementCriteria;
import com.dallator.edf.DocumentSchema;
import com.dallator.edf.NodeFilter;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ActionHandler;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.DeleteSelectionOp;
import com.dallator.edf.editop.EditFilter;
import com.dallator.edf.editop.ElementEdit;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.ElementTemplateBuilder;
import com.dallator.edf.editop.EditVisitor;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatFilter;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatSelector;
import com.dallator.edf.format.ParagraphFormat;
import com.dallator.edf.format.ParagraphFormatList;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.ObjectUtils;
import com.dallator.util.TextSearch;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomRanges;
import com.dallator.util.dom.DomUtils;
import com.dallator.util.dom.DomWalker;
import com.dallator.xml.core.model.style.StyleEngine;
import com.dallator.xml.core.view.css.FormatterSelector;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ranges.Range;

/**
 * One toolkit instance holds mutable traversal and collection state: determineBlock reuses the
 * single blockTraverser field, and the collect methods reuse the two shared ParagraphCollector
 * fields, so each call overwrites the state left by the previous one.
 */
public class BlockToolkit
        extends BaseToolkit {

    /**
     * Constant for configuration change property.
     */
    public static final String CONFIG_PROPERTY = "config";
    /**
     * Constant for current selection blocks change property.
     */
    public static final String CURRENT_PARAGRAPHS_PROPERTY = "currentParagraphs";
    
    /**
     * Stays null when the constructor receives null; in that case no listeners, collectors or
     * element list wiring are set up, and the fetch methods return null.
     */
    private XMLEditorKit editorKit;
    /**
     * Replaced only through setConfig, which compares old and new values with ObjectUtils.areEqual
     * before storing.
     */
    private BlockConfig config;
    /**
     * The styled document providing the computed styles.
     */
    StyleEngine styledDocument;
    /**
     * Name of the element that is treated as a block regardless of its display.
     */
    String markupLanguageName;
    /**
     * Null until setHeadingDescriptor is called; isHeading passes it to the format resolver as it
     * stands.
     */
    private FormatSelector headingDescriptor;

    /**
     * One resolver serves three roles: it is the format provider of paragraphFormats, the object
     * returned by getBlockFormatProvider, and the source of heading formats in isHeading.
     */
    private BlockFormatResolver blockFormatResolver = new BlockFormatResolver();
    /**
     * Driven by the caret: it collects paragraphs for the selection or the dot element and, on
     * every change, reports the new list through CURRENT_PARAGRAPHS_PROPERTY.
     */
    private ParagraphElementList paragraphElements = new ParagraphElementList();

    /**
     * Holds the registered paragraph formats and resolves a common format for several blocks; it
     * reads blocks from paragraphElements once the constructor links them.
     */
    private ParagraphFormatList paragraphFormats = new ParagraphFormatList();

    /**
     * Reset at the start of each backward and each forward walk in determineBlock, so no position
     * carries over between calls.
     */
    private DomWalker blockTraverser = new DomWalker();

    /**
     * The main collector is put into mode 0 in the constructor; createParagraphCollector hands out
     * clones of it and the collectParagraphs methods use it directly.
     */
    private ParagraphCollector paragraphCollector;
    /**
     * Keeps whatever mode ParagraphCollector starts with, and serves only the
     * collectParagraphsFragments methods.
     */
    private ParagraphCollector fragmentParagraphCollector;

    /**
     * Constructor.
     *
     * @param editorKit The creating kit.
     */
    public BlockToolkit(XMLEditorKit editorKit) {
        // The base class receives the kit even when it is null; everything below depends on a
        // non-null kit.
        super(editorKit);
        if (editorKit != null) {
            this.editorKit = editorKit;
            // Both cached values feed isBlockDisplay and the computed-style lookups in
            // determineBlock and isParagraph.
            styledDocument = fetchStyledDocument();
            markupLanguageName = fetchMarkupLanguageName();

            // Without these listeners the cached block element name and style engine would keep
            // the values read here after the kit swaps its configuration or styled document.
            editorKit.addPropertyChangeListener(
                    "markupLanguageConfig", new MarkupLanguageConfigListener());
            editorKit.addPropertyChangeListener(
                    "styledDocument", new StyledDocumentListener());

            // The element list gets the kit before it is handed to paragraphFormats, which then
            // reads blocks from it.
            paragraphElements.setEditorKit(editorKit);

            paragraphFormats.setElementList(paragraphElements);
            // Format resolution for lists of blocks goes through the same resolver that isHeading
            // uses.
            paragraphFormats.setFormatProvider(blockFormatResolver);

            paragraphCollector = new ParagraphCollector(editorKit);
            // Only the main collector has its mode set here; the fragment collector is left as
            // constructed.
            paragraphCollector.setMode(0);
            fragmentParagraphCollector = new ParagraphCollector(editorKit);
        }
    }

    /**
     * Sets the configuration for the toolpack.
     *
     * @param config The configuration instance.
     */
    public void setConfig(BlockConfig config) {
        // Setting a value equal to the current one does nothing, so listeners are told only about
        // real changes; the old value is kept first so the event can carry both.
        if (!ObjectUtils.areEqual(config, this.config)) {
            BlockConfig oldConfig = this.config;
            this.config = config;

            firePropertyChange(CONFIG_PROPERTY, oldConfig, config);
        }
    }

    /**
     * Returns the configuration for the toolpack.
     *
     * @return config The configuration instance.
     */
    public BlockConfig getConfig() {
        return config;
    }

    /**
     * Sets the heading descriptor used for determining headings.
     *
     * @param headingDescriptor The heading format descriptor to set.
     */
    public void setHeadingDescriptor(FormatSelector headingDescriptor) {
        this.headingDescriptor = headingDescriptor;
    }

    /**
     * Returns the heading descriptor used for determining headings.
     *
     * @return headingDescriptor The heading format descriptor.
     */
    public FormatSelector getHeadingDescriptor() {
        return headingDescriptor;
    }

    /**
     * Checks if the block is a heading.
     *
     * @param block The block to check.
     *
     * @return <CODE>true</CODE> If the block is a heading.
     */
    public boolean isHeading(BlockRange block) {
        // A block counts as a heading only when the resolver returns a format for
        // headingDescriptor and that format is active; a null format gives false.
        Format headingFormat = blockFormatResolver.getFormat(block,
                headingDescriptor);
        return headingFormat != null &&
                headingFormat.isActive();
    }

    /**
     * Returns the format provider for block formatting.
     *
     * @return blockFormatProvider The block format provider.
     */
    public FormatFilter getBlockFormatProvider() {
        return blockFormatResolver;
    }

    /**
     * Returns an empty paragraph format.
     *
     * @return The empty paragraph format.
     */
    public Format getEmptyParagraphFormat() {
        // A new ParagraphFormat is created on each call, so callers never share an instance.
        return new ParagraphFormat("");
    }

    /**
     * Returns the default paragraph format.
     *
     * @return The default format.
     */
    public Format getDefaultParagraphFormat() {
        // Builds a new format each call, passing the default paragraph name from the markup
        // language configuration as both constructor arguments, so a configuration change is
        // picked up on the next call.
        String paragraphName = editorKit.getMarkupLanguageConfig().getDefaultParagraphName();
        return new ParagraphFormat(paragraphName,
                paragraphName);
    }

    /**
     * Checks if the range is characetrized as a paragraph.
     *
     * @param range The range to check.
     *
     * @return <CODE>true</CODE> If the range is characterized as a paragraph.
     */
    public boolean isDefaultParagraph(Range range) {
        // Delegates with noAttrs false, so elements that carry attributes still qualify.
        return isDefaultParagraph(range, false);
    }

    /**
     * Checks if the range is characetrized as a paragraph.
     *
     * @param range The range to check.
     * @param noAttrs If <code>true</code> the node must not have attributes.
     *
     * @return <CODE>true</CODE> If the range is characterized as a paragraph.
     */
    public boolean isDefaultParagraph(Range range, boolean noAttrs) {
        // Only BlockRange instances can qualify; a null range or any other Range implementation
        // gives false, and a nodeless block gives false because it has no element to compare.
        if (range instanceof BlockRange) {
            BlockRange block = (BlockRange) range;
            return !block.isNodeless() &&
                    isDefaultParagraph(block.getBlockNode(), noAttrs);
        }
        return false;
    }

    /**
     * Checks if the range is characetrized as a paragraph.
     *
     * @param element The element to check.
     * @param noAttrs If <code>true</code> the element must not have attributes.
     *
     * @return <CODE>true</CODE> If the range is characterized as a paragraph.
     */
    public boolean isDefaultParagraph(Node element, boolean noAttrs) {
        // The element's name, as given by DomUtils.getLocalNameOrNodeName, is compared with the
        // configured default paragraph name; with noAttrs true any attribute rules the element
        // out. For example, if the default paragraph name is p, an element p with a class
        // attribute passes when noAttrs is false and fails when it is true.
        return element != null &&
                (!noAttrs || !element.hasAttributes()) &&
                TextSearch.equalsText(
                        DomUtils.getLocalNameOrNodeName(element),
                        editorKit.getMarkupLanguageConfig().getDefaultParagraphName(),
                        true);
    }

    /**
     * Registers a new paragraph format.
     *
     * @param format The format to add.
     */
    public void addParagraphFormat(Format format) {
        // Registration goes to paragraphFormats, whose count and index order
        // getParagraphFormatCount and getParagraphFormat then report.
        paragraphFormats.addFormat(format);
    }

    /**
     * Un-Registers a paragraph format.
     *
     * @param format The format to remove.
     */
    public void removeParagraphFormat(Format format) {
        paragraphFormats.removeFormat(format);
    }

    /**
     * Returns the number of registered paragraph formats.
     *
     * @return The count of paragraph formats.
     */
    public int getParagraphFormatCount() {
        return paragraphFormats.getFormatCount();
    }

    /**
     * Returns a paragraph format.
     *
     * @param index The index number.
     *
     * @return The format.
     */
    public Format getParagraphFormat(int index) {
        // The index is passed straight to paragraphFormats without a range check here.
        return paragraphFormats.getFormat(index);
    }

    /**
     * Returns the format used for the specified block.
     *
     * @param block The block.
     * @param descriptor The format descriptor.
     *
     * @return The format for the specified block.
     */
    public Format getFormatForBlock(BlockRange block, FormatSelector descriptor) {

        // A missing block or descriptor yields null rather than a default format.
        if (block == null ||
                descriptor == null) {
            return null;
        }
        // A nodeless block has no element to read a format from, so the descriptor's own default
        // format is returned.
        if (block.isNodeless()) {
            return descriptor.getDefaultFormat();
        }
        // Otherwise the kit resolves the format from the block's element.
        return editorKit.getFormatForNode(block.getBlockNode(),
                descriptor);
    }

    /**
     * Returns the format used for a collection of blocks.
     *
     * @param blocks The collection of blocks.
     * @param descriptor The format descriptor.
     *
     * @return The format for the specified blocks.
     */
    public Format getFormatForBlockList(
            List blocks,
            FormatSelector descriptor) {

        // This overload takes a plain List and uses getFormatForList; the ElementList overload
        // below uses getFormatForElementList.
        return paragraphFormats.getFormatForList(blocks,
                descriptor);
    }

    /**
     * Returns the format used for a set of blocks.
     *
     * @param blocks The set of blocks.
     * @param descriptor The format descriptor.
     *
     * @return The format for the specified blocks.
     */
    public Format getFormatForBlockList(
            ElementList blocks,
            FormatSelector descriptor) {

        return paragraphFormats.getFormatForElementList(blocks,
                descriptor);
    }

    /**
     * Returns the element list for the paragraphs.
     *
     * @return The element list for the paragraphs.
     */
    public final ElementList getParagraphs() {
        // Returns the field itself, so the formatting actions built below share this same
        // caret-driven list.
        return paragraphElements;
    }

    /**
     * Returns the current block list.
     *
     * @return The list with the current blocks.
     */
    public List getCurrentParagraphs() {
        // The elements come from the caret-driven list, which refills from the selection or dot
        // element.
        return paragraphElements.getElements();
    }

    /**
     * Returns the number of current blocks.
     *
     * @return The number of current blocks.
     */
    public int getCurrentParagraphCount() {
        return paragraphElements.getSize();
    }

    /**
     * Returns the block at the specified index.
     *
     * @param index The index.
     *
     * @return The selected block.
     */
    public BlockRange getCurrentParagraph(int index) {
        // Elements are cast to BlockRange; an element of another type makes the cast throw
        // ClassCastException.
        return (BlockRange) paragraphElements.getElementAt(index);
    }

    /**
     * Returns the range to delete for removing the break between the dot element
     * and the following block, or <CODE>null</CODE>.
     */
    final Range getNextParagraphBreakRange() {
        // With no caret or no dot there is nothing to join, so null is returned at the end.
        Caret caret = getCaret();
        if (caret != null &&
                caret.hasDot()) {
            DomPosition dot = caret.getDot();
            DomFragment dotElement = caret.getDotElement();
            if (dotElement != null) {
                DomFragment nextBlock = null;
                // For a paragraph block the deletion starts at the block's end position, held in
                // blockStart.
                if (dotElement instanceof BlockRange) {
                    DomPosition blockStart = ((BlockRange) dotElement).getEndPosition();
                    nextBlock = editorKit.getBlockLevelIterator().
                            next(dotElement);
                    // When the following block is also a paragraph, the range spans only the gap
                    // from this block's end to that block's start, so deleting it with joinBlocks
                    // merges the two paragraphs.
                    if (nextBlock instanceof BlockRange) {
                        return new DomFragment(blockStart,
                                ((BlockRange) nextBlock).getStartPosition());
                    }
                    // When the following block is an empty block element, an empty current
                    // paragraph is removed instead: the range runs from its start boundary point
                    // to the next element's start boundary point. Otherwise the range covers the
                    // gap and the whole empty element.
                    if (editorKit.isEmptyBlockElement(nextBlock)) {
                        if (((BlockRange) dotElement).isEmpty()) {
                            return new DomFragment(
                                    editorKit.getStartBoundaryPoint(dotElement),
                                    editorKit.getStartBoundaryPoint(nextBlock));
                        }
                        return new DomFragment(blockStart,
                                nextBlock.getEndPosition());
                    }
                } else if (editorKit.isEmptyBlockElement(dotElement)) {
                    // The dot element is itself an empty block element; with a leading dot the
                    // element itself is the range, so the element is deleted.
                    if (dot.isLeading()) {
                        return dotElement;
                    }
                    nextBlock = editorKit.getBlockLevelIterator()
                            .next(dotElement);
                    // A trailing dot in an empty element followed by a paragraph yields the gap
                    // between the element's end and the paragraph's start.
                    if (nextBlock instanceof BlockRange) {
                        return new DomFragment(
                                dotElement.getEndPosition(),
                                ((BlockRange) nextBlock).getStartPosition());
                    }
                    // Two adjacent empty block elements give a collapsed range at the start of the
                    // second one.
                    if (editorKit.isEmptyBlockElement(nextBlock)) {
                        return new DomFragment(
                                nextBlock.getStartPosition(),
                                nextBlock.getStartPosition());
                    }
                }
                // Every case that did not return above, including other dot element kinds, falls
                // back to the next editable element after the dot element's end, using
                // NodeFilter.DEFAULT; the range is the gap between them.
                nextBlock = editorKit.getEditableElementIterator()
                        .nextFrom(dotElement.getEndPosition(), NodeFilter.DEFAULT);
                if (nextBlock != null) {
                    return new DomFragment(dotElement.getEndPosition(), nextBlock.getStartPosition());
                }
            }
        }
        return null;
    }

    /**
     * Returns the range to delete for removing the break between the preceding
     * block and the dot element, or <CODE>null</CODE>.
     */
    final Range getPreviousParagraphBreakRange() {
        // Mirrors getNextParagraphBreakRange but looks at the block before the dot element and
        // reverses the leading/trailing test.
        Caret caret = getCaret();
        if (caret != null &&
                caret.hasDot()) {
            DomPosition dot = caret.getDot();
            DomFragment dotElement = caret.getDotElement();
            if (dotElement != null) {
                DomFragment prevBlock = null;
                // end is set only when the dot element is a paragraph block, where it holds that
                // block's start position.
                DomPosition end = null;
                if (dotElement instanceof BlockRange) {
                    end = ((BlockRange) dotElement).getStartPosition();
                    prevBlock = editorKit.getBlockLevelIterator()
                            .previous(dotElement);
                    // A preceding paragraph gives the gap from its end to the start of the dot
                    // block.
                    if (prevBlock instanceof BlockRange) {
                        return new DomFragment(((BlockRange) prevBlock).getEndPosition(),
                                end);
                    }
                    // A preceding empty block element is taken in whole: the range runs from its
                    // start to the start of the dot block.
                    if (editorKit.isEmptyBlockElement(prevBlock)) {
                        return new DomFragment(prevBlock.getStartPosition(), end);
                    }
                } else if (editorKit.isEmptyBlockElement(dotElement)) {
                    // In an empty block element a trailing dot returns the element itself, the
                    // counterpart of the leading-dot case for the next break.
                    if (!dot.isLeading()) {
                        return dotElement;
                    }
                    prevBlock = editorKit.getBlockLevelIterator()
                            .previous(dotElement);
                    if (prevBlock instanceof BlockRange) {
                        return new DomFragment(
                                ((BlockRange) prevBlock).getEndPosition(),
                                dotElement.getStartPosition());
                    }
                    if (editorKit.isEmptyBlockElement(prevBlock)) {
                        // An empty block element before an empty dot element is returned whole as
                        // the range to delete.
                        return prevBlock;
                    }
                }
                // Fallback for the remaining cases: the previous editable element before the dot
                // element's start, searched with NodeFilter.DEFAULT.
                prevBlock = editorKit.getEditableElementIterator()
                        .previousFrom(dotElement.getStartPosition(), NodeFilter.DEFAULT);
                if (prevBlock != null) {
                    return new DomFragment(prevBlock.getEndPosition(), dotElement.getStartPosition());
                }
            }
        }
        return null;
    }

    /**
     * Returns a template only when the dot lies in a block, the dot is at that block's end or the
     * block is empty, and the block has no container element or a container that is not fixed;
     * InsertElementTemplateCondition uses the result only as a yes/no test.
     */
    final Node getNextElementTemplateNode() {
        Caret caret = getCaret();
        DomPosition dot = caret.getDot();
        BlockRange dotBlock = caret.getDotBlock();
        if (dotBlock != null &&
                (dotBlock.isEndPosition(dot) || dotBlock.isEmpty()) &&
                (dotBlock.getContainerElement() == null ||
                !dotBlock.isContainerFixed())) {
            // The template is built from a new BlockRange constructed from dotBlock, not from the
            // caret's dotBlock instance.
            return new ElementTemplateBuilder(editorKit)
                    .buildTemplate(new BlockRange(dotBlock, editorKit));
        }
        return null;
    }

    /**
     * Returns the paragraph collector.
     *
     * @return The paragraph collector.
     */
    public final ParagraphCollector createParagraphCollector() {
        // Callers receive paragraphCollector.clone() rather than the shared collector used by
        // collectParagraphs.
        return (ParagraphCollector) paragraphCollector.clone();
    }

    /**
     * Collects the paragraphs for the specified root range.
     *
     * @param root The root range.
     * @param list The list to use.
     * @param points Flag passed on to the collector.
     */
    public void collectParagraphs(Range root, Collection list, boolean points) {
        // The points flag is passed to the collector unchanged; found paragraphs are added to the
        // caller's collection.
        paragraphCollector.collect(root, list, points);
    }

    /**
     * Collects the paragraphs for the specified root ranges.
     *
     * @param roots The root ranges.
     * @param list The list to use.
     * @param points Flag passed on to the collector.
     */
    public void collectParagraphs(Range[] roots, Collection list, boolean points) {
        paragraphCollector.collectAll(roots, list, points);
    }

    /**
     * Collects the paragraph fragments for the specified root range.
     *
     * @param root The root range.
     * @param list The list to use.
     * @param points Flag passed on to the collector.
     */
    public void collectParagraphsFragments(Range root, Collection list, boolean points) {
        // Same as collectParagraphs but uses the second collector, which does not have mode 0 set.
        fragmentParagraphCollector.collect(root, list, points);
    }

    /**
     * Collects the paragraph fragments for the specified root ranges.
     *
     * @param roots The root ranges.
     * @param list The list to use.
     * @param points Flag passed on to the collector.
     */
    public void collectParagraphsFragments(Range[] roots, Collection list, boolean points) {
        fragmentParagraphCollector.collectAll(roots, list, points);
    }

    /**
     * Determines on which
     * block level the position is.
     *
     * @param pos Position.
     *
     * @return Block level container.
     */
    public BlockRange determineBlock(DomPosition pos) {
        // A fresh BlockRange is filled in place; when pos is null it comes back without
        // determineBlock having set any boundary.
        BlockRange block = new BlockRange(editorKit);
        determineBlock(block, pos);
        return block;
    }

    /**
     * Checks if a fragment exactly maps a paragraph, i.e. its start and end
     * lie between a block level node and a node that is not block level.
     *
     * @param fragment The fragment to check.
     *
     * @return <CODE>true</CODE> If the fragment maps a paragraph.
     */
    public boolean isParagraph(Range fragment) {
        // The range is a paragraph when the node before its start is block level, the node after
        // its start is not, the node after its end is block level and the node before its end is
        // not. For example, with body children div, span, em, div and block display only on the
        // divs, the range from (body, 1) to (body, 3) has div before and span after its start, em
        // before and div after its end, so it qualifies.
        if (fragment != null) {
            if (fragment.getCollapsed()) {
                // A collapsed range counts as a paragraph without any display check.
                return true;
            }
            Node start = fragment.getStartContainer();
            // Both boundary containers must be elements; a boundary inside a text node gives
            // false.
            if (start != null &&
                    start.getNodeType() == Node.ELEMENT_NODE) {
                Node end = fragment.getEndContainer();
                if (end != null &&
                        end.getNodeType() == Node.ELEMENT_NODE) {
                    int startIndex = fragment.getStartOffset();
                    Node before = null;
                    Node after = null;
                    // At offset 0 the container itself stands before the boundary, so the start of
                    // a block parent counts as a block edge; an empty container has no first child
                    // and gives false.
                    if (startIndex == 0) {
                        after = start.getFirstChild();
                        if (after == null) {
                            return false;
                        }
                        before = start;
                    } else {
                        NodeList children = start.getChildNodes();
                        // At an offset equal to the child count the last child is before the
                        // boundary and the container itself is after it.
                        if (startIndex == children.getLength()) {
                            before = start.getLastChild();
                            if (before == null) {
                                return false;
                            }
                            after = start;
                        } else {
                            // Between children, the children at offset - 1 and offset are
                            // compared; an out-of-range offset makes item return null and the
                            // result is false.
                            before = children.item(startIndex - 1);
                            if (before == null) {
                                return false;
                            }
                            after = children.item(startIndex);
                            if (after == null) {
                                return false;
                            }
                        }
                    }
                    int endIndex = fragment.getEndOffset();
                    Node beforeEnd = null;
                    Node afterEnd = null;
                    // The end boundary uses the same three cases as the start boundary.
                    if (endIndex == 0) {
                        afterEnd = end.getFirstChild();
                        if (afterEnd == null) {
                            return false;
                        }
                        beforeEnd = end;
                    } else {
                        NodeList childrenEnd = end.getChildNodes();
                        if (endIndex == childrenEnd.getLength()) {
                            beforeEnd = end.getLastChild();
                            if (beforeEnd == null) {
                                return false;
                            }
                            afterEnd = end;
                        } else {
                            beforeEnd = childrenEnd.item(endIndex - 1);
                            if (beforeEnd == null) {
                                return false;
                            }
                            afterEnd = childrenEnd.item(endIndex);
                            if (afterEnd == null) {
                                return false;
                            }
                        }
                    }
                    // Each node's computed style is looked up in the cached style engine and
                    // tested with isBlockDisplay, which also counts the configured block element
                    // name as block level.
                    return isBlockDisplay(before,
                            styledDocument.getComputedStyle(before)) &&
                            !isBlockDisplay(after,
                            styledDocument.getComputedStyle(after)) &&
                            isBlockDisplay(afterEnd,
                            styledDocument.getComputedStyle(afterEnd)) &&
                            !isBlockDisplay(beforeEnd,
                            styledDocument.getComputedStyle(beforeEnd));
                }
            }
        }
        return false;
    }

    /**
     * Returns the paragraph container. This is normally the
     * commone ancestor container.
     *
     * @param fragment The fragment to get the container for.
     *
     * @return The endcasing paragraph container or <CODE>null</CODE>.
     */
    public Node getParagraphContainer(Range fragment) {
        if (fragment != null) {
            // The common ancestor container of the range is used as the paragraph container; a
            // null fragment gives null.
            return fragment.getCommonAncestorContainer();
        }
        return null;
    }

    /**
     * Determines on which
     * block level the position is.
     *
     * @param block The container for the result.
     * @param pos Position.
     */
    public void determineBlock(BlockRange block, DomPosition pos) {
        // A null position leaves the block unchanged, including its resolved and modified flags.
        if (pos != null) {
            determineBlock(block, pos.getContainer(),
                    pos.getOffset());
        }
    }

    /**
     * Determines on which
     * block level the position is.
     *
     * @param block The container for the result.
     * @param cont Position Node.
     * @param offset Position offset.
     */
    public void determineBlock(BlockRange block, Node cont, int offset) {
        // walk backwards to find the block start
        blockTraverser.resetBackward(cont, offset);
        // The backward walk starts at the given container and offset and stops at the first
        // element that decides the block start.
        Node curr = blockTraverser.currentNode;
        // The label is needed because a plain break inside the switch would only leave the switch;
        // break node leaves the whole backward loop and moves on to the forward walk.
        node:
        while (curr != null) {
            if (curr.getNodeType() == Node.ELEMENT_NODE) {
                ComputedCSSStyleDeclaration decl =
                        styledDocument.getComputedStyle(curr);
                switch (blockTraverser.getState()) {
                    case 4 :
                        // Elements whose float value has the numerical code 30 or 28 are skipped
                        // with stepBackward(1), so such floated elements never decide the block
                        // start.
                        short numFloat = decl.
                                getPropertyDeclarationSimple("float").
                                getNumericalStringValue();
                        if (numFloat == 30 ||
                                numFloat == 28) {
                            blockTraverser.stepBackward(1);
                            curr = blockTraverser.currentNode;
                            continue node;
                        }
                        // In walker state 4 a block-level element puts the start at the end of its
                        // parent's children, that is, after the parent's last child.
                        if (isBlockDisplay(curr, decl)) {
                            Node parent = curr.getParentNode();
                            block.setStart(parent,
                                    DomUtils.childCount(parent));
                            break node;
                        } else if (FormatterSelector.isInlineLevel(decl)) {
                            blockTraverser.stepBackward(1);
                            curr = blockTraverser.currentNode;
                            continue node;
                        }
                        break;
                    case 5 :
                        short numFloat0 = decl.
                                getPropertyDeclarationSimple("float").
                                getNumericalStringValue();
                        if (numFloat0 == 30 ||
                                numFloat0 == 28) {
                            blockTraverser.stepBackward(1);
                            curr = blockTraverser.currentNode;
                            continue node;
                        }
                        // In walker state 5 a block-level element puts the start directly after
                        // that element in its parent, at index + 1.
                        if (isBlockDisplay(curr, decl)) {
                            Node parent = curr.getParentNode();
                            int index = DomUtils.indexInParent(curr);
                            block.setStart(parent,
                                    index + 1);
                            break node;
                        } else if (FormatterSelector.isInlineLevel(decl)) {
                            blockTraverser.stepBackward(1);
                            curr = blockTraverser.currentNode;
                            continue node;
                        }
                        break;
                    case 6 :
                        // In walker state 6 a block-level element puts the start at offset 0
                        // inside the element itself; no float or inline check is made in this
                        // state.
                        if (isBlockDisplay(curr, decl)) {
                            block.setStart(curr, 0);
                            break node;
                        }
                        break;
                }
            }
            // Non-element nodes and elements not decided above advance with stepBackward(0); when
            // the walk runs out of nodes the start is left as it was.
            blockTraverser.stepBackward(0);
            curr = blockTraverser.currentNode;
        }
        // walk forwards to find the block end
        blockTraverser.resetForward(cont, offset);
        curr = blockTraverser.currentNode;
        while (curr != null) {
            if (curr.getNodeType() == Node.ELEMENT_NODE) {
                ComputedCSSStyleDeclaration decl =
                        styledDocument.getComputedStyle(curr);
                switch (blockTraverser.getState()) {
                    case 2 :
                        short numFloat = decl.
                                getPropertyDeclarationSimple("float").
                                getNumericalStringValue();
                        // The forward walk skips elements with float code 30 or 28 with
                        // stepForward(1), matching the backward walk.
                        if (numFloat == 30 ||
                                numFloat == 28) {
                            blockTraverser.stepForward(1);
                            curr = blockTraverser.currentNode;
                            continue;
                        }
                        // In walker state 2 a block-level element puts the end directly before
                        // that element in its parent, at its own index; the block is then marked
                        // resolved and unmodified and the method returns.
                        if (isBlockDisplay(curr, decl)) {
                            Node parent = curr.getParentNode();
                            int index = DomUtils.indexInParent(curr);
                            block.setEnd(parent,
                                    index);
                            block.setResolved(true);
                            block.setModified(false);
                            return;
                        } else if (FormatterSelector.isInlineLevel(decl)) {
                            blockTraverser.stepForward(1);
                            curr = blockTraverser.currentNode;
                            continue;
                        }
                        break;
                    case 1 :
                        short numFloat0 = decl.
                                getPropertyDeclarationSimple("float").
                                getNumericalStringValue();
                        if (numFloat0 == 30 ||
                                numFloat0 == 28) {
                            blockTraverser.stepForward(1);
                            curr = blockTraverser.currentNode;
                            continue;
                        }
                        // In walker state 1 a block-level element puts the end at offset 0 of its
                        // parent.
                        if (isBlockDisplay(curr, decl)) {
                            Node parent = curr.getParentNode();
                            block.setEnd(parent,
                                    0);
                            block.setResolved(true);
                            block.setModified(false);
                            return;
                        } else if (FormatterSelector.isInlineLevel(decl)) {
                            blockTraverser.stepForward(1);
                            curr = blockTraverser.currentNode;
                            continue;
                        }
                        break;
                    case 3 :
                        // In walker state 3 a block-level element puts the end after the element's
                        // last child, at its child count.
                        if (isBlockDisplay(curr, decl)) {
                            block.setEnd(curr,
                                    DomUtils.childCount(curr));
                            block.setResolved(true);
                            block.setModified(false);
                            return;
                        }
                        break;
                }
            }
            // Nodes not decided above advance with stepForward(0).
            blockTraverser.stepForward(0);
            curr = blockTraverser.currentNode;
        }
        // When no block element ends the walk, the block is still marked resolved and unmodified,
        // keeping whatever end it already had.
        block.setResolved(true);
        block.setModified(false);
    }

    /**
     * A node is block level when its computed display value has one of the listed numerical codes,
     * or, failing that, when its name matches the configured block element name ignoring case, so
     * that element counts as a block whatever its display.
     */
    private final boolean isBlockDisplay(Node node, CSSStyleDeclarationImpl decl) {
        short numDisplay = decl.
                getPropertyDeclarationSimple("display").
                getNumericalStringValue();
        switch (numDisplay) {
            case 75 :
            case 76 :
            case 79 :
            case 81 :
            case 82 :
            case 83 :
            case 84 :
            case 85 :
            case 86 :
            case 87 :
            case 88 :
                return true;
        }
        // This comparison reads markupLanguageName, which the MarkupLanguageConfigListener keeps
        // in step with the kit's configuration.
        return markupLanguageName != null &&
                markupLanguageName.
                equalsIgnoreCase(DomUtils.getLocalNameOrNodeName(node));
    }

    /**
     * Returns the next or previous block level based on the specified range.
     *
     * @param range The range for locating a sibling.
     * @param after If <CODE>true</CODE> the previous, otherwise the next block level leaf is returned.
     *
     * @return The sibling range or <CODE>null</CODE>.
     */
    public DomFragment getSiblingBlockLevelLeaf(Range range, boolean after) {
        // A true flag selects the previous leaf and false the next, as the branches below show.
        if (after) {
            return getPreviousBlockLevelLeaf(range);
        } else {
            return getNextBlockLevelLeaf(range);
        }
    }

    /**
     * Returns the next block level range. An empty block element
     * is returned as is. Important to note that the returned results
     * can be an editable node which is not a block level node.
     *
     * @param fragment The range to get the next leaf fragment.
     *
     * @return The next range or <CODE>null</CODE>.
     */
    public DomFragment getNextBlockLevelLeaf(Range fragment) {
        // Searches the kit's editable element iterator from the fragment's end boundary with
        // NodeFilter.DEFAULT; a null fragment gives null.
        if (fragment != null) {
            DomFragment next = editorKit.getEditableElementIterator().nextAt(
                    fragment.getEndContainer(),
                    fragment.getEndOffset(),
                    NodeFilter.DEFAULT);
            if (next != null) {
                // An empty block element found there is returned as it stands, without being
                // wrapped in a BlockRange.
                if (editorKit.isEmptyBlockElement(next)) {
                    return next;
                }
                // Otherwise a BlockRange is built around the found element's end position; if that
                // block turns out invalid the method returns null rather than the element.
                BlockRange retBlock = new BlockRange(
                        next.getEndContainer(),
                        next.getEndOffset(),
                        editorKit);
                if (!retBlock.isInvalid()) {
                    return retBlock;
                }
            }
        }
        return null;
    }

    /**
     * Returns the previous block level range. An empty block element
     * is returned as is. Important to note that the returned results
     * can be an editable node which is not a block level node.
     *
     * @param fragment The range to get the previous leaf fragment.
     *
     * @return The previous range or <CODE>null</CODE>.
     */
    public DomFragment getPreviousBlockLevelLeaf(Range fragment) {
        if (fragment != null) {
            // Searches backwards from the fragment's start boundary, the mirror of
            // getNextBlockLevelLeaf.
            DomFragment next = editorKit.getEditableElementIterator().previousAt(
                    fragment.getStartContainer(),
                    fragment.getStartOffset(),
                    NodeFilter.DEFAULT);
            if (next != null) {
                if (editorKit.isEmptyBlockElement(next)) {
                    return next;
                }
                // The BlockRange is built around the found element's start position, whereas the
                // next-leaf search uses the end position.
                BlockRange retBlock = new BlockRange(
                        next.getStartContainer(),
                        next.getStartOffset(),
                        editorKit);
                if (!retBlock.isInvalid()) {
                    return retBlock;
                }
            }
        }
        return null;
    }

    /**
     * A true flag tests the last position, false the first position.
     */
    public final boolean isBorderPosition(Range range, DomPosition pos, boolean after) {
        if (after) {
            return isLastPosition(range, pos);
        } else {
            return isFirstPosition(range, pos);
        }
    }

    public final boolean isFirstPosition(Range range, DomPosition pos) {
        if (range != null &&
                pos != null) {
            // For a paragraph block the position must lie between the block's start and the start
            // of its content range; a null start or content range gives false.
            if (range instanceof BlockRange) {
                BlockRange block = (BlockRange) range;
                DomPosition blockStart = block.getStartPosition();
                DomFragment contentRange = block.getContentRange();
                return blockStart != null &&
                        contentRange != null &&
                        DomRanges.isWithin(
                                block.getStartContainer(),
                                block.getStartOffset(),
                                contentRange.getStartContainer(),
                                contentRange.getStartOffset(),
                                pos.getContainer(),
                                pos.getOffset());
            }
            // For an empty block element only a leading position counts as first; any other range
            // type gives false.
            if (editorKit.isEmptyBlockElement(range)) {
                return pos.isLeading();
            }
        }
        return false;
    }

    public final boolean isLastPosition(Range range, DomPosition pos) {
        if (range != null &&
                pos != null) {
            if (range instanceof BlockRange) {
                BlockRange block = (BlockRange) range;
                // A block with a trailing element reports every position as its last position,
                // without looking at pos.
                if (block.getTrailingElement() != null) {
                    return true;
                }
                // When the block has a begin element, the position must lie between that element's
                // start and the block's end; the end element is consulted only when there is no
                // begin element.
                DomFragment bElement = block.getBeginElement();
                if (bElement != null) {
                    return DomRanges.isWithin(
                            bElement.getStartContainer(),
                            bElement.getStartOffset(),
                            block.getEndContainer(),
                            block.getEndOffset(),
                            pos.getContainer(),
                            pos.getOffset());
                }
                DomFragment eElement = block.getEndElement();
                if (eElement != null) {
                    return DomRanges.isWithin(
                            eElement.getEndContainer(),
                            eElement.getEndOffset(),
                            block.getEndContainer(),
                            block.getEndOffset(),
                            pos.getContainer(),
                            pos.getOffset());
                }
            } else if (editorKit.isEmptyBlockElement(range)) {
                // For an empty block element any position that is not leading counts as last.
                return !pos.isLeading();
            }
        }
        return false;
    }

    /**
     * Called by ParagraphElementList whenever its list changes; the event carries null as old
     * value and the new list as new value.
     */
    void onCurrentParagraphsChanged(List list) {
        firePropertyChange(CURRENT_PARAGRAPHS_PROPERTY, null, list);
    }

    /**
     * Fetches the name of the element always treated as a block from the
     * markup language configuration.
     *
     * @return The element name or <CODE>null</CODE>.
     */
    String fetchMarkupLanguageName() {
        // Returns null when there is no kit or no markup language configuration.
        if (editorKit != null) {
            DocumentSchema docConfig = editorKit.getMarkupLanguageConfig();
            if (docConfig != null) {
                return docConfig.getBlockElementName();
            }
        }
        return null;
    }

    /**
     * Returns null when there is no kit; the constructor calls it only after editorKit is set.
     */
    StyleEngine fetchStyledDocument() {
        if (editorKit != null) {
            return editorKit.getStyledDocument();
        }
        return null;
    }

    /**
     * Updates the block element name when the markup language configuration changes.
     */
    final class MarkupLanguageConfigListener
            implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            // Rereads the name from the kit's current configuration instead of using the event's
            // new value.
            markupLanguageName = fetchMarkupLanguageName();
        }
    }

    /**
     * Updates the styled document when it changes.
     */
    final class StyledDocumentListener
            implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            // Rereads the style engine from the kit instead of using the event's new value.
            styledDocument = fetchStyledDocument();
        }
    }

    /**
     * Feeds the caret state into paragraph collection with the points flag false: all selection
     * ranges when there is a selection, the dot element otherwise; each change is reported through
     * onCurrentParagraphsChanged.
     */
    final class ParagraphElementList
            extends AbstractCaretElementList {

        protected void collectForSelection(Caret caret, List list) {
            collectParagraphs(caret.getSelectionList(), list, false);
        }

        protected void collectForDot(Caret caret, List list) {
            collectParagraphs(caret.getDotElement(), list, false);
        }

        protected void listChanged(List list) {
            onCurrentParagraphsChanged(list);
        }
    }

    public static class InsertParagraphBreakAction
            extends InsertionAction {

        public InsertParagraphBreakAction(String name, boolean global, XMLEditorKit kit, String toolbar) {
            super(name, global, kit, toolbar);
            // Format updating is turned off for this action when it is constructed.
            setFormatUpdateEnabled(false);
        }

        /**
         * Create a new break paragraph block.
         */
        protected void actionPerformedImpl(ActionEvent e) {
            XMLEditorKit editorKit = getEditorKit();
            Caret caret = getCaret();
            if (editorKit != null &&
                    caret != null) {
                DomFragment dotElement = caret.getDotElement();
                // The dot element counts as read-only if either isReadOnlyElement call, with true
                // or with false as second argument, reports it so.
                boolean readOnly = editorKit.isReadOnlyElement(dotElement, true) ||
                        editorKit.isReadOnlyElement(dotElement, false);
                ElementEdit edit = getInsertionOperation();
                // The caret update code is computed and set on the insertion operation before
                // insertNode runs, while the dot still lies in its original block.
                edit.setCaretUpdate(getCaretUpdate(editorKit, caret, dotElement, readOnly));
                insertNode(createBreakParagraph(
                        caret.getDotBlock(), readOnly),
                        "New Paragraph");
            }
        }

        public int getCaretUpdate(XMLEditorKit editorKit, Caret caret,
                DomFragment dotElement, boolean readOnly) {
            // Returns 6 when the dot is at the start of a non-empty paragraph or leading in an
            // empty block element, and 2 in every other case, including empty paragraphs.
            if (dotElement instanceof BlockRange) {
                BlockRange p = (BlockRange) dotElement;
                if (p.isStartPosition(caret.getDot()) &&
                        !p.isEmpty()) {
                    return 6;
                }
            } else if (editorKit.isEmptyBlockElement(dotElement) &&
                    caret.getDot().isLeading()) {
                return 6;
            }
            return 2;
        }

        /**
         * Creates the paragraph to insert: a default paragraph for read-only
         * elements, otherwise a clone of the given block.
         */
        private Node createBreakParagraph(BlockRange block, boolean readonly) {
            XMLEditorKit editorKit = getEditorKit();
            if (readonly) {
                // A read-only dot element must not be copied, so a default paragraph is created
                // instead; otherwise the dot block is cloned through the kit's cloneParagraph with
                // the given flags.
                return editorKit.createDefaultParagraph();
            }
            return editorKit.cloneParagraph(block, null, true, true);
        }
    }

    public static class DeleteNextParagraphBreakAction
            extends DefaultXMLAction {

        public DeleteNextParagraphBreakAction(String name, boolean global, XMLEditorKit kit, String toolbar) {
            // Passes 39 as the last argument to the base action, like the other delete actions
            // below.
            super(name, global, kit, toolbar, 39);
        }

        protected void actionPerformedImpl(ActionEvent e) {
            XMLEditorKit editorKit = getEditorKit();
            if (editorKit != null) {
                BlockToolkit toolpack = editorKit.getBlockToolkit();
                // The range is computed again at the time the action runs rather than taken from
                // the condition that invoked it; null means there is no break to remove.
                Range range = toolpack.
                        getNextParagraphBreakRange();
                if (range != null) {
                    DeleteSelectionOp deleteOp = new DeleteSelectionOp(editorKit);
                    deleteOp.setRange(range);
                    // Joining blocks makes the two paragraphs on either side of the deleted break
                    // merge into one; caret update code 2 is set for the delete.
                    deleteOp.setJoinBlocks(true);
                    deleteOp.setCaretUpdate(2);
                    deleteOp.execute();
                }
            }
        }
    }

    public static class DeletePreviousParagraphBreakAction
            extends DefaultXMLAction {

        public DeletePreviousParagraphBreakAction(String name, boolean global, XMLEditorKit kit, String toolbar) {
            super(name, global, kit, toolbar, 39);
        }

        protected void actionPerformedImpl(ActionEvent e) {
            XMLEditorKit editorKit = getEditorKit();
            if (editorKit != null) {
                BlockToolkit toolpack = editorKit.getBlockToolkit();
                Range range = toolpack.getPreviousParagraphBreakRange();
                if (range != null) {
                    DeleteSelectionOp deleteOp = new DeleteSelectionOp(editorKit);
                    // Unlike the next-break action, no join flag or caret update code is set here,
                    // so the delete operation's own settings apply.
                    deleteOp.setRange(range);
                    deleteOp.execute();
                }
            }
        }
    }

    public static class DeleteParagraphAction
            extends DefaultXMLAction {

        public DeleteParagraphAction(String name, boolean global, XMLEditorKit kit, String toolbar) {
            super(name, global, kit, toolbar, 39);
        }

        protected void actionPerformedImpl(ActionEvent e) {
            XMLEditorKit editorKit = getEditorKit();
            if (editorKit != null) {
                Caret caret = editorKit.getCaret();
                BlockRange dotBlock = caret.getDotBlock();
                if (dotBlock != null) {
                    DeleteSelectionOp deleteOp = new DeleteSelectionOp(editorKit);
                    // The whole dot block is removed through its deletion range; without a dot
                    // block nothing happens.
                    deleteOp.setRange(dotBlock.getDeletionRange());
                    deleteOp.execute();
                }
            }
        }
    }

    public static class InsertNextElementTemplateAction
            extends InsertionAction {

        public InsertNextElementTemplateAction(String name, boolean global, XMLEditorKit kit, String toolbar) {
            super(name, global, kit, toolbar);
        }

        /**
         * Will move the caret to next template position.
         */
        protected void actionPerformedImpl(ActionEvent e) {
            XMLEditorKit editorKit = getEditorKit();
            Caret caret = getCaret();
            DomPosition dot = caret.getDot();
            BlockRange dotBlock = caret.getDotBlock();
            // The template is built only when the dot is at the end position of its block;
            // otherwise nothing is inserted.
            Node element = findTemplateNode(dotBlock, dot);
            ElementEdit edit = new ElementEdit(editorKit);
            if (element != null) {
                DocumentFragment insertFragment = editorKit.createDocumentFragment();
                // The first and last children are captured before the element is moved into the
                // insertion fragment.
                Node insStart = element.getFirstChild();
                Node insEnd = element.getLastChild();

                // preparing template element
                ArrayList list = new ArrayList();
                // The fragment is anchored inside the template's own child nodes, so it still
                // marks the inserted content after those nodes move into the document, and it
                // serves both as template range and as the selection afterwards.
                DomFragment fragment = new DomFragment();
                fragment.setStart(insStart, 0);
                fragment.setEnd(insEnd, DomPosition.endOffset(insEnd));
                insertFragment.appendChild(element);
                list.add(fragment);
                edit.setCaretUpdate(0);
                // The content goes in at the dot block's leading boundary, with caret update code
                // 0, content adjustment on and the template ranges attached.
                edit.setInsertPosition(dotBlock.getLeadingBoundary());
                edit.setContent(insertFragment);
                edit.setAdjustContent(true);
                edit.setTemplateRanges(list);
                edit.perform();
                // selecting after
                BlockRange single = findSingleBlock(fragment);
                // If the inserted content forms exactly one paragraph block, an empty one gets the
                // caret at its caret position and a non-empty one has its selectable range
                // selected; otherwise the whole inserted fragment is selected.
                if (single != null) {
                    if (single.isEmpty()) {
                        getCaret().move(single.getCaretPosition());
                    } else {
                        getCaret().select(single.getSelectableRange());
                    }
                } else {
                    getCaret().select(fragment);
                }
            }
        }

        /**
         * Returns the template to insert if the dot is at the end position
         * of the block, otherwise <CODE>null</CODE>.
         */
        private Node findTemplateNode(BlockRange dotBlock, DomPosition dot) {
            if (dotBlock != null) {
                // Unlike getNextElementTemplateNode, only the end-position test is made here,
                // without the empty-block or container checks.
                if (dotBlock.isEndPosition(dot)) {
                    BlockRange range = new BlockRange(dotBlock, getEditorKit());
                    return new ElementTemplateBuilder(getEditorKit()).buildTemplate(range);
                }
            }
            return null;
        }

        private BlockRange findSingleBlock(Range range) {
            ArrayList list = new ArrayList();
            getEditorKit().collectElements(
                    new Range[]{
                        range
                    }, list, false);
            // Exactly one collected element that is a BlockRange counts as a single block; zero,
            // several, or a non-block element give null.
            if (list.size() == 1) {
                DomFragment fragment = (DomFragment) list.get(0);
                if (fragment instanceof BlockRange) {
                    return (BlockRange) fragment;
                }
            }
            return null;
        }
    }

    public static class InsertParagraphAction
            extends InsertionAction {

        /**
         * The mode decides where the new empty paragraph goes: beside the selected paragraph
         * itself, or beside the enclosing container, list or table.
         */
        public static final int MODE_PARAGRAPH = 0;
        public static final int MODE_CONTAINER = 1;
        public static final int MODE_LIST = 2;
        public static final int MODE_TABLE = 3;
        private int insertMode = MODE_PARAGRAPH;
        /**
         * When true the paragraph is inserted before the target, otherwise after it.
         */
        private boolean atStart = false;

        public InsertParagraphAction(
                String name,
                boolean global,
                XMLEditorKit kit,
                String toolbar,
                int mode,
                boolean start) {

            super(name, global, kit, toolbar);
            insertMode = mode;
            atStart = start;
        }

        protected void actionPerformedImpl(ActionEvent e) {
            DomFragment selected = getSelectedOrDotElement();
            DomFragment insertTarget = getInsertionTarget(selected);
            if (insertTarget != null) {
                if (selected instanceof BlockRange) {
                    BlockRange block = (BlockRange) selected;
                    // An empty selected paragraph is deleted before the insertion, so the new
                    // paragraph takes its place instead of sitting next to it; the insertion
                    // boundary is computed only after this deletion.
                    if (block.isEmpty()) {
                        DeleteSelectionOp deleteOp = new DeleteSelectionOp(
                                getEditorKit());
                        deleteOp.setRange(block.getDeletionRange());
                        deleteOp.execute();
                    }
                }
                ElementEdit edit = getInsertionOperation();
                edit.setInsertPosition(getInsertionBoundary(insertTarget));
                // The new paragraph is created for the target's common ancestor container,
                // inserted with caret update code 1 and content adjustment on.
                edit.setContent(getEditorKit().createEmptyDefaultParagraph(
                        insertTarget.getCommonAncestorContainer()));
                edit.setCaretUpdate(1);
                edit.setAdjustContent(true);
                edit.execute();
            }
        }

        private DomFragment getSelectedOrDotElement() {
            Caret caret = getCaret();
            if (caret != null) {
                // With a selection, only a selection whose node is an empty block element is used;
                // any other selection yields null. Without a selection the dot element is used
                // when there is a dot.
                if (caret.hasSelection()) {
                    DomFragment selection = caret.getSelection();
                    if (selection != null) {
                        Node start = selection.getNode();
                        if (getEditorKit().isEmptyBlockElement(start)) {
                            return selection;
                        }
                    }
                } else if (caret.hasDot()) {
                    return caret.getDotElement();
                }
            }
            return null;
        }

        protected DomFragment getInsertionTarget(DomFragment selected) {
            XMLEditorKit editorKit = getEditorKit();
            ListToolkit listToolpack = getListToolkit();
            TableToolkit tableToolpack = getTableToolkit();
            // The enclosing block is looked up for every mode, although MODE_PARAGRAPH ignores it
            // and returns the selected element itself.
            DomFragment insertTarget = editorKit.getBlockLevelIterator()
                    .nextMatching(selected,
                    ElementCriteria.ENCLOSING_BLOCK);
            switch (insertMode) {
                case MODE_PARAGRAPH:
                    return selected;
                case MODE_CONTAINER:
                    // The container, list and table modes accept the enclosing block only when it
                    // is of the matching kind; otherwise, and for any unknown mode, the result is
                    // null and the action does nothing.
                    if (editorKit.isContainer(insertTarget)) {
                        return insertTarget;
                    }
                    break;
                case MODE_LIST:
                    if (listToolpack.isList(insertTarget)) {
                        return insertTarget;
                    }
                    break;
                case MODE_TABLE:
                    if (tableToolpack.isTable(insertTarget)) {
                        return insertTarget;
                    }
                    break;
            }
            return null;
        }

        /**
         * Returns the position at which the new paragraph is inserted.
         *
         * @param target The target block for insertion.
         *
         * @return The beginning or first position of the paragraph.
         */
        protected DomPosition getInsertionBoundary(DomFragment target) {
            if (target instanceof BlockRange) {
                BlockRange block = (BlockRange) target;
                // For a paragraph block, atStart picks the leading boundary and otherwise the
                // trailing boundary.
                if (atStart) {
                    return block.getLeadingBoundary();
                }
                return block.getTrailingBoundary();
            } else {
                if (target != null) {
                    // For other fragments the boundary comes from DomPosition.boundary on the
                    // fragment's node with the atStart flag; a null target gives null.
                    return DomPosition.boundary(target.getNode(),
                            atStart);
                }
            }
            return null;
        }
    }

    ///////////////////////////////
    // Formatting Actions
    ///////////////////////////////
    public static class BlockFormattingAction
            extends FormattingAction {

        public BlockFormattingAction(String name, boolean global,
                XMLEditorKit kit, String toolbar,
                Format dynamic, Format template, boolean shared) {

            // The kit must already have its block toolkit when this action is built, because its
            // paragraph list is read in the constructor call; each action gets its own
            // BlockCriteria but shares that list.
            super(name, global, kit, toolbar,
                    dynamic, template, shared,
                    new BlockCriteria(),
                    kit.getBlockToolkit().getParagraphs());
        }
    }

    public static class BlockFormatIterationAction
            extends FormatIterationAction {

        public BlockFormatIterationAction(String name, boolean global,
                XMLEditorKit kit, String toolbar,
                Format format,
                FormatIterator iterator) {

            // Shares the toolkit's paragraph list in the same way as BlockFormattingAction, with a
            // new BlockCriteria per action.
            super(name, global, kit, toolbar,
                    format, iterator,
                    new BlockCriteria(),
                    kit.getBlockToolkit().getParagraphs());
        }
    }

    ////////////////////////////////////
    // ActionHandlers
    ////////////////////////////////////
    public final static class InsertParagraphBreakCondition
            extends ActionHandler {

        private XMLEditorKit editorKit;

        public InsertParagraphBreakCondition(XMLEditorKit editorKit) {
            this.editorKit = editorKit;
        }

        public boolean handle() {
            Caret caret = editorKit.getCaret();
            // Any dot, even alongside a selection, is enough to invoke the paragraph break action;
            // true is returned only after the action has been invoked.
            if (caret.hasDot()) {
                editorKit.invokeAction("insert-paragraph-break");
                return true;
            }
            return false;
        }
    }

    public final static class DeleteNextParagraphBreakCondition
            extends ActionHandler {

        private XMLEditorKit editorKit;

        public DeleteNextParagraphBreakCondition(XMLEditorKit editorKit) {
            this.editorKit = editorKit;
        }

        public boolean handle() {
            Caret caret = editorKit.getCaret();
            // Requires a dot without a selection, the dot at a block end or on an element, and a
            // non-null next break range; the range is computed here as a test and computed again
            // when the action runs.
            if (caret.hasDotOnly() &&
                    (caret.isDotAtBlockEnd() ||
                    caret.isElementDot()) &&
                    editorKit.getBlockToolkit().getNextParagraphBreakRange() != null) {
                editorKit.invokeAction("delete-next-paragraph-break");
                return true;
            }
            return false;
        }
    }

    public final static class DeletePreviousParagraphBreakCondition
            extends ActionHandler {

        private XMLEditorKit editorKit;

        public DeletePreviousParagraphBreakCondition(XMLEditorKit editorKit) {
            this.editorKit = editorKit;
        }

        public boolean handle() {
            Caret caret = editorKit.getCaret();
            // Mirror of the next-break condition: the dot must be at a block start or on an
            // element, and a previous break range must exist.
            if (caret.hasDotOnly() &&
                    (caret.isDotAtBlockStart() ||
                    caret.isElementDot()) &&
                    editorKit.getBlockToolkit().getPreviousParagraphBreakRange() != null) {
                editorKit.invokeAction("delete-previous-paragraph-break");
                return true;
            }
            return false;
        }
    }

    public final static class InsertElementTemplateCondition
            extends ActionHandler {

        private XMLEditorKit editorKit;

        public InsertElementTemplateCondition(XMLEditorKit editorKit) {
            this.editorKit = editorKit;
        }

        /**
         * Will execute the action.
         *
         * @see com.dallator.edf.action.ActionHandler#handle()
         */
        public boolean handle() {
            // The template node is built only to test whether a template applies; the invoked
            // action builds its own through findTemplateNode.
            if (editorKit.getBlockToolkit().getNextElementTemplateNode() != null) {
                editorKit.invokeAction("insert-next-element-template");
                return true;
            }
            return false;
        }
    }

    public static class BlockRangeFilter
            implements EditFilter,
            EditVisitor {

        private XMLEditorKit editorKit;
        private boolean matchNodeless;
        private boolean matchCollapsed;
        private boolean inverted;

        /**
         * Creates a range filter instance.
         *
         * @param matchNodeless If <CODE>true</CODE> nodeless blocks are matched.
         * @param matchCollapsed If <CODE>true</CODE> empty blocks are matched.
         * @param inverted If <CODE>true</CODE> the result is inverted.
         */
        public BlockRangeFilter(
                XMLEditorKit editorKit,
                boolean matchNodeless,
                boolean matchCollapsed,
                boolean inverted) {

            this.editorKit = editorKit;
            this.matchNodeless = matchNodeless;
            this.matchCollapsed = matchCollapsed;
            this.inverted = inverted;
        }

        /**
         * Non-block ranges always give the inverted value. The nodeless test comes before the
         * empty test and either match returns the opposite of inverted. For example, with
         * matchNodeless true, matchCollapsed false and inverted false, a nodeless block gives
         * true, an empty block with a node gives false and a plain Range gives false; setting
         * inverted true flips all three.
         */
        public boolean accepts(Range fragment) {
            if (fragment instanceof BlockRange) {
                BlockRange b = (BlockRange) fragment;
                if (matchNodeless &&
                        b.isNodeless()) {
                    return !inverted;
                }
                if (matchCollapsed &&
                        b.isEmpty()) {
                    return !inverted;
                }
            }
            return inverted;
        }

        public boolean visit(Range range,
                Node startNode,
                int startOffset,
                Node endNode,
                int endOffset) {

            // The boundary nodes and offsets are ignored; only the range itself is tested.
            return accepts(range);
        }
    }

    ////////////////////////////
    // Heading
    ////////////////////////////
    
    public static class HeadingRangeFilter
            implements EditFilter,
            EditVisitor {

        private XMLEditorKit editorKit;
        private boolean negate;

        /**
         * Creates a heading filter.
         *
         * @param negate If <CODE>true</CODE> the result is inverted.
         */
        public HeadingRangeFilter(XMLEditorKit editorKit,
                boolean negate) {

            this.editorKit = editorKit;
            this.negate = negate;
        }

        /**
         * A BlockRange that the kit's block toolkit reports as a heading gives the opposite of
         * negate; every other range, including non-blocks, gives negate itself.
         */
        public boolean accepts(Range fragment) {
            if (fragment instanceof BlockRange) {
                BlockRange b = (BlockRange) fragment;
                if (editorKit.getBlockToolkit().isHeading(b)) {
                    return !negate;
                }
            }
            return negate;
        }

        public boolean visit(Range range,
                Node startNode,
                int startOffset,
                Node endNode,
                int endOffset) {

            // As with BlockRangeFilter, visiting tests only the range and ignores the boundary
            // arguments.
            return accepts(range);
        }
    }
}
