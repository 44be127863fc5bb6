/*
 * Configures an XML editor kit for XHTML documents. The constructor registers inline, paragraph,
 * list and table cell formats with the inherited toolkits, binds every action name string to an
 * action object, installs import and export flavors, and adds caret-driven handlers to the
 * inherited Return, Backspace, Tab, Shift+Tab and indent handler lists. Formats live in
 * per-instance fields exposed through getters, so the static nested action classes read the same
 * instances through the kit passed to their constructors. Per-document work happens in
 * initDocument and releaseDocument, which attach and detach one lazily created XHTMLModule and
 * apply user agent style sheets. Each nested handler or action reads the caret and acts either on
 * the selection or on the dot, a single DomPosition.
 */
package com.dallator.edf.xhtml;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.edf.DocumentStyleUpdater;
import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ActionHandler;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.BlockFormatEditOp;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.DeleteSelectionOp;
import com.dallator.edf.editop.BoxFilter;
import com.dallator.edf.editop.DocumentRootEditOp;
import com.dallator.edf.editop.FormatEditOp;
import com.dallator.edf.flavor.ExportFlavor;
import com.dallator.edf.flavor.ExportHandler;
import com.dallator.edf.flavor.Flavor;
import com.dallator.edf.flavor.FlavorFormatSpec;
import com.dallator.edf.flavor.FlavorRegistry;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatAttribute;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatSelector;
import com.dallator.edf.format.HTMLElementFormatSet;
import com.dallator.edf.format.IndentFormatIterator;
import com.dallator.edf.format.ListIndentStyleDescriptor;
import com.dallator.edf.format.NodeNameFormat;
import com.dallator.edf.format.StyleFormat;
import com.dallator.edf.format.TagFormat;
import com.dallator.edf.format.PageBox;
import com.dallator.edf.format.FormatSpec;
import com.dallator.edf.format.ValignFormat;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListInsertCommand;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.rootblock.RootBlockToolkit;
import com.dallator.edf.tables.CellSplitter;
import com.dallator.edf.tables.ColumnDeleter;
import com.dallator.edf.tables.TableAutoFitter;
import com.dallator.edf.tables.TableConverter;
import com.dallator.edf.tables.TableMerger;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.tables.ViewBox;
import com.dallator.edf.tables.TableUtil;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.styles.UserAgentStyleSheets;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleSheet;

public class XHTMLEditorKit extends XMLEditorKit {
  /**
   * Resolved once, during class initialization, by looking up the resource
   * "contextActionXhtml.css" relative to a Class kept in xhtmlCssClass and converting the result
   * with toString. The conditional loads that Class through classForName only while the cache is
   * still null. xhtmlCssClass has no initializer of its own, so the value stored here is not
   * overwritten when class initialization later reaches its declaration. If the class cannot be
   * found, the NoClassDefFoundError from classForName leaves XHTMLEditorKit itself failing to
   * initialize.
   */
  public static final String contextActionStyleSheet = com.dallator.util.resource.ImportHandler.getResource(
    XHTMLEditorKit.xhtmlCssClass == null ? (XHTMLEditorKit.xhtmlCssClass = classForName("com.dallator.edf.g.b")) : XHTMLEditorKit.xhtmlCssClass, "contextActionXhtml.css").toString();

  /**
   * Category strings are plain public constants. No code shown here reads them, so renaming one
   * changes only the public API.
   */
  public static final String formatCategory = "format";
  public static final String paragraphCategory = "paragraph";
  public static final String insertCategory = "insert";
  public static final String tableCategory = "table";
  public static final String listCategory = "list";
  public static final String replacedElementCategory = "replaced-element";

  /**
   * Each tag-based constant acts as a factory used in three ways: createFormat() makes the per-kit
   * format field registered with the inline toolkit, createValueFormat() supplies the value for
   * the toggle action, and createFormat(name) supplies the value for each Set* action. The three
   * action-name strings beside it are the keys under which the constructor binds those actions.
   */
  public static final TagFormat boldTag = new TagFormat("strong");
  public static final String boldAction = "bold";
  public static final String boldDefaultAction = "bold-default";
  public static final String boldEnabledAction = "bold-enabled";

  public static final TagFormat italicTag = new TagFormat("em");
  public static final String italicAction = "italic";
  public static final String italicDefaultAction = "italic-default";
  public static final String italicEnabledAction = "italic-enabled";

  public static final TagFormat underlineTag = new TagFormat("u");
  public static final String underlineAction = "underline";
  public static final String underlineDefaultAction = "underline-default";
  public static final String underlineEnabledAction = "underline-enabled";

  public static final TagFormat strikeThroughTag = new TagFormat("strike");
  public static final String strikeThroughAction = "strikethrough";
  public static final String strikeThroughDefaultAction = "strikethrough-default";
  public static final String strikeThroughEnabledAction = "strikethrough-enabled";

  /**
   * Both element names are given in one space-separated string, so a single scriptFormat covers
   * sup and sub. SetScriptAction chooses between them by passing one of the names to createFormat,
   * and the HTML import spec uses the same "sup sub" string.
   */
  public static final TagFormat scriptTag = new TagFormat("sup sub");
  public static final String scriptAction = "script";
  public static final String scriptDefaultAction = "script-default";
  public static final String scriptSuperAction = "script-super";
  public static final String scriptSubAction = "script-sub";

  /**
   * The String *Property constant repeats the CSS property name given to the StyleFormat. It
   * doubles as the action name of the valueless FontFamilyAction bound in the constructor, so
   * renaming it moves that action to a different key.
   */
  public static final StyleFormat fontFamilyStyle = new StyleFormat("font-family");
  public static final String fontFamilyProperty = "font-family";
  public static final String fontFamilyDefaultAction = "font-family-default";
  public static final String fontFamilySerifAction = "font-family-serif";
  public static final String fontFamilySansSerifAction = "font-family-sans-serif";
  public static final String fontFamilyCursiveAction = "font-family-cursive";
  public static final String fontFamilyFantasyAction = "font-family-fantasy";
  public static final String fontFamilyMonospaceAction = "font-family-monospace";

  /**
   * The numbered actions are bound to fixed point values such as "14pt" in the constructor. The
   * increase and decrease actions instead step from the current value through
   * increaseFontSizeIterator and decreaseFontSizeIterator.
   */
  public static final StyleFormat fontSizeStyle = new StyleFormat("font-size");
  public static final String fontSizeProperty = "font-size";
  public static final String fontSizeDefaultAction = "font-size-default";
  public static final String fontSize8Action = "font-size-8";
  public static final String fontSize9Action = "font-size-9";
  public static final String fontSize10Action = "font-size-10";
  public static final String fontSize11Action = "font-size-11";
  public static final String fontSize12Action = "font-size-12";
  public static final String fontSize14Action = "font-size-14";
  public static final String fontSize16Action = "font-size-16";
  public static final String fontSize18Action = "font-size-18";
  public static final String fontSize20Action = "font-size-20";
  public static final String fontSize22Action = "font-size-22";
  public static final String fontSize24Action = "font-size-24";
  public static final String fontSize26Action = "font-size-26";
  public static final String fontSize28Action = "font-size-28";
  public static final String fontSize36Action = "font-size-36";
  public static final String fontSize48Action = "font-size-48";
  public static final String fontSize72Action = "font-size-72";
  public static final String increaseFontSizeAction = "increase-font-size";
  public static final String decreaseFontSizeAction = "decrease-font-size";

  /**
   * Each color action passes its lowercase name, for example "navy", straight through as the value
   * of the color style. The "[Default]" entry passes that literal string as its value.
   */
  public static final StyleFormat colorStyle = new StyleFormat("color");
  public static final String colorProperty = "color";
  public static final String colorDefaultAction = "color-default";
  public static final String colorWhiteAction = "color-white";
  public static final String colorSilverAction = "color-silver";
  public static final String colorGrayAction = "color-gray";
  public static final String colorBlackAction = "color-black";
  public static final String colorNavyAction = "color-navy";
  public static final String colorBlueAction = "color-blue";
  public static final String colorAquaAction = "color-aqua";
  public static final String colorTealAction = "color-teal";
  public static final String colorPurpleAction = "color-purple";
  public static final String colorFuchsiaAction = "color-fuchsia";
  public static final String colorLimeAction = "color-lime";
  public static final String colorGreenAction = "color-green";
  public static final String colorMaroonAction = "color-maroon";
  public static final String colorRedAction = "color-red";
  public static final String colorOrangeAction = "color-orange";
  public static final String colorYellowAction = "color-yellow";
  public static final String colorOliveAction = "color-olive";

  /**
   * Mirrors the color constants with the background-color property. The constructor binds each
   * name to a SetBackgroundColorAction whose value is the lowercase color keyword.
   */
  public static final StyleFormat backgroundColorStyle = new StyleFormat("background-color");
  public static final String backgroundColorProperty = "background-color";
  public static final String backgroundColorDefaultAction = "background-color-default";
  public static final String backgroundColorWhiteAction = "background-color-white";
  public static final String backgroundColorGrayAction = "background-color-gray";
  public static final String backgroundColorSilverAction = "background-color-silver";
  public static final String backgroundColorBlackAction = "background-color-black";
  public static final String backgroundColorNavyAction = "background-color-navy";
  public static final String backgroundColorBlueAction = "background-color-blue";
  public static final String backgroundColorAquaAction = "background-color-aqua";
  public static final String backgroundColorTealAction = "background-color-teal";
  public static final String backgroundColorPurpleAction = "background-color-purple";
  public static final String backgroundColorFuchsiaAction = "background-color-fuchsia";
  public static final String backgroundColorLimeAction = "background-color-lime";
  public static final String backgroundColorGreenAction = "background-color-green";
  public static final String backgroundColorMaroonAction = "background-color-maroon";
  public static final String backgroundColorRedAction = "background-color-red";
  public static final String backgroundColorOrangeAction = "background-color-orange";
  public static final String backgroundColorYellowAction = "background-color-yellow";
  public static final String backgroundColorOliveAction = "background-color-olive";

  /**
   * Block indentation uses the same margin-left property as listIndentStyle below. The two are
   * kept apart because the block format goes to the block toolkit, while the list indent format
   * goes to the list toolkit and is replaced by a ListIndentStyleDescriptor in the constructor.
   */
  public static final StyleFormat blockIndentStyle = new StyleFormat("margin-left");
  public static final String blockIndentAction = "block-indent";
  public static final String increaseBlockIndentAction = "increase-block-indent";
  public static final String decreaseBlockIndentAction = "decrease-block-indent";

  /**
   * Style template actions switch the element type of a block through styleTemplateFormat. Each
   * value, for example "h3", must be one of the names the constructor gives that PageBox.
   */
  public static final String styleTemplateAction = "style-template";
  public static final String styleTemplateDefaultAction = "style-template-default";
  public static final String styleTemplateParagraphAction = "style-template-paragraph";
  public static final String styleTemplateHeading1Action = "style-template-heading1";
  public static final String styleTemplateHeading2Action = "style-template-heading2";
  public static final String styleTemplateHeading3Action = "style-template-heading3";
  public static final String styleTemplateHeading4Action = "style-template-heading4";
  public static final String styleTemplateHeading5Action = "style-template-heading5";
  public static final String styleTemplateHeading6Action = "style-template-heading6";
  public static final String styleTemplateFormattedAction = "style-template-formatted";

  /**
   * Alignment is stored in the align attribute, not in a CSS property. The four non-default values
   * bound in the constructor are the same four that the HTML import spec accepts for align on
   * blocks.
   */
  public static final FormatSelector alignFormatDescriptor = new AttributeFormatDescriptor("align");
  public static final String alignProperty = "align";
  public static final String alignDefaultAction = "align-default";
  public static final String alignLeftAction = "align-left";
  public static final String alignCenterAction = "align-center";
  public static final String alignRightAction = "align-right";
  public static final String alignJustifyAction = "align-justify";

  /**
   * These names are bound in the constructor to ContainerToolkit's own nested actions, not to the
   * same-named subclasses declared further down in this class.
   */
  public static final String insertContainerAction = "insert-container";
  public static final String deleteContainerAction = "delete-container";
  public static final String splitContainerAction = "split-container";
  public static final String mergeContainerAction = "merge-container";
  public static final String selectContainerAction = "select-container";

  /**
   * One TagFormat covers both ol and ul, so SetListAction chooses the list type by passing "ol" or
   * "ul" to createFormat.
   */
  public static final TagFormat listTag = new TagFormat("ol ul");
  public static final String listAction = "list";
  public static final String listDefaultAction = "list-default";
  public static final String listOrderedAction = "list-ordered";
  public static final String listUnorderedAction = "list-unordered";

  public static final StyleFormat listIndentStyle = new StyleFormat("margin-left");
  public static final String increaseListIndentAction = "increase-list-indent";
  public static final String decreaseListIndentAction = "decrease-list-indent";
  public static final String increaseListLevelAction = "increase-list-level";
  public static final String decreaseListLevelAction = "decrease-list-level";
  public static final String disableListLevelAction = "disable-list-level";

  /**
   * These two actions do no formatting themselves; they execute the increase and decrease indent
   * handler lists that the constructor fills.
   */
  public static final String increaseIndentAction = "increase-indent";
  public static final String decreaseIndentAction = "decrease-indent";

  /**
   * Each table action name is bound to a TableAction subclass, whose enabled state follows a
   * property of the table toolkit rather than a flag passed in by the constructor.
   */
  public static final String insertRowBeforeAction = "insert-row-before";
  public static final String insertRowAfterAction = "insert-row-after";
  public static final String insertColumnBeforeAction = "insert-column-before";
  public static final String insertColumnAfterAction = "insert-column-after";
  public static final String splitTableAction = "split-table";
  public static final String mergeTableAction = "merge-table";
  public static final String deleteRowAction = "delete-row";
  public static final String deleteColumnAction = "delete-column";
  public static final String deleteTableAction = "delete-table";
  public static final String deleteTableCaptionAction = "delete-table-caption";
  public static final String convertTableAction = "convert-table";
  public static final String autoFitTableContentAction = "auto-fit-table-content";
  public static final String tableCellValignAction = "table-cell-valign";
  public static final String tableCellValignDefaultAction = "table-cell-valign-default";
  public static final String tableCellValignTopAction = "table-cell-valign-top";
  public static final String tableCellValignMiddleAction = "table-cell-valign-middle";
  public static final String tableCellValignBottomAction = "table-cell-valign-bottom";
  public static final String tableCellValignBaselineAction = "table-cell-valign-baseline";

