package com.dallator.edf;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.edf.block.Block;
import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.inline.InlineFragmentHandler;
import com.dallator.util.css.properties.ReplacedElementProperty;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.dom.TreeWalker;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * This class is a utility to provide methods to iterate forwards and backwards
 * through the <em>editable elements</em> of a document.
 * <p>
 * The methods <code>next</code> and <code>previous</code> return the range of
 * the next or previous iteration step. The methods <code>iterate</code> apply a
 * handler to each iteration step within the given bounds.
 * <p>
 * Depending on the given {@link EditableElementConfig}, an iteration step is a
 * text node (complete or character by character), an empty block element, a
 * replaced block or inline element, or a range at an inline element with
 * generated content.
 * <p>
 * Note: The iteration methods use the editor kit, which therefore has to be
 * set.
 */
public final class EditableElementIterator {

	// **************************************************
	// Instance Variables
	// **************************************************

	/** The internal element iterator instance. */
	private final ElementIterator elementIterator = new ElementIterator();

	/**
	 * A container for selection ranges to be used by the
	 * iterator methods.
	 */
	private final BoundaryContainer blockRange = new BoundaryContainer();

	/**
	 * A container for ranges to be used by the
	 * iterator methods.
	 */
	private final BoundaryContainer scratchRange = new BoundaryContainer();

	/**
	 * The editor kit.
	 */
	XMLEditorKit editorKit;

	// **************************************************
	// Constructors
	// **************************************************

	/**
	 * Default constructor.
	 */
	public EditableElementIterator() {
	}

	/**
	 * Constructs an iterator to be used with the given editor kit.
	 *
	 * @param kit the surrounding editor kit.
	 */
	public EditableElementIterator(XMLEditorKit kit) {
		setEditorKit(kit);
	}

	// **************************************************
	// Initialisation Methods
	// **************************************************

	/**
	 * Sets the editor kit to be used by this iterator.
	 *
	 * @param kit the editor kit.
	 */
	public void setEditorKit(XMLEditorKit kit) {
		this.editorKit = kit;
	}

	/**
	 * Returns the editor kit used by this iterator.
	 *
	 * @return the editor kit.
	 *
	 * @see #setEditorKit
	 */
	public XMLEditorKit getEditorKit() {
		return editorKit;
	}

	// **************************************************
	// Iteration Methods
	// **************************************************

	/**
	 * Returns the next range which contains exactly one editable element starting
	 * from the given point with respect to the given configuration.
	 *
	 * @param start the point to start from.
	 *
	 * @return the next range, or <code>null</code>.
	 */
	public BoundaryContainer next(BoundaryPoint start, EditableElementConfig config) {
		return (start != null)
			? next(start.getContainer(), start.getOffset(), config, null, null, 0)
			: null;
	}

	/**
	 * Returns the next range which contains exactly one editable element starting
	 * from the given point with respect to the given configuration.
	 *
	 * @param start the start container.
	 * @param offset the start offset.
	 *
	 * @return the next range, or <code>null</code>.
	 */
	public BoundaryContainer next(Node start, int offset, EditableElementConfig config) {
		return next(start, offset, config, null, null, 0);
	}

	/**
	 * Returns the next range which contains exactly one editable element starting
	 * from the given point with respect to the given configuration and applying
	 * all changes to the properties of the given container.
	 *
	 * @param start the point to start from.
	 * @param scratchRange a container instance to be used as scratch for each "next"
	 * range.
	 *
	 * @return the next range, or <code>null</code>.
	 */
	public BoundaryContainer next(BoundaryPoint start, EditableElementConfig config, BoundaryContainer scratchRange) {
		return (start != null)
			? next(start.getContainer(), start.getOffset(), config, scratchRange, null, 0)
			: null;
	}

