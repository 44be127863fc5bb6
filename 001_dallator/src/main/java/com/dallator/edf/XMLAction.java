/*
 * Base class for editor actions tied to an XMLEditorKit. Each action carries a fixed id and
 * accessibility flag, a bound editorKit property, and an initialized flag that init sets and
 * release clears; the document hooks are empty here. Filter and performed events, the component,
 * caret, document and each toolkit are reached through the kit. With no kit, these accessors
 * return null or false, or do nothing.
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

import javax.swing.Icon;

public abstract class XMLAction
	extends DefaultAction
{

	public static final String EDITOR_KIT_PROPERTY_NAME = "editorKit";
  public static final String PUBLIC_NAME = "PublicName";
  public static final String PUBLIC_NAME_BEAN_PROPERTY = "publicName";
  
  /**
   * Fixed at construction, and the last fallback of getAccessibleDescription.
   */
  private final String actionId;
  private final boolean accessible;
  private XMLEditorKit editorKit;
  /**
   * Starts false; only init and release change it.
   */
  private boolean initialized;
  
  public XMLAction(String actionId, boolean accessible, XMLEditorKit kit)
  {
    this.actionId = actionId;
    this.accessible = accessible;
    setEditorKit(kit);
  }
  
  public XMLAction(String actionId, boolean accessible, XMLEditorKit kit, String name)
  {
    super(name);
    this.actionId = actionId;
    this.accessible = accessible;
    setEditorKit(kit);
  }
  
  public XMLAction(String actionId, boolean accessible, XMLEditorKit kit, String name, Icon icon)
  {
    super(name, icon);
    this.actionId = actionId;
    this.accessible = accessible;
    setEditorKit(kit);
  }
  
  public final String getId()
  {
  	return actionId;
  }
  
  public final boolean isAccessible()
  {
  	return accessible;
  }
  
  public String getAccessibleDescription()
  {
  	// Falls back from the public name to the "Name" value and then to the id, skipping values that
  	// are not strings. Example: no public name and Name "Bold" gives "Bold".
  	Object publicName = getValue(PUBLIC_NAME);
  	if (publicName instanceof String)
      return (String)publicName;
    Object name = getValue("Name");
    if (name instanceof String)
    	return (String)name;
    return actionId;
  }
  
  public final void setEditorKit(XMLEditorKit editorKit)
  {
  	// Fires editorKit only when SystemToolkit.objectEquals reports a real change.
  	if (!SystemToolkit.objectEquals(editorKit, this.editorKit))
    {
      XMLEditorKit oldEditorKit = this.editorKit;
      this.editorKit = editorKit;
      firePropertyChange(EDITOR_KIT_PROPERTY_NAME, oldEditorKit, editorKit);
    }
  }
  
  public final XMLEditorKit getEditorKit()
  {
  	return editorKit;
  }

  public void setPublicName(String name)
  {
  	putValue(PUBLIC_NAME, name);
  }
  
  public boolean hasPublicName()
  {
    // A public name that is not a String counts as absent, the same way getPublicName and
    // getAccessibleDescription treat it.
    return getValue(PUBLIC_NAME) instanceof String;
  }
  
  public String getPublicName()
  {
  	Object name = getValue(PUBLIC_NAME);
    if (name instanceof String)
      return (String)name;
    return null;
  }

  protected void init()
  {
  	// Subclasses that override init or release must call super, or isInitialized will stop
  	// matching their state.
  	initialized = true;
  }
  
  protected void release()
  {
    initialized = false;
  }
  
  public final boolean isInitialized()
  {
    return initialized;
  }
  
  protected void initDocument()
	{
  }

  protected void releaseDocument()
  {
  }
  
  protected boolean fireFilterEvent(XMLAction action, ActionEvent evt)
	{
  	// Without a kit no filter runs and false is returned; otherwise the kit's answer is passed
  	// back unchanged.
  	if (editorKit != null)
    	return editorKit.fireActionFilterEvent(action, evt);
    return false;
  }
  
  protected void firePerformedEvent(ActionPerformedEvent evt)
  {
  	// With no kit the event is dropped without notice.
  	if (editorKit != null)
    	editorKit.fireActionPerformedEvent(evt);
  }

	// Convenience access to editor kit features
	
  public final JXMLComponent getComponent()
  {
  	// This getter and each one after it return null instead of throwing when no kit is attached,
  	// so callers must check the result.
  	if (editorKit != null)
      return editorKit.getComponent();
    return null;
  }
  
  public final ChangeToolkit getChangeToolkit()
  {
  	if (editorKit != null)
      return editorKit.getChangeToolkit();
    return null;
  }
  
  public final FormatToolkit getFormatToolkit()
  {
  	if (editorKit != null)
      return editorKit.getFormatToolkit();
    return null;
  }
  
  public final InlineToolkit getInlineToolkit()
  {
  	if (editorKit != null)
      return editorKit.getInlineToolkit();
    return null;
  }
  
  public final BlockToolkit getBlockToolkit()
  {
  	if (editorKit != null)
      return editorKit.getBlockToolkit();
    return null;
  }
  
  public final ContainerToolkit getContainerToolkit()
  {
  	if (editorKit != null)
      return editorKit.getContainerToolkit();
    return null;
  }
  
  public final ListToolkit getListToolkit()
  {
  	if (editorKit != null)
      return editorKit.getListToolkit();
    return null;
  }
  
  public final TableToolkit getTableToolkit()
  {
  	if (editorKit != null)
      return editorKit.getTableToolkit();
    return null;
  }
  
  public final RootBlockToolkit getRootBlockToolkit()
  {
  	if (editorKit != null)
      return editorKit.getRootBlockToolkit();
    return null;
  }
  
  public final CommentToolkit getCommentToolkit()
  {
  	if (editorKit != null)
      return editorKit.getCommentToolkit();
    return null;
  }
  
  public final ReferenceToolkit getReferenceToolkit() 
  {
  	if (editorKit != null)
      return editorKit.getReferenceToolkit();
    return null;
  }
  
  public final PSVIDocumentImplExt getDocument()
  {
  	// Needs both a kit and a component; if either is missing the result is null.
  	if (editorKit != null)
    {
    	JXMLComponent component = editorKit.getComponent();
      if (component != null)
      	return component.getDocument();
    }
    return null;
  }
  
  public final Caret getCaret()
  {
  	if (editorKit != null)
      return editorKit.getCaret();
    return null;
  }
  
}
