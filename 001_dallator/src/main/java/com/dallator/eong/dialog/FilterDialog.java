/*
 * Builds a filter dialog with three side-by-side columns (change types, authors and dates); each
 * column is a checkbox above a list of values collected from the document's change list. Each list
 * starts disabled, and its checkbox's SelectionToggler either enables it and selects the first
 * entry or clears and disables it. setSelection loads a FilterSettings object into the checkboxes
 * and lists, and getSelection writes the enabled lists' selections back into it, with a disabled
 * list giving null. The list models are IndexedListModel instances, which sort the collected
 * values and map each value back to its row so that stored settings can be turned into indices.
 */
package com.dallator.eong.dialog;

import com.dallator.edf.baseeditor.modules.TrackChangesModule;
import com.dallator.edf.changes.ChangeCollectorConfig;
import com.dallator.edf.changes.ChangeList;
import com.dallator.eong.Editor;
import com.dallator.util.swing.AbstractListModel;
import com.dallator.util.swing.ScrollPaneLayoutExt;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class FilterDialog extends BasePropertiesDialog {

    /**
     * Source of the authors, dates and types that the create*Model methods offer while the panel
     * is built.
     */
    private ChangeList changeList;
    /**
     * Used by the type and date renderers to turn stored values into display text each time a cell
     * is painted.
     */
    TrackChangesModule trackChanges;

    private JPanel filterPanel;
    private JCheckBox authorCheckBox, dateCheckBox, typeCheckBox;
    private JList authorList, dateList, typeList;
    private Editor editor;

    /**
     * The editor, changeList and trackChanges are assigned before layoutComponents is called,
     * because createContentPanel and the renderers read them.
     */
    public FilterDialog(Dialog dialog, Editor editor) {
        super(dialog, true, editor);
        this.editor = editor;
        changeList = getEditor().getDocumentManager().getChangeList();
        trackChanges = getEditor().getXHTMLEditorKitExt().getTrackChangesModule();
        setTitle(editor.getLocaleCode().getString("L_FILTER_DIALOG"));
        setButtonSpacing(6);
        layoutComponents();
    }

    /**
     * Adds the columns left to right in the order type, author, date; GridLayout(1, 0) puts them
     * in one row with equal widths. Every list shows nine rows and stays disabled until its
     * checkbox is ticked.
     */
    @Override
    protected JPanel createContentPanel() {

        final int H_SPACING = 4;
        final int V_SPACING = 3;
        final int UPPER_SPACING = 10;
        final int DEFAULT_INSET = 5;

        // create filter panel
        filterPanel = new JPanel();
        filterPanel.setLayout(new GridLayout(1, 0, 0, 4));
        filterPanel.setBorder(new TitledBorder(editor.getLocaleCode().getString("L_FILTER_BY")));

        
        {
            // create actions panel
            JPanel typePanel = new JPanel();
            typePanel.setLayout(new BorderLayout(H_SPACING, V_SPACING));
            typePanel.setBorder(new EmptyBorder(UPPER_SPACING, 7, DEFAULT_INSET, DEFAULT_INSET));
            filterPanel.add(typePanel);

            // add checkbox
            typeCheckBox = new JCheckBox(editor.getLocaleCode().getString("L_FILTER_ACTION"));
            typeCheckBox.setBorder(BorderFactory.createEmptyBorder());
            typePanel.add(typeCheckBox, BorderLayout.NORTH);

            // add scroll pane
            JScrollPane typeScrollPane = new JScrollPane();
            typeScrollPane.setLayout(new ScrollPaneLayoutExt(16));
            typePanel.add(typeScrollPane, BorderLayout.CENTER);

            // add list
            typeList = new JList();
            typeList.setEnabled(false);
            typeList.setVisibleRowCount(9);
            // Shows each type in the change toolkit's presentable form while the model keeps the
            // raw string, so selections and settings hold raw values.
            typeList.setCellRenderer(new TypeCellRenderer());
            typeList.setModel(createTypeModel());
            typeScrollPane.setViewportView(typeList);

            // add toggle behaviour
            typeCheckBox.addItemListener(new SelectionToggler(typeList));
        }

        {
            // create authors panel
            JPanel authorPanel = new JPanel();
            authorPanel.setLayout(new BorderLayout(H_SPACING, V_SPACING));
            authorPanel.setBorder(new EmptyBorder(UPPER_SPACING, DEFAULT_INSET, DEFAULT_INSET, 7));
            filterPanel.add(authorPanel);

            // add checkbox
            authorCheckBox = new JCheckBox(editor.getLocaleCode().getString("L_FILTER_AUTHOR"));
            authorCheckBox.setBorder(BorderFactory.createEmptyBorder());
            authorPanel.add(authorCheckBox, BorderLayout.NORTH);

            // add scroll pane
            JScrollPane authorScrollPane = new JScrollPane();
            authorScrollPane.setLayout(new ScrollPaneLayoutExt(16));
            authorPanel.add(authorScrollPane, BorderLayout.CENTER);

            // add list
            authorList = new JList();
            authorList.setEnabled(false);
            authorList.setVisibleRowCount(9);
            authorList.setModel(createAuthorModel());
            authorScrollPane.setViewportView(authorList);

            // add toggle behaviour
            authorCheckBox.addItemListener(new SelectionToggler(authorList));
        }

        {
            // create dates panel
            JPanel datePanel = new JPanel();
            datePanel.setLayout(new BorderLayout(H_SPACING, V_SPACING));
            datePanel.setBorder(new EmptyBorder(UPPER_SPACING, 0, DEFAULT_INSET, 0));
            filterPanel.add(datePanel);

            // add checkbox
            dateCheckBox = new JCheckBox(editor.getLocaleCode().getString("L_FILTER_DATE"));
            dateCheckBox.setBorder(BorderFactory.createEmptyBorder());
            datePanel.add(dateCheckBox, BorderLayout.NORTH);

            // add scroll pane
            JScrollPane dateScrollPane = new JScrollPane();
            dateScrollPane.setLayout(new ScrollPaneLayoutExt(16));
            datePanel.add(dateScrollPane, BorderLayout.CENTER);

            // add list
            dateList = new JList();
            dateList.setEnabled(false);
            dateList.setVisibleRowCount(9);
            dateList.setCellRenderer(new DateCellRenderer());
            // Dates can only be picked as one contiguous run, which updateDates turns into a
            // from/to pair using the lowest and highest selected rows.
            dateList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            dateList.setModel(createDateModel());
            dateScrollPane.setViewportView(dateList);

            // add toggle behaviour
            dateCheckBox.addItemListener(new SelectionToggler(dateList));
        }

        return filterPanel;
    }

    /**
     * Each checkbox is ticked before its list's selection is set. Ticking fires SelectionToggler,
     * which enables the list and selects row 0, and the explicit selection then replaces that row.
     * Unticking runs the toggler's clear-and-disable path. No event fires when a checkbox already
     * has the requested state.
     */
    public void setSelection(FilterSettings filterSettings) {
        // set author indices
        int[] indices = findAuthorIndices(filterSettings);
        if (indices != null) {
            authorCheckBox.setSelected(true);
            authorList.setSelectedIndices(indices);
            // Covers the first to the last requested index; for example, indices {2, 7} make rows
            // 2 through 7 visible. getCellBounds can return null for an index outside the list,
            // and scrolling is then skipped.
            Rectangle bounds = authorList.getCellBounds(indices[0], indices[indices.length - 1]);
            if (bounds != null) {
                authorList.scrollRectToVisible(bounds);
            }
        } else {
            authorCheckBox.setSelected(false);
        }

        // set date interval
        indices = findDateIndices(filterSettings);
        if (indices != null) {
            dateCheckBox.setSelected(true);
            // indices[0] and indices[1] are the rows of the lower and upper date; either one is -1
            // when its date is not in the list.
            dateList.setSelectionInterval(indices[0], indices[1]);
            Rectangle bounds = dateList.getCellBounds(indices[0], indices[1]);
            if (bounds != null) {
                dateList.scrollRectToVisible(bounds);
            }
        } else {
            dateCheckBox.setSelected(false);
        }

        // set type indices
        indices = findTypeIndices(filterSettings);
        if (indices != null) {
            typeCheckBox.setSelected(true);
            typeList.setSelectedIndices(indices);
            Rectangle bounds = typeList.getCellBounds(indices[0], indices[indices.length - 1]);
            if (bounds != null) {
                typeList.scrollRectToVisible(bounds);
            }
        } else {
            typeCheckBox.setSelected(false);
        }
    }

    /**
     * Writes the three columns in turn. A ticked column stores its selected values, an empty list
     * if none are selected, and an unticked column stores null.
     */
    public void getSelection(FilterSettings filterSettings) {
        updateAuthorList(filterSettings);
        updateDates(filterSettings);
        updateTypeList(filterSettings);
    }

    private ListModel createAuthorModel() {
        ChangeCollectorConfig conf = new ChangeCollectorConfig();
        conf.setReturnType(ChangeCollectorConfig.RETURN_TYPE_AUTHOR);
        // The collector's result must be an ArrayList for this cast; the model then sorts that
        // list in place.
        ArrayList authors = (ArrayList) changeList.getChangeCollector().collectInDocument(false, conf);
        return new IndexedListModel(authors);
    }

    /**
     * Converts each stored author into its row, reading getChangeTypes, the same property that
     * updateAuthorList writes. A value absent from the model gives -1. A null or empty list
     * returns null, which makes setSelection untick the author checkbox.
     */
    private int[] findAuthorIndices(FilterSettings filterSettings) {
        int[] indices = null;
        List authors = filterSettings.getChangeTypes();
        if (authors != null && !authors.isEmpty()) {
            int size = authors.size();
            indices = new int[size];
            IndexedListModel model = (IndexedListModel) authorList.getModel();
            for (int i = 0; i < size; i++) {
                indices[i] = model.indexOf(authors.get(i));
            }
        }
        return indices;
    }

    /**
     * A disabled list (unticked checkbox) stores null. Otherwise getSelectedValues returns the
     * selected authors in row order, or an empty array when none are selected.
     */
    public void updateAuthorList(FilterSettings filterSettings) {
        Object[] authors = null;
        if (authorList.isEnabled()) {
            authors = authorList.getSelectedValues();
        }
        if (authors != null) {
            filterSettings.setChangeTypes(Arrays.asList(authors));
        } else {
            filterSettings.setChangeTypes((List) null);
        }
    }

    private ListModel createDateModel() {
        ChangeCollectorConfig conf = new ChangeCollectorConfig();
        conf.setReturnType(ChangeCollectorConfig.RETURN_TYPE_DATE);
        ArrayList dates = (ArrayList) changeList.getChangeCollector().collectInDocument(false, conf);
        return new IndexedListModel(dates);
    }

    /**
     * The lower and upper bounds of the date range are read from the authorName and keyword
     * properties that updateDates writes. Both must be non-null for a range to be restored.
     */
    private int[] findDateIndices(FilterSettings filterSettings) {
        String lowerDate = filterSettings.getAuthorName();
        String upperDate = filterSettings.getKeyword();
        if (lowerDate != null && upperDate != null) {
            int[] indices = new int[2];
            IndexedListModel model = (IndexedListModel) dateList.getModel();
            indices[0] = model.indexOf(lowerDate);
            indices[1] = model.indexOf(upperDate);
            return indices;
        }
        return null;
    }

    /**
     * With rows 3 to 5 of the sorted list selected, minIndex is 3 and maxIndex is 5, so fromDate
     * and toDate are the values in those rows. No selection, or a disabled list, stores null for
     * both bounds.
     */
    public void updateDates(FilterSettings filterSettings) {
        // get range
        String fromDate = null;
        String toDate = null;
        if (dateList.isEnabled()) {
            int minIndex = dateList.getMinSelectionIndex();
            int maxIndex = dateList.getMaxSelectionIndex();
            if (minIndex != -1 && maxIndex != -1) {
                ListModel model = dateList.getModel();
                fromDate = (String) model.getElementAt(minIndex);
                toDate = (String) model.getElementAt(maxIndex);
            }
        }

        // return range
        filterSettings.setAuthorName(fromDate);
        filterSettings.setKeyword(toDate);
    }

    private ListModel createTypeModel() {
        ChangeCollectorConfig conf = new ChangeCollectorConfig();
        conf.setReturnType(ChangeCollectorConfig.RETURN_TYPE_TYPE);
        ArrayList types = (ArrayList) changeList.getChangeCollector().collectInDocument(false, conf);
        return new IndexedListModel(types);
    }

    /**
     * Mirrors findAuthorIndices for types, which are kept in the excludedAuthors property that
     * updateTypeList writes.
     */
    private int[] findTypeIndices(FilterSettings filterSettings) {
        int[] indices = null;
        List types = filterSettings.getExcludedAuthors();
        if (types != null && !types.isEmpty()) {
            int size = types.size();
            indices = new int[size];
            IndexedListModel model = (IndexedListModel) typeList.getModel();
            for (int i = 0; i < size; i++) {
                indices[i] = model.indexOf(types.get(i));
            }
        }
        return indices;
    }

    /**
     * Follows the same rule as updateAuthorList: null when the list is disabled, otherwise the
     * selected raw type strings.
     */
    public void updateTypeList(FilterSettings filterSettings) {
        Object[] types = null;
        if (typeList.isEnabled()) {
            types = typeList.getSelectedValues();
        }
        if (types != null) {
            filterSettings.setExcludedAuthors(Arrays.asList(types));
        } else {
            filterSettings.setExcludedAuthors((List) null);
        }
    }

    final class TypeCellRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel component = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // The model values must be Strings, because the cast here fails for any other content.
            component.setText(trackChanges.getChangeToolkit().getPresentableType((String) value));
            return component;
        }
    }

    final class DateCellRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel component = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Formatting happens on every paint through trackChanges.formatDate. The model and the
            // settings keep the unformatted date strings, which are what sorting and the range
            // bounds use.
            component.setText(trackChanges.formatDate((String) value));
            return component;
        }
    }

    /**
     * Sorts the given list in place and keeps the caller's list itself, so its elements must be
     * mutually comparable. A null list gives an empty model whose indexOf returns -1.
     */
    static final class IndexedListModel extends AbstractListModel {
        private ArrayList items;
        private HashMap indexByItem;

        public IndexedListModel(ArrayList items) {
            if (items != null) {
                Collections.sort(items);
                this.items = items;
                indexByItem = new HashMap();
                int size = items.size();
                // For example, [c, a, b] is sorted to [a, b, c] and mapped a→0, b→1, c→2. If a
                // value occurs twice, the later row overwrites the earlier one, so indexOf returns
                // the last occurrence.
                for (int i = 0; i < size; i++) {
                    indexByItem.put(items.get(i), new Integer(i));
                }
            }
        }

        public Object getElementAt(int index) {
            return (items != null) ? items.get(index) : null;
        }

        public int getSize() {
            return (items != null) ? items.size() : 0;
        }

        /**
         * Matching goes through the HashMap and so uses the stored values' equals and hashCode;
         * items not in the model give -1.
         */
        public int indexOf(Object item) {
            if (indexByItem != null) {
                Object obj = indexByItem.get(item);
                if (obj != null) {
                    return ((Integer) obj).intValue();
                }
            }
            return -1;
        }
    }

    /**
     * Ties a list's enabled state to its checkbox, which is how the update methods tell a ticked
     * column from an unticked one.
     */
    final class SelectionToggler implements ItemListener {

        private JList list;

        public SelectionToggler(JList list) {
            this.list = list;
        }

        public void itemStateChanged(ItemEvent itemevent) {
            if (itemevent.getStateChange() == ItemEvent.SELECTED) {
                list.setEnabled(true);
                // On an empty list setSelectedIndex(0) has no effect, so a ticked empty column
                // stores an empty selection.
                list.setSelectedIndex(0);
                list.ensureIndexIsVisible(0);
            } else {
                list.clearSelection();
                list.setEnabled(false);
            }
        }

    }

}