  /**
   * Flavor ids serve only as lookup keys: createImportFlavor and createExportFlavor compare them
   * with equalsIgnoreCase and pass any other id to the superclass.
   */
  public static final String htmlImportFlavorId = "com.dallator.edf.xhtml.p";
  public static final String richTextFlavorId = "com.dallator.edf.xhtml.m";
  public static final String documentFlavorId = "com.dallator.edf.xhtml.d";
  public static final String plainTextImportFlavorId = "com.dallator.edf.xhtml.f";
  public static final String htmlFragmentFlavorId = "com.dallator.edf.xhtml.e";
  public static final String htmlSourceFlavorId = "com.dallator.edf.xhtml.h";
  public static final String roHtmlExportFlavorId = "com.dallator.edf.xhtml.RoHTMLExportFlavor";
  public static final String htmlExportFlavorId = "com.dallator.edf.xhtml.l";
  public static final String textExportFlavorId = "com.dallator.edf.xhtml.j";
  public static final String stringExportFlavorId = "com.dallator.edf.xhtml.c";

  /**
   * Null until loadUserAgentStyleSheet succeeds once, after which the same object is returned on
   * every call.
   */
  private CSSStyleSheet xhtmlStyleSheet;
  /**
   * Created on first use by getXHTMLModule. This single instance is attached to each document in
   * initDocument and published on each component's view root by ComponentChangeListener.
   */
  private com.dallator.xml.core.ui.xhtml.XHTMLModule xhtmlModule;

  /**
   * Stays null until addHTMLElementFormat receives its first non-null format, so
   * removeHTMLElementFormat has to tolerate null.
   */
  private HTMLElementFormatSet htmlElementFormatSet;
  /**
   * The element list that the HTMLElement* actions use as their target; it always collects just
   * the document element.
   */
  private HTMLElementList htmlRootList = new HTMLElementList();

  /**
   * Protected so that subclasses can reach it; initDocument runs it with undo recording suspended.
   */
  protected DocumentStyleUpdater documentStyleUpdater = new DocumentStyleUpdater();

  /**
   * Created once per kit at field initialization. The constructor registers these exact instances
   * with the toolkits, and the getters hand the same instances to the static action classes, so
   * handlers that test listFormat.isEnabled() see the state of the registered format.
   */
  private Format boldFormat = boldTag.createFormat();
  private Format italicFormat = italicTag.createFormat();
  private Format underlineFormat = underlineTag.createFormat();
  private Format strikeThroughFormat = strikeThroughTag.createFormat();
  private Format scriptFormat = scriptTag.createFormat();
  private Format fontFamilyFormat = fontFamilyStyle.createFormat();
  private Format fontSizeFormat = fontSizeStyle.createFormat();
  /**
   * The font size iterators are assigned in the constructor and get only a constructor argument,
   * with no step, minimum or start values, unlike the block and list indent iterators.
   */
  private IndentFormatIterator increaseFontSizeIterator;
  private IndentFormatIterator decreaseFontSizeIterator;
  private Format colorFormat = colorStyle.createFormat();
  private Format backgroundColorFormat = backgroundColorStyle.createFormat();
  private Format blockIndentFormat = blockIndentStyle.createFormat();
  private IndentFormatIterator blockIndentIncIterator;
  private IndentFormatIterator blockIndentDecIterator;
  private PageBox styleTemplateFormat;

  private Format alignFormat = alignFormatDescriptor.createFormat();

  /**
   * Handlers are non-static inner classes, so each captures this kit and calls its getCaret and
   * invokeAction. Field initializers run before the constructor body, which is why these instances
   * already exist when the constructor adds them to the handler lists.
   */
  private ActionHandler increaseBlockIndentSelectionHandler = new IncreaseBlockIndentSelectionHandler();
  private ActionHandler decreaseBlockIndentSelectionHandler = new DecreaseBlockIndentSelectionHandler();
  private ActionHandler increaseBlockIndentDotHandler = new IncreaseBlockIndentDotHandler();
  private ActionHandler decreaseBlockIndentDotHandler = new DecreaseBlockIndentDotHandler();
  private ActionHandler increaseBlockIndentDotAtStartHandler = new IncreaseBlockIndentAtStartHandler();
  private ActionHandler decreaseBlockIndentDotAtStartHandler = new DecreaseBlockIndentAtStartHandler();

  /**
   * This initial listIndentFormat is replaced in the constructor before the list toolkit ever sees
   * it.
   */
  private Format listFormat = listTag.createFormat();
  private Format listIndentFormat = listIndentStyle.createFormat();
  private IndentFormatIterator listIndentIncIterator;
  private IndentFormatIterator listIndentDecIterator;
  private ActionHandler increaseListLevelSelectionHandler = new IncreaseListLevelSelectionHandler();
  private ActionHandler decreaseListLevelSelectionHandler = new DecreaseListLevelSelectionHandler();
  private ActionHandler increaseListLevelDotHandler = new IncreaseListLevelDotHandler();
  private ActionHandler decreaseListLevelDotHandler = new DecreaseListLevelDotHandler();
  private ActionHandler increaseListLevelDotAtStartHandler = new IncreaseListLevelAtStartHandler();
  private ActionHandler decreaseListLevelDotAtStartHandler = new DecreaseListLevelAtStartHandler();
  /**
   * Of the list handlers, the constructor inserts the Return, Backspace, Tab, Shift+Tab and
   * indent-list ones. Every handler is also exposed through a getter.
   */
  private ActionHandler decreaseListLevelEmptyDotHandler = new DecreaseListLevelOnSpaceHandler();
  private ActionHandler increaseListIndentDotAtStartHandler = new IncreaseListIndentHandler();
  private ActionHandler decreaseListIndentDotAtStartHandler = new DecreaseListIndentHandler();
  private ActionHandler removeListItemDotAtStartHandler = new EnableListAtBlockStartHandler();
  private ActionHandler removeListItemEmptyDotHandler = new EnableListHandler();

  /**
   * Private, but the static nested classes TableCellVAlignAction and SetTableCellVAlignAction read
   * it directly through the kit reference, which Java allows within the same outer class.
   */
  private ValignFormat valignFormat = new ValignFormat("valign");

  /**
   * Package-private cache for the Class that the contextActionStyleSheet initializer uses to
   * locate its resource.
   */
  static Class xhtmlCssClass;


