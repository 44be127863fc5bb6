/*
 * Keeps editor state in step with the caret and binds named UI actions to editor properties. Each
 * caret change makes the listeners and caret element lists rebuild the block fragments, current
 * elements, ancestor fragment and block context formats. The nested action classes cover page
 * index, page mode, text size, zoom, grid and marker display, and spell checking; most only
 * configure a generic property-action base class in their constructor. CaretFormatListener shares
 * pendingFragments and blockContextFormats across its methods, and collectSelectedBlocks must
 * refill pendingFragments before commonFormat reads it. Spell-check actions attach listeners in
 * init() and detach them in release(), so the two calls must be paired.
 */
package com.dallator.edf;
import com.dallator.edf.action.ActionHandler;
import com.dallator.edf.action.BooleanPropertyAction;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.FloatPropertyAction;
import com.dallator.edf.action.IntegerPropertyAction;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.block.LockableElement;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretChangeEvent;
import com.dallator.edf.caret.CaretChangeListener;
import com.dallator.edf.editop.ElementCollector;
import com.dallator.edf.format.Format;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.util.ObjectUtils;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomRanges;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * The private fields are per-caret state that the inner listener and list classes rewrite;
 * ancestorFragment is changed only through ElementElementList.updateAncestorFragment, which also
 * fires its change event.
 */
public class XMLEditorKit extends BeanObject {

  // - SelectionNavigator  -----------------------------------------------------

  private SelectionNavigator blockLevelIterator = new SelectionNavigator();

  // - Element Collectors (Element Factories) ----------------------------------

  /**
   * The inline-level element collector.
   */
  final ElementCollector inlineCollector;

	/**
	 * The block collector.
	 */
  final ElementCollector blockCollector;

  // - nodeLists ---------------------------------------------------------------

	/**
	 * The current ancestor fragment.
	 */
	private Range ancestorFragment;

  // - Formatting ---------------------------------------------------------------

	/**
	 * A list of block fragments.
	 */
	private ArrayList pendingFragments = new ArrayList();

	/**
	 * A list of block context formats.
	 */
	private ArrayList blockContextFormats = new ArrayList();

  // - State --------------------------------------------------------------------

	private JXMLComponent component;

  // - Actions ------------------------------------------------------------------

  public static class InsertParagraphBreakAction extends BlockToolkit.InsertParagraphBreakAction {

    public InsertParagraphBreakAction(String title,
                                      boolean isInitiallyOn,
                                      XMLEditorKit editorKit,
                                      String name) {
      // Passes every argument unchanged to the BlockToolkit action, so the behaviour is inherited
      // and only the nesting under the kit is new.
      super(title, isInitiallyOn, editorKit, name);
    }

  }

	public static class InsertTabAction extends InlineToolkit.InsertTabAction {

    public InsertTabAction(String title,
                           boolean isInitiallyOn,
                           XMLEditorKit editorKit,
                           String name) {
      super(title, isInitiallyOn, editorKit, name);
	}

  }

	public static class DeleteTabAction extends InlineToolkit.DeleteTabAction {

		public DeleteTabAction(String title,
							  boolean isInitiallyOn,
							  XMLEditorKit editorKit,
							  String name) {
			super(title, isInitiallyOn, editorKit, name);
	}

	}


  public static class DefaultKeyTypedAction extends InlineToolkit.DefaultKeyTypedAction {

    public DefaultKeyTypedAction(String title,
                                 XMLEditorKit editorKit,
                                 String name) {
      super(title, editorKit, name);
    }

  }

  // - Event Listeners ----------------------------------------------------------

  /**
   * Updates the block context formats when the caret changes.
   */
  final class CaretFormatListener implements CaretChangeListener {

