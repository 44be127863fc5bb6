/*
 * Builds the computed style for one element. Properties come in through addProperty, addStyle,
 * addMissingProperties, or the specificity-aware addSpecifiedProperty path. Shorthands are
 * expanded into longhands, and competing values are settled by importance and by the specificity
 * held in PropertyContainer. makeComputed is then called once with the already computed parent
 * style: it fills six cache fields, resolves font size first, uses it for all relative lengths and
 * keyword values, and finally marks the declaration read-only, after which the adding methods are
 * ignored. Lookups go through getPropertyDeclarationSimple, which prefers the caches and otherwise
 * walks the parent chain, falling back to default declarations. getInheritedStyle and the caption
 * helpers build adjusted clones of this style.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.ROCSSProperties;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.shorthands.DefaultShortHandProcessor;
import com.dallator.css.dom.util.CSSStyleDeclarationImplStatics;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.css.parser.selectors.SpecificityImpl;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;

/**
 * Inheritable and computed CSS style declaration. These are a special kind of <code>CSSStyleDeclaration</code>s that
 * take properties, resolve their values relative to a specified parent and execute other processing steps defined in
 * the CSS specification to generate a fully computed set of style declarations.
 */
@SuppressWarnings({
    "HardCodedStringLiteral", "CastToConcreteClass", "deprecation"
})
public class ComputedCSSStyleDeclaration extends CSSStyleDeclarationImpl {

    /** Whether a float on the document root element is treated as a block. Default is <code>false</code>. */
    public static final boolean TREAT_ROOT_FLOAT_AS_BLOCK = false;

    /** Flag if <code>letter-spacing</code> should always be computed. Default is <code>false</code>. */
    public static final boolean COMPUTE_LETTER_SPACING = false;

    /** Flag if <code>word-spacing</code> should always be computed. Default is <code>true</code>. */
    public static final boolean COMPUTE_WORD_SPACING = true;

    // Properties the caption box gives away: getAnonymousCaptionContainerStyle copies the
    // caption's values for these names onto the container, while getCaptionedContentStyle removes
    // them from the content copy, so the container carries them instead of the content.
    private static final String[] captionResetPropertyNames = new String[] {
        "position", "float", "display", "margin-top", "margin-right", "margin-bottom", "margin-left", "top", "right",
        "bottom", "left"
    };

    // Set only by markReadOnly at the end of makeComputed. Once true, addProperty, addStyle,
    // addSpecifiedProperty, addMissingProperties and removeProperty return without change, though
    // putPropertyValue and addPropertyInternal do not check it.
    boolean readOnly;
    // The computed style of the parent element, assigned by makeComputed. The lookup walks in
    // findSpecifiedProperty, findInheritedProperty and findFallbackProperty climb this chain, and
    // relative font sizes and weights are resolved against it.
    private ComputedCSSStyleDeclaration parentStyle;
    // Lazily built copy limited to inherited properties, owned by getInheritedStyle. The copy
    // points to itself through this field, so asking it for its inherited style returns itself.
    private ComputedCSSStyleDeclaration inheritedStyleCache;
    // Caches filled by makeComputed and returned by getCachedProperty. While they are null, as
    // before computing, getPropertyDeclarationSimple falls back to resolving these names through
    // the parent chain.
    private PropertyInterface displayProperty;
    private PropertyInterface floatProperty;
    private PropertyInterface positionProperty;
    private PropertyInterface contentProperty;
    private PropertyInterface whiteSpaceProperty;
    private PropertyInterface replacedElementProperty;

    {
        // Clearing state in the initializer means every new instance, including one made by clone,
        // starts writable with empty caches, whatever state the copied declaration had.
        readOnly = false;
        inheritedStyleCache = null;
        displayProperty = null;
        floatProperty = null;
        positionProperty = null;
        contentProperty = null;
        whiteSpaceProperty = null;
        replacedElementProperty = null;
    }

    /** Constructs an empty computed declaration. */
    public ComputedCSSStyleDeclaration() {
    }

    /**
     * Constructs a computed declaration with specified parent rule.
     *
     * @param rule the parent rule
     */
    public ComputedCSSStyleDeclaration(final AbstractCSSRule rule) {
        super(rule);
    }

    /**
     * Constructs a computed delcaration and fills it with the specified declaration.
     *
     * @param declaration the declaration to compute
     */
    public ComputedCSSStyleDeclaration(CSSStyleDeclarationImpl declaration) {
        // Copies the declaration's properties through the superclass; parentStyle stays null until
        // makeComputed runs.
        super(declaration);
    }

    @Override
    @SuppressWarnings({
        "MagicNumber"
    })
    HashMap createPropertyMap() {
        // A load factor of 0.76 on 16 buckets gives a resize threshold of 12, so the map first
        // grows when a thirteenth property is stored.
        return new HashMap(16, .76f);
    }

