/*
 * Imports pasted HTML by extending HTMLImportFlavor with a fixed set of filters and a strict XHTML
 * parser. Construction installs a FormatRuleImportFilter built from a format configuration,
 * followed by the Word HTML filter and the inline class-style filter. createDocument records
 * whether the raw transfer data carries the schemas-microsoft-com marker. applyImportFilter reads
 * that flag to run the inline style filter only for such data, and skips the Word HTML filter for
 * text/ro-html data. Parsing goes through a lazily created XMLProcessor whose error reporter
 * throws on every reported problem.
 */
package com.dallator.edf.baseeditor.importer;

import org.apache.xerces.impl.XMLErrorReporter;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLParseException;
import com.dallator.edf.DocumentFilter;
import com.dallator.edf.baseeditor.locale.LocaleStrings;
import com.dallator.edf.transfer.FormatRuleImportFilter;
import com.dallator.edf.transfer.ImportFilter;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.edf.transfer.MSWordInlineClassStyleImportFilter;
import com.dallator.edf.xhtml.HTMLImportFlavor;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.core.model.dom.parser.DOMParserExt;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Specialized {@link HTMLImportFlavor} implementation for pasting from
 * Microsoft Word.
 */
public class WordPasteFlavor extends HTMLImportFlavor {
    public final static boolean DEBUG = false;
    public final static boolean ENABLED = true;

    public final static String MS_WORD_FILTER_CLASS = "com.dallator.edf.transfer.MSWordInlineClassStyleImportFilter";

    /**
     * Kept so setFormatConfig can remove the previous rule filter before adding a new one.
     */
    private FormatRuleImportFilter formatRuleFilter;
    private MsOfficeImportFilter wordHtmlFilter;
    private ImportFilter inlineStyleFilter;

    private XMLProcessor xmlProcessor;

    /**
     * Field initializers run after super() and before the constructor body. The first
     * constructor's createStandardFilter call therefore already sees true here and false for
     * structureEnabled.
     */
    private boolean standardEnabled = true;

    private boolean structureEnabled;



    public WordPasteFlavor(String mimeType, String description) {
        super(mimeType, description);
        setFormatConfig(createStandardFilter(null));
        addDefaultFilter();
    }

    /**
     * A null formatConfig installs no rule filter at all.
     */
    public WordPasteFlavor(String mimeType, String description, FormatConfig formatConfig) {
        super(mimeType, description);
        setFormatConfig(formatConfig);
        addDefaultFilter();
    }

    /**
     * Adds the Word HTML filter (Office lists, markup and anchors; skipped for the internal HTML)
     * and the inline style filter. The references are kept so applyImportFilter can recognise
     * these filters by identity and skip them where they do not apply.
     */
    private void addDefaultFilter() {
        addImportFilter(createImportFilter("com.dallator.edf.xhtml.MSWordHTMLImportFilter"));
        inlineStyleFilter = createImportFilter(MS_WORD_FILTER_CLASS);
        addImportFilter(inlineStyleFilter);
    }

    @Override
    protected ImportFilter createImportFilter(String filterClassName) {
        // Names are matched case-insensitively. For the Word HTML filter name, a new
        // MsOfficeImportFilter is stored in wordHtmlFilter, so a later call replaces the reference
        // that applyImportFilter compares against.
        if (filterClassName.equalsIgnoreCase(DocumentFilter.class.getName())) {
            DocumentFilter f = new DocumentFilter();
            f.setStandardNodeConversionEnabled(false);
            return f;
        }
        if (filterClassName.equalsIgnoreCase("com.dallator.edf.xhtml.MSWordHTMLImportFilter")) {
            wordHtmlFilter = new MsOfficeImportFilter();
            return wordHtmlFilter;
        }
        if (filterClassName.equalsIgnoreCase(MS_WORD_FILTER_CLASS)) {
            return new MSWordInlineClassStyleImportFilter(MSWordInlineClassStyleImportFilter.ImportType.STYLED_ELEMENT, MSWordInlineClassStyleImportFilter.ImportType.STYLED_ELEMENT, MSWordInlineClassStyleImportFilter.ImportType.NEUTRAL_ELEMENT_WITH_INLINE_STYLE);
        }
        return super.createImportFilter(filterClassName);
    }

    @Override
    protected boolean createDocument(ImportParam param, ImportResult intermediate) {
        boolean result = super.createDocument(param, intermediate);
        // Set after super.createDocument. The flag stays on the instance until the next
        // createDocument call, and applyImportFilter reads it.
        isWordSource = isMicrosoftSource(intermediate.getTransferData());
        return result;
    }

    private boolean isWordSource = false;

    /**
     * Only String transfer data is examined, and only its first 300 characters; for example, a
     * 2000-character string whose marker starts at index 400 yields false. Strings shorter than
     * the 21-character marker return false without searching.
     */
    private boolean isMicrosoftSource(Object transferData) {
        if (transferData instanceof String) {
            String data = (String) transferData;
            int idx = "schemas-microsoft-com".length();
            if (data.length() >= idx) {
                String beginTest = data.substring(0, Math.min(data.length(), 300));
                return beginTest.indexOf("schemas-microsoft-com") > -1;
            }
            return false;
        }
        return false;
    }

