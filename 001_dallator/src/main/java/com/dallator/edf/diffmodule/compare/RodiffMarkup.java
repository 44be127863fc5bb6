/*
 * Reads and resolves rodiff change markup in a DOM tree. That markup is ins and del wrapper
 * elements, rodiff:-prefixed attributes, and comments, CDATA sections and processing instructions
 * whose value or target starts with insert, delete or unchanged. resolveElementMarkup walks an
 * element's subtree from its last child backward, handing elements back to itself and other nodes
 * to resolveNodeMarkup, so that accepting keeps inserted content and rejecting keeps deleted
 * content. An optional long[2] range collects the lowest and highest index seen, through
 * recordIndex. parseAttributes and writeAttributesExcept read the name=quoted-value strings stored
 * in markup attributes, and NodeCursor walks a subtree in document order with a stack of child
 * positions, which collectMatching drives with a NodeFilter.
 */
package com.dallator.edf.diffmodule.compare;

import com.dallator.util.dom.DomUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * This class contains static utility methods related to the DOM changebar markup
 * used within rodiff.
 */
public class RodiffMarkup {
    
    /* static fields */
    /* -------------------------------------------------------------------------------- */
    
    public static final String XMLNS_DECLARATION = "xmlns:rodiff";
    
    /**
     * The namespace prefix for all rodiff markup elements and attributes.
     */
    public static final String PREFIX = "rodiff:";
    
    /**
     * Both attributes hold decimal numbers read with Long.parseLong; the index attribute also
     * feeds the long[2] range that recordIndex maintains.
     */
    public static final String GROUP_ATTRIBUTE = PREFIX + "group";
    public static final String INDEX_ATTRIBUTE = PREFIX + "index";
    
    /**
     * These hold name=quoted-value strings in the form parseAttributes reads; on reject,
     * resolveElementMarkup removes the names found only in the new set and writes back each old
     * pair.
     */
    public static final String OLD_ATTRIBUTES = PREFIX + "old-attributes";
    public static final String NEW_ATTRIBUTES = PREFIX + "new-attributes";
    /**
     * Its value is compared case-insensitively with "true" and, together with the accept flag,
     * decides whether the element is kept as a container or unwrapped.
     */
    public static final String NEW_CONTAINER = PREFIX + "new-container";
    
    /**
     * Only the presence of these attributes is checked, never their values: either one marks the
     * element as wholly inserted or deleted.
     */
    public static final String INSERT_ATTRIBUTE = PREFIX + "insert";
    public static final String DELETE_ATTRIBUTE = PREFIX + "delete";
    
    /**
     * Matched against getNodeName(), so only unprefixed ins and del elements act as change
     * wrappers.
     */
    public static final String INS_ELEMENT = "ins";
    public static final String DEL_ELEMENT = "del";
    
    /** The prefix of inserted node values. */
    public static final String INSERT_VALUE = "insert";
    
    /** The length of {@link #INSERT_VALUE}. */
    public static final int INSERT_LENGTH = INSERT_VALUE.length();
    
    /**
     * Resolved comments, CDATA sections and processing instructions are rewritten to start with
     * this prefix, so a second resolution pass skips them and getChangeId returns null for them.
     */
    public static final String UNCHANGED_VALUE = "unchanged";
    
    /** The prefix of deleted node values. */
    public static final String DELETE_VALUE = "delete";
    
    /** The length of {@link #DELETE_VALUE}. */
    public static final int DELETE_LENGTH = DELETE_VALUE.length();
    
    /**
     * Separates the change ID from the rest of a comment or CDATA value, as in insert12 text.
     */
    public static final char SPACE_CHAR = ' ';
    
    /**
     * A keyed map of span-related attribute keys.
     */
    private static Map spanAttributes;
    
    /* static methods */
    /* -------------------------------------------------------------------------------- */
    
    /**
     * Collects all nodes under the given root that match the given filter, by default
     * all nodes carrying diff markup.
     *
     * @return the number of collected nodes
     */
    public static int collectMatching( Node root, Collection into,
                                       NodeFilter filter ){
        
        // The root itself is never tested, because the cursor's first next() moves straight to its
        // first child; a root without children ends the loop at once and 0 is returned. A null
        // filter falls back to DiffMarkupFilter. Nodes are added to into in document order, and
        // count covers only the additions made here, whatever into held before.
        int count = 0;
        if( null == filter ){ filter = DiffMarkupFilter.INSTANCE; }
        
        NodeCursor cursor = new NodeCursor( root );
        Node n;
        while( null != ( n = cursor.nextMatching( filter ) ) ){
            into.add( n );
            ++count;
        }
        return count;
    }
    
    /**
     * Removes the attributes named in the given string from the given map and returns
     * whether the map is empty afterwards.
     *
     * @param  str an attribute string
     * @param  attributes the map to remove the named attributes from
     *
     * @return whether the map is empty, or true if the map cannot be modified
     */
    public static boolean isFullyRemoved( String str, Map attributes ){
        
        // parseAttributes with accept false removes each named pair from the map. A map whose
        // remove throws UnsupportedOperationException, as Collections.unmodifiableMap does, ends
        // the parse at the first named pair and yields true; a string without '=' parses nothing
        // and the result is whether the map was already empty.
        try {
            parseAttributes( str, attributes, false );
        } catch( UnsupportedOperationException x ){
            return true; // the map is unmodifiable
        }
        return attributes.isEmpty();
    }
    