    /**
     * Is called when the caret triggers an event.
     */
    public void caretChanged(CaretChangeEvent event) {
      // Any failure while recomputing formats is logged and swallowed, so caretChanged never
      // throws back to whoever delivers the caret event.
      try {
        Caret caret = event.getCaret();
        // The target ranges serve only as a gate: when they are null (no caret, or a dot with no
        // element around it), nothing is recomputed and every format keeps its previous current
        // value.
        Range[] targetRanges = findTargetRanges(caret);
        if (targetRanges != null) {
          // Refills pendingFragments, which commonFormat reads through blockFormat in the loop
          // below.
          collectSelectedBlocks(caret);

          // If no blocks were collected, the formats are left untouched rather than cleared.
          if (!pendingFragments.isEmpty()) {
            int size = blockContextFormats.size();
            if (size > 0) {
              for (int i=0;i<size;i++) {
                Format format = (Format) blockContextFormats.get(i);
                // Each context format is resolved across all pending blocks; if the blocks
                // disagree, commonFormat returns null and the current value becomes null. Example:
                // two blocks both resolving to a format named "h1" give "h1", while "h1" and "p"
                // give null.
                format.setCurrentValue(getFormatName(commonFormat(format)));
              }
            }
          }
        }
      } catch (Throwable t) {
		getLog().throwable(t);
      }
    }

	/**
	 * Find the target range(s).
	 */
    private Range[] findTargetRanges(Caret caret) {
      if (caret != null) {
        // A selection takes precedence over the dot; the dot is consulted only when there is no
        // selection.
        if (caret.hasSelection()) {
          return caret.getSelectionList();
        }
        else if (caret.hasDot()) {
          DomPosition dot = caret.getDot();
          DomFragment dotElement = caret.getDotElement();
          if (dotElement != null) {
            // Inside a block range the element just before the dot is preferred, then the one just
            // after; if neither exists the method falls through and returns null.
            if (dotElement instanceof BlockRange) {
              BlockRange block = (BlockRange) dotElement;
              DomFragment elementLeft = block.getElementBefore(dot);
              if (elementLeft != null) {
                return new DomFragment[] { elementLeft };
              }
              DomFragment elementRight = block.getElementAfter(dot);
              if (elementRight != null) {
                return new DomFragment[] { elementRight };
              }
            }
            else {
              // A dot element that is not a block range is used directly as the single target.
              return new DomFragment[] { dotElement };
            }
          }
        }
      }
      // Also reached when the caret has neither a selection nor a dot, which makes caretChanged
      // skip all format updates.
      return null;
    }

	/**
	 * gather block elements.
	 */
    private void collectSelectedBlocks(Caret caret) {
      // Cleared first so that blocks from an earlier caret position never reach commonFormat, even
      // when nothing new is collected below.
      pendingFragments.clear();
      if (caret != null) {
        if (caret.hasSelection()) {
          DomFragment selection = caret.getSelection();
          if (isEmptyBlockElement(selection)) {
            // the selection is an empty block element, so look for the nearest
            // matching ancestor and handle it as a paragraph
            DomFragment selectionParagraph = blockLevelIterator.findBlockAncestorMatching(selection, ElementCriteria.PARAGRAPH);
            // The ancestor is used only if it is itself a paragraph element; otherwise nothing is
            // added and pendingFragments stays empty, so no format is updated.
            if (selectionParagraph != null && isParagraphElement(selectionParagraph)) {
              Node node = DomRanges.getNode(selectionParagraph);
              // The new block spans the whole paragraph node by including both its start and its
              // end position.
              BlockRange block = new BlockRange(XMLEditorKit.this);
              block.include(DomPosition.startOf(node));
              block.include(DomPosition.endOf(node));
              pendingFragments.add(block);
            }
          }
          else {
            // collect the blocks of the selection
            collectBlocks(caret.getSelectionList(), pendingFragments);
          }
        }
        else if (caret.hasDot()) {
          // Without a selection only the block under the dot is used, so commonFormat compares a
          // single block and returns its format.
          BlockRange dotBlock = caret.getDotBlock();
          if (dotBlock != null) {
            pendingFragments.add(dotBlock);
          }
        }
      }
    }

  private String getFormatName(Format format) {
    // Accepts null, so an undecided common format turns into a null current value instead of an
    // exception.
    return format != null ? format.getName() : null;
  }

  /**
   * Returns the format shared by all pending blocks, or null if they differ.
   */
  private Format commonFormat(Format format) {
    // An empty list yields null, meaning no common format.
    int size = pendingFragments.size();
    if (size > 0) {
      // The first block's format is the reference. Example with three blocks: if the second
      // block's format is not equal to the first, the method returns null at once and never looks
      // at the third.
      Format first = blockFormat((BlockRange) pendingFragments.get(0), format);
      for (int i=1;i<size;i++) {
        if (!blockFormat((BlockRange) pendingFragments.get(i), format).equals(first)) {
          return null;
        }
      }
      return first;
    }
    return null;
  }

