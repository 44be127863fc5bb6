/*
 * Binds to one component, mirrors its document and, while active, keeps box editors on the boxes
 * currently in the component's viewport. setComponent moves the document listener and the viewport
 * listener from the old component to the new one, removing every editor that was on the old one.
 * The inner viewport listener adds, rebuilds or removes an editor as boxes appear, change or
 * leave. It records each editor by its box so the editor can be found and released later. activate
 * replays the boxes already visible and deactivate removes all editors, so editors exist only
 * between these calls.
 */
package com.dallator.edf;

import com.dallator.edf.caret.Caret;
import com.dallator.edf.container.ContainerEditor;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.resources.EDFAnchor;
import com.dallator.util.ResourceToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.Painter;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;

import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class InputHandler extends BeanObject {

  //--------------------------------------------------------------------------
  // Constants
  //--------------------------------------------------------------------------

  public static final java.awt.Cursor DEFAULT_CURSOR
      = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR);
  public static final java.awt.Cursor TEXT_CURSOR
      = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.TEXT_CURSOR);

  /**
   * These custom cursors are loaded once per class from bundled images, and the two numbers are
   * the hotspot. Each can be null in a headless environment or when its image fails to load.
   */
  private static final java.awt.Cursor moveCursorImage
      = getCursor("move.png", 11, 11, "moveCursor");
  private static final java.awt.Cursor resizeSWCursorImage
      = getCursor("resizeSW.png", 8, 8, "resizeSWCursor");
  private static final java.awt.Cursor resizeSECursorImage
      = getCursor("resizeSE.png", 8, 8, "resizeSECursor");

  //--------------------------------------------------------------------------
  // Variables
  //--------------------------------------------------------------------------

  private JXMLComponent component;
  private PSVIDocumentImplExt document;
  private DocumentListener documentListener;

  private Cursor selectLeftCursor;
  private Cursor selectRightCursor;
  private Cursor selectUpCursor;
  private Cursor selectDownCursor;

  /**
   * Each instance starts with the shared class cursors; the setters replace them for this handler
   * only.
   */
  private Cursor moveCursor = moveCursorImage;
  private Cursor resizeSWCursor = resizeSWCursorImage;
  private Cursor resizeSECursor = resizeSECursorImage;

  private ViewportBoxListListener viewportBoxListListener;

  /**
   * Copied into each table editor when it is created, so a later change does not reach table
   * editors already built.
   */
  private boolean tableCellHeightEditable = true;

  private Painter painter = new Painter();

  /**
   * Only the active handler of a component keeps editors on the visible boxes.
   */
  private boolean active;

  //--------------------------------------------------------------------------
  // Constructors
  //--------------------------------------------------------------------------

  public InputHandler() {}

  public InputHandler(JXMLComponent component) {
    setComponent(component);
  }

  //--------------------------------------------------------------------------
  // Exposed methods
  //--------------------------------------------------------------------------

  public void setTableCellHeightEditable(boolean tableCellHeightEditable) {
    this.tableCellHeightEditable = tableCellHeightEditable;
  }

  public boolean isTableCellHeightEditable() {
    return tableCellHeightEditable;
  }

  //--------------------------------------------------------------------------
  // Accessor methods
  //--------------------------------------------------------------------------

  public final void setComponent(JXMLComponent component) {
    // Setting the same component again, or null while none is set, does nothing and fires no
    // event.
    if (!SystemToolkit.objectEquals(component, this.component)) {
      JXMLComponent oldComponent = this.component;
      if (oldComponent != null) {
        oldComponent.removePropertyChangeListener("document",
            documentListener);
        // The old component's document is dropped before its editors go, which fires a document
        // change to null.
        documentListener = null;
        updateDocument(null);

        // Editors are removed while the old listener still holds its node-to-editor map; the
        // listener is detached and discarded afterwards.
        viewportBoxListListener.removeAllEditors();
        oldComponent.getViewportBoxList().removeListener(viewportBoxListListener);
        viewportBoxListListener = null;
      }

      this.component = component;
      if (component != null) {
        // The new component's document is taken over at once, and the listener keeps it in step
        // with later "document" changes.
        updateDocument(component.getDocument());
        documentListener = new DocumentListener();
        component.addPropertyChangeListener("document", documentListener);

        // The new listener starts with an empty editor map.
        viewportBoxListListener = new ViewportBoxListListener();
        component.getViewportBoxList().addListener(viewportBoxListListener);
      }
      firePropertyChange("component", oldComponent, component);
    }
  }

  public final JXMLComponent getComponent() {
    return component;
  }

  /**
   * Makes this the handler that puts editors on the boxes in the viewport, beginning with the
   * boxes visible now.
   */
  public void activate() {
    // The flag guards the replay, so a second activate call has no effect.
    if (!active) {
      active = true;
      if (component != null && viewportBoxListListener != null) {
        // The visible boxes are copied to an array first, then each is passed through boxAdded as
        // if it had just appeared.
        Object[] boxes = component.getViewportBoxList().visibleBoxes.toArray();
        for (int i = 0; i < boxes.length; i++) {
          viewportBoxListListener.boxAdded((BoxViewNode) boxes[i]);
        }
      }
    }
  }

  /**
   * Takes away the editors this handler put on boxes.
   */
  public void deactivate() {
    if (active) {
      active = false;
      if (viewportBoxListListener != null) {
        // The listener stays attached to the component, so editors come back once activate is
        // called again.
        viewportBoxListListener.removeAllEditors();
      }
    }
  }

  public boolean isActive() {
    return active;
  }

  private void updateDocument(Document document) {
    if (!SystemToolkit.objectEquals(document, this.document)) {
      PSVIDocumentImplExt oldDocument = this.document;
      // Because of this cast, the document must be a PSVIDocumentImplExt or null; any other
      // Document type throws ClassCastException.
      this.document = (PSVIDocumentImplExt)document;
      firePropertyChange("document", oldDocument, document);
    }
  }

  public final Document getDocument() {
    return document;
  }

  //--------------------------------------------------------------------------
  // Cursor and caret
  //--------------------------------------------------------------------------

  /**
   * @todo enforce the execution in the event dispatching thread
   */
  public void setCursor(Cursor cursor) {
    // With no component set, the call is ignored; setCursorLater below behaves the same.
    if (component != null) {
      component.setCursor(cursor);
    }
  }

  public void setCursorLater(final Cursor cursor) {
    if (component != null) {
      component.setCursorLater(cursor);
    }
  }

  public Cursor getCursor() {
    if (component != null) {
      return component.getCursor();
    } else {
      return null;
    }
  }

  public Caret getCaret() {
    if (component != null) {
      return component.getCaret();
    } else {
      return null;
    }
  }

  public Painter getPainter() {
    return painter;
  }

  public void setSelectLeftCursor(Cursor selectLeftCursor) {
    this.selectLeftCursor = selectLeftCursor;
  }

  public Cursor getSelectLeftCursor() {
    return selectLeftCursor;
  }

  public void setSelectRightCursor(Cursor selectRightCursor) {
    this.selectRightCursor = selectRightCursor;
  }

  public Cursor getSelectRightCursor() {
    return selectRightCursor;
  }

  public void setSelectUpCursor(Cursor selectUpCursor) {
    this.selectUpCursor = selectUpCursor;
  }

  public Cursor getSelectUpCursor() {
    return selectUpCursor;
  }

  public void setSelectDownCursor(Cursor selectDownCursor) {
    this.selectDownCursor = selectDownCursor;
  }

  public Cursor getSelectDownCursor() {
    return selectDownCursor;
  }

  public void setMoveCursor(Cursor cursor) {
    this.moveCursor = cursor;
  }

  public Cursor getMoveCursor() {
    return moveCursor;
  }

  public void setResizeSECursor(Cursor cursor) {
    this.resizeSECursor = cursor;
  }

  public Cursor getResizeSECursor() {
    return resizeSECursor;
  }

  public void setResizeSWCursor(Cursor cursor) {
    this.resizeSWCursor = cursor;
  }

  public Cursor getResizeSWCursor() {
    return resizeSWCursor;
  }

  //--------------------------------------------------------------------------
  // Cursor resources
  //--------------------------------------------------------------------------

  protected static java.awt.Cursor getCursor(String cursorName, int x, int y, String name) {
    try {
      // In a headless environment nothing is loaded and the result is null. An IOException is
      // printed and also gives null, so callers must accept null cursors.
      return SystemToolkit.isHeadless() ? null
                                        : ResourceToolkit.getCustomCursor(URLToolkit.
          getResource(EDFAnchor.class, cursorName), x, y, name);
    }
    catch (IOException ex) {
      ex.printStackTrace();
      return null;
    }
  }

  //==========================================================================

  final class DocumentListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent e) {
      // Re-reads the document from the component rather than using the event's value, and
      // updateDocument fires only if the document differs.
      updateDocument(component.getDocument());
    }
  }

  final class ViewportBoxListListener implements ViewportBoxListener {

    /**
     * Maps each box node to the one editor this handler made for it. Every editor added to the
     * component's editor list is entered here, which lets removal find and release it.
     */
    private HashMap editorsByNode = new HashMap();

    public void boxAdded(BoxViewNode node) {
      // Skips boxes that already have an editor, so a replay from activate does not create
      // duplicates.
      if (active && !editorsByNode.containsKey(node)) {
        addEditorFor(node);
      }
    }

    public void boxChanged(BoxViewNode node) {
      if (!active) {
        return;
      }
      Object editor = editorsByNode.get(node);
      if (editor == null) {
        // No editor registered yet; try to create one now.
        addEditorFor(node);
      } else if (editor instanceof ReplacedElementEditor
          && (!node.isBlock() || !node.isContentInline())) {
        // A replaced-element editor is rebuilt once the box stops being a block with inline
        // content. The rebuild may yield no editor at all.
        removeEditorFor(node);
        addEditorFor(node);
      } else if (editor instanceof TableEditor
          && (!node.isTableBoxSemantic() || isRestrictedNode2(node))) {
        // A table editor is rebuilt when the box is no longer a table or has become restricted
        // against formatting, so createEditor can pick another editor or none.
        removeEditorFor(node);
        addEditorFor(node);
      } else if (editor instanceof ParagraphEditor) {
        // Paragraph editors, and container editors below, are always replaced on a change, so the
        // new editor matches the box's current kind.
        removeEditorFor(node);
        addEditorFor(node);
      } else if (editor instanceof ContainerEditor) {
        removeEditorFor(node);
        addEditorFor(node);
      } else {
        ((BoxViewEditor)editor).update();
      }
    }

    public void boxRemoved(BoxViewNode node) {
      removeEditorFor(node);
    }

    private boolean isRestrictedNode2(BoxViewNode node) {
      Node domNode = node.getNode();
      // Asks the editor kit whether the box's DOM node is restricted for the NO_FORMATTING set,
      // passing false as the flag argument.
      return component.getEditorKit().isRestrictedNode(domNode,
                                                       false,
                                                       RestrictionSet.
                                                       NO_FORMATTING);
    }

    private BoxViewEditor createEditor(BoxView boxView) {
      // The tests run in order. A table box that is not restricted gets a table editor. Otherwise
      // a block with inline, editable content gets a paragraph editor. Otherwise a node the kit
      // treats as a container, with block content and no restriction, gets a container editor.
      // Anything else, a missing component or a box with a null formatter gives null.
      if ((component != null)
          && (boxView != null)
          && !boxView.isFormatterNull()) {
        if (boxView.isTableBoxSemantic()
            && !isRestrictedNode2(boxView)) {
          TableEditor tableEditor = new TableEditor(InputHandler.this, boxView);
          tableEditor.setTableCellHeightEditable(tableCellHeightEditable);
          return tableEditor;
        } else if (boxView.isContentInline()
                   && boxView.isBlock()
                   && boxView.hasEditableContent()) {
          return new ParagraphEditor(InputHandler.this, boxView);
        } else {
          XMLEditorKit editorKit = component.getEditorKit();
          if (editorKit != null) {
            if (editorKit.isContainer(boxView.getNode())
                && boxView.isContentBlock()
                && !isRestrictedNode2(boxView)) {
              return new ContainerEditor(InputHandler.this, boxView);
            }
          }
          return null;
        }
      } else {
        return null;
      }
    }

    private void addEditorFor(BoxViewNode node) {
      // Only BoxView instances can get an editor; other box nodes are ignored.
      if (node instanceof BoxView) {
        BoxViewEditor editor = createEditor((BoxView)node);
        if (editor != null) {
          // The editor is registered with the component before init and update run, and it is
          // recorded in the map only after both return.
          getComponent().getBoxViewEditorList().addEditor(editor);
          editor.init();
          editor.update();
          editorsByNode.put(node, editor);
        }
      }
    }

    void removeAllEditors() {
      // Keys are copied first because removeEditorFor removes from the same map during the loop.
      Object[] nodes = editorsByNode.keySet().toArray();
      for (int i = 0; i < nodes.length; i++) {
        removeEditorFor((BoxViewNode) nodes[i]);
      }
    }

    private void removeEditorFor(BoxViewNode node) {
      // Removing from the map first makes a second removal for the same node do nothing.
      Object editor = editorsByNode.remove(node);
      if (editor != null) {
        // The editor leaves the component's list before it is released.
        getComponent().getBoxViewEditorList().removeEditor((BoxViewEditor)editor);
        ((BoxViewEditor)editor).release();
      }
    }
  }

}
