package com.dallator.edf.baseeditor.modules;

/**
 * Immutable pair of enabled and visible flags fixed at construction.
 */
public class ModuleFlags {
    private final boolean enabled;

    private final boolean visible;

    public ModuleFlags(boolean enabled, boolean visible) {
        this.enabled = enabled;
        this.visible = visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * As a page location (CaretContentUtils.getPageLocation), the second flag tells whether the
     * caret is on a left page.
     */
    public boolean isLeftPage() {
        return visible;
    }
}
