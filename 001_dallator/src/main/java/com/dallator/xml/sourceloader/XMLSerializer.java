/*
 * Writes a document or a node as XHTML text. Elements are written with the attributes they have,
 * adding only the namespace declarations the output needs; elements without content that XHTML
 * declares empty (br, img, hr, ...) are written as <br />, all others with an end tag. Text and
 * attribute values escape &, <, > (and " in attributes); characters the output encoding cannot
 * hold become character references, or, with entity references on, the XHTML entity reference
 * where there is one (&nbsp;). A document is written with an XML declaration (unless turned off)
 * and its document type declaration. Pretty printing puts the children of elements that hold only
 * elements on lines of their own, indented by two spaces; mixed content and the content of pre,
 * textarea, script and style are written as they are.
 */
package com.dallator.xml.sourceloader;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Serializes DOM nodes to XHTML text.
 */
public class XMLSerializer {

    /** Elements XHTML declares EMPTY. */
    private static final Set EMPTY_ELEMENTS = new HashSet(Arrays.asList(new String[] {
        "area", "base", "basefont", "br", "col", "frame", "hr", "img", "input", "isindex", "link",
        "meta", "param"
    }));

    /** Elements whose content is written exactly as it is, also when pretty printing. */
    private static final Set PRESERVING_ELEMENTS = new HashSet(Arrays.asList(new String[] {
        "pre", "textarea", "script", "style", "listing", "xmp", "plaintext"
    }));

