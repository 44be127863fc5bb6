package com.dallator.xml.core.model.dom.html;

/**
 * Marker interface for elements collected by a form's element collection.
 */
public interface HTMLFormControl {
}
