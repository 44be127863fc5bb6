/*
 * Applies a FormattingOperation to the current element list, passing it a value text picked from
 * toggle state, the command key or the event's action command. The constructors give the operation
 * its element list; init and release attach and detach the editor kit and format. initDocument and
 * releaseDocument register and remove listeners on the format and the element list, then recompute
 * the selected, string and enabled states. Selected state comes from comparing format with
 * selectedFormat, unless the second constructor installs an ElementListRequirement that decides it
 * instead. After initDocument, the action is enabled only while the element list is non-null and
 * non-empty and the superclass allows it.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormatSetElementHandler;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatChangeEvent;
import com.dallator.edf.format.FormatChangeListener;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.FormatSet;

import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class FormattingAction extends DefaultXMLAction {

    /**
     * Creates no ElementListRequirement, so selected state is derived from format equality and is
     * kept current by the format listener added in initDocument.
     */
    public FormattingAction(String name, boolean hasState, XMLEditorKit editorKit, String commandKey,
                            Format format, Format selectedFormat, boolean toggleMode, FormattingOperation formatting,
                            ElementList elementList) {
        super(name, hasState, editorKit, commandKey, 39);
        this.format = format;
        this.selectedFormat = selectedFormat;
        this.toggleMode = toggleMode;
        this.operation = formatting;

        this.elementList = elementList;
        // The operation and this action share the same element list instance from construction on.
        formatting.setElementList(elementList);
    }

    public FormattingAction(String name, boolean hasState, XMLEditorKit editorKit, String commandKey,
                            Format format, Format selectedFormat, boolean toggleMode, FormattingOperation formatting,
                            ElementList elementList, FormatProvider formatProvider, FormatSet formatSet) {
        super(name, hasState, editorKit, commandKey, 39);
        this.format = format;
        this.selectedFormat = selectedFormat;
        this.toggleMode = toggleMode;
        this.operation = formatting;
        this.elementList = elementList;
        formatting.setElementList(elementList);

        // With a requirement present, updateState leaves selected state alone and initDocument
        // registers no format listener; the requirement's handler decides selection from the
        // provider and format set.
        elementListRequirement = new ElementListRequirement();
        elementListRequirement.setElementHandler(new FormatSetElementHandler(formatProvider, formatSet));
        this.addSelectedStateRequirement(elementListRequirement);
    }

    private FormattingOperation operation;
    private Format format;
    private Format selectedFormat;
    private FormatListener formatListener;
    /**
     * Non-null only when the second constructor was used; its presence switches how selected state
     * is found.
     */
    private ElementListRequirement elementListRequirement;
    private boolean toggleMode;

    private ElementList elementList;
    private ElementListListener elementListListener;

    public void setElementList(ElementList elementList) {
        throw new RuntimeException("Method not implemented");
    }

    public ElementList getElementList() {
        return elementList;
    }

    /**
     * The requirement gets its element list here rather than in the constructor, so it is only
     * wired while the action is initialized; release undoes each step before calling
     * super.release.
     */
    protected void init() {
        super.init();

        operation.setEditorKit(getEditorKit());
        operation.setFormat(getFormat());

        if (elementListRequirement != null) {
            elementListRequirement.setElementList(elementList);
        }
    }

    protected void release() {
        operation.setEditorKit(null);
        operation.setFormat(null);

        if (elementListRequirement != null) {
            elementListRequirement.setElementList(null);
        }

        super.release();
    }

    protected void initDocument() {
        super.initDocument();

        try {
            // The format listener is only needed when no requirement supplies selected state.
            if ((elementListRequirement == null) && (format != null)) {
                formatListener = new FormatListener();
                format.addFormatChangeListener(formatListener);
            }

            if (elementList != null) {
                elementListListener = new ElementListListener();
                elementList.addListDataListener(elementListListener);
            }

            // Exceptions are logged through the editor kit rather than thrown.
            updateState();
            // Example: an element list of size 0 sets enabledState to false, so setEnabled
            // receives false whatever the superclass says.
            enabledState = determineEnabledStateInternal();
            setEnabled(getEnabledState());
        } catch (Throwable e) {
            getEditorKit().getLog().throwable(e);
        }
    }

    protected void releaseDocument() {
        // Detaches the element list listener and then the format listener, recomputes state from
        // the same fields, and only then calls super.releaseDocument.
        try {
            if (elementList != null) {
                elementList.removeListDataListener(elementListListener);
                elementListListener = null;
            }

            if ((elementListRequirement == null) && (format != null)) {
                format.removeFormatChangeListener(formatListener);
                formatListener = null;
            }

            updateState();
            enabledState = determineEnabledStateInternal();
            setEnabled(getEnabledState());
        } catch (Throwable e) {
            getEditorKit().getLog().throwable(e);
        }
        super.releaseDocument();
    }

    /**
     * Does nothing when no editor kit is set. The format's value text is set before perform, so
     * the operation, which received this format in init, reads the new value.
     */
    protected void actionPerformedImpl(ActionEvent a) {
        XMLEditorKit editorKit = getEditorKit();
        if (editorKit != null)
            try {
                if (format != null)
                    format.setValueText(getValueText(a));
                operation.perform();
            } catch (Exception eop) {
                editorKit.getLog().throwable(eop);
            }
    }

    public FormattingOperation getFormatting() {
        return operation;
    }

    public Format getFormat() {
        return format;
    }

    public Format getSelectedFormat() {
        return selectedFormat;
    }

    public boolean isToggleMode() {
        return toggleMode;
    }

    /**
     * Precedence: in toggle mode with both formats set, a selected action returns the removal text
     * and an unselected one returns selectedFormat's value text. Otherwise the command key wins,
     * then the event's action command, then "[Default]".
     */
    protected String getValueText(ActionEvent a) {
        if (toggleMode && (format != null) && (selectedFormat != null)) {
            if (getSelectedState())
                return getRemovalText();
            else
                return selectedFormat.getValueText();
        }

        String commandKey = getActionCommandKey();
        if (commandKey != null)
            return commandKey;

        if (a != null) {
            String actionCommand = a.getActionCommand();
            if (actionCommand != null)
                return actionCommand;
        }

        return "[Default]";
    }

    /**
     * Subclasses can override the text used to switch a toggled format off.
     */
    protected String getRemovalText() {
        return "[Default]";
    }

    private Set contexts;

    public void setContexts(Set contexts) {
        this.contexts = contexts;
    }

    public Set getContexts() {
        return contexts;
    }

    /*
    * FormatListener
    */

    class FormatListener implements FormatChangeListener {
        public void formatChanged(FormatChangeEvent e) {
            updateState();
        }
    }

    protected boolean determineSelectedState() {
        // Uses equals, so two distinct Format objects with equal values count as selected.
        return (format != null) && (selectedFormat != null) && format.equals(selectedFormat);
    }

    protected String determineStringState() {
        if (format != null)
            return format.getValueText();
        else
            return "";
    }

    /**
     * String state is always refreshed; selected state only when no requirement owns it.
     */
    void updateState() {
        if (elementListRequirement == null) {
            setSelectedState(determineSelectedState());
        }

        setStringState(determineStringState());
    }

    /**
     * Starts true, so before initDocument only the superclass decides enablement.
     */
    boolean enabledState = true;

    protected boolean getEnabledState() {
        return enabledState && super.getEnabledState();
    }

    boolean determineEnabledStateInternal() {
        return (elementList != null) && (elementList.getSize() > 0);
    }

    /**
     * Any change to the element list, including adds and removals, recomputes enablement from its
     * current size.
     */
    final class ElementListListener implements ListDataListener {

        public void contentsChanged(ListDataEvent e) {
            updateEnabled();
        }

        public void intervalAdded(ListDataEvent e) {
            updateEnabled();
        }

        public void intervalRemoved(ListDataEvent e) {
            updateEnabled();
        }

        private final void updateEnabled() {
            enabledState = determineEnabledStateInternal();
            setEnabled(getEnabledState());
        }
    }
}
