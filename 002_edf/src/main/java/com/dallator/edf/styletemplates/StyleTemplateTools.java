package com.dallator.edf.styletemplates;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatDescriptorBuilder;
import com.dallator.edf.format.NameFormatDescriptor;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.xhtml.XHTMLEditorKit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the format of a style template group and the actions of its templates.
 * <p>
 * The group format has one value per template (named by the template): the element name, the
 * attributes and the classes its selector gives. The kind of element the templates format (the
 * template type) decides the toolkit the format is registered with and the formatting operation
 * of the actions: 1 document root, 2 inline (text wrapped in the element), 3 inline element
 * (attributes of the inline element at the caret), 4 empty block, 5 paragraph, 6 container,
 * 7 list, 8 table, 9 table row, 10 table cell, 11 table caption. The type is found from the
 * element name of the templates: the table, list and container toolkits and the document root
 * know their element names, the registered paragraph and empty block formats name theirs; any
 * other element is inline; templates without an element name format the paragraph they are
 * applied to (type 5) or, in an inline context, the inline element (type 3).
 */
public class StyleTemplateTools {

  /**
   * The name a rule's "-ro-style-template: default" template gets.
   */
  public static final String DEFAULT_TEMPLATE_NAME = "ro-style-template-default-action"; //$NON-NLS-1$

  /** The value text that removes the group's formatting. */
  private static final String REMOVAL_TEXT = "[Default]"; //$NON-NLS-1$

  private final StyleTemplateManager manager;

  StyleTemplateTools(StyleTemplateManager manager) {
    this.manager = manager;
  }

  /**
   * @return the priority the text gives, a positive number; 0 if it gives none (no text, not a
   *         number, not positive, too large)
   */
  public static short parsePriority(String text) {
    if (text == null) {
      return 0;
    }
    try {
      int value = Integer.parseInt(text.trim());
      if (value > 0 && value <= Short.MAX_VALUE) {
        return (short) value;
      }
    } catch (NumberFormatException e) {
      // not a number: no priority
    }
    return 0;
  }

  /**
   * Sets the template type, whether the default template is part of it and the format descriptor
   * of the group (null if its templates give no format).
   */
  void initGroupFormat(StyleTemplateGroup group) {
    FormatDescriptorBuilder builder = new FormatDescriptorBuilder();
    boolean defaultIncluded = false;
    String elementName = null;
    boolean inlineContext = false;
    for (int i = 0; i < group.size(); i++) {
      StyleTemplate template = group.get(i);
      if (DEFAULT_TEMPLATE_NAME.equals(template.getName())) {
        defaultIncluded = true;
      }
      TransformationSteps steps = template.getSteps();
      if (steps == null || !steps.hasSteps()) {
        continue;
      }
      builder.newFormatValue(template.getName());
      if (steps.getElementName() != null) {
        builder.addNameProperty(steps.getElementName(), true);
        if (elementName == null) {
          elementName = steps.getElementName();
        }
      }
      for (Iterator a = steps.getSetAttributes().entrySet().iterator(); a.hasNext();) {
        Map.Entry entry = (Map.Entry) a.next();
        builder.addAttributeProperty((String) entry.getKey(), (String) entry.getValue());
      }
      for (Iterator a = steps.getAddedAttributeValues().entrySet().iterator(); a.hasNext();) {
        Map.Entry entry = (Map.Entry) a.next();
        List values = (List) entry.getValue();
        for (int v = 0; v < values.size(); v++) {
          if (TransformationSteps.CLASS_ATTRIBUTE_IDENTIFIER.equals(entry.getKey())) {
            builder.addClassProperty((String) values.get(v));
          } else {
            builder.addAttributeProperty((String) entry.getKey(), (String) values.get(v));
          }
        }
      }
      if (template.getContextSet() != null && template.getContextSet().contains("inline")) { //$NON-NLS-1$
        inlineContext = true;
      }
    }
    group.setDefaultTemplateIncluded(defaultIncluded);
    group.setTemplateType(determineTemplateType(group.getEditorKit(), elementName, inlineContext));
    group.setFormatDescriptor(builder.createDescriptor());
  }

  private short determineTemplateType(XMLEditorKit editorKit, String elementName, boolean inlineContext) {
    if (elementName == null) {
      return inlineContext ? (short) 3 : (short) 5;
    }
    Document document = editorKit.getDocument();
    if (document != null) {
      Element element = document.createElement(elementName);
      if (editorKit instanceof XHTMLEditorKit && editorKit.hasDocumentRootName(element)) {
        return 1;
      }
      TableToolkit tableToolkit = editorKit.getTableToolkit();
      if (tableToolkit.hasTableCaptionName(element)) {
        return 11;
      }
      if (tableToolkit.hasTableCellName(element)) {
        return 10;
      }
      if (tableToolkit.hasTableRowName(element)) {
        return 9;
      }
      if (tableToolkit.hasTableName(element)) {
        return 8;
      }
      ListToolkit listToolkit = editorKit.getListToolkit();
      if (listToolkit.hasListName(element) || listToolkit.hasListItemName(element)) {
        return 7;
      }
      if (editorKit.getContainerToolkit().hasContainerName(element)) {
        return 6;
      }
    }
    BlockToolkit blockToolkit = editorKit.getBlockToolkit();
    for (int i = 0; i < blockToolkit.getEmptyBlockFormatCount(); i++) {
      if (namesElement(blockToolkit.getEmptyBlockFormat(i), elementName)) {
        return 4;
      }
    }
    for (int i = 0; i < blockToolkit.getParagraphFormatCount(); i++) {
      if (namesElement(blockToolkit.getParagraphFormat(i), elementName)) {
        return 5;
      }
    }
    return 2;
  }

