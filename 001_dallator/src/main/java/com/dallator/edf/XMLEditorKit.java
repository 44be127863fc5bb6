/*
 * Central editing kit for the XML editor. It defines the string names of the editing, navigation,
 * view, comment and change-display actions, along with configuration keys and their defaults. It
 * also owns the per-kit state those actions work on. Every feature toolkit and most action
 * handlers are built during field initialization with a reference to this kit, so they all reach
 * shared state through this one object. Three caret-driven element lists turn the current dot or
 * selection into the document root, block-level elements or inline-level entries, by delegating to
 * the kit's collectors. The two delete-selection handlers act only when the caret has a selection,
 * and then re-dispatch by action name through invokeAction.
 */
package com.dallator.edf;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.edf.action.ActionGroup;
import com.dallator.edf.action.ActionHandler;
import com.dallator.edf.autocorrect.engine.AutoCorrector;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.EditOperations;
import com.dallator.edf.editop.ElementCollector;
import com.dallator.edf.editop.ElementLevelCollector;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.rootblock.RootBlockToolkit;
import com.dallator.edf.styletemplates.StyleTemplateManager;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.transfer.ExportHandler;
import com.dallator.edf.transfer.FlavorRegistry;
import com.dallator.util.ListenerList;
import com.dallator.util.Log;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BeanSupport;
import com.dallator.util.registry.Registry;
import com.dallator.util.url.ImportHandler;
import com.dallator.xml.core.model.dom.ValidatingDocument;
import com.dallator.xml.core.model.style.StyleEngine;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Everything static here, the action names, keys and select and resize cursors, is shared by all
 * kits. Everything else is per-instance state, so two kits never share carets, toolkits or action
 * groups.
 */
public class XMLEditorKit extends BeanObject {

  /**
   * Computed once, at class initialization, by looking up contextActionXml.css through
   * ImportHandler.getResource with a class and a file name. The result is kept as an external-form
   * URL string so it can be handed on wherever a style sheet location is expected.
   */
  public static final String contextActionCssUrl = ImportHandler.getResource(com.dallator.edf.g.b.class, "contextActionXml.css").toExternalForm();

  /**
   * The ...Key constants are property and configuration names, not values; code reading or writing
   * a setting must use the same string.
   */
  public static final String markupLanguageConfigKey = "markupLanguageConfig";

  /**
   * componentKey and documentKey name the properties for the attached component and document.
   * nullComponent gives a typed JXMLComponent null.
   */
  public static final String componentKey = "component";
  public static final String documentKey = "document";
  public static final JXMLComponent nullComponent = null;

  public static final String actionCountKey = "actionCount";

  /**
   * Mode value zero; no other mode constants are declared here.
   */
  public static final int modeNone = 0;

  public static final String currentElementsKey = "currentElements";

  public static final String currentAncestorFragmentKey = "currentAncestorFragment";

  /**
   * Three position selectors with values 0, 1 and 2. They are distinct ints, so callers can switch
   * on them directly.
   */
  public static final int positionStart = 0;
  public static final int positionCurrent = 1;
  public static final int positionEnd = 2;

  /**
   * The leading hyphen is part of the attribute name. Lookups must use this exact string, hyphen
   * included.
   */
  public static final String roIdAttribute = "-ro-id";

  /**
   * Action names are plain string keys. A handler dispatches by passing one to invokeAction, as
   * DeleteSelectionAction does with actionDeleteSelection, so changing a string changes which
   * registered action a caller reaches.
   */
  public static final String actionMoveUp = "move-up";
  public static final String actionMoveDown = "move-down";
  public static final String actionMoveLeft = "move-left";
  public static final String actionMoveRight = "move-right";
  public static final String actionMoveWordLeft = "move-word-left";
  public static final String actionMoveWordRight = "move-word-right";
  public static final String actionMoveNextWord = "move-next-word";
  public static final String actionMovePreviousWord = "move-previous-word";
  public static final String actionMoveNextPage = "move-next-page";
  public static final String actionMovePreviousPage = "move-previous-page";
  public static final String actionMoveLineStart = "move-line-start";
  public static final String actionMoveLineEnd = "move-line-end";
  public static final String actionMovePageStart = "move-page-start";
  public static final String actionMovePageEnd = "move-page-end";
  public static final String actionMoveDocumentStart = "move-document-start";
  public static final String actionMoveDocumentEnd = "move-document-end";
  public static final String actionMovePageUp = "move-page-up";
  public static final String actionMovePageDown = "move-page-down";
  public static final String actionMoveNextBlock = "move-next-block";
  public static final String actionMovePreviousBlock = "move-previous-block";
  public static final String actionMoveNextTableCell = "move-next-table-cell";
  public static final String actionMovePreviousTableCell = "move-previous-table-cell";

