/*
 * Holds one mutable flag saying whether format updates are enabled; it starts true.
 */
package com.dallator.edf.format;

public final class FormatUpdateManager {

    private boolean updateEnabled = true;

    public FormatUpdateManager() {
    }

    public void setUpdateEnabled(boolean enabled) {
        updateEnabled = enabled;
    }

    public boolean isUpdateEnabled() {
        return updateEnabled;
    }

}
