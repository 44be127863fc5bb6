/*
 * Standard HTML paste-cleanup configuration that builds a FormatRuleList. The rules turn
 * presentational attributes into CSS styles and legacy tags into their replacements. Depending on
 * flags, they also strip ids, event handlers, lang and positioning styles, and always drop empty
 * spans and basefont. getRules builds the list once and caches it, so flags changed afterwards do
 * not alter it. buildRules takes that cached list and sets each element type's mode from the keep
 * flags.
 */
package com.dallator.edf.baseeditor.importer;

import com.dallator.edf.baseeditor.format.NodeNameFormat;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.DefaultIterator;
import com.dallator.edf.format.FormatRule;
import com.dallator.edf.format.FormatRuleList;
import com.dallator.edf.format.GenericFormatDescriptor;
import com.dallator.edf.format.LengthIterator;
import com.dallator.edf.format.NameFormatDescriptor;
import com.dallator.edf.format.NodePropertyTuple;
import com.dallator.edf.format.StyleFormatDescriptor;

/**
 * This class specifies the HTML format rules.
 */
public class HtmlFormatConfig implements FormatConfig {

    /**
     * Null until the first getRules call, then reused for the object's lifetime.
     */
    private FormatRuleList rules;
    /**
     * Only stored and returned; rule building never reads them.
     */
    private String encoding, baseUrl;

    /**
     * Takes effect only when stripIds is false, and defaults to off.
     */
    private boolean convertAnchors = false;
    /**
     * The strip flags default to true, so ids, positioning, lang and event handler rules are built
     * unless turned off before the first getRules.
     */
    private boolean stripIds = true;
    private boolean stripPositioning = true;
    private boolean stripLanguage = true;
    private boolean stripEventHandlers = true;

    /**
     * The type of the standard paste filter.
     */
    public final static short TYPE_STANDARD = 1;

    private String name;
    private String description;
    /**
     * Read only by buildRules, which may run again after the rules are cached; structure is not
     * kept by default.
     */
    private boolean keepStructure = false;
    private boolean keepTextFormats = true;
    private boolean keepParagraphFormats = true;
    private boolean keepListFormats = true;
    private boolean keepTableFormats = true;

    public FormatRuleList getRules() {

        // Later calls return the cached list even if the strip or convert flags have changed
        // since.
        if (null != rules)
            return rules;

        rules = new FormatRuleList();
        // The list-wide default is retain; buildRules later sets the mode per element type.
        rules.setDefaultMode(FormatRuleList.MODE_RETAIN);

        // paragraph rules
        addParagraphAndListRules(rules);

        // format rules
        addInlineStyleRules(rules);
        addNameRules(rules);

        // The two rules are exclusive: the rule that turns an anchor name into an id is added only
        // when the id-stripping rule is not.
        if (isConvertAnchors() && !isStripIds()) {
            addAnchorRule(rules);
        }

        // unused attributes
        if (isStripIds())
            addIdRule(rules);
        if (isStripEventHandlers())
            addEventRules(rules);
        if (isStripLanguage())
            addLangRule(rules);
        if (isStripPositioning()) {
            addPositionRules(rules);
        }
        // unused tags
        addEmptySpanRule(rules);
        addBasefontRule(rules);

        return rules;
    }

