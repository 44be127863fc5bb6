package com.dallator.edf.block;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.BaseToolkit;
import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.MarkupLanguageConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.AbstractCaretProperty;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.InsertionCaretUpdate;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.ElementFormatProvider;
import com.dallator.edf.editop.ElementFragmentHandler;
import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.NameFormat;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.css.properties.ReplacedElementProperty;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.dom.TreeWalker;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Block level toolkit that provides access to some block level related editing features like:
 *
 * <ul>
 * <li>Change default inserted paragraph formats.</li>
 * <li>Manage changes on block level.</li>
 * </ul>
 *
 */
public class BlockToolkit extends BaseToolkit
{
	/**
	 * Name of the <code>BlockConfig</code> property.
	 * @see #getConfig()
	 * @see #setConfig(BlockConfig)
	 */
	public final static String BLOCK_CONFIG_PROPERTY_NAME = "config";
	public final static String CURRENT_PARAGRAPHS_PROPERTY_NAME = "currentParagraphs";

	private final static int FLOW_NONE = 0;
	private final static int FLOW_INLINE = 1;
	private final static int FLOW_TRANSPARENT = 2;
	private final static int FLOW_BLOCK = 3;
	public final static int APPEARANCE_UNDEFINED = 0;
	public final static int APPEARANCE_ELEMENT = 1;
	public final static int APPEARANCE_ANONYMOUS = 2;
	XMLEditorKit editorKit;
	private BlockConfig blockConfig;
	CSSStyledDocument styledDocument;
	String documentRootName;
	private FormatDescriptor headingDescriptor;
	private final TreeWalker treeWalker = new TreeWalker();
	private final BoundaryPoint boundaryPoint = new BoundaryPoint();
	private BlockFragmentCollector paragraphCollector;
	private BlockFragmentCollector paragraphFragmentCollector;
	private EmptyBlockCollector emptyBlockCollector;
	private BlockFormatProvider blockFormatProvider = new BlockFormatProvider();
	private ParagraphElementList paragraphList = new ParagraphElementList();
	private FormatList paragraphFormatList = new FormatList();
	private NextElementTemplate nextElementTemplate = new NextElementTemplate();
	private ElementFormatProvider emptyBlockFormatProvider = new ElementFormatProvider();
	private EmptyBlockElementList emptyBlockList = new EmptyBlockElementList();
	private FormatList emptyBlockFormatList = new FormatList();

	/**
	 * Constructs a block toolkit for the given editor kit.
	 *
	 * @param editorKit the parent editor kit.
	 */
	public BlockToolkit(XMLEditorKit editorKit)
	{
		super(editorKit);
		if (editorKit != null)
		{
			this.editorKit = editorKit;
			styledDocument = getStyledDocument();
			documentRootName = getDocumentRootName();
			editorKit.addPropertyChangeListener("markupLanguageConfig", new EditorKitListener());
			editorKit.addPropertyChangeListener("styledDocument", new StyledDocumentListener());

			paragraphCollector = new BlockFragmentCollector(editorKit);
			paragraphCollector.setReturnType(BlockFragmentCollector.RETURN_TYPE_BLOCK);
			paragraphFragmentCollector = new BlockFragmentCollector(editorKit);
			paragraphList.setEditorKit(editorKit);
			paragraphFormatList.setElementList(paragraphList);
			paragraphFormatList.setFormatProvider(blockFormatProvider);
			nextElementTemplate.setEditorKit(editorKit);
			emptyBlockList.setEditorKit(editorKit);
			emptyBlockFormatList.setElementList(emptyBlockList);
			emptyBlockFormatList.setFormatProvider(emptyBlockFormatProvider);
		}
	}

	/**
	 * Set the config object for this toolkit.
	 *
	 * @param config the config object.
	 */
	public void setConfig(BlockConfig config)
	{
		if (!SystemToolkit.objectEquals(config, blockConfig))
		{
			BlockConfig previousConfig = blockConfig;
			blockConfig = config;
			firePropertyChange(BLOCK_CONFIG_PROPERTY_NAME, previousConfig, config);
		}
	}

	/**
	 * Returns the config object.
	 *
	 * @return The config object.
	 */
	public BlockConfig getConfig()
	{
		return blockConfig;
	}

	public void setHeadingDescriptor(FormatDescriptor descriptor)
	{
		headingDescriptor = descriptor;
	}

	public FormatDescriptor getHeadingDescriptor()
	{
		return headingDescriptor;
	}

	public boolean isHeading(Block block)
	{
		Format format = blockFormatProvider.getFormat(block, headingDescriptor);
		return (format != null) && format.isValid();
	}

	public FormatProvider getParagraphFormatProvider()
	{
		return blockFormatProvider;
	}

	public FormatProvider getBlockFormatProvider()
	{
		return blockFormatProvider;
	}

	/**
	 * Returns the paragraph list of the current selection or caret position.
	 *
	 * @return The paragraph list. Do not modify it!
	 */
	public final ElementList getParagraphs()
	{
		return paragraphList;
	}

	public List getCurrentParagraphs()
	{
		return paragraphList.getElements();
	}

	public int getCurrentParagraphCount()
	{
		return paragraphList.getSize();
	}

	public Block getCurrentParagraph(int index)
	{
		return (Block)paragraphList.getElementAt(index);
	}

	public final FormatList getParagraphFormatList()
	{
		return paragraphFormatList;
	}

	public void addParagraphFormat(Format format)
	{
		paragraphFormatList.addFormat(format);
	}

	public void removeParagraphFormat(Format format)
	{
		paragraphFormatList.removeFormat(format);
	}

	public int getParagraphFormatCount()
	{
		return paragraphFormatList.getFormatCount();
	}

	public Format getParagraphFormat(int index)
	{
		return paragraphFormatList.getFormat(index);
	}

	public Format getEmptyParagraphFormat()
	{
		return new NameFormat("");
	}

	public Format getDefaultParagraphFormat()
	{
		MarkupLanguageConfig markupLanguageConfig = editorKit.getMarkupLanguageConfig();
		if (markupLanguageConfig != null)
		{
			String defaultParagraphElement = markupLanguageConfig.getDefaultParagraphElement();
			return new NameFormat(defaultParagraphElement, defaultParagraphElement);
		}
		return null;
	}

	public boolean isDefaultParagraph(Range range)
	{
		return isDefaultParagraph(range, false);
	}

	public boolean isDefaultParagraph(Range range, boolean strict)
	{
		if (range instanceof Block)
		{
			Block block = (Block)range;
			return !block.isAnonymous() && isDefaultParagraph(block.getBlockElement(), strict);
		}
		return false;
	}

	public boolean isDefaultParagraph(Node node, boolean strict)
	{
		if (node != null && (!strict || !node.hasAttributes()))
		{
			MarkupLanguageConfig markupLanguageConfig = editorKit.getMarkupLanguageConfig();
			return markupLanguageConfig != null && StringToolkit.stringEquals(DOMToolkit.getLocalName(node), markupLanguageConfig.getDefaultParagraphElement(), true);
		}
		else
		{
			return false;
		}
	}

	public FormatProvider getEmptyBlockFormatProvider()
	{
		return emptyBlockFormatProvider;
	}

	public final ElementList getEmptyBlocks()
	{
		return emptyBlockList;
	}

	public void addEmptyBlockFormat(Format format)
	{
		emptyBlockFormatList.addFormat(format);
	}

	public void removeEmptyBlockFormat(Format format)
	{
		emptyBlockFormatList.removeFormat(format);
	}

	public int getEmptyBlockFormatCount()
	{
		return emptyBlockFormatList.getFormatCount();
	}

	public Format getEmptyBlockFormat(int index)
	{
		return emptyBlockFormatList.getFormat(index);
	}