    /**
     * The rule list is taken from buildRules once, at this call, and handed to a new
     * FormatRuleImportFilter. The old filter is removed first, so this method keeps at most one
     * rule filter registered.
     */
    public void setFormatConfig(FormatConfig formatConfig) {
        if (formatRuleFilter != null) {
            removeImportFilter(formatRuleFilter);
            formatRuleFilter = null;
        }
        if (formatConfig != null) {
            formatRuleFilter = new FormatRuleImportFilter();
            formatRuleFilter.setFormatRuleList(formatConfig.buildRules());
            addImportFilter(formatRuleFilter);
        }
    }

    /**
     * Rebuilds the standard configuration, which replaces any FormatConfig installed earlier,
     * including one given to the second constructor. setStructureEnabled does the same.
     */
    public void setStandardEnabled(boolean standardEnabled) {
        this.standardEnabled = standardEnabled;
        setFormatConfig(createStandardFilter(null));
    }

    public void setStructureEnabled(boolean keepStructure) {
        this.structureEnabled = keepStructure;
        setFormatConfig(createStandardFilter(null));
    }

    /**
     * The single standardEnabled flag switches text, paragraph, list and table formats together.
     * With null strings, name and description are left unset.
     */
    public HtmlFormatConfig createStandardFilter(LocaleStrings strings) {
        HtmlFormatConfig filter = new HtmlFormatConfig();
        if (strings != null) {
            filter.setName(strings.getString("L_PASTE_FILTER_STANDARD_NAME"));
            filter.setDescription(strings.getString("L_PASTE_FILTER_STANDARD_DESCRIPTION"));
        }
        filter.setKeepStructure(structureEnabled);
        filter.setKeepTextFormats(standardEnabled);
        filter.setKeepParagraphFormats(standardEnabled);
        filter.setKeepListFormats(standardEnabled);
        filter.setKeepTableFormats(standardEnabled);

        return filter;
    }

    /**
     * Only builds the options; they take effect once passed to setFormatConfig. The preset keeps
     * semantic text and anchors and drops class, id, lang and known formats. Its
     * convertDiscrepancy of 1 adds no conversion rule, because keepFormattedText is false.
     */
    public StructurePasteOptions createStructureFilter(LocaleStrings strings) {
        StructurePasteOptions filter = new StructurePasteOptions(StructurePasteOptions.TYPE_PHYSICAL);
        if (strings != null) {
            filter.setName(strings.getString("L_PASTE_FILTER_STRUCTURE_NAME"));
            filter.setDescription(strings.getString("L_PASTE_FILTER_STRUCTURE_DESCRIPTION"));
        }
        filter.setKeepClass(false);
        filter.setKeepId(false);
        filter.setKeepLang(false);
        filter.setKeepKnownFormats(false);
        filter.setConvertDeprecated(false);
        filter.setConvertDiscrepancy((short) 1);
        filter.setKeepFormattedText(false);
        filter.setKeepSemanticText(true);
        filter.setKeepAnchorElements(true);

        return filter;
    }

    @Override
    protected XMLContainer parseDocument(XMLSource source, ImportParam param) throws IOException, SAXException, TransformerException {
        // Created on first use and reused for every later parse by this instance.
        ensureProcessor();

        return xmlProcessor.process(source);
    }

    private final void ensureProcessor() {
        if (xmlProcessor == null) {
            xmlProcessor = new XMLProcessor() {
                @Override
                protected DOMParserExt createDOMParser() {
                    DOMParserExt parser = super.createDOMParser();

                    try {
                        // Turn every reported parse problem into an exception
                        parser.setProperty("http://apache.org/xml/properties/internal/error-reporter", new XMLErrorReporter() {
                            @Override
                            public String reportError(XMLLocator location, String domain, String key, Object[] args, short level, Exception exception) throws XNIException {
                                // The level argument is ignored, so warnings abort parsing just as
                                // errors do.
                                throw new XMLParseException(location, key, exception);
                            }
                        });
                    } catch (SAXNotRecognizedException e) {
                        // Internal error reporter should be recognized
                    } catch (SAXNotSupportedException e) {
                        // Internal error reporter should be recognized
                    }

                    return parser;
                }
            };
            // Document type and cleanup are set once, when the processor is created.
            xmlProcessor.setDocumentType(XMLContainer.DOCUMENT_TYPE_XHTML);
            xmlProcessor.setCleanup(3);
        }
    }

    @Override
    protected boolean applyImportFilter(ImportFilter importFilter, ImportParam param, ImportResult intermediate) {
        // The inline style filter runs only when the latest createDocument found the marker.
        // Returning false skips it without calling super.
        if (importFilter == inlineStyleFilter) {
            if (isWordSource) {
                return super.applyImportFilter(importFilter, param, intermediate);
            }
            return false;
        }
        // Data whose MIME type starts with text/ro-html skips the Word HTML filter. All other
        // filters fall through to super.
        if (intermediate.getDataFlavor().getMimeType().startsWith("text/ro-html") && importFilter == wordHtmlFilter) {
            return false;
        }
        return super.applyImportFilter(importFilter, param, intermediate);
    }

}
