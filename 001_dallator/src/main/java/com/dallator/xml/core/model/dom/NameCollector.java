/*
 * A growing NameList of namespace and name pairs, filled from schema components: an attribute
 * declaration adds its namespace and name, a wildcard adds "*" for each namespace it allows (no
 * namespace for "any" and "not" wildcards), and another name list adds all its entries.
 */
package com.dallator.xml.core.model.dom;

import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSWildcard;

import java.util.ArrayList;

import org.w3c.dom.NameList;

/**
 * Collects namespace and name pairs into a name list.
 */
public class NameCollector implements NameList {

    /** Name used for the entries of a wildcard. */
    public static final String WILDCARD_NAME = "*";

    private final ArrayList namespaces = new ArrayList();

    private final ArrayList names = new ArrayList();

    public NameCollector() {
        super();
    }

    /**
     * Adds one pair; a pair already in the list is not added twice.
     */
    public void add(String namespaceURI, String name) {
        if (!containsNS(namespaceURI, name)) {
            this.namespaces.add(namespaceURI);
            this.names.add(name);
        }
    }

    public void add(XSAttributeDeclaration declaration) {
        if (declaration != null) {
            add(declaration.getNamespace(), declaration.getName());
        }
    }

    public void add(XSWildcard wildcard) {
        if (wildcard == null) {
            return;
        }
        if (wildcard.getConstraintType() == XSWildcard.NSCONSTRAINT_LIST) {
            StringList allowed = wildcard.getNsConstraintList();
            for (int i = 0; i < allowed.getLength(); i++) {
                add(allowed.item(i), WILDCARD_NAME);
            }
        } else {
            add(null, WILDCARD_NAME);
        }
    }

    /**
     * Adds every pair of the other list; null adds nothing.
     */
    public void addAll(NameList other) {
        if (other != null) {
            for (int i = 0; i < other.getLength(); i++) {
                add(other.getNamespaceURI(i), other.getName(i));
            }
        }
    }

    public String getName(int index) {
        return (index >= 0 && index < this.names.size()) ? (String) this.names.get(index) : null;
    }

    public String getNamespaceURI(int index) {
        return (index >= 0 && index < this.namespaces.size()) ? (String) this.namespaces.get(index) : null;
    }

    public int getLength() {
        return this.names.size();
    }

    public boolean contains(String str) {
        return this.names.contains(str);
    }

    public boolean containsNS(String namespaceURI, String name) {
        for (int i = 0; i < this.names.size(); i++) {
            Object ns = this.namespaces.get(i);
            if ((ns == null ? namespaceURI == null : ns.equals(namespaceURI))
                && this.names.get(i).equals(name)) {
                return true;
            }
        }
        return false;
    }
}
