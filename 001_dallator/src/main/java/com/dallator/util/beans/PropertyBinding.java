package com.dallator.util.beans;

/**
 * Binds a property of one bean to a property of another bean; see
 * BeanPropertySynchronizer for the modes.  unbind ends the binding.
 */
public class PropertyBinding extends BeanPropertySynchronizer {

	public PropertyBinding(Object source, String sourceName, Object target, String targetName, int mode) {
		super(source, sourceName, target, targetName, mode);
	}

	/**
	 * End the binding; the properties keep their current values.
	 */
	public void unbind() {
		release();
	}
}