  private static boolean namesElement(Format format, String elementName) {
    FormatDescriptor descriptor = format != null ? format.getFormatDescriptor() : null;
    if (descriptor instanceof NameFormatDescriptor) {
      String[] names = ((NameFormatDescriptor) descriptor).getNodeNameList();
      for (int i = 0; i < names.length; i++) {
        if (names[i].equalsIgnoreCase(elementName)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Creates the toggle action (toggle true: applies the template, or removes it where it is
   * applied) or the setter action (applies the template) of a template, with the id of its rule.
   */
  FormattingAction createTemplateAction(StyleTemplate template, boolean toggle) {
    StyleTemplateGroup group = template.getGroup();
    FormatDescriptor descriptor = group.getFormatDescriptor();
    Format templateFormat = descriptor.getFormat(template.getName());
    FormattingAction action;
    if (toggle) {
      action = createAction(group, template.getActionDescriptor(true), template.getName(), descriptor.getEmptyFormat(), templateFormat, true);
    } else {
      action = createAction(group, template.getActionDescriptor(false), template.getName(), descriptor.getFormat(template.getName()), templateFormat,
          false);
      action.setActionCommandKey(template.getName());
    }
    return action;
  }

  /**
   * Creates the action of the group that applies the template named by the action command.
   */
  FormattingAction createLiveAction(StyleTemplateGroup group) {
    return createAction(group, "style-template-group-" + group.getName(), group.getName(), group.getFormatDescriptor().getEmptyFormat(), null, false); //$NON-NLS-1$
  }

  /**
   * Creates the action of the group that removes its templates (back to the default).
   */
  FormattingAction createDefaultAction(StyleTemplateGroup group) {
    FormattingAction action = createAction(group, "style-template-default-" + group.getName(), manager.getDefaultActionName(), //$NON-NLS-1$
        group.getFormatDescriptor().getEmptyFormat(), null, false);
    action.setActionCommandKey(REMOVAL_TEXT);
    return action;
  }

  private FormattingAction createAction(StyleTemplateGroup group, String id, String name, Format format, Format selectedFormat, boolean toggle) {
    XMLEditorKit editorKit = group.getEditorKit();
    switch (group.getTemplateType()) {
    case 1:
      return new XHTMLEditorKit.HTMLElementFormattingAction(id, true, editorKit, name, format, selectedFormat, toggle);
    case 2:
      return new InlineToolkit.InlineFormattingAction(id, true, editorKit, name, format, selectedFormat, toggle);
    case 3:
      return new InlineToolkit.InlineElementFormattingAction(id, true, editorKit, name, format, selectedFormat, toggle);
    case 4:
      return new BlockToolkit.EmptyBlockFormattingAction(id, true, editorKit, name, format, selectedFormat, toggle);
    case 6:
      return new ContainerToolkit.ContainerFormattingAction(id, true, editorKit, name, format, selectedFormat, toggle);
    case 7:
      return new ListToolkit.ListFormattingAction(id, true, editorKit, name, format, selectedFormat, toggle);
    case 8:
      return new TableToolkit.TableFormattingAction(id, true, editorKit, name, format, selectedFormat, toggle);
    case 9:
      return new TableToolkit.TableRowFormattingAction(id, true, editorKit, name, format, selectedFormat, toggle);
    case 10:
      return new TableToolkit.TableCellFormattingAction(id, true, editorKit, name, format, selectedFormat, toggle);
    case 11:
      return new TableToolkit.TableCaptionFormattingAction(id, true, editorKit, name, format, selectedFormat, toggle);
    default:
      return new BlockToolkit.BlockFormattingAction(id, true, editorKit, name, format, selectedFormat, toggle);
    }
  }

  /**
   * @return the toggle actions (toggle true) or the setter actions of the group's templates
   */
  public static List getActions(StyleTemplateGroup group, boolean toggle) {
    List actions = new ArrayList();
    if (group != null) {
      for (int i = 0; i < group.size(); i++) {
        FormattingAction action = group.get(i).getAction(toggle);
        if (action != null) {
          actions.add(action);
        }
      }
    }
    return actions;
  }

  /**
   * @return the setter actions of the group's templates; while editing, with the group's default
   *         action (which sets the default) when no template of the group is the default one
   */
  public static List getSetterActions(StyleTemplateGroup group, boolean edit) {
    List actions = getActions(group, false);
    if (edit && group != null && group.getFormatDescriptor() != null && !group.isDefaultTemplateIncluded()) {
      FormattingAction defaultAction = group.getDefaultAction();
      if (defaultAction != null) {
        actions.add(defaultAction);
      }
    }
    return actions;
  }

  /**
   * @return the toggle actions of the group's templates
   */
  public static List getToggleActions(StyleTemplateGroup group) {
    return getActions(group, true);
  }
}
