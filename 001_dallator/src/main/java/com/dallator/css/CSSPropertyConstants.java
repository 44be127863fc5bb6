/*
 * Collects the exact text of CSS property names and page-margin box names, plus a numbering of CSS
 * keyword values as short codes. As interface fields they are implicitly public static final
 * compile-time constants, so implementing classes and static imports use them directly, and their
 * values are inlined into any code that reads them; a changed value only reaches callers that are
 * recompiled. The short codes run without gaps from -2 to 237, and several START_VALUE/END_VALUE
 * pairs mark sub-ranges so a keyword group can be tested with two comparisons. The order and
 * continuity of the numbers are therefore part of the contract.
 */
package com.dallator.css;

/**
 * Constants for CSS properties.
 */
public interface CSSPropertyConstants {

  // pre-defined string values for CSS property names
  String CSS_BACKGROUND                = "background";
  String CSS_BACKGROUND_ATTACHMENT     = "background-attachment";
  String CSS_BACKGROUND_COLOR          = "background-color";
  String CSS_BACKGROUND_IMAGE          = "background-image";
  String CSS_BACKGROUND_POSITION       = "background-position";
  String CSS_BACKGROUND_REPEAT         = "background-repeat";
  /**
   * Each box side has a shorthand followed by its color, style and width longhands, in the order
   * top, right, bottom, left, after the overall border, border-color, border-style and
   * border-width names.
   */
  String CSS_BORDER                    = "border";
  String CSS_BORDER_COLLAPSE           = "border-collapse";
  String CSS_BORDER_COLOR              = "border-color";
  String CSS_BORDER_SPACING            = "border-spacing";
  String CSS_BORDER_STYLE              = "border-style";
  String CSS_BORDER_WIDTH              = "border-width";
  String CSS_BORDER_TOP                = "border-top";
  String CSS_BORDER_TOP_COLOR          = "border-top-color";
  String CSS_BORDER_TOP_STYLE          = "border-top-style";
  String CSS_BORDER_TOP_WIDTH          = "border-top-width";
  String CSS_BORDER_RIGHT              = "border-right";
  String CSS_BORDER_RIGHT_COLOR        = "border-right-color";
  String CSS_BORDER_RIGHT_STYLE        = "border-right-style";
  String CSS_BORDER_RIGHT_WIDTH        = "border-right-width";
  String CSS_BORDER_BOTTOM             = "border-bottom";
  String CSS_BORDER_BOTTOM_COLOR       = "border-bottom-color";
  String CSS_BORDER_BOTTOM_STYLE       = "border-bottom-style";
  String CSS_BORDER_BOTTOM_WIDTH       = "border-bottom-width";
  String CSS_BORDER_LEFT               = "border-left";
  String CSS_BORDER_LEFT_COLOR         = "border-left-color";
  String CSS_BORDER_LEFT_STYLE         = "border-left-style";
  String CSS_BORDER_LEFT_WIDTH         = "border-left-width";
  /**
   * The text "bottom" here, like "top" in CSS_TOP, equals the page-margin names CSS_AT_BOTTOM and
   * CSS_AT_TOP, so a lookup by string alone cannot tell a box-offset property from a margin box;
   * the context of the lookup has to.
   */
  String CSS_BOTTOM                    = "bottom";
  String CSS_CAPTION_SIDE              = "caption-side";
  String CSS_CLEAR                     = "clear";
  String CSS_CLIP                      = "clip";
  String CSS_COLOR                     = "color";
  String CSS_CONTENT                   = "content";
  String CSS_COUNTER_INCREMENT         = "counter-increment";
  String CSS_COUNTER_RESET             = "counter-reset";
  String CSS_CURSOR                    = "cursor";
  String CSS_DIRECTION                 = "direction";
  String CSS_DISPLAY                   = "display";
  String CSS_EMPTY_CELLS               = "empty-cells";
  String CSS_FLOAT                     = "float";
  String CSS_FONT                      = "font";
  String CSS_FONT_FAMILY               = "font-family";
  String CSS_FONT_SIZE                 = "font-size";
  String CSS_FONT_STYLE                = "font-style";
  String CSS_FONT_VARIANT              = "font-variant";
  String CSS_FONT_WEIGHT               = "font-weight";
  String CSS_HEIGHT                    = "height";
  String CSS_LEFT                      = "left";
  String CSS_LETTER_SPACING            = "letter-spacing";
  String CSS_LINE_HEIGHT               = "line-height";
  String CSS_LIST_STYLE                = "list-style";
  String CSS_LIST_STYLE_IMAGE          = "list-style-image";
  String CSS_LIST_STYLE_POSITION       = "list-style-position";
  String CSS_LIST_STYLE_TYPE           = "list-style-type";
  /**
   * The margin longhands are listed right, left, top, bottom, unlike the padding group; the order
   * of string constants has no effect because each is used by name.
   */
  String CSS_MARGIN                    = "margin";
  String CSS_MARGIN_RIGHT              = "margin-right";
  String CSS_MARGIN_LEFT               = "margin-left";
  String CSS_MARGIN_TOP                = "margin-top";
  String CSS_MARGIN_BOTTOM             = "margin-bottom";
  String CSS_MAX_HEIGHT                = "max-height";
  String CSS_MAX_WIDTH                 = "max-width";
  String CSS_MIN_HEIGHT                = "min-height";
  String CSS_MIN_WIDTH                 = "min-width";
  String CSS_ORPHANS                   = "orphans";
  String CSS_OUTLINE                   = "outline";
  String CSS_OUTLINE_COLOR             = "outline-color";
  String CSS_OUTLINE_STYLE             = "outline-style";
  String CSS_OUTLINE_WIDTH             = "outline-width";
  String CSS_OVERFLOW                  = "overflow";
  String CSS_PADDING                   = "padding";
  String CSS_PADDING_TOP               = "padding-top";
  String CSS_PADDING_RIGHT             = "padding-right";
  String CSS_PADDING_BOTTOM            = "padding-bottom";
  String CSS_PADDING_LEFT              = "padding-left";
  String CSS_PAGE_BREAK_AFTER          = "page-break-after";
  String CSS_PAGE_BREAK_BEFORE         = "page-break-before";
  String CSS_PAGE_BREAK_INSIDE         = "page-break-inside";
  String CSS_POSITION                  = "position";
  String CSS_QUOTES                    = "quotes";
  String CSS_RIGHT                     = "right";
  String CSS_TABLE_LAYOUT              = "table-layout";
  String CSS_TEXT_ALIGN                = "text-align";
  String CSS_TEXT_DECORATION           = "text-decoration";
  String CSS_TEXT_INDENT               = "text-indent";
  String CSS_TEXT_TRANSFORM            = "text-transform";
  String CSS_TOP                       = "top";
  String CSS_UNICODE_BIDI              = "unicode-bidi";
  String CSS_VERTICAL_ALIGN            = "vertical-align";
  String CSS_VISIBILITY                = "visibility";
  String CSS_WHITE_SPACE               = "white-space";
  String CSS_WIDOWS                    = "widows";
  String CSS_WIDTH                     = "width";
  String CSS_WORD_SPACING              = "word-spacing";
  String CSS_Z_INDEX                   = "z-index";
  String CSS_BACKGROUND_SIZE           = "background-size";
  String CSS_BORDER_RADIUS             = "border-radius";
  String CSS_BORDER_TOP_RIGHT_RADIUS   = "border-top-right-radius";
  String CSS_BORDER_BOTTOM_RIGHT_RADIUS= "border-bottom-right-radius";
  String CSS_BORDER_BOTTOM_LEFT_RADIUS = "border-bottom-left-radius";
  String CSS_BORDER_TOP_LEFT_RADIUS    = "border-top-left-radius";
  /**
   * The hyphens and hyphenate-* names are separate properties; CSS_HYPHEN further down is a
   * numeric code in the list-item glyph range, despite the similar name.
   */
  String CSS_HYPHENS                   = "hyphens";
  String CSS_HYPHENATE_RESOURCE        = "hyphenate-resource";
  String CSS_HYPHENATE_BEFORE          = "hyphenate-before";
  String CSS_HYPHENATE_AFTER           = "hyphenate-after";
  String CSS_HYPHENATE_CHARACTER       = "hyphenate-character";
  /**
   * CSS_SIZE names the property, while the paper and orientation keywords it can carry are
   * numbered from CSS_A10 to CSS_LANDSCAPE below.
   */
  String CSS_PAGE                      = "page";
  String CSS_SIZE                      = "size";
  String CSS_STRING_SET                = "string-set";
  String CSS_WORD_WRAP                 = "word-wrap";

