/*
 * Assembles one XML editing kit and wires its parts together. Field initializers first create
 * navigation helpers, element lists, the comment toolkit, empty action groups and toolkit
 * handlers; each handler receives the kit itself. The constructor body then binds the helpers,
 * builds inline and block formats, fills six cursor fields, installs import and export handlers,
 * registers every named action through putAction, and finally places the handlers into five action
 * groups. Java runs all field initializers in textual order before the constructor body, so any
 * object built in a field initializer holds a kit whose constructor has not yet run. Nested static
 * classes re-expose toolkit action types under the kit's name, and an inner listener ties the
 * comment display mode to the bubble margin.
 */
package com.dallator.edf;

import com.dallator.edf.action.ActionGroup;
import com.dallator.edf.action.ActionHandler;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.ElementCollector;
import com.dallator.edf.editop.LevelEditOperations;
import com.dallator.edf.editop.LevelElementCollector;
import com.dallator.edf.format.CompositeFormat;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.Log;
import com.dallator.util.beans.BeanObject;

import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 *
 * <br>
 * The following actions are implemented by this default XML editor kit:
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-up</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-down</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-left</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-right</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-word-left</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-word-right</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-next-word</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-previous-word</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-next-block</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-previous-block</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-next-page</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-previous-page</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-page-up</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-page-down</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-page-start</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-page-end</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-line-start</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-line-end</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-document-start</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-document-end</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-next-table-cell</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">move-previous-table-cell</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-up</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-down</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-left</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-right</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-word-left</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-word-right</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-next-word</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-previous-word</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-line</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-line-start</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-line-end</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-page</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-page-start</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-page-end</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-next-page</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-previous-page</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-page-up</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-page-down</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-document-start</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-document-end</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-word</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-sentence</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-block</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-next-block</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-previous-block</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-list</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-list-item</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-table</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-table-row</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-table-column</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-table-cell</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">select-all</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">scroll-up</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">scroll-down</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">scroll-left</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">scroll-right</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">default-key-typed</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">return-key</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">delete-backward</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">delete-forward</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">tab-key</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">shift-tab-key</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">delete-selection</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">delete-tab</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">delete-next-character</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">delete-previous-character</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">delete-next-paragraph-break</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">delete-previous-paragraph-break</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">delete-block</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">insert-tab</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">insert-paragraph-break</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">insert-list-item-break</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">insert-next-element-template</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">insert-paragraph-before-block</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">insert-paragraph-after-block</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">insert-paragraph-before-container</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">insert-paragraph-after-container</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">insert-paragraph-before-list</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">insert-paragraph-after-list</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">insert-paragraph-before-table</font>&quot
 * <br>&nbsp;&nbsp;
 * &quot;<font face="Courier New">insert-paragraph-after-table</font>&quot
 *
 */
public class XMLEditorKit extends BeanObject {

    /**
     * Logger returned by getLog; created once when the kit is built, so every caller shares this
     * one object.
     */
    private Log log = new Log();

    /**
     * Created without a kit and bound by setEditorKit at the start of the constructor, so it has
     * no kit reference while the field initializers run.
     */
    private EditableElementIterator editableIterator = new EditableElementIterator();

    /**
     * A SelectionNavigator stored under the name blockLevelIterator; like editableIterator, it is
     * bound to the kit in the constructor before any action is registered.
     */
    private SelectionNavigator blockLevelIterator = new SelectionNavigator();

    /**
     * Also bound to the kit in the constructor, right after the two iterators and before
     * editOperations is created.
     */
    private DocumentRootElementList documentRootList = new DocumentRootElementList();

    /**
     * Assigned in the constructor because it is built from the kit; it is still null while the
     * field initializers below run, including those that pass this to toolkit handlers.
     */
    private ElementCollector editOperations;

    /**
     * The inline set has four parts: a collector marked inline, an element list, edit operations,
     * and a CompositeFormat that holds the list and the operations. The collector and the
     * operations are final and have no initializer, so Java requires the constructor to assign
     * each exactly once; any added constructor must do the same or the class will not compile.
     */
    final LevelElementCollector inlineCollector;
    /**
     * Bound to the kit in the constructor and then added first to inlineFormat.
     */
    final InlineLevelElementList inlineElementList = new InlineLevelElementList();
    final LevelEditOperations inlineActions;
    /**
     * Starts empty; the constructor adds inlineElementList first and inlineActions second.
     */
    final CompositeFormat inlineFormat = new CompositeFormat();

