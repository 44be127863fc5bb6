package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.beans.BeanProperty;
import com.dallator.xml.core.util.CSSColorConverter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

/**
 * An XMLAction that controls some color property in its properties and oversees the enabled property.
 */
public class ColorPropertyAction extends DefaultXMLAction {

    /**
     * The new value of the color property is a constant Color value specified using setNewValueConstant(Color).
     */
    public static final int NEW_VALUE_CONSTANT = 0;

    /**
     * The new value of the color property is taken from some other color property using setNewValuePropertyName(String).
     */
    public static final int NEW_VALUE_PROPERTY = 1;

    /**
     * The new value of the color property is obtained from getNewValueFromIterator(),
     * which by default returns the current value of the property.
     */
    public static final int NEW_VALUE_ITERATOR = 2;

    /**
     * The new value of the color property is taken from the action event that caused the action to be invoked.
     * The action command is converted by the CSS color converter or, failing that, parsed as a hexadecimal rgb value;
     * if neither works the default value is used.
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
    private Color defaultValue;

    /**
     * The type of new value for the property. One of NEW_VALUE_CONSTANT, NEW_VALUE_PROPERTY, NEW_VALUE_ITERATOR, and NEW_VALUE_ACTION_EVENT.
     */
    private int newValueType = NEW_VALUE_CONSTANT;

    /**
     * The new value used if the new value type is NEW_VALUE_CONSTANT.
     */
    private Color newValueConstant;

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
     * A lazily created color converter that assists in turning colors into their string values and back.
     */
    private CSSColorConverter colorConverter;