    /**
     * Adds the conversion rules for paragraphs, lists, list items, tables, rows, cells, hr and
     * img, each under its own type so buildRules can switch it separately.
     */
    private void addParagraphAndListRules(FormatRuleList rules) {
        // paragraph styles
        String[] paragraphTags =
                new String[]{"p", "h1", "h2", "h3", "h4", "h5", "h6"};
        int paragraphTagsLength = paragraphTags.length;
        // Each of the seven paragraph tags gets a rule from its align attribute to a text-align
        // style, as in <p align="center">.
        for (int i = 0; i < paragraphTagsLength; i++)
            rules.addParagraphRule(
                    new FormatRule(
                            new AttributeFormatDescriptor(
                                    paragraphTags[i],
                                    "align"),
                            new DefaultIterator(
                                    new StyleFormatDescriptor(
                                            paragraphTags[i],
                                            "text-align"))));

        // list styles
        String[] olValues = new String[]{"1", "a", "A", "i", "I"};
        // Parallel to olValues: index i of one array maps to index i of the other, for example "a"
        // to "lower-latin" and "I" to "upper-roman". The two arrays must stay the same length,
        // since the mapping loop runs over the styles array.
        String[] olStyles =
                new String[]{
                        "decimal",
                        "lower-latin",
                        "upper-latin",
                        "lower-roman",
                        "upper-roman"};
        AttributeFormatDescriptor olDescriptor =
                new AttributeFormatDescriptor("ol", "type", olValues);
        DefaultIterator olIterator =
                new DefaultIterator(
                        new StyleFormatDescriptor(
                                "ol",
                                "list-style-type",
                                olStyles));
        // Registers each attribute value with its list-style-type value on the iterator.
        for (int olIndex = 0; olIndex < olStyles.length; olIndex++)
            olIterator.putMapping(olValues[olIndex], olStyles[olIndex]);
        rules.addListRule(new FormatRule(olDescriptor, olIterator));

        // The ul values and styles are identical, so the mapping is one-to-one by name.
        String[] ulValues = new String[]{"disc", "square", "circle"};
        String[] ulStyles = new String[]{"disc", "square", "circle"};
        AttributeFormatDescriptor ulDescriptor =
                new AttributeFormatDescriptor("ul", "type", ulValues);
        DefaultIterator ulIterator =
                new DefaultIterator(
                        new StyleFormatDescriptor(
                                "ul",
                                "list-style-type",
                                ulStyles));
        for (int ulIndex = 0; ulIndex < ulStyles.length; ulIndex++)
            ulIterator.putMapping(ulValues[ulIndex], ulStyles[ulIndex]);
        rules.addListRule(new FormatRule(ulDescriptor, ulIterator));

        // List items take both the ordered and the unordered values, eight pairs in all, aligned
        // index by index with liStyles.
        String[] liValues =
                new String[]{
                        "1",
                        "a",
                        "A",
                        "i",
                        "I",
                        "disc",
                        "square",
                        "circle"};
        String[] liStyles =
                new String[]{
                        "decimal",
                        "lower-latin",
                        "upper-latin",
                        "lower-roman",
                        "upper-roman",
                        "disc",
                        "square",
                        "circle"};
        AttributeFormatDescriptor liDescriptor =
                new AttributeFormatDescriptor("li", "type", liValues);
        DefaultIterator liIterator =
                new DefaultIterator(
                        new StyleFormatDescriptor(
                                "li",
                                "list-style-type",
                                liStyles));
        for (int liIndex = 0; liIndex < liStyles.length; liIndex++)
            liIterator.putMapping(liValues[liIndex], liStyles[liIndex]);
        // Added as a list-item rule, so buildRules switches it together with the list rules.
        rules.addListItemRule(new FormatRule(liDescriptor, liIterator));

        // tables

        // table
        rules.addTableRule(
                new FormatRule(
                        new AttributeFormatDescriptor("table", "bgcolor"),
                        new DefaultIterator(
                                new StyleFormatDescriptor(
                                        "table",
                                        "background-color"))));

        // The table gets two rules, for bgcolor and for valign.
        rules.addTableRule(
                new FormatRule(
                        new AttributeFormatDescriptor("table", "valign"),
                        new DefaultIterator(
                                new StyleFormatDescriptor(
                                        "table",
                                        "vertical-align"))));

        // tr
        rules.addTableRowRule(
                new FormatRule(
                        new AttributeFormatDescriptor("tr", "align"),
                        new DefaultIterator(
                                new StyleFormatDescriptor("tr", "text-align"))));
        // Rows get three rules: align, valign and bgcolor.
        rules.addTableRowRule(
                new FormatRule(
                        new AttributeFormatDescriptor("tr", "valign"),
                        new DefaultIterator(
                                new StyleFormatDescriptor(
                                        "tr",
                                        "vertical-align"))));
        rules.addTableRowRule(
                new FormatRule(
                        new AttributeFormatDescriptor("tr", "bgcolor"),
                        new DefaultIterator(
                                new StyleFormatDescriptor(
                                        "tr",
                                        "background-color"))));

        // td th
        String[] cellTypes = new String[]{"td", "th"};
        // The align and valign values map to CSS values of the same name, so the mapping loops
        // below are identity mappings.
        String[] hAligns = new String[]{"left", "center", "right", "justify"};
        String[] vAligns = new String[]{"top", "middle", "bottom", "baseline"};

        // Gives td and th the same five rules each, for bgcolor, width, height, align and valign:
        // ten cell rules in total.
        for (int i = 0; i < cellTypes.length; i++) {
            String currentType = cellTypes[i];
            rules.addTableCellRule(
                    new FormatRule(
                            new AttributeFormatDescriptor(
                                    currentType,
                                    "bgcolor"),
                            new DefaultIterator(
                                    new StyleFormatDescriptor(
                                            currentType,
                                            "background-color"))));
            // width
            LengthIterator widthIterator =
                    new LengthIterator(new StyleFormatDescriptor("width"));
            // Width and height use a LengthIterator whose style descriptor has no element name,
            // unlike the named bgcolor style above.
            rules.addTableCellRule(
                    new FormatRule(
                            new AttributeFormatDescriptor(
                                    currentType,
                                    "width"),
                            widthIterator));
            // height
            LengthIterator heightIterator =
                    new LengthIterator(new StyleFormatDescriptor("height"));
            rules.addTableCellRule(
                    new FormatRule(
                            new AttributeFormatDescriptor(
                                    currentType,
                                    "height"),
                            heightIterator));
            // align
            AttributeFormatDescriptor alignDescriptor = null;
            // The descriptor lists the accepted align values, so only those four have a mapping.
            alignDescriptor =
                    new AttributeFormatDescriptor(
                            currentType,
                            "align",
                            hAligns);
            DefaultIterator alignIterator =
                    new DefaultIterator(
                            new StyleFormatDescriptor(
                                    currentType,
                                    "text-align",
                                    hAligns));
            for (int j = 0; j < hAligns.length; j++) {
                alignIterator.putMapping(hAligns[j], hAligns[j]);
            }
            rules.addTableCellRule(new FormatRule(alignDescriptor, alignIterator));

            // vertical align
            AttributeFormatDescriptor vAlignDescriptor =
                    new AttributeFormatDescriptor(
                            currentType,
                            "valign",
                            vAligns);
            DefaultIterator vAlignIterator =
                    new DefaultIterator(
                            new StyleFormatDescriptor(
                                    currentType,
                                    "vertical-align",
                                    vAligns));
            // Identity mapping for the four vertical-align values.
            for (int j = 0; j < vAligns.length; j++) {
                vAlignIterator.putMapping(vAligns[j], vAligns[j]);
            }
            rules.addTableCellRule(new FormatRule(vAlignDescriptor, vAlignIterator));
        }

        // hr
        // width
        LengthIterator hrWidthIterator =
                new LengthIterator(new StyleFormatDescriptor("width"));
        // hr rules are empty-block rules, so buildRules ties them to the paragraph flag.
        rules.addEmptyBlockRule(
                new FormatRule(
                        new AttributeFormatDescriptor("hr", "width"),
                        hrWidthIterator));
        // size -> height
        LengthIterator hrHeightIterator =
                new LengthIterator(new StyleFormatDescriptor("height"));
        // The hr size attribute becomes the height style.
        rules.addEmptyBlockRule(
                new FormatRule(
                        new AttributeFormatDescriptor("hr", "size"),
                        hrHeightIterator));

        // img
        // width
        LengthIterator imgWidthIterator =
                new LengthIterator(
                        new AttributeFormatDescriptor("img", "width"));
        // For img the roles are the opposite way round: the width and height styles are matched
        // and the img attributes produced from them.
        rules.addInlineElementRule(
                new FormatRule(
                        new StyleFormatDescriptor("width"),
                        imgWidthIterator));
        // height
        LengthIterator imgHeightIterator =
                new LengthIterator(
                        new AttributeFormatDescriptor("img", "height"));
        rules.addInlineElementRule(
                new FormatRule(
                        new StyleFormatDescriptor("height"),
                        imgHeightIterator));
    }

