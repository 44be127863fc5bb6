package com.dallator.edf.baseeditor.importer;

import com.dallator.edf.format.FormatRuleList;

/**
 * This interface specifies the information needed for HTML input cleanup.
 */
public interface FormatConfig {

    /**
     * Cleanup mode constants returned by getMode; the implementations shown return MODE_NONE.
     */
    public final static short MODE_NONE = 0;
    public final static short MODE_PLAIN = 1;
    public final static short MODE_STRICT = 2;
    public final static short MODE_FULL = 3;

    /**
     * Returns the encoding.
     */
    public String getEncoding();

    /**
     * Sets the encoding.
     */
    public void setEncoding(String encoding);

    /**
     * Returns the base URI.
     */
    public String getBaseUrl();

    /**
     * Sets the base URI.
     */
    public void setBaseUrl(String baseUrl);

    /**
     * Returns one of the MODE_ constants.
     */
    public short getMode();
    /**
     * Returns a FormatRuleList containing all rules to process.
     */
    public FormatRuleList getRules();

    /**
     * Returns the kind of paste filter (the implementations' TYPE_ constants).
     */
    public short getType();

    public String getName();

    public void setName(String name);

    public String getDescription();

    public void setDescription(String description);

    /**
     * Returns the rules of the filter as its current settings give them, for a
     * FormatRuleImportFilter.
     */
    public FormatRuleList buildRules();
}
