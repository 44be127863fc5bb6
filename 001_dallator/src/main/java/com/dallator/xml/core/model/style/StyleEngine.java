/*
 * Computes and caches CSS styles for the elements of an attached document, and invalidates them
 * piece by piece as the DOM or the style sheets change. Rules from four sheet lists are merged in
 * the order user agent, added, document, override into applyingRules, then split into selector
 * indexes by kind, so that each mutation re-examines only selectors that could react to it.
 * Computed styles live in a weak map keyed by element and then by pseudo-class combination. The
 * registered mutation listeners gather affected elements into the shared pendingElements set,
 * prune nested ones, drop their cached subtrees and dispatch CSSStyleChanged events. A document
 * must be attached, through the constructor or attachDocument, before mutation handling and
 * metadata lookups have anything to work on.
 */
package com.dallator.xml.core.model.style;

import org.apache.xerces.dom.ElementImpl;
import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSObject;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.events.StyleChangeListener;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.css.parser.selectors.ModificationData;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.PseudoClassConditionImpl;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.util.ObjectSet;
import com.dallator.util.dom.DomUtils;
import com.dallator.xml.layout.LayoutBox;
import com.dallator.xml.layout.LayoutSupport;
import com.dallator.xml.core.model.dom.ValidatingDocument;
import com.dallator.xml.core.model.dom.events.ElementEvent;
import com.dallator.xml.core.model.dom.events.ElementNameChangedEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.SelectorList;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ViewCSS;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.views.DocumentView;

/**
 * Applies styles to XML documents.
 */
public class StyleEngine extends StyleResolver implements ViewCSS, CSSStyledDocument {
    // Empty array used as the type template for Set.toArray().
    private static final ElementImpl[] EMPTY_ELEMENTS = new ElementImpl[0];

    // Basic selector filtering tools

    abstract static class SelectorFilter {
        /**
         * Returns true when the selector belongs to the category this filter collects;
         * collectSelectorsFromList calls it once per selector while building the indexes.
         */
        abstract boolean matches(ExtendedSimpleSelector s);
    }

    /**
     * Collects context-dependent selectors into contextSelectors, which are re-evaluated on every
     * element insertion or removal.
     */
    private static final SelectorFilter contextFilter = new SelectorFilter() {
        boolean matches(ExtendedSimpleSelector s) {
            return s.isContextDependentSelector();
        }
    };

    /**
     * Applied only to contextSelectors, so characterDataSelectors is always a subset of
     * contextSelectors.
     */
    private static final SelectorFilter characterDataFilter = new SelectorFilter() {
        boolean matches(ExtendedSimpleSelector s) {
            return s.isCharacterDataDependentSelector();
        }
    };

    /**
     * Feeds relationshipIndex, which onElementRenamed consults through collectNameChanges.
     */
    private static final SelectorFilter relationshipFilter = new SelectorFilter() {
        boolean matches(ExtendedSimpleSelector s) {
            return s.isRelationshipSelector();
        }
    };

    /**
     * Collects every attribute selector; those also matched by attributedRelationshipFilter are
     * removed again before the rest reach attributeIndex.
     */
    private static final SelectorFilter attributeFilter = new SelectorFilter() {
        boolean matches(ExtendedSimpleSelector s) {
            return s.isAttributeSelector();
        }
    };

    /**
     * Applied to the attribute selectors only, splitting them between attributeIndex and
     * attributedRelationshipIndex.
     */
    private static final SelectorFilter attributedRelationshipFilter = new SelectorFilter() {
        boolean matches(ExtendedSimpleSelector s) {
            return s.isAttributedRelationshipSelector();
        }
    };

    // Computed styles per element, keyed by pseudo class combination.
    private WeakHashMap elementStyles = null;

    // Tracks styled elements; also serves as this engine's attribute listener.
    private final ElementTracker elementTracker = new ElementTracker();

    // Cache of page styles.
    private Map styleMap = null;

    // The document that is currently being styled.
    private ValidatingDocument document;

    // Accessed style sheets
    private final CSSStyleSheetListImpl addedSheets       = new CSSStyleSheetListImpl();
    /**
     * Merged last in buildApplyingRules, after the document's own sheets.
     */
    private final CSSStyleSheetListImpl overrideSheets    = new CSSStyleSheetListImpl();
    /**
     * Merged first in buildApplyingRules, before the added sheets.
     */
    private final CSSStyleSheetListImpl userAgentSheets   = new CSSStyleSheetListImpl();

    // The rules against which the current document is being styled.
    // Built from userAgentSheets, addedSheets, the document's style sheets and overrideSheets.
    private CSSNonOMRuleListImpl applyingRules;
    /**
     * Maps elements to their candidate rules; it is filled by buildApplyingRules and queried by
     * getElementCssObject and onElementRenamed.
     */
    private final RuleIndex ruleCache = new ElementRuleCache(false);

    /**
     * Scratch set shared by every invalidation handler. Each handler asserts that it is empty on
     * entry, and notifyChangedElements empties it, so handlers must finish before another one
     * starts.
     */
    private final Set pendingElements = new ObjectSet();

    // Selectors that are dependent on context.
    private SelectorStyleList contextSelectors;

    // Context-dependent selectors that are dependent on character data.
    private SelectorStyleList characterDataSelectors;

    // Selectors that contain relationship combinators.
    private final RuleIndex relationshipIndex = new RelationshipIndex(true);

    // Attribute selectors that are not relationship selectors.
    private final AttributeIndex attributeIndex = new AttributeIndex(false);

    // Relationship selectors with attributes.
    private final AttributeIndex attributedRelationshipIndex = new AttributeIndex(true);

    // DOM mutation listeners registered on the attached document.
    private final MutationListener[] mutationListeners = new MutationListener[] {
        new NodeInsertedListener(), new NodeRemovedListener(), new NameChangedListener(),
        new CharacterDataListener(), new AttrModifiedListener()
    };

    // Style overrides, applied above all style sheets.
    private final List styleOverrides = new ArrayList();

    // Declarations of style overrides win over every style sheet and the style attribute.
    private static final SpecificityImpl OVERRIDE_SPECIFICITY = new SpecificityImpl(Integer.MAX_VALUE);

    // Listener that is notified when style sheets change.
    private final StyleChangeHandler styleChangeHandler = new StyleChangeHandler();

    /**
     * Utillity method to initialize listeners.
     */
    private final void initListeners() {
        // A change in any of these lists reaches onStyleChanged through styleChangeHandler; the
        // document's own sheet list is registered separately in setDocument.
        userAgentSheets.addStyleChangeListener(styleChangeHandler);
        overrideSheets.addStyleChangeListener(styleChangeHandler);
        addedSheets.addStyleChangeListener(styleChangeHandler);
    }

