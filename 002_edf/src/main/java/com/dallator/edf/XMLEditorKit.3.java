package com.dallator.edf;
import com.dallator.edf.action.ActionObserver;
import com.dallator.edf.action.ActionPerformedEvent;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.autocorrect.trigger.WordFinishedTrigger;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockConfig;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.comments.CommentConfig;
import com.dallator.edf.comments.CommentList;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.container.ContainerConfig;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.GenericFormatProvider;
import com.dallator.edf.editop.NodeFormatProvider;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.FormatToolkit;
import com.dallator.edf.inline.InlineConfig;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListConfig;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.rootblock.RootBlockFormattingRule;
import com.dallator.edf.rootblock.RootBlockToolkit;
import com.dallator.edf.styletemplates.StyleTemplateManager;
import com.dallator.edf.tables.TableConfig;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.transfer.DefaultExportHandler;
import com.dallator.edf.transfer.DefaultImportHandler;
import com.dallator.edf.transfer.ExportFlavor;
import com.dallator.edf.transfer.ExportHandler;
import com.dallator.edf.transfer.ImportFlavor;
import com.dallator.edf.transfer.ImportHandler;
import com.dallator.edf.transfer.XMLTransferHandler;
import com.dallator.util.ListenerList;
import com.dallator.util.Log;
import com.dallator.util.MapIterator;
import com.dallator.util.SystemToolkit;
import com.dallator.util.action.ActionPool;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BeanPropertySynchronizer;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.PSVIDOMImplementationImplExt;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.TransferHandler;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * The main editing class of the component. It is (optionally) installed into
 * a component and provides all the methods an {@link XMLAction XMLAction}
 * needs for document manipulations.
 */
public class XMLEditorKit extends BeanObject {

  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  /* Members */
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

  /** Handles list filtering. */
  private static final ActionObserverFilterHandler filterHandler = new ActionObserverFilterHandler();

  /** Notifies observers of performed actions. */
  private static final ActionObserverPerformedHandler performedHandler = new ActionObserverPerformedHandler();

  /** The log to use. */
  private Log log = new Log();

  /** Synchronizes the log with the log of the component. */
  private BeanPropertySynchronizer propertySynchronizer;

  /** Stores all actions of the editor kit. */
  private ActionPool actionPool = new ActionPool();

  /** The list of action observers. */
  private ListenerList actionObservers;

  /** Indicates if an event notification is currently done to avoid cycles. */
  private boolean enabled;

  /** The editable range iterator. */
  private EditableElementIterator editableElementIterator = new EditableElementIterator();

  /** The block iterator. */
  private BlockLevelIterator blockLevelIterator = new BlockLevelIterator();

  /** The ID manager. */
  private IdManager idManager;

  /** The word-finished trigger. */
  private WordFinishedTrigger wordFinishedTrigger;

  /** The hierarchical properties for the markup language. */
  private MarkupLanguageConfig markupLanguageConfig = new MarkupLanguageConfig();

  /** The root (document element) formats. */
  private FormatList documentRootFormatList;

  /** The root (document element) element list. */
  private DocumentRootElementList documentRootElementList = new DocumentRootElementList();

  /** The change toolkit. */
  private ChangeToolkit changeToolkit;

  /** The list of inline-level elements. */
  final InlineLevelElementList inlineLevelElements = new InlineLevelElementList();

  /** The format provider for inline-level elements. */
  final GenericFormatProvider inlineLevelFormatProvider;

  /** The inline-level formats. */
  final FormatList inlineLevelFormatList = new FormatList();

  /** The list of block-level elements. */
  final BlockLevelElementList blockLevelElements = new BlockLevelElementList();

  /** The format provider for block-level elements. */
  final GenericFormatProvider blockLevelFormatProvider;

  /** The block-level formats. */
  final FormatList blockLevelFormatList = new FormatList();

  /** The format toolkit. */
  private final FormatToolkit formatToolkit = new FormatToolkit(this);

  /** The inline toolkit. */
  private final InlineToolkit inlineToolkit = new InlineToolkit(this);

  /** The block toolkit. */
  private final BlockToolkit blockToolkit = new BlockToolkit(this);

  /** The container toolkit. */
  private final ContainerToolkit containerToolkit = new ContainerToolkit(this);

  /** The list toolkit. */
  private final ListToolkit listToolkit = new ListToolkit(this);

  /** The table toolkit. */
  private final TableToolkit tableToolkit = new TableToolkit(this);

