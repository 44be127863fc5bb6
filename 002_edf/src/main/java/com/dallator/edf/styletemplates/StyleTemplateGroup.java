/*
 * Keeps a named, ordered list of style templates together with a set of their names, and ties the
 * group to an editor kit through its container and manager. Templates come in through addTemplate,
 * which appends a new name or swaps a same-named template in place. removeTemplate detaches a
 * template by clearing both of its actions and its group link. refresh first unregisters
 * everything, then lets the tools prepare the group format; when a format descriptor results, it
 * registers an empty format with the toolkit picked by templateType and rebuilds each template's
 * actions. The live and default actions are created only when first asked for, and are then put
 * into the editor kit.
 */
package com.dallator.edf.styletemplates;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class StyleTemplateGroup {

    private String              name;
    /**
     * Insertion order is kept here, while templateNames mirrors the names of exactly these
     * templates so that addTemplate can tell a replacement from a new entry without scanning the
     * list.
     */
    private ArrayList           templates     = new ArrayList();
    private HashSet             templateNames = new HashSet();
    /**
     * Cached read-only view of templates; every insert and remove sets it back to null so that the
     * next getStyleTemplates call builds it again.
     */
    private List                templatesView = null;
    /**
     * When this is null, refresh returns right after unregister and getEditorKit returns null.
     */
    StyleTemplateContainer      container;
    private FormatDescriptor    formatDescriptor;
    private Format              format;
    private FormattingAction    liveAction;
    private FormattingAction    defaultAction;
    /**
     * Values 1 to 11 each map to one toolkit registration in refresh and unregister; 0, the
     * starting value, or any other value registers the format nowhere.
     */
    private short               templateType = 0;
    /**
     * While true, getDefaultAction drops any cached default action and returns null.
     */
    private boolean             defaultTemplateIncluded = false;

    StyleTemplateGroup(String name, StyleTemplateContainer container) {
        this.name = name;
        this.container = container;
    }

    /**
     * Returns the template that was replaced, or the given template when it was appended. Example:
     * a group holding A and B that is given a new B puts it at index 1 and returns the old B,
     * while a new C goes to index 2 and C itself is returned.
     */
    StyleTemplate addTemplate(StyleTemplate template, boolean refreshActionNeeded) {
        String key = template.getName();
        if (templateNames.contains(key)) {
            return replaceTemplate(key, template, refreshActionNeeded);
        } else {
            insertTemplate(templates.size(), key, template, refreshActionNeeded);
            return template;
        }
    }

    /**
     * The old template is removed without a refresh and the new one is put back at the old index,
     * so the order is kept and a refresh runs at most once, during the insert.
     */
    private StyleTemplate replaceTemplate(String key, StyleTemplate template, boolean refreshActionNeeded) {
        StyleTemplate oldTemplate = getStyleTemplate(template.getName());
        int index = templates.indexOf(oldTemplate);
        StyleTemplate removed = removeTemplate(oldTemplate, false);
        // Taken when no template with that name was found in the list; the new template is then
        // not inserted and null is returned.
        if (removed == null || removed != oldTemplate) {
            return null;
        } else {
            insertTemplate(index, key, template, refreshActionNeeded);
            return oldTemplate;
        }
    }

    /**
     * The position must lie in 0..size(), otherwise ArrayList.add throws
     * IndexOutOfBoundsException; the back link and the name entry are set before the optional
     * refresh so the rebuild already sees this template.
     */
    private void insertTemplate(int position, String key, StyleTemplate template, boolean refreshActionNeeded) {
        templates.add(position, template);
        template.setGroup(this);
        templateNames.add(key);
        if (refreshActionNeeded) {
            refresh();
        }
        templatesView = null;
    }

    /**
     * Matching uses the list's equals test; a template that is not present yields null and changes
     * nothing.
     */
    StyleTemplate removeTemplate(StyleTemplate template, boolean refreshActionNeeded) {
        if (templates.remove(template)) {
            // Both actions (the true and false variants) are cleared so the detached template
            // holds no action from this group.
            template.setTemplateAction((FormattingAction) null, true);
            template.setTemplateAction((FormattingAction) null, false);
            template.setGroup((StyleTemplateGroup) null);
            templateNames.remove(template.getName());
            if (refreshActionNeeded) {
                refresh();
            }
            templatesView = null;
            return template;
        } else {
            return null;
        }
    }

    void refresh() {
        // Unregistering first removes the previous format and actions from the editor kit before
        // any new ones are registered.
        unregister();
        if (container == null) {
            return;
        }
        StyleTemplateTools tools = container.getManager().getTools();
        tools.initGroupFormat(this);
        // If the tools left no format descriptor, the group stays with no registered format and
        // its templates keep no actions.
        if (formatDescriptor == null) {
            return;
        }
        // This same Format instance is the one unregister later removes, so it must stay in the
        // field until then.
        format = formatDescriptor.getEmptyFormat();
        XMLEditorKit editorKit = getEditorKit();
        // the template type selects the toolkit that receives the group's format
        switch (templateType) {
            case 1:
                editorKit.addDocumentRootFormat(format);
                break;
            case 2:
                editorKit.getInlineToolkit().addInlineFormat(format);
                break;
            case 3:
                editorKit.getInlineToolkit().addInlineElementFormat(format);
                break;
            case 4:
                editorKit.getBlockToolkit().addEmptyBlockFormat(format);
                break;
            case 5:
                editorKit.getBlockToolkit().addParagraphFormat(format);
                break;
            case 6:
                editorKit.getContainerToolkit().addContainerFormat(format);
                break;
            case 7:
                editorKit.getListToolkit().addListFormat(format);
                break;
            case 8:
                editorKit.getTableToolkit().addTableFormat(format);
                break;
            case 9:
                editorKit.getTableToolkit().addTableRowFormat(format);
                break;
            case 10:
                editorKit.getTableToolkit().addTableCellFormat(format);
                break;
            case 11:
                editorKit.getTableToolkit().addTableCaptionFormat(format);
                break;
        }
        // Actions are rebuilt only for flags that have an action descriptor; for the others the
        // null set by unregister stays in place.
        StyleTemplateTools templateTools = editorKit.getStyleTemplateManager().getTools();
        for (int i = 0; i < size(); i++) {
            StyleTemplate template = get(i);
            if (template.getActionDescriptor(true) != null) {
                template.setTemplateAction(templateTools.createTemplateAction(template, true), true);
            }
            if (template.getActionDescriptor(false) != null) {
                template.setTemplateAction(templateTools.createTemplateAction(template, false), false);
            }
        }
    }

    /**
     * Removes the live action, clears the actions of every template, withdraws the format from the
     * toolkit chosen by templateType, then forgets both format and descriptor.
     */
    void unregister() {
        XMLEditorKit editorKit = getEditorKit();
        editorKit.removeAction(liveAction);
        liveAction = null;
        for (int i = 0; i < size(); i++) {
            StyleTemplate template = get(i);
            template.setTemplateAction((FormattingAction) null, true);
            template.setTemplateAction((FormattingAction) null, false);
        }
        // The format was only registered when a descriptor existed; templateType must not change
        // between refresh and this call, or the removal targets a different toolkit than the one
        // the format was added to.
        if (formatDescriptor != null) {
            switch (templateType) {
                case 1:
                    editorKit.removeDocumentRootFormat(format);
                    break;
                case 2:
                    editorKit.getInlineToolkit().removeInlineFormat(format);
                    break;
                case 3:
                    editorKit.getInlineToolkit().removeInlineElementFormat(format);
                    break;
                case 4:
                    editorKit.getBlockToolkit().removeEmptyBlockFormat(format);
                    break;
                case 5:
                    editorKit.getBlockToolkit().removeParagraphFormat(format);
                    break;
                case 6:
                    editorKit.getContainerToolkit().removeContainerFormat(format);
                    break;
                case 7:
                    editorKit.getListToolkit().removeListFormat(format);
                    break;
                case 8:
                    editorKit.getTableToolkit().removeTableFormat(format);
                    break;
                case 9:
                    editorKit.getTableToolkit().removeTableRowFormat(format);
                    break;
                case 10:
                    editorKit.getTableToolkit().removeTableCellFormat(format);
                    break;
                case 11:
                    editorKit.getTableToolkit().removeTableCaptionFormat(format);
                    break;
            }
        }
        // With the descriptor now null, calling unregister again skips the format removal.
        format = null;
        formatDescriptor = null;
    }

    public String getName() {
        return name;
    }

    /**
     * Linear search that returns the first template whose name equals the argument, or null when
     * none matches.
     */
    public StyleTemplate getStyleTemplate(String name) {
        for (int i = 0; i < templates.size(); i++) {
            StyleTemplate template = (StyleTemplate) templates.get(i);
            if (template.getName().equals(name)) {
                return template;
            }
        }
        return null;
    }

    public StyleTemplate get(int index) {
        return (StyleTemplate) templates.get(index);
    }

    public int size() {
        return templates.size();
    }

    int indexOfTemplate(StyleTemplate template) {
        return templates.indexOf(template);
    }

    /**
     * The unmodifiable view wraps the live list, so it shows later changes but rejects writes
     * through it.
     */
    public List getStyleTemplates() {
        if (templatesView == null) {
            templatesView = Collections.unmodifiableList(templates);
        }
        return templatesView;
    }

    StyleTemplateContainer getContainer() {
        return container;
    }

    XMLEditorKit getEditorKit() {
        if (container != null) {
            return container.getManager().getEditorKit();
        } else {
            return null;
        }
    }

    FormatDescriptor getFormatDescriptor() {
        return formatDescriptor;
    }

    void setFormatDescriptor(FormatDescriptor fd) {
        formatDescriptor = fd;
    }

    Format getFormat() {
        return format;
    }

    /**
     * Created once, then registered with the editor kit; unregister sets it to null, so the first
     * call after a refresh creates and registers a new action. A container must be set.
     */
    public FormattingAction getLiveAction() {
        if (liveAction == null) {
            StyleTemplateManager manager = getContainer().getManager();
            XMLEditorKit editorKit = manager.getEditorKit();
            liveAction = manager.getTools().createLiveAction(this);
            editorKit.putAction(liveAction);
        }
        return liveAction;
    }

    /**
     * Returns the current live action without creating one, so the result may be null.
     */
    FormattingAction getCurrentLiveAction() {
        return liveAction;
    }

    /**
     * When the default template is included, any cached action is dropped and null is returned;
     * otherwise the action is created once and put into the editor kit.
     */
    public FormattingAction getDefaultAction() {
        if (defaultTemplateIncluded) {
            defaultAction = null;
        }
        else if (defaultAction == null) {
            StyleTemplateManager manager = getContainer().getManager();
            XMLEditorKit editorKit = manager.getEditorKit();
            defaultAction = manager.getTools().createDefaultAction(this);
            editorKit.putAction(defaultAction);
        }
        return defaultAction;
    }

    /**
     * Gives the cached default action as it is, without creating it.
     */
    FormattingAction getCurrentDefaultAction() {
        return defaultAction;
    }

    short getTemplateType() {
        return templateType;
    }

    void setTemplateType(short type) {
        templateType = type;
    }

    public boolean isDefaultTemplateIncluded() {
        return defaultTemplateIncluded;
    }

    void setDefaultTemplateIncluded(boolean flag) {
        defaultTemplateIncluded = flag;
    }

}
