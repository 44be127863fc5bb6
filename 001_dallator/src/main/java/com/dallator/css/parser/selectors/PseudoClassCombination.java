/*
 * The set of dynamic pseudo-classes (link, hover, ...) and pseudo-elements (before, after, ...) a
 * selector requires, or a style is asked for. Structural pseudo-classes such as first-child are
 * conditions checked against the document and are not part of a combination. Two combinations
 * are equal when they hold the same names, so a combination can key a map of styles.
 */
package com.dallator.css.parser.selectors;

import java.io.Serializable;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * A combination of dynamic pseudo-classes and pseudo-elements.
 */
public final class PseudoClassCombination implements Serializable {

	private static final long serialVersionUID = 7032227014590429364L;

	private static final String[] PSEUDO_ELEMENTS = { "before", "after",
			"first-letter", "first-line", "marker", "footnote-call",
			"footnote-marker", "selection" };

	private final TreeSet names = new TreeSet();

	/**
	 * Creates a combination holding one name, or an empty combination for <code>null</code>.
	 */
	public PseudoClassCombination(String name) {
		if (name != null && name.length() > 0) {
			names.add(normalize(name));
		}
	}

	private static String normalize(String name) {
		String n = name.toLowerCase();
		while (n.startsWith(":")) {
			n = n.substring(1);
		}
		return n;
	}

	/**
	 * Whether a name denotes a pseudo-element rather than a pseudo-class.
	 */
	public static boolean isPseudoElement(String name) {
		String n = normalize(name);
		for (int i = 0; i < PSEUDO_ELEMENTS.length; i++) {
			if (PSEUDO_ELEMENTS[i].equals(n)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the names of another combination to this one.
	 */
	public void merge(PseudoClassCombination other) {
		if (other != null) {
			names.addAll(other.names);
		}
	}

	public boolean contains(String name) {
		return name != null && names.contains(normalize(name));
	}

	public boolean isEmpty() {
		return names.isEmpty();
	}

	public int size() {
		return names.size();
	}

	/**
	 * Whether a selector requiring this combination applies to a style asked for with the given
	 * combination: both must name the same pseudo-elements, and the pseudo-classes of this
	 * combination must all be requested. An empty combination applies only to a request without
	 * any name.
	 */
	public boolean appliesTo(PseudoClassCombination requested) {
		boolean requestEmpty = requested == null || requested.isEmpty();
		if (isEmpty()) {
			return requestEmpty;
		}
		if (requestEmpty) {
			return false;
		}
		for (Iterator it = names.iterator(); it.hasNext();) {
			String name = (String) it.next();
			if (!requested.names.contains(name)) {
				return false;
			}
		}
		for (Iterator it = requested.names.iterator(); it.hasNext();) {
			String name = (String) it.next();
			if (isPseudoElement(name) && !names.contains(name)) {
				return false;
			}
		}
		return true;
	}

	public boolean equals(Object obj) {
		return obj instanceof PseudoClassCombination
				&& ((PseudoClassCombination) obj).names.equals(names);
	}

	public int hashCode() {
		return names.hashCode();
	}

	/**
	 * The names as selector text, e.g. ":hover:before".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (Iterator it = names.iterator(); it.hasNext();) {
			sb.append(':').append(it.next());
		}
		return sb.toString();
	}
}
