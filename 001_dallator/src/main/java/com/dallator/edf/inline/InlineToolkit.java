/*
 * Gives an XML editor kit its inline editing support: finding the fragment before or after the
 * caret, whitespace runs, read-only tests, looking up formats up the node hierarchy, and
 * collecting block fragment lists. The toolkit owns a format registry that is wired, in the
 * constructor and only when a kit is given, to a caret-driven element list and a shared format
 * provider, plus two prototype collectors. The nested actions for typing, character deletion, tab
 * insertion and deletion, and formatting reach the toolkit through the kit's getInlineToolkit. The
 * nested conditions run the same lookups before invoking an action by name, so they succeed only
 * when that action will find something to act on. The typing and deleting actions remember the
 * last caret state to decide whether an edit joins the current undo step or begins a new one.
 */
package com.dallator.edf.inline;

import com.dallator.edf.BaseToolkit;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ActionCondition;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.DeleteSelectionOp;
import com.dallator.edf.editop.ElementEdit;
import com.dallator.edf.format.FormatRegistry;
import com.dallator.edf.format.FormatFilter;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatSelector;
import com.dallator.edf.format.Format;
import com.dallator.edf.block.BlockFragmentListCollector;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.block.BlockSelection;
import com.dallator.edf.block.LockableElement;
import com.dallator.util.BreakIteratorFactory;
import com.dallator.util.ObjectUtils;
import com.dallator.util.TextSearch;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomRanges;

import java.awt.event.ActionEvent;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Inline toolkit.
 *
 */
public class InlineToolkit extends BaseToolkit
{
   // Constants --------------------------------------------------------------

   public static final String CONFIG_PROPERTY = "config";

   // Fields -----------------------------------------------------------------

   private XMLEditorKit editorKit;

   /**
    * Current configuration, null until set. It changes only through setConfig, so listeners of
    * CONFIG_PROPERTY hear every change.
    */
   private LayoutException config;

   /**
    * Shared with the format registry through the constructor and used directly by
    * getFormatForBlockFragmentList. It is built with a reference back to this toolkit.
    */
   FormatProvider formatProvider = new FormatProvider(this);

   /**
    * Element list of block fragment lists at the caret. The format registry reads it, and the
    * formatting actions receive the same instance through getBlockFragmentLists.
    */
   private BlockFragmentListElementList blockFragmentLists = new BlockFragmentListElementList();

   /**
    * Registry to manage inline formats.
    **/
   private FormatRegistry formatRegistry = new FormatRegistry();

   /**
    * Null until getBreakIterator first creates it, then reused by every caller.
    */
   private BreakIterator breakIterator;

   /**
    * Prototype collector, and the same holds for the block fragment list collector below. Both
    * stay null when the toolkit is built without an editor kit, so the collect and create methods
    * need a toolkit that was built with a kit.
    */
   private InlineFragmentCollector inlineFragmentCollector;

   /**
    * Used directly by collectBlockFragmentLists and cloned by createBlockFragmentListCollector, so
    * callers of the create method never get the configured prototype itself.
    */
   private BlockFragmentListCollector blockFragmentListCollector;

   // Constructors -----------------------------------------------------------

   public InlineToolkit(XMLEditorKit editorKit)
   {
      // The base toolkit receives the kit even when it is null. The wiring below is then skipped,
      // and editorKit and both collectors stay null.
      super(editorKit);
      if (editorKit != null)
      {
         this.editorKit = editorKit;

         // The element list must know the kit before the registry uses it to find elements at the
         // caret. The registry then reads formats through the same format provider that
         // getFormatForBlockFragmentList uses.
         blockFragmentLists.setEditorKit(editorKit);
         formatRegistry.setElementList(blockFragmentLists);
         formatRegistry.setFormatProvider(formatProvider);

         inlineFragmentCollector = new InlineFragmentCollector();
         inlineFragmentCollector.setEditorKit(editorKit);

         blockFragmentListCollector = new BlockFragmentListCollector(editorKit);
         blockFragmentListCollector.setFlags(3);
      }
   }

   // Private classes --------------------------------------------------------

   // ----------------------------------------------------------------
   /**
    * This class represents a list of elements on the current cursor position,
    * line selection or word selection.
    */
   final class BlockFragmentListElementList extends AbstractCaretElementList
   {
      // Implementation ----------------------------------------------

      /**
       * Collects component elements for the selection of given caret.
       *
       * @param sourceList
       *          Caret holding the selection.
       * @param list
       *          List for destination nodes.
       */
      protected void collectForSelection(Caret sourceList, List list)
      {
         // Selection type 1 takes the caret's word selection as the source range, and any other
         // type takes its selection list. Results are appended to list with removeMultiple false,
         // so the shared block fragment list collector does the work.
         if (sourceList.getSelectionType() == 1)
         {
            collectBlockFragmentLists(sourceList.getWordSelection(), list, false);
         }
         else
         {
            collectBlockFragmentLists(sourceList.getSelectionList(), list, false);
         }
      }

      /**
       * Collects component elements for the dot of given caret.
       *
       * @param caret
       *          Caret holding the dot.
       * @param list
       *          List for destination elements.
       */
      protected void collectForDot(Caret caret, List list)
      {
         // The dot's block and position choose the anchor. If either is null, getBlockFragmentList
         // returns null and nothing is added, so the list can stay empty when there is no dot.
         LockableElement blockList = getBlockFragmentList(caret
               .getDotBlock(), caret.getDot());
         if (blockList != null)
         {
            list.add(blockList);
         }
      }

