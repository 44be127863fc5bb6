package com.dallator.edf;

import com.dallator.edf.action.ActionObserver;
import com.dallator.edf.action.ActionPerformedEvent;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.ContextHandlerList;
import com.dallator.edf.autocorrect.trigger.WordFinishedTrigger;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.ElementPathCollector;
import com.dallator.edf.editop.ElementResizeManager;
import com.dallator.edf.editop.ElementSiblingCollector;
import com.dallator.edf.editop.GenericFormatProvider;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.FormatToolkit;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.resources.EDFAnchor;
import com.dallator.edf.rootblock.RootBlockToolkit;
import com.dallator.edf.styletemplates.StyleTemplateManager;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.transfer.ExportHandler;
import com.dallator.edf.transfer.ImportHandler;
import com.dallator.util.ListenerList;
import com.dallator.util.Log;
import com.dallator.util.action.ActionPool;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BeanPropertySynchronizer;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * The <code>XMLEditorKit</code> holds the toolkits, context handlers and caret element lists
 * used for editing a document in a <code>JXMLComponent</code>.
 *
 * @see com.dallator.edf.caret.Caret
 */
public class XMLEditorKit extends BeanObject {

    /**
     * The handler to move the caret to the previous table cell.
     */
    private ContextHandler movePreviousTableCellHandler = new TableToolkit.MovePreviousTableCellDotHandler(this);

    /**
     * The <code>DeleteSelectionHandler</code> invokes the delete-selection action.
     * If no selection exists, this handler does nothing.
     */
    final class DeleteSelectionHandler extends ContextHandler {
        public boolean handle() {
            // Returning false without a selection lets the containing handler list pass the event
            // on to later handlers, so this handler can sit first in a delete or backspace chain.
            if (getCaret().hasSelection()) {
                // The action runs only when a selection exists; the true result tells the caller
                // the event has been consumed.
                invokeAction(DELETE_SELECTION_ACTION);
                return true;
            }
            return false;
        }
    }

    /**
     * The <code>DeleteSelectionSpecialHandler</code> invokes the delete-selection-special action.
     * If no selection exists, this handler does nothing.
     */
    final class DeleteSelectionSpecialHandler extends ContextHandler {
        public boolean handle() {
            // Same rule as the plain delete-selection handler: false when nothing is selected, so
            // later handlers in the list still get their turn.
            if (getCaret().hasSelection()) {
                invokeAction(DELETE_SELECTION_SPECIAL_ACTION);
                return true;
            }
            return false;
        }
    }

    /**
     * Applies the determined document before view initialization and clears it after the view is closed.
     */
    final class ComponentDocumentListener implements DocumentListener {
        public void preViewInitialization() {
            // The document is determined and applied before the view is built, so toolkits and
            // caret element lists can see it when the view initializes.
            applyDocument(determineDocument());
        }

        public void afterViewInitialization() {
            // nothing to do here
        }

        public void preViewClosing() {
            // nothing to do here
        }

        public void afterViewClosing() {
            // The document reference is cleared only after the view has closed, so closing code
            // can still reach the document.
            applyDocument((PSVIDocumentImplExt) null);
        }
    }

    /**
     * This inner class provides the document root element, if present, for the caret.
     */
    final class DocumentRootElementList extends AbstractCaretElementList {
        /**
         * Selection and dot give the same result here: the list only ever holds the document root,
         * wherever the caret is.
         */
        protected void collectForSelection(Caret caret, List list) {
            addDocumentRoot(list);
        }

        protected void collectForDot(Caret caret, List list) {
            addDocumentRoot(list);
        }

        protected void listChanged(List list) {
            // nothing to do here
        }

        private void addDocumentRoot(List list) {
            // The document root may be null, for example before a document has been applied or
            // after the view is closed; in that case the list is left empty rather than holding a
            // null entry.
            Node rootElement = getDocumentRoot();
            if (rootElement != null) {
                list.add(rootElement);
            }
        }
    }

