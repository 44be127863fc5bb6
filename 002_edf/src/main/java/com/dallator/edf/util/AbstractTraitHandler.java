package com.dallator.edf.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockFormattingOperation;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.format.AttributeFormat;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.StyleFormat;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.edf.inline.InlineFormattingOperation;
import com.dallator.edf.lists.ListFormattingOperation;
import com.dallator.util.css.CSSToolkit;

import java.util.HashSet;
import java.util.List;

/**
 * AbstractTraitHandler is the base class for editor property handlers.
 * It contains all information about format attributes, formattings, etc.
 * needed for the handlers to get their jobs done.
 * Subclasses can be used to easily implement style properties.
 * The two abstract methods are
 * <ul>
 * <li>createTraitValue(CSSValueImpl): Create a TraitValue from the CSSValueImpl found as the format.
 * <li>setValue(TraitValue): Set a TraitValue as a trait's value. If this is <code>null</code>,
 * the trait has to be undefined
 * </ul>
 */
public abstract class AbstractTraitHandler {

	/**
	 * This constant is returned by the value resolution when the
	 * found format is undefined.
	 */
	public static final CSSValueImpl CSSVALUE_UNDEFINED = new CSSValueImpl("undefined-value");

	/**
	 * Identifier for an unknown element type.
	 */
	public static final short TYPE_UNKNOWN = 0;
	/**
	 * Identifier for blockFragment regions.
	 */
	private static final short TYPE_INLINE = 1;
	/**
	 * Identifier for inlineElement regions.
	 */
	private static final short TYPE_INLINE_ELEMENT = 2;
	/**
	 * Identifier for emptyBlock elements.
	 */
	private static final short TYPE_EMPTY_BLOCK = 3;
	/**
	 * Identifier for paragraph elements.
	 */
	public static final short TYPE_PARAGRAPH = 4;
	/**
	 * Identifier for container elements.
	 */
	public static final short TYPE_CONTAINER = 5;
	/**
	 * Identifier for list elements.
	 */
	private static final short TYPE_LIST = 6;
	/**
	 * Identifier for listItem elements.
	 */
	public static final short TYPE_LIST_ITEM = 7;
	/**
	 * Identifier for table elements.
	 */
	public static final short TYPE_TABLE = 8;
	/**
	 * Identifier for tableRow elements.
	 */
	public static final short TYPE_TABLE_ROW = 9;
	/**
	 * Identifier for tableColumn region.
	 * NOTE: This is not a real region; its element list is built
	 * from the table columns at the caret.
	 */
	public static final short TYPE_TABLE_COLUMN = 10;
	/**
	 * Identifier for tableCell elements.
	 */
	public static final short TYPE_TABLE_CELL = 11;
	/**
	 * Identifier for tableCaption elements.
	 */
	public static final short TYPE_TABLE_CAPTION = 12;

	private CSSOMParser cssParser;

	protected XMLEditorKit editorKit;

	protected short elementType;

	protected ElementList elementsList;

	protected AttributeFormatDescriptor attributeDescriptor;

	protected StyleFormatDescriptor styleDescriptor;

	protected FormattingOperation formatting;

	protected FormatProvider formatProvider;

	protected boolean preferStyle = true;

	/**
	 * Create a new handler with the given descriptors, element type and document.
	 *
	 * @param kit the XMLEditorKit to use
	 * @param attrib the attribute descriptor (or <code>null</code>)
	 * @param style the style descriptor (or <code>null</code>)
	 * @param elementType the element type to handle; can be used to retrieve the according elements
	 */
	public AbstractTraitHandler(
			XMLEditorKit kit, AttributeFormatDescriptor attrib, StyleFormatDescriptor style, short elementType) {
		this.editorKit = kit;
		attributeDescriptor = attrib;
		styleDescriptor = style;
		this.elementType = elementType;
		// Must run after the descriptors, editor kit and element type are set, because it derives
		// the format provider, the formatting operation and the element list from them.
		initFormatting();
	}

