/*
 * Wraps a Replacement edit operation and forwards each performed event to its registered
 * ActionListeners or delegate Action through ActionListenerSupport. init binds the Replacement to
 * the editor kit and change recording, and release unbinds it. Performing the action does not run
 * the replacement itself; listeners or subclasses reach it through getReplacement.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.Replacement;
import com.dallator.util.awt.ActionListenerSupport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;

public class ReplacementAction extends DefaultXMLAction {

    public ReplacementAction(String name, boolean hasState, XMLEditorKit editorKit, String commandKey) {
        super(name, hasState, editorKit, commandKey, 39);
    }

    /**
     * Created once with the action and reused across init and release cycles.
     */
    private Replacement replacement = new Replacement();
    private ActionListenerSupport actionSupport = new ActionListenerSupport();

    public void setAction(Action action) {
        actionSupport.setAction(action);
    }

    public Action getAction() {
        return actionSupport.getAction();
    }

    public void addActionListener(ActionListener l) {
        actionSupport.addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        actionSupport.removeActionListener(l);
    }

    protected Replacement getReplacement() {
        return replacement;
    }

    protected void init() {
        super.init();

        replacement.setEditorKit(getEditorKit());
        replacement.setRecorderByChangeToolkit();
    }

    protected void release() {
        replacement.setEditorKit(null);
        super.release();
    }

    protected void actionPerformedImpl(ActionEvent a) {
        // The incoming event is passed on unchanged.
        actionSupport.fireActionEvent(a);
    }

}
