package com.dallator.edf.format;

import com.dallator.edf.BaseToolkit;
import com.dallator.edf.EditInputHandler;
import com.dallator.edf.InputHandler;
import com.dallator.edf.JXMLComponent;
import com.dallator.edf.MouseAction;
import com.dallator.edf.XMLAction;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ActionObserver;
import com.dallator.edf.action.ActionPerformedEvent;
import com.dallator.edf.action.BooleanPropertyAction;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.inline.InlineContextAdjuster;
import com.dallator.edf.inline.InlinePostFormatter;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.resources.EDFAnchor;
import com.dallator.util.ResourceToolkit;
import com.dallator.util.swing.SwingToolkit;
import com.dallator.xml.core.model.dom.undo.DocumentStateEvent;
import com.dallator.xml.core.model.dom.undo.DocumentStateListener;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.Action;

import org.w3c.dom.ranges.Range;

/**
 * Implements the toolkit providing the functionality of the format painter,
 * controlling its state per document and component.
 */
public final class FormatToolkit extends BaseToolkit {

  /** A mnemonic for paint mode modifications. */
  public static final String PAINT_MODE_PROPERTY_NAME = "paintMode";

  /** The cursor used by the format painter. */
  private static final Cursor paintCursor = loadCursor("formatPainter.png", 1, 14, "formatPainterCursor");

  /** Selected formats stored as a transferable object. */
  private FormatTransferable formatTransferable;

  // (paint mode)

  /**
   * Indicates whether the format painter is active or not. In paint mode, the
   * copied formats are pasted by a mouse action. After any operation other
   * than the allowed operations, paint mode is reset and this value is set to
   * {@code false}.
   */
  boolean paintMode;

  // (references used by format painter)

  /** The editor kit's edit input handler. */
  private EditInputHandler editInputHandler;

  /** The editor kit's undoable edit manager. */
  private UndoableEditManager undoableEditManager;

  /**
   * Listens to document state changes and triggers a reset of the format
   * painter paint mode.
   *
   * @see FormatToolkit#autoDisablePaintMode()
   */
  private DocumentStateListenerImpl documentStateListener;

  /** The editor kit. */
  private XMLEditorKit editorKit;

  /**
   * Listens to document changes (when the document of the editor kit changes)
   * and triggers a reset of the format painter paint mode.
   *
   * @see FormatToolkit#autoDisablePaintMode()
   */
  private DocumentListener documentListener;

  /**
   * Listens to action performed events and triggers a reset of the format
   * painter paint mode.
   *
   * @see FormatToolkit#autoDisablePaintMode()
   */
  private ActionObserverImpl actionObserver;

  /** The component that hosts the document view. */
  private JXMLComponent component;

  /** Listens to escape key events to reset the format painter paint mode. */
  private EscapeKeyListener escapeKeyListener;

  /**
   * Tells whether a paste format operation is running, during which the paint
   * mode is not automatically disabled.
   *
   * @see FormatToolkit#autoDisablePaintMode()
   */
  boolean isPasting;

  /**
   * Creates a new format toolkit.
   *
   * @param editorKit
   *          An editor kit to be managed by the format toolkit.
   */
  public FormatToolkit(XMLEditorKit editorKit) {
    super(editorKit);
  }

  /**
   * Enables or disables the paint mode of the format painter. When enabled, a
   * copyFormat operation is executed first.
   *
   * @param newPaintMode
   *          {@code true} to activate the format painter, {@code false} to
   *          deactivate.
   */
  public void setPaintMode(boolean newPaintMode) {
    // Same-value calls return early, so listeners are never installed twice and no property change
    // is fired when nothing changed.
    if (newPaintMode != paintMode) {
      // The old value is kept so the property change event below reports the actual transition.
      boolean oldpaintMode = paintMode;
      // The field is set before listeners run, so any callback fired during copy or install
      // already sees the new mode.
      paintMode = newPaintMode;

      if (newPaintMode) {
        // Copying comes first because installPaintListeners only installs when formatTransferable
        // is non-null; an empty selection leaves paint mode on with no listeners installed.
        copyFormat();
        installPaintListeners();
      } else {
        // Listeners are removed on every switch-off, including auto-disable from a listener
        // callback, so no stale cursor or mouse action remains.
        uninstallPaintListeners();
      }
      // Fired last, so observers such as FormatPainterAction see the listeners already in their
      // final state.
      firePropertyChange(PAINT_MODE_PROPERTY_NAME, oldpaintMode, newPaintMode);
    }
  }