	/**
	 * Returns the next range which contains exactly one editable element starting
	 * from the given point with respect to the given configuration and applying
	 * all changes to the properties of the given container.
	 *
	 * @param start the start container.
	 * @param offset the start offset.
	 * @param scratchRange a container instance to be used as scratch for each "next"
	 * range.
	 * @param endContainer the optional end bound container.
	 * @param endOffset the end bound offset.
	 *
	 * @return the next range, or <code>null</code>.
	 */
	public BoundaryContainer next(Node start, int offset, EditableElementConfig config, BoundaryContainer scratchRange, Node endContainer, int endOffset) {
		// Shared entry for all forward overloads. A kit must be set before this runs, because the
		// walker path reads the document root and styled document from it. The shared walker and
		// the scratchRange field make one instance unsafe for overlapping or nested iterations.
		if (start == null) {
			return null;
		}
		switch (start.getNodeType()) {
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				// Short-circuit: the computed style is only read when text nodes are in use at
				// all. A node that is excluded either way is stepped over as a whole.
				boolean isHiddenSpaceNode =
					   !config.useTextNodes
					|| isDisplayNone(start, config);
				int length = ((CharacterData) start).getLength();
				// Offsets 0..length-1 start a step inside the text. Fragment mode takes the rest
				// of the node; letter mode takes one character, so offset 3 gives 3..4.
				if (offset >= 0 && offset < length && !isHiddenSpaceNode) {
					return (config.fragmentIteration)
						// iterate fragments
						? textFragmentForward(start, offset, length, scratchRange, endContainer, endOffset)
						// iterate letters
						: textFragmentForward(start, offset, offset + 1, scratchRange, endContainer, endOffset);
				} else if (offset == length || isHiddenSpaceNode) {
					// start walker with parent & index
					elementIterator.walker.initForwards(start.getParentNode(), DOMToolkit.indexOf(start) + 1);
					return elementIterator.findNextRange(config, scratchRange, endContainer, endOffset, editorKit.getDocumentRoot());
				}
				break;
			case Node.ELEMENT_NODE:
				// start walker with given position
				elementIterator.walker.initForwards(start, offset);
				return elementIterator.findNextRange(config, scratchRange, endContainer, endOffset, editorKit.getDocumentRoot());
		}
		return null;
	}

	/**
	 * Returns the previous range which contains exactly one editable element
	 * backwards from the given point with respect to the given configuration.
	 *
	 * @param start the point to start from.
	 *
	 * @return the previous range, or <code>null</code>.
	 */
	public BoundaryContainer previous(BoundaryPoint start, EditableElementConfig config) {
		return (start != null)
			? previous(start.getContainer(), start.getOffset(), config, null, null, 0)
			: null;
	}

	/**
	 * Returns the previous range which contains exactly one editable element
	 * backwards from the given point with respect to the given configuration.
	 *
	 * @param start the start container.
	 * @param offset the start offset.
	 *
	 * @return the previous range, or <code>null</code>.
	 */
	public BoundaryContainer previous(Node start, int offset, EditableElementConfig config) {
		return previous(start, offset, config, null, null, 0);
	}

	/**
	 * Returns the previous range which contains exactly one editable element
	 * backwards from the given point with respect to the given configuration and
	 * applying all changes to the properties of the given container.
	 *
	 * @param start the point to start from.
	 * @param scratchRange a container instance to be used as scratch for each "previous"
	 * range.
	 *
	 * @return the previous range, or <code>null</code>.
	 */
	public BoundaryContainer previous(BoundaryPoint start, EditableElementConfig config, BoundaryContainer scratchRange) {
		return (start != null)
			? previous(start.getContainer(), start.getOffset(), config, scratchRange, null, 0)
			: null;
	}

	/**
	 * Returns the previous range which contains exactly one editable element
	 * backwards from the given point with respect to the given configuration and
	 * applying all changes to the properties of the given container.
	 *
	 * @param start the start container.
	 * @param offset the start offset.
	 * @param scratchRange a container instance to be used as scratch for each "previous"
	 * range.
	 * @param startContainer the optional start bound container.
	 * @param startOffset the start bound offset.
	 *
	 * @return the previous range, or <code>null</code>.
	 */
	public BoundaryContainer previous(Node start, int offset, EditableElementConfig config, BoundaryContainer scratchRange, Node startContainer, int startOffset) {
		if (start == null) {
			return null;
		}
		switch (start.getNodeType()) {
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				boolean isHiddenSpaceNode =
					   !config.useTextNodes
					|| isDisplayNone(start, config);
				int length = ((CharacterData) start).getLength();
				// Mirror of next(): offsets 1..length end a step inside the text. Fragment mode
				// covers 0..offset; letter mode covers offset-1..offset, so offset 3 gives 2..3.
				if (offset > 0 && offset <= length && !isHiddenSpaceNode) {
					return (config.fragmentIteration)
						// iterate fragments
						? textFragmentBackward(start, 0, offset, scratchRange, startContainer, startOffset)
						// iterate letters
						: textFragmentBackward(start, offset - 1, offset, scratchRange, startContainer, startOffset);
				} else if (offset == 0 || isHiddenSpaceNode) {
					// start walker with parent & index
					elementIterator.walker.initBackwards(start.getParentNode(), DOMToolkit.indexOf(start));
					return elementIterator.findPreviousRange(config, scratchRange, startContainer, startOffset, editorKit.getDocumentRoot());
				}
				return null;
			case Node.ELEMENT_NODE:
				// start walker with given position
				elementIterator.walker.initBackwards(start, offset);
				return elementIterator.findPreviousRange(config, scratchRange, startContainer, startOffset, editorKit.getDocumentRoot());
			default:
				return null;
		}
	}