  /**
   * The element list is linked to this kit before anything else, so the HTML element formats and
   * actions built later work with a kit-aware list.
   */
  public XHTMLEditorKit() {
    htmlRootList.setEditorKit(this);
    // Registered before any component is set, so the first assignment of the "component" property
    // already publishes the XHTML module on the new view root.
    addPropertyChangeListener("component", new ComponentChangeListener());

    // These XHTML-specific configuration objects are installed before the toolkit getters below
    // are called to register formats.
    setMarkupLanguageConfig(new XHTMLMarkupLanguageConfig());
    setInlineConfig(new InlineConfig());
    setBlockConfig(new BlockConfig());
    setContainerConfig(new ContainerConfig());
    setListConfig(new ListConfig());
    setTableConfig(new TableConfig());
    setCommentConfig(new CommentConfig());

    // Element ids are read and written through the plain id attribute.
    getIdManager().setIdFormatDescriptor(new AttributeFormatDescriptor("id"));

    // Any of the six heading elements counts as a heading for the block toolkit.
    getBlockToolkit().setHeadingDescriptor(new TagFormat("h1 h2 h3 h4 h5 h6"));

    ReferenceToolkit referenceToolkit = getReferenceToolkit();
    // Hyperlinks are "a" elements whose target is the href attribute, and bookmarks are "a"
    // elements identified by their id attribute.
    referenceToolkit.setHyperlinkAnchorNodeName(new NodeNameFormat("a"));
    referenceToolkit.setHyperlinkAnchorIdDescriptor(new AttributeFormatDescriptor("a", "href"));
    referenceToolkit.setBookmarkAnchorFormatDescriptor(new AttributeFormatDescriptor("a", "id"));

    // Increase and decrease differ only in the constructor argument, 0 for increase and 1 for
    // decrease; the block and list iterators below use the same pairing.
    increaseFontSizeIterator = new IndentFormatIterator(0);
    decreaseFontSizeIterator = new IndentFormatIterator(1);

    // Block indentation steps by 30pt, starting from and never going below 0pt, for absolute
    // values, and by 10%, starting from and never going below 0%, for relative ones. The decrease
    // iterator is given identical settings, so changing a step means editing both iterators to
    // keep increase and decrease symmetric.
    blockIndentIncIterator = new IndentFormatIterator(0);
    blockIndentIncIterator.setAbsoluteStep("30pt");
    blockIndentIncIterator.setAbsoluteMinimum("0pt");
    blockIndentIncIterator.setAbsoluteStart("0pt");
    blockIndentIncIterator.setRelativeStep("10%");
    blockIndentIncIterator.setRelativeMinimum("0%");
    blockIndentIncIterator.setRelativeStart("0%");

    blockIndentDecIterator = new IndentFormatIterator(1);
    blockIndentDecIterator.setAbsoluteStep("30pt");
    blockIndentDecIterator.setAbsoluteMinimum("0pt");
    blockIndentDecIterator.setAbsoluteStart("0pt");
    blockIndentDecIterator.setRelativeStep("10%");
    blockIndentDecIterator.setRelativeMinimum("0%");
    blockIndentDecIterator.setRelativeStart("0%");

    // The seven block element names that the style template actions can switch between; the Set*
    // actions pass one of these to createFormat.
    styleTemplateFormat = new PageBox("p h1 h2 h3 h4 h5 h6 pre");

    // This replacement has to happen before listIndentFormat is registered with the list toolkit
    // further down. Otherwise the toolkit and getListIndentFormat would refer to different
    // objects.
    listIndentFormat = new ListIndentStyleDescriptor("margin-left");

    // List indentation uses the same 30pt and 10% steps and the same zero floors as block
    // indentation, configured separately for increase and decrease.
    listIndentIncIterator = new IndentFormatIterator(0);
    listIndentIncIterator.setAbsoluteStep("30pt");
    listIndentIncIterator.setAbsoluteMinimum("0pt");
    listIndentIncIterator.setAbsoluteStart("0pt");
    listIndentIncIterator.setRelativeStep("10%");
    listIndentIncIterator.setRelativeMinimum("0%");
    listIndentIncIterator.setRelativeStart("0%");

    listIndentDecIterator = new IndentFormatIterator(1);
    listIndentDecIterator.setAbsoluteStep("30pt");
    listIndentDecIterator.setAbsoluteMinimum("0pt");
    listIndentDecIterator.setAbsoluteStart("0pt");
    listIndentDecIterator.setRelativeStep("10%");
    listIndentDecIterator.setRelativeMinimum("0%");
    listIndentDecIterator.setRelativeStart("0%");

    // Registers the shared inline format instances; the inline actions below receive the same
    // objects through the getters.
    getInlineToolkit().addInlineFormat(boldFormat);
    getInlineToolkit().addInlineFormat(italicFormat);
    getInlineToolkit().addInlineFormat(underlineFormat);
    getInlineToolkit().addInlineFormat(strikeThroughFormat);
    getInlineToolkit().addInlineFormat(scriptFormat);
    getInlineToolkit().addInlineFormat(fontFamilyFormat);
    getInlineToolkit().addInlineFormat(fontSizeFormat);
    getInlineToolkit().addInlineFormat(colorFormat);
    getInlineToolkit().addInlineFormat(backgroundColorFormat);

    // Paragraph-level formats: the style template, margin-left indentation and the align
    // attribute.
    getBlockToolkit().addParagraphFormat(styleTemplateFormat);
    getBlockToolkit().addParagraphFormat(blockIndentFormat);
    getBlockToolkit().addParagraphFormat(alignFormat);

    // Both list formats are registered here, including the ListIndentStyleDescriptor assigned
    // above.
    getListToolkit().addListFormat(listFormat);
    getListToolkit().addListFormat(listIndentFormat);

    getTableToolkit().addTableCellFormat(valignFormat);

    // Binding pattern used for every group: a toggle action carrying the tag's value format, plus
    // Set* actions that carry a display label and a concrete value. Default entries pass
    // "[Default]" both as the label and as the value given to createFormat.
    putAction(new XHTMLEditorKit.BoldAction(boldAction, this, "Bold"));
    putAction(new XHTMLEditorKit.SetBoldAction(boldDefaultAction, true, this, "[Default]", "[Default]"));
    putAction(new XHTMLEditorKit.SetBoldAction(boldEnabledAction, true, this, "Bold", "strong"));
    putAction(new XHTMLEditorKit.ItalicAction(italicAction, this, "Italic"));
    putAction(new XHTMLEditorKit.SetItalicAction(italicDefaultAction, true, this, "[Default]", "[Default]"));
    putAction(new XHTMLEditorKit.SetItalicAction(italicEnabledAction, true, this, "Italic", "em"));
    putAction(new XHTMLEditorKit.UnderlineAction(underlineAction, this, "Underline"));
    putAction(new XHTMLEditorKit.SetUnderlineAction(underlineDefaultAction, true, this, "[Default]", "[Default]"));
    putAction(new XHTMLEditorKit.SetUnderlineAction(underlineEnabledAction, true, this, "Underline", "u"));
    putAction(new XHTMLEditorKit.StrikeThroughAction(strikeThroughAction, this, "Strike-Through"));
    putAction(new XHTMLEditorKit.SetStrikeThroughAction(strikeThroughDefaultAction, true, this, "[Default]", "[Default]"));
    putAction(new XHTMLEditorKit.SetStrikeThroughAction(strikeThroughEnabledAction, true, this, "Strike-Through", "strike"));
    putAction(new XHTMLEditorKit.ScriptAction(scriptAction, true, this, "Script"));
    putAction(new XHTMLEditorKit.SetScriptAction(scriptDefaultAction, true, this, "[Default]", "[Default]"));
    putAction(new XHTMLEditorKit.SetScriptAction(scriptSuperAction, true, this, "Superscript", "sup"));
    putAction(new XHTMLEditorKit.SetScriptAction(scriptSubAction, true, this, "Subscript", "sub"));
    // The valueless group actions for font family, font size, color and background color are bound
    // under the property names and get false as their second argument, while the matching Set*
    // actions get true.
    putAction(new XHTMLEditorKit.FontFamilyAction(fontFamilyProperty, false, this, "Font Family"));
    putAction(new XHTMLEditorKit.SetFontFamilyAction(fontFamilyDefaultAction, true, this, "[Default]", "[Default]"));
    putAction(new XHTMLEditorKit.SetFontFamilyAction(fontFamilySerifAction, true, this, "Serif", "serif"));
    putAction(new XHTMLEditorKit.SetFontFamilyAction(fontFamilySansSerifAction, true, this, "Sans Serif", "sans-serif"));
    putAction(new XHTMLEditorKit.SetFontFamilyAction(fontFamilyCursiveAction, true, this, "Cursive", "cursive"));
    putAction(new XHTMLEditorKit.SetFontFamilyAction(fontFamilyFantasyAction, true, this, "Fantasy", "fantasy"));
    putAction(new XHTMLEditorKit.SetFontFamilyAction(fontFamilyMonospaceAction, true, this, "Monospace", "monospace"));
    putAction(new XHTMLEditorKit.FontSizeAction(fontSizeProperty, false, this, "Font Size"));
    putAction(new XHTMLEditorKit.SetFontSizeAction(fontSizeDefaultAction, true, this, "[Default]", "[Default]"));
    putAction(new XHTMLEditorKit.SetFontSizeAction(fontSize8Action, true, this, "8 pt", "8pt"));
    putAction(new XHTMLEditorKit.SetFontSizeAction(fontSize9Action, true, this, "9 pt", "9pt"));
    putAction(new XHTMLEditorKit.SetFontSizeAction(fontSize10Action, true, this, "10 pt", "10pt"));
    putAction(new XHTMLEditorKit.SetFontSizeAction(fontSize11Action, true, this, "11 pt", "11pt"));
    putAction(new XHTMLEditorKit.SetFontSizeAction(fontSize12Action, true, this, "12 pt", "12pt"));
    putAction(new XHTMLEditorKit.SetFontSizeAction(fontSize14Action, true, this, "14 pt", "14pt"));
    putAction(new XHTMLEditorKit.SetFontSizeAction(fontSize16Action, true, this, "16 pt", "16pt"));
    putAction(new XHTMLEditorKit.SetFontSizeAction(fontSize18Action, true, this, "18 pt", "18pt"));
    putAction(new XHTMLEditorKit.SetFontSizeAction(fontSize20Action, true, this, "20 pt", "20pt"));
    putAction(new XHTMLEditorKit.SetFontSizeAction(fontSize22Action, true, this, "22 pt", "22pt"));
    putAction(new XHTMLEditorKit.SetFontSizeAction(fontSize24Action, true, this, "24 pt", "24pt"));
    putAction(new XHTMLEditorKit.SetFontSizeAction(fontSize26Action, true, this, "26 pt", "26pt"));
    putAction(new XHTMLEditorKit.SetFontSizeAction(fontSize28Action, true, this, "28 pt", "28pt"));
    putAction(new XHTMLEditorKit.SetFontSizeAction(fontSize36Action, true, this, "36 pt", "36pt"));
    putAction(new XHTMLEditorKit.SetFontSizeAction(fontSize48Action, true, this, "48 pt", "48pt"));
    putAction(new XHTMLEditorKit.SetFontSizeAction(fontSize72Action, true, this, "72 pt", "72pt"));
    // Increase and decrease font size take the private iterator fields directly, because no
    // getters exist for them.
    putAction(new XHTMLEditorKit.IncreaseFontSizeAction(increaseFontSizeAction, true, this, "Increase Font Size"));
    putAction(new XHTMLEditorKit.DecreaseFontSizeAction(decreaseFontSizeAction, true, this, "Decrease Font Size"));
    putAction(new XHTMLEditorKit.ColorAction(colorProperty, false, this, "Color"));
    putAction(new XHTMLEditorKit.SetColorAction(colorDefaultAction, true, this, "[Default]", "[Default]"));
    putAction(new XHTMLEditorKit.SetColorAction(colorWhiteAction, true, this, "White", "white"));
    putAction(new XHTMLEditorKit.SetColorAction(colorSilverAction, true, this, "Silver", "silver"));
    putAction(new XHTMLEditorKit.SetColorAction(colorGrayAction, true, this, "Gray", "gray"));
    putAction(new XHTMLEditorKit.SetColorAction(colorBlackAction, true, this, "Black", "black"));
    putAction(new XHTMLEditorKit.SetColorAction(colorNavyAction, true, this, "Navy", "navy"));
    putAction(new XHTMLEditorKit.SetColorAction(colorBlueAction, true, this, "Blue", "blue"));
    putAction(new XHTMLEditorKit.SetColorAction(colorAquaAction, true, this, "Aqua", "aqua"));
    putAction(new XHTMLEditorKit.SetColorAction(colorTealAction, true, this, "Teal", "teal"));
    putAction(new XHTMLEditorKit.SetColorAction(colorPurpleAction, true, this, "Purple", "purple"));
    putAction(new XHTMLEditorKit.SetColorAction(colorFuchsiaAction, true, this, "Fuchsia", "fuchsia"));
    putAction(new XHTMLEditorKit.SetColorAction(colorLimeAction, true, this, "Lime", "lime"));
    putAction(new XHTMLEditorKit.SetColorAction(colorGreenAction, true, this, "Green", "green"));
    putAction(new XHTMLEditorKit.SetColorAction(colorMaroonAction, true, this, "Maroon", "maroon"));
    putAction(new XHTMLEditorKit.SetColorAction(colorRedAction, true, this, "Red", "red"));
    putAction(new XHTMLEditorKit.SetColorAction(colorOrangeAction, true, this, "Orange", "orange"));
    putAction(new XHTMLEditorKit.SetColorAction(colorYellowAction, true, this, "Yellow", "yellow"));
    putAction(new XHTMLEditorKit.SetColorAction(colorOliveAction, true, this, "Olive", "olive"));
    putAction(new XHTMLEditorKit.BackgroundColorAction(backgroundColorProperty, false, this, "Background color"));
    putAction(new XHTMLEditorKit.SetBackgroundColorAction(backgroundColorDefaultAction, true, this, "[Default]", "[Default]"));
    putAction(new XHTMLEditorKit.SetBackgroundColorAction(backgroundColorWhiteAction, true, this, "White", "white"));
    putAction(new XHTMLEditorKit.SetBackgroundColorAction(backgroundColorSilverAction, true, this, "Silver", "silver"));
    putAction(new XHTMLEditorKit.SetBackgroundColorAction(backgroundColorGrayAction, true, this, "Gray", "gray"));
    putAction(new XHTMLEditorKit.SetBackgroundColorAction(backgroundColorBlackAction, true, this, "Black", "black"));
    putAction(new XHTMLEditorKit.SetBackgroundColorAction(backgroundColorNavyAction, true, this, "Navy", "navy"));
    putAction(new XHTMLEditorKit.SetBackgroundColorAction(backgroundColorBlueAction, true, this, "Blue", "blue"));
    putAction(new XHTMLEditorKit.SetBackgroundColorAction(backgroundColorAquaAction, true, this, "Aqua", "aqua"));
    putAction(new XHTMLEditorKit.SetBackgroundColorAction(backgroundColorTealAction, true, this, "Teal", "teal"));
    putAction(new XHTMLEditorKit.SetBackgroundColorAction(backgroundColorPurpleAction, true, this, "Purple", "purple"));
    putAction(new XHTMLEditorKit.SetBackgroundColorAction(backgroundColorFuchsiaAction, true, this, "Fuchsia", "fuchsia"));
    putAction(new XHTMLEditorKit.SetBackgroundColorAction(backgroundColorLimeAction, true, this, "Lime", "lime"));
    putAction(new XHTMLEditorKit.SetBackgroundColorAction(backgroundColorGreenAction, true, this, "Green", "green"));
    putAction(new XHTMLEditorKit.SetBackgroundColorAction(backgroundColorMaroonAction, true, this, "Maroon", "maroon"));
    putAction(new XHTMLEditorKit.SetBackgroundColorAction(backgroundColorRedAction, true, this, "Red", "red"));
    putAction(new XHTMLEditorKit.SetBackgroundColorAction(backgroundColorOrangeAction, true, this, "Orange", "orange"));
    putAction(new XHTMLEditorKit.SetBackgroundColorAction(backgroundColorYellowAction, true, this, "Yellow", "yellow"));
    putAction(new XHTMLEditorKit.SetBackgroundColorAction(backgroundColorOliveAction, true, this, "Olive", "olive"));
    // The increase and decrease block indent actions bound here are what the block indent handlers
    // call through invokeAction.
    putAction(new XHTMLEditorKit.BlockIndentAction(blockIndentAction, true, this, "Block Indent"));
    putAction(new XHTMLEditorKit.IncreaseBlockIndentAction(increaseBlockIndentAction, true, this, "Increase Block Indent"));
    putAction(new XHTMLEditorKit.DecreaseBlockIndentAction(decreaseBlockIndentAction, true, this, "Decrease Block Indent"));
    putAction(new XHTMLEditorKit.StyleTemplateAction(styleTemplateAction, this, "Style Template"));
    putAction(new XHTMLEditorKit.SetStyleTemplateAction(styleTemplateDefaultAction, true, this, "[Default]", "[Default]"));
    putAction(new XHTMLEditorKit.SetStyleTemplateAction(styleTemplateParagraphAction, true, this, "Paragraph", "p"));
    putAction(new XHTMLEditorKit.SetStyleTemplateAction(styleTemplateHeading1Action, true, this, "Heading 1", "h1"));
    putAction(new XHTMLEditorKit.SetStyleTemplateAction(styleTemplateHeading2Action, true, this, "Heading 2", "h2"));
    putAction(new XHTMLEditorKit.SetStyleTemplateAction(styleTemplateHeading3Action, true, this, "Heading 3", "h3"));
    putAction(new XHTMLEditorKit.SetStyleTemplateAction(styleTemplateHeading4Action, true, this, "Heading 4", "h4"));
    putAction(new XHTMLEditorKit.SetStyleTemplateAction(styleTemplateHeading5Action, true, this, "Heading 5", "h5"));
    putAction(new XHTMLEditorKit.SetStyleTemplateAction(styleTemplateHeading6Action, true, this, "Heading 6", "h6"));
    putAction(new XHTMLEditorKit.SetStyleTemplateAction(styleTemplateFormattedAction, true, this, "Formatted", "pre"));
    putAction(new XHTMLEditorKit.AlignAction(alignProperty, this, "Align"));
    putAction(new XHTMLEditorKit.SetAlignAction(alignDefaultAction, true, this, "Align Default", "[Default]"));
    putAction(new XHTMLEditorKit.SetAlignAction(alignLeftAction, true, this, "Align Left", "left"));
    putAction(new XHTMLEditorKit.SetAlignAction(alignCenterAction, true, this, "Align Center", "center"));
    putAction(new XHTMLEditorKit.SetAlignAction(alignRightAction, true, this, "Align Right", "right"));
    putAction(new XHTMLEditorKit.SetAlignAction(alignJustifyAction, true, this, "Align Justify", "justify"));
    // The container actions are ContainerToolkit's own classes; insert-container gets a null
    // format.
    putAction(new ContainerToolkit.InsertContainerAction(insertContainerAction, true, this, "Insert Container", null));
    putAction(new ContainerToolkit.DeleteContainerAction(deleteContainerAction, true, this, "Delete Container"));
    putAction(new ContainerToolkit.SplitContainerAction(splitContainerAction, true, this, "Split Container"));
    putAction(new ContainerToolkit.MergeContainerAction(mergeContainerAction, true, this, "Merge Container"));
    putAction(new ContainerToolkit.SelectContainerAction(selectContainerAction, true, this, "Select Container"));
    putAction(new XHTMLEditorKit.ListAction(listAction, this, "List"));
    putAction(new XHTMLEditorKit.SetListAction(listDefaultAction, true, this, "List Default", "[Default]"));
    putAction(new XHTMLEditorKit.SetListAction(listOrderedAction, true, this, "List Ordered", "ol"));
    putAction(new XHTMLEditorKit.SetListAction(listUnorderedAction, true, this, "List Unordered", "ul"));
    putAction(new XHTMLEditorKit.IncreaseListIndentAction(increaseListIndentAction, true, this, "Increase List Indent"));
    putAction(new XHTMLEditorKit.DecreaseListIndentAction(decreaseListIndentAction, true, this, "Decrease List Indent"));
    putAction(new XHTMLEditorKit.IncreaseListLevelAction(increaseListLevelAction, true, this, "Increase List Level"));
    putAction(new XHTMLEditorKit.DecreaseListLevelAction(decreaseListLevelAction, true, this, "Decrease List Level"));
    putAction(new XHTMLEditorKit.DisableListAction(disableListLevelAction, true, this, "Disable List"));
    // Table actions take no enabled flag from the constructor, because TableAction always passes
    // true and then computes its enabled state from the table toolkit.
    putAction(new XHTMLEditorKit.InsertRowBeforeAction(insertRowBeforeAction, this, "Insert Row Before"));
    putAction(new XHTMLEditorKit.InsertRowAfterAction(insertRowAfterAction, this, "Insert Row After"));
    putAction(new XHTMLEditorKit.InsertColumnBeforeAction(insertColumnBeforeAction, this, "Insert Column Before"));
    putAction(new XHTMLEditorKit.InsertColumnAfterAction(insertColumnAfterAction, this, "Insert Column After"));
    putAction(new XHTMLEditorKit.DeleteTableAction(deleteTableAction, this, "Delete Table"));
    putAction(new XHTMLEditorKit.DeleteRowAction(deleteRowAction, this, "Delete Row"));
    putAction(new XHTMLEditorKit.DeleteColumnAction(deleteColumnAction, this, "Delete Column"));
    putAction(new XHTMLEditorKit.DeleteTableCaptionAction(deleteTableCaptionAction, this, "Delete Table Caption"));
    putAction(new XHTMLEditorKit.SplitTableAction(splitTableAction, this, "Split Table"));
    putAction(new XHTMLEditorKit.MergeTableAction(mergeTableAction, this, "Merge Table"));
    putAction(new XHTMLEditorKit.ConvertTableAction(convertTableAction, this, "Convert Table"));
    putAction(new XHTMLEditorKit.AutoFitTableContentAction(autoFitTableContentAction, this, "Auto Fit Table Content"));
    putAction(new XHTMLEditorKit.TableCellVAlignAction(tableCellValignAction, this, "Table Cell VAlign"));
    putAction(new XHTMLEditorKit.SetTableCellVAlignAction(tableCellValignDefaultAction, this, "[Default]", "[Default]"));
    putAction(new XHTMLEditorKit.SetTableCellVAlignAction(tableCellValignTopAction, this, "Top", "top"));
    putAction(new XHTMLEditorKit.SetTableCellVAlignAction(tableCellValignMiddleAction, this, "Middle", "middle"));
    putAction(new XHTMLEditorKit.SetTableCellVAlignAction(tableCellValignBottomAction, this, "Bottom", "bottom"));
    putAction(new XHTMLEditorKit.SetTableCellVAlignAction(tableCellValignBaselineAction, this, "Baseline", "baseline"));
    putAction(new XHTMLEditorKit.IncreaseIndentAction(increaseIndentAction, true, this, "Increase Indent"));
    putAction(new XHTMLEditorKit.DecreaseIndentAction(decreaseIndentAction, true, this, "Decrease Indent"));

    // Import flavors are added only when an import handler exists. Every id goes through the
    // overridable createImportFlavor, and an override in a subclass runs here, before that
    // subclass's own fields are initialized.
    FlavorRegistry importHandler = getImportHandler();
    if (importHandler != null) {
      importHandler.addFlavor(createImportFlavor(htmlImportFlavorId));
      importHandler.addFlavor(createImportFlavor(plainTextImportFlavorId));
      importHandler.addFlavor(createImportFlavor(htmlSourceFlavorId));
      importHandler.addFlavor(createImportFlavor(htmlFragmentFlavorId));
    }

    // Export flavors are created through the overridable createExportFlavor in the order shown,
    // with the same condition that an override runs before subclass fields are initialized.
    ExportHandler exportHandler = getExportHandler();
    if (exportHandler != null) {
      exportHandler.addFlavor(createExportFlavor(XHTMLEditorKit.roHtmlExportFlavorId));
      exportHandler.addFlavor(createExportFlavor(XHTMLEditorKit.htmlExportFlavorId));
      exportHandler.addFlavor(createExportFlavor(XHTMLEditorKit.textExportFlavorId));
      exportHandler.addFlavor(createExportFlavor(XHTMLEditorKit.stringExportFlavorId));
    }

    // Return handlers for a list item that holds only whitespace at block start.
    // DecreaseListLevelOnSpaceHandler acts when the list has a parent list, and EnableListHandler
    // acts when it has none, so at most one of them handles a given caret. Both are inserted
    // relative to the same anchor, so their order relative to each other depends on the order of
    // these two calls.
    getReturnHandlerList().insertBefore(getInsertListItemBreakDotHandler(), decreaseListLevelEmptyDotHandler);
    getReturnHandlerList().insertBefore(getInsertListItemBreakDotHandler(), removeListItemEmptyDotHandler);

    // Backspace at the start of a block first tries to lower the block indent, then the list
    // action, both placed relative to the handler that deletes the previous paragraph break.
    getBackspaceHandlerList().insertBefore(getDeletePreviousParagraphBreakDotHandler(), decreaseBlockIndentDotAtStartHandler);
    getBackspaceHandlerList().insertBefore(getDeletePreviousParagraphBreakDotHandler(), removeListItemDotAtStartHandler);

    // Tab with a selection tries list level, then block indent, relative to the insert-row-after
    // handler. Tab with the dot at block start does the same relative to the insert-tab handler.
    getTabHandlerList().insertBefore(getInsertRowAfterDotHandler(), increaseListLevelSelectionHandler);
    getTabHandlerList().insertBefore(getInsertRowAfterDotHandler(), increaseBlockIndentSelectionHandler);
    getTabHandlerList().insertBefore(getInsertTabDotHandler(), increaseListLevelDotAtStartHandler);
    getTabHandlerList().insertBefore(getInsertTabDotHandler(), increaseBlockIndentDotAtStartHandler);

    // Shift+Tab with a selection is placed relative to the insert-row-before handler, while the
    // dot-at-start decrease handlers go after the move-to-previous-cell handler.
    getShiftTabHandlerList().insertBefore(getInsertRowBeforeDotHandler(), decreaseListLevelSelectionHandler);
    getShiftTabHandlerList().insertBefore(getInsertRowBeforeDotHandler(), decreaseBlockIndentSelectionHandler);
    getShiftTabHandlerList().insertAfter(getMovePreviousTableCellDotHandler(), decreaseBlockIndentDotAtStartHandler);
    getShiftTabHandlerList().insertAfter(getMovePreviousTableCellDotHandler(), decreaseListLevelDotAtStartHandler);

    // The increase indent list holds both selection handlers followed by both dot handlers. The
    // list-level selection handler accepts a selection only while listFormat is enabled, whereas
    // the block indent one accepts any selection.
    getIncreaseIndentList().addHandler(increaseListLevelSelectionHandler);
    getIncreaseIndentList().addHandler(increaseBlockIndentSelectionHandler);
    getIncreaseIndentList().addHandler(increaseListLevelDotHandler);
    getIncreaseIndentList().addHandler(increaseBlockIndentDotHandler);

    // The decrease indent list mirrors the increase list. Its dot handlers decline when the
    // caret's list has no parent list, or when the block indent iterator yields no previous value.
    getDecreaseIndentList().addHandler(decreaseListLevelSelectionHandler);
    getDecreaseIndentList().addHandler(decreaseBlockIndentSelectionHandler);
    getDecreaseIndentList().addHandler(decreaseListLevelDotHandler);
    getDecreaseIndentList().addHandler(decreaseBlockIndentDotHandler);
  }

