package com.dallator.edf.changes;

/**
 * Finalization handler for default changes.<br>
 * Providing a finalization handler allows to accept or reject tracked changes.
 */
public final class DefaultFinalizer extends FinalizationHandler {
  
  /**
   * Construct default finalization handler.
   */
  public DefaultFinalizer() {
    super();
  }
  
  
  //
  // Property Handling
  //

  
  public boolean getCanBeAccepted() {
    // Always allows acceptance; rejection keeps the base default of false.
    return true;
  }
  

}
