package com.dallator.edf.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.util.css.CSSToolkit;

import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * Formatattributenhandler, der sich um alle Attribute kümmert, die einen Längenwert
 * sowie die zugehörige Einheit verlangen, z.B. Blockabstand oben oder innen.
 */
public class LengthTraitHandler extends AbstractTraitHandler {

	private short attributeUnit = CSSPrimitiveValue.CSS_PX; // Default: Pixels.

	private SetterEditOperation setterOperation;

	/**
	 * Specifies that the value is set as the exact value which is given by the string.
	 * For example, value 8.4 is written as "8.4".
	 */
	public static final short SET_FLOAT_VALUE = 0;
	/**
	 * Specifies that the value is rounded to the nearest int value.
	 * For example, value 8.4 is written as "8".
	 */
	public static final short SET_ROUNDED_VALUE = 1;
	/**
	 * Specifies that the value is ceiled.
	 * For example, value 8.4 is written as "9".
	 */
	public static final short SET_CEILED_VALUE = 2;
	/**
	 * Specifies that the value is floored.
	 * For example, value 8.4 is written as "8".
	 */
	public static final short SET_FLOORED_VALUE = 3;

	/**
	 * Method used to set values.
	 */
	private short valueSetMethod = SET_FLOAT_VALUE;

	public LengthTraitHandler(
			XMLEditorKit kit, AttributeFormatDescriptor attrib, StyleFormatDescriptor style, short elementType) {
		super(kit, attrib, style, elementType);
	}

	public LengthTraitHandler(XMLEditorKit kit, String attributeSpec, String styleSpec, short elementType) {
		super(kit, attributeSpec, styleSpec, elementType);
	}

	protected AbstractTraitHandler.TraitValue createTraitValue(CSSValueImpl value) {
		if (value == CSSVALUE_UNDEFINED) {
			return new LengthTraitValue();
		} else if (value.isPrimitiveValue() && (value.isRelativeLengthOrPercentage() || value.isAbsoluteLength())) {
			short type = value.getPrimitiveType();
			float val = value.getFloatValue(type);
			return new LengthTraitValue(val, type);
		}
		return null;
	}

	protected CSSValueImpl getAttributeValueInternal(String value) {
		// Attribute values are stored without a unit, so the attribute unit is appended before
		// parsing; percentages keep their own sign. Example: "20" with the default pixel unit is
		// parsed as "20px".
		if (!value.endsWith("%")) {
			// Append attribute units.
			value += CSSToolkit.getUnitString(attributeUnit);
		}
		CSSValueImpl cssvalue = getCSSValue(value);
		if (cssvalue != null) {
			return cssvalue;
		} else {
			return null;
		}
	}

	public void setValue(TraitValue val) {
		if (val == null) {
			// Null clears both sides; an undefined LengthTraitValue is ignored instead.
			removeAttributeValue();
			removeStyleValue();
		} else
		if (!val.isUndefined() && val instanceof LengthTraitValue) {
			LengthTraitValue lengthVal = (LengthTraitValue)val;
			setValue(lengthVal.getValue(), lengthVal.getUnit());
		}
	}

	public void setValue(float value, String unitStr) {
		if (unitStr == null) {
			removeAttributeValue();
			removeStyleValue();
		} else {
			short unit = CSSToolkit.getUnitShort(unitStr);
			setValue(value, unit);
		}
	}

	public void setValue(float value, short unit) {
		// An unknown unit string maps to CSS_UNKNOWN, so the value is dropped without any edit.
		if (unit == CSSPrimitiveValue.CSS_UNKNOWN) {
			return;
		}
		// Set actual value.
		if (setterOperation == null) {
			setterOperation = new SetterEditOperation(editorKit);
		}
		setterOperation.setValue(value);
		setterOperation.setUnit(unit);
		setterOperation.performEditOperation();
	}

	private boolean isRelativeUnit(short unit) {
		// Compares against CSS_PERCENTAGE, the same code setAttributeUnit turns into
		// CSS_UNKNOWN.
		return unit == CSSPrimitiveValue.CSS_PERCENTAGE;
	}

	private boolean hasAttributeUnit() {
		return attributeUnit != CSSPrimitiveValue.CSS_UNKNOWN;
	}

	/**
	 * Sets the elements to handle; the given list is copied.
	 */
	public void setElements(ElementList elements) {
		// Unlike the base class, the given list is copied, so later changes to the caller's list
		// have no effect.
		this.elementsList = new DefaultElementList(elements);
	}

	public void setFormatProvider(FormatProvider formatProvider) {
		this.formatProvider = formatProvider;
	}

	/**
	 * Sets the formatting operation.
	 */
	public void setFormatting(FormattingOperation formatting) {
		this.formatting = formatting;
	}

	/**
	 * Setzt die als Attributeinheit zu benutzende Einheit.<br>
	 * <b>ACHTUNG:</b> Die relative Einheit (2) wird nicht benutzt und als <code>CSSPrimitiveValue.CSS_UNKNOWN</code> behandelt.
	 *
	 * @param unit die benutzte Einheit oder <code>CSSPrimitiveValue.CSS_UNKNOWN</code>
	 */
	public void setAttributeUnit(short unit) {
		// CSS_PERCENTAGE is never used as the attribute unit; values then keep their own unit string.
		if (unit == CSSPrimitiveValue.CSS_PERCENTAGE) {
			unit = CSSPrimitiveValue.CSS_UNKNOWN;
		}
		this.attributeUnit = unit;
	}

