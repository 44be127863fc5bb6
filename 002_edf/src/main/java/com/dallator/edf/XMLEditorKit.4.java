package com.dallator.edf;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.ContextHandlerList;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.CloneRule;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.ElementResizeManager;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.Replacement;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.styletemplates.StyleTemplateManager;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.action.ActionPool;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.awt.Cursor;
import java.util.ArrayList;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.ranges.Range;

/**
 * Groups a {@link PSVIDocumentImplExt} and a {@link JXMLComponent} into a single object.
 * <ul>
 * <li>An {@link XMLEditorKit} holds a number of shared objects used for editing:
 * <ul>
 * <li>{@link ContextHandler}s and {@link ContextHandlerList}s for keyboard input.
 * <li>{@link XMLAction}s.
 * <li>Cursors, clone rules and the element resize manager.
 * </ul> 
 * </ul>
 *
 */
public class XMLEditorKit extends BeanObject {

    private boolean enabled;

    private final InlineToolkit inlineToolkit = new InlineToolkit(this);

    private final StyleTemplateManager styleTemplateManager = new StyleTemplateManager(this);

    private JXMLComponent component;

    private PSVIDocumentImplExt document;


    private ContextHandlerList insertHandlers = new ContextHandlerList();
    
    /**
     * Gets the list of objects implementing {@link ContextHandler} interface used for characters like RETURN.
     *
     * @return  ContextHandlerList
     */
    public ContextHandlerList getReturnHandlerList() {
        return insertHandlers;
    }

    private ContextHandlerList backspaceHandlerList = new ContextHandlerList();
    
    /**
     * Gets the list of objects implementing {@link ContextHandler} interface used for the BACKSPACE character.
     *
     * @return  ContextHandlerList
     */
    public ContextHandlerList getBackspaceHandlerList() {
        return backspaceHandlerList;
    }

    private ContextHandlerList deleteHandlerList = new ContextHandlerList();
    
    /**
     * Gets the list of objects implementing {@link ContextHandler} interface used for the DELETE character.
     *
     * @return  ContextHandlerList
     */
    public ContextHandlerList getDeleteHandlerList() {
        return deleteHandlerList;
    }

    private ContextHandlerList keyHandlers = new ContextHandlerList();
    
    /**
     * Gets the list of objects implementing {@link ContextHandler} interface used for the TAB character.
     *
     * @return  ContextHandlerList
     */
    public ContextHandlerList getTabHandlerList() {
        return keyHandlers;
    }

    private ContextHandlerList contextHandlers = new ContextHandlerList();
    
    /**
     * Gets the list of objects implementing {@link ContextHandler} interface used for the SHIFT-TAB character.
     *
     * @return  ContextHandlerList
     */
    public ContextHandlerList getShiftTabHandlerList() {
        return contextHandlers;
    }

    private ContextHandlerList increaseIndentList = new ContextHandlerList();
    
    /**
     * Gets the list of objects implementing {@link ContextHandler} interface used to increase the indent.
     *
     * @return ContextHandlerList
     */
    public ContextHandlerList getIncreaseIndentList() {
        return increaseIndentList;
    }

    private ContextHandlerList decreaseIndentList = new ContextHandlerList();
    
    /**
     * Gets the list of objects implementing {@link ContextHandler} interface used to decrease the indent.
     *
     * @return ContextHandlerList
     */
    public ContextHandlerList getDecreaseIndentList() {
        return decreaseIndentList;
    }

    // <!-- Default handlers --!>

    private ContextHandler deleteSelectionHandler = new DeleteSelectionHandler();
    
    /**
     * Gets the default handler used to delete the selection.
     *
     * @return ContextHandler
     */
    public ContextHandler getDeleteSelectionHandler() {
        return deleteSelectionHandler;
    }

    private ContextHandler deleteSelectionSpecialHandler = new DeleteSelectionSpecialHandler();
    
    /**
     * Gets the special handler used to delete the selection.
     *
     * @return ContextHandler
     */
    public ContextHandler getDeleteSelectionSpecialHandler() {
        return deleteSelectionSpecialHandler;
    }

    private ContextHandler deleteTabHandler = new InlineToolkit.DeleteTabDotHandler(this);
    
    /**
     * Gets the default handler used to delete a TAB character.
     *
     * @return  ContextHandler
     */
    public ContextHandler getDeleteTabDotHandler() {
        return deleteTabHandler;
    }

    private ContextHandler deleteNextCharacterHandler = new InlineToolkit.DeleteNextCharacterDotHandler(this);
    
    /**
     * Gets the default handler used to delete the next character.
     *
     * @return  ContextHandler
     */
    public ContextHandler getDeleteNextCharacterDotHandler() {
        return deleteNextCharacterHandler;
    }

    private ContextHandler deletePreviousCharacterHandler = new InlineToolkit.DeletePreviousCharacterDotHandler(this);
    
