package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.FloatNumberConverter;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Action that sets a float JavaBean property; the new value comes from a constant, a second
 * property, an overridable method or the action command, depending on newValueType.
 */
public class FloatPropertyAction extends DefaultXMLAction {
   /** The new value is a constant.
     * @link aggregationByValue
     * @supplierCardinality 1
     */
   public static final int NEW_VALUE_CONSTANT = 0;
   /** The new value as the value of a JavaBean property.
     * @link aggregationByValue
     * @supplierCardinality 1
     */
   public static final int NEW_VALUE_PROPERTY = 1;
   /** The new value is given by implementing the {@link #getNewValueFromIterator} method.
     * @link aggregationByValue
     * @supplierCardinality 1
     */
   public static final int NEW_VALUE_ITERATOR = 2;
   /** The new value is obtained from the <code>ActionEvent</code>'s <code>actionCommand</code>.
     * @link aggregationByValue
     * @supplierCardinality 1
     */
   public static final int NEW_VALUE_ACTION_EVENT = 3;

   /**
    * No suffix is added to the property value.
    * @link aggregationByValue
    * @supplierCardinality 1
    */
   public static final int SUFFIX_TYPE_NONE = 0;
   /**
    * A String constant is added as suffix to the property value.
    * @link aggregationByValue
    * @supplierCardinality 1
    */
   public static final int SUFFIX_TYPE_CONSTANT = 1;
   /**
    * The result of calling <code>toString()</code> on the value of a JavaBean property
    * is added as suffix to the property value.
    * @link aggregationByValue
    * @supplierCardinality 1
    */
   public static final int SUFFIX_TYPE_PROPERTY = 2;
   /**
    * A String constant plus the result of calling <code>toString()</code> on the
    * value of a JavaBean property are added as suffix to the property value.
    * @link aggregationByValue
    * @supplierCardinality 1
    */
   public static final int SUFFIX_TYPE_CONSTANT_AND_PROPERTY = 3;

   /**
    * @link aggregation
    * @supplierCardinality 1
    */
   private String propertyName;
   /**
    * Created in init and cleared in release; null means the action is not initialized, and the
    * getters then fall back to defaultValue.
    */
   private BeanProperty beanProperty;
   private PropertyListener propertyListener;
   private float defaultValue;
   //
   // new value support
   //
   private int newValueType = NEW_VALUE_CONSTANT;
   private float newValueConstant;
   private String newValuePropertyName;
   private BeanProperty newValueProperty;
   private NewValueListener newValueListener;
   //
   // enabled state support
   //
   private boolean strictEnabledState;
   /**
    * Result of the strict check; stays true unless strictEnabledState is on and the new value can
    * be computed without an event.
    */
   private boolean enabledFlag = true;
   //
   // string state support (defines what the action's String state looks like)
   //
   /*
    * Flag indicating whether the action's String state should contain the
    * formatted property value.
    */
   private boolean stringStateEnabled;
   /*
    * The value to subtract from the property value before the string state
    * is built.
    */
   private float stringStateOffset;
   /*
    * The value with which the property value is divided before the string
    * state is built.
    */
   private float stringStateBase = 1.0F;
   /*
    * Flag indicating whether the property value should be rounded before
    * it is converted to the string representation.
    */
   private boolean stringStateRoundValue;
   /*
    * The type of the suffix that should be added to the property value
    * when the string representation is built. One of the SUFFIX_TYPE_ constants.
    */
   private int stringStateSuffixType = SUFFIX_TYPE_NONE;
   /**
    * The String constant suffix that should be added to the property value
    * when the string representation is built.
    * @supplierCardinality 0..1
    */
   private String stringStateSuffixConstant;
   /*
    * The name of the JavaBean property whose value is added as suffix to the
    * property value when the string representation is built.
    */
   private String stringStateSuffixPropertyName;
   /**
    * @supplierCardinality 0..1
    */
   private BeanProperty stringStateSuffixProperty;
   /**
    * @link aggregation
    * @supplierCardinality 1
    * @label property-event detection
    * @clientRole listener
    */
   private SuffixListener suffixListener;
   /*
    * The buffer used to build the suffix from the various sources.
    */
   private StringBuffer suffixBuffer;
   /*
    * The number converter used to format the property value and to
    * parse user input.
    */
   private FloatNumberConverter numberConverter;

