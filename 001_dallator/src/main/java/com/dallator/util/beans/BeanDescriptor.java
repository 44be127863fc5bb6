package com.dallator.util.beans;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Describes the bean properties of a class as found by the BeanIntrospector:
 * the getter and setter methods of each property and the methods adding and
 * removing PropertyChangeListeners, for all or for named properties.
 */
final class BeanDescriptor {

	/** The class described. */
	private final Class beanClass;

	/** Maps each property name to its getter method. */
	private final HashMap getters = new HashMap();

	/** Maps each property name to the list of its one-argument setter methods. */
	private final HashMap setters = new HashMap();

	/** addPropertyChangeListener(PropertyChangeListener), if any. */
	private Method listenerAdder;

	/** addPropertyChangeListener(String, PropertyChangeListener), if any. */
	private Method namedListenerAdder;

	/** removePropertyChangeListener(PropertyChangeListener), if any. */
	private Method listenerRemover;

	/** removePropertyChangeListener(String, PropertyChangeListener), if any. */
	private Method namedListenerRemover;

	BeanDescriptor(Class beanClass) {
		this.beanClass = beanClass;
	}

	Class getBeanClass() {
		return beanClass;
	}

	/**
	 * Record the getter of a property.  The first getter recorded for a name
	 * is kept, so getX and isX of one property do not replace each other.
	 */
	void addGetter(String propertyName, Method getter, Class type) {
		if (!getters.containsKey(propertyName)) {
			getters.put(propertyName, getter);
		}
	}

	/**
	 * Record a setter of a property.  A property may have several setters
	 * taking different types; getSetter picks among them.
	 */
	void addSetter(String propertyName, Method setter, Class type) {
		ArrayList list = (ArrayList) setters.get(propertyName);
		if (list == null) {
			list = new ArrayList(2);
			setters.put(propertyName, list);
		}
		list.add(setter);
	}

	void addListenerAdder(Method m) {
		listenerAdder = m;
	}

	void addNamedListenerAdder(Method m) {
		namedListenerAdder = m;
	}

	void addListenerRemover(Method m) {
		listenerRemover = m;
	}

	void addNamedListenerRemover(Method m) {
		namedListenerRemover = m;
	}

	/**
	 * Return the getter of the named property or null if there is none.
	 */
	Method getGetter(String propertyName) {
		return (Method) getters.get(propertyName);
	}

	/**
	 * Return the type of the named property: the getter's return type, else
	 * the parameter type of the first setter, else null.
	 */
	Class getPropertyType(String propertyName) {
		Method getter = getGetter(propertyName);
		if (getter != null) {
			return getter.getReturnType();
		}
		ArrayList list = (ArrayList) setters.get(propertyName);
		if (list != null) {
			return ((Method) list.get(0)).getParameterTypes()[0];
		}
		return null;
	}

	/**
	 * Return the setter of the named property or null if there is none.  Of
	 * several setters the one taking the getter's type is preferred.
	 */
	Method getSetter(String propertyName) {
		ArrayList list = (ArrayList) setters.get(propertyName);
		if (list == null) {
			return null;
		}
		Method getter = getGetter(propertyName);
		if (getter != null) {
			Class type = getter.getReturnType();
			for (int i = 0, n = list.size(); i < n; i++) {
				Method m = (Method) list.get(i);
				if (m.getParameterTypes()[0] == type) {
					return m;
				}
			}
		}
		return (Method) list.get(0);
	}

	Method getListenerAdder() {
		return listenerAdder;
	}

	Method getNamedListenerAdder() {
		return namedListenerAdder;
	}

	Method getListenerRemover() {
		return listenerRemover;
	}

	Method getNamedListenerRemover() {
		return namedListenerRemover;
	}
}
