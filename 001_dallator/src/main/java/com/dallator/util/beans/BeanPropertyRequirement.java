package com.dallator.util.beans;

/**
 * An enabled state requirement that holds the value of a boolean property of
 * a bean and follows the changes the bean reports for it.
 */
public class BeanPropertyRequirement extends BeanProperty {

	public BeanPropertyRequirement(Object bean, String propertyName) {
		super(bean, propertyName);
	}
}
