/*
 * Maps property names to arbitrary values, with put, get and clear.
 */
package com.dallator.canvas.impl;

public interface PropertyStore {

  void put(final String pPropertyName, final Object pValue);

  Object get(final String pPropertyName);

  void clear();
}
