/*
 * The patches of the color bar printed beside the pages of a view as printer's mark: the process
 * and additive primaries at full strength, and grey steps of ten percent. The data is computed
 * once and kept until reset.
 */
package com.dallator.xml.core.common;

import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Colors of the printer's color bar of a view.
 */
public class ColorBarPainterData {

    private final ViewRoot viewRoot;

    private List colors = null;

    public ColorBarPainterData(ViewRoot viewRoot) {
        this.viewRoot = viewRoot;
    }

    /**
     * @return the view root the color bar is painted for
     */
    public ViewRoot getViewRoot() {
        return this.viewRoot;
    }

    public boolean isValid() {
        return this.colors != null;
    }

    /**
     * Computes the patches: cyan, magenta, yellow, black, red, green, blue, then grey from 10 to
     * 90 percent black.
     */
    public void compute() {
        final List patches = new ArrayList();
        patches.add(Color.CYAN);
        patches.add(Color.MAGENTA);
        patches.add(Color.YELLOW);
        patches.add(Color.BLACK);
        patches.add(Color.RED);
        patches.add(Color.GREEN);
        patches.add(Color.BLUE);
        for (int step = 1; step < 10; step++) {
            final int level = Math.round(255f * (10 - step) / 10f);
            patches.add(new Color(level, level, level));
        }
        this.colors = Collections.unmodifiableList(patches);
    }

    /**
     * @return the patch colors, or null while not computed
     */
    public List getColors() {
        return this.colors;
    }

    public void reset() {
        this.colors = null;
    }
}