    /**
     * Default StyleEngine constructor. It does not attach itself to
     * an XML document.
     */
    public StyleEngine() {
        // Listeners are registered even without a document, so sheet edits made before attaching
        // still reach onStyleChanged.
        initListeners();
    }

    /**
     * Same as the default constructor followed by attachDocument.
     */
    public StyleEngine(ValidatingDocument document) {
        initListeners();
        attachDocument(document);
    }

    /**
     * Attaches the specified document to this style engine.
     *
     * @param document The document to be attached.
     * @return The document that was attached to this style engine.
     */
    public final ValidatingDocument attachDocument(ValidatingDocument document) {
        // The document must not be null, since it is dereferenced before setDocument. It gets this
        // engine as its default view before the mutation listeners are hooked up.
        document.setDefaultViewInstance(this);
        setDocument(document);
        return document;
    }

    /**
     * Returns the document attached to this style engine.
     *
     * @return The attached document.
     */
    public final DocumentView getDocument() {
        // Null until a document is attached, and again after detachDocument.
        return document;
    }

    /**
     * Returns the added style sheets of this style engine.
     *
     * @return The added style sheets.
     */
    public final com.dallator.css.dom.CSSObject getCssObject() {
        // Returns the added-sheet list itself, not the merged rule list that getRootCssObject
        // builds.
        return addedSheets;
    }

    /**
     * Parses a style sheet and returns the corresponding object model.
     *
     * @param source The source of the style sheet.
     *
     * @return The style sheet.
     *
     * @throws IOException If an error occurs while reading the style sheet
     *                     data.
     */
    public final CSSStyleSheetImpl parseStyleSheet3(InputSource source) throws IOException {
        // The currently attached document is handed to the parser together with the source.
        return (CSSStyleSheetImpl) getParser().parseStyleSheet(source, (Node) getDocument());
    }

    /**
     * @return The document's style sheet list.
     */
    public final CSSStyleSheetListImpl getDocumentStyleSheets() {
        // Null when no document is attached; buildApplyingRules checks for this before merging
        // document sheets.
        return document != null
            ? (CSSStyleSheetListImpl) document.getStyleSheets()
            : null;
    }

    /**
     * @return The style sheets in this style engine
     */
    public final CSSStyleSheetListImpl getAddedSheets() {
        return addedSheets;
    }

    /**
     * Adds a style sheet to this style engine.
     *
     * @param styleSheet The style sheet to be added
     */
    public final void addAddedSheet(CSSStyleSheetImpl styleSheet) {
        // The merged rules are rebuilt from the lists only after applyingRules has been reset,
        // through onStyleChanged, updatePrintMedia or clearStyleSheets.
        addedSheets.add(styleSheet);
    }

    /**
     * Removes the given style sheet from this style engine.
     *
     * @param styleSheet The style sheet to be removed
     */
    public final void removeAddedSheet(CSSStyleSheetImpl styleSheet) {
        addedSheets.delete(styleSheet);
    }

    /**
     * @return The override style sheets in this style engine
     */
    public final CSSStyleSheetListImpl getOverrideSheets() {
        return overrideSheets;
    }

    /**
     * Adds a style sheet to the overriding style sheets in this style engine.
     *
     * @param styleSheet The override style sheet to be added
     */
    public final void addOverrideSheet(CSSStyleSheetImpl styleSheet) {
        overrideSheets.add(styleSheet);
    }

    /**
     * Removes the given style sheet from the overriding style sheets.
     *
     * @param styleSheet The style sheet to be removed
     */
    public final void removeOverrideSheet(CSSStyleSheetImpl styleSheet) {
        overrideSheets.delete(styleSheet);
    }

    /**
     * @return The user agent's style sheets in this style engine
     */
    public final CSSStyleSheetListImpl getUserAgentSheets() {
        return userAgentSheets;
    }

    /**
     * Adds a style sheets to the user agent's style sheets in this style engine.
     *
     * @param styleSheet The user agent's style sheets to be added
     */
    public final void addUserAgentSheet(CSSStyleSheetImpl styleSheet) {
        userAgentSheets.add(styleSheet);
    }

    /**
     * Removes the given style sheet from the user agent's style sheets.
     *
     * @param styleSheet The style sheet to be removed
     */
    public final void removeUserAgentSheet(CSSStyleSheetImpl styleSheet) {
        userAgentSheets.delete(styleSheet);
    }

    /**
     * Clears all style sheets and associated data from this style engine. If
     * a document is attached, removes it.
     */
    public void clearStyleSheets() {
        addedSheets.clear();
        overrideSheets.clear();
        userAgentSheets.clear();
        // Resets applyingRules and the selector indexes, so the next lookup rebuilds them from the
        // now-empty lists.
        clearCaches();
        // Detaching also unregisters the mutation listeners and drops the cached element styles.
        detachDocument();
    }

    private final String[] findMetadata(String name) {
        // Queries getBoundValue with the attached document and the property name.
        return getPropertyValues(document, name);
    }

    /**
     * Returns the values bound to <code>-ro-title</code> for the
     * document being styled.
     *
     * @return The document's titles.
     */
    public final String[] getTitles() {
        // Each metadata accessor simply passes a fixed property name to findMetadata.
        return findMetadata("-ro-title");
    }

    /**
     * Returns the values bound to <code>-ro-author</code> for the
     * document being styled.
     *
     * @return The document's authors.
     */
    public final String[] getAuthors() {
        return findMetadata("-ro-author");
    }

    /**
     * Returns the values bound to <code>-ro-subject</code> for the
     * document being styled.
     *
     * @return The document's subjects.
     */
    public final String[] getSubjects() {
        return findMetadata("-ro-subject");
    }

    /**
     * Returns the values bound to <code>-ro-keywords</code> for the
     * document being styled.
     *
     * @return The document's keywords.
     */
    public final String[] getKeywords() {
        return findMetadata("-ro-keywords");
    }

    // ------------------------- Styled document ------------------------------

    /**
     * Returns the computed style of the element for the pseudo class combination; an empty
     * combination stands for the element itself.
     */
    private ComputedCSSStyleDeclaration lookupStyle(Element elt, PseudoClassCombination pseudoClass) {
        return resolveElementStyle(elt,
            (pseudoClass == null || pseudoClass.isEmpty()) ? null : pseudoClass);
    }

    /**
     * @return the attached document, or null
     */
    public final ValidatingDocument getStyledDocument() {
        return document;
    }