  // pre-defined string values for page margin names
  String CSS_AT_TOP                    = "top";
  /**
   * The margin-box names carry no leading at-sign, only the bare box name; their numeric codes are
   * CSS_AT_TOP_NUM through CSS_AT_BOTTOM_RIGHT_CORNER_NUM at the end.
   */
  String CSS_AT_BOTTOM                 = "bottom";
  String CSS_AT_TOP_LEFT               = "top-left";
  String CSS_AT_TOP_LEFT_CORNER        = "top-left-corner";
  String CSS_AT_TOP_CENTER             = "top-center";
  String CSS_AT_TOP_RIGHT              = "top-right";
  String CSS_AT_TOP_RIGHT_CORNER       = "top-right-corner";
  String CSS_AT_LEFT_TOP               = "left-top";
  String CSS_AT_LEFT_MIDDLE            = "left-middle";
  String CSS_AT_LEFT_BOTTOM            = "left-bottom";
  String CSS_AT_RIGHT_TOP              = "right-top";
  String CSS_AT_RIGHT_MIDDLE           = "right-middle";
  String CSS_AT_RIGHT_BOTTOM           = "right-bottom";
  String CSS_AT_BOTTOM_LEFT            = "bottom-left";
  String CSS_AT_BOTTOM_LEFT_CORNER     = "bottom-left-corner";
  String CSS_AT_BOTTOM_CENTER          = "bottom-center";
  String CSS_AT_BOTTOM_RIGHT           = "bottom-right";
  String CSS_AT_BOTTOM_RIGHT_CORNER    = "bottom-right-corner";