  /**
   * Indicates whether the paint mode of the format painter is active or not.
   *
   * @return {@code true} if the paint mode is active, otherwise {@code false}.
   */
  public final boolean getPaintMode() {
    return paintMode;
  }

  /**
   * Installs listeners required when the format painter is active (i.e. the
   * {@link #paintMode} field is {@code true}).
   *
   * @see #uninstallPaintListeners();
   */
  private void installPaintListeners() {
    InputHandler inputHandler = getComponentInputHandler();
    // The editInputHandler null check keeps a second install from overwriting references that
    // uninstall needs to detach the first set of listeners.
    if (inputHandler instanceof EditInputHandler && (editInputHandler == null) && (formatTransferable != null)) {
      // Install temporary edit input handler.
      editInputHandler = (EditInputHandler)inputHandler;
      // While painting, the painter cursor replaces the default cursor; uninstall resets it to
      // null.
      editInputHandler.setOverwriteDefaultCursor(paintCursor);
      // A mouse click now pastes the copied formats instead of doing the normal mouse action.
      editInputHandler.setMouseAction(new PasteFormatMouseAction());

      // Install document state listener.
      UndoableEditManager editManager = getEditManager();
      if (editManager != null) {
        // The manager the listener was added to is stored, so removal uses that one even if the
        // kit's manager later changes.
        undoableEditManager = editManager;

        documentStateListener = new DocumentStateListenerImpl();
        // Any document state change, such as an edit or an undo, ends paint mode unless a paste is
        // running.
        editManager.addDocumentStateListener(documentStateListener);
      }

      // Watch document's life-time.
      XMLEditorKit editorKit = getEditorKit();
      if (editorKit != null) {
        // The kit is stored in a separate field from the base toolkit's kit, so uninstall detaches
        // from the exact instance used here.
        this.editorKit = editorKit;

        documentListener = new DocumentListener();
        // Replacing the kit's document ends paint mode, because the copied formats and listeners
        // belong to the old document.
        editorKit.addPropertyChangeListener("document", documentListener);

        // Listen to all actions and auto-disable the paint mode
        // if it's not one of the allowed actions.
        actionObserver = new ActionObserverImpl();
        editorKit.addActionObserver(actionObserver);
      }

      // Install Escape key listener.
      JXMLComponent component = getComponent();
      if (component != null) {
        // The component is stored so the key listener can be removed from that same component.
        this.component = component;

        escapeKeyListener = new EscapeKeyListener();
        component.addKeyListener(escapeKeyListener);
      }
    }
  }

  /**
   * Uninstalls listeners installed by {@link #installPaintListeners()}.
   *
   * @see #installPaintListeners();
   */
  private void uninstallPaintListeners() {
    // Each block checks its own references, so a partial install (for example, no edit manager)
    // still uninstalls cleanly.
    if (editInputHandler != null) {
      editInputHandler.setOverwriteDefaultCursor(null);
      editInputHandler.setMouseAction(null);
      editInputHandler = null;
    }

    // Both references are cleared together so a later install starts from a clean state.
    if ((undoableEditManager != null) && (documentStateListener != null)) {
      undoableEditManager.removeDocumentStateListener(documentStateListener);
      undoableEditManager = null;
      documentStateListener = null;
    }

    // The kit field is cleared only after both of its listeners are removed.
    if (editorKit != null) {
      if (actionObserver != null) {
        editorKit.removeActionObserver(actionObserver);
        actionObserver = null;
      }

      if (documentListener != null) {
        editorKit.removePropertyChangeListener("document", documentListener);
        documentListener = null;
      }

      editorKit = null;
    }

    if ((component != null) && (escapeKeyListener != null)) {
      component.removeKeyListener(escapeKeyListener);
      component = null;
      escapeKeyListener = null;
    }
  }