      /**
       * Changes to the collected list trigger nothing in this class.
       */
      protected void listChanged(List list)
      {
      }
   }

   // ------------------------------------------------------------------
   /**
    * This class represents the default keyTyped action and performs the
    * character typing concerning the operation actions like undo/redo.
    */
   public static class DefaultKeyTypedAction extends InsertionAction
   {
      // Fields ------------------------------------------------------

      /**
       * The caret position after the last typing.
       */
      private DomPosition lastDot;

      /**
       * The caret type of the current typing sequence.
       */
      private int lastCaretType;

      /**
       * Whether the last typed text contained separator characters.
       */
      private boolean lastShiftState;

      // Constructors ------------------------------------------------

      /**
       * Creates a new keyTyped action.
       */
      public DefaultKeyTypedAction(String name, XMLEditorKit editorKit,
            String category)
      {
         // Every typing action is registered with true as the core-action flag.
         super(name, true, editorKit, category);
      }

      // Actions -----------------------------------------------------

      protected void init()
      {
         super.init();
         // The shared insertion operation is set up once, at init, so every typed string reuses
         // these modes and reports this action as its source. The mode values are passed through
         // unchanged.
         ElementEdit edit = getInsertionOperation();
         edit.setCheckMode(1);
         edit.setUndoMode(1);
         edit.setCaretMode(1);
         edit.setFormatMode(2);
         edit.setSource(this);
      }

      public void release()
      {
         super.release();
      }

      protected void actionPerformedImpl(ActionEvent e)
      {
         XMLEditorKit kit = getEditorKit();
         Caret caret = getCaret();
         String text = e.getActionCommand();
         ElementEdit edit = getInsertionOperation();
         // Text that is not insertable is ignored, and the typing state stays as it was, so the
         // next insertable keystroke is compared with the last real insertion.
         if (TextSearch.isInsertable(text))
         {
            Object undoOp = kit.getUndoableEditManager().getLastEdit();
            // shiftState is true when the text contains any separator character. Switching between
            // separator and other characters therefore splits the undo step, so words undo as
            // units.
            boolean shiftState = TextSearch.containsAny(text, TextSearch.SEPARATOR_CHARS);
            int caretType = caret.getCaretType();
            DomPosition dot = caret.getDot();
            // Start a new undo step unless typing continues the same sequence
            if ((shiftState != lastShiftState) || (caretType != lastCaretType)
                  || (caretType == 2)
                  || !DomPosition.areEqual(dot, lastDot)
                  || !ObjectUtils.areEqual(undoOp, edit.getCurrentEdit()))
            {
               // lastDot is cleared before inserting and set again only after insertString
               // returns. Example: typing 'a' and then 'b' at the dot that 'a' left, with the same
               // caret type, keeps one step; typing ' ' next flips shiftState and begins a new
               // edit. A caret of type 2 always begins a new edit.
               lastDot = null;
               lastShiftState = shiftState;
               lastCaretType = caretType;
               edit.beginNewEdit();
            }
            insertString(text, "Typing");
            // The caret's position after this insertion is what the next keystroke must match to
            // continue the same undo step.
            lastDot = caret.getDot();
         }
      }
   }

   // ------------------------------------------------------------------
   /**
    * This action deletes the next character.
    */
   public static class DeleteNextCharacterAction extends DefaultXMLAction
   {
      // Constants ---------------------------------------------------

      private static final String[] deleteKeys = { TextSearch.SEPARATOR,
            TextSearch.ALTERNATE_SEPARATOR };

      // Fields ------------------------------------------------------

      /**
       * The caret position after the last deletion.
       */
      private DomPosition lastDot;

      /**
       * The caret type after the last deletion.
       */
      private int lastCaretType;

      /**
       * Whether the last deleted fragment matched one of the delete keys.
       */
      private boolean lastFlag;

      // Constructors ------------------------------------------------

      /**
       * Creates a new delete-next-character action.
       */
      public DeleteNextCharacterAction(String name, boolean coreAction,
            XMLEditorKit editorKit, String category)
      {
         super(name, coreAction, editorKit, category, 39);
      }

      // Actions -----------------------------------------------------

      public void init()
      {
         super.init();
      }

      public void release()
      {
         super.release();
      }

