/*
 * Extends the Xerces PSVI document with CSS style sheet tracking, extra mutation events, custom
 * node factories and optional schema validation of edits. Each can* method works on a throwaway
 * deep copy made by copyDocument: findCorrespondingNode maps the arguments into the copy by tree
 * position, the edit is applied there, and validateDocument returns 6 (invalid) or 5 (valid). The
 * matching mutators call a check* method first, which throws VALIDATION_ERR only while continuous
 * checking is on and leaves this document untouched. Style sheets come from a lazily built list
 * that is seeded from pending link-style nodes and then kept current by node insert and remove
 * listeners.
 */
package com.dallator.xml.core.model.dom;

import org.apache.xerces.dom.DOMConfigurationImpl;
import org.apache.xerces.dom.DOMMessageFormatter;
import org.apache.xerces.dom.NodeImpl;
import org.apache.xerces.dom.PSVIDocumentImpl;
import org.apache.xerces.dom.events.MutationEventImpl;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.util.TextSearch;
import com.dallator.util.url.ImportHandler;
import com.dallator.util.dom.DomUtils;
import com.dallator.xml.core.model.dom.events.AttributeEvent;
import com.dallator.xml.core.model.dom.events.DocumentEvent2;
import com.dallator.xml.core.model.dom.events.ElementEvent;
import com.dallator.xml.core.model.dom.events.ElementNameChangedEvent;
import com.dallator.xml.core.model.dom.events.MutationEventType;
import com.dallator.xml.core.model.dom.events.NodeEvent;
import com.dallator.xml.core.model.dom.events.StyleChangeEvent2;
import com.dallator.xml.core.model.dom.undo.UndoableDocument;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.core.model.style.DefaultCSSConfiguration;
import com.dallator.xml.core.model.style.StyleEngine;
import com.dallator.xml.core.model.style.StyleRule;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DOMStringList;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NameList;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.DocumentCSS;
import org.w3c.dom.css.ViewCSS;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.stylesheets.LinkStyle;
import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;
import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

/**
 * Document with style sheet support, additional mutation events and
 * schema validation of edits.
 */
