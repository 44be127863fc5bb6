package com.dallator.edf.inline;

import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.EditableElementIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.editop.AbstractCollector;
import com.dallator.edf.editop.ElementFragmentHandler;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatSet;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A collector that collects inline fragments, nodes or format objects within
 * ranges. Inline fragments for which one of the inline fragment filters
 * returns <code>true</code> are skipped.
 * <p>
 * Without an inline node descriptor, all inline fragments are collected.
 * Otherwise each node matching the descriptor is used once, and the return
 * type defines what is collected:
 * <ul>
 * <li> {@link #RETURN_TYPE_FRAGMENT} - The fragment containing the node.
 * <li> {@link #RETURN_TYPE_NODE} - The node.
 * <li> {@link #RETURN_TYPE_NODE_AS_RANGE} - A container wrapped around the
 * node.
 * <li> {@link #RETURN_TYPE_FORMAT} - The value format of the node (requires a
 * node value descriptor).
 * <li> {@link #RETURN_TYPE_STRING} - The value text of the node's value format
 * (requires a node value descriptor).
 * </ul>
 * The findFirst methods stop after the first collected result.
 * 
 * @see #RETURN_TYPE_FRAGMENT
 * @see #RETURN_TYPE_NODE
 * @see #RETURN_TYPE_NODE_AS_RANGE
 * @see #RETURN_TYPE_FORMAT
 * @see #RETURN_TYPE_STRING
 */
public final class InlineFragmentCollector extends AbstractCollector {

	/**
	 * Defines a return type that returns all fragments that contain an inline
	 * element of the desired type.
	 * 
	 * @see #setReturnType(int)
	 * @see #getReturnType()
	 */
	public static final int RETURN_TYPE_FRAGMENT = 0;

	/**
	 * Defines a return type that returns all inline elements of the desired type.
	 * 
	 * @see #setReturnType(int)
	 * @see #getReturnType()
	 */
	public static final int RETURN_TYPE_NODE = 1;

	/**
	 * Defines a return type that returns all inline elements of the desired type
	 * as ranges.
	 * 
	 * @see #setReturnType(int)
	 * @see #getReturnType()
	 */
	public static final int RETURN_TYPE_NODE_AS_RANGE = 2;

	/**
	 * Defines a return type that returns all inline elements formats.
	 * 
	 * @see #setReturnType(int)
	 * @see #getReturnType()
	 */
	public static final int RETURN_TYPE_FORMAT = 3;

	/**
	 * Defines a return type that returns all inline elements value strings.
	 * 
	 * @see #setReturnType(int)
	 * @see #getReturnType()
	 */
	public static final int RETURN_TYPE_STRING = 4;

	/**
	 * The configuration for inline collecting.
	 * 
	 * @see #setInlineFragmentConfig(EditableElementConfig)
	 */
	EditableElementConfig fragmentConfig = EditableElementConfig.FRAGMENTS_INLINE_ONLY;

	/**
	 * Additional filters for fine tuning.
	 * 
	 * @see #addInlineFragmentFilter(InlineFragmentHandler)
	 * @see #removeInlineFragmentFilter(InlineFragmentHandler)
	 * @see #getInlineFragmentFilterCount()
	 * @see #getInlineFragmentFilter(int)
	 */
	InlineFragmentHandlerList filters;

	/**
	 * An optional descriptor to filter out desired node type.
	 * 
	 * @see #setInlineNodeDescriptor(FormatDescriptor)
	 */
	FormatDescriptor inlineNodeDescriptor;

	/**
	 * The descriptor attached to the value node.
	 * 
	 * @see #setNodeValueDescriptor(FormatDescriptor)
	 */
	FormatDescriptor nodeValueDescriptor;

	/**
	 * A set of formats that only includes the desired formats.
	 * 
	 * @see #setNodeValueSet(FormatSet)
	 */
	FormatSet nodeValueSet;

	/**
	 * The desired return type that distinguishes between the supported return
	 * types.
	 * 
	 * @see #getReturnType()
	 * @see #setReturnType(int)
	 */
	int returnType = InlineFragmentCollector.RETURN_TYPE_FRAGMENT;

	/**
	 * A reference to the current {@link InlineToolkit} instance.
	 * 
	 * @see #setEditorKitImpl(XMLEditorKit)
	 */
	InlineToolkit inlineToolkit;

	/**
	 * A ref to the current {@link EditableElementIterator} instance.
	 * 
	 * @see #setEditorKitImpl(XMLEditorKit)
	 */
	EditableElementIterator editableElementIterator;

	/**
	 * A ref to the inline fragment handler.
	 * 
	 * @see #ensureNodeHandler()
	 */
	InlineFragmentHandler nodeHandler;

	/**
	 * A ref to the current {@link BlockLevelIterator} instance.
	 * 
	 * @see #setEditorKitImpl(XMLEditorKit)
	 */
	BlockLevelIterator blockLevelIterator;

	/**
	 * The handler that iterates the inline fragments of each block fragment.
	 * 
	 * @see #ensureBlockHandler()
	 */
	ElementFragmentHandler blockFragmentHandler;

	/**
	 * A ref to the result collection.
	 */
	Collection results;

	/**
	 * The set of already visited nodes, used if an inline node descriptor is
	 * set.
	 * 
	 * @see #ensureNodeHandler()
	 */
	HashSet visitedNodes;

	/**
	 * Set while a findFirst method runs; makes the collection stop after the
	 * first result.
	 */
	boolean stopOnFirst;

	/**
	 * Creates a new inline node collector instance.
	 * 
	 * @see #setEditorKit(XMLEditorKit)
	 */
	public InlineFragmentCollector() {
	}

	/**
	 * Creates a new inline node collector instance.
	 * 
	 * @param editorKit
	 *            The editor to bind this collector to.
	 */
	public InlineFragmentCollector(XMLEditorKit editorKit) {
		setEditorKit(editorKit);
	}

	/**
	 * Creates a clone of the specified collector.
	 * 
	 * @param source
	 *            The source to create the clone from.
	 */
	public InlineFragmentCollector(InlineFragmentCollector source) {
		// The editor kit is set first so the toolkit and iterator references exist before the rest
		// of the configuration is copied.
		setEditorKit(source.getEditorKit());
		setBackwards(source.getBackwards());
		setInlineFragmentConfig(source.getInlineFragmentConfig());

		// clone filters
		int i, size = source.getInlineFragmentFilterCount();
		for (i = 0; i < size; i++) {
			// Filters are copied one by one into a new list; the handler instances themselves are
			// shared with the source.
			addInlineFragmentFilter(source.getInlineFragmentFilter(i));
		}

		setInlineNodeDescriptor(source.getInlineNodeDescriptor());
		setNodeValueDescriptor(source.getNodeValueDescriptor());
		setNodeValueSet(source.getNodeValueSet());

		setReturnType(source.getReturnType());
	}

	/**
	 * Defines and initializes the class references to {@link InlineToolkit},
	 * {@link EditableElementIterator}, and {@link BlockLevelIterator}, as soon as
	 * the EditorKit (and therefore the ToolKit as well) instance is defined by
	 * {@link #setEditorKit(XMLEditorKit)} or in the
	 * {@link #InlineFragmentCollector(XMLEditorKit)} constructor.
	 * 
	 * @param editorKit
	 *            The editor to bind this collector to.
	 */
	@Override
	protected void setEditorKitImpl(XMLEditorKit editorKit) {
		super.setEditorKitImpl(editorKit);
		// A null editor kit clears all derived references, so collecting without a kit fails on
		// the iterator.
		if (editorKit != null) {
			inlineToolkit = editorKit.getInlineToolkit();
			editableElementIterator = editorKit.getEditableElementIterator();
			blockLevelIterator = editorKit.getBlockLevelIterator();
		} else {
			inlineToolkit = null;
			editableElementIterator = null;
			blockLevelIterator = null;
		}
	}

	/**
	 * Defines the inline fragment config used for iterating inline fragments.
	 * 
	 * @param config
	 *            The configuration.
	 * @see BlockLevelIterator
	 */
	public void setInlineFragmentConfig(EditableElementConfig config) {
		fragmentConfig = config;
	}

	/**
	 * Returns the configuration for inline element fragments.
	 * 
	 * @return The inline element fragment config.
	 */
	public EditableElementConfig getInlineFragmentConfig() {
		return fragmentConfig;
	}

	/**
	 * Adds the specified inline element filter to this collector.
	 * 
	 * @param filter
	 *            The filter to add.
	 * @return True, if the filter was added successfully.
	 * @see #removeInlineFragmentFilter(InlineFragmentHandler)
	 * @see #removeAllInlineFragmentFilters()
	 */
	public boolean addInlineFragmentFilter(InlineFragmentHandler filter) {
		if (filter != null) {
			if (filters == null) {
				filters = new InlineFragmentHandlerList();
			}
			return filters.add(filter);
		}
		return false;
	}

	/**
	 * Removes the specified inline element filter from this collector.
	 * 
	 * @param filter
	 *            The filter to remove.
	 * @return True, if the filter was removed successfully.
	 * @see #addInlineFragmentFilter(InlineFragmentHandler)
	 * @see #removeAllInlineFragmentFilters()
	 */
	public boolean removeInlineFragmentFilter(InlineFragmentHandler filter) {
		if (filters != null) {
			return filters.remove(filter);
		}
		return false;
	}

	/**
	 * Removes all inline element filters from this collector.
	 * 
	 * @return True, if any filters were successfully removed.
	 * @see #addInlineFragmentFilter(InlineFragmentHandler)
	 * @see #removeInlineFragmentFilter(InlineFragmentHandler)
	 */
	public boolean removeAllInlineFragmentFilters() {
		if (filters != null) {
			return filters.removeAll();
		}
		return false;
	}

	/**
	 * Gets the number of inline element filters.
	 * 
	 * @return The number of filters.
	 * @see #addInlineFragmentFilter(InlineFragmentHandler)
	 * @see #removeInlineFragmentFilter(InlineFragmentHandler)
	 * @see #removeAllInlineFragmentFilters()
	 */
	public int getInlineFragmentFilterCount() {
		if (filters != null) {
			return filters.getSize();
		}
		return 0;
	}

	/**
	 * Gets the filter at the specified index.
	 * 
	 * @param index
	 *            The index.
	 * @return The filter at the specified index, <code>null</code> if no filters
	 *         were added.
	 */
	public InlineFragmentHandler getInlineFragmentFilter(int index) {
		if (filters != null) {
			return filters.get(index);
		}
		return null;
	}

	/**
	 * Sets the node value format descriptor. If this format descriptor is set, the
	 * collector determines the associated value format for each matching inline
	 * node. Only nodes with a value format, contained in the node value set if
	 * one is set, are used for collecting.
	 * 
	 * @param descriptor
	 *            The value format descriptor to use for node detection.
	 * @see #getNodeValueDescriptor()
	 */
	public void setNodeValueDescriptor(FormatDescriptor descriptor) {
		nodeValueDescriptor = descriptor;
	}

	/**
	 * Gets the node value format descriptor.
	 * 
	 * @return The value format descriptor.
	 * @see #setNodeValueDescriptor(FormatDescriptor)
	 */
	public FormatDescriptor getNodeValueDescriptor() {
		return nodeValueDescriptor;
	}

	/**
	 * Sets the set of value formats to accept. Value formats not contained in
	 * the set are not returned.
	 * 
	 * @param set
	 *            The format set to use.
	 * @see #getNodeValueSet()
	 * @see #setNodeValueDescriptor(FormatDescriptor)
	 */
	public void setNodeValueSet(FormatSet set) {
		nodeValueSet = set;
	}

	/**
	 * Gets the set of value formats to accept.
	 * 
	 * @return The format set to use.
	 * @see #setNodeValueSet(FormatSet)
	 * @see #getNodeValueDescriptor()
	 */
	public FormatSet getNodeValueSet() {
		return nodeValueSet;
	}

	/**
	 * Sets the inline node format descriptor. If this format descriptor is set, the
	 * collector determines the reference node of each inline fragment, or a node
	 * with the same format, and only collects fragments for which such a node
	 * is found.
	 * 
	 * @param descriptor
	 *            The node format descriptor to use for node detection.
	 * @see #getInlineNodeDescriptor()
	 */
	public void setInlineNodeDescriptor(FormatDescriptor descriptor) {
		inlineNodeDescriptor = descriptor;
	}

	/**
	 * Gets the inline node format descriptor.
	 * 
	 * @return The node format descriptor.
	 * @see #setInlineNodeDescriptor(FormatDescriptor)
	 */
	public FormatDescriptor getInlineNodeDescriptor() {
		return inlineNodeDescriptor;
	}

	/**
	 * Sets the return type of this collector.
	 * 
	 * @param type
	 *            The return type of this collector.
	 * @see #getReturnType()
	 * @see #RETURN_TYPE_FRAGMENT
	 * @see #RETURN_TYPE_NODE
	 * @see #RETURN_TYPE_NODE_AS_RANGE
	 * @see #RETURN_TYPE_FORMAT
	 * @see #RETURN_TYPE_STRING
	 */
	public void setReturnType(int type) {
		returnType = type;
	}

	/**
	 * Gets the return type of this collector.
	 * 
	 * @return The return type of this collector.
	 * @see #setReturnType(int)
	 * @see #RETURN_TYPE_FRAGMENT
	 * @see #RETURN_TYPE_NODE
	 * @see #RETURN_TYPE_NODE_AS_RANGE
	 * @see #RETURN_TYPE_FORMAT
	 * @see #RETURN_TYPE_STRING
	 */
	public int getReturnType() {
		return returnType;
	}

	@Override
	public Collection collect(Range range, Collection results, boolean blockLevelElements) {
		// Results are cleared only when blockLevelElements is true; otherwise new results are
		// appended to the caller's collection.
		if (blockLevelElements && (results != null)) {
			results.clear();
		}
		try {
			// Results are held in a field because the inner handlers add to it; with a null
			// collection, the first result creates an ArrayList.
			this.results = results;
			ensureBlockHandler();
			blockLevelIterator.iterateBlockFragments(range, blockFragmentHandler, getBackwards());
			return this.results;
		} finally {
			// Resetting state in finally keeps one call's results and visited nodes out of the
			// next call, even after an exception.
			this.results = null;
			if (visitedNodes != null) {
				visitedNodes.clear();
			}
		}
	}

	@Override
	public Collection collect(Range[] ranges, Collection results, boolean blockLevelElements) {
		if (blockLevelElements && (results != null)) {
			results.clear();
		}
		try {
			this.results = results;
			ensureBlockHandler();
			blockLevelIterator.iterateBlockFragments(ranges, blockFragmentHandler, getBackwards());
			return this.results;
		} finally {
			this.results = null;
			if (visitedNodes != null) {
				visitedNodes.clear();
			}
		}
	}

	@Override
	public Object findFirst(Range range) {
		try {
			// With stopOnFirst set, addResult returns true and the iterators stop after the first
			// result.
			stopOnFirst = true;
			ensureBlockHandler();
			blockLevelIterator.iterateBlockFragments(range, blockFragmentHandler, getBackwards());
			if (results == null) {
				return null;
			}
			// The cast holds because results starts null here and addResult creates an ArrayList;
			// null means nothing was found.
			return ((ArrayList) results).get(0);
		} finally {
			stopOnFirst = false;
			results = null;
			if (visitedNodes != null) {
				visitedNodes.clear();
			}
		}
	}

	@Override
	public Object findFirst(Range[] ranges) {
		try {
			stopOnFirst = true;
			ensureBlockHandler();
			blockLevelIterator.iterateBlockFragments(ranges, blockFragmentHandler, getBackwards());
			if (results == null) {
				return null;
			}
			return ((ArrayList) results).get(0);
		} finally {
			stopOnFirst = false;
			results = null;
			if (visitedNodes != null) {
				visitedNodes.clear();
			}
		}
	}

	public Collection collect(Block block, Range range, Collection results, boolean skipBoundaries) {
		return collect(block, range.getStartContainer(), range.getStartOffset(), range.getEndContainer(),
				range.getEndOffset(), results, skipBoundaries);
	}

	public Collection collect(Block block, Node startNode, int startOffset, Node endNode, int endOffset, Collection results,
			boolean skipBoundaries) {
		// As with the range variants, the flag controls only whether the caller's collection is
		// cleared first.
		if (skipBoundaries && (results != null)) {
			results.clear();
		}

		try {
			this.results = results;
			ensureNodeHandler();
			editableElementIterator.iterate(block, startNode, startOffset, endNode, endOffset, fragmentConfig, nodeHandler,
					getBackwards(), false);
			return this.results;
		} finally {
			this.results = null;
			if (visitedNodes != null) {
				visitedNodes.clear();
			}
		}
	}

	public Object findFirst(Block block, Range range) {
		return findFirst(block, range.getStartContainer(), range.getStartOffset(), range.getEndContainer(),
				range.getEndOffset());
	}

	/**
	 * Returns only the first result; results must be null on entry, which the finally blocks of
	 * every method ensure.
	 */
	public Object findFirst(Block block, Node startNode, int startOffset, Node endNode, int endOffset) {
		try {
			stopOnFirst = true;
			ensureNodeHandler();
			editableElementIterator.iterate(block, startNode, startOffset, endNode, endOffset, fragmentConfig, nodeHandler,
					getBackwards(), false);
			if (results == null) {
				return null;
			}
			return ((ArrayList) results).get(0);
		} finally {
			stopOnFirst = false;
			results = null;
			if (visitedNodes != null) {
				visitedNodes.clear();
			}
		}
	}

	void ensureNodeHandler() {
		if (nodeHandler == null) {
			nodeHandler = new InlineNodeHandler();
		}
	}

	void ensureBlockHandler() {
		if (blockFragmentHandler == null) {
			blockFragmentHandler = new BlockFragmentDelegateHandler();
		}
	}

	/**
	 * Compares the specified object with this collector.
	 * 
	 * @param obj
	 *            The object to compare this collector with.
	 * @return True, if the given object is a collector and has exactly the same
	 *         filter configuration as this collector.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof InlineFragmentCollector) {
			InlineFragmentCollector ofc = (InlineFragmentCollector) obj;
			// The editor kit is compared by identity; the other fields use null-tolerant equality.
			return (ofc.getEditorKit() == getEditorKit()) && (ofc.getBackwards() == getBackwards())
					&& (ofc.returnType == returnType) && SystemToolkit.objectEquals(ofc.fragmentConfig, fragmentConfig)
					&& SystemToolkit.objectEquals(ofc.filters, filters)
					&& SystemToolkit.objectEquals(ofc.inlineNodeDescriptor, inlineNodeDescriptor)
					&& SystemToolkit.objectEquals(ofc.nodeValueDescriptor, nodeValueDescriptor)
					&& SystemToolkit.objectEquals(ofc.nodeValueSet, nodeValueSet);
		}
		return false;
	}

	/**
	 * Creates a clone of this collector.
	 * 
	 * @return A clone of this collector.
	 */
	@Override
	public Object clone() {
		return new InlineFragmentCollector(this);
	}

	final class InlineNodeHandler implements InlineFragmentHandler {

		private boolean addResult(Object result) {
			if (results == null) {
				results = new ArrayList();
			}
			results.add(result);
			// The return value tells the iterator whether to stop, so normal collection continues
			// and findFirst stops after one result.
			return stopOnFirst;
		}

		private boolean collectNode(BoundaryContainer range, Node node) {
			Format format;

			// each node is used only once
			if (visitedNodes == null) {
				visitedNodes = new HashSet();
			}
			// A node reached through several fragments is counted only once per collect or
			// findFirst call.
			if (visitedNodes.add(node)) {
				// value format filtering
				if (nodeValueDescriptor == null) {
					// Without a value descriptor, RETURN_TYPE_FORMAT and RETURN_TYPE_STRING
					// produce nothing and the node is still marked as visited.
					switch (returnType) {
					case RETURN_TYPE_FRAGMENT:
						return addResult(range);
					case RETURN_TYPE_NODE:
						return addResult(node);
					case RETURN_TYPE_NODE_AS_RANGE:
						return addResult(new BoundaryContainer(node));
					}
				} else {
					format = nodeValueDescriptor.getFormat(node);
					// Nodes without a value format, or with one outside the value set, are skipped
					// but stay marked as visited.
					if ((format != null) && ((nodeValueSet == null) || nodeValueSet.contains(format))) {
						switch (returnType) {
						case RETURN_TYPE_FRAGMENT:
							return addResult(range);
						case RETURN_TYPE_NODE:
							return addResult(node);
						case RETURN_TYPE_NODE_AS_RANGE:
							return addResult(new BoundaryContainer(node));
						case RETURN_TYPE_FORMAT:
							return addResult(format);
						case RETURN_TYPE_STRING:
							return addResult(format.getValueText());
						}
					}
				}
			}
			return false;
		}

		@Override
		public boolean handleInlineFragment(Block block, BoundaryContainer s) {
			// A filter returning true vetoes the fragment; returning false here lets the iteration
			// go on.
			if ((filters != null) && filters.handleInlineFragment(block, s)) {
				// vetoed
				return false;
			}
			if (inlineNodeDescriptor == null) {
				// all inline elements
				return addResult(s);
			}
			// The fragment's reference node is preferred; only if it does not match is a node with
			// the same format searched within the block.
			Node refNode = inlineToolkit.determineElementRefNode(s);
			Node node;
			if ((refNode != null) && inlineNodeDescriptor.isSameFormat(refNode)) {
				return collectNode(s, refNode);
			} else {
				node = inlineToolkit.getNodeWithSameFormat(s, block, inlineNodeDescriptor);
				if (node != null) {
					return collectNode(s, node);
				}
			}
			return false;
		}
	}

	/**
	 * A handler that iterates the inline fragments of a block fragment.
	 */
	final class BlockFragmentDelegateHandler implements ElementFragmentHandler {

		@Override
		public boolean handleElementFragment(Range range, Node startNode, int startOffset, Node endNode, int endOffset) {
			ensureNodeHandler();
			// The range passed in is the block itself, so the cast to Block is required by the
			// block iterator.
			return editableElementIterator.iterate((Block) range, startNode, startOffset, endNode, endOffset, fragmentConfig,
					nodeHandler, getBackwards(), false);
		}
	}
}