    /**
     * Gets the default handler used to delete the previous character.
     *
     * @return  ContextHandler
     */
    public ContextHandler getDeletePreviousCharacterDotHandler() {
        return deletePreviousCharacterHandler;
    }

    private ContextHandler deleteNextParagraphBreakHandler = new BlockToolkit.DeleteNextParagraphBreakDotHandler(this);
    
    /**
     * Gets the default handler used to delete the next paragraph break. This is used for
     * instance to concatenate two paragraphs.
     *
     * @return  ContextHandler
     */
    public ContextHandler getDeleteNextParagraphBreakDotHandler() {
        return deleteNextParagraphBreakHandler;
    }

    private ContextHandler deletePreviousParagraphBreakHandler = new BlockToolkit.DeletePreviousParagraphBreakDotHandler(this);
    
    /**
     * Gets the default handler used to delete the previous paragraph break. This is used for
     * instance to concatenate two paragraphs.
     *
     * @return  ContextHandler
     */
    public ContextHandler getDeletePreviousParagraphBreakDotHandler() {
        return deletePreviousParagraphBreakHandler;
    }

    private ContextHandler insertTabHandler = new InlineToolkit.InsertTabDotHandler(this);
    
    /**
     * Gets the default handler used to insert a TAB character.
     *
     * @return  ContextHandler
     */
    public ContextHandler getInsertTabDotHandler() {
        return insertTabHandler;
    }

    private ContextHandler insertParagraphBreakHandler = new BlockToolkit.InsertParagraphBreakDotHandler(this);
    
    /**
     * Gets the default handler used to insert a paragraph break. This is used for
     * instance to split a paragraph.
     *
     * @return  ContextHandler
     */
    public ContextHandler getInsertParagraphBreakDotHandler() {
        return insertParagraphBreakHandler;
    }

    private ContextHandler insertListItemBreakHandler = new ListToolkit.InsertListItemBreakDotHandler(this);
    
    /**
     * Gets the default handler used to insert a list item break.
     *
     * @return  ContextHandler
     */
    public ContextHandler getInsertListItemBreakDotHandler() {
        return insertListItemBreakHandler;
    }

    private ContextHandler insertNextElementTemplateHandler = new BlockToolkit.InsertNextElementTemplateDotHandler(this);
    
    /**
     * Gets the default handler used to insert a paragraph with the 
     * template of the next paragraph.
     *
     * @return  ContextHandler
     */
    public ContextHandler getInsertNextElementTemplateDotHandler() {
        return insertNextElementTemplateHandler;
    }

    private ContextHandler insertParagraphBeforeContainerHandler = new ContainerToolkit.InsertParagraphBeforeContainerDotHandler(this);
    
    /**
     * Gets the default handler used to insert a paragraph before a container.
     *
     * @return  ContextHandler
     */
    public ContextHandler getInsertParagraphBeforeContainerDotHandler() {
        return insertParagraphBeforeContainerHandler;
    }

    private ContextHandler insertParagraphAfterContainerHandler = new ContainerToolkit.InsertParagraphAfterContainerDotHandler(this);
    
    /**
     * Gets the default handler used to insert a paragraph after a container.
     *
     * @return  ContextHandler
     */
    public ContextHandler getInsertParagraphAfterContainerDotHandler() {
        return insertParagraphAfterContainerHandler;
    }

    private ContextHandler insertParagraphBeforeTableDotHandler = new TableToolkit.InsertParagraphBeforeTableDotHandler(this);
    
    /**
     * Gets the default handler used to insert a paragraph before a table.
     *
     * @return  ContextHandler
     */
    public ContextHandler getInsertParagraphBeforeTableDotHandler() {
        return insertParagraphBeforeTableDotHandler;
    }

    private ContextHandler insertParagraphAfterTableDotHandler = new TableToolkit.InsertParagraphAfterTableDotHandler(this);
    
    /**
     * Gets the default handler used to insert a paragraph after a table.
     *
     * @return  ContextHandler
     */
    public ContextHandler getInsertParagraphAfterTableDotHandler() {
        return insertParagraphAfterTableDotHandler;
    }

    private ContextHandler insertRowBeforeDotHandler = new TableToolkit.InsertRowBeforeDotHandler(this);
    
    /**
     * Gets the default handler used to insert a table row before the current one.
     *
     * @return  ContextHandler
     */
    public ContextHandler getInsertRowBeforeDotHandler() {
        return insertRowBeforeDotHandler;
    }

    private ContextHandler insertRowAfterDotHandler = new TableToolkit.InsertRowAfterDotHandler(this);
    
    /**
     * Gets the default handler used to insert a table row after the current one.
     *
     * @return  ContextHandler
     */
    public ContextHandler getInsertRowAfterDotHandler() {
        return insertRowAfterDotHandler;
    }

    private ContextHandler moveNextTableCellDotHandler = new TableToolkit.MoveNextTableCellDotHandler(this);
    
    /**
     * Gets the default handler used to move to the next table cell.
     *
     * @return  ContextHandler
     */
    public ContextHandler getMoveNextTableCellDotHandler() {
        return moveNextTableCellDotHandler;
    }

