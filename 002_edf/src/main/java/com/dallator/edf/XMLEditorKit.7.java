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

  public static class SelectListAction extends SelectAction {
    public SelectListAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      Caret caret = getCaret();
      if (caret != null) {
        // Selection targets the list that encloses the caret's list item. If the caret is not
        // inside a list item, or the item has no list, the selection is left unchanged.
        ListToolkit listToolkit = getListToolkit();
        // The list item is looked up for the caret with argument 0. Both list selection actions
        // use the same call.
        Node listItem = listToolkit.getListItemForCaret(0);
        if (listItem != null) {
          Node xmlList = listToolkit.getListForListItem(listItem);
          if (xmlList != null) {
            caret.selectNode(xmlList);
          }
        }
      }
    }
  }


  public static class SelectListItemAction extends SelectAction {
    public SelectListItemAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      Caret caret = getCaret();
      if (caret != null) {
        ListToolkit listToolkit = getListToolkit();
        Node listItem = listToolkit.getListItemForCaret(0);
        if (listItem != null) {
          // Selects the whole list item node, not just its text.
          caret.selectNode(listItem);
        }
      }
    }
  }


  /**
   * This class implements an action for selecting all text in the editor.
   */
  public static class SelectAllAction extends SelectAction {

    public SelectAllAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description);
      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_A, true, false, false));
    }

    protected void actionPerformedImpl(ActionEvent event) {
      Caret caret = getCaret();
      if (caret != null) {
        // Selecting all needs a caret. Without one the action does nothing.
        caret.selectAll();
      }
    }
  }

  /**
   * This class implements an action for scrolling the component up.
   */
  public static class ScrollUpAction extends DefaultXMLAction {

    public ScrollUpAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3);
      setAccelerator(SwingToolkit.getScrollKeyStroke(true));
    }

    protected void actionPerformedImpl(ActionEvent event) {
      JXMLComponent component = getComponent();
      if (component != null) {
        // Scrolling needs the component. Without one the action does nothing.
        component.scrollUnitUp();
      }
    }
  }

  /**
   * This class implements an action for scrolling the component down.
   */
  public static class ScrollDownAction extends DefaultXMLAction {

    public ScrollDownAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3);
      setAccelerator(SwingToolkit.getScrollKeyStroke(false));
    }

    protected void actionPerformedImpl(ActionEvent event) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.scrollUnitDown();
      }
    }
  }

  /**
   * This class implements an action for scrolling the component left.
   */
  public static class ScrollLeftAction extends DefaultXMLAction {

    public ScrollLeftAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.scrollUnitLeft();
      }
    }
  }

  /**
   * This class implements an action for scrolling the component right.
   */
  public static class ScrollRightAction extends DefaultXMLAction {

    public ScrollRightAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.scrollUnitRight();
      }
    }
  }

  /**
   * This class implements an action for reacting on the RETURN key.
   */
  public static class ReturnKeyAction extends DefaultXMLAction {

    public ReturnKeyAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 39);
      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_ENTER, false, false, false));
    }

    protected void actionPerformedImpl(ActionEvent event) {
      XMLEditorKit kit = getEditorKit();
      if (kit != null) {
        // RETURN handling is delegated to the kit's handler list, so its behaviour depends on the
        // handlers registered there rather than on this action.
        kit.getReturnHandlerList().handle();
      }
    }
  }

  /**
   * This class implements an action for reacting on the BACKSPACE key.
   */
  public static class BackspaceKeyAction extends DefaultXMLAction {

    public BackspaceKeyAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 39);
      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_BACK_SPACE, false, false, false));
    }

    protected void actionPerformedImpl(ActionEvent event) {
      XMLEditorKit kit = getEditorKit();
      if (kit != null) {
        // BACKSPACE handling is delegated to the kit's backspace handler list.
        kit.getBackspaceHandlerList().handle();
      }
    }
  }

  /**
   * This class implements an action for reacting on the DELETE key.
   */
  public static class DeleteKeyAction extends DefaultXMLAction {

    public DeleteKeyAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 39);
      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_DELETE, false, false, false));
    }

    protected void actionPerformedImpl(ActionEvent event) {
      XMLEditorKit kit = getEditorKit();
      if (kit != null) {
        // DELETE handling is delegated to the kit's delete handler list.
        kit.getDeleteHandlerList().handle();
      }
    }
  }

  /**
   * This class implements an action for reacting on the TAB key.
   */
  public static class TabKeyAction extends DefaultXMLAction {

    public TabKeyAction(String name, boolean enabled, XMLEditorKit kit, String description) {
      super(name, enabled, kit, description, 39);
      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_TAB, false, false, false));
    }

    protected void actionPerformedImpl(ActionEvent event) {
      XMLEditorKit kit = getEditorKit();
      if (kit != null) {
        // TAB handling is delegated to the kit's tab handler list.
        kit.getTabHandlerList().handle();
      }
    }
  }

  /**
   * This class implements an action for reacting on the SHIFT+TAB key.
   */
  public static class ShiftTabKeyAction extends DefaultXMLAction {

    public ShiftTabKeyAction(String name, boolean enabled, XMLEditorKit kit, String description) {
      super(name, enabled, kit, description, 39);
      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_TAB, false, true, false));
    }

    protected void actionPerformedImpl(ActionEvent event) {
      XMLEditorKit kit = getEditorKit();
      if (kit != null) {
        // SHIFT+TAB has its own handler list, separate from plain TAB. Only the third flag differs
        // from the TAB key stroke.
        kit.getShiftTabHandlerList().handle();
      }
    }
  }

  /**
   * This class implements an action for deleting the selected text.
   */
  public static class DeleteSelectionAction extends DefaultXMLAction {

    private final boolean specialMode;

    private final boolean adjustWordSeparators;

    public DeleteSelectionAction(String name, boolean enabled, XMLEditorKit kit, String description) {
      super(name, enabled, kit, description, 39);
      specialMode = false;
      adjustWordSeparators = false;
    }

    public DeleteSelectionAction(String name, boolean enabled, XMLEditorKit kit, String description,
        boolean specialMode) {
      super(name, enabled, kit, description, 39);
      this.specialMode = specialMode;
      adjustWordSeparators = false;
    }

    public DeleteSelectionAction(
        String name,
        boolean enabled,
        XMLEditorKit kit,
        String description,
        boolean specialMode,
        boolean adjustWordSeparators) {
      super(name, enabled, kit, description, 39);
      this.specialMode = specialMode;
      this.adjustWordSeparators = adjustWordSeparators;
    }

    public boolean isSpecialMode() {
      return specialMode;
    }

    public boolean getAdjustWordSeparators() {
      return adjustWordSeparators;
    }

    protected void actionPerformedImpl(ActionEvent event) {
      Caret caret = getCaret();
      // Without a caret or a selection the action does nothing, so no empty deletion is recorded.
      if ((caret != null) && caret.hasSelection()) {
        // The deletion is fully configured before perform() is called. Range list, recorder, caret
        // update, word separator and table settings must all be set first, or the operation runs
        // with its defaults.
        Deletion deletion = new Deletion(getEditorKit());
        deletion.setRangeList(caret.getSelectionList());
        deletion.setRecorderByChangeToolkit();
        // Only special mode changes the caret update. Otherwise the Deletion keeps its own
        // default.
        if (specialMode) {
          deletion.setCaretUpdate(3);
        }
        deletion.setAdjustWordSeparators(adjustWordSeparators);
        // The table preserve type depends only on special mode: 1 when it is set and 2 otherwise.
        deletion.setTablePreserveType(specialMode ? 1 : 2);
        deletion.perform();
      }
    }
  }

  /**
   * This class implements an action for formatting the document roots.
   */
  public static class DocumentRootFormattingAction extends FormattingAction {

    private ElementEditabilityRequirement rootEditability = new ElementEditabilityRequirement();

    public DocumentRootFormattingAction(String name, boolean enabled, XMLEditorKit kit, String description, Format format,
        Format resetFormat, boolean specialMode) {
      super(name, enabled, kit, description, format, resetFormat, specialMode, new ElementFormattingOperation(), kit
          .getDocumentRoots());
      // The editability requirement needs the kit before it is registered. Registering it makes
      // the action's enabled state depend on whether the document roots can be edited.
      rootEditability.setEditorKit(kit);
      addEnabledStateRequirement(rootEditability);
    }

    public void init() {
      super.init();
      // The element list is refreshed from the kit on each init, because the roots may differ from
      // those passed to the constructor.
      rootEditability.setElementList(getEditorKit().getDocumentRoots());
    }

    public void release() {
      super.release();
      // The list is cleared on release so that the requirement no longer holds the document roots
      // after the action is released.
      rootEditability.setElementList(null);
    }
  }

  /**
   * This class implements an action for iterating the format of the document
   * roots.
   */
  public static class DocumentRootFormatIterationAction extends FormatIterationAction {

    private ElementEditabilityRequirement rootEditability = new ElementEditabilityRequirement();

    public DocumentRootFormatIterationAction(String name, boolean enabled, XMLEditorKit kit, String description,
        Format format, FormatIterator iterator) {
      super(name, enabled, kit, description, format, iterator, new ElementFormattingOperation(), kit.getDocumentRoots());
      // Same setup as in the root formatting action: the kit is set before the requirement becomes
      // part of the enabled state.
      rootEditability.setEditorKit(kit);
      addEnabledStateRequirement(rootEditability);
    }

    public void init() {
      super.init();
      // The root list is refreshed on init so that the requirement checks the current roots.
      rootEditability.setElementList(getEditorKit().getDocumentRoots());
    }

    public void release() {
      super.release();
      // The root list is dropped on release so that the released action holds no document nodes.
      rootEditability.setElementList(null);
    }
  }


  /**
   * This class implements an action for inline level formatting the selection.
   */
  public static class InlineLevelFormattingAction extends FormattingAction {

    public InlineLevelFormattingAction(String name, boolean enabled, XMLEditorKit kit, String description, Format format,
        Format resetFormat, boolean specialMode) {
      super(name, enabled, kit, description, format, resetFormat, specialMode, new GenericFormatting(), kit
          .getInlineLevelElements());
      // Format updates are switched off only for inline formatting. The block and root formatting
      // actions keep the default.
      setFormatUpdateEnabled(false);
    }
  }

  /**
   * This class implements an action for inline level format iteration on the
   * selected elements.
   */
  public static class InlineLevelFormatIterationAction extends FormatIterationAction {

    public InlineLevelFormatIterationAction(String name, boolean enabled, XMLEditorKit kit, String description,
        Format format, FormatIterator iterator) {
      super(name, enabled, kit, description, format, iterator, new GenericFormatting(), kit.getInlineLevelElements());
    }
  }


  /**
   * This class implements an action for block level formatting the selection.
   */
  public static class BlockLevelFormattingAction extends FormattingAction {

    public BlockLevelFormattingAction(String name, boolean enabled, XMLEditorKit kit, String description, Format format,
        Format resetFormat, boolean specialMode) {
      super(name, enabled, kit, description, format, resetFormat, specialMode, new GenericFormatting(), kit
          .getBlockLevelElements());
    }
  }

  /**
   * This class implements an action for block level format iteration on the
   * selected elements.
   */
  public static class BlockLevelFormatIterationAction extends FormatIterationAction {

    public BlockLevelFormatIterationAction(String name, boolean enabled, XMLEditorKit kit, String description,
        Format format, FormatIterator iterator) {
      super(name, enabled, kit, description, format, iterator, new GenericFormatting(), kit.getBlockLevelElements());
    }
  }

  /**
   * This class implements an action for cutting the selected text to the
   * clipboard.
   */
  public static class CutAction extends DefaultXMLAction {

    public CutAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 23);
      setAccelerator(SwingToolkit.getCutKeyStroke());
    }

    protected void actionPerformedImpl(ActionEvent event) {
      JXMLComponent component = getComponent();
      if (component != null) {
        // Cut, copy and paste all act through the component, so they do nothing when no component
        // is attached.
        component.cut();
      }
    }
  }

  /**
   * This class implements an action for copying the selected text to the clip
   * board.
   */
  public static class CopyAction extends DefaultXMLAction {

    public CopyAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 19);
      setAccelerator(SwingToolkit.getCopyKeyStroke());
    }

    protected void actionPerformedImpl(ActionEvent event) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.copy();
      }
    }
  }

  /**
   * This class implements an action for pasting the clipboard content to the
   * editor.
   */
  public static class PasteAction extends DefaultXMLAction {

    public PasteAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 39);
      setAccelerator(SwingToolkit.getPasteKeyStroke());
    }

    protected void actionPerformedImpl(ActionEvent event) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.paste();
      }
    }
  }

  /**
   * This class implements an action for toggling graphic anti aliasing.
   */
  public static class ToggleGraphicAntialiasingAction extends BooleanPropertyAction {

    public ToggleGraphicAntialiasingAction(String name, XMLEditorKit kit, String description) {
      // Toggles the "graphicAntialiasing" property, with true as its default.
      super(name, true, kit, description, 3, "graphicAntialiasing", true);
    }

  }

  /**
   * This class implements an action for toggling text anti aliasing.
   */
  public static class ToggleTextAntialiasingAction extends BooleanPropertyAction {

    public ToggleTextAntialiasingAction(String name, XMLEditorKit kit, String description) {
      // Toggles the "textAntialiasing" property, with true as its default.
      super(name, true, kit, description, 3, "textAntialiasing", true);
    }

  }

  /**
   * This class implements an action for toggling image anti aliasing.
   */
  public static class ToggleImageAntialiasingAction extends BooleanPropertyAction {

    public ToggleImageAntialiasingAction(String name, XMLEditorKit kit, String description) {
      // Toggles the "imageAntialiasing" property, with true as its default.
      super(name, true, kit, description, 3, "imageAntialiasing", true);
    }

  }

  /**
   * This class implements an action for toggling fractional metrics.
   */
  public static class ToggleFractionalMetricsAction extends BooleanPropertyAction {

    public ToggleFractionalMetricsAction(String name, XMLEditorKit kit, String description) {
      // Fractional metrics default to false, unlike the three antialiasing toggles.
      super(name, true, kit, description, 3, "fractionalMetrics", false);
    }

  }

  /**
   * This class implements an action for setting the editor's zoom.
   */
  public static class ZoomAction extends FloatPropertyAction {

    public ZoomAction(String name, boolean enabled, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3, "zoom", 1.0f);
      setNewValueType(3);
      setStringStateEnabled(true);
      // The text state is derived from the float property using a base of 100 and rounding, with a
      // constant "%" suffix. This differs from the raw stored value, whose default here is 1.0.
      setStringStateBase(100f);
      setStringStateRoundValue(true);
      setStringStateSuffixType(1);
      setStringStateSuffixConstant("%");
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        // Zoom changes go through the component rather than a plain property write, so the
        // component applies them in its own context-sensitive way.
        component.setZoomContextSensitive(newValue);
      }
    }
  }

  /**
   * This class implements an action for setting the zoom to a fixed value.
   */
  public static class SetZoomAction extends FloatPropertyAction {

    public SetZoomAction(String name, XMLEditorKit kit, String description, float zoom) {
      super(name, true, kit, description, 3, "zoom", 1.0f);
      // Always sets the given constant zoom rather than a value read from the user or from a
      // sequence.
      setNewValueConstant(zoom);
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.setZoomContextSensitive(newValue);
      }
    }
  }

  /**
   * This class implements an action for increasing the zoom stepwise.
   */
  public static class IncreaseZoomAction extends FloatPropertyAction {

    public IncreaseZoomAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3, "zoom", 1.0f);
      setNewValueType(2);
      setStrictEnabledState(true);
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.setZoomContextSensitive(newValue);
        // The zoom mode is derived from the zoom just applied, so this call must come after the
        // new zoom is set. Otherwise the mode would be computed from the previous value.
        component.setZoomModeByZoom();
      }
    }

    protected float getNewValueFromIterator() {
      // The stepped value comes from the component's own zoom sequence, not from adding a fixed
      // amount to the current zoom.
      return getComponent().getNextZoom();
    }
  }

  /**
   * This class implements an action for decreasing the zoom stepwise.
   */
  public static class DecreaseZoomAction extends FloatPropertyAction {

    public DecreaseZoomAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3, "zoom", 1.0f);
      setNewValueType(2);
      setStrictEnabledState(true);
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.setZoomContextSensitive(newValue);
        // Same order as in the increase action: the zoom is set first, then the zoom mode is
        // derived from it.
        component.setZoomModeByZoom();
      }
    }

    protected float getNewValueFromIterator() {
      // The previous value in the component's zoom sequence is used, so the decrease action walks
      // the same steps as the increase action in reverse.
      return getComponent().getPreviousZoom();
    }
  }

  /**
   * This class implements an action for setting the zoom mode.
   */
  public static class ZoomModeAction extends IntegerPropertyAction {

    public ZoomModeAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3, "zoomMode", 0);
      setNewValueType(3);
      setStringStateEnabled(true);
    }
  }


  /**
   * This class implements an action for setting the zoom mode to a fixed value.
   */
  public static class SetZoomModeAction extends IntegerPropertyAction {

    public SetZoomModeAction(String name, XMLEditorKit kit, String description, int mode) {
      super(name, true, kit, description, 3, "zoomMode", 0);
      // Always sets the given constant zoom mode.
      setNewValueConstant(mode);
    }
  }

  /**
   * This class implements an action for setting the editor's text size.
   */
  public static class TextSizeAction extends FloatPropertyAction {

    public TextSizeAction(String name, boolean enabled, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3, "textSize", 1.0f);
      setNewValueType(3);
      setStringStateEnabled(true);
      // Text size is shown the same way as zoom: derived with a base of 100, rounded, and given a
      // "%" suffix. The stored default is 1.0.
      setStringStateBase(100f);
      setStringStateRoundValue(true);
      setStringStateSuffixType(1);
      setStringStateSuffixConstant("%");
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        // Text size changes go through the component rather than a plain property write.
        component.setTextSizeContextSensitive(newValue);
      }
    }
  }

  /**
   * This class implements an action for setting the text size to a fixed value.
   */
  public static class SetTextSizeAction extends FloatPropertyAction {

    public SetTextSizeAction(String name, XMLEditorKit kit, String description, float textSize) {
      super(name, true, kit, description, 3, "textSize", 1.0f);
      // Always sets the given constant text size.
      setNewValueConstant(textSize);
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.setTextSizeContextSensitive(newValue);
      }
    }
  }

  /**
   * This class implements an action for increasing the text size stepwise.
   */
  public static class IncreaseTextSizeAction extends FloatPropertyAction {

    public IncreaseTextSizeAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3, "textSize", 1.0f);
      setNewValueType(2);
      setStrictEnabledState(true);
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.setTextSizeContextSensitive(newValue);
      }
    }

    protected float getNewValueFromIterator() {
      // The next text size comes from the component's own sequence of sizes.
      return getComponent().getNextTextSize();
    }
  }

  /**
   * This class implements an action for decreasing the text size stepwise.
   */
  public static class DecreaseTextSizeAction extends FloatPropertyAction {

    public DecreaseTextSizeAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3, "textSize", 1.0f);
      setNewValueType(2);
      setStrictEnabledState(true);
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.setTextSizeContextSensitive(newValue);
      }
    }

    protected float getNewValueFromIterator() {
      // The previous text size comes from the component's own sequence of sizes.
      return getComponent().getPreviousTextSize();
    }
  }

  /**
   * This class implements an action for setting the page mode of the pane.
   */
  public static class PageModeAction extends IntegerPropertyAction {

    public PageModeAction(String name, XMLEditorKit kit, String description) {
      super(name, true, kit, description, 3, "pageMode", 0);
      setNewValueType(3);
      setStringStateEnabled(true);
    }
  }

  /**
   * This class implements an action for setting the page mode of the view port
   * to a dedicated value.
   */
  public static class SetPageModeAction extends IntegerPropertyAction {

    public SetPageModeAction(String name, XMLEditorKit kit, String description, int mode) {
      super(name, true, kit, description, 3, "pageMode", 0);
      // Always sets the given constant page mode.
      setNewValueConstant(mode);
    }
  }

  /**
   * This class implements an action for specifying the current page index.
   */
  public static class PageIndexAction extends IntegerPropertyAction {

    public PageIndexAction(String name, boolean enabled, XMLEditorKit kit, String description) {
      // The page index starts at -1, which is also the value the first and last page actions
      // produce when there are no pages.
      super(name, enabled, kit, description, 3, "pageIndex", -1);
      setNewValueType(3);
      setStringStateEnabled(true);
      // The text state adds 1 to the stored zero-based index, and then appends " / " and the
      // current "pageCount" property. This lets the page position be shown together with the
      // total.
      setStringStateOffset(1);
      setStringStateSuffixType(3);
      setStringStateSuffixConstant(" / ");
      setStringStateSuffixPropertyName("pageCount");
    }
  }

  /**
   * This class implements an action for setting the current page index to a
   * fixed value.
   */
  public static class SetPageIndexAction extends IntegerPropertyAction {

    public SetPageIndexAction(String name, boolean enabled, XMLEditorKit kit, String description, int pageIndex) {
      super(name, enabled, kit, description, 3, "pageIndex", -1);
      // Always sets the given constant page index, which is zero-based like the other page
      // actions.
      setNewValueConstant(pageIndex);
    }
  }

  /**
   * This class implements an action for specifying the page index of the first
   * page within the document.
   */
  public static class SetPageIndexFirstAction extends IntegerPropertyAction {

    public SetPageIndexFirstAction(String name, boolean enabled, XMLEditorKit kit, String description) {
      super(name, enabled, kit, description, 3, "pageIndex", -1);
      setNewValueType(1);
      // The new value is read from "pageCount" and then adjusted by adjustNewValueFromProperty
      // before it is applied as the page index.
      setNewValuePropertyName("pageCount");
      setStrictEnabledState(true);
    }

    protected int adjustNewValueFromProperty(int newValue) {
      // With no pages the first-page action targets -1, the same value the page index starts from,
      // instead of a page that does not exist. Otherwise it targets index 0, so page indices are
      // zero-based. For example, a page count of 0 gives -1 and a page count of 12 gives 0.
      return (newValue == 0) ? -1 : 0;
    }
  }

  /**
   * This class implements an action for specifying the page index of the last
   * page within the document.
   */
  public static class SetPageIndexLastAction extends IntegerPropertyAction {

    public SetPageIndexLastAction(String name, boolean enabled, XMLEditorKit kit, String description) {
      super(name, enabled, kit, description, 3, "pageIndex", -1);
      setNewValueType(1);
      // The new value is read from "pageCount", and the adjustment below turns the count into the
      // last index.
      setNewValuePropertyName("pageCount");
      setStrictEnabledState(true);
    }

    protected int adjustNewValueFromProperty(int newValue) {
      // The last page is one below the page count because indices are zero-based. For example, a
      // count of 12 gives 11. A count of 0 gives -1, which matches the starting value of the page
      // index.
      return newValue - 1;
    }
  }


  /**
   * This class implements an action for increasing the page index stepwise.
   */
  public static class IncreasePageIndexAction extends IntegerPropertyAction {

    public IncreasePageIndexAction(String name, boolean enabled, XMLEditorKit kit, String description) {
      super(name, enabled, kit, description, 3, "pageIndex", -1);
      setNewValueType(2);
      setStrictEnabledState(true);
    }

    protected int getNewValueFromIterator() {
      int pageCount = getComponent().getPageCount();
      // Steps forward by one but never past the last page. For example, index 10 with 12 pages
      // gives 11, and index 11 stays at 11. With no pages the current value is returned unchanged,
      // so the index is not pushed away from -1.
      return (pageCount == 0) ? getPropertyValue() : Math.min(getPropertyValue() + 1, pageCount - 1);
    }

  }

  /**
   * This class implements an action for decreasing the page index stepwise.
   */
  public static class DecreasePageIndexAction extends IntegerPropertyAction {

    public DecreasePageIndexAction(String name, boolean enabled, XMLEditorKit kit, String description) {
      super(name, enabled, kit, description, 3, "pageIndex", -1);
      setNewValueType(2);
      setStrictEnabledState(true);
    }

    protected int getNewValueFromIterator() {
      // Steps back by one but never below the first page. For example, index 3 gives 2, and index
      // 0 stays at 0. With no pages the current value is kept, so a -1 index is not clamped to 0.
      return (getComponent().getPageCount() == 0) ? getPropertyValue() : Math.max(getPropertyValue() - 1, 0);
    }
  }



  /**
   * The cursor is loaded once when the class is loaded and is shared by every kit.
   */
  private final static Cursor selectLeftCursor = loadCursor("selectLeftCursor.gif", 16 + 1, 6 + 1, "selectLeftCursor");

  private BeanPropertySynchronizer propertySynchronizer;

  /**
   * The inline toolkit is bound to this kit while the kit is still being constructed.
   */
  private final InlineToolkit inlineToolkit = new InlineToolkit(this);

  /**
   * Default handler able to delete a single character before the current caret
   * or update the caret after a dot.
   */
  private ContextHandler deletePreviousCharacterHandler = new InlineToolkit.DeletePreviousCharacterDotHandler(this);


}
