package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.changes.Recorder;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.rootblock.RootBlockToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.SequenceManager;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;

import java.util.List;

/**
 * An EditOperation is one edit of the document of an editor kit. Subclasses do the work in
 * performEditOperation, which changes the DOM directly; the document records every DOM change as
 * an undoable edit. perform() runs the operation as a user edit: it marks the undo boundaries
 * around it (so the edit is one undo step, or joins the step of the previous edit of the same
 * kind), names the undo step and moves the caret afterwards through the operation's CaretUpdate.
 * <p>
 * Operations hand a shared context to the sub-operations they run: the boundary container list
 * (boundary points, ranges and nested lists that every DOM change adjusts so they stay valid;
 * "update list" is another name of the same list), the read-only
 * handling and the change recorder (with an enabled recorder, edits are marked as tracked changes
 * instead of being applied plainly).
 */
public abstract class EditOperation {

  /**
   * Undo boundary type: no boundary is set; the edit joins the open undo step (start) or leaves
   * its step open for the next edit (end).
   */
  public static final int UNDO_NONE = 0;

  /**
   * Undo boundary type: the edit joins the open undo step if that step belongs to the same undo
   * auto mode id (consecutive typing), and leaves the step open at its end.
   */
  public static final int UNDO_AUTO = 1;

  /** Undo boundary type: the edit always starts (or ends) an undo step of its own. */
  public static final int UNDO_BOUNDARY = 2;

  private XMLEditorKit editorKit;

  private String presentationName;
  private String defaultPresentationName;
  private String undoPresentationName;
  private String redoPresentationName;

  private boolean ignoreReadOnly;
  private boolean ignoreCase = true;

  private List boundaryContainerList;

  private Recorder recorder;

  private CaretUpdate caretUpdate;

  private int startUndoType = UNDO_BOUNDARY;
  private int endUndoType = UNDO_BOUNDARY;
  private Object undoAutoModeId;

  private EditOperation source;

  public EditOperation() {
    this(null);
  }

  public EditOperation(XMLEditorKit editorKit) {
    this(editorKit, null);
  }

  /**
   * @param editorKit the kit whose document is edited
   * @param defaultPresentationName the name of the undo step when no other name is set
   */
  public EditOperation(XMLEditorKit editorKit, String defaultPresentationName) {
    this.defaultPresentationName = defaultPresentationName;
    setEditorKit(editorKit);
  }

  // ---------------------------------------------------------------------------
  // Work
  // ---------------------------------------------------------------------------

  /**
   * Does the edit. Sub-operations are run through this method, so they become part of the edit
   * that runs them.
   */
  public abstract void performEditOperation();

  /**
   * Does the edit; the same as performEditOperation.
   */
  public void apply() {
    performEditOperation();
  }

  /**
   * Runs the operation as a user edit: undo boundaries and names, the edit, the caret update.
   */
  public void perform() {
    XMLEditorKit kit = getEditorKit();
    UndoableEditManager undoManager = kit != null ? kit.getUndoableEditManager() : null;
    CaretUpdate update = getCaretUpdateObject();
    startUndo(undoManager);
    boolean done = false;
    try {
      if (update != null) {
        update.prepareCaretUpdate(this);
      }
      // The edit is one working sequence of the document: the view lays out once at its end, so
      // the caret and the element lists that follow it do not change while the edit runs.
      SequenceManager sequenceManager = kit != null && kit.getDocument() != null ? kit.getDocument().getSequenceManager() : null;
      if (sequenceManager != null) {
        sequenceManager.beginSequence(this);
      }
      try {
        performEditOperation();
      }
      finally {
        if (sequenceManager != null) {
          sequenceManager.endSequence(this);
        }
      }
      done = true;
    }
    finally {
      try {
        if (done && update != null && getCaret() != null) {
          update.performCaretUpdate(this);
        }
      }
      finally {
        endUndo(undoManager);
      }
    }
  }

  /**
   * Closes the open undo step, so the next edit starts a new one.
   */
  public void performStartUndoPoint() {
    UndoableEditManager undoManager = getUndoableEditManager();
    if (undoManager != null) {
      undoManager.endUndoableEdit();
    }
  }