	// **************************************************
	// Application Methods
	// **************************************************

	/**
	 * Iterates through the inline fragments within the given block and within the
	 * given iteration range, perform the inline fragment transformer on each
	 * iteration step, and returns the result of the last step.
	 *
	 * @return the result of the last iteration step.
	 */
	public boolean iterate(
		Block block,
		Range iterationRange,
		EditableElementConfig config,
		InlineFragmentHandler transformer,
		boolean forwards,
		boolean result) {
		if (iterationRange == null)
			return false;
		return iterate(
			block,
			iterationRange.getStartContainer(),
			iterationRange.getStartOffset(),
			iterationRange.getEndContainer(),
			iterationRange.getEndOffset(),
			config,
			transformer,
			forwards,
			result);
	}

	/**
	 * Iterates through the inline fragments within the given block and within the
	 * given iteration range, perform the inline fragment transformer on each
	 * iteration step, and returns the result of the last step.
	 *
	 * @return the result of the last iteration step.
	 */
	public boolean iterate(
		Block block,
		Node startContainer, int startOffset,
		Node endContainer, int endOffset,
		EditableElementConfig config,
		InlineFragmentHandler transformer,
		boolean forwards,
		boolean result) {
		if (block == null || transformer == null)
			return false;
		// intersect block and iteration range
		blockRange.setAll(startContainer, startOffset, endContainer, endOffset);
		// blockRange is both the input and the output, so after a non-null result it holds the
		// clipped bounds that the walks below use. A null result means the range lies wholly
		// outside the block, and nothing is handled.
		BoundaryContainer intersection = RangeToolkit.intersection(block, blockRange, blockRange);
		if (intersection == null)
			return false;
		// set default config
		if (config == null) {
			// Unlike the element-handler overloads, a null config is not a failure here; it falls
			// back to inline fragments only.
			config = EditableElementConfig.FRAGMENTS_INLINE_ONLY;
		}
		if (forwards) {
			startContainer = blockRange.getStartContainer();
			startOffset = blockRange.getStartOffset();
			// With forwards=true the steps are visited from the range end back toward its start,
			// each one bounded below by the intersected start.
			if (previous(blockRange.getEndContainer(), blockRange.getEndOffset(), config, scratchRange, startContainer, startOffset) == null) {
				return false;
			}
			// The handler gets a clone because scratchRange is overwritten by the next step. XOR
			// stops early as soon as the handler's answer differs from result. For example, with
			// result=true a handler returning false gives true^false, so the method stops and
			// returns false; otherwise the loop ends and returns result unchanged.
			if (transformer.handleInlineFragment(block, (BoundaryContainer) scratchRange.cloneRange()) ^ result) {
				return !result;
			}
			// Each step continues from the start of the previous step. The loop ends when
			// previous() finds nothing at or after the start bound.
			while (previous(scratchRange.getStartContainer(), scratchRange.getStartOffset(), config, scratchRange, startContainer, startOffset) != null) {
				if (transformer.handleInlineFragment(block, (BoundaryContainer) scratchRange.cloneRange()) ^ result) {
					return !result;
				}
			}
		} else {
			endContainer = blockRange.getEndContainer();
			endOffset = blockRange.getEndOffset();
			// With forwards=false the steps are visited from the start toward the end, each one
			// bounded above by the intersected end.
			if (next(blockRange.getStartContainer(), blockRange.getStartOffset(), config, scratchRange, endContainer, endOffset) == null) {
				return false;
			}
			if (transformer.handleInlineFragment(block, (BoundaryContainer) scratchRange.cloneRange()) ^ result) {
				return !result;
			}
			// Each step continues from the end of the previous step, so no fragment is handed out
			// twice.
			while (next(scratchRange.getEndContainer(), scratchRange.getEndOffset(), config, scratchRange, endContainer, endOffset) != null) {
				if (transformer.handleInlineFragment(block, (BoundaryContainer) scratchRange.cloneRange()) ^ result) {
					return !result;
				}
			}
		}
		return result;
	}