    /**
     * Block counterpart of the inline set, built the same way except that no setInline call is
     * made on this collector.
     */
    final LevelElementCollector blockCollector;
    final BlockLevelElementList blockElementList = new BlockLevelElementList();
    /**
     * A LevelEditOperations, separate from the ActionGroup field named blockActions; this is the
     * object added second to blockFormat.
     */
    final LevelEditOperations blockActions2;
    final CompositeFormat blockFormat = new CompositeFormat();

    /**
     * Bound to the kit in the constructor, after editOperations is created and before the inline
     * set is built.
     */
    private ElementElementList elementList = new ElementElementList();

    /**
     * Built during field initialization from a kit that is not yet constructed; the constructor
     * later registers a displayMode listener on it, so display mode changes made before that point
     * reach no listener.
     */
    private CommentToolkit commentToolkit = new CommentToolkit(this);

    /**
     * Five handler groups, created empty here and filled only in the last block of the
     * constructor; code that reads them earlier in construction sees no handlers.
     */
    private ActionGroup keyActionMap = new ActionGroup();
    /**
     * Receives, in order, the special selection delete, the previous-character delete and the
     * block cursor handler.
     */
    private ActionGroup backspaceHandlers = new ActionGroup();
    /**
     * Forward counterpart of backspaceHandlers: plain selection delete, next-character delete and
     * the block edit handler, in that order.
     */
    private ActionGroup blockActions = new ActionGroup();
    /**
     * Receives the insert-row-after, move-next-cell and inline edit handlers.
     */
    private ActionGroup contextActionMap = new ActionGroup();
    /**
     * Receives the insert-row-before, move-previous-cell and delete-tab handlers, the backward
     * counterparts of the first two entries in contextActionMap.
     */
    private ActionGroup listActions = new ActionGroup();

    /**
     * Each handler field below is placed into exactly one action group at the end of the
     * constructor; none of them is passed to putAction.
     */
    private ActionHandler deleteSelectionAction = new DeleteSelectionHandler();
    /**
     * Goes to backspaceHandlers, while the plain deleteSelectionAction goes to blockActions.
     */
    private ActionHandler deleteSelectionSpecialAction = new DeleteSelectionSpecialHandler();
    /**
     * Toolkit handlers are built in field order. A handler's constructor therefore sees earlier
     * fields already set and later ones still null: the remaining handlers, the cursors, and every
     * field the constructor assigns.
     */
    private ActionHandler deleteTabDotHandler = new InlineToolkit.DeleteTabHandler(this);
    private ActionHandler deleteNextCharacterDotHandler = new InlineToolkit.DeleteNextCharacterHandler(this);
    private ActionHandler deletePreviousCharacterDotHandler = new InlineToolkit.DeletePreviousCharacterHandler(this);
    /**
     * Block handlers are split by group: edit and cursor go to the delete groups, while break and
     * insert go to keyActionMap.
     */
    private ActionHandler blockEditHandler = new BlockToolkit.BlockEditHandler(this);
    private ActionHandler blockCursorHandler = new BlockToolkit.BlockCursorHandler(this);
    private ActionHandler inlineDeleteAction = new InlineToolkit.InlineEditHandler(this);
    private ActionHandler blockBreakHandler = new BlockToolkit.BlockBreakHandler(this);
    private ActionHandler insertListItemBreakDotHandler = new ListToolkit.InsertListItemBreakHandler(this);
    private ActionHandler blockInsertAction = new BlockToolkit.BlockInsertHandler(this);
    /**
     * Container handlers and the table-paragraph handlers all go to keyActionMap, where they are
     * added ahead of the list-item and block handlers.
     */
    private ActionHandler containerAction = new ContainerToolkit.ContainerHandler(this);
    private ActionHandler containerEditHandler = new ContainerToolkit.ContainerEditHandler(this);
    private ActionHandler insertParagraphBeforeTableDotHandler = new TableToolkit.InsertParagraphBeforeTableHandler(this);
    private ActionHandler insertParagraphAfterTableDotHandler = new TableToolkit.InsertParagraphAfterTableHandler(this);
    /**
     * Row and cell handlers are split by direction: the after and next handlers go to
     * contextActionMap, the before and previous handlers to listActions.
     */
    private ActionHandler insertRowBeforeDotHandler = new TableToolkit.InsertRowBeforeHandler(this);
    private ActionHandler insertRowAfterDotHandler = new TableToolkit.InsertRowAfterHandler(this);
    private ActionHandler moveNextTableCellDotHandler = new TableToolkit.MoveNextTableCellHandler(this);
    private ActionHandler movePreviousTableCellDotHandler = new TableToolkit.MovePreviousTableCellHandler(this);

