/*
 * Inserts a DOM node, or a node built from a string, into the editor through an Insertion edit
 * operation. init creates the Insertion with inline formats applied and change recording set up;
 * release drops it, and each insert call sets node and presentation name and then performs.
 * Inserts are skipped while no editor kit is set.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.Insertion;

import org.w3c.dom.Node;

public class InsertionAction extends DefaultXMLAction {

    public InsertionAction(String name, boolean hasState, XMLEditorKit editorKit, String commandKey) {
        super(name, hasState, editorKit, commandKey, 39);
    }

    private Insertion insertion;

    protected Insertion getInsertion() {
        return insertion;
    }

    /**
     * A new Insertion is built on each init, bound to the editor kit current at that moment.
     */
    protected void init() {
        super.init();

        insertion = new Insertion(getEditorKit());
        insertion.setApplyInlineFormats(true);
        insertion.setRecorderByChangeToolkit();
    }

    protected void release() {
        insertion = null;

        super.release();
    }

    public void insertNode(Node node) {
        // "Insertion" is the default presentation name.
        insertNode(node, "Insertion");
    }

    public void insertNode(Node node, String presentationName) {
        if (getEditorKit() != null) {
            insertion.setNode(node);
            insertion.setPresentationName(presentationName);
            insertion.perform();
        }
    }

    /**
     * The level argument is not used; this behaves like the two-argument form.
     */
    public void insertNode(Node node, int level, String presentationName) {
        insertNode(node, presentationName);
    }

    public void insertString(String str) {
        insertString(str, "Insertion");
    }

    public void insertString(String str, String presentationName) {
        if (getEditorKit() != null) {
            // The node is built from the string by the Insertion itself.
            insertion.setNodeByString(str);
            insertion.setPresentationName(presentationName);
            insertion.perform();
        }
    }

}
