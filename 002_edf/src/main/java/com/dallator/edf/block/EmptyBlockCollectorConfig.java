package com.dallator.edf.block;

import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.editop.ElementHandlerList;
import com.dallator.edf.format.FormatSet;
import com.dallator.util.SystemToolkit;

import org.w3c.dom.ranges.Range;

/**
 * Class that specifies how the element collector collects elements.
 * Most features of this collector are specified through the context
 * range so that this config class provides only a means to return the
 * desired return value and to limit it to a specific format set.
 * The default config collects empty block elements in
 * the traversed range without a format restriction. The
 * returned elements are the single nodes of the collected elements.
 */
final class EmptyBlockCollectorConfig
{
	/**
	 * UNDEFINED means the collector falls back to the default config's return type.
	 */
	public static final int RETURN_TYPE_UNDEFINED = 0;
	public static final int RETURN_TYPE_FRAGMENT = 1;
	public static final int RETURN_TYPE_NODE = 2;
	public static final int RETURN_TYPE_FORMAT = 3;
	public static final int RETURN_TYPE_STRING = 4;
	
	/**
	 * Array of element filter handlers.
	 */
	private ElementHandlerList elementFilters;
	
	/**
	 * Format of elements that are at least collected.
	 */
	FormatSet formatSet;
	
	/**
	 * Return type
	 */
	private int returnType = RETURN_TYPE_UNDEFINED;

	/**
	 * Create a new uninitialized empty block collector config.
	 */
	public EmptyBlockCollectorConfig()
	{
		//Empty constructor
	}
	
	/**
	 * Create a new empty block collector config initialized with the values of the specified config.
	 */
	public EmptyBlockCollectorConfig(final EmptyBlockCollectorConfig source)
	{
		final int filterCount = source.getElementFilterCount();
		for(int i = 0; i < filterCount; i++)
		{
			// The filter handlers themselves are shared with the source config, not copied.
			this.addElementFilter(source.getElementFilter(i));
		}
		this.setFormatSet(source.getFormatSet());
		this.setReturnType(source.getReturnType());
	}

	/**
	 * Add the given filter handler to this config.
	 */
	public final boolean addElementFilter(final ElementHandler elementHandler)
	{
		if(elementHandler != null)
		{
			if(this.elementFilters == null)
			{
				this.elementFilters = new ElementHandlerList();
			}
			return this.elementFilters.add(elementHandler);
		}
		return false;
	}
	
	/**
	 * Remove the given filter handler from this config.
	 */
	public final boolean removeElementFilter(final ElementHandler elementHandler)
	{
		if(this.elementFilters != null)
		{
			return this.elementFilters.remove(elementHandler);
		}
		return false;
	}
	
	/**
	 * Remove all filter handlers from this config.
	 */
	public final boolean removeAllElementFilters()
	{
		if(this.elementFilters != null)
		{
			return this.elementFilters.removeAll();
		}
		return false;
	}
	
	/**
	 * Return the number of element filters defined for this config.
	 */
	public final int getElementFilterCount()
	{
		if(this.elementFilters != null)
		{
			return this.elementFilters.getSize();
		}
		return 0;
	}
	
	/**
	 * Return the element filter at the specified index.
	 */
	public final ElementHandler getElementFilter(final int index)
	{
		if(this.elementFilters != null)
		{
			return this.elementFilters.get(index);
		}
		return null;
	}
	
	/**
	 * Return whether the specified element should be filtered.
	 */
	public final boolean filterElement(final Range element)
	{
		if(this.elementFilters != null)
		{
			return this.elementFilters.handleElement(element);
		}
		return false;
	}
	
	/**
	 * Set the element format to be collected.
	 * If set to null, all elements are collected.
	 */
	public final void setFormatSet(final FormatSet formatSet)
	{
		this.formatSet = formatSet;
	}
	
	/**
	 * Return the element format to be collected.
	 * If set to null, all elements are collected.
	 */
	public final FormatSet getFormatSet()
	{
		return this.formatSet;
	}
	
	/**
	 * Set the returned type of the collect operation.
	 */
	public final void setReturnType(final int returnType)
	{
		// The valid range is 0 to 4, so only the RETURN_TYPE_* constants are accepted.
		if(returnType >= RETURN_TYPE_UNDEFINED && returnType <= RETURN_TYPE_STRING)
		{
			this.returnType = returnType;
		}
		else
		{
			throw new IllegalArgumentException("Invalid return type: "+returnType);
		}
	}
	
	/**
	 * Return the returned type of the collect operation.
	 */
	public final int getReturnType()
	{
		return this.returnType;
	}
	
	@Override
	public boolean equals(final Object object)
	{
		if(object == this)
		{
			return true;
		}
		else if(object instanceof EmptyBlockCollectorConfig)
		{
			final EmptyBlockCollectorConfig config = (EmptyBlockCollectorConfig)object;
			return (config.returnType == this.returnType) &&
				    SystemToolkit.objectEquals(config.formatSet, this.formatSet) &&
					(config.getElementFilterCount() == 0 ? this.getElementFilterCount() == 0 :
					SystemToolkit.objectEquals(config.elementFilters, this.elementFilters));
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public int hashCode()
	{
		// Formats and filters add to the hash only when present, matching equals, which treats two
		// nulls, and no filter list and an empty one, as equal.
		int hash = 858993503 * this.returnType;
		if(this.formatSet != null)
		{
			hash += this.formatSet.hashCode();
		}
		if(this.getElementFilterCount() > 0)
		{
			hash += this.elementFilters.hashCode();
		}
		return hash;
	}

	@Override
	public Object clone()
	{
		// Does not call super.clone; it copies through the copy constructor, so the filters are
		// shared.
		return new EmptyBlockCollectorConfig(this);
	}
	
	@Override
	public String toString()
	{
		final StringBuffer string = new StringBuffer();
		string.append(SystemToolkit.getSimpleClassName(this.getClass()));
		string.append("[returnType=\"");
		string.append(returnTypeName(this.returnType));
		string.append("\",formatSet=");
		string.append(this.formatSet);
		string.append(",elementFilter=");
		// An empty filter list prints the same as no list.
		if(this.elementFilters != null && this.elementFilters.getSize() > 0)
		{
			string.append(this.elementFilters.toString());
		}
		string.append("]");
		return string.toString();
	}
	
	/**
	 * Create and return a default empty block collector config.
	 */
	public static EmptyBlockCollectorConfig createDefaultConfig()
	{
		//Create empty block collector config
		final EmptyBlockCollectorConfig config =
			new EmptyBlockCollectorConfig();
		
		//Set default return type
		config.setReturnType(RETURN_TYPE_NODE);
		
		//Return config
		return config;
	}
	
	private static final String returnTypeName(final int returnType)
	{
		switch(returnType)
		{		
			case RETURN_TYPE_UNDEFINED:
			{
				return "UNDEFINED";
			}
			case RETURN_TYPE_FRAGMENT:
			{
				return "FRAGMENT";
			}
			case RETURN_TYPE_NODE:
			{
				return "NODE";
			}
			case RETURN_TYPE_FORMAT:
			{
				return "FORMAT";
			}
			case RETURN_TYPE_STRING:
			{
				return "STRING";
			}
			default:
			{
				// Out-of-range values cannot be stored through setReturnType; null here covers any
				// other value.
				return null;
			}
		}
	}
}