  // numeric values for CSS value names
  short CSS_LIST_TYPE = -2;
  /**
   * Zero and the negative codes are markers, not keywords, so a test such as value >
   * CSS_UNKNOWN_NUM accepts exactly the keyword codes from 1 upward; CSS_LIST_TYPE at -2 sits
   * below CSS_INVALID and fails it too.
   */
  short CSS_INVALID   = -1;
  short CSS_UNKNOWN_NUM = 0;
  /**
   * none, auto and inherit take the first positive codes 1 to 3, with normal, true and false at 4
   * to 6; none of these six lies inside any START/END range below, since the lowest range begins
   * at 7.
   */
  short CSS_NONE_NUM  = 1;
  short CSS_AUTO_NUM  = 2;
  short CSS_INHERIT_NUM  = 3;
  short CSS_NORMAL    = 4;
  short CSS_TRUE      = 5;
  short CSS_FALSE     = 6;

  /**
   * The eighteen named colors run from 7 to 24, and gray and grey are distinct codes, 11 and 12.
   */
  short CSS_AQUA      = 7;
  short CSS_BLACK     = 8;
  short CSS_BLUE      = 9;
  short CSS_FUCHSIA   = 10;
  short CSS_GRAY      = 11;
  short CSS_GREY      = 12;
  short CSS_GREEN     = 13;
  short CSS_LIME      = 14;
  short CSS_MAROON    = 15;
  short CSS_NAVY      = 16;
  short CSS_OLIVE     = 17;
  short CSS_ORANGE    = 18;
  short CSS_PURPLE    = 19;
  short CSS_RED       = 20;
  short CSS_SILVER    = 21;
  short CSS_TEAL      = 22;
  short CSS_WHITE     = 23;
  short CSS_YELLOW    = 24;
  /**
   * A value v is a named color when COLOR_NAMES_START_VALUE <= v <= COLOR_NAMES_END_VALUE, that is
   * 7 <= v <= 24; CSS_TRANSPARENT (25) and CSS_INVERT (26) lie just past the end and fail that
   * test.
   */
  short COLOR_NAMES_START_VALUE = CSS_AQUA;
  short COLOR_NAMES_END_VALUE = CSS_YELLOW;
  short CSS_TRANSPARENT = 25;
  short CSS_INVERT    = 26;

