/*
 * Stands in for the W3C DOM Level 3 Validation interface NodeEditVAL: a node whose edits can be
 * checked against the document's schema.
 * A served jar (Oracle's xmlparserv2) holds org.w3c.dom.validation, but it also registers its own
 * JAXP parser factories, which would replace the program's parser; hence this stand-in.
 */
package org.w3c.dom.validation;

public interface NodeEditVAL {
}