  /**
   * Automatically disables the format painter's paint mode, except during a
   * pasteFormat operation.
   */
  final void autoDisablePaintMode() {
    // The paste itself changes the document and performs actions, which would otherwise switch
    // paint mode off in the middle of painting.
    if (!isPasting) {
      setPaintMode(false);
    }
  }

  /**
   * Checks, whether an arbitrary action is allowed during active paint mode or
   * not.
   *
   * @param action
   *          The action to be checked.
   *
   * @return {@code true} if the action is allowed, otherwise {@code false}.
   */
  final boolean isAllowedAction(Action action) {
    boolean allowed;

    // The painter's own toggle action is allowed, so the action itself decides the mode instead of
    // the observer resetting it first.
    allowed = action instanceof FormatPainterAction;
    // View-only actions (zoom, text size, show markers and grids) don't change content, so they
    // keep paint mode active.
    allowed |= action instanceof XMLEditorKit.ZoomAction;
    allowed |= action instanceof XMLEditorKit.SetZoomAction;
    allowed |= action instanceof XMLEditorKit.IncreaseZoomAction;
    allowed |= action instanceof XMLEditorKit.DecreaseZoomAction;
    allowed |= action instanceof XMLEditorKit.ZoomModeAction;
    allowed |= action instanceof XMLEditorKit.SetZoomModeAction;
    allowed |= action instanceof XMLEditorKit.SetZoomAction;
    allowed |= action instanceof XMLEditorKit.TextSizeAction;
    allowed |= action instanceof XMLEditorKit.SetTextSizeAction;
    allowed |= action instanceof XMLEditorKit.IncreaseTextSizeAction;
    allowed |= action instanceof XMLEditorKit.DecreaseTextSizeAction;
    allowed |= action instanceof XMLEditorKit.ToggleShowMarkersAction;
    allowed |= action instanceof XMLEditorKit.ToggleShowContainerGridAction;
    allowed |= action instanceof XMLEditorKit.ToggleShowTableGridAction;

    return allowed;
  }

  /**
   * Copies the formats (inline, paragraph and list formats) of the current
   * selection into the toolkit's format transferable.<br>
   * Only allowed when the component is enabled.
   */
  public void copyFormat() {
    JXMLComponent component = this.getComponent();
    // A disabled component copies nothing and leaves the previously copied formats in place.
    if ((component != null) && component.isEnabled()) {
      FormatTransferable transferable = this.createFormatTransferable();
      this.setFormatTransferable(transferable);
    }
  }

  /**
   * Creates a new transferable and collects the formats.
   *
   * @return A new format transferable containing the formats of the current
   *         selection, or {@code null} if no format was collected.
   */
  private FormatTransferable createFormatTransferable() {
    FormatTransferable transferable = new FormatTransferable();

    // Inline formats are always collected; block and list formats only when the selection spans
    // more than one fragment of a single paragraph.
    this.collectInlineFormats(transferable);

    boolean singleParagraphSelection = this.isSingleParagraphInlineSelection();
    if (!singleParagraphSelection) {
      this.collectBlockFormats(transferable);
      this.collectListFormats(transferable);
    }

    // An empty transferable becomes null, so paint mode and pasting are not set up when there is
    // nothing to apply.
    return transferable.hasContent() ? transferable : null;
  }

  /**
   * Collects inline formats of the current selection and stores them into the
   * given transferable. Formats whose value text yields no format are skipped.
   *
   * @param transferable
   *          The transferable to store the inline formats in.
   */
  private void collectInlineFormats(FormatTransferable transferable) {
    InlinePostFormatter postFormatter = this.getEditorKit().getInlineToolkit().getInlinePostFormatter();
    // Skips the loop entirely when no format list holds content.
    if (postFormatter.hasAnyFormatListContent()) {
      int formatListCount = postFormatter.getFormatListCount();
      for (int index = 0; index < formatListCount; index++) {
        FormatList formatList = postFormatter.getFormatList(index);
        int formatCount = formatList.getFormatCount();
        for (int formatIndex = 0; formatIndex < formatCount; formatIndex++) {
          Format format = formatList.getFormat(formatIndex);
          // The format is rebuilt from its current value text to get a separate instance; a null
          // result means the value gives no format and it is skipped.
          Format replica = format.getFormat(format.getValueText());
          if (replica != null) {
            transferable.addInlineFormat(replica);
          }
        }
      }
    }
  }