    /**
     * This inner class collects inline-level elements at caret position or selection.
     * In case of a selection, it delegates the task to the <code>inlineLevelCollector</code>.
     */
    final class InlineLevelElementList extends AbstractCaretElementList {
        protected void collectForDot(Caret caret, List list) {
            // With no selection, inline formats come from the block fragment list at the dot block
            // and dot offset rather than from the inline-level collector.
            BlockFragmentList blockFragmentList =
                getInlineToolkit().getBlockFragmentList(caret.getDotBlock(), caret.getDot());
            // The inline toolkit may return null for the dot position; in that case the list stays
            // empty and no inline-level entry is added for the dot.
            if (blockFragmentList != null) {
                list.add(blockFragmentList);
            }
        }

        protected void collectForSelection(Caret caret, List list) {
            // check for word selection
            if (caret.getSelectionType() == 1) {
                // Only the word selection is collected here, so inline formats for a word
                // selection come from that word alone and not from the selection list.
                inlineLevelCollector.collect(caret.getWordSelection(), list);
            }
            else {
                inlineLevelCollector.collect(caret.getSelectionList(), list);
            }

        }

        protected void listChanged(List list) {
            // nothing to do here
        }
    }

    /**
     * This inner class collects block-level elements at caret position or selection.
     * It delegates the task to the <code>blockLevelCollector</code>.
     */
    final class BlockLevelElementList extends AbstractCaretElementList {
        protected void collectForDot(Caret caret, List list) {
            // At the dot, only the dot element is handed to the block-level collector; with a
            // selection the whole selection list is passed instead.
            blockLevelCollector.collect(caret.getDotElement(), list);
        }

        protected void collectForSelection(Caret caret, List list) {
            blockLevelCollector.collect(caret.getSelectionList(), list);
        }

        protected void listChanged(List list) {
            // nothing to do here
        }
    }

    static final class ActionObserverFilterHandler implements ListenerList.DoubleParamHandler {

        /**
         * The listener list calls this once for each registered observer. The casts require that
         * every listener is an ActionObserver and that the parameters are passed in this order:
         * the XMLAction first, then the ActionEvent.
         */
        public void handleEvent(Object listener, Object param1, Object param2) {
            ((ActionObserver) listener).filter((XMLAction) param1, (ActionEvent) param2);
        }
    }

    static final class ActionObserverPerformedHandler implements ListenerList.SingleParamHandler {

        /**
         * The single parameter must be an ActionPerformedEvent; any other type fails at the cast
         * for each observer.
         */
        public void handleEvent(Object listener, Object param1) {
            ((ActionObserver) listener).performed((ActionPerformedEvent) param1);
        }
    }

    /**
     * Resolved once, when the class loads, from a resource next to EDFAnchor. If the resource
     * cannot be found, this initializer fails and the class cannot be used.
     */
    public static final String XML_CONTEXTACTION_STYLESHEET =
        URLToolkit.getResource(EDFAnchor.class, "contextActionXml.css").toExternalForm();

    public static final String MARKUP_LANGUAGE_CONFIG_PROPERTY_NAME = "markupLanguageConfig";

    public static final String COMPONENT_PROPERTY_NAME = "component";

    public static final String CARET_PROPERTY_NAME = "caret";

    public static final String DOCUMENT_PROPERTY_NAME = "document";

    /**
     * The default value for the component property.
     */
    public static final JXMLComponent COMPONENT_DEFAULT_VALUE = null;

    public static final String CURRENT_ELEMENTS_PROPERTY_NAME = "currentElements";

    /**
     * The property that keeps the <code>Range</code> of the current ancestor fragment.
     */
    public static final String CURRENT_ANCESTOR_FRAGMENT_PROPERTY_NAME = "currentAncestorFragment";

    /**
     * Name of the property used for element ids.
     */
    public static final String ID_PROPERTY = "-ro-id";

