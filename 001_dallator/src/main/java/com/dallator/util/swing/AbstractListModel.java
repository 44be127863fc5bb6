package com.dallator.util.swing;

/**
 * Base of list models: subclasses supply getSize and getElementAt and tell
 * the listeners of their changes with the fire methods of ListDataModel.
 */
public abstract class AbstractListModel extends ListDataModel {
}
