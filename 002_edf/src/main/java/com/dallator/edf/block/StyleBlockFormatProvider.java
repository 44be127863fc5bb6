package com.dallator.edf.block;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.StyleFormatDescriptor;

import org.w3c.dom.Node;

/**
 * Implementation of the style format provider for blocks.
 * Style format provides can be used by the block formatting tools
 * to resolve format descriptors to a value retrieved from the computed
 * style of a block.
 */
public final class StyleBlockFormatProvider
	implements FormatProvider
{
	private final XMLEditorKit editorKit;
	
	public StyleBlockFormatProvider(final XMLEditorKit editorKit)
	{
		this.editorKit = editorKit;
	}
	
	@Override
	public Format getFormat(final Object context, final FormatDescriptor formatDescriptor)
	{
		//Test for correct context and descriptor type
		if(context instanceof Block && formatDescriptor instanceof StyleFormatDescriptor)
		{
			//Test for availability of required node
			final Node contextNode = ((Block)context).getBlockContainer();
			if(contextNode != null)
			{
				//Retrieve property value from computed style using descriptor
				return formatDescriptor.getFormat
					(this.editorKit.getComputedStyle(contextNode)
						.getPropertyValue(((StyleFormatDescriptor)formatDescriptor).getPropertyName()));
			}
		}
		return null;
	}
}
