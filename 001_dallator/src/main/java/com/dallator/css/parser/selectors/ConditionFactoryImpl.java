/*
 * Builds SAC condition objects for the parser by mapping each supported ConditionFactory call to
 * one of this package's condition classes. OR, positional, only-of-type and content conditions
 * throw CSSException with SAC_NOT_SUPPORTED_ERR. The factory holds one flag, caseSensitive, which
 * only createPseudoClassCondition forwards to the conditions it creates. The attribute creators
 * receive SAC's localName-then-namespace order and pass the arguments on as namespace, localName,
 * value; their hasNamespace argument is not used.
 */
package com.dallator.css.parser.selectors;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionFactory;
import org.w3c.css.sac.ContentCondition;
import org.w3c.css.sac.LangCondition;
import org.w3c.css.sac.NegativeCondition;
import org.w3c.css.sac.PositionalCondition;

/**
 * Creates the conditions used by the selectors.
 */

public class ConditionFactoryImpl implements ConditionFactory {

    //+------------------------+-------------------------------------------+
    //| Construction           |                                           |
    //+------------------------+-------------------------------------------+


    /**
     * Not case sensitive as default, this can be changed
     * in the other constructor {@link #ConditionFactoryImpl(boolean)}.
     */
    public ConditionFactoryImpl() {
    }

    /**
     * @param caseSensitive passed on to created pseudo class conditions
     */
    public ConditionFactoryImpl( boolean caseSensitive ) {
        // Stored once at construction; createPseudoClassCondition reads it later, while
        // createOnlyChildCondition does not.
        this.caseSensitive = caseSensitive;
    }

    //+------------------------+-------------------------------------------+
    //| Attributes             |                                           |
    //+------------------------+-------------------------------------------+


    private boolean caseSensitive = false;


    //+------------------------+-------------------------------------------+
    //| ConditionFactory Methods |                                         |
    //+------------------------+-------------------------------------------+


    /**
     * AND-condition
     */
    @Override
    public CombinatorCondition createAndCondition( Condition first,
                                               Condition second )
            throws CSSException {
        // AndConditionImpl casts both arguments to ExtendedSelector, so conditions that are not
        // ExtendedSelector instances fail there with ClassCastException.
        return new AndConditionImpl( first, second );
    }

    /**
     * OR-condition
     */
    @Override
    public CombinatorCondition createOrCondition( Condition first,
                                                  Condition second )
            throws CSSException {
        // OR is never built, so any selector that needs it is rejected with this exception.
        throw new CSSException( CSSException.SAC_NOT_SUPPORTED_ERR );
    }

    /**
     * not (condition)
     */
    @Override
    public NegativeCondition createNegativeCondition( Condition condition )
            throws CSSException {
        // Only conditions that implement ExtendedSelector can be negated; anything else is
        // reported as unsupported rather than failing on a cast.
        if( condition instanceof ExtendedSelector ) {
            return new NegativeConditionImpl( (ExtendedSelector)condition );
        }
        throw new CSSException( CSSException.SAC_NOT_SUPPORTED_ERR );
    }

    /**
     * (a-simple-selector[:type]?):nth-(last-)? (f)
     */
    @Override
    public PositionalCondition createPositionalCondition( int  position,
                                                      boolean  typeNode,
                                                      boolean  type )
            throws CSSException {
        // Nth-style positional conditions are rejected whatever the arguments are.
        throw new CSSException( CSSException.SAC_NOT_SUPPORTED_ERR );
    }

    /**
     * [namespaceUri:localName="value"]
     */
    @Override
    public AttributeCondition createAttributeCondition( String  localName,
                                                       String  namespaceUri,
                                                       boolean hasNamespace,
                                                       String  value )
            throws CSSException {
        // The namespace goes first to the constructor. A null value means that any value of the
        // attribute matches.
        return new AttributeConditionImpl( namespaceUri, localName, value );
    }