    /** Code points and names of the XHTML character entities, in pairs. */
    private static final String[] ENTITY_NAMES = {
        "160", "nbsp", "161", "iexcl", "162", "cent", "163", "pound", "164", "curren", "165", "yen",
        "166", "brvbar", "167", "sect", "168", "uml", "169", "copy", "170", "ordf", "171", "laquo",
        "172", "not", "173", "shy", "174", "reg", "175", "macr", "176", "deg", "177", "plusmn",
        "178", "sup2", "179", "sup3", "180", "acute", "181", "micro", "182", "para", "183", "middot",
        "184", "cedil", "185", "sup1", "186", "ordm", "187", "raquo", "188", "frac14", "189", "frac12",
        "190", "frac34", "191", "iquest", "192", "Agrave", "193", "Aacute", "194", "Acirc",
        "195", "Atilde", "196", "Auml", "197", "Aring", "198", "AElig", "199", "Ccedil", "200", "Egrave",
        "201", "Eacute", "202", "Ecirc", "203", "Euml", "204", "Igrave", "205", "Iacute", "206", "Icirc",
        "207", "Iuml", "208", "ETH", "209", "Ntilde", "210", "Ograve", "211", "Oacute", "212", "Ocirc",
        "213", "Otilde", "214", "Ouml", "215", "times", "216", "Oslash", "217", "Ugrave", "218", "Uacute",
        "219", "Ucirc", "220", "Uuml", "221", "Yacute", "222", "THORN", "223", "szlig", "224", "agrave",
        "225", "aacute", "226", "acirc", "227", "atilde", "228", "auml", "229", "aring", "230", "aelig",
        "231", "ccedil", "232", "egrave", "233", "eacute", "234", "ecirc", "235", "euml", "236", "igrave",
        "237", "iacute", "238", "icirc", "239", "iuml", "240", "eth", "241", "ntilde", "242", "ograve",
        "243", "oacute", "244", "ocirc", "245", "otilde", "246", "ouml", "247", "divide", "248", "oslash",
        "249", "ugrave", "250", "uacute", "251", "ucirc", "252", "uuml", "253", "yacute", "254", "thorn",
        "255", "yuml", "338", "OElig", "339", "oelig", "352", "Scaron", "353", "scaron", "376", "Yuml",
        "402", "fnof", "710", "circ", "732", "tilde", "913", "Alpha", "914", "Beta", "915", "Gamma",
        "916", "Delta", "917", "Epsilon", "918", "Zeta", "919", "Eta", "920", "Theta", "921", "Iota",
        "922", "Kappa", "923", "Lambda", "924", "Mu", "925", "Nu", "926", "Xi", "927", "Omicron",
        "928", "Pi", "929", "Rho", "931", "Sigma", "932", "Tau", "933", "Upsilon", "934", "Phi",
        "935", "Chi", "936", "Psi", "937", "Omega", "945", "alpha", "946", "beta", "947", "gamma",
        "948", "delta", "949", "epsilon", "950", "zeta", "951", "eta", "952", "theta", "953", "iota",
        "954", "kappa", "955", "lambda", "956", "mu", "957", "nu", "958", "xi", "959", "omicron",
        "960", "pi", "961", "rho", "962", "sigmaf", "963", "sigma", "964", "tau", "965", "upsilon",
        "966", "phi", "967", "chi", "968", "psi", "969", "omega", "977", "thetasym", "978", "upsih",
        "982", "piv", "8194", "ensp", "8195", "emsp", "8201", "thinsp", "8204", "zwnj", "8205", "zwj",
        "8206", "lrm", "8207", "rlm", "8211", "ndash", "8212", "mdash", "8216", "lsquo", "8217", "rsquo",
        "8218", "sbquo", "8220", "ldquo", "8221", "rdquo", "8222", "bdquo", "8224", "dagger",
        "8225", "Dagger", "8226", "bull", "8230", "hellip", "8240", "permil", "8242", "prime",
        "8243", "Prime", "8249", "lsaquo", "8250", "rsaquo", "8254", "oline", "8260", "frasl",
        "8364", "euro", "8465", "image", "8472", "weierp", "8476", "real", "8482", "trade",
        "8501", "alefsym", "8592", "larr", "8593", "uarr", "8594", "rarr", "8595", "darr", "8596", "harr",
        "8629", "crarr", "8656", "lArr", "8657", "uArr", "8658", "rArr", "8659", "dArr", "8660", "hArr",
        "8704", "forall", "8706", "part", "8707", "exist", "8709", "empty", "8711", "nabla", "8712", "isin",
        "8713", "notin", "8715", "ni", "8719", "prod", "8721", "sum", "8722", "minus", "8727", "lowast",
        "8730", "radic", "8733", "prop", "8734", "infin", "8736", "ang", "8743", "and", "8744", "or",
        "8745", "cap", "8746", "cup", "8747", "int", "8756", "there4", "8764", "sim", "8773", "cong",
        "8776", "asymp", "8800", "ne", "8801", "equiv", "8804", "le", "8805", "ge", "8834", "sub",
        "8835", "sup", "8836", "nsub", "8838", "sube", "8839", "supe", "8853", "oplus", "8855", "otimes",
        "8869", "perp", "8901", "sdot", "8968", "lceil", "8969", "rceil", "8970", "lfloor", "8971", "rfloor",
        "9001", "lang", "9002", "rang", "9674", "loz", "9824", "spades", "9827", "clubs", "9829", "hearts",
        "9830", "diams"
    };

    /**
     * Maps a code point to its entity name. The first entityName call builds it from ENTITY_NAMES,
     * and it is only read after that; it stays null while no entity lookup is made.
     */
    private static Map entityNames = null;

    /**
     * Named in the XML declaration and used by getEncoder to decide which characters need
     * references. It is UTF-8 when unset or set to null.
     */
    private String encoding = "UTF-8";

    /**
     * When on, every non-ASCII character goes through the entity lookup even if the encoding holds
     * it: a named one becomes &name;, an unnamed one is written as is if encodable, else as &#n;,
     * and a surrogate pair always becomes &#n;.
     */
    private boolean entityReferences = false;

    /**
     * Written between the top-level children of a document and, when pretty printing, before each
     * indented child and end tag; it never follows the last item.
     */
    private String lineSeparator = "\n";

    private boolean prettyPrint = false;

    private boolean xmlDeclaration = true;

    /**
     * When off, document type nodes are skipped entirely, with no line separator of their own.
     */
    private boolean doctype = true;

    /** True to write HTML instead of XHTML: empty elements without the closing slash. */
    private boolean html = false;