   public FloatPropertyAction(String name, boolean checked, XMLEditorKit editorKit, String actionId, int requirements, String propertyName, float defaultValue) {
      super(name, checked, editorKit, actionId, requirements);
      this.propertyName = propertyName;
      this.defaultValue = defaultValue;
   }

   /**
    * Returns the object whose property should be accessed by this action. This
    * implementation returns the action's host component as obtained from the
    * <code>getComponent()</code> method. Subclasses of this class must
    * override this method if they access properties on an object other than the
    * action's host component.
    */
   protected Object getPropertyObject() {
      return getComponent();
   }

   /**
    * @returns the name of the property that this action modifies
    */
   public String getPropertyName() {
      return propertyName;
   }

   /**
    * Sets the property's value.
    */
   public void setPropertyValue(float newValue) {
      if (beanProperty != null) {
         beanProperty.setFloatValue(newValue);
      }
   }

   /**
    * Get's the property's value. When this action is not initialized, this
    * method returns the value passed to the constructor!
    */
   public float getPropertyValue() {
      return (beanProperty != null) ? beanProperty.getFloatValue() : defaultValue;
   }

   /**
    * @returns the value passed to the constructor
    */
   public float getDefaultValue() {
      return defaultValue;
   }

   /**
    * Sets the action's new value type. The type can only be changed while the
    * action is not initialized; otherwise a <code>RuntimeException</code> is thrown.
    */
   protected void setNewValueType(int newValueType) {
      // Listeners for the new value property are attached in init and detached in release
      // according to this type, so changing it while initialized would make release detach the
      // wrong listeners.
      if (isInitialized()) {
         throw new RuntimeException("NewValueType can only be changed if the action is not initialized.");
      }
      this.newValueType = newValueType;
   }

   /**
    * @return the action's new value type, one of the NEW_VALUE_ constants.
    */
   public int getNewValueType() {
      return newValueType;
   }

   /**
    * Sets the value to apply the to property, when the new value type is set
    * to <code>NEW_VALUE_CONSTANT</code>.
    */
   protected void setNewValueConstant(float newValueConstant) {
      this.newValueConstant = newValueConstant;
   }

   /**
    * @returns the value applied to the property, when the new value type is set
    * to <code>NEW_VALUE_CONSTANT</code>.
    */
   public float getNewValueConstant() {
      return newValueConstant;
   }

   /**
    * Sets the name of the property from which the value will be obtained,
    * when the new value type is set to <code>NEW_VALUE_PROPERTY</code>. Care
    * must be taken when using this new value type. The common problem here is
    * that the property that supplies the new value might have the same value
    * as the property that accepts the new value!
    */
   protected void setNewValuePropertyName(String newValuePropertyName) {
      this.newValuePropertyName = newValuePropertyName;
   }

   /**
    * @returns the name of the property from which the value will be obtained,
    * when the new value type is set to <code>NEW_VALUE_PROPERTY</code>.
    */
   protected String getNewValuePropertyName() {
      return newValuePropertyName;
   }

   /**
    * Returns the object from which the new value is obtained. This implementation
    * returns the action's host component as obtained from the <code>getComponent()</code>
    * method. Subclasses of this class must override this method if they obtain the
    * new value from an object other than the action's host component.
    */
   protected Object getNewValuePropertyObject() {
      return getComponent();
   }

   /**
    * This implementation returns the new value unmodified. Subclasses may override
    * this method if the new value for the property has to be in a different range
    * than the new value from the property that supplies the new value.
    */
   protected float adjustNewValueFromProperty(float newValueFromProperty) {
      return newValueFromProperty;
   }

   /**
    * Returns the new value for the property, when the new value type is set to
    * <code>NEW_VALUE_ITERATOR</code>.
    */
   protected float getNewValueFromIterator() {
      // Returns the current value by default, so without an override the action would not change
      // the property.
      return getPropertyValue();
   }

   /**
    * Sets whether the action should only be enabled when the new value is
    * different from the current value of the property.
    */
   protected void setStrictEnabledState(boolean strictEnabledState) {
      this.strictEnabledState = strictEnabledState;
   }

