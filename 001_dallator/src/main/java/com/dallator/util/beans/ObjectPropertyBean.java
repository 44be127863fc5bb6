package com.dallator.util.beans;

/**
 * A BeanProperty for a property of any type, read with getValue.
 */
public class ObjectPropertyBean extends BeanProperty {

	public ObjectPropertyBean(Object bean, String propertyName) {
		super(bean, propertyName);
	}

	public Object getValue() {
		return getPropertyObjectValue();
	}
}
