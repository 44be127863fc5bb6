package com.dallator.edf.block;

import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatSet;
import com.dallator.util.dom.Collector;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Implementation of a collector for empty blocks.
 */
final class EmptyBlockCollector
	extends Collector
{
	/**
	 * Supplies the format set and return type whenever a caller's config leaves them unset.
	 */
	private static final EmptyBlockCollectorConfig DEFAULT_CONFIG =
		EmptyBlockCollectorConfig.createDefaultConfig();
	
	XMLEditorKit editorKit;
	
	EmptyBlockCollectorConfig emptyBlockCollectorConfig;
	
	ElementHandler elementHandler;
	
	FormatSet formatSet;
	
	int returnType;
	
	/**
	 * Result collection for the current run; it is the caller's destination or is created lazily,
	 * and is reset after every call.
	 */
	Collection tempCollection;
	
	HashSet tempSet;
	
	/**
	 * When set, the handler returns true after the first result so the iterator stops.
	 */
	boolean stopAfterFirstElement;
	
	/**
	 * Create a new collector with the given editor kit.
	 */
	public EmptyBlockCollector(final XMLEditorKit editorKit)
	{
		this.editorKit = editorKit;
	}
	
	/**
	 * Collect information according to the given config for an empty block range.
	 */
	public Collection collect
		(final Range range, final boolean forwards, final Collection destination, final boolean clear,
		 final Object collectConfig)
	{
		//If clear is true, clear destination
		if(clear && destination != null)
		{
			destination.clear();
		}
		
		try
		{
			// The destination may be null; then a list is created only once something is found, so
			// a range with no matches returns null.
			this.tempCollection = destination;
			if(this.editorKit != null)
			{
				// Throws ClassCastException if the config is not an EmptyBlockCollectorConfig;
				// null is allowed and means the defaults.
				this.emptyBlockCollectorConfig = (EmptyBlockCollectorConfig)collectConfig;
				this.prepareCollection();
				this.editorKit.getEditableElementIterator().iterate
					(range, EditableElementConfig.EMPTY_BLOCK,
					 this.elementHandler, forwards, false);
			}
			return this.tempCollection;
		}
		finally
		{
			this.resetCollection();
		}
	}
	
	/**
	 * Collect information according to the given config for an empty block range array.
	 */
	public Collection collect
		(final Range[] ranges, final boolean forwards, final Collection destination, boolean clear,
		 final Object collectConfig)
	{
		//If clear is true, clear destination
		if(clear && destination != null)
		{
			destination.clear();
		}

		try
		{
			this.tempCollection = destination;
			if(this.editorKit != null)
			{
				this.emptyBlockCollectorConfig = (EmptyBlockCollectorConfig)collectConfig;
				this.prepareCollection();
				this.editorKit.getEditableElementIterator().iterate
					(ranges, EditableElementConfig.EMPTY_BLOCK,
					 this.elementHandler, forwards, false);
			}
			return this.tempCollection;
		}
		finally
		{
			this.resetCollection();
		}
	}
	
	/**
	 * Find the first information according to the given config for an empty block range.
	 */
	public Object find(final Range range, final boolean forwards, final Object collectConfig)
	{
		try
		{
			if(this.editorKit == null)
			{
				return null;
			}
			
			//Iterate only until first element was found
			this.stopAfterFirstElement = true;
			
			//Iterate range (will stop after first successful execution of handler method)
			this.emptyBlockCollectorConfig = (EmptyBlockCollectorConfig)collectConfig;
			this.prepareCollection();
			this.editorKit.getEditableElementIterator().iterate
				(range, EditableElementConfig.EMPTY_BLOCK,
				 this.elementHandler, forwards, false);
			
			//Return result as single object
			if(this.tempCollection == null)
			{
				return null;
			}
			else
			{
				// The cast holds because tempCollection was null before iteration and can only
				// have been created as an ArrayList by addResult.
				return ((ArrayList)this.tempCollection).get(0);
			}
		}
		finally
		{
			// The flag is reset so a later collect call still gathers every match.
			this.stopAfterFirstElement = false;
			this.resetCollection();
		}
	}
	
	/**
	 * Find the first information according to the given config for an empty block range array.
	 */
	public Object find(final Range[] ranges, final boolean forwards, final Object collectConfig)
	{
		try
		{
			if(this.editorKit == null)
			{
				return null;
			}
			
			//Iterate only until first element was found
			this.stopAfterFirstElement = true;
			
			//Iterate range (will stop after first successful execution of handler method)
			this.emptyBlockCollectorConfig = (EmptyBlockCollectorConfig)collectConfig;
			this.prepareCollection();
			this.editorKit.getEditableElementIterator().iterate
				(ranges, EditableElementConfig.EMPTY_BLOCK,
				 this.elementHandler, forwards, false);
			
			//Return result as single object
			if(this.tempCollection == null)
			{
				return null;
			}
			else
			{
				return ((ArrayList)this.tempCollection).get(0);
			}
		}
		finally
		{
			this.stopAfterFirstElement = false;
			this.resetCollection();
		}
	}
	
	/**
	 * Return the document root node this collector is working on.
	 */
	public Node getDocumentRoot()
	{
		if(this.editorKit != null)
		{
			return this.editorKit.getDocumentRoot();
		}
		else
		{
			return null;
		}
	}
	
	private final void prepareCollection()
	{
		if(this.elementHandler == null)
		{
			this.elementHandler = new ElementHandlerImpl();
		}
		// Resolved once per call, so the handler does not query the config for each element.
		this.formatSet = this.resolveFormatSet();
		this.returnType = this.resolveReturnType();
	}

	private final void resetCollection()
	{
		this.emptyBlockCollectorConfig = null;
		this.tempCollection = null;
		this.formatSet = null;
		if(this.tempSet != null)
		{
			// Uniqueness only applies within one call, so the set is emptied afterwards.
			this.tempSet.clear();
		}
	}

	private final FormatSet resolveFormatSet()
	{
		if(this.emptyBlockCollectorConfig != null)
		{
			final FormatSet configSet = this.emptyBlockCollectorConfig.getFormatSet();
			if(configSet != null)
			{
				return configSet;
			}
		}
		return DEFAULT_CONFIG.getFormatSet();
	}

	private final int resolveReturnType()
	{
		if(this.emptyBlockCollectorConfig != null)
		{
			final int configType = this.emptyBlockCollectorConfig.getReturnType();
			if(configType != EmptyBlockCollectorConfig.RETURN_TYPE_UNDEFINED)
			{
				return configType;
			}
		}
		return DEFAULT_CONFIG.getReturnType();
	}

	/**
	 * Implementation of the block element handler.
	 */
	final class ElementHandlerImpl
		implements ElementHandler
	{
		ElementHandlerImpl()
		{
			//Empty constructor
		}
		
		@Override
		public boolean handleElement(final Range range)
		{
			// A filter that returns true excludes the element.
			if(EmptyBlockCollector.this.emptyBlockCollectorConfig == null ||
			   !EmptyBlockCollector.this.emptyBlockCollectorConfig.filterElement(range))
			{
				//Collect values from range if element config is valid
				if(EmptyBlockCollector.this.formatSet == null)
				{
					// With no format set, FORMAT and STRING have nothing to report, so those
					// return types collect nothing.
					switch(EmptyBlockCollector.this.returnType)
					{
						case EmptyBlockCollectorConfig.RETURN_TYPE_FRAGMENT:
						{
							//Return fragment
							return this.addResult(range);
						}
						case EmptyBlockCollectorConfig.RETURN_TYPE_NODE:
						{
							//Return node
							return this.addResult(RangeToolkit.getSingleNodeFragmentNode(range));
						}
					}
				}
				else
				{
					//Get format element
					final FormatDescriptor formatDescriptor =
						EmptyBlockCollector.this.formatSet.getFormatDescriptor();
					final Format elementType =
						EmptyBlockCollector.this.editorKit.getFormatForElement(range, formatDescriptor);
					
					//Test if element type is included in format list
					if(elementType != null && EmptyBlockCollector.this.formatSet.contains(elementType))
					{
						//Switch by return type
						switch(EmptyBlockCollector.this.returnType)
						{
							case EmptyBlockCollectorConfig.RETURN_TYPE_FRAGMENT:
							{
								return this.addResult(range);
							}
							case EmptyBlockCollectorConfig.RETURN_TYPE_NODE:
							{
								return this.addResult(RangeToolkit.getSingleNodeFragmentNode(range));
							}
							case EmptyBlockCollectorConfig.RETURN_TYPE_FORMAT:
							{
								// One result per distinct format; the result is the format itself.
								if(this.addUnique(elementType))
								{
									return this.addResult(elementType);
								}
								break;
							}
							case EmptyBlockCollectorConfig.RETURN_TYPE_STRING:
							{
								final String formatValue = elementType.getValueText();
								if(this.addUnique(formatValue))
								{
									return this.addResult(formatValue);
								}
								break;
							}
						}
					}
				}
			}
			return false;
		}
		
		private boolean addUnique(final Object value)
		{
			//Initialize set member
			if(EmptyBlockCollector.this.tempSet == null)
			{
				EmptyBlockCollector.this.tempSet = new HashSet();
			}
			return EmptyBlockCollector.this.tempSet.add(value);
		}

		private boolean addResult(final Object result)
		{
			if(result != null)
			{
				//Initialize collection member
				if(EmptyBlockCollector.this.tempCollection == null)
				{
					EmptyBlockCollector.this.tempCollection = new ArrayList();
				}
				
				//Add result and return whether to stop handling nodes
				EmptyBlockCollector.this.tempCollection.add(result);
				// Returning true tells the iterator to stop, which happens only in find mode.
				return EmptyBlockCollector.this.stopAfterFirstElement;
			}
			else
			{
				//Return that the handling should continue
				return false;
			}
		}
	}
}
