package com.dallator.edf.xhtml;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.edf.DocumentFilter;
import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.ElementIterationFormatting;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormatSetNodeHandler;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.NodeFormatProvider;
import com.dallator.edf.format.AttributeFormat;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.FloatStyleIterator;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.FormatRule;
import com.dallator.edf.format.FormatRuleList;
import com.dallator.edf.format.FormatSet;
import com.dallator.edf.format.FormatTransition;
import com.dallator.edf.format.NameFormat;
import com.dallator.edf.format.NameFormatDescriptor;
import com.dallator.edf.format.NameProperty;
import com.dallator.edf.format.StyleFormat;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.edf.inline.FormatSetInlineFragmentHandler;
import com.dallator.edf.inline.InlineFormattingRule;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListFormattingRule;
import com.dallator.edf.lists.ListFormattingRuleList;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.resources.EDFAnchor;
import com.dallator.edf.rootblock.RootBlockToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.transfer.ExportFlavor;
import com.dallator.edf.transfer.ExportHandler;
import com.dallator.edf.transfer.FormatRuleImportFilter;
import com.dallator.edf.transfer.ImportFlavor;
import com.dallator.edf.transfer.ImportHandler;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.sourceloader.XHTMLToolkit;

import java.awt.event.ActionEvent;
import com.dallator.xml.core.ui.xhtml.XHTMLModule;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.html.HTMLDocument;

/**
 * Implements an XHTML based EditorKit. The XHTML transitional user agent
 * style sheet is added to the component's styled document on initialization.
 *
 * @see JXMLComponent
 */
public class XHTMLEditorKit extends XMLEditorKit {

  /**
   * The URL of the CSS stylesheet for context actions.
   */
  public final static String                          XHTML_CONTEXTACTION_STYLESHEET = URLToolkit.getResource(EDFAnchor.class, "contextActionXhtml.css").toString();


	/**
	 * Action group for formats
	 */
	public final static String FORMAT_ACTIONGROUP = "format";

	/**
	 * Action group for paragraph operations
	 */
	public final static String PARAGRAPH_ACTIONGROUP = "paragraph";

	/**
	 * Action group for insert operations
	 */
	public final static String INSERT_ACTIONGROUP = "insert";

	/**
	 * Action group for table operations
	 */
	public final static String TABLE_ACTIONGROUP = "table";

	/**
	 * Action group for list operations
	 */
	public final static String LIST_ACTIONGROUP = "list";

	/**
	 * Action group for operations on replaced elements (e.g. images)
	 */
	public final static String REPLACED_ELEMENT_ACTIONGROUP = "replaced-element";


	/*
	 * Format
	 */

	/**
	 * The descriptor for the heavy font weight, handled by the given elements.
	 */
	public final static NameFormatDescriptor BOLD_DESCRIPTOR = new NameFormatDescriptor("strong");

	/**
	 * Action name for the bold action
	 */
	public final static String BOLD_ACTION = "bold";

	/**
	 * Action name for the bold default action
	 */
	public final static String BOLD_DEFAULT_ACTION = "bold-default";

	/**
	 * Action name for the bold enabled action
	 */
	public final static String BOLD_ENABLED_ACTION = "bold-enabled";


	/**
	 * The descriptor for the italic font style, handled by the given elements.
	 */
	public final static NameFormatDescriptor ITALIC_DESCRIPTOR = new NameFormatDescriptor("em");

	/**
	 * Action name for the italic action
	 */
	public final static String ITALIC_ACTION = "italic";

	/**
	 * Action name for the italic default action
	 */
	public final static String ITALIC_DEFAULT_ACTION = "italic-default";

	/**
	 * Action name for the italic enabled action
	 */
	public final static String ITALIC_ENABLED_ACTION = "italic-enabled";


	/**
	 * The descriptor for the underline text decoration, handled by the given elements.
	 */
	public final static NameFormatDescriptor UNDERLINE_DESCRIPTOR = new NameFormatDescriptor("u");

	/**
	 * Action name for the underline action
	 */
	public final static String UNDERLINE_ACTION = "underline";

	/**
	 * Action name for the underline default action
	 */
	public final static String UNDERLINE_DEFAULT_ACTION = "underline-default";

	/**
	 * Action name for the underline enabled action
	 */
	public final static String UNDERLINE_ENABLED_ACTION = "underline-enabled";


	/**
	 * The descriptor for the strike-through text decoration, handled by the given elements.
	 */
	public final static NameFormatDescriptor STRIKE_THROUGH_DESCRIPTOR = new NameFormatDescriptor("strike");

	/**
	 * Action name for the strike-through action
	 */
	public final static String STRIKETHROUGH_ACTION = "strikethrough";

	/**
	 * Action name for the strike-through default action
	 */
	public final static String STRIKETHROUGH_DEFAULT_ACTION = "strikethrough-default";

	/**
	 * Action name for the strike-through enabled action
	 */
	public final static String STRIKETHROUGH_ENABLED_ACTION = "strikethrough-enabled";


	/**
	 * The descriptor for the script position, handled by the given elements.
	 */
	public final static NameFormatDescriptor SCRIPT_DESCRIPTOR = new NameFormatDescriptor("sup sub");

	/**
	 * Action name for the script action
	 */
	public final static String SCRIPT_ACTION = "script";

	/**
	 * Action name for the script default action
	 */
	public final static String SCRIPT_DEFAULT_ACTION = "script-default";

	/**
	 * Action name for the superscript action
	 */
	public final static String SCRIPT_SUPER_ACTION = "script-super";

	/**
	 * Action name for the subscript action
	 */
	public final static String SCRIPT_SUB_ACTION = "script-sub";


	/**
	 * The descriptor for the font family, handled by the given elements.
	 */
	public final static StyleFormatDescriptor FONT_FAMILY_DESCRIPTOR = new StyleFormatDescriptor("font-family");

	/**
	 * Action name for the font-family action
	 */
	public final static String FONT_FAMILY_ACTION = "font-family";

	/**
	 * Action name for the font-family default action
	 */
	public final static String FONT_FAMILY_DEFAULT_ACTION = "font-family-default";

	/**
	 * Action name for the font-family serif action
	 */
	public final static String FONT_FAMILY_SERIF_ACTION = "font-family-serif";

	/**
	 * Action name for the font-family sans serif action
	 */
	public final static String FONT_FAMILY_SANS_SERIF_ACTION = "font-family-sans-serif";

	/**
	 * Action name for the font-family cursive action
	 */
	public final static String FONT_FAMILY_CURSIVE_ACTION = "font-family-cursive";

	/**
	 * Action name for the font-family fantasy action
	 */
	public final static String FONT_FAMILY_FANTASY_ACTION = "font-family-fantasy";

	/**
	 * Action name for the font-family monospace action
	 */
	public final static String FONT_FAMILY_MONOSPACE_ACTION = "font-family-monospace";


	/**
	 * The descriptor for the font size, handled by the given elements.
	 */
	public final static StyleFormatDescriptor FONT_SIZE_DESCRIPTOR = new StyleFormatDescriptor("font-size");

	/**
	 * Action name for the font-size action
	 */
	public final static String FONT_SIZE_ACTION = "font-size";

	/**
	 * Action name for the font-size default action
	 */
	public final static String FONT_SIZE_DEFAULT_ACTION = "font-size-default";

	/**
	 * Action name for the font-size 8 action
	 */
	public final static String FONT_SIZE_8_ACTION = "font-size-8";

	/**
	 * Action name for the font-size 9 action
	 */
	public final static String FONT_SIZE_9_ACTION = "font-size-9";

	/**
	 * Action name for the font-size 10 action
	 */
	public final static String FONT_SIZE_10_ACTION = "font-size-10";

	/**
	 * Action name for the font-size 11 action
	 */
	public final static String FONT_SIZE_11_ACTION = "font-size-11";

	/**
	 * Action name for the font-size 12 action
	 */
	public final static String FONT_SIZE_12_ACTION = "font-size-12";

	/**
	 * Action name for the font-size 14 action
	 */
	public final static String FONT_SIZE_14_ACTION = "font-size-14";

	/**
	 * Action name for the font-size 16 action
	 */
	public final static String FONT_SIZE_16_ACTION = "font-size-16";

	/**
	 * Action name for the font-size 18 action
	 */
	public final static String FONT_SIZE_18_ACTION = "font-size-18";

	/**
	 * Action name for the font-size 20 action
	 */
	public final static String FONT_SIZE_20_ACTION = "font-size-20";

	/**
	 * Action name for the font-size 22 action
	 */
	public final static String FONT_SIZE_22_ACTION = "font-size-22";

	/**
	 * Action name for the font-size 24 action
	 */
	public final static String FONT_SIZE_24_ACTION = "font-size-24";

	/**
	 * Action name for the font-size 26 action
	 */
	public final static String FONT_SIZE_26_ACTION = "font-size-26";

	/**
	 * Action name for the font-size 28 action
	 */
	public final static String FONT_SIZE_28_ACTION = "font-size-28";

	/**
	 * Action name for the font-size 36 action
	 */
	public final static String FONT_SIZE_36_ACTION = "font-size-36";

	/**
	 * Action name for the font-size 48 action
	 */
	public final static String FONT_SIZE_48_ACTION = "font-size-48";

	/**
	 * Action name for the font-size 72 action
	 */
	public final static String FONT_SIZE_72_ACTION = "font-size-72";

	/**
	 * Action name for the increase font-size action
	 */
	public final static String INCREASE_FONT_SIZE_ACTION = "increase-font-size";

	/**
	 * Action name for the decrease font-size action
	 */
	public final static String DECREASE_FONT_SIZE_ACTION = "decrease-font-size";


	/**
	 * The descriptor for the color, handled by the given elements.
	 */
	public final static StyleFormatDescriptor COLOR_DESCRIPTOR = new StyleFormatDescriptor("color");

	/**
	 * Action name for the color action
	 */
	public final static String COLOR_ACTION = "color";

	/**
	 * Action name for the color default action
	 */
	public final static String COLOR_DEFAULT_ACTION = "color-default";

	/**
	 * Action name for the color white action
	 */
	public final static String COLOR_WHITE_ACTION = "color-white";

	/**
	 * Action name for the color silver action
	 */
	public final static String COLOR_SILVER_ACTION = "color-silver";

	/**
	 * Action name for the color gray action
	 */
	public final static String COLOR_GRAY_ACTION = "color-gray";

	/**
	 * Action name for the color black action
	 */
	public final static String COLOR_BLACK_ACTION = "color-black";

	/**
	 * Action name for the color navy action
	 */
	public final static String COLOR_NAVY_ACTION = "color-navy";

	/**
	 * Action name for the color blue action
	 */
	public final static String COLOR_BLUE_ACTION = "color-blue";

	/**
	 * Action name for the color aqua action
	 */
	public final static String COLOR_AQUA_ACTION = "color-aqua";

	/**
	 * Action name for the color teal action
	 */
	public final static String COLOR_TEAL_ACTION = "color-teal";

	/**
	 * Action name for the color purple action
	 */
	public final static String COLOR_PURPLE_ACTION = "color-purple";

	/**
	 * Action name for the color fuchsia action
	 */
	public final static String COLOR_FUCHSIA_ACTION = "color-fuchsia";

	/**
	 * Action name for the color lime action
	 */
	public final static String COLOR_LIME_ACTION = "color-lime";

	/**
	 * Action name for the color green action
	 */
	public final static String COLOR_GREEN_ACTION = "color-green";

	/**
	 * Action name for the color maroon action
	 */
	public final static String COLOR_MAROON_ACTION = "color-maroon";

	/**
	 * Action name for the color red action
	 */
	public final static String COLOR_RED_ACTION = "color-red";

	/**
	 * Action name for the color orange action
	 */
	public final static String COLOR_ORANGE_ACTION = "color-orange";

	/**
	 * Action name for the color yellow action
	 */
	public final static String COLOR_YELLOW_ACTION = "color-yellow";

	/**
	 * Action name for the color olive action
	 */
	public final static String COLOR_OLIVE_ACTION = "color-olive";


	/**
	 * The descriptor for the background-color, handled by the given elements.
	 */
	public final static StyleFormatDescriptor BACKGROUND_COLOR_DESCRIPTOR = new StyleFormatDescriptor("background-color");

	/**
	 * Action name for the background-color action
	 */
	public final static String BACKGROUND_COLOR_ACTION = "background-color";

	/**
	 * Action name for the background-color default action
	 */
	public final static String BACKGROUND_COLOR_DEFAULT_ACTION = "background-color-default";

	/**
	 * Action name for the bg color white action
	 */
	public final static String BACKGROUND_COLOR_WHITE_ACTION = "background-color-white";

	/**
	 * Action name for the bg color gray action
	 */
	public final static String BACKGROUND_COLOR_GRAY_ACTION = "background-color-gray";

	/**
	 * Action name for the bg color silver action
	 */
	public final static String BACKGROUND_COLOR_SILVER_ACTION = "background-color-silver";

	/**
	 * Action name for the bg color black action
	 */
	public final static String BACKGROUND_COLOR_BLACK_ACTION = "background-color-black";

	/**
	 * Action name for the bg color navy action
	 */
	public final static String BACKGROUND_COLOR_NAVY_ACTION = "background-color-navy";

	/**
	 * Action name for the bg color blue action
	 */
	public final static String BACKGROUND_COLOR_BLUE_ACTION = "background-color-blue";

	/**
	 * Action name for the bg color aqua action
	 */
	public final static String BACKGROUND_COLOR_AQUA_ACTION = "background-color-aqua";

	/**
	 * Action name for the bg color teal action
	 */
	public final static String BACKGROUND_COLOR_TEAL_ACTION = "background-color-teal";

	/**
	 * Action name for the bg color purple action
	 */
	public final static String BACKGROUND_COLOR_PURPLE_ACTION = "background-color-purple";

	/**
	 * Action name for the bg color fuchsia action
	 */
	public final static String BACKGROUND_COLOR_FUCHSIA_ACTION = "background-color-fuchsia";

	/**
	 * Action name for the bg color lime action
	 */
	public final static String BACKGROUND_COLOR_LIME_ACTION = "background-color-lime";

	/**
	 * Action name for the bg color green action
	 */
	public final static String BACKGROUND_COLOR_GREEN_ACTION = "background-color-green";

	/**
	 * Action name for the bg color maroon action
	 */
	public final static String BACKGROUND_COLOR_MAROON_ACTION = "background-color-maroon";

	/**
	 * Action name for the bg color red action
	 */
	public final static String BACKGROUND_COLOR_RED_ACTION = "background-color-red";

	/**
	 * Action name for the bg color orange action
	 */
	public final static String BACKGROUND_COLOR_ORANGE_ACTION = "background-color-orange";

	/**
	 * Action name for the bg color yellow action
	 */
	public final static String BACKGROUND_COLOR_YELLOW_ACTION = "background-color-yellow";