    /**
     * Encoder for the current encoding, built lazily by getEncoder and dropped by setEncoding;
     * only its canEncode checks are used.
     */
    private transient CharsetEncoder encoder = null;

    public XMLSerializer() {
        super();
    }

    /**
     * Sets the encoding named in the XML declaration; characters it cannot hold are written as
     * references.
     */
    public void setEncoding(String encoding) {
        this.encoding = (encoding != null) ? encoding : "UTF-8";
        // Cleared so the next writeText builds an encoder for the new name instead of reusing the
        // old one's canEncode answers.
        this.encoder = null;
    }

    /**
     * Writes characters that have an XHTML entity name as entity references.
     */
    public void setEntityReferences(boolean entityReferences) {
        this.entityReferences = entityReferences;
    }

    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = (lineSeparator != null) ? lineSeparator : "\n";
    }

    public void setPrettyPrint(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }

    /**
     * Writes the XML declaration before a document.
     */
    public void setXMLDeclaration(boolean xmlDeclaration) {
        this.xmlDeclaration = xmlDeclaration;
    }

    /**
     * Writes the document type declaration of a document.
     */
    protected void setWriteDoctype(boolean doctype) {
        this.doctype = doctype;
    }

    /**
     * Writes HTML ("html") or XHTML (any other format).
     */
    protected void setHTMLOutput(boolean html) {
        // Besides the slashless empty tags, HTML output also makes writeDocument drop the XML
        // declaration.
        this.html = html;
    }

    /**
     * @return the node, with its descendants, as text
     */
    public String serialize(Node node) {
        final StringBuffer out = new StringBuffer();
        // A null node yields an empty string, not an exception.
        if (node == null) {
            return "";
        }
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            writeDocument((Document) node, out);
        } else {
            // Any node other than a document is written alone, with its DOM parent as lookup
            // context, so a namespace already bound on an unwritten ancestor is not declared
            // again. A p under an html element in the XHTML namespace comes out with no xmlns; a
            // detached node has no parent and gets every declaration it needs.
            writeNode(node, out, new NamespaceScope(null, node.getParentNode()), 0, false);
        }
        return out.toString();
    }

    private void writeDocument(Document document, StringBuffer out) {
        // Stays true until something is written, so the line separator only goes between items,
        // never before the first.
        boolean first = true;
        if (this.xmlDeclaration && !this.html) {
            // The version comes from the document, or 1.0 when it reports none; the encoding is
            // the configured name.
            out.append("<?xml version=\"").append((document.getXmlVersion() != null) ? document.getXmlVersion() : "1.0")
                .append("\" encoding=\"").append(this.encoding).append("\"?>");
            first = false;
        }
        for (Node child = document.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
                if (!this.doctype) {
                    // Continuing here leaves first unchanged, so a dropped doctype adds no empty
                    // line.
                    continue;
                }
                if (!first) {
                    out.append(this.lineSeparator);
                }
                writeDoctype((DocumentType) child, out);
            } else {
                if (!first) {
                    out.append(this.lineSeparator);
                }
                // Each top-level node starts a fresh scope without context, since a document has
                // no ancestors to inherit declarations from; the root element declares whatever
                // its names need.
                writeNode(child, out, new NamespaceScope(null, null), 0, false);
            }
            first = false;
        }
    }

    /**
     * A public id is followed by the system id when there is one, a system id alone gets SYSTEM,
     * and an internal subset is written only when non-empty. Name html, public id P and system id
     * S give <!DOCTYPE html PUBLIC "P" "S">.
     */
    private void writeDoctype(DocumentType type, StringBuffer out) {
        out.append("<!DOCTYPE ").append(type.getName());
        if (type.getPublicId() != null) {
            out.append(" PUBLIC \"").append(type.getPublicId()).append('"');
            if (type.getSystemId() != null) {
                out.append(" \"").append(type.getSystemId()).append('"');
            }
        } else if (type.getSystemId() != null) {
            out.append(" SYSTEM \"").append(type.getSystemId()).append('"');
        }
        if (type.getInternalSubset() != null && type.getInternalSubset().length() > 0) {
            out.append(" [").append(type.getInternalSubset()).append(']');
        }
        out.append('>');
    }

    /**
     * Dispatches by node type. Preserve is only passed down: it changes indentation in
     * writeElement, never how text is escaped.
     */
    private void writeNode(Node node, StringBuffer out, NamespaceScope scope, int depth, boolean preserve) {
        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
            writeElement((Element) node, out, scope, depth, preserve);
            break;
        case Node.TEXT_NODE:
            writeText(node.getNodeValue(), out, false);
            break;
        case Node.CDATA_SECTION_NODE:
            // CDATA, comment and processing instruction contents are copied without escaping.
            out.append("<![CDATA[").append(node.getNodeValue()).append("]]>");
            break;
        case Node.COMMENT_NODE:
            out.append("<!--").append(node.getNodeValue()).append("-->");
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            out.append("<?").append(node.getNodeName());
            if (node.getNodeValue() != null && node.getNodeValue().length() > 0) {
                out.append(' ').append(node.getNodeValue());
            }
            out.append("?>");
            break;
        case Node.ENTITY_REFERENCE_NODE:
            out.append('&').append(node.getNodeName()).append(';');
            break;
        case Node.DOCUMENT_FRAGMENT_NODE:
            // A fragment has no markup of its own: its children are written at the same depth and
            // in the same scope.
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                writeNode(child, out, scope, depth, preserve);
            }
            break;
        case Node.ATTRIBUTE_NODE:
            // An attribute node on its own gives just its value escaped as text, without name or
            // quotes.
            writeText(node.getNodeValue(), out, false);
            break;
        default:
            break;
        }
    }

    private static String localNameOf(Node node) {
        // Lowercased for the set lookups, so BR, or x:br created with a namespace, counts as br;
        // nodes without a local name fall back to the full node name.
        final String name = (node.getLocalName() != null) ? node.getLocalName() : node.getNodeName();
        return name.toLowerCase(Locale.ENGLISH);
    }

    private void writeElement(Element element, StringBuffer out, NamespaceScope parentScope, int depth, boolean preserve) {
        // A new scope per element, so declarations made here are seen by this element's attributes
        // and descendants but not by its siblings.
        final NamespaceScope scope = new NamespaceScope(parentScope, null);
        final String name = element.getNodeName();
        out.append('<').append(name);

        final NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            final Attr attr = (Attr) attributes.item(i);
            final String attrName = attr.getNodeName();
            // Declarations already present as attributes are registered before the checks below,
            // so they are not written a second time.
            if ("xmlns".equals(attrName)) {
                scope.declare("", attr.getNodeValue());
            } else if (attrName.startsWith("xmlns:")) {
                scope.declare(attrName.substring(6), attr.getNodeValue());
            }
        }
        // declarations the names of the element and its attributes need but do not find
        final List missing = new ArrayList();
        // Only namespace-aware elements are checked; an element created without a namespace has a
        // null local name and is written by its node name alone.
        if (element.getLocalName() != null) {
            requireNamespace(scope, element.getPrefix(), element.getNamespaceURI(), missing);
        }
        for (int i = 0; i < attributes.getLength(); i++) {
            final Attr attr = (Attr) attributes.item(i);
            // Unprefixed attributes are in no namespace, and the xml and xmlns prefixes are bound
            // by definition, so none of these needs a declaration.
            if (attr.getPrefix() != null && !"xmlns".equals(attr.getPrefix()) && !"xml".equals(attr.getPrefix())) {
                requireNamespace(scope, attr.getPrefix(), attr.getNamespaceURI(), missing);
            }
        }
        // missing holds prefix and URI in pairs, and the empty prefix is the default namespace. An
        // svg:rect in namespace U with nothing in scope gives missing = [svg, U] and writes
        // xmlns:svg="U" before the element's own attributes.
        for (int i = 0; i < missing.size(); i += 2) {
            final String prefix = (String) missing.get(i);
            out.append(' ').append(prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix).append("=\"");
            writeText((String) missing.get(i + 1), out, true);
            out.append('"');
        }
        // All attributes follow in the order of the attribute map, xmlns ones included, with
        // values escaped for double quotes.
        for (int i = 0; i < attributes.getLength(); i++) {
            final Attr attr = (Attr) attributes.item(i);
            out.append(' ').append(attr.getNodeName()).append("=\"");
            writeText(attr.getNodeValue(), out, true);
            out.append('"');
        }

        final String localName = localNameOf(element);
        // A childless element that XHTML declares empty is closed in its start tag (<br /> or, in
        // HTML, <br>). Any other gets an end tag, so an empty div becomes <div></div>; a br with
        // children takes the full path below.
        if (element.getFirstChild() == null) {
            if (EMPTY_ELEMENTS.contains(localName)) {
                out.append(this.html ? ">" : " />");
            } else {
                out.append("></").append(name).append('>');
            }
            return;
        }
        out.append('>');

        // Once inside pre, textarea, script or style, the flag is passed to every descendant, so
        // nested elements there are not indented either.
        final boolean preserveContent = preserve || PRESERVING_ELEMENTS.contains(localName);
        // Only elements whose text children are all white space are indented; mixed content keeps
        // its text exactly where it is.
        final boolean indent = this.prettyPrint && !preserveContent && hasElementContentOnly(element);
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (indent) {
                if (child.getNodeType() == Node.TEXT_NODE) {
                    // The white space text nodes are dropped and replaced by a new line and
                    // indentation; comments and other nodes get their own lines too.
                    continue;
                }
                // A child at depth d+1 gets 2(d+1) spaces. A ul at depth 0 with two li children
                // yields <ul>, then each <li>a</li> on its own line indented by two spaces, then
                // </ul>. The li elements hold only text, so each stays on one line.
                newLine(out, depth + 1);
            }
            writeNode(child, out, scope, depth + 1, preserveContent);
        }
        if (indent) {
            // The end tag goes on a new line at the element's own depth.
            newLine(out, depth);
        }
        out.append("</").append(name).append('>');
    }

    /**
     * True if the element has element children and its text children are all white space.
     */
    private static boolean hasElementContentOnly(Element element) {
        boolean elements = false;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            switch (child.getNodeType()) {
            case Node.ELEMENT_NODE:
                elements = true;
                break;
            case Node.TEXT_NODE:
                if (child.getNodeValue().trim().length() > 0) {
                    return false;
                }
                break;
            case Node.CDATA_SECTION_NODE:
            case Node.ENTITY_REFERENCE_NODE:
                // CDATA sections and entity references count as content, like non-blank text, so
                // their parent is written as it is.
                return false;
            default:
                break;
            }
        }
        // An element with only white space text, comments or processing instructions returns
        // false, because no element child set the flag.
        return elements;
    }

    private void newLine(StringBuffer out, int depth) {
        out.append(this.lineSeparator);
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
    }

    private static void requireNamespace(NamespaceScope scope, String prefix, String namespaceURI, List missing) {
        // A null prefix stands for the default namespace and a null URI for no namespace, both as
        // the empty string.
        final String key = (prefix != null) ? prefix : "";
        final String uri = (namespaceURI != null) ? namespaceURI : "";
        final String declared = scope.lookup(key);
        // A declaration is needed when nothing binds the key and the node is in a namespace, or
        // when the binding in force differs. An unprefixed element in no namespace under an XHTML
        // default has declared = XHTML and uri = "", so xmlns="" is written; with nothing in
        // scope, nothing is written.
        if ((declared == null && uri.length() > 0) || (declared != null && !declared.equals(uri))) {
            // Declared into the scope at once, so a later attribute with the same prefix and URI
            // finds it and is not written twice.
            scope.declare(key, uri);
            missing.add(key);
            missing.add(uri);
        }
    }

    private CharsetEncoder getEncoder() {
        if (this.encoder == null) {
            try {
                // Unknown or illegal charset names throw runtime exceptions. The UTF-8 encoder is
                // then used and stays cached until setEncoding is called.
                this.encoder = Charset.forName(this.encoding).newEncoder();
            } catch (RuntimeException e) {
                this.encoder = Charset.forName("UTF-8").newEncoder();
            }
        }
        return this.encoder;
    }

    private void writeText(String text, StringBuffer out, boolean attribute) {
        if (text == null) {
            return;
        }
        final CharsetEncoder charsetEncoder = getEncoder();
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
            case '&':
                out.append("&amp;");
                break;
            case '<':
                out.append("&lt;");
                break;
            case '>':
                out.append("&gt;");
                break;
            case '"':
                // Quotes are escaped only inside attribute values, which are delimited by double
                // quotes.
                out.append(attribute ? "&quot;" : "\"");
                break;
            default:
                // ASCII characters other than the four above are always written directly; with
                // entity references off, so is any character the encoder can hold.
                if (c < 0x80 || (!this.entityReferences && charsetEncoder.canEncode(c))) {
                    out.append(c);
                } else if (Character.isHighSurrogate(c) && i + 1 < text.length()) {
                    final String pair = text.substring(i, i + 2);
                    if (!this.entityReferences && charsetEncoder.canEncode(pair)) {
                        out.append(pair);
                    } else {
                        out.append("&#").append(pair.codePointAt(0)).append(';');
                    }
                    i++;
                } else {
                    // Entity names exist only for listed BMP characters. U+00A0 gives &nbsp; with
                    // entity references on. With them off it reaches here only if the encoder
                    // cannot hold it, and then becomes &#160;.
                    final String entity = this.entityReferences ? entityName(c) : null;
                    if (entity != null) {
                        out.append('&').append(entity).append(';');
                    } else if (charsetEncoder.canEncode(c)) {
                        out.append(c);
                    } else {
                        out.append("&#").append((int) c).append(';');
                    }
                }
                break;
            }
        }
    }

    /**
     * Synchronized on the class so the map is built once even with concurrent callers; entityNames
     * is assigned only when full. The char widens to its int value, matching the keys parsed from
     * the code point strings, and null means no name.
     */
    private static synchronized String entityName(char c) {
        if (entityNames == null) {
            final Map names = new HashMap();
            for (int i = 0; i < ENTITY_NAMES.length; i += 2) {
                names.put(Integer.valueOf(ENTITY_NAMES[i]), ENTITY_NAMES[i + 1]);
            }
            entityNames = names;
        }
        return (String) entityNames.get(Integer.valueOf(c));
    }

    /**
     * The namespace declarations in scope of an element.
     */
    private static final class NamespaceScope {

        private final NamespaceScope parent;

        /**
         * Set only on the outermost scope of a node serialized on its own: its DOM parent, whose
         * in-scope declarations count as already made.
         */
        private final Node context;

        /**
         * Prefix to URI, with "" for the default namespace; it is created on the first declare and
         * otherwise left null.
         */
        private Map declared = null;

        NamespaceScope(NamespaceScope parent, Node context) {
            this.parent = parent;
            this.context = context;
        }

        void declare(String prefix, String uri) {
            if (this.declared == null) {
                this.declared = new HashMap();
            }
            this.declared.put(prefix, uri);
        }

        /**
         * @return the namespace bound to the prefix ("" for the default namespace), or null
         */
        String lookup(String prefix) {
            // The innermost binding wins: this scope first, then the enclosing scopes, then the
            // DOM context.
            if (this.declared != null && this.declared.containsKey(prefix)) {
                return (String) this.declared.get(prefix);
            }
            if (this.parent != null) {
                return this.parent.lookup(prefix);
            }
            // DOM asks for the default namespace with a null prefix, hence the mapping of "" to
            // null.
            if (this.context != null) {
                // the node is written without its ancestors, whose declarations are in force
                return (prefix.length() == 0)
                    ? this.context.lookupNamespaceURI(null) : this.context.lookupNamespaceURI(prefix);
            }
            return null;
        }
    }
}
