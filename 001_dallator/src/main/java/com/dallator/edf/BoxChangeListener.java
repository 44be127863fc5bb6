/*
 * Callbacks for a box being added to, removed from or changed in a view.
 */
package com.dallator.edf;

import com.dallator.xml.core.view.css.BoxView;

public interface BoxChangeListener {
    void boxAdded(BoxView box);

    void boxRemoved(BoxView box);

    void boxChanged(BoxView box);
}
