package com.dallator.util.beans;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A BeanProperty gives access to one named property of a bean object: it
 * reads the value through the bean's getter and writes it through its setter,
 * converting between the typed accessors (boolean, int, float, Color) and the
 * property's own type.  Listeners added to a BeanProperty are notified of the
 * changes the bean reports for that property; the BeanProperty observes the
 * bean only while it has listeners of its own.
 * <p>
 * As a Boundary a BeanProperty holds the value of a boolean bean property, so
 * a boolean property of any bean can serve as enabled state requirement.
 */
public class BeanProperty implements Boundary {

	private final ChangeEventSupport changeSupport = new ChangeEventSupport(this);

	/** The bean holding the property; may be null. */
	private final Object bean;

	/** The name of the property. */
	private final String propertyName;

	/** The introspected methods of the bean's class, null without a bean. */
	private final BeanDescriptor descriptor;

	/** Observer of the bean, registered while this property has listeners. */
	private BeanListener beanListener;

	/**
	 * Create a property for the named property of the bean.
	 */
	public BeanProperty(Object bean, String propertyName) {
		this.bean = bean;
		this.propertyName = propertyName;
		descriptor = bean != null ? BeanIntrospector.introspect(bean.getClass()) : null;
	}

	/**
	 * Add a listener notified when the bean reports a change of the property.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		if (listener != null) {
			changeSupport.addPropertyChangeListener(listener);
			if (beanListener == null) {
				attach();
			}
		}
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		if (listener != null) {
			changeSupport.removePropertyChangeListener(listener);
			// The bean is released with the last listener, so an unused property is not kept
			// alive by the bean.
			if (changeSupport.getPropertyChangeListeners().length == 0) {
				detach();
			}
		}
	}

	/**
	 * Start observing the bean, preferring its listener method for a named
	 * property over the one for all properties.
	 */
	private void attach() {
		if (descriptor != null) {
			beanListener = new BeanListener();
			if (descriptor.getNamedListenerAdder() != null) {
				invoke(descriptor.getNamedListenerAdder(), new Object[] { propertyName, beanListener });
			} else if (descriptor.getListenerAdder() != null) {
				invoke(descriptor.getListenerAdder(), new Object[] { beanListener });
			}
		}
	}

	private void detach() {
		if (beanListener != null) {
			if (descriptor.getNamedListenerAdder() != null) {
				if (descriptor.getNamedListenerRemover() != null) {
					invoke(descriptor.getNamedListenerRemover(), new Object[] { propertyName, beanListener });
				}
			} else if (descriptor.getListenerRemover() != null) {
				invoke(descriptor.getListenerRemover(), new Object[] { beanListener });
			}
			beanListener = null;
		}
	}

	/**
	 * Return the current value of the property as read by the bean's getter,
	 * or null if there is no bean or no getter.
	 */
	public Object getPropertyObjectValue() {
		if (descriptor != null) {
			Method getter = descriptor.getGetter(propertyName);
			if (getter != null) {
				return invoke(getter, new Object[0]);
			}
		}
		return null;
	}

	/**
	 * Set the property through the bean's setter; numbers are converted to the
	 * setter's parameter type.
	 *
	 * @throws IllegalStateException if the property cannot be written.
	 */
	public void setPropertyObjectValue(Object value) {
		Method setter = descriptor != null ? descriptor.getSetter(propertyName) : null;
		if (setter == null) {
			throw new IllegalStateException("Property " + propertyName + " is not writable");
		}
		invoke(setter, new Object[] { convert(value, setter.getParameterTypes()[0]) });
	}

	/**
	 * Return the value of a boolean property; false if the value is not a
	 * Boolean.
	 */
	public boolean getBooleanValue() {
		Object value = getPropertyObjectValue();
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : false;
	}

	public void setBooleanValue(boolean value) {
		setPropertyObjectValue(Boolean.valueOf(value));
	}

	/**
	 * Return the value of a numeric property as int; 0 if it is not a number.
	 */
	public int getIntegerValue() {
		Object value = getPropertyObjectValue();
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public void setIntegerValue(int value) {
		setPropertyObjectValue(Integer.valueOf(value));
	}

	/**
	 * Return the value of a numeric property as float; 0 if it is not a number.
	 */
	public float getFloatValue() {
		Object value = getPropertyObjectValue();
		return value instanceof Number ? ((Number) value).floatValue() : 0f;
	}

	public void setFloatValue(float value) {
		setPropertyObjectValue(Float.valueOf(value));
	}

	/**
	 * Return the value of a Color property; null if it is not a Color.
	 */
	public Color getColorValue() {
		Object value = getPropertyObjectValue();
		return value instanceof Color ? (Color) value : null;
	}

	public void setColorValue(Color value) {
		setPropertyObjectValue(value);
	}

	/**
	 * Convert a number to the given (primitive or wrapper) number type; other
	 * values are passed as they are.
	 */
	static Object convert(Object value, Class type) {
		if (value instanceof Number) {
			Number n = (Number) value;
			if (type == Integer.TYPE || type == Integer.class) {
				return Integer.valueOf(n.intValue());
			} else if (type == Float.TYPE || type == Float.class) {
				return Float.valueOf(n.floatValue());
			} else if (type == Double.TYPE || type == Double.class) {
				return Double.valueOf(n.doubleValue());
			} else if (type == Long.TYPE || type == Long.class) {
				return Long.valueOf(n.longValue());
			} else if (type == Short.TYPE || type == Short.class) {
				return Short.valueOf(n.shortValue());
			} else if (type == Byte.TYPE || type == Byte.class) {
				return Byte.valueOf(n.byteValue());
			}
		}
		return value;
	}

	/**
	 * Invoke a method of the bean, passing on what the method throws as an
	 * unchecked exception.
	 */
	private Object invoke(Method m, Object[] args) {
		try {
			if (!m.canAccess(bean)) {
				m.trySetAccessible();
			}
			return m.invoke(bean, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** Passes the bean's changes of the property on to this property's listeners. */
	final class BeanListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			String name = event.getPropertyName();
			// A bean observed through its general listener method reports all properties; a null
			// name means that any property may have changed.
			if (name == null || name.equals(propertyName)) {
				changeSupport.firePropertyChange(propertyName, event.getOldValue(), event.getNewValue());
			}
		}
	}
}
