/*
 * Tracks which element names count as containers in an XML editor, answers structural questions
 * about container nesting, and keeps two caret-driven lists current: the containers under the
 * caret and the positions where a container could be split. A ContainerConfig supplies the names.
 * The inner caret lists recompute from the caret and announce changes as property change events.
 * The action classes listen for those events, re-evaluate whether they can run, and then hand the
 * current containers or split positions to an inserter, deleter, splitter or merger. Format
 * queries for the current containers go through a FormatCollection that is backed by the same
 * container list.
 */
package com.dallator.edf.container;

import com.dallator.edf.BaseToolkit;
import com.dallator.edf.ContainerCollector;
import com.dallator.edf.ElementCriteria;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ActionHandler;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretChangeEvent;
import com.dallator.edf.caret.CaretListener2;
import com.dallator.edf.editop.BoxFilter;
import com.dallator.edf.editop.DocumentRootEditOp;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatCollection;
import com.dallator.edf.format.FormatFilter;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatSelector;
import com.dallator.edf.format.TagFormat;
import com.dallator.util.ObjectUtils;
import com.dallator.util.TextSearch;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomRanges;
import com.dallator.util.dom.DomUtils;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Defines configurable container elements.
 */
public class ContainerToolkit extends BaseToolkit {

  // ------------------- Property names -------------------------

  public static final String CONFIG_PROPERTY = "config";
  /**
   * Property names passed to firePropertyChange. ContainerAction subclasses register for one of
   * the two "current" properties to refresh their enabled state.
   */
  public static final String EDITORS_ENABLED_PROPERTY = "editorsEnabled";

  public static final String CURRENT_CONTAINERS_PROPERTY = "currentContainers";
  public static final String CURRENT_SPLIT_POSITIONS_PROPERTY = "currentSplitPositions";


  // ------------------- Default options -------------------------

  public static final boolean DEFAULT_EDITORS_ENABLED = false;


  // ------------------- Fields ----------------------------------

  XMLEditorKit editorKit;

  /**
   * Set only through setConfig, which also derives containerElements and defaultContainerElement
   * from it.
   */
  private ContainerConfig config;

  /**
   * Handed to containerFormatList in the constructor as its format provider, and exposed through
   * getContainerFormatProvider.
   */
  private BoxFilter containerFormatProvider = new BoxFilter();

  /**
   * Never null after construction or setConfig, because a null array from the config is replaced
   * by the empty array. This lets isContainer loop over it without a null check.
   */
  private String[] containerElements = TextSearch.EMPTY_STRING_ARRAY;

  private String defaultContainerElement;

  /**
   * Created only when the constructor receives a non-null kit. It is configured with the container
   * criterion and shared by collectContainer and by createContainerCollector, which clones it.
   */
  private ContainerCollector containerCollector;

  private boolean editorsEnabled = DEFAULT_EDITORS_ENABLED;

  /**
   * Caret-driven list of the containers at the dot or selection; its changes fire
   * CURRENT_CONTAINERS_PROPERTY.
   */
  private ContainerElementList containerElementList = new ContainerElementList();

  /**
   * Caret-driven list of DomPositions where containers can be split; its changes fire
   * CURRENT_SPLIT_POSITIONS_PROPERTY.
   */
  private ContainerSplitPositionList splitPositionList = new ContainerSplitPositionList();

  /**
   * Holds the registered container formats and matches them against the elements of
   * containerElementList.
   */
  private FormatCollection containerFormatList = new FormatCollection();

  /**
   * With a null kit, none of the wiring below happens: the lists keep no kit and
   * containerCollector stays null.
   */
  public ContainerToolkit(XMLEditorKit editorKit) {
    super(editorKit);
    if (editorKit != null) {
      this.editorKit = editorKit;
      containerCollector = new ContainerCollector(editorKit);
      containerCollector.setCriterion(ElementCriteria.CONTAINER_FILTER);
      containerElementList.setEditorKit(editorKit);
      splitPositionList.setEditorKit(editorKit);
      // The format collection reads its elements from the current-container list, so format
      // lookups follow the caret.
      containerFormatList.setElementList(containerElementList);
      containerFormatList.setFormatProvider(containerFormatProvider);
    }
  }

