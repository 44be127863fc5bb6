/*
 * Keeps two weakly cached views of the element's own attributes, an inline CSS style declaration
 * and a class token list, in step with those attributes in both directions, and guards DOM
 * mutations with validation against the owner document. getStyle and getClassList build a view
 * only when the owner document has a CSS configuration. Edits on a view are written back through
 * that configuration, and onMutation reloads a cached view when its attribute changes. An
 * update-depth counter in each view stops the two directions from feeding each other. Attribute
 * changes are first replayed on a copy of the owner document and are refused when continuous
 * validity checking is on and the copy's validation returns 6, while child mutations are checked
 * by the owner document itself.
 */
package com.dallator.xml.core.model.dom;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.PSVIElementNSImpl;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSWildcard;
import com.dallator.css.CSSConfiguration;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.parser.selectors.ModificationData;
import com.dallator.util.TextSearch;
import com.dallator.xml.core.model.style.StyleRule;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.StringTokenizer;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMStringList;
import org.w3c.dom.Element;
import org.w3c.dom.NameList;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ElementCSSInlineStyle;
import org.w3c.dom.events.MutationEvent;

public class ValidatingElement extends PSVIElementNSImpl implements ElementCSSInlineStyle, org.w3c.dom.validation.ElementEditVAL, ClassListOwner {
  //
  // Data
  //

  private WeakReference styleRef ;
  /**
   * Held weakly, like styleRef, so a view no one else holds can be collected; updateCachedLists
   * drops a cleared reference and the getter then builds a fresh view.
   */
  private WeakReference classListRef ;
  
  //
  // Constructors
  //
  
  public ValidatingElement ( CoreDocumentImpl ownerDocument, String namespaceURI, String qualifiedName, String localpartName ) {
    super( ownerDocument, namespaceURI, qualifiedName, localpartName );
    // Both views start uncached and are built on the first getStyle or getClassList call.
    styleRef = null;
    classListRef = null;
  }

  public ValidatingElement ( CoreDocumentImpl ownerDocument, String namespaceURI, String qualifiedName ) {
    super( ownerDocument, namespaceURI, qualifiedName );
    styleRef = null;
    classListRef = null;
  }


  /**
   * Style declaration bound to one element: it loads its declarations from the element's style
   * attribute when built and again on later attribute mutations, and after every change event it
   * writes its text back to that attribute.
   */
  private static class InlineStyle extends CSSStyleDeclarationImpl {
    //
    // Constructors
    //
    
    public InlineStyle( ValidatingElement owner ) {
      super ();
      // The owner is held weakly, so this view does not keep its element alive; getOwner returns
      // null once the element is collected.
      this.ownerRef = new WeakReference( owner );
      Attr styleAttr = owner.findStyleAttribute();
      if ( styleAttr != null ) {
        loadFromAttribute( styleAttr );
      }
    }
    
    //
    // Data
    //
    
    private final Reference ownerRef;
    /**
     * Nonzero while a load or a write-back is running, and both check isUpdatable first. If a
     * write-back mutates the attribute, updateCachedLists skips the reload. If a load fires a
     * change event, writeBackStyle skips, so each round trip stops after one step.
     */
    private int updateDepth = 0;
    
    //
    // Access
    //
    
    final ValidatingElement getOwner() {
      return (ValidatingElement)( ownerRef.get() );
    }
    
    final boolean isUpdatable() {
      return this.updateDepth <= 0;
    }
    
    //
    // Operations
    //
    
    //@ Note: Override
    public String getCssText() {
      StringBuffer text = new StringBuffer ();
      super.appendCssText( text );
      // Replace all unescaped double quotes by single quotes
      int pos = TextSearch.indexOf( text, 0, '"', true );
      // Turns every double quote that is not preceded by a backslash into a single quote, e.g.
      // font-family: "A" becomes font-family: 'A', while an escaped \" is kept.
      if ( pos >= 0 ) do {
        if ( pos == 0 || text.charAt( pos - 1 ) != '\\' ) {
          text.setCharAt( pos, '\'' );
        }
        pos = TextSearch.indexOf( text, pos + 1, '"', true );
      } while ( pos >= 0 );
      return text.toString();
    }  
    
