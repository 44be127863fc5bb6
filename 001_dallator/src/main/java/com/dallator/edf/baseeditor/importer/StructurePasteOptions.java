/*
 * Describes a paste filter configuration and turns its switches into a FormatRuleList. The keep
 * and convert setters record which kinds of pasted markup to handle. buildRules starts a list
 * whose default mode is MODE_REMOVE and always adds the base table, inline and image rules. It
 * then appends one group of rules for each enabled switch, in a fixed order. The
 * convertDiscrepancy value links three of those groups: it picks a b/i or strong/em conversion and
 * leaves out the plain keep rule for whichever pair is being converted away.
 */
package com.dallator.edf.baseeditor.importer;

import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.DefaultIterator;
import com.dallator.edf.format.FormatRule;
import com.dallator.edf.format.FormatRuleList;
import com.dallator.edf.format.LengthIterator;
import com.dallator.edf.format.NameFormatDescriptor;
import com.dallator.edf.format.StyleFormatDescriptor;

/**
 * Implements FormatConfig, so WordPasteFlavor.setFormatConfig can take an instance and install the
 * list returned by buildRules. Name and description are only carried for display and never
 * influence the rules.
 */
public class StructurePasteOptions implements FormatConfig {
    /**
     * Kinds of option set, given to the constructor. type has no setter, so an instance keeps the
     * kind it was created with; createStructureFilter uses TYPE_PHYSICAL.
     */
    public final static short TYPE_NONE = 0;
    public final static short TYPE_LOGICAL = 1;
    public final static short TYPE_PHYSICAL = 2;

    private String name;
    private String description;
    private short type;
    /**
     * buildRules returns this list whenever it is non-null, which is why each boolean setter
     * clears it when its flag actually changes.
     */
    private FormatRuleList cachedRules;
    private boolean keepClass;
    private boolean keepId;
    private boolean keepLang;
    private boolean keepKnownFormats;
    private boolean convertDeprecated;
    /**
     * Only 1 and 2 have meaning. Every other value, including the default 0, adds no conversion,
     * and both the b/i keep rules and the strong/em keep rules are added when their flags are set.
     */
    private short convertDiscrepancy;
    private boolean keepFormattedText;
    private boolean keepSemanticText;
    private boolean keepAnchorElements;



    public StructurePasteOptions(short type) {
        this(type, null);
    }

    /**
     * Copies every keep and convert flag from options through the setters. Name, description,
     * encoding and base URL are not copied, and the type comes from the argument, so a copy can
     * change kind. With null options all flags stay false and convertDiscrepancy stays 0.
     */
    public StructurePasteOptions(short type, StructurePasteOptions options) {
        this.type = type;
        if (options != null) {
            this.setKeepId(options.isKeepId());
            this.setKeepClass(options.isKeepClass());
            this.setKeepLang(options.isKeepLang());
            this.setKeepAnchorElements(options.isKeepAnchorElements());
            this.setKeepFormattedText(options.isKeepFormattedText());
            this.setKeepSemanticText(options.isKeepSemanticText());
            this.setKeepKnownFormats(options.isKeepKnownFormats());
            this.setConvertDeprecated(options.isConvertDeprecated());
            this.setConvertDiscrepancy(options.getConvertDiscrepancy());
        }
    }