    /**
     * Tests whether or not the given node lies within the given container node.
     *
     * @param  container the container node to test against
     * @param  node the node to test
     * @param  visitSubclassNodes whether or not the node itself counts as contained
     *
     * @return whether ot not the node is contained in the container
     *
     * @exception NullPointerException if the container node is null
     */
    static boolean isContainedIn( Node container, Node node, boolean visitSubclassNodes )
        throws NullPointerException {
        
        // Walks the parent chain upward from node, or from its parent when visitSubclassNodes is
        // false so the node never matches itself, until it meets container or runs out of
        // ancestors. Example: for a text node inside p inside body, asking about body gives true
        // either way, while asking about the text node itself gives true only with
        // visitSubclassNodes.
        if( null == container )
            throw new NullPointerException();
        if( ! visitSubclassNodes )
            node = node.getParentNode();
        for(Node p = node; null != p; p = p.getParentNode()){
            if( p == container ) return true;
        }
        return false;
    }
    
    /**
     * Given a string prefixed with either 'insert' or 'delete', this will return the
     * change ID contained within, or null if no change ID is present.
     *
     * @param  value a string value containing changebar markup
     *
     * @return the change ID, or null
     */
    static String getChangeId( String value ){
        
        // The ID is the text between the six-character prefix and the first space. Example:
        // "insert12 note" gives start 6 and space 8, so the ID is "12"; "delete note" has its
        // space at 6, not past the prefix, and "delete12" has no space, so both give null. Any
        // value not starting with unchanged is cut at the delete length, which equals the insert
        // length.
        String id = null;
        if( null != value && !value.startsWith( UNCHANGED_VALUE ) ){
            int start = value.startsWith( INSERT_VALUE ) ? INSERT_LENGTH : DELETE_LENGTH;
            int space = value.indexOf( SPACE_CHAR );
            if( start < space ) // only if there is text between the prefix and the space
                id = value.substring( start, space );
        }
        return id;
    }
    
    /**
     * Gets the value containing rodiff markup for the given node. This takes the cases
     * of element, comment, CDATA section, and processing instruction nodes into account.
     *
     * @param  n a node
     * @param  key the markup attribute key, if n is an Element node
     *
     * @return a markup value
     */
    static String getMarkupValue( Node n, String key ){
        
        // Elements report the raw attribute value, with an empty value turned into null since
        // getAttribute gives an empty string for a missing attribute. Comments and CDATA sections
        // report the change ID from their value and processing instructions from their target, so
        // key is ignored for them; every other node type gives null.
        String markup = null;
        switch( n.getNodeType() ){
            case Node.ELEMENT_NODE :
                markup = ((Element)n).getAttribute( key );
                if( null != markup && 0 >= markup.length() ) markup = null;
                break;
            case Node.COMMENT_NODE :
            case Node.CDATA_SECTION_NODE :
                markup = getChangeId( n.getNodeValue() );
                break;
            case Node.PROCESSING_INSTRUCTION_NODE :
                markup = getChangeId( ((ProcessingInstruction)n).getTarget() );
                break;
        }
        return markup;
    }
    
    /**
     * Gets the index from the rodiff markup of the given node, or the index of the
     * given default if the node has no valid index.
     *
     * @return an index, or -1
     */
    static long getIndexOrDefault( Node n, IndexSource defaultRange ){
        
        // A missing, unparsable or negative index all leave index below 0, and only then is the
        // index field of defaultRange used; with a null defaultRange the result stays -1. Example:
        // rodiff:index="abc" makes parseLong throw, which is swallowed, so the default range's
        // index is returned.
        long index = -1;
        try {
            String value = getMarkupValue( n, RodiffMarkup.INDEX_ATTRIBUTE );
            if( null != value )
                index = Long.parseLong( value );
        } catch( Exception x ){/* swallow -- returns -1 if invalid */}
        if( 0 > index && null != defaultRange )
            index = defaultRange.index;
        return index;
    }
    
    /**
     * Gets the group number from the rodiff markup of the given node.
     *
     * @return a group number, or -1
     */
    static long getGroup( Node n ){
        
        // Unlike getIndexOrDefault there is no fallback: a missing or unparsable group yields -1,
        // while a negative number in the markup is returned as parsed.
        long group = -1;
        try {
            String value = getMarkupValue( n, RodiffMarkup.GROUP_ATTRIBUTE );
            if( null != value )
                group = Long.parseLong( value );
        } catch( Exception x ){/* swallow -- returns -1 if invalid */}
        return group;
    }
    
