/*
 * Represents a .value class condition as a one-of attribute condition with no attribute local
 * name, so matchesLocalName decides which attribute counts as the class attribute.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.Condition;
import org.w3c.dom.Attr;

/**
 * The definition of a class condition ( <code>.value</code> ).
 */

public final class ClassConditionImpl extends OneOfAttributeConditionImpl
    implements AttributeCondition, Serializable {


    //=========================================================== Attributes ==

    /**
     * <code>class</code>
     */
    public static final String DEFAULT_CLASS_ATTRIBUTE_NAME = "class";


    //====================================================== Public Methods ==


    public ClassConditionImpl( String   namespaceName,
                               final String   classValue ) {
        super( namespaceName,
                null,
                classValue );
    }

    @Override
    public short getConditionType() {
        return Condition.SAC_CLASS_CONDITION;
    }

    /**
     * Class selector operates on class attribute. The configuration
     * decides which attribute is a class attribute.
     */
    @Override
    boolean matchesLocalName( Attr              attr,
                              CSSConfiguration  configuration ) {
        // With a configuration, its isClassAttribute alone decides; without one, the inherited
        // local-name comparison is used.
        return ( configuration != null )
                ? configuration.isClassAttribute( attr )
                : super.matchesLocalName( attr, null );
    }

    @Override
    void appendSelectorText( StringBuffer  buffer ) {
        // Rendered as a dot followed by the value, without brackets or namespace.
        buffer.append( '.' ).append( getValue() );
    }

}