	/**
	 * Create a new handler with the given descriptor specifications, element type and document.
	 *
	 * @param kit the XMLEditorKit to use
	 * @param attributeSpec the attribute name to handle (or <code>null</code>)
	 * @param styleSpec the css property name to handle (or <code>null</code>)
	 * @param elementType the element type to handle; can be used to retrieve the according elements
	 */
	public AbstractTraitHandler(XMLEditorKit kit, String attributeSpec, String styleSpec, short elementType) {
		this.editorKit = kit;
		this.elementType = elementType;
		// Descriptors are built before initFormatting so that a subclass sees both descriptors in
		// place once construction ends; a null spec leaves its descriptor null and disables that
		// side.
		initDescriptors(attributeSpec, styleSpec);
		initFormatting();
	}

	/**
	 * Initializes the two descriptors depending on the given two specs.
	 *
	 * @param attributeSpec a string to construct an attribute descriptor from
	 * @param styleSpec a string to construct a style descriptor from
	 */
	private void initDescriptors(String attributeSpec, String styleSpec) {
		if (attributeSpec != null) {
			attributeDescriptor = new AttributeFormatDescriptor(null, attributeSpec, null);
		} else {
			attributeDescriptor = null;
		}
		if (styleSpec != null) {
			styleDescriptor = new StyleFormatDescriptor(styleSpec);
		} else {
			styleDescriptor = null;
		}
	}

	/**
	 * Initializes some of the basic formatting parts needed for this handler according
	 * to the element type.
	 */
	private void initFormatting() {
		// An unlisted type, including TYPE_UNKNOWN, leaves formatProvider and formatting null; any
		// later setValue or remove call then fails on the null formatting unless setFormatting is
		// called first.
		switch (elementType) {
		case TYPE_INLINE :
			formatProvider = editorKit.getInlineToolkit().getFormatProvider();
			formatting = new InlineFormattingOperation(editorKit);
			break;
		case TYPE_INLINE_ELEMENT :
			formatProvider = editorKit.getInlineToolkit().getInlineElementFormatProvider();
			formatting = new ElementFormattingOperation(editorKit);
			break;
		case TYPE_EMPTY_BLOCK :
			formatProvider = editorKit.getBlockToolkit().getEmptyBlockFormatProvider();
			formatting = new ElementFormattingOperation(editorKit);
			break;
		case TYPE_PARAGRAPH :
			formatProvider = editorKit.getBlockToolkit().getParagraphFormatProvider();
			formatting = new BlockFormattingOperation(editorKit);
			break;
		case TYPE_CONTAINER :
			formatProvider = editorKit.getContainerToolkit().getContainerFormatProvider();
			formatting = new BlockFormattingOperation(editorKit);
			break;
		case TYPE_LIST :
			// Lists and list items get no format provider, so lookups for these types pass a null
			// provider to FormatList.getFormat.
			formatProvider = null;
			formatting = new ListFormattingOperation(editorKit);
			break;
		case TYPE_LIST_ITEM :
			formatProvider = null;
			formatting = new ElementFormattingOperation(editorKit);
			break;
		case TYPE_TABLE :
			formatProvider = editorKit.getTableToolkit().getTableFormatProvider();
			formatting = new ElementFormattingOperation(editorKit);
			break;
		case TYPE_TABLE_ROW :
			formatProvider = editorKit.getTableToolkit().getRowFormatProvider();
			formatting = new ElementFormattingOperation(editorKit);
			break;
		case TYPE_TABLE_COLUMN :
			// Columns share the cell format provider because the column element list is made of
			// cells.
			formatProvider = editorKit.getTableToolkit().getCellFormatProvider();
			formatting = new ElementFormattingOperation(editorKit);
			break;
		case TYPE_TABLE_CELL :
			formatProvider = editorKit.getTableToolkit().getCellFormatProvider();
			formatting = new ElementFormattingOperation(editorKit);
			break;
		case TYPE_TABLE_CAPTION :
			formatProvider = editorKit.getTableToolkit().getCaptionFormatProvider();
			formatting = new ElementFormattingOperation(editorKit);
			break;
        default:
            // No action.
		}

		// create elements
		elementsList = createElementList(elementType);

	}