  /**
   * Returns the format of the first matching node between the block's start and its block node,
   * or the default format.
   */
  private Format blockFormat(BlockRange block, Format format) {
      if (block != null) {
        // Walks from the block's start node up through its ancestors toward the block node.
        Node start = block.getStartNode();
        Node end = block.getBlockNode();
        if (start != null && end != null) {
          // The block node itself is never tested because the loop stops when start reaches it;
          // the loop also stops at the top of the tree if the block node is not an ancestor of the
          // start node.
          for (;start != end && start != null;start = start.getParentNode()) {
		    if (format.matches(start)) {
			  return format.formatOf(start);
		    }
          }
		}
	  }
      // The default is returned when the block is null, either node is null, or no node on the
      // walk matches.
      return format.getDefault();
  }

  }

  /**
   * Updates the bubble margin when a watched property changes.
   */
  final class DisplayModeChangeListener implements java.beans.PropertyChangeListener {

    public void propertyChange(java.beans.PropertyChangeEvent evt) {
      // Every change event triggers a margin update, whatever property or values it carries.
      updateBubbleMargin();
    }

  }

  // - PROPERTY: blockLevelElementList ------------------------------------------------------------------------------------------

  final class BlockLevelElementList extends AbstractCaretElementList {

    protected void collectForSelection(Caret caret, List list) {
      // Block-level elements are collected from every range of the selection.
      XMLEditorKit.this.blockCollector.collect(caret.getSelectionList(), list);
    }

    protected void collectForDot(Caret caret, List list) {
      // At the dot, block-level elements are collected from the dot element alone.
      XMLEditorKit.this.blockCollector.collect(caret.getDotElement(), list);
    }

    /**
     * No extra work is done when the block list changes.
     */
    protected void listChanged(List list) {
    }

  }


  // - PROPERTY: inlineLevelElementList ------------------------------------------------------------------------------------------

  final class InlineLevelElementList extends AbstractCaretElementList {

    protected void collectForSelection(Caret caret, List list) {
      // Selection type 1 collects from the word selection; every other type uses the full
      // selection list.
      if (caret.getSelectionType() == 1) {
		XMLEditorKit.this.inlineCollector.collect(caret.getWordSelection(), list);
      }
      else {
		XMLEditorKit.this.inlineCollector.collect(caret.getSelectionList(), list);
      }
    }

    protected void collectForDot(Caret caret, List list) {
		// At the dot the list gets at most one entry, the fragment list for the dot block at the
		// dot position; nothing is added when that is null.
		LockableElement fragmentList = XMLEditorKit.this.getInlineToolkit().getBlockFragmentList(caret.getDotBlock(), caret.getDot());
		if (fragmentList != null) {
	    	list.add(fragmentList);
		}
    }

    protected void listChanged(List list) {
    }

  }

  // - PROPERTY: elementElementList ------------------------------------------------------------------------------------------

  final class ElementElementList extends AbstractCaretElementList {

    protected void collectForSelection(Caret caret, List list) {
      // Delegates to collectElements with the flag false, exactly as the dot case does.
      XMLEditorKit.this.collectElements(caret.getSelectionList(), list, false);
    }

    protected void collectForDot(Caret caret, List list) {
      // The dot element is wrapped in a one-element array so that the selection and dot cases
      // share the same collectElements call.
      XMLEditorKit.this.collectElements(new Range[] {caret.getDotElement()}, list, false);
    }

    protected void listChanged(List list) {
		// Fires currentElements with null as the old value, before the ancestor fragment is
		// recomputed, so listeners of this event still see the previous ancestor fragment.
		firePropertyChange("currentElements", null, list);
		updateAncestorFragment();
    }

