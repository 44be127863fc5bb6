/*
 * Binds an integer bean property, by default on the action's component, and writes a new value to
 * it when the action is performed. The new value comes from one of four sources chosen by
 * newValueType: a constant, another integer bean property, an overridable iterator hook, or text
 * parsed from the event's action command. Listeners on the main property, the optional new-value
 * property and the optional suffix property keep the enabled, selected and string states current.
 * Selected means the property equals the constant or the other property. String state is the
 * property formatted by an IntegerNumberConverter with an offset and suffix, and strict enabling
 * disables the action whenever applying the new value would change nothing.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.IntegerNumberConverter;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class IntegerPropertyAction extends DefaultXMLAction {

    public IntegerPropertyAction(String name, boolean hasState, XMLEditorKit editorKit, String commandKey, int requirements,
                                 String propertyName, int defaultValue) {
        super(name, hasState, editorKit, commandKey, requirements);
        this.propertyName = propertyName;
        this.defaultValue = defaultValue;
    }

    /**
     * Fixes the new-value type to constant before init can run, so setNewValueType's
     * initialization check passes.
     */
    public IntegerPropertyAction(String name, boolean hasState, XMLEditorKit editorKit, String commandKey, int requirements,
                                 String propertyName, int defaultValue, int newValue) {
        super(name, hasState, editorKit, commandKey, requirements);
        this.propertyName = propertyName;
        this.defaultValue = defaultValue;

        setNewValueType(NEW_VALUE_CONSTANT);
        setNewValueConstant(newValue);
    }

    private String propertyName;

    /**
     * Subclasses can bind the property on another object; the default is the component.
     */
    protected Object getPropertyObject() {
        return getComponent();
    }

    public String getPropertyName() {
        return propertyName;
    }

    private BeanProperty property;
    private PropertyListener propertyListener;

    /**
     * Does nothing before init binds the property or after release clears it.
     */
    public void setPropertyValue(int propertyValue) {
        if (property != null)
            property.setIntegerValue(propertyValue);
    }

    /**
     * Falls back to defaultValue whenever the property is not bound.
     */
    public int getPropertyValue() {
        if (property != null)
            return property.getIntegerValue();
        else
            return defaultValue;
    }

    private int defaultValue;

    public int getDefaultValue() {
        return defaultValue;
    }

    public static final int NEW_VALUE_CONSTANT = 0;
    public static final int NEW_VALUE_PROPERTY = 1;
    public static final int NEW_VALUE_ITERATOR = 2;
    public static final int NEW_VALUE_ACTION_EVENT = 3;

    private int newValueType = NEW_VALUE_CONSTANT;

    /**
     * The type decides which properties init binds, so changing it once initialized would not
     * match the listeners in place; it throws instead.
     */
    protected void setNewValueType(int newValueType) {
        if (isInitialized())
            throw new RuntimeException("NewValueType can only be changed if the action is not initialized.");
        this.newValueType = newValueType;
    }

    public int getNewValueType() {
        return newValueType;
    }

    private int newValueConstant;

    protected void setNewValueConstant(int newValueConstant) {
        this.newValueConstant = newValueConstant;
    }

    public int getNewValueConstant() {
        return newValueConstant;
    }

    private String newValuePropertyName;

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
     * Hook applied only to values read from the new-value property, for example to clamp or shift
     * them.
     */
    protected int adjustNewValueFromProperty(int newValue) {
        return newValue;
    }

    /**
     * Default returns the current value, so iterator mode writes the value back unchanged unless a
     * subclass overrides this.
     */
    protected int getNewValueFromIterator() {
        return getPropertyValue();
    }

    private BeanProperty newValueProperty;
    private NewValueListener newValueListener;

    /**
     * Has no effect for NEW_VALUE_ACTION_EVENT, since isStrictEnabled excludes that type.
     */
    private boolean strictEnabledState;

    protected void setStrictEnabledState(boolean strictEnabledState) {
        this.strictEnabledState = strictEnabledState;
    }

    public boolean getStrictEnabledState() {
        return strictEnabledState;
    }

    /**
     * Set from isNewValueChanged only under strict enabling; otherwise it stays true.
     */
    private boolean propertyEnabled = true;

    protected boolean getEnabledState() {
        return propertyEnabled && super.getEnabledState();
    }

    private boolean stringStateEnabled;

    protected void setStringStateEnabled(boolean stringStateEnabled) {
        this.stringStateEnabled = stringStateEnabled;
    }

    public boolean getStringStateEnabled() {
        return stringStateEnabled;
    }

    /**
     * Used for both formatting the string state and parsing action-event text, so both read the
     * same number scheme.
     */
    private int stringStateOffset;

    public void setStringStateOffset(int stringStateOffset) {
        this.stringStateOffset = stringStateOffset;
    }

    public int getStringStateOffset() {
        return stringStateOffset;
    }

    public static final int SUFFIX_TYPE_NONE = 0;
    public static final int SUFFIX_TYPE_CONSTANT = 1;
    public static final int SUFFIX_TYPE_PROPERTY = 2;
    public static final int SUFFIX_TYPE_CONSTANT_AND_PROPERTY = 3;

    private int stringStateSuffixType = SUFFIX_TYPE_NONE;

    protected void setStringStateSuffixType(int stringStateSuffixType) {
        this.stringStateSuffixType = stringStateSuffixType;
    }

    public int getStringStateSuffixType() {
        return stringStateSuffixType;
    }

    private String stringStateSuffixConstant;

    protected void setStringStateSuffixConstant(String stringStateSuffixConstant) {
        this.stringStateSuffixConstant = stringStateSuffixConstant;
    }

    public String getStringStateSuffixStringConstant() {
        return stringStateSuffixConstant;
    }

    private String stringStateSuffixPropertyName;

    protected void setStringStateSuffixPropertyName(String stringStateSuffixPropertyName) {
        this.stringStateSuffixPropertyName = stringStateSuffixPropertyName;
    }

    protected String getStringStateSuffixPropertyName() {
        return stringStateSuffixPropertyName;
    }

    protected Object getStringStateSuffixPropertyObject() {
        return getComponent();
    }

    private BeanProperty stringStateSuffixProperty;
    private SuffixListener suffixListener;

    protected String determineSuffix(Object property) {
        return property.toString();
    }

    protected void init() {
        super.init();

        // The main property is always bound; the extra properties are only bound for the new-value
        // and suffix types that use them (an iterator may watch a property it depends on), and
        // release removes them in reverse order.
        property = new BeanProperty(getPropertyObject(), propertyName);
        propertyListener = new PropertyListener();
        property.addPropertyChangeListener(propertyListener);

        if (newValuePropertyName != null) {
            newValueProperty = new BeanProperty(getNewValuePropertyObject(), newValuePropertyName);
            newValueListener = new NewValueListener();
            newValueProperty.addPropertyChangeListener(newValueListener);
        }

        if ((stringStateSuffixType == SUFFIX_TYPE_PROPERTY) || (stringStateSuffixType == SUFFIX_TYPE_CONSTANT_AND_PROPERTY)) {
            stringStateSuffixProperty = new BeanProperty(getStringStateSuffixPropertyObject(), stringStateSuffixPropertyName);
            suffixListener = new SuffixListener();
            stringStateSuffixProperty.addPropertyChangeListener(suffixListener);
        }

        // Computed after the properties are bound so isNewValueChanged reads live values.
        if (isStrictEnabled())
            propertyEnabled = isNewValueChanged();
        else
            propertyEnabled = true;
        setEnabled(getEnabledState());

        updateSelectedState();
        updateStringState();
    }

    /**
     * Undoes init's bindings in reverse order. Once property is null, getPropertyValue returns
     * defaultValue, selected state becomes false and string state becomes "".
     */
    protected void release() {
        if ((stringStateSuffixType == SUFFIX_TYPE_PROPERTY) || (stringStateSuffixType == SUFFIX_TYPE_CONSTANT_AND_PROPERTY)) {
            stringStateSuffixProperty.removePropertyChangeListener(suffixListener);
            suffixListener = null;
            stringStateSuffixProperty = null;
        }

        if (newValueProperty != null) {
            newValueProperty.removePropertyChangeListener(newValueListener);
            newValueListener = null;
            newValueProperty = null;
        }

        property.removePropertyChangeListener(propertyListener);
        propertyListener = null;
        property = null;

        if (isStrictEnabled())
            propertyEnabled = isNewValueChanged();
        else
            propertyEnabled = true;
        setEnabled(getEnabledState());

        updateSelectedState();
        updateStringState();

        super.release();
    }

    /**
     * A null event yields a null action command; it is only parsed in NEW_VALUE_ACTION_EVENT mode.
     */
    protected void actionPerformedImpl(ActionEvent a) {
        setPropertyValue(computeNewValue(actionCommandOf(a)));
    }

    /*
    * PropertyListener
    */

    class PropertyListener implements PropertyChangeListener {
        /**
         * Throwables are printed rather than passed on, so a failure here does not reach the
         * object whose property fired the event.
         */
        public void propertyChange(PropertyChangeEvent e) {
            try {
                updateEnabledState();
                updateSelectedState();
                updateStringState();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /*
    * NewValueListener
    */

    class NewValueListener implements PropertyChangeListener {
        /**
         * A new-value change does not alter the displayed string, so only enabled and selected
         * states are refreshed.
         */
        public void propertyChange(PropertyChangeEvent e) {
            try {
                updateEnabledState();
                updateSelectedState();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /*
     * SuffixListener
     */

    class SuffixListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            try {
                updateStringState();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /*
     * SelectedState
     */

    void updateSelectedState() {
        setSelectedState(computeSelectedState());
    }

    /**
     * Iterator and action-event types are never selected. Example: constant mode with
     * newValueConstant 2 and property value 2 gives true; value 3 gives false.
     */
    private boolean computeSelectedState() {
        switch (newValueType) {
            case NEW_VALUE_CONSTANT:
                if (property != null) {
                    return property.getIntegerValue() == newValueConstant;
                }
                break;
            case NEW_VALUE_PROPERTY:
                if ((property != null) && (newValueProperty != null)) {
                    return property.getIntegerValue() == newValueProperty.getIntegerValue();
                }
                break;
        }
        return false;
    }

    /*
     * StringState
     */

    void updateStringState() {
        setStringState(computeStringState());
    }

    /**
     * Returns "" when string state is disabled or the property is unbound.
     */
    private final String computeStringState() {
        if (stringStateEnabled && (property != null)) {
            return formatStringState(property.getIntegerValue());
        } else {
            return "";
        }
    }

    private IntegerNumberConverter converter;
    private StringBuffer suffixBuffer;

    /**
     * The converter is shared with parseNewValue, so offset and suffix are reset on every call.
     */
    private String formatStringState(int value) {
        ensureConverter();
        converter.setOffset(stringStateOffset);
        converter.setSuffix(stringStateSuffix());
        return converter.intToString(value);
    }

    private String stringStateSuffix() {
        switch (stringStateSuffixType) {
            case SUFFIX_TYPE_CONSTANT:
                return stringStateSuffixConstant;
            case SUFFIX_TYPE_PROPERTY:
                return suffixFromProperty();
            case SUFFIX_TYPE_CONSTANT_AND_PROPERTY:
                // The buffer is reused between calls and cleared first.
                if (suffixBuffer == null)
                    suffixBuffer = new StringBuffer();
                else
                    suffixBuffer.setLength(0);

                if (stringStateSuffixConstant != null)
                    suffixBuffer.append(stringStateSuffixConstant);

                String dynamicSuffix = suffixFromProperty();
                if (dynamicSuffix != null)
                    suffixBuffer.append(dynamicSuffix);

                // Example: constant "pt" and a property rendering "x" give "ptx". If both are null
                // the buffer stays empty and control falls through to the NONE case, returning
                // null rather than "".
                if (suffixBuffer.length() > 0)
                    return suffixBuffer.toString();
            case SUFFIX_TYPE_NONE:
                return null;
        }
        return null;
    }

    /**
     * Null when the suffix property is unbound or its value is null; determineSuffix only sees
     * non-null values.
     */
    private String suffixFromProperty() {
        if (stringStateSuffixProperty != null) {
            Object propertyObjectValue = stringStateSuffixProperty.getPropertyObjectValue();
            if (propertyObjectValue != null)
                return determineSuffix(propertyObjectValue);
        }
        return null;
    }

    /*
     * EnabledState
     */

    private boolean isNewValueChanged() {
        // Only called under strict enabling, so the null action source is never parsed here.
        // Example: constant 5 with property value 5 gives false, disabling the action.
        return computeNewValue(null) != getPropertyValue();
    }

    /**
     * Without strict enabling, enablement from this class never changes after init.
     */
    void updateEnabledState() {
        if (isStrictEnabled()) {
            propertyEnabled = isNewValueChanged();
            setEnabled(getEnabledState());
        }
    }

    private final boolean isStrictEnabled() {
        return strictEnabledState && (newValueType != NEW_VALUE_ACTION_EVENT);
    }

    /**
     * An unknown type falls back to the current value, so performing writes the same value back.
     */
    private int computeNewValue(String actionSource) {
        switch (newValueType) {
            case NEW_VALUE_CONSTANT:
                return newValueConstant;
            case NEW_VALUE_PROPERTY:
                return newValueFromProperty();
            case NEW_VALUE_ITERATOR:
                return getNewValueFromIterator();
            case NEW_VALUE_ACTION_EVENT:
                return parseNewValue(actionSource);
        }
        return getPropertyValue();
    }

    /**
     * Falls back to the current value while the new-value property is not bound.
     */
    private int newValueFromProperty() {
        if (newValueProperty != null)
            return adjustNewValueFromProperty(newValueProperty.getIntegerValue());
        else
            return getPropertyValue();
    }

    /**
     * Uses the same offset and suffix as formatting, and gives the converter the current property
     * value as its default.
     */
    private int parseNewValue(String actionSource) {
        ensureConverter();
        converter.setOffset(stringStateOffset);
        converter.setSuffix(stringStateSuffix());
        converter.setDefaultValue(getPropertyValue());
        return converter.stringToInt(actionSource);
    }

    private String actionCommandOf(ActionEvent a) {
        if (a != null) {
            return a.getActionCommand();
        } else {
            return null;
        }
    }

    /*
     * converter
     */

    private final void ensureConverter() {
        if (converter == null)
            converter = new IntegerNumberConverter();
    }

}
