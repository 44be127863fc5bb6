package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.StringToolkit;
import com.dallator.util.beans.BeanProperty;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * An XMLAction that controls some boolean property in its properties and oversees the enabled property.
 */
public class BooleanPropertyAction extends DefaultXMLAction {

    /**
     * The new value of the boolean property is a constant boolean value specified using setNewValueConstant(boolean).
     */
    public static final int NEW_VALUE_CONSTANT = 0;

    /**
     * The new value of the boolean property is taken from some other boolean property using setNewValuePropertyName(String).
     */
    public static final int NEW_VALUE_PROPERTY = 1;

    /**
     * The new value of the boolean property is obtained from getNewValueFromIterator(),
     * which by default inverts the current value of the property.
     */
    public static final int NEW_VALUE_ITERATOR = 2;

    /**
     * The new value of the boolean property is taken from the action event that caused the action to be invoked.
     * An action command of "false" yields false, any other command yields true.
     */
    public static final int NEW_VALUE_ACTION_EVENT = 3;

    /**
     * The name of the property to be controlled.
     */
    private String propertyName;

    /**
     * The property controlled.
     * The bean itself is obtained by calling getPropertyObject().
     */
    private BeanProperty propertyBean;

    /**
     * A listener to property changes to the property controlled by this action.
     */
    private PropertyListener propertyListener;

    /**
     * The default value that this action assumes when regrading the property controlled.
     */
    private boolean defaultValue;

    /**
     * The type of new value for the property. One of NEW_VALUE_CONSTANT, NEW_VALUE_PROPERTY, NEW_VALUE_ITERATOR, and NEW_VALUE_ACTION_EVENT.
     */
    private int newValueType = NEW_VALUE_ITERATOR;

    /**
     * The new value used if the new value type is NEW_VALUE_CONSTANT.
     */
    private boolean newValueConstant;

    /**
     * The name of the property the new value is take from if the new value type is NEW_VALUE_PROPERTY.
     */
    private String newValuePropertyName;

    /**
     * The property bean for the optional new value property.
     */
    private BeanProperty newValueBeanProperty;

    /**
     * A listener to property changes to the new value property.
     * Only used if new value type is NEW_VALUE_PROPERTY.
     */
    private NewValueListener newValueListener;

    /**
     * Determines whether the action is disabled when performing it would not change the value of the
     * property controlled. Has no effect if newValueType is NEW_VALUE_ACTION_EVENT.
     */
    private boolean strictEnabledState;

    /**
     * The enabled state derived from the strict enabled state check; always true if that check is not in effect.
     */
    private boolean enabledFromProperty = true;

    /**
     * If this value is true the current value of the property controlled is stored the action's stringState property.
     */
    private boolean stringStateEnabled;