	/**
	 * Create and return a new ElementList mainly containing all elements of the given type.
	 *
	 * @param type the element type; can be one of the TYPE_XXX constants of this class
	 * @return an element list
	 */
	private ElementList createElementList(short type) {

		switch (type) {

		case TYPE_INLINE :
			return new DefaultElementList(editorKit.getInlineToolkit().getBlockFragmentLists());

		case TYPE_INLINE_ELEMENT :
			return new DefaultElementList(editorKit.getInlineToolkit().getInlineElementElementList());

		case TYPE_EMPTY_BLOCK :
			return new DefaultElementList(editorKit.getBlockToolkit().getEmptyBlocks());

		case TYPE_PARAGRAPH :
			return new DefaultElementList(editorKit.getBlockToolkit().getParagraphs());

		case TYPE_CONTAINER :
			return new DefaultElementList(editorKit.getContainerToolkit().getContainers());

		case TYPE_LIST :
			return new DefaultElementList(editorKit.getListToolkit().getLists());

		case TYPE_LIST_ITEM :
			return new DefaultElementList(editorKit.getListToolkit().getListItems());

		case TYPE_TABLE :
			return new DefaultElementList(editorKit.getTableToolkit().getTables());

		case TYPE_TABLE_ROW :
			return new DefaultElementList(editorKit.getTableToolkit().getRows());

		case TYPE_TABLE_COLUMN :
			// Without a caret there is no column to collect, so the list is null and
			// performOperation becomes a no-op.
			if (editorKit.getCaret() == null) {
				return null;
			}
			// The set removes duplicate entries from the caret columns; it stays empty when
			// getColumnsByCaret returns null.
			HashSet set = new HashSet();
			List col = editorKit.getTableToolkit().getColumnsByCaret();
			if (col != null) {
				for (int i = 0; i < col.size(); i++) {
					set.add(col.get(i));
				}
			}
			// The column list borrows the cells' selection descriptor, since its entries are
			// handled like cells.
			return new DefaultElementList(set, editorKit.getTableToolkit().getCells().getSelectionDescriptor());

		case TYPE_TABLE_CELL :
			return new DefaultElementList(editorKit.getTableToolkit().getCells());

		case TYPE_TABLE_CAPTION :
			return new DefaultElementList(editorKit.getTableToolkit().getCaptions());
            
        default:
            return null;
		}

	}

	/**
	 * Return a TraitValue depending on the collected style or attribute format.
	 *
	 * @return a TraitValue or <code>null</code>
	 */
	public TraitValue getValue() {
		// A null resolved value means neither descriptor produced a format or parsing failed;
		// CSSVALUE_UNDEFINED is passed on so subclasses can make an undefined trait value.
		CSSValueImpl value = resolveCSSValue();
		if (value != null) {
			return createTraitValue(value);
		}
		return null;
	}

	/**
	 * Create and return a TraitValue depending on the given CSSValue.
	 *
	 * @param value a CSSValue object (can be CSSVALUE_UNDEFINED)
	 * @return a TraitValue or <code>null</code>
	 */
	protected abstract TraitValue createTraitValue(CSSValueImpl value);

	/**
	 * If there is an attribute format, resolve and return the underlying value.
	 *
	 * @return a CSSValue from one of the Format objects
	 */
	private CSSValueImpl getAttributeCSSValue() {
		AttributeFormat attributeFormat = (AttributeFormat) lookupFormat(attributeDescriptor);
		if (attributeFormat != null) {
			if (attributeFormat.isUndefined()) {
				// Returned by identity; subclasses compare against this constant with == rather
				// than by content.
				return CSSVALUE_UNDEFINED;
			} else if (attributeFormat.isValid()) {
				String attributeValue = attributeFormat.getAttributeValue();
				// A valid format with no value falls through to null, so the other descriptor
				// still gets a chance in resolveCSSValue.
				if (attributeValue != null) {
					return getAttributeValueInternal(attributeValue);
				}
			}
		}
		return null;
	}

