/*
 * Exercises bound bean properties. A Bean subclass fires a change event from each setter, and the
 * tests wrap it in several helpers: BeanProperty views, BeanPropertySynchronizer and
 * PropertyBinding links, and Conjunction and Negation over boolean properties. Each test builds
 * fresh beans, so no state passes between tests. The asserts pin the values, the order of events
 * and when the wrapped bean gains or loses listeners.
 */
package com.dallator.util.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Bean properties, their synchronization and their use as boundaries.
 */
class BeanPropertySyncTest {

	/** A bean with a few bound properties of different types. */
	public static class Bean extends BeanObject {
		private boolean modified;
		private float zoom = 1f;
		private Color color;
		private String name;

		public boolean isModified() {
			return modified;
		}

		public void setModified(boolean modified) {
			// The old value is read before the field is overwritten, so the event carries both the
			// previous and the new value.
			boolean old = this.modified;
			this.modified = modified;
			firePropertyChange("modified", old, modified);
		}

		public float getZoom() {
			return zoom;
		}

		public void setZoom(float zoom) {
			float old = this.zoom;
			this.zoom = zoom;
			firePropertyChange("zoom", old, zoom);
		}

		public Color getColor() {
			return color;
		}

		public void setColor(Color color) {
			Color old = this.color;
			this.color = color;
			firePropertyChange("color", old, color);
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			String old = this.name;
			this.name = name;
			firePropertyChange("name", old, name);
		}

		/**
		 * Counts the listeners on the bean's own change support, read by reflection from
		 * BeanObject's private changeSupport field; the tests use it to see whether a BeanProperty
		 * is still attached to the bean.
		 */
		int listenerCount() {
			return ((ChangeEventSupport) readSupport()).getPropertyChangeListeners().length;
		}

		private Object readSupport() {
			try {
				// getDeclaredField looks only at BeanObject itself, not this subclass, and
				// setAccessible is needed because the field is private; any reflective failure is
				// rethrown unchecked so the test fails at once.
				java.lang.reflect.Field f = BeanObject.class.getDeclaredField("changeSupport");
				f.setAccessible(true);
				return f.get(this);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	void readsWritesAndForwardsOnlyItsOwnProperty() {
		Bean bean = new Bean();
		BeanProperty zoom = new BeanProperty(bean, "zoom");
		final List<String> events = new ArrayList<String>();
		PropertyChangeListener listener = e -> events.add(e.getPropertyName() + "=" + e.getNewValue());
		zoom.addPropertyChangeListener(listener);

		// The integer 2 is written into the float property, so getZoom returns 2f and the listener
		// logs "zoom=2.0".
		zoom.setIntegerValue(2);
		assertEquals(2f, bean.getZoom());
		// This change to modified must not reach the zoom listener: the event list checked below
		// holds only the two zoom changes.
		bean.setModified(true);
		bean.setZoom(1.5f);
		assertEquals(1.5f, zoom.getFloatValue());
		// Reading 1.5f as an integer gives 1, so the fraction is dropped rather than rounded up.
		assertEquals(1, zoom.getIntegerValue());
		assertEquals("[zoom=2.0, zoom=1.5]", events.toString());

		// The bean is only observed while the property has listeners.
		assertEquals(1, bean.listenerCount());
		zoom.removePropertyChangeListener(listener);
		assertEquals(0, bean.listenerCount());

		BeanProperty color = new BeanProperty(bean, "color");
		assertNull(color.getColorValue());
		color.setColorValue(Color.RED);
		assertEquals(Color.RED, bean.getColor());
		// A property name the bean does not have reads as false rather than throwing.
		assertFalse(new BeanProperty(bean, "missing").getBooleanValue());
	}

	@Test
	void synchronizesOneWayAndBothWaysUntilReleased() {
		Bean source = new Bean();
		Bean target = new Bean();
		source.setName("a");

		// ONE_WAY copies the source value to the target at once ("a"), then follows later source
		// changes; changes to the target do not flow back.
		BeanPropertySynchronizer oneWay = new BeanPropertySynchronizer(source, "name", target, "name", BeanPropertySynchronizer.ONE_WAY);
		assertEquals("a", target.getName());
		source.setName("b");
		assertEquals("b", target.getName());
		target.setName("c");
		assertEquals("b", source.getName());
		// After release the link is gone, so the target keeps "c" while the source moves on to
		// "d".
		oneWay.release();
		source.setName("d");
		assertEquals("c", target.getName());

		// TWO_WAY first copies source to target ("d"), then forwards changes in either direction
		// until unbind.
		PropertyBinding twoWay = new PropertyBinding(source, "name", target, "name", BeanPropertySynchronizer.TWO_WAY);
		assertEquals("d", target.getName());
		target.setName("e");
		assertEquals("e", source.getName());
		source.setName("f");
		assertEquals("f", target.getName());
		twoWay.unbind();
		target.setName("g");
		assertEquals("f", source.getName());
	}

	@Test
	void booleanPropertiesCombineAsBoundaries() {
		Bean bean = new Bean();
		BooleanProperty flag = new BooleanProperty(true);
		Conjunction both = new Conjunction(new BooleanBeanProperty(bean, "modified"), flag);
		Negation notBoth = new Negation(both);
		final List<Object> changes = new ArrayList<Object>();
		// The listener sits on the conjunction only, so it records the combined value each time
		// that value changes.
		both.addPropertyChangeListener(e -> changes.add(e.getNewValue()));

		assertFalse(both.getBooleanValue());
		assertTrue(notBoth.getBooleanValue());
		bean.setModified(true);
		assertTrue(both.getBooleanValue());
		assertFalse(notBoth.getBooleanValue());
		// The second call sets the same value again; the change list holds just true then false,
		// so it produced no further event.
		flag.setBooleanValue(false);
		flag.setBooleanValue(false);
		assertFalse(both.getBooleanValue());
		assertEquals("[true, false]", changes.toString());
	}
}
