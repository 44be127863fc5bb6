/*
 * Computes CSS styles for DOM elements and pages from one CSS object, the active configuration,
 * the media acceptor and the language setting. An element style is built in these steps: collect
 * the matching rules, then replace function values such as element(), content(),
 * applicationValue(), attr() and the Attr forms with data from the element or the attribute map,
 * then add the element's own declaration, and finally compute it against the parent's style. The
 * parent's style is resolved recursively up the tree, with no caching. Non-element nodes take what
 * their parent's style passes down. Page styles are fetched on every call, merged from the default
 * page and the unqualified entries into named and first, left and right variants, and then
 * computed. Each setter for media, language, attributes, configuration or page side refreshes the
 * cached print-media flag.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.CSSObject;
import com.dallator.css.dom.CSSPageRuleImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSMarginOrDeclarationImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.Property;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.css.parser.selectors.LangConditionImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.util.Log;
import com.dallator.util.ObjectUtils;
import com.dallator.util.dom.DomUtils;
import com.dallator.util.event.StringProperty;
import com.dallator.util.event.ValueChangeEvent;
import com.dallator.util.event.ValueChangeListener;
import com.dallator.xml.core.model.dom.ValidatingDocument;

import java.awt.Dimension;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValueList;
import org.w3c.dom.css.ElementCSSInlineStyle;

public class StyleResolver {

	/**
	 * Shared by all instances; getPageSize reads its first two items as the page width and height.
	 */
	private final static CSSValueList pageSizes = CSSPageRuleImpl.SIZE_A4;

    //*************************************************************************************************
    // Members
    //*************************************************************************************************

	public static final String linkKeyword = "link";

	/**
	 * Used by computeElementStyle to add rules for the link pseudo class when an element's matched
	 * style carries a -ro-link value.
	 */
	public static final PseudoClassCombination linkCombination = new PseudoClassCombination(linkKeyword);

	/**
	 * Function names below are compared case-insensitively in resolveProperty; both Attr forms
	 * share one branch, and only AttrByUnit converts a plain number to pixels.
	 */
	public static final String attrByUnitKeyword = "AttrByUnit";

	public static final String attrValueKeyword = "AttrValue";

	public static final String elementKeyword = "element";

	public static final String contentKeyword = "content";

	public static final String applicationValueKeyword = "applicationValue";

    public final static boolean enabledFlag = true;


    CSSObject cssObject = null;
    StyleRule configuration = null;

	/**
	 * Decides which page parity is left in isLeftPage: with true, odd pages are left and even
	 * pages are right.
	 */
	private boolean leftPage = true; // default is left page

	private CSSOMParser parser = new CSSOMParser();

	private Log log = new Log();

	private MediaAcceptor mediaAcceptor = MediaTypeAcceptor.DEFAULT_ACCEPTOR;
	/**
	 * Cached answer of the media acceptor for print; updatePrintMedia refreshes it and
	 * isPrintMedia only reads it.
	 */
	private boolean printMedia = false;

	private final StringProperty languageSetting = new StringProperty((String) null);

	/**
	 * Supplies the values for applicationValue() lookups, keyed by the unquoted key text.
	 */
	private HashMap attributes = new HashMap();

    //*************************************************************************************************
    // Construction
    //*************************************************************************************************

	public StyleResolver() {
		// Registered once here, so every language change re-evaluates the print-media flag.
		languageSetting.addChangeListener(new ValueChangeListener(){
			public void valueChanged(ValueChangeEvent evt) {
				updatePrintMedia();
			}
		});

		// Errors from parseStyleSheet2 and parseStyleSheet3 are routed to this resolver's log.
		parser.setErrorHandler(new LogErrorHandler(log));
	}


	public StyleResolver(CSSObject cssObject) {
        // Chains to the default constructor, so the listeners and the error handler exist before
        // the CSS object is stored.
        this();
        this.cssObject = cssObject;
    }

	public boolean isLeftPage(int numPage) {
		// Example with leftPage true: page 1 gives true ^ false = true (left) and page 2 gives
		// true ^ true = false (right); leftPage false swaps both. A negative odd number leaves a
		// remainder of -1, so it still counts as odd.
		return leftPage ^ (numPage % 2 == 0);
	}

    //*************************************************************************************************
    // Getter/Setter
    //*************************************************************************************************


	public boolean getLeftPage() {
		return leftPage;
	}

	public void setLeftPage(boolean leftPage) {
		this.leftPage = leftPage;
		updatePrintMedia();
	}


    public CSSObject getCssObject() {
        return cssObject;
    }

    CSSObject getElementCssObject(Element element) {
        // Returns the one shared CSS object whatever the element; computeElementStyle reads its
        // rules through this method, so a subclass can supply rules per element.
        return cssObject;
    }

    CSSObject getRootCssObject() {
        // getPageStyles reads page rules through this method; a null result makes it return null.
        return cssObject;
    }


    public StyleRule getConfiguration() {
        return configuration;
    }

    public void setConfiguration(StyleRule configuration) {
        // The listener moves from the old configuration to the new one only when the reference
        // differs, so setting the same configuration twice never registers it twice.
        if (this.configuration != configuration) {
            if (this.configuration != null) {
                this.configuration.removeCSSConfigurationChangedListener(configListener);
            }
            this.configuration = configuration;
            if (configuration != null) {
                configuration.addCSSConfigurationChangedListener(configListener);
            }
            updatePrintMedia();
        }
    }


	public Log getLog() {
		return log;
	}

	public CSSOMParser getParser() {
		return parser;
	}


	public CSSStyleSheetImpl parseStyleSheet2(String css) throws IOException {
		return parseStyleSheet3(new InputSource(new StringReader(css)));
	}

	public CSSStyleSheetImpl parseStyleSheet3(InputSource reader) throws IOException {
		return (CSSStyleSheetImpl) getParser().parseStyleSheet(reader);
	}


	public void setAttribute(String key, String value) {
		// Wraps the text in single quotes, e.g. abc becomes 'abc'. A null value is appended as the
		// text null, so this overload always stores a value and never removes a key.
		value = new StringBuffer().append('\'').append(value).append('\'').toString();
		this.setAttribute(key, (Object) value);
	}

	public void setAttribute(String key, Object value) {
		// put and remove both return the previous value, which is then compared with the new one.
		// Storing x over an existing x, or removing an absent key, sends no notification. A null
		// key is ignored and a null value removes the entry.
		if (key != null && !ObjectUtils.equal(value, value != null
				? attributes.put( key, value )
				: attributes.remove(key))
			) {
			onAttributeChanged(key);
		}
	}

	public Object getAttribute(String uri) {
		return uri != null ? attributes.get(uri) : null;
	}

	public HashMap getAttributes() {
		// Returns a shallow copy, so callers can add or remove keys without touching this
		// resolver's map.
		return (HashMap) attributes.clone();
	}

	public void setAttributes(HashMap attributes) {
		// Keeps the caller's map itself, so later edits made through that map show up in
		// applicationValue() lookups without any notification.
		this.attributes = attributes;
		updatePrintMedia();
	}


	public MediaAcceptor getMediaAcceptor() {
		return mediaAcceptor;
	}

	public void setMediaType(String mediaType) {
		// A fresh acceptor is built on every call; the print flag is refreshed only when
		// ObjectUtils.equal reports that it differs from the current one.
		MediaTypeAcceptor acceptor = new MediaTypeAcceptor(mediaType);
		if (!ObjectUtils.equal(mediaAcceptor, acceptor)) {
			mediaAcceptor = acceptor;
			updatePrintMedia();
		}
	}

	public void setMediaAcceptor(MediaAcceptor acceptor) {
		if (!ObjectUtils.equal(mediaAcceptor, acceptor)) {
			mediaAcceptor = acceptor;
			updatePrintMedia();
		}
	}


	public final boolean isPrintMedia() {
		return printMedia;
	}

    //*************************************************************************************************
    // Languages
    //*************************************************************************************************

	public StringProperty getLanguageSetting()
	{
		return languageSetting;
	}

	public String getLanguage()
	{
		return languageSetting.getValue();
	}

	public void setLanguage(String language)
	{
		languageSetting.setValue(language);
	}

	public String getElementLanguage( Element xml )
	{
		return LangConditionImpl.determineLanguage(xml, getConfiguration(), getLanguage());
	}

    //*************************************************************************************************
    // Update, events
    //*************************************************************************************************

	void onAttributeChanged(String key) {
		updatePrintMedia();
	}



	void updatePrintMedia() {
		// Asks the current acceptor whether print media is accepted and stores the answer for
		// isPrintMedia.
		printMedia = mediaAcceptor.acceptMediaType("print");
	}


	public String getLinkValue(CSSStyleDeclarationImpl decl) {
		// Returns null when -ro-link is absent. Strings, URIs and identifiers yield their raw
		// text; any other value yields its CSS text.
		CSSValueImpl value = (CSSValueImpl) decl.getPropertyCSSValueSimple("-ro-link");
		if (value == null) return null;
        switch (value.getPrimitiveType()) {
            case CSSPrimitiveValue.CSS_STRING: // string
            case CSSPrimitiveValue.CSS_URI: // URI
            case CSSPrimitiveValue.CSS_IDENT: // identifier
                return value.getStringValue();
            default:
                return value.getCssText();
        }
    }


	public final String getElementLinkValue(Element elem) {
		// Goes through the full style resolution, so function values in -ro-link are already
		// substituted. A null element yields the default initial style.
		return getLinkValue(getNodeStyle(elem));
	}


	public Dimension getPageSize(int pageNr )
	{
		// unit type 5: pixels
		return new Dimension(
			Math.round(((CSSValueImpl) pageSizes.item(0)).getFloatValue(CSSPrimitiveValue.CSS_PX, pageNr)),
			Math.round(((CSSValueImpl) pageSizes.item(1)).getFloatValue(CSSPrimitiveValue.CSS_PX, pageNr))
		);
	}


	private final static CSSStyleDeclarationImpl getStyleDeclaration(Element element) throws CSSException {
		// Any non-null element passed here must be castable to m. computeStyle adds the returned
		// declaration at SPECIFICITY_A.
		return element != null
			 ? (CSSStyleDeclarationImpl) ((ElementCSSInlineStyle) element).getStyle()
		     : null;
	}


	String[] getPropertyValues(ValidatingDocument doc, String value) {
		Element docElement = doc.getDocumentElement();
		// Returns null rather than an empty array when no element declares the property; otherwise
		// the values come in document order.
		List list = collectPropertyValues(null, docElement, value);
		return list == null
			? null
			: (String[]) list.toArray(new String[list.size()]);
	}


	/**
	 * Walks depth-first, parent before children, and creates the list only on the first match,
	 * threading it through the recursion. Each call computes the full element style, which in turn
	 * resolves every ancestor.
	 */
	private List collectPropertyValues(List list, Element element, String value) {
		assert element != null;
		NonOMProperty property = (NonOMProperty)
			getElementStyle(element).getPropertyDeclarationSimple(value);
		if (property != null) {
			if (list == null)
				list = new ArrayList();
			list.add(property.getValue().getCssText());
		}

		for (Node child = element.getFirstChild();
			 child != null;
			 child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE)
				list = collectPropertyValues(list, (Element) child, value);
		}
		return list;
	}


	public final static String getAttributeValue(
			Element element, String attributeName,
			String attributeLocalName) {
		return resolveAttribute(element, attributeName, attributeLocalName, null);
	}

	/**
	 * With a local name given, climbs from the element itself through its ancestors to the first
	 * node whose local name matches case-insensitively, and reads the attribute there. For
	 * example, href with local name a on a span inside an a element reads the a element's href.
	 * With no match, or with a non-element match, the element itself is read. A null attribute
	 * name returns null before any listener call.
	 */
	private final static String resolveAttribute(Element element,
			String attributeName, String attributeLocalName,
			AttrListener listener) {
		if (attributeName == null)
			return null;
		Element actualSource = element;
		if (attributeLocalName != null) {
			Node sourceNode = element;
			while (sourceNode != null && !attributeLocalName.equalsIgnoreCase(sourceNode.getLocalName()))
				sourceNode = sourceNode.getParentNode();

			if (sourceNode != null && sourceNode.getNodeType() == Node.ELEMENT_NODE)
				actualSource = (Element) sourceNode;
			else
				actualSource = element;
		}
		if (listener != null)
			listener.onAttributeResolved(element, attributeName, actualSource);
		return actualSource.getAttribute(attributeName);
	}

    //*************************************************************************************************
    // Style resolver
    //*************************************************************************************************

	protected AttrListener getAttrListener() {
		// Returns null, so computeElementStyle runs without callbacks unless a subclass overrides
		// this to supply an AttrListener.
		return null;
	}


	/**
	 * Returns origProperty itself when nothing was substituted and a new container otherwise;
	 * computeStyle relies on that identity to decide whether to replace the map entry.
	 */
	private NonOMProperty resolveProperty(
			Element modelNode,
			NonOMProperty origProperty,
			AttrListener listener) {
		CSSValueImpl value;
		NonOMProperty property = origProperty;
		if (origProperty == null)
			return null;
		value = origProperty.getValue();
		int listLen = value.getLength();
		CSSValueImpl newValue = null;
		boolean modified = false;
		int i = 0;
		// The i < 1 term makes a single, non-list value run through the loop once, as item 0 using
		// value itself.
		for (; i < listLen || i < 1; i++) {
			CSSValueImpl curValue;
			if (listLen == 0)
				curValue = value;
			else
				curValue = (CSSValueImpl)(value.item(i));
			String function = null;
			switch (curValue.getPrimitiveType()) {
				case CSSValueImpl.CSS_FUNCTION: // function value
					function = curValue.getStringValue();
					// element() becomes an identifier holding the node name, and content() one
					// holding the element's text content.
					if (elementKeyword.equalsIgnoreCase(function)) {
						String nodeName = modelNode.getNodeName();
						newValue = new CSSValueImpl(LexicalUnitImpl.createIdent(null,
								nodeName));
						if (listener != null)
							listener.onElementValue(modelNode);
					} else if (contentKeyword.equalsIgnoreCase(function)) {
						String content = DomUtils.getTextContent2(modelNode);
						newValue = new CSSValueImpl(LexicalUnitImpl
								.createIdent(null, content));
						if (listener != null)
							listener.onContent(modelNode);
					} else if (applicationValueKeyword.equalsIgnoreCase(function)) {
						// Parameter 0 names the key in the attribute map, and parameter 1 is the
						// fallback used when the map holds nothing for that key. A missing key
						// parameter leaves the item unchanged.
						String key = curValue.getParameterString(0);
						// The key text must be at least two characters long for the quote
						// stripping; e.g. 'title' becomes title, which is then looked up through
						// getAttribute.
						if (key != null) {
							// strip the surrounding quotes
							key = key.substring(1, key.length() - 1);
							Object attributeValue = getAttribute(key);
							String value1 = null;
							if (attributeValue != null) {
								value1 = attributeValue.toString();
							} else {
								value1 = curValue.getParameterString(1);
							}
							if (value1 != null)
								newValue = new CSSValueImpl(value1);
							if (listener != null)
								listener.onApplicationValue(key, modelNode);
						}
						break;
					} else if (attrValueKeyword.equalsIgnoreCase(function) || attrByUnitKeyword.equalsIgnoreCase(function)) {
						// Parameter 0 is the attribute name and the optional parameter 1 is the
						// ancestor local name passed to resolveAttribute; the attribute's text is
						// then parsed as a CSS value.
						LexicalUnit keyParam = curValue.getParameter(0);
						String attrBaseKey = keyParam != null ? keyParam.getStringValue() : null;
						if (attrBaseKey != null) {
							LexicalUnit modeParam = curValue.getParameter(1);
							String attrMode = modeParam != null ? modeParam.getStringValue() : null;
							String key = resolveAttribute(modelNode, attrBaseKey, attrMode, listener);
							// An absent attribute reads as an empty string and leaves the item
							// unchanged.
							if (!key.equals("")) {
								// Text that does not parse leaves newValue null, so the item keeps
								// its function value.
								try {
									newValue = new CSSValueImpl(key);
								} catch (DOMException exp) {
									;
								}
								if (newValue != null && attrByUnitKeyword.equalsIgnoreCase(function)) {
									// plain number
									if (newValue.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {
										newValue=newValue.getPixelConvertedValue();
									}
								}
							}
						}
						break;
					}
					break;
				case CSSPrimitiveValue.CSS_ATTR: // attr()
					// attr() always produces an identifier, holding empty text when the DOM
					// reports the attribute as absent.
					LexicalUnit keyParam = curValue.getParameter(0);
					String attrBaseKey = keyParam != null ? keyParam.getStringValue() : null;
					if (attrBaseKey != null) {
						LexicalUnit modeParam = curValue.getParameter(1);
						String attrMode = modeParam != null ? modeParam.getStringValue() : null;
						String key = resolveAttribute(modelNode, attrBaseKey, attrMode, listener);
						newValue = new CSSValueImpl(LexicalUnitImpl
								.createIdent(null, key));
					}
					break;
				default:
					// Values that are not functions stay as they are.
					newValue = null;
					break;
			}


			if (newValue != null) {
				// A single value is replaced outright; a list gets the new item at the same index,
				// and setItem acts on the fresh instance created at the first change.
				if (listLen <= 0) {
					value = newValue;
				} else {
					// copy the list before the first change
					if (!modified) {
						value = new CSSValueImpl(value);
					}
					value.setItem(i, newValue);
				}
				// Reset so the next item starts with no pending replacement; branches that produce
				// nothing rely on newValue staying null.
				newValue = null;
				modified = true;
			}
		}
		if (modified) {
			// The new container adds the original container's specificity, if it has one, to this
			// fixed base, and keeps the property name and important flag.
			SpecificityImpl specificity = new SpecificityImpl(0x1000000);
			if (origProperty instanceof ComputedCSSStyleDeclaration.PropertyContainer)
				specificity.add(((ComputedCSSStyleDeclaration.PropertyContainer)origProperty).getSpecificity());
			property = new ComputedCSSStyleDeclaration.PropertyContainer(
					origProperty.getName(), value, origProperty.isImportant(), specificity);
		}
		return property;
	}


	private void computeStyle(ComputedCSSStyleDeclaration style,
			Element modelElement, ComputedCSSStyleDeclaration base,
			AttrListener listener,
			boolean addNodeStyle) {
		// Each map entry is rewritten in place, so the substituted properties stay in style. A raw
		// Property entry is wrapped only for the call and is kept as it is when nothing changed.
		Iterator iterator = style.getPropertyEntryIterator();
        if (iterator.hasNext()) {
            do {
                Map.Entry entry = (Map.Entry) iterator.next();
                Object object = entry.getValue();
                NonOMProperty newProperty;
                if (object instanceof Property)
                    newProperty = new NonOMProperty((Property) object);
                else
                    newProperty = (NonOMProperty) object;
                        
                NonOMProperty oldProperty = newProperty;
                newProperty = resolveProperty(modelElement, oldProperty, listener);
                if (oldProperty != newProperty)
                    entry.setValue(newProperty);
            } while (iterator.hasNext());
        }

		// The element's own declaration is added after substitution, so its values do not pass
		// through resolveProperty in this call. Page styles pass a null element and skip this
		// step.
		if (addNodeStyle && modelElement != null) {
			CSSStyleDeclarationImpl decl = getStyleDeclaration(modelElement);
			if (decl != null)
				style.addStyleFromSpecificity(decl, SpecificityImpl.SPECIFICITY_A, modelElement);
		}

		// Runs last, with base as the reference style: the parent's style, the element's normal
		// style for pseudo classes, or null for pages.
		style.makeComputed(modelElement, base);
	}


	public String getPropertyValue(Node node, String key) {
		NonOMProperty property = getProperty(node, key);
		// A missing property yields an empty string rather than null.
		return property != null
				? property.getValue().getCssText()
				: "";
	}


	public NonOMProperty getProperty(Node node, String propertyName) {
		return getCombinedProperty(node, (PseudoClassCombination) null, propertyName);
	}


	public NonOMProperty findProperty(Node node, String key) {
		// Performs the same lookup as getProperty.
		return getCombinedProperty(node, (PseudoClassCombination) null, key);
	}


	public NonOMProperty getPseudoProperty(Node node, String pseudoClass, String propertyName) {
		return getCombinedProperty(node,
									(pseudoClass != null)
									? new PseudoClassCombination(pseudoClass)
									: null,
									propertyName);
	}


	public NonOMProperty getCombinedProperty(Node node, PseudoClassCombination pcc, String propertyName) {
		// The whole style is computed on each call, every ancestor included, before the one
		// property is picked.
		ComputedCSSStyleDeclaration style = resolveStyle(node, pcc);
		return (NonOMProperty) (style != null ? style.getPropertyDeclarationSimple(propertyName) : null);
	}



	public final ComputedCSSStyleDeclaration getComputedStyle2(Node node) {
		return resolveStyle(node, null);
	}

	public final ComputedCSSStyleDeclaration getElementStyle(Element element) {
		return resolveElementStyle(element, null);
	}


	public final ComputedCSSStyleDeclaration getNodeStyle(Node node) {
		return getComputedStyle2(node);
	}


	/**
	 * Returns the style of the given pseudo class of the given node.
	 */
	public final ComputedCSSStyleDeclaration getPseudoStyle(Node node, String pseudoClass) {
		return resolveStyle(node,
							(pseudoClass != null)
							? new PseudoClassCombination(pseudoClass)
							: null);
	}


	public final ComputedCSSStyleDeclaration resolveStyle(Node node, PseudoClassCombination pcc) {
		// A null node, which includes the parent of a detached node, yields the default initial
		// style.
		if (node == null) {
			return ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE;
		}

		// Text and other non-element nodes take what their parent passes down; e.g. a text node
		// inside p gets p's inherited style. A Document above the root resolves to the inherited
		// form of the default initial style.
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			Node parent = node.getParentNode();
			ComputedCSSStyleDeclaration parentStyle = resolveStyle(parent, pcc);
			if (parentStyle == null)
				parentStyle = ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE;
			return parentStyle.getInheritedStyle();
		}

		return resolveElementStyle((Element) node, pcc);
	}


	public final ComputedCSSStyleDeclaration resolveElementStyle(Element element, PseudoClassCombination pcc) {
		// Unlike resolveStyle, this returns null for a null element.
		if (element == null) return null;

		return computeElementStyle(element, pcc);
	}


	/**
	 * Lookup order is the named page map or else the default page map, then the first entry on
	 * page 1, then left or right by isLeftPage, then the unqualified entry under key null, and
	 * finally the default initial style. Example with leftPage true: page 3 is odd, so left is
	 * tried. getPageStyles rebuilds and recomputes every page map on each call.
	 */
	public ComputedCSSStyleDeclaration getPageStyle(int pageNumber, String pageName) {

		ComputedCSSStyleDeclaration pageStyle = null;
		Map pageStyles = getPageStyles();

		if (pageStyles != null) {
			Map pseudoPageStyles = (Map) pageStyles.get(pageName != null ? pageName : CSSPageRuleImpl.DEFAULT_PAGE_NAME);
			// Falls back to the default page only when a name was given and it differs from the
			// default name.
			if (pseudoPageStyles == null && pageName != null && !pageName.equals(CSSPageRuleImpl.DEFAULT_PAGE_NAME)) {
				pseudoPageStyles = (Map) pageStyles.get(CSSPageRuleImpl.DEFAULT_PAGE_NAME);
			}
			if (pseudoPageStyles != null) {
				if (pageNumber == 1) {
					if ((pageStyle = (ComputedCSSStyleDeclaration) pseudoPageStyles.get("first")) != null) {
						return pageStyle;
					}
				}
				pageStyle = (ComputedCSSStyleDeclaration) (isLeftPage(pageNumber) ? pseudoPageStyles.get("left") : pseudoPageStyles.get("right"));
				if (pageStyle == null) {
					pageStyle = (ComputedCSSStyleDeclaration) pseudoPageStyles.get(null);
				}
			}
		}

		return pageStyle != null ? pageStyle : ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE;
	}

    //*************************************************************************************************
    // Compute - Methods
    //*************************************************************************************************


	ComputedCSSStyleDeclaration computeElementStyle(
			Element element, PseudoClassCombination pcc) {

		if (element == null)
			return null;
		CSSObject objectModel = getElementCssObject(element);
		// A null CSS object means there are no rules, so the result is null rather than a default
		// style.
		if (objectModel == null)
			return null;
		// Starts from no destination style; both branches below handle a null result.
		ComputedCSSStyleDeclaration ruleStyle = objectModel.getStyle(
				null,
				element,
				pcc,
				configuration,
				mediaAcceptor,
				languageSetting.getValue());
		if (pcc != null) {
			// A pseudo-class style is computed against the element's normal style, which is
			// resolved again here. With no matching rule it is just what that normal style passes
			// down, and no element declaration is added.
			ComputedCSSStyleDeclaration baseStyle = getElementStyle(element);
			ComputedCSSStyleDeclaration retVal;
			if (ruleStyle == null)
				retVal = baseStyle.getInheritedStyle();
			else {
				computeStyle(ruleStyle, element, baseStyle, getAttrListener(),
						false);
				retVal = ruleStyle;
			}
			return retVal;
		}

		ComputedCSSStyleDeclaration style = ruleStyle;
		ComputedCSSStyleDeclaration parentStyle = null;
		// The parent's style is resolved recursively up to the root, whose non-element parent maps
		// to the default initial style. Nothing is cached, so the cost grows with the depth of the
		// tree.
		Node parent = element.getParentNode();
		if (parent != null
				&& parent.getNodeType() == Node.ELEMENT_NODE) {
			parentStyle = getElementStyle((Element) parent);
		} else {
			parentStyle = ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE;
		}
		// Even with no matching rules, an empty declaration still receives the element's own
		// declaration and is computed against the parent style.
		if (style == null)
			style = new ComputedCSSStyleDeclaration();
		else {
			// This check runs before computeStyle, so -ro-link is read before function
			// substitution. Link rules are merged with null specificity and element arguments.
			String linkStr = getLinkValue(style);
			if (linkStr != null) {
				ComputedCSSStyleDeclaration linkStyle = objectModel.getStyle(
						null,
						element,
						linkCombination,
						configuration,
						mediaAcceptor,
						languageSetting.getValue());
				if (linkStyle != null)
					style.addStyleFromSpecificity(linkStyle, null, null);
			}
		}
		computeStyle(style, element, parentStyle, getAttrListener(),
				true);

		return style;
	}



    //*************************************************************************************************
    // Page-Style
    //*************************************************************************************************

	private void mergePageStyles(Map baseMap, Map addMap) {
		// For every key in addMap, merges its entry into the same key of baseMap, first creating
		// an empty entry when baseMap lacks one. A null addMap changes nothing.
		if (addMap == null) return;
		Map.Entry placeData;
		for (Iterator iterator = addMap.entrySet().iterator(); iterator.hasNext();) {
			placeData = (Map.Entry) iterator.next();
			String key = (String) placeData.getKey();
			ComputedCSSMarginOrDeclarationImpl style1 =
					(ComputedCSSMarginOrDeclarationImpl) baseMap.get(key);
			if (style1 == null) {
				style1 = new ComputedCSSMarginOrDeclarationImpl();
				baseMap.put(key, style1);
			}
			style1.mergePropertiesAndMargins((ComputedCSSMarginOrDeclarationImpl) placeData.getValue());
		}
	}


	/**
	 * The unqualified entry under key null is merged into every entry except first, itself
	 * included. first then takes left or right, whichever isLeftPage(1) picks, or the unqualified
	 * entry when that side is absent. Because that side already holds the unqualified values,
	 * first receives them either way.
	 */
	private void mergeDefaultPageStyles(Map pagesMap) {
		Map.Entry defaultPlace;
		ComputedCSSMarginOrDeclarationImpl defaultEntry =
				(ComputedCSSMarginOrDeclarationImpl)
				pagesMap.get(null);
		for (Iterator iterator = pagesMap.entrySet().iterator(); iterator.hasNext();) {
			defaultPlace = (Map.Entry) iterator.next();
			// skip the first page
			String key = (String) defaultPlace.getKey() ;
			if (key == null || !key.equals("first")) {
				ComputedCSSMarginOrDeclarationImpl entry =
					(ComputedCSSMarginOrDeclarationImpl) defaultPlace.getValue();
				entry.mergePropertiesAndMargins(defaultEntry);
			}
		}
		ComputedCSSMarginOrDeclarationImpl defaultFirstEntry =
				(ComputedCSSMarginOrDeclarationImpl)
				pagesMap.get("first");
		if (defaultFirstEntry != null) {
			ComputedCSSMarginOrDeclarationImpl style1 =
				(ComputedCSSMarginOrDeclarationImpl)
					pagesMap.get(isLeftPage(1)?"left":"right");
			if (style1 == null)
				style1 = defaultEntry;
			defaultFirstEntry.mergePropertiesAndMargins(style1);
		}
	}

	/**
	 * The order matters: entries from the matching map are added before the unqualified entry
	 * spreads to the others, so a named page's left, right and first entries also receive what it
	 * gained from the default page.
	 */
	private void applyPageStyles(Map pagesMap, Map matchingMap) {
		if (pagesMap != null) {
			mergePageStyles(pagesMap, matchingMap);
			mergeDefaultPageStyles(pagesMap);
		}
	}

	private void computePageStyles(Map modifiedPagesMap) {
		if (modifiedPagesMap != null) {
			for (Iterator iteratorDefault = modifiedPagesMap.values().iterator();
				iteratorDefault.hasNext();) {
				ComputedCSSStyleDeclaration style =
						(ComputedCSSStyleDeclaration) iteratorDefault.next();
				// Computed with no element, base or listener.
				computeStyle(style, null, null, null, true);
			}
		}
	}


	/**
	 * Maps each page name to a map from a pseudo-page key (null, first, left or right) to its
	 * declaration. The default page is completed first, so every other named page merges
	 * already-merged default entries; only after that is each entry computed. A null CSS object,
	 * or a null result from it, gives null.
	 */
	Map getPageStyles() {

		Map retVal = null;

		CSSObject cssObject = getRootCssObject();
		if ( cssObject == null )
			return null;

		retVal = cssObject.getPageStyles(null, configuration, mediaAcceptor);

		if (retVal != null) {
			Map defaultEntries = (Map) retVal.get(CSSPageRuleImpl.DEFAULT_PAGE_NAME);
			// A null matching map skips the merge step and only spreads the default page's own
			// unqualified entry.
			applyPageStyles(defaultEntries, null);
			for (Iterator iteratorAll = retVal.values().iterator();
				iteratorAll.hasNext();) {
				Map currentPageInstance = (Map) iteratorAll.next();
				// don't call a second time for default map entries
				if (currentPageInstance != defaultEntries)
					applyPageStyles(currentPageInstance, defaultEntries);
			}
			for (Iterator iteratorAll = retVal.values().iterator();
				iteratorAll.hasNext();) {
				Map currentPageInstance = (Map) iteratorAll.next();
				computePageStyles(currentPageInstance);
			}
		}

		return retVal;
	}


    /**
     * All callbacks have empty bodies; a subclass overrides only the events it needs and hands an
     * instance out through getAttrListener.
     */
    protected static class AttrListener {

		void onApplicationValue(String key, Element element) {
			;
		}

		void onAttributeResolved(Element element, String attributeName, Element attributeSource) {
			;
		}

		void onContent(Element element) {
			;
		}

		void onElementValue(Element modelNode) {
			;
		}


	}

    //************************************************************************************************
    // ChangeListener
    //************************************************************************************************

	private StyleRule.ConfigurationListener configListener =
		new StyleRule.ConfigurationListener() {
			// Field initializers run before any constructor body, so this instance exists by the
			// time setConfiguration registers it, although it is declared last.
			public void onConfigurationChanged() {
				updatePrintMedia();
			}

	};
}
