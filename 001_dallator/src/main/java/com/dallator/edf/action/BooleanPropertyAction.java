/*
 * Binds an action to one boolean bean property of the editor component. Performing the action
 * writes a new value, and newValueType chooses where that value comes from: a constant, a second
 * property, the inverse of the current value, or the event's action command. init wraps the bound
 * component's property in a BooleanBeanProperty and registers listeners. Those listeners keep the
 * selected state, the string state and, optionally, the enabled state in step with the property.
 * release undoes this, so newValueType must stay fixed between the two calls.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.TextSearch;
import com.dallator.util.beans.BooleanBeanProperty;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Action that sets a boolean bean property.
 */
public class BooleanPropertyAction extends DefaultXMLAction
{
   //-------------------------------------------------------------------------
   // Constants
   //-------------------------------------------------------------------------
   public static final int TYPE_CONSTANT = 0;

   /**
    * The new value is read from a second boolean property named by secondaryPropertyName and
    * passed through transformValue; that property is only created for this type.
    */
   public static final int TYPE_PROPERTY = 1;

   /**
    * The new value is the inverse of the current one, so the action acts as a toggle; this is the
    * default type.
    */
   public static final int TYPE_CURRENT_VALUE = 2;

   /**
    * The new value is parsed from the event's action command; this type is never used for enabled
    * tracking, because no command exists when the enabled state is computed.
    */
   public static final int TYPE_STRING = 3;

   //-------------------------------------------------------------------------
   // Fields
   //-------------------------------------------------------------------------
   private String propertyName;

   /**
    * Non-null only between init and release; while it is null, setPropertyValue does nothing and
    * getPropertyValue returns defaultValue.
    */
   private BooleanBeanProperty property;

   private BooleanFullUpdateListener primaryListener;

   private boolean defaultValue;

   private int newValueType = TYPE_CURRENT_VALUE;

   private boolean newValueConstant;

   private String secondaryPropertyName;

   private BooleanBeanProperty secondaryProperty;

   private BooleanPartialUpdateListener secondaryListener;

   /**
    * When true and the type is not TYPE_STRING, the action is disabled whenever performing it
    * would leave the property value unchanged.
    */
   private boolean strictEnabledState;

   /**
    * This class's share of the enabled state; getEnabledState ANDs it with the base class
    * requirements, and it stays true unless strict tracking applies.
    */
   private boolean enabledState = true;

   /**
    * When true, the string state mirrors the property as "true" or "false"; otherwise it is the
    * empty string.
    */
   private boolean stringStateEnabled;

   //-------------------------------------------------------------------------
   // Construction
   //-------------------------------------------------------------------------
   /** Constructs a new action. */
   public BooleanPropertyAction(String id, boolean dynamic, XMLEditorKit editorKit,
      String description, int requirements, String propertyName, boolean defaultValue)
   {
      super(id, dynamic, editorKit, description, requirements);
      this.propertyName = propertyName;
      this.defaultValue = defaultValue;
   }

   //-------------------------------------------------------------------------
   // Methods
   //-------------------------------------------------------------------------
   protected Object getBoundComponent()
   {
      return getComponent();
   }

   public String getPropertyName()
   {
      return propertyName;
   }

   public void setPropertyValue(boolean value)
   {
      if (property != null) {
         property.setBooleanValue(value);
      }
   }

   public boolean getPropertyValue()
   {
      if (property != null) {
         return property.getBooleanValue();
      }
      else {
         return defaultValue;
      }
   }

   public boolean getDefaultValue()
   {
      return defaultValue;
   }

   //-------------------------------------------------------------------------
   // Protected API
   //-------------------------------------------------------------------------
   protected void setNewValueType(int newValueType)
   {
      // init and release both branch on this type to attach and detach the secondary property, so
      // it has to stay fixed while the action is initialized.
      if (isInitialized()) {
         throw new RuntimeException("NewValueType can only be changed if the action is not initialized.");
      }

      this.newValueType = newValueType;
   }