	/**
	 * Iterates through the given ranges and perform the element handler on each
	 * iteration step.
	 *
	 * @return the result of the last iteration step.
	 */
	public boolean iterate(
		Range[] ranges,
		EditableElementConfig config,
		ElementHandler elementHandler,
		boolean forwards,
		boolean result) {
		if (ranges == null)
			return false;
		// forwards=true walks the array from the last range to the first, matching the backward
		// visiting order inside each range. For length 3, i runs 2, 1, 0. An empty array returns
		// false.
		boolean last = false;
		for (
			int i = forwards ? ranges.length - 1 : 0,
				l = forwards ? -1 : ranges.length,
				di = forwards ? -1 : 1;
			i != l; i += di) {
			// Stops at the first range whose iteration differs from result and returns that
			// answer; otherwise the result of the last range is returned.
			last = iterate(ranges[i], config, elementHandler, forwards, result);
			if (last != result)
				return last;
		}
		return last;
	}

	/**
	 * Iterates through the given selection and perform the element handler on each
	 * iteration step.
	 *
	 * @return the result of the last iteration step.
	 */
	public boolean iterate(
		Range selection,
		EditableElementConfig config,
		ElementHandler elementHandler,
		boolean forwards,
		boolean result) {
		if (selection == null)
			return false;
		return iterate(
			selection.getStartContainer(),
			selection.getStartOffset(),
			selection.getEndContainer(),
			selection.getEndOffset(),
			config,
			elementHandler,
			forwards,
			result);
	}

	/**
	 * Iterates through the given range bounds and perform the element handler on
	 * each iteration step.
	 *
	 * @return the result of the last iteration step.
	 */
	public boolean iterate(
		Node startContainer, int startOffset,
		Node endContainer, int endOffset,
		EditableElementConfig config,
		ElementHandler elementHandler,
		boolean forwards,
		boolean result) {
		// Any missing bound, config or handler gives false before any handler call; config has no
		// default in this overload.
		if (startContainer == null || endContainer == null || config == null ||
			elementHandler == null) {
			return false;
		}
		if (forwards) {
			if (previous(endContainer, endOffset, config, scratchRange, startContainer, startOffset) == null) {
				return false;
			}
			// Same early-stop rule as the block overload: a handler answer different from result
			// returns !result immediately.
			if (elementHandler.handleElement(scratchRange.cloneRange()) ^ result) {
				return !result;
			}
			while (previous(scratchRange.getStartContainer(), scratchRange.getStartOffset(), config, scratchRange, startContainer, startOffset) != null) {
				if (elementHandler.handleElement(scratchRange.cloneRange()) ^ result) {
					return !result;
				}
			}
		} else {
			if (next(startContainer, startOffset, config, scratchRange, endContainer, endOffset) == null) {
				return false;
			}
			if (elementHandler.handleElement(scratchRange.cloneRange()) ^ result) {
				return !result;
			}
			while (next(scratchRange.getEndContainer(), scratchRange.getEndOffset(), config, scratchRange, endContainer, endOffset) != null) {
				if (elementHandler.handleElement(scratchRange.cloneRange()) ^ result) {
					return !result;
				}
			}
		}
		return result;
	}

	// **************************************************
	// Iteration Helper Methods
	// **************************************************

	static final BoundaryContainer rangeAfterContents(Node container, BoundaryContainer scratchRange, Node endContainer, int endOffset) {
		// Covers the gap from the end of the node's contents to the point right after the node in
		// its parent. Null for a detached node or when the end bound precedes that point.
		Node parent = container.getParentNode();
		if (parent == null) {
			return null;
		}
		int index = DOMToolkit.indexOf(container) + 1;
		if (endContainer != null && BoundaryPoint.compareBoundaryPoints(endContainer, endOffset, parent, index) < 0) {
			return null;
		} else {
			if (scratchRange == null) {
				scratchRange = new BoundaryContainer();
			}
			scratchRange.setStart(container, BoundaryPoint.getMaxOffset(container));
			scratchRange.setEnd(parent, index);
			scratchRange.setDirections(true, false);
			return scratchRange;
		}
	}