      protected void actionPerformedImpl(ActionEvent e)
      {
         XMLEditorKit kit = getEditorKit();
         Caret caret = getCaret();

         if (kit != null)
         {
            // This is null when there is no dot, when the block is empty or locked, or when the
            // fragment is the last one of its block. In that case nothing is deleted and the
            // last-state fields keep their values.
            BlockSelection bfrag = kit.getInlineToolkit()
                  .getFragmentAfterDot();
            if (bfrag != null)
            {
               try
               {
                  DomFragment fragment = bfrag.getFragment();
                  Object undoOp = kit.getUndoableEditManager().getLastEdit();
                  int caretType = caret.getCaretType();
                  DomPosition dot = caret.getDot();
                  // mlState is true when the fragment matches one of the separator keys. Deleting
                  // separators and deleting other characters therefore fall into separate undo
                  // steps, as they do when typing.
                  boolean mlState = fragment.matchesAny(deleteKeys);
                  DeleteSelectionOp deleteOp = new DeleteSelectionOp(kit);
                  deleteOp.setRange(bfrag.getFragment());
                  // Only this action sets delete mode 2. The previous-character action leaves the
                  // operation's default delete mode.
                  deleteOp.setDeleteMode(2);
                  deleteOp.setUndoMode(1);
                  deleteOp.setCaretMode(1);
                  deleteOp.setSource(this);
                  // A new undo step begins when the separator flag or the caret type changed, when
                  // the caret type is 2, when the dot moved since the last deletion, or when the
                  // last undoable edit is not this action. Otherwise the deletion joins the
                  // previous step.
                  if ((mlState != lastFlag)
                        || (caretType != lastCaretType)
                        || (caretType == 2)
                        || !DomPosition.areEqual(dot, lastDot)
                        || !ObjectUtils.areEqual(undoOp, this))
                  {
                     deleteOp.beginNewEdit();
                  }
                  deleteOp.execute();
                  // State is read after execute, so the next call is compared with the caret as
                  // this deletion left it.
                  lastDot = caret.getDot();
                  lastCaretType = caret.getCaretType();
                  lastFlag = mlState;
               }
               catch (Throwable t)
               {
                  // Every failure, including errors, is logged and swallowed. Because the state
                  // fields are set only after execute, a failed deletion leaves them unchanged.
                  kit.getLog().throwable(t);
               }
            }
         }
      }
   }

   // ------------------------------------------------------------------
   /**
    * This action deletes the previous character.
    */
   public static class DeletePreviousCharacterAction extends DefaultXMLAction
   {
      // Constants ---------------------------------------------------

      private static final String[] deleteKeys = { TextSearch.SEPARATOR,
            TextSearch.ALTERNATE_SEPARATOR };

      // Fields ------------------------------------------------------

      /**
       * The caret position after the last deletion.
       */
      private DomPosition lastDot;

      /**
       * The caret type after the last deletion.
       */
      private int lastCaretType;

      /**
       * Whether the last deleted fragment matched one of the delete keys.
       */
      private boolean lastFlag;

      // Constructors ------------------------------------------------

      /**
       * Creates a new delete-previous-character action.
       */
      public DeletePreviousCharacterAction(String name, boolean coreAction,
            XMLEditorKit editorKit, String category)
      {
         super(name, coreAction, editorKit, category, 39);
         // Format updates are turned off for this action. Instead, syncInlineFormats sets the
         // registered formats explicitly before each deletion.
         setFormatUpdateEnabled(false);
      }

      // Actions -----------------------------------------------------

      public void init()
      {
         super.init();
      }

      public void release()
      {
         super.release();
      }

      protected void actionPerformedImpl(ActionEvent e)
      {
         XMLEditorKit kit = getEditorKit();
         Caret caret = getCaret();

         if (kit != null)
         {
            BlockSelection bfrag = kit.getInlineToolkit()
                  .getFragmentBeforeDot();
            if (bfrag != null)
            {
               try
               {
                  BlockRange blockFragment = bfrag.getBlock();
                  DomFragment fragment = bfrag.getFragment();
                  // Formats are synced before deleting, while the fragment's start node is still
                  // in the document. This lets the registered formats take their state from the
                  // text being removed.
                  syncInlineFormats(kit, blockFragment, fragment);

                  Object undoOp = kit.getUndoableEditManager().getLastEdit();
                  int caretType = caret.getCaretType();
                  DomPosition dot = caret.getDot();
                  boolean mlState = fragment.matchesAny(deleteKeys);
                  DeleteSelectionOp deleteOp = new DeleteSelectionOp(kit);
                  // No delete mode is set here, so the operation's default applies. Compare the
                  // next-character action, which sets mode 2.
                  deleteOp.setRange(fragment);
                  deleteOp.setUndoMode(1);
                  deleteOp.setCaretMode(1);
                  deleteOp.setSource(this);
                  // This is the same undo-grouping rule as delete-next-character. A change of
                  // separator flag or caret type, caret type 2, a moved dot, or a last edit other
                  // than this action starts a new step.
                  if ((mlState != lastFlag)
                        || (caretType != lastCaretType)
                        || (caretType == 2)
                        || !DomPosition.areEqual(dot, lastDot)
                        || !ObjectUtils.areEqual(undoOp, this))
                  {
                     deleteOp.beginNewEdit();
                  }
                  deleteOp.execute();
                  lastDot = caret.getDot();
                  lastCaretType = caret.getCaretType();
                  lastFlag = mlState;
               }
               catch (Throwable t)
               {
                  // Failures are logged and swallowed as in delete-next-character. Because the
                  // format sync runs first, it may already have changed format states when execute
                  // fails.
                  kit.getLog().throwable(t);
               }
            }
         }
      }

      /**
       * Sets current format for registered formats.
       */
      private void syncInlineFormats(XMLEditorKit editorKit,
            BlockRange blockFragment, DomFragment fragment)
      {
         // Does nothing if either part is null. getFormatForBlockFragment falls back to the
         // selector's default format, so a registered format keeps its state only when even that
         // lookup yields null.
         if ((blockFragment != null) && (fragment != null))
         {
            DomFragment nodeFragment = getNodeStartFragment(fragment);
            InlineToolkit etoolkit = editorKit.getInlineToolkit();
            int count = etoolkit.getInlineFormatCount();
            for (int i = 0; i < count; i++)
            {
               Format format = etoolkit.getInlineFormat(i);
               Format nodeFormat = etoolkit.getFormatForBlockFragment(
                     nodeFragment, blockFragment, format.getSelector());
               if (nodeFormat != null)
               {
                  format.setState(nodeFormat.getState());
               }
            }
         }
      }