    /**
     * Tests whether the given attribute string contains colspan or rowspan attributes.
     */
    static boolean hasSpanAttribute( String attribute ){
        
        // The substring test is only a cheap filter; the string then goes to isFullyRemoved with
        // the unmodifiable span map, so the answer comes from that method: true once the string
        // holds a parsable name=value pair, false if it holds no '='.
        if( null != attribute && 0 < attribute.length()
                && ( 0 <= attribute.indexOf( "colspan" )
                || 0 <= attribute.indexOf( "rowspan" ) ) ){
            // The map is built once on first use and kept in the static field; its unmodifiable
            // wrapper makes every removal attempt inside parseAttributes throw.
            if( null == spanAttributes ){
                Map m = new LinkedHashMap( 4 );
                m.put( "colspan", "colspan" );
                m.put( "rowspan", "rowspan" );
                spanAttributes = Collections.unmodifiableMap( m );
            }
            
            return isFullyRemoved( attribute, spanAttributes );
        }
        return false;
    }
    
    /**
     * Resolves the given node change markup.
     *
     * @param  node a node to resolve changebar markup for
     * @param  accept whether to select the newer (inserted) content over deleted (older)
     *         content
     * @param  range an optional two-element array receiving the lowest and highest
     *         index found during processing
     *
     * @return the resolved node, or null if it was removed
     */
    public static Node resolveNodeMarkup( Node node, boolean accept, long[] range ){
        
        // Only processing instructions, comments and CDATA sections are handled; any other node,
        // elements included, comes back unchanged. For a processing instruction the marker is read
        // from its target, for the others from its value.
        switch( node.getNodeType() ){
            case Node.PROCESSING_INSTRUCTION_NODE :
            case Node.COMMENT_NODE :
            case Node.CDATA_SECTION_NODE : {
                ProcessingInstruction pi = null;
                String value = ( Node.PROCESSING_INSTRUCTION_NODE == node.getNodeType() )
                    ? ( pi = (ProcessingInstruction)node ).getTarget()
                    : node.getNodeValue();
                
                // only process marked-up nodes
                if( !value.startsWith( UNCHANGED_VALUE ) ){
                    // Any value that does not start with delete is treated as an insertion, and
                    // both prefixes are six characters long, so length strips either one.
                    boolean remove = value.startsWith( DELETE_VALUE );
                    final int length = remove ? DELETE_LENGTH : INSERT_LENGTH;
                    
                    // if the 'range' argument is non-null, read the id and update the
                    // index ranges
                    if( null != range ){
                        // For comments and CDATA the ID runs up to the first space after the
                        // prefix, or to the end of the value when there is none; for a processing
                        // instruction the whole rest of the target is the ID. recordIndex ignores
                        // an empty or non-numeric ID.
                        final String id;
                        if( null == pi ){ // comment or CDATA section
                            int space = value.indexOf( ' ', length );
                            id = ( 0 > space )
                                ? value.substring( Math.min( length, value.length() ) )
                                : value.substring( length, space );
                        } else {
                            id = value.substring( length );
                        }
                        recordIndex( id, range );
                    }
                    
                    // drop deleted content when accepting, inserted content when rejecting
                    if( accept ? remove : !remove ){
                        // Example: with accept true a comment "delete7 x" is detached here, while
                        // "insert7 x" falls through and becomes "unchanged7 x". The caller
                        // receives null for a detached node.
                        node.getParentNode().removeChild( node );
                        node = null;
                    } else if( null != pi ){
                        // create a new processing instruction with the changed markup
                        Document doc = pi.getOwnerDocument();
                        // The DOM offers no way to change a processing instruction's target, so a
                        // replacement with the unchanged prefix and the same data is inserted
                        // before the old one, which is then removed; the new node is returned.
                        Node newNode = doc.createProcessingInstruction(
                            ( UNCHANGED_VALUE + value.substring( length ) ), pi.getNodeValue() );
                        Node parent = pi.getParentNode();
                        Node nextSibling = pi;
                        parent.insertBefore( newNode, nextSibling );
                        parent.removeChild( pi );
                        node = newNode;
                    } else { // replace the node value with the changed markup
                        // Comment and CDATA values are rewritten in place, keeping the ID and any
                        // text after it.
                        node.setNodeValue( UNCHANGED_VALUE + value.substring( length ) );
                    }
                }
                break;
            }
        }
        return node;
    }
    
