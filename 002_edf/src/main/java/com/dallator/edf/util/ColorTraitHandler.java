/*
 * Converts between CSS color values read from the selected elements and AWT colors or color
 * strings, and writes colors back as a style or attribute format. The base class resolves a CSS
 * value, which createTraitValue turns into a ColorTraitValue. The setValue overloads either clear
 * both formats or end in applyValue, which writes one format and removes the other. preferStyle
 * and which descriptors are non-null decide which format receives the color.
 */
package com.dallator.edf.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.util.CSSColorConverter;

import java.awt.Color;

/**
 * TraitHandler implementation for colored properties like font-color or background-color
 */
public class ColorTraitHandler extends AbstractTraitHandler {

	private CSSColorConverter colorConverter = new CSSColorConverter();

	public ColorTraitHandler(
			XMLEditorKit kit, AttributeFormatDescriptor attrib, StyleFormatDescriptor style, short elementType) {
		super(kit, attrib, style, elementType);
	}

	public ColorTraitHandler(XMLEditorKit kit, String attributeSpec, String styleSpec, short elementType) {
		super(kit, attributeSpec, styleSpec, elementType);
	}

	/**
	 * The undefined marker yields a ColorTraitValue built from a null string; a color the
	 * converter returns null for, or any non-color value, yields null.
	 */
	protected AbstractTraitHandler.TraitValue createTraitValue(CSSValueImpl value) {
		if (value == CSSVALUE_UNDEFINED) {
			return new ColorTraitValue((String)null);
		} else if (value.isColorOrTransparent()) {
			try {
				Color color = colorConverter.parseColor(value, null);
				if (color == null) {
					return null;
				} else {
					return new ColorTraitValue(color);
				}
			} catch (DallaTorException e) {
				// The converter's checked exception is wrapped unchecked, so it reaches whoever
				// called getValue.
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	/**
	 * A null value clears both formats; an undefined value or a trait value from another handler
	 * type is ignored.
	 */
	public void setValue(TraitValue val) {
		if (val == null) {
			removeStyleValue();
			removeAttributeValue();
		} else
		if (!val.isUndefined() && val instanceof ColorTraitValue) {
			applyValue(((ColorTraitValue)val).getValue());
		}
	}

	/**
	 * A non-null string is written only when the converter recognizes it as a color; null clears
	 * the trait.
	 */
	public void setValue(String color) {
		if (color == null || colorConverter.getColorFromString(color) != null) {
			applyValue(color);
		}
	}

	public void setValue(Color color) {
		if (color == null) {
			applyValue(null);
		} else {
			String colorStr = colorConverter.getColorAsString(color);
			if (colorStr == null) {
				return;
			}
			applyValue(colorStr);
		}
	}

	/**
	 * Uses the same branch order as the base class's value resolution, so the format written here
	 * is the one read back first. The other format is removed so only one source holds the color;
	 * with neither descriptor set, nothing is written.
	 */
	private void applyValue(String color) {
		if (color == null) {
			removeStyleValue();
			removeAttributeValue();
		} else
		if (styleDescriptor != null && (preferStyle || attributeDescriptor == null)) {
			setStyleValue(color);
			removeAttributeValue();
		} else
		if (attributeDescriptor != null && (!preferStyle || styleDescriptor == null)) {
			setAttributeValue(color);
			removeStyleValue();
		}
	}

	protected void setAttributeValue(String value) {
		formatting.setFormat(attributeDescriptor.getFormat(value));
		performOperation();
	}

	protected void setStyleValue(String value) {
		formatting.setFormat(styleDescriptor.getFormat(value));
		performOperation();
	}

	public class ColorTraitValue extends AbstractTraitHandler.TraitValue {

		private String stringValue = null;

		private Color colorValue = null;

		public ColorTraitValue(Color color) {
			stringValue = colorConverter.getColorAsString(color);
			colorValue = color;
		}
		public ColorTraitValue(String color) {
			stringValue = color;
			colorValue = colorConverter.getColorFromString(color);
		}

        @Override
		public boolean isUndefined() {
			return colorValue == null;
		}

		public Color getColorValue() {
			return colorValue;
		}
		public String getValue() {
			return stringValue;
		}
	}

}
