package com.dallator.edf.editop;

import javax.swing.AbstractListModel;

/**
 * Base of element lists: a list model whose listeners learn about changes through the
 * fireContentsChanged, fireIntervalAdded and fireIntervalRemoved methods.
 */
public abstract class AbstractElementList extends AbstractListModel implements ElementList {
}
