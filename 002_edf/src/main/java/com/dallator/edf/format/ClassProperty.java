package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * Helper class to describe the class-specific portions of a DOM node format
 * properly.
 */
public final class ClassProperty extends NodeProperty
{
	/**
	 * Null means the property matches any class.
	 */
	private final String	value	;
	private final boolean	ignoreCase;

	private int 	cachedHashCode;

	/**
	 * Constructor specifying the class name and case sensitivity preference for
	 * the new instance. If the class name is specified null the property is
	 * supposed to match <em>any</em> class.
	 * 
	 * @param value
	 *          The name of the class to be identified or <code>null</code> if
	 *          any class is allowed.
	 */
	public ClassProperty(String value)
	{
		this(value,true);
	}
	
	/**
	 * Constructor specifying the class name and case sensitivity preference for
	 * the new instance. If the class name is specified null the property is
	 * supposed to match <em>any</em> class.
	 * 
	 * @param value
	 *          The name of the class to be identified or <code>null</code> if
	 *          any class is allowed.
	 * @param ignoreCase
	 *          Case sensitivity flag, applied on this object and other
	 *          instances. If <code>true</code>, the comparison of the
	 *          {@link #getValue() class name} is done case insensitively. If
	 *          <code>false</code>, the comparison is done case sensitively.
	 */
	public ClassProperty(String value, boolean ignoreCase)
	{
		// 8 is the same class bit that ClassFormatDescriptor reports from getNodePropertyTypes.
		super(TYPE_CLASS);

		this.value = value;
		this.ignoreCase = ignoreCase;
	}          
	
	/**
	 * Returns the name of the specified class or <code>null</code> if the
	 * property matches any class.
	 * 
	 * @return The name of the specified class; may be <code>null</code>.
	 */
	public String getValue()
	{
		return(value);
	}
	
	/**
	 * Returns whether class names should be compared and matched case
	 * insensitive.
	 * 
	 * @return <code>true</code> if classes should be matched case insensitive,
	 *         <code>false</code> otherwise.
	 */
	public boolean isIgnoreCase()
	{
		return ignoreCase;
	}
	
	/**
	 * Determines if the specified node matches the format. That is, whether the
	 * DOM node has the class described by this property. If <code>value</code> is
	 * <code>null</code> this is always the case.
	 * 
	 * @param node
	 *          The DOM node to check.
	 * @return <code>true</code> if the format is matched, <code>false</code>
	 *         otherwise.
	 */
	@Override
	public boolean isFormatted(Node node)
	{
		// The node check goes through DOMToolkit whatever ignoreCase holds, so the flag affects
		// only equals and hashCode.
		return value == null || DOMToolkit.hasClass(node,value);
	}
	
	/**
	 * Adds this class property to a node. This will add the class property to
	 * the node's class list.
	 * 
	 * @param node
	 *          The DOM node to add this format to. Must not be <code>null</code>.
	 */
	@Override
	public void addFormat(Node node)
	{
		// With a null value this passes null on; the outcome depends on DOMToolkit.
		DOMToolkit.addClass(node,value);
	}
		
	/**
	 * Removes this class property to a node. This will remove the class property
	 * to the node's class list.
	 * 
	 * @param node
	 *          The DOM node to remove this format from. Must not be
	 *          <code>null</code>.
	 */
	@Override
	public void removeFormat(Node node)
	{
		DOMToolkit.removeClass(node,value);
	}
		
	/**
	 * Compares this class property to another class property object.
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 * 
	 * @param o The object to compare this <code>ClassProperty</code> against.
	 * 
	 * @return <code>true</code> if the given object represents a <code>ClassProperty</code> 
	 *         object equivalent to this object, <code>false</code> otherwise.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o == this) 
		{
      return true;
		} else if (o instanceof ClassProperty) 
		{
			ClassProperty cf = (ClassProperty) o;
			// Both sides must share the same case flag, so a case-sensitive and a case-insensitive
			// property are never equal, even with identical names.
			return (cf.ignoreCase == ignoreCase) && StringToolkit.objectEquals(value,cf.value,ignoreCase);
		} else 
		{
			return false;
		}
	}
	
	/**
	 * Returns a hash code for the <code>ClassProperty</code> object. The value
	 * is cached to improve performance for repeated invocations. Note that the
	 * restrictions specified by the contract of <code>Object.hashCode</code>
	 * apply to this method.
	 * 
	 * @see java.lang.Object#hashCode()
	 * @see java.util.Map
	 * 
	 * @return A hash code.
	 */
	@Override
	public int hashCode()
	{
		if (cachedHashCode == 0) 
		{
		  int result = 0;

		  // Lower-cases only when ignoring case, so names differing in case hash alike exactly
		  // when equals treats them as equal.
		  if (value != null)
		    result = ignoreCase ? value.toLowerCase().hashCode() : value.hashCode();

		  // Zero is replaced by 1 so the zero "not computed" marker always leads to a cached
		  // value.
		  if (result == 0)
		    result = 1;

		  cachedHashCode = result;
		} 
		return cachedHashCode;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("[class=\"");
		buf.append(value);
		buf.append("\",");
		buf.append(ignoreCase);
		buf.append("]");
		return(buf.toString());
	}
}
