/*
 * Binds an action to one Color bean property of the editor component and writes a new color when
 * the action is performed. newValueType picks the source of that color: a constant, a transformed
 * second property, the getCurrentColor hook, or an action command parsed by ColorParser with a
 * hexadecimal RGB fallback. init wraps the component property in a ColorBeanProperty and registers
 * listeners that refresh the selected, string and optional enabled state. release detaches them,
 * so newValueType has to stay fixed while the action is initialized. A ColorParser is created
 * lazily and reused for both parsing and formatting.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.beans.ColorBeanProperty;
import com.dallator.xml.core.color.ColorParser;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Action that sets a color bean property.
 */
public class ColorPropertyAction extends DefaultXMLAction
{
   //-------------------------------------------------------------------------
   // Constants
   //-------------------------------------------------------------------------
   public static final int TYPE_CONSTANT = 0;

   /**
    * The new color is read from a second color property named by secondaryPropertyName and passed
    * through transformColor.
    */
   public static final int TYPE_PROPERTY = 1;

   /**
    * The new color comes from getCurrentColor, which by default returns the current property
    * color.
    */
   public static final int TYPE_CURRENT_VALUE = 2;

   /**
    * The new color is parsed from the event's action command; this type is excluded from enabled
    * tracking.
    */
   public static final int TYPE_STRING = 3;

   //-------------------------------------------------------------------------
   // Fields
   //-------------------------------------------------------------------------
   private String propertyName;

   /**
    * Non-null only between init and release; while it is null, writes are ignored and reads return
    * defaultValue.
    */
   private ColorBeanProperty property;

   private ColorFullUpdateListener primaryListener;

   private Color defaultValue;

   /**
    * Unlike the boolean action, the default here is TYPE_CONSTANT, and newValueConstant starts out
    * null.
    */
   private int newValueType = TYPE_CONSTANT;

   private Color newValueConstant;

   private String secondaryPropertyName;

   private ColorBeanProperty secondaryProperty;

   /**
    * Attached only for TYPE_PROPERTY; it refreshes the enabled and selected state but not the
    * string state.
    */
   private ColorPartialUpdateListener secondaryListener;

   /**
    * When true and the type is not TYPE_STRING, the action is disabled when computeNewValue(null)
    * and the current color compare equal by value.
    */
   private boolean strictEnabledState;

   /**
    * ANDed with the base class requirements in getEnabledState, and kept true unless strict
    * tracking applies.
    */
   private boolean enabledState = true;

   private boolean stringStateEnabled;

   /**
    * Created on first use by ensureColorParser and kept for the action's lifetime.
    */
   private ColorParser colorParser;

   //-------------------------------------------------------------------------
   // Construction
   //-------------------------------------------------------------------------
   /** Constructs a new action. */
   public ColorPropertyAction(String id, boolean dynamic, XMLEditorKit editorKit,
      String description, int requirements, String propertyName, Color defaultValue)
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

   public void setPropertyValue(Color value)
   {
      if (property != null) {
         property.setColorValue(value);
      }
   }

   public Color getPropertyValue()
   {
      if (property != null) {
         return property.getColorValue();
      }
      else {
         return defaultValue;
      }
   }

   public Color getDefaultValue()
   {
      return defaultValue;
   }

   //-------------------------------------------------------------------------
   // Protected API
   //-------------------------------------------------------------------------
   protected void setNewValueType(int newValueType)
   {
      // init and release both branch on this type to create and remove the secondary property, so
      // it cannot change while the action is initialized.
      if (isInitialized()) {
         throw new RuntimeException("NewValueType can only be changed if the action is not initialized.");
      }

      this.newValueType = newValueType;
   }

   public int getNewValueType()
   {
      return newValueType;
   }

   protected void setNewValueConstant(Color newValueConstant)
   {
      this.newValueConstant = newValueConstant;
   }

   public Color getNewValueConstant()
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
    * Hook applied to the secondary property's color under TYPE_PROPERTY; returns the color
    * unchanged by default.
    */
   protected Color transformColor(Color color)
   {
      return color;
   }

   /**
    * Delivers the new color used for <code>TYPE_CURRENT_VALUE</code>.
    * Subclasses can override this. By default, this is the current
    * property color.
    */
   protected Color getCurrentColor()
   {
      return getPropertyValue();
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
      // Runs the base init first so its component and caret requirement flags are set before the
      // combined enabled state is applied.
      super.init();

      // Primary property:
      property = new ColorBeanProperty(getBoundComponent(), propertyName);
      primaryListener = new ColorFullUpdateListener();
      property.addPropertyChangeListener(primaryListener);

      // Secondary property:
      if (newValueType == TYPE_PROPERTY) {
         // The secondary property is only created for TYPE_PROPERTY, which matches the check in
         // release.
         secondaryProperty = new ColorBeanProperty(getSecondaryBoundComponent(),
            secondaryPropertyName);
         secondaryListener = new ColorPartialUpdateListener();
         secondaryProperty.addPropertyChangeListener(secondaryListener);
      }

      // Update states:
      if (shouldTrackEnabledState()) {
         // Example: TYPE_CONSTANT with the constant equal in value to the color the property
         // returns makes the action start disabled.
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
         // Property is null at this point, so getPropertyValue falls back to defaultValue.
         enabledState = computeEnabledFromValue();
      }
      else {
         enabledState = true;
      }
      setEnabled(getEnabledState());
      updateSelectedState();
      updateStringState();

      // The base release disables the action last, regardless of the state computed above.
      super.release();
   }