    /**
     * Writes through the configuration's setStyleAttribute; when the owner is gone or there is no
     * configuration, the declaration is emptied instead.
     */
    private void writeBackStyle() {
      if ( isUpdatable() ) {
        // Raised before the attribute is set, so the mutation this causes does not reload this
        // style in the middle of the write.
        this.updateDepth++;
        ValidatingElement element = this.getOwner();
        if ( element != null ) {
          StyleRule cssConfiguration = element.getCssConfiguration();
          if ( cssConfiguration != null ) {
            cssConfiguration.setStyleAttribute( element, getCssText() );
          } else {
            this.setCssText( "" );
          }
        } else {
          this.setCssText( "" );
        }
        this.updateDepth--;
      }
    }
    
    /**
     * Fills the attribute value into the style
     */
    void loadFromAttribute( Attr styleAttr ) {
      if ( isUpdatable() ) {
        this.updateDepth++;
        // A null attribute, passed when the style attribute was removed, empties the declaration.
        this.setCssText( styleAttr != null ? styleAttr.getValue() : "" );
        this.updateDepth--;
      }
    }
    
    //@ Note: override
    protected void fireEvent( StyleChangeEvent event ) {
      // Listeners are notified first, and only then is the new text copied to the attribute.
      super.fireEvent( event );
      // Write back the style to the attribute
      this.writeBackStyle();
    }
    
  }  // class InlineStyle
  
  /**
   * Returns null when the document has no CSS configuration. Otherwise it returns the cached view
   * if the weak reference still holds one, or else builds a new view from the current style
   * attribute and caches it weakly.
   */
  public CSSStyleDeclaration getStyle()
  {
    StyleRule cssConfiguration = this.getCssConfiguration();
    if ( cssConfiguration == null ) {
      return null;
    }
    // Given style is still valid
    if ( this.styleRef != null ) {
      InlineStyle style = (InlineStyle)this.styleRef.get();
      if ( style != null ) {
        return style;
      }
    }
    // New style is to be created 
    InlineStyle result = new InlineStyle( this );
    // Remember style reference
    this.styleRef = new WeakReference( result );
    return result;
  }

  /**
   * Scans the attributes from last to first and returns the first one the configuration recognizes
   * as a style attribute, so with several matches the one at the highest index wins. Returns null
   * without a configuration or without attributes.
   */
  Attr findStyleAttribute() {
    StyleRule config = this.getCssConfiguration();
    if ( config != null ) {
      if ( this.hasAttributes() ) {
        NamedNodeMap attrs = this.getAttributes();
        for ( int i = attrs.getLength() - 1; i >= 0; i-- ) {
          Attr attr = (Attr)attrs.item( i );
          if ( config.isStyleAttribute( attr ) ) {
            return attr;
          }
        }
      }
    }
    return null;
  }

  final StyleRule getCssConfiguration() {
    // The owner document must be a ValidatingDocument; any other document makes this cast throw
    // ClassCastException.
    return ((ValidatingDocument)this.ownerDocument).getCSSConfiguration();
  }

  /**
   * Takes the changed attribute from the event and passes a REMOVAL change as a removal, so the
   * matching cached view loads as empty.
   */
  void onMutation( MutationEvent mutationEvent ) {
    // Sync the cached style and class list with the changed attribute
    this.updateCachedLists( ModificationData.changedAttribute( mutationEvent ), (mutationEvent.getAttrChange() == MutationEvent.REMOVAL) );
  }  // onMutation(..)
  
  /**
   * A cached view is reloaded only if it still exists, is not inside its own load or write-back,
   * and the attribute is the kind it mirrors. A removed attribute is passed as null, which empties
   * the view.
   */
  private void updateCachedLists( Attr attribute, boolean removed ) {
    if ( this.styleRef != null ) {
      InlineStyle style = (InlineStyle)this.styleRef.get();
      if ( style != null ) {
        if ( style.isUpdatable() ) {
          CSSConfiguration config = ((ValidatingDocument)this.ownerDocument).getCSSConfiguration();
          if ( config != null && config.isStyleAttribute( attribute) ) {
            style.loadFromAttribute( ( removed ) ? null : attribute );
          }
        }
      } else {  
        // The view was collected, so the reference is dropped and the next getter builds a new
        // view.
        this.styleRef = null;
      }
    }
    if ( this.classListRef != null ) {
      ClassTokenList tokenList = (ClassTokenList)this.classListRef.get();
      if ( tokenList != null ) {
        if ( tokenList.isUpdatable() ) {
          CSSConfiguration config = ((ValidatingDocument)this.ownerDocument).getCSSConfiguration();
          if ( config != null && config.isClassAttribute( attribute ) ) {
            tokenList.loadFromAttribute( ( removed ) ? null : attribute );
          }
        }
      } else {  
        this.classListRef = null;
      }
    }
  }  // updateCachedLists(..)
  
  
  protected Object clone() 
    throws CloneNotSupportedException 
  {
    // The views are bound to the original element, so the clone starts without them and builds its
    // own on demand.
    Object result = super.clone();
    ((ValidatingElement)result).styleRef = null;
    ((ValidatingElement)result).classListRef = null;
    return result;
  }
  
  
  //
  // Handling of classes
  //
  
