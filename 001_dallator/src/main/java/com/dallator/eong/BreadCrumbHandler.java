/*
 * Keeps a breadcrumb-style document palette in step with the editor caret and lets the palette
 * select parts of the document. On init and on every caret event, refreshPalette queues entries
 * into the PaletteUpdater's builder. It first queues the block-level chain under the document
 * root. It then queues the path to the caret's block, or to the common ancestor of a selection,
 * with each path node followed by its own chain. The builder turns the queue into a JSON array of
 * presentable names and keeps that same queue as paletteItems, so indices coming back from the
 * script map to fragments. Every other method relies on the state that init sets.
 */
package com.dallator.eong;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.eong.javascript.ScriptTask;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.dom.DomUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class BreadCrumbHandler
{
  private XMLEditorKit editorKit;

  private PaletteUpdater paletteUpdater;

  private Editor editor;

  /**
   * Once a build has run this is the same list object as the builder's pending queue; each entry
   * is either a BoundaryContainer or an ArrayList of sibling ranges, and its indices match the
   * outer JSON array.
   */
  private ArrayList<Object> paletteItems = null;

  private BreadCrumbHandler.CaretListener2 caretListener = new BreadCrumbHandler.CaretListener2();

  public void init(Editor editor)
  {
    // Detaches any earlier editor first, so a second init does not leave an extra listener or
    // updater attached.
    this.release();
    this.editor = editor;
    JXMLComponentExt jeed = editor.getXMLComponent();
    this.editorKit = jeed.getEditorKit();
    jeed.getCaret().addCaretListener(this.caretListener);
    this.paletteUpdater = new BreadCrumbHandler.PaletteUpdater();
    this.paletteUpdater.attach(editor);

    // Fills the palette for the current caret position without waiting for a caret event.
    this.refreshPalette();
  }

  /**
   * Each step checks for null, so this can run before init or twice; paletteItems is left as it
   * is.
   */
  public void release()
  {
    if ( this.paletteUpdater != null )
    {
      this.paletteUpdater.detach();
      this.paletteUpdater = null;
    }
    if ( this.editor != null )
    {
      this.editor.getXMLComponent().getCaret().removeCaretListener(this.caretListener);
    }
    this.editorKit = null;
    this.editor = null;
  }

  private void refreshPalette()
  {
    Node documentRoot = this.editorKit.getDocumentRoot();

    // The root's chain is queued before anything else in each refresh, so it becomes palette index
    // 0.
    this.addBlockLevelChain(this.editorKit.getDocumentRoot());

    Caret caret = this.editorKit.getComponent().getCaret();

    if ( (caret.hasDotOnly()) )
    {
      this.addBlockPath(caret.getDotElement(), documentRoot);
    }
    else if ( caret.hasSelection() )
    {
      BoundaryContainer start = caret.getSelectionStartElement();
      BoundaryContainer end = caret.getSelectionEndElement();

      // Without both ends no path can be built; only the root chain stays queued.
      if ( start == null || end == null )
      {
        return;
      }

      // When start and end are the same range, a block container or empty block is shown like a
      // caret inside it, and other content only by the path to its block.
      if ( new DomFragment(start).isSameRange((Range) end) )
      {
        if ( !this.isContainerOrEmpty(start) )
        {
          this.addSelectionRange(start, end, documentRoot);
        }
        else
        {
          this.addBlockPath(start, documentRoot);
        }
      }
      else
      {
        this.addSelectionRange(start, end, documentRoot);
      }
    }
  }

  /**
   * Queues the path from the document to the container, each path node followed by its chain, and
   * then the container itself as a last single entry; for a plain node the path stops at its
   * parent and the node is added on its own.
   */
  private void addBlockPath(BoundaryContainer container, Node document)
  {
    if ( container == null )
    {
      return;
    }

    Node[] nodes = null;
    BoundaryContainer domElement = null;
    if ( container instanceof Block )
    {
      domElement = (Block) container;
      // The path ends at the node that holds the block: the parent of a block element, or the
      // container of an anonymous block.
      nodes = DomUtils.getPathFrom(document, ((Block) container).getStartPosition().getContainer());
    }
    else if ( new DomFragment(container).hasNode() )
    {
      Node node = new DomFragment(container).getNode();

      domElement = new DomFragment(node);

      nodes = DomUtils.getPathFrom(document, node.getParentNode());
    }
    this.addNodes(nodes);
    this.addBlock(domElement);
  }

  /**
   * Queues only the path to the common ancestor of both ends' block nodes, with no final single
   * entry.
   */
  private void addSelectionRange(BoundaryContainer start, BoundaryContainer end, Node documentRoot)
  {
    Node startNode = getBlockNode(start);
    Node endNode = getBlockNode(end);

    Node[] nodes = DomUtils.getPathFrom(documentRoot, DomUtils.commonAncestor(startNode, endNode));

    this.addNodes(nodes);
  }

  private void addNodes(Node[] nodes)
  {
    if ( nodes != null )
    {
      for ( Node node : nodes )
      {
        // Each path node gives two entries: the node alone, then the list of blocks reached from
        // it.
        this.addBlock(new DomFragment(node));
        // look for siblings
        this.addBlockLevelChain(node);
      }
    }
  }

  private void addBlock(BoundaryContainer container)
  {
    // Single entries are queued only while the editor is active; chain lists from
    // addBlockLevelChain are queued either way.
    if ( this.editor.isActive() )
    {
      this.paletteUpdater.enqueue(container);
    }
  }

  /**
   * Walks getFirst then getNext until null and queues the whole walk as one list entry, which may
   * be empty.
   */
  private void addBlockLevelChain(Node container)
  {
    ArrayList<BoundaryContainer> list = new ArrayList<BoundaryContainer>();
    BoundaryContainer current = this.editorKit.getBlockLevelIterator().getFirstChild(container);
    while ( current != null )
    {
      list.add(current);
      current = this.editorKit.getBlockLevelIterator().getNextSibling(current);
    }

    this.paletteUpdater.enqueue(list);
  }

  /**
   * Returns the container node of a BlockRange, the fragment's node otherwise, and null for a null
   * fragment.
   */
  private Node getBlockNode(BoundaryContainer container)
  {
    Node documentRootName;

    if ( container != null )
    {
      if ( container instanceof Block )
      {
        documentRootName = ((Block) container).getBlockContainer();
      }
      else
      {
        documentRootName = new DomFragment(container).getNode();
      }
    }
    else
    {
      documentRootName = null;
    }

    return documentRootName;
  }

  private boolean isContainerOrEmpty(BoundaryContainer range)
  {
    return range != null && (range instanceof Block || this.editorKit.isEmptyBlockElement(range));
  }

  /**
   * Addresses a chain entry: index picks the list and sibling picks the fragment in it, so for
   * pending [[a,b,c], d] the call (0, 2) selects c; a single-fragment entry selects nothing.
   */
  public void selectDocumentPaletteIndex(int index, int sibling)
  {
    editor.getLogger().finest("Called selectDocumentPaletteIndex: [" + index + ", " + sibling + "]");

    Object o = paletteItems.get(index);

    if ( o instanceof ArrayList )
    {
      BoundaryContainer container = (BoundaryContainer) ((ArrayList) o).get(sibling);
      editor.getLogger().finest("Selected container: [" + container + ", " + sibling + "]");
      if ( container instanceof BlockRange )
      {
        // A BlockRange is selected through its selection range rather than as a fragment.
        this.editorKit.getCaret().select(((BlockRange) container).getSelectionRange());
      }
      else
      {
        this.editorKit.getCaret().select(container);
      }
    }
  }

  /**
   * Addresses a single entry, so for [[a,b,c], d] index 1 selects d; an index out of range or a
   * list entry throws, the exception is swallowed, and nothing is selected.
   */
  public void selectDocumentPaletteIndex(int index)
  {
    editor.getLogger().finest("Called selectDocumentPaletteIndex: [" + index + "]");

    try
    {
      BoundaryContainer container = (BoundaryContainer) paletteItems.get(index);
      editor.getLogger().finest("Selected container: [" + container + ", " + index + "]");
      if ( container instanceof BlockRange )
      {
        this.editorKit.getCaret().select(((BlockRange) container).getSelectionRange());
      }
      else
      {
        this.editorKit.getCaret().select(container);
      }
    }
    catch ( Exception exc )
    {

    }
  }

  private class CaretListener2 implements CaretListener
  {
    @Override
    public void caretUpdate(CaretEvent e)
    {
      // Dropping queued items that have not been sent keeps the new palette from being appended to
      // the old one.
      if ( paletteUpdater.isRunning() )
      {
        paletteUpdater.clearPending();
      }
      editor.getLogger().finest("CaretEvent thrown.");
      refreshPalette();
    }
  }

  private class PaletteUpdater extends ScriptTask<Object>
  {
    // last palette sent to the script, used to skip unchanged updates
    private JSONArray lastPalette = null;

    public PaletteUpdater()
    {
      // Builds the target name from editor, which init has set before it creates the updater.
      super(editor.getJSObjectName() + ".updateDocumentPalette");
    }

    @Override
    protected ScriptTask<Object>.Preparer<Object, JSONArray> createPreparer()
    {
      return new PaletteUpdater.PaletteBuilder();
    }

    /**
     * Also empties paletteItems, because after a build it is the same list object.
     */
    private void clearPending()
    {
      ((PaletteUpdater.PaletteBuilder) this.getPending()).clearItems();
    }

    private class PaletteBuilder extends ScriptTask<Object>.Preparer<Object, JSONArray>
    {
      ArrayList<Object> pending = new ArrayList<Object>();

      public void clearItems()
      {
        this.pending.clear();
      }

      @Override
      public void accept(Object object)
      {
        this.pending.add(object);
      }

      @Override
      protected JSONArray compute()
      {
        JSONArray jsonArray;

        jsonArray = this.buildJson(this.pending);

        // Returns null instead of the array when its string form matches the last array built.
        if ( !this.isChanged(jsonArray) )
        {
          return null;
        }

        return jsonArray;
      }

      /**
       * Every entry becomes an inner array: a chain gives one name per sibling and a single
       * fragment gives a one-name array, so [[a,b,c], d] yields [[na,nb,nc],[nd]] and both index
       * forms of selection line up.
       */
      private JSONArray buildJson(ArrayList<Object> pending)
      {
        JSONArray jsonArray = new JSONArray();
        try
        {
          for (int i = 0, l = pending.size(); i < l; i++)
          {
            if ( pending.get(i) instanceof ArrayList )
            {
              ArrayList<BoundaryContainer> container = (ArrayList<BoundaryContainer>) pending.get(i);
              JSONArray children = new JSONArray();
              for (int j = 0; j < container.size(); j++)
              {
                BoundaryContainer domFragment = container.get(j);
                children.put(editorKit.getPresentableName(domFragment));
              }
              jsonArray.put(children);

              editor.getLogger().finest("Document Palette Siblings modified: " + children);
            }
            else
            {
              BoundaryContainer container = (BoundaryContainer) pending.get(i);
              JSONArray children = new JSONArray();
              children.put(editorKit.getPresentableName(container));
              jsonArray.put(children);

              editor.getLogger().finest("Document Palette Item modified: " + children);
            }
          }
        }
        catch ( Exception exc )
        {
          // An exception stops the loop, but the partial array is still returned and paletteItems
          // is still set.
          exc.printStackTrace();
        }
        // Keeps the list itself, so later adds and clears on the queue show through paletteItems.
        paletteItems = pending;
        return jsonArray;
      }

      private boolean isChanged(JSONArray jsonArray)
      {
        if ( lastPalette == null ||
            !(jsonArray.toString().equals(lastPalette.toString())) )
        {
          // Stored only when it differs, so each comparison is made against the last changed
          // array.
          lastPalette = jsonArray;
          return true;
        }
        else
        {
          return false;
        }
      }
    }
  }
}