   /**
    * @return whether the action should only be enabled when the new value is
    * different from the current value of the property.
    */
   public boolean getStrictEnabledState() {
      return strictEnabledState;
   }

   /**
    * This implementation combines the evaluation whether the property has a different
    * value than the property might get with super's evaluation. The first part only
    * has an effect when the strict enabled state of this action is set to
    * <code>true</code>.
    */
   protected boolean getEnabledState() {
      // enabledFlag can only narrow the enabled state computed by the superclass, never widen it.
      return enabledFlag && super.getEnabledState();
   }

   /**
    * Sets whether the action's string state should reflect the value of the
    * property.
    */
   protected void setStringStateEnabled(boolean flag) {
      this.stringStateEnabled = flag;
   }

   /**
    * @return whether the action's string state should reflect the value of the
    * property.
    */
   public boolean getStringStateEnabled() {
      return stringStateEnabled;
   }

   /**
    * Sets the value to be subtracted from the property value when its string
    * representation is generated. The default is 0. This method has no effect
    * if the string state is disabled.
    */
   public void setStringStateOffset(float value) {
      stringStateOffset = value;
   }

   /**
    * @return the value to be subtracted from the property value when its string
    * representation is generated. The default is 0. This method has no effect
    * if the string state is disabled.
    */
   public float getStringStateOffset() {
      return stringStateOffset;
   }

   /**
    * Sets the value by which the property value is divided before its string
    * representation is generated. The default is 1. This method has no effect
    * if the string state is disabled.
    */
   public void setStringStateBase(float value) {
      stringStateBase = value;
   }

   /**
    * @return the value by which the property value is divided before its string
    * representation is generated. The default is 1. This method has no effect
    * if the string state is disabled.
    */
   public float getStringStateBase() {
      return stringStateBase;
   }

   /**
    * Sets whether the property value should be rounded before its string
    * representation is generated. The default is <code>false</code>. This method
    * has no effect if the string state is disabled.
    */
   public void setStringStateRoundValue(boolean value) {
      stringStateRoundValue = value;
   }

   /**
    * @return whether the property value should be rounded before its string
    * representation is generated. The default is <code>false</code>. This method
    * has no effect if the string state is disabled.
    */
   public boolean getStringStateRoundValue() {
      return stringStateRoundValue;
   }

   /**
    * Sets whether a suffix gets appended to the string representation of the
    * property's value. The default is <code>SUFFIX_TYPE_NONE</code>. This method
    * has no effect if the string state is disabled.
    */
   protected void setStringStateSuffixType(int type) {
      stringStateSuffixType = type;
   }

   /**
    * @return whether a suffix gets appended to the string representation of the
    * property's value. The default is <code>SUFFIX_TYPE_NONE</code>. This method
    * has no effect if the string state is disabled.
    */
   public int getStringStateSuffixType() {
      return stringStateSuffixType;
   }

   /**
    * Sets the suffix to be appended to the property's string representation, when
    * the suffix type for the string state is set to <code>SUFFIX_TYPE_CONSTANT</code>
    * or <code>SUFFIX_TYPE_CONSTANT_AND_PROPERTY</code>. This method has no effect
    * if the string state is disabled.
    */
   protected void setStringStateSuffixConstant(String constant) {
      stringStateSuffixConstant = constant;
   }

   /**
    * @return the suffix to be appended to the property's string representation,
    * when the suffix type for the string state is set to <code>SUFFIX_TYPE_CONSTANT</code>
    * or <code>SUFFIX_TYPE_CONSTANT_AND_PROPERTY</code>. This method has no effect
    * if the string state is disabled.
    */
   public String getStringStateSuffixStringConstant() {
      return stringStateSuffixConstant;
   }

   /**
    * Sets the name of a property whose value is appended as suffix to the property's
    * string representation, when the suffix type for the string state is set to
    * <code>SUFFIX_TYPE_PROPERTY</code> or <code>SUFFIX_TYPE_CONSTANT_AND_PROPERTY</code>.
    * This method has no effect if the string state is disabled.
    */
   protected void setStringStateSuffixPropertyName(String propertyName) {
      stringStateSuffixPropertyName = propertyName;
   }

