package com.dallator.edf;

import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.ContextHandlerList;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.changes.DefaultFinalizer;
import com.dallator.edf.comments.CommentListStyleRange;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.DeletionFinalizer;
import com.dallator.edf.editop.ElementPathCollector;
import com.dallator.edf.editop.ElementSiblingCollector;
import com.dallator.edf.editop.GenericFormatProvider;
import com.dallator.edf.editop.InsertionFinalizer;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.styletemplates.StyleTemplateManager;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.action.ActionPool;
import com.dallator.util.swing.SwingToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

/**
 * Editor kit that owns the action pool, the per-key handler lists and the element and format
 * collectors for one document. Everything the constructor wires up receives this kit, so the kit
 * must be fully constructed before any of those helpers is used.
 */
public class XMLEditorKit extends com.dallator.util.beans.BeanObject {

  private ActionPool actionPool = new ActionPool();

  private boolean enabled;

  private EditableElementIterator editableElementIterator = new EditableElementIterator();

  private BlockLevelIterator blockLevelIterator = new BlockLevelIterator();

  private DocumentRootElementList documentRootElementList = new DocumentRootElementList();

  private ElementSiblingCollector elementCollector;

  final ElementPathCollector inlineLevelCollector;

  final InlineLevelElementList inlineLevelElements = new InlineLevelElementList();

  final com.dallator.edf.editop.GenericFormatProvider inlineLevelFormatProvider;

  final FormatList inlineLevelFormatList = new FormatList();

  final ElementPathCollector blockLevelCollector;

  final BlockLevelElementList blockLevelElements = new BlockLevelElementList();

  final com.dallator.edf.editop.GenericFormatProvider blockLevelFormatProvider;

  final FormatList blockLevelFormatList = new FormatList();

  private ElementElementList elementElementList = new ElementElementList();

  /**
   * This is created during field initialisation, before the constructor body runs. Fields that are
   * assigned in the constructor, such as the collectors and format providers, are still null when
   * the manager receives this kit.
   */
  private final StyleTemplateManager styleTemplateManager = new StyleTemplateManager(this);

  private PSVIDocumentImplExt document;

  private ContextHandlerList insertHandlers = new ContextHandlerList();

  private ContextHandlerList backspaceHandlerList = new ContextHandlerList();

  private ContextHandlerList deleteHandlerList = new ContextHandlerList();

  private ContextHandlerList keyHandlers = new ContextHandlerList();

  private ContextHandlerList contextHandlers = new ContextHandlerList();

  private ContextHandler deleteSelectionHandler = new DeleteSelectionHandler();

  private ContextHandler deleteSelectionSpecialHandler = new DeleteSelectionSpecialHandler();

  private ContextHandler deleteTabHandler = new InlineToolkit.DeleteTabDotHandler(this);

  private ContextHandler deleteNextCharacterHandler = new InlineToolkit.DeleteNextCharacterDotHandler(this);

  private ContextHandler deletePreviousCharacterHandler = new InlineToolkit.DeletePreviousCharacterDotHandler(this);

  private ContextHandler deleteNextParagraphBreakHandler = new BlockToolkit.DeleteNextParagraphBreakDotHandler(this);

  private ContextHandler deletePreviousParagraphBreakHandler = new BlockToolkit.DeletePreviousParagraphBreakDotHandler(this);

  private ContextHandler insertTabHandler = new InlineToolkit.InsertTabDotHandler(this);

  private ContextHandler insertParagraphBreakHandler = new BlockToolkit.InsertParagraphBreakDotHandler(this);

  private ContextHandler insertListItemBreakHandler = new ListToolkit.InsertListItemBreakDotHandler(this);

  private ContextHandler insertNextElementTemplateHandler = new BlockToolkit.InsertNextElementTemplateDotHandler(this);

  private ContextHandler insertParagraphBeforeContainerHandler = new ContainerToolkit.InsertParagraphBeforeContainerDotHandler(this);

