package com.dallator.util.swing;

import java.awt.Component;

/**
 * A container whose components are reached by index, including components
 * that are not among its children (the pages of a card view, for
 * instance).
 */
public interface IndexedComponentContainer {

	public int getCount();

	public Component getComponent(int index);
}