  /**
   * Indicates whether the current inline selection is restricted to one
   * paragraph or not by looking at the current selection.<br>
   * Example:<br>
   * "<i>A</i> paragraph with <i>a few</i> <i>style changes</i>" - The complete
   * paragraph taken as one selection is theoretically a selection of multiple
   * "block fragment lists", one for each style change.
   *
   * @return {@code true} if the selection is a single non-collapsed fragment
   *         within a single block, {@code false} otherwise, or if the
   *         selection is no inline selection.
   */
  public boolean isSingleParagraphInlineSelection() {
    ElementList inlineElements = this.getEditorKit().getInlineLevelElements();
    // Only one selected element can be a single-paragraph inline selection; zero or several return
    // false.
    if (inlineElements.getSize() == 1) {
      Object element = inlineElements.getElementAt(0);
      if (element instanceof BlockFragmentList) {
        Range range = ((BlockFragmentList)element).getFragment();
        // A collapsed range (a plain caret) does not count as a selection, so block and list
        // formats are still collected in that case.
        return (range != null) && !range.getCollapsed();
      }
    }
    return false;
  }

  /**
   * Collects block-level formats of the current selection and stores them into
   * the given transferable. Formats whose value text yields no format are
   * skipped.
   *
   * @param transferable
   *          The transferable to store the block-level formats in.
   */
  private void collectBlockFormats(FormatTransferable transferable) {
    FormatList formatList = this.getEditorKit().getBlockToolkit().getParagraphFormatList();

    int formatCount = formatList.getFormatCount();
    for (int index = 0; index < formatCount; index++) {
      Format format = formatList.getFormat(index);
      Format replica = format.getFormat(format.getValueText());
      if (replica != null) {
        transferable.addBlockFormat(replica);
      }
    }
  }

  /**
   * Collects list-level formats of the current selection and stores them into
   * the given transferable. Formats whose value text yields no format are
   * skipped.
   *
   * @param transferable
   *          The transferable to store the list-level formats in.
   */
  private void collectListFormats(FormatTransferable transferable) {
    FormatList formatList = this.getEditorKit().getListToolkit().getListFormatList();

    int formatCount = formatList.getFormatCount();
    for (int index = 0; index < formatCount; index++) {
      Format format = formatList.getFormat(index);
      Format replica = format.getFormat(format.getValueText());
      if (replica != null) {
        transferable.addListFormat(replica);
      }
    }
  }

  /**
   * Pastes the copied formats (inline, paragraph and list formats) to the
   * current selection.<br>
   * Only allowed when the component is enabled and editable.
   */
  public void pasteFormat() {
    JXMLComponent component = this.getComponent();
    // Pasting needs an editable component as well; copying only needs it enabled.
    if ((component != null) && component.isEnabled() && component.isEditable()) {
      // The isPasting check blocks reentrant pastes, for example a paint-mode click arriving while
      // a paste is in progress.
      if ((this.formatTransferable != null) && !this.isPasting) {
        // Set before perform so the document state and action listeners triggered by the edit
        // don't disable paint mode.
        this.isPasting = true;
        try {
          FormatTransferableFormatting operation = new FormatTransferableFormatting(this.getEditorKit());
          operation.setFormatTransferable(this.formatTransferable);
          // The presentation name is the label shown for this edit in undo and redo.
          operation.setPresentationName("Format Painter");
          operation.setRecorderByChangeToolkit();
          operation.perform();
        } finally {
          // Reset in finally so an exception during the paste does not leave auto-disable blocked
          // forever.
          this.isPasting = false;
        }
      }
    }
  }

  /**
   * Puts some formats into the format transferable. This is for internal usage.
   *
   * @param newFormatTransferable
   *          The format transferable containing the currently copied formats.
   */
  private void setFormatTransferable(FormatTransferable newFormatTransferable) {
    this.formatTransferable = newFormatTransferable;
  }

  /**
   * Returns the component's input handler.
   *
   * @return The currently installed input handler.
   */
  private InputHandler getComponentInputHandler() {
    JXMLComponent component = this.getComponent();
    return (component != null) ? component.getInputHandler() : null;
  }

