package com.dallator.edf.format;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The default implementation of a format iterator. An input format is passed
 * to the {@link #next(Format) next(...)} method: If the input format is in the
 * input set and is not in any of the {@link #addExclusion(FormatSet)
 * excluded} sets, the destination format is returned, if one is set.
 * Otherwise, if a destination descriptor is set, the output format is created
 * using its {@link FormatDescriptor#getFormat(String) getFormat(String)}
 * method. Both the valueText of the input format as well as the
 * {@link #putMapping(Object, Object) mapping entries} are used to transform the
 * input format into the corresponsing output format.
 */
public class DefaultIterator implements FormatIterator
{
	/**
	 * Defaults to valid formats only; setting it to null accepts every non-null input.
	 */
	private FormatSet						inputSet										= FormatSet.VALID_SET;
	private FormatDescriptor		destDescriptor							;
	private ArrayList						exclusions									;
	private Map									mappings										;
	private boolean							useMappingsExclusively			;
	/**
	 * When set, it takes precedence over destDescriptor in next, whatever the mappings say.
	 */
	private Format							destFormat									;

	/**
	 * Empty constructor.
	 */
	public DefaultIterator()
	{
	}
	
	/**
	 * Constructs an iterator for the given output FormatDescriptor. The
	 * descriptor will be asked to return Format object for the input set.
	 * Currently needs to have a sane implementation of the getFormat(String)
	 * method.
	 * 
	 * @param destDescriptor
	 */
	public DefaultIterator(FormatDescriptor destDescriptor)
	{
		this.destDescriptor = destDescriptor;
	}
	
	public DefaultIterator(Format destFormat)
	{
		this.destFormat = destFormat;
	}

	// Properties
		
	/**
	 * Sets a format set as filter for input Formats. The passed set needs to
	 * {@link FormatSet#contains(Format) contain} an input format in the
	 * {@link #next(Format) next(...)} method.
	 * 
	 * @param set The set of input formats. May be <code>null</code> to allow
	 *        any format to be used as next input.
	 */
	public void setInputSet(FormatSet set)
	{
		inputSet = set;
	}

	/**
	 * Returns the currently set input set. Returns <code>null</code> if no
	 * such set is set.
	 * 
	 * @return the input set or <code>null</code> if there currently is no set.
	 */
	public FormatSet getInputSet()
	{
		return(inputSet);
	}
	
	/**
	 * Excludes formats that are in the given format set from the current
	 * iteration. This exclusion is an additional rule that is being applied to
	 * the input set.
	 * 
	 * @param set The set of input formats to be excluded. <code>null</code>, if
	 *        nothing may be excluded.
	 */
	public void addExclusion(FormatSet set)
	{
		if(set != null)
		{
			if(exclusions == null)
				exclusions = new ArrayList();
			exclusions.add(set);
		}
	}

	/**
	 * Removes all excluded format sets from this iterator. Note that the input
	 * set remains untouched by this method.
	 */
	public void removeAllExclusions()
	{
		if(exclusions != null)
			exclusions.clear();
	}
	
	/**
	 * Setting a destination format makes destDescriptor and every mapping irrelevant until it is
	 * reset to null.
	 */
	public void setDestFomat(Format format)
	{
		destFormat = format;
	}

	public Format getDestFormat()
	{
		return(destFormat);
	}
	
	/**
	 * Sets the destination format descriptor for this iteration - if no single
	 * destination format has been specified. This will not have any impact if
	 * any destination Format has already been specified by
	 * {@link #setDestFomat(Format) setDestFomat(...)}.
	 * <p>
	 * In the {@link #next(Format) next(...)} method this set descriptor is being
	 * asked for the output format using its {@link
	 * FormatDescriptor#getFormat(String) getFormat(String)} method.
	 * 
	 * @see #setDestFomat(Format)
	 * 
	 * @param descriptor The descriptor for the next format.
	 */
	public void setDestDescriptor(FormatDescriptor descriptor)
	{
		destDescriptor = descriptor;
	}

	public FormatDescriptor getDestDescriptor()
	{
		return(destDescriptor);
	}
	
	/**
	 * Puts one of possibly several mappings between an input key and the value
	 * that will be used for <em>every</em> input format to mapping process in
	 * the {@link #next(Format) next(...)} method.
	 * 
	 * @param inValue The input value for the mapping.
	 * @param outValue The mapped value. Will be used to build the corresponding
	 *        output format.
	 */
	public void putMapping(Object inValue, Object outValue)
	{
		if(mappings == null)
			mappings = new HashMap();
		mappings.put(inValue,outValue);
	}
	
	/**
	 * Removes all mappings. Without mappings, the input value is used
	 * unchanged.
	 */
	public void clearAllMappings()
	{
		if(mappings != null)
			mappings.clear();
	}
	
	/**
	 * Specifies whether only input values having a mapping produce an output
	 * format in the {@link #next(Format) next(...)} method. If set, input
	 * values without a mapping entry are skipped while mappings exist. The
	 * default value of this property is <code>false</code>.
	 * 
	 * @param exclusively Whether only mapped input values are allowed.
	 */
	public void setUseMappingsExclusively(boolean exclusively)
	{
		this.useMappingsExclusively = exclusively;
	}

	/**
	 * Returns whether the mapping is performed - for every input value of the
	 * set - exclusively.
	 *
	 * @see #setUseMappingsExclusively(boolean)
	 *
	 * @return <code>true</code>, if only known mapping input parameters are
	 *        returned, <code>false</code> otherwise.
	 */
	public boolean getUseMappingsExclusively()
	{
		return(useMappingsExclusively);
	}
		
	// Format Iteration
	
	@Override
	public Format next(Format format)
	{
		// A null input, one outside the input set, or one in any exclusion set yields null.
		if (format != null && 
			(inputSet == null || inputSet.contains(format)) && 
			! isExcluded(format))
		{
			if (destFormat != null)
			  return destFormat;
			else if (destDescriptor != null)
			{
				Object oOut = mapValue(format.getValueText());

				// A null mapped value means no output; null is also returned when the input's
				// value text is null and no mapping replaces it.
				if(oOut != null)
					return(destDescriptor.getFormat(oOut.toString()));
			}
		}
		return null;
	}

	// Implementation
	
	private boolean isExcluded(Format format)
	{
		if(exclusions != null)
		{
			int cnt = exclusions.size();
			for(int i = 0;i < cnt;i++)
			{
				if(((FormatSet)exclusions.get(i)).contains(format))
					return(true);
			}
		}
		return(false);
	}

	private Object mapValue(String inValue)
	{
		if (mappings != null && !mappings.isEmpty())
		{
			// A key present with a null value acts like a missing key, since HashMap.get cannot
			// tell them apart.
			Object outValue = mappings.get(inValue);
			if (outValue != null)
				return (outValue);
			else if (useMappingsExclusively)
				return (null);
		}
		return(inValue);
	}
	
}
