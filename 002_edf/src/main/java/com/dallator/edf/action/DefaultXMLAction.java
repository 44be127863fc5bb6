package com.dallator.edf.action;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLAction;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A base XMLAction implementation whose enabled state follows its requirement flags.
 */
public class DefaultXMLAction extends XMLAction {

    /**
     * Requirement flag telling that the action requires the document property of its XML component to be non-null.
     */
    public static final int REQUIRES_DOCUMENT = 1;

    /**
     * Requirement flag telling that the action will only be enabled if the component is enabled.
     */
    public static final int REQUIRES_ENABLED = 2;

    /**
     * Requirement flag telling that the action will only be enabled if the component is editable.
     */
    public static final int REQUIRES_EDITABLE = 4;

    /**
     * Requirement flag telling that the action will only be enabled if the caret has a position only.
     * If there is a selection, no matter what length, the action will be diasbled.
     */
    public static final int REQUIRES_CARET_ONLY = 8;

    /**
     * Requirement flag telling that the action will only be enabled if there is a selection.
     */
    public static final int REQUIRES_SELECTION_ONLY = 16;

    /**
     * Requirement flag telling that the action will only be enabled if there is a caret position or a selection.
     * Whether the caret is within an element, is an editable region, etc. is of no consequence.
     */
    public static final int REQUIRES_CARET_OR_SELECTION = 32;

    /**
     * The XML component controlled by this action.
     */
    JXMLComponent component;

    /**
     * The caret retrieved from the XML component if any.
     */
    Caret caret;

    /**
     * The requirement bit flags.
     */
    private int requirements;

    /**
     * A listener that gets notified of changes to the properties relevant to the enabled state of this action.
     */
    private ActionPropertyListener propertyListener;

    /**
     * A listener that gets notified of changes to the caret relevant to the enabled state of this action.
     */
    private ActionCaretListener caretListener;

    /**
     * Whether or not changes to the component's properties have enabled or disabled the action without considering
     * the caret position within the document.
     */
    boolean propertyEnabledState;

    /**
     * Whether or not the caret position within the document has enabled or disabled the action without considering
     * changes to the component's properties.
     */
    boolean caretEnabledState;

    /**
     * The format update setting applied to the editor kit while the action is performed.
     */
    private boolean formatUpdateEnabled = true;

    /**
     * Constructor for this DefaultXMLAction.
     */
    public DefaultXMLAction(String name, boolean accessible, XMLEditorKit editorKit, String actionId, int requirements) {
        super(name, accessible, editorKit, actionId);
        setShortDescription(actionId);
        this.requirements = requirements;
        // Starts disabled; only init() computes a real enabled state from the requirements.
        setEnabled(false);
    }

    public void setFormatUpdateEnabled(boolean formatUpdateEnabled) {
        this.formatUpdateEnabled = formatUpdateEnabled;
    }

    public boolean isFormatUpdateEnabled() {
        return formatUpdateEnabled;
    }

    /**
     * Caches the component and caret, registers the listeners and computes the initial enabled state.
     */
    @Override
    protected void init() {
        super.init();
        component = getComponent();
        caret = getCaret();
        // The null checks keep a repeated init() from registering the listeners twice. Only the
        // three properties that feed determinePropertyEnabledState() are watched.
        if (propertyListener == null && component != null) {
            propertyListener = new ActionPropertyListener();
            component.addPropertyChangeListener("document", propertyListener);
            component.addPropertyChangeListener("enabled", propertyListener);
            component.addPropertyChangeListener("editable", propertyListener);
        }
        if (caretListener == null && caret != null) {
            caretListener = new ActionCaretListener();
            caret.addCaretListener(false, caretListener);
        }
        propertyEnabledState = determinePropertyEnabledState();
        caretEnabledState = determineCaretEnabledState();
        // Both parts are computed before setEnabled so the first enabled state uses fresh values
        // rather than the false defaults of the fields.
        setEnabled(getEnabledState());
    }