    private ContextHandler contextHandler = new TableToolkit.MovePreviousTableCellDotHandler(this);
    
    /**
     * Gets the default handler used to move to the previous table cell.
     *
     * @return  ContextHandler
     */
    public ContextHandler getMovePreviousTableCellDotHandler() {
        return contextHandler;
    }


    // <!-- Cursors --!>
    
    private Cursor defaultCursor;
    
    public void setDefaultCursor(Cursor defaultCursor) {
        this.defaultCursor = defaultCursor;
    }
    
    public Cursor getDefaultCursor() {
        return defaultCursor;
    }
    
    
    private Cursor editCursor;
    
    public void setTableSelectionTopCursor(Cursor editCursor) {
        this.editCursor = editCursor;
    }
    
    public Cursor getTableSelectionTopCursor() {
        return editCursor;
    }

    /**
     * These shared cursors are created once, when the class loads. The two numbers are the hotspot
     * within the image, for example 7,17 near the bottom centre for the top selection cursor.
     */
    private static final Cursor selectTopCursor = createCursor("selectTopCursor.gif", 7, 17, "selectTopCursor");

    private Cursor getSelectTopCursor() {
        return selectTopCursor;
    }
    
    
    private Cursor selectionCursor;
    
    public void setTableSelectionBottomCursor(Cursor selectionCursor) {
        this.selectionCursor = selectionCursor;
    }
    
    public Cursor getTableSelectionBottomCursor() {
        return selectionCursor;
    }
    
    private static final Cursor selectBottomCursor = createCursor("selectBottomCursor.gif", 7, 0, "selectBottomCursor");

    private Cursor getSelectBottomCursor() {
        return selectBottomCursor;
    }

    
    private Cursor dragCursor;
    
    public void setTableSelectionLeftCursor(Cursor dragCursor) {
        this.dragCursor = dragCursor;
    }
    
    public Cursor getTableSelectionLeftCursor() {
        return dragCursor;
    }
    
    private static final Cursor selectLeftCursor = createCursor("selectLeftCursor.gif", 17, 7, "selectLeftCursor");

    private Cursor getSelectLeftCursor() {
	return selectLeftCursor;
    }

    
    private Cursor moveCursor;
    
    public void setTableSelectionRightCursor(Cursor moveCursor) {
        this.moveCursor = moveCursor;
    }
    
    public Cursor getTableSelectionRightCursor() {
        return moveCursor;
    }
    
    private static final Cursor selectRightCursor = createCursor("selectRightCursor.gif", 0, 7, "selectRightCursor");

    private Cursor getSelectRightCursor() {
	return selectRightCursor;
    }

    
    private Cursor resizeCursor;
    
    public void setTableResizeWidthCursor(Cursor resizeCursor) {
        this.resizeCursor = resizeCursor;
    }
    
    public Cursor getTableResizeWidthCursor() {
        return resizeCursor;
    }
    
    private static final Cursor resizeWidthCursor = createCursor("resizeWidthCursor.gif", 11, 5, "resizeWidthCursor");

    private Cursor getResizeWidthCursor() {
	return resizeWidthCursor;
    }

    
    private Cursor insertCursor;
    
    public void setTableResizeHeightCursor(Cursor insertCursor) {
        this.insertCursor = insertCursor;
    }
    
    public Cursor getTableResizeHeightCursor() {
        return insertCursor;
    }
    
    private static final Cursor resizeHeightCursor = createCursor("resizeHeightCursor.gif", 5, 11, "resizeHeightCursor");

    private Cursor getResizeHeightCursor() {
	return resizeHeightCursor;
    }

    // <!-- Actions --!>
    
    private ActionPool actionPool = new ActionPool();
    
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
     * The action is set up only when a component exists. Its document part is set up only once the
     * component is initializing or initialized, so actions added earlier get no document binding
     * here.
     */
    final void installSingleAction(XMLAction action) {
        if (hasComponent()) {
            action.init();
            if (component.isInitialized() || component.isInitializing()) {
                action.initDocument();
            }
        }
    }
    
    /**
     * Releases in the reverse order of installSingleAction: the document binding first, then the
     * action itself.
     */
    final void deinstallSingleAction(XMLAction action) {
        if (hasComponent()) {
            if (component.isInitialized() || component.isInitializing()) {
                action.releaseDocument();
            }
            action.release();
        }
    }
    
    /**
     * Created on the first addCloneRule call. Until then, the count is 0 and lookups return null.
     */
    private ArrayList cloneRules;
    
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
    
    private ElementResizeManager elementResizeManager;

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
        replaceString(offset0, offset1, text, presentationName, 3);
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
                // document, and the call on the next line then fails. Callers must make sure a
                // computed value exists.
                String currentValue = getComputedPropertyValue(node, property);
                if (currentValue.equalsIgnoreCase(value)) {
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
            while (currentNode != null) {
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
    
}