      /**
       * Returns the dom fragment starting on the node border of given dom
       * fragment.
       */
      private DomFragment getNodeStartFragment(DomFragment fragment)
      {
         // A collapsed fragment at the position created for the start node makes the format lookup
         // begin at that node. With no start node, the original fragment is used unchanged.
         Node node = fragment.getStartNode();
         if (node != null)
         {
            DomPosition position = DomPosition.createAt(node);
            return new DomFragment(position, position);
         }
         else
         {
            return fragment;
         }
      }
   }

   // ------------------------------------------------------------------
   /**
    * This action inserts four spaces as a tab.
    */
   public static class InsertTabAction extends InsertionAction
   {
      // Constructors ------------------------------------------------

      /**
       * Creates a new insert-tab action.
       */
      public InsertTabAction(String name, boolean coreAction,
            XMLEditorKit editorKit, String category)
      {
         super(name, coreAction, editorKit, category);
      }

      // Actions -----------------------------------------------------

      protected void actionPerformedImpl(ActionEvent e)
      {
         // Inserts four literal spaces, not a tab character. DeleteTabAction removes such runs by
         // scanning back at most four space or nbsp characters.
         insertString("    ");
      }
   }

   // ------------------------------------------------------------------
   /**
    * This action deletes the whitespace before the caret.
    */
   public static class DeleteTabAction extends InsertionAction
   {
      // Constructors ------------------------------------------------

      /**
       * Creates a new delete-tab action.
       */
      public DeleteTabAction(String name, boolean coreAction,
            XMLEditorKit editorKit, String category)
      {
         super(name, coreAction, editorKit, category);
      }

      // Actions -----------------------------------------------------

      protected void actionPerformedImpl(ActionEvent e)
      {
         XMLEditorKit kit = getEditorKit();
         if (kit != null)
         {
            // The run covers one to four space or nbsp characters ending at the caret. It is null
            // when the character before the dot is not whitespace, when the block is locked, or
            // when there is no dot, and then nothing is deleted.
            Range whitespace = kit.getInlineToolkit()
                  .getWhitespaceRunAtDot();
            if (whitespace != null)
            {
               // Unlike character deletion, no undo, caret or delete modes are set and no new edit
               // is begun, so the operation's defaults apply.
               DeleteSelectionOp deleteOp = new DeleteSelectionOp(kit);
               deleteOp.setRange(whitespace);
               deleteOp.execute();
            }
         }
      }
   }

   // ------------------------------------------------------------------
   /**
    * This action formats the current selection range.
    */
   public static class InlineFormattingAction extends FormattingAction
   {
      // Constructors ------------------------------------------------

      /**
       * Creates a new inline formatting action.
       */
      public InlineFormattingAction(String name, boolean coreAction,
            XMLEditorKit editorKit, String category, Format on, Format off,
            boolean isCompound)
      {
         // The kit must be non-null and have an inline toolkit, because the block fragment lists
         // are fetched here. Each action gets its own InlineFormatSelector but shares the
         // toolkit's caret-driven list.
         super(name, coreAction, editorKit, category, on, off, isCompound,
               new InlineFormatSelector(), editorKit.getInlineToolkit()
                     .getBlockFragmentLists());
      }
   }

   // ------------------------------------------------------------------
   /**
    * This action formats the current selection range.
    */
   public static class InlineFormatIterationAction
         extends FormatIterationAction
   {
      // Constructors ------------------------------------------------

      /**
       * Creates a new inline format iteration action.
       */
      public InlineFormatIterationAction(String name, boolean coreAction,
            XMLEditorKit editorKit, String category, Format baseFormat,
            FormatIterator iterator)
      {
         // Same requirement as InlineFormattingAction: a kit with an inline toolkit. Each
         // iteration action gets a fresh InlineFormatSelector and the shared block fragment lists.
         super(name, coreAction, editorKit, category, baseFormat, iterator,
               new InlineFormatSelector(), editorKit.getInlineToolkit()
                     .getBlockFragmentLists());
      }
   }

   // Public methods ---------------------------------------------------------

   /**
    * Sets the configuration.
    */
   public void setConfig(LayoutException config)
   {
      // Only a real change fires CONFIG_PROPERTY, with the old and new values. Setting an equal
      // config again, including null over null, is silent.
      if (!ObjectUtils.areEqual(config, this.config))
      {
         LayoutException oldConfig = this.config;
         this.config = config;
         firePropertyChange(CONFIG_PROPERTY, oldConfig, config);
      }
   }

   public LayoutException getConfig()
   {
      return config;
   }


   public FormatFilter getFormatProvider()
   {
      return formatProvider;
   }

   /**
    * The flag lives in the format registry, so every user of this toolkit's registry sees the same
    * setting.
    */
   public void setFormatUpdateEnabled(boolean enabled)
   {
      formatRegistry.setUpdateEnabled(enabled);
   }

   public boolean isFormatUpdateEnabled()
   {
      return formatRegistry.isUpdateEnabled();
   }

   // Package methods --------------------------------------------------------

   /**
    * Returns the shared break iterator, created on first use.
    */
   BreakIterator getBreakIterator()
   {
      // Created on the first call and then reused, so all callers share one iterator and whatever
      // text was last set on it.
      if (breakIterator == null)
      {
         breakIterator = BreakIteratorFactory.DEFAULT.createBreakIterator();
      }
      return breakIterator;
   }

