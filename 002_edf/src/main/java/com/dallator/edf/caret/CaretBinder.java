package com.dallator.edf.caret;

import java.awt.Window;

/**
 * Binds a window that inserts at the caret (such as a character picker) to the caret: the caret
 * stays shown while the window is open, and when the window closes the caret's component gets the
 * focus back, so typing goes on where the insertions were made.
 */
public class CaretBinder extends InactivePolicySynchronizer {

    public CaretBinder(Window window, Caret caret) {
        super(window, caret, true);
    }
}