  /**
   * Closes the open undo step, so that the edit run before stays a step of its own.
   */
  public void performEndUndoPoint() {
    performStartUndoPoint();
  }

  private void startUndo(UndoableEditManager undoManager) {
    if (undoManager == null) {
      return;
    }
    switch (startUndoType) {
      case UNDO_BOUNDARY:
        undoManager.endUndoableEdit();
        break;
      case UNDO_AUTO:
        if (undoAutoModeId == null || undoAutoModeId != undoManager.getAutoModeId()) {
          undoManager.endUndoableEdit();
        }
        break;
      default:
        break;
    }
    if (startUndoType == UNDO_AUTO) {
      undoManager.setAutoModeId(undoAutoModeId);
    }
    else if (startUndoType == UNDO_BOUNDARY) {
      undoManager.setAutoModeId(null);
    }
    String name = getPresentationName();
    if (name != null) {
      undoManager.setPresentationName(name);
    }
    if (undoPresentationName != null) {
      undoManager.setUndoPresentationName(undoPresentationName);
    }
    if (redoPresentationName != null) {
      undoManager.setRedoPresentationName(redoPresentationName);
    }
  }

  private void endUndo(UndoableEditManager undoManager) {
    if (undoManager != null && endUndoType == UNDO_BOUNDARY) {
      undoManager.endUndoableEdit();
    }
  }

  /**
   * Returns the caret update used when none is set: in this class one that keeps dot and
   * selection at their places in the content.
   */
  protected CaretUpdate createDefaultCaretUpdate() {
    return new CaretContextInfo();
  }

  /**
   * Returns the caret update set, or else the default one, which is kept from then on.
   */
  private CaretUpdate getCaretUpdateObject() {
    if (caretUpdate == null) {
      caretUpdate = createDefaultCaretUpdate();
    }
    return caretUpdate;
  }

  // ---------------------------------------------------------------------------
  // Properties
  // ---------------------------------------------------------------------------