    /**
     * Six cursors, each filled in the constructor from a kit method; they are null during field
     * initialization.
     */
    private Cursor arrowCursor;
    private Cursor selectionCursor;
    private Cursor handCursor;
    private Cursor moveCursor;
    private Cursor busyCursor;
    private Cursor defaultCursor2;

    /**
     * The order of setup steps matters. Helpers are bound first, then formats, then cursors, then
     * the import and export handlers, then all actions. The handler groups are filled last, so
     * they are still empty while every putAction call runs.
     */
    public XMLEditorKit() {

        // --- XML ---

        editableIterator.setEditorKit(this);

        blockLevelIterator.setEditorKit(this);

        documentRootList.setEditorKit(this);

        editOperations = new ElementCollector(this);

        // f Elements
        elementList.setEditorKit(this);

        // f Inline
        inlineCollector = new LevelElementCollector(this);
        // Marks only the inline collector; blockCollector gets no setInline call and keeps
        // whatever its constructor set.
        inlineCollector.setInline(true);

        inlineElementList.setEditorKit(this);
        inlineActions = new LevelEditOperations(this);

        // The order of the add calls decides the order inside the format: element list first, edit
        // operations second. blockFormat below follows the same order.
        inlineFormat.add(inlineElementList);
        inlineFormat.add(inlineActions);

        // f Block
        blockCollector = new LevelElementCollector(this);

        blockElementList.setEditorKit(this);
        blockActions2 = new LevelEditOperations(this);

        blockFormat.add(blockElementList);
        blockFormat.add(blockActions2);

        // f Cursor
        arrowCursor = selectTopCursor();
        // Each cursor field takes the result of a kit method: arrowCursor from selectTopCursor,
        // selectionCursor from selectBottomCursor, handCursor from selectLeftCursor, moveCursor
        // from selectRightCursor, busyCursor from resizeWidthCursor and defaultCursor2 from
        // resizeHeightCursor. Go by these assignments, not by the field names, to know what each
        // field holds.
        selectionCursor = selectBottomCursor();
        handCursor = selectLeftCursor();
        moveCursor = selectRightCursor();
        busyCursor = resizeWidthCursor();
        defaultCursor2 = resizeHeightCursor();

        // -- Import/Export --

        setImportHandler(createImportHandler());
        // The import handler is set before the export handler, and both come from factory methods
        // called during construction. If a subclass overrides these factories, the override runs
        // before that subclass's own field initializers.
        setExportHandler(createExportHandler());

        // -- Cursor Interactions --

        // f Move Actions

        putAction(new MoveUpAction("move-up", this, "Move Up"));
        // Each action takes a key string, the kit and a display label; the key strings are the
        // action names listed in the class documentation.
        putAction(new MoveDownAction("move-down", this, "Move Down"));
        putAction(new MoveLeftAction("move-left", this, "Move Left"));
        putAction(new MoveRightAction("move-right", this, "Move Right"));

        putAction(new MoveWordLeftAction("move-word-left", this, "Move Word Left"));
        putAction(new MoveWordRightAction("move-word-right", this, "Move Word Right"));
        putAction(new MoveNextWordAction("move-next-word", this, "Move Next Word"));
        putAction(new MovePreviousWordAction("move-previous-word", this, "Move Previous Word"));

        putAction(new MoveNextBlockAction("move-next-block", this, "Move Next Block"));
        putAction(new MovePreviousBlockAction("move-previous-block", this, "Move Previous Block"));

        putAction(new MoveNextPageAction("move-next-page", this, "Move Next Page"));
        putAction(new MovePreviousPageAction("move-previous-page", this, "Move Previous Page"));
        putAction(new MovePageStartAction("move-page-start", this, "Move Page Start"));
        putAction(new MovePageEndAction("move-page-end", this, "Move Page End"));

        putAction(new MovePageUpAction("move-page-up", this, "Move Page Up"));
        putAction(new MovePageDownAction("move-page-down", this, "Move Page Down"));

        putAction(new MoveLineStartAction("move-line-start", this, "Move Line Start"));
        putAction(new MoveLineEndAction("move-line-end", this, "Move Line End"));

        putAction(new MoveDocumentStartAction("move-document-start", this, "Move Document Start"));
        putAction(new MoveDocumentEndAction("move-document-end", this, "Move Documet End"));

        putAction(new MoveNextTableCellAction("move-next-table-cell", this, "Move Next Table Cell"));
        // Table-cell movement is registered here as named actions, separate from the cell-movement
        // handlers placed into contextActionMap and listActions below.
        putAction(new MovePreviousTableCellAction("move-previous-table-cell", this, "Move Previous Table Cell"));

        // f Select Actions

        putAction(new SelectUpAction("select-up", this, "Select Up"));
        putAction(new SelectDownAction("select-down", this, "Select Down"));
        putAction(new SelectLeftAction("select-left", this, "Select Left"));
        putAction(new SelectRightAction("select-right", this, "Select Right"));

        putAction(new SelectLineAction("select-line", this, "Select Line"));
        putAction(new SelectLineStartAction("select-line-start", this, "Select Line Start"));
        putAction(new SelectLineEndAction("select-line-end", this, "Select Line End"));

        putAction(new SelectPageAction("select-page", this, "Select Page"));
        putAction(new SelectPageStartAction("select-page-start", this, "Select Page Start"));
        putAction(new SelectPageEndAction("select-page-end", this, "Select Page End"));

        putAction(new SelectNextPageAction("select-next-page", this, "Select Next Page"));
        putAction(new SelectPreviousPageAction("select-previous-page", this, "Select Previous Page"));

        putAction(new SelectPageUpAction("select-page-up", this, "Select Page Up"));
        putAction(new SelectPageDownAction("select-page-down", this, "Select Page Down"));

        putAction(new SelectDocumentStartAction("select-document-start", this, "Select Document Start"));
        putAction(new SelectDocumentEndAction("select-document-end", this, "Select Document End"));

        putAction(new SelectWordAction("select-word", this, "Select Word"));
        putAction(new SelectWordLeftAction("select-word-left", this, "Select Word Left"));
        putAction(new SelectWordRightAction("select-word-right", this, "Select Word Right"));
        putAction(new SelectNextWordAction("select-next-word", this, "Select Next Word"));
        putAction(new SelectPreviousWordAction("select-previous-word", this, "Select Previous Word"));
        putAction(new SelectSentenceAction("select-sentence", this, "Select Sentence"));

        // Registered under the key select-block but with the label Select Paragraph, so the key
        // and the label differ.
        putAction(new SelectBlockAction("select-block", this, "Select Paragraph"));
        putAction(new SelectNextBlockAction("select-next-block", this, "Select Next Block"));
        putAction(new SelectPreviousBlockAction("select-previous-block", this, "Select Previous Block"));

        putAction(new SelectListAction("select-list", this, "Select List"));
        putAction(new SelectListItemAction("select-list-item", this, "Select List Item"));

        putAction(new SelectTableAction("select-table", this, "Select Table"));
        putAction(new SelectTableCaptionAction("select-table-caption", this, "Select Table Caption"));
        putAction(new SelectTableRowAction("select-table-row", this, "Select Table Row"));
        putAction(new SelectTableColumnAction("select-table-column", this, "Select Table Column"));
        putAction(new SelectTableCellAction("select-table-cell", this, "Select Table Cell"));

        putAction(new SelectAllAction("select-all", this, "Select All"));

        // f Scroll Actions

        putAction(new ScrollUpAction("scroll-up", this, "Scroll Up"));
        putAction(new ScrollDownAction("scroll-down", this, "Scroll Down"));
        putAction(new ScrollLeftAction("scroll-left", this, "Scroll Left"));
        putAction(new ScrollRightAction("scroll-right", this, "Scroll Right"));

        // -- Editing Interactions --

        putAction(new com.dallator.edf.inline.InlineToolkit.DefaultKeyTypedAction("default-key-typed", this, "Key Typed"));
        putAction(new ReturnKeyAction("return-key", this, "Return"));
        putAction(new BackspaceKeyAction("delete-backward", this, "Backspace"));
        putAction(new DeleteKeyAction("delete-forward", this, "Delete"));
        // The boolean after the key, named updateCursor in the nested action constructors, is true
        // for Tab, Shift Tab and every editing action below. It is false for the zoom, text-size
        // and page-index actions that take one.
        putAction(new TabKeyAction("tab-key", true, this, "Tab"));
        putAction(new ShiftTabKeyAction("shift-tab-key", true, this, "Shift Tab"));

        // f Delete Actions

        putAction(new DeleteSelectionAction("delete-selection", true, this, "Delete Selection"));
        // Same class as delete-selection with one extra trailing true argument, which is the only
        // difference between the two registrations.
        putAction(new DeleteSelectionAction("delete-selection-special", true, this, "Delete Selection Special", true));

        // f Inline Actions

        putAction(new com.dallator.edf.inline.InlineToolkit.DeleteTabAction("delete-tab", true, this, "Delete Tab"));
        // The fully qualified names resolve to the toolkit classes, not to the nested classes of
        // the same simple name at the end of this class.
        putAction(new com.dallator.edf.inline.InlineToolkit.DeleteNextCharacterAction("delete-next-character", true, this, "Delete Next Character"));
        putAction(new com.dallator.edf.inline.InlineToolkit.DeletePreviousCharacterAction("delete-previous-character", true, this, "Delete Previous Character"));

        //  f Block Actions

        putAction(new com.dallator.edf.block.BlockToolkit.DeleteNextParagraphBreakAction("delete-next-paragraph-break", true, this, "Delete Next Paragraph Break"));
        putAction(new com.dallator.edf.block.BlockToolkit.DeletePreviousParagraphBreakAction("delete-previous-paragraph-break", true, this, "Delete Previous Paragraph Break"));
        putAction(new com.dallator.edf.block.BlockToolkit.DeleteParagraphAction("delete-block", true, this, "Delete Block"));

        // f Insert-Inline Actions

        putAction(new com.dallator.edf.inline.InlineToolkit.InsertTabAction("insert-tab", true, this, "Insert Tab"));

        // f Insert-Block Actions

        putAction(new com.dallator.edf.block.BlockToolkit.InsertParagraphBreakAction("insert-paragraph-break", true, this, "Insert Paragraph Break"));
        // Separate from this action, a ListToolkit handler for list item breaks is also added to
        // keyActionMap at the end of the constructor.
        putAction(new com.dallator.edf.lists.ListToolkit.InsertListItemBreakAction("insert-list-item-break", true, this, "Insert List Item Break"));
        putAction(new com.dallator.edf.block.BlockToolkit.InsertNextElementTemplateAction("insert-next-element-template", true, this, "Insert Next Element Template"));

        // The int picks the structure level and the boolean picks the side: 0 is block, 1
        // container, 2 list, 3 table; false is before, true is after. For example,
        // insert-paragraph-after-list passes 2 and true.
        putAction(new com.dallator.edf.block.BlockToolkit.InsertParagraphAction("insert-paragraph-before-block", true, this, "Insert Paragraph Before Block", 0, false));
        putAction(new com.dallator.edf.block.BlockToolkit.InsertParagraphAction("insert-paragraph-after-block", true, this, "Insert Paragraph After Block", 0, true));
        putAction(new com.dallator.edf.block.BlockToolkit.InsertParagraphAction("insert-paragraph-before-container", true, this, "Insert Paragraph Before Container", 1, false));
        putAction(new com.dallator.edf.block.BlockToolkit.InsertParagraphAction("insert-paragraph-after-container", true, this, "Insert Paragraph After Container", 1, true));
        putAction(new com.dallator.edf.block.BlockToolkit.InsertParagraphAction("insert-paragraph-before-list", true, this, "Insert Paragraph Before List", 2, false));
        putAction(new com.dallator.edf.block.BlockToolkit.InsertParagraphAction("insert-paragraph-after-list", true, this, "Insert Paragraph After List", 2, true));
        putAction(new com.dallator.edf.block.BlockToolkit.InsertParagraphAction("insert-paragraph-before-table", true, this, "Insert Paragraph Before Table", 3, false));
        putAction(new com.dallator.edf.block.BlockToolkit.InsertParagraphAction("insert-paragraph-after-table", true, this, "Insert Paragraph After Table", 3, true));

        // -- Editor Switches --

        // f Copy and Paste Actions

        putAction(new CutAction("cut", this, "Cut"));
        putAction(new CopyAction("copy", this, "Copy"));
        putAction(new PasteAction("paste", this, "Paste"));

        // f Antialiasing Actions

        putAction(new ToggleGraphicAntialiasingAction("toggle-graphic-antialiasing", this, "Graphic Antialiasing"));
        putAction(new ToggleTextAntialiasingAction("toggle-text-antialiasing", this, "Text Antialiasing"));
        putAction(new ToggleImageAntialiasingAction("toggle-image-antialiasing", this, "Image Antialiasing"));
        putAction(new ToggleFractionalMetricsAction("toggle-fractional-metrics", this, "Fractional Metrics"));

        // f Marker Actions

        putAction(new ToggleShowMarkersAction("toggle-show-marks", this, "Show Markers"));

        putAction(new ToggleShowTableGridAction("toggle-show-table-grid", this, "Show Table Grid"));
        putAction(new ToggleShowContainerGridAction("toggle-show-container-grid", this, "Show Container Grid"));

        // f Page Properties Actions

        putAction(new ZoomAction("zoom", false, this, "Zoom"));

        // Each fixed zoom passes the label's percentage divided by 100 as a float factor. For
        // example, zoom-150 passes 1.50f; the twelve steps run from 0.10f to 5.00f, with 1.00f at
        // zoom-100.
        putAction(new SetZoomAction("zoom-10", this, "10%", 0.10f));
        putAction(new SetZoomAction("zoom-25", this, "25%", 0.25f));
        putAction(new SetZoomAction("zoom-50", this, "50%", 0.50f));
        putAction(new SetZoomAction("zoom-75", this, "75%", 0.75f));
        putAction(new SetZoomAction("zoom-100", this, "100%", 1.00f));
        putAction(new SetZoomAction("zoom-125", this, "125%", 1.25f));
        putAction(new SetZoomAction("zoom-150", this, "150%", 1.50f));
        putAction(new SetZoomAction("zoom-175", this, "175%", 1.75f));
        putAction(new SetZoomAction("zoom-200", this, "200%", 2.00f));
        putAction(new SetZoomAction("zoom-300", this, "300%", 3.00f));
        putAction(new SetZoomAction("zoom-400", this, "400%", 4.00f));
        putAction(new SetZoomAction("zoom-500", this, "500%", 5.00f));

        putAction(new IncreaseZoomAction("increase-zoom", this, "Increase"));
        putAction(new DecreaseZoomAction("decrease-zoom", this, "Decrease"));

        putAction(new ZoomModeAction("zoom-mode", this, "Zoom Mode"));

        // Zoom modes are chosen by int: 0 is user defined, 1 is window width, 2 is window height.
        putAction(new SetZoomModeAction("zoom-mode-user-defined", this, "User Defined", 0));
        putAction(new SetZoomModeAction("zoom-mode-window-width", this, "Window Width", 1));
        putAction(new SetZoomModeAction("zoom-mode-window-height", this, "Window Height", 2));

        // Like ZoomAction, the umbrella text-size action passes false; the set actions below pass
        // a factor instead of a boolean.
        putAction(new TextSizeAction("text-size", false, this, "Text Size"));

        // Text size factors are 1.4f for large, 1f for normal and 0.75f for small, so normal is
        // the unit factor that the other two scale against.
        putAction(new SetTextSizeAction("text-size-large", this, "Large", 1.4f));
        putAction(new SetTextSizeAction("text-size-normal", this, "Normal", 1f));
        putAction(new SetTextSizeAction("text-size-small", this, "Small", 0.75f));

        putAction(new IncreaseTextSizeAction("increase-text-size", this, "Increase"));
        putAction(new DecreaseTextSizeAction("decrease-text-size", this, "Decrease"));

        putAction(new PageModeAction("page-mode", this, "Page Mode"));

        // Page modes are chosen by int: 0 is continuous, 1 is single sided, 2 is double sided.
        putAction(new SetPageModeAction("page-mode-continuous", this, "Continuous", 0));
        putAction(new SetPageModeAction("page-mode-single-sided", this, "Single Sided", 1));
        putAction(new SetPageModeAction("page-mode-double-sided", this, "Double Sided", 2));

        putAction(new PageIndexAction("page-index", false, this, "Page Index"));

        putAction(new SetPageIndexFirstAction("page-index-first", false, this, "Go to First Page"));
        putAction(new SetPageIndexLastAction("page-index-last", false, this, "Go to Last Page"));

        putAction(new IncreasePageIndexAction("increase-page-index", false, this, "Go to Next Page"));
        putAction(new DecreasePageIndexAction("decrease-page-index", false, this, "Go to Previous Page"));

        // f Refresh Actions

        putAction(new RefreshAction("refresh-all", this, "Refresh All", 0));
        // All five refresh actions share one class and differ only by the int: 0 is all, then
        // boxes, style, layout, and 4 is position.
        putAction(new RefreshAction("refresh-boxes", this, "Refresh Boxes", 1));
        putAction(new RefreshAction("refresh-style", this, "Refresh Style", 2));
        putAction(new RefreshAction("refresh-layout", this, "Refresh Layout", 3));
        putAction(new RefreshAction("refresh-position", this, "Refresh Position", 4));

        // f Spell Check Actions
        putAction(new ToggleAutoSpellCheckAction("toggle-auto-spellcheck", this, "Auto Spell Check"));

        // f Comment Actions
        putAction(new CommentToolkit.RemoveCommentAction("remove-comment", this, "Remove Comment"));

        // The three comment display states 0 to 2 use the CommentToolkit class directly, not the
        // nested ShowCommentsAction declared below.
        putAction(new CommentToolkit.ShowCommentsAction("show-comments-disabled", this, "Disabled", 0));
        putAction(new CommentToolkit.ShowCommentsAction("show-comments-inline", this, "Inline", 1));
        putAction(new CommentToolkit.ShowCommentsAction("show-comments-bubbles", this, "Bubbles", 2));

        // Change display uses the same 0 to 2 int scheme as comment display; state 0 carries the
        // label Inline.
        putAction(new ShowChangesAction("show-changes-disabled", this, "Inline", 0));
        putAction(new ShowChangesAction("show-changes-insertions", this, "Insertion Bubbles", 1));
        putAction(new ShowChangesAction("show-changes-deletions", this, "Deletion Bubbles", 2));

        // Registered after all actions, so every later change of displayMode recalculates the
        // bubble margin. Changes fired earlier in construction have no listener to receive them.
        commentToolkit.addPropertyChangeListener("displayMode", new DisplayModeChangeListener());

        // Handlers are added in this order: the container handlers first, then the
        // table-paragraph, list-item and block insert handlers, and the block break handler last.
        keyActionMap.addHandler(containerAction);
        keyActionMap.addHandler(containerEditHandler);
        keyActionMap.addHandler(insertParagraphBeforeTableDotHandler);
        keyActionMap.addHandler(insertParagraphAfterTableDotHandler);
        keyActionMap.addHandler(insertListItemBreakDotHandler);
        keyActionMap.addHandler(blockInsertAction);
        keyActionMap.addHandler(blockBreakHandler);

        // Each of these groups takes three handlers; the three delete-related groups pair a
        // selection handler, a character handler and a block handler.
        backspaceHandlers.addHandler(deleteSelectionSpecialAction);
        backspaceHandlers.addHandler(deletePreviousCharacterDotHandler);
        backspaceHandlers.addHandler(blockCursorHandler);

        blockActions.addHandler(deleteSelectionAction);
        blockActions.addHandler(deleteNextCharacterDotHandler);
        blockActions.addHandler(blockEditHandler);

        // contextActionMap and listActions mirror each other by direction: row after and next cell
        // here, row before and previous cell there, each followed by one inline handler.
        contextActionMap.addHandler(insertRowAfterDotHandler);
        contextActionMap.addHandler(moveNextTableCellDotHandler);
        contextActionMap.addHandler(inlineDeleteAction);

        listActions.addHandler(insertRowBeforeDotHandler);
        listActions.addHandler(movePreviousTableCellDotHandler);
        listActions.addHandler(deleteTabDotHandler);
    }

