/*
 * Base for editor actions tied to an XMLEditorKit, with a fixed id and accessibility flag.
 * Subclasses get null-safe access to the kit's component, document, caret and toolkits, and each
 * accessor returns null while no kit is set. Filter and performed events are forwarded to the kit.
 * isInitialized only reflects the flag that init and release set, so an override that skips the
 * super call leaves it unchanged.
 */
package com.dallator.edf;

import com.dallator.edf.action.ActionPerformedEvent;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.format.FormatToolkit;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.rootblock.RootBlockToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.action.DefaultAction;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public abstract class XMLAction extends DefaultAction {
  public static final String EDITOR_KIT_PROPERTY_NAME = "editorKit";

  /**
   * Key in the action's value table where setPublicName stores the name; a value that is not a
   * String counts as absent.
   */
  public static final String PUBLIC_NAME = "PublicName";

  public static final String PUBLIC_NAME_BEAN_PROPERTY = "publicName";

  private final String actionId;

  private final boolean accessible;

  private XMLEditorKit editorKit;

  private boolean initialized;

  /**
   * No name is passed to the superclass here, so getAccessibleDescription falls back to the id
   * unless a public name or Action.NAME is set later.
   */
  public XMLAction(String id, boolean accessible, XMLEditorKit editorKit) {
    actionId = id;
    this.accessible = accessible;
    setEditorKit(editorKit);
  }

  public XMLAction(String id, boolean accessible, XMLEditorKit editorKit, String name) {
    super(name);
    actionId = id;
    this.accessible = accessible;
    setEditorKit(editorKit);
  }

  public XMLAction(String id, boolean accessible, XMLEditorKit editorKit, String name, Icon icon) {
    super(name, icon);
    actionId = id;
    this.accessible = accessible;
    setEditorKit(editorKit);
  }

  public final String getId() {
    return actionId;
  }

  public final boolean isAccessible() {
    return accessible;
  }

  /**
   * Fallback order is public name, then Action.NAME, then the id, and values that are not Strings
   * are skipped. Example: public name unset and NAME "Bold" gives "Bold".
   */
  public String getAccessibleDescription() {
    Object value = getValue(PUBLIC_NAME);
    if (value instanceof String) {
      return (String) value;
    }
    value = getValue(Action.NAME);
    if (value instanceof String) {
      return (String) value;
    }
    return actionId;
  }

  /**
   * Final, so the constructors that call it cannot reach a subclass override. A property change
   * fires only when the kit actually differs.
   */
  public final void setEditorKit(XMLEditorKit editorKit) {
    if (!SystemToolkit.objectEquals(editorKit, this.editorKit)) {
      XMLEditorKit oldEditorKit = this.editorKit;
      this.editorKit = editorKit;
      firePropertyChange(EDITOR_KIT_PROPERTY_NAME, oldEditorKit, editorKit);
    }
  }

  public final XMLEditorKit getEditorKit() {
    return editorKit;
  }

  public void setPublicName(String name) {
    putValue(PUBLIC_NAME, name);
  }

  public boolean hasPublicName() {
    return getValue(PUBLIC_NAME) instanceof String;
  }

  public String getPublicName() {
    Object value = getValue(PUBLIC_NAME);
    if (value instanceof String) {
      return (String) value;
    }
    return null;
  }

  protected void init() {
    initialized = true;
  }

  protected void release() {
    initialized = false;
  }

  public final boolean isInitialized() {
    return initialized;
  }

  /**
   * Empty hooks for subclasses that act on the document; the base class keeps no state for them.
   */
  protected void initDocument() {
  }

  protected void releaseDocument() {
  }

  /**
   * Returns false when no editor kit is set; otherwise the kit's result is returned unchanged.
   */
  protected boolean fireFilterEvent(XMLAction action, ActionEvent evt) {
    if (editorKit != null) {
      return editorKit.fireFilterEvent(action, evt);
    }
    return false;
  }

  /**
   * Without an editor kit the event is silently dropped.
   */
  protected void firePerformedEvent(ActionPerformedEvent evt) {
    if (editorKit != null) {
      editorKit.firePerformedEvent(evt);
    }
  }

  public final JXMLComponent getComponent() {
    if (editorKit != null) {
      return editorKit.getComponent();
    }
    return null;
  }

  public final ChangeToolkit getChangeToolkit() {
    if (editorKit != null) {
      return editorKit.getChangeToolkit();
    }
    return null;
  }

  public final FormatToolkit getFormatToolkit() {
    if (editorKit != null) {
      return editorKit.getFormatToolkit();
    }
    return null;
  }

  public final InlineToolkit getInlineToolkit() {
    if (editorKit != null) {
      return editorKit.getInlineToolkit();
    }
    return null;
  }

  public final BlockToolkit getBlockToolkit() {
    if (editorKit != null) {
      return editorKit.getBlockToolkit();
    }
    return null;
  }

  public final ContainerToolkit getContainerToolkit() {
    if (editorKit != null) {
      return editorKit.getContainerToolkit();
    }
    return null;
  }

  public final ListToolkit getListToolkit() {
    if (editorKit != null) {
      return editorKit.getListToolkit();
    }
    return null;
  }

  public final TableToolkit getTableToolkit() {
    if (editorKit != null) {
      return editorKit.getTableToolkit();
    }
    return null;
  }

  public final RootBlockToolkit getRootBlockToolkit() {
    if (editorKit != null) {
      return editorKit.getRootBlockToolkit();
    }
    return null;
  }

  public final CommentToolkit getCommentToolkit() {
    if (editorKit != null) {
      return editorKit.getCommentToolkit();
    }
    return null;
  }

  public final ReferenceToolkit getReferenceToolkit() {
    if (editorKit != null) {
      return editorKit.getReferenceToolkit();
    }
    return null;
  }

  /**
   * Reached through the kit's component, so it is null if either the kit or its component is
   * missing.
   */
  public final PSVIDocumentImplExt getDocument() {
    if (editorKit != null) {
      JXMLComponent component = editorKit.getComponent();
      if (component != null) {
        return component.getDocument();
      }
    }
    return null;
  }

  public final Caret getCaret() {
    if (editorKit != null) {
      return editorKit.getCaret();
    }
    return null;
  }
}
