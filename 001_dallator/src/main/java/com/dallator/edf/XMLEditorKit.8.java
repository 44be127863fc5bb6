/*
 * Defines the editor's command actions as nested classes that turn key presses and menu commands
 * into calls on the caret, the component, the table and list toolkits, the kit's handler lists or
 * edit operations. Each action forwards its name, enabled state, kit and command to a base action
 * along with fixed arguments. Its actionPerformedImpl fetches the caret, component or kit from
 * that base and does nothing when the object is null. Formatting actions pair a new edit operation
 * with an element set taken from the kit when they are built. Zoom and rendering toggles are
 * property actions keyed by a property name.
 */
package com.dallator.edf;
import com.dallator.edf.action.BooleanPropertyAction;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.FloatPropertyAction;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.BlockEditOp;
import com.dallator.edf.editop.DeleteSelectionOp;
import com.dallator.edf.editop.DocumentRootEditOp;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatAttribute;
import com.dallator.edf.format.FormatChangeOp;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatSpec;
import com.dallator.edf.inline.InlineLevelCollector;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.swing.KeyStrokeFactory;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Node;

/**
 * Holds the zoom property name and the nested action types; every action keeps the kit it was
 * built with and reaches handler lists, element sets and toolkits through that kit or its base
 * class.
 */
public class XMLEditorKit extends BeanObject {

  /**
   * Property name passed by SetZoomAction, IncreaseZoomAction and ZoomAction to the
   * FloatPropertyAction constructor, so all three work on the same zoom property.
   */
  public static final String actionZoom = "zoom";

  /**
   * Base for the selection actions; it forwards its arguments and always passes the same fixed
   * integer to DefaultXMLAction, so subclasses differ only in their accelerator and
   * actionPerformedImpl.
   */
  public static class SelectAction
      extends DefaultXMLAction {
    public SelectAction(String name, boolean enabledState, XMLEditorKit editorKit,
                        String actionCommand) {
      super(name, enabledState, editorKit, actionCommand, 35);
    }
  }