    /**
     * [Namespace:localName^="value"]
     */
    public AttributeCondition createAttributeStartsCondition( String  localName,
                                                         String  namespaceName,
                                                         boolean hasNamespace,
                                                         String  value )
            throws CSSException {
        // This creator and the next two are not SAC ConditionFactory methods, so callers need a
        // ConditionFactoryImpl reference to reach them.
        return new AttributeExtConditionImpl.AttributeStartsConditionImpl(
                namespaceName, localName, value );
    }

    /**
     * [Namespace:localName$="value"]
     */
    public AttributeCondition createAttributeEndsCondition( String  localName,
                                                       String  namespaceName,
                                                       boolean hasNamespace,
                                                       String  value )
            throws CSSException {
        return new AttributeExtConditionImpl.AttributeEndsConditionImpl(
                namespaceName, localName, value );
    }

    /**
     * [Namespace:localName*="value"]
     */
    public AttributeCondition createAttributeContainsCondition( String  localName,
                                                           String  namespaceName,
                                                           boolean hasNamespace,
                                                           String  value )
            throws CSSException {
        return new AttributeExtConditionImpl.AttributeContainsConditionImpl(
                namespaceName, localName, value );
    }

    /**
     * #id
     */
    @Override
    public AttributeCondition createIdCondition( String  value )
            throws CSSException {
        // An id condition takes only a value; namespace and attribute choice are left to
        // IdConditionImpl.
        return new IdConditionImpl( value );
    }

    /**
     * :lang(value)
     */
    @Override
    public LangCondition createLangCondition( String  value )
            throws CSSException {
        return new LangConditionImpl( value );
    }

    /**
     * [Namespace:localName~="value"]
     */
    @Override
    public AttributeCondition createOneOfAttributeCondition( String  localName,
                                                            String  namespaceUri,
                                                            boolean hasNamespace,
                                                            String  value )
            throws CSSException {
        // Builds ~= conditions. ClassConditionImpl extends the same class and adds a configurable
        // class attribute.
        return new OneOfAttributeConditionImpl( namespaceUri, localName, value );
    }

    /**
     * [Namespace:localName|="value"]
     */
    @Override
    public AttributeCondition createBeginHyphenAttributeCondition( String  localName,
                                                              String  namespaceName,
                                                              boolean hasNamespace,
                                                              String  value )
            throws CSSException {
        // Matches the value itself, or the value followed by '-' and more text.
        return new BeginHyphenAttributeConditionImpl( namespaceName, localName, value );
    }

    /**
     * class
     */
    @Override
    public AttributeCondition createClassCondition( String  namespaceName,
                                                   String  value )
            throws CSSException {
        // The namespace is forwarded, and the attribute is chosen by matchesLocalName at match
        // time.
        return new ClassConditionImpl( namespaceName, value );
    }

    /**
     * :(value)
     */
    @Override
    public AttributeCondition createPseudoClassCondition( String  namespaceName,
                                                         String  selectorValue )
            throws CSSException {
        // The namespace argument is ignored; only the pseudo class name and the factory's case
        // sensitivity flag reach the condition.
        return new PseudoClassConditionImpl(
                selectorValue, caseSensitive );
    }

    /**
     * (a-simple-selector):only-child
     * Maps to a pseudo class condition with a canonical name.
     */
    @Override
    public Condition createOnlyChildCondition()
            throws CSSException {
        // only-child becomes a pseudo class named "only-child" through the one-argument
        // constructor, so the factory's caseSensitive flag is not applied.
        return new PseudoClassConditionImpl( "only-child" );
    }

    /**
     * (a-simple-selector):only-of-type
     */
    @Override
    public Condition createOnlyTypeCondition()
            throws CSSException {
        // only-of-type has no counterpart in this package and is rejected.
        throw new CSSException( CSSException.SAC_NOT_SUPPORTED_ERR );
    }

    /**
     * content condition
     */
    @Override
    public ContentCondition createContentCondition( String  characters )
            throws CSSException {
        // Content conditions are rejected whatever the characters are.
        throw new CSSException( CSSException.SAC_NOT_SUPPORTED_ERR );
    }
}