    /**
     * Returns the Log created with the kit; repeated calls return the same object.
     */
    public Log getLog() {
        return log;
    }

    // -- Grouping --

    public static class ShowCommentsAction extends CommentToolkit.ShowCommentsAction {

        /**
         * Passes every argument through unchanged, so the nested class behaves exactly as its
         * CommentToolkit superclass under the kit's name.
         */
        public ShowCommentsAction(String actionName, XMLEditorKit editorKit, String text, int state) {
            super(actionName, editorKit, text, state);
        }
    }

    public static class RemoveCommentAction extends CommentToolkit.RemoveCommentAction {

        /**
         * The key, kit and label go straight to the CommentToolkit superclass; no behaviour is
         * added.
         */
        public RemoveCommentAction(String actionName, XMLEditorKit editorKit, String text) {
            super(actionName, editorKit, text);
        }
    }

    public static class InsertListItemBreakAction extends com.dallator.edf.lists.ListToolkit.InsertListItemBreakAction {

        /**
         * updateCursor and the other arguments go straight to the ListToolkit superclass.
         */
        public InsertListItemBreakAction(String actionName, boolean updateCursor, XMLEditorKit editorKit, String text) {
            super(actionName, updateCursor, editorKit, text);
        }
    }

    public static class InsertParagraphAction extends com.dallator.edf.block.BlockToolkit.InsertParagraphAction {

