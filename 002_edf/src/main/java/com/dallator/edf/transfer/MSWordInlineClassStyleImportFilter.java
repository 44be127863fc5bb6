package com.dallator.edf.transfer;

import com.dallator.edf.format.DefaultIterator;
import com.dallator.edf.format.FormatRule;
import com.dallator.edf.format.FormatRuleList;
import com.dallator.edf.format.NameFormatDescriptor;
import com.dallator.edf.format.StyleContext;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.util.StringToolkit;

/**
 * Import filter to transform the inline Microsoft Word style properties into
 * Expandable Document elements such as STRONG, EM, B, I, U and STRIKE. It uses
 * format rules {@link com.dallator.edf.format.FormatRule} to detect these
 * inline styles and transforms them as configured. The style properties that
 * were turned into elements are removed from the inline style afterwards.
 * <p>
 * Font family, font size and color are kept as inline style.
 *
 * @see FormatRuleImportFilter
 */
public class MSWordInlineClassStyleImportFilter extends FormatRuleImportFilter {

	/**
	 * Expresses how specific style properties such as font-weight are imported.
	 * <p/>
	 * With {@link com.dallator.edf.transfer.MSWordInlineClassStyleImportFilter.ImportType#SEMANTIC_ELEMENT}
	 * a bold font-weight is converted into a STRONG element.<br/>
	 * With
	 * {@link com.dallator.edf.transfer.MSWordInlineClassStyleImportFilter.ImportType#STYLED_ELEMENT},
	 * a bold font-weight is converted into a B element.
	 *
	 * @see #MSWordInlineClassStyleImportFilter(ImportType, ImportType, ImportType)
	 */
	public enum ImportType {
		/**
		 * The style property is represented by a presentational element.<br/>
		 * For example, font-weight:bold will be converted into a B element.
		 */
		STYLED_ELEMENT,
		/**
		 * The style property is represented by a semantic element.
		 * <p>
		 * For example, font-weight:bold will be converted into a STRONG element.
		 */
		SEMANTIC_ELEMENT,
		/**
		 * The style property is kept as inline style.
		 */
		NEUTRAL_ELEMENT_WITH_INLINE_STYLE
	}

	/**
	 * Bound to the styled document only while filterImportDocument runs; the casts there rely on
	 * this staying a ComputedStyle.
	 */
	private StyleContext computedStyle = new StyleContext.ComputedStyle();
	private StyleContext inlineStyle = new StyleContext.InlineStyle();
	private ImportType boldType;
	private ImportType italicType;
	private ImportType decorationType;
	private static final String color = "color";
	private static final String fontFamily = "font-family";
	private static final String fontSize = "font-size";
	private static final String fontStyle = "font-style";
	private static final String fontWeight = "font-weight";
	private static final String textDecoration = "text-decoration";
	private static final String weight700 = "700";
	private static final String weight800 = "800";
	private static final String weight900 = "900";
	private static final String bold = "bold";
	private static final String bolder = "bolder";
	private static final String italic = "italic";
	private static final String underline = "underline";
	private static final String lineThrough = "line-through";
	private static final String boldTag = "b";
	private static final String italicTag = "i";
	private static final String underlineTag = "u";
	private static final String strikeTag = "strike";
	private static final String strongTag = "strong";
	private static final String emTag = "em";

	/**
	 * See {@link com.dallator.edf.transfer.MSWordInlineClassStyleImportFilter.ImportType}.
	 * <p>
	 * Bold and Italic are mapped to the semantic ED-elements STRONG and EM.
	 * Underline and line-through are mapped to the elements U and STRIKE.
	 */
	public MSWordInlineClassStyleImportFilter() {
		this(ImportType.SEMANTIC_ELEMENT, ImportType.SEMANTIC_ELEMENT, ImportType.STYLED_ELEMENT);
	}

	/**
	 * Creates the filter with customized mapping from Microsoft Word style
	 * properties to Expandable Document format rules.
	 * <p>
	 * The text-decoration cannot be represented as semantic element.
	 * <p>
	 * See {@link com.dallator.edf.transfer.MSWordInlineClassStyleImportFilter.ImportType}.
	 *
	 * @param bold       how bold font-weights are imported.
	 * @param italic     how italic font-styles are imported.
	 * @param decoration how underline and line-through decorations are imported.
	 * @throws IllegalArgumentException if decoration is SEMANTIC_ELEMENT.
	 */
	public MSWordInlineClassStyleImportFilter(ImportType bold, ImportType italic, ImportType decoration) throws IllegalArgumentException {
		super();
		this.boldType = bold;
		this.italicType = italic;
		if (decoration == ImportType.SEMANTIC_ELEMENT)
			throw new IllegalArgumentException("The CSS property " + textDecoration + " cannot be represented as semantic element.");
		this.decorationType = decoration;
	}