    /**
     * Constructor for this ColorPropertyAction.
     */
    public ColorPropertyAction(String simpleClassName, boolean accelerate, XMLEditorKit editorKit, String mnemonic, int flags, String propertyName, Color defaultValue) {
        // propertyBean is created only in init(), so until then getPropertyValue() reports
        // defaultValue and setPropertyValue(Color) does nothing.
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
     * Sets the value of the property controlled to the color value passed in.
     */
    public void setPropertyValue(Color value) {
        if (propertyBean != null) {
            propertyBean.setColorValue(value);
        }
    }

    /**
     * Returns the value of the property controlled which is returned by the property bean
     * if such can be obtained. Otherwise the value will be the defaultValue.
     */
    public Color getPropertyValue() {
        if (propertyBean != null) {
            return propertyBean.getColorValue();
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns the default value of the property.
     */
    public Color getDefaultValue() {
        return defaultValue;
    }

    protected void setNewValueType(int newValueType) {
        // Changing the type while initialized would leave init() and release() disagreeing on
        // whether a new-value listener was registered.
        if (isInitialized()) throw new RuntimeException("NewValueType can only be changed if the action is not initialized.");
        this.newValueType = newValueType;
    }

    public int getNewValueType() {
        return newValueType;
    }

    protected void setNewValueConstant(Color newValueConstant) {
        this.newValueConstant = newValueConstant;
    }

    /**
     * Returns the newValueConstant.
     */
    public Color getNewValueConstant() {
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
    protected Color adjustNewValueFromProperty(Color newValue) {
        return newValue;
    }

    /**
     * Hook for obtaining a new value from the current iterator before it is actually used to set the property controlled.
     * This implementation simply returns the value returned by getPropertyValue().
     * Override this method in order to apply changes to the new value.
     */
    protected Color getNewValueFromIterator() {
        // With this default the new value is the current one, so performing an iterator action
        // leaves the property as it is unless this hook is overridden.
        return getPropertyValue();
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
        // Both parts must hold, so enabledFromProperty alone cannot enable the action.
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
        // The beans must exist before the states below are computed, or those states would be
        // derived from defaultValue instead of the component.
        propertyBean = new BeanProperty(getPropertyObject(), propertyName);
        propertyListener = new PropertyListener();
        propertyBean.addPropertyChangeListener(propertyListener);
        if (newValueType == NEW_VALUE_PROPERTY) {
            newValueBeanProperty = new BeanProperty(getNewValuePropertyObject(), newValuePropertyName);
            newValueListener = new NewValueListener();
            newValueBeanProperty.addPropertyChangeListener(newValueListener);
        }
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
        // Listeners are removed before super.release(). The states recomputed afterwards see no
        // beans, so the value is defaultValue, selection is false and the string state is empty.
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
        // The field is read once into a local so the null check and the later use refer to the
        // same bean.
        final BeanProperty property = propertyBean;
        if (property != null) {
            // Only the constant and property types can be selected. NEW_VALUE_ITERATOR and
            // NEW_VALUE_ACTION_EVENT always give false here.
            switch (newValueType) {
                case NEW_VALUE_CONSTANT:
                    return Objects.equals(property.getColorValue(), newValueConstant);
                case NEW_VALUE_PROPERTY:
                    BeanProperty newValueProperty = newValueBeanProperty;
                    return newValueProperty != null ? Objects.equals(property.getColorValue(), newValueProperty.getColorValue()) : false;
                default:
            }
        }
        return false;
    }

    void updateStringState() {
        setStringState(computeStringState());
    }

    private final String computeStringState() {
        // Empty unless string state is enabled and the bean exists. A null color, or one the
        // converter cannot name, also yields the empty string.
        return stringStateEnabled && propertyBean != null ? colorToString(propertyBean.getColorValue()) : "";
    }

    /**
     * Converts the given color to its string equivalent.
     * If the given color is null or cannot be converted an empty string is returned.
     * If the colorConverter of this action is not already set this method will create a default instance of the CSSColorConverter.
     */
    private String colorToString(Color color) {
        if (color != null) {
            // The converter is created only when a non-null color actually needs converting.
            ensureColorConverter();
            String colorString = colorConverter.getColorAsString(color);
            if (colorString != null) {
                return colorString;
            }
        }
        return "";
    }

    private boolean hasNewValueChanged() {
        return !Objects.equals(computeNewValue(null), getPropertyValue());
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
    private Color computeNewValue(String command) {
        switch (newValueType) {
            case NEW_VALUE_CONSTANT:
                // This is the default type for this class, and newValueConstant starts null.
                // Unless setNewValueConstant(Color) was called, performing passes null to the
                // property bean.
                return newValueConstant;
            case NEW_VALUE_PROPERTY:
                return getNewValueFromProperty();
            case NEW_VALUE_ITERATOR:
                return getNewValueFromIterator();
            case NEW_VALUE_ACTION_EVENT:
                return parseColor(command);
            default:
                // An unknown type yields the current value, so performing leaves the property
                // unchanged.
                return getPropertyValue();
        }
    }

    private Color getNewValueFromProperty() {
        // Without a new-value bean, that is before init() or after release(), the current value is
        // used and the adjust hook is skipped.
        BeanProperty property = newValueBeanProperty;
        if (property != null) {
            return adjustNewValueFromProperty(property.getColorValue());
        } else {
            return getPropertyValue();
        }
    }

    /**
     * Converts a command string into a color object using the CSS color converter, falling back to
     * parsing the string as a hexadecimal rgb value. If both fail the default value is returned.
     * If the colorConverter of this action is not already set this method will create a default instance of the CSSColorConverter.
     */
    private Color parseColor(String command) {
        ensureColorConverter();
        // The converter gets the first say. The hexadecimal parse is only a fallback for strings
        // the converter does not recognize.
        Color color = colorConverter.getColorFromString(command);
        if (color != null) {
            return color;
        }
        try {
            // Example: "ff0000" parses to 16711680 and gives opaque red, since Color(int) ignores
            // the top eight bits. A "#" prefix, or a value above 7fffffff such as "ffffffff",
            // makes parseInt fail, and defaultValue is returned.
            return new Color(Integer.parseInt(command.trim(), 16));
        } catch (Throwable throwable) {
            return defaultValue;
        }
    }

    /**
     * Returns the action command of the given event, or null if the event is null.
     */
    private String extractCommand(ActionEvent actionEvent) {
        return actionEvent != null ? actionEvent.getActionCommand() : null;
    }

    private final void ensureColorConverter() {
        if (colorConverter == null) {
            colorConverter = new CSSColorConverter();
        }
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
            try {
                updateEnabledState();
                updateSelectedState();
                updateStringState();
            } catch (Throwable throwable) {
                // Exceptions are printed rather than thrown so they do not escape into the code
                // firing the property change.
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
