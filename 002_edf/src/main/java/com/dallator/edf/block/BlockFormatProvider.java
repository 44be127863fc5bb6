package com.dallator.edf.block;

import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatProvider;

import org.w3c.dom.Element;

public class BlockFormatProvider implements FormatProvider {
	
	public BlockFormatProvider() {

		super();
	}

	/**
	 * Returns the Format instance that belongs to the given target. If the target is not an instance
	 * of the Block class, null is returned. If the block element has the described format, that
	 * format is returned, otherwise an empty format is returned.
	 */
	@Override
	public Format getFormat(Object target, FormatDescriptor descriptor) {
		
		if (target instanceof Block) {
			
			Block block = (Block)target;
			
			// Anonymous blocks have no element of their own and therefore always report the empty
			// format, even when the edit root carries one.
			if (block.isAnonymous()) {
				
				return descriptor.getEmptyFormat();
			}
			
			Element element = block.getBlockElement();

			if (element != null && descriptor.isSameFormat(element)) {
				
				return descriptor.getFormat(element);
			}
				
			return descriptor.getEmptyFormat();
		}
		
		// Null marks a target this provider does not handle, which is different from an empty
		// format.
		return null;
	}
}
