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
import com.dallator.edf.caret.InsertionCaretUpdate;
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
import com.dallator.edf.changes.DefaultFinalizer;
import com.dallator.edf.comments.CommentListStyleRange;
import com.dallator.edf.editop.DeletionFinalizer;
import com.dallator.edf.editop.InsertionFinalizer;
import com.dallator.util.swing.SwingToolkit;
import java.awt.event.KeyEvent;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockConfig;
import com.dallator.edf.comments.CommentConfig;
import com.dallator.edf.comments.CommentList;
import com.dallator.edf.container.ContainerConfig;
import com.dallator.edf.editop.EditFilter;
import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.NodeFormatProvider;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.inline.InlineConfig;
import com.dallator.edf.lists.ListConfig;
import com.dallator.edf.rootblock.RootBlockFormattingRule;
import com.dallator.edf.tables.TableConfig;
import com.dallator.edf.transfer.DefaultExportHandler;
import com.dallator.edf.transfer.DefaultImportHandler;
import com.dallator.edf.transfer.ExportFlavor;
import com.dallator.edf.transfer.ImportFlavor;
import com.dallator.edf.transfer.XMLTransferHandler;
import com.dallator.util.MapIterator;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.PSVIDOMImplementationImplExt;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import java.util.Collection;
import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import org.w3c.dom.DocumentType;
import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.editop.CloneRule;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.Replacement;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.FormatIterator;
import com.dallator.util.dom.RangeToolkit;
import org.w3c.dom.Element;
import org.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.edf.block.BlockFragment;
import com.dallator.edf.util.ToPlainTextTransformer;
import com.dallator.util.StringToolkit;
import com.dallator.util.css.properties.ReplacedElementProperty;
import com.dallator.xml.core.model.style.PseudoElementToolkit;
import com.dallator.xml.sourceloader.XMLSerializer;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.util.ResourceToolkit;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import com.dallator.edf.action.BooleanPropertyAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.FloatPropertyAction;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.action.IntegerPropertyAction;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.GenericFormatting;
import com.dallator.util.action.ActionPoolEvent;
import com.dallator.util.action.ActionPoolListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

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
            if (caret.getSelectionType() == Caret.SELECTION_TYPE_WORD) {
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
   * Untyped list of Format objects; nulls are never added and duplicates are allowed.
   */
  private ArrayList blockContextFormats = new ArrayList();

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


  private ContextHandler insertParagraphBeforeTableDotHandler = new TableToolkit.InsertParagraphBeforeTableDotHandler(this);

  private ContextHandler insertParagraphAfterTableDotHandler = new TableToolkit.InsertParagraphAfterTableDotHandler(this);

  private ContextHandler insertRowBeforeDotHandler = new TableToolkit.InsertRowBeforeDotHandler(this);

  private ContextHandler insertRowAfterDotHandler = new TableToolkit.InsertRowAfterDotHandler(this);

  private ContextHandler moveNextTableCellDotHandler = new TableToolkit.MoveNextTableCellDotHandler(this);

  private ContextHandler movePreviousTableCellDotHandler = new TableToolkit.MovePreviousTableCellDotHandler(this);

  private Cursor cursor;

  private Cursor editCursor;

  private Cursor selectionCursor;

  private Cursor dragCursor;

  private Cursor moveCursor;

  private Cursor resizeCursor;

  private Cursor insertCursor;

  public XMLEditorKit() {
    // The listener is registered before any putAction call, so it is already attached when every
    // action below is added to the pool.
    actionPool.addActionPoolListener(new ActionPoolHandler());

    editableElementIterator.setEditorKit(this);

    blockLevelIterator.setEditorKit(this);

    documentRootElementList.setEditorKit(this);

    // The sibling collector is created here rather than at its declaration so that it is built
    // after the iterators and lists above have been given this kit.
    elementCollector = new ElementSiblingCollector(this);
    elementElementList.setEditorKit(this);

    // The inline collector is the only one switched to inline fragments; the block collector below
    // keeps its default. Swapping these flags would change which elements each format list
    // reports.
    inlineLevelCollector = new ElementPathCollector(this);
    inlineLevelCollector.setUseInlineFragments(true);
    inlineLevelElements.setEditorKit(this);
    inlineLevelFormatProvider = new GenericFormatProvider(this);
    // Each format list is paired with its own element list and its own provider. The inline and
    // block chains must not share instances, because each provider was created for one level only.
    inlineLevelFormatList.setElementList(inlineLevelElements);
    inlineLevelFormatList.setFormatProvider(inlineLevelFormatProvider);

    blockLevelCollector = new ElementPathCollector(this);
    blockLevelElements.setEditorKit(this);
    blockLevelFormatProvider = new GenericFormatProvider(this);
    blockLevelFormatList.setElementList(blockLevelElements);
    blockLevelFormatList.setFormatProvider(blockLevelFormatProvider);

    // The keys registered here are plain strings. Any change record that uses a different spelling
    // will not reach these finalizers.
    ChangeToolkit changeToolkit = getChangeToolkit();
    changeToolkit.putFinalizationHandler("ro-edf-deletion", new DeletionFinalizer()); //NOI18N
    changeToolkit.putFinalizationHandler("ro-edf-insertion", new InsertionFinalizer()); //NOI18N
    changeToolkit.putFinalizationHandler("ro-edf-change", new DefaultFinalizer()); //NOI18N

    editCursor = getSelectTopCursor();
    selectionCursor = getSelectBottomCursor();
    dragCursor = getSelectLeftCursor();
    moveCursor = getSelectRightCursor();
    resizeCursor = getResizeWidthCursor();
    insertCursor = getResizeHeightCursor();

    // Import and export handlers come from overridable factory methods. A subclass override runs
    // while this constructor is still executing, so it must not rely on the subclass's own fields
    // being initialised.
    setImportHandler(createImportHandler());
    setExportHandler(createExportHandler());

    // Navigation
    putAction(new MoveUpAction("move-up", this, "Move Up")); //NOI18N
    putAction(new MoveDownAction("move-down", this, "Move Down")); //NOI18N
    putAction(new MoveLeftAction("move-left", this, "Move Left")); //NOI18N
    putAction(new MoveRightAction("move-right", this, "Move Right")); //NOI18N
    putAction(new MoveWordLeftAction("move-word-left", this, "Move Word Left")); //NOI18N
    putAction(new MoveWordRightAction("move-word-right", this, "Move Word Right")); //NOI18N
    putAction(new MoveNextWordAction("move-next-word", this, "Move Next Word")); //NOI18N
    putAction(new MovePreviousWordAction("move-previous-word", this, "Move Previous Word")); //NOI18N
    putAction(new MoveNextBlockAction("move-next-block", this, "Move Next Block")); //NOI18N
    putAction(new MovePreviousBlockAction("move-previous-block", this, "Move Previous Block")); //NOI18N
    putAction(new MoveNextPageAction("move-next-page", this, "Move Next Page")); //NOI18N
    putAction(new MovePreviousPageAction("move-previous-page", this, "Move Previous Page")); //NOI18N
    putAction(new MovePageStartAction("move-page-start", this, "Move Page Start")); //NOI18N
    putAction(new MovePageEndAction("move-page-end", this, "Move Page End")); //NOI18N
    putAction(new MovePageUpAction("move-page-up", this, "Move Page Up")); //NOI18N
    putAction(new MovePageDownAction("move-page-down", this, "Move Page Down")); //NOI18N
    putAction(new MoveLineStartAction("move-line-start", this, "Move Line Start")); //NOI18N
    putAction(new MoveLineEndAction("move-line-end", this, "Move Line End")); //NOI18N
    putAction(new MoveDocumentStartAction("move-document-start", this, "Move Document Start")); //NOI18N
    putAction(new MoveDocumentEndAction("move-document-end", this, "Move Documet End")); //NOI18N
    putAction(new MoveNextTableCellAction("move-next-table-cell", this, "Move Next Table Cell")); //NOI18N
    putAction(new MovePreviousTableCellAction("move-previous-table-cell", this, "Move Previous Table Cell")); //NOI18N

    // Selection
    putAction(new SelectUpAction("select-up", this, "Select Up")); //NOI18N
    putAction(new SelectDownAction("select-down", this, "Select Down")); //NOI18N
    putAction(new SelectLeftAction("select-left", this, "Select Left")); //NOI18N
    putAction(new SelectRightAction("select-right", this, "Select Right")); //NOI18N
    putAction(new SelectLineAction("select-line", this, "Select Line")); //NOI18N
    putAction(new SelectLineStartAction("select-line-start", this, "Select Line Start")); //NOI18N
    putAction(new SelectLineEndAction("select-line-end", this, "Select Line End")); //NOI18N
    putAction(new SelectPageAction("select-page", this, "Select Page")); //NOI18N
    putAction(new SelectPageStartAction("select-page-start", this, "Select Page Start")); //NOI18N
    putAction(new SelectPageEndAction("select-page-end", this, "Select Page End")); //NOI18N
    putAction(new SelectNextPageAction("select-next-page", this, "Select Next Page")); //NOI18N
    putAction(new SelectPreviousPageAction("select-previous-page", this, "Select Previous Page")); //NOI18N
    putAction(new SelectPageUpAction("select-page-up", this, "Select Page Up")); //NOI18N
    putAction(new SelectPageDownAction("select-page-down", this, "Select Page Down")); //NOI18N
    putAction(new SelectDocumentStartAction("select-document-start", this, "Select Document Start")); //NOI18N
    putAction(new SelectDocumentEndAction("select-document-end", this, "Select Document End")); //NOI18N
    putAction(new SelectWordAction("select-word", this, "Select Word")); //NOI18N
    putAction(new SelectWordLeftAction("select-word-left", this, "Select Word Left")); //NOI18N
    putAction(new SelectWordRightAction("select-word-right", this, "Select Word Right")); //NOI18N
    putAction(new SelectNextWordAction("select-next-word", this, "Select Next Word")); //NOI18N
    putAction(new SelectPreviousWordAction("select-previous-word", this, "Select Previous Word")); //NOI18N
    putAction(new SelectSentenceAction("select-sentence", this, "Select Sentence")); //NOI18N
    putAction(new SelectBlockAction("select-block", this, "Select Paragraph")); //NOI18N
    putAction(new SelectNextBlockAction("select-next-block", this, "Select Next Block")); //NOI18N
    putAction(new SelectPreviousBlockAction("select-previous-block", this, "Select Previous Block")); //NOI18N
    putAction(new SelectListAction("select-list", this, "Select List")); //NOI18N
    putAction(new SelectListItemAction("select-list-item", this, "Select List Item")); //NOI18N
    putAction(new TableToolkit.SelectTableAction("select-table", this, "Select Table")); //NOI18N
    putAction(new TableToolkit.SelectRowAction("select-table-row", this, "Select Table Row")); //NOI18N
    putAction(new TableToolkit.SelectColumnAction("select-table-column", this, "Select Table Column")); //NOI18N
    putAction(new TableToolkit.SelectCellAction("select-table-cell", this, "Select Table Cell")); //NOI18N
    putAction(new TableToolkit.SelectCaptionAction("select-table-caption", this, "Select Table Caption")); //NOI18N
    putAction(new SelectAllAction("select-all", this, "Select All")); //NOI18N

    // Scrolling
    putAction(new ScrollUpAction("scroll-up", this, "Scroll Up")); //NOI18N
    putAction(new ScrollDownAction("scroll-down", this, "Scroll Down")); //NOI18N
    putAction(new ScrollLeftAction("scroll-left", this, "Scroll Left")); //NOI18N
    putAction(new ScrollRightAction("scroll-right", this, "Scroll Right")); //NOI18N

    // Editing
    putAction(new InlineToolkit.DefaultKeyTypedAction("default-key-typed", this, "Key Typed")); //NOI18N
    putAction(new ReturnKeyAction("return-key", this, "Return")); //NOI18N
    putAction(new BackspaceKeyAction("delete-backward", this, "Backspace")); //NOI18N
    putAction(new DeleteKeyAction("delete-forward", this, "Delete")); //NOI18N
    // The boolean passed after the id is true for editing actions and false for the simple move
    // and select actions, which use the shorter constructors.
    putAction(new TabKeyAction("tab-key", true, this, "Tab")); //NOI18N
    putAction(new ShiftTabKeyAction("shift-tab-key", true, this, "Shift Tab")); //NOI18N
    // These two entries differ only in the fifth argument, false versus true. The "-special"
    // variant is the one that the handler list for the Delete key pairs with
    // DeleteSelectionSpecialHandler.
    putAction(new DeleteSelectionAction("delete-selection", true, this, "Delete Selection", false, true)); //NOI18N
    putAction(new DeleteSelectionAction("delete-selection-special", true, this, "Delete Selection Special", true, true)); //NOI18N
    putAction(new InlineToolkit.DeleteTabAction("delete-tab", true, this, "Delete Tab")); //NOI18N
    putAction(new InlineToolkit.DeleteNextCharacterAction("delete-next-character", true, this, "Delete Next Character")); //NOI18N
    putAction(new InlineToolkit.DeletePreviousCharacterAction("delete-previous-character", true, this, "Delete Previous Character")); //NOI18N
    putAction(new BlockToolkit.DeleteNextParagraphBreakAction("delete-next-paragraph-break", true, this, "Delete Next Paragraph Break")); //NOI18N
    putAction(new BlockToolkit.DeletePreviousParagraphBreakAction("delete-previous-paragraph-break", true, this, "Delete Previous Paragraph Break")); //NOI18N
    putAction(new BlockToolkit.DeleteParagraphAction("delete-block", true, this, "Delete Block")); //NOI18N
    // The last argument selects the direction: false deletes the next word and true deletes the
    // previous word.
    putAction(new InlineToolkit.DeleteWordAction("delete-next-word", true, this, "Delete Next Word", false)); //NOI18N
    putAction(new InlineToolkit.DeleteWordAction("delete-previous-word", true, this, "Delete Previous Word", true)); //NOI18N
    putAction(new InlineToolkit.InsertTabAction("insert-tab", true, this, "Insert Tab")); //NOI18N
    putAction(new BlockToolkit.InsertParagraphBreakAction("insert-paragraph-break", true, this, "Insert Paragraph Break")); //NOI18N
    putAction(new ListToolkit.InsertListItemBreakAction("insert-list-item-break", true, this, "Insert List Item Break")); //NOI18N
    putAction(new BlockToolkit.InsertNextElementTemplateAction("insert-next-element-template", true, this, "Insert Next Element Template")); //NOI18N
    // The int argument picks which enclosing structure the new paragraph is placed beside. 0 is
    // the block, 1 the container, 2 the list, 3 the table, and 4 is used for leaving the current
    // element. The boolean selects the side: false inserts before and true inserts after.
    putAction(new BlockToolkit.InsertParagraphAction("leave-element-before", true, this, "Leave Element Before", BlockToolkit.InsertParagraphAction.CONTEXT_STRUCTURE_ROOTS, false)); //NOI18N
    putAction(new BlockToolkit.InsertParagraphAction("leave-element-after", true, this, "Leave Element After", BlockToolkit.InsertParagraphAction.CONTEXT_STRUCTURE_ROOTS, true)); //NOI18N
    putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-before-block", true, this, "Insert Paragraph Before Block", BlockToolkit.InsertParagraphAction.CONTEXT_BLOCK, false)); //NOI18N
    putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-after-block", true, this, "Insert Paragraph After Block", BlockToolkit.InsertParagraphAction.CONTEXT_BLOCK, true)); //NOI18N
    putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-before-container", true, this, "Insert Paragraph Before Container", BlockToolkit.InsertParagraphAction.CONTEXT_CONTAINER, false)); //NOI18N
    putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-after-container", true, this, "Insert Paragraph After Container", BlockToolkit.InsertParagraphAction.CONTEXT_CONTAINER, true)); //NOI18N
    putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-before-list", true, this, "Insert Paragraph Before List", BlockToolkit.InsertParagraphAction.CONTEXT_LIST, false)); //NOI18N
    putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-after-list", true, this, "Insert Paragraph After List", BlockToolkit.InsertParagraphAction.CONTEXT_LIST, true)); //NOI18N
    putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-before-table", true, this, "Insert Paragraph Before Table", BlockToolkit.InsertParagraphAction.CONTEXT_TABLE, false)); //NOI18N
    putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-after-table", true, this, "Insert Paragraph After Table", BlockToolkit.InsertParagraphAction.CONTEXT_TABLE, true)); //NOI18N

    // Clipboard
    putAction(new CutAction("cut", this, "Cut")); //NOI18N
    putAction(new CopyAction("copy", this, "Copy")); //NOI18N
    putAction(new PasteAction("paste", this, "Paste")); //NOI18N

    // View
    putAction(new ToggleGraphicAntialiasingAction("toggle-graphic-antialiasing", this, "Graphic Antialiasing")); //NOI18N
    putAction(new ToggleTextAntialiasingAction("toggle-text-antialiasing", this, "Text Antialiasing")); //NOI18N
    putAction(new ToggleImageAntialiasingAction("toggle-image-antialiasing", this, "Image Antialiasing")); //NOI18N
    putAction(new ToggleFractionalMetricsAction("toggle-fractional-metrics", this, "Fractional Metrics")); //NOI18N
    putAction(new ToggleShowMarkersAction("toggle-show-marks", this, "Show Markers")); //NOI18N
    putAction(new ToggleShowTableGridAction("toggle-show-table-grid", this, "Show Table Grid")); //NOI18N
    putAction(new ToggleShowContainerGridAction("toggle-show-container-grid", this, "Show Container Grid")); //NOI18N

    // Zoom
    putAction(new ZoomAction("zoom", false, this, "Zoom")); //NOI18N
    // Zoom factors are fractions of 1.0. For example, 0.25f is shown as "25%" and 5.0f as "500%",
    // so the id, the label and the factor must be kept in step.
    putAction(new SetZoomAction("zoom-10", this, "10%", 0.1f)); //NOI18N
    putAction(new SetZoomAction("zoom-25", this, "25%", 0.25f)); //NOI18N
    putAction(new SetZoomAction("zoom-50", this, "50%", 0.5f)); //NOI18N
    putAction(new SetZoomAction("zoom-75", this, "75%", 0.75f)); //NOI18N
    putAction(new SetZoomAction("zoom-100", this, "100%", 1.0f)); //NOI18N
    putAction(new SetZoomAction("zoom-125", this, "125%", 1.25f)); //NOI18N
    putAction(new SetZoomAction("zoom-150", this, "150%", 1.5f)); //NOI18N
    putAction(new SetZoomAction("zoom-175", this, "175%", 1.75f)); //NOI18N
    putAction(new SetZoomAction("zoom-200", this, "200%", 2.0f)); //NOI18N
    putAction(new SetZoomAction("zoom-300", this, "300%", 3.0f)); //NOI18N
    putAction(new SetZoomAction("zoom-400", this, "400%", 4.0f)); //NOI18N
    putAction(new SetZoomAction("zoom-500", this, "500%", 5.0f)); //NOI18N
    putAction(new IncreaseZoomAction("increase-zoom", this, "Increase")); //NOI18N
    putAction(new DecreaseZoomAction("decrease-zoom", this, "Decrease")); //NOI18N
    putAction(new ZoomModeAction("zoom-mode", this, "Zoom Mode")); //NOI18N
    // Zoom mode constants: 0 is user defined, 1 fits the window width, and 2 fits the window
    // height.
    putAction(new SetZoomModeAction("zoom-mode-user-defined", this, "User Defined", JXMLComponent.ZOOM_MODE_USER_DEFINED)); //NOI18N
    putAction(new SetZoomModeAction("zoom-mode-window-width", this, "Window Width", JXMLComponent.ZOOM_MODE_WINDOW_WIDTH)); //NOI18N
    putAction(new SetZoomModeAction("zoom-mode-window-height", this, "Window Height", JXMLComponent.ZOOM_MODE_WINDOW_HEIGHT)); //NOI18N

    // Text Size
    putAction(new TextSizeAction("text-size", false, this, "Text Size")); //NOI18N
    // The text size factor is relative to 1.0, which is "Normal". "Large" is 1.4 times normal and
    // "Small" is 0.75 times normal.
    putAction(new SetTextSizeAction("text-size-large", this, "Large", 1.4f)); //NOI18N
    putAction(new SetTextSizeAction("text-size-normal", this, "Normal", 1.0f)); //NOI18N
    putAction(new SetTextSizeAction("text-size-small", this, "Small", 0.75f)); //NOI18N
    putAction(new IncreaseTextSizeAction("increase-text-size", this, "Increase")); //NOI18N
    putAction(new DecreaseTextSizeAction("decrease-text-size", this, "Decrease")); //NOI18N

    // Page Mode
    putAction(new PageModeAction("page-mode", this, "Page Mode")); //NOI18N
    // Page mode constants: 0 is continuous, 1 is single sided, and 2 is double sided.
    putAction(new SetPageModeAction("page-mode-continuous", this, "Continuous", JXMLComponent.PAGE_MODE_CONTINUOUS)); //NOI18N
    putAction(new SetPageModeAction("page-mode-single-sided", this, "Single Sided", JXMLComponent.PAGE_MODE_SINGLE_SIDED)); //NOI18N
    putAction(new SetPageModeAction("page-mode-double-sided", this, "Double Sided", JXMLComponent.PAGE_MODE_DOUBLE_SIDED)); //NOI18N

    // Page Index
    putAction(new PageIndexAction("page-index", false, this, "Page Index")); //NOI18N
    putAction(new SetPageIndexFirstAction("page-index-first", false, this, "Go to First Page")); //NOI18N
    putAction(new SetPageIndexLastAction("page-index-last", false, this, "Go to Last Page")); //NOI18N
    putAction(new IncreasePageIndexAction("increase-page-index", false, this, "Go to Next Page")); //NOI18N
    putAction(new DecreasePageIndexAction("decrease-page-index", false, this, "Go to Previous Page")); //NOI18N

    // Refresh
    putAction(new RefreshAction("refresh-all", this, "Refresh", JXMLComponent.REFRESH_ALL)); //NOI18N
    putAction(new RefreshAction("refresh-boxes", this, "Refresh Boxes", JXMLComponent.REFRESH_BOXES)); //NOI18N
    putAction(new RefreshAction("refresh-style", this, "Refresh Style", JXMLComponent.REFRESH_STYLE)); //NOI18N
    putAction(new RefreshAction("refresh-layout", this, "Refresh Layout", JXMLComponent.REFRESH_LAYOUT)); //NOI18N
    putAction(new RefreshAction("refresh-position", this, "Refresh Position", JXMLComponent.REFRESH_POSITION)); //NOI18N

    // Spell Checker
    putAction(new ToggleAutoSpellCheckAction("toggle-auto-spellcheck", this, "Auto Spell Check")); //NOI18N

    // Comments
    putAction(new CommentToolkit.RemoveCommentAction("remove-comment", true, this, "Remove Comment")); //NOI18N
    putAction(new CommentToolkit.RemoveAllCommentsAction("remove-all-comments", true, this, "Remove All Comments")); //NOI18N
    // Comment display mode constants start at 1, not 0. The values are 1 for disabled, 2 for
    // inline and 3 for bubbles.
    putAction(new CommentListStyleRange.SetDisplayModeAction("show-comments-disabled", this, "Disabled", CommentListStyleRange.DISPLAY_MODE_DISABLED)); //NOI18N
    putAction(new CommentListStyleRange.SetDisplayModeAction("show-comments-inline", this, "Inline", CommentListStyleRange.DISPLAY_MODE_INLINE)); //NOI18N
    putAction(new CommentListStyleRange.SetDisplayModeAction("show-comments-bubbles", this, "Bubbles", CommentListStyleRange.DISPLAY_MODE_BUBBLES)); //NOI18N

    // Context Handlers
    insertHandlers.addLast(insertParagraphBeforeContainerHandler);
    insertHandlers.addLast(insertParagraphAfterContainerHandler);
    insertHandlers.addLast(insertParagraphBeforeTableDotHandler);
    insertHandlers.addLast(insertParagraphAfterTableDotHandler);
    insertHandlers.addLast(insertListItemBreakHandler);
    insertHandlers.addLast(insertNextElementTemplateHandler);
    insertHandlers.addLast(insertParagraphBreakHandler);

    // Backspace first considers deleting a selection. Only after that does it consider removing a
    // character and then a paragraph break before the caret.
    backspaceHandlerList.addLast(deleteSelectionHandler);
    backspaceHandlerList.addLast(deletePreviousCharacterHandler);
    backspaceHandlerList.addLast(deletePreviousParagraphBreakHandler);

    // Delete mirrors the Backspace list but looks forward from the caret. It starts with the
    // special selection handler instead of the plain one.
    deleteHandlerList.addLast(deleteSelectionSpecialHandler);
    deleteHandlerList.addLast(deleteNextCharacterHandler);
    deleteHandlerList.addLast(deleteNextParagraphBreakHandler);

    // This list is keyed to the forward key. The table cases, adding a row after or moving to the
    // next cell, are placed ahead of inserting a tab character.
    keyHandlers.addLast(insertRowAfterDotHandler);
    keyHandlers.addLast(moveNextTableCellDotHandler);
    keyHandlers.addLast(insertTabHandler);

    // This list is the reverse counterpart. Adding a row before or moving to the previous cell is
    // placed ahead of deleting a tab.
    contextHandlers.addLast(insertRowBeforeDotHandler);
    contextHandlers.addLast(movePreviousTableCellDotHandler);
    contextHandlers.addLast(deleteTabHandler);
  }

  //*******************************************
  // Actions
  //*******************************************

  public static class MoveUpAction extends MoveAction {

    public MoveUpAction(String id, XMLEditorKit editorKit, String name) {
      super(id, true, editorKit, name);
      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_UP, false, false, false));
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      // There may be no caret, for example before a document is shown. In that case the action
      // does nothing instead of failing.
      Caret caret = getCaret();
      if(caret != null) {
        caret.moveUp();
      }
    }
  }

  /**
   * Moves the caret down one step. It is bound to the plain Down arrow and does nothing when no
   * caret exists.
   */
  public static class MoveDownAction extends MoveAction {

    public MoveDownAction(String id, XMLEditorKit editorKit, String name) {
      super(id, true, editorKit, name);
      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_DOWN, false, false, false));
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      Caret caret = getCaret();
      if(caret != null) {
        caret.moveDown();
      }
    }
  }

  /**
   * Moves the caret left one step. It is bound to the plain Left arrow and does nothing when no
   * caret exists.
   */
  public static class MoveLeftAction extends MoveAction {

    public MoveLeftAction(String id, XMLEditorKit editorKit, String name) {
      super(id, true, editorKit, name);
      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_LEFT, false, false, false));
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      Caret caret = getCaret();
      if(caret != null) {
        caret.moveLeft();
      }
    }
  }

  /**
   * Moves the caret right one step. It is bound to the plain Right arrow and does nothing when no
   * caret exists.
   */
  public static class MoveRightAction extends MoveAction {

    public MoveRightAction(String id, XMLEditorKit editorKit, String name) {
      super(id, true, editorKit, name);
      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_RIGHT, false, false, false));
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      Caret caret = getCaret();
      if(caret != null) {
        caret.moveRight();
      }
    }
  }

  /**
   * Moves the caret one word to the left. The key stroke comes from SwingToolkit.getWordKeyStroke,
   * so the word modifier follows that helper rather than a fixed key.
   */
  public static class MoveWordLeftAction extends MoveAction {

    public MoveWordLeftAction(String id, XMLEditorKit editorKit, String name) {
      super(id, true, editorKit, name);
      setAccelerator(SwingToolkit.getWordKeyStroke(false, false));
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      Caret caret = getCaret();
      if(caret != null) {
        caret.moveWordLeft();
      }
    }
  }

  /**
   * Moves the caret to the start of the page. No accelerator is set, so this action can only be
   * triggered by id or from a menu.
   */
  public static class MovePageStartAction extends MoveAction {

    public MovePageStartAction(String id, XMLEditorKit editorKit, String name) {
      super(id, true, editorKit, name);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      // As with the other move actions, a missing caret makes this action do nothing.
      Caret caret = getCaret();
      if(caret != null) {
        caret.movePageStart();
      }
    }
  }

  /** The context handler. */
  private ContextHandler contextHandler = new TableToolkit.MovePreviousTableCellDotHandler(this);

  /**
   * Returns the <CODE>Log</CODE> to use.
   * @return <CODE>Log</CODE>: The log to use
   */
  public Log getLog() {
    return log;
  }

  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  /* Component methods */
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

  /**
   * Assigns a text component to the editor kit.
   * @param newComponent <CODE>JXMLComponent</CODE>: The component to set
   */
  public final void setComponent(final JXMLComponent newComponent) {
    // Equal components are a no-op, so no listeners, actions or transfer handlers get torn down
    // and rebuilt, and no "component" property change fires.
    if (!SystemToolkit.objectEquals(newComponent, component)) {
      final JXMLComponent previousComponent;
      // Teardown of the old component runs before the field is replaced, so every detach call
      // still reaches the component the actions and handlers were installed on.
      if (component != null) {
        // The listener is dropped first so a view change on the old component can no longer call
        // applyDocument while its actions are being deinstalled.
        component.removeDocumentListener(this.componentDocumentListener);
        this.componentDocumentListener = null;

        final MapIterator iterator;
        for (iterator = this.actionPool.iterator(); iterator.hasNext();) {
          iterator.next();
          // Every pooled action is deinstalled here; each one must be installed again below, or it
          // stays bound to the previous component.
          this.deinstallSingleAction((XMLAction) iterator.getValue());
        }

        final TransferHandler transferHandler;
        transferHandler = component.getTransferHandler();
        // Only an XMLTransferHandler carries the import and export handlers; any other
        // TransferHandler is left untouched on both detach and attach.
        if (transferHandler instanceof XMLTransferHandler) {
          ((XMLTransferHandler) transferHandler).setImportHandler(null);
          ((XMLTransferHandler) transferHandler).setExportHandler(null);
        }

        // Releasing the synchronizer stops the kit's log from following the old component's
        // "logger" property; it is never null here because it is always created together with a
        // non-null component.
        propertySynchronizer.release();
        propertySynchronizer = null;
        setCaret(null);
      }
      // The old value is kept so the property change event can report both the previous and the
      // new component.
      previousComponent = this.component;
      this.component = newComponent;
      if (this.component != null) {
        // The kit's "logger" property is bound to the component's log "logger" property; the last
        // argument, TWO_WAY, is passed unchanged to the synchronizer.
        propertySynchronizer = new BeanPropertySynchronizer(log, "logger", this.component.getLog(), "logger", BeanPropertySynchronizer.TWO_WAY);

        final TransferHandler transferHandler;
        transferHandler = component.getTransferHandler();
        // The kit's current handlers are pushed onto the new component, so handlers set while no
        // component was attached still take effect.
        if (transferHandler instanceof XMLTransferHandler) {
          ((XMLTransferHandler) transferHandler).setImportHandler(importHandler);
          ((XMLTransferHandler) transferHandler).setExportHandler(exportHandler);
        }

        // The component's caret is the caret of the kit; it is set before the actions are
        // installed, since actions listen to the caret when they are installed.
        setCaret(this.component.getCaret());

        final MapIterator iterator;
        for (iterator = this.actionPool.iterator(); iterator.hasNext();) {
          iterator.next();
          // Actions are installed only after the transfer handler is set up, and before the
          // document listener is registered.
          this.installSingleAction((XMLAction) iterator.getValue());
        }

        // The listener is registered last, so any document callback sees the component, its
        // transfer handlers and all installed actions already in place.
        this.componentDocumentListener = new ComponentDocumentListener();
        // The document is not applied here; it is applied only when the component reports
        // preViewInitialization.
        this.component.addDocumentListener(this.componentDocumentListener);
      }
      // The event fires after the new state is complete, so listeners that query the kit see the
      // new component.
      firePropertyChange("component", previousComponent, this.component);
    }
  }

  /**
   * Returns the assigned text component.
   * @return <CODE>JXMLComponent</CODE>: The text component
   */
  public final JXMLComponent getComponent() {
    return component;
  }

  /**
   * Returns true if a component has been set.
   * This method is a simple shortcut for <CODE>getComponent() != null</CODE>.
   * @return <CODE>boolean</CODE>: True if a component has been set
   */
  public final boolean hasComponent() {
    return (component != null);
  }

  /**
   * Installs the toolkit. This method simply is "inverse" to
   * <CODE>deinstall()</CODE>. It calls <CODE>setComponent(...)</CODE>
   * and was implemented for situations where a <CODE>TextToolkit</CODE>
   * isn't attached to a permanent component, but either of several.
   * @param forComponent <CODE>JXMLComponent</CODE>: The component to attach to
   */
  public final void install(final JXMLComponent forComponent) {
    // This is the same as setComponent; installing the component that is already set does nothing.
    setComponent(forComponent);
  }

  /**
   * Deinstalls the toolkit. This method simply is "inverse" to
   * <CODE>install(...)</CODE> and is simply a shortcut for
   * <CODE>setComponent(null)</CODE>.
   */
  public final void deinstall() {
    // Passing null runs only the teardown half of setComponent.
    this.setComponent(null);
  }

  /**
   * Returns <CODE>true</CODE> if the toolkit is currently installed
   * into a component, and <CODE>false</CODE> otherwise.
   * This method simply is a shortcut for <CODE>hasComponent()</CODE>.
   * @return <CODE>boolean</CODE>: <CODE>true</CODE> if installed
   * @see #hasComponent()
   */
  public final boolean isInstalled() {
    return this.hasComponent();
  }

  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  /* Document and Caret methods */
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

  /**
   * Assigns a new caret to the editor kit.
   * @param caret <CODE>Caret</CODE>: The new caret
   */
  public final void setCaret(final Caret caret) {
    // A caret equal to the current one causes no property change event.
    if (!SystemToolkit.objectEquals(caret, this.caret)) {
      final Caret previousCaret;
      previousCaret = this.caret;
      this.caret = caret;
      // The caret edits through this kit; a caret that is replaced is let go.
      if (previousCaret != null) {
        previousCaret.setEditorKit(null);
      }
      if (this.caret != null) {
        this.caret.setEditorKit(this);
      }
      firePropertyChange("caret", previousCaret, this.caret);
    }
  }

  /**
   * Returns the current caret object.
   * @return <CODE>Caret</CODE>: The caret of the editor kit
   */
  public final Caret getCaret() {
    return caret;
  }

  /**
   * Assigns the document of the component's view. The component calls this once its view is
   * initialized and with <CODE>null</CODE> when the view is closed.
   * @param newDocument <CODE>PSVIDocumentImplExt</CODE>: The new document, or <CODE>null</CODE>
   */
  public final void setDocument(final PSVIDocumentImplExt newDocument) {
    applyDocument(newDocument);
  }

  /**
   * Assigns the current document.
   * @param newDocument <CODE>PSVIDocumentImplExt</CODE>: The new document
   */
  private final void applyDocument(final PSVIDocumentImplExt newDocument) {
    // This is a no-op for an equal document, so actions are never released and reinitialized for
    // the same document.
    if (!SystemToolkit.objectEquals(newDocument, document)) {
      final PSVIDocumentImplExt previousDocument;
      previousDocument = this.document;
      // The field is updated before the release callbacks run, so during releaseDocument
      // getDocument already returns the new document, or null.
      this.document = newDocument;
      // Release runs only when there was a previous document, so initDocument and releaseDocument
      // calls always stay paired.
      if (previousDocument != null) {
        final MapIterator iterator;
        for (iterator = this.actionPool.iterator(); iterator.hasNext();) {
          iterator.next();
          ((XMLAction) iterator.getValue()).releaseDocument();
        }
        this.releaseDocument();
        // The styled document is cleared on every switch, even when a new document follows right
        // away, so listeners see a transition through null.
        this.applyStyledDocument(null);
      }
      if (this.document != null) {
        // This needs a non-null component; the listener that calls applyDocument with a non-null
        // document exists only while a component is set.
        this.applyStyledDocument(this.component.getStyledDocument());
        // The kit initializes before its actions, so each action's initDocument can rely on
        // kit-level setup done for the new document.
        this.initDocument();
        final MapIterator iterator;
        for (iterator = this.actionPool.iterator(); iterator.hasNext();) {
          iterator.next();
          ((XMLAction) iterator.getValue()).initDocument();
        }
      }
      // The property change fires last, after both release and initialization are complete.
      firePropertyChange("document", previousDocument, this.document);
    }
  }

  /**
   * Returns the current document.
   * @return <CODE>PSVIDocumentImplExt</CODE>: The current document
   */
  public final PSVIDocumentImplExt getDocument() {
    return document;
  }

  /**
   * Returns true if there is a non-null document.
   * @return <CODE>boolean</CODE>: True if the current document isn't null
   */
  public final boolean hasDocument() {
    return (document != null);
  }

  /**
   * Returns the document to associate with the editor kit.
   * The default implementation returns the document of the current component.
   * @return <CODE>PSVIDocumentImplExt</CODE>: The document to use
   * @see #applyDocument(PSVIDocumentImplExt)
   */
  final PSVIDocumentImplExt determineDocument() {
    // The result is null when there is no component or the component has no styled document.
    final PSVIDocumentImplExt resultDocument;
    resultDocument = null;
    if (component != null) {
      final CSSStyledDocument styledDocument;
      styledDocument = component.getStyledDocument();
      if (styledDocument != null) {
        // The cast assumes every styled document wraps a PSVIDocumentImplExt; any other Document
        // type throws a ClassCastException.
        return (PSVIDocumentImplExt) styledDocument.getDocument();
      }
    }
    return resultDocument;
  }

  /**
   * Called after a new document has been assigned to the component.
   * @see #releaseDocument()
   */
  public void initDocument() {
  }

  /**
   * Called before the current document is about to be disassociated from the component.
   * @see #initDocument()
   */
  public void releaseDocument() {
  }

  /**
   * Returns the undo manager for the document.
   * @return <CODE>UndoableEditManager</CODE>: The undo manager of the document
   */
  public UndoableEditManager getUndoableEditManager() {
    // A local is used so the null check and the call act on the same reference.
    final PSVIDocumentImplExt document;
    document = this.getDocument();
    if (document != null) {
      return document.getUndoableEditManager();
    }
    // With no document there is also no undo manager, so callers must handle null.
    return null;
  }

  /**
   * Assigns the current styled document.
   * @param newStyledDocument <CODE>CSSStyledDocument</CODE>: The new styled document
   */
  private void applyStyledDocument(final CSSStyledDocument newStyledDocument) {
    // An equal styled document fires no event.
    if (!SystemToolkit.objectEquals(newStyledDocument, styledDocument)) {
      final CSSStyledDocument previousStyledDocument;
      previousStyledDocument = this.styledDocument;
      this.styledDocument = newStyledDocument;
      firePropertyChange("styledDocument", previousStyledDocument, this.styledDocument);
    }
  }

  /**
   * Returns the styled document of the assigned component, if present.
   * @return <CODE>CSSStyledDocument</CODE>: The styled document, or <CODE>null</CODE>
   */
  public CSSStyledDocument getStyledDocument() {
    return styledDocument;
  }

  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  /* ActionObserver methods */
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

  /**
   * Adds an action observer to the editor kit.
   * @param observer <CODE>ActionObserver</CODE>: The observer to add
   * @see #removeActionObserver(ActionObserver)
   */
  public void addActionObserver(final ActionObserver observer) {
    // Null observers are ignored, and the list is created on the first add, so a kit with no
    // observers skips notification entirely.
    if (observer != null) {
      if (actionObservers == null) {
        actionObservers = new ListenerList();
      }
      actionObservers.add(observer);
    }
  }

  /**
   * Removes an action observer from the editor kit.
   * @param observer <CODE>ActionObserver</CODE>: The observer to remove
   * @see #addActionObserver(ActionObserver)
   */
  public void removeActionObserver(final ActionObserver observer) {
    if (observer != null) {
      if (actionObservers != null) {
        // Removing when nothing was ever added is a no-op.
        actionObservers.remove(observer);
      }
    }
  }

  /**
   * Fires a filter event.
   * @param action <CODE>XMLAction</CODE>: The action to fire the event for
   * @param event <CODE>ActionEvent</CODE>: The original event to fire
   * @return <CODE>boolean</CODE>: Always false
   * @see #firePerformedEvent(ActionPerformedEvent)
   */
  boolean fireFilterEvent(final XMLAction action, final ActionEvent event) {
    // The enabled flag guards against reentry. If an observer triggers another notification from
    // inside a callback, a RuntimeException is thrown instead of recursing.
    if (!this.enabled) {
      if (actionObservers != null) {
        // The flag is set only when there are observers, so with no observers nested calls never
        // throw.
        this.enabled = true;
        try {
          actionObservers.fireEvent(action, event, filterHandler);
        }
        finally {
          // The flag is reset in finally, so an observer that throws does not leave every later
          // notification blocked.
          this.enabled = false;
        }
      }
      // The return value is always false, whatever the observers do.
      return false;
    }
    // This is reached only for a nested call made while a filter or performed notification is
    // already running.
    throw new RuntimeException("Multiple event notifications are not supported");
  }

  /**
   * Fires a performed event.
   * @param event <CODE>ActionEvent</CODE>: The original event to fire
   * @see #fireFilterEvent(XMLAction, ActionEvent)
   */
  void firePerformedEvent(final ActionPerformedEvent event) {
    // This shares the same reentry flag as fireFilterEvent, so a performed event fired during a
    // filter callback throws too.
    if (!this.enabled) {
      if (actionObservers != null) {
        this.enabled = true;
        try {
          actionObservers.fireEvent(event, performedHandler);
        }
        finally {
          this.enabled = false;
        }
      }
    }
    else {
      throw new RuntimeException("Multiple event notifications are not supported");
    }
  }

  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  /* CSS support */
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

  /**
   * Puts a value to the CSS application context of the component.
   * @param name <CODE>String</CODE>: The name of the property to put
   * @param value <CODE>Object</CODE>: The new value for the property
   * @see #getCSSApplicationValue(String)
   * @see #removeCSSApplicationValue(String)
   */
  public void putCSSApplicationValue(final String name, final Object value) {
    // With no component the value is silently dropped.
    if (component != null) {
      component.getCSSApplicationValues().putValue(name, value);
    }
  }

  /**
   * Returns a value from the CSS application context of the component.
   * @param name <CODE>String</CODE>: The name of the property to retrieve
   * @return <CODE>Object</CODE>: The value for the property, or <CODE>null</CODE>
   */
  public Object getCSSApplicationValue(final String name) {
    // This returns null both when no component is set and when the property is absent.
    if (component != null) {
      return component.getCSSApplicationValues().getValue(name);
    }
    return null;
  }

  /**
   * Removes a value from the CSS application context of the component.
   * @param name <CODE>String</CODE>: The name of the property to remove
   * @return <CODE>Object</CODE>: The value of the property, or <CODE>null</CODE>
   */
	public Object removeCSSApplicationValue(final String name) {
    // This returns null when no component is set, and nothing is removed in that case.
    if (component != null) {
      return component.getCSSApplicationValues().removeValue(name);
    }
    return null;
	}

  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  /* Static factory */
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

  /**
   * Static method to create a new document with the specified parameters.
   * The concrete implementation basically will return a
   * <CODE>PSVIDocumentImplExt<CODE> for the specified parameters.<P>
   * For more information on the parameters, refer to the DOM specification.
   * @param namespaceURI <CODE>String</CODE>: The namespace URI for the new document
   * @param qualifiedName <CODE>String</CODE>: The qualified name for the new document
   * @param doctype <CODE>DocumentType</CODE>: The document type for the new document
   * @return <CODE>Document</CODE>: The created document
   */
  public static PSVIDocumentImplExt createNewDocument(final String namespaceURI, final String qualifiedName, final DocumentType doctype) {
    // The cast relies on this DOM implementation producing PSVIDocumentImplExt documents.
    return (PSVIDocumentImplExt) PSVIDOMImplementationImplExt.getDOMImplementation().createDocument(namespaceURI, qualifiedName, doctype);
  }

  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  /* Config methods */
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

  /**
   * Sets the hierarchical properties.
   * @param config <CODE>MarkupLanguageConfig</CODE>: The hierarchical properties
   */
  public void setMarkupLanguageConfig(final MarkupLanguageConfig config) {
    // The config may be set to null; getters then return null, and getDocumentConfig returns that
    // same field.
    if (!SystemToolkit.objectEquals(config, markupLanguageConfig)) {
      final MarkupLanguageConfig previousLanguageConfig;
      previousLanguageConfig = this.markupLanguageConfig;
      this.markupLanguageConfig = config;
      firePropertyChange("markupLanguageConfig", previousLanguageConfig, this.markupLanguageConfig);
    }
  }

  /**
   * Returns the hierarchical properties.
   * @return <CODE>MarkupLanguageConfig</CODE>: The hierarchical properties
   */
  public MarkupLanguageConfig getMarkupLanguageConfig() {
    return markupLanguageConfig;
  }

  /**
   * Returns the markup objects configuration.
   * @return <CODE>MarkupLanguageConfig</CODE>: The markup objects configuration
   */
  public MarkupLanguageConfig getDocumentConfig() {
    // This returns the same object as getMarkupLanguageConfig.
    return markupLanguageConfig;
  }

  /**
   * Adds a format for the document's root element.
   * @param rootFormat <CODE>Format</CODE>: The format to add
   * @see #removeDocumentRootFormat(Format)
   */
  public void addDocumentRootFormat(final Format rootFormat) {
    // Null formats are ignored.
    if (rootFormat != null) {
      if (documentRootFormatList == null) {
        // The list is built on the first format, wired to the root element list and given a
        // node-based format provider before any format is added.
        this.documentRootFormatList = new FormatList();
        documentRootFormatList.setElementList(documentRootElementList);
        documentRootFormatList.setFormatProvider(new NodeFormatProvider());
      }
      documentRootFormatList.addFormat(rootFormat);
    }
  }

  /**
   * Removes a format for the root element of the document.
   * @param rootFormat <CODE>Format</CODE>: The format to remove
   * @see #addDocumentRootFormat(Format)
   */
  public void removeDocumentRootFormat(final Format rootFormat) {
    if (documentRootFormatList != null) {
      // Removing before any format was added does nothing.
      this.documentRootFormatList.removeFormat(rootFormat);
    }
  }

  /**
   * Returns the <CODE>EditableElementIterator</CODE>
   * @return <CODE>EditableElementIterator</CODE>: The editable element iterator
   */
  public final EditableElementIterator getEditableElementIterator() {
    return this.editableElementIterator;
  }

  /**
   * Returns the <CODE>BlockLevelIterator</CODE>
   * @return <CODE>BlockLevelIterator</CODE>: The block-level iterator
   */
  public final BlockLevelIterator getBlockLevelIterator() {
    return this.blockLevelIterator;
  }

  /**
   * Returns the ID manager (for new elements).
   * The method lazily creates a new manager if there's none installed yet.
   * @return <CODE>IdManager</CODE>: The ID manager
   * @see IdManager
   */
  public final IdManager getIdManager() {
    // The manager is created lazily on first request and reused after that. There is no
    // synchronization, so concurrent first calls may each create one.
    if (idManager == null) {
      this.idManager = new IdManager(this);
    }
    return idManager;
  }

  /**
   * Returns the word trigger.
   * @return <CODE>WordFinishedTrigger</CODE>: The word trigger
   */
  public final WordFinishedTrigger getWordFinishedTrigger() {
    // The trigger is created lazily and cached, like the ID manager.
    if (wordFinishedTrigger == null) {
      this.wordFinishedTrigger = new WordFinishedTrigger(this);
    }
    return wordFinishedTrigger;
  }

  /**
   * Returns the change toolkit, creating it lazily on first access.
   * @return <CODE>ChangeToolkit</CODE>: The change toolkit
   */
  public final ChangeToolkit getChangeToolkit() {
    // The toolkit is created lazily and cached.
    if (changeToolkit == null) {
      this.changeToolkit = new ChangeToolkit(this);
    }
    return changeToolkit;
  }

  /**
   * Returns the format toolkit.
   * @return <CODE>FormatToolkit</CODE>: The format toolkit
   */
  public final FormatToolkit getFormatToolkit() {
    return this.formatToolkit;
  }

  /**
   * Returns the list of inline-level elements.
   * @return <CODE>ElementList</CODE>: The list of inline-level elements
   */
  public final ElementList getInlineLevelElements() {
    return this.inlineLevelElements;
  }

  /**
   * Returns the format provider for inline-level elements.
   * @return <CODE>FormatProvider</CODE>: The format provider for inline-level elements
   */
  public final FormatProvider getInlineLevelFormatProvider() {
    return this.inlineLevelFormatProvider;
  }

  /**
   * Returns the list of inline-level formats.
   * @return <CODE>FormatList</CODE>: The list of inline-level formats
   */
  public final FormatList getInlineLevelFormatList() {
    return this.inlineLevelFormatList;
  }

  /**
   * Returns the list of block-level elements.
   * @return <CODE>ElementList</CODE>: The list of block-level elements
   */
  public final ElementList getBlockLevelElements() {
    return this.blockLevelElements;
  }

  /**
   * Returns the format provider for block-level elements.
   * @return <CODE>FormatProvider</CODE>: The format provider for block-level elements
   */
  public final FormatProvider getBlockLevelFormatProvider() {
    return this.blockLevelFormatProvider;
  }

  /**
   * Returns the list of block-level formats.
   * @return <CODE>FormatList</CODE>: The list of block-level formats
   */
  public final FormatList getBlockLevelFormatList() {
    return this.blockLevelFormatList;
  }

  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  /* Inline-level methods */
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

  /** Returns the inline-level toolkit. */
  public InlineToolkit getInlineToolkit() {
    return inlineToolkit;
  }

  /**
   * Sets the inline-level configuration.
   * @param config <CODE>InlineConfig</CODE>: The inline-level configuration
   * @see InlineConfig
   * @see #getInlineConfig()
   */
  public void setInlineConfig(final InlineConfig config) {
    this.inlineToolkit.setConfig(config);
  }

  /**
   * Returns the inline-level configuration.
   * @return <CODE>InlineConfig</CODE>: The inline-level configuration
   * @see InlineConfig
   * @see #setInlineConfig(InlineConfig)
   */
  public InlineConfig getInlineConfig() {
    return inlineToolkit.getConfig();
  }

  /**
   * Sets the enabled state for update of inline format.
   * Sometimes (especially for applying a whole group of inline formats)
   * it might be important to read all formats with a block before any
   * format is changed. Therefore this method allos to switch on and off
   * the updating.
   * @param enabled <CODE>boolean</CODE>: True if formats should be updated
   */
  public void setFormatUpdateEnabled(final boolean enabled) {
  	// Disabling updates lets a group of formats be read before any of them is changed. Updates
  	// must be enabled again afterwards.
  	inlineToolkit.getFormatUpdateManager().setUpdateEnabled(enabled);
  }

  /**
   * Returns the enabled state for updating format.
   * @return <CODE>boolean</CODE>: True if formats are updated after an action
   * @see #setFormatUpdateEnabled(boolean)
   */
  public boolean isFormatUpdateEnabled() {
  	return inlineToolkit.getFormatUpdateManager().isUpdateEnabled();
  }

  /**
   * Adds an inline-level format.
   * Adding inline-level formats can change the property flags of a document,
   * so the number of inline-level formats is a part of the hierarchical property set.<P>
   * This method is a shortcut for defining inline-level formats for the
   * <CODE>FormatList</CODE> returned by <CODE>getInlineFormats()</CODE>.
   * @param format <CODE>Format</CODE>: The format to add
   * @see #removeInlineFormat(Format)
   */
	public void addInlineFormat(final Format format) {
		inlineToolkit.addInlineFormat(format);
	}

  /**
   * Removes an inline-level format.
   * Removing inline-level formats can change the property flags of a document,
   * so the number of inline-level formats is a part of the hierarchical property set.<P>
   * This method is a shortcut for removing an inline-level format
   * from the <CODE>FormatList</CODE> returned by <CODE>getInlineFormats()</CODE>.
   * @param format <CODE>Format</CODE>: The format to remove
   * @see #addInlineFormat(Format)
   */
	public void removeInlineFormat(final Format format) {
		inlineToolkit.removeInlineFormat(format);
	}

  /**
   * Returns the number of inline-level formats for the document.
   * @return <CODE>int</CODE>: The number of inline-level formats
   * @see #getInlineFormat(int)
   */
	public int getInlineFormatCount() {
		return inlineToolkit.getInlineFormatCount();
	}

  /**
   * Returns the format at a specified index.
   * @param index <CODE>int</CODE>: The index of the format to return
   * @return <CODE>Format</CODE>: The format at the specified index
   * @see #getInlineFormatCount()
   */
	public Format getInlineFormat(final int index) {
		return inlineToolkit.getInlineFormat(index);
	}

  /**
   * Returns true if a block fragment is formatted with a specified format.
   * @param container <CODE>BoundaryContainer</CODE>: The fragment to check
   * @param block <CODE>Block</CODE>: The block of the fragment
   * @param format <CODE>Format</CODE>: The format to check
   * @return <CODE>boolean</CODE>: True if the format is applied to the fragment
   */
  public boolean isInlineFragmentFormatted(BoundaryContainer container, Block block, final Format format) {
    return inlineToolkit.isFragmentFormatted(container, block, format);
  }

  /**
   * Returns the inline-level format of the specified type for a block fragment.
   * @param container <CODE>BoundaryContainer</CODE>: The fragment to check
   * @param block <CODE>Block</CODE>: The block of the fragment
   * @param format <CODE>Format</CODE>: The format to check
   * @return <CODE>Format</CODE>: The format of the fragment
   */
  public Format getFormatForInlineFragment(BoundaryContainer container, Block block, final Format format) {
    // A null format throws a NullPointerException here, because its descriptor is read before
    // delegating.
    return inlineToolkit.getFormatForBlockFragment(container, block, format.getFormatDescriptor());
  }

  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  /* Block-level methods */
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

  /** Returns the block-level toolkit. */
  public BlockToolkit getBlockToolkit() {
    return blockToolkit;
  }

  /**
   * Sets the paragraph configuration.
   * @param config <CODE>BlockConfig</CODE>: The paragraph configuration
   * @see BlockConfig
   * @see #getBlockConfig()
   */
  public void setBlockConfig(final BlockConfig config) {
    blockToolkit.setConfig(config);
  }

  /**
   * Returns the paragraph configuration.
   * @return <CODE>BlockConfig</CODE>: The paragraph configuration
   * @see BlockConfig
   * @see #setBlockConfig(BlockConfig)
   */
  public BlockConfig getBlockConfig() {
    return blockToolkit.getConfig();
  }

  /**
   * Null formats are ignored; adding the same format twice keeps two entries.
   */
  public void addBlockContextFormat(Format format) {
    if (format != null) {
      blockContextFormats.add(format);
    }
  }

  /**
   * ArrayList.remove(Object) drops only the first matching entry, so a format added twice needs
   * two removals.
   */
  public void removeBlockContextFormat(Format format) {
    if (format != null) {
      blockContextFormats.remove(format);
    }
  }

  public int getBlockContextFormatCount() {
    return blockContextFormats.size();
  }

  /**
   * An index outside the list returns null instead of throwing.
   */
  public Format getBlockContextFormat(int index) {
    if (index >= 0 && index < blockContextFormats.size()) {
      return (Format) blockContextFormats.get(index);
    }
    else {
      return null;
    }
  }

  /**
   * Returns the block at the specified position, or <CODE>null</CODE>.
   * @param position <CODE>BoundaryPoint</CODE>: The position to check
   * @return <CODE>Block</CODE>: The block at the specified position, or <CODE>null</CODE>
   */
  public Block getBlock(final BoundaryPoint position) {
    final Range editableBlock;
    // An empty block element comes back as a BoundaryContainer rather than a Block, so this
    // returns null for it.
    editableBlock = this.getEditableBlockElement(position);
    if (editableBlock instanceof Block) {
      return (Block) editableBlock;
    }
    return null;
  }

  /**
   * Returns an editable block at a specified position.
   * This method will return a real <CODE>Block</CODE> in most cases,
   * but empty block-level elements will be represented through a <CODE>BoundaryContainer</CODE>.
   * @param position <CODE>BoundaryPoint</CODE>: The position to check
   * @return <CODE>Range</CODE>: The editable block
   * @see Block
   * @see #isEmptyBlockElement(Range)
   */
  public Range getEditableBlockElement(final BoundaryPoint position) {
    // A null position returns null.
    if (position != null) {
      final Block block;
      block = this.blockToolkit.determineBlock(position);
      // determineBlock must return non-null here, because isEditablePoint dereferences the block.
      if (this.isEditablePoint(block, position)) {
        return block;
      }
      else {
        // When the point is not editable, the element next to it in the caret's direction is
        // checked. Forwards looks at the child at the offset.
        if (position.isForwards()) {
          final Node child;
          // For offset n this checks child n, the node right after the point.
          child = DOMToolkit.getChild(position.getContainer(), position.getOffset());
          if (this.isEmptyBlockElement(child)) {
            return new BoundaryContainer(child);
          }
        }
        else {
          final Node child;
          // Backwards looks at child offset-1, the node right before the point. For example,
          // offset 3 checks child 2; at offset 0 it checks child -1.
          child = DOMToolkit.getChild(position.getContainer(), position.getOffset() - 1);
          if (this.isEmptyBlockElement(child)) {
            return new BoundaryContainer(child);
          }
        }
      }
    }
    // This is null when the point is neither inside a usable block nor next to an empty block
    // element.
    return null;
  }

  /**
   * Returns true if the specified point is within a specified (valid) block.
   * It is possible that the block is empty, but the position isn't the start
   * or end position of a block an therefore doesn't form an editable block
   * by itself.
   * @param block <CODE>Block</CODE>: The block
   * @param position <CODE>BoundaryPoint</CODE>: The position to check
   * @return <CODE>boolean</CODE>: True if the position is within the block
   */
  private boolean isEditablePoint(final Block block, final BoundaryPoint position) {
    // An empty block is never editable by itself. Its point is instead resolved to a neighbouring
    // empty element in getEditableBlockElement.
    if (!block.isEmpty()) {
      if (position.equals(block.getStartPosition())) {
        // A forward-facing point at the block start always belongs to this block.
        if (position.isForwards()) {
          return true;
        }
        else {
          final BoundaryContainer previousSibling;
          previousSibling = this.blockLevelIterator.getPreviousSibling(block);
          // A backward-facing point at the start belongs to this block unless the previous sibling
          // is an empty element, which then takes the point.
          return (previousSibling == null) || !this.isEmptyBlockElement(previousSibling);
        }
      }
      else {
        if (position.equals(block.getEndPosition())) {
          // A backward-facing point at the block end always belongs to this block.
          if (!position.isForwards()) {
            return true;
          }
          else {
            final BoundaryContainer nextSibling;
            nextSibling = this.blockLevelIterator.getNextSibling(block);
            // This mirrors the start case: a following empty sibling takes a forward-facing point
            // at the end.
            return (nextSibling == null) || !this.isEmptyBlockElement(nextSibling);
          }
        }
        else {
          // Points strictly inside the block are always editable.
          return true;
        }
      }
    }
    else {
      return false;
    }
  }

  /**
   * Adds a paragraph format.
   * Adding paragraph formats can change the property flags of a document,
   * so the number of block-level formats is a part of the hierarchical property set.<P>
   * This method is a shortcut for defining block-level formats for the
   * <CODE>FormatList</CODE> returned by <CODE>getBlockFormats()</CODE>.
   * @param format <CODE>Format</CODE>: The format to add
   * @see #removeBlockFormat(Format)
   */
  public void addBlockFormat(final Format format) {
    this.getBlockToolkit().addParagraphFormat(format);
  }

  /**
   * Removes a block-level format.
   * Removing block-level formats can change the property flags of a document,
   * so the number of block-level formats is a part of the hierarchical property set.<P>
   * This method is a shortcut for dealing with block-level formats directly
   * with the <CODE>FormatList</CODE> returned by <CODE>getBlockFormats()</CODE>.
   * @param format <CODE>Format</CODE>: The format to remove
   * @see #addBlockFormat(Format)
   */
  public void removeBlockFormat(final Format format) {
    this.getBlockToolkit().removeParagraphFormat(format);
  }

  /**
   * Collects the block-elements of a range of ranges in document order.
   * Please note that only regular <CODE>Block</CODE> objects will be collected.
   * Especially, empty elements that are not completely contained by a range are
   * not collected.<P>
   * The method inserts the found blocks into the specified collection.
   * Note that this might lead to duplicate blocks since range can overlap.
   * @param ranges <CODE>Range[]</CODE>: The ranges to collect blocks from
   * @param collection <CODE>Collection</CODE>: The collection to store blocks in
   * @see #collectBlockFragments(Range[], Collection)
   */
  public void collectBlocks(final Range[] ranges, final Collection collection) {
  	// The false flag is passed through unchanged. Overlapping ranges can add the same block twice.
  	blockToolkit.collectParagraphs(ranges, collection, false);
  }

  /**
   * Collects the block-elements of a range in document order.
   * Please note that only regular <CODE>Block</CODE> objects will be collected.
   * Especially, empty elements that are not completely contained by a range are
   * not collected.<P>
   * The method inserts the found blocks into the specified collection.
   * Note that this might lead to duplicate blocks since range can overlap.
   * @param range <CODE>Range</CODE>: The range to collect blocks from
   * @param collection <CODE>Collection</CODE>: The collection to store blocks in
   * @see #collectBlockFragments(Range, Collection)
   */
  public void collectBlocks(final Range range, final Collection collection) {
  	blockToolkit.collectParagraphs(range, collection, false);
  }

  /**
   * Collects the block fragments of a range of ranges in document order
   * into the specified collection.
   * @param ranges <CODE>Range[]</CODE>: The ranges to collect blocks from
   * @param collection <CODE>Collection</CODE>: The collection to store blocks in
   * @see #collectBlocks(Range[], Collection)
   */
  public void collectBlockFragments(final Range[] ranges, final Collection collection) {
  	blockToolkit.collectParagraphsFragments(ranges, collection, false);
  }

  /**
   * Collects the block fragments of a range in document order
   * into the specified collection.
   * @param range <CODE>Range</CODE>: The range to collect blocks from
   * @param collection <CODE>Collection</CODE>: The collection to store blocks in
   * @see #collectBlocks(Range, Collection)
   */
  public void collectBlockFragments(final Range range, final Collection collection) {
  	blockToolkit.collectParagraphsFragments(range, collection, false);
  }

  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  /* Container methods */
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

  /** Returns the container toolkit. */
  public ContainerToolkit getContainerToolkit() {
    return containerToolkit;
  }

  /**
   * Sets the container configuration.
   * @param config <CODE>ContainerConfig</CODE>: The container configuration
   * @see ContainerConfig
   * @see #getContainerConfig()
   */
  public void setContainerConfig(final ContainerConfig config) {
    containerToolkit.setConfig(config);
  }

  /**
   * Returns the container configuration.
   * @return <CODE>ContainerConfig</CODE>: The container configuration
   * @see ContainerConfig
   * @see #setContainerConfig(ContainerConfig)
   */
  public ContainerConfig getContainerConfig() {
    return containerToolkit.getConfig();
  }

  /**
   * Returns true if the specified node is one of the container element types.
   * @param node <CODE>Node</CODE>: The node to check
   * @return <CODE>boolean</CODE>: True if the node is a container
   */
	public boolean isContainer(final Node node) {
		return containerToolkit.isContainer(node);
	}

  /**
   * Returns true if the specified node is one of the container element types.
   * @param node <CODE>Node</CODE>: The node to check
   * @return <CODE>boolean</CODE>: True if the node is a container
   */
  public boolean isContainerElement(final Node node) {
    return containerToolkit.isContainer(node);
  }

  /**
   * Returns true if the specified range is one of the container element types.
   * @param range <CODE>Range</CODE>: The range to check
   * @return <CODE>boolean</CODE>: True if the range is a container
   */
	public boolean isContainer(final Range range) {
		return containerToolkit.isContainer(range);
	}

  /**
   * Returns true if the specified range is one of the container element types.
   * @param range <CODE>Range</CODE>: The range to check
   * @return <CODE>boolean</CODE>: True if the range is a container
   */
  public boolean isContainerElement(final Range range) {
    return containerToolkit.isContainer(range);
  }

  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  /* List methods */
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

  /** Returns the list toolkit. */
  public ListToolkit getListToolkit() {
    return listToolkit;
  }

  /**
   * Sets the list configuration.
   * @param config <CODE>ListConfig</CODE>: The list configuration
   * @see ListConfig
   * @see #getListConfig()
   */
  public void setListConfig(final ListConfig config) {
    listToolkit.setListConfig(config);
  }

  /**
   * Returns the current list configuration.
   * @return <CODE>ListConfig</CODE>: The current list configuration
   * @see ListConfig
   * @see #setListConfig(ListConfig)
   */
  public ListConfig getListConfig() {
    return listToolkit.getListConfig();
  }

  /**
   * Adds a list format.
   * Adding list formats can change the property flags of a document,
   * so the number of list formats is a part of the hierarchical property set.<P>
   * This method is a shortcut for defining list formats for the
   * <CODE>FormatList</CODE> returned by <CODE>getListFormats()</CODE>.
   * @param format <CODE>Format</CODE>: The format to add
   * @see #removeListFormat(Format)
   */
  public void addListFormat(final Format format) {
    listToolkit.addListFormat(format);
  }

  /**
   * Removes a list format.
   * Removing list formats can change the property flags of a document,
   * so the number of list formats is a part of the hierarchical property set.<P>
   * This method is a shortcut for removing a list format
   * from the <CODE>FormatList</CODE> returned by <CODE>getListFormats()</CODE>.
   * @param format <CODE>Format</CODE>: The format to remove
   * @see #addListFormat(Format)
   */
  public void removeListFormat(final Format format) {
    listToolkit.removeListFormat(format);
  }

  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  /* Table methods */
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

  /** Returns the table toolkit. */
  public TableToolkit getTableToolkit() {
    return tableToolkit;
  }

  /**
   * Sets the table configuration.
   * @param config <CODE>TableConfig</CODE>: The table configuration
   * @see TableConfig
   * @see #getTableConfig()
   */
  public void setTableConfig(final TableConfig config) {
    tableToolkit.setTableConfig(config);
  }

  /**
   * Returns the table configuration.
   * @return <CODE>TableConfig</CODE>: The table configuration
   * @see TableConfig
   * @see #setTableConfig(TableConfig)
   */
  public TableConfig getTableConfig() {
    return tableToolkit.getTableConfig();
  }

  /**
   * Adds a table cell format.
   * Adding table cell formats can change the property flags of a document,
   * so the number of table cell formats is a part of the hierarchical property set.<P>
   * This method is a shortcut for defining table cell formats for the
   * <CODE>FormatList</CODE> returned by <CODE>getTableCellFormats()</CODE>.
   * @param format <CODE>Format</CODE>: The format to add
   * @see #removeTableCellFormat(Format)
   */
  public void addTableCellFormat(final Format format) {
    tableToolkit.addTableCellFormat(format);
  }

  /**
   * Removes a table cell format.
   * Removing table cell formats can change the property flags of a document,
   * so the number of table cell formats is a part of the hierarchical property set.<P>
   * This method is a shortcut for removing a table cell format
   * from the <CODE>FormatList</CODE> returned by <CODE>getTableCellFormats()</CODE>.
   * @param format <CODE>Format</CODE>: The format to remove
   * @see #addTableCellFormat(Format)
   */
  public void removeTableCellFormat(final Format format) {
    tableToolkit.removeTableCellFormat(format);
  }

  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  /* Root block methods (use root blocks for document root elements) */
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

  /** Returns the root block toolkit. */
  public RootBlockToolkit getRootBlockToolkit() {
    return rootBlockToolkit;
  }

  /**
   * Returns the list of current root blocks.
   * @return <CODE>List</CODE>: The list of root blocks
   */
	public List getRootElements() {
		return rootBlockToolkit.getCurrentRootBlocks();
	}

  /**
   * Adds a root block format.
   * This method adds a new format to the root-level block list.
   * Adding root-level formats can change the property flags of a document,
   * so the number of root-level formats is a part of the hierarchical property set.<P>
   * @param format <CODE>Format</CODE>: The format to add
   * @see #removeRootBlockFormat(Format)
   * @see #getRootBlockFormatCount()
   */
	public void addRootBlockFormat(final Format format) {
		rootBlockToolkit.addRootBlockFormat(format);
	}

  /**
   * Removes a root block format.
   * This method removes a format from the root-level block list.
   * Removing root-level formats can change the property flags of a document,
   * so the number of root-level formats is a part of the hierarchical property set.<P>
   * @param format <CODE>Format</CODE>: The format to remove
   * @see #addRootBlockFormat(Format)
   * @see #getRootBlockFormatCount()
   */
	public void removeRootBlockFormat(final Format format) {
		rootBlockToolkit.removeRootBlockFormat(format);
	}

  /**
   * Returns the number of root block formats.
   * @return <CODE>int</CODE>: The number of root block formats
   * @see #getRootBlockFormat(int)
   */
	public int getRootBlockFormatCount() {
		return rootBlockToolkit.getRootBlockFormatCount();
	}

  /**
   * Returns the root block format at the specified index.
   * @param index <CODE>int</CODE>: The index of the format to return
   * @return <CODE>Format</CODE>: The format at the specified index
   * @see #getRootBlockFormatCount()
   */
	public Format getRootBlockFormat(final int index) {
		return rootBlockToolkit.getRootBlockFormat(index);
	}

  /**
   * Adds a rule for automatic formatting of root-level elements.
   * @param rule <CODE>RootBlockFormattingRule</CODE>: The rule to add
   * @see #removeRootBlockFormattingRule(RootBlockFormattingRule)
   */
  public void addRootBlockFormattingRule(final RootBlockFormattingRule rule) {
		rootBlockToolkit.addRootBlockFormattingRule(rule);
	}

  /**
   * Removes a rule for automatic formatting of root-level elements.
   * @param rule <CODE>RootBlockFormattingRule</CODE>: The rule to remove
   * @see #addRootBlockFormattingRule(RootBlockFormattingRule)
   */
	public void removeRootBlockFormattingRule(final RootBlockFormattingRule rule) {
		rootBlockToolkit.removeRootBlockFormattingRule(rule);
	}

  /**
   * Returns the number of root block formatting rules.
   * @return <CODE>int</CODE>: The number of rules
   * @see #getRootBlockFormattingRule(int index)
   */
	public int getRootBlockFormattingRuleCount() {
		return rootBlockToolkit.getRootBlockFormattingRuleCount();
	}

  /**
   * Returns the root block formatting rule at the specified index.
   * @param index <CODE>int</CODE>: The index of the rule to return
   * @return <CODE>RootBlockFormattingRule</CODE>: The rule at the specified index
   * @see #getRootBlockFormattingRuleCount()
   */
	public RootBlockFormattingRule getRootBlockFormattingRule(final int index) {
		return rootBlockToolkit.getRootBlockFormattingRule(index);
	}

  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  /* Block filters (use root blocks for block filters) */
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

    /**
     * The public names say RootElement while the toolkit methods say RootBlock. The boolean
     * results are whatever the toolkit reports for the add, remove or filter call.
     */
    public boolean addRootElementFilter(EditFilter filter) {
        return rootBlockToolkit.addRootBlockFilter(filter);
    }

    public boolean removeRootElementFilter(EditFilter filter) {
        return rootBlockToolkit.removeRootBlockFilter(filter);
    }

  /**
   * Removes all registered block filters.
   * @see #addRootElementFilter(EditFilter)
   * @see #removeRootElementFilter(EditFilter)
   * @see #getRootElementFilterCount()
   * @see #getRootElementFilter(int)
   * @see #filterRootElement(Range)
   */
  public void removeAllRootElementFilters() {
    rootBlockToolkit.removeAllRootBlockFilters();
  }

  /**
   * Returns the number of registered block filters.
   * @return <CODE>int</CODE>: The number of filters
   * @see #addRootElementFilter(EditFilter)
   * @see #removeRootElementFilter(EditFilter)
   * @see #getRootElementFilter(int)
   * @see #removeAllRootElementFilters()
   * @see #filterRootElement(Range)
   */
  public int getRootElementFilterCount() {
    return rootBlockToolkit.getRootBlockFilterCount();
  }

  /**
   * Returns the block filter at the specified index.
   * @param index <CODE>int</CODE>: The index of the filter
   * @return <CODE>ElementHandler</CODE>: The filter at the specified index
   * @see #addRootElementFilter(EditFilter)
   * @see #removeRootElementFilter(EditFilter)
   * @see #getRootElementFilterCount()
   * @see #removeAllRootElementFilters()
   * @see #filterRootElement(Range)
   */
  public ElementHandler getRootElementFilter(final int index) {
    return rootBlockToolkit.getRootBlockFilter(index);
  }

  /**
   * Returns true if a registered filter matches the specified block.
   * @param block <CODE>Range</CODE>: The block to check
   * @return <CODE>boolean</CODE>: True if a registered filter returned <CODE>true</CODE>
   * @see #addRootElementFilter(EditFilter)
   * @see #removeRootElementFilter(EditFilter)
   * @see #getRootElementFilterCount()
   * @see #getRootElementFilter(int)
   * @see #removeAllRootElementFilters()
   */
  public boolean filterRootElement(final Range block) {
    return rootBlockToolkit.filterRootBlock(block);
  }

  /**
   * Returns true if the range is an element whose parent is the document root.
   * @param block <CODE>Range</CODE>: The range to check
   * @return <CODE>boolean</CODE>: True if the range is a root element
   * @see #isRootElement(Range)
   */
  public boolean isRootBlock(final Range block) {
    return isRootElement(block);
  }

  /**
   * Returns true if the range is an element whose parent is the document root.
   * @param range <CODE>Range</CODE>: The range to check
   * @return <CODE>boolean</CODE>: True if the range is a root element
   */
  public boolean isRootElement(final Range range) {
    // The check is on the parent: a range is a root element when its parent carries the document
    // root name.
    return this.hasDocumentRootName(this.blockLevelIterator.getParentNode(range));
  }

  /**
   * Collects root blocks. Note that it is possible to specify whether only
   * root block elements or also their children shall be collected.
   * @param ranges <CODE>Range[]</CODE>: The ranges to collect from
   * @param rootBlocks <CODE>Collection</CODE>: The collection to put found elements in
   * @param includeChildren <CODE>boolean</CODE>: True if child blocks should be collected, too
   */
  public void collectRootElements(final Range[] ranges, final Collection rootBlocks, final boolean includeChildren) {
    rootBlockToolkit.collectRootBlocks(ranges, rootBlocks, includeChildren);
  }

  /**
   * Determines a format for the specified range.
   * @param range <CODE>Range</CODE>: The range to check
   * @param prototype <CODE>Format</CODE>: The format whose descriptor is checked for
   * @param create <CODE>boolean</CODE>: True if the format should be created if it doesn't exist
   * @return <CODE>Format</CODE>: The root block format
   */
  public Format findFirstRootFormat(final Range range, final Format prototype, final boolean create) {
    // A null prototype throws a NullPointerException, because its descriptor is read first.
    return rootBlockToolkit.findFirstRootFormat(range, prototype.getFormatDescriptor(), create);
  }

  /**
   * Determines a format for the specified range.
   * @param range <CODE>Range</CODE>: The range to check
   * @param descriptor <CODE>FormatDescriptor</CODE>: The format descriptor to check for
   * @param create <CODE>boolean</CODE>: True if the format should be created if it doesn't exist
   * @return <CODE>Format</CODE>: The root block format
   */
  public Format findFirstRootFormat(final Range range, final FormatDescriptor descriptor, final boolean create) {
    return rootBlockToolkit.findFirstRootFormat(range, descriptor, create);
  }

  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  /* Comment methods */
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

  /**
   * Returns the comment toolkit for accessing comment-related features.
   * @return <CODE>CommentToolkit</CODE>: The comment toolkit
   */
  public CommentToolkit getCommentToolkit() {
    return commentToolkit;
  }

  /**
   * Sets the comment configuration.
   * @param config <CODE>CommentConfig</CODE>: The comment configuration
   * @see CommentConfig
   * @see #getCommentConfig()
   */
  public void setCommentConfig(final CommentConfig config) {
    final CommentList commentList;
    commentList = commentToolkit.getCommentList();
    // The config is applied only when a comment list exists; otherwise it is silently dropped.
    if (commentList != null) {
      commentList.setSectionConfig(config);
    }
  }

  /**
   * Returns the comment configuration.
   * @return <CODE>CommentConfig</CODE>: The comment configuration
   * @see CommentConfig
   * @see #setCommentConfig(CommentConfig)
   */
  public CommentConfig getCommentConfig() {
    return commentToolkit.getCommentConfig();
  }

  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  /* StyleTemplate methods */
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

  /**
   * Returns the style template manager.
   * @return <CODE>StyleTemplateManager</CODE>: The style template manager
   */
  public StyleTemplateManager getStyleTemplateManager() {
    return styleTemplateManager;
  }

  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  /* Reference methods (references to images, external resources, etc).*/
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

  /**
   * Returns the reference toolkit for accessing reference-related features.
   * @return <CODE>ReferenceToolkit</CODE>: The reference toolkit
   */
  public ReferenceToolkit getReferenceToolkit() {
    return referenceToolkit;
  }

  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  /* DocumentStatistics methods */
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

  /**
   * Returns the document statistics toolkit.
   * @return <CODE>DocumentStatisticsToolkit</CODE>: The document statistics toolkit
   */
  public DocumentStatisticsToolkit getDocumentStatisticsToolkit() {
    return documentStatisticsToolkit;
  }

  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  /* Import and export methods */
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

  /**
   * Specifies the <CODE>ImportHandler</CODE> to use for import operations.
   * If an <CODE>ImportHandler</CODE> is installed through this method, it
   * will automatically be assigned to the component.
   * @param importHandler <CODE>ImportHandler</CODE>: The input handler to use
   */
  public void setImportHandler(final ImportHandler importHandler) {
    // Handlers are compared by identity, so re-setting the same instance does nothing.
    if (importHandler != this.importHandler) {
      this.importHandler = importHandler;
      // Without a component the handler is only stored; setComponent assigns it on the next
      // attach.
      if (this.hasComponent()) {
        final TransferHandler transferHandler;
        transferHandler = this.component.getTransferHandler();
        if (transferHandler instanceof XMLTransferHandler) {
          ((XMLTransferHandler) transferHandler).setImportHandler(this.importHandler);
        }
      }
    }
  }

  /**
   * Returns the <CODE>ImportHandler</CODE> for text import operations, if present.
   * @return <CODE>ImportHandler</CODE>: The input handler, or <CODE>null</CODE>
   */
  public ImportHandler getImportHandler() {
    return importHandler;
  }

  /**
   * Creates a new <CODE>ImportHandler</CODE> for the component.
   * @return <CODE>ImportHandler</CODE>: The new input handler
   */
  protected ImportHandler createImportHandler() {
    // This factory is never called by this class; subclasses or other callers decide when to use
    // it.
    return new DefaultImportHandler();
  }

  /**
   * Creates a new <CODE>ImportFlavor</CODE> for importing editable objects
   * which aren't explicitely defined.<P>
   * The default implementation returnes <CODE>null</CODE> and allows
   * explicitely registered flavors only.
   * @param type <CODE>String</CODE>: The type of the flavor
   * @return <CODE>ImportFlavor</CODE>: A new implicitely defined flavor
   */
  protected ImportFlavor createImportFlavor(final String type) {
    // A null result means only explicitly registered import flavors are supported.
    return null;
  }

  /**
   * Specifies the <CODE>ExportHandler</CODE> to use for export operations.
   * An installed handler automatically gets assigned to the installed
   * component.
   * @param exportHandler <CODE>ExportHandler</CODE>: The export handler to use
   * @see #createExportHandler()
   */
  public void setExportHandler(final ExportHandler exportHandler) {
    // This is the same identity check and deferred assignment as setImportHandler.
    if (exportHandler != this.exportHandler) {
      this.exportHandler = exportHandler;
      if (this.hasComponent()) {
        final TransferHandler transferHandler;
        transferHandler = this.component.getTransferHandler();
        if (transferHandler instanceof XMLTransferHandler) {
          ((XMLTransferHandler) transferHandler).setExportHandler(this.exportHandler);
        }
      }
    }
  }

  /**
   * Returns the <CODE>ExportHandler</CODE> for text export operations, if present.
   * @return <CODE>ExportHandler</CODE>: The output handler, or <CODE>null</CODE>
   */
  public ExportHandler getExportHandler() {
    return exportHandler;
  }

  /**
   * Creates and returns a new output handler for text export operations.
   * @return <CODE>ExportHandler</CODE>: The output handler
   */
  protected ExportHandler createExportHandler() {
    return new DefaultExportHandler();
  }

  /**
   * Creates an <CODE>ExportFlavor</CODE> for a non-explicitely registered flavor.
   * The default implementation simply returns <CODE>null</CODE>.
   * @param type <CODE>String</CODE>: The type of the new flavor
   * @return <CODE>ExportFlavor</CODE>: The new flavor, or <CODE>null</CODE>
   */
  protected ExportFlavor createExportFlavor(final String type) {
    // A null result means only explicitly registered export flavors are supported.
    return null;
  }

    /**
     * Gets the list of objects implementing {@link ContextHandler} interface used for characters like RETURN.
     *
     * @return  ContextHandlerList
     */
    public ContextHandlerList getReturnHandlerList() {
        return insertHandlers;
    }

    /**
     * Gets the list of objects implementing {@link ContextHandler} interface used for the BACKSPACE character.
     *
     * @return  ContextHandlerList
     */
    public ContextHandlerList getBackspaceHandlerList() {
        return backspaceHandlerList;
    }

    /**
     * Gets the list of objects implementing {@link ContextHandler} interface used for the DELETE character.
     *
     * @return  ContextHandlerList
     */
    public ContextHandlerList getDeleteHandlerList() {
        return deleteHandlerList;
    }

    /**
     * Gets the list of objects implementing {@link ContextHandler} interface used for the TAB character.
     *
     * @return  ContextHandlerList
     */
    public ContextHandlerList getTabHandlerList() {
        return keyHandlers;
    }

    /**
     * Gets the list of objects implementing {@link ContextHandler} interface used for the SHIFT-TAB character.
     *
     * @return  ContextHandlerList
     */
    public ContextHandlerList getShiftTabHandlerList() {
        return contextHandlers;
    }

    /**
     * Gets the list of objects implementing {@link ContextHandler} interface used to increase the indent.
     *
     * @return ContextHandlerList
     */
    public ContextHandlerList getIncreaseIndentList() {
        return increaseIndentList;
    }

    /**
     * Gets the list of objects implementing {@link ContextHandler} interface used to decrease the indent.
     *
     * @return ContextHandlerList
     */
    public ContextHandlerList getDecreaseIndentList() {
        return decreaseIndentList;
    }

    /**
     * Gets the default handler used to delete the selection.
     *
     * @return ContextHandler
     */
    public ContextHandler getDeleteSelectionHandler() {
        return deleteSelectionHandler;
    }

    /**
     * Gets the special handler used to delete the selection.
     *
     * @return ContextHandler
     */
    public ContextHandler getDeleteSelectionSpecialHandler() {
        return deleteSelectionSpecialHandler;
    }

    /**
     * Gets the default handler used to delete a TAB character.
     *
     * @return  ContextHandler
     */
    public ContextHandler getDeleteTabDotHandler() {
        return deleteTabHandler;
    }

    /**
     * Gets the default handler used to delete the next character.
     *
     * @return  ContextHandler
     */
    public ContextHandler getDeleteNextCharacterDotHandler() {
        return deleteNextCharacterHandler;
    }

    /**
     * Gets the default handler used to delete the previous character.
     *
     * @return  ContextHandler
     */
    public ContextHandler getDeletePreviousCharacterDotHandler() {
        return deletePreviousCharacterHandler;
    }

    /**
     * Gets the default handler used to delete the next paragraph break. This is used for
     * instance to concatenate two paragraphs.
     *
     * @return  ContextHandler
     */
    public ContextHandler getDeleteNextParagraphBreakDotHandler() {
        return deleteNextParagraphBreakHandler;
    }

    /**
     * Gets the default handler used to delete the previous paragraph break. This is used for
     * instance to concatenate two paragraphs.
     *
     * @return  ContextHandler
     */
    public ContextHandler getDeletePreviousParagraphBreakDotHandler() {
        return deletePreviousParagraphBreakHandler;
    }

    /**
     * Gets the default handler used to insert a TAB character.
     *
     * @return  ContextHandler
     */
    public ContextHandler getInsertTabDotHandler() {
        return insertTabHandler;
    }

    /**
     * Gets the default handler used to insert a paragraph break. This is used for
     * instance to split a paragraph.
     *
     * @return  ContextHandler
     */
    public ContextHandler getInsertParagraphBreakDotHandler() {
        return insertParagraphBreakHandler;
    }

    /**
     * Gets the default handler used to insert a list item break.
     *
     * @return  ContextHandler
     */
    public ContextHandler getInsertListItemBreakDotHandler() {
        return insertListItemBreakHandler;
    }

    /**
     * Gets the default handler used to insert a paragraph with the 
     * template of the next paragraph.
     *
     * @return  ContextHandler
     */
    public ContextHandler getInsertNextElementTemplateDotHandler() {
        return insertNextElementTemplateHandler;
    }

    /**
     * Gets the default handler used to insert a paragraph before a container.
     *
     * @return  ContextHandler
     */
    public ContextHandler getInsertParagraphBeforeContainerDotHandler() {
        return insertParagraphBeforeContainerHandler;
    }

    /**
     * Gets the default handler used to insert a paragraph after a container.
     *
     * @return  ContextHandler
     */
    public ContextHandler getInsertParagraphAfterContainerDotHandler() {
        return insertParagraphAfterContainerHandler;
    }

    /**
     * Gets the default handler used to insert a paragraph before a table.
     *
     * @return  ContextHandler
     */
    public ContextHandler getInsertParagraphBeforeTableDotHandler() {
        return insertParagraphBeforeTableDotHandler;
    }

    /**
     * Gets the default handler used to insert a paragraph after a table.
     *
     * @return  ContextHandler
     */
    public ContextHandler getInsertParagraphAfterTableDotHandler() {
        return insertParagraphAfterTableDotHandler;
    }

    /**
     * Gets the default handler used to insert a table row before the current one.
     *
     * @return  ContextHandler
     */
    public ContextHandler getInsertRowBeforeDotHandler() {
        return insertRowBeforeDotHandler;
    }

    /**
     * Gets the default handler used to insert a table row after the current one.
     *
     * @return  ContextHandler
     */
    public ContextHandler getInsertRowAfterDotHandler() {
        return insertRowAfterDotHandler;
    }

    /**
     * Gets the default handler used to move to the next table cell.
     *
     * @return  ContextHandler
     */
    public ContextHandler getMoveNextTableCellDotHandler() {
        return moveNextTableCellDotHandler;
    }

    /**
     * Gets the default handler used to move to the previous table cell.
     *
     * @return  ContextHandler
     */
    public ContextHandler getMovePreviousTableCellDotHandler() {
        return movePreviousTableCellDotHandler;
    }

    // <!-- Cursors --!>
    
    private Cursor defaultCursor;

    public void setDefaultCursor(Cursor defaultCursor) {
        this.defaultCursor = defaultCursor;
    }

    public Cursor getDefaultCursor() {
        return defaultCursor;
    }

    public void setTableSelectionTopCursor(Cursor editCursor) {
        this.editCursor = editCursor;
    }

    public Cursor getTableSelectionTopCursor() {
        return editCursor;
    }

    private Cursor getSelectTopCursor() {
        return selectTopCursor;
    }

    public void setTableSelectionBottomCursor(Cursor selectionCursor) {
        this.selectionCursor = selectionCursor;
    }

    public Cursor getTableSelectionBottomCursor() {
        return selectionCursor;
    }

    private Cursor getSelectBottomCursor() {
        return selectBottomCursor;
    }

    public void setTableSelectionLeftCursor(Cursor dragCursor) {
        this.dragCursor = dragCursor;
    }

    public Cursor getTableSelectionLeftCursor() {
        return dragCursor;
    }

    private Cursor getSelectLeftCursor() {
	return selectLeftCursor;
    }

    public void setTableSelectionRightCursor(Cursor moveCursor) {
        this.moveCursor = moveCursor;
    }

    public Cursor getTableSelectionRightCursor() {
        return moveCursor;
    }

    private Cursor getSelectRightCursor() {
	return selectRightCursor;
    }

    public void setTableResizeWidthCursor(Cursor resizeCursor) {
        this.resizeCursor = resizeCursor;
    }

    public Cursor getTableResizeWidthCursor() {
        return resizeCursor;
    }

    private Cursor getResizeWidthCursor() {
	return resizeWidthCursor;
    }

    public void setTableResizeHeightCursor(Cursor insertCursor) {
        this.insertCursor = insertCursor;
    }

    public Cursor getTableResizeHeightCursor() {
        return insertCursor;
    }

    private Cursor getResizeHeightCursor() {
	return resizeHeightCursor;
    }

    /**
     * Returns the action pool that holds all actions.
     * 
     * @return ActionPool The action pool.
     */
    public final ActionPool getActionPool() {
        return actionPool;
    }

    /**
     * A null action is ignored. An action is stored under its ID, so adding a second action with
     * the same ID goes through the pool's handling for that key.
     */
    public void putAction(XMLAction action) {
        if (action != null) {
            actionPool.putAction(action.getId(), action);
        }
    }

    public void removeAction(XMLAction action) {
        if (action != null) {
            actionPool.removeAction(action.getId());
        }
    }

    public XMLAction getAction(String id) {
        return (XMLAction)actionPool.getAction(id);
    }

    public XMLAction getAction(int index) {
        return (XMLAction)actionPool.getAction(index);
    }

    public int getActionCount() {
        return actionPool.getActionCount();
    }

    public String[] getActionIds() {
        return actionPool.getActionIds();
    }

    /**
     * The action is invoked with this kit's component as its source.
     */
    public void invokeAction(String id) {
        actionPool.invokeAction(id, getComponent());
    }

    public void invokeAction(String id, String name) {
        actionPool.invokeAction(id, name, getComponent());
    }

    /**
     * The action is set up only when a component exists; it goes into the component's ActionMap
     * under its id and its accelerator, if a KeyStroke, into the InputMap. Its document part is
     * set up only once the component is initializing or initialized, so actions added earlier get
     * no document binding here.
     */
    final void installSingleAction(XMLAction action) {
        if (hasComponent()) {
            action.init();
            component.getActionMap().put(action.getId(), action);
            Object accelerator = action.getValue(Action.ACCELERATOR_KEY);
            if (accelerator instanceof KeyStroke) {
                component.getInputMap().put((KeyStroke) accelerator, action.getId());
            }
            if (component.isInitialized() || component.isInitializing()) {
                action.initDocument();
            }
        }
    }

    /**
     * Releases in the reverse order of installSingleAction: the document binding first, then the
     * key binding, then the action itself.
     */
    final void deinstallSingleAction(XMLAction action) {
        if (hasComponent()) {
            if (component.isInitialized() || component.isInitializing()) {
                action.releaseDocument();
            }
            component.getActionMap().remove(action.getId());
            Object accelerator = action.getValue(Action.ACCELERATOR_KEY);
            if (accelerator instanceof KeyStroke) {
                component.getInputMap().remove((KeyStroke) accelerator);
            }
            action.release();
        }
    }

    /**
     * Adds a clone rule to this editor kit.
     * 
     * @param rule CloneRule
     */
    public void addCloneRule(CloneRule rule) {
        if (cloneRules == null) {
            cloneRules = new ArrayList();
        }
        cloneRules.add(rule);
    }

    /**
     * Removes a clone rule from this editor kit.
     * @param rule CloneRule
     */
    public void removeCloneRule(CloneRule rule) {
        if (cloneRules != null) {
            cloneRules.remove(rule);
        }
    }

    /**
     * Returns the count of clone rules.
     * 
     * @return int
     */
    public int getCloneRuleCount() {
        return (cloneRules != null)? cloneRules.size(): 0;
    }

    /**
     * Returns the clone rule at the given index.
     * 
     * @param index int
     * @return CloneRule
     */
    public CloneRule getCloneRule(int index) {
        // An index out of range returns null instead of throwing.
        if (cloneRules != null && index >= 0 && index < cloneRules.size()) {
            return (CloneRule)cloneRules.get(index);
        }
        return null;
    }

    /**
     * Apply the clone rules to the given node.
     * 
     * @param node Node
     */
    public void applyCloneRules(Node node) {
        // An ID format is removed before the clone rules run, so a cloned node does not keep the
        // source node's identifier.
        IdManager idManager = getIdManager();
        if (idManager.getIdForNode(node) != null) {
            // remove the id format from the node
            Format format = idManager.createEmptyIdFormat();
            if (format != null) {
                format.removeFormat(node);
            }
        }
        int count = getCloneRuleCount();
        for (int i = 0; i < count; i++) {
            CloneRule rule = getCloneRule(i);
            FormatDescriptor descriptor = rule.getFormatDescriptor();
            // Each rule whose format descriptor matches the node advances its format one step
            // through the iterator. A valid next format is added to the node. A next format that
            // is not valid but empty is removed instead. Any other next format leaves the node
            // unchanged.
            if (descriptor != null && descriptor.isSameFormat(node)) {
                Format format = getFormatForNode(node, descriptor);
                if (format != null) {
                    FormatIterator iterator = rule.getFormatIterator();
                    if (iterator != null) {
                        Format next = iterator.next(format);
                        if (next != null) {
                            if (next.isValid()) {
                                next.addFormat(node);
                            }
                            else
                            if (next.isEmpty()) {
                                next.removeFormat(node);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the element resize manager, creating it on first use.
     *
     * @return ElementResizeManager.
     */
    public final ElementResizeManager getElementResizeManager() {
        if (elementResizeManager == null) {
            elementResizeManager = new ElementResizeManager();
        }

        return elementResizeManager;
    }

    // <!-- Operations on the document: insert, delete, replace --!>
    // The following simple commands for insert, delete and replace pass a
    // descriptive presentation name to the operations.
    
    /**
     * Inserts the String into the document and applies inline formats of preceding character,
     * using descriptive presentation name for the insertion.
     *
     * @param text          Text
     * @param presentationName  Presentation Name
     */
    public void insertString(String text, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Insertion insertion = new Insertion(this);
            insertion.setNodeByString(text);
            insertion.setPresentationName(presentationName);
            insertion.setApplyInlineFormats(true);
            insertion.setRecorderByChangeToolkit();
            insertion.perform();
        }
        catch (Throwable thr) {
            getLog().throwable(thr);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Inserts the String into the document at the given offset and applies inline formats of preceding character.
     *
     * @param offset            Character offset
     * @param text          Text
     * @param presentationName  Presentation Name
     */
    public void insertString(int offset, String text, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Insertion insertion = new Insertion(this);
            insertion.setPosition(offset);
            insertion.setNodeByString(text);
            insertion.setPresentationName(presentationName);
            insertion.setApplyInlineFormats(true);
            insertion.setRecorderByChangeToolkit();
            insertion.perform();
        }
        catch (Throwable thr) {
            getLog().throwable(thr);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Inserts the Node into the document and applies inline formats of preceding character.
     *
     * @param node              Node
     * @param presentationName  Presentation Name
     */
    public void insertNode(Node node, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Insertion insertion = new Insertion(this);
            insertion.setNode(node);
            insertion.setPresentationName(presentationName);
            insertion.setApplyInlineFormats(true);
            insertion.setRecorderByChangeToolkit();
            insertion.perform();
        }
        catch (Throwable thr) {
            getLog().throwable(thr);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Inserts the Node into the document and applies inline formats of preceding character.
     *
     * @param node              Node
     * @param presentationName  Presentation Name
     */
    public void insertNode(Node node, int offset, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Insertion insertion = new Insertion(this);
            insertion.setPosition(offset);
            insertion.setNode(node);
            insertion.setPresentationName(presentationName);
            insertion.setApplyInlineFormats(true);
            insertion.setRecorderByChangeToolkit();
            insertion.perform();
        }
        catch (Throwable thr) {
            getLog().throwable(thr);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Inserts the Node into the document at a particular offset and applies inline formats of preceding character.
     *
     * @param offset            the offset to insert the node at
     * @param node              Node
     * @param presentationName  Presentation Name
     */
    public void insertNode(int offset, Node node, int limit, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Insertion insertion = new Insertion(this);
            insertion.setPosition(offset);
            insertion.setNode(node);
            insertion.setPresentationName(presentationName);
            insertion.setApplyInlineFormats(true);
            insertion.setRecorderByChangeToolkit();
            insertion.perform();
        }
        catch (Throwable thr) {
            getLog().throwable(thr);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Removes a string from the document.
     * @param offset0 Start offset
     * @param offset1 End offset for range selection
     * @param presentationName Presentation Name
     */
    public void delete(int offset0, int offset1, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Deletion deletion = new Deletion(this);
            deletion.setRange(offset0, offset1);
            deletion.setPresentationName(presentationName);
            deletion.setRecorderByChangeToolkit();
            deletion.perform();
        }
        catch (Throwable thr) {
            getLog().throwable(thr);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Removes a node from the document.
     * 
     * @param node Node
     * @param presentationName Presentation Name
     */
    public void delete(Node node, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Deletion deletion = new Deletion(this);
            deletion.setRangeByNode(node);
            deletion.setPresentationName(presentationName);
            deletion.setRecorderByChangeToolkit();
            deletion.perform();
        }
        catch (Throwable thr) {
            getLog().throwable(thr);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Removes a range of characters from the document and inserts 
     * the String at the same position, using descriptive presentation name.
     * 
     * @param offset0 int Start offset
     * @param offset1 int End offset
     * @param text String
     * @param presentationName String
     */
    public void replaceString(int offset0, int offset1, String text, String presentationName, int caretUpdate) {
        setFormatUpdateEnabled(false);
        try {
            Replacement replacement = new Replacement(this);
            replacement.setRange(offset0, offset1 - offset0);
            replacement.setNodeByString(text);
            replacement.setCaretUpdate(caretUpdate);
            replacement.setPresentationName(presentationName);
            replacement.setRecorderByChangeToolkit();
            replacement.perform();
        }
        catch (Throwable thr) {
            getLog().throwable(thr);
        }
        setFormatUpdateEnabled(true);
    }

    public void replaceString(int offset0, int offset1, String text, String presentationName) {
        // Uses caret update mode 3 for callers that do not choose one.
        replaceString(offset0, offset1, text, presentationName, InsertionCaretUpdate.END);
    }

    /**
     * Removes a range of characters from the document and inserts the Node
     * at the same position.
     * @param offset0 int Start offset
     * @param offset1 int End offset
     * @param presentationName String
     */
    public void replaceNode(int offset0, int offset1, Node node, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Replacement replacement = new Replacement(this);
            replacement.setRange(offset0, offset1 - offset0);
            replacement.setNode(node);
            replacement.setPresentationName(presentationName);
            replacement.setRecorderByChangeToolkit();
            replacement.perform();
        }
        catch (Throwable thr) {
            getLog().throwable(thr);
        }
        setFormatUpdateEnabled(true);
    }

    // <!-- Retrieving style information --!>

    
    /**
     * Returns an accessor to the CSS properties for the current Style of a document node. 
     * 
     * @param node Node
     * @return CSSStyleDeclaration
     */
    public CSSStyleDeclaration getComputedStyle(Node node) {
        if (node != null) {
            CSSStyledDocument document = getStyledDocument();
            if (document != null) {
                return document.getComputedStyle(node);
            }
        }
        return null;
    }

    /**
     * Returns a computed style's values as String.
     * 
     * @param node Node
     * @param property String
     * @return String
     */
    public String getComputedPropertyValue(Node node, String property) {
        if (node != null && property != null) {
            CSSStyledDocument document = getStyledDocument();
            if (document != null) {
                CSSStyleDeclarationImpl style = document.getComputedStyle(node);
                if (style != null) {
                    return style.getPropertyValue(property);
                }
            }
        }
        return null;
    }

    /**
     * Returns -1 when the node, property, styled document or base property is missing.
     */
    public short getComputedNumericalPropertyValue(Node node, String property) {
        if (node != null && property != null) {
            CSSStyledDocument document = getStyledDocument();
            if (document != null) {
                NonOMProperty p = document.getBaseProperty(node, property);
                if (p != null) {
                    return p.getNumericalStringValue();
                }
            }
        }
        return -1;
    }

    /**
     * Climbs from the node itself toward the root and returns the first node whose computed value
     * equals the given value, ignoring case.
     */
    public Node getAncestorWithComputedStyle(Node node, String property, String value) {
        if (node != null && property != null) {
            while (node != null) {
                // getComputedPropertyValue can return null, for example when there is no styled
                // document; such a node does not match and the search goes on to its parent.
                String currentValue = getComputedPropertyValue(node, property);
                if (currentValue != null && currentValue.equalsIgnoreCase(value)) {
                    return node;
                }
                node = node.getParentNode();
            }
        }
        return null;
    }

    public boolean hasAncestorWithComputedStyle(Node node, String property, String value) {
        return (getAncestorWithComputedStyle(node, property, value) != null)? true: false;
    }

    public Node getAncestorWithComputedStyle(Node node, String property, int size) {
        return getAncestorWithComputedStyle(node, property, size, false);
    }

    /**
     * Unless allowDocumentRoot is set, the search starts at the parent, so the node itself is
     * skipped, and a node with the document root name yields null at once. Reaching the document
     * root name during the walk always stops the search with null, even when the root would match.
     */
    public Node getAncestorWithComputedStyle(Node node, String property, int size, boolean allowDocumentRoot) {
        if (node != null && property != null) {
            if (!allowDocumentRoot) {
                if (hasDocumentRootName(node)) return null;
                node = node.getParentNode();
            }
            while (node != null) {
                if (hasDocumentRootName(node)) return null;
                // The value is -1 when the node or property has no numerical value, so asking for
                // size -1 matches nodes without a value.
                short currentSize = getComputedNumericalPropertyValue(node, property);
                if (currentSize == size) {
                    return node;
                }
                node = node.getParentNode();
            }
        }
        return null;
    }

    public boolean hasAncestorWithComputedStyle(Node node, String property, int size) {
        return (getAncestorWithComputedStyle(node, property, size) != null)? true: false;
    }

    /**
     * With inside set, the node's content rules are tested through the '-ro-editable-inside'
     * chain. Otherwise the node's own editability is tested. A null node is never restricted.
     */
    public boolean isRestrictedNode(Node node, boolean inside, RestrictionSet restrictionSet) {
        if (node != null) {
            if (inside) {
                CSSValueImpl editableInside = getEditableInsideValue(node);
                return restrictionSet.contains(editableInside);
            }
            else {
                CSSValueImpl editable = getEditableValue(node);
                return restrictionSet.contains(editable);
            }
        }
        return false;
    }

    /**
     * An anonymous block has no element of its own, so the inside rule of its container decides. A
     * named block is tested through its element, with borders choosing the inside or own rule. A
     * non-block range counts only when it spans a single node; any other range, or a block without
     * a container or element, is not restricted.
     */
    public boolean isRestrictedElement(Range range, boolean borders, RestrictionSet restrictionSet) {
        // strategy for block content
        if (range instanceof Block) {
            Block block = (Block)range;
            // anonymous block
            if (block.isAnonymous()) {
                Node container = block.getBlockContainer();
                if (container != null) {
                    return isRestrictedNode(container, true, restrictionSet);
                }
            }
            else {
                Element element = block.getBlockElement();
                if (element != null) {
                    return isRestrictedNode(element, borders, restrictionSet);
                }
            }
        }
        else {
            Node node = RangeToolkit.getSingleNodeFragmentNode(range);
            if (node != null) {
                return isRestrictedNode(node, borders, restrictionSet);
            }
        }
        return false;
    }

    public boolean isRestrictedFragment(Node node0, Node node1, RestrictionSet restrictionSet) {
        return isRestrictedSiblings(node0, node1, restrictionSet);
    }

    public boolean isRestrictedFragment(Node container, int offset0, int offset1, RestrictionSet restrictionSet) {
        return isRestrictedChildRange(container, offset0, offset1, restrictionSet);
        
    }

    public boolean isRestrictedPath(Node node0, Node node1, boolean inline, RestrictionSet restrictionSet) {
        return isEditableBetween(node0, node1, restrictionSet, inline);
    }

    /**
     * Evaluates the '-ro-editable' value of a node. If the node has none, the
     * '-ro-editable-inside' or '-ro-editable' value of the nearest ancestor is used.
     *  
     * @param node Node to evaluate property for.
     * @return CSSValue Value of the property or null.
     */
    private CSSValueImpl getEditableValue(Node node) {
        if (node != null) {
            CSSStyledDocument doc = getStyledDocument();
            if (doc != null) {
                // The computed style is dereferenced directly, so getComputedStyle must not return
                // null for a node of this document.
                PropertyInterface property = doc.getComputedStyle(node).getPropertyDeclaration("-ro-editable");
                if (property != null) {
                    return property.getValue();
                }
    
                Node parent = node.getParentNode();
                while (parent != null) {
                    ComputedCSSStyleDeclaration style = doc.getComputedStyle(parent);
    
                    property = style.getPropertyDeclaration("-ro-editable-inside");
                    if (property != null) {
                        return property.getValue();
                    }
                    
                    property = style.getPropertyDeclaration("-ro-editable");
                    if (property != null) {
                        return property.getValue();
                    }
                    parent = parent.getParentNode();
                }
            }
        }
        return null;
    }

  /**
   * Checks the specified node for read-only editability.
   */
  public boolean isReadOnly(final Node node, final boolean ignoreSelf) {
    // ignoreSelf selects the lookup. True uses getEditableInsideValue, where the node's own
    // -ro-editable-inside counts. False uses getEditableValue, where only -ro-editable
    // counts on the node itself.
    if (node != null) {
      if (ignoreSelf) {
		// Only the value "false", compared ignoring case, marks read-only; any other value, or no
		// declaration at all, means editable.
		CSSValueImpl value = getEditableInsideValue(node);
		return (value != null) && value.getCssText().equalsIgnoreCase("false");
      } else {
		CSSValueImpl value = getEditableValue(node);
		return (value != null) && value.getCssText().equalsIgnoreCase("false");
	  }
    }
    // A null node is reported as editable.
    return false;
  }

    /**
     * Evaluates the '-ro-editable-inside' or '-ro-editable' value of a node or,
     * if it has none, of its nearest ancestor that has one.
     *  
     * @param node Node to evaluate property for.
     * @return CSSValue Value of the property or null.
     */
    private CSSValueImpl getEditableInsideValue(Node node) {
        if (node != null) {
            CSSStyledDocument doc = getStyledDocument();
            if (doc != null) {
                // Unlike getEditableValue, this search starts at the node itself and prefers
                // '-ro-editable-inside' on every level, including the first.
                while (node != null) {
                    ComputedCSSStyleDeclaration style = doc.getComputedStyle(node);
    
                    PropertyInterface property = style.getPropertyDeclaration("-ro-editable-inside");
                    if (property != null) {
                        return property.getValue();
                    }
                    
                    property = style.getPropertyDeclaration("-ro-editable");
                    if (property != null) {
                        return property.getValue();
                    }
                    
                    node = node.getParentNode();
                }
            }
            return null;
        }
        return null;
    }

    /**
     * The offsets are child indexes, and offset1 is exclusive. For example, offsets 2 and 5 check
     * children 2, 3 and 4. An empty or inverted range (offset0 >= offset1) is never restricted.
     */
    private boolean isRestrictedChildRange(Node node, int offset0, int offset1, RestrictionSet restrictionSet) {
        if (node != null && offset0 < offset1) {
            CSSValueImpl insideValue = getEditableInsideValue(node);
            // A restriction on the container's inside value covers every child, so the per-child
            // walk is skipped.
            if (restrictionSet.contains(insideValue)) return true;
            return isRestrictedSiblingRange(DOMToolkit.getChild(node, offset0), DOMToolkit.getChild(node, offset1 - 1), restrictionSet);
        }
        return false;
    }

    private boolean isRestrictedSiblings(Node node0, Node node1, RestrictionSet restrictionSet) {
        if (node0 != null && node1 != null) {
            Node parent = node0.getParentNode();
            // The check applies only when both nodes share the same parent. Nodes under different
            // parents, or a node without a parent, are reported as not restricted.
            if (parent != null && node1.getParentNode() == parent) {
                CSSValueImpl insideValue = getEditableInsideValue(parent);
                if (restrictionSet.contains(insideValue)) return true;
                return isRestrictedSiblingRange(node0, node1, restrictionSet);
            }
        }
        return false;
    }

    /**
     * Walks the siblings from node0 forward to node1 and reports a restriction as soon as any of
     * them has its own '-ro-editable' value in the set. The walk stops at node1 only when node1 is
     * reached; if node1 is not a later sibling of node0, every following sibling up to the last
     * one is checked.
     */
    private boolean isRestrictedSiblingRange(Node node0, Node node1, RestrictionSet restrictionSet) {
        if (node0 != null && node1 != null) {
            CSSStyledDocument document = getStyledDocument();
            Node currentNode = node0;
            while (document != null && currentNode != null) {
                // Only a value declared on the sibling itself counts here, so inherited
                // editability is not consulted for each node. The parent's '-ro-editable-inside'
                // value is checked by the callers first.
                PropertyInterface property = document.getComputedStyle(currentNode).getPropertyDeclaration("-ro-editable");
                if (property != null) {
                    if (restrictionSet.contains(property.getValue())) return true;
                }
                if (currentNode == node1) break;
                currentNode = currentNode.getNextSibling();
            }
        }
        return false;
    }

    /**
     * Checks whether any node from start up to (excluding) end declares an
     * editable restriction contained in the set; for the end node itself the
     * computed editable value is tested.
     *
     * @param scanPropertyValues if true, the end node's "-ro-editable-inside" declaration
     *                           is checked before its computed editable value
     */
    private boolean isEditableBetween(Node start, Node end, RestrictionSet restrictions, boolean scanPropertyValues) {
        if (start != null && end != null) {
            CSSStyledDocument styledDocument = getStyledDocument();
            if (styledDocument != null) {
                // Walks up the parent chain from start. If end is not an ancestor of start (or
                // start itself), the loop stops only when start becomes null, and the method
                // returns false.
                while (start != end) {
                    ComputedCSSStyleDeclaration style = styledDocument.getComputedStyle(start);
                    // On nodes strictly below end, a declared "-ro-editable-inside" or
                    // "-ro-editable" value in the set is enough to answer true. Only declarations
                    // are tested here, not computed values.
                    PropertyInterface property = style.getPropertyDeclaration("-ro-editable-inside");
                    if (property != null && restrictions.contains(property.getValue())) {
                        return true;
                    }
                    property = style.getPropertyDeclaration("-ro-editable");
                    if (property != null && restrictions.contains(property.getValue())) {
                        return true;
                    }
                    start = start.getParentNode();
                }
                // Reached only when end was found on the ancestor chain. A null start falls
                // through to the else branch.
                if (start == end) {
                    // Without scanning, the end node is judged by its editable-inside value alone.
                    if (!scanPropertyValues) {
                        return restrictions.contains(getEditableInsideValue(start));
                    } else {
                        ComputedCSSStyleDeclaration style = styledDocument.getComputedStyle(start);
                        PropertyInterface property = style.getPropertyDeclaration("-ro-editable-inside");
                        if (property != null && restrictions.contains(property.getValue())) {
                            return true;
                        }
                        // With scanning, a declared "-ro-editable-inside" takes precedence, and
                        // otherwise the computed editable value of the end node decides.
                        return restrictions.contains(getEditableValue(start));
                    }
                } else {
                    return false;
                }
            }
        }
        // Null start or end, or no styled document, yields false instead of an exception.
        return false;
    }

    /**
     * Creates a text node for this document.
     */

    public Text createTextNode(String data) {
        Document doc = getDocument();
        return doc != null ? doc.createTextNode(data) : null;
    }

    /**
     * Creates a cdata section for this document.
     */

    public CDATASection createCDATASection(String data) {
        Document doc = getDocument();
        return doc != null ? doc.createCDATASection(data) : null;
    }

    /**
     * Creates a comment for this document.
     */

    public Comment createComment(String data) {
        Document doc = getDocument();
        return doc != null ? doc.createComment(data) : null;
    }

    /**
     * Creates a processing-instructions for this document.
     */

    public ProcessingInstruction createProcessingInstruction(String target, String data) {
        Document doc = getDocument();
        return doc != null ? doc.createProcessingInstruction(target, data) : null;
    }

    /**
     * Creates an element for this document.
     */

    public Element createElement(String qualifiedName) {
        Document doc = getDocument();
        return doc != null ? doc.createElement(qualifiedName) : null;
    }

    /**
     * Creates an element for this document; the element is created namespace-compliant related to
     * the context node or the owner document.
     *
     * @param context the context DOM node this element is inserted to. It is used to retrieve
     *                the owner document and resolving of the correct namespace.
     */

    public Element createElement(Node context, String qualifiedName) {
        // The context's owner document wins over this kit's document, so the element can be
        // inserted next to the context node.
        Document doc = DOMToolkit.getOwnerDocument(context);
        if (doc == null) {
            doc = getDocument();
        }
        // The namespace URI is looked up from the context, so the new element shares the namespace
        // in scope at the insertion point.
        return doc != null ? doc.createElementNS(
                DOMToolkit.lookupNamespaceURI(context),
                qualifiedName) : null;
    }

    /**
     * Creates a document fragment for this document.
     */

    public DocumentFragment createDocumentFragment() {
        Document doc = getDocument();
        return doc != null ? doc.createDocumentFragment() : null;
    }

    /**
     * Creates an un-bound range for the application.
     */

    public Range createRange() {
        // The range is not bound to any document. Callers have to position it before use.
        return new BoundaryContainer();
    }

    /**
     * Creates an unbound boundary point.
     */

    public BoundaryPoint createBoundaryPoint() {
        return new BoundaryPoint();
    }

    /**
     * Creates a boundary point object of a range.
     *
     * @param range  the range to create the boundary point for.
     * @param atHead true if the start point is desired, false otherwise.
     */

    public BoundaryPoint createBoundaryPoint(Range range, boolean atHead) {
        return BoundaryPoint.create(range, atHead);
    }

    /**
     * Creates the editor default (empty) common block element (paragraph) for this document.
     */

    public Element createEmptyDefaultParagraph() {
        // A non-breaking space is used as the content, so the paragraph is never an element
        // without children.
        return createDefaultParagraph(StringToolkit.STRING_NBSP);
    }

    /**
     * Creates the editor default (empty) common block element (paragraph) for this document
     * related to the context node.
     */

    public Element createEmptyDefaultParagraph(Node context) {
        return createDefaultParagraph(StringToolkit.STRING_NBSP, context);
    }

    /**
     * Creates a new paragraph for the document.
     */

    public Element createDefaultParagraph() {
        // Unlike createDefaultParagraph(String) with null, this variant always adds the
        // non-breaking-space text node.
        return buildDefaultParagraph(StringToolkit.STRING_NBSP, null);
    }

    /**
     * Creates a new paragraph with the given content for the document.
     */

    public Element createDefaultParagraph(String anonymousContent) {
        return buildDefaultParagraph(anonymousContent, null);
    }

    /**
     * Creates a new paragraph for the document related to the context node.
     */

    public Element createDefaultParagraph(String anonymousContent, Node context) {
        return buildDefaultParagraph(anonymousContent, context);
    }

    /**
     * Creates the editor default common block element (paragraph) with optional content
     * (including whitespace) for this document (or context node).
     * When content is null the element is created only, otherwise the content is
     * appended to the element as text node (context owner document).
     */

    private Element buildDefaultParagraph(String cont, Node context) {
        // Null is returned whenever no default paragraph element name is configured, or the
        // element or its text node cannot be created.
        if (markupLanguageConfig != null) {
            String name = markupLanguageConfig.getDefaultParagraphElement();
            if (name != null) {
                Element paragraph = (context != null)
                        ? createElement(context, name)
                        : createElement(name);
                if (paragraph != null) {
                    // Null content returns a bare element. cloneParagraph relies on this to append
                    // its own clone chain.
                    if (cont == null) {
                        return paragraph;
                    } else {
                        Text text = null;
                        // The text node is created in the same document as the element, either the
                        // context's owner document or this kit's document.
                        Document doc = resolveDocument(context);
                        if (doc != null)
                            text = doc.createTextNode(cont);
                        if (text != null) {
                            paragraph.appendChild(text);
                            return paragraph;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resolves the document for a given context.
     *
     * @param context the node instance the document is searched for.
     */

    private Document resolveDocument(Node context) {
        if (context != null) {
            return DOMToolkit.getOwnerDocument(context);
        } else {
            return getDocument();
        }
    }

    /**
     * Creates the editor default line break (without children) for
     * this document.
     *
     * @return Element instance or null.
     */

    public Element createDefaultLineBreakElement() {
        // Unlike the context variant, the element is created with createElement(String), so it
        // gets no namespace.
        if (markupLanguageConfig != null) {
            String name = markupLanguageConfig.getDefaultLineBreakElement();
            if (name != null) {
                return createElement(name);
            }
        }
        return null;
    }

    /**
     * Creates the editor default line break (without children) for
     * this document related to the context node.
     */

    public Element createDefaultLineBreakElement(Node context) {
        if (markupLanguageConfig != null) {
            String name = markupLanguageConfig.getDefaultLineBreakElement();
            if (name != null) {
                // The namespace is resolved from the context, as in createElement(Node, String).
                return createElement(context, name);
            }
        }
        return null;
    }

    /**
     * Clones a paragraph with ancestor inline elements and creates a text node in it.
     */
    public Node cloneParagraph(Block source, String anonymousContent, boolean ensureInlineClones) {
        // Anonymous blocks are always wrapped in a default paragraph by this overload.
        return cloneParagraph(source, anonymousContent, true, ensureInlineClones);
    }

    /**
     * Clones the inline ancestors of the block's first editable element up to the block container
     * around a new text node. For non-anonymous blocks, a shallow clone of the block element
     * surrounds the result.
     *
     * @param source the block to clone.
     * @param anonymousContent the text content; a null value translates to {@link StringToolkit#STRING_NBSP}.
     * @param cloneInsideBlock if true, the clone of an anonymous block is wrapped inside a default paragraph.
     * @param anonymousWrapperShallSurround if true and the source is null, a default paragraph with the content
     *                         is created, otherwise null is returned.
     * @return the cloned element hierarchy.
     */
    public Node cloneParagraph(Block source, String anonymousContent, boolean cloneInsideBlock, boolean anonymousWrapperShallSurround) {
        // Null content becomes a non-breaking space, so the new text node is never empty.
        if (anonymousContent == null) {
            anonymousContent = StringToolkit.STRING_NBSP;
        }
        if (source != null) {
            Node anchestor = source.getBlockContainer();
            // Inline-formatted ancestors between the first editable element and the block
            // container are rebuilt around the new text node. The result is the outermost clone,
            // or the bare text node when no ancestor carries an inline format.
            Node parent = cloneAncestorsAround(source.getFirstEditableElement(), anchestor, createTextNode(anonymousContent));
            if (parent != null) {
                if (!source.isAnonymous()) {
                    // A shallow clone keeps the block element's attributes but drops its children.
                    // Only the inline chain built above is appended.
                    Element clone = (Element) source.getBlockElement().cloneNode(false);
                    applyCloneRules(clone);
                    clone.appendChild(parent);
                    return clone;
                } else if (cloneInsideBlock) {
                    // Null content makes createDefaultParagraph return an element without a text
                    // node, so only the clone chain goes inside. If no default paragraph element
                    // is configured this returns null, and the appendChild call would throw.
                    Node clone = createDefaultParagraph(null);
                    clone.appendChild(parent);
                    return clone;
                }
            }
            // An anonymous block with cloneInsideBlock false returns the inline chain without a
            // wrapper.
            return parent;
        } else {
            // With no source block there is nothing to clone. Either a fresh default paragraph
            // with the content is returned, or null.
            return anonymousWrapperShallSurround ? createDefaultParagraph(anonymousContent) : null;
        }
    }

    /**
     * Clones the ancestors of the source that carry an inline format, up to the
     * given ancestor, and nests them around the given node.
     *
     * @param source            the source boundary container.
     * @param anchestor         the anchestor node (stop point).
     * @param clonedTextNodeEnd the xml node to append to the innermost clone.
     */

    private Node cloneAncestorsAround(BoundaryContainer source, Node anchestor, Node clonedTextNodeEnd) {
        // If any argument is null, the node to append is returned unchanged, with no wrapping.
        if (source != null && anchestor != null && clonedTextNodeEnd != null) {
            Node child = clonedTextNodeEnd;
            // Climbs from the common ancestor up to, but not including, anchestor. Each matching
            // element wraps the previous result, so the outermost clone comes from the highest
            // ancestor. If anchestor is not an ancestor, the climb runs up to the document.
            for (Node node = source.getCommonAncestorContainer();
                 node != null && node != anchestor;
                 node = node.getParentNode()) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    if (isInlineFormatted(node)) {
                        // Each clone is shallow, so siblings and other content of the original
                        // ancestors are not copied.
                        Node parent = node.cloneNode(false);
                        applyCloneRules(parent);
                        parent.appendChild(child);
                        child = parent;
                    }
                }
            }
            return child;
        } else {
            return clonedTextNodeEnd;
        }
    }

    /**
     * If an element matches one of the inline formats.
     */

    private boolean isInlineFormatted(Node node) {
        // The local variable shadows the field of the same name. Both refer to the kit's inline
        // toolkit.
        InlineToolkit inlineToolkit = getInlineToolkit();
        int formatCount = inlineToolkit.getInlineFormatCount();
        for (int cnt = 0; cnt < formatCount; cnt++) {
            // Matching any one configured inline format is enough.
            if (inlineToolkit.getInlineFormat(cnt).isSameFormat(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Generates the fragment of a li break.
     */

    public DocumentFragment createListItemBreak(Block block) {
        // Inside a list item the item is shallow-cloned, and a cloned paragraph with a
        // non-breaking space becomes its only child.
        if (block != null) {
            Node li = block.getListItem();
            if (li != null) {
                DocumentFragment clone = createDocumentFragment();
                Node shallowClone = li.cloneNode(false);
                applyCloneRules(shallowClone);
                // cloneInsideBlock is false, so an anonymous block's inline chain goes straight
                // into the list item without a paragraph wrapper.
                shallowClone.appendChild(cloneParagraph(block, StringToolkit.STRING_NBSP, false, true));
                clone.appendChild(shallowClone);
                return clone;
            }
        }
        // Falls back to a fresh default list item when there is no block or the block is not in a
        // list item. The fragment is returned even when it stays empty.
        DocumentFragment fragment = createDocumentFragment();
        Element li = listToolkit.createDefaultListItem(StringToolkit.STRING_NBSP);
        if (li != null) {
            fragment.appendChild(li);
        }
        return fragment;
    }

    /**
     * Returns the DOM node of this document's markup language
     * that represents the root.
     */

    public Node getDocumentRoot() {
        return markupLanguageConfig.getDocumentRoot(getDocument());
    }

    /**
     * Returns the DOM node of this document's markup language
     * that represents the root.
     *
     * @param doc the document instance related to the document root.
     */

    public Node getDocumentRoot(Document doc) {
        return markupLanguageConfig.getDocumentRoot(doc);
    }

    /**
     * Returns the document root in string form.
     * The root element and all descendants are included in the text serialization.
     */

    public String getDocumentRootString() {
        Node root = getDocumentRoot();
        if (root != null) {
            XMLSerializer serializer = new XMLSerializer();
            // US-ASCII output means characters outside ASCII have to be escaped by the serializer.
            // "\n" line endings and pretty printing give output that does not depend on the
            // platform.
            serializer.setEncoding("US-ASCII");
            serializer.setLineSeparator("\n");
            serializer.setPrettyPrint(true);
            return serializer.serialize(root);
        }
        return null;
    }

    /**
     * Tests if a node's local name equals the configured root element name (ignoring case).
     *
     * @param node the node to test.
     */

    public boolean hasDocumentRootName(Node node) {
        if (node != null) {
            String name = node.getLocalName();
            // The local name is compared ignoring case. Nodes without a local name, such as ones
            // created by non-namespace DOM Level 1 calls, never match.
            if (name != null &&
                    name.equalsIgnoreCase(markupLanguageConfig.getRootElement())) {
                return true;
            }
        }
        return false;
    }

    /**
     * If a range refers to the document root.
     */

    public boolean isDocumentRoot(Range range) {
        if (range != null) {
            return hasDocumentRootName(
                    RangeToolkit.getSingleNodeFragmentNode(range));
        }
        return false;
    }

    /**
     * If the node has some generated content.
     */

    public boolean isGeneratedContent(Node node) {
        // The "display" argument is passed on to PseudoElementToolkit, and the same value is used
        // for all generated-content checks below.
        return PseudoElementToolkit.containsGeneratedContent(getStyledDocument(), node, "display");
    }

    /**
     * If the node has some generated content before.
     */

    public boolean isGeneratedContentBefore(Node node) {
        return PseudoElementToolkit.containsGeneratedContentBefore(getStyledDocument(), node, "display");
    }

    /**
     * If the node has some generated content after.
     */

    public boolean isGeneratedContentAfter(Node node) {
        return PseudoElementToolkit.containsGeneratedContentAfter(getStyledDocument(), node, "display");
    }

    /**
     * If the node has some generated inline content before.
     */

    public boolean isGeneratedContentBeforeInline(Node node) {
        return PseudoElementToolkit.containsGeneratedInlineContentBefore(getStyledDocument(), node, "display");
    }

    /**
     * If the node has some generated inline content after.
     */

    public boolean isGeneratedContentAfterInline(Node node) {
        return PseudoElementToolkit.containsGeneratedInlineContentAfter(getStyledDocument(), node, "display");
    }

    /**
     * Tests if a node has preformatted white-space (according to the style).
     */
    public boolean isPreformattedText(Node node) {
        // The numeric constants in these style tests are compared with the short value returned by
        // getComputedNumericalPropertyValue. Each one must match the identifier that the computed
        // style uses for the keyword in question.
        return getComputedNumericalPropertyValue(node, "white-space") == CSSPropertyConstants.CSS_PRE;
    }

    /**
     * Tests if a node is block (according to the style).
     */

    public boolean isBlock(Node node) {
        return getComputedNumericalPropertyValue(node, "display") == CSSPropertyConstants.CSS_BLOCK;
    }

    /**
     * Tests if a node is absolute positioned (according to the style).
     */

    public boolean isAbsolutePositioned(Node node) {
        return getComputedNumericalPropertyValue(node, "position") == CSSPropertyConstants.CSS_ABSOLUTE;
    }

    /**
     * Tests if a node is inline (according to the style).
     */

    public boolean isInline(Node node) {
        return getComputedNumericalPropertyValue(node, "display") == CSSPropertyConstants.CSS_INLINE;
    }

    /**
     * Tests if a range is inline (according to the style).
     */

    public boolean isInline(Range range) {
        return inlineToolkit.isInline(range);
    }

    /**
     * Tests if a node is inline-block (according to the style).
     */
    public boolean isInlineBlock(Node node) {
        return getComputedNumericalPropertyValue(node, "display") == CSSPropertyConstants.CSS_INLINE_BLOCK;
    }

    /**
     * Tests if a node is positioned (according to the style).
     */

    public boolean isPositioned(Node node) {
        short position = getComputedNumericalPropertyValue(node, "position");
        // Any one of three position identifiers counts as positioned. CSS_ABSOLUTE is also
        // the one isAbsolutePositioned tests for.
        return (position == CSSPropertyConstants.CSS_RELATIVE
                || position == CSSPropertyConstants.CSS_ABSOLUTE
                || position == CSSPropertyConstants.CSS_FIXED);
    }

    /**
     * Tests if a node is left or right floated (according to the style).
     */

    public boolean isFloated(Node node) {
        short floating = getComputedNumericalPropertyValue(node, "float");
        // Two float identifiers count here: CSS_LEFT_NUM is the one isLeftFloated tests and CSS_RIGHT_NUM is the one
        // isRightFloated tests.
        return (floating == CSSPropertyConstants.CSS_LEFT_NUM
                || floating == CSSPropertyConstants.CSS_RIGHT_NUM);
    }

    /**
     * Tests if a node is left floated (according to the style).
     */

    public boolean isLeftFloated(Node node) {
        short floating = getComputedNumericalPropertyValue(node, "float");
        return (floating == CSSPropertyConstants.CSS_LEFT_NUM);
    }

    /**
     * Tests if a node is right floated (according to the style).
     */

    public boolean isRightFloated(Node node) {
        short floating = getComputedNumericalPropertyValue(node, "float");
        return (floating == CSSPropertyConstants.CSS_RIGHT_NUM);
    }

    /**
     * Tests if this node features a replaced-element property.
     * The test is not dependent on the value of the property.
     */

    public boolean isReplacedElement(Node node) {
        if (node != null) {
            CSSStyledDocument styledDoc = getStyledDocument();
            if (styledDoc != null) {
                // Only the presence of a replaced-element class matters, not its value.
                return ReplacedElementProperty.getClassString(
                        styledDoc.getComputedStyle(node)) != null;
            }
        }
        return false;
    }

    /**
     * Tests if the range is a paragraph.
     */

    public boolean isParagraph(Range range) {
        return blockToolkit.isParagraph(range);
    }

    /**
     * If the node is a paragraph element.
     */

    public boolean isParagraphElement(Node node) {
        if (node != null) {
            String name = node.getLocalName();
            if (name != null) {
                String[] paragraphElements = markupLanguageConfig.getParagraphElements();
                // Paragraph names are compared with equals, which is case-sensitive, unlike
                // hasDocumentRootName and isLineBreakElement.
                for (int cnt = 0; cnt < paragraphElements.length; cnt++) {
                    if (name.equals(paragraphElements[cnt])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * If the range is a paragraph element.
     */

    public boolean isParagraphElement(Range range) {
        return isParagraphElement(
                RangeToolkit.getSingleNodeFragmentNode(range));
    }

    /**
     * If the range is a line break element.
     */

    public boolean isLineBreakElement(Range range) {
        return isLineBreakElement(
                RangeToolkit.getSingleNodeFragmentNode(range));
    }

    /**
     * If the node is a line break element.
     */

    public boolean isLineBreakElement(Node node) {
        if (node != null) {
            String[] lineBreakElements = markupLanguageConfig.getLineBreakElements();
            if (lineBreakElements != null) {
                for (int i = 0; i < lineBreakElements.length; i++) {
                    // Compares against getNodeName, which includes any prefix, so prefixed line
                    // breaks match only if the configured name includes that prefix.
                    if (StringToolkit.stringEquals(
                            lineBreakElements[i],
                            node.getNodeName(),
                            true)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * If the node describes a block element having no content.
     */

    public boolean isEmptyBlockElement(Node node) {
        // Paragraphs, lists, the document root and replaced elements are excluded, because they
        // may legitimately have no children.
        if (node != null &&
                !node.hasChildNodes() &&
                isBlock(node) &&
                !isParagraphElement(node) &&
                !listToolkit.isList(node) &&
                !hasDocumentRootName(node) &&
                !isReplacedElement(node)) {
            return true;
        }
        return false;
    }

    /**
     * If the range describes a block element having no content.
     */

    public boolean isEmptyBlockElement(Range range) {
        if (range != null) {
            return isEmptyBlockElement(
                    RangeToolkit.getSingleNodeFragmentNode(range));
        }
        return false;
    }

    /**
     * Returns true when the current range ends at or before the start of the other range
     * (or, if includeEqual is set, when both ranges are equal).
     */

    public boolean isEarlierElement(Range current, Range other, boolean includeEqual) {
        if (current != null && other != null) {
            // equals is checked first, because two equal non-collapsed ranges would otherwise fail
            // the boundary test.
            if (includeEqual && current.equals(other)) {
                return true;
            }
            // True when other's start is at or after current's end, so touching ranges count as
            // earlier.
            return BoundaryPoint.compareBoundaryPoints(
                    other.getStartContainer(), other.getStartOffset(),
                    current.getEndContainer(), current.getEndOffset()) >= 0;
        }
        return false;
    }

    /**
     * Returns a boundary container for the common ancestor of two boundary containers.
     */
    public BoundaryContainer getCAElement(BoundaryContainer fragmentStart, BoundaryContainer fragmentEnd) {
        if (fragmentStart != null &&
                fragmentEnd != null) {
            // The common ancestor is taken over each container's own common ancestor, so the
            // result covers both fragments whole.
            Node ca = DOMToolkit.getCommonAncestorContainer(
                    fragmentStart.getCommonAncestorContainer(),
                    fragmentEnd.getCommonAncestorContainer());
            if (ca != null) {
                return new BoundaryContainer(ca);
            }
        }
        return null;
    }

    /**
     * Retrieves the start point boundary point of a range.
     */

    public BoundaryPoint getStartBoundaryPoint(Range range) {
        if (range != null) {
            // Blocks supply their own positions instead of the raw range boundaries.
            if (range instanceof Block) {
                return ((Block) range).getStartPosition();
            } else {
                return BoundaryPoint.create(range, true);
            }
        }
        return null;
    }

    /**
     * Retrieves the end point boundary point of a range.
     */

    public BoundaryPoint getEndBoundaryPoint(Range range) {
        if (range != null) {
            if (range instanceof Block) {
                return ((Block) range).getEndPosition();
            } else {
                return BoundaryPoint.create(range, false);
            }
        }
        return null;
    }

    /**
     * Retrieves a boundary point of a range.
     */

    public BoundaryPoint getBoundaryPoint(Range range, boolean start, boolean forwards) {
        BoundaryPoint bp = null;
        if (range != null) {
            if (start) {
                bp = getStartBoundaryPoint(range);
                if (bp != null) {
                    // The direction is inverted at the start, so that forwards movement relative
                    // to the range points inwards at both ends.
                    bp.setForwards(!forwards);
                }
            } else {
                bp = getEndBoundaryPoint(range);
                if (bp != null) {
                    bp.setForwards(forwards);
                }
            }
        }
        return bp;
    }

    /**
     * Returns a boundary container describing a range for an element.
     * For blocks, the block range is returned.
     */

    public BoundaryContainer getRangeForElement(Range range) {
        if (range instanceof Block) {
            return ((Block) range).getBlockRange();
        } else {
            // A Range that is not a Block is wrapped in a new BoundaryContainer. That includes a
            // BoundaryContainer itself.
            return new BoundaryContainer(range);
        }
    }

    /**
     * Locks the elements of the list.
     * Boundary containers that are text or CDATA fragments are not locked.
     *
     * @param list a block or range list.
     */
    public void lockElements(ElementList list) {
        if (list != null) {
            int count = list.getSize();
            for (int cnt = 0; cnt < count; cnt++) {
                lockElement(list.getElementAt(cnt));
            }
        }
    }

    public void lockElements(List list) {
        if (list != null) {
            int count = list.size();
            for (int cnt = 0; cnt < count; cnt++) {
                lockElement(list.get(cnt));
            }
        }
    }

    public void lockElement(Object obj) {
        if (obj instanceof BoundaryContainer) {
            BoundaryContainer boundaryFragment = (BoundaryContainer) obj;
            // Text and CDATA fragments are skipped, in both locking and unlocking, so lock and
            // unlock stay symmetric.
            if (!boundaryFragment.isTextOrCDATAFragment()) {
                // Objects of other types are silently ignored.
                boundaryFragment.lock(true);
            }
        } else if (obj instanceof BlockFragment) {
            ((BlockFragment) obj).lock();
        } else if (obj instanceof BlockFragmentList) {
            ((BlockFragmentList) obj).lock();
        }
    }

    /**
     * Unlocks the current locks of a list of locked blocks.
     *
     * @see #lockElements
     */
    public void unlockElements(ElementList list) {
        if (list != null) {
            int count = list.getSize();
            for (int cnt = 0; cnt < count; cnt++) {
                unlockElement(list.getElementAt(cnt));
            }
        }
    }

    public void unlockElements(List list) {
        if (list != null) {
            int count = list.size();
            for (int cnt = 0; cnt < count; cnt++) {
                unlockElement(list.get(cnt));
            }
        }
    }

    public void unlockElement(Object obj) {
        if (obj instanceof BoundaryContainer) {
            BoundaryContainer boundaryFragment = (BoundaryContainer) obj;
            if (!boundaryFragment.isTextOrCDATAFragment()) {
                boundaryFragment.unlock();
            }
        } else if (obj instanceof BlockFragment) {
            ((BlockFragment) obj).unlock();
        } else if (obj instanceof BlockFragmentList) {
            ((BlockFragmentList) obj).unlock();
        }
    }

    /**
     * Returns the presentable name of a given range.
     * This name permits the user to better understand the
     * nature of the range (e.g. table, paragraph, container).
     *
     * @param range the range to supply name for.
     */
    public String getPresentableName(Range range) {
        if (range != null) {
            if (range instanceof Block) {
                Element block = ((Block) range).getBlockElement();
                if (block != null) {
                    BlockConfig config = blockToolkit.getConfig();
                    if (config != null) {
                        String value = config.getPresentableName(block);
                        if (StringToolkit.hasContent(value)) {
                            return value;
                        }
                    }
                }
                // Blocks without a configured presentable name fall back to "Paragraph".
                return "Paragraph";
            } else {
                Node node = RangeToolkit.getSingleNodeFragmentNode(range);
                if (node != null) {
                    // The order matters where tests overlap. Container wins over list, and the
                    // table tests run before the empty-block and root checks.
                    if (containerToolkit.isContainer(node)) {
                        return "Container";
                    } else if (listToolkit.isList(node)) {
                        return "List";
                    } else if (listToolkit.isListItem(node)) {
                        return "Item";
                    } else if (tableToolkit.isTable(node)) {
                        return "Table";
                    } else if (tableToolkit.isTableGroup(node)) {
                        return "Group";
                    } else if (tableToolkit.isTableRow(node)) {
                        return "Row";
                    } else if (tableToolkit.isTableCell(node)) {
                        return "Cell";
                    } else if (tableToolkit.isTableCaption(node)) {
                        return "Caption";
                    } else if (referenceToolkit.isBookmarkAnchor(node)) {
                        // Bookmark anchors are shown by their id value, which may be null.
                        return referenceToolkit.getBookmarkAnchorIdValue(node);
                    } else if (isEmptyBlockElement(node)) return "Empty Block";
                    else if (hasDocumentRootName(node)) return "Document";
                }
            }
        }
        return "Unknown Element";
    }

    /**
     * Returns the presentable content of a range as plain text, without sub lists.
     *
     * @param range the range to supply content for.
     */
    public String getPresentableContent(Range range) {
        ToPlainTextTransformer transformer = new ToPlainTextTransformer(this);
        // Sub lists are excluded so a list item shows only its own text.
        transformer.setSubListIncluded(false);
        return transformer.transform(range);
    }

    /**
     * Returns the format of the element described by the range.
     *
     * @param range      a range describing a part of a document
     * @param scanDomain the format to scan for.
     * @return null if the format is null, otherwise the format of the block or node.
     */
    public Format getFormatForElement(Range range, Format scanDomain) {
        if (scanDomain != null) {
            return getFormatForElement(range, scanDomain.getFormatDescriptor());
        }
        return null;
    }

    public Format getFormatForElement(Range range, FormatDescriptor elementFormat) {
        if (elementFormat != null) {
            // Blocks are resolved through the block toolkit. Other ranges are resolved through
            // their single fragment node, which may be null.
            if (range instanceof Block) {
                return getFormatForBlock((Block) range, elementFormat);
            } else {
                return getFormatForNode(
                        RangeToolkit.getSingleNodeFragmentNode(range),
                        elementFormat);
            }
        }
        return null;
    }

    /**
     * Returns the format of the block.
     *
     * @param block      a block describing a part of a document
     * @param scanDomain the format to scan for.
     * @return null if the format is null, otherwise the format of the block.
     */
    public Format getFormatForBlock(Block block, Format scanDomain) {
        if (scanDomain != null) {
            return getFormatForBlock(block, scanDomain.getFormatDescriptor());
        }
        return null;
    }

    public Format getFormatForBlock(Block block, FormatDescriptor elementFormat) {
        return blockToolkit.getFormatForBlock(block, elementFormat);
    }

    /**
     * Returns the format of the node.
     *
     * @param node       a DOM node belonging to a document.
     * @param scanDomain the format to scan for.
     * @return null if the format is null; the node's format if it matches the
     *         descriptor, otherwise the descriptor's empty format.
     */
    public Format getFormatForNode(Node node, Format scanDomain) {
        if (scanDomain != null) {
            return getFormatForNode(node, scanDomain.getFormatDescriptor());
        }
        return null;
    }

    public Format getFormatForNode(Node node, FormatDescriptor elementFormat) {
        if (elementFormat != null) {
            // A node that does not carry the format, or a null node, gets the descriptor's empty
            // format instead of null.
            if (node != null && elementFormat.isSameFormat(node)) {
                return elementFormat.getFormat(node);
            }
            return elementFormat.getEmptyFormat();
        }
        return null;
    }

    /**
     * Returns all document root elements.
     *
     * @return the element list class instance.
     */
    public final ElementList getDocumentRoots() {
        return documentRootElementList;
    }

    /**
     * Returns the current element list.
     */
    public List getCurrentElements() {
        return elementElementList.getElements();
    }

    /**
     * Returns the currently active ancestor fragment.
     */
    public Range getCurrentAncestorFragment() {
        return currentAncestorFragment;
    }

    /**
     * Collects the elements for the given caret locations into the collection.
     *
     * @param caretList              the list of caret locations to supply the ancestors for.
     * @param topToDown              the collection the element ranges are added to.
     * @param setLatestTopAncestorAs flag passed on to the element collector.
     */

    public void collectElements(Range[] caretList, Collection topToDown, boolean setLatestTopAncestorAs) {
        // elementCollector is never assigned in this class. Calling this before it is set
        // elsewhere throws NullPointerException.
        elementCollector.collect(caretList, topToDown, setLatestTopAncestorAs);
    }

		//=============================================================== 
		// Methods
		//=============================================================== 

		private static Cursor loadCursor (final String name, final int hotX, final int hotY,
																			final String description) {
				// An IOException is printed and turned into a null result instead of being thrown,
				// because a throw here would abort the static initializer above. Other exception
				// types are not caught and propagate.
				try {
						return ResourceToolkit.getCustomCursor (EDFAnchor.class, name, hotX, hotY,
																						description);
				} catch (final IOException ex) {
						ex.printStackTrace ();
						return null;
				}
		}

		/**
		 * Returns the strings of the inherited "-ro-context" property for the node, or null when
		 * there is no styled document, no declaration or no value, when the single value is "none"
		 * or not a string, or when a list holds no string entries. Callers must handle null, since
		 * an empty set is never returned.
		 */
		public Set getNodeContext (final Node node) {
				final CSSStyledDocument document = getStyledDocument ();
				if (document != null) {
						// The inherited lookup lets a node pick up a context declared on an
						// ancestor. The result is cast to CSSValueImpl on the next line, so any
						// other value implementation fails with a ClassCastException.
						final PropertyInterface declaration = document.getComputedStyle (node).getPropertyDeclarationInherited ("-ro-context");
						if (declaration != null) {
								final CSSValueImpl value = declaration.getValue ();
								if (value != null) {
										// A list such as "table" "cell" gives the set {table,
										// cell}. Non-string entries are skipped, and a repeated
										// name is stored only once because the result is a set.
										if (value.isValueList ()) {
												HashSet set = null;
												for (int i = 0, ic = value.getChildCount (); i < ic; i++) {
														final CSSValueImpl child = (CSSValueImpl) value.getChild (i);
														if (child.isString ()) {
																// The set is created lazily, so a list with no
																// string entries leaves it null and the method
																// returns null rather than an empty set.
																if (set == null) {
																		set = new HashSet ();
																}
																// Unlike the single-value branch, list entries are
																// not compared against "none", so a list entry
																// "none" ends up in the set.
																set.add (child.getStringValue ());
														}
												}
												return set;
										} else {
												if (value.isString ()) {
														final String s = value.getStringValue ();
														// A lone "none" is treated as no context and falls
														// through to the final null return, the same result
														// as an undeclared property.
														if (! s.equals ("none")) {
																final HashSet set = new HashSet ();
																set.add (s);
																return set;
														}
												}
										}
								}
						}
				}
				return null;
		}

		//////////////////////////////////////////////////////////////////////////////////////
		// Move Actions
		//////////////////////////////////////////////////////////////////////////////////////

		public static class MoveAction extends DefaultXMLAction {
				/**
				 * The valueChangeAction flag and the icon are passed straight to DefaultXMLAction.
				 * Every move action in this class passes true. The last argument is fixed at 39,
				 * unlike the select actions and the page up/down moves, which pass 35.
				 */
				public MoveAction (final String name, final boolean valueChangeAction, final XMLEditorKit kit,
													 final String icon) {
						super (name, valueChangeAction, kit, icon, 39);
				}
		}

		public static class MoveWordRightAction extends MoveAction {
				public MoveWordRightAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getWordKeyStroke (true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveWordRight ();
						}
				}
		}

		public static class MoveNextWordAction extends MoveAction {
				/**
				 * No accelerator is set for this action, so it runs only when it is invoked by
				 * name or bound elsewhere. The same applies to the other constructors in this
				 * class that do not call setAccelerator.
				 */
				public MoveNextWordAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveNextWord ();
						}
				}
		}

		public static class MovePreviousWordAction extends MoveAction {
				public MovePreviousWordAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.movePreviousWord ();
						}
				}
		}

		public static class MoveNextBlockAction extends MoveAction {
				public MoveNextBlockAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						// The first flag is true for the "next" direction and false for
						// "previous". The second flag separates moving from selecting.
						setAccelerator (SwingToolkit.getBlockKeyStroke (true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveNextBlock ();
						}
				}
		}

		public static class MovePreviousBlockAction extends MoveAction {
				public MovePreviousBlockAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getBlockKeyStroke (false, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.movePreviousBlock ();
						}
				}
		}

		public static class MoveNextPageAction extends MoveAction {
				public MoveNextPageAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						// The first flag is true here, unlike MovePageDownAction, which binds the
						// same key with it false. Changing either flag can make the two bindings
						// collide.
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_PAGE_DOWN, true, false, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveNextPage ();
						}
				}
		}

		public static class MovePreviousPageAction extends MoveAction {
				public MovePreviousPageAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_PAGE_UP, true, false, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.movePreviousPage ();
						}
				}
		}

		public static class MoveLineStartAction extends MoveAction {
				public MoveLineStartAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						// true binds the start of the line and false the end. The same convention
						// is used by the document keystrokes below.
						setAccelerator (SwingToolkit.getLineKeyStroke (true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveLineStart ();
						}
				}
		}

		public static class MoveLineEndAction extends MoveAction {
				public MoveLineEndAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getLineKeyStroke (false, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveLineEnd ();
						}
				}
		}

		public static class MovePageEndAction extends MoveAction {
				public MovePageEndAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.movePageEnd ();
						}
				}
		}

		public static class MoveDocumentStartAction extends MoveAction {
				public MoveDocumentStartAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getDocumentKeyStroke (true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveDocumentStart ();
						}
				}
		}

		public static class MoveDocumentEndAction extends MoveAction {
				public MoveDocumentEndAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getDocumentKeyStroke (false, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveDocumentEnd ();
						}
				}
		}

		/**
		 * This action extends DefaultXMLAction directly with 35 rather than MoveAction with 39.
		 * Moving it under MoveAction would change that argument.
		 */
		public static class MovePageUpAction extends DefaultXMLAction {
				public MovePageUpAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon, 35);
						// This uses the same key as MovePreviousPageAction, with the first flag
						// false instead of true.
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_PAGE_UP, false, false, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.movePageUp ();
						}
				}
		}

		public static class MovePageDownAction extends DefaultXMLAction {
				public MovePageDownAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon, 35);
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_PAGE_DOWN, false, false, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.movePageDown ();
						}
				}
		}

		/**
		 * The table-cell moves have no accelerator here. Table navigation also uses the context
		 * handler field declared above.
		 */
		public static class MoveNextTableCellAction extends MoveAction {
				public MoveNextTableCellAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveNextTableCell ();
						}
				}
		}

		public static class MovePreviousTableCellAction extends MoveAction {
				public MovePreviousTableCellAction (final String name, final XMLEditorKit kit,
																						 final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.movePreviousTableCell ();
						}
				}
		}

		//////////////////////////////////////////////////////////////////////////////////////
		// Select Actions
		//////////////////////////////////////////////////////////////////////////////////////

		public static class SelectAction extends DefaultXMLAction {
				/**
				 * This is the base for all selection actions. It fixes the last DefaultXMLAction
				 * argument at 35 and otherwise passes its parameters through unchanged.
				 */
				public SelectAction (final String name, final boolean valueChangeAction,
														 final XMLEditorKit kit, final String icon) {
						super (name, valueChangeAction, kit, icon, 35);
				}
		}

		/**
		 * Each select action mirrors a move action. It binds the same key with the second flag set
		 * to true, and calls the Caret select method instead of the move method.
		 */
		public static class SelectUpAction extends SelectAction {
				public SelectUpAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						// The only difference from MoveUpAction's binding is the second flag,
						// which is true here.
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_UP, false, true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectUp ();
						}
				}
		}

		public static class SelectDownAction extends SelectAction {
				public SelectDownAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_DOWN, false, true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectDown ();
						}
				}
		}

		public static class SelectLeftAction extends SelectAction {
				public SelectLeftAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_LEFT, false, true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectLeft ();
						}
				}
		}

		public static class SelectRightAction extends SelectAction {
				public SelectRightAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_RIGHT, false, true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectRight ();
						}
				}
		}

		public static class SelectWordLeftAction extends SelectAction {
				public SelectWordLeftAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						// The first flag is false for leftward and the second flag is true for
						// selection, matching MoveWordLeftAction apart from that flag.
						setAccelerator (SwingToolkit.getWordKeyStroke (false, true));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectWordLeft ();
						}
				}
		}

		public static class SelectWordRightAction extends SelectAction {
				public SelectWordRightAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getWordKeyStroke (true, true));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectWordRight ();
						}
				}
		}

		public static class SelectNextWordAction extends SelectAction {
				public SelectNextWordAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectNextWord ();
						}
				}
		}

		public static class SelectPreviousWordAction extends SelectAction {
				public SelectPreviousWordAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectPreviousWord ();
						}
				}
		}

		public static class SelectNextBlockAction extends SelectAction {
				public SelectNextBlockAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getBlockKeyStroke (true, true));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectNextBlock ();
						}
				}
		}

		public static class SelectPreviousBlockAction extends SelectAction {
				public SelectPreviousBlockAction (final String name, final XMLEditorKit kit,
																					final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getBlockKeyStroke (false, true));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectPreviousBlock ();
						}
				}
		}

		public static class SelectNextPageAction extends SelectAction {
				public SelectNextPageAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						// The first two flags are both true. SelectPageDownAction uses the same
						// key with the first flag false.
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_PAGE_DOWN, true, true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectNextPage ();
						}
				}
		}

		public static class SelectPreviousPageAction extends SelectAction {
				public SelectPreviousPageAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_PAGE_UP, true, true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectPreviousPage ();
						}
				}
		}

		public static class SelectLineStartAction extends SelectAction {
				public SelectLineStartAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getLineKeyStroke (true, true));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectLineStart ();
						}
				}
		}

		public static class SelectLineEndAction extends SelectAction {
				public SelectLineEndAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getLineKeyStroke (false, true));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectLineEnd ();
						}
				}
		}

		public static class SelectPageStartAction extends SelectAction {
				public SelectPageStartAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectPageStart ();
						}
				}
		}

		public static class SelectPageEndAction extends SelectAction {
				public SelectPageEndAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectPageEnd ();
						}
				}
		}

		public static class SelectDocumentStartAction extends SelectAction {
				public SelectDocumentStartAction (final String name, final XMLEditorKit kit,
																					final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getDocumentKeyStroke (true, true));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectDocumentStart ();
						}
				}
		}

		public static class SelectDocumentEndAction extends SelectAction {
				public SelectDocumentEndAction (final String name, final XMLEditorKit kit,
																				final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getDocumentKeyStroke (false, true));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectDocumentEnd ();
						}
				}
		}

		/**
		 * This binds PAGE_UP with the second flag only. SelectPreviousPageAction also sets the
		 * first flag, so the two do not collide.
		 */
		public static class SelectPageUpAction extends SelectAction {
				public SelectPageUpAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_PAGE_UP, false, true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectPageUp ();
						}
				}
		}

		public static class SelectPageDownAction extends SelectAction {
				public SelectPageDownAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_PAGE_DOWN, false, true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectPageDown ();
						}
				}
		}

		/**
		 * The whole-unit selections (word, sentence, line, block and page) set no accelerator and
		 * have no matching move action.
		 */
		public static class SelectWordAction extends SelectAction {
				public SelectWordAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectWord ();
						}
				}
		}

		public static class SelectSentenceAction extends SelectAction {
				public SelectSentenceAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectSentence ();
						}
				}
		}

		public static class SelectLineAction extends SelectAction {
				public SelectLineAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectLine ();
						}
				}
		}

		public static class SelectBlockAction extends SelectAction {
				public SelectBlockAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectBlock ();
						}
				}
		}

		public static class SelectPageAction extends SelectAction {
				public SelectPageAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectPage ();
						}
				}
		}

  public static class SelectListAction extends SelectAction {
    public SelectListAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      Caret caret = getCaret();
      if (caret != null) {
        // Selection targets the list that encloses the caret's list item. If the caret is not
        // inside a list item, or the item has no list, the selection is left unchanged.
        ListToolkit listToolkit = getListToolkit();
        // The list item is looked up for the caret with argument 0. Both list selection actions
        // use the same call.
        Node listItem = listToolkit.getListItemForCaret(ListToolkit.DEPTH_DOCUMENT_ROOT);
        if (listItem != null) {
          Node xmlList = listToolkit.getListForListItem(listItem);
          if (xmlList != null) {
            caret.selectNode(xmlList);
          }
        }
      }
    }
  }

  public static class SelectListItemAction extends SelectAction {
    public SelectListItemAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      Caret caret = getCaret();
      if (caret != null) {
        ListToolkit listToolkit = getListToolkit();
        Node listItem = listToolkit.getListItemForCaret(ListToolkit.DEPTH_DOCUMENT_ROOT);
        if (listItem != null) {
          // Selects the whole list item node, not just its text.
          caret.selectNode(listItem);
        }
      }
    }
  }

  /**
   * This class implements an action for selecting all text in the editor.
   */
  public static class SelectAllAction extends SelectAction {

    public SelectAllAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description);
      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_A, true, false, false));
    }

    protected void actionPerformedImpl(ActionEvent event) {
      Caret caret = getCaret();
      if (caret != null) {
        // Selecting all needs a caret. Without one the action does nothing.
        caret.selectAll();
      }
    }
  }

  /**
   * This class implements an action for scrolling the component up.
   */
  public static class ScrollUpAction extends DefaultXMLAction {

    public ScrollUpAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3);
      setAccelerator(SwingToolkit.getScrollKeyStroke(true));
    }

    protected void actionPerformedImpl(ActionEvent event) {
      JXMLComponent component = getComponent();
      if (component != null) {
        // Scrolling needs the component. Without one the action does nothing.
        component.scrollUnitUp();
      }
    }
  }

  /**
   * This class implements an action for scrolling the component down.
   */
  public static class ScrollDownAction extends DefaultXMLAction {

    public ScrollDownAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3);
      setAccelerator(SwingToolkit.getScrollKeyStroke(false));
    }

    protected void actionPerformedImpl(ActionEvent event) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.scrollUnitDown();
      }
    }
  }

  /**
   * This class implements an action for scrolling the component left.
   */
  public static class ScrollLeftAction extends DefaultXMLAction {

    public ScrollLeftAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.scrollUnitLeft();
      }
    }
  }

  /**
   * This class implements an action for scrolling the component right.
   */
  public static class ScrollRightAction extends DefaultXMLAction {

    public ScrollRightAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.scrollUnitRight();
      }
    }
  }

  /**
   * This class implements an action for reacting on the RETURN key.
   */
  public static class ReturnKeyAction extends DefaultXMLAction {

    public ReturnKeyAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 39);
      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_ENTER, false, false, false));
    }

    protected void actionPerformedImpl(ActionEvent event) {
      XMLEditorKit kit = getEditorKit();
      if (kit != null) {
        // RETURN handling is delegated to the kit's handler list, so its behaviour depends on the
        // handlers registered there rather than on this action.
        kit.getReturnHandlerList().handle();
      }
    }
  }

  /**
   * This class implements an action for reacting on the BACKSPACE key.
   */
  public static class BackspaceKeyAction extends DefaultXMLAction {

    public BackspaceKeyAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 39);
      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_BACK_SPACE, false, false, false));
    }

    protected void actionPerformedImpl(ActionEvent event) {
      XMLEditorKit kit = getEditorKit();
      if (kit != null) {
        // BACKSPACE handling is delegated to the kit's backspace handler list.
        kit.getBackspaceHandlerList().handle();
      }
    }
  }

  /**
   * This class implements an action for reacting on the DELETE key.
   */
  public static class DeleteKeyAction extends DefaultXMLAction {

    public DeleteKeyAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 39);
      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_DELETE, false, false, false));
    }

    protected void actionPerformedImpl(ActionEvent event) {
      XMLEditorKit kit = getEditorKit();
      if (kit != null) {
        // DELETE handling is delegated to the kit's delete handler list.
        kit.getDeleteHandlerList().handle();
      }
    }
  }

  /**
   * This class implements an action for reacting on the TAB key.
   */
  public static class TabKeyAction extends DefaultXMLAction {

    public TabKeyAction(String name, boolean enabled, XMLEditorKit kit, String description) {
      super(name, enabled, kit, description, 39);
      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_TAB, false, false, false));
    }

    protected void actionPerformedImpl(ActionEvent event) {
      XMLEditorKit kit = getEditorKit();
      if (kit != null) {
        // TAB handling is delegated to the kit's tab handler list.
        kit.getTabHandlerList().handle();
      }
    }
  }

  /**
   * This class implements an action for reacting on the SHIFT+TAB key.
   */
  public static class ShiftTabKeyAction extends DefaultXMLAction {

    public ShiftTabKeyAction(String name, boolean enabled, XMLEditorKit kit, String description) {
      super(name, enabled, kit, description, 39);
      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_TAB, false, true, false));
    }

    protected void actionPerformedImpl(ActionEvent event) {
      XMLEditorKit kit = getEditorKit();
      if (kit != null) {
        // SHIFT+TAB has its own handler list, separate from plain TAB. Only the third flag differs
        // from the TAB key stroke.
        kit.getShiftTabHandlerList().handle();
      }
    }
  }

  /**
   * This class implements an action for deleting the selected text.
   */
  public static class DeleteSelectionAction extends DefaultXMLAction {

    private final boolean specialMode;

    private final boolean adjustWordSeparators;

    public DeleteSelectionAction(String name, boolean enabled, XMLEditorKit kit, String description) {
      super(name, enabled, kit, description, 39);
      specialMode = false;
      adjustWordSeparators = false;
    }

    public DeleteSelectionAction(String name, boolean enabled, XMLEditorKit kit, String description,
        boolean specialMode) {
      super(name, enabled, kit, description, 39);
      this.specialMode = specialMode;
      adjustWordSeparators = false;
    }

    public DeleteSelectionAction(
        String name,
        boolean enabled,
        XMLEditorKit kit,
        String description,
        boolean specialMode,
        boolean adjustWordSeparators) {
      super(name, enabled, kit, description, 39);
      this.specialMode = specialMode;
      this.adjustWordSeparators = adjustWordSeparators;
    }

    public boolean isSpecialMode() {
      return specialMode;
    }

    public boolean getAdjustWordSeparators() {
      return adjustWordSeparators;
    }

    protected void actionPerformedImpl(ActionEvent event) {
      Caret caret = getCaret();
      // Without a caret or a selection the action does nothing, so no empty deletion is recorded.
      if ((caret != null) && caret.hasSelection()) {
        // The deletion is fully configured before perform() is called. Range list, recorder, caret
        // update, word separator and table settings must all be set first, or the operation runs
        // with its defaults.
        Deletion deletion = new Deletion(getEditorKit());
        deletion.setRangeList(caret.getSelectionList());
        deletion.setRecorderByChangeToolkit();
        // Only special mode changes the caret update. Otherwise the Deletion keeps its own
        // default.
        if (specialMode) {
          deletion.setCaretUpdate(3);
        }
        deletion.setAdjustWordSeparators(adjustWordSeparators);
        // The table preserve type depends only on special mode: 1 when it is set and 2 otherwise.
        deletion.setTablePreserveType(specialMode ? TableToolkit.PRESERVE_ALL : TableToolkit.PRESERVE_NOTHING);
        deletion.perform();
      }
    }
  }

  /**
   * This class implements an action for formatting the document roots.
   */
  public static class DocumentRootFormattingAction extends FormattingAction {

    private ElementEditabilityRequirement rootEditability = new ElementEditabilityRequirement();

    public DocumentRootFormattingAction(String name, boolean enabled, XMLEditorKit kit, String description, Format format,
        Format resetFormat, boolean specialMode) {
      super(name, enabled, kit, description, format, resetFormat, specialMode, new ElementFormattingOperation(), kit
          .getDocumentRoots());
      // The editability requirement needs the kit before it is registered. Registering it makes
      // the action's enabled state depend on whether the document roots can be edited.
      rootEditability.setEditorKit(kit);
      addEnabledStateRequirement(rootEditability);
    }

    public void init() {
      super.init();
      // The element list is refreshed from the kit on each init, because the roots may differ from
      // those passed to the constructor.
      rootEditability.setElementList(getEditorKit().getDocumentRoots());
    }

    public void release() {
      super.release();
      // The list is cleared on release so that the requirement no longer holds the document roots
      // after the action is released.
      rootEditability.setElementList(null);
    }
  }

  /**
   * This class implements an action for iterating the format of the document
   * roots.
   */
  public static class DocumentRootFormatIterationAction extends FormatIterationAction {

    private ElementEditabilityRequirement rootEditability = new ElementEditabilityRequirement();

    public DocumentRootFormatIterationAction(String name, boolean enabled, XMLEditorKit kit, String description,
        Format format, FormatIterator iterator) {
      super(name, enabled, kit, description, format, iterator, new ElementFormattingOperation(), kit.getDocumentRoots());
      // Same setup as in the root formatting action: the kit is set before the requirement becomes
      // part of the enabled state.
      rootEditability.setEditorKit(kit);
      addEnabledStateRequirement(rootEditability);
    }

    public void init() {
      super.init();
      // The root list is refreshed on init so that the requirement checks the current roots.
      rootEditability.setElementList(getEditorKit().getDocumentRoots());
    }

    public void release() {
      super.release();
      // The root list is dropped on release so that the released action holds no document nodes.
      rootEditability.setElementList(null);
    }
  }

  /**
   * This class implements an action for inline level formatting the selection.
   */
  public static class InlineLevelFormattingAction extends FormattingAction {

    public InlineLevelFormattingAction(String name, boolean enabled, XMLEditorKit kit, String description, Format format,
        Format resetFormat, boolean specialMode) {
      super(name, enabled, kit, description, format, resetFormat, specialMode, new GenericFormatting(), kit
          .getInlineLevelElements());
      // Format updates are switched off only for inline formatting. The block and root formatting
      // actions keep the default.
      setFormatUpdateEnabled(false);
    }
  }

  /**
   * This class implements an action for inline level format iteration on the
   * selected elements.
   */
  public static class InlineLevelFormatIterationAction extends FormatIterationAction {

    public InlineLevelFormatIterationAction(String name, boolean enabled, XMLEditorKit kit, String description,
        Format format, FormatIterator iterator) {
      super(name, enabled, kit, description, format, iterator, new GenericFormatting(), kit.getInlineLevelElements());
    }
  }

  /**
   * This class implements an action for block level formatting the selection.
   */
  public static class BlockLevelFormattingAction extends FormattingAction {

    public BlockLevelFormattingAction(String name, boolean enabled, XMLEditorKit kit, String description, Format format,
        Format resetFormat, boolean specialMode) {
      super(name, enabled, kit, description, format, resetFormat, specialMode, new GenericFormatting(), kit
          .getBlockLevelElements());
    }
  }

  /**
   * This class implements an action for block level format iteration on the
   * selected elements.
   */
  public static class BlockLevelFormatIterationAction extends FormatIterationAction {

    public BlockLevelFormatIterationAction(String name, boolean enabled, XMLEditorKit kit, String description,
        Format format, FormatIterator iterator) {
      super(name, enabled, kit, description, format, iterator, new GenericFormatting(), kit.getBlockLevelElements());
    }
  }

  /**
   * This class implements an action for cutting the selected text to the
   * clipboard.
   */
  public static class CutAction extends DefaultXMLAction {

    public CutAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 23);
      setAccelerator(SwingToolkit.getCutKeyStroke());
    }

    protected void actionPerformedImpl(ActionEvent event) {
      JXMLComponent component = getComponent();
      if (component != null) {
        // Cut, copy and paste all act through the component, so they do nothing when no component
        // is attached.
        component.cut();
      }
    }
  }

  /**
   * This class implements an action for copying the selected text to the clip
   * board.
   */
  public static class CopyAction extends DefaultXMLAction {

    public CopyAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 19);
      setAccelerator(SwingToolkit.getCopyKeyStroke());
    }

    protected void actionPerformedImpl(ActionEvent event) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.copy();
      }
    }
  }

  /**
   * This class implements an action for pasting the clipboard content to the
   * editor.
   */
  public static class PasteAction extends DefaultXMLAction {

    public PasteAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 39);
      setAccelerator(SwingToolkit.getPasteKeyStroke());
    }

    protected void actionPerformedImpl(ActionEvent event) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.paste();
      }
    }
  }

  /**
   * This class implements an action for toggling graphic anti aliasing.
   */
  public static class ToggleGraphicAntialiasingAction extends BooleanPropertyAction {

    public ToggleGraphicAntialiasingAction(String name, XMLEditorKit kit, String description) {
      // Toggles the "graphicAntialiasing" property, with true as its default.
      super(name, true, kit, description, 3, "graphicAntialiasing", true);
    }

  }

  /**
   * This class implements an action for toggling text anti aliasing.
   */
  public static class ToggleTextAntialiasingAction extends BooleanPropertyAction {

    public ToggleTextAntialiasingAction(String name, XMLEditorKit kit, String description) {
      // Toggles the "textAntialiasing" property, with true as its default.
      super(name, true, kit, description, 3, "textAntialiasing", true);
    }

  }

  /**
   * This class implements an action for toggling image anti aliasing.
   */
  public static class ToggleImageAntialiasingAction extends BooleanPropertyAction {

    public ToggleImageAntialiasingAction(String name, XMLEditorKit kit, String description) {
      // Toggles the "imageAntialiasing" property, with true as its default.
      super(name, true, kit, description, 3, "imageAntialiasing", true);
    }

  }

  /**
   * This class implements an action for toggling fractional metrics.
   */
  public static class ToggleFractionalMetricsAction extends BooleanPropertyAction {

    public ToggleFractionalMetricsAction(String name, XMLEditorKit kit, String description) {
      // Fractional metrics default to false, unlike the three antialiasing toggles.
      super(name, true, kit, description, 3, "fractionalMetrics", false);
    }

  }

  /**
   * This class implements an action for setting the editor's zoom.
   */
  public static class ZoomAction extends FloatPropertyAction {

    public ZoomAction(String name, boolean enabled, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3, "zoom", JXMLComponent.ZOOM_DEFAULT_VALUE);
      setNewValueType(NEW_VALUE_ACTION_EVENT);
      setStringStateEnabled(true);
      // The text state is derived from the float property using a base of 100 and rounding, with a
      // constant "%" suffix. This differs from the raw stored value, whose default here is 1.0.
      setStringStateBase(100f);
      setStringStateRoundValue(true);
      setStringStateSuffixType(SUFFIX_TYPE_CONSTANT);
      setStringStateSuffixConstant("%");
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        // Zoom changes go through the component rather than a plain property write, so the
        // component applies them in its own context-sensitive way.
        component.setZoomContextSensitive(newValue);
      }
    }
  }

  /**
   * This class implements an action for setting the zoom to a fixed value.
   */
  public static class SetZoomAction extends FloatPropertyAction {

    public SetZoomAction(String name, XMLEditorKit kit, String description, float zoom) {
      super(name, true, kit, description, 3, "zoom", JXMLComponent.ZOOM_DEFAULT_VALUE);
      // Always sets the given constant zoom rather than a value read from the user or from a
      // sequence.
      setNewValueConstant(zoom);
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.setZoomContextSensitive(newValue);
      }
    }
  }

  /**
   * This class implements an action for increasing the zoom stepwise.
   */
  public static class IncreaseZoomAction extends FloatPropertyAction {

    public IncreaseZoomAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3, "zoom", JXMLComponent.ZOOM_DEFAULT_VALUE);
      setNewValueType(NEW_VALUE_ITERATOR);
      setStrictEnabledState(true);
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.setZoomContextSensitive(newValue);
        // The zoom mode is derived from the zoom just applied, so this call must come after the
        // new zoom is set. Otherwise the mode would be computed from the previous value.
        component.setZoomModeByZoom();
      }
    }

    protected float getNewValueFromIterator() {
      // The stepped value comes from the component's own zoom sequence, not from adding a fixed
      // amount to the current zoom.
      return getComponent().getNextZoom();
    }
  }

  /**
   * This class implements an action for decreasing the zoom stepwise.
   */
  public static class DecreaseZoomAction extends FloatPropertyAction {

    public DecreaseZoomAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3, "zoom", JXMLComponent.ZOOM_DEFAULT_VALUE);
      setNewValueType(NEW_VALUE_ITERATOR);
      setStrictEnabledState(true);
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.setZoomContextSensitive(newValue);
        // Same order as in the increase action: the zoom is set first, then the zoom mode is
        // derived from it.
        component.setZoomModeByZoom();
      }
    }

    protected float getNewValueFromIterator() {
      // The previous value in the component's zoom sequence is used, so the decrease action walks
      // the same steps as the increase action in reverse.
      return getComponent().getPreviousZoom();
    }
  }

  /**
   * This class implements an action for setting the zoom mode.
   */
  public static class ZoomModeAction extends IntegerPropertyAction {

    public ZoomModeAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3, "zoomMode", JXMLComponent.ZOOM_MODE_DEFAULT_VALUE);
      setNewValueType(NEW_VALUE_ACTION_EVENT);
      setStringStateEnabled(true);
    }
  }

  /**
   * This class implements an action for setting the zoom mode to a fixed value.
   */
  public static class SetZoomModeAction extends IntegerPropertyAction {

    public SetZoomModeAction(String name, XMLEditorKit kit, String description, int mode) {
      super(name, true, kit, description, 3, "zoomMode", JXMLComponent.ZOOM_MODE_DEFAULT_VALUE);
      // Always sets the given constant zoom mode.
      setNewValueConstant(mode);
    }
  }

  /**
   * This class implements an action for setting the editor's text size.
   */
  public static class TextSizeAction extends FloatPropertyAction {

    public TextSizeAction(String name, boolean enabled, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3, "textSize", JXMLComponent.TEXT_SIZE_DEFAULT_VALUE);
      setNewValueType(NEW_VALUE_ACTION_EVENT);
      setStringStateEnabled(true);
      // Text size is shown the same way as zoom: derived with a base of 100, rounded, and given a
      // "%" suffix. The stored default is 1.0.
      setStringStateBase(100f);
      setStringStateRoundValue(true);
      setStringStateSuffixType(SUFFIX_TYPE_CONSTANT);
      setStringStateSuffixConstant("%");
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        // Text size changes go through the component rather than a plain property write.
        component.setTextSizeContextSensitive(newValue);
      }
    }
  }

  /**
   * This class implements an action for setting the text size to a fixed value.
   */
  public static class SetTextSizeAction extends FloatPropertyAction {

    public SetTextSizeAction(String name, XMLEditorKit kit, String description, float textSize) {
      super(name, true, kit, description, 3, "textSize", JXMLComponent.TEXT_SIZE_DEFAULT_VALUE);
      // Always sets the given constant text size.
      setNewValueConstant(textSize);
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.setTextSizeContextSensitive(newValue);
      }
    }
  }

  /**
   * This class implements an action for increasing the text size stepwise.
   */
  public static class IncreaseTextSizeAction extends FloatPropertyAction {

    public IncreaseTextSizeAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3, "textSize", JXMLComponent.TEXT_SIZE_DEFAULT_VALUE);
      setNewValueType(NEW_VALUE_ITERATOR);
      setStrictEnabledState(true);
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.setTextSizeContextSensitive(newValue);
      }
    }

    protected float getNewValueFromIterator() {
      // The next text size comes from the component's own sequence of sizes.
      return getComponent().getNextTextSize();
    }
  }

  /**
   * This class implements an action for decreasing the text size stepwise.
   */
  public static class DecreaseTextSizeAction extends FloatPropertyAction {

    public DecreaseTextSizeAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3, "textSize", JXMLComponent.TEXT_SIZE_DEFAULT_VALUE);
      setNewValueType(NEW_VALUE_ITERATOR);
      setStrictEnabledState(true);
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.setTextSizeContextSensitive(newValue);
      }
    }

    protected float getNewValueFromIterator() {
      // The previous text size comes from the component's own sequence of sizes.
      return getComponent().getPreviousTextSize();
    }
  }

  /**
   * This class implements an action for setting the page mode of the pane.
   */
  public static class PageModeAction extends IntegerPropertyAction {

    public PageModeAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3, "pageMode", JXMLComponent.PAGE_MODE_DEFAULT_VALUE);
      setNewValueType(NEW_VALUE_ACTION_EVENT);
      setStringStateEnabled(true);
    }
  }

  /**
   * This class implements an action for setting the page mode of the view port
   * to a dedicated value.
   */
  public static class SetPageModeAction extends IntegerPropertyAction {

    public SetPageModeAction(String name, XMLEditorKit kit, String description, int mode) {
      super(name, true, kit, description, 3, "pageMode", JXMLComponent.PAGE_MODE_DEFAULT_VALUE);
      // Always sets the given constant page mode.
      setNewValueConstant(mode);
    }
  }

  /**
   * This class implements an action for specifying the current page index.
   */
  public static class PageIndexAction extends IntegerPropertyAction {

    public PageIndexAction(String name, boolean enabled, XMLEditorKit kit, String description) {
      // The page index starts at -1, which is also the value the first and last page actions
      // produce when there are no pages.
      super(name, enabled, kit, description, 3, "pageIndex", JXMLComponent.PAGE_INDEX_DEFAULT_VALUE);
      setNewValueType(NEW_VALUE_ACTION_EVENT);
      setStringStateEnabled(true);
      // The text state adds 1 to the stored zero-based index, and then appends " / " and the
      // current "pageCount" property. This lets the page position be shown together with the
      // total.
      setStringStateOffset(1);
      setStringStateSuffixType(SUFFIX_TYPE_CONSTANT_AND_PROPERTY);
      setStringStateSuffixConstant(" / ");
      setStringStateSuffixPropertyName("pageCount");
    }
  }

  /**
   * This class implements an action for setting the current page index to a
   * fixed value.
   */
  public static class SetPageIndexAction extends IntegerPropertyAction {

    public SetPageIndexAction(String name, boolean enabled, XMLEditorKit kit, String description, int pageIndex) {
      super(name, enabled, kit, description, 3, "pageIndex", JXMLComponent.PAGE_INDEX_DEFAULT_VALUE);
      // Always sets the given constant page index, which is zero-based like the other page
      // actions.
      setNewValueConstant(pageIndex);
    }
  }

  /**
   * This class implements an action for specifying the page index of the first
   * page within the document.
   */
  public static class SetPageIndexFirstAction extends IntegerPropertyAction {

    public SetPageIndexFirstAction(String name, boolean enabled, XMLEditorKit kit, String description) {
      super(name, enabled, kit, description, 3, "pageIndex", JXMLComponent.PAGE_INDEX_DEFAULT_VALUE);
      setNewValueType(NEW_VALUE_PROPERTY);
      // The new value is read from "pageCount" and then adjusted by adjustNewValueFromProperty
      // before it is applied as the page index.
      setNewValuePropertyName("pageCount");
      setStrictEnabledState(true);
    }

    protected int adjustNewValueFromProperty(int newValue) {
      // With no pages the first-page action targets -1, the same value the page index starts from,
      // instead of a page that does not exist. Otherwise it targets index 0, so page indices are
      // zero-based. For example, a page count of 0 gives -1 and a page count of 12 gives 0.
      return (newValue == 0) ? -1 : 0;
    }
  }

  /**
   * This class implements an action for specifying the page index of the last
   * page within the document.
   */
  public static class SetPageIndexLastAction extends IntegerPropertyAction {

    public SetPageIndexLastAction(String name, boolean enabled, XMLEditorKit kit, String description) {
      super(name, enabled, kit, description, 3, "pageIndex", JXMLComponent.PAGE_INDEX_DEFAULT_VALUE);
      setNewValueType(NEW_VALUE_PROPERTY);
      // The new value is read from "pageCount", and the adjustment below turns the count into the
      // last index.
      setNewValuePropertyName("pageCount");
      setStrictEnabledState(true);
    }

    protected int adjustNewValueFromProperty(int newValue) {
      // The last page is one below the page count because indices are zero-based. For example, a
      // count of 12 gives 11. A count of 0 gives -1, which matches the starting value of the page
      // index.
      return newValue - 1;
    }
  }

  /**
   * This class implements an action for increasing the page index stepwise.
   */
  public static class IncreasePageIndexAction extends IntegerPropertyAction {

    public IncreasePageIndexAction(String name, boolean enabled, XMLEditorKit kit, String description) {
      super(name, enabled, kit, description, 3, "pageIndex", JXMLComponent.PAGE_INDEX_DEFAULT_VALUE);
      setNewValueType(NEW_VALUE_ITERATOR);
      // the next page depends on the page count too: pages added later enable the action
      setNewValuePropertyName("pageCount");
      setStrictEnabledState(true);
    }

    protected int getNewValueFromIterator() {
      int pageCount = getComponent().getPageCount();
      // Steps forward by one but never past the last page. For example, index 10 with 12 pages
      // gives 11, and index 11 stays at 11. With no pages the current value is returned unchanged,
      // so the index is not pushed away from -1.
      return (pageCount == 0) ? getPropertyValue() : Math.min(getPropertyValue() + 1, pageCount - 1);
    }

  }

  /**
   * This class implements an action for decreasing the page index stepwise.
   */
  public static class DecreasePageIndexAction extends IntegerPropertyAction {

    public DecreasePageIndexAction(String name, boolean enabled, XMLEditorKit kit, String description) {
      super(name, enabled, kit, description, 3, "pageIndex", JXMLComponent.PAGE_INDEX_DEFAULT_VALUE);
      setNewValueType(NEW_VALUE_ITERATOR);
      setStrictEnabledState(true);
    }

    protected int getNewValueFromIterator() {
      // Steps back by one but never below the first page. For example, index 3 gives 2, and index
      // 0 stays at 0. With no pages the current value is kept, so a -1 index is not clamped to 0.
      return (getComponent().getPageCount() == 0) ? getPropertyValue() : Math.max(getPropertyValue() - 1, 0);
    }
  }

                                                        /**
  * <code>XMLAction</code> that refreshes a view of the component.
  *
  */
  public static class RefreshAction
    extends DefaultXMLAction
  {
    public RefreshAction(String actionName, XMLEditorKit editorKit, String group, int refreshType)
    {
      super(actionName, true, editorKit, group, REQUIRES_DOCUMENT);
      this.refreshType = refreshType;
    }

    public int getRefreshType()
    {
      return refreshType;
    }

    protected void actionPerformedImpl(ActionEvent event)
    {
      JXMLComponent xmlComponent = getComponent();
      if (xmlComponent != null)
      {
        xmlComponent.refresh(parseRefreshType(event.getActionCommand()));
      }
    }

    /**
     * A numeric action command overrides the refresh type given at construction; a null or
     * non-numeric command falls back to the stored refreshType.
     */
    private int parseRefreshType(String actionCommand)
    {
      try
      {
        if (actionCommand != null)
        {
          return Integer.parseInt(actionCommand);
        }
      }
      catch (Throwable e) {}
      return refreshType;
    }

    private int refreshType = 0;
  }

                                                        /**
  * <code>XMLAction</code> that shows/hides markers.
  *
  */

  public static class ToggleShowMarkersAction
    extends BooleanPropertyAction
  {
    public ToggleShowMarkersAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, true, editorKit, group, 3, "showMarkers", false);
    }
  }

                                                        /**
  * <code>XMLAction</code> that shows/hides the table grid.
  *
  */
  public static class ToggleShowTableGridAction
    extends BooleanPropertyAction
  {
    public ToggleShowTableGridAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, true, editorKit, group, 3, "showTableGrid", true);
    }
  }

                                                        /**
  * <code>XMLAction</code> that shows/hides containers.
  *
  */
  public static class ToggleShowContainerGridAction
    extends BooleanPropertyAction
  {
    public ToggleShowContainerGridAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, true, editorKit, group, 3, "showContainerGrid", true);
    }
  }

                                                        /**
  * Abstract superclass for all actions associated with the
  * spellcheck facility.
  * These actions will be disabled
  * if the component does not have a spell check engine or
  * if the document is not initialized yet.
  *
  */
  protected abstract class AbstractSpellCheckAction
    extends DefaultXMLAction
  {
    public AbstractSpellCheckAction(String actionName, boolean keep, XMLEditorKit editorKit, String group, int type)
    {
      super(actionName, keep, editorKit, group, type);
    }

    public void init()
    {
      if (!isInitialized())
      {
        // The engine listener is added once per init/release cycle; the isInitialized guard keeps
        // repeated init calls from registering it twice.
        super.init();
        getComponent().addPropertyChangeListener("spellCheckEngine", engineAvailableListener);
      }
    }

    public void release()
    {
      if (isInitialized())
      {
        // The listener is removed before the superclass release so getComponent still returns the
        // component it was registered on.
        getComponent().removePropertyChangeListener("spellCheckEngine", engineAvailableListener);
        super.release();
      }
    }

    private boolean hasSpellCheckEngine()
    {
      JXMLComponent xmlComponent = getComponent();
      if (xmlComponent != null)
      {
        return (xmlComponent.getSpellCheckEngine() != null);
      }
      else
      {
        return false;
      }
    }

    public void setEnabled(boolean enabled)
    {
      // Enabling is granted only when a spell check engine and a document are both present; any
      // other request disables the action, so callers cannot force it on.
      if (enabled && hasSpellCheckEngine() && XMLEditorKit.this.hasDocument())
      {
        super.setEnabled(enabled);
      }
      else
      {
        super.setEnabled(false);
      }
    }

    private class EngineAvailableListener
      implements PropertyChangeListener
    {
      public void propertyChange(PropertyChangeEvent event)
      {
        // A change from one non-null engine to another leaves the enabled state alone; only the
        // transition from no engine to an engine re-enables.
        if (event.getNewValue() != null)
        {
          if (event.getOldValue() == null)
          {
            setEnabled(true);
          }
        }
        else
        {
          setEnabled(false);
        }
      }
    }

    private EngineAvailableListener engineAvailableListener = new EngineAvailableListener();
  }

                                                        /**
  * <code>Action</code> for toggling auto spellcheck.
  *
  */
  private class ToggleAutoSpellCheckAction
    extends AbstractSpellCheckAction
  {
    public ToggleAutoSpellCheckAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, true, editorKit, group, 3);
      // Disabled until init, because the spell checker listener is not yet attached and the
      // selected state is not yet known.
      setEnabled(false);
    }

    public void init()
    {
      if (!isInitialized())
      {
        // super.init must run first so the spell check engine listener is in place before this
        // action enables itself.
        super.init();
        XMLEditorKit.this.component.getSpellChecker().addPropertyChangeListener("spellCheckerEnabled", spellCheckEnabledListener);
        // setEnabled is still filtered by the engine and document checks in
        // AbstractSpellCheckAction, so this may leave the action disabled.
        setEnabled(true);
        putValue("SelectedState", isSpellCheckerEnabled() ? Boolean.TRUE : Boolean.FALSE);
      }
    }

    public void release()
    {
      if (isInitialized())
      {
        XMLEditorKit.this.component.getSpellChecker().removePropertyChangeListener("spellCheckerEnabled", spellCheckEnabledListener);
        setEnabled(false);
        super.release();
      }
    }

    protected void actionPerformedImpl(ActionEvent event)
    {
      JXMLComponent xmlComponent = getComponent();
      if (xmlComponent != null)
      {
        // Toggles the spell checker; the selected state follows through the spellCheckerEnabled
        // listener rather than being set here.
        xmlComponent.getSpellChecker().setEnabled(isSpellCheckerEnabled() == false);
        // Re-reads the state after the toggle, so markers are cleared only when the checker has
        // just been switched off.
        if (isSpellCheckerEnabled() == false)
        {
          xmlComponent.getSpellChecker().removeAllMisspelledMarker();
        }
      }
    }

    private boolean isSpellCheckerEnabled()
    {
      return getComponent().getSpellChecker().isEnabled();
    }

    private class SpellCheckEnabledListener
      implements PropertyChangeListener
    {
      public void propertyChange(PropertyChangeEvent event)
      {
        setSelectedState(isSpellCheckerEnabled());
      }
    }

    private SpellCheckEnabledListener spellCheckEnabledListener = new SpellCheckEnabledListener();
  }

                                                        /**
  * Listener to the component's <code>ActionPool</code>
  *
  */
  final class ActionPoolHandler
    implements ActionPoolListener
  {
    public void actionAdded(ActionPoolEvent event)
    {
      // Pool entries are cast to XMLAction; any other action type in the pool fails here with a
      // ClassCastException.
      installSingleAction((XMLAction)event.getNewAction());
    }

    public void actionReplaced(ActionPoolEvent event)
    {
      // A replacement is a removal followed by an addition, so the old action is deinstalled
      // before the new one takes its place.
      deinstallSingleAction((XMLAction)event.getOldAction());
      installSingleAction((XMLAction)event.getNewAction());
    }

    public void actionRemoved(ActionPoolEvent event)
    {
      deinstallSingleAction((XMLAction)event.getOldAction());
    }
  }

                                                        /**
  * <code>CaretElementList</code> that collects the <code>Element</code>s
  * for the current selection.
  *
  */
  final class ElementElementList
    extends AbstractCaretElementList
  {
    protected void collectForSelection(Caret caret, List elementList)
    {
      collectElements(caret.getSelectionList(), elementList, false);
    }

    protected void collectForDot(Caret caret, List elementList)
    {
      // The dot is wrapped in a one-element array so the same collectElements path serves both dot
      // and selection.
      Range dotElement = caret.getDotElement();
      collectElements(new Range[] {dotElement}, elementList, false);
    }

    protected void listChanged(List currentElements)
    {
      // Passes null as the old value, so listeners are notified on every change even when the list
      // contents compare equal.
      firePropertyChange("currentElements", null, currentElements);
      // Runs after the currentElements event, so currentAncestorFragment listeners see the new
      // element list already published.
      updateCurrentAncestor();
    }

    private void updateCurrentAncestor()
    {
      // Stays null when there are no current elements, when either end range is null or when
      // either boundary point cannot be found.
      BoundaryContainer container = null;
      try
      {
        List elements = getCurrentElements();
        int size = elements.size();
        if (size > 0)
        {
          Range first = (Range)elements.get(0);
          // Only the first and last entries are read, so the ancestor spans from the start of the
          // first element to the end of the last; entries in between do not affect it.
          Range last = (Range)elements.get(size - 1);
          if (first != null && last != null)
          {
            // One of the elements could be empty and will therefore be null
            BoundaryPoint start = getStartBoundaryPoint(first);
            BoundaryPoint end = getEndBoundaryPoint(last);
            if (start != null && end != null)
            {
              container = new BoundaryContainer(start, end);
            }
          }
        }
      }
      catch (Throwable th)
      {
        getLog().throwable(th);
      }
      // The event fires only when the container actually differs, so repeated caret moves inside
      // the same span produce no property change.
      if (!SystemToolkit.objectEquals(container, currentAncestorFragment))
      {
        Range oldAncestor = currentAncestorFragment;
        currentAncestorFragment = container;
        firePropertyChange("currentAncestorFragment", oldAncestor, container);
      }
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>InlineToolkit.DefaultKeyTypedAction</code>.
  */
  public static class DefaultKeyTypedAction
    extends InlineToolkit.DefaultKeyTypedAction
  {
    public DefaultKeyTypedAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>InlineToolkit.InsertTabAction</code>.
  */
  public static class InsertTabAction
    extends InlineToolkit.InsertTabAction
  {
    public InsertTabAction(String actionName, boolean keep, XMLEditorKit editorKit, String group)
    {
      super(actionName, keep, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>BlockToolkit.InsertParagraphBreakAction</code>.
  */
  public static class InsertParagraphBreakAction
    extends BlockToolkit.InsertParagraphBreakAction
  {
    public InsertParagraphBreakAction(String actionName, boolean keep, XMLEditorKit editorKit, String group)
    {
      super(actionName, keep, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>InlineToolkit.DeleteTabAction</code>.
  */
  public static class DeleteTabAction
    extends InlineToolkit.DeleteTabAction
  {
    public DeleteTabAction(String actionName, boolean keep, XMLEditorKit editorKit, String group)
    {
      super(actionName, keep, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>InlineToolkit.DeleteNextCharacterAction</code>.
  */
  public static class DeleteNextCharacterAction
    extends InlineToolkit.DeleteNextCharacterAction
  {
    public DeleteNextCharacterAction(String actionName, boolean keep, XMLEditorKit editorKit, String group)
    {
      super(actionName, keep, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>InlineToolkit.DeletePreviousCharacterAction</code>.
  */
  public static class DeletePreviousCharacterAction
    extends InlineToolkit.DeletePreviousCharacterAction
  {
    public DeletePreviousCharacterAction(String actionName, boolean keep, XMLEditorKit editorKit, String group)
    {
      super(actionName, keep, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>BlockToolkit.DeleteNextParagraphBreakAction</code>.
  */
  public static class DeleteNextParagraphBreakAction
    extends BlockToolkit.DeleteNextParagraphBreakAction
  {
    public DeleteNextParagraphBreakAction(String actionName, boolean keep, XMLEditorKit editorKit, String group)
    {
      super(actionName, keep, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>BlockToolkit.DeletePreviousParagraphBreakAction</code>.
  */
  public static class DeletePreviousParagraphBreakAction
    extends BlockToolkit.DeletePreviousParagraphBreakAction
  {
    public DeletePreviousParagraphBreakAction(String actionName, boolean keep, XMLEditorKit editorKit, String group)
    {
      super(actionName, keep, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>BlockToolkit.DeleteParagraphAction</code>.
  */
  public static class DeleteBlockAction
    extends BlockToolkit.DeleteParagraphAction
  {
    public DeleteBlockAction(String actionName, boolean keep, XMLEditorKit editorKit, String group)
    {
      super(actionName, keep, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>BlockToolkit.BlockFormattingAction</code>.
  */
  public static class BlockFormattingAction
    extends BlockToolkit.BlockFormattingAction
  {
    public BlockFormattingAction(String actionName, boolean keep, XMLEditorKit editorKit, String group,
      Format absolutePrototypeFormat, Format inverseAbsolutePrototypeFormat, boolean permanent)
    {
      super(actionName, keep, editorKit, group, absolutePrototypeFormat, inverseAbsolutePrototypeFormat, permanent);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>BlockToolkit.BlockFormatIterationAction</code>.
  */
  public static class BlockFormatIterationAction
    extends BlockToolkit.BlockFormatIterationAction
  {
    public BlockFormatIterationAction(String actionName, boolean keep, XMLEditorKit editorKit, String group,
      Format referenceFormat, FormatIterator iterator)
    {
      super(actionName, keep, editorKit, group, referenceFormat, iterator);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>BlockToolkit.InsertNextElementTemplateAction</code>.
  */
  public static class InsertNextElementTemplateAction
    extends BlockToolkit.InsertNextElementTemplateAction
  {
    public InsertNextElementTemplateAction(String actionName, boolean keep, XMLEditorKit editorKit, String group)
    {
      super(actionName, keep, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>BlockToolkit.InsertParagraphAction</code>.
  */
  public static class InsertParagraphAction
    extends BlockToolkit.InsertParagraphAction
  {
    public InsertParagraphAction(String actionName, boolean keep, XMLEditorKit editorKit, String group,
      int direction, boolean move)
    {
      super(actionName, keep, editorKit, group, direction, move);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>ListToolkit.InsertListItemBreakAction</code>.
  */
  public static class InsertListItemBreakAction
    extends ListToolkit.InsertListItemBreakAction
  {
    public InsertListItemBreakAction(String actionName, boolean keep, XMLEditorKit editorKit, String group)
    {
      super(actionName, keep, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>CommentToolkit.RemoveCommentAction</code>.
  */
  public static class RemoveCommentAction
    extends CommentToolkit.RemoveCommentAction
  {
    public RemoveCommentAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, true, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>CommentListStyleRange.SetDisplayModeAction</code>.
  */
  public static class ShowCommentsAction
    extends CommentListStyleRange.SetDisplayModeAction
  {
    public ShowCommentsAction(String actionName, XMLEditorKit editorKit, String group, int mode)
    {
      super(actionName, editorKit, group, mode);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>TableToolkit.SelectTableAction</code>.
  */
  public static class SelectTableAction
    extends TableToolkit.SelectTableAction
  {
    public SelectTableAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>TableToolkit.SelectCaptionAction</code>.
  */
  public static class SelectTableCaptionAction
    extends TableToolkit.SelectCaptionAction
  {
    public SelectTableCaptionAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>TableToolkit.SelectRowAction</code>.
  */
  public static class SelectTableRowAction
    extends TableToolkit.SelectRowAction
  {
    public SelectTableRowAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>TableToolkit.SelectColumnAction</code>.
  */
  public static class SelectTableColumnAction
    extends TableToolkit.SelectColumnAction
  {
    public SelectTableColumnAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>TableToolkit.SelectCellAction</code>.
  */
  public static class SelectTableCellAction
    extends TableToolkit.SelectCellAction
  {
    public SelectTableCellAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, editorKit, group);
    }
  }
}
