/*
 * Scans a class's public methods once and records bean getters, setters and PropertyChange
 * listener add and remove methods in a BeanDescriptor, cached per Class. introspect is
 * synchronized, which guards both the cache and the lazily resolved Class fields used for
 * parameter matching. Property names come from getX, isX and setX: the prefix is cut and
 * Introspector.decapitalize fixes the case, so getFontSize gives fontSize while getURL stays URL.
 */
package com.dallator.util.beans;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * Introspects classes for bean property accessors and property change
 * listener methods.  It keeps its own Map of already inspected classes.
 */
final class BeanIntrospector {

    /**
     * Maps each Class to its BeanDescriptor; entries are never removed, so each class is
     * introspected at most once for the life of the cache.
     */
    private static final HashMap cache = new HashMap();
	/**
	 * Lazily loaded class objects used for parameter type comparisons.
	 */
	static Class propertyChangeListenerClass;
	/**
	 * Like propertyChangeListenerClass, filled on first use; within this class both are touched
	 * only inside buildDescriptor, which runs under introspect's lock.
	 */
	static Class stringClass;
	
	/**
	 * Perform bean introspection on the given class.  The given information
	 * about the class is added to the cache.
	 */
	public static synchronized BeanDescriptor introspect(Class c) {
		// A null class returns null and nothing is cached.
		if (c != null) {

            // Check cache
            BeanDescriptor descriptor =  (BeanDescriptor) cache.get(c);
            // A miss builds and stores the descriptor while the lock is still held, so concurrent
            // callers never build the same class twice.
            if (descriptor == null) {
            	descriptor = buildDescriptor(c);
            	cache.put(c, descriptor);
			}

			return descriptor;
		}
		// Else return null
		return null;
	}

	/**
	 * Explicitly add method descriptor objects to a given class
	 * description.
	 */
	private static BeanDescriptor buildDescriptor(Class c) {

		// Create empty descriptor
		BeanDescriptor descriptor = new BeanDescriptor(c);
     	// Scan methods
		Method[] methods = c.getMethods();
		// getMethods includes inherited public methods, so superclass accessors are recorded as
		// well; the PUBLIC test below then always holds, and only static methods are filtered out.
		for (int i = 0, n = methods.length; i < n; i++) {
			Method m = methods[i];
			int mod = m.getModifiers();
			// Check the small set of public, non static methods needed.
			if ((mod & Modifier.PUBLIC) != 0 && (mod & Modifier.STATIC) == 0) {
				// Delegate method type
				String methodName = m.getName();
				// Any public no-argument getX counts, including Object.getClass, which yields a
				// "class" property; the return type is not checked here.
				if (methodName.startsWith("get")) {
					// Check #parms is 0
					Class[] parmTypes = m.getParameterTypes();
					if (parmTypes.length == 0) {
						// Get property name
						String propertyName = methodName.substring(3);
                        // Fix case
                        propertyName = Introspector.decapitalize(propertyName);
						// Add getter method descriptor
						descriptor.addGetter(propertyName, m, m.getReturnType());
					}
				} else if (methodName.startsWith("set")) {
					// Check that method returns no object
					Class returnType = m.getReturnType();
					// A setter must return void and take exactly one argument, whose type is
					// recorded as the property type.
					if (returnType == Void.TYPE) {
						Class[] parmTypes = m.getParameterTypes();
						if (parmTypes.length == 1) {
							// Get property name
							String propertyName = methodName.substring(3);
		                    // Fix case
		                    propertyName = Introspector.decapitalize(propertyName);
							// Add setter method descriptor
							descriptor.addSetter(propertyName, m, parmTypes[0]);
						}
					}
				} else if (methodName.startsWith("is")) {
					// Check that return method returns boolean
					Class returnType = m.getReturnType();
					// Only a primitive boolean return qualifies for isX; a method returning
					// Boolean is ignored.
					if (returnType == Boolean.TYPE) {
						Class[] parmTypes = m.getParameterTypes();
						if (parmTypes.length == 0) {
							// Get property name
							String propertyName = methodName.substring(2);
		                    // Fix case
		                    propertyName = Introspector.decapitalize(propertyName);
							// Add getter method descriptor
							descriptor.addGetter(propertyName, m, m.getReturnType());
						}
					}
				} else if (methodName.equals("addPropertyChangeListener")) {
					// Check that method returns no object
					Class returnType = m.getReturnType();
					if (returnType == Void.TYPE) {
						Class[] parmTypes = m.getParameterTypes();
						// Look for two cases: add[PC]Listener([String,] PropertyChangeListener)
						switch (parmTypes.length) {
						// A single PropertyChangeListener parameter marks the general listener
						// adder.
						case 1:
							if (parmTypes[0] == (propertyChangeListenerClass == null ? (propertyChangeListenerClass = classForName("java.beans.PropertyChangeListener")) : propertyChangeListenerClass))
								descriptor.addListenerAdder(m);
							break;
						// The two-argument form must be exactly (String, PropertyChangeListener)
						// to count as the named adder; other shapes are skipped.
						case 2:
							if (parmTypes[1] == (propertyChangeListenerClass == null ? (propertyChangeListenerClass = classForName("java.beans.PropertyChangeListener")) : propertyChangeListenerClass)) {
								if (parmTypes[0] == (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)) {
									descriptor.addNamedListenerAdder(m);
								}
							}
							break;
						default:
							// Default ignore
							break;
						}
					}
				} else if (methodName.equals("removePropertyChangeListener")) {
					// Check that method returns no object
					Class returnType = m.getReturnType();
					if (returnType == Void.TYPE) {
						Class[] parmTypes = m.getParameterTypes();
						// Look for two cases: remove[PC]Listener([String,] PropertyChangeListener)
						switch (parmTypes.length) {
						// Same matching as for the adders, recorded as the general and named
						// removers.
						case 1:
							if (parmTypes[0] == (propertyChangeListenerClass == null ? (propertyChangeListenerClass = classForName("java.beans.PropertyChangeListener")) : propertyChangeListenerClass))
								descriptor.addListenerRemover(m);
							break;
						case 2:
							if (parmTypes[1] == (propertyChangeListenerClass == null ? (propertyChangeListenerClass = classForName("java.beans.PropertyChangeListener")) : propertyChangeListenerClass)) {
								if (parmTypes[0] == (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)) {
									descriptor.addNamedListenerRemover(m);
								}
							}
							break;
						default:
							// Default ignore
							break;
						}
					}
				}
			}
		}

		return descriptor;
	}
	

	/**
	 * Load a class by name, turning a ClassNotFoundException into a
	 * NoClassDefFoundError.
	 */
	static Class classForName(String s) {
		// A ClassNotFoundException is turned into a NoClassDefFoundError that carries it as its
		// cause and is thrown through sneakyThrow; the return null after it is never reached.
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			sneakyThrow(new NoClassDefFoundError().initCause(e));
			return null;
		}
	}

    /**
     * The unchecked cast to T lets any Throwable leave without being declared, because the cast is
     * erased at run time; the RuntimeException return type is never actually produced.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T{
        throw (T) t;
    }
}