  /**
   * The select actions mirror most move actions with a select- prefix. They add units with no move
   * counterpart: word, sentence, line, block, page, table parts, list parts and the whole
   * document.
   */
  public static final String actionSelectUp = "select-up";
  public static final String actionSelectDown = "select-down";
  public static final String actionSelectLeft = "select-left";
  public static final String actionSelectRight = "select-right";
  public static final String actionSelectWordLeft = "select-word-left";
  public static final String actionSelectWordRight = "select-word-right";
  public static final String actionSelectNextWord = "select-next-word";
  public static final String actionSelectPreviousWord = "select-previous-word";
  public static final String actionSelectNextBlock = "select-next-block";
  public static final String actionSelectPreviousBlock = "select-previous-block";
  public static final String actionSelectNextPage = "select-next-page";
  public static final String actionSelectPreviousPage = "select-previous-page";
  public static final String actionSelectLineStart = "select-line-start";
  public static final String actionSelectLineEnd = "select-line-end";
  public static final String actionSelectPageStart = "select-page-start";
  public static final String actionSelectPageEnd = "select-page-end";
  public static final String actionSelectDocumentStart = "select-document-start";
  public static final String actionSelectDocumentEnd = "select-document-end";
  public static final String actionSelectPageUp = "select-page-up";
  public static final String actionSelectPageDown = "select-page-down";
  public static final String actionSelectWord = "select-word";
  public static final String actionSelectSentence = "select-sentence";
  public static final String actionSelectLine = "select-line";
  public static final String actionSelectBlock = "select-block";
  public static final String actionSelectPage = "select-page";
  public static final String actionSelectTable = "select-table";
  public static final String actionSelectTableCaption = "select-table-caption";
  public static final String actionSelectTableRow = "select-table-row";
  public static final String actionSelectTableColumn = "select-table-column";
  public static final String actionSelectTableCell = "select-table-cell";
  public static final String actionSelectList = "select-list";
  public static final String actionSelectListItem = "select-list-item";
  public static final String actionSelectAll = "select-all";

  public static final String actionScrollUp = "scroll-up";
  public static final String actionScrollDown = "scroll-down";
  public static final String actionScrollLeft = "scroll-left";
  public static final String actionScrollRight = "scroll-right";

  /**
   * These actions are named after the key pressed, unlike the specific delete and insert actions
   * below, which name the edit itself.
   */
  public static final String actionReturnKey = "return-key";
  public static final String actionDeleteForward = "delete-forward";
  public static final String actionDeleteBackward = "delete-backward";
  public static final String actionDefaultKeyTyped = "default-key-typed";
  public static final String actionTabKey = "tab-key";
  public static final String actionShiftTabKey = "shift-tab-key";

  /**
   * delete-selection and delete-selection-special are the two names the inner handlers at the end
   * of the class invoke when a selection exists.
   */
  public static final String actionDeleteSelection = "delete-selection";
  public static final String actionDeleteSelectionSpecial = "delete-selection-special";
  public static final String actionDeleteTab = "delete-tab";
  public static final String actionDeleteNextCharacter = "delete-next-character";
  public static final String actionDeletePreviousCharacter = "delete-previous-character";
  public static final String actionDeleteNextParagraphBreak = "delete-next-paragraph-break";
  public static final String actionDeletePreviousParagraphBreak = "delete-previous-paragraph-break";
  public static final String actionDeleteBlock = "delete-block";

  /**
   * Insert actions for a tab, a paragraph break, a list item break, the next element template, and
   * a paragraph before or after a block, container, list or table.
   */
  public static final String actionInsertTab = "insert-tab";
  public static final String actionInsertParagraphBreak = "insert-paragraph-break";
  public static final String actionInsertListItemBreak = "insert-list-item-break";
  public static final String actionInsertNextElementTemplate = "insert-next-element-template";
  public static final String actionInsertParagraphBeforeBlock = "insert-paragraph-before-block";
  public static final String actionInsertParagraphAfterBlock = "insert-paragraph-after-block";
  public static final String actionInsertParagraphBeforeContainer = "insert-paragraph-before-container";
  public static final String actionInsertParagraphAfterContainer = "insert-paragraph-after-container";
  public static final String actionInsertParagraphBeforeList = "insert-paragraph-before-list";
  public static final String actionInsertParagraphAfterList = "insert-paragraph-after-list";
  public static final String actionInsertParagraphBeforeTable = "insert-paragraph-before-table";
  public static final String actionInsertParagraphAfterTable = "insert-paragraph-after-table";

