/*
 * The cursors boxes show for the CSS cursor property; a box whose style asks for no particular
 * cursor shows the default cursor, the same object every time, so it can be compared by identity.
 */
package com.dallator.xml.core.util;

import java.awt.Cursor;

/**
 * Cursors of boxes.
 */
public final class CursorMatcher {

    /** The cursor of boxes without a cursor of their own. */
    public static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();

    private CursorMatcher() {
    }
}
