package com.dallator.util.beans;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Keeps a property of one bean in step with a property of another bean.  On
 * construction the target property is set to the value of the source
 * property; from then on every change the source bean reports is copied to
 * the target.  In TWO_WAY mode changes reported by the target bean are copied
 * back to the source as well.  release stops the synchronization.
 */
public class BeanPropertySynchronizer {

	/** Copy the source property to the target property. */
	public static final int ONE_WAY = 1;

	/** Copy either property to the other whenever one changes. */
	public static final int TWO_WAY = 2;

	private BeanProperty sourceProperty;

	private BeanProperty targetProperty;

	private final int mode;

	private PropertyChangeListener sourceListener;

	private PropertyChangeListener targetListener;

	/** True while a value is copied, so the copy's own event is not copied back. */
	private boolean synchronizing;

	/**
	 * Synchronize the property <code>targetName</code> of <code>target</code>
	 * with the property <code>sourceName</code> of <code>source</code>.
	 *
	 * @param mode ONE_WAY or TWO_WAY.
	 */
	public BeanPropertySynchronizer(Object source, String sourceName, Object target, String targetName, int mode) {
		this.mode = mode;
		sourceProperty = new BeanProperty(source, sourceName);
		targetProperty = new BeanProperty(target, targetName);
		copy(sourceProperty, targetProperty);
		sourceListener = new CopyListener(sourceProperty, targetProperty);
		sourceProperty.addPropertyChangeListener(sourceListener);
		if (mode == TWO_WAY) {
			targetListener = new CopyListener(targetProperty, sourceProperty);
			targetProperty.addPropertyChangeListener(targetListener);
		}
	}

	/**
	 * Stop synchronizing; the properties keep their current values.
	 */
	public void release() {
		if (sourceListener != null) {
			sourceProperty.removePropertyChangeListener(sourceListener);
			sourceListener = null;
		}
		if (targetListener != null) {
			targetProperty.removePropertyChangeListener(targetListener);
			targetListener = null;
		}
	}

	/**
	 * Copy the value of one property to the other unless a copy is running.
	 */
	void copy(BeanProperty from, BeanProperty to) {
		if (!synchronizing) {
			synchronizing = true;
			try {
				to.setPropertyObjectValue(from.getPropertyObjectValue());
			} finally {
				synchronizing = false;
			}
		}
	}

	final class CopyListener implements PropertyChangeListener {
		private final BeanProperty from;
		private final BeanProperty to;

		CopyListener(BeanProperty from, BeanProperty to) {
			this.from = from;
			this.to = to;
		}

		public void propertyChange(PropertyChangeEvent event) {
			copy(from, to);
		}
	}
}