  public static final String actionCut = "cut";
  public static final String actionCopy = "copy";
  public static final String actionPaste = "paste";

  /**
   * Toggles for rendering quality settings, each flipped by its own action name.
   */
  public static final String actionToggleGraphicAntialiasing = "toggle-graphic-antialiasing";
  public static final String actionToggleTextAntialiasing = "toggle-text-antialiasing";
  public static final String actionToggleImageAntialiasing = "toggle-image-antialiasing";
  public static final String actionToggleFractionalMetrics = "toggle-fractional-metrics";

  /**
   * Besides the generic zoom action, fixed steps 10 through 500 each have their own action name,
   * plus increase and decrease actions.
   */
  public static final String actionZoom = "zoom";
  public static final String actionZoom10 = "zoom-10";
  public static final String actionZoom25 = "zoom-25";
  public static final String actionZoom50 = "zoom-50";
  public static final String actionZoom75 = "zoom-75";
  public static final String actionZoom100 = "zoom-100";
  public static final String actionZoom125 = "zoom-125";
  public static final String actionZoom150 = "zoom-150";
  public static final String actionZoom175 = "zoom-175";
  public static final String actionZoom200 = "zoom-200";
  public static final String actionZoom300 = "zoom-300";
  public static final String actionZoom400 = "zoom-400";
  public static final String actionZoom500 = "zoom-500";
  public static final String actionIncreaseZoom = "increase-zoom";
  public static final String actionDecreaseZoom = "decrease-zoom";

  /**
   * zoomModeKey names the setting and the three keys after it name its possible values.
   * textSizeKey and pageModeKey below follow the same setting-then-values pattern.
   */
  public static final String zoomModeKey = "zoom-mode";
  public static final String zoomModeUserDefinedKey = "zoom-mode-user-defined";
  public static final String zoomModeWindowWidthKey = "zoom-mode-window-width";
  public static final String zoomModeWindowHeightKey = "zoom-mode-window-height";

  public static final String textSizeKey = "text-size";
  public static final String textSizeLargeKey = "text-size-large";
  public static final String textSizeNormalKey = "text-size-normal";
  public static final String textSizeSmallKey = "text-size-small";
  public static final String actionIncreaseTextSize = "increase-text-size";
  public static final String actionDecreaseTextSize = "decrease-text-size";

  public static final String pageModeKey = "page-mode";
  public static final String pageModeContinuousKey = "page-mode-continuous";
  public static final String pageModeSingleSidedKey = "page-mode-single-sided";
  public static final String pageModeDoubleSidedKey = "page-mode-double-sided";
  /**
   * page-index names the setting, with first and last as its named values; the increase and
   * decrease actions step it.
   */
  public static final String pageIndexKey = "page-index";
  public static final String pageIndexFirstKey = "page-index-first";
  public static final String pageIndexLastKey = "page-index-last";
  public static final String actionIncreasePageIndex = "increase-page-index";
  public static final String actionDecreasePageIndex = "decrease-page-index";

  /**
   * Refresh actions at different scopes, from everything down to boxes, style, layout or position
   * alone.
   */
  public static final String actionRefreshAll = "refresh-all";
  public static final String actionRefreshBoxes = "refresh-boxes";
  public static final String actionRefreshStyle = "refresh-style";
  public static final String actionRefreshLayout = "refresh-layout";
  public static final String actionRefreshPosition = "refresh-position";

  /**
   * Toggles for visible marks, table and container grids, and automatic spell checking; spell
   * check language is set by a separate action.
   */
  public static final String actionToggleShowMarks = "toggle-show-marks";
  public static final String actionToggleShowTableGrid = "toggle-show-table-grid";
  public static final String actionToggleShowContainerGrid = "toggle-show-container-grid";
  public static final String actionToggleAutoSpellcheck = "toggle-auto-spellcheck";
  public static final String actionSetSpellcheckLanguage = "set-spellcheck-language";