  /**
   * The _NUM suffix keeps these codes apart from the string constants of the same name, so CSS_TOP
   * is the text "top" while CSS_TOP_NUM is 27.
   */
  short CSS_TOP_NUM   = 27;
  short CSS_RIGHT_NUM = 28;
  short CSS_BOTTOM_NUM= 29;
  short CSS_LEFT_NUM  = 30;
  short CSS_CENTER    = 31;
  short CSS_SCROLL    = 32;
  short CSS_FIXED     = 33;
  short CSS_REPEAT    = 34;
  short CSS_REPEAT_X  = 35;
  short CSS_REPEAT_Y  = 36;
  short CSS_NO_REPEAT = 37;
  /**
   * The four repeat keywords 34 to 37 form the background-repeat range; a new repeat keyword must
   * go between them, or the bounds must move, for the range test to include it.
   */
  short BACKGROUND_REPEAT_START_VALUE = CSS_REPEAT;
  short BACKGROUND_REPEAT_END_VALUE = CSS_NO_REPEAT;
  short CSS_DOTTED    = 38;
  short CSS_DASHED    = 39;
  short CSS_SOLID     = 40;
  short CSS_DOUBLE    = 41;
  short CSS_GROOVE    = 42;
  short CSS_RIDGE     = 43;
  short CSS_INSET     = 44;
  short CSS_OUTSET    = 45;
  /**
   * The eight border styles span 38 to 45; CSS_NONE_NUM (1) and CSS_HIDDEN (143) lie outside this
   * range, so a range test alone does not accept them.
   */
  short BORDER_STYLE_START_VALUE = CSS_DOTTED;
  short BORDER_STYLE_END_VALUE = CSS_OUTSET;
  short CSS_THIN      = 46;
  short CSS_MEDIUM    = 47;
  short CSS_THICK     = 48;
  short CSS_BOTH      = 49;
  short CSS_ATTR_NUM  = 50;
  short CSS_OPEN_QUOTE = 51;
  short CSS_CLOSE_QUOTE = 52;
  short CSS_NO_OPEN_QUOTE = 53;
  short CSS_NO_CLOSE_QUOTE = 54;
  short CSS_SPACE     = 55;
  /**
   * The cursor keywords run from 56 (CSS_CROSSHAIR) to 71 (CSS_PROGRESS) with no START/END pair,
   * so grouping them needs explicit comparisons against those two codes.
   */
  short CSS_CROSSHAIR = 56;
  short CSS_DEFAULT   = 57;
  short CSS_POINTER   = 58;
  short CSS_MOVE      = 59;
  short CSS_N_RESIZE  = 60;
  short CSS_E_RESIZE  = 61;
  short CSS_S_RESIZE  = 62;
  short CSS_W_RESIZE  = 63;
  short CSS_NE_RESIZE = 64;
  short CSS_NW_RESIZE = 65;
  short CSS_SE_RESIZE = 66;
  short CSS_SW_RESIZE = 67;
  short CSS_TEXT      = 68;
  short CSS_WAIT      = 69;
  short CSS_HELP      = 70;
  short CSS_PROGRESS  = 71;
  short CSS_LTR       = 72;
  short CSS_RTL       = 73;
  /**
   * The display keywords take the fifteen codes 74 to 88, from inline through table-caption, again
   * without bounding constants.
   */
  short CSS_INLINE    = 74;
  short CSS_BLOCK     = 75;
  short CSS_LIST_ITEM = 76;
  short CSS_RUN_IN    = 77;
  short CSS_INLINE_BLOCK = 78;
  short CSS_TABLE     = 79;
  short CSS_INLINE_TABLE = 80;
  short CSS_TABLE_HEADER_GROUP = 81;
  short CSS_TABLE_FOOTER_GROUP = 82;
  short CSS_TABLE_ROW          = 83;
  short CSS_TABLE_ROW_GROUP    = 84;
  short CSS_TABLE_COLUMN       = 85;
  short CSS_TABLE_COLUMN_GROUP = 86;
  short CSS_TABLE_CELL         = 87;
  short CSS_TABLE_CAPTION      = 88;
  short CSS_SHOW      = 89;
  short CSS_HIDE      = 90;
  short CSS_SMALL     = 91;
  short CSS_X_SMALL   = 92;
  short CSS_XX_SMALL  = 93;
  short CSS_LARGE     = 94;
  short CSS_X_LARGE   = 95;
  short CSS_XX_LARGE  = 96;
  short CSS_SMALLER   = 97;
  short CSS_LARGER    = 98;
  /**
   * The font-size range is 91 to 98, from small to larger; CSS_MEDIUM is 47 among the border
   * widths, so a font-size range test returns false for medium and it needs its own check.
   */
  short FONT_SIZE_START_VALUE = CSS_SMALL;
  short FONT_SIZE_END_VALUE = CSS_LARGER;
  short CSS_ITALIC    = 99;
  short CSS_OBLIQUE   = 100;
  short CSS_SMALL_CAPS = 101;
  short CSS_LIGHTER   = 102;
  short CSS_BOLD      = 103;
  short CSS_BOLDER    = 104;
  short CSS_CAPTION   = 105;
  short CSS_ICON      = 106;
  short CSS_MENU      = 107;
  short CSS_MESSAGE_BOX = 108;
  short CSS_SMALL_CAPTION = 109;
  short CSS_STATUS_BAR = 110;
  /**
   * The six system-font keywords caption to status-bar form the range 105 to 110.
   */
  short SYSTEM_FONT_START_VALUE = CSS_CAPTION;
  short SYSTEM_FONT_END_VALUE = CSS_STATUS_BAR;
  short CSS_MANUAL    = 111;
  short CSS_DISC      = 112;
  short CSS_CIRCLE    = 113;
  short CSS_SQUARE    = 114;
  short CSS_BOX       = 115;
  short CSS_CHECK     = 116;
  short CSS_DIAMOND   = 117;
  short CSS_HYPHEN    = 118;
  /**
   * The seven glyph markers span 112 to 118, from disc to hyphen.
   */
  short LIST_ITEM_GLYPHS_START_VALUE = CSS_DISC;
  short LIST_ITEM_GLYPHS_END_VALUE = CSS_HYPHEN;
  short CSS_LOWER_ROMAN = 119;
  short CSS_UPPER_ROMAN = 120;
  short CSS_DECIMAL   = 121;
  short CSS_DECIMAL_LEADING_ZERO = 122;
  short CSS_BINARY    = 123;
  short CSS_OCTAL     = 124;
  short CSS_LOWER_HEXADECIMAL   = 125;
  short CSS_UPPER_HEXADECIMAL   = 126;
  short CSS_SUPER_DECIMAL       = 127;
  short CSS_LOWER_LATIN         = 128;
  short CSS_UPPER_LATIN         = 129;
  short CSS_LOWER_GREEK         = 130;
  short CSS_UPPER_GREEK         = 131;
  short CSS_HIRAGANA            = 132;
  short CSS_KATAKANA            = 133;
  short CSS_HIRAGANA_IROHA      = 134;
  short CSS_KATAKANA_IROHA      = 135;
  short CSS_ASTERISKS           = 136;
  short CSS_FOOTNOTES           = 137;
  /**
   * The list-style-type range 112 to 137 contains both the glyph range and the numbering range;
   * CSS_DECIMAL (121) falls in both LIST_STYLE_TYPE and NUMBERINGS, while CSS_DISC (112) falls
   * only in the first.
   */
  short LIST_STYLE_TYPE_START_VALUE = CSS_DISC;
  short LIST_STYLE_TYPE_END_VALUE = CSS_FOOTNOTES;
  short LIST_STYLE_TYPE_NUMBERINGS_START_VALUE = CSS_LOWER_ROMAN;
  short LIST_STYLE_TYPE_NUMBERINGS_END_VALUE = CSS_FOOTNOTES;
  /**
   * Codes 138 to 148 serve assorted properties: list-style-position, border-collapse, visible and
   * hidden, always and avoid, and the static, relative and absolute positions.
   */
  short CSS_INSIDE    = 138;
  short CSS_OUTSIDE   = 139;
  short CSS_SEPARATE  = 140;
  short CSS_COLLAPSE  = 141;
  short CSS_VISIBLE   = 142;
  short CSS_HIDDEN    = 143;
  short CSS_ALWAYS    = 144;
  short CSS_AVOID     = 145;
  short CSS_STATIC    = 146;
  short CSS_RELATIVE  = 147;
  short CSS_ABSOLUTE  = 148;

