/*
 * Groups the boxes of one paint context by layer: negative and positive stacking contexts go into
 * SortedArrayLists ordered by StackLevelComparator, while zero-level contexts and floats are kept
 * in insertion order.
 */
package com.dallator.xml.core.view.css.paint;

import com.dallator.util.SortedArrayList;
import com.dallator.xml.core.view.css.BoxView;

import java.util.ArrayList;

final class BoxContainer {
	/**
	 * Each list stays null until its first add, so readers must treat null as empty.
	 */
	public ArrayList<BoxView> zeroStackingContexts;
	public SortedArrayList<BoxView> positiveStackingContexts;
	public SortedArrayList<BoxView> negativeStackingContexts;
	public ArrayList<BoxView> floatedElements;
	
	public BoxContainer() {
		super();
	}

	public void addNegativeStackingContext(BoxView ctx) {
		if (negativeStackingContexts == null) {
			negativeStackingContexts = new SortedArrayList<BoxView>(StackLevelComparator.INSTANCE);
		}
		negativeStackingContexts.add(ctx);
	}

	public void addFloatedElement(BoxView floatBox) {
		if (floatedElements == null) {
			floatedElements = new ArrayList<BoxView>();
		}
		floatedElements.add(floatBox);
	}

	public void addZeroStackingContext(BoxView ctx) {
		if (zeroStackingContexts == null) {
			zeroStackingContexts = new ArrayList<BoxView>();
		}
		zeroStackingContexts.add(ctx);
	}

	public void addPositiveStackingContext(BoxView ctx) {
		if (positiveStackingContexts == null) {
			positiveStackingContexts = new SortedArrayList<BoxView>(StackLevelComparator.INSTANCE);
		}
		positiveStackingContexts.add(ctx);
	}
}
