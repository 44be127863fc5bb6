/*
 * Connects Swing drag-and-drop and clipboard transfers to JXMLComponent editors. Producing
 * transferables is left to an ExportHandler, and reading incoming data to an ImportHandler, whose
 * result is applied as a Replacement or Insertion edit. createTransferable stores the caret's
 * selection in selectionRanges, and while that is set, importData treats a drop as a move:
 * moveToCaret inserts the content, then exportDone either deletes the source minus the inserted
 * range or only ends the undoable edit. exportDone always clears that state. Default transferables
 * also get a generated document id, so a later import can tell it came from this handler's last
 * export and enable word-separator adjustment.
 */
package com.dallator.edf.transfer;

import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.EditableElementIterator;
import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.InsertionCaretUpdate;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementRange;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.NodeProvider;
import com.dallator.edf.editop.Replacement;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.awt.AttributeDecorator;
import com.dallator.util.awt.AttributedTransferable;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeExtractor;
import com.dallator.util.dom.RangeSet;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.dom.TreePath;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;

import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class XMLTransferHandler extends TransferHandler {

    /**
     * Shared wait cursor shown while exporting, importing or deleting; the previous cursor is
     * fetched first and put back afterwards.
     */
    private static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    /**
     * MIME type of the extra String flavor that attachTransferInfo adds and readTransferInfo looks
     * for via isMimeTypeEqual.
     */
    private static final String transferInfoMimeType = "application/vnd.dallator.edf.transfer.info; class=java.lang.String"; //$NON-NLS-1$
    /**
     * Property key written by buildTransferInfo and read back by isSameDocumentMove.
     */
    private static final String documentIdKey = "document-id"; //$NON-NLS-1$


    /**
     * Turns incoming transferables into an ImportResult; while it is null, canImport and
     * importData refuse every transfer.
     */
    private ImportHandler importHandler;

    /**
     * Builds the outgoing transferable; while it is null, getSourceActions reports NONE and
     * createTransferable yields null.
     */
    private ExportHandler exportHandler;

    /**
     * Selection ranges of the current export; reset to <code>null</code> in exportDone.
     */
    private BoundaryContainer[] selectionRanges;

    /**
     * Indicates that a drag-move operation is in progress.
     */
    private boolean moveInProgress;

    /**
     * Only valid during a move operation.
     */
    private BoundaryContainer insertedRange;

    /**
     * Identifies the last export; <code>null</code> if its transferable could not carry transfer info.
     */
    private ExportData exportData;

    public XMLTransferHandler() {
    }

    public void setImportHandler(ImportHandler importHandler) {
        this.importHandler = importHandler;
    }

    public ImportHandler getImportHandler() {
        return importHandler;
    }

    public void setExportHandler(ExportHandler exportHandler) {
        this.exportHandler = exportHandler;
    }

    public ExportHandler getExportHandler() {
        return exportHandler;
    }

    /**
     * Accepts only when the component is enabled and editable, the caret has a dot outside any
     * pending export, and the import handler takes at least one offered flavor. Any exception
     * counts as refusal.
     */
    @Override
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
        try {
            if (!(comp instanceof JXMLComponent) || transferFlavors == null
                || importHandler == null) {
                return false;
            }
            JXMLComponent xmlComp = (JXMLComponent) comp;
            Caret caret = xmlComp.getCaret();
            if (!xmlComp.isEnabled() || !xmlComp.isEditable() || caret == null || !caret.hasDot()) {
                return false;
            }
            // selectionRanges is non-null only between createTransferable and exportDone, so this
            // rejects dropping a drag onto its own source.
            if (selectionRanges != null
                && BoundaryContainer.contains(selectionRanges, caret.getDot())) {
                return false; // No import into the exported selection itself.
            }
            for (int i = 0; i < transferFlavors.length; i++) {
                if (importHandler.canImport(transferFlavors[i])) {
                    return true;
                }
            }
            return false;
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            return false;
        }
    }


    /**
     *
     * @see     java.awt.dnd.DnDConstants
     * @see     javax.swing.TransferHandler#getSourceActions
     */
    @Override
    public int getSourceActions(JComponent comp) {
        // Any exception degrades to NONE, so no transfer is offered rather than the failure
        // spreading into Swing.
        try {
            // Returns NONE when no exportHandler is set, since nothing could be exported from this
            // component.
            if (!(comp instanceof JXMLComponent) || exportHandler == null) {
                return NONE;
            }
            JXMLComponent xmlComp = (JXMLComponent) comp;
            if (!xmlComp.isEnabled()) {
                return NONE;
            }
            if (!xmlComp.isEditable()) {
                return COPY; // No MOVE to be retrieved from read-only
            }
            return COPY_OR_MOVE;
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            return NONE;
        }
    }

    /**
     * The selection is recorded as the pending export before the export handler runs, so
     * canImport, importData and exportDone can see it. Returns null when there is no selection, no
     * handler, or an exception.
     */
    @Override
    protected Transferable createTransferable(JComponent comp) {
        try {
            if (!(comp instanceof JXMLComponent)) {
                return null;
            }
            JXMLComponent xmlComp = (JXMLComponent) comp;
            if (!xmlComp.isEnabled()) {
                return null;
            }
            Caret caret = xmlComp.getCaret();
            if (caret == null || !caret.hasSelection()) {
                return null;
            }
            BoundaryContainer[] ranges = caret.getSelectionList();
            if (ranges == null) {
                return null;
            }
            // The ranges are adjusted by setDirections before being stored; the same array is
            // later used for containment tests and deletions.
            BoundaryContainer.setDirections(ranges, true, false);
            selectionRanges = ranges;
            // A fresh export always starts as a plain export; importData sets the flag only if it
            // then imports while this export is pending.
            moveInProgress = false;

            if (exportHandler == null) {
                return null;
            }
            ExportParam param = new ExportParam();
            try {
                param.setComponent(xmlComp);
                param.setDocument(xmlComp.getDocument());
                param.setRanges(selectionRanges);
                // The inner catch swallows export failures, so the previous cursor is restored and
                // trans stays null in that case.
                Cursor previousCursor = fetchCursor(xmlComp);
                applyCursor(xmlComp, waitCursor);
                Transferable trans = null;
                try {
                    trans = exportHandler.exportData(param);
                    // With a null trans attachTransferInfo clears exportData, since null is never
                    // an instance of the default transferable.
                    attachTransferInfo(trans, xmlComp);
                }
                catch (Throwable ex) {
                    ex.printStackTrace();
                }
                applyCursor(xmlComp, previousCursor);
                return trans;
            }
            finally {
                // The parameter is released on every exit path, including the early null return
                // and exceptions.
                param.release();
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Imports at the caret, or moves the exported selection there if an export is pending.
     */
    @Override
    public boolean importData(JComponent comp, Transferable trans) {
        // Chooses between a plain import and a move. With no pending export the data replaces the
        // selection or is inserted at the dot. With one pending, the content is inserted at the
        // dot and the source removal is left to exportDone. Returns false on refusal or any
        // exception, after restoring the cursor.
        boolean result = false;
        try {
            if (!(comp instanceof JXMLComponent) || trans == null || importHandler == null) {
                return false;
            }
            JXMLComponent xmlComp = (JXMLComponent) comp;
            if (!xmlComp.isEnabled() || !xmlComp.isEditable()) {
                return false;
            }
            Cursor previousCursor = fetchCursor(xmlComp);
            applyCursor(xmlComp, waitCursor);
            if (selectionRanges == null) {
                try {
                    result = importAtCaret(xmlComp, trans);
                }
                catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            else {
                // Set before the insertion so that exportDone takes the finishMove path and not
                // deleteSource.
                moveInProgress = true;
                try {
                    result = moveToCaret(xmlComp, trans);
                }
                catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            applyCursor(xmlComp, previousCursor);
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Wraps the transferable with the given flavor map in an AttributeDecorator and imports that.
     */
    public boolean importData(JComponent comp, Transferable trans, Map transFlavors) {
        return importData(comp, new AttributeDecorator(trans, transFlavors));
    }

    /**
     * Completes a pending move or removes the source of an external MOVE; always resets the export state.
     */
    @Override
    protected void exportDone(JComponent comp, Transferable trans, int operation) {
        // A null trans returns early, but the finally block still clears the export state; moveTo
        // relies on this to cancel a move.
        try {
            if (!(comp instanceof JXMLComponent) || trans == null) {
                return;
            }
            JXMLComponent xmlComp = (JXMLComponent) comp;
            if (!xmlComp.isEnabled() || !xmlComp.isEditable()) {
                return;
            }
            // With a pending export there are three cases: a move within this component is
            // finished with the drop operation; a MOVE that went elsewhere deletes the exported
            // source; COPY or NONE leaves the document as it is.
            if (selectionRanges != null) {
                if (moveInProgress) {
                    Cursor previousCursor = fetchCursor(xmlComp);
                    applyCursor(xmlComp, waitCursor);
                    try {
                        finishMove(xmlComp, operation);
                    }
                    catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    applyCursor(xmlComp, previousCursor);
                }
                else if (operation == MOVE) { // Not MOVE within document.
                    Cursor previousCursor = fetchCursor(xmlComp);
                    applyCursor(xmlComp, waitCursor);
                    try {
                        deleteSource(xmlComp);
                    }
                    catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    applyCursor(xmlComp, previousCursor);
                }
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        finally {
            selectionRanges = null;
            moveInProgress = false;
        }
    }

    /**
     * Moves the current selection to the given position programmatically. It exports the
     * selection, moves the caret there and imports while the export is still pending, so
     * importData takes the move path. On success exportDone runs with MOVE, which deletes the
     * source ranges minus the inserted range. Every failure path calls exportDone with a null
     * transferable, which only resets the state.
     */
    public void moveTo(JXMLComponent comp, BoundaryPoint position) {
        if (comp != null && position != null) {
            Transferable trans = createTransferable(comp);
            if (trans != null) {
                comp.getCaret().move(position);
                if (importData(comp, trans)) {
                    exportDone(comp, trans, MOVE);
                }
                else {
                    exportDone(comp, null, NONE);
                }
            }
            else {
                exportDone(comp, null, NONE);
            }
        }
    }

    /**
     * Uses current selection as replacement range.
     */
    private boolean importAtCaret(JXMLComponent comp, Transferable trans) {
        // With a selection, a Replacement covers every selection range; otherwise an Insertion is
        // made at the dot. The open undoable edit is ended before importing, and the operation
        // starts with UNDO_NONE. Returns false if importTransferable yields nothing.
        if (comp != null) {
            Caret caret = comp.getCaret();
            XMLEditorKit editorKit = comp.getEditorKit();
            if (caret != null && editorKit != null) {
                if (caret.hasSelection()) {
                    BoundaryContainer[] selectionList = caret.getSelectionList();
                    if (selectionList != null) {
                        endUndoGroup(comp);
                        ImportData impData = importTransferable(comp, trans);
                        if (impData != null) {
                            Replacement replacement = new Replacement(editorKit);
                            replacement.setRangeList(selectionList);
                            replacement.setNode(impData.fragment);
                            replacement.setNodeProvider(impData.nodeProvider);
                            replacement.setAdjustWordSeparators(impData.adjustWordSeparators);
                            replacement.setTableComposeType(impData.tableComposeType);
                            replacement.setStartUndoType(EditOperation.UNDO_NONE);
                            replacement.setRecorderByChangeToolkit();
                            replacement.perform();
                            return true;
                        }
                    }
                }
                else if (caret.hasDot()) {
                    BoundaryPoint position = caret.getDot();
                    if (position != null) {
                        endUndoGroup(comp);
                        ImportData impData = importTransferable(comp, trans);
                        if (impData != null) {
                            Insertion insertion = new Insertion(editorKit);
                            insertion.setPosition(position);
                            insertion.setNode(impData.fragment);
                            insertion.setNodeProvider(impData.nodeProvider);
                            insertion.setAdjustWordSeparators(impData.adjustWordSeparators);
                            // Inline formats are applied only when the data was imported as
                            // text/plain; other flavors and a null flavor disable this.
                            insertion.setApplyInlineFormats(isPlainText(impData.flavor));
                            insertion.setTableComposeType(impData.tableComposeType);
                            insertion.setStartUndoType(EditOperation.UNDO_NONE);
                            insertion.setRecorderByChangeToolkit();
                            insertion.perform();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Inserts the dragged content at the dot and leaves the source for finishMove. A dot inside
     * the source ranges returns false, matching the canImport rule.
     */
    private boolean moveToCaret(JXMLComponent comp, Transferable trans) {
        if (comp != null && selectionRanges != null) {
            Caret caret = comp.getCaret();
            XMLEditorKit editorKit = comp.getEditorKit();
            if (caret != null && caret.hasDot() && editorKit != null) {
                BoundaryPoint position = caret.getDot();
                if (!BoundaryContainer.contains(selectionRanges, position)) {
                    endUndoGroup(comp);
                    ImportData data = importTransferable(comp, trans);
                    if (data != null) {
                        // The source ranges travel as a single array element of this list, handed
                        // to the insertion through setBoundaryContainerList.
                        ArrayList targetRanges = new ArrayList();
                        targetRanges.add(selectionRanges);
                        Insertion insertion = new Insertion(editorKit);
                        insertion.setPosition(position);
                        insertion.setNode(data.fragment);
                        insertion.setNodeProvider(data.nodeProvider);
                        insertion.setAdjustWordSeparators(data.adjustWordSeparators);
                        insertion.setApplyInlineFormats(isPlainText(data.flavor));
                        insertion.setTableComposeType(data.tableComposeType);
                        insertion.setCaretUpdate(InsertionCaretUpdate.LAST_EDITABLE);
                        insertion.setPresentationName("Move"); //$NON-NLS-1$
                        // Both undo types are UNDO_NONE; finishMove later either ends the undoable
                        // edit itself (COPY) or runs a Deletion named Move with start type
                        // UNDO_NONE.
                        insertion.setStartUndoType(EditOperation.UNDO_NONE);
                        insertion.setEndUndoType(EditOperation.UNDO_NONE);
                        insertion.setBoundaryContainerList(targetRanges);
                        insertion.setRecorderByChangeToolkit();
                        insertion.perform();
                        // Kept for finishMove, which subtracts it from the source ranges before
                        // deleting.
                        insertedRange = insertion.getNodeRange();

                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Completes a move that moveToCaret started. COPY only ends the undoable edit left open by the
     * insertion. MOVE deletes the original selection except the inserted range, with word
     * separators adjusted. Any other operation changes nothing.
     */
    private void finishMove(JXMLComponent comp, int operation) {
        if (comp != null && selectionRanges != null) {
            if (operation == COPY) {
                comp.getUndoableEditManager().endUndoableEdit();
            }
            else if (operation == MOVE) {
                XMLEditorKit editorKit = comp.getEditorKit();
                if (editorKit != null) {
                    RangeSet set = new RangeSet();
                    set.addAll(selectionRanges);
                    set.sub(insertedRange); // Keep the inserted content out of the deletion.
                    Deletion deletion = new Deletion(editorKit);
                    deletion.setPresentationName("Move"); //$NON-NLS-1$
                    deletion.setStartUndoType(EditOperation.UNDO_NONE);
                    deletion.setRangeList(set.toArray());
                    deletion.setAdjustWordSeparators(true);
                    // Uses the caret update value as given; no named constant is shown for it.
                    deletion.setCaretUpdate(1);
                    deletion.setRecorderByChangeToolkit();
                    deletion.perform();
                }
            }
        }
    }

    /**
     * Used when a MOVE ended outside the move path of this handler. Deletes every exported range
     * with word-separator adjustment and the Deletion's default undo settings.
     */
    private void deleteSource(JXMLComponent comp) {
        if (comp != null && selectionRanges != null) {
            Deletion deletion = new Deletion(comp.getEditorKit());
            deletion.setRangeList(selectionRanges);
            deletion.setAdjustWordSeparators(true);
            deletion.setRecorderByChangeToolkit();
            deletion.perform();
        }
    }

    /**
     * Only DefaultExportHandler.TransferableImpl can carry the extra flavor. Each export gets a
     * fresh id, and the reused exportData remembers it together with whether the selection was
     * inline. Any other transferable clears exportData, which turns off later id matching.
     */
    private void attachTransferInfo(Transferable trans, JXMLComponent comp) {
        if (trans instanceof DefaultExportHandler.TransferableImpl) {
            String documentId = UIDFactory.create();
            if (exportData == null) {
                exportData = new ExportData();
            }
            exportData.documentId = documentId;
            exportData.sameSource = isInlineSelection(selectionRanges, comp);
            DefaultExportHandler.DataFlavorImpl flavor = new DefaultExportHandler.DataFlavorImpl(
                transferInfoMimeType, "EDF Transfer Info", //$NON-NLS-1$
                buildTransferInfo(documentId));
            ((DefaultExportHandler.TransferableImpl) trans).addFlavor(flavor);
        }
        else {
            exportData = null;
        }
    }

    /**
     * True only for a single range of type START_FRAGMENT that lies in content handled by the
     * inline toolkit, and that begins and ends at word boundaries. For example, if the element
     * before the start is a space and the first selected one is not, and the last selected one is
     * not a space while the next is a line break, both tests pass.
     */
    private boolean isInlineSelection(BoundaryContainer[] ranges, JXMLComponent comp) {
        if (ranges != null && ranges.length == 1 && comp != null) {
            XMLEditorKit editorKit = comp.getEditorKit();
            if (editorKit != null) {
                ElementRange range = new ElementRange(editorKit, ranges[0]);
                if (range.getType() == ElementRange.START_FRAGMENT) {
                    Block startBlock = range.getStartBlock(true);
                    BoundaryContainer startFragment = range.getStartFragment(true);
                    BoundaryPoint startPos = startFragment.getStartBoundaryPoint();
                    BoundaryPoint endPos = startFragment.getEndBoundaryPoint();
                    BoundaryContainer elemBefore = startBlock.getEditableElement(startPos, false);
                    BoundaryContainer elemAtStart = startBlock.getEditableElement(startPos, true);
                    BoundaryContainer elemAtEnd = startBlock.getEditableElement(endPos, false);
                    BoundaryContainer elemAfter = startBlock.getEditableElement(endPos, true);
                    InlineToolkit inlineToolkit = editorKit.getInlineToolkit();
                    EditableElementIterator iterator = editorKit.getEditableElementIterator();
                    if (inlineToolkit.contains(startBlock, startFragment,
                        InlineToolkit.CONTENT_HANDLER, false)) {
                        // Start test: either the element before the start is a separator and the
                        // first selected one is not, or the first selected one is a separator and
                        // the next inline element is not.
                        if (needsSpaceBefore(elemBefore, elemAtStart, inlineToolkit)
                            || needsSpaceBefore(elemAtStart, iterator.next(elemAtStart
                                .getEndBoundaryPoint(), EditableElementConfig.INLINE_ONLY),
                                inlineToolkit)) {
                            BoundaryContainer elemBeforeEnd = iterator.previous(elemAtEnd.getStartBoundaryPoint(),
                                EditableElementConfig.INLINE_ONLY);
                            // End test, mirrored: either the last selected element is a separator
                            // and the one before it is not, or the last selected one is not a
                            // separator and the one after it is, or is absent.
                            if (needsSpaceAfter(elemBeforeEnd, elemAtEnd, inlineToolkit)
                                || needsSpaceAfter(elemAtEnd, elemAfter, inlineToolkit)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when the left element is absent, a space, NBSP or line break, and the right element is
     * not a space or NBSP.
     */
    private boolean needsSpaceBefore(BoundaryContainer elemBefore, BoundaryContainer elemAtStart,
        InlineToolkit inlineToolkit) {
        return (elemBefore == null || inlineToolkit.isSpaceOrNBSP(elemBefore) || inlineToolkit
            .isLineBreakElement(elemBefore))
            && !inlineToolkit.isSpaceOrNBSP(elemAtStart);
    }

    /**
     * True when the left element is not a space or NBSP, and the right one is absent, a space,
     * NBSP or line break.
     */
    private boolean needsSpaceAfter(BoundaryContainer elemAtEnd, BoundaryContainer elemAfter,
        InlineToolkit inlineToolkit) {
        return !inlineToolkit.isSpaceOrNBSP(elemAtEnd)
            && (elemAfter == null || inlineToolkit.isSpaceOrNBSP(elemAfter) || inlineToolkit
                .isLineBreakElement(elemAfter));
    }

    /**
     * Produces a single Properties line such as "document-id = <id>", which Properties.load reads
     * back with the spaces around '=' dropped.
     */
    private String buildTransferInfo(String docId) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(documentIdKey);
        buffer.append(" = "); //$NON-NLS-1$
        buffer.append(docId);
        return buffer.toString();
    }

    /**
     * Runs the import handler and turns its result into the ImportData that the edit operations
     * need. The result's document is prepared and its ranges are mapped into the target document
     * before the fragment is cloned. Both the result and the parameter are released in finally
     * blocks, even on early return. Returns null with no handler, no result, or no translated
     * ranges.
     */
    private ImportData importTransferable(JXMLComponent comp, Transferable trans) {
        if (importHandler != null) {
            XMLEditorKit editorKit = comp.getEditorKit();
            PSVIDocumentImplExt targetDocument = comp.getDocument();
            ImportParam param = new ImportParam();
            try {
                param.setComponent(comp);
                param.setTransferable(trans);
                param.setProperties(getTransferProperties2(trans));
                ImportResult result = importHandler.importData(param);
                if (result != null) {
                    try {
                        ImportData data = new ImportData();
                        data.flavor = result.getDataFlavor();
                        comp.getStyledDocument().emptyCache(result.getDocument());
                        result.prepare();
                        BoundaryContainer[] ranges = translateRanges(result.getDocument(),
                            targetDocument, result.getRanges());
                        if (ranges != null && ranges.length > 0) {
                            data.fragment = extractFragment(ranges);
                            data.nodeProvider = new ImportNodeProvider(editorKit, ranges);
                            // Word separators are adjusted only when the transfer carries the id
                            // of this handler's last export and that export was inline.
                            data.adjustWordSeparators = isSameDocumentMove(trans, editorKit);
                            data.tableComposeType = getTableComposeType(ranges, editorKit);
                            return data;
                        }
                    }
                    finally {
                        result.release();
                    }
                }
            }
            finally {
                param.release();
            }
        }
        return null;
    }

    /**
     * Copies the source root into the target document and maps each range onto the copy. The
     * namespace is changed with both roots' namespace URIs, and the node is deep-imported.
     * importNode does not insert the copy into the target tree. Each boundary point is turned into
     * a path from the source root and replayed on the copy, which relies on the copy having the
     * same structure. Null entries stay null; empty or missing input yields null.
     */
    private BoundaryContainer[] translateRanges(Document sourceDoc, Document targetDoc,
        BoundaryContainer[] input) {
        if (sourceDoc != null && targetDoc != null && input != null) {
            Node sdoc = sourceDoc.getDocumentElement();
            String sns = sdoc.getNamespaceURI();
            Node temp = DOMToolkit.changeNamespace(sdoc, targetDoc.getDocumentElement()
                .getNamespaceURI(), sns, true);
            Node doc = targetDoc.importNode(temp, true);
            int l = input.length;
            if (l > 0) {
                BoundaryContainer[] output = new BoundaryContainer[l];
                TreePath path = new TreePath();
                for (int i = 0; i < l; i++) {
                    BoundaryContainer range = input[i];
                    if (range != null) {
                        output[i] = new BoundaryContainer();
                        path.setPath(sdoc, range.getStartBoundaryPoint());
                        output[i].setStartBoundaryPoint(path.getBoundaryPoint(doc));
                        path.setPath(sdoc, range.getEndBoundaryPoint());
                        output[i].setEndBoundaryPoint(path.getBoundaryPoint(doc));
                    }
                }
                return output;
            }
        }
        return null;
    }

    /**
     * Clones the contents of every translated range into one DocumentFragment, leaving the
     * imported copy unchanged.
     */
    private DocumentFragment extractFragment(BoundaryContainer[] ranges) {
        RangeExtractor extractor = new RangeExtractor();
        extractor.setFragmentOnly(true);
        return extractor.cloneContents(ranges);
    }

    /**
     * Despite its name, any import whose transfer info matches the last export's id qualifies,
     * including a paste. Returns false when there was no export id, the inline toolkit disables
     * separator adjustment, or the ids differ.
     */
    private boolean isSameDocumentMove(Transferable trans, XMLEditorKit editorKit) {
        if (trans != null && exportData != null) {
            if (editorKit.getInlineToolkit().getAdjustWordSeparators()) {
                Properties props = readTransferInfo(trans);
                if (props != null) {
                    String docId = props.getProperty(documentIdKey);
                    if (docId != null && docId.equals(exportData.documentId)) {
                        return exportData.sameSource;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads only the first flavor with the transfer-info MIME type. Non-String data ends the
     * search with null. Any failure while reading or parsing is rethrown as a RuntimeException,
     * which ends the whole import in importData's catch.
     */
    private Properties readTransferInfo(Transferable trans) {
        if (trans != null) {
            DataFlavor[] flavors = trans.getTransferDataFlavors();
            for (int i = 0; i < flavors.length; i++) {
                DataFlavor testFlavor = flavors[i];
                if (testFlavor.isMimeTypeEqual(transferInfoMimeType)) {
                    try {
                        Object data = trans.getTransferData(testFlavor);
                        if (data instanceof String) {
                            Properties props = new Properties();
                            String strData = (String) data;
                            props.load(new ByteArrayInputStream(strData.getBytes("UTF-8"))); //$NON-NLS-1$
                            return props;
                        }
                    }
                    catch (Throwable ex) {
                        throw new RuntimeException(ex);
                    }
                    break;
                }
            }
        }
        return null;
    }

    /**
     * COMPOSE_INSERT as soon as any range directly spans a table row; otherwise, including a null
     * array, COMPOSE_OVERWRITE.
     */
    private int getTableComposeType(BoundaryContainer[] ranges, XMLEditorKit editorKit) {
        if (ranges != null) {
            TableToolkit tableToolkit = editorKit.getTableToolkit();
            for (int i = 0; i < ranges.length; i++) {
                BoundaryContainer range = ranges[i];
                if (containsTableRow(range, tableToolkit)) {
                    return TableToolkit.COMPOSE_INSERT;
                }
            }
        }
        return TableToolkit.COMPOSE_OVERWRITE;
    }

    /**
     * Only non-collapsed ranges accepted by RangeToolkit.isFragment are examined. The siblings
     * from the first node after the start up to the first node before the end are walked, and only
     * when compareSiblings orders them non-negatively. For example, a range spanning two sibling
     * rows finds the first row and returns true.
     */
    private boolean containsTableRow(BoundaryContainer range, TableToolkit tableToolkit) {
        if (RangeToolkit.isFragment(range) && !range.getCollapsed()) {
            Node nextSibling = range.getFirstNodeAfterStart();
            Node lastSibling = range.getFirstNodeBeforeEnd();
            if (DOMToolkit.compareSiblings(lastSibling, nextSibling) >= 0) {
                while (nextSibling != null) {
                    if (tableToolkit.hasTableRowName(nextSibling)) {
                        return true;
                    }
                    if (nextSibling == lastSibling) {
                        break;
                    }
                    nextSibling = nextSibling.getNextSibling();
                }
            }
        }
        return false;
    }

    /**
     * Only an AttributedTransferable supplies properties; for any other transferable the import
     * parameter gets null.
     */
    private Map getTransferProperties2(Transferable trans) {
        if (trans instanceof AttributedTransferable) {
            return ((AttributedTransferable) trans).getTransferProperties();
        }
        return null;
    }

    /**
     * Exceptions are printed and swallowed so cursor handling never interrupts a transfer. A null
     * cursor makes the component use its parent's cursor, as in AWT.
     */
    private void applyCursor(JXMLComponent comp, Cursor cursor) {
        try {
            if (comp != null) {
                comp.setCursor(cursor);
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when there is no component or reading the cursor fails; restoring that null
     * then falls back to the parent's cursor.
     */
    private Cursor fetchCursor(JXMLComponent comp) {
        try {
            if (comp == null) {
                return null;
            }
            return comp.getCursor();
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Skips components without an undoable edit manager.
     */
    private void endUndoGroup(JXMLComponent comp) {
        if (comp != null) {
            UndoableEditManager uman = comp.getUndoableEditManager();
            if (uman != null) {
                uman.endUndoableEdit();
            }
        }
    }

    /**
     * Case-insensitive match on primary type "text" and subtype "plain"; parameters such as
     * charset are ignored.
     */
    private boolean isPlainText(DataFlavor dataFlavor) {
        String primaryType;
        String subType;
        if (dataFlavor != null) {
            primaryType = dataFlavor.getPrimaryType();
            subType = dataFlavor.getSubType();
            return primaryType != null && subType != null
                && primaryType.equalsIgnoreCase("text") && subType.equalsIgnoreCase("plain"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return false;
    }


    //-------------------------------------------------------------------------------------
    // INNER CLASSES
    //-------------------------------------------------------------------------------------


    static final class ImportData {

        /**
         * Flavor the data was imported with.
         */
        DataFlavor flavor;

        /**
         * Cloned contents of the translated ranges, used as the node to insert or replace with.
         */
        DocumentFragment fragment;

        /**
         * Supplies list and table wrapper elements taken from around the imported ranges.
         */
        NodeProvider nodeProvider;

        /**
         * Result of isSameDocumentMove, passed to the insertion or replacement.
         */
        boolean adjustWordSeparators;

        /**
         * COMPOSE_INSERT or COMPOSE_OVERWRITE from getTableComposeType.
         */
        int tableComposeType;

    }

    /**
     * Generates ids as the hex of the lock's hash code, the hex of the current millisecond, and
     * the hex of a sequence value, joined without padding. All state is static and changed only
     * while holding the lock.
     */
    final static class UIDFactory {

        /**
         * Guards every access to the static counters; its hash code is also the first part of each
         * id.
         */
        private final static Object lock = new Object();

        /** Milliseconds since 1970 */
        private static long lastTimeMillis;

        /** Random start value, incremented per ID within the same millisecond. */
        private static int sequence;

        /** From Integer.MIN_VALUE to Integer.MAX_VALUE. */
        private static int counter;

        static {
            lastTimeMillis = System.currentTimeMillis();
            // Seeded from a new object's hash code, so the starting sequence varies from run to
            // run.
            sequence = new Random(new Object().hashCode()).nextInt();
            counter = Integer.MIN_VALUE;
        }


        /**
         * Creates an ID from the lock's hash code, the time and a sequence number.
         *
         * @return a unused ID
         */
        public static String create() {
            // Holding the lock makes the advance step and the read of both fields one atomic step
            // across threads.
            synchronized (lock) {
                advance();
                // Initial capacity only; the hex parts are not padded, so the length varies.
                StringBuffer sbuf = new StringBuffer(24);
                sbuf.append(Integer.toHexString(lock.hashCode()));
                sbuf.append(Long.toHexString(lastTimeMillis));
                sbuf.append(Integer.toHexString(sequence));
                return sbuf.toString();
            }
        }

        /**
         * A new millisecond, even an earlier one, resets the sequence. Within the same
         * millisecond, sequence and counter both step by one. The counter allows 2^32 - 1 steps
         * from MIN_VALUE to MAX_VALUE; after that it sleeps until the clock moves on. For example,
         * three calls in one millisecond give sequence s+1, s+2 and s+3.
         */
        private static void advance() {
            long temp = System.currentTimeMillis();
            if (temp != lastTimeMillis) {
                resetForTime(temp);
            }
            else if (counter < Integer.MAX_VALUE) {
                // int overflow simply wraps, and toHexString prints the wrapped value in its
                // unsigned form.
                sequence++;
                counter++;
            }
            else {
                while (true) {
                    try {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException ex) {}
                    long settled = System.currentTimeMillis();
                    if (settled != lastTimeMillis) {
                        resetForTime(settled);
                        break;
                    }
                }
            }
        }

        /**
         * Each new millisecond gets a new random starting sequence and a full counter range.
         */
        private static void resetForTime(long time) {
            lastTimeMillis = time;
            counter = Integer.MIN_VALUE;
            sequence = new Random(new Object().hashCode()).nextInt();
        }

    }

    /**
     * Remembers the last export: its generated id and whether its selection was a single inline
     * range bounded by word separators.
     */
    final static class ExportData {

        String documentId;

        boolean sameSource;

    }


    /**
     * Finds the nearest list, table and table-row ancestors of the imported ranges and returns
     * shallow clones of them, that is the element with its attributes but no children. The walk
     * goes from each range's common ancestor up to the root, and for each kind the first node
     * found wins, so the first non-null range dominates. List items and cells are never supplied.
     * For example, a range inside a row records that row, and the enclosing element whose name the
     * toolkit accepts as a table.
     */
    static final class ImportNodeProvider implements NodeProvider {

        private Node listNode;

        private Node tableNode;

        private Node tableRowNode;


        public ImportNodeProvider(XMLEditorKit editorKit, Range[] ranges) {

            ListToolkit listToolkit = editorKit.getListToolkit();
            TableToolkit tableToolkit = editorKit.getTableToolkit();

            for (int i = 0; i < ranges.length; i++) {
                Range range = ranges[i];
                if (range != null) {
                    Node container = range.getCommonAncestorContainer();
                    while (container != null) {
                        if (listToolkit.hasListName(container) && listNode == null) {
                            listNode = container;
                        }
                        if (tableToolkit.hasTableName(container) && tableNode == null) {
                            tableNode = container;
                        }
                        if (tableToolkit.hasTableRowName(container) && tableRowNode == null) {
                            tableRowNode = container;
                        }
                        container = container.getParentNode();
                    }
                }
            }
        }

        @Override
        public Node createListForNode(Node refChild) {
            return listNode != null ? listNode.cloneNode(false) : null;
        }

        @Override
        public Node createListItemForNode(Node refChild) {
            return null;
        }

        @Override
        public Node createTableForNode(Node refChild) {
            return tableNode != null ? tableNode.cloneNode(false) : null;
        }

        @Override
        public Node createTableRowForNode(Node refChild) {
            return tableRowNode != null ? tableRowNode.cloneNode(false) : null;
        }

        @Override
        public Node createTableCellForNode(Node refChild) {
            return null;
        }

    }

}