  static final String WHITESPACE = TextSearch.WHITESPACE;
  private static final char SPACE = ' '; // Space-delimiter between the class names for joining

  /**
   * Ordered set of the element's class names that keeps first-seen order and merges duplicates,
   * e.g. "a b a" loads as [a, b] and writes back as "a b". An inner class, so write-back reaches
   * the owning element directly.
   */
  private class ClassTokenList implements TokenList {
    
    //
    // Constructors
    //
    
    public ClassTokenList( Attr classAttr ) {
      // A null attribute leaves tokens null, so size returns 0 and toArray returns null until a
      // name is added.
      this.loadFromAttribute( classAttr );
    }
    
    //
    // Data
    //
    
    private int updateDepth = 0;
    /**
     * Null until an existing attribute is loaded or a name is added; every reader treats null as
     * empty.
     */
    private LinkedHashSet tokens = null;

    //
    // Operations
    //
    
    boolean isUpdatable() {
      return this.updateDepth <= 0;
    }
    
    private void writeBackClasses() {
      if ( isUpdatable() ) {
        // Raised so the attribute mutation caused by setClassAttribute does not reload this list
        // in the middle of the write.
        this.updateDepth++;
        StyleRule styleConfig = ValidatingElement.this.getCssConfiguration();
        if ( styleConfig != null ) {
          styleConfig.setClassAttribute( ValidatingElement.this, this.joinTokens() );
        } else {
          this.tokens.clear();
        }
        this.updateDepth--;
      }
    }
    
    /**
     * Joins the names with single spaces, e.g. [a, b] gives "a b"; a null or empty set gives "".
     */
    private String joinTokens() {
      if ( tokens == null || tokens.isEmpty() ) {
        return "";
      }
      Iterator it = tokens.iterator();
      StringBuffer result = new StringBuffer ( it.next().toString() );
      while ( it.hasNext() ) {
        result.append( SPACE );
        result.append( it.next().toString() );
      }
      return result.toString();
    }
    
    
    /**
     * Fills the attribute value into the token list
     */
    void loadFromAttribute( Attr classAttr ) {
      if ( isUpdatable() ) {
        this.updateDepth++;
        // Null stands for a removed attribute: the existing set is emptied but kept.
        if ( classAttr == null ) {
          if ( this.tokens != null ) {
            this.tokens.clear();
          }
        } else {
          if ( this.tokens == null ) {
            this.tokens = new LinkedHashSet();
          } else {
            this.tokens.clear();
          }
          // StringTokenizer skips runs of separator characters, so no empty names appear. The set
          // keeps a repeated name once, at its first position.
          StringTokenizer tokenizer = new StringTokenizer( classAttr.getNodeValue(), WHITESPACE );
          while ( tokenizer.hasMoreElements() ) {
            this.tokens.add( tokenizer.nextElement() );
          }
        }
        this.updateDepth--;
      }
    }
    
    //
    // TokenList implementation
    //
    
    //@ Note: Implement / override
    public boolean add( String token ) {
      if ( this.tokens == null ) {
        this.tokens = new LinkedHashSet();
      }
      // Writes back only when the set changed, so adding a name that is already present causes no
      // attribute mutation.
      boolean added = this.tokens.add( token );
      if ( added ) {
        this.writeBackClasses();
      }
      return added;
    }
    
    public Collection snapshot() {
      // Returns a copy, so later edits to the list do not show in it; null if no set was ever
      // created.
      return (this.tokens == null) ? null : (Collection)this.tokens.clone();
    }
    
    //@ Note: implement / override
    public void clear() {
      // With the set gone, joinTokens yields "" for the write-back.
      this.tokens = null;
      this.writeBackClasses();
    }
    