    /**
     * u becomes a span with text-decoration underline, and s and strike become one with
     * line-through. Both are inline rules. center becomes a div with text-align center, under the
     * container type.
     */
    private void addInlineStyleRules(FormatRuleList rules) {
        rules.addInlineRule(
                new FormatRule(
                        new NameFormatDescriptor("u"),
                        new DefaultIterator(
                                new StyleFormatDescriptor(
                                        "span",
                                        "text-decoration",
                                        new String[]{"underline"},
                                        true).getFormat("underline"))));
        // A single name descriptor covers both tags, given as the space-separated list "s strike".
        rules.addInlineRule(
                new FormatRule(
                        new NameFormatDescriptor("s strike"),
                        new DefaultIterator(
                                new StyleFormatDescriptor(
                                        "span",
                                        "text-decoration",
                                        new String[]{"line-through"},
                                        true).getFormat("line-through"))));
        // As a container rule, its mode follows keepStructure in buildRules.
        rules.addContainerRule(
                new FormatRule(
                        new NameFormatDescriptor("center"),
                        new DefaultIterator(
                                new StyleFormatDescriptor(
                                        "div",
                                        "text-align",
                                        new String[]{"center"},
                                        true).getFormat("center"))));

    }

    /**
     * Rules that rename strong to b and em to i.
     */
    private void addNameRules(FormatRuleList rules) {
        rules.addInlineRule(
                FormatRule.forName(
                        new String[]{"strong"},
                        "b"));
        rules.addInlineRule(FormatRule.forName(new String[]{"em"}, "i"));
    }