   /**
    * @return the name of a property whose value is appended as suffix to the property's
    * string representation, when the suffix type for the string state is set to
    * <code>SUFFIX_TYPE_PROPERTY</code> or <code>SUFFIX_TYPE_CONSTANT_AND_PROPERTY</code>.
    * This method has no effect if the string state is disabled.
    */
   protected String getStringStateSuffixPropertyName() {
      return stringStateSuffixPropertyName;
   }

   /**
    * Returns the object which serves as source for the string state's suffix value,
    * when the suffix type is set to <code>SUFFIX_TYPE_PROPERTY</code> or <code>SUFFIX_TYPE_CONSTANT_AND_PROPERTY</code>.
    * This method has no effect if the string state is disabled. This implementation
    * returns the action's host component as obtained from the <code>getComponent()</code>
    * method. Subclasses of this class must override this method if they obtain the
    * suffix value from an object other than the action's host component.
    */
   protected Object getStringStateSuffixPropertyObject() {
      return getComponent();
   }

   /**
    * This implementation returns <code>value.toString()</code>. Subclasses may override
    * this method if a more sophisticated string representation of a property's value
    * is required.
    */
   protected String determineSuffix(Object value) {
      return value.toString();
   }

   /**
    * Additionally to the initialization of the superclass, this implementation
    * creates the property listener and adds it to the property to be modified.
    * When the new value type is <code>NEW_VALUE_PROPERTY</code>, it also creates
    * the new value property listener and adds it to the property from which the
    * new value is obtained.
    */
   protected void init() {
      super.init();

      // The property listener is attached before the states are computed at the end of this
      // method, so later property changes keep those states current.
      beanProperty = new BeanProperty(getPropertyObject(), propertyName);
      propertyListener = new PropertyListener();
      beanProperty.addPropertyChangeListener(propertyListener);

      if (newValueType == NEW_VALUE_PROPERTY) {
         newValueProperty = new BeanProperty(getNewValuePropertyObject(), newValuePropertyName);
         newValueListener = new NewValueListener();
         newValueProperty.addPropertyChangeListener(newValueListener);
      }

      // The suffix property is bound only for the two suffix types that read a property; release
      // checks the same condition, so the suffix type must not change while the action is
      // initialized.
      if (stringStateSuffixType == SUFFIX_TYPE_PROPERTY
      || stringStateSuffixType == SUFFIX_TYPE_CONSTANT_AND_PROPERTY) {
         stringStateSuffixProperty = new BeanProperty(getStringStateSuffixPropertyObject(), stringStateSuffixPropertyName);
         suffixListener = new SuffixListener();
         stringStateSuffixProperty.addPropertyChangeListener(suffixListener);
      }

      // With strict state off, or when the value comes from the action event, the flag is forced
      // to true so it never blocks the superclass state.
      if (canUpdateEnabled()) {
         enabledFlag = computeEnabledState();
      }
      else {
         enabledFlag = true;
      }
      setEnabled(getEnabledState());
      updateSelectedState();
      updateStringState();
   }

   /**
    * Additionally to the deregistration of the superclass, this implementation
    * removes the property listener from the property that is to be modified.
    * When the new value type is <code>NEW_VALUE_PROPERTY</code>, it also removes
    * the new value property listener from the property from which the new value
    * is obtained.
    */
   protected void release() {
      // Listeners are removed in the reverse order they were added in init.
      if (stringStateSuffixType == SUFFIX_TYPE_PROPERTY
      || stringStateSuffixType == SUFFIX_TYPE_CONSTANT_AND_PROPERTY) {
         stringStateSuffixProperty.removePropertyChangeListener(suffixListener);
         suffixListener = null;
         stringStateSuffixProperty = null;
      }
      if (newValueType == NEW_VALUE_PROPERTY) {
         newValueProperty.removePropertyChangeListener(newValueListener);
         newValueListener = null;
         newValueProperty = null;
      }
      beanProperty.removePropertyChangeListener(propertyListener);
      propertyListener = null;
      beanProperty = null;

      // beanProperty is already null here, so the strict check compares against defaultValue, and
      // the selected and string states reset to false and an empty string.
      if (canUpdateEnabled()) {
         enabledFlag = computeEnabledState();
      }
      else {
         enabledFlag = true;
      }
      setEnabled(getEnabledState());
      updateSelectedState();
      updateStringState();

      // Superclass release runs last, after the state has been recomputed for the uninitialized
      // action.
      super.release();
   }

