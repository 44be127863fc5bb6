package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * Builds {@link Format} objects for context-sensitive inline styles.
 */
public class StyleFormatDescriptor
	extends
	FormatDescriptor
{

	/**
	 * Shared by every constructor that takes no style context, so such descriptors compare equal
	 * through styleContext.equals.
	 */
	private static final StyleContext defaultStyleContext = new StyleContext.InlineStyle();

	final StyleContext styleContext;

	final String nodeName;

	/**
	 * Node names and values are matched ignoring case, as the other descriptors do.
	 */
	final boolean ignoreCase = true;

	/**
	 * Fixed to true but still part of equals and hashCode, so instances always agree on it.
	 */
	final boolean enabled = true;

	final String propertyName;

	final String[] propertyValues;

	final boolean matchAnyValue;

	final boolean checked = true;

	final int nodePropertyTypes;

	/**
	 * Zero means not yet computed; hashCode never stores zero, so the cache is filled only once.
	 */
	private int hashCodeCache;

	/**
	 * Constructs an instance for the given style property that accepts any value. There is no restriction on nodes.
	 * 
	 * @param propertyName the style property to format
	 */
	public StyleFormatDescriptor(String propertyName)
	{
		this( null, propertyName );
	}

	/**
	 * Constructs an instance for the given style property that accepts any value. The node name may be
	 * <code>null</code> meaning any node name.
	 * 
	 * @param nodeName the node name as defined by {@link DOMToolkit#getLocalName(Node)} that is restricted for
	 *            matching; may be <code>null</code>
	 * @param propertyName the style property to format
	 */
	public StyleFormatDescriptor(String nodeName, String propertyName)
	{
		this( nodeName, propertyName, null );
	}

	/**
	 * Constructs an instance that matches the given style values along with nodes with the given name. The node name
	 * may be <code>null</code> meaning any node name.
	 * 
	 * @param nodeName the node name as defined by {@link DOMToolkit#getLocalName(Node)} that is restricted for
	 *            matching; may be <code>null</code>
	 * @param propertyName the property to format
	 * @param values the style values the property may possess; <code>null</code> accepts any value
	 */
	public StyleFormatDescriptor(String nodeName, String propertyName, String[] values)
	{
		this( nodeName, propertyName, values, false );
	}

	/**
	 * Constructs an instance that matches the given style values along with nodes with the given name. The node name
	 * may be <code>null</code> meaning any node name.
	 * 
	 * @param nodeName the node name as defined by {@link DOMToolkit#getLocalName(Node)} that is restricted for
	 *            matching; may be <code>null</code>
	 * @param propertyName the property to format
	 * @param values the style values the property may possess; <code>null</code> accepts any value
	 * @param matchAnyValue if <code>true</code> this instance matches any values that match any of {@code values}.
	 */
	public StyleFormatDescriptor(String nodeName, String propertyName, String[] values, boolean matchAnyValue)
	{
		this( nodeName, propertyName, values, matchAnyValue, defaultStyleContext );
	}

	/**
	 * Constructs an instance that matches the given style values along with nodes with the given name. The node name
	 * may be <code>null</code> meaning any node name.
	 * 
	 * @param nodeName the node name as defined by {@link DOMToolkit#getLocalName(Node)} that is restricted for
	 *            matching; may be <code>null</code>
	 * @param propertyName the property to format
	 * @param values the style values the property may possess; <code>null</code> accepts any value
	 * @param matchAnyValue if <code>true</code> this instance matches any values that match any of {@code values}.
	 * @param styleContext the object provides a context where styles are evaluated
	 */
	public StyleFormatDescriptor(String nodeName, String propertyName, String[] values, boolean matchAnyValue, StyleContext styleContext)
	{
		// Both null and empty names are rejected, because hashCode and the style lookups need a
		// property name.
		if (StringToolkit.isEmpty( propertyName ))
		{
			throw new IllegalArgumentException( "property name must be specified" );
		}
		this.nodeName = nodeName;
		this.propertyName = propertyName;

		// The array is cloned so later changes to the caller's array cannot alter matching, equals
		// or the cached hash code.
		if (values != null)
		{
			this.propertyValues = values.clone();
		}
		else
		{
			this.propertyValues = null;
		}

		// A node name adds a node restriction to the property types reported by
		// getNodePropertyTypes; the values 5 and TYPE_STYLE are passed on as they stand.
		if (nodeName != null)
		{
			nodePropertyTypes = 5;
		}
		else
		{
			nodePropertyTypes = NodeProperty.TYPE_STYLE;
		}

		this.matchAnyValue = matchAnyValue;

		this.styleContext = styleContext;
	}

	public StyleContext getStyleContext()
	{
		return styleContext;
	}

	/**
	 * Returns the node name this descriptor may match.
	 * 
	 * @return the node name or <code>null</code>
	 */
	public String getNodeName()
	{
		return nodeName;
	}

	public String getPropertyName()
	{
		return propertyName;
	}

	public String[] getPropertyValues()
	{
		return propertyValues;
	}

	/**
	 * Returns the number of supported property values.
	 * 
	 * @return 0 if no values are restricted, otherwise the number of supported values
	 */
	public int getPropertyValueCount()
	{
		if (propertyValues != null)
		{
			return propertyValues.length;
		}
		return 0;
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException when the index is outside the restricted values.
	 */
	public String getPropertyValue(int index)
	{
		if (propertyValues != null)
		{
			return propertyValues[index];
		}
		return null;
	}

	/**
	 * An empty values array is not null, so this throws instead of returning null.
	 */
	public String getFirstPropertyValue()
	{
		if (propertyValues != null)
		{
			return propertyValues[0];
		}
		return null;
	}

	public String getLastPropertyValue()
	{
		if (propertyValues != null)
		{
			return propertyValues[propertyValues.length - 1];
		}
		return null;
	}

	/**
	 * Returns an index of supported property value. It uses {@link String#equalsIgnoreCase(String)} to match the value.
	 * 
	 * @param value the value to search for
	 * @return -1 if not found
	 */
	public int getPropertyValueIndex(String value)
	{
		// Values are compared ignoring case, so "BOLD" finds "bold"; a null value is never found.
		if ((propertyValues != null) && (value != null))
		{
			int count = propertyValues.length;
			for (int i = 0; i < count; i++)
			{
				if (value.equalsIgnoreCase( propertyValues[i] ))
				{
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Returns a {@link StyleFormat} object bearing the given value if it is supported by this instance. If the value is
	 * not supported, the empty format ({@link #getEmptyFormat()}) will be returned.
	 * 
	 * <p>
	 * <strong>Note:</strong> If no property values are restricted ({@code this.propertyValues == null}) then the first
	 * argument is always accepted as it is.
	 * 
	 * @param value the value to match; it may be <code>null</code> indicating to <i>undefine</i> any style value
	 * @return the empty format if the value does not match with the supported values; otherwise the initialized
	 *         {@link StyleFormat}.
	 */
	public StyleFormat getStyleFormat(String value)
	{
		// Null is checked before the values restriction, so it gives the undefined format even
		// when values are restricted.
		if (value == null)
		{
			// return a special undefined format
			return (StyleFormat) getUndefinedFormat();
		}
		else if (propertyValues != null)
		{
			int count = propertyValues.length;
			for (int i = 0; i < count; i++)
			{
				if (StringToolkit.stringEquals( value, propertyValues[i], true ))
				{
					// The format keeps the caller's spelling, not the listed value; "Bold" matched
					// against "bold" gives "Bold".
					return new StyleFormat( this, value );
				}
			}
			return (StyleFormat) getEmptyFormat();
		}
		else
		{
			return new StyleFormat( this, value );
		}
	}

	/**
	 * Throws NullPointerException when no values are restricted.
	 */
	public StyleFormat getStyleFormat(int index)
	{
		return new StyleFormat( this, propertyValues[index] );
	}

	public StyleFormat getFirstStyleFormat()
	{
		return new StyleFormat( this, getFirstPropertyValue() );
	}

	public StyleFormat getLastStyleFormat()
	{
		return new StyleFormat( this, getLastPropertyValue() );
	}

	// overrides FormatDescriptor#getNodePropertyTypes()
	public int getNodePropertyTypes()
	{
		return nodePropertyTypes;
	}

	// overrides FormatDescriptor#getEmptyFormat()
	public Format getEmptyFormat()
	{
		// The one-argument StyleFormat constructor makes the empty format, which is distinct from
		// the undefined format holding null.
		return new StyleFormat( this );
	}

	// overrides FormatDescriptor#getUndefinedFormat()
	public Format getUndefinedFormat()
	{
		return new StyleFormat( this, null );
	}

	// overrides FormatDescriptor#getFormat(Node)
	public Format getFormat(Node node)
	{
		// A null nodeName matches every node; otherwise the local name is compared ignoring case.
		if ((nodeName == null) || (StringToolkit.stringEquals( DOMToolkit.getLocalName( node ), nodeName, true )))
		{
			// In this mode values are checked one by one through hasStyle, and the first listed
			// value found wins, so list order sets priority.
			if (matchAnyValue)
			{
				// With matchAnyValue but no values there is nothing to look for, so the result is
				// always the empty format.
				if (propertyValues != null)
				{
					int count = propertyValues.length;
					for (int i = 0; i < count; i++)
					{
						if (styleContext.hasStyle( node, propertyName, propertyValues[i], true ))
						{
							return new StyleFormat( this, propertyValues[i] );
						}
					}
				}
			}
			else
			{
				String value = styleContext.getStyle( node, propertyName );
				// A missing or empty style value never matches, not even when all values are
				// accepted.
				if (StringToolkit.hasContent( value ))
				{
					if (propertyValues == null)
					{
						return new StyleFormat( this, value );
					}
					int count = propertyValues.length;
					for (int i = 0; i < count; i++)
					{
						if (StringToolkit.stringEquals( value, propertyValues[i], true ))
						{
							return new StyleFormat( this, value );
						}
					}
				}
			}
		}
		return getEmptyFormat();
	}

	// overrides FormatDescriptor#getFormat(String)
	public Format getFormat(String value)
	{
		return getStyleFormat( value );
	}

	// overrides FormatDescriptor#isSameFormat(Node)
	public boolean isSameFormat(Node node)
	{
		if ((nodeName == null) || (StringToolkit.stringEquals( DOMToolkit.getLocalName( node ), nodeName, true )))
		{
			// Unlike getFormat, an empty style value fails here even in matchAnyValue mode, before
			// hasStyle is tried.
			String value = styleContext.getStyle( node, propertyName );
			if (StringToolkit.hasContent( value ))
			{
				if (propertyValues == null)
				{
					return true;
				}
				if (matchAnyValue)
				{
					int count = propertyValues.length;
					for (int i = 0; i < count; i++)
					{
						if (styleContext.hasStyle( node, propertyName, propertyValues[i], true ))
						{
							return true;
						}
					}
				}
				else
				{
					int count = propertyValues.length;
					for (int i = 0; i < count; i++)
					{
						if (StringToolkit.stringEquals( value, propertyValues[i], true ))
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	// overrides FormatDescriptor#removeFormat(Node)
	public void removeFormat(Node node)
	{
		// Only the listed values are removed in matchAnyValue mode; otherwise the whole property
		// is removed.
		if (matchAnyValue && propertyValues != null)
		{
			styleContext.removeStyle( node, propertyName, propertyValues );
		}
		else
		{
			styleContext.removeStyle( node, propertyName );
		}
	}

	public boolean equals(Object other)
	{
		if (other == this)
		{
			return true;
		}
		else if (other instanceof StyleFormatDescriptor)
		{
			StyleFormatDescriptor that = (StyleFormatDescriptor) other;
			// Names and values compare ignoring case to agree with hashCode, which lowercases
			// them; styleContext must not be null on the other instance.
			return ((that.enabled == enabled)
				&& (that.checked == checked)
				&& (that.matchAnyValue == this.matchAnyValue)
				&& (StringToolkit.objectEquals( this.propertyName, that.propertyName, true ))
				&& (StringToolkit.objectEquals( this.nodeName, that.nodeName, true )) && (StringToolkit.arrayEquals( this.propertyValues,
					that.propertyValues,
					true )) && that.styleContext.equals( styleContext ));
		}
		else
		{
			return false;
		}
	}

	public int hashCode()
	{
		if (hashCodeCache == 0)
		{
			// Everything is lowercased so instances equal under case-insensitive equals get the
			// same hash.
			int hash = propertyName.toLowerCase().hashCode();
			if (propertyValues != null)
			{
				for (int i = 0; i < propertyValues.length; i++)
				{
					// Each element is dereferenced, so a null entry in the values array throws
					// here.
					hash = hash * 31 + propertyValues[i].toLowerCase().hashCode();
				}
			}
			if (nodeName != null)
			{
				hash ^= nodeName.toLowerCase().hashCode();
			}
			if (styleContext != null)
			{
				hash ^= styleContext.hashCode();
			}
			hash ^= (enabled ? 0xff : 0);
			hash ^= (checked ? 0xff00 : 0);
			if (matchAnyValue)
			{
				hash ^= 0xffff0000;
			}

			// prevent 0 hash values
			if (hash == 0)
			{
				hash = 1;
			}

			hashCodeCache = hash;
		}
		return hashCodeCache;
	}

	public String toString()
	{
		// Output looks like
		// StyleFormatDescriptor[nodeName=span,propertyName=color,propertyValues=[red,blue]].
		StringBuffer sb = new StringBuffer();
		sb.append( SystemToolkit.getSimpleClassName( getClass() ) );
		sb.append( "[" );
		if (nodeName != null)
		{
			sb.append( "nodeName=" );
			sb.append( nodeName );
			sb.append( "," );
		}
		sb.append( "propertyName=" );
		sb.append( propertyName );
		sb.append( "," );
		sb.append( "propertyValues=[" );
		if (propertyValues != null)
		{
			int length = propertyValues.length;
			if (length > 0)
			{
				sb.append( propertyValues[0] );
				for (int i = 1; i < length; i++)
				{
					sb.append( "," );
					sb.append( propertyValues[i] );
				}
			}
		}
		else
		{
			sb.append( "null" );
		}
		sb.append( "]" );
		sb.append( "]" );
		return sb.toString();
	}

}