    /**
     * @return the computed style of the node, as getComputedStyle2
     */
    public ComputedCSSStyleDeclaration getComputedStyle(Node node) {
        return getComputedStyle2(node);
    }

    /**
     * @return the computed property of the node, as getProperty
     */
    public NonOMProperty getBaseProperty(Node node, String propertyName) {
        return getProperty(node, propertyName);
    }

    /**
     * @return the language of the element, as getElementLanguage
     */
    public String getLanguage(Element element) {
        return getElementLanguage(element);
    }

    /**
     * @return the document's own style sheets, or null when no document is attached
     */
    public CSSStyleSheetListImpl getAuthorStyleSheets() {
        return getDocumentStyleSheets();
    }

    public CSSStyleSheetListImpl getUserAgentStylesheets() {
        return userAgentSheets;
    }

    /**
     * The user style sheets are the added sheets.
     */
    public CSSStyleSheetListImpl getUserStylesheets() {
        return addedSheets;
    }

    /**
     * The important user style sheets are the override sheets, merged after the document's own.
     */
    public CSSStyleSheetListImpl getUserImportantStylesheets() {
        return overrideSheets;
    }

    public void addUserAgentStyleSheet(CSSStyleSheetImpl styleSheet) {
        addUserAgentSheet(styleSheet);
    }

    public void removeUserAgentStyleSheet(CSSStyleSheetImpl styleSheet) {
        removeUserAgentSheet(styleSheet);
    }

    public void addUserStyleSheet(CSSStyleSheetImpl styleSheet) {
        addAddedSheet(styleSheet);
    }

    public void removeUserStyleSheet(CSSStyleSheetImpl styleSheet) {
        removeAddedSheet(styleSheet);
    }

    public void addUserImportantStyleSheet(CSSStyleSheetImpl styleSheet) {
        addOverrideSheet(styleSheet);
    }

    /**
     * Adds a sheet to the user style sheets.
     */
    public void addStyleSheet(CSSStyleSheetImpl styleSheet) {
        addAddedSheet(styleSheet);
    }

    public void removeStyleSheet(CSSStyleSheetImpl styleSheet) {
        removeAddedSheet(styleSheet);
    }

    /**
     * Parses the style sheet at the URL; its href is set to the URL.
     */
    public CSSStyleSheetImpl parseStyleSheet(String url) throws IOException {
        final CSSStyleSheetImpl sheet = parseStyleSheet3(new InputSource(url));
        if (sheet != null) {
            sheet.setHref(url);
        }
        return sheet;
    }

    /**
     * Puts the override above all style sheets and restyles the document.
     */
    public void addStyleOverride(StyleOverride styleOverride) {
        if (styleOverride != null && !styleOverrides.contains(styleOverride)) {
            styleOverrides.add(styleOverride);
            clearStyleCache();
        }
    }

    public void removeStyleOverride(StyleOverride styleOverride) {
        if (styleOverrides.remove(styleOverride)) {
            clearStyleCache();
        }
    }

    public void notifyStyleChanges() {
        clearStyleCache();
    }

