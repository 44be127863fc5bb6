package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.format.FormatDescriptor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A manager for classes implemented for the specific formatting required for an
 * element type. Instances of concrete sub types of
 * {@link InlineFormattingController} can be assigned to format descriptors,
 * and a default controller is used otherwise.
 * 
 * @see InlineFormattingController
 * @see InlineFormattingOperation
 */
public final class InlineFormattingManager {

    /**
     * The inline toolkit this manager belongs to.
     */
    private InlineToolkit toolkit;

    /**
     * The controllers that are assigned to specific format descriptors.
     */
    private HashMap<FormatDescriptor, InlineFormattingController> controllers;

    /**
     * The default formatting controller.
     */
    private InlineFormattingController defaultController;

    /**
     * The formatting rules added to this manager.
     */
    private ArrayList<InlineFormattingRule> rules;

    /**
     * Creates a new inline formatting manager instance for the specified inline
     * toolkit instance.
     * 
     * @param toolkit
     *            The inline toolkit instance this manager is used with.
     */
    InlineFormattingManager(InlineToolkit toolkit) {
	// The toolkit is required because getEditorKit delegates to it without a null check.
	if (toolkit == null) {
	    throw new IllegalArgumentException("inline toolkit may not be null");
	}

	this.toolkit = toolkit;
	// Every manager starts with a structure controller as default, so
	// getDefaultFormattingController never returns null unless a caller explicitly sets null.
	setDefaultFormattingController(new StructureInlineFormattingController());
    }

    /**
     * Gets the inline toolkit instance of this manager.
     * 
     * @return The inline toolkit instance.
     */
    public InlineToolkit getInlineToolkit() {
	return toolkit;
    }

    /**
     * Gets the editor kit instance of this manager.
     * 
     * @return The editor kit instance.
     */
    public XMLEditorKit getEditorKit() {
	return toolkit.getEditorKit();
    }

    /**
     * Associates the specified controller with the specified format descriptor.
     * A controller previously associated with the descriptor is released. Does
     * nothing if either argument is <code>null</code>.
     * 
     * @param formatDescriptor
     *            The format descriptor to associate the controller with.
     * @param controller
     *            The controller to use for the specified format.
     * @throws IllegalArgumentException
     *             If the controller is already used by a manager.
     * @see #getFormattingController(FormatDescriptor)
     * @see #removeFormattingController(FormatDescriptor)
     */
    public void putFormattingController(FormatDescriptor formatDescriptor, InlineFormattingController controller) {
	// Null arguments are ignored silently rather than rejected, unlike an already owned
	// controller.
	if ((formatDescriptor == null) || (controller == null)) {
	    return;
	}
	// A controller belongs to at most one manager; the manager field is the ownership marker, so
	// reusing an owned controller here would leave two owners.
	if (controller.manager != null) {
	    throw new IllegalArgumentException("controller is already in use");
	}

	if (controllers == null) {
	    controllers = new HashMap<FormatDescriptor, InlineFormattingController>();
	}
	// The check above runs before the map is touched, so a rejected controller never replaces the
	// existing entry.
	InlineFormattingController old = controllers.put(formatDescriptor, controller);
	if (old != null) {
	    // The replaced controller is released so it can be assigned again elsewhere.
	    old.manager = null;
	}
	// Ownership is set only after the map holds the controller, so an exception from put leaves
	// the controller unowned.
	controller.manager = this;
    }

    /**
     * Gets the controller instance for the specified format descriptor.
     * 
     * @param formatDescriptor
     *            The format descriptor for which to obtain the associated
     *            controller.
     * @return The controller instance for the specified format descriptor, or
     *         <code>null</code> if none has been assigned.
     * 
     * @see #putFormattingController(FormatDescriptor, InlineFormattingController)
     * @see #removeFormattingController(FormatDescriptor)
     */
    public InlineFormattingController getFormattingController(FormatDescriptor formatDescriptor) {
	if (controllers != null) {
	    // Returns only the explicitly assigned controller; callers must fall back to the default
	    // controller themselves.
	    return controllers.get(formatDescriptor);
	}
	return null;
    }

    /**
     * Removes the controller for the specified format descriptor.
     * 
     * @param formatDescriptor
     *            The format descriptor for which to remove the associated
     *            controller.
     * @see #putFormattingController(FormatDescriptor, InlineFormattingController)
     * @see #getFormattingController(FormatDescriptor)
     */
    public void removeFormattingController(FormatDescriptor formatDescriptor) {
	if (controllers != null) {
	    InlineFormattingController old = controllers.remove(formatDescriptor);
	    if (old != null) {
		// Releasing ownership lets the removed controller be put again, here or in another
		// manager.
		old.manager = null;
	    }
	}
    }

    /**
     * Gets the default formatting controller.
     * 
     * @return The default formatting controller.
     * @see #setDefaultFormattingController(InlineFormattingController)
     */
    public InlineFormattingController getDefaultFormattingController() {
	return defaultController;
    }

    /**
     * Sets the default formatting controller. The previous default controller
     * is released.
     * 
     * @param controller
     *            The default formatting controller.
     * @see #getDefaultFormattingController()
     */
    public void setDefaultFormattingController(InlineFormattingController controller) {
	// Setting the same instance again is a no-op, so the current default is not released and then
	// re-owned.
	if (controller != defaultController) {
	    if (defaultController != null) {
		// The previous default is released before the new one is stored, even when the new value
		// is null.
		defaultController.manager = null;
	    }
	    defaultController = controller;
	    // Unlike putFormattingController, this does not reject a controller already owned by
	    // another manager; it takes ownership.
	    if (defaultController != null) {
		defaultController.manager = this;
	    }
	}
    }

    /**
     * Adds the specified formatting rule.
     * 
     * @param rule
     *            The formatting rule to add.
     * @see InlineFormattingRule
     */
    public void addFormattingRule(InlineFormattingRule rule) {
	if (rule != null) {
	    if (rules == null) {
		rules = new ArrayList<InlineFormattingRule>();
	    }
	    // Duplicates are allowed; the same rule may be added more than once and is then kept in
	    // both positions.
	    rules.add(rule);
	}
    }

    /**
     * Removes the first occurrence of the specified formatting rule.
     * 
     * @param rule
     *            The rule to remove.
     * @see #getFormattingRuleCount()
     * @see #getFormattingRule(int)
     * @see #addFormattingRule(InlineFormattingRule)
     */
    public void removeFormattingRule(InlineFormattingRule rule) {
	if ((rule != null) && (rules != null)) {
	    // Uses equals, so only the first matching entry goes; the list stays allocated even when
	    // it becomes empty.
	    rules.remove(rule);
	}
    }

    /**
     * Gets the number of formatting rules.
     * 
     * @return The number of formatting rules.
     * @see #getFormattingRule(int)
     */
    public int getFormattingRuleCount() {
	if (rules != null) {
	    return rules.size();
	}
	return 0;
    }

    /**
     * Gets the formatting rule at the specified index.
     * 
     * @param index
     *            The index of the formatting rule to obtain.
     * @return The formatting rule, or <code>null</code> if no rules were added.
     * @see #getFormattingRuleCount()
     * @see #addFormattingRule(InlineFormattingRule)
     * @see #removeFormattingRule(InlineFormattingRule)
     */
    public InlineFormattingRule getFormattingRule(int index) {
	if (rules != null) {
	    // Throws IndexOutOfBoundsException for an index outside 0 to getFormattingRuleCount() - 1
	    // once any rule has been added.
	    return rules.get(index);
	}
	return null;
    }
}
