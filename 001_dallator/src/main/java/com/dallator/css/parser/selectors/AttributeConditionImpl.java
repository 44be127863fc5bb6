package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.Map;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.Condition;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Attribute condition matching an attribute by local name, namespace
 * and optionally value.
 */

public class AttributeConditionImpl
    extends ExtendedSelector
    implements AttributeCondition, Serializable {


    //=========================================================== Attributes ==

    public static final boolean CASE_SENSITIVE_DEFAULT = true;

    /**
     * The namespace this one is contained in
     * if <code>null</code> -> no namespace
     * if <code>"*"</code> -> any namespace
     * otherwise a namespace prefix looked up in the namespace map
     */
    private final String           namespaceUri;

    /**
     * The value of this condition,
     * <code>null</code> if any value matches.
     */
    private final String           value;

    /**
     * The local name of the attribute.
     * An important thing: it is always interned meaning you can
     * compare it with == to a similar String !!!
     */
    private final String           localName;


    //====================================================== Public Methods ==

    /**
     * Constructor for an attribute with a value
     */
    public AttributeConditionImpl( String namespaceName,
                                   String localValue,
                                   String rValue ) {
        // All three strings are interned so they can be compared with ==, as done in valuesMatch
        // and in the "*" namespace check.
        namespaceUri = ( namespaceName == null ) ? null : namespaceName.intern();
        localName = ( localValue == null ) ? null : localValue.intern();
        value = ( rValue == null ) ? null : rValue.intern();
    }

    /**
     * The type of the condition. See the org.w3c.css.sac.ConditionFactory
     * interface for the list of possible types.
     */
    @Override
    public short getConditionType() {
        return Condition.SAC_ATTRIBUTE_CONDITION;
    }

    /**
     * Namespace of the attributes.
     */
    @Override
    public final String getNamespaceURI() {
        return namespaceValue();
    }

    private final String namespaceValue() {
        return namespaceUri;
    }

    /**
     * Local name of the attribute ( without namespace ).
     *
     */
    @Override
    public final String getLocalName() {
        return localName;
    }

    /**
     * Whether an attribute was specified for the element.
     * <p/>
     * Note that this value is always
     * <code>true</code>.
     */
    @Override
    public final boolean getSpecified() {
        return true;
    }

    /**
     * The attribute value.
     *
     * @return the value or <code>null</code> if any value matches
     */
    @Override
    public final String getValue() {
        return value;
    }

    /**
     * Attribute conditions have a specificity of 256.
     *
     * @return an instance
     */
    @Override
    public SpecificityImpl getSpecificity() {
        return new SpecificityImpl( SpecificityImpl.CLASS );
    }

    @Override
    public final boolean isAttributeSelector() {
        return true;
    }


    //====================================================== Special Helper ==

    static final boolean isCaseSensitive( Node                  node,
                                          CSSConfiguration        configuration ) {
        // With no configuration, the match defaults to case sensitive.
        return ( configuration != null )
            ? configuration.useCaseSensitiveSelector( node )
            : CASE_SENSITIVE_DEFAULT;
    }

    static final boolean valuesMatch( String            reference,
                                      String            value,
                                      Node              context,
                                      CSSConfiguration  configuration ) {
        // The == shortcut relies on interning, and the length check skips the comparison early.
        // Both strings must be non-null.
        return ( reference == value )
            || ( ( reference.length() == value.length() )
                 && ( matchString( reference, value, isCaseSensitive( context,
                                                                      configuration ) ) ) );
    }

    public final static boolean matchString( String             testValue,
                                             Attr               attr,
                                             CSSConfiguration   configuration ) {
        // Compares the attribute's local name with testValue. A null local name, as on
        // non-namespace-aware DOM nodes, falls back to the attribute's name.
        String attrLocalName = attr.getLocalName();

        return valuesMatch( attrLocalName != null ? attrLocalName : attr.getName(),
                            testValue,
                            attr,
                            configuration );
    }

    public final static boolean matchString( String testValue,
                                             String value,
                                             boolean caseSensitive ) {
        return ( caseSensitive ) ? value.equals( testValue )
                                 : value.equalsIgnoreCase( testValue );
    }


    //=================================================== Protected Method ==

    /**
     * Checks the attribute value against the value of this condition.
     *
     */
    boolean matchesValue( String            value,
                          Attr              attr,
                          CSSConfiguration  configuration ) {
        // An absent attribute value never matches. A null condition value matches any present
        // value.
        return ( value != null ) && ( this.value == null
            || valuesMatch( value, this.value, attr, configuration ) );
    }

    boolean matchesLocalName( Attr              attr,
                              CSSConfiguration  configuration ) {
        return matchString( localName, attr, configuration );
    }


    //================================================== Implementable ==

    /**
     * @return true if the namespace of the attribute matches the
     *         namespace of this condition.
     */
    private final boolean matchesNamespace( Attr  attr,
                                            Map   namespaceMap ) {
        // A condition without a namespace only accepts attributes with a null or empty namespace.
        if( namespaceUri == null ) {
            // attr namespaceUri must be null as well

            String namespace = attr.getNamespaceURI();

            return ( namespace == null ) || ( namespace.length() == 0 );
        }
        // The identity check is valid only because namespaceUri is interned and "*" is a literal.
        if( namespaceUri == "*" ) {
            return true;
        }

        // A prefix with no map, or a prefix not bound in the map, cannot match.
        if( namespaceMap == null ) {
            return false;
        }

        String namespace = (String)namespaceMap.get( namespaceUri );

        if( namespace == null ) {
            return false; // not bound
        }
        String attrNamespace = attr.getNamespaceURI();

        // A prefix bound to the empty string means no namespace.
        if( namespace.length() == 0 ) {
            return ( attrNamespace == null ) || ( attrNamespace.length() == 0 );
        }

        // we are doing a contextual namespaceUri match
        return namespace.equals( attrNamespace );
    }


    private final boolean matchesAttr( Attr             attr,
                                       CSSConfiguration configuration,
                                       Map                   namespaces ) {
        return matchesLocalName( attr, configuration )
            && matchesNamespace( attr, namespaces );
    }

    @Override
    public final boolean coversNode( Element       scope,
                                     MutationEvent ignored,
                                     CSSConfiguration configuration,
                                     Map           namespaces,
                                     String        cssType ) {
        // The event passed here must not be an attribute change; those go through changeMatchState
        // instead.
        assert ( ignored == null )
               || (ignored.getType().hashCode() != ModificationData.ATTRIBUTE_CHANGED );
        if( scope.hasAttributes() ) {
            NamedNodeMap   map = scope.getAttributes();

            // Scans attributes from the end. The first attribute that matches name, namespace and
            // value ends the scan.
            for( int n = map.getLength() - 1; n >= 0; --n ) {
                Attr           attr = (Attr)map.item( n );

                if( matchesAttr( attr, configuration, namespaces ) ) {
                    if( matchesValue( attr.getValue(), attr,
                                      configuration ) ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    final int changeMatchState( MutationEvent      event,
                                CSSConfiguration   configuration,
                                Map                namespaces,
                                String             cssType ) {
        // Reports how this attribute change flipped the match, based on the previous and the new
        // value. It is 0 if another attribute changed.
        Attr attr = ModificationData.changedAttribute( event );

        if( matchesAttr( attr, configuration, namespaces ) ) {
            assert event.getPrevValue() != event.getNewValue();

            return toMatchState( matchesValue( event.getPrevValue(), attr, configuration ),
                              matchesValue( event.getNewValue(), attr, configuration ) );
        }
        return MATCH_UNCHANGED;
    }

    @Override
    void appendSelectorText( StringBuffer  buffer ) {
        buffer.append( '[' ).append( getLocalName() );

        if( getValue() != null ) {
            buffer.append( "=\"" ).append( getValue() ).append( '"' );
        }
        buffer.append( ']' );
    }
}