    /**
     * Resolves the given node change markup and any descendants to determine whether or
     * not to remove any nodes.
     *
     * @param  e the node to test
     * @param  accept whether to select the newer (inserted) content over deleted (older)
     *         content
     * @param  range an optional two-element array receiving the lowest and highest
     *         index found during processing
     *
     * @return the resolved element, or null if it was removed
     */
    public static Element resolveElementMarkup( Element e, boolean accept, long[] range ){
        
        // Two flags decide the outcome. With removeElement and removeDescendants both set, the
        // element and its subtree are dropped. removeDescendants alone resolves the children and
        // then unwraps them into the parent. With neither set, the children are resolved and the
        // element is kept. removeElement alone leaves the element in place with its markup
        // attributes stripped and its children not visited.
        Map newAttributes = null;
        Map oldAttributes = null;
        List markupAttributes = null;
        boolean removeElement = false;
        boolean removeDescendants = false;
        String newName = null;
        
        String name = e.getNodeName();
        if( INS_ELEMENT.equals( name ) ){
            // An ins wrapper is unwrapped when accepting and dropped with its content when
            // rejecting; del is the reverse. Example: accept true on <del rodiff:index="3">x</del>
            // sets both flags and removes it, recording 3 in range.
            removeDescendants = true;
            removeElement = !accept;
            // getAttribute returns an empty string when the index is missing, which recordIndex
            // ignores. name is reused as a scratch variable here and below.
            if( null != range && null != ( name = e.getAttribute( INDEX_ATTRIBUTE ) ) )
                recordIndex( name, range );
        } else if( DEL_ELEMENT.equals( name ) ){
            removeDescendants = true;
            removeElement = accept;
            if( null != range && null != ( name = e.getAttribute( INDEX_ATTRIBUTE ) ) )
                recordIndex( name, range );
        } else if( e.hasAttributes() ){
            // test is true only when a range is given; recorded starts true without a range, so
            // the index attribute is then never read.
            final boolean test;
            if( null != range )
                test = true;
            else
                test = false;
            
            boolean recorded = !test;
            NamedNodeMap map = e.getAttributes();
            // Only attributes present in the source count, not defaulted ones. Each later markup
            // attribute overwrites the flags, so the outcome can depend on the order in which the
            // NamedNodeMap reports them.
            for(int i = 0, max = map.getLength(); max > i; ++i ){
                Attr attr = (Attr)map.item( i );
                if( attr.getSpecified() ){
                    name = attr.getNodeName();
                    if( name.startsWith( PREFIX ) ){
                        if( null == markupAttributes )
                            markupAttributes = new ArrayList();
                        markupAttributes.add( name );
                        
                        if( INSERT_ATTRIBUTE.equals( name ) ){
                            // A rodiff:insert element is removed with its subtree when rejecting;
                            // when accepting only removeElement is set, which below leaves it in
                            // place with its markup stripped. rodiff:delete mirrors this.
                            removeDescendants = !accept;
                            removeElement = true;
                        } else if( DELETE_ATTRIBUTE.equals( name ) ){
                            removeDescendants = accept;
                            removeElement = true;
                        } else if( null != NEW_CONTAINER
                                && NEW_CONTAINER.equals( name ) ){
                            // Example: value "true" with accept true gives removeDescendants
                            // false, so the element stays as a container. The same value when
                            // rejecting, or any other value when accepting, gives true, and the
                            // element is unwrapped.
                            removeElement = false;
                            removeDescendants = ( accept != "true"
                                .equalsIgnoreCase( attr.getNodeValue() ) );
                        } else if( NEW_ATTRIBUTES.equals( name ) ){
                            if( 0 <= ( name = attr.getValue() ).length() ){
                                // Parsed into insertion-ordered maps so the restore step below can
                                // compare names and write the old pairs back.
                                newAttributes = new LinkedHashMap();
                                parseAttributes( name, newAttributes, true );
                            }
                        } else if( OLD_ATTRIBUTES.equals( name ) ){
                            if( 0 <= ( name = attr.getValue() ).length() ){
                                oldAttributes = new LinkedHashMap();
                                parseAttributes( name, oldAttributes, true );
                            }
                        } else if( test && !recorded && INDEX_ATTRIBUTE.equals( name ) ){
                            // The first index is recorded once per element. After that, or after
                            // any markup attribute once removeDescendants is set, the scan stops,
                            // since the element will be dropped or unwrapped and its remaining
                            // markup is not needed.
                            recorded = true;
                            name = attr.getValue();
                            recordIndex( name, range );
                            if( removeDescendants ) break;
                        }
                        if( removeDescendants && recorded ) break;
                    }
                }
            }
            // Markup attributes are stripped only from an element that keeps its place, and only
            // after the scan, because removing them during it would shift the indexes of the live
            // NamedNodeMap.
            if( !removeDescendants && null != markupAttributes ){
                for(int idx = markupAttributes.size(); 0 < idx; ){
                    e.removeAttribute( (String)markupAttributes.get( --idx ) );
                }
            }
        }
        
        // The element is detached only when both flags are set, and the caller then gets null.
        if( removeElement ){
            if( removeDescendants ){
                Node parent = e.getParentNode();
                parent.removeChild( e );
                e = null;
            }
        } else {
            if( null != markupAttributes ){
                // When rejecting, attributes named only in the new set are removed and every old
                // pair is written back. Example: old class='a' and new class='b' id='x' leave id
                // removed and class set to a. When accepting, the element's current attributes are
                // left as they are.
                if( !accept ){
                    if( null != newAttributes ){
                        if( null != oldAttributes )
                            newAttributes.keySet().removeAll( oldAttributes.keySet() );
                        if( 0 < newAttributes.size() ){
                            Iterator names = newAttributes.keySet().iterator();
                            while( names.hasNext() ){
                                name = (String)names.next();
                                e.removeAttribute( name );
                            }
                        }
                    }
                    if( null != oldAttributes ){
                        Iterator entries = oldAttributes.entrySet().iterator();
                        while( entries.hasNext() ){
                            Map.Entry entry = (Map.Entry)entries.next();
                            e.setAttribute( (String)entry.getKey(), (String)entry.getValue() );
                        }
                    }
                }
                if( null != newName ){
                    Element newNode = e.getOwnerDocument().createElement( newName );
                    Node parent = e.getParentNode();
                    parent.insertBefore( newNode, e );
                    moveChildren( e, newNode, null );
                    if( e.hasAttributes() ){
                        NamedNodeMap map = e.getAttributes();
                        for(int i = map.getLength(); 0 < i; ){
                            Attr attr = (Attr)map.item( --i );
                            if( attr.getSpecified() ){
                                newNode.setAttributeNode( attr );
                            }
                        }
                    }
                    parent.removeChild( e );
                    e = newNode;
                }
            }
            
            // Children are resolved from last to first because each call may remove or unwrap its
            // node, which changes the live NodeList only at and after that position. Going
            // backward keeps the lower indexes still to be visited valid, and unwrapped
            // grandchildren, already resolved, are not visited again.
            if( e.hasChildNodes() ){
                NodeList children = e.getChildNodes();
                for( int n = children.getLength(); 0 < n; ){
                    Node child = children.item( --n );
                    if( Node.ELEMENT_NODE == child.getNodeType() )
                        resolveElementMarkup( (Element)child, accept, range );
                    else
                        resolveNodeMarkup( child, accept, range );
                }
            }
            
            // The resolved children are moved into the parent right before the element, in their
            // original order, and the element is removed, so null is returned.
            if( removeDescendants ){
                // unwrap the element, keeping its children in its place
                Node parent = e.getParentNode();
                moveChildren( e, parent, e );
                parent.removeChild( e );
                e = null;
            }
        }
        return e;
    }
    