        /**
         * offset and after follow the scheme used by the insert-paragraph registrations in the
         * constructor: 0 to 3 for block, container, list and table, and after set to true for the
         * following side.
         */
        public InsertParagraphAction(String actionName, boolean updateCursor, XMLEditorKit editorKit, String text, int offset, boolean after) {
            super(actionName, updateCursor, editorKit, text, offset, after);
        }
    }

    public static class InsertNextElementTemplateAction extends com.dallator.edf.block.BlockToolkit.InsertNextElementTemplateAction {

        /**
         * Forwards all four arguments to the BlockToolkit superclass unchanged.
         */
        public InsertNextElementTemplateAction(String actionName, boolean updateCursor, XMLEditorKit editorKit, String text) {
            super(actionName, updateCursor, editorKit, text);
        }
    }

    public static class DeletePreviousParagraphBreakAction extends com.dallator.edf.block.BlockToolkit.DeletePreviousParagraphBreakAction {

        /**
         * Forwards all four arguments to the BlockToolkit superclass unchanged; the forward
         * variant below has the same shape.
         */
        public DeletePreviousParagraphBreakAction(String actionName, boolean updateCursor, XMLEditorKit editorKit, String text) {
            super(actionName, updateCursor, editorKit, text);
        }
    }

    public static class DeleteNextParagraphBreakAction extends com.dallator.edf.block.BlockToolkit.DeleteNextParagraphBreakAction {

