/*
 * An element that owns the class list view of its class attribute and keeps the two in step.
 */
package com.dallator.xml.core.model.dom;

/**
 * Element that owns a class list.
 */
public interface ClassListOwner extends ClassedElement {
}