    public static final String MOVE_UP_ACTION = "move-up";
    public static final String MOVE_DOWN_ACTION = "move-down";
    public static final String MOVE_LEFT_ACTION = "move-left";
    public static final String MOVE_RIGHT_ACTION = "move-right";
    public static final String MOVE_WORD_LEFT_ACTION = "move-word-left";
    public static final String MOVE_WORD_RIGHT_ACTION = "move-word-right";
    public static final String MOVE_NEXT_WORD_ACTION = "move-next-word";
    public static final String MOVE_PREVIOUS_WORD_ACTION = "move-previous-word";
    public static final String MOVE_NEXT_PAGE_ACTION = "move-next-page";
    public static final String MOVE_PREVIOUS_PAGE_ACTION = "move-previous-page";
    public static final String MOVE_LINE_START_ACTION = "move-line-start";
    public static final String MOVE_LINE_END_ACTION = "move-line-end";
    public static final String MOVE_PAGE_START_ACTION = "move-page-start";
    public static final String MOVE_PAGE_END_ACTION = "move-page-end";
    public static final String MOVE_DOCUMENT_START_ACTION = "move-document-start";
    public static final String MOVE_DOCUMENT_END_ACTION = "move-document-end";
    public static final String MOVE_PAGE_UP_ACTION = "move-page-up";
    public static final String MOVE_PAGE_DOWN_ACTION = "move-page-down";
    public static final String MOVE_NEXT_BLOCK_ACTION = "move-next-block";
    public static final String MOVE_PREVIOUS_BLOCK_ACTION = "move-previous-block";
    public static final String MOVE_NEXT_TABLE_CELL_ACTION = "move-next-table-cell";
    public static final String MOVE_PREVIOUS_TABLE_CELL_ACTION = "move-previous-table-cell";

    public static final String SELECT_UP_ACTION = "select-up";
    public static final String SELECT_DOWN_ACTION = "select-down";
    public static final String SELECT_LEFT_ACTION = "select-left";
    public static final String SELECT_RIGHT_ACTION = "select-right";
    public static final String SELECT_WORD_LEFT_ACTION = "select-word-left";
    public static final String SELECT_WORD_RIGHT_ACTION = "select-word-right";
    public static final String SELECT_NEXT_WORD_ACTION = "select-next-word";
    public static final String SELECT_PREVIOUS_WORD_ACTION = "select-previous-word";
    public static final String SELECT_NEXT_BLOCK_ACTION = "select-next-block";
    public static final String SELECT_PREVIOUS_BLOCK_ACTION = "select-previous-block";
    public static final String SELECT_NEXT_PAGE_ACTION = "select-next-page";
    public static final String SELECT_PREVIOUS_PAGE_ACTION = "select-previous-page";
    public static final String SELECT_LINE_START_ACTION = "select-line-start";
    public static final String SELECT_LINE_END_ACTION = "select-line-end";
    public static final String SELECT_PAGE_START_ACTION = "select-page-start";
    public static final String SELECT_PAGE_END_ACTION = "select-page-end";
    public static final String SELECT_DOCUMENT_START_ACTION = "select-document-start";
    public static final String SELECT_DOCUMENT_END_ACTION = "select-document-end";
    public static final String SELECT_PAGE_UP_ACTION = "select-page-up";
    public static final String SELECT_PAGE_DOWN_ACTION = "select-page-down";

    public static final String SELECT_WORD_ACTION = "select-word";
    public static final String SELECT_SENTENCE_ACTION = "select-sentence";
    public static final String SELECT_LINE_ACTION = "select-line";
    public static final String SELECT_BLOCK_ACTION = "select-block";
    public static final String SELECT_PAGE_ACTION = "select-page";

    public static final String SELECT_TABLE_ACTION = "select-table";
    public static final String SELECT_TABLE_CAPTION_ACTION = "select-table-caption";
    public static final String SELECT_TABLE_ROW_ACTION = "select-table-row";
    public static final String SELECT_TABLE_COLUMN_ACTION = "select-table-column";
    public static final String SELECT_TABLE_CELL_ACTION = "select-table-cell";

    public static final String SELECT_LIST_ACTION = "select-list";
    public static final String SELECT_LIST_ITEM_ACTION = "select-list-item";

    public static final String SELECT_ALL_ACTION = "select-all";