   //-------------------------------------------------------------------------
   // Functionality
   //-------------------------------------------------------------------------
   protected void actionPerformedImpl(ActionEvent event)
   {
      // The action command is consulted only under TYPE_STRING.
      setPropertyValue(computeNewValue(getCommandString(event)));
   }

   void updateSelectedState()
   {
      setSelectedState(computeSelectedState());
   }

   /**
    * TYPE_CONSTANT is selected when the property returns a color equal to the constant,
    * and TYPE_PROPERTY when both properties return equal colors; TYPE_CURRENT_VALUE and
    * TYPE_STRING always stay unselected.
    */
   private boolean computeSelectedState()
   {
      boolean state = false;

      switch (newValueType) {
         case TYPE_CONSTANT:
            if (property != null) {
               state = colorsEqual(property.getColorValue(), newValueConstant);
            }
            break;

         case TYPE_PROPERTY:
            if (property != null && secondaryProperty != null) {
               state = colorsEqual(property.getColorValue(), secondaryProperty.getColorValue());
            }
            break;
      }

      return state;
   }

   void updateStringState()
   {
      setStringState(computeStringState());
   }

   /**
    * Empty unless string state is enabled and the property is bound.
    */
   private final String computeStringState()
   {
      String state = "";

      if (stringStateEnabled && property != null) {
         state = colorToString(property.getColorValue());
      }

      return state;
   }

   /**
    * A null color, or a null result from ColorParser.format, gives the empty string rather than
    * null.
    */
   private String colorToString(Color color)
   {
      String result = "";

      if (color != null) {
         ensureColorParser();
         String parsed = colorParser.format(color);
         if (parsed != null) {
            result = parsed;
         }
      }

      return result;
   }

   private boolean computeEnabledFromValue()
   {
      return !colorsEqual(computeNewValue(null), getPropertyValue());
   }

   private static boolean colorsEqual(Color a, Color b)
   {
      return (a == null) ? (b == null) : a.equals(b);
   }

   void updateEnabledState()
   {
      if (shouldTrackEnabledState()) {
         enabledState = computeEnabledFromValue();
         setEnabled(getEnabledState());
      }
   }

   /**
    * TYPE_STRING is excluded because computeEnabledFromValue passes a null command.
    */
   private final boolean shouldTrackEnabledState()
   {
      return (strictEnabledState && newValueType != TYPE_STRING);
   }

   private Color computeNewValue(String stringValue)
   {
      Color newValue = null;

      switch (newValueType) {
         case TYPE_CONSTANT:
            newValue = newValueConstant;
            break;

         case TYPE_PROPERTY:
            newValue = computeNewValueFromProperty();
            break;

         case TYPE_CURRENT_VALUE:
            newValue = getCurrentColor();
            break;

         case TYPE_STRING:
            newValue = parseColorString(stringValue);
            break;

         default:
            // An unknown type rewrites the current color, so nothing changes.
            newValue = getPropertyValue();
            break;
      }

      return newValue;
   }

   private Color computeNewValueFromProperty()
   {
      Color newValue = null;

      if (secondaryProperty != null) {
         newValue = transformColor(secondaryProperty.getColorValue());
      }
      else {
         newValue = getPropertyValue();
      }

      return newValue;
   }

   private Color parseColorString(String stringValue)
   {
      ensureColorParser();

      // The ColorParser gets the first attempt; the hexadecimal fallback below runs only when it
      // returns null.
      Color newColor = colorParser.parse(stringValue);
      if (newColor != null) {
         return newColor;
      }
      else {
         // Fall back to a hexadecimal RGB value.
         try {
            String s = stringValue.trim();
            // Example: if the parser returns null for "FF0000", this yields 0xFF0000, which is
            // 16711680, and new Color(int) makes it an opaque red.
            int rgb = Integer.parseInt(s, 16);
            return new Color(rgb);
         }
         catch (Throwable t) {
         }
      }

      // Reached when the string is neither parseable nor valid hex, including a null command,
      // whose trim throws inside the catch; the result is defaultValue.
      return defaultValue;
   }

   private String getCommandString(ActionEvent event)
   {
      String command = (event != null) ? event.getActionCommand() : null;
      return command;
   }

   private final void ensureColorParser()
   {
      if (colorParser == null) {
         colorParser = new ColorParser();
      }
   }

   //-------------------------------------------------------------------------
   // Helpers
   //-------------------------------------------------------------------------
   class ColorFullUpdateListener implements PropertyChangeListener
   {
      /**
       * Listens on the primary property and refreshes the enabled, selected and string states
       * together.
       */
      public void propertyChange(PropertyChangeEvent e)
      {
         try {
            updateEnabledState();
            updateSelectedState();
            updateStringState();
         }
         catch (Throwable t) {
            // Exceptions are printed and swallowed, so a failed refresh does not propagate into
            // the bean's change notification.
            t.printStackTrace();
         }
      }
   }

   class ColorPartialUpdateListener implements PropertyChangeListener
   {
      /**
       * Listens on the secondary property; the string state is skipped because it describes only
       * the primary color.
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