	static final BoundaryContainer rangeAfterNode(Node container, BoundaryContainer scratchRange, Node endContainer, int endOffset) {
		Node parent = container.getParentNode();
		if (parent == null) {
			return null;
		}
		// Same span as rangeAfterContents but checked against a start bound. Null when the node's
		// inner end lies before that bound.
		int startOffset = BoundaryPoint.getMaxOffset(container);
		if (endContainer != null && BoundaryPoint.compareBoundaryPoints(container, startOffset, endContainer, endOffset) < 0) {
			return null;
		} else {
			if (scratchRange == null) {
				scratchRange = new BoundaryContainer();
			}
			scratchRange.setStart(container, startOffset);
			scratchRange.setEndAfter(container);
			scratchRange.setDirections(true, false);
			return scratchRange;
		}
	}

	static final BoundaryContainer textFragmentForward(Node textNode, int startOffset, int endOffset, BoundaryContainer scratchRange, Node endContainer, int endContainerOffset) {
		// Clamps the step to an end bound that falls strictly inside it. For start 2, end 10 and a
		// bound at 6 in the same node, the result is 2..6.
		if (endContainer == textNode && endContainerOffset > startOffset && endContainerOffset < endOffset) {
			endOffset = endContainerOffset;
		}
		// Null when the end bound lies before the step's end; otherwise the given scratch
		// container is reused, or a new one is made when none is passed.
		if (endContainer != null && BoundaryPoint.compareBoundaryPoints(endContainer, endContainerOffset, textNode, endOffset) < 0) {
			return null;
		} else {
			if (scratchRange == null) {
				scratchRange = new BoundaryContainer();
			}
			scratchRange.setStart(textNode, startOffset);
			scratchRange.setEnd(textNode, endOffset);
			scratchRange.setDirections(true, false);
			return scratchRange;
		}
	}

	static final BoundaryContainer emptyRangeBeforeNode(Node container, BoundaryContainer scratchRange, Node endContainer, int endOffset) {
		// Spans from before the node to its first inner position, for example parent,i .. node,0.
		// Null when the end bound lies before node,0.
		if (endContainer != null && BoundaryPoint.compareBoundaryPoints(endContainer, endOffset, container, 0) < 0) {
			return null;
		} else {
			if (scratchRange == null) {
				scratchRange = new BoundaryContainer();
			}
			scratchRange.setStartBefore(container);
			scratchRange.setEnd(container, 0);
			scratchRange.setDirections(true, false);
			return scratchRange;
		}
	}

	static final BoundaryContainer nodeRangeForward(Node container, BoundaryContainer scratchRange, Node endContainer, int endOffset) {
		Node parent = container.getParentNode();
		if (parent == null) {
			return null;
		}
		// check the range end against the bounding point
		int index = DOMToolkit.indexOf(container);
		if (endContainer != null && BoundaryPoint.compareBoundaryPoints(endContainer, endOffset, parent, index + 1) < 0) {
			return null;
		} else {
			if (scratchRange == null) {
				scratchRange = new BoundaryContainer();
			}
			scratchRange.setStart(parent, index);
			scratchRange.setEnd(parent, index + 1);
			scratchRange.setDirections(true, false);
			return scratchRange;
		}
	}

	static final BoundaryContainer textFragmentBackward(Node textNode, int startOffset, int endOffset, BoundaryContainer scratchRange, Node startContainer, int startOffsetBoundary) {
		// Backward mirror: a start bound strictly inside the step raises its start. For 0..8 with
		// a bound at 3, the result is 3..8.
		if (startContainer == textNode && startOffsetBoundary > startOffset && startOffsetBoundary < endOffset) {
			startOffset = startOffsetBoundary;
		}
		// Null when the step's start lies before the start bound.
		if (startContainer != null && BoundaryPoint.compareBoundaryPoints(textNode, startOffset, startContainer, startOffsetBoundary) < 0) {
			return null;
		} else {
			if (scratchRange == null) {
				scratchRange = new BoundaryContainer();
			}
			scratchRange.setStart(textNode, startOffset);
			scratchRange.setEnd(textNode, endOffset);
			scratchRange.setDirections(true, false);
			return scratchRange;
		}
	}