    public static final String SCROLL_UP_ACTION = "scroll-up";
    public static final String SCROLL_DOWN_ACTION = "scroll-down";
    public static final String SCROLL_LEFT_ACTION = "scroll-left";
    public static final String SCROLL_RIGHT_ACTION = "scroll-right";

    public static final String RETURN_KEY_ACTION = "return-key";
    /**
     * The string value is "delete-forward", not "delete-key", so key bindings have to use this
     * value rather than the constant name.
     */
    public static final String DELETE_KEY_ACTION = "delete-forward";
    /**
     * The string value is "delete-backward", not "backspace-key".
     */
    public static final String BACKSPACE_KEY_ACTION = "delete-backward";
    public static final String DEFAULT_KEY_TYPED_ACTION = "default-key-typed";
    public static final String TAB_KEY_ACTION = "tab-key";
    public static final String SHIFT_TAB_KEY_ACTION = "shift-tab-key";

    public static final String DELETE_SELECTION_ACTION = "delete-selection";
    public static final String DELETE_SELECTION_SPECIAL_ACTION = "delete-selection-special";
    public static final String DELETE_TAB_ACTION = "delete-tab";
    public static final String DELETE_NEXT_CHARACTER_ACTION = "delete-next-character";
    public static final String DELETE_PREVIOUS_CHARACTER_ACTION = "delete-previous-character";
    public static final String DELETE_NEXT_PARAGRAPH_BREAK_ACTION = "delete-next-paragraph-break";
    public static final String DELETE_PREVIOUS_PARAGRAPH_BREAK_ACTION = "delete-previous-paragraph-break";
    public static final String DELETE_BLOCK_ACTION = "delete-block";
    public static final String DELETE_NEXT_WORD_ACTION = "delete-next-word";
    public static final String DELETE_PREVIOUS_WORD_ACTION = "delete-previous-word";

    public static final String INSERT_TAB_ACTION = "insert-tab";
    public static final String INSERT_PARAGRAPH_BREAK_ACTION = "insert-paragraph-break";
    public static final String INSERT_LIST_ITEM_BREAK_ACTION = "insert-list-item-break";
    public static final String INSERT_NEXT_ELEMENT_TEMPLATE_ACTION = "insert-next-element-template";

    public static final String LEAVE_ELEMENT_BEFORE_ACTION = "leave-element-before";
    public static final String LEAVE_ELEMENT_AFTER_ACTION = "leave-element-after";
    public static final String INSERT_PARAGRAPH_BEFORE_BLOCK_ACTION = "insert-paragraph-before-block";
    public static final String INSERT_PARAGRAPH_AFTER_BLOCK_ACTION = "insert-paragraph-after-block";
    public static final String INSERT_PARAGRAPH_BEFORE_CONTAINER_ACTION = "insert-paragraph-before-container";
    public static final String INSERT_PARAGRAPH_AFTER_CONTAINER_ACTION = "insert-paragraph-after-container";
    public static final String INSERT_PARAGRAPH_BEFORE_LIST_ACTION = "insert-paragraph-before-list";
    public static final String INSERT_PARAGRAPH_AFTER_LIST_ACTION = "insert-paragraph-after-list";
    public static final String INSERT_PARAGRAPH_BEFORE_TABLE_ACTION = "insert-paragraph-before-table";
    public static final String INSERT_PARAGRAPH_AFTER_TABLE_ACTION = "insert-paragraph-after-table";

    public static final String CUT_ACTION = "cut";
    public static final String COPY_ACTION = "copy";
    public static final String PASTE_ACTION = "paste";

    public static final String TOGGLE_GRAPHIC_ANTIALIASING_ACTION = "toggle-graphic-antialiasing";
    public static final String TOGGLE_TEXT_ANTIALIASING_ACTION = "toggle-text-antialiasing";
    public static final String TOGGLE_IMAGE_ANTIALIASING_ACTION = "toggle-image-antialiasing";
    public static final String TOGGLE_FRACTIONAL_METRICS_ACTION = "toggle-fractional-metrics";