   /**
    * This implementation sets the property's value to the new value.
    */
   protected void actionPerformedImpl(ActionEvent event) {
      // A null event gives a null action command, which only matters for NEW_VALUE_ACTION_EVENT.
      setPropertyValue(getNewValue(extractActionCommand(event)));
   }

   /**
    * Updates the selected state of the action. If the new value type is <code>NEW_VALUE_CONSTANT</code>,
    * the action's selected state is set to <code>true</code>, when the property
    * value equals the new property value, when it is set to <code>NEW_VALUE_PROPERTY</code>,
    * the action's selected state is set to <code>true</code>, when the property
    * value equals the value from property from which the new value is obtained.
    * When the new value type is anything else, the action's selected state is set
    * to <code>false</code>.
    */
   void updateSelectedState() {
      setSelectedState(computeSelectedState());
   }

   /*
    * Computes the action's new selected state. It is always false while the
    * action is not initialized.
    */
   private boolean computeSelectedState() {
      switch (newValueType) {
         case NEW_VALUE_CONSTANT:
            // Exact float equality: a value of 1.5 selects a constant of 1.5, but any rounding
            // difference leaves the action unselected.
            return beanProperty != null ? beanProperty.getFloatValue() == newValueConstant : false;

         case NEW_VALUE_PROPERTY:
            return beanProperty != null && newValueProperty != null ? beanProperty.getFloatValue() == newValueProperty.getFloatValue() : false;

         // Iterator and action-event types never mark the action as selected.
         default:
            return false;
      }
   }

   /**
    * Updates the action's string state. If the string state is disabled, it is
    * set to an empty string. Otherwise, the action's string state is set to contain
    * the formatted property value.
    */
   void updateStringState() {
      setStringState(computeStringState());
   }

   /*
    * Computes the action's new string state; empty unless the string state
    * is enabled and the action is initialized.
    */
   private final String computeStringState() {
      return (stringStateEnabled && beanProperty != null) ? formatValue(beanProperty.getFloatValue()) : "";
   }

   /*
    * Formats the given value into a String representation based on the current
    * values of the string state properties.
    */
   private String formatValue(float value) {
      // The shared converter is reconfigured from the current settings on every call, so changed
      // offset, base, rounding or suffix take effect immediately.
      ensureConverter();
      numberConverter.setOffset(stringStateOffset);
      numberConverter.setBase(stringStateBase);
      numberConverter.setRoundValue(stringStateRoundValue);
      numberConverter.setSuffix(buildSuffix());
      return numberConverter.floatToString(value);
   }

   /*
    * Builds the suffix to be added to property value in the string representation
    * based on the current settings of the suffix configuration properties.
    */
   private String buildSuffix() {
      switch (stringStateSuffixType) {
         case SUFFIX_TYPE_CONSTANT:
            return stringStateSuffixConstant;

         // Constant first, then the property suffix; for example a constant "pt" and a property
         // value "x" give "ptx". An empty result yields null instead of an empty string.
         case SUFFIX_TYPE_CONSTANT_AND_PROPERTY:
            if (suffixBuffer == null) {
               suffixBuffer = new StringBuffer();
            }
            else {
               // The buffer is reused between calls and has to be cleared before a new suffix is
               // built.
               suffixBuffer.setLength(0);
            }
            if (stringStateSuffixConstant != null) {
               suffixBuffer.append(stringStateSuffixConstant);
            }
            String suffix = getSuffixFromProperty();
            if (suffix != null) {
               suffixBuffer.append(suffix);
            }
            if (suffixBuffer.length() > 0) {
               return suffixBuffer.toString();
            }
            break;

         case SUFFIX_TYPE_PROPERTY:
            return getSuffixFromProperty();
      }

      return null;
   }

   /*
    * Returns the suffix to be added to the value based on the suffix's
    * source property.
    */
   private String getSuffixFromProperty() {
      if (stringStateSuffixProperty != null) {
         Object propertyObject = stringStateSuffixProperty.getPropertyObjectValue();
         if (propertyObject != null) {
            return determineSuffix(propertyObject);
         }
      }

      return null;
   }