  private ContextHandler insertParagraphAfterContainerHandler = new ContainerToolkit.InsertParagraphAfterContainerDotHandler(this);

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
    putAction(new BlockToolkit.InsertParagraphAction("leave-element-before", true, this, "Leave Element Before", 4, false)); //NOI18N
    putAction(new BlockToolkit.InsertParagraphAction("leave-element-after", true, this, "Leave Element After", 4, true)); //NOI18N
    putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-before-block", true, this, "Insert Paragraph Before Block", 0, false)); //NOI18N
    putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-after-block", true, this, "Insert Paragraph After Block", 0, true)); //NOI18N
    putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-before-container", true, this, "Insert Paragraph Before Container", 1, false)); //NOI18N
    putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-after-container", true, this, "Insert Paragraph After Container", 1, true)); //NOI18N
    putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-before-list", true, this, "Insert Paragraph Before List", 2, false)); //NOI18N
    putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-after-list", true, this, "Insert Paragraph After List", 2, true)); //NOI18N
    putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-before-table", true, this, "Insert Paragraph Before Table", 3, false)); //NOI18N
    putAction(new BlockToolkit.InsertParagraphAction("insert-paragraph-after-table", true, this, "Insert Paragraph After Table", 3, true)); //NOI18N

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
    putAction(new SetZoomModeAction("zoom-mode-user-defined", this, "User Defined", 0)); //NOI18N
    putAction(new SetZoomModeAction("zoom-mode-window-width", this, "Window Width", 1)); //NOI18N
    putAction(new SetZoomModeAction("zoom-mode-window-height", this, "Window Height", 2)); //NOI18N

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
    putAction(new SetPageModeAction("page-mode-continuous", this, "Continuous", 0)); //NOI18N
    putAction(new SetPageModeAction("page-mode-single-sided", this, "Single Sided", 1)); //NOI18N
    putAction(new SetPageModeAction("page-mode-double-sided", this, "Double Sided", 2)); //NOI18N

    // Page Index
    putAction(new PageIndexAction("page-index", false, this, "Page Index")); //NOI18N
    putAction(new SetPageIndexFirstAction("page-index-first", false, this, "Go to First Page")); //NOI18N
    putAction(new SetPageIndexLastAction("page-index-last", false, this, "Go to Last Page")); //NOI18N
    putAction(new IncreasePageIndexAction("increase-page-index", false, this, "Go to Next Page")); //NOI18N
    putAction(new DecreasePageIndexAction("decrease-page-index", false, this, "Go to Previous Page")); //NOI18N

    // Refresh
    putAction(new RefreshAction("refresh-all", this, "Refresh", 0)); //NOI18N
    putAction(new RefreshAction("refresh-boxes", this, "Refresh Boxes", 1)); //NOI18N
    putAction(new RefreshAction("refresh-style", this, "Refresh Style", 2)); //NOI18N
    putAction(new RefreshAction("refresh-layout", this, "Refresh Layout", 3)); //NOI18N
    putAction(new RefreshAction("refresh-position", this, "Refresh Position", 4)); //NOI18N

    // Spell Checker
    putAction(new ToggleAutoSpellCheckAction("toggle-auto-spellcheck", this, "Auto Spell Check")); //NOI18N

    // Comments
    putAction(new CommentToolkit.RemoveCommentAction("remove-comment", true, this, "Remove Comment")); //NOI18N
    putAction(new CommentToolkit.RemoveAllCommentsAction("remove-all-comments", true, this, "Remove All Comments")); //NOI18N
    // Comment display mode constants start at 1, not 0. The values are 1 for disabled, 2 for
    // inline and 3 for bubbles.
    putAction(new CommentListStyleRange.SetDisplayModeAction("show-comments-disabled", this, "Disabled", 1)); //NOI18N
    putAction(new CommentListStyleRange.SetDisplayModeAction("show-comments-inline", this, "Inline", 2)); //NOI18N
    putAction(new CommentListStyleRange.SetDisplayModeAction("show-comments-bubbles", this, "Bubbles", 3)); //NOI18N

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

}