   // Format handling

   /**
    * Adds a format to registry.
    */
   public void addInlineFormat(Format format)
   {
      // Added formats become visible to getInlineFormat and to syncInlineFormats in
      // delete-previous-character, which copies states into every registered format.
      formatRegistry.addFormat(format);
   }

   /**
    * Removes a format from registry.
    */
   public void removeInlineFormat(Format format)
   {
      formatRegistry.removeFormat(format);
   }

   /**
    * Returns number of registered formats.
    */
   public int getInlineFormatCount()
   {
      return formatRegistry.getFormatCount();
   }

   /**
    * Returns format for given index.
    */
   public Format getInlineFormat(int index)
   {
      // Valid indexes run from 0 to getInlineFormatCount() minus one, which is how
      // syncInlineFormats iterates them.
      return formatRegistry.getFormat(index);
   }

   /**
    * Resets the registered inline formats.
    */
   public void resetInlineFormats()
   {
      formatRegistry.reset();
   }

   /**
    * Returns format applied on given block fragment or default format when no
    * format has been applied.
    *
    * @param blockFragment
    *          Block fragment containing format source node.
    * @param formatTester
    *          Format tester class.
    * @return Format instance.
    */
   public Format getFormatForBlockFragment(BlockSelection blockFragment,
         FormatSelector formatTester)
   {
      // Splits the selection into its fragment and its block and delegates to the range overload.
      // A null blockFragment fails here rather than returning the default.
      return getFormatForBlockFragment(blockFragment.getFragment(), blockFragment
            .getBlock(), formatTester);
   }

   /**
    * Returns format applied on given range within block fragment or default
    * format when no format has been applied.
    *
    * @param r
    *          Range of reference node.
    * @param blockFragment
    *          block fragment containing range.
    * @param formatTester
    *          Format tester class.
    * @return Format instance.
    */
   public Format getFormatForBlockFragment(Range r,
         BlockRange blockFragment, FormatSelector formatTester)
   {
      // Walks up from the range's reference node to the first node the selector matches. When none
      // matches below the paragraph container, the selector's default format is returned instead
      // of null.
      Node node = getNodeWithSameFormat(r, blockFragment, formatTester);

      return (node != null) ? formatTester.getFormat(node) : formatTester.getDefaultFormat();
   }

   /**
    * Tests if format is applied to fragment node hierarchy.
    *
    * @param fragment
    *          Fragment to be tested.
    * @param blockFragment
    *          Block fragment containing the fragment.
    * @param format
    *          Format to be tested.
    * @return True if format is applied, else false.
    */
   public boolean isFragmentFormatted(DomFragment fragment, BlockRange blockFragment,
         Format format)
   {
      // Same upward walk as getFormatForBlockFragment. When no node matches, the answer depends on
      // whether the format is applied by default, so unformatted text can still count as
      // formatted.
      Node node = getNodeWithSameFormat(fragment, blockFragment, format
            .getSelector());
      return (node != null) ? format.isAppliedTo(node) : format.isAppliedByDefault();
   }

   /**
    * Returns format applied on given block fragment list.
    *
    * @param fragments
    *          Block fragment list containing format source nodes.
    * @param formatTester
    *          Format tester class.
    * @param sameFormatOnly
    *          Not used.
    * @return Format instance.
    */
   public Format getFormatForBlockFragmentList(
         LockableElement fragments, FormatSelector formatTester,
         boolean sameFormatOnly)
   {
      // Delegates the whole list to the shared format provider, the same one the format registry
      // reads from.
      return formatProvider.getFormat(fragments, formatTester);
   }

   /**
    * Returns formated node for given range within block fragment.
    *
    * @param r
    *          Range of reference node.
    * @param blockFragment
    *          Block fragment containing range.
    * @param formatTester
    *          Format tester class.
    * @return Formated node or NULL when no node for given format available.
    */
   public Node getNodeWithSameFormat(Range r,
         BlockRange blockFragment, FormatSelector formatTester)
   {
      // Returns null when either argument is null or the block has no paragraph container.
      if ((r != null) && (blockFragment != null))
      {
         Node fragmentContainer = blockFragment.getEditorKit().getBlockToolkit()
               .getParagraphContainer(blockFragment);
         if (fragmentContainer != null)
         {
            Node node = determineRefNode(r);
            // The walk ends at the paragraph container, which is never tested itself, or at a node
            // without a parent. Example: for text inside a span inside the paragraph, the
            // reference node is the span; if it does not match, the next node is the container and
            // the result is null.
            while ((node != null) && (node != fragmentContainer))
            {
               if (formatTester.matches(node))
               {
                  return node;
               }
               else
               {
                  node = node.getParentNode();
               }
            }
         }
      }
      return null;
   }

   /**
    * Returns the reference node of given range: the parent of a node next to
    * it, or its start container when it is collapsed.
    */
   public Node determineRefNode(Range r)
   {
      // The checks run in a fixed order: character data in the range, then the node before, the
      // end node, and the node after. The first one found yields its parent. Only a collapsed
      // range with none of these falls back to its start container, so a non-collapsed range with
      // no such node yields null.
      if (r != null)
      {
         // Return parent of selected character data.
         Node node = DomRanges.getCharacterData(r);
         if (node != null)
         {
            return node.getParentNode();
         }

         // Return parent of previous node.
         node = DomRanges.getPreviousNode(r);
         if (node != null)
         {
            return node.getParentNode();
         }

         // Return parent of end node.
         node = DomRanges.getEndNode(r);
         if (node != null)
         {
            return node.getParentNode();
         }

         // Return parent of next node.
         node = DomRanges.getNextNode(r);
         if (node != null)
         {
            return node.getParentNode();
         }

         // If empty fragment, return parent of its position.
         if (r.getCollapsed())
         {
            return r.getStartContainer();
         }
      }
      return null;
   }

