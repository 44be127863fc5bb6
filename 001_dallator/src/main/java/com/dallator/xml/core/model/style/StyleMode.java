/*
 * How a styled document is laid out: as one continuous page, or in pages. Paged mode makes the
 * style engine report paged media, so @page rules and paged media rules apply.
 */
package com.dallator.xml.core.model.style;

/**
 * Layout mode of a styled document.
 */
public enum StyleMode {
    CONTINUOUS,
    PAGED
}