    private void markReadOnly() {
        // Called only as the last step of makeComputed, after every derived value has been
        // written, because the adding methods refuse changes afterwards.
        readOnly = true;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Get the parent declarations to be used for computing.
     *
     * @return the prent declaration
     */
    public ComputedCSSStyleDeclaration getParentComputedStyle() {
        // Null until makeComputed has run, and also when makeComputed was given no parent.
        return this.parentStyle;
    }

    // True only for a node whose direct parent is a Document node, that is the document's root
    // element; null input or a node without a parent gives false.
    private static final boolean hasDocumentParent(final Node node) {
        final Node p = node != null ? node.getParentNode() : null;
        return p != null && p.getNodeType() == Node.DOCUMENT_NODE;
    }

    /* Results of getInheritanceState. */
    private static final int PROPERTY_DOES_INHERIT = 0;
    // PROPERTY_INHERITS_IF_SPECIFIED means nothing usable was found at this level, so lookup
    // continues with the parent; PROPERTY_REQUIRES_DEFAULT_VALUE stops the search and selects the
    // default declaration.
    private static final int PROPERTY_INHERITS_IF_SPECIFIED = 1;
    private static final int PROPERTY_REQUIRES_DEFAULT_VALUE = 2;

    /* Defines if a property requires a default value, even with the "inherit" keyword specified. */
    private static final short getInheritanceState(final PropertyInterface property) {
        // Checks run in this order: a missing property and a value of CSS value type 0 both defer
        // to the parent, keyword code 237 forces the default, and any other value is used as it
        // stands.
        if (property == null) {
            return PROPERTY_INHERITS_IF_SPECIFIED;
        }
        final CSSValueImpl value = property.getValue();
        if (value.getCssValueType() == CSSValue.CSS_INHERIT) {
            return PROPERTY_INHERITS_IF_SPECIFIED;
        }
        if (value.getNumericalStringValue() == ROCSSProperties.CSS_RO_DEFAULT) {
            return PROPERTY_REQUIRES_DEFAULT_VALUE;
        }
        return PROPERTY_DOES_INHERIT;
    }

    // Walks upward from this style. A present value not of value type 0 wins at once, while a
    // type-0 value moves the search to the parent. A missing property ends the walk: a name listed
    // in INHERITEDPROPERTIES continues in the parent through findInheritedProperty, and any other
    // name yields null so that callers use the default.
    private PropertyInterface findSpecifiedProperty(final String propertyName) {
        ComputedCSSStyleDeclaration style = this;
        do {
            final PropertyInterface property = style.getPropertyDeclarationRaw(propertyName);
            if (property == null) {
                return style.parentStyle != null && ComputedCSSStyleDeclarationStatics.INHERITEDPROPERTIES
                    .contains(propertyName) ? style.parentStyle.findInheritedProperty(propertyName) : null;
            }
            if (property.getValue().getCssValueType() != CSSValue.CSS_INHERIT) {
                return property;
            }
            style = style.parentStyle;
        } while (style != null);
        return null;
    }

    /**
     * Get a computed property. First tries to get an optimized property, i.e. if it already exists. Otherwise resolves
     * the computed value.
     */
    @Override
    public final PropertyInterface getPropertyDeclarationSimple(final String propertyName) {
        // The caches are filled only by makeComputed and cover six names, so for every other name,
        // and before computing, the value is resolved again on each call.
        final PropertyInterface property = getCachedProperty(propertyName);
        return property != null ? property : resolveComputedProperty(propertyName);
    }

    /**
     * The computed property of the name, as getPropertyDeclarationSimple: the declared value, else
     * the inherited or the initial one; null only for an unset name without an initial value.
     * (The editor reads display and white-space of any node's style so.)
     */
    @Override
    public PropertyInterface getPropertyDeclaration(final String propertyName) {
        return getPropertyDeclarationSimple(propertyName);
    }

    private final PropertyInterface resolveComputedProperty(final String propertyName) {
        // Any state other than PROPERTY_DOES_INHERIT (no property found, a type-0 value, or
        // keyword 237) is replaced with the default declaration from the statics.
        final PropertyInterface property = findSpecifiedProperty(propertyName);
        return getInheritanceState(property) != PROPERTY_DOES_INHERIT ? ComputedCSSStyleDeclarationStatics
            .getDefaultPropertyDeclaration(propertyName) : property;
    }

    private PropertyInterface getCachedProperty(final String propertyName) {
        // Names are compared by identity, which matches only interned strings such as literals. An
        // equal but non-interned name misses the cache, returns null, and is then resolved through
        // the parent chain by getPropertyDeclarationSimple.
        if (propertyName == "display") { // intern()'ed
            return this.displayProperty;
        }
        if (propertyName == "float") { // intern()'ed
            return this.floatProperty;
        }
        if (propertyName == "position") { // intern()'ed
            return this.positionProperty;
        }
        if (propertyName == "content") { // intern()'ed
            return this.contentProperty;
        }
        if (propertyName == "white-space") { // intern()'ed
            return this.whiteSpaceProperty;
        }
        if (propertyName == "-ro-replacedelement") { // intern()'ed
            return this.replacedElementProperty;
        }
        return null;
    }

    // Unlike findSpecifiedProperty, a missing property does not stop the walk: each level that
    // lacks the property or holds a type-0 value defers to its parent, keyword 237 ends with null,
    // and the first other value is returned. Null from here tells the caller to use the default.
    private PropertyInterface findInheritedProperty(final String propertyName) {
        ComputedCSSStyleDeclaration style = this;
        do {
            final PropertyInterface property = style.getPropertyDeclarationRaw(propertyName);
            switch (getInheritanceState(property)) {
                case PROPERTY_REQUIRES_DEFAULT_VALUE:
                    return null;

                case PROPERTY_DOES_INHERIT:
                    return property;

                default:
                    style = style.parentStyle;
                    if (style == null) {
                        return null;
                    }
                    break;
            }
        } while (true);
    }

    /**
     * Get the inherited property according to inheritance rules. Falls back to the default value.
     *
     * @param propertyName the name of the property to return an inherited value
     * @return the property
     */
    public final PropertyInterface getPropertyDeclarationInherited(final String propertyName) {
        // Example: if neither this style nor any ancestor sets the property, the walk ends with
        // null and the default declaration is returned.
        final PropertyInterface property = findInheritedProperty(propertyName);
        return property == null ? ComputedCSSStyleDeclarationStatics.getDefaultPropertyDeclaration(propertyName)
            : property;
    }

    /**
     * Get the property. If the property is inherited and the computed style does not contain the property, some
     * constant values must be used.
     */
    private final PropertyInterface findFallbackProperty(final String name) {
        // Starts from the own raw property, then reads each ancestor's cache rather than its map.
        // This relies on the ancestors having been computed and only works for names
        // getCachedProperty knows; any other name reads null at every level and ends at the
        // default. When no ancestor is left, the INHERITS_IF_SPECIFIED case falls through into the
        // default branch.
        ComputedCSSStyleDeclaration style = this.parentStyle;
        PropertyInterface result = this.getPropertyDeclarationRaw(name);
        do {
            switch (getInheritanceState(result)) {
                case PROPERTY_INHERITS_IF_SPECIFIED:
                    if (style != null) {
                        // Consumes one ancestor per pass: its cached value becomes the result, and
                        // the next pass classifies that value.
                        result = style.getCachedProperty(name);
                        style = style.parentStyle;
                        break;
                    }

                case PROPERTY_REQUIRES_DEFAULT_VALUE:
                    return ComputedCSSStyleDeclarationStatics.getDefaultPropertyDeclaration(name);

                case PROPERTY_DOES_INHERIT:
                    return result;
            }
        } while (true);
    }

    /** Indicated if the given property has or requires a default value. */
    public final boolean hasDefaultValue(final String key) {
        // True exactly when resolveComputedProperty would hand out the default declaration for
        // this key.
        final PropertyInterface property = findSpecifiedProperty(key);
        return getInheritanceState(property) != PROPERTY_DOES_INHERIT;
    }

    /** Get the inherited style of this or the computed style itself. */
    public ComputedCSSStyleDeclaration getInheritedStyle() {
        // A style that is itself its parent's cached inherited copy is already restricted, so it
        // returns itself instead of building a further copy.
        if (this.parentStyle != null && this.parentStyle.inheritedStyleCache == this) {
            return this;
        }
        // The cache is rebuilt when it is absent or its read-only state no longer matches, for
        // example when this style was computed after an earlier call made while it was still
        // writable.
        if (this.inheritedStyleCache == null || this.isReadOnly() != this.inheritedStyleCache.isReadOnly()) {
            // clone yields a writable copy, so restrict can narrow it to the inherited properties.
            this.inheritedStyleCache = (ComputedCSSStyleDeclaration) this.clone();
            this.inheritedStyleCache.restrict(ComputedCSSStyleDeclarationStatics.INHERITEDPROPERTIES);
            if (isReadOnly()) {
                // Computing the copy with this as parent makes the parent test above match it
                // later. If the copy has no parent rule, makeComputed receives no element and a
                // parent, so it only fills the caches before marking the copy read-only.
                this.inheritedStyleCache.makeComputed(null, this);
            }
            // The self reference lets the copy return itself from getInheritedStyle even when it
            // was not computed and so has no parentStyle.
            this.inheritedStyleCache.inheritedStyleCache = this.inheritedStyleCache;
        }
        return this.inheritedStyleCache;
    }

    /**
     * Create a style for the anonymous caption container.
     *
     * @param captionStyle the caption style
     * @param floatName name of the float
     * @return the style
     */
    public ComputedCSSStyleDeclaration getAnonymousCaptionContainerStyle(final ComputedCSSStyleDeclaration captionStyle,
        final String floatName) {
        // Works on a fresh clone of the inherited style, which is writable, so the following
        // addProperty calls take effect even when the cached inherited style itself is read-only.
        final ComputedCSSStyleDeclaration decl = (ComputedCSSStyleDeclaration) getInheritedStyle().clone();
        for (int i = 0; i < captionResetPropertyNames.length; i++) {
            // The caption's own raw values for the reset names are laid over the inherited values;
            // floatName, when given, adds one more property the same way.
            decl.addProperty(captionStyle.getPropertyDeclarationRaw(captionResetPropertyNames[i]));
        }
        if (floatName != null) {
            decl.addProperty(captionStyle.getPropertyDeclarationRaw(floatName));
        }
        // Computed with this style as parent only when this style is itself computed, so the
        // result matches its source's state.
        if (isReadOnly()) {
            decl.makeComputed(null, this);
        }
        return decl;
    }

    /**
     * For table caption style the inherited or computed style is used with reset of some properties.
     *
     * @return the style
     */
    public ComputedCSSStyleDeclaration getCaptionedContentStyle() {
        final ComputedCSSStyleDeclaration decl = (ComputedCSSStyleDeclaration) clone();
        // The content copy drops exactly the reset properties the container receives, and it is
        // computed against this style's own parent rather than against this style.
        decl.removeProperties(captionResetPropertyNames);
        if (isReadOnly()) {
            decl.makeComputed(null, this.parentStyle);
        }
        return decl;
    }

    @Override
    public String removeProperty(final String propertyName) throws DOMException {
        if (!this.isReadOnly()) {
            // Keys are lower-cased before removal. The empty string is returned whether or not a
            // property was removed, and a read-only declaration is left unchanged.
            propertyMap.remove(propertyName.toLowerCase());
        }
        return "";
    }

    private void putPropertyWithFlag(final String name, final CSSValueImpl value, final boolean important) {
        // Writes straight into the map with no read-only check and no shorthand expansion, and any
        // earlier PropertyContainer is replaced by a plain property without specificity.
        // makeComputed relies on this to store its derived values.
        final NonOMProperty property = new NonOMProperty(name, value, important);
        propertyMap.put(property.getName(), property);
    }

    @Override
    protected void putPropertyValue(final String name, final CSSValueImpl value) {
        this.putPropertyWithFlag(name, value, false);
    }

    /**
     * Add some properties from a standard matched CSS rule. The general specificity of all properties as found in the CSS
     * declaration is taken.
     *
     * @param decl the declaration sorce
     * @param specificity the specificity
     */
    public void addStyleFromSpecificity(final CSSStyleDeclarationImpl decl, final SpecificityImpl specificity,
        final Node node) {
        // Passes no base URI, so only the node can supply a base for URI values.
        this.addStyleFromSpecificity(decl, specificity, null, node);
    }

    /**
     * Add some properties from a standard matched CSS rule. The general specificity of all properties as found in the CSS
     * declaration is taken.
     *
     * @param decl the declaration sorce
     * @param specificity the specificity
     */
    public void addStyleFromSpecificity(final CSSStyleDeclarationImpl decl, final SpecificityImpl specificity,
        final String baseURI, final Node node) {
        // At most one of baseURI and node may be given. Each entry is converted to a NonOMProperty
        // if needed, then passes through the shorthand expansion and cascade check of
        // addSpecifiedProperty.
        assert baseURI == null || node == null;
        for (final Iterator iter = decl.getPropertyIterator(); iter.hasNext(); ) {
            final Object entry = iter.next();
            this.addSpecifiedProperty(entry instanceof NonOMProperty ? (NonOMProperty) entry
                : new NonOMProperty((Property) entry), specificity, baseURI, node);
        }
    }

    /** Add all properties from another style definition. */
    @Override
    public void addStyle(final CSSStyleDeclarationImpl decl) {
        if (isReadOnly() || decl == null) {
            return;
        }
        // Entries are added without any specificity test, so for a given name a later entry
        // replaces an earlier one; shorthands are still expanded by addProperty.
        final Map table = decl.propertyMap;
        for (final Iterator iterator = table.keySet().iterator(); iterator.hasNext(); ) {
            final Object key = iterator.next();
            this.addProperty((Property) table.get(key));
        }
    }

    /** Add a property, expanding shorthands. */
    @Override
    public void addProperty(final Property property) {
        addProperty(new NonOMProperty(property));
    }

    /** Add a property, expanding shorthands. */
    public void addProperty(final NonOMProperty property) {
        if (isReadOnly()) {
            return;
        }
        // Callers treat null from resolveShorthand as meaning the property is not a shorthand.
        final NonOMProperty[] shorthandProperties = resolveShorthand(property);
        if (shorthandProperties != null) {
            // The loop runs backward, so index 0 is written last; if two longhands in the result
            // share a name, the one with the lower index is kept.
            for (int i = shorthandProperties.length - 1; i >= 0; i--) {
                if (shorthandProperties[i] != null) {
                    this.addPropertyInternal(shorthandProperties[i]);
                }
            }
        }
        else {
            this.addPropertyInternal(property);
        }
    }

    /** Add a property under its name. */
    public final void addPropertyInternal(final NonOMProperty property) {
        // Stores under the property's name with no read-only check, so it also writes into a
        // computed declaration, replacing any entry of that name.
        propertyMap.put(property.getName(), property);
    }

    private static NonOMProperty[] resolveShorthand(final NonOMProperty property) {
        return DefaultShortHandProcessor.SHORTHAND_PROCESSOR.resolveShortHandProperty(property);
    }

    void addSpecifiedProperty(final NonOMProperty property, final SpecificityImpl specificity, final String baseURI,
        final Node node) {
        assert baseURI == null || node == null;
        if (property == null || isReadOnly()) {
            return;
        }
        // Each longhand from a shorthand competes on its own, so a shorthand can win for some
        // longhands and lose for others.
        final NonOMProperty[] shorthandProperties = resolveShorthand(property);
        if (shorthandProperties != null) {
            for (int i = shorthandProperties.length - 1; i >= 0; i--) {
                final NonOMProperty shorthandProperty = shorthandProperties[i];
                if (shorthandProperty != null) {
                    this.addPropertyIfWins(shorthandProperty, specificity, baseURI, node);
                }
            }
        }
        else {
            this.addPropertyIfWins(property, specificity, baseURI, node);
        }
    }

    private void addPropertyIfWins(final NonOMProperty property, final SpecificityImpl specificity,
        final String baseURI, final Node node) {
        assert property != null;
        assert baseURI == null || node == null;
        final PropertyInterface oldProperty = getPropertyDeclarationRaw(property.getName());
        // An explicit specificity takes precedence; otherwise a PropertyContainer brings its own,
        // and a plain property has none.
        final SpecificityImpl current = specificity != null ? specificity
            : property instanceof PropertyContainer ? ((PropertyContainer) property).getSpecificity() : null;
        // The new property wins in three cases: nothing is stored yet; both have the same
        // importance and its specificity is unknown or at least the stored one; or compareTo ranks
        // it above the stored property. Because ties go to the newcomer, for two rules of equal
        // importance and specificity both setting color, the one added second is kept.
        if (oldProperty == null
            || property.isImportant() == oldProperty.isImportant()
            && (current == null || current.compareTo(((PropertyContainer) oldProperty).getSpecificity()) >= 0)
            || property.compareTo(oldProperty) > 0) {
            // A known specificity is kept by wrapping a plain property into a PropertyContainer; a
            // property that already is a container is stored as it is, with its own specificity.
            NonOMProperty newProperty =
                current != null && !(property instanceof PropertyContainer) ?
                new PropertyContainer(property, current) :
                property;
            // URIs are resolved only when a base source was supplied and the value contains one.
            // The base comes from baseURI or, failing that, from the node's getBaseURI method
            // found by reflection.
            if ((baseURI != null || node != null) && newProperty.getValue().containsURI()) {
                String base = baseURI;
                if (base == null && node != null) {
                    try {
                        final Method getBaseURIMethod = node.getClass().getMethod("getBaseURI");
                        base = (String) getBaseURIMethod.invoke(node);
                    }
                    catch (Exception ex) {
                        // Any failure in looking up or invoking the method leaves a null base,
                        // which is still passed to resolveURIs.
                        base = null;
                    }
                }
                // When no wrapping took place, newProperty is the caller's own object, so its
                // value is replaced in place.
                newProperty.setValue(newProperty.getValue().resolveURIs(base));
            }
            addPropertyInternal(newProperty);
        }
    }

    /** Sets the value of a property, expanding shorthands. */
    @Override
    public void setProperty(final String name, final String value, final String priority) throws DOMException {
        // The value is trimmed before parsing, and a null value throws NullPointerException from
        // trim. The call goes through addProperty, so shorthands are expanded and a read-only
        // declaration stays unchanged.
        this.addProperty(new NonOMProperty(name, value.trim(), priority));
    }

    /** Add the given declarations if the have not yet been defined. */
    @Override
    public void addMissingProperties(final CSSStyleDeclarationImpl decl) {
        // Merging a declaration into itself is skipped, since every key is already present.
        if (isReadOnly() || decl == null || decl == this) {
            return;
        }
        NonOMProperty[] shorthandProperties = null;
        int pos = 0;
        for (final Iterator iterator = decl.getPropertyEntryIterator(); iterator.hasNext(); pos++) {
            final Map.Entry entry = (Map.Entry) iterator.next();
            final String key = (String) entry.getKey();
            // A shorthand key is expanded, and each longhand is added only where no entry of that
            // name exists, so properties already in this map always win over the given
            // declaration.
            if (DefaultShortHandProcessor.SHORTHAND_PROPERTY_SET.contains(key)) {
                shorthandProperties = resolveShorthand(new NonOMProperty((Property) entry.getValue()));
                if (shorthandProperties != null) {
                    for (int shorthandNum = shorthandProperties.length - 1; shorthandNum >= 0; shorthandNum--) {
                        final NonOMProperty shorthandProperty = shorthandProperties[shorthandNum];
                        final String shorthandName = shorthandProperty.getName();
                        if (!propertyMap.containsKey(shorthandName)) {
                            propertyMap.put(shorthandName, shorthandProperty);
                        }
                    }
                }
            }
            else if (!propertyMap.containsKey(key)) {
                // Entries are stored as they are, without conversion to NonOMProperty and without
                // any specificity test.
                propertyMap.put(key, entry.getValue());
            }
        }
    }

    /**
     * Make this style computed. This resolves inherited, relative and keyword values and makes the declaration read
     * only.
     *
     * @param element the linked document element
     * @param parentStyle the inherited style
     */
    @SuppressWarnings({
        "MagicNumber", "CollectionsContainsMethod", "ObjectEquality"
    })
    public void makeComputed(final Element element, final ComputedCSSStyleDeclaration parentStyle) {
        // Computing runs only once; a second call returns at once, so the parent from the first
        // call stays in place.
        if (readOnly) {
            return;
        }
        assert parentStyle != this;
        // The parent must already be computed, so that its caches and its resolved font size and
        // weight can be read below.
        assert parentStyle == null || parentStyle.isReadOnly();
        this.parentStyle = parentStyle;
        // A call with no element, a parent and no parent rule skips every derivation below and
        // only fills the caches. The inherited-style copy and the caption helpers call with no
        // element.
        final boolean isRootStyle = element == null && parentStyle != null && getParentRule() == null;
        assert getParentRule() == null || getParentRule().getType() == CSSMarginRule.MARGIN_RULE;
        /* Initialise the caches. */
        this.displayProperty = resolveComputedProperty("display");
        // The caches are filled before any derivation, because the content, position, display and
        // float steps below read them rather than the map.
        this.floatProperty = resolveComputedProperty("float");
        this.positionProperty = resolveComputedProperty("position");
        this.contentProperty = resolveComputedProperty("content");
        // Only white-space takes the fallback lookup, which reads the ancestors' cached
        // white-space values.
        this.whiteSpaceProperty = findFallbackProperty("white-space");
        // The replaced-element cache holds the raw own property, so unlike the others it is null
        // when this declaration does not set it.
        this.replacedElementProperty = getPropertyDeclarationRaw("-ro-replacedelement");
        /* A "content" value of "normal" is computed to "none". */
        if (element != null || getParentRule() == null || getParentRule().getType() == CSSMarginRule.MARGIN_RULE) {
            // Keyword code 4 of primitive type 21 is replaced by VALUE_NONE with the same
            // importance flag; both the cache and the map receive the new property.
            CSSValueImpl contentValue = this.contentProperty.getValue();
            if (contentValue.isNumericalStringValue(CSSPropertyConstants.CSS_NORMAL)
                && contentValue.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
                this.contentProperty =
                    new NonOMProperty("content", ComputedCSSStyleDeclarationStatics.VALUE_NONE,
                    this.contentProperty.isImportant());
                addProperty(this.contentProperty);
            }
        }
        // Root-style calls stop here, so their values stay as specified apart from the cache
        // fields.
        if (!isRootStyle) {
            /*
             * First we compute the absolute font size. This computation is a prerequisite for all length computations
             * relative to the font size.
             */
            final NonOMProperty defaultColorProperty = (NonOMProperty) this.resolveComputedProperty("color");
            // Font size is resolved first because every later relative length in this method is
            // resolved against fontSizeValue; color is read just before so the color fallbacks
            // further down can copy it.
            final NonOMProperty fontSizeProperty = (NonOMProperty) this.resolveComputedProperty("font-size");
            CSSValueImpl fontSizeValue = fontSizeProperty.getValue();
            CSSValueImpl fontSize = null;
            // An absolute size is kept as given. A relative length or percentage is resolved
            // against the parent's computed font-size, which requires a non-null parentStyle.
            if (!fontSizeValue.isAbsoluteLength()) {
                if (fontSizeValue.isRelativeLengthOrPercentage()) {
                    fontSize =
                        fontSizeValue.resolveRelative(parentStyle.resolveComputedProperty("font-size").getValue());
                }
                else {
                    final short fontSizeKeyword = fontSizeValue.getNumericalStringValue();
                    // Keyword codes 91 to 96 map to fixed sizes, 97 and 98 step from the parent's
                    // size, and any other keyword falls to the medium size.
                    switch (fontSizeKeyword) {
                        case CSSPropertyConstants.CSS_XX_SMALL:
                            fontSize = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_XX_SMALL;
                            break;

                        case CSSPropertyConstants.CSS_X_SMALL:
                            fontSize = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_X_SMALL;
                            break;

                        case CSSPropertyConstants.CSS_SMALL:
                            fontSize = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_SMALL;
                            break;

                        default:
                            fontSize = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_MEDIUM;
                            break;

                        case CSSPropertyConstants.CSS_LARGE:
                            fontSize = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_LARGE;
                            break;

                        case CSSPropertyConstants.CSS_X_LARGE:
                            fontSize = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_X_LARGE;
                            break;

                        case CSSPropertyConstants.CSS_XX_LARGE:
                            fontSize = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_XX_LARGE;
                            break;

                        case CSSPropertyConstants.CSS_SMALLER:
                        case CSSPropertyConstants.CSS_LARGER: {
                            // Code 97 steps down one size and 98 steps up one.
                            final boolean smaller = fontSizeKeyword == CSSPropertyConstants.CSS_SMALLER;
                            // compute the next smaller/next bigger font size (peer of parent)
                            final CSSValueImpl parentFontSizeValue =
                                parentStyle.resolveComputedProperty("font-size").getValue();
                            final float parentFontSize =
                                parentStyle.resolveComputedProperty("font-size").getValue()
                                    .getFloatValue(CSSPrimitiveValue.CSS_PT);
                            final int maxFontSizeNum =
                                ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM.length - 1;
                            // pos ends on the largest table entry not above the parent size, or on
                            // -1 when the parent is below every entry; target is then one step
                            // below or above pos.
                            int pos = maxFontSizeNum;
                            while (pos >= 0 && ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[pos] > parentFontSize) {
                                pos--;
                            }
                            final int target = pos + (smaller ? -1 : 1);
                            // The table is used only when pos and target both have a following
                            // entry, except at the last entry when the parent equals it exactly.
                            // Otherwise the parent size is scaled by 0.85 or 1.2.
                            if (target >= 0 && target <= maxFontSizeNum && (target < maxFontSizeNum || ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[maxFontSizeNum] == parentFontSize)
                                && pos >= 0 && (pos < maxFontSizeNum || ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[maxFontSizeNum] == parentFontSize)) {
                                // An exact match jumps straight to the neighbouring named size.
                                if (ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[pos] == parentFontSize) {
                                    fontSize = ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE[target];
                                    break; // switch
                                }
                                final float min = ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[target];
                                final float max = ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[target + 1];
                                final float lower = ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[pos];
                                // The parent's relative place between its two table neighbours is
                                // carried over to the target interval. Example: with a table of 9,
                                // 10, 13, 16, 18 and a parent of 11.5 stepping down, pos is 1 and
                                // target is 0. range is (11.5 - 10) / (13 - 10) = 0.5, so the
                                // result is 9 + (10 - 9) * 0.5 = 9.5 points.
                                final float range =
                                    (parentFontSize - lower)
                                        / (ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[pos + 1] - lower);
                                fontSize = new CSSValueImpl(LexicalUnitImpl.createPoint(null, min + (max - min) * range));
                            }
                            else {
                                // Example: a parent of 20 outside the table becomes 17 when
                                // stepping down and 24 when stepping up.
                                fontSize = parentFontSizeValue.multiply(smaller ? 0.85F : 1.2F);
                            }
                            break;
                        }
                    }
                }
                if (fontSize != null) {
                    fontSizeValue = fontSize;
                    assert fontSizeValue.isAbsoluteLength();
                }
            }
            // Sizes below 3 in unit 9 are replaced: a positive size by VALUE_FONTSIZE_MIN, and
            // zero or a negative size by the medium size.
            final float minimumShrinkedFontSize = fontSizeValue.getFloatValue(CSSPrimitiveValue.CSS_PT);
            if (minimumShrinkedFontSize < 3.0F) {
                fontSize =
                    minimumShrinkedFontSize > 0 ? ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_MIN
                    : ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_MEDIUM;
            }
            // font-size is written back only when it was derived or clamped. copy keeps the
            // importance of the specified property and, for a PropertyContainer, its specificity.
            if (fontSize != null) {
                fontSizeValue = fontSize;
                if (!isRootStyle)
                    this.addProperty(fontSizeProperty.copy("font-size", fontSizeValue));
            }
            final NonOMProperty fontWeightProperty = (NonOMProperty) this.resolveComputedProperty("font-weight");
            final short fontWeightStringValue = fontWeightProperty.getValue().getNumericalStringValue();
            // A keyword code of 0 leaves the weight as specified. Codes 4 and 103 take the fixed
            // weights, and all other codes derive from the parent's numeric weight.
            if (fontWeightStringValue != CSSPropertyConstants.CSS_UNKNOWN_NUM) {
                CSSValueImpl lw;
                if (fontWeightStringValue == CSSPropertyConstants.CSS_NORMAL) {
                    lw = ComputedCSSStyleDeclarationStatics.VALUE_FONT_WEIGHT_NORMAL;
                }
                else if (fontWeightStringValue == CSSPropertyConstants.CSS_BOLD) {
                    lw = ComputedCSSStyleDeclarationStatics.VALUE_FONT_WEIGHT_BOLD;
                }
                else {
                    final CSSValueImpl parentFontWeightValue =
                        parentStyle.resolveComputedProperty("font-weight").getValue();
                    assert parentFontWeightValue.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER;
                    // The parent weight must be a plain number, as asserted. Code 104 adds 200 and
                    // code 102 subtracts 200, kept within 100 to 900, and any other code copies
                    // the parent. Example: a parent of 800 with code 104 gives 1000, clamped to
                    // 900.
                    float parentWeight = parentFontWeightValue.getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
                    switch (fontWeightStringValue) {
                        case CSSPropertyConstants.CSS_BOLDER:
                            parentWeight += 200;
                            if (parentWeight > 900) {
                                parentWeight = 900;
                            }
                            lw =
                                new CSSValueImpl(LexicalUnitImpl.createNumber(null, parentWeight));
                            break;

                        case CSSPropertyConstants.CSS_LIGHTER:
                            parentWeight -= 200;
                            if (parentWeight < 100) {
                                parentWeight = 100;
                            }
                            lw =
                                new CSSValueImpl(LexicalUnitImpl.createNumber(null, parentWeight));
                            break;

                        default:
                            lw =
                                new CSSValueImpl(LexicalUnitImpl.createNumber(null, parentWeight));
                            break;
                    }
                }
                // Stored without importance or specificity, as are all putPropertyValue results.
                putPropertyValue("font-weight", lw);
            }
            /* Computation of initial backround-position. */
            boolean modified = false;
            CSSValueImpl horizontal = null;
            CSSValueImpl vertical = null;
            final NonOMProperty backgroundPositionProperty =
                (NonOMProperty) resolveComputedProperty("background-position");
            CSSValueImpl initialBackgroundPosition = backgroundPositionProperty.getValue();
            // A pair is split into its two items; a single value is taken as the horizontal part,
            // with VALUE_CENTER as the vertical part.
            if (initialBackgroundPosition.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
                horizontal = (CSSValueImpl) initialBackgroundPosition.item(0);
                vertical = (CSSValueImpl) initialBackgroundPosition.item(1);
            }
            else {
                horizontal = initialBackgroundPosition;
                vertical = ComputedCSSStyleDeclarationStatics.VALUE_CENTER;
            }
            short horizontalStringValue = horizontal.getNumericalStringValue();
            short verticalStringValue = vertical.getNumericalStringValue();
            // Codes 27 and 29 are handled only by the vertical switch, and 28 and 30 only by the
            // horizontal one, so a pair given in the other order is swapped first. Example: a pair
            // of codes 27 and 30 becomes 30 horizontally and 27 vertically, both mapped to 0%.
            if (horizontalStringValue == CSSPropertyConstants.CSS_TOP_NUM
                || horizontalStringValue == CSSPropertyConstants.CSS_BOTTOM_NUM
                || verticalStringValue == CSSPropertyConstants.CSS_LEFT_NUM
                || verticalStringValue == CSSPropertyConstants.CSS_RIGHT_NUM) {
                CSSValueImpl tmp = horizontal;
                horizontal = vertical;
                vertical = tmp;
                final short stmp = horizontalStringValue;
                horizontalStringValue = verticalStringValue;
                verticalStringValue = stmp;
            }
            switch (horizontalStringValue) {
                case CSSPropertyConstants.CSS_LEFT_NUM:
                    horizontal = ComputedCSSStyleDeclarationStatics.VALUE_0PERCENT;
                    modified = true;
                    break;

                case CSSPropertyConstants.CSS_CENTER:
                    horizontal = ComputedCSSStyleDeclarationStatics.VALUE_50PERCENT;
                    modified = true;
                    break;

                case CSSPropertyConstants.CSS_RIGHT_NUM:
                    horizontal = ComputedCSSStyleDeclarationStatics.VALUE_100PERCENT;
                    modified = true;
                    break;

                default: // percent
                    break;
            }
            switch (verticalStringValue) {
                case CSSPropertyConstants.CSS_CENTER:
                    vertical = ComputedCSSStyleDeclarationStatics.VALUE_50PERCENT;
                    modified = true;
                    break;

                case CSSPropertyConstants.CSS_TOP_NUM:
                    vertical = ComputedCSSStyleDeclarationStatics.VALUE_0PERCENT;
                    modified = true;
                    break;

                case CSSPropertyConstants.CSS_BOTTOM_NUM:
                    vertical = ComputedCSSStyleDeclarationStatics.VALUE_100PERCENT;
                    modified = true;
                    break;

                default: // percent
                    break;
            }
            // The property is rewritten only when at least one keyword became a percentage; other
            // values leave it untouched.
            if (modified) {
                initialBackgroundPosition = new CSSValueImpl(horizontal, vertical);
                putPropertyValue("background-position", initialBackgroundPosition);
            }
            /* Color properties without a usable color take the value of "color". */
            for (int i = 0; i < 5; i++) {
                final String name = ComputedCSSStyleDeclarationStatics.COMPUTION_COLOR_NAMES[i];
                final NonOMProperty property = (NonOMProperty) resolveComputedProperty(name);
                CSSValueImpl value = property != null ? property.getValue() : null;
                // A color property is replaced by a copy of color when it is missing, when it is
                // the fifth name and has keyword 26, or when it is neither a color nor transparent
                // and its text is not rodefault.
                if (value == null
                    || i == 4
                    && value.isNumericalStringValue(CSSPropertyConstants.CSS_INVERT)
                    || !value.isColorOrTransparent()
                    && !value.getCssText().equalsIgnoreCase("rodefault")) {
                    // Goes through addProperty, so the copy keeps color's importance and, for a
                    // PropertyContainer, its specificity, under the target name.
                    this.addProperty(defaultColorProperty.copy(name, defaultColorProperty.getValue()));
                }
            }
            /* Handle default border-width computation. */
            for (int i = 0; i < 5; i++) {
                final String styleName = ComputedCSSStyleDeclarationStatics.COMPUTION_STYLE_NAMES[i];
                final String widthName = ComputedCSSStyleDeclarationStatics.COMPUTION_WIDTH_NAMES[i];
                final PropertyInterface styleProperty = resolveComputedProperty(styleName);
                final short borderStyle = styleProperty.getValue().getNumericalStringValue();
                final PropertyInterface property = resolveComputedProperty(widthName);
                final short cssValueStringValue;
                // A border style of code 1 forces width code 1, which resolveBorderWidth turns
                // into zero whatever width was specified.
                if (borderStyle == CSSPropertyConstants.CSS_NONE_NUM) {
                    cssValueStringValue = CSSPropertyConstants.CSS_NONE_NUM;
                }
                else {
                    cssValueStringValue = property.getValue().getNumericalStringValue();
                }
                this.resolveBorderWidth((NonOMProperty) property, cssValueStringValue, fontSizeValue);
            }
            /*
             * Resolve relative border-spacing values. A single value is expanded to a pair.
             */
            NonOMProperty borderSpacingProperty = (NonOMProperty) resolveComputedProperty("border-spacing");
            CSSValueImpl borderSpacing = borderSpacingProperty.getValue();
            CSSValueImpl bh = null;
            CSSValueImpl bw = null;
            modified = false;
            // A single value is always rewritten as a pair of itself, so every computed
            // border-spacing is a pair; each half that is a relative length is resolved against
            // the font size.
            if (borderSpacing.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
                bw = (CSSValueImpl) borderSpacing.item(0);
                bh = (CSSValueImpl) borderSpacing.item(1);
            }
            else {
                bw = bh = borderSpacing;
                modified = true; // adjust to "a a" syntax
            }
            if (bw.isRelativeLength()) {
                bw = bw.resolveRelative(fontSizeValue);
                modified = true;
            }
            if (bh.isRelativeLength()) {
                bh = bh.resolveRelative(fontSizeValue);
                modified = true;
            }
            if (modified) {
                borderSpacing = new CSSValueImpl(bw, bh);
                this.putPropertyValue("border-spacing", borderSpacing);
            }
            /* Resolve clip rects. */
            final String clipName = "clip";
            final NonOMProperty clipProperty = (NonOMProperty) resolveComputedProperty(clipName);
            final CSSValueImpl clipValue = clipProperty.getValue();
            // Only a value of primitive type 24 is passed through resolveRelative against the font
            // size.
            if (clipValue.getPrimitiveType() == CSSPrimitiveValue.CSS_RECT) {
                this.putPropertyValue(clipName, clipValue.resolveRelative(fontSizeValue));
            }
            /* Resolve the offsets of positioned boxes. */
            final short position = positionProperty.getNumericalStringValue();
            // Position code 146 leaves the offsets unchanged. For other positions, each offset
            // that is not code 2, by primitive type or keyword, has a relative length resolved or
            // a non-length replaced by VALUE_AUTO.
            if (position != CSSPropertyConstants.CSS_STATIC) {
                // Only position 147 collects the offsets after resolution, in POSITION_DIRECTIONS
                // order, which the indexes below take as top, right, bottom, left.
                final CSSValueImpl[] directions =
                    position == CSSPropertyConstants.CSS_RELATIVE ?
                    new CSSValueImpl[ComputedCSSStyleDeclarationStatics.POSITION_DIRECTIONS.length] : null;
                CSSValueImpl value;
                String property;
                for (int i = 0; i < ComputedCSSStyleDeclarationStatics.POSITION_DIRECTIONS.length; i++) {
                    property = ComputedCSSStyleDeclarationStatics.POSITION_DIRECTIONS[i];
                    value = this.resolveComputedProperty(property).getValue();
                    if (value.getPrimitiveType() != CSSPrimitiveValue.CSS_PERCENTAGE
                        && value.getNumericalStringValue() != CSSPropertyConstants.CSS_AUTO_NUM) {
                        if (value.isLength()) {
                            if (value.isRelativeLength()) {
                                value = value.resolveRelative(fontSizeValue);
                                this.putPropertyValue(property, value);
                            }
                        }
                        else {
                            value = CSSStyleDeclarationImplStatics.VALUE_AUTO;
                            this.putPropertyValue(property, value);
                        }
                    }

                    if (position == CSSPropertyConstants.CSS_RELATIVE) {
                        directions[i] = value;
                    }
                }
                // For position 147 each axis is made symmetric. Two offsets of code 2 both become
                // 0; otherwise one side is set to the negation of the other. Horizontally, a set
                // left wins unless direction is code 73 and right is set; vertically, a set top
                // always wins.
                // Example: left 10px with right of code 2 and direction not code 73 gives right
                // -10px.
                if (position == CSSPropertyConstants.CSS_RELATIVE) {
                    final short left = directions[3].getNumericalStringValue();
                    final short right = directions[1].getNumericalStringValue();
                    if (left == CSSPropertyConstants.CSS_AUTO_NUM && right == CSSPropertyConstants.CSS_AUTO_NUM) {
                        this.putPropertyValue("left", ComputedCSSStyleDeclarationStatics.VALUE_0);
                        this.putPropertyValue("right", ComputedCSSStyleDeclarationStatics.VALUE_0);
                    }
                    else if (left != CSSPropertyConstants.CSS_AUTO_NUM
                        && (right == CSSPropertyConstants.CSS_AUTO_NUM
                        || !this.resolveComputedProperty("direction").isNumericalStringValue(CSSPropertyConstants.CSS_RTL))) {
                        this.putPropertyValue("right", directions[3].multiply(-1));
                    }
                    else {
                        this.putPropertyValue("left", directions[1].multiply(-1));
                    }
                    final short top = directions[0].getNumericalStringValue();
                    final short bottom = directions[2].getNumericalStringValue();
                    if (top == CSSPropertyConstants.CSS_AUTO_NUM) {
                        if (bottom == CSSPropertyConstants.CSS_AUTO_NUM) {
                            this.putPropertyValue("top", ComputedCSSStyleDeclarationStatics.VALUE_0);
                            this.putPropertyValue("bottom", ComputedCSSStyleDeclarationStatics.VALUE_0);
                        }
                        else {
                            this.putPropertyValue("top", directions[2].multiply(-1));
                        }
                    }
                    else {
                        this.putPropertyValue("bottom", directions[0].multiply(-1));
                    }
                }
            }
            /* Floated, absolutely positioned and root boxes get a block-level display. */
            boolean floatsOrStartsFormattingInfo = false;
            final short display = displayProperty.getValue().getNumericalStringValue();
            // Display code 1 skips this adjustment. Otherwise position 148 or 33 clears float, and
            // a floated box or the root element also qualifies. A qualifying box has display code
            // 80 turned into a table and the listed codes turned into a block.
            if (display != CSSPropertyConstants.CSS_NONE_NUM) {
                if (position == CSSPropertyConstants.CSS_ABSOLUTE
                    || position == CSSPropertyConstants.CSS_FIXED) {
                    // Both the float cache and the map receive the replacement, keeping the old
                    // float property's importance.
                    floatProperty =
                        new NonOMProperty("float", ComputedCSSStyleDeclarationStatics.VALUE_NONE, this.floatProperty
                        .isImportant());
                    this.addProperty(this.floatProperty);
                    floatsOrStartsFormattingInfo = true;
                }
                else if (this.floatProperty.getValue().isFloated()) {
                    floatsOrStartsFormattingInfo = true;
                }
                else if (hasDocumentParent(element)) {
                    floatsOrStartsFormattingInfo = true;
                }
                if (floatsOrStartsFormattingInfo) {
                    switch (display) {
                        case CSSPropertyConstants.CSS_INLINE_TABLE:
                            displayProperty =
                                new NonOMProperty("display", ComputedCSSStyleDeclarationStatics.VALUE_TABLE,
                                displayProperty.isImportant());
                            this.addProperty(displayProperty);
                            break;

                        case CSSPropertyConstants.CSS_INLINE:
                        case CSSPropertyConstants.CSS_RUN_IN:
                        case CSSPropertyConstants.CSS_INLINE_BLOCK:
                        case CSSPropertyConstants.CSS_TABLE_HEADER_GROUP:
                        case CSSPropertyConstants.CSS_TABLE_FOOTER_GROUP:
                        case CSSPropertyConstants.CSS_TABLE_ROW:
                        case CSSPropertyConstants.CSS_TABLE_ROW_GROUP:
                        case CSSPropertyConstants.CSS_TABLE_COLUMN:
                        case CSSPropertyConstants.CSS_TABLE_COLUMN_GROUP:
                        case CSSPropertyConstants.CSS_TABLE_CELL:
                        case CSSPropertyConstants.CSS_TABLE_CAPTION:
                            displayProperty =
                                new NonOMProperty("display", ComputedCSSStyleDeclarationStatics.VALUE_BLOCK,
                                displayProperty.isImportant());
                            this.addProperty(displayProperty);
                            break;

                        default:
                            break;
                    }
                }
            }
            /*
             * Process generic size properties.
             */
            for (int i = 0; i < ComputedCSSStyleDeclarationStatics.SIZE_NAMES.length; i++) {
                // Only relative lengths are resolved against the font size; percentages and
                // keywords among the size properties stay as specified.
                final String name = ComputedCSSStyleDeclarationStatics.SIZE_NAMES[i];
                final NonOMProperty property = (NonOMProperty) resolveComputedProperty(name);
                final CSSValueImpl lw = property.getValue();
                if (lw.isRelativeLength()) {
                    this.putPropertyValue(name, lw.resolveRelative(fontSizeValue));
                }
            }
            /*
             * Process other relative properties.
             */
            for (int i = 1; i < ComputedCSSStyleDeclarationStatics.RELATIVE_PROPERTYNAMES.length; i++) {
                // Entry 0 of RELATIVE_PROPERTYNAMES is not processed by this loop, and a null
                // result is skipped.
                final String name = ComputedCSSStyleDeclarationStatics.RELATIVE_PROPERTYNAMES[i];
                final NonOMProperty property = (NonOMProperty) resolveComputedProperty(name);
                if (property != null) {
                    final CSSValueImpl value = property.getValue();
                    if (value.isRelativeLength()) {
                        this.putPropertyValue(name, value.resolveRelative(fontSizeValue));
                    }
                }
            }
            CSSValueImpl lineHeightValue =
                ((NonOMProperty) resolveComputedProperty("line-height")).getValue();
            // Unlike the sizes above, a percentage line-height is also made absolute against the
            // font size.
            if (lineHeightValue.isRelativeLengthOrPercentage()) {
                /*
                 * CSS2.1 10.8.1: The computed value of a length is the absolute length.
                 */
                lineHeightValue = lineHeightValue.resolveRelative(fontSizeValue);
                putPropertyValue("line-height", lineHeightValue);
            }
            final CSSValueImpl verticalAlignValue =
                ((NonOMProperty) resolveComputedProperty("vertical-align")).getValue();
            /* A relative vertical-align is resolved against the line height. */
            if (verticalAlignValue.isRelativeLengthOrPercentage() && lineHeightValue.isLengthOrPercentage()) {
                // Because line-height was resolved first, a relative vertical-align resolves
                // against an absolute line height; a line-height that is not a length or
                // percentage leaves vertical-align as specified.
                putPropertyValue("vertical-align", verticalAlignValue.resolveRelative(lineHeightValue));
            }
            final CSSValueImpl wordSpacingValue =
                ((NonOMProperty) this.resolveComputedProperty("word-spacing")).getValue();
            // Keyword code 4 becomes zero and a relative length is resolved; an absolute length is
            // left unchanged.
            if (wordSpacingValue.isNumericalStringValue(CSSPropertyConstants.CSS_NORMAL)) {
                this.putPropertyValue("word-spacing", ComputedCSSStyleDeclarationStatics.VALUE_0);
            }
            else if (wordSpacingValue.isRelativeLength()) {
                this.putPropertyValue("word-spacing", wordSpacingValue.resolveRelative(fontSizeValue));
            }
            final NonOMProperty columnRuleWidthProperty =
                (NonOMProperty) resolveComputedProperty("-ro-column-rule-width");
            // The column rule width follows the border-width rules but with no style check, so
            // only its own codes 1 or 143 zero it.
            resolveBorderWidth(columnRuleWidthProperty, columnRuleWidthProperty.getValue().getNumericalStringValue(),
                fontSizeValue);
            final NonOMProperty columnRuleColorProperty =
                (NonOMProperty) resolveComputedProperty("-ro-column-rule-color");
            // A missing or non-color column rule color takes a copy of color, as the other color
            // properties do.
            if (columnRuleColorProperty == null || !columnRuleColorProperty.getValue().isColorOrTransparent()) {
                this.addProperty(defaultColorProperty.copy("-ro-column-rule-color", defaultColorProperty.getValue()));
            }
            /* Remove all shorthand properties in this property map. */
            propertyMap.keySet().removeAll(DefaultShortHandProcessor.SHORTHAND_PROPERTY_SET);
        }
        // Also runs for root-style calls, so every call that passes the first test ends with the
        // declaration read-only.
        markReadOnly();
    }

    // Codes 46, 47 and 48 map to the thin, medium and thick constants, and codes 1 and 143 map to
    // zero. Otherwise a relative length is resolved against actualSize, an absolute length or the
    // rodefault text is kept, and anything else becomes medium. The property is written, under its
    // own name, only when a new width was chosen.
    private void resolveBorderWidth(final NonOMProperty property, short borderWidthStringValue,
        final CSSValueImpl actualSize) {
        CSSValueImpl newBorderWidth = null;
        switch (borderWidthStringValue) {
            case CSSPropertyConstants.CSS_THIN:
                newBorderWidth = ComputedCSSStyleDeclarationStatics.VALUE_BORDER_WIDTH_THIN;
                break;

            case CSSPropertyConstants.CSS_MEDIUM:
                newBorderWidth = ComputedCSSStyleDeclarationStatics.VALUE_BORDER_WIDTH_MEDIUM;
                break;

            case CSSPropertyConstants.CSS_THICK:
                newBorderWidth = ComputedCSSStyleDeclarationStatics.VALUE_BORDER_WIDTH_THICK;
                break;

            case CSSPropertyConstants.CSS_NONE_NUM:
            case CSSPropertyConstants.CSS_HIDDEN:
                newBorderWidth = ComputedCSSStyleDeclarationStatics.VALUE_0;
                break;

            default:
                final CSSValueImpl lw = property.getValue();
                if (lw.isRelativeLength()) {
                    newBorderWidth = lw.resolveRelative(actualSize);
                }
                else if (!lw.isAbsoluteLength() && !lw.getCssText().equalsIgnoreCase("rodefault")) {
                    newBorderWidth = ComputedCSSStyleDeclarationStatics.VALUE_BORDER_WIDTH_MEDIUM;
                }
                break;
        }
        if (newBorderWidth != null) {
            this.putPropertyValue(property.getName(), newBorderWidth);
        }
    }

    /** Returns a copy of this declaration. */
    @Override
    public Object clone() {
        // The copy constructor copies the properties, while the instance initializer leaves the
        // clone writable, uncomputed and without a parent, so callers may change it and compute it
        // anew.
        return new ComputedCSSStyleDeclaration(this);
    }

    /** Does nothing. */
    @Override
    protected void fireEvent(final StyleChangeEvent event) {
    }

    /** Is never an CSSOM tree element. */
    @Override
    public AbstractCSSNode getParent() {
        return null;
    }

    /** Is never an CSSOM tree element. */
    @Override
    public AbstractCSSNode getFirstChild() {
        return null;
    }

    /** Is never an CSSOM tree element. */
    @Override
    public AbstractCSSNode getLastChild() {
        // Delegates to getFirstChild, so it also returns null.
        return getFirstChild();
    }

    /** Is never an CSSOM tree element. */
    @Override
    public AbstractCSSNode getNextSibling() {
        return null;
    }

    /** Is never an CSSOM tree element. */
    @Override
    public AbstractCSSNode getPreviousSibling() {
        return null;
    }

    /** Is never an CSSOM tree element. */
    @Override
    public int getCSSOMType() {
        return NON_OM_NODE;
    }

    /**
     * <code>PropertyContainer</code> stores a specificity of the annotated property.
     *
     * @see SpecificityImpl
     * @see CSSValueImpl
     * @see NonOMProperty
     */
    public static class PropertyContainer extends NonOMProperty implements Comparable {
        private static final long serialVersionUID = -2344172903263270946L;
        /**
         * Compared in compareTo and in addPropertyIfWins. The constructors taking a NonOMProperty
         * never leave it null, but the four-argument constructor stores whatever it is given.
         */
        private SpecificityImpl specificity;

        /**
         * Create a new property container.
         *
         * @param propertyName the name of the property
         * @param propertyValue the value of the property
         * @param isImportant flag if important
         * @param propertySpecificity the specififcity of this property
         */
        public PropertyContainer(final String propertyName, final CSSValueImpl propertyValue,
            final boolean isImportant, final SpecificityImpl propertySpecificity) {
            super(propertyName, propertyValue, isImportant);
            this.specificity = propertySpecificity;
        }

        /**
         * Create a new property container.
         *
         * @param property the other property
         * @param propertySpecificity the specififcity of this property
         */
        public PropertyContainer(final NonOMProperty property, final SpecificityImpl propertySpecificity) {
            this(property.getName(), property.getValue(), property.isImportant(), propertySpecificity);
            // With no explicit specificity, the source's own is kept when the source is a
            // container, otherwise SPECIFICITY_NULL, so rewrapping a container does not lose its
            // specificity.
            if (propertySpecificity == null) {
                this.specificity = property instanceof PropertyContainer ? ((PropertyContainer) property)
                    .getSpecificity() : SpecificityImpl.SPECIFICITY_NULL;
            }
        }

        /**
         * Create a new property container.
         *
         * @param property the other property
         */
        public PropertyContainer(final NonOMProperty property) {
            this(property, null);
        }

        @Override
        public NonOMProperty copy(final String propertyName, CSSValueImpl propertyValue) {
            // The value is wrapped in a new CSSValueImpl, and importance and specificity carry
            // over, so derived properties rank like the one they came from.
            return new PropertyContainer(propertyName, new CSSValueImpl(propertyValue), this.isImportant(),
                this.specificity);
        }

        public int compareTo(final Object o) {
            // The base comparison decides first, and only a tie falls to specificity. Against a
            // plain property, this container's specificity is compared with the zero pair given to
            // compareTo; against another container, the two specificities are compared directly.
            final int value = super.compareTo(o);
            if (value != 0) {
                return value;
            }
            else if (!(o instanceof PropertyContainer)) {
                return this.specificity.compareTo(0, (short) 0);
            }
            else {
                return this.specificity.compareTo(((PropertyContainer) o).specificity);
            }
        }

        /**
         * Gets the specificity of this property.
         *
         * @return the specificity
         */
        public SpecificityImpl getSpecificity() {
            return this.specificity;
        }

        /**
         * Sets the specificity of this property.
         *
         * @param value the specificity
         */
        protected void setSpecificity(final SpecificityImpl value) {
            this.specificity = value;
        }

        @Override
        public AbstractCSSNode getParent() {
            return null;
        }

        @Override
        public AbstractCSSNode getFirstChild() {
            return null;
        }

        @Override
        public AbstractCSSNode getNextSibling() {
            return null;
        }

        @Override
        public AbstractCSSNode getPreviousSibling() {
            return null;
        }
    }
}