  /**
   * Comment display has three exclusive modes (disabled, inline, bubbles) plus an action that
   * removes a comment.
   */
  public static final String actionRemoveComment = "remove-comment";
  public static final String actionShowCommentsDisabled = "show-comments-disabled";
  public static final String actionShowCommentsInline = "show-comments-inline";
  public static final String actionShowCommentsBubbles = "show-comments-bubbles";

  /**
   * Change display actions, disabled or showing insertions or deletions; changesDisplayMode below
   * holds the current state and starts at 0.
   */
  public static final String actionShowChangesDisabled = "show-changes-disabled";
  public static final String actionShowChangesInsertions = "show-changes-insertions";
  public static final String actionShowChangesDeletions = "show-changes-deletions";

  /**
   * Configuration key that disables insertion.
   */
  public static final String insertionDisabledKey = "insertionDisabled";

  /**
   * Value used when insertionDisabledKey is absent: insertion stays enabled.
   */
  public static final boolean insertionDisabledDefault = false;

  /**
   * Configuration key that disables inline formatting.
   */
  public static final String inlineFormattingDisabledKey = "inlineFormattingDisabled";

  /**
   * Value used when inlineFormattingDisabledKey is absent: inline formatting stays enabled.
   */
  public static final boolean inlineFormattingDisabledDefault = false;

  //
  // Cursors
  //
  private static final Cursor selectTopCursor = getCursor("selectTopCursor.gif", 7, 17, "selectTopCursor");
  /**
   * The select and resize cursors are static, so each is loaded by getCursor once at class
   * initialization and shared by every kit. Each call passes an image name, two integers and a
   * cursor name.
   */
  private static final Cursor selectBottomCursor = getCursor("selectBottomCursor.gif", 7, 0, "selectBottomCursor");
  private static final Cursor selectLeftCursor = getCursor("selectLeftCursor.gif", 17, 7, "selectLeftCursor");
  private static final Cursor selectRightCursor = getCursor("selectRightCursor.gif", 0, 7, "selectRightCursor");
  private static final Cursor resizeWidthCursor = getCursor("resizeWidthCursor.gif", 11, 5, "resizeWidthCursor");
  private static final Cursor resizeHeightCursor = getCursor("resizeHeightCursor.gif", 5, 11, "resizeHeightCursor");
  //
  // Attributes
  //
  private Log log = new Log();
  private BeanSupport beanSupport;

  /**
   * A LinkedHashMap, so iteration returns entries in insertion order, unlike the HashMap field
   * below.
   */
  private LinkedHashMap orderedEntries = new LinkedHashMap();
  private ListenerList actionObservers;

  /**
   * Starts false, the Java default for an uninitialized boolean field.
   */
  private boolean active;

  /**
   * Each kit creates its own iterator and navigator, so iteration state never leaks between kits.
   */
  private EditableElementIterator editableIterator = new EditableElementIterator();
  private SelectionNavigator blockLevelIterator = new SelectionNavigator();

  private IdManager idManager;
  private AutoCorrector autoCorrector;

  private ArrayList cloneRules;
  private HashMap cssApplicationValues;

  private DocumentSchema elementNames = new DocumentSchema();


  private FormatList documentRootFormatList;


  /**
   * Serves the document root for both the dot and the selection; see DocumentRootElementList
   * below.
   */
  private DocumentRootElementList documentRootList = new DocumentRootElementList();


  private ElementCollector editOperations;

  /**
   * These final fields have no initializer here. Every constructor must therefore assign
   * inlineCollector, inlineActions2, blockCollector and blockActions2 before it completes. The
   * inner element lists read the collectors, so they must not be queried before then.
   */
  final ElementLevelCollector inlineCollector;
  /**
   * Feeds inlineCollector the caret's word selection or selection list; at a dot it supplies a
   * BlockFragmentList instead.
   */
  final InlineLevelElementList inlineElementList = new InlineLevelElementList();
  final EditOperations inlineActions2;
  final FormatList inlineFormat = new FormatList();


  final ElementLevelCollector blockCollector;
  /**
   * Feeds blockCollector either the whole selection list or the single dot element.
   */
  final BlockLevelElementList blockElementList = new BlockLevelElementList();
  final EditOperations blockActions2;
  final FormatList blockFormat = new FormatList();


