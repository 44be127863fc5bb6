/*
 * Accepts one media type: "all", the type itself (compared without regard to case), and the media
 * groups that type belongs to, e.g. "screen" also accepts "visual", "continuous", "bitmap" and
 * "interactive", and "print" also accepts "visual", "paged", "bitmap" and "static". Two acceptors
 * are equal when they accept the same type. The default acceptor accepts "screen".
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.MediaAcceptor;

import java.util.Locale;

/**
 * Media acceptor for one media type.
 */
final class MediaTypeAcceptor implements MediaAcceptor {

    static final MediaTypeAcceptor DEFAULT_ACCEPTOR = new MediaTypeAcceptor(SCREEN_MEDIATYPE);

    /** Media type and the media groups it belongs to. */
    private static final String[][] GROUPS = {
        { SCREEN_MEDIATYPE, VISUAL_MEDIATYPE, CONTINUOUS_MEDIATYPE, BITMAP_MEDIATYPE, INTERACTIVE_MEDIATYPE },
        { PRINT_MEDIATYPE, VISUAL_MEDIATYPE, PAGED_MEDIATYPE, BITMAP_MEDIATYPE, STATIC_MEDIATYPE },
        { PROJECTION_MEDIATYPE, VISUAL_MEDIATYPE, PAGED_MEDIATYPE, BITMAP_MEDIATYPE, INTERACTIVE_MEDIATYPE },
        { HANDHELD_MEDIATYPE, VISUAL_MEDIATYPE, CONTINUOUS_MEDIATYPE, BITMAP_MEDIATYPE, INTERACTIVE_MEDIATYPE },
        { TV_MEDIATYPE, VISUAL_MEDIATYPE, AUDIO_MEDIATYPE, CONTINUOUS_MEDIATYPE, BITMAP_MEDIATYPE, INTERACTIVE_MEDIATYPE },
        { TTY_MEDIATYPE, VISUAL_MEDIATYPE, CONTINUOUS_MEDIATYPE, GRID_MEDIATYPE, INTERACTIVE_MEDIATYPE },
        { SPEECH_MEDIATYPE, AUDIO_MEDIATYPE, CONTINUOUS_MEDIATYPE, INTERACTIVE_MEDIATYPE },
        { BRAILLE_MEDIATYPE, TACTILE_MEDIATYPE, CONTINUOUS_MEDIATYPE, GRID_MEDIATYPE, INTERACTIVE_MEDIATYPE },
        { EMBOSSED_MEDIATYPE, TACTILE_MEDIATYPE, PAGED_MEDIATYPE, GRID_MEDIATYPE, STATIC_MEDIATYPE },
    };

    private final String mediaType;

    MediaTypeAcceptor(String mediaType) {
        this.mediaType = (mediaType != null) ? mediaType.trim().toLowerCase(Locale.ENGLISH) : SCREEN_MEDIATYPE;
    }

    public boolean acceptMediaType(String type) {
        if (type == null) {
            return false;
        }
        final String asked = type.trim().toLowerCase(Locale.ENGLISH);
        if (ALL_MEDIATYPES.equals(asked) || this.mediaType.equals(asked)) {
            return true;
        }
        for (int i = 0; i < GROUPS.length; i++) {
            if (GROUPS[i][0].equals(this.mediaType)) {
                for (int g = 1; g < GROUPS[i].length; g++) {
                    if (GROUPS[i][g].equals(asked)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean equals(Object other) {
        return (other instanceof MediaTypeAcceptor) && ((MediaTypeAcceptor) other).mediaType.equals(this.mediaType);
    }

    public int hashCode() {
        return this.mediaType.hashCode();
    }

    public String toString() {
        return this.mediaType;
    }
}