  public void setEditorKit(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  public XMLEditorKit getEditorKit() {
    return editorKit;
  }

  /**
   * Sets the caret update that moves the caret after perform().
   */
  public void setCaretUpdate(CaretUpdate caretUpdate) {
    this.caretUpdate = caretUpdate;
  }

  /**
   * Sets the type of the caret context update (see CaretContextInfo) on the caret update of this
   * operation, which is the default one if none is set. Subclasses with another kind of caret
   * update override this method.
   */
  public void setCaretUpdate(int caretUpdateType) {
    CaretUpdate update = getCaretUpdateObject();
    if (update instanceof CaretContextInfo) {
      ((CaretContextInfo) update).setCaretUpdate(caretUpdateType);
    }
  }

  public void setPresentationName(String presentationName) {
    this.presentationName = presentationName;
  }

  /**
   * Returns the name of the undo step: the name set, or else the default name.
   */
  public String getPresentationName() {
    return presentationName != null ? presentationName : defaultPresentationName;
  }

  public void setDefaultPresentationName(String defaultPresentationName) {
    this.defaultPresentationName = defaultPresentationName;
  }

  public String getDefaultPresentationName() {
    return defaultPresentationName;
  }

  public void setUndoPresentationName(String undoPresentationName) {
    this.undoPresentationName = undoPresentationName;
  }

  public String getUndoPresentationName() {
    return undoPresentationName;
  }

  public void setRedoPresentationName(String redoPresentationName) {
    this.redoPresentationName = redoPresentationName;
  }

  public String getRedoPresentationName() {
    return redoPresentationName;
  }

  public void setIgnoreReadOnly(boolean ignoreReadOnly) {
    this.ignoreReadOnly = ignoreReadOnly;
  }

  /**
   * Returns true if read-only (non-editable) content may be changed by this operation.
   */
  public boolean getIgnoreReadOnly() {
    return ignoreReadOnly;
  }

  public void setIgnoreCase(boolean ignoreCase) {
    this.ignoreCase = ignoreCase;
  }

  /**
   * Returns true if node names are compared ignoring case.
   */
  public boolean isIgnoreCase() {
    return ignoreCase;
  }

  /**
   * Sets the list of boundary points, ranges and nested lists kept valid while the DOM changes.
   */
  public void setBoundaryContainerList(List boundaryContainerList) {
    this.boundaryContainerList = boundaryContainerList;
  }

  public List getBoundaryContainerList() {
    return boundaryContainerList;
  }

  /**
   * Sets the list of boundary points and ranges the operation keeps valid for its caller; the
   * same list as the boundary container list.
   */
  public void setUpdateList(List updateList) {
    setBoundaryContainerList(updateList);
  }

  /**
   * Returns the boundary container list.
   */
  public List getUpdateList() {
    return getBoundaryContainerList();
  }

  public void setRecorder(Recorder recorder) {
    this.recorder = recorder;
  }

  public Recorder getRecorder() {
    return recorder;
  }

  /**
   * Uses the change recorder of the kit's change toolkit, so the edit is tracked while change
   * tracking is on.
   */
  public void setRecorderByChangeToolkit() {
    XMLEditorKit kit = getEditorKit();
    if (kit != null) {
      setRecorder(kit.getChangeToolkit().getRecorder());
    }
  }

  /**
   * Returns the recorder if it records, otherwise null.
   */
  protected Recorder determineRecorder() {
    if (recorder != null && recorder.isEnabled()) {
      return recorder;
    }
    return null;
  }

  public void setStartUndoType(int startUndoType) {
    this.startUndoType = startUndoType;
  }

  public int getStartUndoType() {
    return startUndoType;
  }

  public void setEndUndoType(int endUndoType) {
    this.endUndoType = endUndoType;
  }

  public int getEndUndoType() {
    return endUndoType;
  }

  /**
   * Sets the owner of the undo step this edit joins with UNDO_AUTO: edits with the same id are
   * merged into one step.
   */
  public void setUndoAutoModeId(Object undoAutoModeId) {
    this.undoAutoModeId = undoAutoModeId;
  }

  public Object getUndoAutoModeId() {
    return undoAutoModeId;
  }

  // ---------------------------------------------------------------------------
  // Edit context
  // ---------------------------------------------------------------------------

  /**
   * Returns this operation as the context its sub-operations share.
   */
  public EditOperation getEditContext() {
    return this;
  }

  /**
   * Takes the boundary container list, update list, read-only handling and recorder of the given
   * operation, so this operation works within that operation's edit.
   */
  public void setEditContext(EditOperation context) {
    if (context != null) {
      setBoundaryContainerList(context.getBoundaryContainerList());
      setIgnoreReadOnly(context.getIgnoreReadOnly());
      setRecorder(context.getRecorder());
    }
  }

  /**
   * Sets the operation on whose behalf this one runs.
   */
  public void setSource(EditOperation source) {
    this.source = source;
  }

  /**
   * Returns the operation on whose behalf this one runs: the source set, or this operation.
   */
  public EditOperation getSource() {
    return source != null ? source : this;
  }

  // ---------------------------------------------------------------------------
  // Access to the kit
  // ---------------------------------------------------------------------------

  public Caret getCaret() {
    return editorKit != null ? editorKit.getCaret() : null;
  }

  public PSVIDocumentImplExt getDocument() {
    return editorKit != null ? editorKit.getDocument() : null;
  }

  protected UndoableEditManager getUndoableEditManager() {
    return editorKit != null ? editorKit.getUndoableEditManager() : null;
  }

  public BlockToolkit getBlockToolkit() {
    return editorKit != null ? editorKit.getBlockToolkit() : null;
  }

  public InlineToolkit getInlineToolkit() {
    return editorKit != null ? editorKit.getInlineToolkit() : null;
  }

  public ListToolkit getListToolkit() {
    return editorKit != null ? editorKit.getListToolkit() : null;
  }

  public TableToolkit getTableToolkit() {
    return editorKit != null ? editorKit.getTableToolkit() : null;
  }

  public ChangeToolkit getChangeToolkit() {
    return editorKit != null ? editorKit.getChangeToolkit() : null;
  }

  public RootBlockToolkit getRootBlockToolkit() {
    return editorKit != null ? editorKit.getRootBlockToolkit() : null;
  }
}