	/**
	 * Action name for the bg color olive action
	 */
	public final static String BACKGROUND_COLOR_OLIVE_ACTION = "background-color-olive";


	public final static StyleFormatDescriptor BLOCK_INDENT_DESCRIPTOR = new StyleFormatDescriptor("margin-left");

	/**
	 * Action name for the block indent action
	 */
	public final static String BLOCK_INDENT_ACTION = "block-indent";

	/**
	 * Action name for the increase block indent action
	 */
	public final static String INCREASE_BLOCK_INDENT_ACTION = "increase-block-indent";

	/**
	 * Action name for the decrease block indent action
	 */
	public final static String DECREASE_BLOCK_INDENT_ACTION = "decrease-block-indent";


  	/**
	 * Action name for the style template format action
	 */
	public final static String STYLE_TEMPLATE_ACTION = "style-template";

	/**
	 * Action name for the default paragraph style action
	 */
	public final static String STYLE_TEMPLATE_DEFAULT_ACTION = "style-template-default";

	/**
	 * Action name for the paragraph style action
	 */
	public final static String STYLE_TEMPLATE_PARAGRAPH_ACTION = "style-template-paragraph";

	/**
	 * Action name for the heading 1 style action
	 */
	public final static String STYLE_TEMPLATE_HEADING1_ACTION = "style-template-heading1";

	/**
	 * Action name for the heading 2 style action
	 */
	public final static String STYLE_TEMPLATE_HEADING2_ACTION = "style-template-heading2";

	/**
	 * Action name for the heading 3 style action
	 */
	public final static String STYLE_TEMPLATE_HEADING3_ACTION = "style-template-heading3";

	/**
	 * Action name for the heading 4 style action
	 */
	public final static String STYLE_TEMPLATE_HEADING4_ACTION = "style-template-heading4";

	/**
	 * Action name for the heading 5 style action
	 */
	public final static String STYLE_TEMPLATE_HEADING5_ACTION = "style-template-heading5";

	/**
	 * Action name for the heading 6 style action
	 */
	public final static String STYLE_TEMPLATE_HEADING6_ACTION = "style-template-heading6";

	/**
	 * Action name for the formatted style action
	 */
	public final static String STYLE_TEMPLATE_FORMATTED_ACTION = "style-template-formatted";


	public final static FormatDescriptor ALIGN_DESCRIPTOR = new AttributeFormatDescriptor("align");

  /**
   * Action name for the align action
   */
  public final static String ALIGN_ACTION = "align";

  /**
   * Action name for the align default action
   */
  public final static String ALIGN_DEFAULT_ACTION = "align-default";

  /**
   * Action name for the align left action
   */
  public final static String ALIGN_LEFT_ACTION = "align-left";

  /**
   * Action name for the align center action
   */
  public final static String ALIGN_CENTER_ACTION = "align-center";

  /**
   * Action name for the align right action
   */
  public final static String ALIGN_RIGHT_ACTION = "align-right";

  /**
   * Action name for the align justify action
   */
  public final static String ALIGN_JUSTIFY_ACTION = "align-justify";


	/*
	 * Insert
	 */

	/**
	 * Action name for the insert container action
	 */
	public final static String INSERT_CONTAINER_ACTION = "insert-container";

	/**
	 * Action name for the delete container action
	 */
	public final static String DELETE_CONTAINER_ACTION = "delete-container";

	/**
	 * Action name for the split container action
	 */
	public final static String SPLIT_CONTAINER_ACTION = "split-container";

	/**
	 * Action name for the merge container action
	 */
	public final static String MERGE_CONTAINER_ACTION = "merge-container";

	/**
	 * Action name for the select container action
	 */
	public final static String SELECT_CONTAINER_ACTION = "select-container";


	/*
	 * Lists
	 */

	public final static NameFormatDescriptor LIST_DESCRIPTOR = new NameFormatDescriptor("ol ul");

	/**
	 * Action name for the list action
	 */
	public final static String LIST_ACTION = "list";

	/**
	 * Action name for the list default action
	 */
	public final static String LIST_DEFAULT_ACTION = "list-default";

	/**
	 * Action name for the list ordered action
	 */
	public final static String LIST_ORDERED_ACTION = "list-ordered";

	/**
	 * Action name for the list unordered action
	 */
	public final static String LIST_UNORDERED_ACTION = "list-unordered";


	public final static StyleFormatDescriptor LIST_INDENT_DESCRIPTOR = new StyleFormatDescriptor("margin-left");

	/**
	 * Action name for the increase-list-indent action
	 */
	public final static String INCREASE_LIST_INDENT_ACTION = "increase-list-indent";

	/**
	 * Action name for the decrease-list-indent action
	 */
	public final static String DECREASE_LIST_INDENT_ACTION = "decrease-list-indent";


	/**
	 * Action name for the increase-list-level action
	 */
	public final static String INCREASE_LIST_LEVEL_ACTION = "increase-list-level";

	/**
	 * Action name for the decrease-list-level action
	 */
	public final static String DECREASE_LIST_LEVEL_ACTION = "decrease-list-level";

	/**
	 * Action name for the disable-list action
	 */
	public final static String DISABLE_LIST_ACTION = "disable-list-level";


  	public final static String INCREASE_INDENT_ACTION = "increase-indent";

	public final static String DECREASE_INDENT_ACTION = "decrease-indent";


	/*
	 * Tables
	 */

	/**
	 * Action name for the insert-row-before action
	 */
	public final static String INSERT_ROW_BEFORE_ACTION = "insert-row-before";

	/**
	 * Action name for the insert-row-after action
	 */
	public final static String INSERT_ROW_AFTER_ACTION = "insert-row-after";

	/**
	 * Action name for the insert-column-before action
	 */
	public final static String INSERT_COLUMN_BEFORE_ACTION = "insert-column-before";

	/**
	 * Action name for the insert-column-after action
	 */
	public final static String INSERT_COLUMN_AFTER_ACTION = "insert-column-after";

	/**
	 * Action name for the split-table action
	 */
	public final static String SPLIT_TABLE_ACTION = "split-table";

	/**
	 * Action name for the merge-table action
	 */
	public final static String MERGE_TABLE_ACTION = "merge-table";

	/**
	 * Action name for the delete-row action
	 */
	public final static String DELETE_ROW_ACTION = "delete-row";

	/**
	 * Action name for the delete-column action
	 */
	public final static String DELETE_COLUMN_ACTION = "delete-column";

	/**
	 * Action name for the delete-table action
	 */
	public final static String DELETE_TABLE_ACTION = "delete-table";

	/**
	 * Action name for the delete-caption action
	 */
	public final static String DELETE_TABLE_CAPTION_ACTION = "delete-table-caption";

	/**
	 * Action name for the convert-table action
	 */
	public final static String CONVERT_TABLE_ACTION = "convert-table";

	/**
	 * Action name for the autofit action
	 */
	public final static String AUTO_FIT_TABLE_CONTENT_ACTION = "auto-fit-table-content";


	/**
	 * Action name for the table-cell-valign action
	 */
	public final static String TABLE_CELL_VALIGN_ACTION = "table-cell-valign";

	/**
	 * Action name for the table-cell-valign default action
	 */
	public final static String TABLE_CELL_VALIGN_DEFAULT_ACTION = "table-cell-valign-default";

	/**
	 * Action name for the table-cell-valign top action
	 */
	public final static String TABLE_CELL_VALIGN_TOP_ACTION = "table-cell-valign-top";

	/**
	 * Action name for the table-cell-valign middle action
	 */
	public final static String TABLE_CELL_VALIGN_MIDDLE_ACTION = "table-cell-valign-middle";

	/**
	 * Action identifier for the table-cell-valign-bottom action
	 */
	public final static String TABLE_CELL_VALIGN_BOTTOM_ACTION = "table-cell-valign-bottom";

	/**
	 * Action identifier for the table-cell-valign-baseline action
	 */
	public final static String TABLE_CELL_VALIGN_BASELINE_ACTION = "table-cell-valign-baseline";

	/*
	 * Import-/Export-Flavors
	 */

	/**
	 * The identifier for the HTML import flavor.
	 */
	public final static String HTML_IMPORT_FLAVOR = "com.dallator.edf.xhtml.HTMLImportFlavor";

	/**
	 * The identifier for the HTML inline style import flavor.
	 */
	public final static String HTML_INLINE_STYLE_IMPORT_FLAVOR = "com.dallator.edf.xhtml.HTMLInlineStyleImportFlavor";

	/**
	 * The identifier for the pure HTML markup import flavor.
	 */
	public final static String HTML_PURE_IMPORT_FLAVOR = "com.dallator.edf.xhtml.HTMLPureImportFlavor";

	/**
	 * The identifier for the plain text import flavor.
	 */
	public final static String PLAIN_TEXT_IMPORT_FLAVOR = "com.dallator.edf.xhtml.PlainTextImportFlavor";

	/**
	 * The identifier for the image import flavor.
	 */
	public final static String IMAGE_IMPORT_FLAVOR = "com.dallator.edf.xhtml.ImageImportFlavor";

	/**
	 * The identifier for the file list import flavor.
	 */
	public final static String FILE_LIST_IMPORT_FLAVOR = "com.dallator.edf.xhtml.FileListImportFlavor";


  /**
   * The identifier for the internal HTML export flavor.
   */
  public final static String RO_HTML_EXPORT_FLAVOR = "com.dallator.edf.xhtml.RoHTMLExportFlavor";

  /**
	 * The identifier for the HTML export flavor.
	 */
	public final static String HTML_EXPORT_FLAVOR = "com.dallator.edf.xhtml.HTMLExportFlavor";

	/**
	 * The identifier for the plain text export flavor.
	 */
	public final static String PLAIN_TEXT_EXPORT_FLAVOR = "com.dallator.edf.xhtml.PlainTextExportFlavor";

	/**
	 * The identifier for the image export flavor.
	 */
	public final static String IMAGE_EXPORT_FLAVOR = "com.dallator.edf.xhtml.ImageExportFlavor";


	/**
	 * The list of HTML specific root elements.
	 */
	private HTMLElementList                             htmlRoot                       = new HTMLElementList();

	/**
	 * Whether the incoming document is filtered on initialization.
	 */
	private boolean                                     filterDocument                 = true;

	/**
	 * Filter applied to the incoming document.
	 */
	private DocumentFilter                              documentFilter                 = new DocumentFilter();

	/**
	 * The XHTML transitional user agent style sheet, loaded lazily.
	 */
	private CSSStyleSheet                               userAgentStyleSheet;

	/**
	 * Formats applied to the HTML root element.
	 */
	private FormatList                                  htmlElementFormats;


	/**
	 * The bold format for the underlying XML-components.
	 */
	private Format                                      boldFormat                     = BOLD_DESCRIPTOR.getEmptyFormat();

	/**
	 * The italic format for the underlying XML-components.
	 */
	private Format                                      italicFormat                   = ITALIC_DESCRIPTOR.getEmptyFormat();

	/**
	 * The underline text decoration format for the underlying XML-components.
	 */
	private Format                                      underlineFormat                = UNDERLINE_DESCRIPTOR.getEmptyFormat();

	/**
	 * The strike-through text decoration format for the underlying XML-components.
	 */
	private Format                                      strikeThroughFormat            = STRIKE_THROUGH_DESCRIPTOR.getEmptyFormat();

	/**
	 * The script position format (superscript or subscript) for the underlying XML-components.
	 */
	private Format                                      scriptFormat                   = SCRIPT_DESCRIPTOR.getEmptyFormat();

	/**
	 * The font family format for the underlying XML-components.
	 */
	private Format                                      fontFamilyFormat                = FONT_FAMILY_DESCRIPTOR.getEmptyFormat();

	/**
	 * The font size format for the underlying XML-components.
	 */
	private Format                                      fontSizeFormat                 = FONT_SIZE_DESCRIPTOR.getEmptyFormat();

	private FloatStyleIterator                          fontSizeIncIterator;

	private FloatStyleIterator                          fontSizeDecIterator;

	/**
	 * The text color format for the underlying XML-components.
	 */
	private Format                                      colorFormat                    = COLOR_DESCRIPTOR.getEmptyFormat();

	/**
	 * The text background color format for the underlying XML-components.
	 */
	private Format                                      backgroundColorFormat          = BACKGROUND_COLOR_DESCRIPTOR.getEmptyFormat();

	/**
	 * The format for the block indent for the underlying XML-components.
	 */
	private Format                                      blockIndentFormat              = BLOCK_INDENT_DESCRIPTOR.getEmptyFormat();

	private FloatStyleIterator                          blockIndentIncIterator;

	private FloatStyleIterator                          blockIndentDecIterator;

	/**
	 * The style template format for the underlying XML-components.
	 */
	private NameFormat                                  styleTemplateFormat;

	private Format                                     alignFormat                    = ALIGN_DESCRIPTOR.getEmptyFormat();

  	private ContextHandler                              increaseBlockIndentSelectionHandler = new IncreaseBlockIndentSelectionHandler();

	private ContextHandler                              decreaseBlockIndentSelectionHandler = new DecreaseBlockIndentSelectionHandler();

	private ContextHandler                              increaseBlockIndentDotHandler       = new IncreaseBlockIndentDotHandler();

	private ContextHandler                              decreaseBlockIndentDotHandler       = new DecreaseBlockIndentDotHandler();

	private ContextHandler                              increaseBlockIndentDotAtStartHandler = new IncreaseBlockIndentDotAtStartHandler();

	private ContextHandler                              decreaseBlockIndentDotAtStartHandler = new DecreaseBlockIndentDotAtStartHandler();


	private Format                                      listFormat                     = LIST_DESCRIPTOR.getEmptyFormat();

	private Format                                     listIndentFormat                = LIST_INDENT_DESCRIPTOR.getEmptyFormat();

	private FloatStyleIterator                         listIndentIncIterator;

	private FloatStyleIterator                         listIndentDecIterator;

	/**
	 * Handler to increase the list level on a selection.
	 */
	private ContextHandler                               increaseListLevelSelectionHandler   = new IncreaseListLevelSelectionHandler();

	/**
	 * Handler to decrease the list level on a selection.
	 */
	private ContextHandler                               decreaseListLevelSelectionHandler   = new DecreaseListLevelSelectionHandler();

	/**
	 * Handler to increase the list level on the dot.
	 */
	private ContextHandler                               increaseListLevelDotHandler         = new IncreaseListLevelDotHandler();

	/**
	 * Handler to decrease the list level on the dot.
	 */
	private ContextHandler                               decreaseListLevelDotHandler         = new DecreaseListLevelDotHandler();

	/**
	 * Handler to increase the list level on the dot if at the start of its block.
	 */
	private ContextHandler                               increaseListLevelDotAtStartHandler  = new IncreaseListLevelDotAtStartHandler();

	/**
	 * Handler to decrease the list level on the dot if at the start of its block.
	 */
	private ContextHandler                               decreaseListLevelDotAtStartHandler  = new DecreaseListLevelDotAtStartHandler();