    /**
     * Returns whether or not the given attribute is explicitly specified on the given
     * element.
     */
    public static boolean hasSpecifiedAttribute( Element e, String name ){
        
        // getSpecified is false for a value that comes only from a DTD default, so such an
        // attribute counts as absent.
        Attr attribute = e.getAttributeNode( name );
        return ( null != attribute && attribute.getSpecified() );
    }
    
    /**
     * Retrieves the markup node associated with the node. If the node is an element,
     * but it does not have its own changebar markup, the attributes are iterated through
     * to find any rodiff-prefixed attributes for changebar-related information.
     */
    public static Node getMarkupNode( Element e ){
        
        // ins and del elements are their own markup node. Otherwise the first specified
        // rodiff:-prefixed attribute met while scanning from the last attribute back is returned,
        // so with several such attributes the choice depends on attribute order; null means the
        // element carries no change markup.
        Node markup = null;
        String name = e.getNodeName();
        if( INS_ELEMENT.equals( name ) || DEL_ELEMENT.equals( name ) ){
            markup = e;
        } else if( e.hasAttributes() ){
            NamedNodeMap list = e.getAttributes();
            for(int i = list.getLength(); 0 < i; ){
                Attr attr = (Attr)list.item( --i );
                if( attr.getSpecified() && attr.getName().startsWith( PREFIX ) ){
                    markup = attr;
                    break;
                }
            }
        }
        return markup;
    }
    
    /**
     * Moves the children of <code>from</code> to <code>into</code>.
     * If <code>insertBefore</code> is non-null, the children will be inserted
     * into the element in the same relative order before <code>insertBefore</code>.
     *
     * @return the number of moved children
     */
    public static int moveChildren( Node from, Node into, Node insertBefore ){
        
        // Both loops work on the live child list of from. Appending always takes item 0, so the
        // children arrive in order; inserting takes them from the last, each placed before the one
        // inserted just before it. Example: children a, b, c moved before X are inserted as c,
        // then b, then a, giving a b c X. The count is taken before any move.
        NodeList fromChildren = from.getChildNodes();
        int count = fromChildren.getLength();
        
        int i = count;
        if( null == insertBefore ){
            while( 0 < i-- )
                into.appendChild( from.removeChild( fromChildren.item( 0 ) ) );
        } else {
            while( 0 < i-- ){
                insertBefore = into.insertBefore( from.removeChild( fromChildren.item( i ) ), insertBefore );
            }
        }
        return count;
    }
    
