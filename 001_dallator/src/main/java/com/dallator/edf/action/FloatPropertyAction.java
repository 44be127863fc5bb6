/*
 * Binds one float property of the target component to this action through a FloatPropertyBean, and
 * writes a new value to it when the action fires. The new value comes from a fixed constant, from
 * a second bean's property, from getCurrentValue, or from parsing the action command string. init
 * creates the beans and their listeners and release removes them. Between those calls the
 * listeners keep the enabled, selected and string states in step with the property. The new-value
 * type and the suffix type must be set before init, because init and release both branch on them.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.beans.FloatFormat;
import com.dallator.util.beans.FloatPropertyBean;
import com.dallator.util.beans.ObjectPropertyBean;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class FloatPropertyAction extends DefaultXMLAction {

  // Modus preposition for SuffixString
  // ==================================
  public static final int suffixNone                 = 0;
  public static final int suffixConstant             = 1;
  public static final int suffixProperty             = 2;
  public static final int suffixConstantAndProperty  = 3;
  
  // Modes for NewValue
  // ==================
  public static final int newValueTypeConstant       = 0;
  /**
   * Selects the branch taken by computeNewValue and computeSelectedState; the string type also
   * turns off strict enabling in isEnabledRequired.
   */
  public static final int newValueTypeBean           = 1;
  public static final int newValueTypeProperty       = 2;
  public static final int newValueTypeString         = 3;


  // Variables
  // =========

  private String propertyName;
  /**
   * The bean exists only between init and release, and every reader checks it for null.
   */
  private FloatPropertyBean propertyBean;
  private PropertyValueListener propertyListener;
  /**
   * getPropertyValue returns this while no bean exists, so before init and after release all
   * comparisons and parsing use it.
   */
  private float defaultValue;

  // Settings for NewValue
  // =====================
  private int newValueType = newValueTypeConstant;
  private float newValueConstant;
  private String newValueProperty;
  private FloatPropertyBean newValueBean;
  private NewValueListener newValueListener;


  // Settings for EnabledState
  // =========================

  // Enabled state should consider inner state of the action?
  private boolean strictEnabled;

  // Current enabled state
  private boolean enabledState = true;
  
  // Settings for StringState
  // ========================
  
  private boolean stringStateEnabled;
  private float stringStateOffset;
  /**
   * Passed to FloatFormat.setScale on every format and parse, and starts at 1 rather than 0.
   */
  private float stringStateBase = 1;
  private boolean stringStateRoundValue;
  private int stringStateSuffixType = suffixNone;
  
  private String stringStateSuffixString;
  private String stringStateProperty;
  private ObjectPropertyBean stringStateBean;
  
  private StringStateListener stringStateListener;


  /**
   * Built lazily and cleared with setLength(0) on each use, so repeated suffix building reuses a
   * single buffer.
   */
  private StringBuffer suffixBuffer;
  /**
   * A single formatter serves both display and parsing, which is why each use sets every option
   * again before calling it.
   */
  private FloatFormat formatter;

  // Creation
  // ========

  public FloatPropertyAction(String name,
                             boolean canUndo,
                             XMLEditorKit kit,
                             String actionCommandKey,
                             int alternateMnemonic,
                             String propertyName,
                             float defaultValue) {
    super(name, canUndo, kit, actionCommandKey, alternateMnemonic);
    this.propertyName = propertyName;
    this.defaultValue = defaultValue;
  }

  // Action core methods
  // ===================

  protected Object getTargetComponent() {
    return getComponent();
  }

  
  
  public String getPropertyName() {
    return propertyName;
  }


  /**
   * Does nothing without a bound bean, so firing the action before init changes nothing.
   */
  public void setPropertyValue(float value) {
    if (propertyBean != null) {
      propertyBean.setValue(value);
    }
  }

  public float getPropertyValue() {
    if (propertyBean != null) {
      return propertyBean.getValue();
    }
    return defaultValue;
  }

  public float getDefaultValue() {
    return defaultValue;
  }


  /**
   * init creates newValueBean only for the bean type, and release removes a listener only for that
   * type. Switching types while initialized would leave a listener attached or call remove on a
   * null bean, hence the exception.
   */
  protected void setNewValueType(int newValueType) {
    if (isInitialized()) {
      throw new RuntimeException("NewValueType can only be changed if the action is not initialized.");
    }
    this.newValueType = newValueType;
  }
  public int getNewValueType() {
    return newValueType;
  }


  // Settings for newValueType = 0
  // -----------------------------

  protected void setNewValueConstant(float newValue) {
    this.newValueConstant = newValue;
  }
  public float getNewValueConstant() {
    return this.newValueConstant;
  }


  // Settings for newValueType = 1
  // -----------------------------

  // This method only works before any listener has been added
  // (i.e. before initialization)
  protected void setNewValueProperty(String property) {
    // The property name is read only in init, when newValueBean is built, so a later change takes
    // effect only after the next init.
    this.newValueProperty = property;
  }
  protected String getNewValueProperty() {
    return this.newValueProperty;
  }

  protected Object getNewValueTarget() {
    return getComponent();
  }

  /**
   * Hook applied only to values read from newValueBean; the default passes the value through
   * unchanged.
   */
  protected float adjustNewValue(float newValue) {
    return newValue;
  }


  // Settings for newValueType = 2
  // =============================

  protected float getCurrentValue() {
    return getPropertyValue();
  }


  // Setting Enabledstate
  // ====================

  // If set, the action is disabled while the new value is already active
  protected void setStrictEnabledState(boolean strictEnabledState) {
    this.strictEnabled = strictEnabledState;
  }
  public boolean getStrictEnabledState() {
    return strictEnabled;
  }

  protected boolean getEnabledState() {
    // The action is enabled only when both the value-change check and the inherited state allow
    // it.
    return enabledState && super.getEnabledState();
  }


  // Changing StringState
  // ====================

  protected void setStringStateEnabled(boolean enabled) {
    this.stringStateEnabled = enabled;
  }
  public boolean getStringStateEnabled() {
    return stringStateEnabled;
  }


  public void setStringStateOffset(float offset) {
    this.stringStateOffset = offset;
  }
  public float getStringStateOffset() {
    return stringStateOffset;
  }

 
  public void setStringStateBase(float base) {
    this.stringStateBase = base;
  }
  public float getStringStateBase() {
    return stringStateBase;
  }


  public void setStringStateRoundValue(boolean roundValue) {
    this.stringStateRoundValue = roundValue;
  }
  public boolean getStringStateRoundValue() {
    return stringStateRoundValue;
  }


  protected void setStringStateSuffixType(int suffixType) {
    // Like the new-value type, init and release branch on this setting, so it must not change
    // between them.
    this.stringStateSuffixType = suffixType;
  }
  public int getStringStateSuffixType() {
    return stringStateSuffixType;
  }

  protected void setStringStateSuffixString(String suffixString) {
    this.stringStateSuffixString = suffixString;
  }
  public String getStringStateSuffixStringConstant() {
    return stringStateSuffixString;
  }


  protected void setStringStateProperty(String property) {
    // Read only in init, when stringStateBean is created.
    this.stringStateProperty = property;
  }
  protected String getStringStateProperty() {
    return this.stringStateProperty;
  }
  protected Object getStringStateTarget() {
    return getComponent();
  }
  protected String formatObject(Object object) {
    // Called only from getStringStateBeanValue, which has already filtered out null values.
    return object.toString();
  }



  // Core Methods
  // ============

  protected void init() {
    super.init();

    // Setup for property
    // ------------------
    propertyBean = new FloatPropertyBean(getTargetComponent(), propertyName);
    propertyListener = new PropertyValueListener();
    propertyBean.addPropertyChangeListener(propertyListener);

    // Setup for NewValue
    // ------------------
    if (newValueType == newValueTypeBean) {
      newValueBean = new FloatPropertyBean(getNewValueTarget(), newValueProperty);
      newValueListener = new NewValueListener();
      newValueBean.addPropertyChangeListener(newValueListener);
    }

    // Setup for StringState
    // ---------------------
    if (stringStateSuffixType == suffixProperty || 
        stringStateSuffixType == suffixConstantAndProperty) {
      stringStateBean = new ObjectPropertyBean(getStringStateTarget(), stringStateProperty);
      stringStateListener = new StringStateListener();
      stringStateBean.addPropertyChangeListener(stringStateListener);
    }

    // Update components
    // -----------------
    if (isEnabledRequired()) {
      // With strict enabling, the action starts disabled when writing would not change the value.
      // For example, a constant of 12 while the property already holds 12 gives false.
      enabledState = isValueChanged();
    } else {
      enabledState = true;
    }
    // The derived states are pushed only after all beans exist, because each compute method reads
    // them.
    setEnabled(getEnabledState());
    updateSelectedState();
    updateStringState();
  }
  

  protected void release() {
    // Revert Setup for StringState
    // ----------------------------
    if (stringStateSuffixType == suffixProperty || 
        stringStateSuffixType == suffixConstantAndProperty) {
      // The teardown runs in the reverse order of init; the null checks are skipped because the
      // same type conditions that created the beans guard their removal.
      stringStateBean.removePropertyChangeListener(stringStateListener);
      stringStateListener = null;
      stringStateBean = null;
    }

    // Revert Setup for newVlaue
    // -------------------------
    if (newValueType == newValueTypeBean) {
      newValueBean.removePropertyChangeListener(newValueListener);
      newValueListener = null;
      newValueBean = null;
    }

    // Revert Setup for enabled state and property
    // -------------------------------------------
    propertyBean.removePropertyChangeListener(propertyListener);
    propertyListener = null;
    propertyBean = null;

    // Update components
    // -----------------
    if (isEnabledRequired()) {
      // The beans are already null here, so the recomputation compares against defaultValue: the
      // selected state becomes false and the string state becomes empty.
      enabledState = isValueChanged();
    } else {
      enabledState = true;
    }
    setEnabled(getEnabledState());
    updateSelectedState();
    updateStringState();

    // The parent is released last, after this class no longer touches the target.
    super.release();
  }

  protected void actionPerformedImpl(ActionEvent e) {
    // A null event gives a null command string, which only the string new-value type uses.
    setPropertyValue(computeNewValue(getCommandString(e)));
  }




  // Updating components
  // ===================

  void updateSelectedState() {
    setSelectedState(computeSelectedState());
  }
  /**
   * Compares floats exactly. For the constant type, property 1.5 and constant 1.5 select the
   * action, but 1.5000001 does not. The property and string types are never selected.
   */
  private boolean computeSelectedState() {
    switch (newValueType) {
      case newValueTypeConstant:
        if (propertyBean != null) {
          return propertyBean.getValue() == newValueConstant;
        }
        break;
      case newValueTypeBean:
        if (propertyBean != null && newValueBean != null) {
          return propertyBean.getValue() == newValueBean.getValue();
        }
        break;
      default:
        break;
    }
    return false;
  }

  void updateStringState() {
    setStringState(computeStringState());
  }
  /**
   * Returns the empty string when display is turned off or no bean is bound, so the UI label is
   * cleared rather than left stale.
   */
  private final String computeStringState() {
    if (stringStateEnabled && propertyBean != null) {
      return formatValue(propertyBean.getValue());
    } else {
      return "";
    }
  }
  /**
   * Options are reapplied here because computeStringValue reconfigures the same shared formatter.
   */
  private String formatValue(float value) {
    ensureFormatter();
    formatter.setOffset(stringStateOffset);
    formatter.setScale(stringStateBase);
    formatter.setRounded(stringStateRoundValue);
    formatter.setSuffix(buildSuffix());
    return formatter.format(value);
  }

  /**
   * For the combined type, a constant of "pt" and a bean value of "x" give "ptx". When both are
   * null the buffer stays empty and null is returned, the same as suffixNone.
   */
  private String buildSuffix() {
    switch (stringStateSuffixType) {
      case suffixNone: {
        return null;
      }
      case suffixConstant: {
        return stringStateSuffixString;
      }
      case suffixProperty: {
        return getStringStateBeanValue();
      }
      case suffixConstantAndProperty: {
        if (suffixBuffer == null) {
          suffixBuffer = new StringBuffer();
        } else {
          suffixBuffer.setLength(0);
        }
        if (stringStateSuffixString != null) {
          suffixBuffer.append(stringStateSuffixString);
        }
        String stringStateBeanValue = getStringStateBeanValue();
        if (stringStateBeanValue != null) {
          suffixBuffer.append(stringStateBeanValue);
        }
        if (suffixBuffer.length() > 0) {
          return suffixBuffer.toString();
        } else {
          return null;
        }
      }
    }
    return null;
  }

  private String getStringStateBeanValue() {
    if (stringStateBean != null) {
      Object value = stringStateBean.getValue();
      if (value != null) {
        return formatObject(value);
      }
    }
    return null;
  }

  private String getCommandString(ActionEvent e) {
    if (e != null) {
      return e.getActionCommand();
    }
    return null;
  }


  // Changing enability
  // ==================

  private boolean isValueChanged() {
    // Only reached when isEnabledRequired holds, which excludes the string type, so the null
    // command string is never parsed here.
    return (computeNewValue(null) != getPropertyValue());
  }

  /**
   * When strict enabling is off this leaves enabledState as init set it, which is true.
   */
  void refreshEnabledState() {
    if (isEnabledRequired()) {
      enabledState = isValueChanged();
      setEnabled(getEnabledState());
    }
  }

  private final boolean isEnabledRequired() {
    return (this.strictEnabled && this.newValueType != newValueTypeString);
  }


  // Changing value
  // ==============

  private float computeNewValue(String cmdString) {
    // An unknown type falls back to the current value, so firing then writes back an unchanged
    // value.
    switch (newValueType) {
      case newValueTypeConstant:
        return newValueConstant;
      case newValueTypeBean:
        return getNewValueFromBean();
      case newValueTypeProperty:
        return getCurrentValue();
      case newValueTypeString:
        return computeStringValue(cmdString);
    }
    return getPropertyValue();
  }
  /**
   * Before init, or for a type other than bean, there is no bean, so the current value is used and
   * firing makes no change.
   */
  private float getNewValueFromBean() {
    if (newValueBean != null) {
      return adjustNewValue(newValueBean.getValue());
    }
    return getPropertyValue();
  }
  private float computeStringValue(String cmdString) {
    ensureFormatter();
    formatter.setOffset(stringStateOffset);
    formatter.setScale(stringStateBase);
    formatter.setRounded(stringStateRoundValue);
    formatter.setSuffix(buildSuffix());
    // The current property value is handed to the parser as its default for the command string.
    formatter.setDefaultValue(getPropertyValue());
    return formatter.parse(cmdString);
  }


  private final void ensureFormatter() {
    if (formatter == null) {
      formatter = new FloatFormat();
    }
  }



  // Listeners
  // =========

  class PropertyValueListener implements PropertyChangeListener {
    /**
     * Any Throwable is printed instead of thrown, so a failure here never propagates back into the
     * bean that fired the change.
     */
    public void propertyChange(PropertyChangeEvent e) {
      try {
        refreshEnabledState();
        updateSelectedState();
        updateStringState();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  class NewValueListener implements PropertyChangeListener {
    /**
     * Skips the string state, which shows only the bound property and does not depend on the new
     * value.
     */
    public void propertyChange(PropertyChangeEvent e) {
      try {
        refreshEnabledState();
        updateSelectedState();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  class StringStateListener implements PropertyChangeListener {
    /**
     * Reformats whenever the suffix source property changes, since that value is part of the
     * displayed suffix.
     */
    public void propertyChange(PropertyChangeEvent e) {
      try {
        updateStringState();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }
}
