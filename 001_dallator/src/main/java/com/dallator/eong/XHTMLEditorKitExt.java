/*
 * Extends the XHTML editor kit with the editor's own actions, modules, import flavors, style
 * sheets and page script callbacks. The constructor registers the actions and wires the paste
 * filters and the find panel. initActionModules builds the feature modules, and initDocument
 * applies style sheets, anchor conversion, custom icons and caret listeners for each document
 * setup. Many actions hand work to an external Action stored under JAVA_CLASS_KEY, exchanging a
 * Hashtable under EONG_DATA_KEY before and after the call. Others call page script through the
 * JavaScript manager. File choosers, dialogs and the find panel's Replacement live in the outer
 * instance and are made lazily; close undoes the listener and panel wiring.
 */
package com.dallator.eong;

import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.edf.ContextActionManager;
import com.dallator.edf.DocumentStatisticsToolkit;
import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.BooleanPropertyAction;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.autocorrect.listener.WordFinishedTriggerListener;
import com.dallator.edf.autocorrect.trigger.WordFinishedEvent;
import com.dallator.edf.baseeditor.CaretContentUtils;
import com.dallator.edf.baseeditor.importer.ClipboardImportFilter;
import com.dallator.edf.baseeditor.importer.HTMLImportFlavorExt;
import com.dallator.edf.baseeditor.modules.AnnotationModule;
import com.dallator.edf.baseeditor.modules.FormatsModule;
import com.dallator.edf.baseeditor.modules.HorizontalLineModule;
import com.dallator.edf.baseeditor.modules.InsertionsModule;
import com.dallator.edf.baseeditor.modules.LanguageModule;
import com.dallator.edf.baseeditor.modules.PageLayoutEditor;
import com.dallator.edf.baseeditor.modules.ReferenceModule;
import com.dallator.edf.baseeditor.modules.SemanticElementsModule;
import com.dallator.edf.baseeditor.modules.TableModule;
import com.dallator.edf.baseeditor.modules.TrackChangesModule;
import com.dallator.edf.baseeditor.stylesheets.StyleSheetManager;
import com.dallator.edf.block.BlockFragment;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.edf.changes.DefaultRecorder;
import com.dallator.edf.editop.ChangeCaseReplacement;
import com.dallator.edf.editop.GenericFormatting;
import com.dallator.edf.editop.Replacement;
import com.dallator.edf.format.AttributeFormat;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatRule;
import com.dallator.edf.format.FormatRuleList;
import com.dallator.edf.format.FormatToolkit;
import com.dallator.edf.format.NameFormat;
import com.dallator.edf.format.NameProperty;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.edf.lists.ListConfig;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.styletemplates.StyleTemplateProvider;
import com.dallator.edf.transfer.DefaultImportHandler;
import com.dallator.edf.transfer.ImportFlavor;
import com.dallator.edf.transfer.ImportHandler;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.edf.xhtml.FileListImportFlavor;
import com.dallator.edf.xhtml.ImageImportFlavor;
import com.dallator.edf.xhtml.PlainTextImportFlavor;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.eong.autocorrect.AutoCorrectDialog;
import com.dallator.eong.autocorrect.AutoCorrectManager;
import com.dallator.eong.autocorrect.CharTypedTrigger;
import com.dallator.eong.config.ContainerConfig;
import com.dallator.eong.dialog.ListPropertiesDialog;
import com.dallator.eong.dialog.PasteSpecialDialog;
import com.dallator.eong.dialog.SpecialCharacterDialog;
import com.dallator.eong.dialog.find.FindDialogController;
import com.dallator.eong.dialog.find.SpanFormatter;
import com.dallator.eong.images.FilterCriteria;
import com.dallator.eong.inplacetoolbar.InplaceToolbarManager;
import com.dallator.eong.modules.RulerModule;
import com.dallator.eong.modules.TrackChangesModuleExt;
import com.dallator.eong.paste.PasteImportFilter;
import com.dallator.eong.spellcheck.SpellCheckerDialog;
import com.dallator.eong.thesaurus.Thesaurus;
import com.dallator.eong.thesaurus.ThesaurusDialog;
import com.dallator.eong.util.FileFilters;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.UndoManager;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.BreakIteratorFactory;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.swing.FileNameExtensionFilter;
import com.dallator.util.swing.FindPanel;
import com.dallator.util.swing.SwingToolkit;
import com.dallator.util.text.Span;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;
import com.dallator.xml.core.view.css.formatter.ReplacedElementFormatter;
import com.dallator.xml.sourceloader.XHTMLToolkit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.SelectorList;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.stylesheets.StyleSheetList;

