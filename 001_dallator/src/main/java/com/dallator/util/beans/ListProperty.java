package com.dallator.util.beans;

/**
 * A list valued property: an observable list built up with add and read as
 * a ListModel.
 */
public class ListProperty extends BeanList {

	public ListProperty() {
	}
}
