/*
 * Ties an XML editing component to a document and a set of editing toolkits, acting as the hub
 * that the inline, block, container, list, table, root-block and comment toolkits are built
 * against. install attaches the kit to a closed component by binding the logger, wiring the
 * transfer handler, installing actions, adding a caret listener and loading the comment style
 * sheet, and deinstall undoes those steps. setDocument then attaches a document only while the
 * component is initializing and detaches it only while it is closing, driving every registered
 * action through onInit or onRelease. Observers receive action dispatches and state events under a
 * flag that forbids nested notification and listener changes during a dispatch.
 */
package com.dallator.edf;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.edf.action.ActionObserver;
import com.dallator.edf.action.ActionStateEvent;
import com.dallator.edf.autocorrect.trigger.WordFinishedTrigger;
import com.dallator.edf.block.BlockConfig;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.container.ContainerConfig;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.FormatApplier;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.inline.InlineConfig;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListConfig;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.rootblock.RootBlockToolkit;
import com.dallator.edf.tables.TableConfig;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.transfer.ExportHandler;
import com.dallator.edf.transfer.FlavorRegistry;
import com.dallator.util.ListenerList;
import com.dallator.util.Log;
import com.dallator.util.ObjectUtils;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.PropertyBinding;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomUtils;
import com.dallator.util.style.StyleRuleSwitch;
import com.dallator.xml.core.model.dom.DOMImplementationHolder;
import com.dallator.xml.core.model.dom.ValidatingDocument;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.TransferHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Extends BeanObject, whose firePropertyChange reports changes to the component, document,
 * styledDocument, changesDisplayMode and markupLanguageConfig properties; most public methods
 * below only forward to one of the toolkit fields.
 */