    //@ Note: implement / override
    public boolean remove( String token ) {
      boolean removed = false;
      if ( this.tokens != null ) {
        removed = this.tokens.remove( token );
      }
      if ( removed ) {
        this.writeBackClasses();
      }
      return removed;
    }
    
    //@ Note: implements / override
    public int size() {
      return ( this.tokens != null ) ? this.tokens.size() : 0;
    }
    
    //@ Note: implements / override
    public boolean contains( String token ) {
      return ( this.tokens != null ) && this.tokens.contains( token );
    }
    
    /**
     * Fills the array in insertion order; returns null rather than an empty array when there are
     * no names.
     */
    public String[] toArray() {
      if ( this.tokens != null ) {
        int count = this.tokens.size();
        if ( count > 0 ) {
          String[] result = new String [count];
          Iterator it = this.tokens.iterator();
          for ( int i = 0; i < count; i++ ) {
            result[i] = (String)it.next();
          }
          return result;
        }
      }
      return null;
    }
    
  }  // class ClassTokenList
  
    //
    // Class list
    //

    public TokenList getClassList() {
      // Works like getStyle: null without a configuration, otherwise the weakly cached list or a
      // new one loaded from findClassAttribute.
      StyleRule cssConfiguration = this.getCssConfiguration();
      if ( cssConfiguration == null ) {
        return null;
      }
      // Given list is still valid
      if ( this.classListRef != null ) {
        TokenList list = (TokenList)this.classListRef.get();
        if ( list != null ) {
          return list;
        }
      }
      // New list is to be created 
      ClassTokenList list = new ClassTokenList( this.findClassAttribute() );
      // Remember list reference
      this.classListRef = new WeakReference( list );
      return list;
    }
    
    /**
     * Same last-to-first scan as findStyleAttribute, but matching with isClassAttribute.
     */
    Attr findClassAttribute() {
      StyleRule config = this.getCssConfiguration();
      if ( config != null ) {
        if ( this.hasAttributes() ) {
          NamedNodeMap attrs = this.getAttributes();
          for ( int i = attrs.getLength() - 1; i >= 0; i-- ) {
            Attr attr = (Attr)attrs.item( i );
            if ( config.isClassAttribute( attr ) ) {
              return attr;
            }
          }
        }
      }
      return null;
    }
  
  
  public NameList getAllowedChildren() {
    return null;
    } // getAllowedChildren

  private static NameList collectTermNames ( XSTerm term ) {
    term.getType();
    return null;
    } // collectTermNames

  private static NameList collectTypeNames ( XSTypeDefinition type ) {
    if ( type.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE ) {
      return null;
      }
    XSComplexTypeDefinition complexType = (XSComplexTypeDefinition)type ;
    switch ( complexType.getContentType() ) {
      case XSComplexTypeDefinition.CONTENTTYPE_ELEMENT :
      case XSComplexTypeDefinition.CONTENTTYPE_MIXED :
        XSParticle particle;
        NameCollector names = new NameCollector ();
        do {
          particle = complexType.getParticle();
          names.addAll( collectTermNames( particle.getTerm() ) );
          } while ( false );
        return null;
      default : return null;
      } // switch
    } // collectTypeNames

  public NameList getAllowedFirstChildren() {
    return collectTypeNames( getTypeDefinition() );
    } // getAllowedFirstChildren

  public NameList getAllowedParents() {
    return null;
    } // getAllowedParents

  public NameList getAllowedNextSiblings() {
    return null;
    }

  public NameList getAllowedPreviousSiblings() {
    return null;
    }

  /**
   * Returns the type's attribute uses only for complex types with element or mixed content; simple
   * types and empty or simple-content complex types give null.
   */
  private XSObjectList getAttributeUses () {
    if ( getTypeDefinition().getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE ) {
      return null;
      }
    XSComplexTypeDefinition p = (XSComplexTypeDefinition)getTypeDefinition();
    switch ( p.getContentType() ) {
      case XSComplexTypeDefinition.CONTENTTYPE_EMPTY : return null;
      case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
        return null;

      case XSComplexTypeDefinition.CONTENTTYPE_ELEMENT:
      case XSComplexTypeDefinition.CONTENTTYPE_MIXED :
        return p.getAttributeUses();
      default: return null;
      } // switch
    };