    /**
     * Parses the given string of name=quoted-value pairs. The quote is either a single
     * character or an entity reference. If <code>accept</code> is true, the pairs are
     * put into the <code>properties</code> map; otherwise the named entries are removed
     * from it.
     *
     * @param  quotedAttribute the string of attribute pairs to parse
     * @param  properties the map to update, using the attribute names as keys
     * @param  accept whether to add the parsed pairs or to remove their names
     */
    public static void parseAttributes( String quotedAttribute, Map properties, boolean accept ){
        
        // Reads one pair and recurses on the rest, so each pair adds one stack frame. The quote is
        // the character right after '=' or, if that is '&', the whole entity up to ';'. Example:
        // a="1" b=&quot;2&quot; yields a→1 with quote " and then b→2 with quote &quot;. A null
        // string or map, or a string without '=', does nothing.
        if( null == quotedAttribute || null == properties ) return;
        
        String attribute = quotedAttribute.trim();
        int index = attribute.indexOf( '=' );
        if( -1 == index ) return;
        
        String name = attribute.substring( 0, index );
        String quote;
        // The character after '=' must exist and the value must be closed by the same quote;
        // otherwise charAt or substring throws StringIndexOutOfBoundsException.
        char c = attribute.charAt( index + 1 );
        if( '&' == c )
            quote = attribute.substring( index + 1, ( attribute.indexOf( ';', index + 1 ) + 1 ) );
        else
            quote = new String( new char[]{ c } );
        attribute = attribute.substring( ( index + quote.length() + 1 ) );
        index = attribute.indexOf( quote );
        String value = attribute.substring( 0, index );
        // A pair with an empty name, as in ="x", is skipped but still consumed.
        if( name.length() > 0 ){
            if( accept ) properties.put( name, value );
            else         properties.remove( name );
        }
        attribute = attribute.substring( ( index + quote.length() ) );
        if( attribute.length() > 0 )
            parseAttributes( attribute, properties, accept );
    }
    
    /**
     * Writes the name=quoted-value pairs of the given string to the writer, each
     * preceded by a space, skipping the pairs whose name equals <code>name</code>.
     *
     * @param  quotedAttribute the string of attribute pairs to parse
     * @param  name the name of the attribute to leave out
     * @param  writer the writer to write the remaining pairs to
     */
    public static void writeAttributesExcept( String quotedAttribute, String name, StringWriter writer ){
        
        // Parses the same way as parseAttributes, one pair and then a recursive call, but without
        // its null and missing '=' guards, so the string must hold at least one well-formed pair.
        // Kept pairs are written with their original quote, so an entity quote stays an entity.
        // Example: a='1' b='2' with name b writes " a='1'".
        String attribute = quotedAttribute.trim();
        int index = attribute.indexOf( '=' );
        String attr = attribute.substring( 0, index );
        String quote;
        char c = attribute.charAt( ( index + 1 ) );
        if( c == '&' )
            quote = attribute.substring( ( index + 1 ), ( attribute.indexOf( ';', index + 1 ) + 1 ) );
        else
            quote = new String( new char[]{ c } );
        attribute = attribute.substring( ( index + quote.length() + 1 ) );
        index = attribute.indexOf( quote );
        String value = attribute.substring( 0, index );
        attribute = attribute.substring( ( index + quote.length() ) );
        
        if( !attr.equals( name ) ){
            writer.write( SPACE_CHAR );
            writer.write( attr );
            writer.write( '=' );
            writer.write( quote );
            writer.write( value );
            writer.write( quote );
        }
        if( attribute.length() > 0 )
            writeAttributesExcept( attribute, name, writer );
    }
    
    /**
     * A utility method to record the indices for an index string.
     *
     * @param  value the value to parse as a number and record as the lowest or highest
     *         index, if outside the current range
     * @param  range the array holding the lowest (0) and highest (1) index
     *
     * @return the number parsed from the input string
     */
    private static final long recordIndex( String value, long[] range ){
        
        // range[1] below 0 marks an empty range, so the caller must start with a negative high
        // value such as {-1, -1}; the first number then sets both ends. Example: from {-1, -1},
        // recording 5, 9 and 2 gives {5, 5}, then {5, 9}, then {2, 9}. Non-numeric text changes
        // nothing and returns -1.
        long index = -1;
        if( null != value && 0 < value.length() ){
            try {
                index = Long.parseLong( value );
                if( 0 > range[ 1 ] ){
                    range[ 1 ] = index;
                    range[ 0 ] = index;
                } else if( range[ 1 ] < index ){
                    range[ 1 ] = index;
                } else if( range[ 0 ] > index ){
                    range[ 0 ] = index;
                }
            } catch( NumberFormatException nfx ){}
        }
        return index;
    }
    
    /**
     * A comparator that implements an ordering based on relative document position.
     * <ol>
     * <li>-1 if obj1 is earlier in the document than obj2;</li>
     * <li>0 if obj1 is the same as obj2; or</li>
     * <li>1 if obj2 is earlier in the document than obj1</li>
     * </ol>
     *
     * @see    java.util.Comparator
     */
    static class DocumentOrderComparator implements Comparator {
        
        /**
         * A shared instance; the comparator holds no state.
         */
        static DocumentOrderComparator INSTANCE = new DocumentOrderComparator();
        
