package com.dallator.edf.baseeditor.modules;

import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSMarginOrDeclarationImpl;
import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.css.dom.CSSPageRuleImpl;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.Property;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.baseeditor.CaretContentUtils;
import com.dallator.edf.baseeditor.stylesheets.EmbeddedStyleAddition;
import com.dallator.edf.baseeditor.stylesheets.StyleSheetManager;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.StringToolkit;
import com.dallator.util.css.CSSToolkit;

import java.util.Iterator;

import org.json.JSONObject;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * Reads and writes the page layout (the <code>@page</code> rules) of the document as JSON.
 */
public class PageLayoutEditor {
    // Page Rule property priority
    private static final String IMPORTANT_PRIORITY = "important";

    // Page Rule ro-id values for XHTML page properties
    public static final String LEFT_PAGE_PROPERTIES = "left-page-properties";
    public static final String RIGHT_PAGE_PROPERTIES = "right-page-properties";
    public static final String FIRST_PAGE_PROPERTIES = "first-page-properties";
    public static final String DEFAULT_PAGE_PROPERTIES = "default-page-properties";

    public static final int PAGE_KIND_DEFAULT = 0;
    public static final int PAGE_KIND_MIRROR = 1;
    public static final int PAGE_KIND_FIRST = 2;
    public static final int PAGE_KIND_LEFT = 3;
    public static final int PAGE_KIND_RIGHT = 4;

    // Page Rule ro-id values for page header/footer properties
    public static final String LEFT_PAGE_HF_PROPERTIES = "left-page-hf-properties";
    public static final String RIGHT_PAGE_HF_PROPERTIES = "right-page-hf-properties";
    public static final String FIRST_PAGE_HF_PROPERTIES = "first-page-hf-properties";
    public static final String DEFAULT_PAGE_HF_PROPERTIES = "default-page-hf-properties";

    private static final String XHTML_CONTENT_KEY = "xhtml-content";

    private static final String NULL_VALUE = "null";

    private static final String CONTENT_PROPERTY = "content";
    private static final String MIRROR_PROPERTY = "mirror";

    // Size Property
    private static final String HEIGHT_PROPERTY = "height";
    private static final String WIDTH_PROPERTY = "width";
    private static final String PAGE_SIZE_UNIT_PROPERTY = "page-size-unit";

    private static final String SIZE_PROPERTY = "size";

    // Margin Properties
    private static final String MARGIN_BOTTOM_UNIT_PROPERTY = "margin-bottom-unit";
    private static final String MARGIN_BOTTOM_PROPERTY = "margin-bottom";
    private static final String MARGIN_TOP_UNIT_PROPERTY = "margin-top-unit";
    private static final String MARGIN_TOP_PROPERTY = "margin-top";
    private static final String MARGIN_RIGHT_UNIT_PROPERTY = "margin-right-unit";
    public static final String MARGIN_RIGHT_PROPERTY = "margin-right";
    private static final String MARGIN_LEFT_UNIT_PROPERTY = "margin-left-unit";
    public static final String MARGIN_LEFT_PROPERTY = "margin-left";

    private XMLEditorKit editorKit;
    private StyleSheetManager styleSource;

    public PageLayoutEditor(XMLEditorKit editorKit, StyleSheetManager styleSource) {
        this.editorKit = editorKit;
        this.styleSource = styleSource;
    }

