/*
 * Stands in for the W3C DOM Level 3 Validation interface NodeEditVAL, which no library on the
 * class path provides: a node whose edits can be checked against the document's schema.
 */
package org.w3c.dom.validation;

public interface NodeEditVAL {
}