  /**
   * Collects each attribute use's declaration plus the type's attribute wildcard, if any. Unlike
   * getRequiredAttributes, it returns the collector even when it is empty.
   */
  public NameList getAllowedAttributes() {
    XSObjectList attrUses;
    if ( (attrUses = getAttributeUses()) == null ) return null;
    XSComplexTypeDefinition p = (XSComplexTypeDefinition)getTypeDefinition();
    NameCollector names = new NameCollector();
    for ( int i = 0; i < attrUses.getLength(); i++ )
      names.add(((XSAttributeUse)attrUses.item(i)).getAttrDeclaration());
    XSWildcard w = p.getAttributeWildcard();
    if (w != null) names.add(w);
    return names;
    } // getAllowedAttributes

  /**
   * Adds the namespace and name of every use marked required; returns null rather than an empty
   * list when there are none.
   */
  public NameList getRequiredAttributes() {
    XSObjectList attrUses;
    if ( (attrUses = getAttributeUses()) == null ) return null;
    NameCollector names = new NameCollector();
    for ( int i = 0; i < attrUses.getLength(); i++ ) {
      XSAttributeUse use = (XSAttributeUse)attrUses.item(i);
      if ( use.getRequired() ) {
        XSAttributeDeclaration decl = use.getAttrDeclaration();
        names.add( decl.getNamespace(), decl.getName() );
        }
      }
    return ( names.getLength() > 0 ) ? names : (NameList)null;
    }

  public short getContentType() {
    if ( getTypeDefinition().getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE ) return 5;
    XSComplexTypeDefinition type = (XSComplexTypeDefinition)getTypeDefinition();
    switch ( type.getContentType() ) {
      case XSComplexTypeDefinition.CONTENTTYPE_EMPTY: return 1;
      case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE: return 5;
      case XSComplexTypeDefinition.CONTENTTYPE_ELEMENT: return 4;
      case XSComplexTypeDefinition.CONTENTTYPE_MIXED: return 3;
      default: return (short)-1;
      } // switch
    } // getContentType

  /**
   * Trial run: copies the owner document, finds this element's counterpart in the copy, applies
   * the change there and returns the copy's validateDocument result. The other can* attribute
   * methods below follow the same steps.
   */
  public short canSetTextContent ( String text ) {
    ValidatingDocument currentDocument = (ValidatingDocument)this.getOwnerDocument();
    ValidatingDocument tempDocument = currentDocument.copyDocument();
    ValidatingElement contextPattern = (ValidatingElement)currentDocument.findCorrespondingNode( tempDocument, this );
    contextPattern.setTextContent( text );
    return tempDocument.validateDocument();
    } // canSetTextContent

  public void setTextContent ( String text ) {
    org.w3c.dom.validation.DocumentEditVAL currentDocument = (org.w3c.dom.validation.DocumentEditVAL)getOwnerDocument();
    // The trial runs only with continuous validity checking on. A result of 6 throws
    // VALIDATION_ERR before the change is made here, and any other result lets it through.
    if ( currentDocument.getContinuousValidityChecking() ) {
      if ( canSetTextContent( text ) == 6 ) {
        throw new DOMException ( DOMException.VALIDATION_ERR,
          "validity: can not set text content \"" + text + "\"" + " on node " + this
          );
        }
      }
    super.setTextContent ( text );
    }

  public short canSetAttribute ( String name, String value ) {
    ValidatingDocument currentDocument = (ValidatingDocument)this.getOwnerDocument();
    ValidatingDocument tempDocument = currentDocument.copyDocument();
    Element contextPattern = (Element)currentDocument.findCorrespondingNode( tempDocument, this );
    contextPattern.setAttribute( name, value );
    return tempDocument.validateDocument();
    } // canSetAttribute

  public void setAttribute ( String name, String value ) {
    org.w3c.dom.validation.DocumentEditVAL currentDocument = (org.w3c.dom.validation.DocumentEditVAL)getOwnerDocument();
    if ( currentDocument.getContinuousValidityChecking() ) {
      // Same guard as setTextContent, using canSetAttribute.
      if ( canSetAttribute( name, value ) == 6 ) {
        throw new DOMException ( DOMException.VALIDATION_ERR,
          "validity: can not set attribute value \"" + value + "\""
          + " on attribute \"" + name + "\""
          + " on node " + this
          );
        }
      }
    super.setAttribute ( name, value );
    }