	/** Update ancestor fragment. */
	private void updateAncestorFragment() {
		// Stays null when there are no current elements, when an end element is null, when a
		// boundary point is null, or when an exception is caught; a null result clears the
		// ancestor fragment.
		DomFragment newAncestorFragment = null;
		try {
			List elements = XMLEditorKit.this.getCurrentElements();
			int count = elements.size();
			if (count > 0) {
				// The fragment runs from the start boundary of the first element to the end
				// boundary of the last. Example: elements [a, b, c] give a fragment from the start
				// of a to the end of c; b is not consulted.
				Range firstElement= (Range)elements.get(0);
				Range lastElement = (Range)elements.get(count-1);
				if (firstElement != null && lastElement != null) {
					DomPosition start = XMLEditorKit.this.getStartBoundaryPoint(firstElement);
					DomPosition end = XMLEditorKit.this.getEndBoundaryPoint(lastElement);
					if (start != null && end != null) {
						newAncestorFragment = new DomFragment(start, end);
					}
				}
			}
		}
		catch (Throwable t) {
			XMLEditorKit.this.getLog().throwable(t);
		}
		// The event fires only when the new fragment differs from the stored one, so repeated
		// caret moves inside the same elements stay silent.
		if (!ObjectUtils.equal(newAncestorFragment, XMLEditorKit.this.ancestorFragment)) {
			// The old value is captured before the field is overwritten so that the event carries
			// both the old and the new fragment.
			Range currentFragment = XMLEditorKit.this.ancestorFragment;
			XMLEditorKit.this.ancestorFragment = newAncestorFragment;
			firePropertyChange("currentAncestorFragment", currentFragment, newAncestorFragment);
		}
	}

  }

  // - PROPERTY: documentRootElementList ------------------------------------------------------------------------------------------

  final class DocumentRootElementList extends AbstractCaretElementList {

    protected void collectForSelection(Caret caret, List list) {
      // Selection and dot give the same result: the document root, independent of the caret.
      addDocumentRoot(list);
    }

    protected void collectForDot(Caret caret, List list) {
		addDocumentRoot(list);
    }

    protected void listChanged(List list) {
    }

	/**
	 * Adds the document root to 'list'.
	 */
	private void addDocumentRoot(List list) {
		Node root = XMLEditorKit.this.getDocumentRoot();
		// Without a document root the list is left empty.
		if (root != null) {
			list.add(root);
		}
	}

  }

  // - ACTION: DeleteSelectionSpecialAction ------------------------------------------------------------------------------------------

  final class DeleteSelectionSpecialAction extends ActionHandler {

    /**
     * Invokes "delete-selection-special" if the caret has a selection.
     */
    public boolean handle() {
      // Returns true only after invoking the named action; false tells the caller the event was
      // not handled, leaving the caret untouched.
      if (XMLEditorKit.this.getCaret().hasSelection()) {
		XMLEditorKit.this.invokeAction("delete-selection-special");
		return true;
      }
      return false;
    }

  }

  // - ACTION: DeleteSelectionAction ------------------------------------------------------------------------------------------

  final class DeleteSelectionAction extends ActionHandler {

    /** Invokes "delete-selection" if the caret has a selection. */
    public boolean handle() {
      // Same pattern as DeleteSelectionSpecialAction but invokes "delete-selection".
      if (XMLEditorKit.this.getCaret().hasSelection()) {
		  XMLEditorKit.this.invokeAction("delete-selection");
		  return true;
      }
      return false;
	}

  }

  // - ACTION: ShowChangesAction ----------------------------------------------------------------------------------------------------

  private static class ShowChangesAction extends IntegerPropertyAction {

    public ShowChangesAction(String title, XMLEditorKit editorKit, String name, int value) {
      // Binds the action to the "changesDisplayMode" property; the value given to the constructor
      // becomes the constant this action writes.
      super(title,
						true,
						editorKit,
						name,
						3,
						"changesDisplayMode",
						0);
      setNewValueConstant(value);
    }

    public Object getPropertyObject() {
      // The property is resolved on the editor kit returned by getEditorKit.
      return getEditorKit();
    }

  }

  // - ACTION: ToggleAutoSpellCheckAction ----------------------------------------------------------------------------------------------

  private class ToggleAutoSpellCheckAction extends AbstractSpellCheckAction {

    private SpellCheckStateListener stateListener = new SpellCheckStateListener();

    public ToggleAutoSpellCheckAction(String title, XMLEditorKit editorKit, String name) {
      // Starts disabled; it is enabled only in init(), and the overridden setEnabled still
      // requires a spell check engine and a loaded document.
      super(title, true, editorKit, name, 3);
      setEnabled(false);
    }