   public int getNewValueType()
   {
      return newValueType;
   }

   protected void setNewValueConstant(boolean newValueConstant)
   {
      this.newValueConstant = newValueConstant;
   }

   public boolean getNewValueConstant()
   {
      return newValueConstant;
   }

   protected void setSecondaryPropertyName(String secondaryPropertyName)
   {
      this.secondaryPropertyName = secondaryPropertyName;
   }

   protected String getSecondaryPropertyName()
   {
      return secondaryPropertyName;
   }

   protected Object getSecondaryBoundComponent()
   {
      return getComponent();
   }

   /**
    * Applied to the secondary property's value under TYPE_PROPERTY before it is written; the
    * identity by default, so subclasses can, for instance, negate it.
    */
   protected boolean transformValue(boolean value)
   {
      return value;
   }

   /**
    * Supplies the TYPE_CURRENT_VALUE result: a current value of true yields false, and vice versa.
    */
   protected boolean getInvertedPropertyValue()
   {
      return !getPropertyValue();
   }

   protected void setStrictEnabledState(boolean strictEnabledState)
   {
      this.strictEnabledState = strictEnabledState;
   }

   public boolean getStrictEnabledState()
   {
      return strictEnabledState;
   }

   protected boolean getEnabledState()
   {
      // Both this class's value-based state and the base class's component, caret and Boundary
      // requirements must hold.
      return enabledState && super.getEnabledState();
   }

   protected void setStringStateEnabled(boolean stringStateEnabled)
   {
      this.stringStateEnabled = stringStateEnabled;
   }

   public boolean getStringStateEnabled()
   {
      return stringStateEnabled;
   }

   //-------------------------------------------------------------------------
   // Lifecycle
   //-------------------------------------------------------------------------
   protected void init()
   {
      // The base init runs first, so its requirement flags are current before the combined enabled
      // state is applied below.
      super.init();

      // Primary property:
      property = new BooleanBeanProperty(getBoundComponent(), propertyName);
      primaryListener = new BooleanFullUpdateListener();
      property.addPropertyChangeListener(primaryListener);

      // Secondary property:
      if (newValueType == TYPE_PROPERTY) {
         // The secondary property gets a partial listener, because the string state reflects only
         // the primary property.
         secondaryProperty = new BooleanBeanProperty(getSecondaryBoundComponent(),
            secondaryPropertyName);
         secondaryListener = new BooleanPartialUpdateListener();
         secondaryProperty.addPropertyChangeListener(secondaryListener);
      }

      // Update states:
      if (shouldTrackEnabledState()) {
         // Example: TYPE_CONSTANT with constant true and the property currently true gives
         // computeNewValue true, which equals the current value, so the action is disabled.
         enabledState = computeEnabledFromValue();
      }
      else {
         enabledState = true;
      }
      setEnabled(getEnabledState());
      updateSelectedState();
      updateStringState();
   }

   protected void release()
   {
      // Secondary property:
      if (newValueType == TYPE_PROPERTY) {
         secondaryProperty.removePropertyChangeListener(secondaryListener);
         secondaryListener = null;
         secondaryProperty = null;
      }

      // Primary property:
      property.removePropertyChangeListener(primaryListener);
      primaryListener = null;
      property = null;

      // Update states:
      if (shouldTrackEnabledState()) {
         // With property already null, this compares against defaultValue.
         enabledState = computeEnabledFromValue();
      }
      else {
         enabledState = true;
      }
      setEnabled(getEnabledState());
      updateSelectedState();
      updateStringState();

      // The base release runs last and disables the action, which overrides the setEnabled call
      // above.
      super.release();
   }

   //-------------------------------------------------------------------------
   // Functionality
   //-------------------------------------------------------------------------
   protected void actionPerformedImpl(ActionEvent event)
   {
      // The command string matters only for TYPE_STRING; the other types ignore it.
      setPropertyValue(computeNewValue(getCommandString(event)));
   }