	/**
	 * Gibt die Einheit der als Attribut zu setzenden Werte zurück.
	 * Dieser Wert wird benutzt um die Quelldaten in diese Einheit umzurechnen.
	 *
	 * @return ein wert der Klasse <code>CSSPrimitiveValue</code>
	 */
	public short getAttributeUnit() {
		return attributeUnit;
	}

	/**
	 * Sets the method used to set a new value.
	 * This can be one of:
	 * <ul>
	 * <li>SET_FLOAT_VALUE: the value is written as it is, e.g. 4.2
	 * <li>SET_ROUNDED_VALUE: the value is rounded to the nearest int value
	 * <li>SET_CEILED_VALUE: the value is ceiled, e.g. 5
	 * <li>SET_FLOORED_VALUE: the value is floored, e.g. 4
	 * </ul>
	 */
	public void setValueSetMethod(short set) {
		this.valueSetMethod = set;
	}

	private class SetterEditOperation extends EditOperation {

		private float value;

		private short unit = CSSPrimitiveValue.CSS_UNKNOWN;

		public SetterEditOperation(XMLEditorKit kit) {
			super(kit);
		}

		public void performEditOperation() {
			if (formatting == null) {
				return;
			}
			if (styleDescriptor != null && (preferStyle || attributeDescriptor == null)) {
				setStyleLength(value, unit);
				// Remove attribute value.
				removeAttributeValue();
			} else if (attributeDescriptor != null && (!preferStyle || styleDescriptor == null)) {
				setAttributeLength(value, unit);
				removeStyleValue();
			}
		}

		public void setValue(float value) {
			this.value = value;
		}

		public void setUnit(short unit) {
			this.unit = unit;
		}

		private void setAttributeLength(float val, short unit) {
			String attrVal;
			// Without an attribute unit, or for code 2, the unit is written into the attribute;
			// otherwise the number is converted and written bare, e.g. 1in to pixels at 96 per
			// inch gives "96.0".
			if (isRelativeUnit(unit) || !hasAttributeUnit()) {
				// No attribute unit or the value is relative.
				attrVal = formatNumber(val) + CSSToolkit.getUnitString(unit);
			} else {
				// Convert to attribute unit.
				if (unit != attributeUnit) {
					// Conversion happens before rounding, so SET_ROUNDED_VALUE rounds the
					// converted number.
					val = CSSUnitConversion.convertUnit(val, unit, attributeUnit);
				}
				attrVal = formatNumber(val);
			}
			formatting.setFormat(attributeDescriptor.getFormat(attrVal));
			performOperation();
		}

		private void setStyleLength(float val, short unit) {
			formatting.setFormat(styleDescriptor.getFormat(formatNumber(val) + CSSToolkit.getUnitString(unit)));
			performOperation();
		}

		private String formatNumber(float value) {
			switch (valueSetMethod) {
			case SET_ROUNDED_VALUE:
				// Math.round rounds halves up: 8.5 becomes "9" and -8.5 becomes "-8".
				return Integer.toString(Math.round(value));
			case SET_CEILED_VALUE:
				return Integer.toString((int)Math.ceil(value));
			case SET_FLOORED_VALUE:
				return Integer.toString((int)Math.floor(value));
			case SET_FLOAT_VALUE:
			default:
				// Float.toString always adds a fraction, so 8 is written as "8.0".
				return Float.toString(value);
			}
		}

	}

	public class LengthTraitValue extends AbstractTraitHandler.TraitValue {

		float value = 0;
		short unit = CSSPrimitiveValue.CSS_UNKNOWN;

		LengthTraitValue() {
			// The placeholder value is meaningless; undefined is decided only by the unknown unit.
			value = Short.MIN_VALUE;
			unit = CSSPrimitiveValue.CSS_UNKNOWN;
		}
		LengthTraitValue(float value, short unit) {
			this.value = value;
			this.unit = unit;
		}

		public float getValue() {
			return value;
		}
		public short getUnit() {
			return unit;
		}

		/**
		 * Cache of the unit string so that we don't have to lookup it each time.
		 */
		String unitStringCache;

		public String getUnitString() {
			if (unitStringCache == null) {
				if (!isUndefined()) {
					unitStringCache = CSSToolkit.getUnitString(unit);
				} else {
					// An undefined value gets an empty unit string, so the cache never holds null
					// after the first call.
					unitStringCache = "";
				}
			}
			return unitStringCache;
		}

		public boolean isRelative() {
			return (unit == CSSPrimitiveValue.CSS_PERCENTAGE);
		}

        @Override
		public boolean isUndefined() {
			return unit == CSSPrimitiveValue.CSS_UNKNOWN;
		}

        @Override
		public String toString() {
			StringBuffer sb = new StringBuffer("LengthTraitValue[");
			sb.append(hashCode());
			sb.append("] ");
			if (isUndefined()) {
				sb.append("undefined");
			} else {
				sb.append(getValue());
				sb.append(getUnitString());
			}
			return sb.toString();
		}

	}

}