   /**
    * Returns the list of block fragment lists at the caret.
    */
   public ElementList getBlockFragmentLists()
   {
      return blockFragmentLists;
   }

   /**
    * Returns the fragment list at given position.
    */
   public final LockableElement getBlockFragmentList(
         BlockRange blockRange, DomPosition position)
   {
      // Returns null for a null block or position. Otherwise the list is anchored at the end of
      // the fragment before the position, unless that fragment ends at a boundary or is a line
      // break element. The next choice is the start of the fragment after the position, unless it
      // starts at a boundary. Failing both, the position itself is used.
      if ((blockRange != null) && (position != null))
      {
         DomFragment fragment = blockRange.getFragmentBefore(position);
         if ((fragment != null) && !DomRanges.endsAtBoundary(fragment)
               && !editorKit.isLineBreakElement(fragment))
         {
            return createBlockFragmentList(blockRange, fragment.getEndPosition());
         }
         fragment = blockRange.getFragmentAfter(position);
         if ((fragment != null) && !DomRanges.startsAtBoundary(fragment))
         {
            return createBlockFragmentList(blockRange, fragment.getStartPosition());
         }
         else
         {
            return createBlockFragmentList(blockRange, position);
         }
      }
      else
      {
         return null;
      }
   }

   /**
    * Creates an empty fragment list at given position.
    */
   private final LockableElement createBlockFragmentList(
         BlockRange blockRange, DomPosition position)
   {
      // The list holds one collapsed fragment at the position, and a separate but equal reference
      // fragment, so the two are distinct objects.
      LockableElement fragmentList = new LockableElement(
            new ArrayList(1));
      fragmentList.setBlock(blockRange);
      fragmentList.add(new DomFragment(position, position));
      fragmentList.setReferenceFragment(new DomFragment(position, position));
      return fragmentList;
   }

   /**
    * Returns the fragment after the caret, unless it is the last fragment of
    * its block.
    */
   final BlockSelection getFragmentAfterDot()
   {
      Caret caret = getCaret();
      if ((caret != null) && caret.hasDot())
      {
         DomPosition position = caret.getDot();
         BlockRange blockFragment = caret.getDotBlock();
         if ((blockFragment != null) && !blockFragment.isEmpty()
               && !blockFragment.isLocked())
         {
            // The flag is true here and false in getFragmentBeforeDot and getWhitespaceRunAtDot.
            // An empty or locked block has already yielded null, which also makes
            // DeleteNextCharacterCondition fail.
            DomFragment fragment = blockFragment.getFragment(position, true);
            // The last fragment of a block is never returned, so delete-next-character cannot
            // remove it. The before-dot lookup has no such exclusion.
            if ((fragment != null)
                  && !isFragmentAtBlockEnd(blockFragment, fragment))
            {
               BlockSelection bfrag = new BlockSelection();
               bfrag.setBlock(blockFragment);
               bfrag.setFragment(fragment);
               return bfrag;
            }
         }
      }
      return null;
   }

   /**
    * Test wether given fragment is the last of block.
    */
   private boolean isFragmentAtBlockEnd(BlockRange blockFragment,
         DomFragment fragment)
   {
      // Ranges are compared with isSameRange, not by identity. A block with no last fragment gives
      // false.
      DomFragment lastFragment = blockFragment.getLastFragment();
      return (lastFragment != null) && lastFragment.isSameRange(fragment);
   }

   /**
    * Returns the fragment before the caret.
    */
   final BlockSelection getFragmentBeforeDot()
   {
      Caret caret = getCaret();
      if ((caret != null) && caret.hasDot())
      {
         DomPosition position = caret.getDot();
         BlockRange blockFragment = caret.getDotBlock();
         if ((blockFragment != null) && !blockFragment.isEmpty()
               && !blockFragment.isLocked())
         {
            DomFragment fragment = blockFragment.getFragment(position, false);
            if (fragment != null)
            {
               BlockSelection bfrag = new BlockSelection();
               bfrag.setBlock(blockFragment);
               bfrag.setFragment(fragment);
               return bfrag;
            }
         }
      }
      return null;
   }