  /**
   * Creates the style sheet lazily. Any Throwable is caught and its stack trace printed, the field
   * stays null and null is returned, so the next call tries again. initUserAgentStyleSheets casts
   * the result to CSSStyleSheetImpl.
   */
  private CSSStyleSheet loadUserAgentStyleSheet() {
    if (xhtmlStyleSheet == null) {
      try {
        xhtmlStyleSheet = UserAgentStyleSheets.createXHTMLStyleSheet();
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
    return xhtmlStyleSheet;
  }

  /**
   * Lazily creates one module per kit, with no synchronization. The same instance is attached to
   * each document and published on each component's view root.
   */
  public com.dallator.xml.core.ui.xhtml.XHTMLModule getXHTMLModule() {
    if (xhtmlModule == null) {
      xhtmlModule = new com.dallator.xml.core.ui.xhtml.XHTMLModule(true);
    }
    return xhtmlModule;
  }

  /**
   * Always returns the same list instance that was created with the kit.
   */
  public final ElementList getHTMLRoot() {
    return htmlRootList;
  }

  /**
   * A null format is ignored. The first non-null format creates the set, binds it to htmlRootList
   * and gives it a BoxFilter; every later call only adds to the set.
   */
  public void addHTMLElementFormat(Format format) {
    if (format != null) {
      if (htmlElementFormatSet == null) {
        htmlElementFormatSet = new HTMLElementFormatSet();
        htmlElementFormatSet.setElementList(htmlRootList);
        htmlElementFormatSet.setFilter(new BoxFilter());
      }
      htmlElementFormatSet.addFormat(format);
    }
  }

  /**
   * Before any format has been added the set is still null, and this call does nothing.
   */
  public void removeHTMLElementFormat(Format format) {
    if (htmlElementFormatSet != null) {
      htmlElementFormatSet.removeFormat(format);
    }
  }

  /**
   * Runs the inherited setup first, then applies the style sheets and attaches the XHTML module to
   * the document. For editable components the style update runs with undo recording switched off,
   * so its changes cannot be undone. The previous undo state is then restored, not forced back to
   * true.
   */
  public void initDocument() {
    super.initDocument();
    initUserAgentStyleSheets();
    getXHTMLModule().attachDocument(getDocument());

    if (getComponent().isEditable()) {
      UndoableEditManager undoableEditManager = getUndoableEditManager();
      boolean undoEnabled = undoableEditManager.isEnabled();
      undoableEditManager.setEnabled(false);
      documentStyleUpdater.update(getDocument(), getStyledDocument());
      undoableEditManager.setEnabled(undoEnabled);
    }
  }

  /**
   * Applies the XHTML user agent sheet to the component's styled document and container. The
   * comment style sheet is added only when one is available. Subclasses can override this method
   * to change the sheets.
   */
  protected void initUserAgentStyleSheets() {
    JXMLComponent component = getComponent();
    UserAgentStyleSheets.apply(component.getStyledDocument(), component.getXMLContainer(), (CSSStyleSheetImpl) loadUserAgentStyleSheet());
    CSSStyleSheetImpl commentStyleSheet = getCommentStyleSheet();
    if (commentStyleSheet != null) {
      getStyledDocument().addStyleSheet(commentStyleSheet);
    }
  }

  /**
   * Detaches the module before the inherited release, the reverse of the order used in
   * initDocument.
   */
  public void releaseDocument() {
    getXHTMLModule().detachDocument();
    super.releaseDocument();
  }

  /**
   * Ids are matched ignoring case, and any other id falls through to the superclass. The id must
   * not be null, because equalsIgnoreCase is called on it.
   */
  protected Flavor createImportFlavor(String flavorId) {
    if (flavorId.equalsIgnoreCase(htmlImportFlavorId)) {
      return createHtmlImportFlavor();
    } else if (flavorId.equalsIgnoreCase(plainTextImportFlavorId)) {
      return new PlainTextFlavor(plainTextImportFlavorId, "Plain Text");
    } else if (flavorId.equalsIgnoreCase(htmlFragmentFlavorId)) {
      return new ImageFlavor(htmlFragmentFlavorId);
    } else if (flavorId.equalsIgnoreCase(htmlSourceFlavorId)) {
      return new FileListFlavor(htmlSourceFlavorId);
    }
    return super.createImportFlavor(flavorId);
  }

  /**
   * Builds the format spec for the HTML import flavor. It lists b together with strong under the
   * name strong, i with em, and s with strike. It also lists u, sup and sub, a with href or id,
   * the global style attribute, align on blocks limited to four values, and the table and table
   * cell attributes listed below.
   */
  private Flavor createHtmlImportFlavor() {
    HTMLImportFlavor flavor = new HTMLImportFlavor(htmlImportFlavorId, "HTML");

    FormatSpec formatSpec = new FormatSpec();
    formatSpec.setDefaultMode(3);
    formatSpec.setMode(3, 2);
    formatSpec.addInlineFormat(FormatAttribute.createElementAlias(new String[]{"strong", "b"}, "strong"));
    formatSpec.addInlineFormat(FormatAttribute.createElementAlias(new String[]{"em", "i"}, "em"));
    formatSpec.addInlineFormat(FormatAttribute.createElement("u"));
    formatSpec.addInlineFormat(FormatAttribute.createElementAlias(new String[]{"strike", "s"}, "strike"));
    formatSpec.addInlineFormat(FormatAttribute.createElement("sup sub"));
    formatSpec.addInlineFormat(FormatAttribute.createAttribute("a", "href"));
    formatSpec.addInlineFormat(FormatAttribute.createAttribute("a", "id"));
    formatSpec.addGlobalAttribute(FormatAttribute.createAttribute("style"));
    // Null is passed for the element name, and the allowed align values are the same four that
    // SetAlignAction uses.
    formatSpec.addBlockAttribute(FormatAttribute.createAttributeValues(null, "align", new String[]{"left", "right", "center", "justify"}));
    formatSpec.addTableAttribute(FormatAttribute.createAttribute("border"));
    formatSpec.addTableAttribute(FormatAttribute.createAttribute("width"));
    formatSpec.addTableAttribute(FormatAttribute.createAttribute("height"));
    formatSpec.addTableAttribute(FormatAttribute.createAttribute("cellspacing"));
    formatSpec.addTableAttribute(FormatAttribute.createAttribute("cellpadding"));
    formatSpec.addTableCellAttribute(FormatAttribute.createAttribute("colspan"));
    formatSpec.addTableCellAttribute(FormatAttribute.createAttribute("rowspan"));
    formatSpec.addTableCellAttribute(FormatAttribute.createAttribute("width"));
    formatSpec.addTableCellAttribute(FormatAttribute.createAttribute("height"));
    formatSpec.addTableCellAttribute(FormatAttribute.createAttribute("valign"));

    // The single FormatSpec is wrapped in a FlavorFormatSpec before being set on the flavor.
    FlavorFormatSpec flavorFormatSpec = new FlavorFormatSpec();
    flavorFormatSpec.addFormatSpec(formatSpec);
    flavor.setFormatSpec(flavorFormatSpec);

    return flavor;
  }

  /**
   * The two HTML export flavors differ in their MIME string and label, and only the second is
   * marked external. Ids are matched ignoring case, and any other id goes to the superclass.
   */
  protected ExportFlavor createExportFlavor(String flavorId) {
    if (flavorId.equalsIgnoreCase(roHtmlExportFlavorId)) {
      return new HTMLExportFlavor(roHtmlExportFlavorId, "text/ro-html; class=java.lang.String", "HTML (intern)");
    } else if (flavorId.equalsIgnoreCase(htmlExportFlavorId)) {
      HTMLExportFlavor htmlExportFlavor = new HTMLExportFlavor(htmlExportFlavorId, "text/html; class=java.lang.String", "HTML");
      htmlExportFlavor.setExternal(true);
      return htmlExportFlavor;
    } else if (flavorId.equalsIgnoreCase(textExportFlavorId)) {
      return new TextExportFlavor(textExportFlavorId);
    } else if (flavorId.equalsIgnoreCase(stringExportFlavorId)) {
      return new StringExportFlavor(stringExportFlavorId);
    }
    return super.createExportFlavor(flavorId);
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
    return this.blockIndentFormat;
  }

  public IndentFormatIterator getBlockIndentIncIterator() {
    return this.blockIndentIncIterator;
  }

  public IndentFormatIterator getBlockIndentDecIterator() {
    return this.blockIndentDecIterator;
  }

  public Format getStyleTemplateFormat() {
    return styleTemplateFormat;
  }

  public Format getAlignFormat() {
    return alignFormat;
  }

  /**
   * Computes, without applying, the next margin-left format for the element at the dot by passing
   * the element's current block indent format to the increase iterator. It returns null when there
   * is no caret, dot or dot element, or when the iterator returns null. The handlers treat a
   * non-null result as the condition for acting, and the action then steps the indent again with
   * the same iterator.
   */
  private Format getBlockIndentIncrementByCaret() {
    Format result = null;
    Caret caret = getCaret();
    if (caret != null && caret.hasDot()) {
      DomPosition dot = caret.getDot();
      DomFragment dotElement = caret.getDotElement();
      if (dot != null && dotElement != null) {
        Format formatForElement = getFormatForElement(dotElement, blockIndentFormat);
        result = blockIndentIncIterator.next(formatForElement);
      }
    }
    return result;
  }

  /**
   * Same as the increment method but uses the decrease iterator. A null result makes the decrease
   * handlers decline, so Backspace and Shift+Tab fall through to other handlers.
   */
  private Format getBlockIndentDecrementByCaret() {
    Format result = null;
    Caret caret = getCaret();
    if (caret != null && caret.hasDot()) {
      DomPosition dot = caret.getDot();
      DomFragment dotElement = caret.getDotElement();
      if (dot != null && dotElement != null) {
        Format formatForElement = getFormatForElement(dotElement, blockIndentFormat);
        result = blockIndentDecIterator.next(formatForElement);
      }
    }
    return result;
  }

  /**
   * Goes from the dot's block to its list item, then to the list containing that item, reads the
   * list's current listIndentFormat, and returns the increase iterator's next value. It returns
   * null when there is no dot, no dot block, no list item or no list.
   */
  public Format getNextListIndentByCaret() {
    Format result = null;
    Caret caret = getCaret();
    if (caret != null && caret.hasDot()) {
      DomPosition dot = caret.getDot();
      BlockRange dotBlock = caret.getDotBlock();
      if (dot != null && dotBlock != null) {
        Node node = dotBlock.getListItem();
        Node listForListItem = getListToolkit().getListForListItem(node);
        if (node != null && listForListItem != null) {
          Format formatForElement = getFormatForNode(listForListItem, listIndentFormat);
          result = listIndentIncIterator.next(formatForElement);
        }
      }
    }
    return result;
  }

  /**
   * Mirror of getNextListIndentByCaret using the decrease iterator. DecreaseListIndentHandler
   * calls it to decide whether a decrease is possible at all.
   */
  public Format getPreviousListIndentByCaret() {
    Format result = null;
    Caret caret = getCaret();
    if (caret != null && caret.hasDot()) {
      DomPosition dot = caret.getDot();
      BlockRange dotBlock = caret.getDotBlock();
      if (dot != null && dotBlock != null) {
        Node node = dotBlock.getListItem();
        Node listForListItem = getListToolkit().getListForListItem(node);
        if (node != null && listForListItem != null) {
          Format formatForElement = getFormatForNode(listForListItem, listIndentFormat);
          result = listIndentDecIterator.next(formatForElement);
        }
      }
    }
    return result;
  }

  public Format getListFormat() {
    return listFormat;
  }

  public Format getListIndentFormat() {
    return this.listIndentFormat;
  }

  public IndentFormatIterator getListIndentIncIterator() {
    return this.listIndentIncIterator;
  }

  public IndentFormatIterator getListIndentDecIterator() {
    return this.listIndentDecIterator;
  }

  /**
   * These getters return the handler instances that the constructor placed in the key and indent
   * lists, so subclasses can use the same objects, for example as anchors when inserting their own
   * handlers.
   */
  public ActionHandler getIncreaseBlockIndentSelectionHandler() {
    return increaseBlockIndentSelectionHandler;
  }

  public ActionHandler getDecreaseBlockIndentSelectionHandler() {
    return decreaseBlockIndentSelectionHandler;
  }

  public ActionHandler getIncreaseBlockIndentDotHandler() {
    return increaseBlockIndentDotHandler;
  }

  public ActionHandler getDecreaseBlockIndentDotHandler() {
    return decreaseBlockIndentDotHandler;
  }

  public ActionHandler getIncreaseBlockIndentDotAtStartHandler() {
    return increaseBlockIndentDotAtStartHandler;
  }

  public ActionHandler getDecreaseBlockIndentDotAtStartHandler() {
    return decreaseBlockIndentDotAtStartHandler;
  }

  public ActionHandler getIncreaseListLevelSelectionHandler() {
    return increaseListLevelSelectionHandler;
  }

  public ActionHandler getDecreaseListLevelSelectionHandler() {
    return decreaseListLevelSelectionHandler;
  }

  public ActionHandler getIncreaseListLevelDotHandler() {
    return increaseListLevelDotHandler;
  }

  public ActionHandler getDecreaseListLevelDotHandler() {
    return decreaseListLevelDotHandler;
  }

  public ActionHandler getIncreaseListLevelDotAtStartHandler() {
    return increaseListLevelDotAtStartHandler;
  }

  public ActionHandler getDecreaseListLevelDotAtStartHandler() {
    return decreaseListLevelDotAtStartHandler;
  }

  public ActionHandler getDecreaseListLevelEmptyDotHandler() {
    return decreaseListLevelEmptyDotHandler;
  }

  public ActionHandler getIncreaseListIndentDotAtStartHandler() {
    return increaseListIndentDotAtStartHandler;
  }

  public ActionHandler getDecreaseListIndentDotAtStartHandler() {
    return decreaseListIndentDotAtStartHandler;
  }

  public ActionHandler getRemoveListItemDotAtStartHandler() {
    return removeListItemDotAtStartHandler;
  }

  public ActionHandler getRemoveListItemEmptyDotHandler() {
    return removeListItemEmptyDotHandler;
  }

  /**
   * Collects only the document element, for a selection as well as for the dot, so HTMLElement*
   * actions always work on the root element wherever the caret is. When there is no document or no
   * root element, the list stays empty. Changes to the list are ignored.
   */
  final class HTMLElementList extends AbstractCaretElementList {
    protected void collectForSelection(Caret caret, List list) {
      addDocumentElement(list);
    }

    protected void collectForDot(Caret caret, List list) {
      addDocumentElement(list);
    }

    protected void listChanged(List list) {
    }

    private void addDocumentElement(List list) {
      Document document = getDocument();
      if (document != null) {
        Element documentElement = document.getDocumentElement();
        if (documentElement != null) {
          list.add(documentElement);
        }
      }
    }

  }

  /**
   * Moves the module property from the old component's view root to the new one, removing it from
   * the old root first. A null old value, as on first assignment, or a null new value, as on
   * removal, skips that side.
   */
  final class ComponentChangeListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent event) {
      JXMLComponent oldComponent = (JXMLComponent)event.getOldValue();
      JXMLComponent newComponent = (JXMLComponent)event.getNewValue();
      if (oldComponent != null) {
        oldComponent.getViewRoot().removeProperty("com.dallator.xml.xhtml.xhtmlModule");
      }
      if (newComponent != null) {
        newComponent.getViewRoot().setProperty("com.dallator.xml.xhtml.xhtmlModule", getXHTMLModule());
      }
    }
  }