  /**
   * Selects the whole document.
   */
  public static class SelectAllAction
      extends SelectAction {
    public SelectAllAction(String name, XMLEditorKit editorKit,
                           String actionCommand) {
      super(name, true, editorKit, actionCommand);
      // Binds the action to the A key, using the same flag pattern as the copy, cut and paste
      // actions.
      setAccelerator(KeyStrokeFactory.createKeyStroke(KeyEvent.VK_A, true,
          false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      Caret caret = getCaret();
      // With no caret there is nothing to select, so the action returns silently.
      if (caret != null) {
        caret.selectAll();
      }
    }
  }

  /**
   * Selects the caret's table rows.
   */
  public static class SelectTableRowAction
      extends SelectAction {
    public SelectTableRowAction(String name, XMLEditorKit editorKit,
                                String actionCommand) {
      super(name, true, editorKit, actionCommand);
    }

    protected void actionPerformedImpl(ActionEvent e) {
      Caret caret = getCaret();
      if (caret != null) {
        TableToolkit tableToolkit = getTableToolkit();

        // The toolkit can return null or an empty list when the caret is not in a table, and both
        // cases leave the selection unchanged.
        ArrayList rows = tableToolkit.getRowsByCaret();
        if (rows != null && !rows.isEmpty()) {
          // A single row is selected directly as a node; for several rows, each one is wrapped in
          // its own DomFragment and all are selected in one call, so a caret spanning three rows
          // gives an array of three fragments in list order.
          if (rows.size() == 1) {
            caret.selectNode( (Node) rows.get(0));
          }
          else {
            DomFragment[] fragment = new DomFragment[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
              fragment[i] = new DomFragment( (Node) rows.get(i));
            }
            caret.select(fragment);
          }
        }
      }
    }
  }

  /**
   * Selects the caret's table columns.
   */
  public static class SelectTableColumnAction
      extends SelectAction {
    public SelectTableColumnAction(String name, XMLEditorKit editorKit,
                                   String actionCommand) {
      super(name, true, editorKit, actionCommand);
    }

    protected void actionPerformedImpl(ActionEvent e) {
      Caret caret = getCaret();
      if (caret != null) {
        TableToolkit tableToolkit = getTableToolkit();

        // The same select-one-node or select-fragments scheme as for rows, applied to the columns
        // the toolkit reports for the caret.
        List columns = tableToolkit.getColumnsByCaret();
        if (columns != null && !columns.isEmpty()) {
          if (columns.size() == 1) {
            caret.selectNode( (Node) columns.get(0));
          }
          else {
            DomFragment[] fragment = new DomFragment[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
              fragment[i] = new DomFragment( (Node) columns.get(i));
            }
            caret.select(fragment);
          }
        }
      }
    }
  }

  /**
   * Selects the caret's table cells.
   */
  public static class SelectTableCellAction
      extends SelectAction {
    public SelectTableCellAction(String name, XMLEditorKit editorKit,
                                 String actionCommand) {
      super(name, true, editorKit, actionCommand);
    }

    protected void actionPerformedImpl(ActionEvent e) {
      Caret caret = getCaret();
      if (caret != null) {
        TableToolkit tableToolkit = getTableToolkit();

        // The same scheme again for cells; a null or empty result leaves the selection as it was.
        ArrayList cells = tableToolkit.getCellsByCaret();
        if (cells != null && !cells.isEmpty()) {
          if (cells.size() == 1) {
            caret.selectNode( (Node) cells.get(0));
          }
          else {
            DomFragment[] fragment = new DomFragment[cells.size()];
            for (int i = 0; i < cells.size(); i++) {
              fragment[i] = new DomFragment( (Node) cells.get(i));
            }
            caret.select(fragment);
          }
        }
      }
    }
  }

  /**
   * Selects the table captions at the caret, or else the captions of the
   * caret's table.
   */
  public static class SelectTableCaptionAction
      extends SelectAction {
    public SelectTableCaptionAction(String name, XMLEditorKit editorKit,
                                    String actionCommand) {
      super(name, true, editorKit, actionCommand);
    }

    protected void actionPerformedImpl(ActionEvent e) {
      Caret caret = getCaret();
      if (caret != null) {
        TableToolkit tableToolkit = getTableToolkit();

        ArrayList captions = tableToolkit.getCaptionsByCaret();
        // If the caret is not inside a caption, the captions of the table found by
        // getTableByCaret(1) are added to the same list instead, so the caption action also works
        // from anywhere in the table.
        if (captions.isEmpty()) {
          tableToolkit.collectTableCaptions(tableToolkit.getTableByCaret(1),
                                            captions);
        }
        // Unlike the row, column and cell actions, even a single caption is selected through a
        // one-element fragment array rather than selectNode.
        int count = captions.size();
        if (count > 0) {
          DomFragment[] fragment = new DomFragment[count];
          for (int i = 0; i < count; i++) {
            fragment[i] = new DomFragment( (Node) captions.get(i));
          }
          caret.select(fragment);
        }
      }
    }
  }

  /**
   * Selects the caret's list item.
   *
   **/
  public static class SelectListItemAction
      extends SelectAction {
    public SelectListItemAction(String name, XMLEditorKit editorKit,
                                   String actionCommand) {
      super(name, true, editorKit, actionCommand);
    }

    protected void actionPerformedImpl(ActionEvent e) {
      Caret caret = getCaret();
      if (caret != null) {
        ListToolkit listToolkit = getListToolkit();

        // Looks up the list item for the caret; when there is none, the selection stays unchanged.
        Node listItem = listToolkit.getListItemForCaret(0);
        if (listItem != null) {
          caret.selectNode(listItem);
        }
      }
    }
  }

  /**
   * Selects caret's list.
   *
   **/
  public static class SelectListAction
      extends SelectAction {
    public SelectListAction(String name, XMLEditorKit editorKit,
                            String actionCommand) {
      super(name, true, editorKit, actionCommand);
    }

    protected void actionPerformedImpl(ActionEvent e) {
      Caret caret = getCaret();
      if (caret != null) {
        ListToolkit listToolkit = getListToolkit();

        // The list is reached only through the caret's list item, so a caret outside every list
        // item selects nothing, and a null list for the item also selects nothing.
        Node listItem = listToolkit.getListItemForCaret(0);
        if (listItem != null) {
          Node list = listToolkit.getListForListItem(listItem);
          if (list != null) {
            caret.selectNode(list);
          }
        }
      }
    }
  }

  /**
   * Scrolls down by one unit.
   */
  public static class ScrollDownAction
      extends DefaultXMLAction {
    public ScrollDownAction(String name, XMLEditorKit editorKit,
                            String actionCommand) {
      // Sets an accelerator built from the single false flag; ScrollUpAction passes true, and that
      // flag is the only difference between the two bindings.
      super(name, true, editorKit, actionCommand, 3);
      setAccelerator(KeyStrokeFactory.createKeyStroke(false));
    }

    /**
     * The scroll actions act only on the component and never touch the caret or the document.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.scrollUnitDown();
      }
    }
  }

  /**
   * Scrolls up by one unit.
   */
  public static class ScrollUpAction
      extends DefaultXMLAction {
    public ScrollUpAction(String name, XMLEditorKit editorKit,
                          String actionCommand) {
      super(name, true, editorKit, actionCommand, 3);
      setAccelerator(KeyStrokeFactory.createKeyStroke(true));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.scrollUnitUp();
      }
    }
  }

  /**
   * Unlike the vertical scroll actions, this one sets no accelerator, so it runs only when it is
   * invoked by its command.
   */
  public static class ScrollLeftAction
      extends DefaultXMLAction {
    public ScrollLeftAction(String name, XMLEditorKit editorKit,
                            String actionCommand) {
      super(name, true, editorKit, actionCommand, 3);
    }

    protected void actionPerformedImpl(ActionEvent e) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.scrollUnitLeft();
      }
    }
  }