  /**
   * Trial run on a document copy, as in canSetTextContent.
   */
  public short canSetAttributeNode ( Attr newAttr ) {
    ValidatingDocument currentDocument = (ValidatingDocument)this.getOwnerDocument();
    ValidatingDocument tempDocument = currentDocument.copyDocument();
    Element contextPattern = (Element)currentDocument.findCorrespondingNode( tempDocument, this );
    contextPattern.setAttributeNode( (Attr)tempDocument.importNode( newAttr, true ) );
    return tempDocument.validateDocument();
    } // canSetAttributeNode

  public Attr setAttributeNode ( Attr newAttr ) {
    org.w3c.dom.validation.DocumentEditVAL currentDocument = (org.w3c.dom.validation.DocumentEditVAL)getOwnerDocument();
    if ( currentDocument.getContinuousValidityChecking() ) {
      // Same guard as setTextContent, using canSetAttributeNode.
      if ( canSetAttributeNode( newAttr ) == 6 ) {
        throw new DOMException ( DOMException.VALIDATION_ERR,
          "validity: can not add attribute \"" + newAttr + "\"" + " on node " + this
          );
        }
      }
    return super.setAttributeNode( newAttr );
    }

  /**
   * Trial run on a document copy, as in canSetTextContent.
   */
  public short canSetAttributeNS ( String namespaceURI, String qualifiedName, String value ) {
    ValidatingDocument currentDocument = (ValidatingDocument)this.getOwnerDocument();
    ValidatingDocument tempDocument = currentDocument.copyDocument();
    Element contextPattern = (Element)currentDocument.findCorrespondingNode( tempDocument, this );
    contextPattern.setAttributeNS( namespaceURI, qualifiedName, value );
    return tempDocument.validateDocument();
    } // canSetAttributeNS

  public void setAttributeNS ( String namespaceURI, String qualifiedName, String value ) {
    org.w3c.dom.validation.DocumentEditVAL currentDocument = (org.w3c.dom.validation.DocumentEditVAL)getOwnerDocument();
    if ( currentDocument.getContinuousValidityChecking() ) {
      // Same guard as setTextContent, using canSetAttributeNS.
      if ( canSetAttributeNS( namespaceURI, qualifiedName, value ) == 6 ) {
        throw new DOMException ( DOMException.VALIDATION_ERR,
          "validity: can not set attribute value \"" + value + "\""
          + " on attribute \"" + namespaceURI + ":" + qualifiedName + "\""
          + " on node " + this
          );
        }
      }
    super.setAttributeNS ( namespaceURI, qualifiedName, value );
    }

  /**
   * Trial run on a document copy, as in canSetTextContent.
   */
  public short canRemoveAttribute ( String name ) {
    ValidatingDocument currentDocument = (ValidatingDocument)this.getOwnerDocument();
    ValidatingDocument tempDocument = currentDocument.copyDocument();
    Element contextPattern = (Element)currentDocument.findCorrespondingNode( tempDocument, this );
    contextPattern.removeAttribute( name );
    return tempDocument.validateDocument();
    } // canRemoveAttribute

  public void removeAttribute ( String name ) {
    org.w3c.dom.validation.DocumentEditVAL currentDocument = (org.w3c.dom.validation.DocumentEditVAL)getOwnerDocument();
    if ( currentDocument.getContinuousValidityChecking() ) {
      // Same guard as setTextContent, using canRemoveAttribute.
      if ( canRemoveAttribute( name ) == 6 ) {
        throw new DOMException ( DOMException.VALIDATION_ERR,
          "validity: can not remove attribute \"" + name + "\""
          + " on node " + this
          );
        }
      }
    super.removeAttribute ( name );
    }

  /**
   * Trial run on a document copy, as in canSetTextContent.
   */
  public short canRemoveAttributeNS ( String namespaceURI, String localName ) {
    ValidatingDocument currentDocument = (ValidatingDocument)this.getOwnerDocument();
    ValidatingDocument tempDocument = currentDocument.copyDocument();
    Element contextPattern = (Element)currentDocument.findCorrespondingNode( tempDocument, this );
    contextPattern.removeAttributeNS( namespaceURI, localName );
    return tempDocument.validateDocument();
    } // canRemoveAttributeNS

