/*
 * Forwards the document's character count to a script function named after the editor's script
 * object plus ".updateDocumentCounter". The constructor creates a CounterCallTask and attaches it
 * to the editor. On each property change, propertyChange packs the count, a status-bar flag and
 * the optional ONCHARACTERCOUNTCHANGED handler into an argument array and enqueues it on that
 * task. After dispose detaches and clears the task, propertyChange does nothing.
 */
package com.dallator.eong;

import com.dallator.edf.DocumentStatisticsToolkit;
import com.dallator.eong.javascript.ScriptTask;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Listener which passes the character count of the document to the JavaScript function
 * updateDocumentCounter.
 */
public class DocumentCounterListener implements PropertyChangeListener {

    private Editor editor;

    private DocumentStatisticsToolkit statistics;

    private CounterCallTask counterTask;

    public DocumentCounterListener(Editor editor, DocumentStatisticsToolkit statistics) {
        super();

        this.editor = editor;
        this.statistics = statistics;
        // The task is created and attached here so that it exists before the first event arrives;
        // dispose is the matching undo of attach.
        counterTask = new CounterCallTask();
        counterTask.attach(editor);
    }

    public void dispose() {

        counterTask.detach();
        // Clearing the field is what turns propertyChange into a no-op. Call dispose only once,
        // because a second call finds the field already null.
        counterTask = null;
    }

    /* (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        if (counterTask != null) {
            // The arguments are always ordered as count, status-bar flag, handler name or null.
            // For example, with the status bar shown and no handler, the array is {count, true,
            // null}. With neither a status bar nor a handler, nothing is enqueued.
            if (editor.getEditorConfiguration().isShowStatusBar()
                    && editor.getEditorConfiguration().getProperty("ONCHARACTERCOUNTCHANGED") != null) {
                Object[] args = new Object[]{
                    statistics.getCharacterCount(),
                    Boolean.valueOf(true),
                    editor.getEditorConfiguration().getProperty("ONCHARACTERCOUNTCHANGED")};
                counterTask.enqueue(args);
            } else if (editor.getEditorConfiguration().isShowStatusBar()) {
                Object[] args = new Object[]{
                    statistics.getCharacterCount(),
                    Boolean.valueOf(true),
                    null};
                counterTask.enqueue(args);
            } else if (editor.getEditorConfiguration().getProperty("ONCHARACTERCOUNTCHANGED") != null) {
                Object[] args = new Object[]{
                    statistics.getCharacterCount(),
                    Boolean.valueOf(false),
                    editor.getEditorConfiguration().getProperty("ONCHARACTERCOUNTCHANGED")};
                counterTask.enqueue(args);
            }
        }
    }

    public void onStringEvent(String msg) {
    }

    /**
     * A script call task whose arguments are supplied through the preparer below.
     */
    class CounterCallTask extends ScriptTask<Object[]> {

        public CounterCallTask() {
            super(DocumentCounterListener.this.editor.getJSObjectName() + ".updateDocumentCounter");
        }

        /**
        * Preparer implementation.
        */
        private class ArgsHolder extends ScriptTask<Object[]>.Preparer<Object[], Object[]> {

            Object[] args = null;

            @Override
            public void accept(Object[] args) {
                // Stores the array as given, so compute hands back exactly what was accepted.
                this.args = args;
            }

            @Override
            protected Object[] compute() {
                return args;
            }
        }

        @Override
        protected ScriptTask<Object[]>.Preparer<Object[], Object[]> createPreparer() {
            // Each call returns a new holder, so different preparers never share an argument
            // array.
            return new ArgsHolder();
        }
    }
}