    /**
     * Plain addRule, with no element type, so no keep flag in buildRules switches it.
     */
    private void addIdRule(FormatRuleList rules) {
        rules.addRule(FormatRule.forAttribute("id"));
    }

    /**
     * Twenty event-handler attributes, each added as an untyped rule like the id rule.
     */
    private void addEventRules(FormatRuleList rules) {
        rules.addRule(FormatRule.forAttribute("onabort"));
        rules.addRule(FormatRule.forAttribute("onblur"));
        rules.addRule(FormatRule.forAttribute("onchange"));
        rules.addRule(FormatRule.forAttribute("onclick"));
        rules.addRule(FormatRule.forAttribute("ondblclick"));
        rules.addRule(FormatRule.forAttribute("onerror"));
        rules.addRule(FormatRule.forAttribute("onfocus"));
        rules.addRule(FormatRule.forAttribute("onkeydown"));
        rules.addRule(FormatRule.forAttribute("onkeypress"));
        rules.addRule(FormatRule.forAttribute("onkeyup"));
        rules.addRule(FormatRule.forAttribute("onload"));
        rules.addRule(FormatRule.forAttribute("onmousedown"));
        rules.addRule(FormatRule.forAttribute("onmousemove"));
        rules.addRule(FormatRule.forAttribute("onmouseout"));
        rules.addRule(FormatRule.forAttribute("onmouseover"));
        rules.addRule(FormatRule.forAttribute("onmouseup"));
        rules.addRule(FormatRule.forAttribute("onreset"));
        rules.addRule(FormatRule.forAttribute("onselect"));
        rules.addRule(FormatRule.forAttribute("onsubmit"));
        rules.addRule(FormatRule.forAttribute("onunload"));
    }

    private void addLangRule(FormatRuleList rules) {
        rules.addRule(FormatRule.forAttribute("lang"));
    }

    /**
     * Positioning styles, added as untyped rules.
     */
    private void addPositionRules(FormatRuleList rules) {
        rules.addRule(FormatRule.forStyle("position"));
        rules.addRule(FormatRule.forStyle("z-index"));
        rules.addRule(FormatRule.forStyle("top"));
        rules.addRule(FormatRule.forStyle("bottom"));
        rules.addRule(FormatRule.forStyle("left"));
        rules.addRule(FormatRule.forStyle("right"));
    }

    private void addFontRules(FormatRuleList rules) {
        rules.addRule(FormatRule.forStyle("background"));
        rules.addRule(FormatRule.forStyle("border"));
        rules.addRule(FormatRule.forStyle("font"));
        rules.addRule(FormatRule.forStyle("margin"));
        rules.addRule(FormatRule.forStyle("padding"));
        rules.addRule(FormatRule.forStyle("outline"));
        rules.addRule(FormatRule.forStyle("list-style"));
    }

    /**
     * A generic descriptor with one tuple labelled "Span with no attributes"; it is added as an
     * inline rule with no iterator.
     */
    private void addEmptySpanRule(FormatRuleList rules) {
        NodePropertyTuple[] tuples =
                new NodePropertyTuple[]{
                        new NodePropertyTuple(
                                "Span with no attributes",
                                new NodeNameFormat(
                                        2,
                                        "span"))};
        GenericFormatDescriptor des = new GenericFormatDescriptor(tuples);
        rules.addInlineRule(new FormatRule(des));
    }

    /**
     * Untyped rule matched by the element name basefont.
     */
    private void addBasefontRule(FormatRuleList rules) {
        rules.addRule(FormatRule.forName("basefont"));
    }

