package com.dallator.util.beans;

/**
 * Keeps a property of one bean in step with a property of another bean; see
 * BeanPropertySynchronizer for the modes.
 */
public class BeanSupport extends BeanPropertySynchronizer {

	public BeanSupport(Object source, String sourceName, Object target, String targetName, int mode) {
		super(source, sourceName, target, targetName, mode);
	}
}