  public void removeAttributeNS ( String namespaceURI, String localName ) {
    org.w3c.dom.validation.DocumentEditVAL currentDocument = (org.w3c.dom.validation.DocumentEditVAL)getOwnerDocument();
    if ( currentDocument.getContinuousValidityChecking() ) {
      // Same guard as setTextContent, using canRemoveAttributeNS.
      if ( canRemoveAttributeNS( namespaceURI, localName ) == 6 ) {
        throw new DOMException ( DOMException.VALIDATION_ERR,
          "validity: can not remove attribute \"" + namespaceURI + ":" + localName + "\"" + " on node " + this
          );
        }
    }
    super.removeAttributeNS ( namespaceURI, localName );
    }

  /**
   * The node is cast to Attr here, so any other node type throws ClassCastException.
   */
  public short canRemoveAttributeNode ( Node oldAttr ) {
    ValidatingDocument currentDocument = (ValidatingDocument)this.getOwnerDocument();
    ValidatingDocument tempDocument = currentDocument.copyDocument();
    Element contextPattern = (Element)currentDocument.findCorrespondingNode( tempDocument, this );
    contextPattern.removeAttributeNode( contextPattern.getAttributeNode( ((Attr)oldAttr).getName() ) );
    return tempDocument.validateDocument();
    } // canRemoveAttributeNode

  public Attr removeAttributeNode ( Attr oldAttr ) {
    org.w3c.dom.validation.DocumentEditVAL currentDocument = (org.w3c.dom.validation.DocumentEditVAL)getOwnerDocument();
    if ( currentDocument.getContinuousValidityChecking() ) {
      // Same guard as setTextContent, using canRemoveAttributeNode.
      if ( canRemoveAttributeNode( oldAttr ) == 6 ) {
        throw new DOMException ( DOMException.VALIDATION_ERR,
          "validity: can not remove attribute \"" + oldAttr + "\"" + " on node " + this
          );
        }
      }
    return super.removeAttributeNode( oldAttr );
    }

  public short isElementDefined ( String qualifiedName ) {
    return 0;
    } // isElementDefined

  public short isElementDefinedNS ( String namespaceURI,  String qualifiedName ) {
    return 0;
    } // isElementDefinedNS

  /**
   * This lookup, like the child checks below, is answered by the owner document, which must be a
   * ValidatingDocument.
   */
  public String getDefaultValue () {
    return ((ValidatingDocument)getOwnerDocument()).getDefaultValueOf( this );
    }

  public DOMStringList getEnumeratedValues () {
    return ((ValidatingDocument)getOwnerDocument()).getEnumeratedValuesOf( this );
    }

  public short canInsertBefore ( Node newChild, Node refChild ) {
    return ((ValidatingDocument)getOwnerDocument()).validityAfterInsert( this, newChild, refChild );
    } // canInsertBefore

  /**
   * Unlike the attribute setters, this always calls the document's check without looking at the
   * continuous-checking flag itself; the change is applied only if the check returns normally.
   */
  public Node insertBefore ( Node newChild, Node refChild ) {
    ((ValidatingDocument)getOwnerDocument()).checkInsertBefore( this, newChild, refChild );
    return super.insertBefore ( newChild, refChild );
    }

  public short canRemoveChild ( Node oldChild ) {
    return ((ValidatingDocument)getOwnerDocument()).validityAfterRemove( this, oldChild );
    } // canRemoveChild

  public Node removeChild ( Node oldChild ) {
    ((ValidatingDocument)getOwnerDocument()).checkRemoveChild( this, oldChild );
    return super.removeChild ( oldChild );
    }

  public short canReplaceChild ( Node newChild, Node oldChild ) {
    return ((ValidatingDocument)getOwnerDocument()).validityAfterReplace( this, newChild, oldChild );
    } // canReplaceChild

  public Node replaceChild ( Node newChild, Node oldChild ) {
    ((ValidatingDocument)getOwnerDocument()).checkReplaceChild( this, newChild, oldChild );
    return super.replaceChild ( newChild, oldChild );
    }

  public short canAppendChild ( Node newChild ) {
    return ((ValidatingDocument)getOwnerDocument()).validityAfterAppend( this, newChild );
    } // canAppendChild

  public Node appendChild ( Node newChild ) {
    ((ValidatingDocument)getOwnerDocument()).checkAppendChild( this, newChild );
    return super.appendChild ( newChild );
    }

  /**
   * The switches are passed unchanged to the document's checkNodeValidity.
   */
  public short nodeValidity ( short switches ) {
    return ((ValidatingDocument)getOwnerDocument()).checkNodeValidity( this, switches );
    }

}