    public static final String ZOOM_ACTION = "zoom";
    public static final String ZOOM_10_ACTION = "zoom-10";
    public static final String ZOOM_25_ACTION = "zoom-25";
    public static final String ZOOM_50_ACTION = "zoom-50";
    public static final String ZOOM_75_ACTION = "zoom-75";
    public static final String ZOOM_100_ACTION = "zoom-100";
    public static final String ZOOM_125_ACTION = "zoom-125";
    public static final String ZOOM_150_ACTION = "zoom-150";
    public static final String ZOOM_175_ACTION = "zoom-175";
    public static final String ZOOM_200_ACTION = "zoom-200";
    public static final String ZOOM_300_ACTION = "zoom-300";
    public static final String ZOOM_400_ACTION = "zoom-400";
    public static final String ZOOM_500_ACTION = "zoom-500";
    public static final String INCREASE_ZOOM_ACTION = "increase-zoom";
    public static final String DECREASE_ZOOM_ACTION = "decrease-zoom";
    public static final String ZOOM_MODE_ACTION = "zoom-mode";
    public static final String ZOOM_MODE_USER_DEFINED_ACTION = "zoom-mode-user-defined";
    public static final String ZOOM_MODE_WINDOW_WIDTH_ACTION = "zoom-mode-window-width";
    public static final String ZOOM_MODE_WINDOW_HEIGHT_ACTION = "zoom-mode-window-height";

    public static final String TEXT_SIZE_ACTION = "text-size";
    public static final String TEXT_SIZE_LARGE_ACTION = "text-size-large";
    public static final String TEXT_SIZE_NORMAL_ACTION = "text-size-normal";
    public static final String TEXT_SIZE_SMALL_ACTION = "text-size-small";
    public static final String INCREASE_TEXT_SIZE_ACTION = "increase-text-size";
    public static final String DECREASE_TEXT_SIZE_ACTION = "decrease-text-size";

    public static final String PAGE_MODE_ACTION = "page-mode";
    public static final String PAGE_MODE_CONTINUOUS_ACTION = "page-mode-continuous";
    public static final String PAGE_MODE_SINGLE_SIDED_ACTION = "page-mode-single-sided";
    public static final String PAGE_MODE_DOUBLE_SIDED_ACTION = "page-mode-double-sided";

    public static final String PAGE_INDEX_ACTION = "page-index";
    public static final String PAGE_INDEX_FIRST_ACTION = "page-index-first";
    public static final String PAGE_INDEX_LAST_ACTION = "page-index-last";
    public static final String INCREASE_PAGE_INDEX_ACTION = "increase-page-index";
    public static final String DECREASE_PAGE_INDEX_ACTION = "decrease-page-index";

    public static final String REFRESH_ALL_ACTION = "refresh-all";
    public static final String REFRESH_BOXES_ACTION = "refresh-boxes";
    public static final String REFRESH_STYLE_ACTION = "refresh-style";
    public static final String REFRESH_LAYOUT_ACTION = "refresh-layout";
    public static final String REFRESH_POSITION_ACTION = "refresh-position";

    /**
     * The string value ends in "show-marks", not "show-markers"; bindings must match the string,
     * not the constant name.
     */
    public static final String TOGGLE_SHOW_MARKERS_ACTION = "toggle-show-marks";
    public static final String TOGGLE_SHOW_TABLE_GRID_ACTION = "toggle-show-table-grid";
    public static final String TOGGLE_SHOW_CONTAINER_GRID_ACTION = "toggle-show-container-grid";

    public static final String TOGGLE_AUTO_SPELLCHECK_ACTION = "toggle-auto-spellcheck";
    public static final String SET_SPELLCHECK_LANGUAGE_ACTION = "set-spellcheck-language";

    public static final String REMOVE_COMMENT_ACTION = "remove-comment";
    public static final String REMOVE_ALL_COMMENTS_ACTION = "remove-all-comments";
    public static final String SHOW_COMMENTS_DISABLED_ACTION = "show-comments-disabled";
    public static final String SHOW_COMMENTS_INLINE_ACTION = "show-comments-inline";
    public static final String SHOW_COMMENTS_BUBBLES_ACTION = "show-comments-bubbles";

