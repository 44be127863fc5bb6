/*
 * Nested helpers of the editor kit that turn caret state into actions and element lists, and
 * forward observer callbacks. The two delete handlers inspect the caret and, only when it has a
 * selection, invoke a named delete action and return true. With no selection they return false and
 * do nothing. The three element lists fill a caller-supplied list from either the dot or the
 * selection: the document root, inline fragments found through the inline toolkit or an inline
 * collector, or block elements from a block collector. The two listener handlers cast their
 * arguments and call the matching ActionObserver method.
 */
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
  * Handler that deletes an existing selection.
  *
  */
  final class DeleteSelectionHandler
    extends ContextHandler
  {
    /**
     * Returns true only after invoking "delete-selection", so a caret without a selection leaves
     * the document untouched and reports false.
     */
    public boolean handle()
    {
      Caret caret = getCaret();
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
    /**
     * Applies the same selection check as DeleteSelectionHandler but invokes
     * "delete-selection-special" instead.
     */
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
  * <code>CaretElementList</code> that holds the document root
  * element.
  *
  */
  final class DocumentRootElementList
    extends AbstractCaretElementList
  {
    /**
     * The root does not depend on the caret, so the selection and dot variants both delegate to
     * addDocumentRoot.
     */
    protected void collectForSelection(Caret caret, List elementList)
    {
      addDocumentRoot(elementList);
    }

    protected void collectForDot(Caret caret, List elementList)
    {
      addDocumentRoot(elementList);
    }

    /**
     * Left empty, so a change in the collected elements triggers nothing here; the other two lists
     * below do the same.
     */
    protected void listChanged(List currentElements)
    {}

    private void addDocumentRoot(List elementList)
    {
      // When getDocumentRoot yields null, the list is left unchanged rather than receiving a null
      // entry.
      Node rootElement = getDocumentRoot();
      if (rootElement != null)
      {
        elementList.add(rootElement);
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
      // Looks up the fragment list for the dot's block at the dot offset. A null result adds
      // nothing, so for a dot this list holds at most one entry.
      BlockFragmentList range = getInlineToolkit().getBlockFragmentList(caret.getDotBlock(), caret.getDot());
      if (range != null)
      {
        elementList.add(range);
      }
    }

    /**
     * Every selection type other than 1 falls through to the full selection list. Both branches
     * use the same inline collector, appending to elementList.
     */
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
    /**
     * For a dot, the block collector starts from the single dot element. For a selection, it gets
     * the caret's whole selection list.
     */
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
    /**
     * The casts require the listener to be an ActionObserver, the source an XMLAction and the
     * param an ActionEvent. Any other type throws ClassCastException before filter is called.
     */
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
    /**
     * This is the single-parameter counterpart of the filter handler: it delivers an
     * ActionPerformedEvent to the observer's performed method. A listener or param of another type
     * throws ClassCastException.
     */
    public void handleEvent(Object listener, Object param)
    {
      ((ActionObserver)listener).performed((ActionPerformedEvent)param);
    }
  }
}