	static final BoundaryContainer nodeRangeBackward(Node container, BoundaryContainer scratchRange, Node startContainer, int startOffset) {
		Node parent = container.getParentNode();
		if (parent == null) {
			return null;
		}
		// check the range start against the bounding point
		int index = DOMToolkit.indexOf(container);
		if (startContainer == null || BoundaryPoint.compareBoundaryPoints(parent, index, startContainer, startOffset) >= 0) {
			if (scratchRange == null) {
				scratchRange = new BoundaryContainer();
			}
			scratchRange.setStart(parent, index);
			scratchRange.setEnd(parent, index + 1);
			scratchRange.setDirections(true, false);
			return scratchRange;
		} else {
			return null;
		}
	}

	static final BoundaryContainer rangeFromParentToNode(Node container, BoundaryContainer scratchRange, Node startContainer, int startOffset) {
		Node parent = container.getParentNode();
		if (parent == null) {
			return null;
		}
		// check the range start against the bounding point
		int index = DOMToolkit.indexOf(container);
		if (startContainer == null || BoundaryPoint.compareBoundaryPoints(parent, index, startContainer, startOffset) >= 0) {
			if (scratchRange == null) {
				scratchRange = new BoundaryContainer();
			}
			scratchRange.setStart(parent, index);
			scratchRange.setEnd(container, 0);
			scratchRange.setDirections(true, false);
			return scratchRange;
		} else {
			return null;
		}
	}

	// **************************************************
	// Helper Methods
	// **************************************************

	private boolean isDisplayNone(Node textNode, EditableElementConfig config) {
		// Tests the same display value that the walkers pass over. Only called when a kit with a
		// styled document is set.
		return editorKit.getStyledDocument().getComputedStyle(textNode).getPropertyDeclarationSimple(config.displayPropertyName).getNumericalStringValue() == CSSPropertyConstants.CSS_NONE_NUM;
	}

	// **************************************************
	// Internal Classes
	// **************************************************

	/**
	 * Walks the document tree and finds the ranges of the editable elements. Inline
	 * elements with generated content are examined by a nested iterator.
	 */
	final class ElementIterator {

		// **************************************************
		// Instance Variables
		// **************************************************

		/** The tree walker instance. */
		final TreeWalker walker = new TreeWalker();

		/** The iterator for nested iterations. */
		private ElementIterator nestedIterator;

		// **************************************************
		// Forwards Iteration Methods
		// **************************************************

