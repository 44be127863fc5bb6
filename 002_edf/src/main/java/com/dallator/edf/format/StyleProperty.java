/*
 * A node property for one inline CSS style, optionally tied to a value: isFormatted reads the
 * node's inline declaration, while addFormat and removeFormat hand the change to DOMToolkit. The
 * tokenize flag picks between DOMToolkit's token-wise calls and whole-value calls in all three
 * methods. equals and hashCode compare the property name ignoring case, compare the value with
 * case only when ignoreValueCase is false, and the hash is cached after its first computation.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.ElementCSSInlineStyle;

public final class StyleProperty
    extends NodeProperty
{
	private final String propertyName;

    private final String propertyValue;

    private final boolean ignoreValueCase;

    /**
     * When true, checks, additions and removals use the value-level DOMToolkit calls instead of
     * comparing against or replacing the property's whole CSS text.
     */
    private final boolean tokenize;

    /**
     * Zero means the hash has not been computed yet; hashCode never stores 0 here.
     */
    private int hashCodeCache;

    public StyleProperty(String propertyName, String propertyValue)
    {
    	// The two-argument form compares values ignoring case and does not tokenize.
    	this( propertyName, propertyValue, true, false );
    }

    public StyleProperty(String propertyName, String propertyValue, boolean ignoreValueCase)
    {
    	this( propertyName, propertyValue, ignoreValueCase, false );
    }

    public StyleProperty(String propertyName, String propertyValue, boolean ignoreValueCase, boolean tokenize)
    {
        super(TYPE_STYLE);
        if (StringToolkit.isEmpty( propertyName ))
        {
            // An instance must always name a property, because hashCode and equals use the name
            // unconditionally.
            throw new RuntimeException("property name must be specified");
        }
        this.propertyName = propertyName;
        // A null value means that any value of the property counts as formatted in isFormatted.
        this.propertyValue = propertyValue;
        this.ignoreValueCase = ignoreValueCase;
        this.tokenize = tokenize;
    }

    public String getPropertyName()
    {
        return propertyName;
    }

    public String getPropertyValue()
    {
        return propertyValue;
    }

    public boolean isIgnoreValueCase()
    {
        return ignoreValueCase;
    }

    public boolean getTokenize()
    {
        return tokenize;
    }

    // overrides NodeProperty#isFormatted(Node)
    public boolean isFormatted(Node node)
    {
        // Nodes that do not expose an inline style declaration are never reported as formatted.
        if (node instanceof ElementCSSInlineStyle)
        {
            CSSStyleDeclaration style = ((ElementCSSInlineStyle) node).getStyle();
            if (style != null)
            {
                CSSValue value = style.getPropertyCSSValue(propertyName);
                if (value != null)
                {
                    // With no expected value, the property merely being present on the node is
                    // enough.
                    if (propertyValue != null)
                    {
                        if (tokenize)
                        {
                            // In token mode, DOMToolkit decides whether the expected value occurs
                            // within the property.
                            return DOMToolkit.hasCSSInlinePropertyValue(node, propertyName, propertyValue, true);
                        }
                        else
                        {
                            // Otherwise the whole CSS text must equal the value; for example,
                            // "bold" matches "BOLD" only when ignoreValueCase is true.
                            return StringToolkit.stringEquals(propertyValue, value.getCssText(), ignoreValueCase);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // overrides NodeProperty#addFormat(Node)
    public void addFormat(Node node)
    {
    	if (tokenize)
    	{
    		DOMToolkit.addCSSInlineProperty( node, propertyName, propertyValue );
    	}
    	else
    	{
    		// Without tokenizing, the property is set to this value as a whole.
    		DOMToolkit.setCSSInlineProperty( node, propertyName, propertyValue, null );
    	}
    }

	// overrides NodeProperty#removeFormat(Node)
	public void removeFormat(Node node)
    {
    	if (tokenize)
    	{
    		// Token mode removes only this value from the property.
    		DOMToolkit.removeCSSInlineProperty( node, propertyName, propertyValue );
    	}
    	else
    	{
    		// Otherwise the whole property is dropped from the inline style.
    		DOMToolkit.removeCSSInlineProperty( node, propertyName );
    	}
    }

    public boolean equals(Object other)
    {
        if (other == this)
        {
            return true;
        }
        else if (other instanceof StyleProperty)
        {
            StyleProperty that = (StyleProperty)other;
            // The flags must agree first, so the value comparison that follows may rely on this
            // instance's ignoreValueCase.
            return (that.ignoreValueCase == this.ignoreValueCase) &&
                    (that.tokenize == this.tokenize) &&
                    (StringToolkit.objectEquals( this.propertyValue, that.propertyValue, ignoreValueCase )) &&
                    (StringToolkit.objectEquals( this.propertyName, that.propertyName, true ));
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
			int hash = propertyName.toLowerCase().hashCode();
			if (propertyValue != null)
			{
                if (ignoreValueCase)
                {
                    // Because + binds tighter than ^, the XOR with 2 applies to the whole sum, not
                    // just to the value's hash.
                    hash = hash * 2011 + propertyValue.toLowerCase().hashCode() ^ 2;
                }
                else
                {
                    hash = hash * 2011 + propertyValue.hashCode();
                }
            }
            // Tokenizing instances flip bit 0x4, so they hash apart from otherwise equal
            // non-tokenizing ones.
            hash ^= (tokenize ? 0x4 : 0x0);

			// prevent 0 hash values
			if (hash == 0)
			{
				// A computed 0 is replaced by 1, keeping 0 free to mean "not computed".
				hash = 1;
			}

			hashCodeCache = hash;
        }
		return hashCodeCache;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[style=\"");
        sb.append(propertyName);
        sb.append("\",value=\"");
        sb.append(propertyValue);
        sb.append("\",ignoreValueCase=");
        sb.append(ignoreValueCase);
        sb.append(",tokenize=");
        sb.append(tokenize);
        sb.append("]");
        return sb.toString();
    }

}