    /**
     * This handler will be used to delegate the filter event to the action observers.
     */
    private static final ActionObserverFilterHandler filterHandler = new ActionObserverFilterHandler();

    /**
     * This handler will be used to delegate the performed event to the action observers.
     */
    private static final ActionObserverPerformedHandler performedHandler = new ActionObserverPerformedHandler();

    /**
     * The two numbers after each file name are the hot-spot coordinates. For example, (7, 17) on
     * the select-top cursor and (7, 0) on the select-bottom cursor put the active point at
     * opposite ends of the image, so the tip follows the arrow direction.
     */
    private static final Cursor selectTopCursor =
        loadCursor("selectTopCursor.gif", 7, 17, "selectTopCursor");
    private static final Cursor selectBottomCursor =
        loadCursor("selectBottomCursor.gif", 7, 0, "selectBottomCursor");
    private static final Cursor selectLeftCursor =
        loadCursor("selectLeftCursor.gif", 17, 7, "selectLeftCursor");
    private static final Cursor selectRightCursor =
        loadCursor("selectRightCursor.gif", 0, 7, "selectRightCursor");
    /**
     * For the resize cursors the hot spot is (11, 5) for width and (5, 11) for height, which are
     * the same coordinates with the axes swapped.
     */
    private static final Cursor resizeWidthCursor =
        loadCursor("resizeWidthCursor.gif", 11, 5, "resizeWidthCursor");
    private static final Cursor resizeHeightCursor =
        loadCursor("resizeHeightCursor.gif", 5, 11, "resizeHeightCursor");

    private Log log = new Log();

    private BeanPropertySynchronizer propertySynchronizer;

    private ActionPool actionPool = new ActionPool();

    private ListenerList actionObservers;

    private boolean enabled;

    private EditableElementIterator editableElementIterator = new EditableElementIterator();
    private BlockLevelIterator blockLevelIterator = new BlockLevelIterator();
    private IdManager idManager;
    private WordFinishedTrigger wordFinishedTrigger;
    private ArrayList cloneRules;
    private ElementResizeManager elementResizeManager;

    private MarkupLanguageConfig markupLanguageConfig = new MarkupLanguageConfig();

    private FormatList documentRootFormatList;

    /**
     * This caret element list provides the document root element.
     */
    private DocumentRootElementList documentRootElementList = new DocumentRootElementList();

    private ElementSiblingCollector elementCollector;

    private ChangeToolkit changeToolkit;

    /**
     * The collector for the inline-level elements at caret position or selection.
     */
    final ElementPathCollector inlineLevelCollector;

    /**
     * The caret element list providing the inline-level elements.
     */
    final InlineLevelElementList inlineLevelElements = new InlineLevelElementList();

    /**
     * The format provider for the inline-level elements.
     *
     * @see #inlineLevelElements
     * @see #inlineLevelCollector
     */
    final GenericFormatProvider inlineLevelFormatProvider;

    /**
     * The format list for the inline channel.
     */
    final FormatList inlineLevelFormatList = new FormatList();

    /**
     * The collector for the block-level elements at caret position or selection.
     */
    final ElementPathCollector blockLevelCollector;

    /**
     * The caret element list providing the block-level elements.
     */
    final BlockLevelElementList blockLevelElements = new BlockLevelElementList();

    /**
     * The format provider for the block-level elements.
     *
     * @see #blockLevelElements
     * @see #blockLevelCollector
     */
    final GenericFormatProvider blockLevelFormatProvider;

    /**
     * The format list for the block channel.
     *
     * @see #inlineLevelFormatList
     */
    final FormatList blockLevelFormatList = new FormatList();

    /**
     * Holds element-level entries as a separate channel from the inline and block lists.
     */
    private ElementElementList elementElementList = new ElementElementList();

    /**
     * The range of the current ancestor fragment.
     */
    private Range currentAncestorFragment;

    /**
     * Each toolkit receives this kit during field initialization, before any constructor body
     * runs. A toolkit constructor must therefore not depend on fields that the kit's constructor
     * assigns later, such as the collectors.
     */
    private final FormatToolkit formatToolkit = new FormatToolkit(this);