  /**
   * Returns the editor kit's undoable edit manager. The editor kit is
   * referenced by this toolkit instance, not by the {@link #editorKit} field.
   *
   * @see #getEditorKit()
   *
   * @return The associated undoable edit manager.
   */
  private UndoableEditManager getEditManager() {
    XMLEditorKit editorKit = this.getEditorKit();
    return (editorKit != null) ? editorKit.getUndoableEditManager() : null;
  }

  /**
   * Loads the cursor used by the format painter.
   *
   * @param fileName
   *          The name of the PNG image file in the same directory as the anchor
   *          class.
   * @param originX
   *          The X-coordinate of the origin as the "tip of the cursor".
   * @param originY
   *          The Y-coordinate of the origin as the "tip of the cursor".
   * @param cursorName
   *          A name for the cursor.
   *
   * @see ResourceToolkit#getCustomCursor(Class, String, int, int, String)
   */
  private static Cursor loadCursor(String fileName, int originX, int originY, String cursorName) {
    try {
      // The cursor loads once per class; on failure the stack trace is printed and a null cursor
      // is used.
      return ResourceToolkit.getCustomCursor(EDFAnchor.class, fileName, originX, originY, cursorName);
    } catch (IOException ex) {
      // A load failure is only logged; setOverwriteDefaultCursor then receives null and the
      // default cursor stays.
      ex.printStackTrace();
    }

    return null;
  }