  // helper ------------------------------------------------------------------

  private class IncreaseBlockIndentSelectionHandler extends ActionHandler {
    // selected, is not empty
    public boolean handle() {
      // Accepts any selection and invokes the increase block indent action by its name, so it runs
      // whatever action is registered under that name when the handler is called. Returns true
      // once the action has been invoked and false otherwise.
      Caret caret = getCaret();
      if (caret != null && caret.hasSelection()) {
        invokeAction(XHTMLEditorKit.increaseBlockIndentAction);
        return true;
      }
      return false;
    }
  }

  /**
   * Counterpart of the increase selection handler, invoking the decrease block indent action for
   * any selection.
   */
  private class DecreaseBlockIndentSelectionHandler extends ActionHandler {
    // selected, is not empty
    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasSelection()) {
        invokeAction(XHTMLEditorKit.decreaseBlockIndentAction);
        return true;
      }
      return false;
    }
  }

  /**
   * Acts only when there is a dot and no selection, and only when the iterator can supply a next
   * indent for the dot element. The computed format is only tested here; the invoked action steps
   * the indent again with the same iterator.
   */
  private class IncreaseBlockIndentDotHandler extends ActionHandler {
    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly() && getBlockIndentIncrementByCaret() != null) {
        invokeAction(XHTMLEditorKit.increaseBlockIndentAction);
        return true;
      }
      return false;
    }
  }

  /**
   * Declines when the decrease iterator returns null for the dot element, letting other indent
   * handlers be considered.
   */
  private class DecreaseBlockIndentDotHandler extends ActionHandler {
    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly() && getBlockIndentDecrementByCaret() != null) {
        invokeAction(XHTMLEditorKit.decreaseBlockIndentAction);
        return true;
      }
      return false;
    }
  }

  /**
   * Accepts a dot at the start of a block or the start of an element, and still requires a
   * non-null increment. This handler is the one inserted for Tab.
   */
  private class IncreaseBlockIndentAtStartHandler extends ActionHandler {
    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly()) {
        if (caret.isDotAtBlockStart() || caret.isDotAtElementStart()) {
          if (getBlockIndentIncrementByCaret() != null) {
            invokeAction(XHTMLEditorKit.increaseBlockIndentAction);
            return true;
          }
        }
      }
      return false;
    }
  }

  /**
   * Used for Backspace and Shift+Tab. It lowers the indent only at the start of a block or
   * element, and only while the decrease iterator yields a value.
   */
  private class DecreaseBlockIndentAtStartHandler extends ActionHandler {
    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly()) {
        if (caret.isDotAtBlockStart() || caret.isDotAtElementStart()) {
          if (getBlockIndentDecrementByCaret() != null) {
            invokeAction(XHTMLEditorKit.decreaseBlockIndentAction);
            return true;
          }
        }
      }
      return false;
    }
  }


  /**
   * A selection alone is not enough: the list format must also be enabled, which the block indent
   * selection handler does not check.
   */
  private class IncreaseListLevelSelectionHandler extends ActionHandler {
    // selected, is not empty
    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasSelection() && listFormat.isEnabled()) {
        invokeAction(XHTMLEditorKit.increaseListLevelAction);
        return true;
      }
      return false;
    }
  }

  private class DecreaseListLevelSelectionHandler extends ActionHandler {
    // selected, is not empty
    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasSelection() && listFormat.isEnabled()) {
        invokeAction(XHTMLEditorKit.decreaseListLevelAction);
        return true;
      }
      return false;
    }
  }

  /**
   * Any dot position qualifies as long as the list format is enabled.
   */
  private class IncreaseListLevelDotHandler extends ActionHandler {
    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly() && listFormat.isEnabled()) {
        invokeAction(XHTMLEditorKit.increaseListLevelAction);
        return true;
      }
      return false;
    }
  }

  /**
   * Handles only nested lists. Example: with the dot in an item of a ul placed inside an li of an
   * outer ol, getParentListForList returns the outer list and the action is invoked. In a
   * top-level list it returns null and the handler declines.
   */
  private class DecreaseListLevelDotHandler extends ActionHandler {
    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly() && listFormat.isEnabled()) {
        BlockRange block = caret.getDotBlock();
        Node node = block.getList();
        ListToolkit listToolkit = getListToolkit();
        Node parentList = listToolkit.getParentListForList(node);
        if (parentList != null) {
          invokeAction(XHTMLEditorKit.decreaseListLevelAction);
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Same conditions as IncreaseListLevelDotHandler plus the dot having to be at block start; this
   * is the Tab variant.
   */
  private class IncreaseListLevelAtStartHandler extends ActionHandler {
    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly() && caret.isDotAtBlockStart() && listFormat.isEnabled()) {
        invokeAction(XHTMLEditorKit.increaseListLevelAction);
        return true;
      }
      return false;
    }
  }

  /**
   * Shift+Tab variant: the dot must be at block start, and the list must have a parent list, as in
   * DecreaseListLevelDotHandler.
   */
  private class DecreaseListLevelAtStartHandler extends ActionHandler {
    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly() && caret.isDotAtBlockStart() && listFormat.isEnabled()) {
        BlockRange block = caret.getDotBlock();
        Node node = block.getList();
        ListToolkit listToolkit = getListToolkit();
        Node parentList = listToolkit.getParentListForList(node);
        if (parentList != null) {
          invokeAction(XHTMLEditorKit.decreaseListLevelAction);
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Return variant: the dot is at block start and isDotBlockSpaceOnly holds. It lowers the level
   * only when the list has a parent list, while EnableListHandler covers the opposite case.
   */
  private class DecreaseListLevelOnSpaceHandler extends ActionHandler {
    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly() && caret.isDotAtBlockStart() && caret.isDotBlockSpaceOnly() && listFormat.isEnabled()) {
        BlockRange block = caret.getDotBlock();
        Node node = block.getList();
        ListToolkit listToolkit = getListToolkit();
        Node parentList = listToolkit.getParentListForList(node);
        if (parentList != null) {
          invokeAction(XHTMLEditorKit.decreaseListLevelAction);
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Acts only at the start of a list item that isFirstListItemOfList reports as the first item of
   * its list, and then invokes the increase list indent action.
   */
  private class IncreaseListIndentHandler extends ActionHandler {
    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly() && caret.isDotAtBlockStart()) {
        caret.getDot();
        BlockRange block = caret.getDotBlock();
        if (block != null && block.isListItem()) {
          Node node = block.getListItem();
          Node parentList = getListToolkit().getListForListItem(node);
          if (node != null && parentList != null && getListToolkit().isFirstListItemOfList(node)) {
            invokeAction(XHTMLEditorKit.increaseListIndentAction);
            return true;
          }
        }
      }
      return false;
    }
  }

  /**
   * Accepts any dot, including one with a selection, but checks that the dot is at the start of
   * the block through block.isAtStart. It requires the first item of a list and a non-null
   * previous list indent, so nothing is invoked once the decrease iterator has no value left.
   */
  private class DecreaseListIndentHandler extends ActionHandler {
    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDot()) {
        DomPosition dot = caret.getDot();
        BlockRange block = caret.getDotBlock();
        if (dot != null && block != null && block.isAtStart(dot) && block.isListItem()) {
          ListToolkit listToolkit = getListToolkit();
          Node node = block.getListItem();
          Node parentList = listToolkit.getListForListItem(node);
          if (node != null && parentList != null && listToolkit.isFirstListItemOfList(node)) {
            Format previousListIndentFormat = getPreviousListIndentByCaret();
            if (previousListIndentFormat != null) {
              invokeAction(XHTMLEditorKit.decreaseListIndentAction);
              return true;
            }
          }
        }
      }
      return false;
    }
  }

  /**
   * At block start with the list format enabled, invokes the default list action, which is the
   * toggling SetListAction whose value is "[Default]".
   */
  private class EnableListAtBlockStartHandler extends ActionHandler {
    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly() && caret.isDotAtBlockStart() && listFormat.isEnabled()) {
        invokeAction(XHTMLEditorKit.listDefaultAction);
        return true;
      }
      return false;
    }
  }

  /**
   * Same conditions as DecreaseListLevelOnSpaceHandler except that it requires the list to have no
   * parent list. At top level, Return in a whitespace-only item therefore invokes the default list
   * action instead of lowering the level.
   */
  private class EnableListHandler extends ActionHandler {
    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly() && caret.isDotAtBlockStart() && caret.isDotBlockSpaceOnly() && listFormat.isEnabled()) {
        BlockRange block = getCaret().getDotBlock();
        Node node = block.getList();
        ListToolkit listToolkit = getListToolkit();
        Node parentList = listToolkit.getParentListForList(node);
        if (parentList == null) {
          invokeAction(XHTMLEditorKit.listDefaultAction);
          return true;
        }
      }
      return false;
    }
  }


  /**
   * Fixes the edit operation to DocumentRootEditOp and the targets to the kit's HTML root list.
   * The kit passed in must be an XHTMLEditorKit, or the cast throws ClassCastException.
   */
  public static class HTMLElementFormatIterationAction extends FormatIterationAction {
    public HTMLElementFormatIterationAction(String actionName, boolean enabled, XMLEditorKit editorKit, String displayName, Format format, FormatIterator formatIterator) {
      super(actionName, enabled, editorKit, displayName, format, formatIterator, new DocumentRootEditOp(), ((XHTMLEditorKit)editorKit).getHTMLRoot());
    }
  }

  /**
   * The formatting counterpart of HTMLElementFormatIterationAction, with the same
   * DocumentRootEditOp, the same root list and the same requirement that the kit be an
   * XHTMLEditorKit.
   */
  public static class HTMLElementFormattingAction extends FormattingAction {
    public HTMLElementFormattingAction(String actionName, boolean enabled, XMLEditorKit editorKit, String displayName, Format format, Format valueFormat, boolean toggle) {
      super(actionName, enabled, editorKit, displayName, format, valueFormat, toggle, new DocumentRootEditOp(), ((XHTMLEditorKit)editorKit).getHTMLRoot());
    }
  }


  // Inline ------------------------------------------------------------------

  public static class InlineFormattingAction extends InlineToolkit.InlineFormattingAction {
    /**
     * Adds nothing to the toolkit class; it republishes the constructor under this kit's
     * namespace.
     */
    public InlineFormattingAction(String actionName, boolean enabled, XMLEditorKit editorKit, String displayName, Format format, Format valueFormat, boolean toggle) {
      super(actionName, enabled, editorKit, displayName, format, valueFormat, toggle);
    }

  }

  public static class InlineFormatIterationAction extends InlineToolkit.InlineFormatIterationAction {
    public InlineFormatIterationAction(String actionName, boolean enabled, XMLEditorKit editorKit, String displayName, Format format, FormatIterator formatIterator) {
      super(actionName, enabled, editorKit, displayName, format, formatIterator);
    }

  }

  /**
   * Always enabled; toggles the shared bold format using the tag's value format.
   */
  public static class BoldAction extends InlineToolkit.InlineFormattingAction {
    public BoldAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName, editorKit.getBoldFormat(), boldTag.createValueFormat(), true);
    }
  }

  /**
   * The tag name given, for example "strong" or "[Default]", becomes both the value passed to
   * createFormat and the action command key. Toggling is on.
   */
  public static class SetBoldAction extends InlineToolkit.InlineFormattingAction {
    public SetBoldAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName, String boldTagName) {
      super(actionName, isDefault, editorKit, displayName, editorKit.getBoldFormat(), boldTag.createFormat(boldTagName), true);
      setActionCommandKey(boldTagName);
    }
  }

  /**
   * Italic, underline and strike-through repeat the bold pattern with their own tags and shared
   * formats.
   */
  public static class ItalicAction extends InlineToolkit.InlineFormattingAction {
    public ItalicAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName, editorKit.getItalicFormat(), italicTag.createValueFormat(), true);
    }
  }

  public static class SetItalicAction extends InlineToolkit.InlineFormattingAction {
    public SetItalicAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName, String italicTagName) {
      super(actionName, isDefault, editorKit, displayName, editorKit.getItalicFormat(), italicTag.createFormat(italicTagName), true);
      setActionCommandKey(italicTagName);
    }
  }

  public static class UnderlineAction extends InlineToolkit.InlineFormattingAction {
    public UnderlineAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName, editorKit.getUnderlineFormat(), underlineTag.createValueFormat(), true);
    }
  }

  public static class SetUnderlineAction extends InlineToolkit.InlineFormattingAction {
    public SetUnderlineAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName, String underlineTagName) {
      super(actionName, isDefault, editorKit, displayName, editorKit.getUnderlineFormat(), underlineTag.createFormat(underlineTagName), true);
      setActionCommandKey(underlineTagName);
    }
  }

  public static class StrikeThroughAction extends InlineToolkit.InlineFormattingAction {
    public StrikeThroughAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName, editorKit.getStrikeThroughFormat(), strikeThroughTag.createValueFormat(), true);
    }
  }

  public static class SetStrikeThroughAction extends InlineToolkit.InlineFormattingAction {
    public SetStrikeThroughAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName, String strikeThroughTagName) {
      super(actionName, isDefault, editorKit, displayName, editorKit.getStrikeThroughFormat(), strikeThroughTag.createFormat(strikeThroughTagName), true);
      setActionCommandKey(strikeThroughTagName);
    }
  }

  /**
   * Unlike the other tag actions, this one has no value format and does not toggle, because one
   * scriptFormat stands for two element names and the value comes only from SetScriptAction.
   */
  public static class ScriptAction extends InlineToolkit.InlineFormattingAction {
    public ScriptAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, isDefault, editorKit, displayName, editorKit.getScriptFormat(), null, false);
    }
  }

  public static class SetScriptAction extends InlineToolkit.InlineFormattingAction {
    public SetScriptAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName, String scriptTagName) {
      super(actionName, isDefault, editorKit, displayName, editorKit.getScriptFormat(), scriptTag.createFormat(scriptTagName), true);
      setActionCommandKey(scriptTagName);
    }
  }

  /**
   * Private and valueless: it targets the shared font family format with no value and no toggling.
   */
  private static class FontFamilyAction extends InlineToolkit.InlineFormattingAction {
    public FontFamilyAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, isDefault, editorKit, displayName, editorKit.getFontFamilyFormat(), null, false);
    }
  }

  /**
   * Passes false for toggling, unlike the tag-based Set* actions. The CSS value, for example
   * "monospace", also becomes the command key.
   */
  public static class SetFontFamilyAction extends InlineToolkit.InlineFormattingAction {
    public SetFontFamilyAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName, String value) {
      super(actionName, isDefault, editorKit, displayName, editorKit.getFontFamilyFormat(), fontFamilyStyle.createFormat(value), false);
      setActionCommandKey(value);
    }
  }

  private static class FontSizeAction extends InlineToolkit.InlineFormattingAction {
    public FontSizeAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, isDefault, editorKit, displayName, editorKit.getFontSizeFormat(), null, false);
    }
  }

  /**
   * Each size value, for example "12pt", is set on the shared font size format, with toggling off.
   */
  public static class SetFontSizeAction extends InlineToolkit.InlineFormattingAction {
    public SetFontSizeAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName, String value) {
      super(actionName, isDefault, editorKit, displayName, editorKit.getFontSizeFormat(), fontSizeStyle.createFormat(value), false);
      setActionCommandKey(value);
    }
  }

  /**
   * Reads the private iterator field directly, since there is no getter. It steps from the current
   * font size instead of setting a fixed value.
   */
  public static class IncreaseFontSizeAction extends InlineToolkit.InlineFormatIterationAction {
    public IncreaseFontSizeAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, isDefault, editorKit, displayName, editorKit.getFontSizeFormat(), editorKit.increaseFontSizeIterator);
    }
  }

  public static class DecreaseFontSizeAction extends InlineToolkit.InlineFormatIterationAction {
    public DecreaseFontSizeAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, isDefault, editorKit, displayName, editorKit.getFontSizeFormat(), editorKit.decreaseFontSizeIterator);
    }
  }

  public static class ColorAction extends InlineToolkit.InlineFormattingAction {
    public ColorAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, isDefault, editorKit, displayName, editorKit.getColorFormat(), null, false);
    }
  }

  /**
   * The color keyword is both the value of the color style and the command key, with toggling off.
   */
  public static class SetColorAction extends InlineToolkit.InlineFormattingAction {
    public SetColorAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName, String value) {
      super(actionName, isDefault, editorKit, displayName, editorKit.getColorFormat(), colorStyle.createFormat(value), false);
      setActionCommandKey(value);
    }
  }

  public static class BackgroundColorAction extends InlineToolkit.InlineFormattingAction {
    public BackgroundColorAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, isDefault, editorKit, displayName, editorKit.getBackgroundColorFormat(), null, false);
    }
  }

  /**
   * Same as SetColorAction, but for the background-color format.
   */
  public static class SetBackgroundColorAction extends InlineToolkit.InlineFormattingAction {
    public SetBackgroundColorAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName, String value) {
      super(actionName, isDefault, editorKit, displayName, editorKit.getBackgroundColorFormat(), backgroundColorStyle.createFormat(value), false);
      setActionCommandKey(value);
    }
  }


  // Block ------------------------------------------------------------------

  public static class BlockContextFormattingAction extends FormattingAction {
    /**
     * A BlockFormatEditOp is passed ahead of the format and value arguments, an argument order
     * that differs from the toolkit action classes.
     */
    public BlockContextFormattingAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName, Format format, Format valueFormat, boolean toggle) {
      super(actionName, isDefault, editorKit, displayName, new BlockFormatEditOp(), format, valueFormat, 39, toggle);
    }
  }

  public static class AlignAction extends BlockToolkit.BlockFormattingAction {
    public AlignAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName, editorKit.getAlignFormat(), null, false);
    }
  }

  /**
   * The align value, for example "center", becomes both the attribute value and the command key,
   * with toggling on.
   */
  public static class SetAlignAction extends BlockToolkit.BlockFormattingAction {
    public SetAlignAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName, String value) {
      super(actionName, true, editorKit, displayName, editorKit.getAlignFormat(), alignFormatDescriptor.createFormat(value), true);
      setActionCommandKey(value);
    }
  }

  /**
   * Valueless action on the margin-left block format, with toggling off.
   */
  public static class BlockIndentAction extends BlockToolkit.BlockFormattingAction {
    public BlockIndentAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, isDefault, editorKit, displayName, editorKit.getBlockIndentFormat(), null, false);
    }
  }

  /**
   * Sets a fixed margin-left value, given as a string, rather than stepping through an iterator.
   */
  public static class SetBlockIndentAction extends BlockToolkit.BlockFormattingAction {
    public SetBlockIndentAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName, String value) {
      super(actionName, isDefault, editorKit, displayName, editorKit.getBlockIndentFormat(), blockIndentStyle.createFormat(value), false);
      setActionCommandKey(value);
    }
  }

  public static class IncreaseBlockIndentAction extends DefaultXMLAction {
    public IncreaseBlockIndentAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, isDefault, editorKit, displayName, 39);
    }

    /**
     * With a selection, collects the affected elements through collectElements with false as the
     * last argument, applies the step and then selects the original fragments again. Without one,
     * only the dot element is stepped. A missing kit, caret or dot element leaves the document
     * unchanged.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      XHTMLEditorKit editorKit = (XHTMLEditorKit)getEditorKit();
      Caret caret = getCaret();
      if (editorKit != null && caret != null) {
        if (caret.hasSelection()) {
          ArrayList elements = new ArrayList();
          DomFragment[] selection = caret.getSelectionList();
          editorKit.collectElements(selection, elements, false);
          applyBlockIndentIncrement(elements, editorKit);
          caret.select(selection);
        } else {
          if (caret.hasDot()) {
            DomFragment dotElement = caret.getDotElement();
            if (dotElement != null) {
              ArrayList elements = new ArrayList();
              elements.add(dotElement);
              applyBlockIndentIncrement(elements, editorKit);
            }
          }
        }
      }
    }

    /**
     * Runs one FormatEditOp over all collected elements, using the increase iterator instead of a
     * fixed value. This is the same iterator that getBlockIndentIncrementByCaret consults when the
     * handlers decide whether to act.
     */
    private void applyBlockIndentIncrement(ArrayList elements, XHTMLEditorKit editorKit) {
      FormatEditOp formatEditOp = new FormatEditOp(getEditorKit());
      formatEditOp.setElements(elements);
      formatEditOp.setFormat(editorKit.getBlockIndentFormat());
      formatEditOp.setFormatIterator(editorKit.getBlockIndentIncIterator());
      formatEditOp.execute();
    }
  }

  public static class DecreaseBlockIndentAction extends DefaultXMLAction {
    public DecreaseBlockIndentAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, isDefault, editorKit, displayName, 39);
    }

    /**
     * Mirror of the increase action: selection elements or the single dot element, with the
     * selection restored afterwards.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      XHTMLEditorKit editorKit = (XHTMLEditorKit)getEditorKit();
      Caret caret = getCaret();
      if (editorKit != null && caret != null) {
        if (caret.hasSelection()) {
          ArrayList elements = new ArrayList();
          DomFragment[] selection = caret.getSelectionList();
          editorKit.collectElements(selection, elements, false);
          applyBlockIndentDecrement(elements, editorKit);
          caret.select(selection);
        } else {
          if (caret.hasDot()) {
            DomFragment dotElement = caret.getDotElement();
            if (dotElement != null) {
              ArrayList elements = new ArrayList();
              elements.add(dotElement);
              applyBlockIndentDecrement(elements, editorKit);
            }
          }
        }
      }
    }

    /**
     * Same edit op setup as the increase path, but with the decrease iterator.
     */
    private void applyBlockIndentDecrement(ArrayList elements, XHTMLEditorKit editorKit) {
      FormatEditOp formatEditOp = new FormatEditOp(getEditorKit());
      formatEditOp.setElements(elements);
      formatEditOp.setFormat(editorKit.getBlockIndentFormat());
      formatEditOp.setFormatIterator(editorKit.getBlockIndentDecIterator());
      formatEditOp.execute();
    }
  }

  public static class StyleTemplateAction extends BlockToolkit.BlockFormattingAction {
    public StyleTemplateAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName, editorKit.getStyleTemplateFormat(), null, false);
    }
  }

  /**
   * The value format comes from the kit's PageBox, so a value such as "h2" must be one of the
   * names given to it in the constructor.
   */
  public static class SetStyleTemplateAction extends BlockToolkit.BlockFormattingAction {
    public SetStyleTemplateAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName, String value) {
      super(actionName, true, editorKit, displayName, editorKit.getStyleTemplateFormat(), editorKit.getStyleTemplateFormat().createFormat(value), false);
      setActionCommandKey(value);
    }
  }


  // Container -----------------------------------------------------------------

  public static class InsertContainerAction extends ContainerToolkit.InsertContainerAction {
    /**
     * These container subclasses only forward their constructor arguments; the constructor binds
     * ContainerToolkit's classes directly.
     */
    public InsertContainerAction(String actionName, boolean isDefault, XMLEditorKit editorKit, String displayName, Format format) {
      super(actionName, isDefault, editorKit, displayName, format);
    }
  }

  public static class DeleteContainerAction extends ContainerToolkit.DeleteContainerAction {
    public DeleteContainerAction(String actionName, boolean isDefault, XMLEditorKit editorKit, String displayName) {
      super(actionName, isDefault, editorKit, displayName);
    }
  }

  public static class SplitContainerAction extends ContainerToolkit.SplitContainerAction {
    public SplitContainerAction(String actionName, boolean isDefault, XMLEditorKit editorKit, String displayName) {
      super(actionName, isDefault, editorKit, displayName);
    }
  }

  public static class MergeContainerAction extends ContainerToolkit.MergeContainerAction {
    public MergeContainerAction(String actionName, boolean isDefault, XMLEditorKit editorKit, String displayName) {
      super(actionName, isDefault, editorKit, displayName);
    }
  }

  public static class SelectContainerAction extends ContainerToolkit.SelectContainerAction {
    public SelectContainerAction(String actionName, boolean isDefault, XMLEditorKit editorKit, String displayName) {
      super(actionName, isDefault, editorKit, displayName);
    }
  }


  // List ----------------------------------------------------------------------

  public static class ListFormattingAction extends ListToolkit.ListFormattingAction {
    public ListFormattingAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName, Format format, Format valueFormat, boolean toggle) {
      super(actionName, isDefault, editorKit, displayName, format, valueFormat, toggle);
    }
  }

  public static class ListAction extends ListToolkit.ListFormattingAction {
    public ListAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName, editorKit.getListFormat(), null, false);
    }
  }

  /**
   * Value "ol", "ul" or "[Default]" becomes both the list tag value and the command key, with
   * toggling on.
   */
  public static class SetListAction extends ListToolkit.ListFormattingAction {
    public SetListAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName, String value) {
      super(actionName, true, editorKit, displayName, editorKit.getListFormat(), listTag.createFormat(value), true);
      setActionCommandKey(value);
    }
  }

  public static class IncreaseListIndentAction extends DefaultXMLAction {
    public IncreaseListIndentAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, isDefault, editorKit, displayName, 39);
    }

    /**
     * Works on whole lists. A selection is reduced to its lists through collectLists, while a dot
     * uses the list of its block. Each list then steps its margin-left, and the selection is
     * restored afterwards.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      XHTMLEditorKit editorKit = (XHTMLEditorKit)getEditorKit();
      Caret caret = getCaret();
      if (editorKit != null && caret != null) {
        if (caret.hasSelection()) {
          ArrayList listRoots = new ArrayList();
          DomFragment[] selection = caret.getSelectionList();
          getListToolkit().collectLists(selection, listRoots);
          applyListIndentIncrease(listRoots, editorKit);
          caret.select(selection);
        } else {
          if (caret.hasDot()) {
            BlockRange dotBlock = caret.getDotBlock();
            if (dotBlock != null) {
              Node node = dotBlock.getList();
              if (node != null) {
                ArrayList range = new ArrayList();
                range.add(node);
                applyListIndentIncrease(range, editorKit);
              }
            }
          }
        }
      }
    }

    /**
     * Steps the list indent format of every collected list with the increase iterator in a single
     * FormatEditOp.
     */
    private void applyListIndentIncrease(ArrayList range, XHTMLEditorKit editorKit) {
      FormatEditOp formatEditOp = new FormatEditOp(getEditorKit());
      formatEditOp.setElements(range);
      formatEditOp.setFormat(editorKit.getListIndentFormat());
      formatEditOp.setFormatIterator(editorKit.getListIndentIncIterator());
      formatEditOp.execute();
    }
  }

  public static class DecreaseListIndentAction extends DefaultXMLAction {
    public DecreaseListIndentAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, isDefault, editorKit, displayName, 39);
    }

    /**
     * Mirror of IncreaseListIndentAction using the decrease iterator.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      XHTMLEditorKit editorKit = (XHTMLEditorKit)getEditorKit();
      Caret caret = getCaret();
      if (editorKit != null && caret != null) {
        if (caret.hasSelection()) {
          ArrayList listRoots = new ArrayList();
          DomFragment[] selection = caret.getSelectionList();
          getListToolkit().collectLists(selection, listRoots);
          applyListIndentDecrease(listRoots, editorKit);
          caret.select(selection);
        } else {
          if (caret.hasDot()) {
            BlockRange dotBlock = caret.getDotBlock();
            if (dotBlock != null) {
              Node node = dotBlock.getList();
              if (node != null) {
                ArrayList range = new ArrayList();
                range.add(node);
                applyListIndentDecrease(range, editorKit);
              }
            }
          }
        }
      }
    }

    /**
     * Same edit op as the increase path, with the decrease iterator.
     */
    private void applyListIndentDecrease(ArrayList range, XHTMLEditorKit editorKit) {
      FormatEditOp formatEditOp = new FormatEditOp(getEditorKit());
      formatEditOp.setElements(range);
      formatEditOp.setFormat(editorKit.getListIndentFormat());
      formatEditOp.setFormatIterator(editorKit.getListIndentDecIterator());
      formatEditOp.execute();
    }
  }

  public static class IncreaseListLevelAction extends DefaultXMLAction {
    public IncreaseListLevelAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, isDefault, editorKit, displayName, 39);
    }

    /**
     * Works on list items, not whole lists. A selection collects all selected items through
     * collectListItems, while a dot uses only its own item. A block outside a list yields no item,
     * and nothing happens.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      XHTMLEditorKit editorKit = (XHTMLEditorKit)getEditorKit();
      Caret caret = getCaret();
      if (editorKit != null && caret != null) {
        if (caret.hasSelection()) {
          ArrayList listItems = new ArrayList();
          DomFragment[] selection = caret.getSelectionList();
          getListToolkit().collectListItems(selection, listItems);
          applyListLevelIncrease(listItems, editorKit);
          caret.select(selection);
        } else if (caret.hasDot()) {
          BlockRange dotBlock = caret.getDotBlock();
          if (dotBlock != null) {
            Node node = dotBlock.getListItem();
            if (node != null) {
              ArrayList listItems = new ArrayList();
              listItems.add(node);
              applyListLevelIncrease(listItems, editorKit);
            }
          }
        }
      }
    }

    /**
     * One ListLevelChange carries all items with increase set to true, so every item moves by the
     * same single step.
     */
    private void applyListLevelIncrease(ArrayList listItems, XHTMLEditorKit editorKit) {
      com.dallator.edf.lists.ListLevelChange listLevelChange = new com.dallator.edf.lists.ListLevelChange(editorKit);
      listLevelChange.setListItems(listItems);
      listLevelChange.setIncrease(true);
      listLevelChange.execute();
    }
  }

  public static class DecreaseListLevelAction extends DefaultXMLAction {
    public DecreaseListLevelAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, isDefault, editorKit, displayName, 39);
    }

    /**
     * Mirror of the increase path: the same item collection, but executed with increase set to
     * false.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      XHTMLEditorKit editorKit = (XHTMLEditorKit)getEditorKit();
      Caret caret = getCaret();
      if (editorKit != null && caret != null) {
        if (caret.hasSelection()) {
          ArrayList listItems = new ArrayList();
          DomFragment[] selection = caret.getSelectionList();
          getListToolkit().collectListItems(selection, listItems);
          applyListLevelDecrease(listItems, editorKit);
          caret.select(selection);
        } else if (caret.hasDot()) {
          BlockRange dotBlock = caret.getDotBlock();
          if (dotBlock != null) {
            Node node = dotBlock.getListItem();
            if (node != null) {
              ArrayList listItems = new ArrayList();
              listItems.add(node);
              applyListLevelDecrease(listItems, editorKit);
            }
          }
        }
      }
    }

    /**
     * Same ListLevelChange setup, with increase set to false.
     */
    private void applyListLevelDecrease(ArrayList listItems, XHTMLEditorKit editorKit) {
      com.dallator.edf.lists.ListLevelChange listLevelChange = new com.dallator.edf.lists.ListLevelChange(editorKit);
      listLevelChange.setListItems(listItems);
      listLevelChange.setIncrease(false);
      listLevelChange.execute();
    }
  }

  /**
   * Creates a valueless list format with an empty command key and switches the command's format
   * operation to remove-only mode. getFormatting must return a ListInsertCommand, or the cast
   * throws ClassCastException.
   */
  public static class DisableListAction extends ListToolkit.ListFormattingAction {
    public DisableListAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName, editorKit.getListFormat(), listTag.createFormat(), true);
      setActionCommandKey("");
      ((ListInsertCommand)getFormatting()).getFormatOperation().setRemoveOnly(true);
    }
  }


  // Table 	----------------------------------------------------------------

  public static class TableCellFormattingAction extends TableToolkit.TableCellFormattingAction {
    /**
     * The table formatting subclasses only forward their constructor arguments to the TableToolkit
     * actions.
     */
    public TableCellFormattingAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName, Format format, Format valueFormat, boolean toggle) {
      super(actionName, isDefault, editorKit, displayName, format, valueFormat, toggle);
    }
  }

  public static class TableRowFormattingAction extends TableToolkit.TableRowFormattingAction {
    public TableRowFormattingAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName, Format format, Format valueFormat, boolean toggle) {
      super(actionName, isDefault, editorKit, displayName, format, valueFormat, toggle);
    }
  }

  public static class TableFormattingAction extends TableToolkit.TableFormattingAction {
    public TableFormattingAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName, Format format, Format valueFormat, boolean toggle) {
      super(actionName, isDefault, editorKit, displayName, format, valueFormat, toggle);
    }
  }

  public static class TableCellVAlignAction extends TableToolkit.TableCellFormattingAction {
    public TableCellVAlignAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      // The valueless valign action on table cells, with toggling off.
      super(actionName, true, editorKit, displayName, editorKit.valignFormat, null, false);
    }
  }

  public static class SetTableCellVAlignAction extends TableToolkit.TableCellFormattingAction {
    public SetTableCellVAlignAction(String actionName, XHTMLEditorKit editorKit, String displayName, String valignValue) {
      // Builds each value from the kit's own ValignFormat, and the value, for example "middle",
      // also becomes the command key.
      super(actionName, true, editorKit, displayName, editorKit.valignFormat, editorKit.valignFormat.createFormat(valignValue), false);
      setActionCommandKey(valignValue);
    }
  }


  /**
   * Enabled only while the table toolkit reports something for the watched property, combined with
   * the inherited enabled state. Example: getCurrentTableCount() returns 0, so hasTables becomes
   * false and setEnabled(false) follows even if the inherited state is true.
   */
  public static class TableAction extends DefaultXMLAction {
    private TableChangeListener tableListener;
    private boolean hasTables;

    public TableAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, isDefault, editorKit, displayName, 39);
    }

    /**
     * A new listener is registered on each init under getTablePropertyName, which subclasses may
     * override; the enabled state is then refreshed at once. Because refresh runs inside
     * super.init, subclass fields assigned after super.init are still null during that first
     * refresh.
     */
    public void init() {
      super.init();
      tableListener = new TableChangeListener();
      getTableToolkit().addPropertyChangeListener(getTablePropertyName(), tableListener);
      refreshEnabledState();
    }

    /**
     * The listener is removed under the same property name it was registered with. The enabled
     * state is refreshed again after the inherited release.
     */
    public void release() {
      getTableToolkit().removePropertyChangeListener(getTablePropertyName(), tableListener);
      tableListener = null;
      super.release();
      refreshEnabledState();
    }

    protected String getTablePropertyName() {
      return "currentTables";
    }

    protected boolean getEnabledState() {
      return hasTables && super.getEnabledState();
    }

    /**
     * Overridable test used by refreshEnabledState; the split and merge actions replace it with
     * checks of their own.
     */
    protected boolean hasCurrentTables() {
      return getTableToolkit().getCurrentTableCount() > 0;
    }

    protected void refreshEnabledState() {
      hasTables = hasCurrentTables();
      setEnabled(getEnabledState());
    }

    class TableChangeListener implements PropertyChangeListener {
      /**
       * Ignores the event's values and recomputes the state from the toolkit.
       */
      public void propertyChange(PropertyChangeEvent evt) {
        refreshEnabledState();
      }
    }

  }

  public static class DeleteTableAction extends TableAction {
    public DeleteTableAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName);
    }

    /**
     * Collects the tables touched by the selection or by the dot element and wraps each node in
     * its own DomFragment. Example: two tables give a two-element array passed to one
     * DeleteSelectionOp. When no table is found, nothing is executed.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      TableToolkit tableToolkit = getTableToolkit();
      ArrayList elements = new ArrayList();
      Caret caret = getCaret();
      if (caret.hasSelection()) {
        tableToolkit.collectTables(caret.getSelectionList(), elements);
      } else {
        tableToolkit.collectTables(caret.getDotElement(), elements);
      }
      if (!elements.isEmpty()) {
        int elementCount = elements.size();
        DomFragment[] fragments = new DomFragment[elementCount];
        for (int i = 0; i < elementCount; i++) {
          fragments[i] = new DomFragment((Node)elements.get(i));
        }

        DeleteSelectionOp deleteOp = new DeleteSelectionOp(getEditorKit());
        deleteOp.setFragments(fragments);
        deleteOp.setPresentationName("Delete Table");
        deleteOp.execute();
      }
    }
  }

  public static class DeleteTableCaptionAction extends TableAction {
    public DeleteTableCaptionAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName);
    }

    /**
     * Same pattern as table deletion, but collects caption elements and gives the operation its
     * own presentation name.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      TableToolkit tableToolkit = getTableToolkit();
      ArrayList elements = new ArrayList();
      Caret caret = getCaret();
      if (caret.hasSelection()) {
        tableToolkit.collectTableCaptions(caret.getSelectionList(), elements);
      } else {
        tableToolkit.collectTableCaptions(caret.getDotElement(), elements);
      }
      if (!elements.isEmpty()) {
        int elementCount = elements.size();
        DomFragment[] fragments = new DomFragment[elementCount];
        for (int i = 0; i < elementCount; i++) {
          fragments[i] = new DomFragment((Node)elements.get(i));
        }

        DeleteSelectionOp deleteOp = new DeleteSelectionOp(getEditorKit());
        deleteOp.setPresentationName("Delete Caption");
        deleteOp.setFragments(fragments);
        deleteOp.execute();
      }
    }
  }

  public static class DeleteRowAction extends TableAction {
    public DeleteRowAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName);
    }

    /**
     * Collects rows from the selection or the dot element. Unlike table and caption deletion, it
     * sets setUpdateDotElement(true) on the delete operation.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      TableToolkit tableToolkit = getTableToolkit();
      ArrayList elements = new ArrayList();
      Caret caret = getCaret();
      if (caret.hasSelection()) {
        tableToolkit.collectTableRows(caret.getSelectionList(), elements);
      } else {
        tableToolkit.collectTableRows(caret.getDotElement(), elements);
      }
      if (!elements.isEmpty()) {
        int elementCount = elements.size();
        DomFragment[] fragments = new DomFragment[elementCount];
        for (int i = 0; i < elementCount; i++) {
          fragments[i] = new DomFragment((Node)elements.get(i));
        }
        DeleteSelectionOp deleteOp = new DeleteSelectionOp(getEditorKit());
        deleteOp.setPresentationName("Delete Row");
        deleteOp.setFragments(fragments);
        deleteOp.setUpdateDotElement(true);
        deleteOp.execute();
      }
    }
  }

  public static class DeleteColumnAction extends TableAction {
    public DeleteColumnAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName);
    }

    /**
     * With a selection, the fragments are given to the ColumnDeleter both as a list and as an
     * array, and then selected again. With only a dot, a BlockRange at the dot is used and the
     * caret is moved back to the saved position after the deletion.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      ColumnDeleter columnDeleter = new ColumnDeleter(getEditorKit());
      Caret caret = getCaret();
      if (caret.hasSelection()) {
        DomFragment[] selection = caret.getSelectionList();
        ArrayList selectionCells = new ArrayList();
        int selectionCount = selection.length;
        for (int i = 0; i < selectionCount; i++) {
          selectionCells.add(selection[i]);
        }
        columnDeleter.setSelectionList(selectionCells);
        columnDeleter.setFragments(selection);
        columnDeleter.execute();
        caret.select(selection);
      } else if (caret.hasDot()) {
        DomPosition position = caret.getDot();
        BlockRange blockRange = new BlockRange(position, getEditorKit());
        columnDeleter.setBlock(blockRange);
        columnDeleter.execute();
        caret.move(position);
      }
    }
  }

  /**
   * Watches "currentTableSplitPositions" instead of the current tables, and is enabled only when
   * the splitter reports canSplit. During super.init, tableSplitter is still null, so the first
   * refresh gives false, and the action stays disabled until that property next changes.
   */
  public static class SplitTableAction extends TableAction {
    private ViewBox tableSplitter;

    public SplitTableAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName);
      setEnabled(false);
    }

    protected String getTablePropertyName() {
      return "currentTableSplitPositions";
    }

    public void init() {
      super.init();
      tableSplitter = new ViewBox(getEditorKit());
    }

    /**
     * Clears the splitter before the inherited release, so the final refresh in release sees null
     * and disables the action.
     */
    public void release() {
      tableSplitter.setEditorKit((XMLEditorKit)null);
      tableSplitter = null;
      super.release();
    }

    /**
     * Reloads the current split positions before executing, so the split uses positions as of the
     * moment it runs.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      TableToolkit tableToolkit = getTableToolkit();
      if (tableToolkit != null) {
        tableSplitter.setSplitPositions(tableToolkit.getCurrentTableSplitPositions());
        tableSplitter.execute();
      }
    }

    /**
     * Side effect: each refresh pushes the current split positions into the splitter before asking
     * canSplit.
     */
    protected boolean hasCurrentTables() {
      if (tableSplitter != null) {
        TableToolkit tableToolkit = getTableToolkit();
        if (tableToolkit != null) {
          tableSplitter.setSplitPositions(tableToolkit.getCurrentTableSplitPositions());
          return tableSplitter.canSplit();
        }
      }
      return false;
    }


  }

  /**
   * Enabled only when the merger can merge the current tables. As with splitting, the merger is
   * created after super.init, so the state computed during init is false.
   */
  public static class MergeTableAction extends TableAction {
    private TableMerger tableMerger;

    public MergeTableAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName);
      setEnabled(false);
    }

    public void init() {
      super.init();
      tableMerger = new TableMerger(getEditorKit());
    }

    public void release() {
      tableMerger.setEditorKit((XMLEditorKit)null);
      tableMerger = null;
      super.release();
    }

    /**
     * Reloads the current tables into the merger before executing.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      TableToolkit tableToolkit = getTableToolkit();
      if (tableToolkit != null) {
        tableMerger.setTables(tableToolkit.getCurrentTables());
        tableMerger.execute();
      }
    }

    /**
     * Each refresh loads the current tables into the merger before asking canMerge.
     */
    protected boolean hasCurrentTables() {
      if (tableMerger != null) {
        TableToolkit tableToolkit = getTableToolkit();
        if (tableToolkit != null) {
          tableMerger.setTables(tableToolkit.getCurrentTables());
          return tableMerger.canMerge();
        }
      }
      return false;
    }

  }

  public abstract static class MergeCellsAction extends TableAction {
    public MergeCellsAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName);
    }

    /**
     * Subclasses supply ifNotMerged, which runs whenever the merge attempt reports isMerged as
     * false.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      if (!mergeCells()) {
        ifNotMerged(e);
      }
    }

    public abstract void ifNotMerged(ActionEvent e);

    /**
     * A multi-fragment selection or a single selection is passed to a TableUtil with content
     * merging on, then selected again. With only a dot, nothing is executed, and the result is
     * whatever isMerged reports for the unexecuted merger.
     */
    private boolean mergeCells() {
      ArrayList selectionCells = new ArrayList();
      Caret caret = getComponent().getCaret();
      TableUtil cellMerger = new TableUtil(getEditorKit());
      cellMerger.setMergeContent(true);
      cellMerger.setSelectionList(selectionCells);
      if (caret.hasSelectionList()) {
        DomFragment[] selection = caret.getSelectionList();
        cellMerger.setFragments(selection);
        for (int i = 0; i < selection.length; i++) {
          selectionCells.add(selection[i]);
        }
        cellMerger.execute();
        caret.select(selection);
      } else if (caret.hasSelection()) {
        DomFragment selection = caret.getSelection();
        cellMerger.setFragment(selection);
        selectionCells.add(selection);
        cellMerger.execute();
        caret.select(selection);
      } else if (caret.hasDot()) {
      }
      return cellMerger.isMerged();
    }
  }

  public abstract static class SplitCellsAction extends TableAction {
    public SplitCellsAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName);
    }

    /**
     * Subclasses supply the row and column counts through getDataForSplit, which is expected to
     * call splitCells.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      getDataForSplit(e);
    }

    public abstract void getDataForSplit(ActionEvent e);

    /**
     * Does nothing unless at least one count exceeds one: rows=1, columns=1 returns at once, while
     * rows=1, columns=3 splits. A selection is split and replaced by the result fragments. With a
     * dot, a fragment covering just the enclosing cell is built. Example: a cell at child index 2
     * gives (parent, 2, parent, 3). The caret returns to the dot afterwards.
     */
    public void splitCells(int rows, int columns, boolean keepContent) {
      if (columns > 1 || rows > 1) {
        CellSplitter cellSplitter = new CellSplitter(getEditorKit());
        cellSplitter.setColumnCount(columns);
        cellSplitter.setRowCount(rows);
        List selectionCells = new ArrayList();
        cellSplitter.setSelectionList(selectionCells);
        Caret caret = getComponent().getCaret();
        if (caret.hasSelection()) {
          DomFragment[] selection = caret.getSelectionList();
          for (int i = 0; i < selection.length; i++) {
            selectionCells.add(selection[i]);
          }
          cellSplitter.setFragments(selection);
          cellSplitter.execute();
          List resultFragments = cellSplitter.getResultFragments();
          caret.select((DomFragment[]) resultFragments.toArray(new DomFragment[resultFragments.size()]));
        } else if (caret.hasDot()) {
          DomPosition dot = caret.getDot();
          Node cell = new BlockRange(dot, getEditorKit()).getTableCell();
          if (cell != null) {
            Node parentNode = cell.getParentNode();
            int index = DomUtil.getChildIndex(cell);
            DomFragment fragment = new DomFragment(parentNode, index, parentNode, index + 1);
            selectionCells.add(fragment);
            cellSplitter.setFragment(fragment);
            cellSplitter.execute();
            caret.move(dot);
          }
        }
      }
    }
  }

  public static class ConvertTableAction extends TableAction {
    public ConvertTableAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName);
      setEnabled(false);
    }

    /**
     * With a selection, the selected fragments are passed along. With only a dot, the DomPosition
     * itself is placed in the selection list. Both paths pass the current tables, restore the
     * caret and then call the afterConvertTable hook.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      TableConverter tableConverter = new TableConverter(getEditorKit());
      Caret caret = getComponent().getCaret();
      if (caret.hasSelection()) {
        DomFragment[] selection = caret.getSelectionList();
        ArrayList selectionCells = new ArrayList();
        int selectionCount = selection.length;
        for (int i = 0; i < selectionCount; i++) {
          selectionCells.add(selection[i]);
        }
        tableConverter.setSelectionList(selectionCells);
        tableConverter.setTables(getTableToolkit().getCurrentTables());
        tableConverter.execute();
        caret.select(selection);
        afterConvertTable(tableConverter);
      } else if (caret.hasDot()) {
        DomPosition position = caret.getDot();
        ArrayList selectionCells = new ArrayList();
        selectionCells.add(position);
        tableConverter.setSelectionList(selectionCells);
        tableConverter.setTables(getTableToolkit().getCurrentTables());
        tableConverter.execute();
        caret.move(position);
        afterConvertTable(tableConverter);
      }
    }

    /**
     * Empty hook for subclasses, called after each conversion with the converter that ran.
     */
    protected void afterConvertTable(TableConverter tableConverter) {

    }
  }

  public static class AutoFitTableContentAction extends TableAction {
    public AutoFitTableContentAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName);
      setEnabled(false);
    }

    /**
     * Fits both width and height. A selection is passed as both a list and an array, while a dot
     * becomes a BlockRange. The caret is restored, and then the afterAutoFitTable hook runs.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      TableAutoFitter autoFitter = new TableAutoFitter(getEditorKit());
      autoFitter.setOptions(false, true, true, true);
      autoFitter.setFitWidth(true);
      autoFitter.setFitHeight(true);

      Caret caret = getComponent().getCaret();
      if (caret.hasSelection()) {
        DomFragment[] selection = caret.getSelectionList();
        ArrayList selectionCells = new ArrayList();
        int selectionCount = selection.length;
        for (int i = 0; i < selectionCount; i++) {
          selectionCells.add(selection[i]);
        }
        autoFitter.setSelectionList(selectionCells);
        autoFitter.setFragments(selection);
        autoFitter.execute();
        caret.select(selection);
        afterAutoFitTable(autoFitter);
      } else if (caret.hasDot()) {
        DomPosition position = caret.getDot();
        autoFitter.setBlock(new BlockRange(position, getEditorKit()));
        autoFitter.execute();
        caret.move(position);
        afterAutoFitTable(autoFitter);
      }
    }

    /**
     * Empty hook for subclasses, called after each auto-fit.
     */
    protected void afterAutoFitTable(TableAutoFitter autoFitter) {

    }

  }


  private static class InsertRowAction extends TableAction {
    public InsertRowAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName);
    }

    /**
     * Does nothing while the action is disabled. A selection is combined into one fragment running
     * from the start of the first fragment to the end of the last one, then normalized. Example:
     * three selected fragments become a single span. Any Throwable is caught and its stack trace
     * printed.
     */
    protected void insertRow(boolean before) {
      try {
        if (isEnabled()) {
          Caret caret = getComponent().getCaret();
          if (caret.hasSelection()) {
            DomFragment[] selection = caret.getSelectionList();
            DomPosition startPos = selection[0].getStart();
            DomPosition endPos = selection[selection.length - 1].getEnd();
            DomFragment fragment = new DomFragment(startPos, endPos);
            fragment.normalize();
            getEditorKit().getTableToolkit().addTableRows(before, fragment);
          } else {
            getEditorKit().getTableToolkit().addTableRow(before, caret.getDot());
          }
        }
      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }
    }

  }

  public static class InsertRowBeforeAction extends InsertRowAction {
    public InsertRowBeforeAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, editorKit, displayName);
    }

    protected void actionPerformedImpl(ActionEvent e) {
      insertRow(true);
    }
  }

  public static class InsertRowAfterAction extends InsertRowAction {
    public InsertRowAfterAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, editorKit, displayName);
    }

    protected void actionPerformedImpl(ActionEvent e) {
      insertRow(false);
    }
  }


  /**
   * Unlike rows, the selection array is passed to addTableColumns unchanged. Errors are caught and
   * printed, as in InsertRowAction.
   */
  private static class InsertColumnAction extends TableAction {
    public InsertColumnAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, true, editorKit, displayName);
    }

    protected void insertColumn(boolean before) {
      try {
        if (isEnabled()) {
          Caret caret = getComponent().getCaret();
          if (caret.hasSelection()) {
            DomFragment[] selection = caret.getSelectionList();
            getEditorKit().getTableToolkit().addTableColumns(before, selection);
          } else {
            getEditorKit().getTableToolkit().addTableColumn(before, getComponent().getCaret().getDot());
          }
        }
      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }
    }
  }

  public static class InsertColumnAfterAction extends InsertColumnAction {
    public InsertColumnAfterAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, editorKit, displayName);
    }

    /**
     * Inserts after the current column, so it passes false for before.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      insertColumn(false);
    }
  }

  public static class InsertColumnBeforeAction extends InsertColumnAction {
    public InsertColumnBeforeAction(String actionName, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, editorKit, displayName);
    }

    /**
     * Inserts before the current column, so it passes true.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      insertColumn(true);
    }
  }


  // Margin ----------------------------------------------------------------

  public static class IncreaseIndentAction extends DefaultXMLAction {
    public IncreaseIndentAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, isDefault, editorKit, displayName, 39);
    }

    /**
     * Runs the increase indent handler list that the constructor filled; what changes depends
     * entirely on the handlers in that list.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      XMLEditorKit editorKit = getEditorKit();
      if (editorKit != null) {
        editorKit.getIncreaseIndentList().execute();
      }
    }

  }

  public static class DecreaseIndentAction extends DefaultXMLAction {
    public DecreaseIndentAction(String actionName, boolean isDefault, XHTMLEditorKit editorKit, String displayName) {
      super(actionName, isDefault, editorKit, displayName, 39);
    }

    /**
     * Runs the decrease indent handler list in the same way.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      XMLEditorKit editorKit = getEditorKit();
      if (editorKit != null) {
        editorKit.getDecreaseIndentList().execute();
      }
    }
  }


  // RootBlock ---------------------------------------------------------------

  public static class RootBlockFormatIterationAction extends RootBlockToolkit.RootBlockFormatIterationAction {
    /**
     * The root block action subclasses only forward their constructor arguments.
     */
    public RootBlockFormatIterationAction(String actionName, boolean isDefault, XMLEditorKit editorKit, String displayName, Format format, FormatIterator formatIterator) {
      super(actionName, isDefault, editorKit, displayName, format, formatIterator);
    }

  }

  public static class RootBlockFormattingAction extends RootBlockToolkit.RootBlockFormattingAction {
    public RootBlockFormattingAction(String actionName, boolean isDefault, XMLEditorKit editorKit, String displayName, Format format, Format valueFormat, boolean toggle) {
      super(actionName, isDefault, editorKit, displayName, format, valueFormat, toggle);
    }

  }


  // helper ------------------------------------------------------------------

  static Class classForName(java.lang.String className) {
    // Converts ClassNotFoundException into NoClassDefFoundError with the original exception as its
    // cause. Since this is an Error, it propagates unchanged out of the static initializer that
    // calls this method.
    try {
      return java.lang.Class.forName(className);
    } catch (java.lang.ClassNotFoundException classNotFoundException) {
      throw (java.lang.NoClassDefFoundError) (new java.lang.NoClassDefFoundError().initCause(classNotFoundException));
    }
  }
}