    /**
     * Initialize this action.
     */
    public void init() {
      // The guard makes init() run once; later calls do nothing until release().
      if (!isInitialized()) {
        super.init();
        // Listening on the spell checker keeps the selected state in step when
        // "spellCheckerEnabled" is changed through the spell checker by any caller.
        XMLEditorKit.this.component.getSpellChecker().addPropertyChangeListener("spellCheckerEnabled", stateListener);
        setEnabled(true);
        // Sets the initial selected state from the spell checker, since the listener reports only
        // later changes.
        putValue("SelectedState", isSpellCheckEnabled());
      }
    }

    /**
     * Release this action.
     */
    public void release() {
  	  // Mirrors init(): the listener is removed and the action disabled before the superclass
  	  // release, and a second call does nothing.
  	  if (isInitialized()) {
	    XMLEditorKit.this.component.getSpellChecker().removePropertyChangeListener("spellCheckerEnabled", stateListener);
	    setEnabled(false);
	    super.release();
      }
    }

    protected void actionPerformedImpl(ActionEvent event) {
      JXMLComponent component = getComponent();
      if (component != null) {
		// Toggles the spell checker, then reads its state back to decide whether markers must go.
		component.getSpellChecker().setEnabled(!isSpellCheckEnabled());
		// Markers are removed only when the toggle has just turned spell checking off.
		if (!isSpellCheckEnabled()) {
			// -- remove all markers --
			component.getSpellChecker().removeAllMisspelledMarker();
		}
      }
    }

    private boolean isSpellCheckEnabled() {
      // Reads the state directly from the component's spell checker, without checking the
      // component for null.
      return getComponent().getSpellChecker().isEnabled();
    }

	/**
	 * Implements a listener that listens to changes of the spellCheckerEnabled property.
	 */
    private class SpellCheckStateListener implements java.beans.PropertyChangeListener {

	  public void propertyChange(PropertyChangeEvent evt) {
	    // Updates the selected state from the spell checker whenever the watched property changes.
	    setSelectedState(isSpellCheckEnabled());
	  }

    }

  }

  // - ACTION: AbstractSpellCheckAction --------------------------------------------------------------------------------------------------------

  abstract protected class AbstractSpellCheckAction extends com.dallator.edf.action.DefaultXMLAction {

    /**
     * Follows the component's spell check engine so that enablement can track engine changes.
     */
    private SpellCheckEngineListener engineListener = new SpellCheckEngineListener();

    public AbstractSpellCheckAction(String title,
									boolean isInitiallyOn,
									XMLEditorKit editorKit,
									String name,
									int stateRequirements) {
      super(title, isInitiallyOn, editorKit, name, stateRequirements);
    }

    /**
     * Initialize this action.
     */
    public void init() {
      if (!isInitialized()) {
		super.init();
        // Registered only on the first init(), after the superclass init, and removed again in
        // release().
        getComponent().addPropertyChangeListener("spellCheckEngine", engineListener);
      }
    }

    /**
     * Release this action.
     */
    public void release() {
      if (isInitialized()) {
        getComponent().removePropertyChangeListener("spellCheckEngine", engineListener);
  	    super.release();
      }
    }

    private boolean hasSpellCheckEngine() {
      JXMLComponent component = getComponent();
      if (component != null) {
		return component.getSpellCheckEngine() != null;
      }
      return false;
    }

    /**
     * Enable action if a spell check engine is set and a document is loaded.
     */
    public void setEnabled(boolean enabled) {
	  // Requests to enable take effect only when an engine is present and a document is loaded;
	  // any other request forces the action off. Example: setEnabled(true) with no engine leaves
	  // the action disabled.
	  if (enabled && hasSpellCheckEngine() && XMLEditorKit.this.hasDocument()) {
	    super.setEnabled(enabled);
	  }
      else {
        super.setEnabled(false);
	  }
    }

	/**
	 * Implements a listener that listens to changes in the spellCheckEngine property.
	 */
    private class SpellCheckEngineListener implements PropertyChangeListener {

	  public void propertyChange(PropertyChangeEvent evt) {
        // Enables only when an engine appears where there was none; replacing one engine with
        // another leaves the state alone, and removing the engine disables the action.
        if (evt.getNewValue() != null) {
          if (evt.getOldValue() == null) {
            setEnabled(true);
	      }
        }
        else {
		  setEnabled(false);
        }
	  }

    }

  }

