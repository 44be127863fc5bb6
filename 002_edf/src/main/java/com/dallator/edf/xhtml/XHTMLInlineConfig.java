package com.dallator.edf.xhtml;

import com.dallator.edf.inline.InlineConfig;

/**
 * The default implementation of <code>InlineConfig</code> for XHTML.
 */
public class XHTMLInlineConfig extends InlineConfig {


}