public class XMLEditorKit
    extends BeanObject {

  // -- Instance fields -------------------------------------------------------
  /** Instance of Log. */
  private Log log = new Log();
  /** Binds the logger property to the component's logger. */
  private PropertyBinding beanSupport;
  /**
   * Registered actions.
   */
  private LinkedHashMap actions = new LinkedHashMap();

  /**
   * ListenerList of action observers.
   */
  private ListenerList actionObservers;
  /**
   * Flag set while an event is being dispatched.
   */
  private boolean dispatchingAction;
  /**
   * Editable element iterator.
   */
  private EditableElementIterator editableIterator = new
      EditableElementIterator();
  /** Instance of BlockLevelIterator. */
  private SelectionNavigator blockLevelIterator = new SelectionNavigator();
  /**
   * IdManager instance.
   */
  private IdManager idManager;

  /**
   * Created lazily by getWordFinishedTrigger and bound to this kit, so every caller shares one
   * instance.
   */
  private WordFinishedTrigger autoCorrector;

  /**
   * Created lazily by putCSSApplicationValue; its entries are copied into the style engine only
   * when a document is attached in setDocument, so values put afterwards reach the engine at the
   * next attach.
   */
  private HashMap cssApplicationValues;


  // -- Formatting --
  private DocumentSchema elementNames = new DocumentSchema();

  /**
   * Root element format list.
   */
  private FormatList
      documentRootFormatList;

  /**
   * Handed to documentRootFormatList as its element list when that list is first created in
   * addDocumentRootFormat.
   */
  private DocumentRootElementList documentRootList = new
      DocumentRootElementList();

  /** Inline element list. */
  final InlineLevelElementList inlineElementList = new
      InlineLevelElementList();
  /**
   * Inline format provider.
   */
  final com.dallator.edf.editop.CaretFormatProvider inlineActions;

  /**
   * Final, so getInlineLevelFormatList always returns this same instance and callers may keep the
   * reference.
   */
  final FormatList inlineFormat = new FormatList();

  /** Block level element list. */
  final BlockLevelElementList blockElementList = new BlockLevelElementList();
  /**
   * Block format provider.
   */
  final com.dallator.edf.editop.CaretFormatProvider blockActions2;

  /**
   * Final like inlineFormat; getBlockLevelFormatList always returns this instance.
   */
  final FormatList blockFormat = new FormatList();

  /**
   * Inline toolkit.
   */
  private InlineToolkit inlineToolkit = new InlineToolkit(this);

  /**
   * Block toolkit.
   */
  private BlockToolkit blockToolkit = new BlockToolkit(this);

  /**
   * Container toolkit.
   */
  private ContainerToolkit containerToolkit = new ContainerToolkit(this);


  /**
   * List toolkit.
   */
  private ListToolkit listToolkit = new ListToolkit(this);

  /**
   * Table toolkit.
   */
  private TableToolkit tableToolkit = new TableToolkit(this);
  /**
   * Root block toolkit.
   */
  private RootBlockToolkit rootBlockToolkit = new RootBlockToolkit(this);
  /**
   * Comment toolkit.
   */
  private CommentToolkit commentToolkit = new CommentToolkit(this);

  // -- State --
  /**
   * Component instance.
   */
  private JXMLComponent component;

  /**
   * Document instance.
   */
  private ValidatingDocument document;

  /**
   * Styled document.
   */
  private com.dallator.xml.core.model.style.StyleEngine currentModel;

  /**
   * Import handler.
   */
  private FlavorRegistry importHandler;
  /**
   * Export handler.
   */
  private ExportHandler commandState;
  /**
   * Inline format caret listener.
   */
  private CaretFormatListener caretListener;

  /**
   * Mirrors the last value passed to setFormatUpdateEnabled and starts as true; the inline toolkit
   * receives the same value but keeps its own copy.
   */
  private boolean autoUpdate = true;

  /**
   * Parsed at install from getCommentStyleSheetURL; it stays null when that URL is null or the
   * parse throws before assignment.
   */
  private CSSStyleSheetImpl commentStyleSheet;

  /**
   * Style sheet to set the bubble margin.
   */
  private StyleRuleSwitch bubbleMarginSheet = new StyleRuleSwitch();
  /**
   * Style sheet to show insertion bubbles.
   */
  private StyleRuleSwitch insertionBubbleSheet = new StyleRuleSwitch();
  /**
   * Style sheet to show inserted text.
   */
  private StyleRuleSwitch caretListeners = new StyleRuleSwitch();
  /**
   * Style sheet to show deletion bubbles.
   */
  private StyleRuleSwitch deletionBubbleSheet = new StyleRuleSwitch();

  /**
   * Style sheet to show deleted text.
   */
  private StyleRuleSwitch changeListeners = new StyleRuleSwitch();

  /** Changes display mode. */
  private int changesDisplayMode = 0;

  // -- Initialization --------------------------------------------------------
  /**
   * Install.
   *
   * @param component component to install this kit on
   *
   * @see #deinstall()
   */
  public void install(JXMLComponent component) {
    // Ignored when the kit already has a component or the argument is null, so moving the kit to
    // another component requires deinstall first, as replaceComponent does.
    if (!isInstalled() &&
        component != null) {
      // Installing is only allowed on a closed component; otherwise the else branch throws.
      if (component.isClosed()) {
        // Set first, so isInstalled, getComponent and getCaret already report this component while
        // the steps below run.
        this.component = component;
        try {
          // Ties the kit's log to the component's log through their logger properties; the binding
          // is undone by deinstall or by the catch block below.
          beanSupport = new PropertyBinding(this.log,
                                         "logger", component.
                                         getLog(), "logger",
                                         2);
          // Only an EditorTransferHandler receives the kit's import and export handlers; any other
          // handler is left untouched.
          TransferHandler transferHandler = component.getTransferHandler();
          if (transferHandler instanceof EditorTransferHandler) {
            ( (EditorTransferHandler) transferHandler).setImportHandler(importHandler);
            ( (EditorTransferHandler) transferHandler).setExportHandler(commandState);
          }
          // Paired with uninstallActions in deinstall.
          installActions();
          // Kept in a field so deinstall can remove exactly this listener instance from the caret.
          caretListener = new CaretFormatListener();
          component.getCaret().addCaretListener(caretListener);
          // Fills the five StyleRuleSwitch fields from the comment sheet; deinstall empties them
          // again through clearCommentStyleSheets.
          loadCommentStyleSheet();
          // Fired only after every wiring step has succeeded; the old value is null because
          // install proceeds only when no component was set.
          firePropertyChange("component", null, component);
        }
        catch (Throwable t) {
          // A failure is logged, not rethrown, the logger binding is released and the component is
          // cleared.
          getLog().throwable(t);
          Object ignored = null;
          if (beanSupport != null) {
            beanSupport.unbind();
            beanSupport = null;
          }
          this.component = null;
        }
      }
      else {
        // Reached when the component is still open, so installation never happens on a live
        // component.
        throw new RuntimeException(
            "Editor kit can only be installed if" +
            "the component is closed.");
      }
    }
  }

  /**
   * Deinstall.
   *
   * @see #install(JXMLComponent)
   */
  public void deinstall() {
    // Does nothing when no component is installed.
    if (isInstalled()) {
      if (component.isClosed()) {
        // Removes the listener added by install, so caret moves on the old component no longer
        // reach this kit.
        component.getCaret().removeCaretListener(caretListener);
        caretListener = null;
        clearCommentStyleSheets();

        // Steps run in roughly the reverse order of install: caret listener, comment sheets,
        // actions, transfer handlers, then the logger binding.
        uninstallActions();
        TransferHandler transferHandler = component.getTransferHandler();
        if (transferHandler instanceof EditorTransferHandler) {
          ( (EditorTransferHandler) transferHandler).
              setImportHandler( (FlavorRegistry) null);
          ( (EditorTransferHandler) transferHandler).
              setExportHandler( (ExportHandler) null);
        }
        beanSupport.unbind();
        beanSupport = null;
        // The old component is captured before the field is cleared so the property change can
        // report it as the old value.
        JXMLComponent oldComponent = component;
        component = null;
        firePropertyChange("component", oldComponent, null);
      }
      else {
        // Like install, detaching from a component that is not closed throws.
        throw new RuntimeException(
            "Editor kit can only be deinstalled if" +
            "the component is closed.");
      }
    }
  }

  /**
   * Is installed.
   *
   * @see #install(JXMLComponent)
   * @see #deinstall()
   */
  public final boolean isInstalled() {
    return component != null;

  }

  /**
   * Reinstalls this kit on another component.
   *
   * @param component component to install this kit on
   */
  void replaceComponent(JXMLComponent component) {
    // Only a different component causes work: the kit is deinstalled from the current one and
    // installed on the new one, and because install ignores null, passing null leaves the kit
    // uninstalled; both steps require closed components.
    if (!ObjectUtils.
        areEqual(component, this.component)) {
      deinstall();
      install(component);
    }
  }

  /**
   * Get component.
   *
   * @see #install(JXMLComponent)
   * @see #deinstall()
   * @see #hasComponent()
   */
  public final JXMLComponent getComponent() {
    return component;
  }

  /**
   * Has component.
   *
   * @see #install(JXMLComponent)
   * @see #deinstall()
   * @see #getComponent()
   */
  public final boolean hasComponent() {
    return component != null;

  }

  /**
   * Get caret.
   */
  public final Caret getCaret() {
    // Returns null while the kit is not installed instead of throwing.
    if (component != null) {
      return component.getCaret();
    }
    else {
      return null;
    }
  }

  /**
   * Sets document.
   *
   * @param document document to set
   */
  public final void setDocument(ValidatingDocument document) {
    // Allows exactly two transitions: from no document to a document while the component is
    // initializing, and from a document to none while it is closing; anything else throws before
    // any state changes.
    if (!ObjectUtils.areEqual(document,
                                         this.document)) {
      if (document != null &&
          this.document == null) {
        // A kit without a component can never receive a document, since this check also fails when
        // component is null.
        if (component == null ||
            !component.isInitializing()) {
           throw new RuntimeException(
               "Document can only be set if " +
               "the component is being initialized.");
        }
      }
      else if (document == null &&
               this.document != null) {
        // Clearing needs a component in its closing phase; a missing component also throws.
        if (component == null ||
            !component.isClosing()) {
          throw new RuntimeException(
              "Document can only be cleared if " +
              "the component is being closed.");
        }

      }
      else {
        // Reached when both the old and new documents are non-null and differ, so one document can
        // never directly replace another.
        throw new RuntimeException("Document can not be changed.");
      }

      // The field is updated before the release steps, so onRelease and releaseDocument already
      // see getDocument return null.
      ValidatingDocument oldDocument = this.document;
      this.document = document;

      // Failures during release or initialization are logged and the property change below is
      // still fired.
      try {
        if (oldDocument != null) {
            // Block context formats are released before the actions, while the styled document is
            // still set.
            FormatList.releaseFormats(
              blockContextFormats);
          // -- Disconnect all actions --
          Iterator iterator = actions.keySet().iterator();
          // Actions are visited in their LinkedHashMap insertion order and each value must be an
          // XMLAction or the cast throws.
          while (iterator.hasNext()) {
            ( (XMLAction) actions.get(iterator.next()))
                      .onRelease();
          }
          // -- Release the document --
          releaseDocument();
          // -- Set styled document to null. --
          setStyledDocument(null);
        }

        // component is non-null here because the precondition checks above throw for a null
        // component.
        if (document != null) {
          // -- Get styled document. --
          setStyledDocument(component.getStyledDocument());
          // Application values are pushed into the new style engine before initDocument and before
          // any action's onInit, so both can rely on them.
          if ( (cssApplicationValues != null) &&
              !cssApplicationValues.isEmpty()) {
            com.dallator.xml.core.model.style.StyleEngine
                ruler = getStyledDocument();
            // Every stored entry is copied, including entries whose value is null.
            Iterator entries = cssApplicationValues.entrySet().iterator();
            while (entries.hasNext()) {
              Map.Entry entry = (Map.Entry) entries.next();
              ruler.putApplicationValue( (String) entry.getKey(), entry.getValue());
            }
          }

          // -- Initialize document --
          initDocument();

          // -- Initialize all actions --
          Iterator iterator = actions.keySet().iterator();
          // Actions are initialized only after the styled document and initDocument are in place,
          // in the same insertion order used for release.
          while (iterator.hasNext()) {
            ( (XMLAction) actions.get(iterator.next()))
                      .onInit();
          }
        }
      }
      catch (Throwable t) {
        log.throwable(t);
      }
      // Fired even when a release or init step threw, reporting the new document as set.
      firePropertyChange("document", oldDocument, this.document);
    }
  }

  /**
   * Get document.
   */
  public final ValidatingDocument getDocument() {
    return document;
  }

  /**
   * Has document.
   */
  public final boolean hasDocument() {
    return document != null;

  }

  /**
   * Init document.
   */
  public void initDocument() {
  }

  /**
   * Empty hook called while detaching a document, after actions have been released and before the
   * styled document is cleared.
   */
  public void releaseDocument() {
  }

  /**
   * Returns null when no document is attached.
   */
  public UndoableEditManager getUndoableEditManager() {
    ValidatingDocument doc = getDocument();
    if (doc != null) {
      return doc.getUndoableEditManager();
    }
    else {
      return null;
    }
  }

  // -- Model -----------------------------------------------------------------
  /**
   * Set model.
   *
   * @param model styled document to set
   */
  private void setStyledDocument(com.dallator.xml.core.model.style.
                                 StyleEngine model) {
    // Fires styledDocument only on an actual change; setDocument calls this with null on detach
    // and with the component's styled document on attach.
    if (!ObjectUtils.areEqual(model, this.currentModel)) {
      com.dallator.xml.core.model.style.StyleEngine oldModel = this.
          currentModel;
      this.currentModel = model;
      firePropertyChange("styledDocument", oldModel, this.currentModel);
    }
  }

  /**
   * Get model.
   */
  public com.dallator.xml.core.model.style.StyleEngine getStyledDocument() {
    return currentModel;
  }

  /**
   * Loads the sheet named by getCommentStyleSheetURL and splits its rules into five independently
   * switchable groups; with a null URL nothing is loaded and the switches stay empty.
   */
  private void loadCommentStyleSheet() {
    String styleSheetURL = getCommentStyleSheetURL();

    if (styleSheetURL != null) {
      try {
        // The URL string is handed to a SAC InputSource as its URI, so the parser reads the sheet
        // from that location; the result is cast to CSSStyleSheetImpl.
        commentStyleSheet = (CSSStyleSheetImpl) (new CSSOMParser()).
            parseStyleSheet(
                new InputSource(styleSheetURL));

        // Each switch takes the rules tagged with a different -ro-id value, so
        // setChangesDisplayMode and updateBubbleMargin can turn each group on and off separately.
        if (commentStyleSheet != null) {
          bubbleMarginSheet.selectRules(commentStyleSheet, "-ro-id",
                                         "bubble-margin");
          insertionBubbleSheet.selectRules(commentStyleSheet, "-ro-id",
                                            "insertion-bubble");
          caretListeners.selectRules(commentStyleSheet, "-ro-id",
                                     "insertion-inline");
          deletionBubbleSheet.selectRules(commentStyleSheet, "-ro-id",
                                           "deletion-bubble");
          changeListeners.selectRules(commentStyleSheet, "-ro-id",
                                  "deletion-inline");
        }
      }
      catch (Throwable t) {
        // Parse or selection failures are logged and do not abort install.
        getLog().throwable(t);
      }
    }
  }

  /**
   * Returns null when no comment style sheet was configured or loading failed before the parse
   * result was assigned.
   */
  public CSSStyleSheetImpl getCommentStyleSheet() {
    return commentStyleSheet;
  }

  /**
   * Empties the five switches; the parsed commentStyleSheet field itself is left as it is.
   */
  private void clearCommentStyleSheets() {
    bubbleMarginSheet.clear();
    insertionBubbleSheet.clear();
    caretListeners.clear();
    deletionBubbleSheet.clear();
    changeListeners.clear();
  }

  /**
   * Hook for subclasses; the default null means install loads no comment style sheet.
   */
  protected String getCommentStyleSheetURL() {
    return null;
  }

  /**
   * Sets changes display mode.
   *
   * @param changesDisplayMode mode to set
   */
  public void setChangesDisplayMode(int changesDisplayMode) {
    // For example mode 1 enables only the insertion bubbles, mode 2 only the deletion bubbles, and
    // 0 or any other value disables both; the bubble margin is then recomputed from the result.
    if (changesDisplayMode != this.changesDisplayMode) {
      int oldChangesDisplayMode = this.changesDisplayMode;
      this.changesDisplayMode = changesDisplayMode;
      try {
        insertionBubbleSheet.setEnabled(this.changesDisplayMode ==
                1);
        deletionBubbleSheet.setEnabled(this.changesDisplayMode ==
                2);
        updateBubbleMargin();
      }
      catch (Throwable t) {
        getLog().throwable(t);
      }
      // Fired even if switching the style rules threw, since the field was already updated.
      firePropertyChange("changesDisplayMode",
                         oldChangesDisplayMode,
                         this.changesDisplayMode);
    }
  }

  /**
   * Get changes display mode.
   */
  public int getChangesDisplayMode() {
    return changesDisplayMode;

  }

  /**
   * Shows the bubble margin while any bubbles may be displayed.
   */
  private void updateBubbleMargin() {
    // The margin shows when any bubble group is on; for example mode 0 with the comment toolkit in
    // display mode 2 still enables it, while mode 0 with any other comment display mode disables
    // it.
    bubbleMarginSheet.setEnabled(insertionBubbleSheet.isEnabled() ||
                                       deletionBubbleSheet.isEnabled() ||
                                       (commentToolkit.getDisplayMode() ==
                                        2));
  }

  /**
   * Null listeners are ignored and the listener list is created on first use.
   */
  public void addActionObserver(ActionObserver listener) {
    if (listener != null) {
      // Changing observers while dispatchAction or dispatchActionEvent is iterating is rejected
      // rather than queued.
      if (dispatchingAction) {
        throw new RuntimeException(
            "Adding a listener during event notification is not supported");
      }
      if (actionObservers == null) {
        actionObservers = new ListenerList();
      }
      actionObservers.add(listener);
    }
  }

  /**
   * Null listeners are ignored, and removal before any observer was added is a no-op.
   */
  public void removeActionObserver(ActionObserver listener) {
    if (listener != null) {
      if (dispatchingAction) {
        throw new RuntimeException(
            "Removing a listener during event notification is not supported");
      }
      if (actionObservers != null) {
        actionObservers.remove(listener);
      }
    }
  }

  /**
   * Offers the action to each observer in order; the first observer returning true stops the loop
   * and makes this return true, observers that throw are logged and skipped, and false means none
   * handled it or none exist; a call made during another dispatch throws.
   */
  boolean dispatchAction(XMLAction action, ActionEvent e) {
    if (!dispatchingAction) {
      if (actionObservers != null) {
        // The flag blocks nested dispatch and observer changes until the loop ends.
        dispatchingAction = true;
        for (int i = 0, count = actionObservers.size(); i <
             count; i++) {
          try {
            if ( ( (ActionObserver) actionObservers.get(i))
                        .handleAction(action, e)) {
              // Cleared before the early return so the next dispatch is not rejected.
              dispatchingAction = false;
              return true;
            }
          }
          catch (Throwable t) {
            getLog().throwable(t);
          }
        }
        dispatchingAction = false;
      }
      return false;
    }
    else {
      throw new RuntimeException(
          "Multiple event notifications are not supported");
    }
  }

  /**
   * Unlike dispatchAction every observer is notified, and one observer throwing does not stop the
   * rest; it shares the same reentrancy flag.
   */
  void dispatchActionEvent(ActionStateEvent event) {
    if (!dispatchingAction) {
      if (actionObservers != null) {
        dispatchingAction = true;
        for (int i = 0, count = actionObservers.size(); i <
             count; i++) {
          try {
            ( (ActionObserver) actionObservers.get(i))
                .actionStateChanged(event);
          }
          catch (Throwable t) {
            getLog().throwable(t);
          }
        }
        dispatchingAction = false;
      }
    }
    else {
      throw new RuntimeException(
          "Multiple event notifications are not supported");
    }
  }

  /**
   * A null key is ignored, while a null value is stored; the value reaches a style engine only
   * when a document is next attached.
   */
  public void putCSSApplicationValue(String key, Object value) {
    if (key != null) {
      if (cssApplicationValues == null) {
        cssApplicationValues = new HashMap();
      }
      cssApplicationValues.put(key, value);
    }
  }


  /**
   * Returns null both for an absent key and for a key stored with a null value.
   */
  public Object getCSSApplicationValue(String key) {
    if (cssApplicationValues != null &&
        key != null) {
      return cssApplicationValues.get(key);
    }
    return null;
  }

  /**
   * Returns the removed value, or null when there was none; the style engine of an attached
   * document keeps any copied value.
   */
  public Object removeCSSApplicationValue(String key) {
    if (cssApplicationValues != null &&
        key != null) {
      return cssApplicationValues.remove(key);
    }
    return null;
  }

  /**
   * Create a new Document.
   *
   * @param namespaceURI namespace URI of the document element
   * @param qualifiedName qualified name of the document element
   * @param doctype document type
   * @return the new document
   */
  public static ValidatingDocument createNewDocument(String namespaceURI,
      String qualifiedName, DocumentType doctype) {
    // The cast requires the shared DOM implementation to create a ValidatingDocument; any other
    // document type throws ClassCastException.
    return (ValidatingDocument)
        DOMImplementationHolder.getDOMImplementation().
        createDocument(namespaceURI, qualifiedName, doctype);
  }

  /**
   * Set markup language configuration.
   *
   * @param config Markup language configuration to set.
   */
  public void setMarkupLanguageConfig(DocumentSchema config) {
    // A null config is accepted and stored, and the property change fires only on a real change.
    if (!ObjectUtils.areEqual(
        config, elementNames)) {
      DocumentSchema oldConfig = elementNames;
      elementNames = config;
      firePropertyChange("markupLanguageConfig", oldConfig,
                         elementNames);
    }
  }

  /**
   * Get the markup language configuration.
   */
  public DocumentSchema getMarkupLanguageConfig() {
    return elementNames;
  }

  /**
   * Returns the same object as getMarkupLanguageConfig.
   */
  public DocumentSchema getDocumentConfig() {
    return elementNames;
  }

  /**
   * Null formats are ignored; the list is created once, wired to the document root element list
   * and a new FormatApplier, and then reused for every later format.
   */
  public void addDocumentRootFormat(Format format) {
    if (format != null) {
      if (documentRootFormatList == null) {
        documentRootFormatList =
            new FormatList();
        documentRootFormatList.setElementList(documentRootList);
        documentRootFormatList.setFormatApplier(
            new FormatApplier());
      }
      documentRootFormatList.addFormat(format);
    }
  }

  /**
   * Does nothing until addDocumentRootFormat has created the list.
   */
  public void removeDocumentRootFormat(Format format) {
    if (documentRootFormatList != null) {
      documentRootFormatList.removeFormat(format);
    }
  }

  // -- Element management ----------------------------------------------------
  /**
   * Get EditableElementIterator instance.
   */
  public final EditableElementIterator getEditableElementIterator() {
    return editableIterator;
  }

  /**
   * Get BlockLevelIterator instance.
   */
  public final SelectionNavigator getBlockLevelIterator() {
    return blockLevelIterator;
  }

  /**
   * Get IdManager instance.
   */
  public final IdManager getIdManager() {
    // Created on first request and reused afterwards.
    if (idManager == null) {
      idManager = new IdManager(this);
    }
    return idManager;
  }

  public final WordFinishedTrigger getWordFinishedTrigger() {
    if (autoCorrector == null) {
      autoCorrector = new WordFinishedTrigger(this);
    }
    return autoCorrector;
  }

  // -- Inline Level Element Handling ------------------------------------------
  /**
   * Get inline level element list instance.
   */
  public final com.dallator.edf.editop.CaretElementList getInlineLevelElements() {
    return inlineElementList;
  }

  /**
   * Get inline format provider instance.
   */
  public final FormatProvider getInlineLevelFormatProvider() {
    return inlineActions;
  }

  /**
   * Get inline format order list.
   */
  public final FormatList getInlineLevelFormatList() {
    return inlineFormat;
  }

  // -- Block Level Element Handling ------------------------------------------
  /**
   * Get block level element list instance.
   */
  public final com.dallator.edf.editop.CaretElementList getBlockLevelElements() {
    return blockElementList;
  }

  /**
   * Get block format provider instance.
   */
  public final FormatProvider getBlockLevelFormatProvider() {
    return blockActions2;
  }

  /**
   * Get block format order list.
   */
  public final FormatList getBlockLevelFormatList() {
    return blockFormat;
  }

  // -- Inline Level Convenience Methods ----------------------------------------
  public InlineToolkit getInlineToolkit() {
    return inlineToolkit;
  }

  public void setInlineConfig(InlineConfig config) {
    inlineToolkit.setConfig(config);
  }

  public InlineConfig getInlineConfig() {
    return inlineToolkit.getConfig();
  }

  /**
   * Stores the flag here and forwards it to the inline toolkit; isFormatUpdateEnabled reports the
   * stored copy.
   */
  public void setFormatUpdateEnabled(boolean enabled) {
    autoUpdate = enabled;
    inlineToolkit.setFormatUpdateEnabled(enabled);
  }

  /**
   * Get AutoUpdate status.
   */
  public boolean isFormatUpdateEnabled() {
    return autoUpdate;
  }

  public void addInlineFormat(Format format) {
    inlineToolkit.addInlineFormat(format);
  }

  public void removeInlineFormat(Format format) {
    inlineToolkit.removeInlineFormat(format);
  }

  /**
   * Get inline format count.
   */
  public int getInlineFormatCount() {
    return inlineToolkit.getInlineFormatCount();
  }

  /**
   * Get inline format at an index.
   *
   * @param index index of the format
   */
  public Format getInlineFormat(int index) {
    return inlineToolkit.getInlineFormat(index);
  }

  public boolean isInlineFragmentFormatted(DomFragment fragment, BlockRange block,
                                           Format format) {
    return inlineToolkit.isFragmentFormatted(fragment, block, format);
  }

  /**
   * Get the format instance applied to a <code>DomFragment</code>.
   *
   * @param fragment <code>DomFragment</code> to query for.
   * @param block <code>BlockRange</code> <code>fragment</code> has to be
   *   contained in.
   * @param baseFormat <code>Format</code> whose copy is used for the query.
   * @return the <code>Format</code> applied to <code>fragment</code>.
   */
  public Format getFormatForInlineFragment(DomFragment fragment, BlockRange
                                           block, Format baseFormat) {
    // A copy of baseFormat is passed, so the toolkit works on its own instance; a null baseFormat
    // throws NullPointerException here.
    return inlineToolkit.getFormatForBlockFragment(fragment,
        block, baseFormat.copy());
  }

  // -- Block Level Convenience Methods ----------------------------------------
  public BlockToolkit getBlockToolkit() {
    return blockToolkit;
  }

  public void setBlockConfig(BlockConfig config) {
    blockToolkit.setConfig(config);
  }

  public BlockConfig getBlockConfig() {
    return blockToolkit.getConfig();
  }

  /**
   * Obtain the block element for a position.
   *
   * @param pos Position to get block for.
   * @return the block at <code>pos</code>, or null if the editable block
   *     element there is not a block.
   */
  public BlockRange getBlock(DomPosition pos) {
    // Returns null also when the editable element found is a DomFragment for an empty block
    // element rather than a BlockRange.
    Range result = getEditableBlockElement(pos);
    return result instanceof BlockRange ? (BlockRange) result : null;
  }

  /**
   * Get editable block element
   *
   * @param pos position to get the element for
   */
  public Range getEditableBlockElement(DomPosition pos) {
    // A null position yields null.
    if (pos != null) {
      // A block is built around the position and returned only when isBlockEditable accepts the
      // position inside it.
      BlockRange block = new BlockRange(pos,
                                                           this);
      if (isBlockEditable(block,
                                           pos)) {
        return block;
      }
      else {
        // -- Check if the following or preceding block-level element is empty.
        if (pos.isForward()) {
          // A forward position looks at the node after it and a backward one at the node before
          // it: at offset 3, forward checks child 3 and backward checks child 2.
          Node n = DomUtils.getChildAt
              (pos.getContainer(),
               pos.getOffset());
          if (isEmptyBlockElement(n)) {
            // The node that passes isEmptyBlockElement is wrapped as a DomFragment, so callers
            // still receive a Range even though no editable block was found.
            return new DomFragment(n);
          }
        }
        else {
          Node n = DomUtils.getChildAt
              (pos.getContainer(),
               pos.getOffset() - 1);
          if (isEmptyBlockElement(n)) {
            return new DomFragment(n);
          }
        }
      }
    }
    // Null when the position is null, the block is not editable and no adjacent empty block
    // element exists.
    return null;
  }

  /**
   * Checks whether a block is editable at a position.
   *
   * @param block block at the position
   * @param newPosition position to check
   */
  private boolean isBlockEditable(BlockRange block,
                                        DomPosition newPosition) {
    /*
    The block is editable if the position is not in an empty first or last
    block element, and never if the block is empty.
    */
    boolean editable;
    // Example: a position equal to the block start facing backward is editable only if the first
    // block element is missing or not empty; at the end, a forward-facing position needs the last
    // block element missing or not empty; every other position in a non-empty block is editable.
    if (!block.isEmpty()) {
      if (newPosition.equals(block.getStartPosition())) {
        if (newPosition.isForward()) {
          editable = true;
        }
        else {
          // The block is NOT editable if its first block element is empty.
          DomFragment firstBlockElement = blockLevelIterator.getFirstBlockElement
              (block);
          editable = firstBlockElement == null ||
              !isEmptyBlockElement(firstBlockElement);
        }
      }
      else if (newPosition.equals(block.getEndPosition())) {
        if (!newPosition.isForward()) {
          editable = true;
        }
        else {
          // The block is NOT editable if its last block element is empty.
          DomFragment lastBlockElement =
              blockLevelIterator.getLastBlockElement
              (block);
          editable = lastBlockElement == null ||
              !isEmptyBlockElement(lastBlockElement);
        }
      }
      else {
        // It is always editable if the position is in the middle of the block
        editable = true;
      }
    }
    else {
      // The block is never editable if the block is empty
      editable = false;
    }
    return editable;
  }

  /**
   * Add a block level format to this format list.
   *
   * @param format format to add
   */
  public void addBlockFormat(Format format) {
    // Block formats are stored by the block toolkit as paragraph formats.
    getBlockToolkit().addParagraphFormat(format);
  }

  /**
   * Remove a block level format from this format list.
   *
   * @param format format to remove
   */
  public void removeBlockFormat(Format format) {
    getBlockToolkit().removeParagraphFormat(format);
  }

  /**
   * Collect all block ranges within a given Range Array.
   *
   * @param ranges Array of ranges to check.
   * @param blocks Collection to add the entries to.
   */
  public void collectBlocks(Range ranges[],
                            Collection blocks) {
    // Delegates to the block toolkit with its flag argument fixed to false, as do the other
    // collect methods below.
    blockToolkit.collectParagraphs(ranges,
                                                 blocks, false);
  }

  /**
   * Collect all blocks within a given range.
   *
   * @param range Range to test for block ranges.
   * @param blocks Collection to receive the result.
   */
  public void collectBlocks(Range range,
                            Collection blocks) {
    blockToolkit.collectParagraphs(range, blocks, false);
  }

  /**
   * Collect all block ranges and fragments within a given Range Array.
   *
   * @param ranges Array of ranges to check.
   * @param blocks Collection to add the entries to.
   */
  public void collectBlockFragments(Range[] ranges,
                                    Collection blocks) {
    blockToolkit.collectParagraphsFragments(ranges,
        blocks,
        false);
  }

  /**
   * Collect all block ranges and fragments within a given range.
   *
   * @param ranges Range to test for block ranges.
   * @param blocks Collection to receive the result.
   */
  public void collectBlockFragments(Range ranges,
                                    Collection blocks) {
    blockToolkit.collectParagraphsFragments(ranges, blocks, false);
  }

  // -- Container Level Convenience Methods  ------------------------------------------------------
  public ContainerToolkit getContainerToolkit() {
    return containerToolkit;
  }

  public void setContainerConfig(ContainerConfig config) {
    containerToolkit.setConfig(config);
  }

  public ContainerConfig getContainerConfig() {
    return containerToolkit.getConfig();
  }

  public boolean isContainer(Node node) {
    return containerToolkit.isContainer(node);
  }

  /**
   * Same test as isContainer(Node).
   */
  public boolean isContainerElement(Node node) {
    return containerToolkit.isContainer(node);
  }

  public boolean isContainer(Range range) {
    return containerToolkit.isContainer(range);
  }

  /**
   * Same test as isContainer(Range).
   */
  public boolean isContainerElement(Range ranges) {
    return containerToolkit.isContainer(ranges);
  }


  // -- List Level Convenience Methods ------------------------------------------
  /**
   * Get list toolkit instance.
   */
  public ListToolkit getListToolkit() {
    return listToolkit;
  }

  public void setListConfig(ListConfig config) {
    listToolkit.setListConfig(config);
  }

  /**
   * Get list config.
   */
  public ListConfig
      getListConfig() {
    return listToolkit.getListConfig();
  }

  /**
   * Add a list format.
   *
   * @param format list format to add
   */
  public void addListFormat(Format format) {
    listToolkit.addListFormat(format);
  }

  /**
   * Remove a list format.
   *
   * @param format list format to remove
   */
  public void removeListFormat(Format format) {
    listToolkit.removeListFormat(format);
  }

  // -- Table Level Convenience Methods ------------------------------------------
  /**
   * Get table toolkit.
   */
  public TableToolkit getTableToolkit() {
    return tableToolkit;
  }

  public void setTableConfig(TableConfig config) {
    tableToolkit.setTableConfig(config);
  }

  /**
   * Get table config.
   */
  public TableConfig getTableConfig() {
    return tableToolkit.getTableConfig();
  }

  /**
   * Add table format.
   *
   * @param format table cell format to add
   */
  public void addTableCellFormat(Format format) {
    tableToolkit.addTableCellFormat(format);
  }

  /**
   * Remove table format.
   *
   * @param format table cell format to remove
   */
  public void removeTableCellFormat(Format format) {
    tableToolkit.removeTableCellFormat(format);
  }

  // -- Root Block Level Convenience Methods -------------------------------------------------------
  /**
   * Get root block toolkit.
   */
  public RootBlockToolkit getRootBlockToolkit() {
    return rootBlockToolkit;
  }

  /**
   * Get current root elements.
   */
  public List getRootElements() {
    // The current root blocks are taken from the root block toolkit.
    return rootBlockToolkit.getCurrentRootBlocks();
  }

  /**
   * Add root block format.
   *
   * @param format root block format to add
   */
  public void addRootBlockFormat(Format format) {
    rootBlockToolkit.addRootBlockFormat(format);
  }

  /**
   * Remove root block format.
   *
   * @param format root block format to remove
   */
  public void removeRootBlockFormat(Format format) {
    rootBlockToolkit.removeRootBlockFormat(format);
  }

  /**
   * Get count of root block format.
   */
  public int getRootBlockFormatCount() {
    return rootBlockToolkit.getRootBlockFormatCount();
  }
}
