/*
 * Two small helpers let the tests count how often an action runs and switch a requirement on or
 * off. Enabled state is expected to be the AND of all added requirements, selected and string
 * state are expected to reach synchronized Swing components, and the pool is expected to report
 * added, replaced and removed actions and to invoke only enabled ones.
 */
package com.dallator.util.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.util.MapIterator;
import com.dallator.util.beans.BooleanProperty;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * Enabled and selected state requirements, state synchronizers and the action pool.
 */
class ActionStateTest {

	/**
	 * Counts actionPerformed calls, so a test can tell whether a click or a pool invocation
	 * reached the action.
	 */
	static final class CountingAction extends DefaultAction {
		int performed;

		CountingAction(String name) {
			super(name);
		}

		public void actionPerformed(ActionEvent e) {
			performed++;
		}
	}

	/**
	 * Exposes setBooleanValue as set, so a test can flip the requirement's value.
	 */
	static final class Requirement extends BaseRequirement {
		void set(boolean value) {
			setBooleanValue(value);
		}
	}

	@Test
	void enabledStateFollowsAllRequirements() {
		CountingAction action = new CountingAction("a");
		Requirement first = new Requirement();
		BooleanProperty second = new BooleanProperty(true);
		assertTrue(action.isEnabled());

		// A new Requirement starts out false, so adding it disables an action that was enabled
		// with no requirements.
		action.addEnabledStateRequirement(first);
		assertFalse(action.isEnabled());
		action.addEnabledStateRequirement(second);
		first.set(true);
		assertTrue(action.isEnabled());
		second.setBooleanValue(false);
		assertFalse(action.isEnabled());

		action.removeEnabledStateRequirement(second);
		assertTrue(action.isEnabled());
		// With both requirements removed, the action stays enabled and no longer follows changes
		// to first.
		action.removeEnabledStateRequirement(first);
		assertTrue(action.getEnabledStateRequirementsEnabled());
		first.set(false);
		assertTrue(action.isEnabled());
	}

	@Test
	void selectedStateFollowsRequirementsAndReachesButtons() {
		CountingAction action = new CountingAction("b");
		Requirement requirement = new Requirement();
		JCheckBox box = new JCheckBox();
		// The box is synchronized before the requirement is added, so it must pick up each later
		// change of the selected state.
		ActionToolkit.synchronize(action, DefaultAction.SELECTED_STATE, box);

		action.addSelectedStateRequirement(requirement);
		assertFalse(box.isSelected());
		requirement.set(true);
		assertTrue(action.getSelectedState());
		assertTrue(box.isSelected());

		// A click the action does not take leaves the box showing the action's state.
		box.setAction(action);
		box.doClick();
		assertEquals(1, action.performed);
		assertTrue(box.isSelected());

		JTextField field = new JTextField();
		ActionToolkit.synchronize(action, DefaultAction.STRING_STATE, field);
		// The string state is copied into the text field, and null shows as empty text.
		action.setStringState("12pt");
		assertEquals("12pt", field.getText());
		action.setStringState(null);
		assertEquals("", field.getText());
	}

	@Test
	void poolReportsChangesAndInvokesOnlyEnabledActions() {
		final List<String> events = new ArrayList<String>();
		ActionPool pool = new ActionPool();
		pool.addActionPoolListener(new ActionPoolListener() {
			public void actionAdded(ActionPoolEvent e) {
				events.add("added " + e.getNewAction().getValue("Name"));
			}

			public void actionReplaced(ActionPoolEvent e) {
				events.add("replaced " + e.getOldAction().getValue("Name"));
			}

			public void actionRemoved(ActionPoolEvent e) {
				events.add("removed " + e.getOldAction().getValue("Name"));
			}
		});
		CountingAction a = new CountingAction("a");
		CountingAction b = new CountingAction("b");
		CountingAction c = new CountingAction("c");
		// Putting c under x replaces a and reports the old action, while putting the same b under
		// y again fires no event.
		pool.putAction("x", a);
		pool.putAction("y", b);
		pool.putAction("x", c);
		pool.putAction("y", b);
		assertEquals("[added a, added b, replaced a]", events.toString());
		// Ids keep their first insertion order, and index 0 holds the action now under x, which is
		// c.
		assertEquals("[x, y]", java.util.Arrays.asList(pool.getActionIds()).toString());
		assertEquals(c, pool.getAction(0));

		// The first call runs c; once c is disabled, the second call does not, so performed stays
		// 1.
		pool.invokeAction("x", this);
		c.setEnabled(false);
		pool.invokeAction("x", this);
		assertEquals(1, c.performed);

		StringBuilder order = new StringBuilder();
		// The iterator yields ids in order, and each remove fires a removal event, so the fourth
		// event names c.
		for (MapIterator it = pool.iterator(); it.hasNext();) {
			order.append(it.next());
			it.remove();
		}
		assertEquals("xy", order.toString());
		assertEquals(0, pool.getActionCount());
		assertEquals("removed c", events.get(3));
	}
}