  // page sizes and orientations
  short CSS_A10       = 149;
  /**
   * Within each paper series the code rises as the index falls: CSS_A10 is 149 and CSS_A0 is 159,
   * so a larger A sheet has a larger code.
   */
  short CSS_A9        = 150;
  short CSS_A8        = 151;
  short CSS_A7        = 152;
  short CSS_A6        = 153;
  short CSS_A5        = 154;
  short CSS_A4        = 155;
  short CSS_A3        = 156;
  short CSS_A2        = 157;
  short CSS_A1        = 158;
  short CSS_A0        = 159;
  /**
   * The B series runs from B10 at 160 to B1 at 169, and the C series that follows runs from C10 at
   * 170 to C1 at 179.
   */
  short CSS_B10       = 160;
  short CSS_B9        = 161;
  short CSS_B8        = 162;
  short CSS_B7        = 163;
  short CSS_B6        = 164;
  short CSS_B5        = 165;
  short CSS_B4        = 166;
  short CSS_B3        = 167;
  short CSS_B2        = 168;
  short CSS_B1        = 169;
  short CSS_C10       = 170;
  short CSS_C9        = 171;
  short CSS_C8        = 172;
  short CSS_C7        = 173;
  short CSS_C6        = 174;
  short CSS_C5        = 175;
  short CSS_C4        = 176;
  short CSS_C3        = 177;
  short CSS_C2        = 178;
  short CSS_C1        = 179;
  /**
   * Named paper sizes take 180 to 185, and the two orientations follow at 186 and 187.
   */
  short CSS_LETTER    = 180;
  short CSS_LEGAL     = 181;
  short CSS_LEDGER    = 182;
  short CSS_INVOICE   = 183;
  short CSS_EXECUTIVE = 184;
  short CSS_BROADSHEET = 185;
  short CSS_PORTRAIT  = 186;
  short CSS_LANDSCAPE = 187;

