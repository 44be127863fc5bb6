/*
 * Connects JSON requests to the editor's cross-reference operations. attach supplies the editor
 * kit and builds the ElementTableFactory. getCrossReferenceBlockList refreshes that table and
 * lists the possible targets for each group. insertCrossReference and editCrossReference read
 * group and item indices, a content type and a hyperlink flag from JSON, resolve them to a target
 * Range, a Format and a hyperlink type, and run a CrossReferenceInsertion or a
 * CrossReferenceChange. getCurrentCrossReferenceProperties does the reverse for the toolkit's
 * current anchor, turning it back into the same JSON keys.
 */
package com.dallator.edf.baseeditor.crossref;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.ElementTable;
import com.dallator.edf.format.Format;
import com.dallator.edf.references.CrossReferenceChange;
import com.dallator.edf.references.CrossReferenceInsertion;
import com.dallator.edf.references.ReferenceToolkit;

import javax.swing.ListModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class CrossReferenceSettings {
    private static final String HYPERLINK_KEY = "insertAsHyperlink";
    private static final String CONTENT_TYPE_KEY = "insertedContentType";
    private static final String REFERENCE_INDEX_KEY = "referenceElementIndex";
    private static final String ELEMENT_TYPE_KEY = "elementTypeIndex";

    /**
     * These codes serve two roles: TYPE_PLAIN and TYPE_HYPERLINK are the hyperlink types handed to
     * the operations, while the values 0 to 2 also select class formats from
     * CrossRefFormats.crossRefDescriptor; TYPE_NONE marks that no format matched.
     */
    private static final short TYPE_NONE = -1;
    private static final short TYPE_UNSET = 0;
    private static final short TYPE_PLAIN = 1;
    private static final short TYPE_HYPERLINK = 2;

    /**
     * The codes are listed in ascending order, so the last entry holds the largest code, 2, which
     * getFormatForType uses as its upper bound.
     */
    private static final short[] TYPES = new short[]{
            TYPE_NONE,
            TYPE_UNSET,
            TYPE_PLAIN,
            TYPE_HYPERLINK,
    };

    private XMLEditorKit editorKit;
    /**
     * Built in attach from the same kit; it owns the one ElementTable that
     * getCrossReferenceBlockList later fetches and refreshes.
     */
    private ElementTableFactory tableFactory;
    private ElementTable elementTable;

    /**
     * Must run before any other method, because every other path reaches the kit or the factory
     * through the fields set here.
     */
    public void attach(XMLEditorKit editorKit) {
        this.editorKit = editorKit;
        this.tableFactory = new ElementTableFactory(editorKit);
    }

    public void reportError(String what) {
        editorKit.getReferenceToolkit().setCrossRefErrorString(what);
    }

    /**
     * Afterwards elementTable is null, so insert, edit and property reads return without effect
     * until attach and getCrossReferenceBlockList run again.
     */
    public void detach() {
        this.editorKit = null;
        this.elementTable = null;
        this.tableFactory = null;
    }

    public JSONObject getCrossReferenceBlockList() {
        // This is the only place elementTable is set. Until getCrossReferenceBlockList has run,
        // getCurrentCrossReferenceProperties returns null and insert or change requests do nothing.
        this.elementTable = tableFactory.getElementTable();
        this.elementTable.update();

        JSONObject result = new JSONObject();

        // Each table entry is itself a ListModel of targets, and its items go into the JSON under
        // the group's name. A client's elementTypeIndex is therefore the group's position in this
        // loop, and its referenceElementIndex is the item's position inside that group.
        for (int group = 0; group < elementTable.getSize(); group++) {
            ListModel groupList = (ListModel) elementTable.getElementAt(group);
            JSONArray groupArray = new JSONArray();
            for (int i = 0; i < groupList.getSize(); i++) {
                groupArray.put(groupList.getElementAt(i));
            }
            result.put(elementTable.getGroupName(group), groupArray);
        }
        return result;
    }

    public void insertCrossReference(JSONObject crossRef) {
        this.applySettings(crossRef, true);
    }

    /**
     * A new CrossReferenceInsertion is built for each request; format is the content type the
     * client chose, and type is TYPE_PLAIN or TYPE_HYPERLINK.
     */
    private void performInsertion(Range element, Format format, int type) {
        final CrossReferenceInsertion operation = new CrossReferenceInsertion(editorKit);
        operation.setRecorderByChangeToolkit();
        operation.setAnchorFormat(format);
        operation.setHyperlinkType(type);
        operation.setReferenceElement(element);
        operation.setApplyInlineFormats(true);

        operation.perform();
    }

    /**
     * Change a cross reference.
     */
    public void editCrossReference(JSONObject crossRef) {
        this.applySettings(crossRef, false);
    }

    /**
     * Returns null unless the anchor's target is found in the table and the anchor carries one of
     * the descriptor's formats. Example: an anchor pointing at item 3 of group 0, with content
     * type 1 and hyperlink type 2, gives elementTypeIndex 0, referenceElementIndex 3,
     * insertAsHyperlink true and insertedContentType 1.
     */
    public JSONObject getCurrentCrossReferenceProperties() {
        if (elementTable != null) {
            ReferenceToolkit toolkit = editorKit.getReferenceToolkit();
            Node anchor = toolkit.getCurrentCrossRefAnchor();
            Range element = this.getCrossRefRange(anchor);
            // Both indices refer to positions in the table as refreshed by the last getCrossReferenceBlockList call.
            int[] indices = elementTable.getElementIndices(element);
            int type = this.findContentType(anchor);
            int hyperlink = toolkit.getCrossRefHyperlinkType(anchor);
            // Only TYPE_HYPERLINK counts as a link; any other value the toolkit returns reads as
            // false.
            boolean linkTrue = this.isHyperlinkType(hyperlink);

            if (indices != null && type != TYPE_NONE) {
                JSONObject result = new JSONObject();

                result.put(ELEMENT_TYPE_KEY, indices[0]);
                result.put(REFERENCE_INDEX_KEY, indices[1]);
                result.put(HYPERLINK_KEY, linkTrue);
                result.put(CONTENT_TYPE_KEY, type);

                return result;
            }
        }
        return null;
    }

    /**
     * The change applies to whichever anchor is current when this runs, not to one remembered from
     * getCurrentCrossReferenceProperties.
     */
    private void performChange(Range element, Format format, int type) {
        final CrossReferenceChange operation = new CrossReferenceChange(editorKit);
        operation.setAnchorElement(editorKit.getReferenceToolkit().getCurrentCrossRefAnchor());
        operation.setAnchorFormat(format);
        operation.setHyperlinkType(type);
        operation.setReferenceElement(element);

        operation.perform();
    }

    private void applySettings(JSONObject settings, boolean inserting) {
        if (settings != null && elementTable != null) {
            // The -1 defaults make every lookup below fail if parsing stops early, so a bad
            // request returns without editing anything.
            int elementTypeIndex = -1;
            int referenceIndex = -1;
            int contentTypeIndex = -1;
            boolean hyperlinkTrue = false;

            try {
                // Values must arrive as strings such as "2". A JSON number fails the String cast,
                // the exception is printed, and the fields not yet parsed keep their defaults.
                // Example: {"elementTypeIndex": 1, ...} throws at the first cast, elementTypeIndex
                // stays -1, getListModel returns null and nothing is edited.
                elementTypeIndex = Integer.parseInt((String) settings.get(ELEMENT_TYPE_KEY));
                referenceIndex = Integer.parseInt((String) settings.get(REFERENCE_INDEX_KEY));
                contentTypeIndex = Integer.parseInt((String) settings.get(CONTENT_TYPE_KEY));
                // This is parsed last, so when the three indices are valid but insertAsHyperlink
                // is missing or not a boolean, hyperlinkTrue stays false and a plain reference is
                // made.
                hyperlinkTrue = settings.getBoolean(HYPERLINK_KEY);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ListModel group = this.getListModel(elementTypeIndex);
            Range element = this.getElementRange(group, elementTypeIndex, referenceIndex);
            Format format = this.getFormatForType(contentTypeIndex);
            int hyperlinkType = this.hyperlinkTypeFor(hyperlinkTrue);

            // Any part that could not be resolved aborts the whole request without a message;
            // reportError is not called here.
            if (group == null || element == null
                    || format == null || hyperlinkType == TYPE_UNSET) {
                return;
            }

            if (inserting) {
                this.performInsertion(element, format, hyperlinkType);
            } else {
                this.performChange(element, format, hyperlinkType);
            }
        }
    }

    /**
     * Checks the index against the current table size; a -1 left over from a failed parse is
     * rejected here.
     */
    private ListModel getListModel(int elementTypeIndex) {
        if (elementTypeIndex > -1 && elementTypeIndex < elementTable.getSize()) {
            return (ListModel) elementTable.getElementAt(elementTypeIndex);
        }
        return null;
    }

    /**
     * A null group short-circuits the check, so an invalid elementTypeIndex never reaches the
     * table's two-index getElementAt.
     */
    private Range getElementRange(ListModel group, int elementTypeIndex, int elementIndex) {
        if (group != null && elementIndex >= 0 && elementIndex < group.getSize()) {
            return (Range) elementTable.getElementAt(elementTypeIndex, elementIndex);
        }
        return null;
    }

    private Range getCrossRefRange(Node node) {
        return editorKit.getReferenceToolkit().getCrossRefElement(node);
    }

    /**
     * Accepts 0 through 2 only. Example: 3 or -1 yield null, which makes applySettings return.
     */
    private Format getFormatForType(int typeIndex) {
        if (typeIndex > -1 && typeIndex <= TYPES[TYPES.length - 1]) {
            return CrossRefFormats.crossRefDescriptor.getClassFormat(typeIndex);
        }
        return null;
    }

    /**
     * The loop starts at index 1 and reads TYPES[1] to TYPES[3], which are the codes 0, 1 and 2,
     * asking each class format whether the node carries it. The first match wins, and TYPE_NONE
     * means none matched.
     */
    private int findContentType(Node node) {
        for (int i = TYPE_UNSET + 1; i < TYPES.length; i++) {
            short iFormat = TYPES[i];
            Format format = CrossRefFormats.crossRefDescriptor.getClassFormat(iFormat);
            if (format.isFormatted(node)) {
                return iFormat;
            }
        }

        return TYPE_NONE;
    }

    /**
     * Maps the client's flag to the operation's type: true gives 2 and false gives 1.
     */
    private int hyperlinkTypeFor(boolean isTrue) {
        int result = TYPE_UNSET;
        result = isTrue ? TYPE_HYPERLINK : TYPE_PLAIN;
        return result;
    }

    private boolean isHyperlinkType(int inspectedHyperlinkType) {
        boolean isTrue = false;

        switch (inspectedHyperlinkType) {
            case TYPE_HYPERLINK:
                isTrue = true;
                break;
            default:
                break;
        }
        return isTrue;
    }
}