   private String extractActionCommand(ActionEvent event) {
      return (event != null) ? event.getActionCommand() : null;
   }

   /*
    * Computes the enabled flag value. The flag will be <code>true</code>, when the
    * current property value differs from the new value; otherwise it will be
    * <code>false</code>.
    */
   private boolean computeEnabledState() {
      // Exact float comparison: the action is enabled only if applying the new value would change
      // the property.
      return getNewValue(null) != getPropertyValue();
   }

   /*
    * Called from the property listeners to update the enabled state of the
    * action whenever a change of a property value has been detected.
    */
   void updateEnabledState() {
      // Without the strict check enabledFlag is left as it is and the enabled state is not pushed
      // again.
      if (canUpdateEnabled()) {
         enabledFlag = computeEnabledState();
         setEnabled(getEnabledState());
      }
   }

   /*
    * Returns whether this action can update its enabled state automatically
    * using the computeEnabledState() method. This is only possible when the
    * newValueType is not NEW_VALUE_ACTION_EVENT, since the new value cannot
    * be evaluated without the action event.
    */
   private final boolean canUpdateEnabled() {
      // Action-event values need the event's command, so they cannot be predicted while idle.
      return strictEnabledState && newValueType != NEW_VALUE_ACTION_EVENT;
   }

   /*
    * Returns the new value for the property to be modified as is determined
    * by its newValueType.
    */
   private float getNewValue(String actionCommand) {
      switch (newValueType) {
         case NEW_VALUE_CONSTANT:
            return newValueConstant;

         case NEW_VALUE_PROPERTY:
            return getNewValueFromProperty();

         case NEW_VALUE_ITERATOR:
            return getNewValueFromIterator();

         case NEW_VALUE_ACTION_EVENT:
            return parseValue(actionCommand);

         default:
            // Unknown types return the current value, so performing the action leaves the property
            // unchanged.
            return getPropertyValue();
      }
   }

   /*
    * Computes the new value from the second property. Derived classes must synchronize this
    * value with the value needed by the property to be modified.
    */
   private float getNewValueFromProperty() {
      if (newValueProperty != null) {
         return adjustNewValueFromProperty(newValueProperty.getFloatValue());
      }

      // Before init, or when the type is not NEW_VALUE_PROPERTY, there is no source property, so
      // the current value is used.
      return getPropertyValue();
   }

   /*
    * Parses the given string with the number converter, using the current
    * property value as default.
    */
   private float parseValue(String actionCommand) {
      ensureConverter();
      numberConverter.setOffset(stringStateOffset);
      numberConverter.setBase(stringStateBase);
      numberConverter.setRoundValue(stringStateRoundValue);
      numberConverter.setSuffix(buildSuffix());
      // The current property value is passed as the converter's default and, with it, is used when
      // the command cannot be parsed.
      numberConverter.setDefaultValue(getPropertyValue());
      return numberConverter.stringToFloat(actionCommand);
   }

   /*
    * Ensures that the number converter is created.
    */
   private final void ensureConverter() {
      if (numberConverter == null) {
         numberConverter = new FloatNumberConverter();
      }
   }

   class PropertyListener implements PropertyChangeListener {
      //
      // PropertyChangeListener
      //
      public void propertyChange(PropertyChangeEvent event) {
         // Exceptions are printed and swallowed so a failing update does not disturb the code that
         // fired the property change.
         try {
            updateEnabledState();
            updateSelectedState();
            updateStringState();
         }
         catch (Throwable t) {
            t.printStackTrace();
         }
      }
   }

   class NewValueListener implements PropertyChangeListener {
      //
      // PropertyChangeListener
      //
      public void propertyChange(PropertyChangeEvent event) {
         try {
            // The string state shows only the modified property, so a change of the source
            // property does not refresh it.
            updateEnabledState();
            updateSelectedState();
         }
         catch (Throwable t) {
            t.printStackTrace();
         }
      }
   }

   class SuffixListener implements PropertyChangeListener {
      //
      // PropertyChangeListener
      //
      public void propertyChange(PropertyChangeEvent event) {
         try {
            updateStringState();
         }
         catch (Throwable t) {
            t.printStackTrace();
         }
      }
   }
}