   /**
    * Returns the range of up to four space or nbsp characters before the
    * cursor position.
    */
   final Range getWhitespaceRunAtDot()
   {
      Caret caret = getCaret();
      if ((caret != null) && caret.hasDot())
      {
         DomPosition position = caret.getDot();
         BlockRange blockFragment = caret.getDotBlock();
         // Unlike the before and after lookups, an empty block is not excluded here. Only a locked
         // block stops the scan.
         if ((blockFragment != null) && !blockFragment.isLocked())
         {
            DomFragment fragment = blockFragment.getFragment(position, false);
            // Looks back one fragment at a time from the dot, at most four steps, each starting at
            // the start of the previous whitespace fragment, while before tracks the earliest one
            // found. Example: with "ab" followed by three spaces, before ends on the first space
            // and the range spans three characters. With six spaces, only the last four are
            // covered.
            if (isSpaceOrNBSP(fragment))
            {
               DomFragment before = fragment;
               fragment = blockFragment.getFragment(before.getStartPosition(), false);
               if (isSpaceOrNBSP(fragment))
               {
                  before = fragment;
                  fragment = blockFragment.getFragment(before.getStartPosition(),
                        false);
                  if (isSpaceOrNBSP(fragment))
                  {
                     before = fragment;
                     fragment = blockFragment.getFragment(before
                           .getStartPosition(), false);
                     if (isSpaceOrNBSP(fragment))
                     {
                        before = fragment;
                     }
                  }
               }

               // The range runs from the start of the earliest whitespace fragment to the caret
               // position itself, so it can span several text nodes.
               return new DomFragment(before.getStartContainer(), before
                     .getStartOffset(), position.getContainer(), position
                     .getOffset());
            }
         }
      }
      return null;
   }

   /**
    * Test if range is single whitespace character.
    */
   public final boolean isSpace(Range r)
   {
      return getCharAt(r) == ' ';
   }

   /**
    * Test if range is single nbsp character.
    */
   public final boolean isNBSP(Range r)
   {
      return getCharAt(r) == '\u00a0';
   }

   /**
    * Test if range is single nbsp or space character.
    */
   public final boolean isSpaceOrNBSP(Range r)
   {
      // Reads the character only once, and a zero result matches neither case.
      char c = getCharAt(r);
      return (c == ' ') || (c == '\u00a0');
   }

   /**
    * Returns character at given range. If Range is not a single character,
    * the zero character is returned.
    */
   private char getCharAt(Range r)
   {
      // A character is returned only for a range inside character data whose offsets differ by
      // exactly one; it is read at the start offset of that node's value. Example: offsets 2 to 3
      // in "ab cd" give ' '. Anything else yields (char) 0, which matches neither space nor nbsp.
      if (r != null)
      {
         CharacterData node = DomRanges.getCharacterData(r);
         if (node != null)
         {
            int start = r.getStartOffset();
            int end = r.getEndOffset();
            if ((end - start) == 1)
            {
               return node.getNodeValue().charAt(start);
            }
         }
      }
      return (char) 0;
   }

   /**
    * Test if fragment is an inline node.
    */
   public boolean isInline(Range r)
   {
      // The argument must be a DomFragment or null; any other Range fails the cast. Only a
      // single-node fragment can be inline. Text always counts. An element counts if it is inline
      // and is also replaced or generated content. Any other node counts if it is generated
      // content before or after an inline.
      DomFragment fragment = (DomFragment) r;
      if ((fragment != null) && fragment.isSingleNode())
      {
         if (fragment.isText())
         {
            return true;
         }
         Node node = fragment.getNode();
         if (fragment.isElement())
         {
            return  editorKit.isInline(node)
                  && (editorKit.isReplacedElement(node)
                        || editorKit.isGeneratedContent(node));
         }
         else
         {
            return  editorKit
                  .isGeneratedContentBeforeInline(node)
                  || editorKit
                        .isGeneratedContentAfterInline(node);
         }
      }
      return false;
   }

   /**
    * Test if node is a readonly node.
    */
   public boolean isReadOnly(Node node)
   {
      if (node != null)
      {
         // A node is read-only only when this lookup of -ro-editable and -ro-editable-inside
         // returns "false", ignoring case. A missing value or any other value means editable, and
         // a null node is never read-only.
         String value = editorKit.getSelfOrInsideComputedStyle(node,
               "-ro-editable", "-ro-editable-inside");
         return (value != null) && value.equalsIgnoreCase("false");
      }
      else
      {
         return false;
      }
   }

   /**
    * Test if fragment is a readonly node.
    */
   public boolean isReadOnlyElement(DomFragment fragment)
   {
      return (fragment != null) && isReadOnly(fragment.getOwnerNode());
   }

   /**
    * Test if position is a readonly position.
    */
   public boolean isReadOnlyPosition(DomPosition position)
   {
      if (position != null)
      {
         // Uses the InsideOrSelf lookup on the position's container rather than the SelfOrInside
         // lookup that isReadOnly uses. As there, only "false", ignoring case, marks the position
         // read-only.
         String value = editorKit.getInsideOrSelfComputedStyle(position
               .getContainer(), "-ro-editable", "-ro-editable-inside");
         return (value != null) && value.equalsIgnoreCase("false");
      }
      else
      {
         return false;
      }
   }

   public final BlockFragmentListCollector createBlockFragmentListCollector()
   {
      // Hands out a clone, so the prototype used by collectBlockFragmentLists is not given to
      // callers.
      return (BlockFragmentListCollector) blockFragmentListCollector.clone();
   }

   public void collectBlockFragmentLists(Range r, Collection result,
         boolean removeMultiple)
   {
      // Uses the shared prototype directly. Results are added to the caller's collection, and
      // removeMultiple is passed through.
      blockFragmentListCollector.collect(r, result, removeMultiple);
   }

   public void collectBlockFragmentLists(Range[] r, Collection result,
         boolean removeMultiple)
   {
      blockFragmentListCollector.collect(r, result, removeMultiple);
   }

   public final InlineFragmentCollector createInlineFragmentCollector()
   {
      // As with the block collector, callers get a clone while collectFragments keeps using the
      // prototype.
      return (InlineFragmentCollector) inlineFragmentCollector.clone();
   }