  /** The root block toolkit. */
  private final RootBlockToolkit rootBlockToolkit = new RootBlockToolkit(this);

  /** The comment toolkit. */
  private final CommentToolkit commentToolkit = new CommentToolkit(this);

  /** The style template manager. */
  private final StyleTemplateManager styleTemplateManager = new StyleTemplateManager(this);

  /** The reference toolkit. */
  private final ReferenceToolkit referenceToolkit = new ReferenceToolkit(this);

  /** The document statistics toolkit. */
  private final DocumentStatisticsToolkit documentStatisticsToolkit = new DocumentStatisticsToolkit(this);

  /** The component. */
  private JXMLComponent component;

  /** The Caret object. */
  private Caret caret;

  /** The document listener for the component. */
  private ComponentDocumentListener componentDocumentListener;

  /** The current document. */
  private PSVIDocumentImplExt document;

  /** The current styled document. */
  private CSSStyledDocument styledDocument;

  /** The input handler to be set at the transfer handler of the component. */
  private ImportHandler importHandler;

  /** The output handler to be set at the transfer handler of the component. */
  private ExportHandler exportHandler;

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
      }
      // The old value is kept so the property change event can report both the previous and the
      // new component.
      previousComponent = this.component;
      this.component = newComponent;
      if (this.component != null) {
        // The kit's "logger" property is bound to the component's log "logger" property; the last
        // argument, 2, is passed unchanged to the synchronizer.
        propertySynchronizer = new BeanPropertySynchronizer(log, "logger", this.component.getLog(), "logger", 2);

        final TransferHandler transferHandler;
        transferHandler = component.getTransferHandler();
        // The kit's current handlers are pushed onto the new component, so handlers set while no
        // component was attached still take effect.
        if (transferHandler instanceof XMLTransferHandler) {
          ((XMLTransferHandler) transferHandler).setImportHandler(importHandler);
          ((XMLTransferHandler) transferHandler).setExportHandler(exportHandler);
        }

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
   * Adds a handler for filtering root block elements.
   * @param elementHandler <CODE>ElementHandler</CODE>: The filter to add
   * @return <CODE>boolean</CODE>: True if the filter has been added
   * @see #removeRootElementFilter(ElementHandler)
   * @see #getRootElementFilterCount()
   * @see #getRootElementFilter(int)
   * @see #removeAllRootElementFilters()
   * @see #filterRootElement(Range)
   */
  public boolean addRootElementFilter(final ElementHandler elementHandler) {
    return rootBlockToolkit.addRootBlockFilter(elementHandler);
  }

  /**
   * Removes a handler for filtering root block elements.
   * @param elementHandler <CODE>ElementHandler</CODE>: The filter to remove
   * @return <CODE>boolean</CODE>: True if the filter has been removed
   * @see #addRootElementFilter(ElementHandler)
   * @see #getRootElementFilterCount()
   * @see #getRootElementFilter(int)
   * @see #removeAllRootElementFilters()
   * @see #filterRootElement(Range)
   */
  public boolean removeRootElementFilter(final ElementHandler elementHandler) {
    return rootBlockToolkit.removeRootBlockFilter(elementHandler);
  }

  /**
   * Removes all registered block filters.
   * @see #addRootElementFilter(ElementHandler)
   * @see #removeRootElementFilter(ElementHandler)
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
   * @see #addRootElementFilter(ElementHandler)
   * @see #removeRootElementFilter(ElementHandler)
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
   * @see #addRootElementFilter(ElementHandler)
   * @see #removeRootElementFilter(ElementHandler)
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
   * @see #addRootElementFilter(ElementHandler)
   * @see #removeRootElementFilter(ElementHandler)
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

  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  /* Related internal classes */
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

  /**
   * Updates the document of the editor kit when the view of the component changes.
   */
  final class ComponentDocumentListener implements DocumentListener {

    /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
    /* DocumentListener interface */
    /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

    /**
     * Called before the view initialization occurs.
     */
    @Override
    public void preViewInitialization() {
      // The document is applied before the view builds, so the kit and its actions are initialized
      // against the new document first.
      applyDocument(determineDocument());
    }

    /**
     * Called after the view initialization occurred.
     */
    @Override
    public void afterViewInitialization() {
    }

    /**
     * Called before the view closing occurs.
     */
    @Override
    public void preViewClosing() {
    }

    /**
     * Called after the view closing occurred.
     */
    @Override
    public void afterViewClosing() {
      // The document is cleared only after the view has closed, which releases actions and the
      // styled document.
      applyDocument(null);
    }
  }
}