	/**
	 * Builds the format rule list for the imported styled document and applies
	 * it by means of the parent filter.
	 *
	 * @return the result of the parent method; TRUE means that the
	 *         operation is canceled.
	 */
	@Override
	public boolean filterImportDocument(ImportParam param, ImportResult result) {
		((StyleContext.ComputedStyle) computedStyle).setStyledDocument(result.getStyledDocument());
		// Rebuilt on every import, so the rules always reflect the current bold, italic and
		// decoration settings.
		setFormatRuleList(buildFormatRules());
		boolean cancel = super.filterImportDocument(param, result);
		((StyleContext.ComputedStyle) computedStyle).setStyledDocument(null);
		return cancel;
	}

	/**
	 * Builds the sequence of format rules used by this filter. A rule consists
	 * of a format descriptor and an iterator.
	 *
	 * @return the new format rule list
	 */
	private FormatRuleList buildFormatRules() {
		FormatRuleList ruleList = new FormatRuleList();
		ruleList.setDefaultMode(FormatRuleList.MODE_RETAIN);
		// Bold is detected for bold, bolder, 700, 800 and 900 only; weights such as 600 or normal
		// stay inline style.
		addElementRule(ruleList, boldType, boldTag, strongTag, fontWeight, bold, bolder, weight700, weight800, weight900);
		addElementRule(ruleList, italicType, italicTag, emTag, fontStyle, italic);
		// Underline and line-through share decorationType. Their semantic tag is null, which is
		// only reachable because the constructor rejects SEMANTIC_ELEMENT for decoration.
		addElementRule(ruleList, decorationType, underlineTag, null, textDecoration, underline);
		addElementRule(ruleList, decorationType, strikeTag, null, textDecoration, lineThrough);
		// The cast passes a null array to the varargs parameter rather than an array holding one
		// null element.
		addElementRule(ruleList, ImportType.NEUTRAL_ELEMENT_WITH_INLINE_STYLE, null, null, fontFamily, (String[]) null);
		addElementRule(ruleList, ImportType.NEUTRAL_ELEMENT_WITH_INLINE_STYLE, null, null, fontSize, (String[]) null);
		addElementRule(ruleList, ImportType.NEUTRAL_ELEMENT_WITH_INLINE_STYLE, null, null, color, (String[]) null);
		return ruleList;
	}

	/**
	 * Adds a detection rule on the computed style. For STYLED_ELEMENT and SEMANTIC_ELEMENT it then
	 * adds a second rule with no iterator, on the inline style, which strips the matched property.
	 * That rule comes after the element rule.
	 */
	private void addElementRule(FormatRuleList ruleList, ImportType type, String tag, String semTag, String property, String... values) {
		StyleFormatDescriptor analyzerDescriptor = createStyleDescriptor(property, values);
		DefaultIterator importDescriptor;
		boolean ruleWithExtract = false;
		switch (type) {
			case STYLED_ELEMENT:
				importDescriptor = createNameIterator(tag);
				ruleWithExtract = true;
				break;
			case NEUTRAL_ELEMENT_WITH_INLINE_STYLE:
				importDescriptor = createIterator(property, values);
				break;
			case SEMANTIC_ELEMENT:
			// Any ImportType not listed above falls through to the semantic path and uses semTag.
			default:
				importDescriptor = createNameIterator(semTag);
				ruleWithExtract = true;
				break;
		}
		ruleList.addInlineRule(new FormatRule(analyzerDescriptor, importDescriptor));
		if (ruleWithExtract) {
			// removes the converted property from the inline style
			StyleFormatDescriptor extractDescriptor = new StyleFormatDescriptor(null, property, values, isTextDecoration(property), inlineStyle);
			ruleList.addInlineRule(new FormatRule(extractDescriptor, null));
		}
	}

	private StyleFormatDescriptor createStyleDescriptor(String property, String... values) {
		// Matching uses the computed style, so properties that do not sit in the inline style
		// attribute also trigger a rule. Only the inline style is edited.
		return new StyleFormatDescriptor(null, property, values, isTextDecoration(property), computedStyle);
	}

	private DefaultIterator createIterator(String property, String... values) {
		StyleFormatDescriptor styleDescriptor = new StyleFormatDescriptor(null, property, values, isTextDecoration(property), inlineStyle);
		// Font-weight, font-style and text-decoration carry just their first style format into the
		// result. Other properties carry the whole descriptor.
		if (isFirstStyleProperty(property))
			return new DefaultIterator(styleDescriptor.getFirstStyleFormat());
		else
			return new DefaultIterator(styleDescriptor);
	}

	private DefaultIterator createNameIterator(String tag) {
		return new DefaultIterator(new NameFormatDescriptor(tag).getFirstNameFormat());
	}

	private boolean isTextDecoration(String property) {
		return StringToolkit.stringEquals(property, textDecoration, true);
	}

	private boolean isFirstStyleProperty(String property) {
		return StringToolkit.stringEquals(property, fontWeight, true) || StringToolkit.stringEquals(property, fontStyle, true) || StringToolkit.stringEquals(property, textDecoration, true);
	}
}
