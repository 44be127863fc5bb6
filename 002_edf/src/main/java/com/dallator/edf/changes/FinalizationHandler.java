package com.dallator.edf.changes;

/**
 * Change definition.
 * Provides the finalization actions for a special change.
 */
public class FinalizationHandler {

  /**
   * Construct finalization handler.
   */
  public FinalizationHandler() {
    super();
  }

  
  /**
   * Get the name to be presented to the user identifying the change.
   *
   * @return the name to be presented to the user.
   */
  public String getPresentableName() {
    // Fixed name used for any change without a more specific handler.
    return "Miscellaneous Change"; // invariant
  }


  /**
   * Get if the accept process can proceed.
   *
   * @return <code>true</code> if an accept process can proceed;
   *         <code>false</code> otherwise.
   */
  public boolean getCanBeAccepted() {
    return false; // default
  }

  /**
   * Get the acception instance to be used for acception.
   *
   * @return new instance to be used for acception of changes.
   */
  public AbstractAcception getAcception() {
    return null; // default
  }

  /**
   * Get if the reject process can proceed.
   *
   * @return <code>true</code> if an reject process can proceed;
   *         <code>false</code> otherwise.
   */
  public boolean getCanBeRejected() {
    return false; // default
  }

  /**
   * Get the rejection instance to be used for rejection.
   *
   * @return new instance to be used for rejection of changes.
   */
  public AbstractRejection getRejection() {
    return null; // default
  }

  
  /**
   * Find out if given mode can executed by this finalization handler.
   * The provided mode should be 1 for accept or 2 for reject.
   *
   * @param mode 1 for accept or 2 for reject
   * @return <code>true</code> if the mode can be executed; <code>false</code>
   *         otherwise.
   */
  public final boolean canBeFinalized(int mode) {
    // Mode 1 is accept and 2 is reject; any other value yields false.
    switch (mode) {
      case ChangeToolkit.FINALIZATION_TYPE_ACCEPT:
        return getCanBeAccepted();
      case ChangeToolkit.FINALIZATION_TYPE_REJECT:
        return getCanBeRejected();
    } // switch
    return false; // undefined mode
  }

}
