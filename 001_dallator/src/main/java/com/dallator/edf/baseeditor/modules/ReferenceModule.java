/*
 * Registers the editor's bookmark and hyperlink actions and reports the bookmark or hyperlink at
 * the current selection as JSON. installActions puts eight actions into the editor kit; most take
 * their input from the action command, either a bookmark name or a JSON object describing a
 * hyperlink. getBookmarkList and getBookmarkProperties share a BookmarkHelper created on first
 * use. getHyperlinkProperties builds a new HyperlinkInfo on every call and discards it afterwards.
 * The static title and target descriptors are shared by hyperlink insertion, reading and removal,
 * so all three handle these attributes the same way.
 */
package com.dallator.edf.baseeditor.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.baseeditor.locale.LocaleStrings;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.Format;
import com.dallator.edf.references.BookmarkInsertion;
import com.dallator.edf.references.HyperlinkDeletion;
import com.dallator.edf.references.HyperlinkInsertion;
import com.dallator.edf.references.ReferenceToolkit;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class ReferenceModule {

  public static final String changeBookmarkName = "change-bookmark";
  public static final String insertBookmarkName = "insert-bookmark";
  public static final String insertHyperlinkName = "insert-hyperlink";
  public static final String moveToBookmarkName = "move-to-bookmark";
  public static final String removeHyperlinkName = "remove-hyperlink";
  public static final String moveToNextBookmarkName = "move-to-next-bookmark";
  public static final String moveToPreviousBookmarkName = "move-to-previous-bookmark";
  public static final String removeBookmarkName = "remove-bookmark";

  /**
   * These are the JSON keys used by this module. target, title, href and text appear both in the
   * objects built by getHyperlinkProperties and in the objects parsed by InsertHyperlinkAction, so
   * renaming one affects both the output and the input.
   */
  public static final String targetAttribute = "target";
  public static final String hrefAttribute = "href";
  public static final String titleAttribute = "title";
  public static final String textAttribute = "text";
  public static final String nameAttribute = "name";

  /**
   * The format descriptor for the target attribute of a elements.
   * @see #titleFormatDescriptor
   */
  public static final AttributeFormatDescriptor targetFormatDescriptor
    = new AttributeFormatDescriptor("a", "target",
      new String[] {""}, true);

  /**
   * The format descriptor for the title attribute of a elements.
   * @see #targetFormatDescriptor
   */
  public static final AttributeFormatDescriptor titleFormatDescriptor
    = new AttributeFormatDescriptor("a", "title",
      new String[] {""}, true);

  private XMLEditorKit editorKit = null;
  private LocaleStrings resources = null;
  /**
   * Created on first use and then kept. Keeping it is harmless because each helper call asks the
   * reference toolkit for current bookmarks instead of caching them.
   */
  private BookmarkHelper bookmarkHelper = null;
  /**
   * Non-null only while getHyperlinkProperties is running, because that method clears it before
   * returning.
   */
  private HyperlinkInfo hyperlinkInfo = null;
  
  public ReferenceModule(XMLEditorKit editorKit, LocaleStrings resources) {
    this.editorKit = editorKit;
    this.resources = resources;
  }
  
  
  /**
   * Each action is registered under its name constant. insert-bookmark, remove-hyperlink and
   * change-bookmark are constructed enabled; the other five are constructed with enabled set to
   * false.
   */
  public void installActions() {
    editorKit.putAction(new InsertBookmarkActionImpl(
      insertBookmarkName,
      editorKit,
      resources.getLocaleCode("L_INSERT_BOOKMARK")));

    editorKit.putAction(new MoveToBookmarkAction(
      moveToBookmarkName,
      false,
      editorKit,
      resources.getLocaleCode("L_MOVE_TO_BOOKMARK")));

    editorKit.putAction(new RemoveHyperlinkActionImpl(
      removeHyperlinkName,
      editorKit,
      resources.getLocaleCode("L_REMOVE_HYPERLINK")));
    
    editorKit.putAction(new ChangeBookmarkActionImpl(
      changeBookmarkName,
      editorKit,
      resources.getLocaleCode("L_CHANGE_BOOKMARK")));

    editorKit.putAction(new InsertHyperlinkAction(
      insertHyperlinkName,
      false,
      editorKit,
      resources.getLocaleCode("L_INSERT_HYPERLINK_DIALOG")));

    editorKit.putAction(new ReferenceToolkit.MoveToNextBookmarkAction(
      moveToNextBookmarkName,
      false,
      editorKit,
      resources.getLocaleCode("L_MOVE_TO_NEXT_BOOKMARK")));

    editorKit.putAction(new ReferenceToolkit.MoveToPreviousBookmarkAction(
      moveToPreviousBookmarkName,
      false,
      editorKit,
      resources.getLocaleCode("L_MOVE_TO_PREVIOUS_BOOKMARK")));

    editorKit.putAction(new ReferenceToolkit.RemoveBookmarkAction(
      removeBookmarkName,
      false,
      editorKit,
      resources.getLocaleCode("L_REMOVE_BOOKMARK")));

  }
  
  /**
   * Wraps the result of the toolkit's bookmark name collector in a JSON array, creating the shared
   * helper first if needed.
   */
  public JSONArray getBookmarkList() {
    JSONArray result = null;
    if (bookmarkHelper == null) bookmarkHelper = new BookmarkHelper(editorKit);
    result = bookmarkHelper.collectBookmarkNames();
    
    return result;
  }
  
  public JSONObject getBookmarkProperties() {
    
    JSONObject result = new JSONObject();
    if (bookmarkHelper == null) bookmarkHelper = new BookmarkHelper(editorKit);

    // The helper returns "" unless exactly one bookmark is selected. In that case no name key is
    // added and the method returns null below.
    if (!bookmarkHelper.getBookmarkAnchorId().equals("")) {
      result.put(nameAttribute, bookmarkHelper.getBookmarkAnchorId());
    }
    
    // Returns null rather than an empty object, so callers test for null to learn that no single
    // bookmark is selected.
    if (result.length() > 0) {
      return result;
    } else
      return null;
  }
  
  public JSONObject getHyperlinkProperties() {
    JSONObject result = new JSONObject();
    // A fresh HyperlinkInfo reads the selection once, in its constructor, so each call sees the
    // current state.
    if (hyperlinkInfo == null) hyperlinkInfo = new HyperlinkInfo(editorKit.getReferenceToolkit());

    // Each non-empty field becomes one key. For example, a link with href "a.html" and text "Home"
    // but no title or target yields {"target" omitted, "title" omitted,
    // "href":"a.html","text":"Home"}.
    if (!hyperlinkInfo.getTarget().equals("")) {
      result.put(targetAttribute, hyperlinkInfo.getTarget());
    }
    
    if (!hyperlinkInfo.getTitle().equals("")) {
      result.put(titleAttribute, hyperlinkInfo.getTitle());
    }
    
    if (!hyperlinkInfo.getHref().equals("")) {
      result.put(hrefAttribute, hyperlinkInfo.getHref());
    }
    
    if (!hyperlinkInfo.getText().equals("")) {
      result.put(textAttribute, hyperlinkInfo.getText());
    }
    
    // Cleared so the next call builds a new snapshot instead of returning values from an older
    // selection.
    hyperlinkInfo = null;
    
    if (result.length() > 0) {
      return result;
    } else
      return null;
    
  }
  
  /**
   * The helper collects bookmark names and returns the anchor id of the
   * currently selected bookmark.
   */
  public static class BookmarkHelper {

    private ReferenceToolkit toolkit = null;
    private XMLEditorKit editorKit = null;

    public BookmarkHelper(XMLEditorKit editorKit) {
      this.editorKit = editorKit;
      toolkit = editorKit.getReferenceToolkit();
    }

    /**
     * Collects the names of all bookmarks in the document.
     * @return the bookmark names
     */
    public JSONArray collectBookmarkNames() {
        // The collector's result is passed directly to the JSONArray constructor.
        return new JSONArray(toolkit.createBookmarkNameCollector().collect());
    }

    /**
     * Returns the value of the anchor id of the current bookmark node.
     * @return the anchor id of the current bookmark node, or an empty string
     */
    public String getBookmarkAnchorId() {
      String result = "";
      ElementList currentBookmark = toolkit.getBookmarks();
      Caret caret = editorKit.getCaret();

      // Only a single selected bookmark counts. No bookmark, several bookmarks or a missing caret
      // all leave the result as "".
      if (currentBookmark != null && caret != null
        && currentBookmark.getSize() == 1)
      {
        Node bookmark = (Node) currentBookmark.getElementAt(0);
        result = toolkit.getBookmarkAnchorIdValue(bookmark);
      }

      return result;
    }
  }
  
  /**
   * Action that renames the current bookmark to the name given as action
   * command.
   */
  public static class ChangeBookmarkActionImpl extends ReferenceToolkit.ChangeBookmarkAction {

    XMLEditorKit editorKit = null;

    public ChangeBookmarkActionImpl(String name, XMLEditorKit editorKit,
        String label) {
      super(name, true, editorKit, label);
      this.editorKit = editorKit;
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      // When no bookmark is current, the action does nothing.
      Node currentBookmark = getCurrentBookmark();

      if (currentBookmark != null) {
        ReferenceToolkit toolkit = getReferenceToolkit();
        // A rename is done as a BookmarkInsertion over the element list built around the existing
        // bookmark, using the new name taken from the action command.
        ElementList list = toolkit.
          createBookmarkableElementList(currentBookmark);

        BookmarkInsertion insertion = new BookmarkInsertion(editorKit);
        insertion.setElementList(list);
        insertion.setName(e.getActionCommand());
        insertion.setPresentationName("Bookmark Editing");
        insertion.perform();
      }
    }
  }
  
  
  public static class HyperlinkInfo {
    private String target = "";
    private String text = "";
    private String title = "";
    private String href = "";

    /**
     * Reads everything once, at construction. All fields start as "", so if there is no toolkit
     * the getters return empty strings.
     */
    public HyperlinkInfo (ReferenceToolkit hyperlinkToolkit) {
      Node hyperlink = null;

      if (hyperlinkToolkit != null) {
        ElementList hyperlinks = hyperlinkToolkit.getHyperlinks();
        // Only exactly one selected hyperlink is read as an existing link. Otherwise the else
        // branch fills in text alone from the current paragraph.
        if (hyperlinks != null && hyperlinks.getSize() == 1) {
          hyperlink = (Node) hyperlinks.getElementAt(0);
        }
      }
      if (hyperlink != null) {
        ElementList hyperlinkList = hyperlinkToolkit
          .createHyperlinkableElementList(hyperlink);

        text = hyperlinkToolkit.getHyperlinkText(hyperlinkList);
        href = hyperlinkToolkit.getHyperlinkAnchorIdValue(hyperlink);

        // Get the title attribute from format...
        Format titleFormat = titleFormatDescriptor.getFormat(hyperlink);
        // Only a valid format is read, so a link without a title keeps "".
        if (titleFormat != null && titleFormat.isValid()) {
          title = titleFormat.getValueText();
        }

        // Get the target attribute from format...
        Format format = targetFormatDescriptor.getFormat(hyperlink);
        if (format != null && format.isValid()) {
          target = format.getValueText();
        }

      } else if (hyperlinkToolkit != null) {
        // Skipped when hyperlinkToolkit is null, so the fields stay empty.
        String paragraphText = hyperlinkToolkit.getHyperlinkText(
          hyperlinkToolkit.createHyperlinkableElementList());
        // A null result from the toolkit leaves text as "".
        if (paragraphText != null) {
          text = paragraphText;
        }
      }
    }

    public String getTarget() {
      return target;
    }

    public String getTitle() {
      return title;
    }

    public String getHref() {
      return href;
    }

    public String getText() {
      return text;
    }
  }

  /**
   * Action that inserts a bookmark with the name given as action command.
   */
  public static class InsertBookmarkActionImpl extends ReferenceToolkit.InsertBookmarkAction {

    XMLEditorKit editorKit = null;

    public InsertBookmarkActionImpl(String name, XMLEditorKit editorKit,
        String label) {
      super(name, true, editorKit, label);
      this.editorKit = editorKit;
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      // Insert the bookmark...
      BookmarkInsertion insertion = new BookmarkInsertion(editorKit);
      // The insertion is recorded through the change toolkit, runs on the element list built at
      // the current selection, and applies inline formats.
      insertion.setRecorderByChangeToolkit();
      insertion.setElementList(getReferenceToolkit()
        .createBookmarkableElementList());
      insertion.setName(e.getActionCommand());
      insertion.setApplyInlineFormats(true);
      insertion.perform();
    }
  }

  /**
   * Action that inserts a hyperlink described by the JSON given as action
   * command.
   */
  public static class InsertHyperlinkAction extends InsertionAction {

    private String pendingText = "";
    private XMLEditorKit editorKit = null;
    
    public InsertHyperlinkAction(String name, boolean enabled,
        XMLEditorKit editorKit, String presentationName) {
      super(name, enabled, editorKit, presentationName);
      this.editorKit = editorKit;
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      try {
        // The action command must be a JSON object, for example
        // {"href":"a.html","text":"Home","title":"Start"}. Malformed JSON is printed and nothing
        // is inserted.
        JSONObject data = new JSONObject(e.getActionCommand());
        insertHyperLink(data);
      } catch (JSONException e1) {
        e1.printStackTrace();
      }
      
    }
    
    /**
     * Returns null rather than an empty list when neither title nor target is given. For example,
     * {"href":"x"} yields null, while {"title":"T"} yields a list holding one title format.
     */
    private List buildFormatList(JSONObject hyperlinkData) throws JSONException {
      List formats = new ArrayList();
      boolean hasData = false;

      if (hyperlinkData.has(titleAttribute)) {
        formats.add(titleFormatDescriptor.getFormat(hyperlinkData.getString(titleAttribute)));
        hasData = true;
      }
      if (hyperlinkData.has(targetAttribute)) {
        formats.add(targetFormatDescriptor.getFormat(hyperlinkData.getString(targetAttribute)));
        hasData = true;
      }

      if (hasData) {
        return formats;
      } else {
        return null;
      }
    }
    
    
    public void insertHyperLink(JSONObject hyperlinkData) {
      try {
        // A missing href becomes "", but a missing text stays null. Both values are passed to the
        // insertion as they are.
        String href = "";
        String text = null;
        if (hyperlinkData.has(hrefAttribute)) href = hyperlinkData.getString(hrefAttribute);
        if (hyperlinkData.has(textAttribute)) text = hyperlinkData.getString(textAttribute);
                
        ElementList list = getReferenceToolkit().createHyperlinkableElementList();
        HyperlinkInsertion insertion = new HyperlinkInsertion(editorKit);
        insertion.setRecorderByChangeToolkit();
        insertion.setElementList(list);
        insertion.setText(text);
        insertion.setURL(href);
        // The same descriptors that HyperlinkInfo reads from and RemoveHyperlinkActionImpl passes
        // to deletion are used here to build the title and target formats.
        insertion.setFormatList(buildFormatList(hyperlinkData));
        insertion.setApplyInlineFormats(true);
        insertion.perform();       
      } catch (JSONException e) {
        e.printStackTrace();
        // The exception is printed and then rethrown. insertHyperLink declares no throws, so this
        // compiles only because JSONException is unchecked. actionPerformedImpl catches it, while
        // direct callers receive it.
        throw e;
      }
    }
  }

  /**
   * An action class to move the caret to the bookmark named by the action
   * command.
   */
  public static class MoveToBookmarkAction extends DefaultXMLAction {

    public MoveToBookmarkAction(String name,
      boolean enabled,
      XMLEditorKit editorKit,
      String presentationName) {
      super(name, enabled, editorKit, presentationName, 39);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      if (e != null) {
        Caret caret = getCaret();
        ReferenceToolkit referenceToolkit = getReferenceToolkit();

        if (caret != null && referenceToolkit != null) {
          // The action command is the bookmark name. The node that findBookmark returns for that
          // name is passed straight to selectNode.
          String key = e.getActionCommand();
          Node bookmark = referenceToolkit.findBookmark(key);
          caret.selectNode(bookmark);
        }
      }
    }
  }  
  
  /**
   * The type of a static inner action for removing hyperlinks.
   */
  public static class RemoveHyperlinkActionImpl extends ReferenceToolkit.RemoveHyperlinkAction {

    public RemoveHyperlinkActionImpl(String name, XMLEditorKit editorKit, String label) {
      super(name, true, editorKit, label);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      ElementList hyperlinks = getHyperlinks();
      // When there are no hyperlinks, nothing is deleted.
      if (hyperlinks != null) {
        HyperlinkDeletion deletion = new HyperlinkDeletion(getEditorKit());
        deletion.setHyperlinkList(hyperlinks);
        // The title and target descriptors used for insertion are also registered for the
        // deletion.
        deletion.addFormatDescriptor(titleFormatDescriptor);
        deletion.addFormatDescriptor(targetFormatDescriptor);
        deletion.perform();
      }
    }
  }
  

}
