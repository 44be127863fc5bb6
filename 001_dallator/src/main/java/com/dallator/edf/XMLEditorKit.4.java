/*
 * Acts as the central editing kit for a JXMLComponent. It keeps a registry of XMLActions keyed by
 * id and binds them into the component's ActionMap and InputMap. It forwards root-block formatting
 * and filtering to RootBlockToolkit. It holds the keyboard handler groups, the table cursors, the
 * import and export handlers and the clone rules. Its programmatic edit methods each build one
 * ElementEdit, DeleteSelectionOp or ReplaceEdit and run it with format updates switched off.
 * Handler and action changes reach the component only while the kit reports itself installed;
 * until then they are only stored here.
 */
package com.dallator.edf;

import com.dallator.edf.action.ActionGroup;
import com.dallator.edf.action.ActionHandler;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.comments.CommentConfig;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.CloneRule;
import com.dallator.edf.editop.DeleteSelectionOp;
import com.dallator.edf.editop.EditFilter;
import com.dallator.edf.editop.ElementEdit;
import com.dallator.edf.editop.ReplaceEdit;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatSelector;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.rootblock.RootBlockFormattingRule;
import com.dallator.edf.rootblock.RootBlockToolkit;
import com.dallator.edf.styletemplates.StyleTemplateManager;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.transfer.DefaultExportHandler;
import com.dallator.edf.transfer.DefaultImportHandler;
import com.dallator.edf.transfer.ExportFlavor;
import com.dallator.edf.transfer.ExportHandler;
import com.dallator.edf.transfer.Flavor;
import com.dallator.edf.transfer.FlavorRegistry;
import com.dallator.util.ObjectUtils;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.textdraw.GuiUtils;
import com.dallator.xml.core.model.style.StyleEngine;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class XMLEditorKit extends BeanObject {
    /**
     * Maps action id to XMLAction. Insertion order drives getAction(int), getActionIds and install
     * order. Putting an existing id replaces the value but keeps that id's original position, as
     * LinkedHashMap does.
     */
    private LinkedHashMap actions = new LinkedHashMap();
    /**
     * isRootElement uses this to find the ancestor node of a range.
     */
    private SelectionNavigator blockLevelIterator = new SelectionNavigator();
    /**
     * Created on the first addCloneRule. While it is null, the count and lookup methods behave as
     * if no rules exist.
     */
    private ArrayList cloneRules;
    /**
     * These toolkits are built during field initialisation and receive this kit before its
     * constructor has finished, so fields declared further down are not yet assigned when they are
     * created.
     */
    private RootBlockToolkit rootBlockToolkit = new RootBlockToolkit(this);
    private CommentToolkit commentToolkit = new CommentToolkit(this);
    private StyleTemplateManager styleTemplateManager = new StyleTemplateManager(this);
    private ReferenceToolkit referenceToolkit = new ReferenceToolkit(this);
    private DocumentStatisticsToolkit documentStatisticsToolkit = new DocumentStatisticsToolkit(this);
    private JXMLComponent component;
    /**
     * Holds whatever setImportHandler last stored, and stays null until that is called.
     * createImportHandler is only a factory and does not fill this field.
     */
    private FlavorRegistry importHandler;
    /**
     * The export handler set through setExportHandler and read by getExportHandler.
     */
    private ExportHandler commandState;
    /**
     * One ActionGroup per key or indent command. The getters below return these live instances, so
     * handlers callers add to them change the kit's behaviour. Mapping: keyActionMap is Return,
     * backspaceHandlers is Backspace, blockActions is Delete, contextActionMap is Tab, listActions
     * is Shift+Tab, gestureActionMap is increase indent, accelActionMap is decrease indent.
     */
    private ActionGroup keyActionMap = new ActionGroup();
    private ActionGroup backspaceHandlers = new ActionGroup();
    private ActionGroup blockActions = new ActionGroup();
    private ActionGroup contextActionMap = new ActionGroup();
    private ActionGroup listActions = new ActionGroup();
    private ActionGroup gestureActionMap = new ActionGroup();
    private ActionGroup accelActionMap = new ActionGroup();
    /**
     * Each handler is created once per kit, and its getter always returns the same instance.
     * Several field names differ from their getters, for example blockEditHandler is the
     * delete-next-paragraph-break handler and inlineDeleteAction is the insert-tab handler.
     */
    private ActionHandler deleteSelectionAction = new DeleteSelectionAction();
    private ActionHandler deleteSelectionSpecialAction = new DeleteSelectionSpecialAction();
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
    /**
     * Per-kit cursors with no default value here. arrowCursor holds the table-selection top
     * cursor, selectionCursor the bottom, handCursor the left, moveCursor the right, busyCursor
     * the resize-width cursor and defaultCursor2 the resize-height cursor.
     */
    private Cursor defaultCursor;
    private Cursor arrowCursor;
    /**
     * Loaded once when the class is initialised and shared by every kit. Each comes from getCursor
     * with an image resource name, two int arguments and a cursor name.
     */
    private static final Cursor selectTopCursor = getCursor("selectTopCursor.gif", 7, 17, "selectTopCursor");
    private static final Cursor selectBottomCursor = getCursor("selectBottomCursor.gif", 7, 0, "selectBottomCursor");
    private static final Cursor selectLeftCursor = getCursor("selectLeftCursor.gif", 17, 7, "selectLeftCursor");
    private static final Cursor selectRightCursor = getCursor("selectRightCursor.gif", 0, 7, "selectRightCursor");
    private static final Cursor resizeWidthCursor = getCursor("resizeWidthCursor.gif", 11, 5, "resizeWidthCursor");
    private static final Cursor resizeHeightCursor = getCursor("resizeHeightCursor.gif", 5, 11, "resizeHeightCursor");
    private Cursor selectionCursor;
    private Cursor handCursor;
    private Cursor moveCursor;
    private Cursor busyCursor;
    private Cursor defaultCursor2;

    /**
     * The root-block formatting methods forward their arguments to rootBlockToolkit unchanged, so
     * rule order, index range and return values follow that toolkit.
     */
    public Format getRootBlockFormat(int offset) {
        return rootBlockToolkit.getRootBlockFormat(offset);
    }

    public void addRootBlockFormattingRule(RootBlockFormattingRule rule) {
        rootBlockToolkit.addRootBlockFormattingRule(rule);
    }

    public void removeRootBlockFormattingRule(RootBlockFormattingRule rule) {
        rootBlockToolkit.removeRootBlockFormattingRule(rule);
    }

    public int getRootBlockFormattingRuleCount() {
        return rootBlockToolkit.getRootBlockFormattingRuleCount();
    }

    public RootBlockFormattingRule getRootBlockFormattingRule(int index) {
        return rootBlockToolkit.getRootBlockFormattingRule(index);
    }


    public void removeAllRootElementFilters() {
        rootBlockToolkit.removeAllRootBlockFilters();
    }

    public int getRootElementFilterCount() {
        return rootBlockToolkit.getRootBlockFilterCount();
    }

    public EditFilter getRootElementFilter(int index) {
        return rootBlockToolkit.getRootBlockFilter(index);
    }

    public boolean filterRootElement(Range range) {
        return rootBlockToolkit.filterRootBlock(range);
    }

    /**
     * Same answer as isRootElement.
     */
    public boolean isRootBlock(Range range) {
        return isRootElement(range);
    }

    public boolean isRootElement(Range range) {
        // True exactly when hasDocumentRootName accepts the ancestor that blockLevelIterator
        // reports for the range.
        return hasDocumentRootName(blockLevelIterator.getRangeAncestor(range));
    }

    /**
     * copyContents is passed through to the toolkit, which fills rootElements from the given
     * sub-ranges.
     */
    public void collectRootElements(Range[] subRanges, Collection rootElements, boolean copyContents) {
        rootBlockToolkit.collectRootBlocks(subRanges, rootElements, copyContents);
    }

    public Format findFirstRootFormat(Range range, Format format, boolean writeOnly) {
        // Only the format's selector is used. A null format throws NullPointerException here
        // before the toolkit is reached.
        return rootBlockToolkit.findFirstRootFormat(range, format.getSelector(), writeOnly);
    }

    public Format findFirstRootFormat(Range range, FormatSelector selector, boolean writeOnly) {
        return rootBlockToolkit.findFirstRootFormat(range, selector, writeOnly);
    }

    public CommentToolkit getCommentToolkit() {
        return commentToolkit;
    }

    public void setCommentConfig(CommentConfig commentConfig) {
        commentToolkit.setCommentConfig(commentConfig);
    }

    public CommentConfig getCommentConfig() {
        return commentToolkit.getCommentConfig();
    }

    public StyleTemplateManager getStyleTemplateManager() {
        return styleTemplateManager;
    }

    public ReferenceToolkit getReferenceToolkit() {
        return referenceToolkit;
    }

    public DocumentStatisticsToolkit getDocumentStatisticsToolkit() {
        return documentStatisticsToolkit;
    }

    public void setImportHandler(FlavorRegistry importHandler) {
        // Compares by identity, so passing the current handler again does nothing. When installed,
        // the new handler, which may be null, is pushed into the component's transfer handler only
        // if that is an EditorTransferHandler; otherwise it is just stored.
        if (importHandler != this.importHandler) {
            this.importHandler = importHandler;
            if (isInstalled()) {
                TransferHandler transferHandler = component.getTransferHandler();
                if (transferHandler instanceof EditorTransferHandler) {
                    ((EditorTransferHandler) transferHandler).setImportHandler(this.importHandler);
                }
            }
        }
    }

    public FlavorRegistry getImportHandler() {
        return importHandler;
    }

    /**
     * A factory for a DefaultImportHandler. Calling it does not register the result; pass it to
     * setImportHandler for that.
     */
    protected FlavorRegistry createImportHandler() {
        return new DefaultImportHandler();
    }

    /**
     * A protected hook that returns null here, meaning no flavor is created for the given name.
     */
    protected Flavor createImportFlavor(String flavor) {
        return null;
    }

    /**
     * Same identity check and install-time propagation as setImportHandler, applied to the export
     * side of an EditorTransferHandler.
     */
    public void setExportHandler(ExportHandler commandState) {
        if (commandState != this.commandState) {
            this.commandState = commandState;
            if (isInstalled()) {
                TransferHandler transferHandler = component.getTransferHandler();
                if (transferHandler instanceof EditorTransferHandler) {
                    ((EditorTransferHandler) transferHandler).setExportHandler(this.commandState);
                }
            }
        }
    }

    public ExportHandler getExportHandler() {
        return commandState;
    }

    /**
     * Returns a new DefaultExportHandler each call without storing it.
     */
    protected ExportHandler createExportHandler() {
        return new DefaultExportHandler();
    }

    /**
     * Returns null here, so no export flavor is produced for any name.
     */
    protected ExportFlavor createExportFlavor(String flavor) {
        return null;
    }

    /**
     * Returns the live group rather than a copy.
     */
    public ActionGroup getReturnHandlerList() {
        return keyActionMap;
    }

    public ActionGroup getBackspaceHandlerList() {
        return backspaceHandlers;
    }

    public ActionGroup getDeleteHandlerList() {
        return blockActions;
    }

    public ActionGroup getTabHandlerList() {
        return contextActionMap;
    }

    public ActionGroup getShiftTabHandlerList() {
        return listActions;
    }

    public ActionGroup getIncreaseIndentList() {
        return gestureActionMap;
    }

    public ActionGroup getDecreaseIndentList() {
        return accelActionMap;
    }

    public ActionHandler getDeleteSelectionHandler() {
        return deleteSelectionAction;
    }

    public ActionHandler getDeleteSelectionSpecialHandler() {
        return deleteSelectionSpecialAction;
    }

    public ActionHandler getDeleteTabDotHandler() {
        return deleteTabDotHandler;
    }

    public ActionHandler getDeleteNextCharacterDotHandler() {
        return deleteNextCharacterDotHandler;
    }

    public ActionHandler getDeletePreviousCharacterDotHandler() {
        return deletePreviousCharacterDotHandler;
    }

    public ActionHandler getDeleteNextParagraphBreakDotHandler() {
        return blockEditHandler;
    }

    public ActionHandler getDeletePreviousParagraphBreakDotHandler() {
        return blockCursorHandler;
    }

    public ActionHandler getInsertTabDotHandler() {
        return inlineDeleteAction;
    }

    public ActionHandler getInsertParagraphBreakDotHandler() {
        return blockBreakHandler;
    }

    public ActionHandler getInsertListItemBreakDotHandler() {
        return insertListItemBreakDotHandler;
    }

    public ActionHandler getInsertNextElementTemplateDotHandler() {
        return blockInsertAction;
    }

    public ActionHandler getInsertParagraphBeforeContainerDotHandler() {
        return containerAction;
    }

    public ActionHandler getInsertParagraphAfterContainerDotHandler() {
        return containerEditHandler;
    }

    public ActionHandler getInsertParagraphBeforeTableDotHandler() {
        return insertParagraphBeforeTableDotHandler;
    }

    public ActionHandler getInsertParagraphAfterTableDotHandler() {
        return insertParagraphAfterTableDotHandler;
    }

    public ActionHandler getInsertRowBeforeDotHandler() {
        return insertRowBeforeDotHandler;
    }

    public ActionHandler getInsertRowAfterDotHandler() {
        return insertRowAfterDotHandler;
    }

    public ActionHandler getMoveNextTableCellDotHandler() {
        return moveNextTableCellDotHandler;
    }

    public ActionHandler getMovePreviousTableCellDotHandler() {
        return movePreviousTableCellDotHandler;
    }

    /**
     * The cursor setters store the value as given, null included, and do not push it to the
     * component.
     */
    public void setDefaultCursor(Cursor cursor) {
        defaultCursor = cursor;
    }

    public Cursor getDefaultCursor() {
        return defaultCursor;
    }

    /**
     * Stored in arrowCursor. The static selectTopCursor is a separate value that this setter does
     * not change.
     */
    public void setTableSelectionTopCursor(Cursor cursor) {
        arrowCursor = cursor;
    }

    public Cursor getTableSelectionTopCursor() {
        return arrowCursor;
    }

    /**
     * Returns the shared static cursor loaded at class initialisation, not the per-kit value from
     * setTableSelectionTopCursor.
     */
    private Cursor selectTopCursor() {
        return selectTopCursor;
    }

    public void setTableSelectionBottomCursor(Cursor cursor) {
        selectionCursor = cursor;
    }

    public Cursor getTableSelectionBottomCursor() {
        return selectionCursor;
    }

    private Cursor selectBottomCursor() {
        return selectBottomCursor;
    }

    public void setTableSelectionLeftCursor(Cursor cursor) {
        handCursor = cursor;
    }

    public Cursor getTableSelectionLeftCursor() {
        return handCursor;
    }

    private Cursor selectLeftCursor() {
        return selectLeftCursor;
    }

    public void setTableSelectionRightCursor(Cursor cursor) {
        moveCursor = cursor;
    }

    public Cursor getTableSelectionRightCursor() {
        return moveCursor;
    }

    private Cursor selectRightCursor() {
        return selectRightCursor;
    }

    /**
     * Stored in busyCursor.
     */
    public void setTableResizeWidthCursor(Cursor cursor) {
        busyCursor = cursor;
    }

    public Cursor getTableResizeWidthCursor() {
        return busyCursor;
    }

    private Cursor resizeWidthCursor() {
        return resizeWidthCursor;
    }

    /**
     * Stored in defaultCursor2.
     */
    public void setTableResizeHeightCursor(Cursor cursor) {
        defaultCursor2 = cursor;
    }

    public Cursor getTableResizeHeightCursor() {
        return defaultCursor2;
    }

    private Cursor resizeHeightCursor() {
        return resizeHeightCursor;
    }

    /**
     * Ignores a null action or one whose id is null or empty. The size before put is the old value
     * of the actionCount event. Registering the same instance again changes nothing and fires
     * nothing. A replacement, for example a second action with id bold when bold exists at size 5,
     * leaves size 5, uninstalls the old action and installs the new one when installed, then fires
     * with 5 and 5.
     */
    public void putAction(XMLAction action) {
        if (action != null) {
            String id = action.getId();
            if (id != null && id.length() > 0) {
                int count = actions.size();
                XMLAction oldAction = (XMLAction) actions.put(id, action);
                if (action != oldAction) {
                    if (isInstalled()) {
                        // oldAction is null for a new id; uninstallAction accepts null and does
                        // nothing for it.
                        uninstallAction(oldAction);
                        installAction(action);
                    }
                    firePropertyChange("actionCount", count, actions.size());
                }
            }
        }
    }

    /**
     * Removes only when this exact instance is registered under its id. A different action with
     * the same id leaves the registry untouched and fires no event.
     */
    public void removeAction(XMLAction action) {
        if (action != null) {
            String id = action.getId();
            if (id != null && id.length() > 0 && actions.get(id) == action) {
                int count = actions.size();
                actions.remove(id);
                if (isInstalled()) {
                    uninstallAction(action);
                }
                firePropertyChange("actionCount", count, actions.size());
            }
        }
    }

    public XMLAction getAction(String name) {
        return (XMLAction) actions.get(name);
    }

    /**
     * Walks the key set in insertion order through ObjectUtils.getElementAt. When that yields
     * null, for example for an index with no entry, the method returns null instead of looking up
     * a null key.
     */
    public XMLAction getAction(int index) {
        Object key = ObjectUtils.getElementAt(actions.keySet(), index);
        if (key != null) {
            return (XMLAction) actions.get(key);
        }
        else {
            return null;
        }
    }

    public int getActionCount() {
        return actions.size();
    }

    /**
     * Builds a new array in registration order on every call, so callers may modify it freely.
     */
    public String[] getActionIds() {
        Set keys = actions.keySet();
        return (String[]) keys.toArray(new String[keys.size()]);
    }

    /**
     * Installs every registered action in insertion order. Failures are logged per action inside
     * installAction, so one failing action does not stop the rest.
     */
    private void installActions() {
        Iterator iterator = actions.keySet().iterator();
        while (iterator.hasNext()) {
            installAction((XMLAction) actions.get(iterator.next()));
        }
    }

    /**
     * Does nothing without a component or if its ActionMap or InputMap is null. init runs before
     * the action is put in the map. The accelerator is bound only when it is a KeyStroke, mapping
     * the keystroke to the id so the ActionMap lookup finds the action. onInit runs only if the
     * component is initialised or initialising at this moment.
     */
    private void installAction(XMLAction action) {
        try {
            if (action != null && component != null) {
                ActionMap actions = component.getActionMap();
                InputMap inputs = component.getInputMap();
                if (actions != null && inputs != null) {
                    action.init();
                    actions.put(action.getId(), action);
                    Object accelerator = action.getValue(Action.ACCELERATOR_KEY);
                    if (accelerator instanceof KeyStroke) {
                        inputs.put((KeyStroke) accelerator, action.getId());
                    }
                    // Putting the action in the maps happens first, so onInit sees it already
                    // bound.
                    if (component.isInitialized() || component.isInitializing()) {
                        action.onInit();
                    }
                }
            }
        }
        catch (Throwable t) {
            getLog().throwable(t);
        }
    }

    /**
     * Uninstalls in the same insertion order used for installing, without removing entries from
     * the registry.
     */
    private void uninstallActions() {
        Iterator iterator = actions.keySet().iterator();
        while (iterator.hasNext()) {
            uninstallAction((XMLAction) actions.get(iterator.next()));
        }
    }

    /**
     * The reverse of installAction. onRelease runs first while the action is still bound, and only
     * if the component is initialised or initialising. Then the ActionMap entry and any KeyStroke
     * binding are removed, and release runs last. Throwables are logged the same way.
     */
    private void uninstallAction(XMLAction action) {
        try {
            if (action != null && component != null) {
                ActionMap actions = component.getActionMap();
                InputMap inputs = component.getInputMap();
                if (actions != null && inputs != null) {
                    if (component.isInitialized() || component.isInitializing()) {
                        action.onRelease();
                    }
                    actions.remove(action.getId());
                    Object accelerator = action.getValue(Action.ACCELERATOR_KEY);
                    if (accelerator instanceof KeyStroke) {
                        // Removes whatever the InputMap holds for that keystroke, which is the id
                        // bound by installAction.
                        inputs.remove((KeyStroke) accelerator);
                    }
                    action.release();
                }
            }
        }
        catch (Throwable t) {
            getLog().throwable(t);
        }
    }

    public void invokeAction(String name) {
        invokeAction(name, null);
    }

    /**
     * An unknown id is ignored silently. Otherwise the action runs synchronously with an event
     * GuiUtils builds from the component and the label; the one-argument form passes a null label.
     */
    public void invokeAction(String name, String label) {
        Action action = getAction(name);
        if (action != null) {
            action.actionPerformed(GuiUtils.createActionEvent(getComponent(), label));
        }
    }

    /**
     * The list is created on first use. Rules are kept in the order added and duplicates are
     * allowed.
     */
    public void addCloneRule(CloneRule rule) {
        if (cloneRules == null) {
            cloneRules = new ArrayList();
        }
        cloneRules.add(rule);
    }

    /**
     * ArrayList.remove(Object) drops only the first equal occurrence, so a rule added twice needs
     * two calls.
     */
    public void removeCloneRule(CloneRule rule) {
        if (cloneRules != null) {
            cloneRules.remove(rule);
        }
    }

    public int getCloneRuleCount() {
        if (cloneRules != null) {
            return cloneRules.size();
        }
        else {
            return 0;
        }
    }

    /**
     * Out-of-range indices and an absent list both give null instead of throwing.
     */
    public CloneRule getCloneRule(int index) {
        if (cloneRules != null && index >= 0 && index < cloneRules.size()) {
            return (CloneRule) cloneRules.get(index);
        }
        else {
            return null;
        }
    }

    /**
     * Prepares a node for cloning. If the IdManager reports an id for it, the format from
     * createEmptyIdFormat is applied first. Then each clone rule runs in the order added.
     */
    public void applyCloneRules(Node node) {
        IdManager idManager = getIdManager();
        if(idManager.getIdForNode(node) != null) {
            Format initFormat = idManager.createEmptyIdFormat();
            if (initFormat != null) {
                initFormat.apply(node);
            }
        }
        int count = getCloneRuleCount();
        for (int index = 0; index < count; index++) {
            CloneRule rule = getCloneRule(index);
            FormatSelector selector = rule.getSelector();
            // A rule acts only when it has a selector that matches the node, the node yields a
            // current format for that selector, and the rule has an iterator.
            if (selector != null && selector.matches(node)) {
                Format format = getFormatForNode(node, selector);
                if (format != null) {
                    FormatIterator iterator = rule.getIterator();
                    if (iterator != null) {
                        // The iterator maps the current format to a new one. A removal format is
                        // taken off the node, an addition format is applied, and a result that is
                        // neither, or null, leaves the node unchanged.
                        Format newFrmat = iterator.apply(format);
                        if (newFrmat != null) {
                            if (newFrmat.isRemoval()) {
                                newFrmat.removeFrom(node);
                            }
                            else if (newFrmat.isAddition()) {
                                newFrmat.apply(node);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Format updates are switched off for the edit and switched on again afterwards. The catch
     * takes every Throwable and only logs it, so re-enabling is reached whether the edit succeeded
     * or failed, and callers never see the exception. No offset is set on this edit.
     */
    public void insertString(String text, String styleName) {
        setFormatUpdateEnabled(false);
        try {
            ElementEdit elementEdit = new ElementEdit(this);
            elementEdit.setText(text);
            elementEdit.setStyleName(styleName);
            // Asks the edit to update formats itself while the kit's own format updating is off.
            elementEdit.setUpdateFormats(true);
            elementEdit.execute();
        }
        catch (Throwable t) {
            getLog().throwable(t);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Same as the previous form, with the offset set on the edit before the text.
     */
    public void insertString(int offset, String text, String styleName) {
        setFormatUpdateEnabled(false);
        try {
            ElementEdit elementEdit = new ElementEdit(this);
            elementEdit.setOffset(offset);
            elementEdit.setText(text);
            elementEdit.setStyleName(styleName);
            elementEdit.setUpdateFormats(true);
            elementEdit.execute();
        }
        catch (Throwable t) {
            getLog().throwable(t);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Inserts a node instead of text, with the same disable, log and re-enable sequence.
     */
    public void insertNode(Node node, String styleName) {
        setFormatUpdateEnabled(false);
        try {
            ElementEdit elementEdit = new ElementEdit(this);
            elementEdit.setNode(node);
            elementEdit.setStyleName(styleName);
            elementEdit.setUpdateFormats(true);
            elementEdit.execute();
        }
        catch (Throwable t) {
            getLog().throwable(t);
        }
        setFormatUpdateEnabled(true);
    }

    public void insertNode(Node node, int range, String styleName) {
        setFormatUpdateEnabled(false);
        try {
            ElementEdit elementEdit = new ElementEdit(this);
            elementEdit.setOffset(range);
            elementEdit.setNode(node);
            elementEdit.setStyleName(styleName);
            elementEdit.setUpdateFormats(true);
            elementEdit.execute();
        }
        catch (Throwable t) {
            getLog().throwable(t);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * The offset is set before the node, as in the offset-based text insert.
     */
    public void insertNode(int offset, Node node, int length, String styleName) {
        setFormatUpdateEnabled(false);
        try {
            ElementEdit elementEdit = new ElementEdit(this);
            elementEdit.setOffset(offset);
            elementEdit.setNode(node);
            elementEdit.setStyleName(styleName);
            elementEdit.setUpdateFormats(true);
            elementEdit.execute();
        }
        catch (Throwable t) {
            getLog().throwable(t);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * setRange takes the start offset and a length; deleting offset 4 with length 3 covers offsets
     * 4 to 6.
     */
    public void delete(int offset, int length, String styleName) {
        setFormatUpdateEnabled(false);
        try {
            DeleteSelectionOp deleteSelection = new DeleteSelectionOp(this);
            deleteSelection.setRange(offset, length);
            deleteSelection.setStyleName(styleName);
            deleteSelection.execute();
        }
        catch (Throwable t) {
            getLog().throwable(t);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Deletes the given node through the same DeleteSelectionOp path instead of an offset range.
     */
    public void delete(Node node, String styleName) {
        setFormatUpdateEnabled(false);
        try {
            DeleteSelectionOp deleteSelection = new DeleteSelectionOp(this);
            deleteSelection.setNode(node);
            deleteSelection.setStyleName(styleName);
            deleteSelection.execute();
        }
        catch (Throwable t) {
            getLog().throwable(t);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Converts the end offset to a length. For start 10 and end 14 the range is offset 10 with
     * length 4. End below start yields a negative length that is passed on unchanged. The mode and
     * style name go to the ReplaceEdit as given.
     */
    public void replaceString(int start, int end, String text, String styleName, int mode) {
        setFormatUpdateEnabled(false);
        try {
            ReplaceEdit replaceEdit = new ReplaceEdit(this);
            replaceEdit.setRange(start, end - start);
            replaceEdit.setText(text);
            replaceEdit.setMode(mode);
            replaceEdit.setStyleName(styleName);
            replaceEdit.execute();
        }
        catch (Throwable t) {
            getLog().throwable(t);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Delegates with mode 2.
     */
    public void replaceString(int start, int end, String text, String styleName) {
        replaceString(start, end, text, styleName, 2);
    }

    /**
     * No mode is set here, so the ReplaceEdit keeps its own default mode, unlike replaceString.
     */
    public void replaceNode(int start, int end, Node root, String styleName) {
        setFormatUpdateEnabled(false);
        try {
            ReplaceEdit replaceEdit = new ReplaceEdit(this);
            replaceEdit.setRange(start, end - start);
            replaceEdit.setNode(root);
            replaceEdit.setStyleName(styleName);
            replaceEdit.execute();
        }
        catch (Throwable t) {
            getLog().throwable(t);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Returns null for a null node or when getStyledDocument returns null; otherwise the
     * StyleEngine computes the style for the node.
     */
    public org.w3c.dom.css.CSSStyleDeclaration getComputedStyle(Node node) {
        if (node != null) {
            final StyleEngine styler = getStyledDocument();
            if (styler != null) {
                return styler.getComputedStyle(node);
            }
        }
        return null;
    }
}
