package com.dallator.util.action;

import com.dallator.util.beans.Boundary;
import com.dallator.util.beans.Conjunction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Base of the actions of the editor.  Besides the standard Action values it
 * keeps a selected state and a string state, held as the action values
 * "SelectedState" and "StringState" so that listeners and synchronizers see
 * their changes, and two sets of Boundary requirements: the action is
 * enabled only while all enabled state requirements hold, and selected while
 * all selected state requirements hold.
 *
 * @see SelectedPropertySynchronizer
 * @see TextPropertySynchronizer
 */
public abstract class DefaultAction extends AbstractAction {

	/** Name of the action value holding the selected state, a Boolean. */
	public static final String SELECTED_STATE = "SelectedState";

	/** Name of the action value holding the string state, a String. */
	public static final String STRING_STATE = "StringState";

	/**
	 * The conjunction of the enabled state requirements; null while there are
	 * none.
	 */
	private Conjunction enabledStateRequirements;

	private RequirementListener requirementListener;

	/**
	 * The conjunction of the selected state requirements; null while there
	 * are none.
	 */
	private Conjunction selectedStateRequirements;

	public DefaultAction() {
	}

	public DefaultAction(String name) {
		super(name);
	}

	public DefaultAction(String name, Icon icon) {
		super(name, icon);
	}

	/**
	 * Set the name shown by the buttons and menu items of this action.
	 */
	public void setName(String name) {
		putValue(NAME, name);
	}

	public String getName() {
		Object value = getValue(NAME);
		return value instanceof String ? (String) value : null;
	}

	public void setShortDescription(String description) {
		putValue(SHORT_DESCRIPTION, description);
	}

	/**
	 * Set the command key: the action command of the events that buttons
	 * bound to this action fire.
	 */
	public void setActionCommandKey(String commandKey) {
		putValue(ACTION_COMMAND_KEY, commandKey);
	}

	public String getActionCommandKey() {
		Object value = getValue(ACTION_COMMAND_KEY);
		return value instanceof String ? (String) value : null;
	}

	public void setAccelerator(KeyStroke keyStroke) {
		putValue(ACCELERATOR_KEY, keyStroke);
	}

	public KeyStroke getAccelerator() {
		Object value = getValue(ACCELERATOR_KEY);
		return value instanceof KeyStroke ? (KeyStroke) value : null;
	}

	/**
	 * Set the selected state; a change is reported as a property change of
	 * "SelectedState".
	 */
	public void setSelectedState(boolean selected) {
		putValue(SELECTED_STATE, Boolean.valueOf(selected));
	}

	/**
	 * Return the selected state, false if it was never set.
	 */
	public boolean getSelectedState() {
		return Boolean.TRUE.equals(getValue(SELECTED_STATE));
	}

	/**
	 * Set the string state; a change is reported as a property change of
	 * "StringState".
	 */
	public void setStringState(String state) {
		putValue(STRING_STATE, state);
	}

	/**
	 * Return the string state, null if it was never set.
	 */
	public String getStringState() {
		Object value = getValue(STRING_STATE);
		return value instanceof String ? (String) value : null;
	}

	/**
	 * Add a Boundary the enabled state of this action depends on: the action
	 * is enabled only while every requirement holds.  The enabled state is
	 * updated at once and whenever a requirement changes.
	 */
	public void addEnabledStateRequirement(Boundary requirement) {
		if (requirement != null) {
			if (enabledStateRequirements == null) {
				enabledStateRequirements = new Conjunction();
				requirementListener = new RequirementListener();
				enabledStateRequirements.addPropertyChangeListener(requirementListener);
			}
			enabledStateRequirements.addProperty(requirement);
			setEnabled(getEnabledState());
		}
	}

	/**
	 * Remove a requirement added with addEnabledStateRequirement; it is not
	 * tracked anymore.
	 */
	public void removeEnabledStateRequirement(Boundary requirement) {
		if (requirement != null && enabledStateRequirements != null) {
			enabledStateRequirements.removeProperty(requirement);
			// Without requirements left the conjunction is dropped, so that no requirement counts
			// as met again.
			if (enabledStateRequirements.getPropertyCount() == 0) {
				enabledStateRequirements.removePropertyChangeListener(requirementListener);
				requirementListener = null;
				enabledStateRequirements = null;
			}
			setEnabled(getEnabledState());
		}
	}

	/**
	 * Return true if all enabled state requirements hold, which is the case
	 * when there are none.
	 */
	public boolean getEnabledStateRequirementsEnabled() {
		return enabledStateRequirements == null || enabledStateRequirements.getBooleanValue();
	}

	/**
	 * Return the enabled state the action should have now.  Subclasses adding
	 * conditions of their own combine them with this result.
	 */
	protected boolean getEnabledState() {
		return getEnabledStateRequirementsEnabled();
	}

	/**
	 * Add a Boundary the selected state of this action follows: the action is
	 * selected while every such requirement holds.  The selected state is
	 * updated at once and whenever a requirement changes.
	 */
	public void addSelectedStateRequirement(Boundary requirement) {
		if (requirement != null) {
			if (selectedStateRequirements == null) {
				selectedStateRequirements = new Conjunction();
				selectedStateRequirements.addPropertyChangeListener(new SelectedRequirementListener());
			}
			selectedStateRequirements.addProperty(requirement);
			setSelectedState(selectedStateRequirements.getBooleanValue());
		}
	}

	/** Updates the selected state when the selected state requirements change. */
	final class SelectedRequirementListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			setSelectedState(selectedStateRequirements.getBooleanValue());
		}
	}

	/** Updates the enabled state when the requirements change. */
	final class RequirementListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			setEnabled(getEnabledState());
		}
	}
}