    /**
     * @return True if there exist a @page:left or @page:right rule in the
     *         document, false otherwise.
     */
    public boolean hasLeftOrRightPage() {
        // This is true when either a left or a right page rule exists. exportJson uses it as the
        // mirror flag.
        if (findPageRule(LEFT_PAGE_PROPERTIES) == null &&
                findPageRule(RIGHT_PAGE_PROPERTIES) == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return True if a @page:first rule exists, false otherwise.
     */
    public boolean hasFirstPage() {
        if (findPageRule(FIRST_PAGE_PROPERTIES) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies <code>pageProperties</code> to the document.<br>
     * Pattern of the application:<br>
     * For each page rule type {default, first, ...} determine if there exists
     * a corresponding rule in the document or not.<br>
     * If the rule exists apply the corresponding properties (from <code>pageProperties</code>)<br>
     * to the rule identified by ro-id.<br>
     * If the rule doesn't exist and properties are present create it and apply the
     * properties.<br>
     * If the rule doesn't exist and properties are absent don't do anything.<br>
     * For margin content rule the:the values may be 'null' indicating that the margin should be removed.<br>
     */
    public void applyPageProperties(JSONObject pageProperties) {

        // All changes are made inside one edit operation instead of one operation per property.
        PageSettingsEdit edit = new PageSettingsEdit(pageProperties);
        edit.setEditorKit(editorKit);
        edit.perform();
    }

    /**
     * Extracts document's page layout properties.
     * Pattern of the extraction:<br>
     * If there exist <code>@page:left</code> or <code>@page:right</code> rules
     * the left and right margins are taken from the left page rule, else from the default rule.
     * Top and bottom margins and the size are taken from the default rule.<br>
     * First page rule layout properties is also extracted if it exist in the document.<br>
     * The JSON "format":
     *   <pre>
     * {default-page-properties:{margin-left, margin-left-unit, ..., width, height, page-size-unit},
     *  mirror:true|false, first-page-properties:{...}, default-page-hf-properties:{...}, ...
     * }
     *   </pre>
     *
     * @return String repreeentation of the JSON object with the page properties.
     */
    public String exportJson() {

        JSONObject result = new JSONObject();

        // find default rule
        boolean mirror = hasLeftOrRightPage(); // page is mirrored only if it has
        // left or right pages

        // add default rule properties
        {
            CSSPageRuleImpl defaultRule;
            defaultRule = findPageRule(DEFAULT_PAGE_PROPERTIES);

            if (defaultRule != null) {
                JSONObject pageObject = new JSONObject();

                // In mirror mode, the left and right margins are read from the left page rule
                // only. The right page rule is assumed to hold the same values swapped, as
                // setPageProperty writes them.
                if (mirror) {
                    // left/right margins are taken from the left page
                    CSSPageRuleImpl pageRule = findPageRule(LEFT_PAGE_PROPERTIES);

                    // left margin
                    Property p;
                    p = findPropertyInRule(MARGIN_LEFT_PROPERTY, pageRule);
                    String number = getValueNumber(p);
                    String unit = getValueUnit(p);
                    pageObject.put(MARGIN_LEFT_PROPERTY, number);
                    pageObject.put(MARGIN_LEFT_UNIT_PROPERTY, unit);

                    // right margin
                    p = findPropertyInRule(MARGIN_RIGHT_PROPERTY, pageRule);
                    number = getValueNumber(p);
                    unit = getValueUnit(p);
                    pageObject.put(MARGIN_RIGHT_PROPERTY, number);
                    pageObject.put(MARGIN_RIGHT_UNIT_PROPERTY, unit);
                } else {
                    // left margin
                    Property p;
                    p = findPropertyInRule(MARGIN_LEFT_PROPERTY, defaultRule);
                    String number = getValueNumber(p);
                    String unit = getValueUnit(p);
                    pageObject.put(MARGIN_LEFT_PROPERTY, number);
                    pageObject.put(MARGIN_LEFT_UNIT_PROPERTY, unit);

                    // right margin
                    p = findPropertyInRule(MARGIN_RIGHT_PROPERTY, defaultRule);
                    number = getValueNumber(p);
                    unit = getValueUnit(p);
                    pageObject.put(MARGIN_RIGHT_PROPERTY, number);
                    pageObject.put(MARGIN_RIGHT_UNIT_PROPERTY, unit);
                }

                // top margin
                Property p;
                p = findPropertyInRule(MARGIN_TOP_PROPERTY, defaultRule);
                String number = getValueNumber(p);
                String unit = getValueUnit(p);
                pageObject.put(MARGIN_TOP_PROPERTY, number);
                pageObject.put(MARGIN_TOP_UNIT_PROPERTY, unit);

                // bottom margin
                p = findPropertyInRule(MARGIN_BOTTOM_PROPERTY, defaultRule);
                number = getValueNumber(p);
                unit = getValueUnit(p);
                pageObject.put(MARGIN_BOTTOM_PROPERTY, number);
                pageObject.put(MARGIN_BOTTOM_UNIT_PROPERTY, unit);

                // page size
                Property pageSize = findPropertyInRule(SIZE_PROPERTY, defaultRule);
                if (pageSize != null) {
                    CSSValueImpl cssValue = pageSize.getValue();
                    // A size with fewer than two values, such as a single keyword, adds no width
                    // or height. Width and height then stay absent from the JSON.
                    if (cssValue != null && cssValue.getLength() > 1) {
                        // add height and width parameter, we expect 2 values for width and height
                        CSSValueImpl width = (CSSValueImpl) cssValue.item(0);
                        String widthNumber = formatNumber(width);
                        // The page size has a single unit key, taken from the width. The height
                        // number is written without its own unit.
                        String pageSizeUnit = getUnit(width);

                        pageObject.put(WIDTH_PROPERTY, widthNumber);
                        pageObject.put(PAGE_SIZE_UNIT_PROPERTY, pageSizeUnit);

                        String heightNumber = formatNumber((CSSValueImpl) cssValue.item(1));
                        String headerUnit = getUnit(width);

                        pageObject.put(HEIGHT_PROPERTY, heightNumber);
                    }
                }

                // add the default page to result
                result.put(DEFAULT_PAGE_PROPERTIES, pageObject);
            }
        }
        // add mirror property
        result.put(MIRROR_PROPERTY, String.valueOf(mirror));

        // add the first page properties, if they exist
        {
            CSSPageRuleImpl firstPageRule = findPageRule(FIRST_PAGE_PROPERTIES);
            if (firstPageRule != null) {
                JSONObject firstPageRuleObject = new JSONObject();

                // add left margin
                Property p;
                p = findPropertyInRule(MARGIN_LEFT_PROPERTY, firstPageRule);
                String number = getValueNumber(p);
                String unit = getValueUnit(p);
                firstPageRuleObject.put(MARGIN_LEFT_PROPERTY, number);
                firstPageRuleObject.put(MARGIN_LEFT_UNIT_PROPERTY, unit);

                // add right margin
                p = findPropertyInRule(MARGIN_RIGHT_PROPERTY, firstPageRule);
                number = getValueNumber(p);
                unit = getValueUnit(p);
                firstPageRuleObject.put(MARGIN_RIGHT_PROPERTY, number);
                firstPageRuleObject.put(MARGIN_RIGHT_UNIT_PROPERTY, unit);

                // add top margin
                p = findPropertyInRule(MARGIN_TOP_PROPERTY, firstPageRule);
                number = getValueNumber(p);
                unit = getValueUnit(p);
                firstPageRuleObject.put(MARGIN_TOP_PROPERTY, number);
                firstPageRuleObject.put(MARGIN_TOP_UNIT_PROPERTY, unit);

                // add bottom margin
                p = findPropertyInRule(MARGIN_BOTTOM_PROPERTY, firstPageRule);
                number = getValueNumber(p);
                unit = getValueUnit(p);
                firstPageRuleObject.put(MARGIN_BOTTOM_PROPERTY, number);
                firstPageRuleObject.put(MARGIN_BOTTOM_UNIT_PROPERTY, unit);

                // page size
                Property pageSize = findPropertyInRule(SIZE_PROPERTY, firstPageRule);
                if (pageSize != null) {
                    CSSValueImpl cssValue = pageSize.getValue();
                    if (cssValue != null && cssValue.getLength() > 1) {
                        // add height and width parameter, we expect 2 values for width and height
                        CSSValueImpl width = (CSSValueImpl) cssValue.item(0);
                        String widthNumber = formatNumber(width);
                        String pageSizeUnit = getUnit(width);

                        firstPageRuleObject.put(WIDTH_PROPERTY, widthNumber);
                        firstPageRuleObject.put(PAGE_SIZE_UNIT_PROPERTY, pageSizeUnit);

                        String heightNumber = formatNumber((CSSValueImpl) cssValue.item(1));
                        String headerUnit = getUnit(width);

                        firstPageRuleObject.put(HEIGHT_PROPERTY, heightNumber);
                    }
                }

                // add the first page to result
                result.put(FIRST_PAGE_PROPERTIES, firstPageRuleObject);
            }
        }

        {
            JSONObject hfSettings = extractHeaderFooter(DEFAULT_PAGE_HF_PROPERTIES);
            if (hfSettings != null) {
                result.put(DEFAULT_PAGE_HF_PROPERTIES, hfSettings);
            }
        }

        {
            JSONObject hfSettings = extractHeaderFooter(FIRST_PAGE_HF_PROPERTIES);
            if (hfSettings != null) {
                result.put(FIRST_PAGE_HF_PROPERTIES, hfSettings);
            }
        }

        {
            JSONObject hfSettings = extractHeaderFooter(LEFT_PAGE_HF_PROPERTIES);
            if (hfSettings != null) {
                result.put(LEFT_PAGE_HF_PROPERTIES, hfSettings);
            }
        }

        {
            JSONObject hfSettings = extractHeaderFooter(RIGHT_PAGE_HF_PROPERTIES);
            if (hfSettings != null) {
                result.put(RIGHT_PAGE_HF_PROPERTIES, hfSettings);
            }
        }


        return result.toString();
    }


    /**
     * Applies page header footer properties from <code>hfProperties</code> to document.
     * <p/>
     * <code>
     * "left-page-hf-properties":
     * {
     * "header-odd":
     * {
     * "xhtml-content": "<p>hello</p><p>hallo</p>"
     * }
     * "header-even": null;
     * "footer-odd": null;
     * "footer-even":
     * {
     * "xhtml-content": "<p><b>hallo</b></p>"
     * }
     * }
     * </code>
     */
    private void applyHeaderFooter(JSONObject hfProperties) {
        HeaderFooterEdit edit = new HeaderFooterEdit(hfProperties);
        edit.setEditorKit(editorKit);
        edit.performEditOperation();
    }

    /**
     * Determines the header/footer rule key for the <code>pageType</code> value.
     * The key is not used further.
     */
    private void resolveHeaderFooterKey(int pageType, String keyName) {
        String pageKey = null;
        if (pageType == PageLayoutEditor.PAGE_KIND_FIRST) {
            pageKey = PageLayoutEditor.FIRST_PAGE_HF_PROPERTIES;
        } else if (pageType == PageLayoutEditor.PAGE_KIND_LEFT) {
            pageKey = PageLayoutEditor.LEFT_PAGE_HF_PROPERTIES;
        } else if (pageType == PageLayoutEditor.PAGE_KIND_RIGHT) {
            pageKey = PageLayoutEditor.RIGHT_PAGE_HF_PROPERTIES;
        } else if (pageType == PageLayoutEditor.PAGE_KIND_DEFAULT) {
            pageKey = PageLayoutEditor.DEFAULT_PAGE_HF_PROPERTIES;
        }
    }

    /**
     * Adds a <code>content</code> property with <code>xhtml</code> function
     * value in a rule type specified by <code>pageType</code> value under
     * margin identified by <code>marginName</code>.
     * <p/>
     * <code>
     * "left-page-hf-properties":
     * {
     * "header-odd":
     * {
     * "xhtml-content": "<p>hello</p><p>hallo</p>"
     * }
     * "header-even": null;
     * "footer-odd": null;
     * "footer-even":
     * {
     * "xhtml-content": "<p><b>hallo</b></p>"
     * }
     * }
     * </code>
     * Pattern of the addition of the property. The rules of the same pageType are
     * obtained or created.<br>
     * Inside the rule the margin rule specified by the marginName is returned or crated.<br>
     */
    private void addXhtmlContent(String xhtml, int pageType, String marginName) {
        // Double quotes are escaped so the markup fits inside a CSS string literal. For example,
        // <p class="a"> becomes xhtml("<p class=\"a\">").
        String escaped = xhtml.replace("\"", "\\\"");
        String result = "xhtml(\"" + escaped + "\")";
        Property contentProperty = new Property(CONTENT_PROPERTY, result);

        // get the correct rule
        String pageKey = null;
        if (pageType == PageLayoutEditor.PAGE_KIND_FIRST) {
            pageKey = PageLayoutEditor.FIRST_PAGE_HF_PROPERTIES;
        } else if (pageType == PageLayoutEditor.PAGE_KIND_LEFT) {
            pageKey = PageLayoutEditor.LEFT_PAGE_HF_PROPERTIES;
        } else if (pageType == PageLayoutEditor.PAGE_KIND_RIGHT) {
            pageKey = PageLayoutEditor.RIGHT_PAGE_HF_PROPERTIES;
        } else if (pageType == PageLayoutEditor.PAGE_KIND_DEFAULT) {
            pageKey = PageLayoutEditor.DEFAULT_PAGE_HF_PROPERTIES;
        }

        // Content is added only when the page type maps to a known key and a margin name is given.
        // Otherwise the call does nothing.
        if (!StringToolkit.isEmpty(pageKey) && !StringToolkit.isEmpty(marginName)) {
            CSSPageRuleImpl pageRule = getOrCreatePageRule(pageKey, pageType);

            CSSMarginRuleImpl marginRule = getOrCreateMarginRule(pageRule, marginName);

            // add content property
            setPropertyInRule(contentProperty, marginRule);
        }
    }

    /**
     * Traverses the <code>hfSettings</code> and deletes or adds new xhtml content from these.
     * The content is added to the margin rule of the named rule.
     */
    private void applyHeaderFooterProperties(JSONObject hfSettings, String ruleKey) {

        if (hfSettings == null) {
            return;
        }

        // Unknown rule keys fall back to the default page kind, so their content goes to the
        // default header/footer rule.
        int pageKind = PAGE_KIND_DEFAULT;

        if (ruleKey.equals(FIRST_PAGE_HF_PROPERTIES)) {
            pageKind = PageLayoutEditor.PAGE_KIND_FIRST;
        } else if (ruleKey.equals(LEFT_PAGE_HF_PROPERTIES)) {
            pageKind = PageLayoutEditor.PAGE_KIND_LEFT;
        } else if (ruleKey.equals(RIGHT_PAGE_HF_PROPERTIES)) {
            pageKind = PageLayoutEditor.PAGE_KIND_RIGHT;
        }

        Iterator keys = hfSettings.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            JSONObject hfObject = hfSettings.optJSONObject(key);
            if (hfObject != null) {

                // optString never gives null for a missing key, so an object without xhtml-content
                // still adds a content property, wrapping empty text.
                String xhtml = hfObject.optString(XHTML_CONTENT_KEY);
                if (xhtml != null) {
                    addXhtmlContent(xhtml, pageKind, key);
                }

            } else if (hfSettings.optString(key) != null && hfSettings.optString(key).equals(NULL_VALUE)) {


                removeMarginRule(ruleKey, key);
            }
        }
    }

    /**
     * Collects the xhtml content of the margin rules of the page rule with id <code>ruleKey</code>.
     *
     * @return the contents keyed by margin name, or null if there are none
     */
    private JSONObject extractHeaderFooter(String ruleKey) {
        JSONObject result = null;

        CSSPageRuleImpl rule = findPageRule(ruleKey);
        if (rule != null) {
            result = new JSONObject();
            // find margin rule nodes
            for (int i = 0; i < rule.getChildCount(); i++) {
                AbstractCSSNode node = rule.getChild(i);
                if (node instanceof CSSMarginOrDeclarationImpl) {
                    CSSMarginOrDeclarationImpl moDec = (CSSMarginOrDeclarationImpl) node;
                    for (int j = 0; j < moDec.getChildCount(); j++) {
                        node = moDec.getChild(j);
                        if (node instanceof CSSMarginRuleImpl) {
                            CSSMarginRuleImpl marginRule = (CSSMarginRuleImpl) node;
                            // add the margin rule object, if the content has been suitable
                            CSSValueImpl contentValue = (CSSValueImpl) marginRule.getStyle().getPropertyCSSValue(CONTENT_PROPERTY);

                            // function value
                            if (contentValue != null && contentValue.getPrimitiveType() == CSSValueImpl.CSS_FUNCTION) {
                                // we take xhtml content declaration only
                                String functionName = contentValue.getStringValue();
                                // Only html() and xhtml() content is exported. Other content
                                // values of a margin rule are skipped.
                                if (functionName.equalsIgnoreCase("html") || functionName.equalsIgnoreCase("xhtml")) {
                                    // extract the content string as lexical units from a function value
                                    LexicalUnit lu = contentValue.getFunctionValue().getFirstLexicalUnit();
                                    String content = "";
                                    while (lu != null) {
                                        switch (lu.getLexicalUnitType()) {
                                            case LexicalUnit.SAC_URI:
                                            case LexicalUnit.SAC_STRING_VALUE:
                                                String literal = lu.getStringValue();
                                                // The literal is exported without escapes, so the
                                                // exported text can be sent back through
                                                // addXhtmlContent, which escapes the quotes itself.
                                                content += literal;
                                                break;
                                        }
                                        lu = lu.getNextLexicalUnit();
                                    }

                                    // add the result
                                    String marginName = marginRule.getMargin();
                                    // Margins whose xhtml content is empty are left out of the
                                    // result.
                                    if (!StringToolkit.isEmpty(content)) {
                                        JSONObject contentObject = new JSONObject();
                                        contentObject.put(XHTML_CONTENT_KEY, content);

                                        result.put(marginName, contentObject);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // A rule with no usable margin content returns null, so exportJson leaves out the key
            // for that page type.
            if (result != null && result.length() > 0) {
                return result;
            } else {
                return null;
            }
        }
        return null;
    }

    private CSSPageRuleImpl getOrCreatePageRule(String ruleKey, int pageType) {
        CSSPageRuleImpl result;
        result = findPageRule(ruleKey);
        if (result == null) {
            createPageRule(ruleKey, pageType);
            // createPageRule goes through an edit operation and returns nothing, so the new rule
            // is looked up again by its -ro-id. If that lookup still fails, the result is null,
            // and getOrCreateMarginRule and setPropertyInRule then do nothing.
            result = findPageRule(ruleKey);
        }
        return result;
    }

    private CSSMarginRuleImpl getOrCreateMarginRule(CSSPageRuleImpl parent,
            String marginName) {
        if (parent != null) {
            CSSMarginRuleImpl result;
            result = parent.getMarginRule(marginName);
            if (result == null) {
                // The new margin rule belongs to the same style sheet as its page rule before it
                // is attached.
                result = new CSSMarginRuleImpl(parent.getStyleSheet(), null, marginName);
                parent.addMarginRule(result);
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Sets a page property of a specified page type: <code>pageType</code>.<br>
     * All values are deleted including from a page rule if the value is null.<br>
     * For mirror pages only left and right margins go to the left and right page rules,
     * all other properties go to the default rule. The rule of the page the caret is on
     * (determined from the current caret position) is set first, then the other page's rule
     * with the left and right margins swapped.
     */
    public void setPageProperty(PropertyInterface property, int pageKind) {

        // force left/right margins to be set only for mirror pages
        if (pageKind == PAGE_KIND_FIRST) {
            // First-page properties always go to the first-page rule, including the left and right
            // margins, and are never mirrored.
            setPropertyInRule(property, getOrCreatePageRule(FIRST_PAGE_PROPERTIES, pageKind));
        } else if (pageKind == PAGE_KIND_DEFAULT || (pageKind == PAGE_KIND_MIRROR && !isMarginProperty(property))) {
            setPropertyInRule(property, getOrCreatePageRule(DEFAULT_PAGE_PROPERTIES, PAGE_KIND_DEFAULT));
        } else if (pageKind == PAGE_KIND_MIRROR) {
            // add left and right rule if neccessary
            if (CaretContentUtils.getPageLocation(editorKit).isLeftPage()) {
                // caret is on the left page
                setPropertyInRule(property, getOrCreatePageRule(LEFT_PAGE_PROPERTIES, PAGE_KIND_LEFT));

                // reverse the left and right margins for the right page
                if (property.getName().equals(MARGIN_LEFT_PROPERTY)) {
                    // The caret's page has just received the value. The opposite page gets the
                    // same value on the mirrored side. For example, margin-left 3cm on the left
                    // page becomes margin-right 3cm on the right page, so the inner and outer
                    // margins match.
                    property = new Property(MARGIN_RIGHT_PROPERTY, property.getValue());
                } else if (property.getName().equals(MARGIN_RIGHT_PROPERTY)) {
                    property = new Property(MARGIN_LEFT_PROPERTY, property.getValue());
                }

                setPropertyInRule(property, getOrCreatePageRule(RIGHT_PAGE_PROPERTIES, PAGE_KIND_RIGHT));
            } else {
                // caret is on the right page
                setPropertyInRule(property, getOrCreatePageRule(RIGHT_PAGE_PROPERTIES, PAGE_KIND_RIGHT));

                // reverse the left and right margins for the left page
                if (property.getName().equals(MARGIN_LEFT_PROPERTY)) {
                    // This is the same swap in the other direction. A margin set on the right page
                    // is mirrored onto the opposite side of the left page.
                    property = new Property(MARGIN_RIGHT_PROPERTY, property.getValue());
                } else if (property.getName().equals(MARGIN_RIGHT_PROPERTY)) {
                    property = new Property(MARGIN_LEFT_PROPERTY, property.getValue());
                }
                setPropertyInRule(property, getOrCreatePageRule(LEFT_PAGE_PROPERTIES, PAGE_KIND_LEFT));
            }
        }
    }

    /**
     * Creates a page rule of <code>pageType</code> and with id <code>ruleKey</code>
     * by adding it as embedded style.
     */
    private void createPageRule(String ruleKey, int pageType) {
        StringBuffer buffer = new StringBuffer();
        // The page kind picks the selector. A kind with no matching selector, such as
        // PAGE_KIND_MIRROR, produces a rule with no @page prefix.
        if (pageType == PAGE_KIND_DEFAULT) {
            buffer.append("@page");
        } else if (pageType == PAGE_KIND_FIRST) {
            buffer.append("@page:first");
        } else if (pageType == PAGE_KIND_LEFT) {
            buffer.append("@page:left");
        } else if (pageType == PAGE_KIND_RIGHT) {
            buffer.append("@page:right");
        }

        buffer.append(" {\n");

        // add ro-id property
        buffer.append("-ro-id");
        buffer.append(": ");
        buffer.append(ruleKey);
        buffer.append(";\n}");

        String newRule = buffer.toString();
        // The rule is added as embedded CSS through an edit operation, not inserted into a style
        // sheet object directly.
        EmbeddedStyleAddition addition = new EmbeddedStyleAddition(editorKit);
        if (!StringToolkit.isEmpty(newRule)) {
            addition.setEmbeddedCss(newRule);
        }
        addition.performEditOperation();
    }

    /**
     * Finds the page rule whose -ro-id is <code>ruleKey</code>.
     * If there are several, the last one is returned.
     */
    private CSSPageRuleImpl findPageRule(String ruleKey) {
        StyleSheetList styleSheets = styleSource.getDocumentStyleSheets();
        CSSPageRuleImpl pageRule = null;

        // find out if there a rule which is first, left or right page
        for (int i = 0; i < styleSheets.getLength(); i++) {
            CSSStyleSheetImpl css = (CSSStyleSheetImpl) styleSheets.item(i);
            CSSRuleListImpl ruleList = (CSSRuleListImpl) css.getCssRules();
            for (int j = 0; j < ruleList.getLength(); j++) {
                org.w3c.dom.css.CSSRule rule = ruleList.item(j);

                // check if the rule is a page rule object
                if (rule instanceof CSSPageRuleImpl) {
                    CSSPageRuleImpl temp = (CSSPageRuleImpl) rule;
                    String pageType = temp.getStyle().getPropertyValue("-ro-id");
                    if (pageType != null && pageType.equals(ruleKey)) {
                        // There is no break, so when several page rules share the same -ro-id
                        // across all document style sheets, the last one found wins.
                        pageRule = temp;
                    }
                }
            }
        }
        return pageRule;
    }

    /**
     * Gets the numeric part of <code>property</code> value. Doesn't return
     * any value if the value is not a lenghth or percentage type.
     */
    public String getValueNumber(PropertyInterface property) {
        if (property != null) {
            return formatNumber(property.getValue());
        } else {
            return null;
        }
    }

    /**
     * Formats the given numeric value contained in <code>cssValue</code>.
     */
    private String formatNumber(CSSValueImpl cssValue) {
        // Non-length values, such as keywords, produce null. The JSON entry then holds no number.
        if (cssValue.isLengthOrPercentage()) {
            float number = cssValue.getFloatValue(cssValue.getPrimitiveType());

            // whole numbers are written without a fraction
            if (number == (int) number) {
                // Whole numbers are written without a fraction: 2.0 gives "2", while 2.5 gives
                // "2.5".
                return String.format("%d", (int) number);
            } else {
                return String.format("%s", number);
            }

        } else {
            return null;
        }
    }

    /**
     * Gets the unit of a length or return null (non length).
     */
    public String getValueUnit(PropertyInterface property) {
        if (property != null) {
            return getUnit(property.getValue());
        } else {
            return null;
        }
    }

    /**
     * Gets the unit of a numeric value contained in <code>cssValue</code>,
     * return null if the value is not of numeric type.
     */
    private String getUnit(CSSValueImpl cssValue) {
        // The unit text is derived from the primitive type, for example centimetres give "cm". A
        // null value gives null instead of an exception.
        if (cssValue != null && cssValue.isLengthOrPercentage()) {
            return CSSToolkit.getUnitString(cssValue.getPrimitiveType());
        } else {
            return null;
        }
    }

    /**
     * Applies <code>propertyGroup</code> type properties to a page rule type
     * refered by <code>pageType</code>.
     */
    private void applyProperties(JSONObject propertyGroup, int pageType) {
        Iterator keys = propertyGroup.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (!StringToolkit.isEmpty(key)) {
                String value = propertyGroup.optString(key);
                Property property = new Property(key, value);
                // Each JSON value is turned into a CSS property one key at a time. Empty keys are
                // skipped.
                if (property != null && property.getValue() != null) {
                    setPageProperty(property, pageType);
                }
            }
        }
    }

    /**
     * Tests if a given property is a left or right margin.
     */
    private boolean isMarginProperty(PropertyInterface property) {
        boolean result = false;
        if (property.getName().equals(MARGIN_LEFT_PROPERTY) || property.getName().equals(MARGIN_RIGHT_PROPERTY)) {
            result = true;
        }
        return result;
    }

    /**
     * Finds a property named <code>name</code> in the first child of rule <code>rule</code>.
     */
    private Property findPropertyInRule(String name, org.w3c.dom.css.CSSRule rule) {
        // Only the first child of the rule is searched, because the loop returns on its first
        // pass.
        if (rule instanceof CSSPageRuleImpl) {
            CSSPageRuleImpl pageRule = (CSSPageRuleImpl) rule;
            for (int i = 0; i < pageRule.getChildCount(); i++) {
                return findPropertyInNode(name, pageRule.getChild(i));
            }
        } else if (rule instanceof CSSMarginRuleImpl) {
            CSSMarginRuleImpl marginRule = (CSSMarginRuleImpl) rule;

            for (int i = 0; i < marginRule.getChildCount(); i++) {
                return findPropertyInNode(name, marginRule.getChild(i));
            }
        }
        return null;
    }

    /**
     * Finds a property named <code>name</code> in the <code>node</code>
     * or among its declarations.
     */
    private Property findPropertyInNode(String name, AbstractCSSNode node) {
        if (node instanceof Property) {
            Property property = (Property) node;
            if (property.getName().equals(name)) {
                return property;
            }
        } else if (node instanceof CSSMarginOrDeclarationImpl) {
            // Margin-or-declaration nodes hold the declarations, so the lookup goes through them
            // by name.
            return (Property) ((CSSMarginOrDeclarationImpl) node).getPropertyDeclaration(name);
        }
        return null;
    }

    /**
     * Sets a property in the style of <code>rule</code>, or removes it if its value is null.
     */
    private void setPropertyInRule(PropertyInterface newProperty, org.w3c.dom.css.CSSRule rule) {

        // set the property directly in rule's style
        org.w3c.dom.css.CSSStyleDeclaration style = null;
        if (rule instanceof CSSPageRuleImpl) {
            style = ((CSSPageRuleImpl) rule).getStyle();
        } else if (rule instanceof CSSMarginRuleImpl) {
            style = ((CSSMarginRuleImpl) rule).getStyle();
        }

        if (style != null) {

            // add or remove the property
            if (!newProperty.getValue().toString().equals(PageLayoutEditor.NULL_VALUE)) {
                String name = newProperty.getName();
                CSSValueImpl value = newProperty.getValue();
                if (value.getPrimitiveType() == CSSValueImpl.CSS_FUNCTION) {
                    // treat the value as function
                    String functionName = value.getStringValue();
                    if (functionName.equalsIgnoreCase("html") || functionName.equalsIgnoreCase("xhtml")) {
                        String result = functionName + "(\"";

                        // extract the content string as lexical units from a function value
                        LexicalUnit lu = value.getFunctionValue().getFirstLexicalUnit();
                        while (lu != null) {
                            switch (lu.getLexicalUnitType()) {
                                case LexicalUnit.SAC_URI:
                                case LexicalUnit.SAC_STRING_VALUE:
                                    String literal = lu.getStringValue();
                                    // Lexical string units hold the text without its escapes, so
                                    // quotes are escaped again before the text is put back between
                                    // the quotes of the rebuilt function.
                                    literal = literal.replace("\"", "\\\"");
                                    result += literal;
                                    break;
                            }
                            lu = lu.getNextLexicalUnit();
                        }
                        result += "\")";
                        // Every page and margin property is written with important priority, so it
                        // wins over normal declarations for the same property elsewhere.
                        style.setProperty(name, result, IMPORTANT_PRIORITY);
                    }

                } else {
                    // Values that are not functions are written back using their own CSS text, for
                    // example "2cm" or "210mm 297mm".
                    style.setProperty(name, value.getCssText(), IMPORTANT_PRIORITY);
                }
            } else {
                // Removing a property that the rule does not have is passed straight to the style
                // and is not checked here.
                style.removeProperty(newProperty.getName());
            }
        }
    }

    /**
     * Deletes the page rule from the data source (its parent rule).
     */
    private void deletePageRule(CSSPageRuleImpl pageRule) {
        // Only rules that sit directly in a rule list are deleted. A null rule is ignored.
        if (pageRule != null && pageRule.getParent() instanceof CSSRuleListImpl) {
            final CSSRuleListImpl ruleList = (CSSRuleListImpl) pageRule.getParent();
            ruleList.delete(pageRule);
        }
    }

    private void removeMarginRule(String ruleKey, String marginName) {
        CSSPageRuleImpl rule = findPageRule(ruleKey);
        if (rule != null) {
            CSSMarginRuleImpl mRule = rule.getMarginRule(marginName);
            if (mRule != null) {
                // The margin rule is removed only when both the page rule and the named margin
                // exist. Otherwise nothing happens.
                rule.removeMarginRule(mRule);
            }
        }
    }

    private class HeaderFooterEdit extends EditOperation {
        private JSONObject hfProperties;

        private HeaderFooterEdit(JSONObject hfProperties) {
            this.hfProperties = hfProperties;
        }


        @Override
        public void performEditOperation() {
            {
                JSONObject settings = hfProperties.optJSONObject(PageLayoutEditor.DEFAULT_PAGE_HF_PROPERTIES);
                // The default, first, left and right header/footer groups are applied in this
                // order. A missing group is skipped inside applyHeaderFooterProperties.
                applyHeaderFooterProperties(settings, PageLayoutEditor.DEFAULT_PAGE_HF_PROPERTIES);
            }


            {
                JSONObject settings = hfProperties.optJSONObject(PageLayoutEditor.FIRST_PAGE_HF_PROPERTIES);
                applyHeaderFooterProperties(settings, PageLayoutEditor.FIRST_PAGE_HF_PROPERTIES);
            }


            {
                JSONObject settings = hfProperties.optJSONObject(PageLayoutEditor.LEFT_PAGE_HF_PROPERTIES);
                applyHeaderFooterProperties(settings, PageLayoutEditor.LEFT_PAGE_HF_PROPERTIES);
            }

            {
                JSONObject settings = hfProperties.optJSONObject(PageLayoutEditor.RIGHT_PAGE_HF_PROPERTIES);
                applyHeaderFooterProperties(settings, PageLayoutEditor.RIGHT_PAGE_HF_PROPERTIES);
            }
        }
    }

    private class PageSettingsEdit extends EditOperation {
        private JSONObject pageProperties;

        private PageSettingsEdit(JSONObject pageProperties) {
            this.pageProperties = pageProperties;
        }

        @Override
        public void performEditOperation() {
            int pageType = PAGE_KIND_DEFAULT;

            // get the mirror value
            String mirrorValue = pageProperties.optString(PageLayoutEditor.MIRROR_PROPERTY);

            // Any text other than "true" (ignoring case) leaves the default page kind, so the
            // default-page margins are applied without mirroring.
            if (mirrorValue != null && Boolean.parseBoolean(mirrorValue)) {
                pageType = PageLayoutEditor.PAGE_KIND_MIRROR;
            }


            // apply default page properties
            JSONObject defaultRule = pageProperties.optJSONObject(PageLayoutEditor.DEFAULT_PAGE_PROPERTIES);
            if (defaultRule != null) {
                // combine width and height into a size property
                if (defaultRule.has(PageLayoutEditor.WIDTH_PROPERTY) &&
                        defaultRule.has(PageLayoutEditor.HEIGHT_PROPERTY)) {
                    // combine width and height
                    String width = (String) defaultRule.remove(PageLayoutEditor.WIDTH_PROPERTY);
                    String height = (String) defaultRule.remove(PageLayoutEditor.HEIGHT_PROPERTY);
                    // Width and height travel separately in JSON but form one CSS size property.
                    // For example, width "210mm" and height "297mm" become size "210mm 297mm".
                    // Both keys are removed so they are not also written as page properties on
                    // their own.
                    defaultRule.put(PageLayoutEditor.SIZE_PROPERTY, width + " " + height);
                }
                // The pageType decides where each property lands. With PAGE_KIND_MIRROR, left and
                // right margins go to the left and right rules, and everything else goes to the
                // default rule.
                applyProperties(defaultRule, pageType); // use the mirror property to resolve default, left or right rule.
            }

            // apply first page properties
            JSONObject firstPage = pageProperties.optJSONObject(PageLayoutEditor.FIRST_PAGE_PROPERTIES);
            if (firstPage != null) {

                // combine width and height into a size property
                if (firstPage.has(PageLayoutEditor.WIDTH_PROPERTY) &&
                        firstPage.has(PageLayoutEditor.HEIGHT_PROPERTY)) {
                    // combine width and height
                    String width = (String) firstPage.remove(PageLayoutEditor.WIDTH_PROPERTY);
                    String height = (String) firstPage.remove(PageLayoutEditor.HEIGHT_PROPERTY);
                    firstPage.put(PageLayoutEditor.SIZE_PROPERTY, width + " " + height);
                }
                applyProperties(firstPage, PAGE_KIND_FIRST);
            } else {
                String propertyValue = pageProperties.optString(PageLayoutEditor.FIRST_PAGE_PROPERTIES);
                // A first-page entry whose text is "null" deletes the whole first-page rule
                // instead of changing its properties.
                if (propertyValue != null && propertyValue.equals(NULL_VALUE)) {
                    // find the first page rule and delete it if it exists.
                    CSSPageRuleImpl firstPageRule = findPageRule(PageLayoutEditor.FIRST_PAGE_PROPERTIES);
                    deletePageRule(firstPageRule);
                }
            }

            // Header and footer settings read the same JSON object and are applied inside this
            // same edit operation, after the page rules.
            applyHeaderFooter(pageProperties);
        }
    }
}
