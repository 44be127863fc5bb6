/*
 * Matches an attribute whose value equals the condition's value or starts with that value followed
 * by a hyphen, as in lang|="en". Namespace and name matching are inherited from
 * AttributeConditionImpl; only value matching and the selector text are replaced here. Case
 * sensitivity follows the configuration through isCaseSensitive.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.Condition;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Attribute condition matching a hyphen separated prefix
 * ( <code>[name|="value"]</code> ).
 */

public final class BeginHyphenAttributeConditionImpl
        extends AttributeConditionImpl
        implements AttributeCondition, Serializable {


    //=========================================================== Attributes ==

    /**
     * The '-' separating the prefix.
     */
    public static final char   HYPHEN = '-';


    //====================================================== Public Methods ==


    public BeginHyphenAttributeConditionImpl( String   namespaceName,
                                              String   localValue,
                                              String   rValue ) {
        super( namespaceName, localValue, rValue );
    }

    @Override
    public short getConditionType() {
        return Condition.SAC_BEGIN_HYPHEN_ATTRIBUTE_CONDITION;
    }


    //================================================== Implementable ==

    /**
     * Matches if the value equals the prefix or starts with
     * the prefix followed by a hyphen.
     */
    @Override
    boolean matchesValue( String             value,
                          Attr               attr,
                          CSSConfiguration   configuration ) {
        String     prefix = getValue();

        // A null attribute value or a null prefix never matches, unlike the base class, where a
        // null condition value matches any value.
        return ( value != null ) && ( prefix != null )
            && isHyphenPrefix( prefix, value,
                          isCaseSensitive( (Node)attr, configuration ) );
    }

    /**
     * Example with prefix "en": "en-US" has '-' at index 2 and its first two characters match, so
     * it returns true. "english" has 'g' at index 2, so it returns false. "en" matches exactly,
     * and "e" is shorter than the prefix, so regionMatches fails.
     */
    static final boolean isHyphenPrefix( String  prefix,
                                    String  value,
                                    boolean caseSensitive ) {
        final int   prefixSize = prefix.length();

        if( ( prefixSize < value.length() ) &&
            ( value.charAt( prefixSize ) != HYPHEN ) ) {
            return false;
        }
        // regionMatches ignores case when caseSensitive is false.
        return value.regionMatches( !caseSensitive, 0, prefix, 0, prefixSize );
    }

    @Override
    void appendSelectorText( StringBuffer  buffer ) {
        buffer.append( '[' )
                .append( getLocalName() )
                .append( "|=\"" ).append( getValue() ).append( "\"]" );
    }

}