  // - ACTION: ToggleShowContainerGridAction ----------------------------------------------------------------------------------------

  public static class ToggleShowContainerGridAction extends BooleanPropertyAction {

    public ToggleShowContainerGridAction(String title, XMLEditorKit editorKit, String name) {
      // The three toggle actions differ only in their property name and their final boolean
      // argument.
      super(title,
			true,
			editorKit,
			name,
			3,
			"showContainerGrid",
			true);
    }

  }

  // - ACTION: ToggleShowTableGridAction ----------------------------------------------------------------------------------------

  public static class ToggleShowTableGridAction extends BooleanPropertyAction {

    public ToggleShowTableGridAction(String title, XMLEditorKit editorKit, String name) {
      super(title,
			true,
			editorKit,
			name,
			3,
			"showTableGrid",
			true);
    }

  }

  // - ACTION: ToggleShowMarkersAction ----------------------------------------------------------------------------------------

  public static class ToggleShowMarkersAction extends BooleanPropertyAction {

    public ToggleShowMarkersAction(String title, XMLEditorKit editorKit, String name) {
      super(title,
			true,
			editorKit,
			name,
			3,
			"showMarkers",
			false);
    }

  }

  // - ACTION: RefreshAction -----------------------------------------------------------------------------------------------------

  public static class RefreshAction extends DefaultXMLAction {

    /**
     * Fallback refresh type, used when the action command does not parse as an integer.
     */
    private int refreshType = 0;

    public RefreshAction(String title, XMLEditorKit editorKit, String name, int refreshType) {
      super(title, true, editorKit, name, 1);
      this.refreshType = refreshType;
    }

	public int getRefreshType() {
	  return refreshType;
	}

    protected void actionPerformedImpl(ActionEvent e) {
      JXMLComponent component = getComponent();
      if (component != null) {
  	// The action command takes priority over the configured refresh type when it holds an integer.
  	component.refresh(parseRefreshType(e.getActionCommand()));
      }
    }

    /**
     * Parses the refresh type from the action command, falling back to the configured one.
     */
    private int parseRefreshType(String refreshType) {
      try {
		if (refreshType != null) {
		  // Example: command "2" gives 2; a non-numeric command such as "abc" throws
		  // NumberFormatException, which is caught, and a null command skips parsing, so both fall
		  // back to the configured type.
		  return Integer.parseInt(refreshType);
		}
      }
      catch (Throwable t) {
      }
      return this.refreshType;
    }

  }

  // - ACTION: DecreasePageIndexAction ----------------------------------------------------------------------------------------------

  public static class DecreasePageIndexAction extends IntegerPropertyAction {

	public DecreasePageIndexAction(String title, boolean isInitiallyOn, XMLEditorKit editorKit, String name) {
	  // Binds to "pageIndex" with -1 as the last argument; this constructor is the same for all
	  // page-index actions.
	  super(title, isInitiallyOn, editorKit, name, 3, "pageIndex", -1);
      setNewValueType(2);
	  setStrictEnabledState(true);
	}

    protected int getCurrentValue() {
	  // With no pages the value is returned unchanged, so nothing moves.
	  if (getComponent().getPageCount() == 0) {
  		return getPropertyValue();
      }
      // Clamped at the first page. Example: index 3 gives 2, and index 0 stays 0.
      return Math.max(getPropertyValue()-1, 0);
    }

  }

  // - ACTION: IncreasePageIndexAction ----------------------------------------------------------------------------------------------

  public static class IncreasePageIndexAction extends IntegerPropertyAction {

  	public IncreasePageIndexAction(String title, boolean isInitiallyOn, XMLEditorKit editorKit, String name) {
  	  super(title, isInitiallyOn, editorKit, name, 3, "pageIndex", -1);
  	  setNewValueType(2);
  	  setStrictEnabledState(true);
  	}

  	protected int getCurrentValue() {
  	  int pageCount = getComponent().getPageCount();
  	  if (pageCount == 0) {
  		return getPropertyValue();
  	  }
  	  // Clamped at the last page. Example: with 5 pages, index 2 gives 3 and index 4 stays 4,
  	  // since pageCount-1 is 4.
  	  return Math.min(getPropertyValue()+1, pageCount-1);
  	}

  }

