package com.dallator.util.beans;

/**
 * A BeanProperty for a Color property of a bean, read and written with
 * getColorValue and setColorValue.
 */
public class ColorBeanProperty extends BeanProperty {

	public ColorBeanProperty(Object bean, String propertyName) {
		super(bean, propertyName);
	}
}
