package com.dallator.util.swing;

import com.dallator.util.ObjectHandler;

import java.util.ArrayList;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A list model showing the elements of another list model that a filter
 * lets pass, in their order.  An ObjectHandler is the filter: it rejects an
 * element by returning true from handleObject.  Without a filter all
 * elements pass.  The model follows the changes of the source model.
 */
public class FilteredListModel extends ListDataModel {

	private ListModel listModel;
	private ObjectHandler filter;
	private final SourceListener sourceListener = new SourceListener();

	/** Indexes into the source of the elements that pass. */
	private int[] indexes = new int[0];

	public FilteredListModel(ListModel listModel) {
		setListModel(listModel);
	}

	public void setListModel(ListModel listModel) {
		if (listModel != this.listModel) {
			if (this.listModel != null) {
				this.listModel.removeListDataListener(sourceListener);
			}
			this.listModel = listModel;
			if (this.listModel != null) {
				this.listModel.addListDataListener(sourceListener);
			}
			refilter();
		}
	}

	public void setFilter(ObjectHandler filter) {
		this.filter = filter;
		refilter();
	}

	public int getSize() {
		return indexes.length;
	}

	public Object getElementAt(int index) {
		return listModel.getElementAt(indexes[index]);
	}

	/**
	 * Apply the filter to the source again and tell the listeners.
	 */
	void refilter() {
		int oldSize = indexes.length;
		ArrayList passed = new ArrayList();
		if (listModel != null) {
			for (int i = 0, n = listModel.getSize(); i < n; i++) {
				if (filter == null || !filter.handleObject(listModel.getElementAt(i))) {
					passed.add(Integer.valueOf(i));
				}
			}
		}
		int[] newIndexes = new int[passed.size()];
		for (int i = 0; i < newIndexes.length; i++) {
			newIndexes[i] = ((Integer) passed.get(i)).intValue();
		}
		indexes = newIndexes;
		int newSize = newIndexes.length;
		if (oldSize == newSize) {
			if (newSize > 0) {
				fireContentsChanged(0, newSize - 1);
			}
		} else {
			if (oldSize > 0) {
				fireIntervalRemoved(0, oldSize - 1);
			}
			if (newSize > 0) {
				fireIntervalAdded(0, newSize - 1);
			}
		}
	}

	final class SourceListener implements ListDataListener {
		public void intervalAdded(ListDataEvent event) {
			refilter();
		}

		public void intervalRemoved(ListDataEvent event) {
			refilter();
		}

		public void contentsChanged(ListDataEvent event) {
			refilter();
		}
	}
}