  // - ACTION: SetPageIndexLastAction ----------------------------------------------------------------------------------------------

  public static class SetPageIndexLastAction extends IntegerPropertyAction {

    public SetPageIndexLastAction(String title, boolean isInitiallyOn, XMLEditorKit editorKit, String name) {
      super(title, isInitiallyOn, editorKit, name, 3, "pageIndex", -1);
      setNewValueType(1);
      // The new value is derived from "pageCount" through deriveValue rather than stored as a
      // constant.
      setNewValueProperty("pageCount");
      setStrictEnabledState(true);
    }

    protected int deriveValue(int pageCount) {
      // Example: 5 pages give index 4; 0 pages give -1.
      return pageCount-1;
    }

  }

  // - ACTION: SetPageIndexFirstAction ----------------------------------------------------------------------------------------------

  public static class SetPageIndexFirstAction extends IntegerPropertyAction {

    public SetPageIndexFirstAction(String title, boolean isInitiallyOn, XMLEditorKit editorKit, String name) {
      super(title, isInitiallyOn, editorKit, name, 3, "pageIndex", -1);
      setNewValueType(1);
      setNewValueProperty("pageCount");
      setStrictEnabledState(true);
    }

    protected int deriveValue(int pageCount) {
      // Zero pages give -1, the same value SetPageIndexLastAction derives for an empty document.
      if (pageCount == 0) {
		// -- no pages --
      	return -1;
      }
      return 0;
    }

  }

  // - ACTION: SetPageIndexAction ----------------------------------------------------------------------------------------------

  public static class SetPageIndexAction extends IntegerPropertyAction {

    public SetPageIndexAction(String title, boolean isInitiallyOn, XMLEditorKit editorKit, String name, int value) {
      super(title, isInitiallyOn, editorKit, name, 3, "pageIndex", -1);
      // Always writes the constant page index passed to the constructor.
      setNewValueConstant(value);
    }

  }

  // - ACTION: PageIndexAction ----------------------------------------------------------------------------------------------

  /**
   * Displays the current page index.
   */
  public static class PageIndexAction extends IntegerPropertyAction {

	public PageIndexAction(String title, boolean isInitiallyOn, XMLEditorKit editorKit, String name) {
	  super(title, isInitiallyOn, editorKit, name, 3, "pageIndex", -1);
	  // Configures a display-only string state built from pageIndex, with offset 1 and a " / "
	  // suffix taken from the "pageCount" property.
	  setNewValueType(3);
	  setStringStateEnabled(true);
	  setStringStateOffset(1);
	  setStringStateSuffixType(3);
	  setStringStateSuffixString(" / ");
	  setStringStateSuffixProperty("pageCount");
	}

  }

  // - ACTION: SetPageModeAction ----------------------------------------------------------------------------------------------

  public static class SetPageModeAction extends IntegerPropertyAction {

    public SetPageModeAction(String title, XMLEditorKit editorKit, String name, int value) {
      super(title, true, editorKit, name, 3, "pageMode", 0);
      // Writes the fixed page mode value passed to the constructor into "pageMode".
      setNewValueConstant(value);
    }

  }

  // - ACTION: PageModeAction ----------------------------------------------------------------------------------------------

  /**
   * Displays the current page mode.
   */
  public static class PageModeAction extends IntegerPropertyAction {

	public PageModeAction(String title, XMLEditorKit editorKit, String name) {
	  super(title, true, editorKit, name, 3, "pageMode", 0);
	  // Shows the current "pageMode" as a string state instead of writing a value.
	  setNewValueType(3);
	  setStringStateEnabled(true);
	}

  }

  // - ACTION: DecreaseTextSizeAction ----------------------------------------------------------------------------------------------

  public static class DecreaseTextSizeAction extends FloatPropertyAction {

	public DecreaseTextSizeAction(String title, XMLEditorKit editorKit, String name) {
	  // Text-size actions write through setTextSizeContextSensitive rather than the generic
	  // property setter, as the override below shows.
	  super(title, true, editorKit, name, 3, "textSize", 1.0F);
	  setNewValueType(2);
	  setStrictEnabledState(true);
	}

    public void setPropertyValue(float size) {
      JXMLComponent component = getComponent();
      if (component != null) {
		// Without a component the new size is silently dropped.
		component.setTextSizeContextSensitive(size);
      }
    }

