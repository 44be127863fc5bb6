/*
 * Collects the names of the vendor-prefixed "-ro-" properties used for rendering, grouped by
 * purpose. Interface fields are implicitly public, static and final, so these are shared
 * constants.
 */
package com.dallator.xml.core.view;

/**
 * Well-known render attributes.
 */
public interface RenderAttributes {

	/**
	 * Document metadata such as title, author, subject and keywords.
	 */
	public static String TITLE = "-ro-title";
	public static String AUTHOR = "-ro-author";
	public static String SUBJECT = "-ro-subject";
	public static String KEYWORDS = "-ro-keywords";

	public static String LINK = "-ro-link";

	/**
	 * Table spans, list numbering, content scaling and anchors.
	 */
	public static String ROWSPAN = "-ro-rowspan";
	public static String COLUMNSPAN = "-ro-columnspan";
	public static String LISTITEM_VALUE = "-ro-listitem-value";
	public static String SCALE_CONTENT = "-ro-scale-content";
	public static String ANCHOR = "-ro-anchor";
	
	/**
	 * Settings for bubbles and their connecting line.
	 */
	public static String BUBBLE = "-ro-bubble";
	public static String BUBBLE_LINE_WIDTH = "-ro-bubble-line-width";
	public static String BUBBLE_LINE_COLOR = "-ro-bubble-line-color";
	public static String BUBBLE_LINE_END = "-ro-bubble-line-end";
	
	public static String COUNTER_SET = "-ro-counter-set";
  
    public static String VERTICAL_ALIGN = "-ro-vertical-align";
    
	public static String PADDING_START = "-ro-padding-start";

    public static String BORDER_LENGTH = "-ro-border-length";
}
