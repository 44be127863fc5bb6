package com.dallator.edf.block;

import com.dallator.edf.editop.ElementFormattingOperation;

/**
 * Operation for formatting an empty block.
 * This operation is a subclass
 * of <code>ElementFormattingOperation</code>.
 */

public class EmptyBlockFormatting
	extends ElementFormattingOperation
{
	// See methods of super classes.
}