	/**
	 * Handler to decrease the list level on the dot if the dot's block contains a single space only.
	 */
	private ContextHandler                               decreaseListLevelEmptyDotHandler    = new DecreaseListLevelEmptyDotHandler();

	/**
	 * Handler to increase the list indention on the dot if at the start of its block.
	 */
	private ContextHandler                               increaseListIndentDotAtStartHandler        = new IncreaseListIndentDotAtStartHandler();

	/**
	 * Handler to decrease the list indention on the dot if at the start of its block.
	 */
	private ContextHandler                               decreaseListIndentDotAtStartHandler        = new DecreaseListIndentDotAtStartHandler();

	/**
	 * Handler to remove the list item on the dot if at the start of its block.
	 */
	private ContextHandler                               removeListItemDotAtStartHandler            = new RemoveListItemDotAtStartHandler();

	/**
	 * Handler to remove the list item on the dot if the dot's block contains a single space only.
	 */
	private ContextHandler                               removeListItemEmptyDotHandler              = new RemoveListItemEmptyDotHandler();


	/*
	 * Table format variables
	 */

	private AttributeFormat                             tableCellVAlignFormat           = new AttributeFormat("valign");


	/**
	 * Initializes an new <code>XHTMLEditorKit</code> instance.
	 */
	/** The view root property under which the form formatters find the module. */
	public static final String XHTML_MODULE_PROPERTY = "com.dallator.xml.xhtml.xhtmlModule";

	/** Created on first use by getXHTMLModule. */
	private XHTMLModule xhtmlModule;