	public Format getFormatForBlock(Block block, FormatDescriptor descriptor)
	{
		if (block != null && descriptor != null)
		{
			if (block.isAnonymous())
			{
				return descriptor.getEmptyFormat();
			}
			else
			{
				return editorKit.getFormatForNode(block.getBlockElement(), descriptor);
			}
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns the format of the given block list for the format descriptor.
	 *
	 * @param blocks the block list.
	 * @param descriptor the format descriptor.
	 * @return The format for the block list using the format descriptor.
	 */
	public Format getFormatForBlockList(List blocks, FormatDescriptor descriptor)
	{
		return paragraphFormatList.getFormat(blocks, descriptor);
	}

	/**
	 * Returns the format of the given block list for the format descriptor.
	 *
	 * @param blocks the block list.
	 * @param descriptor the format descriptor.
	 * @return The format for the block list using the format descriptor.
	 */
	public Format getFormatForBlockList(ElementList blocks, FormatDescriptor descriptor)
	{
		return paragraphFormatList.getFormat(blocks, descriptor);
	}

	/**
	 * Returns the range between the caret's block and the following block, i.e. the next paragraph break.
	 * 
	 * @return A range or <code>null</code>.
	 */
	final Range getNextParagraphBreakByCaret()
	{
		Range range = computeNextParagraphBreak();
		if (!editorKit.getChangeToolkit().isHiddenEditableElement(range))
		{
			return range;
		}
		else
		{
			return null;
		}
	}

	private Range computeNextParagraphBreak()
	{
		Caret caret = getCaret();
		if (caret != null && caret.hasDot())
		{
			BoundaryPoint dot = caret.getDot();
			BoundaryContainer dotElement = caret.getDotElement();
			if (dotElement != null)
			{
				BoundaryPoint dotBoundary = null;
				if (dotElement instanceof Block)
				{
					dotBoundary = ((Block)dotElement).getEndBoundaryPoint();
					BoundaryContainer next = editorKit.getBlockLevelIterator().getNextSibling(dotElement);

					if (next instanceof Block)
					{
						return new BoundaryContainer(dotBoundary, ((Block)next).getStartBoundaryPoint());
					}
					else if (editorKit.isEmptyBlockElement(next))
					{
						if (((Block)dotElement).isSpaceOnly())
						{
							return new BoundaryContainer(editorKit.getStartBoundaryPoint(dotElement), editorKit.getStartBoundaryPoint(next));
						}
						else
						{
							return new BoundaryContainer(dotBoundary, next.getEndBoundaryPoint());
						}
					}
				}
				else if (editorKit.isEmptyBlockElement(dotElement))
				{
					if (dot.isForwards())
					{
						return dotElement;
					}
					BoundaryContainer next = editorKit.getBlockLevelIterator().getNextSibling(dotElement);

					if (next instanceof Block)
					{
						return new BoundaryContainer(dotElement.getEndBoundaryPoint(), ((Block)next).getStartBoundaryPoint());
					}
					else if (editorKit.isEmptyBlockElement(next))
					{
						return new BoundaryContainer(next.getStartBoundaryPoint(), next.getStartBoundaryPoint());
					}
				}
				BoundaryContainer range = editorKit.getEditableElementIterator().next(dotElement.getEndBoundaryPoint(), EditableElementConfig.ALL);
				if (range != null)
				{
					return new BoundaryContainer(dotElement.getEndBoundaryPoint(), range.getStartBoundaryPoint());
				}
			}
		}
		return null;
	}

	/**
	 * Returns the range between the preceding block and the caret's block, i.e. the previous paragraph break.
	 *
	 * @return A range or <code>null</code>, if there is no previous paragraph.
	 */
	final Range getPreviousParagraphBreakByCaret()
	{
		Range range = computePreviousParagraphBreak();
		if (!editorKit.getChangeToolkit().isHiddenEditableElement(range))
		{
			return range;
		}
		else
		{
			return null;
		}
	}

	private Range computePreviousParagraphBreak()
	{
		Caret caret = getCaret();
		if (caret != null && caret.hasDot())
		{
			BoundaryPoint dot = caret.getDot();
			BoundaryContainer dotElement = caret.getDotElement();
			if (dotElement != null)
			{
				BoundaryPoint dotBoundary = null;
				if (dotElement instanceof Block)
				{
					dotBoundary = ((Block)dotElement).getStartBoundaryPoint();
					BoundaryContainer previous = editorKit.getBlockLevelIterator().getPreviousSibling(dotElement);

					if (previous instanceof Block)
					{
						return new BoundaryContainer(((Block)previous).getEndBoundaryPoint(), dotBoundary);
					}
					else if (editorKit.isEmptyBlockElement(previous))
					{
						return new BoundaryContainer(previous.getStartBoundaryPoint(), dotBoundary);
					}
				}
				else if (editorKit.isEmptyBlockElement(dotElement))
				{
					if (!dot.isForwards())
					{
						return dotElement;
					}
					BoundaryContainer previous = editorKit.getBlockLevelIterator().getPreviousSibling(dotElement);

					if (previous instanceof Block)
					{
						return new BoundaryContainer(((Block)previous).getEndBoundaryPoint(), dotElement.getStartBoundaryPoint());
					}
					else if (editorKit.isEmptyBlockElement(previous))
					{
						return previous;
					}
				}
				BoundaryContainer range = editorKit.getEditableElementIterator().previous(dotElement.getStartBoundaryPoint(), EditableElementConfig.ALL);
				if (range != null)
				{
					return new BoundaryContainer(range.getEndBoundaryPoint(), dotElement.getStartBoundaryPoint());
				}
			}
		}
		return null;
	}

	final String getNextElementTemplate()
	{
		return (String)nextElementTemplate.getValue();
	}

	/**
	 * Create a paragraph collector for the editor kit.
	 *
	 * @return The paragraph collector.
	 */
	public final BlockFragmentCollector createParagraphCollector()
	{
		return (BlockFragmentCollector)paragraphCollector.clone();
	}

	/**
	 * Collect paragraphs.
	 *
	 * @param range the input range.
	 * @param paragraphs the list for the paragraphs.
	 * @param clear true to clear the paragraphs list.
	 * @see BlockFragmentCollector
	 */
	public void collectParagraphs(Range range, Collection paragraphs, boolean clear)
	{
		paragraphCollector.collect(range, paragraphs, clear);
	}

	/**
	 * Collect paragraphs.
	 *
	 * @param ranges the input ranges.
	 * @param paragraphs the list for the paragraphs.
	 * @param clear true to clear the paragraphs list.
	 * @see BlockFragmentCollector
	 */
	public void collectParagraphs(Range[] ranges, Collection paragraphs, boolean clear)
	{
		paragraphCollector.collect(ranges, paragraphs, clear);
	}

	/**
	 * Collect paragraph fragments.
	 * 
	 * @param range the input range.
	 * @param paragraphs the list for the paragraphs.
	 * @param clear true to clear the paragraphs list.
	 * @see BlockFragmentCollector
	 */
	public void collectParagraphsFragments(Range range, Collection paragraphs, boolean clear)
	{
		paragraphFragmentCollector.collect(range, paragraphs, clear);
	}

	/**
	 * Collect paragraph fragments.
	 * 
	 * @param ranges the input ranges.
	 * @param paragraphs the list for the paragraphs.
	 * @param clear true to clear the paragraphs list.
	 * @see BlockFragmentCollector
	 */
	public void collectParagraphsFragments(Range[] ranges, Collection paragraphs, boolean clear)
	{
		paragraphFragmentCollector.collect(ranges, paragraphs, clear);
	}

	final EmptyBlockCollector getEmptyBlockCollector()
	{
		if (emptyBlockCollector == null)
		{
			emptyBlockCollector = new EmptyBlockCollector(editorKit);
		}
		return emptyBlockCollector;
	}

	/**
	 * Creates and returns a block that surrounds a boundary point.
	 * 
	 * @param boundaryPoint the boundary point.
	 * @return The block object.
	 */
	public Block determineBlock(BoundaryPoint boundaryPoint)
	{
		Block result = new Block(editorKit);
		determineBlock(result, boundaryPoint);
		return result;
	}

	/**
	 * Creates and returns block that surrounds a boundary point (defined by a node and an offset).
	 * 
	 * @param node the node of the boundary point.
	 * @param offset the offset of the boundary point inside the node.
	 * @return The block object.
	 */
	public Block determineBlock(Node node, int offset)
	{
		Block result = new Block(editorKit);
		determineBlock(result, node, offset);
		return result;
	}

	/**
	 * Check if the given range is a paragraph, i.e. lies between block boundaries.
	 * 
	 * @param range the range.
	 * @return <code>true</code> if there is a paragraph. Otherwise <code>false</code>.
	 */
	public boolean isParagraph(Range range)
	{
		if (range != null && styledDocument != null)
		{
			Node startContainer = range.getStartContainer();
			int startOffset = range.getStartOffset();
			
			if (range.getCollapsed())
			{
				// Cursor is only valid if the leafes below each boundary
				// point are in blocks
				Node beforeStart = BoundaryPoint.getFirstNodeBefore(startContainer, startOffset);
				Node afterStart = BoundaryPoint.getFirstNodeAfter(startContainer, startOffset);
				if (beforeStart != null && afterStart != null && beforeStart != afterStart
						&& isBlockFlow(beforeStart, styledDocument.getComputedStyle(beforeStart))
						&& isBlockFlow(afterStart, styledDocument.getComputedStyle(afterStart)))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// A selection is a paragraph if its start enters and its end
				// leaves non-block content at block boundaries.
				Node beforeStart = BoundaryPoint.getFirstNodeBefore(startContainer, startOffset);
				Node afterStart = BoundaryPoint.getFirstNodeAfter(startContainer, startOffset);
				if (beforeStart != null && afterStart != null && beforeStart != afterStart
						&& isBlockFlow(beforeStart, styledDocument.getComputedStyle(beforeStart))
						&& !isBlockFlow(afterStart, styledDocument.getComputedStyle(afterStart)))
				{
					Node endContainer = range.getEndContainer();
					int endOffset = range.getEndOffset();
					Node beforeEnd = BoundaryPoint.getFirstNodeBefore(endContainer, endOffset);
					Node afterEnd = BoundaryPoint.getFirstNodeAfter(endContainer, endOffset);
					if (beforeEnd != null && afterEnd != null && beforeEnd != afterEnd
							&& !isBlockFlow(beforeEnd, styledDocument.getComputedStyle(beforeEnd))
							&& isBlockFlow(afterEnd, styledDocument.getComputedStyle(afterEnd)))
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else
				{
					return false;
				}
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Check if the given range spans from the end of one paragraph to the start of another.
	 * 
	 * @param range the range.
	 * @return <code>true</code> if there is a paragraph break. Otherwise <code>false</code>.
	 */
	public boolean isParagraphBreak(Range range)
	{
		if (range != null && !range.getCollapsed() && styledDocument != null)
		{
			Node startContainer = range.getStartContainer();
			int startOffset = range.getStartOffset();
			Node beforeStart = BoundaryPoint.getFirstNodeBefore(startContainer, startOffset);
			Node afterStart = BoundaryPoint.getFirstNodeAfter(startContainer, startOffset);
			if (beforeStart != null && afterStart != null && beforeStart != afterStart
					&& !isBlockFlow(beforeStart, styledDocument.getComputedStyle(beforeStart))
					&& isBlockFlow(afterStart, styledDocument.getComputedStyle(afterStart)))
			{
				Node endContainer = range.getEndContainer();
				int endOffset = range.getEndOffset();
				Node beforeEnd = BoundaryPoint.getFirstNodeBefore(endContainer, endOffset);
				Node afterEnd = BoundaryPoint.getFirstNodeAfter(endContainer, endOffset);
				if (beforeEnd != null && afterEnd != null && beforeEnd != afterEnd
						&& isBlockFlow(beforeEnd, styledDocument.getComputedStyle(beforeEnd))
						&& !isBlockFlow(afterEnd, styledDocument.getComputedStyle(afterEnd)))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Determines the block surrounding a given boundary point.
	 * 
	 * @param block the block object
	 * @param boundaryPoint the boundary point .
	 */
	public void determineBlock(Block block, BoundaryPoint boundaryPoint)
	{
		if (boundaryPoint != null)
		{
			determineBlock(block, boundaryPoint.getContainer(), boundaryPoint.getOffset());
		}
	}

	/**
	 * Determines the block surrounding a given boundary point (defined by a node and an offset).
	 * 
	 * @param block the block object
	 * @param node the node of the boundary point.
	 * @param offset the offset of the boundary point inside the node.
	 */
	public void determineBlock(Block block, Node node, int offset)
	{
		if (styledDocument != null)
		{
			BoundaryPoint blockStart = getPreviousBlockBoundary(node, offset, null, 0, boundaryPoint);

			if (blockStart != null)
			{
				block.setStartBoundaryPoint(blockStart);
			}

			BoundaryPoint blockEnd = getNextBlockBoundary(node, offset, null, 0, boundaryPoint);

			if (blockEnd != null)
			{
				block.setEndBoundaryPoint(blockEnd);
			}
			block.setStartForwards(true);
			block.setEndForwards(false);
		}

	}

	/**
	 * Searches the next boundary point that is not at a non-block element level.
	 * 
	 * @param node the start node .
	 * @param offset the offset within the node.
	 * @param limitContainer a limit container that defines a smallest possible boundary point, or <code>null</code>.
	 * @param limitOffset the limit offset.
	 * @param boundaryPoint the boundary point object that should be used. If it is <code>null</code>, a new one is
	 *            created. You get the boundary point object as return value.
	 * @return The boundary point that could be found at a non-block element level.
	 */
	public BoundaryPoint getNextBlockBoundary(Node node, int offset, Node limitContainer, int limitOffset, BoundaryPoint boundaryPoint)
	{
		treeWalker.initForwards(node, offset);

		Node limitNode = BoundaryPoint.getFirstNodeAfter(limitContainer, limitOffset);

		while (treeWalker.node != null && treeWalker.node != limitNode)
		{
			short nodeType = treeWalker.node.getNodeType();

			if (nodeType == Node.ELEMENT_NODE)
			{
				ComputedCSSStyleDeclaration style = styledDocument.getComputedStyle(treeWalker.node);

				switch (treeWalker.getLastDirection())
				{
					case TreeWalker.FIRST_CHILD:
						switch (classifyDisplay(treeWalker.node, style))
						{
							case (FLOW_NONE):
								break;

							case (FLOW_INLINE):
								break;

							case (FLOW_TRANSPARENT):
								if (limitContainer != null && DOMToolkit.hasAncestorNode(limitNode, treeWalker.node, true))
								{
									// search has reached limit -> stop
									return null;
								}
								else
								{
									treeWalker.next(TreeWalker.SKIP_CHILDREN);
									continue;
								}

							case (FLOW_BLOCK):
								{
									if (boundaryPoint == null)
									{
										boundaryPoint = new BoundaryPoint();
									}

									Node parent = treeWalker.node.getParentNode();
									boundaryPoint.setBoundaryPoint(parent, 0);
									return boundaryPoint;
								}
						}
						break;

					case TreeWalker.NEXT_SIBLING:
						switch (classifyDisplay(treeWalker.node, style))
						{
							case (FLOW_NONE):
								break;

							case (FLOW_INLINE):
								break;

							case (FLOW_TRANSPARENT):
								if (limitContainer != null && DOMToolkit.hasAncestorNode(limitNode, treeWalker.node, true))
								{
									// search has reached limit -> stop
									return null;
								}
								else
								{
									treeWalker.next(TreeWalker.SKIP_CHILDREN);
									continue;
								}

							case (FLOW_BLOCK):
								{
									if (boundaryPoint == null)
									{
										boundaryPoint = new BoundaryPoint();
									}
									Node parent = treeWalker.node.getParentNode();
									boundaryPoint.setBoundaryPoint(parent, DOMToolkit.indexOf(treeWalker.node));
									return boundaryPoint;
								}
						}
						break;

					case TreeWalker.INITIAL: // after an init at the end of a container: the container, as left
					case TreeWalker.PARENT_END:
						switch (classifyDisplay(treeWalker.node, style))
						{
							case (FLOW_NONE):
								break;

							case (FLOW_INLINE):
								break;

							case (FLOW_TRANSPARENT):
							case (FLOW_BLOCK):
								{
									if (boundaryPoint == null)
									{
										boundaryPoint = new BoundaryPoint();
									}

									boundaryPoint.setBoundaryPoint(treeWalker.node, DOMToolkit.getChildCount(treeWalker.node));
									return boundaryPoint;
								}
						}
						break;
				}
			}
			treeWalker.next(TreeWalker.DESCEND);
		}

		return null;
	}

	/**
	 * Searches the previous boundary point that is not at an non-block element level.
	 * 
	 * @param node the node.
	 * @param offset the offset.
	 * @param limitContainer the limit container.
	 * @param limitOffset the limit offset.
	 * @param boundaryPoint a boundary point to reuse or <code>null</code>.
	 * @return The boundary point or null.
	 */
	public BoundaryPoint getPreviousBlockBoundary(Node node, int offset, Node limitContainer, int limitOffset, BoundaryPoint boundaryPoint)
	{
		treeWalker.initBackwards(node, offset);

		Node limitNode = BoundaryPoint.getFirstNodeBefore(limitContainer, limitOffset);

		while (treeWalker.node != null && treeWalker.node != limitNode)
		{
			short nodeType = treeWalker.node.getNodeType();

			if (nodeType == Node.ELEMENT_NODE)
			{
				ComputedCSSStyleDeclaration style = styledDocument.getComputedStyle(treeWalker.node);

				switch (treeWalker.getLastDirection())
				{
					case TreeWalker.LAST_CHILD:
						switch (classifyDisplay(treeWalker.node, style))
						{
							case (FLOW_NONE):
								break;

							case (FLOW_INLINE):
								break;

							case (FLOW_TRANSPARENT):
								if (limitContainer != null && DOMToolkit.hasAncestorNode(limitNode, treeWalker.node, true))
								{
									// search has reached limit -> stop
									return null;
								}
								else
								{
									treeWalker.previous(TreeWalker.SKIP_CHILDREN);
									continue;
								}

							case (FLOW_BLOCK):
								{
									if (boundaryPoint == null)
									{
										boundaryPoint = new BoundaryPoint();
									}
									Node parent = treeWalker.node.getParentNode();
									boundaryPoint.setBoundaryPoint(parent, DOMToolkit.getChildCount(parent));
									return boundaryPoint;
								}
						}
						break;

					case TreeWalker.PREVIOUS_SIBLING:
						switch (classifyDisplay(treeWalker.node, style))
						{
							case (FLOW_NONE):
								break;

							case (FLOW_INLINE):
								break;

							case (FLOW_TRANSPARENT):
								if (limitContainer != null && DOMToolkit.hasAncestorNode(limitNode, treeWalker.node, true))
								{
									// search has reached limit -> stop
									return null;
								}
								else
								{
									treeWalker.previous(TreeWalker.SKIP_CHILDREN);
									continue;
								}

							case (FLOW_BLOCK):
								{
									if (boundaryPoint == null)
									{
										boundaryPoint = new BoundaryPoint();
									}
									Node parent = treeWalker.node.getParentNode();
									boundaryPoint.setBoundaryPoint(parent, DOMToolkit.indexOf(treeWalker.node) + 1);
									return boundaryPoint;
								}
						}
						break;

					case TreeWalker.INITIAL: // after an init at the start of a container: the container, as left at its start
					case TreeWalker.PARENT_START:
						switch (classifyDisplay(treeWalker.node, style))
						{
							case (FLOW_NONE):
								break;

							case (FLOW_INLINE):
								break;

							case (FLOW_TRANSPARENT):
							case (FLOW_BLOCK):
								{
									if (boundaryPoint == null)
									{
										boundaryPoint = new BoundaryPoint();
									}

									boundaryPoint.setBoundaryPoint(treeWalker.node, 0);
									return boundaryPoint;
								}
						}
						break;
				}
			}
			treeWalker.previous(TreeWalker.DESCEND);
		}

		return null;
	}

	private boolean isBlockFlow(Node node, ComputedCSSStyleDeclaration style)
	{
		switch (classifyDisplay(node, style))
		{
			case FLOW_BLOCK:
			case FLOW_TRANSPARENT:
				return true;
			default:
				return false;
		}

	}

	private int classifyDisplay(Node node, ComputedCSSStyleDeclaration style)
	{
		// Float are reconfigured elements and therefore - special
		short floatValue = style.getPropertyDeclarationSimple("float").getNumericalStringValue();
		if (floatValue == CSSPropertyConstants.CSS_LEFT_NUM || floatValue == CSSPropertyConstants.CSS_RIGHT_NUM)
		{
			return classifyByContainer(node, style);
		}

		// Positioned elements are special as well
		short positionValue = style.getPropertyDeclarationSimple("position").getNumericalStringValue();
		if (positionValue == CSSPropertyConstants.CSS_ABSOLUTE || positionValue == CSSPropertyConstants.CSS_FIXED)
		{
			return classifyByContainer(node, style);
		}

		// Analyze CSS
		short displayValue = style.getPropertyDeclarationSimple("display").getNumericalStringValue();
		switch (displayValue)
		{
			case CSSPropertyConstants.CSS_BLOCK:
			case CSSPropertyConstants.CSS_LIST_ITEM:
			case CSSPropertyConstants.CSS_TABLE:
			case CSSPropertyConstants.CSS_TABLE_HEADER_GROUP:
			case CSSPropertyConstants.CSS_TABLE_FOOTER_GROUP:
			case CSSPropertyConstants.CSS_TABLE_ROW:
			case CSSPropertyConstants.CSS_TABLE_ROW_GROUP:
			case CSSPropertyConstants.CSS_TABLE_COLUMN:
			case CSSPropertyConstants.CSS_TABLE_COLUMN_GROUP:
			case CSSPropertyConstants.CSS_TABLE_CELL:
			case CSSPropertyConstants.CSS_TABLE_CAPTION:
				return classifyByContainer(node, style);

			case CSSPropertyConstants.CSS_INLINE_BLOCK:
			case CSSPropertyConstants.CSS_INLINE_TABLE:
				return FLOW_TRANSPARENT;
		}

		// Analyze tags
		if (documentRootName != null)
		{
			String localName = DOMToolkit.getLocalName(node);
			if (documentRootName.equalsIgnoreCase(localName))
			{
				return FLOW_BLOCK;
			}
		}

		return FLOW_INLINE;
	}

	private int classifyByContainer(Node node, ComputedCSSStyleDeclaration style)
	{
		// Those are containers
		if (editorKit.getContainerToolkit().isContainer(node))
		{
			return FLOW_BLOCK;
		}

		ListToolkit listToolkit = editorKit.getListToolkit();
		if (listToolkit.isListItem(node) || listToolkit.isList(node))
		{
			return FLOW_BLOCK;
		}

		if (editorKit.getTableToolkit().isTable(node))
		{
			return FLOW_BLOCK;
		}

		if (ReplacedElementProperty.getClassString(style) != null)
		{
			return FLOW_INLINE;
		}
		else
		{
			// that should be something like <div>
			return FLOW_BLOCK;
		}

	}

	/**
	 * Searches for the next or previous block level leaf. Depending on the <code>previous</code> parameter
	 * {@link #getNextBlockLevelLeaf(Range)} or {@link #getPreviousBlockLevelLeaf(Range)} are invoked.
	 * 
	 * @param range A range as start point for the searching.
	 * @param previous <code>true</code> to search for the previous leaf, <code>false</code> to search for the next leaf.
	 * @return The range to the block level leaf or <code>null</code>.
	 */
	public BoundaryContainer getSiblingBlockLevelLeaf(Range range, boolean previous)
	{
		if (previous)
		{
			return getPreviousBlockLevelLeaf(range);
		}
		else
		{
			return getNextBlockLevelLeaf(range);
		}
	}

	/**
	 * Searches for the next block level leaf that starts after the given range and returns it.
	 *
	 * @param range A range as start point for the searching.
	 * @return The range to the block level leaf or <code>null</code>.
	 */
	public BoundaryContainer getNextBlockLevelLeaf(Range range)
	{
		if (range != null)
		{
			BoundaryContainer next = editorKit.getEditableElementIterator().next(range.getEndContainer(), range.getEndOffset(),
					EditableElementConfig.ALL);
			if (next != null)
			{
				if (editorKit.isEmptyBlockElement(next))
				{
					return next;
				}
				Block block = determineBlock(next.getEndContainer(), next.getEndOffset());
				if (!block.isEmpty())
				{
					return block;
				}
			}
		}
		return null;
	}

	/**
	 * Searches for the previous block level leaf that starts before the given range and returns it.
	 *
	 * @param range A range as start point for the searching.
	 * @return The range to the block level leaf or <code>null</code>.
	 */
	public BoundaryContainer getPreviousBlockLevelLeaf(Range range)
	{
		if (range != null)
		{
			BoundaryContainer previous = editorKit.getEditableElementIterator().previous(range.getStartContainer(), range.getStartOffset(),
					EditableElementConfig.ALL);
			if (previous != null)
			{
				if (editorKit.isEmptyBlockElement(previous))
				{
					return previous;
				}
				Block block = determineBlock(previous.getStartContainer(), previous.getStartOffset());
				if (!block.isEmpty())
				{
					return block;
				}
			}
		}
		return null;
	}

	/**
	 * This function returns true, if the given boundary point address the given border of the given block range.
	 *
	 * @param range the block
	 * @param boundaryPoint the boundary point to test
	 * @param border false is the first area of the block and true is the last area.
	 */
	public final boolean isBorderPosition(Range range, BoundaryPoint boundaryPoint, boolean border)
	{
		if (border)
		{
			return isLastPosition(range, boundaryPoint);
		}
		else
		{
			return isFirstPosition(range, boundaryPoint);
		}
	}

	/**
	 * This function returns true, if given boundary point is the first one in the block.
	 *
	 * @param boundaryPoint the boundary point to test
	 */
	public final boolean isFirstPosition(Range range, BoundaryPoint boundaryPoint)
	{
		if (range != null && boundaryPoint != null)
		{
			if (range instanceof Block)
			{
				Block block = (Block)range;
				BoundaryPoint start = block.getStartBoundaryPoint();
				BoundaryContainer firstEditableElement = block.getFirstEditableElement();
				return start != null && firstEditableElement != null
						&& RangeToolkit.contains(block.getStartContainer(), block.getStartOffset(), firstEditableElement.getStartContainer(),
								firstEditableElement.getStartOffset(), boundaryPoint.getContainer(), boundaryPoint.getOffset());
			}
			else if (editorKit.isEmptyBlockElement(range))
			{
				return boundaryPoint.isForwards();
			}
		}
		return false;
	}

	/**
	 * This function returns true, if the given boundary point is a the last position of the block.
	 *
	 * @param boundaryPoint the boundary point to test
	 */
	public final boolean isLastPosition(Range range, BoundaryPoint boundaryPoint)
	{
		if (range != null && boundaryPoint != null)
		{
			if (range instanceof Block)
			{
				Block block = (Block)range;
				if (block.getSingleNBSP() != null)
				{
					return true;
				}
				BoundaryContainer lineBreakNBSP = block.getLineBreakNBSP();
				if (lineBreakNBSP != null)
				{
					return RangeToolkit.contains(lineBreakNBSP.getStartContainer(), lineBreakNBSP.getStartOffset(), block.getEndContainer(), block
							.getEndOffset(), boundaryPoint.getContainer(), boundaryPoint.getOffset());
				}
				BoundaryContainer lastEditableElement = block.getLastEditableElement();
				if (lastEditableElement != null)
				{
					return RangeToolkit.contains(lastEditableElement.getEndContainer(), lastEditableElement.getEndOffset(), block.getEndContainer(),
							block.getEndOffset(), boundaryPoint.getContainer(), boundaryPoint.getOffset());
				}
			}
			else if (editorKit.isEmptyBlockElement(range))
			{
				return !boundaryPoint.isForwards();
			}
		}
		return false;
	}

	/**
	 * Returns the container that is the common parent for the given range, so the parent of all nodes in that range.
	 * 
	 * @param range the range, which makes up a paragraph.
	 * @return The paragraph container or <code>null</code>, if the range is <code>null</code>.
	 */
	public Node getParagraphContainer(Range range)
	{
		if (range != null)
		{
			return range.getCommonAncestorContainer();
		}
		return null;
	}

	/**
	 * Returns the parent node of a range representing a paragraph.
	 * 
	 * @param range the range, which makes up a paragraph.
	 * @return The paragraph parent or <code>null</code>, if none is found.
	 */
	public Node getParagraphParent(Range range)
	{
		return editorKit.getBlockLevelIterator().getParentNode(range);
	}

	/**
	 * Finds a parent element of the given paragraph, which exactly spans the paragraph and returns it. If there is no
	 * single paragraph element, this method returns <code>null</code>.
	 *
	 * @param range the paragraph range.
	 * @return The parent element of the paragraph or <code>null</code>.
	 */
	public Element getParagraphElement(Range range)
	{
		if (range != null)
		{
			Node startContainer = range.getStartContainer();
			if (startContainer != null && startContainer == range.getEndContainer() && startContainer.getNodeType() == Node.ELEMENT_NODE
					&& range.getStartOffset() == 0 && range.getEndOffset() == DOMToolkit.getChildCount(startContainer))
			{
				return (Element)startContainer;
			}
		}
		return null;
	}

	/**
	 * Returns true, if the given block range is a anonymous.
	 *
	 * @param range the block range to test
	 * @return true, if the given block range is a anonymous.
	 */
	public boolean isAnonymous(Range range)
	{
		Element paragraphElement = getParagraphElement(range);
		return paragraphElement == null || paragraphElement == getEditRoot(range);
	}

	/**
	 * Returns the root element of the given editable range.
	 * 
	 * @param range the range.
	 * @return The root element.
	 */
	public Node getEditRoot(Range range)
	{
		return editorKit.getBlockLevelIterator().getAncestorNode(range, BlockLevelConfig.EDIT_ROOTS);
	}

	/**
	 * Returns the "inherent" paragraph appearance of this block, depending on the context the block is used in. For
	 * example, list items will require the paragraph node to appear as an anonymous paragraph, while the list item
	 * itself is treated as an visible paragraph in the user interface.<br>
	 * Returns either {@link #APPEARANCE_UNDEFINED} if the block does not represent a paragraph, or one of
	 * {@link #APPEARANCE_ANONYMOUS} and {@link #APPEARANCE_ELEMENT}.
	 * 
	 * @param paragraphContainer the container of a paragraph.
	 * @return The appearance of the paragraph or {@link #APPEARANCE_UNDEFINED}.
	 */
	public int getDefaultParagraphAppearance(Node paragraphContainer)
	{
		if (editorKit.getBlockLevelIterator().isSpecifiedNode(paragraphContainer, BlockLevelConfig.EDIT_ROOTS))
		{
			if (editorKit.hasDocumentRootName(paragraphContainer))
			{
				return APPEARANCE_ELEMENT;
			}
			else if (!editorKit.getListToolkit().isListItem(paragraphContainer) && !editorKit.getTableToolkit().isTableCell(paragraphContainer)
					&& !editorKit.getTableToolkit().isTableCaption(paragraphContainer))
			{
				return APPEARANCE_ELEMENT;
			}
			else
			{
				return APPEARANCE_ANONYMOUS;
			}
		}
		else
		{
			return APPEARANCE_UNDEFINED;
		}
	}

	/**
	 * Searches the first editable element in the given range and returns a range around it.<br>
	 * Please note that if there is no editable elements or the range is <code>null</code>, <code>null</code> is
	 * returned.
	 *
	 * @param range the range in which must be searched for editable elements.
	 * @return The first editable element or <code>null</code>.
	 */
	public BoundaryContainer getFirstEditableElement(Range range)
	{
		if (range != null)
		{
			return getNextEditableElement(range, range.getStartContainer(), range.getStartOffset());
		}
		else
		{
			return null;
		}
	}

	/**
	 * Searches the last editable element in the given range and returns a range around it.<br>
	 * Please note that if there is no editable elements or the range is <code>null</code>, <code>null</code> is
	 * returned.
	 *
	 * @param range the range in which must be searched for editable elements.
	 * @return The last editable element or <code>null</code>.
	 */
	public BoundaryContainer getLastEditableElement(Range range)
	{
		if (range != null)
		{
			return getPreviousEditableElement(range, range.getEndContainer(), range.getEndOffset());
		}
		else
		{
			return null;
		}
	}

	/**
	 * Searches the next editable element in the given range and returns a range around it.<br>
	 * Please note that if there is no editable elements or the range is <code>null</code>, <code>null</code> is
	 * returned.
	 *
	 * @param range the range in which must be searched for editable elements.
	 * @param node the node, in which the search shall start.
	 * @param offset the offset inside the node.
	 * @return The next editable element or <code>null</code>.
	 */
	public BoundaryContainer getNextEditableElement(Range range, Node node, int offset)
	{
		if (range != null)
		{
			return editorKit.getEditableElementIterator().next(node, offset, EditableElementConfig.ALL, null, range.getEndContainer(),
					range.getEndOffset());
		}
		else
		{
			return null;
		}
	}

	/**
	 * Searches the previous editable element in the given range and returns a range around it.<br>
	 * Please note that <code>null</code> is returned, if there are no editable elements or the range is
	 * <code>null</code>.
	 *
	 * @param range the range in which must be searched for editable elements.
	 * @param node the node, in which the search shall start.
	 * @param offset the offset inside the node.
	 * @return The previous editable element or <code>null</code>.
	 */
	public BoundaryContainer getPreviousEditableElement(Range range, Node node, int offset)
	{
		if (range != null)
		{
			return editorKit.getEditableElementIterator().previous(node, offset, EditableElementConfig.ALL, null, range.getStartContainer(),
					range.getStartOffset());
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns the only editable element of the range if it is a NBSP, or <code>null</code> otherwise.
	 * 
	 * @param range the range.
	 * @return The only editable element, or <code>null</code>.
	 */
	public BoundaryContainer getSingleNBSP(Range range)
	{
		BoundaryContainer firstEditableElement = getFirstEditableElement(range);
		if (editorKit.getInlineToolkit().isNBSP(firstEditableElement)
				&& getNextEditableElement(range, firstEditableElement.getEndContainer(), firstEditableElement.getEndOffset()) == null)
		{
			return firstEditableElement;
		}
		return null;
	}

	/**
	 * Returns <code>true</code> if this block is a single NBSP block, i.e. getSingleNBSP() does not return
	 * <code>null</code>.
	 * 
	 * @param range the range.
	 * @return <code>true</code> if the block contains only a single NBSP char.
	 */
	public boolean isSingleNBSP(Range range)
	{
		return getSingleNBSP(range) != null;
	}

	/**
	 * Returns <code>true</code> if the given range has no editable elements and no replaced elements inside.
	 * 
	 * @param range the range.
	 * @return <code>true</code> if the range is empty.
	 */
	public boolean isEmpty(Range range)
	{
		if (range != null)
		{
			if (range.getCollapsed())
			{
				return true;
			}
			else if (getFirstEditableElement(range) == null)
			{
				if (RangeToolkit.isFragment(range))
				{
					Node startContainer = range.getStartContainer();
					int from = range.getStartOffset();
					int to = range.getEndOffset();
					if (to > from)
					{
						Node start = DOMToolkit.getChild(startContainer, from);
						Node end = DOMToolkit.getChild(startContainer, to);
						while (start != null && start != end)
						{
							if (containsReplacedElement(start))
							{
								return false;
							}
							start = start.getNextSibling();
						}
					}
					return true;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if a node contains a replaced element.
	 * 
	 * @param node a node.
	 * @return <code>true</code> if the subtree of the node contains a replaced element.
	 */
	private boolean containsReplacedElement(Node node)
	{
		if (editorKit.isReplacedElement(node))
		{
			return true;
		}
		else
		{
			Node child = node.getFirstChild();
			while (child != null)
			{
				if (containsReplacedElement(child))
				{
					return true;
				}
				child = child.getNextSibling();
			}
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if the given range contains an editable element with visible content.
	 *
	 * @param range the range of the paragraph, which can also be an anonymous paragraph.
	 * @return <code>true</code> if the range contains inline content.
	 */
	public boolean hasInlineContent(Range range)
	{
		if (range != null)
		{
			if (!range.getCollapsed())
			{
				BoundaryContainer editable = getFirstEditableElement(range);
				while (editable != null)
				{
					if (hasVisibleContent(editable))
					{
						return true;
					}
					editable = getNextEditableElement(range, editable.getEndContainer(), editable.getEndOffset());
				}
			}
		}
		return false;
	}

	/**
	 * Checks if a range has visible content. This methods excludes the case when range is a text fragment whose content
	 * consists only of ASCII whitespace chars, i.e. spaces (U+0020), tabs (U+0009), line feeds (U+000A), line
	 * tabulations (U+000B), form feeds (U+000C), or carriage returns (U+000D).
	 *
	 * @param range the range.
	 * @return <code>true</code> if the range contains visible content.
	 */
	private final boolean hasVisibleContent(Range range)
	{
		String content = RangeToolkit.getTextOrCDATAFragmentContent(range);
		if (content != null)
		{
			for (int i = content.length() - 1; i >= 0; i--)
			{
				switch (content.charAt(i))
				{
					case '\u0020':
					case '\u0009':
					case '\n':
					case '\u000B':
					case '\u000C':
					case '\r':
						continue;
					default:
						return true;
				}
			}
			return false;
		}
		else
		{
			return RangeToolkit.isSingleNodeFragment(range) || RangeToolkit.isNodeHeadFragment(range) || RangeToolkit.isNodeTailFragment(range);
		}
	}

	/**
	 * Checks if the last editable element inside a paragraph is a NBSP character preceded by a line break element and
	 * returns it if that's the case.
	 * 
	 * @param range the paragraph.
	 * @return The NBSP character, or <code>null</code>.
	 */
	public BoundaryContainer getLineBreakNBSP(Range range)
	{
		if (range != null && !range.getCollapsed())
		{
			BoundaryContainer editable = getLastEditableElement(range);
			if (editorKit.getInlineToolkit().isNBSP(editable)
					&& editorKit.isLineBreakElement(getPreviousEditableElement(range, editable.getStartContainer(), editable.getStartOffset())))
			{
				return editable;
			}
		}
		return null;
	}

	/**
	 * Searches the next paragraph.
	 *
	 * @param range the paragraph from which the search starts.
	 * @param containerLimit the container till which the range shall be enhanced.
	 * @param offsetLimit the offset inside the limit container.
	 * @return The next paragraph range or <code>null</code>.
	 */
	public BoundaryContainer iterateNextParagraph(Range range, Node containerLimit, int offsetLimit)
	{
		if (range != null)
		{
			BoundaryContainer editable = editorKit.getEditableElementIterator().next(range.getEndContainer(), range.getEndOffset(),
					EditableElementConfig.INLINE_ONLY, null, containerLimit, offsetLimit);
			if (editable != null)
			{
				return determineBlock(editable.getEndContainer(), editable.getEndOffset());
			}
		}
		return null;
	}

	/**
	 * Searches the previous paragraph.
	 *
	 * @param range the paragraph from which the search starts.
	 * @param containerLimit the container till which the range shall be enhanced.
	 * @param offsetLimit the offset inside the limit container.
	 * @return The previous paragraph range or <code>null</code>.
	 */
	public BoundaryContainer iteratePreviousParagraph(Range range, Node containerLimit, int offsetLimit)
	{
		if (range != null)
		{
			BoundaryContainer editable = editorKit.getEditableElementIterator().previous(range.getStartContainer(), range.getStartOffset(),
					EditableElementConfig.INLINE_ONLY, null, containerLimit, offsetLimit);
			if (editable != null)
			{
				return determineBlock(editable.getStartContainer(), editable.getStartOffset());
			}
		}
		return null;
	}

	void notifyParagraphListChanged(List paragraphs)
	{
		firePropertyChange(CURRENT_PARAGRAPHS_PROPERTY_NAME, null, paragraphs);
	}

	String getDocumentRootName()
	{
		if (editorKit != null)
		{
			MarkupLanguageConfig markupLanguageConfig = editorKit.getMarkupLanguageConfig();
			if (markupLanguageConfig != null)
			{
				return markupLanguageConfig.getRootElement();
			}
		}
		return null;
	}

	CSSStyledDocument getStyledDocument()
	{
		if (editorKit != null)
		{
			return editorKit.getStyledDocument();
		}
		else
		{
			return null;
		}
	}

	final class EditorKitListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			documentRootName = getDocumentRootName();
		}

	}

	final class StyledDocumentListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			styledDocument = getStyledDocument();
		}
	}

	final class ParagraphElementList extends AbstractCaretElementList
	{

		protected void collectForSelection(Caret caret, List paragraphs)
		{
			collectParagraphs(caret.getSelectionList(), paragraphs, false);
		}

		protected void collectForDot(Caret caret, List elements)
		{
			collectParagraphs(caret.getDotElement(), elements, false);
		}

		protected void listChanged(List currentList)
		{
			notifyParagraphListChanged(currentList);
		}

	}

	final class NextElementTemplate extends AbstractCaretProperty
	{

		protected void valueChanged(Object oldValue, Object newValue)
		{
		}

		protected Object getPropertyForDot(Caret caret)
		{
			BoundaryPoint dot = caret.getDot();
			Block dotBlock = caret.getDotBlock();
			if (dot != null && dotBlock != null && dotBlock.isLastPosition(dot)
					&& (dotBlock.getListItem() == null || !dotBlock.isFirstInEditRoot()))
			{
				String value = getInheritedStyleValue(dotBlock.getBlockContainer(), "-ro-next-element-template");
				if (StringToolkit.hasContent(value) && !value.equalsIgnoreCase("none"))
				{
					return value;
				}
			}
			return null;
		}

		private final String getInheritedStyleValue(Node e, String propertyName)
		{
			if (e != null && propertyName != null)
			{
				CSSStyledDocument styledDocument = editorKit.getStyledDocument();
				if (styledDocument != null)
				{
					ComputedCSSStyleDeclaration style = styledDocument.getComputedStyle(e);
					if (style != null)
					{
						PropertyInterface inheritedProperty = style.getPropertyDeclarationInherited(propertyName);
						if (inheritedProperty != null)
						{
							CSSValueImpl value = inheritedProperty.getValue();
							if (value != null)
							{
								return value.getStringValue();
							}
						}
					}
				}
			}
			return null;
		}
	}

	final class EmptyBlockElementList extends AbstractCaretElementList
	{

		protected void collectForDot(Caret caret, List elements)
		{
			BoundaryContainer dotElement = caret.getDotElement();
			if (editorKit.isEmptyBlockElement(dotElement))
			{
				elements.add(dotElement);
			}
		}

		protected void collectForSelection(Caret caret, List elements)
		{
			getEmptyBlockCollector().collect(caret.getSelectionList(), false, elements, false, null);
		}

		protected void listChanged(List currentList)
		{
		}

	}

	public static class InsertParagraphBreakAction extends InsertionAction
	{
		public InsertParagraphBreakAction(String id, boolean editing, XMLEditorKit editorKit, String name)
		{
			super(id, editing, editorKit, name);
			setFormatUpdateEnabled(false);
		}

		protected void actionPerformedImpl(ActionEvent e)
		{
			XMLEditorKit editorKit = getEditorKit();
			Caret caret = getCaret();
			if (editorKit != null && caret != null)
			{
				BoundaryContainer paragraph = caret.getDotElement();

				boolean newParagraph = editorKit.isRestrictedElement(paragraph, true, RestrictionSet.NO_INSERTION)
						|| editorKit.isRestrictedElement(paragraph, false, RestrictionSet.NO_DELETION);

				Insertion insertion = getInsertion();
				insertion.setCaretUpdate(getCaretUpdate(editorKit, caret, paragraph));
				insertNode(createBreakNode(caret.getDotBlock(), newParagraph), "New Paragraph");
			}
		}

		public int getCaretUpdate(XMLEditorKit editorKit, Caret caret, BoundaryContainer paragraph)
		{
			if (editorKit.isEmptyBlockElement(paragraph) && !caret.getDot().isForwards())
			{
				return 2;
			}
			else
			{
				return 5;
			}
		}

		private Node createBreakNode(Block dotBlock, boolean newParagraph)
		{
			XMLEditorKit editorKit = getEditorKit();
			if (newParagraph)
			{
				return editorKit.createDefaultParagraph();
			}
			else
			{
				return editorKit.cloneParagraph(dotBlock, null, true, true);
			}
		}

	}

	public static class DeleteNextParagraphBreakAction extends DefaultXMLAction
	{
		public DeleteNextParagraphBreakAction(String id, boolean editing, XMLEditorKit editorKit, String name)
		{
			super(id, editing, editorKit, name, 39);
		}

		protected void actionPerformedImpl(ActionEvent e)
		{
			XMLEditorKit editorKit = getEditorKit();
			if (editorKit != null)
			{
				Range nextParagraph = editorKit.getBlockToolkit().getNextParagraphBreakByCaret();
				if (nextParagraph != null)
				{
					Deletion deletion = new Deletion(editorKit);
					deletion.setRange(nextParagraph);
					deletion.setCaretUpdate(3);
					deletion.setRecorderByChangeToolkit();
					deletion.perform();
				}
			}
		}
	}

	public static class DeletePreviousParagraphBreakAction extends DefaultXMLAction
	{
		public DeletePreviousParagraphBreakAction(String id, boolean editing, XMLEditorKit editorKit, String name)
		{
			super(id, editing, editorKit, name, 39);
		}

		protected void actionPerformedImpl(ActionEvent e)
		{
			XMLEditorKit editorKit = getEditorKit();
			if (editorKit != null)
			{
				Range previousParagraph = editorKit.getBlockToolkit().getPreviousParagraphBreakByCaret();
				if (previousParagraph != null)
				{
					Deletion deletion = new Deletion(editorKit);
					deletion.setRange(previousParagraph);
					deletion.setRecorderByChangeToolkit();
					deletion.perform();
				}
			}
		}
	}

	public static class DeleteParagraphAction extends DefaultXMLAction
	{
		public DeleteParagraphAction(String id, boolean editing, XMLEditorKit editorKit, String name)
		{
			super(id, editing, editorKit, name, 39);
		}

		protected void actionPerformedImpl(ActionEvent e)
		{
			XMLEditorKit editorKit = getEditorKit();
			if (editorKit != null)
			{
				Deletion deletion = new Deletion(editorKit);
				deletion.setRangeListByElementList(editorKit.getBlockToolkit().getParagraphs());
				deletion.setRecorderByChangeToolkit();
				deletion.perform();
			}
		}
	}

	public static class InsertNextElementTemplateAction extends InsertionAction
	{
		public InsertNextElementTemplateAction(String id, boolean editing, XMLEditorKit editorKit, String name)
		{
			super(id, editing, editorKit, name);
		}

		protected void init()
		{
			super.init();
			Insertion insertion = getInsertion();
			insertion.setApplyInlineFormats(false);
			insertion.setCaretUpdate(new TemplateCaretUpdate());
		}

		protected void actionPerformedImpl(ActionEvent e)
		{
			XMLEditorKit editorKit = getEditorKit();
			Caret caret = getCaret();
			if (editorKit != null && caret != null)
			{
				Node paragraph = editorKit.cloneParagraph(caret.getDotBlock(), null, true, true);
				Node templateNode = buildTemplateNode(editorKit.getBlockToolkit().getNextElementTemplate(), paragraph);
				if (templateNode != null)
				{
					Insertion insertion = getInsertion();
					insertion.setNode(templateNode);
					insertion.perform();
				}
			}
		}

		private Node buildTemplateNode(String template, Node paragraph)
		{
			try
			{
				if (!StringToolkit.hasContent(template))
				{
					return null;
				}
				XMLSource inputSource = new XMLSource();
				inputSource.setDocument(template);
				XMLProcessor processor = new XMLProcessor();
				processor.setDocumentType(XMLContainer.DOCUMENT_TYPE_XHTML);

				XMLContainer result = processor.process(inputSource);
				if (result == null)
				{
					return null;
				}
				Document resultDocument = result.getDocument();
				if (resultDocument == null)
				{
					return null;
				}
				Document document = getEditorKit().getDocument();
				DOMToolkit.changeNamespace(resultDocument, document.getDocumentElement().getNamespaceURI(), resultDocument.getDocumentElement()
						.getNamespaceURI(), true);
				Node body = getTemplateBody(result.getDocument());
				return assembleFragment(body, document, paragraph);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			return null;
		}

		private Node getTemplateBody(Document document)
		{
			if (document != null)
			{
				Node body = XHTMLToolkit.getBody(document);
				if (body != null)
				{
					return body;
				}
				else
				{
					return document.getDocumentElement();
				}
			}
			return null;
		}

		private DocumentFragment assembleFragment(Node body, Document document, Node paragraph)
		{
			if (body != null && document != null)
			{
				DocumentFragment fragment = document.createDocumentFragment();
				fragment.appendChild(paragraph);
				Node child = body.getFirstChild();
				while (child != null)
				{
					fragment.appendChild(document.importNode(child, true));
					child = child.getNextSibling();
				}
				return fragment;
			}
			return null;
		}

	}

	/**
	 * Inserts an empty paragraph into the document at the start or the end of the nearest block level ancestor of the
	 * caret that matches the context of this action.<br>
	 * If the caret is currently inside a space-only paragraph and the target container differs from that paragraph,
	 * that space-only paragraph is deleted before the insertion actually happens.
	 */
	public static class InsertParagraphAction extends InsertionAction
	{

		public static final int CONTEXT_BLOCK = 0;

		public static final int CONTEXT_CONTAINER = 1;

		public static final int CONTEXT_LIST = 2;

		public static final int CONTEXT_TABLE = 3;

		public static final int CONTEXT_STRUCTURE_ROOTS = 4;

		private final int contextType;

		private final boolean insertAtEnd;

		public InsertParagraphAction(String id, boolean editing, XMLEditorKit editorKit, String name, int contextType, boolean insertAtEnd)
		{
			super(id, editing, editorKit, name);
			this.contextType = contextType;
			this.insertAtEnd = insertAtEnd;
		}

		protected void actionPerformedImpl(ActionEvent e)
		{
			BoundaryContainer range = getTargetContainer();
			BoundaryContainer parent = findParagraphAncestor(range);
			if (parent != null)
			{
				BoundaryPoint position = getInsertPoint(parent);

				// kill the space-only paragraph container
				if ((range instanceof Block) && !range.equals(parent))
				{
					Block block = (Block)range;
					if (!block.isSpaceOnly())
					{
						// nothing to be done
					}
					else
					{
						ArrayList killRanges = new ArrayList();
						killRanges.add(position);
						Deletion del = new Deletion(getEditorKit());
						del.setRange(block.getBlockRange());
						del.setRecorderByChangeToolkit();
						del.setBoundaryContainerList(killRanges);
						del.perform();
					}
				}
				Insertion insertion = getInsertion();
				insertion.setPosition(position);
				insertion.setNode(getEditorKit().createEmptyDefaultParagraph(parent.getCommonAncestorContainer()));
				insertion.setApplyInlineFormats(true);
				insertion.setCaretUpdate(InsertionCaretUpdate.FIRST_EDITABLE);
				insertion.setRecorderByChangeToolkit();
				insertion.perform();
			}
		}

		/**
		 * Returns the block container which is currently the target of the insertion.
		 * 
		 * @return The target as range.
		 */
		private BoundaryContainer getTargetContainer()
		{
			Caret caret = getCaret();
			if (caret != null)
			{
				if (caret.hasSelection())
				{
					BoundaryContainer selection = caret.getSelection();
					if (selection != null)
					{
						Node container = selection.getSingleNodeFragmentNode();
						if (getEditorKit().isEmptyBlockElement(container))
						{
							return selection;
						}
					}
				}
				else if (caret.hasDot())
				{
					return caret.getDotElement();
				}
			}
			return null;
		}

		/**
		 * Searches a block level ancestor of the entry range and returns the range.<br>
		 * The type of findings is defined by the context.
		 *
		 * @param entry the entry point for the search.
		 * @return the ancestor of <code>entry</code> that matches the context constraints defined by this action, or
		 *         <code>null</code> if none.
		 */
		private BoundaryContainer findParagraphAncestor(BoundaryContainer entry)
		{
			BlockLevelIterator iterator = getEditorKit().getBlockLevelIterator();
			BlockLevelConfig config = getBlockLevelConfig();
			BoundaryContainer ancestor = entry;
			while (ancestor != null)
			{
				if (iterator.isSpecifiedElement(ancestor, config) && canInsertInParent(ancestor))
				{
					return ancestor;
				}
				ancestor = iterator.getAncestor(ancestor, config);
			}
			return null;
		}

		private BlockLevelConfig getBlockLevelConfig()
		{
			switch (contextType)
			{
				case CONTEXT_BLOCK:
					return BlockLevelConfig.PARAGRAPHS;

				case CONTEXT_CONTAINER:
					return BlockLevelConfig.CONTAINERS;

				case CONTEXT_LIST:
					return BlockLevelConfig.LISTS;

				case CONTEXT_TABLE:
					return BlockLevelConfig.TABLES;

				case CONTEXT_STRUCTURE_ROOTS:
					return BlockLevelConfig.STRUCTURE_ROOTS;

				default:
					return null;
			}
		}

		private boolean canInsertInParent(Range aParagraph)
		{
			XMLEditorKit editorKit = getEditorKit();
			Node ancestor = editorKit.getBlockLevelIterator().getParentNode(aParagraph);
			if (ancestor != null)
			{
				return !editorKit.isRestrictedNode(ancestor, true, RestrictionSet.NO_INSERTION);
			}
			else
			{
				return false;
			}
		}

		/**
		 * Returns the boundary point where the paragraph shall be inserted. The implementation returns the end position
		 * of the block if <code>insertAtEnd</code> property is set to <code>true</code>, the start position otherwise.
		 * 
		 * @param ancestor the ancestor, in the range of which to insert the paragraph.
		 * @return The insertion boundary point.
		 */
		private BoundaryPoint getInsertPoint(BoundaryContainer ancestor)
		{
			if (ancestor instanceof Block)
			{
				Block block = (Block)ancestor;
				if (insertAtEnd)
				{
					return block.getEndPosition();
				}
				else
				{
					return block.getStartPosition();
				}
			}
			else if (ancestor != null)
			{
				return insertAtEnd ? BoundaryPoint.createAfter(ancestor.getSingleNodeFragmentNode()) : BoundaryPoint.createBefore(ancestor.getSingleNodeFragmentNode());
			}
			else
			{
				return null;
			}
		}

	}

	public static class BlockFormattingAction extends FormattingAction
	{
		private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

		public BlockFormattingAction(String id, boolean editing, XMLEditorKit editorKit, String name, Format value, Format inverted,
				boolean visibleProperty)
		{
			super(id, editing, editorKit, name, value, inverted, visibleProperty, new BlockFormattingOperation(), editorKit.getBlockToolkit()
					.getParagraphs());
			getFormatting().setRecorder(editorKit.getChangeToolkit().getRecorder());
			editabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(editabilityRequirement);
		}

		public void init()
		{
			super.init();
			editabilityRequirement.setElementList(getBlockToolkit().getParagraphs());
		}

		public void release()
		{
			super.release();
			editabilityRequirement.setElementList(null);
		}
	}

	public static class BlockFormatIterationAction extends FormatIterationAction
	{
		private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

		public BlockFormatIterationAction(String id, boolean editing, XMLEditorKit editorKit, String name, Format value,
				FormatIterator iterator)
		{
			super(id, editing, editorKit, name, value, iterator, new BlockFormattingOperation(), editorKit.getBlockToolkit().getParagraphs());
			getFormatting().setRecorder(editorKit.getChangeToolkit().getRecorder());
			editabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(editabilityRequirement);
		}

		public void init()
		{
			super.init();
			editabilityRequirement.setElementList(getBlockToolkit().getParagraphs());
		}

		public void release()
		{
			super.release();
			editabilityRequirement.setElementList(null);
		}
	}

	public static class EmptyBlockFormattingAction extends FormattingAction
	{
		private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

		public EmptyBlockFormattingAction(String id, boolean editing, XMLEditorKit editorKit, String name, Format value, Format inverted,
				boolean visibleProperty)
		{
			super(id, editing, editorKit, name, value, inverted, visibleProperty, new EmptyBlockFormatting(), editorKit.getBlockToolkit()
					.getEmptyBlocks());
			getFormatting().setRecorder(editorKit.getChangeToolkit().getRecorder());
			editabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(editabilityRequirement);
		}

		public void init()
		{
			super.init();
			editabilityRequirement.setElementList(getBlockToolkit().getEmptyBlocks());
		}

		public void release()
		{
			super.release();
			editabilityRequirement.setElementList(null);
		}
	}

	public static class EmptyBlockFormatIterationAction extends FormatIterationAction
	{
		private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

		public EmptyBlockFormatIterationAction(String id, boolean editing, XMLEditorKit editorKit, String name, Format value,
				FormatIterator iterator)
		{
			super(id, editing, editorKit, name, value, iterator, new EmptyBlockFormatting(), editorKit.getBlockToolkit().getEmptyBlocks());
			getFormatting().setRecorder(editorKit.getChangeToolkit().getRecorder());
			editabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(editabilityRequirement);
		}

		public void init()
		{
			super.init();
			editabilityRequirement.setElementList(getBlockToolkit().getEmptyBlocks());
		}

		public void release()
		{
			super.release();
			editabilityRequirement.setElementList(null);
		}
	}

	public final static class InsertParagraphBreakDotHandler extends ContextHandler
	{
		private XMLEditorKit editorKit;

		public InsertParagraphBreakDotHandler(XMLEditorKit editorKit)
		{
			this.editorKit = editorKit;
		}

		public boolean handle()
		{
			if (editorKit.getCaret().hasDot())
			{
				editorKit.invokeAction("insert-paragraph-break");
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	public final static class DeleteNextParagraphBreakDotHandler extends ContextHandler
	{
		private XMLEditorKit editorKit;

		public DeleteNextParagraphBreakDotHandler(XMLEditorKit editorKit)
		{
			this.editorKit = editorKit;
		}

		public boolean handle()
		{
			if (editorKit.getCaret().hasDotOnly() && editorKit.getInlineToolkit().getNextInlineElementByCaret() == null
					&& editorKit.getBlockToolkit().getNextParagraphBreakByCaret() != null)
			{
				editorKit.invokeAction("delete-next-paragraph-break");
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	public final static class DeletePreviousParagraphBreakDotHandler extends ContextHandler
	{
		private XMLEditorKit editorKit;

		public DeletePreviousParagraphBreakDotHandler(XMLEditorKit editorKit)
		{
			this.editorKit = editorKit;
		}

		public boolean handle()
		{
			if (editorKit.getCaret().hasDotOnly() && editorKit.getInlineToolkit().getPreviousInlineElementByCaret() == null
					&& editorKit.getBlockToolkit().getPreviousParagraphBreakByCaret() != null)
			{
				editorKit.invokeAction("delete-previous-paragraph-break");
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	public final static class InsertNextElementTemplateDotHandler extends ContextHandler
	{
		private XMLEditorKit editorKit;

		public InsertNextElementTemplateDotHandler(XMLEditorKit editorKit)
		{
			this.editorKit = editorKit;
		}

		public boolean handle()
		{
			if (editorKit.getBlockToolkit().getNextElementTemplate() != null)
			{
				editorKit.invokeAction("insert-next-element-template");
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	public static class ParagraphHandler implements ElementHandler, ElementFragmentHandler
	{
		private XMLEditorKit editorKit;

		private boolean skipAnonymous;

		private boolean skipSpaceOnly;

		private boolean invert;

		public ParagraphHandler(XMLEditorKit editorKit, boolean skipAnonymous, boolean skipSpaceOnly, boolean invert)
		{
			this.editorKit = editorKit;
			this.skipAnonymous = skipAnonymous;
			this.skipSpaceOnly = skipSpaceOnly;
			this.invert = invert;
		}

		public boolean handleElement(Range element)
		{
			if (element instanceof Block)
			{
				Block eep = (Block)element;
				if (skipAnonymous && eep.isAnonymous())
				{
					return !invert;
				}
				if (skipSpaceOnly && eep.isSpaceOnly())
				{
					return !invert;
				}
			}
			return invert;
		}

		public boolean handleElementFragment(Range element, Node start, int startOffset, Node end, int endOffset)
		{
			return handleElement(element);
		}
	}

	public static class HeadingHandler implements ElementHandler, ElementFragmentHandler
	{
		private XMLEditorKit editorKit;

		private boolean invert;

		public HeadingHandler(XMLEditorKit editorKit, boolean invert)
		{
			this.editorKit = editorKit;
			this.invert = invert;
		}

		public boolean handleElement(Range range)
		{
			if ((range instanceof Block) && editorKit.getBlockToolkit().isHeading((Block)range))
			{
				return !invert;
			}
			return invert;
		}

		public boolean handleElementFragment(Range range, Node start, int startOffset, Node end, int endOffset)
		{
			return handleElement(range);
		}
	}

}
