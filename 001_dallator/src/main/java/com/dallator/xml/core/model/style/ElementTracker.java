/*
 * Remembers, per element, the document data its computed style was taken from: attributes of
 * itself or of an ancestor (attr() and the Attr functions), its own name (element()), its text
 * content (content()) and application values (applicationValue()). Elements are held weakly and
 * are dropped with untrack when their cached style goes away. The engine asks it which elements a
 * change of such data restyles.
 */
package com.dallator.xml.core.model.style;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.w3c.dom.Element;

/**
 * Tracks the data dependencies of computed element styles.
 */
final class ElementTracker extends MediaAcceptorHolder {

    private static final Object PRESENT = Boolean.TRUE;

    /** Application value key to the elements whose style uses it. */
    private final Map applicationValueUsers = new HashMap();

    /** Attribute source element to a map of attribute name to the elements using it. */
    private final Map attributeUsers = new WeakHashMap();

    /** Elements whose style uses their own name. */
    private final Map nameDependent = new WeakHashMap();

    /** Elements whose style uses their text content. */
    private final Map contentDependent = new WeakHashMap();

    ElementTracker() {
        super();
    }

    void onApplicationValue(String key, Element element) {
        Map users = (Map) this.applicationValueUsers.get(key);
        if (users == null) {
            users = new WeakHashMap();
            this.applicationValueUsers.put(key, users);
        }
        users.put(element, PRESENT);
    }

    void onAttributeResolved(Element element, String attributeName, Element attributeSource) {
        Map byName = (Map) this.attributeUsers.get(attributeSource);
        if (byName == null) {
            byName = new HashMap();
            this.attributeUsers.put(attributeSource, byName);
        }
        Map users = (Map) byName.get(attributeName);
        if (users == null) {
            users = new WeakHashMap();
            byName.put(attributeName, users);
        }
        users.put(element, PRESENT);
    }

    void onContent(Element element) {
        this.contentDependent.put(element, PRESENT);
    }

    void onElementValue(Element modelNode) {
        this.nameDependent.put(modelNode, PRESENT);
    }

    /**
     * Adds the elements whose style uses the application value of the given name.
     */
    Set collectForAttribute(String attrName, Set elements) {
        final Map users = (Map) this.applicationValueUsers.get(attrName);
        if (users != null) {
            elements.addAll(users.keySet());
        }
        return elements;
    }

    /**
     * Adds the elements whose style uses the named attribute of the given element, and returns
     * the same set.
     */
    Set collectForElementAttribute(Element element, String attrName, Set elements) {
        final Map byName = (Map) this.attributeUsers.get(element);
        if (byName != null) {
            final Map users = (Map) byName.get(attrName);
            if (users != null) {
                elements.addAll(users.keySet());
            }
        }
        return elements;
    }

    /**
     * @return true if the element's style uses its name
     */
    boolean isNameDependent(Element element) {
        return this.nameDependent.containsKey(element);
    }

    /**
     * @return true if the element's style uses its text content
     */
    boolean isTracked(Element element) {
        return this.contentDependent.containsKey(element);
    }

    /**
     * @return true while some element's style uses its text content
     */
    boolean isTracking() {
        return !this.contentDependent.isEmpty();
    }

    /**
     * Forgets what the element's style used.
     */
    void untrack(Element element) {
        this.nameDependent.remove(element);
        this.contentDependent.remove(element);
        for (Iterator it = this.applicationValueUsers.values().iterator(); it.hasNext();) {
            ((Map) it.next()).remove(element);
        }
        for (Iterator it = this.attributeUsers.values().iterator(); it.hasNext();) {
            for (Iterator users = ((Map) it.next()).values().iterator(); users.hasNext();) {
                ((Map) users.next()).remove(element);
            }
        }
    }

    void clear() {
        this.applicationValueUsers.clear();
        this.attributeUsers.clear();
        this.nameDependent.clear();
        this.contentDependent.clear();
    }
}