    /**
     * Converts an anchor's name attribute into an id attribute on the same element.
     */
    private void addAnchorRule(FormatRuleList rules) {
        rules.addInlineRule(new FormatRule(
                new AttributeFormatDescriptor("a", "name"),
                new DefaultIterator(new AttributeFormatDescriptor("a", "id"))
        ));
    }

    public String getEncoding() {
        return this.encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    private boolean isConvertAnchors() {
        return convertAnchors;
    }

    private boolean isStripIds() {
        return stripIds;
    }

    private boolean isStripPositioning() {
        return stripPositioning;
    }

    private boolean isStripLanguage() {
        return stripLanguage;
    }

    private boolean isStripEventHandlers() {
        return stripEventHandlers;
    }

    public void setStripPositioning(boolean stripPositioning) {
        this.stripPositioning = stripPositioning;
    }

    public void setStripLanguage(boolean stripLanguage) {
        this.stripLanguage = stripLanguage;
    }

    public void setStripEventHandlers(boolean stripEventHandlers) {
        this.stripEventHandlers = stripEventHandlers;
    }

    public void setConvertAnchors(boolean convertAnchors) {
        this.convertAnchors = convertAnchors;
    }

    public void setStripIds(boolean stripIds) {
        this.stripIds = stripIds;
    }

    /**
     * Always the standard type, whatever the flags.
     */
    public short getType() {
        return TYPE_STANDARD;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setKeepStructure(boolean keepStructure) {
        this.keepStructure = keepStructure;
    }

    public void setKeepTextFormats(boolean keepTextFormats) {
        this.keepTextFormats = keepTextFormats;
    }

    public void setKeepParagraphFormats(boolean keepParagraphFormats) {
        this.keepParagraphFormats = keepParagraphFormats;
    }

    public void setKeepListFormats(boolean keepListFormats) {
        this.keepListFormats = keepListFormats;
    }

    public void setKeepTableFormats(boolean keepTableFormats) {
        this.keepTableFormats = keepTableFormats;
    }

    /**
     * The rules of getRules, with the mode of each kind of element set from the keep flags: the
     * formats of a kind that is kept are retained as the rules convert them, those of a kind that
     * is not kept are removed; with the structure kept, containers keep all their formats.
     */
    public FormatRuleList buildRules() {
        // Works on the same cached list that getRules returns, so the modes set here persist, and
        // each call overwrites the previous ones. For example, with keepTextFormats false both
        // inline types are set to MODE_REMOVE.
        FormatRuleList list = getRules();
        int text = keepTextFormats ? FormatRuleList.MODE_RETAIN : FormatRuleList.MODE_REMOVE;
        list.setMode(FormatRuleList.TYPE_INLINE, text);
        list.setMode(FormatRuleList.TYPE_INLINE_ELEMENT, text);
        int paragraph = keepParagraphFormats ? FormatRuleList.MODE_RETAIN : FormatRuleList.MODE_REMOVE;
        list.setMode(FormatRuleList.TYPE_PARAGRAPH, paragraph);
        list.setMode(FormatRuleList.TYPE_EMPTY_BLOCK, paragraph);
        int lists = keepListFormats ? FormatRuleList.MODE_RETAIN : FormatRuleList.MODE_REMOVE;
        list.setMode(FormatRuleList.TYPE_LIST, lists);
        list.setMode(FormatRuleList.TYPE_LIST_ITEM, lists);
        int tables = keepTableFormats ? FormatRuleList.MODE_RETAIN : FormatRuleList.MODE_REMOVE;
        list.setMode(FormatRuleList.TYPE_TABLE, tables);
        list.setMode(FormatRuleList.TYPE_TABLE_ROW, tables);
        list.setMode(FormatRuleList.TYPE_TABLE_CELL, tables);
        list.setMode(FormatRuleList.TYPE_TABLE_CAPTION, tables);
        // Containers are never set to remove: MODE_KEEP when keepStructure is set, MODE_RETAIN
        // otherwise.
        list.setMode(FormatRuleList.TYPE_CONTAINER, keepStructure ? FormatRuleList.MODE_KEEP : FormatRuleList.MODE_RETAIN);
        return list;
    }

    /**
     * Always MODE_NONE, whatever the flags.
     */
    public short getMode() {
        return MODE_NONE;
    }
}