  /**
   * ancestorFragment starts null. pendingFragments starts as an empty list owned by this kit.
   */
  private ElementElementList elementList = new ElementElementList();
  private Range ancestorFragment;
  private ArrayList pendingFragments = new ArrayList();
  /**
   * Each toolkit receives this kit while its fields are still being initialized. Java runs these
   * initializers in declaration order, so a toolkit constructor that read a field declared later,
   * such as component, document or any ActionGroup, would see null.
   */
  private InlineToolkit inlineToolkit = new InlineToolkit(this);
  private BlockToolkit blockToolkit = new BlockToolkit(this);
  private ContainerToolkit containerToolkit = new ContainerToolkit(this);

  /**
   * An empty list per kit; it is not shared with the block toolkit's own state.
   */
  private ArrayList blockContextFormats = new ArrayList();
  private ListToolkit listToolkit = new ListToolkit(this);
  private TableToolkit tableToolkit = new TableToolkit(this);
  private RootBlockToolkit rootBlockToolkit = new RootBlockToolkit(this);

  /**
   * Built with this kit like the toolkits above, so it is subject to the same ordering rule on
   * later-declared fields.
   */
  private CommentToolkit commentToolkit = new CommentToolkit(this);
  private StyleTemplateManager styleTemplateManager = new StyleTemplateManager(this);
  private ReferenceToolkit referenceToolkit = new ReferenceToolkit(this);
  private DocumentStatisticsToolkit documentStatisticsToolkit = new DocumentStatisticsToolkit(this);
  //
  // Document model attributes
  //
  private JXMLComponent component;
  /**
   * The document model fields all start null until assigned. Code reaching them before a document
   * is attached must expect null.
   */
  private ValidatingDocument document;
  private StyleEngine currentModel;
  private FlavorRegistry importHandler;
  private ExportHandler exportHandler;
  private CaretFormatListener caretListener;


  /**
   * Starts true.
   */
  private boolean autoUpdate = true;


  /**
   * Each Registry is created per kit, while commentStyleSheet starts null.
   */
  private CSSStyleSheetImpl commentStyleSheet;
  private Registry bubbleMarginSheet = new Registry();

  private Registry insertionBubbleSheet = new Registry();
  private Registry caretListeners = new Registry();
  private Registry deletionBubbleSheet = new Registry();
  private Registry changeListeners = new Registry();
  private int changesDisplayMode = 0;
  //
  // Action handlers
  //
  private ActionGroup keyActionMap = new ActionGroup();
  /**
   * Each ActionGroup is a separate per-kit group, so a handler registered in one is not reached
   * through another.
   */
  private ActionGroup backspaceHandlers = new ActionGroup();
  private ActionGroup blockActions = new ActionGroup();
  private ActionGroup contextActionMap = new ActionGroup();
  private ActionGroup listActions = new ActionGroup();
  private ActionGroup gestureActionMap = new ActionGroup();
  private ActionGroup accelActionMap = new ActionGroup();
  /**
   * The two delete-selection handlers are non-static inner class instances, so each is bound to
   * this kit when the field initializes and checks this kit's caret.
   */
  private ActionHandler deleteSelectionAction = new DeleteSelectionAction();
  private ActionHandler deleteSelectionSpecialAction = new DeleteSelectionSpecialAction();
  /**
   * These handlers are constructed with this kit passed in, tying each to this kit's caret and
   * document. As with the toolkits, their constructors run before later-declared fields are set.
   */
  private ActionHandler deleteTabDotHandler = new InlineToolkit.DeleteTabCondition(this);
  private ActionHandler deleteNextCharacterDotHandler = new InlineToolkit.DeleteNextCharacterCondition(this);
  private ActionHandler deletePreviousCharacterDotHandler = new InlineToolkit.DeletePreviousCharacterCondition(this);
  private ActionHandler blockEditHandler = new BlockToolkit.DeleteNextParagraphBreakCondition(this);
  private ActionHandler blockCursorHandler = new BlockToolkit.DeletePreviousParagraphBreakCondition(this);
  private ActionHandler inlineDeleteAction = new InlineToolkit.InsertTabCondition(this);
  private ActionHandler blockBreakHandler = new BlockToolkit.InsertParagraphBreakCondition(this);
  private ActionHandler insertListItemBreakDotHandler = new ListToolkit.ListItemBreakOnEnterAction(this);
  private ActionHandler blockInsertAction = new BlockToolkit.InsertElementTemplateCondition(this);
  private ActionHandler containerAction = new ContainerToolkit.InsertParagraphBeforeContainerAction(this);
  private ActionHandler containerEditHandler = new ContainerToolkit.InsertParagraphAfterContainerAction(this);
  private ActionHandler insertParagraphBeforeTableDotHandler = new TableToolkit.InsertParagraphBeforeTableAction(this);
  private ActionHandler insertParagraphAfterTableDotHandler = new TableToolkit.InsertParagraphAfterTableAction(this);
  private ActionHandler insertRowBeforeDotHandler = new TableToolkit.InsertRowBeforeAction(this);
  private ActionHandler insertRowAfterDotHandler = new TableToolkit.InsertRowAfterAction(this);
  private ActionHandler moveNextTableCellDotHandler = new TableToolkit.MoveNextCellAction(this);
  private ActionHandler movePreviousTableCellDotHandler = new TableToolkit.MovePreviousCellAction(this);
  //
  // Cursors
  //
  private Cursor defaultCursor;
  /**
   * The instance cursors start null and, unlike the static select and resize cursors, can differ
   * per kit.
   */
  private Cursor arrowCursor;
  private Cursor selectionCursor;
  private Cursor handCursor;
  private Cursor moveCursor;
  private Cursor busyCursor;
  private Cursor defaultCursor2;