    /**
     * Constructor for this BooleanPropertyAction.
     */
    public BooleanPropertyAction(String simpleClassName, boolean accelerate, XMLEditorKit editorKit, String mnemonic, int flags, String propertyName, boolean defaultValue) {
        // propertyBean is created only in init(), so until then getPropertyValue() reports
        // defaultValue and setPropertyValue(boolean) does nothing.
        super(simpleClassName, accelerate, editorKit, mnemonic, flags);
        this.propertyName = propertyName;
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the bean object for the property controlled.
     */
    protected Object getPropertyObject() {
        return getComponent();
    }

    /**
     * Returns the name of the property controlled.
     */
    public String getPropertyName() {
        return propertyName;
    }

    /**
     * Sets the value of the property controlled to the boolean value passed in.
     */
    public void setPropertyValue(boolean value) {
        if (propertyBean != null) {
            propertyBean.setBooleanValue(value);
        }
    }

    /**
     * Returns the value of the property controlled which is returned by the property bean
     * if such can be obtained. Otherwise the value will be the defaultValue.
     */
    public boolean getPropertyValue() {
        if (propertyBean != null) {
            return propertyBean.getBooleanValue();
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns the default value of the property.
     */
    public boolean getDefaultValue() {
        return defaultValue;
    }

    protected void setNewValueType(int newValueType) {
        // init() and release() decide by newValueType whether to register and remove the new-value
        // listener, so changing the type while initialized would leave them out of step.
        if (isInitialized()) throw new RuntimeException("NewValueType can only be changed if the action is not initialized.");
        this.newValueType = newValueType;
    }

    public int getNewValueType() {
        return newValueType;
    }

    protected void setNewValueConstant(boolean newValueConstant) {
        this.newValueConstant = newValueConstant;
    }

    /**
     * Returns the newValueConstant.
     */
    public boolean getNewValueConstant() {
        return newValueConstant;
    }

    protected void setNewValuePropertyName(String newValuePropertyName) {
        this.newValuePropertyName = newValuePropertyName;
    }

    protected String getNewValuePropertyName() {
        return newValuePropertyName;
    }

    protected Object getNewValuePropertyObject() {
        return getComponent();
    }

    /**
     * Hook for adjusting the new value from some property before it is actually used to set the property controlled.
     * This implementation ignores any adjustments.
     * Override this method in order to apply changes to the new value.
     */
    protected boolean adjustNewValueFromProperty(boolean newValue) {
        return newValue;
    }

    /**
     * Hook for obtaining a new value from the current iterator before it is actually used to set the property controlled.
     * This implementation simply inverts the result returned by getPropertyValue().
     * Override this method in order to apply changes to the new value.
     */
    protected boolean getNewValueFromIterator() {
        // With this default the new value always differs from the current one, so strict enabled
        // state never disables an iterator action unless this hook is overridden.
        return !getPropertyValue();
    }

    protected void setStrictEnabledState(boolean strictEnabledState) {
        this.strictEnabledState = strictEnabledState;
    }

    public boolean getStrictEnabledState() {
        return strictEnabledState;
    }

    /**
     * Returns the enabled state of this action. This will return true only if both the enabled state and the
     * strict enabled state are true.
     */
    @Override
    protected boolean getEnabledState() {
        // Both parts must hold. A true enabledFromProperty cannot enable the action when the
        // component or caret requirements fail.
        return enabledFromProperty && super.getEnabledState();
    }

    protected void setStringStateEnabled(boolean stringStateEnabled) {
        this.stringStateEnabled = stringStateEnabled;
    }

    public boolean getStringStateEnabled() {
        return stringStateEnabled;
    }

    /**
     * Starts listening to the property controlled and, for NEW_VALUE_PROPERTY, to the new value property,
     * then updates the enabled, selected and string states.
     */
    @Override
    protected void init() {
        super.init();
        // The beans must exist before the states below are computed. Otherwise getPropertyValue()
        // would fall back to defaultValue and the initial states would not reflect the component.
        propertyBean = new BeanProperty(getPropertyObject(), propertyName);
        propertyListener = new PropertyListener();
        propertyBean.addPropertyChangeListener(propertyListener);
        if (newValueType == NEW_VALUE_PROPERTY) {
            newValueBeanProperty = new BeanProperty(getNewValuePropertyObject(), newValuePropertyName);
            newValueListener = new NewValueListener();
            newValueBeanProperty.addPropertyChangeListener(newValueListener);
        }
        // Example: with NEW_VALUE_CONSTANT, a constant of true and the property already true, this
        // gives false, so the action starts disabled in strict mode.
        if (isEnabledStateTracked()) enabledFromProperty = hasNewValueChanged(); else enabledFromProperty = true;
        setEnabled(getEnabledState());
        updateSelectedState();
        updateStringState();
    }

    /**
     * Releases any resources collected by this xmlAction.
     */
    @Override
    protected void release() {
        // Listeners are removed before super.release(), and the states are then recomputed with
        // the beans gone. The value falls back to defaultValue, constant and property selection
        // become false, and the string state becomes empty.
        if (newValueType == NEW_VALUE_PROPERTY) {
            newValueBeanProperty.removePropertyChangeListener(newValueListener);
            newValueListener = null;
            newValueBeanProperty = null;
        }
        propertyBean.removePropertyChangeListener(propertyListener);
        propertyListener = null;
        propertyBean = null;
        if (isEnabledStateTracked()) enabledFromProperty = hasNewValueChanged(); else enabledFromProperty = true;
        setEnabled(getEnabledState());
        updateSelectedState();
        updateStringState();
        super.release();
    }

    /**
     * Sets the property controlled to the new value computed for the given event.
     */
    @Override
    protected void actionPerformedImpl(ActionEvent actionEvent) {
        // A null event gives a null command, which only NEW_VALUE_ACTION_EVENT reads.
        setPropertyValue(computeNewValue(extractCommand(actionEvent)));
    }

    /**
     * Helper method for updating the selected state of this xmlAction.
     */
    void updateSelectedState() {
        setSelectedState(computeSelectedState());
    }

    /**
     * Computes the selected state for this action according to the new value type.
     */
    private boolean computeSelectedState() {
        // NEW_VALUE_ACTION_EVENT and unknown types are never selected. NEW_VALUE_ITERATOR shows
        // the property value itself, which is defaultValue before init().
        switch (newValueType) {
            case NEW_VALUE_CONSTANT:
                if (propertyBean != null) {
                    return propertyBean.getBooleanValue() == newValueConstant;
                }
                break;
            case NEW_VALUE_PROPERTY:
                if (propertyBean != null && newValueBeanProperty != null) {
                    return propertyBean.getBooleanValue() == newValueBeanProperty.getBooleanValue();
                }
                break;
            case NEW_VALUE_ITERATOR:
                return getPropertyValue();
            default:
                break;
        }
        return false;
    }

    void updateStringState() {
        setStringState(computeStringState());
    }

    private final String computeStringState() {
        // Yields "true" or "false" only while string state is enabled and the bean exists;
        // otherwise it yields the empty string.
        return stringStateEnabled && propertyBean != null ? booleanToString(propertyBean.getBooleanValue()) : "";
    }

    /**
     * Converts the boolean true or false to their string equivalents, namely "true" or "false".
     */
    private String booleanToString(boolean state) {
        return Boolean.toString(state);
    }

    private boolean hasNewValueChanged() {
        // Passing null does no harm because tracking excludes NEW_VALUE_ACTION_EVENT, the only
        // type that reads the command.
        return computeNewValue(null) != getPropertyValue();
    }

    void updateEnabledState() {
        if (isEnabledStateTracked()) {
            enabledFromProperty = hasNewValueChanged();
            setEnabled(getEnabledState());
        }
    }

    private final boolean isEnabledStateTracked() {
        // An event-driven value is unknown until an event arrives, so it cannot be compared in
        // advance and the action is not disabled by it.
        return strictEnabledState && newValueType != NEW_VALUE_ACTION_EVENT;
    }

    /**
     * Calculates the new value for this action.
     */
    private boolean computeNewValue(String command) {
        switch (newValueType) {
            case NEW_VALUE_CONSTANT:
                return newValueConstant;
            case NEW_VALUE_PROPERTY:
                return getNewValueFromProperty();
            case NEW_VALUE_ITERATOR:
                return getNewValueFromIterator();
            case NEW_VALUE_ACTION_EVENT:
                return parseBooleanCommand(command);
            default:
                // An unknown type yields the current value, so performing leaves the property
                // unchanged.
                return getPropertyValue();
        }
    }

    private boolean getNewValueFromProperty() {
        // Without a new-value bean, that is before init() or after release(), the current value is
        // used and the adjust hook is skipped.
        BeanProperty property = newValueBeanProperty;
        if (property != null) {
            return adjustNewValueFromProperty(property.getBooleanValue());
        } else {
            return getPropertyValue();
        }
    }

    private boolean parseBooleanCommand(String command) {
        return !StringToolkit.stringEquals(command, "false", true);
    }

    /**
     * Returns the action command of the given event, or null if the event is null.
     */
    private String extractCommand(ActionEvent actionEvent) {
        return actionEvent != null ? actionEvent.getActionCommand() : null;
    }

    /**
     * Listener class for listening to changes of the property controlled by this xmlAction.
     */
    class PropertyListener implements PropertyChangeListener {

        /**
         * Updates the enabled, selected and string states of this xmlAction.
         */
        @Override
        public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
            // Exceptions are printed rather than thrown so they do not escape into the code firing
            // the property change.
            try {
                updateEnabledState();
                updateSelectedState();
                updateStringState();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

    }

    /**
     * Listener class for listening to changes of the new value property.
     */
    class NewValueListener implements PropertyChangeListener {

        /**
         * Updates the enabled and selected states of this xmlAction.
         */
        @Override
        public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
            try {
                // The string state depends only on the property controlled, so a change of the
                // new-value property leaves it alone.
                updateEnabledState();
                updateSelectedState();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

    }

}