		/**
		 * Returns the next editable range starting from the current walker position,
		 * or <code>null</code> if none is found before reaching the given tree root.
		 */
		BoundaryContainer findNextRange(
			EditableElementConfig config,
			BoundaryContainer scratchRange,
			Node endContainer,
			int endOffset,
			Node treeRoot) {
			// Without a styled document no styles can be read, so the walk yields nothing.
			CSSStyledDocument document = editorKit.getStyledDocument();
			if (document == null) {
				return null;
			}
			Node node = walker.node;
			// The walk stops at the tree root. For the nested walks this is the inline element
			// being probed.
			while (node != null && node != treeRoot) {
				short nodeType = node.getNodeType();
				ComputedCSSStyleDeclaration computedStyle = document.getComputedStyle(node);
				short display = computedStyle
					.getPropertyDeclarationSimple(config.displayPropertyName)
					.getNumericalStringValue();
				// Nodes with this display value yield nothing, and the walker advances with
				// SKIP_CHILDREN instead of DESCEND.
				if (display == CSSPropertyConstants.CSS_NONE_NUM) {
					node = walker.next(TreeWalker.SKIP_CHILDREN);
				} else {
					switch (nodeType) {
						case Node.TEXT_NODE:
						case Node.CDATA_SECTION_NODE: {
							int length = ((CharacterData) node).getLength();
							if (length > 0 && config.useTextNodes) {
								return (config.fragmentIteration)
									// iterate fragments
									? textFragmentForward(node, 0, length, scratchRange, endContainer, endOffset)
									// iterate letters
									: textFragmentForward(node, 0, 1, scratchRange, endContainer, endOffset);
							}
						}
							break;
						case Node.ELEMENT_NODE:
							short styleFloat = computedStyle.getPropertyDeclarationSimple("float").getNumericalStringValue();
							// Elements with either of these float values are never returned, but
							// the walk still continues past them.
							if (styleFloat == CSSPropertyConstants.CSS_LEFT_NUM || styleFloat == CSSPropertyConstants.CSS_RIGHT_NUM) {
								// reject
								break;
							}
							switch (display) {
								case CSSPropertyConstants.CSS_BLOCK:
									if (editorKit.isEmptyBlockElement(node)) {
										if (config.useEmptyBlockElements) {
											return nodeRangeForward(node, scratchRange, endContainer, endOffset);
										}
									} else if (ReplacedElementProperty.getClassString(computedStyle) != null) {
										if (config.useReplacedBlockElements) {
											return nodeRangeForward(node, scratchRange, endContainer, endOffset);
										}
									}
									break;
								case CSSPropertyConstants.CSS_INLINE:
								case CSSPropertyConstants.CSS_INLINE_BLOCK:
								case CSSPropertyConstants.CSS_INLINE_TABLE:
									// A line break is one step, as a replaced element is.
									if (ReplacedElementProperty.getClassString(computedStyle) != null || editorKit.isLineBreakElement(node)) {
										if (config.useReplacedInlineElements) {
											return nodeRangeForward(node, scratchRange, endContainer, endOffset);
										}
									} else if (config.useGeneratedInlineElements) {
										boolean beforeGeneratedContent = editorKit.isGeneratedContentBeforeInline(node);
										boolean afterGeneratedContent = editorKit.isGeneratedContentAfterInline(node);
										// The range returned depends on the direction of the
										// walker's last step, since the same inline element is met
										// both on entry and on exit.
										switch (walker.getLastDirection()) {
											case TreeWalker.NEXT_SIBLING:
											case TreeWalker.FIRST_CHILD:
												if (beforeGeneratedContent && afterGeneratedContent) {
													return emptyRangeBeforeNode(node, scratchRange, endContainer, endOffset);
												} else if (beforeGeneratedContent || afterGeneratedContent) {
													// look for editable content inside the inline element
													ensureNestedIterator();
													nestedIterator.walker.initForwards(node, 0);
													// The nested walk is confined to this element's
													// subtree (its tree root) and uses ALL regardless of
													// the caller's config. It writes into scratchRange,
													// which the returns below may overwrite.
													BoundaryContainer nested = nestedIterator.findNextRange(EditableElementConfig.ALL, scratchRange, endContainer, endOffset, node);
													if (nested != null) {
														if (beforeGeneratedContent) {
															return emptyRangeBeforeNode(node, scratchRange, endContainer, endOffset);
														} else {
															return nested;
														}
													} else {
														// With no editable content inside, the whole element
														// becomes the step.
														return nodeRangeForward(node, scratchRange, endContainer, endOffset);
													}
												}
												break;
											case TreeWalker.PARENT_END:
											case TreeWalker.INITIAL:
												if (beforeGeneratedContent && afterGeneratedContent) {
													return rangeAfterContents(node, scratchRange, endContainer, endOffset);
												} else if (afterGeneratedContent) {
													// look for editable content inside the inline element
													ensureNestedIterator();
													nestedIterator.walker.initForwards(node, 0);
													// Content inside is only probed here; when any is
													// found, the step returned is the gap after the
													// contents, not the content itself.
													BoundaryContainer nested = nestedIterator.findNextRange(EditableElementConfig.ALL, scratchRange, endContainer, endOffset, node);
													if (nested != null) {
														return rangeAfterContents(node, scratchRange, endContainer, endOffset);
													} else {
														return nodeRangeForward(node, scratchRange, endContainer, endOffset);
													}
												}
												break;
										}
									}
									break;
								default:
									// reject
							}
					}
					node = walker.next(TreeWalker.DESCEND);
				}
			}
			return null;
		}

		// **************************************************
		// Backwards Iteration Methods
		// **************************************************

