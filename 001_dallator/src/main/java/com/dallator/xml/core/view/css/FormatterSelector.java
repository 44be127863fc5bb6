/*
 * Picks which formatter class lays out a styled box and builds instances of it reflectively.
 * selectFormatterClass routes each box by kind (generated content, anonymous box, or element) and
 * checks box type, display values, replaced-element and multi-column properties, and whether
 * ::before, ::after or ::footnote-marker pseudo-elements produce text. instantiateFormatter then
 * calls the chosen class's one-argument constructor. The shared state is all static: the formatter
 * classes loaded once during class initialization and the immutable pseudo-element matchers used
 * by the predicate helpers.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.dom.DomUtils;
import com.dallator.xml.core.model.style.StyleEngine;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.view.ViewException;

import java.lang.reflect.Constructor;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;

public class FormatterSelector extends AbstractFormatterSelector implements CSSPropertyConstants {
  public static final boolean enabled = true;
  public static final Class defaultClass = null;
	/**
	 * Static finals are initialized in textual order, so each cache field is still null here and
	 * gets assigned now. The cache fields declared at the bottom have no initializers, so these
	 * assignments are not overwritten later. Any class that fails to load aborts initialization of
	 * PseudoRules through classForName.
	 */
	public static final Class blockFormatterClass = (FormatterSelector.blockFormatterCache != null) ? FormatterSelector.blockFormatterCache 	: (FormatterSelector.blockFormatterCache = classForName("com.dallator.xml.core.view.css.InlineFormatter"));
	public static final Class inlineFormatterClass = (FormatterSelector.inlineFormatterCache != null) ? FormatterSelector.inlineFormatterCache 	: (FormatterSelector.inlineFormatterCache = classForName("com.dallator.xml.core.view.css.InlineFormatter"));
	public static final Class emptyFormatterClass = (FormatterSelector.emptyFormatterCache != null) ? FormatterSelector.emptyFormatterCache	: (FormatterSelector.emptyFormatterCache = classForName("com.dallator.xml.core.view.css.InlineFormatter"));
	public static final Class blockContainerFormatterClass = (FormatterSelector.blockContainerFormatterCache != null) ?
			FormatterSelector.blockContainerFormatterCache 	: (FormatterSelector.blockContainerFormatterCache = classForName("com.dallator.xml.core.view.css.BlockFormatter"));
	public static final Class textFormatterClass = (FormatterSelector.textFormatterCache != null) ?
			FormatterSelector.textFormatterCache 	: (FormatterSelector.textFormatterCache = classForName("com.dallator.xml.core.view.css.TextFormatter"));
	public static final Class tableFormatterClass = (FormatterSelector.tableFormatterCache != null) ?
			FormatterSelector.tableFormatterCache 				: (FormatterSelector.tableFormatterCache = classForName("com.dallator.xml.core.view.css.TableFormatter"));
	public static final Class tableRowFormatterClass = (FormatterSelector.tableRowFormatterCache != null) ?
			FormatterSelector.tableRowFormatterCache 			: (FormatterSelector.tableRowFormatterCache = classForName("com.dallator.xml.core.view.css.TableRowFormatter"));
	public static final Class tableRowGroupFormatterClass = (FormatterSelector.tableRowGroupFormatterCache != null) ?
			FormatterSelector.tableRowGroupFormatterCache 	: (FormatterSelector.tableRowGroupFormatterCache = classForName("com.dallator.xml.core.view.css.TableRowGroupFormatter"));
	public static final Class pageBoxFormatterClass = (FormatterSelector.pageBoxFormatterCache != null) ?
			FormatterSelector.pageBoxFormatterCache 			: (FormatterSelector.pageBoxFormatterCache = classForName("com.dallator.xml.core.view.css.BlockFormatter"));
	public static final Class multiColumnFormatterClass = (FormatterSelector.multiColumnFormatterCache != null) ?
			FormatterSelector.multiColumnFormatterCache 		: (FormatterSelector.multiColumnFormatterCache = classForName("com.dallator.xml.core.view.css.BlockFormatter"));
	public static final Class imageFormatterClass = (FormatterSelector.imageFormatterCache != null) ?
			FormatterSelector.imageFormatterCache 				: (FormatterSelector.imageFormatterCache = classForName("com.dallator.xml.formatters.ImageFormatter"));
  public static final Class xhtmlInnerFormatterClass = (FormatterSelector.innerXhtmlFormatterCache!= null) ?
      FormatterSelector.innerXhtmlFormatterCache     : (FormatterSelector.innerXhtmlFormatterCache = classForName("com.dallator.xml.formatters.InnerXHTMLFormatter"));
  public static final Class xhtmlUrlFormatterClass = (FormatterSelector.innerXhtmlUrlFormatterCache!= null) ?
      FormatterSelector.innerXhtmlUrlFormatterCache     : (FormatterSelector.innerXhtmlUrlFormatterCache = classForName("com.dallator.xml.formatters.InnerXHTMLURLFormatter"));
	public static final Class genericFormatterClass = (FormatterSelector.genericFormatterCache != null) ?
			FormatterSelector.genericFormatterCache 		    : (FormatterSelector.genericFormatterCache = classForName("com.dallator.xml.core.view.css.TextFormatter"));
	public static final Class replacedElementFormatterClass = (FormatterSelector.replacedElementFormatterCache != null) ?
			FormatterSelector.replacedElementFormatterCache 	: (FormatterSelector.replacedElementFormatterCache = classForName("com.dallator.xml.core.view.css.PlaceholderFormatter"));
	public static final Class defaultReplacedClass = (FormatterSelector.defaultBoxFormatterCache != null) ?
			FormatterSelector.defaultBoxFormatterCache 	: (FormatterSelector.defaultBoxFormatterCache = classForName("com.dallator.xml.core.view.css.DefaultBoxFormatter"));

  /**
   * Compared case-insensitively against a generated content keyword in
   * selectGeneratedContentClass; "html" and "HTML" select the same formatter.
   */
  public static final String HTML_TYPE = "html";
  public static final String XHTML_TYPE = "xhtml";
  public static final String HTML_URL_TYPE = "htmlurl";
  public static final String XHTML_URL_TYPE = "xhtmlurl";

	/**
	 * Each combination is the key passed to StyleResolver.resolveStyle to get the computed style
	 * of that pseudo-element of a node.
	 */
	public static final PseudoClassCombination beforePseudo = new PseudoClassCombination("before");
	public static final PseudoClassCombination afterPseudo = new PseudoClassCombination("after");
	public static final PseudoClassCombination footnoteMarkerPseudo = new PseudoClassCombination("footnote-marker");

	public static final PseudoElementMatcher beforeMatcher	 = new PseudoElementMatcher(beforePseudo);
	public static final PseudoElementMatcher afterMatcher 	 = new PseudoElementMatcher(afterPseudo);
	/**
	 * The footnote marker counts only under the extra parent float condition in
	 * FloatedPseudoMatcher.isDisplayed; the other two matchers use the plain display check.
	 */
	public static final PseudoElementMatcher footnoteMatcher = new FloatedPseudoMatcher(footnoteMarkerPseudo);
	/**
	 * Iterated in this order by hasPseudoContent and hasBlockPseudoElement, which return at the
	 * first match.
	 */
	static final PseudoElementMatcher[] allMatchers = { beforeMatcher, afterMatcher, footnoteMatcher };
	static PseudoElementMatcher[] footnoteBeforeMatchers = { footnoteMatcher, beforeMatcher };
	static PseudoElementMatcher[] afterMatchers = { afterMatcher };


	/**
	 * A null class, a missing constructor, or any Throwable thrown while constructing (including
	 * from the constructor body) is swallowed, and a DefaultBoxFormatter built from the same style
	 * is returned instead. The result is therefore never null.
	 */
	public BoxFormatter instantiateFormatter(ComputedStyle style, Class formatterClass) {
		try {
			if (formatterClass != null) {
				// The constructor takes the style, declared as ComputedStyle or as BoxView; a
				// formatter class without such a constructor silently falls back to
				// DefaultBoxFormatter.
				return (BoxFormatter)formatterConstructor(formatterClass).newInstance(style);
			}
    }
    catch(Throwable ex) {}
		return new DefaultBoxFormatter(style);
	}

	public Class selectFormatterClass(final ComputedStyle style) {
		// Generated content is checked before anonymity, so a box that is both is routed to
		// selectGeneratedContentClass.
		return style.isGeneratedContent() ? selectGeneratedContentClass(style) : (style.isAnonymous() ? selectAnonymousFormatterClass(style) : selectElementFormatterClass(style));
	}

	
	private Class selectElementFormatterClass(final ComputedStyle style) {
		// Page boxes win over every other property, including replaced-element and multi-column
		// settings.
		if(style.isPageBox()) {
			return pageBoxFormatterClass;    
		}
		final Node node = style.getNodeOrAnonymousNode();
		final ComputedCSSStyleDeclaration declaration = style.getComputedStyle();
		StyleEngine selector = style.getViewRoot().getCSSStyledDocument();
		// The replaced-element property is honoured only when the formatter is forced or the node
		// has no pseudo content; otherwise generated content keeps normal formatting.
		if (style.hasForcedFormatter() || !hasPseudoContent(selector, node)) {
			Class replaced = replacedClassFor(declaration);
			if (replaced != null) {
				return replaced;
			}
		}
		if (isMultiColumn(style)) {
      return multiColumnFormatterClass;
    }
		short boxType = style.displayValue;		
    // A box type of 0 is treated exactly like CSS_INLINE, so both take the case CSS_INLINE branch.
    if (boxType == CSS_UNKNOWN_NUM) {
      boxType = CSS_INLINE;
    }
    switch(boxType) {
			case CSS_INLINE: {
        if (DomUtils.isTextOrCDATA(node)) {
          return textFormatterClass;
        }        
        // The parent check guards the cast: only a non-view-root parent is read as a style. A box
        // whose parent has box type 79 or 80 gets the table formatter even though its own type is
        // 74.
        if ((style.canHoldInlines()) && (!style.parent.isViewRoot())) {
          short pb = ((ComputedStyle)style.parent).displayValue;
          if (pb == CSS_TABLE || pb == CSS_INLINE_TABLE) {
            return tableFormatterClass;
          }
        }
				break;
			}
			case CSS_TABLE:
			case CSS_INLINE_TABLE: {
				// The table formatter stacks the captions of the table above its rows.
				return tableFormatterClass;
      }
      case CSS_INLINE_BLOCK:
      case CSS_TABLE_CELL: {
      	return blockContainerFormatterClass;
			}
      case CSS_TABLE_ROW:
        return tableRowFormatterClass;
      case CSS_TABLE_HEADER_GROUP:
      case CSS_TABLE_FOOTER_GROUP:
      case CSS_TABLE_ROW_GROUP:
        return tableRowGroupFormatterClass;
      default:
        // other values are handled below
        break;
		}			
        
		// Reached for case CSS_INLINE and unlisted box types. A block box with block-level pseudo content,
		// or with block-level descendants, gets a block container. Inline boxes are split by
		// pseudo content, then by child content. Every other box gets the block formatter.
		return (style.isBlock() && hasBlockLevelPseudo(selector, node)) ? blockContainerFormatterClass : 
				(style.isInline() ? (hasPseudoContent(selector, node) ? inlineFormatterClass :
																											 (node.hasChildNodes() ? selectTextContentClass(style, node)		: emptyFormatterClass)) : blockFormatterClass);
	}

	// Element children or non-collapsible text children need an inline formatter; the text itself is shown by the text boxes of the text nodes.
	private Class selectTextContentClass(final ComputedStyle style, final Node node) {
		// Element children are checked in a first full pass, so an element anywhere selects the
		// inline formatter even if text comes before it.
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				return inlineFormatterClass;
			} 
		}
		int textCount = 0;
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Collapsible text is ignored. Example: children "a", a collapsible whitespace node,
			// then "b" give a second non-collapsible text at "b", so the inline formatter is
			// chosen; only "a" gives it too, and only whitespace gives the empty formatter.
			if (DomUtils.isTextOrCDATA(child) && !style.viewRoot.getWhiteSpaceManager().isCollapsible(child)) {
				if (textCount != 0) {
					return inlineFormatterClass;
				}
				textCount = 1;
			} 
		}
		return textCount != 0 ? inlineFormatterClass : emptyFormatterClass;
	}

	private Class selectAnonymousFormatterClass(final ComputedStyle style) {
		// Logs rather than throws, so a misrouted call still yields a usable formatter.
		if (!style.isAnonymous()) {
			style.logException(new ViewException("createForAnonymous() called for non-anonymous box. Returning EmptyFormatter."));
			return emptyFormatterClass;
		}
		
		// The order of these checks decides the result: column boxes, then inline text, then table
		// parts, then anonymous content, then the kinds of the child boxes.
		if(style.isColumnBox()) {
      return blockContainerFormatterClass;
		}
		
		if (style.node != null && style.isInline() && DomUtils.isTextOrCDATA(style.node)) {
			return textFormatterClass;
		}
		if (style.isTableRow()) {
			return tableRowFormatterClass;
		}
		if (style.isTableRowGroup()) {
			return tableRowGroupFormatterClass;
		}
		// Box types 79 and 80 need a block container only when the anonymous box has anonymous
		// content; otherwise they go on to the child checks.
		if (style.hasAnonymousContent() && 
				(style.displayValue == CSS_TABLE ||
				style.displayValue == CSS_INLINE_TABLE ||
				hasBlockLevelPseudo(style.viewRoot.getCSSStyledDocument(), style.node))) {
			return blockContainerFormatterClass;
		}
		final BoxView child = style.getFirstChild();
		if (child != null) {
			// Only the first child is asked whether it requires a table. All siblings from it
			// onward are scanned for a block box.
			if (child.requiresTable()) {
				return tableFormatterClass;
			}
			for (BoxView box = child; box!= null; box = box.getNextSibling()) {
				if (box.isBlock()) {
					return blockContainerFormatterClass;
				}
			}
		}
		return style.isInline() ? inlineFormatterClass : blockFormatterClass;
	}

	public Class selectGeneratedContentClass(final ComputedStyle style) {
		// Footnote markers are marker text. Any non-inline generated box uses the block formatter
		// without looking at its content value.
		if (style.isDOMGeneratedFootnoteMarkerPseudoElement()) {
			return MarkerFormatter.class;
		}
		if (!style.isInline()) {
			return blockFormatterClass;
		}
		// A generated-content style is assumed to be a ContentBox; its contentValue caches the
		// single content fragment so later calls skip splitting the content property.
		CSSValueImpl value = ((ContentBox)style).contentValue;
		if (value == null) {
			CSSValueImpl[] values = contentFragments(style.getComputedValue("content"));
			// Content with several fragments is not cached, so it is re-split on every call; the
			// generic formatter shows the text of all fragments.
			if (values.length > 1) {
				return genericFormatterClass;
			}
			((ContentBox)style).contentValue = value = values[0];
		}
		if (value.isURI()) {
			return imageFormatterClass;
		}
		// Only values with primitive type 32767 are compared with the four keywords; any other
		// value, including a plain string, falls to the generic formatter.
		if (value.getPrimitiveType() == CSSValueImpl.CSS_FUNCTION) {
      if(value.getStringValue().equalsIgnoreCase(HTML_TYPE) || value.getStringValue().equalsIgnoreCase(XHTML_TYPE)) {
        return xhtmlInnerFormatterClass;  
      }
      if(value.getStringValue().equalsIgnoreCase(HTML_URL_TYPE) || value.getStringValue().equalsIgnoreCase(XHTML_URL_TYPE)) {
        return xhtmlUrlFormatterClass;  
      }
		}
		return  genericFormatterClass;
	}


	private final static Class replacedClassFor(final ComputedCSSStyleDeclaration declaration) {
		// The cast assumes this declaration is stored as a NonOMProperty. A missing property or
		// the numeric value 1 means no replaced element.
		NonOMProperty prop = (NonOMProperty)declaration.getPropertyDeclarationSimple("-ro-replacedelement");		
		if ((prop == null) || (prop.isNumericalStringValue(CSS_NONE_NUM))) {
			return null;
		}
		String className = prop.getValue().getStringValue();
		// A named class must load and be assignable to replacedElementFormatterClass to be
		// returned. A missing or incompatible class still yields defaultReplacedClass rather than
		// null, so hasReplacedElement stays true for any non-empty name.
		if (className.length() > 0) {
			try {
				Class formatterClass = Class.forName(className);
				if (replacedElementFormatterClass.isAssignableFrom(formatterClass)) {
					return formatterClass;
        }
      }
			catch(ClassNotFoundException ex) {}
			return defaultReplacedClass;
    }
		return null;
  }

  public static final boolean hasReplacedElement(final ComputedCSSStyleDeclaration declaration) {
		return replacedClassFor(declaration) != null;
	}

	static final boolean hasBlockLevelPseudo(final StyleEngine selector, final Node node) {
		// Null and non-element nodes are never block-level. For an element, its own
		// pseudo-elements are checked before its children, and children only when there are any.
		return (node == null) || (node.getNodeType() != Node.ELEMENT_NODE) ? false : (hasBlockPseudoElement(selector, node) || (node.hasChildNodes() && hasBlockChild(selector, node)));
	}
	private static final boolean hasBlockChild(final StyleEngine selector, final Node node) {
		// The cheap direct check on every element child runs before the recursive pass, which
		// walks the whole subtree through hasBlockLevelPseudo and can cost time on deep documents.
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && isBlockLevel(selector.getComputedStyle2(child))) {
				return true;
      }
    }
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (hasBlockLevelPseudo(selector, child)) {
				return true;
      }
    }
		return false;
	}
	private static boolean hasBlockPseudoElement(final StyleEngine selector, final Node node) {
		// A pseudo-element counts only when it both produces text and has a block-level display;
		// block display with no generated text is ignored.
		for (int i = 0, length = allMatchers.length; i < length; i++) {
			final PseudoElementMatcher matcher = allMatchers[i];
			ComputedCSSStyleDeclaration declaration = matcher.computeStyle(selector, node);
			if (matcher.hasPseudoContent(declaration) && isBlockLevel(declaration)) {
				return true;
      }
    }
		return false;
  }
	private static boolean isBlockLevel(final ComputedCSSStyleDeclaration declaration) {
		short display = declaration.getPropertyDeclarationSimple("display").getNumericalStringValue();
		// Because && binds tighter than ||, the float and position conditions apply only to
		// display values 75, 79 and 76. Values 88, 84, 81, 82, 83 and 87 are block-level even when
		// floated or positioned; 75 with a floated value is not.
		return ((display == CSS_TABLE_CAPTION)
						|| (display == CSS_TABLE_ROW_GROUP)
						|| (display == CSS_TABLE_HEADER_GROUP)
						|| (display == CSS_TABLE_FOOTER_GROUP)
						|| (display == CSS_TABLE_ROW)
						|| (display == CSS_TABLE_CELL)
						|| ((display == CSS_BLOCK) || (display == CSS_TABLE) || (display == CSS_LIST_ITEM))
						&& !isFloated(declaration.getPropertyDeclarationSimple("float").getNumericalStringValue())
						&& isNotAbsolute(declaration.getPropertyDeclarationSimple("position").getNumericalStringValue()));
	}

	private final static boolean isNotAbsolute(final short position) {
		// Positions 33 and 148 take a pseudo-element out of block-level treatment.
		return ((position != CSS_FIXED) && (position != CSS_ABSOLUTE));
	}


	private static final boolean matchesBlockPseudo(final PseudoElementMatcher matcher, final StyleEngine selector, final Node node) {
		final ComputedCSSStyleDeclaration declaration = matcher.computeStyle(selector, node);
		// Only display value 74 counts here, unlike isBlockLevel, which accepts a whole set of
		// values.
		return declaration.getPropertyDeclarationSimple("display").isNumericalStringValue(CSS_INLINE) && matcher.hasPseudoContent(declaration);
	}


	static final boolean hasGeneratedText(final ComputedCSSStyleDeclaration declaration) {
		// Text from a list value or from an unrecognised primitive type also counts, because
		// appendContentText adds text for those too.
		return getGeneratedText(declaration).length() > 0;
	}
	static final String getGeneratedText(final ComputedCSSStyleDeclaration declaration) {
		CharSequence result = appendContentText(declaration.getPropertyDeclarationSimple("content").getValue(), null);
		// A content value that appends nothing gives the empty string, never null.
		return result != null ? result.toString() : "";
	}

	/**
	 * Walks the content value recursively and returns the accumulated text, or null when nothing
	 * was appended. Example: a list holding strings "a" and "b" returns the String "a" after the
	 * first item, then a new StringBuffer "ab" after the second.
	 */
	private static CharSequence appendContentText(final CSSValueImpl value, CharSequence result) {
		String string = null;
		switch(value.getPrimitiveType()) {
       default : {
	        // A value of CSS value type 2 is a list whose items are appended in order; any other
	        // value of an unlisted primitive type appends "X", so it still makes the generated
	        // text non-empty.
	        if (value.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
		        for (int i = 0, length = value.getLength(); i < length; i++) {
                result = appendContentText((CSSValueImpl)value.item(i), result);
            }
      	} else {
      		        string = "X";
        }
      }
	    break;
			case CSSPrimitiveValue.CSS_STRING : {
			  	string = value.getStringValue();
		  }
		  break;
		  case CSSPrimitiveValue.CSS_IDENT : {
		  	// Type 21 values add their string unless they carry the numeric value 1, which adds
		  	// nothing.
		  	if (!value.isNumericalStringValue(CSS_NONE_NUM)) {
		  		string = value.getStringValue();
        }
      }
    }
		if (string != null) {
			if (result == null) {	
				result = string;
			} else {
				StringBuffer buf;
				// Once the result is a StringBuffer it is appended in place, so deep recursion
				// builds one buffer instead of copying per item.
				if (result instanceof StringBuffer) {
					buf = (StringBuffer)result;
        } else {
        	result = buf = new StringBuffer(result.toString());
        }
				buf.append(string);
      }
  	}
		return result;
  }


	/**
	 * True if any of the three pseudo-elements of the node produces text, whatever its display
	 * type.
	 */
	public static final boolean hasPseudoContent(final StyleEngine selector, final Node node) {
		for (int i = 0, length = allMatchers.length; i < length; i++) {
			if (allMatchers[i].matchesPseudoNode(selector, node)) {
				return true;
      }
    }
		return false;
  }

	public static final boolean hasBeforeContent(final StyleEngine selector, final Node node) {	
		return beforeMatcher.matchesPseudoNode(selector, node);
  }
	public static final boolean hasBeforeBlock(final StyleEngine selector, final Node node) {	
		return matchesBlockPseudo(beforeMatcher, selector, node);
	}
	public static final boolean hasFootnoteBlock(final StyleEngine selector, final Node node) {
		return matchesBlockPseudo(footnoteMatcher, selector, node);
	}
	public static final boolean hasAfterContent(final StyleEngine selector, final Node node) {
		return afterMatcher.matchesPseudoNode(selector, node);
  }
	public static final boolean hasAfterBlock(final StyleEngine selector, final Node node) {
		return matchesBlockPseudo(afterMatcher, selector, node);
  }

	/**
	 * Looks only at direct children; each child's computed style is asked whether its display is
	 * 88.
	 */
	static final boolean hasTableCaptionChild(final StyleEngine selector, final Node node) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (isTableCaptionNode(selector, child)) {
				return true;
		  }
    }
		return false;
	}
	private final static boolean isTableCaptionNode(final StyleEngine selector, final Node node) {
		return selector.getComputedStyle2(node).getPropertyDeclarationSimple("display").isNumericalStringValue(CSS_TABLE_CAPTION);
  }

	
	/**
	 * Either column property counts when it is set to a value other than its initial "auto" (an
	 * identifier): a column count number or a column width length. The box must also have content
	 * that columns can hold.
	 */
	private static final boolean isMultiColumn(final ComputedStyle style) {
	  final ComputedCSSStyleDeclaration declaration = style.getComputedStyle();
	  return (isColumnValue((CSSValueImpl)declaration.getPropertyCSSValue("-ro-column-count"))
	      || isColumnValue((CSSValueImpl)declaration.getPropertyCSSValue("-ro-column-width")))
	      && hasColumnContent(style);
  }
	private static boolean isColumnValue(final CSSValueImpl value) {
		return value != null && value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE
		    && value.getPrimitiveType() != CSSPrimitiveValue.CSS_IDENT;
	}
	private final static boolean hasColumnContent(final BoxView box) {		
		// The box must be a BoxView with a node that has children. It must then be a block other
		// than box type 79, a table cell, or box type 78; the casts to ComputedStyle rely on isBoxView being
		// true.
		return (box.isBoxView() && (box.getNode() != null) && box.getNode().hasChildNodes() && 
					 ((((ComputedStyle)box).isBlock() && ((ComputedStyle)box).displayValue != CSS_TABLE) || ((ComputedStyle)box).isTableCell() || ((ComputedStyle)box).displayValue == CSS_INLINE_BLOCK));
	}


	/**
	 * Restricts the footnote marker to elements whose own computed float is the value 217.
	 */
	static final class FloatedPseudoMatcher extends PseudoElementMatcher {
		FloatedPseudoMatcher(final PseudoClassCombination pseudo) {
      super(pseudo);
    }
		boolean isDisplayed(final ComputedCSSStyleDeclaration declaration) {
			final ComputedCSSStyleDeclaration parent = declaration.getParentComputedStyle();
			// With no parent computed style the marker is never displayed, whatever its own
			// display is.
			return (parent != null) && parent.getPropertyDeclarationSimple("float").getValue().isNumericalStringValue(CSS_FOOTNOTE_NUM) ? super.isDisplayed(declaration) : false;
    }
  }

	static class PseudoElementMatcher {
		private final PseudoClassCombination combination;
		PseudoElementMatcher(final PseudoClassCombination combination) {
      this.combination = combination;
    }
		public final PseudoClassCombination getCombination() {
      return combination;
    }
		boolean isDisplayed(final ComputedCSSStyleDeclaration declaration) {
			// Only display value 1 hides a pseudo-element; every other display value, including
			// floated or positioned ones, counts as displayed.
			return !declaration.getPropertyDeclarationSimple("display").getValue().isNumericalStringValue(CSS_NONE_NUM);
    }
		final String getPseudoContent(final ComputedCSSStyleDeclaration declaration) {
			return isDisplayed(declaration) ? getGeneratedText(declaration) : "";
    }
		final boolean hasPseudoContent(final ComputedCSSStyleDeclaration declaration) {
			return getPseudoContent(declaration).length() > 0;
    }
		/**
		 * Resolves the pseudo-element's computed style from the host node and this matcher's
		 * combination; StyleEngine callers pass themselves as the resolver.
		 */
		final ComputedCSSStyleDeclaration computeStyle(final StyleResolver resolver, final Node node) {
			return resolver.resolveStyle(node, getCombination());
    }
		final boolean matchesPseudoNode(final StyleResolver resolver, final Node node) {
			return hasPseudoContent(computeStyle(resolver, node));
    }
  }


	private static Class classForName(String name) {
		try {
			return Class.forName(name);
		}
		catch(ClassNotFoundException ex) {
			// The missing class is kept as the cause. Since NoClassDefFoundError is an Error, it
			// propagates unwrapped out of the static initializers above.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
    }
  }

  /**
   * The constructor parameter type of the formatter classes of the renderer; the replaced element
   * formatters declare their parameter as BoxView.
   */
  private static final Class[] boxConstructorParams = { (FormatterSelector.computedStyleCache != null) ? FormatterSelector.computedStyleCache : (FormatterSelector.computedStyleCache = classForName("com.dallator.xml.core.view.css.ComputedStyle")) };

  private static Constructor formatterConstructor(final Class formatterClass) throws NoSuchMethodException {
    try {
      return formatterClass.getConstructor(boxConstructorParams);
    } catch (NoSuchMethodException ex) {
      return formatterClass.getConstructor(new Class[] {BoxView.class});
    }
  }

  /**
   * The items of a content value list, or the value itself.
   */
  private static CSSValueImpl[] contentFragments(final CSSValueImpl value) {
    if (value != null && value.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
      final CSSValueImpl[] result = new CSSValueImpl[value.getLength()];
      for (int i = 0; i < result.length; i++) {
        result[i] = (CSSValueImpl) value.item(i);
      }
      return result;
    }
    return new CSSValueImpl[] {value};
  }

  private static boolean isFloated(final short floatValue) {
    return floatValue == CSS_LEFT_NUM || floatValue == CSS_RIGHT_NUM;
  }

  /**
   * True for the inline-level display values inline, inline-block and inline-table.
   */
  public static boolean isInlineLevel(final ComputedCSSStyleDeclaration declaration) {
    final short display = declaration.getPropertyDeclarationSimple("display").getNumericalStringValue();
    return display == CSS_INLINE || display == CSS_INLINE_BLOCK || display == CSS_INLINE_TABLE;
  }

  /**
   * Written once by the static initializers above and read there only.
   */
  static Class blockFormatterCache;
  static Class inlineFormatterCache;
  static Class emptyFormatterCache;
  static Class blockContainerFormatterCache;
  static Class textFormatterCache;
  static Class tableFormatterCache;
  static Class tableRowFormatterCache;
  static Class tableRowGroupFormatterCache;
  static Class pageBoxFormatterCache;
  static Class multiColumnFormatterCache;
  static Class imageFormatterCache;
  static Class innerXhtmlFormatterCache;
  static Class innerXhtmlUrlFormatterCache;
  static Class genericFormatterCache;
  static Class replacedElementFormatterCache;
  static Class defaultBoxFormatterCache;
  static Class computedStyleCache;
}