    protected float getCurrentValue() {
      // The target size is the component's previous text size step; getComponent is assumed
      // non-null here.
      return getComponent().getPreviousTextSize();
    }

  }

  // - ACTION: IncreaseTextSizeAction ----------------------------------------------------------------------------------------------

  public static class IncreaseTextSizeAction extends FloatPropertyAction {

	public IncreaseTextSizeAction(String title, XMLEditorKit editorKit, String name) {
	  super(title, true, editorKit, name, 3, "textSize", 1.0F);
	  setNewValueType(2);
	  setStrictEnabledState(true);
	}

    public void setPropertyValue(float size) {
      JXMLComponent component = getComponent();
      if (component != null) {
  	  component.setTextSizeContextSensitive(size);
      }
    }

    protected float getCurrentValue() {
      // The target size is the component's next text size step.
      return getComponent().getNextTextSize();
    }

  }

  // - ACTION: SetTextSizeAction ----------------------------------------------------------------------------------------------

  public static class SetTextSizeAction extends FloatPropertyAction {

    public SetTextSizeAction(String title, XMLEditorKit editorKit, String name, float size) {
  	  super(title, true, editorKit, name, 3, "textSize", 1.0F);
  	  // Always writes the constant size passed to the constructor.
  	  setNewValueConstant(size);
    }

    public void setPropertyValue(float size) {
  	JXMLComponent component = getComponent();
  	if (component != null) {
  	  component.setTextSizeContextSensitive(size);
  	}
    }

  }

  // - ACTION: TextSizeAction ----------------------------------------------------------------------------------------------

  /**
   * Displays the current text size.
   */
  public static class TextSizeAction extends FloatPropertyAction {

	public TextSizeAction(String title, boolean isInitiallyOn, XMLEditorKit editorKit, String name) {
	  super(title, isInitiallyOn, editorKit, name, 3, "textSize", 1.0F);
      setNewValueType(3);
	  setStringStateEnabled(true);
      // The display string uses base 100, rounding and a "%" suffix for the text size.
      setStringStateBase(100.0F);
      setStringStateRoundValue(true);
      setStringStateSuffixType(1);
      setStringStateSuffixString("%");
	}

    public void setPropertyValue(float size) {
  	JXMLComponent component = getComponent();
  	if (component != null) {
  	  component.setTextSizeContextSensitive(size);
  	}
    }

  }

  // - ACTION: SetZoomModeAction ----------------------------------------------------------------------------------------------

  public static class SetZoomModeAction extends IntegerPropertyAction {

    public SetZoomModeAction(String title, XMLEditorKit editorKit, String name, int value) {
      super(title, true, editorKit, name, 3, "zoomMode", 0);
      // Writes the fixed zoom mode value passed to the constructor into "zoomMode".
      setNewValueConstant(value);
    }

  }

  // - ACTION: ZoomModeAction ----------------------------------------------------------------------------------------------

  /**
   * Displays the current zoom mode.
   */
  public static class ZoomModeAction extends IntegerPropertyAction {

	public ZoomModeAction(String title, XMLEditorKit editorKit, String name) {
	  super(title, true, editorKit, name, 3, "zoomMode", 0);
	  // Shows the current "zoomMode" as a string state instead of writing a value.
	  setNewValueType(3);
	  setStringStateEnabled(true);
	}

  }

  // - ACTION: DecreaseZoomAction ----------------------------------------------------------------------------------------------

  public static class DecreaseZoomAction extends FloatPropertyAction {

	public DecreaseZoomAction(String title, XMLEditorKit editorKit, String name) {
	  super(title, true, editorKit, name, 3, "zoom", 1.0F);
	  setNewValueType(2);
	  setStrictEnabledState(true);
	}

    public void setPropertyValue(float zoom) {
      JXMLComponent component = getComponent();
      if (component != null) {
		component.setZoomContextSensitive(zoom);
		// Called after the zoom is applied, so the zoom mode is derived from the zoom just set;
		// swapping the two calls would base the mode on the old zoom.
		component.setZoomModeByZoom();
      }
    }

    protected float getCurrentValue() {
      // The target zoom is the component's previous zoom step; getComponent is assumed non-null
      // here.
      return getComponent().getPreviousZoom();
    }

  }

}