    @Override
    protected void release() {
        if (propertyListener != null) {
            JXMLComponent component = getComponent();
            if (component != null) {
                component.removePropertyChangeListener("document", propertyListener);
                component.removePropertyChangeListener("enabled", propertyListener);
                component.removePropertyChangeListener("editable", propertyListener);
                // The listener references are cleared only when the component or caret is still
                // reachable to remove them from.
                propertyListener = null;
            }
        }
        if (caretListener != null) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.removeCaretListener(false, caretListener);
                caretListener = null;
            }
        }
        // Disabling here makes a released action inert, since actionPerformed(ActionEvent) does
        // nothing while disabled.
        setEnabled(false);
        super.release();
    }

    /**
     * Overrides XMLAction.actionPerformed(ActionEvent): unless filtered, applies the format update setting to the
     * editor kit, invokes actionPerformedImpl(ActionEvent) and notifies observers of the result and duration.
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            // A disabled action, a missing editor kit or a filtered event ends here silently, and
            // observers get no performed event.
            if (isEnabled()) {
                XMLEditorKit editorKit = getEditorKit();
                if (editorKit != null) {
                    boolean filtered = fireFilterEvent(this, actionEvent);
                    if (!filtered) {
                        Throwable throwable = null;
                        long time = System.currentTimeMillis();
                        editorKit.setFormatUpdateEnabled(formatUpdateEnabled);
                        try {
                            // Exceptions from the implementation are caught so the format update
                            // setting is always restored and observers still receive the
                            // throwable.
                            actionPerformedImpl(actionEvent);
                        } catch (Throwable throwable1) {
                            throwable1.printStackTrace();
                            throwable = throwable1;
                        }
                        // Always reset to true afterwards, not to any value the kit had before.
                        editorKit.setFormatUpdateEnabled(true);
                        Caret caret = getCaret();
                        if (caret != null) {
                            caret.prompt();
                        }
                        time = System.currentTimeMillis() - time;
                        firePerformedEvent(new ActionPerformedEvent(this, actionEvent, throwable, time));
                    }
                }
            }
        } catch (Throwable throwable) {
            // Catches anything thrown by filters, the editor kit, the caret or observers, so the
            // caller never sees an exception from this method.
            throwable.printStackTrace();
        }
    }

    /**
     * Hook method intended for subclasses to override instead of actionPerformed(ActionEvent).
     */
    protected void actionPerformedImpl(ActionEvent actionEvent) {
    }

    public final int getRequirements() {
        return requirements;
    }

    public final boolean requiresDocument() {
        return (requirements & REQUIRES_DOCUMENT) != 0;
    }

    public final boolean requiresEnabled() {
        return (requirements & REQUIRES_ENABLED) != 0;
    }

    public final boolean requiresEditable() {
        return (requirements & REQUIRES_EDITABLE) != 0;
    }

    public final boolean requiresCaretOnly() {
        return (requirements & REQUIRES_CARET_ONLY) != 0;
    }

    public final boolean requiresSelectionOnly() {
        return (requirements & REQUIRES_SELECTION_ONLY) != 0;
    }

    public final boolean requiresCaretOrSelection() {
        return (requirements & REQUIRES_CARET_OR_SELECTION) != 0;
    }

    protected boolean getEnabledState() {
        return propertyEnabledState && caretEnabledState && getEnabledStateRequirementsEnabled();
    }

    final boolean determinePropertyEnabledState() {
        // Example: requirements 5 (REQUIRES_DOCUMENT | REQUIRES_EDITABLE) need a non-null document
        // and an editable component, while each unset flag makes its term true. Without a
        // component the result is always false.
        return (component != null) && (((requirements & REQUIRES_DOCUMENT) == 0) || (component.getDocument() != null)) && (((requirements & REQUIRES_ENABLED) == 0) || component.isEnabled()) && (((requirements & REQUIRES_EDITABLE) == 0) || component.isEditable());
    }

    final boolean determineCaretEnabledState() {
        if (caret != null) {
            boolean hasDot = caret.hasDot();
            boolean hasSelection = caret.hasSelection();
            // Combining REQUIRES_CARET_ONLY with REQUIRES_SELECTION_ONLY can never be satisfied.
            // Without a caret the result is false even when no caret flag is set.
            return (((requirements & REQUIRES_SELECTION_ONLY) == 0) || hasSelection) && (((requirements & REQUIRES_CARET_ONLY) == 0) || (hasDot && !hasSelection)) && (((requirements & REQUIRES_CARET_OR_SELECTION) == 0) || hasDot || hasSelection);
        } else {
            return false;
        }
    }

    /**
     * Listener class for listening to property changes on those properties of a component that may influence the enabled state of this xmlAction.
     */
    final class ActionPropertyListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            propertyEnabledState = determinePropertyEnabledState();
            setEnabled(getEnabledState());
        }

    }

    /**
     * Listener class for listening to caret changes that may influence the enabled state of this xmlAction.
     */
    final class ActionCaretListener implements CaretListener {

        @Override
        public void caretUpdate(CaretEvent caretEvent) {
            caretEnabledState = determineCaretEnabledState();
            setEnabled(getEnabledState());
        }

    }

}