  /**
   * Codes 188 to 199 hold text-align values beyond left, right and center, then text-decoration,
   * text-transform and unicode-bidi keywords.
   */
  short CSS_START     = 188;
  short CSS_END       = 189;
  short CSS_JUSTIFY   = 190;
  short CSS_UNDERLINE = 191;
  short CSS_OVERLINE  = 192;
  short CSS_LINE_THROUGH = 193;
  short CSS_BLINK     = 194;
  short CSS_CAPITALIZE = 195;
  short CSS_UPPERCASE = 196;
  short CSS_LOWERCASE = 197;
  short CSS_EMBED     = 198;
  short CSS_BIDI_OVERRIDE = 199;
  /**
   * The vertical-align keywords take 200 to 205 without bounding constants.
   */
  short CSS_BASELINE  = 200;
  short CSS_SUB       = 201;
  short CSS_SUPER     = 202;
  short CSS_TEXT_TOP  = 203;
  short CSS_MIDDLE    = 204;
  short CSS_TEXT_BOTTOM = 205;
  /**
   * The white-space values other than normal take 206 to 209; normal itself is CSS_NORMAL, 4.
   */
  short CSS_PRE       = 206;
  short CSS_NOWRAP    = 207;
  short CSS_PRE_WRAP  = 208;
  short CSS_PRE_LINE  = 209;
  /**
   * Codes 210 to 213 name the element itself and its first-letter, before and after pseudo-parts.
   */
  short CSS_SELF      = 210;
  short CSS_FIRST_LETTER = 211;
  short CSS_BEFORE    = 212;
  short CSS_AFTER     = 213;

  /**
   * These _NUM codes mirror words that also appear as strings, such as CSS_PAGE for the property
   * name "page", while CSS_PAGE_NUM is 214.
   */
  short CSS_PAGE_NUM  = 214;
  short CSS_MULTICOL_NUM = 215;
  short CSS_NEXT_NUM  = 216;
  short CSS_FOOTNOTE_NUM = 217;
  short CSS_SIDENOTE_NUM = 218;
  short CSS_BREAK_WORD_NUM = 219;

  /**
   * The numeric order of the margin boxes differs from the order of the string constants above:
   * CSS_AT_BOTTOM is the second string but CSS_AT_BOTTOM_NUM is 232, and CSS_AT_TOP_LEFT is third
   * but its code 222 comes after the corner's 221, so no offset arithmetic maps one list onto the
   * other.
   */
  short CSS_AT_TOP_NUM= 220;
  short CSS_AT_TOP_LEFT_CORNER_NUM = 221;
  short CSS_AT_TOP_LEFT_NUM = 222;
  short CSS_AT_TOP_CENTER_NUM = 223;
  short CSS_AT_TOP_RIGHT_NUM = 224;
  short CSS_AT_TOP_RIGHT_CORNER_NUM = 225;
  short CSS_AT_LEFT_TOP_NUM = 226;
  short CSS_AT_LEFT_MIDDLE_NUM = 227;
  short CSS_AT_LEFT_BOTTOM_NUM = 228;
  short CSS_AT_RIGHT_TOP_NUM = 229;
  short CSS_AT_RIGHT_MIDDLE_NUM = 230;
  short CSS_AT_RIGHT_BOTTOM_NUM = 231;
  short CSS_AT_BOTTOM_NUM = 232;
  short CSS_AT_BOTTOM_LEFT_CORNER_NUM = 233;
  short CSS_AT_BOTTOM_LEFT_NUM = 234;
  short CSS_AT_BOTTOM_CENTER_NUM = 235;
  short CSS_AT_BOTTOM_RIGHT_NUM = 236;
  /**
   * At 237 this is the highest code, so a new keyword would take 238 to keep the sequence
   * unbroken.
   */
  short CSS_AT_BOTTOM_RIGHT_CORNER_NUM = 237;
}