  /**
   * Returns the document root for any caret state: dot and selection both give the same single
   * node, or nothing when getDocumentRoot returns null.
   */
  final class DocumentRootElementList extends AbstractCaretElementList {

    protected void collectForSelection(Caret caret, List resultList) {
      addDocumentRoot(resultList);
    }

    protected void collectForDot(Caret caret, List resultList) {
      addDocumentRoot(resultList);
    }

    /**
     * No reaction to list updates; the content depends only on the document root.
     */
    protected void listChanged(List list) {
    }

    /**
     * A null root is skipped, so callers never see a null entry. The method only appends, leaving
     * any existing entries in the list.
     */
    private void addDocumentRoot(List list) {
      Node documentRoot = getDocumentRoot();
      if (documentRoot != null) {
        list.add(documentRoot);
      }
    }
  }

  /**
   * Block-level elements under the caret, found by blockCollector. A selection passes the whole
   * selection list; a dot passes only its single element.
   */
  final class BlockLevelElementList extends AbstractCaretElementList {

    protected void collectForSelection(Caret caret, List resultList) {
      XMLEditorKit.this.blockCollector.collect(caret.getSelectionList(), resultList);
    }

    protected void collectForDot(Caret caret, List resultList) {
      XMLEditorKit.this.blockCollector.collect(caret.getDotElement(), resultList);
    }

    protected void listChanged(List list) {
    }
  }


  /**
   * Inline-level entries for the caret. Unlike the block list, the dot case yields a
   * BlockFragmentList object rather than nodes, so consumers must handle both kinds of entry.
   */
  final class InlineLevelElementList extends AbstractCaretElementList {

    /**
     * Collects from the caret's word selection for that selection type, and from the plain
     * selection list for every other type.
     */
    protected void collectForSelection(Caret caret, List resultList) {
      // selection type 1 is a word selection
      if (caret.getSelectionType() == 1) {
        XMLEditorKit.this.inlineCollector.collect(caret.getWordSelection(), resultList);
      } else {
        XMLEditorKit.this.inlineCollector.collect(caret.getSelectionList(), resultList);
      }
    }

    protected void collectForDot(Caret caret, List resultList) {
      // Asks the inline toolkit for the fragment list of the dot's block at the dot offset. When
      // the toolkit returns null, nothing is added and the result stays as it was.
      BlockFragmentList blockFragmentList = getInlineToolkit().getBlockFragmentList(caret.getDotBlock(), caret.getDot());
      if (blockFragmentList != null) {
        resultList.add(blockFragmentList);
      }
    }

    protected void listChanged(List list) {
    }
  }


  /**
   * Acts only when a selection exists: it then invokes delete-selection by name and returns true.
   * With no selection it returns false and does nothing, so a bare dot is never altered by this
   * handler.
   */
  final class DeleteSelectionAction extends ActionHandler {
    public boolean handle() {
      if (getCaret().hasSelection()) {
        invokeAction(actionDeleteSelection);
        return true;
      } else {
        return false;
      }
    }

  }


  /**
   * Same gate as DeleteSelectionAction, but dispatches delete-selection-special. Both check
   * hasSelection on every call, so the outcome follows the caret's state at the moment of
   * handling.
   */
  final class DeleteSelectionSpecialAction extends ActionHandler {
    public boolean handle() {
      if (getCaret().hasSelection()) {
        invokeAction(actionDeleteSelectionSpecial);
        return true;
      } else {
        return false;
      }
    }
  }

}