  /**
   * Listens to document property changes.
   */
  final class DocumentListener implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      autoDisablePaintMode();
    }

  }

  /**
   * Listens to action-performed events to automatically auto-disable the
   * format-painter behavior.
   *
   * @see FormatToolkit.ActionObserverImpl#performed(ActionPerformedEvent)
   */
  final class ActionObserverImpl implements ActionObserver {

    /** {@inheritDoc} */
    @Override
    public boolean filter(XMLAction action, ActionEvent trigger) {
      // Returning false lets every action run; this observer only reacts once an action has been
      // performed.
      return false;
    }

    /**
     * Auto-disables the paint mode of the format painter, if the performed
     * action is not allowed while the format painter paint mode is active.
     *
     * @see FormatToolkit#isAllowedAction(Action)
     */
    @Override
    public void performed(ActionPerformedEvent e) {
      // Checked after the action has run, so a disallowed action still runs and then ends paint
      // mode.
      if (!isAllowedAction(e.getAction())) {
        autoDisablePaintMode();
      }
    }

  }

  /**
   * Listens to document state changes and triggers a reset of the format
   * painter paint mode.
   */
  final class DocumentStateListenerImpl implements DocumentStateListener {

    /** {@inheritDoc} */
    @Override
    public void stateChanged(DocumentStateEvent newDocumentState) {
      autoDisablePaintMode();
    }

  }

  /**
   * Cancels the format painter, when Escape is pressed while the format
   * painter is active.
   */
  final class EscapeKeyListener extends KeyAdapter {

    @Override
    public void keyPressed(KeyEvent e) {
      // Ignored when already consumed or when paint mode is off, so Escape keeps its normal
      // meaning in other contexts.
      if (!e.isConsumed() && (e.getKeyCode() == KeyEvent.VK_ESCAPE) && paintMode) {
        autoDisablePaintMode();

        // Consumed only if paint mode really ended; during a paste, autoDisablePaintMode does
        // nothing and the key passes on.
        if (!paintMode) {
          e.consume();
        }
      }
    }

  }

  /**
   * Executes a paste format operation while the format painter is active.
   */
  final class PasteFormatMouseAction extends MouseAction {

    /**
     * Executes a paste format operation.
     */
    @Override
    public void actionPerformed() {
      pasteFormat();
    }

  }

  /**
   * A boolean property action toggling the paint mode of the format painter.
   */
  public static class FormatPainterAction extends BooleanPropertyAction {

    /**
     * Creates a new format painter action.
     *
     * @param name
     *          The name of the action.
     * @param editorKit
     *          The editor kit to be associated with this action.
     * @param acceleratorKey
     *          The name of an optional accelerator.
     */
    public FormatPainterAction(String name, XMLEditorKit editorKit, String acceleratorKey) {
      // The action toggles the property named by PAINT_MODE_PROPERTY_NAME on the object returned
      // by getPropertyObject.
      super(name, false, editorKit, acceleratorKey, 39,
          PAINT_MODE_PROPERTY_NAME, false);
    }

    /** {@inheritDoc} */
    @Override
    protected Object getPropertyObject() {
      // The property is read and written on the kit's format toolkit through getPaintMode and
      // setPaintMode.
      return this.getFormatToolkit();
    }

  }

  /**
   * An action for copying formats of a selection (the "copy formats" operation
   * of the format painter).
   *
   * @see FormatTransferable
   */
  public static class CopyFormatAction extends DefaultXMLAction {

    /**
     * Creates a new copy format action.
     *
     * @param name
     *          The name of the action.
     * @param editorKit
     *          The editor kit to be associated with this action.
     * @param acceleratorKey
     *          The name of an optional accelerator.
     */
    public CopyFormatAction(String name, XMLEditorKit editorKit, String acceleratorKey) {
      super(name, true, editorKit, acceleratorKey, 39);
      // Replaces any accelerator set from acceleratorKey with the platform copy-format key stroke.
      this.setAccelerator(SwingToolkit.getCopyFormatKeyStroke());
    }

    /**
     * Executes the copy format operation provided by the {@link FormatToolkit}.
     */
    @Override
    protected void actionPerformedImpl(ActionEvent event) {
      FormatToolkit toolkit = this.getFormatToolkit();

      if (toolkit != null) {
        toolkit.copyFormat();
      }
    }

  }

  /**
   * An action for pasting formats to a selection (the "paste formats"
   * operation of the format painter).
   *
   * @see FormatTransferable
   */
  public static class PasteFormatAction extends DefaultXMLAction {

    /**
     * Creates a new paste format action.
     *
     * @param name
     *          The name of the action.
     * @param editorKit
     *          The editor kit to be associated with this action.
     * @param acceleratorKey
     *          The name of an optional accelerator.
     */
    public PasteFormatAction(String name, XMLEditorKit editorKit, String acceleratorKey) {
      super(name, true, editorKit, acceleratorKey, 39);
      // Replaces any accelerator set from acceleratorKey with the platform paste-format key
      // stroke.
      this.setAccelerator(SwingToolkit.getPasteFormatKeyStroke());
    }

    /**
     * Executes the paste format operation provided by the
     * {@link FormatToolkit}.
     */
    @Override
    protected void actionPerformedImpl(ActionEvent event) {
      FormatToolkit toolkit = this.getFormatToolkit();

      if (toolkit != null) {
        toolkit.pasteFormat();
      }
    }

  }

  /**
   * An action for removing all formats within the current selection. It uses a
   * {@link FormatRuleCleanup} operation with a {@link FormatRuleList}.
   *
   * @see FormatRuleCleanup
   * @see FormatRuleList
   */
  public static class ClearFormattingAction extends DefaultXMLAction {

    /**
     * Creates a new clear formatting action.
     *
     * @param name
     *          The name of the action.
     * @param enabled
     *          The initial enabled state of the action.
     * @param editorKit
     *          The editor kit to be associated with this action.
     * @param acceleratorKey
     *          The name of an optional accelerator.
     */
    public ClearFormattingAction(String name, boolean enabled, XMLEditorKit editorKit, String acceleratorKey) {
      super(name, enabled, editorKit, acceleratorKey, 39);
    }

    /**
     * Removes any formatting from block-level elements and inline elements.
     * Also resets all inline format lists.
     */
    @Override
    protected void actionPerformedImpl(ActionEvent event) {
      FormatRuleList formatRuleList = this.createFormatRuleList();
      // The rule list is always created here, but a subclass override may return null to skip
      // clearing.
      if (formatRuleList != null) {
        // The toolkit is fetched before perform so the same instance is used to reset the format
        // lists afterwards.
        InlineToolkit inlineToolkit = this.getInlineToolkit();

        FormatRuleCleanup operation = new FormatRuleCleanup(this.getEditorKit());
        operation.setPresentationName("Clear Formatting");
        operation.setFormatRuleList(formatRuleList);
        operation.setElementList(this.createAdjustedElementList());
        // Within a single paragraph inline selection, paragraphs are processed only as the
        // operation itself decides; otherwise they are always processed.
        operation.setAlwaysProcessParagraphs(!this.getFormatToolkit().isSingleParagraphInlineSelection());
        operation.setRecorderByChangeToolkit();
        operation.perform();

        // Reset all inline formats.
        InlinePostFormatter postFormatter = inlineToolkit.getInlinePostFormatter();
        int formatListCount = postFormatter.getFormatListCount();
        // Runs after the cleanup so the inline format lists reflect the now unformatted selection.
        for (int index = 0; index < formatListCount; index++) {
          FormatList list = postFormatter.getFormatList(index);
          list.resetFormatList();
        }
      }
    }

    /**
     * Creates the format rule list covering the inline, block-level and
     * special formats to be cleared.
     *
     * @return A new format rule list.
     */
    protected FormatRuleList createFormatRuleList() {
      // Initialize with default action mode
      FormatRuleList ruleList = new FormatRuleList();
      // This default mode applies to every rule added below unless a rule says otherwise.
      ruleList.setDefaultMode(FormatRuleList.MODE_RETAIN);

      // blockLevel.element.style
      ruleList.addRule(FormatRule.forAttribute("style"));

      // inline
      InlineToolkit inlineToolkit = this.getInlineToolkit();
      int inlineFormatCount = inlineToolkit.getInlineFormatCount();
      for (int i = 0; i < inlineFormatCount; i++) {
        // One rule per known inline format, so every inline format the toolkit offers is cleared.
        ruleList.addInlineRule(new FormatRule(inlineToolkit.getInlineFormat(i).getFormatDescriptor()));
      }

      // block-level
      ruleList.addParagraphRule(FormatRule.forAttribute("align"));
      ruleList.addListRule(FormatRule.forAttribute("start"));
      ruleList.addListRule(FormatRule.forAttribute("type"));
      ruleList.addListItemRule(FormatRule.forAttribute("value"));
      ruleList.addListItemRule(FormatRule.forAttribute("type"));
      ruleList.addTableRule(FormatRule.forAttribute("align"));
      ruleList.addTableRule(FormatRule.forAttribute("border"));
      ruleList.addTableRule(FormatRule.forAttribute("width"));
      ruleList.addTableRule(FormatRule.forAttribute("cellpadding"));
      ruleList.addTableRule(FormatRule.forAttribute("cellspacing"));
      ruleList.addTableRule(FormatRule.forAttribute("bgcolor"));
      ruleList.addTableRule(FormatRule.forAttribute("valign"));
      ruleList.addTableRowRule(FormatRule.forAttribute("align"));
      ruleList.addTableRowRule(FormatRule.forAttribute("valign"));
      ruleList.addTableRowRule(FormatRule.forAttribute("bgcolor"));
      ruleList.addTableCellRule(FormatRule.forAttribute("bgcolor"));
      ruleList.addTableCellRule(FormatRule.forAttribute("width"));
      ruleList.addTableCellRule(FormatRule.forAttribute("height"));
      ruleList.addTableCellRule(FormatRule.forAttribute("align"));
      ruleList.addTableCellRule(FormatRule.forAttribute("valign"));

      // Special
      ruleList.addEmptyBlockRule(FormatRule.forAttribute("width"));
      ruleList.addEmptyBlockRule(FormatRule.forAttribute("size"));
      ruleList.addInlineElementRule(FormatRule.forAttribute("width"));
      ruleList.addInlineElementRule(FormatRule.forAttribute("height"));

      return ruleList;
    }

    /**
     * Creates an element list from the inline-level elements of the current
     * selection, adjusted by an {@link InlineContextAdjuster}.
     *
     * @return The adjusted element list.
     */
    private ElementList createAdjustedElementList() {
      // Restrict the element list to the selected ranges.
      InlineContextAdjuster contextAdjuster = new InlineContextAdjuster(this.getEditorKit());
      // The raw inline-level elements are narrowed to their inline context before cleanup.
      return contextAdjuster.adjustList(this.getEditorKit().getInlineLevelElements());
    }
  }
}