        /**
         * Compares its two nodes, which must be org.w3c.dom.Node objects.
         *
         * @return -1, 0, or 1
         * @exception ClassCastException if either node is null or the nodes cannot
         *            be positioned relative to each other
         */
        public int compare( Object obj1, Object obj2 ){
            
            // Null arguments and nodes without a common ancestor raise ClassCastException instead
            // of giving a result. When neither node contains the other, both are lifted to the
            // children of their common ancestor, and those children are scanned from the last: the
            // one met first lies later in the document. Example: under one parent with children x
            // then y, comparing x with y meets y first and returns -1.
            if( null == obj1 ){
                throw new ClassCastException();
            } else if( obj1 == obj2 ){
                return 0;
            } else if( null == obj2 ){
                throw new ClassCastException();
            } else {
                Node n1 = (Node)obj1, n2 = (Node)obj2;
                // Containment is settled before sibling positions, so an ancestor and its own
                // descendant never reach the child scan below.
                if( DomUtils.isDescendantOf( n2, n1 ) )
                    return -1;
                else if( DomUtils.isDescendantOf( n1, n2 ) )
                    return 1;
                else {
                    Node ancestor = DomUtils.commonAncestor( n1, n2 );
                    if( null != ancestor ){
                        // step both nodes up to the children of the common ancestor
                        for(Node p1 = n1; ancestor != ( p1 = p1.getParentNode() ); )
                            n1 = p1;
                        for(Node p2 = n2; ancestor != ( p2 = p2.getParentNode() ); )
                            n2 = p2;
                        NodeList children = ancestor.getChildNodes();
                        for(int i = children.getLength(); 0 < i; i-- ){
                            if( n2 == children.item( i - 1 ) )
                                return -1;
                            else if( n1 == children.item( i - 1 ) )
                                return 1;
                        }
                    }
                    throw new ClassCastException(); // they should be positionable
                }
            }
        }
    }

    /**
     * Accepts any Element, whatever its name or markup.
     */
    static class ElementFilter implements NodeFilter {
        static ElementFilter INSTANCE = new ElementFilter();
        
        public boolean accepts( Node n ){
            return n instanceof Element;
        }
    }
    
    /**
     * The test that nextMatching and collectMatching apply to each node the cursor visits.
     */
    public static interface NodeFilter {
        public boolean accepts( Node n );
    }
    
    /**
     * Elements pass only when getMarkupNode finds ins, del or a rodiff: attribute. Comments, CDATA
     * sections and processing instructions always pass, even when already marked unchanged, and
     * every other node type fails.
     */
    private static class DiffMarkupFilter implements NodeFilter {
        
        static DiffMarkupFilter INSTANCE = new DiffMarkupFilter();
        
        public boolean accepts( Node n ){
            
            switch( n.getNodeType() ){
                case Node.ELEMENT_NODE :
                    n = getMarkupNode( (Element)n );
                    break;
                case Node.PROCESSING_INSTRUCTION_NODE :
                case Node.COMMENT_NODE :
                case Node.CDATA_SECTION_NODE :
                    break;
                default :
                    n = null;
            }
            return ( null != n );
        }
        
    }
    
    /**
     * This class steps through the descendants of a context node in document
     * order by calling a single method repeatedly, keeping a stack of child
     * indexes for the ancestors of the current node.<p/>
     *
     * Node arrays registered with the cursor have their first element set
     * to null when the cursor leaves or removes the node stored in that
     * element.
     */
    public static class NodeCursor {
        
        /**
         * parent is the node whose children are being stepped through.
         */
        private Node parent;
        /**
         * The node last returned by next(), or null after it was removed or left.
         */
        private Node current;
        /**
         * A stack of child positions that grows downward: childIndexes[depth] is the index of
         * current within parent, entries above it belong to the ancestors, and depth equal to the
         * array length means the stack is empty, the state at the context node.
         */
        private int[] childIndexes;
        /**
         * Starts at the initial array length. When it reaches 0 the array is doubled and the old
         * entries are copied into the upper half, so depth resumes at the old length and every
         * entry keeps its distance from the top.
         */
        private int depth = 4;
        
        /**
         * Maps a node to the array registered under it; created on first registration.
         */
        private HashMap nodeArrays;
        
        /**
         * Constructs a new cursor starting at the given context node.
         *
         * @param  context the root node to iterate under
         */
        public NodeCursor( Node context ){
            childIndexes = new int[ depth ];
            // The context node starts as both parent and current, so the first next() returns its
            // first child.
            current = parent = context;
        }
        
        /**
         * Registers the given array of nodes under its first element and returns the
         * array previously registered under that node, if any. The first element of the
         * array is set to null when the cursor leaves or removes that node.
         *
         * @param  nodes the array to register
         *
         * @return the previous array registered, or null 
         */
        public Node[] registerNodes( Node[] nodes ){
            
            // Registration is keyed by nodes[0], so a second array for the same node replaces the
            // first, which is returned. Once the cursor is done with that node, forget clears
            // nodes[0] and drops the entry.
            if( null == nodeArrays )
                nodeArrays = new HashMap();
            return (Node[])nodeArrays.put( nodes[ 0 ], nodes );
        }
        
        /**
         * Retrieves a reference to the current node of this cursor, if it is not null.
         *
         * @return a reference to the current node, or null
         */
        Node getCurrent(){ return current; }
        
