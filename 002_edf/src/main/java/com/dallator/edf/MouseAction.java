package com.dallator.edf;

/**
 * Declares one abstract callback, actionPerformed, taking no arguments.
 */
public abstract class MouseAction {

  public abstract void actionPerformed();

}