	/**
	 * Create and return a CSSValue object depending on the given attribute value.
	 * this is done by parsing the given value. Parsing is controlled by the getCSSValue
	 * methode.
	 * This method is sure to handle the specified Format the right way so that the value
	 * is the current valid one; e.g. if the format is a length value like "20px",
	 * the value may have been entered with a invalid unit, so it has to be converted.
	 * <br>
	 * <i>In fact, this implementation simply delegates to getCSSValue(), so overriding
	 * is not necessary if this is enough for the needings.</i>
	 *
	 * @param value the attribute value to use
	 * @return a CSSValue object or <code>null</code> when parsing failed
	 */
	protected CSSValueImpl getAttributeValueInternal(String value) {
		CSSValueImpl cssvalue = getCSSValue(value);
		if (cssvalue != null) {
			return cssvalue;
		}
		return null;
	}

	/**
	 * If there is a style format, resolve and return the underlying value.
	 *
	 * @return a CSSValue from one of the Format objects
	 */
	private CSSValueImpl getStyleCSSValue() {
		StyleFormat styleFormat = (StyleFormat) lookupFormat(styleDescriptor);
		if (styleFormat != null) {
			if (styleFormat.isUndefined()) {
				return CSSVALUE_UNDEFINED;
			} else if (styleFormat.isValid()) {
				String styleValue = styleFormat.getPropertyValue();
				if (styleValue != null) {
					return getStyleValueInternal(styleValue);
				}
			}
		}
		return null;
	}

	/**
	 * Create and return a CSSValue object depending on the given style value.
	 * this is done by parsing the given value. Parsing is controlled by the getCSSValue
	 * methode.
	 * This method is sure to handle the specified Format the right way so that the value
	 * is the current valid one; e.g. if the format is a length value like "20px",
	 * the value may have been entered with a invalid unit, so it has to be converted.
	 * <br>
	 * <i>In fact, this implementation simply delegates to getCSSValue(), so overriding
	 * is not necessary if this is enough for the needings.</i>
	 *
	 * @param value the style value to use
	 * @return a CSSValue object or <code>null</code> when parsing failed
	 */
	protected CSSValueImpl getStyleValueInternal(String value) {
		CSSValueImpl cssvalue = getCSSValue(value);
		if (cssvalue != null) {
			return cssvalue;
		}
		return null;
	}

