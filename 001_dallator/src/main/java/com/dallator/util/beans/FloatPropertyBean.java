package com.dallator.util.beans;

/**
 * A BeanProperty for a float property of a bean, read and written as float
 * with getValue and setValue.
 */
public class FloatPropertyBean extends BeanProperty {

	public FloatPropertyBean(Object bean, String propertyName) {
		super(bean, propertyName);
	}

	public float getValue() {
		return getFloatValue();
	}

	public void setValue(float value) {
		setFloatValue(value);
	}
}
