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

}
