package com.dallator.util.beans;

import java.util.ArrayList;

import com.dallator.util.swing.ListDataModel;

/**
 * An observable list of beans: a ListModel whose ListDataListeners are told
 * of every element added or removed.
 */
public class BeanList extends ListDataModel {

	private final ArrayList elements = new ArrayList();

	public BeanList() {
	}

	/**
	 * Append an element and notify the listeners.
	 */
	public void add(Object element) {
		elements.add(element);
		int index = elements.size() - 1;
		fireIntervalAdded(index, index);
	}

	/**
	 * Remove the first occurrence of an element and notify the listeners.
	 * @return true if the element was found.
	 */
	public boolean remove(Object element) {
		int index = elements.indexOf(element);
		if (index != -1) {
			elements.remove(index);
			fireIntervalRemoved(index, index);
			return true;
		}
		return false;
	}

	public int getSize() {
		return elements.size();
	}

	public Object getElementAt(int index) {
		return elements.get(index);
	}
}