  public void setConfig(ContainerConfig config) {
    // Nothing happens, and no event fires, when the new config equals the current one.
    if (!ObjectUtils.areEqual(config, this.config)) {
      ContainerConfig old = this.config;
      this.config = config;
      // Any failure while reading the config is logged and swallowed. The new config is still
      // stored and the change event is still fired.
      try {
        if (this.config != null) {
          containerElements = this.config.getContainerElements();
          defaultContainerElement = this.config.getDefaultContainerElement();
        } else {
          // A null config clears both derived values; the next check turns the null array into the
          // empty array.
          containerElements = null;
          defaultContainerElement = null;
        }
        if (containerElements == null) {
          containerElements = TextSearch.EMPTY_STRING_ARRAY;
        }
      } catch (Throwable e) {
        getLog().throwable(e);
      }
      firePropertyChange(CONFIG_PROPERTY, old, config);
    }
  }

  public ContainerConfig getConfig() {
    return config;
  }

  public FormatFilter getContainerFormatProvider() {
    return containerFormatProvider;
  }

  public String[] getContainerElements() {
    return containerElements;
  }

  public String getDefaultContainerElement() {
    return defaultContainerElement;
  }

  public void setEditorsEnabled(boolean editorsEnabled) {
    if (editorsEnabled != this.editorsEnabled) {
      this.editorsEnabled = editorsEnabled;
      // The event only fires on a real change, so the old value is always the negation of the new
      // one.
      firePropertyChange(EDITORS_ENABLED_PROPERTY, !this.editorsEnabled, this.editorsEnabled);
    }
  }

  public boolean getEditorsEnabled() {
    return editorsEnabled;
  }

  public void addContainerFormat(Format format) {
    containerFormatList.addFormat(format);
  }

  public void removeContainerFormat(Format format) {
    containerFormatList.removeFormat(format);
  }

  public int getContainerFormatCount() {
    return containerFormatList.getFormatCount();
  }

  public Format getContainerFormat(int index) {
    return containerFormatList.getFormat(index);
  }

  public Format getFormatForContainer(Node container, FormatSelector formatContext) {
    return editorKit.getFormatForNode(container, formatContext);
  }

  /**
   * Both overloads ask containerFormatList to find a registered format that fits the given
   * container elements in the given context.
   */
  public Format getFormatForContainerList(List container, FormatSelector formatContext) {
    return containerFormatList.getFormatFor(container, formatContext);
  }

  public Format getFormatForContainerList(ElementList container, FormatSelector formatContext) {
    return containerFormatList.getFormatFor(container, formatContext);
  }

  public Format getDefaultContainerFormat() {
    // Returns null when the config names no default container. Otherwise a new format is built for
    // that element name on every call.
    return defaultContainerElement != null ? new TagFormat(defaultContainerElement).createFormat(defaultContainerElement) : null;
  }