	/**
	 * Create and return a CSSValue Object depending on the given (style) value string.
	 *
	 * @param value the string to parse
	 * @return a CSSValueImpl or <code>null</code>
	 */
	protected CSSValueImpl getCSSValue(String value) {
		try {
			CSSOMParser parser = getOrCreateCSSOMParser();
			if (parser == null) {
				return null;
			}
			// Any failure, including a RuntimeException or an Error from the parser, is printed
			// and turned into null, which callers treat as "no value".
			return (CSSValueImpl)parser.parsePropertyValue(CSSToolkit.createInputSource(value));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Return a CSSValueImpl and the performed functionalities depending
	 * on the settings within this instance.
	 * Settings are:
	 * <ul>
	 * <li>styleDescriptor can be null; in that case, only the
	 * attributeDescriptor is used</li>
	 * <li>attributeDescriptor can be null; in that case, only the
	 * styleDescriptor is used</li>
	 * <li>when preferStyle is true, styleDescriptor is first
	 * tested and then, when nothing found, attributeDescriptor,
	 * when preferStyle is false, attributeDescriptor is first tested</li>
	 * </ul>
	 * <br>
	 * Possible combinations:<br>
	 *<table border="1">
	 *<tr><th>styleDesc</th><th>attrDesc</th><th>preferStyle</th><th>resolvedValue</th></tr>
	 *<tr><td><i>set</i></td><td><i>set</i></td><td>true</td>   <td>1) style value / 2) attribute value / 3) <code>null</code></td></tr>
	 *<tr><td><i>set</i></td><td><i>set</i></td><td>false</td>  <td>1) attribute value / 2) style value / 3) <code>null</code></td></tr>
	 *<tr><td><i>set</i></td><td><i>null</i></td><td><i>any</i></td><td>style value / null</td></tr>
	 *<tr><td><i>null</i></td><td><i>set</i></td><td><i>any</i></td><td>attribute value / null</td></tr>
	 *<tr><td><i>null</i></td><td><i>null</i></td><td><i>any</i></td><td><code>null</code></td></tr>
	 *</table>
	 *
	 * @return a CSSValueImpl object or <code>null</code>, depending on the above description
	 */
	private CSSValueImpl resolveCSSValue() {
		CSSValueImpl value = null;
		// With both descriptors set, preferStyle picks the order; with only one set, that one is
		// used whatever preferStyle says. An undefined result is not null, so it stops the
		// fallback.
		if (styleDescriptor != null && (preferStyle || attributeDescriptor == null)) {
			// Style first.
			value = getStyleCSSValue();
			if (value == null) {
				// Attribute if style fails.
				value = getAttributeCSSValue();
			}
		} else if (attributeDescriptor != null && (!preferStyle || styleDescriptor == null)) {
			// Attribute first.
			value = getAttributeCSSValue();
			if (value == null) {
				// Style if attribute fails.
				value = getStyleCSSValue();
			}
		}
		return value;
	}

	/**
	 * Looks up the format for the given format descriptor.
	 *
	 * @param desc the descriptor of the format to look up
	 * @return the format found for the current elements, or <code>null</code>
	 */
	private Format lookupFormat(FormatDescriptor desc) {
		return FormatList.getFormat(elementsList, desc, formatProvider);
	}

	/**
	 * Return the lazily created CSSOMParser of this handler.
	 *
	 * @return a CSSOMParser instance
	 */
	protected CSSOMParser getOrCreateCSSOMParser() {
		if (cssParser == null) {
			cssParser = new CSSOMParser();
		}
		return cssParser;
	}

	/**
	 * Sets the specified TraitValue as the trait's value.
	 * <br>
	 * Null values are interpreted as <b>undefined</b>, which means
	 * that the trait's values are removed.
	 */
	public abstract void setValue(TraitValue val);

	/**
	 * Unsets the attribute value when attribute format is used.
	 */
	protected void removeAttributeValue() {
		if (attributeDescriptor != null) {
			// The empty format of the descriptor marks the value for removal; it is applied
			// through the same operation as a normal set.
			formatting.setFormat(attributeDescriptor.getEmptyFormat());
			performOperation();
		}
	}

	/**
	 * Unsets the style value when style format is used.
	 */
	protected void removeStyleValue() {
		if (styleDescriptor != null) {
			formatting.setFormat(styleDescriptor.getEmptyFormat());
			performOperation();
		}
	}

	protected void performOperation() {
		// A null element list silently skips the edit; the current list is handed to the operation
		// on every call because setElements may have replaced it.
		if (elementsList != null) {
			formatting.setElementList(elementsList);
			formatting.performEditOperation();
		}
	}

	/**
	 * Sets the elements to handle.
	 */
	public void setElements(ElementList elements) {
		this.elementsList = elements;
	}
	
	/**
	 * Updates the elements to handle to the elements found by the current elementsType.
	 */
	public void updateElementsByType() {
		// Rebuilds from the current document state, for example to pick up the columns at a moved
		// caret.
		setElements(createElementList(elementType));
	}

	/**
	 * Returns the current elements which are or will be handled.
	 */
	public ElementList getElements() {
		return elementsList;
	}

	/**
	 * Sets the format provider.
	 */
	public void setFormatProvider(FormatProvider formatProvider) {
		this.formatProvider = formatProvider;
	}

	/**
	 * Returns the format provider.
	 */
	public FormatProvider getFormatProvider() {
		return formatProvider;
	}

	/**
	 * Sets the formatting operation.
	 */
	public void setFormatting(FormattingOperation formatting) {
		this.formatting = formatting;
	}

	/**
	 * Returns the formatting.
	 */
	public FormattingOperation getFormatting() {
		return formatting;
	}

	/**
	 * Set the preferStyle
	 */
	public void setPreferStyle(boolean preStyle) {
		this.preferStyle = preStyle;
	}

	/**
	 * Return the preferStyle
	 */
	public boolean isPreferStyle() {
		return preferStyle;
	}

	public XMLEditorKit getEditorKit() {
		return editorKit;
	}

	/**
	 * Inner class so that each value is tied to the handler instance that made it.
	 */
	protected abstract class TraitValue {
		public abstract boolean isUndefined();
	}

}
