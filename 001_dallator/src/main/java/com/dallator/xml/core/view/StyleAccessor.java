package com.dallator.xml.core.view;

/**
 * Accessor to style information.
 */
public interface StyleAccessor {

	/**
	 * Get the property with the given name.
	 * @param propertyName Name of property to get.
	 * @return The value of the CSS property.
	 */
	public String getProperty(String propertyName);

	/**
	 * Set the value of the property.
	 * @param propertyName Name of the property.
	 * @param value Value of the property.
	 */
	public void setProperty(String propertyName, String value);

	/**
	 * Get the textual representation of all properties.
	 * @return The textual representation of all properties.
	 */
	public String getText();
	
}
