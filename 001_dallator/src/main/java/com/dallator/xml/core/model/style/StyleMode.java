/*
 * How a styled document is laid out, as the media the style sheets are applied for: CONTINUOUS
 * lays the document out as one continuous screen page (media all, screen, continuous and the
 * screen groups), PAGED in pages as printed (media all, print, paged and the print groups).
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.MediaAcceptor;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Layout mode of a styled document, accepting the media of that mode.
 */
public final class StyleMode implements MediaAcceptor {

    public static final StyleMode CONTINUOUS = new StyleMode("continuous", new String[] {
        ALL_MEDIATYPES, SCREEN_MEDIATYPE, CONTINUOUS_MEDIATYPE, VISUAL_MEDIATYPE, BITMAP_MEDIATYPE,
        INTERACTIVE_MEDIATYPE
    });

    public static final StyleMode PAGED = new StyleMode("paged", new String[] {
        ALL_MEDIATYPES, PRINT_MEDIATYPE, PAGED_MEDIATYPE, VISUAL_MEDIATYPE, BITMAP_MEDIATYPE,
        STATIC_MEDIATYPE
    });

    private final String name;

    private final List accepted;

    private StyleMode(String name, String[] accepted) {
        this.name = name;
        this.accepted = Arrays.asList(accepted);
    }

    public boolean acceptMediaType(String mediaType) {
        return mediaType != null && this.accepted.contains(mediaType.trim().toLowerCase(Locale.ENGLISH));
    }

    public String toString() {
        return this.name;
    }
}