public class XHTMLEditorKitExt
extends XHTMLEditorKit {

	// ======================================================
	// Extension Constants
	// ======================================================

	public static final String API_OBJECT_KEY		= "apiObject";
	/**
	 * Value key on a kit action that holds the external Action it delegates to. CustomAction fills
	 * it by reflection; the Customizeable actions read it and log a message when it is absent.
	 */
	public static final String JAVA_CLASS_KEY		= "javaClass";
	/**
	 * Value key for the Hashtable exchanged with the external Action. It is filled before
	 * actionPerformed with the current attributes and read back afterwards, so the external code
	 * must leave a Hashtable there for any change to apply.
	 */
	public static final String EONG_DATA_KEY		= "eongData";

	/**
	 * Action ids for the hyperlink, table, cell and image actions whose work is handed to an
	 * external Action. The properties ids edit the element found at the caret or in the selection;
	 * the others insert a new element.
	 */
	public static final String LINK					= "LINK";
	public static final String LINK_PROPERTIES		= "LINKPROPERTIES";
	public static final String CELL_PROPERTIES		= "CELLPROPERTIES";
	public static final String INSERT_TABLE_DIALOG	= "INSERTTABLEDIALOG";
	public static final String TABLE_PROPERTIES		= "TABLEPROPERTIES";
	public static final String IMAGE				= "IMAGE";
	public static final String IMAGE_PROPERTIES		= "IMAGEPROPERTIES";

	public static final AttributeFormatDescriptor targetAttributeDescriptor
												=
													new AttributeFormatDescriptor(
														"a",
														"target",
														new String[] {""},
														true
													);

	public static final AttributeFormatDescriptor titleAttributeDescriptor
												=
													new AttributeFormatDescriptor(
														"a",
														"title",
														new String[] {""},
														true
													);

	public static final StyleFormatDescriptor widthStyleDescriptor	= new StyleFormatDescriptor("width");

	/**
	 * Describes the CSS text-align property. alignFormat below starts as its empty format, and
	 * each SetAlignAction takes its concrete format from it, for example getFormat("center") for
	 * align-center.
	 */
	public static final StyleFormatDescriptor ALIGN_DESCRIPTOR		=
																		new StyleFormatDescriptor(
																			"text-align"
																		);

	/**
	 * Ids of the repository-backed insertion actions; each one is enabled only while the
	 * repository manager offers the matching request.
	 */
	public static final String INSERT_WEBDAV_HYPERLINK		= "insert-webdav-hyperlink";
	public static final String INSERT_WEBDAV_IMAGE			= "insert-webdav-image";
	public static final String TOGGLE_SOURCEVIEW_TOOLBAR	= "toggle-sourceview-toolbar";

	/**
	 * Ids of the source view font actions. Each sized id maps to a SetSourceViewFontSizeAction
	 * whose action command is the number in its name, and SOURCE_VIEW_FONT_SIZE names the action
	 * that holds the chosen size as its string state.
	 */
	public static final String SOURCE_VIEW_FONT_FAMILY		= "source-view-font-family";
	public static final String SOURCE_VIEW_FONT_SIZE_10		= "source-view-font-size-10";
	public static final String SOURCE_VIEW_FONT_SIZE_11		= "source-view-font-size-11";
	public static final String SOURCE_VIEW_FONT_SIZE_12		= "source-view-font-size-12";
	public static final String SOURCE_VIEW_FONT_SIZE_14		= "source-view-font-size-14";
	public static final String SOURCE_VIEW_FONT_SIZE_16		= "source-view-font-size-16";
	public static final String SOURCE_VIEW_FONT_SIZE_18		= "source-view-font-size-18";
	public static final String SOURCE_VIEW_FONT_SIZE_20		= "source-view-font-size-20";
	public static final String SOURCE_VIEW_FONT_SIZE_22		= "source-view-font-size-22";
	public static final String SOURCE_VIEW_FONT_SIZE_24		= "source-view-font-size-24";
	public static final String SOURCE_VIEW_FONT_SIZE_26		= "source-view-font-size-26";
	public static final String SOURCE_VIEW_FONT_SIZE_28		= "source-view-font-size-28";
	public static final String SOURCE_VIEW_FONT_SIZE_36		= "source-view-font-size-36";
	public static final String SOURCE_VIEW_FONT_SIZE_48		= "source-view-font-size-48";
	public static final String SOURCE_VIEW_FONT_SIZE_72		= "source-view-font-size-72";
	public static final String SOURCE_VIEW_FONT_SIZE_8		= "source-view-font-size-8";
	public static final String SOURCE_VIEW_FONT_SIZE_9		= "source-view-font-size-9";
	public static final String SOURCE_VIEW_FONT_SIZE		= "source-view-font-size";

	public static final String LOAD_DOCUMENT_DIALOG			= "load-document-dialog";
	public static final String NEW_DOCUMENT					= "new-document";
	public static final String OPEN_FILE_DIALOG				= "open-file-dialog";
	public static final String SAVE_DOCUMENT_AS_DIALOG		= "save-document-as-dialog";

	public static final String SPELLCHECK_DIALOG			= "spellcheck-dialog";
	public static final String THESAURUS_DIALOG				= "thesaurus-dialog";
	public static final String AUTO_CORRECT_DIALOG			= "auto-correct-dialog";
	/**
	 * Value key an external Action sets to Boolean.TRUE when its dialog was cancelled. Any other
	 * value, including absence, lets the returned attributes be written.
	 */
	public static final String CANCEL_ACTION_KEY			= "cancelAction";
	public static final String CHANGE_CASE					= "change-case";
	public static final String FIND_REPLACE_DIALOG			= "find-replace-dialog";
	public static final String INSERT_DATE					= "insert-date";
	public static final String INSERT_LINE_BREAK			= "insert-line-break";
	public static final String INSERT_PAGE_BREAK			= "insert-page-break";
	public static final String INSERT_SPECIAL_CHARACTER_DIALOG	= "insert-special-character-dialog";
	public static final String LIST_PROPERTIES_DIALOG		= "list-properties-dialog";
	/**
	 * Inline style for the div that InsertPageBreakAction places before the copied paragraph: the
	 * page ends after the div, half an em of margin keeps it apart from the text around it, and
	 * the border is removed.
	 */
	public static final String PAGE_BREAK_STYLE				= "page-break-after: always;margin-top: 0.5em;margin-bottom: 0.5em;border: none;";
	public static final String PASTE_SPECIAL_DIALOG			= "paste-special-dialog";

	public static final String CLEAR_FORMATTING				= "clear-formatting";
	public static final String COPY_FORMAT					= "copy-format";
	public static final String PASTE_FORMAT					= "paste-format";
	public static final String FORMAT_PAINTER				= "format-painter";

	public static final String TOGGLE_SHOW_SEMANTIC_ELEMENTS	= "toggle-show-semantic-elements";
	public static final String CONVERT_IMAGE_TO_DATA_URI		= "convert-image-to-data-uri";

	// ======================================================
	// Members
	// ======================================================

	private Editor								editor								= null;

	/**
	 * Set only by addCharacterCountListeners, where it also serves as the guard against adding
	 * twice. close disposes and clears it, so the listeners can be added again later.
	 */
	private DocumentCounterListener	documentCounterListener;
	private PropertyChangeListener	characterCountChangeListener		= null;
	private CaretUpdateListener	caretUpdateListener						= null;
	private ObjectSelectionListener	objectSelectionListener						= null;

	private SemanticElementsModule	semanticElementsModule			= null;
	private AnnotationModule annotationModule		= null;
	private LanguageModule languageModule				= null;
	private HorizontalLineModule	horizontalLineModule							= null;
	private ReferenceModule referenceModule				= null;
	private TableModule tableModule					= null;
	private FormatsModule formatsModule				= null;
	private InsertionsModule insertionsModule				= null;
	private AutoCorrectDialog	autoCorrectDialog					= null;
	private TrackChangesModule	trackChangesModule						= null;
	private PageLayoutEditor pagePropertiesModule		= null;
	private RulerModule rulerModule						= null;

	private AutoCorrectManager			autoCorrectManager;
	private ContextActionManager contextActionManager						= null;
	private InplaceToolbarManager inplaceToolbarManager				= null;
	private FindDialogController		findDialogController;

	private UndoManager							undoManager							= null;
	private CharTypedTrigger		characterFinishedTrigger							= null;

	private	JPanel															findPanelContainer;
	private DocumentStatisticsToolkit				documentStatistics					= null;
	private	FindPanel																findPanel;
	private	Replacement															replacement;

	/**
	 * Made on first use by applyCommonDocumentFilter and reused for every later document.
	 */
	private AnchorNameConverter			commonDocumentFilter						= null;

	/**
	 * Icons from the custom icon JAR, keyed by entry name without extension; stays null until
	 * loadCustomIcons has opened a JAR.
	 */
	private HashMap<String, Icon>	customIcons							= null;

	/**
	 * Filled by createImportFlavor when the base kit asks for each flavor by name. The constructor
	 * attaches the paste and image filters to these fields, so they must already be set when it
	 * reaches that step.
	 */
	private	HTMLImportFlavorExt												htmlImportFlavor;
	private	ImageImportFlavor													imageImportFlavor;
	private	PlainTextImportFlavor													plainTextImportFlavor;
	private FileListImportFlavor													fileListImportFlavor;

	private SpecialCharacterDialog		insertCharacterDialog						= null;

	/**
	 * Each chooser is built once on first use and then reused, keeping the title, filter and start
	 * directory it got at that first call.
	 */
	private	JFileChooser															loadDocumentFileChooser							= null;
	private	JFileChooser															openFileFileChooser							= null;
	private	JFileChooser															saveDocumentFileChooser							= null;

	private ThesaurusDialog	thesaurusDialog							= null;
	/**
	 * Added to the HTML flavor in the constructor, where its encode-images setting is also taken
	 * from the editor configuration.
	 */
	private ClipboardImportFilter		imageImportFilter							= new ClipboardImportFilter();

	/**
	 * Block-level format for text-align shared by AlignAction and every SetAlignAction. The
	 * constructor adds it to the block-level format list, so those actions can read and set it on
	 * paragraphs.
	 */
	private Format																	alignFormat										= ALIGN_DESCRIPTOR.getEmptyFormat();


	// ======================================================
	// Constructors
	// ======================================================

	public XHTMLEditorKitExt(Editor editor) {
		// Builds the kit for the editor. The component listener is registered first, so any later
		// change of the component property creates or drops the auto-correct manager and typing
		// trigger. Then the repository manager is installed, actions are registered, and style
		// sheets, the find panel, cross references, character counting and paste filters are
		// configured from the editor configuration.
		this.editor = editor;
		addPropertyChangeListener("component", new ComponentChangeListener());

		// Installs the repository manager on this kit; the WebDAV actions below later ask that
		// same manager for URLs and for whether their requests are available.
		this.editor.getRepositoryManager().install(this, this.editor);

		// The shared align format must be in the block-level list before the align actions that
		// use it are registered further down.
		getBlockLevelFormatList().addFormat(alignFormat);

		// One action per id; presentation names of most actions come from the editor's localized
		// string table, looked up once here.
		putAction(new OpenFileDialogJS(this.editor, XHTMLEditorKitExt.OPEN_FILE_DIALOG, false, this, XHTMLEditorKitExt.OPEN_FILE_DIALOG));
		putAction(new LoadDocumentDialogJS(this.editor, XHTMLEditorKitExt.LOAD_DOCUMENT_DIALOG, false, this, XHTMLEditorKitExt.LOAD_DOCUMENT_DIALOG));
		putAction(new SpellCheckerDialogAction(XHTMLEditorKitExt.SPELLCHECK_DIALOG, XHTMLEditorKitExt.SPELLCHECK_DIALOG));
		putAction(new ThesaurusDialogAction(XHTMLEditorKitExt.THESAURUS_DIALOG, XHTMLEditorKitExt.THESAURUS_DIALOG));
		putAction(new SaveDocumentAsDialogJS(this.editor, XHTMLEditorKitExt.SAVE_DOCUMENT_AS_DIALOG, false, this, XHTMLEditorKitExt.SAVE_DOCUMENT_AS_DIALOG));

		putAction(new InsertWebdavImageAction(XHTMLEditorKitExt.INSERT_WEBDAV_IMAGE, false, this, this.editor.getLocaleCodeFromString("L_INSERT_IMAGE_DIALOG")));
		putAction(new InsertWebdavHyperlinkAction(XHTMLEditorKitExt.INSERT_WEBDAV_HYPERLINK, false, this, this.editor.getLocaleCodeFromString("L_INSERT_HYPERLINK_DIALOG")));

		putAction(new CustomizeableInsertHyperlinkAction(XHTMLEditorKitExt.LINK, false, this, this.editor.getLocaleCodeFromString("L_INSERT_HYPERLINK_DIALOG")));

		putAction(new CustomizeableHyperlinkPropertiesAction(XHTMLEditorKitExt.LINK_PROPERTIES, this, this.editor.getLocaleCodeFromString("L_INSERT_HYPERLINK_DIALOG")));

		putAction(new CustomizeableInsertImageAction(XHTMLEditorKitExt.IMAGE, false, this, this.editor.getLocaleCodeFromString("L_INSERT_IMAGE_DIALOG")));
		putAction(new CustomizeableImagePropertiesAction(XHTMLEditorKitExt.IMAGE_PROPERTIES, this, this.editor.getLocaleCodeFromString("L_INSERT_IMAGE_DIALOG")));

		putAction(new CustomizeableInsertTableAction(XHTMLEditorKitExt.INSERT_TABLE_DIALOG, false, this, this.editor.getLocaleCodeFromString("L_INSERT_TABLE_DIALOG")));
		putAction(new CustomizeableTablePropertiesAction(XHTMLEditorKitExt.TABLE_PROPERTIES, this, this.editor.getLocaleCodeFromString("L_TABLE_PROPERTIES_DIALOG")));
		putAction(new CustomizeableCellPropertiesAction(XHTMLEditorKitExt.CELL_PROPERTIES, this, this.editor.getLocaleCodeFromString("L_CELL_PROPERTIES_DIALOG")));

		putAction(new InsertLineBreakAction(XHTMLEditorKitExt.INSERT_LINE_BREAK, this, this.editor.getLocaleCodeFromString("L_INSERT_LINE_BREAK")));
		putAction(new InsertPageBreakAction(XHTMLEditorKitExt.INSERT_PAGE_BREAK, this, this.editor.getLocaleCodeFromString("L_INSERT_PAGE_BREAK")));
		putAction(new InsertDateAction(XHTMLEditorKitExt.INSERT_DATE, this, this.editor.getLocaleCodeFromString("L_INSERT_DATE")));
		putAction(new ChangeCaseAction(XHTMLEditorKitExt.CHANGE_CASE, false, this, this.editor.getLocaleCodeFromString("L_CHANGE_CASE_DIALOG")));
		putAction(new FindAction(XHTMLEditorKitExt.FIND_REPLACE_DIALOG, true, this, this.editor.getLocaleCodeFromString("L_FIND_REPLACE_DIALOG")));
		putAction(new PasteSpecialAction(XHTMLEditorKitExt.PASTE_SPECIAL_DIALOG, this, this.editor.getLocaleCodeFromString("L_PASTE_SPECIAL_DIALOG")));
		putAction(new ListPropertiesAction(XHTMLEditorKitExt.LIST_PROPERTIES_DIALOG, this, this.editor.getLocaleCodeFromString("L_LIST_PROPERTIES_DIALOG")));
		putAction(new AutoCorrectDialogAction(XHTMLEditorKitExt.AUTO_CORRECT_DIALOG, true, this, this.editor.getLocaleCodeFromString("L_AUTO_CORRECT_DIALOG")));
		putAction(new NewDocumentAction(XHTMLEditorKitExt.NEW_DOCUMENT, true, this, this.editor.getLocaleCodeFromString("L_NEW_DOCUMENT")));
		putAction(new InsertSpecialCharAction(XHTMLEditorKitExt.INSERT_SPECIAL_CHARACTER_DIALOG, this, this.editor.getLocaleCodeFromString("L_INSERT_SPECIAL_CHARACTER_DIALOG")));

		// Copy format, paste format and format painter come from the format toolkit; their
		// presentation names are fixed English strings, not localized.
		putAction(new FormatToolkit.CopyFormatAction(XHTMLEditorKitExt.COPY_FORMAT, this, "Copy Format"));
		putAction(new FormatToolkit.PasteFormatAction(XHTMLEditorKitExt.PASTE_FORMAT, this, "Paste Format"));
		putAction(new FormatToolkit.FormatPainterAction(XHTMLEditorKitExt.FORMAT_PAINTER, this, "Format Painter"));

		putAction(new ClearFormattingActionExt(XHTMLEditorKitExt.CLEAR_FORMATTING, true, this, "Clear Formatting"));
		// AlignAction works on the shared align format without a target value; each SetAlignAction
		// sets one text-align value, which also becomes its action command.
		putAction(new AlignAction("align", this, "Align"));
		putAction(new SetAlignAction("align-default", true, this, "Align Default", "[Default]"));
		putAction(new SetAlignAction("align-left", true, this, "Align Left", "left"));
		putAction(new SetAlignAction("align-center", true, this, "Align Center", "center"));
		putAction(new SetAlignAction("align-right", true, this, "Align Right", "right"));
		putAction(new SetAlignAction("align-justify", true, this, "Align Justify", "justify"));

		// Source view font actions: one for the family, one that sets any size from its action
		// command, and one per listed size that also keeps the size items mutually exclusive.
		putAction(new SourceViewFontFamilyAction(this.editor, XHTMLEditorKitExt.SOURCE_VIEW_FONT_FAMILY, false, this, XHTMLEditorKitExt.SOURCE_VIEW_FONT_FAMILY, 0));
		putAction(new SourceViewFontSizeAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE, false, this, XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE));
		putAction(new SetSourceViewFontSizeAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_8, true, this, "8", "8"));
		putAction(new SetSourceViewFontSizeAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_9, true, this, "9", "9"));
		putAction(new SetSourceViewFontSizeAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_10, true, this, "10", "10"));
		putAction(new SetSourceViewFontSizeAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_11, true, this, "11", "11"));
		putAction(new SetSourceViewFontSizeAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_12, true, this, "12", "12"));
		putAction(new SetSourceViewFontSizeAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_14, true, this, "14", "14"));
		putAction(new SetSourceViewFontSizeAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_16, true, this, "16", "16"));
		putAction(new SetSourceViewFontSizeAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_18, true, this, "18", "18"));
		putAction(new SetSourceViewFontSizeAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_20, true, this, "20", "20"));
		putAction(new SetSourceViewFontSizeAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_22, true, this, "22", "22"));
		putAction(new SetSourceViewFontSizeAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_24, true, this, "24", "24"));
		putAction(new SetSourceViewFontSizeAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_26, true, this, "26", "26"));
		putAction(new SetSourceViewFontSizeAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_28, true, this, "28", "28"));
		putAction(new SetSourceViewFontSizeAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_36, true, this, "36", "36"));
		putAction(new SetSourceViewFontSizeAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_48, true, this, "48", "48"));
		putAction(new SetSourceViewFontSizeAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_72, true, this, "72", "72"));

		putAction(new ToggleShowSemanticElementsAction(XHTMLEditorKitExt.TOGGLE_SHOW_SEMANTIC_ELEMENTS, this, XHTMLEditorKitExt.TOGGLE_SHOW_SEMANTIC_ELEMENTS));

		// Its enabled state is fixed inside the action from the file management settings; the
		// false passed here goes only to the base constructor.
		putAction(new ConvertImageToDataURIAction(XHTMLEditorKitExt.CONVERT_IMAGE_TO_DATA_URI, false, this, XHTMLEditorKitExt.CONVERT_IMAGE_TO_DATA_URI));

		// User agent sheets are always used and observed. Author sheets follow the configuration,
		// and user sheets are both used and observed only when configured. Without a provider none
		// of these flags is set.
		final StyleTemplateProvider	styleTemplateProvider							=
																						getStyleTemplateManager().getProvider();
		if (styleTemplateProvider != null) {

			styleTemplateProvider.setUseUserAgentSheets(true);
			styleTemplateProvider.setUseAuthorSheets(this.editor.getEditorConfiguration().isUseAuthorSheets());

			final boolean									useUserSheets									=
											this.editor.getEditorConfiguration().isUseUserSheets();
			styleTemplateProvider.setUseUserSheets(useUserSheets);
			styleTemplateProvider.setObserveUserSheets(useUserSheets);

			styleTemplateProvider.setObserveUserAgentSheets(true);
		}

		// The find panel and its Replacement are built here, so FindAction and the find dialog
		// controller find them ready from the start.
		createFindPanel();
		// Cross references are anchors with the local name crossref in the given namespace and the
		// ro prefix, and the id they point to is read from their href attribute.
		final ReferenceToolkit							referenceToolkit								= getReferenceToolkit();
		referenceToolkit.setCrossRefAnchorNodeName(
			new NameProperty("crossref", "http://www.vendor.example/review", "ro")
		);
		referenceToolkit.setCrossRefAnchorIdDescriptor(
			new AttributeFormatDescriptor("href")
		);

		// Counting is set up when the configuration enables it or when the page registers
		// ONCHARACTERCOUNTCHANGED, so the handler receives counts even when the counter is
		// otherwise off.
		if (
			this.editor.getEditorConfiguration().isCharacterCountEnabled()
				||
			this.editor.getEditorConfiguration().getEventHandler(
				"ONCHARACTERCOUNTCHANGED"
			) != null
		) {

			addCharacterCountListeners();
		}

		// One PasteImportFilter instance is shared by all four flavors, so HTML, image, plain text
		// and file list pastes all pass through the same filter made for the ONPASTE handler.
		if (
			this.editor.getEditorConfiguration().getEventHandler(
				"ONPASTE"
			) != null
		) {

			final PasteImportFilter							filter								=
														new PasteImportFilter(this.editor);

			this.htmlImportFlavor.addImportFilter(filter);
			this.imageImportFlavor.addImportFilter(filter);
			this.plainTextImportFlavor.addImportFilter(filter);
			this.fileListImportFlavor.addImportFilter(filter);
		}

		// The image filter goes only on the HTML flavor, after any paste filter added above; its
		// encode setting comes from the configuration on every construction.
		final boolean									encodeImages									=
														this.editor.getEditorConfiguration().isEncodeImages();
		this.imageImportFilter.setEncodeImages(encodeImages);
		this.htmlImportFlavor.addImportFilter(this.imageImportFilter);

		// A container config is set only for a non-empty name list; null or an empty array leaves
		// the base kit's container setup untouched.
		String[]										containerNames									=
													this.editor.getEditorConfiguration().getContainerNames();

		if ((containerNames != null) && (containerNames.length > 0)) {

			setContainerConfig(new ContainerConfig(containerNames));
		}
	}

	/**
	 * Builds and installs the feature modules. It runs apart from the constructor, and the module
	 * getters return null until it has run; modules disabled in the configuration stay null
	 * afterwards too.
	 */
	public void initActionModules() {
		this.insertionsModule								=
											new InsertionsModule(
												this,
												this.editor.getEditorConfiguration(),
												this.editor.getDocumentManager()
											);
		this.insertionsModule.installActions();

		this.formatsModule									=
											new FormatsModule(this);
		this.formatsModule.installActions();

		this.semanticElementsModule						=
											new SemanticElementsModule(this);
		this.semanticElementsModule.installActions();

		this.annotationModule								=
											new AnnotationModule(
												this,
												this.editor.getLocaleCode(),
												this.editor.getEditorConfiguration()
											);
		this.annotationModule.installActions();

		// Track changes is built only when configured. Its recorder then gets the author and
		// initials, each only when non-empty, so blank settings keep the recorder's own values.
		if (this.editor.getEditorConfiguration().isTrackChangesEnabled()) {

			this.trackChangesModule							=
												new TrackChangesModuleExt(
													this,
													this.editor.getLocaleCode(),
													this.editor
												);

			final DefaultRecorder					recorder										=
								this.trackChangesModule.getChangeToolkit().getRecorder();

			if (!StringToolkit.isEmpty(
				this.editor.getEditorConfiguration().getAuthor())
			) {

				recorder.setAuthor(this.editor.getEditorConfiguration().getAuthor());
			}

			if (!StringToolkit.isEmpty(
				this.editor.getEditorConfiguration().getAuthorInitials())
			) {

				recorder.setInitials(this.editor.getEditorConfiguration().getAuthorInitials());
			}
		}

		this.horizontalLineModule							=
									new HorizontalLineModule(this, this.editor.getLocaleCode());

		this.horizontalLineModule.installActions();

		this.languageModule									=
									new LanguageModule(this, this.editor.getLocaleCode());

		this.languageModule.installActions();

		this.referenceModule								=
										new ReferenceModule(
											this,
											this.editor.getLocaleCode()
										);
		this.referenceModule.installActions();

		this.tableModule										=
										new TableModule(this, this.editor.getLocaleCode());
		this.tableModule.installActions();

		// The page layout editor installs no actions here. It is created before the ruler because
		// the ruler takes it as a constructor argument.
		this.pagePropertiesModule							=
										new PageLayoutEditor(
											this,
											this.editor.getStyleManager()
										);

		// The ruler exists only when enabled in the configuration, so getRulerModule stays null
		// otherwise; its unit also comes from the configuration.
		if (getEditor().getEditorConfiguration().isRulerEnabled()) {

			this.rulerModule									=
										new RulerModule(
											this,
											this.pagePropertiesModule,
											this.editor.getJavaScriptManager()
										);
			this.rulerModule.setUnit(this.editor.getEditorConfiguration().getRulerUnit());
		}
	}

	/**
	 * Gathers the document statistics for the ONCHARACTERCOUNTCHANGED handler, unless they are
	 * gathered: also when the page registers the handler after the start.
	 */
	void addCharacterCountListeners() {
		// The counter listener doubles as the already-added flag, so a second call, for example
		// when the page registers the handler again, adds nothing.
		if (this.documentCounterListener != null) {
			return;
		}
		// Takes the kit's statistics toolkit and listens to it twice: to the characterCount
		// property and, through DocumentCounterListener, to all of its property changes.
		this.documentStatistics								= getDocumentStatisticsToolkit();
		this.documentStatistics.addPropertyChangeListener(
			"characterCount",
			this.characterCountChangeListener
		);

		this.documentCounterListener								=
			new DocumentCounterListener(this.editor, this.documentStatistics);
		this.documentStatistics.addPropertyChangeListener(
			this.documentCounterListener
		);
	}

	/**
	 * Undoes the wiring of the constructor and initDocument: statistics listeners, caret
	 * listeners, the find panel and its container, and the ruler. Every part is checked for null
	 * first, so it can run even when a feature was never set up.
	 */
	public void close() {
		if (this.documentCounterListener != null) {

			this.documentCounterListener.dispose();
		}

		// Statistics listeners are removed only when both the toolkit and the counter listener
		// exist, which is exactly the state addCharacterCountListeners leaves behind.
		if (
			(this.documentStatistics != null)
				&&
			(this.documentCounterListener != null)
		) {

			if (this.documentCounterListener != null) {

				this.documentStatistics.removePropertyChangeListener(this.documentCounterListener);
			}

			this.documentStatistics.removePropertyChangeListener("characterCount", this.characterCountChangeListener);
			this.characterCountChangeListener					= null;

			this.documentStatistics.removePropertyChangeListener("characterCount", this.documentCounterListener);
		}

		// Both fields are cleared unconditionally, so a later addCharacterCountListeners call sets
		// counting up from scratch.
		this.documentCounterListener									= null;
		this.documentStatistics									= null;

		// Caret listeners are removed only while a caret exists; without a caret the field keeps
		// its listener object.
		if (
			(this.caretUpdateListener != null) &&
			(getCaret() != null)
		) {

			getCaret().removeCaretListener(this.caretUpdateListener);
			this.caretUpdateListener							= null;
		}

		if (
			(this.objectSelectionListener != null) &&
			(getCaret() != null)
		) {

			getCaret().removeCaretListener(this.objectSelectionListener);
			this.objectSelectionListener							= null;
		}

		// The panel is taken out of its parent before the reference is dropped; the container is
		// then detached from the editor if it is still attached.
		if (this.findPanel != null) {

			this.findPanel.getParent().remove(this.findPanel);
			this.findPanel								= null;
		}

		if (this.findPanelContainer != null) {

			if (this.findPanelContainer.getParent() != null) {

				this.findPanelContainer.getParent().remove(this.findPanelContainer);
			}

			this.findPanelContainer								= null;
		}

		// The ruler is detached from the page first and the field is then cleared through the
		// setter.
		if( this.rulerModule != null ) {
			this.rulerModule.detach();
			setRulerModule(null);
		}
	}

	public HTMLImportFlavorExt getHtmlImportFlavorExt() {
		return this.htmlImportFlavor;
	}

	public AnnotationModule getAnnotationModule() {
		return this.annotationModule;
	}

	public AutoCorrectManager getAutoCorrectManager() {
		return this.autoCorrectManager;
	}

	public CharTypedTrigger getCharacterFinishedTrigger() {
		return this.characterFinishedTrigger;
	}

	public ContextActionManager getContextActionManager() {
		return this.contextActionManager;
	}
	public HashMap<String, Icon> getCustomIcons() {
		return this.customIcons;
	}

	public Editor getEditor() {
		return this.editor;
	}

	public TrackChangesModule getTrackChangesModule() {
		return this.trackChangesModule;
	}

	/**
	 * Decides whether an action with the given JSON element filter is enabled at the caret.
	 * Entries are tried in order and the first hit returns true: "*" always, table, td, tr and th
	 * when the caret is in a table, annotation when comments are current, crossreference always,
	 * any other name when the target node or an ancestor has it. Example: ["ul","b"] is true
	 * inside bold text. An empty filter or null kit gives false.
	 */
	public boolean getElementEnabledState(
		JSONArray filter,
		XMLEditorKit xmlEditorKit
	) {

		if (xmlEditorKit != null) {

			// The target node is looked up only when an editor is present; with a null node only
			// the special names can match.
			Node								node							= null;

			if (this.editor != null) {

				node							= CaretContentUtils.getTargetNode(xmlEditorKit);
			}

			for (int i = 0; i < filter.length(); i++) {

				// A JSONException on any entry ends the whole check as disabled, even when a later
				// entry would have matched.
				try {

					if (filter.getString(i).equals("*")) {
						return true;
					}

					if (
						filter.getString(i).equals("table") ||
						filter.getString(i).equals("td") ||
						filter.getString(i).equals("tr") ||
						filter.getString(i).equals("th")
					) {

						if (getTableToolkit().getCurrentTableCount() > 0) {
							return true;
						}
					}

					else if (
						filter.getString(i).equals(
							"annotation"
						)
					) {

						if (
							xmlEditorKit.getCommentToolkit().getCurrentCommentList().getSize() > 0
						) {

							return true;
						}
					}

					else if (
						filter.getString(i).equals(
							"crossreference"
						)
					) {

						// Answers true unconditionally here; JavaScriptAction narrows this case
						// with its own cross reference requirement.
						return true;
					}

					else {

						if (node != null) {
							// The ancestor lookup uses the filter entry as the element name, so an
							// entry b holds for a caret anywhere inside a b element, not only
							// directly in it.
							final Node			namedAncestor					=
									DOMToolkit.getAncestorByName(
										node,
										new String[] {
											filter.getString(i)
										},
										true,
										true
									);

							if (
								node.getNodeName().equals(filter.getString(i)) ||
								(namedAncestor != null)
							) {
								return true;
							}
						}
					}
				}

				catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return false;
	}

	public FindPanel getFindPanel() {
		return this.findPanel;
	}

	public ClipboardImportFilter getImageImportFilter() {

		return this.imageImportFilter;
	}

	public InplaceToolbarManager getInplaceToolbarActionManager() {
		return this.inplaceToolbarManager;
	}

	public InsertionsModule getInsertionsModule() {
		return this.insertionsModule;
	}

	public LanguageModule getLanguageModule() {
		return this.languageModule;
	}

	public ReferenceModule getReferenceModule() {
		return this.referenceModule;
	}

	public SemanticElementsModule getSemanticFormatsModule() {
		return this.semanticElementsModule;
	}

	public TableModule getTableModule() {
		return this.tableModule;
	}

	/**
	 * Retrieve the PageLayoutEditor module
	 * @return Returns the pagePropertiesModule.
	 */
	public PageLayoutEditor getPagePropertiesModule() {
		return this.pagePropertiesModule;
	}

	/**
	 * @return Returns the rulerModule.
	 */
	public RulerModule getRulerModule() {
		return this.rulerModule;
	}

	/**
	 * @param rulerModule The rulerModule to set.
	 */
	public void setRulerModule(RulerModule rulerModule) {
		this.rulerModule = rulerModule;
	}

	// ======================================================
	// Overridden Methods
	// ======================================================

	@Override
	public void initDocument() {
		// Standard node conversion is switched off before the base kit sets up the document; the
		// kit's own anchor conversion is applied afterwards instead.
		getDocumentFilter().setStandardNodeConversionEnabled(false);
		super.initDocument();

		final JXMLComponentExt			xmlComponent								=
											this.editor.getXMLComponent();

		// Runs the anchor converter on the document just set up; it does nothing unless the
		// component uses this kit and is editable.
		applyCommonDocumentFilter(xmlComponent);

		final StyleSheetManager			styleSheetManager								=
									this.editor.getStyleManager();

		// Style sheet work needs a style manager with user agent sheets; without them only the
		// context menu, toolbar, icon and listener steps below run.
		if (
			(styleSheetManager != null) &&
			(styleSheetManager.getUserAgentSheets() != null)
		) {

			final StyleSheetList					styleSheets									=
													styleSheetManager.getUserAgentSheets();

			// Copies the styles of each user agent sheet into the component's styled document;
			// every item is cast to CSSStyleSheetImpl.
			for (int i = 0; i < styleSheets.getLength(); i++) {

				XHTMLToolkit.addXHTMLStylesToStyledDocument(
					xmlComponent.getStyledDocument(),
					xmlComponent.getXMLContainer(),
					(CSSStyleSheetImpl)
						styleSheets.item(i)
				);
			}

			if (this.editor.getEditorConfiguration().isInPlaceToolbarEnabled()) {
				styleSheetManager.applyInplaceToolbarStyles();
			}

			// The change, cross reference, placeholder and comment styles are applied on every
			// setup; toolbar styles only when the inplace toolbar is enabled.
			styleSheetManager.applyChangeStyles();
			styleSheetManager.applyCrossReferenceStyles();
			styleSheetManager.applyPlaceholderStyles();
			styleSheetManager.applyCommentStyles();
		}

		// Creates a new context action manager for this document setup and plugs it into the kit.
		loadContextMenuStyleSheet();

		if (this.editor.getEditorConfiguration().isInPlaceToolbarEnabled()) {

			loadInplaceToolbarStyleSheet();
		}

		// A null or empty icon URL leaves customIcons as it was.
		loadCustomIcons(this.editor.getEditorConfiguration().getCustomIconsUrl());

		// Each caret listener is made once and reused, and it is added only when the page
		// registers the matching handler, so no script calls happen otherwise.
		if (
			this.editor.getEditorConfiguration().getEventHandler(
				"ONCARETUPDATE"
			) != null
		) {

			if (this.caretUpdateListener == null) {
				this.caretUpdateListener = new CaretUpdateListener();
			}

			getCaret().addCaretListener(this.caretUpdateListener);
		}

		if (
			this.editor.getEditorConfiguration().getEventHandler(
				"ONOBJECTSELECTED"
			) != null
		) {

			if (this.objectSelectionListener == null) {
				this.objectSelectionListener = new ObjectSelectionListener();
			}

			getCaret().addCaretListener(this.objectSelectionListener);
		}
	}

	/**
	 * Returns the handler that shows the paste special dialog when the paste parameters ask for it
	 * and otherwise imports as the base handler does.
	 */
	@Override
	protected ImportHandler createImportHandler() {

		return new PasteSpecialImportHandler();
	}

	/**
	 * The base kit asks for flavors by class name. The four known names are matched ignoring case;
	 * each match creates a new flavor and keeps it in a field so the constructor can attach
	 * filters. Every other name goes to the base kit.
	 */
	@Override
	protected ImportFlavor createImportFlavor(String name) {

		if (name.equalsIgnoreCase("com.dallator.edf.xhtml.HTMLImportFlavor")) {

			this.htmlImportFlavor										=
												new HTMLImportFlavorExt(
													"com.dallator.edf.xhtml.HTMLImportFlavor",
													"HTML"
												);

			return this.htmlImportFlavor;
		}

		if (name.equalsIgnoreCase("com.dallator.edf.xhtml.ImageImportFlavor")) {

			this.imageImportFlavor										=
												new ImageImportFlavor(
													"com.dallator.edf.xhtml.ImageImportFlavor"
												);

			return this.imageImportFlavor;
		}

		if (name.equalsIgnoreCase("com.dallator.edf.xhtml.PlainTextImportFlavor")) {

			this.plainTextImportFlavor									=
												new PlainTextImportFlavor(
													"com.dallator.edf.xhtml.PlainTextImportFlavor",
													"Plain Text"
												);

			return this.plainTextImportFlavor;
		}

		if (name.equalsIgnoreCase("com.dallator.edf.xhtml.FileListImportFlavor")) {

			this.fileListImportFlavor									=
												new FileListImportFlavor(
													"com.dallator.edf.xhtml.FileListImportFlavor"
												);

			return this.fileListImportFlavor;
		}

		return super.createImportFlavor(name);
	}

	/**
	 * Converts anchor names in the current document, but only when the component is editable and
	 * uses this kit; for a read-only or foreign component it does nothing.
	 */
	public void applyCommonDocumentFilter(
		JXMLComponent xmlComponent
	) {

		if (
			(xmlComponent.getEditorKit() == this) &&
			xmlComponent.isEditable()
		) {

			// Undo recording is off during the conversion, so the changes it makes leave no undo
			// entries. The earlier enabled state is restored afterwards rather than forced on.
			final UndoableEditManager		undoableEditManager								=
												getUndoableEditManager();
			final boolean					undoableEditsEnabled							=
												undoableEditManager.isEnabled();
			undoableEditManager.setEnabled(false);

			if (this.commonDocumentFilter == null) {
				this.commonDocumentFilter = new AnchorNameConverter();
			}

			this.commonDocumentFilter.setWalkNodes(
				this.editor.getEditorConfiguration().isWalkNodes()
			);

			// Only the node structure is converted; character conversion stays off on every call.
			this.commonDocumentFilter.setConvertCharacters(false);

			this.commonDocumentFilter.convert(getDocument(), this);

			undoableEditManager.setEnabled(undoableEditsEnabled);
		}
	}

	/**
	 * Builds the inline find and replace panel and the Replacement it edits through. Each label
	 * and button is localized only when the panel provides it; the close and navigation buttons
	 * lose their text and show icons loaded next to FilterCriteria instead.
	 */
	private void createFindPanel() {
		// One Replacement is shared by every replace from the find panel, which is why
		// FindPanelCharSequence sets its range and undo settings anew on each call.
		this.replacement									= new Replacement(this);
		this.findPanelContainer								= new JPanel(new BorderLayout());
		this.findPanel									= new FindPanel();

		JLabel										label									= this.findPanel.getFindLabel();

		if (label != null) {

			label.setText(this.editor.getLocaleCodeFromString("L_FIND_PANEL_FIND_LABEL"));
		}

		label									= this.findPanel.getReplaceWithLabel();

		if (label != null) {

			label.setText(this.editor.getLocaleCodeFromString("L_FIND_PANEL_REPLACE_LABEL"));
		}

		AbstractButton										button									= this.findPanel.getCaseSensitiveCheckBox();

		if (button != null) {

			button.setText(

				this.editor.getLocaleCodeFromString(
					"L_FIND_PANEL_CASE_SENSITIVE"
				)
			);
		}

		button									= this.findPanel.getCloseButton();

		if (button != null) {

			button.setToolTipText(
				this.editor.getLocaleCodeFromString("L_FIND_PANEL_CLOSE_BUTTON")
			);

			button.setText((String)null);
			button.setIcon(
				new ImageIcon(
					URLToolkit.getResource(FilterCriteria.class, "close.png")
				)
			);
		}

		button									= this.findPanel.getFindNextButton();

		if (button != null) {

			button.setToolTipText(
				this.editor.getLocaleCodeFromString("L_FIND_PANEL_FIND_NEXT_BUTTON")
			);

			button.setText((String)null);
			button.setIcon(
				new ImageIcon(
					URLToolkit.getResource(FilterCriteria.class, "next.png")
				)
			);
		}

		button									= this.findPanel.getFindPreviousButton();

		if (button != null) {

			button.setToolTipText(
				this.editor.getLocaleCodeFromString("L_FIND_PANEL_FIND_PREVIOUS_BUTTON")
			);

			button.setText((String)null);
			button.setIcon(
				new ImageIcon(
					URLToolkit.getResource(FilterCriteria.class, "prev.png")
				)
			);
		}

		button									= this.findPanel.getReplaceButton();

		if (button != null) {

			final String					replaceText								=
				this.editor.getLocaleCodeFromString("L_FIND_PANEL_REPLACE_BUTTON");

			button.setToolTipText(replaceText);
			button.setText(replaceText);
		}

		button									= this.findPanel.getReplaceAllButton();

		if (button != null) {

			final String					replaceAllText							=
				this.editor.getLocaleCodeFromString("L_FIND_PANEL_REPLACE_ALL_BUTTON");

			button.setToolTipText(replaceAllText);
			button.setText(replaceAllText);
		}

		// The panel starts hidden and gets a small empty border; FindAction shows and hides it.
		this.findPanel.setVisible(false);
		this.findPanel.setBorder(new EmptyBorder(3, 3, 3, 3));

		// Search and replace run on the view text of the document, not on the DOM, so all indices
		// the panel uses are view indices.
		this.findPanel.setCharacterSequence(new FindPanelCharSequence());

		// A minimum width of 10 lets the fields shrink in narrow layouts while keeping their
		// present height.
		this.findPanel.getFindTextField().setMinimumSize(
			new Dimension(
				10,
				this.findPanel.getFindTextField().getHeight()
			)
		);

		this.findPanel.getReplaceTextField().setMinimumSize(
			new Dimension(
				10,
				this.findPanel.getReplaceTextField().getHeight()
			)
		);

		// The panel sits at the bottom of its container, which in turn is added at the bottom of
		// the editor.
		this.findPanelContainer.add(this.findPanel, BorderLayout.SOUTH);

		this.findDialogController  = new FindDialogController();
		// The find dialog controller marks matches through a SpanHighlighter, which reads the same
		// view text as the panel.
		this.findDialogController.setSpanFormatter(new SpanHighlighter());
		this.editor.add(this.findPanelContainer, BorderLayout.SOUTH);
	}

	/**
	 * The configured user font family is added after the base user agent sheets are set, so it is
	 * always part of the setup.
	 */
	@Override
	protected void initUserAgentStyleSheets() {
		super.initUserAgentStyleSheets();

		applyUserFontFamily();
	}

	/**
	 * Creates a fresh context action manager and plugs it into the kit with one sheet: the
	 * configured URL resolved against the code base, or the default context actions sheet when the
	 * setting is empty. If resolving fails, the unresolved string is used.
	 */
	public void loadContextMenuStyleSheet() {

		this.contextActionManager									= new ContextActionManager();
		String url = this.editor.getEditorConfiguration().getContextMenuStyleSheetUrl();
		if (!url.equals("")) {
		    try {
		    	url = new URL(this.editor.getCodeBase(), url).toString();
		    } catch (MalformedURLException e) {
		    	e.printStackTrace();
		    }
			// Only the configured sheet is also registered with the style manager, and only when
			// one exists; the default sheet goes to the manager alone.
			if (this.editor.getStyleManager() != null) {
				this.editor.getStyleManager().addSheetUrl(url);
			}
			this.contextActionManager.addStyleSheet(url);
			this.contextActionManager.plug(this);
		} else {
			this.contextActionManager.addStyleSheet(StyleSheetManager.contextActionsUrl);
			this.contextActionManager.plug(this);
		}
	}

	/**
	 * Reads every image entry of the JAR at the given URL, resolved against the code base, into
	 * customIcons. Failing to open the JAR returns early and leaves the map as it was; an entry
	 * whose reading throws is skipped.
	 */
	public void loadCustomIcons(String url) {
		if (url != null && !url.equals("")){
			JarFile jar = null;
			JarURLConnection jarConnection = null;
			try {
				URL iconUrl = new URL(this.editor.getCodeBase(), url);
				// Wraps the resolved URL as a jar URL ending in !/, which addresses the archive
				// root, so getJarFile opens the whole JAR.
				jarConnection = (JarURLConnection)
					 (new URL("jar", "", iconUrl + "!/")).openConnection();
				// Caching is off, so the JarFile obtained is not a shared cached instance and the
				// close at the end releases it.
				jarConnection.setUseCaches(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (jarConnection == null)
				return;

			try {
				jar = jarConnection.getJarFile();
			} catch (Exception e) {
				this.editor.getLogger().warning("Could not load custom icon JAR: " + e.getMessage());
			}
			if (jar == null)
				return;

			// The new map replaces the old one only after the JAR is open, so a failed load keeps
			// earlier icons.
			this.customIcons = new HashMap<String, Icon>();
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
				JarEntry jarEntry = entries.nextElement();
				ImageIcon jarEntryIcon = null;
				InputStream entryStream = null;
				try {
					entryStream = jar.getInputStream(jarEntry);
					jarEntryIcon = new ImageIcon(ImageIO.read(entryStream));
				} catch (Exception e) {
					continue;
				} finally {
					if (entryStream != null) {
						try {
							entryStream.close();
						} catch (IOException e) {
						}
					}
				}
				if (jarEntryIcon != null) {
					// icons are keyed by their entry name without the extension
					int extensionIndex = jarEntry.getName().lastIndexOf('.');
					// Example: bold.png is stored as bold and icons/bold.png as icons/bold; an
					// entry name with no dot is not stored.
					if (extensionIndex > -1) {
						this.customIcons.put(
								jarEntry.getName().substring(0, extensionIndex),
								jarEntryIcon);
					}
				}
			}
			try {
				jar.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates the inplace toolbar manager for this kit, loads its UI configuration from the
	 * UICONFIG parameter when present, and attaches it with one sheet: the configured URL or the
	 * default, resolved against the code base. The style manager is used without a null check, so
	 * one must exist.
	 */
	public void loadInplaceToolbarStyleSheet() {

		String inplaceToolbarUrl								=
			this.editor.getEditorConfiguration().getInplaceToolbarStyleSheetUrl();

		if (
			(inplaceToolbarUrl == null) ||
			inplaceToolbarUrl.equals("")
		) {

			inplaceToolbarUrl								= StyleSheetManager.inplaceToolbarUrl;
		}

		this.inplaceToolbarManager							= new InplaceToolbarManager(this);

		String uiConfig = this.editor.getParameter("UICONFIG");
		if (uiConfig != null && !uiConfig.equals("")) {
			try {
				// Invalid UICONFIG JSON is printed, and the sheet is still added and the manager
				// still attached.
				this.inplaceToolbarManager.loadConfig(this.editor.getParameter("UICONFIG"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		try {
			inplaceToolbarUrl = new URL(this.editor.getCodeBase(), inplaceToolbarUrl).toString();
		} catch (final MalformedURLException e) {
			e.printStackTrace();
		}

		this.editor.getStyleManager().addSheetUrl(inplaceToolbarUrl);

		this.inplaceToolbarManager.addStyleSheet(inplaceToolbarUrl);
		this.inplaceToolbarManager.attachEditor(this);
	}

	/**
	 * Parses the CSS at the URL and adds it to the styled document as a user agent sheet; read
	 * errors are printed and nothing is added.
	 */
	private void loadUserAgentStyleSheet(URL url) {
		final CSSOMParser							parser							= new CSSOMParser();
		final String								sheetUrl						= url.toString();

		if (sheetUrl != null) {

			final InputSource													source										=
											new InputSource(sheetUrl);
			CSSStyleSheetImpl styleSheetImpl;

			try {

				styleSheetImpl							=
							(CSSStyleSheetImpl)parser.parseStyleSheet(
								source
							);

				getStyledDocument().addUserAgentStyleSheet(
					styleSheetImpl
				);
			}

			catch (MalformedURLException e) {

				e.printStackTrace();
			}

			catch (IOException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Unplugs the manager created by loadContextMenuStyleSheet and drops it; it must follow that
	 * call, because the field is used without a null check.
	 */
	public void removeContextMenuStyleSheet() {
			this.contextActionManager.unPlug();
			this.contextActionManager = null;
		}

	/**
	 * Adds a user style that sets the configured family on the html element; an empty setting adds
	 * nothing. For the family serif the content is html { font-family: serif; -ro-priority: -1;}.
	 */
	private void applyUserFontFamily() {

		if (!this.editor.getEditorConfiguration().getUserFontFamily().equals("")) {

			final JSONObject				properties									=
												new JSONObject();
			// The CSS goes in as the content property of a JSON object, the form addUserStyles is
			// called with.
			properties.put(
				"content",
				"html { font-family: " +
					this.editor.getEditorConfiguration().getUserFontFamily() + "; -ro-priority: -1;}"
			);
			this.editor.getAPIWrapper().addUserStyles(properties.toString());
		}
	}

	// ======================================================
	// Custom Actions
	// ======================================================

	private class AutoCorrectDialogAction
	extends DefaultXMLAction {

		public AutoCorrectDialogAction(
			String id,
			boolean enabled,
			XMLEditorKit xmlEditorKit,
			String presentationName
		) {
			// The enabled argument is not used and true is passed on; the dialog is built on first
			// use with the auto-correct manager current at that time and then reused.
			super(id, true, xmlEditorKit, presentationName, 7);
		}

		@Override
		protected void actionPerformedImpl(ActionEvent event) {

			if (XHTMLEditorKitExt.this.autoCorrectDialog == null) {
				XHTMLEditorKitExt.this.autoCorrectDialog						=
									new AutoCorrectDialog(
										getAutoCorrectManager(),
										XHTMLEditorKitExt.this.editor
									);
			}

			XHTMLEditorKitExt.this.autoCorrectDialog.setVisible(true);
		}
	}

	/**
	 * Word-finished listener whose handler does nothing; isConsuming returns false, so it reports
	 * that it does not consume the events it sees.
	 */
	public class AutoHyperlinkCorrector
	extends WordFinishedTriggerListener {

		public AutoHyperlinkCorrector(XMLEditorKit xmlEditorKit) {
			super(xmlEditorKit);
		}

		@Override
		public void handleEvent(WordFinishedEvent event) {}

		@Override
		public boolean isConsuming() {
			return false;
		}
	}

	private class ChangeCaseAction
	extends DefaultXMLAction {

		private XMLEditorKit							xmlEditorKit;

		private ChangeCaseAction(
				String id,
				boolean enabled,
				XMLEditorKit xmlEditorKit,
				String presentationName
			) {
			super(id, true, xmlEditorKit, presentationName, 23);

			this.xmlEditorKit						= xmlEditorKit;
		}

		/**
		 * The case type is the first element of a JSON array action command; an empty, missing or
		 * invalid command leaves it empty. Every selected range is changed by one
		 * ChangeCaseReplacement, the undo edit is closed once after all ranges, and the original
		 * ranges are selected again.
		 */
		@Override
		protected void actionPerformedImpl(ActionEvent event) {
			String actionCommand = event.getActionCommand();
			String caseType = "";
			if (actionCommand != null && !actionCommand.equals("")) {
				try {
					caseType = new JSONArray(actionCommand).getString(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			final Caret					caret									= this.xmlEditorKit.getCaret();

			if ((caret != null) && caret.hasSelection()) {

				final BoundaryContainer[]			selection							=
									caret.getSelectionList();

				if (selection != null) {

					final ChangeCaseReplacement			change								=
											new ChangeCaseReplacement(
												this.xmlEditorKit
											);

					change.setCaseType(caseType);

					for (int i = 0, count = selection.length; i < count; i++) {

						// The recorder is taken from the change toolkit before each range, so
						// track changes records every range and not only the first.
						change.setRecorderByChangeToolkit();
						change.setRange(selection[i]);
						change.performEditOperation();
					}

					this.xmlEditorKit.getUndoableEditManager().endUndoableEdit();
				}

				caret.select(selection);
			}
		}
	}

    /**
     * Converts image sources to data URIs. With an action command it converts the one image
     * described there and inserts it again through insert-image; without one it rewrites every img
     * whose src starts with file:. After each conversion the optional ONCONVERTFINISHED script
     * function gets the old and new source as quoted strings.
     */
    private class ConvertImageToDataURIAction extends InsertionAction {
        HashMap<String, String> convertConfig = null;
        String finishedCallbackName = null;
        boolean enabled = false;
        
        public ConvertImageToDataURIAction(String id, boolean enabled,
                XMLEditorKit xmlEditorKit, String presentationName) {
            super(id, enabled, xmlEditorKit, presentationName);
            
            // Enabled only when the file management settings exist and their convert value is the
            // string true, ignoring case; a missing value or any error leaves it disabled.
            // Example: convert true and ONCONVERTFINISHED onDone enable it and make onDone the
            // callback.
            convertConfig = editor.getEditorConfiguration().getFileManagementSettings();
            if (null != convertConfig) {
                try {
                    this.enabled = Boolean.valueOf(convertConfig.get("convert")).booleanValue();
                    if (convertConfig.containsKey("ONCONVERTFINISHED")) {
                        finishedCallbackName = convertConfig.get("ONCONVERTFINISHED");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    this.enabled = false;
                }
            } else {
                this.enabled = false;
            }
        }

        /**
         * Returns the flag computed in the constructor; nothing in this class changes that field
         * afterwards.
         */
        @Override
        public boolean isEnabled() {
            return enabled;
        }
        
        @Override
        public void actionPerformedImpl(ActionEvent event) {
            if (null != event.getActionCommand()) {
                // working on image object
                try {
                    // The command is a JSON object whose imageSource holds the current source; the
                    // same object, with only the source replaced, becomes the argument of
                    // insert-image, so its other properties are kept.
                    JSONObject img = new JSONObject(event.getActionCommand());
                    String oldSrc = (String) img.get("imageSource");

                    String dataUri = CaretContentUtils.toDataUri(oldSrc);
                    // An empty conversion result leaves the image and the callback untouched.
                    if (StringToolkit.hasContent(dataUri)) {
                        img.remove("imageSource");
                        img.put("imageSource", dataUri);
                        invokeAction("insert-image", img.toString());

                        if (null != finishedCallbackName) {
                            editor.getJavaScriptManager().call(
                                    finishedCallbackName,
                                    JSONObject.quote(oldSrc) + "," + JSONObject.quote(dataUri)
                            );
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }

            NodeList images = getDocument().getElementsByTagName("img");

            for (int i = 0; i < images.getLength() && images.item(i) instanceof Element; i++) {
                Element image = (Element) images.item(i);
                String oldSrc = image.getAttribute("src");
                // Only file: sources are converted; images with any other scheme, including
                // existing data URIs, keep their src.
                if (oldSrc.startsWith("file:")) {
                    String dataUri = CaretContentUtils.toDataUri(oldSrc);
                    if (StringToolkit.hasContent(dataUri)) {
                        image.setAttribute("src", dataUri);
                        if (null != finishedCallbackName) {
                            editor.getJavaScriptManager().call(
                                    finishedCallbackName,
                                    JSONObject.quote(oldSrc) + "," + JSONObject.quote(dataUri)
                            );
                        }
                    }
                }
            }
        }
    }

	/**
	 * Kit action that delegates to a user-supplied Action class loaded by name. Its enabled state
	 * is the JSON element filter combined with the base state, and the listeners registered in
	 * init recompute it whenever the current tables, comments, containers, inline config or
	 * paragraphs change.
	 */
	public class CustomAction
  extends DefaultXMLAction {

	    private class CustomEnabledStateListener implements PropertyChangeListener {
	      @Override
	      public void propertyChange(PropertyChangeEvent e) {
	        setEnabled(getEnabledState());
	      }
	    }

	    private class CustomListDataEnabledListener implements ListDataListener {
	      @Override
	      public void contentsChanged(ListDataEvent e) {
	        handleChange();
	      }

	      @Override
	      public void intervalAdded(ListDataEvent e) {
	        handleChange();
	      }

	      @Override
	      public void intervalRemoved(ListDataEvent e) {
	        handleChange();
	      }

	      private void handleChange() {
	        setEnabled(getEnabledState());
	      }
	    }

	    private XMLEditorKit				xmlEditorKit;

	    private CustomEnabledStateListener										tableListener;
	    private CustomEnabledStateListener										containerListener;
	    private CustomEnabledStateListener										inlineListener;
	    private CustomEnabledStateListener										blockListener;
	    private CustomListDataEnabledListener										commentListListener;

	    private Editor editor;
	    private String							actionId;
	    private JSONArray							enabledElements;

	    /**
	     * An invalid enabledIn leaves the filter null; a class that cannot be loaded leaves
	     * JAVA_CLASS_KEY unset, which actionPerformedImpl then reports in the log.
	     */
	    public CustomAction(
	    	Editor editor,
		    String id,
		    String enabledIn,
		    boolean enabled,
		    XMLEditorKit xmlEditorKit,
		    String presentationName,
		    int mode,
		    String javaClass
	    ) {
	      super(id, enabled, xmlEditorKit, presentationName, mode);
	      this.xmlEditorKit						= xmlEditorKit;
	  		this.actionId = id;
	      this.editor = editor;
		  	try {
		  		this.enabledElements = new JSONArray(enabledIn);
		  	} catch (JSONException e) {
		  		e.printStackTrace();
		  	}
		  	try {
		  		// The class needs a public no-argument constructor and must implement Action; it
		  		// is instantiated once here and reused for every call.
		  		putValue(XHTMLEditorKitExt.JAVA_CLASS_KEY, (Action) Class.forName(javaClass).newInstance());
		  	} catch (Exception e) {
		  		e.printStackTrace();
		  	}

	    }

	    /**
	     * Gives the external Action the editor window as frame and the API wrapper before calling
	     * it with the same event; any exception is printed and logged as severe.
	     */
	    @Override
	    protected void actionPerformedImpl(ActionEvent actionEvent) {
      	try {
      		Action	javaClass = (Action)getValue(XHTMLEditorKitExt.JAVA_CLASS_KEY);
      		if (javaClass != null) {

      			javaClass.putValue("frame", this.editor.getWindow());
      			javaClass.putValue(XHTMLEditorKitExt.API_OBJECT_KEY, this.editor.getAPIWrapper());

      			javaClass.actionPerformed(actionEvent);

         		return;
      		} else {
      			this.editor.getLogger().info("'"+XHTMLEditorKitExt.JAVA_CLASS_KEY+"' attribute must be specified in the actionmap in order to use this action '" + getId() + "'.");
      		}
      	} catch (Exception e) {
      		e.printStackTrace();
      		this.editor.getLogger().severe("The argument passed to link is not a JSONArray" + e);
      	}
	    }

	    protected boolean isEnabledFor(JSONArray enabledFor) {
	      return getElementEnabledState(enabledFor, xmlEditorKit);
	    }

	    protected String getCurrentParagraphsKey() {
	      return "currentParagraphs";
	    }

	    protected String getCurrentContainersKey() {
	      return "currentContainers";
	    }

	    /**
	     * Both the element filter and the base conditions must hold; for example a filter
	     * ["table"] with the caret outside any table disables the action whatever the base state.
	     */
	    @Override
	    public boolean getEnabledState() {
	    	return isEnabledFor(this.enabledElements) && super.getEnabledState();
	    }

	    protected String getConfigKey() {
	      return "config";
	    }

	    protected String getCurrentTablesKey() {
	      return "currentTables";
	    }

	    /**
	     * Registers one listener on each of the five sources named by the key methods; every
	     * change recomputes getEnabledState and applies it through setEnabled.
	     */
	    @Override
	    public void init() {
	      super.init();
	      tableListener = new CustomEnabledStateListener();
	      getTableToolkit().addPropertyChangeListener(getCurrentTablesKey(), tableListener);
	      commentListListener = new CustomListDataEnabledListener();
	      getCommentToolkit().getCurrentCommentList().addListDataListener(commentListListener);
	      containerListener = new CustomEnabledStateListener();
	      getContainerToolkit().addPropertyChangeListener(getCurrentContainersKey(), containerListener);
	      inlineListener = new CustomEnabledStateListener();
	      getInlineToolkit()
	          .addPropertyChangeListener(getConfigKey(), inlineListener);
	      blockListener = new CustomEnabledStateListener();
	      getBlockToolkit().addPropertyChangeListener(getCurrentParagraphsKey(), blockListener);
	    }

	    @Override
	    public void setEnabled(boolean enabled) {
	    	super.setEnabled(enabled);
	    }
	  }

	/**
	 * Builds a CustomAction that starts disabled and uses its id as presentation name. The mode
	 * starts at 7 and gets one flag: SELECTION_ONLY and CARET_ONLY pick their own, any other value
	 * picks REQUIRES_CARET_OR_SELECTION. A null requirement throws.
	 */
	public CustomAction createCustomJavaAction(
		String id,
		String javaClass,
		String enabledIn,
		String requirement
	) {
		this.editor.getLogger().finer("Creating action " + id + " using custom class " + javaClass + " require: " + requirement);
		int mode = 7;
		if (requirement.equals("SELECTION_ONLY")) {
			mode |= DefaultXMLAction.REQUIRES_SELECTION_ONLY;
		} else if (requirement.equals("CARET_ONLY")) {
			mode |= DefaultXMLAction.REQUIRES_CARET_ONLY;
		} else {
			mode |= DefaultXMLAction.REQUIRES_CARET_OR_SELECTION;
		}
		return new CustomAction(this.editor, id, enabledIn, false, this, id, mode, javaClass);
	}

	/**
	 * Edits the cell at the caret through an external Action. The width, height, align and valign
	 * the cell has go in under attributes, with empty customColor, headerCell, cellAttributes and
	 * allowedAttributes entries. Afterwards every key under the returned attributes is written to
	 * the cell, unless the cancel flag is set or no map came back.
	 */
	private class CustomizeableCellPropertiesAction
		extends	DefaultXMLAction {

		public CustomizeableCellPropertiesAction(
																	String id,
																	XHTMLEditorKit xmlEditorKit,
																	String presentationName
																) {
			super(id, true, xmlEditorKit, presentationName, 39);
		}

		@Override
		protected void actionPerformedImpl(ActionEvent actionEvent) {
			Action	javaClass = (Action)getValue(XHTMLEditorKitExt.JAVA_CLASS_KEY);
			Node nodeToEdit = findCellNode(getCaret());
			if (javaClass != null && nodeToEdit != null) {

				Hashtable eMap = new Hashtable();
				Hashtable systemAttributes = new Hashtable();
				
				String sValue;

				// Only attributes the cell already has are put in. Nothing is removed afterwards,
				// so an attribute missing from the returned map keeps its current value.
				if ((sValue = DOMToolkit.getAttribute(nodeToEdit, "width", null, true)) != null) systemAttributes.put("width", sValue);
				if ((sValue = DOMToolkit.getAttribute(nodeToEdit, "height", null, true)) != null) systemAttributes.put("height", sValue);
				if ((sValue = DOMToolkit.getAttribute(nodeToEdit, "align", null, true)) != null) systemAttributes.put("align", sValue);
				if ((sValue = DOMToolkit.getAttribute(nodeToEdit, "valign", null, true)) != null) systemAttributes.put("valign", sValue);

				eMap.put("attributes", systemAttributes);
				
				eMap.put("customColor", new Vector());
				eMap.put("headerCell", new Vector());
				eMap.put("cellAttributes", new Hashtable());
				eMap.put("allowedAttributes", new Hashtable());
				
				javaClass.putValue(XHTMLEditorKitExt.EONG_DATA_KEY, eMap);
				javaClass.putValue("frame", editor.getWindow());
				javaClass.putValue(XHTMLEditorKitExt.API_OBJECT_KEY, editor.getAPIWrapper());
				
				javaClass.actionPerformed(actionEvent);
													
				// The Action may replace the map; the value read back is whatever sits under the
				// key now, not the map passed in.
				Hashtable iMap  = (Hashtable)javaClass.getValue(XHTMLEditorKitExt.EONG_DATA_KEY);
				if (iMap == null) return;
				if (javaClass.getValue(XHTMLEditorKitExt.CANCEL_ACTION_KEY) != null && javaClass.getValue(XHTMLEditorKitExt.CANCEL_ACTION_KEY).equals(Boolean.TRUE)) {
					// the dialog was cancelled
					return;
				}
				if (iMap.get("attributes") == null) return;
				
				// Example: returned attributes width 50% and bgcolor red set both on the cell,
				// even though bgcolor was not offered.
				Iterator attRequests = ((Hashtable)iMap.get("attributes")).keySet().iterator();
				String att = null;
				while (attRequests.hasNext()) {
					att = (String)attRequests.next();
					DOMToolkit.setAttribute(nodeToEdit, att, (String)((Hashtable)iMap.get("attributes")).get(att), true);
				}

				return;
			} else {
    		// Both messages are logged whichever of the two conditions failed.
    		XHTMLEditorKitExt.this.editor.getLogger().info("'"+XHTMLEditorKitExt.JAVA_CLASS_KEY+"' attribute must be specified in the actionmap in order to use this action '" + XHTMLEditorKitExt.CELL_PROPERTIES + "'.");
    		XHTMLEditorKitExt.this.editor.getLogger().info("An object must be selected in order to use this action '" + XHTMLEditorKitExt.CELL_PROPERTIES + "'.");
    	}
							
		}
		
		/**
		 * Looks up the td ancestor of the caret's dot container; no caret, no dot or no enclosing
		 * cell gives null.
		 */
		private Node findCellNode(Caret caret) {			
			if (caret != null) {
				if (caret.hasDot()) {
					BoundaryPoint bp = caret.getDot();
					if (bp != null) return DOMToolkit.getAncestorByName(bp.getContainer(), "td", true);
				} 
			} 
			return null;			
		}
		
	}
	
	/**
	 * Same exchange as the cell action, for the a element at the caret, offering href, target,
	 * accesskey and id, with an empty allowedAttributes entry.
	 */
	private class CustomizeableHyperlinkPropertiesAction
		extends	DefaultXMLAction {

		public CustomizeableHyperlinkPropertiesAction(
																	String id,
																	XHTMLEditorKit xmlEditorKit,
																	String presentationName
																) {
			super(id, true, xmlEditorKit, presentationName, 39);
		}

		@Override
		protected void actionPerformedImpl(ActionEvent actionEvent) {
			Action	javaClass = (Action)getValue(XHTMLEditorKitExt.JAVA_CLASS_KEY);
			Node nodeToEdit = findLinkNode(getCaret());
			if (javaClass != null && nodeToEdit != null) {
				Hashtable eMap = new Hashtable();
				Hashtable systemAttributes = new Hashtable();
				
				String sValue;
							
				if ((sValue = DOMToolkit.getAttribute(nodeToEdit, "href", null, true)) != null) systemAttributes.put("href", sValue);
				if ((sValue = DOMToolkit.getAttribute(nodeToEdit, "target", null, true)) != null) systemAttributes.put("target", sValue);
				if ((sValue = DOMToolkit.getAttribute(nodeToEdit, "accesskey", null, true)) != null) systemAttributes.put("accesskey", sValue);
				if ((sValue = DOMToolkit.getAttribute(nodeToEdit, "id", null, true)) != null) systemAttributes.put("id", sValue);

				eMap.put("attributes", systemAttributes);
				
				eMap.put("allowedAttributes", new Hashtable());
				
				javaClass.putValue(XHTMLEditorKitExt.EONG_DATA_KEY, eMap);
				javaClass.putValue("frame", editor.getWindow());
				javaClass.putValue(XHTMLEditorKitExt.API_OBJECT_KEY, editor.getAPIWrapper());
				
				javaClass.actionPerformed(actionEvent);
													
				Hashtable iMap  = (Hashtable)javaClass.getValue(XHTMLEditorKitExt.EONG_DATA_KEY);
				if (iMap == null) return;
				if (javaClass.getValue(XHTMLEditorKitExt.CANCEL_ACTION_KEY) != null && javaClass.getValue(XHTMLEditorKitExt.CANCEL_ACTION_KEY).equals(Boolean.TRUE)) {
					// the dialog was cancelled
					return;
				}
				if (iMap.get("attributes") == null) return;
				
				Iterator attRequests = ((Hashtable)iMap.get("attributes")).keySet().iterator();
				String att = null;
				while (attRequests.hasNext()) {
					att = (String)attRequests.next();
					DOMToolkit.setAttribute(nodeToEdit, att, (String)((Hashtable)iMap.get("attributes")).get(att), true);
				}

				return;
			} else {
    		XHTMLEditorKitExt.this.editor.getLogger().info("'"+XHTMLEditorKitExt.JAVA_CLASS_KEY+"' attribute must be specified in the actionmap in order to use this action '" + XHTMLEditorKitExt.LINK_PROPERTIES + "'.");
    		XHTMLEditorKitExt.this.editor.getLogger().info("An object must be selected in order to use this action '" + XHTMLEditorKitExt.LINK_PROPERTIES + "'.");
    	}
							
		}
		
		/**
		 * Looks up the a ancestor of the caret's dot, so a caret anywhere inside the link text
		 * finds the link.
		 */
		private Node findLinkNode(Caret caret) {			
			if (caret != null) {
				if (caret.hasDot()) {
					BoundaryPoint bp = caret.getDot();
					if (bp != null) return DOMToolkit.getAncestorByName(bp.getContainer(), "a", true);
				} 
			} 
			return null;			
		}
		
	}

	/**
	 * Same exchange for an image, offering src, alt, height and width. Unlike the other properties
	 * actions, the image must be the single node of the selection; a caret alone finds no node.
	 */
	private class CustomizeableImagePropertiesAction
		extends	DefaultXMLAction {

		public CustomizeableImagePropertiesAction(
																	String id,
																	XHTMLEditorKit xmlEditorKit,
																	String presentationName
																) {
			super(id, true, xmlEditorKit, presentationName, 39);
		}

		@Override
		protected void actionPerformedImpl(ActionEvent actionEvent) {
			Action	javaClass = (Action)getValue(XHTMLEditorKitExt.JAVA_CLASS_KEY);
			Node nodeToEdit = findImageNode(getCaret());
			if (javaClass != null && nodeToEdit != null) {

				Hashtable eMap = new Hashtable();
				Hashtable systemAttributes = new Hashtable();
				
				String sValue;
				
				if ((sValue = DOMToolkit.getAttribute(nodeToEdit, "src", null, true)) != null) systemAttributes.put("src", sValue);
				if ((sValue = DOMToolkit.getAttribute(nodeToEdit, "alt", null, true)) != null) systemAttributes.put("alt", sValue);
				if ((sValue = DOMToolkit.getAttribute(nodeToEdit, "height", null, true)) != null) systemAttributes.put("height", sValue);
				if ((sValue = DOMToolkit.getAttribute(nodeToEdit, "width", null, true)) != null) systemAttributes.put("width", sValue);

				eMap.put("attributes", systemAttributes);
				
				eMap.put("allowedAttributes", new Hashtable());
				
				javaClass.putValue(XHTMLEditorKitExt.EONG_DATA_KEY, eMap);
				javaClass.putValue("frame", editor.getWindow());
				javaClass.putValue(XHTMLEditorKitExt.API_OBJECT_KEY, editor.getAPIWrapper());
				
				javaClass.actionPerformed(actionEvent);
													
				Hashtable iMap  = (Hashtable)javaClass.getValue(XHTMLEditorKitExt.EONG_DATA_KEY);
				if (iMap == null) return;
				if (javaClass.getValue(XHTMLEditorKitExt.CANCEL_ACTION_KEY) != null && javaClass.getValue(XHTMLEditorKitExt.CANCEL_ACTION_KEY).equals(Boolean.TRUE)) {
					// the dialog was cancelled
					return;
				}
				if (iMap.get("attributes") == null) return;
				
				Iterator attRequests = ((Hashtable)iMap.get("attributes")).keySet().iterator();
				String att = null;
				while (attRequests.hasNext()) {
					att = (String)attRequests.next();
					DOMToolkit.setAttribute(nodeToEdit, att, (String)((Hashtable)iMap.get("attributes")).get(att), true);
				}
				
				return;
			} else {
    		XHTMLEditorKitExt.this.editor.getLogger().info("'"+XHTMLEditorKitExt.JAVA_CLASS_KEY+"' attribute must be specified in the actionmap in order to use this action '" + XHTMLEditorKitExt.IMAGE_PROPERTIES + "'.");
    		XHTMLEditorKitExt.this.editor.getLogger().info("An object must be selected in order to use this action '" + XHTMLEditorKitExt.IMAGE_PROPERTIES + "'.");
    	}
							
		}
		
		private Node findImageNode(Caret caret) {			
			if (caret != null) {
				if (caret.hasSelection()) {
					BoundaryContainer bc = caret.getSelection();
					if (bc != null) {
						Node node = bc.getSingleNodeFragmentNode();
						// The name check ignores case, so IMG and img both match.
						if (node != null && node.getNodeName().equalsIgnoreCase("img")) return node;
					}					
				} 
			} 
			return null;			
		}
		
	}

	/**
	 * Collects new link attributes from the external Action and inserts a link through the base
	 * insertHyperLink. Any exception, including one from the external Action, ends in a single
	 * severe log line.
	 */
	private class CustomizeableInsertHyperlinkAction
		extends	ReferenceModule.InsertHyperlinkAction {

		public CustomizeableInsertHyperlinkAction(
																	String id,
																	boolean enabled,
																	XMLEditorKit xmlEditorKit,
																	String presentationName
																) {
			super(id, enabled, xmlEditorKit, presentationName);		
		}

		@Override
		protected void actionPerformedImpl(ActionEvent actionEvent) {
			try {
        Action	javaClass = (Action)getValue(XHTMLEditorKitExt.JAVA_CLASS_KEY);
        if (javaClass != null) {
        	Hashtable eMap = new Hashtable();
        	eMap.put("attributes", new Hashtable());
        	eMap.put("allowedAttributes", new Hashtable());

        	javaClass.putValue(XHTMLEditorKitExt.EONG_DATA_KEY, eMap);
        	javaClass.putValue("frame", XHTMLEditorKitExt.this.editor.getWindow());
        	javaClass.putValue(XHTMLEditorKitExt.API_OBJECT_KEY, XHTMLEditorKitExt.this.editor.getAPIWrapper());
        	        	        	
        	javaClass.actionPerformed(actionEvent);
        	            				
        	Hashtable iMap  = (Hashtable)javaClass.getValue(XHTMLEditorKitExt.EONG_DATA_KEY);
        	if (iMap == null) return;
					if (javaClass.getValue(XHTMLEditorKitExt.CANCEL_ACTION_KEY) != null && javaClass.getValue(XHTMLEditorKitExt.CANCEL_ACTION_KEY).equals(Boolean.TRUE)) {
						// the dialog was cancelled
						return;
					}
        	if (iMap.get("attributes") == null) return;
        	
      	  // The returned attribute keys become the properties of the JSON object, for example href
      	  // and target.
      	  insertHyperLink(new JSONObject((Hashtable)iMap.get("attributes")));

          return;
        } else {
        	XHTMLEditorKitExt.this.editor.getLogger().info("'"+XHTMLEditorKitExt.JAVA_CLASS_KEY+"' attribute must be specified in the actionmap in order to use this action '" + XHTMLEditorKitExt.LINK + "'.");
        }
      } catch (Exception e) {
      	XHTMLEditorKitExt.this.editor.getLogger().severe("The argument passed to link is not a JSONArray");
      }
		}		
	}
	
	/**
	 * Collects image attributes from the external Action and inserts an img built from them, with
	 * the insertion named Image Inserted.
	 */
	private class CustomizeableInsertImageAction
		extends	InsertionAction {

		public CustomizeableInsertImageAction(
																	String id,
																	boolean enabled,
																	XMLEditorKit xmlEditorKit,
																	String presentationName
																) {
			super(id, enabled, xmlEditorKit, presentationName);		
		}

		@Override
		protected void actionPerformedImpl(ActionEvent actionEvent) {
      Action	javaClass = (Action)getValue(XHTMLEditorKitExt.JAVA_CLASS_KEY);
      if (javaClass != null) {
      	Hashtable eMap = new Hashtable();
      	eMap.put("attributes", new Hashtable());
      	eMap.put("allowedAttributes", new Hashtable());

      	javaClass.putValue(XHTMLEditorKitExt.EONG_DATA_KEY, eMap);
      	javaClass.putValue("frame", XHTMLEditorKitExt.this.editor.getWindow());
      	javaClass.putValue(XHTMLEditorKitExt.API_OBJECT_KEY, XHTMLEditorKitExt.this.editor.getAPIWrapper());
      	        	        	
      	javaClass.actionPerformed(actionEvent);
      	            				
      	Hashtable iMap  = (Hashtable)javaClass.getValue(XHTMLEditorKitExt.EONG_DATA_KEY);
      	if (iMap == null) return;
				if (javaClass.getValue(XHTMLEditorKitExt.CANCEL_ACTION_KEY) != null && javaClass.getValue(XHTMLEditorKitExt.CANCEL_ACTION_KEY).equals(Boolean.TRUE)) {
					// the dialog was cancelled
					return;
				}
      	if (iMap.get("attributes") == null) return;

      	insertNode(createImageNode((Hashtable)iMap.get("attributes")), "Image Inserted");
      } else {
      	XHTMLEditorKitExt.this.editor.getLogger().info("'"+XHTMLEditorKitExt.JAVA_CLASS_KEY+"' attribute must be specified in the actionmap in order to use this action '" + XHTMLEditorKitExt.IMAGE + "'.");
      }
    }		
		
		/**
		 * Builds an img element, copying every property as an attribute; only src is rewritten,
		 * and without a document the result is null.
		 */
		protected Node createImageNode(Hashtable<String, String> imageProperties) {
			final Document	document	= getDocument();
			
			if (document != null) {				
				
				final Element imgNode = getEditorKit().createElement(document.getDocumentElement(), "img");
				String attVal = "";
				for (String element: imageProperties.keySet()) {
					if(element.equals("src")) {
						attVal= imageProperties.get(element);
						
						// sources without a known scheme are taken as local files
						if(attVal.startsWith("www")) {
							attVal = "http://"+attVal;
						} else if(!attVal.startsWith("http://") &&
								  !attVal.startsWith("https://") &&
								  !attVal.startsWith("file:/"))
						{
							attVal = "file:/" + attVal;
						}
						imgNode.setAttribute(element,cleanImageUri(attVal));
						continue;
					}
					imgNode.setAttribute(element,imageProperties.get(element));
				}
				return imgNode;
			}
	
			return null;
		}
		
		/**
		 * Normalizes the URI through URLToolkit; a null input, a result without a scheme, or any
		 * exception gives null.
		 */
		private String cleanImageUri(String imageUri) {
			if (imageUri != null) {
				try {
					final URI			uri									= URLToolkit.getCleanURI(imageUri);

					if (uri == null || !StringToolkit.hasContent(uri.getScheme())) {

						return null;
					}

					return uri.toString();
				}

				catch (Exception e) {

					e.printStackTrace();
					return null;
				}
			}

			return null;
		}
	}

	/**
	 * Collects table options under tableAttributes from the external Action and inserts a table
	 * built from them. Any exception in the exchange or the build ends in one severe log line.
	 */
	private class CustomizeableInsertTableAction 
		extends InsertionAction {

		public CustomizeableInsertTableAction(
																	String id,
																	boolean enabled,
																	XMLEditorKit xmlEditorKit,
																	String presentationName
																) {
			super(id, enabled, xmlEditorKit, presentationName);		
		}

		@Override
		protected void actionPerformedImpl(ActionEvent actionEvent) {
			try {
        Action	javaClass = (Action)getValue(XHTMLEditorKitExt.JAVA_CLASS_KEY);
        if (javaClass != null) {
        	Hashtable eMap = new Hashtable();
        	eMap.put("tableAttributes", new Hashtable());
        	// The table dialog gets an empty list of allowed table attributes and empty maps for
        	// cell attributes.
        	eMap.put("tableAllowedAttributes", Arrays.asList(new Object[] { }));
        	eMap.put("cellAttributes", new Hashtable());
        	eMap.put("cellAllowedAttributes", new Hashtable());
        	
        	javaClass.putValue(XHTMLEditorKitExt.EONG_DATA_KEY, eMap);
        	javaClass.putValue("frame", XHTMLEditorKitExt.this.editor.getWindow());
        	javaClass.putValue(XHTMLEditorKitExt.API_OBJECT_KEY, XHTMLEditorKitExt.this.editor.getAPIWrapper());
        	        	        	
        	javaClass.actionPerformed(actionEvent);
        	            				
        	Hashtable iMap  = (Hashtable)javaClass.getValue(XHTMLEditorKitExt.EONG_DATA_KEY);
        	if (iMap == null) return;
					if (javaClass.getValue(XHTMLEditorKitExt.CANCEL_ACTION_KEY) != null && javaClass.getValue(XHTMLEditorKitExt.CANCEL_ACTION_KEY).equals(Boolean.TRUE)) {
						// the dialog was cancelled
						return;
					}
        	if (iMap.get("tableAttributes") == null) return;        	        	        		

        	insertNode(createTableNode(new JSONObject((Hashtable)iMap.get("tableAttributes"))));

          return;
        } else {
        	XHTMLEditorKitExt.this.editor.getLogger().info("'"+XHTMLEditorKitExt.JAVA_CLASS_KEY+"' attribute must be specified in the actionmap in order to use this action '" + XHTMLEditorKitExt.LINK + "'.");
        }
      } catch (Exception e) {
      	XHTMLEditorKitExt.this.editor.getLogger().severe("The argument passed to link is not a JSONArray");
      }
		}
		
		/**
		 * Builds a table: rows and columns give the grid size, defaulting to 2 by 2; columnWidth,
		 * rowHeight and cellVAlign go on every cell as width, height and valign; caption and
		 * captionAlign make a caption; any other key becomes a table attribute. Example: rows 3,
		 * columns 2, border 1 gives a table with border 1 and three rows of two cells.
		 */
		private Node createTableNode(JSONObject options) {
			final Document	document	= getDocument();
			
			if (document != null) {				
				String attVal = "";
				String numRows = "2";
				String numCols = "2";
				String defaultColWidth = "";
				String defaultRowHeight= "";
				String defaultVerticalAlignment= "";
	            String tableCaption = "";
	            String tableCaptionAlign = "";

				
				final Element tableNode = getEditorKit().createElement(document.getDocumentElement(), "table");
			    try {
					for (Iterator iter = options.keys(); iter.hasNext(); ) {
					attVal = (String)iter.next();
					if(attVal.equals("rows")) {
						numRows= options.getString(attVal);
					}
					else if(attVal.equals("columns")) {
						numCols= options.getString(attVal);
					}
					else if(attVal.equals("columnWidth")) {
						defaultColWidth= options.getString(attVal);
					}
					else if(attVal.equals("rowHeight")) {
						defaultRowHeight= options.getString(attVal);
					}
					else if(attVal.equals("cellVAlign")) {
						defaultVerticalAlignment= options.getString(attVal);
					}
	                else if(attVal.equals("caption")) {
	                  tableCaption = options.getString(attVal);
	                }
	                else if(attVal.equals("captionAlign")) {
	                  tableCaptionAlign = options.getString(attVal);
	                }
					else {
						tableNode.setAttribute(attVal, options.getString(attVal));
					}    		
			         }
	                // A caption is added only for non-empty text, and before any row; captionAlign
	                // alone adds nothing.
	                if (tableCaption.length()>0) {
	                  Element captionNode = getEditorKit().createElement(document.getDocumentElement(), "caption");
	                  if (tableCaptionAlign.length()>0) {
	                    captionNode.setAttribute("align", tableCaptionAlign);
	                  }
	                  captionNode.setTextContent(tableCaption);  
	                  tableNode.appendChild(captionNode);
                }
			         // The counts are parsed as decimal integers; a non-number throws
			         // NumberFormatException, which the JSON catch below does not handle and the
			         // caller's catch logs.
			         for (int currentRow=0;currentRow<Integer.parseInt(numRows);currentRow++) {
			        	 final Element rowNode = getEditorKit().createElement(document.getDocumentElement(), "tr"); 
			        	 tableNode.appendChild(rowNode);		        	 
			        	 for (int currentCol=0;currentCol<Integer.parseInt(numCols);currentCol++) {
			        		 final Element cellNode = getEditorKit().createElement(document.getDocumentElement(), "td");
			        		 // Every cell gets all three attributes, so unset defaults appear as
			        		 // empty attribute values.
			        		 cellNode.setAttribute("width", defaultColWidth);
			        		 cellNode.setAttribute("height", defaultRowHeight);
			        		 cellNode.setAttribute("valign", defaultVerticalAlignment);
			        		 // A no-break space keeps each new cell from being empty.
			        		 Node emptyContent = document.createTextNode(StringToolkit.STRING_NBSP);			        		 
			        		 cellNode.appendChild(emptyContent);
			        		 rowNode.appendChild(cellNode);
			        	 }
					}
			    } catch  (JSONException e) {
			    	XHTMLEditorKitExt.this.editor.getLogger().severe("The argument passed to InsertHyperLinkAction is not a JSONArray");
				}
		
				return tableNode;
			}
	
			return null;
		}
				
	}


	/**
	 * Same exchange for the table around the caret, offering width, border, align, cellpadding and
	 * cellspacing under tableAttributes and reading changes back from that same key.
	 */
	private class CustomizeableTablePropertiesAction
		extends	DefaultXMLAction {

		public CustomizeableTablePropertiesAction(
																	String id,
																	XHTMLEditorKit xmlEditorKit,
																	String presentationName
																) {
			super(id, true, xmlEditorKit, presentationName, 39);
		}

		@Override
		protected void actionPerformedImpl(ActionEvent actionEvent) {
			Action	javaClass = (Action)getValue(XHTMLEditorKitExt.JAVA_CLASS_KEY);
			Node nodeToEdit = findTableNode(getCaret());
			if (javaClass != null && nodeToEdit != null) {

				Hashtable eMap = new Hashtable();
				Hashtable systemAttributes = new Hashtable();
				
				String sValue;
							
				if ((sValue = DOMToolkit.getAttribute(nodeToEdit, "width", null, true)) != null) systemAttributes.put("width", sValue);
				if ((sValue = DOMToolkit.getAttribute(nodeToEdit, "border", null, true)) != null) systemAttributes.put("border", sValue);
				if ((sValue = DOMToolkit.getAttribute(nodeToEdit, "align", null, true)) != null) systemAttributes.put("align", sValue);
				if ((sValue = DOMToolkit.getAttribute(nodeToEdit, "cellpadding", null, true)) != null) systemAttributes.put("cellpadding", sValue);
				if ((sValue = DOMToolkit.getAttribute(nodeToEdit, "cellspacing", null, true)) != null) systemAttributes.put("cellspacing", sValue);

				eMap.put("tableAttributes", systemAttributes);
				
				eMap.put("customColor", new Vector());
				eMap.put("cellAttributes", new Hashtable());
				eMap.put("allowedAttributes", new Hashtable());
				eMap.put("section508Info", new HashMap());
				
				javaClass.putValue(XHTMLEditorKitExt.EONG_DATA_KEY, eMap);
				javaClass.putValue("frame", editor.getWindow());
				javaClass.putValue(XHTMLEditorKitExt.API_OBJECT_KEY, editor.getAPIWrapper());
				
				javaClass.actionPerformed(actionEvent);
													
				Hashtable iMap  = (Hashtable)javaClass.getValue(XHTMLEditorKitExt.EONG_DATA_KEY);
				if (iMap == null) return;
				if (javaClass.getValue(XHTMLEditorKitExt.CANCEL_ACTION_KEY) != null && javaClass.getValue(XHTMLEditorKitExt.CANCEL_ACTION_KEY).equals(Boolean.TRUE)) {
					// the dialog was cancelled
					return;
				}
				if (iMap.get("tableAttributes") == null) return;
				
				Iterator attRequests = ((Hashtable)iMap.get("tableAttributes")).keySet().iterator();
				String att = null;
				while (attRequests.hasNext()) {
					att = (String)attRequests.next();
					DOMToolkit.setAttribute(nodeToEdit, att, (String)((Hashtable)iMap.get("tableAttributes")).get(att), true);
				}
				
				return;
			} else {			
    		XHTMLEditorKitExt.this.editor.getLogger().info("'"+XHTMLEditorKitExt.JAVA_CLASS_KEY+"' attribute must be specified in the actionmap in order to use this action '" + XHTMLEditorKitExt.TABLE_PROPERTIES + "'.");
    		XHTMLEditorKitExt.this.editor.getLogger().info("An object must be selected in order to use this action '" + XHTMLEditorKitExt.TABLE_PROPERTIES + "'.");
    	}
							
		}
		
		private Node findTableNode(Caret caret) {			
			if (caret != null) {
				if (caret.hasDot()) {
					BoundaryPoint bp = caret.getDot();
					if (bp != null) return DOMToolkit.getAncestorByName(bp.getContainer(), "table", true);
				} 
			} 
			return null;			
		}
		
	}

	/**
	 * Import handler of this kit. When the import properties carry SHOW_DIALOG_PROPERTY as true,
	 * it shows the paste special dialog and imports with the flavor chosen there; otherwise it
	 * imports as the base handler does.
	 */
	private class PasteSpecialImportHandler
	extends DefaultImportHandler {

		/**
		 * Set to true by PasteSpecialAction in the paste parameters; absent or false means a
		 * normal paste.
		 */
		public static final String		SHOW_DIALOG_PROPERTY		= "com.dallator.eong.XHTMLEditorKitExt.show-dialog";

		@Override
		public ImportResult importData(ImportParam param) {
			if (
				(param != null) &&
				SystemToolkit.getBoolean(param.getProperties(), SHOW_DIALOG_PROPERTY, false)
			) {

				final ImportFlavor			flavor						=
					new PasteSpecialDialog(
						XHTMLEditorKitExt.this.editor.getApplet(),
						this,
						param,
						XHTMLEditorKitExt.this.editor.getLocaleCode()
					).showDialog();

				// A cancelled dialog gives no flavor and the import returns null; a failing
				// transform is printed and also returns null.
				if (flavor != null) {
					try {
						return flavor.transformTransferData(param);
					}

					catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}

				return null;
			}

			return super.importData(param);
		}
	}

	private class	FindAction extends DefaultXMLAction {

		public FindAction(
			String id,
			boolean enabled,
			XMLEditorKit xmlEditorKit,
			String
			presentationName
		) {

			super(id, enabled, xmlEditorKit, presentationName, 3);
			setAccelerator(
				SwingToolkit.getKeyStroke(
					KeyEvent.VK_F,
					true,
					false,
					false
				)
			);
		}

		/**
		 * Overrides actionPerformed itself, not actionPerformedImpl. The border and replace width
		 * are set again on each call; a hidden panel starts searching from the caret's index, is
		 * shown and gets focus on its find field, and a visible one is hidden.
		 */
		@Override
		public void actionPerformed(ActionEvent actionEvent) {

			final FindPanel					find									= getFindPanel();

			final Border										b											=
								new EmptyBorder(3, 8, 3, 8);
			final Border										border									=
									BorderFactory.createLineBorder(new Color(0xAA, 0xAA, 0xAA));

			find.setBorder(new CompoundBorder(border, b));
			find.setReplaceWidth();
			find.setOpaque(true);
			find.validate();

			if (!find.isVisible()) {

				find.setCurrentPosition(
					getCaret().getDotIndex()
				);

				find.setVisible(true);

				XHTMLEditorKitExt.this.editor.getMainPanel().setFocusTarget(
					find.getFindTextField(),
					true
				);
			}

			else {

				find.setVisible(false);
			}
	  	}
	}

	private class InsertDateAction
	extends InsertionAction {

		public InsertDateAction(String id, XMLEditorKit xmlEditorKit, String presentationName) {
			super(id, true, xmlEditorKit, presentationName);
			putValue(ACCELERATOR_KEY, SwingToolkit.getKeyStroke(KeyEvent.VK_D, true, true, false));
		}

		@Override
		protected void actionPerformedImpl(ActionEvent event) {
			// The date uses the default date style of the default locale at the time of each call.
			DateFormat format = DateFormat.getDateInstance();
			insertString(format.format(new Date()), "Date Inserted");
		}
	}

	private class InsertLineBreakAction
	extends InsertionAction {

		public InsertLineBreakAction(String id, XMLEditorKit xmlEditorKit, String presentationName) {
			super(id, true, xmlEditorKit, presentationName);
			putValue(ACCELERATOR_KEY, SwingToolkit.getKeyStroke(KeyEvent.VK_ENTER, false, true, false));
			setFormatUpdateEnabled(false);
		}

		@Override
		protected void actionPerformedImpl(ActionEvent event) {
			// Inserts a br element at the caret, with the insertion named Line Break Inserted.
			insertNode(createLineBreakNode(), "Line Break Inserted");
		}

		private Node createLineBreakNode() {
			final Document	document	= getDocument();

			if (document != null) {
				return getEditorKit().createElement(document.getDocumentElement(), "br");
			}

			return null;
		}
	}

	private class InsertPageBreakAction extends InsertionAction {

		public InsertPageBreakAction(String id, XMLEditorKit xmlEditorKit, String presentationName) {
			super(id, true, xmlEditorKit, presentationName);
			putValue(ACCELERATOR_KEY, SwingToolkit.getKeyStroke(KeyEvent.VK_ENTER, true, false, false));
		}

		@Override
		protected void actionPerformedImpl(ActionEvent event) {
			insertNode(createPageBreakFragment(), "Page Break Inserted");
		}

		/**
		 * Builds a fragment of the page break div followed by a copy of the caret's block made by
		 * cloneParagraph; without a document it returns null.
		 */
		private Node createPageBreakFragment() {
			final Document	document	= getDocument();

			if (document != null) {
				final XMLEditorKit	editorKit	= getEditorKit();

				final DocumentFragment	fragment	= editorKit.createDocumentFragment();
				final Element			div			= editorKit.createElement(document.getDocumentElement(), "div");
				// The div gets PAGE_BREAK_STYLE as its inline style.
				div.setAttribute("style", XHTMLEditorKitExt.PAGE_BREAK_STYLE);
				fragment.appendChild(div);
				fragment.appendChild(
					editorKit.cloneParagraph(
						getCaret().getDotBlock(),
						null,
						false,
						true
					)
				);
				return fragment;
			}
			return null;
		}

	}

	/**
	 * Shows the insert character dialog.
	 */
	private class InsertSpecialCharAction
	extends InsertionAction {

		public InsertSpecialCharAction(String id, XMLEditorKit xmlEditorKit, String presentationName) {
      super(id, true, xmlEditorKit, presentationName);
    }

		@Override
		protected void actionPerformedImpl(ActionEvent event) {
			// Built on first use and reused for every later call.
			if (XHTMLEditorKitExt.this.insertCharacterDialog == null) {
				XHTMLEditorKitExt.this.insertCharacterDialog							= new SpecialCharacterDialog(
					XHTMLEditorKitExt.this.editor,
					null
				);
			}

			XHTMLEditorKitExt.this.insertCharacterDialog.setVisible(true);
		}

	}

	private class InsertWebdavHyperlinkAction
	extends ReferenceModule.InsertHyperlinkAction {

		private static final String				GET_WEBDAV_HYPERLINK					= "get-webdav-hyperlink";

		public InsertWebdavHyperlinkAction(
			String id,
			boolean enabled,
			XMLEditorKit xmlEditorKit,
			String presentationName
		) {
			super(id, enabled, xmlEditorKit, presentationName);
		}

		@Override
		protected void actionPerformedImpl(ActionEvent actionEvent) {

			// Asks the repository manager for a URL; an empty answer inserts nothing, otherwise a
			// link with href as its only attribute is inserted.
			final String hyperlink = XHTMLEditorKitExt.this.editor.getRepositoryManager().requestUrl(GET_WEBDAV_HYPERLINK, false);

			if (!StringToolkit.isEmpty(hyperlink)) {
				final Map myMap = new HashMap();
				myMap.put("href", hyperlink);
				insertHyperLink(new JSONObject(myMap));
			}
		}


		/**
		 * Enabled only while the repository manager offers the get-webdav-hyperlink request and
		 * the base conditions hold.
		 */
		@Override
		public boolean getEnabledState() {

			return
				XHTMLEditorKitExt.this.editor.getRepositoryManager().isRequestAvailable(GET_WEBDAV_HYPERLINK)
					&&
				super.getEnabledState();
		}
	}

	private class InsertWebdavImageAction
	extends DefaultXMLAction {

		private static final String				GET_WEBDAV_IMAGE						= "get-webdav-image";

		public InsertWebdavImageAction(
			String id,
			boolean enabled,
			XMLEditorKit xmlEditorKit,
			String presentationName
		) {
			super(id, enabled, xmlEditorKit, presentationName, 39);
		}

		@Override
		protected void actionPerformedImpl(ActionEvent actionEvent) {
			// The URL goes into an img tag that is pasted as text/html, so it is imported like any
			// pasted HTML.
			final String hyperlink = XHTMLEditorKitExt.this.editor.getRepositoryManager().requestUrl(GET_WEBDAV_IMAGE, true);

			if (!StringToolkit.isEmpty(hyperlink)) {
	    		XHTMLEditorKitExt.this.editor.getXMLComponent().pasteString("<img src=\"" + hyperlink + "\" />", "text/html");
			}
		}


		/**
		 * Enabled only while the repository manager offers the get-webdav-image request and the
		 * base conditions hold.
		 */
		@Override
		public boolean getEnabledState() {

			return
				XHTMLEditorKitExt.this.editor.getRepositoryManager().isRequestAvailable(GET_WEBDAV_IMAGE)
					&&
				super.getEnabledState();
		}
	}

	/**
	 * Kit action that calls a page script function. The function name is the position path joined
	 * to the method name; the enabled state comes from the element filter and, when the filter
	 * lists crossreference, from a requirement on the reference toolkit. init registers the
	 * listeners and close removes them.
	 */
	public class JavaScriptAction
  extends DefaultXMLAction {

	    private class JavaScriptEnabledStateListener implements PropertyChangeListener {
	      @Override
	      public void propertyChange(PropertyChangeEvent e) {
	        setEnabled(getEnabledState());
	      }
	    }

	    private class JavaScriptListDataEnabledListener implements ListDataListener {
	      @Override
	      public void contentsChanged(ListDataEvent e) {
	        handleChange();
	      }

	      @Override
	      public void intervalAdded(ListDataEvent e) {
	        handleChange();
	      }

	      @Override
	      public void intervalRemoved(ListDataEvent e) {
	        handleChange();
	      }

	      private void handleChange() {
	        setEnabled(getEnabledState());
	      }
	    }

	    private XMLEditorKit				xmlEditorKit;

	    private JavaScriptEnabledStateListener										tableListener;
	    private JavaScriptEnabledStateListener										containerListener;
	    private JavaScriptEnabledStateListener										inlineListener;
	    private JavaScriptEnabledStateListener										blockListener;
	    private JavaScriptListDataEnabledListener										commentListListener;

	    private Editor editor;
	    private String							actionName;
	    private JSONArray							enabledElements;
	    private BeanProperty					crossRefRequirement								= null;
	    private String 							functionName;
	    private String 							qualifiedFunctionName;

	    /**
	     * Example: position editorApi and method save give editorApi.save; an empty position gives
	     * save alone.
	     */
	    private JavaScriptAction(
	    	Editor editor,
		    String id,
		    String position,
		    String enabledIn,
		    String methodName,
		    boolean enabled,
		    XMLEditorKit xmlEditorKit,
		    String presentationName,
		    int mode
	    ) {
	      super(id, enabled, xmlEditorKit, presentationName, mode);
	      this.editor = editor;
	  		this.actionName = id;
	  		this.qualifiedFunctionName = position;
		  	this.xmlEditorKit						= xmlEditorKit;

		  	this.functionName = methodName;

		  	try {
		  		this.enabledElements = new JSONArray(enabledIn);
		  	} catch (JSONException e) {
		  		e.printStackTrace();
		  	}

		  	// the position is the object path the function is called on
		  	if (!this.qualifiedFunctionName.equals("") && !(this.qualifiedFunctionName.equals(null))) this.qualifiedFunctionName += ".";
		  	this.qualifiedFunctionName += this.functionName;
	    }

	    @Override
	    protected void actionPerformedImpl(ActionEvent actionEvent) {
    			// Calls the function with a null argument list.
    			this.editor.getJavaScriptManager().performJavaScriptCall(this.qualifiedFunctionName, null);
	    }

	    /**
	     * Removes everything init added from the same toolkits and drops the references; the
	     * editor and filter are cleared too, so the action cannot be used afterwards.
	     */
	    public void close() {
	      getTableToolkit().removePropertyChangeListener(getCurrentTablesKey(), tableListener);
	      getCommentToolkit().getCurrentCommentList().removeListDataListener(commentListListener);
	      getContainerToolkit().removePropertyChangeListener(getCurrentContainersKey(), containerListener);
	      getInlineToolkit().removePropertyChangeListener(getConfigKey(), inlineListener);
	      getBlockToolkit().removePropertyChangeListener(getCurrentParagraphsKey(), blockListener);
	      for (int i=0;i<this.enabledElements.length();i++) {
	      	try {
						if (this.enabledElements.get(i).equals("crossreference") && this.crossRefRequirement != null) {
							removeEnabledStateRequirement(this.crossRefRequirement);
							this.crossRefRequirement                         = null;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
	      }
	      tableListener = null;
	      commentListListener = null;
	      containerListener = null;
	      inlineListener = null;
	      blockListener = null;
	      this.editor = null;
	      this.enabledElements = null;
	      this.xmlEditorKit = null;
	    }

	    protected boolean isEnabledFor(JSONArray enabledFor) {
	      return getElementEnabledState(enabledFor, xmlEditorKit);
	    }

	    protected String getCurrentParagraphsKey() {
	      return "currentParagraphs";
	    }

	    protected String getCurrentContainersKey() {
	      return "currentContainers";
	    }

	    @Override
	    public boolean getEnabledState() {
	    	// compare-documents-dialog also needs getVersioTrackModule of the main panel to be
	    	// non-null.
	    	if (this.actionName.equals("compare-documents-dialog")) {
	    		return
	    				this.editor.getMainPanel().getVersioTrackModule() != null &&
	    				this.isEnabledFor(this.enabledElements) &&
	    				super.getEnabledState();
	    	}
	    	return this.isEnabledFor(this.enabledElements) && super.getEnabledState();
	    }

	    protected String getConfigKey() {
	      return "config";
	    }

	    protected String getCurrentTablesKey() {
	      return "currentTables";
	    }

      @Override
      public void init() {
	      super.init();
	      tableListener = new JavaScriptEnabledStateListener();
	      getTableToolkit().addPropertyChangeListener(getCurrentTablesKey(), tableListener);
	      commentListListener = new JavaScriptListDataEnabledListener();
	      getCommentToolkit().getCurrentCommentList().addListDataListener(commentListListener);
	      containerListener = new JavaScriptEnabledStateListener();
	      getContainerToolkit().addPropertyChangeListener(getCurrentContainersKey(), containerListener);
	      inlineListener = new JavaScriptEnabledStateListener();
	      getInlineToolkit().addPropertyChangeListener(getConfigKey(), inlineListener);
	      blockListener = new JavaScriptEnabledStateListener();
	      getBlockToolkit().addPropertyChangeListener(getCurrentParagraphsKey(), blockListener);

	      for (int i=0;i<this.enabledElements.length();i++) {				// activate the listener only if this element is in the list of "enabledElements"
	      	try {
						if (this.enabledElements.get(i).equals("crossreference") && this.crossRefRequirement == null) {
								// The cross reference requirement is added at most once, tracked
								// by the field, and only for a crossreference entry; close removes
								// it again.
								this.crossRefRequirement = new BeanProperty(getEditorKit().getReferenceToolkit(), "hasCurrentCrossRefAnchor");
									addEnabledStateRequirement(this.crossRefRequirement);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
	      }

	    }

	    @Override
	    public void setEnabled(boolean enable) {
	    	super.setEnabled(enable);
	    }
	  }

	/**
	 * Builds a JavaScriptAction that starts disabled. Its presentation name is the localized title
	 * from the action config entry under the id, and its mode starts at 7 plus one requirement
	 * flag chosen as in createCustomJavaAction. An id without a config entry leaves action null,
	 * and the title lookup throws.
	 */
	public JavaScriptAction createJavaScriptAction(
		String id,
		String position,
		String enabledIn,
		String methodName,
		String requirement
	) {
    this.editor.getLogger().finer("Creating action " + id + " at location " + position + ", enabled in " + enabledIn + " require: " + requirement);
		JSONObject action = this.editor.getEditorConfiguration().getActionConfig().optJSONObject(id);
		String presentationName = this.editor.getLocaleCodeFromString(action.optString("title"));
		int mode = 7;
		if (requirement.equals("SELECTION_ONLY")) {
			mode |= DefaultXMLAction.REQUIRES_SELECTION_ONLY;
		} else if (requirement.equals("CARET_ONLY")) {
			mode |= DefaultXMLAction.REQUIRES_CARET_ONLY;
		} else {
			mode |= DefaultXMLAction.REQUIRES_CARET_OR_SELECTION;
		}
		return new JavaScriptAction(
				this.editor,
				id,
				position,
				enabledIn,
				methodName,
				false,
				this,
				presentationName,
				mode
		);
	}

	/**
	 * Opens the list properties dialog for the list around the caret when its element name is
	 * among the list config's root elements. Before that it refreshes the cached ordered list
	 * rules from the document's style element.
	 */
	private class ListPropertiesAction
	extends DefaultXMLAction {

		/**
		 * Root node the rules were last gathered for; the rules are gathered again only when the
		 * root changes.
		 */
		private Node														lastRootNode;
		private HashMap											listStyleRules;

		public ListPropertiesAction(String id, XHTMLEditorKit xmlEditorKit, String presentationName) {
			super(id, true, xmlEditorKit, presentationName, 39);
		}

		@Override
		protected void actionPerformedImpl(ActionEvent actionEvent) {
			try {
				final ListToolkit							listToolkit									= getListToolkit();
				Node										listItem									= listToolkit.getListItemForCaret(
																												1
																											);

				if (listItem != null) {

					final Node				list										= listToolkit.getListForListItem(listItem);
					if (list != null) {

						final String			listTag							= list.getNodeName();
						final ListConfig							config							=
							getEditorKit().getListConfig();

						if (config != null) {

							final String[]	supportedListTags = config.getListRootElements();

							// The loop ORs a match over all supported tags; for example ol against
							// ol and ul gives true.
							boolean supported						= false;
							for (int i = 0; i < supportedListTags.length; i++) {

								supported							=
										(supported) || (listTag.equals(supportedListTags[i]));
							}
							// The refresh runs even when the list type turns out unsupported, as
							// long as a list config exists.
							refreshListStyles(getDocument(), getEditorKit().getDocumentRoot());
							if (supported) {
								new ListPropertiesDialog(getEditorKit()).setVisible(true);
							}
						}
					}
				}
			}

			catch (Exception e) {
				e.printStackTrace();
			}
	  	}

		/**
		 * Parses a style sheet and collects all ordered list CSS rules.
		 *
		 * @param styleSheet The style sheet to parse
		 * @return The collected rules, or null if there are none
		 */
		private Map collectOrderedListRules(
			CSSStyleSheetImpl styleSheet
		) {
			// identifier matches the first run without whitespace, > or +; idAndClasses accepts
			// only text without =, : or #.
			final Pattern				identifier							= Pattern.compile("[^\\s>+]+");
			final Pattern						idAndClasses						= Pattern.compile("[^=:#]+");

			Map									rules								= new LinkedHashMap();
			final CSSRuleList				nodeList							= styleSheet.getCssRules();
			final int									rulesCount							= nodeList.getLength();

			for (int i = 0; i < rulesCount; i++) {
				if (nodeList.item(i) instanceof CSSStyleRuleImpl) {
					final CSSStyleRuleImpl				styleRule							= (CSSStyleRuleImpl)nodeList.item(i);
					final SelectorList				selectors							= styleRule.getSelectorList();

					for (int j = 0; j < selectors.getLength(); j++) {
						final String			selector							=
											selectors.item(j).toString().trim();

						// Example: ol.steps li yields list id steps. ol.steps > li:before is
						// dropped, since the first run ends at steps, the selector is longer and
						// ends with li:before. ol.steps:hover yields steps:hover, which
						// idAndClasses rejects for its colon.
						if (selector.startsWith("ol.")) {

							final Matcher						matcher 							= identifier.matcher(selector);
							if (
								(matcher.find())
									&&
								("ol.".length() < matcher.end())
									&&
								(
									(selector.length() == matcher.end())
										||
									(selector.endsWith("ol"))
										||
									(!selector.endsWith("li:before"))
								)
							){

								String								listId								=
													selector.substring(
														"ol.".length(),
														matcher.end()
													);

								if (idAndClasses.matcher(listId).matches()) {

									// Rules are grouped per list id in first-seen order, since the
									// map is a LinkedHashMap; a rule with several matching
									// selectors is added once per selector.
									Object				list								= rules.get(listId);
									if (list == null) {

										list = new ArrayList();
										rules.put(listId, list);
									}

									((ArrayList)list).add(styleRule);
								}
							}
						}
					}
				}
			}

			// An empty result becomes null, which findStyleElementSheet treats as no rules.
			if (rules.isEmpty()) {
				rules									= null;
			}

			return rules;
		}

		/**
		 * Find the style element that contains the ol styles
		 * @param document
		 * @param rootNode
		 */
		private void refreshListStyles(
				PSVIDocumentImplExt document,
				Node rootNode
			) {
			final CSSStyleSheetListImpl			styleSheets			= ((CSSStyleSheetListImpl)document.getStyleSheets());
			if (lastRootNode == null || lastRootNode != rootNode) {
				listStyleRules = new HashMap();
				lastRootNode = rootNode;
				findStyleElementSheet(document, styleSheets);
			}
		}

		/**
		 * Looks through the document's sheets in order and uses only the first one owned by a
		 * style element of this document. The search stops there even when that sheet holds no
		 * ordered list rules, leaving the fresh empty map in place.
		 */
		private void findStyleElementSheet(
				PSVIDocumentImplExt document,
				CSSStyleSheetListImpl styleSheets
			){
			CSSStyleSheetImpl styleSheet			= null;
				for (int s = 0; s < styleSheets.getLength(); s++) {
				styleSheet = (CSSStyleSheetImpl)styleSheets.item(s);
				Node ownerNode=styleSheet.getOwnerNode();
				if (ownerNode!=null && ownerNode.getNodeType()==Node.ELEMENT_NODE && ownerNode.getNodeName().equals("style") && ownerNode.getOwnerDocument()==document) {
					Map rules = collectOrderedListRules(styleSheet);
					if (null != rules) {
						listStyleRules = new HashMap(rules);
					}
					break;
				}
			}
		}
	}


	/**
	 * Opens a document from a file chosen in an open dialog. The chooser is made once, limited to
	 * files and the document filter, and starts in the directory stored under openfiledialog in
	 * the user preferences, if present and valid.
	 */
	private class LoadDocumentDialogJS extends DefaultXMLAction {
		private Editor editor;

		public LoadDocumentDialogJS(
			Editor editor,
			String id,
			boolean enabled,
			XMLEditorKit xmlEditorKit,
			String presentationName
		) {
			super(id, enabled, xmlEditorKit, presentationName, 3);

			this.editor							= editor;
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {

			if (XHTMLEditorKitExt.this.loadDocumentFileChooser == null) {

				XHTMLEditorKitExt.this.loadDocumentFileChooser									= new JFileChooser();
				XHTMLEditorKitExt.this.loadDocumentFileChooser.setDialogTitle(this.editor.getLocaleCodeFromString("L_OPEN_DIALOG"));
				XHTMLEditorKitExt.this.loadDocumentFileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
				XHTMLEditorKitExt.this.loadDocumentFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				XHTMLEditorKitExt.this.loadDocumentFileChooser.setFileFilter(new FileFilters(this.editor).getDocumentFileFilter());
				XHTMLEditorKitExt.this.loadDocumentFileChooser.setLocation(this.editor.getLocation());
				// A stored directory that cannot be turned into a file is ignored and the chooser
				// keeps its default.
				if (this.editor.getUserPreferences() != null && this.editor.getUserPreferences().has("openfiledialog")) {
		  		try {
	  				XHTMLEditorKitExt.this.loadDocumentFileChooser.setCurrentDirectory(new File(new URI(this.editor.getUserPreferences().getString("openfiledialog"))));
	  			} catch (Exception e) {
	  			}
				}
			}

			// Cancel or an error in the dialog ends the action without loading.
			if (XHTMLEditorKitExt.this.loadDocumentFileChooser.showOpenDialog(this.editor.getMainPanel()) != JFileChooser.APPROVE_OPTION) {
				return;
			}

			// We have the File - Object the user wants to open
			final File	file									= XHTMLEditorKitExt.this.loadDocumentFileChooser.getSelectedFile();
			if (XHTMLEditorKitExt.this.loadDocumentFileChooser.getSelectedFile() != null) {
				try {
					// The file is loaded through its file URL; its parent directory is then stored
					// as the openfiledialog preference, which OpenFileDialogJS also reads.
					this.editor.getDocumentManager().loadDocumentFromURL(file.toURI().toURL().toString());
					this.editor.setUserPreferences("{\"openfiledialog\":\"" + file.getParentFile().toURI().toString() + "\"}"); // Remember user preference
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
			}

	  	}
	}

	private class NewDocumentAction extends DefaultXMLAction {
		public NewDocumentAction(
				String id,
		    boolean enabled,
		    XMLEditorKit xmlEditorKit,
		    String presentationName
		) {
	    super(id, enabled, xmlEditorKit, presentationName, REQUIRES_ENABLED);
	  }

	  /**
	   * Asks with localized Yes and No buttons, No preselected. With an options array the result
	   * is the index of the pressed button, so index 0 matches YES_OPTION and creates a new
	   * document; No or closing the dialog does nothing.
	   */
	  @Override
	  public void actionPerformed(ActionEvent e) {
	  	Object[] choices = new Object[] {
          XHTMLEditorKitExt.this.editor.getLocaleCodeFromString("L_YES_BUTTON"),
          XHTMLEditorKitExt.this.editor.getLocaleCodeFromString("L_NO_BUTTON")
          };
      switch (JOptionPane.showOptionDialog(
			        	XHTMLEditorKitExt.this.editor.getMainPanel(),
			        	XHTMLEditorKitExt.this.editor.getLocaleCodeFromString("L_NEW_DOCUMENT_DIALOG_PROMPT_TEXT"),
			        	"Sample Editor",
			        	JOptionPane.YES_NO_OPTION,
			        	JOptionPane.WARNING_MESSAGE,
			        	null,
			        	choices,
			        	choices[1]
      		)
      ) {
        case JOptionPane.YES_OPTION:
        	XHTMLEditorKitExt.this.editor.getDocumentManager().newDocument();
          break;
        default:
          break;
      }
    }
	}

	/**
	 * Lets the user choose a file and either passes it to page script or loads it as the document,
	 * depending on the action command.
	 */
	private class OpenFileDialogJS extends DefaultXMLAction {
		private Editor editor;

		public OpenFileDialogJS(
			Editor editor,
			String id,
			boolean enabled,
			XMLEditorKit xmlEditorKit,
			String presentationName
		) {
			super(id, enabled, xmlEditorKit, presentationName, 3);

			this.editor							= editor;
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			// The command is a JSON array of object name and optional file type; an empty or
			// invalid command leaves both empty. Example: ["logo","image"] asks for an image for
			// the object logo.
			String actionCommand = actionEvent.getActionCommand();
			String fileType = "";
			String objectName = "";
			if (actionCommand != null && !actionCommand.equals("")) {
				try {
					JSONArray tmp = new JSONArray(actionCommand);
					objectName = tmp.getString(0);
					if (tmp.length() > 1) {
						fileType = tmp.getString(1);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			
			// The filter comes from the file type of the call that creates the chooser: image,
			// document and object each pick one filter, any other type none. Later calls reuse the
			// chooser as it is.
			if (XHTMLEditorKitExt.this.openFileFileChooser == null) {

				XHTMLEditorKitExt.this.openFileFileChooser									= new JFileChooser();
				XHTMLEditorKitExt.this.openFileFileChooser.setDialogTitle(this.editor.getLocaleCodeFromString("L_OPEN_DIALOG"));
				XHTMLEditorKitExt.this.openFileFileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
				XHTMLEditorKitExt.this.openFileFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				if (fileType.equals("image")) {
					XHTMLEditorKitExt.this.openFileFileChooser.setFileFilter(new FileFilters(this.editor).getImageFileFilter());
				} if (fileType.equals("document")) {
					XHTMLEditorKitExt.this.openFileFileChooser.setFileFilter(new FileFilters(this.editor).getDocumentFileFilter());
				} if (fileType.equals("object")) {
					XHTMLEditorKitExt.this.openFileFileChooser.setFileFilter(new FileFilters(this.editor).getMediaFileFilter());
				}
				XHTMLEditorKitExt.this.openFileFileChooser.setLocation(this.editor.getLocation());
				if (this.editor.getUserPreferences() != null && this.editor.getUserPreferences().has("openfiledialog")) {
		  		try {
	  				XHTMLEditorKitExt.this.openFileFileChooser.setCurrentDirectory(new File(new URI(this.editor.getUserPreferences().getString("openfiledialog"))));
	  			} catch (Exception e) {
	  			}
				}
			}

			if (XHTMLEditorKitExt.this.openFileFileChooser.showOpenDialog(this.editor.getMainPanel()) != JFileChooser.APPROVE_OPTION) {
				return;
			}

			// We have the File - Object the user wants to open
			final File	file									= XHTMLEditorKitExt.this.openFileFileChooser.getSelectedFile();
			if (XHTMLEditorKitExt.this.openFileFileChooser.getSelectedFile() != null) {
				// Any object name other than the string null, the empty name included, takes the
				// script path: updateFileChooserInput of the editor's JS object gets the name and
				// the file URL. Only the name null loads the file as the document.
				if (objectName != null && !objectName.equals("null")) {

	    		JSONArray input = new JSONArray();
	    		input.put(objectName);
	    		try {
						input.put(file.toURI().toURL().toString());
						// If the URL cannot be made, the array holds only the name and the script
						// is still called.
						this.editor.setUserPreferences("{\"openfiledialog\":\"" + file.getParentFile().toURI().toString() + "\"}"); // Remember user preference

					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
	    		this.editor.getJavaScriptManager().performJavaScriptCall(this.editor.getJSObjectName()+".updateFileChooserInput", input);
				} else {
					try {
						this.editor.getDocumentManager().loadDocumentFromURL(file.toURI().toURL().toString());
						this.editor.setUserPreferences("{\"openfiledialog\":\"" + file.getParentFile().toURI().toString() + "\"}"); // Remember user preference
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}
				}
			}

	  	}
	}

	private class PasteSpecialAction
	extends DefaultXMLAction {

		public PasteSpecialAction(String id, XMLEditorKit xmlEditorKit, String presentationName) {
			super(id, true, xmlEditorKit, presentationName, 39);
			setAccelerator(
				SwingToolkit.getKeyStroke(KeyEvent.VK_V, true, true, false)
			);
		}

		/**
		 * Pastes with SHOW_DIALOG_PROPERTY set, which makes the PasteSpecialImportHandler of this
		 * kit show the dialog. Nothing happens while the action is disabled or without a
		 * component.
		 */
		@Override
		protected void actionPerformedImpl(ActionEvent event) {
			try {
				if (isEnabled()) {
					final JXMLComponent							xmlComponent								= getComponent();

					if (xmlComponent != null) {

						final HashMap							importParams								= new HashMap();
						importParams.put(
							PasteSpecialImportHandler.SHOW_DIALOG_PROPERTY,
							Boolean.valueOf(true)
						);

						xmlComponent.paste(importParams);
					}
				}
			}

			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class SaveDocumentAsDialogJS
	extends DefaultXMLAction {

		private Editor editor;

		private SaveDocumentAsDialogJS(
			Editor editor,
			String id,
			boolean enabled,
			XMLEditorKit xmlEditorKit,
			String presentationName
		) {

			super(id, enabled, xmlEditorKit, presentationName, 3);

			this.editor							= editor;
		}

		/**
		 * Before saving, file: images are turned into data URIs when that action is enabled, so
		 * the saved file holds them inline; any failure is shown in an error dialog.
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			final File					file					= chooseSaveFile(null);
			if (file != null) {
				try {

					if (getAction(XHTMLEditorKitExt.CONVERT_IMAGE_TO_DATA_URI).isEnabled()) {
						invokeAction(XHTMLEditorKitExt.CONVERT_IMAGE_TO_DATA_URI);
					}

					this.editor.getDocumentManager().saveDocument(file);
				}

				catch (Exception e) {
					this.editor.getMainPanel().showErrorDialog(
						e,
						"Could not load document!"
					);
				}
			}
		}

		/**
		 * Shows the save chooser, made once with the markup filter, the accept-all filter and the
		 * stored savedocumentasdialog directory. It returns null on cancel and stores the parent
		 * directory of a chosen file.
		 */
		private File chooseSaveFile(URL saveUrl) {

			if (XHTMLEditorKitExt.this.saveDocumentFileChooser == null) {

				XHTMLEditorKitExt.this.saveDocumentFileChooser									= new JFileChooser();

				XHTMLEditorKitExt.this.saveDocumentFileChooser.setDialogTitle(
					this.editor.getLocaleCodeFromString("L_SAVE_DOCUMENT_AS_DIALOG")
				);

				XHTMLEditorKitExt.this.saveDocumentFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
				XHTMLEditorKitExt.this.saveDocumentFileChooser.setAcceptAllFileFilterUsed(true);
				XHTMLEditorKitExt.this.saveDocumentFileChooser.setFileFilter(
					new FileNameExtensionFilter(
						new String[] { "xml", "xhtml", "html", "htm"},
						"Markup Files (*.xml;*.xhtml;*html;*.htm)"
					)
				);

				if (
					(this.editor.getUserPreferences() != null)
						&&
					this.editor.getUserPreferences().has("savedocumentasdialog")
				) {

					try {
		  			XHTMLEditorKitExt.this.saveDocumentFileChooser.setCurrentDirectory(new File(new URI(this.editor.getUserPreferences().getString("savedocumentasdialog"))));
		  		}

					catch (Exception e) {}
				}
			}


			// The dialog is shown without a parent component.
			if (XHTMLEditorKitExt.this.saveDocumentFileChooser.showSaveDialog(	null ) != JFileChooser.APPROVE_OPTION) {
				return null;
			}

			final File						file									=
					XHTMLEditorKitExt.this.saveDocumentFileChooser.getSelectedFile();

			if ( file != null ) {
				this.editor.setUserPreferences("{\"savedocumentasdialog\":\"" + file.getParentFile().toURI().toString() + "\"}"); // Remember user preference
			}

			return file;
		}
	}

	private class SetSourceViewFontSizeAction extends DefaultXMLAction {

		/**
		 * The size string doubles as the action command, so the event carries it, for example 14
		 * for source-view-font-size-14.
		 */
		public SetSourceViewFontSizeAction(String id, boolean enabled, XHTMLEditorKit xmlEditorKit, String presentationName, String fontSize) {
			super(id, enabled, xmlEditorKit, presentationName, 0);
			setActionCommandKey(fontSize);
		}

		/**
		 * Acts like a radio group: every size action is deselected and this one selected, the size
		 * becomes the string state of SOURCE_VIEW_FONT_SIZE, and the source view font keeps its
		 * family in plain style at the new size.
		 */
		@Override
		protected void actionPerformedImpl(ActionEvent event) {

	  	XHTMLEditorKitExt.this.getAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_8).setSelectedState(false);
	  	XHTMLEditorKitExt.this.getAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_9).setSelectedState(false);
	  	XHTMLEditorKitExt.this.getAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_10).setSelectedState(false);
	  	XHTMLEditorKitExt.this.getAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_11).setSelectedState(false);
	  	XHTMLEditorKitExt.this.getAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_12).setSelectedState(false);
	  	XHTMLEditorKitExt.this.getAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_14).setSelectedState(false);
	  	XHTMLEditorKitExt.this.getAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_16).setSelectedState(false);
	  	XHTMLEditorKitExt.this.getAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_18).setSelectedState(false);
	  	XHTMLEditorKitExt.this.getAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_20).setSelectedState(false);
	  	XHTMLEditorKitExt.this.getAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_22).setSelectedState(false);
	  	XHTMLEditorKitExt.this.getAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_24).setSelectedState(false);
	  	XHTMLEditorKitExt.this.getAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_26).setSelectedState(false);
	  	XHTMLEditorKitExt.this.getAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_28).setSelectedState(false);
	  	XHTMLEditorKitExt.this.getAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_36).setSelectedState(false);
	  	XHTMLEditorKitExt.this.getAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_48).setSelectedState(false);
	  	XHTMLEditorKitExt.this.getAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE_72).setSelectedState(false);

	  	XHTMLEditorKitExt.this.getAction(getId()).setSelectedState(true);

	  	Font fnt = XHTMLEditorKitExt.this.editor.getMainPanel().getSourceView().getFont();
	  	String fontSize = event.getActionCommand();
	  	XHTMLEditorKitExt.this.getAction(XHTMLEditorKitExt.SOURCE_VIEW_FONT_SIZE).setStringState(fontSize);

	  	XHTMLEditorKitExt.this.editor.getMainPanel().getSourceView().setFont(new Font(fnt.getFamily(), Font.PLAIN, Integer.parseInt(fontSize)));
	  }
	}

	private class SourceViewFontFamilyAction
	extends DefaultXMLAction {

		public SourceViewFontFamilyAction(
			Editor editor,
			String id,
			boolean enabled,
			XMLEditorKit xmlEditorKit,
			String presentationName,
			int blockMode
		) {
			super(id, enabled, xmlEditorKit, presentationName, blockMode);
		}

		/**
		 * The command is the family name; it becomes this action's string state, and the source
		 * view font keeps its size and is set to plain style.
		 */
		@Override
		protected void actionPerformedImpl(ActionEvent event) {

			setStringState(event.getActionCommand());

		  	Font fnt = XHTMLEditorKitExt.this.editor.getMainPanel().getSourceView().getFont();
		  	String fontFamily = event.getActionCommand();
		  	XHTMLEditorKitExt.this.editor.getMainPanel().getSourceView().setFont(new Font(fontFamily, Font.PLAIN, fnt.getSize()));
		}
	}

	private class SourceViewFontSizeAction extends DefaultXMLAction {

		public SourceViewFontSizeAction(String id, boolean enabled, XHTMLEditorKit xmlEditorKit, String presentationName) {
			super(id, enabled, xmlEditorKit, presentationName, 0);
		}

		/**
		 * Sets the size from a numeric command, keeping the family; a non-number throws
		 * NumberFormatException, and the size items' selection is not changed.
		 */
		@Override
		protected void actionPerformedImpl(ActionEvent event) {

	  	Font fnt = XHTMLEditorKitExt.this.editor.getMainPanel().getSourceView().getFont();
	  	String fontSize = event.getActionCommand();
	  	XHTMLEditorKitExt.this.editor.getMainPanel().getSourceView().setFont(new Font(fnt.getFamily(), Font.PLAIN, Integer.parseInt(fontSize)));
	  }
	}

	/**
	 * Opens the spell check dialog, built on first use and dropped when the document is released,
	 * so the next use after a release builds a new one.
	 */
	private class SpellCheckerDialogAction
	extends DefaultXMLAction {

		private SpellCheckerDialog spellCheckerDialog						= null;

		public SpellCheckerDialogAction(
			String id,
			String presentationName
		) {

			super(
				id,
				true,
				XHTMLEditorKitExt.this,
				presentationName,
				39
			);
		}

		@Override
		protected void actionPerformedImpl(ActionEvent event) {
			try {
				if (this.spellCheckerDialog == null) {
					this.spellCheckerDialog						=
							new SpellCheckerDialog(
								XHTMLEditorKitExt.this.editor,
								XHTMLEditorKitExt.this
							);
				}

				this.spellCheckerDialog.setVisible(true);
			}

			catch (Exception e) {

				e.printStackTrace();
			}
		}

		private boolean isSpellCheckAvailable() {

			JXMLComponent										component							= getComponent();
			if (component != null) {

				return component.getSpellCheckEngine() != null;
			}

			return false;
		}

		@Override
		protected void releaseDocument() {
			super.releaseDocument();

			this.spellCheckerDialog								= null;
		}

		/**
		 * Enabling succeeds only when the component has a spell check engine; otherwise the action
		 * is disabled whatever is asked.
		 */
		@Override
		public void setEnabled(boolean enabled) {
			if (enabled && isSpellCheckAvailable()) {
				super.setEnabled(enabled);
			}
			else {
				super.setEnabled(false);
			}
		}
	}

	private class ThesaurusDialogAction
	extends DefaultXMLAction {

		public ThesaurusDialogAction(
			String id,
			String presentationName
		) {

			super(
				id,
				true,
				XHTMLEditorKitExt.this,
				presentationName,
				39
			);
		}

		@Override
		protected void actionPerformedImpl(ActionEvent event) {
			// Looks up the word in the selection or at the caret, reading from the view text of
			// the component.
			final ViewCharSequence charSequence = XHTMLEditorKitExt.this.editor.getXMLComponent().getViewCharSequence();

			lookUpCurrentWord(charSequence, XHTMLEditorKitExt.this.editor.getXMLComponent().getThesaurusHandler().getThesaurus());
		}
		
		/**
	   * Looks up the selected text, or the word at the caret, in the thesaurus dialog.
	   *
	   * @param charSequence The char sequence of the document view.
	   * @param thesaurus The thesaurus whose caret is used
	   */
	  protected void lookUpCurrentWord(ViewCharSequence charSequence, Thesaurus thesaurus)
	  {
	    Caret caret = thesaurus.getEditorKit().getCaret();
	    String word = null;
	    if(caret != null && caret.hasSelection())
	    {
	      BoundaryContainer selection = caret.getSelection();
	      if(selection != null)
	      {

	        // The selection's start and end points are mapped to view indices, and the text
	        // between them is taken with its whitespace cleaned.
	        word = StringToolkit.cleanWhitespaces(
	          charSequence.subSequence(
	            charSequence.
	              getFirstIndexForBoundaryPoint(selection.getStartBoundaryPoint()),
	            charSequence.
	              getFirstIndexForBoundaryPoint(selection.getEndBoundaryPoint())
	          ).toString(),
	          true
	        );

	      }
	    }
	    else
	    {
	      // Without a selection, the word around the caret is found with a word break iterator
	      // from the word start index of the caret's dot; if no span is found the word stays null.
	      Span span = StringToolkit.getCurrentWord(
	        charSequence,
	        ((AbstractViewCharSequence)thesaurus.getViewCharSequence())
	          .getTools()
	          .getWordStartIndex(
	            XHTMLEditorKitExt.this.editor.getXMLComponent().getCaret().getDot()),
	            BreakIteratorFactory.getWordInstance()
	        );

	      if(span != null)
	      {
	        word = charSequence.subSequence(
	          span.index,
	          span.getEnd()
	        ).toString();

	      }
	    }
    	try {
	        // The dialog is built once with the first word and is then asked to look up each new
	        // word before it is shown.
	        if (XHTMLEditorKitExt.this.thesaurusDialog == null) {
	        	XHTMLEditorKitExt.this.thesaurusDialog												=
							new ThesaurusDialog(
									XHTMLEditorKitExt.this.editor,
									(Frame) XHTMLEditorKitExt.this.editor.getWindow(),
									word
							);
	        }

	        XHTMLEditorKitExt.this.thesaurusDialog.lookUp(word);

	        XHTMLEditorKitExt.this.thesaurusDialog.setVisible(true);
	    }

	    catch (Exception e) {
	        e.printStackTrace();
	    }
	  }

		/**
		 * Dropping the dialog with the document makes the next lookup build a new one.
		 */
		@Override
		protected void releaseDocument() {
			super.releaseDocument();

			XHTMLEditorKitExt.this.thesaurusDialog								= null;
		}
	}

	public static class ClearFormattingActionExt
	extends FormatToolkit.ClearFormattingAction {

		public ClearFormattingActionExt(String id, boolean enabled, XMLEditorKit xmlEditorKit, String presentationName) {
			super(id, enabled, xmlEditorKit, presentationName);
		}

		/**
		 * Clearing rules: anything no rule names is retained by default. The style attribute is
		 * named for every element, seven inline elements by name, and per element kind the
		 * presentational attributes, such as align on paragraphs, border and cellpadding on
		 * tables, or width and height on inline elements.
		 */
		@Override
		protected FormatRuleList createFormatRuleList() {
			FormatRuleList list = new FormatRuleList();
			list.setDefaultMode(FormatRuleList.MODE_RETAIN);
			list.addRule(FormatRule.forAttribute("style"));
			list.addInlineRule(FormatRule.forName("b"));
			list.addInlineRule(FormatRule.forName("i"));
			list.addInlineRule(FormatRule.forName("u"));
			list.addInlineRule(FormatRule.forName("s"));
			list.addInlineRule(FormatRule.forName("strike"));
			list.addInlineRule(FormatRule.forName("sup"));
			list.addInlineRule(FormatRule.forName("sub"));
			list.addParagraphRule(FormatRule.forAttribute("align"));
			list.addListRule(FormatRule.forAttribute("start"));
			list.addListRule(FormatRule.forAttribute("type"));
			list.addListItemRule(FormatRule.forAttribute("value"));
			list.addListItemRule(FormatRule.forAttribute("type"));
			list.addTableRule(FormatRule.forAttribute("align"));
			list.addTableRule(FormatRule.forAttribute("border"));
			list.addTableRule(FormatRule.forAttribute("width"));
			list.addTableRule(FormatRule.forAttribute("cellpadding"));
			list.addTableRule(FormatRule.forAttribute("cellspacing"));
			list.addTableRule(FormatRule.forAttribute("bgcolor"));
			list.addTableRule(FormatRule.forAttribute("valign"));
			list.addTableRowRule(FormatRule.forAttribute("align"));
			list.addTableRowRule(FormatRule.forAttribute("valign"));
			list.addTableRowRule(FormatRule.forAttribute("bgcolor"));
			list.addTableCellRule(FormatRule.forAttribute("bgcolor"));
			list.addTableCellRule(FormatRule.forAttribute("width"));
			list.addTableCellRule(FormatRule.forAttribute("height"));
			list.addTableCellRule(FormatRule.forAttribute("align"));
			list.addTableCellRule(FormatRule.forAttribute("valign"));
			list.addEmptyBlockRule(FormatRule.forAttribute("width"));
			list.addEmptyBlockRule(FormatRule.forAttribute("size"));
			list.addInlineElementRule(FormatRule.forAttribute("width"));
			list.addInlineElementRule(FormatRule.forAttribute("height"));
			return list;
		}
	}

	// ======================================================
	// Non-Action Classes
	// ======================================================

	/**
	 * The formats of element types by element name, as the list properties dialog asks for the
	 * list type ("ol", "ul") to put items in.
	 */
	public static final ElementTypes elementTypes = new ElementTypes();

	/**
	 * Holds no state; its one instance is the elementTypes field.
	 */
	public static final class ElementTypes {

		private ElementTypes() {
		}

		/**
		 * Returns the name format of the elements of the given name; for the list names the format
		 * of the kit's list descriptor, so the list formatting sees "ol" and "ul" as one property and
		 * changes a list's type instead of taking its items out.
		 */
		public Format getElementType(String name) {
			// Example: ol yields the list descriptor's format when that is valid; p yields a plain
			// name format for p.
			Format listFormat = XHTMLEditorKit.LIST_DESCRIPTOR.getFormat(name);
			return (listFormat != null && listFormat.isValid()) ? listFormat : new NameFormat(name);
		}
	}

	/**
	 * Adapts the document's view text for the find panel. Lengths, characters and subsequences
	 * come from the view root's char sequence, and index ranges become boundary containers for
	 * selecting and for replacing through the shared Replacement. Each call reads the view again,
	 * so indices refer to the current view.
	 */
	private class FindPanelCharSequence
	implements FindPanel.SearchableText {

		@Override
		public char charAt(int index) {
			return XHTMLEditorKitExt.this.editor.getXMLComponent().getViewRoot().getViewCharSequence().charAt(index);
		}

		/**
		 * Sets both undo types back to boundaries and performs the end undo point, closing the
		 * step opened in replaceAllMatches.
		 */
		@Override
		public void finishReplace() {
			XHTMLEditorKitExt.this.replacement.setStartUndoType(Replacement.UNDO_BOUNDARY);
			XHTMLEditorKitExt.this.replacement.setEndUndoType(Replacement.UNDO_BOUNDARY);
			XHTMLEditorKitExt.this.replacement.performEndUndoPoint();
		}

		@Override
		public int length() {
			return XHTMLEditorKitExt.this.editor.getXMLComponent().getViewRoot().getViewCharSequence().length();
		}

		/**
		 * Part of a Replace All run. Each match is replaced without closing the undo step; the
		 * step opened in replaceAllMatches is closed in finishReplace.
		 */
		@Override
		public void replaceInRange(int start, int end, String text) {
			final BoundaryContainer					range								=
											XHTMLEditorKitExt.this.editor.getXMLComponent().getViewRoot()
												.getViewCharSequence().getBoundaryContainer(start, end);

			XHTMLEditorKitExt.this.replacement.setRange(range);
			XHTMLEditorKitExt.this.replacement.setNodeByString(text);
			XHTMLEditorKitExt.this.replacement.perform();
		}

		/**
		 * A single replacement is its own undo step: both undo types are boundaries, and the step
		 * is named after the search and replacement text.
		 */
		@Override
		public void replaceRange(int start, int end, String find, String replace) {
			final BoundaryContainer					range								=
											XHTMLEditorKitExt.this.editor.getXMLComponent().getViewRoot()
												.getViewCharSequence().getBoundaryContainer(start, end);

			XHTMLEditorKitExt.this.replacement.setPresentationName("Replace \"" + find + "\" by \"" + replace + "\"");
			XHTMLEditorKitExt.this.replacement.setRange(range);
			XHTMLEditorKitExt.this.replacement.setNodeByString(replace);

			XHTMLEditorKitExt.this.replacement.setStartUndoType(Replacement.UNDO_BOUNDARY);
			XHTMLEditorKitExt.this.replacement.setEndUndoType(Replacement.UNDO_BOUNDARY);
			XHTMLEditorKitExt.this.replacement.perform();
		}

		/**
		 * Puts the view range on the component's caret as its selection, for example to show the
		 * next match.
		 */
		@Override
		public void selectRange(int start, int end) {
			XHTMLEditorKitExt.this.editor.getXMLComponent()
				.getCaret().select(
					XHTMLEditorKitExt.this.editor.getXMLComponent()
						.getViewRoot().getViewCharSequence().getBoundaryContainer(start, end)
			);
		}

		/**
		 * The start point is recorded before the undo types are set to 0. This lets every
		 * following replaceInRange join one undo step, until finishReplace restores type 2 and
		 * closes it.
		 */
		@Override
		public void replaceAllMatches(String find, String replace) {
			XHTMLEditorKitExt.this.replacement.performStartUndoPoint();
			XHTMLEditorKitExt.this.replacement.setPresentationName("Replace All \"" + find + "\" By \"" + replace + "\"");
			XHTMLEditorKitExt.this.replacement.setStartUndoType(Replacement.UNDO_NONE);
			XHTMLEditorKitExt.this.replacement.setEndUndoType(Replacement.UNDO_NONE);
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			return XHTMLEditorKitExt.this.editor.getXMLComponent().getViewRoot().getViewCharSequence().subSequence(start, end);
		}
	}

	/**
	 * Find dialog formatter that marks a span of view text with inline formatting; it inherits the
	 * view text access of FindPanelCharSequence.
	 */
	private class SpanHighlighter extends FindPanelCharSequence implements SpanFormatter {

		private SpanHighlighter() {
			super();
		}

		/**
		 * Turns the span into a boundary container from index to index plus count, splits it into
		 * block fragments and applies the same span name format to each. Null arguments throw
		 * IllegalArgumentException, and a span giving no fragments throws RuntimeException; the
		 * styles map is only checked for null.
		 */
		@Override
		public void formatSpan(Span span, Map styles) {
			if(span==null || styles==null) {
				throw new IllegalArgumentException("argument can't be null");
			}
			int index = span.index;
			int count = span.count;
			NameFormat format = new NameFormat("span", "true");

			InlineFormatting inlineFormatting = new InlineFormatting(editor.getXHTMLEditorKitExt());
			inlineFormatting.setFormat(format);

			BoundaryContainer bounds = editor.getXMLComponent().getViewRoot().getViewCharSequence().getBoundaryContainer(index, index+count);
			ArrayList blockFragments = new ArrayList();
			editor.getXHTMLEditorKitExt().collectBlockFragments(bounds, blockFragments);

			if(blockFragments.isEmpty()) {
				throw new RuntimeException("unspecified error");
			}

			// the fragments are formatted from the last to the first
			for(int i=blockFragments.size()-1; i>=0; i--) {
				Object fragment = blockFragments.get(i);
				if (fragment instanceof BlockFragment) {
					inlineFormatting.setBlockAndRange((BlockFragment)fragment);
					inlineFormatting.setFormat(format);
					inlineFormatting.performEditOperation();
				}
			}

		}

		/**
		 * Joins string keys and values into one style declaration, for example color and red give
		 * style color:red;, returned as a one-element set. Non-string entries are skipped, and an
		 * empty result gives an empty set.
		 */
		private Set buildStyleAttributes(Map styles) {
			Set set = new TreeSet();
				if(styles==null || styles.size()<=0) {
					return set;
				}
				Iterator it = styles.keySet().iterator();

				StringBuffer buffer = new StringBuffer();
				while(it.hasNext()) {
					Object key = it.next();
					Object value = styles.get(key);
					if(key instanceof String && value instanceof String) {
						String styleKey = (String)key;
						String styleValue = (String)value;

						buffer.append(styleKey);
						buffer.append(":");
						buffer.append(styleValue);
						buffer.append(";");
					}
				}
				// we must omit empty entries in the style format
				if(buffer.toString().length()>0) {
					set.add(new AttributeFormat("style", buffer.toString()));
				}

				return set;
		}

		/**
		 * Returns the view info for the text from start to start plus length.
		 */
		@Override
		public Collection getViewInfo(int start, int length) {
				return XHTMLEditorKitExt.this.editor.getXMLComponent().getViewRoot().getViewInfoForText(start, start + length);
		}
	}

	// ======================================================
	// Align Actions
	// ======================================================

	public class AlignAction
	extends FormattingAction {

		/**
		 * Works on the shared align format without a target value, over the kit's block-level
		 * elements.
		 */
		public AlignAction(String id, XHTMLEditorKit xmlEditorKit, String presentationName) {
			super(
				id,
					true,
					xmlEditorKit,
					presentationName,

					XHTMLEditorKitExt.this.alignFormat,
					null,
					false,
				new GenericFormatting(),
				xmlEditorKit.getBlockLevelElements()
			);
		}
	}
	 /**
	  * Boolean action on the showSemanticElements property, starting false.
	  */
	 public class ToggleShowSemanticElementsAction extends BooleanPropertyAction {
		  public ToggleShowSemanticElementsAction(String id, XMLEditorKit xmlEditorKit, String presentationName) {
			    super(id, true, xmlEditorKit, presentationName, 3, "showSemanticElements", false);
			  }
		  }

	public class SetAlignAction
	extends FormattingAction {

		public SetAlignAction(
			String id,
			boolean enabled,
			XHTMLEditorKit xmlEditorKit,
			String presentationName,
			String value
		) {
			// Each instance targets one text-align value of the shared format; that value is also
			// the action command key, for example center for align-center.
			super(
				id,
				true,
				xmlEditorKit,
				presentationName,

				XHTMLEditorKitExt.this.alignFormat,
				XHTMLEditorKitExt.ALIGN_DESCRIPTOR.getFormat(value),
				true,
				new GenericFormatting(),
				xmlEditorKit.getBlockLevelElements()
			);
			setActionCommandKey(value);
		}
	}

	/**
	 * Keeps one auto-correct manager and typing trigger per component. On a change the old
	 * component's instances are disabled and dropped first, then new ones are created for the new
	 * component. Example: replacing component A by B leaves fresh instances installed on this kit;
	 * setting null only tears down.
	 */
	final class ComponentChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			final JXMLComponent							oldValue								=
												(JXMLComponent)event.getOldValue();
			final JXMLComponent							newValue									=
												(JXMLComponent)event.getNewValue();

			if (oldValue != null) {

				if (XHTMLEditorKitExt.this.autoCorrectManager != null) {

					XHTMLEditorKitExt.this.autoCorrectManager.disableAll();
					XHTMLEditorKitExt.this.autoCorrectManager= null;
				}

				if (XHTMLEditorKitExt.this.characterFinishedTrigger != null) {

					XHTMLEditorKitExt.this.characterFinishedTrigger.setEnabled(false);
					XHTMLEditorKitExt.this.characterFinishedTrigger										= null;
				}
			}

			if (newValue != null) {

				if (XHTMLEditorKitExt.this.characterFinishedTrigger == null) {

					XHTMLEditorKitExt.this.characterFinishedTrigger					= new CharTypedTrigger(XHTMLEditorKitExt.this);
					XHTMLEditorKitExt.this.characterFinishedTrigger.setEnabled(true);
				}

				if (XHTMLEditorKitExt.this.autoCorrectManager== null) {

					XHTMLEditorKitExt.this.autoCorrectManager= new AutoCorrectManager();
					XHTMLEditorKitExt.this.autoCorrectManager.install(XHTMLEditorKitExt.this);
				}
			}
		}
	}

	// ======================================================
	// Inner Classes
	// ======================================================

	private class CaretUpdateListener implements CaretListener {
		/**
		 * Forwards caret moves to the ONCARETUPDATE handler through callEventHandler of the
		 * editor's JS object. The caret position from the API wrapper must be a non-empty JSON
		 * array; the arguments are the handler, its first element and, when non-empty, its second.
		 * Example: ["a","b"] gives handler, a, b; ["a"] leaves the third null.
		 */
		@Override
		public void caretUpdate(CaretEvent e) {
			final String caretPosition = XHTMLEditorKitExt.this.editor.getAPIWrapper().getCaretPosition();
			if (caretPosition != null && caretPosition.startsWith("[")) {
				try {
					JSONArray eArray = new JSONArray(caretPosition);
					if (eArray.length() > 0) {
						Object[] args = new Object[3];
						args[0] = XHTMLEditorKitExt.this.editor.getEditorConfiguration().getEventHandler(
								"ONCARETUPDATE"
								);
						args[1] = eArray.optString(0);
						if (!eArray.optString(1).equals("")) args[2] = eArray.getString(1);

		  			XHTMLEditorKitExt.this.editor.getJavaScriptManager().call(
		    				XHTMLEditorKitExt.this.editor.getJSObjectName() +"."+ "callEventHandler",
		    				args
		  			);
					}
				} catch (JSONException e1) {
					// A position that starts with [ but is not valid JSON is printed, and no call
					// is made.
					e1.printStackTrace();
				}
			}
		}
	}

	private class ObjectSelectionListener implements CaretListener {

		/**
		 * Calls ONOBJECTSELECTED when the selection is one element node rendered by exactly one
		 * box whose formatter is a ReplacedElementFormatter; the handler name is the only argument
		 * passed.
		 */
		@Override
		public void caretUpdate(CaretEvent e) {
			Caret caret = e.getCaret();

			if (caret != null && caret.hasSelection()) {

				Node node = caret.getSelection().getSingleNodeFragmentNode();

				if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {

					List viewNodes = XHTMLEditorKitExt.this.editor.getXMLComponent().getViewRoot()
							.findBoxViewNodes(node);

					// only replaced elements such as images count as selected objects
					if (
						viewNodes.size() == 1 &&
						((BoxViewNode) viewNodes.get(0)).getFormatter() instanceof ReplacedElementFormatter
					) {
						Object[] args = new Object[1];
						args[0] = XHTMLEditorKitExt.this.editor.getEditorConfiguration().getEventHandler(
								"ONOBJECTSELECTED"
								);
						XHTMLEditorKitExt.this.editor.getJavaScriptManager().call(
								XHTMLEditorKitExt.this.editor.getJSObjectName() + "." + "callEventHandler", args);
					}
				}
			}
		}
	}
}
