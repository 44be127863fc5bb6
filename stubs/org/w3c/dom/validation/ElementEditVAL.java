/*
 * Stands in for the W3C DOM Level 3 Validation interface ElementEditVAL, which no library on the
 * class path provides: an element whose edits can be checked against the document's schema.
 */
package org.w3c.dom.validation;

public interface ElementEditVAL extends NodeEditVAL {
}
