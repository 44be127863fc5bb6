/*
 * Orders boxes by ascending stack level and breaks ties by page margin box type, so groups of
 * margin boxes sort ahead of ordinary boxes.
 */
package com.dallator.xml.core.view.css.paint;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.PageMarginBox;

import java.util.Comparator;

final class StackLevelComparator implements Comparator<BoxView> {

	static final StackLevelComparator INSTANCE = new StackLevelComparator();

	@Override
	public int compare(BoxView o1, BoxView o2) {
		int s1 = o1.getStackLevel();
		int s2 = o2.getStackLevel();
		if (s1 == s2) {
			// For example, with equal stack levels, a margin box of type 380 against an ordinary
			// box gives -3 < 0, so compare returns -1 and the margin box sorts first.
			int page1 = getMarginBoxOrder(o1);
			int page2 = getMarginBoxOrder(o2);
			if (page1 > page2) {
				return 1;
			} else if (page1 < page2) {
				return -1;
			}
			return 0;
		}
		return s1 > s2 ? 1 : -1;
	}
	
	private int getMarginBoxOrder(BoxView box) {
		// orders page margin boxes by their margin box type; other boxes come last
		if (box.isPageMarginBox()) {
			switch (((PageMarginBox) box).getMarginBoxType()) {
				case 382:
				case 386:
				case 389:
				case 394:
					return -1;
					
				case 380:
				case 384:
				case 392:
				case 396:
					return -3;
				default:
					return -2;
			}
		}
		return 0;
	}
}