        /**
         * Advances to the next node in document order and retrieves a reference to it:
         * <ol>
         * <li> First-Child
         * <li> Next-Sibling
         * <li> Next-Sibling of the nearest ancestor that has one
         * </ol>
         *
         * @return the next node in the cursor, or null at the end
         */
        public Node next(){
            // Descends first: a node with children becomes parent, and its first child is returned
            // with position 0 pushed. A leaf is forgotten and its position advanced, and the loop
            // below climbs ancestors until one has a child at the stored position. Keeping
            // positions rather than sibling links means that after removeCurrent the same position
            // names the former next sibling, so nothing is skipped.
            if( null != current ){
                
                Node child = current.getFirstChild();
                if( null != child ){
                    parent = current;
                    current = child;
                    // Example: with the initial length 4, after four descents depth is 0; the
                    // fifth doubles the array to 8, copies the entries into slots 4 to 7 and
                    // pushes at slot 3.
                    if( 0 >= depth ){
                        depth = childIndexes.length;
                        int[] bigger = new int[ 2 * depth ];
                        System.arraycopy( childIndexes, 0, bigger, depth, depth );
                        childIndexes = bigger;
                    }
                    childIndexes[ --depth ] = 0;
                    return current;
                } else {
                    forget( current );
                    current = null;
                    // depth equal to the length means current was the context node itself, which
                    // has no children, so the walk ends with null.
                    if( depth < childIndexes.length ){
                        childIndexes[ depth ]++;
                    } else {
                        forget( parent );
                        parent = null;
                    }
                }
            }
            
            // i is the index of the next child of the parent to visit
            if( null != parent ){
                // A parent whose children are used up is forgotten and popped, and its own
                // position in its parent is advanced. Popping past the top entry means the context
                // node is finished, so parent becomes null, and every later call returns null.
                int i = 0, j = 0;
                do {
                    i = childIndexes[ depth ];
                    NodeList children = parent.getChildNodes();
                    j = children.getLength();
                    if( i < j ){
                        current = children.item( i );
                        break;
                    }
                    forget( parent );
                    if( ++depth < childIndexes.length ){
                        childIndexes[ depth ]++;
                    } else {
                        parent = null;
                        break;
                    }
                    parent = parent.getParentNode();
                } while( true );
            }
            
            return current;
        }
        
        /**
         * Advances to the next element in this cursor with the given node name and
         * retrieves a reference to it.
         *
         * @param  name the accepted node name
         *
         * @return the next matching element, or null
         */
        public Element nextNamed( String name ){
            
            // Matches getNodeName exactly, including any prefix. When the walk ends the loop exits
            // with child null, so null is returned.
            Node child;
            while( null != ( child = next() ) ){
                if( Node.ELEMENT_NODE == child.getNodeType() ){
                    if( name.equals( child.getNodeName() ) )
                        break;
                }
            }
            return (Element)child;
        }
        
        /**
         * Advances to the next node accepted by the given filter, and retrieves a 
         * reference to it.
         *
         * @return the next matching node in the tree, or null
         */
        Node nextMatching( NodeFilter filter ){
            
            // Nodes the filter rejects are still descended into, so matches inside them are found.
            Node node;
            while( null != ( node = next() ) ){
                if( filter.accepts( node ) )
                    return node;
            }
            return null;
        }
        
        /**
         * Exits the parent node of the current node, if any, and retrieves a reference to it.
         *
         * @return the exited parent node
         */
        public Node exitParent(){
            
            // With a current node, only that node is left: it is forgotten, its position advanced,
            // and the next next() goes on at its following sibling without entering its subtree.
            // With no current node, the cursor pops to the grandparent and advances past parent,
            // so next() resumes after it. Either way the previous parent is returned, and popping
            // past the top finishes the cursor.
            Node parent = this.parent;
            if( null != parent ){
                if( null != current ){
                    forget( current );
                    current = null;
                } else {
                    forget( this.parent );
                    this.parent = this.parent.getParentNode();
                    depth++;
                }
                if( depth < childIndexes.length )
                    childIndexes[ depth ]++;
                else
                    this.parent = null;
            }
            return parent;
        }
        
        /**
         * Removes the given node from any references from the cursor.
         *
         * @param  n the node to forget
         *
         * @return the node
         */
        private Node forget( Node n ){
            
            // Called when the cursor leaves a leaf, finishes a parent's children or removes a
            // node. Any array registered under the node gets its first element cleared and is
            // unregistered, so each registration fires at most once.
            if( null != nodeArrays && !nodeArrays.isEmpty() ){
                Object o = nodeArrays.remove( n );
                if( null != o )
                    ( (Node[])o )[ 0 ] = null;
            }
            return n;
        }
        
        /**
         * Removes the current node from the parent, if the current node is not null, and retrieves a reference to it.
         *
         * @return the removed node
         */
        public Node removeCurrent(){
            
            // The stored position is left unchanged, so the next next() returns the node that
            // followed the removed one. Example: removing child 2 of five makes the old child 3
            // the new child 2, which next() then returns. With current or parent null, nothing
            // changes and null is returned.
            Node n;
            if( null != current && null != parent ){
                forget( current );
                n = parent.removeChild( current );
                current = null;
            } else {
                n = null;
            }
            return n;
        }
    }
    
}
