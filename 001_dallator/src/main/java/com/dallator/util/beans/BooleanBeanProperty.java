package com.dallator.util.beans;

/**
 * A BeanProperty for a boolean property of a bean, read and written with
 * getBooleanValue and setBooleanValue.
 */
public class BooleanBeanProperty extends BeanProperty {

	public BooleanBeanProperty(Object bean, String propertyName) {
		super(bean, propertyName);
	}
}
