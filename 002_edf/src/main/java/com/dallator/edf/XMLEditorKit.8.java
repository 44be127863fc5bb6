package com.dallator.edf;
import com.dallator.edf.action.ActionObserver;
import com.dallator.edf.action.ActionPerformedEvent;
import com.dallator.edf.action.BooleanPropertyAction;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.ContextHandlerList;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.comments.CommentListStyleRange;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.editop.ElementPathCollector;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.transfer.ImportHandler;
import com.dallator.util.ListenerList;
import com.dallator.util.SystemToolkit;
import com.dallator.util.action.ActionPoolEvent;
import com.dallator.util.action.ActionPoolListener;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BeanPropertySynchronizer;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class XMLEditorKit extends BeanObject
{
                                                        /**
  * <code>XMLAction</code> that refreshes a view of the component.
  *
  */
  public static class RefreshAction
    extends DefaultXMLAction
  {
    public RefreshAction(String actionName, XMLEditorKit editorKit, String group, int refreshType)
    {
      super(actionName, true, editorKit, group, 1);
      this.refreshType = refreshType;
    }

    public int getRefreshType()
    {
      return refreshType;
    }

    protected void actionPerformedImpl(ActionEvent event)
    {
      JXMLComponent xmlComponent = getComponent();
      if (xmlComponent != null)
      {
        xmlComponent.refresh(parseRefreshType(event.getActionCommand()));
      }
    }

    /**
     * A numeric action command overrides the refresh type given at construction; a null or
     * non-numeric command falls back to the stored refreshType.
     */
    private int parseRefreshType(String actionCommand)
    {
      try
      {
        if (actionCommand != null)
        {
          return Integer.parseInt(actionCommand);
        }
      }
      catch (Throwable e) {}
      return refreshType;
    }

    private int refreshType = 0;
  }

                                                        /**
  * <code>XMLAction</code> that shows/hides markers.
  *
  */

  public static class ToggleShowMarkersAction
    extends BooleanPropertyAction
  {
    public ToggleShowMarkersAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, true, editorKit, group, 3, "showMarkers", false);
    }
  }

                                                        /**
  * <code>XMLAction</code> that shows/hides the table grid.
  *
  */
  public static class ToggleShowTableGridAction
    extends BooleanPropertyAction
  {
    public ToggleShowTableGridAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, true, editorKit, group, 3, "showTableGrid", true);
    }
  }

                                                        /**
  * <code>XMLAction</code> that shows/hides containers.
  *
  */
  public static class ToggleShowContainerGridAction
    extends BooleanPropertyAction
  {
    public ToggleShowContainerGridAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, true, editorKit, group, 3, "showContainerGrid", true);
    }
  }

                                                        /**
  * Abstract superclass for all actions associated with the
  * spellcheck facility.
  * These actions will be disabled
  * if the component does not have a spell check engine or
  * if the document is not initialized yet.
  *
  */
  protected abstract class AbstractSpellCheckAction
    extends DefaultXMLAction
  {
    public AbstractSpellCheckAction(String actionName, boolean keep, XMLEditorKit editorKit, String group, int type)
    {
      super(actionName, keep, editorKit, group, type);
    }

    public void init()
    {
      if (!isInitialized())
      {
        // The engine listener is added once per init/release cycle; the isInitialized guard keeps
        // repeated init calls from registering it twice.
        super.init();
        getComponent().addPropertyChangeListener("spellCheckEngine", engineAvailableListener);
      }
    }

    public void release()
    {
      if (isInitialized())
      {
        // The listener is removed before the superclass release so getComponent still returns the
        // component it was registered on.
        getComponent().removePropertyChangeListener("spellCheckEngine", engineAvailableListener);
        super.release();
      }
    }

    private boolean hasSpellCheckEngine()
    {
      JXMLComponent xmlComponent = getComponent();
      if (xmlComponent != null)
      {
        return (xmlComponent.getSpellCheckEngine() != null);
      }
      else
      {
        return false;
      }
    }

    public void setEnabled(boolean enabled)
    {
      // Enabling is granted only when a spell check engine and a document are both present; any
      // other request disables the action, so callers cannot force it on.
      if (enabled && hasSpellCheckEngine() && XMLEditorKit.this.hasDocument())
      {
        super.setEnabled(enabled);
      }
      else
      {
        super.setEnabled(false);
      }
    }

    private class EngineAvailableListener
      implements PropertyChangeListener
    {
      public void propertyChange(PropertyChangeEvent event)
      {
        // A change from one non-null engine to another leaves the enabled state alone; only the
        // transition from no engine to an engine re-enables.
        if (event.getNewValue() != null)
        {
          if (event.getOldValue() == null)
          {
            setEnabled(true);
          }
        }
        else
        {
          setEnabled(false);
        }
      }
    }

    private EngineAvailableListener engineAvailableListener = new EngineAvailableListener();
  }

                                                        /**
  * <code>Action</code> for toggling auto spellcheck.
  *
  */
  private class ToggleAutoSpellCheckAction
    extends AbstractSpellCheckAction
  {
    public ToggleAutoSpellCheckAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, true, editorKit, group, 3);
      // Disabled until init, because the spell checker listener is not yet attached and the
      // selected state is not yet known.
      setEnabled(false);
    }

    public void init()
    {
      if (!isInitialized())
      {
        // super.init must run first so the spell check engine listener is in place before this
        // action enables itself.
        super.init();
        XMLEditorKit.this.component.getSpellChecker().addPropertyChangeListener("spellCheckerEnabled", spellCheckEnabledListener);
        // setEnabled is still filtered by the engine and document checks in
        // AbstractSpellCheckAction, so this may leave the action disabled.
        setEnabled(true);
        putValue("SelectedState", isSpellCheckerEnabled() ? Boolean.TRUE : Boolean.FALSE);
      }
    }

    public void release()
    {
      if (isInitialized())
      {
        XMLEditorKit.this.component.getSpellChecker().removePropertyChangeListener("spellCheckerEnabled", spellCheckEnabledListener);
        setEnabled(false);
        super.release();
      }
    }

    protected void actionPerformedImpl(ActionEvent event)
    {
      JXMLComponent xmlComponent = getComponent();
      if (xmlComponent != null)
      {
        // Toggles the spell checker; the selected state follows through the spellCheckerEnabled
        // listener rather than being set here.
        xmlComponent.getSpellChecker().setEnabled(isSpellCheckerEnabled() == false);
        // Re-reads the state after the toggle, so markers are cleared only when the checker has
        // just been switched off.
        if (isSpellCheckerEnabled() == false)
        {
          xmlComponent.getSpellChecker().removeAllMisspelledMarker();
        }
      }
    }

    private boolean isSpellCheckerEnabled()
    {
      return getComponent().getSpellChecker().isEnabled();
    }

    private class SpellCheckEnabledListener
      implements PropertyChangeListener
    {
      public void propertyChange(PropertyChangeEvent event)
      {
        setSelectedState(isSpellCheckerEnabled());
      }
    }

    private SpellCheckEnabledListener spellCheckEnabledListener = new SpellCheckEnabledListener();
  }
                                                        /**
  * Handler that deletes an existing selection.
  *
  */
  final class DeleteSelectionHandler
    extends ContextHandler
  {
    public boolean handle()
    {
      Caret caret = getCaret();
      // Returns false without a selection so the handler list can offer the key to the next
      // handler.
      if (caret.hasSelection())
      {
        invokeAction("delete-selection");
        return true;
      }
      else
      {
        return false;
      }
    }
  }

                                                        /**
  * Handler that deletes an existing selection in the special way.
  *
  */
  final class DeleteSelectionSpecialHandler
    extends ContextHandler
  {
    public boolean handle()
    {
      Caret caret = getCaret();
      if (caret.hasSelection())
      {
        invokeAction("delete-selection-special");
        return true;
      }
      else
      {
        return false;
      }
    }
  }

                                                        /**
  * Listener to installed document.
  *
  */
  final class ComponentDocumentListener
    implements DocumentListener
  {
    public void preViewInitialization()
    {
      // The document is applied before view initialization so views are built against the current
      // document.
      applyDocument(determineDocument());
    }

    public void afterViewInitialization()
    {}

    public void preViewClosing()
    {}

    public void afterViewClosing()
    {
      // Clears the document only after the view is closed, so closing views still see it.
      applyDocument((PSVIDocumentImplExt)null);
    }
  }
                                                        /**
  * Listener to the component's <code>ActionPool</code>
  *
  */
  final class ActionPoolHandler
    implements ActionPoolListener
  {
    public void actionAdded(ActionPoolEvent event)
    {
      // Pool entries are cast to XMLAction; any other action type in the pool fails here with a
      // ClassCastException.
      installSingleAction((XMLAction)event.getNewAction());
    }

    public void actionReplaced(ActionPoolEvent event)
    {
      // A replacement is a removal followed by an addition, so the old action is deinstalled
      // before the new one takes its place.
      deinstallSingleAction((XMLAction)event.getOldAction());
      installSingleAction((XMLAction)event.getNewAction());
    }

    public void actionRemoved(ActionPoolEvent event)
    {
      deinstallSingleAction((XMLAction)event.getOldAction());
    }
  }

                                                        /**
  * <code>CaretElementList</code> that holds the document root
  * element.
  *
  */
  final class DocumentRootElementList
    extends AbstractCaretElementList
  {
    protected void collectForSelection(Caret caret, List elementList)
    {
      addDocumentRoot(elementList);
    }

    protected void collectForDot(Caret caret, List elementList)
    {
      addDocumentRoot(elementList);
    }

    protected void listChanged(List currentElements)
    {}

    private void addDocumentRoot(List elementList)
    {
      Node rootElement = getDocumentRoot();
      // With no document root the list stays empty rather than holding a null.
      if (rootElement != null)
      {
        elementList.add(rootElement);
      }
    }
  }
                                                        /**
  * <code>CaretElementList</code> that collects the <code>Element</code>s
  * for the current selection.
  *
  */
  final class ElementElementList
    extends AbstractCaretElementList
  {
    protected void collectForSelection(Caret caret, List elementList)
    {
      collectElements(caret.getSelectionList(), elementList, false);
    }

    protected void collectForDot(Caret caret, List elementList)
    {
      // The dot is wrapped in a one-element array so the same collectElements path serves both dot
      // and selection.
      Range dotElement = caret.getDotElement();
      collectElements(new Range[] {dotElement}, elementList, false);
    }

    protected void listChanged(List currentElements)
    {
      // Passes null as the old value, so listeners are notified on every change even when the list
      // contents compare equal.
      firePropertyChange("currentElements", null, currentElements);
      // Runs after the currentElements event, so currentAncestorFragment listeners see the new
      // element list already published.
      updateCurrentAncestor();
    }

    private void updateCurrentAncestor()
    {
      // Stays null when there are no current elements, when either end range is null or when
      // either boundary point cannot be found.
      BoundaryContainer container = null;
      try
      {
        List elements = getCurrentElements();
        int size = elements.size();
        if (size > 0)
        {
          Range first = (Range)elements.get(0);
          // Only the first and last entries are read, so the ancestor spans from the start of the
          // first element to the end of the last; entries in between do not affect it.
          Range last = (Range)elements.get(size - 1);
          if (first != null && last != null)
          {
            // One of the elements could be empty and will therefore be null
            BoundaryPoint start = getStartBoundaryPoint(first);
            BoundaryPoint end = getEndBoundaryPoint(last);
            if (start != null && end != null)
            {
              container = new BoundaryContainer(start, end);
            }
          }
        }
      }
      catch (Throwable th)
      {
        getLog().throwable(th);
      }
      // The event fires only when the container actually differs, so repeated caret moves inside
      // the same span produce no property change.
      if (!SystemToolkit.objectEquals(container, currentAncestorFragment))
      {
        Range oldAncestor = currentAncestorFragment;
        currentAncestorFragment = container;
        firePropertyChange("currentAncestorFragment", oldAncestor, container);
      }
    }
  }
                                                        /**
  * <code>CaretElement</code> that collects the <code>Element</code> for
  * the current selection.
  *
  */
  final class InlineLevelElementList
    extends AbstractCaretElementList
  {
    protected void collectForDot(Caret caret, List elementList)
    {
      BlockFragmentList range = getInlineToolkit().getBlockFragmentList(caret.getDotBlock(), caret.getDot());
      // A null block fragment list adds nothing, leaving the inline list empty at this dot.
      if (range != null)
      {
        elementList.add(range);
      }
    }

    protected void collectForSelection(Caret caret, List elementList)
    {
      // selection type 1: word selection
      if (caret.getSelectionType() == 1)
      {
        inlineLevelCollector.collect(caret.getWordSelection(), elementList);
      }
      else
      {
        inlineLevelCollector.collect(caret.getSelectionList(), elementList);
      }
    }

    protected void listChanged(List currentElements)
    {}
  }
                                                        /**
  * <code>CaretElement</code> that collects the block level <code>Element</code>
  * for the current selection.
  *
  */
  final class BlockLevelElementList
    extends AbstractCaretElementList
  {
    protected void collectForDot(Caret caret, List elementList)
    {
      blockLevelCollector.collect(caret.getDotElement(), elementList);
    }

    protected void collectForSelection(Caret caret, List elementList)
    {
      blockLevelCollector.collect(caret.getSelectionList(), elementList);
    }

    protected void listChanged(List currentElements)
    {}
  }
                                                        /**
  * Handler for action filters.
  *
  */
  static final class ActionObserverFilterHandler
    implements ListenerList.DoubleParamHandler
  {
    public void handleEvent(Object listener, Object source, Object param)
    {
      ((ActionObserver)listener).filter((XMLAction)source, (ActionEvent)param);
    }
  }
                                                        /**
  * Handler for action events.
  *
  */
  static final class ActionObserverPerformedHandler
    implements ListenerList.SingleParamHandler
  {
    public void handleEvent(Object listener, Object param)
    {
      ((ActionObserver)listener).performed((ActionPerformedEvent)param);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>InlineToolkit.DefaultKeyTypedAction</code>.
  */
  public static class DefaultKeyTypedAction
    extends InlineToolkit.DefaultKeyTypedAction
  {
    public DefaultKeyTypedAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>InlineToolkit.InsertTabAction</code>.
  */
  public static class InsertTabAction
    extends InlineToolkit.InsertTabAction
  {
    public InsertTabAction(String actionName, boolean keep, XMLEditorKit editorKit, String group)
    {
      super(actionName, keep, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>BlockToolkit.InsertParagraphBreakAction</code>.
  */
  public static class InsertParagraphBreakAction
    extends BlockToolkit.InsertParagraphBreakAction
  {
    public InsertParagraphBreakAction(String actionName, boolean keep, XMLEditorKit editorKit, String group)
    {
      super(actionName, keep, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>InlineToolkit.DeleteTabAction</code>.
  */
  public static class DeleteTabAction
    extends InlineToolkit.DeleteTabAction
  {
    public DeleteTabAction(String actionName, boolean keep, XMLEditorKit editorKit, String group)
    {
      super(actionName, keep, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>InlineToolkit.DeleteNextCharacterAction</code>.
  */
  public static class DeleteNextCharacterAction
    extends InlineToolkit.DeleteNextCharacterAction
  {
    public DeleteNextCharacterAction(String actionName, boolean keep, XMLEditorKit editorKit, String group)
    {
      super(actionName, keep, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>InlineToolkit.DeletePreviousCharacterAction</code>.
  */
  public static class DeletePreviousCharacterAction
    extends InlineToolkit.DeletePreviousCharacterAction
  {
    public DeletePreviousCharacterAction(String actionName, boolean keep, XMLEditorKit editorKit, String group)
    {
      super(actionName, keep, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>BlockToolkit.DeleteNextParagraphBreakAction</code>.
  */
  public static class DeleteNextParagraphBreakAction
    extends BlockToolkit.DeleteNextParagraphBreakAction
  {
    public DeleteNextParagraphBreakAction(String actionName, boolean keep, XMLEditorKit editorKit, String group)
    {
      super(actionName, keep, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>BlockToolkit.DeletePreviousParagraphBreakAction</code>.
  */
  public static class DeletePreviousParagraphBreakAction
    extends BlockToolkit.DeletePreviousParagraphBreakAction
  {
    public DeletePreviousParagraphBreakAction(String actionName, boolean keep, XMLEditorKit editorKit, String group)
    {
      super(actionName, keep, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>BlockToolkit.DeleteParagraphAction</code>.
  */
  public static class DeleteBlockAction
    extends BlockToolkit.DeleteParagraphAction
  {
    public DeleteBlockAction(String actionName, boolean keep, XMLEditorKit editorKit, String group)
    {
      super(actionName, keep, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>BlockToolkit.BlockFormattingAction</code>.
  */
  public static class BlockFormattingAction
    extends BlockToolkit.BlockFormattingAction
  {
    public BlockFormattingAction(String actionName, boolean keep, XMLEditorKit editorKit, String group,
      Format absolutePrototypeFormat, Format inverseAbsolutePrototypeFormat, boolean permanent)
    {
      super(actionName, keep, editorKit, group, absolutePrototypeFormat, inverseAbsolutePrototypeFormat, permanent);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>BlockToolkit.BlockFormatIterationAction</code>.
  */
  public static class BlockFormatIterationAction
    extends BlockToolkit.BlockFormatIterationAction
  {
    public BlockFormatIterationAction(String actionName, boolean keep, XMLEditorKit editorKit, String group,
      Format referenceFormat, FormatIterator iterator)
    {
      super(actionName, keep, editorKit, group, referenceFormat, iterator);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>BlockToolkit.InsertNextElementTemplateAction</code>.
  */
  public static class InsertNextElementTemplateAction
    extends BlockToolkit.InsertNextElementTemplateAction
  {
    public InsertNextElementTemplateAction(String actionName, boolean keep, XMLEditorKit editorKit, String group)
    {
      super(actionName, keep, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>BlockToolkit.InsertParagraphAction</code>.
  */
  public static class InsertParagraphAction
    extends BlockToolkit.InsertParagraphAction
  {
    public InsertParagraphAction(String actionName, boolean keep, XMLEditorKit editorKit, String group,
      int direction, boolean move)
    {
      super(actionName, keep, editorKit, group, direction, move);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>ListToolkit.InsertListItemBreakAction</code>.
  */
  public static class InsertListItemBreakAction
    extends ListToolkit.InsertListItemBreakAction
  {
    public InsertListItemBreakAction(String actionName, boolean keep, XMLEditorKit editorKit, String group)
    {
      super(actionName, keep, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>CommentToolkit.RemoveCommentAction</code>.
  */
  public static class RemoveCommentAction
    extends CommentToolkit.RemoveCommentAction
  {
    public RemoveCommentAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, true, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>CommentListStyleRange.SetDisplayModeAction</code>.
  */
  public static class ShowCommentsAction
    extends CommentListStyleRange.SetDisplayModeAction
  {
    public ShowCommentsAction(String actionName, XMLEditorKit editorKit, String group, int mode)
    {
      super(actionName, editorKit, group, mode);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>TableToolkit.SelectTableAction</code>.
  */
  public static class SelectTableAction
    extends TableToolkit.SelectTableAction
  {
    public SelectTableAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>TableToolkit.SelectCaptionAction</code>.
  */
  public static class SelectTableCaptionAction
    extends TableToolkit.SelectCaptionAction
  {
    public SelectTableCaptionAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>TableToolkit.SelectRowAction</code>.
  */
  public static class SelectTableRowAction
    extends TableToolkit.SelectRowAction
  {
    public SelectTableRowAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>TableToolkit.SelectColumnAction</code>.
  */
  public static class SelectTableColumnAction
    extends TableToolkit.SelectColumnAction
  {
    public SelectTableColumnAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, editorKit, group);
    }
  }

                                                        /**
  * <code>BeanObject</code> style wrapper for
  * <code>TableToolkit.SelectCellAction</code>.
  */
  public static class SelectTableCellAction
    extends TableToolkit.SelectCellAction
  {
    public SelectTableCellAction(String actionName, XMLEditorKit editorKit, String group)
    {
      super(actionName, editorKit, group);
    }
  }

  /**
   * The loaded cursor is shared by all editor kits because it is static.
   */
  private static final Cursor selectLeftCursor = loadCursor("selectLeftCursor.gif", 17, 7, "selectLeftCursor");

  private BeanPropertySynchronizer propertySynchronizer;
  final ElementPathCollector inlineLevelCollector;
  final ElementPathCollector blockLevelCollector;
  private Range currentAncestorFragment;
  private final InlineToolkit inlineToolkit = new InlineToolkit(this);
  private final DocumentStatisticsToolkit documentStatisticsToolkit = new DocumentStatisticsToolkit(this);
  private JXMLComponent component;
  private PSVIDocumentImplExt document;
  private CSSStyledDocument styledDocument;
  private ImportHandler importHandler;
  private ContextHandlerList contextHandlers = new ContextHandlerList();
  private ContextHandler insertListItemBreakHandler = new ListToolkit.InsertListItemBreakDotHandler(this);
  private ContextHandler contextHandler = new TableToolkit.MovePreviousTableCellDotHandler(this);
}