    private final InlineToolkit inlineToolkit = new InlineToolkit(this);

    private final BlockToolkit blockToolkit = new BlockToolkit(this);

    private final ContainerToolkit containerToolkit = new ContainerToolkit(this);

    private final ListToolkit listToolkit = new ListToolkit(this);

    private final TableToolkit tableToolkit = new TableToolkit(this);

    private final RootBlockToolkit rootBlockToolkit = new RootBlockToolkit(this);

    private final CommentToolkit commentToolkit = new CommentToolkit(this);

    private final StyleTemplateManager styleTemplateManager = new StyleTemplateManager(this);

    private final ReferenceToolkit referenceToolkit = new ReferenceToolkit(this);

    private final DocumentStatisticsToolkit documentStatisticsToolkit = new DocumentStatisticsToolkit(this);

    private JXMLComponent component;

    private Caret caret;

    private ComponentDocumentListener componentDocumentListener;

    private PSVIDocumentImplExt document;

    private CSSStyledDocument styledDocument;

    private ImportHandler importHandler;

    private ExportHandler exportHandler;

    /**
     * Each ContextHandlerList is created empty here. Handlers are tried in list order until one
     * returns true, as the delete-selection handlers show by returning false.
     */
    private ContextHandlerList insertHandlers = new ContextHandlerList();

    private ContextHandlerList backspaceHandlerList = new ContextHandlerList();

    private ContextHandlerList deleteHandlerList = new ContextHandlerList();

    private ContextHandlerList keyHandlers = new ContextHandlerList();

    private ContextHandlerList contextHandlers = new ContextHandlerList();

    private ContextHandlerList increaseIndentList = new ContextHandlerList();

    private ContextHandlerList decreaseIndentList = new ContextHandlerList();

    /**
     * The handler handling selection deletions.
     */
    private ContextHandler deleteSelectionHandler = new DeleteSelectionHandler();

    /**
     * The handler handling special selection deletions.
     */
    private ContextHandler deleteSelectionSpecialHandler = new DeleteSelectionSpecialHandler();

    /**
     * The handler to delete a tabulator character.
     */
    private ContextHandler deleteTabHandler = new InlineToolkit.DeleteTabDotHandler(this);

    /**
     * The handler to delete the next character.
     */
    private ContextHandler deleteNextCharacterHandler = new InlineToolkit.DeleteNextCharacterDotHandler(this);

    /**
     * The handler to delete the previous character.
     */
    private ContextHandler deletePreviousCharacterHandler = new InlineToolkit.DeletePreviousCharacterDotHandler(this);

    /**
     * The handler to delete the next paragraph break.
     */
    private ContextHandler deleteNextParagraphBreakHandler = new BlockToolkit.DeleteNextParagraphBreakDotHandler(this);

    /**
     * The handler to delete the previous paragraph break.
     */
    private ContextHandler deletePreviousParagraphBreakHandler =
        new BlockToolkit.DeletePreviousParagraphBreakDotHandler(this);

    /**
     * The handler to insert a tabulator character.
     */
    private ContextHandler insertTabHandler = new InlineToolkit.InsertTabDotHandler(this);

    /**
     * The handler to insert a paragraph break.
     */
    private ContextHandler insertParagraphBreakHandler = new BlockToolkit.InsertParagraphBreakDotHandler(this);

    /**
     * The handler to insert a list item break.
     */
    private ContextHandler insertListItemBreakHandler = new ListToolkit.InsertListItemBreakDotHandler(this);

    /**
     * The handler to insert the next element template.
     */
    private ContextHandler insertNextElementTemplateHandler = new BlockToolkit.InsertNextElementTemplateDotHandler(this);

    /**
     * The handler to insert a paragraph before the container.
     */
    private ContextHandler insertParagraphBeforeContainerHandler =
        new ContainerToolkit.InsertParagraphBeforeContainerDotHandler(this);

    /**
     * The handler to insert a paragraph after the container.
     */
    private ContextHandler insertParagraphAfterContainerHandler =
        new ContainerToolkit.InsertParagraphAfterContainerDotHandler(this);

}