    public void processStyleChanges(Set<Node> nodes) {
        for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
            invalidateNode((Node) iterator.next());
        }
    }

    public void restyle(Node node) {
        invalidateNode(node);
    }

    public void emptyCache(Document doc) {
        invalidateNode(doc);
    }

    /**
     * Sets the value that applicationValue() functions with the key read.
     */
    public void setApplicationProperty(String key, Object value) {
        setAttribute(key, value);
    }

    /**
     * Sets the layout mode, which becomes the media acceptor.
     */
    public void setMode(StyleMode mode) {
        setMediaAcceptor(mode);
    }

    /**
     * @return true when the media acceptor accepts paged media
     */
    public boolean isPagedMedia() {
        return getMediaAcceptor().acceptMediaType(com.dallator.css.MediaAcceptor.PAGED_MEDIATYPE);
    }

    /**
     * The candidate rules of an element with the declarations of the style overrides on top.
     */
    private final class OverriddenRules implements CSSObject {

        private final CSSObject rules;

        OverriddenRules(CSSObject rules) {
            this.rules = rules;
        }

        public ComputedCSSStyleDeclaration getStyle(ComputedCSSStyleDeclaration dst, Element current,
                                                    PseudoClassCombination pcc, com.dallator.css.CSSConfiguration cfg,
                                                    com.dallator.css.MediaAcceptor acceptor, String language) {
            ComputedCSSStyleDeclaration result = rules.getStyle(dst, current, pcc, cfg, acceptor, language);
            for (int index = 0; index < styleOverrides.size(); ++index) {
                final CSSStyleDeclarationImpl declaration =
                    ((StyleOverride) styleOverrides.get(index)).getOverrideStyle(current, pcc);
                if (declaration != null) {
                    if (result == null) {
                        result = new ComputedCSSStyleDeclaration();
                    }
                    result.addStyleFromSpecificity(declaration, OVERRIDE_SPECIFICITY, current);
                }
            }
            return result;
        }

        public CSSNonOMRuleListImpl getApplyingRules(CSSNonOMRuleListImpl dst, com.dallator.css.CSSConfiguration cfg,
                                                     com.dallator.css.MediaAcceptor acceptor) {
            return rules.getApplyingRules(dst, cfg, acceptor);
        }

        public Map getPageStyles(Map dst, com.dallator.css.CSSConfiguration cfg, com.dallator.css.MediaAcceptor acceptor) {
            return rules.getPageStyles(dst, cfg, acceptor);
        }
    }

    // ------------------------- Internal definitions ------------------------

    /**
     * Returns the computed style of the specified element for the
     * specified pseudo class.
     *
     * @param elt The element being styled.
     * @param pseudoClass Specifies the pseudo class to be styled
     *
     * @return The computed style.
     */
    public final CSSStyleDeclaration getComputedStyle(Element elt,
                                                 String pseudoClass) {
        // A fresh PseudoClassCombination is built on every call, so cache hits in
        // computeElementStyle depend on its equals and hashCode, because it serves as a HashMap
        // key.
        return lookupStyle(elt, new PseudoClassCombination(pseudoClass));
    }

    // Overrides...

    /**
     * {@inheritDoc}
     */
    protected MediaAcceptorHolder getAttrListener() {
        // The tracker doubles as the superclass's attribute listener, so attribute notifications
        // and the record of tracked elements share one object.
        return elementTracker;
    }

    /**
     * Returns the computed style value of the specified pseudo-class'
     * target element, caching the result.
     *
     * @param target The element being styled
     * @param pseudoClass The pseudo-class being styled against the target
     *
     * @return A style declaration
     */
    ComputedCSSStyleDeclaration computeElementStyle(Element target, PseudoClassCombination pseudoClass) {
        // Pop first level of lookup...
        Map elementPseudoClasses = null;
        // Two-level cache: element to a small map, and then pseudo-class combination to style. The
        // outer map is weak, so entries go away with their elements.
        ComputedCSSStyleDeclaration result = null;
        // The outer map is created lazily on the first lookup; clearStyleCache later empties it
        // but keeps the instance.
        if (elementStyles == null) {
            elementStyles = new WeakHashMap();
        } else {
            elementPseudoClasses = (Map) elementStyles.get(target);
        }

        // On a first visit to an element, an empty inner map sized for a few pseudo-classes is
        // stored before the style is computed.
        if (elementPseudoClasses == null) {
            elementPseudoClasses = new HashMap(4);
            elementStyles.put(target, elementPseudoClasses);
        } else {
            result = (ComputedCSSStyleDeclaration) elementPseudoClasses.get(pseudoClass);
        }

        // Only a miss reaches the superclass. For example, the first call for element E with
        // combination C creates both maps and stores the computed style under C, and the second
        // call returns it directly. A null result is stored as well, but because get then returns
        // null, the next call computes it again.
        if (result == null) {
            result = super.computeElementStyle(target, pseudoClass);
            elementPseudoClasses.put(pseudoClass, result);
        }

        return result;
    }

    /**
     * Never computes anything; it reads only the cache. A null node yields the initial default
     * style. A non-element node takes the inherited part of its parent's style, found by walking
     * up recursively. An element yields its own cached entry under the null key. For a text node
     * inside element P whose style S is cached, this returns S.getInheritedStyle().
     */
    private final ComputedCSSStyleDeclaration findInheritedStyle(Node target) {
        if (target == null) {
            return ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE;
        }

        if (target.getNodeType() != Node.ELEMENT_NODE) {
            ComputedCSSStyleDeclaration parentStyle = findInheritedStyle(target.getParentNode());
            // Null propagates when no ancestor element has a cached style.
            return parentStyle != null ? parentStyle.getInheritedStyle() : null;
        } else if (elementStyles != null) {
            final Map elementPseudoClasses = (Map) elementStyles.get(target);
            if (elementPseudoClasses != null) {
                // The null key holds the element's style with no pseudo-class applied.
                return (ComputedCSSStyleDeclaration) elementPseudoClasses.get(null);
            }
        }

        // Reached for an element with no cached entry, or when nothing has been cached yet.
        return null;
    }

    /**
     * Cached in styleMap until clearStyleCache resets it. If the superclass returns null, an empty
     * map is substituted, so that later calls do not query it again.
     */
    Map getPageStyles() {
        if (styleMap == null) {
            styleMap = super.getPageStyles();
            if (styleMap == null) {
                styleMap = new HashMap(1);
            }
        }

        return styleMap;
    }

    /**
     * Passing null detaches the current document and leaves none attached; passing the current
     * document changes nothing.
     */
    private void setDocument(ValidatingDocument doc) {
        if (this.document == doc) // If same, do nothing
            return;

        // If there's an old document, detach from it...
        if (this.document != null) {
            detachDocument();
        }

        if (doc != null) {
            this.document = doc;
            // The configuration is set before anything is indexed, so the attribute indexes see it
            // when rules are next built.
            setConfiguration(doc.getCSSConfiguration());
            // Drops styles computed before this document was attached, so no stale element entries
            // survive.
            clearStyleCache();
            // Register for stuff...
            for (int index = 0; index < mutationListeners.length; ++index) {
                MutationListener listener = mutationListeners[index];
                // Listeners are registered in array order for the capture phase; detachDocument
                // removes them with the same flag, in reverse order.
                this.document.addEventListener(listener.eventType(), listener, true);
            }

            ((CSSStyleSheetListImpl) this.document.getStyleSheets()).addStyleChangeListener(styleChangeHandler);
        }
    }

    /**
     * Unregisters for and drops all cached data associated with
     * currently attached document.
     */
    public void detachDocument() {
        // Safe to call with no document attached; the cached styles are cleared in either case.
        if (document != null) {
            // Removes the listeners in the reverse of their registration order, using the same
            // capture flag, so each removal matches its registration.
            for (int index = mutationListeners.length - 1; index >= 0; --index) {
                MutationListener listener = mutationListeners[index];
                document.removeEventListener(listener.eventType(), listener, true);
            }
            ((CSSStyleSheetListImpl) document.getStyleSheets()).removeStyleChangeListener(styleChangeHandler);
        }
        // Runs while document is still set, so if any styles were cached, a CSSStyleChanged event
        // still reaches the outgoing document. The rule indexes are not reset here;
        // clearStyleSheets calls clearCaches separately.
        clearStyleCache();
        document = null;
    }

    /**
     * Copies the settings of <code>other</code> into this <code>StyleEngine</code>
     * and, if <code>mergeSheets</code> is <code>true</code>, inserts the
     * other's style sheets in front of this engine's.
     *
     * @param other The other style engine to copy from
     * @param container The layout box passed on to the layout step
     * @param mergeSheets Whether to copy the other's style sheets
     */
    public void mergeFrom(StyleEngine other, LayoutBox container, boolean mergeSheets) {
        // Copies attributes, media acceptor and language before layout, so the layout step runs
        // with the other engine's settings.
        this.setAttributes(other.getAttributes());
        this.setMediaAcceptor(other.getMediaAcceptor());
        this.setLanguage(other.getLanguage());
        // Layout runs before any sheets are merged in.
        LayoutSupport.layout(this, container, null);

        if (mergeSheets) { // Copy all sheets from other if mergeSheets
            // Inserting at index 0 places the other engine's sheets ahead of this engine's own in
            // each list, so buildApplyingRules visits them first.
            getUserAgentSheets().insert(other.getUserAgentSheets(), 0);
            getAddedSheets().insert(other.getAddedSheets(), 0);
            getOverrideSheets().insert(other.getOverrideSheets(), 0);
            // Requires both engines to have an attached document when mergeSheets is true, since
            // getDocumentStyleSheets returns null otherwise.
            getDocumentStyleSheets().insert(other.getDocumentStyleSheets(), 0);
        }
    }

    /**
     * Sets the style configuration object associated with
     * this engine and its attribute indexes.
     */
    public void setConfiguration(StyleRule config) {
        // Both attribute indexes receive the configuration before the superclass stores it.
        attributeIndex.setConfiguration(config);
        attributedRelationshipIndex.setConfiguration(config);
        super.setConfiguration(config);
    }

    /**
     * Builds a rule indexes if necessary.
     */
    private void buildApplyingRules() {
        // Only builds when applyingRules is null. Each list's getApplyingRules extends the
        // accumulated list and returns it, so the merge order is user agent, added, document,
        // override.
        if (applyingRules == null) {
            if (userAgentSheets != null) {
                applyingRules = userAgentSheets.getApplyingRules(applyingRules
                        , configuration, getMediaAcceptor());
            }

            if (addedSheets != null) {
                applyingRules = addedSheets.getApplyingRules(applyingRules
                        , configuration, getMediaAcceptor());
            }

            // Add document style sheets
            CSSStyleSheetListImpl documentSheets = getDocumentStyleSheets();
            // Document sheets are skipped when no document is attached.
            if (documentSheets != null) {
                applyingRules = documentSheets.getApplyingRules(applyingRules
                        , configuration, getMediaAcceptor());
            }

            if (overrideSheets != null) {
                applyingRules = overrideSheets.getApplyingRules(applyingRules
                        , configuration, getMediaAcceptor());
            }

            // Build up the selector indexes...
            if (applyingRules != null) {
                // The indexes are rebuilt from the merged rules, and clearCaches resets them
                // together.
                ruleCache.indexRules(applyingRules);
                contextSelectors = collectSelectorsFromRules(applyingRules, contextFilter);
                // Character data selectors are drawn from contextSelectors rather than from all
                // rules.
                characterDataSelectors = collectSelectorsFromList(contextSelectors,
                                                                  null,
                                                                  characterDataFilter);
                relationshipIndex.indexSelectors(collectSelectorsFromRules(applyingRules, relationshipFilter));

                // Get attribute selectors and split off those which are both
                // attributes and relationships...
                SelectorStyleList attributes = collectSelectorsFromRules(applyingRules,
                                                                         attributeFilter);
                // Attribute selectors that also have a relationship are split off here.
                SelectorStyleList attRels = collectSelectorsFromList(attributes,
                                                                     null,
                                                                     attributedRelationshipFilter);
                if (attributes != null) {
                    // After removal, each attribute selector lives in exactly one of the two
                    // attribute indexes. For example, an attribute selector with a combinator ends
                    // up only in attributedRelationshipIndex.
                    attributes.removeSelectors(attRels);
                    attributeIndex.addSelectors(attributes);
                }
                attributedRelationshipIndex.addSelectors(attRels);
            } else {
                // With no sheets at all an empty list is stored, so applyingRules is non-null and
                // the rules are not rebuilt on every lookup.
                applyingRules = new CSSNonOMRuleListImpl();
            }
        }
    }

    /**
     * Clears selector indexes and cached elements in rule cache,
     * forcing re-caching on next call to <code>getRootCssObject()</code>.
     *
     * @see #getRootCssObject()
     */
    private void clearCaches() {
        // Clear applying rules and selector indexes:
        applyingRules = null;
        // Resetting applyingRules is what makes getRootCssObject and getElementCssObject rebuild.
        // Cached element styles are left to clearStyleCache.
        ruleCache.clear();
        contextSelectors = null;
        characterDataSelectors = null;
        relationshipIndex.clear();
        attributeIndex.clear();
        attributedRelationshipIndex.clear();
    }

    // ---------------------- Style invalidation listeners ---------------------

    void onAttributeChanged(String attrName) {
        assert pendingElements.isEmpty();
        // The tracker adds the elements whose styles depend on this attribute into
        // pendingElements, and notifyChangedElements empties the set again.
        notifyChangedElements(elementTracker.collectForAttribute(attrName, pendingElements));
    }

    private class StyleChangeHandler implements StyleChangeListener {
        public void styleChanged(StyleChangeEvent changeEvent) {
            // Forwards sheet-list changes from all registered lists to the engine.
            StyleEngine.this.onStyleChanged(changeEvent);
        }
    }

    void onStyleChanged(StyleChangeEvent changeEvent) {
        // Two mutation types are ignored; every other type rebuilds the rules and drops all cached
        // styles.
        switch (changeEvent.getMutationType()) {
        case StyleChangeEvent.UNKNOWN_CHANGE:
        case StyleChangeEvent.DESCRIPTION_CHANGED:
            break;
        default:
            updatePrintMedia();     // Also calls clearStyleCache()
            break;
        }
    }

    void updatePrintMedia() {
        // The rules are reset before the superclass runs, and cached styles are dropped only
        // afterwards, so nothing computed in between survives.
        clearCaches();
        super.updatePrintMedia();
        // Clear all cached style information...
        clearStyleCache();
    }

    CSSObject getElementCssObject(Element elt) {
        // The rule cache is only filled by buildApplyingRules, so it has to run before the lookup.
        if (applyingRules == null) {
            // Ensure that the rule set table has been updated...
            getRootCssObject(); // Note: invokes buildApplyingRules()
        }

        final CSSObject rules = ruleCache.rulesFor(elt);
        return styleOverrides.isEmpty() ? rules : new OverriddenRules(rules);
    }

    CSSObject getRootCssObject() {
        // The merged list becomes cssObject before the superclass returns it, so the superclass
        // always sees the current rules.
        if (applyingRules == null) {
            buildApplyingRules();
            this.cssObject = applyingRules;
        }
        return super.getRootCssObject();
    }

    /**
     * Invalidates the style for the specified XML <code>Node</code> and
     * its descendants.
     *
     * @param node The node being invalidated.
     */
    public void invalidateNode(Node node) {
        // A null node is ignored.
        if (node == null) {
            return;
        }

        // Text, attribute and other nodes fall to the default branch; documents and fragments are
        // handled separately.
        switch (node.getNodeType()) {
        default:
            // Invalidate the nearest element, starting at the node itself
            for (; node != null; node = node.getParentNode()) {
                // Walks up to the nearest element. For a text node inside P, this notifies on P.
                // Elements of another document only have their cache dropped, while elements of
                // the attached document also get a CSSStyleChanged event.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    if (node.getOwnerDocument() != document) {
                        invalidateElement((ElementImpl) node);
                    } else {
                        notifyStyleChanged((ElementImpl) node);
                    }
                    return; // Skip the rest at this point...
                }
                // Continue for any parents that are not elements...
            }
            // Reached only when no element lies on the ancestor chain.
            break;
        case Node.DOCUMENT_NODE:
            // Invalidating the attached document drops every cached style at once; another
            // document only invalidates its root element's subtree.
            if (node == document) {
                clearStyleCache();
                return;
            } else {
                invalidateElement(((Document) node).getDocumentElement());
            }
            break;
        case Node.DOCUMENT_FRAGMENT_NODE:
            // Try to do it elementwise, recursively.
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                invalidateNode(child);
            }
            break;
        }
    }

    /**
     * Just clears the style cache. This does not clear the cached style
     * sheets.
     */
    public void clearStyleCache() {
        // Clear the page's style information...
        if (styleMap != null) {
            // Page styles are recomputed lazily by the next getPageStyles call.
            styleMap = null;
        }

        // The event is dispatched only when styles had actually been cached, so repeated clears
        // stay quiet.
        if (elementStyles != null && !elementStyles.isEmpty()) {
            // Tracked elements describe the cached styles, so the tracker is emptied together with
            // the cache.
            elementTracker.clear(); // No cached elements...

            elementStyles.clear();

            if (document != null) {
                // A single event goes to the document itself with no inherited style, unlike the
                // per-element events in notifyChangedElements.
                ElementEvent event = (ElementEvent) document.createEvent("CSSStyleChangedEvent");
                event.initStyleEvent("CSSStyleChanged",
                                          true, false, this, 0);
                event.setInheritedStyle(null);
                document.dispatchEvent(event);
            }
        }
    }

    private final void invalidateElement(Element element) {
        // Nothing has been cached yet, so there is nothing to drop.
        if (elementStyles == null) {
            return;
        }

        removeElementStyle(element);
    }

    private void removeElementStyle(Element element) {
        // Drops the element's cached styles and tracking, then does the same for each child
        // element recursively. Recursion depth equals the subtree depth, and non-element children
        // are skipped.
        elementStyles.remove(element);
        elementTracker.untrack(element);

        Node child = element.getFirstChild();
        while (child != null) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                removeElementStyle((Element) child);
            }
            child = child.getNextSibling();
        }
    }

    // ----------------------- Selector collecting structures ---------------------

    private static SelectorStyleList collectSelectorsFromRules(CSSNonOMRuleListImpl rules,
                                                               SelectorFilter selectorFilter) {
        // Returns null when there are no rules, or when no selector passes the filter, so callers
        // must accept a null list.
        if (rules == null) {
            return null;
        }
        SelectorStyleList list = null;

        final int ruleCount = rules.getLength();
        for (int index = 0; index < ruleCount; ++index) {
            final CSSRule rule = rules.item(index);
            final short ruleType = rule.getType();
            // 1: style rule
            if (ruleType == CSSRule.STYLE_RULE) {
                // Selectors from successive style rules are appended into the same list.
                SelectorList selectors  = ((CSSStyleRuleImpl) rule).getSelectorList();
                list = collectSelectorsFromList(selectors, list, selectorFilter);
            }
        }
        return list;
    }

    private static SelectorStyleList collectSelectorsFromList(SelectorList selectors, SelectorStyleList list,
                                                              SelectorFilter selectorFilter) {
        // Returns the given list unchanged when there are no selectors, or when none pass the
        // filter; the list is created only for the first match.
        if (selectors == null) {
            return list;
        }
        final int selectorCount = selectors.getLength();
        for (int selectorIndex = 0; selectorIndex < selectorCount; ++selectorIndex) {
            ExtendedSimpleSelector s = (ExtendedSimpleSelector) selectors.item(selectorIndex);
            if (selectorFilter.matches(s)) {
                if (list == null) {
                    list = new SelectorStyleList();
                }
                list.add(s);
            }
        }
        return list;
    }

    // -------------------------- Source data lookups -------------------------

    private boolean matchesAttributeMutation(MutationEvent changed) {
        // Look for selectors matching against name...
        SelectorStyleList selectors = attributeIndex.selectorsFor(ModificationData.changedAttribute(changed));
        // Looks up only the selectors indexed under the changed attribute's name, and stops at the
        // first one that reports a style change.
        if (selectors != null) {
            final int selectorCount = selectors.getLength();
            if (selectorCount > 0) {
                // Calculate the language only if we need it...
                final String language = getLanguage();
                for (int index = 0; index < selectorCount; ++index) {
                    ExtendedSimpleSelector selector = (ExtendedSimpleSelector) selectors.item(index);
                    if (selector.changedStyleByAttributeMutation(changed, configuration, language)) {
                        return true; // Just return the first time we find a changed rule..
                    }
                }
            }
        }

        return false;
    }

    /**
     * Every selector adds the elements it considers restyled into appliedTo, and the same set is
     * returned, so calls can be chained on one set.
     */
    private final Set applyStyleMutations(SelectorStyleList selectors, MutationEvent changed,
                                          Set appliedTo) {
        if (selectors != null) {
            final int selectorCount = selectors.getLength();
            if (selectorCount > 0) {
                final String language = getLanguage();
                for (int index = 0; index < selectorCount; ++index) {
                    ExtendedSimpleSelector selector = (ExtendedSimpleSelector) selectors.item(index);
                    selector.changedStylesByMutation(changed, configuration, language, appliedTo);
                }
            }
        }

        return appliedTo;
    }

    // Collect possibly changed elements for relationship selectors indexed
    // under the given name into elements:
    private final Set collectNameChanges(ElementNameChangedEvent changed, String name, Set elements) {
        // The name is lowercased before lookup, so "Item" and "item" reach the same index entry.
        return applyStyleMutations(relationshipIndex.selectorsFor(name.toLowerCase()), changed, elements);
    }

    // Collect possibly changed elements for attributed relationship selectors:
    private final Set collectAttributeChanges(MutationEvent changed, Set elements) {
        // Looks up selectors in attributedRelationshipIndex under the changed attribute's name.
        return applyStyleMutations(attributedRelationshipIndex.selectorsFor(ModificationData.changedAttribute(changed)), changed, elements);
    }

    /**
     * Gathers directly responsible and indirectly affected elements from every selector, and
     * returns their union, or null when nothing was found.
     */
    private final Set collectDomChanges(SelectorStyleList selectors, MutationEvent changed,
                                        String language) {
        if (selectors == null) {
            return null;
        }
        final int selectorCount = selectors.getLength();
        Set responsibleElements = new HashSet(4);
        Set indirectlyAffected = new HashSet(4);
        Set result = null;
        Set indirect = null;
        for (int index = 0; index < selectorCount; ++index) {
            ExtendedSimpleSelector selector = (ExtendedSimpleSelector) selectors.item(index);
            selector.changedStylesByDomMutation(changed, configuration, language, responsibleElements, indirectlyAffected);
            if (!responsibleElements.isEmpty()) {
                if (result == null) {
                    // The filled scratch set becomes the result and a fresh one is allocated, so
                    // the next selector's clear() cannot wipe the result. For example, selector A
                    // reports {x} and selector B reports {y}: the result is {x} with y added.
                    result = responsibleElements;
                    responsibleElements = new HashSet(4);
                } else {
                    result.addAll(responsibleElements);
                    responsibleElements.clear();
                }
            }
            if (!indirectlyAffected.isEmpty()) {
                if (indirect == null) {
                    // The same hand-off as above is used for the indirect set.
                    indirect = indirectlyAffected;
                    indirectlyAffected = new HashSet(4);
                } else {
                    indirect.addAll(indirectlyAffected);
                    indirectlyAffected.clear();
                }
            }
        }
        if (result != null) {
            if (indirect != null) {
                // Indirectly affected elements are merged into the direct result.
                result.addAll(indirect);
            }
            return result; // Will include other results.
        }
        // Only indirect elements were found, or none at all, in which case this is null.
        return indirect;
    }

    private Set collectDomChangesInto(SelectorStyleList selectors, MutationEvent changed,
                                      Set elements, String language) {
        assert changed != null;
        // A null result leaves the given set unchanged.
        Set changes = collectDomChanges(selectors, changed, language);
        if (changes != null) {
            elements.addAll(changes);
        }
        return elements;
    }

    /**
     * Walks each element's ancestor chain. If an ancestor is in the set, the element goes. If the
     * chain reaches null without passing a non-element node, the element goes too. Reaching a
     * non-element node first keeps it. For example, given body, a p under body and a detached
     * span: p is dropped because body is its ancestor, span is dropped because its chain ends in
     * null, and body stays because its chain reaches the document.
     */
    private static Set pruneDescendants(Set elements) {
        // Removes all elements that are descendants of other elements in the
        // set, as well as elements whose ancestor chain ends without reaching
        // a non-element node.
        assert elements != null;
        int setSize = elements.size();
        // Sets of zero or one element are returned untouched.
        if (setSize > 1) {
            Iterator iterator = elements.iterator();
            do {
                Node element = (Node) iterator.next();
                assert element.getNodeType() == Node.ELEMENT_NODE;
                Node parent = element;   // lookahead...
                boolean iterationDone = false;
                do {
                    parent = parent.getParentNode();
                    // The chain ran out through elements only, so the element is not under a
                    // document or a fragment.
                    if (parent == null) {
                        iterator.remove();
                        --setSize;
                        iterationDone = true;
                    } else if (parent.getNodeType() != Node.ELEMENT_NODE) {
                        iterationDone = true;
                    } else if (elements.contains(parent)) {
                        iterator.remove(); // Found an affected ancestor in the set... remove element from set.
                        --setSize;
                        iterationDone = true;
                    }
                } while (!iterationDone);
            } while (iterator.hasNext() && setSize > 1);
            return elements;
        } else {
            return elements;
        }
    }

    // Invalidates the element and notifies listeners that its style changed...
    private void notifyStyleChanged(ElementImpl affected) {
        assert affected != null;
        if (affected != null) {
            // The inherited style is read before invalidateElement, because findInheritedStyle
            // only reads the cache that invalidateElement removes. The document must be attached
            // to create the event.
            ElementEvent event = (ElementEvent) document.createEvent("CSSStyleChangedEvent");
            event.initStyleEvent("CSSStyleChanged",
                                      true, false, this, 0);
            event.setInheritedStyle(findInheritedStyle(affected));
            invalidateElement(affected);
            affected.dispatchEvent(event);

        }
    }

    /**
     * Invalidates the styles of all affected elements and their descendants
     * and notifies listeners of the affected elements.
     */
    private void notifyChangedElements(Set affected) {
        // Pruning guarantees that no element in the set is an ancestor of another, so invalidating
        // one element never removes another element's cache entry before its inherited style is
        // read.
        assert affected != null;
        // Trim elements that are descendants of other elements in the set.
        pruneDescendants(affected);

        if (!affected.isEmpty()) {
            if (affected.size() <= 1) {  // This case is optimized for a next():
                final Iterator iterator = affected.iterator();
                if (iterator.hasNext()) {
                    final ElementImpl element = (ElementImpl) iterator.next();
                    // Removing the element leaves the set empty, which the final assertion and the
                    // next handler's entry assertion rely on.
                    iterator.remove();
                    notifyStyleChanged(element);
                }
            } else {
                // The set is copied and cleared, so pendingElements is already empty while
                // listeners run.
                ElementImpl[] elements = (ElementImpl[]) affected.toArray(EMPTY_ELEMENTS);
                final int affectedCount = elements.length;
                affected.clear();
                if (affectedCount >= 1) {
                    ComputedCSSStyleDeclaration[] inheritedStyles = new ComputedCSSStyleDeclaration[affectedCount];
                    // Look up inherited styles before invalidating:
                    int index = affectedCount;
                    // Walks back to front, reading each inherited style just before dropping that
                    // element's cache. With three elements the order is index 2, then 1, then 0,
                    // leaving index at 0.
                    while (index > 0) {
                        --index;
                        ElementImpl affectedElement = elements[index];
                        inheritedStyles[index] = findInheritedStyle(affectedElement);
                        invalidateElement(affectedElement);
                    }
                    assert index == 0;
                    // Notify affected...
                    ElementEvent event = (ElementEvent) document.createEvent("CSSStyleChangedEvent");
                    // One event object is reused for every element; only its inherited style
                    // changes between dispatches, which run front to back.
                    event.initStyleEvent("CSSStyleChanged",
                                              true, false, this, 0);
                    do { // index < affectedCount
                        event.setInheritedStyle(inheritedStyles[index]);
                        elements[index].dispatchEvent(event);
                    } while (++index < affectedCount);

                }
            }
        }

        assert affected.isEmpty();
    }

    private void invalidateForMutation(MutationEvent changed) {
        assert pendingElements.isEmpty();
        // Insertions and removals of elements re-evaluate all context selectors.
        notifyChangedElements(collectDomChangesInto(contextSelectors, changed, pendingElements, getLanguage()));
    }

    // Character data selectors are only evaluated if characterDataChanged is set;
    // the affected ancestor of the source is added in any case.
    private void invalidateForNodeMutation(Node source, MutationEvent changed,
                                           boolean characterDataChanged) {
        assert pendingElements.isEmpty();
        // Without a change in character data, only the nearest affected ancestor of the source is
        // added.
        Set affectedElements = pendingElements;
        if (characterDataChanged) {
            affectedElements = collectDomChangesInto(characterDataSelectors, changed, pendingElements, getLanguage());
        }
        notifyChangedElements(addAffectedElement(source, affectedElements));
    }

    // Adds the topmost affected ancestor-or-self element of the source, if any
    private final Set addAffectedElement(Node source, Set affectedElements) {
        // With nothing tracked, no ancestor can qualify, so the set is returned as given.
        if (elementTracker.isTracking()) {
            assert source != null;
            // A text source is replaced by its parent element.
            if (source.getNodeType() != Node.ELEMENT_NODE) {
                source = source.getParentNode();
            }
            assert source != null && source.getNodeType() == Node.ELEMENT_NODE;
            if (source != null && source.getNodeType() == Node.ELEMENT_NODE) {
                Element affected = findAffectedAncestor((Element) source, affectedElements);
                if (affected != null) {
                    affectedElements.add(affected);
                }
            }
        }
        // All done...
        return affectedElements;
    }

    // Returns the topmost ancestor-or-self that is in the set or tracked, or null
    private final Element findAffectedAncestor(Element target, Set affectedElements) {
        // Recurses to the root first, so the topmost qualifying ancestor wins. In html > body > p,
        // with body tracked and p in the set, body is returned. Recursion depth equals the element
        // depth.
        Node parent = target.getParentNode();
        if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
            Element startElement = findAffectedAncestor((Element) parent, affectedElements);
            if (startElement != null) {
                return startElement;
            }
        }

        return affectedElements.contains(target) || elementTracker.isTracked(target) ? target : null;
    }

    void onNodeInserted(MutationEvent changed) {
        final Node target = ModificationData.insertedNode(changed);
        // An inserted element may carry cached styles from an earlier position, so its subtree is
        // dropped before the context selectors run.
        if (target.getNodeType() == Node.ELEMENT_NODE) {
            invalidateElement((Element) target);
            invalidateForMutation(changed);
        } else if (DomUtils.isTextOrCDATA(target)) {
            // Character data selectors are only evaluated if the inserted node is not empty whitespace:
            invalidateForNodeMutation(target, changed, !PseudoClassConditionImpl.isEmptyWhiteSpace(target));
        }
    }

    void onNodeRemoved(MutationEvent changed) {
        // A removed element only triggers the context selectors. For removed text, the event's
        // removed parent serves as the source for locating the affected ancestor.
        final Node target = ModificationData.removedNode(changed);
        if (target.getNodeType() == Node.ELEMENT_NODE) {
            invalidateForMutation(changed);
        } else if (DomUtils.isTextOrCDATA(target)) {
            // Character data selectors are only evaluated if the removed node is not empty whitespace:
            invalidateForNodeMutation(ModificationData.removedParent(changed), changed, !PseudoClassConditionImpl.isEmptyWhiteSpace(target));
        }
    }

    /**
     * Other character data nodes, such as comments, are ignored.
     */
    void onCharacterDataModified(MutationEvent changed) {
        final CharacterData target = (CharacterData) changed.getTarget();
        if (DomUtils.isTextOrCDATA(target)) {
            // Character data selectors run only when the content state of the previous and new
            // values differs; otherwise only the nearest affected ancestor is invalidated.
            final String prev = changed.getPrevValue();
            final String replacement = changed.getNewValue();

            // Character data selectors are only evaluated if the content state changed:
            invalidateForNodeMutation(target,
               changed,
               PseudoClassConditionImpl.pseudoClassContentState(prev) !=
                 PseudoClassConditionImpl.pseudoClassContentState(replacement));
        }
    }

    void onElementRenamed(ElementNameChangedEvent renamed) {
        final Element related = ModificationData.renamedElement(renamed);
        assert pendingElements.isEmpty();  // Ensure pending elements set has been cleared
        // The rename is handled only when the element from ModificationData is the event's related
        // node.
        if (related == renamed.getRelatedNode()) {
            final Set affected = pendingElements;
            // The renamed element itself is affected if the rule cache knows one of the names, or
            // if the tracker marks it as name-dependent.
            if (ruleCache.containsName(related.getNodeName())
                    || ruleCache.containsName(renamed.getPrevNodeName())
                    || elementTracker.isNameDependent(related)) {
                affected.add(related);
            }
            // Relationship selectors indexed under either name may restyle other elements too.
            collectNameChanges(renamed, related.getLocalName(), affected);
            collectNameChanges(renamed, renamed.getPrevNodeName(), affected);
            notifyChangedElements(affected);
        }
    }

    void onAttributeModified(MutationEvent changed) {
        // The tracker collects the elements whose styles depend on this attribute of the owner
        // element and returns the set that collection continues in.
        final Element related = ModificationData.attributeOwnerElement(changed);
        assert pendingElements.isEmpty();  // Ensure pending elements set has been cleared
        final Set affected = pendingElements;
        final Set newRightmost = elementTracker.collectForElementAttribute(related, changed.getAttrName(), affected);
        // The owner is restyled when the attribute is the configured style attribute, or when an
        // attribute selector reports a change.
        if (configuration.isStyleAttribute(ModificationData.changedAttribute(changed))
                || matchesAttributeMutation(changed)) {
            newRightmost.add(related);
        }
        // Attributed relationship selectors can add further elements to the same set before
        // notification.
        collectAttributeChanges(changed, newRightmost);
        notifyChangedElements(newRightmost);
    }

    // Listener for one DOM mutation event type; errors are logged.
    abstract class MutationListener implements EventListener {
        abstract String eventType();
        abstract void handle(MutationEvent event);
        /**
         * Any Throwable, including a ClassCastException from a non-mutation event, is logged and
         * not passed back to the DOM dispatcher.
         */
        public final void handleEvent(Event e) {
            try {
                handle((MutationEvent) e);
            } catch (Throwable th) {
                getLog().throwable(th);
            }
        }
    }

    /**
     * Each subclass pairs an event type name with one handler; setDocument registers every
     * instance under its eventType().
     */
    class NodeInsertedListener extends MutationListener {
        final String eventType() {
            return "DOMNodeInserted";
        }

        final void handle(MutationEvent event) {
            onNodeInserted(event);
        }
    }

    class NodeRemovedListener extends MutationListener {
        final String eventType() {
            return "DOMNodeRemoved";
        }

        final void handle(MutationEvent event) {
            onNodeRemoved(event);
        }
    }

    class NameChangedListener extends MutationListener {
        final String eventType() {
            return "DOMElementNameChanged";
        }

        final void handle(MutationEvent event) {
            // The cast is required because onElementRenamed takes the rename event type.
            onElementRenamed((ElementNameChangedEvent) event);
        }
    }

    class CharacterDataListener extends MutationListener {
        final String eventType() {
            return "DOMCharacterDataModified";
        }

        final void handle(MutationEvent event) {
            onCharacterDataModified(event);
        }
    }

    class AttrModifiedListener extends MutationListener {
        final String eventType() {
            return "DOMAttrModified";
        }

        final void handle(MutationEvent event) {
            onAttributeModified(event);
        }
    }
}