  /**
   * Compares the node's local name, or its node name, with each configured container name,
   * ignoring case. For example, with containerElements {"div"} a node named "DIV" matches. A node
   * without a name, or an empty configuration, gives false.
   */
  public boolean isContainer(Node node) {
    String name = DomUtils.getLocalNameOrNodeName(node);
    if (name != null) {
      for (int i = 0, n = containerElements.length; i < n; i++) {
        if (name.equalsIgnoreCase(containerElements[i])) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean isContainer(Range range) {
    return isContainer(DomRanges.getNode(range));
  }

  /**
   * A BlockRange is tested through its own element. Any other range is tested through the DOM
   * parent of its node. When that first candidate is not a container, climbHierarchy decides
   * between returning null and searching the ancestors above the candidate. Null input, or a range
   * without a node, gives null.
   */
  public Node getContainerForElement(Range element, boolean climbHierarchy) {
    if (element != null) {
      if (element instanceof BlockRange) {
        Node e = ((BlockRange) element).getElement();
        if (isContainer(e)) {
          return e;
        }
        if (climbHierarchy) {
          return findAncestorContainer(e);
        }
      } else {
        Node e = DomRanges.getNode(element);
        if (e != null) {
          Node parent = e.getParentNode();
          if (isContainer(parent)) {
            return parent;
          }
          if (climbHierarchy) {
            return findAncestorContainer(parent);
          }
        }
      }
    }
    return null;
  }

  public DomFragment getFirstElement(Range container) {
    return editorKit.getBlockLevelIterator().getFirstChild(container);
  }

  public DomFragment getFirstElement(Node container) {
    return editorKit.getBlockLevelIterator().getFirstChildOf(container);
  }

  public DomFragment getLastElement(Range container) {
    return editorKit.getBlockLevelIterator().getLastChild(container);
  }

  public DomFragment getLastElement(Node container) {
    return editorKit.getBlockLevelIterator().getLastChildOf(container);
  }

  public DomFragment getNextElement(Range element) {
    return editorKit.getBlockLevelIterator().getNextSibling(element);
  }

  public DomFragment getPreviousElement(Range element) {
    return editorKit.getBlockLevelIterator().getPreviousSibling(element);
  }

  /**
   * Looks only at the immediate DOM parent. A container nested inside a non-container wrapper,
   * which is itself inside a container, therefore has no parent container by this definition.
   */
  public Node getParentContainer(Node container) {
    if (isContainer(container)) {
      Node parent = container.getParentNode();
      if (isContainer(parent)) {
        return parent;
      }
    }
    return null;
  }

  /**
   * The loop update reads getParentContainer(container) after container has been reassigned, so it
   * climbs one level at a time. For div>div>div starting at the innermost div, it returns the
   * outermost div of that unbroken chain. A non-container gives null.
   */
  public Node getRootContainer(Node container) {
    if (isContainer(container)) {
      for (Node parent = getParentContainer(container);
          parent != null;
          parent = getParentContainer(container)) {
        container = parent;
      }
      return container;
    }
    return null;
  }

  /**
   * Counts steps through direct parent containers, with distance and node advancing together. If
   * ancestorContainer is the DOM parent of childContainer, the first check fails at distance 0 and
   * the second succeeds at 1. The result is -1 when either node is not a container, or when the
   * chain breaks or ends before reaching the ancestor.
   */
  public int getContainerDistance(Node childContainer, Node ancestorContainer) {
    if (isContainer(childContainer) && isContainer(ancestorContainer)) {
      int distance = 0;
      for (Node node = childContainer; node != null; node = getParentContainer(node), distance++) {
        if (node == ancestorContainer) {
          return distance;
        }
      }
    }
    return -1;
  }

  /**
   * Unlike getContainerDistance, this counts every container ancestor, including ones separated by
   * non-container elements. A container with no container ancestors is at level 0; a non-container
   * gives -1.
   */
  public int getContainerLevel(Node container) {
    if (isContainer(container)) {
      int level = 0;
      for (Node node = container.getParentNode(); node != null; node = node.getParentNode()) {
        if (isContainer(node)) {
          level++;
        }
      }
      return level;
    }
    return -1;
  }

  public ElementList getContainers() {
    return containerElementList;
  }

  /**
   * These accessors read the caret-driven lists as they were last computed. They reflect the caret
   * only as far as those lists have been refreshed.
   */
  public List getCurrentContainers() {
    return containerElementList.getElements();
  }

  public int getCurrentContainerCount() {
    return containerElementList.getSize();
  }

  public Node getCurrentContainer(int index) {
    return (Node) containerElementList.getElementAt(index);
  }

  public List getCurrentSplitPositions() {
    return splitPositionList.getElements();
  }

  public int getCurrentSplitPositionCount() {
    return splitPositionList.getSize();
  }

  public DomPosition getCurrentSplitPosition(int index) {
    return (DomPosition) splitPositionList.getElementAt(index);
  }

  /**
   * Callers get their own copy, so they can change its settings without affecting the shared
   * collector used by collectContainer.
   */
  public final ContainerCollector createContainerCollector() {
    return (ContainerCollector) containerCollector.clone();
  }

  public void collectContainer(Range range, Collection container, boolean collectNested) {
    containerCollector.collect(range, container, collectNested);
  }

  public void collectContainer(Range[] range, Collection container, boolean collectNested) {
    containerCollector.collect(range, container, collectNested);
  }

  // -------------------- private -----------------------------------------------

  private Node findAncestorContainer(Node node) {
    // Starts at the parent of node, so node itself is never returned even when it is a container.
    if (node != null) {
      Node parent = node.getParentNode();
      while (parent != null) {
        if (isContainer(parent)) {
          return parent;
        }
        parent = parent.getParentNode();
      }
    }
    return null;
  }

  void fireCurrentContainersChanged(List containers) {
    // The old value is always null, which makes the event carry the new list without a comparison
    // against the previous one.
    firePropertyChange(CURRENT_CONTAINERS_PROPERTY, null, containers);
  }

  void fireCurrentSplitPositionsChanged(List splitPositions) {
    firePropertyChange(CURRENT_SPLIT_POSITIONS_PROPERTY, null, splitPositions);
  }

  // -------------------- Caret searching -----------------------------------------------------------

  final class ContainerElementList extends AbstractCaretElementList {

    /**
     * Containers are collected without nested ones, from every range in the selection or from the
     * dot element.
     */
    protected void collectForSelection(Caret caret, List result) {
      collectContainer(caret.getSelectionList(), result, false);
    }

    protected void collectForDot(Caret caret, List result) {
      collectContainer(caret.getDotElement(), result, false);
    }

    protected void listChanged(List newList) {
      fireCurrentContainersChanged(newList);
    }
  }

  final class ContainerSplitPositionList extends AbstractCaretElementList {

    protected void collectForSelection(Caret caret, List result) {
      // One split candidate comes from the block at the selection's minimum point, which may only
      // split before its container child, and one from the block at the maximum point, which may
      // only split after. Both are flagged as selection boundaries, so a selection can yield zero,
      // one or two positions.
      DomPosition boundary = createBoundaryPoint(ContainerToolkit.this.editorKit.getBlockLevelIterator().getElementAt(caret.getMinBoundaryPoint(), false, false), true, false);
      if (boundary != null) {
        boundary.setSelectionBoundary(true);
        result.add(boundary);
      }
      boundary = createBoundaryPoint(ContainerToolkit.this.editorKit.getBlockLevelIterator().getElementAt(caret.getMaxBoundaryPoint(), true, false), false, true);
      if (boundary != null) {
        boundary.setSelectionBoundary(true);
        result.add(boundary);
      }
    }

    protected void collectForDot(Caret caret, List result) {
      // Both flags are true and the min case is checked first. The dot therefore yields a split
      // before its container child when that child has a previous sibling, otherwise after it when
      // it has a next sibling. A container child with no siblings yields no position.
      DomPosition boundary = createBoundaryPoint(caret.getDotElement(), true, true);
      if (boundary != null) {
        result.add(boundary);
      }
    }

    protected void listChanged(List newList) {
      fireCurrentSplitPositionsChanged(newList);
    }

    /**
     * Resolves element to the block that is a direct child of a container, then asks the kit for
     * that block's boundary point. The first flag is true for the min case and false for the max
     * case. A boundary is only produced when a sibling exists on that side, because splitting at a
     * container edge would leave one part empty. Otherwise the result is null.
     */
    private DomPosition createBoundaryPoint(Range element, boolean isMin, boolean isMax) {
      DomPosition point = null;
      Range hook = findContainerRange(element);
      if (hook != null) {
        if (isMin && ContainerToolkit.this.editorKit.getBlockLevelIterator().getPreviousSibling(hook) != null) {
          point = ContainerToolkit.this.editorKit.getBoundaryPoint(hook, true, true);
        } else if (isMax && ContainerToolkit.this.editorKit.getBlockLevelIterator().getNextSibling(hook) != null) {
          point = ContainerToolkit.this.editorKit.getBoundaryPoint(hook, false, true);
        }
      }
      return point;
    }

    /**
     * Returns the ancestor of the given range that is a direct child of a container,
     * or the range itself when its parent is a container.
     */
    private Range findContainerRange(Range element) {
      // The climb stops with null at the document root, so a block that has no container ancestor
      // below the root never produces a split position.
      if (element != null) {
        DomFragment current = ContainerToolkit.this.editorKit.getBlockLevelIterator().getParent(element);
        if (current != null) {
          if (isContainer(current)) {
            return element;
          } else {
            DomFragment parent = ContainerToolkit.this.editorKit.getBlockLevelIterator().getParent(current);
            while (parent != null) {
              if (ContainerToolkit.this.editorKit.isDocumentRoot(parent)) {
                break;
              } else if (isContainer(parent)) {
                return current;
              } else {
                current = parent;
                parent = ContainerToolkit.this.editorKit.getBlockLevelIterator().getParent(current);
              }
            }
          }
        }
      }
      return null;
    }
  }


  // -------------------- Actions ------------------------------------------------

  /**
   * Base class for actions that are enabled depending on a property of the container toolkit.
   */
  public static class ContainerAction extends DefaultXMLAction {
    /**
     * Cached result of canPerform from the last refreshEnabledState call; getEnabledState combines
     * it with the inherited state.
     */
    private boolean containersPresent;
    private ContainerPropertyListener propertyListener;

    public ContainerAction(String cmd, boolean dependsOnFocus, XMLEditorKit editorKit, String group) {
      // The numeric argument is passed through to DefaultXMLAction unchanged.
      super(cmd, dependsOnFocus, editorKit, group, 39);
    }

    /**
     * The listener is registered for the property named by getPropertyName, so subclasses choose
     * which toolkit list drives their enablement by overriding that one method.
     */
    public void init() {
      super.init();
      propertyListener = new ContainerPropertyListener();
      getContainerToolkit().addPropertyChangeListener(getPropertyName(), propertyListener);
      refreshEnabledState();
    }

    public void release() {
      // The listener is removed before super.release(), while the toolkit can still be reached
      // through the action. The final refresh then re-evaluates enablement after release.
      getContainerToolkit().removePropertyChangeListener(getPropertyName(), propertyListener);
      propertyListener = null;
      super.release();
      refreshEnabledState();
    }

    protected String getPropertyName() {
      return ContainerToolkit.CURRENT_CONTAINERS_PROPERTY;
    }

    protected boolean getEnabledState() {
      return containersPresent && super.getEnabledState();
    }

    /**
     * By default an action can run whenever at least one current container exists; subclasses
     * narrow this with their own checks.
     */
    protected boolean canPerform() {
      return getContainerToolkit().getCurrentContainerCount() > 0;
    }

    protected void refreshEnabledState() {
      containersPresent = canPerform();
      setEnabled(getEnabledState());
    }

    /**
     * Any change to the watched property recomputes canPerform and the enabled flag.
     */
    class ContainerPropertyListener implements PropertyChangeListener {
      public void propertyChange(PropertyChangeEvent evt) {
        refreshEnabledState();
      }
    }
  }

  public static class InsertContainerAction extends ContainerAction {
    private ContainerInserter containerInserter;
    private CaretListener2 caretListener2;
    private Format containerFormat;

    public InsertContainerAction(String cmd, boolean dependsOnFocus, XMLEditorKit editorKit, String group, Format containerFormat) {
      super(cmd, dependsOnFocus, editorKit, group);
      this.containerFormat = containerFormat;
    }

    /**
     * super.init() already refreshes the enabled state, but at that point containerInserter is
     * still null and canPerform returns false. The second refresh, after the inserter and caret
     * listener exist, gives the real value.
     */
    public void init() {
      super.init();
      containerInserter = new ContainerInserter(getEditorKit());
      containerInserter.setFormat(containerFormat);
      containerInserter.setWrapping(true);
      // Insertability depends on the caret position, not only on the current-container list, so
      // caret changes also trigger a refresh.
      caretListener2 = new InsertContainerCaretListener();
      getCaret().addCaretListener(caretListener2);
      refreshEnabledState();
    }

    public void release() {
      getCaret().removeCaretListener(caretListener2);
      caretListener2 = null;
      containerInserter.setEditorKit((XMLEditorKit) null);
      containerInserter = null;
      super.release();
    }

    protected void actionPerformedImpl(ActionEvent e) {
      XMLEditorKit editorKit = getEditorKit();
      Caret caret = getCaret();
      if (editorKit != null) {
        // The position is cleared first so that a dot left over from an earlier call cannot affect
        // a selection-based insert. A selection wraps the current ancestor fragment; a bare dot
        // inserts at the dot. With neither, nothing is executed.
        containerInserter.setPosition(null);
        if (caret.hasSelection()) {
          containerInserter.setFragment(editorKit.getCurrentAncestorFragment());
          containerInserter.setInsertMode(4);
          containerInserter.execute();
        } else if (caret.hasDot()) {
          containerInserter.setPosition(caret.getDot());
          containerInserter.setInsertMode(1);
          containerInserter.execute();
        }
      }
    }

    /**
     * Prepares the inserter the same way actionPerformedImpl does and then asks canInsert, so
     * enablement reflects exactly the insert that would run. The null check covers calls from
     * super.init() before the inserter exists, and calls after release.
     */
    protected boolean canPerform() {
      if (containerInserter != null) {
        XMLEditorKit editorKit = getEditorKit();
        Caret caret = getCaret();
        if (editorKit != null) {
          containerInserter.setPosition(null);
          if (caret.hasSelection()) {
            containerInserter.setFragment(editorKit.getCurrentAncestorFragment());
            containerInserter.setInsertMode(4);
          } else if (caret.hasDot()) {
            containerInserter.setPosition(caret.getDot());
            containerInserter.setInsertMode(1);
          }
          return containerInserter.canInsert();
        }
      }
      return false;
    }

    class InsertContainerCaretListener implements CaretListener2 {
      public void caretChanged(CaretChangeEvent e) {
        refreshEnabledState();
      }
    }
  }

  public static class DeleteContainerAction extends ContainerAction {
    private ContainerDeleter containerDeleter;

    public DeleteContainerAction(String cmd, boolean dependsOnFocus, XMLEditorKit editorKit, String group) {
      super(cmd, dependsOnFocus, editorKit, group);
    }

    public void init() {
      super.init();
      // Created after super.init(), so the refresh done during init sees a null deleter; a second
      // refresh follows once the deleter exists.
      containerDeleter = new ContainerDeleter(getEditorKit());
      refreshEnabledState();
    }

    public void release() {
      containerDeleter.setEditorKit((XMLEditorKit) null);
      containerDeleter = null;
      super.release();
    }

    /**
     * Deletes every container in the toolkit's current list in one operation.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      ContainerToolkit toolkit;
      if ((toolkit = getContainerToolkit()) != null) {
        containerDeleter.setContainers(toolkit.getCurrentContainers());
        containerDeleter.execute();
      }
    }

    /**
     * The deleter is given the current containers before canDelete, so the check matches the list
     * that actionPerformedImpl would pass.
     */
    protected boolean canPerform() {
      if (containerDeleter != null) {
        ContainerToolkit toolkit;
        if ((toolkit = getContainerToolkit()) != null) {
          containerDeleter.setContainers(toolkit.getCurrentContainers());
          return containerDeleter.canDelete();
        }
      }
      return false;
    }
  }

  public static class SplitContainerAction extends ContainerAction {
    private ContainerSplitter containerSplitter;

    public SplitContainerAction(String cmd, boolean dependsOnFocus, XMLEditorKit editorKit, String group) {
      super(cmd, dependsOnFocus, editorKit, group);
    }

    /**
     * Split enablement follows the split-position list instead of the container list.
     */
    protected String getPropertyName() {
      return ContainerToolkit.CURRENT_SPLIT_POSITIONS_PROPERTY;
    }

    public void init() {
      super.init();
      containerSplitter = new ContainerSplitter(getEditorKit());
      refreshEnabledState();
    }

    public void release() {
      containerSplitter.setEditorKit((XMLEditorKit) null);
      containerSplitter = null;
      super.release();
    }

    /**
     * Splits at every current split position, which may come from the dot or from both ends of a
     * selection.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      ContainerToolkit toolkit;
      if ((toolkit = getContainerToolkit()) != null) {
        containerSplitter.setSplitPositions(toolkit.getCurrentSplitPositions());
        containerSplitter.execute();
      }
    }

    /**
     * This overrides the container-count test, so enablement depends only on the splitter
     * accepting the current split positions.
     */
    protected boolean canPerform() {
      if (containerSplitter != null) {
        ContainerToolkit toolkit;
        if ((toolkit = getContainerToolkit()) != null) {
          containerSplitter.setSplitPositions(toolkit.getCurrentSplitPositions());
          return containerSplitter.canSplit();
        }
      }
      return false;
    }
  }

  public static class MergeContainerAction extends ContainerAction {
    private ContainerMerger containerMerger;


    public MergeContainerAction(String cmd, boolean dependsOnFocus, XMLEditorKit editorKit, String group) {
      super(cmd, dependsOnFocus, editorKit, group);
    }

    public void init() {
      super.init();
      containerMerger = new ContainerMerger(getEditorKit());
      refreshEnabledState();
    }

    public void release() {
      containerMerger.setEditorKit((XMLEditorKit) null);
      containerMerger = null;
      super.release();
    }

    /**
     * Passes the whole current-container list to the merger, which decides whether those
     * containers can be merged.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      ContainerToolkit toolkit;
      if ((toolkit = getContainerToolkit()) != null) {
        containerMerger.setContainers(toolkit.getCurrentContainers());
        containerMerger.execute();
      }
    }

    protected boolean canPerform() {
      if (containerMerger != null) {
        ContainerToolkit toolkit;
        if ((toolkit = getContainerToolkit()) != null) {
          containerMerger.setContainers(toolkit.getCurrentContainers());
          return containerMerger.canMerge();
        }
      }
      return false;
    }
  }

  public static class SelectContainerAction extends ContainerAction {

    public SelectContainerAction(String cmd, boolean dependsOnFocus, XMLEditorKit editorKit, String group) {
      super(cmd, dependsOnFocus, editorKit, group);
    }

    /**
     * Uses the inherited canPerform, so it is enabled whenever the caret has at least one current
     * container, and it selects all of them.
     */
    protected void actionPerformedImpl(ActionEvent e) {
      getCaret().selectNodes(getContainerToolkit().getCurrentContainers());
    }
  }

  public static class ContainerFormattingAction extends FormattingAction {

    /**
     * The toolkit's container list is given to the formatting action as its element list, so the
     * format is applied to the containers at the caret rather than to the text. The kit must be
     * non-null and must already provide its container toolkit when this constructor runs.
     */
    public ContainerFormattingAction(String cmd, boolean dependsOnFocus, XMLEditorKit editorKit, String displayName, Format format, Format paramsFormat, boolean keepParameters) {
      super(cmd, dependsOnFocus, editorKit, displayName, format, paramsFormat, keepParameters, new DocumentRootEditOp(), editorKit.getContainerToolkit().getContainers());
    }
  }

  public static class ContainerFormatIterationAction extends FormatIterationAction {

    public ContainerFormatIterationAction(String cmd, boolean dependsOnFocus, XMLEditorKit editorKit, String displayName, Format paramsFormat, FormatIterator formats) {
      // Like ContainerFormattingAction, this iterates formats over the current containers, and it
      // has the same requirement on the kit at construction.
      super(cmd, dependsOnFocus, editorKit, displayName, paramsFormat, formats, new DocumentRootEditOp(), editorKit.getContainerToolkit().getContainers());
    }
  }

  /**
   * Invokes "insert-paragraph-before-container" when the caret alone sits at the start of
   * the first block of a container that is not preceded by another block.
   */
  public static final class InsertParagraphBeforeContainerAction extends ActionHandler {
    private XMLEditorKit editorKit;

    public InsertParagraphBeforeContainerAction(XMLEditorKit editorKit) {
      this.editorKit = editorKit;
    }

    /**
     * Returns true only when the named action was invoked, which tells the caller that this
     * handler dealt with the event.
     */
    public boolean handle() {
      boolean appliedEnter;
      if (isInsertBeforeApplicable()) {
        editorKit.invokeAction("insert-paragraph-before-container");
        appliedEnter = true;
      } else {
        appliedEnter = false;
      }
      return appliedEnter;
    }

    /**
     * Checks whether the caret is at the start of the first block of a container
     * and the container has no preceding block.
     */
    private boolean isInsertBeforeApplicable() {
      Caret caret = editorKit.getCaret();
      // Only a bare dot qualifies; a selection, or a caret without a dot position or dot block,
      // gives false.
      if (caret != null && caret.hasDotOnly()) {
        DomPosition dot = caret.getDot();
        BlockRange dotBlock = caret.getDotBlock();
        if (dot != null && dotBlock != null) {
          // The enclosing container is taken as the nearest ancestor matching ANCESTOR_FILTER, and
          // it must be a container by the kit's own test.
          DomFragment parent = editorKit.getBlockLevelIterator().findAncestor(dotBlock, ElementCriteria.ANCESTOR_FILTER);
          if (editorKit.isContainer(parent)) {
            if (dotBlock.isSameAs((Range) editorKit.getBlockLevelIterator().getFirstChild(parent))) {
              // The container must not be preceded by a block, for example when it is the first
              // block of its parent. Otherwise the caret could simply move into that preceding
              // block.
              if (dotBlock.isAtStart(dot) && !(editorKit.getBlockLevelIterator().getPreviousSibling(parent) instanceof BlockRange)) {
                return true;
              }
            }
          }
        }
      }
      return false;
    }
  }

  /**
   * Invokes "insert-paragraph-after-container" when the caret alone sits in the last block
   * of a container and that block is empty.
   */
  public static final class InsertParagraphAfterContainerAction extends ActionHandler {
    private XMLEditorKit editorKit;

    public InsertParagraphAfterContainerAction(XMLEditorKit editorKit) {
      this.editorKit = editorKit;
    }

    /**
     * Returns true only after invoking the named action, so the caller can tell whether this
     * handler consumed the event.
     */
    public boolean handle() {
      boolean appliedEnter;
      if (isInsertAfterApplicable()) {
        editorKit.invokeAction("insert-paragraph-after-container");
        appliedEnter = true;
      } else {
        appliedEnter = false;
      }
      return appliedEnter;
    }

    /**
     * Checks whether the caret block is the last block of a container and is empty.
     */
    private boolean isInsertAfterApplicable() {
      Caret caret = editorKit.getCaret();
      // Unlike the "before" case, the dot's offset inside the block is not checked. An empty last
      // block suffices, wherever the dot sits in it.
      if (caret != null && caret.hasDotOnly()) {
        DomPosition dot = caret.getDot();
        BlockRange dotBlock = caret.getDotBlock();
        if (dot != null && dotBlock != null) {
          DomFragment parent = editorKit.getBlockLevelIterator().findAncestor(dotBlock, ElementCriteria.ANCESTOR_FILTER);
          if (editorKit.isContainer(parent)) {
            if (dotBlock.isSameAs((Range) editorKit.getBlockLevelIterator().getLastChild(parent))) {
              if (dotBlock.isEmpty()) {
                return true;
              }
            }
          }
        }
      }
      return false;
    }
  }
}