    @Override
    public short getType() {
        return type;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public boolean isKeepClass() {
        return keepClass;
    }

    /**
     * Clears cachedRules only when the value really changes, so setting the same value again
     * leaves any existing list in place. The other boolean setters follow the same pattern.
     */
    public void setKeepClass(boolean keepClass) {
        if (keepClass != this.keepClass) {
            cachedRules = null;
            this.keepClass = keepClass;
        }
    }

    public boolean isKeepId() {
        return keepId;
    }

    public void setKeepId(boolean keepId) {
        if (keepId != this.keepId) {
            cachedRules = null;
            this.keepId = keepId;
        }
    }

    public boolean isKeepLang() {
        return keepLang;
    }

    public void setKeepLang(boolean keepLang) {
        if (keepLang != this.keepLang) {
            cachedRules = null;
            this.keepLang = keepLang;
        }
    }

    public boolean isKeepKnownFormats() {
        return keepKnownFormats;
    }

    public void setKeepKnownFormats(boolean keepKnownFormats) {
        if (keepKnownFormats != this.keepKnownFormats) {
            cachedRules = null;
            this.keepKnownFormats = keepKnownFormats;
        }
    }

    public boolean isConvertDeprecated() {
        return convertDeprecated;
    }

    public void setConvertDeprecated(boolean convertDeprecated) {
        if (convertDeprecated != this.convertDeprecated) {
            cachedRules = null;
            this.convertDeprecated = convertDeprecated;
        }
    }

    public short getConvertDiscrepancy() {
        return convertDiscrepancy;
    }

    public void setConvertDiscrepancy(short convertDiscrepancy) {
        this.convertDiscrepancy = convertDiscrepancy;
    }

    public boolean isKeepFormattedText() {
        return keepFormattedText;
    }

    public void setKeepFormattedText(boolean keepFormattedText) {
        if (keepFormattedText != this.keepFormattedText) {
            cachedRules = null;
            this.keepFormattedText = keepFormattedText;
        }
    }

    public boolean isKeepSemanticText() {
        return keepSemanticText;
    }

    public void setKeepSemanticText(boolean keepSemanticText) {
        if (keepSemanticText != this.keepSemanticText) {
            cachedRules = null;
            this.keepSemanticText = keepSemanticText;
        }
    }

    public boolean isKeepAnchorElements() {
        return keepAnchorElements;
    }

    public void setKeepAnchorElements(boolean keepAnchorElements) {
        if (keepAnchorElements != this.keepAnchorElements) {
            cachedRules = null;
            this.keepAnchorElements = keepAnchorElements;
        }
    }

    /**
     * Returns cachedRules when it is set; otherwise it assembles a new list in the order of the
     * checks below. Example: with keepClass and keepAnchorElements true and discrepancy 0, the
     * list holds the base rules, then the class rule, then the rules for a href, target and title.
     * The a name to id conversion appears only if keepId is also true.
     */
    @Override
    public FormatRuleList buildRules() {
        if (cachedRules != null) {
            return this.cachedRules;
        }
        FormatRuleList ruleList = new FormatRuleList();
        // The default mode is set before any group is added, and no group below changes it.
        ruleList.setDefaultMode(FormatRuleList.MODE_REMOVE);

        addBaseRules(ruleList);

        if (isKeepClass()) {
            addClassRules(ruleList);
        }

        if (isKeepId()) {
            addIdRules(ruleList);
        }

        if (isKeepLang()) {
            addLangRules(ruleList);
        }

        if (isKeepKnownFormats()) {
            addParagraphRules(ruleList);
        }

        if (isConvertDeprecated()) {
            addTextDecorationRules(ruleList);
        }

        // 1 converts strong/em to b/i, 2 converts b/i to strong/em
        switch (getConvertDiscrepancy()) {
            // Each conversion also depends on a second flag. Case 1 adds its rules only when
            // keepFormattedText is true, and case 2 only when keepSemanticText is true.
            case 1:
                addBoldItalicRules(ruleList);
                break;
            case 2:
                addStrongEmRules(ruleList);
                break;
            default:
                break;
        }

        if (isKeepFormattedText()) {
            addFormattedTextRules(ruleList);
        }

        if (isKeepSemanticText()) {
            addSemanticTextRules(ruleList);
        }

        if (isKeepAnchorElements()) {
            addAnchorRules(ruleList);
        }

        return ruleList;
    }

    /**
     * Rules that are always added.
     */
    private void addBaseRules(FormatRuleList ruleList) {
        ruleList.addTableCellRule(FormatRule.forAttributeAndName("td", "colspan"));
        ruleList.addTableCellRule(FormatRule.forAttributeAndName("th", "colspan"));
        ruleList.addTableCellRule(FormatRule.forAttributeAndName("td", "rowspan"));
        ruleList.addTableCellRule(FormatRule.forAttributeAndName("th", "rowspan"));
        ruleList.addInlineRule(FormatRule.forAttributeAndName("abbr", "title"));
        ruleList.addInlineRule(FormatRule.forAttributeAndName("acronym", "title"));
        ruleList.addInlineRule(FormatRule.forAttributeAndName("q", "cite"));
        ruleList.addInlineElementRule(FormatRule.forAttributeAndName("img", "src"));
        ruleList.addInlineElementRule(FormatRule.forAttributeAndName("img", "alt"));
        ruleList.addInlineElementRule(FormatRule.forAttributeAndName("object", "data"));
        ruleList.addInlineElementRule(FormatRule.forAttributeAndName("object", "type"));
        ruleList.addInlineElementRule(FormatRule.forAttributeAndName("object", "codebase"));
    }

    private void addClassRules(FormatRuleList ruleList) {
        ruleList.addRule(FormatRule.forAttribute("class"));
    }

    private void addIdRules(FormatRuleList ruleList) {
        ruleList.addRule(FormatRule.forAttribute("id"));
    }

    private void addLangRules(FormatRuleList ruleList) {
        ruleList.addRule(FormatRule.forAttribute("lang"));
    }

    /**
     * Rules for known block formats: paragraphs, headings, divisions, lists,
     * tables, horizontal rules, images and objects.
     */
    private void addParagraphRules(FormatRuleList ruleList) {
        String[] paragraphTags = {"p", "h1", "h2", "h3", "h4", "h5", "h6"};

        // Each of the seven tags gets four rules: the tag itself, its align attribute, its
        // text-align style carried into align, and its margin-left style. That makes 28 rules in
        // all.
        for (int i = 0; i < paragraphTags.length; i++) {
            ruleList.addParagraphRule(FormatRule.forName(paragraphTags[i]));
            // convert align attribute
            ruleList.addParagraphRule(FormatRule.forAttributeAndName(paragraphTags[i], "align"));
            // map style text-align to align attribute
            ruleList.addParagraphRule(new FormatRule(new StyleFormatDescriptor(paragraphTags[i], "text-align"), new DefaultIterator(new AttributeFormatDescriptor(paragraphTags[i], "align"))));
            ruleList.addParagraphRule(FormatRule.forStyleAndName(paragraphTags[i], "margin-left"));
        }

        ruleList.addContainerRule(FormatRule.forName("div"));
        ruleList.addContainerRule(FormatRule.forStyleAndName("div", "margin"));
        ruleList.addContainerRule(FormatRule.forStyleAndName("div", "padding"));
        // Only the float values left and right are listed for div.
        ruleList.addContainerRule(FormatRule.forStyleAndName("div", "float", new String[]{"left", "right"}, false));

        ruleList.addListRule(FormatRule.forAttributeAndName("ol", "start"));

        ruleList.addListRule(FormatRule.forStyleAndName("ol", "list-style-type"));
        ruleList.addListRule(FormatRule.forStyleAndName("ul", "list-style-type"));

        // The HTML and CSS arrays are paired by index, so they must keep the same length and
        // order; for example, n = 3 maps type i to lower-roman. The loop runs over the CSS array,
        // so a shorter HTML array would throw ArrayIndexOutOfBoundsException.
        String[] olTypesHtml = new String[]{"1", "a", "A", "i", "I"};
        String[] olTypesCss = new String[]{"decimal", "lower-latin", "upper-latin", "lower-roman", "upper-roman"};

        AttributeFormatDescriptor olTypeAttribute = new AttributeFormatDescriptor("ol", "type", olTypesHtml);
        // The target style descriptor also lists the allowed CSS values, the same array the
        // mapping writes into.
        DefaultIterator olTypePolicy = new DefaultIterator(new StyleFormatDescriptor("ol", "list-style-type", olTypesCss));
        for (int n = 0; n < olTypesCss.length; n++) {
            olTypePolicy.putMapping(olTypesHtml[n], olTypesCss[n]);
        }
        ruleList.addListRule(new FormatRule(olTypeAttribute, olTypePolicy));

        String[] ulTypesHtml = new String[]{"disc", "square", "circle"};
        // ul markers have the same names in both notations, so each value maps to itself, for
        // example disc to disc.
        String[] ulTypesCss = new String[]{"disc", "square", "circle"};

        AttributeFormatDescriptor ulTypeAttribute = new AttributeFormatDescriptor("ul", "type", ulTypesHtml);
        DefaultIterator ulTypePolicy = new DefaultIterator(new StyleFormatDescriptor("ul", "list-style-type", ulTypesCss));
        for (int n = 0; n < ulTypesCss.length; n++) {
            ulTypePolicy.putMapping(ulTypesHtml[n], ulTypesCss[n]);
        }
        ruleList.addListRule(new FormatRule(ulTypeAttribute, ulTypePolicy));

        ruleList.addListItemRule(FormatRule.forAttributeAndName("li", "value"));

        ruleList.addListItemRule(FormatRule.forStyleAndName("li", "list-style-type"));

        // li accepts both ordered and unordered marker types: the five ol entries followed by the
        // three ul entries, giving eight pairs mapped by index as above.
        String[] liTypesHtml = new String[]{"1", "a", "A", "i", "I", "disc", "square", "circle"};
        String[] liTypesCss = new String[]{"decimal", "lower-latin", "upper-latin", "lower-roman", "upper-roman", "disc", "square", "circle"};

        AttributeFormatDescriptor liTypeAttribute = new AttributeFormatDescriptor("li", "type", liTypesHtml);
        DefaultIterator liTypePolicy = new DefaultIterator(new StyleFormatDescriptor("li", "list-style-type", liTypesCss));
        for (int n = 0; n < liTypesCss.length; n++) {
            liTypePolicy.putMapping(liTypesHtml[n], liTypesCss[n]);
        }
        ruleList.addListItemRule(new FormatRule(liTypeAttribute, liTypePolicy));

        ruleList.addTableRule(FormatRule.forAttributeAndName("table", "align"));
        ruleList.addTableRule(FormatRule.forAttributeAndName("table", "border"));
        ruleList.addTableRule(FormatRule.forAttributeAndName("table", "width"));
        ruleList.addTableRule(FormatRule.forAttributeAndName("table", "cellpadding"));
        ruleList.addTableRule(FormatRule.forAttributeAndName("table", "cellspacing"));

        ruleList.addTableRule(FormatRule.forStyleAndName("table", "width"));

        ruleList.addTableRule(FormatRule.forStyleAndName("table", "margin-left"));
        ruleList.addTableRule(FormatRule.forStyleAndName("table", "margin-right"));
        ruleList.addTableRule(FormatRule.forStyleAndName("table", "background-color"));
        ruleList.addTableRule(FormatRule.forStyleAndName("table", "border-color"));
        ruleList.addTableRule(FormatRule.forStyleAndName("table", "vertical-align"));

        // The presentational attributes bgcolor and valign are carried into background-color and
        // vertical-align styles through a DefaultIterator that targets the style descriptor.
        ruleList.addTableRule(new FormatRule(new AttributeFormatDescriptor("table", "bgcolor"), new DefaultIterator(new StyleFormatDescriptor("table", "background-color"))));
        ruleList.addTableRule(new FormatRule(new AttributeFormatDescriptor("table", "valign"), new DefaultIterator(new StyleFormatDescriptor("table", "vertical-align"))));

        ruleList.addTableRowRule(FormatRule.forStyleAndName("tr", "text-align"));
        ruleList.addTableRowRule(FormatRule.forStyleAndName("tr", "vertical-align"));
        ruleList.addTableRowRule(FormatRule.forStyleAndName("tr", "background-color"));

        // Rows get the same treatment: align, valign and bgcolor are mapped onto text-align,
        // vertical-align and background-color.
        ruleList.addTableRowRule(new FormatRule(new AttributeFormatDescriptor("tr", "align"), new DefaultIterator(new StyleFormatDescriptor("tr", "text-align"))));
        ruleList.addTableRowRule(new FormatRule(new AttributeFormatDescriptor("tr", "valign"), new DefaultIterator(new StyleFormatDescriptor("tr", "vertical-align"))));
        ruleList.addTableRowRule(new FormatRule(new AttributeFormatDescriptor("tr", "bgcolor"), new DefaultIterator(new StyleFormatDescriptor("tr", "background-color"))));

        String[] tdTags = {"td", "th"};

        // Each array serves as both the allowed attribute values and the allowed style values, and
        // is mapped to itself; for example, align center becomes text-align center.
        String[] tdAlignHtml = {"left", "center", "right", "justify"};
        String[] tdvAlignHtml = {"top", "middle", "bottom", "baseline"};

        // The body runs once for td and once for th and adds 10 cell rules per tag, 20 in all.
        for (int i = 0; i < tdTags.length; i++) {
            String nodeName = tdTags[i];
            ruleList.addTableCellRule(FormatRule.forStyleAndName(nodeName, "width"));
            ruleList.addTableCellRule(FormatRule.forStyleAndName(nodeName, "height"));
            ruleList.addTableCellRule(FormatRule.forStyleAndName(nodeName, "text-align"));
            ruleList.addTableCellRule(FormatRule.forStyleAndName(nodeName, "vertical-align"));
            ruleList.addTableCellRule(FormatRule.forStyleAndName(nodeName, "background-color"));
            ruleList.addTableCellRule(new FormatRule(new AttributeFormatDescriptor(nodeName, "bgcolor"), new DefaultIterator(new StyleFormatDescriptor(nodeName, "background-color"))));

            // The width and height descriptors carry no element name, unlike the other style
            // descriptors here. Each rule gets its own LengthIterator instance.
            LengthIterator cellWidthPolicy = new LengthIterator(new StyleFormatDescriptor("width"));
            ruleList.addTableCellRule(new FormatRule(new AttributeFormatDescriptor(nodeName, "width"), cellWidthPolicy));
            LengthIterator cellHeightPolicy = new LengthIterator(new StyleFormatDescriptor("height"));
            ruleList.addTableCellRule(new FormatRule(new AttributeFormatDescriptor(nodeName, "height"), cellHeightPolicy));

            AttributeFormatDescriptor alignAttribute = new AttributeFormatDescriptor(nodeName, "align", tdAlignHtml);
            DefaultIterator alignPolicy = new DefaultIterator(new StyleFormatDescriptor(nodeName, "text-align", tdAlignHtml));
            for (int n = 0; n < tdAlignHtml.length; n++) {
                alignPolicy.putMapping(tdAlignHtml[n], tdAlignHtml[n]);
            }
            ruleList.addTableCellRule(new FormatRule(alignAttribute, alignPolicy));

            AttributeFormatDescriptor valignAttribute = new AttributeFormatDescriptor(nodeName, "valign", tdvAlignHtml);
            DefaultIterator valignPolicy = new DefaultIterator(new StyleFormatDescriptor(nodeName, "vertical-align", tdvAlignHtml));
            for (int n = 0; n < tdvAlignHtml.length; n++) {
                valignPolicy.putMapping(tdvAlignHtml[n], tdvAlignHtml[n]);
            }
            ruleList.addTableCellRule(new FormatRule(valignAttribute, valignPolicy));
        }

        ruleList.addEmptyBlockRule(FormatRule.forStyleAndName("hr", "width"));
        ruleList.addEmptyBlockRule(FormatRule.forStyleAndName("hr", "height"));

        LengthIterator hrWidthPolicy = new LengthIterator(new StyleFormatDescriptor("width"));
        ruleList.addEmptyBlockRule(new FormatRule(new AttributeFormatDescriptor("hr", "width"), hrWidthPolicy));
        LengthIterator hrHeightPolicy = new LengthIterator(new StyleFormatDescriptor("height"));
        // The hr size attribute is carried into the height style; there is no size style property.
        ruleList.addEmptyBlockRule(new FormatRule(new AttributeFormatDescriptor("hr", "size"), hrHeightPolicy));

        // img width and height are added twice: once as plain attribute rules and once as
        // attribute-to-style rules through LengthIterator.
        ruleList.addInlineElementRule(FormatRule.forAttributeAndName("img", "width"));
        ruleList.addInlineElementRule(FormatRule.forAttributeAndName("img", "height"));
        LengthIterator imgWidthPolicy = new LengthIterator(new StyleFormatDescriptor("width"));
        ruleList.addInlineElementRule(new FormatRule(new AttributeFormatDescriptor("img", "width"), imgWidthPolicy));
        LengthIterator imgHeightPolicy = new LengthIterator(new StyleFormatDescriptor("height"));
        ruleList.addInlineElementRule(new FormatRule(new AttributeFormatDescriptor("img", "height"), imgHeightPolicy));

        ruleList.addInlineElementRule(FormatRule.forAttributeAndName("object", "width"));
        ruleList.addInlineElementRule(FormatRule.forAttributeAndName("object", "height"));
        ruleList.addInlineElementRule(FormatRule.forStyleAndName("object", "width"));
        ruleList.addInlineElementRule(FormatRule.forStyleAndName("object", "height"));
        // object align accepts only the five listed values.
        ruleList.addInlineElementRule(FormatRule.forAttributeAndName("object", "align", new String[]{"top", "middle", "bottom", "left", "right"}));
    }

    /**
     * Runs when convertDeprecated is true. u is turned into a span with text-decoration underline,
     * and s and strike, given as one space-separated name, into a span with line-through.
     */
    private void addTextDecorationRules(FormatRuleList ruleList) {
        ruleList.addInlineRule(new FormatRule(new NameFormatDescriptor("u"), new DefaultIterator(new StyleFormatDescriptor("span", "text-decoration", new String[]{"underline"}, true).getFormat("underline"))));
        ruleList.addInlineRule(new FormatRule(new NameFormatDescriptor("s strike"), new DefaultIterator(new StyleFormatDescriptor("span", "text-decoration", new String[]{"line-through"}, true).getFormat("line-through"))));
    }

    /**
     * Called for convertDiscrepancy 2. The b to strong and i to em rules are added only when
     * keepSemanticText is also true; otherwise this method adds nothing.
     */
    private void addStrongEmRules(FormatRuleList ruleList) {
        if (this.isKeepSemanticText()) {
            ruleList.addInlineRule(FormatRule.forName(new String[]{"b"}, "strong"));
            ruleList.addInlineRule(FormatRule.forName(new String[]{"i"}, "em"));
        }
    }

    /**
     * Called for convertDiscrepancy 1. The strong to b and em to i rules are added only when
     * keepFormattedText is also true.
     */
    private void addBoldItalicRules(FormatRuleList ruleList) {
        if (this.isKeepFormattedText()) {
            ruleList.addInlineRule(FormatRule.forName(new String[]{"strong"}, "b"));
            ruleList.addInlineRule(FormatRule.forName(new String[]{"em"}, "i"));
        }
    }

    /**
     * Formatted text: b, i, sup, sub and span with font-family, font-size,
     * color, background-color and text-decoration.
     */
    private void addFormattedTextRules(FormatRuleList ruleList) {
        // With discrepancy 2 the plain b and i rules are left out, so b and i are covered only by
        // the conversion rules from addStrongEmRules, if those were added.
        if (convertDiscrepancy != 2) {
            ruleList.addInlineRule(FormatRule.forName("b"));
            ruleList.addInlineRule(FormatRule.forName("i"));
        }
        ruleList.addInlineRule(FormatRule.forName("sup sub"));
        ruleList.addInlineRule(FormatRule.forStyleAndName("span", "font-family"));
        ruleList.addInlineRule(FormatRule.forStyleAndName("span", "font-size"));
        ruleList.addInlineRule(FormatRule.forStyleAndName("span", "color"));
        ruleList.addInlineRule(FormatRule.forStyleAndName("span", "background-color"));
        ruleList.addInlineRule(FormatRule.forStyleAndName("span", "text-decoration", new String[]{"underline"}, true));
        ruleList.addInlineRule(FormatRule.forStyleAndName("span", "text-decoration", new String[]{"line-through"}, true));
    }

    /**
     * Semantic text: strong, em, abbr, acronym, cite, code, dfn, kbd, samp,
     * var and q.
     */
    private void addSemanticTextRules(FormatRuleList ruleList) {
        // With discrepancy 1, strong and em get no keep rule here. Example: createStructureFilter
        // sets discrepancy 1, keepFormattedText false and keepSemanticText true.
        // addBoldItalicRules then adds nothing and this method skips strong and em, so the
        // finished list holds no rule naming strong or em.
        if (convertDiscrepancy != 1) {
            ruleList.addInlineRule(FormatRule.forName("strong"));
            ruleList.addInlineRule(FormatRule.forName("em"));
        }
        ruleList.addInlineRule(FormatRule.forName("abbr"));
        ruleList.addInlineRule(FormatRule.forName("acronym"));
        ruleList.addInlineRule(FormatRule.forName("cite"));
        ruleList.addInlineRule(FormatRule.forName("code"));
        ruleList.addInlineRule(FormatRule.forName("dfn"));
        ruleList.addInlineRule(FormatRule.forName("kbd"));
        ruleList.addInlineRule(FormatRule.forName("samp"));
        ruleList.addInlineRule(FormatRule.forName("var"));
        ruleList.addInlineRule(FormatRule.forName("q"));
    }

    /**
     * href, target and title are always added for a. When keepId is also true, a name is converted
     * into an id attribute on the same element.
     */
    private void addAnchorRules(FormatRuleList ruleList) {
        ruleList.addInlineRule(FormatRule.forAttributeAndName("a", "href"));
        ruleList.addInlineRule(FormatRule.forAttributeAndName("a", "target"));
        ruleList.addInlineRule(FormatRule.forAttributeAndName("a", "title"));
        if (isKeepId()) {
            ruleList.addInlineRule(new FormatRule(new AttributeFormatDescriptor("a", "name"), new DefaultIterator(new AttributeFormatDescriptor("a", "id"))));
        }
    }

    /**
     * Carried for callers only; buildRules and toString never read them.
     */
    private String encoding;
    private String baseUrl;

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * MODE_NONE, as for the other paste filter configurations: the rules carry the modes.
     */
    public short getMode() {
        return MODE_NONE;
    }

    /**
     * The rules of the options (see buildRules).
     */
    public FormatRuleList getRules() {
        return buildRules();
    }

    @Override
    public String toString() {
        // A null name is appended as the text null. The labels for formatted and semantic text
        // carry an Elements suffix that the field names lack.
        StringBuilder buf = new StringBuilder();
        buf.append(name);
        buf.append(" [keepId:").append(keepId).append("]");
        buf.append("[keepClass:").append(keepClass).append("]");
        buf.append("[keepLang:").append(keepLang).append("]");
        buf.append("[keepAnchorElements:").append(keepAnchorElements).append("]");
        buf.append("[keepFormattedTextElements:").append(keepFormattedText).append("]");
        buf.append("[keepSemanticTextElements:").append(keepSemanticText).append("]");
        buf.append("[keepKnownFormats:").append(keepKnownFormats).append("]");
        buf.append("[convertDeprecated:").append(convertDeprecated).append("]");
        buf.append("[convertDiscrepancy:").append(convertDiscrepancy).append("]");
        return buf.toString();
    }
}
