package com.dallator.edf;
import com.dallator.edf.action.BooleanPropertyAction;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.FloatPropertyAction;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.action.IntegerPropertyAction;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.GenericFormatting;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BeanPropertySynchronizer;
import com.dallator.util.swing.SwingToolkit;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import org.w3c.dom.Node;

public class XMLEditorKit extends BeanObject {


  /**
   * This class is the superclass of all edit actions working on the
   * kit's current selection.
   */
  public static class SelectAction extends DefaultXMLAction {

    /**
     * Constructs a select action for the specified text editor kit.
     *
     * @param name Name of the action.
     * @param enabled Flag, specifying if this action is currently enabled.
     * @param kit The text editor kit containing the component and caret,
     *        affected by this action.
     * @param description A description for this action.
     */
    public SelectAction(String name, boolean enabled, XMLEditorKit kit, String description) {
      // Every select action passes the same constant to the superclass, so all of them share one
      // setting.
      super(name, enabled, kit, description, 35);
    }

  }

  /**
   * The cursor is loaded once when the class is loaded and is shared by every kit.
   */
  private final static Cursor selectLeftCursor = loadCursor("selectLeftCursor.gif", 16 + 1, 6 + 1, "selectLeftCursor");


}