	public XHTMLEditorKit() {
		super();

		htmlRoot.setEditorKit(this);
		// The module of forms and scripts is published on the view root of each component the kit
		// gets, where the form element formatters look it up.
		addPropertyChangeListener("component", new XHTMLModuleComponentListener());

		// Config-Beans
		setMarkupLanguageConfig(new XHTMLConfig());
		setInlineConfig(new XHTMLInlineConfig());
		setBlockConfig(new XHTMLBlockConfig());
		setContainerConfig(new XHTMLContainerConfig());
		setListConfig(new XHTMLListConfig());
		setTableConfig(new XHTMLTableConfig());

		// Block-Toolkit
		getIdManager().setIdFormatDescriptor(new AttributeFormatDescriptor("id"));

		getBlockToolkit().setHeadingDescriptor(new NameFormatDescriptor("h1 h2 h3 h4 h5 h6"));

		// List-Toolkit
    	final ListFormattingRuleList listFormattingRuleList = getListToolkit().getListFormattingRuleList();
    	{
	    	final ListFormattingRule rule = new ListFormattingRule();
	    	rule.setListFormatDescriptor(LIST_DESCRIPTOR);
	    	// Switching between ol and ul keeps the start and value attributes.
	    	rule.setListFormatTransition(new FormatTransition.ValueTransition(LIST_DESCRIPTOR.getFormat("ol"), LIST_DESCRIPTOR.getFormat("ul")));
	    	rule.addListFormat(new AttributeFormatDescriptor("start").getEmptyFormat());
	    	rule.addListItemFormat(new AttributeFormatDescriptor("value").getEmptyFormat());
	    	listFormattingRuleList.addRule(rule);
    	}
    	{
	    	final ListFormattingRule rule = new ListFormattingRule();
	    	rule.setListFormatDescriptor(LIST_DESCRIPTOR);
	    	rule.setListFormatTransition(new FormatTransition.ValueTransition(LIST_DESCRIPTOR.getFormat("ol"), LIST_DESCRIPTOR.getFormat("ul")));
	    	// List-style-type values in this set are ordered styles; when the list changes to ul
	    	// they are dropped, so no numbering style is left on a bullet list.
	    	rule.setListCondition(new FormatSetNodeHandler(new FormatSet.StringValueSet(new String[] {"decimal", "decimal-leading-zero", "lower-roman", "upper-roman", "georgian", "armenian", "lower-latin", "lower-alpha", "upper-latin", "upper-alpha", "lower-greek"}, new StyleFormatDescriptor("list-style-type"), true)));
	    	rule.addListFormat(new StyleFormatDescriptor("list-style-type").getEmptyFormat());
	    	listFormattingRuleList.addRule(rule);
    	}
    	{
	    	final ListFormattingRule rule = new ListFormattingRule();
	    	rule.setListFormatDescriptor(LIST_DESCRIPTOR);
	    	rule.setListFormatTransition(new FormatTransition.ValueTransition(LIST_DESCRIPTOR.getFormat("ul"), LIST_DESCRIPTOR.getFormat("ol")));
	    	// Bullet style values are dropped when the list changes from ul to ol.
	    	rule.setListCondition(new FormatSetNodeHandler(new FormatSet.StringValueSet(new String[] {"box", "check", "circle", "diamond", "disc", "hyphen", "square"}, new StyleFormatDescriptor("list-style-type"), true)));
	    	rule.addListFormat(new StyleFormatDescriptor("list-style-type").getEmptyFormat());
	    	listFormattingRuleList.addRule(rule);
    	}

    	// Reference-Toolkit
    	final ReferenceToolkit referenceToolkit = getReferenceToolkit();
		referenceToolkit.setHyperlinkAnchorNodeName(new NameProperty("a"));
		referenceToolkit.setHyperlinkAnchorIdDescriptor(new AttributeFormatDescriptor("a", "href", null, true));

		referenceToolkit.setBookmarkAnchorNodeName(new NameProperty("a"));
		referenceToolkit.setBookmarkAnchorIdDescriptor(new AttributeFormatDescriptor("a", "id", null, true));

		{
			final InlineFormattingRule rule = new InlineFormattingRule();
			rule.setFormatDescriptor(referenceToolkit.getHyperlinkAnchorIdDescriptor());
			// Removing a hyperlink deletes the a element only if it has no bookmark id; the rule
			// below does the same for bookmarks, so an anchor that is both link and bookmark is
			// kept while either part remains.
			rule.setFormatTransition(FormatTransition.DELETION);
			rule.setInlineFragmentCondition(new FormatSetInlineFragmentHandler(getInlineToolkit(), referenceToolkit.getBookmarkAnchorIdDescriptor().getEmptySet()));
			rule.addFormat(new NameFormatDescriptor("a").getEmptyFormat());
			getInlineToolkit().getInlineFormattingManager().addFormattingRule(rule);
		}
		{
			final InlineFormattingRule rule = new InlineFormattingRule();
			rule.setFormatDescriptor(referenceToolkit.getBookmarkAnchorIdDescriptor());
			rule.setFormatTransition(FormatTransition.DELETION);
			rule.setInlineFragmentCondition(new FormatSetInlineFragmentHandler(getInlineToolkit(), referenceToolkit.getHyperlinkAnchorIdDescriptor().getEmptySet()));
			rule.addFormat(new NameFormatDescriptor("a").getEmptyFormat());
			getInlineToolkit().getInlineFormattingManager().addFormattingRule(rule);
		}

		// The argument 0 is used for increasing and 1 for decreasing, as in the indent iterators
		// below; the font size iterators keep their default step values.
		fontSizeIncIterator = new FloatStyleIterator(FloatStyleIterator.INCREASE);
		fontSizeDecIterator = new FloatStyleIterator(FloatStyleIterator.DECREASE);

		blockIndentIncIterator = new FloatStyleIterator(FloatStyleIterator.INCREASE);
		// Each step is 30pt or 10% of width, never going below 0; a margin of 45pt becomes 75pt on
		// increase and 15pt on decrease.
		blockIndentIncIterator.setAbsoluteDeltaValue("30pt");
		blockIndentIncIterator.setAbsoluteDefaultValue("0pt");
		blockIndentIncIterator.setAbsoluteMinValue("0pt");
		blockIndentIncIterator.setRelativeDeltaValue("10%");
		blockIndentIncIterator.setRelativeDefaultValue("0%");
		blockIndentIncIterator.setRelativeMinValue("0%");

		blockIndentDecIterator = new FloatStyleIterator(FloatStyleIterator.DECREASE);
		blockIndentDecIterator.setAbsoluteDeltaValue("30pt");
		blockIndentDecIterator.setAbsoluteDefaultValue("0pt");
		blockIndentDecIterator.setAbsoluteMinValue("0pt");
		blockIndentDecIterator.setRelativeDeltaValue("10%");
		blockIndentDecIterator.setRelativeDefaultValue("0%");
		blockIndentDecIterator.setRelativeMinValue("0%");

		// The paragraph style template switches between these element names.
		this.styleTemplateFormat = new NameFormat("p h1 h2 h3 h4 h5 h6 pre");

		this.listIndentFormat = new StyleFormat("margin-left");

		this.listIndentIncIterator = new FloatStyleIterator(FloatStyleIterator.INCREASE);
		listIndentIncIterator.setAbsoluteDeltaValue("30pt");
		listIndentIncIterator.setAbsoluteDefaultValue("0pt");
		listIndentIncIterator.setAbsoluteMinValue("0pt");
		listIndentIncIterator.setRelativeDeltaValue("10%");
		listIndentIncIterator.setRelativeDefaultValue("0%");
		listIndentIncIterator.setRelativeMinValue("0%");

		this.listIndentDecIterator = new FloatStyleIterator(FloatStyleIterator.DECREASE);
		listIndentDecIterator.setAbsoluteDeltaValue("30pt");
		listIndentDecIterator.setAbsoluteDefaultValue("0pt");
		listIndentDecIterator.setAbsoluteMinValue("0pt");
		listIndentDecIterator.setRelativeDeltaValue("10%");
		listIndentDecIterator.setRelativeDefaultValue("0%");
		listIndentDecIterator.setRelativeMinValue("0%");


		// Register formats
		getInlineToolkit().addInlineFormat(boldFormat);
		getInlineToolkit().addInlineFormat(italicFormat);
    	getInlineToolkit().addInlineFormat(underlineFormat);
    	getInlineToolkit().addInlineFormat(strikeThroughFormat);
		getInlineToolkit().addInlineFormat(scriptFormat);
		getInlineToolkit().addInlineFormat(fontFamilyFormat);
    	getInlineToolkit().addInlineFormat(fontSizeFormat);
    	getInlineToolkit().addInlineFormat(colorFormat);
    	getInlineToolkit().addInlineFormat(backgroundColorFormat);

    	getBlockToolkit().addParagraphFormat(styleTemplateFormat);

    	getBlockToolkit().addParagraphFormat(blockIndentFormat);

    	getBlockToolkit().addParagraphFormat(alignFormat);

    	getListToolkit().addListFormat(listFormat);

		getListToolkit().addListFormat(listIndentFormat);

    	getTableToolkit().addTableCellFormat(tableCellVAlignFormat);

		// Init Actions
		// Format
		putAction(new BoldAction(BOLD_ACTION, this, "Bold"));

		putAction(new SetBoldAction(BOLD_DEFAULT_ACTION, true, this, "[Default]", "[Default]"));

		putAction(new SetBoldAction(BOLD_ENABLED_ACTION, true, this, "Bold", "strong"));


		putAction(new ItalicAction(ITALIC_ACTION, this, "Italic"));

		putAction(new SetItalicAction(ITALIC_DEFAULT_ACTION, true, this, "[Default]", "[Default]"));

		putAction(new SetItalicAction(ITALIC_ENABLED_ACTION, true, this, "Italic", "em"));

    	putAction(new UnderlineAction(UNDERLINE_ACTION, this, "Underline"));

		putAction(new SetUnderlineAction(UNDERLINE_DEFAULT_ACTION, true, this, "[Default]", "[Default]"));

		putAction(new SetUnderlineAction(UNDERLINE_ENABLED_ACTION, true, this, "Underline", "u"));

    	putAction(new StrikeThroughAction(STRIKETHROUGH_ACTION, this, "Strike-Through"));

		putAction(new SetStrikeThroughAction(STRIKETHROUGH_DEFAULT_ACTION, true, this, "[Default]", "[Default]"));

		putAction(new SetStrikeThroughAction(STRIKETHROUGH_ENABLED_ACTION, true, this, "Strike-Through", "strike"));

		putAction(new ScriptAction(SCRIPT_ACTION, true, this, "Script"));

		// The default script action applies sup, the same as the superscript action.
		putAction(new SetScriptAction(SCRIPT_DEFAULT_ACTION, true, this, "Superscript", "sup"));

		putAction(new SetScriptAction(SCRIPT_SUPER_ACTION, true, this, "Superscript", "sup"));

		putAction(new SetScriptAction(SCRIPT_SUB_ACTION, true, this, "Subscript", "sub"));


		putAction(new FontFamilyAction(FONT_FAMILY_ACTION, false, this, "Font Family"));

		putAction(new SetFontFamilyAction(FONT_FAMILY_DEFAULT_ACTION, true, this, "[Default]", "[Default]"));

		putAction(new SetFontFamilyAction(FONT_FAMILY_SERIF_ACTION, true, this, "Serif", "serif"));

		putAction(new SetFontFamilyAction(FONT_FAMILY_SANS_SERIF_ACTION, true, this, "Sans Serif", "sans-serif"));

		putAction(new SetFontFamilyAction(FONT_FAMILY_CURSIVE_ACTION, true, this, "Cursive", "cursive"));

		putAction(new SetFontFamilyAction(FONT_FAMILY_FANTASY_ACTION, true, this, "Fantasy", "fantasy"));

		putAction(new SetFontFamilyAction(FONT_FAMILY_MONOSPACE_ACTION, true, this, "Monospace", "monospace"));


		putAction(new FontSizeAction(FONT_SIZE_ACTION, false, this, "Font Size"));

		putAction(new SetFontSizeAction(FONT_SIZE_DEFAULT_ACTION, false, this, "[Default]", "[Default]"));

		putAction(new SetFontSizeAction(FONT_SIZE_8_ACTION, false, this, "8 pt", "8pt"));

		putAction(new SetFontSizeAction(FONT_SIZE_9_ACTION, false, this, "9 pt", "9pt"));

		putAction(new SetFontSizeAction(FONT_SIZE_10_ACTION, false, this, "10 pt", "10pt"));

		putAction(new SetFontSizeAction(FONT_SIZE_11_ACTION, false, this, "11 pt", "11pt"));

		putAction(new SetFontSizeAction(FONT_SIZE_12_ACTION, false, this, "12 pt", "12pt"));

		putAction(new SetFontSizeAction(FONT_SIZE_14_ACTION, false, this, "14 pt", "14pt"));

		putAction(new SetFontSizeAction(FONT_SIZE_16_ACTION, false, this, "16 pt", "16pt"));

		putAction(new SetFontSizeAction(FONT_SIZE_18_ACTION, false, this, "18 pt", "18pt"));

		putAction(new SetFontSizeAction(FONT_SIZE_20_ACTION, false, this, "20 pt", "20pt"));

		putAction(new SetFontSizeAction(FONT_SIZE_22_ACTION, false, this, "22 pt", "22pt"));

		putAction(new SetFontSizeAction(FONT_SIZE_24_ACTION, false, this, "24 pt", "24pt"));

		putAction(new SetFontSizeAction(FONT_SIZE_26_ACTION, false, this, "26 pt", "26pt"));

		putAction(new SetFontSizeAction(FONT_SIZE_28_ACTION, false, this, "28 pt", "28pt"));

		putAction(new SetFontSizeAction(FONT_SIZE_36_ACTION, false, this, "36 pt", "36pt"));

		putAction(new SetFontSizeAction(FONT_SIZE_48_ACTION, false, this, "48 pt", "48pt"));

		putAction(new SetFontSizeAction(FONT_SIZE_72_ACTION, false, this, "72 pt", "72pt"));


		putAction(new IncreaseFontSizeAction(INCREASE_FONT_SIZE_ACTION, true, this, "Increase Font Size"));

		putAction(new DecreaseFontSizeAction(DECREASE_FONT_SIZE_ACTION, true, this, "Decrease Font Size"));

		putAction(new ColorAction(COLOR_ACTION, false, this, "Color"));

		putAction(new SetColorAction(COLOR_DEFAULT_ACTION, false, this, "[Default]", "[Default]"));

		putAction(new SetColorAction(COLOR_WHITE_ACTION, false, this, "White", "white"));

		putAction(new SetColorAction(COLOR_SILVER_ACTION, false, this, "Silver", "silver"));

		putAction(new SetColorAction(COLOR_GRAY_ACTION, false, this, "Gray", "gray"));

		putAction(new SetColorAction(COLOR_BLACK_ACTION, false, this, "Black", "black"));

		putAction(new SetColorAction(COLOR_NAVY_ACTION, false, this, "Navy", "navy"));

		putAction(new SetColorAction(COLOR_BLUE_ACTION, false, this, "Blue", "blue"));

		putAction(new SetColorAction(COLOR_AQUA_ACTION, false, this, "Aqua", "aqua"));

		putAction(new SetColorAction(COLOR_TEAL_ACTION, false, this, "Teal", "teal"));

		putAction(new SetColorAction(COLOR_PURPLE_ACTION, false, this, "Purple", "purple"));

		putAction(new SetColorAction(COLOR_FUCHSIA_ACTION, false, this, "Fuchsia", "fuchsia"));

		putAction(new SetColorAction(COLOR_LIME_ACTION, false, this, "Lime", "lime"));

		putAction(new SetColorAction(COLOR_GREEN_ACTION, false, this, "Green", "green"));

		putAction(new SetColorAction(COLOR_MAROON_ACTION, false, this, "Maroon", "maroon"));

		putAction(new SetColorAction(COLOR_RED_ACTION, false, this, "Red", "red"));

		putAction(new SetColorAction(COLOR_ORANGE_ACTION, false, this, "Orange", "orange"));

		putAction(new SetColorAction(COLOR_YELLOW_ACTION, false, this, "Yellow", "yellow"));

		putAction(new SetColorAction(COLOR_OLIVE_ACTION, false, this, "Olive", "olive"));


		putAction(new BackgroundColorAction(BACKGROUND_COLOR_ACTION, false, this, "Background color"));

		putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_DEFAULT_ACTION, false, this, "[Default]", "[Default]"));

		putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_WHITE_ACTION, false, this, "White", "white"));

		putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_SILVER_ACTION, false, this, "Silver", "silver"));

		putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_GRAY_ACTION, false, this, "Gray", "gray"));

		putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_BLACK_ACTION, false, this, "Black", "black"));

		putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_NAVY_ACTION, false, this, "Navy", "navy"));

		putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_BLUE_ACTION, false, this, "Blue", "blue"));

		putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_AQUA_ACTION, false, this, "Aqua", "aqua"));

		putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_TEAL_ACTION, false, this, "Teal", "teal"));

		putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_PURPLE_ACTION, false, this, "Purple", "purple"));

		putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_FUCHSIA_ACTION, false, this, "Fuchsia", "fuchsia"));

		putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_LIME_ACTION, false, this, "Lime", "lime"));

		putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_GREEN_ACTION, false, this, "Green", "green"));

		putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_MAROON_ACTION, false, this, "Maroon", "maroon"));

		putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_RED_ACTION, false, this, "Red", "red"));

		putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_ORANGE_ACTION, false, this, "Orange", "orange"));

		putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_YELLOW_ACTION, false, this, "Yellow", "yellow"));

		putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_OLIVE_ACTION, false, this, "Olive", "olive"));


		putAction(new BlockIndentAction(BLOCK_INDENT_ACTION, true, this, "Block Indent"));


		putAction(new IncreaseBlockIndentAction(INCREASE_BLOCK_INDENT_ACTION, true, this, "Increase Block Indent"));

		putAction(new DecreaseBlockIndentAction(DECREASE_BLOCK_INDENT_ACTION, true, this, "Decrease Block Indent"));


		putAction(new StyleTemplateAction(STYLE_TEMPLATE_ACTION, this, "Style Template"));

		putAction(new SetStyleTemplateAction(STYLE_TEMPLATE_DEFAULT_ACTION, true, this, "[Default]", "[Default]"));

		putAction(new SetStyleTemplateAction(STYLE_TEMPLATE_PARAGRAPH_ACTION, true, this, "Paragraph", "p"));

		putAction(new SetStyleTemplateAction(STYLE_TEMPLATE_HEADING1_ACTION, true, this, "Heading 1", "h1"));

		putAction(new SetStyleTemplateAction(STYLE_TEMPLATE_HEADING2_ACTION, true, this, "Heading 2", "h2"));

		putAction(new SetStyleTemplateAction(STYLE_TEMPLATE_HEADING3_ACTION, true, this, "Heading 3", "h3"));

		putAction(new SetStyleTemplateAction(STYLE_TEMPLATE_HEADING4_ACTION, true, this, "Heading 4", "h4"));

		putAction(new SetStyleTemplateAction(STYLE_TEMPLATE_HEADING5_ACTION, true, this, "Heading 5", "h5"));

		putAction(new SetStyleTemplateAction(STYLE_TEMPLATE_HEADING6_ACTION, true, this, "Heading 6", "h6"));

		putAction(new SetStyleTemplateAction(STYLE_TEMPLATE_FORMATTED_ACTION, true, this, "Formatted", "pre"));

		putAction(new AlignAction(ALIGN_ACTION, this, "Align"));

		putAction(new SetAlignAction(ALIGN_DEFAULT_ACTION, true, this, "Align Default", "[Default]"));

		putAction(new SetAlignAction(ALIGN_LEFT_ACTION, true, this, "Align Left", "left"));

		putAction(new SetAlignAction(ALIGN_CENTER_ACTION, true, this, "Align Center", "center"));

		putAction(new SetAlignAction(ALIGN_RIGHT_ACTION, true, this, "Align Right", "right"));

		putAction(new SetAlignAction(ALIGN_JUSTIFY_ACTION, true, this, "Align Justify", "justify"));

		putAction(new ContainerToolkit.InsertContainerAction(INSERT_CONTAINER_ACTION, true, this, "Insert Container", null));

		putAction(new ContainerToolkit.DeleteContainerAction(DELETE_CONTAINER_ACTION, true, this, "Delete Container"));

		putAction(new ContainerToolkit.SplitContainerAction(SPLIT_CONTAINER_ACTION, true, this, "Split Container"));

		putAction(new ContainerToolkit.MergeContainerAction(MERGE_CONTAINER_ACTION, true, this, "Merge Container"));

		putAction(new ContainerToolkit.SelectContainerAction(SELECT_CONTAINER_ACTION, true, this, "Select Container"));


		putAction(new ListAction(LIST_ACTION, this, "List"));

		putAction(new SetListAction(LIST_DEFAULT_ACTION, true, this, "List Default", "[Default]"));

		putAction(new SetListAction(LIST_ORDERED_ACTION, true, this, "List Ordered", "ol"));

		putAction(new SetListAction(LIST_UNORDERED_ACTION, true, this, "List Unordered", "ul"));


		putAction(new IncreaseListIndentAction(INCREASE_LIST_INDENT_ACTION, true, this, "Increase List Indent"));

		putAction(new DecreaseListIndentAction(DECREASE_LIST_INDENT_ACTION, true, this, "Decrease List Indent"));


		putAction(new ListToolkit.IncreaseListLevelAction(INCREASE_LIST_LEVEL_ACTION, true, this, "Increase List Level"));

		putAction(new ListToolkit.DecreaseListLevelAction(DECREASE_LIST_LEVEL_ACTION, true, this, "Decrease List Level"));

		putAction(new ListToolkit.DisableListAction(DISABLE_LIST_ACTION, this, "Disable List"));

		// Table
		putAction(new TableToolkit.InsertRowAction(INSERT_ROW_BEFORE_ACTION, this, "Insert Row Before", true));

		putAction(new TableToolkit.InsertRowAction(INSERT_ROW_AFTER_ACTION, this, "Insert Row After", false));

		putAction(new TableToolkit.InsertColumnAction(INSERT_COLUMN_BEFORE_ACTION, this, "Insert Column Before", true));

		putAction(new TableToolkit.InsertColumnAction(INSERT_COLUMN_AFTER_ACTION, this, "Insert Column After", false));

		putAction(new TableToolkit.DeleteTableAction(DELETE_TABLE_ACTION, this, "Delete Table"));

		putAction(new TableToolkit.DeleteRowAction(DELETE_ROW_ACTION, this, "Delete Row"));

		putAction(new TableToolkit.DeleteColumnAction(DELETE_COLUMN_ACTION, this, "Delete Column"));

		putAction(new TableToolkit.DeleteCaptionAction(DELETE_TABLE_CAPTION_ACTION, this, "Delete Caption"));

		putAction(new TableToolkit.SplitTableAction(SPLIT_TABLE_ACTION, this, "Split Table"));

		putAction(new TableToolkit.MergeTableAction(MERGE_TABLE_ACTION, this, "Merge Table"));

		putAction(new TableToolkit.ConvertTableAction(CONVERT_TABLE_ACTION, this, "Convert Table"));

		putAction(new TableToolkit.AutoFitTableContentAction(AUTO_FIT_TABLE_CONTENT_ACTION, this, "Auto Fit Table Content"));

		putAction(new TableCellVAlignAction(TABLE_CELL_VALIGN_ACTION, this, "Table Cell VAlign"));

		putAction(new SetTableCellVAlignAction(TABLE_CELL_VALIGN_DEFAULT_ACTION, this, "[Default]", "[Default]"));

		putAction(new SetTableCellVAlignAction(TABLE_CELL_VALIGN_TOP_ACTION, this, "Top", "top"));

		putAction(new SetTableCellVAlignAction(TABLE_CELL_VALIGN_MIDDLE_ACTION, this, "Middle", "middle"));

		putAction(new SetTableCellVAlignAction(TABLE_CELL_VALIGN_BOTTOM_ACTION, this, "Bottom", "bottom"));

		putAction(new SetTableCellVAlignAction(TABLE_CELL_VALIGN_BASELINE_ACTION, this, "Baseline", "baseline"));

		// Block
		putAction(new IncreaseIndentAction(INCREASE_INDENT_ACTION, true, this, "Increase Indent"));

		putAction(new DecreaseIndentAction(DECREASE_INDENT_ACTION, true, this, "Decrease Indent"));

		// Import-/Export-Flavors
		final ImportHandler importHandler = getImportHandler();
		// The handlers may be null, so no flavors are registered in that case.
		if (importHandler != null) {
			importHandler.addImportFlavor(createImportFlavor(HTML_IMPORT_FLAVOR));
			importHandler.addImportFlavor(createImportFlavor(PLAIN_TEXT_IMPORT_FLAVOR));
			importHandler.addImportFlavor(createImportFlavor(FILE_LIST_IMPORT_FLAVOR));
			importHandler.addImportFlavor(createImportFlavor(IMAGE_IMPORT_FLAVOR));
		}

		final ExportHandler exportHandler = getExportHandler();
		if (exportHandler != null) {
			exportHandler.addExportFlavor(createExportFlavor(RO_HTML_EXPORT_FLAVOR));
			exportHandler.addExportFlavor(createExportFlavor(HTML_EXPORT_FLAVOR));
			exportHandler.addExportFlavor(createExportFlavor(PLAIN_TEXT_EXPORT_FLAVOR));
			exportHandler.addExportFlavor(createExportFlavor(IMAGE_EXPORT_FLAVOR));
		 }

		// Edit-Handler
		getReturnHandlerList().addFirst(decreaseListLevelEmptyDotHandler);
		getReturnHandlerList().addFirst(removeListItemEmptyDotHandler);

    // Both handlers go ahead of the paragraph-break deletion handler; because each insertBefore
    // places its handler directly before that anchor, the list-item removal handler runs before
    // the block indent decrease, and both run before the paragraph break is deleted.
    getBackspaceHandlerList().insertBefore(getDeletePreviousParagraphBreakDotHandler(), decreaseBlockIndentDotAtStartHandler);
    getBackspaceHandlerList().insertBefore(getDeletePreviousParagraphBreakDotHandler(), removeListItemDotAtStartHandler);

    // Selection handlers sit before the insert-row handler, so a Tab on a selection changes list
    // level or indent rather than adding a table row; list level is inserted first, so it is tried
    // after block indent.
    getTabHandlerList().insertBefore(getInsertRowAfterDotHandler(), increaseListLevelSelectionHandler);
    getTabHandlerList().insertBefore(getInsertRowAfterDotHandler(), increaseBlockIndentSelectionHandler);
		// Dot-at-start handlers sit before the tab insertion handler, so Tab at the start of a
		// block indents instead of inserting a tab character.
		getTabHandlerList().insertBefore(getInsertTabDotHandler(), increaseListLevelDotAtStartHandler);
    getTabHandlerList().insertBefore(getInsertTabDotHandler(), increaseBlockIndentDotAtStartHandler);

		getShiftTabHandlerList().insertBefore(getInsertRowBeforeDotHandler(), decreaseListLevelSelectionHandler);
		getShiftTabHandlerList().insertBefore(getInsertRowBeforeDotHandler(), decreaseBlockIndentSelectionHandler);
		// These insertAfter calls use the same anchor, so the one added last ends up directly
		// after the anchor: list level decrease is tried before block indent decrease, and both
		// only after moving to the previous table cell.
		getShiftTabHandlerList().insertAfter(getMovePreviousTableCellDotHandler(), decreaseBlockIndentDotAtStartHandler);
    getShiftTabHandlerList().insertAfter(getMovePreviousTableCellDotHandler(), decreaseListLevelDotAtStartHandler);


		// Order matters: list level is tried before block indent, and selection before dot, so a
		// caret in a list changes the list level instead of indenting the paragraph.
		getIncreaseIndentList().addLast(increaseListLevelSelectionHandler);
    getIncreaseIndentList().addLast(increaseBlockIndentSelectionHandler);
		getIncreaseIndentList().addLast(increaseListLevelDotHandler);
    getIncreaseIndentList().addLast(increaseBlockIndentDotHandler);

		// Mirrors the increase list; list level is tried first, and its dot handler falls through
		// when there is no parent list, leaving block indent to handle the dot.
		getDecreaseIndentList().addLast(decreaseListLevelSelectionHandler);
    getDecreaseIndentList().addLast(decreaseBlockIndentSelectionHandler);
		getDecreaseIndentList().addLast(decreaseListLevelDotHandler);
    getDecreaseIndentList().addLast(decreaseBlockIndentDotHandler);

	}

	public void setFilterDocument(boolean flag) {
		filterDocument = flag;
	}
	public final boolean getFilterDocument() {
		return filterDocument;
	}

	public final DocumentFilter getDocumentFilter() {
		return documentFilter;
	}

	/**
	 * Loaded on first use and cached; if loading fails, the error is printed, null is returned,
	 * and the next call tries again.
	 */
	private CSSStyleSheet getUserAgentStyleSheet() {
                if (userAgentStyleSheet == null) {
                        try {
                                userAgentStyleSheet = XHTMLToolkit.getXHTMLTransitionalStyleSheet();
                        } catch (Throwable t) {
                                t.printStackTrace();
                        }
                }
                return userAgentStyleSheet;
        }

	public final ElementList getHTMLRoot() {
		return htmlRoot;
	}
	/**
	 * A null format is ignored; the list is created on first use and bound to the HTML root
	 * element list.
	 */
	public void addHTMLElementFormat(Format format) {
		if (format != null) {
			if (htmlElementFormats == null) {
				htmlElementFormats = new FormatList();
				htmlElementFormats.setElementList(htmlRoot);
				htmlElementFormats.setFormatProvider(new NodeFormatProvider());
			}
			htmlElementFormats.addFormat(format);
		}
	}
	/**
	 * Does nothing if no format was ever added.
	 */
	public void removeHTMLElementFormat(Format format) {
		if (htmlElementFormats != null) {
			htmlElementFormats.removeFormat(format);
		}
	}

	/**
	 * Initializes the XHTML-document. This includes filtering non-XHTML-conform parts of the DOM and
	 * eventually repairing XHTML-structures.
	 */
	@Override
	public void initDocument() {
		super.initDocument();

		initUserAgentStyleSheets();
		// Forms and scripts of the document run through the module.
		getXHTMLModule().attachDocument(getDocument());
		final JXMLComponent component = getComponent();
		// Filtering only runs when this kit is the component's active kit, so a kit that is built
		// but not installed never changes the document.
		if (filterDocument && component.getEditorKit() == this) {
			final UndoableEditManager undoableEditManager = getUndoableEditManager();
			// Undo is switched off while filtering and building the skeleton, so those repairs
			// never show up as user edits; the finally block restores the previous state even if
			// filtering throws.
			final boolean undoState = undoableEditManager.isEnabled();
			try {
				undoableEditManager.setEnabled(false);
				documentFilter.filterIncoming(getDocument(), getStyledDocument());
				ensureDocumentSkeleton();
			} finally {
				undoableEditManager.setEnabled(undoState);
			}
		}
	}

	/**
	 * Detaches the module of forms and scripts before the inherited release (the reverse of
	 * initDocument).
	 */
	@Override
	public void releaseDocument() {
		if (xhtmlModule != null) {
			xhtmlModule.detachDocument();
		}
		super.releaseDocument();
	}

	/**
	 * Returns the module that runs the forms and scripts of the edited document; one per kit,
	 * attached to each document in turn and published on the component's view root as
	 * <code>com.dallator.xml.xhtml.xhtmlModule</code>.
	 */
	public XHTMLModule getXHTMLModule() {
		if (xhtmlModule == null) {
			xhtmlModule = new XHTMLModule(true);
		}
		return xhtmlModule;
	}

	/**
	 * Moves the module property from the old component's view root to the new one.
	 */
	final class XHTMLModuleComponentListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			JXMLComponent oldComponent = (JXMLComponent) event.getOldValue();
			JXMLComponent newComponent = (JXMLComponent) event.getNewValue();
			if (oldComponent != null && oldComponent.getViewRoot() != null) {
				oldComponent.getViewRoot().removeProperty(XHTML_MODULE_PROPERTY);
			}
			if (newComponent != null && newComponent.getViewRoot() != null) {
				newComponent.getViewRoot().setProperty(XHTML_MODULE_PROPERTY, getXHTMLModule());
			}
		}
	}

	/**
	 * Ensures that an HTML document has an html and a body element, and that the body
	 * contains an editable element.
	 */
	private final void ensureDocumentSkeleton() {
		final Document document = getDocument();
		if (document instanceof HTMLDocument) {
			Node documentElement = document.getDocumentElement();
			if (documentElement == null) {
				// Create the HTML-Element
				final Node html = document.createElementNS("http://www.w3.org/1999/xhtml", "html");
				// Create the Body-Element
				final Node body = document.createElementNS("http://www.w3.org/1999/xhtml", "body");
				// Create an empty default paragraph
				body.appendChild(createEmptyDefaultParagraph(body));
				// BUILD
				html.appendChild(body);
				document.appendChild(html);
			} else {
				final Node body = XHTMLToolkit.getBody(document);
				if (body == null) {
					// Create the Body-Element
					final Node body2 = document.createElementNS("http://www.w3.org/1999/xhtml", "body");
					// Create an empty default paragraph
					body2.appendChild(createEmptyDefaultParagraph(body2));
					// BUILD
					documentElement.appendChild(body2);
				} else {
					// When the body holds no editable element, a default paragraph is inserted at
					// offset 0 so the caret has somewhere to go.
					if (getEditableElementIterator().next(body, 0, EditableElementConfig.ALL) == null) {
						// Create an empty paragraph
						final Insertion insertion = new Insertion(this);
						insertion.setPosition(body, 0);
						insertion.setNodeToEmptyDefaultParagraph();
						insertion.performEditOperation();
					}
				}
			}
		}
	}

	/**
	 * Only the active kit of the component adds the user agent styles, so an inactive kit does not
	 * add its styles to the styled document.
	 */
	protected void initUserAgentStyleSheets() {
		final JXMLComponent component = getComponent();
		if (component.getEditorKit() == this) {
			XHTMLToolkit.addXHTMLStylesToStyledDocument(component.getStyledDocument(), component.getXMLContainer(), (CSSStyleSheetImpl) getUserAgentStyleSheet());
		}
	}

	@Override
	protected ImportFlavor createImportFlavor(String flavor) {
		if (flavor.equalsIgnoreCase(HTML_IMPORT_FLAVOR)) {
			return createHTMLImportFlavor();
		} else if (flavor.equalsIgnoreCase(PLAIN_TEXT_IMPORT_FLAVOR)) {
			return new PlainTextImportFlavor(PLAIN_TEXT_IMPORT_FLAVOR, "Plain Text");
		} else if (flavor.equalsIgnoreCase(IMAGE_IMPORT_FLAVOR)) {
			return new ImageImportFlavor(IMAGE_IMPORT_FLAVOR);
		} else if (flavor.equalsIgnoreCase(FILE_LIST_IMPORT_FLAVOR)) {
			return new FileListImportFlavor(FILE_LIST_IMPORT_FLAVOR);
		} else {
			return super.createImportFlavor(flavor);
		}
	}

	private ImportFlavor createHTMLImportFlavor() {
		HTMLImportFlavor importFlavor = new HTMLImportFlavor(HTML_IMPORT_FLAVOR, "HTML");

		FormatRuleList list = new FormatRuleList();

		list.setDefaultMode(FormatRuleList.MODE_REMOVE);
		list.setMode(FormatRuleList.TYPE_INLINE_ELEMENT, FormatRuleList.MODE_RETAIN);

		// Maps the alternate tags to one canonical name, so pasted b becomes strong and i becomes
		// em, matching the names the bold and italic actions use.
		list.addInlineRule(FormatRule.forName(new String[] {"strong", "b"}, "strong"));
		list.addInlineRule(FormatRule.forName(new String[] {"em", "i"}, "em"));
    	list.addInlineRule(FormatRule.forName("u"));
    	list.addInlineRule(FormatRule.forName(new String[] {"strike", "s"}, "strike"));
		list.addInlineRule(FormatRule.forName("sup sub"));
		list.addInlineRule(FormatRule.forAttributeAndName("a", "href"));
		list.addInlineRule(FormatRule.forAttributeAndName("a", "id"));
		// The style attribute is kept on any inline element, so inline CSS survives import.
		list.addInlineElementRule(FormatRule.forAttribute("style"));

		// Only these four align values are imported on paragraphs.
		list.addParagraphRule(FormatRule.forAttributeAndName(null, "align", new String[] {"left", "right", "center", "justify"}));

		// Only the listed table and cell attributes are imported by these rules.
		list.addTableRule(FormatRule.forAttribute("border"));
		list.addTableRule(FormatRule.forAttribute("width"));
		list.addTableRule(FormatRule.forAttribute("height"));
		list.addTableRule(FormatRule.forAttribute("cellspacing"));
		list.addTableRule(FormatRule.forAttribute("cellpadding"));

		list.addTableCellRule(FormatRule.forAttribute("colspan"));
		list.addTableCellRule(FormatRule.forAttribute("rowspan"));
		list.addTableCellRule(FormatRule.forAttribute("width"));
		list.addTableCellRule(FormatRule.forAttribute("height"));
		list.addTableCellRule(FormatRule.forAttribute("valign"));

                FormatRuleImportFilter filter = new FormatRuleImportFilter();
                filter.setFormatRuleList(list);
                importFlavor.addImportFilter(filter);

		return importFlavor;
	}

	@Override
	protected ExportFlavor createExportFlavor(String flavor) {
    	if (flavor.equalsIgnoreCase(RO_HTML_EXPORT_FLAVOR)) {
      		return new HTMLExportFlavor(RO_HTML_EXPORT_FLAVOR, "text/ro-html; class=java.lang.String", "HTML (intern)");
      	} else if (flavor.equalsIgnoreCase(HTML_EXPORT_FLAVOR)) {
      	HTMLExportFlavor exportFlavor = new HTMLExportFlavor(HTML_EXPORT_FLAVOR, "text/html; class=java.lang.String", "HTML");
      	// Exports only the fragment, not a whole document, for the public HTML flavor; the
      	// internal flavor keeps the default setting.
      	exportFlavor.setFragmentOnly(true);
      	return exportFlavor;
    	} else if (flavor.equalsIgnoreCase(PLAIN_TEXT_EXPORT_FLAVOR)) {
      		return new PlainTextExportFlavor(PLAIN_TEXT_EXPORT_FLAVOR);
    	} else if (flavor.equalsIgnoreCase(IMAGE_EXPORT_FLAVOR)) {
      		return new ImageExportFlavor(IMAGE_EXPORT_FLAVOR);
    	} else {
      		return super.createExportFlavor(flavor);
    	}
  	}

	public Format getBoldFormat() {
		return boldFormat;
	}

	public Format getItalicFormat() {
		return italicFormat;
	}

	public Format getUnderlineFormat() {
		return underlineFormat;
	}

	public Format getStrikeThroughFormat() {
		return strikeThroughFormat;
	}

	public Format getScriptFormat() {
		return scriptFormat;
	}

	public Format getFontFamilyFormat() {
		return fontFamilyFormat;
	}

	public Format getFontSizeFormat() {
		return fontSizeFormat;
	}

	public Format getColorFormat() {
		return colorFormat;
	}

	public Format getBackgroundColorFormat() {
		return backgroundColorFormat;
	}

	public Format getBlockIndentFormat() {
		return blockIndentFormat;
	}

	public FloatStyleIterator getBlockIndentIncIterator() {
		return blockIndentIncIterator;
	}

	public FloatStyleIterator getBlockIndentDecIterator() {
		return blockIndentDecIterator;
	}

	public Format getStyleTemplateFormat() {
		return styleTemplateFormat;
	}

	public Format getAlignFormat() {
		return alignFormat;
	}

	/**
	 * Returns the next indent for the dot's element, or null when there is no dot or element, or
	 * when the iterator offers no next value; dot handlers use null to pass the key on.
	 */
	private Format getNextBlockIndentByCaret() {
		final Caret caret = getCaret();
		if (caret != null && caret.hasDot()) {
			final BoundaryPoint dot = caret.getDot();
			final BoundaryContainer dotElement = caret.getDotElement();
			if (dot != null && dotElement != null) {
				return blockIndentIncIterator.next(getFormatForElement(dotElement, blockIndentFormat));
			}
		}
		return null;
	}

	final Format getPreviousBlockIndentByCaret() {
		final Caret caret = getCaret();
		if (caret != null && caret.hasDot()) {
			final BoundaryPoint dot = caret.getDot();
			final BoundaryContainer dotElement = caret.getDotElement();
			if (dot != null && dotElement != null) {
				return blockIndentDecIterator.next(getFormatForElement(dotElement, blockIndentFormat));
			}
		}
		return null;
	}

	/**
	 * Indents the list that holds the dot's list item; returns null when the dot is not inside a
	 * list item.
	 */
	public Format getNextListIndentByCaret() {
		final Caret caret = getCaret();
		if (caret != null && caret.hasDot()) {
			final BoundaryPoint dot = caret.getDot();
			final Block dotBlock = caret.getDotBlock();
			if (dot != null && dotBlock != null) {
				final Node listItem = dotBlock.getListItem();
				final Node list = getListToolkit().getListForListItem(listItem);
				if (listItem != null && list != null) {
					return listIndentIncIterator.next(getFormatForNode(list, listIndentFormat));
				}
			}
		}
		return null;
	}

	public Format getPreviousListIndentByCaret() {
		final Caret caret = getCaret();
		if (caret != null && caret.hasDot()) {
			final BoundaryPoint dot = caret.getDot();
			final Block dotBlock = caret.getDotBlock();
			if (dot != null && dotBlock != null) {
				final Node listItem = dotBlock.getListItem();
				final Node list = getListToolkit().getListForListItem(listItem);
				if (listItem != null && list != null) {
					return listIndentDecIterator.next(getFormatForNode(list, listIndentFormat));
				}
			}
		}
		return null;
	}

	public Format getListFormat() {
		return listFormat;
	}

	public Format getListIndentFormat() {
		return listIndentFormat;
	}

	public FloatStyleIterator getListIndentIncIterator() {
		return listIndentIncIterator;
	}

	public FloatStyleIterator getListIndentDecIterator() {
		return listIndentDecIterator;
	}


	public ContextHandler getIncreaseBlockIndentSelectionHandler() {
		return increaseBlockIndentSelectionHandler;
	}

	public ContextHandler getDecreaseBlockIndentSelectionHandler() {
		return decreaseBlockIndentSelectionHandler;
	}

	public ContextHandler getIncreaseBlockIndentDotHandler() {
		return increaseBlockIndentDotHandler;
	}

	public ContextHandler getDecreaseBlockIndentDotHandler() {
		return decreaseBlockIndentDotHandler;
	}

	public ContextHandler getIncreaseBlockIndentDotAtStartHandler() {
		return increaseBlockIndentDotAtStartHandler;
	}

	public ContextHandler getDecreaseBlockIndentDotAtStartHandler() {
		return decreaseBlockIndentDotAtStartHandler;
	}


	public ContextHandler getIncreaseListLevelSelectionHandler() {
		return increaseListLevelSelectionHandler;
	}

	public ContextHandler getDecreaseListLevelSelectionHandler() {
		return decreaseListLevelSelectionHandler;
	}

	/**
	 * @return The handler to increase the list level on the insertion dot.
	 */
	public ContextHandler getIncreaseListLevelDotHandler() {
		return increaseListLevelDotHandler;
	}

	/**
	 * @return The handler to decrease the list level on the insertion dot.
	 */
	public ContextHandler getDecreaseListLevelDotHandler() {
		return decreaseListLevelDotHandler;
	}

	/**
	 * @return The handler to increase the list level on the insertion dot if at the start of the dot's block.
	 */
	public ContextHandler getIncreaseListLevelDotAtStartHandler() {
		return increaseListLevelDotAtStartHandler;
	}

	/**
	 * @return The handler to decrease the list level on the insertion dot if at the start of the dot's block.
	 */
	public ContextHandler getDecreaseListLevelDotAtStartHandler() {
		return decreaseListLevelDotAtStartHandler;
	}

	/**
	 * @return The handler to decrease the list level on the insertion dot if the dot's block is empty.
	 */
	public ContextHandler getDecreaseListLevelEmptyDotHandler() {
		return decreaseListLevelEmptyDotHandler;
	}


	public ContextHandler getIncreaseListIndentDotAtStartHandler() {
		return increaseListIndentDotAtStartHandler;
	}

	public ContextHandler getDecreaseListIndentDotAtStartHandler() {
		return decreaseListIndentDotAtStartHandler;
	}

	/**
	 * @return The handler to remove a list item on the insertion dot if at the start of the dot's block.
	 */
	public ContextHandler getRemoveListItemDotAtStartHandler() {
		return removeListItemDotAtStartHandler;
	}

	/**
	 * @return The handler to remove a list item on the insertion dot if the dot's block is empty.
	 */
	public ContextHandler getRemoveListItemEmptyDotHandler() {
		return removeListItemEmptyDotHandler;
	}

	public static class HTMLElementFormattingAction extends FormattingAction {

		private ElementEditabilityRequirement	elementRequirement		= new ElementEditabilityRequirement();

		public HTMLElementFormattingAction(String actionName, boolean enabled, XMLEditorKit editorKit, String displayName,
                        Format format, Format enabledStateFormat, boolean isFormatEditable) {
			super(actionName, enabled, editorKit, displayName, format, enabledStateFormat, isFormatEditable, new ElementFormattingOperation(),
                              ((XHTMLEditorKit)editorKit).getHTMLRoot());

			this.elementRequirement.setEditorKit(editorKit);

			addEnabledStateRequirement(this.elementRequirement);
		}

		@Override
		public void init() {
			super.init();

			// The element list is attached at init and cleared at release, so the requirement
			// never holds onto the kit's root after the action is released.
			this.elementRequirement.setElementList(((XHTMLEditorKit) getEditorKit()).getHTMLRoot());
		}

		@Override
		public void release() {
			super.release();

			this.elementRequirement.setElementList(null);
		}

	}

	public static class HTMLElementFormatIterationAction extends FormatIterationAction {

		private ElementEditabilityRequirement	elementRequirement		= new ElementEditabilityRequirement();

		public HTMLElementFormatIterationAction(String actionName, boolean enabled, XMLEditorKit editorKit, String displayName,
                        Format enabledStateFormat, FormatIterator iterator) {
			super(actionName, enabled, editorKit, displayName, enabledStateFormat, iterator,
					new ElementFormattingOperation(), ((XHTMLEditorKit) editorKit).getHTMLRoot());

			this.elementRequirement.setEditorKit(editorKit);

			addEnabledStateRequirement(this.elementRequirement);
		}

		@Override
		public void init() {
			super.init();

			this.elementRequirement.setElementList(((XHTMLEditorKit) getEditorKit()).getHTMLRoot());
		}

		@Override
		public void release() {
			super.release();

			this.elementRequirement.setElementList(null);
		}

	}

	  /**
	   * The HTMLElementList holds the document element as its only element.
	   */
	  final class HTMLElementList extends AbstractCaretElementList {

                /**
                 * The root list always has at most one element, the document element, whatever the
                 * caret holds; it is empty when there is no document or document element.
                 */
                @Override
                protected void collectForSelection(Caret caret, List list) {
                        addDocumentElement(list);
                }

                @Override
                protected void collectForDot(Caret caret, List list) {
                        addDocumentElement(list);
                }

                @Override
                protected void listChanged(List oldList) {
                }

                private void addDocumentElement(List list) {
                        final Document document = XHTMLEditorKit.this.getDocument();
                        if (document != null) {
                                final Element documentElement = document.getDocumentElement();
                                if (documentElement != null) {
                                        list.add(documentElement);
                                }
                        }
                }
          }

	/**
	 * Action to set an HTML element's format bold.
	 */
	public static class BoldAction extends InlineToolkit.InlineFormattingAction {
		public BoldAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
			super(actionName, true, editorKit, displayName, editorKit.getBoldFormat(), BOLD_DESCRIPTOR.getFirstNameFormat(), true);
		}
	}

	/**
	 * Action to set an HTML element's default format bold.
	 */
	public static class SetBoldAction extends InlineToolkit.InlineFormattingAction {
		public SetBoldAction(String actionName, boolean enabled, XHTMLEditorKit editorKit, String displayName, String boldFormatName) {
			super(actionName, enabled, editorKit, displayName, editorKit.getBoldFormat(), BOLD_DESCRIPTOR.getFormat(boldFormatName), true);
			setActionCommandKey(boldFormatName);
		}
	}

	/**
	 * Action to set an HTML element's format italic.
	 */
	public static class ItalicAction extends InlineToolkit.InlineFormattingAction {
		public ItalicAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
			super(actionName, true, editorKit, displayName, editorKit.getItalicFormat(), ITALIC_DESCRIPTOR.getFirstNameFormat(), true);
		}
	}

	/**
		* Action to set an HTML element's default format italic.
		*/
	public static class SetItalicAction extends InlineToolkit.InlineFormattingAction {
		public SetItalicAction(String actionName, boolean enabled, XHTMLEditorKit editorKit, String displayName, String italicFormatName) {
			super(actionName, enabled, editorKit, displayName, editorKit.getItalicFormat(), ITALIC_DESCRIPTOR.getFormat(italicFormatName), true);
			setActionCommandKey(italicFormatName);
		}
	}

	/**
	 * Action to set an HTML element's format underline.
	 */
	public static class UnderlineAction extends InlineToolkit.InlineFormattingAction {
		public UnderlineAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName, editorKit.getUnderlineFormat(), UNDERLINE_DESCRIPTOR.getFirstNameFormat(), true);
		}
	}

	/**
		* Action to set an HTML element's default format underline.
		*/
	public static class SetUnderlineAction extends InlineToolkit.InlineFormattingAction {
		public SetUnderlineAction(String actionName, boolean enabled, XHTMLEditorKit editorKit, String displayName, String underlineFormatName) {
      super(actionName, enabled, editorKit, displayName, editorKit.getUnderlineFormat(), UNDERLINE_DESCRIPTOR.getFormat(underlineFormatName), true);
			setActionCommandKey(underlineFormatName);
		}
	}

	/**
	 * Action to set an HTML element's format strike.
	 */
	public static class StrikeThroughAction extends InlineToolkit.InlineFormattingAction {
		public StrikeThroughAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName, editorKit.getStrikeThroughFormat(), STRIKE_THROUGH_DESCRIPTOR.getFirstNameFormat(), true);
		}
	}

	/**
		* Action to set an HTML element's default format strike.
		*/
	public static class SetStrikeThroughAction extends InlineToolkit.InlineFormattingAction {
		public SetStrikeThroughAction(String actionName, boolean enabled, XHTMLEditorKit editorKit, String displayName, String strikeThroughFormatName) {
      super(actionName, enabled, editorKit, displayName, editorKit.getStrikeThroughFormat(), STRIKE_THROUGH_DESCRIPTOR.getFormat(strikeThroughFormatName), true);
			setActionCommandKey(strikeThroughFormatName);
		}
	}

	/**
	 * The script container for supercript as well as subscript only.
	 */
	public static class ScriptAction extends InlineToolkit.InlineFormattingAction {

		public ScriptAction(final String actionName, final boolean anyAccepted, final XHTMLEditorKit editorKit, final String displayName) {
			super(actionName, anyAccepted, editorKit, displayName, editorKit.getScriptFormat(), null, false);
		}

	}

	/**
	 * Action to set an HTML element's format script.
	 */
	public static class SetScriptAction extends InlineToolkit.InlineFormattingAction {
		public SetScriptAction(String actionName, boolean enabled, XHTMLEditorKit editorKit, String displayName, String scriptFormatName) {
			super(actionName, enabled, editorKit, displayName, editorKit.getScriptFormat(), SCRIPT_DESCRIPTOR.getFormat(scriptFormatName), true);
			setActionCommandKey(scriptFormatName);
		}
	}

	/**
	 * The font-family container only.
	 */
	private static class FontFamilyAction extends InlineToolkit.InlineFormattingAction {

		public FontFamilyAction(final String actionName, final boolean anyAccepted, final XHTMLEditorKit editorKit, final String displayName) {
			super(actionName, anyAccepted, editorKit, displayName, editorKit.getFontFamilyFormat(), null, false);
		}

	}

	/**
	 * Action to set an HTML elements font style to the given font-family.
	 */
	public static class SetFontFamilyAction extends InlineToolkit.InlineFormattingAction {
		public SetFontFamilyAction(String actionName, boolean enabled, XHTMLEditorKit editorKit, String displayName, String familyFormatName) {
			super(actionName, enabled, editorKit, displayName, editorKit.getFontFamilyFormat(), FONT_FAMILY_DESCRIPTOR.getFormat(familyFormatName), false);
			setActionCommandKey(familyFormatName);
		}
	}

	/**
	 * The font-size container for specific sizes only.
	 */
	private static class FontSizeAction extends InlineToolkit.InlineFormattingAction {

		public FontSizeAction(final String actionName, final boolean anyAccepted, final XHTMLEditorKit editorKit, final String displayName) {
			super(actionName, anyAccepted, editorKit, displayName, editorKit.getFontSizeFormat(), null, false);
		}

	}

	/**
	 * Action to set an HTML element's font style to the given font-size.
	 */
	public static class SetFontSizeAction extends InlineToolkit.InlineFormattingAction {

		public SetFontSizeAction(final String actionName, final boolean anyAccepted, final XHTMLEditorKit editorKit,
				final String displayName, final String sizeFormat) {
			super(actionName, anyAccepted, editorKit, displayName, editorKit.getFontSizeFormat(), FONT_SIZE_DESCRIPTOR
					.getFormat(sizeFormat), false);
			setActionCommandKey(sizeFormat);
		}

	}

	/**
	 * Action to increase an HTML element's font size.
	 */
	public static class IncreaseFontSizeAction extends InlineToolkit.InlineFormatIterationAction {
		public IncreaseFontSizeAction(String actionName, boolean anyAccepted, XHTMLEditorKit editorKit, String displayName) {
			super(actionName, anyAccepted, editorKit, displayName, editorKit.getFontSizeFormat(),
					editorKit.fontSizeIncIterator);
		}
	}

	/**
	 * Action to decrease an HTML element's font size.
	 */
	public static class DecreaseFontSizeAction extends InlineToolkit.InlineFormatIterationAction {
		public DecreaseFontSizeAction(String actionName, boolean anyAccepted, XHTMLEditorKit editorKit, String displayName) {
			super(actionName, anyAccepted, editorKit, displayName, editorKit.getFontSizeFormat(),
					editorKit.fontSizeDecIterator);
		}
	}

	/**
	 * The color container for specific colors only.
	 */
	public static class ColorAction extends InlineToolkit.InlineFormattingAction {

		public ColorAction(final String actionName, final boolean anyAccepted, final XHTMLEditorKit editorKit, final String displayName) {
			super(actionName, anyAccepted, editorKit, displayName, editorKit.getColorFormat(), null, false);
		}

	}

	/**
	 * Action to set an HTML element's color.
	 */
	public static class SetColorAction extends InlineToolkit.InlineFormattingAction {

		public SetColorAction(final String actionName, final boolean anyAccepted, final XHTMLEditorKit editorKit,
				final String displayName, final String colorName) {
			super(actionName, anyAccepted, editorKit, displayName, editorKit.getColorFormat(), COLOR_DESCRIPTOR.getFormat(colorName), false);
			setActionCommandKey(colorName);
		}

	}

	/**
	 * The background-color container for specific colors only.
	 */
	public static class BackgroundColorAction extends InlineToolkit.InlineFormattingAction {
		public BackgroundColorAction(final String actionName, final boolean anyAccepted, final XHTMLEditorKit editorKit, final String displayName) {
			super(actionName, anyAccepted, editorKit, displayName, editorKit.getBackgroundColorFormat(), null, false);
		}
	}

	/**
	 * Action to set an HTML element's background color.
	 */
	public static class SetBackgroundColorAction extends InlineToolkit.InlineFormattingAction {

		public SetBackgroundColorAction(final String actionName, final boolean anyAccepted, final XHTMLEditorKit editorKit,
				final String displayName, final String colorName) {
			super(actionName, anyAccepted, editorKit, displayName, editorKit.getBackgroundColorFormat(), BACKGROUND_COLOR_DESCRIPTOR
					.getFormat(colorName), false);
			setActionCommandKey(colorName);
		}

	}


	public static class StyleTemplateAction extends BlockToolkit.BlockFormattingAction {
		public StyleTemplateAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName, editorKit.getStyleTemplateFormat(), null, false);
    }
  }


	public static class SetStyleTemplateAction extends BlockToolkit.BlockFormattingAction {
		public SetStyleTemplateAction(String actionName, boolean enabled, XHTMLEditorKit editorKit, String displayName, String templateFormatName) {
      // The enabled flag is ignored; the action is always built as enabled.
      super(actionName, true, editorKit, displayName, editorKit.getStyleTemplateFormat(), editorKit.getStyleTemplateFormat().getFormat(templateFormatName), false);
			setActionCommandKey(templateFormatName);
		}
	}


 	public static class AlignAction extends BlockToolkit.BlockFormattingAction {
		public AlignAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName, editorKit.getAlignFormat(), null, false);
		}
 	}

 	public static class SetAlignAction extends BlockToolkit.BlockFormattingAction {
 		public SetAlignAction(String actionName, boolean enabled, XHTMLEditorKit editorKit, String displayName, String alignMode) {
 			super(actionName, true, editorKit, displayName, editorKit.getAlignFormat(), ALIGN_DESCRIPTOR.getFormat(alignMode), true);
 			setActionCommandKey(alignMode);
 		}
 	}


	public static class BlockIndentAction extends BlockToolkit.BlockFormattingAction {
 		public BlockIndentAction(final String actionName, final boolean anyAccepted, final XHTMLEditorKit editorKit, final String displayName) {
			super(actionName, anyAccepted, editorKit, displayName, editorKit.getBlockIndentFormat(), null, false);
      	}
 	}

 	public static class SetBlockIndentAction extends BlockToolkit.BlockFormattingAction {
 		public SetBlockIndentAction(final String actionName, final boolean anyAccepted, final XHTMLEditorKit editorKit,
				final String displayName, final String blockIndentFormat) {
 			super(actionName, anyAccepted, editorKit, displayName, editorKit.getBlockIndentFormat(), BLOCK_INDENT_DESCRIPTOR.getFormat(blockIndentFormat), false);
			setActionCommandKey(blockIndentFormat);
		}
	}

	/**
	 * Identifies the action to increase the block indent on a current selection or dot.
	 */
	public static class IncreaseBlockIndentAction extends DefaultXMLAction {
        public IncreaseBlockIndentAction(String actionName, final boolean anyAccepted, XHTMLEditorKit editorKit, String namedAction) {
            super(actionName, anyAccepted, editorKit, namedAction, 39);
        }

        @Override
        protected void actionPerformedImpl(ActionEvent e) {
            final XHTMLEditorKit editorKit = (XHTMLEditorKit) getEditorKit();
            final Caret caret = getCaret();
            if (editorKit != null && caret != null) {
                if (caret.hasSelection()) {
                	// Selected elements are gathered and indented in one operation; the selection
                	// is then set again, since the edit could otherwise move or drop it.
                	final ArrayList elementCollection = new ArrayList();
                    final BoundaryContainer[] selectionList = caret.getSelectionList();
                    editorKit.collectElements(selectionList, elementCollection, false);
    				applyIncreaseBlockIndent(elementCollection, editorKit);

					caret.select(selectionList);

				} else if (caret.hasDot()) {
					final BoundaryContainer dotElement = caret.getDotElement();
					if (dotElement != null) {
						final ArrayList elementCollection = new ArrayList();
						elementCollection.add(dotElement);
						applyIncreaseBlockIndent(elementCollection, editorKit);
					}
                }
            }
        }

        private void applyIncreaseBlockIndent(final ArrayList elementCollection, final XHTMLEditorKit editorKit) {
            final ElementIterationFormatting recorder = new ElementIterationFormatting(getEditorKit());
            recorder.setElementCollection(elementCollection);
            recorder.setFormat(editorKit.getBlockIndentFormat());
            recorder.setFormatIterator(editorKit.getBlockIndentIncIterator());
            recorder.setRecorderByChangeToolkit();
            recorder.perform();
		}
	}

	/**
	 * Identifies the action to decrease the block indent on a current selection or dot.
	 */
	public static class DecreaseBlockIndentAction extends DefaultXMLAction {
        public DecreaseBlockIndentAction(String actionName, final boolean anyAccepted, XHTMLEditorKit editorKit, String namedAction) {
            super(actionName, anyAccepted, editorKit, namedAction, 39);
        }

        @Override
        protected void actionPerformedImpl(ActionEvent e) {
            final XHTMLEditorKit editorKit = (XHTMLEditorKit) getEditorKit();
            final Caret caret = getCaret();
            if (editorKit != null && caret != null) {
                if (caret.hasSelection()) {
                	final ArrayList elementCollection = new ArrayList();
                    final BoundaryContainer[] selectionList = caret.getSelectionList();
                    editorKit.collectElements(selectionList, elementCollection, false);
    				applyDecreaseBlockIndent(elementCollection, editorKit);

					caret.select(selectionList);

				} else if (caret.hasDot()) {
					final BoundaryContainer dotElement = caret.getDotElement();
					if (dotElement != null) {
						final ArrayList elementCollection = new ArrayList();
						elementCollection.add(dotElement);
						applyDecreaseBlockIndent(elementCollection, editorKit);
					}
                }
            }
        }

        private void applyDecreaseBlockIndent(final ArrayList elementCollection, final XHTMLEditorKit editorKit) {
            final ElementIterationFormatting recorder = new ElementIterationFormatting(getEditorKit());
            recorder.setElementCollection(elementCollection);
            recorder.setFormat(editorKit.getBlockIndentFormat());
            recorder.setFormatIterator(editorKit.getBlockIndentDecIterator());
            recorder.setRecorderByChangeToolkit();
            recorder.perform();
		}
	}


	public static class ListAction extends ListToolkit.ListFormattingAction {
		public ListAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName, editorKit.listFormat, null, false);
    }
  }

	public static class SetListAction extends ListToolkit.ListFormattingAction {
		public SetListAction(String actionName, boolean enabled, XHTMLEditorKit editorKit, String displayName, String listModeName) {
      super(actionName, true, editorKit, displayName, editorKit.listFormat, LIST_DESCRIPTOR.getFormat(listModeName), true);
			setActionCommandKey(listModeName);
		}
	}


	public static class IncreaseListIndentAction extends DefaultXMLAction {
    public IncreaseListIndentAction(String actionName, final boolean anyAccepted, XHTMLEditorKit editorKit, String namedAction) {
   		super(actionName, anyAccepted, editorKit, namedAction, 39);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
        final XHTMLEditorKit editorKit = (XHTMLEditorKit) getEditorKit();
        if (editorKit != null) {
            final ElementIterationFormatting recorder = new ElementIterationFormatting(getEditorKit());
            // Applies to every list the list toolkit currently holds, not just the one under the
            // dot.
            recorder.setElementCollection(SystemToolkit.listModelToCollection(editorKit.getListToolkit().getLists(), null, false));
            recorder.setFormat(editorKit.listIndentFormat);
            recorder.setFormatIterator(editorKit.listIndentIncIterator);
            recorder.setRecorderByChangeToolkit();
            recorder.perform();
        }
    }
	}

	public static class DecreaseListIndentAction extends DefaultXMLAction {
    public DecreaseListIndentAction(String actionName, final boolean anyAccepted, XHTMLEditorKit editorKit, String namedAction) {
			super(actionName, anyAccepted, editorKit, namedAction, 39);
      }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
        final XHTMLEditorKit editorKit = (XHTMLEditorKit) getEditorKit();
        if (editorKit != null) {
            final ElementIterationFormatting recorder = new ElementIterationFormatting(getEditorKit());
            recorder.setElementCollection(SystemToolkit.listModelToCollection(editorKit.getListToolkit().getLists(), null, false));
            recorder.setFormat(editorKit.listIndentFormat);
            recorder.setFormatIterator(editorKit.listIndentDecIterator);
            recorder.setRecorderByChangeToolkit();
            recorder.perform();
        }
    }
	}

	public static class DisableListAction extends ListToolkit.DisableListAction {
    public DisableListAction(String actionName, boolean alwaysEnabled, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, editorKit, displayName);
    }
  }


	public static class TableAction extends DefaultXMLAction {

		private SelectedContainerListener selectedContainerListener;

		private boolean                   tablesPresent;

		public TableAction(final String actionName, final boolean anyAccepted, final XHTMLEditorKit editorKit, final String displayName) {
			super(actionName, anyAccepted, editorKit, displayName, 39);
		}

		@Override
		public void init() {
			super.init();

			selectedContainerListener = new SelectedContainerListener();
			getTableToolkit().addPropertyChangeListener(getPropertyName(), selectedContainerListener);

			updateEnabledState();
		}
		@Override
		public void release() {
			// The listener is removed before release so a later property change cannot update an
			// action that has been released.
			getTableToolkit().removePropertyChangeListener(getPropertyName(), selectedContainerListener);
			selectedContainerListener = null;

			super.release();

			updateEnabledState();
		}

		protected String getPropertyName() {
			return "currentTables";
		}


		@Override
		protected boolean getEnabledState() {
			// Enabled only while at least one table is current and the base state is enabled; the
			// listener updates the flag whenever the current tables change.
			return tablesPresent && super.getEnabledState();
		}


		protected boolean determineEnabledState() {
			return getTableToolkit().getCurrentTableCount() > 0;
		}
		protected void updateEnabledState() {
			tablesPresent = determineEnabledState();
			setEnabled(getEnabledState());
		}

		class SelectedContainerListener implements PropertyChangeListener {

			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				updateEnabledState();
			}

		}

	}

	public static class TableCellVAlignAction extends TableToolkit.TableCellFormattingAction {
		public TableCellVAlignAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName, editorKit.tableCellVAlignFormat, null, false);
		}
	}
	public static class SetTableCellVAlignAction extends TableToolkit.TableCellFormattingAction {
		public SetTableCellVAlignAction(String actionName, XHTMLEditorKit editorKit, String displayName, String valignFormat) {
      super(actionName, true, editorKit, displayName, editorKit.tableCellVAlignFormat, editorKit.tableCellVAlignFormat.getFormat(valignFormat), false);
			setActionCommandKey(valignFormat);
		}
	}



	/**
	 * Identifies the action to increase the indention on a current selection or dot. This action dispatches to the
	 * <code>ContextHandler</code>s of the increase indent list.
	 */
	public static class IncreaseIndentAction extends DefaultXMLAction {
		public IncreaseIndentAction(String actionName, final boolean anyAccepted, XHTMLEditorKit editorKit, String namedAction) {
			super(actionName, anyAccepted, editorKit, namedAction, 39);
		}

		@Override
		protected void actionPerformedImpl(ActionEvent e) {
			final XMLEditorKit editorKit = getEditorKit();
			if (editorKit != null) {
				editorKit.getIncreaseIndentList().handle();
			}
		}
	}

	/**
	 * Identifies the action to decrease the indention on a current selection or dot. This action dispatches to the
	 * <code>ContextHandler</code>s of the decrease indent list.
	 */
	public static class DecreaseIndentAction extends DefaultXMLAction {
    public DecreaseIndentAction(String actionName, final boolean anyAccepted, XHTMLEditorKit editorKit, String namedAction) {
			super(actionName, anyAccepted, editorKit, namedAction, 39);
      }
		@Override
		protected void actionPerformedImpl(ActionEvent e) {
			final XMLEditorKit editorKit = getEditorKit();
			if (editorKit != null) {
				editorKit.getDecreaseIndentList().handle();
			}
		}
				}



	/**
	 * Handler to dispatch a requested increase block indent based on a current selection at the time of the request.
	 */
	final class IncreaseBlockIndentSelectionHandler extends ContextHandler {

	    /**
	     * Verifies, that the current caret has a selection.
		 */
		@Override
		public boolean handle() {
			final Caret caret = XHTMLEditorKit.this.getCaret();
			if (caret != null && caret.hasSelection()) {
				XHTMLEditorKit.this.invokeAction(INCREASE_BLOCK_INDENT_ACTION);
				return true;
			}
			return false;
    }
	}

	/**
	 * Handler to dispatch a requested decrease block indent based on a current selection at the time of the request.
	 */
	final class DecreaseBlockIndentSelectionHandler extends ContextHandler {

	    /**
	     * Handles, if the current caret has a selection.
		 */
		@Override
		public boolean handle() {
			final Caret caret = XHTMLEditorKit.this.getCaret();
			if (caret != null && caret.hasSelection()) {
				XHTMLEditorKit.this.invokeAction(DECREASE_BLOCK_INDENT_ACTION);
				return true;
			}
			return false;
    }
	}

	/**
	 * Handler to increase the block indent on the dot.
	 */
	final class IncreaseBlockIndentDotHandler extends ContextHandler {

	    /**
	     * Handles only the dot.
		 */
		@Override
		public boolean handle() {
			final Caret caret = XHTMLEditorKit.this.getCaret();
			if (caret != null && caret.hasDotOnly() && getNextBlockIndentByCaret() != null) {
				XHTMLEditorKit.this.invokeAction(INCREASE_BLOCK_INDENT_ACTION);
				return true;
      }
			return false;
		}
  }

	final class DecreaseBlockIndentDotHandler extends ContextHandler {

	    /**
	     * Handles only the dot.
		 */
		@Override
		public boolean handle() {
			final Caret caret = XHTMLEditorKit.this.getCaret();
			if (caret != null && caret.hasDotOnly() && getPreviousBlockIndentByCaret() != null) {
				XHTMLEditorKit.this.invokeAction(DECREASE_BLOCK_INDENT_ACTION);
				return true;
      }
			return false;
		}
  }

	final class IncreaseBlockIndentDotAtStartHandler extends ContextHandler {

	    /**
	     * Handles only the dot, if it is at the start of its block.
		 */
		@Override
		public boolean handle() {
			final Caret caret = XHTMLEditorKit.this.getCaret();
			// Also accepts the dot at the start of an element, not just a block, unlike the list
			// level handlers.
			if (caret != null && caret.hasDotOnly() && (caret.isDotAtBlockStart() || caret.isDotAtElementStart()) && getNextBlockIndentByCaret() != null) {
				XHTMLEditorKit.this.invokeAction(INCREASE_BLOCK_INDENT_ACTION);
				return true;
      }
			return false;
		}
	}

	final class DecreaseBlockIndentDotAtStartHandler extends ContextHandler {

	    /**
	     * Handles only the dot, if it is at the start of its block.
		 */
		@Override
		public boolean handle() {
			final Caret caret = XHTMLEditorKit.this.getCaret();
			if (caret != null && caret.hasDotOnly() && (caret.isDotAtBlockStart() || caret.isDotAtElementStart()) && getPreviousBlockIndentByCaret() != null) {
				XHTMLEditorKit.this.invokeAction(DECREASE_BLOCK_INDENT_ACTION);
				return true;
      }
			return false;
		}
	}


	/**
	 * Handler to dispatch a requested increase list level based on a current selection at the time of the request.
	 */
	final class IncreaseListLevelSelectionHandler extends ContextHandler {

	    /**
		 * Dispatches to the default increase list level action.
		 */
		@Override
		public boolean handle() {
			final Caret caret = XHTMLEditorKit.this.getCaret();
			if (caret != null && caret.hasSelection() && listFormat.isValid()) {
				XHTMLEditorKit.this.invokeAction(INCREASE_LIST_LEVEL_ACTION);
				return true;
			}
			return false;
		}

	}

	/**
	 * Handler to dispatch a requested decrease list level based on a current selection at the time of the request.
	 */
	final class DecreaseListLevelSelectionHandler extends ContextHandler {

	    /**
		 * Dispatches to the default decrease list level action.
		 */
		@Override
		public boolean handle() {
			final Caret caret = XHTMLEditorKit.this.getCaret();
			if (caret != null && caret.hasSelection() && listFormat.isValid()) {
				XHTMLEditorKit.this.invokeAction(DECREASE_LIST_LEVEL_ACTION);
				return true;
			}
			return false;
		}

	}

	/**
	 * Handler to dispatch a requested increase list level based on a dot at the time of the request.
	 */
	final class IncreaseListLevelDotHandler extends ContextHandler {

	    /**
		 * Dispatches to the default increase list level action.
		 */
		@Override
		public boolean handle() {
			final Caret caret = XHTMLEditorKit.this.getCaret();
			if (caret != null && caret.hasDotOnly() && listFormat.isValid()) {
				XHTMLEditorKit.this.invokeAction(INCREASE_LIST_LEVEL_ACTION);
				return true;
			}
			return false;
		}

	}

	/**
	 * Handler to dispatch a requested decrease list level based on a dot at the time of the request.
	 */
	final class DecreaseListLevelDotHandler extends ContextHandler {

	    /**
		 * Dispatches to the default decrease list level action.
		 */
		@Override
		public boolean handle() {
			// Only handles the dot when the enclosing list has a parent list, so a top-level list
			// is not decreased here and the key falls through to other handlers.
			final Caret caret = XHTMLEditorKit.this.getCaret();
			if (caret != null && caret.hasDotOnly() && listFormat.isValid() && XHTMLEditorKit.this.getListToolkit().getParentListForList(caret.getDotBlock().getList()) != null) {
				XHTMLEditorKit.this.invokeAction(DECREASE_LIST_LEVEL_ACTION);
				return true;
			}
			return false;
		}

	}

	/**
	 * Handler to increase the list level on the insertion dot if at the start of the dot's block.
	 */
	final class IncreaseListLevelDotAtStartHandler extends ContextHandler {

	    /**
	     * Handles only the dot, if it is at the start of its block.
		 */
		@Override
		public boolean handle() {
			final Caret caret = XHTMLEditorKit.this.getCaret();
			if (caret != null && caret.hasDotOnly() && caret.isDotAtBlockStart() && listFormat.isValid()) {
				XHTMLEditorKit.this.invokeAction(INCREASE_LIST_LEVEL_ACTION);
				return true;
      }
			return false;
	    }

	}

	/**
	 * Handler to decrease the list level on the insertion dot if at the start of its block.
	 */
	final class DecreaseListLevelDotAtStartHandler extends ContextHandler {

	    /**
	     * Handles only the dot, if it is at the start of its block.
		 */
		@Override
		public boolean handle() {
			final Caret caret = XHTMLEditorKit.this.getCaret();
			if (caret != null && caret.hasDotOnly() && caret.isDotAtBlockStart() && listFormat.isValid() && XHTMLEditorKit.this.getListToolkit().getParentListForList(caret.getDotBlock().getList()) != null) {
				XHTMLEditorKit.this.invokeAction(DECREASE_LIST_LEVEL_ACTION);
				return true;
      }
			return false;
	    }

	}

	/**
	 * Handler to decrease the list level on the insertion dot if the dot's block is empty.
	 */
	final class DecreaseListLevelEmptyDotHandler extends ContextHandler {

	    /**
	     * Handles only the dot, if the block is empty.
		 */
		@Override
		public boolean handle() {
			final Caret caret = XHTMLEditorKit.this.getCaret();
			// An empty nested list item on Return moves up one level instead of starting a new
			// item.
			if (caret != null && caret.hasDotOnly() && caret.isDotAtBlockStart() && caret.isDotBlockSpaceOnly() && listFormat.isValid() && XHTMLEditorKit.this.getListToolkit().getParentListForList(caret.getDotBlock().getList()) != null) {
				XHTMLEditorKit.this.invokeAction(DECREASE_LIST_LEVEL_ACTION);
				return true;
			}
			return false;
	    }

	}


	/**
	 * Handler to increase the list indention on the dot if at the start of its block.
	 */
	final class IncreaseListIndentDotAtStartHandler extends ContextHandler {

	    /**
	     * Handles only the dot, if it is at the start of its block.
		 */
		@Override
		public boolean handle() {
			final Caret caret = XHTMLEditorKit.this.getCaret();
			if (caret != null && caret.hasDotOnly() && caret.isDotAtBlockStart()) {
				// The return value is not used.
				caret.getDot();
				final Block dotBlock = caret.getDotBlock();
				if (dotBlock != null && dotBlock.isFirstInEditRoot()) {
					final ListToolkit listToolkit = XHTMLEditorKit.this.getListToolkit();
					final Node listItem = dotBlock.getListItem();
					final Node list = listToolkit.getListForListItem(listItem);
					if (listItem != null && list != null && listToolkit.isFirstListItemOfList(listItem)) {
						XHTMLEditorKit.this.invokeAction(INCREASE_LIST_INDENT_ACTION);
						return true;
					}
      			}
      		}
			return false;
    }
  }

	/**
	 * Handler to decrease the list indention on the insertion dot if at the start of its block.
	 */
	final class DecreaseListIndentDotAtStartHandler extends ContextHandler {

	    /**
	     * Handles only the dot, if it is at the start of its block.
		 */
		@Override
		public boolean handle() {
			final Caret caret = XHTMLEditorKit.this.getCaret();
			if (caret != null && caret.hasDot()) {
				final BoundaryPoint dot = caret.getDot();
				final Block dotBlock = caret.getDotBlock();
				// Requires the first item of the first list in the edit root, so only the list's
				// own indent is decreased, not a single item's level.
				if (dot != null && dotBlock != null && dotBlock.isFirstPosition(dot) && dotBlock.isFirstInEditRoot()) {
					final ListToolkit listToolkit = XHTMLEditorKit.this.getListToolkit();
					final Node listItem = dotBlock.getListItem();
					final Node list = listToolkit.getListForListItem(listItem);
					if (listItem != null && list != null && listToolkit.isFirstListItemOfList(listItem) && getPreviousListIndentByCaret() != null) {
						XHTMLEditorKit.this.invokeAction(DECREASE_LIST_INDENT_ACTION);
						return true;
					}
				}
      }
			return false;
		}
  }

	/**
	 * Handler to remove a list item on the insertion dot if at the start of its block.
	 */
	final class RemoveListItemDotAtStartHandler extends ContextHandler {

	    /**
	     * Handles only the dot, if it is at the start of its block.
		 */
		@Override
		public boolean handle() {
			final Caret caret = XHTMLEditorKit.this.getCaret();
			if (caret != null && caret.hasDotOnly() && caret.isDotAtBlockStart() && listFormat.isValid()) {
				XHTMLEditorKit.this.invokeAction(LIST_DEFAULT_ACTION);
				return true;
      }
			return false;
	    }

	}

	/**
	 * Handler to remove a list item on the insertion dot if the dot's block is empty.
	 */
	final class RemoveListItemEmptyDotHandler extends ContextHandler {

	    /**
	     * Handles only the dot, if the block is empty.
		 */
		@Override
		public boolean handle() {
			final Caret caret = XHTMLEditorKit.this.getCaret();
			// The reverse check of the decrease handler: only a top-level list, with no parent
			// list, has its empty item removed, and nested items are decreased in level instead.
			if (caret != null && caret.hasDotOnly() && caret.isDotAtBlockStart() && caret.isDotBlockSpaceOnly() && listFormat.isValid() && XHTMLEditorKit.this.getListToolkit().getParentListForList(XHTMLEditorKit.this.getCaret().getDotBlock().getList()) == null) {
				XHTMLEditorKit.this.invokeAction(LIST_DEFAULT_ACTION);
				return true;
			}
			return false;
	    }

	}

	public static class IncreaseListLevelAction extends ListToolkit.IncreaseListLevelAction {
		public IncreaseListLevelAction(final String actionName, final boolean anyAccepted, final XHTMLEditorKit editorKit, final String displayName) {
			super(actionName, anyAccepted, editorKit, displayName);
		}
	}

	public static class DecreaseListLevelAction extends ListToolkit.DecreaseListLevelAction {
		public DecreaseListLevelAction(final String actionName, final boolean anyAccepted, final XHTMLEditorKit editorKit, final String displayName) {
			super(actionName, anyAccepted, editorKit, displayName);
		}
	}

	public static class InsertRowBeforeAction extends TableToolkit.InsertRowAction {
		public InsertRowBeforeAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
			super(actionName, editorKit, displayName, true);
		}
	}

	public static class InsertRowAfterAction extends TableToolkit.InsertRowAction {
    public InsertRowAfterAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, editorKit, displayName, false);
    }
	}

	public static class InsertColumnBeforeAction extends TableToolkit.InsertColumnAction {
    public InsertColumnBeforeAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, editorKit, displayName, true);
    }
	}

	public static class InsertColumnAfterAction extends TableToolkit.InsertColumnAction {
    public InsertColumnAfterAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
			super(actionName, editorKit, displayName, false);
    }
	}

	public static class DeleteTableAction extends TableToolkit.DeleteTableAction {
    public DeleteTableAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
			super(actionName, editorKit, displayName);
    }
	}

	public static class DeleteRowAction extends TableToolkit.DeleteRowAction {
		public DeleteRowAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
			super(actionName, editorKit, displayName);
		}
	}

	public static class DeleteColumnAction extends TableToolkit.DeleteColumnAction {
    public DeleteColumnAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, editorKit, displayName);
    }
	}

	public static class DeleteTableCaptionAction extends TableToolkit.DeleteCaptionAction {
    public DeleteTableCaptionAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, editorKit, displayName);
    }
	}

	public static class SplitTableAction extends TableToolkit.SplitTableAction {
    public SplitTableAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, editorKit, displayName);
    }
	}

	public static class MergeTableAction extends TableToolkit.MergeTableAction {
    public MergeTableAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, editorKit, displayName);
    }
	}

	public static abstract class SplitCellsAction extends TableToolkit.SplitCellsAction {
    public SplitCellsAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, editorKit, displayName);
    }
	}

	public static abstract class MergeCellsAction extends TableToolkit.MergeCellsAction {
		public MergeCellsAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, editorKit, displayName);
    }
	}

	public static class ConvertTableAction extends TableToolkit.ConvertTableAction {
    public ConvertTableAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, editorKit, displayName);
    }
	}

	public static class AutoFitTableContentAction extends TableToolkit.AutoFitTableContentAction {
		public AutoFitTableContentAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, editorKit, displayName);
    }
	}

	public static class InsertContainerAction extends ContainerToolkit.InsertContainerAction {
		public InsertContainerAction(String actionName, boolean alwaysEnabled, XMLEditorKit editorKit, String displayName, Format enabledStateFormat) {
      super(actionName, alwaysEnabled, editorKit, displayName, enabledStateFormat);
    }
	}

	public static class DeleteContainerAction extends ContainerToolkit.DeleteContainerAction {
		public DeleteContainerAction(String actionName, boolean alwaysEnabled, XMLEditorKit editorKit, String displayName) {
      super(actionName, alwaysEnabled, editorKit, displayName);
    }
	}

	public static class SplitContainerAction extends ContainerToolkit.SplitContainerAction {
    public SplitContainerAction(String actionName, boolean alwaysEnabled, XMLEditorKit editorKit, String displayName) {
      super(actionName, alwaysEnabled, editorKit, displayName);
    }
	}

	public static class MergeContainerAction extends ContainerToolkit.MergeContainerAction {
		public MergeContainerAction(String actionName, boolean alwaysEnabled, XMLEditorKit editorKit, String displayName) {
      super(actionName, alwaysEnabled, editorKit, displayName);
    }
	}

	public static class SelectContainerAction extends ContainerToolkit.SelectContainerAction {
		public SelectContainerAction(String actionName, boolean alwaysEnabled, XMLEditorKit editorKit, String displayName) {
      super(actionName, alwaysEnabled, editorKit, displayName);
    }
	}

	public static class ListFormattingAction extends ListToolkit.ListFormattingAction {
		public ListFormattingAction(String actionName, boolean anyAccepted, XHTMLEditorKit editorKit, String displayName,
				Format enabledFormat, Format appliedFormat, boolean formatEditable) {
      super(actionName, anyAccepted, editorKit, displayName, enabledFormat, appliedFormat, formatEditable);
		}
	}

	public static class RootBlockFormattingAction extends RootBlockToolkit.RootBlockFormattingAction {
		public RootBlockFormattingAction(String actionName, boolean anyAccepted, XMLEditorKit editorKit, String displayName, Format enabledFormat, Format appliedFormat, boolean formatEditable) {
      super(actionName, anyAccepted, editorKit, displayName, enabledFormat, appliedFormat, formatEditable);
		}
	}

	public static class RootBlockFormatIterationAction extends RootBlockToolkit.RootBlockFormatIterationAction {
		public RootBlockFormatIterationAction(String actionName, boolean anyAccepted, XMLEditorKit editorKit, String displayName, Format enabledFormat, FormatIterator formatIterator) {
      super(actionName, anyAccepted, editorKit, displayName, enabledFormat, formatIterator);
    }
	}

	public static class InlineFormattingAction extends InlineToolkit.InlineFormattingAction {
		public InlineFormattingAction(String actionName, boolean anyAccepted, XMLEditorKit editorKit, String displayName, Format enabledFormat, Format appliedFormat, boolean formatEditable) {
      super(actionName, anyAccepted, editorKit, displayName, enabledFormat, appliedFormat, formatEditable);
    }
	}

	public static class InlineFormatIterationAction extends InlineToolkit.InlineFormatIterationAction {
		public InlineFormatIterationAction(String actionName, boolean anyAccepted, XMLEditorKit editorKit, String displayName, Format enabledFormat, FormatIterator formatIterator) {
      super(actionName, anyAccepted, editorKit, displayName, enabledFormat, formatIterator);
    }
	}

	public static class TableFormattingAction extends TableToolkit.TableFormattingAction {
		public TableFormattingAction(String actionName, boolean anyAccepted, XHTMLEditorKit editorKit, String displayName, Format enabledFormat, Format appliedFormat, boolean formatEditable) {
      super(actionName, anyAccepted, editorKit, displayName, enabledFormat, appliedFormat, formatEditable);
    }
	}

	public static class TableRowFormattingAction extends TableToolkit.TableRowFormattingAction {
		public TableRowFormattingAction(String actionName, boolean anyAccepted, XHTMLEditorKit editorKit, String displayName, Format enabledFormat, Format appliedFormat, boolean formatEditable) {
      super(actionName, anyAccepted, editorKit, displayName, enabledFormat, appliedFormat, formatEditable);
    }
	}

	public static class TableCellFormattingAction extends TableToolkit.TableCellFormattingAction {
		public TableCellFormattingAction(String actionName, boolean anyAccepted, XHTMLEditorKit editorKit, String displayName, Format enabledFormat, Format appliedFormat, boolean formatEditable) {
      super(actionName, anyAccepted, editorKit, displayName, enabledFormat, appliedFormat, formatEditable);
    }
	}
}
