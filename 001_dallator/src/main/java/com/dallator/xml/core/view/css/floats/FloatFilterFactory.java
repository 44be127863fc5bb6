/*
 * Supplies shared, stateless ViewFilter instances that sort box nodes by float type: each returns
 * 0 for a node whose float type is 1 (limited to left or right floats for two of them) and 1 for
 * every other node. getFilter maps a short mode code to one of the three shared instances.
 */
package com.dallator.xml.core.view.css.floats;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.FloatedBoxView;
import com.dallator.xml.core.view.css.iterator.ViewFilter;

public class FloatFilterFactory {

	public static final ViewFilter LEFT_FLOATS_FILTER = new LeftFloatsFilter();
	public static final ViewFilter RIGHT_FLOATS_FILTER = new RightFloatsFilter();
	public static final ViewFilter BOTH_FLOATS_FILTER = new BothFloatsFilter();

	private static final class LeftFloatsFilter implements ViewFilter {

		public short accept( BoxViewNode node ) {
			// The && short-circuits, so the cast to FloatedBoxView runs only on nodes whose float
			// type is 1; other nodes yield 1 without a cast.
			return ( node.getFloatType( true ) == 1 ) && ( (FloatedBoxView)node ).isLeftFloat( true ) ? (short)0 : (short)1;
		}
	}

	private static final class RightFloatsFilter implements ViewFilter {

		public short accept( BoxViewNode node ) {
			return ( node.getFloatType( true ) == 1 ) && ( (FloatedBoxView)node ).isRightFloat( true ) ? (short)0 : (short)1;
		}
	}

	private static final class BothFloatsFilter implements ViewFilter {

		public short accept( BoxViewNode node ) {
			return ( node.getFloatType( true ) == 1 ) ? (short)0 : (short)1;
		}
	}

	public static ViewFilter getFilter( short floatMode ) {
		switch ( floatMode ) {
			case 157:
				return FloatFilterFactory.RIGHT_FLOATS_FILTER;
			case 159:
				return FloatFilterFactory.LEFT_FLOATS_FILTER;
			case 181:
				return FloatFilterFactory.BOTH_FLOATS_FILTER;
			// Any code other than these three gives null, so callers must handle a missing filter.
			default:
				return null;
		}
	}
}