   void updateSelectedState()
   {
      setSelectedState(computeSelectedState());
   }

   /**
    * TYPE_CONSTANT is selected when the property equals the constant, which suits radio-style
    * items. TYPE_PROPERTY is selected when both properties agree. TYPE_CURRENT_VALUE mirrors the
    * value. TYPE_STRING is never selected.
    */
   private boolean computeSelectedState()
   {
      boolean state = false;

      switch (newValueType) {
         case TYPE_CONSTANT:
            if (property != null) {
               state = property.getBooleanValue() == newValueConstant;
            }
            break;

         case TYPE_PROPERTY:
            if (property != null && secondaryProperty != null) {
               state = property.getBooleanValue() == secondaryProperty.getBooleanValue();
            }
            break;

         case TYPE_CURRENT_VALUE:
            state = getPropertyValue();
            break;
      }

      return state;
   }

   void updateStringState()
   {
      setStringState(computeStringState());
   }

   private final String computeStringState()
   {
      String state = "";

      if (stringStateEnabled && property != null) {
         state = booleanToString(property.getBooleanValue());
      }

      return state;
   }

   private String booleanToString(boolean value)
   {
      return Boolean.toString(value);
   }

   private boolean computeEnabledFromValue()
   {
      // Passing null is enough here, since shouldTrackEnabledState excludes TYPE_STRING, the only
      // type that reads the string.
      return computeNewValue(null) != getPropertyValue();
   }

   void updateEnabledState()
   {
      if (shouldTrackEnabledState()) {
         enabledState = computeEnabledFromValue();
         setEnabled(getEnabledState());
      }
   }

   private final boolean shouldTrackEnabledState()
   {
      return (strictEnabledState && newValueType != TYPE_STRING);
   }

   private boolean computeNewValue(String stringValue)
   {
      boolean newValue = false;

      switch (newValueType) {
         case TYPE_CONSTANT:
            newValue = newValueConstant;
            break;

         case TYPE_PROPERTY:
            newValue = computeNewValueFromProperty();
            break;

         case TYPE_CURRENT_VALUE:
            newValue = getInvertedPropertyValue();
            break;

         case TYPE_STRING:
            newValue = parseStringValue(stringValue);
            break;

         default:
            // An unknown type returns the current value, so performing the action changes nothing.
            newValue = getPropertyValue();
            break;
      }

      return newValue;
   }

   private boolean computeNewValueFromProperty()
   {
      boolean newValue = false;

      if (secondaryProperty != null) {
         newValue = transformValue(secondaryProperty.getBooleanValue());
      }
      else {
         newValue = getPropertyValue();
      }

      return newValue;
   }

   private boolean parseStringValue(String stringValue)
   {
      // Only a command that TextSearch.matches against "false" yields false; any other command,
      // such as "on", yields true.
      return !TextSearch.matches(stringValue, "false", true);
   }

   private String getCommandString(ActionEvent event)
   {
      String command = (event != null) ? event.getActionCommand() : null;
      return command;
   }

   //-------------------------------------------------------------------------
   // Helpers
   //-------------------------------------------------------------------------
   class BooleanFullUpdateListener implements PropertyChangeListener
   {
      /**
       * Registered on the primary property, so every change refreshes the enabled, selected and
       * string states.
       */
      public void propertyChange(PropertyChangeEvent e)
      {
         try {
            updateEnabledState();
            updateSelectedState();
            updateStringState();
         }
         catch (Throwable t) {
            // Failures are printed and not rethrown, so they never reach the code that fired the
            // property change.
            t.printStackTrace();
         }
      }
   }

   class BooleanPartialUpdateListener implements PropertyChangeListener
   {
      /**
       * Registered on the secondary property; the string state is left alone because it depends
       * only on the primary value.
       */
      public void propertyChange(PropertyChangeEvent e)
      {
         try {
            updateEnabledState();
            updateSelectedState();
         }
         catch (Throwable t) {
            t.printStackTrace();
         }
      }
   }
}