public class ValidatingDocument
    extends PSVIDocumentImplExt
    implements DocumentCSS,
    	DocumentView,
    	org.w3c.dom.validation.DocumentEditVAL, UndoableDocument, DOMErrorHandler
{
    /**
     * The AttrModifiedListener instance is not stored; its constructor registers it on this
     * document, and that registration keeps it alive.
     */
    public ValidatingDocument()
    {
        super();
        new AttrModifiedListener();

        this.undoableEditManager = new UndoableEditManager(this);
        this.sequenceManager = new SequenceManager(this);
    }


    public ValidatingDocument(DocumentType doctype)
    {
        super(doctype);
        new AttrModifiedListener();

        this.undoableEditManager = new UndoableEditManager(this);
        this.sequenceManager = new SequenceManager(this);
    }


    /**
     * Returns the computed style of the default view, creating the StyleEngine on first use
     * through getDefaultView.
     */
    public CSSStyleDeclaration getOverrideStyle(Element elt, String pseudoElt)
    {
        ViewCSS dv = (ViewCSS) getDefaultView();
        return dv.getComputedStyle(elt, pseudoElt);
    }


    ///////////////////////////////////////////////////////////////////////////
    // DocumentView
    ///////////////////////////////////////////////////////////////////////////

    public AbstractView getDefaultView()
    {
        // The StyleEngine is created once, on first request, and reused afterwards.
        if (this.defaultView == null) {
            this.defaultView = new StyleEngine(this);
        }
        return this.defaultView;
    }


    /**
     * Installs a caller-supplied engine only if no default view exists yet; it returns false once
     * getDefaultView has already created one.
     */
    public boolean setDefaultViewInstance(StyleEngine sv)
    {
        if (this.defaultView == null) {
            this.defaultView = sv;
            return true;
        } else {
            return false;
        }
    }


    public DOMImplementation getImplementation()
    {
        return DOMImplementationHolder.getDOMImplementation();
    }


    public CSSOMParser getCSSOMParser()
    {
        // Lazily creates a parser on first use unless one was installed through setCSSOMParser.
        if (this.cssomParser == null) {
            this.cssomParser = new CSSOMParser();
        }
        return this.cssomParser;
    }


    public void setCSSOMParser(CSSOMParser parser)
    {
        this.cssomParser = parser;
    }

    public StyleRule getCSSConfiguration()
    {
        if (this.cssConfiguration == null) {
            this.cssConfiguration = new DefaultCSSConfiguration();
        }
        return this.cssConfiguration;
    }

    /**
     * Copies the list of link-style nodes that the style sheet list consumes once, when it is
     * first built. It must therefore be called before the first getStyleSheets, and only once, as
     * the assert shows; null is ignored.
     */
    public void setLinkStyleNodeList(List nodeList)
    {
        if (nodeList != null)
        {
            assert this.linkStyleNodes == null;

            this.linkStyleNodes = new ArrayList(nodeList);
        }
    }

    /**
     * The anonymous subclass accepts every target and replaces the base populateStyleSheets. The
     * base version would call getStyleSheets again while this field is still null, because the
     * base constructor runs populateStyleSheets before the assignment completes.
     */
    public StyleSheetList getStyleSheets()
    {
        if (this.styleSheets == null) {
            this.styleSheets = new LinkedStyleSheetList() {
                protected boolean acceptsTarget(EventTarget evtTarget)
                {
                    // accept everything
                    return true;
                }

                protected void populateStyleSheets()
                {
                    if (ValidatingDocument.this.linkStyleNodes != null)
                    {
                        final int len = ValidatingDocument.this.linkStyleNodes.size();
                        if (len > 0)
                        {
                            CSSStyleSheetListImpl ss = null;
                            for (int i=0; i < len; i++)
                            {
                                final NodeImpl elem = (NodeImpl) ValidatingDocument.this.linkStyleNodes.get(i);
                                addSheetFor(elem);
                            }
                        }
                        // Clearing the pending nodes means they are turned into sheets only once;
                        // later changes arrive through the insert and remove listeners.
                        ValidatingDocument.this.linkStyleNodes = null;
                    }
                }
            };
        }
        return this.styleSheets;
    }


    public StyleSheetList getEmbeddedStyleSheets() {
        if (this.embeddedStyleSheets == null) {
            this.embeddedStyleSheets = new EmbeddedStyleSheetList();
        }
        return this.embeddedStyleSheets;
    }


    public StyleSheetList getExternalStyleSheets() {
        if (this.externalStyleSheets == null) {
            this.externalStyleSheets = new ExternalStyleSheetList();
        }
        return this.externalStyleSheets;
    }


    public void addStyleSheet(StyleSheet lss) {
        // Builds the list on first use if needed; the cast holds because getStyleSheets always
        // stores a CSSStyleSheetListImpl subclass.
        CSSStyleSheetListImpl ss = (CSSStyleSheetListImpl) getStyleSheets();
        ss.add(lss);
    }


    public void removeAllStyleSheets() {
        if (this.styleSheets == null) {
            return;
        }
        // Deleting from the last index down keeps the indexes that are still to be visited valid
        // as items are removed.
        for(int i=this.styleSheets.getLength()-1;i>=0;i--) {
            this.styleSheets.delete(this.styleSheets.item(i));
        }
    }


    public void removeStyleSheet(StyleSheet lss)
    {
        if (this.styleSheets != null) {
            this.styleSheets.delete(lss);
        }
    }



    /**
      * Creates a PI node with the specified name and data strings.
      * <p>
      * "xml-stylesheet" PIs are created as {@link StylePINode}.
      */
    public ProcessingInstruction createProcessingInstruction(String target, String data)
        throws DOMException
    {
        // The name check is done here as well because the xml-stylesheet branch builds its node
        // directly and does not go through the base method.
        if (errorChecking && !isXMLName(target, isXML11())) {
            String msg = DOMMessageFormatter.formatMessage(
                                   DOMMessageFormatter.DOM_DOMAIN,
                                   "INVALID_CHARACTER_ERR", null);
            throw new DOMException(DOMException.INVALID_CHARACTER_ERR, msg);
        }
        if (target.equals("xml-stylesheet"))
            return new StylePINode(this, target, data);
        else
            return super.createProcessingInstruction(target, data);
    }


    /**
     * Runs after the base bookkeeping and fires DOM_NODE_TO_BE_INSERTED on the parent, with the
     * node as relatedNode. The event is built only when at least one listener for that type is
     * registered.
     */
    protected void insertingNode(NodeImpl parent, NodeImpl node, boolean replace)
    {
        super.insertingNode(parent, node, replace);
        if (this.mutationEvents) {
            if (this.lcount.lookup(DOM_NODE_TO_BE_INSERTED).total > 0) {
                MutationEventImpl me = new MutationEventImpl();
                me.initMutationEvent(DOM_NODE_TO_BE_INSERTED,
                    /*bubbles*/true, /*cancelable*/false, node, null, null, null, (short)0);
                dispatchEvent(parent, me);
            }
        }
    }


    /**
     * Fires DOM_NODE_IS_REMOVED on the former parent and the subtree event
     * DOM_NODE_IS_REMOVED_IN_DOCUMENT on the removed child. Both are sent before the base class
     * finishes its removal bookkeeping. For example, if oldParent is the third child of its own
     * parent, attrChange carries 3.
     */
    protected void removedNode(NodeImpl node, Node oldchild, Node oldParent, boolean replace)
    {
        if (this.mutationEvents) {
            if (this.lcount.lookup(DOM_NODE_IS_REMOVED).total > 0) {
                MutationEventImpl me = new MutationEventImpl();

                // the attrChange argument carries the parent's index plus one
                short index = (short)(DomUtils.indexInParent(oldParent) + 1);
                me.initMutationEvent(DOM_NODE_IS_REMOVED,
                    /*bubbles*/true, /*cancelable*/false, oldchild, null, null, null, index);
                dispatchEvent(node, me);
            }
            dispatchEventToSubtree(node, (NodeImpl) oldchild,
                               DOM_NODE_IS_REMOVED_IN_DOCUMENT);
        }
        super.removedNode(node, oldchild, oldParent, replace);
    }


    /**
     * Adding DOM_NODE_IS_REMOVED_IN_DOCUMENT here lets dispatchEventToSubtree treat it like the
     * base subtree event types.
     */
    protected boolean isSubtreeEventType(String type) {
        return type.equals(DOM_NODE_IS_REMOVED_IN_DOCUMENT) ||
                super.isSubtreeEventType(type);
    }


    /**
     * Sends DOMElementNameChanged, carrying the old element and old name, to the new element. It
     * fires only when the local name or namespace differs by TextSearch.matches. The reference
     * test skips that call when the same string, or null for both namespaces, is passed.
     */
    protected void renamedElement(final String oldNamespaceURI, final String oldLocalName, final Element oldElement, final Element newElement)
    {
        if (this.mutationEvents) {

            final String newLocalName = newElement.getNodeName();
            final String newNamespaceURI = newElement.getNamespaceURI();

            assert oldLocalName != null;
            assert newLocalName != null;

            if ((oldLocalName != newLocalName && !TextSearch.matches(oldLocalName, newLocalName, false)) ||
                (oldNamespaceURI != newNamespaceURI && !TextSearch.matches(oldNamespaceURI, newNamespaceURI, false)))
            {
                if (this.lcount.lookup("DOMElementNameChanged").total > 0) {
                	ElementNameChangedEvent he = new ElementNameChangedEvent();
                    he.init("DOMElementNameChanged", true, false, oldElement, oldNamespaceURI, oldLocalName);
                    dispatchEvent((NodeImpl)newElement, he);
                }
            }
        }
        super.renamedElement(oldNamespaceURI, oldLocalName, oldElement, newElement);
    }


    /**
     * Same rule as renamedElement, but the DOMAttributeNameChanged event targets the attribute's
     * owner element and carries the new attribute with the old name.
     */
    protected void renamedAttrNode(final String oldNamespaceURI, final String oldLocalName, final Attr oldAttr, final Attr newAttr)
    {
        if (this.mutationEvents) {

            final String newLocalName = newAttr.getNodeName();
            final String newNamespaceURI = newAttr.getNamespaceURI();

            assert oldLocalName != null;
            assert newLocalName != null;

            if ((oldLocalName != newLocalName && !TextSearch.matches(oldLocalName, newLocalName, false)) ||
                (oldNamespaceURI != newNamespaceURI && !TextSearch.matches(oldNamespaceURI, newNamespaceURI, false)))
            {
                if (this.lcount.lookup("DOMAttributeNameChanged").total > 0) {
                	ElementNameChangedEvent he = new ElementNameChangedEvent();
                    he.init("DOMAttributeNameChanged", true, false, newAttr, oldNamespaceURI, oldLocalName);
                    dispatchEvent((NodeImpl)newAttr.getOwnerElement(), he);
                }
            }
        }
        super.renamedAttrNode(oldNamespaceURI, oldLocalName, oldAttr, newAttr);
    }



    /**
      * Returns the undo/redo handling facility of this document.
      */
    public UndoableEditManager getUndoableEditManager()
    {
        return this.undoableEditManager;
    }


	public SequenceManager getSequenceManager()
	{
		return this.sequenceManager;
	}


	/**
     * @return the range list associated with this document.
	 */
	List getRanges()
	{
		return this.ranges;
	}


    /**
     * Returns the namespace URI of the document element, or null.
     */
    private String getRootNamespaceURI() {
        final Element element = getDocumentElement();
        return element != null ? element.getNamespaceURI() : null;
    }

    /**
     * A name without a namespace is placed in the document element's namespace, or in no namespace
     * while there is no document element.
     */
    public Element createElement(String localName)
    throws DOMException
    {
        return createElementNS(getRootNamespaceURI(), localName);
    }


    /**
     * All element factories return ValidatingElement. The AttrModifiedListener depends on this,
     * because it casts every DOMAttrModified target to that type.
     */
    public Element createElementNS(final String namespaceURI, String qualifiedName)
    throws DOMException
    {
        return new ValidatingElement(this, namespaceURI, qualifiedName);
    }


    public Element createElementNS(final String namespaceURI, String localName, String qualifiedName)
    throws DOMException
    {
        return new ValidatingElement(this, namespaceURI, localName, qualifiedName);
    }


    public Text createTextNode(String data)
    {
        return new TextNode(this, data);
    }


    public Attr createAttribute(String qualifiedName)
    throws DOMException
    {
        return createAttributeNS(null, qualifiedName);
    }


    public Attr createAttributeNS(String namespaceURI, String qualifiedName)
    throws DOMException
    {
        return new AttributeNode(this, namespaceURI, qualifiedName);
    }


    public Attr createAttributeNS(String namespaceURI, String localName, String qualifiedName)
    throws DOMException
    {
        return new AttributeNode(this, namespaceURI, localName, qualifiedName);
    }


    /**
     * The custom event families are tested in this order and the first match wins; unknown types
     * fall back to the base implementation.
     */
    public Event createEvent(String eventType)
    throws DOMException
    {
        if (ElementEvent.isElementEvent(eventType))
        	return new ElementEvent();
        if (AttributeEvent.isAttributeEvent(eventType))
            return new AttributeEvent();
        if (NodeEvent.isNodeEvent(eventType))
            return new NodeEvent();
        if (MutationEventType.isMutationEvent(eventType))
            return new MutationEventType();
        if (ElementNameChangedEvent.isElementNameChanged(eventType))
        	return new ElementNameChangedEvent();
	    if (StyleChangeEvent2.isStyleChangeEvent(eventType))
            return new StyleChangeEvent2();
        if (DocumentEvent2.isDocumentEvent(eventType))
            return new DocumentEvent2();
        return super.createEvent(eventType);
    }


    /**
     * The override base URI, normalized, takes priority; otherwise the normalized document URI is
     * used, and null results when both are absent.
     */
    public String getBaseURI() {
		String baseURI = ImportHandler.normalizeURI(getOverrideBaseURI());
		if (baseURI != null) {
			return baseURI;
		}

        baseURI = this.getDocumentBaseURI();
        if (baseURI != null) {
          return baseURI;
        }

		return null;
    }


    public String getDocumentBaseURI() {
		return ImportHandler.normalizeURI(getDocumentURI());
	}


	public void setOverrideBaseURI(String overrideBaseURI)
	{
		this.overrideBaseURI = overrideBaseURI;
	}


	public String getOverrideBaseURI()
	{
		return this.overrideBaseURI;
	}


    /**
     * True only when the XML declaration's version is exactly "1.1"; a missing version counts as
     * XML 1.0.
     */
    boolean isXML11() {
        return this.version != null
                  ? this.version.equals("1.1") : false;
    }


	public boolean getContinuousValidityChecking()
	{
		return this.continuousValidityChecking;
	}


	/**
	 * Turning checking on validates the whole document first and refuses if it is already invalid,
	 * leaving the flag unchanged. Turning it off never validates.
	 */
	public void setContinuousValidityChecking(final boolean continuous) throws DOMException, org.w3c.dom.validation.ExceptionVAL
	{
		if (continuous) {
			short validity = validateDocument();
			// 6 marks an invalid document
			if (validity == 6) {
				throw new DOMException(DOMException.VALIDATION_ERR,
					"continuous validity checking set to true while document is invalid");
			}
		}
		this.continuousValidityChecking = continuous;
	}


    /**
     * Not supported; always returns <code>null</code>.
     */
    public NameList getDefinedElements(String resource)
    {
        return null;
    }


    /**
     * Switches the DOM configuration to XML Schema validation with PSVI and registers this
     * document as error handler. An existing grammar pool is reused and a new one is installed
     * only if none is set, so loaded grammars are shared across validations.
     */
    private void configureValidation()
    {
        this.domConfiguration = (DOMConfigurationImpl) getDomConfig();

        this.domConfiguration.setParameter("validate", Boolean.TRUE);
        this.domConfiguration.setParameter("schema-type",
                "http://www.w3.org/2001/XMLSchema");
        this.domConfiguration.setParameter("error-handler", this);
        this.domConfiguration.setParameter("psvi",Boolean.TRUE);

        XMLGrammarPool pool = (XMLGrammarPool) this.domConfiguration.getProperty(
            "http://apache.org/xml/properties/internal/grammar-pool");
        if (pool == null)
        {
            pool = new XMLGrammarPoolImpl();
            this.domConfiguration.setProperty("http://apache.org/xml/properties/internal/grammar-pool", pool);
        }
    }


    public short validateDocument()
    {
    	// Validation is configured lazily, on the first validation only, and the configuration is
    	// kept for later calls.
    	if (this.domConfiguration == null){
            configureValidation();
        }

        // The flag is cleared before normalizeDocument runs, so its value afterwards reflects only
        // this pass; this document is the registered error handler.
        this.documentInvalid = false;
        normalizeDocument();
        // 6: invalid, 5: valid
        return this.documentInvalid ? (short) 6 : (short) 5;
    }


    /**
     * Receives the problems found by validateDocument; an error or a fatal error marks the
     * document invalid.
     */
    public boolean handleError(DOMError error) {
        if (error.getSeverity() != DOMError.SEVERITY_WARNING) {
            this.documentInvalid = true;
        }
        return true;
    }


    /**
     * Returns whatever DOMErrorHandler is set in the DOM configuration, or null when there is no
     * configuration or the value is of another type.
     */
    public DOMErrorHandler getErrorHandler() {
    	DOMConfiguration config = getDomConfig();
        if (null != config){
            Object v = config.getParameter("error-handler");
            if(v instanceof DOMErrorHandler) {
                return (DOMErrorHandler) v ;
            }
        }
        return null;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Cloning
    ///////////////////////////////////////////////////////////////////////////

    ValidatingDocument copyTo(ValidatingDocument newDocument, boolean deep, boolean mirage)
    {
        // Copies this document into newDocument. With mirage true, used for validity trial copies,
        // it skips user-data handlers, mutation event state and style sheets, so the copy only
        // mirrors the tree. continuousValidityChecking is never copied, so edits on a trial copy
        // are not checked again.
        newDocument.fDocumentURI = this.fDocumentURI;

        if (!mirage) {
            callUserDataHandlers(this, newDocument, UserDataHandler.NODE_CLONED);
        }

        // The tree must be copied before the style sheet loop, because findCorrespondingNode walks
        // the copy's nodes.
        super.cloneNode(newDocument, deep); // copy DocumentImpl raw content

        if (!mirage) {
            newDocument.mutationEvents = this.mutationEvents;

            if (deep) {
                CSSStyleSheetListImpl ss = (CSSStyleSheetListImpl) getStyleSheets();
                if (ss != null) {
                    final int len = ss.getLength();
                    if (len > 0) {
                        int i=0;
                        // For each sheet, the owner node's counterpart in the copy is queued as a
                        // pending link-style node when it is a LinkStyle; sheets whose owner has
                        // no LinkStyle counterpart are dropped.
                        do {
                            CSSStyleSheetImpl cssSs = (CSSStyleSheetImpl) ss.item(i);
                            final Node lsNode = cssSs.getOwnerNode();
                            Node newLsNode = findCorrespondingNode(newDocument, lsNode);

                            if (newLsNode instanceof LinkStyle) {
                                List newNodes = newDocument.linkStyleNodes;
                                if (newNodes == null) {
                                    newDocument.linkStyleNodes = newNodes = new ArrayList();
                                }
                                newNodes.add(newLsNode);
                            }
                        } while(++i<len);
                    }

                    // builds the copy's style sheet list from the collected nodes
                    newDocument.getStyleSheets();
                }
            }
        }

        return newDocument;
    }


    /**
     * Copies the document core and returns with a new document instance.
     */
    ValidatingDocument copyDocument()
    {
        // A deep, mirage copy used only as scratch space for the validity* methods.
        final ValidatingDocument newDocument = new ValidatingDocument();
        copyTo(newDocument, true, true);
        return newDocument;
    }



    /**
     * @see org.w3c.dom.Node#cloneNode(boolean)
     */
    public Node cloneNode(boolean deep)
    {
        // A regular clone: unlike copyDocument, it runs user-data handlers and rebuilds style
        // sheets when deep is true.
        ValidatingDocument newDocument = new ValidatingDocument();

        copyTo(newDocument, deep);

        return newDocument;
    }


    protected void copyTo(ValidatingDocument newDocument, boolean deep)
    {
        copyTo(newDocument, deep, false);
    }



    /**
     * Maps a node to the node at the same position in newDocument, which must have the same
     * structure as this document. It recurses to the parent's counterpart and then walks the same
     * number of siblings. For example, the third child of an element gives i = 2, so two
     * getNextSibling steps are taken from the mapped parent's first child. Attributes are found by
     * namespace and local name on the mapped owner element. A node with no parent that is not this
     * document maps to null.
     */
    Node findCorrespondingNode(Document newDocument, Node original)
    {
        if (original == null) {
            return null;
        } else if (original == this) {
            return newDocument;
        }
        if (original.getNodeType() == ATTRIBUTE_NODE) {
            Attr attr = (Attr) original;
            Element elem = attr.getOwnerElement();
            Node mappedNode = findCorrespondingNode(newDocument, elem);
            return mappedNode.getAttributes().getNamedItemNS(attr.getNamespaceURI(), attr.getLocalName());
        }
        Node parent = findCorrespondingNode(newDocument, original.getParentNode());
        if (parent == null) {
            return null;
        }
        int i=0;
        Node tmp = original.getParentNode().getFirstChild();
        while(tmp != null && tmp != original) {
            i++;
            tmp = tmp.getNextSibling();
        }

        Node result = parent.getFirstChild();
        for(int j=0;j<i;j++) {
            result = result.getNextSibling();
        }

        return result;
    }


    /**
     * Always returns <code>null</code>.
     */
    public String getDefaultValue()
    {
    	return getDefaultValueOf(this);
    }


    /**
     * Always returns <code>null</code>.
     */
    public DOMStringList getEnumeratedValues()
    {
    	return getEnumeratedValuesOf(this);
    }


	/**
	 * canX methods return 6 or 5 by applying the edit to a copy; the real document is never
	 * changed.
	 */
	public short canInsertBefore(Node newChild, Node refChild)
	{
		return validityAfterInsert(this, newChild, refChild);
	}


	/**
	 * Validates first and throws before the base insert runs, so a rejected edit leaves the tree
	 * unchanged; the same applies to the other mutators below.
	 */
	public Node insertBefore(Node newChild, Node refChild)
    {
        checkInsertBefore(this, newChild, refChild);
        return super.insertBefore(newChild, refChild);
	}


	public short canRemoveChild(Node oldChild)
	{
		return validityAfterRemove(this, oldChild);
	}


	public Node removeChild(Node oldChild)
    {
        checkRemoveChild(this, oldChild);
        return super.removeChild(oldChild);
	}


	public short canRemoveNode(Node orginalNode, String newNamespaceURI, String newQualifiedName)
    {
        return validityAfterRename(orginalNode, newNamespaceURI, newQualifiedName);
    }


	public Node renameNode(Node orginalNode, String newNamespaceURI, String newQualifiedName)
    {
        checkRename(orginalNode, newNamespaceURI, newQualifiedName);
        return super.renameNode(orginalNode, newNamespaceURI, newQualifiedName);
    }


    public short canReplaceChild(Node newChild, Node oldChild)
    {
        return validityAfterReplace(this, newChild, oldChild);
    }


	public Node replaceChild(Node newChild, Node oldChild)
    {
        checkReplaceChild(this, newChild, oldChild);
        return super.replaceChild(newChild, oldChild);
	}


    public short canAppendChild(Node newChild)
    {
        return validityAfterAppend(this, newChild);
    }


	public Node appendChild(Node newChild)
    {
        checkAppendChild(this, newChild);
        return super.appendChild(newChild);
	}


    public short nodeValidity(final short checks)
    {
    	return checkNodeValidity(this, checks);
    }


    String getDefaultValueOf(Node node)
    {
    	return null;
    }


    DOMStringList getEnumeratedValuesOf(Node node)
    {
		return null;
    }


    /**
     * Each call makes a full deep copy and validates the entire copy, so the cost grows with
     * document size for every edit.
     */
    short validityAfterInsert(Node node, Node newChild, Node refChild)
    {
        final ValidatingDocument dummy = copyDocument();
        final Node dummyNode = findCorrespondingNode(dummy, node);
        final Node dummyNew = mapNewChild(dummy, newChild);
        final Node dummyRef = findCorrespondingNode(dummy, refChild);
        dummyNode.insertBefore(dummyNew, dummyRef);
        return dummy.validateDocument();
    }


    /**
     * Maps newChild into the copy; a node that is not in this document's tree is imported.
     */
    private Node mapNewChild(final ValidatingDocument dummy, final Node newChild)
    {
        final Node mapped = findCorrespondingNode(dummy, newChild);
        return (mapped != null || newChild == null) ? mapped : dummy.importNode(newChild, true);
    }


    /**
     * Does nothing while continuous checking is off; otherwise any result of 6 becomes a
     * VALIDATION_ERR describing the attempted insert.
     */
    void checkInsertBefore(Node node, Node newChild, Node refChild)
    {
        if (this.continuousValidityChecking) {
            if (validityAfterInsert(node, newChild, refChild) == 6) {
                throw new DOMException(DOMException.VALIDATION_ERR,
                    "validity of \"" + node + "\":" +
                        " can not insert node \"" + newChild + '"'
                        + " before node " + refChild);
            }
        }
    }


    short validityAfterRemove(Node node, Node oldChild)
    {
        final ValidatingDocument dummy = copyDocument();
        final Node dummyNode = findCorrespondingNode(dummy, node);
        final Node dummyOld = findCorrespondingNode(dummy, oldChild);
        dummyNode.removeChild(dummyOld);
        return dummy.validateDocument();
    }


    void checkRemoveChild(Node node, Node oldChild)
    {
        if (this.continuousValidityChecking)
        {
            if (validityAfterRemove(node, oldChild) == 6)
            {
                throw new DOMException(DOMException.VALIDATION_ERR,
                    "validity of \"" + node + "\":" +
                        " can not remove child \"" + oldChild + '"');
            }
        }
    }



    /**
     * dummy.renameNode goes through the copy's checkRename, which returns at once because
     * continuous checking stays off on copies.
     */
    private short validityAfterRename(Node node, String newNamespaceURI, String newQualifiedName)
    {
        final ValidatingDocument dummy = copyDocument();
        final Node dummyNode = findCorrespondingNode(dummy, node);
        dummy.renameNode(dummyNode, newNamespaceURI, newQualifiedName);
        return dummy.validateDocument();
    }


    private void checkRename(Node node, String newNamespaceURI, String newQualifiedName)
    {
        if (this.continuousValidityChecking)
        {
            if (validityAfterRename(node, newNamespaceURI, newQualifiedName) == 6)
            {
                throw new DOMException(DOMException.VALIDATION_ERR,
                    "validity of \"" + node + "\":" +
                        " can not rename node to \"" + newNamespaceURI + ':'
                        + newQualifiedName + '"');
            }
        }
    }


    short validityAfterReplace(Node node, Node newChild, Node oldChild)
    {
        final ValidatingDocument dummy = copyDocument();
        final Node dummyNode = findCorrespondingNode(dummy, node);
        final Node dummyNew = mapNewChild(dummy, newChild);
        final Node dummyOld = findCorrespondingNode(dummy, oldChild);
        dummyNode.replaceChild(dummyNew, dummyOld);
        return dummy.validateDocument();
    }


    void checkReplaceChild(Node node, Node newChild, Node oldChild)
    {
        if (this.continuousValidityChecking) {
            if (validityAfterReplace(node, newChild, oldChild) == 6) {
                throw new DOMException(DOMException.VALIDATION_ERR,
                    "validity of \"" + node + "\":" +
                        " can not replace child \"" + oldChild + '"' 
                        + " with " + newChild);
            }
        }
    }


    short validityAfterAppend(Node node, Node newChild)
    {
        final ValidatingDocument dummy = copyDocument();
        final Node dummyNode = findCorrespondingNode(dummy, node);
        final Node dummyNew = mapNewChild(dummy, newChild);
        dummyNode.appendChild(dummyNew);
        return dummy.validateDocument();
    }


    void checkAppendChild(Node node, Node newChild)
    {
        if (this.continuousValidityChecking) {
            if (validityAfterAppend(node, newChild) == 6) {
                throw new DOMException(DOMException.VALIDATION_ERR,
                    "validity of \"" + node + "\":" +
                        " can not append child \"" + newChild + '"');
            }
        }
    }


    /**
     * Validates the whole document; neither the node nor the checks mask narrows the check.
     */
    short checkNodeValidity(final Node node, final short checks)
    {
        return validateDocument();
    }


    ///////////////////////////////////////////////////////////////////////////
    // private inner classes
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Forwards attribute modification events to the target element.
     */
    private class AttrModifiedListener implements EventListener {

        /**
         * Registers this listener on the document.
         */
        AttrModifiedListener()
        {
            // Registers in the capture phase on the document, so every DOMAttrModified in the tree
            // reaches handleEvent before the target's own listeners.
            ValidatingDocument.this.addEventListener("DOMAttrModified", this, true);
        }

        /**
         * The target must be a ValidatingElement; the cast fails for any other element type.
         */
        public void handleEvent(Event event)
        {
            ((ValidatingElement) event.getTarget()).onMutation((MutationEvent)event);
        }

    }


    /**
     * A style sheet list that holds only sheets whose owner node passes acceptsTarget, and follows
     * those nodes as they enter and leave the document. The constructor fills it through
     * populateStyleSheets. The listener field is initialized before that call, because field
     * initializers run before the constructor body.
     */
    public abstract class LinkedStyleSheetList
        extends CSSStyleSheetListImpl
    {

        public LinkedStyleSheetList()
        {
            super();
            populateStyleSheets();
        }


        /**
         * The default filling copies the accepted sheets out of the document's main list, which
         * getStyleSheets creates if needed.
         */
        protected void populateStyleSheets()
        {
            final CSSStyleSheetListImpl ss = (CSSStyleSheetListImpl) getStyleSheets();
            for (int i=0; i < ss.getLength(); i++) {
                this.addSheet((CSSStyleSheetImpl) ss.getItem(i));
            }
        }


        protected abstract boolean acceptsTarget(EventTarget evtTarget);


        protected void addSheet(StyleSheet sheet)
        {
            final NodeImpl elem = (NodeImpl)sheet.getOwnerNode();
            addSheetIfAccepted(sheet, elem);
        }

        /**
         * elem must implement LinkStyle; its current sheet is added if the node is accepted.
         */
        protected void addSheetFor(final NodeImpl elem)
        {
            addSheetIfAccepted(((LinkStyle)elem).getSheet(), elem);
        }

        /**
         * Adding a sheet also starts watching its owner node, so that removing the node later
         * deletes the sheet.
         */
        private final void addSheetIfAccepted(final StyleSheet sheet, final NodeImpl elem)
        {
            if (elem != null && acceptsTarget(elem)) {
                this.add(sheet);
                this.listener.startWatching(elem);
            }
        }

        final StyleSheetNodeListener listener = new StyleSheetNodeListener();

        /**
         * Listens on the document for every node inserted into it in the capture phase, also
         * inside an inserted subtree, and on each watched node for its removal, so sheets follow
         * their owner nodes.
         */
        class StyleSheetNodeListener
            implements EventListener
        {
            public StyleSheetNodeListener()
            {
                ValidatingDocument.this.addEventListener("DOMNodeInsertedIntoDocument", this, true);
            }

            /**
             * A watched node listens for its own DOMNodeRemoved, and for DOMNodeRemovedFromDocument
             * so that removing an ancestor is seen too; the capture removal listener is dropped.
             */
            final void startWatching(final EventTarget target)
            {
                target.addEventListener("DOMNodeRemoved", this, false);
                target.addEventListener("DOMNodeRemovedFromDocument", this, false);
                target.removeEventListener("DOMNodeRemovedFromDocument", this, true);
            }

            /**
             * After removal, the node listens for DOMNodeRemovedFromDocument instead of
             * DOMNodeRemoved.
             */
            final void stopWatching(final EventTarget target)
            {
                target.removeEventListener("DOMNodeRemoved", this, false);
                target.removeEventListener("DOMNodeRemovedFromDocument", this, false);
                target.addEventListener("DOMNodeRemovedFromDocument", this, true);
            }

            /**
             * Only accepted LinkStyle targets with a sheet are handled. An insert adds the sheet
             * if it is not yet listed and starts watching the node; either removal event deletes
             * the sheet and switches the node to stopWatching.
             */
            public void handleEvent(Event evt)
            {
                final EventTarget target = evt.getTarget();
                if (target instanceof LinkStyle
                  && acceptsTarget(target)) {
                    final CSSStyleSheetImpl sheet =
                    	(CSSStyleSheetImpl) ((LinkStyle)evt.getTarget()).getSheet();
                    if (sheet != null) {
                        if ("DOMNodeInsertedIntoDocument".equals(evt.getType())) {
                            assert LinkedStyleSheetList.this.indexOf(sheet) < 0;
                            if (LinkedStyleSheetList.this.indexOf(sheet) < 0) {
                                add(sheet);
                            }
                            startWatching(target);

                        } else {
                            assert "DOMNodeRemoved".equals(evt.getType())
                              || "DOMNodeRemovedFromDocument".equals(evt.getType());
                            delete(sheet);
                            stopWatching(target);
                        }
                    }
                }
            }
        }

    }


    /**
     * Keeps only sheets owned by nodes of the document itself, such as style elements, and not by
     * xml-stylesheet processing instructions.
     */
    public class EmbeddedStyleSheetList extends LinkedStyleSheetList
    {
        protected EmbeddedStyleSheetList()
        {
            super();
        }

        protected boolean acceptsTarget(EventTarget evtTarget)
        {
            return !(evtTarget instanceof StylePINode);
        }

    };


    /**
     * Keeps only sheets owned by StylePINode, that is by xml-stylesheet processing instructions,
     * taken from the main list and from later inserts.
     */
    public class ExternalStyleSheetList extends LinkedStyleSheetList
    {
        protected ExternalStyleSheetList()
        {
            super();
        }

        protected boolean acceptsTarget(EventTarget evtTarget)
        {
            return (evtTarget instanceof StylePINode);
        }

    };


    ///////////////////////////////////////////////////////////////////////////
    // Member Variables
    ///////////////////////////////////////////////////////////////////////////

    private static final long SERIAL_VERSION_ID = -3301682159713016513L;

    // interface related
    private CSSOMParser cssomParser = null;
    /**
     * Created on first getStyleSheets; remove methods do nothing while it is null.
     */
    private CSSStyleSheetListImpl styleSheets = null;
    protected CSSStyleSheetListImpl externalStyleSheets = null;
    protected CSSStyleSheetListImpl embeddedStyleSheets = null;

    private StyleEngine defaultView = null;

    /**
     * Pending owner nodes, set by setLinkStyleNodeList or copyTo and cleared once the style sheet
     * list consumes them.
     */
    private List linkStyleNodes = null;

    // Configuration options.

    /** A preconfigured CSS Configuration. */
    protected StyleRule cssConfiguration = null;

    // other status
    /** DOM Configuration. */
    private DOMConfigurationImpl domConfiguration = null;

    /** Base URI used in place of the document URI when set. */
    private String overrideBaseURI = null;

    /**
     * Reset by validateDocument before each normalization and read right after it.
     */
    private boolean documentInvalid;
    /**
     * When true, every checked mutator first validates a trial copy and rejects edits that would
     * make the document invalid.
     */
    private boolean continuousValidityChecking = false;

    /**
     * Private undo/redo handling facility.
     */
    private final UndoableEditManager undoableEditManager;

	private final SequenceManager sequenceManager;


    // interface name constant strings

    public static final String DOM_NODE_IS_REMOVED = "DOMNodeIsRemoved";
    public static final String DOM_NODE_IS_REMOVED_IN_DOCUMENT = "DOMNodeIsRemovedInDocument";
    public static final String DOM_NODE_TO_BE_INSERTED = "DOMNodeToBeInserted";
}