        /**
         * Same pass-through constructor as the previous-break variant above.
         */
        public DeleteNextParagraphBreakAction(String actionName, boolean updateCursor, XMLEditorKit editorKit, String text) {
            super(actionName, updateCursor, editorKit, text);
        }
    }

    public static class DeletePreviousCharacterAction extends com.dallator.edf.inline.InlineToolkit.DeletePreviousCharacterAction {

        /**
         * Forwards all four arguments to the InlineToolkit superclass unchanged.
         */
        public DeletePreviousCharacterAction(String actionName, boolean updateCursor, XMLEditorKit editorKit, String text) {
            super(actionName, updateCursor, editorKit, text);
        }
    }

    public static class DeleteNextCharacterAction extends com.dallator.edf.inline.InlineToolkit.DeleteNextCharacterAction {

        /**
         * Same pass-through constructor as the previous-character variant above.
         */
        public DeleteNextCharacterAction(String actionName, boolean updateCursor, XMLEditorKit editorKit, String text) {
            super(actionName, updateCursor, editorKit, text);
        }
    }

    public static class DeleteTabAction extends com.dallator.edf.inline.InlineToolkit.DeleteTabAction {

        /**
         * Forwards all four arguments to the InlineToolkit superclass unchanged.
         */
        public DeleteTabAction(String actionName, boolean updateCursor, XMLEditorKit editorKit, String text) {
            super(actionName, updateCursor, editorKit, text);
        }
    }

    /**
     * Updates the bubble margin whenever the comment toolkit's display mode changes.
     */
    final class DisplayModeChangeListener implements PropertyChangeListener {

        /**
         * As a non-static inner class, the listener calls updateBubbleMargin on its enclosing kit.
         * It ignores the event's old and new values and reacts only to the fact that displayMode
         * fired.
         */
        public void propertyChange(PropertyChangeEvent event) {
            updateBubbleMargin();
        }
    }

}