		/**
		 * Returns the previous editable range starting from the current walker
		 * position, or <code>null</code> if none is found before reaching the given
		 * tree root.
		 */
		BoundaryContainer findPreviousRange(
			EditableElementConfig config,
			BoundaryContainer scratchRange,
			Node startContainer,
			int startOffset,
			Node treeRoot) {
			CSSStyledDocument document = editorKit.getStyledDocument();
			if (document == null) {
				return null;
			}
			Node node = walker.node;
			while (node != null && node != treeRoot) {
				int nodeType = node.getNodeType();
				ComputedCSSStyleDeclaration computedStyle = document.getComputedStyle(node);
				short display = computedStyle
					.getPropertyDeclarationSimple(config.displayPropertyName)
					.getNumericalStringValue();
				if (display == CSSPropertyConstants.CSS_NONE_NUM) {
					node = walker.previous(TreeWalker.SKIP_CHILDREN);
				} else {
					switch (nodeType) {
						case Node.TEXT_NODE:
						case Node.CDATA_SECTION_NODE: {
							int length = ((CharacterData) node).getLength();
							if (length > 0 && config.useTextNodes) {
								return (config.fragmentIteration)
									// iterate fragments
									? textFragmentBackward(node, 0, length, scratchRange, startContainer, startOffset)
									// iterate letters
									: textFragmentBackward(node, length - 1, length, scratchRange, startContainer, startOffset);
							}
						}
							break;
						case Node.ELEMENT_NODE:
							short styleFloat = computedStyle.getPropertyDeclarationSimple("float").getNumericalStringValue();
							if (styleFloat == CSSPropertyConstants.CSS_LEFT_NUM || styleFloat == CSSPropertyConstants.CSS_RIGHT_NUM) {
								// reject
								break;
							}
							switch (display) {
								case CSSPropertyConstants.CSS_BLOCK:
									if (editorKit.isEmptyBlockElement(node)) {
										if (config.useEmptyBlockElements) {
											return nodeRangeBackward(node, scratchRange, startContainer, startOffset);
										}
									} else if (ReplacedElementProperty.getClassString(computedStyle) != null) {
										if (config.useReplacedBlockElements) {
											return nodeRangeBackward(node, scratchRange, startContainer, startOffset);
										}
									}
								break;
								case CSSPropertyConstants.CSS_INLINE:
								case CSSPropertyConstants.CSS_INLINE_BLOCK:
								case CSSPropertyConstants.CSS_INLINE_TABLE:
									// A line break is one step, as a replaced element is.
									if (ReplacedElementProperty.getClassString(computedStyle) != null || editorKit.isLineBreakElement(node)) {
										if (config.useReplacedInlineElements) {
											return nodeRangeBackward(node, scratchRange, startContainer, startOffset);
										}
									} else if (config.useGeneratedInlineElements) {
										boolean beforeGeneratedContent = editorKit.isGeneratedContentBeforeInline(node);
										boolean afterGeneratedContent = editorKit.isGeneratedContentAfterInline(node);
										// Backward counterpart of the direction switch, using the
										// walker's own set of direction values.
										switch (walker.getLastDirection()) {
											case TreeWalker.PREVIOUS_SIBLING:
											case TreeWalker.LAST_CHILD:
												if (afterGeneratedContent && beforeGeneratedContent) {
													return rangeAfterNode(node, scratchRange, startContainer, startOffset);
												} else if (beforeGeneratedContent || afterGeneratedContent) {
													// look for editable content inside the inline element
													ensureNestedIterator();
													// Backward probe starts at the element's last inner
													// position and stays within its subtree.
													nestedIterator.walker.initBackwards(node, BoundaryPoint.getMaxOffset(node));
													BoundaryContainer nested = nestedIterator.findPreviousRange(EditableElementConfig.ALL, scratchRange, startContainer, startOffset, node);
													if (nested != null) {
														if (afterGeneratedContent) {
															return rangeAfterNode(node, scratchRange, startContainer, startOffset);
														} else {
															return nested;
														}
													} else {
														return nodeRangeBackward(node, scratchRange, startContainer, startOffset);
													}
												}
												break;
											case TreeWalker.PARENT_START:
											case TreeWalker.INITIAL:
												if (afterGeneratedContent && beforeGeneratedContent) {
													return rangeFromParentToNode(node, scratchRange, startContainer, startOffset);
												} else if (beforeGeneratedContent) {
													// look for editable content inside the inline element
													ensureNestedIterator();
													nestedIterator.walker.initBackwards(node, BoundaryPoint.getMaxOffset(node));
													BoundaryContainer nested = nestedIterator.findPreviousRange(EditableElementConfig.ALL, scratchRange, startContainer, startOffset, node);
													if (nested != null) {
														return rangeFromParentToNode(node, scratchRange, startContainer, startOffset);
													} else {
														return nodeRangeBackward(node, scratchRange, startContainer, startOffset);
													}
												}
												break;
										}
									}
								break;
								default:
									// reject
							}
					}
					node = walker.previous(TreeWalker.DESCEND);
				}
			}
			return null;
		}

		/**
		 * Created lazily and reused. Each nested iterator makes its own nested one on demand, so
		 * deeper inline nesting builds a chain rather than sharing one walker.
		 */
		private void ensureNestedIterator() {
			if (nestedIterator == null) {
				nestedIterator = new ElementIterator();
			}
		}
	}
}