  public static class ScrollRightAction
      extends DefaultXMLAction {
    public ScrollRightAction(String name, XMLEditorKit editorKit,
                             String actionCommand) {
      super(name, true, editorKit, actionCommand, 3);
    }

    protected void actionPerformedImpl(ActionEvent e) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.scrollUnitRight();
      }
    }
  }

  /**
   * Enter key action: it performs no edit itself and passes control to whatever the kit's return
   * handler list contains.
   */
  public static class ReturnKeyAction
      extends DefaultXMLAction {
    public ReturnKeyAction(String name, XMLEditorKit editorKit,
                           String actionCommand) {
      super(name, true, editorKit, actionCommand, 39);
      setAccelerator(KeyStrokeFactory.createKeyStroke(KeyEvent.VK_ENTER, false,
          false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      XMLEditorKit editorKit = getEditorKit();
      if (editorKit != null) {
        // The behaviour of Enter is defined entirely by the handlers in this list, so changing
        // Enter handling means changing the list, not this action.
        editorKit.getReturnHandlerList().run();
      }
    }
  }

  public static class BackspaceKeyAction
      extends DefaultXMLAction {
    public BackspaceKeyAction(String name, XMLEditorKit editorKit,
                              String actionCommand) {
      super(name, true, editorKit, actionCommand, 39);
      // Backspace is bound without any modifier flag, and the edit is again left to a handler list
      // from the kit.
      setAccelerator(KeyStrokeFactory.createKeyStroke(KeyEvent.VK_BACK_SPACE,
          false, false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      XMLEditorKit editorKit = getEditorKit();
      if (editorKit != null) {
        editorKit.getBackspaceHandlerList().run();
      }
    }
  }

  public static class DeleteKeyAction
      extends DefaultXMLAction {
    public DeleteKeyAction(String name, XMLEditorKit editorKit,
                           String actionCommand) {
      super(name, true, editorKit, actionCommand, 39);
      // Delete uses its own handler list, separate from the Backspace list, so the two keys can
      // behave differently.
      setAccelerator(KeyStrokeFactory.createKeyStroke(KeyEvent.VK_DELETE,
          false, false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      XMLEditorKit editorKit = getEditorKit();
      if (editorKit != null) {
        editorKit.getDeleteHandlerList().run();
      }
    }
  }

  public static class TabKeyAction
      extends DefaultXMLAction {
    /**
     * Unlike Return, Backspace and Delete, the enabled state here comes from the caller.
     */
    public TabKeyAction(String name, boolean enabled, XMLEditorKit editorKit,
                        String actionCommand) {
      super(name, enabled, editorKit, actionCommand, 39);
      setAccelerator(KeyStrokeFactory.createKeyStroke(KeyEvent.VK_TAB,
          false, false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      XMLEditorKit editorKit = getEditorKit();
      if (editorKit != null) {
        editorKit.getTabHandlerList().run();
      }
    }
  }

  public static class ShiftTabKeyAction
      extends DefaultXMLAction {
    public ShiftTabKeyAction(String name, boolean enabled, XMLEditorKit editorKit,
                             String actionCommand) {
      super(name, enabled, editorKit, actionCommand, 39);
      // Same Tab key as TabKeyAction with only the third flag set, and it runs the kit's separate
      // shift-tab handler list.
      setAccelerator(KeyStrokeFactory.createKeyStroke(KeyEvent.VK_TAB,
          false, true, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      XMLEditorKit editorKit = getEditorKit();
      if (editorKit != null) {
        editorKit.getShiftTabHandlerList().run();
      }
    }
  }

  /**
   * Deletes any currently selected text or node.
   *
   */
  public static class DeleteSelectionAction
      extends DefaultXMLAction {
    /**
     * Stays false when the four-argument constructor is used, and is set only by the five-argument
     * one.
     */
    private boolean specialMode;

    public DeleteSelectionAction(String name, boolean enabled,
                                 XMLEditorKit editorKit,
                                 String actionCommand) {
      super(name, enabled, editorKit, actionCommand, 39);
    }

    public DeleteSelectionAction(String name, boolean enabled,
                                 XMLEditorKit editorKit,
                                 String actionCommand,
                                 boolean specialMode) {
      super(name, enabled, editorKit, actionCommand, 39);
      this.specialMode = specialMode;
    }

    public boolean isSpecialMode() {
      return specialMode;
    }

    protected void actionPerformedImpl(ActionEvent e) {
      Caret caret = getCaret();
      // The action runs only when a caret exists and holds a selection; otherwise the key does
      // nothing.
      if (caret != null && caret.hasSelection()) {
        DeleteSelectionOp op = new DeleteSelectionOp(getEditorKit());
        // The operation receives the caret's selection list before execute, and empty results are
        // always allowed whatever the mode.
        op.setSelection(caret.getSelectionList());
        op.setAllowEmpty(true);
        // Special mode is switched on only when requested; otherwise the operation keeps its own
        // default.
        if (specialMode) {
          op.setSpecialMode(true);
        }
        op.execute();
      }
    }
  }

  /**
   * Format iteration action on block level. Nodes as object of change.
   *
   */
  public static class BlockLevelFormatIterationAction
      extends FormatIterationAction {
    public BlockLevelFormatIterationAction(String name, boolean enabled,
                                           XMLEditorKit editorKit,
                                           String actionCommand, Format format,
                                           FormatIterator iterator) {
      // Each action gets a fresh BlockEditOp and the kit's block-level element set; the element
      // set is read at construction, so a null kit fails with a NullPointerException there.
      super(name, enabled, editorKit, actionCommand, format,
                                iterator, new BlockEditOp(),
                                editorKit.getBlockLevelElements());
    }
  }

  /**
   * Format action on block level. Nodes as object of change.
   *
   */
  public static class BlockLevelFormattingAction
      extends FormattingAction {
    public BlockLevelFormattingAction(String name, boolean enabled,
                                      XMLEditorKit editorKit,
                                      String actionCommand, Format format,
                                      Format switchOffFormat,
                                      boolean enableFormat) {
      // Same pairing as the block iteration action, with the switch-off format and the
      // enableFormat flag forwarded to FormattingAction.
      super(name, enabled, editorKit, actionCommand, format,
                                switchOffFormat, enableFormat,
            new BlockEditOp(),
                                editorKit.getBlockLevelElements());
    }
  }

  /**
   * Format iteration action on inline level. Elements as object of change.
   *
   */
  public static class InlineLevelFormatIterationAction
      extends FormatIterationAction {
    public InlineLevelFormatIterationAction(String name, boolean enabled,
                                            XMLEditorKit editorKit,
                                            String actionCommand,
                                            Format format,
                                            FormatIterator iterator) {
      // Uses a BlockEditOp as the block actions do; only the element set differs, taken from the
      // kit's inline-level elements.
      super(name, enabled, editorKit, actionCommand, format,
                                iterator, new BlockEditOp(),
                                editorKit.getInlineLevelElements());
    }
  }

  /**
   * Format action on inline level. Elements as object of change.
   *
   */
  public static class InlineLevelFormattingAction
      extends FormattingAction {
    public InlineLevelFormattingAction(String name, boolean enabled,
                                       XMLEditorKit editorKit,
                                       String actionCommand,
                                       Format format,
                                       Format switchOffFormat,
                                       boolean enableFormat) {
      super(name, enabled, editorKit, actionCommand, format,
                                switchOffFormat, enableFormat,
                                new BlockEditOp(),
                                editorKit.getInlineLevelElements());
    }
  }

  /**
   * Format iteration action on document root level.
   *
   */
  public static class DocumentRootFormatIterationAction
      extends FormatIterationAction {
    public DocumentRootFormatIterationAction(String name, boolean enabled,
                                             XMLEditorKit editorKit,
                                             String actionCommand,
                                             Format format,
                                             FormatIterator iterator) {
      // Pairs a DocumentRootEditOp with the kit's document roots, so the format is applied to root
      // elements instead of blocks or inline content.
      super(name, enabled, editorKit, actionCommand, format,
                                iterator, new DocumentRootEditOp(),
                                editorKit.getDocumentRoots());
    }
  }

  /**
   * Format action on document root level.
   *
   */
  public static class DocumentRootFormattingAction
      extends FormattingAction {
    public DocumentRootFormattingAction(String name, boolean enabled,
                                        XMLEditorKit editorKit,
                                        String actionCommand,
                                        Format format,
                                        Format switchOffFormat,
                                        boolean enableFormat) {
      // The document-root counterpart of the formatting action, forwarding the switch-off format
      // and the enableFormat flag unchanged.
      super(name, enabled, editorKit, actionCommand, format,
                                switchOffFormat, enableFormat,
                                new DocumentRootEditOp(),
                                editorKit.getDocumentRoots());
    }
  }

  /**
   * Clears formatting.
   *
   */
  public static class ClearFormattingAction
      extends DefaultXMLAction {
    public ClearFormattingAction(String name, boolean enabled,
                                 XMLEditorKit editorKit,
                                 String actionCommand) {
      super(name, enabled, editorKit, actionCommand, 39);
    }

    protected void actionPerformedImpl(ActionEvent e) {
      // The spec comes from an overridable factory; the built-in one never returns null, but an
      // override can return null to make the action do nothing.
      FormatSpec spec = createFormatToClear();
      if (spec != null) {
        InlineToolkit inlineToolkit = getInlineToolkit();
        // The operation gets its description, spec and inline elements before apply runs, so all
        // three must be set first.
        FormatChangeOp op = new FormatChangeOp(getEditorKit());
        op.setDescription("Clear Formatting");
        op.setSpec(spec);
        op.setElements(collectInlineElements());
        op.apply();
        // Runs only after apply, so the toolkit's inline format state is reset once the document
        // has been changed.
        inlineToolkit.resetInlineFormats();
      }
    }

    /**
     * Builds the set of attributes to strip, grouped by category on the spec, and uses scope 2.
     */
    protected FormatSpec createFormatToClear() {
      FormatSpec spec = new FormatSpec();
      spec.setScope(2);
      spec.addStyleAttribute(FormatAttribute.forName("style"));
      InlineToolkit inlineToolkit = getInlineToolkit();
      int count = inlineToolkit.getInlineFormatCount();
      // Adds one inline attribute per inline format registered with the toolkit, each a new
      // FormatAttribute made from that format's attribute; with three registered formats, three
      // inline attributes are added.
      for (int i = 0; i < count; i++) {
        spec.addInlineAttribute(
            new FormatAttribute(inlineToolkit.getInlineFormat(i)
                                .getFormatAttribute()));
      }
      // The fixed names below are grouped by category, and one name can appear in several
      // categories; "align", for instance, goes into the align, plain, valign and cell groups.
      spec.addAlignAttribute(FormatAttribute.forName("align"));
      spec.addStartAttribute(FormatAttribute.forName("start"));
      spec.addStartAttribute(FormatAttribute.forName("type"));
      spec.addTypeAttribute(FormatAttribute.forName("value"));
      spec.addTypeAttribute(FormatAttribute.forName("type"));
      spec.addAttribute(FormatAttribute.forName("align"));
      spec.addAttribute(FormatAttribute.forName("border"));
      spec.addAttribute(FormatAttribute.forName("width"));
      spec.addAttribute(FormatAttribute.forName("cellpadding"));
      spec.addAttribute(FormatAttribute.forName("cellspacing"));
      spec.addAttribute(FormatAttribute.forName("bgcolor"));
      spec.addAttribute(FormatAttribute.forName("valign"));
      spec.addValignAttribute(FormatAttribute.forName("align"));
      spec.addValignAttribute(FormatAttribute.forName("valign"));
      spec.addValignAttribute(FormatAttribute.forName("bgcolor"));
      spec.addCellAttribute(FormatAttribute.forName("bgcolor"));
      spec.addCellAttribute(FormatAttribute.forName("width"));
      spec.addCellAttribute(FormatAttribute.forName("height"));
      spec.addCellAttribute(FormatAttribute.forName("align"));
      spec.addCellAttribute(FormatAttribute.forName("valign"));
      spec.addSizeAttribute(FormatAttribute.forName("width"));
      spec.addSizeAttribute(FormatAttribute.forName("size"));
      spec.addHeightAttribute(FormatAttribute.forName("width"));
      spec.addHeightAttribute(FormatAttribute.forName("height"));
      return spec;
    }

    /**
     * Creates a new collector on every call and gathers the inline elements it derives from the
     * kit's inline-level element set.
     */
    private final ElementList collectInlineElements() {
      InlineLevelCollector collector = new InlineLevelCollector(getEditorKit());
      return collector.collect(getEditorKit().getInlineLevelElements());
    }
  }

  /**
   * Copies the selection.
   */
  public static class CopyAction
      extends DefaultXMLAction {
    public CopyAction(String name, XMLEditorKit editorKit, String actionCommand) {
      super(name, true, editorKit, actionCommand, 19);
      // Bound to the C key with the same flag pattern as Select All; copying is left entirely to
      // the component.
      setAccelerator(KeyStrokeFactory.createKeyStroke(KeyEvent.VK_C, true,
          false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.copy();
      }
    }
  }

  /**
   * Cuts the selection.
   */
  public static class CutAction
      extends DefaultXMLAction {
    public CutAction(String name, XMLEditorKit editorKit, String actionCommand) {
      super(name, true, editorKit, actionCommand, 23);
      // Bound to the X key; cutting is done by the component and its integer argument differs from
      // the copy action's.
      setAccelerator(KeyStrokeFactory.createKeyStroke(KeyEvent.VK_X, true, false,
          false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.cut();
      }
    }
  }

  /**
   * Pastes into the current position.
   */
  public static class PasteAction
      extends DefaultXMLAction {
    public PasteAction(String name, XMLEditorKit editorKit, String actionCommand) {
      super(name, true, editorKit, actionCommand, 39);
      // Bound to the V key; the component inserts the pasted content.
      setAccelerator(KeyStrokeFactory.createKeyStroke(KeyEvent.VK_V, true,
          false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.paste();
      }
    }
  }

  /**
   * Sets zoom factor.
   */
  public static class SetZoomAction
      extends FloatPropertyAction {
    public SetZoomAction(String name, XMLEditorKit editorKit,
                         String propertyName,
                         float newValueConstant) {
      super(name,
            true,
            editorKit,
            propertyName,
            3,
            actionZoom,
            1.0f);
      // The fixed zoom value is stored after the base constructor runs, and the base works with it
      // when the action fires.
      setNewValueConstant(newValueConstant);
    }

    public void setPropertyValue(float factor) {
      JXMLComponent component = getComponent();
      if (component != null) {
        // Zooming is always delegated to the component's context-sensitive setter, never applied
        // here.
        component.setZoomContextSensitive(factor);
      }
    }
  }

  /**
   * Increases zoom factor to next state.
   */
  public static class IncreaseZoomAction
      extends FloatPropertyAction {
    public IncreaseZoomAction(String name, XMLEditorKit editorKit,
                              String propertyName) {
      super(name,
            true,
            editorKit,
            propertyName,
            3,
            actionZoom,
            1.0f);
      // Changes the value type from the default and enables strict enabled-state handling in
      // FloatPropertyAction.
      setNewValueType(2);
      setStrictEnabledState(true);
    }

    public void setPropertyValue(float factor) {
      JXMLComponent component = getComponent();
      if (component != null) {
        // The factor is set first so that setZoomModeByZoom works from the new zoom value, not the
        // old one.
        component.setZoomContextSensitive(factor);
        component.setZoomModeByZoom();
      }
    }

    /**
     * Reports the component's next zoom step instead of its current factor.
     */
    protected float getCurrentValue() {
      JXMLComponent component = getComponent();
      return component.getNextZoom();
    }
  }

  /**
   * Sets zoom factor.
   */
  public static class ZoomAction
      extends FloatPropertyAction {
    public ZoomAction(String name, boolean enabled, XMLEditorKit editorKit,
                      String propertyName) {
      super(name,
            enabled,
            editorKit,
            propertyName,
            3,
            actionZoom,
            1.0f);
      // Sets a value type different from IncreaseZoomAction's and turns on string state with base
      // 100, rounding and a "%" suffix string.
      setNewValueType(3);
      setStringStateEnabled(true);
      setStringStateBase(100.0f);
      setStringStateRoundValue(true);
      setStringStateSuffixType(1);
      setStringStateSuffixString("%");
    }

    public void setPropertyValue(float factor) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.setZoomContextSensitive(factor);
      }
    }
  }

  /**
   * Toggles text anti aliasing.
   */
  public static class ToggleTextAntialiasingAction
      extends BooleanPropertyAction {
    public ToggleTextAntialiasingAction(String name, XMLEditorKit editorKit,
                                        String propertyName) {
      // Toggles the "textAntialiasing" property; the last argument is true here, as for the
      // graphic and image toggles.
      super(name,
            true,
            editorKit,
            propertyName,
            3,
            "textAntialiasing",
            true);
    }
  }

  /**
   * Toggles graphic anti aliasing.
   */
  public static class ToggleGraphicAntialiasingAction
      extends BooleanPropertyAction {
    public ToggleGraphicAntialiasingAction(String name, XMLEditorKit editorKit,
                                           String propertyName) {
      // Same setup as the text toggle, but for the "graphicAntialiasing" property.
      super(name,
            true,
            editorKit,
            propertyName,
            3,
            "graphicAntialiasing",
            true);
    }
  }

  /**
   * Toggles image anti aliasing.
   */
  public static class ToggleImageAntialiasingAction
      extends BooleanPropertyAction {
    public ToggleImageAntialiasingAction(String name, XMLEditorKit editorKit,
                                         String propertyName) {
      // Same setup as the text toggle, but for the "imageAntialiasing" property.
      super(name,
            true,
            editorKit,
            propertyName,
            3,
            "imageAntialiasing",
            true);
    }
  }

  /**
   * Toggles text fractional metrics.
   */
  public static class ToggleFractionalMetricsAction
      extends BooleanPropertyAction {
    public ToggleFractionalMetricsAction(String name, XMLEditorKit editorKit,
                                         String propertyName) {
      // The only rendering toggle whose last argument is false, for the "fractionalMetrics"
      // property.
      super(name,
            true,
            editorKit,
            propertyName,
            3,
            "fractionalMetrics",
            false);
    }
  }

}