   public void collectFragments(BlockRange fragment, Range r,
         Collection result, boolean appendRefFragment)
   {
      inlineFragmentCollector.collect(fragment, r, result,
            appendRefFragment);
   }

   /**
    * Removes all readonly fragments from list.
    */
   public void removeReadOnlyFragments(List fragments)
   {
      // Iterates from the end, so removing an index does not shift elements still to be checked.
      // Every element must be a DomFragment.
      for (int i = fragments.size() - 1; i >= 0; i--)
      {
         if (isReadOnly(((DomFragment) fragments.get(i)).getOwnerNode()))
         {
            fragments.remove(i);
         }
      }
   }

   /**
    * Removes all editable fragments from list.
    */
   public void retainReadOnlyFragments(List fragments)
   {
      // Same backward scan as removeReadOnlyFragments with the test reversed, so only fragments
      // whose owner node is read-only remain.
      for (int i = fragments.size() - 1; i >= 0; i--)
      {
         if (!isReadOnly(((DomFragment) fragments.get(i)).getOwnerNode()))
         {
            fragments.remove(i);
         }
      }
   }

   /**
    * Returns true when list contains at least one readonly fragment.
    */
   public boolean contains(BlockRange fragment, List fragments,
         String category, String fragmentType)
   {
      // An empty list gives false. The scan stops at the first read-only owner node, searching
      // from the end.
      for (int i = fragments.size() - 1; i >= 0; i--)
      {
         if (isReadOnly(((DomFragment) fragments.get(i)).getOwnerNode()))
         {
            return true;
         }
      }
      return false;
   }

   // ------------------------------------------------------------------
   /**
    * This condition tests and performs the delete-next-character action.
    */
   public final static class DeleteNextCharacterCondition
         extends ActionCondition
   {
      // Fields ------------------------------------------------------

      private XMLEditorKit editorKit;

      // Constructors ------------------------------------------------

      public DeleteNextCharacterCondition(XMLEditorKit editorKit)
      {
         this.editorKit = editorKit;
      }

      // Public methods ----------------------------------------------

      public boolean tryPerform()
      {
         // Requires hasDotOnly and the same fragment lookup that delete-next-character uses, so
         // the action is invoked only when it will find a fragment to delete.
         if (editorKit.getCaret().hasDotOnly()
               && (editorKit.getInlineToolkit().getFragmentAfterDot() != null))
         {
            editorKit.invokeAction("delete-next-character");
            return true;
         }
         else
         {
            return false;
         }
      }
   }

   // ------------------------------------------------------------------
   /**
    * This condition tests and performs the delete-previous-character action.
    */
   public final static class DeletePreviousCharacterCondition
         extends ActionCondition
   {
      // Fields ------------------------------------------------------

      private XMLEditorKit editorKit;

      // Constructors ------------------------------------------------

      public DeletePreviousCharacterCondition(XMLEditorKit editorKit)
      {
         this.editorKit = editorKit;
      }

      // Public methods ----------------------------------------------

      public boolean tryPerform()
      {
         // Checks hasDotOnly, as DeleteNextCharacterCondition does. It then runs the same
         // before-dot lookup that the action repeats.
         if (editorKit.getCaret().hasDotOnly()
               && (editorKit.getInlineToolkit().getFragmentBeforeDot() != null))
         {
            editorKit.invokeAction("delete-previous-character");
            return true;
         }
         else
         {
            return false;
         }
      }
   }

   // ------------------------------------------------------------------
   /**
    * This condition tests and performs the INSERT TAB action.
    */
   public final static class InsertTabCondition
         extends ActionCondition
   {
      // Fields ------------------------------------------------------

      private XMLEditorKit editorKit;

      // Constructors ------------------------------------------------

      public InsertTabCondition(XMLEditorKit editorKit)
      {
         this.editorKit = editorKit;
      }

      // Public methods ----------------------------------------------

      public boolean tryPerform()
      {
         Caret dot = editorKit.getCaret();
         // Tab insertion needs hasDotOnly, a dot that is not at block start, and a dot that is not
         // an element dot. Otherwise this returns false and nothing is inserted.
         if ((dot != null) && dot.hasDotOnly()
               && !dot.isDotAtBlockStart() && !dot.isElementDot())
         {
            editorKit.invokeAction("insert-tab");
            return true;
         }
         else
         {
            return false;
         }
      }
   }

   // ------------------------------------------------------------------
   /**
    * This condition tests and performs the DELETE TAB action.
    */
   public final static class DeleteTabCondition
         extends ActionCondition
   {
      // Fields ------------------------------------------------------

      private XMLEditorKit editorKit;

      // Constructors ------------------------------------------------

      public DeleteTabCondition(XMLEditorKit editorKit)
      {
         this.editorKit = editorKit;
      }

      // Public methods ----------------------------------------------

      public boolean tryPerform()
      {
         XMLEditorKit xmlKit = editorKit;
         Caret dot = xmlKit.getCaret();
         // Requires hasDotOnly, a dot that is not at block start, and a whitespace run found by
         // the same lookup that DeleteTabAction repeats, so the action always has a range to
         // delete.
         if (dot.hasDotOnly() && !dot.isDotAtBlockStart()
               && (xmlKit.getInlineToolkit().getWhitespaceRunAtDot() != null))
         {
            editorKit.invokeAction("delete-tab");
            return true;
         }
         else
         {
            return false;
         }
      }
   }
}
