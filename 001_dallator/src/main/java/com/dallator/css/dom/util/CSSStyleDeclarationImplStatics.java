/*
 * Values that declarations share.
 */
package com.dallator.css.dom.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.LexicalUnitImpl;

/**
 * Constants of declarations.
 */
public final class CSSStyleDeclarationImplStatics {

	private CSSStyleDeclarationImplStatics() {
	}

	/** The keyword auto. */
	public static final CSSValueImpl VALUE_AUTO = new CSSValueImpl(LexicalUnitImpl
			.createIdent(null, "auto"));
}
